/*
 * Runs a scripted conversation shown in a two-line box at the bottom of the screen, with all state
 * kept in static fields. startTalk must come first: it loads the segment count and first page from
 * storyText under "talk.<id>", places party members for some talks, loads fire assets for talks 0,
 * 11, 22 and 31, and centers the map view. paint draws the box and the text shifted by
 * scrollOffset. update eases that offset toward targetScroll and animates the fire. handleInput
 * raises targetScroll one line per press, loads the next segment when a page runs out, and after
 * the last segment sets eventId, resets TacticScene.state or opens the next scene according to
 * talkId.
 */
import javax.microedition.lcdui.Graphics;

public class TalkDialog {
	
	public static byte talkId;
	
	private static int segmentCount;
	private static int segmentIndex;
	private static String currentText;
	private static int charsPerLine;
	private static int pressesLeft;
	private static int targetScroll;
	private static int scrollOffset;
	private static int blinkCounter;
	private static String talkKey;
	private static boolean advancePending;
	private static byte nameIndex;
	
	/**
	 * Both sizes are computed once, when TalkDialog is first initialized, so
	 * ScreenConfig.screenWidth must already be set by then; the box keeps a 3-pixel margin on each
	 * side and is two font lines tall.
	 */
	private static final int boxWidth = ScreenConfig.screenWidth - 6;
	private static final int boxHeight = ScreenConfig.fontHeight * 2;

	public static Animation fireAnimation;
	public static Image2 fireImage;

	/**
	 * Grows by 10 each update during fire talks and wraps to 0 once it exceeds screenHeight.
	 */
	private static int fireRingRadius;

	public static void startTalk(byte id) {
		talkId = id;
		// For id 12 the key is "talk.12", so loadTalk reads "talk.12.sum" and loadPage reads
		// "talk.12.1", "talk.12.2" and so on.
		talkKey = "talk." + id;
		loadTalk(talkKey);

		// paint and update use fireAnimation and fireImage only for ids 0, 11, 22 and 31, which
		// are the only ids that load them here; the other cases move party members to fixed tiles
		// before the view is set.
		switch (id) {
			case 0:
			case 11:
			case 22:
			case 31:
				fireAnimation = new Animation("/fire.ani");
				fireImage = Image2.load("/fire.png");
				break;
			case 10:
				GameCore.party[0].direction = 5;
				GameCore.party[1].setPosition((byte) 14, (byte) 5, (byte) 5);
				break;
			case 1:
				GameCore.party[1].setPosition((byte) 12, (byte) 11, (byte) 5);
				GameCore.party[2].setPosition((byte) 13, (byte) 11, (byte) 8);
				break;
			case 12:
				GameCore.party[0].setPosition((byte) 27, (byte) 37, (byte) 8);
				GameCore.party[1].setPosition((byte) 28, (byte) 37, (byte) 7);
				break;
			case 13:
				GameCore.party[0].setPosition((byte) 16, (byte) 37, (byte) 8);
				GameCore.party[1].setPosition((byte) 18, (byte) 37, (byte) 7);
				GameCore.party[2].setPosition((byte) 17, (byte) 36, (byte) 6);
				break;
			case 18:
				GameCore.party[0].setPosition((byte) 13, (byte) 26, (byte) 8);
				GameCore.party[1].setPosition((byte) 15, (byte) 26, (byte) 7);
				GameCore.party[2].setPosition((byte) 14, (byte) 25, (byte) 6);
				break;
			case 23:
				GameCore.party[0].setPosition((byte) 21, (byte) 14, (byte) 8);
				GameCore.party[1].setPosition((byte) 23, (byte) 14, (byte) 7);
				GameCore.party[2].setPosition((byte) 22, (byte) 13, (byte) 6);
				break;
			case 25:
				GameCore.party[0].setPosition((byte) 47, (byte) 2, (byte) 7);
				GameCore.party[1].setPosition((byte) 46, (byte) 3, (byte) 5);
				GameCore.party[2].setPosition((byte) 45, (byte) 2, (byte) 8);
				break;
		}
		
		// The view is centered on party[0] after the switch so that any repositioning above is
		// taken into account.
		MapState.setView(GameCore.party[0].worldX - ScreenConfig.screenWidth / 2, GameCore.party[0].worldY - TacticScene.viewHeight / 2, ScreenConfig.screenWidth, TacticScene.viewHeight);
	}

