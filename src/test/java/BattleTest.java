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
        // rnd is a private static field, so it is reached by reflection and set with a null
        // target; a fresh Random with a fixed seed makes every later roll repeat.
        Field f = GameCore.class.getDeclaredField("rnd");
        f.setAccessible(true);
        f.set(null, new Random(s));
    }

    /** Walks to and fro on a map with monsters until a random battle starts, then opens it. */
    static void encounter(int map) {
        MapTest.openMap(map, 12, 12);
        MapTest.finishTalk();
        // Game.state 7 is the field map; each pass walks two tiles right and back, and the cap of
        // 20 passes turns a map with no encounters into a failed assert instead of an endless
        // loop.
        for (int i = 0; i < 20 && Game.state == 7; i++) {
            MapTest.walkTo(14, 12);
            MapTest.walkTo(10, 12);
        }
        assertEquals(5, Game.state);
        // Two frames let the battle's opening panel (BattleRes.state 0) appear before fire
        // dismisses it.
        Harness.frames(2);
        assertEquals(0, BattleRes.state);
        Harness.press(2);
    }

    /** Steps frames until the battle waits for a command (or ends); false if it never does. */
    static boolean awaitCommand() {
        for (int i = 0; i < 2000; i++) {
            // Returns true both for a command wait (8) and for an end (2 won, 22 lost, or no
            // longer in battle), so callers must check which one they got.
            if (Game.state != 5 || BattleRes.state == 8 || BattleRes.state == 2 || BattleRes.state == 22) {
                return true;
            }
            Harness.frames(1);
        }
        return false;
    }

    /** In the command menu: picks entry c (0 attack, 1 skill, 2 item, 3 flee). */
    static void command(int c) {
        // Assumes the cursor starts on entry 0; for example c = 2 gives two downs and then fire,
        // choosing item.
        for (int i = 0; i < c; i++) {
            Harness.press(4);
        }
        Harness.press(2);
    }

    /** Picking an enemy: moves the cursor onto a living one and confirms. */
    static void pickEnemy() {
        // targets[0] is the enemy under the cursor; down moves it until a living one is found, at
        // most six times.
        for (int i = 0; i < 6 && BattleRes.targets[0].hp <= 0; i++) {
            Harness.press(4);
        }
        Harness.press(2);
    }

    /** Plain attacks until the battle leaves the turn loop. */
    static void fightOn() {
        // The 200-turn cap keeps a stuck battle from hanging the run; the assert inside reports
        // the state it stalled in.
        for (int turn = 0; turn < 200 && Game.state == 5 && BattleRes.state != 2 && BattleRes.state != 22; turn++) {
            assertTrue("battle stalled in state " + BattleRes.state, awaitCommand());
            // awaitCommand may have returned because the battle ended, so only state 8 is
            // answered.
            if (Game.state == 5 && BattleRes.state == 8) {
                command(0);
                pickEnemy();
            }
        }
    }

    /** What the bag holds: type and count of every slot. */
    static String bag() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < GameCore.inventory.length; i++) {
            Equipment e = GameCore.inventory[i];
            // A slot of type 10 holding 9 reads "10x9"; an empty or used-up slot reads "-", so
            // comparing two strings detects any change.
            sb.append(e == null || e.count <= 0 ? "-" : e.type + "x" + e.count).append(' ');
        }
        return sb.toString();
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
        boolean looted = false;
        boolean skillUsed = false;
        // Drops are a roll, so fight a few battles until one pays an item and the hero levels up.
        for (int battle = 0; battle < 12 && !(looted && hero().level > 1); battle++) {
            encounter(3);
            // Counting each level as 100 exp gives a total that survives a level-up; level 2 with
            // 30 exp reads 130.
            int expBefore = hero().exp + (hero().level - 1) * 100;
            String bagBefore = bag();
            for (int turn = 0; turn < 200 && Game.state == 5 && BattleRes.state != 2; turn++) {
                assertTrue(awaitCommand());
                assertTrue(BattleRes.state != 22);
                // The archer casts once in the whole test; every other turn is a plain attack.
                if (BattleRes.state == 8 && BattleRes.currentActor == archer() && !skillUsed) {
                    int mp = archer().mp;
                    // Skill 2 costs 30 plus twice its level, so level 3 costs 36 mp.
                    int cost = 30 + 2 * archer().skillLevels[2];
                    command(1);
                    assertEquals(9, BattleRes.state);
                    Harness.press(2);
                    assertEquals(14, BattleRes.state);
                    pickEnemy();
                    assertEquals(17, BattleRes.state);
                    // The mp check waits for state 13, up to 300 frames, so the cost has been
                    // taken.
                    for (int i = 0; i < 300 && BattleRes.state != 13; i++) {
                        Harness.frames(1);
                    }
                    assertEquals(mp - cost, archer().mp);
                    skillUsed = true;
                } else if (BattleRes.state == 8) {
                    command(0);
                    pickEnemy();
                }
            }
            assertEquals(2, BattleRes.state);
            int gain = 0;
            // The expected gain is 10 exp per enemy level, summed: two level-3 enemies give 60.
            for (int j = 0; j < BattleRes.enemies.length; j++) {
                gain += BattleRes.enemies[j].level * 10;
            }
            Harness.press(2);
            assertEquals(expBefore + gain, hero().exp + (hero().level - 1) * 100);
            // Still being in battle after the win panel means the loot panel (state 3) is showing.
            if (Game.state == 5) {
                // The loot panel: the item is already in the bag.
                assertEquals(3, BattleRes.state);
                assertTrue(!bag().equals(bagBefore));
                looted = true;
                Harness.press(2);
            } else {
                assertEquals(bagBefore, bag());
            }
            Harness.frames(3);
            assertEquals(7, Game.state);
            assertEquals(3, MapState.mapId);
        }
        assertTrue(skillUsed);
        assertTrue(looted);
        // The final asserts expect exactly one level gained, worth 5 attribute points and 2 skill
        // points.
        assertEquals(2, hero().level);
        assertEquals(5, hero().attrPoints);
        assertEquals(2, hero().skillPoints);
    }

    @Test
    public void fleeReturnsToTheMapAtTheSpawnTile() {
        encounter(5);
        // The tile the hero stood on is recorded so the flee can be checked to land on it with no
        // exp gained.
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
        // The test expects plain attacks to lose on map 26, reaching state 22.
        encounter(26);
        fightOn();
        assertEquals(22, BattleRes.state);
        // Accept: the billing stand-in answers unpaid, so the offer fails and is made again.
        Harness.press(0);
        Harness.frames(30);
        // A payment result of 3 is what the unpaid answer leaves; the next key closes it and the
        // offer returns.
        assertEquals(3, GameCore.payment.result);
        Harness.press(0);
        assertEquals(22, BattleRes.state);
        assertTrue(GameCore.payment.result != 3);
        assertEquals(0, hero().hp);
        // Key 1, the right soft key, declines, and Game.state 2 is the title.
        Harness.press(1);
        Harness.frames(3);
        assertEquals(2, Game.state);
    }

    @Test
    public void paidReviveBringsThePartyBackWithAGem() {
        encounter(26);
        fightOn();
        assertEquals(22, BattleRes.state);
        String bagBefore = bag();
        BillingStandIn.answerPaidForTest(true);
        Harness.press(0);
        Harness.frames(30);
        Harness.press(0);
        assertTrue(BattleRes.state != 22);
        assertEquals(hero().maxHp, hero().hp);
        assertEquals(archer().maxHp, archer().hp);
        assertEquals(0, hero().deathState);
        // The bag must differ after the revive because a gem is added.
        assertTrue(!bag().equals(bagBefore));
        // The fight goes on: the next turn comes round.
        assertTrue(awaitCommand());
        assertEquals(5, Game.state);
    }

    @Test
    public void potionInBattleHealsAndUsesACharge() {
        encounter(5);
        // Other members attack until the hero's own command turn comes round.
        for (int i = 0; i < 50 && !(BattleRes.state == 8 && BattleRes.currentActor == hero()); i++) {
            assertTrue(awaitCommand());
            if (BattleRes.state == 8 && BattleRes.currentActor != hero()) {
                command(0);
                pickEnemy();
            }
        }
        // Low hp leaves room to heal; Math.min below still covers a heal past maxHp.
        hero().hp = 5;
        int hp = hero().hp;
        Equipment potion = GameCore.inventory[0];
        assertEquals(10, potion.type);
        command(2);
        assertEquals(10, BattleRes.state);
        Harness.press(2);
        assertEquals(15, BattleRes.state);
        Harness.press(2);
        Harness.frames(20);
        // One use takes one charge off the potion in the first slot.
        assertEquals(9, potion.count);
        assertEquals(Math.min(hero().maxHp, hp + potion.effectValue), hero().hp);
    }

    @Test
    public void storyBattleCannotBeFledAndWinningMovesTheStoryOn() {
        // Event 6 sets the story step at which talking to this foe starts the fixed battle.
        GameCore.eventId = 6;
        MapTest.openMap(4, 12, 10);
        StoryTest.talkTo("山贼头目");
        MapTest.finishTalk();
        assertEquals(5, Game.state);
        assertEquals(2, BattleRes.enemies.length);
        Harness.press(2);
        assertTrue(awaitCommand());
        // Flee is refused here: the battle stays on the command menu.
        command(3);
        assertEquals(5, Game.state);
        assertEquals(8, BattleRes.state);
        // Weakened foes, so the level 1 party wins this test.
        for (int i = 0; i < BattleRes.enemies.length; i++) {
            BattleRes.enemies[i].hp = 1;
        }
        // Three ups bring the cursor from flee (3) back to attack (0) before fire.
        Harness.press(3);
        Harness.press(3);
        Harness.press(3);
        Harness.press(2);
        pickEnemy();
        fightOn();
        assertEquals(2, BattleRes.state);
        Harness.press(2);
        if (Game.state == 5) {
            Harness.press(2);
        }
        Harness.frames(3);
        assertEquals(7, Game.state);
        assertEquals(7, GameCore.eventId);
    }

    @Test
    public void heroReflectsPartOfAnEnemyHitWithSkill18() {
        hero().skillLevels[18] = 30;
        encounter(5);
        for (int turn = 0; turn < 100; turn++) {
            // State 11 is an enemy's turn and 8 the party's command; the loop waits for either.
            for (int i = 0; i < 2000 && BattleRes.state != 11 && BattleRes.state != 8; i++) {
                Harness.frames(1);
            }
            assertTrue(BattleRes.state != 22 && BattleRes.state != 2);
            if (BattleRes.state == 8) {
                command(0);
                pickEnemy();
                continue;
            }
            Actor enemy = BattleRes.currentActor;
            int enemyHp = enemy.hp, heroHp = hero().hp;
            boolean onHero = BattleRes.targets[0] == hero();
            // State 1 marks the end of the action, by which time both hp values are final.
            for (int i = 0; i < 400 && BattleRes.state != 1; i++) {
                Harness.frames(1);
            }
            if (onHero && hero().hp < heroHp) {
                // Half the hero's loss is reflected, at least 1: losing 9 hp costs the enemy 4,
                // losing 1 costs it 1.
                assertEquals(Math.max(1, (heroHp - hero().hp) / 2), enemyHp - enemy.hp);
                return;
            }
        }
        throw new AssertionError("no enemy hit the hero");
    }

    @Test
    public void monsterRegainsManaDuringBattle() throws Exception {
        // Making party slot 2 active adds her to the party before the encounter.
        GameCore.party[2].active = true;
        encounter(3);
        BattleUnit monster = GameCore.party[2];
        monster.mp = 0;
        Harness.frames(2);
        // Mana comes back by wall-clock time, so the test sleeps over one second; stats[4] of 45
        // gives 5 mp.
        Thread.sleep(1100);
        Harness.frames(2);
        assertEquals(monster.stats[4] / 10 + 1, monster.mp);
    }

    @Test
    public void enemySpellOnAMemberOfHighResistIsRolledOnTheLastRow() {
        BattleUnit monster = GameCore.party[2];
        monster.active = true;
        // After raising level and stat 4, the derived, base, equipment and combat steps are rerun
        // so finalStats[4] reaches 300.
        monster.level = 15;
        monster.stats[4] = 140;
        monster.computeDerivedStats();
        monster.computeBaseStats();
        monster.applyEquipment();
        monster.applyCombatBonus();
        assertTrue(monster.finalStats[4] >= 300);
        encounter(15);
        for (int i = 0; i < 20000 && Game.state == 5 && BattleRes.state != 2 && BattleRes.state != 22; i++) {
            if (BattleRes.state == 8) {
                command(0);
                pickEnemy();
            } else if (BattleRes.currentActor instanceof EnemyUnit && BattleRes.selectedSkill != null
                    && BattleRes.targets[0] == monster && "M_ATK".equals(BattleRes.selectedSkill.damageParams[1])) {
                for (int j = 0; j < 400 && BattleRes.state != 1; j++) {
                    Harness.frames(1);
                }
                // Reaching state 1 means the spell resolved and the battle went on.
                assertEquals(1, BattleRes.state);
                return;
            }
            Harness.frames(1);
        }
        throw new AssertionError("no enemy spell reached her");
    }

    static BuffEffect shield(Actor a) {
        for (int i = 0; i < a.buffs.length; i++) {
            // Buff type 2 is the shield; only an active one counts.
            if (a.buffs[i] != null && a.buffs[i].active && a.buffs[i].type == 2) {
                return a.buffs[i];
            }
        }
        return null;
    }

    @Test
    public void shieldSkillBlocksOneHitAndIsUsedUp() {
        BattleUnit monster = GameCore.party[2];
        monster.active = true;
        monster.skillLevels[10] = 1;
        encounter(3);
        for (int i = 0; i < 50 && !(BattleRes.state == 8 && BattleRes.currentActor == monster); i++) {
            assertTrue(awaitCommand());
            if (BattleRes.state == 8 && BattleRes.currentActor != monster) {
                command(0);
                pickEnemy();
            }
        }
        command(1);
        // The list holds the learnt skills 0, 2 and 10.
        Harness.press(4);
        Harness.press(4);
        Harness.press(2);
        assertEquals(15, BattleRes.state);
        Harness.press(2);
        for (int i = 0; i < 400 && BattleRes.state != 1; i++) {
            Harness.frames(1);
        }
        assertNotNull(shield(hero()));
        assertNotNull(shield(archer()));
        assertNotNull(shield(monster));
        for (int turn = 0; turn < 100; turn++) {
            for (int i = 0; i < 2000 && BattleRes.state != 11 && BattleRes.state != 8; i++) {
                Harness.frames(1);
            }
            if (BattleRes.state == 8) {
                command(0);
                pickEnemy();
                continue;
            }
            Actor target = BattleRes.targets[0];
            BuffEffect sh = shield(target);
            int hp = target.hp;
            for (int i = 0; i < 400 && BattleRes.state != 1; i++) {
                Harness.frames(1);
            }
            // A shield that turned inactive during this hit absorbed it, so the target's hp must
            // be unchanged.
            if (sh != null && !sh.active) {
                assertEquals(hp, target.hp);
                return;
            }
        }
        throw new AssertionError("no shield was used");
    }

    @Test
    public void fullBagKeepsItsItemsWhenLootDrops() {
        for (int i = 0; i < GameCore.inventory.length; i++) {
            // Every slot gets a type 0 item with count 1, so no slot is free for loot.
            GameCore.inventory[i] = new Equipment((byte) 0, 1, false);
        }
        String full = bag();
        for (int battle = 0; battle < 12; battle++) {
            encounter(3);
            fightOn();
            assertEquals(2, BattleRes.state);
            Harness.press(2);
            // The loot panel only shows when something dropped; otherwise the next battle is
            // tried.
            if (Game.state == 5 && BattleRes.state == 3) {
                // The loot panel says the bag is full and nothing was stored.
                assertEquals(full, bag());
                Harness.press(2);
                Harness.frames(3);
                assertEquals(7, Game.state);
                return;
            }
            Harness.frames(3);
        }
        throw new AssertionError("nothing dropped");
    }
}
