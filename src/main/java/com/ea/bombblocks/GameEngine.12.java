/*
 * Draws the game's screens onto a MIDP Graphics: an option menu, a titled scrolling list, a
 * centred band and status line, a value editor with digit rows, the result screen and the
 * play-field view with its header, cursor, progress bar and floating value labels. Nearly all
 * state is static and shared: the layout values (listTop, hudLeft, bottomY, originX, originY,
 * areaWidth, areaHeight, animStep, lineSpacing) are read by every draw method. The two bits of
 * dirtyFlags gate the costly repaints, and each method clears its bit once it has drawn.
 * textBuffer2 is one scratch buffer reused by every method, so its contents last only until the
 * next draw step.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads screen metrics (screenWidth, halfWidth, halfHeight) and image helpers from Painter; touch
 * position, moveState, animSpeed, curX, curY and drawMode are per instance, while the rest of the
 * state is shared by all instances.
 */
public final class GameEngine extends Painter implements Runnable {
    private static Image bgImage = null;
    private static Image backgroundImage = null;
    /**
     * Indexed by languageIndex2 in drawMenuEntries; the chosen code goes through languageCode and
     * GameUtil.getString to give the displayed language name, so languageIndex2 must stay within
     * 0..4.
     */
    private static String[] languageCodes = { "en","fr","de","es","it" };
    private static byte[] codesA = { 3, 0, 5, 6, 2 };
    private static byte[] itemsSetF = { 3, 7, 0, 5, 6, 2 };
    private static byte[] codesB = { 3, 5, 6, 2 };
    private static byte[] codesC = { 0, 7, 4, 2 };
    private static byte[] codesD = { 1, 7, 0, 4, 2 };
    private static byte[] itemsSetJ = { 4, 7, 0, 2 };
    private static byte[] dirTableB = { 0, 7, 4, 2};
    private static byte[] itemsSetM = { 15, 8, 9, 10, 17, 16 };
    private static byte[] itemsSetO = { 18, 20, 19, 15 };
    private static byte[] itemsSetP = { 20, 14, 15, 9, 16 };
    private static byte[] itemsSetQ = { 29, 30, 31, 32, 49, 2 };
    private static byte[] itemsSetR = { 34, 35, 33, 36, 37 };
    private static byte[] itemsSetS = { 38, 39 };
    private static byte[] codesE = { 40, 41, 42 };
    private static byte[] codesF = { 44, 43, 47, 45 };
    private static byte[] codesG = { 3, 0, 5, 6, 46};
    private static short[] codeSetE = { 231, 230, 233 };
    private static short hudLeft = 0;
    private static short bottomY = 0;
    private static short listTop = 0;
    private static short barHeight = 0;
    private static short hudMargin = 0;
    private static short footerOffset = 0;
    /**
     * Four fixed-point points, given as x/y pairs; drawDetailView scales each with scaledOffset
     * and adds the area origin to place a corner marker, choosing the pair from lastState while
     * screenState is 5.
     */
    private static short arrowX1 = (short)GameUtil.TWO;
    private static short arrowY1 = (short)GameUtil.TWO;
    private static short arrowX2 = GameUtil.ratioToFixed(5, 75);
    private static short arrowY2 = GameUtil.ratioToFixed(4, 25);
    private static short arrowX3 = (short)GameUtil.TWO;
    private static short arrowY3 = GameUtil.ratioToFixed(10, 50);
    private static short arrowX4 = GameUtil.ratioToFixed(9, 50);
    private static short arrowY4 = GameUtil.toFixed(9);
    /**
     * Value 5 turns on the lastState markers in drawDetailView, and value 6 swaps the phase-0 name
     * for a fixed string.
     */
    private static byte screenState = -1;
    private static byte lastState = -1;
    static Random random = null;
    private static short comboCount = 0;
    static int animFrame = 0;
    private static StringBuffer textBuffer = new StringBuffer(64);
    private static String blankText = "";
    /**
     * Only byte 1 is read here: zero and non-zero pick the two texts shown beside menu entry 26.
     */
    private static byte[] saveData = null;
    private static byte selectedIndex2 = 0;
    private static byte[] iconBytes = null;
    private static short[] activeShortList = null;
    private static byte languageIndex2 = 0;
    /**
     * Position within activeListItems; drawTitleBar shows '<' when it is above 0 and '>' while
     * items remain after it.
     */
    private static byte direction = 0;
    private static short[] activeListItems = null;
    /**
     * Play-area rectangle: the field is drawn from (originX, originY) with size areaWidth by
     * areaHeight, and the header strip fills the rows above originY.
     */
    private static short originX = 0;
    private static short originY = 0;
    private static short areaWidth = 0;
    private static short areaHeight = 0;
    private static Image frameImage = null;
    /**
     * Serves as the pixel size of one grid step in scaledOffset, and as the gap between the centre
     * column and the sprites in the value editor.
     */
    private static byte animStep = 0;
    private static byte animDelay = 0;
    /**
     * Portal sprite size; drawSpriteFrame centres portals on a cell by subtracting half of the
     * size minus animStep.
     */
    private static byte markWidth = 0;
    private static byte markHeight = 0;
    private static byte lineSpacing = 0;
    private static Image[] spriteImages = null;
    private static short bombTimerSprite = 0;
    private static short bportalSprite = 0;
    private static short rportalSprite = 0;
    private static short pressedFrame = 0;
    private static short chemicalFrame = 0;
    public static short bestTime = 0;
    private static short cellY = 0;
    private static short bportalAnim = 0;
    private static short chemicalAnim = 0;
    /**
     * Chooses which text drawDetailView shows at the top right for currentSlot.
     */
    private static byte phase = 0;
    private static byte currentSlot = 0;
    private static byte difficulty = 0;
    private static byte cursorRow = 0;
    private static byte cursorCol = 0;
    // bit 0x20: full redraw pending, bit 0x40: list area redraw pending
    private static byte dirtyFlags = 0;
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Selects what drawDetailView adds over the field: states 0–3 draw the cursor corners, 1 also
     * draws the progress bar, and 3–5 draw the item frame at curX and curY.
     */
    private byte moveState = 0;
    private byte animSpeed = 0;
    private int curX = 0;
    private int curY = 0;
    /**
     * Frame index into tile set 4 used by drawItemFrame.
     */
    private byte drawMode = 2;
    /**
     * Record sizes for the floating labels: row r reads its value from bufferCells[r*8+1] and its
     * position from dictionaryIndex[r*8+4] and [r*8+5], for entryCount rows.
     */
    private static byte entryStride = 8;
    private static byte gridStride = 8;
    private static byte[] bufferCells = null;
    private static short[] dictionaryIndex = null;
    private static byte entryCount = 0;
    /**
     * These start null, so they must be allocated before any draw method that uses them runs, or
     * the first call throws NullPointerException.
     */
    private static StringBuffer textBuffer2 = null;
    private static StringBuffer compareBuffer = null;
    private static StringBuffer[] hiNames = null;

