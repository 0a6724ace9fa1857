package app.board.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class StoreTest {

	// items: 0 potion (stack 5), 1 sword (stack 1, one extra), 2 herb (stack 9); shop: sword, potion;
	// recipe 0: a potion for 20 gold and 3 herbs
	@Test
	public void bagShopAndRecipes() throws Exception {
		Session.open("/items.lay");
		assertEquals("sword", Session.nameAt(1, 1));
		CellStore bag = new CellStore(4, 2);
		bag.setGold(200);
		// 12 herbs with a stack of 9 need two entries, 9 and 3.
		assertTrue(bag.addAmount(2, 12));
		Sheet shop = new Sheet("/shop.bin");
		assertTrue(shop.hasEnoughGold(1, 50) && shop.canStock(bag, 1));
		shop.spend(bag, 1, 50);
		bag.setExtra(2, 0, 77);
		Board recipes = new Board("/recipes.lay");
		assertTrue(recipes.canPay(bag, 0, 1, 50));
		// the last free entry takes the potion, and the half price is what is paid
		assertEquals(Board.CODE_OK, recipes.purchase(bag, 1, 50));
		// 200 - 50 for the sword - 10 for the potion (half of 20) = 140.
		assertEquals(140, bag.getGold());
		shop.reward(bag, 1, 100);
		bag.setSlot(0, 1);
		bag.setSlot(1, 0);
		bag.discardAll(0);
		bag.saveCells(3);
		bag.saveSlots(3);

		// Gold is zeroed first so that the 142 read below can only come from the save.
		bag.setGold(0);
		CellStore copy = new CellStore(4, 2);
		copy.loadCells(3);
		copy.loadSlots(3);
		assertEquals(142, copy.getGold());
		assertEquals(8, copy.totalAmount(2));
		assertEquals(0, copy.totalAmount(0));
		assertEquals(77, copy.getExtra(1, 0));
		assertEquals(1, copy.getSlotAmount(0));
		// Slot 1 held item 0, and all of item 0 was discarded, so the slot reads empty.
		assertEquals(-1, copy.getSlot(1));
	}

	@Test
	public void pagerIndexCountsRowsInColumns() {
		CellStore bag = new CellStore(6, 0);
		bag.setup(2, 3, false);
		// On a 2 x 3 pager both ways of counting must land on the same index.
		assertEquals(bag.indexAt(1, 2), bag.toIndex(1, 2));
	}
}
