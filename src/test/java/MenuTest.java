import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Start-up and the title menu, played through keys and frames. */
public class MenuTest {

	/**
	 * Reads a field by reflection, private ones included. A Class argument reads a static field
	 * (null receiver); getDeclaredField only finds fields declared on that exact class, not
	 * inherited ones.
	 */
	static Object read(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** Answers the sound prompt (0 on, 1 off) and waits for the main menu. */
	static void toMainMenu(int soundKey) {
		// The twelve frames give the main menu time to come up after the prompt is answered.
		Harness.press(soundKey);
		Harness.frames(12);
	}

	/** Moves the main-menu cursor to an entry (1..6) and picks it. */
	static void pick(int entry) {
		// Key 4 moves down and key 3 moves up. Each press must move the cursor, so an entry
		// outside 1..6 would loop forever here.
		while (MenuScreen.mainMenuSelection < entry) {
			Harness.press(4);
		}
		while (MenuScreen.mainMenuSelection > entry) {
			Harness.press(3);
		}
		Harness.press(2);
	}

	@Before
	public void setUp() throws Exception {
		// Every test starts from a fresh boot, because the game's state lives in static fields.
		Harness.boot();
	}

	@Test
	public void bootShowsSoundPromptThenMainMenu() {
		// State 2 with screen 0 is the sound prompt.
		assertEquals(2, Game.state);
		assertEquals(0, MenuScreen.screen);
		// Keys other than the soft keys do not answer the prompt.
		Harness.press(2);
		Harness.frames(5);
		assertEquals(0, MenuScreen.screen);
		toMainMenu(1);
		assertEquals(1, MenuScreen.screen);
		assertFalse(GameCore.soundEnabled);
		// pick relies on these six entries.
		assertEquals(6, GameCore.strings.getInt("MenuRes.menu_Sum"));
		// The cursor starts at 1, so two downs reach 3.
		Harness.press(4);
		Harness.press(4);
		assertEquals(3, MenuScreen.mainMenuSelection);
		Harness.press(3);
		assertEquals(2, MenuScreen.mainMenuSelection);
		// The list stops at its first entry.
		Harness.press(3);
		Harness.press(3);
		assertEquals(1, MenuScreen.mainMenuSelection);
	}

	@Test
	public void pauseHoldsTheGameUntilShownAgain() {
		toMainMenu(1);
		Harness.midlet.pauseApp();
		assertTrue(Harness.canvas().isPaused());
		// While paused, neither frames nor key presses may advance the counter or the cursor.
		int frame = GameCore.frameCounter;
		Harness.press(4);
		Harness.frames(5);
		assertEquals(frame, GameCore.frameCounter);
		assertEquals(1, MenuScreen.mainMenuSelection);
		// Shown again: the loop runs and keys count.
		Harness.midlet.startApp();
		Harness.canvas().showNotify();
		Harness.press(4);
		assertFalse(Harness.canvas().isPaused());
		// A single press runs exactly one frame once the game is running again.
		assertEquals(frame + 1, GameCore.frameCounter);
		assertEquals(2, MenuScreen.mainMenuSelection);
	}

	@Test
	public void soundOnPlaysMenuMusicAndOptionOffStopsIt() throws Exception {
		toMainMenu(0);
		assertTrue(GameCore.soundEnabled);
		// Kept so the same tune can be checked after sound is turned off.
		MidiPlayer tune = MenuScreen.midi;
		assertTrue(tune != null);
		pick(4);
		assertEquals(2, MenuScreen.screen);
		Harness.press(2);
		assertFalse(GameCore.soundEnabled);
		// The player may never have been created; with none, there is nothing playing to check.
		Player p = (Player) read(tune, "player");
		if (p != null) {
			assertNotEquals(Player.STARTED, p.getState());
		}
		Harness.press(2);
		assertTrue(GameCore.soundEnabled);
		Harness.press(1);
		assertEquals(1, MenuScreen.screen);
	}

	@Test
	public void helpPagesTurnAndScroll() throws Exception {
		toMainMenu(1);
		pick(3);
		assertEquals(3, MenuScreen.screen);
		// Left on the first page stays at page 0.
		Harness.press(5);
		assertEquals(0, read(MenuScreen.class, "loadGameNowPage"));
		Harness.press(6);
		Harness.press(6);
		Harness.press(6);
		assertEquals(GameCore.strings.getInt("help.sum") - 1, read(MenuScreen.class, "loadGameNowPage"));
		// The last page is longer than the panel: down scrolls it, up brings it back.
		int top = (Integer) read(MenuScreen.class, "loadGameScrollTargetY");
		Harness.press(4);
		Harness.press(4);
		assertTrue((Integer) read(MenuScreen.class, "loadGameScrollTargetY") < top);
		Harness.press(3);
		Harness.press(3);
		assertEquals(top, read(MenuScreen.class, "loadGameScrollTargetY"));
		Harness.press(1);
		assertEquals(1, MenuScreen.screen);
	}

	@Test
	public void aboutScrollsOnlyWithinItsText() throws Exception {
		toMainMenu(1);
		pick(5);
		assertEquals(4, MenuScreen.screen);
		int top = (Integer) read(MenuScreen.class, "helpGameScrollTargetY");
		// Up at the first line does not move the text.
		Harness.press(3);
		assertEquals(top, read(MenuScreen.class, "helpGameScrollTargetY"));
		Harness.press(1);
		assertEquals(1, MenuScreen.screen);
	}

	@Test
	public void quitEndsTheMidlet() {
		toMainMenu(1);
		// No tune was ever made: leaving the menu must still work.
		assertNull(MenuScreen.midi);
		pick(6);
		// One frame lets the exit request take effect.
		Harness.frames(1);
		assertEquals(3, Game.state);
		assertTrue(gameMIDlet.exitRequested);
		assertNull(GameCore.instance);
		assertTrue(Harness.destroyed);
	}
}
