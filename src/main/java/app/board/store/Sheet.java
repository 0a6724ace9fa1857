/*
 * Lists item keys read from a resource as a short count and that many shorts, and pages them
 * filtered by field 0 of each key's Session row. It buys the current key into a bag for gold, or
 * sells the bag's current entry for gold. Both are priced at qty × field 3 × factor / 100.
 */
package app.board.store;

import java.io.IOException;
import app.asset.ResourceReader;

public class Sheet extends Pager {
   short total;
   short[] values;

   public Sheet(String res) throws IOException {
      ResourceReader in = new ResourceReader(res);
      try {
         this.total = in.readShort();
         if(this.total > 0) {
            this.values = new short[this.total];

            for(short i = 0; i < this.total; ++i) {
               this.values[i] = in.readShort();
            }
         }
      } finally {
         in.close();
      }
      this.clearIndices();
   }

   public void clear() {
      if(this.values != null) {
         this.values = null;
      }

      this.clearIndices();
   }

   public int getTotal() {
      return this.total;
   }

   public boolean hasEnoughGold(int qty, int factor) {
      return CellStore.gold >= qty * Session.cellValue(this.getCurrentValue(), 3) * factor / 100;
   }

   public boolean canStock(CellStore bag, int qty) {
      return bag.canAdd(this.getCurrentValue(), qty) > 0;
   }

   /**
    * No checks are made here; hasEnoughGold and canStock test gold and room.
    */
   public void spend(CellStore bag, int qty, int factor) {
      bag.addGold(-(qty * Session.cellValue(this.getCurrentValue(), 3) * factor / 100));
      bag.addAmount(this.getCurrentValue(), qty);
   }

   public void reward(CellStore bag, int qty, int factor) {
      // The price is taken from the current key before consume, which may remove that entry and
      // move the cursor. Qty 2, a field 3 value of 30 and factor 50 give 30 gold.
      bag.addGold(qty * Session.cellValue(bag.getCurrentKey(), 3) * factor / 100);
      bag.consume(qty);
   }

   public int getCurrentValue() {
      return this.values[this.currentSlot()];
   }

   public int lookupValue(int col, int row) {
      int idx = this.resolve(col + row * this.columns);
      if(idx >= 0 && idx < this.total) {
         return this.values[idx];
      } else {
         return -1;
      }
   }

   int valueAt(int pos) {
      return Session.cellValue(this.values[pos], 0);
   }

   int count() {
      return this.total;
   }
}
