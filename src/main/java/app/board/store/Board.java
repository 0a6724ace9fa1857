/*
 * Runs a recipe board over rows read from a resource into a Layout: each row gives an output key
 * in field 1, a cost in field 2, an ingredient count in field 5 and key/amount pairs from field 6.
 * As a Pager it pages and filters rows by field 0. purchase checks the current row against the
 * shared gold, the bag's ingredients and the bag's room, in that order. Only when all three pass
 * does it deduct gold, take the ingredients and add the output.
 */
package app.board.store;

import java.io.IOException;
import app.asset.ResourceReader;

public class Board extends Pager {
   Layout layout = new Layout();

   public static final byte CODE_OK = 0;
   public static final byte CODE_NO_GOLD = 1;
   public static final byte CODE_NO_STOCK = 2;
   public static final byte CODE_NO_SPACE = 3;
   public static final byte CODE_UNUSED_4 = 4;
   public static final byte CODE_UNUSED_5 = 5;

   /**
    * The reader is closed in finally even when loading fails; clearIndices then leaves the pager
    * unfiltered at the first position.
    */
   public Board(String res) throws IOException {
      ResourceReader in = new ResourceReader(res);
      try {
         this.layout.load(in);
      } finally {
         in.close();
         in = null;
      }
      this.clearIndices();
   }

   public void release() {
      if(this.layout != null) {
         this.layout.clear();
         this.layout = null;
      }

      this.clearIndices();
   }

   int valueAt(int pos) {
      return this.layout.cellAt(pos, 0);
   }

   int count() {
      return this.layout.cells.length;
   }

   public int cellValue(int pos, int field) {
      return this.layout.cellAt(pos, field);
   }

   // ingredient key of the given index; row layout starts at field 6 with key/amount pairs
   public int left(int pos, int index) {
      return this.layout.cellAt(pos, 6 + index * 2);
   }

   // ingredient amount of the given index
   public int right(int pos, int index) {
      return this.layout.cellAt(pos, 6 + index * 2 + 1);
   }

   public int getRecordCount() {
      return this.layout.cells.length;
   }

   public int currentIndex() {
      return this.currentSlot();
   }

   public int slotOf(int col, int row) {
      return this.resolve(col + row * this.columns);
   }

   /**
    * Price is cost × qty × factor / 100 with truncating division, so cost 50, qty 3 and factor 80
    * give 120. It is compared with the static gold shared by every CellStore, not with anything
    * read from bag.
    */
   public boolean canPay(CellStore bag, int pos, int qty, int factor) {
      return this.cellValue(pos, 2) * qty * factor / 100 <= CellStore.gold;
   }

   public boolean hasStock(CellStore bag, int pos, int qty) {
      int count = this.cellValue(pos, 5);

      for(int i = 0; i < count; ++i) {
         // Each ingredient needs its per-unit amount times qty, summed over all bag entries of
         // that key.
         if(this.right(pos, i) * qty > bag.totalAmount(this.left(pos, i))) {
            return false;
         }
      }

      return true;
   }

   public void consume(CellStore bag, int pos, int qty) {
      int count = this.cellValue(pos, 5);

      for(int i = 0; i < count; ++i) {
         bag.removeAmount(this.left(pos, i), this.right(pos, i) * qty);
      }

   }

   public boolean canPlace(CellStore bag, int pos, int qty) {
      return bag.canAdd(this.cellValue(pos, 1), qty) > 0;
   }

   // returns one of the CODE_* values
   public byte purchase(CellStore bag, int qty, int factor) {
      int pos = this.currentIndex();
      if(!this.canPay(bag, pos, qty, factor)) {
         return CODE_NO_GOLD;
      } else if(!this.hasStock(bag, pos, qty)) {
         return CODE_NO_STOCK;
      } else if(!this.canPlace(bag, pos, qty)) {
         return CODE_NO_SPACE;
      } else {
         bag.addGold(-(this.cellValue(pos, 2) * qty * factor / 100));
         this.consume(bag, pos, qty);
         bag.addAmount(this.cellValue(pos, 1), qty);
         return CODE_OK;
      }
   }
}
