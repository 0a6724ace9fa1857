import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.image.SpriteList;
import app.image.TileMap;
import emu.EmulatorRunner;
import engine.logic.script.ScriptRunner;

/** Issue 7: the game played from CMidlet's start with keys, one test per job. */
@RunWith(EmulatorRunner.class)
public class PlayTest {

	private Play play;
	private MainCanvas canvas;
	private GameScreen screen;

	/** A story save laid out as GameScreen.saveGame writes "qfyx": scene, script step, hero level, HP, rage. */
	private static byte[] story(int scene, int step, int level, int hp, int rage) {
		byte[] record = new byte[100];
		record[0] = (byte) scene;
		record[3] = (byte) step;
		record[28] = (byte) level; // the highest level reached, and its 成就
		record[65] = (byte) (level > 1 ? 1 : 0);
		record[88] = (byte) level;
		record[90] = (byte) hp;
		record[91] = (byte) (hp >> 8);
		record[92] = (byte) rage;
		record[93] = (byte) (rage >> 8);
		return record;
	}

	private void start(String store, byte[] record) throws Exception {
		play = new Play(store, record);
		canvas = play.canvas;
		screen = canvas.mainScreen;
		play.toMenu(false);
	}

	/** With a story save, 开始游戏 offers 继续游戏 first; fire takes it. */
	private void resume(int scene, int step) throws Exception {
		// Resumes at level 1 with 1000 HP and no rage.
		start("qfyx", story(scene, step, 1, 1000, 0));
		play.press(Play.FIRE);
		play.untilMenuState(10);
		assertEquals(1, canvas.subScreen.selection);
		play.press(Play.FIRE);
		play.untilPlaying(scene);
	}

	private int hero(int cell) {
		// Cell 12 holds the hero's HP and cell 13 his rage, as the tests use them.
		return CellGrid.getCellData(3, 0, cell);
	}

	private int heroState() {
		return CellGrid.getCellValue(3, 0, 0);
	}

	/** The hero's states (a bit each) seen while a key is held until he is in one of the given, and until he stands. */
	private int states(int key, int last) throws Exception {
		// Bit n is set when state n is seen. The key is released at the first state in last, or at
		// frame 29 at the latest. The loop then runs until the hero stands, for 130 frames at
		// most.
		int seen = 0;
		canvas.keyPressed(key);
		for (int i = 0; i < 130 && (i < 30 || heroState() != 0); i++) {
			seen |= 1 << heroState();
			if ((1 << heroState() & last) != 0 || i == 29) {
				canvas.keyReleased(key);
				// Lifting i to 30 lets the loop end as soon as the hero stands.
				i = Math.max(i, 30);
			}
			play.frames(1);
		}
		return seen;
	}

	/** Puts the hero at (x, y) with the view on him, as the game does when a scene starts. */
	private void at(int x, int y) {
		canvas.player.setPosition(0, x, y);
		// Centres a 320-pixel view on x, clamped to the map. x 100 gives offset 0. On a 960-pixel
		// map, x 900 gives 640.
		TileMap.scrollToPixel(Math.max(0, Math.min(x - 160, TileMap.getMapPixelWidth() - 320)), 0);
	}

	/** An enemy in play (not a crate, woken, alive), the first from the given slot; -1 if none. */
	private int enemy(int from) {
		MonsterAi units = canvas.enemies;
		for (int i = from; i < units.getLength(); i++) {
			if (!units.isHidden(i) && units.getCode(i) != 5 && CellGrid.getCellData(1, i, 5) != -1
					&& CellGrid.getCellData(1, i, 0) > 0) {
				return i;
			}
		}
		return -1;
	}

	/** Walks right until the first enemy wakes, that is comes on screen. */
	private void walkToEnemies() throws Exception {
		canvas.keyPressed(Play.RIGHT);
		play.until("an enemy", new Play.Check() {
			public boolean holds() {
				return enemy(0) >= 0;
			}
		});
		canvas.keyReleased(Play.RIGHT);
	}

	/** Walks right into an exit and on into the scene it leads to. */
	private void exitTo(int scene) throws Exception {
		// The key stays down until the state leaves 3, that is until the scene change starts.
		canvas.keyPressed(Play.RIGHT);
		play.until("the exit", new Play.Check() {
			public boolean holds() {
				return MainCanvas.state != 3;
			}
		});
		canvas.keyReleased(Play.RIGHT);
		play.untilPlaying(scene);
	}

