import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The field map played through keys and frames: walking, exits, labels, NPCs, encounters. */
public class MapTest {

    static BattleUnit hero() {
        return GameCore.party[0];
    }

    /** Pages through the running talk with fire until it ends. */
    static void finishTalk() {
        // Stops when the talk ends, the map is left or a scene switch is pending; at most 200
        // presses.
        for (int i = 0; i < 200 && Game.state == 7 && TacticScene.state == TacticScene.TALK
                && !Game.pending(); i++) {
            Harness.press(2);
        }
        Harness.frames(2);
    }

    /** A new game from the title: prologue talk, story screen, then the first map after talk 1. */
    static void newGame() throws Exception {
        Harness.resetStore();
        Harness.boot();
        MenuTest.toMainMenu(1);
        MenuTest.pick(1);
        Harness.press(2);
        Harness.frames(3);
    }

    static void toFirstMap() throws Exception {
        newGame();
        finishTalk();
        Harness.press(2);
        Harness.frames(3);
        finishTalk();
    }

    /** Holds the arrow towards tile (tx,ty) (one axis) until the hero stands there or is stopped. */
    static void walkTo(int tx, int ty) {
        // One axis per call, x before y, so a corner needs two calls. A tile's centre is tile * 16
        // + 8: tile 12 is at 200.
        int key = tx > hero().worldX / 16 ? 6 : tx < hero().worldX / 16 ? 5 : ty > hero().worldY / 16 ? 4 : 3;
        Harness.hold(key);
        // At most 120 frames; a pending switch (an exit or a battle) also stops the walk.
        for (int i = 0; i < 120 && !(hero().worldX == tx * 16 + 8 && hero().worldY == ty * 16 + 8)
                && !Game.pending(); i++) {
            Harness.frames(1);
        }
        Harness.release(key);
        Harness.frames(3);
    }

    /** Opens a map the way the game's own scene calls do (a story shortcut for later steps). */
    static void openMap(int map, int x, int y) {
        // The current map is passed on as where the hero comes from.
        Game.openScene(7, MapState.mapId, 7, map, x, y);
        Harness.frames(2);
    }

    @Before
    public void setUp() throws Exception {
        toFirstMap();
        assertEquals(7, Game.state);
        assertEquals(1, MapState.mapId);
        assertEquals(TacticScene.NORMAL, TacticScene.state);
    }

    @Test
    public void holdWalksReleaseStopsWallsStopCompanionFollowsCameraScrolls() {
        assertEquals(12, hero().worldX / 16);
        int viewX = MapState.viewX;
        assertTrue(viewX > 0);
        // Hold right: one tile per two frames until released.
        Harness.hold(6);
        // Four frames at one tile per two frames: column 12 to 14. Facing 8 is right.
        Harness.frames(4);
        Harness.release(6);
        Harness.frames(4);
        assertEquals(14 * 16 + 8, hero().worldX);
        assertEquals(8, hero().direction);
        // Left to the wall at column 0: the hero stops on column 1 and the view reaches the edge.
        walkTo(0, 13);
        assertEquals(1 * 16 + 8, hero().worldX);
        // The view's left edge reaches 0 once the hero is at the wall.
        assertEquals(0, MapState.viewX);
        // The companion walks the trail one tile behind.
        Harness.frames(6);
        assertEquals(2, GameCore.party[1].worldX / 16);
        assertEquals(13, GameCore.party[1].worldY / 16);
    }

    @Test
    public void exitLeadsToTheMatchingEntryWithLabels() {
        String[] labels = (String[]) read("directionNames");
        // No label on side 0 of map 1.
        assertNull(labels[0]);
        assertEquals("大荒", labels[1]);
        assertEquals("渡口", labels[3]);
        // Back to row 12 first, as walkTo moves along one axis only.
        walkTo(12, 12);
        walkTo(23, 12);
        Harness.frames(3);
        assertEquals(7, Game.state);
        assertEquals(2, MapState.mapId);
        // Leaving right arrives at the left-side entry of map 2.
        assertEquals(1, hero().worldX / 16);
        assertEquals(12, hero().worldY / 16);
        assertEquals("青石村", ((String[]) read("directionNames"))[2]);
    }

