/*
 * Holds a table of short rows and a list of strings read from a resource, where a row cell can
 * index the strings through nameAt.
 */
package app.board.store;

import java.io.IOException;
import app.asset.ResourceReader;

public class Layout {
   String[] names;
   short[][] cells;

   public void clear() {
      int i;
      if(this.names != null) {
         for(i = 0; i < this.names.length; ++i) {
            if(this.names[i] != null) {
               this.names[i] = null;
            }
         }

         this.names = null;
      }

      if(this.cells != null) {
         for(i = 0; i < this.cells.length; ++i) {
            if(this.cells[i] != null) {
               this.cells[i] = null;
            }
         }

         this.cells = null;
      }

   }

   /**
    * The format is a short name count and that many strings, then a short row count. Each row has
    * an unsigned byte holding the cell count plus one, followed by that many variable-length
    * integers, each cut to a short. A byte of 0 or 1 leaves that row null, and a name count of
    * zero or less leaves names null.
    */
   public void load(ResourceReader in) throws IOException {
      short nameCount = in.readShort();
      if(nameCount > 0) {
         this.names = new String[nameCount];

         for(int i = 0; i < nameCount; ++i) {
            this.names[i] = in.readLengthPrefixedString();
         }
      }

      short cellRows = in.readShort();
      this.cells = new short[cellRows][];

      for(int i = 0; i < cellRows; ++i) {
         int cellCount = in.readUnsignedByte() - 1;
         if(cellCount > 0) {
            this.cells[i] = new short[cellCount];

            for(int j = 0; j < cellCount; ++j) {
               this.cells[i][j] = (short)in.readVarInt();
            }
         }
      }

   }

   public int cellAt(int pos, int field) {
      return this.cells[pos][field];
   }

   public String nameAt(int pos, int field) {
      return this.names[this.cells[pos][field]];
   }
}
