/*
 * Draws menu-style screens onto a MIDP Graphics: a horizontal strip of item icons, a scrolling
 * list of labelled items, and three five-column paged grids read from the saveData, itemData and
 * levelData byte arrays. All methods share screen state through static fields, such as scroll and
 * selection indexes and layout sizes. Bit 0x20 of dirtyFlags makes the next draw also paint the
 * static frame, rules and soft-key buttons, and the method that does so then clears the bit. Frame
 * methods hand positions to the content methods; for example, drawTopBar returns the y that
 * drawTabs lays its row out from. Sprite drawing and size lookups go through the inherited
 * drawClipped and tableValue.
 */
package com.ea.bombblocks;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {

    private static Image bgImage = null;
    private static Image backgroundImage = null;
    private static byte[] itemsSetF = {3, 7, 0, 5, 6, 2};
    private static byte[] codesB = {3, 5, 6, 2};
    private static byte[] codesC = {0, 7, 4, 2};
    private static byte[] codesD = {1, 7, 0, 4, 2};
    private static byte[] itemsSetJ = {4, 7, 0, 2};
    private static byte[] dirTableB = {0, 7, 4, 2};
    private static byte[] columnIds = {11, 10, 13, 12};
    private static byte[] itemsSetM = {15, 8, 9, 10, 17, 16};
    private static byte[] menuPathJ = {18, 19, 15, 16};
    private static byte itemCount2 = 0;
    private static byte entryCount2 = 0;
    /**
     * Read only at index 2, as the x at which drawTabs places its selection marker.
     */
    private static short[] labelOffsets = null;
    private static short hudLeft = (short)0;
    private static short bottomY = (short)0;
    private static short listTop = (short)0;
    /**
     * Vertical step between rows in drawItemList.
     */
    private static byte columnSpacing = 0;
    /**
     * Used as the number of visible rows in the scrolling list, both for the window end and for
     * the down arrow.
     */
    private static byte fireDelay = 0;
    /**
     * Extra top padding added to listTop before the first list row.
     */
    private static byte ammo = 0;
    static byte subState = -1;
    static int animFrame = 0;
    private static byte[] saveData = null;
    private static byte[] itemData = null;
    private static byte[] levelData = null;
    private static byte selectedIndex2 = 0;
    /**
     * Index of the first visible entry in the list and of the first slot in the icon strip.
     */
    private static byte scrollOffset = 0;
    private static byte[] cellTypes = null;
    private static byte[] iconBytes = null;
    private static byte cursorPos = 0;
    /**
     * Holds x positions for up to five icon slots in drawTabs, indexed 0 to 4.
     */
    private static short[] currentPos = null;
    private static short[] cellCodes = null;
    private static byte selectedItem = 0;
    /**
     * First visible grid row in the three paged grids; each grid shows at most five rows from
     * here.
     */
    private static byte pageStart = 0;
    private static Image frameImage = null;
    private static byte animStep = 0;
    private static byte animDelay = 0;
    private static byte lineSpacing = 0;
    /**
     * Width of one grid cell; every grid is five cells wide.
     */
    private static short bossX = 0;
    /**
     * Height of one grid cell; at most five rows are shown, so a grid page is 5 * bossY tall.
     */
    private static short bossY = 0;
    private static Image[] spriteImages = null;
    private static byte dirtyFlags = 0;
    /**
     * Shared scratch buffer; each method empties it before building a string, so no text carries
     * over between calls.
     */
    private static StringBuffer textBuffer2 = null;
    /**
     * Counts calls that actually drew the help hint; the shown code never resets it.
     */
    private static int helpShownCount = 0;
    private final void drawTabs(Graphics graphics, final int n) {
        // y of the icon row, one font height below the caption row at n.
        int fontHeight = n + GameResources.getFontHeight();
        // Slot 0 is drawn only when cursorPos is 2, and slot 4 only when it is 3. Those positions
        // show four icons and every other cursorPos shows three.
        if (2 == GameEngine.cursorPos) {
            byte scrollOffset = GameEngine.scrollOffset;

            drawClipped(graphics, 3, GameEngine.itemTable[GameEngine.cellTypes[scrollOffset]], GameEngine.currentPos[0], fontHeight, false, false, 2);
        }
        // Slot indexes wrap around the item ring. With 6 items and scrollOffset 4, slot 1 is item
        // 5, slot 3 is (4+3)%6 = 1 and slot 4 is 8%6 = 2.
        final int n2 = (GameEngine.scrollOffset + 1) % GameEngine.cellTypes.length;

        drawClipped(graphics, 3, itemTable[cellTypes[n2]], GameEngine.currentPos[1], fontHeight, false, false, 2);

        // The centre slot always shows selectedIndex2 directly rather than an offset from
        // scrollOffset.
        drawClipped(graphics, 3, itemTable[cellTypes[selectedIndex2]], GameEngine.currentPos[2], fontHeight, false, false, 2);

        // The item name is shown only in cursor position 0. It is centred on slot 2 in the caption
        // row at y n.
        if (0 == GameEngine.cursorPos) {
            GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
            GameEngine.textBuffer2.append(GameResources.getString(GameEngine.spriteIds[GameEngine.cellTypes[GameEngine.selectedIndex2]]));
            GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), GameEngine.currentPos[2], n, 2);
        }

        final int n3 = (GameEngine.scrollOffset + 3) % GameEngine.cellTypes.length;

        drawClipped(graphics, 3, itemTable[cellTypes[n3]], GameEngine.currentPos[3], fontHeight, false, false, 2);

        if (3 == GameEngine.cursorPos) {
            final int n4 = (GameEngine.scrollOffset + 4) % GameEngine.cellTypes.length;

            drawClipped(graphics, 3, itemTable[cellTypes[n4]], GameEngine.currentPos[4], fontHeight, false, false, 2);
        }
        // The marker is placed at labelOffsets[2] horizontally and half the selected item's table
        // value below the top of the icon row.
        final short tableValue = tableValue(3, itemTable[cellTypes[selectedIndex2]], (byte) 2);

        final int n5 = fontHeight + (tableValue >> 1);
        final int corners = GameEngine.labelOffsets[2];

        drawCorners(graphics, corners, n5, (byte) 3);
    }
    
    private static void drawCursorIcon(Graphics graphics, int n, int n2) {
        // Anchor 3 is HCENTER|VCENTER, so sprite 7 is centred on (n, n2).
        final byte b = 7;
        graphics.drawImage(GameEngine.spriteImages[b], n, n2, 3);
    }

    private final short drawTopBar(Graphics graphics) {
        // Top of the black bar, lineSpacing below mid-screen. The rules sit at lineSpacing above
        // it and at its bottom edge.
        int halfHeight = (Painter.screenHeight >> 1) + GameEngine.lineSpacing;
        final int n3;
        // n3 is half a font height: the top padding of the caption inside the bar.
        int n2 = n3 = GameResources.getFontHeight() >> 1;
        final int n4 = GameResources.getFontHeight() + (n2 << 1);
        final short tableValue = tableValue(3, 0, (byte) 3);

        // Bar height is a font height, two half-height paddings and the table value. With font
        // height 12 and a table value of 16, that gives 6+6+12+16 = 40.
        final int n5 = n4 + tableValue;
        // bit 0x20 of dirtyFlags requests a full redraw of the static parts
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            final byte b = 41;

            drawSequence(graphics, b, GameEngine.frameImage, GameEngine.iconBytes);
            // Substate 35 skips both the rules and the bar fill, so whatever is already on screen
            // shows through there.
            if (35 != GameEngine.subState) {
                drawRow(graphics, 0, halfHeight - GameEngine.lineSpacing, Painter.screenWidth);
                drawRow(graphics, 0, halfHeight + n5, Painter.screenWidth);
            }
        }
        if (35 != GameEngine.subState) {

            graphics.setColor(0);

            graphics.fillRect(0, halfHeight, Painter.screenWidth, n5);
        }
        // Returns the caption y, half a font height into the bar. With screenHeight 208 and
        // lineSpacing 4 the bar starts at 108 and this returns 114.
        return (short) (halfHeight + n3);
    }

    private final void drawScreenFrame(Graphics graphics) {
        // Both images are anchored top-left (20), the second at x 200. The pair is skipped
        // entirely when bgImage is null.
        if (0 != (0x20 & GameEngine.dirtyFlags) && GameEngine.bgImage != null) {
            graphics.drawImage(GameEngine.bgImage, 0, 0, 20);
            graphics.drawImage(GameEngine.backgroundImage, 200, 0, 20);

        }
        // Must run while bit 0x20 is still set so drawTopBar also repaints its static rules and
        // sequence.
        final short topBar = drawTopBar(graphics);
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            drawCursorIcon(graphics, Painter.halfWidth, Painter.halfHeight >> 1);
            // swapSoftKeys chooses the bottom-left corner instead of the bottom-right one for the
            // soft-key sprite.
            if (Painter.swapSoftKeys) {

                drawClipped(graphics, 0, 0, 0, Painter.screenHeight, false, false, 64);

            } else {
                drawClipped(graphics, 0, 0, Painter.screenWidth, Painter.screenHeight, false, false, 68);

            }
            final byte dirtyFlags = GameEngine.dirtyFlags;

            // Masking with 0xFFFFFFDF clears only bit 0x20, so the static parts are not repainted
            // on later frames until the bit is set again.
            GameEngine.dirtyFlags = (byte) (dirtyFlags & 0xFFFFFFDF);
        }
        // The icon strip is redrawn on every call, laid out from the y that drawTopBar returned.
        drawTabs(graphics, topBar);
    }

    private final void drawCanvas(Graphics graphics) {
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            // The help button is drawn after the frame, at the same corner coordinates as the
            // frame's soft-key sprite, so it is painted over it.
            drawScreenFrame(graphics);

            drawHelpButton(graphics);
            final byte dirtyFlags = GameEngine.dirtyFlags;

            GameEngine.dirtyFlags = (byte) (dirtyFlags & 0xFFFFFFDF);
        }
        // The header is drawn on every call, outside the full-redraw check.
        drawHeader(graphics);
    }

    private final void drawMessage(Graphics graphics, String label, final int n) {
        graphics.setColor(0);

        // Blanks the whole screen before the two horizontal rules at hudLeft and bottomY.
        graphics.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
        drawRow(graphics, 0, GameEngine.hudLeft, Painter.screenWidth);
        drawRow(graphics, 0, GameEngine.bottomY, Painter.screenWidth);

        // The title is centred horizontally at y hudLeft / 2, midway between the screen top and
        // the upper rule.
        GameResources.drawAlignedString(graphics, label, Painter.halfWidth, GameEngine.hudLeft >> 1, 34);

        // Bit 0x4 of n adds the help button and bit 0x2 adds the bottom-centre sprite;
        // drawSlotPage passes 4, so it gets only the help button.
        if (0 != (0x4 & n)) {
            drawHelpButton(graphics);
        }
        if (0 != (n & 0x2)) {

            drawClipped(graphics, 0, 2, Painter.halfWidth, Painter.screenHeight, false, false, 66);

        }
    }

    private static void drawHelpButton(Graphics graphics) {
        if (Painter.swapSoftKeys) {
            // The help button goes bottom-left when soft keys are swapped and bottom-right
            // otherwise.
            drawClipped(graphics, 0, 10, 0, Painter.screenHeight, false, false, 64);
        } else {
            drawClipped(graphics, 0, 10, Painter.screenWidth, Painter.screenHeight, false, false, 68);
        }
    }

    private static void drawCancelButton(Graphics graphics) {
        if (Painter.swapSoftKeys) {
            // Cancel uses the same corner choice as the help button, with sprite 11.
            drawClipped(graphics, 0, 11, 0, Painter.screenHeight, false, false, 64);
        } else {
            drawClipped(graphics, 0, 11, Painter.screenWidth, Painter.screenHeight, false, false, 68);
        }
    }

    private static void drawToggleButton(Graphics graphics, byte frame, byte alignment, boolean flipH, boolean flipV) {
        // Takes the corner opposite to the help and cancel buttons for the same swapSoftKeys
        // value.
        if (Painter.swapSoftKeys) {
            drawClipped(graphics, frame, alignment, Painter.screenWidth, Painter.screenHeight, flipH, false, 68);
        } else {
            drawClipped(graphics, frame, alignment, 0, Painter.screenHeight, flipH, false, 64);
        }
    }

    private static void drawHelpHint(Graphics graphics) {
        // The hint is drawn on the first 51 calls (count 0 through 50) and never again afterwards.
        if (GameEngine.helpShownCount > 50) {
            return;
        }
        ++GameEngine.helpShownCount;
        if (Painter.swapSoftKeys) {
            drawClipped(graphics, 0, 12, 0, Painter.screenHeight, false, false, 64);
        } else {

            drawClipped(graphics, 0, 12, Painter.screenWidth, Painter.screenHeight, false, false, 68);

        }
    }
    private static void clearListArea(Graphics g) {
        g.setColor(0);
        // Height is bottomY - hudLeft - lineSpacing. With hudLeft 30, bottomY 180 and lineSpacing
        // 4, a 146-pixel band starting at listTop is blanked.
        g.fillRect(
            0,
            GameEngine.listTop,
            Painter.screenWidth,
            GameEngine.bottomY - GameEngine.hudLeft - GameEngine.lineSpacing
        );
    }

    private final void drawTitledList(Graphics graphics, final String s, final int n) {
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            drawMessage(graphics, s, n);

            final byte dirtyFlags = GameEngine.dirtyFlags;

            GameEngine.dirtyFlags = (byte) (dirtyFlags & 0xFFFFFFDF);
        }

        // The list band is cleared on every call. The rules are drawn again afterwards in case the
        // fill reached them.
        clearListArea(graphics);

        drawRow(graphics, 0, GameEngine.hudLeft, Painter.screenWidth);
        drawRow(graphics, 0, GameEngine.bottomY, Painter.screenWidth);
        // The up arrow shows when rows are hidden above. The down arrow shows when more rows
        // follow: 10 items with scrollOffset 3 and fireDelay 5 shows both, since 10 > 8.
        drawArrows(graphics, 0 < GameEngine.scrollOffset, GameEngine.cellTypes.length > GameEngine.scrollOffset + GameEngine.fireDelay, GameEngine.hudLeft, GameEngine.bottomY);

        drawItemList(graphics, 4, GameEngine.listTop + GameEngine.ammo);
    }

    private final void drawItemList(Graphics graphics, final int n, int n2) {
        // The window is scrollOffset up to scrollOffset + fireDelay, clamped to the item count.
        // Near the end of the list fewer rows are drawn.
        int n3 = GameEngine.scrollOffset + GameEngine.fireDelay;
        if (GameEngine.cellTypes.length < n3) {
            n3 = GameEngine.cellTypes.length;
        }
        final byte scrollOffset = GameEngine.scrollOffset;

        for (byte index = scrollOffset; index < n3; ++index) {
            final int n4 = n2;
            // items are always drawn at a fixed left margin
            final int n5 = 4;

            final byte b = GameEngine.cellTypes[index];

            final boolean b2 = index == GameEngine.selectedIndex2;
            // itemTable maps an item type to its sprite frame, which also keys the table-value
            // lookups below.
            final short n8 = (short) GameEngine.itemTable[b];

            final short tableValue = tableValue(3, n8, (byte) 2);

            final short tableValue2 = tableValue(3, n8, (byte) 3);
            drawClipped(graphics, 3, n8, n5, n4, false, false, 0);

            // The selection marker is centred on the icon, using half its horizontal and vertical
            // table values.
            if (b2) {
                final int n9 = n5 + (tableValue >> 1);
                final int n10 = n4 + (tableValue2 >> 1);

                drawCorners(graphics, n9, n10, (byte) 3);

            }
            GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
            GameEngine.textBuffer2.append(GameResources.getString(GameEngine.spriteIds[b]));
            // The label starts right of the icon, spaced by animStep, and is vertically centred on
            // it.
            GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), n5 + tableValue + GameEngine.animStep, n4 + (tableValue2 >> 1), 32);

            n2 = n4 + (short) GameEngine.columnSpacing;
        }
    }

    private final void drawListItems(Graphics g, int x, int y) {
        // Fixed sizes from table 4, entry 0, shared by every row: the first value offsets x and
        // the second offsets y.
        final short tableValue = tableValue(4, 0, (byte) 2);
        final short tableValue2 = tableValue(4, 0, (byte) 3);

        // Runs from scrollOffset to the end of cellCodes with no window limit, so rows continue
        // past the bottom if the list is long.
        for (byte index = GameEngine.scrollOffset; index < GameEngine.cellCodes.length; ++index) {
            if (index == GameEngine.selectedIndex2) {
                drawCorners(g, x + tableValue, y + tableValue2, (byte) 0);
            }

            // The label x is 2.5 times the first size; with a size of 8 the text starts at x + 20.
            // Each row then advances by twice the second size.
            GameResources.drawAlignedString(g, GameResources.getString(GameEngine.cellCodes[index]), x + (tableValue << 1) + (tableValue >> 1), y + tableValue2, 32);
            y += tableValue2 << 1;
        }

    }
    
    private static void drawValuePair(Graphics graphics, byte value1, byte value2, int x, int y) {
        // The left icon sits 2 * animStep left of x and the right one animStep right of x. With x
        // 88 and animStep 10 they land at 68 and 98.
        int leftX = x - (GameEngine.animStep << 1);
        drawClipped(graphics, 4, 2, leftX, y, false, false, 34);
        // Text begins 4 pixels plus half the icon's table value past the icon; with a value of 12
        // the left text starts at 78.
        leftX += 4 + (tableValue(4, 2, (byte) 2) >> 1);
        // A value of zero or less draws the icon without its "= n" text; callers pass -1 for
        // entries that have no values.
        if (0 < value1) {
            GameResources.drawAlignedString(graphics, "= " + value1, leftX, y, 32);
        }
        int rightX = x + GameEngine.animStep;
        drawClipped(graphics, 2, 2, rightX, y, false, false, 34);
        rightX += 4 + (tableValue(2, 2, (byte) 2) >> 1);
        if (0 < value2) {
            GameResources.drawAlignedString(graphics, "= " + value2, rightX, y, 32);
        }
    }

    private final void drawSlotPage(Graphics graphics) {
        short listTop = GameEngine.listTop;
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            // Static part, drawn only on a full redraw: the message screen with string 34 as its
            // title and the help button.
            drawMessage(graphics, GameResources.getString((short) 34), 4);
            GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
            final byte dirtyFlags = GameEngine.dirtyFlags;

            GameEngine.dirtyFlags = (byte) (dirtyFlags & 0xFFFFFFDF);
        }
        graphics.setColor(0);

        // Unlike clearListArea, this blanks everything from listTop down to the lower rule.
        graphics.fillRect(0, listTop, Painter.screenWidth, GameEngine.bottomY - listTop);

        GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
        // Slot 0 is the header cell and uses string 38. Other slots use string 39 followed by the
        // slot's name.
        if (0 == GameEngine.selectedItem) {
            GameEngine.textBuffer2.append(GameResources.getString((short) 38));
        } else {
            GameEngine.textBuffer2.append(GameResources.getString((short) 39));

            GameEngine.textBuffer2.append(" ");
            appendCellName((int) GameEngine.selectedItem, GameEngine.textBuffer2);
        }

        GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), Painter.halfWidth, listTop, 2);

        final int valueY = listTop + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        // selectedItem indexes pairs of bytes: saveData[6 + 2k] is the slot flag and
        // noteSequence[2k], [2k+1] its values. Values show only for k in 0..40 whose flag byte is
        // zero.
        if (0 <= GameEngine.selectedItem && 41 > GameEngine.selectedItem && 0 == GameEngine.saveData[6 + (GameEngine.selectedItem << 1)]) {
            drawValuePair(graphics, noteSequence[GameEngine.selectedItem << 1], GameEngine.noteSequence[(GameEngine.selectedItem << 1) + 1], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }

        final int n6 = 5 * GameEngine.bossX;
        // The five-cell grid is centred horizontally. With halfWidth 88 and bossX 24 it starts at
        // 88 - 60 = 28.
        final int gridX = Painter.halfWidth - (n6 >> 1);
        final int halfCellW = GameEngine.bossX >> 1;
        final int halfCellH = GameEngine.bossY >> 1;
        int cellX = gridX;
        int cellY;
        // The grid is centred vertically in the space between the value line and bottomY, assuming
        // five full rows.
        final int gridY = cellY = valueY + (GameEngine.bottomY - valueY - GameEngine.bossY * 5 >> 1);

        // Shows at most five rows, clamped to itemCount2 rows in total.
        int endIndex = GameEngine.pageStart + 5;
        if (GameEngine.itemCount2 < endIndex) {
            endIndex = GameEngine.itemCount2;
        }

        // four save slots per row; row 0 is a single header cell
        int saveIndex;
        // Row 0 holds no slots, so a page starting at row r begins at slot (r - 1) * 4 + 1.
        // pageStart 3 starts at slot 9, past the eight slots of rows 1 and 2.
        if (0 < GameEngine.pageStart) {
            saveIndex = (GameEngine.pageStart - 1 << 2) + 1;
        } else {
            saveIndex = 1;
        }

        for (byte row = GameEngine.pageStart; row < endIndex; ++row) {
            // Row 0 is a single full-width header cell whose highlight corresponds to selectedItem
            // 0.
            if (0 == row) {
                graphics.setColor(0);

                graphics.fillRect(cellX, cellY, GameEngine.bossX * 5, GameEngine.bossY);
                drawClipped(graphics, 0, 8, Painter.halfWidth, cellY, false, false, 2);

                if (0 == GameEngine.selectedItem) {
                    final int corner = Painter.halfWidth;
                    final int corner2 = cellY + (GameEngine.bossY >> 1);

                    drawCorners(graphics, corner, corner2, (byte) 0);

                }
                cellY += GameEngine.bossY;
            } else {
                // The left column is built as a strip: a cap sprite, then sprite 5 repeated every
                // step pixels to fill the height between the caps, then a second cap.
                drawClipped(graphics, 1, 6, cellX, cellY, false, true, 0);
                int topY = cellY + tableValue(1, 6, (byte) 3);
                final int fillHeight = GameEngine.bossY - (tableValue(1, 6, (byte) 3) << 1);
                final short step = tableValue(1, 5, (byte) 3);
                for (int offset = 0; offset < fillHeight; offset += step) {
                    drawClipped(graphics, 1, 5, cellX, topY, false, false, 0);
                    topY += step;
                }
                drawClipped(graphics, 1, 6, cellX, topY, false, false, 0);

                // Row 1 always has icon 7. Later rows use 8 + 2 * (row - 2), plus one when the
                // row's first slot has a zero flag byte, so row 3 uses 10 or 11.
                if (1 == row) {
                    drawClipped(graphics, 1, 7, cellX + halfCellW, cellY + halfCellH, false, false, 34);
                } else if (0 == GameEngine.saveData[6 + (saveIndex << 1)]) {
                    drawClipped(graphics, 1, 8 + (row - 2 << 1) + 1, cellX + halfCellW, cellY + halfCellH, false, false, 34);
                } else {
                    drawClipped(graphics, 1, 8 + (row - 2 << 1), cellX + halfCellW, cellY + halfCellH, false, false, 34);
                }

                int slotX = cellX + GameEngine.bossX;
                for (byte column = 0; column < 4; ++column) {
                    // A zero flag byte draws the filled background and the icon stored in the byte
                    // after it; any other value draws the empty background.
                    if (0 == GameEngine.saveData[6 + (saveIndex << 1)]) {
                        drawClipped(graphics, 0, 5, slotX, cellY, false, false, 0);

                        drawClipped(graphics, 1, (int) GameEngine.saveData[6 + (saveIndex << 1) + 1], slotX + halfCellW, cellY + halfCellH, false, false, 34);

                    } else {
                        drawClipped(graphics, 0, 6, slotX, cellY, false, false, 0);

                    }
                    if (saveIndex == GameEngine.selectedItem) {
                        final int corner3 = slotX + (GameEngine.bossX >> 1);
                        final int corner4 = cellY + (GameEngine.bossY >> 1);

                        drawCorners(graphics, corner3, corner4, (byte) 0);

                    }
                    slotX += GameEngine.bossX;
                    // saveIndex keeps counting across rows, so each row of four continues where
                    // the previous one ended.
                    ++saveIndex;
                }
                cellX = gridX;
                cellY += GameEngine.bossY;
            }
        }
        final int n13 = GameEngine.bossX * 5;

        graphics.setColor(0);

        // Clears a column two table values wide right of the grid, so stale arrows from the
        // previous page disappear.
        graphics.fillRect(gridX + n13, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.bossY);
        // The top arrow pair appears when earlier rows exist and the bottom pair when rows remain
        // beyond this page. Each pair is two copies side by side with different flag arguments.
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + n13, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + n13 + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.itemCount2 > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + n13, gridY + 5 * GameEngine.bossY, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + n13 + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.bossY, false, false, 64);

        }
    }

    private final void drawFlaggedGrid(Graphics graphics) {
        final short listTop = GameEngine.listTop;
        GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
        // The heading is string 43; the text row below describes the selected entry or shows '-'.
        GameEngine.textBuffer2.append(GameResources.getString((short) 43));

        GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), Painter.halfWidth, listTop, 2);

        final int textY = listTop + GameResources.getFontHeight();
        GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
        // Entries are 24 bytes long, so entry 3 starts at byte 72 and its value pair is read from
        // bytes 73 and 74.
        if (0 != (GameEngine.itemData[GameEngine.selectedItem * 24] & 0x1)) {
            appendDescription(GameEngine.selectedItem, GameEngine.textBuffer2);
        } else {
            GameEngine.textBuffer2.append('-');
        }

        GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), Painter.halfWidth, textY, 2);

        final int valueY = textY + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        if (0 != (GameEngine.itemData[GameEngine.selectedItem * 24] & 0x1)) {
            drawValuePair(graphics, GameEngine.itemData[GameEngine.selectedItem * 24 + 1], GameEngine.itemData[GameEngine.selectedItem * 24 + 2], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }
        final int gridY = valueY + (GameEngine.bottomY - valueY - GameEngine.bossY * 5 >> 1);
        final int gridX = Painter.halfWidth - (5 * GameEngine.bossX >> 1);
        final int halfCellW = GameEngine.bossX >> 1;
        final int halfCellH = GameEngine.bossY >> 1;
        int cellX = gridX;
        int cellY = gridY;

        graphics.setColor(0);
        // The whole 5-by-5 grid area is blanked first, so rows past the page end are left empty.
        graphics.fillRect(cellX, cellY, 5 * GameEngine.bossX, 5 * GameEngine.bossY);
        // entryCount2 counts rows of five here, so paging works in rows: pageStart 2 starts at
        // entry 10.
        int endRow = GameEngine.pageStart + 5;
        if (GameEngine.entryCount2 < endRow) {
            endRow = GameEngine.entryCount2;
        }
        // each entry occupies 24 bytes; bit 0 marks it as present, bit 1 picks its icon
        int entryIndex = GameEngine.pageStart * 5;
        for (byte row = GameEngine.pageStart; row < endRow; ++row) {
            for (byte column = 0; column < 5; ++column) {
                // The entry index continues across rows, so row r, column c reads entry 5r + c.
                if (0 != (GameEngine.itemData[entryIndex * 24] & 0x1)) {
                    drawClipped(graphics, 0, 5, cellX, cellY, false, false, 0);
                    if (0 != (GameEngine.itemData[entryIndex * 24] & 0x2)) {
                        drawClipped(graphics, 1, 4, cellX + halfCellW, cellY + halfCellH, false, false, 34);
                    } else {
                        drawClipped(graphics, 1, 1, cellX + halfCellW, cellY + halfCellH, false, false, 34);
                    }
                } else {
                    drawClipped(graphics, 0, 6, cellX, cellY, false, false, 0);
                }
                if (entryIndex == GameEngine.selectedItem) {
                    drawCorners(graphics, cellX + (GameEngine.bossX >> 1), cellY + (GameEngine.bossY >> 1), (byte) 0);
                }
                cellX += GameEngine.bossX;
                ++entryIndex;
            }
            cellX = gridX;
            cellY += GameEngine.bossY;
        }

        final int gridWidth = GameEngine.bossX * 5;

        graphics.setColor(0);
        // Same arrow column logic as drawSlotPage, bounded by entryCount2 instead of itemCount2.
        graphics.fillRect(gridX + gridWidth, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.bossY);
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.entryCount2 > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY + 5 * GameEngine.bossY, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.bossY, false, false, 64);

        }
    }

    private final void drawRecordGrid(Graphics graphics) {
        final short listTop = GameEngine.listTop;
        // The heading is string 44. The rest mirrors drawFlaggedGrid, but reads levelData records
        // 41 bytes long.
        GameResources.drawAlignedString(graphics, GameResources.getString((short) 44), Painter.halfWidth, listTop, 2);

        final int textY = listTop + GameResources.getFontHeight();
        GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
        // A record counts as present when the int read from its start is positive. For
        // selectedItem 3 the record starts at byte 123.
        if (0 < GameResources.readInt(GameEngine.levelData, GameEngine.selectedItem * 41)) {
            appendExtra(GameEngine.selectedItem, GameEngine.textBuffer2);
        } else {
            GameEngine.textBuffer2.append('-');
        }

        GameResources.drawAlignedString(graphics, GameEngine.textBuffer2.toString(), Painter.halfWidth, textY, 2);

        final int valueY = textY + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        if (0 < GameResources.readInt(GameEngine.levelData, GameEngine.selectedItem * 41)) {
            // The value pair comes from bytes 4 and 5 of the record; selectedItem 3 reads bytes
            // 127 and 128.
            drawValuePair(graphics, GameEngine.levelData[GameEngine.selectedItem * 41 + 4], GameEngine.levelData[GameEngine.selectedItem * 41 + 5], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }
        final int gridY = valueY + (GameEngine.bottomY - valueY - GameEngine.bossY * 5 >> 1);
        final int gridX = Painter.halfWidth - (5 * GameEngine.bossX >> 1);
        final int halfCellW = GameEngine.bossX >> 1;
        final int halfCellH = GameEngine.bossY >> 1;
        int cellX = gridX;
        int cellY = gridY;

        graphics.setColor(0);
        graphics.fillRect(cellX, cellY, 5 * GameEngine.bossX, 5 * GameEngine.bossY);
        // Row count and paging share entryCount2 with drawFlaggedGrid, so both grids page through
        // the same number of rows.
        int endRow = GameEngine.pageStart + 5;
        if (GameEngine.entryCount2 < endRow) {
            endRow = GameEngine.entryCount2;
        }
        // each record occupies 41 bytes and is present when its leading value is positive
        int recordIndex = GameEngine.pageStart * 5;
        for (byte row = GameEngine.pageStart; row < endRow; ++row) {
            for (byte column = 0; column < 5; ++column) {
                if (0 < GameResources.readInt(GameEngine.levelData, recordIndex * 41)) {

                    drawClipped(graphics, 0, 5, cellX, cellY, false, false, 0);
                    // Byte 6 of the record selects the icon drawn centred in a present cell.
                    drawClipped(graphics, 1, GameEngine.levelData[recordIndex * 41 + 6], cellX + halfCellW, cellY + halfCellH, false, false, 34);
                } else {
                    drawClipped(graphics, 0, 6, cellX, cellY, false, false, 0);

                }
                if (recordIndex == GameEngine.selectedItem) {
                    final int cornerX = cellX + (GameEngine.bossX >> 1);
                    final int cornerY = cellY + (GameEngine.bossY >> 1);

                    drawCorners(graphics, cornerX, cornerY, (byte) 0);

                }
                cellX += GameEngine.bossX;
                ++recordIndex;
            }
            cellX = gridX;
            cellY += GameEngine.bossY;
        }

        final int gridWidth = GameEngine.bossX * 5;

        graphics.setColor(0);
        // Clears the arrow column, then draws up and down arrow pairs exactly as the other two
        // grids do.
        graphics.fillRect(gridX + gridWidth, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.bossY);
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.entryCount2 > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY + 5 * GameEngine.bossY, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.bossY, false, false, 64);

        }
    }
}
