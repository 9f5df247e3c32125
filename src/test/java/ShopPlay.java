import static org.junit.Assert.assertEquals;


/** Player steps shared by the status menu, mall and NPC trade tests. */
public class ShopPlay {

    /** Empty saves, new game in the first slot, through the opening talks onto the map. */
    static void newGameOnMap() throws Exception {
        Harness.resetStore();
        Harness.boot();
        // The 15 frames cover the prompt and the menu coming up.
        Harness.press(1); // sound off
        Harness.frames(15);
        Harness.press(2); // new game
        Harness.frames(3);
        Harness.press(2); // empty slot
        Harness.frames(10);
        untilFreeOnMap();
    }

    /** A fresh start that loads the slot played before (saves kept). */
    static void reloadSlot() throws Exception {
        Harness.boot();
        Harness.press(1);
        Harness.frames(15);
        // Load game is the second entry, one step down.
        Harness.press(4); // load game
        Harness.press(2);
        Harness.frames(3);
        Harness.press(2);
        Harness.frames(10);
        untilFreeOnMap();
    }

    private static void untilFreeOnMap() {
        // At most 60 presses, so a stuck story fails on the asserts below rather than hanging.
        for (int i = 0; i < 60 && !(Game.state == 7 && TacticScene.state == 0); i++) {
            Harness.press(2);
            Harness.frames(3);
        }
        assertEquals(7, Game.state);
        assertEquals(0, TacticScene.state);
    }

    static int field(Class c, String name) throws Exception {
        // Reading through Number accepts byte, short or int fields alike.
        return ((Number) MenuTest.read(c, name)).intValue();
    }

    /** Left soft key on the map, then right until the tab shows. */
    static void statusTab(int tab) throws Exception {
        Harness.press(0);
        Harness.frames(3);
        assertEquals(6, Game.state);
        // the menu reopens as it was left; an earlier test may have left it in a sub-screen
        String[] modes = {"skillMode", "equipMode", "itemMode", "skillSubState", "systemMode"};
        for (int m = 0; m < modes.length; m++) {
            // Each back press leaves one level, at most three per mode.
            for (int i = 0; i < 3 && field(StatusMenu.class, modes[m]) != 0; i++) {
                Harness.press(1);
            }
        }
        // Right moves one tab per press, at most five presses.
        for (int i = 0; i < 5 && field(StatusMenu.class, "tabIndex") != tab; i++) {
            Harness.press(6);
        }
        assertEquals(tab, field(StatusMenu.class, "tabIndex"));
    }

    /** Presses down until a screen's cursor field reads v. */
    static void cursor(Class c, String name, int v) throws Exception {
        // Only presses down, capped at 40, so a value above the cursor is reached only if the list
        // wraps.
        for (int i = 0; i < 40 && field(c, name) != v; i++) {
            Harness.press(4);
        }
        assertEquals(v, field(c, name));
    }

    static void itemCursor(int slot) throws Exception {
        cursor(StatusMenu.class, "itemIndex", slot);
    }

    static void openMall() {
        Harness.press(1);
        Harness.frames(3);
        assertEquals(10, Game.state);
    }

    static void mallRow(int row) throws Exception {
        cursor(ShopScreen.class, "menuCursor", row);
    }

    /** Gold store row with the billing stand-in answering paid: +120 gold. */
    static void paidRecharge() {
        // Reset in finally so later tests see unpaid answers again.
        BillingStandIn.answerPaidForTest(true);
        try {
            Harness.press(0); // store intro
            Harness.press(0); // pay
            Harness.frames(30);
            Harness.press(0);
        } finally {
            BillingStandIn.answerPaidForTest(false);
        }
    }

    /** Runs an animation out and acknowledges the result. */
    static void playAndClose() {
        // 100 frames let the animation finish before the result is acknowledged.
        Harness.frames(100);
        Harness.press(0);
    }

    static int emptySlots() {
        int n = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            // A null slot and a count of 0 or less both count as empty.
            if (GameCore.inventory[i] == null || GameCore.inventory[i].count <= 0) n++;
        }
        return n;
    }
}
