/*
 * Drives the game's online screens against a local HTTP server that AccountTest starts. call()
 * builds the game's pipe-separated request and sends it straight to the server, so a test can
 * register accounts, post or rate puzzles as bob, and read back what the phone sent. read() and
 * save() reach the game's own record code through the MIDlet's class loader. online(),
 * openNewest() and play() step through screens by waiting on state/subState pairs. The static ids
 * and the records on the phone and the server carry over from test to test, so each test depends
 * on the ones before it in name order.
 */
package com.ea.bombblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The online puzzle screens against the stand-in server: bob's puzzles are put on the server
 * over HTTP, and the phone, logged in as ann, finds, downloads, plays, rates and keeps them, posts
 * its medals, and uploads a level of its own. The tests run in name order, each on the state the
 * earlier ones left (the phone's records and the server's).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
	// Three stars in mid-air, which fall off the board at once: shots 4, target 3
	static final String FALLING_STARS = "0004030382B0020202";
	/**
	 * Set once in startServer from the registration and post replies: bob and ann are account ids
	 * and stars is the id of the Floaty puzzle. tower is set only by i_ and read by k_, so k_
	 * needs i_ to have run first.
	 */
	static int bob, ann, stars, tower;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountTest.startServer();
		// Field 2 of the '~'-separated registration reply is the new account's id.
		bob = Integer.parseInt(call("JEUSERA", "accountNucleusRegister", 0, "bob@mail.de", "pass", "Persona:bobby;DateOfBirth:01011990;OptIn:0;LangCode:en").split("~")[2]);
		ann = Integer.parseInt(call("JEUSERA", "accountNucleusRegister", 0, "ann@mail.de", "word", "Persona:annie;DateOfBirth:01011990;OptIn:0;LangCode:en").split("~")[2]);
		// Older is posted before Floaty, so the newest-first list in a_ shows Floaty above it.
		// Field 2 of the '|'-separated post reply is the puzzle id.
		call("PQRSMGR", "postPuzzle", bob, "0004030382B0020203", "Older", 4, 1, 2, 3);
		stars = Integer.parseInt(call("PQRSMGR", "postPuzzle", bob, FALLING_STARS, "Floaty", 4, 1, 2, 3).split("\\|")[2]);
		// a phone that saved ann's account and nothing else
		Phone phone = Phone.start();
		assertTrue("sound prompt", phone.waitFor(0, 45, 30000));
		// deleteStores wipes every record store the emulator holds in memory, including those from
		// earlier test classes in this JVM. Only the records written below are left.
		MIDletBridge.getMicroEmulator().getRecordStoreManager().deleteStores();
		// Account record: ann's id as an int at offset 4. The persona, password and email follow
		// as length-prefixed strings at 12, 30 and 47.
		byte[] account = new byte[117];
		GameResources.writeInt(ann, account, 4);
		account[12] = 5;
		System.arraycopy("annie".getBytes(), 0, account, 13, 5);
		account[30] = 4;
		System.arraycopy("word".getBytes(), 0, account, 31, 4);
		account[47] = 11;
		System.arraycopy("ann@mail.de".getBytes(), 0, account, 48, 11);
		save(account, "r", 3);
		// three levels saved and tested in the editor: a new one, one named like bob's, and bob's own
		byte[] levels = new byte[50 * 24];
		String[] names = { "Tower", "Floaty", "Again" };
		String[] data = { "0104030382B0020202", "0204030382B0020202", FALLING_STARS };
		for (int slot = 0; slot < 3; slot++) {
			levels[slot * 24] = 1 | 2;
			levels[slot * 24 + 1] = 4;
			levels[slot * 24 + 2] = 3;
			levels[slot * 24 + 7] = (byte) names[slot].length();
			System.arraycopy(names[slot].getBytes(), 0, levels, slot * 24 + 8, names[slot].length());
			byte[] bytes = new byte[data[slot].length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				// Each pair of hex digits becomes one byte. For example "B0" parses to 176 and is
				// stored as (byte) -80.
				bytes[i] = (byte) Integer.parseInt(data[slot].substring(2 * i, 2 * i + 2), 16);
			}
			save(bytes, "u", slot);
		}
		save(levels, "r", 1);
	}

	@AfterClass
	public static void stopServer() {
		AccountTest.stopServer();
	}

	/** Restarts the game and logs in with the saved account, up to the online menu. */
	static Phone online() {
		// AccountTest.online restarts and logs in. The two presses carry on to the online menu,
		// and the long wait covers the login requests.
		Phone phone = AccountTest.online();
		phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue("online menu", phone.waitFor(7, 100, 15000));
		return phone;
	}

	/** From the online menu, searches for the newest puzzles and opens the first. */
	static Phone openNewest(Phone phone) {
		// The first entry of the online menu, then of the search menu (the newest search), then
		// the first row of the list.
		phone.press(Phone.FIRE);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		phone.press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		phone.press(Phone.FIRE);
		assertTrue("details", phone.waitFor(7, 104, 15000));
		return phone;
	}

	@Test
	public void a_newestListsThePuzzlesAndOpensOneByDownloadingIt() {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		phone.press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		assertTrue(AccountTest.log().contains("getPQRSPuzzles -> "));
		// Only the two puzzles bob posted in startServer exist at this point.
		assertEquals(2, number(phone, "itemCount"));
		assertEquals("Floaty", row(phone, "hiNames", 0));
		assertEquals("Older", row(phone, "hiNames", 1));
		// the list rows carry no puzzle data: opening one downloads it by name
		phone.press(Phone.FIRE);
		// The download screen can pass before it is polled, so either seeing 112 or already being
		// at 104 counts.
		assertTrue("download", phone.waitFor(7, 112, 2000) || 104 == phone.subState());
		assertTrue("details", phone.waitFor(7, 104, 15000));
		assertTrue(AccountTest.log().contains("getPuzzleByPuzzleName -> "));
		// Once downloaded, hiRatings[0] holds the puzzle's byte count: 18 hex digits / 2 = 9.
		assertEquals(FALLING_STARS.length() / 2, ((short[]) phone.get("GameEngine", "hiRatings"))[0]);
		assertEquals("bobby", row(phone, "descLines", 0));
	}

	@Test
	public void b_searchByPlayerAndByPuzzleName() {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		// With the cursor on the first entry, two UP presses reach the player-name search, as the
		// wait for 122 expects.
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertTrue("player name", phone.waitFor(7, 122, 5000));
		phone.type("bobby").press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		assertTrue(AccountTest.log().contains("getPuzzlesByUsername -> "));
		assertEquals(2, number(phone, "itemCount"));
		// back to the name, which the right soft key clears letter by letter before it goes back
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("player name", phone.waitFor(7, 122, 5000));
		// Five presses clear "bobby" one letter at a time, and the sixth goes back to the search
		// menu.
		phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("puzzle name", phone.waitFor(7, 123, 5000));
		phone.type("older").press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		assertEquals(1, number(phone, "itemCount"));
		assertEquals("Older", row(phone, "hiNames", 0));
		// this one came whole: it opens without a download
		phone.press(Phone.FIRE);
		assertTrue("details", phone.waitFor(7, 104, 2000));
	}

	@Test
	public void c_playingTheDownloadedPuzzleQueuesTheMedalAndAsksForARating() {
		Phone phone = openNewest(online());
		phone.press(Phone.FIRE);
		play(phone);
		// Slot 2 of scoreData starts with a count of queued medals, then the puzzle id as an int
		// at 2, then the medal at 6. A gold that play() sees as rating 4 is queued here as 3.
		assertEquals(3, number(phone, "phase"));
		byte[] medals = (byte[]) phone.get("GameEngine", "scoreData");
		assertEquals(1, medals[0]);
		assertEquals(stars, GameResources.readInt(medals, 2));
		assertEquals("gold", 3, medals[2 + 4]);
		// Turns the menu right until entry 46, the one that opens the rating screen.
		while (46 != ((byte[]) phone.get("GameEngine", "menuEntries"))[number(phone, "menuCursor")]) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		assertTrue("rate it", phone.waitFor(7, 111, 5000));
		phone.press(Phone.FIRE);
		assertTrue("details", phone.waitFor(7, 104, 5000));
		// The rating is kept in record t<ann> with the same layout as scoreData: count, puzzle id,
		// then the vote.
		byte[] ratings = read("t", ann);
		assertEquals(1, ratings[0]);
		assertEquals(stars, GameResources.readInt(ratings, 2));
		assertEquals("good", 1, ratings[2 + 4]);
	}

	@Test
	public void d_ratingsAreSentAtTheNextLogin() {
		online();
		assertTrue(AccountTest.log().contains("rateMultiplePuzzles -> "));
		// Field 15 of the server's puzzle reply is its like count.
		assertEquals("1 like", "1", call("PQRSMGR", "getPuzzle", stars).split("~")[15]);
	}

	@Test
	public void e_aFavouritePuzzleIsKeptAndPlaysAfterARestart() {
		Phone phone = openNewest(online());
		// RIGHT moves from the first action on the details screen to the one that opens the save
		// slots.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("save slots", phone.waitFor(7, 105, 5000));
		phone.press(Phone.FIRE);
		// uploadPending stays true while the save is in progress. The loop waits up to five
		// seconds for it to clear before the record is read.
		for (long end = System.currentTimeMillis() + 5000; Boolean.TRUE.equals(phone.get("GameEngine", "uploadPending"))
				&& System.currentTimeMillis() < end;) {
			Phone.pause(50);
		}
		assertEquals(stars, GameResources.readInt(read("r", 2), 0));
		phone = online();
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("favourites", phone.waitFor(7, 115, 5000));
		phone.press(Phone.FIRE);
		assertTrue("saved puzzles", phone.waitFor(7, 116, 5000));
		phone.press(Phone.FIRE);
		play(phone);
		// The copy kept in the favourites ends in phase 4, while the downloaded copy in c_ ended
		// in phase 3.
		assertEquals(4, number(phone, "phase"));
	}

	@Test
	public void f_aFavouriteAuthorFindsTheirPuzzles() {
		Phone phone = openNewest(online());
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertTrue("author slots", phone.waitFor(7, 124, 5000));
		phone.press(Phone.FIRE);
		for (long end = System.currentTimeMillis() + 5000; Boolean.TRUE.equals(phone.get("GameEngine", "uploadPending"))
				&& System.currentTimeMillis() < end;) {
			Phone.pause(50);
		}
		// The favourite-author record holds the author's id as an int at 0, a name length at 4 and
		// the name from 5.
		byte[] authors = read("r", 4);
		assertEquals(bob, GameResources.readInt(authors, 0));
		assertEquals("bobby", new String(authors, 5, authors[4]));
		phone = online();
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("favourites", phone.waitFor(7, 115, 5000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("authors", phone.waitFor(7, 117, 5000));
		phone.press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		// bob has two puzzles at this point, Older and Floaty, since g_ posts its puzzle later.
		assertEquals(2, number(phone, "itemCount"));
		assertEquals("bobby", phone.get("GameEngine", "commentBuffer").toString());
	}

	@Test
	public void g_namesWithHashAndPlusAreSentWhole() {
		// call() percent-encodes # and + (%23, %2B), so the server stores the name exactly as
		// given. The test then checks that the phone's list shows it whole.
		call("PQRSMGR", "postPuzzle", bob, "0304030382B0020202", "No#1+2", 4, 1, 2, 3);
		Phone phone = openNewest(online());
		assertEquals("No#1+2", row(phone, "hiNames", 0));
		// The data is 18 hex digits again, so the byte count is 9 as in a_.
		assertEquals(FALLING_STARS.length() / 2, ((short[]) phone.get("GameEngine", "hiRatings"))[0]);
	}

	@Test
	public void h_rankingsPostTheQueuedMedalAndShowBothTables() {
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("rankings", phone.waitFor(7, 120, 15000));
		assertTrue(AccountTest.log().contains("postGetScores -> "));
		// Opening the rankings posts the medal that c_ queued, and scoreData's count drops to 0.
		assertEquals("the queue is sent", 0, ((byte[]) phone.get("GameEngine", "scoreData"))[0]);
		// ann's gold medal counts 3 and puts her first, above bob
		assertEquals("1:" + ann + ":annie:3", call("PQRSMGR", "postGetScores", bob, "STRING", 1, 5).split("\\|")[4]);
		assertEquals("annie", ((String[]) phone.get("GameEngine", "listNames"))[0]);
		assertEquals(3, ((int[]) phone.get("GameEngine", "listScores"))[0]);
		assertEquals("annie", ((String[]) phone.get("GameEngine", "labels"))[0]);
		assertEquals(1, number(phone, "scoreCount"));
	}

	@Test
	public void i_uploadASavedTestedLevel() {
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("my puzzles", phone.waitFor(7, 118, 5000));
		phone.press(Phone.UP, Phone.FIRE);
		assertTrue("levels to upload", phone.waitFor(7, 107, 5000));
		// The first level offered is slot 0, Tower.
		phone.press(Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertEquals(AccountTest.text(phone, 166), phone.get("GameResources", "text"));
		String reply = call("PQRSMGR", "getPuzzleByPuzzleName", "Tower");
		// The server stores the level's bytes as upper-case hex, so the text matches the string
		// they were parsed from in startServer.
		assertEquals("the level's bytes as upper-case hex", "0104030382B0020202", reply.split("~")[4]);
		assertEquals("annie", reply.split("~")[17]);
		byte[] levels = read("r", 1);
		// Bit 4 is added to slot 0's flags once the upload succeeds.
		assertEquals("uploaded", 1 | 2 | 4, levels[0]);
		tower = Integer.parseInt(reply.split("~")[2]);
		assertEquals("the server's id", tower, GameResources.readInt(levels, 3));
		// an uploaded level is not offered again
		phone.press(Phone.FIRE);
		assertTrue("levels to upload", phone.waitFor(7, 107, 5000));
		phone.press(Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 5000));
		assertEquals(AccountTest.text(phone, 168), phone.get("GameResources", "text"));
	}

	@Test
	public void j_uploadAsksForAnotherNameAndRefusesALevelPostedBefore() {
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("my puzzles", phone.waitFor(7, 118, 5000));
		phone.press(Phone.UP, Phone.FIRE);
		assertTrue("levels to upload", phone.waitFor(7, 107, 5000));
		// RIGHT moves to the next level offered, Floaty, whose name bob already uses on the
		// server.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertTrue("name taken", phone.get("GameResources", "text").toString().contains(AccountTest.text(phone, 172)));
		phone.press(Phone.FIRE);
		assertTrue("rename", phone.waitFor(7, 113, 5000));
		// Typing appends to the current name, so slot 1's name becomes the seven letters "Floatyx"
		// at offset 24 + 8.
		phone.type("x").press(Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertEquals(AccountTest.text(phone, 166), phone.get("GameResources", "text"));
		assertEquals("Floatyx", new String(read("r", 1), 24 + 8, 7));
		phone.press(Phone.FIRE);
		assertTrue("levels to upload", phone.waitFor(7, 107, 5000));
		// Again is the level left, and its bytes equal those of stars, so the server refuses it as
		// a level posted before.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertTrue("posted before", phone.get("GameResources", "text").toString().contains(AccountTest.text(phone, 173)));
	}

	@Test
	public void k_myPuzzlesListsTheOwnPuzzlesWithTheirVotes() {
		// bob gives Tower one like. call() encodes the '+' in the argument as %2B.
		call("PQRSMGR", "rateMultiplePuzzles", bob, "STRING,+" + tower + ":1");
		Phone phone = online();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("my puzzles", phone.waitFor(7, 118, 5000));
		phone.press(Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 119, 15000));
		// The list shows ann's own two uploads, newest first. Row 1 is Tower, with one like in
		// barValues and no dislikes in barMaxValues.
		assertEquals(2, number(phone, "itemCount"));
		assertEquals("Floatyx", row(phone, "hiNames", 0));
		assertEquals("Tower", row(phone, "hiNames", 1));
		assertEquals("likes", 1, ((int[]) phone.get("GameEngine", "barValues"))[1]);
		assertEquals("dislikes", 0, ((int[]) phone.get("GameEngine", "barMaxValues"))[1]);
	}

	@Test
	public void y_aListHoldsAtMost20Puzzles() {
		for (int i = 0; i < 20; i++) {
			// Each posted puzzle gets FALLING_STARS plus one extra hex byte (i = 19 gives "13"),
			// so no two have the same data. The server then holds 25 puzzles in all, more than a
			// list can hold.
			call("PQRSMGR", "postPuzzle", bob, FALLING_STARS + String.format("%02X", i), "P" + i, 4, 1, 2, 3);
		}
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		// Two DOWN presses from the first entry select the random search, as the log check below
		// confirms.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue("list", phone.waitFor(7, 103, 15000));
		assertTrue(AccountTest.log().contains("getRandomPuzzles -> "));
		assertEquals(20, number(phone, "itemCount"));
	}

	@Test
	public void z_noneFoundThenNoConnection() {
		Phone phone = online();
		phone.press(Phone.FIRE);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		phone.press(Phone.UP, Phone.FIRE);
		assertTrue("puzzle name", phone.waitFor(7, 123, 5000));
		// No puzzle has this name, so the phone shows notice 281 instead of a list.
		phone.type("none").press(Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertEquals(AccountTest.text(phone, 281), phone.get("GameResources", "text"));
		phone.press(Phone.FIRE);
		assertTrue("puzzle name", phone.waitFor(7, 123, 5000));
		// The test stops the server before the next search, so that search fails with notice 200.
		// Running last in name order keeps the other tests from losing the server.
		AccountTest.server.destroy();
		// Four presses clear "none" and the fifth returns to the search menu.
		phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		assertTrue("search menu", phone.waitFor(7, 101, 5000));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue("notice", phone.waitFor(7, 114, 15000));
		assertEquals(AccountTest.text(phone, 200), phone.get("GameResources", "text"));
	}

	/** Plays the level that is starting, up to its result: the stars fall off the board with the first shot. */
	static void play(Phone phone) {
		assertTrue("level intro", phone.waitFor(4, 20, 5000));
		// The wait ends as soon as levelLoaded is anything but FALSE, or after five seconds.
		for (long end = System.currentTimeMillis() + 5000; Boolean.FALSE.equals(phone.get("GameEngine", "levelLoaded"))
				&& System.currentTimeMillis() < end;) {
			Phone.pause(50);
		}
		phone.press(Phone.FIRE);
		assertTrue("play", phone.waitFor(4, 21, 5000));
		// One plain press of fire, about 200 ms, fires the first shot. The stars then fall off the
		// board, and the result screen should report gold (rating 4).
		phone.press(Phone.FIRE);
		assertTrue("result", phone.waitFor(4, 24, 20000));
		assertEquals("won with gold", 4, number(phone, "rating"));
	}

	static String row(Phone phone, String field, int i) {
		// These list fields are StringBuffer arrays, so the row is turned into a String before it
		// is compared.
		return ((StringBuffer[]) phone.get("GameEngine", field))[i].toString();
	}

	static int number(Phone phone, String field) {
		return ((Number) phone.get("GameEngine", field)).intValue();
	}

	/** Sends one request the way the game does and returns the stand-in's reply. */
	static String call(String service, String method, Object... args) {
		// The request is "1|pqrs|1|service|method|arg|...", with each argument written by its
		// toString.
		StringBuilder q = new StringBuilder("1|pqrs|1|").append(service).append('|').append(method);
		for (Object a : args) {
			q.append('|').append(a);
		}
		try {
			// '%' is escaped first so the escapes added after it are not escaped twice. For
			// example "No#1+2" is sent as "No%231%2B2".
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/?" + q.toString().replace("%", "%25").replace("|", "%7C")
					.replace(" ", "%20").replace("+", "%2B").replace("#", "%23")).openConnection();
			try (InputStream in = c.getInputStream()) {
				// The \A delimiter makes next() return the whole reply body as a single token.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] read(String name, int track) {
		try {
			// The MIDlet's class loader is used so the call runs in the same Painter class, with
			// the same statics and record stores, as the running game. It needs a MIDlet to be
			// current.
			return (byte[]) Class.forName("com.ea.bombblocks.Painter", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
					.getMethod("readRecord", String.class, int.class).invoke(null, name, track);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void save(byte[] data, String name, int track) {
		try {
			// Writes through the game's own saveRecord, loaded the same way as in read(), so the
			// record has the form the game reads back.
			Class.forName("com.ea.bombblocks.Painter", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
					.getMethod("saveRecord", byte[].class, String.class, int.class).invoke(null, data, name, track);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
