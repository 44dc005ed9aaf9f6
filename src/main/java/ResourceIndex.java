/*
 * Looks up named resources through an index read from /res0 at construction. Each index entry
 * gives a pack number, a byte offset and a length. readBytes opens /res plus the pack number,
 * skips to the offset, and reads exactly that many bytes. readImage decodes those bytes as an
 * image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceIndex {

	private String names[];
	private byte packIds[];
	private short lengths[];
	private int offsets[], entryCount;



	public ResourceIndex() {
		loadIndex();
	}

	private void loadIndex() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res0"));
			byte[] sb = new byte[256];

			// The first two bytes are skipped. A one-byte count of entries follows them.
			in.readShort();

			this.entryCount = in.readUnsignedByte();
			this.names = new String[this.entryCount];
			this.packIds = new byte[this.entryCount];
			this.lengths = new short[this.entryCount];
			this.offsets = new int[this.entryCount];

			for (int i = 0; i < this.entryCount; i++) {
				int nameLength = in.readUnsignedByte();
				// A name length is one unsigned byte, so at most 255 bytes, which always fits the
				// 256-byte buffer.
				in.readFully(sb, 0, nameLength);
				this.names[i] = new String(sb, 0, nameLength);
				this.packIds[i] = (byte) in.readUnsignedByte();
				this.lengths[i] = in.readShort();
				this.offsets[i] = in.readInt();
			}

			in.close();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Linear search by exact name. A duplicate name resolves to its first entry.
	 */
	private int indexOf(String name) {
		for (int i = 0; i < this.entryCount; i++) {
			if (this.names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public final byte[] readBytes(String id) {
		try {
			// An unknown id gives -1, and the failing array access is caught below, so the method
			// returns null.
			int pos = indexOf(id);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res" + this.packIds[pos]));
			in.skipBytes(this.offsets[pos]);
			byte[] bytes = new byte[this.lengths[pos]];
			in.readFully(bytes);
			in.close();
			System.gc();
			return bytes;
		} catch (Exception ex) {
			return null;
		}
	}

	public final Image readImage(String id) {
		byte[] bytes = readBytes(id);
		return Image.createImage(bytes, 0, bytes.length);
	}
}
