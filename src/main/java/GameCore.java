import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: runs the frame loop, turns key events into Input, holds the data tables and
 * the game state shared by all screens, saves and loads, and offers the static draw helpers.
 */
public class GameCore extends Canvas implements Runnable {
	public static GameCore instance;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Frame time in ms, about 15 frames a second. */
	public static final int FRAME_MS = 66;
	/** Tests clear this so that only their own frame steps run the game. */
	public static boolean autoRun = true;

	// Palette: dark brown ink on paper.
	public static final int INK = 0x5A4830;
	public static final int PAPER = 0xE8D8BF;
	public static final int SHADE = 0xBCAA92;

	/** Keys pressed this frame, and keys released this frame. */
	public static Input input = new Input();
	public static Input released = new Input();

	// Data tables.
	public static TextFile strings;
	public static TextFile config;
	public static TextFile attrTable;
	public static TextFile plotData;
	public static TextFile storyText;
	public static TextFile skillTable;
	public static TextFile enemyData;

	// Game state.
	public static BattleUnit[] party;
	public static Equipment[] inventory;
	public static int inventorySize = 18;
	public static int eventId;
	public static int questStep;
	public static boolean soundEnabled;
	public static PaymentHandler payment;
	public static byte saveRecord = -1;
	public static int startX, startY;
	public static boolean ritualA, ritualB;
	public static boolean baiSaoTalked, heLaoTalked;
	public static boolean purchased;
	public static int gold;
	public static int silver;
	public static TownFlags towns = new TownFlags();
	public static Icons icons = new Icons();
	/** Image cache by path; Image2.load uses it and a scene change empties it. */
	public static Hashtable resources = new Hashtable();

	public static int loadStep;
	public static int frameCounter;
	public static int readyTicks;

	private static Random rnd = new Random();
	private static final int SLOT_HEADER = 10;

	// Key events collected between frames.
	private int pressedKeys;
	private int releasedKeys;
	private boolean paused;
	private Thread thread;
	private Image buffer;

	public GameCore() {
		instance = this;
		// Set before getWidth and getHeight so that they give the full-screen size.
		setFullScreenMode(true);
		ScreenConfig.screenWidth = getWidth();
		ScreenConfig.screenHeight = getHeight();
		// Content area of the status and shop screens: 4 px margins and a soft-key row at the
		// bottom.
		ScreenConfig.offsetX = 4;
		ScreenConfig.offsetY = 4;
		ScreenConfig.cursorX = ScreenConfig.screenWidth - 2 * ScreenConfig.offsetX;
		// For example a height of 320 and a font height of 16 give 320 - 4 - 16 - 4 = 296.
		ScreenConfig.cursorY = ScreenConfig.screenHeight - ScreenConfig.offsetY - ScreenConfig.fontHeight - 4;
		// Every screen draws into this buffer; paint only copies it to the display.
		buffer = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		// A fresh game: nothing is carried over from an earlier run in the same VM.
		input = new Input();
		released = new Input();
		party = null;
		inventory = null;
		inventorySize = 18;
		eventId = 0;
		questStep = 0;
		soundEnabled = false;
		payment = null;
		saveRecord = -1;
		ritualA = ritualB = baiSaoTalked = heLaoTalked = false;
		purchased = false;
		gold = 0;
		silver = 0;
		towns = new TownFlags();
		resources.clear();
		storyText = null;
		skillTable = null;
		enemyData = null;
		frameCounter = 0;

		strings = new TextFile("/text.txt");
		config = new TextFile("/config.txt");
		attrTable = new TextFile("/attr.txt");
		plotData = new TextFile("/story.txt");
		// The field holds the coin image, so a scene change that empties the cache leaves it in
		// place.
		icons.coin = Image2.load("/coin.png").image;
		// Runs after the resets above, so gold, bag size and the full-version flag from the shared
		// record replace the defaults.
		loadShopData();

		Game.reset();
		// The first scene leaves state 0, so the menu opens with its sound prompt.
		Game.openScene(0, -1, 2, -1);
	}

	/** Town flags: one per teleport town (maps 1, 12, 20, 23). */
	public static class TownFlags {
		/**
		 * Exactly four bytes: saveGame writes them and loadGame reads them back with readFully,
		 * and a town index outside 0..3 throws.
		 */
		public byte[] flags = new byte[4];

