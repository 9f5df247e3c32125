/**
 * Key events of one frame as a bit set. Keys: 0 left soft, 1 right soft, 2 fire, 3 up, 4 down,
 * 5 left, 6 right. GameCore fills one Input with the keys pressed this frame and one with the
 * keys released this frame; both are replaced at the next frame.
 */
public class Input {
	/** One bit per key number. */
	public int bits;

	public boolean isPressed(int k) {
		// Key k is bit value 1 << k; up (key 3) is 8.
		return (bits & (1 << k)) != 0;
	}
}
