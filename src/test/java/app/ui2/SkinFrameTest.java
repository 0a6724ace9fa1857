package app.ui2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class SkinFrameTest {

	static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

	// /skin.bin: frame 0 = image 1 at the top left, a green line under the top edge, image 0 tiled in the centre;
	// frames 1 and 2 filled grey and yellow; frame 3 = image 0 on the four edges, no corners;
	// 3 tab pages 4x4 on frames 1 (selected 2), labelled by images 2-4
	@Test
	public void drawsFramesAndTabPages() throws Exception {
		Image[] images = { square(3, RED), square(2, BLUE), square(1, BLACK), square(1, BLACK), square(1, BLACK) };
		SkinFrame skin = new SkinFrame(images, "/skin.bin");
		Image image = Image.createImage(12, 12);
		skin.drawFrame(image.getGraphics(), 0, 0, 0, 8, 8);
		// Image 1 is a blue 2 x 2 at the top left and covers (1,1).
		assertEquals(BLUE, pixel(image, 1, 1));
		assertEquals(GREEN, pixel(image, 4, 0));
		assertEquals(RED, pixel(image, 4, 4));
		assertEquals(RED, pixel(image, 7, 7));
		// The red 3 x 3 tiles start at 2 and run to 8, so the last one is cut at the frame edge
		// and row 8 stays white.
		assertEquals(WHITE, pixel(image, 7, 8)); // the last tile, partial both ways, stops at the frame

		image = Image.createImage(12, 4);
		// Three 4-wide pages across 12 pixels: 0 to 3 grey, 4 to 7 yellow as the selected page 1,
		// 8 to 11 grey. A black label lies on the selected page.
		skin.drawTapPages(image.getGraphics(), 1, 0, 0, 12);
		assertEquals(0xFF808080, pixel(image, 1, 2));
		assertEquals(0xFFFFFF00, pixel(image, 5, 2));
		assertEquals(BLACK, pixel(image, 6, 0));
		assertEquals(0xFF808080, pixel(image, 9, 2));
	}

	@Test
	public void drawsImageEdgesWithoutCornerImages() throws Exception {
		Image[] images = { square(3, RED), square(2, BLUE), square(1, BLACK), square(1, BLACK), square(1, BLACK) };
		SkinFrame skin = new SkinFrame(images, "/skin.bin");
		Image image = Image.createImage(8, 8);
		skin.drawFrameParts(image.getGraphics(), 3, 0, 0, 6, 6);
		assertEquals(RED, pixel(image, 0, 0)); // the edges run into the empty corners
		assertEquals(RED, pixel(image, 5, 0));
		assertEquals(RED, pixel(image, 0, 5));
	}

	/**
	 * Built with alpha, so each colour keeps the alpha byte it is given.
	 */
	static Image square(int size, int color) {
		int[] rgb = new int[size * size];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = color;
		}
		return Image.createRGBImage(rgb, size, size, true);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
