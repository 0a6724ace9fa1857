/*
 * Keeps a bounded inventory of entries in parallel arrays, each a key, an amount and an optional
 * array of extra shorts, with the first entryCount places in use. Amounts of one key stack up to
 * field 5 of that key's Session row and spill into new entries. Slots hold keys, with -1 for
 * empty, and are emptied when their key runs out. Removals go through advance so the inherited
 * cursor stays in range, and cells and slots persist as little-endian byte records.
 */
package app.board.store;

import javax.microedition.rms.RecordStoreException;
import app.asset.SaveStore;
import app.image.ImageLoader;

public class CellStore extends Pager {
   short maxEntries;
   short entryCount;
   short[] keys;
   short[] values;
   short[][] extras;
   short[] slots;
   byte slotCount;
   public static int gold;

   int valueAt(int pos) {
      return Session.cellValue(this.keys[pos], 0);
   }

   int count() {
      return this.entryCount;
   }

   public int getGold() {
      return gold;
   }

   public void setGold(int val) {
      gold = val;
   }

   /**
    * Gold is clamped at zero, so a deduction larger than the balance leaves 0 rather than a
    * negative amount.
    */
   public void addGold(int val) {
      gold += val;
      if(gold < 0) {
         gold = 0;
      }

   }

   /**
    * The record is the slot count byte, then each slot key low byte first, so 3 slots take 7
    * bytes.
    */
   public void saveSlots(int key) {
      int size = 1 + this.slotCount * 2;
      byte[] data = new byte[size];
      int offset = 0;
      data[offset++] = this.slotCount;

      for(int i = 0; i < this.slotCount; ++i) {
         data[offset++] = (byte)(this.slots[i] & 255);
         data[offset++] = (byte)(this.slots[i] >> 8 & 255);
      }

      SaveStore.writeRecord("fast" + key, data, size);
      data = null;
   }

   public void loadSlots(int key) throws RecordStoreException {
      byte[] data = SaveStore.readRecord("fast" + key);
      int offset = 0;
      this.slotCount = data[offset++];

      for(int i = 0; i < this.slotCount; ++i) {
         // Java evaluates arguments left to right, so each pair of offset++ reads the bytes in the
         // order they were written.
         this.slots[i] = ImageLoader.bytesToShort(data[offset++], data[offset++]);
      }

      // dropEmpty checks slot keys against the entries currently held, so loading cells before
      // slots keeps slots whose keys are still present.
      this.dropEmpty();
      data = null;
   }

   // record: gold (4 bytes), entry count (2), then per entry key (2), amount (2), extras length (1) and extras (2 each)
   public void saveCells(int key) {
      // Size is 6 header bytes plus 5 per entry, then 2 per extra; two entries, one with 3 extras,
      // give 6 + 10 + 6 = 22 bytes.
      int size = 6 + this.entryCount * 5;

      int k;
      for(k = 0; k < this.entryCount; ++k) {
         if(this.extras[k] != null) {
            size += this.extras[k].length * 2;
         }
      }

      byte[] data = new byte[size];
      k = 0;
      data[k++] = (byte)(gold & 255);
      data[k++] = (byte)(gold >> 8 & 255);
      data[k++] = (byte)(gold >> 16 & 255);
      data[k++] = (byte)(gold >> 24 & 255);
      data[k++] = (byte)(this.entryCount & 255);
      data[k++] = (byte)(this.entryCount >> 8 & 255);

      for(int i = 0; i < this.entryCount; ++i) {
         data[k++] = (byte)(this.keys[i] & 255);
         data[k++] = (byte)(this.keys[i] >> 8 & 255);
         data[k++] = (byte)(this.values[i] & 255);
         data[k++] = (byte)(this.values[i] >> 8 & 255);
         int extraCount = 0;
         if(this.extras[i] != null) {
            extraCount = this.extras[i].length;
            // The extras length is stored in one byte; an entry with no extras array writes 0 and
            // loads back with a null array.
            data[k++] = (byte)extraCount;

            for(int j = 0; j < extraCount; ++j) {
               data[k++] = (byte)(this.extras[i][j] & 255);
               data[k++] = (byte)(this.extras[i][j] >> 8 & 255);
            }
         } else {
            data[k++] = 0;
         }
      }

      SaveStore.writeRecord("bag" + key, data, size);
      data = null;
   }

   public void loadCells(int key) throws RecordStoreException {
      byte[] data = SaveStore.readRecord("bag" + key);
      int offset = 0;
      gold = ImageLoader.bytesToInt(data[offset++], data[offset++], data[offset++], data[offset++]);
      this.entryCount = ImageLoader.bytesToShort(data[offset++], data[offset++]);

      for(int i = 0; i < this.entryCount; ++i) {
         this.keys[i] = ImageLoader.bytesToShort(data[offset++], data[offset++]);
         this.values[i] = ImageLoader.bytesToShort(data[offset++], data[offset++]);
         byte extraCount = data[offset++];
         if(this.extras[i] != null) {
            this.extras[i] = null;
         }

         if(extraCount > 0) {
            this.extras[i] = new short[extraCount];

            for(int j = 0; j < extraCount; ++j) {
               this.extras[i][j] = ImageLoader.bytesToShort(data[offset++], data[offset++]);
            }
         }
      }

      data = null;
   }