	private static void loadTalk(String key) {
		// Integer division, then one character is held back; for example, a 176-pixel screen with
		// 12-pixel characters gives 170 / 12 - 1 = 13 characters per line.
		charsPerLine = (ScreenConfig.screenWidth - 6) / ScreenConfig.chineseCharWidth - 1;
		segmentCount =  GameCore.storyText.getInt(key + ".sum");
		// Segments are numbered from 1 up to segmentCount.
		segmentIndex = 1;
		resetText();
		loadPage(key);
	}

	private static void resetText() {
		currentText = null;
		pressesLeft = 0;
	}

	private static void loadPage(String key) {
		currentText = GameCore.storyText.get(key + "." + segmentIndex);
		// the first character of a line selects the speaker's name
		nameIndex = Byte.parseByte("" + currentText.charAt(0));
		// The digit is replaced with the bracketed name read from "<key>.char<n>Name", so a
		// segment such as "2Hello" displays as that name in brackets followed by "Hello".
		currentText = "[" + GameCore.storyText.get(key + ".char" + nameIndex + "Name") + "]" + currentText.substring(1);
		// With 30 characters and 13 per line this gives 30 / 13 + 1 = 3 presses before the next
		// segment; the +1 also adds a press when the length divides exactly.
		pressesLeft = currentText.length() / charsPerLine + 1;
		targetScroll = 0;
		scrollOffset = 0;
	}

