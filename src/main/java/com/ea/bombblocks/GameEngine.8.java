/*
 * Drives the game's menus, dialogs, level setup and server requests through static state that all
 * its methods share. Dialogs are laid out by showMessage, showTip and startTimer, which size a
 * text area in GameResources and remember the state to return to; the key handlers then choose
 * that state from the focused button. showLevel walks length-prefixed level records in iconBytes,
 * loads the matching theme images through loadBackground and draws the level into images[0].
 * Server calls build a pipe-delimited request in the shared requestBuffer, fetch bytes through
 * GameResources, and parse the reply with splitFields and one of three typed parsers, which set
 * errorCode and throw on an error reply.
 */
package com.ea.bombblocks;

import javax.microedition.lcdui.Image;

/** The game engine. */
public final class GameEngine extends Painter implements Runnable {

    private static Image bgImage = null;
    private static Image backgroundImage = null;

    /**
     * selectLanguage uses this array by index and hands the chosen code to
     * GameResources.loadLevelData.
     */
    private static String[] languageCodes = {"en", "fr", "de", "es", "it"};
    /** Index of the theme whose images are currently loaded. */
    private static byte selectedIndex = -1;
    private static byte[] codesA = {3, 0, 5, 6, 2};
    private static byte[] itemsSetF = {3, 7, 0, 5, 6, 2};
    private static byte[] codesB = {3, 5, 6, 2};
    private static byte[] codesC = {0, 7, 4, 2};

    /**
     * itemGroups and bonusTable have the same shape: rows 0-3 hold one entry and rows 4-7 hold
     * two. showOption reads the same row and index from both, so the two tables must stay in step.
     */
    private static byte[][] itemGroups = {
        {9}, {6}, {16}, {10}, {23, 29}, {15, 18}, {31, 14}, {33, 20}
    };
    private static short[][] bonusTable = {
        {236}, {237}, {238}, {239}, {240, 246}, {241, 245}, {242, 244}, {243, 247}
    };

    /**
     * startTimer gives its text area half of this height.
     */
    private static short listHeight = 0;
    /**
     * Acts as the lower bound for bossTimer in showMessage and as the height budget for showTip.
     */
    private static short barHeight = 0;

    /**
     * screenState and actionArg are what handlePrimaryKey passes to startTimer when the second
     * button (focusedButton 1) is confirmed.
     */
    private static byte screenState = -1;
    private static byte actionArg = -1;
    /**
     * Holds 0 after a good INTEGER reply or a passed age check, and the server's code after an
     * ERROR reply. The parsers and checkMinAge also set the local values -1, -11, -16 and -24.
     */
    private static int errorCode = 0;
    /**
     * Reused to assemble the message of each error reply before it is thrown.
     */
    private static StringBuffer textBuffer = new StringBuffer(64);
    private static int deviceId = 0;
    private static int carrierCountryId = 0;
    /**
     * buildRequest sends this as the third request field. A value of 0 means no hardware id has
     * been fetched yet, which makes checkMinAge fetch one first.
     */
    private static int dataOffsetA = 0;
    /**
     * buildRequest pre-increments this, so the first request carries 1.
     */
    private static int requestCounter = 0;
    private static String blankText = "";
    private static String requestPrefix = "";
    /**
     * parseStringResponse fills this with five '$'-separated pieces when an unexpected reply type
     * contains '$'.
     */
    private static String[] errorParts = null;
    /**
     * Every request shares this buffer and buildRequest clears it, so each request must be fetched
     * before the next one is built.
     */
    private static StringBuffer requestBuffer = new StringBuffer(100);
    /**
     * Index 2 holds the language index and index 3 the current level slot; showLevel saves the
     * whole array as record "r".
     */
    private static byte[] saveData = null;
    /**
     * Holds records of 41 bytes each, read by objectType and objectFlags.
     */
    private static byte[] levelData = null;
    private static byte languageIndex = -1;
    private static byte selectedIndex2 = 0;
    private static byte scrollOffset = 0;
    /**
     * cellTypes, selectedIndex2 and scrollOffset describe the current list; setData and
     * setDataIfChanged reset them together.
     */
    private static byte[] cellTypes = null;
    private static byte focusedButton = 0;
    /**
     * Byte 0 is the level count, followed by one length-prefixed record per level; showLevel walks
     * these records.
     */
    private static byte[] iconBytes = null;
    private static byte cursorPos = 0;
    private static short[] cellCodes = null;
    /**
     * queueMove adds originX and originY to its scaled offsets.
     */
    private static short originX = 0;
    private static short originY = 0;
    private static short areaHeight = 0;
    private static Image frameImage = null;
    private static byte lineSpacing = 0;
    /**
     * Each row holds four shorts per column, read through tableValue.
     */
    private static short[][] spriteFrames = null;
    private static Image buttonImage = null;
    /**
     * These five parallel arrays form a queue of at most 64 entries filled by pushOpen. They must
     * be allocated before the first push.
     */
    private static short[] enemyX = null;
    private static short[] enemyY = null;
    private static short[] enemyVx = null;
    private static short[] enemyVy = null;
    private static short[] enemyHp = null;
    /**
     * Counts the entries used in the five arrays above and is the next slot pushOpen writes.
     */
    private static short frameTimer = 0;
    private static byte phase = 0;
    private static boolean finished2 = false;
    private static byte currentSlot = 0;
    private static byte infoX = 0;
    private static byte infoY = 0;
    private static byte menuPrevious = -1;
    private static byte menuNext = -1;
    private static short bonusX = 0;
    private static byte dirtyFlags = 0;

