import app.asset.ResourceReader;
import app.image.SpriteList;
import java.io.IOException;

public class CellGrid
{
    private static int[] spans;
    private static CellState[][] cells;
    private static int size;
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
    
    public static void init(final int n) {
        CellGrid.size = n;
        CellGrid.spans = new int[CellGrid.size];
        CellGrid.cells = new CellState[CellGrid.size][];
        for (int i = 0; i < CellGrid.size; ++i) {
            CellGrid.spans[i] = 0;
            CellGrid.cells[i] = null;
        }
        try {
            loadFile("/rdataj.bin");
        }
        catch (IOException ex) {}
    }
    
    public static void loadFile(final String s) throws IOException {
        final byte[] b = new byte[7];
        final ResourceReader resourceReader = new ResourceReader(s);
        resourceReader.readBytes(b, 0, 7);
        // the data is only read when the file starts with the expected 7-byte header
        if (b[0] == 83 && b[1] == 69 && b[2] == 82 && b[3] == 79 && b[4] == 76 && b[5] == 69 && b[6] == 10) {
            readRecords(resourceReader);
            readPatterns(resourceReader);
            readSequences(resourceReader);
        }
        resourceReader.close();
    }
    
    private static void readRecords(final ResourceReader resourceReader) throws IOException {
        CellGrid.recordCount = resourceReader.readUnsignedByte();
        if (CellGrid.recordCount <= 0) {
            return;
        }
        CellGrid.records = new PlayerData[CellGrid.recordCount];
        for (int i = 0; i < CellGrid.recordCount; ++i) {
            CellGrid.records[i] = new PlayerData();
            CellGrid.records[i].playerName = resourceReader.readLengthPrefixedString();
            CellGrid.records[i].rank = resourceReader.readShort();
            CellGrid.records[i].gold = resourceReader.readUnsignedByte();
            CellGrid.records[i].lives = resourceReader.readUnsignedByte();
            CellGrid.records[i].stage = resourceReader.readUnsignedByte();
            CellGrid.records[i].hp = resourceReader.readUnsignedByte();
            CellGrid.records[i].items = new int[CellGrid.records[i].hp];
            for (int j = 0; j < CellGrid.records[i].hp; ++j) {
                CellGrid.records[i].items[j] = resourceReader.readVarInt();
            }
        }
    }
    
    private static void readPatterns(final ResourceReader resourceReader) throws IOException {
        CellGrid.patternCount = resourceReader.readUnsignedByte();
        if (CellGrid.patternCount > 0) {
            CellGrid.patterns = new PatternEntry[CellGrid.patternCount];
            for (int i = 0; i < CellGrid.patternCount; ++i) {
                CellGrid.patterns[i] = new PatternEntry();
                CellGrid.patterns[i].count = resourceReader.readUnsignedByte();
                if (CellGrid.patterns[i].count > 0) {
                    final int n = CellGrid.patterns[i].count * 3;
                    CellGrid.patterns[i].values = new int[n];
                    for (int j = 0; j < n; ++j) {
                        CellGrid.patterns[i].values[j] = resourceReader.readShort();
                    }
                }
            }
        }
    }
    
    private static void readSequences(final ResourceReader resourceReader) throws IOException {
        CellGrid.stepCount = resourceReader.readUnsignedByte();
        CellGrid.sequenceCount = resourceReader.readUnsignedByte();
        if (CellGrid.stepCount > 0 && CellGrid.sequenceCount > 0) {
            CellGrid.sequences = new Coordinates[CellGrid.sequenceCount];
            for (int i = 0; i < CellGrid.sequenceCount; ++i) {
                CellGrid.sequences[i] = new Coordinates();
                CellGrid.sequences[i].points = new int[CellGrid.stepCount];
                CellGrid.sequences[i].offsets = new int[CellGrid.stepCount];
                for (int j = 0; j < CellGrid.stepCount; ++j) {
                    CellGrid.sequences[i].points[j] = resourceReader.readUnsignedByte();
                    CellGrid.sequences[i].offsets[j] = resourceReader.readUnsignedByte();
                }
            }
        }
    }
    
    public static void clear() {
        CellGrid.spans = null;
        CellGrid.cells = null;
        CellGrid.records = null;
        CellGrid.patterns = null;
        CellGrid.sequences = null;
    }
    