	public static void paint(Graphics g) {
		if (talkId == 0 || talkId == 11 || talkId == 22 || talkId == 31) {
			g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
			g.setColor(0xFF);
			// An expanding full-circle ring (0 to 360 degrees) centered on the screen, drawn
			// behind the dialog box.
			g.drawArc(ScreenConfig.screenWidth / 2 - fireRingRadius, ScreenConfig.screenHeight / 2 - fireRingRadius, fireRingRadius * 2, fireRingRadius * 2, 0, 0x168);
			fireAnimation.draw(g, fireImage.image, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
		}

		GameCore.paintFrame(g, 3, ScreenConfig.screenHeight - 3 - boxHeight, boxWidth, boxHeight);
		int rowHeight = ScreenConfig.fontHeight * 2;

		// The text's y is moved up by scrollOffset, while the second rectangle stays fixed at the
		// box position.
		GameCore.drawText(g, currentText, charsPerLine, 0, 3, ScreenConfig.screenHeight - 3 - rowHeight - scrollOffset, 0, 3, ScreenConfig.screenHeight - 3 - rowHeight, ScreenConfig.screenWidth - 6, rowHeight, GameCore.INK, false, 0);
	}

	public static void update() {
		// The offset moves by half the remaining gap, but by at least 1 pixel, so a move from 0 to
		// 16 passes through 8, 12, 14, 15 and 16.
		if (scrollOffset < targetScroll) {
			int step = (targetScroll - scrollOffset) / 2;
			if (step < 1) step = 1;
			scrollOffset += step;
		} else if (scrollOffset > targetScroll) {
			int step = (scrollOffset - targetScroll) / 2;
			if (step < 1) step = 1;
			scrollOffset -= step;
		} else {
			// Counts down from 5 to 0 and wraps, and only while the scroll is at rest.
			blinkCounter--;
			if (blinkCounter < 0) blinkCounter = 5;
		}

		if (talkId == 0 || talkId == 11 || talkId == 22 || talkId == 31) {
			fireAnimation.update();
			// When the animation's frame reads -1, it is played again from the screen center, so
			// the fire loops for the whole talk.
			if (fireAnimation.frame == -1) {
				fireAnimation.play(0, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
			}
			
			fireRingRadius += 10;
			if (fireRingRadius > ScreenConfig.screenHeight) fireRingRadius = 0;
		}
	}

	public static void handleInput() {
		if (GameCore.input.isPressed(4) || GameCore.input.isPressed(2)) {
			// Each press scrolls one line and counts down pressesLeft.
			targetScroll += ScreenConfig.fontHeight;
			pressesLeft--;

			// When the page's presses are used up, either the next segment is loaded or, after the
			// last one, the talk ends and the next step is chosen by talkId.
			if (pressesLeft <= 0) {
				if (segmentIndex < segmentCount) {
					segmentIndex++;
					advancePending = true;
				} else {
					// only talks 18, 19 and 20 go on to the ritual check below
					talkEnd: {
						// Cases that use break talkEnd skip the ritual check below; talks 18, 19
						// and 20 use a plain break, which leaves only the switch and reaches that
						// check.
						switch (talkId) {
							case 0:
								GameCore.eventId = 2;
								Game.openScene(7, -1, 4, -1);
								break talkEnd;
							case 1:
								GameCore.eventId = 4;
								TacticScene.state = 0;
								break talkEnd;
							case 11:
								GameCore.party[2].active = true;
								GameCore.eventId = 9;
								Game.openScene(7, MapState.mapId, 7, 2);
								break talkEnd;
							case 14:
								GameCore.eventId = 11;
								TacticScene.state = 0;
								break talkEnd;
							case 18:
								GameCore.eventId = 13;
								TacticScene.state = 0;
								break;
							case 19:
							case 20:
								break;
							case 21:
								GameCore.eventId = 14;
								TacticScene.state = 0;
								Game.openScene(7, MapState.mapId, 7, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
								break talkEnd;
							case 22:
								GameCore.eventId = 15;
								Game.openScene(7, -1, 7, 9, GameCore.party[0].tileX, GameCore.party[0].tileY);
								break talkEnd;
							case 23:
								GameCore.eventId = 16;
								TacticScene.state = 0;
								break talkEnd;
							case 24:
								GameCore.eventId = 17;
								TacticScene.state = 0;
								break talkEnd;
							case 25:
								GameCore.eventId = 18;
								TacticScene.state = 0;
								break talkEnd;
							case 26:
								GameCore.eventId = 19;
								TacticScene.state = 0;
								break talkEnd;
							case 28:
								GameCore.eventId = 21;
								TacticScene.state = 0;
								break talkEnd;
							case 31:
								GameCore.eventId = 25;
								Game.openScene(7, -1, 4, -1);
								break talkEnd;
							case 32:
								GameCore.eventId = 22;
								TacticScene.state = 0;
								break talkEnd;
							default:
								// Talk to an NPC: the checks run in the order sell, smith, battle,
								// and the else-if chain sets at most one flag. The sell array
								// counts as empty when its first entry is "-1", and the battle key
								// includes the current eventId.
								boolean hasSell = false;
								boolean hasSmith = false;
								boolean hasBattle = false;

								if (TacticScene.talkNpc != null) {
									if (!GameCore.plotData.getStringArray("npc" + TacticScene.talkNpc.npcId + ".sell")[0].equals("-1")) {
										hasSell = true;
									} else if (GameCore.plotData.getInt("npc" + TacticScene.talkNpc.npcId + ".smith") == 1) {
										hasSmith = true;
									} else if (GameCore.plotData.getStringArray("npc" + TacticScene.talkNpc.npcId + ".battle" + GameCore.eventId).length > 1) {
										hasBattle = true;
									}
								}

								if (hasBattle) {
									TacticScene.state = 0;
									Game.openScene(7, MapState.mapId, 5, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
								} else if (hasSell) {
									TacticScene.state = 0;
									NpcTrade.start(TacticScene.talkNpc);
									Game.openScene(7, MapState.mapId, 8, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
								} else if (hasSmith) {
									TacticScene.state = 0;
									Game.openScene(7, MapState.mapId, 9, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
								} else {
									// If the NPC offers no sale, smith or battle, eventId moves
									// 7→8 or 23→24 (each also opens a scene), or 5→6 or 9→10; any
									// other value only resets TacticScene.state.
									TacticScene.state = 0;
									if (GameCore.eventId == 7) {
										GameCore.eventId = 8;
										TacticScene.state = 0;
										Game.openScene(7, MapState.mapId, 7, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
									} else if (GameCore.eventId == 5) {
										GameCore.eventId = 6;
										TacticScene.state = 0;
									} else if (GameCore.eventId == 9) {
										GameCore.eventId = 10;
										TacticScene.state = 0;
									} else if (GameCore.eventId == 23) {
										GameCore.eventId = 24;
										TacticScene.state = 0;
										Game.openScene(7, MapState.mapId, 7, -1, GameCore.party[0].tileX, GameCore.party[0].tileY);
									}
								}
								break talkEnd;
							}

						// Talk 18 reaches this check too, so it starts talk 21 at once if both
						// ritual flags are already set.
						if (talkId == 19) {
							GameCore.ritualA = true;
						} else if (talkId == 20) {
							GameCore.ritualB = true;
						}

						if (GameCore.ritualA && GameCore.ritualB) {
							TacticScene.startTalk((byte) 21);
						} else {
							TacticScene.state = 0;
						}
					}
				}
			}

			// The page is reloaded only after the press has been handled, and loadPage resets both
			// scroll values to 0 for the new segment.
			if (advancePending) {
				resetText();
				loadPage(talkKey);
				advancePending = false;
			}
		}
	}
}
