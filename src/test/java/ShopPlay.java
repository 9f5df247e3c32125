import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/** Player steps shared by the status menu, mall and NPC trade tests. */
public class ShopPlay {

    /** Empty saves, new game in the first slot, through the opening talks onto the map. */
    static void newGameOnMap() throws Exception {
        Harness.resetStore();
        Harness.boot();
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
        Harness.press(4); // load game
        Harness.press(2);
        Harness.frames(3);
        Harness.press(2);
        Harness.frames(10);
        untilFreeOnMap();
    }

    private static void untilFreeOnMap() {
        for (int i = 0; i < 60 && !(Game.state == 7 && TacticScene.state == 0); i++) {
            Harness.press(2);
            Harness.frames(3);
        }
        assertEquals(7, Game.state);
        assertEquals(0, TacticScene.state);
    }

    static int field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    /** Left soft key on the map, then right until the tab shows. */
    static void statusTab(int tab) throws Exception {
        Harness.press(0);
        Harness.frames(3);
        assertEquals(6, Game.state);
        while (field(StatusMenu.class, "tabIndex") != tab) {
            Harness.press(6);
        }
    }

    /** Items tab cursor onto a bag slot. */
    static void itemCursor(int slot) throws Exception {
        while (field(StatusMenu.class, "itemIndex") != slot) {
            Harness.press(4);
        }
    }

    static void openMall() {
        Harness.press(1);
        Harness.frames(3);
        assertEquals(10, Game.state);
    }

    static void mallRow(int row) throws Exception {
        while (field(ShopScreen.class, "menuCursor") != row) {
            Harness.press(4);
        }
    }

    /** Gold store row with the billing stand-in answering paid: +120 gold. */
    static void paidRecharge() {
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
        Harness.frames(90);
        Harness.press(0);
    }

    static int emptySlots() {
        int n = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] == null || GameCore.inventory[i].count <= 0) n++;
        }
        return n;
    }
}
