/*
 * Loads animation and record tables from a binary resource and keeps, for each group of sprite
 * slots, a per-slot cell that ties a sprite to its matching record. `init` must run first: it
 * sizes the groups and reads records, patterns and sequences, in that order, from one sequential
 * stream. `setCellCount` then allocates a group's cells, and `refreshAll` or `refreshOne` bind
 * each slot to the record found by its sprite's code and type, copy that record's values and show
 * step 0. Later step or direction changes go through `updateCell`, which picks a band and flip
 * from the record's sequence and pushes them to the `SpriteList`. Rectangle and span overlap
 * helpers support hit tests between two sprites' boxes.
 */
import app.asset.ResourceReader;
import app.image.SpriteList;
import java.io.IOException;

public class CellGrid
{
    private static int[] slotCounts;
    private static CellState[][] cells;
    private static int groupCount;
    private static int recordCount;
    private static PlayerData[] records;
    private static int patternCount;
    private static PatternEntry[] patterns;
    private static int stepCount;
    private static int sequenceCount;
    private static Coordinates[] sequences;
    private static final byte HEADER_END = 10;
    private static final String DATA_PATH = "/rdataj.bin";
    public static final byte DIR_0 = 0;
    public static final byte DIR_1 = 1;
    public static final byte DIR_2 = 2;
    public static final byte DIR_3 = 3;
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_4 = 4;
    public static final byte FLAG_8 = 8;
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte LEVEL_0 = 0;
    public static final byte LEVEL_1 = 1;
    public static final byte LEVEL_2 = 2;
    public static final byte LEVEL_3 = 3;
    
    /**
     * Resets every group to zero slots before loading, so `setCellCount` is needed per group
     * afterwards. An `IOException` from loading is caught and dropped, so `init` returns normally
     * and the tables keep whatever was read before the failure.
     */
    public static void init(final int groupCount) {
        CellGrid.groupCount = groupCount;
        CellGrid.slotCounts = new int[CellGrid.groupCount];
        CellGrid.cells = new CellState[CellGrid.groupCount][];
        for (int i = 0; i < CellGrid.groupCount; ++i) {
            CellGrid.slotCounts[i] = 0;
            CellGrid.cells[i] = null;
        }
        try {
            loadFile(DATA_PATH);
        }
        catch (IOException ex) {}
    }
    
    /**
     * The three sections are read back to back from the same reader, so their order here must
     * match the layout of the resource. If the header differs nothing is read and the tables keep
     * their previous contents.
     */
    public static void loadFile(final String path) throws IOException {
        final byte[] header = new byte[7];
        final ResourceReader resourceReader = new ResourceReader(path);
        resourceReader.readBytes(header, 0, 7);
        // the data is only read when the file starts with the expected 7-byte header
        if (header[0] == 83 && header[1] == 69 && header[2] == 82 && header[3] == 79 && header[4] == 76 && header[5] == 69 && header[6] == HEADER_END) {
            readRecords(resourceReader);
            readPatterns(resourceReader);
            readSequences(resourceReader);
        }
        resourceReader.close();
    }
    
    /**
     * Each record is a length-prefixed name, a short code, then unsigned bytes for type, sequence
     * index, pattern index and value count, followed by that many variable-length ints. A count of
     * zero returns before `records` is reassigned.
     */
    private static void readRecords(final ResourceReader resourceReader) throws IOException {
        CellGrid.recordCount = resourceReader.readUnsignedByte();
        if (CellGrid.recordCount <= 0) {
            return;
        }
        CellGrid.records = new PlayerData[CellGrid.recordCount];
        for (int i = 0; i < CellGrid.recordCount; ++i) {
            CellGrid.records[i] = new PlayerData();
            CellGrid.records[i].name = resourceReader.readLengthPrefixedString();
            CellGrid.records[i].code = resourceReader.readShort();
            CellGrid.records[i].type = resourceReader.readUnsignedByte();
            CellGrid.records[i].sequenceIndex = resourceReader.readUnsignedByte();
            CellGrid.records[i].patternIndex = resourceReader.readUnsignedByte();
            CellGrid.records[i].valueCount = resourceReader.readUnsignedByte();
            CellGrid.records[i].values = new int[CellGrid.records[i].valueCount];
            for (int j = 0; j < CellGrid.records[i].valueCount; ++j) {
                CellGrid.records[i].values[j] = resourceReader.readVarInt();
            }
        }
    }
    
