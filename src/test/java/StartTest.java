import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class StartTest {

	@Test
	public void startsAndReachesTheMenu() throws Exception {
		CMidlet midlet = new CMidlet();
		midlet.startApp();
		for (int i = 0; i < 100 && MainCanvas.state != 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, MainCanvas.state);
		midlet.exitGame();
	}
}
