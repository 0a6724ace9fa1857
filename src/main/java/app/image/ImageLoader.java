package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader {

	private static int[][] palettes;

	private static byte[][][] imageData;

	private static int freeSlot = 0;

	/**
	 * Make space in memory to store a number of images
	 * 
	 * @param length
	 *            number of images
	 */
	protected static void initStorage(int length) {
		// Replaces any earlier storage without clearing it. Slots still allocated in the old array
		// become unreachable from here.
		imageData = new byte[length][][];
		freeSlot = 0;
	}

	/**
	 * Release all memory used
	 */
	public static void clearCache() {
		if (imageData != null) {
			for (int i = 0; i < imageData.length; i++) {
				if (imageData[i] != null) {
					for (int j = 0; j < imageData[i].length; j++) {
						imageData[i][j] = null;
					}
					imageData[i] = null;
				}
			}
			imageData = null;
		}
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++) {
				if (palettes[i] != null) {
					palettes[i] = null;
				}
			}
			palettes = null;
		}
	}

	/**
	 * Find an empty storage slot
	 */
	protected static void findFreeSlot() {
		// A result of -1 means every slot is in use.
		freeSlot = -1;

		for (int i = 0; i < imageData.length; i++) {
			if (imageData[i] == null) {

				freeSlot = i;
				break;
			}
		}
	}

	/**
	 * Clear storage slot
	 * 
	 * @param slot
	 *            number
	 */
	protected static void releaseSlot(int slot) {
		if (imageData[slot] != null) {
			for (int j = 0; j < imageData[slot].length; j++) {
				imageData[slot][j] = null;
			}
			// A null slot is what findFreeSlot treats as free.
			imageData[slot] = null;
		}
	}

	/**
	 * Load a PNG palette file. Palette is stored internally
	 * 
	 * @param fileName
	 *            PNG palette file name
	 */
	public static void loadPalette(String fileName) {
		// Prepare streams
		InputStream in = null;

		// Auxiliary vars
		int paletteIndex, index, paletteSize;
		byte totalPalettes;
		short[] color = new short[4];

		try {
			// Open file in read mode
			in = new Object().getClass().getResourceAsStream("/da/" + fileName);

			// Read total palettes
			totalPalettes = readByte(in);

			palettes = new int[totalPalettes][];

			// Read palettes
			for (paletteIndex = 0; paletteIndex < totalPalettes; paletteIndex++) {
				// Read number of entries for current palette
				byte paletteSizeByte = readByte(in);
				// If zero, then palette has 256 entries
				paletteSize = (paletteSizeByte == 0) ? 256 : paletteSizeByte;

				// Patch for unsigned byte
				paletteSize = (paletteSize < 0) ? paletteSize + 256 : paletteSize;

				palettes[paletteIndex] = new int[paletteSize];
				// Read entries
				for (index = 0; index < paletteSize; index++) {
					// Alpha defaults to opaque, and the next three reads are red, green and blue.
					// For example, 0x12, 0x34, 0x56 builds 0xFF123456.
					color[0] = 255;
					color[1] = (short) in.read();
					color[2] = (short) in.read();
					color[3] = (short) in.read();

					// Transparency: purple - 0xFF,0x00,0xFF
					if (color[1] == 0xFF && color[2] == 0x00 && color[3] == 0xFF) {
						color[0] = 0;
					}

					// Build ARGB color
					palettes[paletteIndex][index] = ((color[0] << 24) | (color[1] << 16) | (color[2] << 8) | (color[3] & 0xFF));
				}
			}
			in.close();
			in = null;

		} catch (Exception e) {
			System.out.println("LoadPlte Err: " + e.toString() + ", File Name=" + fileName);
			closeQuietly(in);
		}
	}

	/**
	 * Load images from specified file
	 * 
	 * @param fileName
	 *            File name
	 */
	public static Image[] loadImages(String fileName) {
		String fileType;

		int version;

		InputStream in = null;

		Image[] images = null;

		try {
			in = new Object().getClass().getResourceAsStream(fileName);
			System.out.println("aFileName=" + fileName);

			// Read version
			version = readInt(in);
			System.out.println("TmpVersion=" + version);

			// Read file type
			fileType = readString(in);
			System.out.println("PNGHD=" + fileType);

			// Only version 400 is decoded. Any other version, and the SEPNGDATA and SEPNGMIX
			// types, return null.
			switch (version) {
				case 400:

					if (fileType.equals("SEPNG8")) {
						// Checking PNG8 format packing
						images = loadPng8Images(fileName, in);
					} else if (fileType.equals("SEPNG24")) {
						// Checking PNG24 format packing
						images = loadPng24Images(fileName, in);
					} else if (fileType.equals("SEPNGDATA") || fileType.equals("SEPNGMIX")) {
						// These formats produce no images here

					}
					break;
			}

			// Close streams
			in.close();
			in = null;

		} catch (Exception e) {
			System.out.println("LoadImageFile Err: " + e.toString() + ", File Name=" + fileName);
			closeQuietly(in);
		}
		return images;
	}

	private static void closeQuietly(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	public static byte readByte(InputStream in) throws IOException {
		// At end of stream, read() returns -1, which casts to byte -1, the same value as 0xFF.
		int bt = in.read();
		return (byte) (bt);
	}

	public static short readUnsignedByteAsShort(InputStream in) throws IOException {
		return (short) toUnsigned(readByte(in));
	}

	public static short readShort(InputStream in) throws IOException {
		byte low = readByte(in);
		byte high = readByte(in);
		return bytesToShort(low, high);
	}

	public static int readInt(InputStream in) throws IOException {
		// Arguments are evaluated left to right, so the first byte read is the lowest.
		return bytesToInt(readByte(in), readByte(in), readByte(in), readByte(in));
	}

	/**
	 * Reads a one- or two-byte length. A first byte of 128 or more means a second byte follows.
	 * That second byte supplies bits 7 and up, and the first byte keeps only its low 7 bits.
	 * Example: 0x85, 0x03 gives 5 | 3 << 7 = 389. If the second byte is 0 or 1, it is consumed and
	 * the first byte is returned whole.
	 */
	private static int readVarInt(InputStream in) throws IOException {
		int varInt = in.read();
		if (varInt >= 128) {
			int next = in.read();
			if (next == 0 || next == 1) {
				return varInt;
			} else {
				varInt = varInt & 127 | next << 7;
			}
		}
		return varInt;
	}

	private static String readString(InputStream in) throws IOException {
		int stringLength = readVarInt(in);
		return readStringOfLength(stringLength, in);
	}

	private static String readStringOfLength(int stringLength, InputStream in) throws IOException {
		int ch;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		for (int idx = 0; idx < stringLength; idx++) {
			ch = in.read();
			// Space bytes are dropped, but they still count toward stringLength. So the type tags
			// are compared without spaces.
			if (ch != 32) {
				bs.write(ch);
			}
		}
		byte[] ba = bs.toByteArray();
		bs.reset();
		bs.close();
		return new String(ba, "UTF-8");
	}

	private static Image[] loadPng8Images(String fileName, InputStream in) {
		// Auxiliary variable
		int imagesIndex, imageDataIndex, imageDataSize, paletteIndex;

		int[] rgbData;
		short totalImages;

		Image[] images = null; // Temporary
		// variable
		int imageWidth;
		int imageHeight;
		byte flag;

		try {
			totalImages = readShort(in);
			images = new Image[totalImages];

			// Read images
			for (imagesIndex = 0; imagesIndex < totalImages; imagesIndex++) {
				// Read dimension
				imageWidth = toUnsigned(readByte(in));
				imageHeight = toUnsigned(readByte(in));

				// Palette index is kept in the upper bits of the flag
				flag = readByte(in);

				boolean processAlpha = true;
				// Bit 0 of the flag is ignored here, and the rest selects the palette. loadPalette
				// must have run first and loaded a palette at that index.
				paletteIndex = flag >> 1;
				imageDataSize = imageWidth * imageHeight;

				// Read PNG8 image data and convert it PNG8->RGB
				rgbData = new int[imageDataSize];
				for (imageDataIndex = 0; imageDataIndex < imageDataSize; imageDataIndex++) {
					// Each pixel byte is an unsigned index into the palette. A palette with fewer
					// than 256 entries needs indices below its size.
					rgbData[imageDataIndex] = palettes[paletteIndex][toUnsigned(readByte(in))];
				}
				images[imagesIndex] = Image.createRGBImage(rgbData, imageWidth, imageHeight, processAlpha);
				rgbData = null;
			}
		} catch (Exception e) {
			System.out.println("LoadPNG8File Err: " + e.toString() + ", File Name=" + fileName);
		}
		return images;
	}

	private static Image[] loadPng24Images(String fileName, InputStream in) {
		// Auxiliary variable
		int imagesIndex, imageDataIndex, imagePixelCount;

		short totalImages;
		short imageWidth;
		short imageHeight;

		int[] rgbData;

		Image[] images = null;

		byte[] bytesRGB = new byte[4];

		try {
			totalImages = readShort(in);
			System.out.println("TotalImages=" + totalImages);
			images = new Image[totalImages];

			// Read images
			for (imagesIndex = 0; imagesIndex < totalImages; imagesIndex++) {
				// Read dimension
				imageWidth = (short) toUnsigned(readByte(in));
				imageHeight = (short) toUnsigned(readByte(in));
				imagePixelCount = imageWidth * imageHeight;
				rgbData = new int[imagePixelCount];

				for (imageDataIndex = 0; imageDataIndex < imagePixelCount; imageDataIndex++) {
					bytesRGB[0] = readByte(in);
					bytesRGB[1] = readByte(in);
					bytesRGB[2] = readByte(in);
					bytesRGB[3] = readByte(in);
					// Each pixel is four bytes in the order alpha, red, green, blue. The masks
					// undo sign extension of the signed bytes.
					rgbData[imageDataIndex] = ((bytesRGB[0] << 24) & ~(0x00FFFFFF) | (bytesRGB[1] << 16) & 0x00FF0000 | (bytesRGB[2] << 8) & 0x0000FF00 | (bytesRGB[3] & 0xFF));
				}
				// Create RGB image
				images[imagesIndex] = Image.createRGBImage(rgbData, imageWidth, imageHeight, true);
				rgbData = null;
			}
		} catch (Exception e) {
			System.out.println("LoadPNG24File Err: " + e.toString() + ", File Name=" + fileName);
		}
		return images;
	}

	/**
	 * Load image data from the specified file into a free slot
	 * 
	 * @param fileName
	 *            file name
	 * @return 2 places array <br>
	 *         [0] - allocated slot, [1] - count of images
	 */
	protected static int[] loadImageIntoMemory(String fileName) {
		byte[] lengthBytes = new byte[2];
		short imageCount = 0;
		InputStream is = null;

		int[] result = new int[2];

		try {
			// Find free slot
			findFreeSlot();

			is = new Object().getClass().getResourceAsStream(fileName);

			// Read length
			lengthBytes[0] = (byte) is.read();
			lengthBytes[1] = (byte) is.read();
			// The image count is a little-endian 16-bit value.
			imageCount = (short) ((lengthBytes[1] << 8) | (lengthBytes[0] & 0xFF));

			// If no slot is free, freeSlot is -1. This store then throws, the exception is caught,
			// and result[0] comes back as -1.
			imageData[freeSlot] = new byte[imageCount][];

			for (int i = 0; i < imageCount; i++) {
				// Read PNG info: dimensions and type of palette
				byte width = (byte) is.read();
				byte height = (byte) is.read();
				byte flag = (byte) is.read();

				// Dimensions are unsigned bytes
				int length = (width & 0xFF) * (height & 0xFF) + 3;

				imageData[freeSlot][i] = new byte[length];
				imageData[freeSlot][i][0] = flag;
				imageData[freeSlot][i][1] = width;
				imageData[freeSlot][i][2] = height;
				// Read image
				for (int j = 3; j < length; j++) {
					imageData[freeSlot][i][j] = (byte) is.read();
				}
			}

			// Close streams
			is.close();

		} catch (Exception e) {
			System.out.println("LoadImageIntoMemory Err: " + e.toString() + ", File Name=" + fileName);
			closeQuietly(is);
		}

		result[0] = freeSlot;
		result[1] = imageCount;

		return result;
	}

	/**
	 * Create image by slot
	 * 
	 * @param slot
	 *            allocated slot
	 * @param imageIndex
	 *            image index
	 * @return new image
	 */
	protected static Image createImage(int slot, int imageIndex) {
		Image img = null;

		short imageWidth;
		short imageHeight;

		int[] rgbData;

		// The record holds three header bytes before the pixels, so the pixel count is the length
		// minus 3.
		rgbData = new int[imageData[slot][imageIndex].length - 3];

		int paletteIndex = 0;

		byte flag = imageData[slot][imageIndex][0];
		boolean processAlpha = true;
		paletteIndex = flag >> 1;

		// Read dimension
		imageWidth = imageData[slot][imageIndex][1];
		imageHeight = imageData[slot][imageIndex][2];

		// Positive value for unsigned byte
		imageWidth = (imageWidth < 0) ? (short) (imageWidth + 256) : imageWidth;
		imageHeight = (imageHeight < 0) ? (short) (imageHeight + 256) : imageHeight;

		// Convert to Integer for image
		for (int i = 3; i < imageData[slot][imageIndex].length; i++) {
			// Positive value for unsigned byte
			byte colorByte = imageData[slot][imageIndex][i];
			int colorIndex = (colorByte < 0) ? colorByte + 256 : colorByte;
			rgbData[i - 3] = palettes[paletteIndex][colorIndex];
		}
		return Image.createRGBImage(rgbData, imageWidth, imageHeight, processAlpha);
	}

	public static short bytesToShort(byte b0, byte b1) {
		// The first byte is the low byte. For example, 0x34, 0x12 gives 0x1234.
		return (short) ((b0 & 0xFF) | b1 << 8 & 0xFF00);
	}

	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Little-endian. The masks strip sign extension from each shifted byte.
		return (b0 & 0xFF) | b1 << 8 & 0xFF00 | b2 << 16 & 0xFF0000 | (b3 << 24) & ~(0x00FFFFFF);
	}

	public static byte[] shortToBytes(short value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0xFF);
		b[1] = (byte) ((value >> 8) & 0xFF);
		return b;
	}

	public static byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xFF);
		b[1] = (byte) ((value >> 8) & 0xFF);
		b[2] = (byte) ((value >> 16) & 0xFF);
		b[3] = (byte) ((value >> 24) & 0xFF);
		return b;
	}

	public static int toUnsigned(byte value) {
		int result = value;
		if (result < 0) {
			result += 256;
		}
		return result;
	}

	public static int toUnsigned(short value) {
		int result = value;
		if (value < 0) {
			// Maps -32768..-1 onto 32768..65535.
			result += 65536;
		}
		return result;
	}

}
