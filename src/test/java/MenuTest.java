/*
 * Drives the game through its main menu in an emulator, one test per menu path. Each test reaches
 * the menu with a sound choice, moves and fires, then checks the menu state reached or shared
 * flags such as MainCanvas.soundEnabled and MainCanvas.running. Every test but the exit one closes
 * the MIDlet itself; there the exit path ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class MenuTest {

	private Play play;

	/** From the main menu: move to item, fire, and wait for its page. */
	private void open(int item, int page) throws Exception {
		// The item is reached by pressing RIGHT that many times from the first entry; page is the
		// menu state expected after fire.
		for (int i = 0; i < item; i++) {
			play.press(Play.RIGHT);
		}
		play.press(Play.FIRE);
		play.untilMenuState(page);
	}

	@Test
	public void soundChoiceLeadsToTheMenu() throws Exception {
		play = new Play();
		play.toMenu(true);
		// toMenu(true) answers the sound question with the left soft key, which turns sound on.
		assertTrue(MainCanvas.soundEnabled);
		play.close();
	}

	@Test
	public void settingsToggleTheSound() throws Exception {
		play = new Play();
		play.toMenu(false);
		assertFalse(MainCanvas.soundEnabled);
		open(3, 4);
		play.press(Play.FIRE);
		// Sound was chosen off at the start, so one fire on the settings page must turn it on.
		assertTrue(MainCanvas.soundEnabled);
		play.press(Play.RIGHT_SOFT);
		play.untilMenuState(3);
		play.close();
	}

	@Test
	public void helpPagesForwardAndBack() throws Exception {
		play = new Play();
		play.toMenu(false);
		open(4, 5);
		play.frames(3);
		assertFalse(play.canvas.textRenderer.isEmpty());
		assertEquals(1, play.canvas.textRenderer.getPage());
		int pages = play.canvas.textRenderer.getPageCount();
		play.press(Play.RIGHT);
		// The min covers help with a single page, where RIGHT wraps back to page 1.
		assertEquals(Math.min(2, pages), play.canvas.textRenderer.getPage());
		play.press(Play.LEFT);
		assertEquals(1, play.canvas.textRenderer.getPage());
		play.press(Play.RIGHT_SOFT);
		play.untilMenuState(3);
		play.close();
	}

	@Test
	public void exitConfirmsAndEndsTheMidlet() throws Exception {
		play = new Play();
		play.toMenu(false);
		open(6, 12);
		play.press(Play.RIGHT_SOFT);
		// The first right soft key only opens the confirmation, so the game still runs; the second
		// ends it.
		assertTrue(MainCanvas.running);
		play.press(Play.RIGHT_SOFT);
		assertFalse(MainCanvas.running);
	}

	@Test
	public void continueWithNoSaveSaysSo() throws Exception {
		play = new Play();
		play.toMenu(false);
		open(0, 10);
		// With no save, the second entry on page 10 leads to state 16 instead of into play.
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		play.untilMenuState(16);
		play.close();
	}

	@Test
	public void moreGamesGoesBackToTheMenu() throws Exception {
		play = new Play();
		play.toMenu(false);
		open(2, 7);
		play.press(Play.RIGHT_SOFT);
		play.untilMenuState(3);
		assertEquals(0, ShowLogo.exitPage);
		play.close();
	}
}
