import javax.microedition.lcdui.Graphics;

/**
 * The loaded tile map, its camera and its tables. A map is the text file /map<id>.txt:
 *   size=<cols>,<rows>
 *   tiles=<png of 16x16 cells, numbered row by row>
 *   r0=<tile>,... one line per row (-1 = empty)
 *   block=<tile indexes that cannot be walked on>
 *   enter=<x>,<y>,... entry tiles: 0 up, 1 down, 2 left, 3 right side, 4 from the world map
 *   exit=<x>,<y>,... exit tiles up, down, left, right (-1,-1 = none)
 *   monster=<n>  above 0: random battles
 * Map -1 (no map) has no file.
 */
public class MapState {

    public static byte mapId = -1;
    // Camera: top-left corner of the view in map pixels
    public static int viewX, viewY;
    // Moved along with the camera by walking units
    public static int scrollX, scrollY;
    public static int mapWidth, mapHeight;
    public static int visibleWidth, visibleHeight;
    public static int rows;
    private static int cols;
    public static int[][] entryPoints;
    public static int[][] exitPoints;
    // monsterData[mapId][0] > 0: the map has random battles
    public static int[][] monsterData = new int[128][];
    // Ticks since the map is ready; 0 while no map is loaded
    public static int readyTicks;

    private static short[][] tiles;
    private static boolean[] blocked;
    private static Image2 tileImage;

    public static void load(byte stage, int n) {
        clear();
        // mapId is set before the size check, so it is kept even when the map turns out empty.
        mapId = stage;
        scrollX = scrollY = 0;
        rows = cols = 0;
        exitPoints = null;
        entryPoints = new int[5][2];
        TextFile file = null;
        int[] size = {-1};
        if (stage >= 0) {
            file = new TextFile("/map" + stage + ".txt");
            size = file.getInts("size");
        }
        // Stage -1 or a missing size leaves tiles null, so isPassable returns false and paint
        // draws nothing.
        if (size.length < 2 || size[0] <= 0) {
            mapWidth = mapHeight = 0;
            return;
        }
        cols = size[0];
        rows = size[1];
        mapWidth = cols * 16;
        mapHeight = rows * 16;
        tiles = new short[rows][cols];
        for (int r = 0; r < rows; r++) {
            int[] line = file.getInts("r" + r);
            for (int c = 0; c < cols; c++) {
                // Rows shorter than cols are filled with empty tiles (-1).
                tiles[r][c] = (short) (c < line.length ? line[c] : -1);
            }
        }
        int[] block = file.getInts("block");
        int max = 0;
        for (int i = 0; i < block.length; i++) {
            // The table ends one past the largest index: block 3,7 gives length 8. Negative
            // entries are skipped.
            if (block[i] >= max) {
                max = block[i] + 1;
            }
        }
        blocked = new boolean[max];
        for (int i = 0; i < block.length; i++) {
            if (block[i] >= 0) {
                blocked[block[i]] = true;
            }
        }
        entryPoints = tilePairs(file.getInts("enter"), 5);
        exitPoints = tilePairs(file.getInts("exit"), 4);
        monsterData[stage] = file.getInts("monster");
        tileImage = Image2.load(file.get("tiles"));
    }

    /** The first n x,y pairs of a list, one row each. */
    private static int[][] tilePairs(int[] list, int n) {
        int[][] pairs = new int[n][2];
        for (int k = 0; k < n; k++) {
            pairs[k][0] = list[k * 2];
            pairs[k][1] = list[k * 2 + 1];
        }
        return pairs;
    }

    /**
     * Moves the camera to (x,y), kept inside the map, and sets the view size.
     */
    public static void setView(int x, int y, int w, int h) {
        visibleWidth = w;
        visibleHeight = h;
        // min comes before max, so a map narrower than the view pins the camera to 0. A 320-pixel
        // map with a 176-pixel view allows x from 0 to 144.
        viewX = Math.max(0, Math.min(x, mapWidth - w));
        viewY = Math.max(0, Math.min(y, mapHeight - h));
    }

    /**
     * Whether the tile under the map pixel (px,py) can be walked on; outside the map it cannot.
     */
    public static boolean isPassable(int px, int py) {
        // Tested before dividing: -8 / 16 is 0 in Java.
        if (tiles == null || px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
            return false;
        }
        int t = tiles[py / 16][px / 16];
        // Empty tiles and tiles past the block table are walkable.
        return t < 0 || t >= blocked.length || !blocked[t];
    }

    public static void paint(Graphics g, int ox, int oy) {
        if (tiles == null) {
            return;
        }
        int perRow = tileImage.image.getWidth() / 16;
        int c0 = viewX / 16, r0 = viewY / 16;
        // The last column is clamped to the map. A view 176 wide starting at x 8 draws columns 0
        // to 11.
        int c1 = Math.min(cols - 1, (viewX + visibleWidth - 1) / 16);
        int r1 = Math.min(rows - 1, (viewY + visibleHeight - 1) / 16);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = tiles[r][c];
                if (t < 0) {
                    continue;
                }
                int x = ox + c * 16 - viewX, y = oy + r * 16 - viewY;
                g.setClip(x, y, 16, 16);
                // Intersecting with the view keeps edge tiles from spilling outside it.
                g.clipRect(ox, oy, visibleWidth, visibleHeight);
                // The sheet is shifted so only tile t shows through the 16x16 clip. With 8 tiles a
                // row, t 10 is column 2, row 1, so the sheet is drawn 32 left and 16 up.
                g.drawImage(tileImage.image, x - t % perRow * 16, y - t / perRow * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public static void update() {
        if (mapId >= 0 && tiles != null && readyTicks < 10000) {
            // Capped at 10000 so the counter never overflows.
            readyTicks++;
        }
    }

    /**
     * Frees the tiles; mapId stays, so a battle can tell which map it started on.
     */
    public static void clear() {
        tiles = null;
        blocked = null;
        tileImage = Image2.release(tileImage);
        readyTicks = 0;
    }
}
