/*
 * Plays the story through the test harness and checks each step. Starting from a new game or from
 * the first map, each test moves the hero, presses keys and runs frames, then reads the shared
 * static state: the game state, the map id, the scene state, the talk id and the story step.
 * Several tests set GameCore.eventId and GameCore.purchased directly, which lets them start
 * mid-story instead of playing up to that point. The helpers below read the talk text, page
 * through a talk and walk up to an NPC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talks and story steps, from the prologue to the ending, played through keys and frames. */
public class StoryTest {

    /**
     * Returns TalkDialog's currentText through MenuTest.read. Any checked exception is rethrown
     * unchecked, so callers need no throws clause.
     */
    static String text() {
        try {
            return (String) MenuTest.read(TalkDialog.class, "currentText");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses down (which pages like fire) until the talk shows another segment. */
    static void nextSegment() {
        // Keeps the starting text so the loop can stop on the first press that changes it.
        String t = text();
        // Stops after at most 20 presses even if the text never changes, so a stuck talk cannot
        // hang the test; the caller's next assertion then fails instead.
        for (int i = 0; i < 20 && t.equals(text()); i++) {
            Harness.press(4);
        }
    }

    /** Walks next to the NPC of the given name and presses fire. */
    static void talkTo(String name) {
        // Only NPCs on the current map whose name matches are visited; if several match, the hero
        // walks to each in turn.
        for (int i = 0; i < TacticScene.npcs.length; i++) {
            Npc n = TacticScene.npcs[i];
            if (n.mapId == MapState.mapId && name.equals(n.name)) {
                // Keeps the hero's current column (pixel x divided by 16 tiles, so worldX 96 gives
                // column 6) and walks to the row just below the NPC, then moves sideways to the
                // tile directly under it.
                MapTest.walkTo(MapTest.hero().worldX / 16, n.tileY + 1);
                MapTest.walkTo(n.tileX, n.tileY + 1);
            }
        }
        // Fire is pressed once even when no NPC matched, so the talk-id assertion is what catches
        // a wrong name.
        Harness.press(2);
    }

    @Test
    public void newGameShowsPrologueStoryScreenAndFirstMapTalk() throws Exception {
        MapTest.newGame();
        // Right after a new game, the prologue talk 0 is expected to be open with map id -1.
        assertEquals(7, Game.state);
        assertEquals(-1, MapState.mapId);
        assertEquals(TacticScene.TALK, TacticScene.state);
        assertEquals(0, TalkDialog.talkId);
        assertTrue(text().startsWith("[旁白]"));
        MapTest.finishTalk();
        assertEquals(4, Game.state);
        // Fire plus a few frames leaves state 4 and loads the plot's start map, whose entry talk 1
        // then opens.
        Harness.press(2);
        Harness.frames(3);
        assertEquals(7, Game.state);
        assertEquals(GameCore.plotData.getInt("startMap"), MapState.mapId);
        assertEquals(3, GameCore.eventId);
        assertEquals(1, TalkDialog.talkId);
        // Pages go through the speakers of talk 1.
        assertTrue(text().startsWith("[精卫]"));
        nextSegment();
        assertTrue(text().startsWith("[夸父]"));
        MapTest.finishTalk();
        assertEquals(4, GameCore.eventId);
        assertEquals(TacticScene.NORMAL, TacticScene.state);
    }

    @Test
    public void npcStepTalkMovesTheStepOn() throws Exception {
        MapTest.toFirstMap();
        MapTest.walkTo(12, 12);
        MapTest.walkTo(23, 12);
        Harness.frames(3);
        assertEquals(2, MapState.mapId);
        // Sets the story step directly so that the boatman's talk for that step is the one that
        // opens.
        GameCore.eventId = 10;
        talkTo("船夫");
        assertEquals(14, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(11, GameCore.eventId);
    }

    @Test
    public void npcOfMap4StartsTheStoryBattle() throws Exception {
        MapTest.toFirstMap();
        GameCore.eventId = 6;
        MapTest.openMap(4, 12, 10);
        talkTo("山贼头目");
        assertEquals(27, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(5, Game.state);
    }

    @Test
    public void bothRitualTalksStartTalk21AndTheMapReloads() throws Exception {
        MapTest.toFirstMap();
        GameCore.purchased = true;
        GameCore.eventId = 13;
        MapTest.openMap(9, 14, 26);
        talkTo("祭司");
        assertEquals(19, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(13, GameCore.eventId);
        talkTo("巫女");
        assertEquals(20, TalkDialog.talkId);
        for (int i = 0; i < 20 && TalkDialog.talkId == 20; i++) {
            Harness.press(2);
        }
        assertEquals(21, TalkDialog.talkId);
        MapTest.finishTalk();
        // Talk 21 -> step 14 and reload; its entry talk 22 -> step 15 on map 9; talk 23 -> 16.
        assertEquals(22, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(23, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(16, GameCore.eventId);
        assertEquals(9, MapState.mapId);
    }

    @Test
    public void onceOnlyNpcTalkIsGivenOnce() throws Exception {
        MapTest.toFirstMap();
        GameCore.purchased = true;
        GameCore.eventId = 10;
        MapTest.openMap(12, 12, 9);
        talkTo("雁城白嫂");
        assertEquals(15, TalkDialog.talkId);
        MapTest.finishTalk();
        assertTrue(GameCore.baiSaoTalked);
        // A second fire at the same NPC has to leave the scene NORMAL, because the once-only flag
        // is now set.
        Harness.press(2);
        assertEquals(TacticScene.NORMAL, TacticScene.state);
    }

    @Test
    public void endingShowsTheStoryScreenThenTheTitle() throws Exception {
        MapTest.toFirstMap();
        GameCore.purchased = true;
        GameCore.eventId = 23;
        // Opening map 27 at step 23 starts that step's talk on entry, so finishTalk can run
        // without talking to anyone.
        MapTest.openMap(27, 12, 12);
        // The step 23 talk moves to 24 and reloads; talk 31 then ends the story.
        MapTest.finishTalk();
        assertEquals(31, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(25, GameCore.eventId);
        assertEquals(4, Game.state);
        Harness.press(2);
        Harness.frames(3);
        assertEquals(2, Game.state);
    }

    @Test
    public void smithTalkOpensTheSmith() throws Exception {
        MapTest.toFirstMap();
        talkTo("铁匠");
        assertEquals(8, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(9, Game.state);
    }

    @Test
    public void afterTheMap4BattleTheMapReloadsAndTheThirdMemberJoins() throws Exception {
        MapTest.toFirstMap();
        assertFalse(GameCore.party[2].active);
        GameCore.eventId = 7;
        // At step 7, opening map 4 starts talk 3 at once.
        MapTest.openMap(4, 12, 12);
        assertEquals(3, TalkDialog.talkId);
        // Talk 3 -> step 8 and a reload of map 4; its entry talk 11 -> step 9 on map 2.
        MapTest.finishTalk();
        assertEquals(4, MapState.mapId);
        assertEquals(11, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(9, GameCore.eventId);
        assertTrue(GameCore.party[2].active);
        assertEquals(2, MapState.mapId);
        assertEquals(4, TalkDialog.talkId);
        MapTest.finishTalk();
        assertEquals(10, GameCore.eventId);
    }
}
