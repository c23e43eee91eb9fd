package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a level of the game: lvl.dat's levels 1-1 (two shots) and 1-2 (one shot), target 8, and a custom level. */
public class LevelTest {
	// the bomb of levels 1-1 and 1-2, in quarter cells: blown up, it clears the board
	static final int BOMB_X = 22, BOMB_Y = 38;

	/**
	 * A new game's r0 as the game builds it: marker 6, sound on, unlock phase 3, then per level
	 * (0 the tutorial, 1-40) a locked flag and a medal; the tutorial and 1-1 to 1-4 are open.
	 */
	static byte[] newGame() {
		byte[] r0 = new byte[88];
		r0[0] = 6;
		r0[1] = 1;
		r0[4] = 3;
		for (int i = 5; i <= 40; i++) {
			r0[6 + 2 * i] = 1;
		}
		return r0;
	}

	static int get(Phone phone, String field) {
		return ((Number) phone.get("GameEngine", field)).intValue();
	}

	/** From the main menu of a new game, through level select and the intro into play. */
	static Phone play(Phone phone, int level) {
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("level select", phone.waitFor(3, 11, 3000));
		phone.press(Phone.DOWN);
		for (int i = 1; i < level; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		assertTrue("intro", phone.waitFor(4, 20, 3000));
		assertTrue("loaded", phone.waitFor("levelLoaded", true, 3000));
		phone.press(Phone.FIRE);
		if (phone.subState() == 30) {
			// the first level of a group shows its new blocks first
			phone.press(Phone.FIRE);
		}
		assertTrue("play", phone.waitFor(4, 21, 3000));
		return phone;
	}

	/** Waits for the end of the level and for the result menu to take keys. */
	static void waitForResult(Phone phone) {
		assertTrue("result", phone.waitFor(4, 24, 30000));
		assertTrue(phone.waitFor("stateTicks", 15, 3000));
	}

	@Test
	public void aWinSavesTheMedalAndOpensTheNextLevel() {
		Phone phone = play(Phone.start(null).toMainMenu(), 1);
		assertEquals("shots", 2, get(phone, "shotsLeft"));
		phone.aim(BOMB_X, BOMB_Y).fire(70);
		assertEquals("shots", 1, get(phone, "shotsLeft"));
		// the stars blown off the board reach the target before the second shot
		waitForResult(phone);
		assertEquals("score", 8, get(phone, "levelScore"));
		byte[] r0 = Phone.record("r0");
		assertEquals("gold for 1-1", 4, r0[7 + 2]);
		assertEquals("continue at 1-2", 2, r0[3]);
		// Next level, Replay, Retry, Select level, Main menu
		assertArrayEquals(new byte[] { 1, 7, 0, 4, 2 }, (byte[]) phone.get("GameEngine", "menuEntries"));
		phone.press(Phone.FIRE);
		assertTrue("next level", phone.waitFor(4, 20, 3000));
		assertEquals(2, get(phone, "currentSlot"));
	}

	@Test
	public void aLossSavesNoMedal() {
		Phone phone = play(Phone.start(null).toMainMenu(), 2);
		// the one shot, at the empty middle of the board
		phone.fire(50);
		waitForResult(phone);
		assertEquals("score", 0, get(phone, "levelScore"));
		byte[] r0 = Phone.record("r0");
		assertEquals("played, no medal", 1, r0[7 + 4]);
		assertEquals("continue stays at 1-2", 2, r0[3]);
		// Retry, Replay, Select level, Main menu
		assertArrayEquals(new byte[] { 0, 7, 4, 2 }, (byte[]) phone.get("GameEngine", "menuEntries"));
		phone.press(Phone.FIRE);
		assertTrue("retry", phone.waitFor(4, 20, 3000));
		assertEquals(2, get(phone, "currentSlot"));
	}

	@Test
	public void pauseMenuAndHidingPauseThePlay() throws Exception {
		Phone phone = play(Phone.start(null).toMainMenu(), 2);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("pause", phone.waitFor(4, 22, 3000));
		// the menu takes keys after three frames
		assertTrue(phone.waitFor("stateTicks", 3, 3000));
		// Resume, Retry, Options, Help, Main menu
		assertArrayEquals(new byte[] { 3, 0, 5, 6, 2 }, (byte[]) phone.get("GameEngine", "menuEntries"));
		// Main menu asks first; No is focused
		phone.press(Phone.LEFT);
		assertTrue(phone.waitFor("cursorPos", 0, 3000));
		phone.press(Phone.FIRE);
		assertTrue("are you sure", phone.waitFor(4, 31, 3000));
		phone.press(Phone.FIRE);
		assertTrue("back to pause", phone.waitFor(4, 22, 3000));
		assertTrue(phone.waitFor("stateTicks", 3, 3000));
		phone.press(Phone.RIGHT);
		assertTrue(phone.waitFor("cursorPos", 0, 3000));
		phone.press(Phone.FIRE);
		assertTrue("resumed", phone.waitFor(4, 21, 3000));
		// the phone pauses the MIDlet (a call) and starts it again: the game comes back paused
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		Phone.pause(300);
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		assertTrue("paused on return", phone.waitFor(4, 22, 3000));
		assertTrue(phone.waitFor("stateTicks", 3, 3000));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue("resumed", phone.waitFor(4, 21, 3000));
		assertEquals("no shot lost", 1, get(phone, "shotsLeft"));
	}

	@Test
	public void replayShowsTheLastShotAgain() {
		Phone phone = play(Phone.start(null).toMainMenu(), 1);
		phone.aim(BOMB_X, BOMB_Y).fire(70);
		waitForResult(phone);
		phone.press(Phone.RIGHT);
		assertTrue(phone.waitFor("cursorPos", 0, 3000));
		phone.press(Phone.FIRE);
		assertTrue("replay", phone.waitFor(4, 27, 3000));
		// the board and score as they were before the shot, then the shot again
		assertEquals("score", 0, get(phone, "levelScore"));
		assertTrue("back to the result", phone.waitFor(4, 24, 30000));
		assertEquals("score", 8, get(phone, "levelScore"));
		// the centre key skips a replay
		phone.press(Phone.RIGHT);
		assertTrue(phone.waitFor("cursorPos", 0, 3000));
		phone.press(Phone.FIRE);
		assertTrue("replay", phone.waitFor(4, 27, 3000));
		phone.press(Phone.FIRE);
		assertTrue("skipped", phone.waitFor(4, 24, 1000));
	}

	/**
	 * A star that a repelling magnet knocks sideways off its row, with nothing under it yet, falls
	 * onto a portal: the portal becomes its support, and the frame goes on to send it through.
	 */
	@Test
	public void aStarWithNoSupportFallingOntoAPortalTakesItAsSupport() {
		// custom level 0: a star at (6, 2) with a repelling magnet (11) right of it, portal 1 at
		// (1, 5) and its pair at (0, 12); a skip counts quarter cells, 48 to a quarter-cell row
		byte[] level = { 0, 1, 0, 4, (byte) 0x83, (byte) 0x98, 1, 11, (byte) 0x84, (byte) 0xa4, 16, (byte) 0x8a,
				(byte) 0xb8, 16 };
		// its row in the list: saved and tested, 1 shot, target 1, named "p"
		byte[] r1 = Arrays.copyOf(new byte[] { 3, 1, 1, 0, 0, 0, 0, 1, 'p' }, 1200);
		Phone.start().waitFor(0, 41, 5000);
		// the custom levels' list and slot 0, put back after
		byte[] oldR1 = Phone.record("r1"), oldU0 = Phone.record("u0");
		Phone.store("u0", level);
		Phone.store("r1", r1);
		try {
			Phone phone = EditorTest.openCustomLevel();
			phone.press(Phone.FIRE);
			assertTrue("play", phone.waitFor(4, 21, 3000));
			// the portals go first, so the star is unit 2; it leaves the board from portal 2
			byte[] types = (byte[]) phone.get("UnitBattle", "unitType");
			for (long end = System.currentTimeMillis() + 5000; -1 != types[2] && System.currentTimeMillis() < end;) {
				Phone.pause(50);
			}
			assertEquals("star gone", -1, types[2]);
			// unit 2's support: field 4, y
			assertEquals("support", 0, ((short[]) phone.get("UnitBattle", "cellData"))[2 * 10 + 4 * 2 + 1]);
		} finally {
			Phone.store("r1", oldR1);
			Phone.store("u0", oldU0);
		}
	}
}