    /**
     * Each pattern holds `count` rows of three shorts, stored flat. For example, a count of 2
     * reads 6 shorts, and `getPatternValue` row 1, column 2 reads index 5. A count of zero leaves
     * `values` null.
     */
    private static void readPatterns(final ResourceReader resourceReader) throws IOException {
        CellGrid.patternCount = resourceReader.readUnsignedByte();
        if (CellGrid.patternCount > 0) {
            CellGrid.patterns = new PatternEntry[CellGrid.patternCount];
            for (int i = 0; i < CellGrid.patternCount; ++i) {
                CellGrid.patterns[i] = new PatternEntry();
                CellGrid.patterns[i].count = resourceReader.readUnsignedByte();
                if (CellGrid.patterns[i].count > 0) {
                    final int valueCount = CellGrid.patterns[i].count * 3;
                    CellGrid.patterns[i].values = new int[valueCount];
                    for (int j = 0; j < valueCount; ++j) {
                        CellGrid.patterns[i].values[j] = resourceReader.readShort();
                    }
                }
            }
        }
    }
    
    /**
     * One step count is shared by every sequence, and each step is stored as an interleaved band
     * byte and flip-mode byte. If either count is zero, no sequence array is built, so
     * `updateCell` would then fail on lookup.
     */
    private static void readSequences(final ResourceReader resourceReader) throws IOException {
        CellGrid.stepCount = resourceReader.readUnsignedByte();
        CellGrid.sequenceCount = resourceReader.readUnsignedByte();
        if (CellGrid.stepCount > 0 && CellGrid.sequenceCount > 0) {
            CellGrid.sequences = new Coordinates[CellGrid.sequenceCount];
            for (int i = 0; i < CellGrid.sequenceCount; ++i) {
                CellGrid.sequences[i] = new Coordinates();
                CellGrid.sequences[i].bands = new int[CellGrid.stepCount];
                CellGrid.sequences[i].flipModes = new int[CellGrid.stepCount];
                for (int j = 0; j < CellGrid.stepCount; ++j) {
                    CellGrid.sequences[i].bands[j] = resourceReader.readUnsignedByte();
                    CellGrid.sequences[i].flipModes[j] = resourceReader.readUnsignedByte();
                }
            }
        }
    }
    
    /**
     * Only the array references are dropped; the counts keep their old values, so `init` is needed
     * before the grid is used again.
     */
    public static void clear() {
        CellGrid.slotCounts = null;
        CellGrid.cells = null;
        CellGrid.records = null;
        CellGrid.patterns = null;
        CellGrid.sequences = null;
    }
    
    /**
     * Replaces the group's whole cell array, discarding earlier cells. `group` must be below the
     * count given to `init`. Each new cell starts with no values and no record bound until a
     * refresh.
     */
    public static void setCellCount(final int group, final int count) {
        CellGrid.slotCounts[group] = count;
        CellGrid.cells[group] = new CellState[count];
        for (int i = 0; i < CellGrid.slotCounts[group]; ++i) {
            CellGrid.cells[group][i] = new CellState();
            CellGrid.cells[group][i].count = 0;
            CellGrid.cells[group][i].values = null;
        }
    }
    
