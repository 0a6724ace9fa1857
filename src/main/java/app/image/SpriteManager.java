/*
 * Keeps a fixed number of static sprite slots, each holding images, packed frame data and packed
 * action data read from resources, and draws their frames and trailing shadow copies with MIDP
 * Graphics. initSprites must run first to size the tables; the load methods then fill a slot, and
 * the draw methods turn world positions into view positions through TileMap. Large sprites keep
 * their image bytes in an ImageLoader memory position and get each Image created the first time
 * drawFrame needs it. Cloth data maps a sprite id to part slots that changeCloth reloads under id
 * 999. addShadow fills a ring of entries that drawShadows redraws in recolored form from slot 0's
 * data.
 */
package app.image;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager {

    /**
     * Per slot: bytes 0-1 hold the frame count (little-endian), then 3 bytes per frame (2-byte
     * little-endian offset of its body, part count), then the bodies, each partCount*7 part bytes
     * followed by 8 box bytes.
     */
    private static byte[][] frameData = null;
    /**
     * Per slot: bytes 0-1 hold the action count, then 8 bytes per action (2-byte offset of its
     * steps, 5 bytes copied from the file, step count), then the 20-byte step records.
     */
    private static byte[][] actionData = null;
    /**
     * Scratch buffer returned by getActionHeader and overwritten by every call, so a caller must
     * read or copy it before the next call.
     */
    private static byte[] actionHeader = new byte[8];
    /**
     * Scratch buffer shared by every getStepRecord call, with the same reuse rule as actionHeader.
     */
    private static byte[] stepRecord = new byte[20];
    /**
     * For large sprites the inner entries start null and drawFrame fills them on demand.
     */
    private static Image[][] spriteImages = null;
    /**
     * ImageLoader memory position of a large sprite's images, or -1 when the images were loaded
     * directly; the clear and remove methods release positions that are not -1.
     */
    private static byte[] imagePositions = null;
    private static String[] spriteNames = null;
    /**
     * 1000 means the slot is free; 999 marks cloth part slots, which findSpriteById skips.
     */
    private static short[] spriteIds = null;
    private static byte[] frameBox = new byte[8];
    /**
     * Slots below this index survive clearSprites(false).
     */
    private static int startIndex = 0;
    /**
     * Held as bytes and compared with short ids, so only ids from -128 to 127 can match.
     */
    private static byte[] largeSpriteIds;
    /**
     * Position of an id in this array is the index used in every other cloth array.
     */
    private static short[] clothSpriteIds;
    private static String[][][] clothNames;
    private static byte[][] clothActions;
    /**
     * Indexed [cloth][action entry][part]; each value is the action to play in that part's slot,
     * and a negative value skips the part.
     */
    private static byte[][][] clothPartActions;
    /**
     * Indexed [cloth][part]; each value is the sprite slot that draws that part.
     */
    private static byte[][] clothParts;
    /**
     * Receives getRGB output, so it must hold at least width*height ints of the largest image
     * drawn as a shadow.
     */
    private static int[] pixelBuffer;
    private static int[] recoloredPixels;
    private static int slotCount = 0;
    /**
     * Index of the most recently written shadow entry; addShadow advances it before writing.
     */
    private static int slotCursor = 0;
    private static int[] slotX;
    private static int[] slotY;
    private static byte[] slotActions;
    private static short[] slotSteps;
    private static boolean[] slotFlipped;
    private static int lastAction = -1;
    /**
     * Number of calls an action run may store before entries start being cleared; 0 when the
     * action has no key, so nothing is stored.
     */
    private static int slotLimit = 0;
    private static int slotCounter = 0;
    /**
     * Action values looked up by findShadowSlot; the matching index selects the limit in
     * slotLimits.
     */
    private static int[] slotKeys;
    private static int[] slotLimits;
    /**
     * Indexed by draw order in drawShadows, not by ring slot, so a color stays tied to an entry's
     * age as the ring wraps.
     */
    private static int[] slotColors;
    private static int[] slotMasks;

    public SpriteManager() {
    }

    /**
     * Replaces every per-slot table with count empty slots and records start for
     * clearSprites(false); it must run before any load, find or draw call.
     */
    public static void initSprites(int count, int start) {
        try {
            startIndex = start;
            spriteImages = new Image[count][];
            imagePositions = new byte[count];
            frameData = new byte[count][];
            actionData = new byte[count][];
            spriteNames = new String[count];
            spriteIds = new short[count];
            int index;
            // 1000 marks a free slot
            for (index = 0; index < spriteIds.length; ++index) {
                spriteIds[index] = 1000;
            }

        }
        catch (Exception ex) {
            System.out.println("NewSpriteTypeList Err: " + ex.toString());
        }

    }

    /**
     * Frees each slot from startIndex on, or every slot when all is true, resetting its id to 1000
     * and returning large-sprite memory positions to ImageLoader.
     */
    public static void clearSprites(boolean all) {
        try {
            if (spriteImages != null) {
                int slot;
                int imageIndex;
                if (!all) {
                    for (slot = startIndex; slot < spriteImages.length; ++slot) {
                        frameData[slot] = null;
                        actionData[slot] = null;
                        spriteNames[slot] = null;
                        spriteIds[slot] = 1000;
                        if (spriteImages[slot] != null) {
                            for (imageIndex = 0; imageIndex < spriteImages[slot].length; ++imageIndex) {
                                spriteImages[slot][imageIndex] = null;
                            }

                            spriteImages[slot] = null;
                            if (imagePositions[slot] != -1) {
                                ImageLoader.releaseSlot(imagePositions[slot]);
                                imagePositions[slot] = -1;
                            }
                        }
                    }
                }
                else {
                    for (slot = 0; slot < spriteImages.length; ++slot) {
                        frameData[slot] = null;
                        actionData[slot] = null;
                        spriteNames[slot] = null;
                        spriteIds[slot] = 1000;

                        if (spriteImages[slot] != null) {
                            for (imageIndex = 0; imageIndex < spriteImages[slot].length; ++imageIndex) {
                                spriteImages[slot][imageIndex] = null;
                            }

                            spriteImages[slot] = null;
                            if (imagePositions[slot] != -1) {
                                ImageLoader.releaseSlot(imagePositions[slot]);
                                imagePositions[slot] = -1;
                            }
                        }
                    }
                }

                // Runs once after the references are dropped so the image memory can be reclaimed.
                System.gc();
            }
        }
        catch (Exception ex) {
            System.out.println("DestoryCharacterData Err: " + ex.toString());
        }

    }

    /**
     * Does nothing when id is already loaded in any slot, and refuses an occupied slot. Images
     * come from /da/name.dat and the packed tables from /sp/name.frm and /sp/name.act. Because
     * findSpriteById skips 999, a load with that id always goes ahead.
     */
    public static void loadCharacter(short id, String name, int slot) {
        try {
            if (findSpriteById(id) == -1) {
                if (spriteImages[slot] != null) {
                    System.out.println("LoadCharacterData Err: SpriteImg[" + slot + "] is not empty");
                }
                else {
                    int[] info;
                    // A large sprite only reserves an array of info[1] null entries; info[0] is
                    // the memory position later passed to ImageLoader.createImage.
                    if (isLargeSprite(id)) {
                        // images are created lazily from the loader's memory slot
                        info = ImageLoader.loadImageIntoMemory("/da/" + name + ".dat");
                        spriteImages[slot] = new Image[info[1]];
                        imagePositions[slot] = (byte) info[0];
                        System.out.println("Load Image into memory, Count=" + info[1] + " ,Position Index=" + info[0] + " ,a_Index=" + slot);
                    }
                    else {
                        spriteImages[slot] = ImageLoader.loadImages("/da/" + name + ".dat");
                        imagePositions[slot] = -1;
                    }

                    frameData[slot] = loadFrames("/sp/" + name + ".frm");
                    actionData[slot] = loadActions("/sp/" + name + ".act");
                    spriteNames[slot] = name;
                    // The id is written last, so an exception during loading leaves the slot
                    // unfindable by id even if some tables were filled.
                    spriteIds[slot] = id;
                }
            }

        }
        catch (Exception ex) {
            System.out.println("LoadCharacterData Err" + ex.toString() + "FileName: " + name);
        }

    }

    /**
     * Same as loadCharacter, except images come from imageName while frames, actions and the
     * stored name come from spriteName, and no duplicate-id check is made.
     */
    public static void loadCharacterDual(short id, String imageName, String spriteName, int slot) {
        try {
            int[] info;
            if (spriteImages[slot] != null) {
                System.out.println("LoadCharacterData Err: SpriteImg[" + slot + "] is not empty");
            }
            else {
                if (isLargeSprite(id)) {
                    info = ImageLoader.loadImageIntoMemory("/da/" + imageName + ".dat");
                    spriteImages[slot] = new Image[info[1]];
                    imagePositions[slot] = (byte) info[0];
                    System.out.println("Load Image into memory, Count=" + info[1] + " ,Position Index=" + info[0] + " ,a_Index=" + slot);
                }
                else {
                    spriteImages[slot] = ImageLoader.loadImages("/da/" + imageName + ".dat");
                    imagePositions[slot] = -1;
                }

                frameData[slot] = loadFrames("/sp/" + spriteName + ".frm");
                actionData[slot] = loadActions("/sp/" + spriteName + ".act");
                spriteNames[slot] = spriteName;
                spriteIds[slot] = id;
            }

        }
        catch (Exception ex) {
            System.out.println("LoadCharacterData Err" + ex.toString() + "FileName: " + imageName);
        }

    }

    /**
     * Empties the slot before loading so loadCharacter's occupied-slot check passes.
     */
    public static void reloadCharacter(short id, String name, int slot) {
        removeCharacter(slot);
        loadCharacter(id, name, slot);
    }

    /**
     * Acts only when the slot has images; otherwise the slot's other tables are left as they are.
     */
    public static void removeCharacter(int slot) {
        try {
            if (spriteImages[slot] != null) {
                frameData[slot] = null;
                actionData[slot] = null;
                spriteNames[slot] = null;
                spriteIds[slot] = 1000;

                for (int imageIndex = 0; imageIndex < spriteImages[slot].length; ++imageIndex) {
                    spriteImages[slot][imageIndex] = null;
                }

                spriteImages[slot] = null;
                if (imagePositions[slot] != -1) {
                    ImageLoader.releaseSlot(imagePositions[slot]);
                }
            }

        }
        catch (Exception ex) {
            System.out.println("RemoveCharacterData Err" + ex.toString());
        }

    }

    public static int getStartIndex() {
        return startIndex;
    }

    public static int getSpriteCount() {
        return spriteImages.length;
    }

    protected static short getSpriteId(int slot) {
        return spriteIds[slot];
    }

    /**
     * Returns the first slot at or after from whose id is 1000, or -1 when none is free.
     */
    protected static int findFreeSlot(int from) {
        int result = -1;

        for (int slot = from; slot < spriteImages.length; ++slot) {
            if (spriteIds[slot] == 1000) {
                result = slot;
                break;
            }
        }

        return result;
    }

    /**
     * Names are compared with equals, so empty slots holding null never match; returns -1 when
     * absent.
     */
    protected static byte findSpriteIndex(String name) {
        byte result = -1;

        for (int slot = 0; slot < spriteNames.length; ++slot) {
            if (name.equals(spriteNames[slot])) {
                result = (byte) slot;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the first slot holding id, or -1; slots marked 999 are never returned, even for id
     * 999.
     */
    public static byte findSpriteById(short id) {
        byte result = -1;

        for (int slot = 0; slot < spriteIds.length; ++slot) {
            if (spriteIds[slot] == id && spriteIds[slot] != 999) {
                result = (byte) slot;
                break;
            }
        }

        return result;
    }

    /**
     * Rebuilds the action's 8-byte entry: bytes 0-1 are the step offset, split back into low and
     * high bytes (offset 0x0134 gives 0x34, 0x01), bytes 2-6 are the five file bytes and byte 7 is
     * the step count.
     */
    protected static byte[] getActionHeader(int sprite, int action) {
        short offset = (short) ((actionData[sprite][action * 8 + 2] & 255) | (actionData[sprite][action * 8 + 3] << 8));
        actionHeader[0] = (byte) (offset << 8 >> 8 & 255);
        actionHeader[1] = (byte) (offset >> 8 & 255);
        System.arraycopy(actionData[sprite], action * 8 + 4, actionHeader, 2, 6);
        return actionHeader;
    }

    /**
     * offset is the step offset from getActionHeader; step 2 at offset 50 copies bytes 90 to 109.
     */
    protected static byte[] getStepRecord(int sprite, int step, short offset) {
        System.arraycopy(actionData[sprite], (short) (offset + step * 20), stepRecord, 0, 20);
        return stepRecord;
    }

    /**
     * Frame numbers arrive as signed bytes, so negative values are moved into 0..255 (-3 becomes
     * 253). The box is the 8 bytes following the frame's part records.
     */
    protected static byte[] getFrameBox(int sprite, int frame) {
        int frameIndex = frame < 0 ? frame + 256 : frame;
        short offset = (short) ((frameData[sprite][frameIndex * 3 + 2] & 255) | (frameData[sprite][frameIndex * 3 + 3] << 8));
        byte partCount = frameData[sprite][frameIndex * 3 + 4];
        System.arraycopy(frameData[sprite], offset + partCount * 7, frameBox, 0, 8);
        return frameBox;
    }

    /**
     * Draws every part of one frame relative to the view position of (x, y), clipped to the
     * TileMap view. Parts wholly outside the view are skipped.
     */
    protected static void drawFrame(Graphics g, int x, int y, int sprite, int frame, boolean flipped) {
        short viewX = TileMap.toViewX(x);
        short viewY = TileMap.toViewY(y);
        int frameIndex = frame < 0 ? frame + 256 : frame;
        short offset = (short) ((frameData[sprite][frameIndex * 3 + 2] & 255) | (frameData[sprite][frameIndex * 3 + 3] << 8));
        short partCount = frameData[sprite][frameIndex * 3 + 4];
        g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

        // each part is 7 bytes: image index, x offset, y offset, transform
        for (int part = 0; part < partCount; ++part) {
            // Each 2-byte field is little-endian; the high byte keeps its sign, so part offsets
            // may be negative.
            short imageIndex = (short) ((frameData[sprite][offset + part * 7] & 255) | (frameData[sprite][offset + part * 7 + 1] << 8));
            short partX = (short) ((frameData[sprite][offset + part * 7 + 2] & 255) | (frameData[sprite][offset + part * 7 + 3] << 8));
            short partY = (short) ((frameData[sprite][offset + part * 7 + 4] & 255) | (frameData[sprite][offset + part * 7 + 5] << 8));
            short transform = frameData[sprite][offset + part * 7 + 6];
            // Only large sprites reach this with a null entry; directly loaded sprites already
            // hold every image.
            if (spriteImages[sprite][imageIndex] == null) {
                spriteImages[sprite][imageIndex] = ImageLoader.createImage(imagePositions[sprite], imageIndex);
            }

            int drawX;
            int drawY;
            int width;
            int height;
            // Mirrors about viewX: with viewX 100, partX 10 and width 20 the part covers 70 to 90,
            // the reflection of the 110 to 130 it covers unflipped.
            if (flipped) {
                drawX = viewX - partX - spriteImages[sprite][imageIndex].getWidth();
                drawY = viewY + partY;
                width = spriteImages[sprite][imageIndex].getWidth();
                height = spriteImages[sprite][imageIndex].getHeight();
                // The image is created before this test, so an off-screen part still fills its
                // slot in spriteImages.
                if (drawX + width < 0 || drawX > TileMap.getViewWidth() || drawY + height < 0 || drawY > TileMap.getViewHeight()) {
                    continue;
                }

                // Transform 0 is plain, 1 a horizontal mirror, 2 a vertical flip and 3 both.
                // Flipping swaps 0 and 1 and swaps 2 and 3, using the MIDP Sprite constants 2
                // (mirror), 3 (rotate 180) and 1 (mirror then rotate 180), with anchor 20 being
                // TOP|LEFT. Any other value draws nothing.
                switch (transform) {
                    case 0:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 2, drawX, drawY, 20);
                        break;
                    case 1:
                        g.drawImage(spriteImages[sprite][imageIndex], drawX, drawY, 20);
                        break;
                    case 2:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 3, drawX, drawY, 20);
                        break;
                    case 3:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 1, drawX, drawY, 20);
                        break;
                }
            }
            else {
                drawX = viewX + partX;
                drawY = viewY + partY;
                width = spriteImages[sprite][imageIndex].getWidth();
                height = spriteImages[sprite][imageIndex].getHeight();
                if (drawX + width < 0 || drawX > TileMap.getViewWidth() || drawY + height < 0 || drawY > TileMap.getViewHeight()) {
                    continue;
                }

                switch (transform) {
                    case 0:
                        g.drawImage(spriteImages[sprite][imageIndex], drawX, drawY, 20);
                        break;
                    case 1:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 2, drawX, drawY, 20);
                        break;
                    case 2:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 1, drawX, drawY, 20);
                        break;
                    case 3:
                        g.drawRegion(spriteImages[sprite][imageIndex], 0, 0, width, height, 3, drawX, drawY, 20);
                        break;
                }
            }
        }
    }

    /**
     * Resolves the id to its slot on every call, then draws that slot's frame.
     */
    public static void drawSprite(Graphics g, int x, int y, short id, int frame, boolean flipped) {
        drawFrame(g, x, y, findSpriteById(id), frame, flipped);
    }

    /**
     * Reads the resource twice, first to size the packed array and then to fill it. The file has a
     * 20-byte header, a 2-byte frame count, and per frame a part-count byte followed by
     * partCount*7+8 bytes. Two frames with 3 and 1 parts give 2*3+2 = 8 table bytes plus 29 and 15
     * body bytes, 52 in all. Returns null if any step throws.
     */
    protected static byte[] loadFrames(String path) {
        byte[] data = null;
        byte[] header = new byte[2];

        try {
            Object owner = new Object();
            InputStream in = owner.getClass().getResourceAsStream(path);
            // first pass: compute the packed size
            in.skip(20);
            header[0] = (byte) in.read();
            header[1] = (byte) in.read();
            // Little-endian: header[1] is the high byte and header[0] is masked so its sign bit is
            // not extended.
            short frameCount = (short) ((header[1] << 8) | (header[0] & 255));
            short size = (short) (frameCount * 3 + 2);

            short partCount;
            for (int index = 0; index < frameCount; ++index) {
                partCount = (short) in.read();
                // The offsets are shorts, so a packed size above 32767 wraps.
                size += (short) (partCount * 7 + 8);
                in.skip(partCount * 7 + 8);
            }

            in.close();
            in = null;
            System.gc();
            // second pass: fill the frame table and the frame bodies
            in = owner.getClass().getResourceAsStream(path);
            data = new byte[size];
            in.skip(20);
            header[0] = (byte) in.read();
            header[1] = (byte) in.read();
            frameCount = (short) ((header[1] << 8) | (header[0] & 255));
            data[0] = header[0];
            data[1] = header[1];
            // Reset so size now tracks where the next frame body goes inside data.
            size = (short) (frameCount * 3 + 2);

            int index;
            for (index = 0; index < frameCount; ++index) {
                partCount = (short) in.read();
                data[index * 3 + 2] = (byte) (size << 8 >> 8 & 255);
                data[index * 3 + 3] = (byte) (size >> 8 & 255);
                data[index * 3 + 4] = (byte) partCount;
                // readFully keeps reading until the whole body is in place, where a single read
                // could return fewer bytes.
                new DataInputStream(in).readFully(data, size, partCount * 7 + 8);
                size += (short) (partCount * 7 + 8);
            }

            in.close();
            in = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("LoadFrames Err: " + ex.toString() + path);
        }

        return data;
    }

    /**
     * Reads the resource twice, first to size the packed array and then to fill it. After a
     * 20-byte header and a 2-byte action count, each action has 20 skipped bytes, a step-count
     * byte, 5 kept bytes and 22 bytes per step. Two actions of 2 and 4 steps pack into 2*8+2 = 18
     * table bytes plus 40 and 80 step bytes, 138 in all. Returns null if any step throws.
     */
    protected static byte[] loadActions(String path) {
        byte[] data = null;
        byte[] header = new byte[2];

        try {
            Object owner = new Object();
            InputStream in = owner.getClass().getResourceAsStream(path);
            // first pass: compute the packed size
            in.skip(20);
            header[0] = (byte) in.read();
            header[1] = (byte) in.read();
            short actionCount = (short) ((header[1] << 8) | (header[0] & 255));
            short size = (short) (actionCount * 8 + 2);

            short action;
            short stepCount;
            for (action = 0; action < actionCount; ++action) {
                in.skip(20);
                stepCount = (short) in.read();
                // The compound assignment narrows the int sum back to short.
                size += stepCount * 20;
                in.skip(stepCount * 22 + 5);
            }

            in.close();
            in = null;
            System.gc();
            // second pass: fill the action table and 20-byte steps, dropping two padding bytes per step
            in = owner.getClass().getResourceAsStream(path);
            data = new byte[size];
            in.skip(20);
            header[0] = (byte) in.read();
            header[1] = (byte) in.read();
            actionCount = (short) ((header[1] << 8) | (header[0] & 255));
            data[0] = header[0];
            data[1] = header[1];
            size = (short) (actionCount * 8 + 2);

            for (action = 0; action < actionCount; ++action) {
                in.skip(20);
                stepCount = (short) in.read();
                data[action * 8 + 2] = (byte) (size << 8 >> 8 & 255);
                data[action * 8 + 3] = (byte) (size >> 8 & 255);
                // The five bytes follow the step count in the file, but the count is stored after
                // them as the entry's last byte.
                new DataInputStream(in).readFully(data, action * 8 + 4, 5);
                data[action * 8 + 9] = (byte) stepCount;

                for (int step = 0; step < stepCount; ++step) {
                    data[size + step * 20] = (byte) in.read();
                    data[size + step * 20 + 1] = (byte) in.read();
                    data[size + step * 20 + 2] = (byte) in.read();
                    // This file byte and the one at 475 are read and dropped, turning each 22-byte
                    // step into 20.
                    in.read();
                    data[size + step * 20 + 3] = (byte) in.read();
                    in.read();
                    data[size + step * 20 + 4] = (byte) in.read();
                    data[size + step * 20 + 5] = (byte) in.read();
                    data[size + step * 20 + 6] = (byte) in.read();
                    data[size + step * 20 + 7] = (byte) in.read();
                    data[size + step * 20 + 8] = (byte) in.read();
                    data[size + step * 20 + 9] = (byte) in.read();
                    data[size + step * 20 + 10] = (byte) in.read();
                    data[size + step * 20 + 11] = (byte) in.read();
                    data[size + step * 20 + 12] = (byte) in.read();
                    data[size + step * 20 + 13] = (byte) in.read();
                    data[size + step * 20 + 14] = (byte) in.read();
                    data[size + step * 20 + 15] = (byte) in.read();
                    data[size + step * 20 + 16] = (byte) in.read();
                    data[size + step * 20 + 17] = (byte) in.read();
                    data[size + step * 20 + 18] = (byte) in.read();
                    data[size + step * 20 + 19] = (byte) in.read();
                }

                size += stepCount * 20;
            }

            in.close();
            in = null;
        }
        catch (Exception ex) {
            System.out.println("LoadAction Err: " + ex.toString() + path);
        }

        return data;
    }

    /**
     * The file holds a count byte and then that many 2-byte little-endian sprite ids. Every cloth
     * array is reallocated to match, which discards earlier cloth data, so this must run before
     * loadClothData.
     */
    public static void loadClothSpriteList(String file) {
        byte[] header = new byte[2];

        try {
            InputStream in = new Object().getClass().getResourceAsStream("/sp/" + file);
            clothSpriteIds = new short[in.read()];

            for (int index = 0; index < clothSpriteIds.length; ++index) {
                header[0] = (byte) in.read();
                header[1] = (byte) in.read();
                short id = (short) ((header[1] << 8) | (header[0] & 255));
                clothSpriteIds[index] = id;
            }

            clothNames = new String[clothSpriteIds.length][][];
            clothParts = new byte[clothSpriteIds.length][];
            clothActions = new byte[clothSpriteIds.length][];
            clothPartActions = new byte[clothSpriteIds.length][][];

            in.close();
            in = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("LoadChangeClothSpriteList Err: " + ex.toString() + file);
        }

    }

    /**
     * Reads one sprite's cloth data, ignoring the file when the sprite id is not in the list. Part
     * names come as part byte, style byte and a 20-byte padded name. Next comes an action count,
     * and each action byte is followed by one action byte per part.
     */
    public static void loadClothData(String file) {
        byte[] header = new byte[2];

        try {
            InputStream in = new Object().getClass().getResourceAsStream("/sp/" + file);
            header[0] = (byte) in.read();
            header[1] = (byte) in.read();
            short spriteId = (short) ((header[1] << 8) | (header[0] & 255));
            int cloth;
            if ((cloth = findClothIndex(spriteId)) == -1) {
                in.close();
                return;
            }

            int partCount = in.read();
            int count = in.read();
            // The style dimension is sized by the number of name records, so every style byte in
            // the file must be lower than that count.
            clothNames[cloth] = new String[partCount][count];
            // Starts at zero for every part; setClothParts supplies the real slots.
            clothParts[cloth] = new byte[partCount];

            int index;
            for (index = 0; index < count; ++index) {
                int part = in.read();
                int style = in.read();
                byte[] nameBytes = new byte[20];
                new DataInputStream(in).readFully(nameBytes, 0, 20);
                String name = bytesToString(nameBytes);
                clothNames[cloth][part][style] = name;
            }

            count = in.read();
            clothActions[cloth] = new byte[count];
            clothPartActions[cloth] = new byte[count][partCount];

            byte value;
            for (index = 0; index < count; ++index) {
                value = (byte) in.read();
                clothActions[cloth][index] = value;

                for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                    value = (byte) in.read();
                    clothPartActions[cloth][index][partIndex] = value;
                }
            }

            in.close();
            in = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("LoadChangeClothSpriteList Err: " + ex.toString() + file);
        }

    }

    /**
     * Copies one slot number per part, so parts must be at least as long as the part count; an
     * unknown sprite id is ignored.
     */
    public static void setClothParts(int spriteId, byte[] parts) {
        int cloth = findClothIndex((short) spriteId);
        if (cloth > -1) {
            for (int index = 0; index < clothParts[cloth].length; ++index) {
                clothParts[cloth][index] = parts[index];
            }
        }

    }

    /**
     * styles[part] picks a name from clothNames. A part whose chosen name differs from the name in
     * its slot is reloaded into that slot. styles must not be longer than the part count.
     */
    public static void changeCloth(short spriteId, byte[] styles) {
        int cloth = findClothIndex(spriteId);
        if (cloth != -1) {
            int part;
            for (part = 0; part < styles.length; ++part) {
                if (clothNames[cloth][part][styles[part]] != spriteNames[clothParts[cloth][part]]) {
                    System.out.println(part + "Change!");
                    // Id 999 keeps loadCharacter from skipping the load when another slot holds
                    // the same id, and keeps findSpriteById from returning part slots.
                    reloadCharacter((short) 999, clothNames[cloth][part][styles[part]], clothParts[cloth][part]);
                }
                else {
                    System.out.println(part + "not Change");
                }
            }

        }
    }

    /**
     * Drops every cloth table; any exception partway is only printed, which leaves the remaining
     * tables in place.
     */
    public static void destroyCloth() {
        try {
            clothSpriteIds = null;

            int outer;
            int inner;
            for (outer = 0; outer < clothNames.length; ++outer) {
                for (inner = 0; inner < clothNames[outer].length; ++inner) {
                    clothNames[outer][inner] = null;
                }

                clothNames[outer] = null;
            }

            clothNames = null;

            for (outer = 0; outer < clothPartActions.length; ++outer) {
                for (inner = 0; inner < clothPartActions[outer].length; ++inner) {
                    clothPartActions[outer][inner] = null;
                }

                clothPartActions[outer] = null;
            }

            clothPartActions = null;

            for (outer = 0; outer < clothActions.length; ++outer) {
                clothActions[outer] = null;
            }

            clothActions = null;

            for (outer = 0; outer < clothParts.length; ++outer) {
                clothParts[outer] = null;
            }

            clothParts = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("DestoryShadow Err: " + ex.toString());
        }

    }

    /**
     * Returns -1 both when no list is loaded and when the id is absent.
     */
    protected static int findClothIndex(short id) {
        int result = -1;
        if (clothSpriteIds != null) {
            for (int index = 0; index < clothSpriteIds.length; ++index) {
                if (clothSpriteIds[index] == id) {
                    return index;
                }
            }

            return result;
        }
        else {
            return result;
        }
    }

    /**
     * Returns the entry whose action byte equals action, for use as the entry argument of
     * drawClothPart, or -1.
     */
    protected static int findClothPart(byte cloth, byte action) {
        int result = -1;

        for (int index = 0; index < clothActions[cloth].length; ++index) {
            if (clothActions[cloth][index] == action) {
                result = index;
                break;
            }
        }

        return result;
    }

    /**
     * For each part with an action, finds that action's steps in the part's own slot and draws the
     * step's first byte as the frame. Action 2's offset sits at bytes 18 and 19 (2*8+2), and step
     * 3 then starts 60 bytes past it.
     */
    protected static void drawClothPart(Graphics g, byte cloth, byte entry, int x, int y, int extra, int step, boolean flipped) {
        for (int part = 0; part < clothPartActions[cloth][entry].length; ++part) {
            if (clothPartActions[cloth][entry][part] > -1) {
                byte sprite = clothParts[cloth][part];
                short offset = (short) ((actionData[sprite][clothPartActions[cloth][entry][part] * 8 + 2] & 255) | (actionData[sprite][clothPartActions[cloth][entry][part] * 8 + 3] << 8));
                offset = (short) (offset + step * 20);
                drawFrame(g, x, y, sprite, actionData[sprite][offset], flipped);
            }
        }

    }

    /**
     * Each byte is cast straight to a char, so only ASCII text comes out as written; trim removes
     * the space or zero padding from both ends.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < bytes.length; ++index) {
            buffer.append((char) bytes[index]);
        }

        return buffer.toString().trim();
    }

    /**
     * masks sets the entry count, so colors must be at least as long, and keys and limits are
     * parallel arrays. bufferSize must cover the largest image's width*height.
     */
    public static void initShadows(int bufferSize, int[] masks, int[] colors, int[] keys, int[] limits) {
        pixelBuffer = new int[bufferSize];
        recoloredPixels = new int[bufferSize];
        slotCount = masks.length;
        slotMasks = masks;
        slotColors = colors;
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotActions = new byte[slotCount];
        slotSteps = new short[slotCount];
        slotFlipped = new boolean[slotCount];
        slotKeys = keys;
        slotLimits = limits;
    }

    /**
     * Masks, colors, keys and limits are kept, so only the buffers and entry arrays must be
     * rebuilt by initShadows.
     */
    public static void destroyShadows() {
        try {
            pixelBuffer = null;
            recoloredPixels = null;
            slotX = null;
            slotY = null;
            slotActions = null;
            slotSteps = null;
            slotFlipped = null;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("DestoryShadow Err: " + ex.toString());
        }

    }

    private static int findShadowSlot(int key) {
        int result = -1;

        for (int index = 0; index < slotKeys.length; ++index) {
            if (slotKeys[index] == key) {
                result = index;
                break;
            }
        }

        return result;
    }

    /**
     * A change of action looks up that action's limit and restarts the counter. Each call advances
     * the cursor and stores an entry only while the counter is under the limit. With limit 3, the
     * first two calls store entries and the third clears its slot. From then on every call with
     * that action clears one more slot, so the trail empties after slotCount calls.
     */
    protected static void addShadow(int x, int y, byte action, short step, boolean flipped) {
        int slot;
        if (lastAction != action) {
            lastAction = action;
            slot = findShadowSlot(action);
            if (slot > -1) {
                slotLimit = slotLimits[slot];
                slotCounter = 0;
            }
            else {
                slotCounter = 0;
                slotLimit = 0;
            }
        }

        // ring buffer of shadow entries
        ++slotCounter;
        ++slotCursor;
        slotCursor = slotCursor >= slotCount ? 0 : slotCursor;
        if (slotCounter < slotLimit) {
            slotX[slotCursor] = x;
            slotY[slotCursor] = y;
            slotActions[slotCursor] = action;
            slotSteps[slotCursor] = step;
            slotFlipped[slotCursor] = flipped;
        }
        else {
            slotActions[slotCursor] = -1;
            // Holding the counter at the limit keeps later calls clearing slots instead of
            // counting further.
            slotCounter = slotLimit;
        }

    }

    /**
     * Draws every stored entry with slot 0's actions, frames and images, starting at the newest
     * entry and then going from the oldest onward. The step's first byte is the frame. Images are
     * not created on demand here, so slot 0's images must already exist.
     */
    public static void drawShadows(Graphics g) {
        int sprite = 0;

        for (int order = 0; order < slotCount; ++order) {
            int slot = (slotCursor + order) % slotCount;
            byte action = slotActions[slot];
            if (action != -1) {
                int x = slotX[slot];
                int y = slotY[slot];
                short step = slotSteps[slot];
                boolean flipped = slotFlipped[slot];
                short stepOffset = (short) ((actionData[sprite][action * 8 + 2] & 255) | (actionData[sprite][action * 8 + 3] << 8));
                stepOffset = (short) (stepOffset + step * 20);
                byte frame = actionData[sprite][stepOffset];
                short viewX = TileMap.toViewX(x);
                short viewY = TileMap.toViewY(y);
                int frameIndex = frame < 0 ? frame + 256 : frame;
                short offset = (short) ((frameData[sprite][frameIndex * 3 + 2] & 255) | (frameData[sprite][frameIndex * 3 + 3] << 8));
                short partCount = frameData[sprite][frameIndex * 3 + 4];
                g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

                for (int part = 0; part < partCount; ++part) {
                    short imageIndex = (short) ((frameData[sprite][offset + part * 7] & 255) | (frameData[sprite][offset + part * 7 + 1] << 8));
                    short partX = (short) ((frameData[sprite][offset + part * 7 + 2] & 255) | (frameData[sprite][offset + part * 7 + 3] << 8));
                    short partY = (short) ((frameData[sprite][offset + part * 7 + 4] & 255) | (frameData[sprite][offset + part * 7 + 5] << 8));
                    short transform = frameData[sprite][offset + part * 7 + 6];
                    // Only transform 1 counts as mirrored and flipping inverts it; vertical flips
                    // are not applied to shadows.
                    if (flipped) {
                        if (transform == 1) {
                            drawImageRecolored(g, spriteImages[sprite][imageIndex], slotMasks[order], slotColors[order], viewX - partX - spriteImages[sprite][imageIndex].getWidth(), viewY + partY, false);
                        }
                        else {
                            drawImageRecolored(g, spriteImages[sprite][imageIndex], slotMasks[order], slotColors[order], viewX - partX - spriteImages[sprite][imageIndex].getWidth(), viewY + partY, true);
                        }
                    }
                    else if (transform == 1) {
                        drawImageRecolored(g, spriteImages[sprite][imageIndex], slotMasks[order], slotColors[order], viewX + partX, viewY + partY, true);
                    }
                    else {
                        drawImageRecolored(g, spriteImages[sprite][imageIndex], slotMasks[order], slotColors[order], viewX + partX, viewY + partY, false);
                    }
                }
            }
        }

    }

    /**
     * Reads the image's ARGB pixels, turns each into (pixel & mask) | color and draws the result
     * with alpha. Mask 0xFF000000 with color 0x00404040 keeps each pixel's alpha and turns the
     * rest grey. When mirrored, row pixels are written in reverse column order.
     */
    protected static void drawImageRecolored(Graphics g, Image image, int mask, int color, int x, int y, boolean mirrored) {
        int width = image.getWidth();
        int height = image.getHeight();
        image.getRGB(pixelBuffer, 0, image.getWidth(), 0, 0, width, height);
        int column = 0;
        int row;
        // each pixel becomes (pixel & mask) | color
        if (mirrored) {
            for (row = 0; row < height; ++row) {
                for (column = 0; column < width; ++column) {
                    recoloredPixels[row * width + width - 1 - column] = pixelBuffer[row * width + column] & mask | color;
                }
            }
        }
        else {
            for (row = 0; row < height; ++row) {
                for (column = 0; column < width; ++column) {
                    recoloredPixels[row * width + column] = pixelBuffer[row * width + column] & mask | color;
                }
            }
        }

        g.drawRGB(recoloredPixels, 0, width, x, y, width, height, true);
    }

    /**
     * Frees every slot and drops the sprite tables; the cloth and shadow tables are left alone.
     * The scratch buffers are allocated only when the class loads, so getActionHeader,
     * getStepRecord and getFrameBox cannot work after this.
     */
    public static void destroy() {
        clearSprites(true);
        frameData = null;
        actionData = null;
        spriteImages = null;
        imagePositions = null;
        spriteNames = null;
        spriteIds = null;
        largeSpriteIds = null;
        actionHeader = null;
        stepRecord = null;
        frameBox = null;

        try {
            System.gc();
            Thread.yield();
        }
        catch (Exception ex) {
        }

    }

    /**
     * ImageLoader storage is sized to the number of ids before they are stored.
     */
    public static void setLargeSpriteIds(byte[] ids) {
        ImageLoader.initStorage(ids.length);
        largeSpriteIds = ids;
    }

    /**
     * Returns false when no list has been set.
     */
    private static boolean isLargeSprite(short id) {
        boolean result = false;
        if (null != largeSpriteIds) {
            for (int index = 0; index < largeSpriteIds.length; ++index) {
                if (largeSpriteIds[index] == id) {
                    return true;
                }
            }

            return result;
        }
        else {
            return result;
        }
    }
}
