import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation read from a .ani text file (TextFile format):
 *   image=<png>            optional, drawn when the caller passes no image
 *   actions=<n>
 *   a<k>=x,y,w,h,dx,dy[,x,y,w,h,dx,dy...]   one frame per 6 numbers: the source rectangle in
 *                          the image, drawn with its top-left at (posX+dx, posY+dy)
 *   hit<k>=<frame list>    optional
 * A new animation is idle (action and frame -1) and draws nothing. play/setAction run an action
 * once: each update shows the next frame, and after the last one action and frame read -1.
 */
public class Animation {

    // The animation whose file was parsed; copies share its data.
    public Animation source;
    // data[action] = 6 numbers per frame
    public short[][] data;
    /**
     * hits[action] stays null when the file has no hit list for that action.
     */
    public int[][] hits;
    public Image image;

    public int action = -1;
    public int frame = -1;
    public short x, y;

    // Layered body (battle): frames are drawn a second time from layerImage
    private Image layerImage;
    private byte[] layerActions;
    private byte[][] tableA, tableB;
    private byte variantA, variantB;

    public Animation(String path) {
        source = this;
        // With no path there are no actions, so every setAction leaves the animation idle.
        if (path == null) {
            data = new short[0][];
            return;
        }
        TextFile file = new TextFile(path);
        int count = file.getInt("actions");
        if (count < 0) {
            count = 0;
        }
        data = new short[count][];
        hits = new int[count][];
        for (int k = 0; k < count; k++) {
            int[] values = file.getInts("a" + k);
            // A missing action ({-1}) has no frames.
            int n = values.length / 6 * 6;
            data[k] = new short[n];
            for (int i = 0; i < n; i++) {
                data[k][i] = (short) values[i];
            }
            int[] h = file.getInts("hit" + k);
            // A missing hit list also reads {-1} and leaves hits[k] null.
            if (h[0] != -1) {
                hits[k] = h;
            }
        }
        String img = file.get("image");
        if (img != null) {
            image = Image2.load(img).image;
        }
    }

    public Animation(short[][] data) {
        source = this;
        this.data = data;
    }

    /**
     * Layered body: the frame is drawn from the caller's image, then again from img (the
     * equipment sheet), except in the actions listed in actions (poses without equipment). A row {action, column} of tableA
     * (used while variantA is not -1) or of tableB (with variantB) moves that action's layer
     * to another column of the sheet; the variant picks the row of frames (one per level).
     */
    public Animation(String path, Image img, byte[] actions, byte[][] tableA, byte variantA, byte[][] tableB, byte variantB) {
        this(path);
        setLayer(img, actions, tableA, variantA, tableB, variantB);
    }

    public Animation(short[][] data, Image img, byte[] actions, byte[][] tableA, byte variantA, byte[][] tableB, byte variantB) {
        this(data);
        setLayer(img, actions, tableA, variantA, tableB, variantB);
    }

    private void setLayer(Image img, byte[] actions, byte[][] tableA, byte variantA, byte[][] tableB, byte variantB) {
        layerImage = img;
        layerActions = actions;
        this.tableA = tableA;
        this.variantA = variantA;
        this.tableB = tableB;
        this.variantB = variantB;
    }

    /**
     * A fresh idle copy sharing the same data and images.
     */
    public static Animation reload(Animation a) {
        if (a == null) {
            return null;
        }
        // The array constructor points source at the copy itself, so it is set back to the
        // animation that parsed the file.
        Animation copy = new Animation(a.data);
        copy.source = a.source;
        copy.hits = a.hits;
        copy.image = a.image;
        copy.setLayer(a.layerImage, a.layerActions, a.tableA, a.variantA, a.tableB, a.variantB);
        copy.x = a.x;
        copy.y = a.y;
        return copy;
    }

    public void play(int action, int x, int y) {
        setPosition(x, y);
        setAction(action);
    }

    public void setAction(int action) {
        // An action without frames leaves the animation idle.
        if (action >= 0 && action < data.length && data[action] != null && data[action].length >= 6) {
            this.action = action;
            frame = 0;
        } else {
            this.action = -1;
            frame = -1;
        }
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void update() {
        if (action < 0) {
            return;
        }
        frame++;
        // The update after the last frame ends the action. Three frames show as frame 0, 1 and 2,
        // and the fourth update sets both fields to -1.
        if (frame * 6 >= data[action].length) {
            action = -1;
            frame = -1;
        }
    }

    public void paint(Graphics g, Image img) {
        draw(g, img, x, y);
    }

    public void draw(Graphics g, Image img, int px, int py) {
        if (action < 0) {
            return;
        }
        if (img == null) {
            img = image;
        }
        short[] f = data[action];
        int i = frame * 6;
        if (img != null) {
            drawCell(g, img, f[i], f[i + 1], f[i + 2], f[i + 3], px + f[i + 4], py + f[i + 5]);
        }
        if (layerImage != null && hasLayer()) {
            int sx = f[i];
            // variantA wins whenever it is 0 or more; otherwise variantB and tableB are used.
            int row = variantA >= 0 ? variantA : variantB;
            byte[][] table = variantA >= 0 ? tableA : tableB;
            for (int k = 0; table != null && k < table.length; k++) {
                if (table[k].length > 1 && table[k][0] == action) {
                    // Column times frame width: column 2 of 24-pixel frames starts at x 48. A
                    // later matching row overrides an earlier one.
                    sx = table[k][1] * f[i + 2];
                }
            }
            if (row < 0) {
                row = 0;
            }
            // The variant picks the row: row 3 of 32-pixel frames starts 96 below the frame's y.
            drawCell(g, layerImage, sx, f[i + 1] + row * f[i + 3], f[i + 2], f[i + 3], px + f[i + 4], py + f[i + 5]);
        }
    }

    private boolean hasLayer() {
        for (int k = 0; layerActions != null && k < layerActions.length; k++) {
            if (layerActions[k] == action) {
                return false;
            }
        }
        return true;
    }

    private static void drawCell(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        // A cell that reaches past the image's right or bottom edge is skipped entirely, not cut.
        if (w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        // The clip is narrowed to the cell while drawing, so the caller's clip is saved here and
        // put back afterwards.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
