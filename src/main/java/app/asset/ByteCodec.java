package app.asset;

import app.image.ImageLoader;

public class ByteCodec {

	public static final byte opaqueAlpha = (byte) 0xFF;

	public static short toShort(byte b0, byte b1) {
		return ImageLoader.bytesToShort(b0, b1);
	}

	public static int toInt(byte b0, byte b1, byte b2, byte b3) {
		return ImageLoader.bytesToInt(b0, b1, b2, b3);
	}

	public static int decodeIndex(byte b) {
		return ImageLoader.toUnsigned(b);
	}

	public static int[] fillPixels(int[] px, int size, int value) {
		for (int i = 0; i < size; i++) {
			px[i] = value;
		}
		return px;
	}
}
