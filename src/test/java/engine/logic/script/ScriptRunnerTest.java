/*
 * Feeds ScriptRunner the script "test" through a Recorder handler and checks which commands each
 * update runs, one frame at a time. The logs show that a command reporting false is run again on
 * the next frame, that setActive(false) stops updates from running a started script, and that
 * after reset, running "test" again does nothing. A missing file throws IOException, while an
 * unknown script name is ignored and leaves no arguments.
 */
package engine.logic.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.EmulatorRunner;

@RunWith(EmulatorRunner.class)
public class ScriptRunnerTest {

	// Records each command as "code arg arg" (code 9 as "9:int"); 5 waits for open, 20 runs a script, 1 stops.
	static class Recorder implements ScriptHandler {
		ScriptRunner runner = new ScriptRunner(this, false, 3, 10, 10);
		StringBuffer log = new StringBuffer();
		boolean open;

		public int resetRound(int thread) {
			return 0;
		}

		public boolean runAction(int code) {
			if (code == 20) {
				runner.runScript(runner.getStringArg(0));
			} else if (code == 1) {
				runner.stop();
			}
			// Commas go only between commands, so a frame's log is a plain comma-separated list.
			log.append(log.length() == 0 ? "" : ",").append(code);
			if (code == 9) {
				log.append(':').append(runner.getIntArg(0));
			} else {
				for (int i = 0; runner.getStringArg(i) != null; i++) {
					log.append(' ').append(runner.getStringArg(i));
				}
			}
			// Command 5 reports false until open is set, so the runner calls it again on the next
			// update; every other command reports done.
			return code != 5 || open;
		}

		String frame() {
			runner.update();
			String s = log.toString();
			// Clearing the log makes each call return only the commands run by that one update.
			log.setLength(0);
			return s;
		}
	}

	@Test
	public void runsThreadsSideBySide() throws IOException {
		Recorder r = new Recorder();
		r.runner.setActive(true);
		r.runner.loadScript("test");
		r.runner.runScript("test");
		assertEquals("20 sub,8 0 陈真 这里就是 虹口道场,5", r.frame());
		// Frame two tries 5 again, then runs 9 with argument 1, and then stops on 1.
		assertEquals("5,9:1,1", r.frame());
		r.open = true;
		assertEquals("5,9:7", r.frame());
		assertEquals("", r.frame());
		r.runner.runScript("test");
		r.runner.setActive(false);
		// While inactive, update runs nothing even though a script was just started.
		assertEquals("", r.frame());
		r.runner.reset();
		r.runner.setActive(true);
		r.runner.runScript("test");
		assertEquals("", r.frame());
	}

	@Test
	public void missingFileThrowsAndUnknownScriptIsIgnored() {
		Recorder r = new Recorder();
		try {
			r.runner.loadScript("nothing");
			fail();
		} catch (IOException expected) {
		}
		r.runner.runScript("nothing");
		// After an unknown script, getIntArg gives 0 and getStringArg gives null.
		assertEquals(0, r.runner.getIntArg(0));
		assertEquals(null, r.runner.getStringArg(0));
	}
}
