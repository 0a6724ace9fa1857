package app.asset;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

	private InputStream s;

	public ResourceReader(String path) {
		s = path.getClass().getResourceAsStream(path);
	}

	public static void prepare() {

	}

	public void close() throws IOException {
		s.close();
		s = null;
	}

	public void skip(int count) throws IOException {
		s.skip(count);
	}

	public int readUnsignedByte() throws IOException {
		int data = s.read();
		if (data < 0) {
			throw new EOFException();
		}
		return data;
	}

	public short readShort() throws IOException {
		int a = readUnsignedByte() & 0xff;
		int b = readUnsignedByte() & 0xff;
		// Little-endian: the bytes 0x34, 0x12 give 0x1234.
		return (short) (a | (b << 8));
	}

	public int readInt() throws IOException {
		int a = readUnsignedByte() & 0xff;
		int b = readUnsignedByte() & 0xff;
		int c = readUnsignedByte() & 0xff;
		int d = readUnsignedByte() & 0xff;
		return a | (b << 8) | (c << 16) | (d << 24);
	}

	public InputStream getStream() {
		return s;
	}

	public void readBytes(byte[] b, int off, int len) throws IOException {
		new DataInputStream(s).readFully(b, off, len);
	}

	// Reads the entry count, looks up the entry's offset in the table and skips to its string.
	public String readEntry(int index) throws IOException {
		// The count is read only to move past it. Offsets in the table count from the start of the
		// count, hence the -2. pos is the number of table bytes already consumed. For index 2 and
		// offset 30: skip 8, read 4, then skip 28-12=16.
		short count = readShort();
		this.skip(index * 4);
		int offset = readInt();
		offset -= 2;
		int pos = (4 * index + 4);
		int len = offset - pos;
		this.skip(len);
		String name;
		name = readLengthPrefixedString();
		return name;
	}

	public String readString(int len) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < len; i++) {
			int data = readUnsignedByte();
			// Spaces are dropped, so len counts bytes read, not characters kept.
			if (data != 32) {
				bos.write(data);
			}
		}
		byte b[] = bos.toByteArray();
		bos.reset();
		bos.close();
		bos = null;
		return new String(b, "UTF-8");
	}

	/**
	 * A byte below 128 is the value itself. Otherwise a second byte decides: 0 gives the first
	 * byte as signed, 1 gives it as 128..255, and any other value v gives v<<7 | low seven bits.
	 * For example 0x85, 0x02 gives 261.
	 */
	public int readVarInt() throws IOException {
		int len = 0;
		int temp = 0;
		temp = readUnsignedByte();
		if (temp >= 128) {
			len = readUnsignedByte();
			if (len == 0) {
				len = temp;
				len = (byte) len;
			} else if (len == 1) {
				len = temp;
			} else {
				len = (len << 7 | temp & 0x7f);
			}
		} else {
			len = temp;
		}
		return len;
	}

	public String readLengthPrefixedString() throws IOException {
		return readString(readVarInt());
	}
}