    /**
     * Draws one row per id in activeShortList, starting at listTop+4 and stepping by the font
     * height. For example, with a 16-pixel font three rows sit at listTop+4, +20 and +36, each
     * shifted by labelWidth. The selected row gets corner marks, and ids 26 and 0 also show a
     * current value between '<' and '>' arrows.
     */
    private final void drawMenuEntries(Graphics graphics) {
        // The header message is painted only on a full redraw; after that the bit is cleared, so
        // later calls repaint only the list area.
        if (0 != (0x20 & dirtyFlags)) {
            drawMessage(graphics, GameUtil.getString((short) 35), 4);
            dirtyFlags &= ~0x20;
        }
        clearListArea(graphics);
        int rowY = listTop + 4;
        // Both values come from the same table entry and are reused unchanged for every row.
        short labelWidth = tableValue(4, 0, (byte) 3);
        short valueWidth = tableValue(4, 0, (byte) 2);
        byte index = 0;
        while (index < activeShortList.length) {
            textBuffer2.delete(0, textBuffer2.length());
            textBuffer2.append(GameUtil.getString(activeShortList[(int) index]));
            if (selectedIndex2 == index)
                drawCorners(graphics, valueWidth, rowY + labelWidth, (byte) 0);
            GameUtil.drawAlignedString(graphics, textBuffer2.toString(), valueWidth << 1, rowY + labelWidth, 32);
            if (26 == (int) activeShortList[(int) index]) {
                textBuffer2.delete(0, textBuffer2.length());
                // saveData[1] decides which of two strings shows as the current value of this
                // entry.
                if (0 == (int) saveData[1])
                    textBuffer2.append(GameUtil.getString((short) 25));
                else
                    textBuffer2.append(GameUtil.getString((short) 24));
                // The arrows start at W-2c-60 (c being the width of '<'), so '>' lands at W-c and
                // the value text at W-c-30 falls in the 60-pixel gap between them. For W=240 and
                // c=6 this gives '<' at 168, the value at 204 and '>' at 234.
                GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.screenWidth - GameUtil.charWidth('<') - 30, rowY + labelWidth, 34);
                drawArrowPair(graphics, Painter.screenWidth - (GameUtil.charWidth('<') << 1) - 60, rowY + labelWidth);
            }
            else if (0 == (int) activeShortList[(int) index]) {
                textBuffer2.delete(0, textBuffer2.length());
                // The current language name, taken from languageIndex2, shows between the same
                // arrow pair as entry 26.
                textBuffer2.append(GameUtil.getString(languageCode(languageCodes[(int) languageIndex2])));
                GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.screenWidth - GameUtil.charWidth('>') - 30, rowY + labelWidth, 34);
                drawArrowPair(graphics, Painter.screenWidth - (GameUtil.charWidth('<') << 1) - 60, rowY + labelWidth);
            }
            rowY += GameUtil.getFontHeight();
            index++;
        }
    }

    /**
     * Puts '>' one '<' width plus 60 pixels to the right of '<', leaving the fixed gap that the
     * value text in drawMenuEntries fills.
     */
    private static void drawArrowPair(Graphics graphics, int x, int y) {
        GameUtil.drawAlignedString(graphics, "<", x, y, 32);
        GameUtil.drawAlignedString(graphics, ">", x + (GameUtil.charWidth('<') + 60), y, 32);
    }

    /**
     * Handles a full redraw by painting the title and the list arrows, then turning the
     * full-redraw bit into the list-redraw bit so the second block runs in the same call. A
     * list-only redraw (bit 0x40 alone) repaints the body and scroll indicators and leaves the
     * title as it is.
     */
    private final void drawTitleBar(Graphics graphics) {
        if (0 != (0x20 & dirtyFlags)) {
            textBuffer2.delete(0, textBuffer2.length());
            textBuffer2.append(GameUtil.getString((short) 229));
            drawMessage(graphics, textBuffer2.toString(), 4);
            // Half the title width puts each arrow 4 pixels outside the centred title. With
            // direction 0 and three items only '>' shows; with direction 2 only '<' shows.
            int halfText = GameUtil.textWidthPrefix(textBuffer2.toString(), -1) >> 1;
            if (0 < (int) direction)
                GameUtil.drawAlignedString(graphics, "<", Painter.halfWidth - halfText - 4, hudLeft >> 1, 36);
            if (activeListItems.length > 1 + (int) direction)
                GameUtil.drawAlignedString(graphics, ">", Painter.halfWidth + halfText + 4, hudLeft >> 1, 32);
            dirtyFlags = (byte)((dirtyFlags &= ~0x20) | 0x40);
        }
        if (0 != (0x40 & dirtyFlags)) {
            clearListArea(graphics);
            GameUtil.drawTextAt(graphics, (short) 4, (short)(listTop + 4));
            // Horizontal rules at hudLeft and bottomY frame the list. drawTextBox then gets the
            // two GameUtil scroll states so it can show up and down indicators only where more
            // text exists.
            drawRow(graphics, 0, hudLeft, Painter.screenWidth);
            drawRow(graphics, 0, bottomY, Painter.screenWidth);
            drawTextBox(graphics, GameUtil.canScrollUp(), GameUtil.canScrollDown(), hudLeft, bottomY);
            dirtyFlags &= ~0x40;
        }
    }

    /**
     * Builds a band whose height grows with index, centres it vertically and returns its top y.
     * For example, index 3, a table value of 10 and a second value of 12 give 3*20+8+12 = 80; with
     * halfHeight 160 the top is 120. A full redraw also paints the backdrop sequence and the rules
     * lineSpacing above and at the bottom edge.
     */
    private final short drawSelectionBar(Graphics graphics, int index) {
        int rowHeight = index * (tableValue(4, 0, (byte) 3) << 1) + 8 + tableValue(0, 2, (byte) 3);
        int top = Painter.halfHeight - (rowHeight >> 1);
        if (0 != (0x20 & dirtyFlags)) {
            drawSequence(graphics, 41, frameImage, iconBytes);
            drawRow(graphics, 0, top - lineSpacing, Painter.screenWidth);
            drawRow(graphics, 0, top + rowHeight, Painter.screenWidth);
            dirtyFlags &= ~0x20;
        }
        // The band is filled black on every call, so its contents are repainted over the previous
        // frame even without a full redraw.
        graphics.setColor(0);
        graphics.fillRect(0, top, Painter.screenWidth, rowHeight);
        drawClipped(graphics, 0, 2, Painter.halfWidth, top + rowHeight, false, false, 66);
        return (short)top;
    }

    /**
     * Centres a band of barHeight with lineSpacing on each side. For example, barHeight 40 and
     * lineSpacing 4 give 48 pixels, a top of 136 when halfHeight is 160, and an inner fill from
     * 140 to 180. Only when hasModeBits says so does it first repaint the field, rules and help
     * button beneath it.
     */
    private final void drawStatusLine(Graphics graphics) {
        int lineHeight = barHeight + (lineSpacing << 1);
        int top = Painter.halfHeight - (lineHeight >> 1);
        if (hasModeBits(dirtyFlags)) {
            drawDetailView(graphics);
            drawRow(graphics, 0, top, Painter.screenWidth);
            drawRow(graphics, 0, top + lineSpacing + barHeight, Painter.screenWidth);
            drawHelpButton(graphics);
            // Clears bit 0x20 first, then stores whatever consumeFlag returns for the remaining
            // flags.
            dirtyFlags = consumeFlag(dirtyFlags &= ~0x20);
        }
        int bandY = top + lineSpacing;
        graphics.setColor(0);
        graphics.fillRect(0, bandY, Painter.screenWidth, barHeight);
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append(GameUtil.getString((short) 15));
        GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth, bandY + hudMargin, 2);
        // Tabs sit footerOffset below the band top, inside the band just filled.
        drawTabs(graphics, bandY + footerOffset);
    }

    /**
     * Splits rowHeight into quarter steps and draws four rows: the sprite, 'x' and label, then
     * three digit rows of types 4, 3 and 2. For example, rowHeight 80 gives a step of 20, a first
     * row at listTop+10 and the others at +30, +50 and +70.
     */
    private final void drawValueEditor(Graphics graphics, byte label, byte value, int rowHeight) {
        int step = rowHeight >> 2;
        int y1 = listTop + (step >> 1);
        drawClipped(graphics, 0, 3, Painter.halfWidth - animStep, y1, false, false, 36);
        GameUtil.drawAlignedString(graphics, "x", Painter.halfWidth, y1, 34);
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append(label);
        GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth + animStep + (tableValue(8, 3, (byte) 2) >> 1), y1, 34);
        int y2 = y1 + step;
        drawDigitRow(graphics, (byte) 4, value, Painter.halfWidth, y2);
        int y3 = y2 + step;
        drawDigitRow(graphics, (byte) 3, value, Painter.halfWidth, y3);
        drawDigitRow(graphics, (byte) 2, value, Painter.halfWidth, y3 + step);
    }

    /**
     * Draws '=' at x, a sprite of table 8 animStep to its right, and a number to its left. Type 4
     * shows value itself, type 3 the result of toPackedCount, and type 2 half the value (7 gives
     * 3). Any other type draws no sprite and shows 0.
     */
    private static void drawDigitRow(Graphics graphics, byte type, byte value, int x, int y) {
        GameUtil.drawAlignedString(graphics, "=", x, y, 34);
        textBuffer2.delete(0, textBuffer2.length());
        byte digit = 0;
        switch (type) {
            case 4:
                drawClipped(graphics, 8, 3, x + animStep, y, false, false, 32);
                digit = value;
                break;
            case 3:
                drawClipped(graphics, 8, 2, x + animStep, y, false, false, 32);
                digit = toPackedCount(value);
                break;
            case 2:
                drawClipped(graphics, 8, 1, x + animStep, y, false, false, 32);
                byte source = value;
                digit = (byte)(value >> 1);
                break;
            default:
                break;
        }
        // digit widens to int here, so the number's decimal text is appended, not a character.
        textBuffer2.append(digit);
        GameUtil.drawAlignedString(graphics, textBuffer2.toString(), x - animStep - (tableValue(0, 3, (byte) 2) >> 1), y, 34);
    }

    /**
     * Shows the result screen. Difficulties 4, 3 and 2 each pick a sprite frame of table 8 and a
     * caption below it; any other value shows frame 0 with no caption. The heading above adds one
     * of two words depending on whether difficulty is above 1, and the tabs appear only once
     * comboCount reaches 15.
     */
    private final void drawGameOver(Graphics graphics) {
        // The two background images go down only on a full redraw and only when bgImage is loaded;
        // the bit is cleared below either way.
        if (0 != (0x20 & dirtyFlags) && bgImage != null) {
            graphics.drawImage(bgImage, 0, 0, 20);
            graphics.drawImage(backgroundImage, 200, 0, 20);
        }
        short topBarHeight = drawTopBar(graphics);
        // Half of this table value puts the caption below the sprite centre and the heading above
        // it, both around halfHeight/2.
        int half = tableValue(8, 3, (byte) 3) >> 1;
        switch (difficulty) {
            case 4:
                drawClipped(graphics, 8, 3, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                textBuffer2.delete(0, textBuffer2.length());
                textBuffer2.append(GameUtil.getString((short) 46));
                GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            case 3:
                drawClipped(graphics, 8, 2, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                textBuffer2.delete(0, textBuffer2.length());
                textBuffer2.append(GameUtil.getString((short) 47));
                GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            case 2:
                drawClipped(graphics, 8, 1, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                textBuffer2.delete(0, textBuffer2.length());
                textBuffer2.append(GameUtil.getString((short) 48));
                GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            default:
                drawClipped(graphics, 8, 0, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                break;
        }
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append(GameUtil.getString((short) 49)).append(' ');
        if (1 < (int) difficulty)
            textBuffer2.append(GameUtil.getString((short) 50));
        else
            textBuffer2.append(GameUtil.getString((short) 51));
        GameUtil.drawAlignedString(graphics, textBuffer2.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) - half + 4 - GameUtil.getFontHeight(), 34);
        dirtyFlags &= ~0x20;
        if (15 <= (int) comboCount)
            drawTabs(graphics, topBarHeight);
    }

    /**
     * Repaints the field view, then draws the help hint over it.
     */
    private final void drawScreen(Graphics graphics) {
        drawDetailView(graphics);
        drawHelpHint(graphics);
    }

    /**
     * Paints the field in layers: backdrop, units, sprites, then the item frame. After that it
     * fills the header strip above originY and draws its two counters and the phase text, then the
     * state markers and the cursor with its bar. It finishes with the signed value labels, clipped
     * to the play-area column.
     */
    private final void drawDetailView(Graphics graphics) {
        // The whole view is repainted on every call, so a pending full redraw is simply marked
        // done.
        if (0 != (dirtyFlags & 0x20))
            dirtyFlags &= ~0x20;
        drawBackdrop(graphics);
        UnitBattle.drawUnits(graphics, originX, originY, areaWidth, areaHeight, originX, originY);
        drawSprites(graphics, 0, 0, originX, originY, areaWidth, areaHeight);
        if (3 == (int) moveState || 4 == (int) moveState || 5 == (int) moveState)
            drawItemFrame(graphics, originX, originY, areaWidth, areaHeight, originX, originY, curX, curY);
        Graphics detailGraphics = graphics;
        GameEngine self = this;
        short midY = (short)(originY >> 1);
        int zeroValue = 0;
        detailGraphics.setColor(0);
        detailGraphics.fillRect(0, 0, Painter.screenWidth, originY);
        // Icons and counters are centred on midY, half the header height; for example, originY 30
        // gives midY 15.
        drawClipped(detailGraphics, 0, 3, 4, midY, false, false, 32);
        short labelX = (short)(4 + (tableValue(0, 3, (byte) 2) + 4));
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append('x').append((int)cursorRow);
        GameUtil.drawAlignedString(detailGraphics, textBuffer2.toString(), labelX, midY, 33);
        textBuffer2.delete(2, textBuffer2.length());
        textBuffer2.append(100);
        // The second counter starts a third of the way across; for example, a width of 240 places
        // it at 80.
        short valueX = (short)(Painter.screenWidth / 3);
        drawClipped(detailGraphics, 0, 4, valueX, midY, false, false, 32);
        short valueTextX = (short)(valueX + (tableValue(0, 4, (byte) 2) + 4));
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append('=').append((int)cursorCol);
        GameUtil.drawAlignedString(detailGraphics, textBuffer2.toString(), valueTextX, midY, 33);
        textBuffer2.delete(2, textBuffer2.length());
        textBuffer2.append(100);
        textBuffer2.delete(0, textBuffer2.length());
        textBuffer2.append(GameUtil.getString((short) 39));
        textBuffer2.delete(0, textBuffer2.length());
        // Phases 2 and 4 share a source. Phase 0 shows a fixed string on screen state 6 and
        // otherwise the cell name; any other phase leaves the buffer empty, so no title is drawn.
        switch (phase) {
            case 3:
                textBuffer2.append((Object) hiNames[(int)currentSlot]);
                break;
            case 2:
            case 4:
                appendExtra(currentSlot, textBuffer2);
                break;
            case 1:
                appendDescription(currentSlot, textBuffer2);
                break;
            case 0:
                if (screenState == 6)
                    textBuffer2.append(GameUtil.getString((short) 86));
                else
                    appendCellName((int) currentSlot, textBuffer2);
                break;
            default:
                break;
        }
        // Fits the text into a third of the width less the margins, for example (240-8)/3 = 77
        // pixels, with "..." marking any cut. The result goes into compareBuffer and is drawn
        // flush to the right edge.
        GameUtil.wrapText(textBuffer2.toString(), compareBuffer, (Painter.screenWidth - 8) / 3, "...");
        GameUtil.drawAlignedString(detailGraphics, compareBuffer.toString(), Painter.screenWidth - 4, 2, 4);
        if (5 == (int) screenState)
            switch (lastState) {
                case 17:
                case 18:
                    drawCorners(graphics, originX + scaledOffset(arrowX4), originY + scaledOffset(arrowY4), (byte) 1);
                    break;
                case 15:
                case 16:
                    drawCorners(graphics, originX + scaledOffset(arrowX3), originY + scaledOffset(arrowY3), (byte) 1);
                    break;
                case 13:
                case 14:
                    drawCorners(graphics, originX + scaledOffset(arrowX2), originY + scaledOffset(arrowY2), (byte) 1);
                    break;
                case 11:
                case 12:
                    drawCorners(graphics, originX + scaledOffset(arrowX1), originY + scaledOffset(arrowY1), (byte) 1);
                    break;
            }
        int localTouchX = touchX;
        int localTouchY = touchY;
        int pointX = localTouchX;
        Graphics arrowGraphics = graphics;
        GameEngine owner = this;
        // touchX and touchY are grid offsets, scaled like every other position and added to the
        // area origin.
        if (0 == (int) owner.moveState || 1 == (int) owner.moveState || 2 == (int) owner.moveState || 3 == (int) owner.moveState) {
            int drawX = originX + scaledOffset(pointX);
            int drawY = originY + scaledOffset(localTouchY);
            drawCorners(arrowGraphics, drawX, drawY, (byte) 0);
            if (1 == (int) owner.moveState) {
                // progress bar beside the cursor, filled by animSpeed percent
                int barY = drawY - (tableValue(5, 0, (byte) 3) >> 1);
                // For example, a bar length of 40 and animSpeed 25 give fill 10 and empty 30. The
                // filled slice starts 30 pixels down both on screen and in the source image, so
                // the fill grows up from the bottom, and frame 0 is then drawn over it as the
                // outline.
                int fillWidth = tableValue(5, 1, (byte) 3) * (int) owner.animSpeed / 100;
                int emptyWidth = tableValue(5, 1, (byte) 3) - fillWidth;
                // The bar sits to the right of the cursor when the cursor is in the left half of
                // the area, and mirrored to its left otherwise, so it stays on the field.
                if (originX + (areaWidth >> 1) >= drawX) {
                    int edgeX = drawX + 2;
                    Painter.drawImageClipped(arrowGraphics, spriteImages[5], edgeX, barY + emptyWidth, tableValue(5, 1, (byte) 0), tableValue(5, 1, (byte) 1) + emptyWidth, tableValue(5, 1, (byte) 2), fillWidth, false, false);
                    drawClipped(arrowGraphics, 5, 0, edgeX, barY, false, false, 0);
                }
                else {
                    int edgeX = drawX - 2 - tableValue(5, 0, (byte) 2);
                    Painter.drawImageClipped(arrowGraphics, spriteImages[5], edgeX, barY + emptyWidth, tableValue(5, 1, (byte) 0), tableValue(5, 1, (byte) 1) + emptyWidth, tableValue(5, 1, (byte) 2), fillWidth, true, false);
                    drawClipped(arrowGraphics, 5, 0, edgeX, barY, true, false, 0);
                }
            }
        }
        Graphics listGraphics = graphics;
        // Clips the labels to the play-area column from the top of the screen down to the bottom
        // of the field; resetClip below restores the full screen for later drawing.
        graphics.setClip(originX, 0, areaWidth, originY + areaHeight);
        int bufferIndex = 0;
        int entryIndex = 0;
        int row = 0;
        while (row < entryCount) {
            textBuffer2.delete(0, textBuffer2.length());
            byte value = bufferCells[bufferIndex + 1];
            // Non-negative values get a '+', so 5 shows as "+5", 0 as "+0" and -3 as "-3".
            if (0 <= value)
                textBuffer2.append('+');
            textBuffer2.append(value);
            GameUtil.drawAlignedString(listGraphics, textBuffer2.toString(), dictionaryIndex[entryIndex + 4], dictionaryIndex[entryIndex + 5], 1);
            bufferIndex += entryStride;
            entryIndex += gridStride;
            row++;
        }
        Painter.resetClip(listGraphics);
    }

    /**
     * Draws only when there is a margin left of the area. It tiles marker frame 3 of table 5 down
     * both sides, mirrored on the left, stepping by its height: for example, startY 0, endY 100
     * and a step of 30 draw at 0, 30, 60 and 90.
     */
    private static void drawSliderMarkers(Graphics graphics, int startY, int endY) {
        if (0 < originX) {
            short markerLeft = tableValue(5, 3, (byte) 2);
            short step = tableValue(5, 3, (byte) 3);
            int limit = endY + 0;
            int y = startY;
            for (; y < limit; y += step) {
                drawClipped(graphics, 5, 3, originX - markerLeft, y, true, false, 0);
                drawClipped(graphics, 5, 3, originX + areaWidth, y, false, false, 0);
            }
        }
    }

    private static void drawBackdrop(Graphics graphics) {
        // Anchor 20 is TOP|LEFT in MIDP, so the backdrop starts right below the header strip.
        graphics.drawImage(Painter.images[0], 0, originY, 20);
        if (bgImage != null) {
            graphics.drawImage(bgImage, 0, 20, 20);
            graphics.drawImage(backgroundImage, 200, 20, 20);
        }
    }

    /**
     * Turns a fixed-point grid offset into a pixel offset by multiplying it by animStep, converted
     * to fixed point, and rounding back to an int; every field position in this class goes through
     * it.
     */
    private static int scaledOffset(int value) {
        return GameUtil.fixedRound(GameUtil.fixedMultiplyInt(GameUtil.toFixed((int) animStep), value, (byte) 1));
    }

    /**
     * Places a cell at base plus the scaled offset and dispatches on type. -1 and 0 draw nothing,
     * 33 uses frame 0 of tile set 9, and the rest use frame type of tile set 2. Types 9, 15 and 23
     * add animated overlays, and 15 also passes frame to the timer overlay. Portals 16 and 17
     * animate only when frame is -4 and otherwise show their first frame.
     */
    public static final void drawSpriteFrame(Graphics graphics, int areaX, int areaY, int areaW, int areaH, int baseX, int baseY, byte type, int offX, int offY, int frame) {
        int x = baseX + scaledOffset(offX);
        int y = baseY + scaledOffset(offY);
        switch (type) {
            case -1:
                return;
            case 0:
                return;
            case 9:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                GameUtil.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, cellY, pressedFrame, -1, x, y);
                return;
            case 15:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                GameUtil.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, bestTime, bombTimerSprite, frame, x, y);
                GameUtil.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, cellY, pressedFrame, -1, x, y);
                return;
            case 16:
            case 17:
                // Subtraction binds tighter than >>, so this is half of (markWidth - animStep);
                // markWidth 20 and animStep 16 shift the portal 2 pixels left so it centres on the
                // cell.
                int cx = x - (markWidth - animStep >> 1);
                int cy = y - (markHeight - animDelay >> 1);
                {
                    short sprite = 16 == (int) type ? rportalSprite : bportalSprite;
                    if (-4 == frame) {
                        GameUtil.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, bportalAnim, sprite, -1, cx, cy);
                        return;
                    }
                    GameUtil.drawClippedFrame(graphics, areaX, areaY, areaW, areaH, sprite, (short) 0, cx, cy, false, false);
                    return;
                }
            case 23:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                GameUtil.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, chemicalAnim, chemicalFrame, -1, x, y);
                return;
            case 33:
                drawTile(graphics, areaX, areaY, areaW, areaH, 9, 0, x, y, false, false, 0);
                return;
            default:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                return;
        }
    }

    /**
     * Draws frame drawMode of tile set 4 at the scaled offset, clipped to the given area.
     */
    private final void drawItemFrame(Graphics graphics, int areaX, int areaY, int areaW, int areaH, int baseX, int baseY, int offX, int offY) {
        drawTile(graphics, areaX, areaY, areaW, areaH, 4, (int) drawMode, baseX + scaledOffset(offX), baseY + scaledOffset(offY), false, false, 34);
    }

    /**
     * Adds a direction arrow on each side of the cell at (x, y) only where the field continues.
     * Left and up need x or y past the origin; right and down need room for a full animStep cell
     * before the far edge. The left and up arrows are mirrored copies of the right and down
     * frames.
     */
    private static void drawEdgeArrows(Graphics graphics, int x, int y) {
        if (originX < x)
            drawTile(graphics, originX, originY, areaWidth, areaHeight, 6, 2, x - 1, y + (tableValue(6, 0, (byte) 3) >> 1), true, false, 36);
        if (originX + areaWidth - animStep > x)
            drawTile(graphics, originX, originY, areaWidth, areaHeight, 6, 2, x + tableValue(6, 0, (byte) 2) + 1, y + (tableValue(6, 0, (byte) 3) >> 1), false, false, 32);
        if (originY < y)
            drawTile(graphics, originX, originY, areaWidth, areaHeight, 6, 3, x + (tableValue(6, 0, (byte) 2) >> 1), y - 1, false, false, 66);
        if (originY + areaHeight - animStep > y)
            drawTile(graphics, originX, originY, areaWidth, areaHeight, 6, 3, x + (tableValue(6, 0, (byte) 2) >> 1), y + tableValue(6, 0, (byte) 3) + 1, false, true, 2);
    }

    /**
     * Follows the same pattern as drawMenuEntries: the header only on a full redraw, then a
     * cleared list area and the flagged grid on every call.
     */
    private final void drawInfoScreen(Graphics graphics) {
        if (0 != (0x20 & dirtyFlags)) {
            drawMessage(graphics, GameUtil.getString((short) 78), 4);
            dirtyFlags &= ~0x20;
        }
        clearListArea(graphics);
        drawFlaggedGrid(graphics);
    }

}
