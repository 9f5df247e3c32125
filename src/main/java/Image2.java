import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image loaded from a resource, kept with its path so it can be loaded again.
 */
public class Image2 {
	public Image image;
	public String path;

	private Image2(String p, Image img) {
		path = p;
		image = img;
	}

	/** Resource paths are accepted with or without the leading slash. */
	public static Image2 load(String p) {
		// The prefix gives each file a single cache key, so "a.png" and "/a.png" share one entry.
		String res = p.startsWith("/") ? p : "/" + p;
		// Images are shared through the core's cache until the next scene change.
		Image img = (Image) GameCore.resources.get(res);
		if (img != null) {
			return new Image2(res, img);
		}
		try {
			img = Image.createImage(res);
			GameCore.resources.put(res, img);
			return new Image2(res, img);
		} catch (IOException e) {
			// A missing or unreadable image stops the game instead of yielding null.
			throw new RuntimeException("Missing image " + res);
		}
	}

	/** Drops the image; callers store the null it returns. */
	public static Image2 release(Image2 img) {
		if (img != null) {
			img.image = null;
		}
		return null;
	}

	/** Drops the pixels and reads the file again, e.g. after an equipment change. */
	public static Image2 reload(Image2 img) {
		if (img == null) {
			return null;
		}
		img.image = null;
		// Without removing the cache entry, load would hand back the old image rather than read
		// the file.
		GameCore.resources.remove(img.path);
		return load(img.path);
	}
}
