package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The account screens from the main menu's Online entry, against the stand-in server that the
 * JAD's Server-URL names. The tests run in name order: the account that the first registers is
 * the one the later ones log in with, after a restart of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
	static final File LOG = new File("target/gameserver.log");
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/GameServer.java", "8765")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		for (long end = System.currentTimeMillis() + 30000; ; Phone.pause(100)) {
			try (Socket probe = new Socket("127.0.0.1", 8765)) {
				break;
			} catch (Exception e) {
				assertTrue("the stand-in server did not come up", server.isAlive() && System.currentTimeMillis() < end);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Starts (or restarts) the game and goes through the data-charge prompt to the login menu. */
	static Phone online() {
		Phone phone = Phone.start();
		assertTrue("sound prompt", phone.waitFor(0, 45, 30000));
		phone.press(Phone.FIRE);
		assertTrue("title", phone.waitFor(3, 9, 10000));
		phone.press(Phone.FIRE);
		assertTrue("main menu", phone.waitFor(3, 10, 10000));
		// the main menu turns like a wheel; Online (24) is two steps to the right of Start
		for (int i = 0; i < 2; i++) {
			phone.press(Phone.RIGHT);
			for (long end = System.currentTimeMillis() + 3000; ((Number) phone.get("GameEngine", "cursorPos")).intValue() != 0
					&& System.currentTimeMillis() < end;) {
				Phone.pause(50);
			}
		}
		byte[] entries = (byte[]) phone.get("GameEngine", "menuEntries");
		assertEquals("Online", 24, entries[((Number) phone.get("GameEngine", "menuCursor")).intValue()]);
		phone.press(Phone.FIRE);
		assertTrue("data-charge prompt", phone.waitFor(3, 36, 5000));
		// "This feature needs the network; charges may apply. Continue?"
		assertEquals(text(phone, 302), phone.get("GameResources", "text"));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("login menu", phone.waitFor(8, -11, 5000));
		return phone;
	}

	static void date(Phone phone, String digits) {
		for (int i = 0; i < digits.length(); i++) {
			phone.press(digits.charAt(i));
		}
		phone.press(Phone.FIRE);
	}

	static String saved(Phone phone, int lengthAt) {
		byte[] r3 = (byte[]) phone.get("GameEngine", "accountData");
		return new String(r3, lengthAt + 1, r3[lengthAt]);
	}

	@Test
	public void a_registerRefusesTooYoungThenCreatesTheAccount() {
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("terms", phone.waitFor(8, -21, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("birth date", phone.waitFor(8, -23, 5000));
		date(phone, "20100101");
		// a birth year after 2008 is refused with "you don't meet the criteria", then the login menu
		assertTrue("refused", phone.waitFor(8, -32, 5000));
		phone.press(Phone.FIRE);
		assertTrue("back to the login menu", phone.waitFor(8, -11, 5000));

		// the menu keeps Register selected
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("birth date", phone.waitFor(8, -23, 5000));
		date(phone, "19900115");
		assertTrue("e-mail", phone.waitFor(8, -24, 10000));
		phone.type("kate").press(Phone.FIRE).type("mail").press(Phone.FIRE).type("de").press(Phone.FIRE);
		assertTrue("password", phone.waitFor(8, -25, 5000));
		phone.type("game").press(Phone.FIRE);
		assertTrue("username", phone.waitFor(8, -27, 5000));
		phone.type("kate").press(Phone.FIRE);
		assertTrue("opt-in", phone.waitFor(8, -28, 5000));
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		assertEquals("kate@mail.de", saved(phone, 47));
		assertEquals("game", saved(phone, 30));
		assertEquals("kate", saved(phone, 12));
	}

	@Test
	public void b_loginAfterARestartUsesTheSavedAccount() {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("e-mail", phone.waitFor(8, -12, 5000));
		// the boxes hold the saved e-mail; unedited, it logs in with the saved password
		phone.press(Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		assertEquals(2, ((Number) phone.get("GameEngine", "accountId")).intValue());
		assertEquals(Boolean.FALSE, phone.get("GameEngine", "offlineMode"));
		assertTrue(log().matches("(?s).*accountNucleusLogin -> \\d+\\|OBJECT~kate@mail.de~2~kate.*"));
	}

	@Test
	public void c_onlineMenuHelpAndBackToTheMainMenu() {
		Phone phone = online();
		phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		// Search, Favourites, My puzzles, Rankings, Help, Main menu
		assertArrayEquals(new byte[] { 29, 30, 31, 32, 49, 2 }, (byte[]) phone.get("GameEngine", "menuEntries"));
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertTrue("online help", phone.waitFor(7, 126, 5000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the online menu", phone.waitFor(7, 100, 5000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("main menu", phone.waitFor(3, 10, 5000));
	}

	@Test
	public void d_wrongPasswordIsRefusedAndTheResetSent() throws Exception {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("e-mail", phone.waitFor(8, -12, 5000));
		// an edited e-mail asks for the password
		phone.press(Phone.RIGHT_SOFT).type("e").press(Phone.FIRE);
		assertTrue("password", phone.waitFor(8, -13, 5000));
		phone.type("wrong").press(Phone.FIRE);
		assertTrue("wrong password", phone.waitFor(8, -14, 10000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("reset sent", phone.waitFor(8, -16, 10000));
		assertTrue(log().contains("forgotPassword -> "));
	}

	@Test
	public void e_playAsGuestCannotUpload() {
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		assertEquals(Boolean.TRUE, phone.get("GameEngine", "offlineMode"));
		// My puzzles asks a guest to register
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("register to upload", phone.waitFor(7, 114, 5000));
		phone.press(Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 5000));
	}

	@Test
	public void f_loginErrorsAreToldApart() {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("e-mail", phone.waitFor(8, -12, 5000));
		// the e-mail boxes take letters, digits and . _ - only: "kate@mail.de?" is a bad e-mail
		phone.type("?").press(Phone.FIRE);
		assertEquals(text(phone, 189), phone.get("GameResources", "text"));
		phone.press(Phone.FIRE);
		assertTrue("back to the e-mail", phone.waitFor(8, -12, 5000));
		// no account has the e-mail "kate@mail.dex": the game offers to register
		phone.press(Phone.RIGHT_SOFT).type("x").press(Phone.FIRE);
		assertTrue("password", phone.waitFor(8, -13, 5000));
		phone.type("game").press(Phone.FIRE);
		assertTrue("unknown account", phone.waitFor(8, -20, 10000));
		phone.press(Phone.FIRE);
		assertTrue("registration offered", phone.waitFor(8, -21, 5000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("login menu", phone.waitFor(8, -11, 5000));
		// without the server: "no connection found"
		server.destroy();
		phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue("notice", phone.waitFor(8, -32, 10000));
		assertEquals(text(phone, 200), phone.get("GameResources", "text"));
	}

	static String text(Phone phone, int id) {
		return ((String[]) phone.get("GameResources", "localizedStrings"))[id];
	}

	static String log() {
		try {
			return new String(Files.readAllBytes(LOG.toPath()), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
