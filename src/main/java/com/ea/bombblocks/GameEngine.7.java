/*
 * Runs the entry actions of a two-level screen state machine. changeState takes a screen state and
 * a sub-state and first resets keys. When the screen state differs from the current one, it runs
 * that state's setup. When the sub-state differs and isn't -1, it stores the old sub-state in
 * actionArg and runs the sub-state's setup. Setup mostly picks a menu list through setData,
 * restores a saved selection from a stack whose top belongs to the sub-state, places tips and text
 * boxes, sets dirty bits, or starts a timed worker through startThread. All of this state is
 * static and shared, so call order matters; for example, entering state 6 builds the attribute
 * table from saveData[4] before its sub-states read it.
 */
package com.ea.bombblocks;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so all instances of this engine share one screen state, one
 * selection and one set of buffers. Only the touch, move and hover fields and returnState belong
 * to the instance.
 */
public final class GameEngine
extends Painter
implements Runnable
{

    private static Image bgImage = null;
    private static Image backgroundImage = null;
    /**
     * Flags indexed by cell id while state 6 builds its attribute rows. A cell id outside 0..37 is
     * treated as blocked there, so it is never listed.
     */
    private static boolean[] blockedTiles = new boolean[38];
    private static byte[][] tileGroups = {{9}, {5, 6, 8, 7}, {16, 17}, {10, 11}, {23, 29, 30}, {15, 18, 19}, {32, 31, 14}, {33, 20}};
    private static byte selectedIndex = -1;
    /**
     * Assigned to cellTypes when sub-state 10 is entered. Its length minus two (8 - 2 = 6) seeds
     * dirtyFlags2 when state 3 is entered from state 0, and sub-state 10 then copies that into
     * scrollOffset.
     */
    private static byte[] menuOptions = {21, 22, 24, 25, 26, 27, 53, 28
    };
    /**
     * The byte lists from here to keySetH are the menus that sub-state entry actions hand to
     * setData or setDataIfChanged. In the pairs codesA/itemsSetF, codesG/menuPathS and
     * menuPathU/keySetF, the second list is the first with a 7 inserted after its first entry, and
     * it is chosen when isTouchHeld is true.
     */
    private static byte[] codesA = {3, 0, 5, 6, 2
    };
    private static byte[] itemsSetF = {3, 7, 0, 5, 6, 2
    };
    private static byte[] codesB = {3, 5, 6, 2
    };
    private static byte[] codesC = {0, 7, 4, 2
    };
    private static byte[] codesD = {1, 7, 0, 4, 2
    };
    private static byte[] itemsSetJ = {4, 7, 0, 2
    };
    private static byte[] dirTableB = {0, 7, 4, 2
    };
    private static byte[] columnIds = {11, 10, 13, 12
    };
    private static byte[] itemsSetM = {15, 8, 9, 10, 17, 16
    };
    private static byte[] menuPathJ = {18, 19, 15, 16
    };
    private static byte[] itemsSetO = {18, 20, 19, 15
    };
    private static byte[] itemsSetP = {20, 14, 15, 9, 16
    };
    private static byte[] itemsSetQ = {29, 30, 31, 32, 49, 2
    };
    private static byte[] itemsSetR = {34, 35, 33, 36, 37
    };
    private static byte[] itemsSetS = {38, 39
    };
    private static byte[] codesE = {40, 41, 42
    };
    private static byte[] codesF = {44, 43, 47, 45
    };
    private static byte[] codesG = {3, 0, 5, 6, 46
    };
    private static byte[] menuPathS = {3, 7, 0, 5, 6, 46
    };
    private static byte[] menuPathT = {0, 7, 46
    };
    private static byte[] menuPathU = {3, 0, 5, 6, 48
    };
    private static byte[] keySetF = {3, 7, 0, 5, 6, 48
    };
    private static byte[] keySetG = {0, 7, 48
    };
    private static byte[] keySetH = {50, 51, 52
    };
    /**
     * Becomes activeShortList on entering sub-state 12, while altOptionCodes plays that role for
     * sub-state 25.
     */
    private static short[] langTextIds = {26, 28, 32, 10
    };
    private static short[] altOptionCodes = {26, 10
    };
    /**
     * Used despite its name as the activeListItems list of sub-state 13. Entry shows its entry at
     * index direction (reset to 0) through showTextAt. codeSetE, codeSetF and codeSetG fill the
     * same role for sub-states 26, 69 and 126.
     */
    private static short[] boxWidths = {231, 230, 232, 233
    };
    private static short[] codeSetE = {231, 230, 233
    };
    private static short[] codeSetF = {248, 250, 251, 252, 253, 233
    };
    private static short[] codeSetG = {255, 254
    };
    private static short[] codeSetH = {2, 3, 4, 5, 6
    };
    private static short[] codeSetI = {24, 25
    };
    /**
     * Tips placed low on screen sit screenHeight / columnDivisor above the bottom, less barHeight
     * and two lineSpacings; with 5 that is a fifth of the height.
     */
    private static byte columnDivisor = 5;
    private static short bottomY = 0;
    private static short listTop = 0;
    private static short listHeight = 0;
    private static short barHeight = 0;
    /**
     * doorX and exitX are the base touch coordinates that sub-state 9 assigns after it draws its
     * pattern; touchX also gets half of centerX's offset from toFixed(12) added.
     */
    private static short doorX = GameResources.ratioToFixed(11, 25);
    private static short exitX = GameResources.ratioToFixed(5, 50);
    private int touchX;
    private int touchY;
    private byte moveState;
    private byte animSpeed;
    private byte hoverIndex;
    private byte count;
    private static boolean isVictory = false;
    /**
     * Starts at -1 so the first changeState call, whatever state it names, differs from it and
     * runs that state's entry action.
     */
    private static byte screenState = -1;
    static byte subState = -1;
    /**
     * Holds the sub-state that was active before the latest sub-state change, so entry actions can
     * branch on where they came from, e.g. 21 to 22 or 23 to 24.
     */
    private static byte actionArg = -1;
    private static byte lastState = -1;
    /**
     * Records which sub-state led into 62, 63 or 70 (only 61, 66 or 68 are recorded) at the moment
     * the cursor is reset there.
     */
    private static byte keyCodeB = -1;
    private static boolean isConnected = false;
    private static Thread gameThread2 = null;
    /**
     * Reset to 0 each time state 0 is entered.
     */
    private static byte loadProgress = 0;
    private static short cursorX = 0;
    private static short comboCount = 0;
    private byte returnState;
    /**
     * dataOffsetA, B and C are filled from the ints at byte offsets 8, 0 and 4 of configData by
     * the state 8 sub-states -33, -34 and -17; dataOffsetD copies C in -17.
     */
    private static int dataOffsetA = 0;
    private static int dataOffsetB = 0;
    private static int dataOffsetC = 0;
    private static int dataOffsetD = 0;
    private static String blankText = "";
    private static String errorMessage = "";
    private static String email = "";
    /**
     * Byte 1 chooses the sub-state 45 default, byte 2 seeds languageIndex2, byte 3 is the furthest
     * slot reached, and byte 4 sizes the first attribute row. The whole array is passed to
     * Painter.saveRecord under "r" when a new slot is reached.
     */
    private static byte[] saveData = null;
    private static byte[] itemData = null;
    /**
     * Read as ints at offsets 0, 4 and 8, with a text length byte at 47 and its Latin-1 text from
     * offset 48, as used in state 8.
     */
    private static byte[] configData = null;
    private static boolean dirty = false;
    private static byte difficulty2 = 0;
    private static byte languageIndex = -1;
    private static byte selectedIndex2 = 0;
    private static byte scrollOffset = 0;
    private static byte[] cellTypes = null;
    private static byte focusedButton = 0;
    private static byte[] iconBytes = null;
    private static byte outputIndex = 0;
    private static byte dirtyFlags2 = 0;
    private static byte cursorPos = 0;
    private static short[] activeShortList = null;
    private static byte languageIndex2 = 0;
    private static byte direction = 0;
    private static short[] activeListItems = null;
    private static byte selectedItem = 0;
    private static byte collisionFlag = 0;
    private static byte pageStart = 0;
    private static byte climbState = 0;
    /**
     * These defaults equal the values that state 6 entry and sub-state 75 pass to setPosition.
     * Sub-state 9 measures centerX against toFixed(12) when it places touchX.
     */
    static short centerX = GameResources.toFixed(12);
    static short centerY = GameResources.toFixed(14);
    private static short originX = 0;
    private static short areaHeight = 0;
    private static Image frameImage = null;
    private static byte animStep = 0;
    private static byte lineSpacing = 0;
    private static Image iconImage = null;
    private static byte phase = 0;
    private static boolean finished2 = false;
    private static byte currentSlot = 0;
    private static byte difficulty = 0;
    private static byte cursorRow = 0;
    private static byte dirtyFlags = 0;
    private static byte mode = 0;
    private static boolean flipped = false;
    private static byte pieceCount = 0;
    /**
     * Parallel arrays describing up to 60 pieces; entry i of each gives the type, x, y, width and
     * height of one piece, and pieceCount says how many are in use. Entering state 6 empties them
     * by setting pieceCount to 0.
     */
    private static byte[] itemTypes = new byte[60];
    private static short[] itemXs = new short[60];
    private static short[] itemYs = new short[60];
    private static short[] itemWidths = new short[60];
    private static short[] itemHeights = new short[60];
    /**
     * One row per attribute group built on entering state 6, each holding up to five column or row
     * indexes. attributeIndex ends as the number of rows filled, and attributeFlags and
     * attributeCounts hold each row's group id and length.
     */
    private static byte[][] attributeTable = new byte[8][5];
    private static byte attributeIndex = 0;

    // Switches to a new screen state and sub-state and runs their entry actions.
    private void changeState(byte newState, byte newSubState) {
        // Runs on every call, even when neither the state nor the sub-state changes.
        Painter.resetKeys();
        // State setup runs only on a real change of screen state, and it runs before the sub-state
        // setup so the sub-state can rely on it.
        if (screenState != newState) {
            byte prevState = screenState;
            screenState = newState;
            switch (screenState) {
                case 0: {
                    loadProgress = 0;
                    break;
                }
                case 3: {
                    // Only a move from state 0 resets the state 3 menu position; arriving from
                    // elsewhere keeps outputIndex and dirtyFlags2 as they were.
                    if (0 == prevState) {
                        outputIndex = 0;
                        dirtyFlags2 = (byte) (menuOptions.length - 2);
                    }
                    break;
                }
                case 4: {
                    dirtyFlags |= 1;
                    break;
                }
                case 5: {
                    // The wrapped text area is the screen width less 8 (4 on each side) and spans
                    // from listTop down to bottomY.
                    GameResources.setAreaSize((short) (Painter.screenWidth - 8), (short) (GameEngine.bottomY - GameEngine.listTop));
                    GameResources.setTextAlignment((byte) 34);
                    GameResources.setWrappedText(GameResources.getString((short) 57));
                    // Starts the selection at the tile of level 0.
                    setSelection((byte) 0, (byte) 0, levelTileX(0), levelTileY(0));
                    comboCount = 0;
                    // Sets the sub-state directly, without an entry action. If the same call also
                    // asks for sub-state 21, the check below sees no change and sub-state 21's
                    // setup is skipped.
                    GameEngine.subState = 21;
                    GameEngine.lastState = 1;
                    // Sets bit 0x20, as most entry actions do, and clears bit 0x40. With
                    // dirtyFlags 0x41 the result is 0x21.
                    GameEngine.dirtyFlags = (byte) ((GameEngine.dirtyFlags |= 0x20) & ~(0x40));
                    break;
                }
                case 6: {
                    GameEngine.pieceCount = 0;
                    updateLockedCells(GameEngine.saveData[4]);
                    byte value = GameEngine.saveData[4];
                    GameEngine self = this;
                    int index = 0;
                    int index2 = 0;
                    GameEngine.attributeIndex = 0;
                    byte copy = value;
                    // The first row covers (saveData[4] >> 1) + 1 columns, capped at 5. For
                    // example, 0 gives 1, 6 gives 4, and 9 gives 4 + 1 = 5.
                    byte maxCols = (byte) Math.min((copy >> 1) + 1, 5);
                    for (byte col = 0; col < maxCols; col++) {
                        GameEngine.attributeTable[GameEngine.attributeIndex][col] = col;
                    }
                    GameEngine.attributeFlags[GameEngine.attributeIndex] = 0;
                    GameEngine.attributeCounts[GameEngine.attributeIndex] = maxCols;
                    GameEngine.attributeIndex++;
                    // The second row lists every index of mapRegions[1], with group id 1, and no
                    // blocked check. It writes row 1 directly, which is where attributeIndex
                    // points after the first row.
                    for (byte col = 0; col < GameEngine.mapRegions[1].length; col++) {
                        GameEngine.attributeTable[1][col] = col;
                    }
                    GameEngine.attributeFlags[GameEngine.attributeIndex] = 1;
                    GameEngine.attributeCounts[GameEngine.attributeIndex] = (byte) GameEngine.mapRegions[1].length;
                    GameEngine.attributeIndex++;
                    // Every later region gets a row of the indexes whose first cell is open. The
                    // row's slot in attributeTable advances only when at least one cell qualified.
                    for (byte col = 2; col < GameEngine.mapRegions.length; col++) {
                        int slot = 0;
                        for (byte row = 0; row < GameEngine.mapRegions[col].length; row++) {
                            byte cell;
                            // A cell counts as open only when its id is within blockedTiles and
                            // the flag is false. Ids outside 0..37 take the true branch and are
                            // skipped.
                            if (false == ((cell = (byte) GameEngine.mapRegions[col][row][0]) >= 0 && cell < GameEngine.blockedTiles.length ? GameEngine.blockedTiles[cell] : true)) {
                                GameEngine.attributeTable[GameEngine.attributeIndex][slot] = row;
                                slot++;
                            }
                        }
                        // Regions with no open cells leave no row, so rows stay packed and
                        // attributeFlags gives the real region index. For example, regions 2 and 4
                        // with open cells but 3 without give rows 2 and 3 flagged 2 and 4.
                        if (0 < slot) {
                            GameEngine.attributeFlags[GameEngine.attributeIndex] = col;
                            GameEngine.attributeCounts[GameEngine.attributeIndex] = (byte) slot;
                            GameEngine.attributeIndex++;
                        }
                    }
                    // Puts the view back at the default centre (12, 14) after the table is built.
                    setPosition(GameResources.toFixed(12), GameResources.toFixed(14));
                    break;
                }
                case 7: {
                    // Going from state 8 back to 7 zeroes gridOffset. The sub-states below peek
                    // the saved-selection stack only while gridOffset is above 0, so selections
                    // saved before that point are not restored.
                    if (8 == prevState) {
                        GameEngine.gridOffset = 0;
                    }
                    break;
                }
            }
        }
        // A newSubState of -1 means keep the current sub-state and run no sub-state setup. Calling
        // again with the sub-state already active also runs nothing.
        if (GameEngine.subState != newSubState && newSubState != -1) {
            GameEngine.actionArg = GameEngine.subState;
            GameEngine.subState = newSubState;
            switch (screenState) {
                case 0: {
                    switch (GameEngine.subState) {
                        case 40:
                        case 41:
                        case 42: {
                            GameEngine.cursorX = 0;
                            break;
                        }
                        case 44: {
                            setTextList(GameEngine.codeSetH);
                            // Maps languageIndex to the list selection as -1 - languageIndex. An
                            // unset languageIndex of -1 gives 0, and 0 gives -1.
                            GameEngine.selectedIndex2 = (byte) (-1 - GameEngine.languageIndex);
                            break;
                        }
                        case 45: {
                            setTextList(GameEngine.codeSetI);
                            // A 1 in saveData[1] preselects the first of the two entries; any
                            // other value selects the second.
                            if (1 == GameEngine.saveData[1]) {
                                GameEngine.selectedIndex2 = 0;
                            } else {
                                GameEngine.selectedIndex2 = 1;
                            }
                            break;
                        }
                    }
                    // Every state 0 sub-state change sets bit 0x20, including sub-states without
                    // their own case.
                    GameEngine.dirtyFlags |= 0x20;
                    break;
                }
                case 3: {
                    switch (GameEngine.subState) {
                        case 9: {
                            GameEngine self = this;
                            if (null != GameEngine.iconBytes) {
                                int index = 0;
                                int index2 = 0;
                                byte[] data = GameEngine.iconBytes;
                                index++;
                                // The first byte of iconBytes counts the records, and the record
                                // wanted is the 43rd, so it is read only when more than 42 exist.
                                // The counter starts past that byte.
                                if (42 < data[0]) {
                                    int skipped = 0;
                                    // skip the 42 length-prefixed records before the wanted one
                                    for (int n = 0; n < 42; n++) {
                                        index += GameResources.readShort(GameEngine.iconBytes, index) + 2;
                                    }
                                    // Each record begins with a two-byte length, counted from just
                                    // after it, so end marks where the record stops. Then come a
                                    // flags byte and a byte used as the fixed-point y passed to
                                    // setPosition.
                                    short len = GameResources.readShort(GameEngine.iconBytes, index);
                                    index += 2;
                                    int end = index + len;
                                    byte flags = GameEngine.iconBytes[index++];
                                    byte second = GameEngine.iconBytes[index++];
                                    // Passes screenWidth / animStep as a whole part and the
                                    // remainder scaled to hundredths. With a width of 240 and an
                                    // animStep of 7, that is 34 and 2 * 100 / 7 = 28.
                                    setPosition(GameResources.ratioToFixed(Painter.screenWidth / GameEngine.animStep, Painter.screenWidth % GameEngine.animStep * 100 / GameEngine.animStep), GameResources.toFixed((int) second));
                                    index += 2;
                                    // An unsigned count of 7-byte entries follows two skipped
                                    // bytes. The pattern data starts after them; a count of 3 puts
                                    // start 21 bytes further on.
                                    int stride = (short) (GameEngine.iconBytes[index++] & 0xff) * 7;
                                    int start = index + stride;
                                    loadBackground((byte) 0);
                                    // Both the sequence and the pattern are drawn into the
                                    // graphics of images[0] after loadBackground, not to the
                                    // screen graphics.
                                    self.drawSequence(Painter.images[0].getGraphics(), 41, GameEngine.frameImage, GameEngine.iconBytes);
                                    drawPattern(GameEngine.iconBytes, start, end, flags, Painter.images[0].getGraphics(), 0, 0);
                                    self.animSpeed = 55;
                                    // Shifts the touch x by half of how far centerX sits from its
                                    // default of toFixed(12).
                                    self.touchX = GameEngine.doorX + (GameEngine.centerX - GameResources.toFixed(12) >> 1);
                                    self.touchY = GameEngine.exitX;
                                }
                            }
                            // These resets run whether or not the icon record was found, so the
                            // battle board is always rebuilt when sub-state 9 is entered.
                            GameEngine.cursorRow = 1;
                            UnitBattle.isBattleOver();
                            GameEngine.isConnected = false;
                            UnitBattle.initBoard();
                            GameEngine.comboCount = 0;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 10: {
                            GameEngine.cursorPos = 0;
                            // Restores the main menu's list, selection and scroll from outputIndex
                            // and dirtyFlags2, which entering from state 0 set to 0 and 6.
                            GameEngine.cellTypes = GameEngine.menuOptions;
                            GameEngine.selectedIndex2 = GameEngine.outputIndex;
                            GameEngine.scrollOffset = GameEngine.dirtyFlags2;
                            // Setting 21 becomes 12 while saveData[3] is 0 and 18 once any slot
                            // has been reached.
                            GameEngine.settingValues[21] = 0 == GameEngine.saveData[3] ? (short) 12 : (short) 18;
                            loadBackground((byte) 0);
                            Painter.playSound((byte) 0, false);
                            GameEngine.comboCount = 0;
                            GameEngine.dirtyFlags &= ~0x10;
                            break;
                        }
                        case 11: {
                            // Starts at the furthest slot from saveData[3] unless isSlotFilled
                            // reports it filled, in which case it starts at 0 with the first page.
                            GameEngine.selectedItem = isSlotFilled(GameEngine.saveData[3]) ? (byte) 0 : GameEngine.saveData[3];
                            if (0 == GameEngine.selectedItem) {
                                GameEngine.collisionFlag = 0;
                                GameEngine.pageStart = 0;
                            } else {
                                // collisionFlag is the 1-based row of the item in rows of four,
                                // and pageStart scrolls so that row ends a five-row window. Item
                                // 23 gives (22 / 4) + 1 = 6 and pageStart 6 - 5 + 1 = 2; item 3
                                // gives row 1 and pageStart 0.
                                GameEngine.pageStart = (byte) Math.max((GameEngine.collisionFlag = (byte) ((GameEngine.selectedItem - 1) / 4 + 1)) - 5 + 1, 0);
                            }
                            GameEngine.ratio = 0;
                            break;
                        }
                        case 12: {
                            GameEngine.activeShortList = langTextIds;
                            // Coming back from sub-state 16 keeps the previous selection; any
                            // other origin starts at the first entry.
                            if (16 != GameEngine.actionArg) {
                                GameEngine.selectedIndex2 = 0;
                            }
                            GameEngine.languageIndex2 = GameEngine.saveData[2];
                            GameEngine.dirty = false;
                            break;
                        }
                        case 13: {
                            GameEngine.direction = 0;
                            // Text is laid out 8 pixels narrower than the screen and 8 shorter
                            // than listHeight, the same margins used by sub-states 14, 26, 69 and
                            // 126.
                            showTextAt((GameEngine.activeListItems = boxWidths)[GameEngine.direction], (short) (Painter.screenWidth - 8), GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 14: {
                            // Builds the about text by filling placeholder 1 with the
                            // MIDlet-Version application property and placeholder 2 with the jar
                            // size, using fixed fallbacks when the descriptor lacks them.
                            compareBuffer.delete(0, compareBuffer.length());
                            compareBuffer.append(GameResources.getString((short) 37));
                            String appProperty = ((MIDlet) pqrsmidlet.instance).getAppProperty("MIDlet-Version");
                            if (null != appProperty) {
                                GameResources.replacePercentCode(compareBuffer, 1, appProperty);
                            } else {
                                GameResources.replacePercentCode(compareBuffer, 1, "1.0.0");
                            }
                            String appProperty1 = ((MIDlet) pqrsmidlet.instance).getAppProperty("MIDlet-Jar-Size");
                            if (null != appProperty1) {
                                // The size is shown in whole kilobytes, so 276480 bytes shows as
                                // 270. A value that isn't a plain integer makes Integer.parseInt
                                // throw NumberFormatException.
                                GameResources.replacePercentCode(compareBuffer, 2, String.valueOf(Integer.parseInt(appProperty1) / 1024));
                            } else {
                                GameResources.replacePercentCode(compareBuffer, 2, "270");
                            }
                            // Image markers are inserted at line height before layout, so the icon
                            // takes up a text line.
                            GameResources.insertImageMarkers(compareBuffer, GameEngine.iconImage, GameResources.getLineHeight());
                            drawStringAt(compareBuffer.toString(), (short) (Painter.screenWidth - 8), GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 15: {
                            // Places the tip a fifth of the screen above the bottom, less the bar
                            // and two line spacings. With a height of 320, a barHeight of 20 and a
                            // lineSpacing of 4: 320 - 64 - 20 - 8 = 228.
                            showTip(GameResources.getString((short) 17), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 16: {
                            switch (GameEngine.difficulty2) {
                                case 0: {
                                    // Centred tips use half the height, less half the bar and one
                                    // line spacing. The message string depends on difficulty2 (0,
                                    // 1 or 2); any other value shows no tip but still focuses
                                    // button 1.
                                    showTip(GameResources.getString((short) 29), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                                    break;
                                }
                                case 1: {
                                    showTip(GameResources.getString((short) 31), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                                    break;
                                }
                                case 2: {
                                    showTip(GameResources.getString((short) 33), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                                    break;
                                }
                            }
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 17: {
                            resetCursor();
                            break;
                        }
                        case 18: {
                            resetCursor();
                            break;
                        }
                        case 36: {
                            showTip(GameResources.getString((short) 306), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                    }
                    GameEngine.dirtyFlags |= 0x20;
                    break;
                }
                case 4:
                case 5: {
                    switch (GameEngine.subState) {
                        case 20: {
                            GameEngine.finished2 = false;
                            GameEngine.comboCount = 0;
                            GameEngine.dirtyFlags = (byte) ((GameEngine.dirtyFlags |= 0x20) & ~(0x40));
                            break;
                        }
                        case 21: {
                            // Returning from sub-state 22 while moveState is 1 puts it back to 0.
                            // Other origins leave moveState alone.
                            if (22 == GameEngine.actionArg && 1 == moveState) {
                                moveState = 0;
                            }
                            // A drag in progress is ended here, and the mark saved when it began
                            // is restored first.
                            if (true == isTouchDragging) {
                                restoreMark();
                                isTouchDragging = false;
                            }
                            // 0x21 sets both bit 0x20 and bit 1, as several play sub-states do.
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 22: {
                            // State 5 always uses codesB. In state 4 the menu is rebuilt only when
                            // coming from sub-state 21, so returning from a child sub-state keeps
                            // the current list.
                            if (5 == screenState) {
                                setData(GameEngine.codesB);
                            } else if (21 == GameEngine.actionArg) {
                                if (3 == GameEngine.phase) {
                                    if (false == isTouchHeld) {
                                        setData(GameEngine.codesG);
                                    } else {
                                        setData(GameEngine.menuPathS);
                                    }
                                } else if (4 == GameEngine.phase) {
                                    if (false == isTouchHeld) {
                                        setData(GameEngine.menuPathU);
                                    } else {
                                        setData(GameEngine.keySetF);
                                    }
                                } else if (false == isTouchHeld) {
                                    setData(GameEngine.codesA);
                                } else {
                                    setData(GameEngine.itemsSetF);
                                }
                                // Only this rebuild path clears the drag flag. Other routes into
                                // 22 leave it as it was.
                                isTouchDragging = false;
                            }
                            // restore the selection saved for this sub-state
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            GameEngine.comboCount = 0;
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 23: {
                            GameEngine.comboCount = 0;
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 24: {
                            // In phase 0, a difficulty above 1 offers codesD, which adds entry 1
                            // at the front, only while the next slot exists below 41 and
                            // isSlotFilled reports it empty. Phases 1 and 2 share dirTableB.
                            switch (GameEngine.phase) {
                                case 0: {
                                    if (1 < GameEngine.difficulty) {
                                        if (41 > GameEngine.currentSlot + 1 && false == isSlotFilled(GameEngine.currentSlot + 1)) {
                                            setData(GameEngine.codesD);
                                        } else {
                                            setData(GameEngine.itemsSetJ);
                                        }
                                    } else {
                                        setData(GameEngine.codesC);
                                    }
                                    break;
                                }
                                case 1:
                                case 2: {
                                    setData(GameEngine.dirTableB);
                                    break;
                                }
                                case 3: {
                                    setData(GameEngine.menuPathT);
                                    break;
                                }
                                case 4: {
                                    setData(GameEngine.keySetG);
                                    break;
                                }
                            }
                            // Only arrival from sub-state 23 plays a sound for difficulty 1 to 4,
                            // may record progress and stores savedSelection. Reopening 24 from
                            // other sub-states skips all of these.
                            if (23 == GameEngine.actionArg) {
                                GameEngine.comboCount = 0;
                                switch (GameEngine.difficulty) {
                                    case 1: {
                                        Painter.playSound((byte) 6, false);
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        Painter.playSound((byte) 5, false);
                                        break;
                                    }
                                    case 4: {
                                        Painter.playSound((byte) 4, false);
                                        break;
                                    }
                                }
                                // Difficulty 2 to 4 records the next slot as reached when it is
                                // below 41 and not filled. With currentSlot 7 and slot 8 empty,
                                // saveData[3] becomes 8 and the array goes to Painter.saveRecord
                                // under "r".
                                if ((GameEngine.difficulty == 4 || GameEngine.difficulty == 3 || GameEngine.difficulty == 2) && GameEngine.currentSlot + 1 < 41 && !isSlotFilled(GameEngine.currentSlot + 1)) {
                                    GameEngine.saveData[3] = (byte) (GameEngine.currentSlot + 1);
                                    Painter.saveRecord(GameEngine.saveData, "r", 0);
                                }
                                savedSelection = GameEngine.selectedIndex;
                            }
                            // Coming from sub-state 28 keeps the drag flag; every other origin
                            // clears it.
                            if (28 != GameEngine.actionArg) {
                                isTouchDragging = false;
                            }
                            loadBackground((byte) 0);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 25: {
                            GameEngine.activeShortList = altOptionCodes;
                            GameEngine.selectedIndex2 = 0;
                            GameEngine.languageIndex2 = GameEngine.saveData[2];
                            GameEngine.dirty = false;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 26: {
                            GameEngine.direction = 0;
                            showTextAt((GameEngine.activeListItems = codeSetE)[GameEngine.direction], (short) (Painter.screenWidth - 8), GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 27: {
                            // Remembers the sub-state that opened this one in returnState. A mark
                            // is saved only if no drag already saved one, and then restoreState
                            // runs with moveState set to 2.
                            returnState = GameEngine.actionArg;
                            if (false == isTouchDragging) {
                                saveMark();
                            }
                            restoreState();
                            moveState = 2;
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 28: {
                            GameEngine.comboCount = 0;
                            break;
                        }
                        case 29: {
                            showTip(GameResources.getString((short) 169), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
                            GameEngine.focusedButton = 0;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 30: {
                            GameEngine.climbState = 0;
                            // Starts the climb at step 0 for the current slot.
                            moveSprite(GameEngine.currentSlot, GameEngine.climbState);
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 31: {
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 32: {
                            loadBackground((byte) 0);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    switch (GameEngine.subState) {
                        case 61: {
                            setDataIfChanged(GameEngine.columnIds);
                            break;
                        }
                        case 63: {
                            // The cursor resets only when arriving from 66 or 68, and that origin
                            // is kept in keyCodeB. Sub-states 62 and 70 follow the same rule with
                            // their own origins.
                            if (66 == GameEngine.actionArg || 68 == GameEngine.actionArg) {
                                GameEngine.keyCodeB = GameEngine.actionArg;
                                resetCursor();
                            }
                            break;
                        }
                        case 62: {
                            if (66 == GameEngine.actionArg || 61 == GameEngine.actionArg) {
                                GameEngine.keyCodeB = GameEngine.actionArg;
                                resetCursor();
                            }
                            break;
                        }
                        case 65: {
                            // Returning from 66 or 81 keeps the current view. Every other origin
                            // resets the mode, attribute settings and flip and recentres the touch
                            // point.
                            if (66 == GameEngine.actionArg || 81 == GameEngine.actionArg) {
                                break;
                            }
                            GameEngine.mode = 0;
                            GameEngine.attributeMode = 0;
                            GameEngine.attributeLevel = 0;
                            GameEngine.attributeStep = 0;
                            GameEngine.flipped = false;
                            // The touch point is half of centerX and centerY, less
                            // GameResources.HALF.
                            touchX = (GameEngine.centerX >> 1) - GameResources.HALF;
                            touchY = (GameEngine.centerY >> 1) - GameResources.HALF;
                            GameEngine.dirtyFlags |= 1;
                            // The page and slider markers are drawn into images[0], the same
                            // off-screen image used by sub-states 9 and 75.
                            Graphics graphics = Painter.images[0].getGraphics();
                            drawPage(graphics, GameEngine.selectedIndex);
                            drawSliderMarkers(graphics, 0, GameEngine.areaHeight);
                            break;
                        }
                        case 66: {
                            setData(GameEngine.itemsSetM);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 67: {
                            if (75 == GameEngine.actionArg) {
                                // Only after sub-state 75 is cursorRow taken from count, which 75
                                // sets to 1.
                                GameEngine.cursorRow = count;
                            }
                            if (true == isTouchDragging) {
                                restoreMark();
                                isTouchDragging = false;
                            }
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 68: {
                            setDataIfChanged(GameEngine.itemsSetP);
                            // The drag flag survives only when coming from sub-state 80.
                            if (80 != GameEngine.actionArg) {
                                isTouchDragging = false;
                            }
                            break;
                        }
                        case 69: {
                            GameEngine.direction = 0;
                            showTextAt((GameEngine.activeListItems = codeSetF)[GameEngine.direction], (short) (Painter.screenWidth - 8), GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 70: {
                            if (61 == GameEngine.actionArg) {
                                GameEngine.keyCodeB = GameEngine.actionArg;
                                resetCursor();
                            }
                            break;
                        }
                        case 71: {
                            showTip(GameResources.getString((short) 142), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 72: {
                            // Coming back from 81 leaves the text box alone. From 71, the box is
                            // filled with the selected item's name.
                            if (81 != GameEngine.actionArg) {
                                startTimer((short) 141, (short) 140);
                                if (71 == GameEngine.actionArg) {
                                    GameEngine.textBuffer2.delete(0, GameEngine.textBuffer2.length());
                                    // Items take 24 bytes each, with the name length at offset 7
                                    // and the Latin-1 name from offset 8. selectedItem 2 reads the
                                    // length at 55 and the text from 56.
                                    appendLatin1(GameEngine.itemData, GameEngine.selectedItem * 24 + 8, GameEngine.itemData[GameEngine.selectedItem * 24 + 7], GameEngine.textBuffer2);
                                    GameResources.setBoxText(GameEngine.textBuffer2.toString(), GameResources.getActiveBox());
                                }
                            }
                            break;
                        }
                        case 73: {
                            showTip(GameResources.getString((short) 143), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 74: {
                            hoverIndex = 0;
                            break;
                        }
                        case 75: {
                            GameEngine.phase = 0;
                            GameEngine self = this;
                            setPosition(GameResources.toFixed(12), GameResources.toFixed(14));
                            Graphics graphics = Painter.images[0].getGraphics();
                            self.drawPage(graphics, GameEngine.selectedIndex);
                            drawSliderMarkers(graphics, 0, GameEngine.areaHeight);
                            // Pieces are sorted before the scan, and the merge below relies on
                            // neighbours in a run being next to each other in the arrays.
                            self.sortPieces();
                            byte slot = 0;
                            byte pos = 0;
                            while (pos < GameEngine.pieceCount) {
                                byte itemType = GameEngine.itemTypes[pos];
                                // Any type other than 0, 35, 36 and 37 becomes its own unit with
                                // its own size.
                                if (35 != itemType && 36 != itemType && 37 != itemType && 0 != itemType) {
                                    UnitBattle.addUnit(itemType, slot, GameEngine.itemXs[pos], GameEngine.itemYs[pos], GameEngine.itemWidths[pos], GameEngine.itemHeights[pos]);
                                    pos++;
                                } else {
                                    // merge a horizontal run of adjacent pieces into one unit
                                    short extra = 0;
                                    short startX = GameEngine.itemXs[pos];
                                    short startY = GameEngine.itemYs[pos];
                                    do {
                                        switch (itemType) {
                                            case 0: {
                                                drawClipped(graphics, 9, 2, GameEngine.originX + scaledOffset(GameEngine.itemXs[pos]), scaledOffset(GameEngine.itemYs[pos]), false, false, 0);
                                                break;
                                            }
                                            case 35: {
                                                drawClipped(graphics, 9, 1, GameEngine.originX + scaledOffset(GameEngine.itemXs[pos]), scaledOffset(GameEngine.itemYs[pos]), false, false, 0);
                                                break;
                                            }
                                            case 36: {
                                                drawClipped(graphics, 9, 15, GameEngine.originX + scaledOffset(GameEngine.itemXs[pos]), scaledOffset(GameEngine.itemYs[pos]), false, false, 0);
                                                break;
                                            }
                                            case 37: {
                                                drawClipped(graphics, 9, 3, GameEngine.originX + scaledOffset(GameEngine.itemXs[pos]), scaledOffset(GameEngine.itemYs[pos]), false, false, 0);
                                                break;
                                            }
                                        }
                                        // Each merged piece adds one unit of width. The run goes
                                        // on while the next piece is mergeable, on the same y, and
                                        // at startX plus the width so far.
                                        extra += GameResources.ONE;
                                        pos++;
                                        if (GameEngine.pieceCount > pos) {
                                            itemType = GameEngine.itemTypes[pos];
                                        } else {
                                            // At the end of the list the type becomes -1, so the
                                            // loop condition fails on its first test and never
                                            // reads itemYs at the index past the last piece.
                                            itemType = -1;
                                        }
                                    } while ((35 == itemType || 36 == itemType || 37 == itemType || 0 == itemType) && startY == GameEngine.itemYs[pos] && startX + extra == GameEngine.itemXs[pos]);
                                    // A run becomes one type 0 unit, one unit tall and as wide as
                                    // the run. Three touching pieces at x, x + ONE and x + 2·ONE
                                    // give width 3·ONE.
                                    UnitBattle.addUnit(0, slot, startX, startY, extra, (short) GameResources.ONE);
                                }
                                slot++;
                            }
                            // slot counts units rather than pieces, since a merged run uses one
                            // slot.
                            UnitBattle.unitCount = slot;
                            initLevel();
                            // Sub-state 67 copies count into cursorRow when it follows 75.
                            count = 1;
                            break;
                        }
                        case 77: {
                            if (67 == GameEngine.actionArg) {
                                // The menu is rebuilt only when coming from 67, in touch or key
                                // form depending on isTouchHeld.
                                if (false == isTouchHeld) {
                                    setData(GameEngine.menuPathJ);
                                } else {
                                    setData(GameEngine.itemsSetO);
                                }
                                isTouchDragging = false;
                            }
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 78: {
                            GameEngine.comboCount = 0;
                            break;
                        }
                        case 79: {
                            returnState = GameEngine.actionArg;
                            if (false == isTouchDragging) {
                                saveMark();
                            }
                            restoreState();
                            moveState = 2;
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 80: {
                            GameEngine.comboCount = 0;
                            break;
                        }
                        case 81: {
                            GameEngine.dirtyFlags &= ~2;
                            break;
                        }
                        case 82: {
                            showTip(GameResources.getString((short) 150), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                    }
                    GameEngine.dirtyFlags |= 0x20;
                    break;
                }
                case 7: {
                    GameEngine.dirtyFlags |= 0x20;
                    switch (GameEngine.subState) {
                        case 100: {
                            // Entering sub-state 100 clears gameThread2 and isVictory before
                            // showing the menu.
                            GameEngine.gameThread2 = null;
                            GameEngine.isVictory = false;
                            setDataIfChanged(GameEngine.itemsSetQ);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 101: {
                            setDataIfChanged(GameEngine.itemsSetR);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 102: {
                            // Sub-states 102, 108, 112 and 121 reset hudTimer to 0, record the
                            // start time and call startThread.
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case 103: {
                            // Coming from 102 starts at the top. A matching saved position on the
                            // stack then overrides that, since it is checked afterwards.
                            if (102 == GameEngine.actionArg) {
                                GameEngine.currentIndex = 0;
                                GameEngine.hudHeight = 0;
                            }
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.currentIndex = peekStackRow();
                                GameEngine.hudHeight = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 104: {
                            setData(GameEngine.codesF);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 105: {
                            if (104 == GameEngine.actionArg) {
                                resetCursor();
                            }
                            break;
                        }
                        // Uses the saved item and page when the stack's top belongs to this
                        // sub-state; otherwise resetCursor is called. Sub-state 116 does the same.
                        case 107: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedItem = peekStackRow();
                                GameEngine.pageStart = peekStackCol();
                                popStack();
                            } else {
                                resetCursor();
                            }
                            break;
                        }
                        case 108: {
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case 109: {
                            showTip(GameResources.getString((short) 142), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 111: {
                            showTip(GameResources.getString((short) 169), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
                            GameEngine.focusedButton = 0;
                            break;
                        }
                        case 112: {
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case 113: {
                            // The text box is always filled with the selected item's name, using
                            // the same 24-byte item layout as sub-state 72.
                            startTimer((short) 141, (short) 140);
                            GameEngine.compareBuffer.delete(0, GameEngine.compareBuffer.length());
                            appendLatin1(GameEngine.itemData, GameEngine.selectedItem * 24 + 8, GameEngine.itemData[GameEngine.selectedItem * 24 + 7], GameEngine.compareBuffer);
                            GameResources.setBoxText(GameEngine.compareBuffer.toString(), GameResources.getActiveBox());
                            break;
                        }
                        case 114: {
                            GameEngine.dirtyFlags &= ~2;
                            break;
                        }
                        case 115: {
                            setDataIfChanged(GameEngine.itemsSetS);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 116: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedItem = peekStackRow();
                                GameEngine.pageStart = peekStackCol();
                                popStack();
                            } else {
                                resetCursor();
                            }
                            break;
                        }
                        case 117: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            } else {
                                // With no saved position, the list starts at the top; 124 does the
                                // same, and 120 resets only the scroll.
                                GameEngine.selectedIndex2 = 0;
                                GameEngine.scrollOffset = 0;
                            }
                            break;
                        }
                        case 118: {
                            setDataIfChanged(GameEngine.codesE);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 119: {
                            if (102 == GameEngine.actionArg) {
                                GameEngine.currentIndex = 0;
                                GameEngine.hudHeight = 0;
                            }
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.currentIndex = peekStackRow();
                                GameEngine.hudHeight = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 120: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            } else {
                                GameEngine.scrollOffset = 0;
                            }
                            break;
                        }
                        case 121: {
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case 122: {
                            // Sub-states 122 and 123 put queryBuffer back into the active box only
                            // when their stack entry is on top, and they pop that entry whether or
                            // not the buffer has text.
                            startTimer((short) 279, (short) 276);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                if (0 < GameEngine.queryBuffer.length()) {
                                    GameResources.setBoxText(GameEngine.queryBuffer.toString(), GameResources.getActiveBox());
                                }
                                popStack();
                                break;
                            }
                            break;
                        }
                        case 123: {
                            startTimer((short) 278, (short) 153);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                if (0 < GameEngine.queryBuffer.length()) {
                                    GameResources.setBoxText(GameEngine.queryBuffer.toString(), GameResources.getActiveBox());
                                }
                                popStack();
                                break;
                            }
                            break;
                        }
                        case 124: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedIndex2 = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            } else {
                                GameEngine.selectedIndex2 = 0;
                                GameEngine.scrollOffset = 0;
                            }
                            break;
                        }
                        case 125: {
                            showTip(GameResources.getString((short) 142), (short) (Painter.halfHeight - (GameEngine.barHeight >> 1) - GameEngine.lineSpacing));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case 126: {
                            GameEngine.direction = 0;
                            showTextAt((GameEngine.activeListItems = codeSetG)[GameEngine.direction], (short) (Painter.screenWidth - 8), GameEngine.listHeight - 8);
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    GameEngine.dirtyFlags |= 0x20;
                    switch (GameEngine.subState) {
                        case -37: {
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -36: {
                            startTimer((short) 205, (short) 152);
                            if (0 < GameEngine.keyBuffer2.length()) {
                                GameResources.setBoxText(GameEngine.keyBuffer2.toString(), GameResources.getActiveBox());
                                break;
                            }
                            break;
                        }
                        case -35: {
                            // Same worker start as -37, but with hudTimer set to 2 instead of 0.
                            GameEngine.hudTimer = 2;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -34: {
                            // The text typed into commandBuffer is kept in email, then the offsets
                            // are read from configData bytes 4 and 0 before the worker starts.
                            GameEngine.email = GameEngine.commandBuffer.toString();
                            GameEngine.dataOffsetC = GameResources.readInt(GameEngine.configData, 4);
                            GameEngine.dataOffsetB = GameResources.readInt(GameEngine.configData, 0);
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -33: {
                            GameEngine.dataOffsetA = GameResources.readInt(GameEngine.configData, 8);
                            GameEngine.dataOffsetB = GameResources.readInt(GameEngine.configData, 0);
                            // inputChanged becomes true when either offset read from configData is
                            // 0.
                            GameEngine.inputChanged = 0 == GameEngine.dataOffsetA || 0 == GameEngine.dataOffsetB;
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -32: {
                            GameEngine.dirtyFlags &= ~2;
                            break;
                        }
                        case -30: {
                            GameEngine.dataOffsetC = 0;
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                        }
                        case -29: {
                            // The three-argument startTimer calls pass the same width and height
                            // margins as the text views: screen width less 8 and listHeight less
                            // 8.
                            startTimer((short) 226, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            GameEngine.comboCount = 0;
                            break;
                        }
                        case -28: {
                            startTimer((short) 225, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -27: {
                            startTimer((short) 205, (short) 152);
                            if (0 < GameEngine.keyBuffer2.length()) {
                                GameResources.setBoxText(GameEngine.keyBuffer2.toString(), GameResources.getActiveBox());
                            }
                            break;
                        }
                        case -25: {
                            startTimer((short) 204, (short) 152);
                            break;
                        }
                        case -24: {
                            startTimer((short) 206, (short) 152);
                            if (0 < GameEngine.commandBuffer.length()) {
                                // Existing command text is split by parseEmailParts only when
                                // commandBuffer holds something.
                                parseEmailParts(GameEngine.commandBuffer.toString());
                            }
                            break;
                        }
                        case -23: {
                            startTimer((short) 223, (short) 152);
                            // Case mode 3 is set before the box is refilled from dateBuffer;
                            // sub-state -12 sets mode 0.
                            GameResources.setCaseMode((byte) 3);
                            if (0 < GameEngine.dateBuffer.length()) {
                                GameResources.setBoxText(GameEngine.dateBuffer.toString(), GameResources.getActiveBox());
                            }
                            break;
                        }
                        case -22: {
                            startTimer((short) 220, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -21: {
                            startTimer((short) 219, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -20: {
                            startTimer((short) 217, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            break;
                        }
                        case -17: {
                            GameEngine.email = GameEngine.commandBuffer.toString();
                            GameEngine.errorMessage = GameEngine.argBuffer.toString();
                            GameEngine.dataOffsetC = GameResources.readInt(GameEngine.configData, 4);
                            GameEngine.dataOffsetB = GameResources.readInt(GameEngine.configData, 0);
                            // dataOffsetD copies dataOffsetC, taken from the same configData int
                            // at offset 4.
                            GameEngine.dataOffsetD = GameEngine.dataOffsetC;
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -16: {
                            // The tip is the resource string, a space, and the stored email.
                            showTip(new StringBuffer().append(GameResources.getString((short) 215)).append(' ').append(GameEngine.email.toString()).toString(), (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            break;
                        }
                        case -15: {
                            startTimer((short) 216, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight - 8));
                            GameEngine.comboCount = 0;
                            break;
                        }
                        case -14: {
                            startTimer((short) 212, (short) 152);
                            // Entering -14 clears isPlayerDead.
                            GameEngine.isPlayerDead = false;
                            break;
                        }
                        case -13: {
                            startTimer((short) 211, (short) 152);
                            break;
                        }
                        case -12: {
                            startTimer((short) 210, (short) 152);
                            // Boxes 1 and 2 are cleared each time -12 is entered, so their text
                            // comes only from the parse below.
                            GameResources.setCaseMode((byte) 0);
                            GameResources.clearBox(1);
                            GameResources.clearBox(2);
                            if (-11 == GameEngine.actionArg) {
                                // From -11, the stored text in configData, with its length at byte
                                // 47, is copied into commandBuffer and parsed. A length of 0
                                // leaves commandBuffer as it was, and inputChanged is cleared
                                // either way.
                                if (0 < GameEngine.configData[47]) {
                                    GameEngine.commandBuffer.delete(0, GameEngine.commandBuffer.length());
                                    appendLatin1(GameEngine.configData, 48, GameEngine.configData[47], GameEngine.commandBuffer);
                                    parseEmailParts(GameEngine.commandBuffer.toString());
                                }
                                GameEngine.inputChanged = false;
                                break;
                            } else {
                                // From any other sub-state, the current commandBuffer is parsed as
                                // it stands.
                                parseEmailParts(GameEngine.commandBuffer.toString());
                            }
                            break;
                        }
                        case -11: {
                            setDataIfChanged(GameEngine.keySetH);
                            // This view uses half of listHeight as its height, unlike the other
                            // text views, which use listHeight less 8.
                            startTimer((short) 201, (short) (Painter.screenWidth - 8), (short) (GameEngine.listHeight >> 1));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
}
