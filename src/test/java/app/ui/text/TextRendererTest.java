/*
 * Lays text out with TextRenderer in a 60-pixel width and three-line height, paints the current
 * page onto white, and measures the ink in each line band to check wrapping, paging and markup.
 * The paint helper reads the whole image once and scans each band of getLineHeight rows for
 * non-white pixels, so a band without text reports -1.
 */
package app.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class TextRendererTest {

	/**
	 * Wrap width given to drawText; the painted image is twice as wide, so ink past the wrap would
	 * be seen.
	 */
	private static final int WIDTH = 60;

	private final Font font = Font.getFont(0, 0, 8);

	/** Paints the current page in black on white; returns the rightmost inked column of each line band (-1: none). */
	private int[] paint(TextRenderer renderer, int lines) {
		int lineHeight = renderer.getLineHeight();
		// Twice the wrap width across and one band per requested line down, so text past the width
		// or a line below the page would both be found.
		Image image = Image.createImage(WIDTH * 2, lineHeight * lines);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		renderer.paintText(g, 0, 0);
		int[] rightmost = new int[lines];
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int l = 0; l < lines; l++) {
			rightmost[l] = -1;
			for (int y = l * lineHeight; y < (l + 1) * lineHeight; y++)
				for (int x = 0; x < image.getWidth(); x++)
					if ((rgb[y * image.getWidth() + x] & 0xffffff) != 0xffffff)
						rightmost[l] = Math.max(rightmost[l], x);
		}
		return rightmost;
	}

	@Test
	public void wrapsWithinTheWidthAndPagesForwardAndBack() {
		TextRenderer renderer = new TextRenderer(font, 0, 0);
		TextRenderer.configure(new int[] { 0xffffff, 0xff0000 });
		assertTrue(renderer.isEmpty());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("WWW");
		// 120 W characters cannot fit in 60 pixels on one line, so they wrap past three lines and
		// need more than one page.
		renderer.drawText(text.toString(), WIDTH, renderer.getLineHeight() * 3, false, 0, 0);
		assertFalse(renderer.isEmpty());
		int pages = renderer.getPageCount();
		assertTrue(pages > 1);
		// Pages count from 1.
		assertEquals(1, renderer.getPage());
		assertFalse(renderer.hasPrev());
		assertTrue(renderer.hasMorePages());

		int[] rightmost = paint(renderer, 4);
		for (int l = 0; l < 3; l++) {
			assertTrue("line " + l + " inked", rightmost[l] >= 0);
			assertTrue("line " + l + " within width", rightmost[l] < WIDTH);
		}
		// The fourth band has no ink, showing the page stops after three lines.
		assertEquals("only three lines per page", -1, rightmost[3]);

		renderer.scrollDown();
		assertEquals(2, renderer.getPage());
		assertTrue(renderer.hasPrev());
		// Two steps up from page 2 stay on page 1, so scrollUp does not wrap to the last page.
		renderer.scrollUp();
		renderer.scrollUp();
		assertEquals(1, renderer.getPage());
		for (int p = 1; p < pages; p++)
			renderer.scrollDown();
		assertEquals(pages, renderer.getPage());
		assertFalse(renderer.hasMorePages());
		// Scrolling down from the last page wraps back to page 1.
		renderer.scrollDown();
		assertEquals(1, renderer.getPage());

		renderer.reset();
		assertTrue(renderer.isEmpty());
		assertEquals(1, renderer.getPage());
	}

	@Test
	public void lineBreakMarkupStartsANewLineAndColourMarkupIsNotDrawn() {
		TextRenderer renderer = new TextRenderer(font, 0, 0);
		TextRenderer.configure(new int[] { 0x000000, 0xff0000 });
		renderer.drawText("AB#r#c1CD", WIDTH, renderer.getLineHeight() * 3, false, 0, 0);
		assertEquals(1, renderer.getPageCount());
		int[] rightmost = paint(renderer, 3);
		assertTrue(rightmost[0] >= 0 && rightmost[0] < font.stringWidth("AB"));
		assertTrue(rightmost[1] >= 0 && rightmost[1] < font.stringWidth("CD"));
		assertEquals(-1, rightmost[2]);
	}
}
