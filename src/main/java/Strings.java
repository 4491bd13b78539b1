import java.io.DataInputStream;

/**
 * The string table. The file holds a short count, then that many UTF strings. Placeholders are
 * written {0}, {1} and so on, numbered after the values given to get.
 */
public class Strings {
	private static String[] table;

	public static void load(String res) throws Exception {
		DataInputStream in = new DataInputStream(Strings.class.getResourceAsStream(res));
		String[] read = new String[in.readShort()];
		for (int i = 0; i < read.length; i++)
			read[i] = in.readUTF();
		in.close();
		table = read;
	}

	public static String get(int n) {
		return table[n];
	}

	/** Returns entry n with each {i} replaced by values[i]. */
	public static String get(int n, String[] values) {
		String text = table[n];
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			int value = i + 2 < text.length() && text.charAt(i) == '{' && text.charAt(i + 2) == '}'
					? text.charAt(i + 1) - '0' : -1;
			if (value >= 0 && value < values.length) {
				out.append(values[value]);
				i += 2;
			} else
				out.append(text.charAt(i));
		}
		return out.toString();
	}
}
