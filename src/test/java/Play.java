import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;

import app.asset.SaveStore;

/** Plays the game as a person would: starts CMidlet with no save, presses keys, lets frames pass. */
class Play {
	/**
	 * Emulator key codes for the soft keys, the directions and fire.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	interface Check {
		boolean holds() throws Exception;
	}

	final CMidlet midlet = new CMidlet();
	final MainCanvas canvas;

	Play() throws Exception {
		this(null, null);
	}

	/** As a phone that holds one record store already, as the game writes it ("qfyx", "tz"). */
	Play(String store, byte[] record) throws Exception {
		// Deleting every store makes each run start like a phone with no saves.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		if (store != null) {
			SaveStore.writeRecord(store, record, record.length);
		}
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		Display display = Display.getDisplay(midlet);
		// Waits up to 100 frames for the canvas to be shown.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
			frames(1);
		}
		canvas = (MainCanvas) display.getCurrent();
	}

	/** The record a store holds, as the game saved it; null when there is none. */
	static byte[] record(String store) {
		try {
			return SaveStore.readRecord(store);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	void frames(int count) throws InterruptedException {
		// One frame is taken as 70 ms of wall time. The game loop runs at its own pace.
		Thread.sleep(count * 70L);
	}

	/**
	 * Two frames pass between down and up so the loop sees the key held.
	 */
	void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		frames(2);
		canvas.keyReleased(key);
		frames(2);
	}

	/** Holds a key down for some frames, then lets it go. */
	void hold(int key, int count) throws InterruptedException {
		canvas.keyPressed(key);
		frames(count);
		canvas.keyReleased(key);
	}

	void until(String what, Check check) throws Exception {
		// Gives up after 300 frames, about 21 seconds.
		for (int i = 0; i < 300; i++) {
			if (check.holds()) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("never: " + what);
	}

	/** A field of the game that the tests read but the game keeps to itself. */
	static int field(Object owner, String name) throws Exception {
		// Searches superclasses for the field. A name no class declares ends in a
		// NullPointerException after Object. The field must hold a Number.
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return ((Number) field.get(owner)).intValue();
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	int menuState() throws Exception {
		// Returns -1 outside the menu state or before a sub-screen exists, which matches no page.
		return MainCanvas.state == 2 && canvas.subScreen != null ? field(canvas.subScreen, "state") : -1;
	}

	/** From the logo through the sound question and "press any key" to the main menu. */
	void toMenu(final boolean sound) throws Exception {
		until("the sound question", new Check() {
			public boolean holds() throws Exception {
				// Waits for both the page and the logo being ready to leave before a key is
				// pressed.
				return menuState() == 0 && MainMenuScreen.logo.readyToExit;
			}
		});
		// The left soft key answers yes to sound, the right soft key no.
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		untilMenuState(2);
		press(FIRE);
		untilMenuState(3);
	}

	void untilMenuState(final int menuState) throws Exception {
		until("menu state " + menuState, new Check() {
			public boolean holds() throws Exception {
				return menuState() == menuState;
			}
		});
	}

	/** Until the scene is loaded and shown, and takes keys (no fade, no title line). */
	void untilPlaying(final int scene) throws Exception {
		until("scene " + scene, new Check() {
			public boolean holds() {
				// No fade and no text box: only then do keys reach the hero.
				return MainCanvas.state == 3 && canvas.mainScreen.sceneId == scene && !canvas.mainScreen.fadingIn
						&& !canvas.scriptHandler.textShown;
			}
		});
	}

	/** From the main menu, 开始游戏 → 新游戏 (there is no save), into the tutorial's scene 0. */
	void newGame() throws Exception {
		press(FIRE);
		untilMenuState(10);
		press(FIRE);
		untilPlaying(0);
	}

	void close() {
		midlet.exitGame();
	}
}