    @Test
    public void worldMapQuestMarkerAndMapEntryStartTheStoryTalk() {
        // Leaving map 1 at the bottom leads to the world map (0) at the map1.enter tile.
        walkTo(12, 23);
        Harness.frames(3);
        assertEquals(0, MapState.mapId);
        int[] at = GameCore.plotData.getInts("map1.enter");
        assertEquals(at[0], hero().worldX / 16);
        // Step 4 points the marker at map 3.
        int[] three = GameCore.plotData.getInts("map3.enter");
        // The marker sits at the centre of map 3's entry column: column 5 gives 88.
        assertEquals(8 + three[0] * 16, TacticScene.questX);
        // Row 3 holds no map entrances.
        walkTo(at[0], at[1] + 1);
        walkTo(three[0], at[1] + 1);
        walkTo(three[0], at[1]);
        Harness.frames(3);
        assertEquals(3, MapState.mapId);
        // The talk runs as event 5; finishing it moves the story to 6.
        assertEquals(5, GameCore.eventId);
        assertEquals(TacticScene.TALK, TacticScene.state);
        finishTalk();
        assertEquals(6, GameCore.eventId);
    }

    @Test
    public void bubbleOverNearNpcAndTalkEndsInTrade() {
        assertNull(TacticScene.talkNpc);
        walkTo(12, 9);
        walkTo(6, 9);
        assertNotNull(TacticScene.talkNpc);
        assertEquals("货郎", TacticScene.talkNpc.name);
        Harness.press(2);
        assertEquals(TacticScene.TALK, TacticScene.state);
        // Talk 7 ends in the trade screen, state 8.
        assertEquals(7, TalkDialog.talkId);
        finishTalk();
        assertEquals(8, Game.state);
    }

    @Test
    public void randomBattleOnAMapWithMonsters() {
        openMap(5, 12, 12);
        // A positive first entry means map 5 has monsters; map 1 has none.
        assertTrue(MapState.monsterData[5][0] > 0);
        for (int i = 0; i < 20 && Game.state == 7; i++) {
            walkTo(14, 12);
            walkTo(10, 12);
        }
        assertEquals(5, Game.state);
    }

    @Test
    public void noRandomBattleOnAMapWithoutMonsters() {
        for (int i = 0; i < 20; i++) {
            walkTo(14, 13);
            walkTo(10, 13);
        }
        assertEquals(7, Game.state);
        assertEquals(1, MapState.mapId);
    }

    @Test
    public void passabilityRefusesOutsideTheMap() {
        // Tile 0 of column and row: -8 / 16 would be 0 in Java.
        assertFalse(MapState.isPassable(-8, 13 * 16 + 8));
        assertFalse(MapState.isPassable(5 * 16 + 8, -8));
        // mapWidth is in pixels, so this point lies past the right edge.
        assertFalse(MapState.isPassable(MapState.mapWidth + 8, 8 * 16));
        assertTrue(MapState.isPassable(5 * 16 + 8, 5 * 16 + 8));
        // The wall blocks at (3,3).
        assertFalse(MapState.isPassable(3 * 16 + 8, 3 * 16 + 8));
    }

    @Test
    public void trialLevelRisesBetweenTrialMaps() {
        // Entering map 32 at (6,2); row 0 is the exit up.
        openMap(32, 6, 2);
        walkTo(6, 0);
        Harness.frames(3);
        assertEquals(33, MapState.mapId);
        int level = TacticScene.difficultyLevel;
        // On map 33 the trial level equals the hero's level and rises by one per trial map. The
        // label names the map beyond: at level 3, map 34 runs 4 and reads Lv.5.
        assertEquals(hero().level, level);
        // Arrived at the bottom entry: walk back up to the exit to map 34.
        walkTo(6, 0);
        Harness.frames(3);
        assertEquals(34, MapState.mapId);
        assertEquals(level + 1, TacticScene.difficultyLevel);
        assertEquals("试炼窟(Lv." + (level + 2) + ")", ((String[]) read("directionNames"))[0]);
    }

    @Test
    public void hiddenNpcsOfMap9CannotBeTalkedTo() {
        // Both set directly to open map 9 at that stage of the story.
        GameCore.purchased = true;
        GameCore.eventId = 16;
        openMap(9, 20, 25);
        Harness.frames(3);
        assertNull(TacticScene.talkNpc);
        Harness.press(2);
        assertEquals(TacticScene.NORMAL, TacticScene.state);
    }

    @Test
    public void heroStopsWhileATalkRuns() {
        walkTo(12, 9);
        Harness.hold(5);
        // Held left for up to 40 frames until an NPC is in range.
        for (int i = 0; i < 40 && TacticScene.talkNpc == null; i++) {
            Harness.frames(1);
        }
        // Fire while the arrow is still held: the hero stops on his tile for the talk.
        Harness.press(2);
        assertEquals(TacticScene.TALK, TacticScene.state);
        Harness.frames(2);
        int x = hero().worldX;
        Harness.frames(10);
        assertEquals(x, hero().worldX);
        // Facing 7 is left, from the held arrow.
        assertEquals(7, hero().direction);
        Harness.release(5);
    }

    /**
     * Wraps the checked reflection exceptions so callers need no throws clause.
     */
    static Object read(String field) {
        try {
            return MenuTest.read(TacticScene.class, field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
