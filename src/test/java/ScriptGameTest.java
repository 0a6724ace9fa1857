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
		play.press(Play.FIRE);
		play.untilMenuState(10);
		play.press(Play.FIRE);
		play.until("play in scene 0", new Play.Check() {
			public boolean holds() {
				return MainCanvas.state == 3 && GameScreen.screenState == 0;
			}
		});
		play.canvas.menuController.saveToFile("onward");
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
