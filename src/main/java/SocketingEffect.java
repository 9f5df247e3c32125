import javax.microedition.lcdui.Graphics;

/**
 * The shop's shared effect (a timed animation over the item being worked on) and its item pick
 * list. All static; ShopScreen loads and frees animation and image.
 */
public class SocketingEffect {
    public static Animation animation;
    public static Image2 image;
    public static int progress;
    public static int duration;
    // Rows shown so far in a freshly built pick list; it grows one row per frame.
    public static int rowsShown;

    /**
     * Sets the bar length in updates; ticks must be above 0, as paintEffect divides by duration.
     */
    public static void start(int ticks) {
        duration = ticks;
        progress = 0;
        animation.play(0, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
    }

    /**
     * Call once per frame; after duration calls progress equals duration and the bar is full.
     */
    public static void update() {
        animation.update();
        // loop the effect while the shop work runs
        if (animation.action < 0 && progress < duration - 1) {
            // Replays only while at least two updates remain, so no fresh cycle starts on the last
            // one.
            animation.play(0, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
        }
        progress++;
    }

    /** The effect in the middle of the screen with the item (if any) under it and a bar. */
    public static void paintEffect(Graphics g, Equipment item) {
        // The bar's fill width is progress * (w - 4) / duration; multiplying first keeps small
        // steps from rounding to 0. With w = 96 and duration 30, progress 15 fills 46 px.
        int w = 8 * ScreenConfig.chineseCharWidth;
        int h = 3 * ScreenConfig.fontHeight + 6;
        int sx = ScreenConfig.screenWidth / 2 - w / 2;
        int sy = ScreenConfig.screenHeight / 2 - h / 2;
        GameCore.paintFrame(g, sx, sy, w, h);
        animation.draw(g, image.image, ScreenConfig.screenWidth / 2, sy + ScreenConfig.fontHeight);
        if (item != null) {
            item.paint(g, sx + 2, sy + ScreenConfig.fontHeight * 2, w - 4, true, 0, false);
        }
        // The bar is drawn with the full-screen clip, whatever clip the drawing above left.
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(GameCore.INK);
        g.fillRect(sx + 1, sy + h - 5, w - 2, 4);
        g.setColor(GameCore.PAPER);
        g.fillRect(sx + 2, sy + h - 4, progress * (w - 4) / duration, 2);
    }

    /**
     * The pick list under the gold header at y: the same row count as the shop's main menu, the
     * cursor on row scroll (so the first row is cursor - scroll), and the detail of the chosen item
     * below.
     */
    public static void paintItemList(Graphics g, int y, Equipment[] items, byte cursor, byte scroll) {
        int fh = ScreenConfig.fontHeight;
        // Whole rows left between the header row and the detail area of five rows plus 2 px. With
        // cursorY 280, fh 16 and y 40 below offsetY: (280 - 16 - 40 - 82) / 16 = 8.
        int rows = (ScreenConfig.cursorY - fh - (y - ScreenConfig.offsetY) - (fh * 5 + 2)) / fh;
        GameCore.drawBox(g, ScreenConfig.offsetX, y, ScreenConfig.cursorX - 8, rows * fh, "");
        // A 7 px scroll-bar column right of the list box, which is cursorX - 8 wide, leaving a 1
        // px gap.
        GameCore.drawBox(g, ScreenConfig.offsetX + (ScreenConfig.cursorX - 7), y, 7, rows * fh, "");
        GameCore.drawScrollBar(g, ScreenConfig.offsetX + (ScreenConfig.cursorX - 7) + 3, y + 2, rows * fh - 4);
        int infoY = y + rows * fh + 1;
        GameCore.drawBox(g, ScreenConfig.offsetX, infoY, ScreenConfig.cursorX,
                ScreenConfig.cursorY - (infoY - ScreenConfig.offsetY), "");
        if (items.length == 0) {
            GameCore.drawText(g, GameCore.strings.get("status.noItem"), 99, 0,
                    ScreenConfig.offsetX + 2, y, 0, GameCore.INK, false, 0);
        } else {
            GameCore.drawCursor(g, ScreenConfig.offsetX, y + scroll * fh, ScreenConfig.cursorX - 8, fh, 0, 0, false, true);
            // It only grows here and stops at rows, so the list unrolls one row per paint until
            // full.
            if (rowsShown < rows) rowsShown++;
            for (int i = 0; i < rows && i < rowsShown; i++) {
                // Row scroll holds the cursor: cursor 5 at scroll 2 shows items 3, 4, 5 and on.
                // Rows before 0, past the end or on null slots stay blank.
                int idx = i + (cursor - scroll);
                if (idx >= 0 && idx < items.length && items[idx] != null) {
                    items[idx].paint(g, ScreenConfig.offsetX + 2, y + i * fh, ScreenConfig.cursorX - 14, true, 0, false);
                }
            }
            if (cursor >= 0 && cursor < items.length && items[cursor] != null) {
                items[cursor].drawDetails(g, ScreenConfig.offsetX + 1, infoY + 1, ScreenConfig.cursorX - 2,
                        ScreenConfig.cursorY - (infoY - ScreenConfig.offsetY) - 2, false, 0);
            }
        }
        GameCore.paintOkKey(g);
        GameCore.paintBackKey(g);
    }
}
