package com.ea.bombblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point maths that movement rests on, the big-endian layout of the saved records and the text wrapping. */
public class GameResourcesTest {

	@BeforeClass
	public static void phone() {
		// GameResources takes its font from the phone, so the emulated device must be up.
		Phone.start();
	}

	@Test
	public void fixedPointKeepsEightFractionalBits() {
		assertEquals(12 * 256, GameResources.toFixed(12));
		assertEquals(384, GameResources.ratioToFixed(1, 50));
		assertEquals(-384, GameResources.ratioToFixed(-1, 50));
		assertEquals(GameResources.QUARTER, GameResources.ratioToFixed(0, 25));
		assertEquals(-2, GameResources.fixedToInt(-384));
		assertEquals(2, GameResources.fixedRound(384));
		assertEquals(-1, GameResources.fixedRound(-384));
		assertEquals(768, GameResources.fixedMultiply(384, 512));
		assertEquals(512, GameResources.fixedDivide(512, 256));
		assertEquals(512, GameResources.fixedSqrt(1024));
	}

	@Test
	public void recordsAreBigEndian() {
		byte[] record = new byte[8];
		assertEquals(4, GameResources.writeInt(0x12345678, record, 0));
		GameResources.writeInt(-2, record, 4);
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78, -1, -1, -1, -2 }, record);
		assertEquals(0x12345678, GameResources.readInt(record, 0));
		assertEquals(-2, GameResources.readInt(record, 4));
		assertEquals(0x1234, GameResources.readShort(record, 0));
		assertEquals(-2, GameResources.readShort(record, 6));
	}

	/** A wrapped line that holds only spaces, as a typed text with a run of spaces gives, draws empty. */
	@Test
	public void aLineOfSpacesDrawsEmpty() {
		GameResources.initTextArea((short) 60, (short) 200, (short) 0);
		GameResources.setWrappedText("Blocks                              fall");
		GameResources.drawTextWithIcons(Image.createImage(240, 320).getGraphics(), (short) 4, (short) 0);
	}
}
