/*
 * Account and puzzle-sharing network calls, plus a decoder that turns packed level bytes into grid
 * units and wall graphics. Every network method follows the same path: make sure the hardware id
 * in dataOffsetA is cached, check its own preconditions, fill the shared requestBuffer through
 * buildRequest with a pipe-separated command, send it with Util.fetchUrlBytes, and parse the reply
 * into fields. Three ids make up the session state: dataOffsetA from fetchHardwareId, dataOffsetB
 * from guestLogin, and dataOffsetC from register, login or updateAccount. Once dataOffsetC is set
 * it is used as the user id, so guestLogin must succeed before the puzzle queries, and posting or
 * rating needs an account id. Failures come back as negative codes, and errorCode keeps the last
 * one for the methods that return arrays. playTransition and showSlot select a level slot, draw
 * its page and markers, then pass its bytes to drawPattern, which fills UnitGrid.
 */
package com.ea.bombblocks;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable {
    private static Image backgroundImage = null;
    private static boolean busy = false;
    /**
     * Indexed by saveData[2] when a LangCode is sent, so that byte must stay within 0..4.
     */
    private static String[] languageCodes = {"en", "fr", "de", "es", "it"};
    private static boolean[] blockedTiles = new boolean[38];
    private static byte[][] tileGroups = {{9}, {5, 6, 8, 7}, {16, 17}, {10, 11}, {23, 29, 30}, {15, 18, 19}, {32, 31, 14}, {33, 20}};
    private static byte[] codesA = {3, 0, 5, 6, 2};
    private static short[][] bonusTable = {{236}, {237}, {238}, {239}, {240, 246}, {241, 245}, {242, 244}, {243, 247}};
    static byte subState = -1;
    /**
     * Last failure code. register and updateAccount return it on failure, and fetchPuzzle and
     * requestPuzzles set it to -1 before a request and to 0 once the reply parses.
     */
    private static int errorCode = 0;
    /**
     * deviceId and carrierCountryId are only passed through to fetchHardwareId.
     */
    private static int deviceId = 0;
    private static int carrierCountryId = 0;
    /**
     * Cached result of fetchHardwareId: 0 means not fetched yet, and a negative value makes most
     * requests return -1.
     */
    private static int dataOffsetA = 0;
    /**
     * Guest id from the first successful guestLogin. Puzzle queries return null while it is 0.
     */
    private static int dataOffsetB = 0;
    /**
     * Account id from register, login or updateAccount. A positive value blocks register with -12,
     * and posting or rating returns -17 while it is 0.
     */
    private static int dataOffsetC = 0;
    /**
     * Holds the username or the trimmed display name from the latest account reply.
     */
    private static String blankText = "";
    /**
     * Holds the password stored by register, which login later sends and checks for length 4..16.
     */
    private static String errorMessage = "";
    private static String email = "";
    /**
     * Cleared before postPuzzle parses its reply. If it is non-null after a failed parse,
     * postPuzzle returns -10.
     */
    private static String[] errorParts = null;
    /**
     * Every request method replaces this buffer, so one request's text is gone as soon as another
     * one starts.
     */
    private static StringBuffer requestBuffer = new StringBuffer(100);
    /**
     * rowNumbers, labels and labelX receive the second block of a postScores reply, which holds up
     * to five rows.
     */
    private static int[] rowNumbers = new int[5];
    private static String[] labels = new String[5];
    private static int[] labelX = new int[5];
    private static int bestTime = 0;
    /**
     * listIds, listNames and listScores receive the first block of a postScores reply. bestScore
     * counts its rows and bestTime counts the second block's rows.
     */
    private static int[] listIds = new int[5];
    private static String[] listNames = new String[5];
    private static int[] listScores = new int[5];
    private static int bestScore = 0;
    private static byte[] saveData = null;
    /**
     * Per-slot records of 24 bytes. For type "u", playTransition reads bytes 1 and 2 of a record
     * into infoX and infoY.
     */
    private static byte[] itemData = null;
    /**
     * Per-slot records of 41 bytes. For type "d", playTransition reads bytes 4 and 5 of a record
     * into infoX and infoY.
     */
    private static byte[] levelData = null;
    private static short originX = 0;
    private static short areaHeight = 0;
    private static byte currentSlot = 0;
    private static byte infoX = 0;
    private static byte infoY = 0;
    /**
     * hiLevels, hiFlags, hiRatings and hiTable are parallel per-slot tables read by showSlot.
     * hiRatings gives the byte length used for the slot's pattern.
     */
    private static byte[] hiLevels = null;
    private static byte[] hiFlags = null;
    private static short[] hiRatings = null;
    private static byte[][] hiTable = null;
    /**
     * Sent as the OptIn flag in register: 1 when true, 0 otherwise.
     */
    private static boolean isNetworkError;

    /**
     * The checks run in a fixed order and the first one to fail decides the code. -1 means no
     * hardware id, -12 means an account is already set, -13 means a null argument, -14 means a
     * username outside 4..12 characters or with a space, -15 means a password outside 4..16, and
     * -16 means an email under 6 characters or lacking '@' or '.'.
     */
    private static int register(String username, String password, String email, String dateOfBirth) {
        StringBuffer tempBuffer3 = new StringBuffer(8);

        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (dataOffsetA < 0) {
            return -1;
        }
        if (0 < dataOffsetC) {
            return -12;
        }
        if (null == username || null == password || null == email || null == dateOfBirth) {
            return -13;
        }
        if (username.length() < 4 || username.length() > 12 || username.indexOf(' ') != -1) {
            return -14;
        }
        if (password.length() < 4 || password.length() > 16) {
            return -15;
        } else if (email.length() < 6 || email.indexOf('@') == -1 || email.indexOf('.') == -1) {
            return -16;
        } else {
            if (0 == guestLogin()) {
                return -1;
            } else {
                // dateOfBirth must have at least 10 characters in yyyy-mm-dd order, or substring
                // throws and the catch returns errorCode. For example, "2001-07-15" becomes "07" +
                // "15" + "2001" = "07152001".
                try {
                    // reorder the date of birth from yyyy-mm-dd to mmddyyyy
                    tempBuffer3.append(dateOfBirth.substring(5, 7)).append(dateOfBirth.substring(8)).append(dateOfBirth.substring(0, 4));

                    requestBuffer = buildRequest("pqrs", "JEUSERA");
                    // The request sends the guest id, email and password, then a
                    // semicolon-separated profile string: Persona, DateOfBirth, OptIn and
                    // LangCode.
                    requestBuffer.append("accountNucleusRegister|").append(dataOffsetB).append("|").append(email).append("|").append(password).append("|Persona:").append(username)
                            .append(";DateOfBirth:").append(tempBuffer3.toString()).append(";OptIn:").append(isNetworkError ? 1 : 0).append(";LangCode:")
                            .append(languageCodes[saveData[2]]);

                    Util.replaceChar(requestBuffer, '+', "%2B");
                    byte[] href;
                    String[] resp = parseStringArray(href = Util.fetchUrlBytes(requestBuffer));

                    // At least three fields are needed, because field 2 is the new account id. A
                    // reply that does not parse as an int also ends in the catch with errorCode.
                    if (null == resp || resp.length < 3) {
                        return errorCode;
                    }
                    dataOffsetC = Integer.parseInt(resp[2]);
                    // The credentials are stored only after the account id is parsed, so that
                    // login can later resend the same email and password.
                    GameEngine.email = email;
                    blankText = username;
                    errorMessage = password;

                    return 1;
                } catch (Exception e) {
                }

                return errorCode;
            }
        }
    }

    /**
     * Works only from the credentials stored in email and errorMessage, checking them with the
     * same length and character rules as register before any request is made.
     */
    private static int login() {
        if (errorMessage.length() < 4 || errorMessage.length() > 16) {
            return -15;
        } else if (email.length() < 6 || email.indexOf('@') == -1 || email.indexOf('.') == -1) {
            return -16;
        } else {
            if (0 == dataOffsetA) {
                dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
            }
            if (dataOffsetA < 0) {
                return -1;
            } else if (0 == dataOffsetB && 0 == guestLogin()) {
                return -1;
            } else {
                requestBuffer = buildRequest("pqrs", "JEUSERA");
                requestBuffer.append("accountNucleusLogin|").append(dataOffsetB).append("|").append(email).append("|").append(errorMessage);

                byte[] href = Util.fetchUrlBytes(requestBuffer);

                try {
                    String[] resp = parseStringArray(href);

                    if (null == resp) {
                        return -1;
                    } else if (resp.length < 4) {
                        return -1;
                    }

                    dataOffsetC = Integer.parseInt(resp[2]);
                    blankText = null == resp[3] ? null : resp[3].trim();

                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();

                    return -1;
                }
            }
        }
    }

    /**
     * newUsername must not be null, because its length is read before the try block. The command
     * renames the current account (dataOffsetC) and needs a reply of at least four fields.
     */
    private static int updateAccount(String newUsername) {
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (dataOffsetA < 0) {
            return -1;
        }
        if (newUsername.length() < 4 || newUsername.length() > 12 || newUsername.indexOf(' ') != -1) {
            return -14;
        }
        try {
            requestBuffer = buildRequest("pqrs", "JEUSERA");
            requestBuffer.append("updateNucleusAccount|").append(dataOffsetC).append("|Persona:").append(newUsername);

            byte[] href;
            String[] resp = parseStringArray(href = Util.fetchUrlBytes(requestBuffer));

            if (null == resp || resp.length < 4) {
                return errorCode;
            }
            // The account id in the reply replaces dataOffsetC, and the new name is kept in
            // blankText.
            dataOffsetC = Integer.parseInt(resp[2]);
            blankText = newUsername;

            return 1;
        } catch (Exception e) {
        }

        return errorCode;
    }

    /**
     * Returns 1 or -1. Field 0 of the reply is parsed as an id, but it is kept only when no guest
     * id exists yet, so the first id received stays for the whole session.
     */
    private static int guestLogin() {
        int id = 0;

        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (dataOffsetA < 0) {
            return -1;
        }
        requestBuffer = buildRequest("pqrs", "JEUSERA");
        // Sends the current dataOffsetB, which is 0 on the very first call, together with the
        // language code chosen by saveData[2].
        requestBuffer.append("guestLogin|").append(dataOffsetB).append("|").append("LangCode:").append(languageCodes[saveData[2]]);

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            id = Integer.parseInt(parseStringResponse(href, 0));
            if (0 == dataOffsetB) {
                dataOffsetB = id;
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Needs an account id (-17), a positive puzzleType (-18), and a non-zero unitCount with
     * unitCount < puzzleWidth < puzzleHeight (-19). For example, 3, 5 and 8 pass, but width 8 with
     * height 8 fails. On success it returns field 0 of the reply as an int.
     */
    private static int postPuzzle(char[] puzzleArray, String puzzleName, int puzzleType, int unitCount, int puzzleWidth, int puzzleHeight) {
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (dataOffsetA < 0) {
            return -1;
        }
        if (0 == dataOffsetC) {
            return -17;
        }
        if (puzzleType <= 0) {
            return -18;
        }
        if (0 == unitCount || unitCount >= puzzleWidth || puzzleWidth >= puzzleHeight) {
            return -19;
        }

        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("postPuzzle|").append(dataOffsetC).append("|").append(puzzleArray).append("|").append(puzzleName).append("|").append(puzzleType).append("|")
                .append(unitCount).append("|").append(puzzleWidth).append("|").append(puzzleHeight);

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            errorParts = null;

            return Integer.parseInt(parseStringResponse(href, 0));
        } catch (Exception e) {
            e.printStackTrace();

            // Picks the error code in order: -10 if errorParts was set while parsing, then
            // errorCode itself if it is -11 or -1041, and otherwise -1.
            return null != errorParts ? -10 : ((-11 == errorCode || -1041 == errorCode) ? errorCode : -1);
        }
    }

    /**
     * Expects a postPuzzle-style reply of exactly 22 fields, and reads the rank from field 3.
     */
    private static int parseRank(String[] postResponse) {
        if (null == postResponse || postResponse.length != 22) {
            return -1;
        }

        return Integer.parseInt(postResponse[3]);
    }

    /**
     * With the same 22-field shape, field 4 holds the puzzle cells as characters.
     */
    private static char[] getPuzzleChars(String[] postResponse) {
        if (null == postResponse || postResponse.length != 22) {
            return null;
        }

        return postResponse[4].toCharArray();
    }

    /**
     * Ids of 0 or below are rejected with errorCode -20 and no request is sent.
     */
    private static String[] getPuzzleById(int puzzleId) {
        if (puzzleId <= 0) {
            errorCode = -20;

            return null;
        }
        return fetchPuzzle(puzzleId, null);
    }

    /**
     * A null or empty name is rejected with errorCode -21 and no request is sent.
     */
    private static String[] getPuzzleByName(String puzzleName) {

        if (null == puzzleName || 0 == puzzleName.length()) {
            errorCode = -21;

            return null;
        }
        return fetchPuzzle(-1, puzzleName);
    }

    /**
     * Returns null without a request when there is no guest id. A null puzzleName selects lookup
     * by id, otherwise lookup by name. errorCode stays -1 on every failure after the request and
     * becomes 0 only when a parsed reply exists.
     */
    private static final String[] fetchPuzzle(int puzzleId, String puzzleName) {
        if (0 == dataOffsetB) {
            return null;
        }
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        if (null == puzzleName) {
            requestBuffer.append("getPuzzle|").append(puzzleId);
        } else {
            requestBuffer.append("getPuzzleByPuzzleName|").append(puzzleName);
        }

        errorCode = -1;

        byte[] href = Util.fetchUrlBytes(requestBuffer);
        String[] resp;

        try {
            resp = parseStringArray(href);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        if (null == resp) {
            return null;
        }
        errorCode = 0;

        return resp;
    }

    private static String[][] getPuzzleList(int count) {
        // A unitCount of 20 makes requestPuzzles send getRandomPuzzles for 20 puzzles.
        String[][] values = requestPuzzles(null, 20, -1, -1, -1, -1);

        if (null == values) {
            return null;
        }
        // the first row of the response is dropped
        String[][] valuesB = new String[values.length - 1][];

        for (int i = 0; i < valuesB.length; i++) {
            valuesB[i] = values[i + 1];
        }

        return valuesB;
    }

    private static String[][] getRandomPuzzleList(int from, int randomCount, int to) {
        // Here unitCount is -1, so randomCount chooses the command. A positive value sends
        // getPQRSPuzzles with type 1, width randomCount and height 20. A value of 0 or below sends
        // getMyPuzzles with type 1 and height 20.
        String[][] values = requestPuzzles(null, -1, 1, randomCount, 20, -1);

        if (null == values) {
            return null;
        }
        // the first row of the response is dropped
        String[][] valuesB = new String[values.length - 1][];

        for (int i = 0; i < valuesB.length; i++) {
            valuesB[i] = values[i + 1];
        }

        return valuesB;
    }

    /**
     * The command is chosen from the arguments. A username selects a lookup by user. Otherwise a
     * positive unitCount asks for that many random puzzles, a positive puzzleWidth (with unitCount
     * <= 0) asks for a filtered list, and when neither is positive the caller's own puzzles are
     * requested.
     */
    private static String[][] requestPuzzles(String username, int unitCount, int puzzleType, int puzzleWidth, int puzzleHeight, int unitVisibility) {
        int returnedUserId = 0;
        String[][] resp = null;

        if (0 == dataOffsetB) {
            return null;
        }
        // Uses the account id when logged in, and otherwise the guest id.
        returnedUserId = 0 == dataOffsetC ? dataOffsetB : dataOffsetC;
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        if (null == username) {
            if (unitCount <= 0 && puzzleWidth <= 0) {
                requestBuffer.append("getMyPuzzles|").append(returnedUserId).append('|').append(puzzleType).append('|').append(puzzleHeight);
            } else if (unitCount > 0) {
                requestBuffer.append("getRandomPuzzles|").append(returnedUserId).append('|').append(unitCount);
            } else {
                requestBuffer.append("getPQRSPuzzles|").append(returnedUserId).append('|').append(puzzleType).append('|').append(puzzleWidth).append('|').append(puzzleHeight);
            }
        } else {
            // unitVisibility is sent as the text "true" only when it equals 1.
            requestBuffer.append("getPuzzlesByUsername|").append(username).append("|").append(puzzleType).append("|").append(puzzleHeight).append("|")
                    .append(puzzleWidth).append("|").append(1 == unitVisibility ? "true" : "false");
        }

        errorCode = -1;

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            // If the parsed object is not a String[][], the cast throws and the method returns
            // null with errorCode still -1.
            resp = (String[][]) parseObjectResponse(href);
            errorCode = 0;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        return resp;
    }

    private static int ratePuzzles(int[] puzzleIds, byte[] ratings, byte count) {
        // Both arrays must be strictly longer than count, so count 2 needs at least 3 entries
        // each. Every rating must be +1 or -1, and a bad one stops the method with -23 partway
        // through building the request.
        if (null == puzzleIds || null == ratings || puzzleIds.length <= count || ratings.length <= count || count <= 0) {
            return -23;
        }
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (0 == dataOffsetC) {
            return -17;
        }

        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("rateMultiplePuzzles|").append(dataOffsetC).append("|STRING");
        for (int i = 0; i < count; i++) {
            if (ratings[i] != 1 && ratings[i] != -1) {
                return -23;
            }
            // Builds "STRING,+id:rating" pairs. For example, ids {12, 40}, ratings {1, -1} and
            // count 2 give "|STRING,+12:1,+40:-1".
            requestBuffer.append(",+").append(puzzleIds[i]).append(':').append(ratings[i]);
        }

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            // A non-zero field 0 in the reply is returned unchanged, and 0 is turned into 1.
            int success = Integer.parseInt(parseStringResponse(href, 0));
            if (0 != success) {
                return success;
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Posts game-mode entries and reads two score blocks back into the static lists. A count of 0
     * sends just "STRING". The fixed "|1|5" parameters follow the list, and the reply is split
     * using rows that begin with "1".
     */
    private static int postScores(int[] puzzleIds, byte[] gameModes, byte count, int nearbyRank, int pageIndex) {
        int returnedUserId = 0;
        int letterStart = -1;
        StringBuffer prefixBuffer;

        (prefixBuffer = new StringBuffer(5)).append(1);
        if ((null != puzzleIds && puzzleIds.length < count) || (null != gameModes && gameModes.length < count) || count < 0) {
            return -19;
        }
        returnedUserId = 0 == dataOffsetC ? dataOffsetB : dataOffsetC;
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("postGetScores|").append(returnedUserId).append("|STRING");
        for (int i = 0; i < count; i++) {
            // Each mode must be 1, 2 or 3, otherwise -19 is returned before anything is sent.
            if (gameModes[i] < 1 || gameModes[i] > 3) {
                return -19;
            }
            requestBuffer.append(",+").append(puzzleIds[i]).append(':').append(gameModes[i]);
        }
        requestBuffer.append('|').append(1).append('|').append(5);

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            String[][] resp = (String[][]) parseObjectResponse(href);
            if (null == resp) {
                // With fewer than 10 rows, the block boundary is the last row that starts with
                // "1". For example, 7 rows with that row at index 4 give bestScore 4 and bestTime
                // 3: rows 0 to 3 fill the list arrays, and rows 4 to 6 fill rowNumbers, labels and
                // labelX.
                return -1;
            } else if (resp.length < 10) {
                // find the last row whose entry starts with the prefix
                for (int i = resp.length - 1; i >= 0; i--) {
                    if (resp[i][0].startsWith(prefixBuffer.toString())) {
                        letterStart = i;
                        break;
                    }
                }

                // When no row starts with "1", every row counts toward both blocks.
                if (-1 == letterStart) {
                    bestTime = bestScore = resp.length;
                } else {
                    bestScore = letterStart;
                    bestTime = resp.length - letterStart;
                }
            } else {
                // With 10 or more rows the split is fixed: rows 0 to 4 form the first block and
                // rows 5 to 9 the second.
                bestScore = 5;
                bestTime = Math.min(5, 5);
                letterStart = 5;
            }

            // each entry has the form id:x:name:score
            for (int i = 0; i < bestScore; i++) {
                int secondColon;
                // For "17:3:abc:420", the colons are found at 2, 4 and 8, which gives id 17, name
                // substring(5, 8) = "abc", and score "420". Field 1 is skipped.
                int firstColon = secondColon = resp[i][0].indexOf(':');

                listIds[i] = Integer.parseInt(resp[i][0].substring(0, firstColon));

                firstColon = resp[i][0].indexOf(':', firstColon + 1);
                secondColon = resp[i][0].indexOf(':', firstColon + 1);

                listNames[i] = resp[i][0].substring(firstColon + 1, secondColon);
                listScores[i] = Integer.parseInt(resp[i][0].substring(secondColon + 1));
            }

            for (int i = 0; i < bestTime; i++) {
                // Without a boundary, only the ids are copied across, and labels and labelX keep
                // their earlier contents.
                if (-1 == letterStart) {
                    rowNumbers[i] = listIds[i];
                } else {
                    int secondColon;
                    int firstColon = secondColon = resp[i + letterStart][0].indexOf(':');
                    rowNumbers[i] = Integer.parseInt(resp[i + letterStart][0].substring(0, firstColon));

                    firstColon = resp[i + letterStart][0].indexOf(':', firstColon + 1);
                    secondColon = resp[i + letterStart][0].indexOf(':', firstColon + 1);

                    labels[i] = resp[i + letterStart][0].substring(firstColon + 1, secondColon);
                    labelX[i] = Integer.parseInt(resp[i + letterStart][0].substring(secondColon + 1));
                }
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Needs an account id (-17) and a non-null email (-16). It sends forgotPassword for the stored
     * email and returns field 0 of the reply as an int, or -1 if the reply does not parse.
     */
    private static int busyCheck() {
        int id = 0;

        if (0 == dataOffsetC) {
            return -17;
        }
        if (null == email) {
            return -16;
        }
        if (0 == dataOffsetA) {
            dataOffsetA = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "JEUSERA");
        requestBuffer.append("forgotPassword|").append(email);

        byte[] href = Util.fetchUrlBytes(requestBuffer);

        try {
            id = Integer.parseInt(parseStringResponse(href, 0));

            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Does nothing when loadSegment returns null. Otherwise it records the slot, reads infoX and
     * infoY from the record table chosen by type, then draws the page, the slider markers and
     * finally the pattern onto the same image, so the tiles land on top.
     */
    private final void playTransition(String type, byte slot) {
        byte[] path;

        if (null == (path = Painter.loadSegment(type, slot))) {
            return;
        }
        handleKeyPair(Util.toFixed(12), Util.toFixed(14));
        currentSlot = slot;

        if ("u" == type) {
            infoX = itemData[1 + 24 * slot];
            infoY = itemData[2 + 24 * slot];
        } else if ("d" == type) {
            infoX = levelData[4 + 41 * slot];
            infoY = levelData[5 + 41 * slot];
        }
        // The segment's first byte chooses the page. The whole segment is decoded on a
        // 12-tile-wide grid starting at originX.
        drawPage(Painter.images[0].getGraphics(), path[0]);
        drawSliderMarkers(Painter.images[0].getGraphics(), 0, areaHeight);
        drawPattern(path, 0, path.length, 12, Painter.images[0].getGraphics(), originX, 0);
    }

    /**
     * Reads its slot data from the hi tables instead of loading a segment. hiRatings[slot] limits
     * how far drawPattern may look ahead in hiTable[slot].
     */
    private final void showSlot(byte slot) {
        handleKeyPair(Util.toFixed(12), Util.toFixed(14));
        currentSlot = slot;

        infoX = hiLevels[slot];
        infoY = hiFlags[slot];

        drawPage(Painter.images[0].getGraphics(), hiTable[slot][0]);
        drawSliderMarkers(Painter.images[0].getGraphics(), 0, areaHeight);
        drawPattern(hiTable[slot], 0, hiRatings[slot], 12, Painter.images[0].getGraphics(), originX, 0);
    }

    /**
     * The data starts with three ignored bytes, then an unsigned cell limit, then one code per
     * step. A code with the high bit clear is a tile, and a code with the high bit set skips empty
     * cells. Positions are kept in cells: a tile advances cellCount by 4, and a row holds
     * gridWidth << 2 cells, so a gridWidth of 12 gives 48 cells, or 12 tiles. Decoding stops at
     * the cell limit or after 60 units.
     */
    private static void drawPattern(byte[] data, int offset, int length, int gridWidth, Graphics g, int xOffset, int yOffset) {
        if (null == data) {
            return;
        }
        if (data.length >= offset && data.length >= length) {
            // skip the three header bytes before the cell count
            offset++;
            offset++;
            offset++;
            short cellLimit = (short) (data[offset++] & 0xff);
            byte unitIndex = 0;
            short cellCount = 0;
            short rowCount = 0;
            short slotIndex = 0;
            int rowLimit = gridWidth << 2;

            while (slotIndex < cellLimit && 60 > unitIndex) {
                byte data1 = data[offset++];

                if (0 == (data1 & 0x80)) {
                    byte tileType = (byte) (data1 & 0x7f);
                    short computedFixedX = 0;

                    // Fixed-point position built by repeated addition: X = cellCount *
                    // Util.QUARTER and Y = rowCount * Util.QUARTER.
                    for (byte k = 0; k < cellCount; k++) {
                        computedFixedX += Util.QUARTER;
                    }
                    short computedFixedY = 0;

                    for (byte k = 0; k < rowCount; k++) {
                        computedFixedY += Util.QUARTER;
                    }

                    if (0 == tileType || 35 == tileType || 36 == tileType || 37 == tileType || 50 == tileType || 51 == tileType || 52 == tileType || 53 == tileType) {
                        // a horizontal run of wall tiles becomes one unit
                        byte runLength = 0;
                        short extra = 0;
                        byte nextValue;

                        // Each wall tile in the run is drawn through drawClipped with a frame
                        // picked by its type, and the run's width grows by Util.ONE for each tile.
                        do {
                            switch (tileType) {
                                case 0:
                                    drawClipped(g, 9, 2, xOffset + scaledOffset(computedFixedX + extra), 0 + scaledOffset(computedFixedY), false, false, 0);
                                    break;

                                case 35:
                                case 50:
                                    drawClipped(g, 9, 1, xOffset + scaledOffset(computedFixedX + extra), 0 + scaledOffset(computedFixedY), false, false, 0);
                                    break;

                                case 36:
                                case 51:
                                case 52:
                                    drawClipped(g, 9, 15, xOffset + scaledOffset(computedFixedX + extra), 0 + scaledOffset(computedFixedY), false, false, 0);
                                    break;

                                case 37:
                                case 53:
                                    drawClipped(g, 9, 3, xOffset + scaledOffset(computedFixedX + extra), 0 + scaledOffset(computedFixedY), false, false, 0);
                                    break;

                                default:
                                    break;
                            }
                            runLength++;
                            extra += Util.ONE;
                            slotIndex++;
                            // offset already points past the first tile of the run, so offset +
                            // runLength - 1 is the next unread byte. Past length, -128 has its
                            // high bit set and ends the run.
                            if (length > offset + runLength - 1) {
                                tileType = (byte) ((nextValue = data[offset + runLength - 1]) & 0x7f);
                            } else {
                                nextValue = -128;
                            }
                        } while (0 == (nextValue & 0x80) && computedFixedX + extra < Util.toFixed(rowLimit) && (0 == tileType || 35 == tileType || 36 == tileType || 37 == tileType || 50 == tileType || 51 == tileType || 52 == tileType || 53 == tileType));

                        // The whole run becomes a single type-0 unit as wide as extra, and offset
                        // skips the extra bytes the run consumed.
                        UnitGrid.addUnit(0, unitIndex, computedFixedX, computedFixedY, extra, (short) Util.ONE);
                        offset += runLength - 1;
                        cellCount += runLength << 2;
                        // Tiles fill whole 4-cell steps, so reaching the row limit simply resets
                        // to column 0 on the next row.
                        if (rowLimit <= cellCount) {
                            cellCount = 0;
                            rowCount++;
                        }
                    } else {
                        UnitGrid.addUnit(tileType, unitIndex, computedFixedX, computedFixedY, (short) Util.ONE, (short) Util.ONE);
                        slotIndex++;
                        cellCount += 4;
                        if (rowLimit <= cellCount) {
                            cellCount = 0;
                            rowCount++;
                        }
                    }
                    unitIndex++;
                    continue;
                }
                // high bit set: a run of empty cells, its length optionally continued in the next byte
                short skip = (short) (data1 & 0x7f);
                // Bytes 0x81 0x85 give a skip of (1 << 7) + 5 = 133 cells. With 48 cells per row
                // and cellCount starting at 0, that adds 133 / 48 = 2 rows and leaves cellCount at
                // 133 % 48 = 37. Skips do not count toward the cell limit.
                byte nextByte = data[offset];

                if (0 != (nextByte & 0x80)) {
                    skip = (short) ((skip << 7) + (nextByte & 0x7f));
                    offset++;
                }

                cellCount += skip;
                if (rowLimit <= cellCount) {
                    rowCount += cellCount / rowLimit;
                    cellCount %= rowLimit;
                }
            }

            // The number of units added is published so that UnitGrid uses only the first
            // unitIndex entries.
            UnitGrid.unitCount = unitIndex;
        }
    }
}
