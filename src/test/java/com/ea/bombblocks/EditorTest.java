package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The level editor, opened from Online, My puzzles, New puzzle with an account registered on the
 * stand-in server. The tests run in name order: the level that the first saves in slot 0 is the
 * one the later ones play from the custom levels' list, overwrite and delete.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
	// editor menu entries (cellTypes): Test and Save on the in-level menu, Delete on the main one
	private static final int TEST = 8, SAVE = 9, DELETE = 13;

	@BeforeClass
	public static void register() throws Exception {
		AccountTest.startServer();
		Phone phone = AccountTest.online();
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("terms", phone.waitFor(8, -21, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("birth date", phone.waitFor(8, -23, 5000));
		AccountTest.date(phone, "19900115");
		assertTrue("e-mail", phone.waitFor(8, -24, 10000));
		phone.type("edna").press(Phone.FIRE).type("mail").press(Phone.FIRE).type("de").press(Phone.FIRE);
		assertTrue("password", phone.waitFor(8, -25, 5000));
		phone.type("game").press(Phone.FIRE);
		assertTrue("username", phone.waitFor(8, -27, 5000));
		phone.type("edna").press(Phone.FIRE);
		assertTrue("opt-in", phone.waitFor(8, -28, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
	}

	@AfterClass
	public static void stopServer() {
		AccountTest.stopServer();
	}

	/** Starts the game afresh, logs in with the saved account and opens the editor's main menu. */
	static Phone editor() {
		Phone phone = AccountTest.online();
		phone.press(Phone.FIRE);
		assertTrue("e-mail", phone.waitFor(8, -12, 5000));
		phone.press(Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("my puzzles", phone.waitFor(7, 118, 5000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("editor", phone.waitFor(6, 61, 5000));
		// New, Load, Delete, Back
		assertArrayEquals(new byte[] { 11, 10, 13, 12 }, (byte[]) phone.get("GameEngine", "menuEntries"));
		return phone;
	}

	/** A new level with two gold stars side by side on the Western background. */
	static Phone newLevel() {
		Phone phone = editor();
		phone.press(Phone.FIRE);
		assertTrue("new level", phone.waitFor(6, 65, 5000));
		// the palette: right to the second theme and choose it, down past the islands to the scoring blocks
		phone.press(Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(2, number(phone, "pieceCount"));
		assertEquals(2, number(phone, "selectedIndex")); // Western
		return phone;
	}

	/** Opens the in-level menu and the given entry; the menu turns with left and right. */
	static void menu(Phone phone, int entry) {
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("editor menu", phone.waitFor(6, 66, 5000));
		for (int i = 0; i < 10 && entry != cellType(phone); i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
	}

	/** Saves into the selected slot under the given name, from the name box. */
	static void name(Phone phone, String name) {
		assertTrue("name", phone.waitFor(6, 72, 5000));
		phone.type(name).press(Phone.FIRE);
		assertTrue("saved", phone.waitFor(6, 63, 5000));
	}

	@Test
	public void a_buildTestSaveAndLoadAfterARestart() {
		Phone phone = newLevel();
		byte[] types = Arrays.copyOf((byte[]) phone.get("GameEngine", "itemTypes"), 2);
		short[] xs = Arrays.copyOf((short[]) phone.get("GameEngine", "itemXs"), 2);
		short[] ys = Arrays.copyOf((short[]) phone.get("GameEngine", "itemYs"), 2);
		assertArrayEquals(new byte[] { 1, 1 }, types);

		menu(phone, TEST);
		assertTrue("set shots", phone.waitFor(6, 75, 5000));
		phone.press(Phone.FIRE);
		assertTrue("test play", phone.waitFor(6, 67, 5000));
		// the stars fall off the board for 2 points each; the one shot ends the test
		for (int i = 0; i < 5 && 6 == phone.state() && 67 == phone.subState(); i++) {
			phone.press(Phone.FIRE);
			phone.waitFor(6, 76, 3000);
		}
		assertTrue("test result", phone.waitFor(6, 76, 1000));
		phone.press(Phone.FIRE);
		// a score of 4 is valid: no warning, straight to the result menu
		assertTrue("result menu", phone.waitFor(6, 68, 5000));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(SAVE, cellType(phone));
		phone.press(Phone.FIRE);
		assertTrue("slots", phone.waitFor(6, 63, 5000));
		assertEquals(0, number(phone, "selectedLevel"));
		phone.press(Phone.FIRE);
		name(phone, "hill");
		// saved and tested, 1 shot, gold target 4, "hill"
		assertArrayEquals(new byte[] { 3, 1, 4, 0, 0, 0, 0, 4, 'h', 'i', 'l', 'l' }, slot(phone, 0));

		phone = editor();
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("load", phone.waitFor(6, 62, 5000));
		phone.press(Phone.FIRE);
		assertTrue("loaded", phone.waitFor(6, 65, 5000));
		assertEquals(2, number(phone, "pieceCount"));
		assertArrayEquals(types, Arrays.copyOf((byte[]) phone.get("GameEngine", "itemTypes"), 2));
		assertArrayEquals(xs, Arrays.copyOf((short[]) phone.get("GameEngine", "itemXs"), 2));
		assertArrayEquals(ys, Arrays.copyOf((short[]) phone.get("GameEngine", "itemYs"), 2));
		assertEquals(2, number(phone, "selectedIndex"));
	}

	@Test
	public void b_theSavedTestedLevelIsPlayedFromTheCustomLevels() {
		Phone phone = openCustomLevel();
		assertEquals(1, number(phone, "phase"));
		phone.press(Phone.FIRE);
		assertTrue("play", phone.waitFor(4, 21, 10000));
		// the two stars of slot 0, with its one shot
		assertEquals(2, ((Number) phone.get("UnitBattle", "unitCount")).intValue());
		assertEquals(1, number(phone, "shotsLeft"));
	}

	@Test
	public void c_emptyNameIsRefused() {
		Phone phone = newLevel();
		menu(phone, SAVE);
		assertTrue("slots", phone.waitFor(6, 63, 5000));
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("name", phone.waitFor(6, 72, 5000));
		phone.press(Phone.FIRE);
		assertTrue("refused", phone.waitFor(6, 81, 5000));
		assertEquals(AccountTest.text(phone, 148), phone.get("GameResources", "text")); // "Enter a name"
		phone.press(Phone.FIRE);
		assertTrue("back to the name", phone.waitFor(6, 72, 5000));
		assertEquals(0, slot(phone, 1)[0]);
	}

	@Test
	public void d_overwriteAsksFirstAndKeepsTheName() {
		Phone phone = newLevel();
		menu(phone, SAVE);
		assertTrue("slots", phone.waitFor(6, 63, 5000));
		phone.press(Phone.FIRE);
		assertTrue("overwrite?", phone.waitFor(6, 71, 5000));
		assertEquals(1, number(phone, "focusedButton")); // "No"
		phone.press(Phone.FIRE);
		assertTrue("No keeps the slot", phone.waitFor(6, 63, 5000));
		phone.press(Phone.FIRE);
		assertTrue("overwrite?", phone.waitFor(6, 71, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		// the box holds the slot's name; saved unchanged, the name stays as it was
		name(phone, "");
		// saved, untested (shots 1, score 0)
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0, 4, 'h', 'i', 'l', 'l' }, slot(phone, 0));
	}

	@Test
	public void e_deleteClearsTheSlot() {
		Phone phone = editor();
		assertEquals(DELETE, ((byte[]) phone.get("GameEngine", "menuEntries"))[2]);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("delete", phone.waitFor(6, 70, 5000));
		phone.press(Phone.FIRE);
		assertTrue("delete?", phone.waitFor(6, 73, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("deleted", phone.waitFor(6, 70, 5000));
		assertEquals(0, slot(phone, 0)[0]);
		// the cleared row is in the saved record
		phone = AccountTest.online();
		assertEquals(0, slot(phone, 0)[0]);
	}

	@Test
	public void f_piecesTakeFreeCellsMoveWithStarGoWithHashAndStopAtSixty() {
		Phone phone = newLevel();
		// the cursor is on the second star: fire places nothing there
		phone.press(Phone.FIRE);
		assertEquals(2, number(phone, "pieceCount"));
		// the left soft key goes to the palette, then to the stage: * picks the piece up, fire drops it a cell higher
		phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, '*', Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(2, number(phone, "pieceCount"));
		assertEquals(((short[]) phone.get("GameEngine", "itemYs"))[0] - 256, ((short[]) phone.get("GameEngine", "itemYs"))[1]);
		// # deletes the piece under the cursor
		phone.press('#');
		assertEquals(1, number(phone, "pieceCount"));

		// slot 2 holds a level of 60 gold stars, five full rows from the top left corner: a row of
		// 12 pieces ends a quarter cell lower, and a gap of 3 x 48 quarter cells goes on to the next
		byte[] level = new byte[4 + 60 + 8];
		level[1] = 1;
		level[3] = 60;
		for (int i = 4, n = 0; n < 60; n++) {
			if (0 < n && 0 == n % 12) {
				level[i++] = (byte) (0x80 | 144 >> 7);
				level[i++] = (byte) (0x80 | 144 & 0x7f);
			}
			level[i++] = 1;
		}
		painter(phone, "saveRecord", new Class<?>[] { byte[].class, String.class, int.class }, level, "u", 2);
		((byte[]) phone.get("GameEngine", "itemData"))[2 * 24] = 1;
		menu(phone, 16); // Editor main view
		assertTrue("unsaved data", phone.waitFor(6, 82, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("editor", phone.waitFor(6, 61, 5000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("load", phone.waitFor(6, 62, 5000));
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertTrue("loaded", phone.waitFor(6, 65, 5000));
		assertEquals(60, number(phone, "pieceCount"));
		assertEquals(11 * 256, ((short[]) phone.get("GameEngine", "itemXs"))[59]);
		assertEquals(4 * 256, ((short[]) phone.get("GameEngine", "itemYs"))[59]);
		// a 61st piece on a free cell is refused: "Max blocks reached"
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertTrue("refused", phone.waitFor(6, 81, 5000));
		assertEquals(AccountTest.text(phone, 144), phone.get("GameResources", "text"));
		assertEquals(60, number(phone, "pieceCount"));
	}

	@Test
	public void g_portalsMustBePairedToTest() {
		Phone phone = editor();
		phone.press(Phone.FIRE);
		assertTrue("new level", phone.waitFor(6, 65, 5000));
		// down the palette to the portals and magnets (category 6), whose first is portal 1
		byte[] categories = (byte[]) phone.get("GameEngine", "attributeFlags");
		while (6 != categories[number(phone, "paletteColumn")]) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(16, ((byte[]) phone.get("GameEngine", "itemTypes"))[0]);
		menu(phone, TEST);
		assertTrue("refused", phone.waitFor(6, 81, 5000));
		assertEquals(AccountTest.text(phone, 145), phone.get("GameResources", "text")); // "Portals must be placed in pairs"
		phone.press(Phone.FIRE);
		assertTrue("editor menu", phone.waitFor(6, 66, 5000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the board", phone.waitFor(6, 65, 5000));
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(2, number(phone, "pieceCount"));
		menu(phone, TEST);
		assertTrue("set shots", phone.waitFor(6, 75, 5000));
	}

	/**
	 * Walls at the end of one row and the start of the next are played as one wall unit per row,
	 * and the piece after them keeps its cell.
	 */
	@Test
	public void h_wallsAcrossARowEndAreOneUnitPerRow() {
		Phone.start().waitFor(0, 41, 5000);
		// slot 0, saved and tested: 40 empty quarter cells, four walls (cells 10 and 11 of the top
		// row, 0 and 1 of the next, a quarter cell lower), then a gold star
		Phone.store("u0", new byte[] { 0, 1, 0, 5, (byte) (0x80 | 40), 0, 0, 0, 0, 1 });
		byte[] r1 = new byte[1200];
		r1[0] = 3;
		r1[1] = 1;
		r1[2] = 2;
		Phone.store("r1", r1);
		Phone phone = openCustomLevel();
		// per unit x,y and width, in 256ths of a cell (cellData: unit * 10 + field * 2 + axis)
		short[] cells = (short[]) phone.get("UnitBattle", "cellData");
		String units = "";
		for (int unit = 0; unit < ((Number) phone.get("UnitBattle", "unitCount")).intValue(); unit++) {
			units += cells[unit * 10 + 2] + "," + cells[unit * 10 + 3] + " " + cells[unit * 10 + 6] + "; ";
		}
		assertEquals("2560,0 512; 0,64 512; 512,64 256; ", units);
	}

	/** After a restart, opens custom level 0 from level select, as far as its loaded intro. */
	static Phone openCustomLevel() {
		Phone phone = Phone.start().toMainMenu();
		// Select level is one step to the right of Start
		phone.press(Phone.RIGHT);
		assertTrue(phone.waitFor("cursorPos", 0, 3000));
		assertEquals(22, cellType(phone));
		phone.press(Phone.FIRE);
		assertTrue("standard levels", phone.waitFor(3, 11, 5000));
		// the left soft key turns the tabs: standard, custom, downloaded levels
		phone.press(Phone.LEFT_SOFT);
		assertTrue("custom levels", phone.waitFor(3, 17, 5000));
		phone.press(Phone.FIRE);
		assertTrue("level intro", phone.waitFor(4, 20, 5000));
		assertTrue("loaded", phone.waitFor("levelLoaded", true, 10000));
		return phone;
	}

	static Object painter(Phone phone, String method, Class<?>[] types, Object... args) {
		try {
			return Class.forName("com.ea.bombblocks.Painter", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
					.getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int number(Phone phone, String field) {
		return ((Number) phone.get("GameEngine", field)).intValue();
	}

	static int cellType(Phone phone) {
		return ((byte[]) phone.get("GameEngine", "menuEntries"))[number(phone, "menuCursor")];
	}

	/** The first 12 bytes of a slot's row in r1: flags, shots, target, server id, name length, name. */
	static byte[] slot(Phone phone, int slot) {
		return Arrays.copyOfRange((byte[]) phone.get("GameEngine", "itemData"), slot * 24, slot * 24 + 12);
	}
}
