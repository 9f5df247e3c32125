/*
 * Tests the gold mall, opened from the map with the right soft key after a new game in the first
 * slot. The gold costs come from the price list in /store.txt, indexed by mall row. One paid
 * recharge gives 120 gold, so each expected balance is 120 minus the prices of the rows used. A
 * purchase moves the row cursor, picks with fire, often confirms with the left soft key, and lets
 * playAndClose run the animation. Harness.boot or reloadSlot then shows what was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The gold mall's rows and the gold store, as a player uses them from the map. */
public class ShopScreenTest {
    /**
     * price[r] is the gold cost of mall row r.
     */
    private int[] price;

    @Before
    public void inMall() throws Exception {
        ShopPlay.newGameOnMap();
        price = new TextFile("/store.txt").getInts("price");
        ShopPlay.openMall();
    }

    @Test
    public void unpaidRechargeAddsNoGold() {
        Harness.press(0); // store intro
        Harness.press(0); // pay: the stand-in answers unpaid
        Harness.frames(30);
        assertEquals(3, GameCore.payment.result);
        Harness.press(0);
        assertEquals(0, GameCore.gold);
    }

    @Test
    public void paidRechargeAdds120AndKeepsIt() throws Exception {
        ShopPlay.paidRecharge();
        assertEquals(120, GameCore.gold);
        // Harness.boot restarts without clearing the stores, so the 120 must be read back from the
        // shop record.
        Harness.boot(); // gold is kept in the shop record
        assertEquals(120, GameCore.gold);
    }

    @Test
    public void tooLittleGoldIsRefused() throws Exception {
        ShopPlay.mallRow(0);
        Harness.press(2);
        // With no gold, fire on a row leaves screenState at 0: no confirm step opens and nothing
        // is charged.
        assertEquals(0, ShopPlay.field(ShopScreen.class, "screenState"));
        assertEquals(0, GameCore.gold);
    }

    @Test
    public void gachaCraftAndSilverAreKeptAfterReload() throws Exception {
        ShopPlay.paidRecharge();
        int empty = ShopPlay.emptySlots();
        ShopPlay.mallRow(0); // gacha
        Harness.press(2);
        Harness.press(0);
        ShopPlay.playAndClose();
        ShopPlay.mallRow(7); // craft
        Harness.press(2);
        Harness.press(0);
        ShopPlay.playAndClose();
        ShopPlay.mallRow(8); // silver
        Harness.press(2);
        Harness.press(0);
        ShopPlay.playAndClose();
        // Worked total: 120 less the gacha (row 0), craft (row 7) and silver (row 8) prices. Gacha
        // and craft each take a bag slot, filling slots 2 and 3 after the two potion stacks, and
        // the silver row takes silver from 0 to 500.
        int gold = 120 - price[0] - price[7] - price[8];
        assertEquals(gold, GameCore.gold);
        assertEquals(empty - 2, ShopPlay.emptySlots());
        assertEquals(500, GameCore.silver);
        assertEquals(13, GameCore.inventory[3].type);
        assertTrue(GameCore.inventory[2].type <= 9);
        // reloadSlot loads the first slot again, so these values survive only if the purchases
        // were saved.
        ShopPlay.reloadSlot();
        assertEquals(gold, GameCore.gold);
        assertEquals(500, GameCore.silver);
        assertEquals(13, GameCore.inventory[3].type);
    }

    @Test
    public void resetsReturnPointsAndRebuildStats() throws Exception {
        ShopPlay.paidRecharge();
        BattleUnit hero = GameCore.party[0];
        // Level 3 and ten extra vitality make the reset visible. Afterwards vitality equals
        // player0's starting inParaB[2] and the ten points come back. maxHp is rebuilt at once as
        // vit * 4 + 3 * 4 for level 3.
        hero.level = 3;
        hero.stats[2] += 10; // vitality spent earlier
        hero.skillLevels[1] = 4;
        ShopPlay.mallRow(2); // attribute reset
        Harness.press(2);
        ShopPlay.cursor(ShopScreen.class, "attrCursor", 0);
        Harness.press(2); // the hero
        ShopPlay.playAndClose();
        int vit = GameCore.config.getInts("player0.inParaB")[2];
        assertEquals(vit, hero.stats[2]);
        assertEquals(10, hero.attrPoints);
        assertEquals(vit * 4 + 3 * 4, hero.maxHp); // derived stats follow at once
        ShopPlay.mallRow(1); // skill reset
        Harness.press(2);
        ShopPlay.cursor(ShopScreen.class, "skillCursor", 0);
        Harness.press(2);
        ShopPlay.playAndClose();
        // The skill reset gives the four skill levels back as four skill points, and both resets
        // are charged from the same 120 gold.
        assertEquals(0, hero.skillLevels[1]);
        assertEquals(4, hero.skillPoints);
        assertEquals(120 - price[1] - price[2], GameCore.gold);
        ShopPlay.reloadSlot();
        assertEquals(10, GameCore.party[0].attrPoints);
        assertEquals(4, GameCore.party[0].skillPoints);
    }

