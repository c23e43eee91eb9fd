/*
 * Turns key input and command codes into changes of game state, with all of that state held in
 * static and instance fields. moveSprite moves a fixed-point position in quarter steps that speed
 * up while a key is held, keeps it inside 0..centerX and 0..centerY, and sets bits in dirtyFlags
 * when it nears the area edges. dispatchCommand maps a command byte to a changeState call, and
 * pushes the current list position first where a later peekStackKind must return to it. The
 * remaining helpers step the list selection (selectedIndex2 and scrollOffset) or the five-column
 * grid cursor (selectedItem, collisionFlag and pageStart), and most of them play sound 1.
 */
package com.ea.bombblocks;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {
	
	private static Image backgroundImage = null;
	private static byte[] codesA = new byte[]{(byte) 3, (byte) 0, (byte) 5, (byte) 6, (byte) 2};
	private static byte[] codesC = new byte[]{(byte) 0, (byte) 7, (byte) 4, (byte) 2};
	private static byte[] dirTableB = new byte[]{(byte) 0, (byte) 7, (byte) 4, (byte) 2};

	private static byte[] columnIds = new byte[]{(byte) 11, (byte) 10, (byte) 13, (byte) 12};
	private static byte[] itemsSetM = new byte[]{(byte) 15, (byte) 8, (byte) 9, (byte) 10, (byte) 17, (byte) 16};
	private static byte[] menuPathJ = new byte[]{(byte) 18, (byte) 19, (byte) 15, (byte) 16};
	private static byte[] itemsSetO = new byte[]{(byte) 18, (byte) 20, (byte) 19, (byte) 15};
	private static byte[] itemsSetP = new byte[]{(byte) 20, (byte) 14, (byte) 15, (byte) 9, (byte) 16};
	private static byte[] itemsSetQ = new byte[]{(byte) 29, (byte) 30, (byte) 31, (byte) 32, (byte) 49, (byte) 2};
	private static byte entryCount2 = (byte) 0;
	private static byte fireDelay = (byte) 0;
	private static byte screenState = (byte) -1;
	static byte subState = (byte) -1;
	private static String blankText = "";
	private static byte[] levelData = null;
	private static byte selectedIndex2 = (byte) 0;
	private static byte scrollOffset = (byte) 0;

	private static byte[] cellTypes = null;
	private static byte cursorPos = (byte) 0;
	private static short[] cellCodes = null;
	private static byte selectedItem = (byte) 0;
	private static byte collisionFlag = (byte) 0;
	private static byte pageStart = (byte) 0;
	/**
	 * Upper bounds for touchX and touchY; moveSprite clamps the position into 0..centerX and
	 * 0..centerY after every step.
	 */
	static short centerX = GameResources.toFixed(12);
	static short centerY = GameResources.toFixed(14);
	private static short originX = (short) 0;
	private static short originY = (short) 0;
	private static short areaWidth = (short) 0;
	private static byte phase = (byte) 0;
	private static byte currentSlot = (byte) 0;
	private static byte cursorRow = (byte) 0;
	/**
	 * moveSprite sets bit 1 when the position is near the top edge and bit 32 when it is near the
	 * left or right edge; it never clears either bit.
	 */
	private static byte dirtyFlags = (byte) 0;
	private int touchX = 0;
	private int touchY = 0;
	/**
	 * Counts calls since the last fresh direction press, and moveSprite picks the held-key step
	 * size from it.
	 */
	private int moveCount = 0;
	/**
	 * 0 moves the position freely, 1 swings animSpeed back and forth, and 3 to 7 swallow direction
	 * and fire keys without acting on them.
	 */
	private byte moveState = (byte) 0;
	private byte animSpeed = (byte) 0;
	private byte dirZ = (byte) 0;
	private byte countA = (byte) 0;
	private byte count = 0;
	private byte countC = (byte) 0;
	private static boolean finished3 = false;
	private static byte pieceCount = (byte) 0;
	/**
	 * Only the first pieceCount entries are read; command 8 counts how many hold 16 and how many
	 * hold 17.
	 */
	private static byte[] itemTypes = new byte[60];
	private boolean isTouchHeld;
	private byte savedState;
	private static boolean isParticleActive = false;
	private static int[] hiScores = null;
	private static byte[] hiLevels = null;
	private static byte[] hiFlags = null;
	private static byte dirMode;
	private static byte currentIndex;
	private static byte[] listData = null;
	private static boolean isDebug = false;

	/**
	 * i is a fresh press and moves the position one quarter at once, resetting the hold count; i2
	 * is the held key and adds a step that grows with moveCount.
	 */
	private final boolean moveSprite(int i, int i2) {
		boolean isHandled = false;
		int oldTouchY = touchY;
		int oldTouchX = touchX;
		switch (moveState) {
			case (byte) 0:
				if (i == 1 || i == 2 || i == 4 || i == 8) {
					moveCount = 0;
					switch (i) {
						case (byte) 1:
							touchX -= GameResources.QUARTER;
							break;
						case (byte) 2:
							touchX += GameResources.QUARTER;
							break;
						case (byte) 4:
							touchY -= GameResources.QUARTER;
							break;
						case (byte) 8:
							touchY += GameResources.QUARTER;
							break;
						default:
							break;
					}
					isHandled = true;
				}
				// a held key speeds up the longer it is held
				int i3 = 0;
				// moveCount is read before it is incremented, so steps run 0 for the first four
				// held calls, QUARTER while it is 4 or 5, HALF from 6 to 10, then ONE.
				if (moveCount > 10) {
					i3 = GameResources.ONE;
				} else {
					if (moveCount > 5) {
						i3 = GameResources.HALF;
					} else {
						if (moveCount > 3) {
							i3 = GameResources.QUARTER;
						}
					}
				}
				switch (i2) {
					case (byte) 1:
						touchX -= i3;
						break;
					case (byte) 2:
						touchX += i3;
						break;
					case (byte) 4:
						touchY -= i3;
						break;
					case (byte) 8:
						touchY += i3;
						break;
					default:
						break;
				}
				moveCount++;
				if (touchY > centerY) {
					touchY = centerY;
				}
				if (touchY < 0) {
					touchY = 0;
				}
				if (touchX < 0) {
					touchX = 0;
				}
				if (touchX > centerX) {
					touchX = centerX;
				}
				// Fire only starts the swing when cursorRow is positive; it begins at 0 and rises
				// by 5 per call.
				if (i == 16) {
					if (0 < cursorRow) {
						moveState = (byte) 1;
						animSpeed = (byte) 0;
						dirZ = (byte) 5;
						isTouchHeld = false;
						isHandled = true;
						break;
					}
				}
				break;
			case (byte) 1:
				// Any fresh key press, or a held value of -1, ends the swing with state 2.
				if (-1 != i) {
					moveState = (byte) 2;
					isHandled = true;
					break;
				}
				switch (i2) {
					case (byte) -1:
						moveState = (byte) 2;
						break;
					case (byte) 16:
						moveState = (byte) 1;
						animSpeed += dirZ;
						// The value bounces inside 0..100: from 95, adding 5 gives 100, which
						// fails the test, so dirZ becomes -5; on the way down, 5 - 5 = 0 flips it
						// back to +5.
						if (100 > animSpeed && 0 < animSpeed) {
							break;
						}
						dirZ = (byte) (-dirZ);
						break;
					default:
						break;
				}
				break;
			case (byte) 3:
			case (byte) 4:
			case (byte) 5:
			case (byte) 6:
			case (byte) 7:
				if (i == 1 || i == 2 || i == 4 || i == 8 || 16 == i) {
					isHandled = true;
					break;
				}
				break;
			default:
				break;
		}
		// flag the areas that need redrawing when the position leaves the visible bounds
		int i4 = tableValue(5, 0, (byte) 3) >> 1;
		// originY cancels on both sides, so this is true when the scaled y offset of the new or
		// old position is below half of tableValue(5, 0, 3).
		if (originY > originY + scaledOffset(touchY) - i4
				|| originY > originY + scaledOffset(oldTouchY) - i4) {
			dirtyFlags = (byte) (dirtyFlags | 1);
		}
		int scaledOffset = originX + scaledOffset(touchX);
		int scaledOffset2 = originX + scaledOffset(oldTouchX);
		short tableValue = tableValue(4, 0, (byte) 2);
		// The old position is tested as well as the new one, so leaving the edge margin also sets
		// bit 32, not only entering it.
		if (originX > scaledOffset - tableValue || originX + areaWidth - tableValue < scaledOffset
				|| originX > scaledOffset2 - tableValue
				|| originX + areaWidth - tableValue < scaledOffset2) {
			dirtyFlags |= 32;
		}
		return isHandled;
	}

	/**
	 * Returns true for every listed code, including 41, which changes nothing; unlisted codes such
	 * as 21 to 28 and 47 return false and leave the state as it was.
	 */
	private final boolean dispatchCommand(byte b) {
		boolean isHandled = false;
		byte countSixteen = 0;
		byte countSeventeen = 0;
		switch (b) {
			case (byte) 0:
				switch (phase) {
					case (byte) 2:
					case (byte) 4:
						playTransition("d", currentSlot);
						break;
					case (byte) 3:
						showSlot(currentSlot);
						break;
					default:
						break;
				}
				changeState((byte) 4, (byte) 20);
				isHandled = true;
				break;
			case (byte) 1:
				// Moves to the next slot only when currentSlot is below 40 and that slot is not
				// yet filled; either way the command counts as handled.
				if (40 > currentSlot && !isSlotFilled(currentSlot + 1)) {
					setSelection((byte) 0, (byte) (currentSlot + 1), levelTileX(currentSlot + 1),
							levelTileY(currentSlot + 1));
					changeState((byte) 4, (byte) 20);
				}
				isHandled = true;
				break;
			case (byte) 2:
				if (22 == subState) {
					showPrimary((byte) 3, (byte) 10);
					changeState(screenState, (byte) 31);
				} else {
					// Slot records sit 41 bytes apart in levelData, and the int at the start of
					// the record is looked up in listData to choose state 29 or state 10.
					if (24 == subState && 2 == phase
							&& false == containsEntry(listData, GameResources
									.readInt(levelData, currentSlot * 41))) {
						changeState((byte) 4, (byte) 29);
					} else {
						changeState((byte) 3, (byte) 10);
					}
				}
				isHandled = true;
				break;
			case (byte) 3:
				changeState(screenState, (byte) 21);
				isHandled = true;
				break;
			case (byte) 4:
				switch (phase) {
					case (byte) 0:
						changeState((byte) 3, (byte) 11);
						break;
					case (byte) 1:
						changeState((byte) 3, (byte) 17);
						break;
					case (byte) 2:
						if (false == containsEntry(listData, GameResources
								.readInt(levelData, currentSlot * 41))) {
							changeState((byte) 4, (byte) 29);
						} else {
							changeState((byte) 3, (byte) 18);
						}
						break;
					case (byte) 4:
						changeState((byte) 7, peekStackKind());
						break;
					default:
						break;
				}
				isHandled = true;
				break;
			case (byte) 5:
				// The list position is saved here so that a later peekStackKind, as used by
				// commands 12 and 48, can return to this screen.
				pushStack(subState, selectedIndex2, scrollOffset);
				changeState(screenState, (byte) 25);
				isHandled = true;
				break;
			case (byte) 6:
				pushStack(subState, selectedIndex2, scrollOffset);
				changeState(screenState, (byte) 26);
				isHandled = true;
				break;
			case (byte) 7:
				if (24 == subState) {
					loadBackground(savedState);
				}
				changeState(screenState, (byte) 27);
				isHandled = true;
				break;
			case (byte) 8:
				countSixteen = 0;
				countSeventeen = 0;
				for (int i = 0; i < pieceCount; i++) {
					if (16 == itemTypes[i]) {
						countSixteen++;
					} else {
						if (17 == itemTypes[i]) {
							countSeventeen++;
						}
					}
				}
				// Each of type 16 and type 17 must appear exactly twice or not at all; counts of 2
				// and 0 go to state 75, while counts of 1 and 2 show string 145 and go to state
				// 81.
				if ((0 < countSixteen && 2 != countSixteen)
						|| (0 < countSeventeen && 2 != countSeventeen)) {
					pushStack(subState, selectedIndex2, scrollOffset);
					showSecondary(GameResources.getString((short) 145), (byte) 6,
							peekStackKind());
					changeState((byte) 6, (byte) 81);
				} else {
					changeState((byte) 6, (byte) 75);
				}
				isHandled = true;
				break;
			case (byte) 9:
				changeState((byte) 6, (byte) 63);
				isHandled = true;
				break;
			case (byte) 10:
				changeState((byte) 6, (byte) 62);
				isHandled = true;
				break;
			case (byte) 11:
				changeState((byte) 6, (byte) 65);
				// These counters are reset only after changeState has already run for state 65.
				countA = (byte) 0;
				count = (byte) 1;
				countC = (byte) 0;
				pieceCount = (byte) 0;
				finished3 = false;
				isHandled = true;
				break;
			case (byte) 12:
				if (isParticleActive) {
					isParticleActive = false;
					changeState((byte) 7, peekStackKind());
				} else {
					changeState((byte) 3, (byte) 10);
				}
				isHandled = true;
				break;
			case (byte) 13:
				changeState((byte) 6, (byte) 70);
				isHandled = true;
				break;
			case (byte) 14:
				changeState((byte) 6, (byte) 75);
				isHandled = true;
				break;
			case (byte) 15:
				changeState((byte) 6, (byte) 65);
				isHandled = true;
				break;
			case (byte) 16:
				if (true == finished3) {
					changeState((byte) 6, (byte) 82);
				} else {
					changeState((byte) 6, (byte) 61);
				}
				isHandled = true;
				break;
			case (byte) 17:
				changeState((byte) 6, (byte) 69);
				isHandled = true;
				break;
			case (byte) 18:
				changeState((byte) 6, (byte) 67);
				isHandled = true;
				break;
			case (byte) 19:
				changeState((byte) 6, (byte) 75);
				isHandled = true;
				break;
			case (byte) 20:
				changeState((byte) 6, (byte) 79);
				isHandled = true;
				break;
			case (byte) 29:
				changeState((byte) 7, (byte) 101);
				isHandled = true;
				break;
			case (byte) 30:
				changeState((byte) 7, (byte) 115);
				isHandled = true;
				break;
			case (byte) 31:
				changeState((byte) 7, (byte) 118);
				isHandled = true;
				break;
			case (byte) 32:
				changeState((byte) 7, (byte) 120);
				isHandled = true;
				break;
			case (byte) 33:
				dirMode = (byte) 3;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case (byte) 34:
				dirMode = (byte) 0;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case (byte) 35:
				dirMode = (byte) 1;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case (byte) 36:
				changeState((byte) 7, (byte) 122);
				isHandled = true;
				break;
			case (byte) 37:
				changeState((byte) 7, (byte) 123);
				isHandled = true;
				break;
			case (byte) 38:
				changeState((byte) 7, (byte) 116);
				isHandled = true;
				break;
			case (byte) 39:
				changeState((byte) 7, (byte) 117);
				isHandled = true;
				break;
			case (byte) 40:
				changeState((byte) 7, (byte) 119);
				isHandled = true;
				break;
			case (byte) 41:
				isHandled = true;
				break;
			case (byte) 42:
				changeState((byte) 7, (byte) 107);
				isHandled = true;
				break;
			case (byte) 43:
				changeState((byte) 7, (byte) 105);
				isHandled = true;
				break;
			case (byte) 44:
				// hiLevels and hiFlags at currentIndex become the two coordinate arguments of the
				// selection.
				setSelection((byte) 3, currentIndex, hiLevels[currentIndex], hiFlags[currentIndex]);
				changeState((byte) 4, (byte) 20);
				isHandled = true;
				break;
			case (byte) 45:
				changeState((byte) 7, (byte) 103);
				isHandled = true;
				break;
			case (byte) 46:
				if (22 == subState) {
					showPrimary((byte) 7, (byte) 104);
					changeState((byte) 4, (byte) 31);
				} else {
					// When isDebug is true, the listData check is skipped and state 104 is always
					// chosen.
					if (!isDebug && false == containsEntry(listData, hiScores[currentIndex])) {
						changeState((byte) 7, (byte) 111);
					} else {
						changeState((byte) 7, (byte) 104);
					}
				}
				isHandled = true;
				break;
			case (byte) 48:
				if (22 == subState) {
					showPrimary((byte) 7, peekStackKind());
					changeState((byte) 4, (byte) 31);
				} else {
					changeState((byte) 7, peekStackKind());
				}
				isHandled = true;
				break;
			case (byte) 49:
				pushStack(subState, selectedIndex2, scrollOffset);
				changeState((byte) 7, (byte) 126);
				isHandled = true;
				break;
			case (byte) 50:
				changeState((byte) 8, (byte) -12);
				isHandled = true;
				break;
			case (byte) 51:
				changeState((byte) 8, (byte) -21);
				isHandled = true;
				break;
			case (byte) 52:
				changeState((byte) 8, (byte) -33);
				isHandled = true;
				break;
			default:
				break;
		}
		return isHandled;
	}

	private static void startLoadingA() {
		// cursorPos is set, and the sound played, only when it is 0, so a repeat call while it is
		// non-zero does nothing.
		if (0 == cursorPos) {
			cursorPos = (byte) 3;
			Painter.playSound((byte) 1, false);
		}
	}

	private static void startLoadingB() {
		if (0 == cursorPos) {
			cursorPos = (byte) 2;
			Painter.playSound((byte) 1, false);
		}
	}

	/**
	 * fireDelay acts as the number of visible rows: with fireDelay 4 and scrollOffset 0, moving
	 * from 3 to 4 gives 4 >= 4, so scrollOffset becomes 1; past the last cell it wraps to 0 and
	 * resets the scroll.
	 */
	private static void nextItem() {
		if (cellTypes.length - 1 > selectedIndex2) {
			selectedIndex2 = (byte) (selectedIndex2 + 1);
			if (selectedIndex2 >= scrollOffset + fireDelay) {
				scrollOffset = (byte) (selectedIndex2 - fireDelay + 1);
			}
		} else {
			selectedIndex2 = (byte) 0;
			scrollOffset = (byte) 0;
		}
		Painter.playSound((byte) 1, false);
	}

	private static void previousItem() {
		if (0 < selectedIndex2) {
			selectedIndex2 = (byte) (selectedIndex2 - 1);
			if (selectedIndex2 < scrollOffset) {
				scrollOffset = selectedIndex2;
			}
		} else {
			// Wrapping to the last cell scrolls so that it is the bottom visible row: with 10
			// cells and fireDelay 4, the selection is 9 and scrollOffset is 6, while a 3-cell list
			// gives -1, which is clamped to 0.
			selectedIndex2 = (byte) (cellTypes.length - 1);
			scrollOffset = (byte) (selectedIndex2 - fireDelay + 1);
			if (0 > scrollOffset) {
				scrollOffset = (byte) 0;
			}
		}
		Painter.playSound((byte) 1, false);
	}

	/**
	 * Wraps over cellCodes instead of cellTypes, with no scrolling and no sound.
	 */
	private static void nextIndex() {
		if (cellCodes.length - 1 > selectedIndex2) {
			selectedIndex2 = (byte) (selectedIndex2 + 1);
		} else {
			selectedIndex2 = (byte) 0;
		}
	}

	private static void previousIndex() {
		if (0 < selectedIndex2) {
			selectedIndex2 = (byte) (selectedIndex2 - 1);
		} else {
			selectedIndex2 = (byte) (cellCodes.length - 1);
		}
	}

	private static void resetCursor() {
		// Puts the grid cursor on the first cell of the first row and shows the first page.
		selectedItem = (byte) 0;
		collisionFlag = (byte) 0;
		pageStart = (byte) 0;
	}

	// moves the cursor in a grid five cells wide, wrapping within a row
	private final boolean handleCursorKey(int key) {
		switch (key) {
			case 1:
				// Left wraps inside the row: cell 5, which is column 0, becomes cell 9.
				if (0 < selectedItem % 5) {
					selectedItem = (byte) (selectedItem - 1);
				} else {
					selectedItem = (byte) (selectedItem + 4);
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 2:
				if (4 > selectedItem % 5) {
					selectedItem = (byte) (selectedItem + 1);
				} else {
					selectedItem = (byte) (selectedItem - 4);
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 4:
				if (5 <= selectedItem) {
					selectedItem = (byte) (selectedItem - 5);
					// collisionFlag follows the row of selectedItem, and pageStart is the first
					// visible row of a five-row window.
					collisionFlag = (byte) (collisionFlag - 1);
				}
				if (pageStart > collisionFlag) {
					pageStart = collisionFlag;
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 8:
				// Down stops at row entryCount2 - 1; reaching row 5 while pageStart is 0 sets
				// pageStart to 1 so that row stays visible.
				if (entryCount2 - 1 > collisionFlag) {
					selectedItem = (byte) (selectedItem + 5);
					collisionFlag = (byte) (collisionFlag + 1);
				}
				if (pageStart + 5 <= collisionFlag) {
					pageStart = (byte) ((collisionFlag - 5) + 1);
				}
				Painter.playSound((byte) 1, false);
				return true;
			default:
		}
		// Keys other than 1, 2, 4 and 8 play no sound and report that they were not handled.
		return false;
	}
}
