/*
 * Tests buying from the first-map pedlar with silver. Each test starts a new game and walks the
 * hero beside the pedlar's tile, taken from the plot data. It then talks with fire until the trade
 * screen opens and buys rows by setting the NpcTrade cursor. A row is found by looking up an item
 * type in npc0.sell, and its cost sits at the same index in npc0.price.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Buying from the pedlar on the first map with silver. */
public class NpcTradeTest {
    /**
     * Parallel arrays: row i of the trade list sells item type sell[i] for price[i] silver.
     */
    private int[] sell;
    private int[] price;
    private int x, y;

    @Before
    public void talkToPedlar() throws Exception {
        ShopPlay.newGameOnMap();
        sell = GameCore.plotData.getInts("npc0.sell");
        price = GameCore.plotData.getInts("npc0.price");
        int[] pos = GameCore.plotData.getInts("npc0.pos"); // map, column, row
        // Walks left until the hero is in the column right of the pedlar, then up to its row; x
        // and y keep that tile so the test can check that leaving the trade returns the hero
        // there.
        walk(5, pos[1] + 1);
        walk(3, pos[2]);
        x = GameCore.party[0].tileX;
        y = GameCore.party[0].tileY;
    }

    /**
     * Holds the key until the tracked coordinate is at or below the target, for at most 300
     * frames. Key 5 tracks tileX and any other key tileY, so it only works for moves toward
     * smaller coordinates. The ten frames after release let the step finish.
     */
    private static void walk(int key, int to) {
        Harness.hold(key);
        for (int i = 0; i < 300; i++) {
            Harness.frames(1);
            int at = key == 5 ? GameCore.party[0].tileX : GameCore.party[0].tileY;
            if (at <= to) break;
        }
        Harness.release(key);
        Harness.frames(10);
    }

    private void openTrade() {
        Harness.press(2);
        // Keeps pressing fire every two frames to advance the talk until Game.state is 8; after 30
        // tries the assertion fails instead of looping on.
        for (int i = 0; i < 30 && Game.state != 8; i++) {
            Harness.frames(2);
            Harness.press(2);
        }
        assertEquals(8, Game.state);
        Harness.frames(45); // a key may have landed on the list: let a message pass
    }

    /**
     * Returns the first index holding v; if v is absent the loop runs past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int indexOf(int[] a, int v) {
        int i = 0;
        while (a[i] != v) i++;
        return i;
    }

    private static void buy(int row) throws Exception {
        ShopPlay.cursor(NpcTrade.class, "cursor", row);
        Harness.press(2);
        // Forty-five frames let the purchase message clear before the next key is pressed.
        Harness.frames(45);
    }

    @Test
    public void buysIntoBagAndReturnsToMap() throws Exception {
        GameCore.silver = 1000;
        openTrade();
        // A fire press during openTrade may already have bought something, so that amount is taken
        // out of every expected total.
        int spent = 1000 - GameCore.silver;
        int potions = GameCore.inventory[0].count + GameCore.inventory[2].count;
        // Type 10 is the HP potion row, the same type that fills bag slot 0 at the start.
        int hp = indexOf(sell, 10);
        buy(hp);
        buy(hp);
        // the first stack is full (10), so the potions start a stack of their own
        assertEquals(potions + 2, GameCore.inventory[0].count + GameCore.inventory[2].count);
        assertEquals(10, GameCore.inventory[2].type);
        int sword = indexOf(sell, 0);
        buy(sword);
        assertEquals(0, GameCore.inventory[3].type);
        assertEquals(1000 - spent - 2 * price[hp] - price[sword], GameCore.silver);
        for (int i = 0; i < GameCore.inventory.length; i++) {
            // Fills each empty slot with a type-12 item so the bag has no free slot left; a potion
            // can still join its existing stack.
            if (GameCore.inventory[i].count <= 0) GameCore.inventory[i] = new Equipment((byte) 12, 1, 1, false);
        }
        int silver = GameCore.silver;
        buy(sword); // full bag: refused
        assertEquals(silver, GameCore.silver);
        buy(hp); // still joins its stack
        assertEquals(silver - price[hp], GameCore.silver);
        Harness.press(1);
        Harness.frames(5);
        assertEquals(7, Game.state);
        assertEquals(x, GameCore.party[0].tileX);
        assertEquals(y, GameCore.party[0].tileY);
    }

    @Test
    public void tooLittleSilverIsRefused() throws Exception {
        // Five silver is below the type-11 row's price, so the purchase is refused and neither
        // silver nor the slot-1 stack changes.
        GameCore.silver = 5;
        openTrade();
        int count = GameCore.inventory[1].count;
        buy(indexOf(sell, 11));
        assertEquals(5, GameCore.silver);
        assertEquals(count, GameCore.inventory[1].count);
    }
}