		public void set(int town, int v) {
			flags[town] = (byte) v;
		}

		public boolean isTownOpen(int town) {
			return flags[town] != 0;
		}
	}

	/** Small images the screens draw next to amounts. */
	public static class Icons {
		public Image coin;
	}

	// ---------------------------------------------------------------- frame loop

	public void run() {
		// A newer GameCore replaces instance, and the loop of the older one then ends.
		while (instance == this) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				// Woken by notifyAll in showNotify.
				while (paused && instance == this) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				frame();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// For example a 50 ms frame sleeps 16 ms and an 80 ms frame sleeps 1 ms, so the key
			// threads always get a turn.
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 1 ? left : 1);
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	/**
	 * One frame: takes the keys of this frame, runs a queued scene change or the current
	 * screen, and draws it.
	 */
	public void frame() {
		if (paused) {
			return;
		}
		// Key events come in on another thread. The bits gathered since the last frame become this
		// frame's input and are cleared under the same lock, so no event is lost between the read
		// and the clear.
		synchronized (this) {
			input.bits = pressedKeys;
			released.bits = releasedKeys;
			pressedKeys = 0;
			releasedKeys = 0;
		}
		// A frame either runs a scene change or updates a state, never both. The new state gets
		// its first update on the next frame.
		if (Game.pending()) {
			Game.run();
		} else {
			Game.update();
		}
		Graphics g = buffer.getGraphics();
		// Cleared before every paint so that endFrame knows whether this frame has labelled the
		// right soft key.
		rightKeyLabelled = false;
		Game.paint(g);
		frameCounter++;
		repaint();
		serviceRepaints();
	}

