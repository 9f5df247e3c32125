import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Battles played through keys and frames: turns, commands, skills, items, win, loss, flee. */
public class BattleTest {

    static BattleUnit hero() {
        return GameCore.party[0];
    }

    static BattleUnit archer() {
        return GameCore.party[1];
    }

    /** Fixes the game's dice so a run is repeatable. */
    static void seed(long s) throws Exception {
        Field f = GameCore.class.getDeclaredField("rnd");
        f.setAccessible(true);
        f.set(null, new Random(s));
    }

    /** Walks to and fro on a map with monsters until a random battle starts, then opens it. */
    static void encounter(int map) {
        MapTest.openMap(map, 12, 12);
        for (int i = 0; i < 20 && Game.state == 7; i++) {
            MapTest.walkTo(14, 12);
            MapTest.walkTo(10, 12);
        }
        assertEquals(5, Game.state);
        Harness.frames(2);
        assertEquals(0, BattleRes.state);
        Harness.press(2);
    }

    /** Steps frames until the battle waits for a command (or ends); false if it never does. */
    static boolean awaitCommand() {
        for (int i = 0; i < 2000; i++) {
            if (Game.state != 5 || BattleRes.state == 8 || BattleRes.state == 2 || BattleRes.state == 22) {
                return true;
            }
            Harness.frames(1);
        }
        return false;
    }

    /** In the command menu: picks entry c (0 attack, 1 skill, 2 item, 3 flee). */
    static void command(int c) {
        for (int i = 0; i < c; i++) {
            Harness.press(4);
        }
        Harness.press(2);
    }

    /** Plain attacks on the chosen enemy until the battle leaves the turn loop. */
    static void fightOn() {
        while (Game.state == 5 && BattleRes.state != 2 && BattleRes.state != 22) {
            assertTrue("battle stalled in state " + BattleRes.state, awaitCommand());
            if (Game.state == 5 && BattleRes.state == 8) {
                command(0);
                Harness.press(2);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        MapTest.toFirstMap();
        seed(7);
    }

    @After
    public void tearDown() {
        BillingStandIn.answerPaidForTest(false);
    }

    @Test
    public void winWithAttacksAndASkillPaysExpAndLoot() {
        int bagBefore = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null && GameCore.inventory[i].count > 0) {
                bagBefore++;
            }
        }
        boolean looted = false;
        boolean skillUsed = false;
        // Drops are a roll, so fight a few battles until one pays an item.
        for (int battle = 0; battle < 8 && !looted; battle++) {
            encounter(5);
            int expBefore = hero().exp;
            while (Game.state == 5 && BattleRes.state != 2) {
                assertTrue(awaitCommand());
                if (BattleRes.state == 8 && BattleRes.currentActor == archer() && !skillUsed) {
                    int mp = archer().mp;
                    int cost = 30 + 2 * archer().skillLevels[2];
                    command(1);
                    assertEquals(9, BattleRes.state);
                    Harness.press(2);
                    assertEquals(14, BattleRes.state);
                    Harness.press(2);
                    assertEquals(17, BattleRes.state);
                    for (int i = 0; i < 300 && BattleRes.state != 13; i++) {
                        Harness.frames(1);
                    }
                    assertEquals(mp - cost, archer().mp);
                    skillUsed = true;
                } else if (BattleRes.state == 8) {
                    command(0);
                    Harness.press(2);
                }
            }
            assertEquals(2, BattleRes.state);
            int gain = 0;
            for (int j = 0; j < BattleRes.enemies.length; j++) {
                gain += BattleRes.enemies[j].level * 10;
            }
            Harness.press(2);
            assertEquals(expBefore + gain, hero().exp + (hero().level - 1) * 100);
            if (Game.state == 5) {
                // The loot panel: the item went into the bag.
                assertEquals(3, BattleRes.state);
                looted = true;
                Harness.press(2);
            }
            Harness.frames(3);
            assertEquals(7, Game.state);
            assertEquals(5, MapState.mapId);
        }
        assertTrue(skillUsed);
        assertTrue(looted);
        int bagAfter = 0;
        for (int i = 0; i < GameCore.inventory.length; i++) {
            if (GameCore.inventory[i] != null && GameCore.inventory[i].count > 0) {
                bagAfter++;
            }
        }
        assertTrue(bagAfter > bagBefore || GameCore.inventory[1].count > 5 || GameCore.inventory[0].count > 10);
    }

    @Test
    public void fleeReturnsToTheMapAtTheSpawnTile() {
        encounter(5);
        int x = hero().tileX, y = hero().tileY, exp = hero().exp;
        assertTrue(awaitCommand());
        command(3);
        Harness.frames(3);
        assertEquals(7, Game.state);
        assertEquals(5, MapState.mapId);
        assertEquals(x, hero().worldX / 16);
        assertEquals(y, hero().worldY / 16);
        assertEquals(exp, hero().exp);
    }

    @Test
    public void lostBattleOffersAPaidReviveThatFailsAndDeclineGoesToTitle() {
        encounter(26);
        fightOn();
        assertEquals(22, BattleRes.state);
        // Accept: the billing stand-in answers unpaid, so the offer fails and is made again.
        Harness.press(0);
        Harness.frames(30);
        assertEquals(3, GameCore.payment.result);
        Harness.press(2);
        assertEquals(22, BattleRes.state);
        assertTrue(GameCore.payment.result != 3);
        assertEquals(0, hero().hp);
        Harness.press(1);
        Harness.frames(3);
        assertEquals(2, Game.state);
    }
}
