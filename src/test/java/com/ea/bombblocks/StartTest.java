package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheMainMenuWithItsEntries() {
		Phone phone = Phone.start();
		// splash screens, then loading, then the sound prompt (0/45)
		assertTrue("sound prompt", phone.waitFor(0, 45, 30000));
		phone.press(Phone.FIRE);
		// the title (3/9) waits for a key before the main menu (3/10)
		assertTrue("title", phone.waitFor(3, 9, 10000));
		phone.press(Phone.FIRE);
		assertTrue("main menu", phone.waitFor(3, 10, 10000));
		byte[] entries = (byte[]) phone.get("GameEngine", "menuEntries");
		// Start, Select level, Online, Options, Help, About, Exit
		assertArrayEquals(new byte[] { 21, 22, 24, 25, 26, 27, 28 }, entries);
	}
}
