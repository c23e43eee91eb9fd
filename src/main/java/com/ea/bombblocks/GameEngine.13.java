/*
 * Draws a board editor screen: a grid of placed pieces, a cursor and a strip of selectable
 * category cells. It also turns the placed pieces into a compact saved record. Pieces live in
 * parallel static arrays indexed 0 to pieceCount-1. sortPieces puts them in row-major order so
 * that runSaveStep can encode each one as a gap from the previous piece. Two separate snapshots of
 * the UnitBattle arrays and the cursor (backupState with saveCursor and restoreState, and saveMark
 * with restoreMark) let the board be rewound. Small fixed-layout byte records hold int entries in
 * a ring of 40 slots and are created blank when nothing is stored.
 */
package com.ea.bombblocks;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable
{
  private static Image image = null;

  private static String[] langCodes = {"en", "fr", "de", "es", "it"};

  private static byte[][] itemGroups = 
		{
			{ 9 },
			{ 5, 6, 8, 7 },
			{ 16, 17 },
			{ 10, 11 },
			{ 23, 29, 30 },
			{ 15, 18, 19 },
			{ 32, 31, 14 },
			{ 33, 20 }
		};
  
  /**
   * Written as byte 0 of the level record by runSaveStep.
   */
  private static byte selectedIndex = -1;
  
  private static byte[] mainOptions = {3, 7, 0, 5, 6, 2};
  
  private static byte[] mainOptionsShort = {3, 5, 6, 2};
  private static byte[] pauseOptions = {1, 7, 0, 4, 2};
  private static byte[] pauseOptionsShort = {0, 7, 4, 2};
  private static byte[] settingOptions = {15, 8, 9, 10, 17, 16};
  private static byte[] extraOptions = {44, 43, 47, 45};
  private static byte[] mainOptionsAlt = {3, 7, 0, 5, 6, 46};
  private static byte[] pauseOptionsAlt = {0, 7, 46};
  private static byte[] mainOptionsShortExtra = {3, 0, 5, 6, 48};
  private static byte[] mainOptionsExtra = {3, 7, 0, 5, 6, 48};
  private static byte[] pauseOptionsExtra = {0, 7, 48};
  private static byte[] choiceOptions = {50, 51, 52};
  private static short[] categoryTitleIds = {98, 97, 91, 92, 93, 94, 95, 96};
  
  private static String currentText = "";
  
  private static int[] counters = new int[5];
  /**
   * Per save slot, 24 bytes: byte 0 holds flags, where bit 1 means the slot is used. Bytes 1 and 2
   * hold the two counts, byte 7 the name length and the name starts at byte 8. runSaveStep scans
   * 50 slots.
   */
  private static byte[] slotTable = null;
  
  static short rowSpan = GameResources.toFixed(12);
  
  private static short originX = 0;
  private static short originY = 0;
  private static short areaWidth = 0;
  private static short areaHeight = 0;
  private static byte cellWidth = 0;
  private static byte cellHeight = 0;
  private static byte cursorRow = 0;
  private static byte cursorCol = 0;
  /**
   * Bit 0x20 asks paintFrame to draw the title once, and bit 1 asks paintBoard to draw the top
   * info bar.
   */
  private static byte redrawFlags = 0;
  private int touchX = 0;
  private int touchY = 0;
  private byte dragState = 0;
  private byte animSpeed = 0;
  /**
   * Bytes 0 to 2 hold header values and byte 3 the number of encoded pieces; gap and type bytes
   * follow from offset 4, and keyCount holds the length used.
   */
  private byte[] levelBuffer = null;
  private int keyCount = 0;
  private byte slotFlags = 0;
  private byte count = 0;
  private byte countC = 0;
  private static boolean finished3 = false;
  private static byte mode = 0;
  private static byte cursorSprite = 0;
  private static byte cursorFrame = 0;
  private static boolean cursorActive = false;
  private static byte pieceCount = 0;
  /**
   * Parallel piece arrays of 60 entries each. Any reordering must move all five together, as
   * swapPieces does.
   */
  private static byte[] itemTypes = new byte[60];
  private static short[] itemXs = new short[60];
  private static short[] itemYs = new short[60];
  private static short[] itemWidths = new short[60];
  private static short[] itemHeights = new short[60];
  private static byte[][] categoryCells = new byte[8][5];
  private static byte attributeIndex = 0;
  /**
   * For each category, selects how its cells are drawn: 0 for simple kinds, 1 for board item
   * sprites, anything else for frames of sprite set 2. attributeCounts gives each category's cell
   * total.
   */
  private static byte[] attributeFlags = new byte[8];
  private static byte[] attributeCounts = new byte[8];
  private static byte attributeMode = 0;
  private static byte attributeLevel = 0;
  private static byte attributeStep = 0;
  private static StringBuffer textBuffer = null;
  private static StringBuffer compareBuffer = null;
  private boolean isTouchDragging;
  private int savedX;
  private int savedY;
  private byte savedDir;
  private byte savedRow;
  private byte savedCol;
  /**
   * Filled by backupState and sized 60, so unitCount must not exceed 60.
   */
  private static byte[] backupTypes = new byte[60];
  private static byte[] backupCooldowns = new byte[60];
  private static byte[] backupStates = new byte[60];
  private static short[] backupCells = new short[UnitBattle.cellCount];
  private int lastFrameTime;
  private int frameStart;
  private byte frameSkip;
  private byte frameFlags;
  /**
   * Second snapshot, filled by saveMark and kept separate from the backup arrays.
   */
  private static byte[] markTypes = new byte[60];
  private static byte[] markCooldowns = new byte[60];
  private static byte[] markStates = new byte[60];
  private static short[] markCells = new short[UnitBattle.cellCount];
  private static StringBuffer[] textLines = null;
  /**
   * Ring record layout shared by loadRecords, addRecordEntry and containsEntry. Byte 0 is the used
   * count and byte countIndex is the next slot to overwrite once the ring is full. Entries start
   * at headerOffset, each entrySize bytes long: a 4-byte int, then a type byte at flagOffset.
   */
  private static byte maxEntries = 40;
  private static String tagText = "t";
  private static byte countIndex = 1;
  private static byte headerOffset = 2;
  private static byte flagOffset = 4;
  private static byte entrySize = 5;
  /**
   * The settings record uses the same 2-byte header and 5-byte entries, stored under tag sepTag.
   */
  private static String sepTag = "s";
  private static byte dataOffset = 2;
  private static byte entrySize2 = 5;

private final void paintFrame(Graphics g) {
	if (0 != (0x20 & redrawFlags)) {
		drawTitle(g, GameResources.getString((short) 79), 4);
		// Clearing bit 0x20 after drawing stops the title being redrawn every frame until the bit
		// is set again.
		redrawFlags = (byte) (redrawFlags & 0xffffffdf);
	}

	clearListArea(g);
	drawFlaggedGrid(g);
}

private final void paintBoard(Graphics g) {
	drawBackdrop(g);

	g.setColor(0x8f8f8f);

	// Vertical lines are drawn every cellWidth pixels and horizontal ones every cellHeight, both
	// offset by the board origin.
	for (int drawX = 0; drawX < areaWidth; drawX += cellWidth) {
		g.drawLine(originX + drawX, originY, originX + drawX, originY + areaHeight);
	}

	for (int drawY = 0; drawY < areaHeight; drawY += cellHeight) {
		g.drawLine(originX, originY + drawY, originX + areaWidth, originY + drawY);
	}

	for (byte i = 0; i < pieceCount; i++) {
		// Types 0, 33, 35, 36 and 37 are single frames of sprite set 9 at the scaled piece
		// position. Every other type goes through drawPiece, clipped to the board area.
		switch (itemTypes[i]) {
		case 0:
			drawSprite(g, 9, 2, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 33:
			drawSprite(g, 9, 0, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 35:
			drawSprite(g, 9, 1, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 36:
			drawSprite(g, 9, 15, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 37:
			drawSprite(g, 9, 3, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		default:
			drawPiece(g, originX, originY, areaWidth, areaHeight, originX, originY, itemTypes[i], itemXs[i], itemYs[i], 0);
		}
	}

	// Modes 1 and 3 draw the held sprite under a marker and edge arrows. Mode 2 draws only the
	// marker, with its two frames swapped relative to modes 1 and 3 for the same cursorActive
	// value.
	switch (mode) {
	case 1:
		drawSprite(g, cursorSprite, cursorFrame, originX + scaledOffset(touchX), originY + scaledOffset(touchY), false, false, 0);

		int cursorX = originX + scaledOffset(touchX);
		int cursorY = originY + scaledOffset(touchY);

		if (false == cursorActive) {
			drawSprite(g, 6, 0, cursorX, cursorY, false, false, 0);
		} else {
			drawSprite(g, 6, 1, cursorX, cursorY, false, false, 0);
		}

		drawEdgeArrows(g, cursorX, cursorY);
		break;
	case 2:
		cursorX = originX + scaledOffset(touchX);
		cursorY = originY + scaledOffset(touchY);

		if (false == cursorActive) {
			drawSprite(g, 6, 1, cursorX, cursorY, false, false, 0);
		} else {
			drawSprite(g, 6, 0, cursorX, cursorY, false, false, 0);
		}
		break;
	case 3:
		drawSprite(g, cursorSprite, cursorFrame, originX + scaledOffset(touchX), originY + scaledOffset(touchY), false, false, 0);

		cursorX = originX + scaledOffset(touchX);
		cursorY = originY + scaledOffset(touchY);

		if (false == cursorActive) {
			drawSprite(g, 6, 0, cursorX, cursorY, false, false, 0);
		} else {
			drawSprite(g, 6, 1, cursorX, cursorY, false, false, 0);
		}

		drawEdgeArrows(g, cursorX, cursorY);
	}

	if (0 != (1 & redrawFlags)) {
		// The bar fills the screen height not used by the board. In mode 0 it is enlarged to fit a
		// cell row plus three text lines; for example, cellHeight 16 and font height 12 give at
		// least 52.
		short barHeight = (short) (Painter.screenHeight - areaHeight);

		if (0 == mode && barHeight < cellHeight + 3 * GameResources.getFontHeight()) {
			barHeight = (short) (cellHeight + 3 * GameResources.getFontHeight());
		}

		g.setColor(0);
		g.fillRect(0, 0, Painter.screenWidth, barHeight);

		if (0 == mode) {
			textBuffer.delete(0, textBuffer.length());

			if (0 == attributeFlags[attributeMode]) {
				textBuffer.append(GameResources.getString((short) 80));
			} else {
				textBuffer.append(GameResources.getString((short) 87));
			}

			GameResources.drawAlignedString(g, textBuffer.toString(), 4, 0, 17);

			drawSprite(g, 6, 6, 4, (short) (0 + GameResources.getFontHeight()), false, false, 0);
		} else {
			textBuffer.delete(0, textBuffer.length());
			switch (mode) {
			case 1:
				textBuffer.append(GameResources.getString((short) 88));
				break;
			case 2:
				textBuffer.append(GameResources.getString((short) 89));
				break;
			case 3:
				textBuffer.append(GameResources.getString((short) 90));
			}

			GameResources.drawAlignedString(g, textBuffer.toString(), 4, 0, 17);

			drawSprite(g, 6, 7, 4, (short) (0 + GameResources.getFontHeight()), false, false, 0);
		}

		// The text row sits at the board top or three font lines down, whichever is nearer the top
		// of the screen.
		short textY = (short) Math.min(originY, 3 * GameResources.getFontHeight());

		switch (mode) {
		case 0:
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString(getCellY(attributeMode, attributeLevel)));

			GameResources.drawAlignedString(g, textBuffer.toString(), Painter.halfWidth, textY, 0x40 | 0x2);

			// left edge of the centred row of five cells
			short rowX = (short) (Painter.halfWidth
					- ((short) ((tableValue(6, 4, (byte) 2) << 1) + 5 * cellWidth + 12) >> 1));

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString(categoryTitleIds[attributeMode]));

			// The arrow is shown only when an earlier category exists. The flipped arrow below it
			// appears only when attributeIndex leaves a later category.
			if (0 < attributeMode) {
				drawSprite(g, 6, 5, rowX, textY, false, false, 0);
			}

			if (attributeIndex - 1 > attributeMode) {
				drawSprite(g, 6, 5, rowX, textY + cellHeight, false, true, 64);
			}

			short cellX = (short) (rowX + (tableValue(6, 4, (byte) 2) + 2));

			// At most five cells are shown, starting at attributeStep. For example, 8 cells with
			// step 3 shows cells 3 to 7; the limit never passes attributeCounts.
			int limit = attributeCounts[attributeMode];

			if (attributeStep + 5 < limit) {
				limit = attributeStep + 5;
			}

			for (int i = attributeStep; i < limit; i++) {
				if (0 == attributeFlags[attributeMode]) {
					switch (getCellKind(attributeMode, i)) {
					case 0:
						drawSprite(g, 6, 13, cellX, textY, false, false, 0);
						break;
					case 1:
						drawSprite(g, 6, 17, cellX, textY, false, false, 0);
						break;
					case 2:
						drawSprite(g, 6, 14, cellX, textY, false, false, 0);
						break;
					case 3:
						drawSprite(g, 6, 15, cellX, textY, false, false, 0);
						break;
					case 4:
						drawSprite(g, 6, 16, cellX, textY, false, false, 0);
					}
				} else if (1 == attributeFlags[attributeMode]) {
					switch (getCellKind(attributeMode, i)) {
					case 0:
						drawSprite(g, 9, 2, cellX, textY, false, false, 0);
						break;
					case 35:
						drawSprite(g, 9, 1, cellX, textY, false, false, 0);
						break;
					case 36:
						drawSprite(g, 9, 15, cellX, textY, false, false, 0);
						break;
					case 37:
						drawSprite(g, 9, 3, cellX, textY, false, false, 0);
					}
				} else if (33 == getCellKind(attributeMode, i)) {
					drawSprite(g, 9, 0, cellX, textY, false, false, 0);
				} else {
					drawSprite(g, 2, getCellKind(attributeMode, i), cellX, textY, false, false, 0);
				}

				// The marker is drawn after the cell so it sits on top of the selected level.
				if (i == attributeLevel) {
					drawSprite(g, 6, 0, cellX, textY, false, false, 0);
				}

				cellX += cellWidth + 2;
			}

			break;
		case 1:
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString((short) 133));

			GameResources.drawAlignedString(g, textBuffer.toString(), (short) (Painter.screenWidth - 4), 0, 4);

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString(getCellY(attributeMode, attributeLevel)));

			GameResources.drawAlignedString(g, textBuffer.toString(), Painter.halfWidth, textY, 0x40 | 0x2);

			break;
		case 2:
			if (true == cursorActive) {
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(GameResources.getString((short) 131));

				GameResources.drawAlignedString(g, textBuffer.toString(), Painter.screenWidth - 4, 0, 4);

				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(GameResources.getString((short) 132));

				GameResources.drawAlignedString(g, textBuffer.toString(), Painter.screenWidth - 4,
						0 + GameResources.getFontHeight(), 4);
			}
			break;
		case 3:
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString((short) 133));

			GameResources.drawAlignedString(g, textBuffer.toString(), Painter.screenWidth - 4, 0, 4);

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(GameResources.getString((short) 134));

			GameResources.drawAlignedString(g, textBuffer.toString(), Painter.screenWidth - 4,
					0 + GameResources.getFontHeight(), 4);
		}
	}

	if (0 == mode) {
		drawSoftKeys(g, (byte) 6, (byte) 7, false, false);
	} else {
		drawSoftKeys(g, (byte) 6, (byte) 6, false, false);
	}

	drawCancelButton(g);
}

/**
 * In cellTable, column 0 of a row is the cell kind and column 1 is a text id passed to getString.
 * The row is picked by the category's flag and its stored cell index.
 */
private final short getCellKind(int mapIndex, int cellIndex) {
	return cellTable[attributeFlags[mapIndex]][categoryCells[mapIndex][cellIndex]][0];
}

private final short getCellY(int mapIndex, int cellIndex) {
	return cellTable[attributeFlags[mapIndex]][categoryCells[mapIndex][cellIndex]][1];
}

/**
 * Saves the cursor cell and copies unitCount entries of each unit array plus all cellData.
 * restoreState also needs saveCursor to have run, or it puts back stale touch position and
 * direction.
 */
private final void backupState() {
	savedRow = cursorRow;
	savedCol = cursorCol;

	System.arraycopy(UnitBattle.unitType, 0, backupTypes, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitCooldown, 0, backupCooldowns, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitState, 0, backupStates, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.cellData, 0, backupCells, 0, UnitBattle.cellCount);
}

private final void saveCursor() {
	savedX = touchX;
	savedY = touchY;
	savedDir = animSpeed;
}

/**
 * Restores both saved parts and sets isTouchDragging. loadUnitFlags runs for each unit only after
 * the copies, so it reads the restored arrays.
 */
private final void restoreState() {
	isTouchDragging = true;
	touchX = savedX;
	touchY = savedY;
	animSpeed = savedDir;

	cursorRow = savedRow;
	cursorCol = savedCol;

	System.arraycopy(backupTypes, 0, UnitBattle.unitType, 0, UnitBattle.unitCount);
	System.arraycopy(backupCooldowns, 0, UnitBattle.unitCooldown, 0, UnitBattle.unitCount);
	System.arraycopy(backupStates, 0, UnitBattle.unitState, 0, UnitBattle.unitCount);
	System.arraycopy(backupCells, 0, UnitBattle.cellData, 0, UnitBattle.cellCount);

	for (byte i = 0; i < UnitBattle.unitCount; i++) {
		UnitBattle.loadUnitFlags(i);
	}
}

/**
 * The cursor is kept in frameSkip, frameFlags, lastFrameTime and frameStart; restoreMark reads
 * exactly these fields back.
 */
private final void saveMark() {
	frameSkip = cursorRow;
	frameFlags = cursorCol;
	lastFrameTime = touchX;
	frameStart = touchY;

	System.arraycopy(UnitBattle.unitType, 0, markTypes, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitCooldown, 0, markCooldowns, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitState, 0, markStates, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.cellData, 0, markCells, 0, UnitBattle.cellCount);
}

private final void restoreMark() {
	touchX = lastFrameTime;
	touchY = frameStart;

	cursorRow = frameSkip;
	cursorCol = frameFlags;
	// Unlike restoreState, this also resets dragState.
	dragState = 0;

	System.arraycopy(markTypes, 0, UnitBattle.unitType, 0, UnitBattle.unitCount);
	System.arraycopy(markCooldowns, 0, UnitBattle.unitCooldown, 0, UnitBattle.unitCount);
	System.arraycopy(markStates, 0, UnitBattle.unitState, 0, UnitBattle.unitCount);
	System.arraycopy(markCells, 0, UnitBattle.cellData, 0, UnitBattle.cellCount);

	for (byte i = 0; i < UnitBattle.unitCount; i++) {
		UnitBattle.loadUnitFlags(i);
	}
}

private static void swapPieces(byte i, byte j) {
	// The guard is needed because XOR-swapping an element with itself sets it to zero. The
	// coordinates are swapped with swapShorts instead.
	if (i != j) {
		itemTypes[i] ^= itemTypes[j];
		itemTypes[j] ^= itemTypes[i];
		itemTypes[i] ^= itemTypes[j];

		GameResources.swapShorts(itemXs, i, j);
		GameResources.swapShorts(itemYs, i, j);
		GameResources.swapShorts(itemWidths, i, j);
		GameResources.swapShorts(itemHeights, i, j);
	}
}

// quicksort over the pieces, keyed by the given coordinate array
private final void sortRange(short[] array, byte low, byte high) {
	if (high > low) {
		// The pivot is the value at low. Moving that piece to high lets the loop partition low to
		// high-1; the pivot then lands at j+1, with every value not above it placed before it.
		// Trace for y values 5,3,7: the first swap gives 7,3,5; 3 moves to the front, giving
		// 3,7,5; the final swap gives 3,5,7 with split at 1.
		short pivot = array[low];

		swapPieces(low, high);

		byte j = (byte) (low - 1);

		for (byte i = low; i < high; i++) {
			if (array[i] <= pivot) {
				swapPieces(++j, i);
			}
		}

		swapPieces(high, (byte) (j + 1));

		byte split = (byte) (j + 1);

		// Recursion stops once a side is empty or holds a single piece, that is when high is not
		// above low. Byte indices are enough for 60 pieces.
		sortRange(array, low, (byte) (split - 1));
		sortRange(array, (byte) (split + 1), high);
	}
}

private final void sortPieces() {
	byte i = 0;
	byte j = 0;

	// Sorts all pieces by y, then each run of equal y by x. With no pieces, both steps do nothing.
	sortRange(itemYs, (byte) 0, (byte) (pieceCount - 1));

	while (pieceCount > i) {
		// j stops at the last index whose y equals itemYs[i].
		for (j = i; pieceCount > j + 1 && itemYs[j + 1] == itemYs[i]; j++)
			;

		sortRange(itemXs, i, j);

		i = (byte) (j + 1);
	}
}

/**
 * Runs one step per call. The caller passes the returned state back (0, 20, 50, 80, 90) until it
 * gets 100. An unknown state, or an exception in step 90, returns 0. arg is the save slot number.
 */
private final byte runSaveStep(byte state, byte arg) {
	switch (state) {
	case 0:
		levelBuffer[0] = selectedIndex;
		levelBuffer[1] = count;
		levelBuffer[2] = countC;

		return 20;
	case 20:
		sortPieces();

		return 50;
	case 50: {
		byte pieceTotal = 0;

		int i = 0;
		int pos = 4;

		// The start point for the next gap: one cell past the previous encoded piece, beginning at
		// the origin.
		short baseX = 0;
		short baseY = 0;

		for (short index = 0; pieceCount > index; index++) {
			i = itemXs[index] - baseX;

			int dy = itemYs[index] - baseY;
			short sum2;

			// gap to the previous piece, in cells
			if (0 == dy) {
				sum2 = GameResources.fixedToInt(GameResources.fixedMultiplyInt(i, GameResources.toFixed(4), (byte) 1));
			} else if (0 < dy) {
				sum2 = (short) (GameResources.fixedToInt(
						GameResources.fixedMultiplyInt(GameResources.toFixed(12) - baseX + itemXs[index], GameResources.toFixed(4), (byte) 1))
						+ GameResources.fixedToInt(
								GameResources.fixedMultiplyInt(dy - GameResources.QUARTER, GameResources.toFixed(4), (byte) 1)) * 48);
			} else {
				// After the ascending y sort only pieces with negative y, which come first, can
				// land here. They are skipped and do not move the base.
				continue;
			}

			// a gap is stored as one or two bytes with the high bit set
			if (0 < sum2) {
				// Gaps above 127 take two bytes of 7 bits each, high part first: 300 becomes 0x82
				// then 0xAC. A zero gap writes nothing, so adjacent pieces are just consecutive
				// type bytes.
				if (127 < sum2) {
					levelBuffer[pos++] = (byte) ((sum2 >> 7) | 128);
				}

				levelBuffer[pos++] = (byte) ((sum2 & 127) | 128);
			}

			levelBuffer[pos++] = itemTypes[index];

			// Setting base one cell (ONE) past this piece gives a piece directly to its right on
			// the same row a gap of zero.
			baseX = (short) (itemXs[index] + GameResources.ONE);
			baseY = itemYs[index];

			pieceTotal++;
		}

		levelBuffer[3] = pieceTotal;

		// The encoded length, which step 80 passes to writeRecord.
		keyCount = pos;

		return 80;
	}
	case 80:
		Painter.writeRecord(levelBuffer, keyCount, "u", arg);

		return 90;
	case 90:
		try {
			int i2 = arg * 24;
			// The slot entry starts at arg times 24, and the used bit is set before the name is
			// chosen.
			slotTable[i2] = (byte) (slotFlags | 1);
			slotTable[i2 + 1] = count;
			slotTable[i2 + 2] = countC;

			textBuffer.delete(0, textBuffer.length());
			GameResources.appendBoxText(textBuffer, GameResources.getActiveBox());

			if (0 < textBuffer.length()) {
				// append a number until the name differs from every used slot
				int suffix = 0;

				boolean appended = false;
				int i3 = textBuffer.length();

				// On a match, any earlier suffix is cut back to i3 and the next number is
				// appended. Setting i1 to -1 restarts the scan at slot 0. Example: name "A" with
				// slots "A" and "A0" in use becomes "A0", the rescan then gives "A1", and the next
				// rescan finds no match.
				for (int i1 = 0; i1 < 50; i1++) {
					if (0 != (slotTable[i1 * 24] & 1)) {
						compareBuffer.delete(0, compareBuffer.length());

						appendDescription(i1, compareBuffer);

						// Comparing lengths first skips building strings for names that cannot
						// match.
						if (compareBuffer.length() == textBuffer.length()) {
							if (compareBuffer.toString().equals(textBuffer.toString())) {
								if (appended) {
									textBuffer.delete(i3, textBuffer.length());
								}

								textBuffer.append(suffix);

								appended = true;
								i1 = -1;

								suffix++;
							}
						}
					}
				}

				// copyString's returned length is kept in byte 7; an empty name stores length 0.
				slotTable[i2 + 7] = (byte) copyString(textBuffer.toString(), slotTable, i2 + 8);
			} else {
				slotTable[i2 + 7] = 0;
			}

			// The whole slot table is saved, not only this slot.
			Painter.saveRecord(slotTable, "r", 1);

			finished3 = false;

			return 100;
		} catch (Exception exception) {
			break;
		}
	default:
		break;
	}

	return 0;
}

/**
 * Reads the stored record, or returns a zeroed 202-byte array (2 + 40 × 5) with count 0 and ring
 * position 0.
 */
private static byte[] loadRecords(int slot) {
	byte[] records = null;

	if (null == (records = Painter.readRecord(tagText, slot))) {
		records = new byte[headerOffset + maxEntries * entrySize];
	}

	return records;
}

/**
 * Only types 1 and -1 are recorded; other types leave the array unchanged. Below 40 entries a new
 * entry is appended at the count. After that it overwrites the slot at the ring index; for
 * example, index 39 is written and then wraps to 0. Nothing is written to storage here.
 */
private static void addRecordEntry(byte[] records, int value, byte type) {
	if (1 == type || -1 == type) {
		byte used = records[0];

		if (maxEntries > used) {
			int offset = headerOffset + used * entrySize;

			GameResources.writeInt(value, records, offset);

			records[offset + flagOffset] = type;
			records[0]++;
		} else {
			// full: overwrite the oldest entry in ring order
			byte next = records[countIndex];
			int offset = headerOffset + next * entrySize;

			GameResources.writeInt(value, records, offset);

			records[offset + flagOffset] = type;
			records[countIndex]++;
			records[countIndex] %= maxEntries;
		}
	}
}

/**
 * A linear scan over the used entries that compares only the int, ignoring the type byte. An empty
 * record returns false.
 */
private static boolean containsEntry(byte[] records, int value) {
	byte entryCount = records[0];
	int offset = headerOffset;

	for (int i = 0; i < entryCount; i++) {
		if (GameResources.readInt(records, offset) == value) {
			return true;
		}

		offset += entrySize;
	}

	return false;
}

/**
 * Same as loadRecords, but under sepTag with dataOffset and entrySize2, giving 202 bytes when
 * nothing is stored.
 */
private static byte[] loadSettings(int slot) {
	byte[] records = null;

	if (null == (records = Painter.readRecord(sepTag, slot))) {
		records = new byte[dataOffset + maxEntries * entrySize2];
	}

	return records;
}

} // class GameEngine
