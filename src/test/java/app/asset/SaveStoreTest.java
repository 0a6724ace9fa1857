/*
 * Checks two asset helpers under the emulator: a record written as int, short and byte is saved
 * and read back in the same order with its negative values intact, and the pack "/pack24.dat"
 * yields two images of the expected sizes.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class SaveStoreTest {

	@Test
	public void writesARecordAndReadsItBack() {
		SaveStore.create("test", 7);
		SaveStore.writeInt(-123456);
		SaveStore.writeShort((short) -2);
		SaveStore.writeByte((byte) 9);
		SaveStore.save();
		assertTrue(SaveStore.load("test"));
		assertEquals(-123456, SaveStore.readInt());
		assertEquals(-2, SaveStore.readShort());
		assertEquals(9, SaveStore.readByte());
	}

	@Test
	public void loadsAPackOfImages() {
		Image[] images = app.image.ImageLoader.loadImages("/pack24.dat");
		assertEquals(2, images.length);
		assertEquals(2, images[0].getWidth());
		assertEquals(3, images[1].getHeight());
		int[] rgb = new int[1];
		// With a scan length of 1 this reads only the top-left pixel of the second image, which
		// must be opaque blue.
		images[1].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF0000FF, rgb[0]);
	}
}
