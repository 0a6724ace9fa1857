package app.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class BitmapFontTest {

	// glyphs 0 blue, 1 green, 2 red, row 0 = glyphs 2 and 0; digit k of /num0.dat is blue 10+20k, '-' yellow
	@Test
	public void drawsGlyphRowsTextAndNumbers() throws Exception {
		BitmapFont.load("/font.dat", "/font.tbl");
		BitmapFont.loadFrames("-", "/num", 1);
		Image image = Image.createImage(8, 3);
		Graphics g = image.getGraphics();
		BitmapFont.drawGlyphs(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Returns the number of characters drawn: three for "7-1".
		assertEquals(3, BitmapFont.drawText(g, 0, "7-1", 0, 1, Graphics.TOP | Graphics.LEFT));
		BitmapFont.drawNumber(g, 0, 40, 8, 2, Graphics.TOP | Graphics.RIGHT);
		assertEquals(0xFFFF0000, pixel(image, 0, 0)); // row 0: glyph 2, then glyph 0
		assertEquals(0xFF0000FF, pixel(image, 1, 0));
		// Digit 7 is blue 10 + 20 * 7 = 150, and digit 1 is 30.
		assertEquals(0xFF000000 | 150, pixel(image, 0, 1)); // "7-1"
		assertEquals(0xFFFFFF00, pixel(image, 1, 1));
		assertEquals(0xFF000000 | 30, pixel(image, 2, 1));
		// 40 right-aligned at x 8 puts 4 in column 6 (90) and 0 in column 7 (10).
		assertEquals(0xFF000000 | 90, pixel(image, 6, 2)); // 40, right-aligned at 8
		assertEquals(0xFF000000 | 10, pixel(image, 7, 2));
	}

	// GraphicsUtil's pixel buffer: half alpha on a half-transparent pixel and on a plain RGB colour; a quarter-turned capture
	@Test
	public void drawsTranslucentAndRotatedBuffers() throws Exception {
		// Alpha 0x80 taken at 128 of 256 gives 0x40; a colour without alpha gets 0x80.
		assertEquals(0x40FF0000, GraphicsUtil.applyAlpha(0x80FF0000, 128));
		GraphicsUtil.initBuffer(0x0000FF, 2, 2, 128);
		assertEquals(0x800000FF, pixel(GraphicsUtil.createBufferImage(), 1, 1));
		Image image = Image.createImage(2, 2);
		GraphicsUtil.captureImage(Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false), 0, 0, 2, 1, 255, 5);
		GraphicsUtil.drawBufferAt(image.getGraphics(), 0, 0, 0);
		assertEquals(0xFFFF0000, pixel(image, 0, 0)); // turned a quarter: red above blue
		assertEquals(0xFF0000FF, pixel(image, 0, 1));
		// The 2 x 1 capture turned a quarter is 1 wide, so column 1 keeps the image's starting
		// white.
		assertEquals(0xFFFFFFFF, pixel(image, 1, 0));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
