package com.ea.bombblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

	private static int step(Phone phone) {
		return ((Number) phone.get("GameEngine", "tutorialStep")).intValue();
	}

	@Test
	public void pagesAndPracticeShotsLeadToContinue() {
		Phone phone = Phone.start(null).toMainMenu();
		// Start opens the tutorial while no level has been reached
		phone.press(Phone.FIRE);
		assertTrue("tutorial", phone.waitFor(5, 21, 3000));
		assertTrue("loaded", phone.waitFor("levelLoaded", true, 3000));
		// the centre key steps through the pages up to the first practice shot
		for (int i = 2; i <= 12; i++) {
			phone.press(Phone.FIRE);
			assertEquals(i, step(phone));
		}
		// a shot that misses the target repeats the page
		phone.fire(15);
		assertTrue("page repeated", phone.waitFor("tutorialStep", 11, 20000));
		phone.press(Phone.FIRE);
		// the four targets (in quarter cells), each hit hard enough
		phone.aim(8, 8).fire(15);
		assertTrue("first target", phone.waitFor("tutorialStep", 13, 20000));
		phone.press(Phone.FIRE);
		phone.aim(23, 17).fire(55);
		assertTrue("second target", phone.waitFor("tutorialStep", 15, 20000));
		phone.press(Phone.FIRE);
		phone.aim(8, 42).fire(40);
		assertTrue("third target", phone.waitFor("tutorialStep", 17, 20000));
		phone.press(Phone.FIRE);
		phone.aim(38, 36).fire(60);
		assertTrue("fourth target", phone.waitFor("tutorialStep", 19, 20000));
		// the last page marks the tutorial done
		phone.press(Phone.FIRE);
		assertTrue("main menu", phone.waitFor(3, 10, 3000));
		assertEquals(1, Phone.record("r0")[3]);
		short[] labels = (short[]) phone.get("GameEngine", "entryTextIds");
		assertEquals("Continue", 18, labels[21]);
	}
}
