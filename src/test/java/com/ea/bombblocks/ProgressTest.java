/*
 * Checks that campaign progress in save record r0 controls which levels unlock and survives a
 * restart. Each test builds a save with LevelTest.newGame and edits it at fixed offsets: byte 1 is
 * sound, byte 3 the level to continue at, 6+2i the lock of level i (0 is open) and 7+2i its medal.
 * Phone.start(r0) then boots the game on that save. Results are read back from the record store or
 * from the game's static fields.
 */
package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void aGroupWonWellEnoughUnlocksTheNextFour() {
		byte[] r0 = LevelTest.newGame();
		for (int i = 5; i <= 16; i++) {
			// Level i is world (i-1)/4+1, stage (i-1)%4+1, so level 5 is 2-1 and level 16 is 4-4.
			r0[6 + 2 * i] = 0; // 2-1 to 4-4 open
		}
		r0[7 + 28] = 4; // gold for 4-2 and 4-3
		r0[7 + 30] = 4;
		r0[3] = 13; // continue at 4-1
		Phone phone = Phone.start(r0).toMainMenu();
		phone.press(Phone.FIRE);
		assertTrue("intro", phone.waitFor(4, 20, 3000));
		assertTrue("loaded", phone.waitFor("levelLoaded", true, 3000));
		phone.press(Phone.FIRE, Phone.FIRE);
		assertTrue("play", phone.waitFor(4, 21, 3000));
		// 4-1's bomb makes 2 of 5: bronze, and with two golds the group opens 5-1 to 5-4
		phone.aim(26, 34).fire(70);
		assertTrue("the message on the advanced levels", phone.waitFor(4, 32, 30000));
		phone.press(Phone.FIRE);
		LevelTest.waitForResult(phone);
		r0 = Phone.record("r0");
		assertEquals("bronze for 4-1", 2, r0[7 + 26]);
		// Levels 17 to 20 are 5-1 to 5-4, the group the win should open. Level 21, 6-1, keeps its
		// lock of 1.
		for (int i = 17; i <= 20; i++) {
			assertEquals("level " + i + " locked", 0, r0[6 + 2 * i]);
		}
		assertEquals("level 21 locked", 1, r0[6 + 2 * 21]);
		assertEquals("continue at 4-2", 14, r0[3]);
	}

	@Test
	public void progressComesBackAfterARestart() {
		byte[] r0 = LevelTest.newGame();
		r0[3] = 6; // continue at 2-2
		r0[7 + 2] = 4; // gold for 1-1, silver for 1-2, bronze for 1-3
		r0[7 + 4] = 3;
		r0[7 + 6] = 2;
		for (int i = 5; i <= 8; i++) {
			r0[6 + 2 * i] = 0;
		}
		Phone phone = Phone.start(r0).toMainMenu();
		// sound off in Options, saved on the way back
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.RIGHT);
			assertTrue(phone.waitFor("cursorPos", 0, 3000));
		}
		phone.press(Phone.FIRE);
		assertTrue("options", phone.waitFor(3, 12, 3000));
		phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
		assertTrue("main menu", phone.waitFor(3, 10, 3000));
		// toMainMenu chose sound on, so the single RIGHT in Options turned it off. r0 now matches
		// what the game should have saved.
		r0[1] = 0;

		phone = Phone.start();
		assertTrue("sound prompt", phone.waitFor(0, 45, 30000));
		// The sound prompt preselects the saved setting, and cursor 1 is Off.
		assertEquals("Off preselected", 1, ((Number) phone.get("GameEngine", "menuCursor")).intValue());
		phone.press(Phone.FIRE);
		assertFalse("sound", (Boolean) phone.get("Painter", "soundEnabled"));
		phone.waitFor(3, 9, 10000);
		phone.press(Phone.FIRE);
		assertTrue("main menu", phone.waitFor(3, 10, 10000));
		assertArrayEquals("medals, unlocks, sound", r0, (byte[]) phone.get("GameEngine", "saveData"));
		assertEquals("Continue", 18, ((short[]) phone.get("GameEngine", "entryTextIds"))[21]);
		assertTrue(phone.waitFor("stateTicks", 3, 3000));
		phone.press(Phone.FIRE);
		assertTrue("intro", phone.waitFor(4, 20, 3000));
		assertEquals("continue at 2-2", 6, ((Number) phone.get("GameEngine", "currentSlot")).intValue());
	}
}