    /**
     * Linear search returning the first record matching both code and type, so with duplicates the
     * earlier record wins. It returns -1 when none match.
     */
    private static int findRecord(final int code, final int type) {
        for (int i = 0; i < CellGrid.recordCount; ++i) {
            if (CellGrid.records[i].code == code && CellGrid.records[i].type == type) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * `fields[0]` holds the current step, `fields[1]` the direction and `fields[3]` the bound
     * record index, which must not be -1 here. Nothing happens unless step or direction differs
     * from the stored pair, even when `forceRefresh` is set. With flip mode 0 the band is offset
     * by direction: a base band of 5 gives 6 for direction 1, and 7 for directions 2 and 3, with
     * direction 2 also flipped. Flip mode 1 keeps the sprite's existing flip for directions 0 and
     * 1. Any other mode leaves the band unchanged and unflipped except for mode 2 with direction
     * 2.
     */
    private static void updateCell(final SpriteList list, final int group, final int slot, final int step, final int direction, final boolean forceRefresh) {
        final int flipMode = CellGrid.sequences[CellGrid.records[CellGrid.cells[group][slot].fields[3]].sequenceIndex].flipModes[step];
        int band = CellGrid.sequences[CellGrid.records[CellGrid.cells[group][slot].fields[3]].sequenceIndex].bands[step];
        boolean flip = false;
        if (CellGrid.cells[group][slot].fields[0] != step || CellGrid.cells[group][slot].fields[1] != direction) {
            CellGrid.cells[group][slot].fields[0] = step;
            CellGrid.cells[group][slot].fields[1] = direction;
            if (flipMode == 0) {
                if (direction == 1) {
                    ++band;
                }
                else if (direction == 2) {
                    band += 2;
                    flip = true;
                }
                else if (direction == 3) {
                    band += 2;
                }
            }
            else if (flipMode == 2) {
                if (direction == 2) {
                    flip = true;
                }
            }
            else if (flipMode == 1) {
                if (direction == 2) {
                    flip = true;
                }
                else if (direction == 0 || direction == 1) {
                    flip = list.isFlipped(slot);
                }
            }
            // Without `forceRefresh` the sprite is only refreshed when the band differs from its
            // current action.
            if (forceRefresh || band != list.getAction(slot)) {
                try {
                    list.refresh(slot, band, 0);
                }
                catch (Exception ex) {
                    System.out.println("aIndex:" + slot + " tm:" + band + " uid:" + list.getTag(slot) + " typeid:" + list.getCode(slot) + " type:" + list.getType(slot));
                }
            }
            list.setFlipped(slot, flip);
        }
    }
    
    /**
     * Keeps the stored direction and changes only the step, forcing a refresh if that step
     * differs.
     */
    public static void setCellLevel(final SpriteList list, final int group, final int slot, final byte step) {
        updateCell(list, group, slot, step, CellGrid.cells[group][slot].fields[1], true);
    }
    
    public static void setCellStep(final SpriteList list, final int group, final int slot, final byte step, final byte direction) {
        updateCell(list, group, slot, step, direction, true);
    }
    
    /**
     * Keeps the stored step and changes only the direction. No forced refresh, so an unchanged
     * band is not reloaded.
     */
    public static void refreshCell(final SpriteList list, final byte group, final int slot, final byte direction) {
        updateCell(list, group, slot, CellGrid.cells[group][slot].fields[0], direction, false);
    }
    
    public static int getCellValue(final int group, final int slot, final int field) {
        return CellGrid.cells[group][slot].fields[field];
    }
    
    /**
     * Values are cleared for every slot, but slots whose sprite is hidden keep their old step,
     * direction and record index.
     */
    public static void refreshAll(final SpriteList list, final int group) {
        for (int i = 0; i < CellGrid.slotCounts[group]; ++i) {
            CellGrid.cells[group][i].values = null;
            CellGrid.cells[group][i].count = 0;
            if (!list.isHidden(i)) {
                // Step and direction are reset to 0 so that the call with direction 1 below always
                // differs from the stored pair and actually updates the sprite.
                CellGrid.cells[group][i].fields[0] = 0;
                CellGrid.cells[group][i].fields[1] = 0;
                CellGrid.cells[group][i].fields[3] = findRecord(list.getCode(i), list.getType(i));
                if (CellGrid.cells[group][i].fields[3] == -1) {
                    CellGrid.cells[group][i].count = 0;
                }
                else {
                    CellGrid.cells[group][i].count = CellGrid.records[CellGrid.cells[group][i].fields[3]].valueCount;
                    if (CellGrid.cells[group][i].count > 0) {
                        final int count = CellGrid.cells[group][i].count;
                        CellGrid.cells[group][i].values = new int[count];
                        // Values are copied element by element, so `setCellData` later changes
                        // only this cell and never the shared record.
                        for (int j = 0; j < count; ++j) {
                            CellGrid.cells[group][i].values[j] = CellGrid.records[CellGrid.cells[group][i].fields[3]].values[j];
                        }
                    }
                    setCellStep(list, group, i, (byte)0, (byte)1);
                }
            }
        }
    }
    
    /**
     * Unlike `refreshAll`, this does not check whether the sprite is hidden. Resetting direction
     * to 0 again makes the final `setCellStep` call always take effect for a bound record.
     */
    public static void refreshOne(final SpriteList list, final int group, final int slot) {
        CellGrid.cells[group][slot].values = null;
        CellGrid.cells[group][slot].count = 0;
        CellGrid.cells[group][slot].fields[0] = 0;
        CellGrid.cells[group][slot].fields[1] = 0;
        CellGrid.cells[group][slot].fields[3] = findRecord(list.getCode(slot), list.getType(slot));
        if (CellGrid.cells[group][slot].fields[3] == -1) {
            if (CellGrid.cells[group][slot].count > 0) {
                CellGrid.cells[group][slot].values = null;
            }
            CellGrid.cells[group][slot].count = 0;
        }
        else {
            CellGrid.cells[group][slot].count = CellGrid.records[CellGrid.cells[group][slot].fields[3]].valueCount;
            if (CellGrid.cells[group][slot].count > 0) {
                final int count = CellGrid.cells[group][slot].count;
                if (CellGrid.cells[group][slot].values == null) {
                    CellGrid.cells[group][slot].values = new int[count];
                }
                for (int i = 0; i < count; ++i) {
                    CellGrid.cells[group][slot].values[i] = CellGrid.records[CellGrid.cells[group][slot].fields[3]].values[i];
                }
            }
            setCellStep(list, group, slot, (byte)0, (byte)1);
        }
    }
    
    // true when the spans [start1, start1 + length1] and [start2, start2 + length2] overlap
    public static boolean isNear(final int start1, final int length1, final int start2, final int length2) {
        // The left side is twice the gap between the span centres, `2*start1+length1` minus
        // `2*start2+length2`. Spans that only touch still count: start1 0, length1 10, start2 10,
        // length2 10 gives -20, whose magnitude equals the limit of 20.
        return GameUi.absolute(start1 + start1 - start2 - start2 + length1 - length2) <= length1 + length2;
    }
    
    public static boolean isOverlapping(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return isNear(x1, w1, x2, w2) && isNear(y1, h1, y2, h2);
    }
    
    /**
     * Half-open range: `min` is included and `max` excluded, unlike the inclusive edges of
     * `isNear`.
     */
    public static boolean inBounds(final int value, final int min, final int max) {
        return value >= min && value < max;
    }
    
    /**
     * A point on the right or bottom edge, at `rx + rw` or `ry + rh`, is outside.
     */
    public static boolean isInRect(final int x, final int y, final int rx, final int ry, final int rw, final int rh) {
        return inBounds(x, rx, rx + rw) && inBounds(y, ry, ry + rh);
    }
    
    /**
     * Each flag selects which box of that sprite is tested: true uses the body offsets and size,
     * false the attack ones. In both cases the offsets are added to the sprite's position before
     * the two boxes are compared with inclusive edges.
     */
    public static boolean collides(final SpriteList list1, final int slot1, final boolean altBox1, final SpriteList list2, final int slot2, final boolean altBox2) {
        short h1;
        int x1;
        int y1;
        short w1;
        if (altBox1) {
            x1 = list1.getPosX(slot1) + list1.getBodyX(slot1);
            y1 = list1.getPosY(slot1) + list1.getBodyY(slot1);
            w1 = list1.getBodyWidth(slot1);
            h1 = list1.getBodyHeight(slot1);
        }
        else {
            x1 = list1.getPosX(slot1) + list1.getAttackX(slot1);
            y1 = list1.getPosY(slot1) + list1.getAttackY(slot1);
            w1 = list1.getAttackWidth(slot1);
            h1 = list1.getAttackHeight(slot1);
        }
        short h2;
        int x2;
        int y2;
        short w2;
        if (altBox2) {
            x2 = list2.getPosX(slot2) + list2.getBodyX(slot2);
            y2 = list2.getPosY(slot2) + list2.getBodyY(slot2);
            w2 = list2.getBodyWidth(slot2);
            h2 = list2.getBodyHeight(slot2);
        }
        else {
            x2 = list2.getPosX(slot2) + list2.getAttackX(slot2);
            y2 = list2.getPosY(slot2) + list2.getAttackY(slot2);
            w2 = list2.getAttackWidth(slot2);
            h2 = list2.getAttackHeight(slot2);
        }
        return isOverlapping(x1, y1, w1, h1, x2, y2, w2, h2);
    }
    
    /**
     * Reads the cell's own copy of its record values; the slot must have been bound to a record
     * with a nonzero value count, or `values` is null.
     */
    public static int getCellData(final int group, final int slot, final int index) {
        return CellGrid.cells[group][slot].values[index];
    }
    
    public static void setCellData(final int group, final int slot, final int index, final int value) {
        CellGrid.cells[group][slot].values[index] = value;
    }
    
    /**
     * Goes from cell to bound record to its pattern, so it needs a valid record index and a
     * pattern with a nonzero count for `getPatternValue`.
     */
    public static int getPatternSize(final int group, final int slot) {
        return CellGrid.patterns[CellGrid.records[CellGrid.cells[group][slot].fields[3]].patternIndex].count;
    }
    
    public static int getPatternValue(final int group, final int slot, final int row, final int column) {
        // Column must be 0 to 2, since each row holds three entries.
        return CellGrid.patterns[CellGrid.records[CellGrid.cells[group][slot].fields[3]].patternIndex].values[row * 3 + column];
    }
    
    /**
     * Reads the record's original values, which stay as loaded even after `setCellData` changes
     * the cell copy.
     */
    public static int getRecordInt(final int group, final int slot, final int index) {
        return CellGrid.records[CellGrid.cells[group][slot].fields[3]].values[index];
    }
}