	/** Kills the enemies in play by their HP (the game lets them fall) until the results or the go-on arrow. */
	private void clearArena(final boolean results) throws Exception {
		play.until("the arena cleared", new Play.Check() {
			public boolean holds() throws Exception {
				// Runs on every check, so enemies that wake later also fall.
				for (int i = enemy(0); i >= 0; i = enemy(i + 1)) {
					CellGrid.setCellData(1, i, 0, 0);
				}
				if (GameScreen.screenState == 8) {
					play.press(Play.FIRE); // a level up's 成就 page
				}
				if (results) {
					return GameScreen.screenState == 7;
				}
				for (int i = 0; i < canvas.items.getLength(); i++) {
					if (!canvas.items.isHidden(i) && canvas.items.getType(i) == 100) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Puts the hero before the scene's crate and strikes until it breaks; the crate's slot. */
	private int breakCrate() throws Exception {
		final MonsterAi units = canvas.enemies;
		// Tag 50 marks the crate. The hero stands 50 pixels before it with fire held.
		final int crate = units.indexOfTag((short) 50);
		at(units.getPosX(crate) - 50, units.getPosY(crate));
		canvas.keyPressed(Play.FIRE);
		play.until("the crate broken", new Play.Check() {
			public boolean holds() {
				return units.isHidden(crate);
			}
		});
		canvas.keyReleased(Play.FIRE);
		return crate;
	}

	@Test
	public void newGameLoadsSceneZeroAndTheTutorial() throws Exception {
		start(null, null);
		play.press(Play.FIRE);
		play.untilMenuState(10);
		assertEquals(0, canvas.subScreen.selection);
		play.press(Play.FIRE);
		play.untilPlaying(0);
		assertEquals(1, screen.scriptStep);
		// 22 tiles of 16 pixels.
		assertEquals(22 * 16, TileMap.getMapPixelWidth());
		final GameScreen2 script = canvas.scriptHandler;
		assertTrue(script.titleShown && script.isActive());
		// While the title runs, the left soft key does not pause: the state stays 0.
		play.press(Play.LEFT_SOFT);
		assertEquals(0, GameScreen.screenState);
		// Four lines of the script, each dismissed by fire.
		for (int i = 0; i < 4; i++) {
			play.until("a line of script1", new Play.Check() {
				public boolean holds() {
					return script.titleShown || script.hintShown;
				}
			});
			play.press(Play.FIRE);
		}
		play.until("script1b's two thugs", new Play.Check() {
			public boolean holds() {
				return enemy(0) >= 0 && enemy(enemy(0) + 1) >= 0;
			}
		});
		assertFalse(script.isActive());
		play.close();
	}

	@Test
	public void heroWalksFightsInCombosAndUsesSkills() throws Exception {
		resume(2, 3);
		BattleState hero = canvas.player;
		int x = hero.getPosX(0), y = hero.getPosY(0);
		play.hold(Play.RIGHT, 6);
		assertTrue(hero.getPosX(0) > x + 30);
		play.hold(Play.UP, 3);
		assertTrue(hero.getPosY(0) < y - 10);
		play.hold(Play.LEFT, 3);
		assertTrue(hero.isFlipped(0));
		// fire held: combo 1, 2, 3; let go: the finishing blow
		assertEquals(0xf0, states(Play.FIRE, 1 << 6) & 0xff0);
		// v, n, u (一闪, 10 or 16), j cost 15, 25, 50, 100 rage at level 1; without the rage a key does nothing
		CellGrid.setCellData(3, 0, 13, 100);
		// Triples of key, state bits to wait for and rage left: 100 - 15 = 85, 85 - 25 = 60, 60 -
		// 50 = 10.
		int[] skills = { 118, 1 << 8, 85, 110, 1 << 9, 60, 117, 1 << 10 | 1 << 16, 10 };
		for (int i = 0; i < skills.length; i += 3) {
			assertTrue((states(skills[i], skills[i + 1]) & skills[i + 1]) != 0);
			assertEquals(skills[i + 2], hero(13));
		}
		// With 10 rage, j (cost 100) leaves the hero standing and the rage unchanged.
		play.press(106);
		assertEquals(0, heroState());
		assertEquals(10, hero(13));
		CellGrid.setCellData(3, 0, 13, 100);
		assertTrue((states(106, 1 << 11) & 1 << 11) != 0);
		assertEquals(0, hero(13));
		play.close();
	}

	@Test
	public void enemiesComeFightTakeDamageAndDie() throws Exception {
		resume(10, 8);
		final MonsterAi units = canvas.enemies;
		// x is read before walking, so the thug's approach shows as x falling by 20.
		final int thug = units.indexOfTag((short) 1), x = units.getPosX(thug);
		walkToEnemies();
		assertEquals(thug, enemy(0));
		play.until("the thug coming", new Play.Check() {
			public boolean holds() {
				return units.getPosX(thug) < x - 20;
			}
		});
		play.until("a blow on the hero", new Play.Check() {
			public boolean holds() {
				return hero(12) < 1000;
			}
		});
		final BattleState hero = canvas.player;
		// the hero turns to the first enemy in play and strikes, until one falls
		play.until("a kill", new Play.Check() {
			public boolean holds() throws Exception {
				int e = enemy(0);
				if (screen.kills > 0 || e < 0) {
					return screen.kills > 0;
				}
				int dx = units.getPosX(e) - hero.getPosX(0);
				// Turns only when more than 10 pixels off and facing away. An enemy on the left
				// (dx < 0) should match flipped.
				if (Math.abs(dx) > 10 && dx < 0 != hero.isFlipped(0)) {
					play.press(dx < 0 ? Play.LEFT : Play.RIGHT);
				}
				play.press(Play.FIRE);
				return false;
			}
		});
		assertTrue(screen.score > 0 && hero.getExp() > 0);
		play.close();
	}

	@Test
	public void crateBreaksAndDropsAnItemTheHeroPicksUp() throws Exception {
		resume(2, 3);
		// HP 500 makes heals visible: 500 + 250 = 750.
		CellGrid.setCellData(3, 0, 12, 500);
		MonsterAi units = canvas.enemies;
		int crate = breakCrate();
		EventHandler items = canvas.items;
		int item = 0;
		// The first shown item of type 0 is the crate's drop.
		while (items.isHidden(item) || items.getType(item) != 0) {
			item++;
		}
		assertEquals(units.getPosX(crate), items.getPosX(item));
		canvas.keyPressed(Play.RIGHT);
		play.until("the item picked up", new Play.Check() {
			public boolean holds() {
				return screen.bonus == 1;
			}
		});
		canvas.keyReleased(Play.RIGHT);
		assertTrue(items.isHidden(item));
		// heal 250, rage 10 or an attack boost, as the crate chose
		int kind = items.getTag(item);
		assertEquals(kind, screen.itemTextKind);
		assertTrue(kind == 0 ? hero(12) == 750 : kind == 4 ? hero(13) == 10 : kind == 8 && screen.attackBoost == 10);
		play.close();
	}

	@Test
	public void exitLoadsTheNextSceneAndSavesTheStory() throws Exception {
		resume(2, 3);
		at(500, 225);
		clearArena(false);
		exitTo(3);
		// Entering a scene puts the hero at x 70.
		assertEquals(70, canvas.player.getPosX(0));
		byte[] saved = Play.record("qfyx");
		// Entering scene 3 saves scene 3 and step 3.
		assertEquals(3, saved[0]);
		assertEquals(3, saved[3]);
		assertTrue(canvas.scriptHandler.titleShown); // script16 for the story's step 3
		play.close();
	}

	@Test
	public void stageEndsWithResultsAndGoesOn() throws Exception {
		resume(5, 6);
		at(500, 225);
		clearArena(true);
		assertTrue(screen.kills > 0);
		play.press(Play.FIRE);
		play.untilPlaying(33);
		assertEquals(7, screen.scriptStep);
		assertTrue(canvas.scriptHandler.messageShown); // script5, between the chapters
		play.close();
	}

	@Test
	public void pauseMenuAndCharacterPanelOpenInPlay() throws Exception {
		resume(7, 8);
		play.press(Play.LEFT_SOFT);
		assertEquals(1, GameScreen.screenState);
		// Ticks do not advance while paused.
		long ticks = screen.elapsedTicks;
		play.frames(5);
		assertEquals(ticks, screen.elapsedTicks);
		// key, screen after it: the sound page (fire turns the sound on, then off), help, back to play;
		// the character panel, its next tab and that tab's page, back and back to play
		int[] steps = { Play.RIGHT, 1, Play.FIRE, 3, Play.FIRE, 3, Play.FIRE, 3, Play.RIGHT_SOFT, 1, Play.RIGHT, 1,
				Play.FIRE, 2, Play.RIGHT_SOFT, 1, Play.RIGHT_SOFT, 0, Play.RIGHT_SOFT, 4, Play.RIGHT, 4, Play.FIRE, 4,
				Play.RIGHT_SOFT, 4, Play.RIGHT_SOFT, 0 };
		// Pairs of key and the screen state after it. Index 2 opens the sound page, 4 turns the
		// sound on and 6 turns it off. Index 22 opens the tab's page.
		for (int i = 0; i < steps.length; i += 2) {
			play.press(steps[i]);
			assertEquals(steps[i + 1], GameScreen.screenState);
			if (i == 4 || i == 6) {
				assertEquals(i == 4, MainCanvas.soundEnabled);
			} else if (i == 22) {
				assertEquals(-1, screen.subState);
			}
		}
		assertTrue(screen.elapsedTicks > ticks);
		play.press(Play.LEFT_SOFT);
		play.press(Play.RIGHT); // 返回主菜单, and yes
		play.press(Play.FIRE);
		assertEquals(11, GameScreen.screenState);
		play.press(Play.FIRE);
		play.untilMenuState(3);
		play.close();
	}

	@Test
	public void deathGivesGameOverAndLeadsToTheMenu() throws Exception {
		resume(8, 8);
		walkToEnemies();
		// With 1 HP, the next blow ends the game.
		CellGrid.setCellData(3, 0, 12, 1);
		play.until("game over", new Play.Check() {
			public boolean holds() {
				return GameScreen.screenState == 6;
			}
		});
		assertTrue(hero(12) <= 0);
		play.press(Play.FIRE);
		// Fire leaves game over unchanged. Only the right soft key leads away.
		assertEquals(6, GameScreen.screenState);
		play.press(Play.RIGHT_SOFT);
		play.untilMenuState(3);
		play.close();
	}

	@Test
	public void continueLoadsTheSavedScene() throws Exception {
		// Level 3, 777 HP and 42 rage are all restored from the save. Level 3 also shows as 1200
		// in cell 10.
		start("qfyx", story(3, 4, 3, 777, 42));
		play.press(Play.FIRE);
		play.untilMenuState(10);
		play.press(Play.FIRE);
		play.untilPlaying(3);
		assertEquals(4, screen.scriptStep);
		assertEquals(3, canvas.player.getLevel());
		assertEquals(777, hero(12));
		assertEquals(42, hero(13));
		assertEquals(1200, hero(10));
		// 60 tiles of 16 pixels.
		assertEquals(60 * 16, TileMap.getMapPixelWidth());
		assertEquals(70, canvas.player.getPosX(0));
		assertTrue(canvas.enemies.indexOfTag((short) 50) >= 0);
		assertFalse(canvas.scriptHandler.isActive()); // script16 was seen before the save
		play.close();
	}

	@Test
	public void challengeEndsWithResultsAndUnlocksTheNext() throws Exception {
		start(null, null);
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		play.untilMenuState(15);
		play.press(Play.RIGHT);
		assertEquals(0, canvas.subScreen.selection); // only the first challenge is open
		play.press(Play.FIRE);
		play.untilPlaying(34);
		for (int scene = 35; scene <= 39; scene++) {
			// Scenes 34 to 38 are each left by the exit near x 890, ending in scene 39.
			at(890, 225); // by the exit
			exitTo(scene);
		}
		at(500, 225);
		clearArena(true);
		// tz is written only once the results are confirmed.
		assertTrue(Play.record("tz") == null);
		play.press(Play.FIRE);
		play.untilMenuState(3);
		// A first byte of 1 opens the second challenge.
		assertEquals(1, Play.record("tz")[0]);
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		play.untilMenuState(15);
		play.press(Play.RIGHT);
		assertEquals(1, canvas.subScreen.selection);
		play.close();
	}

	/** The first slot of a list that is in play and shows the given code; -1 if none. */
	private static int shown(SpriteList list, int code) {
		for (int i = 0; i < list.getLength(); i++) {
			if (!list.isHidden(i) && list.getCode(i) == code) {
				return i;
			}
		}
		return -1;
	}

	/** Issue 12: a gunman shoots; the shot flies at the hero, hurts him and is gone. */
	@Test
	public void gunmansShotHurtsTheHero() throws Exception {
		resume(2, 3);
		final MonsterAi units = canvas.enemies;
		final ActionHandler shots = canvas.effects;
		int gunman = units.indexOfTag((short) 1);
		assertEquals(1, units.getType(gunman));
		CellGrid.setCellData(1, units.indexOfTag((short) 2), 0, 0); // the ronin beside him is out of the fight
		walkToEnemies();
		final int[] shot = { -1 };
		play.until("a shot", new Play.Check() {
			public boolean holds() {
				// The assignment keeps the slot that was found for later checks.
				return (shot[0] = shown(shots, 1)) >= 0;
			}
		});
		// The shot carries the gunman's cell 2, the cell the elite test doubles as attack.
		assertEquals(CellGrid.getCellData(1, gunman, 2), shots.getTag(shot[0]));
		int x = shots.getPosX(shot[0]);
		play.until("the shot hits", new Play.Check() {
			public boolean holds() {
				return hero(12) < 1000;
			}
		});
		// Once it hits, the shot is hidden and no longer at its first x.
		assertTrue(shots.isHidden(shot[0]) && shots.getPosX(shot[0]) != x);
		play.close();
	}

	/** Issue 12: a later scene's elite (palette 2) has four times the HP and twice the attack, and its marker. */
	@Test
	public void eliteHasBoostedStatsAndItsMarker() throws Exception {
		resume(26, 15);
		final MonsterAi units = canvas.enemies;
		final int elite = units.indexOfTag((short) 1);
		assertEquals(2, units.getPalette(elite));
		// (30 + 24) * 4 = 216 HP, and attack (50 + 30) * 2 = 160. Tag 2 is not an elite: 35 + 28 =
		// 63.
		assertEquals((30 + 12 * 2) * 4, CellGrid.getCellData(1, elite, 1)); // ninja, level 2
		assertEquals((50 + 15 * 2) * 2, CellGrid.getCellData(1, elite, 2));
		assertEquals(35 + 14 * 2, CellGrid.getCellData(1, units.indexOfTag((short) 2), 1)); // no elite
		at(300, 200);
		play.until("the elite's marker", new Play.Check() {
			public boolean holds() {
				// The marker pixel sits 15 right of and 63 above the elite's drawn point, in
				// screen coordinates.
				int x = units.getPosX(elite) + units.getDeltaX(elite) - TileMap.getOffsetX() + 15;
				int y = units.getPosY(elite) + units.getDeltaY(elite) - TileMap.getOffsetY() - 70 + 7;
				return (EmulatorRunner.screen.getRGB(x, y) & 0xffffff) == 0xb040ff;
			}
		});
		play.close();
	}

	/** Issue 12: items that lie on the map, one picked up, the kinds not to be picked up left; a crate's other drops. */
	@Test
	public void mapItemsAndCratesGiveTheOtherKinds() throws Exception {
		resume(10, 8);
		CellGrid.setCellData(3, 0, 12, 500);
		final EventHandler items = canvas.items;
		final int heal = items.indexOfTag((short) 3);
		int[] left = { items.indexOfTag((short) 0), items.indexOfTag((short) 2) };
		assertEquals(2, items.getType(left[0]));
		assertEquals(3, items.getType(left[1]));
		canvas.keyPressed(Play.RIGHT);
		play.until("heal 2500 picked up", new Play.Check() {
			public boolean holds() {
				return items.isHidden(heal);
			}
		});
		canvas.keyReleased(Play.RIGHT);
		assertEquals(3, screen.itemTextKind);
		// 500 + 2500 is capped at 1000.
		assertEquals(1000, hero(12)); // 500 + 2500, up to the most
		assertFalse(items.isHidden(left[0]) || items.isHidden(left[1]));
		assertEquals(1, screen.bonus);
		MonsterAi units = canvas.enemies;
		int crate = breakCrate();
		int item = 0;
		// The drop is found by having the crate's x.
		while (items.isHidden(item) || items.getPosX(item) != units.getPosX(crate)) {
			item++;
		}
		// heal 500, rage 15 or attack +25%: the crate's level, palette or weight
		int kind = items.getTag(item);
		assertTrue(kind == 1 || kind == 5 || kind == 9);
		play.close();
	}

	/** Issue 12: boss 1's third attack knocks the hero down; the ultimate's follow-up shows the white flash. */
	@Test
	public void bossThirdAttackKnocksDownAndTheUltimateFlashes() throws Exception {
		resume(5, 6);
		final MonsterAi units = canvas.enemies;
		final int boss = units.indexOfTag((short) 900);
		at(units.getPosX(boss) - 60, units.getPosY(boss));
		boolean third = false;
		// Up to 1000 frames. HP is refilled every frame so the hero lives until he is down in
		// state 14 after the boss's state 10.
		for (int i = 0; i < 1000 && !(third && heroState() == 14); i++) {
			third |= CellGrid.getCellValue(1, boss, 0) == 10;
			CellGrid.setCellData(3, 0, 12, 1000);
			play.frames(1);
		}
		assertTrue(third);
		assertEquals(14, heroState());
		play.until("the hero up", new Play.Check() {
			public boolean holds() {
				return heroState() == 0;
			}
		});
		final BattleState hero = canvas.player;
		// Turns to face the boss before the ultimate.
		if (hero.isFlipped(0) != units.getPosX(boss) < hero.getPosX(0)) {
			play.press(hero.isFlipped(0) ? Play.RIGHT : Play.LEFT);
		}
		CellGrid.setCellData(3, 0, 13, 100);
		// Pressed and released with no frame between them.
		canvas.keyPressed(106);
		canvas.keyReleased(106);
		play.until("the flash of the follow-up", new Play.Check() {
			public boolean holds() {
				int model = hero.getFrameId(0);
				return heroState() == 12 && model >= 59 && model <= 61
						&& (EmulatorRunner.screen.getRGB(40, 120) & 0xffffff) == 0xffffff;
			}
		});
		play.close();
	}

	/** Issue 12: the last scene's scripts use the remaining commands and run to their end, and on to the menu. */
	@Test
	public void lastSceneScriptsRunToTheirEnd() throws Exception {
		resume(32, 15);
		final GameScreen2 script = canvas.scriptHandler;
		final MonsterAi units = canvas.enemies;
		final int guard = units.indexOfTag((short) 901);
		for (int line = 0; line < 2; line++) {
			play.until("a line of script14", new Play.Check() {
				public boolean holds() {
					return script.titleShown;
				}
			});
			// Within 16 pixels: x 70 on the first line, 50 left of the guard on the second.
			assertEquals(line == 0 ? 70 : units.getPosX(guard) - 50, canvas.player.getPosX(0), 16);
			play.press(Play.FIRE);
		}
		play.until("the guard's HP set", new Play.Check() {
			public boolean holds() {
				return CellGrid.getCellData(1, guard, 1) == 300;
			}
		});
		assertFalse(canvas.markers.isHidden(canvas.markers.indexOfTag((short) 111))); // the # key prompt
		clearArena(true);
		assertTrue(units.isHidden(guard));
		// The private codes are read through reflection: every thread must be freed once the
		// scripts end.
		Field threads = ScriptRunner.class.getDeclaredField("codes");
		threads.setAccessible(true);
		for (Object thread : (Object[]) threads.get(script.runner)) {
			assertEquals(null, thread);
		}
		play.press(Play.FIRE);
		play.untilPlaying(32);
		assertTrue(units.frozen);
		for (int page = 0; page < 3; page++) {
			play.until("a page of script15", new Play.Check() {
				public boolean holds() {
					return script.messageShown;
				}
			});
			play.press(Play.FIRE);
		}
		play.untilMenuState(3);
		play.close();
	}
}
