/*
 * Decodes images from resource data in two layouts: a tagged list of frames made of raw ARGB
 * pixels, and a single encoded image stored as two swapped segments. loadImages and loadImage
 * close their reader in a finally block, while readImages and readImage read from a reader the
 * caller has already positioned.
 */
package app.asset;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.ui.GraphicsUtil;

public class ImageLoader {

	static final short frameLimit = 10;

	/**
	 * Returns null when the tag is not SEPNG24 or when the frame count is not positive.
	 */
	public static Image[] loadImages(String name) throws IOException {
		ResourceReader r = null;
		Image[] images = null;
		r = new ResourceReader(name);
		try {
			String type = r.readLengthPrefixedString();
			System.out.println(type);
			if (type.equals("SEPNG24")) {
				images = readImages(r);
			}
		} finally {
			r.close();
			r = null;
		}
		return images;
	}

	public static Image readImage(ResourceReader r) throws IOException {
		int width = r.readUnsignedByte();
		width = app.image.ImageLoader.toUnsigned((byte) width);
		int height = r.readUnsignedByte();
		height = app.image.ImageLoader.toUnsigned((byte) height);
		// Each pixel takes four bytes in alpha, red, green, blue order, so a 2 by 3 image reads 24
		// bytes after its two size bytes.
		int count = width * height;
		int[] rgba = new int[count];
		byte alpha, red, green, blue;
		for (int i = 0; i < count; i++) {
			alpha = (byte) r.readUnsignedByte();
			red = (byte) r.readUnsignedByte();
			green = (byte) r.readUnsignedByte();
			blue = (byte) r.readUnsignedByte();
			rgba[i] = GraphicsUtil.argb(alpha, red, green, blue);
		}
		Image image = Image.createRGBImage(rgba, width, height, true);
		rgba = null;
		return image;
	}

	public static Image[] readImages(ResourceReader r) throws IOException {
		Image[] frames = null;
		short frameCount = r.readShort();
		if (frameCount > 0) {
			frames = new Image[frameCount];
			for (int i = 0; i < frameCount; i++) {
				frames[i] = readImage(r);
			}
		}
		return frames;
	}

	// Header "sepng\n", then two segment lengths; the second segment is stored first in the file.
	public static Image loadImage(String name) throws IOException {
		ResourceReader r = new ResourceReader(name);
		Image image = null;
		byte[] buf;
		try {
			// The && checks stop at the first mismatched byte, and the method then returns null
			// without reading the segment lengths.
			if (r.readUnsignedByte() == 's' && r.readUnsignedByte() == 'e' && r.readUnsignedByte() == 'p'
					&& r.readUnsignedByte() == 'n' && r.readUnsignedByte() == 'g'
					&& 10 == r.readUnsignedByte()) {
				int sc = r.readInt();
				int oc = r.readInt();
				// The first read fills the buffer from offset sc and the second from 0; with sc 3
				// and oc 5, the first five bytes read land at positions 3 to 7.
				buf = new byte[sc + oc];
				r.readBytes(buf, sc, oc);
				r.readBytes(buf, 0, sc);
				image = Image.createImage(buf, 0, sc + oc);
				buf = null;
			}
		} finally {
			r.close();
			r = null;
		}
		return image;
	}

}
