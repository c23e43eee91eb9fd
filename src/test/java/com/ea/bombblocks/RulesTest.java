package com.ea.bombblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules under the jobs where a slip would not show at once. */
public class RulesTest {

	private static void assertUnlocked(byte[] r0, int group, boolean unlocked) {
		for (int i = 4 * group - 3; i <= 4 * group; i++) {
			assertEquals("level " + i + " locked", unlocked ? 0 : 1, r0[6 + 2 * i]);
		}
	}

	/** Silver needs two thirds of the target rounded up, bronze half rounded down, gold all. */
	@Test
	public void medalThresholds() throws Exception {
		Phone.start();
		Method silver = Class.forName("com.ea.bombblocks.GameEngine", true,
				MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
				.getDeclaredMethod("threeStarThreshold", int.class);
		silver.setAccessible(true);
		// the targets lvl.dat's levels use
		int[] targets = { 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		int[] silvers = { 2, 3, 4, 4, 5, 6, 6, 7, 8 };
		for (int i = 0; i < targets.length; i++) {
			assertEquals("silver for " + targets[i], silvers[i],
					((Number) silver.invoke(null, targets[i])).intValue());
		}
	}

	/**
	 * A new best medal opens the next group of four when its group has two golds, three silvers
	 * or better, or four bronzes or better.
	 */
	@Test
	public void unlockRule() {
		byte[] r0 = LevelTest.newGame();
		r0[7 + 4] = 3; // silver for 1-2, bronze for 1-4
		r0[7 + 8] = 2;
		Phone phone = LevelTest.play(Phone.start(r0).toMainMenu(), 1);
		phone.aim(LevelTest.BOMB_X, LevelTest.BOMB_Y).fire(70);
		LevelTest.waitForResult(phone);
		// gold, silver, bronze: one gold, two silvers or better, three bronzes or better
		assertUnlocked(Phone.record("r0"), 2, false);
		// 1-3: its bomb makes 5 of 8, and the second shot goes wide: bronze
		for (int i = 0; i < 2; i++) {
			phone.press(Phone.LEFT);
			assertTrue(phone.waitFor("cursorPos", 0, 3000));
		}
		phone.press(Phone.FIRE);
		assertTrue("level select", phone.waitFor(3, 11, 3000));
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("intro", phone.waitFor(4, 20, 3000));
		assertTrue("loaded", phone.waitFor("levelLoaded", true, 3000));
		phone.press(Phone.FIRE);
		assertTrue("play", phone.waitFor(4, 21, 3000));
		phone.aim(34, 42).fire(70).fire(50);
		LevelTest.waitForResult(phone);
		r0 = Phone.record("r0");
		assertEquals("bronze for 1-3", 2, r0[7 + 6]);
		// gold, silver, bronze, bronze: four bronzes or better
		assertUnlocked(r0, 2, true);
		assertUnlocked(r0, 3, false);

		r0 = LevelTest.newGame();
		r0[7 + 4] = 3; // silver for 1-2 and 1-3
		r0[7 + 6] = 3;
		phone = LevelTest.play(Phone.start(r0).toMainMenu(), 1);
		phone.aim(LevelTest.BOMB_X, LevelTest.BOMB_Y).fire(70);
		LevelTest.waitForResult(phone);
		// gold, silver, silver: three silvers or better
		assertUnlocked(Phone.record("r0"), 2, true);
	}

	/** The crosshair moves a quarter cell a press, faster when held, and never off the board. */
	@Test
	public void crosshairStaysOnTheBoard() {
		Phone phone = LevelTest.play(Phone.start(null).toMainMenu(), 2);
		// the board of 1-2 is 12 by 14 cells; the crosshair starts at its centre
		assertEquals(6 * 256, ((Number) phone.game("touchX")).intValue());
		phone.hold(Phone.LEFT, 2000);
		assertEquals(0, ((Number) phone.game("touchX")).intValue());
		phone.press(Phone.RIGHT);
		assertEquals(64, ((Number) phone.game("touchX")).intValue());
		phone.hold(Phone.RIGHT, 2500);
		assertEquals(12 * 256, ((Number) phone.game("touchX")).intValue());
		phone.hold(Phone.UP, 2000);
		assertEquals(0, ((Number) phone.game("touchY")).intValue());
		phone.hold(Phone.DOWN, 3000);
		assertEquals(14 * 256, ((Number) phone.game("touchY")).intValue());
	}
}
