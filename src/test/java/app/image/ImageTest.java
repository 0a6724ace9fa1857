package app.image;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class ImageTest {

	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

	// sprite "cl": frame k shows image k (red, green); action 0 shows frame 0 at step 0 and frame 1 at step 1.
	// cloth list: sprite 7; its cloth data: part 0 style 0 is "cl", action 0 uses action 0 of the part
	@Test
	public void clothPartDrawsTheFrameOfItsStep() {
		new TileMap(16, 16, 4, true);
		SpriteManager.initSprites(4, 0);
		SpriteManager.loadClothSpriteList("cl.lst");
		SpriteManager.loadClothData("cl.cd");
		SpriteManager.setClothParts(7, new byte[] { 2 });
		SpriteManager.changeCloth((short) 7, new byte[] { 0 });
		Image image = Image.createImage(16, 16);
		// Step 1 draws frame 1, the green one; (5,5) lies inside the image drawn at (4,4).
		SpriteManager.drawClothPart(image.getGraphics(), (byte) 0, (byte) 0, 4, 4, 0, 1, false);
		assertEquals(GREEN, pixel(image, 5, 5));
		SpriteManager.destroyCloth();
		// After destroyCloth sprite 7 is no longer found.
		assertEquals(-1, SpriteManager.findClothIndex((short) 7));
	}

	@Test
	public void shadowRecoloursTheFrameOfItsStep() {
		new TileMap(16, 16, 4, true);
		SpriteManager.initSprites(4, 0);
		SpriteManager.loadCharacter((short) 1, "cl", 0);
		// Frame 1 is green; the checked pixel is neither frame's own colour, so only a recoloured
		// shadow passes.
		SpriteManager.initShadows(4, new int[] { 0xFF00FF00 }, new int[] { 0xFF }, new int[] { 0 }, new int[] { 2 });
		SpriteManager.addShadow(4, 4, (byte) 0, (short) 1, false);
		Image image = Image.createImage(16, 16);
		SpriteManager.drawShadows(image.getGraphics());
		SpriteManager.destroyShadows();
		assertEquals(0xFF00FFFF, pixel(image, 5, 5));
	}

	// cloth list "cl2": sprites 7 and 8; cl8.cd is cl.cd for sprite 8
	@Test
	public void clothDataOfASecondSpriteKeepsTheFirst() {
		new TileMap(16, 16, 4, true);
		SpriteManager.initSprites(4, 0);
		SpriteManager.loadClothSpriteList("cl2.lst");
		SpriteManager.loadClothData("cl.cd");
		// Loading sprite 8's data after sprite 7's must leave sprite 7's in place, so it still
		// draws green.
		SpriteManager.loadClothData("cl8.cd");
		SpriteManager.setClothParts(7, new byte[] { 2 });
		SpriteManager.changeCloth((short) 7, new byte[] { 0 });
		Image image = Image.createImage(16, 16);
		SpriteManager.drawClothPart(image.getGraphics(), (byte) 0, (byte) 0, 4, 4, 0, 1, false);
		assertEquals(GREEN, pixel(image, 5, 5));
	}

	@Test
	public void spriteFoundByNameBehindAFreeSlot() {
		SpriteManager.initSprites(4, 0);
		// Loaded into slot 1 with slot 0 left free; the search by name must go past the free slot.
		SpriteManager.loadCharacter((short) 1, "cl", 1);
		assertEquals(1, SpriteManager.findSpriteIndex("cl"));
	}

	@Test
	public void bandKeepsTwentyEntriesSortedByY() {
		LayerGrid grid = new LayerGrid(1, 20, 100, 100);
		for (int i = 0; i < 20; i++) {
			// Y falls from 50 to 31, so each entry goes before the last and the ids read back 19
			// down to 0.
			grid.insertSorted(true, (byte) 0, (short) i, (short) 0, (short) (50 - i), (short) 0, (byte) 0, false, (byte) -1, (byte) -1, (short) 0);
		}
		for (int j = 0; j < 20; j++) {
			assertEquals(19 - j, grid.getIdAt(0, j));
		}
	}

	// map "t": 2x2 tiles of 4 pixels laid out 1 2 / 2 1; tile 1 is red, tile 2 green
	@Test
	public void mapLoadedByNameShowsAndChangesItsTiles() {
		new TileMap(8, 8, 4, false);
		TileMap.loadMap("t.map");
		// Tiles are looked up by pixel: (5,1) is row 0, column 1, tile 2. After the set, row 0,
		// column 0 is 2 as well.
		assertEquals(2, TileMap.getTileId(0, 5, 1));
		TileMap.setTile(0, 0, 0, (byte) 2);
		assertEquals(2, TileMap.getTileId(0, 1, 1));
		Image image = Image.createImage(8, 8);
		TileMap.paint(image.getGraphics());
		// (1,1) and (1,5) are tile 2, green; (5,5) is row 1, column 1, still tile 1, red.
		assertEquals(GREEN, pixel(image, 1, 1));
		assertEquals(GREEN, pixel(image, 1, 5));
		assertEquals(RED, pixel(image, 5, 5));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	// band 3 of 4 in a 250-pixel view holds y 186 to 249
	@Test
	public void lowestBandTakesTheLastPixelRows() {
		// 250 / 4 = 62 rows a band, so bands start at 0, 62, 124 and 186. The last band also takes
		// the 2 leftover rows.
		LayerGrid grid = new LayerGrid(4, 1, 100, 250);
		grid.insertSorted(false, (byte) 0, (short) 7, (short) 0, (short) 249, (short) 0, (byte) 0, false, (byte) -1, (byte) -1, (short) 0);
		// getCount gives the last index, not the size: 0 here is one entry, as 1 is two entries
		// below.
		assertEquals(0, grid.getCount(3));
	}

	@Test
	public void fullBandKeepsItsEntries() {
		// A band of two entries is given three; the third is dropped, and the first two stay
		// sorted by y (id 1 at 49 before id 0 at 50).
		LayerGrid grid = new LayerGrid(1, 2, 100, 100);
		for (int i = 0; i < 3; i++) {
			grid.insertSorted(true, (byte) 0, (short) i, (short) 0, (short) (50 - i), (short) 0, (byte) 0, false, (byte) -1, (byte) -1, (short) 0);
		}
		assertEquals(1, grid.getCount(0));
		assertEquals(1, grid.getIdAt(0, 0));
		assertEquals(0, grid.getIdAt(0, 1));
	}

	// map "w": 2 rows of 3 tiles as in "t"; layer 0 is tile 1 everywhere, layer 1 tile 2 at row 0, column 0.
	// A 4x8 view shows column 0; the buffer holds columns 0 and 1.
	@Test
	public void clearedTileShowsTheLayerUnderIt() {
		// Clearing layer 1's tile at row 0, column 0 must uncover the red layer 0.
		Image image = paintW(false, 1, 0, 0, 0);
		assertEquals(RED, pixel(image, 1, 1));
	}

	@Test
	public void tileOutsideTheBufferLeavesTheViewAlone() {
		// Column 2 lies outside the buffered columns 0 and 1, so row 1, column 0 stays red.
		Image image = paintW(false, 0, 1, 2, 2);
		assertEquals(RED, pixel(image, 1, 5));
	}

	@Test
	public void tileSetInDirectDrawIsPainted() {
		// In direct draw the tile set at row 1, column 0 must show at once as green.
		Image image = paintW(true, 0, 1, 0, 2);
		assertEquals(GREEN, pixel(image, 1, 5));
	}

	/**
	 * A 4 x 8 view of 4-pixel tiles: one column, two rows. A new TileMap is built for each call.
	 */
	static Image paintW(boolean direct, int layer, int row, int col, int id) {
		new TileMap(4, 8, 4, direct);
		TileMap.loadMap("w.map");
		TileMap.setTile(layer, row, col, (byte) id);
		Image image = Image.createImage(4, 8);
		TileMap.paint(image.getGraphics());
		return image;
	}
}
