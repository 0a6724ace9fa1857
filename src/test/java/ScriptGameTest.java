/*
 * Starts a new game under the emulator, plays the script "onward" through the canvas script
 * handler, and checks that scene 0 still holds after five frames and that scene 1 is then reached
 * with MainCanvas.state at 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class ScriptGameTest {

	@Test
	public void aScriptRunsThroughTheGamesScriptHandler() throws Exception {
		final Play play = new Play();
		play.toMenu(false);
		play.newGame();
		play.canvas.scriptHandler.playScript("onward");
		play.frames(5);
		assertEquals(0, play.canvas.mainScreen.sceneId);
		play.until("scene 1", new Play.Check() {
			public boolean holds() {
				return MainCanvas.state == 3 && play.canvas.mainScreen.sceneId == 1;
			}
		});
		play.close();
	}
}