	/** Draws the loading screen now; scene code calls it between loading steps. */
	public void showLoading() {
		paintLoading(buffer.getGraphics());
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Black screen with a progress bar that fills by loadStep. */
	public static void paintLoading(Graphics g) {
		int w = ScreenConfig.screenWidth, h = ScreenConfig.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int barW = w / 2;
		// Wraps every 20 steps; for example a bar 120 px wide is 30 px full at step 5 and empty
		// again at step 20.
		int filled = (loadStep % 20) * barW / 20;
		g.setColor(INK);
		g.drawRect(w / 2 - barW / 2 - 1, h / 2 - 1, barW + 1, 5);
		g.setColor(PAPER);
		g.fillRect(w / 2 - barW / 2, h / 2, filled, 4);
		drawText(g, strings.get("menuRes.loading"), 99, Graphics.HCENTER | Graphics.BOTTOM, w / 2, h / 2 - 4, 0, PAPER,
				false, 0);
	}

	protected void showNotify() {
		synchronized (this) {
			if (paused) {
				paused = false;
				resumeMusic();
				notifyAll();
			}
		}
		// Only one frame thread is started; run clears thread as it ends. With autoRun cleared,
		// frames run only through frame().
		if (autoRun && thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void hideNotify() {
		pause();
	}

	/** Stops the music and holds the frame loop until the canvas is shown again. */
	public void pause() {
		synchronized (this) {
			// A second pause does nothing, so the music is stopped only once.
			if (paused) {
				return;
			}
			paused = true;
		}
		if (MenuScreen.midi != null) {
			MenuScreen.midi.stop();
		}
		if (TacticScene.bgm != null) {
			TacticScene.bgm.stop();
		}
		if (BattleRes.battleStartBgm != null) {
			BattleRes.battleStartBgm.stop();
		}
		if (BattleRes.battleWinBgm != null) {
			BattleRes.battleWinBgm.stop();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	private static void resumeMusic() {
		if (!soundEnabled) {
			return;
		}
		if (Game.state == 2 && MenuScreen.midi != null) {
			MenuScreen.midi.play();
		} else if (Game.state == 7 && TacticScene.bgm != null) {
			TacticScene.bgm.play();
		}
	}

	// ---------------------------------------------------------------- keys

	/** Key number 0..6 for a key code, or -1. */
	public int mapKey(int keyCode) {
		// Fixed codes are checked before getGameAction, so 2, 4, 5, 6 and 8 work even where they
		// map to no game action.
		switch (keyCode) {
		case -6:
			return 0;
		case -7:
			return 1;
		case KEY_NUM5:
			return 2;
		case KEY_NUM2:
			return 3;
		case KEY_NUM8:
			return 4;
		case KEY_NUM4:
			return 5;
		case KEY_NUM6:
			return 6;
		}
		int action;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// such a key is ignored.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return -1;
		}
		switch (action) {
		case FIRE:
			return 2;
		case UP:
			return 3;
		case DOWN:
			return 4;
		case LEFT:
			return 5;
		case RIGHT:
			return 6;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		int k = mapKey(keyCode);
		if (k >= 0) {
			synchronized (this) {
				// One bit per key number 0..6.
				pressedKeys |= 1 << k;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int k = mapKey(keyCode);
		if (k >= 0) {
			synchronized (this) {
				releasedKeys |= 1 << k;
			}
		}
	}

	// ---------------------------------------------------------------- small helpers

	/** Random integer from a to b, both included. */
	public static int random(int a, int b) {
		if (b < a) {
			int t = a;
			a = b;
			b = t;
		}
		// Masking the sign bit keeps the remainder non-negative; for example random(3, 5) gives 3
		// plus a number from 0 to 2.
		return a + (rnd.nextInt() & 0x7fffffff) % (b - a + 1);
	}

	/** Straight-line distance, rounded down. */
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1, dy = y2 - y1;
		int sq = dx * dx + dy * dy;
		if (sq == 0) {
			return 0;
		}
		// Integer Newton steps from above settle on the rounded-down root.
		int r = sq, next = (r + 1) / 2;
		while (next < r) {
			r = next;
			next = (r + sq / r) / 2;
		}
		return r;
	}

	/** Empties the image cache and runs the collector. */
	public static void freeMemory() {
		resources.clear();
		System.gc();
	}

	/** Empties a cache table. */
	public static void release(Hashtable table) {
		table.clear();
	}

	// ---------------------------------------------------------------- save and load

	private static String slotName(int slot) {
		return "slot" + slot;
	}

	private static byte[] readRecord(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			// Each store holds one record, and it is record 1, the first one added.
			if (rs.getNumRecords() == 0) {
				return null;
			}
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void writeRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			// Creates the store on first save.
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// A failed write is only printed; the caller carries on as if it had saved.
			System.out.println("save failed: " + name + " " + e);
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** Reads a slot's header into MenuScreen.allSaveInfo; an empty slot gives zeros. */
	public static void loadSlotHeader(byte slot) {
		// Each header array must hold at least SLOT_HEADER bytes. It is zeroed first, so a missing
		// or short record reads as an empty slot.
		byte[] info = MenuScreen.allSaveInfo[slot];
		for (int i = 0; i < info.length; i++) {
			info[i] = 0;
		}
		byte[] data = readRecord(slotName(slot));
		if (data != null && data.length >= SLOT_HEADER) {
			System.arraycopy(data, 0, info, 0, SLOT_HEADER);
		}
	}

	/**
	 * Saves the running game into a slot: the slot header (map id; per member the level, face
	 * frame and shown flag), then party, bag, map and tile, story step and flags, towns, silver.
	 */
	public static void saveGame(int slot) {
		if (slot < 0 || slot >= MenuScreen.allSaveInfo.length || party == null) {
			return;
		}
		byte[] header = new byte[SLOT_HEADER];
		// Layout: byte 0 is the map; member i uses bytes 1 + 3i to 3 + 3i, so the third member
		// ends at byte 9 of the ten.
		header[0] = MapState.mapId;
		for (int i = 0; i < 3; i++) {
			BattleUnit u = party[i];
			header[1 + i * 3] = u.level;
			int face = 1;
			if (u.equips != null && u.equips[1] != null) {
				// For example an equip level of 6 gives 7, which the clamp below brings down to 5.
				face = u.equips[1].level + 1;
			}
			// Face strips hold five frames.
			header[2 + i * 3] = (byte) Math.max(1, Math.min(5, face));
			header[3 + i * 3] = (byte) (u.active ? 1 : 0);
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(header);
			for (int i = 0; i < 3; i++) {
				party[i].writeState(dos);
			}
			// Empty bag slots are written as blank items, so the count stays the bag length.
			dos.writeShort(inventory.length);
			for (int i = 0; i < inventory.length; i++) {
				Equipment e = inventory[i] != null ? inventory[i] : new Equipment();
				e.writeState(dos);
			}
			dos.writeByte(MapState.mapId);
			// Tile coordinates are stored as single bytes.
			dos.writeByte(party[0].tileX);
			dos.writeByte(party[0].tileY);
			dos.writeInt(eventId);
			dos.writeInt(questStep);
			dos.writeBoolean(ritualA);
			dos.writeBoolean(ritualB);
			dos.writeBoolean(baiSaoTalked);
			dos.writeBoolean(heLaoTalked);
			dos.write(towns.flags);
			dos.writeInt(silver);
			dos.flush();
			writeRecord(slotName(slot), bos.toByteArray());
			System.arraycopy(header, 0, MenuScreen.allSaveInfo[slot], 0, SLOT_HEADER);
			// Gold is kept in the shared record, so a spend is saved with the slot.
			saveShopData();
		} catch (IOException e) {
			System.out.println("save failed: " + e);
		}
	}

	/**
	 * Loads a slot into the party that MenuScreen has just built: members, bag, map id, start
	 * tile, story step and flags. The slot becomes the one the game saves to.
	 */
	public static void loadGame(byte slot) {
		byte[] data = readRecord(slotName(slot));
		if (data == null) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// From here loadGame must read the fields in the order saveGame writes them.
			dis.skipBytes(SLOT_HEADER);
			for (int i = 0; i < 3; i++) {
				party[i].readState(dis);
			}
			int count = dis.readShort();
			// Never smaller than the current bag size; for example 18 saved items and a bag of 24
			// give 24 entries, the last six blank.
			inventory = new Equipment[Math.max(count, inventorySize)];
			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = i < count ? new Equipment(dis) : new Equipment();
			}
			MapState.mapId = dis.readByte();
			startX = dis.readByte();
			startY = dis.readByte();
			eventId = dis.readInt();
			questStep = dis.readInt();
			ritualA = dis.readBoolean();
			ritualB = dis.readBoolean();
			baiSaoTalked = dis.readBoolean();
			heLaoTalked = dis.readBoolean();
			dis.readFully(towns.flags);
			silver = dis.readInt();
			// Set only after every field has been read. An IOException partway leaves the fields
			// read so far changed and the save slot as it was.
			saveRecord = slot;
		} catch (IOException e) {
			System.out.println("load failed: " + e);
		}
	}

	/** Writes the record shared by all slots: gold, bag size, bag expansion, full version. */
	public static void saveShopData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// loadShopData reads these in the same order.
			dos.writeInt(gold);
			dos.writeShort(inventorySize);
			dos.writeBoolean(ShopScreen.bagExpanded);
			dos.writeBoolean(purchased);
			dos.flush();
			writeRecord("shop", bos.toByteArray());
		} catch (IOException e) {
			System.out.println("save failed: " + e);
		}
	}

	private static void loadShopData() {
		// Cleared first so that a missing record means an unexpanded bag; gold and bag size keep
		// their current values.
		ShopScreen.bagExpanded = false;
		byte[] data = readRecord("shop");
		if (data == null) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			gold = dis.readInt();
			inventorySize = dis.readShort();
			ShopScreen.bagExpanded = dis.readBoolean();
			purchased = dis.readBoolean();
		} catch (IOException e) {
			System.out.println("load failed: " + e);
		}
	}

	// ---------------------------------------------------------------- draw helpers

	private static void fullClip(Graphics g) {
		g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
	}

	/**
	 * Draws text from (x, y) with a Graphics anchor, wrapping every maxChars characters (99 means
	 * one line) and at each '$'. Lines are fontHeight + gap apart. Returns the lines drawn.
	 */
	public static int drawText(Graphics g, String text, int maxChars, int anchor, int x, int y, int gap, int colour,
			boolean outline, int outlineColour) {
		return drawText(g, text, maxChars, anchor, x, y, gap, 0, 0, ScreenConfig.screenWidth,
				ScreenConfig.screenHeight, colour, outline, outlineColour);
	}

	/** The same, with the text cut to a clip window. */
	public static int drawText(Graphics g, String text, int maxChars, int anchor, int x, int y, int gap, int clipX,
			int clipY, int clipW, int clipH, int colour, boolean outline, int outlineColour) {
		if (text == null) {
			return 0;
		}
		Vector lines = splitLines(text, maxChars);
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		int pitch = font.getHeight() + gap;
		// Bottom-anchored text grows upwards from y.
		if ((anchor & Graphics.BOTTOM) != 0) {
			// For example three lines with a pitch of 20 move y up by 40, so the last line sits on
			// y.
			y -= (lines.size() - 1) * pitch;
		}
		// The clip is left at this window on return.
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int ly = y + i * pitch;
			if (outline) {
				g.setColor(outlineColour);
				g.drawString(line, x - 1, ly, anchor);
				g.drawString(line, x + 1, ly, anchor);
				g.drawString(line, x, ly - 1, anchor);
				g.drawString(line, x, ly + 1, anchor);
			}
			g.setColor(colour);
			g.drawString(line, x, ly, anchor);
		}
		return lines.size();
	}

	/** The lines of text: a new line at each '$' and after every maxChars characters. */
	private static Vector splitLines(String text, int maxChars) {
		// A limit below 1 would never shorten the rest of a line.
		if (maxChars < 1) {
			maxChars = 1;
		}
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int brk = text.indexOf('$', start);
			String part = brk < 0 ? text.substring(start) : text.substring(start, brk);
			// Runs at least once, so an empty part still gives a line: "a$$b" gives "a", "" and
			// "b", and empty text gives one empty line.
			do {
				int n = Math.min(maxChars, part.length());
				lines.addElement(part.substring(0, n));
				part = part.substring(n);
			} while (part.length() > 0);
			if (brk < 0) {
				return lines;
			}
			start = brk + 1;
		}
	}

