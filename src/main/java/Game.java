import javax.microedition.lcdui.Graphics;

/**
 * The scene machine. A scene change is queued by openScene and run by GameCore between frames:
 * the state being left is exited, the new state is entered while state still holds the state
 * being left, and only then is state set. States: 0 boot, 2 menu, 3 quit, 4 story screen, 5
 * battle, 6 status menu, 7 field map, 8 NPC trade, 9 smith, 10 mall.
 */
public class Game {
	public static int state;
	public static int nextState;
	public static int lastStage = -1;

	// The queued scene change. atTile: posX/posY are a tile; otherwise posX is an entry point index.
	private static boolean queued, atTile;
	private static int fromState, fromMap, toState, toMap, posX, posY;

	// Story screen (state 4): its text and whether it is the ending.
	private static String storyLines;
	private static boolean ending;
	private static int storyTicks;

	public static void reset() {
		state = 0;
		nextState = 0;
		lastStage = -1;
		queued = false;
	}

	public static void openScene(int fromState, int fromMap, int toState, int toMap, int x, int y) {
		queue(fromState, fromMap, toState, toMap, x, y, true);
	}

	public static void openScene(int fromState, int fromMap, int toState, int toMap) {
		openScene(fromState, fromMap, toState, toMap, 0);
	}

	public static void openScene(int fromState, int fromMap, int toState, int toMap, int entryIndex) {
		queue(fromState, fromMap, toState, toMap, entryIndex, 0, false);
	}

	private static void queue(int from, int fromM, int to, int toM, int x, int y, boolean tile) {
		fromState = from;
		fromMap = fromM;
		toState = to;
		toMap = toM;
		posX = x;
		posY = y;
		atTile = tile;
		queued = true;
	}

	public static boolean pending() {
		return queued;
	}

	/** A loading step: advances the progress bar and shows it at once. */
	public static void flush() {
		GameCore.loadStep++;
		if (GameCore.instance != null) {
			GameCore.instance.showLoading();
		}
	}

	/** Runs the queued scene change. */
	public static void run() {
		// Cleared first, so a scene that an enter step queues (a story screen or menu opening
		// another scene) stays queued and runs on the next frame.
		queued = false;
		int from = fromState, to = toState;
		// A target map of -1 keeps the map being left.
		int m = toMap != -1 ? toMap : fromMap;
		nextState = to;
		// Holds the map id passed as left, which is -1 when the caller gave none.
		lastStage = fromMap;
		// The bar restarts at zero and is drawn once before anything is released, so the loading
		// screen shows during the change.
		GameCore.loadStep = 0;
		flush();
		// A caller may name a state other than the current one as the one it leaves (the town
		// return item leaves the map from the status menu); both are exited.
		if (state != from) {
			exitState(state);
		}
		exitState(from);
		// Emptied after the exits and before the enter, so the new state loads its images afresh.
		GameCore.release(GameCore.resources);
		state = from;
		// Enter code that reads Game.state still sees the state being left; state must not take
		// the new value before this returns.
		enterState(from, to, m);
		state = to;
		flush();
	}

	private static void exitState(int s) {
		switch (s) {
		case 2:
			MenuScreen.releaseResources();
			break;
		case 4:
			storyLines = null;
			break;
		case 5:
			BattleRes.release();
			break;
		case 6:
			StatusMenu.releaseImages();
			break;
		case 7:
			TacticScene.exit();
			break;
		case 8:
			NpcTrade.release();
			break;
		case 9:
		case 10:
			ShopScreen.releaseAssets();
			break;
		}
	}

	private static void enterState(int from, int to, int m) {
		switch (to) {
		case 2:
			// The sound prompt shows only on the first arrival after start-up.
			MenuScreen.setScreen(from == 0 ? 0 : 1);
			break;
		case 3:
			gameMIDlet.exitRequested = true;
			gameMIDlet.exitApp();
			break;
		case 4:
			// The prologue sets the step to 3 on leaving, so any later story screen is the ending.
			ending = GameCore.eventId >= 3;
			storyLines = GameCore.plotData.get(ending ? "story.end" : "story.start");
			storyTicks = 0;
			break;
		case 5:
			BattleRes.init(posX, posY);
			break;
		case 6:
			StatusMenu.open(m, posX, posY);
			break;
		case 7:
			if (atTile) {
				// Map and tile are narrowed to byte, so they must stay within -128..127.
				TacticScene.loadStage((byte) m, (byte) posX, (byte) posY);
			} else {
				TacticScene.enter((byte) m, (byte) posX);
			}
			// Full-version gate: an unpaid game stops at the end of the trial.
			int trialEnd = GameCore.plotData.getInt("trialEnd");
			// A trialEnd of -1 turns the gate off.
			if (!GameCore.purchased && trialEnd != -1 && GameCore.eventId >= trialEnd) {
				TacticScene.startPayment();
			}
			break;
		case 8:
			NpcTrade.open(m, posX, posY);
			break;
		case 9:
		case 10:
			ShopScreen.initScreen(m, posX, posY);
			break;
		}
	}

	/** Input and logic of the current state for one frame. */
	public static void update() {
		switch (state) {
		case 2:
			MenuScreen.handleInput();
			MenuScreen.update();
			break;
		case 4:
			updateStory();
			break;
		case 5:
			BattleRes.handleInput();
			BattleRes.update();
			break;
		case 6:
			StatusMenu.update();
			StatusMenu.refreshWorld();
			break;
		case 7:
			TacticScene.updateState();
			TacticScene.updateUnit();
			TacticScene.update();
			break;
		case 8:
			NpcTrade.update();
			break;
		case 9:
		case 10:
			ShopScreen.handleInput();
			ShopScreen.update();
			break;
		}
	}

	public static void paint(Graphics g) {
		// While a change is queued the old screen is not drawn; states 0 and 3 have no screen of
		// their own.
		if (queued || state == 0 || state == 3) {
			GameCore.paintLoading(g);
			return;
		}
		switch (state) {
		case 2:
			MenuScreen.paint(g);
			break;
		case 4:
			paintStory(g);
			break;
		case 5:
			BattleRes.paint(g);
			break;
		case 6:
			StatusMenu.paint(g);
			break;
		case 7:
			TacticScene.render(g);
			break;
		case 8:
			NpcTrade.paint(g);
			break;
		case 9:
		case 10:
			ShopScreen.paint(g);
			break;
		}
	}

	/**
	 * The story screen waits for OK or fire. After the prologue the story moves to step 3 on the
	 * first map; after the ending the title comes back.
	 */
	private static void updateStory() {
		storyTicks++;
		// Key numbers 0 and 2 are the ones GameCore.mapKey gives to the left soft key and to fire
		// or 5.
		if (!(GameCore.input.isPressed(0) || GameCore.input.isPressed(2))) {
			return;
		}
		if (ending) {
			openScene(4, -1, 2, -1);
		} else {
			GameCore.eventId = 3;
			openScene(4, -1, 7, GameCore.plotData.getInt("startMap"));
		}
	}

	private static void paintStory(Graphics g) {
		int w = ScreenConfig.screenWidth, h = ScreenConfig.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// Keeps 12 px free on each side; for example a width of 240 and 12 px characters give 18
		// per line.
		int perLine = (w - 24) / ScreenConfig.chineseCharWidth;
		// The text rises from the bottom until its top reaches the upper margin.
		int y = Math.max(12, h - storyTicks * 2);
		GameCore.drawText(g, storyLines, perLine, Graphics.TOP | Graphics.HCENTER, w / 2, y, 4, 0xFFFFFF, false, 0);
		GameCore.paintOkKey(g);
	}
}
