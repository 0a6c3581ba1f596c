package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Header {
	private String signature;
	private String format;
	public String title;
	private String author;
	private int flags;
	private Screen[] screens;
	private ObjectInfo[] entries;
	public String footer;


	/**
	 * A read failure is rethrown, so a cut header is never taken for a whole one.
	 */
	public final void read(DataInputStream dis) {
		try {
			signature = dis.readUTF();
			format = dis.readUTF();
			title = dis.readUTF();
			author = dis.readUTF();
			flags = dis.readInt();
			screens = new Screen[0];

			// The entry count is one unsigned byte, so at most 255 entries are read.
			final int entryCount = dis.readUnsignedByte();
			entries = new ObjectInfo[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entries[i] = new ObjectInfo();
				entries[i].read(dis);
			}
			footer = dis.readUTF();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