   public CellStore(int maxEntries, int slotCount) {
      this.maxEntries = (short)maxEntries;
      this.slotCount = (byte)slotCount;
      if(slotCount > 0) {
         this.slots = new short[this.slotCount];
      }

      this.reset();
   }

   /**
    * Drops all storage, allocates empty arrays of maxEntries, empties every slot to -1, and
    * switches the pager to unfiltered mode at the first position.
    */
   public void reset() {
      this.clearArrays();
      this.keys = new short[this.maxEntries];
      this.values = new short[this.maxEntries];
      this.extras = new short[this.maxEntries][];

      for(int i = 0; i < this.slotCount; ++i) {
         this.slots[i] = -1;
      }

      this.entryCount = 0;
      this.buildFilter(-1);
   }

   public void clearArrays() {
      if(this.keys != null) {
         this.keys = null;
      }

      if(this.values != null) {
         this.values = null;
      }

      if(this.extras != null) {
         for(int i = 0; i < this.extras.length; ++i) {
            if(this.extras[i] != null) {
               this.extras[i] = null;
            }
         }

         this.extras = null;
      }

      this.clearIndices();
   }

   public int getSlot(int idx) {
      return this.slots[idx];
   }

   public int getSlotAmount(int idx) {
      return this.totalAmount(this.slots[idx]);
   }

   public void assignSlot(int idx) {
      this.slots[idx] = (short)this.getCurrentKey();
   }

   public void setSlot(int idx, int key) {
      this.slots[idx] = (short)key;
   }

   /**
    * A slot is emptied when its key's total amount across all entries is zero or less; slots
    * already at -1 are left alone.
    */
   protected void dropEmpty() {
      for(int i = 0; i < this.slotCount; ++i) {
         if(this.slots[i] >= 0 && this.getSlotAmount(i) <= 0) {
            this.slots[i] = -1;
         }
      }

   }

   /**
    * Called after each removal: if the cursor now points at or past the last item it moves back
    * one place, then slots whose key ran out are emptied.
    */
   void advance() {
      if(this.getCursor() >= this.limit()) {
         this.skip(1);
      }

      this.dropEmpty();
   }

   public boolean consume(int qty) {
      boolean ok = this.subtractCurrent(qty);
      this.advance();
      return ok;
   }

   public void discardCurrent() {
      this.removeCurrent();
      this.advance();
   }

   public boolean removeAmount(int key, int qty) {
      boolean ok = this.removeUpTo(key, qty);
      this.advance();
      return ok;
   }

   public void discardAll(int key) {
      this.removeAllOf(key);
      this.advance();
   }

   public int getCapacity() {
      return this.limit();
   }

   public int getKey(int col, int row) {
      int idx = this.resolve(col + row * this.columns);
      if(idx >= 0 && idx < this.entryCount) {
         return this.keys[idx];
      } else {
         return -1;
      }
   }

   public int getAmount(int col, int row) {
      int idx = this.resolve(col + row * this.columns);
      if(idx >= 0 && idx < this.entryCount) {
         return this.values[idx];
      } else {
         return -1;
      }
   }

   public int indexAt(int col, int row) {
      return this.resolve(col + row * this.columns);
   }

   public int getMaxSize() {
      return this.maxEntries;
   }

   public int getCount() {
      return this.entryCount;
   }

   // 0: no room, 1: fits in new entries only, 2: partly or fully stacks onto existing entries
   public byte canAdd(int key, int qty) {
      int remaining = qty;
      int needed;
      int i;
      // Only keys whose cap in field 5 exceeds 1 can stack; each existing entry of the key that is
      // below the cap absorbs cap minus its amount.
      if(Session.cellValue(key, 5) > 1) {
         for(i = 0; i < this.entryCount; ++i) {
            if(this.keys[i] == key && Session.cellValue(key, 5) > this.values[i]) {
               remaining -= Session.cellValue(key, 5) - this.values[i];
            }

            if(remaining <= 0) {
               return 2;
            }
         }
      }

      if(this.entryCount >= this.maxEntries) {
         return 0;
      } else {
         // New entries needed are remaining divided by the cap, rounded up. With cap 10, an entry
         // at 7 and qty 15, stacking leaves 12 and needs 2 entries. The result is 0 if those
         // overflow maxEntries, else 2 because part of qty stacked.
         needed = remaining / Session.cellValue(key, 5);
         if(remaining % Session.cellValue(key, 5) != 0) {
            ++needed;
         }

         return (byte)(this.entryCount + needed > this.maxEntries?0:(remaining == qty?1:2));
      }
   }

   protected void addEntry(int key, int qty) {
      this.setEntry(this.entryCount, key, qty);
      ++this.entryCount;
   }

   /**
    * Extras are allocated fresh and zero-filled, with length from field 6 of the key's row,
    * replacing any earlier array; entryCount is not changed here.
    */
   public void setEntry(int idx, int key, int qty) {
      this.keys[idx] = (short)key;
      this.values[idx] = (short)qty;
      this.extras[idx] = null;
      if(Session.cellValue(key, 6) > 0) {
         this.extras[idx] = new short[Session.cellValue(key, 6)];
      }

   }

