import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** New game, autosave on a map change, and loading, played through keys and frames. */
public class SaveTest {

	@Before
	public void setUp() throws Exception {
		// Clears every save slot, so new games start at once without an overwrite prompt.
		Harness.resetStore();
		Harness.boot();
		MenuTest.toMainMenu(1);
	}

	/** Main menu -> new game -> slot (an empty slot starts at once). */
	static void newGame(int slot) throws Exception {
		MenuTest.pick(1);
		assertEquals(6, MenuScreen.screen);
		toSlot(slot);
		Harness.press(2);
	}

	/** Moves the slot cursor (kept from the last visit) down to a slot. */
	static void toSlot(int slot) {
		try {
			// This only presses down. If the slot lies above the cursor, reaching it depends on
			// the list wrapping within eight presses; otherwise the loop gives up and later
			// asserts fail. Reading through Number accepts any numeric field type.
			for (int i = 0; i < 8 && ((Number) MenuTest.read(MenuScreen.class, "saveScreenCursor")).intValue() != slot; i++) {
				Harness.press(4);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses fire through talks and the story screen until the party stands on a real map. */
	static void playToFirstMap() {
		for (int i = 0; i < 300; i++) {
			// A map id of -1 is the story screen, so free play needs a real map, NORMAL scene
			// state and nothing pending.
			if (Game.state == 7 && MapState.mapId != -1 && TacticScene.state == TacticScene.NORMAL
					&& !Game.pending()) {
				return;
			}
			Harness.press(2);
			Harness.frames(2);
		}
	}

	/** Holds a direction until the hero stands on the centre of a row, or (row -1) the map changes. */
	static void walk(int key, int row) {
		int map = MapState.mapId;
		BattleUnit hero = GameCore.party[0];
		Harness.hold(key);
		// The centre of a row is row * 16 + 8; row 12 gives worldY 200. The loop is capped at 400
		// frames.
		for (int i = 0; i < 400 && MapState.mapId == map && (row < 0 || hero.worldY != row * 16 + 8); i++) {
			Harness.frames(1);
		}
		Harness.release(key);
		Harness.frames(8);
	}

	/** Map 1 -> map 2 over the east exit (tile 23,12); the move autosaves. */
	static void walkToMap2() {
		playToFirstMap();
		assertEquals(1, MapState.mapId);
		int row = GameCore.party[0].tileY;
		// Key 3 walks up and key 4 walks down to line up with the exit row.
		if (row != 12) {
			walk(row > 12 ? 3 : 4, 12);
		}
		// Holds right until the map id changes.
		walk(6, -1);
		// Arrival on map 2 may bring talks, which are pressed through the same way.
		playToFirstMap();
		assertEquals(2, MapState.mapId);
	}

	/** Restarts the MIDlet (the RecordStores stay) and loads a slot from the title. */
	static void restartAndLoad(int slot) throws Exception {
		Harness.boot();
		MenuTest.toMainMenu(1);
		MenuTest.pick(2);
		assertEquals(5, MenuScreen.screen);
		toSlot(slot);
		Harness.press(2);
		Harness.frames(3);
	}

	@Test
	public void newGameStartsTheStoryInTheChosenSlot() throws Exception {
		newGame(2);
		Harness.frames(3);
		assertEquals(7, Game.state);
		// Map -1: the prologue runs before the first map.
		assertEquals(-1, MapState.mapId);
		assertEquals(2, GameCore.saveRecord);
		assertEquals(1, GameCore.eventId);
		assertEquals(3, GameCore.party.length);
		assertEquals(10, GameCore.inventory[0].type);
		assertEquals(10, GameCore.inventory[0].count);
		assertEquals(5, GameCore.inventory[1].count);
		// The prologue screen follows talk 0, then the first map.
		playToFirstMap();
		assertEquals(GameCore.plotData.getInt("startMap"), MapState.mapId);
		assertTrue(GameCore.eventId >= 3);

		// Back at the title, a second new game keeps nothing of the first.
		GameCore.ritualA = GameCore.ritualB = GameCore.baiSaoTalked = GameCore.heLaoTalked = true;
		GameCore.silver = 777;
		GameCore.towns.set(1, 1);
		Game.openScene(7, MapState.mapId, 2, -1);
		Harness.frames(3);
		newGame(4);
		Harness.frames(3);
		assertFalse(GameCore.ritualA || GameCore.ritualB || GameCore.baiSaoTalked || GameCore.heLaoTalked);
		assertEquals(0, GameCore.silver);
		assertFalse(GameCore.towns.isTownOpen(1));
	}

	@Test
	public void saveThenLoadRestoresMapTilePartyBagAndStep() throws Exception {
		newGame(3);
		walkToMap2();
		GameCore.silver = 321;
		// Saved by hand after setting silver, so the slot holds 321 and not the earlier autosave.
		GameCore.saveGame(GameCore.saveRecord);
		int x = GameCore.party[0].tileX, y = GameCore.party[0].tileY;
		int step = GameCore.eventId;
		int level = GameCore.party[1].level;
		int potions = GameCore.inventory[0].count;

		restartAndLoad(3);
		assertEquals(7, Game.state);
		assertEquals(3, GameCore.saveRecord);
		assertEquals(2, MapState.mapId);
		assertEquals(x, GameCore.party[0].tileX);
		assertEquals(y, GameCore.party[0].tileY);
		assertEquals(step, GameCore.eventId);
		assertEquals(level, GameCore.party[1].level);
		assertEquals(potions, GameCore.inventory[0].count);
		assertEquals(321, GameCore.silver);
		// The slot list showed the saved map and the leader's level.
		assertEquals(2, MenuScreen.allSaveInfo[3][0]);
		assertEquals(GameCore.party[0].level, MenuScreen.allSaveInfo[3][1]);
	}

	@Test
	public void overwritingAUsedSlotMakesItTheSaveSlot() throws Exception {
		newGame(3);
		walkToMap2();
		GameCore.silver = 999;
		GameCore.saveGame(GameCore.saveRecord);

		Harness.boot();
		MenuTest.toMainMenu(1);
		newGame(3);
		// Slot 3 is used: the overwrite prompt shows; cancel returns to the list.
		assertEquals(2, Game.state);
		// Down moves to cancel; fire confirms it.
		Harness.press(4);
		Harness.press(2);
		assertEquals(6, MenuScreen.screen);
		assertEquals(2, Game.state);
		// The prompt again: up returns to overwrite, fire confirms.
		Harness.press(2);
		Harness.press(3);
		Harness.press(2);
		Harness.frames(3);
		assertEquals(7, Game.state);
		assertEquals(3, GameCore.saveRecord);
		walkToMap2();

		restartAndLoad(3);
		// Silver 0 shows the new game's autosave replaced the 999 saved before.
		assertEquals(0, GameCore.silver);
		assertEquals(2, MapState.mapId);
	}

	@Test
	public void unpaidGameStopsAtTheEndOfTheTrial() throws Exception {
		newGame(1);
		walkToMap2();
		// Slot 2 keeps a game inside the trial.
		GameCore.saveGame(2);
		GameCore.eventId = GameCore.plotData.getInt("trialEnd");
		GameCore.saveGame(GameCore.saveRecord);

		restartAndLoad(1);
		assertEquals(7, Game.state);
		assertEquals(TacticScene.PAYMENT, TacticScene.state);
		// The stand-in answers unpaid: the payment fails and the offer comes back.
		pay();
		assertEquals(TacticScene.PAYMENT, TacticScene.state);
		assertFalse(GameCore.purchased);
		// Declining the full version goes back to the title.
		Harness.press(1);
		Harness.frames(3);
		assertEquals(2, Game.state);
		// A game inside the trial, loaded next, plays on: the offer does not stay on screen.
		MenuTest.pick(2);
		toSlot(2);
		Harness.press(2);
		Harness.frames(3);
		assertEquals(2, MapState.mapId);
		assertEquals(TacticScene.NORMAL, TacticScene.state);

		// A paid answer unlocks the game, and the purchase is kept.
		restartAndLoad(1);
		// Reset in finally so a failure here leaves later tests answering unpaid.
		BillingStandIn.answerPaidForTest(true);
		try {
			pay();
		} finally {
			BillingStandIn.answerPaidForTest(false);
		}
		assertEquals(TacticScene.NORMAL, TacticScene.state);
		// A fresh restart shows the purchase was stored, not just held in memory.
		restartAndLoad(1);
		assertTrue(GameCore.purchased);
		assertEquals(7, Game.state);
		assertEquals(TacticScene.NORMAL, TacticScene.state);
	}

	// Starts the payment on the offer, waits for the answer and acknowledges it.
	private static void pay() {
		Harness.press(0);
		// Waits up to 100 frames for an answer (result 2 or more); 3 is the unpaid answer.
		for (int i = 0; i < 100 && GameCore.payment.result < 2; i++) {
			Harness.frames(1);
		}
		Harness.press(0);
		Harness.frames(2);
	}
}