    public static void setCellCount(final int n, final int n2) {
        CellGrid.spans[n] = n2;
        CellGrid.cells[n] = new CellState[n2];
        for (int i = 0; i < CellGrid.spans[n]; ++i) {
            CellGrid.cells[n][i] = new CellState();
            CellGrid.cells[n][i].count = 0;
            CellGrid.cells[n][i].values = null;
        }
    }
    
    private static int findRecord(final int n, final int n2) {
        for (int i = 0; i < CellGrid.recordCount; ++i) {
            if (CellGrid.records[i].rank == n && CellGrid.records[i].gold == n2) {
                return i;
            }
        }
        return -1;
    }
    
    private static void updateCell(final SpriteList list, final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int offset = CellGrid.sequences[CellGrid.records[CellGrid.cells[n][n2].fields[3]].lives].offsets[n3];
        int point = CellGrid.sequences[CellGrid.records[CellGrid.cells[n][n2].fields[3]].lives].points[n3];
        boolean enabled = false;
        if (CellGrid.cells[n][n2].fields[0] != n3 || CellGrid.cells[n][n2].fields[1] != n4) {
            CellGrid.cells[n][n2].fields[0] = n3;
            CellGrid.cells[n][n2].fields[1] = n4;
            if (offset == 0) {
                if (n4 == 1) {
                    ++point;
                }
                else if (n4 == 2) {
                    point += 2;
                    enabled = true;
                }
                else if (n4 == 3) {
                    point += 2;
                }
            }
            else if (offset == 2) {
                if (n4 == 2) {
                    enabled = true;
                }
            }
            else if (offset == 1) {
                if (n4 == 2) {
                    enabled = true;
                }
                else if (n4 == 0 || n4 == 1) {
                    enabled = list.isFlipped(n2);
                }
            }
            if (b || point != list.getTypeOf(n2)) {
                try {
                    list.refresh(n2, point, 0);
                }
                catch (Exception ex) {
                    System.out.println("aIndex:" + n2 + " tm:" + point + " uid:" + list.getTag(n2) + " typeid:" + list.getCode(n2) + " type:" + list.getType(n2));
                }
            }
            list.setEnabled(n2, enabled);
        }
    }
    
    public static void setCellLevel(final SpriteList list, final int n, final int n2, final byte b) {
        updateCell(list, n, n2, b, CellGrid.cells[n][n2].fields[1], true);
    }
    
    public static void setCellStep(final SpriteList list, final int n, final int n2, final byte b, final byte b2) {
        updateCell(list, n, n2, b, b2, true);
    }
    
    public static void refreshCell(final SpriteList list, final byte b, final int n, final byte b2) {
        updateCell(list, b, n, CellGrid.cells[b][n].fields[0], b2, false);
    }
    
    public static int getCellValue(final int n, final int n2, final int n3) {
        return CellGrid.cells[n][n2].fields[n3];
    }
    
    public static void refreshAll(final SpriteList list, final int n) {
        for (int i = 0; i < CellGrid.spans[n]; ++i) {
            CellGrid.cells[n][i].values = null;
            CellGrid.cells[n][i].count = 0;
            if (!list.isHidden(i)) {
                CellGrid.cells[n][i].fields[0] = 0;
                CellGrid.cells[n][i].fields[1] = 0;
                CellGrid.cells[n][i].fields[3] = findRecord(list.getCode(i), list.getType(i));
                if (CellGrid.cells[n][i].fields[3] == -1) {
                    CellGrid.cells[n][i].count = 0;
                }
                else {
                    CellGrid.cells[n][i].count = CellGrid.records[CellGrid.cells[n][i].fields[3]].hp;
                    if (CellGrid.cells[n][i].count > 0) {
                        final int count = CellGrid.cells[n][i].count;
                        CellGrid.cells[n][i].values = new int[count];
                        for (int j = 0; j < count; ++j) {
                            CellGrid.cells[n][i].values[j] = CellGrid.records[CellGrid.cells[n][i].fields[3]].items[j];
                        }
                    }
                    setCellStep(list, n, i, (byte)0, (byte)1);
                }
            }
        }
    }
    
