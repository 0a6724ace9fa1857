/*
 * Keeps a layered byte tile map in static state, loads it with its tileset, tile images, placed
 * objects and scene regions from resources, and paints the visible part. Loading runs loadMap or
 * loadScene, then readMapName or loadMapFiles, then releaseTiles, loadTileImages and loadTileset,
 * then loadMapData and scrollToTile, so the tileset's size, mirror table and tileUsed marks exist
 * before the map bytes are read. Scrolling sets offsetX and offsetY, which applyScroll clamps to
 * the map. paint either draws every visible tile each frame or, in buffered mode, copies a
 * wrapping tile-grid image that shiftBuffer refreshes one row or column at a time. Every field is
 * static, so the constructor must run before loading or painting, and all instances share one map.
 */
package app.image;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Map tile row and column the buffer was last drawn for; paintBuffered compares the current
     * top-left tile with these to decide whether shiftBuffer must redraw a strip.
     */
    private static int lastRow = 0;
    private static int lastCol = 0;
    /**
     * Map height and width in tiles, copied from the layer array after each load; they bound every
     * draw loop and the scroll clamp.
     */
    private static int rowCount = 0;
    private static int colCount = 0;
    /**
     * Top-left visible tile and the pixel fraction into it, recomputed on each paintBuffered call.
     */
    private static int tileCol = 0;
    private static int tileRow = 0;
    private static int pixelOffsetX = 0;

    private static int pixelOffsetY = 0;
    private static int layerCount = 0;
    /**
     * Scratch tile id shared by all drawing methods; a short, so the unsigned value of a stored
     * byte (0 to 255) fits.
     */
    private static short tileId = 0;

    /**
     * Off-screen image of tilesWide by tilesHigh tiles, present only in buffered mode; map tile
     * (r, c) lives at cell (r % tilesHigh, c % tilesWide), so the image wraps as the view scrolls.
     */
    private static Image bufferImage;
    
    private static Graphics bufferGraphics;
    /**
     * Tile ids indexed [layer][row][col], stored signed and read as 0 to 255: 0 is empty, 1 to
     * tilesetSize index tileImages from 1, and larger values go through mirroredTiles.
     */
    protected static byte[][][] layers;
    /**
     * One attribute byte per cell, indexed [row][col], read by getAttribute and getRegionAt.
     */
    protected static byte[][] attributes;
    
    /**
     * Pixel position of the view's top-left corner within the map.
     */
    private static int offsetY;
    private static int offsetX;
    
    /**
     * Start tile read from the map file; loadMap and loadMapFiles place the first view around it.
     */
    protected static int startRow;
    protected static int startCol;
    
    /**
     * View and buffer sizes in pixels; stored as shorts, so values above 32767 would wrap.
     */
    private static short viewWidth;
    private static short viewHeight;
    private static short bufferWidth;
    private static short bufferHeight;
    /**
     * Tiles per axis in the buffer: one more than fit exactly, or two more when the view is not a
     * whole number of tiles, so a view scrolled part way into a tile is still covered.
     */
    private static byte tilesHigh;
    private static byte tilesWide;

    /**
     * Pixels added to the offset on each applyScroll call; 0 leaves that axis untouched.
     */
    private static int scrollDy;
    
    private static int scrollDx;
    /**
     * Pixel size of a square tile, set by the constructor and then replaced by loadTileset with
     * the tileset file's value; tilesWide, tilesHigh and the buffer keep the sizes derived from
     * the constructor's value.
     */
    protected static int tileSize;
    protected static int tilesetHeight;
    /**
     * tilesetWidth times tilesetHeight, the highest id that is a plain tile.
     */
    protected static int tilesetSize;
    protected static int tilesetWidth;
    /**
     * Mirror table, 1-based with index 0 unused: an id above tilesetSize maps through
     * mirroredTiles[id - tilesetSize] to a plain id that is drawn flipped.
     */
    protected static int mirroredTileCount;
    protected static short[] mirroredTiles;
    protected static byte[] mirroredTileFlags;
    /**
     * Tile images indexed by id minus 1; tileUsed marks, during loadMapData, which of them the map
     * references.
     */
    protected static Image[] tileImages;
    protected static byte[] tileUsed;
    /**
     * Set by the constructor: true draws straight from the layers each frame, false goes through
     * bufferImage.
     */
    private static boolean useDirectDraw = false;
    /**
     * Whether the last load named a different tileset than before; when false and keepImages is
     * off, the images and tileset already loaded are reused.
     */
    private static boolean mapChanged = true;
    private static String mapBaseName = null;
    private static String mapTstName = null;
    private static String mobFileName = null;
    /**
     * When set, every load reloads images and tileset and then drops the images the new map does
     * not use.
     */
    private static boolean keepImages = false;

    // Scene index
    private static short[] sceneIds;
    /**
     * Parallel arrays of UID.scene entries read by loadSceneIndex: scene id, selection and the
     * scene record's byte offset, searched in order by loadScene.
     */
    private static short sceneCount;
    private static byte[] sceneSelections;
    private static int[] sceneOffsets;

    // Scene regions
    private static short sceneEntityCount;
    /**
     * Per-region arrays filled by loadScene, all regionCount long and indexed together; positions
     * and sizes are in tiles.
     */
    private static short[] entityIds;
    private static byte regionCount;
    private static byte[] regionY, regionX, regionH, regionW;
    private static byte[] regionType, regionParam1, regionParam2;

    // Reusable lookup result buffer
    private static short[] lookupResult;

    /**
     * Sets the shared view geometry, resets scroll state and, in buffered mode, creates the
     * wrapping buffer. Example with 16-pixel tiles: a 128-wide view divides exactly into 8, giving
     * 9 columns; a 150-high view gives 9 with remainder 6, so 11 rows, and the buffer is 144 by
     * 176 pixels.
     */
    public TileMap(int viewWidth, int viewHeight, int tileSize, boolean useDirectDraw) {

        scrollDy = 0;
        scrollDx = 0;
        offsetY = 0;
        offsetX = 0;

        TileMap.viewWidth = (short) viewWidth;
        TileMap.viewHeight = (short) viewHeight;
        TileMap.tileSize = tileSize;

        // Calculate how many tiles fit on each axis
        tilesHigh = viewHeight % tileSize == 0 ? (byte)(viewHeight / tileSize + 1) : (byte)(viewHeight / tileSize + 2);
        tilesWide = viewWidth % tileSize == 0 ? (byte)(viewWidth / tileSize + 1) : (byte)(viewWidth / tileSize + 2);

        // Off-screen buffer size in pixels
        bufferWidth = (short)(tilesWide * tileSize);
        bufferHeight = (short)(tilesHigh * tileSize);

        TileMap.useDirectDraw = useDirectDraw;
        if (!TileMap.useDirectDraw) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    /**
     * Jumps the view to a pixel position and records its top-left tile as lastRow and lastCol, so
     * the next paintBuffered sees no tile change and does not shift. In buffered mode the whole
     * buffer is redrawn for that tile. Example with 16-pixel tiles: (37, 70) gives column 2, row
     * 4.
     */
    public static final void scrollToPixel(int pixelX, int pixelY) {

        offsetX = pixelX;
        offsetY = pixelY;
        lastRow = offsetY / tileSize;
        lastCol = offsetX / tileSize;

        if (!useDirectDraw) {
            // Buffer the entire map view
            renderRegion(lastRow, lastCol, 0, tilesHigh, 0, tilesWide);
        }
    }

    /**
     * Like scrollToPixel but takes a tile, so the offset lands on a tile edge; row 3 with 16-pixel
     * tiles gives offsetY 48.
     */
    public static final void scrollToTile(short tileRow, short tileCol) {
        lastRow = tileRow;
        lastCol = tileCol;
        offsetX = tileToPixel(tileCol);
        offsetY = tileIndexToPixel(tileRow);

        if (!useDirectDraw) {
            // Buffer the entire map view
            renderRegion(lastRow, lastCol, 0, tilesHigh, 0, tilesWide);
        }
    }

    /**
     * Loads a map resource by file name, reloads tileset and images only when readMapName finds a
     * different tileset name or keepImages is set, then scrolls to a view around the map's start
     * tile. Returns whether the tileset changed.
     */
    public static final boolean loadMap(String mapName) {
        startRow = 0;
        startCol = 0;
        readMapName(mapName);

        if(keepImages) {
            releaseTiles();
            // The base name is the tileset file name less its four-character extension; forest.tst
            // gives forest, which loads /da/forest.dat.
            mapBaseName = mapTstName.substring(0,mapTstName.length()-4);
            // Images load first; loadTileset then replaces mapBaseName with the name stored in the
            // tileset file.
            loadTileImages();
            loadTileset();
        }
        else {
            if(mapChanged) {
                releaseTiles();
                mapBaseName = mapTstName.substring(0,mapTstName.length()-4);
                loadTileImages();
                loadTileset();
            }
        }
        // Map data is read after the tileset because its tileUsed marking needs tilesetSize and
        // mirroredTiles.
        loadMapData(mapName);
        System.gc();

        // Sizes come from layer 0; if loadMapData failed, layers is null here and this line throws
        // NullPointerException.
        layerCount = layers.length;
        rowCount = layers[0].length;
        colCount = layers[0][0].length;
        // Column choice with tilesWide 9 and a 40-column map: start column 0 gives 2, so the view
        // starts at column 0; start column 38 gives 38 + 9 - 2 = 45 > 40, so 40 - 9 + 3 = 34, and
        // the view starts at column 32.
        int centerCol = startCol - 2 < 0 ? 2 : startCol;
        centerCol = (startCol + tilesWide) - 2 > layers[0][0].length ?
            layers[0][0].length - tilesWide + 3 : centerCol;

        // Row choice with tilesHigh 11: start row 5 gives 5 - 11 + 2 < 0, so 9, and subtracting 9
        // starts the view at row 0; start row 20 in a 30-row map stays 20, and the view starts at
        // row 11.
        int centerRow = startRow - tilesHigh + 2 < 0 ? tilesHigh - 2 : startRow;
        centerRow = (startRow + tilesHigh) - 2 > layers[0].length ?
            layers[0].length - 1 : centerRow;
        centerRow -= (tilesHigh - 2);

        // The column is shifted by 2 here, while the row shift was applied just above.
        scrollToTile((short)centerRow,(short)(centerCol - 2));
        return mapChanged;
    }

    /**
     * Scene form of loadMap: it takes map, tileset and object names without extensions, compares
     * the tileset name directly instead of reading it from the map file, and sets mapBaseName to
     * the tileset name before images load.
     */
    private static final boolean loadMapFiles(String mapName, String tstName, String mobName) {
        startRow = 0;
        startCol = 0;
        mapChanged = false;
        if(mapTstName == null ||
           !mapTstName.equals(tstName+".tst")) {
            mapChanged = true;
        }
        mapTstName = tstName+".tst";

        if(keepImages) {
            releaseTiles();
            mapBaseName = tstName;
            loadTileImages();
            mapTstName = tstName+".tst";
            loadTileset();
        }
        else {
            if(mapChanged) {
                releaseTiles();
                mapBaseName = tstName;
                loadTileImages();
                mapTstName = tstName+".tst";
                loadTileset();
            }
        }
        // loadMapData sets mobFileName from the map file, and the next line overrides it with the
        // scene's object file, so the two must stay in this order.
        loadMapData(mapName+".map");
        mobFileName = mobName+".mob";
        System.gc();

        layerCount = layers.length;
        rowCount = layers[0].length;
        colCount = layers[0][0].length;
        int centerCol = startCol - 2 < 0 ? 2 : startCol;
        centerCol = (startCol + tilesWide) - 2 > layers[0][0].length ?
            layers[0][0].length - tilesWide + 3 : centerCol;

        int centerRow = startRow - tilesHigh + 2 < 0 ? tilesHigh - 2 : startRow;
        centerRow = (startRow + tilesHigh) - 2 > layers[0].length ?
            layers[0].length - 1 : centerRow;
        centerRow -= (tilesHigh - 2);

        scrollToTile((short)centerRow,(short)(centerCol - 2));
        return mapChanged;
    }

    /**
     * Reads the object file named by mobFileName. It matches the sprite slots from startIndex
     * upward to the file's sprite list, then adds each placed object to one of the three lists.
     * Layout after a 2-byte skip: a little-endian sprite count, that many 22-byte entries (2-byte
     * id, 20-byte name), three little-endian counts, then 44-byte object records. Any exception, a
     * missing resource included, is printed and the rest is skipped.
     */
    public static final void loadObjects(SpriteList itemList,
        SpriteList enemyList, SpriteList markerList) {

        // Only the first 44 bytes of record are filled for each object.
        byte[] record = new byte[62];
        byte[] countSection = new byte[6];
        byte[] readBuffer = new byte[20];
        byte[] shortBytes = new byte[2];
        short fileSpriteCount = 0;
        short spriteId;
        boolean flipped;
        try {
            InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/"+mobFileName);
            dataStream.skip(2);
            shortBytes[0] = (byte)dataStream.read();
            shortBytes[1] = (byte)dataStream.read();
            // Little-endian signed 16-bit value: the low byte is masked and the high byte
            // sign-extended, so bytes 0x2C, 0x01 give 300.
            fileSpriteCount = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);

            short[] spriteIds = new short[fileSpriteCount];
            String[] spriteNames = new String[fileSpriteCount];

            int startIndex = SpriteManager.getStartIndex();
            for(int i=0;i<fileSpriteCount;i++) {
                shortBytes[0] = (byte)dataStream.read();
                shortBytes[1] = (byte)dataStream.read();
                spriteIds[i] = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);
                dataStream.read(readBuffer,0,20);
                spriteNames[i] = bytesToString(readBuffer,0,20);
            }

            // Free sprites not present in new file
            for(int i=startIndex;i<SpriteManager.getSpriteCount();i++) {
                boolean foundIt = false;
                spriteId = SpriteManager.getSpriteId(i);
                // A slot holding sprite id 1000 is never removed here, whatever the file lists.
                if (spriteId != 1000) {
                    for(int j=0;j<fileSpriteCount;j++) {
                        if (spriteIds[j] == spriteId) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt)
                        SpriteManager.removeCharacter(i);
                }
            }

            // i starts at startIndex, so i - startIndex indexes the file's lists; a sprite is
            // skipped when findFreeSlot returns -1.
            for(int i=startIndex;i<fileSpriteCount + startIndex;i++) {
                int dstSlot = SpriteManager.findFreeSlot(startIndex);
                if(dstSlot != -1)
                    SpriteManager.loadCharacter(spriteIds[i-startIndex],spriteNames[i-startIndex],dstSlot);
            }

            SpriteList list = null;   // Target list for the current record

            dataStream.read(countSection,0,6);
            // The three counts are only summed; which list a record joins comes from its own byte
            // 6.
            int updateCount = (short)(countSection[1] << 8 | countSection[0] & 0xff);
            int soldierCount = (short)(countSection[3] << 8 | countSection[2] & 0xff);
            int fighterCount = (short)(countSection[5] << 8 | countSection[4] & 0xff);

            itemList.resetCursor();
            enemyList.resetCursor();
            markerList.resetCursor();

            for(int j=0;j<updateCount + soldierCount + fighterCount;j++) {
                // Record layout: tag 0-1, x 2-3, y 4-5, list 6, type 7-8 (kept as a byte), weight
                // 9-10, name 11-30, sprite id 31-32, action 39, level 40, palette 41, flipped 42;
                // bytes 33-38 and 43 are not read.
                dataStream.read(record,0,44);
                short tag = (short)(record[1] << 8 | record[0] & 0xff);
                short x = (short)(record[3] << 8 | record[2] & 0xff);
                short y = (short)(record[5] << 8 | record[4] & 0xff);
                int listIndex = record[6];
                int type = (short)(record[8] << 8 | record[7] & 0xff);
                short weight = (short)(record[10] << 8 | record[9] & 0xff);
                String name = bytesToString(record,11,20);
                spriteId = (short)(record[32] << 8 | record[31] & 0xff);
                flipped = record[42] != 0;
                byte action = record[39];
                byte level = record[40];
                byte palette = record[41];

                // List byte 0 means items, 1 enemies, 2 markers; any other value drops the record.
                switch(listIndex) {
                    case 0:
                        list = itemList; break;
                    case 1:
                        list = enemyList; break;
                    case 2:
                        list = markerList; break;
                    default:
                        list = null; break;
                }
                if (list != null)
                    list.addItem(SpriteManager.findSpriteById(spriteId), tag, x, y, spriteId, (byte)type, weight, name, action, level, palette, flipped);
            }

            record = null;
            countSection = null;
            readBuffer = null;

            dataStream.close();
            dataStream = null;
            System.gc();
        } catch( Exception e) {
            System.out.println("LoadLevelSprite error:"+e.toString());
        }
    }

    /**
     * Moves the offset by the scroll speeds and clamps it to the map. Example: a 40-column map of
     * 16-pixel tiles is 640 pixels wide; with a 128-pixel view, offset 500 plus speed 20 gives
     * 520, and 520 + 128 > 640 clamps it to 512.
     */
    public static final void applyScroll() {

        // Horizontal scrolling
        if (scrollDx != 0) {
            offsetX = (offsetX + scrollDx) <= 0 ? 0 : (offsetX + scrollDx);
            offsetX = (offsetX + viewWidth) > colCount * tileSize ?
                (colCount * tileSize) - viewWidth : offsetX;
        }
        // Vertical scrolling
        if (scrollDy != 0) {
            offsetY = (offsetY + scrollDy) <= 0 ? 0 : (offsetY + scrollDy);
            offsetY = (offsetY + viewHeight) > rowCount * tileSize ?
                (rowCount * tileSize) - viewHeight : offsetY;
        }
    }

    /**
     * Loads every tile image for mapBaseName and sizes tileUsed to one zero per image, ready for
     * loadMapData to mark.
     */
    private static final void loadTileImages() {
        tileImages = ImageLoader.loadImages("/da/"+mapBaseName+".dat");
        tileUsed = new byte[tileImages.length];
        for(int i=0;i<tileUsed.length;i++) {
            tileUsed[i] = 0;
        }
    }

    public static final void paint(Graphics graphics) {

        if (useDirectDraw) {
            paintDirect(graphics);
        } else {
            paintBuffered(graphics);
        }
    }

    /**
     * Draws every non-empty tile of every layer in the visible grid straight to graphics, layer 0
     * first so later layers cover it; cells past the map's right or bottom edge are skipped.
     */
    private static final void paintDirect(Graphics graphics) {

        int visibleRows, visibleCols;
        visibleRows = viewHeight % tileSize == 0 ? (viewHeight / tileSize + 1) : (viewHeight / tileSize + 2);
        visibleCols = viewWidth % tileSize == 0 ? (viewWidth / tileSize + 1) : (viewWidth / tileSize + 2);
        int firstCol = pixelToTileCoord(offsetX);
        int firstRow = pixelToTile(offsetY);
        firstRow = firstRow < 0 ? 0 : firstRow;
        firstCol = firstCol < 0 ? 0 : firstCol;
        // Pixel fraction into the first tile; the AND equals a remainder only when tileSize is a
        // power of two, as 37 & 15 = 5 for 16.
        int fracX = offsetX & tileSize - 1;
        int fracY = offsetY & tileSize - 1;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < visibleRows; row++) {
                for (int col = 0; col < visibleCols; col++) {
                    if (firstRow + row < rowCount && firstCol + col < colCount) {
                        tileId = layers[layer][firstRow+row][firstCol+col];
                        if (tileId != 0) {
                            // Bytes above 127 are stored negative; adding 256 restores 128 to 255.
                            tileId = tileId < 0 ? (short)(tileId + 256) : tileId;
                            if (tileId > tilesetSize) {
                                // Mapped tile, drawn mirrored
                                tileId = mirroredTiles[tileId - tilesetSize];
                                // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is Graphics.TOP
                                // | Graphics.LEFT in MIDP.
                                graphics.drawRegion(tileImages[tileId - 1], 0, 0, tileSize, tileSize, 2, (col * tileSize) - fracX, (row * tileSize) - fracY, 20);
                            } else {
                                // Plain tile
                                graphics.drawImage(tileImages[tileId - 1], (col * tileSize) - fracX, (row * tileSize) - fracY, 20);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws any strip that scrolled into the buffer, then copies the wrapped buffer to the
     * screen in up to four draws so its cells appear in map order. An exception is printed and
     * leaves the frame partly drawn.
     */
    private static final void paintBuffered(Graphics graphics) {

        try {
            tileCol = pixelToTileCoord(offsetX);
            tileRow = pixelToTile(offsetY);
            tileRow = tileRow < 0 ? 0 : tileRow;
            tileCol = tileCol < 0 ? 0 : tileCol;
            pixelOffsetX = offsetX % tileSize;
            pixelOffsetY = offsetY % tileSize;

            // A change of exactly one tile on an axis redraws that strip in shiftBuffer; after
            // scrollToPixel or scrollToTile the last tile already matches, so nothing shifts.
            if (tileRow != lastRow || tileCol != lastCol 
            ) {
                shiftBuffer(tileRow, tileCol, pixelOffsetX, pixelOffsetY);
            }

            // Draw the wrapped buffer in up to 4 sections to form the viewport
            graphics.drawImage(bufferImage, -pixelOffsetX - (tileCol % tilesWide) * tileSize, -pixelOffsetY - (tileRow % tilesHigh) * tileSize, 20);

            // The first draw puts slot tileCol % tilesWide at the left edge; cells left of that
            // slot hold columns further right on the map, so they are drawn again one bufferWidth
            // later. Example with 9 columns of 16 pixels, tileCol 12 and fraction 5: slot 3 gives
            // x = -53, and this draw at 91 puts slot 0, map column 18, at (18 - 12) * 16 - 5 = 91.
            if (tileCol % tilesWide != 0) {
                graphics.drawImage(bufferImage, -pixelOffsetX + (bufferWidth - (tileCol % tilesWide) * tileSize), -pixelOffsetY - (tileRow % tilesHigh) * tileSize, 20);
            }

            // The same wrap vertically, for the buffer rows above slot tileRow % tilesHigh.
            if (tileRow % tilesHigh != 0) {
                graphics.drawImage(bufferImage, -pixelOffsetX - (tileCol % tilesWide) * tileSize, -pixelOffsetY + (bufferHeight - (tileRow % tilesHigh) * tileSize), 20);
            }

            // When both axes wrap, the corner piece needs its own draw.
            if ((tileRow % tilesHigh != 0) && (tileCol % tilesWide != 0)) {
                graphics.drawImage(bufferImage, -pixelOffsetX + (bufferWidth - (tileCol % tilesWide) * tileSize), -pixelOffsetY + (bufferHeight - (tileRow % tilesHigh) * tileSize), 20);
            }

        } catch (Exception e) {
            System.out.println("PaintMap Error: " + e.toString());
        }
    }

    /**
     * Draws only the strip that entered the buffer, reusing the cells of the strip that left, then
     * records the new tile as the last one. Each switch acts only on a change of exactly one;
     * other changes draw nothing here but still update lastRow and lastCol.
     */
    private static final void shiftBuffer(int newRow, int newCol, int fracX, int fracY) {
        // Only re-render regions that scrolled into view
        // Vertical shift
        switch (-(newRow - lastRow)) {
            case -1: // Row increased — render bottom row
                // With startRow newRow, buffer row tilesHigh - 1 is map row newRow + tilesHigh -
                // 1, stored at cell (newRow + tilesHigh - 1) % tilesHigh, which is the cell map
                // row newRow - 1 just left.
                renderRegion(newRow, newCol, tilesHigh - 1, tilesHigh, 0, tilesWide);
                break;
            case 1:  // Row decreased — render top row
                renderRegion(newRow, newCol, 0, 1, 0, tilesWide);
                break;
        }
        lastRow = newRow;

        // Horizontal shift
        switch (-(newCol - lastCol)) {
            case -1: // Column increased — render right column
                renderRegion(newRow, newCol, 0, tilesHigh, tilesWide - 1, tilesWide);
                break;
            case 1:  // Column decreased — render left column
                renderRegion(newRow, newCol, 0, tilesHigh, 0, 1);
                break;
        }
        lastCol = newCol;
    }

    /**
     * Draws map cells from (startRow + fromRow, startCol + fromCol) up to but not including
     * (startRow + toRow, startCol + toCol) into their wrapped buffer cells, all layers in order;
     * cells beyond the map are skipped and empty ids draw nothing. An exception prints the layer,
     * cell and id reached and stops the rest of the region.
     */
    private static final void renderRegion(int startRow, int startCol, int fromRow, int toRow, int fromCol, int toCol) {
        int i=0, j=0, k=0;
        try {
            for (i = 0; i < layerCount; i++) { // For each layer
                for (j = fromRow; j < toRow; j++) { // For every row
                    for (k = fromCol; k < toCol; k++) {// For every column
                        if (startRow + j < rowCount && startCol + k < colCount) {
                            tileId = layers[i][startRow+j][startCol+k];
                            if (tileId != 0) {
                                tileId = tileId < 0? (short)(tileId + 256) : tileId;

                                if (tileId > tilesetSize) { // Mapped tile, drawn mirrored
                                    tileId = mirroredTiles[tileId - tilesetSize];
                                    // Buffer x is (map column % tilesWide) * tileSize, so column
                                    // 12 with 9 columns of 16 pixels lands at 48.
                                    bufferGraphics.drawRegion(tileImages[tileId - 1], 0, 0, tileSize, tileSize, 2, ((startCol + k) % tilesWide) * tileSize, ((startRow + j) % tilesHigh) * tileSize, 20);
                                } else { // Plain tile
                                    bufferGraphics.drawImage(tileImages[tileId - 1], ((startCol + k) % tilesWide) * tileSize, ((startRow + j) % tilesHigh) * tileSize, 20);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("BufferMap Error: Layer["+i+"]["+(startRow+j)+"]["+(startCol+k)+"]="+tileId+""+e.toString());
        }
    }

    /**
     * Redraws one changed cell after setTile. In buffered mode only cells inside the window
     * starting at lastRow, lastCol have a buffer slot, and the new id is drawn over that slot's
     * current content.
     */
    private static final void renderTile(int layer, int row, int col) {
        if ((row < rowCount) && (col < colCount)) {
            if (useDirectDraw) {
                tileId = layers[layer][row][col];
                tileId = tileId < 0 ? (short)(tileId + 256) : tileId;

                int fracX = offsetX & tileSize - 1;
                int fracY = offsetY & tileSize - 1;
                int screenX = col * tileSize;
                int screenY = row * tileSize;

                if (tileId > tilesetSize) {
                    // Mapped tile, drawn mirrored
                    tileId = mirroredTiles[tileId - tilesetSize];
                    bufferGraphics.drawRegion(tileImages[tileId - 1], 0, 0, tileSize, tileSize, 2, screenX - fracX, screenY - fracY, 20);
                } else {
                    // Plain tile
                    bufferGraphics.drawImage(tileImages[tileId - 1], screenX - fracX, screenY - fracY, 20);
                }
            } else if (row >= lastRow && row < lastRow + tilesHigh && col >= lastCol && col < lastCol + tilesWide) {
                // Only tiles in the buffer's window have a slot; others are drawn when they scroll in
                tileId = layers[layer][row][col];
                tileId = tileId < 0 ? (short)(tileId + 256) : tileId;
                if (tileId == 0) {
                    // Emptied tile: draw the cell again from the other layers
                    renderRegion(row, col, 0, 1, 0, 1);
                    return;
                }

                // Same wrapped slot that renderRegion uses, so both paths write one cell per map
                // tile.
                int bufferCol = col % tilesWide;
                int bufferRow = row % tilesHigh;
                int bufferX = bufferCol * tileSize;
                int bufferY = bufferRow * tileSize;

                if (tileId > tilesetSize) {
                    // Mapped tile, drawn mirrored
                    tileId = mirroredTiles[tileId - tilesetSize];
                    bufferGraphics.drawRegion(tileImages[tileId - 1], 0, 0, tileSize, tileSize, 2, bufferX, bufferY, 20);
                } else {
                    // Plain tile
                    bufferGraphics.drawImage(tileImages[tileId - 1], bufferX, bufferY, 20);
                }
            }
        }
    }

    public static final void setKeepImages(boolean flag) {
        keepImages = flag;
    }

    /**
     * Pixels per applyScroll call; a negative value moves toward column 0.
     */
    public static final void setScrollDx(int xSpeed) {

        scrollDx = xSpeed;
    }

    public static final void setScrollDy(int ySpeed) {

        scrollDy = ySpeed;
    }

    public static final int getViewWidth() {
        return viewWidth;
    }

    public static final int getViewHeight() {
        return viewHeight;
    }

    public static final int getOffsetX() {
        return offsetX;
    }

    public static final int getOffsetY() {
        return offsetY;
    }

    /**
     * The result is an int, so a short tile index times tileSize does not wrap at 32767.
     */
    public static final int tileIndexToPixel(short tileIndex) {
        return tileIndex * tileSize;
    }

    public static final int tileToPixel(short tile) {
        return tile * tileSize;
    }

    /**
     * Integer division truncates toward zero, so with 16-pixel tiles -1 through -15 give tile 0;
     * the paint methods also clamp negatives to 0.
     */
    public static final int pixelToTile(long pixelValue) {
        return (int) (pixelValue / tileSize);
    }

    public static final int pixelToTileCoord(long pixelValue) {
        return (int) (pixelValue / tileSize);
    }

    /**
     * Turns a map x into a view x by subtracting the offset; the cast to short wraps values
     * outside -32768 to 32767.
     */
    public static final short toViewX(long x) {
        return (short)(x - offsetX);
    }

    public static final short toViewY(long y) {
        return (short)(y - offsetY);
    }

    /**
     * Returns the attribute byte of the cell under a pixel, or -1 when the pixel is past the map's
     * right or bottom edge; pixel (40, 20) with 16-pixel tiles is row 1, column 2.
     */
    public static final byte getAttribute(int x, int y) {
        byte attr = -1;
        int row = y / tileSize;
        int col = x / tileSize;
        if (row < attributes.length && col < attributes[0].length) {
            attr = attributes[row][col];
        }
        return attr;
    }

    /**
     * Returns the raw signed byte with no bounds check; ids above 127 come back negative and need
     * + 256 as in the drawing code.
     */
    public static final byte getTileId(int layer,int x,int y) {
        return layers[layer][y / tileSize][x / tileSize];
    }

    public static final int getMapPixelWidth() {
        return colCount * tileSize;
    }

    public static final int getMapPixelHeight() {
        return rowCount * tileSize;
    }

    /**
     * Writes the id, then keeps the buffer in step by redrawing that cell.
     */
    public static final void setTile(int layer,int row,int col,byte id) {
        layers[layer][row][col] = id;
        if (!useDirectDraw) // direct drawing paints the layers anew each frame and has no buffer
            renderTile(layer,row,col);
    }

    /**
     * Changes attribute data only; nothing is redrawn.
     */
    public static final void setAttribute(int row,int col,byte attr) {
        attributes[row][col] = attr;
    }

    /**
     * Reads the 20-byte tileset name stored after the map file's 3-byte header and sets mapChanged
     * by comparing it with the current mapTstName. If the resource is missing, mapChanged and
     * mapTstName keep their previous values.
     */
    private static void readMapName(String mapName) {
        String newTstName = null;
        byte[] buffer = new byte[20];
        try {
         InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/"+mapName);
         dataStream.skip(3);
         dataStream.read(buffer, 0, 20);
         newTstName = bytesToString(buffer,0,20);

         mapChanged = false;
         if(mapTstName == null ||
            !mapTstName.equals(newTstName)) {
            mapChanged = true;
         }
         mapTstName = newTstName;
         newTstName = null;
         dataStream.close();
         dataStream = null;
        } catch(Exception e) {
            System.out.println("CheckUseNewTile err: "+e.toString()+" MapName:"+mapName);
            newTstName = null;
        }
    }

    /**
     * Frees the old map, then reads 3 skipped bytes, a 20-byte tileset name (ignored here), a
     * 20-byte object file name, a layer count byte, rows and columns as little-endian shorts,
     * start row and column bytes, the layers one after another in row order, and finally one
     * attribute byte per cell.
     */
    private static void loadMapData(String fileName) {

        int mapLayers = 0;
        byte[] readBuffer = new byte[20];
        int rowsInMap = 0,columnsInMap = 0;
        byte[] shortBytes = new byte[2];
        try {
            unloadMapData();
            InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/"+fileName);
            dataStream.skip(3);
            dataStream.read(readBuffer, 0, 20);

            dataStream.read(readBuffer, 0, 20);
            mobFileName = bytesToString(readBuffer,0,20);
            // Layer count and start position are single signed bytes, so values above 127 read
            // negative.
            mapLayers = (byte)dataStream.read();
            shortBytes[0] = (byte)dataStream.read();
            shortBytes[1] = (byte)dataStream.read();

            rowsInMap = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);

            shortBytes[0] = (byte)dataStream.read();
            shortBytes[1] = (byte)dataStream.read();

            columnsInMap = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);
            startRow = (byte)dataStream.read();
            startCol = (byte)dataStream.read();

            layers = new byte[mapLayers][rowsInMap][columnsInMap];
            attributes = new byte[rowsInMap][columnsInMap];

            for (int i = 0; i < layers.length; i++) {
                for (int row = 0; row < layers[0].length; row++) {
                    for (int col = 0; col < layers[0][0].length; col++) {

                        layers[i][row][col] = (byte) dataStream.read();
                        short tile = layers[i][row][col] < 0 ? (short)(layers[i][row][col] + 256) : layers[i][row][col];
                        // Marks each referenced image, a mirrored id marking the plain image it
                        // maps to; tileUsed is non-null only right after loadTileImages, so a
                        // reused tileset skips marking.
                        if (tileUsed != null && tile > 0) {
                            if (tile > tilesetSize) {
                                tileUsed[mirroredTiles[tile - tilesetSize] - 1] = 1; 
                            } else {
                                tileUsed[tile - 1] = 1;
                            }
                        }
                    }
                }
            }
            for (int row = 0; row < layers[0].length; row++) {
                for (int col = 0; col < layers[0][0].length; col++) {
                    attributes[row][col] = (byte) dataStream.read();
                }
            }

            // With keepImages, images this map never references are set to null, so a tile later
            // placed with setTile must use an image that stayed loaded.
            if(tileUsed != null &&
                keepImages) {
                for(int i=0;i<tileUsed.length;i++) {
                    if(tileUsed[i] == 0) {
                        tileImages[i] = null;
                    }
                }
            }
            // tileUsed is dropped, so the next load marks only if it reloads images.
            tileUsed = null;
            readBuffer = null;
            shortBytes = null;

            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("Load map err: "+e.toString()+" MapName:"+fileName);
        }
    }

    /**
     * Reads mapTstName: 1 skipped byte, a 20-byte base name, tile size, tileset width and height
     * bytes, the mirror count as a little-endian short, then that many little-endian target ids
     * and that many flag bytes. An error is printed and keeps the fields read up to that point.
     */
    private static void loadTileset()  {

        byte[] nameBytes = new byte[20], shortBytes = new byte[2];

        try {

            InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/"+mapTstName);
            dataStream.skip(1);

            dataStream.read(nameBytes, 0, 20);
            mapBaseName = bytesToString(nameBytes,0,20);

            tileSize = (byte) dataStream.read();
            tilesetWidth = (byte) dataStream.read();
            tilesetHeight = (byte) dataStream.read();

            shortBytes[0] = (byte)dataStream.read();
            shortBytes[1] = (byte)dataStream.read();
            mirroredTileCount = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);

            // An 8 by 6 tileset gives tilesetSize 48, so id 49 is mirror entry 1.
            tilesetSize = tilesetWidth * tilesetHeight;
            // One extra slot so index 1 holds mirror entry 1; index 0 stays 0.
            mirroredTiles = new short[mirroredTileCount+1];
            mirroredTileFlags = new byte[mirroredTileCount+1];

            for (int i = 1; i < mirroredTileCount+1; i++) {
               shortBytes[0] = (byte)dataStream.read();
               shortBytes[1] = (byte)dataStream.read();
               mirroredTiles[i] = (short)(shortBytes[1] << 8 | shortBytes[0] & 0xff);
            }
            for (int i = 1; i < mirroredTileCount+1; i++) {
               mirroredTileFlags[i] = (byte)dataStream.read();
            }

            dataStream.close();
            nameBytes = null;
            shortBytes = null;

            dataStream = null;
        } catch (Exception e) {
            System.out.println("Load Tile Err:" + e.toString());
        }
   }

    /**
     * Turns each byte into one char without a charset, so bytes above 127 become chars U+FF80 to
     * U+FFFF through sign extension; trim then removes spaces and control bytes such as zeros at
     * either end.
     */
    private static String bytesToString(byte[] bytes, int offset, int length) {

        StringBuffer buffer = new StringBuffer();
        for(int i=offset;i<length+offset;i++) {
            buffer.append((char)bytes[i]);
        }
        return buffer.toString().trim();
      }

    /**
     * Drops images and mirror tables only when images exist, then asks for a collection and yields
     * so memory can be reclaimed before the next load.
     */
    private static final void releaseTiles() {

       if (tileImages != null) {
           tileImages = null;
           mirroredTileFlags = null;
           mirroredTiles = null;
        }
        try {
            System.gc();
            Thread.yield();
        }
        catch(Exception ex) {}
    }

    /**
     * Nulls each row so the arrays can be collected piecewise; it does so only when both arrays
     * exist.
     */
    private static final void unloadMapData() {

       if (attributes != null && layers != null) {
            for(int i=0;i<attributes.length;i++)
                attributes[i] = null;
            attributes = null;
            for(int i=0;i<layers.length;i++) {
                for(int j=0;j<layers[i].length;j++) {
                    layers[i][j] = null;
                }
                layers[i] = null;
            }
            layers = null;
        }
        try {
            System.gc();
            Thread.yield();
        }
        catch(Exception ex) {}
    }

    /**
     * Reads the scene index from /mp/UID.scene: a little-endian count, then for each scene a
     * 2-byte id, a selection byte and a 4-byte little-endian offset. It also allocates the
     * five-slot lookupResult, so it must run before getRegionAt or getRegionByType.
     */
    public static final void loadSceneIndex() {

        byte[] buffer = new byte[4];

        try {
            lookupResult = new short[5];
            InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/UID.scene");
            buffer[0] = (byte)dataStream.read();
            buffer[1] = (byte)dataStream.read();
            sceneCount = (short)(buffer[1] << 8 | buffer[0] & 0xff);
            sceneIds = new short[sceneCount];
            sceneSelections = new byte[sceneCount];
            sceneOffsets = new int[sceneCount];

            for(int j=0;j<sceneCount;j++) {
                buffer[0] = (byte)dataStream.read();
                buffer[1] = (byte)dataStream.read();
                sceneIds[j] = (short)(buffer[1] << 8 | buffer[0] & 0xff);
                sceneSelections[j] = (byte)dataStream.read();
                buffer[0] = (byte)dataStream.read();
                buffer[1] = (byte)dataStream.read();
                buffer[2] = (byte)dataStream.read();
                buffer[3] = (byte)dataStream.read();
                // Bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 = 528; each byte is masked, so a set
                // high bit does not spread into the upper bytes.
                sceneOffsets[j] = ((buffer[3] & 0xFF) << 24) | ((buffer[2] & 0xFF) << 16) | ((buffer[1] & 0xFF) << 8) | ((buffer[0] & 0xFF));
            }

            dataStream.close();
            buffer = null;
            dataStream = null;
        } catch (Exception e) {
            System.out.println("Init Scene Err:" + e.toString());
        }
    }

    /**
     * After this, loadScene and the region lookups need loadSceneIndex to run again.
     */
    public static final void releaseScenes() {

        sceneIds = null;
        sceneSelections = null;
        sceneOffsets = null;
        entityIds = null;
        regionY = null;
        regionX = null;
        regionH = null;
        regionW = null;
        regionType = null;
        regionParam1 = null;
        regionParam2 = null;
        lookupResult = null;
        try {
            System.gc();
            Thread.yield();
        }
        catch(Exception ex) {}
    }

    /**
     * Finds the first index entry matching both id and selection, reads its record, replaces the
     * region arrays and loads the named map, tileset and object file through loadMapFiles. Record
     * layout at the offset: 3 skipped bytes, an entity count short, three 10-byte names, a region
     * count byte, then 11 bytes per region: x, y, width, height, entity id short, type and two
     * parameters.
     */
    public static final void loadScene(short sceneId, byte selection) {

        String mapFile = null,tstFile = null,mobFile = null;
        byte[] readBuffer = new byte[20],buffer = new byte[4];
        boolean candidateFound = false;
        int fileOffset = 0;

        try
        {
           regionY = null;
           regionX = null;
           regionH = null;
           regionW = null;
           entityIds = null;
           regionType = null;
           regionParam1 = null;
           regionParam2 = null;

           for(int j=0;j<sceneCount;j++) {
                if (sceneId == sceneIds[j] &&
                    selection == sceneSelections[j]) {
                    fileOffset = sceneOffsets[j];
                    candidateFound = true;
                    break;
                }
           }

           if (candidateFound) {

                InputStream dataStream = new Object().getClass().getResourceAsStream("/mp/UID.scene");
                // The offset counts from the start of the file, since this is a fresh stream.
                dataStream.skip(fileOffset);
                dataStream.skip(2);
                dataStream.skip(1);
                buffer[0] = (byte)dataStream.read();
                buffer[1] = (byte)dataStream.read();
                sceneEntityCount = (short)(buffer[1] << 8 | buffer[0] & 0xff);

                dataStream.read(readBuffer, 0, 10);
                mapFile = bytesToString(readBuffer,0,10);

                dataStream.read(readBuffer, 0, 10);
                tstFile = bytesToString(readBuffer,0,10);

                dataStream.read(readBuffer, 0, 10);
                mobFile = bytesToString(readBuffer,0,10);

                regionCount = (byte)dataStream.read();
                regionY = new byte[regionCount];
                regionX = new byte[regionCount];
                regionH = new byte[regionCount];
                regionW = new byte[regionCount];
                entityIds = new short[regionCount];
                regionType = new byte[regionCount];
                regionParam1 = new byte[regionCount];
                regionParam2 = new byte[regionCount];

                for(int j=0;j<regionCount;j++) {
                    regionX[j] = (byte)dataStream.read();
                    regionY[j] = (byte)dataStream.read();
                    regionW[j] = (byte)dataStream.read();
                    regionH[j] = (byte)dataStream.read();
                    buffer[0] = (byte)dataStream.read();
                    buffer[1] = (byte)dataStream.read();
                    entityIds[j] = (short)(buffer[1] << 8 | buffer[0] & 0xff);
                    regionType[j] = (byte)dataStream.read();
                    regionParam1[j] = (byte)dataStream.read();
                    regionParam2[j] = (byte)dataStream.read();
                }

                dataStream.close();
                readBuffer = null;
                buffer = null;
                dataStream = null;
                // The map loads only after the scene stream is closed.
                loadMapFiles(mapFile,tstFile,mobFile);
                mapFile = null;
                tstFile = null;
                mobFile = null;
            } else {
                System.out.println("Not Found UID:"+sceneId+", Selection:"+selection+"in UID.scene.");
            }
        }
        catch(Exception e) {
            System.out.println("LoadSceneByUID Err:"+e.toString());
        }
    }

    public static final short getEntityCount() {
        return sceneEntityCount;
    }

    /**
     * Searches regions only when the attribute under the pixel is 0x37; otherwise, or when no
     * region contains the tile, slot 0 is -1. Bounds include the far edge: x 3 with width 2 covers
     * tiles 3 to 5. When regions overlap, the last in file order wins. The result is the shared
     * lookupResult, overwritten by the next lookup, and slots not written keep earlier values.
     */
    public static final short[] getRegionAt(int pixelX, int pixelY) {
        lookupResult[0] = -1;
        if (getAttribute(pixelX,pixelY) != 0x0037)
            return lookupResult;

        int tileX = pixelToTileCoord(pixelX);
        int tileY = pixelToTile(pixelY);

        for(int j=0;j<regionCount;j++) {
            if (tileX >= regionX[j] && tileX <= regionX[j] + regionW[j] &&
                tileY >= regionY[j] && tileY <= regionY[j] + regionH[j]) {
                lookupResult[0] = entityIds[j];
                lookupResult[1] = regionParam1[j];
                lookupResult[2] = regionType[j];
            }
        }
        return lookupResult;
    }

    /**
     * Returns y, x, height, width and param2 of the last region with that type, or -1 in slot 0 if
     * none, in the same shared array as getRegionAt.
     */
    public static final short[] getRegionByType(byte type) {
        lookupResult[0] = -1;

        for(int j=0;j<regionCount;j++) {
           if (type ==  regionType[j]) {
                lookupResult[0] = regionY[j];
                lookupResult[1] = regionX[j];
                lookupResult[2] = regionH[j];
                lookupResult[3] = regionW[j];
                lookupResult[4] = regionParam2[j];
            }
        }

        return lookupResult;
    }

    /**
     * Builds a fresh copy of the region types widened to short; empty when the scene has no
     * regions.
     */
    public static final short[] getRegionTypes() {

        short[] types = new short[regionCount];
        for(int j=0;j<regionCount;j++)
            types[j] = regionType[j];

        return types;
    }

    /**
     * Frees tile images, map arrays and file names so the next load rereads the tileset; with
     * releaseImage in buffered mode it also drops the buffer, which only the constructor creates.
     */
    public static final void clearMap(boolean releaseImage) {
       if(releaseImage) {
          if(!useDirectDraw &&
              bufferImage != null) {
            bufferImage = null;
            bufferGraphics = null;
          }
      }
      releaseTiles(); 
      unloadMapData();
      mapBaseName = null;
      mapTstName = null;
      mobFileName = null;

      try {
         System.gc();
         Thread.yield();
      }
      catch(Exception ex) {}
   }

}
