/*
 * Pages a grid view of columns × rows over a list of items supplied by count and valueAt. The
 * cursor is offset, the first shown item, plus position inside the window. With mode -1, cursor
 * values map straight to item indices. Otherwise buildFilter collects the indices whose valueAt
 * equals the filter, and lookup maps through them.
 */
package app.board.store;

public abstract class Pager {
   public byte columns;
   public byte rows;
   short offset = 0;
   short position = 0;
   public byte mode = -1;
   short[] indices;
   short indexCount;
   boolean filtered;

   abstract int count();

   abstract int valueAt(int pos);

   /**
    * setup must set a nonzero column count before these are called.
    */
   public int getColumn() {
      return this.position % this.columns;
   }

   public int getRow() {
      return this.position / this.columns;
   }

   public int toIndex(int col, int row) {
      return col + row * this.columns;
   }

   public void setup(int columns, int rows, boolean filtered) {
      this.columns = (byte)columns;
      this.rows = (byte)rows;
      this.offset = 0;
      this.position = 0;
      this.filtered = filtered;
   }

   protected void clearIndices() {
      if(this.indices != null) {
         this.indices = null;
      }

      this.indexCount = 0;
      this.mode = -1;
   }

   /**
    * Steps back n from position if it can, else from offset, else returns to the start; it never
    * splits n between them.
    */
   public void skip(int n) {
      if(this.position >= n) {
         this.position -= n;
      } else if(this.offset >= n) {
         this.offset -= n;
      } else {
         this.offset = 0;
         this.position = 0;
      }

   }

   public void addPosition(int step) {
      int cells = this.columns * this.rows;
      int total = this.limit();
      // Unfiltered moves that reach the end clamp to the last page. With 4 columns, 2 rows and 20
      // items, position becomes 7 and offset 12, so the cursor is 19. With fewer items than cells,
      // the move is ignored.
      if(this.offset + this.position + step >= total && !this.filtered) {
         if(cells <= total) {
            this.position = (short)(cells - 1);
            this.offset = (short)(total - cells);
         }
      } else if(this.position + step < cells) {
         this.position = (short)(this.position + step);
      } else {
         this.offset = (short)(this.offset + step);
      }

   }

   protected int withOffset(int val) {
      return this.offset + val;
   }

   protected int resolve(int cursor) {
      return this.lookup(this.withOffset(cursor));
   }

   // maps a position to an entry index through the filter, -1 if out of range
   protected int lookup(int pos) {
      return this.mode == -1?pos:(this.indexCount != 0 && pos < this.indexCount?this.indices[pos]:-1);
   }

   public int getCursor() {
      return this.offset + this.position;
   }

   protected int currentSlot() {
      int abs = this.getCursor();
      return this.lookup(abs);
   }

   protected int limit() {
      return this.mode == -1?this.count():this.indexCount;
   }

   public void buildFilter(int filter) {
      this.mode = (byte)filter;
      this.offset = 0;
      this.position = 0;
      if(this.indices != null) {
         this.indices = null;
      }

      this.indexCount = 0;
      // Two passes count the matches first and then fill an array of exactly that size.
      if(this.mode >= 0) {
         int i;
         for(i = 0; i < this.count(); ++i) {
            if(this.valueAt(i) == filter) {
               ++this.indexCount;
            }
         }

         if(this.indexCount > 0) {
            this.indices = new short[this.indexCount];
            int j = 0;

            for(i = 0; i < this.count(); ++i) {
               if(this.valueAt(i) == filter) {
                  this.indices[j++] = (short)i;
               }
            }
         }
      }

   }
}
