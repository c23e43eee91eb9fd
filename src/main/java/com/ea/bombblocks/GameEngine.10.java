/*
 * Holds the game's shared static state and the drawing helpers for its screens. That state
 * includes save slots and phase locks in one byte array, sprite frames drawn with anchoring and
 * clipping, packed background layouts, dialog boxes, a two-button menu and text-entry forms.
 * Nearly every method reads or writes the static fields, so the sprite tables, images, saveData
 * and text buffer must be loaded before any drawing or slot call. Drawing funnels through
 * drawClipped into drawTile, which trims a frame against the clip and passes the source rectangle
 * to Painter.drawImageClipped.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {
  private static Image backgroundImage = null;
  private static boolean paused = false;
  /**
   * One flag per tile id 0..37; updateLockedCells rebuilds it so that tiles of every group after
   * the current phase are blocked.
   */
  private static boolean[] blockedTiles = new boolean[38];
  /**
   * Tile ids grouped by phase index; every id listed here must stay below 38 to fit blockedTiles.
   */
  private static byte[][] tileGroups = {
    { 9 }, { 5, 6, 8, 7 }, { 16, 17 }, { 10, 11 }, { 23, 29, 30 }, { 15, 18, 19 }, {
      32, 31, 14
    }, {
      33, 20
    }
  };
  private static byte[] codesA = { 3, 0, 5, 6, 2 };
  private static byte[] codesB = { 3, 5, 6, 2 };
  private static byte[] codesC = { 0, 7, 4, 2 };
  private static byte[] codesD = { 1, 7, 0, 4, 2 };
  private static byte[] codesE = { 40, 41, 42 };
  private static byte[] codesF = { 44, 43, 47, 45 };
  private static byte[] codesG = { 3, 0, 5, 6, 46 };
  private static short[] codeSetE = { 231, 230, 233 };
  private static short[] codeSetF = { 248, 250, 251, 252, 253, 233 };
  private static short[] codeSetG = { 255, 254 };
  private static byte baseY = 17;
  private static short buttonGap = 0;
  private static short listTop = 0;
  private static short listHeight = 0;
  private static short barHeight = 0;
  private static boolean alive = false;
  private static boolean finished = false;
  private static Thread gameThread = null;
  private static Thread loopThread = null;
  static Random random = null;
  /**
   * Byte 4 holds the phase; from byte 6 each slot takes two bytes, a filled flag (1) followed by a
   * value in 0..4.
   */
  private static byte[] saveData = null;
  private static byte[] itemData = null;
  private static byte[] levelData = null;
  private static byte focusedButton = 0;
  private static byte[] iconBytes = null;
  /**
   * Fixed-point centre; setPosition keeps UnitBattle's cell limits one HALF below it.
   */
  static short centerX = GameResources.toFixed(12);
  static short centerY = GameResources.toFixed(14);
  private static Image frameImage = null;
  private static byte lineSpacing = 0;
  /**
   * Per sprite set, four shorts per frame: source x, source y, width and height, as drawTile reads
   * them.
   */
  private static short[][] spriteFrames = null;
  private static Image[] spriteImages = null;
  private static Image buttonImage = null;
  /**
   * Sprite slot arrays of at least 64 entries; a negative enemyX marks a free slot that
   * drawSprites skips.
   */
  private static short[] enemyX = null;
  private static short[] enemyY = null;
  private static short[] enemyVx = null;
  private static short[] enemyVy = null;
  private static short[] enemyHp = null;
  /**
   * Number of sprite slots drawSprites scans; clearSprites resets it to zero.
   */
  private static short frameTimer = 0;
  private static byte infoX = 0;
  private static byte difficulty = 0;
  private static byte cursorRow = 0;
  private static byte cursorCol = 0;
  private static byte menuPrevious = -1;
  private static byte menuNext = -1;
  private static short bonusX = 0;
  private static short bonusY = 0;
  /**
   * Bit flags: initLevel raises bit 1, and bit 0x20 asks drawList or drawDetails to redraw their
   * message once.
   */
  private static byte dirtyFlags = 0;
  private static byte blinkTimer = 0;
  private int touchX = 0;
  private int touchY = 0;
  private byte moveState = 0;
  private static byte bufferRows = 20;
  private static byte entryStride = 8;
  /**
   * bufferRows entries of entryStride bytes each; clearing an entry's first byte empties it.
   */
  private static byte[] bufferCells = null;
  private static byte entryCount = 0;
  private static StringBuffer textBuffer2 = null;
  private static short bossTimer;
  private static short bossScore;
  private boolean isTouchHeld;
  private boolean isTouchDragging;

  private final void initLevel() {
    cursorCol = 0;
    cursorRow = infoX;
    difficulty = 1;
    touchX = GameResources.fixedMultiply(centerX, GameResources.HALF);
    touchY = GameResources.fixedMultiply(centerY, GameResources.HALF);
    moveState = 0;
    // Sprites and the entry buffer are cleared before UnitBattle rebuilds the board, so nothing
    // from the previous level survives.
    clearSprites();
    clearBuffer();
    UnitBattle.isBattleOver();
    finished = false;
    UnitBattle.initBoard();
    isTouchHeld = false;
    isTouchDragging = false;
    resetKeys();
    dirtyFlags = (byte) (dirtyFlags | 1);
  }

  private static void setPosition(short aValue, short aValue2) {
    centerX = aValue;
    centerY = aValue2;
    // Cell limits must follow the centre, so centerX and centerY should change only through here.
    UnitBattle.cellMaxX = (short) (centerX - GameResources.HALF);
    UnitBattle.cellMaxY = (short) (centerY - GameResources.HALF);
  }

  private static void clearSprites() {
    for (int i = 0; i < 64; i++) {
      enemyX[i] = -1;
    }
    frameTimer = 0;
  }

  private static void clearBuffer() {
    int x = 0;
    // Only the first byte of each entry is zeroed; bufferCells needs at least
    // (bufferRows-1)*entryStride+1 bytes.
    for (int i = 0; i < bufferRows; i++) {
      bufferCells[x] = 0;
      x += entryStride;
    }
    entryCount = 0;
  }

  /**
   * Rounds 2n/3 up for non-negative n: n=4 gives 8/3=2 plus 1 for the remainder, so 3, while n=3
   * gives exactly 2; results above 127 wrap in the byte cast.
   */
  private static byte toPackedCount(int aValue) {
    int p = (aValue << 1) / 3;
    if (0 < aValue % 3) {
      p++;
    }
    return (byte) p;
  }

  /**
   * Creates the loop thread at most once and returns false while loopThread is set; alive is
   * raised before start so it is already true when the thread begins.
   */
  private boolean startThread() {
    if (null == loopThread) {
      alive = true;
      loopThread = new Thread(this);
      loopThread.start();
      return true;
    }
    return false;
  }

  private static boolean isSlotFilled(int aSlot) {
    // Only the exact value 1 counts as filled.
    if (1 == saveData[6 + aSlot * 2]) {
      return true;
    }
    return false;
  }

  private static void clearSlot(int aSlot) {
    saveData[6 + aSlot * 2] = 0;
  }

  private static byte getSlotValue(int aSlot) {
    return saveData[6 + aSlot * 2 + 1];
  }

  private static void setSlotValue(int aSlot, byte v) {
    // Values outside 0..4 are ignored and the stored value stays as it was.
    if (0 <= v && 4 >= v) {
      saveData[6 + aSlot * 2 + 1] = v;
    }
  }

  /**
   * For non-negative input, returns the smallest value of the form 4k+1 above aValue: 6 has
   * remainder 2 so 6+3=9, 8 gives 9, and 9 gives 13. In appendCellName's numbering, that is the
   * first stage of the next group of four.
   */
  private static byte nextAligned(int aValue) {
    int r = aValue % 4;
    return (byte) (0 < r ? (aValue + (5 - r)) : aValue + 1);
  }

  private void setPhase(byte aPhase) {
    saveData[4] = aPhase;
    updateLockedCells(aPhase);
  }

  private static void updateLockedCells(int phase) {
    for (byte n = 0; n < 38; n++) {
      blockedTiles[n] = false;
    }
    // A phase outside the groups leaves every tile unblocked; phase 6 blocks only group 7 ({33,
    // 20}), and the last phase blocks nothing.
    if (tileGroups.length > phase && 0 <= phase) {
      for (int i = phase + 1; i < tileGroups.length; i++) {
        for (byte j = 0; j < tileGroups[i].length; j++) {
          blockedTiles[tileGroups[i][j]] = true;
        }
      }
    }
  }

  private byte countUnlocked() {
    byte k = 5;
    // Checks slots 17, 21, 25, 29, 33 and 37, counting up from 5 until it meets the first filled
    // one: the result is 5 if slot 17 is filled and 11 if none are.
    for (int i = 17; i < 8 * 5 + 1 && false == isSlotFilled(i); i += 4) {
      k++;
    }
    return k;
  }

  private static void appendCellName(int aLevel, StringBuffer aBuffer) {
    if (0 == aLevel) {
      aBuffer.append(GameResources.getString((short) 38));
    } else {
      // Levels 1..40 print as group-stage in groups of four: level 6 gives 5/4+1=2 and 5%4+1=2, so
      // "2-2"; other values append nothing.
      if (0 < aLevel && 1 + 8 * 5 > aLevel) {
        aBuffer.append((aLevel - 1) / 4 + 1);
        aBuffer.append("-");
        aBuffer.append((aLevel - 1) % 4 + 1);
      }
    }
  }

  private static void appendLatin1(byte[] aData, int aOffset, int aLen, StringBuffer aBuffer) {
    // Skips the append when the range runs past the array end; an encoding exception is swallowed
    // and nothing is added.
    if (aOffset < aData.length && aOffset + aLen - 1 < aData.length) {
      try {
        aBuffer.append(new String(aData, aOffset, aLen, "ISO8859_1"));
      } catch (Exception x) {
      }
    }
  }

  private static void appendDescription(int aIndex, StringBuffer aBuffer) {
    // Items are 24-byte records: bit 0 of byte 0 marks a text, byte 7 holds its length and the
    // text starts at byte 8.
    int offset = aIndex * 24;
    int flag = itemData[offset];
    if (0 != (flag & 1)) {
      appendLatin1(itemData, offset + 8, itemData[offset + 7], aBuffer);
    }
  }

  private static void appendExtra(int aIndex, StringBuffer aBuffer) {
    // Levels are 41-byte records: a positive int at the start enables a text whose length is at
    // byte 24 and whose bytes start at byte 25.
    int offset = aIndex * 41;
    if (0 < GameResources.readInt(levelData, offset)) {
      appendLatin1(levelData, offset + 1 + 24, levelData[offset + 24], aBuffer);
    }
  }

  private static int copyString(String src, byte[] dest, int offset) {
    byte[] bytes = null;
    // Returns the number of bytes written, or 0 for null or empty input or when the string would
    // overrun dest. ISO8859_1 yields one byte per char, so checking the char count matches the
    // copy.
    if (null != src && null != dest && 0 < src.length()) {
      if (offset + src.length() > dest.length) {
        return 0;
      }
      try {
        bytes = src.getBytes("ISO8859_1");
        if (null != bytes) {
          System.arraycopy(bytes, 0, dest, offset, bytes.length);
        } else {
          return 0;
        }
      } catch (Exception x) {
        x.printStackTrace();
      }
      return bytes.length;
    }
    return 0;
  }

  private static boolean isAlphanumeric(String s) {
    // Accepts only ASCII letters and digits; an empty string passes.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ('a' > c || 'z' < c) {
        if ('A' > c || 'Z' < c) {
          if ('0' > c || '9' < c) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private static boolean hasModeBits(int v) {
    if (0 != (0x20 & v)) {
      return true;
    }
    if (0 != (0x10 & v)) {
      return true;
    }
    return false;
  }

  /**
   * Each call on a value with bit 0x10 decrements the shared blinkTimer and clears the bit once
   * the timer drops below 1; the caller must keep the returned value.
   */
  private static byte consumeFlag(byte v) {
    if (0 != (0x10 & v)) {
      blinkTimer--;
      if (1 > blinkTimer) {
        v &= ~0x10;
      }
    }
    return v;
  }

  private static void setClipRect(Graphics g, int aEntry, int aX, int aY, int aWidth) {
    // Draws one text field: a black box one font height plus 4 tall with a white outline and entry
    // aEntry's text inset by 2, followed by a black band of the same height below it.
    g.setColor(0x0);
    g.fillRect(aX, aY, aWidth, GameResources.getFontHeight() + 4);
    g.setColor(0xffffff);
    g.drawRect(aX, aY, aWidth - 1, GameResources.getFontHeight() + 4 - 1);
    GameResources.drawTextBox(g, 66, aEntry, aX + 2, aY + 2);
    g.setColor(0x0);
    g.fillRect(aX, aY + GameResources.getFontHeight() + 4, aWidth, GameResources.getFontHeight() + 4);
  }

  private static void drawClipped(
      Graphics g, int aEntry, int aFrame, int aX, int aY, boolean aSnap, boolean aState, int aAnchor) {
    if (g == null) {
      return;
    }
    // Uses the full clip size from 0,0 as the clipping rectangle; aAnchor becomes drawTile's
    // anchor flags.
    drawTile(g, 0, 0, g.getClipWidth(), g.getClipHeight(), aEntry, aFrame, aX, aY, aSnap, aState, aAnchor);
  }

  private static void drawTile(
      Graphics g,
      int aClipX,
      int aClipY,
      int aClipWidth,
      int aClipHeight,
      int aIndex,
      int aEntry,
      int aX,
      int aY,
      boolean aSnap,
      boolean aState,
      int aFrame) {
    int offset = aEntry << 2;
    int dx = 0;
    int dy = 0;
    int cutW = 0;
    int cutH = 0;
    // Anchor bits: 2 centres horizontally, 4 right-aligns, 0x20 centres vertically and 0x40
    // bottom-aligns, so 66 (2|0x40) means bottom-centre.
    if (0 != (aFrame & 2)) {
      aX -= spriteFrames[aIndex][offset + 2] >> 1;
    } else {
      if (0 != (aFrame & 4)) {
        aX -= spriteFrames[aIndex][offset + 2];
      }
    }
    if (0 != (aFrame & 0x20)) {
      aY -= spriteFrames[aIndex][offset + 3] >> 1;
    } else {
      if (0 != (aFrame & 0x40)) {
        aY -= spriteFrames[aIndex][offset + 3];
      }
    }
    // Overhang past the right edge shrinks the width; with aSnap, the source start also shifts by
    // that amount, so the cut comes off the other side of the frame.
    if (aX + spriteFrames[aIndex][offset + 2] > aClipX + aClipWidth) {
      cutW += aX + spriteFrames[aIndex][offset + 2] - aClipX - aClipWidth;
      if (aSnap) {
        dx += aX + spriteFrames[aIndex][offset + 2] - aClipX - aClipWidth;
      }
    }
    // A 20-wide frame at x=-5 with the clip at 0 is drawn at 0 from source x+5 and is 15 wide.
    if (aX < aClipX) {
      dx += aClipX - aX;
      cutW += aClipX - aX;
      aX = aClipX;
    }
    if (aY + spriteFrames[aIndex][offset + 3] > aClipY + aClipHeight) {
      cutH += aY + spriteFrames[aIndex][offset + 3] - aClipY - aClipHeight;
      if (aState) {
        dy += aY + spriteFrames[aIndex][offset + 3] - aClipY - aClipHeight;
      }
    }
    if (aY < aClipY) {
      dy += aClipY - aY;
      cutH += aClipY - aY;
      aY = aClipY;
    }
    try {
      // Sets below 9 come from spriteImages and all others from buttonImage; any exception during
      // the draw is dropped and that frame is simply not shown.
      if (9 > aIndex) {
        Painter.drawImageClipped(
            g,
            spriteImages[aIndex],
            aX,
            aY,
            spriteFrames[aIndex][offset] + dx,
            spriteFrames[aIndex][offset + 1] + dy,
            spriteFrames[aIndex][offset + 2] - cutW,
            spriteFrames[aIndex][offset + 3] - cutH,
            aSnap,
            aState);
      } else {
        Painter.drawImageClipped(
            g,
            buttonImage,
            aX,
            aY,
            spriteFrames[aIndex][offset] + dx,
            spriteFrames[aIndex][offset + 1] + dy,
            spriteFrames[aIndex][offset + 2] - cutW,
            spriteFrames[aIndex][offset + 3] - cutH,
            aSnap,
            aState);
      }
    } catch (Exception x) {
    }
  }

  private static void drawSprites(
      Graphics g, int aBaseX, int aBaseY, int aClipX, int aClipY, int aClipWidth, int aClipHeight) {
    for (short i = 0; i < frameTimer; i++) {
      if (0 <= enemyX[i]) {
        GameResources.drawAnimFrame(
            g, aClipX, aClipY, aClipWidth, aClipHeight, enemyY[i], enemyVx[i], enemyX[i], aBaseX + enemyVy[i], 0 + enemyHp[i]);
      }
    }
  }

  private static void drawCorners(Graphics g, int aX, int aY, byte aFrame) {
    // Indices 2 and 3 are the frame's width and height in drawTile's layout; the frame is drawn
    // four times around aX,aY with different boolean flags to form the corners.
    short w = tableValue(4, aFrame, (byte) 2);
    short h = tableValue(4, aFrame, (byte) 3);
    drawClipped(g, 4, aFrame, aX - w, aY - h, false, false, 0);
    drawClipped(g, 4, aFrame, aX, aY - h, true, false, 0);
    drawClipped(g, 4, aFrame, aX - w, aY, false, true, 0);
    drawClipped(g, 4, aFrame, aX, aY, true, true, 0);
  }

  private static void drawArrows(Graphics g, boolean aUp, boolean aDown, int aX, int aY) {
    // x0 and x1 are left and right halves meeting at screen centre and overlapping by 2 pixels; aX
    // and aY serve as the y positions of the up and down arrows.
    int x0 = Painter.screenWidth / 2 - tableValue(6, 12, (byte) 2) + 2;
    int x1 = Painter.screenWidth / 2;
    if (aUp) {
      drawClipped(g, 6, 12, x0, aX, true, true, 0);
      drawClipped(g, 6, 12, x1, aX, false, true, 0);
    }
    if (aDown) {
      drawClipped(g, 6, 12, x0, aY, true, false, 0);
      drawClipped(g, 6, 12, x1, aY, false, false, 0);
    }
  }

  private static void drawRow(Graphics g, int aX, int aY, int aLen) {
    int step = tableValue(6, 11, (byte) 2);
    int i;
    // Tiles frame 11 from x=0 while a full step still fits, then draws the remainder cut to aLen-i
    // wide: with step 16 and aLen 40, pieces go at 0 and 16, then an 8-wide piece at 32. aX is not
    // used.
    for (i = 0; i + step < aLen; i += step) {
      drawClipped(g, 6, 11, i + 0, aY, false, false, 0);
    }
    Painter.drawImageClipped(g, spriteImages[6], i + 0, aY, tableValue(6, 11, (byte) 0), tableValue(6, 11, (byte) 1), aLen - i, lineSpacing, false, false);
  }

  // Draws a tiled background and its sprites from the entry aMax of a packed resource table
  private final int drawSequence(Graphics g, int aMax, Image aImg, byte[] aSeq) {
    int off = 0;
    // Byte 0 holds the entry count, and an index above it returns 0. Each entry is preceded by a
    // 2-byte length, so the loop skips aMax entries and the next line steps over the chosen
    // entry's length.
    if (aMax > aSeq[off++]) {
      return 0;
    }
    for (int n = 0; n < aMax; n++) {
      off += GameResources.readShort(aSeq, off) + 2;
    }
    off += 1 + 1;
    int epoWidth = aImg.getWidth();
    int epoHeight = aImg.getHeight();
    int borderW = epoWidth;
    int borderH = epoHeight;
    int stripW = 0;
    int stripH = 0;
    Image img = aImg;
    byte[] seq = aSeq;
    int i = off;
    if (null == seq) {
      return 0;
    }
    if (seq.length <= i) {
      return 0;
    }
    if (null == img) {
      return 0;
    }
    Graphics gfx = g;
    int bgOffset = 0;
    byte cols = seq[i++];
    byte rows = seq[i++];
    byte bgCellW = seq[i++];
    byte bgCellH = seq[i++];
    short cols_in_row = (short) (borderW / bgCellW);
    short total_cells = (short) (cols_in_row * (short) (borderH / bgCellH));
    // Offsets that centre the grid on the clip; the subtraction is applied before the shift.
    byte drawX = (byte) (cols * bgCellW - gfx.getClipWidth() >> 1);
    byte drawY = (byte) (rows * bgCellW - gfx.getClipHeight() >> 1);
    byte current_cell = 0;
    for (int j = 0; j < rows; j++) {
      // Rows up to rows/4 repeat cell 0, and each later row advances one cell, stopping at the
      // last: with 8 rows, rows 0..2 use cell 0, row 3 cell 1, row 4 cell 2.
      if (rows >> 2 < j && total_cells > current_cell + 16 / 16) {
        current_cell = (byte) (current_cell + 16 / 16);
      }
      for (int k = 0; k < cols; k++) {
        Painter.drawImageClipped(
            gfx,
            img,
            (k * bgCellW) - drawX,
            j * bgCellH - drawY,
            bgOffset + (int) (current_cell % cols_in_row) * bgCellW,
            bgOffset + (int) (current_cell / cols_in_row) * bgCellH,
            bgCellW,
            bgCellH,
            false,
            false);
      }
    }
    // Unsigned sprite count, then 7 bytes per sprite: set, frame, x and y shorts and a flag byte
    // whose bits 1 and 0 become drawTile's aSnap and aState.
    short blobCount = (short) (seq[i++] & 255);
    for (short m = 0; m < blobCount; m++) {
      byte blobIndex = seq[i++];
      byte textEntry = seq[i++];
      short dstX = GameResources.readShort(seq, i);
      i += 2;
      short dstY = GameResources.readShort(seq, i);
      i += 2;
      byte packedFlags = seq[i++];
      drawClipped(gfx, blobIndex, textEntry, dstX - drawX, dstY - drawY, 0 != (packedFlags & 2), 0 != (packedFlags & 1), 0);
    }
    return i;
  }

  private final int drawPage(Graphics g, byte aPage) {
    // Each page loads its background and draws a fixed iconBytes entry; any other page draws
    // nothing and returns 0.
    switch (aPage) {
      case 0:
        loadBackground((byte) 0);
        return drawSequence(g, 0, frameImage, iconBytes);
      case 1:
        loadBackground((byte) 1);
        return drawSequence(g, 25, frameImage, iconBytes);
      case 2:
        loadBackground((byte) 2);
        return drawSequence(g, 9, frameImage, iconBytes);
      case 3:
        loadBackground((byte) 3);
        return drawSequence(g, 17, frameImage, iconBytes);
      case 4:
        loadBackground((byte) 4);
        return drawSequence(g, 33, frameImage, iconBytes);
    }
    return 0;
  }

  private final void restoreClip(Graphics g) {
    // Top edge that centres a bossTimer-tall box, including its border rows, on halfHeight.
    int border = Painter.halfHeight - (bossTimer >> 1) - lineSpacing;
    drawRow(g, 0, border, Painter.screenWidth);
    drawRow(g, 0, border + (lineSpacing + bossTimer), Painter.screenWidth);
    // An arrow appears on a border row only while the text can scroll in that direction.
    drawArrows(g, GameResources.canScrollUp(), GameResources.canScrollDown(), border, border + (lineSpacing + bossTimer));
    g.setColor(0x0);
    g.fillRect(0, border + lineSpacing, Painter.screenWidth, bossTimer);
    drawClipped(g, 0, 2, Painter.halfWidth, border + (lineSpacing + bossTimer), false, false, 66);
    int y = border + (lineSpacing + 4);
    // An optional heading frame (set menuPrevious, frame menuNext) is centred at the top and
    // pushes the text down by its height plus 4.
    if (0 <= menuPrevious) {
      drawClipped(g, menuPrevious, menuNext, Painter.halfWidth, y, false, false, 2);
      y += tableValue((int) menuPrevious, (int) menuNext, (byte) 3) + 4;
    }
    // When getMaxScroll is below the space left above the bottom frame, y moves down by half the
    // difference: with 60 pixels of space and 40 from getMaxScroll, y grows by 10.
    if (GameResources.getMaxScroll() < ((border + bossTimer - y) - tableValue(0, 2, (byte) 3) - 4)) {
      y += ((border + bossTimer - y) - tableValue(0, 2, (byte) 3) - 4 - GameResources.getMaxScroll()) >> 1;
    }
    GameResources.drawTextAt(g, (short) 4, (short) y);
  }

  private final void drawHeader(Graphics g) {
    short y = bonusX;
    drawRow(g, 0, y, Painter.screenWidth);
    drawRow(g, 0, y + lineSpacing + barHeight, Painter.screenWidth);
    int textY = y + lineSpacing;
    g.setColor(0x0);
    g.fillRect(0, textY, Painter.screenWidth, barHeight);
    GameResources.drawTextAt(g, (short) 4, (short) textY);
    drawMenu(g, textY + (GameResources.getAreaHeight() + 4));
  }

  private final void drawMenu(Graphics g, int aY) {
    // Buttons use frames 7 and 8 of set 3, placed buttonGap apart around screen centre and one
    // font height below their labels.
    int leftX = Painter.halfWidth - (buttonGap >> 1);
    drawClipped(g, 3, 7, leftX, aY + GameResources.getFontHeight(), false, false, 2);
    // Only the focused button (0 left, 1 right) gets the corner frame, centred on that button's
    // height.
    if (0 == focusedButton) {
      drawCorners(g, leftX, aY + GameResources.getFontHeight() + (tableValue(3, 7, (byte) 3) >> 1), (byte) 3);
    }
    textBuffer2.delete(0, textBuffer2.length());
    textBuffer2.append(GameResources.getString((short) 7));
    GameResources.drawAlignedString(g, textBuffer2.toString(), leftX, aY, 2);
    int rightX = Painter.halfWidth + (buttonGap >> 1);
    drawClipped(g, 3, 8, rightX, aY + GameResources.getFontHeight(), false, false, 2);
    if (1 == focusedButton) {
      drawCorners(g, rightX, aY + GameResources.getFontHeight() + (tableValue(3, 8, (byte) 3) >> 1), (byte) 3);
    }
    textBuffer2.delete(0, textBuffer2.length());
    textBuffer2.append(GameResources.getString((short) 8));
    GameResources.drawAlignedString(g, textBuffer2.toString(), rightX, aY, 2);
  }

  private final void drawList(Graphics g) {
    int left = tableValue(4, 0, (byte) 2) << 1;
    // Bit 0x20 draws the message once and is then cleared, so the message repeats only after
    // something sets the bit again.
    if (0 != (dirtyFlags & 0x20)) {
      drawMessage(g, GameResources.getString(bossScore), 4);
      GameResources.drawTextAt(g, (short) 4, (short) (listTop + 4));
      dirtyFlags &= ~0x20;
    }
    int aY = listTop + (listHeight >> 1);
    g.fillRect(left, aY, bonusY, 3 * GameResources.getFontHeight() + 4);
    setClipRect(g, 0, left, aY, bonusY);
    aY = aY + (GameResources.getFontHeight() + 4);
    GameResources.drawCaseIndicator(g, left, aY);
    GameResources.drawCharPicker(g, left, aY + GameResources.getFontHeight());
  }

  private final void drawDetails(Graphics g) {
    int left = tableValue(4, 0, (byte) 2) << 1;
    if (0 != (dirtyFlags & 0x20)) {
      drawMessage(g, GameResources.getString(bossScore), 4);
      GameResources.drawTextAt(g, (short) 4, (short) (listTop + 4));
      dirtyFlags &= ~0x20;
    }
    // Starts one field plus 2 above the list's middle, so the second line, the one with the split
    // fields, falls near the centre.
    int aY = listTop + (listHeight >> 1) - 2 - GameResources.getFontHeight() - 4;
    int x = 0;
    int y = 0;
    g.fillRect(left, aY, bonusY, (GameResources.getFontHeight() << 2) + 3 * 4);
    setClipRect(g, 0, left, aY, bonusY);
    aY = aY + (GameResources.getFontHeight() + 4 + 2);
    int ax = 0;
    ax += GameResources.drawCharAt(g, '@', left, aY + 2);
    // With bonusY 100, '@' 8 wide, '.' 3 wide, and drawCharAt returning those widths, field 1 is
    // 75-11-1=63 wide at 8, '.' sits at 72, and field 2 is 25 wide at 75, so the row ends exactly
    // at 100.
    int w = bonusY;
    w -= (w >> 2);
    w -= GameResources.charWidth('@') + GameResources.charWidth('.');
    w--;
    setClipRect(g, 1, left + ax, aY, w);
    x = ax + (w + 1);
    int ex = x;
    ex += GameResources.drawCharAt(g, '.', left + ex, aY + 2);
    w = bonusY >> 2;
    setClipRect(g, 2, left + ex, aY, w);
    aY = aY + (GameResources.getFontHeight() + 4);
    GameResources.drawCaseIndicator(g, left, aY);
    GameResources.drawCharPicker(g, left, aY + GameResources.getFontHeight());
  }
}