    @Test
    public void rerollSocketAndCopyWorkOnGear() throws Exception {
        ShopPlay.paidRecharge();
        // The shop changes the worn sword object in place, so later checks read the same
        // reference.
        Equipment sword = GameCore.party[0].equips[0];
        ShopPlay.mallRow(5); // socket the first pick: the hero's sword
        Harness.press(2);
        Harness.press(2);
        ShopPlay.playAndClose();
        assertEquals(1, sword.socketCount());
        // The socketed extra is read only when extras[1][0] is positive; otherwise -1 makes the
        // next assertion fail.
        int extra = sword.extras[1][0] > 0 ? sword.extras[1][1] : -1;
        assertTrue(extra > 0);
        ShopPlay.mallRow(6); // copy it
        Harness.press(2);
        Harness.press(2);
        ShopPlay.playAndClose();
        // The copy lands in slot 2, the first empty one. It has the sword's id and extra but is a
        // separate object, and it cannot be copied again.
        Equipment copy = GameCore.inventory[2];
        assertNotSame(sword, copy);
        assertEquals(sword.id, copy.id);
        assertEquals(extra, copy.extras[1][1]);
        assertTrue(!copy.isCopyable());
        ShopPlay.mallRow(4); // reroll the sword
        Harness.press(2);
        Harness.press(2);
        ShopPlay.playAndClose();
        // Rerolling keeps the socket count of 1 that was bought before.
        assertEquals(1, sword.socketCount());
        assertEquals(120 - price[4] - price[5] - price[6], GameCore.gold);
    }

    @Test
    public void bagExpandsOnceAndStays() throws Exception {
        ShopPlay.paidRecharge();
        ShopPlay.mallRow(3);
        Harness.press(2);
        Harness.press(0);
        ShopPlay.playAndClose();
        // Row 3 grows the bag to 36 slots. A second fire then changes nothing, and after a reboot
        // the size and flag come back from the shop record.
        assertEquals(36, GameCore.inventory.length);
        assertEquals(120 - price[3], GameCore.gold);
        Harness.press(2); // bought already: nothing happens
        assertEquals(0, ShopPlay.field(ShopScreen.class, "screenState"));
        assertEquals(120 - price[3], GameCore.gold);
        Harness.boot(); // kept in the shop record
        assertEquals(36, GameCore.inventorySize);
        assertTrue(ShopScreen.bagExpanded);
    }

    @Test
    public void fullBagShowsBagFullScreen() throws Exception {
        ShopPlay.paidRecharge();
        // With every slot filled the gacha has nowhere to put its result, so screenState 11 shows
        // and the 120 gold is kept.
        for (int i = 0; i < GameCore.inventory.length; i++) {
            GameCore.inventory[i] = new Equipment((byte) 12, 1, 1, false);
        }
        ShopPlay.mallRow(0);
        Harness.press(2);
        assertEquals(11, ShopPlay.field(ShopScreen.class, "screenState"));
        Harness.press(0);
        assertEquals(120, GameCore.gold);
    }

    @Test
    public void pickListCursorFollowsShorterList() throws Exception {
        ShopPlay.paidRecharge();
        // Two recharges give 240 gold for two socket purchases.
        ShopPlay.paidRecharge();
        ShopPlay.mallRow(5);
        Harness.press(2);
        Harness.press(3); // the last item on the list
        Equipment last = ShopScreen.shopItems[ShopScreen.shopItems.length - 1];
        // With one socket set, this purchase makes two and the item drops off the socket list. The
        // cursor sat on the last row, so the next pick must land on a row of the shorter list and
        // not touch this item again.
        last.sockets = 1;
        Harness.press(2); // its second socket: it drops off the list
        ShopPlay.playAndClose();
        Harness.press(2); // the socket list again, one item shorter
        Harness.press(2);
        ShopPlay.playAndClose();
        assertEquals(2, last.socketCount());
        assertEquals(240 - 2 * price[5], GameCore.gold);
    }
}
