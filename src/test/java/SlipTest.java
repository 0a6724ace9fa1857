/*
 * Puts a new game into chosen states and checks several behaviours through the running game: the
 * saved highest challenge, the whirlwind's rage cost, boss blocking and the "!" cue, script walks
 * and enemy queues, and a text line left when returning to the menu. The inScene helper starts the
 * game, can jump to a scene, then calls stopLoop and runs three frames, and the unit helper places
 * a tagged unit in the enemy list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.asset.SaveStore;
import emu.EmulatorRunner;

/** Slips of the first commit, each seen through the game in play. */
@RunWith(EmulatorRunner.class)
public class SlipTest {

	/**
	 * Set by inScene and by the last test, whose anonymous Check reads it through this field.
	 */
	private Play play;

	/**
	 * Scene 0 skips the scene change and the wait; any other scene is asked for through
	 * changeScene and waited for with untilPlaying before the loop is stopped.
	 */
	private MainCanvas inScene(int scene) throws Exception {
		play = new Play();
		play.toMenu(false);
		play.newGame();
		if (scene != 0) {
			play.canvas.scriptHandler.changeScene(scene, 0);
			play.untilPlaying(scene);
		}
		play.canvas.stopLoop();
		play.frames(3);
		return play.canvas;
	}

	/**
	 * Each test passes its own tag from 70 up, so indexOfTag finds the unit just created and not
	 * an earlier one.
	 */
	private int unit(MainCanvas canvas, int code, int tag, int x, int y) {
		canvas.scriptHandler.createUnit(1, code, 0, tag, 1, 0);
		int slot = canvas.enemies.indexOfTag((short) tag);
		canvas.enemies.setPosition(slot, x, y);
		return slot;
	}

	@Test
	public void clearingAChallengeKeepsTheHighestUnlocked() throws Exception {
		MainCanvas canvas = inScene(0);
		SaveStore.create("tz", 1);
		SaveStore.writeByte((byte) 3);
		SaveStore.save();
		// Each pair is a scene id and the byte expected in record "tz" after its queued action:
		// starting from 3, scene 39 leaves 3 and scene 63 raises it to 5.
		int[][] clears = { { 39, 3 }, { 63, 5 } };
		for (int i = 0; i < clears.length; i++) {
			canvas.mainScreen.sceneId = (byte) clears[i][0];
			canvas.mainScreen.actionQueued = true;
			canvas.mainScreen.checkQueuedAction();
			assertTrue(SaveStore.load("tz"));
			assertEquals(clears[i][1], SaveStore.readByte());
		}
	}

	@Test
	public void whirlwindTakesTheRageItAsksFor() throws Exception {
		MainCanvas canvas = inScene(0);
		CellGrid.setCellLevel(canvas.player, 3, 0, (byte) 0);
		// Cell data 13 is set to 25 plus the player's level minus one; after key 110, the state
		// cell must read 9 and that data must be spent down to 0.
		CellGrid.setCellData(3, 0, 13, 25 + canvas.player.getLevel() - 1);
		canvas.player.handleKeyPress(110);
		assertEquals(9, CellGrid.getCellValue(3, 0, 0));
		assertEquals(0, CellGrid.getCellData(3, 0, 13));
	}

	@Test
	public void bossesBlockAfterTheirHitsAndTheCueWaitsForTheFlash() throws Exception {
		MainCanvas canvas = inScene(1);
		BattleState hero = canvas.player;
		int x = hero.getPosX(0), y = hero.getPosY(0);
		hero.setFlipped(0, false);
		// a boss already hit five times is hit once more: boss 7 blocks from its ninth hit, boss 6 from its 13th
		int[][] hits = { { 7, 5, 12 }, { 6, 8, 12 }, { 7, 8, 13 } };
		// Each row is a boss code, the hits it has already taken and the state expected after one
		// more hit: boss 7 at 5 gives 12, boss 6 at 8 gives 12, and boss 7 at 8 gives 13.
		for (int i = 0; i < hits.length; i++) {
			int boss = unit(canvas, hits[i][0], 70 + i, x + 20, y);
			CellGrid.setCellData(1, boss, 12, hits[i][1]);
			CellGrid.setCellLevel(hero, 3, 0, (byte) 4);
			// Steps the hero at most ten times until its attack has a width, so tryEngage meets a
			// live attack.
			for (int step = 0; step < 10 && hero.getAttackWidth(0) <= 0; step++) {
				hero.step(0);
			}
			assertTrue(canvas.enemies.tryEngage(boss));
			assertEquals("boss " + hits[i][0] + " after " + hits[i][1], hits[i][2], CellGrid.getCellValue(1, boss, 0));
			// Hidden before the next row places another boss at the same spot.
			canvas.enemies.setHidden(boss, true);
		}
		// an enemy winding up in front shows the "!" cue, but not while the hero's flash is under way
		int enemy = unit(canvas, 1, 80, x + 150, y);
		canvas.enemies.setFlipped(enemy, true);
		CellGrid.setCellLevel(canvas.enemies, 1, enemy, (byte) 7);
		// Each row is a hero state and the target expected after tryEngage: states 10 and 16 leave
		// it at -1, and state 0 sets it to the enemy's slot.
		int[][] cues = { { 10, -1 }, { 16, -1 }, { 0, enemy } };
		for (int i = 0; i < cues.length; i++) {
			CellGrid.setCellLevel(hero, 3, 0, (byte) cues[i][0]);
			// Reset before each try so a target left by the previous row cannot pass the check.
			hero.setTarget(-1);
			assertFalse(canvas.enemies.tryEngage(enemy));
			assertEquals("hero state " + cues[i][0], cues[i][1], hero.getTarget());
		}
	}

	@Test
	public void scriptWalksAndEnemyQueuesWaitForTheirEnd() throws Exception {
		MainCanvas canvas = inScene(1);
		GameScreen2 script = canvas.scriptHandler;
		int y = canvas.player.getPosY(0);
		// False while the goal lies 100 below the player's row, true once it equals that row.
		assertFalse(script.moveTowardY(3, 0, y + 100));
		assertTrue(script.moveTowardY(3, 0, y));
		int first = unit(canvas, 1, 71, 0, 0);
		unit(canvas, 1, 72, 0, 0);
		// With the first enemy hidden, queueEnemy succeeds for its tag 71 but fails for tag 72,
		// which is still shown.
		canvas.enemies.setHidden(first, true);
		assertTrue(script.queueEnemy(71, -1, 0));
		assertFalse(script.queueEnemy(72, -1, 0));
	}

	@Test
	public void aLineLeftForTheMenuDoesNotCoverTheNextGame() throws Exception {
		play = new Play();
		play.toMenu(false);
		play.newGame();
		play.canvas.scriptHandler.playScript("line");
		play.until("the line", new Play.Check() {
			public boolean holds() {
				return play.canvas.scriptHandler.textShown;
			}
		});
		// The menu state is forced while the line is still shown; the following newGame must get
		// through.
		MainCanvas.changeState((byte) 2);
		play.untilMenuState(3);
		play.newGame();
		play.close();
	}
}
