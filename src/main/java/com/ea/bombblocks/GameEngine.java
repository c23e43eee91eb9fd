/*
 * Holds the game's shared state as static fields of one screen class: menu page tables, text id
 * tables, per-category option tables, fixed-point movement constants, state-machine bytes, thread
 * handles, request fields and reusable buffers. Menu pages are lists of indices into the parallel
 * entryKinds and entryTextIds tables, so the page lists and those two tables have to change
 * together. The constructor makes this object the current display, then trims menuOptions and
 * optionsTextIds according to application properties and reads the request prefix and two numeric
 * ids. Because the tables are static, that trimming is seen by every later reader of them.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;

/**
 * As a Painter that is also a Runnable, one object is both the drawn screen and a thread body. Its
 * instance fields (touch, timing, key buffer, move state) belong to that object, while the static
 * fields are shared by every instance.
 */
public final class GameEngine extends Painter implements Runnable {
	/**
	 * Loaded together with the logo on the first splash screen; when bgImage is non-null, both
	 * tiles are drawn at the top, one at x 0 and one at x 200.
	 */
	private static Image bgImage = null;
	/***********************************************************************/
	/*				Static Data Declarations (Class Fields)				   */
	/***********************************************************************/
	private static Image backgroundImage = null;
	private static boolean shouldClose = false;
	private static byte[] storyLevelGoals = new byte[]{4, 8, 2, 8, 1, 8, 2, 8, 2, 7, 1, 9, 1, 7, 1, 7, 1, 4, 1, 8, 2, 10, 1, 8, 2, 6, 1, 5, 2, 6, 2, 5, 2, 7, 1, 5, 1, 5, 2, 3, 2, 7, 1, 9, 2, 9, 1, 9, 1, 7, 2, 8, 2, 10, 2, 8, 2, 6, 1, 5, 1, 7, 1, 6, 2, 9, 2, 6, 2, 10, 2, 10, 2, 5, 3, 6, 2, 10, 2, 8, 1, 11};
	private static boolean uploadPending = false;
	/**
	 * Language codes: five two-letter ISO 639-1 codes; a code's position in this array is the only
	 * link between that code and an index. This default list is replaced by loadLanguages when the
	 * "Languages" property holds at least two characters. selectLanguage uses this array by index
	 * and hands the chosen code to GameResources.loadLevelData. Indexed by saveData[2] when a
	 * LangCode is sent, and by menuLanguageIndex in drawMenuEntries, where the chosen code goes through
	 * languageCode and GameResources.getString to give the displayed language name; so both must
	 * stay within 0..4.
	 */
	private static String[] languageCodes = new String[]{"en", "fr", "de", "es", "it"};
	/**
	 * One flag per tile id 0..37; updateLockedCells rebuilds it so that tiles of every group after
	 * the current phase are blocked. State 6 reads it by cell id while it builds its attribute rows;
	 * a cell id outside 0..37 is treated as blocked there, so it is never listed.
	 */
	private static boolean[] blockedTiles = new boolean[38];
	/**
	 * Eight rows, one per category, in the same row order as categoryEntries, categoryDefaults and
	 * categoryTextIds. Each value in a categoryDefaults row is a member of the matching row here;
	 * for example, row 4 {23, 29, 30} contains both defaults 23 and 29.
	 */
	private static byte[][] categoryIds = {{9}, {5, 6, 8, 7}, {16, 17}, {10, 11}, {23, 29, 30}, {15, 18, 19}, {32, 31, 14},
			{33, 20}};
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
	/**
	 * Index of the theme whose images are currently loaded. Written as byte 0 of the level record by
	 * runSaveStep.
	 */
	private static byte selectedIndex = -1;
	/**
	 * Parallel to entryTextIds, and both hold 54 values. A menu entry index picks its kind from
	 * here and its text id from there, so both tables must keep the same length and order.
	 */
	private static byte[] entryKinds = {4, 2, 5, 0, 11, 6, 3, 9, 0, 7, 2, 0, 5, 1, 0, 2, 6, 3, 0, 4, 9, 0, 2, 4, 11, 6, 3, 5,
			1, 2, 4, 0, 11, 3, 4, 0, 3, 3, 4, 0, 0, 4, 9, 7, 0, 1, 1, 7, 1, 3, 2, 0, 3, 10};
	private static short[] entryTextIds = {19, 41, 20, 16, 21, 23, 227, 52, 86, 78, 77, 76, 10, 79, 137, 138, 139, 227, 16, 19,
			52, 12, 21, 74, 151, 23, 227, 22, 13, 257, 258, 259, 260, 256, 273, 274, 275, 277, 264, 265, 266, 267, 156,
			271, 154, 10, 14, 272, 14, 227, 174, 175, 262, 54};
	// Menu entries; some are removed at startup depending on the JAD properties
	/**
	 * Assigned to menuEntries when sub-state 10 is entered. Its length minus two (8 - 2 = 6) seeds
	 * savedMenuScroll when state 3 is entered from state 0, and sub-state 10 then copies that into
	 * scrollOffset.
	 */
	private static byte[] menuOptions = {21, 22, 24, 25, 26, 27, 53, 28};
	// Index lists into entryKinds / entryTextIds, one per menu page
	/**
	 * The byte lists from here to loginMenu are the menus that sub-state entry actions hand to
	 * setData or setDataIfChanged. In the pairs pauseMenu/pauseMenuWithReplay, onlinePauseMenu/onlinePauseMenuWithReplay and
	 * downloadPauseMenu/downloadPauseMenuWithReplay, the second list is the first with a 7 inserted after its first entry, and
	 * it is chosen when replayAvailable is true.
	 */
	private static byte[] itemsMain = {3, 0, 5, 6, 2};
	private static byte[] pauseMenu = { 3, 0, 5, 6, 2 };
	/**
	 * Same as itemsMain but with entry 7 inserted after entry 3. The other Continue variants
	 * follow the same pattern.
	 */
	private static byte[] itemsMainContinue = {3, 7, 0, 5, 6, 2};
	private static byte[] pauseMenuWithReplay = {3, 7, 0, 5, 6, 2};
	/**
	 * itemsMain without entry 0.
	 */
	private static byte[] itemsMainNoPlay = {3, 5, 6, 2};
	private static byte[] tutorialPauseMenu = { 3, 5, 6, 2 };
	/**
	 * Identical in content to itemsOptionsInGame; the two arrays are separate objects, so editing
	 * one does not change the other.
	 */
	private static byte[] itemsOptions = {0, 7, 4, 2};
	private static byte[] levelLostMenu = { 0, 7, 4, 2 };
	private static byte[] itemsOptionsFull = {1, 7, 0, 4, 2};
	private static byte[] levelWonMenu = { 1, 7, 0, 4, 2 };
	private static byte[] itemsOptionsSound = {4, 7, 0, 2};
	private static byte[] levelWonNoNextMenu = {4, 7, 0, 2};
	private static byte[] itemsOptionsInGame = {0, 7, 4, 2};
	private static byte[] storedLevelEndMenu = {0, 7, 4, 2};
	private static byte[] itemsHelp = {11, 10, 13, 12};
	private static byte[] editorFileMenu = {11, 10, 13, 12};
	private static byte[] itemsSettings = {15, 8, 9, 10, 17, 16};
	private static byte[] editorMenu = {15, 8, 9, 10, 17, 16};
	private static byte[] itemsControls = {18, 19, 15, 16};
	private static byte[] testPauseMenu = {18, 19, 15, 16};
	private static byte[] itemsControlsAlt = {18, 20, 19, 15};
	private static byte[] testPauseMenuWithReplay = { 18, 20, 19, 15 };
	private static byte[] itemsDisplay = {20, 14, 15, 9, 16};
	private static byte[] testResultMenu = { 20, 14, 15, 9, 16 };
	private static byte[] itemsExtras = {29, 30, 31, 32, 49, 2};
	private static byte[] onlineMenu = { 29, 30, 31, 32, 49, 2 };
	private static byte[] itemsScores = {34, 35, 33, 36, 37};
	private static byte[] puzzleSearchMenu = { 34, 35, 33, 36, 37 };
	private static byte[] itemsConfirm = {38, 39};
	private static byte[] nameSearchMenu = { 38, 39 };
	private static byte[] itemsOnline = {40, 41, 42};
	private static byte[] myPuzzlesMenu = { 40, 41, 42 };
	private static byte[] itemsAccount = {44, 43, 47, 45};
	private static byte[] puzzleDetailMenu = { 44, 43, 47, 45 };
	/**
	 * Online and Buy variants copy the main and options pages but replace the final entry (2 in
	 * itemsMain) with 46 or 48.
	 */
	private static byte[] itemsMainOnline = {3, 0, 5, 6, 46};
	private static byte[] onlinePauseMenu = { 3, 0, 5, 6, 46 };
	private static byte[] itemsMainOnlineContinue = {3, 7, 0, 5, 6, 46};
	private static byte onlinePauseMenuWithReplay[] = { 3, 7, 0, 5, 6, 46 };
	private static byte[] itemsOptionsOnline = {0, 7, 46};
	private static byte onlineLevelEndMenu[] = { 0, 7, 46 };
	private static byte[] itemsMainBuy = {3, 0, 5, 6, 48};
	private static byte []              downloadPauseMenu     = { 3, 0, 5, 6, 48 };
	private static byte[] itemsMainBuyContinue = {3, 7, 0, 5, 6, 48};
	private static byte[] downloadPauseMenuWithReplay = new byte[] {3,7,0,5,6,48};
	private static byte[] itemsOptionsBuy = {0, 7, 48};
	private static byte[] downloadLevelEndMenu = new byte[] {0,7,48};
	/**
	 * The highest entry index used by any page is 52, within the 54 entries of entryKinds and
	 * entryTextIds.
	 */
	private static byte[] itemsPurchase = {50, 51, 52};
	private static byte[] loginMenu = new byte[] {50,51,52};
	/**
	 * Becomes activeShortList on entering sub-state 12, while altOptionCodes plays that role for
	 * sub-state 25. When online play is disabled, the constructor drops 32 from this array, which
	 * leaves {26, 28, 10}. When only one language is configured, loadLanguages passes this array
	 * and altOptionCodes to removeShort with 0.
	 */
	private static short[] optionsTextIds = {26, 28, 32, 10};
	private static short[] altOptionCodes = new short[] {26, 10};
	/**
	 * The short form is the full list without 232.
	 */
	private static short[] soundTextIds = {231, 230, 232, 233};
	/**
	 * The activeListItems list of sub-state 13. Entry shows its entry at index direction (reset to
	 * 0) through layoutTextId. playHelpPageIds, editorHelpPageIds and onlineHelpPageIds fill the same role for sub-states 26,
	 * 69 and 126.
	 */
	private static short[] boxWidths = {231, 230, 232, 233
    };
	private static short[] soundTextIdsShort = {231, 230, 233};
	private static short[] playHelpPageIds = { 231, 230, 233 };
	private static short[] extraTextIds = {248, 250, 251, 252, 253, 233};
	private static short[] editorHelpPageIds = { 248, 250, 251, 252, 253, 233 };
	private static short[] confirmTextIds = {255, 254};
	private static short[] onlineHelpPageIds = { 255, 254 };
	/**
	 * Numeric language ids, one per entry of languageCodes, rebuilt by loadLanguages through
	 * languageCode; -1 marks a code it does not recognize.
	 */
	private static short[] languageNameIds = new short[] {2, 3, 4, 5, 6};
	private static short[] toggleTextIds = {24, 25};
	private static short[] onOffTextIds = {24, 25
    };
	private static short[] helpTextIds = {98, 97, 91, 92, 93, 94, 95, 96};
	private static short[] categoryTitleIds = {98, 97, 91, 92, 93, 94, 95, 96};
	/**
	 * One row per category, holding 5, 4, 4, 4, 3, 4, 4 and 4 triples. In every triple shown, the
	 * second and third values are equal.
	 */
	private static short[][][] categoryEntries = {{{0, 130, 130}, {2, 127, 127}, {3, 128, 128}, {1, 126, 126}, {4, 129, 129}},
			{{0, 117, 117}, {35, 123, 123}, {36, 124, 124}, {37, 125, 125}},
			{{1, 99, 99}, {2, 100, 100}, {3, 101, 101}, {4, 102, 102}},
			{{18, 103, 103}, {19, 104, 104}, {33, 119, 119}, {20, 105, 105}},
			{{9, 106, 106}, {23, 108, 108}, {15, 107, 107}},
			{{5, 109, 109}, {6, 110, 110}, {7, 111, 111}, {8, 112, 112}},
			{{16, 113, 113}, {17, 114, 114}, {10, 115, 115}, {11, 116, 116}},
			{{14, 118, 118}, {29, 120, 120}, {30, 121, 121}, {31, 122, 122}}};
	private static byte levelGridRows = 0;
	private static byte slotGridRows = 0;
	private static byte rangeStart = 17;
	private static byte firstSpecialGroup = 17;
	private static byte rangeEnd = 33;
	private static byte secondSpecialGroup = 33;
	/**
	 * Each row has the same length as the matching categoryTextIds row (1, 1, 1, 1, 2, 2, 2, 2),
	 * so a default and its text can share one index.
	 */
	private static byte[][] categoryDefaults = {{9}, {6}, {16}, {10}, {23, 29}, {15, 18}, {31, 14}, {33, 20}};
	/**
	 * introducedTiles and introducedTileTextIds have the same shape: rows 0-3 hold one entry and rows 4-7 hold
	 * two. showHint reads the same row and index from both, so the two tables must stay in step.
	 */
	private static byte[][] introducedTiles =
    {
        {
            9
        }, {
            6
        }, {
            16
        }, {
            10
        }, {
            23, 29
        }, {
            15, 18
        }, {
            31, 14
        }, {
            33, 20
        }
    };
	private static short[][] categoryTextIds = {{236}, {237}, {238}, {239}, {240, 246}, {241, 245}, {242, 244}, {243, 247}};
	private static short [] []         introducedTileTextIds                = new short[][] { { 236 }, { 237 }, { 238 }, { 239 }, { 240, 246 }, { 241, 245 }, { 242, 244 }, { 243, 247 } };
	private static short buttonGap = 0;
	/** Rest positions of the scrolling list's items. */
	private static short[] labelOffsets = null;
	/** Distance scrolled per frame. */
	private static short columnCount = 0;
	/**
	 * Tips placed low on screen sit screenHeight / columnDivisor above the bottom, less barHeight
	 * and twice lineSpacing; with 5 that is a fifth of the height.
	 */
	private static byte visibleItems = 5;
	private static byte columnDivisor = 5;
	private static short hudLeft = 0;
	private static short bottomY = 0;
	private static short listTop = 0;
	/**
	 * Height used with an 8-pixel inset when handlePageKeys re-shows the current text page;
	 * showTextEntry gives its text area half of this height.
	 */
	private static short listHeight = 0;
	/**
	 * Vertical step between rows in drawItemList.
	 */
	private static byte listRowSpacing = 0;
	/**
	 * Used as the number of visible rows in the scrolling list, both for the window end and for
	 * the down arrow.
	 */
	private static byte listRowsShown = 0;
	/**
	 * Extra top padding added to listTop before the first list row.
	 */
	private static byte listTopPadding = 0;
	/**
	 * Acts as the lower bound for dialogHeight in showMessage and as the height budget for showTip.
	 */
	private static short barHeight = 0;
	private static short hudMargin = 0;
	private static short footerOffset = 0;
	/**
	 * Four fixed-point points, given as x/y pairs; drawDetailView scales each with scaledOffset
	 * and adds the area origin to place a corner marker, choosing the pair from tutorialStep while
	 * screenState is 5.
	 */
	private static short arrowX1 = GameResources.TWO;
	private static short tutorialTargetX1 = GameResources.TWO;
	private static short arrowY1 = GameResources.TWO;
	private static short tutorialTargetY1 = GameResources.TWO;
	private static short arrowX2 = GameResources.ratioToFixed(5, 75);
	private static short tutorialTargetX2 = GameResources.ratioToFixed(5, 75);
	private static short arrowY2 = GameResources.ratioToFixed(4, 25);
	private static short tutorialTargetY2 = GameResources.ratioToFixed(4, 25);
	private static short arrowX3 = GameResources.TWO;
	private static short tutorialTargetX3 = GameResources.TWO;
	private static short arrowY3 = GameResources.ratioToFixed(10, 50);
	private static short tutorialTargetY3 = GameResources.ratioToFixed(10, 50);
	private static short arrowX4 = GameResources.ratioToFixed(9, 50);
	private static short tutorialTargetX4 = GameResources.ratioToFixed(9, 50);
	private static short arrowY4 = GameResources.toFixed(9);
	private static short tutorialTargetY4 = GameResources.toFixed(9);
	/**
	 * doorX and exitX are the base touch coordinates that sub-state 9 assigns after it draws its
	 * pattern; touchX also gets half of centerX's offset from toFixed(12) added.
	 */
	private static short doorX = GameResources.ratioToFixed(11, 25);
	/**
	 * Computed once when the class is loaded, from GameResources.ratioToFixed with 5 and 50.
	 */
	private static short              exitX = GameResources.ratioToFixed(5, 50);
	private static boolean running = false;
	private static boolean            isVictory                      = false;
	//Is this thread running or not
	private static boolean workerRunning = false;
	/**
	 * The state bytes start at -1, meaning no state has been entered or requested yet. -1 matches
	 * no case in paint, so nothing is drawn until another part of the class sets a real state, and
	 * the first changeState call, whatever state it names, differs from it and runs that state's
	 * entry action. Passed as the first argument of every changeState call made by the key
	 * handlers; screenState and actionArg are what handleMessageKey passes to changeState when the
	 * second button (focusedButton 1) is confirmed. Value 5 turns on the tutorialStep markers in
	 * drawDetailView, and value 6 swaps the phase-0 name for a fixed string.
	 */
	//Current game state
	private static byte screenState = -1;
	/**
	 * Package-visible so other classes can read or set the screen inside the current group; paint
	 * switches on it after screenState.
	 */
	static byte subState = -1;
	/**
	 * Holds the sub-state that was active before the latest sub-state change, so entry actions can
	 * branch on where they came from, e.g. 21 to 22 or 23 to 24. Second changeState argument used
	 * when handleConfirmKey receives key 512.
	 */
	private static byte actionArg = -1;
	/**
	 * Read only by group 5, when subState is not one of its own screens, to decide which
	 * underlying screen to repaint.
	 */
	private static byte tutorialStep = -1;
	private static byte tutorialNextStep = -1;
	/**
	 * Records which sub-state led into 62, 63 or 70 (only 61, 66 or 68 are recorded) at the moment
	 * the cursor is reset there.
	 */
	private static byte backSubState = -1;
	/** True when no score text is waiting. */
	private static boolean finished = false;
	private static boolean introSequenceStarted = false;
	/**
	 * Thread handles start as null until the code that starts each thread assigns it.
	 */
	private static Thread gameThread = null;
	//Thread running the current command
	private static Thread loopThread = null;
	private static Thread currentThread = null;
	private static Thread soundThread = null;
	/**
	 * Set true by hideNotify and false by showNotify.
	 */
	private static boolean paused = false;
	/**
	 * When false, paint sets the font and returns at once, so the canvas keeps whatever it last
	 * showed.
	 */
	private static boolean isFirstRun = true;
	private static boolean isRunning = true;
	private static boolean isInitialized = false;
	/**
	 * Stays null until assigned, so any use before that would throw a NullPointerException.
	 * Package-visible for shared use.
	 */
	static Random random = null;
	/**
	 * Stage selector for loadStage, always a multiple of 5 and capped at 100; values with no case
	 * (85, 95, 100) do nothing.
	 */
	/**
	 * Reset to 0 each time state 0 is entered.
	 */
	private static byte loadProgress = 0;
	private static short splashTimer = 0;
	private static int frameCounter = 0;
	/**
	 * The key handler in run swallows every key while this is below 3.
	 */
	private static short stateTicks = 0;
	private static boolean hasMessage = false;
	/**
	 * drawProgress treats this as a percentage of screen width, so 0 draws no bar and 100 draws
	 * the full width.
	 */
	//Current Loading Percentage
	static int networkProgress = 0;
	/**
	 * Holds 0 after a good INTEGER reply or a passed age check, and the server's code after an
	 * ERROR reply. The parsers and checkMinAge also set the local values -1, -11, -16 and -24.
	 * Last failure code. register and updateAccount return it on failure, and fetchPuzzle and
	 * requestPuzzles set it to -1 before a request and to 0 once the reply parses.
	 */
	private static int              errorCode                      = 0;
	/**
	 * A shared buffer with an initial capacity of 64 characters; StringBuffer grows on its own if
	 * longer text is appended. Reused to assemble the message of each error reply before it is thrown.
	 */
	private static StringBuffer textBuffer = new StringBuffer(64);
	/**
	 * deviceId and carrierCountryId are only passed through to fetchHardwareId.
	 */
	private static int deviceId = 0;
	private static int carrierCountryId = 0;
	/**
	 * hardwareId, guestId and accountId are filled from the ints at byte offsets 8, 0 and 4 of
	 * accountData by the state 8 sub-states -33, -34 and -17; storedAccountId copies accountId in
	 * -17. hardwareId is the cached result of fetchHardwareId: 0 means not fetched yet, which makes
	 * checkMinAge fetch one first, and a negative value makes most requests return -1. buildRequest
	 * sends it as the third request field.
	 */
	private static int hardwareId = 0;
	/**
	 * buildRequest pre-increments this, so the first request carries 1.
	 */
	private static int requestCounter = 0;
	/**
	 * Guest id from the first successful guestLogin. Puzzle queries return null while it is 0.
	 */
	private static int guestId = 0;
	/**
	 * Account id from register, login or updateAccount. A positive value blocks register with -12,
	 * and posting or rating returns -17 while it is 0.
	 */
	private static int accountId = 0;
	private static int storedAccountId = 0;
	/**
	 * Starts as an empty string. Holds the username or the trimmed display name from the latest account reply.
	 */
	private static String blankText = "";
	/**
	 * Holds the password stored by register, which login later sends and checks for length 4..16.
	 */
	private static String errorMessage = "";
	private static String email = "";
	private static String requestPrefix = "";
	/**
	 * parseIntegerReply fills this with five '$'-separated pieces when an unexpected reply type
	 * contains '$'. Cleared before postPuzzle parses its reply. If it is non-null after a failed parse,
	 * postPuzzle returns -10.
	 */
	private static String[] errorParts = null;
	/**
	 * Holds request text built from requestPrefix; it starts with room for 100 characters and
	 * grows as needed. Every request shares this buffer and buildRequest clears it, so each request
	 * must be fetched before the next one is built.
	 */
	private static StringBuffer requestBuffer = new StringBuffer(100);
	/**
	 * This group of five-slot arrays forms parallel tables, so index i of each array describes the
	 * same row. rowNumbers, labels and labelX receive the second block of a postScores reply, which holds up
	 * to five rows.
	 */
	// Score lists (upper table / lower table)
	private static int[] rowNumbers = new int[5];
	private static String[] labels = new String[5];
	private static int[] labelX = new int[5];
	private static int localRowCount = 0;
	/**
	 * listIds, listNames and listScores receive the first block of a postScores reply. bestScore
	 * counts its rows and localRowCount counts the second block's rows.
	 */
	private static int[] listIds = new int[5];
	private static String[] listNames = new String[5];
	private static int[] listScores = new int[5];
	private static int bestScore = 0;
	/**
	 * Number of valid rows in the parallel upper and lower rank, name and score arrays;
	 * paintHighScores reads indexes from scrollOffset up to this count, and the arrays hold five
	 * entries each.
	 */
	private static int scoreCount = 0;
	/**
	 * Settings save data, record "r" 0; byte 0 must be 6 to be accepted, byte 1 is the sound switch
	 * (zero and non-zero pick the two texts shown beside menu entry 26, and it chooses the sub-state
	 * 45 default), byte 2 is the saved language index and seeds menuLanguageIndex, byte 3 is the
	 * furthest slot reached, byte 4 holds the phase and sizes the first attribute row, and bit 2 of
	 * byte 5 picks drawMode 4 instead of 2. From byte 6 each slot takes two bytes, a filled flag
	 * (1) followed by a value in 0..4. The whole array is passed to Painter.saveRecord under "r"
	 * when a new slot is reached.
	 */
	private static byte[] saveData = null;
	/**
	 * Per-slot records of 24 bytes. For type "u", loadStoredLevel reads bytes 1 and 2 of a record
	 * into shotLimit and goldScore. Byte 0 holds flags, where bit 1 means the slot is used. Bytes 1 and 2
	 * hold the two counts, byte 7 the name length and the name starts at byte 8. runSaveStep scans
	 * 50 slots.
	 */
	private static byte[] itemData = null;
	/**
	 * Per-slot records of 41 bytes, read by objectType and objectFlags. For type "d",
	 * loadStoredLevel reads bytes 4 and 5 of a record into shotLimit and goldScore.
	 */
	private static byte[] levelData = null;
	/**
	 * Read as ints at offsets 0, 4 and 8, with a text length byte at 47 and its Latin-1 text from
	 * offset 48, as used in state 8.
	 */
	private static byte[] accountData = null;
	private static byte[] menuData = null;
	/** Set when the save data has been changed. */
	private static boolean dirty = false;
	private static byte resetKind = 0;
	// Set while the options screen resets the scores.
	private static boolean resetInProgress = false;
	private static byte languageIndex = -1;
	/** Index of the currently selected item. */
	private static byte menuCursor = 0;
	/**
	 * Index of the first visible entry in the list and of the first slot in the icon strip. Wraps
	 * over the menuEntries length in step with menuCursor whenever a scroll completes.
	 */
	private static byte scrollOffset = 0;
	/**
	 * Entries handed to executeMenuItem for the selected index of the scrolling list. menuEntries,
	 * menuCursor and scrollOffset describe the current list; setData and
	 * setDataIfChanged reset them together.
	 */
	private static byte[] menuEntries = null;
	/**
	 * Only ever 0 or 1, toggled by keys 1 and 2 in handleConfirmKey.
	 */
	private static byte focusedButton = 0;
	/**
	 * Byte 0 is the level count, followed by one length-prefixed record per level; drawSequence walks
	 * these records.
	 */
	private static byte[] iconBytes = null;
	private static byte savedMenuIndex = 0;
	private static byte savedMenuScroll = 0;
	/** List scroll state: 0 at rest, 2 or 3 scrolling in one of the two directions. */
	private static byte cursorPos = 0;
	/**
	 * Current positions of the scrolling list's items: x positions for up to five icon slots in
	 * drawTabs, indexed 0 to 4.
	 */
	private static short[] currentPos = null;
	/**
	 * Menu item ids indexed by menuCursor: item 0 cycles the language, 26 toggles sound, 28,
	 * 30 and 32 set resetKind to 0, 1 and 2, and 10 leaves the settings menu.
	 */
	private static short[] activeShortList = null;
	/** Current language index. */
	private static byte menuLanguageIndex = 0;
	private static short[] cellCodes = null;
	/**
	 * Page index into activeListItems; it is clamped at both ends rather than wrapped.
	 * drawTitleBar shows '<' when it is above 0 and '>' while items remain after it.
	 */
	private static byte direction = 0;
	private static short[] activeListItems = null;
	private static byte selectedLevel = 0;
	/**
	 * Position reached in cheatSequence on the level select screen; the whole sequence unlocks
	 * every level.
	 */
	private static byte cheatStep = 0;
	// Painter.lastKeyCode values: * # * #
	private static int[] cheatSequence = {42, 35, 42, 35};
	private static byte collisionFlag = 0;
	/**
	 * First visible grid row in the three paged grids; each grid shows at most five rows from
	 * here.
	 */
	private static byte pageStart = 0;
	private static byte hintIndex = 0;
	/**
	 * Fixed-point values built from the whole numbers 12 and 14. Upper bounds for touchX and
	 * touchY; handleGameKey clamps the position into 0..centerX and 0..centerY after every step.
	 * Stage 15 converts them back to ints and multiplies them by animStep and animDelay to size
	 * the play area. These defaults equal the values that state 6 entry and sub-state 75 pass to
	 * setPosition; setPosition keeps UnitBattle's cell limits one HALF below them. Sub-state 9
	 * measures centerX against toFixed(12) when it places touchX.
	 */
	static short centerX = GameResources.toFixed(12);
	static short centerY = GameResources.toFixed(14);
	/**
	 * Play-area rectangle: the field is drawn from (originX, originY) with size areaWidth by
	 * areaHeight, and the header strip fills the rows above originY. Score texts slide into this
	 * rectangle and are clamped within it; queueMove adds originX and originY to its scaled
	 * offsets.
	 */
	private static short originX = 0;
	private static short originY = 0;
	private static short areaWidth = 0;
	private static short areaHeight = 0;
	private static Image frameImage = null;
	/**
	 * animStep and animDelay are subtracted from bulletCount and explosionMaxY before halving,
	 * giving the offsets that centre an explosion on its cell in showSprite. animStep serves as the
	 * pixel size of one grid step in scaledOffset, and as the gap between the centre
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
	/**
	 * Width of one grid cell; every grid is five cells wide.
	 */
	private static short gridCellWidth = 0;
	/**
	 * Height of one grid cell; at most five rows are shown, so a grid page is 5 * gridCellHeight tall.
	 */
	private static short gridCellHeight = 0;
	/**
	 * Per sprite set, four shorts per frame: source x, source y, width and height, as drawTile reads
	 * them, so frame n starts at index 4n. Also read through tableValue.
	 */
	private static short[][] spriteFrames = null;
	private static Image[] spriteImages = null;
	private static Image buttonImage = null;
	private static Image bannerImage1 = null;
	private static Image bannerImage2 = null;
	private static Image bannerImage3 = null;
	private static short explosionSprite = 0;
	private static short bombTimerSprite = 0;
	/**
	 * The camera and score fields are public statics, so other classes can read and change them
	 * directly.
	 */
	public static short captureSound = 0;
	private static short chemExplosionSprite = 0;
	private static short bportalSprite = 0;
	private static short rportalSprite = 0;
	private static short pressedFrame = 0;
	public static short breakSound = 0;
	private static short chemicalSprite = 0;
	private static short comboSprite = 0;
	public static short hitSound = 0;
	private static short bulletCount = 0;
	private static short explosionMaxY = 0;
	private static short coinCount = 0;
	public static short captureEffect = 0;
	public static short levelId = 0;
	public static short breakEffect = 0;
	private static short cellX = 0;
	public static short hitEffect = 0;
	private static short cellY = 0;
	private static short bportalAnim = 0;
	private static short chemicalAnim = 0;
	/**
	 * Animation list: current frame, -1 for an empty slot. These five parallel arrays of 64 slots
	 * form a queue filled by queueEffect, and must be allocated before the first push. Stage 35 sets
	 * enemyX to -1 in every slot, while the other four start at zero; a negative enemyX marks a
	 * free slot that drawSprites skips.
	 */
	private static short[] enemyX = null;
	/** Animation list: animation id. */
	private static short[] enemyY = null;
	/**
	 * enemyVx, enemyVy and enemyHp are only shifted along with the frame and id arrays when a slot
	 * is compacted.
	 */
	private static short[] enemyVx = null;
	private static short[] enemyVy = null;
	private static short[] enemyHp = null;
	/**
	 * Number of entries in the animation list: counts the entries used in the five arrays above
	 * and is the next slot queueEffect writes. drawSprites scans this many slots; clearSprites resets
	 * it to zero.
	 */
	private static short frameTimer = 0;
	private static Image iconImage = null;
	/**
	 * Chooses which text drawDetailView shows at the top right for currentSlot.
	 */
	private static byte phase = 0;
	private static boolean levelLoaded = false;
	private static byte currentSlot = 0;
	private static byte shotLimit = 0;
	private static byte goldScore = 0;
	private static byte rating = 0;
	/**
	 * Decremented when a throw starts and incremented by bumpTurnCounter.
	 */
	private static byte shotsLeft = 0;
	/**
	 * Running total that every landed score text adds its signed delta to.
	 */
	private static byte levelScore = 0;
	private static byte menuPrevious = -1;
	private static byte menuNext = -1;
	private static short bonusX = 0;
	private static short bonusY = 0;
	/**
	 * Redraw request bits checked by the painters: bit 32 (0x20) asks for the header message (and,
	 * in paintButtons, the separators) to be drawn, for the title in paintFrame and for the message
	 * in drawList or drawDetails; bit 1 asks paintBoard to draw the top info bar; bit 2 asks for a
	 * full black clear; bit 0x40 asks for the list area to be redrawn. Each painter except
	 * paintButtons clears the bit it has drawn, so that work happens once per request. initLevel
	 * raises bit 1; handleGameKey sets bit 1 when the position is near the top edge and bit 32 when it
	 * is near the left or right edge, and never clears either bit.
	 */
	private static byte dirtyFlags = 0;
	/**
	 * Reset to 5 each time the canvas is shown again.
	 */
	private static byte blinkTimer = 0;
	/**
	 * touchX and touchY are the target point copied into startTime and endTime when a throw
	 * starts.
	 */
	private int touchX = 0;
	/**
	 * Raw pointer position used by screens 27 and 28 of group 4, through scaledOffset, while
	 * moveState is 4.
	 */
	private int touchY = 0;
	/**
	 * Counts calls since the last fresh direction press, and handleGameKey picks the held-key step
	 * size from it.
	 */
	private int moveCount = 0;
	/**
	 * In screen 9 of group 3, the values 3, 4 and 5 add the item frame at curX, curY. In screens
	 * 27 and 28 of group 4, the value 4 enables the drag check. Projectile stage: 2 starts a throw,
	 * 3 is the flight, 4 is the landing, 5 and 6 are the fall, and 7 means done, which
	 * isSequenceDone waits for. For keys, 0 moves the position freely, 1 swings animSpeed back and
	 * forth, and 3 to 7 swallow direction and fire keys without acting on them. In drawDetailView,
	 * states 0–3 draw the cursor corners, 1 also draws the progress bar, and 3–5 draw the item
	 * frame at curX and curY.
	 */
	private byte moveState = 0;
	private byte animSpeed = 0;
	private byte dirZ = 0;
	/**
	 * startTime and endTime hold the target x and y of the throw despite their names.
	 */
	private int startTime = 0;
	private int endTime = 0;
	private int curX = 0;
	private int curY = 0;
	/**
	 * resumeTime and totalTime are the per-frame x and y velocity of the projectile.
	 */
	private int resumeTime = 0;
	private int totalTime = 0;
	/**
	 * Frame index into tile set 4 used by drawItemFrame.
	 */
	private byte drawMode = 2;
	/** Maximum number of score texts. */
	private static byte bufferRows = 20;
	/**
	 * Each score text uses 8 bytes in bufferCells: state, delta, slide kind, pause counter and
	 * four step signs. It also uses 8 shorts in dictionaryIndex: slide stop, major length, error
	 * accumulator, minor length, x, y, step total and steps taken. Row r reads its value from bufferCells[r*8+1] and its
	 * position from dictionaryIndex[r*8+4] and [r*8+5], for entryCount rows.
	 */
	private static byte entryStride = 8;
	private static byte gridStride = 8;
	/**
	 * Allocated in stage 50 as bufferRows * entryStride = 20 * 8 = 160 bytes; dictionaryIndex gets
	 * 20 * 8 shorts the same way. Clearing an entry's first byte empties it.
	 */
	private static byte[] bufferCells = null;
	private static short[] dictionaryIndex = null;
	private static byte entryCount = 0;
	/**
	 * Bytes 0 to 2 hold header values and byte 3 the number of encoded pieces; gap and type bytes
	 * follow from offset 4, and keyCount holds the length used.
	 */
	private byte[] levelBuffer = null;
	private int keyCount = 0;
	/**
	 * Percentage from 0 to 100 for the bar in screen 74 of group 6: with screenWidth 240, a value
	 * of 50 gives a bar 120 pixels wide.
	 */
	private byte saveProgress = 0;
	private byte editorFlags = 0;
	/**
	 * Value shown in screen 75 of group 6. The first sprite appears only while count is below 9
	 * and the second, flipped, only while it is above 1, so at 9 or 1 just one of them shows.
	 */
	private byte count = 0;
	private byte testScore = 0;
	private static boolean editorChanged = false;
	private static byte editMode = 0;
	private static byte cursorSprite = 0;
	private static byte cursorFrame = 0;
	private static boolean cursorOnPiece = false;
	private static byte selectedPiece = 0;
	private static byte heldPieceType = 0;
	private static short heldPieceX = 0;
	private static short heldPieceY = 0;
	private static byte pieceCount = 0;
	/**
	 * Parallel arrays describing up to 60 pieces; entry i of each gives the type, x, y, width and
	 * height of one piece, and pieceCount says how many are in use. Only the first pieceCount
	 * entries are read; command 8 counts how many types hold 16 and how many hold 17. Entering
	 * state 6 empties them by setting pieceCount to 0. Any reordering must move all five together,
	 * as swapPieces does.
	 */
	private static byte[] itemTypes = new byte[60];
	private static short[] itemXs = new short[60];
	private static short[] itemYs = new short[60];
	private static short[] pieceWidths = new short[60];
	private static short[] pieceHeights = new short[60];
	/**
	 * One row per attribute group built on entering state 6, each holding up to five column or row
	 * indexes. attributeIndex ends as the number of rows filled, and attributeFlags and
	 * paletteColumnSizes hold each row's group id and length.
	 */
	private static byte[][] attributeTable = new byte[8][5];
	private static byte attributeIndex = 0;
	/**
	 * For each category, selects how its cells are drawn: 0 for simple kinds, 1 for board item
	 * sprites, anything else for frames of sprite set 2. paletteColumnSizes gives each category's cell
	 * total.
	 */
	private static byte[] attributeFlags = new byte[8];
	private static byte[] paletteColumnSizes = new byte[8];
	private static byte paletteColumn = 0;
	private static byte paletteRow = 0;
	private static byte paletteScroll = 0;
	/**
	 * Shared scratch buffers; each method empties one before building a string, so no text carries
	 * over between calls, and no new buffer is built per score label. drawRow needs both because
	 * truncateText reads the text from scratchBuffer and writes the fitted text into compareBuffer. Both
	 * start null and paint uses them without checks. They must be created before any screen that
	 * uses them is painted, or the exception is caught at the end of paint and the rest of that
	 * frame is not drawn.
	 */
	private static StringBuffer scratchBuffer = null;
	private static StringBuffer compareBuffer = null;
	/**
	 * Unlike most tables here, this one is an instance field, and final, so each instance holds
	 * its own nine-value array.
	 */
	private final int[] ratioTable = {55, 55, 52, 51, 53, 50, 51, 55, 52};
	private byte ratio = 0;
	private boolean introShown = false;
	/**
	 * The three arrays below are sized from gridSize while the static initializer runs in textual
	 * order, so they hold 10 slots. Changing gridSize later does not resize them.
	 */
	/** Capacity of the stack kept in stackKind, stackRow and stackCol. */
	private static byte gridSize = 10;
	/** Number of entries currently on that stack. */
	private static byte gridOffset = 0;
	/**
	 * Only gridSize - 1 of these slots are ever used, because pushMenu refuses once gridOffset
	 * reaches 9.
	 */
	private static byte[] stackKind = new byte[gridSize];
	private static byte[] stackRow = new byte[gridSize];
	private static byte[] stackCol = new byte[gridSize];
	/**
	 * The dialog fields below have no initializer and start at Java's default of zero. showMessage
	 * sets this to the laid-out dialog height, never below barHeight.
	 */
	private static short dialogHeight;
	/**
	 * confirmState and confirmSubState are the state changeState receives when the first button of the
	 * primary dialog is confirmed. noticeState and noticeSubState play the same part for the secondary
	 * dialog.
	 */
	private static byte confirmState;
	private static byte confirmSubState;
	private static byte noticeState;
	private static byte noticeSubState;
	/**
	 * showTextEntry records its score argument here.
	 */
	private static short promptTextId;
	/**
	 * Counts calls that actually drew the help hint. Set back to 0 when screen 20 of group 4
	 * reaches its finished footer.
	 */
	private static int helpShownCount = 0;
	private boolean replayAvailable;
	private boolean replayStarted;
	private byte resultReturnState;
	private byte savedTheme;
	private int savedX;
	private int savedY;
	private byte savedDir;
	private byte savedShots;
	private byte savedScore;
	/**
	 * Filled by backupState and sized 60, so unitCount must not exceed 60.
	 */
	private static byte[] backupTypes = new byte[60];
	private static byte[] backupCooldowns = new byte[60];
	private static byte[] backupStates = new byte[60];
	private static short[] backupCells = new short[UnitBattle.cellDataLength];
	private int markX;
	private int frameStart;
	private byte markShots;
	private byte markScore;
	/**
	 * Second snapshot, filled by applyMove and kept separate from the backup arrays.
	 */
	private static byte[] markTypes = new byte[60];
	private static byte[] markCooldowns = new byte[60];
	private static byte[] markStates = new byte[60];
	private static short[] markCells = new short[UnitBattle.cellDataLength];
	private static boolean openedFromOnline = false;
	private static byte itemCount;
	/**
	 * Parallel per-row arrays of 20 entries each, allocated together in stage 90 and filled by the
	 * list fetch; each must be allocated, and the
	 * StringBuffer arrays filled with buffers, for at least as many rows as a fetch returns before
	 * case 102 runs. Incomplete rows get -1 in the numeric arrays.
	 */
	private static int[] listLevelIds = null;
	/**
	 * Parallel arrays indexed by listIndex in screen 104 of group 7 (hiNames is also indexed by
	 * currentSlot in group 4). All of them need an entry at that index before the screen is
	 * painted.
	 */
	private static StringBuffer[] hiNames = null;
	private static StringBuffer[] descLines = null;
	/**
	 * hiLevels, hiFlags, hiRatings and hiTable are parallel per-slot tables read by showSlot.
	 * hiRatings gives the byte length used for the slot's pattern.
	 */
	private static byte[] hiLevels = null;
	private static byte[] hiFlags = null;
	private static int[] barValues = null;
	private static int[] barMaxValues = null;
	private static StringBuffer[] altLines = null;
	/**
	 * hiRatings[i] is the number of valid bytes at the start of hiTable[i]; 0 means the row has no
	 * puzzle data.
	 */
	private static short[] hiRatings = null;
	private static byte[][] hiTable = null;
	//Current list search mode
	private static byte onlineRequest;
	private static byte rowHeight;
	//Number of visible rows in current layout
	private static byte visibleRows;
	//Currently selected entry
	private static byte listIndex;
	private static byte listScroll;
	//Progress step of the current command
	private static byte hudMode = 0;
	private static int hudTimer = 0;
	//Current retry count
	private static byte attempt = 0;
	private static byte currentCount = 0;
	private static long startMillis = 0;
	/**
	 * Capacity of the pending lists, which fixes their size: 2 header bytes plus 40 entries of 5
	 * bytes, i.e. 202 bytes. Declared before keyValues and keyTypes, so their sizes come out as
	 * 50 + 40 = 90 at class initialization. Ring record layout shared by loadRatings,
	 * rateLevel and containsEntry: byte 0 is the used count and byte countIndex is the next
	 * slot to overwrite once the ring is full. Entries start at headerOffset, each entrySize bytes
	 * long: a 4-byte int, then a type byte at flagOffset.
	 */
	private static byte maxEntries = 40;
	/**
	 * Pending-list layout: byte 0 is the entry count, byte 1 is the next slot to overwrite
	 * once the list is full, and entries start at byte 2, each a 4-byte key followed by a kind
	 * byte.
	 */
	private static byte[] ratingsData = null;
	private static byte[] scoreData = null;
	private static byte scoreRows;
	//Search text
	private static StringBuffer commentBuffer = new StringBuffer(16);
	private static String ratingsRecordName = "t";
	/**
	 * Fixed byte offsets and sizes used for five-byte records; entrySize and scoreEntrySize are both
	 * 5.
	 */
	private static byte stateIdle = 0;
	private static byte countIndex = 1;
	/**
	 * headerOffset and scoreHeaderSize are both the first entry's offset, flagOffset and scoreKindOffset
	 * are both the kind byte's offset within an entry, and entrySize and scoreEntrySize are both the
	 * entry width; scoreNextSlotIndex is used as the index of the overwrite-slot byte, not as a kind
	 * value.
	 */
	private static byte headerOffset = 2;
	private static byte stateHidden = 0;
	private static byte flagOffset = 4;
	private static byte entrySize = 5;
	/**
	 * The settings record uses the same 2-byte header and 5-byte entries, stored under this record name.
	 */
	private static String scoresRecordName = "s";
	private static byte kindIdle = 0;
	private static byte scoreNextSlotIndex = 1;
	private static byte scoreHeaderSize = 2;
	private static byte kindHidden = 0;
	private static byte scoreKindOffset = 4;
	private static byte scoreEntrySize = 5;
	/**
	 * Parallel to keyTypes, so both arrays share one 90-slot index space. Scratch arrays refilled from a pending list before each ratePuzzles or postScores call;
	 * only the first count entries are meaningful.
	 */
	private static int[] keyValues = new int[50 + maxEntries];
	private static byte[] keyTypes = new byte[50 + maxEntries];
	/**
	 * Input buffers for the account steps; dateBuffer is read as plain digits and then gets
	 * separators inserted, so it changes after the age check.
	 */
	private static StringBuffer password = new StringBuffer(48);
	private static StringBuffer userName = new StringBuffer(16);
	private static StringBuffer nickName = new StringBuffer(16);
	private static StringBuffer dateBuffer = new StringBuffer(16);
	/**
	 * Set by the key handler in run when GameResources.handleKey consumes a key other than 2 or 5.
	 */
	private static boolean credentialsChanged;
	/**
	 * Sent as the OptIn flag in register: 1 when true, 0 otherwise.
	 */
	private static boolean optIn;
	private static boolean offlineMode = false;
	private boolean hasAccount = false;
	/**
	 * Advances by one on each paint of screen 21 in group 3, and its value modulo 4 picks the
	 * trailing dots: 5 gives index 1, so "..".
	 */
	private static int dotPhase = 0;
	/**
	 * Four frames of one to four dots.
	 */
	private static String[] dotFrames = { ".", "..", "...", "...." };
	/**
	 * Status line shown at the lower right by screens 22 and 23 of group 3.
	 */
	private static String loadingText = "";
	private static String[] purchaseMessages = new String[]{"Nova精品游戏，8元正式版永久激活！一次激活永久使用。", "Nova精品游戏，8元正式版8折6元超值激活！一次激活永久使用。",
			"Nova精品游戏，正式版免费激活！一次激活永久使用。",};

	// Reads the JAD properties; online menu entries are removed when online play is disabled
	public GameEngine() {
		// Everything runs inside one try block whose catch discards the Exception. Steps before a
		// failure keep their effect and steps after it are skipped. For example, if the DeviceID
		// property is missing, Integer.parseInt(null) throws NumberFormatException, requestPrefix
		// has already been set, and deviceId and carrierCountryId stay 0.
		try {
			// This object becomes the visible screen of the MIDlet held in pqrsmidlet.instance
			// before any property is read.
			Display.getDisplay(pqrsmidlet.instance).setCurrent(this);
			// Entry 53 is always passed to removeByte, whether or not online play is on.
			menuOptions = removeByte(menuOptions, (byte) 53);
			// getAppProperty returns null when the property is absent, which this code treats as
			// disabled.
			final String onlineFlag = ((MIDlet) pqrsmidlet.instance).getAppProperty("Online-Enabled");
			// The null check comes first so that parseByte never sees null. Text that is not a
			// number throws, which skips the else branch, so entry 24 and text 32 stay in their
			// tables. Any number other than 1, such as 0, takes the else branch.
			if (null != onlineFlag && 1 == Byte.parseByte(onlineFlag))
				hasMessage = true;
			else {
				hasMessage = false;
				// Drops online-only entries: menu option 24 and language text 32.
				menuOptions = removeByte(menuOptions, (byte) 24);
				optionsTextIds = removeShort(optionsTextIds, (short) 32);
			}
			// May be null when the property is absent; no check is made here.
			requestPrefix = ((MIDlet) pqrsmidlet.instance).getAppProperty("Server-URL");
			// carrierCountryId is read only if this parse succeeds, because a throw here goes
			// straight to the catch.
			deviceId = Integer.parseInt(((MIDlet) pqrsmidlet.instance).getAppProperty("DeviceID"));
			carrierCountryId = Integer.parseInt(((MIDlet) pqrsmidlet.instance).getAppProperty("CarrierCountryID"));
		} catch (Exception e) {}
	}


	/*
	 * Paints a full-screen game canvas whose picture is chosen by two state bytes: screenState picks a
	 * group of screens and subState picks one screen inside it. Some screens in group 5 also consult
	 * tutorialStep. Redrawing is driven by bits in dirtyFlags that other code sets and the paint branches
	 * clear once they have drawn. Bit 5 asks for the static part of a screen, bit 6 for a text or
	 * footer area, and bit 1 for a full black clear, so most frames repaint only what changes. Taps in
	 * the two bottom corners are turned into key events, and hideNotify and showNotify pause sound,
	 * force a full redraw on return and move two running screens to other states.
	 */
	/**
	 * Sets the shared font, then dispatches first on screenState and then on subState. Each branch
	 * draws its screen and clears the dirtyFlags bits it has served. The whole body runs inside
	 * one try block whose handler does nothing, so a failure in any helper ends that frame's
	 * drawing quietly and the next repaint tries again.
	 */
	public final void paint(Graphics gc) {

		gc.setFont(GameResources.font);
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
					int logoH = tableValue(4, 0, (byte) 3) << 1;
					if (bgImage != null) {

						gc.drawImage(bgImage, 0, 0, 20);
						gc.drawImage(backgroundImage, 200, 0, 20);
					}
					short textY = drawSelectionBar(gc, cellCodes.length + 1);
					GameResources.drawAlignedString(gc, GameResources.getString((short) 26), halfWidth,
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
					UnitBattle.drawUnits(gc, 0, originY, screenWidth,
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
					drawScreenFrame(gc);
					break;
				}
				case 11: {
					drawSlotPage(gc);
					drawToggleButton(gc, (byte) 0, (byte) 10, true, false);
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
						drawMessage(gc, GameResources.getString((short) 36), 4);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						GameResources.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						drawArrows(gc, GameResources.canScrollUp(),
								GameResources.canScrollDown(), hudLeft, bottomY);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 15: {
					drawCanvas(gc);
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
						drawMessage(gc, GameResources.getString((short) 34), 4);
						drawToggleButton(gc, (byte) 0,
								(byte) 10, true, false);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawFlaggedGrid(gc);
					break;
				}
				case 18: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 34), 4);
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
					layoutText(purchaseMessages[0],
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
						GameResources.drawTextWithIcons(gc, (short) 4,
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
					layoutText(new StringBuffer()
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
						GameResources.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 22: {
					layoutText(loadingText, (short) (screenWidth - 8),
							listHeight - 8);
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 2);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						GameResources.drawTextWithIcons(gc, (short) 4,
								(short) (listTop + 4), iconImage);
						drawRow(gc, 0, hudLeft, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						dirtyFlags &= ~(1 << 6);
					}
					break;
				}
				case 23: {
					layoutText(loadingText, (short) (screenWidth - 8),
							listHeight - 8);
					dirtyFlags |= 1 << 5;
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, "", 6);
						dirtyFlags &= ~(1 << 5);
						dirtyFlags |= 1 << 6;
					}
					if (0 != (dirtyFlags & 1 << 6)) {
						clearListArea(gc);
						GameResources.drawTextWithIcons(gc, (short) 4,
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
					drawCanvas(gc);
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
						int dragH = tableValue(5, 0, (byte) 3) >> 1;
						if (originY > (originY + scaledOffset(touchY) - dragH)) {
							dirtyFlags |= 1 << 0;
						}
					}
					drawDetailView(gc);
					// The scratch buffer is emptied before each use because several screens share
					// it and it keeps text between frames.
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 53));
					GameResources.drawAlignedString(gc, scratchBuffer.toString(), halfWidth,
							originY + 4, 2);
					break;
				}
				case 29: {
					paintButtons(gc);
					break;
				}
				case 30: {
					// Screens 30 and 32 draw their base view only on a bit-5 request and call
					// drawTextPanel on every frame.
					if (0 != (dirtyFlags & 1 << 5)) {
						drawDetailView(gc);
						dirtyFlags &= ~(1 << 5);
					}
					drawTextPanel(gc);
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
					drawTextPanel(gc);
					break;
				}
				case 20: {
					if (0 != (dirtyFlags & 1 << 5)) {
						scratchBuffer.delete(0, scratchBuffer.length());
						// The heading depends on phase. Phase 0 gives string 39, a space and the
						// slot label; 1 gives the slot details; 2 and 4 give the extra text; 3
						// gives the stored name. Any other phase leaves it empty.
						switch (phase) {
						case 0: {
							scratchBuffer.append(GameResources.getString((short) 39));
							scratchBuffer.append(" ");
							appendCellName(currentSlot, scratchBuffer);
							break;
						}
						case 1: {
							appendDescription(currentSlot, scratchBuffer);
							break;
						}
						case 2:

						case 4: {
							appendExtra(currentSlot, scratchBuffer);
							break;
						}
						case 3: {
							scratchBuffer.append(hiNames[currentSlot].toString());
							break;
						}
						default:
							break;
						}
						// The heading is fitted to the screen width in compareBuffer, with "..."
						// when it is cut, before it is drawn as the message.
						GameResources.truncateText(scratchBuffer.toString(), compareBuffer,
								screenWidth, "...");
						drawMessage(gc, compareBuffer.toString(), 0);
						// The panel fills the space between hudLeft and bottomY minus one line
						// gap.
						drawInfoPanel(gc, shotLimit, goldScore, bottomY - hudLeft
								- lineSpacing);
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 45));
						// Centred halfway between bottomY and the screen bottom: with bottomY 280
						// and screenHeight 320, y is 300.
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32 | 2);

						dirtyFlags &= ~(1 << 5);
					}
					// Bit 6 acts only once levelLoaded is true. Until then the bit stays set and is
					// checked again each frame. When it acts, held keys are reset, helpShownCount
					// is zeroed, the footer is blanked and string 40 replaces string 45.
					if ((0 != (dirtyFlags & 1 << 6))) {
						if (levelLoaded) {
							resetKeys();
							helpShownCount = 0;
							gc.setColor(0);
							gc.fillRect(0, bottomY + lineSpacing, screenWidth,
									screenHeight - bottomY - lineSpacing);
							scratchBuffer.delete(0, scratchBuffer.length());
							scratchBuffer.append(GameResources.getString((short) 40));
							GameResources.drawAlignedString(gc, scratchBuffer.toString(),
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
				// For the sub-states not listed above, group 5 draws the page chosen by
				// tutorialStep.
				default:

				{
					switch (tutorialStep) {
					case 1: {
						if (0 != (dirtyFlags & 1 << 5)) {
							drawMessage(gc, GameResources.getString((short) 38), 0);
							GameResources.drawTextWithIcons(gc, (short) 4, listTop);
							scratchBuffer.delete(0, scratchBuffer.length());
							scratchBuffer.append(GameResources.getString((short) 45));
							GameResources.drawAlignedString(gc, scratchBuffer.toString(),
									halfWidth, (screenHeight + bottomY) >> 1, 32
											| 2);
							dirtyFlags &= ~(1 << 5);
						}
						// Unlike group 4, bit 6 here swaps the footer text for string 40 at once,
						// without waiting for levelLoaded.
						if ((0 != (dirtyFlags & 1 << 6))) {
							gc.setColor(0);
							gc.fillRect(0, bottomY + lineSpacing, screenWidth,
									screenHeight - bottomY - lineSpacing);
							GameResources.drawAlignedString(gc,
									GameResources.getString((short) 40),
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

					// These tutorialStep values draw the detail view and hint once per bit-5 request
					// and only restore the clip on other frames.
					case 19: {
						if (0 != (dirtyFlags & 1 << 5)) {
							drawDetailView(gc);
							drawHelpHint(gc);
							dirtyFlags &= ~(1 << 5);
						}
						drawTextPanel(gc);
						break;
					}

					case 12:

					case 14:

					case 16:

					// These tutorialStep values redraw the detail view and hint on every frame and do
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
					drawPromptScreen(gc, GameResources.getString((short) 75), 4);
					break;
				}
				case 62: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 77), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawFlaggedGrid(gc);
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
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 74));
					GameResources.drawAlignedString(gc, scratchBuffer.toString(), halfWidth,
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
					drawPromptScreen(gc, GameResources.getString((short) 75), 0);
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
					// saveProgress * screenWidth / 100.
					gc.fillRect(0, bottomY - 10,
							(saveProgress * screenWidth) / 100, 10);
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
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 40));
					GameResources.drawAlignedString(gc, scratchBuffer.toString(), halfWidth,
							top + barHeight - GameResources.getFontHeight(), 64 | 2);
					top += hudMargin;
					GameResources.drawAlignedString(gc, GameResources.getString((short) 135),
							halfWidth, top, 2);
					top += GameResources.getFontHeight() << 1;
					GameResources.drawAlignedString(gc, "=", halfWidth, top, 32 | 2);
					drawClipped(gc, 0, 3, halfWidth - 7
							- tableValue(0, 3,
									(byte) 2), top, false, false,
							32);
					// The two sprites sit 7 pixels right of centre, one half a font height plus 3
					// above the text line and one the same distance below.
					int spriteX = halfWidth + 7;
					if (9 > count) {
						drawClipped(gc, 6, 8, spriteX, top
								- (GameResources.getFontHeight() >> 1) - 3, false,
								false, 32);
					}

					if (1 < count) {
						drawClipped(gc, 6, 8, spriteX, top
								+ (GameResources.getFontHeight() >> 1) + 3, false,
								true, 32);
					}
					// Moves right past half the sprite width plus one pixel, so the number is
					// drawn beside the sprites.
					spriteX += (tableValue(6, 8,
							(byte) 2) >> 1) + 1;
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(count);

					GameResources.drawAlignedString(gc, scratchBuffer.toString(), spriteX,
							top, 32 | 2);
					break;
				}

				case 76: {
					if (0 != (dirtyFlags & 1 << 5)) {
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 136));
						drawMessage(gc, scratchBuffer.toString(), 0);
						dirtyFlags &= ~(1 << 5);
						// count and testScore are passed in the place that shotLimit and goldScore take in
						// group 4's screen 20.
						drawInfoPanel(gc, count, testScore, bottomY
								- hudLeft - lineSpacing);
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 40));
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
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
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 86));
					GameResources.drawAlignedString(gc, scratchBuffer.toString(), halfWidth,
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
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 53));
					GameResources.drawAlignedString(gc, scratchBuffer.toString(), halfWidth,
							originY + 4, 2);
					break;
				}
				case 81: {
					// Screens 81, 114 and -32 black out the screen once for bit 1 and clear bit 5
					// without drawing anything, leaving drawTextPanel to paint each frame.
					if (0 != (dirtyFlags & 1 << 1)) {
						gc.setColor(0);
						gc.fillRect(0, 0, screenWidth, screenHeight);
						dirtyFlags &= ~(1 << 1);
					}
					if (0 != (dirtyFlags & 1 << 5)) {
						dirtyFlags &= ~(1 << 5);
					}
					drawTextPanel(gc);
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
					drawPromptScreen(gc, GameResources.getString((short) 152), 4);
					break;
				}
				case 101: {
					drawPromptScreen(gc, GameResources.getString((short) 152), 4);
					break;
				}
				case 102: {
					if (0 != (dirtyFlags & 1 << 5)) {
						scratchBuffer.delete(0, scratchBuffer.length());
						appendModeTitle(onlineRequest, scratchBuffer);
						drawMessage(gc, scratchBuffer.toString(), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					scratchBuffer.delete(0, scratchBuffer.length());
					// hudMode 3 shows string 45 with a progress fraction such as "2/5" from
					// currentCount and itemCount. Every other mode shows string 164.
					switch (hudMode) {
					case 3: {
						scratchBuffer.append(GameResources.getString((short) 45))
								.append(' ').append(currentCount).append('/')
								.append(itemCount);
						break;
					}

					default: {

						scratchBuffer.append(GameResources.getString((short) 164));
						break;
					}
					}
					GameResources.drawAlignedString(gc, scratchBuffer.toString(),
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
						scratchBuffer.delete(0, scratchBuffer.length());
						appendModeTitle(onlineRequest, scratchBuffer);
						drawMessage(gc, scratchBuffer.toString(), 4);
						// A local copy is used so that listTop itself is unchanged. The name is
						// drawn at listTop + listHeight/8, the description at listTop +
						// listHeight/4, and the value row one font height plus 4 below that.
						short listTopCopy = listTop;
						GameResources.truncateText(hiNames[listIndex].toString(),
								scratchBuffer, screenWidth - 8, "...");
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
								halfWidth, (listTopCopy + (listHeight >> 3)),
								32 | 2);
						listTopCopy += (listHeight >> 2);
						GameResources.truncateText(descLines[listIndex].toString(),
								compareBuffer, screenWidth - 8, "...");
						GameResources.drawAlignedString(gc, compareBuffer.toString(),
								halfWidth, listTopCopy, 32 | 2);
						listTopCopy += (GameResources.getFontHeight() + 4);
						int barValue = barValues[listIndex];
						int barMax = barMaxValues[listIndex];
						int baseX = halfWidth;
						int rowY = listTopCopy
								+ (tableValue(6, 9,
										(byte) 3) >> 1);

						// The left value moves left by twice animStep and the right one moves
						// right by animStep, so the pair spreads apart as animStep grows. Each
						// number is drawn 4 pixels past half its sprite's width.
						int leftX = baseX - (animStep << 1);
						drawClipped(gc, 6, 9, leftX, rowY,
								false, false, 32 | 2);
						int leftTextX = leftX
								+ ((tableValue(6, 9,
										(byte) 2) >> 1) + 4);
						GameResources.drawAlignedString(gc,
								new StringBuffer().append("").append(barValue)
										.toString(), leftTextX, rowY,
								32);

						int rightX = baseX + animStep;
						drawClipped(gc, 6, 10, rightX, rowY,
								false, false, 32 | 2);
						int rightTextX = rightX
								+ ((tableValue(6, 10,
										(byte) 2) >> 1) + 4);
						GameResources.drawAlignedString(gc,
								new StringBuffer().append("").append(barMax)
										.toString(), rightTextX, rowY,
								32);

						int iconY = listTopCopy
								+ (tableValue(6, 9,
										(byte) 3) + 4);
						// The badge is drawn below the value row and shifted down by half of
						// animDelay.
						drawValuePair(gc, hiLevels[listIndex],
								hiFlags[listIndex], halfWidth,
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
						drawMessage(gc, GameResources.getString((short) 78), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawRecordGrid(gc);
					// While uploadPending is set, string 78 followed by "..." is shown centred in the
					// footer.
					if (uploadPending) {
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 78))
								.append("...");
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					break;
				}
				case 107: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 156), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);
					drawFlaggedGrid(gc);
					break;
				}
				case 108: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 156), 4);
						drawRow(gc, 0, listTop, screenWidth);
						drawRow(gc, 0, bottomY, screenWidth);
						GameResources.drawAlignedString(gc, GameResources.getString((short) 164),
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
						scratchBuffer.delete(0, scratchBuffer.length());
						appendModeTitle(onlineRequest, scratchBuffer);
						drawMessage(gc, scratchBuffer.toString(), 4);
						dirtyFlags &= ~(1 << 5);
					}
					clearListArea(gc);

					GameResources.drawAlignedString(gc, GameResources.getString((short) 164),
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
					drawTextPanel(gc);
					break;
				}
				case 115: {
					drawPromptScreen(gc, GameResources.getString((short) 258), 4);
					break;
				}
				case 116: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 264), 4);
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
					drawPromptScreen(gc, GameResources.getString((short) 259), 4);
					break;
				}
				case 119: {
					paintEntryList(gc);
					break;
				}
				case 120: {
					paintHighScores(gc);
					break;
				}
				case 121: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 260), 4);
						GameResources.drawAlignedString(gc, GameResources.getString((short) 164),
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
					if (uploadPending) {
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 78))
								.append("...");
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
								halfWidth, (screenHeight + bottomY) >> 1, 32
										| 2);

					}
					break;
				}
				case 125: {
					if (uploadPending) {
						scratchBuffer.delete(0, scratchBuffer.length());
						scratchBuffer.append(GameResources.getString((short) 78))
								.append("...");
						GameResources.drawAlignedString(gc, scratchBuffer.toString(),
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
						drawMessage(gc, GameResources.getString((short) 152), 2);
						GameResources.drawTextWithIcons(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -15: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 152), 2);
						GameResources.drawTextWithIcons(gc, (short) 4, (short) (listTop + 4));
						dirtyFlags &= ~(1 << 5);
					}
					break;
				}
				case -28: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 152), 4);
						GameResources.drawTextWithIcons(gc, (short) 4, (short) (listTop + 4));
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
						drawMessage(gc, GameResources.getString((short) 152), 2);
						GameResources.drawTextWithIcons(gc, (short) 4, (short) (listTop + 4));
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
					short colW = tableValue(4, 0,
							(byte) 2);
					short rowH = tableValue(4, 0,
							(byte) 3);
					gc.setColor(0);
					gc.fillRect(0, bottomY - (rowH << 1), screenWidth,
							rowH << 1);
					scratchBuffer.delete(0, scratchBuffer.length());
					scratchBuffer.append(GameResources.getString((short) 214));
					int textY = bottomY - rowH;
					GameResources.drawAlignedString(gc, scratchBuffer.toString(),
							(short) (colW << 1), (short) textY,
							32);
					gc.fillRect(0, listTop + (listHeight >> 1),
							(colW << 1), listHeight >> 1);
					// When hasAccount is set, the corner marks frame the footer label; otherwise
					// they sit one row into the lower half of the list.
					if (hasAccount) {
						drawCorners(gc, colW, textY,
								(byte) 0);

					} else {
						drawCorners(gc, colW,
								listTop + (listHeight >> 1)
										+ rowH,
								(byte) 0);

					}
					break;
				}

				case -11: {
					if (0 != (dirtyFlags & 1 << 5)) {
						drawMessage(gc, GameResources.getString((short) 152),
								Graphics.LEFT);
						dirtyFlags &= ~(1 << 5);
					}
					gc.setColor(0);
					gc.fillRect(0, listTop, screenWidth, screenHeight
							- listTop);
					drawHelpButton(gc);
					int topY = listTop + 2;
					GameResources.drawTextWithIcons(gc, (short) 4, (short) topY);
					// The y is topY plus a quarter of the space left after the scroll height and
					// the item rows, plus the scroll height minus 4. With screenHeight 320, topY
					// 42, a scroll height of 100 and 5 items 20 apart: (320 - 42 - 100 - 100) / 4
					// is 19, so y is 42 + 19 + 96 = 157.
					drawItemList(gc, 4, topY
							+ (((screenHeight - topY - GameResources.getTextBlockHeight()
									- menuEntries.length * listRowSpacing) >> 1) >> 1)
							+ GameResources.getTextBlockHeight() - 4);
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
						drawMessage(gc, GameResources.getString((short) 152), 2);
						GameResources.drawTextWithIcons(gc, (short) 4, (short) (listTop + 4));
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
					drawTextPanel(gc);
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
		paused = true;
		Painter.stopSound();

	}

	protected final void showNotify() {
		paused = false;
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


    public final void run()
    {
        if ((currentThread = Thread.currentThread()) == gameThread)
        {
            try
            {
                while (running)
                {
                    if (!paused)
                    {
                        // a long gap since the last frame means the application was hidden
                        if (System.currentTimeMillis() - Painter.frameStartTime > 3000L)
                        {
                            paused = true;
                            Painter.stopSound();
                            showNotify();
                        }
                        Painter.frameStartTime = System.currentTimeMillis();

                        try
                        {
                            int action = Painter.currentAction;
                            int heldAction = Painter.heldKeyAction;
                            int keyCode = Painter.lastKeyCode;
                            boolean isKeyProcessed = false;

                            switch (screenState)
                            {
                                case 0:
                                    switch (subState)
                                    {
                                        case 44:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveChoiceUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveChoiceDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                case 256:
                                                    if (true == selectLanguage(menuCursor))
                                                    {
                                                        Painter.saveRecord(saveData, "r", 0);
                                                    }
                                                    changeState((byte) 0, (byte) 45);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 45:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveChoiceUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveChoiceDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                case 256:
                                                    switch (cellCodes[menuCursor])
                                                    {
                                                        case 24:
                                                            Painter.setSoundEnabled(true);
                                                            saveData[1] = 1;
                                                            Painter.playSound((byte) 2, false);
                                                            break;
                                                        case 25:
                                                            Painter.setSoundEnabled(false);
                                                            saveData[1] = 0;
                                                            break;
                                                    }
                                                    introShown = true;
                                                    changeState((byte) 3, (byte) 9);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;
                                    }
                                    break;

                                case 3:
                                    switch (subState)
                                    {
                                        case 9:
                                            if (16 == action || 512 == action || 256 == action)
                                            {
                                                changeState((byte) 3, (byte) 10);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 10:
                                            if (3 > stateTicks)
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 1:
                                                    moveMenuLeft();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    moveMenuRight();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                case 256:
                                                    if (0 == cursorPos)
                                                    {
                                                        savedMenuIndex = menuCursor;
                                                        savedMenuScroll = scrollOffset;
                                                        switch (menuEntries[menuCursor])
                                                        {
                                                            case 21:
                                                                if (0 < saveData[3] && 41 > saveData[3])
                                                                {
                                                                    selectLevel((byte) 0, saveData[3], levelTileX(saveData[3]), levelTileY(saveData[3]));
                                                                    changeState((byte) 4, (byte) 20);
                                                                }
                                                                else
                                                                {
                                                                    changeState((byte) 5, (byte) -1);
                                                                    phase = 0;
                                                                }
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 22:
                                                                changeState((byte) 3, (byte) 11);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 23:
                                                                changeState((byte) 6, (byte) 61);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 24:
                                                                changeState((byte) 3, (byte) 36);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 25:
                                                                changeState((byte) 3, (byte) 12);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 26:
                                                                changeState((byte) 3, (byte) 13);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 27:
                                                                changeState((byte) 3, (byte) 14);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 28:
                                                                changeState((byte) 3, (byte) 15);
                                                                isKeyProcessed = true;
                                                                break;
                                                            case 53:
                                                                isKeyProcessed = true;
                                                                break;
                                                        }
                                                        if (isKeyProcessed)
                                                        {
                                                            Painter.playSound((byte) 2, false);
                                                        }
                                                    }
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 15);
                                                    savedMenuIndex = menuCursor;
                                                    savedMenuScroll = scrollOffset;
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 11:
                                            // entering the cheat sequence unlocks every level
                                            if (0 == cheatStep && cheatSequence[cheatStep] == keyCode)
                                            {
                                                cheatStep = 1;
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            if (1 == cheatStep)
                                            {
                                                if (cheatSequence[cheatStep] == keyCode)
                                                {
                                                    cheatStep = 2;
                                                    System.out.println("cheating active");
                                                    isKeyProcessed = true;
                                                    break;
                                                }
                                                if (-1 == keyCode)
                                                {
                                                    break;
                                                }
                                                cheatStep = 0;
                                                System.out.println("cheating pending -> idle");
                                            }
                                            else if (2 <= cheatStep)
                                            {
                                                if (cheatSequence[cheatStep] == keyCode)
                                                {
                                                    cheatStep++;
                                                    if (cheatSequence.length <= cheatStep)
                                                    {
                                                        for (int i = 0; i < 41; i++)
                                                        {
                                                            if (isSlotFilled(i))
                                                            {
                                                                clearSlot(i);
                                                                setSlotValue(i, (byte) 0);
                                                            }
                                                        }
                                                        setPhase((byte) 10);
                                                        levelGridRows = countUnlockedRows();
                                                        cheatStep = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                }
                                                if (-1 == keyCode)
                                                {
                                                    break;
                                                }
                                                cheatStep = 0;
                                            }
                                            switch (action)
                                            {
                                                case 1:
                                                    if (0 != selectedLevel)
                                                    {
                                                        if (1 != selectedLevel % 4)
                                                        {
                                                            selectedLevel--;
                                                        }
                                                        else
                                                        {
                                                            selectedLevel += 3;
                                                        }
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    if (0 != selectedLevel)
                                                    {
                                                        if (0 < selectedLevel % 4)
                                                        {
                                                            selectedLevel++;
                                                        }
                                                        else
                                                        {
                                                            selectedLevel -= 3;
                                                        }
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 4:
                                                    if (0 < selectedLevel)
                                                    {
                                                        if (selectedLevel <= 4)
                                                        {
                                                            selectedLevel = 0;
                                                            collisionFlag = 0;
                                                        }
                                                        else
                                                        {
                                                            selectedLevel -= 4;
                                                            collisionFlag--;
                                                        }
                                                    }
                                                    if (collisionFlag < pageStart)
                                                    {
                                                        pageStart = collisionFlag;
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (0 == selectedLevel)
                                                    {
                                                        selectedLevel = 1;
                                                        collisionFlag = 1;
                                                    }
                                                    else if (levelGridRows - 1 > collisionFlag)
                                                    {
                                                        selectedLevel += 4;
                                                        collisionFlag++;
                                                    }
                                                    if (pageStart + 5 <= collisionFlag)
                                                    {
                                                        pageStart = (byte) (collisionFlag - 5 + 1);
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 256:
                                                    // the left soft key turns to the custom levels' tab, as it turns on from there
                                                    changeState((byte) 3, (byte) 17);
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    if (0 == selectedLevel)
                                                    {
                                                        Painter.playSound((byte) 2, false);
                                                        changeState((byte) 5, (byte) -1);
                                                        phase = 0;
                                                        isKeyProcessed = true;
                                                        break;
                                                    }
                                                    if (0 < selectedLevel && 41 > selectedLevel
                                                            && 0 == saveData[6 + (selectedLevel << 1)])
                                                    {
                                                        Painter.playSound((byte) 2, false);
                                                        selectLevel((byte) 0, selectedLevel, levelTileX(selectedLevel), levelTileY(selectedLevel));
                                                        changeState((byte) 4, (byte) 20);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 10);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 12:
                                            if (handleMenuKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action
                                                    || (16 == action || 256 == action) && 10 == activeShortList[menuCursor])
                                            {
                                                Painter.playSound((byte) 3, false);
                                                if (dirty)
                                                {
                                                    Painter.saveRecord(saveData, "r", 0);
                                                    dirty = false;
                                                }
                                                changeState((byte) 3, (byte) 10);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 13:
                                            if (handlePageKeys(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 3, (byte) 10);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 14:
                                            if (handleAction(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 3, (byte) 10);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 15:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    running = false;
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 10);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 16:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    resetInProgress = true;
                                                    Painter.playSound((byte) 2, false);
                                                    switch (resetKind)
                                                    {
                                                        case 0:
                                                            fillState(saveData);
                                                            Painter.saveRecord(saveData, "r", 0);
                                                            levelGridRows = countUnlockedRows();
                                                            drawMode = 2;
                                                            break;
                                                        case 1:
                                                            for (int slot = 0, offset = 0; slot < 50; slot++)
                                                            {
                                                                itemData[offset] = 0;
                                                                offset += 24;
                                                            }
                                                            Painter.saveRecord(itemData, "r", 1);
                                                            break;
                                                        case 2:
                                                            for (int slot = 0, offset = 0; slot < 50; slot++)
                                                            {
                                                                GameResources.writeInt(0, levelData, offset);
                                                                offset += 41;
                                                            }
                                                            Painter.saveRecord(levelData, "r", 2);
                                                            break;
                                                    }
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                }
                                                resetInProgress = false;
                                                changeState((byte) 3, (byte) 12);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 17:
                                            if (!(isKeyProcessed = handleLevelListKey(action)))
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        if (0 != (itemData[selectedLevel * 24] & 1)
                                                                && 0 != (itemData[selectedLevel * 24] & 2))
                                                        {
                                                            Painter.playSound((byte) 2, false);
                                                            selectLevel((byte) 1, selectedLevel, itemData[selectedLevel * 24 + 1], itemData[selectedLevel * 24 + 2]);
                                                            changeState((byte) 4, (byte) 20);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 256:
                                                        if (hasMessage)
                                                        {
                                                            changeState((byte) 3, (byte) 18);
                                                        }
                                                        else
                                                        {
                                                            changeState((byte) 3, (byte) 11);
                                                        }
                                                        Painter.playSound((byte) 2, false);
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 3, (byte) 10);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 18:
                                            if (!(isKeyProcessed = handleLevelListKey(action)))
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        if (0 < GameResources.readInt(levelData, selectedLevel * 41))
                                                        {
                                                            Painter.playSound((byte) 2, false);
                                                            selectLevel((byte) 2, selectedLevel, objectType(selectedLevel), objectFlags(selectedLevel));
                                                            changeState((byte) 4, (byte) 20);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 256:
                                                        changeState((byte) 3, (byte) 11);
                                                        Painter.playSound((byte) 2, false);
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 3, (byte) 10);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 20:
                                        case 23:
                                            if (512 == action)
                                            {
                                                running = false;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                changeState((byte) 3, (byte) 21);
                                            }
                                            break;

                                        case 22:
                                            if (16 == action || 256 == action)
                                            {
                                                changeState((byte) 3, (byte) 10);
                                            }
                                            break;

                                        case 36:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -11);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 10);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;
                                    }
                                    break;

                                case 4:
                                    switch (subState)
                                    {
                                        case 20:
                                            if (true == levelLoaded && 16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 == phase && secondSpecialGroup > currentSlot && 1 == currentSlot % 4)
                                                {
                                                    changeState((byte) 4, (byte) 30);
                                                }
                                                else
                                                {
                                                    changeState((byte) 4, (byte) 21);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                isKeyProcessed = false == levelLoaded;
                                            }
                                            break;

                                        case 21:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 4, (byte) 22);
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                isKeyProcessed = handleGameKey(action, heldAction);
                                            }
                                            break;

                                        case 22:
                                            isKeyProcessed = handlePauseKey(action);
                                            break;

                                        case 23:
                                            isKeyProcessed = true;
                                            break;

                                        case 24:
                                            if (15 <= stateTicks)
                                            {
                                                switch (action)
                                                {
                                                    case 1:
                                                        moveMenuLeft();
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 2:
                                                        moveMenuRight();
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 16:
                                                    case 256:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 == cursorPos)
                                                        {
                                                            isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                        }
                                                        else
                                                        {
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                }
                                            }
                                            else
                                            {
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 25:
                                            isKeyProcessed = handleAction(action);
                                            break;

                                        case 26:
                                            isKeyProcessed = handleTextScreenKey(action, heldAction);
                                            break;

                                        case 27:
                                        case 28:
                                            if (16 == action || 256 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                clearSprites();
                                                clearBuffer();
                                                UnitBattle.isBattleOver();
                                                finished = false;
                                                changeState((byte) 4, resultReturnState);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 29:
                                            if (512 == action)
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 == focusedButton)
                                                {
                                                    rateLevel(ratingsData, GameResources.readInt(levelData, currentSlot * 41), (byte) 1);
                                                }
                                                else
                                                {
                                                    rateLevel(ratingsData, GameResources.readInt(levelData, currentSlot * 41), (byte) -1);
                                                }
                                                Painter.saveRecord(ratingsData, ratingsRecordName, accountId);
                                                if (2 == menuEntries[menuCursor])
                                                {
                                                    changeState((byte) 3, (byte) 10);
                                                }
                                                else
                                                {
                                                    changeState((byte) 3, (byte) 18);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 30:
                                            if (handleAction(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                if (introducedTiles[currentSlot / 4].length > hintIndex + 1)
                                                {
                                                    hintIndex++;
                                                    showHint(currentSlot, hintIndex);
                                                    dirtyFlags |= 0x21;
                                                }
                                                else
                                                {
                                                    changeState((byte) 4, (byte) 21);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 31:
                                            isKeyProcessed = handleMessageKey(action);
                                            break;

                                        case 32:
                                            isKeyProcessed = handleNoticeKey(action);
                                            break;
                                    }
                                    break;

                                case 5:
                                    switch (subState)
                                    {
                                        case 22:
                                            isKeyProcessed = handlePauseKey(action);
                                            if (21 == subState && true == isKeyProcessed)
                                            {
                                                switch (tutorialStep)
                                                {
                                                    case 2:
                                                        showTutorialText(GameResources.getString((short) 58), (byte) -1, (byte) -1);
                                                        break;
                                                    case 3:
                                                        showTutorialText(GameResources.getString((short) 59), (byte) 0, (byte) 3);
                                                        break;
                                                    case 4:
                                                        showTutorialText(GameResources.getString((short) 60), (byte) 0, (byte) 4);
                                                        break;
                                                    case 5:
                                                        showTutorialText(GameResources.getString((short) 61), (byte) -1, (byte) -1);
                                                        break;
                                                    case 6:
                                                        showTutorialText(GameResources.getString((short) 62), (byte) 2, (byte) 2);
                                                        break;
                                                    case 7:
                                                        showTutorialText(GameResources.getString((short) 63), (byte) 2, (byte) 1);
                                                        break;
                                                    case 8:
                                                        showTutorialText(GameResources.getString((short) 64), (byte) -1, (byte) -1);
                                                        break;
                                                    case 9:
                                                        showTutorialText(GameResources.getString((short) 65), (byte) 2, (byte) 4);
                                                        break;
                                                    case 10:
                                                        showTutorialText(GameResources.getString((short) 66), (byte) 2, (byte) 3);
                                                        break;
                                                    case 11:
                                                        showTutorialText(GameResources.getString((short) 67), (byte) -1, (byte) -1);
                                                        break;
                                                    case 13:
                                                        showTutorialText(GameResources.getString((short) 68), (byte) -1, (byte) -1);
                                                        break;
                                                    case 15:
                                                        showTutorialText(GameResources.getString((short) 69), (byte) -1, (byte) -1);
                                                        break;
                                                    case 17:
                                                        showTutorialText(GameResources.getString((short) 70), (byte) -1, (byte) -1);
                                                        break;
                                                    case 19:
                                                        showTutorialText(GameResources.getString((short) 71), (byte) -1, (byte) -1);
                                                        break;
                                                }
                                            }
                                            break;

                                        case 25:
                                            isKeyProcessed = handleAction(action);
                                            break;

                                        case 26:
                                            isKeyProcessed = handleTextScreenKey(action, heldAction);
                                            break;

                                        case 31:
                                            isKeyProcessed = handleMessageKey(action);
                                            break;

                                        default:
                                            if (1 == tutorialStep)
                                            {
                                                if (true == levelLoaded && 16 == action)
                                                {
                                                    showTutorialText(GameResources.getString((short) 58), (byte) -1, (byte) -1);
                                                    dirtyFlags |= 0x21;
                                                    tutorialStep = 2;
                                                    isKeyProcessed = true;
                                                }
                                            }
                                            else if (512 == action)
                                            {
                                                changeState(screenState, (byte) 22);
                                                isKeyProcessed = true;
                                            }
                                            else if ((2 <= tutorialStep && 11 >= tutorialStep || 13 == tutorialStep
                                                    || 15 == tutorialStep || 17 == tutorialStep || 19 == tutorialStep)
                                                    && handleAction(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                switch (tutorialStep)
                                                {
                                                    case 2:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 59), (byte) 0, (byte) 3);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 3;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 60), (byte) 0, (byte) 4);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 4;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 61), (byte) -1, (byte) -1);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 5;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 62), (byte) 2, (byte) 2);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 6;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 6:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 63), (byte) 2, (byte) 1);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 7;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 7:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 64), (byte) -1, (byte) -1);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 8;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 8:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 65), (byte) 2, (byte) 4);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 9;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 9:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 66), (byte) 2, (byte) 3);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 10;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 10:
                                                        if (16 == action)
                                                        {
                                                            showTutorialText(GameResources.getString((short) 67), (byte) -1, (byte) -1);
                                                            dirtyFlags |= 0x21;
                                                            tutorialStep = 11;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 11:
                                                        if (16 == action)
                                                        {
                                                            moveState = 0;
                                                            tutorialStep = 12;
                                                            dirtyFlags |= 0x21;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 12:
                                                        isKeyProcessed = handleGameKey(action, heldAction);
                                                        break;
                                                    case 13:
                                                        if (16 == action)
                                                        {
                                                            moveState = 0;
                                                            tutorialStep = 14;
                                                            dirtyFlags |= 0x21;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 14:
                                                        isKeyProcessed = handleGameKey(action, heldAction);
                                                        break;
                                                    case 15:
                                                        if (16 == action)
                                                        {
                                                            moveState = 0;
                                                            tutorialStep = 16;
                                                            dirtyFlags |= 0x21;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 16:
                                                        isKeyProcessed = handleGameKey(action, heldAction);
                                                        break;
                                                    case 17:
                                                        if (16 == action)
                                                        {
                                                            moveState = 0;
                                                            tutorialStep = 18;
                                                            dirtyFlags |= 0x21;
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                    case 18:
                                                        isKeyProcessed = handleGameKey(action, heldAction);
                                                        break;
                                                    case 19:
                                                        if (16 == action)
                                                        {
                                                            saveData[3] = 1;
                                                            Painter.saveRecord(saveData, "r", 0);
                                                            changeState((byte) 3, (byte) 10);
                                                            isKeyProcessed = true;
                                                        }
                                                        break;
                                                }
                                            }
                                            break;
                                    }
                                    break;

                                case 6:
                                    switch (subState)
                                    {
                                        case 61:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    if (openedFromOnline)
                                                    {
                                                        openedFromOnline = false;
                                                        changeState((byte) 7, peekStackKind());
                                                    }
                                                    else
                                                    {
                                                        changeState((byte) 3, (byte) 10);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 62:
                                            if (!(isKeyProcessed = handleLevelListKey(action)))
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 != (itemData[selectedLevel * 24] & 1))
                                                        {
                                                            byte[] recordData = Painter.readRecord("u", selectedLevel);
                                                            if (null != recordData)
                                                            {
                                                                byte tileset = recordData[0];
                                                                drawPage(Painter.images[0].getGraphics(), tileset);
                                                                drawSliderMarkers(Painter.images[0].getGraphics(), 0, areaHeight);
                                                                // pieces follow the four header bytes
                                                                int offset = 4;
                                                                short pieceTotal = (short) (recordData[3] & 0xff);
                                                                byte pieces = 0;
                                                                short column = 0;
                                                                short row = 0;
                                                                while (pieces < pieceTotal)
                                                                {
                                                                    byte value = recordData[offset++];
                                                                    if (0 == (value & 0x80))
                                                                    {
                                                                        byte type = (byte) (value & 0x7f);
                                                                        short x = GameResources.fixedMultiply(GameResources.QUARTER, GameResources.toFixed(column));
                                                                        short y = GameResources.fixedMultiply(GameResources.QUARTER, GameResources.toFixed(row));
                                                                        itemTypes[pieces] = type;
                                                                        itemXs[pieces] = x;
                                                                        itemYs[pieces] = y;
                                                                        pieceWidths[pieces] = GameResources.ONE;
                                                                        pieceHeights[pieces] = GameResources.ONE;
                                                                        pieces++;
                                                                        column += 4;
                                                                        if (48 <= column)
                                                                        {
                                                                            column = 0;
                                                                            row++;
                                                                        }
                                                                        continue;
                                                                    }
                                                                    // a set top bit marks a count of empty cells, optionally two bytes long
                                                                    short skip = (short) (value & 0x7f);
                                                                    byte next = recordData[offset];
                                                                    if (0 != (next & 0x80))
                                                                    {
                                                                        skip = (short) ((skip << 7) + (next & 0x7f));
                                                                        offset++;
                                                                    }
                                                                    column += skip;
                                                                    if (48 <= column)
                                                                    {
                                                                        row += column / 48;
                                                                        column %= 48;
                                                                    }
                                                                }
                                                                pieceCount = pieces;
                                                                editorChanged = false;
                                                            }
                                                            changeState((byte) 6, (byte) 65);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 6, backSubState);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 63:
                                            if (!(isKeyProcessed = handleLevelListKey(action)))
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 != (itemData[selectedLevel * 24] & 1))
                                                        {
                                                            changeState((byte) 6, (byte) 71);
                                                        }
                                                        else
                                                        {
                                                            changeState((byte) 6, (byte) 72);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 6, backSubState);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 65:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 6, (byte) 66);
                                                isKeyProcessed = true;
                                                break;
                                            }

                                            if (1 == editMode || 2 == editMode || 3 == editMode)
                                            {
                                                if (action == 1 || action == 2 || action == 4 || action == 8)
                                                {
                                                    moveCount = 0;
                                                    switch (action)
                                                    {
                                                        case 1:
                                                            touchX -= GameResources.QUARTER;
                                                            break;
                                                        case 2:
                                                            touchX += GameResources.QUARTER;
                                                            break;
                                                        case 4:
                                                            touchY -= GameResources.QUARTER;
                                                            break;
                                                        case 8:
                                                            touchY += GameResources.QUARTER;
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                }

                                                // a held key moves the cursor faster the longer it is held
                                                int stepSize = 0;
                                                if (moveCount > 10)
                                                {
                                                    stepSize = GameResources.ONE;
                                                }
                                                else if (moveCount > 5)
                                                {
                                                    stepSize = GameResources.HALF;
                                                }
                                                else if (moveCount > 3)
                                                {
                                                    stepSize = GameResources.QUARTER;
                                                }

                                                switch (heldAction)
                                                {
                                                    case 1:
                                                        touchX -= stepSize;
                                                        break;
                                                    case 2:
                                                        touchX += stepSize;
                                                        break;
                                                    case 4:
                                                        touchY -= stepSize;
                                                        break;
                                                    case 8:
                                                        touchY += stepSize;
                                                        break;
                                                }
                                                moveCount++;

                                                if (touchY < 0)
                                                {
                                                    touchY = 0;
                                                }
                                                if (touchY > centerY - GameResources.ONE)
                                                {
                                                    touchY = centerY - GameResources.ONE;
                                                }
                                                if (touchX < 0)
                                                {
                                                    touchX = 0;
                                                }
                                                if (touchX > centerX - GameResources.ONE)
                                                {
                                                    touchX = centerX - GameResources.ONE;
                                                }

                                                if (1 == editMode || 3 == editMode)
                                                {
                                                    for (byte i = 0; i < pieceCount; i++)
                                                    {
                                                        if (true == UnitBattle.rectsOverlap((short) touchX, (short) touchY,
                                                                GameResources.ONE, GameResources.ONE,
                                                                itemXs[i], itemYs[i],
                                                                pieceWidths[i], pieceHeights[i]))
                                                        {
                                                            cursorOnPiece = true;
                                                            break;
                                                        }
                                                        cursorOnPiece = false;
                                                    }
                                                }
                                                else if (2 == editMode)
                                                {
                                                    for (byte i = 0; i < pieceCount; i++)
                                                    {
                                                        if (touchX == itemXs[i] && touchY == itemYs[i])
                                                        {
                                                            selectedPiece = i;
                                                            cursorOnPiece = true;
                                                            break;
                                                        }
                                                        cursorOnPiece = false;
                                                    }
                                                }
                                            }

                                            switch (editMode)
                                            {
                                                case 0:
                                                    switch (action)
                                                    {
                                                        case 1:
                                                            if (0 < paletteRow)
                                                            {
                                                                paletteRow--;
                                                                if (paletteScroll > paletteRow)
                                                                {
                                                                    paletteScroll = paletteRow;
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 2:
                                                            if (paletteColumnSizes[paletteColumn] - 1 > paletteRow)
                                                            {
                                                                paletteRow++;
                                                                if (5 + paletteScroll <= paletteRow)
                                                                {
                                                                    paletteScroll = (byte) (paletteRow - 5 + 1);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 4:
                                                            if (0 < paletteColumn)
                                                            {
                                                                paletteColumn--;
                                                                if (paletteColumnSizes[paletteColumn] <= paletteRow)
                                                                {
                                                                    paletteRow = (byte) (paletteColumnSizes[paletteColumn] - 1);
                                                                    paletteScroll = (byte) Math.max(0, paletteRow - 5 + 1);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 8:
                                                            if (attributeIndex - 1 > paletteColumn)
                                                            {
                                                                paletteColumn++;
                                                                if (paletteColumnSizes[paletteColumn] <= paletteRow)
                                                                {
                                                                    paletteRow = (byte) (paletteColumnSizes[paletteColumn] - 1);
                                                                    paletteScroll = (byte) Math.max(0, paletteRow - 5 + 1);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            if (0 == attributeFlags[paletteColumn])
                                                            {
                                                                Graphics graphics = Painter.images[0].getGraphics();
                                                                drawPage(graphics, (byte) getCellKind(paletteColumn, paletteRow));
                                                                drawSliderMarkers(graphics, 0, areaHeight);
                                                                editorChanged = true;
                                                                isKeyProcessed = true;
                                                                break;
                                                            }
                                                            if (1 == attributeFlags[paletteColumn])
                                                            {
                                                                cursorSprite = 9;
                                                                switch (getCellKind(paletteColumn, paletteRow))
                                                                {
                                                                    case 0:
                                                                        cursorFrame = 2;
                                                                        break;
                                                                    case 35:
                                                                        cursorFrame = 1;
                                                                        break;
                                                                    case 36:
                                                                        cursorFrame = 15;
                                                                        break;
                                                                    case 37:
                                                                        cursorFrame = 3;
                                                                        break;
                                                                }
                                                            }
                                                            else if (33 == getCellKind(paletteColumn, paletteRow))
                                                            {
                                                                cursorSprite = 9;
                                                                cursorFrame = 0;
                                                            }
                                                            else
                                                            {
                                                                cursorSprite = 2;
                                                                cursorFrame = (byte) getCellKind(paletteColumn, paletteRow);
                                                            }
                                                            editMode = 1;
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 256:
                                                            Painter.playSound((byte) 2, false);
                                                            editMode = 2;
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    switch (action)
                                                    {
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            if (false == cursorOnPiece)
                                                            {
                                                                if (60 > pieceCount)
                                                                {
                                                                    itemTypes[pieceCount] = (byte) getCellKind(paletteColumn, paletteRow);
                                                                    itemXs[pieceCount] = (short) touchX;
                                                                    itemYs[pieceCount] = (short) touchY;
                                                                    pieceWidths[pieceCount] = GameResources.ONE;
                                                                    pieceHeights[pieceCount] = GameResources.ONE;
                                                                    pieceCount++;
                                                                    cursorOnPiece = true;
                                                                    editorChanged = true;
                                                                    editorFlags &= ~6;
                                                                }
                                                                else
                                                                {
                                                                    showMessage(GameResources.getString((short) 144), (byte) 6, (byte) 65);
                                                                    changeState((byte) 6, (byte) 81);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 256:
                                                            Painter.playSound((byte) 2, false);
                                                            editMode = 0;
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    switch (action)
                                                    {
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 64:
                                                            Painter.playSound((byte) 1, false);
                                                            if (true == cursorOnPiece)
                                                            {
                                                                heldPieceType = itemTypes[selectedPiece];
                                                                heldPieceX = itemXs[selectedPiece];
                                                                heldPieceY = itemYs[selectedPiece];
                                                                itemTypes[selectedPiece] = -1;
                                                                itemXs[selectedPiece] = GameResources.toFixed(-2);
                                                                itemYs[selectedPiece] = GameResources.toFixed(-2);
                                                                switch (heldPieceType)
                                                                {
                                                                    case 0:
                                                                        cursorSprite = 9;
                                                                        cursorFrame = 2;
                                                                        break;
                                                                    case 33:
                                                                        cursorSprite = 9;
                                                                        cursorFrame = 0;
                                                                        break;
                                                                    case 35:
                                                                        cursorSprite = 9;
                                                                        cursorFrame = 1;
                                                                        break;
                                                                    case 36:
                                                                        cursorSprite = 9;
                                                                        cursorFrame = 15;
                                                                        break;
                                                                    case 37:
                                                                        cursorSprite = 9;
                                                                        cursorFrame = 3;
                                                                        break;
                                                                    default:
                                                                        cursorSprite = 2;
                                                                        cursorFrame = heldPieceType;
                                                                        break;
                                                                }
                                                                cursorOnPiece = false;
                                                                editMode = 3;
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 128:
                                                            Painter.playSound((byte) 3, false);
                                                            if (true == cursorOnPiece)
                                                            {
                                                                System.arraycopy(itemTypes, selectedPiece + 1, itemTypes, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(itemXs, selectedPiece + 1, itemXs, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(itemYs, selectedPiece + 1, itemYs, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(pieceWidths, selectedPiece + 1, pieceWidths, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(pieceHeights, selectedPiece + 1, pieceHeights, selectedPiece, pieceCount - selectedPiece - 1);
                                                                pieceCount--;
                                                                cursorOnPiece = false;
                                                                editorChanged = true;
                                                                editorFlags &= ~6;
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 256:
                                                            Painter.playSound((byte) 2, false);
                                                            editMode = 0;
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                    break;
                                                case 3:
                                                    switch (action)
                                                    {
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            if (false == cursorOnPiece)
                                                            {
                                                                itemTypes[selectedPiece] = heldPieceType;
                                                                itemXs[selectedPiece] = (short) touchX;
                                                                itemYs[selectedPiece] = (short) touchY;
                                                                cursorOnPiece = true;
                                                                editorChanged = true;
                                                                editorFlags &= ~6;
                                                                editMode = 2;
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 64:
                                                        case 256:
                                                            itemTypes[selectedPiece] = heldPieceType;
                                                            itemXs[selectedPiece] = heldPieceX;
                                                            itemYs[selectedPiece] = heldPieceY;
                                                            cursorOnPiece = false;
                                                            if (256 == action)
                                                            {
                                                                editMode = 0;
                                                                Painter.playSound((byte) 2, false);
                                                            }
                                                            else
                                                            {
                                                                editMode = 2;
                                                                Painter.playSound((byte) 3, false);
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;

                                        case 66:
                                            switch (action)
                                            {
                                                case 1:
                                                    moveMenuLeft();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    moveMenuRight();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, (byte) 65);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 67:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 6, (byte) 77);
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                isKeyProcessed = handleGameKey(action, heldAction);
                                            }
                                            break;

                                        case 68:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                    break;
                                            }
                                            break;

                                        case 69:
                                            if (handlePageKeys(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 6, (byte) 66);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 70:
                                            if (!(isKeyProcessed = handleLevelListKey(action)))
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 != (itemData[selectedLevel * 24] & 1))
                                                        {
                                                            changeState((byte) 6, (byte) 73);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 6, backSubState);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 71:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    changeState((byte) 6, (byte) 72);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, actionArg);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 72:
                                            if (GameResources.getLengthAfterKey(keyCode, GameResources.getActiveBox()) <= 16)
                                            {
                                                if (GameResources.handleKey(keyCode))
                                                {
                                                    isKeyProcessed = true;
                                                }
                                                else
                                                {
                                                    switch (action)
                                                    {
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            textBuffer.delete(0, textBuffer.length());
                                                            GameResources.appendBoxText(textBuffer, GameResources.getActiveBox());
                                                            if (1 > textBuffer.length())
                                                            {
                                                                showMessage(GameResources.getString((short) 148), (byte) 6, (byte) 72);
                                                                changeState((byte) 6, (byte) 81);
                                                            }
                                                            else if (16 < textBuffer.length())
                                                            {
                                                                showMessage(GameResources.getString((short) 149), (byte) 6, (byte) 72);
                                                                changeState((byte) 6, (byte) 81);
                                                            }
                                                            else
                                                            {
                                                                int spaces = 0;
                                                                for (int i = 0; i < textBuffer.length(); i++)
                                                                {
                                                                    if (' ' == textBuffer.charAt(i))
                                                                    {
                                                                        spaces++;
                                                                    }
                                                                }
                                                                if (textBuffer.length() == spaces)
                                                                {
                                                                    showMessage(GameResources.getString((short) 197), (byte) 6, (byte) 72);
                                                                    changeState((byte) 6, (byte) 81);
                                                                }
                                                                else
                                                                {
                                                                    changeState((byte) 6, (byte) 74);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 512:
                                                            Painter.playSound((byte) 3, false);
                                                            changeState((byte) 6, (byte) 63);
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                }
                                            }
                                            break;

                                        case 73:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    itemData[selectedLevel * 24] = 0;
                                                    Painter.saveRecord(itemData, "r", 1);
                                                    changeState((byte) 6, (byte) 70);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, actionArg);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 74:
                                            isKeyProcessed = true;
                                            break;

                                        case 75:
                                            switch (action)
                                            {
                                                case 4:
                                                    if (9 > count)
                                                    {
                                                        count++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (1 < count)
                                                    {
                                                        count--;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    changeState((byte) 6, (byte) 67);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 76:
                                            if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 > testScore)
                                                {
                                                    showMessage(GameResources.getString((short) 146), (byte) 6, (byte) 68);
                                                    changeState((byte) 6, (byte) 81);
                                                }
                                                else if (testScore > threeStarThreshold(testScore)
                                                        && threeStarThreshold(testScore) > (byte) (testScore >> 1))
                                                {
                                                    changeState((byte) 6, (byte) 68);
                                                }
                                                else
                                                {
                                                    showMessage(GameResources.getString((short) 147), (byte) 6, (byte) 68);
                                                    changeState((byte) 6, (byte) 81);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 77:
                                            switch (action)
                                            {
                                                case 1:
                                                    moveMenuLeft();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    moveMenuRight();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, (byte) 67);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 78:
                                            isKeyProcessed = true;
                                            break;

                                        case 79:
                                        case 80:
                                            if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                clearSprites();
                                                clearBuffer();
                                                UnitBattle.isBattleOver();
                                                finished = false;
                                                changeState((byte) 6, resultReturnState);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 81:
                                            isKeyProcessed = handleNoticeKey(action);
                                            break;

                                        case 82:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                if (0 == focusedButton)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    changeState((byte) 6, (byte) 61);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, actionArg);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;
                                    }
                                    break;

                                case 7:
                                    switch (subState)
                                    {
                                        case 100:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    switch (menuEntries[menuCursor])
                                                    {
                                                        case 2:
                                                            changeState((byte) 3, (byte) 10);
                                                            break;
                                                        case 29:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 101);
                                                            break;
                                                        case 30:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 115);
                                                            break;
                                                        case 31:
                                                            if (!offlineMode)
                                                            {
                                                                pushMenu(subState, menuCursor, scrollOffset);
                                                                changeState((byte) 7, (byte) 118);
                                                                break;
                                                            }
                                                            showMessage(GameResources.getString((short) 263), (byte) 7, (byte) 100);
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 32:
                                                            if (!offlineMode)
                                                            {
                                                                pushMenu(subState, menuCursor, scrollOffset);
                                                                changeState((byte) 7, (byte) 121);
                                                                break;
                                                            }
                                                            showMessage(GameResources.getString((short) 263), (byte) 7, (byte) 100);
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 49:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 126);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 10);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 101:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    switch (menuEntries[menuCursor])
                                                    {
                                                        case 33:
                                                            onlineRequest = 3;
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 34:
                                                            onlineRequest = 0;
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 35:
                                                            onlineRequest = 1;
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 36:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 122);
                                                            break;
                                                        case 37:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 123);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 102:
                                        case 108:
                                        case 112:
                                        case 121:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 7, peekStackKind());
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 103:
                                            switch (action)
                                            {
                                                case 4:
                                                    Painter.playSound((byte) 1, false);
                                                    if (0 < listIndex)
                                                    {
                                                        if (--listIndex < listScroll)
                                                        {
                                                            listScroll = listIndex;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        listIndex = (byte) (itemCount - 1);
                                                        listScroll = (byte) (listIndex - visibleRows + 1);
                                                        if (0 > listScroll)
                                                        {
                                                            listScroll = 0;
                                                        }
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    Painter.playSound((byte) 1, false);
                                                    if (itemCount - 1 > listIndex)
                                                    {
                                                        if (++listIndex >= listScroll + visibleRows)
                                                        {
                                                            listScroll = (byte) (listIndex - visibleRows + 1);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        listIndex = 0;
                                                        listScroll = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    pushMenu(subState, listIndex, listScroll);
                                                    if (0 < hiRatings[listIndex])
                                                    {
                                                        changeState((byte) 7, (byte) 104);
                                                    }
                                                    else
                                                    {
                                                        changeState((byte) 7, (byte) 112);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2048:
                                                case 4096:
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 104:
                                            switch (action)
                                            {
                                                case 1:
                                                    moveMenuLeft();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    moveMenuRight();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    switch (menuEntries[menuCursor])
                                                    {
                                                        case 43:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 105);
                                                            break;
                                                        case 44:
                                                            selectLevel((byte) 3, listIndex, hiLevels[listIndex], hiFlags[listIndex]);
                                                            changeState((byte) 4, (byte) 20);
                                                            break;
                                                        case 45:
                                                            changeState((byte) 7, peekStackKind());
                                                            break;
                                                        case 47:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 124);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 105:
                                            if (handleLevelListKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 < GameResources.readInt(levelData, 41 * selectedLevel))
                                                        {
                                                            changeState((byte) 7, (byte) 109);
                                                        }
                                                        else
                                                        {
                                                            uploadPending = true;
                                                            stateTicks = 0;
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, peekStackKind());
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 107:
                                            if (handleLevelListKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 != (itemData[selectedLevel * 24] & 4))
                                                        {
                                                            pushMenu(subState, selectedLevel, pageStart);
                                                            showMessage(GameResources.getString((short) 168), (byte) 7, peekStackKind());
                                                            changeState((byte) 7, (byte) 114);
                                                        }
                                                        else if (0 != (itemData[selectedLevel * 24] & 1)
                                                                && 0 != (itemData[selectedLevel * 24] & 2)
                                                                && 0 == (itemData[selectedLevel * 24] & 4))
                                                        {
                                                            pushMenu(subState, selectedLevel, pageStart);
                                                            changeState((byte) 7, (byte) 108);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, peekStackKind());
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 109:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 == focusedButton)
                                                {
                                                    uploadPending = true;
                                                    stateTicks = 0;
                                                }
                                                changeState((byte) 7, actionArg);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 111:
                                            if (512 == action)
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 == focusedButton)
                                                {
                                                    rateLevel(ratingsData, listLevelIds[listIndex], (byte) 1);
                                                }
                                                else
                                                {
                                                    rateLevel(ratingsData, listLevelIds[listIndex], (byte) -1);
                                                }
                                                Painter.saveRecord(ratingsData, ratingsRecordName, accountId);
                                                changeState((byte) 7, (byte) 104);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 113:
                                            if (GameResources.getLengthAfterKey(keyCode, GameResources.getActiveBox()) <= 16)
                                            {
                                                if (GameResources.handleKey(keyCode))
                                                {
                                                    isKeyProcessed = true;
                                                }
                                                else
                                                {
                                                    switch (action)
                                                    {
                                                        case 16:
                                                            Painter.playSound((byte) 2, false);
                                                            textBuffer.delete(0, textBuffer.length());
                                                            GameResources.appendBoxText(textBuffer, GameResources.getActiveBox());
                                                            if (1 > textBuffer.length())
                                                            {
                                                                showMessage(GameResources.getString((short) 148), (byte) 7, (byte) 113);
                                                                changeState((byte) 7, (byte) 114);
                                                            }
                                                            else if (16 < textBuffer.length())
                                                            {
                                                                showMessage(GameResources.getString((short) 149), (byte) 7, (byte) 113);
                                                                changeState((byte) 7, (byte) 114);
                                                            }
                                                            else
                                                            {
                                                                int spaces = 0;
                                                                for (int i = 0; i < textBuffer.length(); i++)
                                                                {
                                                                    if (' ' == textBuffer.charAt(i))
                                                                    {
                                                                        spaces++;
                                                                    }
                                                                }
                                                                if (textBuffer.length() == spaces)
                                                                {
                                                                    showMessage(GameResources.getString((short) 197), (byte) 7, (byte) 113);
                                                                    changeState((byte) 7, (byte) 114);
                                                                }
                                                                else
                                                                {
                                                                    int index = selectedLevel * 24;
                                                                    itemData[index + 7] = (byte) writeString(textBuffer.toString(), itemData, index + 8);
                                                                    Painter.saveRecord(itemData, "r", 1);
                                                                    changeState((byte) 7, (byte) 108);
                                                                }
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 512:
                                                            Painter.playSound((byte) 3, false);
                                                            changeState((byte) 7, peekStackKind());
                                                            isKeyProcessed = true;
                                                            break;
                                                    }
                                                }
                                            }
                                            break;

                                        case 114:
                                            isKeyProcessed = handleNoticeKey(action);
                                            break;

                                        case 115:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    switch (menuEntries[menuCursor])
                                                    {
                                                        case 38:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 116);
                                                            break;
                                                        case 39:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 117);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 116:
                                            if (handleLevelListKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        if (0 < GameResources.readInt(levelData, selectedLevel * 41))
                                                        {
                                                            selectLevel((byte) 4, selectedLevel, objectType(selectedLevel), objectFlags(selectedLevel));
                                                            pushMenu(subState, selectedLevel, pageStart);
                                                            changeState((byte) 4, (byte) 20);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, peekStackKind());
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 117:
                                            if (handleEntryListKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (hasEntry(menuCursor))
                                                {
                                                    commentBuffer.delete(0, commentBuffer.length());
                                                    appendEntryText(menuCursor, commentBuffer);
                                                    onlineRequest = 4;
                                                    pushMenu(subState, menuCursor, scrollOffset);
                                                    changeState((byte) 7, (byte) 102);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 118:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    switch (menuEntries[menuCursor])
                                                    {
                                                        case 40:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            onlineRequest = 5;
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 41:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            openedFromOnline = true;
                                                            changeState((byte) 6, (byte) 61);
                                                            break;
                                                        case 42:
                                                            pushMenu(subState, menuCursor, scrollOffset);
                                                            changeState((byte) 7, (byte) 107);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 119:
                                            switch (action)
                                            {
                                                case 4:
                                                    Painter.playSound((byte) 1, false);
                                                    if (listScroll > 0)
                                                    {
                                                        listScroll--;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    Painter.playSound((byte) 1, false);
                                                    if (itemCount - listScroll > visibleRows)
                                                    {
                                                        listScroll++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 120:
                                            switch (action)
                                            {
                                                case 4:
                                                    if (0 < scrollOffset)
                                                    {
                                                        scrollOffset--;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (scoreCount > scrollOffset + scoreRows)
                                                    {
                                                        scrollOffset++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, peekStackKind());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 122:
                                        case 123:
                                            if (GameResources.handleKey(keyCode))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else
                                            {
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        commentBuffer.delete(0, commentBuffer.length());
                                                        GameResources.appendBoxText(commentBuffer, GameResources.getActiveBox());
                                                        if (122 == subState)
                                                        {
                                                            onlineRequest = 4;
                                                        }
                                                        else
                                                        {
                                                            onlineRequest = 6;
                                                        }
                                                        pushMenu(subState, menuCursor, scrollOffset);
                                                        changeState((byte) 7, (byte) 102);
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, peekStackKind());
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case 124:
                                            if (handleEntryListKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (hasEntry(menuCursor))
                                                {
                                                    pushMenu(subState, menuCursor, scrollOffset);
                                                    changeState((byte) 7, (byte) 125);
                                                }
                                                else
                                                {
                                                    uploadPending = true;
                                                    stateTicks = 0;
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 125:
                                            if (true == handleConfirmKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                if (0 == focusedButton)
                                                {
                                                    uploadPending = true;
                                                    stateTicks = 0;
                                                }
                                                changeState((byte) 7, peekStackKind());
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 126:
                                            if (handlePageKeys(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 7, peekStackKind());
                                                isKeyProcessed = true;
                                            }
                                            break;
                                    }
                                    break;

                                case 8:
                                    switch (subState)
                                    {
                                        case -37:
                                        case -35:
                                        case -33:
                                        case -30:
                                        case -17:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 8, (byte) -11);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case -36:
                                            if (GameResources.getLengthAfterKey(keyCode, GameResources.getActiveBox()) <= 12)
                                            {
                                                if (GameResources.handleKey(keyCode))
                                                {
                                                    isKeyProcessed = true;
                                                    break;
                                                }
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        nickName.delete(0, nickName.length());
                                                        GameResources.appendBoxText(nickName, GameResources.getActiveBox());
                                                        if (nickName.length() >= 4 && nickName.length() <= 12
                                                                && false != isValidName(nickName.toString()))
                                                        {
                                                            changeState((byte) 8, (byte) -37);
                                                        }
                                                        else
                                                        {
                                                            showMessage(GameResources.getString((short) 187), (byte) 8, (byte) -36);
                                                            changeState((byte) 8, (byte) -32);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 8, (byte) -13);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case -34:
                                            if (512 == action)
                                            {
                                                Painter.playSound((byte) 3, false);
                                                changeState((byte) 8, (byte) -14);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case -32:
                                            isKeyProcessed = handleNoticeKey(action);
                                            break;

                                        case -29:
                                        case -15:
                                            if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                changeState((byte) 7, (byte) 100);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case -28:
                                            switch (action)
                                            {
                                                case 1:
                                                    if (1 == focusedButton)
                                                    {
                                                        focusedButton = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    if (0 == focusedButton)
                                                    {
                                                        focusedButton = 1;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    if (1 == focusedButton)
                                                    {
                                                        optIn = false;
                                                    }
                                                    else
                                                    {
                                                        optIn = true;
                                                    }
                                                    changeState((byte) 8, (byte) -30);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -27);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -27:
                                            if (GameResources.getLengthAfterKey(keyCode, GameResources.getActiveBox()) <= 12)
                                            {
                                                if (GameResources.handleKey(keyCode))
                                                {
                                                    isKeyProcessed = true;
                                                    break;
                                                }
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        nickName.delete(0, nickName.length());
                                                        GameResources.appendBoxText(nickName, GameResources.getActiveBox());
                                                        if (nickName.length() >= 4 && nickName.length() <= 12
                                                                && nickName.toString().indexOf(32) == -1
                                                                && false != isValidName(nickName.toString()))
                                                        {
                                                            changeState((byte) 8, (byte) -28);
                                                        }
                                                        else
                                                        {
                                                            showMessage(GameResources.getString((short) 187), (byte) 8, (byte) -27);
                                                            changeState((byte) 8, (byte) -32);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 8, (byte) -25);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case -25:
                                            if (GameResources.getLengthAfterKey(keyCode, GameResources.getActiveBox()) <= 16)
                                            {
                                                if (GameResources.handleKey(keyCode))
                                                {
                                                    isKeyProcessed = true;
                                                    break;
                                                }
                                                switch (action)
                                                {
                                                    case 16:
                                                        Painter.playSound((byte) 2, false);
                                                        userName.delete(0, userName.length());
                                                        GameResources.appendBoxText(userName, GameResources.getActiveBox());
                                                        if (userName.length() >= 4 && userName.length() <= 16
                                                                && userName.toString().indexOf(32) == -1)
                                                        {
                                                            changeState((byte) 8, (byte) -27);
                                                        }
                                                        else
                                                        {
                                                            showMessage(GameResources.getString((short) 188), (byte) 8, (byte) -25);
                                                            changeState((byte) 8, (byte) -32);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 8, (byte) -24);
                                                        isKeyProcessed = true;
                                                        break;
                                                }
                                            }
                                            break;

                                        case -24:
                                            if (handleEmailKey(action, keyCode))
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    password.delete(0, password.length());
                                                    if (readEmailInput(password))
                                                    {
                                                        changeState((byte) 8, (byte) -25);
                                                    }
                                                    else
                                                    {
                                                        showMessage(GameResources.getString((short) 189), (byte) 8, (byte) -24);
                                                        changeState((byte) 8, (byte) -32);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -23);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -23:
                                            isKeyProcessed = handleDateKey(action, keyCode);
                                            break;

                                        case -22:
                                        case -21:
                                            switch (action)
                                            {
                                                case 1:
                                                    if (1 == focusedButton)
                                                    {
                                                        focusedButton = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    if (0 == focusedButton)
                                                    {
                                                        focusedButton = 1;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 4:
                                                    GameResources.scrollUp();
                                                    dirtyFlags |= 0x40;
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    GameResources.scrollDown();
                                                    dirtyFlags |= 0x40;
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    if (0 == focusedButton)
                                                    {
                                                        changeState((byte) 8, (byte) -23);
                                                    }
                                                    else
                                                    {
                                                        changeState((byte) 8, (byte) -11);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -11);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -20:
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    changeState((byte) 8, (byte) -21);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -11);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -16:
                                            if (16 == action)
                                            {
                                                Painter.playSound((byte) 2, false);
                                                changeState((byte) 8, (byte) -11);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case -14:
                                            if (GameResources.handleKey(keyCode))
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 4:
                                                    if (hasAccount)
                                                    {
                                                        hasAccount = false;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (!hasAccount)
                                                    {
                                                        hasAccount = true;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    if (hasAccount)
                                                    {
                                                        changeState((byte) 8, (byte) -34);
                                                    }
                                                    else
                                                    {
                                                        userName.delete(0, userName.length());
                                                        GameResources.appendBoxText(userName, GameResources.getActiveBox());
                                                        changeState((byte) 8, (byte) -17);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -12);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -13:
                                            if (GameResources.handleKey(keyCode))
                                            {
                                                if (2 != keyCode && 5 != keyCode)
                                                {
                                                    credentialsChanged = true;
                                                }
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    userName.delete(0, userName.length());
                                                    GameResources.appendBoxText(userName, GameResources.getActiveBox());
                                                    if (userName.length() >= 4 && userName.length() <= 16
                                                            && userName.toString().indexOf(32) == -1)
                                                    {
                                                        changeState((byte) 8, (byte) -17);
                                                    }
                                                    else
                                                    {
                                                        showMessage(GameResources.getString((short) 188), (byte) 8, (byte) -13);
                                                        changeState((byte) 8, (byte) -32);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -12);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -12:
                                            if (handleEmailKey(action, keyCode))
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    password.delete(0, password.length());
                                                    if (readEmailInput(password))
                                                    {
                                                        if (!credentialsChanged)
                                                        {
                                                            if (0 < accountData[30])
                                                            {
                                                                userName.delete(0, userName.length());
                                                                appendLatin1(accountData, 31, accountData[30], userName);
                                                            }
                                                            changeState((byte) 8, (byte) -17);
                                                        }
                                                        else
                                                        {
                                                            changeState((byte) 8, (byte) -13);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        showMessage(GameResources.getString((short) 189), (byte) 8, (byte) -12);
                                                        changeState((byte) 8, (byte) -32);
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 8, (byte) -11);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case -11:
                                            switch (action)
                                            {
                                                case 4:
                                                    moveMenuUp();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    moveMenuDown();
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    isKeyProcessed = executeMenuItem(menuEntries[menuCursor]);
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 3, (byte) 10);
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            if (isKeyProcessed)
                            {
                                Painter.currentAction = -1;
                                Painter.lastKeyCode = -1;
                            }
                        }
                        catch (Exception ex)
                        {
                        }

                        try
                        {
                            switch (screenState)
                            {
                                case 0:
                                    splashTimer += 66;
                                    switch (subState)
                                    {
                                        case 40:
                                            if (2000 <= splashTimer)
                                            {
                                                splashTimer = 0;
                                                bannerImage1 = null;
                                                changeState((byte) 0, (byte) 41);
                                            }
                                            break;
                                        case 41:
                                            if (2000 <= splashTimer)
                                            {
                                                splashTimer = 0;
                                                bannerImage2 = null;
                                                changeState((byte) 0, (byte) 42);
                                            }
                                            break;
                                        case 42:
                                            if (2000 <= splashTimer)
                                            {
                                                splashTimer = 0;
                                                bannerImage3 = null;
                                                changeState((byte) 0, (byte) 43);
                                            }
                                            break;
                                        case 43:
                                            loadStage();
                                            if (100 == loadProgress)
                                            {
                                                changeState((byte) 0, (byte) 45);
                                            }
                                            break;
                                    }
                                    break;

                                case 3:
                                    switch (subState)
                                    {
                                        case 9:
                                            stateTicks++;
                                            if (0 == moveState && 15 < stateTicks)
                                            {
                                                moveState = 2;
                                            }
                                            GameResources.advanceAnimFrame(bportalAnim);
                                            GameResources.advanceAnimFrame(cellY);
                                            GameResources.advanceAnimFrame(chemicalAnim);
                                            compactSlots();
                                            UnitBattle.updateUnits();
                                            updateDropState();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                introSequenceStarted = true;
                                            }
                                            if (introSequenceStarted)
                                            {
                                                boolean done;
                                                if (7 != moveState)
                                                {
                                                    done = false;
                                                }
                                                else if (!UnitBattle.isBattleOver())
                                                {
                                                    done = false;
                                                }
                                                else
                                                {
                                                    introSequenceStarted = false;
                                                    done = true;
                                                }
                                                if (done)
                                                {
                                                    changeState((byte) 3, (byte) 10);
                                                }
                                            }
                                            break;
                                        case 10:
                                            if (3 > stateTicks)
                                            {
                                                stateTicks++;
                                            }
                                            updateMenu();
                                            break;
                                    }
                                    break;

                                case 4:
                                    switch (subState)
                                    {
                                        case 20:
                                            stateTicks++;
                                            if (false == levelLoaded && 5 < stateTicks)
                                            {
                                                switch (phase)
                                                {
                                                    case 0:
                                                        loadStoryLevel(currentSlot);
                                                        break;
                                                    case 1:
                                                        loadStoredLevel("u", currentSlot);
                                                        break;
                                                    case 2:
                                                        loadStoredLevel("d", currentSlot);
                                                        break;
                                                    case 3:
                                                        showSlot(currentSlot);
                                                        break;
                                                    case 4:
                                                        loadStoredLevel("d", currentSlot);
                                                        break;
                                                }
                                                initLevel();
                                                levelLoaded = true;
                                                dirtyFlags |= 0x40;
                                            }
                                            break;

                                        case 21:
                                            if (2 == moveState)
                                            {
                                                backupState();
                                                saveCursor();
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                moveState = 0;
                                                replayAvailable = true;
                                                if (0 >= shotsLeft || goldScore <= levelScore || false == UnitBattle.anyActive())
                                                {
                                                    changeState((byte) 4, (byte) 23);
                                                }
                                            }
                                            break;

                                        case 22:
                                            if (3 > stateTicks)
                                            {
                                                stateTicks++;
                                            }
                                            updateMenu();
                                            break;

                                        case 23:
                                            updateAnimations();
                                            stateTicks++;
                                            if (15 <= stateTicks)
                                            {
                                                // rate the result against the level target
                                                if (goldScore <= levelScore)
                                                {
                                                    rating = 4;
                                                }
                                                else if (threeStarThreshold(goldScore) <= levelScore)
                                                {
                                                    rating = 3;
                                                }
                                                else if ((byte) (goldScore >> 1) <= levelScore)
                                                {
                                                    rating = 2;
                                                }
                                                else
                                                {
                                                    rating = 1;
                                                }

                                                if (0 == phase)
                                                {
                                                    if (getLevelRating(currentSlot) < rating)
                                                    {
                                                        setSlotValue(currentSlot, rating);
                                                        boolean groupUnlocked = false;
                                                        if (37 > currentSlot && isSlotFilled(groupStart(currentSlot)))
                                                        {
                                                            // the next group opens when this group is rated well enough
                                                            boolean groupDone = false;
                                                            if (37 > currentSlot)
                                                            {
                                                                int position = currentSlot % 4;
                                                                int groupFirst = 0 < position ? currentSlot - (position - 1) : currentSlot - 4 + 1;
                                                                byte twoOrBetter = 0;
                                                                byte threeOrBetter = 0;
                                                                byte fourStars = 0;
                                                                for (int i = 0; i < 4; i++)
                                                                {
                                                                    switch (getLevelRating(groupFirst + i))
                                                                    {
                                                                        case 4:
                                                                            fourStars++;
                                                                            // falls through
                                                                        case 3:
                                                                            threeOrBetter++;
                                                                            // falls through
                                                                        case 2:
                                                                            twoOrBetter++;
                                                                            break;
                                                                    }
                                                                }
                                                                groupDone = 2 <= fourStars || 3 <= threeOrBetter || 4 <= twoOrBetter;
                                                            }
                                                            if (groupDone)
                                                            {
                                                                byte nextGroup = groupStart(currentSlot);
                                                                if (37 > currentSlot)
                                                                {
                                                                    byte firstOfGroup = groupStart(currentSlot);
                                                                    for (int i = 0; i < 4; i++)
                                                                    {
                                                                        clearSlot(firstOfGroup + i);
                                                                    }
                                                                }
                                                                levelGridRows = countUnlockedRows();
                                                                byte page = (byte) ((currentSlot - 1) / 4 + 1);
                                                                if (saveData[4] < page)
                                                                {
                                                                    setPhase(page);
                                                                }
                                                                if (firstSpecialGroup == nextGroup)
                                                                {
                                                                    showMessage(GameResources.getString((short) 72), (byte) 4, (byte) 24);
                                                                    changeState((byte) 4, (byte) 32);
                                                                }
                                                                else if (secondSpecialGroup == nextGroup)
                                                                {
                                                                    showMessage(GameResources.getString((short) 73), (byte) 4, (byte) 24);
                                                                    changeState((byte) 4, (byte) 32);
                                                                }
                                                                else
                                                                {
                                                                    changeState((byte) 4, (byte) 24);
                                                                }
                                                                groupUnlocked = true;
                                                            }
                                                        }
                                                        if (!groupUnlocked && 0 == (saveData[5] & 2))
                                                        {
                                                            byte cleared = 0;
                                                            byte perfect = 0;
                                                            for (int i = 1; i < 41; i++)
                                                            {
                                                                switch (getLevelRating(i))
                                                                {
                                                                    case 4:
                                                                        perfect++;
                                                                        // falls through
                                                                    case 2:
                                                                    case 3:
                                                                        cleared++;
                                                                        break;
                                                                }
                                                            }
                                                            if (40 <= perfect)
                                                            {
                                                                saveData[5] |= 3;
                                                                drawMode = 4;
                                                                showMessage(GameResources.getString((short) 55), (byte) 4, (byte) 24);
                                                                changeState((byte) 4, (byte) 32);
                                                            }
                                                            else if (40 <= cleared && 0 == (saveData[5] & 1))
                                                            {
                                                                saveData[5] |= 1;
                                                                showMessage(GameResources.getString((short) 56), (byte) 4, (byte) 24);
                                                                changeState((byte) 4, (byte) 32);
                                                            }
                                                            else
                                                            {
                                                                changeState((byte) 4, (byte) 24);
                                                            }
                                                        }
                                                        Painter.saveRecord(saveData, "r", 0);
                                                    }
                                                    else
                                                    {
                                                        changeState((byte) 4, (byte) 24);
                                                    }
                                                }
                                                else
                                                {
                                                    if (2 == phase || 4 == phase)
                                                    {
                                                        int slotStart = currentSlot * 41;
                                                        if (levelData[slotStart + 6] < rating)
                                                        {
                                                            levelData[slotStart + 6] = rating;
                                                        }
                                                        switch (rating)
                                                        {
                                                            case 2:
                                                                recordRating(scoreData, GameResources.readInt(levelData, slotStart), (byte) 1);
                                                                break;
                                                            case 3:
                                                                recordRating(scoreData, GameResources.readInt(levelData, slotStart), (byte) 2);
                                                                break;
                                                            case 4:
                                                                recordRating(scoreData, GameResources.readInt(levelData, slotStart), (byte) 3);
                                                                break;
                                                        }
                                                        Painter.saveRecord(scoreData, scoresRecordName, accountId);
                                                        Painter.saveRecord(levelData, "r", 2);
                                                    }
                                                    else if (3 == phase)
                                                    {
                                                        if (!offlineMode)
                                                        {
                                                            switch (rating)
                                                            {
                                                                case 2:
                                                                    recordRating(scoreData, listLevelIds[listIndex], (byte) 1);
                                                                    break;
                                                                case 3:
                                                                    recordRating(scoreData, listLevelIds[listIndex], (byte) 2);
                                                                    break;
                                                                case 4:
                                                                    recordRating(scoreData, listLevelIds[listIndex], (byte) 3);
                                                                    break;
                                                            }
                                                            Painter.saveRecord(scoreData, scoresRecordName, accountId);
                                                        }
                                                    }
                                                    changeState((byte) 4, (byte) 24);
                                                }
                                            }
                                            break;

                                        case 24:
                                            if (15 > stateTicks)
                                            {
                                                stateTicks++;
                                            }
                                            updateMenu();
                                            break;

                                        case 27:
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                moveState = 0;
                                                changeState((byte) 4, (byte) 28);
                                            }
                                            break;

                                        case 28:
                                            updateAnimations();
                                            stateTicks++;
                                            if (15 <= stateTicks)
                                            {
                                                changeState((byte) 4, resultReturnState);
                                            }
                                            break;
                                    }
                                    break;

                                case 5:
                                    if (22 == subState)
                                    {
                                        if (3 > stateTicks)
                                        {
                                            stateTicks++;
                                        }
                                        updateMenu();
                                        break;
                                    }
                                    switch (tutorialStep)
                                    {
                                        case 1:
                                            stateTicks++;
                                            if (false == levelLoaded && 5 < stateTicks)
                                            {
                                                loadStoryLevel((byte) 0);
                                                initLevel();
                                                levelLoaded = true;
                                                dirtyFlags |= 0x40;
                                            }
                                            break;

                                        case 12:
                                            if (2 == moveState)
                                            {
                                                applyMove();
                                                if (tutorialTargetX1 == touchX && tutorialTargetY1 == touchY && 10 <= animSpeed)
                                                {
                                                    tutorialNextStep = 13;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 11;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                if (13 == tutorialNextStep)
                                                {
                                                    showTutorialText(GameResources.getString((short) 68), (byte) -1, (byte) -1);
                                                    tutorialStep = 13;
                                                }
                                                else
                                                {
                                                    resetTutorialBoard();
                                                    showTutorialText(GameResources.getString((short) 67), (byte) -1, (byte) -1);
                                                    tutorialStep = 11;
                                                }
                                                dirtyFlags |= 0x21;
                                                tutorialNextStep = -1;
                                            }
                                            break;

                                        case 14:
                                            if (2 == moveState)
                                            {
                                                applyMove();
                                                if (tutorialTargetX2 == touchX && tutorialTargetY2 == touchY && 50 <= animSpeed)
                                                {
                                                    tutorialNextStep = 15;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 13;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                if (15 == tutorialNextStep)
                                                {
                                                    showTutorialText(GameResources.getString((short) 69), (byte) -1, (byte) -1);
                                                    tutorialStep = 15;
                                                }
                                                else
                                                {
                                                    resetTutorialBoard();
                                                    showTutorialText(GameResources.getString((short) 68), (byte) -1, (byte) -1);
                                                    tutorialStep = 13;
                                                }
                                                dirtyFlags |= 0x21;
                                                tutorialNextStep = -1;
                                            }
                                            break;

                                        case 16:
                                            if (2 == moveState)
                                            {
                                                applyMove();
                                                if (tutorialTargetX3 == touchX && tutorialTargetY3 == touchY && 35 <= animSpeed)
                                                {
                                                    tutorialNextStep = 17;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 15;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                if (17 == tutorialNextStep)
                                                {
                                                    showTutorialText(GameResources.getString((short) 70), (byte) -1, (byte) -1);
                                                    tutorialStep = 17;
                                                }
                                                else
                                                {
                                                    resetTutorialBoard();
                                                    showTutorialText(GameResources.getString((short) 69), (byte) -1, (byte) -1);
                                                    tutorialStep = 15;
                                                }
                                                dirtyFlags |= 0x21;
                                                tutorialNextStep = -1;
                                            }
                                            break;

                                        case 18:
                                            if (2 == moveState)
                                            {
                                                applyMove();
                                                if (tutorialTargetX4 == touchX && tutorialTargetY4 == touchY && 55 <= animSpeed)
                                                {
                                                    tutorialNextStep = 19;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 17;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                if (19 == tutorialNextStep)
                                                {
                                                    showTutorialText(GameResources.getString((short) 71), (byte) -1, (byte) -1);
                                                    tutorialStep = 19;
                                                }
                                                else
                                                {
                                                    resetTutorialBoard();
                                                    showTutorialText(GameResources.getString((short) 70), (byte) -1, (byte) -1);
                                                    tutorialStep = 17;
                                                }
                                                dirtyFlags |= 0x21;
                                                tutorialNextStep = -1;
                                            }
                                            break;
                                    }
                                    break;

                                case 6:
                                    switch (subState)
                                    {
                                        case 66:
                                        case 77:
                                            updateMenu();
                                            break;

                                        case 67:
                                            if (2 == moveState)
                                            {
                                                backupState();
                                                saveCursor();
                                            }
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                moveState = 0;
                                                replayAvailable = true;
                                                if (0 >= shotsLeft)
                                                {
                                                    testScore = levelScore;
                                                    if (0 <= testScore && testScore > threeStarThreshold(testScore)
                                                            && threeStarThreshold(testScore) > (byte) (testScore >> 1))
                                                    {
                                                        editorFlags |= 2;
                                                    }
                                                    changeState((byte) 6, (byte) 76);
                                                }
                                            }
                                            break;

                                        case 74:
                                            saveProgress = runSaveStep(saveProgress, selectedLevel);
                                            if (100 <= saveProgress)
                                            {
                                                changeState((byte) 6, (byte) 63);
                                                break;
                                            }
                                            if (0 > saveProgress)
                                            {
                                                changeState((byte) 6, (byte) 63);
                                            }
                                            break;

                                        case 78:
                                            updateAnimations();
                                            stateTicks++;
                                            if (15 <= stateTicks)
                                            {
                                                changeState((byte) 6, (byte) 68);
                                            }
                                            break;

                                        case 79:
                                            updateAnimations();
                                            if (4 == moveState)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                moveState = 0;
                                                changeState((byte) 6, (byte) 80);
                                            }
                                            break;

                                        case 80:
                                            updateAnimations();
                                            stateTicks++;
                                            if (15 <= stateTicks)
                                            {
                                                changeState((byte) 6, resultReturnState);
                                            }
                                            break;
                                    }
                                    break;

                                case 7:
                                    switch (subState)
                                    {
                                        case 102:
                                            // a request is abandoned after 30 seconds without an answer
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 == hudTimer)
                                                {
                                                    break;
                                                }
                                                if (1 == hudTimer)
                                                {
                                                    if (5 == onlineRequest)
                                                    {
                                                        changeState((byte) 7, (byte) 119);
                                                        break;
                                                    }
                                                    changeState((byte) 7, (byte) 103);
                                                    break;
                                                }
                                                if (-25 != hudTimer)
                                                {
                                                    if (-26 == hudTimer)
                                                    {
                                                        showMessage(GameResources.getString((short) 281), (byte) 7, peekStackKind());
                                                        changeState((byte) 7, (byte) 114);
                                                        break;
                                                    }
                                                    showMessage(GameResources.getString((short) 281), (byte) 7, peekStackKind());
                                                    changeState((byte) 7, (byte) 114);
                                                    break;
                                                }
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, peekStackKind());
                                            changeState((byte) 7, (byte) 114);
                                            break;

                                        case 104:
                                            updateMenu();
                                            break;

                                        case 105:
                                            if (uploadPending)
                                            {
                                                if (2 < stateTicks)
                                                {
                                                    savePage(listIndex, selectedLevel);
                                                    uploadPending = false;
                                                    dirtyFlags |= 0x20;
                                                }
                                                else
                                                {
                                                    stateTicks++;
                                                }
                                            }
                                            break;

                                        case 108:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    if (0 < hudTimer)
                                                    {
                                                        showMessage(GameResources.getString((short) 166), (byte) 7, peekStackKind());
                                                    }
                                                    else
                                                    {
                                                        textBuffer.delete(0, textBuffer.length());
                                                        textBuffer.append(GameResources.getString((short) 167) + "~");
                                                        switch (hudTimer)
                                                        {
                                                            case -1041:
                                                                textBuffer.append(GameResources.getString((short) 179));
                                                                showMessage(textBuffer.toString(), (byte) 7, (byte) 113);
                                                                break;
                                                            case -19:
                                                                textBuffer.append(GameResources.getString((short) 195));
                                                                showMessage(textBuffer.toString(), (byte) 7, peekStackKind());
                                                                break;
                                                            case -18:
                                                                textBuffer.append(GameResources.getString((short) 194));
                                                                showMessage(textBuffer.toString(), (byte) 7, peekStackKind());
                                                                break;
                                                            case -17:
                                                                textBuffer.append(GameResources.getString((short) 192));
                                                                showMessage(textBuffer.toString(), (byte) 7, peekStackKind());
                                                                break;
                                                            case -11:
                                                                textBuffer.append(GameResources.getString((short) 173));
                                                                showMessage(textBuffer.toString(), (byte) 7, peekStackKind());
                                                                break;
                                                            case -10:
                                                                textBuffer.append(GameResources.getString((short) 172));
                                                                showMessage(textBuffer.toString(), (byte) 7, (byte) 113);
                                                                break;
                                                            default:
                                                                textBuffer.append(GameResources.getString((short) 182));
                                                                showMessage(textBuffer.toString(), (byte) 7, peekStackKind());
                                                                break;
                                                        }
                                                    }
                                                    changeState((byte) 7, (byte) 114);
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, peekStackKind());
                                            changeState((byte) 7, (byte) 114);
                                            break;

                                        case 112:
                                            pollDownload();
                                            break;

                                        case 121:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case -1:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 7, peekStackKind());
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 7, peekStackKind());
                                                            }
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 1:
                                                            scoreCount = (byte) Math.max(localRowCount, bestScore);
                                                            changeState((byte) 7, (byte) 120);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, peekStackKind());
                                            changeState((byte) 7, (byte) 114);
                                            break;

                                        case 124:
                                            if (uploadPending)
                                            {
                                                if (2 < stateTicks)
                                                {
                                                    if (4 == onlineRequest)
                                                    {
                                                        saveEntry(parseRank(getPuzzleById(listLevelIds[listIndex])), commentBuffer.toString(), menuCursor);
                                                    }
                                                    else
                                                    {
                                                        saveEntry(parseRank(getPuzzleById(listLevelIds[listIndex])), descLines[listIndex].toString(), menuCursor);
                                                    }
                                                    uploadPending = false;
                                                    dirtyFlags |= 0x20;
                                                }
                                                else
                                                {
                                                    stateTicks++;
                                                }
                                            }
                                            break;
                                    }
                                    break;

                                case 8:
                                    switch (subState)
                                    {
                                        case -37:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case -1072:
                                                            showMessage(GameResources.getString((short) 191), (byte) 8, (byte) -36);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -1008:
                                                            showMessage(GameResources.getString((short) 180), (byte) 8, (byte) -36);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -14:
                                                            showMessage(GameResources.getString((short) 187), (byte) 8, (byte) -36);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case 1:
                                                            if (credentialsChanged)
                                                            {
                                                                accountData[47] = (byte) writeString(password.toString(), accountData, 48);
                                                                accountData[30] = (byte) writeString(userName.toString(), accountData, 31);
                                                                GameResources.writeInt(accountId, accountData, 4);
                                                                Painter.saveRecord(accountData, "r", 3);
                                                                credentialsChanged = false;
                                                            }
                                                            offlineMode = false;
                                                            networkProgress = 50;
                                                            ratingsData = loadRatings(accountId);
                                                            scoreData = loadScores(accountId);
                                                            nickName.delete(0, nickName.length());
                                                            networkProgress = 100;
                                                            changeState((byte) 8, (byte) -15);
                                                            break;
                                                        default:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                            }
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;

                                        case -35:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (2 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case 0:
                                                            dateBuffer.delete(0, dateBuffer.length());
                                                            showMessage(GameResources.getString((short) 224), (byte) 8, (byte) -11);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case 1:
                                                            changeState((byte) 8, (byte) -24);
                                                            break;
                                                        default:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                            }
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;

                                        case -34:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case -17:
                                                            showMessage(GameResources.getString((short) 192), (byte) 8, (byte) -11);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -16:
                                                            showMessage(GameResources.getString((short) 189), (byte) 8, (byte) -11);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -1:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                            }
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case 1:
                                                            changeState((byte) 8, (byte) -16);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;

                                        case -33:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    if (1 == hudTimer)
                                                    {
                                                        if (credentialsChanged)
                                                        {
                                                            GameResources.writeInt(hardwareId, accountData, 8);
                                                            GameResources.writeInt(guestId, accountData, 0);
                                                            Painter.saveRecord(accountData, "r", 3);
                                                        }
                                                        offlineMode = true;
                                                        changeState((byte) 8, (byte) -15);
                                                    }
                                                    else
                                                    {
                                                        if (-25 == errorCode)
                                                        {
                                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                        }
                                                        else
                                                        {
                                                            showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                        }
                                                        changeState((byte) 8, (byte) -32);
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;

                                        case -30:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case -1072:
                                                            showMessage(GameResources.getString((short) 191), (byte) 8, (byte) -27);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -1059:
                                                            showMessage(GameResources.getString((short) 193), (byte) 8, (byte) -23);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -1055:
                                                            dateBuffer.delete(0, dateBuffer.length());
                                                            showMessage(GameResources.getString((short) 224), (byte) 8, (byte) -11);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -1008:
                                                            showMessage(GameResources.getString((short) 180), (byte) 8, (byte) -27);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -24:
                                                            showMessage(GameResources.getString((short) 190), (byte) 8, (byte) -24);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -16:
                                                            showMessage(GameResources.getString((short) 189), (byte) 8, (byte) -24);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -15:
                                                            showMessage(GameResources.getString((short) 188), (byte) 8, (byte) -25);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -14:
                                                            showMessage(GameResources.getString((short) 187), (byte) 8, (byte) -27);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -13:
                                                            showMessage(GameResources.getString((short) 186), (byte) 8, (byte) -24);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -12:
                                                            showMessage(GameResources.getString((short) 185), (byte) 8, (byte) -11);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case 1:
                                                            accountData[47] = (byte) writeString(password.toString(), accountData, 48);
                                                            accountData[30] = (byte) writeString(userName.toString(), accountData, 31);
                                                            accountData[12] = (byte) writeString(nickName.toString(), accountData, 13);
                                                            GameResources.writeInt(accountId, accountData, 4);
                                                            GameResources.writeInt(guestId, accountData, 0);
                                                            GameResources.writeInt(hardwareId, accountData, 8);
                                                            Painter.saveRecord(accountData, "r", 3);
                                                            password.delete(0, password.length());
                                                            userName.delete(0, userName.length());
                                                            nickName.delete(0, nickName.length());
                                                            dateBuffer.delete(0, dateBuffer.length());
                                                            offlineMode = false;
                                                            changeState((byte) 8, (byte) -29);
                                                            break;
                                                        default:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                            }
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;

                                        case -29:
                                        case -15:
                                            stateTicks++;
                                            if (30 <= stateTicks)
                                            {
                                                changeState((byte) 7, (byte) 100);
                                            }
                                            break;

                                        case -17:
                                            if (System.currentTimeMillis() - startMillis < 30000L)
                                            {
                                                if (0 != hudTimer)
                                                {
                                                    switch (hudTimer)
                                                    {
                                                        case -17:
                                                            changeState((byte) 8, (byte) -20);
                                                            break;
                                                        case -16:
                                                            showMessage(GameResources.getString((short) 189), (byte) 8, (byte) -12);
                                                            changeState((byte) 8, (byte) -32);
                                                            break;
                                                        case -15:
                                                            changeState((byte) 8, (byte) -14);
                                                            break;
                                                        case 1:
                                                            if (null != blankText && !blankText.equals(""))
                                                            {
                                                                if (credentialsChanged)
                                                                {
                                                                    accountData[47] = (byte) writeString(password.toString(), accountData, 48);
                                                                    accountData[30] = (byte) writeString(userName.toString(), accountData, 31);
                                                                    GameResources.writeInt(accountId, accountData, 4);
                                                                    Painter.saveRecord(accountData, "r", 3);
                                                                    credentialsChanged = false;
                                                                }
                                                                offlineMode = false;
                                                                networkProgress = 50;
                                                                if (storedAccountId != accountId)
                                                                {
                                                                    ratingsData = loadRatings(accountId);
                                                                    scoreData = loadScores(accountId);
                                                                }
                                                                loadList();
                                                                networkProgress = 75;
                                                                password.delete(0, password.length());
                                                                networkProgress = 100;
                                                                changeState((byte) 8, (byte) -15);
                                                                break;
                                                            }
                                                            changeState((byte) 8, (byte) -36);
                                                            break;
                                                        default:
                                                            switch (errorCode)
                                                            {
                                                                case -1061:
                                                                    changeState((byte) 8, (byte) -20);
                                                                    break;
                                                                case -1060:
                                                                    changeState((byte) 8, (byte) -14);
                                                                    break;
                                                                case -25:
                                                                    showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                                                    changeState((byte) 8, (byte) -32);
                                                                    break;
                                                                default:
                                                                    showMessage(GameResources.getString((short) 182), (byte) 8, (byte) -11);
                                                                    changeState((byte) 8, (byte) -32);
                                                                    break;
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 8, (byte) -11);
                                            changeState((byte) 8, (byte) -32);
                                            break;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            frameCounter++;
                        }
                        catch (Exception ex)
                        {
                        }

                        repaint();
                        serviceRepaints();

                        if ((frameCounter & 0xf) == 15)
                        {
                            System.gc();
                        }

                        System.currentTimeMillis();
                        // hold the frame rate at about 15 frames per second
                        while (System.currentTimeMillis() - Painter.frameStartTime < 66L)
                        {
                            try
                            {
                                Thread.sleep(20L);
                            }
                            catch (Exception ex)
                            {
                            }
                            Thread.yield();
                        }
                        continue;
                    }
                    Thread.sleep(100L);
                }
            }
            catch (Exception ex)
            {
            }
        }
        else if (Thread.currentThread() == loopThread)
        {
            while (workerRunning)
            {
                if (!paused)
                {
                    processCommand();
                }
            }
        }
        if (!running)
        {
            pqrsmidlet.instance.destroyApp(true);
            pqrsmidlet.instance.notifyDestroyed();
        }
    }


	/*
	 * Runs the per-frame game logic and the key handling for several menu screens on top of Painter.
	 * Each frame, updateAnimations advances the animation slots and lets UnitBattle update its units.
	 * It then moves a thrown projectile through moveState 2 to 7 and carries floating score texts
	 * through four stages: slide-in, pause, straight-line flight, and arrival, which adds their value
	 * to levelScore. Each key handler serves one screen, returns true when it consumed the key, and
	 * switches screens through changeState, always passing screenState first. dirtyFlags bits 0x1 and
	 * 0x20 are raised whenever something must be redrawn, and isSequenceDone reports when the
	 * projectile, the units and every score text have all finished.
	 */
	/** Advances each animation's frame and removes the ones that have finished playing from the list. */
	private static void compactSlots()
	{

		// Walks backwards so that shifting later slots down never skips a slot still to be
		// visited.
		for (int i = (frameTimer - 1); i > -1; --i)
		{
			if (0 > enemyX[i])
			{
				continue;
			}
			// A slot is removed once its frame reaches the last frame of its animation. For
			// example, with frameTimer 3, when slot 1 ends, slot 2 moves to 1, slot 2 is marked -1
			// and the count becomes 2.
			if ((GameResources.getAnimLength(enemyY[i]) - 1) <= enemyX[i])
			{
				if (63 > i)
				{
					int tailCount = (frameTimer - i - 1);
					System.arraycopy(enemyX, (i + 1), enemyX, i, tailCount);
					System.arraycopy(enemyY, (i + 1), enemyY, i, tailCount);
					System.arraycopy(enemyVx, (i + 1), enemyVx, i, tailCount);
					System.arraycopy(enemyVy, (i + 1), enemyVy, i, tailCount);
					System.arraycopy(enemyHp, (i + 1), enemyHp, i, tailCount);
				}
				enemyX[(frameTimer - 1)] = -1;
				--frameTimer;
			}
			else
			{
				++enemyX[i];
			}
		}
	}

	/** Advances the list scroll and moves the selection once the items reach their places */
	private static void updateMenu()
	{

		switch (cursorPos)
		{
		case 0x0:
			break;
		case 0x1:

			break;
		// Every item moves by columnCount each frame until item 2 reaches item 3's rest position.
		// All items then snap to rest and the selection moves back one, wrapping from 0 to the
		// last cell.
		case 0x2:
			for (int i = 0; i < currentPos.length; ++i)
			{
				currentPos[i] += columnCount;
			}
			if (currentPos[2] >= labelOffsets[3])
			{
				for (int i = 0; i < currentPos.length; ++i)
				{
					currentPos[i] = labelOffsets[i];
				}

				--menuCursor;
				if (0 > menuCursor)
				{
					menuCursor = (byte) (menuEntries.length - 1);
				}
				--scrollOffset;
				if (0 > scrollOffset)
				{
					scrollOffset = (byte) (menuEntries.length - 1);
				}
				cursorPos = 0;
			}
			break;
		// Mirrors the case above: items move the other way until item 2 reaches item 1's rest
		// position, and the selection advances with wraparound to 0.
		case 0x3:
			for (int i = 0; i < currentPos.length; ++i)
			{
				currentPos[i] -= columnCount;
			}
			if (currentPos[2] <= labelOffsets[1])
			{
				for (int i = 0; i < currentPos.length; ++i)
				{
					currentPos[i] = labelOffsets[i];
				}

				++menuCursor;
				if (menuEntries.length <= menuCursor)
				{
					menuCursor = 0;
				}
				++scrollOffset;
				if (menuEntries.length <= scrollOffset)
				{
					scrollOffset = 0;
				}
				cursorPos = 0;
			}
			break;
		default:
			break;
		}
	}

	private final void updateDropState()
	{
		switch (moveState)
		{
		// The launch point comes from centerX and centerY. stepCount is the straight-line
		// distance divided by (ratioToFixed(0, animSpeed)·3 + HALF), so the per-frame velocity is
		// distX/stepCount and distY/stepCount and both axes arrive on the same frame.
		case 2:
			// The throw starts
			dirZ = 5;
			curX = GameResources.fixedMultiply(centerX, GameResources.HALF);
			curY = centerY + GameResources.HALF;
			startTime = touchX;
			endTime = touchY;

			int distX = (startTime - curX);
			int distY = (endTime - curY);
			short stepCount = GameResources.fixedDivide(GameResources.fixedSqrt(GameResources.fixedMultiplyInt(distX, distX, (byte) 0x1)
					+ GameResources.fixedMultiplyInt(distY, distY, (byte) 0x1)),
					GameResources.fixedMultiply(GameResources.ratioToFixed(0, animSpeed), GameResources.toFixed(3)) +
					GameResources.HALF);
			resumeTime = GameResources.fixedDivide(distX, stepCount);
			totalTime = GameResources.fixedDivide(distY, stepCount);
			moveState = 3;
			--shotsLeft;
			dirtyFlags |= 0x1;

			Painter.playSound((byte) 2, false);
			return;
		case 3:
			// x advances only while it is short of the target in the direction of travel, and it
			// is clamped so it never overshoots.
			if ((0 < resumeTime) && (curX < startTime) ||
					(0 > resumeTime) && (curX > startTime))
			{
				curX += resumeTime;
				if ((0 < resumeTime) && (curX >= startTime) ||
						(0 > resumeTime) && (curX <= startTime))
				{
					curX = startTime;
				}
			}
			curY += totalTime;
			// The target is not reached yet
			if (curY > endTime)
			{
				break;
			}
			curX = startTime;
			curY = endTime;
			moveState = 4;
			break;
		case 4:
			Painter.playSound((byte) 3, false);

			// The order covers a dropSize square centred on the landing point. Horizontal speed is
			// then halved and vertical speed zeroed, so the following fall starts level.
			short dropSize = GameResources.ratioToFixed(0, 80);
			UnitBattle.pushArea((short) (curX - (dropSize >> 1)),
					(short) (curY - (dropSize >> 1)), dropSize, dropSize, animSpeed);
			moveState = 5;
			resumeTime >>= 1;
			totalTime = 0;
			return;
		case 5:
		case 6:
			curX += resumeTime;
			// Adds UnitBattle.gravity to vertical speed each frame until curY passes centerY
			// + ONE, which ends the sequence at state 7.
			totalTime += UnitBattle.gravity;
			curY += totalTime;
			if ((centerY + GameResources.ONE) < curY)
			{
				moveState = 7;
			}
			break;
		default:
			break;
		}
	}

	/** Updates the animations, units, projectile and score texts once per frame */
	private final void updateAnimations()
	{

		// Order matters: animations are advanced and compacted, units and the projectile are
		// updated, and the score texts are updated last.
		GameResources.advanceAnimFrame(bportalAnim);
		GameResources.advanceAnimFrame(cellY);
		GameResources.advanceAnimFrame(chemicalAnim);

		// Removes the animations that have ended
		compactSlots();

		UnitBattle.updateUnits();

		updateDropState();

		// Entries are visited from the last to the first so that removing one by shifting later
		// entries down leaves unvisited entries in place.
		int cellBase = ((entryCount - 1) * entryStride);
		int posBase = ((entryCount - 1) * gridStride);
		for (int entry = (entryCount - 1); entry > -1; --entry, cellBase -= entryStride, posBase -= gridStride)
		{
			switch (bufferCells[cellBase])
			{
			// Slide-in
			case 1:
				// Kinds 1 and 2 move x by +10 or -10 per frame and kind 3 moves y up by 10, each
				// until it reaches the stop value. The entry then enters the pause with its
				// counter reset.
				switch (bufferCells[cellBase + 2])
				{
				case 1:
					dictionaryIndex[posBase + 4] += 10;
					if (dictionaryIndex[posBase + 4] >= dictionaryIndex[posBase])
					{
						dictionaryIndex[posBase + 4] = dictionaryIndex[posBase];
						bufferCells[cellBase] = 2;
						bufferCells[cellBase + 3] = 0;
					}
					break;
				case 2:
					dictionaryIndex[posBase + 4] -= 10;
					if (dictionaryIndex[posBase + 4] <= dictionaryIndex[posBase])
					{
						dictionaryIndex[posBase + 4] = dictionaryIndex[posBase];
						bufferCells[cellBase] = 2;
						bufferCells[cellBase + 3] = 0;
					}
					break;
				case 3:
					dictionaryIndex[posBase + 5] -= 10;
					if (dictionaryIndex[posBase + 5] <= dictionaryIndex[posBase])
					{
						dictionaryIndex[posBase + 5] = dictionaryIndex[posBase];
						bufferCells[cellBase] = 2;
						bufferCells[cellBase + 3] = 0;
					}
					break;
				default:
					break;
				}
				break;
			// Pause, then work out the straight line to the target
			case 2:
				++bufferCells[cellBase + 3];
				// After 15 paused frames the text aims at x = screenWidth/3. The line uses only
				// integer steps: the major axis moves one pixel every step, and the minor axis
				// moves when the half-length-seeded accumulator overflows. For example, deltaX 30
				// and deltaY 10 make x major, and the accumulator goes 15, 25, 35→5, so y moves on
				// the third step.
				if (15 <= bufferCells[cellBase + 3])
				{
					int finishX = Painter.screenWidth / 3;
					short finishY = (short) ((Painter.screenHeight - areaHeight - tableValue(0, 4, (byte) 3)) >> 1);
					short deltaX = (short) (finishX - dictionaryIndex[posBase + 4]);
					short deltaY = (short) (finishY - dictionaryIndex[posBase + 5]);
					if (0 > deltaX)
					{

						deltaX = (short) -deltaX;
					}
					if (0 > deltaY)
					{
						deltaY = (short) -deltaY;
					}
					if (finishX >= dictionaryIndex[posBase + 4])
					{
						bufferCells[cellBase + 4] = 1;
						bufferCells[cellBase + 5] = 1;
					}
					else
					{
						bufferCells[cellBase + 4] = -1;
						bufferCells[cellBase + 5] = -1;
					}
					if (finishY >= dictionaryIndex[posBase + 5])
					{
						bufferCells[cellBase + 6] = 1;
						bufferCells[cellBase + 7] = 1;
					}
					else
					{
						bufferCells[cellBase + 6] = -1;
						bufferCells[cellBase + 7] = -1;
					}

					if (deltaX >= deltaY)
					{
						bufferCells[cellBase + 4] = 0;
						bufferCells[cellBase + 7] = 0;
						dictionaryIndex[posBase + 1] = deltaX;
						dictionaryIndex[posBase + 2] = (short) (deltaX / 2);
						dictionaryIndex[posBase + 3] = deltaY;
						dictionaryIndex[posBase + 6] = deltaX;
					}
					else
					{
						bufferCells[cellBase + 5] = 0;
						bufferCells[cellBase + 6] = 0;
						dictionaryIndex[posBase + 1] = deltaY;
						dictionaryIndex[posBase + 2] = (short) (deltaY / 2);
						dictionaryIndex[posBase + 3] = deltaX;
						dictionaryIndex[posBase + 6] = deltaY;
					}
					dictionaryIndex[posBase + 7] = 0;
					bufferCells[cellBase] = 3;

				}
				break;
			// Flight along the line, at most 10 steps per frame
			case 3:
				// At most 10 line steps are taken per frame. Since steps count from 0 to the step
				// total inclusive, the text travels major length + 1 steps.
				for (short step = 0; (dictionaryIndex[posBase + 7] <= dictionaryIndex[posBase + 6]) && (step < 10); ++step)
				{

					dictionaryIndex[posBase + 2] += dictionaryIndex[posBase + 3];
					if (dictionaryIndex[posBase + 2] >= dictionaryIndex[posBase + 1])
					{
						dictionaryIndex[posBase + 2] -= dictionaryIndex[posBase + 1];
						dictionaryIndex[posBase + 4] += bufferCells[cellBase + 4];
						dictionaryIndex[posBase + 5] += bufferCells[cellBase + 6];
					}
					dictionaryIndex[posBase + 4] += bufferCells[cellBase + 5];
					dictionaryIndex[posBase + 5] += bufferCells[cellBase + 7];
					dictionaryIndex[posBase + 7]++;
				}
				if (dictionaryIndex[posBase + 7] > dictionaryIndex[posBase + 6])
				{
					bufferCells[cellBase] = 4;
				}
				// A redraw is requested only once the text has reached or crossed originY.
				if (dictionaryIndex[posBase + 5] <= originY)
				{
					dirtyFlags |= 0x1;
				}
				break;
			// Arrival: the value is added and the entry is removed from the list
			case 4:
				byte delta = bufferCells[cellBase + 1];
				// The delta is applied on arrival. A positive delta plays sound 7 and a zero or
				// negative one plays sound 8.
				levelScore += delta;
				bufferCells[cellBase] = 0;

				if (0 < delta)
				{
					Painter.playSound((byte) 7, false);
				}
				else
				{
					Painter.playSound((byte) 8, false);
				}

				if (((bufferRows - 1) > entry))
				{
					int tailCount = (entryCount - entry - 1);
					System.arraycopy(bufferCells, (cellBase + entryStride), bufferCells, cellBase, (tailCount * entryStride));
					System.arraycopy(dictionaryIndex, (posBase + gridStride), dictionaryIndex, posBase, (tailCount * gridStride));
				}
				// After the shift, the last slot's state byte is cleared so that the scan below
				// does not count it.
				bufferCells[((entryCount - 1) * entryStride)] = 0;
				--entryCount;

				boolean anyLive = false;
				// finished is set only when no slot anywhere in the buffer is still in a live
				// state.
				for (int slotPos = 0; slotPos < bufferCells.length; slotPos += entryStride)
				{
					if (0 < bufferCells[slotPos])
					{
						anyLive = true;
						break;
					}
				}

				if (!anyLive)

				{
					finished = true;
				}
				dirtyFlags |= 0x1;
				break;
			default:
				break;
			}
		}
	}

	/** Plays an explosion effect
	  * @param kind 23 selects the chemical explosion effect
	  * @param gridX cell x
	  * @param gridY cell y */
	public final static void showSprite(byte kind, int gridX, int gridY)
	{
		Painter.playSound((byte) 9, false);

		// Kind 23 selects the chemical explosion sprite. Both sprites are centred on the cell
		// using the same half-size offsets.
		if (23 != kind)
		{
			queueEffect(coinCount, explosionSprite, (short) (originX + scaledOffset(gridX) - ((bulletCount - animStep) >> 1)),
					(short) (originY + scaledOffset(gridY) -
					((explosionMaxY - animDelay) >> 1)));
		}
		else
		{
			queueEffect(coinCount, chemExplosionSprite, (short) (originX + scaledOffset(gridX) -
					((bulletCount - animStep) >> 1)),
					(short) (originY + scaledOffset(gridY) -
					((explosionMaxY - animDelay) >> 1)));
		}
	}

	public final static void bumpTurnCounter()
	{
		// Raises the redraw bit so the changed counter is shown.
		++shotsLeft;
		dirtyFlags |= 1;

	}

	/** Adds a score text for the given kind; when the list is full the value is applied at once
	  * @param kind kind of event
	  * @param gridX cell x
	  * @param gridY cell y */
	public static final void queueMove(int kind, int gridX, int gridY)
	{
		// Kinds map to deltas as follows: 1→+2, 2→+1, 3→-2, 4→-1, 18 and 19→+4 with the combo
		// sprite at the cell, and 33→-2. Any other kind is ignored.
		int delta = 0;
		if (1 == kind)
		{
			delta = 2;
		}
		else if (2 == kind)
		{
			delta = 1;
		}
		else if (3 == kind)
		{
			delta = -2;
		}
		else if (4 == kind)
		{
			delta = -1;

		}
		else if ((18 == kind) || (19 == kind))
		{
			delta = 4;

			queueEffect(cellX, comboSprite, (short) (originX + scaledOffset(gridX)), (short) (originY + scaledOffset(gridY)));
		}
		else if (33 == kind)
		{
			delta = -2;
		}
		else
		{
			return;
		}
		// A new entry is appended only while fewer than bufferRows entries exist. Otherwise the
		// delta is applied at once.
		if (bufferRows > entryCount)
		{
			int cellBase = (entryCount * entryStride);
			int posBase = (entryCount * gridStride);

			bufferCells[cellBase] = 1;
			bufferCells[(cellBase + 1)] = (byte) delta;

			scratchBuffer.delete(0, scratchBuffer.length());
			// Non-negative deltas get an explicit '+', so a kind-1 entry reads "+2" and a kind-4
			// entry reads "-1". The width is measured for clamping.
			if (0 <= delta)
			{
				scratchBuffer.append('+');
			}
			scratchBuffer.append(delta);

			int textWidth = GameResources.textWidthPrefix(scratchBuffer.toString(), -1);

			// Cells at or beyond cellMaxY slide up from the bottom edge and stop fontHeight + 5
			// above it, with x kept inside 5-pixel side margins.
			if (UnitBattle.cellMaxY <= gridY)
			{
				bufferCells[(cellBase + 2)] = 3;

				dictionaryIndex[(posBase + 5)] = (short) (originY + areaHeight);
				dictionaryIndex[posBase] = (short) (dictionaryIndex[(posBase + 5)] - GameResources.getFontHeight() - 5);

				short x = (short) (originX + scaledOffset(gridX));
				if ((originX + 5) > x)
				{
					x = (short) (originX + 5);
				}
				if (((originX + areaWidth) - 5 - textWidth) < x)
				{
					x = (short) (originX + areaWidth - 5 - textWidth);
				}
				dictionaryIndex[(posBase + 4)] = x;
			}
			else
			{
				// Other cells slide in from the nearer side. The left half starts just off the
				// left edge and stops 5 pixels inside it. The right half starts at the right edge
				// and stops 5 pixels plus the text width inside it.
				if ((centerX >> 1) > gridX)
				{
					bufferCells[(cellBase + 2)] = 1;
					dictionaryIndex[(posBase + 4)] = (short) (originX - textWidth);
					dictionaryIndex[posBase] = (short) (originX + 5);
				}
				else
				{
					bufferCells[(cellBase + 2)] = 2;
					dictionaryIndex[(posBase + 4)] = (short) (originX + areaWidth);
					dictionaryIndex[posBase] = (short) (dictionaryIndex[(posBase + 4)] - textWidth - 5);
				}

				// y is clamped so that the whole line of text stays inside the area.
				short y = (short) (originY + scaledOffset(gridY));
				if (originY > y)
				{
					y = originY;
				}
				if (((originY + areaHeight) - GameResources.getFontHeight()) < y)
				{
					y = (short) (originY + areaHeight - GameResources.getFontHeight());
				}
				dictionaryIndex[(posBase + 5)] = y;
			}
			++entryCount;
			finished = false;
		}
		else
		{
			levelScore += delta;
			dirtyFlags |= 1;
		}
	}

	/** Whether the projectile, the units and the score texts have all finished
	  * @return <code>true</code> when all have finished, otherwise <code>false</code> */
	private final boolean isSequenceDone()
	{
		// All three must hold: the projectile has reached state 7, UnitBattle reports the battle
		// over, and no score text is still live.
		if (7 != moveState)
		{
			return false;
		}
		if (!UnitBattle.isBattleOver())
		{
			return false;
		}

		for (int j = 0; j < bufferCells.length; j += entryStride)
		{
			if (0 < bufferCells[j])
			{
				return false;
			}
		}
		// A true result also clears finished.
		finished = false;
		return true;
	}

	/** Key handling that moves the focus between two buttons
	  * @param action the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private final boolean handleConfirmKey(int action)
	{
		boolean handled = false;
		switch (action)
		{
		// Keys 2 and 1 move focus to button 1 and button 0. A sound plays only when focus actually
		// changes, but the key is consumed either way.
		case 2:
			if (0 == focusedButton)
			{
				focusedButton = 1;
				Painter.playSound((byte) 1, false);
			}
			handled = true;
			break;
		case 1:
			if (1 == focusedButton)
			{
				focusedButton = 0;
				Painter.playSound((byte) 1, false);
			}
			handled = true;
			break;
		case 512:
			Painter.playSound((byte) 3, false);
			changeState(screenState, actionArg);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/** Key handling for the menu screen
	  * @param keyType the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private final boolean handleMenuKey(int keyType)
	{
		boolean handled = false;
		switch (keyType)
		{
		// Keys 4 and 8 move the selection, wrapping over activeShortList.
		case 4:
			--menuCursor;
			if (0 > menuCursor)
			{
				menuCursor = (byte) (activeShortList.length - 1);
			}
			Painter.playSound((byte) 1, false);
			handled = true;
			break;
		case 8:
			++menuCursor;
			if (activeShortList.length <= menuCursor)
			{
				menuCursor = 0;
			}
			Painter.playSound((byte) 1, false);
			handled = true;
			break;
		case 1:
		case 2:
			switch (activeShortList[menuCursor])
			{
			// Language
			case 0:
				// Key 2 moves forward and key 1 moves backward through languageCodes with
				// wraparound. The change is applied immediately and marked for saving.
				if (2 == keyType)
				{
					++menuLanguageIndex;
					if (languageCodes.length <= menuLanguageIndex)
					{
						menuLanguageIndex = 0;
					}
				}
				else
				{
					--menuLanguageIndex;
					if (0 > menuLanguageIndex)
					{
						menuLanguageIndex = (byte) (languageCodes.length - 1);
					}
				}
				Painter.playSound((byte) 1, false);
				selectLanguage(menuLanguageIndex);
				dirty = true;
				dirtyFlags |= 0x20;
				handled = true;
				break;
			// Sound on/off
			case 26:
				// The sound cue plays only on the path that has just enabled sound.
				if (0 != saveData[1])
				{
					saveData[1] = 0;
					Painter.setSoundEnabled(false);
				}
				else
				{
					saveData[1] = 1;
					Painter.setSoundEnabled(true);
					Painter.playSound((byte) 2, false);
				}
				dirty = true;
				handled = true;
				break;
			default:
				break;
			}
			break;
		// Keys 16 and 256 on a difficulty item store the level and call changeState(3, 16). Other
		// items leave the key unhandled so the caller can try it.
		case 16:
		case 256:
			switch (activeShortList[menuCursor])
			{
			case 28:
				Painter.playSound((byte) 2, false);
				resetKind = 0;
				changeState((byte) 3, (byte) 16);
				handled = true;
				break;
			case 30:
				Painter.playSound((byte) 2, false);
				resetKind = 1;
				changeState((byte) 3, (byte) 16);
				handled = true;
				break;
			case 32:
				Painter.playSound((byte) 2, false);
				resetKind = 2;
				changeState((byte) 3, (byte) 16);
				handled = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	/** Key handling for paging through a text list
	  * @param action the key
	  * @param heldAction the value passed along with the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private static boolean handlePageKeys(int action, int heldAction)
	{
		boolean handled = false;
		// handleAction gets the first chance at every key.
		if ((handled = handleAction(action, heldAction)))
		{

		}
		else
		{
			switch (action)
			{
			case 1:
				// Keys 1 and 2 page backwards and forwards without wrapping. Both are reported
				// handled even at the first or last page.
				if (0 < direction)
				{
					Painter.playSound((byte) 1, false);
					--direction;
					layoutTextId(activeListItems[direction], (short) (Painter.screenWidth - 8), listHeight - 8);
					dirtyFlags |= 0x20;
				}
				handled = true;
				break;
			case 2:
				if (activeListItems.length > (direction + 1))
				{
					Painter.playSound((byte) 1, false);
					++direction;
					layoutTextId(activeListItems[direction], (short) (Painter.screenWidth - 8), listHeight - 8);
					dirtyFlags |= 0x20;
				}
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled;
	}

	/** Key handling for the scrolling list screen
	  * @param action the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private final boolean handlePauseKey(int action)
	{
		boolean handled = false;
		// Until stateTicks reaches 3, every key is reported handled and nothing else happens.
		if (3 > stateTicks)
		{
			return true;
		}
		switch (action)
		{
		case 1:
			moveMenuLeft();
			handled = true;
			break;
		case 2:
			moveMenuRight();
			handled = true;
			break;
		case 16:
		case 256:
			Painter.playSound((byte) 2, false);
			// The selected item is not run while the list is scrolling
			if (0 == cursorPos)
			{
				handled = executeMenuItem(menuEntries[menuCursor]);
			}
			else
			{
				handled = true;
			}
			break;

		case 512:
			Painter.playSound((byte) 3, false);
			changeState(screenState, (byte) 21);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/** Key handling for the settings menu; changed settings are saved on leaving
	  * @param action the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private final boolean handleAction(int action)
	{
		boolean handled = false;
		if ((handled = handleMenuKey(action)))
		{
		}
		else if (((512 == action) || (((16 == action) || (256 == action)) && (10 == activeShortList[menuCursor]))))
		{
			Painter.playSound((byte) 3, false);
			if (dirty)
			{
				Painter.saveRecord(saveData, "r", 0);
				dirty = false;
			}
			changeState(screenState, (byte) 22);
			handled = true;
		}
		return handled;
	}

	/** Key handling for the text list screen; the back key returns to the previous screen
	  * @param action the key
	  * @param heldAction the value passed along with the key
	  * @return <code>true</code> when the key was handled, otherwise <code>false</code> */
	private final boolean handleTextScreenKey(int action, int heldAction)
	{
		boolean handled = false;
		// The paging keys are tried first, and only key 512 is handled here.
		if ((handled = handlePageKeys(action, heldAction)))
		{
		}
		else
		{

			switch (action)
			{
			case 512:
				Painter.playSound((byte) 3, false);
				changeState(screenState, (byte) 22);
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled;
	}


	/*
	 * Turns key input and command codes into changes of game state, with all of that state held in
	 * static and instance fields. handleGameKey moves a fixed-point position in quarter steps that speed
	 * up while a key is held, keeps it inside 0..centerX and 0..centerY, and sets bits in dirtyFlags
	 * when it nears the area edges. executeMenuItem maps a command byte to a changeState call, and
	 * pushes the current list position first where a later peekStackKind must return to it. The
	 * remaining helpers step the list selection (menuCursor and scrollOffset) or the five-column
	 * grid cursor (selectedLevel, collisionFlag and pageStart), and most of them play sound 1.
	 */
	/**
	 * action is a fresh press and moves the position one quarter at once, resetting the hold count; heldAction
	 * is the held key and adds a step that grows with moveCount.
	 */
	private final boolean handleGameKey(int action, int heldAction) {
		boolean isHandled = false;
		int oldTouchY = touchY;
		int oldTouchX = touchX;
		switch (moveState) {
			case 0:
				if (action == 1 || action == 2 || action == 4 || action == 8) {
					moveCount = 0;
					switch (action) {
						case 1:
							touchX -= GameResources.QUARTER;
							break;
						case 2:
							touchX += GameResources.QUARTER;
							break;
						case 4:
							touchY -= GameResources.QUARTER;
							break;
						case 8:
							touchY += GameResources.QUARTER;
							break;
						default:
							break;
					}
					isHandled = true;
				}
				// a held key speeds up the longer it is held
				int heldStep = 0;
				// moveCount is read before it is incremented, so steps run 0 for the first four
				// held calls, QUARTER while it is 4 or 5, HALF from 6 to 10, then ONE.
				if (moveCount > 10) {
					heldStep = GameResources.ONE;
				} else {
					if (moveCount > 5) {
						heldStep = GameResources.HALF;
					} else {
						if (moveCount > 3) {
							heldStep = GameResources.QUARTER;
						}
					}
				}
				switch (heldAction) {
					case 1:
						touchX -= heldStep;
						break;
					case 2:
						touchX += heldStep;
						break;
					case 4:
						touchY -= heldStep;
						break;
					case 8:
						touchY += heldStep;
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
				// Fire only starts the swing when shotsLeft is positive; it begins at 0 and rises
				// by 5 per call.
				if (action == 16) {
					if (0 < shotsLeft) {
						moveState = 1;
						animSpeed = 0;
						dirZ = 5;
						replayAvailable = false;
						isHandled = true;
						break;
					}
				}
				break;
			case 1:
				// Any fresh key press, or a held value of -1, ends the swing with state 2.
				if (-1 != action) {
					moveState = 2;
					isHandled = true;
					break;
				}
				switch (heldAction) {
					case -1:
						moveState = 2;
						break;
					case 16:
						moveState = 1;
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
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				if (action == 1 || action == 2 || action == 4 || action == 8 || 16 == action) {
					isHandled = true;
					break;
				}
				break;
			default:
				break;
		}
		// flag the areas that need redrawing when the position leaves the visible bounds
		int dragH = tableValue(5, 0, (byte) 3) >> 1;
		// originY cancels on both sides, so this is true when the scaled y offset of the new or
		// old position is below half of tableValue(5, 0, 3).
		if (originY > originY + scaledOffset(touchY) - dragH
				|| originY > originY + scaledOffset(oldTouchY) - dragH) {
			dirtyFlags = (byte) (dirtyFlags | 1);
		}
		int newX = originX + scaledOffset(touchX);
		int oldX = originX + scaledOffset(oldTouchX);
		short edgeMargin = tableValue(4, 0, (byte) 2);
		// The old position is tested as well as the new one, so leaving the edge margin also sets
		// bit 32, not only entering it.
		if (originX > newX - edgeMargin || originX + areaWidth - edgeMargin < newX
				|| originX > oldX - edgeMargin
				|| originX + areaWidth - edgeMargin < oldX) {
			dirtyFlags |= 32;
		}
		return isHandled;
	}

	/**
	 * Returns true for every listed code, including 41, which changes nothing; unlisted codes such
	 * as 21 to 28 and 47 return false and leave the state as it was.
	 */
	private final boolean executeMenuItem(byte command) {
		boolean isHandled = false;
		byte countSixteen = 0;
		byte countSeventeen = 0;
		switch (command) {
			case 0:
				switch (phase) {
					case 2:
					case 4:
						loadStoredLevel("d", currentSlot);
						break;
					case 3:
						showSlot(currentSlot);
						break;
					default:
						break;
				}
				changeState((byte) 4, (byte) 20);
				isHandled = true;
				break;
			case 1:
				// Moves to the next slot only when currentSlot is below 40 and that slot is not
				// yet filled; either way the command counts as handled.
				if (40 > currentSlot && !isSlotFilled(currentSlot + 1)) {
					selectLevel((byte) 0, (byte) (currentSlot + 1), levelTileX(currentSlot + 1),
							levelTileY(currentSlot + 1));
					changeState((byte) 4, (byte) 20);
				}
				isHandled = true;
				break;
			case 2:
				if (22 == subState) {
					showConfirm((byte) 3, (byte) 10);
					changeState(screenState, (byte) 31);
				} else {
					// Slot records sit 41 bytes apart in levelData, and the int at the start of
					// the record is looked up in ratingsData to choose state 29 or state 10.
					if (24 == subState && 2 == phase
							&& false == containsEntry(ratingsData, GameResources
									.readInt(levelData, currentSlot * 41))) {
						changeState((byte) 4, (byte) 29);
					} else {
						changeState((byte) 3, (byte) 10);
					}
				}
				isHandled = true;
				break;
			case 3:
				changeState(screenState, (byte) 21);
				isHandled = true;
				break;
			case 4:
				switch (phase) {
					case 0:
						changeState((byte) 3, (byte) 11);
						break;
					case 1:
						changeState((byte) 3, (byte) 17);
						break;
					case 2:
						if (false == containsEntry(ratingsData, GameResources
								.readInt(levelData, currentSlot * 41))) {
							changeState((byte) 4, (byte) 29);
						} else {
							changeState((byte) 3, (byte) 18);
						}
						break;
					case 4:
						changeState((byte) 7, peekStackKind());
						break;
					default:
						break;
				}
				isHandled = true;
				break;
			case 5:
				// The list position is saved here so that a later peekStackKind, as used by
				// commands 12 and 48, can return to this screen.
				pushMenu(subState, menuCursor, scrollOffset);
				changeState(screenState, (byte) 25);
				isHandled = true;
				break;
			case 6:
				pushMenu(subState, menuCursor, scrollOffset);
				changeState(screenState, (byte) 26);
				isHandled = true;
				break;
			case 7:
				if (24 == subState) {
					loadTheme(savedTheme);
				}
				changeState(screenState, (byte) 27);
				isHandled = true;
				break;
			case 8:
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
					pushMenu(subState, menuCursor, scrollOffset);
					showMessage(GameResources.getString((short) 145), (byte) 6,
							peekStackKind());
					changeState((byte) 6, (byte) 81);
				} else {
					changeState((byte) 6, (byte) 75);
				}
				isHandled = true;
				break;
			case 9:
				changeState((byte) 6, (byte) 63);
				isHandled = true;
				break;
			case 10:
				changeState((byte) 6, (byte) 62);
				isHandled = true;
				break;
			case 11:
				changeState((byte) 6, (byte) 65);
				// These counters are reset only after changeState has already run for state 65.
				editorFlags = 0;
				count = 1;
				testScore = 0;
				pieceCount = 0;
				editorChanged = false;
				isHandled = true;
				break;
			case 12:
				if (openedFromOnline) {
					openedFromOnline = false;
					changeState((byte) 7, peekStackKind());
				} else {
					changeState((byte) 3, (byte) 10);
				}
				isHandled = true;
				break;
			case 13:
				changeState((byte) 6, (byte) 70);
				isHandled = true;
				break;
			case 14:
				changeState((byte) 6, (byte) 75);
				isHandled = true;
				break;
			case 15:
				changeState((byte) 6, (byte) 65);
				isHandled = true;
				break;
			case 16:
				if (true == editorChanged) {
					changeState((byte) 6, (byte) 82);
				} else {
					changeState((byte) 6, (byte) 61);
				}
				isHandled = true;
				break;
			case 17:
				changeState((byte) 6, (byte) 69);
				isHandled = true;
				break;
			case 18:
				changeState((byte) 6, (byte) 67);
				isHandled = true;
				break;
			case 19:
				changeState((byte) 6, (byte) 75);
				isHandled = true;
				break;
			case 20:
				changeState((byte) 6, (byte) 79);
				isHandled = true;
				break;
			case 29:
				changeState((byte) 7, (byte) 101);
				isHandled = true;
				break;
			case 30:
				changeState((byte) 7, (byte) 115);
				isHandled = true;
				break;
			case 31:
				changeState((byte) 7, (byte) 118);
				isHandled = true;
				break;
			case 32:
				changeState((byte) 7, (byte) 120);
				isHandled = true;
				break;
			case 33:
				onlineRequest = 3;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case 34:
				onlineRequest = 0;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case 35:
				onlineRequest = 1;
				changeState((byte) 7, (byte) 102);
				isHandled = true;
				break;
			case 36:
				changeState((byte) 7, (byte) 122);
				isHandled = true;
				break;
			case 37:
				changeState((byte) 7, (byte) 123);
				isHandled = true;
				break;
			case 38:
				changeState((byte) 7, (byte) 116);
				isHandled = true;
				break;
			case 39:
				changeState((byte) 7, (byte) 117);
				isHandled = true;
				break;
			case 40:
				changeState((byte) 7, (byte) 119);
				isHandled = true;
				break;
			case 41:
				isHandled = true;
				break;
			case 42:
				changeState((byte) 7, (byte) 107);
				isHandled = true;
				break;
			case 43:
				changeState((byte) 7, (byte) 105);
				isHandled = true;
				break;
			case 44:
				// hiLevels and hiFlags at listIndex become the two coordinate arguments of the
				// selection.
				selectLevel((byte) 3, listIndex, hiLevels[listIndex], hiFlags[listIndex]);
				changeState((byte) 4, (byte) 20);
				isHandled = true;
				break;
			case 45:
				changeState((byte) 7, (byte) 103);
				isHandled = true;
				break;
			case 46:
				if (22 == subState) {
					showConfirm((byte) 7, (byte) 104);
					changeState((byte) 4, (byte) 31);
				} else {
					// When offlineMode is true, the ratingsData check is skipped and state 104 is always
					// chosen.
					if (!offlineMode && false == containsEntry(ratingsData, listLevelIds[listIndex])) {
						changeState((byte) 7, (byte) 111);
					} else {
						changeState((byte) 7, (byte) 104);
					}
				}
				isHandled = true;
				break;
			case 48:
				if (22 == subState) {
					showConfirm((byte) 7, peekStackKind());
					changeState((byte) 4, (byte) 31);
				} else {
					changeState((byte) 7, peekStackKind());
				}
				isHandled = true;
				break;
			case 49:
				pushMenu(subState, menuCursor, scrollOffset);
				changeState((byte) 7, (byte) 126);
				isHandled = true;
				break;
			case 50:
				changeState((byte) 8, (byte) -12);
				isHandled = true;
				break;
			case 51:
				changeState((byte) 8, (byte) -21);
				isHandled = true;
				break;
			case 52:
				changeState((byte) 8, (byte) -33);
				isHandled = true;
				break;
			default:
				break;
		}
		return isHandled;
	}

	private static void moveMenuRight() {
		// cursorPos is set, and the sound played, only when it is 0, so a repeat call while it is
		// non-zero does nothing.
		if (0 == cursorPos) {
			cursorPos = 3;
			Painter.playSound((byte) 1, false);
		}
	}

	private static void moveMenuLeft() {
		if (0 == cursorPos) {
			cursorPos = 2;
			Painter.playSound((byte) 1, false);
		}
	}

	/**
	 * listRowsShown acts as the number of visible rows: with listRowsShown 4 and scrollOffset 0, moving
	 * from 3 to 4 gives 4 >= 4, so scrollOffset becomes 1; past the last cell it wraps to 0 and
	 * resets the scroll.
	 */
	private static void moveMenuDown() {
		if (menuEntries.length - 1 > menuCursor) {
			menuCursor = (byte) (menuCursor + 1);
			if (menuCursor >= scrollOffset + listRowsShown) {
				scrollOffset = (byte) (menuCursor - listRowsShown + 1);
			}
		} else {
			menuCursor = 0;
			scrollOffset = 0;
		}
		Painter.playSound((byte) 1, false);
	}

	private static void moveMenuUp() {
		if (0 < menuCursor) {
			menuCursor = (byte) (menuCursor - 1);
			if (menuCursor < scrollOffset) {
				scrollOffset = menuCursor;
			}
		} else {
			// Wrapping to the last cell scrolls so that it is the bottom visible row: with 10
			// cells and listRowsShown 4, the selection is 9 and scrollOffset is 6, while a 3-cell list
			// gives -1, which is clamped to 0.
			menuCursor = (byte) (menuEntries.length - 1);
			scrollOffset = (byte) (menuCursor - listRowsShown + 1);
			if (0 > scrollOffset) {
				scrollOffset = 0;
			}
		}
		Painter.playSound((byte) 1, false);
	}

	/**
	 * Wraps over cellCodes instead of menuEntries, with no scrolling and no sound.
	 */
	private static void moveChoiceDown() {
		if (cellCodes.length - 1 > menuCursor) {
			menuCursor = (byte) (menuCursor + 1);
		} else {
			menuCursor = 0;
		}
	}

	private static void moveChoiceUp() {
		if (0 < menuCursor) {
			menuCursor = (byte) (menuCursor - 1);
		} else {
			menuCursor = (byte) (cellCodes.length - 1);
		}
	}

	private static void resetCursor() {
		// Puts the grid cursor on the first cell of the first row and shows the first page.
		selectedLevel = 0;
		collisionFlag = 0;
		pageStart = 0;
	}

	// moves the cursor in a grid five cells wide, wrapping within a row
	private final boolean handleLevelListKey(int key) {
		switch (key) {
			case 1:
				// Left wraps inside the row: cell 5, which is column 0, becomes cell 9.
				if (0 < selectedLevel % 5) {
					selectedLevel = (byte) (selectedLevel - 1);
				} else {
					selectedLevel = (byte) (selectedLevel + 4);
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 2:
				if (4 > selectedLevel % 5) {
					selectedLevel = (byte) (selectedLevel + 1);
				} else {
					selectedLevel = (byte) (selectedLevel - 4);
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 4:
				if (5 <= selectedLevel) {
					selectedLevel = (byte) (selectedLevel - 5);
					// collisionFlag follows the row of selectedLevel, and pageStart is the first
					// visible row of a five-row window.
					collisionFlag = (byte) (collisionFlag - 1);
				}
				if (pageStart > collisionFlag) {
					pageStart = collisionFlag;
				}
				Painter.playSound((byte) 1, false);
				return true;
			case 8:
				// Down stops at row slotGridRows - 1; reaching row 5 while pageStart is 0 sets
				// pageStart to 1 so that row stays visible.
				if (slotGridRows - 1 > collisionFlag) {
					selectedLevel = (byte) (selectedLevel + 5);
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


	/*
	 * Runs the game's startup one slice at a time and chooses its language. loadStage is called
	 * repeatedly, and each call does the step selected by loadProgress: sprite tables and images,
	 * layout metrics, saved records, sounds, strings or score tables. It then moves loadProgress on by
	 * 5, so later stages depend on values set by earlier ones; stage 60, for example, reads animDelay
	 * and lineSpacing set in stage 5. Stage 20 reads or rebuilds the saved state through fillState,
	 * then resolves a language through loadLanguages, selectLocale and detectLocale from the
	 * "Languages" and "Force-Locale" application properties and the device locale. startGame starts
	 * the game thread once and only calls showNotify after that, until resetFlags clears
	 * isInitialized.
	 */
	// Performs one loading step per call; loadProgress advances by 5 up to 100.
	private final void loadStage()
	{
		// An exception skips the increment at the end of the try, so the failed stage runs again
		// on the next call.
		try {
		System.gc();

		switch (loadProgress)
		{
			case 0:{
				// spr.dat layout: a count of sets, then for each set a frame count followed by
				// four bytes per frame; the bytes 1, 2 then eight values give one set of two
				// frames stored as eight shorts.
				byte[] sprData;byte setCount;
		if ((sprData = GameResources.readResource("spr.dat")) == null)
			setCount = 0;
		else
		{
			int p = 0;
			setCount = sprData[p++];		spriteFrames = new short[setCount][];
			for (byte i = 0; i < setCount; i++)
			{
				byte frames = sprData[p++];
				spriteFrames[i] = new short[frames << 2];
				// x always equals j * 4, so frame 1 is written at indices 4 to 7.
				for (int j = 0, x = j << 2; j < frames; j++, x = j << 2)
				{
					// Masking with 0xFF keeps byte values 128 to 255 positive instead of
					// sign-extending them.
					spriteFrames[i][x] = (short) (sprData[p++] & 0xFF);
					spriteFrames[i][x + 1] = (short) (sprData[p++] & 0xFF);
					spriteFrames[i][x + 2] = (short) (sprData[p++] & 0xFF);
					spriteFrames[i][x + 3] = (short) (sprData[p++] & 0xFF);

				}
			}
		}
		// Indices 0 to 8 are filled across stages 0 and 5, so spr.dat must declare at least nine
		// sets.
		spriteImages = new Image[setCount];
		spriteImages[0] = Image.createImage("/spriteset01.png");
		spriteImages[1] = Image.createImage("/spriteset05.png");
        spriteImages[2] = Image.createImage("/blocks.png");
        spriteImages[3] = Image.createImage("/spriteset10.png");
        break;

			}
			case 5:{
				spriteImages[4] = Image.createImage("/spriteset13.png");
		        spriteImages[5] = Image.createImage("/shotpower.png");
		        spriteImages[6] = Image.createImage("/spriteset27.png");
		        spriteImages[7] = Image.createImage("/spriteset28.png");
		        spriteImages[8] = Image.createImage("/spriteset29.png");
		        // Metrics cached once from the lookup table; animStep and animDelay later scale
		        // the play area, and lineSpacing feeds the list layout in stages 60 and 75.
		        animStep = (byte)tableValue(2, 0, (byte)2);animDelay = (byte)tableValue(2, 0, (byte)3);gridCellWidth = (byte)tableValue(0, 5, (byte)2);gridCellHeight = (byte)tableValue(0, 5, (byte)3);lineSpacing = (byte)tableValue(6, 11, (byte)3);
		        break;
		    }
			case 10:{
				selectedIndex = -1;
		        loadTheme((byte)0);
		        iconBytes = GameResources.readResource("lvl.dat");
			break;}
			case 15:{
				// If centerX converts back to 12 and animStep is 16, areaWidth is 192.
				areaWidth = (short)(GameResources.fixedToInt(centerX) * animStep);
		        areaHeight = (short)(GameResources.fixedToInt(centerY) * animDelay);
		        // Subtraction binds before the shift, so with a 240-pixel screen and a 192-pixel
		        // area the horizontal origin is 48 >> 1 = 24; originY keeps the area flush with
		        // the bottom edge.
		        originX = (short)(Painter.screenWidth - areaWidth >> 1);
		        originY = (short)(Painter.screenHeight - areaHeight);
		        Painter.images = new Image[1];
		        Painter.images[0] = Image.createImage(Painter.screenWidth, areaHeight);
		        // Sets dirty bit 0x20 after the new off-screen image is created.
		        dirtyFlags |= 0x20;
		        break;
			}
			case 20:{
				short savedStateValid;
				random = new Random();
                // Raises the volume one step at a time until it is at least 40.
                while (40 > Painter.volume)
                    Painter.increaseVolume();
                saveData = Painter.readRecord("r", 0);
                // A missing record, or one whose marker is not 6, is treated as stale: records 1
                // to 3 are deleted and a fresh 88-byte state is built, and savedStateValid = 0 makes the
                // language resolve from properties instead of byte 2.
                if (null == saveData || 6 != saveData[0])
                {
                    if (null != saveData)
                    {
                        Painter.deleteRecord("r", 1);
                        Painter.deleteRecord("r", 2);
                        Painter.deleteRecord("r", 3);
                    }
                    saveData = null;
                    saveData = new byte[88];
                    fillState(saveData);
                    savedStateValid = 0;
                }
                else
                    savedStateValid = 1;
                loadLanguages();
                // A saved index other than -1 comes back unchanged from selectLocale, except that
                // a single configured language always yields 0.
                languageIndex = (byte)(savedStateValid != 0 ? selectLocale(languageCodes, saveData[2]) : selectLocale(languageCodes, -1));

				// Sixteen sheet slots are reserved; eleven sheets are loaded below.
				GameResources.initImageSheets((short)16);
				explosionSprite = GameResources.loadImageSheet("explosion.spr");

				captureSound            = GameResources.loadImageSheet("spring.spr");
				bombTimerSprite           = GameResources.loadImageSheet("bomb_timer.spr");
				chemExplosionSprite       = GameResources.loadImageSheet("chem_explosion.spr");
				breakSound            = GameResources.loadImageSheet("ghost.spr");
				comboSprite           = GameResources.loadImageSheet("combo.spr");
				hitSound              = GameResources.loadImageSheet("ice.spr");

				pressedFrame              = GameResources.loadImageSheet("sparks.spr");
				bportalSprite              = GameResources.loadImageSheet("bportal.spr");
				rportalSprite		 	   = GameResources.loadImageSheet("rportal.spr");
				chemicalSprite 	= GameResources.loadImageSheet("chemical.spr");

		        bulletCount = 0;
		        explosionMaxY = 0;

		        // Finds the largest width and height over all explosion frames and stores them in
		        // bulletCount and explosionMaxY.
		        for (short i = 0; i < GameResources.getFrameCount(explosionSprite); i++)
		        {
		            if (GameResources.getFrameWidth(explosionSprite, i) > bulletCount)
		                bulletCount = GameResources.getFrameWidth(explosionSprite, i);

		            if (GameResources.getFrameHeight(explosionSprite, i) > explosionMaxY)
		                explosionMaxY = GameResources.getFrameHeight(explosionSprite, i);
		        }

		        break;
			}
			case 25:{
				// Ten animation slots are reserved for the nine animations loaded here.
				GameResources.initAnimSlots((byte)10);

				coinCount		 		 = GameResources.loadAnimation("explosion_anim.ani");
				levelId             = GameResources.loadAnimation("bomb_timer_anim.ani");
				captureEffect               = GameResources.loadAnimation("spring_anim.ani");
				chemicalAnim 		 = GameResources.loadAnimation("chemical_anim.ani");
				breakEffect         	     = GameResources.loadAnimation("ghost_anim.ani");
				cellX           = GameResources.loadAnimation("combo_anim.ani");
				hitEffect                = GameResources.loadAnimation("ice_anim.ani");
				cellY                = GameResources.loadAnimation("sparks_anim.ani");
				bportalAnim 		 = GameResources.loadAnimation("bportal_anim.ani");
		        break;
			}
			case 30:{
				short frameW = 0;
        short frameH = 0;

        // Same maximum-size scan over the bportal frames; the results are narrowed to bytes.
        for (short i = 0; i < GameResources.getFrameCount(bportalSprite); i++)
        {
            if (GameResources.getFrameWidth(bportalSprite, i) > frameW)
                frameW = GameResources.getFrameWidth(bportalSprite, i);

            if (GameResources.getFrameHeight(bportalSprite, i) > frameH)
                frameH = GameResources.getFrameHeight(bportalSprite, i);
        }

        markWidth = (byte)frameW;
        markHeight = (byte)frameH;
				break;
			}
			case 35: {
				enemyX = new short[64];
	            enemyY = new short[64];
	            enemyVx = new short[64];
	            enemyVy = new short[64];
	            enemyHp = new short[64];

	            for (short i = 0; i < 64; i++) {
	                enemyX[i] = -1;
	            }
			break;}
			case 40:{
				scratchBuffer = new StringBuffer(200);
		        compareBuffer = new StringBuffer(200 * 3);

		        Painter.allocateSoundSlots(10);

		        // Sound state follows byte 1 of the saved state, which fillState sets to 1 for a
		        // new save.
		        if (1 == saveData[1])
		            Painter.setSoundEnabled(true);
		        else
		            Painter.setSoundEnabled(false);
            	break;
            }

			case 45:{
				// Records 1 to 4 fall back to zero-filled arrays of fixed size; accountId is
				// read from bytes 4 onward of record 3 only when that record exists, and stays 0
				// otherwise.
				itemData = Painter.readRecord("r", 1);
			if (null == itemData)
				itemData = new byte[1200];

			levelData = Painter.readRecord("r", 2);
			if (null == levelData)
				levelData = new byte[2050];

			accountData = Painter.readRecord("r", 3);
			if (null == accountData)
				accountData = new byte[117];
			else
				accountId = GameResources.readInt(accountData, 4);

			ratingsData = loadRatings(accountId);
			scoreData = loadScores(accountId);

			menuData = Painter.readRecord("r", 4);
			if (null == menuData)
				menuData = new byte[420];
			break;
			}
			case 50:{
				bufferCells = new byte[bufferRows * entryStride];
		        dictionaryIndex = new short[bufferRows * gridStride];

		        break;
			}
			case 55:{
				iconImage = Image.createImage("/iugo.png");

		        Math.max(tableValue(7, 0, (byte)2) + tableValue(7, 1, (byte)2) + tableValue(7, 2, (byte)2) + tableValue(7, 3, (byte)2),
		                              tableValue(7, 0, (byte)2) + tableValue(7, 4, (byte)2) + tableValue(7, 1, (byte)2) + tableValue(7, 5, (byte)2));

		        break;
			}
			case 60:
			{

				// With animDelay 16 on a 320-pixel screen, bottomY is 320 - 80 / 2 = 280.
				hudLeft = (short)(GameResources.getFontHeight() + 2);
		              bottomY = (short)(Painter.screenHeight - (animDelay * 5) / 2);
		              listTop = (short)(hudLeft + lineSpacing);
		              listHeight = (short)(bottomY - listTop);
		              barHeight = (short)(Painter.screenHeight >> 1);
		              hudMargin = 7;
		              footerOffset = (short)((barHeight >> 1) - (GameResources.getFontHeight() + tableValue(3, 0, (byte)3) / 2) + hudMargin);
		              // buttonGap is one third of the width and columnCount is that gap divided by
		              // 3, rounded up; a 240-pixel width gives 80 and then 27.
		              columnCount = (short)((buttonGap = (short)(Painter.screenWidth / 3)) / 3);
		              if (0 < buttonGap % 3)
		              {
		                  columnCount++;
		              }

                    labelOffsets = new short[5];
                    currentPos = new short[5];
                    // Five positions one buttonGap apart, starting two gaps left of centre, so the
                    // middle one sits at halfWidth; halfWidth 120 and gap 80 give -40, 40, 120,
                    // 200 and 280.
                    short labelX = (short)(Painter.halfWidth - (buttonGap << 1));

                    for (byte i = 0; i < 5; i++)
                    {
                        labelOffsets[i] = labelX;
                        currentPos[i] = labelX;
                        labelX += buttonGap;
                    }

                  listRowSpacing = (byte)Math.max(tableValue(3, 0, (byte)3), tableValue(4, 3, (byte)3) << 1);
                  // listRowsShown counts the whole rows of listRowSpacing that fit in listHeight, and
                  // listTopPadding is half the leftover; height 200 and spacing 30 give 6 rows and (200 -
                  // 180) / 2 = 10.
                  listRowsShown = (byte)(listHeight / listRowSpacing);
                  listTopPadding = (byte)((listHeight - listRowsShown * listRowSpacing) >> 1);

                  levelGridRows = countUnlockedRows();
                  slotGridRows = 10;

                  if (2 == ((saveData[ 5 ]) & 2))
                      drawMode = 4;
                  else
                      drawMode = 2;

                  rowHeight = (byte)(Math.max(GameResources.getFontHeight(), tableValue(6, 9, (byte)3)) + 4);
                  // visibleRows is the number of rowHeight rows between the header and bottomY;
                  // scoreRows starts at half of that and drops by one if twice its value plus
                  // lineSpacing would exceed listHeight.
                  scoreRows = (byte)((visibleRows = (byte)((bottomY - hudLeft - lineSpacing) / rowHeight)) >> 1);

                  if (listHeight < (scoreRows << 1) + lineSpacing)
                      scoreRows--;
			break;
			}
			case 65:{
				levelBuffer = new byte[ 400 ];
				break;
			}
			case 70:{
				// The language is applied only if the string file loads; selectLanguage(0) is the
				// fallback for a negative index or a rejected one, and languageIndex always ends
				// with the value it had before these calls.
				if (GameResources.loadStrings("pqrs.loc"))
				{
					byte previousLanguage = languageIndex;

					if (0 > languageIndex || !selectLanguage(languageIndex))
						selectLanguage((byte)0);

					if (previousLanguage != languageIndex)
					{
						languageIndex = previousLanguage;
					}
				}
            	break;
			}
			case 75:{
				// The text area is as wide as the screen minus one animStep on each side, and as
				// tall as the list region minus 8.
				GameResources.initTextArea((short)(Painter.screenWidth - (animStep << 1)), (short)(bottomY - hudLeft - lineSpacing - 8), (short)(5 * 24));

                // bonusY is the screen width minus four times a table width, and it bounds
                // the text input and both boxes below.
                bonusY = (short)(Painter.screenWidth - (tableValue(4, 0, (byte)2) << 2));

                GameResources.initTextInput((byte)3, (short)48, (short)(bonusY - 4));
                // Box 1 takes about three quarters of bonusY, less the widths of '@' and
                // '.' and some padding; box 2 takes the remaining quarter, less 4.
                GameResources.setBoxWidth((short)(bonusY - (bonusY >> 2) - GameResources.charWidth('@') - GameResources.charWidth('.') - 4 - 1), 1);
                GameResources.setBoxWidth((short)((bonusY >> 2) - 4), 2);
            	break;
			}
			case 80:{
				// Each track file is read from "sounds/" plus its name and stored in the sound
				// slot matching its index.
				for (byte i = 0; i < Painter.trackFiles.length; i++) {
		            Painter.storeSound(GameResources.readResource(new StringBuffer().append("sounds/").append(Painter.trackFiles[i]).toString()), i);
		    	}
				break;
			}

			case 90:{
				listLevelIds = new int[20];
		hiNames = new StringBuffer[20];
		descLines = new StringBuffer[20];
		hiLevels = new byte[20];
		hiFlags = new byte[20];
		barValues = new int[20];
		barMaxValues = new int[20];
		altLines = new StringBuffer[20];
		hiRatings = new short[20];
		hiTable = new byte[20][];

		// Each of the 20 entries gets three 16-character buffers and a 400-byte table row.
		itemCount = 20;

		for (int i = 0; i < 20; i++)
		{
			hiNames[i] = new StringBuffer(16);
			descLines[i] = new StringBuffer(16);
            altLines[i] = new StringBuffer(16);
			hiTable[i] = new byte[400];
		}
            	break;
            }
			// Stages with no work land here; from 100 onward each call only runs gc.
			default:{
				break;}
			}

			if (100 > loadProgress)
				loadProgress += 5;
		}
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Writes a fresh state record: marker 6 at byte 0, then zeroes bytes 3 and 5. Slots 0 to 4 are
	 * cleared, and for slots 5 to 40 the byte at 6 + 2i is set to 1; slot 5 writes byte 16 and
	 * slot 40 writes byte 86, within the 88 bytes. Stage 20 passes saveData itself, so the check
	 * of saveData[1] sees the 1 just written.
	 */
	private final void fillState(byte[] state) {
        state[0] = 6;

        if (!introShown)
        {
            state[1] = 1;

            if (1 == saveData[1])
                    Painter.setSoundEnabled(true);
                else
                    Painter.setSoundEnabled(false);
        }

        setPhase((byte)3);
        state[3] = 0;
        state[5] = 0;

        int i = 0;

        for (; i < 5; i++)
        {
            clearSlot(i);
            setSlotValue(i, (byte)0);
        }

        // i continues from 5, so these slots are not passed to clearSlot.
        for (; i < 11 + 30; i++)
        {
            state[6 + (i << 1)] = 1;
            setSlotValue(i, (byte)0);
        }
    }

	public final void startGame()
    {
        // Only the first call creates and starts the thread and enters the first splash state
        // (0/40); later calls go to showNotify instead.
        if (!isInitialized)
        {
            running = true;

            gameThread = new Thread(this);
            gameThread.start();

            isInitialized = true;

            changeState((byte)0, (byte)40);
        }
        else
            showNotify();

        // OR-ing with 0xFF sets every dirty bit, and the key state is reset before play resumes.
        dirtyFlags |= 0xFF;
        blinkTimer = 5;
        Painter.resetKeys();
    }

	public static void resetFlags()
    {
        // Clearing isInitialized makes the next startGame create and start a new thread.
        running = false;
        isVictory = false;
        workerRunning = false;
        isInitialized = false;
    }

	private final void loadLanguages()
	{
		// The property is a comma-separated list; "en,fr-CA,de" has two commas and gives three
		// codes, and a null value or one of at most one character keeps the defaults.
		String languages = ((MIDlet)pqrsmidlet.instance).getAppProperty("Languages");

		if (null == languages || 1 >= languages.length())
			return;

		int codeCount = 1;

		for (int i = 0; i < languages.length(); i++) {
			if (',' == languages.charAt( i ))
				codeCount += 1;
		}

		languageCodes = new String[codeCount];

		for (int offset = 0, i = 0; i < codeCount; i++)
		{
			int end = languages.indexOf(',', offset);

			// The last code has no trailing comma, so it runs to the end of the string.
			if (-1 == end)
				end = languages.length();

			languageCodes[i] = languages.substring(offset, end);
			offset = end + 1;
		}

		languageNameIds = null;
		languageNameIds = new short[codeCount];

		// Only the first two characters of each code decide its numeric id.
		for (int i = 0; i < codeCount; i++)
			languageNameIds[i] = languageCode(languageCodes[i].substring(0, 2));

		if (1 == codeCount)
		{
			optionsTextIds = removeShort(optionsTextIds, (short)0);
			altOptionCodes = removeShort(altOptionCodes, (short) 0);
		}
	}

	/**
	 * Maps a two-letter code to its id and returns -1 for any code not listed here.
	 */
	private static short languageCode(String code) {
		if (code.equals("en"))
			return 2;

		if (code.equals("fr"))
			return 3;

		if (code.equals("it"))
			return 6;

		if (code.equals("de"))
			return 4;

		if (code.equals("es"))
			return 5;

		return -1;
	}

	private int selectLocale(String[] codes, int index) {
        // Called with a saved index, the method returns that index unchanged; only -1 starts
        // resolution from properties and the device locale.
        if (codes.length == 1)
            return 0;

        String forceLocale = ((MIDlet)pqrsmidlet.instance).getAppProperty("Force-Locale");

        if (index == -1)
        {
            // Force-Locale mode: 1 = "menu", 2 = device locale, 3 = "auto-xx" (device locale, then xx), 4 = forced code
            int mode;

            if (forceLocale == null)
                mode = 2;
            else
            {
                forceLocale = forceLocale.toLowerCase().trim();

                if (forceLocale.length() < 2)
                    mode = 2;
                else if (forceLocale.equals("menu"))
                    mode = 1;
                else if (forceLocale.startsWith("auto-"))
                {
                    mode = 3;
                    forceLocale = forceLocale.substring(5);
                }
                else
                    mode = 4;
            }

            // Shortens each code longer than two characters to its two-letter prefix when no other
            // code starts with that prefix; "fr-ca" becomes "fr", but "pt-br" and "pt-pt" both
            // stay whole. This changes the caller's array in place.
            boolean isUnique = true;

            for (int i = 0; i < codes.length; i++)
            {
                if (codes[i].length() > 2)
                {
                    String prefix = codes[i].substring(0, 2);

                    isUnique = true;

                    for (int j = 0; j < codes.length; j++)
                    {
                        if (i != j && codes[j].startsWith(prefix))
                        {
                            isUnique = false;
                            break;
                        }
                    }

                    if (isUnique)
                        codes[i] = prefix;
                }
            }

            if (mode == 2 || mode == 3 || mode == 1)
            {
                index = detectLocale(codes);

                // In menu mode a device match i is returned as -1 - i, so a match at 2 gives -3
                // and the result is always negative.
                if (mode == 1 && index > -1)
                    index = -1 - index;
            }

            // Mode 3 tries the forced code only after the device locale fails; mode 4 tries the
            // forced code first and falls back to the device locale.
            if (mode == 4 || mode == 3 && index == -1)
            {
                for (int i = 0; i < codes.length; i++)
                {
                    if (forceLocale.startsWith(codes[i]))
                    {
                        index = i;
                        break;
                    }
                }
            }
            if (mode == 4 && index == -1)
                index = detectLocale(codes);
        }

        return index;
    }

	private static int detectLocale(String[] codes) {
        int langId = -1;
        // Only the first two characters of the lowercased device locale are compared, so "fr-FR"
        // matches a code "fr" but never "fr-ca".
        String systemLocale = System.getProperty("microedition.locale");

        if (systemLocale != null)
        {
            if (systemLocale.length() < 2)
                return -1;

            systemLocale = systemLocale.toLowerCase().trim();

            String language = systemLocale.substring(0, 2);
            byte len = (byte)language.length();

            if (len < 2)
                return -1;

            for (int i = 0; i < codes.length; i++)
            {
                if (language.startsWith(codes[i]))
                {
                    // A second matching code makes the match ambiguous, so -1 is returned instead
                    // of either index.
                    if (langId != -1)
                        return -1;

                    langId = i;
                }
            }
        }

        return langId;
    }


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
	/**
	 * Nearly every field is static, so all instances of this engine share one screen state, one
	 * selection and one set of buffers. Only the touch, move and hover fields and a few others belong
	 * to the instance.
	 */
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
                    // elsewhere keeps savedMenuIndex and savedMenuScroll as they were.
                    if (0 == prevState) {
                        savedMenuIndex = 0;
                        savedMenuScroll = (byte) (menuOptions.length - 2);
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
                    selectLevel((byte) 0, (byte) 0, levelTileX(0), levelTileY(0));
                    stateTicks = 0;
                    // Sets the sub-state directly, without an entry action. If the same call also
                    // asks for sub-state 21, the check below sees no change and sub-state 21's
                    // setup is skipped.
                    GameEngine.subState = 21;
                    GameEngine.tutorialStep = 1;
                    // Sets bit 0x20, as most entry actions do, and clears bit 0x40. With
                    // dirtyFlags 0x41 the result is 0x21.
                    GameEngine.dirtyFlags = (byte) ((GameEngine.dirtyFlags |= 0x20) & ~(0x40));
                    break;
                }
                case 6: {
                    GameEngine.pieceCount = 0;
                    updateLockedCells(GameEngine.saveData[4]);
                    GameEngine.attributeIndex = 0;
                    // The first row covers (saveData[4] >> 1) + 1 columns, capped at 5. For
                    // example, 0 gives 1, 6 gives 4, and 9 gives 4 + 1 = 5.
                    byte maxCols = (byte) Math.min((GameEngine.saveData[4] >> 1) + 1, 5);
                    for (byte col = 0; col < maxCols; col++) {
                        GameEngine.attributeTable[GameEngine.attributeIndex][col] = col;
                    }
                    GameEngine.attributeFlags[GameEngine.attributeIndex] = 0;
                    GameEngine.paletteColumnSizes[GameEngine.attributeIndex] = maxCols;
                    GameEngine.attributeIndex++;
                    // The second row lists every index of categoryEntries[1], with group id 1, and no
                    // blocked check. It writes row 1 directly, which is where attributeIndex
                    // points after the first row.
                    for (byte col = 0; col < GameEngine.categoryEntries[1].length; col++) {
                        GameEngine.attributeTable[1][col] = col;
                    }
                    GameEngine.attributeFlags[GameEngine.attributeIndex] = 1;
                    GameEngine.paletteColumnSizes[GameEngine.attributeIndex] = (byte) GameEngine.categoryEntries[1].length;
                    GameEngine.attributeIndex++;
                    // Every later region gets a row of the indexes whose first cell is open. The
                    // row's slot in attributeTable advances only when at least one cell qualified.
                    for (byte col = 2; col < GameEngine.categoryEntries.length; col++) {
                        int slot = 0;
                        for (byte row = 0; row < GameEngine.categoryEntries[col].length; row++) {
                            byte cell;
                            // A cell counts as open only when its id is within blockedTiles and
                            // the flag is false. Ids outside 0..37 take the true branch and are
                            // skipped.
                            if (false == ((cell = (byte) GameEngine.categoryEntries[col][row][0]) >= 0 && cell < GameEngine.blockedTiles.length ? GameEngine.blockedTiles[cell] : true)) {
                                GameEngine.attributeTable[GameEngine.attributeIndex][slot] = row;
                                slot++;
                            }
                        }
                        // Regions with no open cells leave no row, so rows stay packed and
                        // attributeFlags gives the real region index. For example, regions 2 and 4
                        // with open cells but 3 without give rows 2 and 3 flagged 2 and 4.
                        if (0 < slot) {
                            GameEngine.attributeFlags[GameEngine.attributeIndex] = col;
                            GameEngine.paletteColumnSizes[GameEngine.attributeIndex] = (byte) slot;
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
                            GameEngine.splashTimer = 0;
                            break;
                        }
                        case 44: {
                            setTextList(GameEngine.languageNameIds);
                            // Maps languageIndex to the list selection as -1 - languageIndex. An
                            // unset languageIndex of -1 gives 0, and 0 gives -1.
                            GameEngine.menuCursor = (byte) (-1 - GameEngine.languageIndex);
                            break;
                        }
                        case 45: {
                            setTextList(GameEngine.onOffTextIds);
                            // A 1 in saveData[1] preselects the first of the two entries; any
                            // other value selects the second.
                            if (1 == GameEngine.saveData[1]) {
                                GameEngine.menuCursor = 0;
                            } else {
                                GameEngine.menuCursor = 1;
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
                            if (null != GameEngine.iconBytes) {
                                int index = 0;
                                index++;
                                // The first byte of iconBytes counts the records, and the record
                                // wanted is the 43rd, so it is read only when more than 42 exist.
                                // The counter starts past that byte.
                                if (42 < GameEngine.iconBytes[0]) {
                                    // skip the 42 length-prefixed records before the wanted one
                                    for (int n = 0; n < 42; n++) {
                                        index += GameResources.readShort(GameEngine.iconBytes, index) + 2;
                                    }
                                    // Each record begins with a two-byte length, counted from just
                                    // after it, so end marks where the record stops. Then come a
                                    // byte used as the grid width and a byte used as the
                                    // fixed-point y passed to setPosition.
                                    short len = GameResources.readShort(GameEngine.iconBytes, index);
                                    index += 2;
                                    int end = index + len;
                                    byte gridWidth = GameEngine.iconBytes[index++];
                                    byte row = GameEngine.iconBytes[index++];
                                    // Passes screenWidth / animStep as a whole part and the
                                    // remainder scaled to hundredths. With a width of 240 and an
                                    // animStep of 7, that is 34 and 2 * 100 / 7 = 28.
                                    setPosition(GameResources.ratioToFixed(Painter.screenWidth / GameEngine.animStep, Painter.screenWidth % GameEngine.animStep * 100 / GameEngine.animStep), GameResources.toFixed(row));
                                    index += 2;
                                    // An unsigned count of 7-byte entries follows two skipped
                                    // bytes. The pattern data starts after them; a count of 3 puts
                                    // start 21 bytes further on.
                                    int stride = (GameEngine.iconBytes[index++] & 0xff) * 7;
                                    int start = index + stride;
                                    loadTheme((byte) 0);
                                    // Both the sequence and the pattern are drawn into the
                                    // graphics of images[0] after loadTheme, not to the
                                    // screen graphics.
                                    drawSequence(Painter.images[0].getGraphics(), 41, GameEngine.frameImage, GameEngine.iconBytes);
                                    drawPattern(GameEngine.iconBytes, start, end, gridWidth, Painter.images[0].getGraphics(), 0, 0);
                                    animSpeed = 55;
                                    // Shifts the touch x by half of how far centerX sits from its
                                    // default of toFixed(12).
                                    touchX = GameEngine.doorX + (GameEngine.centerX - GameResources.toFixed(12) >> 1);
                                    touchY = GameEngine.exitX;
                                }
                            }
                            // These resets run whether or not the icon record was found, so the
                            // battle board is always rebuilt when sub-state 9 is entered.
                            GameEngine.shotsLeft = 1;
                            UnitBattle.isBattleOver();
                            GameEngine.finished = false;
                            UnitBattle.initBoard();
                            GameEngine.stateTicks = 0;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 10: {
                            GameEngine.cursorPos = 0;
                            // Restores the main menu's list, selection and scroll from savedMenuIndex
                            // and savedMenuScroll, which entering from state 0 set to 0 and 6.
                            GameEngine.menuEntries = GameEngine.menuOptions;
                            GameEngine.menuCursor = GameEngine.savedMenuIndex;
                            GameEngine.scrollOffset = GameEngine.savedMenuScroll;
                            // Setting 21 becomes 12 while saveData[3] is 0 and 18 once any slot
                            // has been reached.
                            GameEngine.entryTextIds[21] = 0 == GameEngine.saveData[3] ? (short) 12 : (short) 18;
                            loadTheme((byte) 0);
                            Painter.playSound((byte) 0, false);
                            GameEngine.stateTicks = 0;
                            GameEngine.dirtyFlags &= ~0x10;
                            break;
                        }
                        case 11: {
                            // Starts at the furthest slot from saveData[3] unless isSlotFilled
                            // reports it filled, in which case it starts at 0 with the first page.
                            GameEngine.selectedLevel = isSlotFilled(GameEngine.saveData[3]) ? 0 : GameEngine.saveData[3];
                            if (0 == GameEngine.selectedLevel) {
                                GameEngine.collisionFlag = 0;
                                GameEngine.pageStart = 0;
                            } else {
                                // collisionFlag is the 1-based row of the item in rows of four,
                                // and pageStart scrolls so that row ends a five-row window. Item
                                // 23 gives (22 / 4) + 1 = 6 and pageStart 6 - 5 + 1 = 2; item 3
                                // gives row 1 and pageStart 0.
                                GameEngine.pageStart = (byte) Math.max((GameEngine.collisionFlag = (byte) ((GameEngine.selectedLevel - 1) / 4 + 1)) - 5 + 1, 0);
                            }
                            ratio = 0;
                            break;
                        }
                        case 12: {
                            GameEngine.activeShortList = optionsTextIds;
                            // Coming back from sub-state 16 keeps the previous selection; any
                            // other origin starts at the first entry.
                            if (16 != GameEngine.actionArg) {
                                GameEngine.menuCursor = 0;
                            }
                            GameEngine.menuLanguageIndex = GameEngine.saveData[2];
                            GameEngine.dirty = false;
                            break;
                        }
                        case 13: {
                            GameEngine.direction = 0;
                            // Text is laid out 8 pixels narrower than the screen and 8 shorter
                            // than listHeight, the same margins used by sub-states 14, 26, 69 and
                            // 126.
                            layoutTextId((GameEngine.activeListItems = boxWidths)[GameEngine.direction], Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 14: {
                            // Builds the about text by filling placeholder 1 with the
                            // MIDlet-Version application property and placeholder 2 with the jar
                            // size, using fixed fallbacks when the descriptor lacks them.
                            compareBuffer.delete(0, compareBuffer.length());
                            compareBuffer.append(GameResources.getString((short) 37));
                            String version = pqrsmidlet.instance.getAppProperty("MIDlet-Version");
                            if (null != version) {
                                GameResources.replacePercentCode(compareBuffer, 1, version);
                            } else {
                                GameResources.replacePercentCode(compareBuffer, 1, "1.0.0");
                            }
                            String jarSize = pqrsmidlet.instance.getAppProperty("MIDlet-Jar-Size");
                            if (null != jarSize) {
                                // The size is shown in whole kilobytes, so 276480 bytes shows as
                                // 270. A value that isn't a plain integer makes Integer.parseInt
                                // throw NumberFormatException.
                                GameResources.replacePercentCode(compareBuffer, 2, String.valueOf(Integer.parseInt(jarSize) / 1024));
                            } else {
                                GameResources.replacePercentCode(compareBuffer, 2, "270");
                            }
                            // Image markers are inserted at line height before layout, so the icon
                            // takes up a text line.
                            GameResources.insertImageMarkers(compareBuffer, GameEngine.iconImage, GameResources.getLineHeight());
                            layoutText(compareBuffer.toString(), Painter.screenWidth - 8, GameEngine.listHeight - 8);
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
                            switch (GameEngine.resetKind) {
                                case 0: {
                                    // Centred tips use half the height, less half the bar and one
                                    // line spacing. The message string depends on resetKind (0,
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
                            showTip(GameResources.getString((short) 302), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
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
                            GameEngine.levelLoaded = false;
                            GameEngine.stateTicks = 0;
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
                            if (true == replayStarted) {
                                resetTutorialBoard();
                                replayStarted = false;
                            }
                            // 0x21 sets both bit 0x20 and bit 1, as several play sub-states do.
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 22: {
                            // State 5 always uses tutorialPauseMenu. In state 4 the menu is rebuilt only when
                            // coming from sub-state 21, so returning from a child sub-state keeps
                            // the current list.
                            if (5 == screenState) {
                                setData(GameEngine.tutorialPauseMenu);
                            } else if (21 == GameEngine.actionArg) {
                                if (3 == GameEngine.phase) {
                                    if (false == replayAvailable) {
                                        setData(GameEngine.onlinePauseMenu);
                                    } else {
                                        setData(GameEngine.onlinePauseMenuWithReplay);
                                    }
                                } else if (4 == GameEngine.phase) {
                                    if (false == replayAvailable) {
                                        setData(GameEngine.downloadPauseMenu);
                                    } else {
                                        setData(GameEngine.downloadPauseMenuWithReplay);
                                    }
                                } else if (false == replayAvailable) {
                                    setData(GameEngine.pauseMenu);
                                } else {
                                    setData(GameEngine.pauseMenuWithReplay);
                                }
                                // Only this rebuild path clears the drag flag. Other routes into
                                // 22 leave it as it was.
                                replayStarted = false;
                            }
                            // restore the selection saved for this sub-state
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            GameEngine.stateTicks = 0;
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 23: {
                            GameEngine.stateTicks = 0;
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 24: {
                            // In phase 0, a difficulty above 1 offers levelWonMenu, which adds entry 1
                            // at the front, only while the next slot exists below 41 and
                            // isSlotFilled reports it empty. Phases 1 and 2 share storedLevelEndMenu.
                            switch (GameEngine.phase) {
                                case 0: {
                                    if (1 < GameEngine.rating) {
                                        if (41 > GameEngine.currentSlot + 1 && false == isSlotFilled(GameEngine.currentSlot + 1)) {
                                            setData(GameEngine.levelWonMenu);
                                        } else {
                                            setData(GameEngine.levelWonNoNextMenu);
                                        }
                                    } else {
                                        setData(GameEngine.levelLostMenu);
                                    }
                                    break;
                                }
                                case 1:
                                case 2: {
                                    setData(GameEngine.storedLevelEndMenu);
                                    break;
                                }
                                case 3: {
                                    setData(GameEngine.onlineLevelEndMenu);
                                    break;
                                }
                                case 4: {
                                    setData(GameEngine.downloadLevelEndMenu);
                                    break;
                                }
                            }
                            // Only arrival from sub-state 23 or its message 32 plays a sound for difficulty 1 to 4,
                            // may record progress and stores savedTheme. Reopening 24 from
                            // other sub-states skips all of these.
                            if (23 == GameEngine.actionArg || 32 == GameEngine.actionArg) {
                                GameEngine.stateTicks = 0;
                                switch (GameEngine.rating) {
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
                                if ((GameEngine.rating == 4 || GameEngine.rating == 3 || GameEngine.rating == 2) && GameEngine.currentSlot + 1 < 41 && !isSlotFilled(GameEngine.currentSlot + 1)) {
                                    GameEngine.saveData[3] = (byte) (GameEngine.currentSlot + 1);
                                    Painter.saveRecord(GameEngine.saveData, "r", 0);
                                }
                                savedTheme = GameEngine.selectedIndex;
                            }
                            // Coming from sub-state 28 keeps the drag flag; every other origin
                            // clears it.
                            if (28 != GameEngine.actionArg) {
                                replayStarted = false;
                            }
                            loadTheme((byte) 0);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 25: {
                            GameEngine.activeShortList = altOptionCodes;
                            GameEngine.menuCursor = 0;
                            GameEngine.menuLanguageIndex = GameEngine.saveData[2];
                            GameEngine.dirty = false;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 26: {
                            GameEngine.direction = 0;
                            layoutTextId((GameEngine.activeListItems = playHelpPageIds)[GameEngine.direction], Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 27: {
                            // Remembers the sub-state that opened this one in resultReturnState. A mark
                            // is saved only if no drag already saved one, and then restoreState
                            // runs with moveState set to 2.
                            resultReturnState = GameEngine.actionArg;
                            if (false == replayStarted) {
                                applyMove();
                            }
                            restoreState();
                            moveState = 2;
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 28: {
                            GameEngine.stateTicks = 0;
                            break;
                        }
                        case 29: {
                            showTip(GameResources.getString((short) 169), (short) (Painter.screenHeight - Painter.screenHeight / GameEngine.columnDivisor - GameEngine.barHeight - (GameEngine.lineSpacing << 1)));
                            GameEngine.focusedButton = 0;
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 30: {
                            GameEngine.hintIndex = 0;
                            // Shows the first hint for the current level.
                            showHint(GameEngine.currentSlot, GameEngine.hintIndex);
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 31: {
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 32: {
                            loadTheme((byte) 0);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    switch (GameEngine.subState) {
                        case 61: {
                            setDataIfChanged(GameEngine.editorFileMenu);
                            break;
                        }
                        case 63: {
                            // The cursor resets only when arriving from 66 or 68, and that origin
                            // is kept in backSubState. Sub-states 62 and 70 follow the same rule with
                            // their own origins.
                            if (66 == GameEngine.actionArg || 68 == GameEngine.actionArg) {
                                GameEngine.backSubState = GameEngine.actionArg;
                                resetCursor();
                            }
                            break;
                        }
                        case 62: {
                            if (66 == GameEngine.actionArg || 61 == GameEngine.actionArg) {
                                GameEngine.backSubState = GameEngine.actionArg;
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
                            GameEngine.editMode = 0;
                            GameEngine.paletteColumn = 0;
                            GameEngine.paletteRow = 0;
                            GameEngine.paletteScroll = 0;
                            GameEngine.cursorOnPiece = false;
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
                            setData(GameEngine.editorMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 67: {
                            if (75 == GameEngine.actionArg) {
                                // Only after sub-state 75 is shotsLeft taken from count, which 75
                                // sets to 1.
                                GameEngine.shotsLeft = count;
                            }
                            if (true == replayStarted) {
                                resetTutorialBoard();
                                replayStarted = false;
                            }
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 68: {
                            setDataIfChanged(GameEngine.testResultMenu);
                            // The drag flag survives only when coming from sub-state 80.
                            if (80 != GameEngine.actionArg) {
                                replayStarted = false;
                            }
                            break;
                        }
                        case 69: {
                            GameEngine.direction = 0;
                            layoutTextId((GameEngine.activeListItems = editorHelpPageIds)[GameEngine.direction], Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.dirtyFlags |= 0x20;
                            break;
                        }
                        case 70: {
                            if (61 == GameEngine.actionArg) {
                                GameEngine.backSubState = GameEngine.actionArg;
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
                                showTextEntry((short) 141, (short) 140);
                                if (71 == GameEngine.actionArg) {
                                    GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
                                    // Items take 24 bytes each, with the name length at offset 7
                                    // and the Latin-1 name from offset 8. selectedLevel 2 reads the
                                    // length at 55 and the text from 56.
                                    appendLatin1(GameEngine.itemData, GameEngine.selectedLevel * 24 + 8, GameEngine.itemData[GameEngine.selectedLevel * 24 + 7], GameEngine.scratchBuffer);
                                    GameResources.setBoxText(GameEngine.scratchBuffer.toString(), GameResources.getActiveBox());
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
                            saveProgress = 0;
                            break;
                        }
                        case 75: {
                            GameEngine.phase = 0;
                            setPosition(GameResources.toFixed(12), GameResources.toFixed(14));
                            Graphics graphics = Painter.images[0].getGraphics();
                            drawPage(graphics, GameEngine.selectedIndex);
                            drawSliderMarkers(graphics, 0, GameEngine.areaHeight);
                            // Pieces are sorted before the scan, and the merge below relies on
                            // neighbours in a run being next to each other in the arrays.
                            sortPieces();
                            byte slot = 0;
                            byte pos = 0;
                            while (pos < GameEngine.pieceCount) {
                                byte itemType = GameEngine.itemTypes[pos];
                                // Any type other than 0, 35, 36 and 37 becomes its own unit with
                                // its own size.
                                if (35 != itemType && 36 != itemType && 37 != itemType && 0 != itemType) {
                                    UnitBattle.addUnit(itemType, slot, GameEngine.itemXs[pos], GameEngine.itemYs[pos], GameEngine.pieceWidths[pos], GameEngine.pieceHeights[pos]);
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
                                    UnitBattle.addUnit(0, slot, startX, startY, extra, GameResources.ONE);
                                }
                                slot++;
                            }
                            // slot counts units rather than pieces, since a merged run uses one
                            // slot.
                            UnitBattle.unitCount = slot;
                            initLevel();
                            // Sub-state 67 copies count into shotsLeft when it follows 75.
                            count = 1;
                            break;
                        }
                        case 77: {
                            if (67 == GameEngine.actionArg) {
                                // The menu is rebuilt only when coming from 67, in touch or key
                                // form depending on replayAvailable.
                                if (false == replayAvailable) {
                                    setData(GameEngine.testPauseMenu);
                                } else {
                                    setData(GameEngine.testPauseMenuWithReplay);
                                }
                                replayStarted = false;
                            }
                            GameEngine.dirtyFlags |= 0x21;
                            break;
                        }
                        case 78: {
                            GameEngine.stateTicks = 0;
                            break;
                        }
                        case 79: {
                            resultReturnState = GameEngine.actionArg;
                            if (false == replayStarted) {
                                applyMove();
                            }
                            restoreState();
                            moveState = 2;
                            GameEngine.dirtyFlags |= 1;
                            break;
                        }
                        case 80: {
                            GameEngine.stateTicks = 0;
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
                            // Entering sub-state 100 clears loopThread and workerRunning before
                            // showing the menu.
                            GameEngine.loopThread = null;
                            GameEngine.workerRunning = false;
                            setDataIfChanged(GameEngine.onlineMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 101: {
                            setDataIfChanged(GameEngine.puzzleSearchMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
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
                                GameEngine.listIndex = 0;
                                GameEngine.listScroll = 0;
                            }
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.listIndex = peekStackRow();
                                GameEngine.listScroll = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 104: {
                            setData(GameEngine.puzzleDetailMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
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
                                GameEngine.selectedLevel = peekStackRow();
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
                            showTextEntry((short) 141, (short) 140);
                            GameEngine.compareBuffer.delete(0, GameEngine.compareBuffer.length());
                            appendLatin1(GameEngine.itemData, GameEngine.selectedLevel * 24 + 8, GameEngine.itemData[GameEngine.selectedLevel * 24 + 7], GameEngine.compareBuffer);
                            GameResources.setBoxText(GameEngine.compareBuffer.toString(), GameResources.getActiveBox());
                            break;
                        }
                        case 114: {
                            GameEngine.dirtyFlags &= ~2;
                            break;
                        }
                        case 115: {
                            setDataIfChanged(GameEngine.nameSearchMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 116: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.selectedLevel = peekStackRow();
                                GameEngine.pageStart = peekStackCol();
                                popStack();
                            } else {
                                resetCursor();
                            }
                            break;
                        }
                        case 117: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            } else {
                                // With no saved position, the list starts at the top; 124 does the
                                // same, and 120 resets only the scroll.
                                GameEngine.menuCursor = 0;
                                GameEngine.scrollOffset = 0;
                            }
                            break;
                        }
                        case 118: {
                            setDataIfChanged(GameEngine.myPuzzlesMenu);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            }
                            break;
                        }
                        case 119: {
                            if (102 == GameEngine.actionArg) {
                                GameEngine.listIndex = 0;
                                GameEngine.listScroll = 0;
                            }
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.listIndex = peekStackRow();
                                GameEngine.listScroll = peekStackCol();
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
                            // Sub-states 122 and 123 put commentBuffer back into the active box only
                            // when their stack entry is on top, and they pop that entry whether or
                            // not the buffer has text.
                            showTextEntry((short) 279, (short) 276);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                if (0 < GameEngine.commentBuffer.length()) {
                                    GameResources.setBoxText(GameEngine.commentBuffer.toString(), GameResources.getActiveBox());
                                }
                                popStack();
                                break;
                            }
                            break;
                        }
                        case 123: {
                            showTextEntry((short) 278, (short) 153);
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                if (0 < GameEngine.commentBuffer.length()) {
                                    GameResources.setBoxText(GameEngine.commentBuffer.toString(), GameResources.getActiveBox());
                                }
                                popStack();
                                break;
                            }
                            break;
                        }
                        case 124: {
                            if (0 < GameEngine.gridOffset && GameEngine.subState == peekStackKind()) {
                                GameEngine.menuCursor = peekStackRow();
                                GameEngine.scrollOffset = peekStackCol();
                                popStack();
                            } else {
                                GameEngine.menuCursor = 0;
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
                            layoutTextId((GameEngine.activeListItems = onlineHelpPageIds)[GameEngine.direction], Painter.screenWidth - 8, GameEngine.listHeight - 8);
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
                            showTextEntry((short) 205, (short) 152);
                            if (0 < GameEngine.nickName.length()) {
                                GameResources.setBoxText(GameEngine.nickName.toString(), GameResources.getActiveBox());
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
                            // The text typed into password is kept in email, then the offsets
                            // are read from accountData bytes 4 and 0 before the worker starts.
                            GameEngine.email = GameEngine.password.toString();
                            GameEngine.accountId = GameResources.readInt(GameEngine.accountData, 4);
                            GameEngine.guestId = GameResources.readInt(GameEngine.accountData, 0);
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -33: {
                            GameEngine.hardwareId = GameResources.readInt(GameEngine.accountData, 8);
                            GameEngine.guestId = GameResources.readInt(GameEngine.accountData, 0);
                            // credentialsChanged becomes true when either offset read from accountData is
                            // 0.
                            GameEngine.credentialsChanged = 0 == GameEngine.hardwareId || 0 == GameEngine.guestId;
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
                            GameEngine.accountId = 0;
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -29: {
                            // These layoutTextId calls pass the same width and height
                            // margins as the text views: screen width less 8 and listHeight less
                            // 8.
                            layoutTextId((short) 226, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.stateTicks = 0;
                            break;
                        }
                        case -28: {
                            layoutTextId((short) 225, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -27: {
                            showTextEntry((short) 205, (short) 152);
                            if (0 < GameEngine.nickName.length()) {
                                GameResources.setBoxText(GameEngine.nickName.toString(), GameResources.getActiveBox());
                            }
                            break;
                        }
                        case -25: {
                            showTextEntry((short) 204, (short) 152);
                            break;
                        }
                        case -24: {
                            showTextEntry((short) 206, (short) 152);
                            if (0 < GameEngine.password.length()) {
                                // Existing command text is split by parseEmailParts only when
                                // password holds something.
                                parseEmailParts(GameEngine.password.toString());
                            }
                            break;
                        }
                        case -23: {
                            showTextEntry((short) 223, (short) 152);
                            // Case mode 3 is set before the box is refilled from dateBuffer;
                            // sub-state -12 sets mode 0.
                            GameResources.setCaseMode((byte) 3);
                            if (0 < GameEngine.dateBuffer.length()) {
                                GameResources.setBoxText(GameEngine.dateBuffer.toString(), GameResources.getActiveBox());
                            }
                            break;
                        }
                        case -22: {
                            layoutTextId((short) 220, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -21: {
                            layoutTextId((short) 219, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.focusedButton = 1;
                            break;
                        }
                        case -20: {
                            layoutTextId((short) 217, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            break;
                        }
                        case -17: {
                            GameEngine.email = GameEngine.password.toString();
                            GameEngine.errorMessage = GameEngine.userName.toString();
                            GameEngine.accountId = GameResources.readInt(GameEngine.accountData, 4);
                            GameEngine.guestId = GameResources.readInt(GameEngine.accountData, 0);
                            // storedAccountId copies accountId, taken from the same accountData int
                            // at offset 4.
                            GameEngine.storedAccountId = GameEngine.accountId;
                            GameEngine.hudTimer = 0;
                            startMillis = System.currentTimeMillis();
                            startThread();
                            break;
                        }
                        case -16: {
                            // The tip is the resource string, a space, and the stored email.
                            layoutText(new StringBuffer().append(GameResources.getString((short) 215)).append(' ').append(GameEngine.email.toString()).toString(), Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            break;
                        }
                        case -15: {
                            layoutTextId((short) 216, Painter.screenWidth - 8, GameEngine.listHeight - 8);
                            GameEngine.stateTicks = 0;
                            break;
                        }
                        case -14: {
                            showTextEntry((short) 212, (short) 152);
                            // Entering -14 clears hasAccount.
                            hasAccount = false;
                            break;
                        }
                        case -13: {
                            showTextEntry((short) 211, (short) 152);
                            break;
                        }
                        case -12: {
                            showTextEntry((short) 210, (short) 152);
                            // Boxes 1 and 2 are cleared each time -12 is entered, so their text
                            // comes only from the parse below.
                            GameResources.setCaseMode((byte) 0);
                            GameResources.clearBox(1);
                            GameResources.clearBox(2);
                            if (-11 == GameEngine.actionArg) {
                                // From -11, the stored text in accountData, with its length at byte
                                // 47, is copied into password and parsed. A length of 0
                                // leaves password as it was, and credentialsChanged is cleared
                                // either way.
                                if (0 < GameEngine.accountData[47]) {
                                    GameEngine.password.delete(0, GameEngine.password.length());
                                    appendLatin1(GameEngine.accountData, 48, GameEngine.accountData[47], GameEngine.password);
                                    parseEmailParts(GameEngine.password.toString());
                                }
                                GameEngine.credentialsChanged = false;
                                break;
                            } else {
                                // From any other sub-state, the current password is parsed as
                                // it stands.
                                parseEmailParts(GameEngine.password.toString());
                            }
                            break;
                        }
                        case -11: {
                            setDataIfChanged(GameEngine.loginMenu);
                            // This view uses half of listHeight as its height, unlike the other
                            // text views, which use listHeight less 8.
                            layoutTextId((short) 201, Painter.screenWidth - 8, GameEngine.listHeight >> 1);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }


	/*
	 * Drives the game's menus, dialogs, level setup and server requests through static state that all
	 * its methods share. Dialogs are laid out by showMessage, showTip and showTextEntry, which size a
	 * text area in GameResources and remember the state to return to; the key handlers then choose
	 * that state from the focused button. loadStoryLevel walks length-prefixed level records in iconBytes,
	 * loads the matching theme images through loadTheme and draws the level into images[0].
	 * Server calls build a pipe-delimited request in the shared requestBuffer, fetch bytes through
	 * GameResources, and parse the reply with splitFields and one of three typed parsers, which set
	 * errorCode and throw on an error reply.
	 */
    /** Pushes an entry onto the fixed-size stack; returns false when it is full.
     */
    private static boolean pushMenu(byte kind, byte row, byte col) {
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
    private static boolean queueEffect(short anim, short sheet, short x, short y) {
        if (64 > frameTimer) {
            enemyX[frameTimer] = 0;
            enemyY[frameTimer] = anim;
            enemyVx[frameTimer] = sheet;
            enemyVy[frameTimer] = x;
            enemyHp[frameTimer] = y;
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
    public final static boolean queueMove(short anim, short sheet, short gridX, short gridY) {
        return queueEffect(anim, sheet, (short) (originX + scaledOffset(gridX)), (short) (originY + scaledOffset(gridY)));
    }

    /**
     * Also resets cursorPos, unlike setDataIfChanged.
     */
    private static void setData(byte[] data) {
        cursorPos = 0;
        menuEntries = data;
        menuCursor = 0;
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
        if (menuEntries != data) {
            menuEntries = data;
            menuCursor = 0;
            scrollOffset = 0;
        }
    }

    private static void showTutorialText(String text, byte row, byte col) {
        // The row and column are remembered so the picture reserved below the text can be found
        // again.
        menuPrevious = row;
        menuNext = col;

        // The width is always the screen width less 8. A non-negative row also reserves height for
        // the picture at that table entry, on top of the fixed entry (0, 9). Example: a 240-pixel
        // screen with lineSpacing 4, entry height 20 and picture height 30 leaves 240 - 8 - 12 -
        // 20 - 30 = 170 pixels for text.
        if (0 <= row) {
            GameResources.setAreaSize((short) (Painter.screenWidth - 8),
                              (short) (Painter.screenHeight - (lineSpacing << 1) - 12 - tableValue(0, 9, (byte) 3) - tableValue(row, col, (byte) 3)));
        } else {
            GameResources.setAreaSize((short) (Painter.screenWidth - 8),
                              (short) (Painter.screenHeight - (lineSpacing << 1) - 12 - tableValue(0, 9, (byte) 3)));
        }

        GameResources.setTextAlignment((byte) 18);
        GameResources.setWrappedText(text);

        // The dialog height is the text's maximum scroll plus the same margins, and never less
        // than barHeight. Row -1, as used by showMessage, drops the picture term.
        if (0 <= row) {
            dialogHeight = (short) Math.max(barHeight,
                GameResources.getTextBlockHeight() + 12 + tableValue(0, 9, (byte) 3) +
                tableValue(row, col, (byte) 3));
        } else {
            dialogHeight = (short) Math.max(barHeight,
                GameResources.getTextBlockHeight() + 12 + tableValue(0, 9, (byte) 3));
        }
    }

    /**
     * Switches the list to short codes and resets selection and scroll, leaving menuEntries
     * untouched.
     */
    private static void setTextList(short[] points) {
        cellCodes = points;
        menuCursor = 0;
        scrollOffset = 0;
    }

    private static void showTip(String text, short y) {
        // The text height is barHeight less a 12-pixel margin, the height of table entry (3, 7)
        // and one font line.
        GameResources.setAreaSize((short) (Painter.screenWidth - 8),
                          (short) (barHeight - 12 - tableValue(3, 7, (byte) 3) - GameResources.getFontHeight()));
        GameResources.setTextAlignment((byte) 34);
        GameResources.setWrappedText(text);
        // The second argument is stored as bonusX; showConfirm passes halfHeight - barHeight / 2 -
        // lineSpacing here.
        bonusX = y;
    }

    private static void showConfirm(byte newState, byte newSubState) {
        confirmState = newState;
        confirmSubState = newSubState;
        // Remembers where the first button leads, then lays out string 17.
        showTip(GameResources.getString((short) 17), (short) (Painter.halfHeight - (barHeight >> 1) - lineSpacing));
        // The second button starts focused, so an immediate confirm returns to screenState and
        // actionArg.
        focusedButton = 1;
    }

    private final boolean handleMessageKey(int key) {
        // Keys consumed by handleConfirmKey take priority over the confirm keys.
        if (handleConfirmKey(key)) {
            return true;
        }

        // Key codes 16 and 256 both confirm. The focused button chooses both the sound and the
        // target state.
        if ((16 == key) || (256 == key)) {
            if (0 == focusedButton) {
                Painter.playSound((byte) 2, false);
                changeState(confirmState, confirmSubState);
            } else {
                Painter.playSound((byte) 3, false);
                changeState(screenState, actionArg);
            }

            return true;
        }

        return false;
    }

    private static void showMessage(String text, byte nextState, byte nextSubState) {
        showTutorialText(text, (byte) -1, (byte) -1);
        noticeState = nextState;
        noticeSubState = nextSubState;
    }

    private final boolean handleNoticeKey(int key) {
        // Only the up and down codes scroll here. The -1 never matches a case, so the second check
        // in handleAction has no effect.
        if (handleAction(key, -1)) {
            return true;
        }

        // Only key 16 confirms here; 256 does nothing in this dialog.
        if (16 == key) {
            Painter.playSound((byte) 2, false);
            changeState(noticeState, noticeSubState);
            return true;
        }

        return false;
    }

    private static void showHint(byte level, byte hint) {
        // Four levels share one row, so level must be 0-31, and hint must be 0 for rows 0-3
        // because they hold one entry. Example: level 17 with hint 1 reads row 4, item 29 and
        // string 246, giving showMessage(text, 2, 29).
        int row = level / 4;

        // Item 33 takes its picture from table entry (9, 0) instead of row 2.
        if (33 == introducedTiles[row][hint]) {
            showTutorialText(GameResources.getString(introducedTileTextIds[row][hint]), (byte) 9, (byte) 0);
        } else {
            showTutorialText(GameResources.getString(introducedTileTextIds[row][hint]), (byte) 2, introducedTiles[row][hint]);
        }
    }

    private static void layoutTextId(short textId, int width, int height) {
        layoutText(GameResources.getString(textId), width, height);
    }

    private static void layoutText(String text, int width, int height) {
        GameResources.setAreaSize((short) width, (short) height);
        GameResources.setTextAlignment((byte) 17);
        GameResources.setWrappedText(text);
    }

    /** Scrolls the text up or down when either key code is 4 or 8. */
    private static boolean handleAction(int key, int heldKey) {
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

        switch (heldKey) {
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
    private static void showTextEntry(short textId, short promptId) {
        promptTextId = promptId;
        layoutTextId(textId, screenWidth - 8, listHeight >> 1);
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

    private static void loadTheme(byte index) {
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
        // storyLevelGoals holds pairs, with x at even positions and y at odd ones, so index 3 reads
        // positions 6 and 7.
        return storyLevelGoals[index << 1];
    }

    private static byte levelTileY(int index) {
        return storyLevelGoals[(index << 1) + 1];
    }

    private static byte objectType(int index) {
        // Records are 41 bytes long, with the type at byte 4 and the flags at byte 5, so index 2
        // reads bytes 86 and 87.
        return levelData[index * 41 + 4];
    }
    private static byte objectFlags(int index) {
        return levelData[index * 41 + 5];
    }

    private static void selectLevel(byte newPhase, byte newSlot, byte newX, byte newY) {
        // Also clears levelLoaded, so the new selection starts unloaded.
        phase = newPhase;
        currentSlot = newSlot;
        shotLimit = newX;
        goldScore = newY;
        levelLoaded = false;
    }

    private final void loadStoryLevel(byte level) {
        // Levels above 41 and a missing level table are ignored.
        if (41 < level) {
            return;
        }
        
        if (null == iconBytes) {
            return;
        }
        int pos = 0;

        // Byte 0 is the level count, so the records start at position 1.
        pos++;

        // Only levels below the stored count are shown, and the slot is saved before anything is
        // drawn.
        if (level < iconBytes[0]) {
            currentSlot = level;
            saveData[3] = currentSlot;
            saveRecord(saveData, "r", 0);
            goldScore = storyLevelGoals[(currentSlot << 1) + 1];
            shotLimit = storyLevelGoals[currentSlot << 1];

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

                setPosition(GameResources.toFixed(col), GameResources.toFixed(row));
                // The two bytes after the position are skipped.
                pos += 2;
                // The count byte is read unsigned, and each counted entry takes 7 bytes, all of
                // which are skipped; a count of 3 puts frameStart 21 bytes further on.
                int extra = (iconBytes[pos++] & 0xFF) * 7;
                int frameStart = pos + extra;
                // The first byte after those entries is passed to drawSequence.
                byte code = iconBytes[frameStart];

                // Each range of levels uses its own theme.
                if (level < 9) {
                    loadTheme((byte) 0);
                } else if (level < 17) {
                    loadTheme((byte) 2);
                } else if (level < 25) {
                    loadTheme((byte) 3);
                } else if (level < 33) {
                    loadTheme((byte) 1);
                } else {
                    loadTheme((byte) 4);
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
        // Example: prefix "P", counter at 0, action "pqrs", hardwareId 1 and args "HW" give
        // "P?1|pqrs|1|HW|". Callers then append the method name and its arguments.
        requestBuffer.delete(0, requestBuffer.length());
        requestBuffer.append(requestPrefix).append("?").append(++ requestCounter).append("|").append(action).append("|").append(hardwareId).append("|").append(args).append("|");
        return requestBuffer;
    }

    /**
     * Splits a pipe-delimited response into its fields.
     */
    private final static String[] splitFields(byte[] data) {
        // The field count is one more than the number of '|' bytes.
        int start = 0;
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
            int end = text.indexOf('|', start + 1);

            if (-1 == end) {
                end = text.length();
            }

            fields[fieldIndex] = text.substring(start + 1, end);
            // Advancing by the field length plus one puts start on the separator that ended the
            // field.
            start += fields[fieldIndex].length() + 1;
            fieldIndex ++;
        }

        return fields;
    }

    /**
     * Lets the reply parsers rethrow any failure unchanged when it is unchecked, or else wrapped in
     * a RuntimeException (CLDC has no cause constructor, so only its text is kept).
     */
    static RuntimeException rethrowUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * Parses an INTEGER response and returns its value as a string. On an error
     * response errorCode is set and an exception is thrown.
     */
    private final static String parseIntegerReply(byte[] data, int index) {
        try {
            // Field 1 is the reply type and field 2 its value; field 0 is ignored. An INTEGER
            // reply with fewer than three fields returns null.
            String[] fields = splitFields(data);
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        if (false == fields[1].equals("INTEGER")) {
                            // An error reply carries its code and message in fields 2 and 3. The
                            // code goes to errorCode, and the combined text becomes the exception
                            // message.
                            if (fields[1].equals("ERROR") || fields[1].equals("ERROR_EXT")) {
                                errorCode = Integer.parseInt(fields[2]);
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append(fields[1]).append(' ').append(fields[2]).append(": ").append(fields[3]);
                                throw new Exception(textBuffer.toString());
                            }

                            int dollar;

                            // For any other reply type containing '$', the text after the first
                            // '$' is split into up to five '$'-separated pieces kept in errorParts.
                            if ((dollar = fields[1].indexOf('$')) > -1) {
                                errorParts = new String[5];
                                
                                for (int k = 0; k < 5 && -1 != dollar; k++) {
                                    int nextDollar = fields[1].indexOf('$', dollar + 1);
                                    errorParts[k] = fields[1].substring(dollar + 1, nextDollar == -1 ? fields[1].length() : nextDollar);
                                    dollar = nextDollar;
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
    private final static String[] parseObjectReply(byte[] data) {
        try {
            // Only field 1 is used; every other field is ignored.
            String[] fields = splitFields(data);
            String[] values = null;
            int size = 1;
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
    private final static Object parseArrayReply(byte[] data) {
        try {
            // Field 1 is ARRAY, field 2 the element type, field 3 the count, and the fields from 4
            // onward are the elements, stored at index i - 4. Example: "0|ARRAY|INTEGER|2|5|7"
            // returns the Integer values 5 and 7.
            String[] fields = splitFields(data);
            String[][] rows = null;
            Integer[] integers = null;
            int stringElements = 0;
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
                        stringElements = 1;

                        // INTEGER produces an Integer array; any other type produces one String
                        // array per element.
                        if (fields[i].equals("INTEGER")) {
                            stringElements = 0;
                        }

                        break;
                    }
                    case 3: {
                            int count;
                            // A zero or negative count returns null at once.
                            if ((count = Integer.parseInt(fields[i])) <= 0) {
                                return null;
                            }
                            if (0 != stringElements) {
                                rows = new String[count][];
                            } else {
                                integers = new Integer[count];
                            }
                            break;
                        }
                    default: {
                            if (0 != stringElements) {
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
                                    // parseObjectReply, with the first piece starting at 0.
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
            if (0 != stringElements) {
                return rows;
            } else {
                return integers;
            }
        } catch (Throwable failure) {
            throw rethrowUnchecked(failure);
        }
    }

    private static int fetchHardwareId(int device, int carrier) {
        // Setting hardwareId to 1 before building the request makes this request carry 1 in its
        // id field.
        hardwareId = 1;
        (requestBuffer = buildRequest("pqrs", "HW")).append("getHardwareIdByDeviceAndCarrier|").append(carrier).append("|").append(device);
        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            // The reply is parsed as INTEGER; any error or malformed reply gives -1.
            return Integer.parseInt(parseIntegerReply(reply, 0));
        } catch (Exception e) {
            return -1;
        }
    }

    private static int checkMinAge(String birthDate) {
        StringBuffer buffer = new StringBuffer(8);
        
        // A null date returns 0 without sending any request.
        if (null == birthDate) {
            return 0;
        }
        
        // The hardware id is fetched once and kept in hardwareId for later requests. A failed
        // fetch stores -1, which is not 0, so the fetch is not repeated.
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        
        // Reorders the date from year-month-day to month-day-year, so "19991231" becomes
        // "12311999". The date needs at least six characters.
        buffer.append(birthDate.substring(4, 6)).append(birthDate.substring(6)).append(birthDate.substring(0, 4));
        (requestBuffer = buildRequest("pqrs", "JEUSERA")).append("isMinAgeByHardwareId|").append(buffer.toString());
        // errorCode stays -1 if the request or parsing fails, unless an ERROR reply replaces it
        // with the server's code.
        errorCode = -1;
        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);
        
        int age;

        try {
            age = Integer.parseInt(parseIntegerReply(reply, 0));
        } catch (Exception e) {
            return -1;
        }

        // errorCode is cleared only after the reply parses as an integer.
        errorCode = 0;
        return age;
    }


	/*
	 * Account and puzzle-sharing network calls, plus a decoder that turns packed level bytes into grid
	 * units and wall graphics. Every network method follows the same path: make sure the hardware id
	 * in hardwareId is cached, check its own preconditions, fill the shared requestBuffer through
	 * buildRequest with a pipe-separated command, send it with GameResources.fetchUrlBytes, and parse the reply
	 * into fields. Three ids make up the session state: hardwareId from fetchHardwareId, guestId
	 * from guestLogin, and accountId from register, login or updateAccount. Once accountId is set
	 * it is used as the user id, so guestLogin must succeed before the puzzle queries, and posting or
	 * rating needs an account id. Failures come back as negative codes, and errorCode keeps the last
	 * one for the methods that return arrays. loadStoredLevel and showSlot select a level slot, draw
	 * its page and markers, then pass its bytes to drawPattern, which fills UnitBattle.
	 */
    /**
     * The checks run in a fixed order and the first one to fail decides the code. -1 means no
     * hardware id, -12 means an account is already set, -13 means a null argument, -14 means a
     * username outside 4..12 characters or with a space, -15 means a password outside 4..16, and
     * -16 means an email under 6 characters or lacking '@' or '.'.
     */
    private static int register(String username, String password, String email, String dateOfBirth) {
        StringBuffer birthDigits = new StringBuffer(8);

        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (hardwareId < 0) {
            return -1;
        }
        if (0 < accountId) {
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
            if (-1 == guestLogin()) {
                return -1;
            } else {
                // dateOfBirth must have at least 10 characters in yyyy-mm-dd order, or substring
                // throws and the catch returns errorCode, then -1. For example, "2001-07-15" becomes
                // "07" + "15" + "2001" = "07152001".
                try {
                    errorCode = -1;
                    // reorder the date of birth from yyyy-mm-dd to mmddyyyy
                    birthDigits.append(dateOfBirth.substring(5, 7)).append(dateOfBirth.substring(8)).append(dateOfBirth.substring(0, 4));

                    requestBuffer = buildRequest("pqrs", "JEUSERA");
                    // The request sends the guest id, email and password, then a
                    // semicolon-separated profile string: Persona, DateOfBirth, OptIn and
                    // LangCode.
                    requestBuffer.append("accountNucleusRegister|").append(guestId).append("|").append(email).append("|").append(password).append("|Persona:").append(username)
                            .append(";DateOfBirth:").append(birthDigits.toString()).append(";OptIn:").append(optIn ? 1 : 0).append(";LangCode:")
                            .append(languageCodes[saveData[2]]);

                    String[] resp = parseObjectReply(GameResources.fetchUrlBytes(requestBuffer));

                    // At least three fields are needed, because field 2 is the new account id. A
                    // reply that does not parse as an int also ends in the catch with errorCode.
                    if (null == resp || resp.length < 3) {
                        return errorCode;
                    }
                    accountId = Integer.parseInt(resp[2]);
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
            if (0 == hardwareId) {
                hardwareId = fetchHardwareId(deviceId, carrierCountryId);
            }
            if (hardwareId < 0) {
                return -1;
            } else if (0 == guestId && -1 == guestLogin()) {
                return -1;
            } else {
                requestBuffer = buildRequest("pqrs", "JEUSERA");
                requestBuffer.append("accountNucleusLogin|").append(guestId).append("|").append(email).append("|").append(errorMessage);

                byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

                try {
                    String[] resp = parseObjectReply(reply);

                    if (null == resp) {
                        return -1;
                    } else if (resp.length < 4) {
                        return -1;
                    }

                    accountId = Integer.parseInt(resp[2]);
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
     * renames the current account (accountId) and needs a reply of at least four fields.
     */
    private static int updateAccount(String newUsername) {
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (hardwareId < 0) {
            return -1;
        }
        if (newUsername.length() < 4 || newUsername.length() > 12 || newUsername.indexOf(' ') != -1) {
            return -14;
        }
        try {
            errorCode = -1;
            requestBuffer = buildRequest("pqrs", "JEUSERA");
            requestBuffer.append("updateNucleusAccount|").append(accountId).append("|Persona:").append(newUsername);

            String[] resp = parseObjectReply(GameResources.fetchUrlBytes(requestBuffer));

            if (null == resp || resp.length < 4) {
                return errorCode;
            }
            // The account id in the reply replaces accountId, and the new name is kept in
            // blankText.
            accountId = Integer.parseInt(resp[2]);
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

        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (hardwareId < 0) {
            return -1;
        }
        requestBuffer = buildRequest("pqrs", "JEUSERA");
        // Sends the current guestId, which is 0 on the very first call, together with the
        // language code chosen by saveData[2].
        requestBuffer.append("guestLogin|").append(guestId).append("|").append("LangCode:").append(languageCodes[saveData[2]]);

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            id = Integer.parseInt(parseIntegerReply(reply, 0));
            if (0 == guestId) {
                guestId = id;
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
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (hardwareId < 0) {
            return -1;
        }
        if (0 == accountId) {
            return -17;
        }
        if (puzzleType <= 0) {
            return -18;
        }
        if (0 == unitCount || unitCount >= puzzleWidth || puzzleWidth >= puzzleHeight) {
            return -19;
        }

        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("postPuzzle|").append(accountId).append("|").append(puzzleArray).append("|").append(puzzleName).append("|").append(puzzleType).append("|")
                .append(unitCount).append("|").append(puzzleWidth).append("|").append(puzzleHeight);

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            errorParts = null;

            return Integer.parseInt(parseIntegerReply(reply, 0));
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
        if (0 == guestId) {
            return null;
        }
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        if (null == puzzleName) {
            requestBuffer.append("getPuzzle|").append(puzzleId);
        } else {
            requestBuffer.append("getPuzzleByPuzzleName|").append(puzzleName);
        }

        errorCode = -1;

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);
        String[] resp;

        try {
            resp = parseObjectReply(reply);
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
        String[][] puzzles = new String[values.length - 1][];

        for (int i = 0; i < puzzles.length; i++) {
            puzzles[i] = values[i + 1];
        }

        return puzzles;
    }

    private static String[][] getPQRSPuzzleList(int from, int puzzleWidth, int to) {
        // Here unitCount is -1, so puzzleWidth chooses the command. A positive value sends
        // getPQRSPuzzles with type 1, width puzzleWidth and height 20. A value of 0 or below sends
        // getMyPuzzles with type 1 and height 20.
        String[][] values = requestPuzzles(null, -1, 1, puzzleWidth, 20, -1);

        if (null == values) {
            return null;
        }
        // the first row of the response is dropped
        String[][] puzzles = new String[values.length - 1][];

        for (int i = 0; i < puzzles.length; i++) {
            puzzles[i] = values[i + 1];
        }

        return puzzles;
    }

    /**
     * The command is chosen from the arguments. A username selects a lookup by user. Otherwise a
     * positive unitCount asks for that many random puzzles, a positive puzzleWidth (with unitCount
     * <= 0) asks for a filtered list, and when neither is positive the caller's own puzzles are
     * requested.
     */
    private static String[][] requestPuzzles(String username, int unitCount, int puzzleType, int puzzleWidth, int puzzleHeight, int unitVisibility) {
        int userId = 0;
        String[][] resp = null;

        if (0 == guestId) {
            return null;
        }
        // Uses the account id when logged in, and otherwise the guest id.
        userId = 0 == accountId ? guestId : accountId;
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        if (null == username) {
            if (unitCount <= 0 && puzzleWidth <= 0) {
                requestBuffer.append("getMyPuzzles|").append(userId).append('|').append(puzzleType).append('|').append(puzzleHeight);
            } else if (unitCount > 0) {
                requestBuffer.append("getRandomPuzzles|").append(userId).append('|').append(unitCount);
            } else {
                requestBuffer.append("getPQRSPuzzles|").append(userId).append('|').append(puzzleType).append('|').append(puzzleWidth).append('|').append(puzzleHeight);
            }
        } else {
            // unitVisibility is sent as the text "true" only when it equals 1.
            requestBuffer.append("getPuzzlesByUsername|").append(username).append("|").append(puzzleType).append("|").append(puzzleHeight).append("|")
                    .append(puzzleWidth).append("|").append(1 == unitVisibility ? "true" : "false");
        }

        errorCode = -1;

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            // If the parsed object is not a String[][], the cast throws and the method returns
            // null with errorCode still -1.
            resp = (String[][]) parseArrayReply(reply);
            errorCode = 0;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        return resp;
    }

    private static int ratePuzzles(int[] puzzleIds, byte[] ratings, byte count) {
        // Both arrays must hold at least count entries. Every rating must be +1 or -1, and a bad
        // one stops the method with -23 partway through building the request.
        if (null == puzzleIds || null == ratings || puzzleIds.length < count || ratings.length < count || count <= 0) {
            return -23;
        }
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        if (0 == accountId) {
            return -17;
        }

        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("rateMultiplePuzzles|").append(accountId).append("|STRING");
        for (int i = 0; i < count; i++) {
            if (ratings[i] != 1 && ratings[i] != -1) {
                return -23;
            }
            // Builds "STRING,+id:rating" pairs. For example, ids {12, 40}, ratings {1, -1} and
            // count 2 give "|STRING,+12:1,+40:-1".
            requestBuffer.append(",+").append(puzzleIds[i]).append(':').append(ratings[i]);
        }

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            // A non-zero field 0 in the reply is returned unchanged, and 0 is turned into 1.
            int result = Integer.parseInt(parseIntegerReply(reply, 0));
            if (0 != result) {
                return result;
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
        int userId = 0;
        int secondBlockStart = -1;
        StringBuffer prefixBuffer;

        (prefixBuffer = new StringBuffer(5)).append(1);
        if ((null != puzzleIds && puzzleIds.length < count) || (null != gameModes && gameModes.length < count) || count < 0) {
            return -19;
        }
        userId = 0 == accountId ? guestId : accountId;
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "PQRSMGR");
        requestBuffer.append("postGetScores|").append(userId).append("|STRING");
        for (int i = 0; i < count; i++) {
            // Each mode must be 1, 2 or 3, otherwise -19 is returned before anything is sent.
            if (gameModes[i] < 1 || gameModes[i] > 3) {
                return -19;
            }
            requestBuffer.append(",+").append(puzzleIds[i]).append(':').append(gameModes[i]);
        }
        requestBuffer.append('|').append(1).append('|').append(5);

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            String[][] resp = (String[][]) parseArrayReply(reply);
            if (null == resp) {
                // With fewer than 10 rows, the block boundary is the last row that starts with
                // "1". For example, 7 rows with that row at index 4 give bestScore 4 and localRowCount
                // 3: rows 0 to 3 fill the list arrays, and rows 4 to 6 fill rowNumbers, labels and
                // labelX.
                return -1;
            } else if (resp.length < 10) {
                // find the last row whose entry starts with the prefix
                for (int i = resp.length - 1; i >= 0; i--) {
                    if (resp[i][0].startsWith(prefixBuffer.toString())) {
                        secondBlockStart = i;
                        break;
                    }
                }

                // When no row starts with "1", every row counts toward both blocks.
                if (-1 == secondBlockStart) {
                    localRowCount = bestScore = Math.min(5, resp.length);
                } else {
                    bestScore = Math.min(5, secondBlockStart);
                    localRowCount = Math.min(5, resp.length - secondBlockStart);
                }
            } else {
                // With 10 or more rows the split is fixed: rows 0 to 4 form the first block and
                // rows 5 to 9 the second.
                bestScore = 5;
                localRowCount = Math.min(5, 5);
                secondBlockStart = 5;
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

            for (int i = 0; i < localRowCount; i++) {
                // Without a boundary, only the ids are copied across, and labels and labelX keep
                // their earlier contents.
                if (-1 == secondBlockStart) {
                    rowNumbers[i] = listIds[i];
                } else {
                    int secondColon;
                    int firstColon = secondColon = resp[i + secondBlockStart][0].indexOf(':');
                    rowNumbers[i] = Integer.parseInt(resp[i + secondBlockStart][0].substring(0, firstColon));

                    firstColon = resp[i + secondBlockStart][0].indexOf(':', firstColon + 1);
                    secondColon = resp[i + secondBlockStart][0].indexOf(':', firstColon + 1);

                    labels[i] = resp[i + secondBlockStart][0].substring(firstColon + 1, secondColon);
                    labelX[i] = Integer.parseInt(resp[i + secondBlockStart][0].substring(secondColon + 1));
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
    private static int requestPasswordReset() {
        int id = 0;

        if (0 == accountId) {
            return -17;
        }
        if (null == email) {
            return -16;
        }
        if (0 == hardwareId) {
            hardwareId = fetchHardwareId(deviceId, carrierCountryId);
        }
        requestBuffer = buildRequest("pqrs", "JEUSERA");
        requestBuffer.append("forgotPassword|").append(email);

        byte[] reply = GameResources.fetchUrlBytes(requestBuffer);

        try {
            id = Integer.parseInt(parseIntegerReply(reply, 0));

            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Does nothing when Painter.readRecord returns null. Otherwise it records the slot, reads shotLimit and
     * goldScore from the record table chosen by type, then draws the page, the slider markers and
     * finally the pattern onto the same image, so the tiles land on top.
     */
    private final void loadStoredLevel(String type, byte slot) {
        byte[] record;

        if (null == (record = Painter.readRecord(type, slot))) {
            return;
        }
        setPosition(GameResources.toFixed(12), GameResources.toFixed(14));
        currentSlot = slot;

        if ("u" == type) {
            shotLimit = itemData[1 + 24 * slot];
            goldScore = itemData[2 + 24 * slot];
        } else if ("d" == type) {
            shotLimit = levelData[4 + 41 * slot];
            goldScore = levelData[5 + 41 * slot];
        }
        // The segment's first byte chooses the page. The whole segment is decoded on a
        // 12-tile-wide grid starting at originX.
        drawPage(Painter.images[0].getGraphics(), record[0]);
        drawSliderMarkers(Painter.images[0].getGraphics(), 0, areaHeight);
        drawPattern(record, 0, record.length, 12, Painter.images[0].getGraphics(), originX, 0);
    }

    /**
     * Reads its slot data from the hi tables instead of loading a segment. hiRatings[slot] limits
     * how far drawPattern may look ahead in hiTable[slot].
     */
    private final void showSlot(byte slot) {
        setPosition(GameResources.toFixed(12), GameResources.toFixed(14));
        currentSlot = slot;

        shotLimit = hiLevels[slot];
        goldScore = hiFlags[slot];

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
                byte code = data[offset++];

                if (0 == (code & 0x80)) {
                    byte tileType = (byte) (code & 0x7f);
                    short computedFixedX = 0;

                    // Fixed-point position built by repeated addition: X = cellCount *
                    // GameResources.QUARTER and Y = rowCount * GameResources.QUARTER.
                    for (byte k = 0; k < cellCount; k++) {
                        computedFixedX += GameResources.QUARTER;
                    }
                    short computedFixedY = 0;

                    for (byte k = 0; k < rowCount; k++) {
                        computedFixedY += GameResources.QUARTER;
                    }

                    if (0 == tileType || 35 == tileType || 36 == tileType || 37 == tileType || 50 == tileType || 51 == tileType || 52 == tileType || 53 == tileType) {
                        // a horizontal run of wall tiles becomes one unit
                        byte runLength = 0;
                        short extra = 0;
                        byte nextValue;

                        // Each wall tile in the run is drawn through drawClipped with a frame
                        // picked by its type, and the run's width grows by GameResources.ONE for each tile.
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
                            extra += GameResources.ONE;
                            slotIndex++;
                            // offset already points past the first tile of the run, so offset +
                            // runLength - 1 is the next unread byte. Past length, -128 has its
                            // high bit set and ends the run.
                            if (length > offset + runLength - 1) {
                                tileType = (byte) ((nextValue = data[offset + runLength - 1]) & 0x7f);
                            } else {
                                nextValue = -128;
                            }
                        } while (0 == (nextValue & 0x80) && computedFixedX + extra < GameResources.toFixed(gridWidth) && (0 == tileType || 35 == tileType || 36 == tileType || 37 == tileType || 50 == tileType || 51 == tileType || 52 == tileType || 53 == tileType));

                        // The whole run becomes a single type-0 unit as wide as extra, and offset
                        // skips the extra bytes the run consumed.
                        UnitBattle.addUnit(0, unitIndex, computedFixedX, computedFixedY, extra, GameResources.ONE);
                        offset += runLength - 1;
                        cellCount += runLength << 2;
                        // Tiles fill whole 4-cell steps, so reaching the row limit simply resets
                        // to column 0 on the next row.
                        if (rowLimit <= cellCount) {
                            cellCount = 0;
                            rowCount++;
                        }
                    } else {
                        UnitBattle.addUnit(tileType, unitIndex, computedFixedX, computedFixedY, GameResources.ONE, GameResources.ONE);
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
                short skip = (short) (code & 0x7f);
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

            // The number of units added is published so that UnitBattle uses only the first
            // unitIndex entries.
            UnitBattle.unitCount = unitIndex;
        }
    }


	/*
	 * Holds the game's shared static state and the drawing helpers for its screens. That state
	 * includes save slots and phase locks in one byte array, sprite frames drawn with anchoring and
	 * clipping, packed background layouts, dialog boxes, a two-button menu and text-entry forms.
	 * Nearly every method reads or writes the static fields, so the sprite tables, images, saveData
	 * and text buffer must be loaded before any drawing or slot call. Drawing funnels through
	 * drawClipped into drawTile, which trims a frame against the clip and passes the source rectangle
	 * to Painter.drawImageClipped.
	 */
  private final void initLevel() {
    levelScore = 0;
    shotsLeft = shotLimit;
    rating = 1;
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
    replayAvailable = false;
    replayStarted = false;
    resetKeys();
    dirtyFlags = (byte) (dirtyFlags | 1);
  }

  private static void setPosition(short aCenterX, short aCenterY) {
    centerX = aCenterX;
    centerY = aCenterY;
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
  private static byte threeStarThreshold(int aValue) {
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
      workerRunning = true;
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

  private static byte getLevelRating(int aSlot) {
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
  private static byte groupStart(int aValue) {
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

  private byte countUnlockedRows() {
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

  private static int writeString(String src, byte[] dest, int offset) {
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

  private static boolean isValidName(String s) {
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

  private static void drawTextField(Graphics g, int aEntry, int aX, int aY, int aWidth) {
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
      Graphics g, int aSet, int aFrame, int aX, int aY, boolean aFlipH, boolean aFlipV, int aAnchor) {
    if (g == null) {
      return;
    }
    // Uses the full clip size from 0,0 as the clipping rectangle; aAnchor becomes drawTile's
    // anchor flags.
    drawTile(g, 0, 0, g.getClipWidth(), g.getClipHeight(), aSet, aFrame, aX, aY, aFlipH, aFlipV, aAnchor);
  }

  private static void drawTile(
      Graphics g,
      int aClipX,
      int aClipY,
      int aClipWidth,
      int aClipHeight,
      int aSet,
      int aFrame,
      int aX,
      int aY,
      boolean aFlipH,
      boolean aFlipV,
      int aAnchor) {
    int offset = aFrame << 2;
    int dx = 0;
    int dy = 0;
    int cutW = 0;
    int cutH = 0;
    // Anchor bits: 2 centres horizontally, 4 right-aligns, 0x20 centres vertically and 0x40
    // bottom-aligns, so 66 (2|0x40) means bottom-centre.
    if (0 != (aAnchor & 2)) {
      aX -= spriteFrames[aSet][offset + 2] >> 1;
    } else {
      if (0 != (aAnchor & 4)) {
        aX -= spriteFrames[aSet][offset + 2];
      }
    }
    if (0 != (aAnchor & 0x20)) {
      aY -= spriteFrames[aSet][offset + 3] >> 1;
    } else {
      if (0 != (aAnchor & 0x40)) {
        aY -= spriteFrames[aSet][offset + 3];
      }
    }
    // Overhang past the right edge shrinks the width; with aFlipH, the source start also shifts by
    // that amount, so the cut comes off the other side of the frame.
    if (aX + spriteFrames[aSet][offset + 2] > aClipX + aClipWidth) {
      cutW += aX + spriteFrames[aSet][offset + 2] - aClipX - aClipWidth;
      if (aFlipH) {
        dx += aX + spriteFrames[aSet][offset + 2] - aClipX - aClipWidth;
      }
    }
    // A 20-wide frame at x=-5 with the clip at 0 is drawn at 0 from source x+5 and is 15 wide.
    if (aX < aClipX) {
      dx += aClipX - aX;
      cutW += aClipX - aX;
      aX = aClipX;
    }
    if (aY + spriteFrames[aSet][offset + 3] > aClipY + aClipHeight) {
      cutH += aY + spriteFrames[aSet][offset + 3] - aClipY - aClipHeight;
      if (aFlipV) {
        dy += aY + spriteFrames[aSet][offset + 3] - aClipY - aClipHeight;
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
      if (9 > aSet) {
        Painter.drawImageClipped(
            g,
            spriteImages[aSet],
            aX,
            aY,
            spriteFrames[aSet][offset] + dx,
            spriteFrames[aSet][offset + 1] + dy,
            spriteFrames[aSet][offset + 2] - cutW,
            spriteFrames[aSet][offset + 3] - cutH,
            aFlipH,
            aFlipV);
      } else {
        Painter.drawImageClipped(
            g,
            buttonImage,
            aX,
            aY,
            spriteFrames[aSet][offset] + dx,
            spriteFrames[aSet][offset + 1] + dy,
            spriteFrames[aSet][offset + 2] - cutW,
            spriteFrames[aSet][offset + 3] - cutH,
            aFlipH,
            aFlipV);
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

  // Draws a tiled background and its sprites from the entry aEntry of a packed resource table
  private final int drawSequence(Graphics g, int aEntry, Image aImg, byte[] aSeq) {
    int off = 0;
    // Byte 0 holds the entry count, and an index above it returns 0. Each entry is preceded by a
    // 2-byte length, so the loop skips aEntry entries and the next line steps over the chosen
    // entry's length.
    if (aEntry > aSeq[off++]) {
      return 0;
    }
    for (int n = 0; n < aEntry; n++) {
      off += GameResources.readShort(aSeq, off) + 2;
    }
    off += 1 + 1;
    int borderW = aImg.getWidth();
    int borderH = aImg.getHeight();
    int i = off;
    if (null == aSeq) {
      return 0;
    }
    if (aSeq.length <= i) {
      return 0;
    }
    if (null == aImg) {
      return 0;
    }
    int bgOffset = 0;
    byte cols = aSeq[i++];
    byte rows = aSeq[i++];
    byte bgCellW = aSeq[i++];
    byte bgCellH = aSeq[i++];
    short cellsPerRow = (short) (borderW / bgCellW);
    short cellCount = (short) (cellsPerRow * (short) (borderH / bgCellH));
    // Offsets that centre the grid on the clip; the subtraction is applied before the shift.
    byte drawX = (byte) (cols * bgCellW - g.getClipWidth() >> 1);
    byte drawY = (byte) (rows * bgCellH - g.getClipHeight() >> 1);
    byte cell = 0;
    for (int j = 0; j < rows; j++) {
      // Rows up to rows/4 repeat cell 0, and each later row advances one cell, stopping at the
      // last: with 8 rows, rows 0..2 use cell 0, row 3 cell 1, row 4 cell 2.
      if (rows >> 2 < j && cellCount > cell + 16 / 16) {
        cell = (byte) (cell + 16 / 16);
      }
      for (int k = 0; k < cols; k++) {
        Painter.drawImageClipped(
            g,
            aImg,
            (k * bgCellW) - drawX,
            j * bgCellH - drawY,
            bgOffset + (cell % cellsPerRow) * bgCellW,
            bgOffset + (cell / cellsPerRow) * bgCellH,
            bgCellW,
            bgCellH,
            false,
            false);
      }
    }
    // Unsigned sprite count, then 7 bytes per sprite: set, frame, x and y shorts and a flag byte
    // whose bits 1 and 0 become drawTile's aFlipH and aFlipV.
    short blobCount = (short) (aSeq[i++] & 255);
    for (short m = 0; m < blobCount; m++) {
      byte spriteSet = aSeq[i++];
      byte spriteFrame = aSeq[i++];
      short dstX = GameResources.readShort(aSeq, i);
      i += 2;
      short dstY = GameResources.readShort(aSeq, i);
      i += 2;
      byte packedFlags = aSeq[i++];
      drawClipped(g, spriteSet, spriteFrame, dstX - drawX, dstY - drawY, 0 != (packedFlags & 2), 0 != (packedFlags & 1), 0);
    }
    return i;
  }

  private final int drawPage(Graphics g, byte aPage) {
    // Each page loads its background and draws a fixed iconBytes entry; any other page draws
    // nothing and returns 0.
    switch (aPage) {
      case 0:
        loadTheme((byte) 0);
        return drawSequence(g, 0, frameImage, iconBytes);
      case 1:
        loadTheme((byte) 1);
        return drawSequence(g, 25, frameImage, iconBytes);
      case 2:
        loadTheme((byte) 2);
        return drawSequence(g, 9, frameImage, iconBytes);
      case 3:
        loadTheme((byte) 3);
        return drawSequence(g, 17, frameImage, iconBytes);
      case 4:
        loadTheme((byte) 4);
        return drawSequence(g, 33, frameImage, iconBytes);
    }
    return 0;
  }

  private final void drawTextPanel(Graphics g) {
    // Top edge that centres a dialogHeight-tall box, including its border rows, on halfHeight.
    int border = Painter.halfHeight - (dialogHeight >> 1) - lineSpacing;
    drawRow(g, 0, border, Painter.screenWidth);
    drawRow(g, 0, border + (lineSpacing + dialogHeight), Painter.screenWidth);
    // An arrow appears on a border row only while the text can scroll in that direction.
    drawArrows(g, GameResources.canScrollUp(), GameResources.canScrollDown(), border, border + (lineSpacing + dialogHeight));
    g.setColor(0x0);
    g.fillRect(0, border + lineSpacing, Painter.screenWidth, dialogHeight);
    drawClipped(g, 0, 2, Painter.halfWidth, border + (lineSpacing + dialogHeight), false, false, 66);
    int y = border + (lineSpacing + 4);
    // An optional heading frame (set menuPrevious, frame menuNext) is centred at the top and
    // pushes the text down by its height plus 4.
    if (0 <= menuPrevious) {
      drawClipped(g, menuPrevious, menuNext, Painter.halfWidth, y, false, false, 2);
      y += tableValue(menuPrevious, menuNext, (byte) 3) + 4;
    }
    // When getTextBlockHeight is below the space left above the bottom frame, y moves down by half the
    // difference: with 60 pixels of space and 40 from getTextBlockHeight, y grows by 10.
    if (GameResources.getTextBlockHeight() < ((border + dialogHeight - y) - tableValue(0, 2, (byte) 3) - 4)) {
      y += ((border + dialogHeight - y) - tableValue(0, 2, (byte) 3) - 4 - GameResources.getTextBlockHeight()) >> 1;
    }
    GameResources.drawTextWithIcons(g, (short) 4, (short) y);
  }

  private final void drawHeader(Graphics g) {
    short y = bonusX;
    drawRow(g, 0, y, Painter.screenWidth);
    drawRow(g, 0, y + lineSpacing + barHeight, Painter.screenWidth);
    int textY = y + lineSpacing;
    g.setColor(0x0);
    g.fillRect(0, textY, Painter.screenWidth, barHeight);
    GameResources.drawTextWithIcons(g, (short) 4, (short) textY);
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
    scratchBuffer.delete(0, scratchBuffer.length());
    scratchBuffer.append(GameResources.getString((short) 7));
    GameResources.drawAlignedString(g, scratchBuffer.toString(), leftX, aY, 2);
    int rightX = Painter.halfWidth + (buttonGap >> 1);
    drawClipped(g, 3, 8, rightX, aY + GameResources.getFontHeight(), false, false, 2);
    if (1 == focusedButton) {
      drawCorners(g, rightX, aY + GameResources.getFontHeight() + (tableValue(3, 8, (byte) 3) >> 1), (byte) 3);
    }
    scratchBuffer.delete(0, scratchBuffer.length());
    scratchBuffer.append(GameResources.getString((short) 8));
    GameResources.drawAlignedString(g, scratchBuffer.toString(), rightX, aY, 2);
  }

  private final void drawList(Graphics g) {
    int left = tableValue(4, 0, (byte) 2) << 1;
    // Bit 0x20 draws the message once and is then cleared, so the message repeats only after
    // something sets the bit again.
    if (0 != (dirtyFlags & 0x20)) {
      drawMessage(g, GameResources.getString(promptTextId), 4);
      GameResources.drawTextWithIcons(g, (short) 4, (short) (listTop + 4));
      dirtyFlags &= ~0x20;
    }
    int rowY = listTop + (listHeight >> 1);
    g.fillRect(left, rowY, bonusY, 3 * GameResources.getFontHeight() + 4);
    drawTextField(g, 0, left, rowY, bonusY);
    rowY = rowY + (GameResources.getFontHeight() + 4);
    GameResources.drawCaseIndicator(g, left, rowY);
    GameResources.drawCharPicker(g, left, rowY + GameResources.getFontHeight());
  }

  private final void drawDetails(Graphics g) {
    int left = tableValue(4, 0, (byte) 2) << 1;
    if (0 != (dirtyFlags & 0x20)) {
      drawMessage(g, GameResources.getString(promptTextId), 4);
      GameResources.drawTextWithIcons(g, (short) 4, (short) (listTop + 4));
      dirtyFlags &= ~0x20;
    }
    // Starts one field plus 2 above the list's middle, so the second line, the one with the split
    // fields, falls near the centre.
    int rowY = listTop + (listHeight >> 1) - 2 - GameResources.getFontHeight() - 4;
    int dotX = 0;
    int y = 0;
    g.fillRect(left, rowY, bonusY, (GameResources.getFontHeight() << 2) + 3 * 4);
    drawTextField(g, 0, left, rowY, bonusY);
    rowY = rowY + (GameResources.getFontHeight() + 4 + 2);
    int field1X = 0;
    field1X += GameResources.drawCharAt(g, '@', left, rowY + 2);
    // With bonusY 100, '@' 8 wide, '.' 3 wide, and drawCharAt returning those widths, field 1 is
    // 75-11-1=63 wide at 8, '.' sits at 72, and field 2 is 25 wide at 75, so the row ends exactly
    // at 100.
    int w = bonusY;
    w -= (w >> 2);
    w -= GameResources.charWidth('@') + GameResources.charWidth('.');
    w--;
    drawTextField(g, 1, left + field1X, rowY, w);
    dotX = field1X + (w + 1);
    int field2X = dotX;
    field2X += GameResources.drawCharAt(g, '.', left + field2X, rowY + 2);
    w = bonusY >> 2;
    drawTextField(g, 2, left + field2X, rowY, w);
    rowY = rowY + (GameResources.getFontHeight() + 4);
    GameResources.drawCaseIndicator(g, left, rowY);
    GameResources.drawCharPicker(g, left, rowY + GameResources.getFontHeight());
  }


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
    private final void drawTabs(Graphics graphics, final int captionY) {
        // y of the icon row, one font height below the caption row at captionY.
        int iconY = captionY + GameResources.getFontHeight();
        // Slot 0 is drawn only when cursorPos is 2, and slot 4 only when it is 3. Those positions
        // show four icons and every other cursorPos shows three.
        if (2 == GameEngine.cursorPos) {
            drawClipped(graphics, 3, GameEngine.entryKinds[GameEngine.menuEntries[GameEngine.scrollOffset]], GameEngine.currentPos[0], iconY, false, false, 2);
        }
        // Slot indexes wrap around the item ring. With 6 items and scrollOffset 4, slot 1 is item
        // 5, slot 3 is (4+3)%6 = 1 and slot 4 is 8%6 = 2.
        final int slot1 = (GameEngine.scrollOffset + 1) % GameEngine.menuEntries.length;

        drawClipped(graphics, 3, entryKinds[menuEntries[slot1]], GameEngine.currentPos[1], iconY, false, false, 2);

        // The centre slot always shows menuCursor directly rather than an offset from
        // scrollOffset.
        drawClipped(graphics, 3, entryKinds[menuEntries[menuCursor]], GameEngine.currentPos[2], iconY, false, false, 2);

        // The item name is shown only in cursor position 0. It is centred on slot 2 in the caption
        // row at y captionY.
        if (0 == GameEngine.cursorPos) {
            GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
            GameEngine.scratchBuffer.append(GameResources.getString(GameEngine.entryTextIds[GameEngine.menuEntries[GameEngine.menuCursor]]));
            GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), GameEngine.currentPos[2], captionY, 2);
        }

        final int slot3 = (GameEngine.scrollOffset + 3) % GameEngine.menuEntries.length;

        drawClipped(graphics, 3, entryKinds[menuEntries[slot3]], GameEngine.currentPos[3], iconY, false, false, 2);

        if (3 == GameEngine.cursorPos) {
            final int slot4 = (GameEngine.scrollOffset + 4) % GameEngine.menuEntries.length;

            drawClipped(graphics, 3, entryKinds[menuEntries[slot4]], GameEngine.currentPos[4], iconY, false, false, 2);
        }
        // The marker is placed at labelOffsets[2] horizontally and half the selected item's table
        // value below the top of the icon row.
        final short iconWidth = tableValue(3, entryKinds[menuEntries[menuCursor]], (byte) 2);

        final int markerY = iconY + (iconWidth >> 1);
        final int markerX = GameEngine.labelOffsets[2];

        drawCorners(graphics, markerX, markerY, (byte) 3);
    }
    
    private static void drawCursorIcon(Graphics graphics, int x, int y) {
        // Anchor 3 is HCENTER|VCENTER, so sprite 7 is centred on (x, y).
        graphics.drawImage(GameEngine.spriteImages[7], x, y, 3);
    }

    private final short drawTopBar(Graphics graphics) {
        // Top of the black bar, lineSpacing below mid-screen. The rules sit at lineSpacing above
        // it and at its bottom edge.
        int barTop = (Painter.screenHeight >> 1) + GameEngine.lineSpacing;
        // padding is half a font height: the top padding of the caption inside the bar.
        final int padding = GameResources.getFontHeight() >> 1;
        final int textHeight = GameResources.getFontHeight() + (padding << 1);
        final short iconHeight = tableValue(3, 0, (byte) 3);

        // Bar height is a font height, two half-height paddings and the table value. With font
        // height 12 and a table value of 16, that gives 6+6+12+16 = 40.
        final int bandHeight = textHeight + iconHeight;
        // bit 0x20 of dirtyFlags requests a full redraw of the static parts
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            drawSequence(graphics, 41, GameEngine.frameImage, GameEngine.iconBytes);
            // Substate 35 skips both the rules and the bar fill, so whatever is already on screen
            // shows through there.
            if (35 != GameEngine.subState) {
                drawRow(graphics, 0, barTop - GameEngine.lineSpacing, Painter.screenWidth);
                drawRow(graphics, 0, barTop + bandHeight, Painter.screenWidth);
            }
        }
        if (35 != GameEngine.subState) {

            graphics.setColor(0);

            graphics.fillRect(0, barTop, Painter.screenWidth, bandHeight);
        }
        // Returns the caption y, half a font height into the bar. With screenHeight 208 and
        // lineSpacing 4 the bar starts at 108 and this returns 114.
        return (short) (barTop + padding);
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
            // Masking with 0xFFFFFFDF clears only bit 0x20, so the static parts are not repainted
            // on later frames until the bit is set again.
            GameEngine.dirtyFlags = (byte) (GameEngine.dirtyFlags & 0xFFFFFFDF);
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
            GameEngine.dirtyFlags = (byte) (GameEngine.dirtyFlags & 0xFFFFFFDF);
        }
        // The header is drawn on every call, outside the full-redraw check.
        drawHeader(graphics);
    }

    private final void drawMessage(Graphics graphics, String label, final int flags) {
        graphics.setColor(0);

        // Blanks the whole screen before the two horizontal rules at hudLeft and bottomY.
        graphics.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
        drawRow(graphics, 0, GameEngine.hudLeft, Painter.screenWidth);
        drawRow(graphics, 0, GameEngine.bottomY, Painter.screenWidth);

        // The title is centred horizontally at y hudLeft / 2, midway between the screen top and
        // the upper rule.
        GameResources.drawAlignedString(graphics, label, Painter.halfWidth, GameEngine.hudLeft >> 1, 34);

        // Bit 0x4 of flags adds the help button and bit 0x2 adds the bottom-centre sprite;
        // drawSlotPage passes 4, so it gets only the help button.
        if (0 != (0x4 & flags)) {
            drawHelpButton(graphics);
        }
        if (0 != (flags & 0x2)) {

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

    private static void drawToggleButton(Graphics graphics, byte set, byte frame, boolean flipH, boolean flipV) {
        // Takes the corner opposite to the help and cancel buttons for the same swapSoftKeys
        // value.
        if (Painter.swapSoftKeys) {
            drawClipped(graphics, set, frame, Painter.screenWidth, Painter.screenHeight, flipH, false, 68);
        } else {
            drawClipped(graphics, set, frame, 0, Painter.screenHeight, flipH, false, 64);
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

    private final void drawPromptScreen(Graphics graphics, final String title, final int flags) {
        if (0 != (0x20 & GameEngine.dirtyFlags)) {
            drawMessage(graphics, title, flags);

            GameEngine.dirtyFlags = (byte) (GameEngine.dirtyFlags & 0xFFFFFFDF);
        }

        // The list band is cleared on every call. The rules are drawn again afterwards in case the
        // fill reached them.
        clearListArea(graphics);

        drawRow(graphics, 0, GameEngine.hudLeft, Painter.screenWidth);
        drawRow(graphics, 0, GameEngine.bottomY, Painter.screenWidth);
        // The up arrow shows when rows are hidden above. The down arrow shows when more rows
        // follow: 10 items with scrollOffset 3 and listRowsShown 5 shows both, since 10 > 8.
        drawArrows(graphics, 0 < GameEngine.scrollOffset, GameEngine.menuEntries.length > GameEngine.scrollOffset + GameEngine.listRowsShown, GameEngine.hudLeft, GameEngine.bottomY);

        drawItemList(graphics, 4, GameEngine.listTop + GameEngine.listTopPadding);
    }

    private final void drawItemList(Graphics graphics, final int left, int y) {
        // The window is scrollOffset up to scrollOffset + listRowsShown, clamped to the item count.
        // Near the end of the list fewer rows are drawn.
        int end = GameEngine.scrollOffset + GameEngine.listRowsShown;
        if (GameEngine.menuEntries.length < end) {
            end = GameEngine.menuEntries.length;
        }
        for (byte index = GameEngine.scrollOffset; index < end; ++index) {
            // items are always drawn at a fixed left margin
            final int itemX = 4;

            final byte type = GameEngine.menuEntries[index];

            final boolean selected = index == GameEngine.menuCursor;
            // entryKinds maps an item type to its sprite frame, which also keys the table-value
            // lookups below.
            final short frame = GameEngine.entryKinds[type];

            final short iconWidth = tableValue(3, frame, (byte) 2);

            final short iconHeight = tableValue(3, frame, (byte) 3);
            drawClipped(graphics, 3, frame, itemX, y, false, false, 0);

            // The selection marker is centred on the icon, using half its horizontal and vertical
            // table values.
            if (selected) {
                final int markerX = itemX + (iconWidth >> 1);
                final int markerY = y + (iconHeight >> 1);

                drawCorners(graphics, markerX, markerY, (byte) 3);

            }
            GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
            GameEngine.scratchBuffer.append(GameResources.getString(GameEngine.entryTextIds[type]));
            // The label starts right of the icon, spaced by animStep, and is vertically centred on
            // it.
            GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), itemX + iconWidth + GameEngine.animStep, y + (iconHeight >> 1), 32);

            y = y + GameEngine.listRowSpacing;
        }
    }

    private final void drawListItems(Graphics g, int x, int y) {
        // Fixed sizes from table 4, entry 0, shared by every row: the first value offsets x and
        // the second offsets y.
        final short frameWidth = tableValue(4, 0, (byte) 2);
        final short frameHeight = tableValue(4, 0, (byte) 3);

        // Runs from scrollOffset to the end of cellCodes with no window limit, so rows continue
        // past the bottom if the list is long.
        for (byte index = GameEngine.scrollOffset; index < GameEngine.cellCodes.length; ++index) {
            if (index == GameEngine.menuCursor) {
                drawCorners(g, x + frameWidth, y + frameHeight, (byte) 0);
            }

            // The label x is 2.5 times the first size; with a size of 8 the text starts at x + 20.
            // Each row then advances by twice the second size.
            GameResources.drawAlignedString(g, GameResources.getString(GameEngine.cellCodes[index]), x + (frameWidth << 1) + (frameWidth >> 1), y + frameHeight, 32);
            y += frameHeight << 1;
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
            GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
            GameEngine.dirtyFlags = (byte) (GameEngine.dirtyFlags & 0xFFFFFFDF);
        }
        graphics.setColor(0);

        // Unlike clearListArea, this blanks everything from listTop down to the lower rule.
        graphics.fillRect(0, listTop, Painter.screenWidth, GameEngine.bottomY - listTop);

        GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
        // Slot 0 is the header cell and uses string 38. Other slots use string 39 followed by the
        // slot's name.
        if (0 == GameEngine.selectedLevel) {
            GameEngine.scratchBuffer.append(GameResources.getString((short) 38));
        } else {
            GameEngine.scratchBuffer.append(GameResources.getString((short) 39));

            GameEngine.scratchBuffer.append(" ");
            appendCellName(GameEngine.selectedLevel, GameEngine.scratchBuffer);
        }

        GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), Painter.halfWidth, listTop, 2);

        final int valueY = listTop + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        // selectedLevel indexes pairs of bytes: saveData[6 + 2k] is the slot flag and
        // storyLevelGoals[2k], [2k+1] its values. Values show only for k in 0..40 whose flag byte is
        // zero.
        if (0 <= GameEngine.selectedLevel && 41 > GameEngine.selectedLevel && 0 == GameEngine.saveData[6 + (GameEngine.selectedLevel << 1)]) {
            drawValuePair(graphics, storyLevelGoals[GameEngine.selectedLevel << 1], GameEngine.storyLevelGoals[(GameEngine.selectedLevel << 1) + 1], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }

        final int gridWidth = 5 * GameEngine.gridCellWidth;
        // The five-cell grid is centred horizontally. With halfWidth 88 and gridCellWidth 24 it starts at
        // 88 - 60 = 28.
        final int gridX = Painter.halfWidth - (gridWidth >> 1);
        final int halfCellW = GameEngine.gridCellWidth >> 1;
        final int halfCellH = GameEngine.gridCellHeight >> 1;
        int cellX = gridX;
        int cellY;
        // The grid is centred vertically in the space between the value line and bottomY, assuming
        // five full rows.
        final int gridY = cellY = valueY + (GameEngine.bottomY - valueY - GameEngine.gridCellHeight * 5 >> 1);

        // Shows at most five rows, clamped to levelGridRows rows in total.
        int endIndex = GameEngine.pageStart + 5;
        if (GameEngine.levelGridRows < endIndex) {
            endIndex = GameEngine.levelGridRows;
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
            // Row 0 is a single full-width header cell whose highlight corresponds to selectedLevel
            // 0.
            if (0 == row) {
                graphics.setColor(0);

                graphics.fillRect(cellX, cellY, GameEngine.gridCellWidth * 5, GameEngine.gridCellHeight);
                drawClipped(graphics, 0, 8, Painter.halfWidth, cellY, false, false, 2);

                if (0 == GameEngine.selectedLevel) {
                    drawCorners(graphics, Painter.halfWidth, cellY + (GameEngine.gridCellHeight >> 1), (byte) 0);

                }
                cellY += GameEngine.gridCellHeight;
            } else {
                // The left column is built as a strip: a cap sprite, then sprite 5 repeated every
                // step pixels to fill the height between the caps, then a second cap.
                drawClipped(graphics, 1, 6, cellX, cellY, false, true, 0);
                int topY = cellY + tableValue(1, 6, (byte) 3);
                final int fillHeight = GameEngine.gridCellHeight - (tableValue(1, 6, (byte) 3) << 1);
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

                int slotX = cellX + GameEngine.gridCellWidth;
                for (byte column = 0; column < 4; ++column) {
                    // A zero flag byte draws the filled background and the icon stored in the byte
                    // after it; any other value draws the empty background.
                    if (0 == GameEngine.saveData[6 + (saveIndex << 1)]) {
                        drawClipped(graphics, 0, 5, slotX, cellY, false, false, 0);

                        drawClipped(graphics, 1, GameEngine.saveData[6 + (saveIndex << 1) + 1], slotX + halfCellW, cellY + halfCellH, false, false, 34);

                    } else {
                        drawClipped(graphics, 0, 6, slotX, cellY, false, false, 0);

                    }
                    if (saveIndex == GameEngine.selectedLevel) {
                        drawCorners(graphics, slotX + (GameEngine.gridCellWidth >> 1), cellY + (GameEngine.gridCellHeight >> 1), (byte) 0);

                    }
                    slotX += GameEngine.gridCellWidth;
                    // saveIndex keeps counting across rows, so each row of four continues where
                    // the previous one ended.
                    ++saveIndex;
                }
                cellX = gridX;
                cellY += GameEngine.gridCellHeight;
            }
        }
        final int rowWidth = GameEngine.gridCellWidth * 5;

        graphics.setColor(0);

        // Clears a column two table values wide right of the grid, so stale arrows from the
        // previous page disappear.
        graphics.fillRect(gridX + rowWidth, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.gridCellHeight);
        // The top arrow pair appears when earlier rows exist and the bottom pair when rows remain
        // beyond this page. Each pair is two copies side by side with different flag arguments.
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + rowWidth, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + rowWidth + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.levelGridRows > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + rowWidth, gridY + 5 * GameEngine.gridCellHeight, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + rowWidth + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.gridCellHeight, false, false, 64);

        }
    }

    private final void drawFlaggedGrid(Graphics graphics) {
        final short listTop = GameEngine.listTop;
        GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
        // The heading is string 43; the text row below describes the selected entry or shows '-'.
        GameEngine.scratchBuffer.append(GameResources.getString((short) 43));

        GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), Painter.halfWidth, listTop, 2);

        final int textY = listTop + GameResources.getFontHeight();
        GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
        // Entries are 24 bytes long, so entry 3 starts at byte 72 and its value pair is read from
        // bytes 73 and 74.
        if (0 != (GameEngine.itemData[GameEngine.selectedLevel * 24] & 0x1)) {
            appendDescription(GameEngine.selectedLevel, GameEngine.scratchBuffer);
        } else {
            GameEngine.scratchBuffer.append('-');
        }

        GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), Painter.halfWidth, textY, 2);

        final int valueY = textY + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        if (0 != (GameEngine.itemData[GameEngine.selectedLevel * 24] & 0x1)) {
            drawValuePair(graphics, GameEngine.itemData[GameEngine.selectedLevel * 24 + 1], GameEngine.itemData[GameEngine.selectedLevel * 24 + 2], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }
        final int gridY = valueY + (GameEngine.bottomY - valueY - GameEngine.gridCellHeight * 5 >> 1);
        final int gridX = Painter.halfWidth - (5 * GameEngine.gridCellWidth >> 1);
        final int halfCellW = GameEngine.gridCellWidth >> 1;
        final int halfCellH = GameEngine.gridCellHeight >> 1;
        int cellX = gridX;
        int cellY = gridY;

        graphics.setColor(0);
        // The whole 5-by-5 grid area is blanked first, so rows past the page end are left empty.
        graphics.fillRect(cellX, cellY, 5 * GameEngine.gridCellWidth, 5 * GameEngine.gridCellHeight);
        // slotGridRows counts rows of five here, so paging works in rows: pageStart 2 starts at
        // entry 10.
        int endRow = GameEngine.pageStart + 5;
        if (GameEngine.slotGridRows < endRow) {
            endRow = GameEngine.slotGridRows;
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
                if (entryIndex == GameEngine.selectedLevel) {
                    drawCorners(graphics, cellX + (GameEngine.gridCellWidth >> 1), cellY + (GameEngine.gridCellHeight >> 1), (byte) 0);
                }
                cellX += GameEngine.gridCellWidth;
                ++entryIndex;
            }
            cellX = gridX;
            cellY += GameEngine.gridCellHeight;
        }

        final int gridWidth = GameEngine.gridCellWidth * 5;

        graphics.setColor(0);
        // Same arrow column logic as drawSlotPage, bounded by slotGridRows instead of levelGridRows.
        graphics.fillRect(gridX + gridWidth, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.gridCellHeight);
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.slotGridRows > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY + 5 * GameEngine.gridCellHeight, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.gridCellHeight, false, false, 64);

        }
    }

    private final void drawRecordGrid(Graphics graphics) {
        final short listTop = GameEngine.listTop;
        // The heading is string 44. The rest mirrors drawFlaggedGrid, but reads levelData records
        // 41 bytes long.
        GameResources.drawAlignedString(graphics, GameResources.getString((short) 44), Painter.halfWidth, listTop, 2);

        final int textY = listTop + GameResources.getFontHeight();
        GameEngine.scratchBuffer.delete(0, GameEngine.scratchBuffer.length());
        // A record counts as present when the int read from its start is positive. For
        // selectedLevel 3 the record starts at byte 123.
        if (0 < GameResources.readInt(GameEngine.levelData, GameEngine.selectedLevel * 41)) {
            appendExtra(GameEngine.selectedLevel, GameEngine.scratchBuffer);
        } else {
            GameEngine.scratchBuffer.append('-');
        }

        GameResources.drawAlignedString(graphics, GameEngine.scratchBuffer.toString(), Painter.halfWidth, textY, 2);

        final int valueY = textY + (GameResources.getFontHeight() + (GameEngine.animDelay >> 1));
        if (0 < GameResources.readInt(GameEngine.levelData, GameEngine.selectedLevel * 41)) {
            // The value pair comes from bytes 4 and 5 of the record; selectedLevel 3 reads bytes
            // 127 and 128.
            drawValuePair(graphics, GameEngine.levelData[GameEngine.selectedLevel * 41 + 4], GameEngine.levelData[GameEngine.selectedLevel * 41 + 5], Painter.halfWidth, valueY);
        } else {
            drawValuePair(graphics, (byte) -1, (byte) -1, Painter.halfWidth, valueY);
        }
        final int gridY = valueY + (GameEngine.bottomY - valueY - GameEngine.gridCellHeight * 5 >> 1);
        final int gridX = Painter.halfWidth - (5 * GameEngine.gridCellWidth >> 1);
        final int halfCellW = GameEngine.gridCellWidth >> 1;
        final int halfCellH = GameEngine.gridCellHeight >> 1;
        int cellX = gridX;
        int cellY = gridY;

        graphics.setColor(0);
        graphics.fillRect(cellX, cellY, 5 * GameEngine.gridCellWidth, 5 * GameEngine.gridCellHeight);
        // Row count and paging share slotGridRows with drawFlaggedGrid, so both grids page through
        // the same number of rows.
        int endRow = GameEngine.pageStart + 5;
        if (GameEngine.slotGridRows < endRow) {
            endRow = GameEngine.slotGridRows;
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
                if (recordIndex == GameEngine.selectedLevel) {
                    final int cornerX = cellX + (GameEngine.gridCellWidth >> 1);
                    final int cornerY = cellY + (GameEngine.gridCellHeight >> 1);

                    drawCorners(graphics, cornerX, cornerY, (byte) 0);

                }
                cellX += GameEngine.gridCellWidth;
                ++recordIndex;
            }
            cellX = gridX;
            cellY += GameEngine.gridCellHeight;
        }

        final int gridWidth = GameEngine.gridCellWidth * 5;

        graphics.setColor(0);
        // Clears the arrow column, then draws up and down arrow pairs exactly as the other two
        // grids do.
        graphics.fillRect(gridX + gridWidth, gridY, tableValue(6, 12, (byte) 2) << 1, 5 * GameEngine.gridCellHeight);
        if (0 < GameEngine.pageStart) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY, true, true, 0);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY, false, true, 0);

        }
        if (GameEngine.slotGridRows > GameEngine.pageStart + 5) {

            drawClipped(graphics, 6, 12, gridX + gridWidth, gridY + 5 * GameEngine.gridCellHeight, true, false, 64);

            drawClipped(graphics, 6, 12, gridX + gridWidth + tableValue(6, 12, (byte) 2), gridY + 5 * GameEngine.gridCellHeight, false, false, 64);

        }
    }


	/*
	 * Draws the game's screens onto a MIDP Graphics: an option menu, a titled scrolling list, a
	 * centred band and status line, a value editor with digit rows, the result screen and the
	 * play-field view with its header, cursor, progress bar and floating value labels. Nearly all
	 * state is static and shared: the layout values (listTop, hudLeft, bottomY, originX, originY,
	 * areaWidth, areaHeight, animStep, lineSpacing) are read by every draw method. The two bits of
	 * dirtyFlags gate the costly repaints, and each method clears its bit once it has drawn.
	 * scratchBuffer is one scratch buffer reused by every method, so its contents last only until the
	 * next draw step.
	 */
	/**
	 * Reads screen metrics (screenWidth, halfWidth, halfHeight) and image helpers from Painter; touch
	 * position, moveState, animSpeed, curX, curY and drawMode are per instance, while the rest of the
	 * state is shared by all instances.
	 */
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
            drawMessage(graphics, GameResources.getString((short) 35), 4);
            dirtyFlags &= ~0x20;
        }
        clearListArea(graphics);
        int rowY = listTop + 4;
        // Both values come from the same table entry and are reused unchanged for every row.
        short labelWidth = tableValue(4, 0, (byte) 3);
        short valueWidth = tableValue(4, 0, (byte) 2);
        byte index = 0;
        while (index < activeShortList.length) {
            scratchBuffer.delete(0, scratchBuffer.length());
            scratchBuffer.append(GameResources.getString(activeShortList[index]));
            if (menuCursor == index)
                drawCorners(graphics, valueWidth, rowY + labelWidth, (byte) 0);
            GameResources.drawAlignedString(graphics, scratchBuffer.toString(), valueWidth << 1, rowY + labelWidth, 32);
            if (26 == activeShortList[index]) {
                scratchBuffer.delete(0, scratchBuffer.length());
                // saveData[1] decides which of two strings shows as the current value of this
                // entry.
                if (0 == saveData[1])
                    scratchBuffer.append(GameResources.getString((short) 25));
                else
                    scratchBuffer.append(GameResources.getString((short) 24));
                // The arrows start at W-2c-60 (c being the width of '<'), so '>' lands at W-c and
                // the value text at W-c-30 falls in the 60-pixel gap between them. For W=240 and
                // c=6 this gives '<' at 168, the value at 204 and '>' at 234.
                GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.screenWidth - GameResources.charWidth('<') - 30, rowY + labelWidth, 34);
                drawArrowPair(graphics, Painter.screenWidth - (GameResources.charWidth('<') << 1) - 60, rowY + labelWidth);
            }
            else if (0 == activeShortList[index]) {
                scratchBuffer.delete(0, scratchBuffer.length());
                // The current language name, taken from menuLanguageIndex, shows between the same
                // arrow pair as entry 26.
                scratchBuffer.append(GameResources.getString(languageCode(languageCodes[menuLanguageIndex])));
                GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.screenWidth - GameResources.charWidth('>') - 30, rowY + labelWidth, 34);
                drawArrowPair(graphics, Painter.screenWidth - (GameResources.charWidth('<') << 1) - 60, rowY + labelWidth);
            }
            rowY += GameResources.getFontHeight();
            index++;
        }
    }

    /**
     * Puts '>' one '<' width plus 60 pixels to the right of '<', leaving the fixed gap that the
     * value text in drawMenuEntries fills.
     */
    private static void drawArrowPair(Graphics graphics, int x, int y) {
        GameResources.drawAlignedString(graphics, "<", x, y, 32);
        GameResources.drawAlignedString(graphics, ">", x + (GameResources.charWidth('<') + 60), y, 32);
    }

    /**
     * Handles a full redraw by painting the title and the list arrows, then turning the
     * full-redraw bit into the list-redraw bit so the second block runs in the same call. A
     * list-only redraw (bit 0x40 alone) repaints the body and scroll indicators and leaves the
     * title as it is.
     */
    private final void drawTitleBar(Graphics graphics) {
        if (0 != (0x20 & dirtyFlags)) {
            scratchBuffer.delete(0, scratchBuffer.length());
            scratchBuffer.append(GameResources.getString((short) 229));
            drawMessage(graphics, scratchBuffer.toString(), 4);
            // Half the title width puts each arrow 4 pixels outside the centred title. With
            // direction 0 and three items only '>' shows; with direction 2 only '<' shows.
            int halfText = GameResources.textWidthPrefix(scratchBuffer.toString(), -1) >> 1;
            if (0 < direction)
                GameResources.drawAlignedString(graphics, "<", Painter.halfWidth - halfText - 4, hudLeft >> 1, 36);
            if (activeListItems.length > 1 + direction)
                GameResources.drawAlignedString(graphics, ">", Painter.halfWidth + halfText + 4, hudLeft >> 1, 32);
            dirtyFlags = (byte)((dirtyFlags &= ~0x20) | 0x40);
        }
        if (0 != (0x40 & dirtyFlags)) {
            clearListArea(graphics);
            GameResources.drawTextWithIcons(graphics, (short) 4, (short)(listTop + 4));
            // Horizontal rules at hudLeft and bottomY frame the list. drawTextBox then gets the
            // two GameUtil scroll states so it can show up and down indicators only where more
            // text exists.
            drawRow(graphics, 0, hudLeft, Painter.screenWidth);
            drawRow(graphics, 0, bottomY, Painter.screenWidth);
            drawArrows(graphics, GameResources.canScrollUp(), GameResources.canScrollDown(), hudLeft, bottomY);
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
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append(GameResources.getString((short) 15));
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth, bandY + hudMargin, 2);
        // Tabs sit footerOffset below the band top, inside the band just filled.
        drawTabs(graphics, bandY + footerOffset);
    }

    /**
     * Splits rowHeight into quarter steps and draws four rows: the sprite, 'x' and label, then
     * three digit rows of types 4, 3 and 2. For example, rowHeight 80 gives a step of 20, a first
     * row at listTop+10 and the others at +30, +50 and +70.
     */
    private final void drawInfoPanel(Graphics graphics, byte label, byte value, int rowHeight) {
        int step = rowHeight >> 2;
        int y1 = listTop + (step >> 1);
        drawClipped(graphics, 0, 3, Painter.halfWidth - animStep, y1, false, false, 36);
        GameResources.drawAlignedString(graphics, "x", Painter.halfWidth, y1, 34);
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append(label);
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth + animStep + (tableValue(8, 3, (byte) 2) >> 1), y1, 34);
        int y2 = y1 + step;
        drawDigitRow(graphics, (byte) 4, value, Painter.halfWidth, y2);
        int y3 = y2 + step;
        drawDigitRow(graphics, (byte) 3, value, Painter.halfWidth, y3);
        drawDigitRow(graphics, (byte) 2, value, Painter.halfWidth, y3 + step);
    }

    /**
     * Draws '=' at x, a sprite of table 8 animStep to its right, and a number to its left. Type 4
     * shows value itself, type 3 the result of threeStarThreshold, and type 2 half the value (7 gives
     * 3). Any other type draws no sprite and shows 0.
     */
    private static void drawDigitRow(Graphics graphics, byte type, byte value, int x, int y) {
        GameResources.drawAlignedString(graphics, "=", x, y, 34);
        scratchBuffer.delete(0, scratchBuffer.length());
        byte digit = 0;
        switch (type) {
            case 4:
                drawClipped(graphics, 8, 3, x + animStep, y, false, false, 32);
                digit = value;
                break;
            case 3:
                drawClipped(graphics, 8, 2, x + animStep, y, false, false, 32);
                digit = threeStarThreshold(value);
                break;
            case 2:
                drawClipped(graphics, 8, 1, x + animStep, y, false, false, 32);
                digit = (byte)(value >> 1);
                break;
            default:
                break;
        }
        // digit widens to int here, so the number's decimal text is appended, not a character.
        scratchBuffer.append(digit);
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), x - animStep - (tableValue(0, 3, (byte) 2) >> 1), y, 34);
    }

    /**
     * Shows the result screen. Difficulties 4, 3 and 2 each pick a sprite frame of table 8 and a
     * caption below it; any other value shows frame 0 with no caption. The heading above adds one
     * of two words depending on whether difficulty is above 1, and the tabs appear only once
     * stateTicks reaches 15.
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
        switch (rating) {
            case 4:
                drawClipped(graphics, 8, 3, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                scratchBuffer.delete(0, scratchBuffer.length());
                scratchBuffer.append(GameResources.getString((short) 46));
                GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            case 3:
                drawClipped(graphics, 8, 2, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                scratchBuffer.delete(0, scratchBuffer.length());
                scratchBuffer.append(GameResources.getString((short) 47));
                GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            case 2:
                drawClipped(graphics, 8, 1, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                scratchBuffer.delete(0, scratchBuffer.length());
                scratchBuffer.append(GameResources.getString((short) 48));
                GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) + half + 4, 2);
                break;
            default:
                drawClipped(graphics, 8, 0, Painter.halfWidth, Painter.halfHeight >> 1, false, false, 34);
                break;
        }
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append(GameResources.getString((short) 49)).append(' ');
        if (1 < rating)
            scratchBuffer.append(GameResources.getString((short) 50));
        else
            scratchBuffer.append(GameResources.getString((short) 51));
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), Painter.halfWidth, (Painter.halfHeight >> 1) - half + 4 - GameResources.getFontHeight(), 34);
        dirtyFlags &= ~0x20;
        if (15 <= stateTicks)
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
        if (3 == moveState || 4 == moveState || 5 == moveState)
            drawItemFrame(graphics, originX, originY, areaWidth, areaHeight, originX, originY, curX, curY);
        short midY = (short)(originY >> 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Painter.screenWidth, originY);
        // Icons and counters are centred on midY, half the header height; for example, originY 30
        // gives midY 15.
        drawClipped(graphics, 0, 3, 4, midY, false, false, 32);
        short labelX = (short)(4 + (tableValue(0, 3, (byte) 2) + 4));
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append('x').append(shotsLeft);
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), labelX, midY, 33);
        scratchBuffer.delete(2, scratchBuffer.length());
        scratchBuffer.append(100);
        // The second counter starts a third of the way across; for example, a width of 240 places
        // it at 80.
        short valueX = (short)(Painter.screenWidth / 3);
        drawClipped(graphics, 0, 4, valueX, midY, false, false, 32);
        short valueTextX = (short)(valueX + (tableValue(0, 4, (byte) 2) + 4));
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append('=').append(levelScore);
        GameResources.drawAlignedString(graphics, scratchBuffer.toString(), valueTextX, midY, 33);
        scratchBuffer.delete(2, scratchBuffer.length());
        scratchBuffer.append(100);
        scratchBuffer.delete(0, scratchBuffer.length());
        scratchBuffer.append(GameResources.getString((short) 39));
        scratchBuffer.delete(0, scratchBuffer.length());
        // Phases 2 and 4 share a source. Phase 0 shows a fixed string on screen state 6 and
        // otherwise the cell name; any other phase leaves the buffer empty, so no title is drawn.
        switch (phase) {
            case 3:
                scratchBuffer.append((Object) hiNames[currentSlot]);
                break;
            case 2:
            case 4:
                appendExtra(currentSlot, scratchBuffer);
                break;
            case 1:
                appendDescription(currentSlot, scratchBuffer);
                break;
            case 0:
                if (screenState == 6)
                    scratchBuffer.append(GameResources.getString((short) 86));
                else
                    appendCellName(currentSlot, scratchBuffer);
                break;
            default:
                break;
        }
        // Fits the text into a third of the width less the margins, for example (240-8)/3 = 77
        // pixels, with "..." marking any cut. The result goes into compareBuffer and is drawn
        // flush to the right edge.
        GameResources.truncateText(scratchBuffer.toString(), compareBuffer, (Painter.screenWidth - 8) / 3, "...");
        GameResources.drawAlignedString(graphics, compareBuffer.toString(), Painter.screenWidth - 4, 2, 4);
        if (5 == screenState)
            switch (tutorialStep) {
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
        // touchX and touchY are grid offsets, scaled like every other position and added to the
        // area origin.
        if (0 == moveState || 1 == moveState || 2 == moveState || 3 == moveState) {
            int drawX = originX + scaledOffset(touchX);
            int drawY = originY + scaledOffset(touchY);
            drawCorners(graphics, drawX, drawY, (byte) 0);
            if (1 == moveState) {
                // progress bar beside the cursor, filled by animSpeed percent
                int barY = drawY - (tableValue(5, 0, (byte) 3) >> 1);
                // For example, a bar length of 40 and animSpeed 25 give fill 10 and empty 30. The
                // filled slice starts 30 pixels down both on screen and in the source image, so
                // the fill grows up from the bottom, and frame 0 is then drawn over it as the
                // outline.
                int fillWidth = tableValue(5, 1, (byte) 3) * animSpeed / 100;
                int emptyWidth = tableValue(5, 1, (byte) 3) - fillWidth;
                // The bar sits to the right of the cursor when the cursor is in the left half of
                // the area, and mirrored to its left otherwise, so it stays on the field.
                if (originX + (areaWidth >> 1) >= drawX) {
                    int edgeX = drawX + 2;
                    Painter.drawImageClipped(graphics, spriteImages[5], edgeX, barY + emptyWidth, tableValue(5, 1, (byte) 0), tableValue(5, 1, (byte) 1) + emptyWidth, tableValue(5, 1, (byte) 2), fillWidth, false, false);
                    drawClipped(graphics, 5, 0, edgeX, barY, false, false, 0);
                }
                else {
                    int edgeX = drawX - 2 - tableValue(5, 0, (byte) 2);
                    Painter.drawImageClipped(graphics, spriteImages[5], edgeX, barY + emptyWidth, tableValue(5, 1, (byte) 0), tableValue(5, 1, (byte) 1) + emptyWidth, tableValue(5, 1, (byte) 2), fillWidth, true, false);
                    drawClipped(graphics, 5, 0, edgeX, barY, true, false, 0);
                }
            }
        }
        // Clips the labels to the play-area column from the top of the screen down to the bottom
        // of the field; resetClip below restores the full screen for later drawing.
        graphics.setClip(originX, 0, areaWidth, originY + areaHeight);
        int bufferIndex = 0;
        int entryIndex = 0;
        int row = 0;
        while (row < entryCount) {
            scratchBuffer.delete(0, scratchBuffer.length());
            byte value = bufferCells[bufferIndex + 1];
            // Non-negative values get a '+', so 5 shows as "+5", 0 as "+0" and -3 as "-3".
            if (0 <= value)
                scratchBuffer.append('+');
            scratchBuffer.append(value);
            GameResources.drawAlignedString(graphics, scratchBuffer.toString(), dictionaryIndex[entryIndex + 4], dictionaryIndex[entryIndex + 5], 1);
            bufferIndex += entryStride;
            entryIndex += gridStride;
            row++;
        }
        Painter.resetClip(graphics);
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
            int y = startY;
            for (; y < endY; y += step) {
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
        return GameResources.fixedRound(GameResources.fixedMultiplyInt(GameResources.toFixed(animStep), value, (byte) 1));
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
                GameResources.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, cellY, pressedFrame, -1, x, y);
                return;
            case 15:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                GameResources.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, levelId, bombTimerSprite, frame, x, y);
                GameResources.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, cellY, pressedFrame, -1, x, y);
                return;
            case 16:
            case 17:
                // Subtraction binds tighter than >>, so this is half of (markWidth - animStep);
                // markWidth 20 and animStep 16 shift the portal 2 pixels left so it centres on the
                // cell.
                int cx = x - (markWidth - animStep >> 1);
                int cy = y - (markHeight - animDelay >> 1);
                {
                    short sprite = 16 == type ? rportalSprite : bportalSprite;
                    if (-4 == frame) {
                        GameResources.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, bportalAnim, sprite, -1, cx, cy);
                        return;
                    }
                    GameResources.drawClippedFrame(graphics, areaX, areaY, areaW, areaH, sprite, (short) 0, cx, cy, false, false);
                    return;
                }
            case 23:
                drawTile(graphics, areaX, areaY, areaW, areaH, 2, type, x, y, false, false, 0);
                GameResources.drawAnimFrame(graphics, areaX, areaY, areaW, areaH, chemicalAnim, chemicalSprite, -1, x, y);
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
        drawTile(graphics, areaX, areaY, areaW, areaH, 4, drawMode, baseX + scaledOffset(offX), baseY + scaledOffset(offY), false, false, 34);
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
            drawMessage(graphics, GameResources.getString((short) 78), 4);
            dirtyFlags &= ~0x20;
        }
        clearListArea(graphics);
        drawFlaggedGrid(graphics);
    }


	/*
	 * Draws a board editor screen: a grid of placed pieces, a cursor and a strip of selectable
	 * category cells. It also turns the placed pieces into a compact saved record. Pieces live in
	 * parallel static arrays indexed 0 to pieceCount-1. sortPieces puts them in row-major order so
	 * that runSaveStep can encode each one as a gap from the previous piece. Two separate snapshots of
	 * the UnitBattle arrays and the cursor (backupState with saveCursor and restoreState, and
	 * applyMove with resetTutorialBoard) let the board be rewound. Small fixed-layout byte records hold
	 * int entries in a ring of 40 slots and are created blank when nothing is stored.
	 */
private final void paintFrame(Graphics g) {
	if (0 != (0x20 & dirtyFlags)) {
		drawMessage(g, GameResources.getString((short) 79), 4);
		// Clearing bit 0x20 after drawing stops the title being redrawn every frame until the bit
		// is set again.
		dirtyFlags = (byte) (dirtyFlags & 0xffffffdf);
	}

	clearListArea(g);
	drawFlaggedGrid(g);
}

private final void paintBoard(Graphics g) {
	drawBackdrop(g);

	g.setColor(0x8f8f8f);

	// Vertical lines are drawn every animStep pixels and horizontal ones every animDelay, both
	// offset by the board origin.
	for (int drawX = 0; drawX < areaWidth; drawX += animStep) {
		g.drawLine(originX + drawX, originY, originX + drawX, originY + areaHeight);
	}

	for (int drawY = 0; drawY < areaHeight; drawY += animDelay) {
		g.drawLine(originX, originY + drawY, originX + areaWidth, originY + drawY);
	}

	for (byte i = 0; i < pieceCount; i++) {
		// Types 0, 33, 35, 36 and 37 are single frames of sprite set 9 at the scaled piece
		// position. Every other type goes through drawSpriteFrame, clipped to the board area.
		switch (itemTypes[i]) {
		case 0:
			drawClipped(g, 9, 2, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 33:
			drawClipped(g, 9, 0, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 35:
			drawClipped(g, 9, 1, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 36:
			drawClipped(g, 9, 15, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		case 37:
			drawClipped(g, 9, 3, originX + scaledOffset(itemXs[i]), originY + scaledOffset(itemYs[i]), false, false,
					0);
			break;
		default:
			drawSpriteFrame(g, originX, originY, areaWidth, areaHeight, originX, originY, itemTypes[i], itemXs[i], itemYs[i], 0);
		}
	}

	// Modes 1 and 3 draw the held sprite under a marker and edge arrows. Mode 2 draws only the
	// marker, with its two frames swapped relative to modes 1 and 3 for the same cursorOnPiece
	// value.
	switch (editMode) {
	case 1:
		drawClipped(g, cursorSprite, cursorFrame, originX + scaledOffset(touchX), originY + scaledOffset(touchY), false, false, 0);

		int cursorX = originX + scaledOffset(touchX);
		int cursorY = originY + scaledOffset(touchY);

		if (false == cursorOnPiece) {
			drawClipped(g, 6, 0, cursorX, cursorY, false, false, 0);
		} else {
			drawClipped(g, 6, 1, cursorX, cursorY, false, false, 0);
		}

		drawEdgeArrows(g, cursorX, cursorY);
		break;
	case 2:
		cursorX = originX + scaledOffset(touchX);
		cursorY = originY + scaledOffset(touchY);

		if (false == cursorOnPiece) {
			drawClipped(g, 6, 1, cursorX, cursorY, false, false, 0);
		} else {
			drawClipped(g, 6, 0, cursorX, cursorY, false, false, 0);
		}
		break;
	case 3:
		drawClipped(g, cursorSprite, cursorFrame, originX + scaledOffset(touchX), originY + scaledOffset(touchY), false, false, 0);

		cursorX = originX + scaledOffset(touchX);
		cursorY = originY + scaledOffset(touchY);

		if (false == cursorOnPiece) {
			drawClipped(g, 6, 0, cursorX, cursorY, false, false, 0);
		} else {
			drawClipped(g, 6, 1, cursorX, cursorY, false, false, 0);
		}

		drawEdgeArrows(g, cursorX, cursorY);
	}

	if (0 != (1 & dirtyFlags)) {
		// The bar fills the screen height not used by the board. In mode 0 it is enlarged to fit a
		// cell row plus three text lines; for example, animDelay 16 and font height 12 give at
		// least 52.
		short barHeight = (short) (Painter.screenHeight - areaHeight);

		if (0 == editMode && barHeight < animDelay + 3 * GameResources.getFontHeight()) {
			barHeight = (short) (animDelay + 3 * GameResources.getFontHeight());
		}

		g.setColor(0);
		g.fillRect(0, 0, Painter.screenWidth, barHeight);

		if (0 == editMode) {
			scratchBuffer.delete(0, scratchBuffer.length());

			if (0 == attributeFlags[paletteColumn]) {
				scratchBuffer.append(GameResources.getString((short) 80));
			} else {
				scratchBuffer.append(GameResources.getString((short) 87));
			}

			GameResources.drawAlignedString(g, scratchBuffer.toString(), 4, 0, 17);

			drawClipped(g, 6, 6, 4, (short) (0 + GameResources.getFontHeight()), false, false, 0);
		} else {
			scratchBuffer.delete(0, scratchBuffer.length());
			switch (editMode) {
			case 1:
				scratchBuffer.append(GameResources.getString((short) 88));
				break;
			case 2:
				scratchBuffer.append(GameResources.getString((short) 89));
				break;
			case 3:
				scratchBuffer.append(GameResources.getString((short) 90));
			}

			GameResources.drawAlignedString(g, scratchBuffer.toString(), 4, 0, 17);

			drawClipped(g, 6, 7, 4, (short) (0 + GameResources.getFontHeight()), false, false, 0);
		}

		// The text row sits at the board top or three font lines down, whichever is nearer the top
		// of the screen.
		short textY = (short) Math.min(originY, 3 * GameResources.getFontHeight());

		switch (editMode) {
		case 0:
			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString(getCellTextId(paletteColumn, paletteRow)));

			GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.halfWidth, textY, 0x40 | 0x2);

			// left edge of the centred row of five cells
			short rowX = (short) (Painter.halfWidth
					- ((short) ((tableValue(6, 4, (byte) 2) << 1) + 5 * animStep + 12) >> 1));

			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString(categoryTitleIds[paletteColumn]));

			// The arrow is shown only when an earlier category exists. The flipped arrow below it
			// appears only when attributeIndex leaves a later category.
			if (0 < paletteColumn) {
				drawClipped(g, 6, 5, rowX, textY, false, false, 0);
			}

			if (attributeIndex - 1 > paletteColumn) {
				drawClipped(g, 6, 5, rowX, textY + animDelay, false, true, 64);
			}

			short cellX = (short) (rowX + (tableValue(6, 4, (byte) 2) + 2));

			// At most five cells are shown, starting at paletteScroll. For example, 8 cells with
			// step 3 shows cells 3 to 7; the limit never passes paletteColumnSizes.
			int limit = paletteColumnSizes[paletteColumn];

			if (paletteScroll + 5 < limit) {
				limit = paletteScroll + 5;
			}

			for (int i = paletteScroll; i < limit; i++) {
				if (0 == attributeFlags[paletteColumn]) {
					switch (getCellKind(paletteColumn, i)) {
					case 0:
						drawClipped(g, 6, 13, cellX, textY, false, false, 0);
						break;
					case 1:
						drawClipped(g, 6, 17, cellX, textY, false, false, 0);
						break;
					case 2:
						drawClipped(g, 6, 14, cellX, textY, false, false, 0);
						break;
					case 3:
						drawClipped(g, 6, 15, cellX, textY, false, false, 0);
						break;
					case 4:
						drawClipped(g, 6, 16, cellX, textY, false, false, 0);
					}
				} else if (1 == attributeFlags[paletteColumn]) {
					switch (getCellKind(paletteColumn, i)) {
					case 0:
						drawClipped(g, 9, 2, cellX, textY, false, false, 0);
						break;
					case 35:
						drawClipped(g, 9, 1, cellX, textY, false, false, 0);
						break;
					case 36:
						drawClipped(g, 9, 15, cellX, textY, false, false, 0);
						break;
					case 37:
						drawClipped(g, 9, 3, cellX, textY, false, false, 0);
					}
				} else if (33 == getCellKind(paletteColumn, i)) {
					drawClipped(g, 9, 0, cellX, textY, false, false, 0);
				} else {
					drawClipped(g, 2, getCellKind(paletteColumn, i), cellX, textY, false, false, 0);
				}

				// The marker is drawn after the cell so it sits on top of the selected level.
				if (i == paletteRow) {
					drawClipped(g, 6, 0, cellX, textY, false, false, 0);
				}

				cellX += animStep + 2;
			}

			break;
		case 1:
			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString((short) 133));

			GameResources.drawAlignedString(g, scratchBuffer.toString(), (short) (Painter.screenWidth - 4), 0, 4);

			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString(getCellTextId(paletteColumn, paletteRow)));

			GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.halfWidth, textY, 0x40 | 0x2);

			break;
		case 2:
			if (true == cursorOnPiece) {
				scratchBuffer.delete(0, scratchBuffer.length());
				scratchBuffer.append(GameResources.getString((short) 131));

				GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.screenWidth - 4, 0, 4);

				scratchBuffer.delete(0, scratchBuffer.length());
				scratchBuffer.append(GameResources.getString((short) 132));

				GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.screenWidth - 4,
						0 + GameResources.getFontHeight(), 4);
			}
			break;
		case 3:
			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString((short) 133));

			GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.screenWidth - 4, 0, 4);

			scratchBuffer.delete(0, scratchBuffer.length());
			scratchBuffer.append(GameResources.getString((short) 134));

			GameResources.drawAlignedString(g, scratchBuffer.toString(), Painter.screenWidth - 4,
					0 + GameResources.getFontHeight(), 4);
		}
	}

	if (0 == editMode) {
		drawToggleButton(g, (byte) 6, (byte) 7, false, false);
	} else {
		drawToggleButton(g, (byte) 6, (byte) 6, false, false);
	}

	drawCancelButton(g);
}

/**
 * In categoryEntries, column 0 of a row is the cell kind and column 1 is a text id passed to getString.
 * The row is picked by the category's flag and its stored cell index.
 */
private final short getCellKind(int mapIndex, int cellIndex) {
	return categoryEntries[attributeFlags[mapIndex]][attributeTable[mapIndex][cellIndex]][0];
}

private final short getCellTextId(int mapIndex, int cellIndex) {
	return categoryEntries[attributeFlags[mapIndex]][attributeTable[mapIndex][cellIndex]][1];
}

/**
 * Saves the cursor cell and copies unitCount entries of each unit array plus all cellData.
 * restoreState also needs saveCursor to have run, or it puts back stale touch position and
 * direction.
 */
private final void backupState() {
	savedShots = shotsLeft;
	savedScore = levelScore;

	System.arraycopy(UnitBattle.unitType, 0, backupTypes, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitCooldown, 0, backupCooldowns, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitState, 0, backupStates, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.cellData, 0, backupCells, 0, UnitBattle.cellDataLength);
}

private final void saveCursor() {
	savedX = touchX;
	savedY = touchY;
	savedDir = animSpeed;
}

/**
 * Restores both saved parts and sets replayStarted. loadUnitFlags runs for each unit only after
 * the copies, so it reads the restored arrays.
 */
private final void restoreState() {
	replayStarted = true;
	touchX = savedX;
	touchY = savedY;
	animSpeed = savedDir;

	shotsLeft = savedShots;
	levelScore = savedScore;

	System.arraycopy(backupTypes, 0, UnitBattle.unitType, 0, UnitBattle.unitCount);
	System.arraycopy(backupCooldowns, 0, UnitBattle.unitCooldown, 0, UnitBattle.unitCount);
	System.arraycopy(backupStates, 0, UnitBattle.unitState, 0, UnitBattle.unitCount);
	System.arraycopy(backupCells, 0, UnitBattle.cellData, 0, UnitBattle.cellDataLength);

	for (byte i = 0; i < UnitBattle.unitCount; i++) {
		UnitBattle.loadUnitFlags(i);
	}
}

/**
 * The cursor is kept in markShots, markScore, markX and frameStart; resetTutorialBoard reads
 * exactly these fields back.
 */
private final void applyMove() {
	markShots = shotsLeft;
	markScore = levelScore;
	markX = touchX;
	frameStart = touchY;

	System.arraycopy(UnitBattle.unitType, 0, markTypes, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitCooldown, 0, markCooldowns, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.unitState, 0, markStates, 0, UnitBattle.unitCount);
	System.arraycopy(UnitBattle.cellData, 0, markCells, 0, UnitBattle.cellDataLength);
}

private final void resetTutorialBoard() {
	touchX = markX;
	touchY = frameStart;

	shotsLeft = markShots;
	levelScore = markScore;
	// Unlike restoreState, this also resets moveState.
	moveState = 0;

	System.arraycopy(markTypes, 0, UnitBattle.unitType, 0, UnitBattle.unitCount);
	System.arraycopy(markCooldowns, 0, UnitBattle.unitCooldown, 0, UnitBattle.unitCount);
	System.arraycopy(markStates, 0, UnitBattle.unitState, 0, UnitBattle.unitCount);
	System.arraycopy(markCells, 0, UnitBattle.cellData, 0, UnitBattle.cellDataLength);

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
		GameResources.swapShorts(pieceWidths, i, j);
		GameResources.swapShorts(pieceHeights, i, j);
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
private final byte runSaveStep(byte state, byte aSlot) {
	switch (state) {
	case 0:
		levelBuffer[0] = selectedIndex;
		levelBuffer[1] = count;
		levelBuffer[2] = testScore;

		return 20;
	case 20:
		sortPieces();

		return 50;
	case 50: {
		byte pieceTotal = 0;

		int dx = 0;
		int pos = 4;

		// The start point for the next gap: one cell past the previous encoded piece, beginning at
		// the origin.
		short baseX = 0;
		short baseY = 0;

		for (short index = 0; pieceCount > index; index++) {
			dx = itemXs[index] - baseX;

			int dy = itemYs[index] - baseY;
			short gap;

			// gap to the previous piece, in cells
			if (0 == dy) {
				gap = GameResources.fixedToInt(GameResources.fixedMultiplyInt(dx, GameResources.toFixed(4), (byte) 1));
			} else if (0 < dy) {
				gap = (short) (GameResources.fixedToInt(
						GameResources.fixedMultiplyInt(GameResources.toFixed(12) - baseX + itemXs[index], GameResources.toFixed(4), (byte) 1))
						+ GameResources.fixedToInt(
								GameResources.fixedMultiplyInt(dy - GameResources.QUARTER, GameResources.toFixed(4), (byte) 1)) * 48);
			} else {
				// After the ascending y sort only pieces with negative y, which come first, can
				// land here. They are skipped and do not move the base.
				continue;
			}

			// a gap is stored as one or two bytes with the high bit set
			if (0 < gap) {
				// Gaps above 127 take two bytes of 7 bits each, high part first: 300 becomes 0x82
				// then 0xAC. A zero gap writes nothing, so adjacent pieces are just consecutive
				// type bytes.
				if (127 < gap) {
					levelBuffer[pos++] = (byte) ((gap >> 7) | 128);
				}

				levelBuffer[pos++] = (byte) ((gap & 127) | 128);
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
		Painter.writeRecord(levelBuffer, keyCount, "u", aSlot);

		return 90;
	case 90:
		try {
			int entryOffset = aSlot * 24;
			// The slot entry starts at aSlot times 24, and the used bit is set before the name is
			// chosen.
			itemData[entryOffset] = (byte) (editorFlags | 1);
			itemData[entryOffset + 1] = count;
			itemData[entryOffset + 2] = testScore;

			scratchBuffer.delete(0, scratchBuffer.length());
			GameResources.appendBoxText(scratchBuffer, GameResources.getActiveBox());

			if (0 < scratchBuffer.length()) {
				// append a number until the name differs from every used slot
				int suffix = 0;

				boolean appended = false;
				int nameLength = scratchBuffer.length();

				// On a match, any earlier suffix is cut back to nameLength and the next number is
				// appended. Setting other to -1 restarts the scan at slot 0. Example: name "A" with
				// slots "A" and "A0" in use becomes "A0", the rescan then gives "A1", and the next
				// rescan finds no match.
				for (int other = 0; other < 50; other++) {
					// the slot being saved keeps its own name
					if (other != aSlot && 0 != (itemData[other * 24] & 1)) {
						compareBuffer.delete(0, compareBuffer.length());

						appendDescription(other, compareBuffer);

						// Comparing lengths first skips building strings for names that cannot
						// match.
						if (compareBuffer.length() == scratchBuffer.length()) {
							if (compareBuffer.toString().equals(scratchBuffer.toString())) {
								if (appended) {
									scratchBuffer.delete(nameLength, scratchBuffer.length());
								}

								scratchBuffer.append(suffix);

								appended = true;
								other = -1;

								suffix++;
							}
						}
					}
				}

				// copyString's returned length is kept in byte 7; an empty name stores length 0.
				itemData[entryOffset + 7] = (byte) writeString(scratchBuffer.toString(), itemData, entryOffset + 8);
			} else {
				itemData[entryOffset + 7] = 0;
			}

			// The whole slot table is saved, not only this slot.
			Painter.saveRecord(itemData, "r", 1);

			editorChanged = false;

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
private static byte[] loadRatings(int slot) {
	byte[] records = null;

	if (null == (records = Painter.readRecord(ratingsRecordName, slot))) {
		records = new byte[headerOffset + maxEntries * entrySize];
	}

	return records;
}

/**
 * Only types 1 and -1 are recorded; other types leave the array unchanged. Below 40 entries a new
 * entry is appended at the count. After that it overwrites the slot at the ring index; for
 * example, index 39 is written and then wraps to 0. Nothing is written to storage here.
 */
private static void rateLevel(byte[] records, int value, byte type) {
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
 * Same as loadRatings, but under scoresRecordName with scoreHeaderSize and scoreEntrySize, giving 202 bytes when
 * nothing is stored.
 */
private static byte[] loadScores(int slot) {
	byte[] records = null;

	if (null == (records = Painter.readRecord(scoresRecordName, slot))) {
		records = new byte[scoreHeaderSize + maxEntries * scoreEntrySize];
	}

	return records;
}


	/*
	 * Runs the game's network puzzle work on a worker thread and keeps the lists and records that this
	 * work fills. processCommand dispatches on screenState and subState to fetch a puzzle list, reload
	 * one puzzle, post a puzzle, upload pending scores or run an account step. It stores the outcome
	 * in hudTimer and the progress step in hudMode. Fetched rows go into parallel static arrays
	 * indexed by row, and puzzle bytes travel as upper-case hex text, decoded by loadPage and encoded
	 * in the post case. Fixed-width byte records are kept in levelData, menuData, ratingsData and
	 * scoreData and saved through Painter, while handleEntryListKey moves the selection through a
	 * 20-entry list and drawProgress draws a bar from networkProgress.
	 */
	 // Updates the entry for value, or appends it; when the list is full the oldest entry is overwritten
	 private void recordRating( byte [ ] list, int value, byte kind ) 
     {
         // A key already present only has its kind raised, never lowered, and the count does not
         // change. For example, stored kind 1 with new kind 4 becomes 4, while stored kind 4 with
         // new kind 1 stays 4.
         for ( int i = 0, j = list[ 0 ], ptr = scoreHeaderSize; i < j; i++, ptr = ( ptr + scoreEntrySize) ) 
         {
             if ( GameResources.readInt( list, ptr ) == value ) 
             {
                 if ( list[ ptr + scoreKindOffset ] < kind )
                 {
                     list[ ptr + scoreKindOffset ] = kind;
                 }
                 
                 return;
             }
         }
         
         // Appends at the end of the list while there is room. For example, with count 3 the entry
         // is written at 2 + 3*5 = 17.
         if ( maxEntries > list[0] ) 
         {            
             int cur = scoreHeaderSize + list[0] * scoreEntrySize;
             
             GameResources.writeInt( value, list, cur);
             list[cur + scoreKindOffset] = kind;
             list[0]++;
         } 
         else 
         {            
             // When the list is full the count stays at 40 and the slot in byte 1 is reused in
             // ring order. For example, slot 39 is written at 2 + 39*5 = 197, and byte 1 then
             // wraps to 0.
             int old = scoreHeaderSize + list[ scoreNextSlotIndex ] * scoreEntrySize;
             
             GameResources.writeInt( value, list, old);
             list[old + scoreKindOffset] = kind;
             list[ scoreNextSlotIndex ]++;
             list[ scoreNextSlotIndex ] %= maxEntries;
         }
     }
	 
	/**
	 * Decodes hex text into bytes stored in hiTable[index], with the byte count in
	 * hiRatings[index]; a null str leaves both unchanged.
	 */
	private  final void loadPage( byte index, char[ ] str) {
	    
        if ( null != str ) {
            // Hex digits to nibble values
            byte [ ] nibbles = null;
            
            if ( 0 != str.length ) {
                nibbles = new byte[ str.length ];
                
                for ( int i = 0; i < str.length; i++ ) {
                    char ch = str[ i ];
                    
                    // Only upper-case A to F map to 10 to 15; every other character is taken as a
                    // decimal digit by subtracting the code of '0'.
                    if ( 'A' <= ch && ch <= 'F' ) {
                        nibbles[ i ] = (byte)( ch - 55 );
                    } else {
                        nibbles[ i ] = (byte)( ch - 48 );
                    }
                }
            }
            
            // Nibble pairs to bytes
            byte [ ] decoded = null;
            
            if ( null != nibbles ) {
                // Two nibbles make one byte, high nibble first, so "1F" gives 0x1F = 31; an odd
                // trailing digit is dropped by the integer division.
                decoded = new byte[ nibbles.length / 2 ];
                
                for ( int i = 0; i < decoded.length; i++ ) {
                    decoded[ i ] = (byte)( ( nibbles[ i << 1 ] << 4 ) + nibbles[ ( i << 1 ) + 1 ] );
                }
            }
        
            hiRatings[index] = (short)decoded.length;                      
            // hiTable[index] must be at least as long as the decoded bytes.
            System.arraycopy(decoded, 0, hiTable[ index ], 0, hiRatings[index]);    
        }
    }

	// Rows are 41 bytes: key, level, flags, status, description length and text, name length and text
	private static byte savePage( int index,  int slot )
    {
        int ptr = slot * 41;
    
	    try 
        {
	        // Clears the key of every one of the 50 rows that already holds this row's key, so the
	        // key ends up only in the target slot; a key of 0 marks a row as empty.
	        for ( int i = 0, j = 50, cur = 0; i < j; i++, cur = ( i * 41 ) ) {
                int key = GameResources.readInt( levelData, cur );

                if ( key > 0 && listLevelIds[ index ] == key ) {
                    GameResources.writeInt( 0, levelData, cur );
                }
            }
	        
	        // The puzzle bytes go to store "d" under the same slot number as the row.
	        Painter.writeRecord( hiTable[ index ], hiRatings[ index ], "d", slot );
            // Row layout: key at 0 to 3, level at 4, flags at 5, status at 6, description length
            // at 7 with its text from 8, name length at 24 with its text from 25.
            GameResources.writeInt(listLevelIds[index], levelData, ptr);
	        
            levelData[ ptr + 4 ] = hiLevels[ index ];
            levelData[ ptr + 5 ] = hiFlags[ index ];
            byte length;

            if ( hiNames[index].length() > 0  ) 
            {
                length = (byte) writeString( hiNames[index].toString(), levelData, ptr + 25 ); 
                levelData[ ptr + 24 ] = length;
            } 
            else 
            {
                levelData[ ptr + 24 ] = 0;
            }
            
            if ( descLines[index].length() > 0 ) 
            {
                length = (byte) writeString( descLines[index].toString(), levelData, ptr + 8 ); 
                levelData[ ptr + 7 ] = length;
            } 
            else 
            {
                levelData[ ptr + 7 ] = 0;
            }

            // The status byte is always written as 0 here.
            levelData[ ptr + 6 ] = 0;
            
            // Saves the whole levelData block, not just this row. Any exception returns -1, and
            // levelData may already be partly changed by then.
            Painter.saveRecord( levelData, "r", 2 );
            
            return 1;
        }
        catch ( Exception e ) 
        {
            return -1; 
        }
    }

	/**
	 * Appends the text for a type code; codes 2 and any code outside the listed cases append
	 * nothing.
	 */
	private static void appendModeTitle(byte type, StringBuffer result) {
        switch ( type ) {
	        case 0: 
	            result.append( GameResources.getString( (short) 273 ) );
	            break;
	        case 1:
                result.append( GameResources.getString( (short) 274 ) );
                break;  
	        case 3:
                result.append( GameResources.getString( (short) 160 ) );
                break;
            case 4:
                result.append( GameResources.getString( (short) 275 ) );
                break;  
            case 5:
                result.append( GameResources.getString( (short) 266 ) );
                break;
            case 6:
                result.append( GameResources.getString( (short) 153 ) );
                break;
        }
    }
	
	// Entries are 21 bytes: key, text length, text
	private  final void saveEntry( int score, String buf, int offset ) 
    {
	    // Zeroes the key of every used entry that already holds this score, so the score is kept
	    // only at the target offset, which is then rewritten below.
	    for ( int i = 0, ptr; i < 20; i++ ) 
        {
	        ptr = i * 21;
	        
	        if ( GameEngine.hasEntry( i ) && GameResources.readInt( GameEngine.menuData, ptr ) == score ) 
            {
	            GameResources.writeInt( 0, GameEngine.menuData, ptr );
	        }
	    }
	    
	    int target = offset * 21;
	    GameResources.writeInt( score, GameEngine.menuData, target );

	    byte length = (byte)GameEngine.writeString( buf, GameEngine.menuData, target + 5 );
	    GameEngine.menuData[ target + 4 ] = length;
	    
	    // Saves the whole menuData block each time an entry is stored.
	    Painter.saveRecord( GameEngine.menuData, "r", 4 );
	}

	/**
	 * selectedIndex is an entry number, so entry 3 reads its length at byte 67 and its text from
	 * byte 68.
	 */
	private static void appendEntryText(int selectedIndex, StringBuffer dst) {
        final int   offset      = selectedIndex * 21;
        appendLatin1( menuData, offset + 5, menuData[ offset + 4 ], dst );
    }

	/**
	 * An entry counts as used only while its key is non-zero, which is why the duplicate clearing
	 * above writes 0.
	 */
	private static boolean hasEntry( int index ){
	    return ( 0 != GameResources.readInt( GameEngine.menuData, index * 21 ) );
	}
    
	/**
	 * Copies every pending entry of ratingsData into keyValues and keyTypes, then returns the result
	 * of rating them; the count is at most maxEntries.
	 */
	private static int loadList() 
	{    
        byte count = 0;
        
        for ( int i = 0, j = ratingsData[ 0 ], ptr = headerOffset; i < j; i++, ptr = ( ptr + entrySize ) ) 
        {
            keyValues[ count ] = GameResources.readInt( ratingsData, ptr);
            keyTypes[ count ] = ratingsData[ ptr + flagOffset ];
            count++;
        }
        
        return ratePuzzles( keyValues, keyTypes, count );
    }

    private final void processCommand(){
        try {

            // Each case leaves its result in hudTimer, with 1 or a positive value for success and
            // a negative code for failure; only the normal path clears loopThread and alive at the
            // end.
            switch ( GameEngine.screenState )   {
                case 7:
                    switch ( GameEngine.subState )   {
                        // Post the selected puzzle
                        case 108:
                            // itemData rows are 24 bytes: flags at 0, values at 1 and 2, and a
                            // 4-byte int at 3.
                            int offset = selectedLevel * 24;
                            byte [ ] row = Painter.readRecord( "u", GameEngine.selectedLevel );
                            char [ ] code = null;
                            
                            // Record bytes as upper-case hex digits
                            if ( null != row && 0 != row.length ) {
                                // Each record byte is split into high and low nibbles and written
                                // as hex, so 0x3C gives '3' then 'C'. A null or empty record
                                // leaves code null.
                                byte [ ] nibbles = new byte[ row.length << 1 ];
                                
                                for ( int i = 0; i < row.length; i++ ) {
                                    nibbles[ i << 1 ] = (byte)( ( row[ i ] & 0xff ) / 16 );
                                    nibbles[ ( i << 1 ) + 1 ] = (byte)( ( row[ i ] & 0xff ) - ( nibbles[ i << 1 ] << 4 ) );
                                }
                                
                                code = new char[ nibbles.length ];
                                
                                for ( int i = 0; i < nibbles.length; i++ ) {
                                    if ( 10 <= nibbles[ i ] && nibbles[ i ] <= 15 ) {
                                        code[ i ] = (char)( nibbles[ i ] + 55 );
                                    } else {
                                        code[ i ] = (char)( nibbles[ i ] + 48 );
                                    }
                                }
                            }
                            
                            GameEngine.compareBuffer.delete( 0, compareBuffer.length() );
                            
                            appendDescription( GameEngine.selectedLevel, GameEngine.compareBuffer );
                            GameEngine.attempt = 0;
                            // Byte 2 of the item row is passed three ways: shifted right by one,
                            // through threeStarThreshold, and raw.
                            int score = postPuzzle( code, GameEngine.compareBuffer.toString(), GameEngine.itemData[ offset + 1 ], (byte)( GameEngine.itemData[ offset + 2 ] >> 1 ), GameEngine.threeStarThreshold( GameEngine.itemData[ offset + 2 ] ), GameEngine.itemData[ offset + 2 ] );
                            GameEngine.attempt++;
                            
                            // On success the server's puzzle id is stored into the row and flag
                            // bit 4 is set; the whole itemData block is then saved.
                            if ( 0 < score ) {
                                GameResources.writeInt( score, GameEngine.itemData, offset + 3 );
                                GameEngine.itemData[ offset ] |= 4;
                                Painter.saveRecord( GameEngine.itemData, "r", 1 );
                            }
                            
                            GameEngine.hudTimer = score;
                            break;
                        // Load the current entry
                        case 112:
                            GameEngine.hudTimer = loadCurrentPage();
                            break;
                        // Fetch a puzzle list
                        case 102:
                            String[][] rows = null;
                            
                            hudMode = 1;
                            
                            // onlineRequest picks the request; modes 3 and any unlisted value both fetch
                            // the plain 20-entry list.
                            switch( onlineRequest ){
                                case 0:
                                    rows = getPQRSPuzzleList( 1, 1, 20 );
                                    break;
                                case 1:
                                    rows = getPQRSPuzzleList( 1, 2, 20 );
                                    break;
                                case 3:
                                    rows = getPuzzleList( 20 );
                                    break;
                                case 4:
                                    
                                    String query = commentBuffer.toString();
                                    
                                    if ( null == query ) {
                                        GameEngine.errorCode = -14;
                                        rows = null;
                                    } else {
                                        rows = requestPuzzles( query, -1, 1, 2, 20, 1 );
                                    }
                                    break;
                                case 5:
                                    rows = requestPuzzles( null, -1, 1, -1, 20, -1 );
                                    break;
                                case 6:
                                    //This is a single puzzle download!
                                    rows = new String[1][];
                                    rows[0] = getPuzzleByName( commentBuffer.toString() );
                                    break;    
                                default:
                                    rows = getPuzzleList( 20 );
                                    break;
                            }
                            
                            // Success needs at least one row and a non-null first row; later rows
                            // may still be null or incomplete.
                            if ( null != rows && 0 < rows.length && null != rows[0] ) 
                            {
                                hudMode = 2;
                                hudMode = 3;
                                
                                GameEngine.currentCount = 0;
                                // The row count is narrowed to a byte and used as the bound for
                                // every parallel array.
                                GameEngine.itemCount = (byte) rows.length;
                                
                                while ( GameEngine.currentCount < GameEngine.itemCount ) 
                                {
                                    String [ ] entry = rows[ currentCount ];
                                    // Only rows with all 22 fields carry values
                                    boolean complete = null != entry && 22 == entry.length;
                                    
                                    listLevelIds[ currentCount ] = complete ? Integer.parseInt( entry[2] ) : -1;
                                    hiNames[ currentCount ].delete( 0, hiNames[ currentCount ].length() );
                                    hiNames[ currentCount ].append( complete ? entry[5] : "" );
                                    parseRank( entry );
                                    descLines[ currentCount ].delete( 0, descLines[ currentCount ].length() );
                                    descLines[ currentCount ].append( complete ? entry[17] : "" );
                                    hiLevels[ currentCount ] = (byte)( complete ? Integer.parseInt( entry[6] ) : -1 );
                                    hiFlags[ currentCount ] = (byte)( complete ? Integer.parseInt( entry[9] ) : -1 );
                                    barValues[ currentCount ] = complete ? Integer.parseInt( entry[15] ) : -1;
                                    barMaxValues[ currentCount ] = complete ? Integer.parseInt( entry[16] ) : -1;
                                    altLines[ currentCount ].delete( 0, altLines[ currentCount ].length() );
                                    // Keeps only the text before the first space of field 10, so a
                                    // complete row needs a space in that field; otherwise the
                                    // substring call throws and the outer catch ends the command.
                                    altLines[ currentCount ].append( complete ? entry[10].substring( 0, entry[10].indexOf( ' ' ) ) : "" );
                                    
                                    char [ ] chars = getPuzzleChars( entry );
                                    
                                    // A row without puzzle text gets a length of 0, so no stale
                                    // bytes from an earlier fetch count as valid.
                                    if ( null != chars && 0 < chars.length ) {
                                        loadPage( currentCount, chars );
                                    } else {
                                        hiRatings[ currentCount ] = 0;
                                    }
                                    
                                    GameEngine.currentCount++;
                                }
                                
                                hudMode = 4;
                                GameEngine.hudTimer = 1;
                            }
                            else
                            {
                                // Reports the stored error code when one is set, otherwise -26.
                                GameEngine.hudTimer = ( 0 == GameEngine.errorCode ) ? -26 : GameEngine.errorCode;
                            }
                            break;
                        // Upload pending scores
                        case 121:
                            GameEngine.attempt = 0;
                            GameEngine.errorCode = 0;
                            int uploadStatus = 0;
                            
                            // Tries at most three times and stops at the first status of 1; a
                            // status of -1 together with error -25 also ends the loop early.
                            while ( GameEngine.attempt < 3 && 1 != uploadStatus && 
                                    ( ( -1 == uploadStatus && -25 == GameEngine.errorCode ) ? false : true ) ) 
                            {
                                byte count = 0;
                                
                                // The key arrays are rebuilt from scoreData on every attempt.
                                for ( int i = 0, j = GameEngine.scoreData[0], k = GameEngine.scoreHeaderSize; i < j; i++, k = ( k + GameEngine.scoreEntrySize ) ) 
                                {
                                    GameEngine.keyValues[count] = GameResources.readInt( GameEngine.scoreData, k );
                                    GameEngine.keyTypes[count] = GameEngine.scoreData[ k + GameEngine.scoreKindOffset ];
                                    count++;
                                }
                                
                                int max = 5; 
                                uploadStatus = postScores( GameEngine.keyValues, GameEngine.keyTypes, count, 1, max );
                                GameEngine.attempt++;
                            }
                            
                            // After a successful upload the count and overwrite slot are reset and
                            // all 40 keys are zeroed; the kind bytes are left as they were.
                            if ( 1 == uploadStatus ) 
                            {
                                GameEngine.scoreData[0] = 0;
                                GameEngine.scoreData[ GameEngine.scoreNextSlotIndex ] = 0;
                                
                                for ( int i = 0, j = GameEngine.maxEntries, k = GameEngine.scoreHeaderSize; i < j; i++, k = ( k + GameEngine.scoreEntrySize ) ) 
                                {
                                    GameResources.writeInt( 0, GameEngine.scoreData, k);
                                }
                            }
                            
                            GameEngine.hudTimer = uploadStatus;
                            break;
                    }
                    break;
                case 8:
                    switch ( GameEngine.subState )   {
                        case -17:
                            GameEngine.hudTimer = login();
                            break;
                        case -34:
                            GameEngine.hudTimer = requestPasswordReset();
                            break;
                        case -33:
                            GameEngine.hudTimer = guestLogin();
                            break;
                        case -37:
                            GameEngine.hudTimer = updateAccount( GameEngine.nickName.toString() );
                            break;
                        case -35:
                            // The age check reads plain digits first. The inserts then turn eight
                            // digits ABCDEFGH into ABCD/EF/GH; the second index is 7 because the
                            // first slash has already shifted the text by one.
                            GameEngine.hudTimer = checkMinAge( GameEngine.dateBuffer.toString() );
                            dateBuffer.insert(4, '/');
                            dateBuffer.insert(7, '/');
                            break;  
                        case -30:
                            GameEngine.hudTimer = register( GameEngine.nickName.toString(), GameEngine.userName.toString(), GameEngine.password.toString(), GameEngine.dateBuffer.toString() ); 
                            break;
                    }
                    break;
                default:
                    break;
            }
           
            GameEngine.loopThread = null;
            GameEngine.workerRunning = false;
        }
        catch ( Exception e ) 
        {
            // a reply that fails to parse ends the command as a failure, so it is not sent again
            GameEngine.hudTimer = -1;
            GameEngine.loopThread = null;
            GameEngine.workerRunning = false;
        }
    }

    /**
     * Looks up the puzzle named in row listIndex up to three times and decodes it into that
     * row. It returns 1 on success, otherwise whatever errorCode holds.
     */
    private final int loadCurrentPage() {
        hudMode = 1;
        String [] puzzle = null; 
        
        attempt = 0;
        
        while ( attempt < 3 && null == puzzle ) {
            puzzle = getPuzzleByName( hiNames[ listIndex ].toString()  );
            attempt++;
        }
        
        if ( null != puzzle  ) {
            hudMode = 2;
            
            loadPage( listIndex, getPuzzleChars( puzzle ) ) ;
            
            hudMode = 4;
            
            return 1;
        }
        
        return errorCode;
    }

    /**
     * Called every frame in 7/112 while loadCurrentPage runs on the worker thread: waits for its
     * result in hudTimer, then opens the downloaded puzzle (7/104) or reports the failure, as run()
     * does for the other network states.
     */
    private final void pollDownload()
    {
        if (System.currentTimeMillis() - startMillis < 30000L)
        {
            if (0 == hudTimer)
            {
                return;
            }
            if (1 == hudTimer)
            {
                changeState((byte) 7, (byte) 104);
                return;
            }
            if (-25 != hudTimer)
            {
                showMessage(GameResources.getString((short) 281), (byte) 7, peekStackKind());
                changeState((byte) 7, (byte) 114);
                return;
            }
        }
        showMessage(GameResources.getString((short) 200), (byte) 7, peekStackKind());
        changeState((byte) 7, (byte) 114);
    }

	/**
	 * Returns true when the key was handled. The list always has 20 entries, and scrollOffset
	 * keeps the selection inside the visibleRows window.
	 */
	private  final boolean handleEntryListKey( int key ) {
	           
	    switch ( key ) { 
            // Move down, wrapping to the top
            case 8:
            	// Scrolls only when the selection passes the window's last row. With visibleRows
            	// 5, scrollOffset 0 and selection 4, moving down gives selection 5 and
            	// scrollOffset 1.
            	if ( 20 > menuCursor + 1 )   {
            		menuCursor++;
                	if ( menuCursor >= scrollOffset + visibleRows ) {
                		scrollOffset	= (byte)( menuCursor - visibleRows + 1 );
                	}
            	}
            	else {
            		menuCursor	= 0;
            		scrollOffset	= 0;
            	}
                return true;
            // Move up, wrapping to the bottom
            case 4:
            	if ( 0 < menuCursor ) {
            		if ( --menuCursor < scrollOffset ) {
            			scrollOffset = menuCursor;
            		}
            	}
            	else {
            		// Wrapping to the last entry shows the final page, e.g. scrollOffset 15 for 5
            		// visible rows; it is clamped to 0 when more than 20 rows fit.
            		menuCursor = (byte) ( 20 - 1 );
            		scrollOffset	= (byte)( 20 - 1 - visibleRows + 1 );
            		if ( 0  > scrollOffset ) {
            			scrollOffset	= 0;
            		}
            	}
                return true; 
            // Plays a sound and returns to state 7, using the kind taken from peekStackKind.
            case 512:
                Painter.playSound( (byte) 3, false );
                changeState( (byte) 7, GameEngine.peekStackKind() );
                return true;
            // These keys are consumed without any action; unlisted keys return false so the caller
            // can handle them.
            case 2048:
                return true;
            case 4096:
                return true;
            default: 
            		return false;
            	}
    }

	 /**
	  * Draws a black strip 10 pixels tall, centred vertically, and over it a red bar centred
	  * horizontally. With screenWidth 240 and animFrame 50 the bar is 120 wide and starts 60 left
	  * of halfWidth.
	  */
	 private static void drawProgress(Graphics g) {
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, Painter.halfHeight - 5, Painter.screenWidth, 10);
            g.setColor(0x80, 0x00, 0x00);
            g.fillRect(Painter.halfWidth - (Painter.screenWidth*networkProgress / 100 >> 1), Painter.halfHeight-5, Painter.screenWidth*networkProgress/100, 10);
        }


	/*
	 * Draws the menu-style screens and handles their keys: a list of items shown with either a second
	 * text or a split bar, twenty option slots, two stacked high-score tables, a progress bar, and
	 * pairs of buttons; it also takes input for an email address split over three text boxes and for a
	 * yyyy/mm/dd date. All state is static and shared: dirtyFlags bits request one-time redraws,
	 * scroll and selection indexes pick the visible window and the cursor, and the layout metrics
	 * place rows. Each list painter clears the list area, draws rows from its scroll index, then
	 * redraws the separators and scroll arrows. Both key handlers offer the key to
	 * GameResources.handleKey first and only then move box focus or check a committed date.
	 */
	/**
	 * Draws rows listScroll up to listScroll+visibleRows, clamped to itemCount; onlineRequest selects
	 * whether each row shows an altLines text (mode 0) or a bar split between barValues and
	 * barMaxValues (any other mode).
	 */
	private final void paintEntryList(Graphics g) {
		if(0!=(dirtyFlags&32)) {
			scratchBuffer.delete(0,scratchBuffer.length());
			appendModeTitle(onlineRequest,scratchBuffer);
			drawMessage(g,scratchBuffer.toString(),4);
			dirtyFlags &= ~32;
		} // end if(...)
		clearListArea(g);
		
		int itemX = tableValue(6,0,(byte)2)<<1;
		// Centres the block of visibleRows rows vertically: e.g. bottomY 200, hudLeft 40,
		// lineSpacing 4, 5 rows of 20 leave 56, so rows start 28 below listTop.
		int itemY = listTop+((bottomY-hudLeft-lineSpacing-visibleRows*rowHeight)>>1);
		// Example: listScroll 3, visibleRows 5, itemCount 6 gives itemLast 8, clamped to 6, so only
		// rows 3 to 5 are drawn.
		int itemLast = listScroll+visibleRows;
		if(itemCount<itemLast)
			itemLast = itemCount;
		for(byte itemIdx = listScroll;itemIdx<itemLast;itemIdx++) {
			final byte itemType = onlineRequest;
			final int midY = itemY+(rowHeight>>1);
			// Limits the drawn width of the item name   
			// The name text may use the width left after its start and five animStep widths kept for the
			// value column on the right.
			final int itemWidth = screenWidth - itemX - (animStep<<2) - animStep;
			final int nameAlign = 32; // anchor for itemX, midY 
			final String ellString = "...";
			// truncateText fits the name into itemWidth using "..." as the ellipsis string, writing
			// into scratchBuffer, which is then drawn.
			GameResources.truncateText(hiNames[itemIdx].toString(),scratchBuffer,itemWidth,ellString);
			GameResources.drawAlignedString(g,scratchBuffer.toString(),itemX,midY,nameAlign);
			
			switch(itemType) {
				case 0: {
					scratchBuffer.delete(0,scratchBuffer.length());
					scratchBuffer.append(altLines[itemIdx]);									
					final int startX = screenWidth-4;
					final int align = 36; // anchor for startX, midY 		
					GameResources.drawAlignedString(g,scratchBuffer.toString(),startX,midY,align);
					break; 
				} // end case 0:
				
				case 1:
				default: {
					final int valueA = barValues[itemIdx] ;
					final int valueB = barMaxValues[itemIdx];
					final int barX = screenWidth-(animStep*5);
					final int fillX = barX+tableValue(6,9,(byte)2);
					final int startY = itemY+((rowHeight-animDelay)>>1);
					// The bar is three animStep units wide and the green part takes valueA's share:
					// animStep 4 gives 12 pixels, and valueA 3, valueB 1 give 12*3/4 = 9 green and
					// 3 red; when both are 0 the split is 6 and 6, which also avoids dividing by
					// zero.
					final int barWidth = animStep*3;
					// Splits the bar by the ratio of the two values (half each when the sum is 0)
					final int greenWidth = ((valueA+valueB)>0)?(barWidth*valueA)/(valueA+valueB):(barWidth>>1);
	
					// The two image pieces from table 6 (entries 9 and 10) frame the filled bar on
					// the left and right; the fill starts after piece 9's width.
					drawClipped(g,6,9,barX,startY,false,false,0);
					g.setColor(0x255B25);                                
					g.fillRect(fillX,startY,greenWidth,tableValue(6,20,(byte)3));
					g.setColor(0x5C2828);
					g.fillRect(fillX+greenWidth,startY,(barWidth-greenWidth),tableValue(6,20,(byte)3));
					drawClipped(g,6,10,fillX+barWidth,startY,false,false,0); 
					
					// The sum of both values is written centred over the bar's five-animStep
					// column.
					GameResources.drawAlignedString(g,""+(valueA+valueB),barX+((animStep*5)/2),startY+(tableValue(6,9,(byte)3)>>1),34);
					
					break; 
				} // end default, case 1:										
			} // end switch(itemType) 
		
			// cursor
			if(5!=onlineRequest) {
				// Mode 5 rows never get the cursor corners; in every other mode the row equal to
				// listIndex is marked.
				if(itemIdx==listIndex)
					drawCorners(g,(itemX>>1),itemY+(rowHeight>>1),(byte)0);
			} // end if(5!=onlineRequest)
			
			// position of the next row 
			itemY += rowHeight;
	   	} // end for(byte itemIdx = listScroll...

		drawRow(g,0,hudLeft,screenWidth);
		drawRow(g,0,bottomY,screenWidth);
		// The up arrow shows while rows exist above listScroll, the down arrow while itemCount
		// extends past the visible window.
		drawArrows(g,0<listScroll,itemCount>listScroll+visibleRows,hudLeft,bottomY);
    
	} // end paintEntryList(...)
    
    private final void paintBackground(Graphics g) {
		
     	// Bit 2 blacks out the whole screen once; drawCanvas then runs on every call.
     	if(0!=(dirtyFlags&2)) {
			g.setColor(0x0);
			g.fillRect(0,0,screenWidth,screenHeight);
			dirtyFlags &= ~2;
     	} // end if(0!=(...
     	
		drawCanvas(g);
 		
    } // end paintBackground(...)
	
	private final void paintButtons(Graphics g) {
     	// Local copy of the static buttonY used for both separators and the button band.
     	final short buttonY = this.bonusX;
     	// Bit 32 is tested but not cleared here, so the separators are redrawn as long as the bit
     	// stays set.
     	if(0!=(dirtyFlags&32)) { 
			drawRow(g,0,buttonY,screenWidth);
			drawRow(g,0,buttonY+lineSpacing+barHeight,screenWidth);
     	} // end if(0!=(...
		
		int textY = buttonY+lineSpacing;

		final int bandHeight   = barHeight;
		
		g.setColor(0x0);	                       
		// Clears only the band between the two separators before the text area and buttons are
		// redrawn.
		g.fillRect(0,textY,screenWidth,bandHeight);
		
		GameResources.drawTextWithIcons(g,(short)4,(short)textY);
	        
		final int fontHeight = GameResources.getFontHeight();
		final int textHeight = GameResources.getAreaHeight();
		
		// Buttons sit four pixels below the text area, whose height comes from
		// GameResources.getAreaHeight.
		textY += textHeight+4;
		// Buttons are placed buttonGap apart, centred on halfWidth; the label is drawn above each
		// image, which starts one font height lower.
		int buttonX = halfWidth-(buttonGap>>1);
		
		// left button
		int frame = 18;
		
		// Left button uses image 18 of table 6 and label string 170; focusedButton 0 puts the
		// cursor on it.
		drawClipped(g,6,frame,buttonX,textY+fontHeight,false,false,2);
		// cursor
		if(0==focusedButton)
			drawCorners(g,buttonX,textY+fontHeight+(tableValue(6,18,(byte)3)>>1),(byte)3);
		
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(GameResources.getString((short)170));	 
		GameResources.drawAlignedString(g,scratchBuffer.toString(),buttonX,textY,2);
      
		// right button
		frame = 19;
		
		// Right button uses image 19 and label string 171; focusedButton 1 puts the cursor on it.
		buttonX = halfWidth+(buttonGap>>1);
		drawClipped(g,6,frame,buttonX,textY+fontHeight,false,false,2);
	 	  
		// cursor
		if(1==focusedButton)
			drawCorners(g,buttonX,textY+fontHeight+(tableValue(6,19,(byte)3)>>1),(byte)3);
		
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(GameResources.getString((short)171));	 
		GameResources.drawAlignedString(g,scratchBuffer.toString(),buttonX,textY,2);
	
	} //  end paintButtons(...)

	/**
	 * Lists twenty fixed slots from scrollOffset, showing the entry text of filled slots and '-'
	 * for empty ones, with the cursor on menuCursor.
	 */
	private final void paintOptionList(Graphics g) {
        if(0!=(dirtyFlags&32)) {
			drawMessage(g,GameResources.getString((short)265),4);
			dirtyFlags &= ~32;
		} // end if(0!=(...
     
		clearListArea(g);
		
		int itemX = tableValue(6,0,(byte)2)<<1;
		// Rows are centred in listHeight here, not in the bottomY-based height used by
		// paintEntryList.
		int itemY = listTop+((listHeight-visibleRows*rowHeight)>>1);
		int itemLast = scrollOffset+visibleRows;
		// The slot count is fixed at 20, so the window is clamped to that rather than to a stored
		// count.
		if(20<itemLast)
			itemLast = 20;
	
		for(byte idx = scrollOffset;idx<itemLast;idx++) {            
            final String message;
            scratchBuffer.delete(0,scratchBuffer.length());
            if(hasEntry(idx)) {
            	appendEntryText(idx,scratchBuffer);
            } // end if(hasEntry(idx))
            else
            	scratchBuffer.append('-');
            message = scratchBuffer.toString();
			GameResources.drawAlignedString(g,message,itemX,itemY+(rowHeight>>1),32);
            
			// cursor
			if(idx==menuCursor)
				drawCorners(g,(itemX>>1),itemY+(rowHeight>>1),(byte)0);
            
			// position of the next row 
			itemY += rowHeight;
         
        } // end for(byte idx = scrollOffset;
        
		drawRow(g,0,hudLeft,screenWidth);
		drawRow(g,0,bottomY,screenWidth);
		// The up arrow depends on rows above scrollOffset and the down arrow on slots
		// remaining past scrollOffset+visibleRows.
		drawArrows(g,0<scrollOffset,20>scrollOffset+visibleRows,hudLeft,bottomY);
        
    } // end paintOptionList(...)

	private final void paintHighScores(Graphics g) {
		if(0!=(dirtyFlags&32)) {
			drawMessage(g,GameResources.getString((short)260),4);
			dirtyFlags &= ~32;
		} // end if(0!=(...

		clearListArea(g);

		// Both tables scroll together: the same scrollOffset window, clamped to scoreCount, is
		// applied to the upper and lower arrays.
		int rowLast = scrollOffset+scoreRows;
		if(scoreCount<rowLast)
			rowLast = scoreCount;

		// upper table: top half of the list area
		int rowY = listTop+(((listHeight>>1)-scoreRows*rowHeight)>>1);
		// Upper rows are centred in the top half of listHeight: listHeight 200 with 4 rows
		// of 20 starts them 10 below listTop.
		for(int idx = scrollOffset;idx<rowLast;idx++) {
			drawRow(g,rowNumbers[idx],labels[idx],labelX[idx],rowY);
			rowY += rowHeight;
		} // end for(int idx = scrollOffset...

		// The middle separator is centred on the half-way line, so each table gets half the
		// content height less half a separator.
		drawRow(g,0,listTop+(listHeight>>1)-(lineSpacing>>1),screenWidth);

		// lower table: the half below the separator
		rowY = listTop+(listHeight>>1)+(lineSpacing>>1)+(((listHeight>>1)-scoreRows*rowHeight)>>1);
		// Lower rows start below the separator and are centred in the bottom half the same way as
		// the upper rows.
		for(int idx = scrollOffset;idx<rowLast;idx++) {
			drawRow(g,listIds[idx],listNames[idx],listScores[idx],rowY);
			rowY += rowHeight;
		} // end for(int idx = scrollOffset...

		drawRow(g,0,hudLeft,screenWidth);
		drawRow(g,0,bottomY,screenWidth);
		// The down arrow shows while scoreCount rows remain beyond the scoreRows window.
		drawArrows(g,0<scrollOffset,scoreCount>scrollOffset+scoreRows,hudLeft,bottomY);

	} // end paintHighScores(...)
     
    /**
	 * @param index
	 * @param name
	 * @param score
	 * @param rowY
	 */
	private static void drawRow(Graphics g,int index,
		String name,int score,int rowY) {
	
		// Builds "rank name" and fits it into the screen width minus margins and six '0' widths,
		// leaving room for the score right-aligned at screenWidth-4.
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(index).append(' ').append(name);
		
		GameResources.truncateText(scratchBuffer.toString(),compareBuffer,screenWidth-8-GameResources.charWidth('0')*6,"...");
		GameResources.drawAlignedString(g,compareBuffer.toString(),4,rowY,0);
		
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(score);
		GameResources.drawAlignedString(g,scratchBuffer.toString(),screenWidth-4,rowY,4);
		
     } // end drawRow(...)
	
	/**
	 * @param g
	 * @param message
	 */
	private final void paintProgress(Graphics g,short message) {
    	// The header and message string are drawn only when hasModeBits accepts dirtyFlags; bit
    	// 32 is cleared and the result passed through consumeFlag.
    	if(hasModeBits(dirtyFlags)) {
			drawMessage(g,GameResources.getString((short)152),4);
			GameResources.drawAlignedString(g,GameResources.getString(message),4,listTop+4,0);
			dirtyFlags = consumeFlag(dirtyFlags &= ~32);
		} // end if(...
		
		int value = 0;

		g.setColor(0,0,0);
		g.fillRect(0,halfHeight-5,screenWidth,10);	 	
		
		// The bar width is this percentage of the screen: screenWidth 176 and value 50 give an
		// 88-pixel bar starting at halfWidth-44.
		value = GameResources.randomPercent(0,100);
		
		g.setColor(128,0,0);                          
		g.fillRect(halfWidth-((screenWidth*value/100)>>1),halfHeight-5,(screenWidth*value/100),10);
    
    } // end paintProgress(...)
	
	private final void paintActionButtons(Graphics g) {
     	if(0!=(dirtyFlags&32)) { 
			drawMessage(g,GameResources.getString((short)152),4);
			GameResources.drawTextWithIcons(g,(short)4,(short)(listTop+4));
		    dirtyFlags &= ~32;
		} // end if(...
		
		// The button row is placed above the footer, leaving room for one font line and the height
		// of image 8 of table 3 plus four pixels.
		final int buttonY = bottomY-GameResources.getFontHeight()-tableValue(3,8,(byte)3)-4;
		
		g.setColor(0x0);	                       
		// Clears a band a quarter of listHeight plus eight pixels high before the buttons are
		// redrawn.
		g.fillRect(0,buttonY,screenWidth,(listHeight>>2)+8);		
		
		// These buttons sit eight pixels further out on each side than in paintButtons; labels are
		// strings 207 and 221, images 7 and 8 of table 3.
		int buttonX = halfWidth-(buttonGap>>1)-8;
		
		int fontHeight = GameResources.getFontHeight();
		
		// left button
		int frame = 7;
		
		drawClipped(g,3,frame,buttonX,buttonY+fontHeight,false,false,2); 
		// cursor
		if(0==focusedButton)
			drawCorners(g,buttonX,buttonY+GameResources.getFontHeight()+(tableValue(3,7,(byte)3)>>1),(byte)3);
		
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(GameResources.getString((short)207));
		GameResources.drawAlignedString(g,scratchBuffer.toString(),buttonX,buttonY,2);		
		buttonX = halfWidth+(buttonGap>>1)+8;
          	
		// right button
		frame = 8;
		
		drawClipped(g,3,frame,buttonX,buttonY+fontHeight,false,false,2);               			 		
		// cursor
		if(1==focusedButton)
			drawCorners(g,buttonX,buttonY+fontHeight+(tableValue(3,8,(byte)3)>>1),(byte)3);
		
		scratchBuffer.delete(0,scratchBuffer.length());
		scratchBuffer.append(GameResources.getString((short)221));
		GameResources.drawAlignedString(g,scratchBuffer.toString(),buttonX,buttonY,2);
	   
	} // end paintActionButtons(...)
	
	/**
	 * @param buf
	 * @return
	 */
	private final boolean readEmailInput(StringBuffer buf) {
		// Appends the three box texts into buf joined as box0 '@' box1 '.' box2.
		GameResources.appendBoxText(buf,0);
		buf.append('@');
		GameResources.appendBoxText(buf,1);
		buf.append('.'); 
		GameResources.appendBoxText(buf,2);
		buf.toString();
		
		// The checks read password: an '@' or '.' that is missing or at the first position
		// rejects it, and an empty buffer fails here since indexOf returns -1.
		if((1>password.toString().indexOf('@')) || (1>password.toString().indexOf('.')))
			return false;

		// false if any character is not allowed
		char c;
		// Any character outside a-z, A-Z, 0-9 and '.', '@', '_', '-' rejects the address.
		for(int i=0;i<password.length();i++) {
			c = password.charAt(i);
			if((c<'a') || (c>'z')) {
				if((c<'A') || (c>'Z')) {
					if((c<'0') || (c>'9')) {
						if('.' != c) {
							if('@' != c) {
								if('_' != c) {
									if('-' != c)
										return false;
								} // end if('_' != c)
							} // end if('@' != c)
						} // end if('.' != c)
					} // end if((c<'0') || (c>'9'))
				} // end if((c<'A') || (c>'Z'))
			} // end if((c<'a') || (c>'z'))
		} // end for(...)

		return true;
	} // end readEmailInput(...)
	
	/**
	 * @param email
	 */
	private static void parseEmailParts(String email) {
        // Splits an address back into the three boxes; with no '@', or no '.' after it, the boxes
        // are left unchanged.
        final int atSign = email.indexOf('@');
        if(-1 != atSign) {
        	final int dotAfter = email.indexOf('.', atSign);
        	if(-1 != dotAfter) {
        		GameResources.setBoxText(email.substring(0, atSign), 0);           
        		GameResources.setBoxText(email.substring(atSign + 1, dotAfter), 1);
        		GameResources.setBoxText(email.substring(dotAfter + 1), 2);
        		// Focus is left on the last box after a successful split.
        		GameResources.setActiveBox(2);
        	} // end if(-1 != dotAfter)
        } // end if(-1 != atSign) 
	} // end parseEmailParts(...)
	
	/**
	 * @param behavior
	 * @param key
	 */
	private static boolean handleEmailKey(int behavior,int key) {
	
		// Keys consumed by GameResources.handleKey take priority over focus moves; keys 2 and 5
		// are consumed without marking the inputs dirty.
		if(GameResources.handleKey(key)) {
			if((2!=key) && (5!=key))
				credentialsChanged = true;
			return true;	
		} // end if(GameResources.handleKey(key))
		
		// A screen key moves focus to the previous box
		if(-7==key) {
			// Key -7 steps focus back one box (2 to 1, 1 to 0); on box 0 it falls through to the
			// behavior switch.
			if(GameResources.getActiveBox()==2) { // ".xx"
				GameResources.setActiveBox(1); // to "@xx"
				return true;
			} // end if(GameResources.getActiveBox()==2)
			
			if(GameResources.getActiveBox()==1) { // "@xx"
				GameResources.setActiveBox(0); // to "xx"
				return true;
			} // end if(GameResources.getActiveBox()==1)
		} // end if(-7==key)
		
		// Moves the box focus according to behavior
		switch(behavior) {
			// Behavior 1 moves focus back one box with sound 1; on box 0 nothing moves and the
			// method returns false.
			case 1: {
				if(GameResources.getActiveBox()==2) { // focus is on the .xx box at the end of the domain
					// play the sound effect 
					playSound((byte)1,false); 
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==2)
				
				if(GameResources.getActiveBox()==1) { // focus is on the @xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(0);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				break;
			} // end case 1:
		
			// Behaviors 2 and 16 both move focus forward one box (0 to 1, 1 to 2) with sound 1; on
			// box 2 nothing moves.
			case 2: {
				if(GameResources.getActiveBox()==1) { // focus is on the @xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(2);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				if(GameResources.getActiveBox()==0) { // focus is on the xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 2:
			
			// Behavior 4 jumps straight back to box 0 from either later box.
			case 4: {
				if(GameResources.getActiveBox()==1 || GameResources.getActiveBox()==2) { // focus must move to the xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(0);
					return true;
				} // end if(...)
				break;
			} // end case 4:
			
			// Behavior 8 only moves from box 0 to box 1.
			case 8: {
				if(GameResources.getActiveBox()==0) { // focus is on the xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
					
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 8:
		
			case 16: {
				if(GameResources.getActiveBox()==1) { // focus is on the @xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(2);
					return true;
				} // end if(GameResources.getActiveBox()==1)
				
				if(GameResources.getActiveBox()==0) { // focus is on the xx box
					// play the sound effect
					playSound((byte)1,false);
					GameResources.setActiveBox(1);
					return true;
				} // end if(GameResources.getActiveBox()==0)
				break;
			} // end case 16:
		} // end switch(behavior)
		
		// Reached when no box moved and the key was not consumed, telling the caller the key is
		// unhandled.
		return false;
	} // end handleEmailKey(...)
		
   /**
     * @param options
     * @param key
     */
   private final boolean handleDateKey(int options,int key) {      
      
		// The '*' and '#' key codes are swallowed and reported as handled without changing input.
		if ( 0x2a == key ){ // *
		   return true;
		}
		else if ( 0x23 == key ){ // #
		   return true;
	    }
  
		// When getLengthAfterKey for this key and active box returns more than 10, the key is
		// reported unhandled before the text box sees it.
		if(10<GameResources.getLengthAfterKey(key,GameResources.getActiveBox()))
			return false;
		
    	if(GameResources.handleKey(key))
			return true; 
	
		// handling of the next event	
		switch(options) {
			// Option 16 commits the date: it copies the active box text into dateBuffer and checks
			// length, year, month and day, each failure showing a message and calling
			// changeState(8,-32).
			case 16: { // yyyy/mm/dd date entry finished
				
               	playSound((byte)2,false);  
				dateBuffer.delete(0,dateBuffer.length());
				GameResources.appendBoxText(dateBuffer,GameResources.getActiveBox());
				
				//1. check the length of the yyyy/mm/dd form
				if( 10 != dateBuffer.length() ){
					// Only text of exactly ten characters, as in "1999/07/15", gets past this
					// check.
					showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
					changeState((byte)8,(byte)-32);
					return true;
				} // end if( 10 != dateBuffer.length() )
				
				//2. remove the '/' characters and parse yyyymmdd as a number
				dateBuffer.deleteCharAt(4);
				dateBuffer.deleteCharAt(6);
           	 
				try{
					// The year is the first four digits: 19990715/10000 = 1999; it must lie from
					// 1880 to 2008, and a failure clears the buffer instead of restoring the
					// slashes.
					int year = Integer.parseInt(dateBuffer.toString())/10000;
					
					if( 1880 > year || 2008 < year ){
						dateBuffer.delete(0, dateBuffer.length());
						showMessage(GameResources.getString((short)224),(byte)8,(byte)-11);
						changeState((byte)8,(byte)-32);
						return true;
					}
					
					// Month is the middle pair: (19990715 - 19990000)/100 = 7; values outside 1 to
					// 12 restore the slashes at 4 and 7 and fail.
					int month = (Integer.parseInt(dateBuffer.toString())-(year*10000))/100;
									  
					if ( 12 < month || 1 > month ) {
						dateBuffer.insert( 4, '/');
						dateBuffer.insert( 7, '/');
						showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
						changeState((byte)8,(byte)-32);
						return true;
					}
						
					// Day is the last two digits: 19990715 % 100 = 15.
					int date = Integer.parseInt(dateBuffer.toString())%100;
				 
					// Each month group breaks out of the switch when the day is in range and
					// otherwise restores the slashes and fails; months 1, 3, 5, 7, 8, 10 and 12
					// allow 1 to 31.
					switch ( month ) {
						case 1:
						case 3:
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
							if ( 31 >= date && 1 <= date ) {
								break;
							}						  
						
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
							
						// February accepts days 1 to 29 for every year, and April, June, September
						// and November accept 1 to 30.
						case 2:
							if ( 29 >= date && 1 <= date ) {
								break;
							}
						  
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
						
						case 4:
						case 6:
						case 9:
						case 11:
							if ( 30 >= date && 1 <= date )
								break;
					   
							dateBuffer.insert( 4, '/');
							dateBuffer.insert( 7, '/');
							showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
							changeState((byte)8,(byte)-32);
							return true;
					}
				}catch(Exception e){
					// Non-digit text makes parseInt throw; the slashes are put back at 4 and 7
					// before the same error message and state change.
					dateBuffer.insert( 4, '/');
					dateBuffer.insert( 7, '/');
					showMessage(GameResources.getString((short)193),(byte)8,(byte)-23);
					changeState((byte)8,(byte)-32);
					return true;
				}
 	
				//3. when the date is valid, move to the next state		 
				changeState((byte)8,(byte)-35);
				// Reached only after every check passes, following changeState(8,-35).
				return true;
			} // end case 16:

			// Option 512 plays sound 3 and moves to state -11 without checking the date.
			case 512: {
				playSound((byte)3, false);
				changeState((byte)8,(byte)-11);
				return true;	
			} // end case 512 
		} // end switch(options)
		
		// Any other option, for a key GameResources.handleKey did not consume, is reported
		// unhandled.
		return false;
	} // end handleDateKey(...)
	
}