    /** Capacity of the stack kept in stackKind, stackRow and stackCol. */
    private static byte gridSize = 10;
    /** Number of entries currently on that stack. */
    private static byte gridOffset = 0;
    /**
     * Only gridSize - 1 of these slots are ever used, because pushStack refuses once gridOffset
     * reaches 9.
     */
    private static byte[] stackKind = new byte[gridSize];
    private static byte[] stackRow = new byte[gridSize];
    private static byte[] stackCol = new byte[gridSize];

    /**
     * showMessage sets this to the laid-out dialog height, never below barHeight.
     */
    private static short bossTimer;
    /**
     * bossPhase and bossStep are the state startTimer receives when the first button of the
     * primary dialog is confirmed. bossLoop and bossMode play the same part for the secondary
     * dialog.
     */
    private static byte bossPhase;
    private static byte bossStep;
    private static byte bossLoop;
    private static byte bossMode;
    /**
     * startTimer records its score argument here.
     */
    private static short bossScore;

    /** Pushes an entry onto the fixed-size stack; returns false when it is full.
     */
    private static boolean pushStack(byte kind, byte row, byte col) {
        // This test keeps one slot free. With gridSize 10, pushes succeed only while gridOffset is
        // 0 to 8, so the stack holds at most 9 entries.
        if (gridSize - 1 > gridOffset) {
            stackKind[gridOffset] = kind;
            stackRow[gridOffset] = row;
            stackCol[gridOffset] = col;
            gridOffset ++;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Decrements the count and returns the kind of the removed entry, so its row and column must
     * be read with the peek methods before popping. The stack must not be empty.
     */
    private static byte popStack() {
        gridOffset --;
        return stackKind[gridOffset];
    }

    /**
     * The peek methods read the top entry, which sits at gridOffset - 1, so they require
     * gridOffset > 0.
     */
    private static byte peekStackKind() {
        return stackKind[gridOffset - 1];
    }

    private static byte peekStackRow() {
        return stackRow[gridOffset - 1];
    }

    private static byte peekStackCol() {
        return stackCol[gridOffset - 1];
    }

    /**
     * Each column takes four consecutive shorts, so column col starts at col * 4; for example,
     * tableValue(0, 9, 3) reads spriteFrames[0][39]. The dialog layouts use offset 3 as a height.
     */
    private static short tableValue(int row, int col, byte offset) {
        return spriteFrames[row][(col << 2) + offset];
    }

    /**
     * Appends one entry while fewer than 64 are queued. The first array always receives 0, and the
     * four arguments go into the next four arrays in order. When the queue is full it returns
     * false and changes nothing.
     */
    private static boolean pushOpen(short x, short y, short dx, short dy) {
        if (64 > frameTimer) {
            enemyX[frameTimer] = 0;
            enemyY[frameTimer] = x;
            enemyVx[frameTimer] = y;
            enemyVy[frameTimer] = dx;
            enemyHp[frameTimer] = dy;
            frameTimer ++;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Converts the two offsets into absolute positions with scaledOffset and the stored origin
     * before queueing, so originX and originY must be set first.
     */
    public final static boolean queueMove(short x, short y, short dx, short dy) {
        return pushOpen(x, y, (short) (originX + scaledOffset(dx)), (short) (originY + scaledOffset(dy)));
    }

    /**
     * Also resets cursorPos, unlike setDataIfChanged.
     */
    private static void setData(byte[] data) {
        cursorPos = 0;
        cellTypes = data;
        selectedIndex2 = 0;
        // The list starts scrolled near its end. A 5-entry array gives scrollOffset 3, while an
        // array of 0 or 1 entries gives a negative value, which is clamped to 0 below.
        scrollOffset = (byte) (data.length - 2);

        if (0 > scrollOffset) {
            scrollOffset = 0;
        }
    }

    private static void setDataIfChanged(byte[] data) {
        // The arrays are compared by reference, so passing the array already shown keeps the
        // current selection and scroll.
        if (cellTypes != data) {
            cellTypes = data;
            selectedIndex2 = 0;
            scrollOffset = 0;
        }
    }

    private static void showMessage(String text, byte row, byte col) {
        // The row and column are remembered so the picture reserved below the text can be found
        // again.
        menuPrevious = row;
        menuNext = col;

        // The width is always the screen width less 8. A non-negative row also reserves height for
        // the picture at that table entry, on top of the fixed entry (0, 9). Example: a 240-pixel
        // screen with lineSpacing 4, entry height 20 and picture height 30 leaves 240 - 8 - 12 -
        // 20 - 30 = 170 pixels for text.
        if (0 <= row) {
            GameResources.setAreaSize((short) (Painter.screenWidth - (2 << 2)),
                              (short) (Painter.screenHeight - (lineSpacing << 1) - 12 - tableValue(0, 9, (byte) 3) - tableValue((int) row, (int) col, (byte) 3)));
        } else {
            GameResources.setAreaSize((short) (Painter.screenWidth - (2 << 2)),
                              (short) (Painter.screenHeight - (lineSpacing << 1) - 12 - tableValue(0, 9, (byte) 3)));
        }

        GameResources.setTextAlignment((byte) 18);
        GameResources.setWrappedText(text);

        // The dialog height is the text's maximum scroll plus the same margins, and never less
        // than barHeight. Row -1, as used by showSecondary, drops the picture term.
        if (0 <= row) {
            bossTimer = (short) Math.max(barHeight,
                GameResources.getMaxScroll() + 12 + tableValue(0, 9, (byte) 3) +
                tableValue((int) row, (int) col, (byte) 3));
        } else {
            bossTimer = (short) Math.max(barHeight,
                GameResources.getMaxScroll() + 12 + tableValue(0, 9, (byte) 3));
        }
    }

    /**
     * Switches the list to short codes and resets selection and scroll, leaving cellTypes
     * untouched.
     */
    private static void setPoints(short[] points) {
        cellCodes = points;
        selectedIndex2 = 0;
        scrollOffset = 0;
    }

    private static void showTip(String text, short bonus) {
        // The text height is barHeight less a 12-pixel margin, the height of table entry (3, 7)
        // and one font line.
        GameResources.setAreaSize((short) (Painter.screenWidth - (2 << 2)),
                          (short) (barHeight - 12 - tableValue(3, 7, (byte) 3) - GameResources.getFontHeight()));
        GameResources.setTextAlignment((byte) 34);
        GameResources.setWrappedText(text);
        // The second argument is stored as bonusX; showPrimary passes halfHeight - barHeight / 2 -
        // lineSpacing here.
        bonusX = bonus;
    }

    private static void showPrimary(byte bossPhaseIn, byte bossStepIn) {
        bossPhase = bossPhaseIn;
        bossStep = bossStepIn;
        // Remembers where the first button leads, then lays out string 17.
        showTip(GameResources.getString((short) 17), (short) (Painter.halfHeight - (barHeight >> 1) - lineSpacing));
        // The second button starts focused, so an immediate confirm returns to screenState and
        // actionArg.
        focusedButton = 1;
    }

    private final boolean handlePrimaryKey(int key) {
        // Keys consumed by handleKeyAction take priority over the confirm keys.
        if (handleKeyAction(key)) {
            return true;
        }

        // Key codes 16 and 256 both confirm. The focused button chooses both the sound and the
        // target state.
        if ((16 == key) || (256 == key)) {
            if (0 == focusedButton) {
                Painter.playSound((byte) 2, false);
                startTimer(bossPhase, bossStep);
            } else {
                Painter.playSound((byte) 3, false);
                startTimer(screenState, actionArg);
            }

            return true;
        }

        return false;
    }

    private static void showSecondary(String text, byte loop, byte mode) {
        showMessage(text, (byte) -1, (byte) -1);
        bossLoop = loop;
        bossMode = mode;
    }

    private final boolean handleSecondaryKey(int key) {
        // Only the up and down codes scroll here. The -1 never matches a case, so the second check
        // in handleAction has no effect.
        if (handleAction(key, -1)) {
            return true;
        }

        // Only key 16 confirms here; 256 does nothing in this dialog.
        if (16 == key) {
            Painter.playSound((byte) 2, false);
            startTimer(bossLoop, bossMode);
            return true;
        }

        return false;
    }

    private static void showOption(byte group, byte index) {
        // Four groups share one row, so group must be 0-31, and index must be 0 for rows 0-3
        // because they hold one entry. Example: group 17 with index 1 reads row 4, item 29 and
        // string 246, giving showMessage(text, 2, 29).
        int row = group / 4;

        // Item 33 takes its picture from table entry (9, 0) instead of row 2.
        if (33 == itemGroups[row][index]) {
            showMessage(GameResources.getString(bonusTable[row][index]), (byte) 9, (byte) 0);
        } else {
            showMessage(GameResources.getString(bonusTable[row][index]), (byte) 2, itemGroups[row][index]);
        }
    }

    private static void showTextAt(short textId, int x, int y) {
        drawStringAt(GameResources.getString(textId), x, y);
    }

    /**
     * Despite the parameter names, x and y are the width and height of the text area.
     */
    private static void drawStringAt(String text, int x, int y) {
        GameResources.setAreaSize((short) x, (short) y);
        GameResources.setTextAlignment((byte) 17);
        GameResources.setWrappedText(text);
    }

    /** Scrolls the text up or down when either key code is 4 or 8. */
    private static boolean handleAction(int key, int other) {
        // The first key is tried first. The second key acts only when the first is neither 4 nor
        // 8.
        switch (key) {
            case 4:
                GameResources.scrollUp();
                // Setting bit 0x40 of dirtyFlags records that the text scrolled.
                dirtyFlags |= 0x40;
                return true;

            case 8:
                GameResources.scrollDown();
                dirtyFlags |= 0x40;
                return true;

            default:
        }

        switch (other) {
            case 4:
                GameResources.scrollUp();
                dirtyFlags |= 0x40;
                return true;

            case 8:
                GameResources.scrollDown();
                dirtyFlags |= 0x40;
                return true;

            default:
        }

        return false;
    }

    /**
     * Sets up the next screen's text: string textId is wrapped in an area screenWidth - 8 wide and
     * listHeight / 2 high. It then resets the case mode to 0 and empties box 0. The byte states
     * from the dialogs widen to short here.
     */
    private static void startTimer(short textId, short score) {
        bossScore = score;
        showTextAt(textId, (short) (screenWidth - (2 << 2)), (short) (listHeight >> 1));
        GameResources.setCaseMode((byte) 0);
        GameResources.setActiveBox(0);
        GameResources.clearBox(GameResources.getActiveBox());
    }

    private static boolean selectLanguage(byte index) {
        // On a failed load nothing changes, so the previous language stays active.
        if (false == GameResources.loadLevelData(languageCodes[index])) {
            return false;
        }

        languageIndex = index;
        // The index is also written to the save data, so it is kept when that array is saved.
        saveData[2] = index;
        return true;
    }

    private static void loadBackground(byte index) {
        // Skips reloading when this theme is already loaded.
        if (index == selectedIndex) {
            return;
        }
        
        try {
            // An index outside 0-4 returns from the switch below with buttonImage already cleared
            // and selectedIndex unchanged.
            buttonImage = null;
            switch(index) {
                case 0:
                    buttonImage = Image.createImage("/modern_objects.png");
                    break;
                case 1:
                    buttonImage = Image.createImage("/tiki_objects.png");
                    break;
                case 2:
                    buttonImage = Image.createImage("/western_objects.png");
                    break;
                case 3:
                    buttonImage = Image.createImage("/haunted_objects.png");
                    break;
                case 4:
                    buttonImage = Image.createImage("/medieval_objects.png");
                    break;
                default:
                    return;
            }

            frameImage = null;
            switch(index) {
                case 0:
                    frameImage = Image.createImage("/modern_sky.png");
                    break;
                case 1:
                    frameImage = Image.createImage("/tiki_sky20.png");
                    break;
                case 2:
                    frameImage = Image.createImage("/western_sky20.png");
                    break;
                case 3:
                    frameImage = Image.createImage("/haunted_sky20.png");
                    break;
                case 4:
                    frameImage = Image.createImage("/medieval_sky20.png");
                    break;
                default:
                    break;
            }
            // This is set only after both images load, so after a failure the next call with the
            // same index tries again.
            selectedIndex = index;
        } catch (Exception e) {
            // A failed load leaves the theme unchanged.
        }
    }

    private static byte levelTileX(int index) {
        // noteSequence holds pairs, with x at even positions and y at odd ones, so index 3 reads
        // positions 6 and 7.
        return noteSequence[index << 1];
    }

    private static byte levelTileY(int index) {
        return noteSequence[(index << 1) + 1];
    }

    private static byte objectType(int index) {
        // Records are 41 bytes long, with the type at byte 4 and the flags at byte 5, so index 2
        // reads bytes 86 and 87.
        return levelData[index * 41 + 4];
    }
    private static byte objectFlags(int index) {
        return levelData[index * 41 + 5];
    }

    private static void setSelection(byte newPhase, byte newSlot, byte newX, byte newY) {
        // Also clears finished2, so the new selection starts unfinished.
        phase = newPhase;
        currentSlot = newSlot;
        infoX = newX;
        infoY = newY;
        finished2 = false;
    }

    private final void showLevel(byte level) {
        // Levels above 41 and a missing level table are ignored.
        if (41 < level) {
            return;
        }
        
        if (null == iconBytes) {
            return;
        }
        int pos = 0;

        int count = 0;
        byte[] data = iconBytes;
        // Byte 0 is the level count, so the records start at position 1.
        pos++;

        // Only levels below the stored count are shown, and the slot is saved before anything is
        // drawn.
        if (level < data[0]) {
            currentSlot = level;
            saveData[3] = currentSlot;
            saveRecord(saveData, "r", 0);
            infoY = noteSequence[(currentSlot << 1) + 1];
            infoX = noteSequence[currentSlot << 1];
            int spare = 0;

            // Skip the length-prefixed records of the preceding levels.
            for (int index = 0; index < level; index++) {
                // Each record is a 2-byte length followed by that many bytes. For example, a first
                // record of length 10 puts level 1 at 1 + 2 + 10 = 13.
                pos += GameResources.readShort(iconBytes, pos) + 2;
            }

            {
                short length = GameResources.readShort(iconBytes, pos);
                pos += 2;
                // end marks the byte after this record and bounds drawPattern.
                int end = pos + length;
                
                byte col = iconBytes[pos++];
                byte row = iconBytes[pos++];

                setPosition(GameResources.toFixed((int) col), GameResources.toFixed((int) row));
                // The two bytes after the position are skipped.
                pos += 2;
                // The count byte is read unsigned, and each counted entry takes 7 bytes, all of
                // which are skipped; a count of 3 puts frameStart 21 bytes further on.
                int extra = (short) (iconBytes[pos++] & 0xFF) * 7;
                int frameStart = pos + extra;
                // The first byte after those entries is passed to drawSequence.
                byte code = iconBytes[frameStart];

                // Each range of levels uses its own theme.
                if (level < 9) {
                    loadBackground((byte) 0);
                } else if (level < 17) {
                    loadBackground((byte) 2);
                } else if (level < 25) {
                    loadBackground((byte) 3);
                } else if (level < 33) {
                    loadBackground((byte) 1);
                } else {
                    loadBackground((byte) 4);
                }

                // All three passes draw into images[0]: first the sequence with frameImage, then
                // the markers, then the pattern bytes from frameStart to end, shifted by originX.
                drawSequence(images[0].getGraphics(), code, frameImage, iconBytes);
                drawSliderMarkers(images[0].getGraphics(), 0, areaHeight);
                drawPattern(iconBytes, frameStart, end, 12, images[0].getGraphics(), originX, 0);
            }
        }
    }

    private static short[] removeShort(short[] values, short value) {
        // The value is removed only when it occurs exactly once: then kept equals length - 1 and
        // the shorter copy is returned. If the value is absent or repeated, the original array
        // comes back. Example: {1, 2, 3} without 2 gives {1, 3}, but {2, 2} without 2 returns {2,
        // 2}. The values array must be non-empty.
        short[] result = new short[values.length - 1];
        int outIndex = 0;
        int kept = 0;

        for (int i = 0; i < values.length; i++) {
            if (value != values[i]) {
                kept ++;

                // These bounds stop the write when nothing matches and every entry is kept.
                if (kept < values.length && outIndex < result.length) {
                    result[outIndex ++] = values[i];
                }
            }
        }

        if (kept == result.length) {
            return result;
        }

        return values;
    }

    private static byte[] removeByte(byte[] values, byte value) {
        // Follows the same rule as removeShort, for bytes: only a single occurrence is removed,
        // otherwise the original array is returned. The values array must be non-empty.
        byte[] result = new byte[values.length - 1];
        int outIndex = 0;
        int kept = 0;

        for (int i = 0; i < values.length; i++) {
            if (value != values[i]) {
                kept ++;

                if (kept < values.length && outIndex < result.length) {
                    result[outIndex ++] = values[i];
                }
            }
        }

        if (kept == result.length) {
            return result;
        }

        return values;
    }

    /**
     * Builds a request string of the form prefix?counter|action|id|args|.
     */
    private final static StringBuffer buildRequest(String action, String args) {
        // Example: prefix "P", counter at 0, action "pqrs", dataOffsetA 1 and args "HW" give
        // "P?1|pqrs|1|HW|". Callers then append the method name and its arguments.
        requestBuffer.delete(0, requestBuffer.length());
        requestBuffer.append(requestPrefix).append("?").append(++ requestCounter).append("|").append(action).append("|").append(dataOffsetA).append("|").append(args).append("|");
        return requestBuffer;
    }

    /**
     * Splits a pipe-delimited response into its fields.
     */
    private final static String[] splitFields(byte[] data) {
        // The field count is one more than the number of '|' bytes.
        int start = 0;
        int spare = 0;
        int count = 1;
        String text = new String(data);

        for (int i = 0; i < data.length; i++) {
            if ('|' == data[i]) {
                count ++;
            }
        }
        
        String[] fields = new String[count];
        int fieldIndex = 0;
        
        while (start < text.length()) {
            // Each field runs from the character after start up to the next '|', so the first
            // character of the text never belongs to a field. Example: "0|INTEGER|42" gives "",
            // "INTEGER" and "42".
            int indexOf = text.indexOf('|', start + 1);

            if (-1 == indexOf) {
                indexOf = text.length();
            }

            fields[fieldIndex] = text.substring(start + 1, indexOf);
            // Advancing by the field length plus one puts start on the separator that ended the
            // field.
            start += fields[fieldIndex].length() + 1;
            fieldIndex ++;
        }

        return fields;
    }

    /**
     * Parses an INTEGER response and returns its value as a string. On an error
     * response errorCode is set and an exception is thrown.
     */
    private final static String parseStringResponse(byte[] data, int index) {
        try {
            // Field 1 is the reply type and field 2 its value; field 0 is ignored. An INTEGER
            // reply with fewer than three fields returns null.
            String[] fields = splitFields(data);
            String integerTag = "INTEGER";
            int spare1 = 0;
            int spare2 = 0;
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        if (false == fields[1].equals(integerTag)) {
                            // An error reply carries its code and message in fields 2 and 3. The
                            // code goes to errorCode, and the combined text becomes the exception
                            // message.
                            if (fields[1].equals("ERROR") || fields[1].equals("ERROR_EXT")) {
                                errorCode = Integer.parseInt(fields[2]);
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append(fields[1]).append(' ').append(fields[2]).append(": ").append(fields[3]);
                                throw new Exception(textBuffer.toString());
                            }

                            int indexOf;

                            // For any other reply type containing '$', the text after the first
                            // '$' is split into five '$'-separated pieces kept in errorParts.
                            if ((indexOf = fields[1].indexOf('$')) > -1) {
                                errorParts = new String[5];
                                
                                for (int k = 0; k < 5; k++) {
                                    int nextDollar = fields[1].indexOf('$', indexOf + 1);
                                    errorParts[k] = fields[1].substring(indexOf + 1, nextDollar == -1 ? fields[1].length() : nextDollar);
                                    indexOf = nextDollar;
                                }
                            }
                                
                            // This message alone is given code -11; other unexpected types leave
                            // errorCode as it was.
                            if (fields[1].indexOf("A puzzle already exists with that puzzle code") != -1) {
                                errorCode = -11;
                            }

                            throw new Exception(fields[1]);
                        }

                        errorCode = 0;
                        break;
                    }
                    default: {
                        try {
                            // The value is returned as text only after it parses as an int.
                            Integer.parseInt(fields[2]);
                            return fields[2];
                        } catch (NumberFormatException e) {
                            throw new Exception(new StringBuffer().append("Invalid integer: ").append(fields[2]).toString());
                        }
                    }
                }
            }
            return null;
        } catch (Throwable failure) {
            // Every failure, including the ones thrown above, leaves through rethrowUnchecked, so
            // callers catch its result rather than a checked exception.
            throw rethrowUnchecked(failure);
        }
    }

    /**
     * Parses an OBJECT response into its '~'-separated values.
     */
    private final static String[] parseStringArray(byte[] data) {
        try {
            // Only field 1 is used; every other field is ignored.
            String[] fields = splitFields(data);
            String[] values = null;
            int size = 1;
            int spare1 = 0;
            int spare2 = 0;
            for (int i = 0; i < fields.length; i++) {
                int start = 0;
                switch (i) {
                    case 1: {
                            // The type only has to start with OBJECT, because the values follow in
                            // the same field after '~'.
                            if (false == fields[i].startsWith("OBJECT")) {
                                if (fields[i].equals("ERROR") || fields[i].equals("ERROR_EXT")) {
                                    errorCode = Integer.parseInt(fields[i + 1]);
                                    textBuffer.delete(0, textBuffer.length());
                                    textBuffer.append(fields[i]).append(' ').append(fields[i + 1]).append(": ").append(fields[i + 2]);
                                    // A duplicate email maps to -24 and any other email validation
                                    // failure to -16. Any other error reported with code 0 becomes
                                    // -1, so errorCode is never 0 after an error reply.
                                    if (fields[i + 2].indexOf("VALIDATION_FAILED-email,DUPLICATE_VALUE") != -1) {
                                        errorCode = -24;
                                    } else if (fields[i + 2].indexOf("VALIDATION_FAILED-email") != -1) {
                                        errorCode = -16;
                                    } else if (0 == errorCode) {
                                        errorCode = -1;
                                    }
                                    throw new Exception(textBuffer.toString());
                                }

                                throw new Exception(fields[i]);
                            }

                            for (int j = 0; j < fields[i].length(); j++) {
                                if ('~' == fields[i].charAt(j)) {
                                    size ++;
                                }
                            }

                            values = new String[size];
                            int k = 0;

                            while (start < fields[i].length()) {
                                int nextTilde = fields[i].indexOf('~', start + 1);

                                if (-1 == nextTilde) {
                                    nextTilde = fields[i].length();
                                }

                                // The first piece starts at 0 and keeps the type text, so
                                // "OBJECT~a~b" yields "OBJECT", "a" and "b".
                                values[k] = fields[i].substring(start + (0 == k ? 0 : 1), nextTilde);
                                start += values[k].length() + (0 == k ? 0 : 1);
                                k ++;
                            }

                            break;
                        }
                    default: {
                        break;
                    }
                }
            }
            return values;
        } catch (Throwable failure) {
            throw rethrowUnchecked(failure);
        }
    }

    /**
     * Parses an ARRAY response of INTEGER values or of '~'-separated string rows.
     */
    private final static Object parseObjectResponse(byte[] data) {
        try {
            // Field 1 is ARRAY, field 2 the element type, field 3 the count, and the fields from 4
            // onward are the elements, stored at index i - 4. Example: "0|ARRAY|INTEGER|2|5|7"
            // returns the Integer values 5 and 7.
            String[] fields = splitFields(data);
            Object placeholder = null;
            String[][] rows = null;
            Integer[] integers = null;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int isArray = 0;
            for (int i = 0; i < fields.length; i++) {
                int start = 0;
                switch (i) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        if (false == fields[i].equals("ARRAY")) {
                            if (fields[i].equals("ERROR") || fields[i].equals("ERROR_EXT")) {
                                errorCode = Integer.parseInt(fields[i + 1]);
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append(fields[i]).append(' ').append(fields[i + 1]).append(": ").append(fields[i + 2]);
                                throw new Exception(textBuffer.toString());
                            }

                            throw new Exception(fields[i]);
                        }

                        break;
                    }
                    case 2: {
                        isArray = 1;

                        // INTEGER produces an Integer array; any other type produces one String
                        // array per element.
                        if (fields[i].equals("INTEGER")) {
                            isArray = 0;
                        }

                        break;
                    }
                    case 3: {
                            int count;
                            // A zero or negative count returns null at once.
                            if ((count = Integer.parseInt(fields[i])) <= 0) {
                                return null;
                            }
                            if (0 != isArray) {
                                rows = new String[count][];
                            } else {
                                integers = new Integer[count];
                            }
                            break;
                        }
                    default: {
                            if (0 != isArray) {
                                int tildes = 1;
                                
                                for (int t = 0; t < fields[i].length(); t++) {
                                    if ('~' == fields[i].charAt(t)) {
                                        tildes ++;
                                    }
                                }

                                String[] parts = new String[tildes];
                                int k = 0;
                                
                                while (start < fields[i].length()) {
                                    int nextTilde = fields[i].indexOf('~', start + 1);
                                    
                                    if (-1 == nextTilde) {
                                        nextTilde = fields[i].length();
                                    }

                                    // Elements are split on '~' the same way as in
                                    // parseStringArray, with the first piece starting at 0.
                                    parts[k] = fields[i].substring(start + (0 == k ? 0 : 1), nextTilde);
                                    start += parts[k].length() + (0 == k ? 0 : 1);
                                    k ++;
                                }

                                rows[i - 4] = parts;
                            } else {
                                integers[i - 4] = Integer.valueOf(fields[i]);
                            }

                            break;
                        }
                }
            }
            // Slots beyond the received elements stay null when the count is larger than the
            // number of element fields.
            if (0 != isArray) {
                return rows;
            } else {
                return integers;
            }
        } catch (Throwable failure) {
            throw rethrowUnchecked(failure);
        }
    }

    private static int fetchHardwareId(int device, int carrier) {
        int spare = 0;
        Object placeholder = null;
        // Setting dataOffsetA to 1 before building the request makes this request carry 1 in its
        // id field.
        dataOffsetA = 1;
        (requestBuffer = buildRequest("pqrs", "HW")).append("getHardwareIdByDeviceAndCarrier|").append(carrier).append("|").append(device);
        byte[] bs = GameResources.fetchUrlBytes(requestBuffer);

        try {
            // The reply is parsed as INTEGER; any error or malformed reply gives -1.
            return Integer.parseInt(parseStringResponse(bs, 0));
        } catch (Exception e) {
            return -1;
        }
    }

    private static int checkMinAge(String birthDate) {
        Object placeholder = null;
        int spare = 0;
        StringBuffer buffer = new StringBuffer(8);
        
        // A null date returns 0 without sending any request.
        if (null == birthDate) {
            return 0;
        }
        
        // The hardware id is fetched once and kept in dataOffsetA for later requests. A failed
        // fetch stores -1, which is not 0, so the fetch is not repeated.
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        
        // Reorders the date from year-month-day to month-day-year, so "19991231" becomes
        // "12311999". The date needs at least six characters.
        buffer.append(birthDate.substring(4, 6)).append(birthDate.substring(6)).append(birthDate.substring(0, 4));
        (requestBuffer = buildRequest("pqrs", "JEUSERA")).append("isMinAgeByHardwareId|").append(buffer.toString());
        // errorCode stays -1 if the request or parsing fails, unless an ERROR reply replaces it
        // with the server's code.
        errorCode = -1;
        byte[] bs = GameResources.fetchUrlBytes(requestBuffer);
        
        int age;

        try {
            age = Integer.parseInt(parseStringResponse(bs, 0));
        } catch (Exception e) {
            return -1;
        }

        // errorCode is cleared only after the reply parses as an integer.
        errorCode = 0;
        return age;
    }

}