    public static void refreshOne(final SpriteList list, final int n, final int n2) {
        CellGrid.cells[n][n2].values = null;
        CellGrid.cells[n][n2].count = 0;
        CellGrid.cells[n][n2].fields[0] = 0;
        CellGrid.cells[n][n2].fields[1] = 0;
        CellGrid.cells[n][n2].fields[3] = findRecord(list.getCode(n2), list.getType(n2));
        if (CellGrid.cells[n][n2].fields[3] == -1) {
            if (CellGrid.cells[n][n2].count > 0) {
                CellGrid.cells[n][n2].values = null;
            }
            CellGrid.cells[n][n2].count = 0;
        }
        else {
            CellGrid.cells[n][n2].count = CellGrid.records[CellGrid.cells[n][n2].fields[3]].hp;
            if (CellGrid.cells[n][n2].count > 0) {
                final int count = CellGrid.cells[n][n2].count;
                if (CellGrid.cells[n][n2].values == null) {
                    CellGrid.cells[n][n2].values = new int[count];
                }
                for (int i = 0; i < count; ++i) {
                    CellGrid.cells[n][n2].values[i] = CellGrid.records[CellGrid.cells[n][n2].fields[3]].items[i];
                }
            }
            setCellStep(list, n, n2, (byte)0, (byte)1);
        }
    }
    
    // true when the spans [n, n + n2] and [n3, n3 + n4] overlap
    public static boolean isNear(final int n, final int n2, final int n3, final int n4) {
        return GameUi.absolute(n + n - n3 - n3 + n2 - n4) <= n2 + n4;
    }
    
    public static boolean isOverlapping(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return isNear(n, n3, n5, n7) && isNear(n2, n4, n6, n8);
    }
    
    public static boolean inBounds(final int n, final int n2, final int n3) {
        return n >= n2 && n < n3;
    }
    
    public static boolean isInRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return inBounds(n, n3, n3 + n5) && inBounds(n2, n4, n4 + n6);
    }
    
    public static boolean collides(final SpriteList list, final int n, final boolean b, final SpriteList list2, final int n2, final boolean b2) {
        final int n3 = 0;
        final int n4 = 0;
        final int n5 = 0;
        final int n6 = 0;
        final int n7 = 0;
        final int n8 = 0;
        final int n9 = 0;
        final int n10 = 0;
        short n14;
        int n11;
        int n12;
        short n13;
        if (b) {
            n11 = list.getPosX(n) + list.getSignedY(n);
            n12 = list.getPosY(n) + list.getAnchorY(n);
            n13 = list.getSpanX(n);
            n14 = list.getSlot(n);
        }
        else {
            n11 = list.getPosX(n) + list.getSignedX(n);
            n12 = list.getPosY(n) + list.getWidth(n);
            n13 = list.getSpan(n);
            n14 = list.getBlock(n);
        }
        short n18;
        int n16;
        int n17;
        short n19;
        if (b2) {
            n16 = list2.getPosX(n2) + list2.getSignedY(n2);
            n17 = list2.getPosY(n2) + list2.getAnchorY(n2);
            n19 = list2.getSpanX(n2);
            n18 = list2.getSlot(n2);
        }
        else {
            n16 = list2.getPosX(n2) + list2.getSignedX(n2);
            n17 = list2.getPosY(n2) + list2.getWidth(n2);
            n19 = list2.getSpan(n2);
            n18 = list2.getBlock(n2);
        }
        return isOverlapping(n11, n12, n13, n14, n16, n17, n19, n18);
    }
    
    public static int getCellData(final int n, final int n2, final int n3) {
        return CellGrid.cells[n][n2].values[n3];
    }
    
    public static void setCellData(final int n, final int n2, final int n3, final int n4) {
        CellGrid.cells[n][n2].values[n3] = n4;
    }
    
    public static int getPatternSize(final int n, final int n2) {
        return CellGrid.patterns[CellGrid.records[CellGrid.cells[n][n2].fields[3]].stage].count;
    }
    
    public static int getPatternValue(final int n, final int n2, final int n3, final int n4) {
        return CellGrid.patterns[CellGrid.records[CellGrid.cells[n][n2].fields[3]].stage].values[n3 * 3 + n4];
    }
    
    public static int getRecordInt(final int n, final int n2, final int n3) {
        return CellGrid.records[CellGrid.cells[n][n2].fields[3]].items[n3];
    }
}
