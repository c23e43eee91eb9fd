package com.ea.bombblocks;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the real MIDlet under MicroEmulator (headless) in the test JVM, presses keys on it the way
 * the phone's keypad does, and reads the game's static state from the classes that MicroEmulator
 * loaded. Record stores stay in memory for the life of the JVM, so a second start sees what the
 * first one saved.
 */
final class Phone {
	// Key codes as MicroEmulator's device sends them.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;
	private final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet with the project's JAD, as the README's start command does. */
	static synchronized Phone start() {
		MIDlet old = started ? MIDletBridge.getCurrentMIDlet() : null;
		if (old != null && !(old instanceof Launcher)) {
			try {
				Thread game = (Thread) new Phone(old).get("GameEngine", "gameThread");
				MIDletBridge.getMIDletAccess(old).destroyApp(true);
				// the old game thread ends the old MIDlet as it stops; that must not hit the new one
				game.join(5000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// the game's thread then ends and calls notifyDestroyed, which brings up the launcher;
			// wait for it, else the launcher replaces the MIDlet started below
			long end = System.currentTimeMillis() + 2000;
			while (!(old instanceof Launcher) && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher)
					&& System.currentTimeMillis() < end) {
				pause(20);
			}
		}
		MIDlet shown = MIDletBridge.getCurrentMIDlet();
		if (old == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath",
					new File("target/classes").getAbsolutePath(), "com.ea.bombblocks.pqrsmidlet",
					"--propertiesjad", new File("bombblocks.jad").getAbsolutePath() });
		} else {
			// a restart: the same emulator, with the same record stores, starts the MIDlet again
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		started = true;
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == shown && System.currentTimeMillis() < end) {
			pause(50);
		}
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		// the game's thread has started once the first splash screen is up
		while (phone.state() < 0 && System.currentTimeMillis() < end) {
			pause(50);
		}
		return phone;
	}

	/**
	 * Starts the MIDlet afresh from the given saved game r0 (null: no saved game yet). The game
	 * is let past its first splash screen before it is stopped: stopped sooner, it can stop the
	 * next one too.
	 */
	static Phone start(byte[] r0) {
		start().waitFor(0, 41, 5000);
		store("r0", r0);
		return start();
	}

	/** The record a store holds, as the game saved it; null when there is none. */
	static byte[] record(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces a store with one holding the given record (null: deletes it). */
	static void store(String name, byte[] record) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// there was none
		}
		if (record != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(name, true);
				store.addRecord(record, 0, record.length);
				store.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases one key, leaving the game a few frames to act on it. */
	Phone press(int keyCode) {
		return hold(keyCode, 200);
	}

	/** Holds a key down for the given time, then lets go and leaves the game a few frames. */
	Phone hold(int keyCode, long millis) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		pause(millis);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		pause(150);
		return this;
	}

	/**
	 * Once the last shot has played out, holds fire until the power bar reaches the given power,
	 * then lets go: the shot.
	 */
	Phone fire(int power) {
		long end = System.currentTimeMillis() + 30000;
		while (((Number) game("moveState")).intValue() != 0 && System.currentTimeMillis() < end) {
			pause(50);
		}
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
		end = System.currentTimeMillis() + 5000;
		do {
			pause(10);
		} while ((((Number) game("moveState")).intValue() != 1 || ((Number) game("animSpeed")).intValue() < power)
				&& System.currentTimeMillis() < end);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(FIRE);
		pause(150);
		return this;
	}

	/**
	 * Moves the crosshair to (x, y), counted in quarter cells, as a player does: an arrow held
	 * for the long way, then one press per quarter.
	 */
	Phone aim(int x, int y) {
		aim("touchX", x * 64, LEFT, RIGHT);
		aim("touchY", y * 64, UP, DOWN);
		return this;
	}

	private void aim(String axis, int target, int back, int ahead) {
		long end = System.currentTimeMillis() + 10000;
		int at;
		while ((at = ((Number) game(axis)).intValue()) != target && System.currentTimeMillis() < end) {
			int key = target < at ? back : ahead;
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
			// held, the steps grow up to a cell a frame; let go two cells short
			int now;
			do {
				pause(10);
				now = ((Number) game(axis)).intValue();
			} while ((Math.abs(target - at) > 512 ? Math.abs(target - now) > 512 : now == at)
					&& System.currentTimeMillis() < end);
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
			pause(100);
		}
	}

	/** From the start: the sound prompt (sound on), the title, then the main menu. */
	Phone toMainMenu() {
		if (!waitFor(0, 45, 30000)) {
			throw new AssertionError("no sound prompt: " + state() + "/" + subState());
		}
		press(FIRE);
		waitFor(3, 9, 10000);
		press(FIRE);
		// the menu takes keys after three frames
		if (!waitFor(3, 10, 10000) || !waitFor("stateTicks", 3, 3000)) {
			throw new AssertionError("no main menu");
		}
		return this;
	}

	Phone press(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
		}
		return this;
	}

	// The multi-tap letters of each key in the text boxes' lower-case mode (GameResources).
	private static final String[] TAPS = { "+0", "1.,-_?!@:;()", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
			"wxyz9" };

	/**
	 * Types text into the active text box by multi-tap in lower-case mode: a key is pressed once
	 * per step through its letters, and right commits a letter before another on the same key.
	 */
	Phone type(String text) {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			int key = 0;
			while (TAPS[key].indexOf(text.charAt(i)) < 0) {
				key++;
			}
			if (key == last) {
				press(RIGHT);
			}
			for (int n = TAPS[key].indexOf(text.charAt(i)); n >= 0; n--) {
				press('0' + key);
			}
			last = key;
		}
		return this;
	}

	/** A static field of a game class, as the running game sees it. */
	Object get(String className, String field) {
		try {
			Class<?> c = Class.forName("com.ea.bombblocks." + className, true, midlet.getClass().getClassLoader());
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of the running game itself (GameEngine keeps a few, such as the crosshair). */
	Object game(String field) {
		try {
			Object game = get("pqrsmidlet", "game");
			Field f = game.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int state() {
		return ((Number) get("GameEngine", "screenState")).intValue();
	}

	int subState() {
		return ((Number) get("GameEngine", "subState")).intValue();
	}

	/** Waits up to the given time for the game to reach state/subState; false if it doesn't. */
	boolean waitFor(int state, int subState, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (state() == state && subState() == subState) {
				return true;
			}
			pause(50);
		}
		return false;
	}

	/** Waits up to the given time for a static field of GameEngine to hold the value. */
	boolean waitFor(String field, Object value, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!String.valueOf(get("GameEngine", field)).equals(String.valueOf(value))) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(50);
		}
		return true;
	}
}
