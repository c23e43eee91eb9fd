/*
 * Holds the game's shared state as static fields of one screen class: menu page tables, text id
 * tables, per-category option tables, fixed-point movement constants, state-machine bytes, thread
 * handles, request fields and reusable buffers. Menu pages are lists of indices into the parallel
 * entryKinds and entryTextIds tables, so the page lists and those two tables have to change
 * together. The constructor makes this object the current display, then trims menuOptions and
 * langTextIds according to application properties and reads the request prefix and two numeric
 * ids. Because the tables are static, that trimming is seen by every later reader of them.
 */
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * As a Painter that is also a Runnable, one object is both the drawn screen and a thread body. Its
 * instance fields (touch, timing, key buffer, move state) belong to that object, while the static
 * fields are shared by every instance.
 */
public final class GameEngine extends Painter implements Runnable {
	private static Image bgImage = null;
	private static Image backgroundImage = null;
	private static boolean paused = false;
	private static byte[] noteSequence = new byte[]{4, 8, 2, 8, 1, 8, 2, 8, 2, 7, 1, 9, 1, 7, 1, 7, 1, 4, 1, 8, 2, 10, 1, 8, 2, 6, 1, 5, 2, 6, 2, 5, 2, 7, 1, 5, 1, 5, 2, 3, 2, 7, 1, 9, 2, 9, 1, 9, 1, 7, 2, 8, 2, 10, 2, 8, 2, 6, 1, 5, 1, 7, 1, 6, 2, 9, 2, 6, 2, 10, 2, 10, 2, 5, 3, 6, 2, 10, 2, 8, 1, 11};
	private static boolean busy = false;
	/**
	 * Five two-letter ISO 639-1 language codes; a code's position in this array is the only link
	 * between that code and an index.
	 */
	private static String[] languageCodes = new String[]{"en", "fr", "de", "es", "it"};
	/**
	 * Holds 38 flags, so valid indices run from 0 to 37.
	 */
	private static boolean[] stateFlags = new boolean[38];
	/**
	 * Eight rows, one per category, in the same row order as categoryEntries, categoryDefaults and
	 * categoryTextIds. Each value in a categoryDefaults row is a member of the matching row here;
	 * for example, row 4 {23, 29, 30} contains both defaults 23 and 29.
	 */
	private static byte[][] categoryIds = {{9}, {5, 6, 8, 7}, {16, 17}, {10, 11}, {23, 29, 30}, {15, 18, 19}, {32, 31, 14},
			{33, 20}};
	/**
	 * -1 lies outside the row range 0..7 of the category tables, so it can mark that no category
	 * is chosen.
	 */
	private static byte selectedCategory = -1;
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
	private static byte[] menuOptions = {21, 22, 24, 25, 26, 27, 53, 28};
	// Index lists into entryKinds / entryTextIds, one per menu page
	private static byte[] itemsMain = {3, 0, 5, 6, 2};
	/**
	 * Same as itemsMain but with entry 7 inserted after entry 3. The other Continue variants
	 * follow the same pattern.
	 */
	private static byte[] itemsMainContinue = {3, 7, 0, 5, 6, 2};
	/**
	 * itemsMain without entry 0.
	 */
	private static byte[] itemsMainNoPlay = {3, 5, 6, 2};
	/**
	 * Identical in content to itemsOptionsInGame; the two arrays are separate objects, so editing
	 * one does not change the other.
	 */
	private static byte[] itemsOptions = {0, 7, 4, 2};
	private static byte[] itemsOptionsFull = {1, 7, 0, 4, 2};
	private static byte[] itemsOptionsSound = {4, 7, 0, 2};
	private static byte[] itemsOptionsInGame = {0, 7, 4, 2};
	private static byte[] itemsHelp = {11, 10, 13, 12};
	private static byte[] itemsSettings = {15, 8, 9, 10, 17, 16};
	private static byte[] itemsControls = {18, 19, 15, 16};
	private static byte[] itemsControlsAlt = {18, 20, 19, 15};
	private static byte[] itemsDisplay = {20, 14, 15, 9, 16};
	private static byte[] itemsExtras = {29, 30, 31, 32, 49, 2};
	private static byte[] itemsScores = {34, 35, 33, 36, 37};
	private static byte[] itemsConfirm = {38, 39};
	private static byte[] itemsOnline = {40, 41, 42};
	private static byte[] itemsAccount = {44, 43, 47, 45};
	/**
	 * Online and Buy variants copy the main and options pages but replace the final entry (2 in
	 * itemsMain) with 46 or 48.
	 */
	private static byte[] itemsMainOnline = {3, 0, 5, 6, 46};
	private static byte[] itemsMainOnlineContinue = {3, 7, 0, 5, 6, 46};
	private static byte[] itemsOptionsOnline = {0, 7, 46};
	private static byte[] itemsMainBuy = {3, 0, 5, 6, 48};
	private static byte[] itemsMainBuyContinue = {3, 7, 0, 5, 6, 48};
	private static byte[] itemsOptionsBuy = {0, 7, 48};
	/**
	 * The highest entry index used by any page is 52, within the 54 entries of entryKinds and
	 * entryTextIds.
	 */
	private static byte[] itemsPurchase = {50, 51, 52};
	/**
	 * When online play is disabled, the constructor drops 32 from this array, which leaves {26,
	 * 28, 10}.
	 */
	private static short[] langTextIds = {26, 28, 32, 10};
	private static short[] langTextIdsShort = {26, 10};
	/**
	 * The short form is the full list without 232.
	 */
	private static short[] soundTextIds = {231, 230, 232, 233};
	private static short[] soundTextIdsShort = {231, 230, 233};
	private static short[] extraTextIds = {248, 250, 251, 252, 253, 233};
	private static short[] confirmTextIds = {255, 254};
	private static short[] numberTextIds = {2, 3, 4, 5, 6};
	private static short[] toggleTextIds = {24, 25};
	private static short[] helpTextIds = {98, 97, 91, 92, 93, 94, 95, 96};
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
	private static byte categoryIndex = 0;
	private static byte entryIndex = 0;
	private static byte rangeStart = 17;
	private static byte rangeEnd = 33;
	/**
	 * Each row has the same length as the matching categoryTextIds row (1, 1, 1, 1, 2, 2, 2, 2),
	 * so a default and its text can share one index.
	 */
	private static byte[][] categoryDefaults = {{9}, {6}, {16}, {10}, {23, 29}, {15, 18}, {31, 14}, {33, 20}};
	private static short[][] categoryTextIds = {{236}, {237}, {238}, {239}, {240, 246}, {241, 245}, {242, 244}, {243, 247}};
	private static short textId = 0;
	private static short[] textIds = null;
	private static short textCount = 0;
	private static byte visibleItems = 5;
	private static short menuX = 0;
	private static short menuY = 0;
	private static short menuWidth = 0;
	private static short menuHeight = 0;
	private static byte menuIndex = 0;
	private static byte menuTop = 0;
	private static byte menuCount = 0;
	private static short scrollX = 0;
	private static short scrollY = 0;
	private static short scrollSpeed = 0;
	/**
	 * Movement values are fixed-point shorts. stepX, stepY and walkSpeed cast
	 * GameResources.fixedUnit, while the helper results are assigned directly, so any new value
	 * must still fit in 16 bits.
	 */
	private static short stepX = (short) GameResources.fixedUnit;
	private static short stepY = (short) GameResources.fixedUnit;
	private static short jumpSpeed = GameResources.ratioToFixed(5, 75);
	private static short gravity = GameResources.ratioToFixed(4, 25);
	private static short walkSpeed = (short) GameResources.fixedUnit;
	private static short maxFallSpeed = GameResources.ratioToFixed(10, 50);
	private static short climbSpeed = GameResources.ratioToFixed(9, 50);
	private static short maxSpeed = GameResources.toFixed(9);
	private static short pushSpeed = GameResources.ratioToFixed(11, 25);
	private static short throwSpeed = GameResources.ratioToFixed(5, 50);
	private static boolean soundOn = false;
	private static boolean vibrateOn = false;
	private static boolean initialized = false;
	/**
	 * The state bytes start at -1, meaning no state has been entered or requested yet. nextState
	 * is package-visible, so other classes in the package can write it.
	 */
	private static byte state = -1;
	static byte nextState = -1;
	private static byte prevState = -1;
	private static byte pendingState = -1;
	private static byte returnMenu = -1;
	private static byte subState = -1;
	private static boolean isSuspended = false;
	private static boolean isRepaintPending = false;
	/**
	 * Thread handles start as null until the code that starts each thread assigns it.
	 */
	private static Thread mainThread = null;
	private static Thread loaderThread = null;
	private static Thread networkThread = null;
	private static Thread soundThread = null;
	private static boolean isLoading = false;
	private static boolean isFirstRun = true;
	private static boolean isExiting = false;
	/**
	 * Stays null until assigned, so any use before that would throw a NullPointerException.
	 * Package-visible for shared use.
	 */
	static Random random = null;
	private static byte loadStep = 0;
	private static short loadProgress = 0;
	private static int frameCount = 0;
	private static short loadTotal = 0;
	private static boolean hasMessage = false;
	static int tick = 0;
	private static int lastTick = 0;
	/**
	 * A shared buffer with an initial capacity of 64 characters; StringBuffer grows on its own if
	 * longer text is appended.
	 */
	private static StringBuffer LIB_DEFALUT_STRBUF = new StringBuffer(64);
	private static int deviceId = 0;
	private static int carrierCountryId = 0;
	private static int dataOffsetA = 0;
	private static int requestCounter = 0;
	private static int dataOffsetB = 0;
	private static int dataOffsetC = 0;
	private static int dataOffsetD = 0;
	private static String emptyString = "";
	private static String errorMessage = "";
	private static String email = "";
	private static String requestPrefix = "";
	private static String[] errorParts = null;
	/**
	 * Holds request text built from requestPrefix; it starts with room for 100 characters and
	 * grows as needed.
	 */
	private static StringBuffer requestBuffer = new StringBuffer(100);
	/**
	 * This group of five-slot arrays forms parallel tables, so index i of each array describes the
	 * same row.
	 */
	private static int[] rowNumbers = new int[5];
	private static String[] labels = new String[5];
	private static int[] labelX = new int[5];
	private static int bestTime2 = 0;
	private static int[] listIds = new int[5];
	private static String[] listNames = new String[5];
	private static int[] listScores = new int[5];
	private static int bestScore = 0;
	private static int maxScore = 0;
	private static byte[] saveData = null;
	private static byte[] itemData = null;
	private static byte[] levelData = null;
	private static byte[] configData = null;
	private static byte[] menuData = null;
	private static boolean dirty = false;
	private static byte difficulty2 = 0;
	private static byte languageIndex = -1;
	private static byte selectedIndex2 = 0;
	private static byte scrollOffset = 0;
	private static byte[] cellTypes = null;
	private static byte focusedButton = 0;
	private static byte[] iconBytes = null;
	private static byte outputIndex = 0;
	private static byte moveCount = 0;
	private static byte cursorPos = 0;
	private static short[] currentPos = null;
	private static short[] activeShortList = null;
	private static byte languageIndex2 = 0;
	private static short[] cellCodes = null;
	private static byte direction = 0;
	private static short[] activeListItems = null;
	private static byte selectedItem = 0;
	private static byte collisionFlag = 0;
	private static byte pageStart = 0;
	private static byte climbState = 0;
	/**
	 * Fixed-point centre point built from the whole numbers 12 and 14.
	 */
	static short centerX = GameResources.toFixed(12);
	static short centerY = GameResources.toFixed(14);
	private static short originX = 0;
	private static short originY = 0;
	private static short areaWidth = 0;
	private static short areaHeight = 0;
	private static Image frameImage = null;
	private static byte animStep = 0;
	private static byte animDelay = 0;
	private static byte markWidth = 0;
	private static byte markHeight = 0;
	private static byte lineSpacing = 0;
	private static short bossX = 0;
	private static short bossY = 0;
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
	public static short cameraX = 0;
	private static short chemExplosionSprite = 0;
	private static short bportalSprite = 0;
	private static short rportalSprite = 0;
	private static short pressedFrame = 0;
	public static short cameraY = 0;
	private static short rportalAnim = 0;
	private static short comboSprite = 0;
	public static short cameraZoom = 0;
	private static short bulletCount = 0;
	private static short explosionMaxY = 0;
	private static short coinCount = 0;
	public static short fadeLevelExtra = 0;
	public static short highScore = 0;
	public static short bestTime = 0;
	private static short cellX = 0;
	public static short iceAnim = 0;
	private static short cellY = 0;
	private static short bportalAnim = 0;
	private static short chemicalAnim = 0;
	private static short[] enemyX = null;
	private static short[] enemyY = null;
	private static short[] enemyVx = null;
	private static short[] enemyVy = null;
	private static short[] enemyHp = null;
	private static short frameTimer = 0;
	private static Image iconImage = null;
	private static byte phase = 0;
	private static boolean finished2 = false;
	private static byte currentSlot = 0;
	private static byte infoX = 0;
	private static byte infoY = 0;
	private static byte difficulty = 0;
	private static byte cursorRow = 0;
	private static byte cursorCol = 0;
	private static byte menuPrevious = -1;
	private static byte menuNext = -1;
	private static short bonusX = 0;
	private static short bonusY = 0;
	private static byte dirtyFlags = 0;
	private static byte blinkTimer = 0;
	private int touchX = 0;
	private int touchY = 0;
	private int moveCountInt = 0;
	private byte moveState = 0;
	private byte animSpeed = 0;
	private byte dirZ = 0;
	private int startTime = 0;
	private int endTime = 0;
	private int curX = 0;
	private int curY = 0;
	private int markSortXInt = 0;
	private int totalTime = 0;
	private byte drawMode = 2;
	private static byte bufferRows = 20;
	private static byte entryStride = 8;
	private static byte gridStride = 8;
	private static byte[] bufferCells = null;
	private static short[] itemCodes = null;
	private static byte entryCount = 0;
	private byte[] keyBuffer = null;
	private int keyCount = 0;
	private byte hoverIndex = 0;
	private byte countA = 0;
	private byte count = 0;
	private byte countC = 0;
	private static boolean finished3 = false;
	private static byte mode = 0;
	private static byte cursorSprite = 0;
	private static byte cursorFrame = 0;
	private static boolean flipped = false;
	private static byte vibrationLevel = 0;
	private static byte vibrationTime = 0;
	private static short fadeLevel = 0;
	private static short fadeTarget = 0;
	private static byte pieceCount = 0;
	/**
	 * Five parallel 60-slot item tables: type, position and size share one index, and every index
	 * must stay below 60.
	 */
	private static byte[] itemTypes = new byte[60];
	private static short[] itemXs = new short[60];
	private static short[] itemYs = new short[60];
	private static short[] itemWidths = new short[60];
	private static short[] itemHeights = new short[60];
	private static byte[][] attributeTable = new byte[8][5];
	private static byte attributeIndex = 0;
	private static byte[] attributeFlags = new byte[8];
	private static byte[] attributeCounts = new byte[8];
	private static byte attributeMode = 0;
	private static byte attributeLevel = 0;
	private static byte attributeStep = 0;
	private static StringBuffer textBuffer2 = null;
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
	private static byte gridSize = 10;
	private static byte gridOffset = 0;
	private static byte[] stackKind = new byte[gridSize];
	private static byte[] stackRow = new byte[gridSize];
	private static byte[] stackCol = new byte[gridSize];
	/**
	 * Boss fields have no initializer and start at Java's default of zero.
	 */
	private static short bossTimer;
	private static byte bossPhase;
	private static byte bossStep;
	private static byte bossLoop;
	private static byte bossMode;
	private static short bossScore;
	private static int helpShownCount = 0;
	private boolean isTouchHeld;
	private boolean isTouchDragging;
	private byte returnState;
	private byte savedState;
	private int savedXInt;
	private int savedYInt;
	private byte savedDir;
	private byte savedRow;
	private byte savedCol;
	/**
	 * snapshotSortX and markSortX read UnitBattle.maxUnits when this class initializes, which
	 * triggers UnitBattle's static initialization first.
	 */
	private static byte[] snapshotKinds = new byte[60];
	private static byte[] snapshotX = new byte[60];
	private static byte[] snapshotY = new byte[60];
	private static short[] snapshotSortX = new short[UnitBattle.maxUnits];
	private int lastFrameTime;
	private int frameStart;
	private byte frameSkip;
	private byte frameFlags;
	private static byte[] markKinds = new byte[60];
	private static byte[] markXs = new byte[60];
	private static byte[] markYs = new byte[60];
	private static short[] markSortX = new short[UnitBattle.maxUnits];
	private static boolean isParticleActive = false;
	private static byte itemCount;
	private static int[] hiScores = null;
	private static StringBuffer[] hiNames = null;
	private static StringBuffer[] descLines = null;
	private static byte[] hiLevels = null;
	private static byte[] hiFlags = null;
	private static int[] barValues = null;
	private static int[] barMaxValues = null;
	private static StringBuffer[] altLines = null;
	private static short[] hiRatings = null;
	private static byte[][] hiTable = null;
	private static byte dirMode;
	private static byte rowHeight;
	private static byte visibleRows;
	private static byte currentIndex;
	private static byte hudHeight;
	private static byte hudMode = 0;
	private static int hudTimer = 0;
	private static byte attempt = 0;
	private static byte currentCount = 0;
	private static long startMillis = 0;
	/**
	 * Declared before keyValues and keyTypes, so their sizes come out as 50 + 40 = 90 at class
	 * initialization.
	 */
	private static byte maxEntries = 40;
	private static byte[] listData = null;
	private static byte[] tableData = null;
	private static byte pageOffset;
	private static StringBuffer queryBuffer = new StringBuffer(16);
	private static String tagText = "t";
	/**
	 * Fixed byte offsets and sizes used for five-byte records; entrySize and entrySize2 are both
	 * 5.
	 */
	private static byte stateIdle = 0;
	private static byte countIndex = 1;
	private static byte headerOffset = 2;
	private static byte stateHidden = 0;
	private static byte flagOffset = 4;
	private static byte entrySize = 5;
	private static String sepTag = "s";
	private static byte kindIdle = 0;
	private static byte kindActive = 1;
	private static byte dataOffset = 2;
	private static byte kindHidden = 0;
	private static byte kindFailed = 4;
	private static byte entrySize2 = 5;
	/**
	 * Parallel to keyTypes, so both arrays share one 90-slot index space.
	 */
	private static int[] keyValues = new int[50 + maxEntries];
	private static byte[] keyTypes = new byte[50 + maxEntries];
	private static StringBuffer commandBuffer = new StringBuffer(48);
	private static StringBuffer argBuffer = new StringBuffer(16);
	private static StringBuffer keyBuffer2 = new StringBuffer(16);
	private static StringBuffer dateBuffer = new StringBuffer(16);
	private static boolean inputChanged;
	private static boolean isNetworkError;
	private static boolean isDebug = false;
	private boolean isPlayerDead = false;
	private static int dotPhase = 0;
	/**
	 * Four frames of one to four dots.
	 */
	private static String[] dotFrames = { ".", "..", "...", "...." };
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
				langTextIds = removeShort(langTextIds, (short) 32);
			}
			// May be null when the property is absent; no check is made here.
			requestPrefix = ((MIDlet) pqrsmidlet.instance).getAppProperty("Server-URL");
			// carrierCountryId is read only if this parse succeeds, because a throw here goes
			// straight to the catch.
			deviceId = Integer.parseInt(((MIDlet) pqrsmidlet.instance).getAppProperty("DeviceID"));
			carrierCountryId = Integer.parseInt(((MIDlet) pqrsmidlet.instance).getAppProperty("CarrierCountryID"));
		} catch (Exception e) {}
	}

}