	/** A window: paper fill inside the rectangle, a double border just outside it. */
	public static void paintFrame(Graphics g, int x, int y, int w, int h) {
		fullClip(g);
		g.setColor(PAPER);
		g.fillRect(x, y, w, h);
		g.setColor(INK);
		// Covers x - 1 to x + w, one pixel outside the fill; the shade ring lies one pixel further
		// out.
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(SHADE);
		g.drawRect(x - 2, y - 2, w + 3, h + 3);
	}

	/** An outlined box; the caption names the group and is not drawn. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, String caption) {
		fullClip(g);
		g.setColor(INK);
		// w - 1 and h - 1 make the outline cover exactly w x h pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Menu backdrop over w x h: paper with a double ink border. */
	public static void drawFrame(Graphics g, int w, int h) {
		fullClip(g);
		g.setColor(PAPER);
		g.fillRect(0, 0, w, h);
		g.setColor(INK);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(2, 2, w - 5, h - 5);
	}

	/**
	 * Selection highlight on a row or cell. It is filled and blinks its border when the screen's
	 * state cur equals the owner's state own, and only outlined otherwise; lr and ud add arrow
	 * marks at the sides or at the right end.
	 */
	public static void drawCursor(Graphics g, int x, int y, int w, int h, int cur, int own, boolean lr, boolean ud) {
		fullClip(g);
		if (cur == own) {
			g.setColor(0xD8C098);
			g.fillRect(x, y, w, h);
			// Swaps colour every 4 frames, about a quarter of a second.
			g.setColor((frameCounter / 4) % 2 == 0 ? INK : 0xC00000);
			g.drawRect(x, y, w - 1, h - 1);
			if (lr) {
				drawArrow(g, x - 5, y + h / 2, 2);
				drawArrow(g, x + w + 4, y + h / 2, 3);
			}
			if (ud) {
				drawArrow(g, x + w - 5, y + h / 2, 3);
			}
		} else {
			g.setColor(SHADE);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** A scroll track: a line with end caps. */
	public static void drawScrollBar(Graphics g, int x, int y, int h) {
		fullClip(g);
		g.setColor(INK);
		g.drawLine(x, y, x, y + h - 1);
		g.fillRect(x - 1, y, 3, 2);
		g.fillRect(x - 1, y + h - 2, 3, 2);
	}

	/** Set once the right soft key has its label in this frame. */
	private static boolean rightKeyLabelled;

	/**
	 * Ends a menu frame: the clip is reset and the right soft key shows "back" unless the screen
	 * has labelled it already this frame.
	 */
	public static void endFrame(Graphics g) {
		fullClip(g);
		if (!rightKeyLabelled) {
			paintBackKey(g);
		}
	}

	public static void paintOkKey(Graphics g) {
		drawText(g, strings.get("menuRes.ok"), 99, Graphics.LEFT | Graphics.BOTTOM, 2, ScreenConfig.screenHeight - 1,
				0, INK, true, PAPER);
	}

	public static void paintBackKey(Graphics g) {
		rightKeyLabelled = true;
		drawText(g, strings.get("menuRes.back"), 99, Graphics.RIGHT | Graphics.BOTTOM, ScreenConfig.screenWidth - 2,
				ScreenConfig.screenHeight - 1, 0, INK, true, PAPER);
	}

	public static void paintSoftKeys(Graphics g) {
		paintOkKey(g);
		paintBackKey(g);
	}

	/** A UI rule in ink; both ends included. */
	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		fullClip(g);
		g.setColor(INK);
		g.drawLine(x1, y1, x2, y2);
	}

	/** A 7 x 7 triangle centred on (x, y): 0 up, 1 down, 2 left, 3 right. */
	public static void drawArrow(Graphics g, int x, int y, int dir) {
		fullClip(g);
		g.setColor(INK);
		switch (dir) {
		case 0:
			g.fillTriangle(x, y - 3, x - 3, y + 3, x + 3, y + 3);
			break;
		case 1:
			g.fillTriangle(x, y + 3, x - 3, y - 3, x + 3, y - 3);
			break;
		case 2:
			g.fillTriangle(x - 3, y, x + 3, y - 3, x + 3, y + 3);
			break;
		default:
			g.fillTriangle(x + 3, y, x - 3, y - 3, x - 3, y + 3);
		}
	}

	/**
	 * A gauge: colour2 track, colour1 filled to value/max; a vertical bar fills from the
	 * bottom.
	 */
	public static void drawBar(Graphics g, boolean vertical, int value, int max, int x, int y, int w, int h, int c1,
			int c2) {
		fullClip(g);
		g.setColor(c2);
		g.fillRect(x, y, w, h);
		// A max of 0 or less would divide by zero; nothing past the track is drawn.
		if (max <= 0 || value <= 0) {
			return;
		}
		if (value > max) {
			value = max;
		}
		g.setColor(c1);
		if (vertical) {
			// For example h = 20, value 3, max 4 give f = 15, filled from y + 5 down to the
			// bottom.
			int f = h * value / max;
			g.fillRect(x, y + h - f, w, f);
		} else {
			g.fillRect(x, y, w * value / max, h);
		}
	}

	/** 3 x 5 pixel glyphs for 0-9 and '/', one bit per pixel, rows top to bottom. */
	private static final short[] SMALL_GLYPHS = { 0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249,
			0x7BEF, 0x7BCF, 0x12A4 };

	/**
	 * "value/max" in small ink pixel digits, placed by anchor (LEFT or RIGHT | TOP); style is
	 * always 0.
	 */
	public static void drawBarValue(Graphics g, int value, int max, int anchor, int x, int y, int style) {
		String s = value + "/" + max;
		if ((anchor & Graphics.RIGHT) != 0) {
			// Three pixel columns plus one of space per character, with no space after the last;
			// "12/30" is 19 px wide.
			x -= s.length() * 4 - 1;
		}
		fullClip(g);
		g.setColor(INK);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only digits and '/' have glyphs, so value and max must not be negative.
			int bits = SMALL_GLYPHS[c == '/' ? 10 : c - '0'];
			for (int p = 0; p < 15; p++) {
				// Bit 14 is the top-left pixel; p % 3 is the column and p / 3 the row.
				if ((bits & (1 << (14 - p))) != 0) {
					g.fillRect(x + i * 4 + p % 3, y + p / 3, 1, 1);
				}
			}
		}
	}

