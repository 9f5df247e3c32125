import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UTF-8 table of key=value lines; lists are comma-separated, lines starting with # are
 * comments. A missing key gives null, -1, {-1} or {"-1"}.
 */
public class TextFile {
	private Hashtable table = new Hashtable();

	public TextFile(String path) {
		// "skill.txt" and "/skill.txt" name the same resource at the classpath root.
		String res = path.startsWith("/") ? path : "/" + path;
		InputStream in = TextFile.class.getResourceAsStream(res);
		// A missing file leaves the table empty, so every lookup gives its missing-key default.
		if (in == null) {
			System.out.println("TextFile: missing " + res);
			return;
		}
		String text;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			// Decoded only once all bytes are in, so a multi-byte character split across two
			// 1024-byte reads stays whole.
			text = new String(buf.toByteArray(), "UTF-8");
		} catch (IOException e) {
			System.out.println("TextFile: cannot read " + res);
			return;
		}
		// A byte order mark at the start is skipped.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim also drops the carriage return of CRLF line ends.
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int eq = line.indexOf('=');
			// Lines with no '=' or an empty key are skipped. Only the first '=' splits, so a value
			// may hold '='; a repeated key keeps its last value.
			if (eq <= 0) {
				continue;
			}
			table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public String get(String key) {
		return (String) table.get(key);
	}

	public int getInt(String key) {
		String v = get(key);
		// A stored -1, a missing key and non-numeric text all give -1.
		return v == null ? -1 : parse(v);
	}

	/** A fresh array each call, so callers may keep and change it. */
	public int[] getInts(String key) {
		String[] parts = getStringArray(key);
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = parse(parts[i]);
		}
		return out;
	}

	/** A number, or -1 for text that is not one. */
	private static int parse(String v) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String[] getStringArray(String key) {
		String v = get(key);
		if (v == null) {
			// So getInts on a missing key gives {-1}.
			return new String[] { "-1" };
		}
		Vector parts = new Vector();
		int start = 0;
		while (true) {
			// "a,,b" gives three parts with an empty middle one; an empty value gives {""}.
			int comma = v.indexOf(',', start);
			if (comma < 0) {
				parts.addElement(v.substring(start).trim());
				break;
			}
			parts.addElement(v.substring(start, comma).trim());
			start = comma + 1;
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/** Loads the image whose file name is the value of key; null when the key is missing. */
	public Image2 getImage(String key) {
		String v = get(key);
		if (v == null) {
			return null;
		}
		return Image2.load(v);
	}
}
