import javax.microedition.lcdui.Graphics;

/**
 * One full-screen particle effect at a time, drawn with primitives:
 * 1 rain, 2 falling leaves, 3 rising sparks, 5 snow, 6 wind-blown sand.
 * Particles are born on the spawn rectangle and live inside the area; they are born again when
 * they leave it (every caller asks for respawn). A world effect is given in map pixels and
 * scrolls with the map.
 */
public class EffectManager {

    private static int type;
    private static boolean world;
    private static int spawnX, spawnY, spawnW, spawnH;
    private static int areaX, areaY, areaW, areaH;
    private static int[] px, py, vx, vy;

    /**
     * All state is static, so a new start replaces the running effect.
     */
    public static void start(int effectType, int count, boolean respawn, boolean inWorld, int sx, int sy, int sw, int sh,
            int ax, int ay, int aw, int ah) {
        type = effectType;
        world = inWorld;
        spawnX = sx;
        spawnY = sy;
        spawnW = sw;
        spawnH = sh;
        areaX = ax;
        areaY = ay;
        areaW = aw;
        areaH = ah;
        px = new int[count];
        py = new int[count];
        vx = new int[count];
        vy = new int[count];
        for (int i = 0; i < count; i++) {
            // spawn sets the velocity; the position it picks is overwritten just below.
            spawn(i);
            // The first particles are spread over the area, so the effect shows at once.
            px[i] = GameCore.random(areaX, areaX + areaW);
            py[i] = GameCore.random(areaY, areaY + areaH);
        }
    }

    private static void spawn(int i) {
        px[i] = GameCore.random(spawnX, spawnX + spawnW);
        py[i] = GameCore.random(spawnY, spawnY + spawnH);
        // Type 5 (snow) takes the default branch.
        switch (type) {
        case 1:
            vx[i] = -2;
            vy[i] = GameCore.random(8, 10);
            break;
        case 2:
            vx[i] = GameCore.random(-2, -1);
            vy[i] = GameCore.random(1, 2);
            break;
        case 3:
            vx[i] = 0;
            vy[i] = GameCore.random(-2, -1);
            break;
        case 6:
            vx[i] = GameCore.random(-6, -4);
            vy[i] = GameCore.random(0, 1);
            break;
        default:
            vx[i] = GameCore.random(-1, 0);
            vy[i] = GameCore.random(1, 2);
        }
    }

    public static void update() {
        if (px == null) {
            return;
        }
        for (int i = 0; i < px.length; i++) {
            px[i] += vx[i];
            py[i] += vy[i];
            // Sparks wobble sideways each time their y reaches a multiple of 8.
            if (type == 3 && (py[i] & 7) == 0) {
                px[i] += GameCore.random(-1, 1);
            }
            // A particle is born again once it has passed the area in the way it moves.
            if ((vy[i] > 0 && py[i] > areaY + areaH) || (vy[i] < 0 && py[i] < areaY)
                    || (vx[i] < 0 && px[i] < areaX) || (vx[i] > 0 && px[i] > areaX + areaW)) {
                spawn(i);
            }
        }
    }

    public static void paint(Graphics g) {
        if (px == null) {
            return;
        }
        int ox = 0, oy = 0;
        if (world) {
            // World particles are shifted by the map view, so they stay fixed on the map while it
            // scrolls.
            ox = -MapState.viewX;
            oy = -MapState.viewY + TacticScene.viewOffsetY;
        }
        // Only the area is drawn. Afterwards the clip is the whole screen, not whatever the caller
        // had set.
        g.setClip(areaX + ox, areaY + oy, areaW, areaH);
        for (int i = 0; i < px.length; i++) {
            int x = px[i] + ox, y = py[i] + oy;
            switch (type) {
            case 1:
                g.setColor(0xa0c0ff);
                g.drawLine(x, y, x + vx[i], y + vy[i]);
                break;
            case 2:
                g.setColor((i & 1) == 0 ? 0xe0a040 : 0xc06020);
                g.fillRect(x, y, 3, 2);
                break;
            case 3:
                g.setColor(0xffe080);
                g.fillRect(x, y, 1, 1);
                break;
            case 6:
                g.setColor(0xd0b080);
                g.drawLine(x, y, x + 3, y);
                break;
            default:
                g.setColor(0xffffff);
                g.fillRect(x, y, 2, 2);
            }
        }
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public static void clear() {
        // With no particles, update and paint do nothing until the next start.
        px = py = vx = vy = null;
    }
}
