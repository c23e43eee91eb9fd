package com.ea.bombblocks;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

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
		return new Phone(MIDletBridge.getCurrentMIDlet());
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
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		pause(200);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		pause(150);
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
}
