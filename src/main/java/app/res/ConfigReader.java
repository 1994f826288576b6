/*
 * Parses a resource into a table of key-to-string pairs and converts values when asked. Each line
 * is trimmed. A line is skipped if it starts with # or has no = after its first character. A
 * repeated key keeps its last value. The numeric getters parse the string again on each call.
 */
package app.res;

import java.util.Hashtable;
import java.util.Vector;

// key=value lines; a missing key gives -911
public class ConfigReader {
	private Hashtable values = new Hashtable();

	public ConfigReader(String path) {
		this(ResourceLoader.load(path));
	}

	public ConfigReader(byte[] data) {
		// A null resource leaves the table empty, so every lookup misses.
		if (data == null) {
			return;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform's default encoding if UTF-8 is not supported.
			text = new String(data);
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#")) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	public int getInt(String key) {
		String s = getString(key);
		// A value that is present but not numeric throws NumberFormatException.
		return s == null ? -911 : Integer.parseInt(s);
	}

	public long getLong(String key) {
		String s = getString(key);
		return s == null ? -911L : Long.parseLong(s);
	}

	public int[] getIntArray(String key) {
		long[] l = getLongArray(key);
		if (l == null) {
			return null;
		}
		int[] r = new int[l.length];
		for (int i = 0; i < l.length; i++) {
			// The cast keeps only the low 32 bits.
			r[i] = (int) l[i];
		}
		return r;
	}

	public long[] getLongArray(String key) {
		String s = getString(key);
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		// Using <= lets the loop take the text after the last comma; empty parts are dropped, so
		// "1,,2," gives [1, 2].
		while (start <= s.length()) {
			int end = s.indexOf(',', start);
			if (end < 0) {
				end = s.length();
			}
			String part = s.substring(start, end).trim();
			if (part.length() > 0) {
				parts.addElement(part);
			}
			start = end + 1;
		}
		long[] r = new long[parts.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = Long.parseLong((String) parts.elementAt(i));
		}
		return r;
	}
}
