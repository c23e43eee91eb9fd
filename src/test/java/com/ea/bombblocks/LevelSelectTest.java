package com.ea.bombblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

	private static int level(Phone phone) {
		return ((Number) phone.get("GameEngine", "selectedLevel")).intValue();
	}

	@Test
	public void theCursorOpensUnlockedLevelsAndTheSequenceUnlocksTheRest() {
		Phone phone = Phone.start(null).toMainMenu();
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertTrue("level select", phone.waitFor(3, 11, 3000));
		// a new game starts on the tutorial; below it the rows of four levels
		assertEquals(0, level(phone));
		phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(2, level(phone));
		phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals("left wraps within the row", 4, level(phone));
		phone.press(Phone.DOWN);
		assertEquals(8, level(phone));
		// level 8 is locked: fire does nothing
		phone.press(Phone.FIRE);
		assertEquals(11, phone.subState());
		// * # * # unlocks every level, and level 8 opens its intro
		phone.press(42, 35, 42, 35);
		byte[] save = (byte[]) phone.get("GameEngine", "saveData");
		for (int i = 1; i <= 40; i++) {
			assertEquals("level " + i + " locked flag", 0, save[6 + 2 * i]);
		}
		phone.press(Phone.FIRE);
		assertTrue("level intro", phone.waitFor(4, 20, 3000));
		assertEquals(8, ((Number) phone.get("GameEngine", "currentSlot")).intValue());
	}
}
