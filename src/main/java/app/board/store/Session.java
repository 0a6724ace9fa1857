/*
 * Holds one static Layout of item rows that CellStore and Sheet read by key. open must run before
 * cellValue or nameAt, and close drops the table.
 */
package app.board.store;

import java.io.IOException;
import app.asset.ResourceReader;

public class Session {
   public static Layout layout;
   /**
    * These are field numbers within a row; CellStore uses field 5 as the stack cap and field 6 as
    * the extras length.
    */
   public static final byte SLOT_ID = 0;
   public static final byte SLOT_X = 1;
   public static final byte SLOT_COST = 2;
   public static final byte SLOT_LEVEL = 3;
   public static final byte SLOT_FLAGS = 4;
   public static final byte SLOT_COUNT = 5;
   public static final byte SLOT_STRIDE = 6;

   public static void open(String res) throws IOException {
      ResourceReader in = new ResourceReader(res);
      layout = new Layout();
      try {
         layout.load(in);
      } finally {
         in.close();
         in = null;
      }
   }

   public static void close() {
      layout.clear();
      layout = null;
   }

   public static int cellValue(int pos, int field) {
      return layout.cellAt(pos, field);
   }

   public static String nameAt(int pos, int field) {
      return layout.nameAt(pos, field);
   }
}
