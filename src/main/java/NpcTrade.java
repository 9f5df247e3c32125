/*
 * Keeps one shop session in static fields. update moves a cursor through the wares or buys, and
 * paint draws the list and also sets the row count that update's scrolling reads. A purchase
 * checks silver, finds a bag slot, then takes the price. Each outcome shows a timed message that
 * blocks other input until it ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Buying from a selling NPC (state 8). TalkDialog names the NPC with start(); the scene then calls
 * open, update/paint each frame, and release. Goods and silver prices come from
 * npc<id>.sell and npc<id>.price in the world data; bought items go into the bag.
 */
public class NpcTrade {
    private static int npcId;
    private static String npcName;
    private static Equipment[] wares;
    private static int[] prices;
    private static int cursor;
    private static int scroll;
    /**
     * Visible list rows, computed in paint; 0 before the first paint.
     */
    private static int rows;
    /**
     * Map and tile handed back to openScene when the player leaves with the right soft key.
     */
    private static int baseMap;
    private static int baseX;
    private static int baseY;
    private static String message;
    private static int messageTicks;

    public static void start(Npc npc) {
        npcId = npc.npcId;
        npcName = npc.name;
    }

    public static void open(int map, int x, int y) {
        baseMap = map;
        baseX = x;
        baseY = y;
        Game.flush();
        int[] goods = GameCore.plotData.getInts("npc" + npcId + ".sell");
        prices = GameCore.plotData.getInts("npc" + npcId + ".price");
        wares = new Equipment[goods.length];
        for (int i = 0; i < goods.length; i++) {
            wares[i] = new Equipment((byte) goods[i], GameCore.party[0].level, false);
        }
        cursor = 0;
        scroll = 0;
        message = null;
        Game.flush();
    }

    public static void update() {
        if (message != null) {
            messageTicks--;
            // The message closes after 40 ticks or at any soft or fire key, and that frame's keys
            // go no further.
            if (messageTicks <= 0 || GameCore.input.isPressed(0) || GameCore.input.isPressed(1)
                    || GameCore.input.isPressed(2)) {
                message = null;
            }
            return;
        }
        if (GameCore.input.isPressed(1)) {
            Game.openScene(8, -1, 7, baseMap, baseX, baseY);
        } else if (GameCore.input.isPressed(3)) {
            cursor--;
            // scroll is the cursor's row within the visible window, so moving up shifts the window
            // only once the cursor already sits on the top row.
            if (scroll > 0) scroll--;
            // Wrapping up from the first ware puts the cursor on the last and its row at the
            // bottom of the window, e.g. 8 wares with 5 rows gives cursor 7, scroll 4.
            if (cursor < 0) {
                cursor = wares.length - 1;
                scroll = Math.min(rows, wares.length) - 1;
            }
        } else if (GameCore.input.isPressed(4)) {
            cursor++;
            if (scroll < rows - 1) scroll++;
            if (cursor >= wares.length) {
                cursor = 0;
                scroll = 0;
            }
        } else if (GameCore.input.isPressed(2) || GameCore.input.isPressed(0)) {
            buy(cursor);
        }
    }

    /**
     * Potions (types 10, 11) join a stack of the same type and level below 10; everything else
     * takes the first empty slot (null or count <= 0).
     */
    private static void buy(int i) {
        // Silver is checked first, so a refusal changes nothing in the bag.
        if (GameCore.silver < prices[i]) {
            showMessage(GameCore.strings.get("trade.noSilver"));
            return;
        }
        Equipment item = wares[i];
        int slot = -1;
        if (item.type == 10 || item.type == 11) {
            for (int k = 0; k < GameCore.inventory.length; k++) {
                Equipment e = GameCore.inventory[k];
                if (e != null && e.count > 0 && e.count < 10 && e.type == item.type && e.level == item.level) {
                    slot = k;
                    break;
                }
            }
        }
        if (slot > -1) {
            GameCore.inventory[slot].count++;
        } else {
            for (int k = 0; k < GameCore.inventory.length; k++) {
                if (GameCore.inventory[k] == null || GameCore.inventory[k].count <= 0) {
                    slot = k;
                    break;
                }
            }
            if (slot == -1) {
                showMessage(GameCore.strings.get("trade.bagFull"));
                return;
            }
            // A new slot gets a fresh Equipment of the ware's type and itemLevel rather than the
            // listed ware itself, so later stacking never touches the shop's objects.
            GameCore.inventory[slot] = new Equipment(item.type, item.itemLevel, false);
        }
        // Silver is taken only after a slot is found, so a full bag costs nothing.
        GameCore.silver -= prices[i];
        showMessage(GameCore.strings.get("trade.bought") + item.getName());
    }

    private static void showMessage(String text) {
        message = text;
        messageTicks = 40;
    }

    public static void paint(Graphics g) {
        GameCore.drawFrame(g, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        int fh = ScreenConfig.fontHeight;
        int x = ScreenConfig.offsetX;
        int y = ScreenConfig.offsetY;
        int w = ScreenConfig.cursorX;
        GameCore.drawBox(g, x, y, w, fh, "");
        GameCore.drawText(g, npcName, 99, 0, x + 1, y, 0, GameCore.INK, false, 0);
        GameCore.drawText(g, GameCore.strings.get("trade.silver") + GameCore.silver, 99, 24, x + w - 2, y, 0, GameCore.INK, false, 0);
        y += fh + 2;
        // These are the rows left after the header line and a detail box of four lines plus 2
        // pixels, e.g. cursorY 200, fontHeight 16, header ending 18 below offsetY: (200-18-66)/16
        // = 7 rows.
        rows = (ScreenConfig.cursorY - (y - ScreenConfig.offsetY) - (fh * 4 + 2)) / fh;
        if (rows < 1) rows = 1;
        GameCore.drawBox(g, x, y, w, rows * fh, "");
        GameCore.drawCursor(g, x, y + scroll * fh, w, fh, 0, 0, false, true);
        for (int i = 0; i < rows; i++) {
            // The window's top row shows ware cursor - scroll, so the highlighted row at scroll
            // always holds the cursor's ware.
            int idx = i + (cursor - scroll);
            if (idx >= 0 && idx < wares.length) {
                boolean afford = GameCore.silver >= prices[idx];
                wares[idx].paint(g, x + 2, y + i * fh, 0, afford, 0, false);
                GameCore.drawText(g, "" + prices[idx], 99, 24, x + w - 2, y + i * fh, 0,
                        afford ? 0x9400 : 0xC00000, false, 0);
            }
        }
        y += rows * fh + 1;
        int h = ScreenConfig.cursorY - (y - ScreenConfig.offsetY);
        GameCore.drawBox(g, x, y, w, h, "");
        // The detail box fills the space left down to cursorY and describes the ware under the
        // cursor.
        wares[cursor].drawDetails(g, x + 1, y + 1, w - 2, h - 2, false, 0);
        if (message != null) {
            GameCore.paintMessage(g, message);
        }
        GameCore.paintOkKey(g);
        GameCore.paintBackKey(g);
    }

    public static void release() {
        wares = new Equipment[0];
        prices = new int[0];
        message = null;
    }
}
