/*
 * Tests the status menu, opened with the left soft key on the map after a new game in the first
 * slot. Each test sets hero or bag fields directly and moves to a tab with statusTab: 0 for the
 * hero's sheet, 2 for items, 3 for skills, 4 for the system entries. It then presses keys and
 * checks stats, the bag and Game.state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The status menu as a player uses it from the map. */
public class StatusMenuTest {
    /**
     * The first party member is the target chosen when a test picks the first entry.
     */
    private BattleUnit hero;

    @Before
    public void onMap() throws Exception {
        ShopPlay.newGameOnMap();
        hero = GameCore.party[0];
    }

    @Test
    public void attributePointRaisesStatAndKeepsGearBonus() throws Exception {
        hero.attrPoints = 2;
        int str = hero.stats[0];
        // The worn weapon's share of attack: finalStats minus baseStats. It must be the same after
        // strength raises base attack.
        int gearAttack = hero.finalStats[0] - hero.baseStats[0];
        assertTrue(gearAttack > 0);
        ShopPlay.statusTab(0);
        Harness.press(2); // the hero's sheet
        Harness.press(2); // strength +1
        assertEquals(str + 1, hero.stats[0]);
        assertEquals(1, hero.attrPoints);
        // the rebuilt attack still carries the weapon
        assertEquals(gearAttack, hero.finalStats[0] - hero.baseStats[0]);
        Harness.press(1);
        Harness.press(1); // back to the map at the same tile
        Harness.frames(3);
        assertEquals(7, Game.state);
    }

    @Test
    public void skillRaisedWithPointsUpToCap() throws Exception {
        // From level 0, five presses reach the cap of 5 and cost five points; the last three
        // presses do nothing, so three points remain.
        hero.skillPoints = 8;
        ShopPlay.statusTab(3);
        Harness.press(2); // the hero's grid
        ShopPlay.cursor(StatusMenu.class, "skillSlot", 1);
        for (int i = 0; i < 8; i++) {
            Harness.press(2);
        }
        assertEquals(5, hero.skillLevels[1]); // kuafu1.cap
        assertEquals(3, hero.skillPoints);
    }

    @Test
    public void equipFromBagSwapsWornItemBack() throws Exception {
        // A type-1 item in slot 3; equipping it swaps in the worn weapon's place, and the weapon
        // goes back to slot 3. The attack bonus then equals the new item's first effect.
        Equipment axe = new Equipment((byte) 1, 15, false);
        GameCore.inventory[3] = axe;
        Equipment worn = hero.equips[0];
        ShopPlay.statusTab(2);
        ShopPlay.itemCursor(3);
        Harness.press(2); // options
        Harness.press(2); // equip
        Harness.press(2); // on the hero
        assertSame(axe, hero.equips[0]);
        assertSame(worn, GameCore.inventory[3]);
        assertEquals(axe.effects[0][0], hero.finalStats[0] - hero.baseStats[0]);
    }

    @Test
    public void potionHealsUpToMaximum() throws Exception {
        // With one HP the first potion heals by its effectValue, capped at maxHp. Three more uses
        // fill HP and leave 6 of the 10 potions.
        hero.hp = 1;
        ShopPlay.statusTab(2);
        ShopPlay.itemCursor(0); // ten HP potions
        Harness.press(2);
        Harness.press(4);
        Harness.press(2); // use
        Harness.press(2); // on the hero
        assertEquals(Math.min(hero.maxHp, 1 + GameCore.inventory[0].effectValue), hero.hp);
        assertEquals(9, GameCore.inventory[0].count);
        for (int i = 0; i < 3; i++) {
            Harness.press(2);
        }
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(6, GameCore.inventory[0].count);
    }

    @Test
    public void townItemTravelsToOpenTown() throws Exception {
        // A type-13 item in slot 4 with towns 0 and 1 open; picking the second town in the list
        // sends the party to map 12.
        GameCore.inventory[4] = new Equipment((byte) 13, 1, false);
        GameCore.towns.set(0, 1);
        GameCore.towns.set(1, 1);
        ShopPlay.statusTab(2);
        ShopPlay.itemCursor(4);
        Harness.press(2);
        Harness.press(4);
        Harness.press(2); // use: the town list
        Harness.press(4);
        Harness.press(2); // second open town
        Harness.frames(5);
        assertEquals(7, Game.state);
        assertEquals(12, MapState.mapId);
    }

    @Test
    public void abandonAfterConfirm() throws Exception {
        ShopPlay.statusTab(2);
        ShopPlay.itemCursor(1); // MP potions
        Harness.press(2);
        Harness.press(4);
        Harness.press(4);
        Harness.press(2); // abandon
        Harness.press(1); // no
        assertEquals(5, GameCore.inventory[1].count);
        Harness.press(2);
        Harness.press(4);
        Harness.press(4);
        Harness.press(2);
        Harness.press(0); // yes
        assertEquals(0, GameCore.inventory[1].id);
    }

    @Test
    public void systemReturnsToMapOrTitle() throws Exception {
        // System entry 0 goes back to the map on the same tile. The second visit opens help,
        // closes it with the right soft key, then moves down to quit, which leads to the title
        // (state 2).
        int x = hero.tileX, y = hero.tileY;
        ShopPlay.statusTab(4);
        ShopPlay.cursor(StatusMenu.class, "systemIndex", 0);
        Harness.press(2); // return
        Harness.frames(3);
        assertEquals(7, Game.state);
        assertEquals(x, GameCore.party[0].tileX);
        assertEquals(y, GameCore.party[0].tileY);
        ShopPlay.statusTab(4);
        Harness.press(4);
        Harness.press(2); // help
        Harness.press(1);
        Harness.press(4);
        Harness.press(4);
        Harness.press(2); // quit to the title
        Harness.frames(5);
        assertEquals(2, Game.state);
    }
}