   /**
    * Overwrites the entry at the current cursor rather than appending after the last one, and
    * leaves entryCount unchanged.
    */
   public void appendEntry(int key, int qty) {
      int idx = this.currentSlot();
      this.setEntry(idx, key, qty);
   }

   /**
    * Follows the plan canAdd priced: top up entries below the cap in index order, then add full
    * entries and one for the remainder. With cap 10, an entry at 7 and qty 15, that entry becomes
    * 10, then entries of 10 and 2 are added. Nothing changes when canAdd gives 0.
    */
   public boolean addAmount(int key, int qty) {
      byte status = this.canAdd(key, qty);
      if(status == 0) {
         return false;
      } else {
         int remaining = qty;
         int full;
         if(status == 2) {
            for(full = 0; full < this.entryCount; ++full) {
               if(this.keys[full] == key && Session.cellValue(key, 5) > this.values[full]) {
                  if(this.values[full] + remaining <= Session.cellValue(key, 5)) {
                     this.values[full] += remaining;
                     return true;
                  }

                  remaining -= Session.cellValue(key, 5) - this.values[full];
                  this.values[full] = (short)Session.cellValue(key, 5);
               }
            }
         }

         full = remaining / Session.cellValue(key, 5);

         int part;
         for(part = 0; part < full; ++part) {
            this.addEntry(key, Session.cellValue(key, 5));
         }

         part = remaining % Session.cellValue(key, 5);
         if(part != 0) {
            this.addEntry(key, part);
         }

         return true;
      }
   }

   public int totalAmount(int key) {
      int total = 0;

      for(int i = 0; i < this.entryCount; ++i) {
         if(this.keys[i] == key) {
            total += this.values[i];
         }
      }

      return total;
   }

   /**
    * Entries after idx move down one place. Each extras array is copied into a new array and the
    * source reference cleared, so no two indices share one array. Nothing happens when the table
    * is empty.
    */
   protected void removeAt(int idx) {
      if(this.entryCount > 0) {
         --this.entryCount;
         this.values[idx] = 0;

         for(int i = idx; i < this.entryCount; ++i) {
            this.keys[i] = this.keys[i + 1];
            this.values[i] = this.values[i + 1];
            if(this.extras[i] != null) {
               this.extras[i] = null;
            }

            if(this.extras[i + 1] != null) {
               this.extras[i] = new short[this.extras[i + 1].length];
               System.arraycopy(this.extras[i + 1], 0, this.extras[i], 0, this.extras[i + 1].length);
               this.extras[i + 1] = null;
            }
         }

      }
   }

   /**
    * An entry holding less than qty is removed completely and false is returned. Exactly qty also
    * removes it but returns true; otherwise the amount drops by qty.
    */
   protected boolean subtractAt(int idx, int qty) {
      if(this.values[idx] < qty) {
         this.removeAt(idx);
         return false;
      } else {
         if(this.values[idx] == qty) {
            this.removeAt(idx);
         } else {
            this.values[idx] -= qty;
         }

         return true;
      }
   }

   protected boolean removeUpTo(int key, int qty) {
      int total = this.totalAmount(key);
      boolean ok = true;
      int remaining;
      int i;
      if(total < qty) {
         ok = false;
         remaining = total;
      } else {
         remaining = qty;
      }

      // Walks back from the last entry so that removeAt's shift only moves entries already
      // visited. With entries of 10 then 4 for a key and qty 6, the 4 is removed and the 10
      // becomes 8.
      for(i = this.entryCount - 1; i >= 0; --i) {
         if(this.keys[i] == key) {
            if(remaining < this.values[i]) {
               this.values[i] -= remaining;
               break;
            }

            remaining -= this.values[i];
            this.removeAt(i);
         }
      }

      return ok;
   }

   protected void removeAllOf(int key) {
      for(int i = this.entryCount - 1; i >= 0; --i) {
         if(this.keys[i] == key) {
            this.removeAt(i);
         }
      }

   }

   protected void removeCurrent() {
      this.removeAt(this.currentSlot());
   }

   protected boolean subtractCurrent(int qty) {
      return this.subtractAt(this.currentSlot(), qty);
   }

   public int getCurrentKey() {
      return this.keys[this.currentSlot()];
   }

   public int getCurrentIndex() {
      return this.currentSlot();
   }

   public int getCurrentAmount() {
      return this.values[this.currentSlot()];
   }

   /**
    * The current entry must have an extras array, which setEntry creates only when field 6 of its
    * key is positive.
    */
   public int getCurrentExtra(int idx) {
      return this.extras[this.currentSlot()][idx];
   }

   public void setCurrentExtra(int idx, int val) {
      this.extras[this.currentSlot()][idx] = (short)val;
   }

   public int getExtra(int pos, int idx) {
      return this.extras[pos][idx];
   }

   public void setExtra(int pos, int idx, int val) {
      this.extras[pos][idx] = (short)val;
   }
}
