package com.ea.bombblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's carousel and the entries it opens: options, help, about and exit. */
public class MainMenuTest {
	// main menu entries (cellTypes) and options entries (activeShortList)
	private static final int OPTIONS = 25, HELP = 26, ABOUT = 27, SOUND = 26, RESET_SCORES = 28, CLEAR_DOWNLOADED = 32;

	private static Phone phone;
	private static MIDlet midlet;

	@Test
	public void carouselTurnsBothWaysAndOpensTheCentreEntry() {
		Phone phone = menu();
		int entries = ((byte[]) phone.get("GameEngine", "menuEntries")).length;
		int first = selected();
		turn(Phone.RIGHT);
		assertEquals((first + 1) % entries, selected());
		turn(Phone.LEFT);
		turn(Phone.LEFT);
		assertEquals((first + entries - 1) % entries, selected());
		// the caption under the centre icon names the selected entry
		short[] captions = (short[]) phone.get("GameEngine", "entryTextIds");
		assertEquals(13, captions[cellType()]); // "Exit"
		open(HELP);
		assertTrue("help", phone.waitFor(3, 13, 2000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
		assertEquals(HELP, cellType());
	}

	@Test
	public void soundTurnedOffInOptionsIsSaved() {
		Phone phone = menu();
		open(OPTIONS);
		assertTrue("options", phone.waitFor(3, 12, 2000));
		assertEquals(SOUND, option());
		if (0 == saveData()[1]) {
			phone.press(Phone.RIGHT); // on first, so that turning it off is a change
			assertEquals(1, saveData()[1]);
		}
		phone.press(Phone.RIGHT);
		assertEquals(0, saveData()[1]);
		assertEquals(Boolean.FALSE, phone.get("Painter", "soundEnabled"));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
		assertEquals(0, record(0)[1]);
	}

	@Test
	public void resetScoresClearsTheMedalsAndLocksTheLevelsAgain() {
		// a save in which levels 1 to 8 are open, level 1 won with gold and level 6 reached, sound off
		menu();
		byte[] won = (byte[]) saveData().clone();
		won[1] = 0;
		won[3] = 6;
		won[7 + 2] = 4;
		for (int level = 5; level <= 8; level++) {
			won[6 + 2 * level] = 0;
		}
		save(won, 0);
		phone = null;
		Phone phone = menu();
		assertEquals(4, saveData()[7 + 2]);
		assertEquals(18, ((short[]) phone.get("GameEngine", "entryTextIds"))[21]); // "Continue"
		open(OPTIONS);
		assertTrue("options", phone.waitFor(3, 12, 2000));
		phone.press(Phone.DOWN);
		assertEquals(RESET_SCORES, option());
		phone.press(Phone.FIRE);
		assertTrue("reset confirmation", phone.waitFor(3, 16, 2000));
		assertEquals(1, ((Number) phone.get("GameEngine", "focusedButton")).intValue()); // "No"
		phone.press(Phone.FIRE);
		assertTrue("No keeps the scores", phone.waitFor(3, 12, 2000));
		assertEquals(4, saveData()[7 + 2]);
		phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
		assertTrue("Yes resets them", phone.waitFor(3, 12, 2000));
		byte[] saved = record(0);
		for (int level = 0; level <= 40; level++) {
			assertEquals("medal " + level, 0, saved[7 + 2 * level]);
			assertEquals("lock " + level, level < 5 ? 0 : 1, saved[6 + 2 * level]);
		}
		assertEquals(0, saved[3]);
		assertEquals(3, saved[4]);
		assertEquals("sound stays off", 0, saved[1]);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
		assertEquals(12, ((short[]) phone.get("GameEngine", "entryTextIds"))[21]); // "Start"
	}

	@Test
	public void clearDownloadedLevelsZeroesTheirIds() {
		if (midlet == null) {
			menu();
		}
		byte[] downloaded = new byte[50 * 41];
		GameResources.writeInt(1234, downloaded, 41);
		save(downloaded, 2);
		phone = null;
		Phone phone = menu();
		open(OPTIONS);
		assertTrue("options", phone.waitFor(3, 12, 2000));
		phone.press(Phone.UP, Phone.UP);
		assertEquals(CLEAR_DOWNLOADED, option());
		phone.press(Phone.FIRE);
		assertTrue("confirmation", phone.waitFor(3, 16, 2000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("back to the options", phone.waitFor(3, 12, 2000));
		assertEquals(0, GameResources.readInt(record(2), 41));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
	}

	@Test
	public void helpTurnsItsFourPagesAndScrolls() {
		Phone phone = menu();
		open(HELP);
		assertTrue("help", phone.waitFor(3, 13, 2000));
		phone.press(Phone.LEFT);
		assertEquals("clamped at the first page", 0, page());
		phone.press(Phone.RIGHT);
		assertEquals(1, page());
		// the controls page names the number keys and the right soft key
		String controls = (String) phone.get("GameResources", "text");
		assertTrue(controls, controls.contains("向上键/2 键") && controls.contains("右软键"));
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("clamped at the last page", 3, page());
		// a held key goes on scrolling, a line a frame
		assertEquals(0, scrollLine());
		phone.press(Phone.DOWN);
		int down = scrollLine();
		assertTrue("scrolled down", down > 0);
		phone.press(Phone.UP);
		assertTrue("scrolled up", scrollLine() < down);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
	}

	@Test
	public void aboutShowsTheVersionAndSizeFromTheJad() {
		Phone phone = menu();
		open(ABOUT);
		assertTrue("about", phone.waitFor(3, 14, 2000));
		String text = (String) phone.get("GameResources", "text");
		String version = midlet.getAppProperty("MIDlet-Version");
		int kilobytes = Integer.parseInt(midlet.getAppProperty("MIDlet-Jar-Size")) / 1024;
		assertTrue(text, text.contains("版本号: " + version + "~") && text.contains("容量: " + kilobytes + "K~"));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the menu", phone.waitFor(3, 10, 2000));
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() {
		Phone phone = menu();
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("exit confirmation", phone.waitFor(3, 15, 2000));
		assertEquals(1, ((Number) phone.get("GameEngine", "focusedButton")).intValue()); // "No"
		phone.press(Phone.FIRE);
		assertTrue("No returns to the menu", phone.waitFor(3, 10, 2000));
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT);
		// Yes: the MIDlet ends on the press, so there is nothing left to release the key on
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Phone.FIRE);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Phone.pause(50);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(((Boolean) phone.get("GameEngine", "running")).booleanValue());
	}

	/** The main menu of the running game, or of a fresh start through the sound prompt and the title. */
	private static Phone menu() {
		if (phone == null || midlet != MIDletBridge.getCurrentMIDlet() || 3 != phone.state() || 10 != phone.subState()) {
			phone = Phone.start();
			midlet = MIDletBridge.getCurrentMIDlet();
			assertTrue("sound prompt", phone.waitFor(0, 45, 30000));
			phone.press(Phone.FIRE);
			assertTrue("title", phone.waitFor(3, 9, 10000));
			phone.press(Phone.FIRE);
			assertTrue("main menu", phone.waitFor(3, 10, 10000));
		}
		// the menu ignores keys for its first frames
		Phone.pause(300);
		return phone;
	}

	/** Turns the carousel one step and waits until it rests. */
	private static void turn(int key) {
		phone.press(key);
		for (int i = 0; i < 40 && 0 != ((Number) phone.get("GameEngine", "cursorPos")).intValue(); i++) {
			Phone.pause(50);
		}
	}

	/** Turns the carousel right to the given entry and opens it with the centre key. */
	private static void open(int entry) {
		for (int i = 0; i < 10 && entry != cellType(); i++) {
			turn(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
	}

	private static int selected() {
		return ((Number) phone.get("GameEngine", "menuCursor")).intValue();
	}

	private static int cellType() {
		return ((byte[]) phone.get("GameEngine", "menuEntries"))[selected()];
	}

	private static int option() {
		return ((short[]) phone.get("GameEngine", "activeShortList"))[selected()];
	}

	private static int page() {
		return ((Number) phone.get("GameEngine", "direction")).intValue();
	}

	private static int scrollLine() {
		return ((Number) phone.get("GameResources", "scrollLine")).intValue();
	}

	private static byte[] saveData() {
		return (byte[]) phone.get("GameEngine", "saveData");
	}

	/** Record store r<track> as the game saved it. */
	private static byte[] record(int track) {
		return (byte[]) painter("readRecord", new Class<?>[] { String.class, int.class }, "r", track);
	}

	/** Saves data to record store r<track> the way the game does. */
	private static void save(byte[] data, int track) {
		painter("saveRecord", new Class<?>[] { byte[].class, String.class, int.class }, data, "r", track);
	}

	private static Object painter(String method, Class<?>[] types, Object... args) {
		try {
			return Class.forName("com.ea.bombblocks.Painter", true, midlet.getClass().getClassLoader())
					.getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
