import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Holds the entries of one .pak file in memory. A pak holds an int count, then per entry a UTF
 * name, an int length and that many bytes.
 */
public class ResourceLoader {
	private static String current;
	private static Hashtable entries;

	/** Reads the pak from the class path and makes it current. */
	public static synchronized void load(String pak) throws Exception {
		DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(pak));
		Hashtable read = new Hashtable();
		for (int count = in.readInt(); count > 0; count--) {
			String name = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			read.put(name, data);
		}
		in.close();
		entries = read;
		current = pak;
	}

	/** Returns the named entry of the current pak, reading it again if it was released. */
	public static synchronized byte[] readBytes(String name) throws Exception {
		if (entries == null)
			load(current);
		byte[] data = (byte[]) entries.get(name);
		if (data == null)
			throw new Exception("no " + name + " in " + current);
		return data;
	}

	/** Frees the loaded bytes; the pak stays current. */
	public static synchronized void release() {
		entries = null;
	}
}
