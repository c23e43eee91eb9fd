/*
 * Paints a full-screen game canvas whose picture is chosen by two state bytes: screenState picks a
 * group of screens and subState picks one screen inside it. Some screens in group 5 also consult
 * lastState. Redrawing is driven by bits in dirtyFlags that other code sets and the paint branches
 * clear once they have drawn. Bit 5 asks for the static part of a screen, bit 6 for a text or
 * footer area, and bit 1 for a full black clear, so most frames repaint only what changes. Taps in
 * the two bottom corners are turned into key events, and hideNotify and showNotify pause sound,
 * force a full redraw on return and move two running screens to other states.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {
	/**
	 * Loaded together with the logo on the first splash screen; when bgImage is non-null, both
	 * tiles are drawn at the top, one at x 0 and one at x 200.
	 */
	private static Image bgImage = null;
	private static Image backgroundImage = null;
	private static boolean busy = false;
	private static byte codesA[] = { 3, 0, 5, 6, 2 };
	private static byte itemsSetF[] = { 3, 7, 0, 5, 6, 2 };
	private static byte codesB[] = { 3, 5, 6, 2 };
	private static byte codesC[] = { 0, 7, 4, 2 };
	private static byte codesD[] = { 1, 7, 0, 4, 2 };
	private static byte itemsSetJ[] = { 4, 7, 0, 2 };
	private static byte dirTableB[] = { 0, 7, 4, 2 };
	private static byte columnIds[] = { 11, 10, 13, 12 };
	private static byte itemsSetM[] = { 15, 8, 9, 10, 17, 16 };
	private static byte menuPathJ[] = { 18, 19, 15, 16 };
	private static byte itemsSetO[] = { 18, 20, 19, 15 };
	private static byte itemsSetP[] = { 20, 14, 15, 9, 16 };
	private static byte itemsSetQ[] = { 29, 30, 31, 32, 49, 2 };
	private static byte itemsSetR[] = { 34, 35, 33, 36, 37 };
	private static byte itemsSetS[] = { 38, 39 };
	private static byte codesE[] = { 40, 41, 42 };
	private static byte codesF[] = { 44, 43, 47, 45 };
	private static byte codesG[] = { 3, 0, 5, 6, 46 };
	private static byte menuPathS[] = { 3, 7, 0, 5, 6, 46 };
	private static byte menuPathT[] = { 0, 7, 46 };
	private static byte menuPathU[] = { 3, 0, 5, 6, 48 };
	private static byte keySetF[] = { 3, 7, 0, 5, 6, 48 };
	private static byte keySetG[] = { 0, 7, 48 };
	private static byte keySetH[] = { 50, 51, 52 };
	private static byte columnDivisor = 5;
	private static short hudLeft = 0;
	private static short bottomY = 0;
	private static short listTop = 0;
	private static short listHeight = 0;
	private static byte columnSpacing = 0;
	private static short barHeight = 0;
	private static short hudMargin = 0;
	private static short footerOffset = 0;
	/**
	 * Computed once when the class is loaded, from TextUtil.valueBetween with the bounds 5 and 50.
	 */
	private static short exitX = TextUtil.valueBetween(5, 50);
	/**
	 * Starts at -1, which matches no case in paint, so nothing is drawn until another part of the
	 * class sets a real state.
	 */
	private static byte screenState = -1;
	/**
	 * Package-visible so other classes can read or set the screen inside the current group; paint
	 * switches on it after screenState.
	 */
	static byte subState = -1;
	/**
	 * Read only by group 5, when subState is not one of its own screens, to decide which
	 * underlying screen to repaint.
	 */
	private static byte lastState = -1;
	/**
	 * Set true by hideNotify and false by showNotify.
	 */
	private static boolean paused2 = false;
	/**
	 * When false, paint sets the font and returns at once, so the canvas keeps whatever it last
	 * showed.
	 */
	private static boolean isRunning = true;
	static Random random = null;
	private static byte loadProgress = 0;
	private static short cursorX = 0;
	private static short comboCount = 0;
	static int animFrame = 0;

	private static StringBuffer textBuffer = new StringBuffer(64);
	private static String blankText = "";

	private static byte[] cellTypes = null;
	private static byte[] iconBytes = null;
	private static short[] cellCodes = null;
	private static short originX = 0;
	private static short originY = 0;
	private static short areaHeight = 0;
	private static Image frameImage = null;
	private static byte animStep = 0;
	private static byte animDelay = 0;
	private static byte lineSpacing = 0;
	private static Image bannerImage1 = null;
	private static Image bannerImage2 = null;
	private static Image bannerImage3 = null;
	private static Image iconImage = null;
	private static byte phase = 0;
	private static boolean finished2 = false;
	private static byte currentSlot = 0;
	private static byte infoX = 0;
	private static byte infoY = 0;
	// redraw request bits
	private static byte dirtyFlags = 0;
	/**
	 * Reset to 5 each time the canvas is shown again.
	 */
	private static byte blinkTimer = 0;
	/**
	 * Raw pointer position used by screens 27 and 28 of group 4, through scaledOffset, while
	 * moveState is 4.
	 */
	private int touchY = 0;
	/**
	 * In screen 9 of group 3, the values 3, 4 and 5 add the item frame at curX, curY. In screens
	 * 27 and 28 of group 4, the value 4 enables the drag check.
	 */
	private byte moveState = 0;
	private int curX = 0;
	private int curY = 0;
	/**
	 * Percentage from 0 to 100 for the bar in screen 74 of group 6: with screenWidth 240, a value
	 * of 50 gives a bar 120 pixels wide.
	 */
	private byte progressPercent = 0;
	/**
	 * Value shown in screen 75 of group 6. The first sprite appears only while count is below 9
	 * and the second, flipped, only while it is above 1, so at 9 or 1 just one of them shows.
	 */
	private byte count = 0;
	private byte countC = 0;
	/**
	 * Both scratch buffers start null and paint uses them without checks. They must be created
	 * before any screen that uses them is painted, or the exception is caught at the end of paint
	 * and the rest of that frame is not drawn.
	 */
	private static StringBuffer textBuffer2 = null;
	private static StringBuffer compareBuffer = null;
	/**
	 * Set back to 0 when screen 20 of group 4 reaches its finished footer.
	 */
	private static int helpShownCount = 0;
	private static byte itemCount;
	/**
	 * Parallel arrays indexed by currentIndex in screen 104 of group 7 (hiNames is also indexed by
	 * currentSlot in group 4). All of them need an entry at that index before the screen is
	 * painted.
	 */
	private static StringBuffer[] hiNames = null;
	private static StringBuffer[] descLines = null;
	private static byte[] hiLevels = null;
	private static byte[] hiFlags = null;
	private static int[] barValues = null;
	private static int[] barMaxValues = null;
	private static byte dirMode;
	private static byte currentIndex;
	private static byte hudMode = 0;
	private static byte currentCount = 0;
	private boolean isPlayerDead = false;
	/**
	 * Advances by one on each paint of screen 21 in group 3, and its value modulo 4 picks the
	 * trailing dots: 5 gives index 1, so "..".
	 */
	private static int dotPhase = 0;
	private static String[] dotFrames = { ".", "..", "...", "...." };
	/**
	 * Status line shown at the lower right by screens 22 and 23 of group 3.
	 */
	private static String loadingText = "";

	/**
	 * Sets the shared font, then dispatches first on screenState and then on subState. Each branch
	 * draws its screen and clears the dirtyFlags bits it has served. The whole body runs inside
	 * one try block whose handler does nothing, so a failure in any helper ends that frame's
	 * drawing quietly and the next repaint tries again.
	 */
	public final void paint(Graphics gc) {

		gc.setFont(TextUtil.font);
		try {
			if (!isRunning) {
				return;
			}
			switch (screenState) {
			case 0: {
				switch (subState) {
				case 40: {
					// The white clear runs only when bit 5 is set; the logo is then drawn on every
					// paint.
					if (0 != (dirtyFlags & 1 << 5)) {
						gc.setColor(16777215);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 5);
					}
					// On the first paint the images are loaded and nothing is drawn for that
					// frame; the logo appears on the following paint. If loading throws,
					// bannerImage1 stays null and the load is retried on the next paint.
					if (null == bannerImage1) {
						try {
							bannerImage1 = Image.createImage("/logo.png");
							bgImage = Image.createImage("/tile1.png");
							backgroundImage = Image.createImage("/tile2.png");
						} catch (Exception e) {
						}

					} else {

						gc.drawImage(bannerImage1, halfWidth, halfHeight,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				}

				case 41: {
					if (0 != (dirtyFlags & 1 << 5)) {
						gc.setColor(16777215);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 5);
					}
					// Same load-then-draw pattern as the logo: the first paint loads the image and
					// later paints draw it centred.
					if (null == bannerImage2) {
						try {
							bannerImage2 = Image.createImage("/sp.png");
						} catch (Exception e) {
						}

					} else {

						gc.drawImage(bannerImage2, halfWidth, halfHeight,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				}

				case 42: {
					if (0 != (dirtyFlags & 1 << 5)) {
						gc.setColor(16777215);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 5);
					}
					// Third splash image, again loaded on one paint and drawn from the next.
					if (null == bannerImage3) {
						try {
							bannerImage3 = Image.createImage("/ea_splash.png");
						} catch (Exception e) {
						}

					} else {

						gc.drawImage(bannerImage3, halfWidth, halfHeight,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				}

				case 43: {
					if (0 != (dirtyFlags & 1 << 5)) {

						// The black clear and the static art run only on a bit-5 redraw, and the
						// art is added only once loadProgress has reached 15.
						gc.setColor(0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						if (15 <= loadProgress) {
							drawSequence(gc, 41, frameImage, iconBytes);
							if (bgImage != null) {
								// Anchor 20 is TOP|LEFT, so each tile's top-left corner sits at
								// the given point.
								gc.drawImage(bgImage, 0, 0, 20);
								gc.drawImage(backgroundImage, 200, 0, 20);
							}
						}
						dirtyFlags &= ~(1 << 5);
					}

					// Drawn on every frame so the bar grows without a full redraw. The width is
					// loadProgress * screenWidth / 100, multiplied first so integer division keeps
					// precision: 40 percent of 240 gives 96 pixels, in a 10-pixel strip at the
					// bottom.
					gc.setColor(128, 0, 0);
					gc.fillRect(0, screenHeight - 10,
							(loadProgress * screenWidth) / 100, 10);
					break;
				}
				case 44: {
					if (bgImage != null) {
						gc.drawImage(bgImage, 0, 0, 20);
						gc.drawImage(backgroundImage, 200, 0, 20);
					}
					// drawSelectionBar returns the y where text may start, and the list is drawn 4
					// pixels below it at a quarter of the screen width.
					short textY = drawSelectionBar(gc, cellCodes.length);
					drawListItems(gc, halfWidth >> 1, textY + 4);
					break;
				}
				case 45: {
					// Screen 45 reserves one extra row in the selection bar and a band logoH tall
					// for the title string, centring the title in that band before the list.
					int logoH = spriteSize(4, 0, (byte) 3) << 1;
					if (bgImage != null) {

						gc.drawImage(bgImage, 0, 0, 20);
						gc.drawImage(backgroundImage, 200, 0, 20);
					}
					short textY = drawSelectionBar(gc, cellCodes.length + 1);
					TextUtil.drawAlignedString(gc, TextUtil.getString((short) 26), halfWidth,
							textY + 4 + (logoH >> 1), 32 | 2);
					drawListItems(gc, halfWidth >> 1, textY + 4 + logoH);

					break;
				}
				default:
					break;
				}
				break;
			}
			// Groups 1 and 2 paint nothing here.
			case 1:
			case 2: {

				break;
			}
			case 3: {
				switch (subState) {
				case 9: {
					if (bgImage != null) {
						gc.drawImage(bgImage, 0, 0, 20);
						gc.drawImage(backgroundImage, 200, 0, 20);
					}
					// Only the top bar waits for bit 5. The tiles, backdrop, cursor icon, map
					// region and sprites are redrawn on every frame because the map scrolls.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawTopBar(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawBackdrop(gc);
					drawCursorIcon(gc, halfWidth, halfHeight >> 1);
					// The map region and the sprites share the band that starts at originY and is
					// areaHeight tall. The sprites are shifted by -originX to follow the
					// horizontal scroll.
					MapRenderer.drawRegion(gc, 0, originY, screenWidth,
							areaHeight, 0, originY);
					drawSprites(gc, -originX, 0, 0, originY,
							screenWidth, areaHeight);
					if ((3 == (moveState)) || (4 == (moveState))
							|| (5 == (moveState))) {
						drawItemFrame(gc, 0, originY, screenWidth,
								areaHeight, 0, originY, curX,
								curY);

					}
					break;
				}
				case 10: {
					drawSlotPage(gc);
					break;
				}
				case 11: {
					drawFlaggedGrid(gc);
					break;
				}
				case 12: {
					drawMenuEntries(gc);
					break;
				}
				case 13: {
					drawTitleBar(gc);
					break;
				}
				case 14: {
					// A bit-5 redraw draws the header and then sets bit 6, so the text area is
					// filled in the same frame. Bit 6 on its own, for example after a scroll,
					// repaints only the text area, its rows and the scroll arrows.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 36), 4);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						TextUtil.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						drawScrollArrows(gc, TextUtil.canScrollUp(),
								TextUtil.canScrollDown(), hudLeft, bottomY);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 15: {
					paintItemList(gc);
					break;
				}
				case 16: {
					// The menu is drawn once per bit-5 request, while the header on top of it is
					// redrawn every frame.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMenuEntries(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					break;
				}
				case 17: {
					// Screens 17 and 18 share the heading and toggle button and differ only in the
					// grid drawn below, which is redrawn every frame.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 34), 4);
						drawToggleButton(gc, (byte) 0,
								(byte) 10, true, false);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawOptionGrid(gc);
					break;
				}
				case 18: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 34), 4);
						drawToggleButton(gc, (byte) 0,
								(byte) 10, true, false);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawRecordGrid(gc);
					break;
				}
				case 20: {
					// purchaseMessages comes from the parent class. Its first entry is drawn
					// right-aligned near the bottom of the list area.
					drawStringAt(purchaseMessages[0],
							(short) (screenWidth - 8), listHeight - 8);
					// Bit 5 is set just before it is tested, so screens 20 to 23 redraw their
					// header and text block on every paint, not only when asked.
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 6);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						TextUtil.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 21: {
					// A fixed activation notice followed by dots that cycle through one to four as
					// dotPhase advances each frame.
					drawStringAt(new StringBuffer()
							.append("正在通过中国移动网络激活,请耐心等待~")
							.append(dotFrames[(dotPhase++) % 4]).toString(),
							(short) (screenWidth - 8), listHeight - 8);
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 0);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						TextUtil.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 22: {
					drawStringAt(loadingText, (short) (screenWidth - 8),
							listHeight - 8);
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 2);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						TextUtil.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 23: {
					drawStringAt(loadingText, (short) (screenWidth - 8),
							listHeight - 8);
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 6);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						TextUtil.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					// Screen 23 also writes "FAIL" in white at the top-left corner over its
					// message.
					gc.setColor(16777215);
					gc.drawString("FAIL", 0, 0, 0);
					break;
				}

				case 36: {
					paintItemList(gc);
					break;
				}
				}
				break;
			}
			case 4: {
				switch (subState) {
				case 21: {
					drawScreen(gc);
					break;
				}
				case 22: {
					drawStatusLine(gc);
					break;
				}
				case 23: {
					drawDetailView(gc);
					break;
				}
				case 24: {
					drawGameOver(gc);
					break;
				}
				case 25: {
					drawMenuEntries(gc);
					break;
				}
				case 26: {
					drawTitleBar(gc);
					break;
				}
				case 27:
				case 28: {
					// The test reduces to scaledOffset(touchY) < dragH: with a sprite 20 high,
					// dragH is 10, so an offset of 6 sets bit 0 and an offset of 12 does not.
					if (4 == (moveState)) {
						int dragH = spriteSize(5, 0, (byte) 3) >> 1;
						if (originY > (originY + scaledOffset(touchY) - dragH)) {
							dirtyFlags |= 1 << 0;
						}
					}
					drawDetailView(gc);
					// The scratch buffer is emptied before each use because several screens share
					// it and it keeps text between frames.
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 53));
					TextUtil.drawAlignedString(gc, textBuffer2.toString(), halfWidth,
							originY + 4, 2);
					break;
				}
				case 29: {
					paintButtons(gc);
					break;
				}
				case 30: {
					// Screens 30 and 32 draw their base view only on a bit-5 request and call
					// restoreClip on every frame.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawDetailView(gc);
						dirtyFlags &= ~(1 << 5);
					}
					restoreClip(gc);
					break;
				}
				case 31: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawDetailView(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					drawHelpButton(gc);
					break;
				}
				case 32: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawGameOver(gc);
						dirtyFlags &= ~(1 << 5);
					}
					restoreClip(gc);
					break;
				}
				case 20: {
					if (0 != (dirtyFlags & 1 << 5)) {
						textBuffer2.delete(0, textBuffer2.length());
						// The heading depends on phase. Phase 0 gives string 39, a space and the
						// slot label; 1 gives the slot details; 2 and 4 give the extra text; 3
						// gives the stored name. Any other phase leaves it empty.
						switch (phase) {
						case 0: {
							textBuffer2.append(TextUtil.getString((short) 39));
							textBuffer2.append(" ");
							appendSlotLabel((int) currentSlot, textBuffer2);
							break;
						}
						case 1: {
							appendSlotDetails(currentSlot, textBuffer2);
							break;
						}
						case 2:

						case 4: {
							appendExtra(currentSlot, textBuffer2);
							break;
						}
						case 3: {
							textBuffer2.append(hiNames[currentSlot].toString());
							break;
						}
						default:
							break;
						}
						// The heading is fitted to the screen width in compareBuffer, with "..."
						// when it is cut, before it is drawn as the message.
						TextUtil.wrapText(textBuffer2.toString(), compareBuffer,
								screenWidth, "...");
						drawMessage(gc, compareBuffer.toString(), 0);
						// The panel fills the space between hudLeft and bottomY minus one line
						// gap.
						drawInfoPanel(gc, infoX, infoY, bottomY - hudLeft
								- lineSpacing);
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 45));
						// Centred halfway between bottomY and the screen bottom: with bottomY 280
						// and screenHeight 320, y is 300.
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32 | 2);

						dirtyFlags &= ~(1 << 5);
					}
					// Bit 6 acts only once finished2 is true. Until then the bit stays set and is
					// checked again each frame. When it acts, held keys are reset, helpShownCount
					// is zeroed, the footer is blanked and string 40 replaces string 45.
					if ((0 != (dirtyFlags & 1 << 6))) {
						if (finished2) {
							resetKeys();
							helpShownCount = 0;
							gc.setColor(0);
							gc.fillRect(0, bottomY + lineSpacing, screenWidth,
									screenHeight - bottomY - lineSpacing);
							textBuffer2.delete(0, textBuffer2.length());
							textBuffer2.append(TextUtil.getString((short) 40));
							TextUtil.drawAlignedString(gc, textBuffer2.toString(),
									halfWidth, (screenHeight + bottomY) >> 1, 32
											| 2);
							dirtyFlags &= ~(1 << 6);
						}
					}
					break;
				}

				}
				break;
			}
			case 5: {
				switch (subState) {
				case 22: {
					drawStatusLine(gc);
					break;
				}
				case 25: {
					drawMenuEntries(gc);
					break;
				}
				case 26: {
					drawTitleBar(gc);
					break;
				}
				case 31: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawDetailView(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					drawHelpButton(gc);
					break;
				}
				// For the subStates not listed above, group 5 repaints the screen recorded in
				// lastState.
				default:

				{
					switch (lastState) {
					case 1: {
						if (0 != (dirtyFlags & 1 << 5)) {
							drawMessage(gc, TextUtil.getString((short) 38), 0);
							TextUtil.drawTextAt(gc, (short) 4, listTop);
							textBuffer2.delete(0, textBuffer2.length());
							textBuffer2.append(TextUtil.getString((short) 45));
							TextUtil.drawAlignedString(gc, textBuffer2.toString(),
									halfWidth, (screenHeight + bottomY) >> 1, 32
											| 2);
							dirtyFlags &= ~(1 << 5);
						}
						// Unlike group 4, bit 6 here swaps the footer text for string 40 at once,
						// without waiting for finished2.
						if ((0 != (dirtyFlags & 1 << 6))) {
							gc.setColor(0);
							gc.fillRect(0, bottomY + lineSpacing, screenWidth,
									screenHeight - bottomY - lineSpacing);
							TextUtil.drawAlignedString(gc,
									TextUtil.getString((short) 40),
									halfWidth, (screenHeight + bottomY) >> 1, 32
											| 2);
							dirtyFlags &= ~(1 << 6);
						}
						break;
					}

					case 2:

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

					case 8:

					case 9:

					case 10:

					case 11:

					case 13:

					case 15:

					case 17:

					// These lastState values draw the detail view and hint once per bit-5 request
					// and only restore the clip on other frames.
					case 19: {
						if (0 != (dirtyFlags & 1 << 5)) {
							drawDetailView(gc);
							drawHelpHint(gc);
							dirtyFlags &= ~(1 << 5);
						}
						restoreClip(gc);
						break;
					}

					case 12:

					case 14:

					case 16:

					// These lastState values redraw the detail view and hint on every frame and do
					// not touch bit 5.
					case 18: {
						drawDetailView(gc);
						drawHelpHint(gc);

						break;
					}

					default:
						break;
					}
					break;
				}
				}
				break;
			}
			case 6: {
				switch (subState) {
				case 61: {
					drawPromptScreen(gc, TextUtil.getString((short) 75), 4);
					break;
				}
				case 62: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 77), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawOptionGrid(gc);
					break;
				}
				case 63: {
					drawInfoScreen(gc);
					break;
				}
				case 65: {
					paintBoard(gc);
					break;
				}
				case 66: {
					// The band is centred vertically. With barHeight 40, lineSpacing 4 and
					// halfHeight 160, totalH is 48 and startY is 136; rows are drawn at 136 and
					// 180, and the band from 140 to 180 is cleared every frame.
					int totalH = barHeight + (lineSpacing << 1);
					int startY = halfHeight - (totalH >> 1);
					if (0 != (dirtyFlags & 1 << 5)) {
						paintBoard(gc);
						drawRow(gc, 0, startY, screenWidth);
						drawRow(gc, 0, startY + lineSpacing + barHeight,
								screenWidth);
						dirtyFlags &= ~(1 << 5);
					}
					startY += lineSpacing;
					gc.setColor(0);
					gc.fillRect(0, startY, screenWidth, barHeight);
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 74));
					TextUtil.drawAlignedString(gc, textBuffer2.toString(), halfWidth,
							hudMargin + startY, 2);
					// The tabs sit footerOffset below the band top and the text sits hudMargin
					// below it.
					drawTabs(gc, footerOffset
							+ startY);
					drawCancelButton(gc);
					break;
				}
				case 67: {
					drawScreen(gc);
					break;
				}
				case 68: {
					drawPromptScreen(gc, TextUtil.getString((short) 75), 0);
					break;
				}
				case 69: {
					drawTitleBar(gc);
					break;
				}
				case 70: {
					paintFrame(gc);
					break;
				}
				case 71: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawInfoScreen(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					break;
				}
				case 72: {
					drawList(gc);
					break;
				}
				case 73: {
					if (0 != (dirtyFlags & 1 << 5)) {
						paintFrame(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					break;
				}
				case 74: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawInfoScreen(gc);
					}

					gc.setColor(128, 0, 0);
					// The bar sits just above bottomY, 10 pixels tall, and its width is
					// progressPercent * screenWidth / 100.
					gc.fillRect(0, bottomY - 10,
							(progressPercent * screenWidth) / 100, 10);
					break;
				}
				case 75: {
					// The band is centred like screen 66: top starts one line gap above a
					// barHeight band centred on halfHeight. Everything inside the band is redrawn
					// each frame.
					int top = halfHeight - (barHeight >> 1) - lineSpacing;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawDetailView(gc);
						drawRow(gc, 0, top, screenWidth);
						drawRow(gc, 0, top + lineSpacing + barHeight,
								screenWidth);
						dirtyFlags &= ~(1 << 5);
					}
					top += lineSpacing;
					gc.setColor(0);
					gc.fillRect(0, top, screenWidth, barHeight);
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 40));
					TextUtil.drawAlignedString(gc, textBuffer2.toString(), halfWidth,
							top + barHeight - TextUtil.getFontHeight(), 64 | 2);
					top += hudMargin;
					TextUtil.drawAlignedString(gc, TextUtil.getString((short) 135),
							halfWidth, top, 2);
					top += TextUtil.getFontHeight() << 1;
					TextUtil.drawAlignedString(gc, "=", halfWidth, top, 32 | 2);
					drawSprite(gc, 0, 3, halfWidth - 7
							- spriteSize(0, 3,
									(byte) 2), top, false, false,
							32);
					// The two sprites sit 7 pixels right of centre, one half a font height plus 3
					// above the text line and one the same distance below.
					int xc = halfWidth + 7;
					if (9 > count) {
						drawSprite(gc, 6, 8, xc, top
								- (TextUtil.getFontHeight() >> 1) - 3, false,
								false, 32);
					}

					if (1 < count) {
						drawSprite(gc, 6, 8, xc, top
								+ (TextUtil.getFontHeight() >> 1) + 3, false,
								true, 32);
					}
					// Moves right past half the sprite width plus one pixel, so the number is
					// drawn beside the sprites.
					xc += (spriteSize(6, 8,
							(byte) 2) >> 1) + 1;
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(count);

					TextUtil.drawAlignedString(gc, textBuffer2.toString(), xc,
							top, 32 | 2);
					break;
				}

				case 76: {
					if (0 != (dirtyFlags & 1 << 5)) {
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 136));
						drawMessage(gc, textBuffer2.toString(), 0);
						dirtyFlags &= ~(1 << 5);
						// count and countC are passed in the place that infoX and infoY take in
						// group 4's screen 20.
						drawInfoPanel(gc, count, countC, bottomY
								- hudLeft - lineSpacing);
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 40));
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					break;
				}
				case 77: {
					int totalH = barHeight + (lineSpacing << 1);
					int startY = halfHeight - (totalH >> 1);
					if (0 != (dirtyFlags & 1 << 5)) {
						drawScreen(gc);
						drawRow(gc, 0, startY, screenWidth);
						drawRow(gc, 0, startY + lineSpacing + barHeight,
								screenWidth);
						dirtyFlags &= ~(1 << 5);
					}
					startY += lineSpacing;
					gc.setColor(0);
					gc.fillRect(0, startY, screenWidth, barHeight);
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 86));
					TextUtil.drawAlignedString(gc, textBuffer2.toString(), halfWidth,
							hudMargin + startY, 2);
					drawTabs(gc, footerOffset
							+ startY);
					drawHelpButton(gc);
					break;
				}
				case 78: {
					drawScreen(gc);
					break;
				}
				case 79:
				case 80: {
					drawDetailView(gc);
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 53));
					TextUtil.drawAlignedString(gc, textBuffer2.toString(), halfWidth,
							originY + 4, 2);
					break;
				}
				case 81: {
					// Screens 81, 114 and -32 black out the screen once for bit 1 and clear bit 5
					// without drawing anything, leaving restoreClip to paint each frame.
					if (0 != (dirtyFlags & 1 << 1)) {
						gc.setColor(0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 1);
					}
					if (0 != (dirtyFlags & 1 << 5)) {
						dirtyFlags &= ~(1 << 5);
					}
					restoreClip(gc);
					break;
				}

				case 82: {
					if (0 != (dirtyFlags & 1 << 5)) {
						paintBoard(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawHeader(gc);
					break;
				}
				default:

				{
					break;
				}
				}
				break;
			}
			case 7: {
				switch (subState) {
				case 100: {
					drawPromptScreen(gc, TextUtil.getString((short) 152), 4);
					break;
				}
				case 101: {
					drawPromptScreen(gc, TextUtil.getString((short) 152), 4);
					break;
				}
				case 102: {
					if (0 != (dirtyFlags & 1 << 5)) {
						textBuffer2.delete(0, textBuffer2.length());
						appendModeTitle(dirMode, textBuffer2);
						drawMessage(gc, textBuffer2.toString(), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					textBuffer2.delete(0, textBuffer2.length());
					// hudMode 3 shows string 45 with a progress fraction such as "2/5" from
					// currentCount and itemCount. Every other mode shows string 164.
					switch (hudMode) {
					case 3: {
						textBuffer2.append(TextUtil.getString((short) 45))
								.append(' ').append(currentCount).append('/')
								.append(itemCount);
						break;
					}

					default: {

						textBuffer2.append(TextUtil.getString((short) 164));
						break;
					}
					}
					TextUtil.drawAlignedString(gc, textBuffer2.toString(),
							4, listTop + 4, 0);
					drawProgress(gc);
					break;
				}
				case 103: {
					paintEntryList(gc);
					break;
				}
				case 104: {
					if (0 != (dirtyFlags & 1 << 5)) {
						textBuffer2.delete(0, textBuffer2.length());
						appendModeTitle(dirMode, textBuffer2);
						drawMessage(gc, textBuffer2.toString(), 4);
						// A local copy is used so that listTop itself is unchanged. The name is
						// drawn at listTop + listHeight/8, the description at listTop +
						// listHeight/4, and the value row one font height plus 4 below that.
						short listTopCopy = listTop;
						TextUtil.wrapText(hiNames[currentIndex].toString(),
								textBuffer2, screenWidth - 8, "...");
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (listTopCopy + (listHeight >> 3)),
								32 | 2);
						listTopCopy += (listHeight >> 2);
						TextUtil.wrapText(descLines[currentIndex].toString(),
								compareBuffer, screenWidth - 8, "...");
						TextUtil.drawAlignedString(gc, compareBuffer.toString(),
								halfWidth, listTopCopy, 32 | 2);
						listTopCopy += (TextUtil.getFontHeight() + 4);
						int aValue = barValues[currentIndex];
						int bValue = barMaxValues[currentIndex];
						int baseX = halfWidth;
						int rowY = listTopCopy
								+ (spriteSize(6, 9,
										(byte) 3) >> 1);

						int cx2 = baseX;
						int cx3 = bValue;
						int cx4 = aValue;
						Graphics g3 = gc;
						// The left value moves left by twice animStep and the right one moves
						// right by animStep, so the pair spreads apart as animStep grows. Each
						// number is drawn 4 pixels past half its sprite's width.
						int leftX = cx2 - (animStep << 1);
						drawSprite(g3, 6, 9, leftX, rowY,
								false, false, 32 | 2);
						int leftTextX = leftX
								+ ((spriteSize(6, 9,
										(byte) 2) >> 1) + 4);
						TextUtil.drawAlignedString(g3,
								new StringBuffer().append("").append(cx4)
										.toString(), leftTextX, rowY,
								32);

						int rightX = cx2 + animStep;
						drawSprite(g3, 6, 10, rightX, rowY,
								false, false, 32 | 2);
						int rightTextX = rightX
								+ ((spriteSize(6, 10,
										(byte) 2) >> 1) + 4);
						TextUtil.drawAlignedString(g3,
								new StringBuffer().append("").append(cx3)
										.toString(), rightTextX, rowY,
								32);

						int iconY = listTopCopy
								+ (spriteSize(6, 9,
										(byte) 3) + 4);
						// The badge is drawn below the value row and shifted down by half of
						// animDelay.
						drawBadge(gc, hiLevels[currentIndex],
								hiFlags[currentIndex], halfWidth,
								iconY + (animDelay >> 1));
						dirtyFlags &= ~(1 << 5);
					}

					// The bottom third of the list area is cleared every frame so the tabs can be
					// redrawn over it.
					int fillTop = bottomY - (listHeight / 3);
					gc.setColor(0);
					gc.fillRect(0, fillTop, screenWidth,
							(listHeight / 3));
					// With screenHeight 320, halfHeight 160, columnDivisor 5 and lineSpacing 4,
					// the offset is 160 - 64 - 4 = 92, so with bottomY 280 the row is drawn at
					// 188.
					int lineY = bottomY - (halfHeight
							- (screenHeight / columnDivisor) - lineSpacing);
					drawRow(gc, 0, lineY, screenWidth);
					drawTabs(gc, lineY
							+ lineSpacing);
					break;
				}
				case 105: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 78), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawRecordGrid(gc);
					// While busy is set, string 78 followed by "..." is shown centred in the
					// footer.
					if (busy) {
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 78))
								.append("...");
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					break;
				}
				case 107: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 156), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawOptionGrid(gc);
					break;
				}
				case 108: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 156), 4);
						drawRow(gc, 0, listTop, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						TextUtil.drawAlignedString(gc, TextUtil.getString((short) 164),
								4, listTop + 4, 0);
						dirtyFlags &= ~(1 << 5);
					}
					drawProgress(gc);
					break;
				}
				case 109: {
					paintBackground(gc);
					break;
				}
				case 111: {
					paintButtons(gc);
					break;
				}
				case 112: {
					if (0 != (dirtyFlags & 1 << 5)) {
						textBuffer2.delete(0, textBuffer2.length());
						appendModeTitle(dirMode, textBuffer2);
						drawMessage(gc, textBuffer2.toString(), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);

					TextUtil.drawAlignedString(gc, TextUtil.getString((short) 164),
							4, listTop + 4, 4);
					drawProgress(gc);
					break;
				}
				case 113: {
					drawList(gc);
					break;
				}
				case 114: {
					if (0 != (dirtyFlags & 1 << 1)) {
						gc.setColor(0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 1);
					}
					if (0 != (dirtyFlags & 1 << 5)) {
						dirtyFlags &= ~(1 << 5);
					}
					restoreClip(gc);
					break;
				}
				case 115: {
					drawPromptScreen(gc, TextUtil.getString((short) 258), 4);
					break;
				}
				case 116: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 264), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawRecordGrid(gc);
					break;
				}
				case 117: {
					paintOptionList(gc);
					break;
				}
				case 118: {
					drawPromptScreen(gc, TextUtil.getString((short) 259), 4);
					break;
				}
				case 119: {
					paintEntryList(gc);
					break;
				}
				case 120: {
					paintTwoColumnList(gc);
					break;
				}
				case 121: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 260), 4);
						TextUtil.drawAlignedString(gc, TextUtil.getString((short) 164),
								4, listTop + 4, 0);
						dirtyFlags &= ~(1 << 5);
					}
					drawProgress(gc);
					break;
				}
				case 122:
				case 123: {
					drawList(gc);
					break;
				}
				case 124: {
					paintOptionList(gc);
					if (busy) {
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 78))
								.append("...");
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					break;
				}
				case 125: {
					if (busy) {
						textBuffer2.delete(0, textBuffer2.length());
						textBuffer2.append(TextUtil.getString((short) 78))
								.append("...");
						TextUtil.drawAlignedString(gc, textBuffer2.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					paintBackground(gc);
					break;
				}
				case 126: {
					drawTitleBar(gc);
					break;
				}

				default:
					break;
				}
				break;
			}
			case 8: {
				switch (subState) {
				// Group 8 uses negative subState values. Several of them draw a heading and a text
				// block once per bit-5 request and then leave the screen alone.
				case -16: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152), 2);
						TextUtil.drawTextAt(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -15: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152), 2);
						TextUtil.drawTextAt(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -28: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152), 4);
						TextUtil.drawTextAt(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					gc.setColor(0);
					// The lower half of the list area is cleared every frame and the menu is drawn
					// 4 pixels into it.
					gc.fillRect(0, listTop + (listHeight >> 1), screenWidth,
							listHeight >> 1);
					drawMenu(gc, listTop + (listHeight >> 1)
							+ 4);
					break;
				}
				case -29: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152), 2);
						TextUtil.drawTextAt(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -33:

				case -30:

				case -17: {
					paintProgress(gc, (short) 163);
					break;
				}

				case -12: {
					drawDetails(gc);
					break;
				}

				case -14: {
					drawList(gc);
					// Both spacings come from one sprite's size. The footer strip is two sprite
					// rows high above bottomY, the label is drawn one row above bottomY, and a
					// block two columns wide is cleared in the lower half of the list.
					short colW = spriteSize(4, 0,
							(byte) 2);
					short rows = spriteSize(4, 0,
							(byte) 3);
					short startCol = colW;
					int baseY = 0;
					gc.setColor(0);
					gc.fillRect(0, bottomY - (rows << 1), screenWidth,
							rows << 1);
					textBuffer2.delete(0, textBuffer2.length());
					textBuffer2.append(TextUtil.getString((short) 214));
					int textY = bottomY - rows;
					TextUtil.drawAlignedString(gc, textBuffer2.toString(),
							(short) (startCol << 1), (short) textY,
							32);
					gc.fillRect(0, listTop + (listHeight >> 1),
							(colW << 1), listHeight >> 1);
					// When isPlayerDead is set, the corner marks frame the footer label; otherwise
					// they sit one row into the lower half of the list.
					if (isPlayerDead) {
						drawCorners(gc, startCol, textY,
								(byte) 0);

					} else {
						drawCorners(gc, startCol,
								listTop + (listHeight >> 1)
										+ rows,
								(byte) 0);

					}
					break;
				}

				case -11: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152),
								Graphics.LEFT);
						dirtyFlags &= ~(1 << 5);
					}
					gc.setColor(0);
					gc.fillRect(0, listTop, screenWidth, screenHeight
							- listTop);
					drawHelpButton(gc);
					int topY = listTop + 2;
					TextUtil.drawTextAt(gc, (short) 4, (short) topY);
					// The y is topY plus a quarter of the space left after the scroll height and
					// the item rows, plus the scroll height minus 4. With screenHeight 320, topY
					// 42, a scroll height of 100 and 5 items 20 apart: (320 - 42 - 100 - 100) / 4
					// is 19, so y is 42 + 19 + 96 = 157.
					drawItemList(gc, 4, topY
							+ (((screenHeight - topY - TextUtil.getMaxScroll()
									- cellTypes.length * columnSpacing) >> 1) >> 1)
							+ TextUtil.getMaxScroll() - 4);
					break;
				}
				case -13:
				case -36:

				case -25:

				case -27:

				case -23: {
					drawList(gc);
					break;
				}
				case -37:

				{
					paintProgress(gc, (short) 163);
					break;
				}
				case -35:
				case -34: {
					paintProgress(gc, (short) 164);
					break;
				}

				case -20: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, TextUtil.getString((short) 152), 2);
						TextUtil.drawTextAt(gc, (short) 4, (short) (listTop + 4));
						drawCancelButton(gc);
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -24: {
					drawDetails(gc);
					break;
				}

				case -21: {
					paintActionButtons(gc);
					break;
				}
				case -22: {
					paintActionButtons(gc);
					break;
				}
				case -32: {
					if (0 != (dirtyFlags & 1 << 1)) {
						gc.setColor(0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 1);
					}
					// When hasModeBits reports set bits, bit 5 is dropped and consumeFlag returns
					// the new flag byte.
					if (hasModeBits(dirtyFlags)) {
						dirtyFlags &= ~(1 << 5);
						dirtyFlags = consumeFlag(dirtyFlags);
					}
					restoreClip(gc);
					break;
				}

				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	public final void keyPressed(int key) {
		super.keyPressed(key);
	}

	public final void keyReleased(int key) {
		super.keyReleased(key);
	}

	// Taps in the bottom corners act as the left and right soft keys.
	protected final void pointerPressed(int px, int py) {

		// Bounds are exclusive. A tap at (30, 300) sends key -6 and one at (200, 290) sends -7,
		// while x 55, x 120 or any y up to 280 sends nothing.
		if (px > 0 && px < 55 && py > 280) {
			this.keyPressed(-6);
		} else if (px > 185 && px < 240 && py > 280) {
			this.keyPressed(-7);
		}
	}

	protected final void pointerReleased(int px, int py) {

		// Uses the same zones as pointerPressed, so a press and a release in one corner pair up.
		// Releasing outside the zone where the press began sends no release.
		if (px > 0 && px < 55 && py > 280) {
			this.keyReleased(-6);

		} else if (px > 185 && px < 240 && py > 280) {
			this.keyReleased(-7);
		}
	}

	protected final void hideNotify() {
		// Marks the canvas as paused and stops any sound while it is hidden.
		paused2 = true;
		Painter.stopSound();

	}

	protected final void showNotify() {
		paused2 = false;
		// Setting all eight bits, which makes the byte -1, requests every redraw path, since the
		// display may have been overwritten while hidden.
		dirtyFlags |= 0xff;
		blinkTimer = 5;
		// Keys held when the canvas was hidden would otherwise stay recorded as pressed.
		resetKeys();
		// Two running screens are moved on return: screen 21 of group 4 becomes 22 and screen 67
		// of group 6 becomes 77. Each case returns at once, so at most one change is made.
		if (4 == (screenState) && 21 == (subState)) {
			changeState((byte) 4, (byte) 22);
			return;
		}
		if (6 == (screenState) && 67 == (subState)) {
			changeState((byte) 6, (byte) 77);
			return;
		}

	}

}
