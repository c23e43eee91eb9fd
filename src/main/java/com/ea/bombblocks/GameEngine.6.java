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
package com.ea.bombblocks;

import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Painter implements Runnable
{
	private static Image backgroundImage = null;
	private static boolean paused = false;

	/**
	 * Default language list, replaced by loadLanguages when the "Languages" property holds at
	 * least two characters.
	 */
	private static String[] languageCodes = new String[] {"en","fr","de","es","it"};

	private static byte selectedIndex = -1;

	private static byte[] itemsSetF = new byte[]{3, 7, 0, 5, 6, 2};

	private static byte[] codesB = new byte[]{3, 5, 6, 2};
	private static byte[] itemsSetJ = new byte[]{4, 7, 0, 2};
	private static byte[] itemsSetR = new byte[]{34, 35, 33, 36, 37};
	private static byte[] itemsSetS = new byte[]{38, 39};
	/**
	 * When only one language is configured, loadLanguages passes this array and altOptionCodes to
	 * removeShort with 0.
	 */
	private static short[] langTextIds = new short[] {26, 28, 32, 10};
	private static short[] altOptionCodes = new short[] {26, 10};

	/**
	 * Numeric language ids, one per entry of languageCodes, rebuilt by loadLanguages through
	 * languageCode; -1 marks a code it does not recognize.
	 */
	private static short[] codeSetH = new short[] {2, 3, 4, 5, 6};
	private static byte itemCount2 = 0;
	private static byte entryCount2 = 0;
	private static byte baseY = 17;
	private static short buttonGap = 0;
	private static short[] labelOffsets = null;
	private static short columnCount = 0;
	private static short hudLeft = 0;
	private static short bottomY = 0;
	private static short listTop = 0;
	private static short listHeight = 0;
	private static byte columnSpacing = 0;
	private static byte fireDelay = 0;
	private static byte ammo = 0;
	private static short barHeight = 0;
	private static short hudMargin = 0;
	private static short footerOffset = 0;

	private static boolean running = false;
	private static boolean isVictory = false;
	private static boolean alive = false;
	private static Thread gameThread = null;
	private static boolean isInitialized = false;
	static Random random = null;
	/**
	 * Stage selector for loadStage, always a multiple of 5 and capped at 100; values with no case
	 * (85, 95, 100) do nothing.
	 */
	private static byte loadProgress = 0;
	private static int dataOffsetC = 0;
	/**
	 * Record "r" 0; byte 0 must be 6 to be accepted, byte 1 drives sound, byte 2 is the saved
	 * language index and bit 2 of byte 5 picks drawMode 4 instead of 2.
	 */
	private static byte[] saveData = null;
	private static byte[] itemData = null;
	private static byte[] levelData = null;
	private static byte[] configData = null;
	private static byte[] menuData = null;
	private static byte languageIndex = -1;
	private static byte[] iconBytes = null;
	private static short[] currentPos = null;
	/**
	 * Fixed-point values; stage 15 converts them back to ints and multiplies them by animStep and
	 * animDelay to size the play area.
	 */
	static short centerX = GameResources.toFixed(12);
	static short centerY = GameResources.toFixed(14);
	private static short originX = 0;
	private static short originY = 0;
	private static short areaWidth = 0;
	private static short areaHeight = 0;
	private static byte animStep = 0;
	private static byte animDelay = 0;
	private static byte markWidth = 0;
	private static byte markHeight = 0;
	private static byte lineSpacing = 0;
	private static short bossX = 0;
	private static short bossY = 0;
	/**
	 * One array per sprite set, holding four unsigned values per frame, so frame n starts at index
	 * 4n.
	 */
	private static short[][] spriteFrames = null;
	private static Image[] spriteImages = null;
	private static short explosionSprite = 0;
	private static short bombTimerSprite = 0;
	public static short springSprite = 0;
	private static short chemExplosionSprite = 0;
	private static short bportalSprite = 0;
	private static short rportalSprite = 0;
	private static short pressedFrame = 0;
	public static short cameraY = 0;
	private static short chemicalSprite = 0;
	private static short comboSprite = 0;
	public static short cameraZoom = 0;
	private static short bulletCount = 0;
	private static short explosionMaxY = 0;
	private static short coinCount = 0;
	public static short highScore = 0;
	public static short bestTime = 0;
	public static short ghostAnim = 0;
	private static short cellX = 0;
	public static short iceAnim = 0;
	private static short cellY = 0;
	private static short bportalAnim = 0;
	private static short chemicalAnim = 0;
	/**
	 * Parallel arrays of 64 slots; stage 35 sets enemyX to -1 in every slot, while the other four
	 * start at zero.
	 */
	private static short[] enemyX = null;
	private static short[] enemyY = null;
	private static short[] enemyVx = null;
	private static short[] enemyVy = null;
	private static short[] enemyHp = null;
	private static Image iconImage = null;
	private static short progressStart = 0;
	private static byte dirtyFlags = 0;
	private static byte blinkTimer = 0;
	private byte drawMode = 2;
	private static byte bufferRows = 20;
	private static byte entryStride = 8;
	private static byte gridStride = 8;
	/**
	 * Allocated in stage 50 as bufferRows * entryStride = 20 * 8 = 160 bytes; dictionaryIndex gets
	 * 20 * 8 shorts the same way.
	 */
	private static byte[] bufferCells = null;
	private static short[] dictionaryIndex = null;
	private byte[] keyBuffer = null;
	private static StringBuffer textBuffer2 = null;
	private static StringBuffer compareBuffer = null;
	private boolean introShown = false;

	private static byte itemCount;

	/**
	 * Parallel score tables of 20 entries each, allocated together in stage 90.
	 */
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
	private static byte rowHeight;
	private static byte visibleRows;

	private static byte[] listData = null;
	private static byte[] tableData = null;

	private static byte pageOffset;

	// Performs one loading step per call; loadProgress advances by 5 up to 100.
	private final void loadStage()
	{
		// An exception skips the increment at the end of the try, so the failed stage runs again
		// on the next call.
		try {
		System.gc();

		switch (loadProgress)
		{
			case (byte)0:{
				// spr.dat layout: a count of sets, then for each set a frame count followed by
				// four bytes per frame; the bytes 1, 2 then eight values give one set of two
				// frames stored as eight shorts.
				String file1 = "spr.dat";byte[] _data;byte images;
		if ((_data = GameResources.readResource(file1)) == null)
			images = 0;
		else
		{
			int p = 0;
			images = _data[p++];		spriteFrames = new short[images][];
			for (byte i = 0; i < images; i++)
			{
				byte frames = _data[p++];
				spriteFrames[i] = new short[frames << 2];
				// x always equals j * 4, so frame 1 is written at indices 4 to 7.
				for (int j = 0, x = j << 2; j < frames; j++, x = j << 2)
				{
					// Masking with 0xFF keeps byte values 128 to 255 positive instead of
					// sign-extending them.
					spriteFrames[i][x] = (short) (_data[p++] & 0xFF);
					spriteFrames[i][x + 1] = (short) (_data[p++] & 0xFF);
					spriteFrames[i][x + 2] = (short) (_data[p++] & 0xFF);
					spriteFrames[i][x + 3] = (short) (_data[p++] & 0xFF);

				}
			}
		}
		// Indices 0 to 8 are filled across stages 0 and 5, so spr.dat must declare at least nine
		// sets.
		spriteImages = new Image[images];
		spriteImages[0] = Image.createImage("/spriteset01.png");
		spriteImages[1] = Image.createImage("/spriteset05.png");
        spriteImages[2] = Image.createImage("/blocks.png");
        spriteImages[3] = Image.createImage("/spriteset10.png");
        break;

			}
			case (byte)5:{
				spriteImages[4] = Image.createImage("/spriteset13.png");
		        spriteImages[5] = Image.createImage("/shotpower.png");
		        spriteImages[6] = Image.createImage("/spriteset27.png");
		        spriteImages[7] = Image.createImage("/spriteset28.png");
		        spriteImages[8] = Image.createImage("/spriteset29.png");
		        // Metrics cached once from the lookup table; animStep and animDelay later scale
		        // the play area, and lineSpacing feeds the list layout in stages 60 and 75.
		        animStep = (byte)tableValue(2, 0, (byte)2);animDelay = (byte)tableValue(2, 0, (byte)3);bossX = (byte)tableValue(0, 5, (byte)2);bossY = (byte)tableValue(0, 5, (byte)3);lineSpacing = (byte)tableValue(6, 11, (byte)3);
		        break;
		    }
			case (byte)10:{
				selectedIndex = -1;
		        loadBackground((byte)0);
		        iconBytes = GameResources.readResource("lvl.dat");
			break;}
			case (byte)15:{
				// If centerX converts back to 12 and animStep is 16, areaWidth is 192.
				areaWidth = (short)(GameResources.fixedToInt((int)centerX) * animStep);
		        areaHeight = (short)(GameResources.fixedToInt((int)centerY) * animDelay);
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
			case (byte)20:{
				short off;
				random = new Random();
                // Raises the volume one step at a time until it is at least 40.
                while (40 > Painter.volume)
                    Painter.increaseVolume();
                saveData = Painter.readRecord("r", 0);
                // A missing record, or one whose marker is not 6, is treated as stale: records 1
                // to 3 are deleted and a fresh 88-byte state is built, and off = 0 makes the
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
                    off = 0;
                }
                else
                    off = 1;
                loadLanguages();
                // A saved index other than -1 comes back unchanged from selectLocale, except that
                // a single configured language always yields 0.
                languageIndex = (byte)(off != 0 ? selectLocale(languageCodes, saveData[2]) : selectLocale(languageCodes, -1));

				// Sixteen sheet slots are reserved; eleven sheets are loaded below.
				GameResources.initImageSheets((short)16);
				explosionSprite = GameResources.loadImageSheet("explosion.spr");

				springSprite            = GameResources.loadImageSheet("spring.spr");
				bombTimerSprite           = GameResources.loadImageSheet("bomb_timer.spr");
				chemExplosionSprite       = GameResources.loadImageSheet("chem_explosion.spr");
				cameraY            = GameResources.loadImageSheet("ghost.spr");
				comboSprite           = GameResources.loadImageSheet("combo.spr");
				cameraZoom              = GameResources.loadImageSheet("ice.spr");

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
			case (byte)25:{
				// Ten animation slots are reserved for the nine animations loaded here.
				GameResources.initAnimSlots((byte)10);

				coinCount		 		 = GameResources.loadAnimation("explosion_anim.ani");
				bestTime             = GameResources.loadAnimation("bomb_timer_anim.ani");
				highScore               = GameResources.loadAnimation("spring_anim.ani");
				chemicalAnim 		 = GameResources.loadAnimation("chemical_anim.ani");
				ghostAnim         	     = GameResources.loadAnimation("ghost_anim.ani");
				cellX           = GameResources.loadAnimation("combo_anim.ani");
				iceAnim                = GameResources.loadAnimation("ice_anim.ani");
				cellY                = GameResources.loadAnimation("sparks_anim.ani");
				bportalAnim 		 = GameResources.loadAnimation("bportal_anim.ani");
		        break;
			}
			case (byte)30:{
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
			case (byte)35: {
				enemyX = new short[64];
	            enemyY = new short[64];
	            enemyVx = new short[64];
	            enemyVy = new short[64];
	            enemyHp = new short[64];

	            for (short i = 0; i < 64; i++) {
	                enemyX[i] = -1;
	            }
			break;}
			case (byte)40:{
				textBuffer2 = new StringBuffer((int) 200);
		        compareBuffer = new StringBuffer((int) (200 * 3));

		        Painter.allocateSoundSlots(10);

		        // Sound state follows byte 1 of the saved state, which fillState sets to 1 for a
		        // new save.
		        if (1 == saveData[1])
		            Painter.setSoundEnabled(true);
		        else
		            Painter.setSoundEnabled(false);
            	break;
            }

			case (byte)45:{
				// Records 1 to 4 fall back to zero-filled arrays of fixed size; dataOffsetC is
				// read from bytes 4 onward of record 3 only when that record exists, and stays 0
				// otherwise.
				itemData = Painter.readRecord("r", 1);
			if (null == itemData)
				itemData = new byte[1200];

			levelData = Painter.readRecord("r", 2);
			if (null == levelData)
				levelData = new byte[2050];

			configData = Painter.readRecord("r", 3);
			if (null == configData)
				configData = new byte[117];
			else
				dataOffsetC = GameResources.readInt(configData, 4);

			listData = loadRecords(dataOffsetC);
			tableData = loadSettings(dataOffsetC);

			menuData = Painter.readRecord("r", 4);
			if (null == menuData)
				menuData = new byte[420];
			break;
			}
			case (byte)50:{
				bufferCells = new byte[bufferRows * entryStride];
		        dictionaryIndex = new short[bufferRows * gridStride];

		        break;
			}
			case (byte)55:{
				iconImage = Image.createImage("/iugo.png");

		        Math.max(tableValue(7, 0, (byte)2) + tableValue(7, 1, (byte)2) + tableValue(7, 2, (byte)2) + tableValue(7, 3, (byte)2),
		                              tableValue(7, 0, (byte)2) + tableValue(7, 4, (byte)2) + tableValue(7, 1, (byte)2) + tableValue(7, 5, (byte)2));

		        break;
			}
			case (byte)60:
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
                    short _fragStartStr = (short)(Painter.halfWidth - (buttonGap << 1));

                    for (byte i = 0; i < 5; i++)
                    {
                        labelOffsets[(byte)i] = _fragStartStr;
                        currentPos[(byte)i] = _fragStartStr;
                        _fragStartStr += buttonGap;
                    }

                  columnSpacing = (byte)Math.max(tableValue(3, 0, (byte)3), tableValue(4, 3, (byte)3) << (byte)1);
                  // fireDelay counts the whole rows of columnSpacing that fit in listHeight, and
                  // ammo is half the leftover; height 200 and spacing 30 give 6 rows and (200 -
                  // 180) / 2 = 10.
                  fireDelay = (byte)(listHeight / columnSpacing);
                  ammo = (byte)((listHeight - fireDelay * columnSpacing) >> 1);

                  itemCount2 = countUnlocked();
                  entryCount2 = 10;

                  if (2 == ((saveData[ 5 ]) & 2))
                      drawMode = 4;
                  else
                      drawMode = 2;

                  rowHeight = (byte)(Math.max(GameResources.getFontHeight(), tableValue(6, 9, (byte)3)) + 4);
                  // visibleRows is the number of rowHeight rows between the header and bottomY;
                  // pageOffset starts at half of that and drops by one if twice its value plus
                  // lineSpacing would exceed listHeight.
                  pageOffset = (byte)(((byte)(visibleRows = (byte)((bottomY - hudLeft - lineSpacing) / rowHeight)) >> 1));

                  if (listHeight < (pageOffset << 1) + lineSpacing)
                      pageOffset--;
			break;
			}
			case (byte)65:{
				keyBuffer = new byte[ 400 ];
				break;
			}
			case (byte)70:{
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
			case (byte)75:{
				// The text area is as wide as the screen minus one animStep on each side, and as
				// tall as the list region minus 8.
				GameResources.initTextArea((short)(Painter.screenWidth - (animStep << 1)), (short)(bottomY - hudLeft - lineSpacing - 8), (short)(5 * 24));

                // progressStart is the screen width minus four times a table width, and it bounds
                // the text input and both boxes below.
                progressStart = (short)(Painter.screenWidth - (tableValue(4, 0, (byte)2) << 2));

                GameResources.initTextInput((byte)3, (short)48, (short)(progressStart - 4));
                // Box 1 takes about three quarters of progressStart, less the widths of '@' and
                // '.' and some padding; box 2 takes the remaining quarter, less 4.
                GameResources.setBoxWidth((short)(progressStart - (progressStart >> 2) - GameResources.charWidth('@') - GameResources.charWidth('.') - 4 - 1), 1);
                GameResources.setBoxWidth((short)((progressStart >> 2) - 4), 2);
            	break;
			}
			case (byte)80:{
				// Each track file is read from "sounds/" plus its name and stored in the sound
				// slot matching its index.
				for (byte i = 0; i < Painter.trackFiles.length; i++) {
		            Painter.storeSound(GameResources.readResource(new StringBuffer().append("sounds/").append(Painter.trackFiles[i]).toString()), i);
		    	}
				break;
			}

			case (byte)90:{
				hiScores = new int[(byte)20];
		hiNames = new StringBuffer[(byte)20];
		descLines = new StringBuffer[(byte)20];
		hiLevels = new byte[(byte)20];
		hiFlags = new byte[(byte)20];
		barValues = new int[(byte)20];
		barMaxValues = new int[(byte)20];
		altLines = new StringBuffer[(byte)20];
		hiRatings = new short[(byte)20];
		hiTable = new byte[(byte)20][];

		// Each of the 20 entries gets three 16-character buffers and a 400-byte table row.
		itemCount = 20;

		for (int i = 0; i < 20; i++)
		{
			hiNames[i] = new StringBuffer((int)16);
			descLines[i] = new StringBuffer((int)16);
            altLines[i] = new StringBuffer((int)16);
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
        // Only the first call creates and starts the thread and sets slot 0 to 40; later calls go
        // to showNotify instead.
        if (!isInitialized)
        {
            running = true;

            gameThread = new Thread(this);
            gameThread.start();

            isInitialized = true;

            setSlotValue((byte)0, (byte)40);
        }
        else
            showNotify();

        // OR-ing with 0xFF sets every dirty bit, and the key state is reset before play resumes.
        dirtyFlags |= 0xFF;
        blinkTimer = (byte)5;
        Painter.resetKeys();
    }

	public static void resetFlags()
    {
        // Clearing isInitialized makes the next startGame create and start a new thread.
        running = false;
        isVictory = false;
        alive = false;
        isInitialized = false;
    }

	private final void loadLanguages()
	{
		// The property is a comma-separated list; "en,fr-CA,de" has two commas and gives three
		// codes, and a null value or one of at most one character keeps the defaults.
		String languages = ((MIDlet)pqrsmidlet.instance).getAppProperty("Languages");

		if (null == languages || 1 >= languages.length())
			return;

		int count = 1;

		for (int i = 0; i < languages.length(); i++) {
			if (',' == languages.charAt( i ))
				count += 1;
		}

		languageCodes = new String[count];

		for (int offset = 0, i = 0; i < count; i++)
		{
			int end = languages.indexOf(',', offset);

			// The last code has no trailing comma, so it runs to the end of the string.
			if (-1 == end)
				end = languages.length();

			languageCodes[i] = languages.substring(offset, end);
			offset = end + 1;
		}

		codeSetH = null;
		codeSetH = new short[count];

		// Only the first two characters of each code decide its numeric id.
		for (int i = 0; i < count; i++)
			codeSetH[i] = languageCode(languageCodes[i].substring(0, 2));

		if (1 == count)
		{
			langTextIds = removeShort(langTextIds, (short)0);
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

        String val = ((MIDlet)pqrsmidlet.instance).getAppProperty("Force-Locale");

        if (index == -1)
        {
            // Force-Locale mode: 1 = "menu", 2 = device locale, 3 = "auto-xx" (device locale, then xx), 4 = forced code
            int res;

            if (val == null)
                res = 2;
            else
            {
                val = val.toLowerCase().trim();

                if (val.length() < 2)
                    res = 2;
                else if (val.equals("menu"))
                    res = 1;
                else if (val.startsWith("auto-"))
                {
                    res = 3;
                    val = val.substring(5);
                }
                else
                    res = 4;
            }

            // Shortens each code longer than two characters to its two-letter prefix when no other
            // code starts with that prefix; "fr-ca" becomes "fr", but "pt-br" and "pt-pt" both
            // stay whole. This changes the caller's array in place.
            boolean isUnique = true;

            for (int i = 0; i < codes.length; i++)
            {
                if (codes[i].length() > 2)
                {
                    String substring = codes[i].substring(0, 2);

                    isUnique = true;

                    for (int j = 0; j < codes.length; j++)
                    {
                        if (i != j && codes[j].startsWith(substring))
                        {
                            isUnique = false;
                            break;
                        }
                    }

                    if (isUnique)
                        codes[i] = substring;
                }
            }

            if (res == 2 || res == 3 || res == 1)
            {
                index = detectLocale(codes);

                // In menu mode a device match i is returned as -1 - i, so a match at 2 gives -3
                // and the result is always negative.
                if (res == 1 && index > -1)
                    index = -1 - index;
            }

            // Mode 3 tries the forced code only after the device locale fails; mode 4 tries the
            // forced code first and falls back to the device locale.
            if (res == 4 || res == 3 && index == -1)
            {
                for (int i = 0; i < codes.length; i++)
                {
                    if (val.startsWith(codes[i]))
                    {
                        index = i;
                        break;
                    }
                }
            }
            if (res == 4 && index == -1)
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
}