	/**
	 * A number from a digit strip: the image holds `rows` rows of ten digits 0-9 and row picks
	 * one. A negative value is drawn without its sign (the row shows it); every caller sets
	 * absolute.
	 */
	public static void drawNumber(Graphics g, Image digits, boolean absolute, int value, int anchor, int x, int y,
			int rows, int row) {
		String s = String.valueOf(Math.abs(value));
		int cw = digits.getWidth() / 10;
		int ch = digits.getHeight() / rows;
		int w = s.length() * cw;
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= ch;
		}
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - '0';
			g.setClip(x + i * cw, y, cw, ch);
			// The strip is shifted so that digit d of row `row` lies under the one-cell clip; for
			// example cw = 8, d = 3, row 1 and ch = 10 draw it at x - 24, y - 10.
			g.drawImage(digits, x + i * cw - d * cw, y - row * ch, Graphics.TOP | Graphics.LEFT);
		}
		// Undoes the per-digit clip.
		fullClip(g);
	}

	/** A ground shadow under a sprite standing at (x, y). */
	public static void drawShadow(Graphics g, int x, int y) {
		fullClip(g);
		g.setColor(0x302818);
		g.fillArc(x - 7, y - 3, 14, 6, 0, 360);
	}

	/** A centred window sized to the text, with the OK label. */
	public static void paintMessage(Graphics g, String text) {
		int cw = ScreenConfig.chineseCharWidth;
		int perLine = (ScreenConfig.screenWidth - 40) / cw;
		Vector lines = splitLines(text, perLine);
		// The window is at least four characters wide.
		int longest = 4;
		for (int i = 0; i < lines.size(); i++) {
			longest = Math.max(longest, ((String) lines.elementAt(i)).length());
		}
		int w = longest * cw + 4;
		int h = lines.size() * ScreenConfig.fontHeight + 4;
		int x = ScreenConfig.screenWidth / 2 - w / 2, y = ScreenConfig.screenHeight / 2 - h / 2;
		paintFrame(g, x, y, w, h);
		drawText(g, text, perLine, 0, x + 2, y + 2, 0, INK, false, 0);
		paintOkKey(g);
	}

	/**
	 * The map's soft-key labels: status menu on the left, mall on the right, left of the gold
	 * marker that the map draws in the corner.
	 */
	public static void paintHud(Graphics g) {
		drawText(g, strings.get("menuRes.status"), 99, Graphics.LEFT | Graphics.BOTTOM, 2,
				ScreenConfig.screenHeight - 1, 0, 0xFFFFFF, true, 0);
		drawText(g, strings.get("menuRes.mall"), 99, Graphics.RIGHT | Graphics.BOTTOM,
				ScreenConfig.screenWidth - 18, ScreenConfig.screenHeight - 1, 0, 0xFFFFFF, true, 0);
	}

	/** Blinking marks beside both soft-key labels of a prompt. */
	public static void paintSoftKeyMarks(Graphics g) {
		// Shown and hidden every 5 frames.
		if ((frameCounter / 5) % 2 != 0) {
			return;
		}
		int y = ScreenConfig.screenHeight - ScreenConfig.fontHeight / 2 - 1;
		int okW = font.stringWidth(strings.get("menuRes.ok"));
		int backW = font.stringWidth(strings.get("menuRes.back"));
		drawArrow(g, 2 + okW + 5, y, 2);
		drawArrow(g, ScreenConfig.screenWidth - 2 - backW - 5, y, 3);
	}

	/** The sound prompt's answers: on under the left soft key, off under the right. */
	public static void drawSoundIcon(Graphics g) {
		int y = ScreenConfig.screenHeight - 1;
		drawText(g, strings.get("menuRes.soundOn"), 99, Graphics.LEFT | Graphics.BOTTOM, 2, y, 0, 0xFFFFFF, true, 0);
		drawText(g, strings.get("menuRes.soundOff"), 99, Graphics.RIGHT | Graphics.BOTTOM,
				ScreenConfig.screenWidth - 2, y, 0, 0xFFFFFF, true, 0);
		// Stops endFrame from drawing "back" over the "off" label.
		rightKeyLabelled = true;
		// A small speaker above the prompt.
		int cx = ScreenConfig.screenWidth / 2, cy = ScreenConfig.screenHeight / 2 - ScreenConfig.fontHeight - 6;
		fullClip(g);
		g.setColor(0xFFFFFF);
		g.fillRect(cx - 6, cy - 2, 4, 5);
		g.fillTriangle(cx - 3, cy, cx + 2, cy - 5, cx + 2, cy + 5);
		g.drawArc(cx + 1, cy - 4, 6, 9, -60, 120);
	}
}
