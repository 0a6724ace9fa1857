/*
 * Starts the game under the emulator and waits until MainCanvas.state is 2 and the menu logo
 * reports readyToExit.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class StartTest {

	@Test
	public void startsAndDrawsTheLogoInTheMenuState() throws Exception {
		final Play play = new Play();
		play.until("the logo asks for sound", new Play.Check() {
			public boolean holds() {
				return MainCanvas.state == 2 && MainMenuScreen.logo.readyToExit;
			}
		});
		play.close();
	}
}
