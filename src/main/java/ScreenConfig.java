/**
 * Holds global sound, effect, screen, offset and cursor settings; the static block reads a wide
 * CJK glyph width and line height from GameCore's font.
 */
public class ScreenConfig {
	public static boolean soundEnabled = true;
	public static boolean effectsEnabled = true;

	public static int screenWidth;
	public static int screenHeight;

	public static int chineseCharWidth;
	public static int fontHeight;

	public static int offsetX;
	public static int offsetY;

	public static int cursorX;
	public static int cursorY;

	static {
		chineseCharWidth = GameCore.font.charWidth('中');
		fontHeight = GameCore.font.getHeight();
	}
}
