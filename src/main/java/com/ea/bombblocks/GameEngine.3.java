package com.ea.bombblocks;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Painter implements Runnable
{
    private static Image backgroundImage = null;

    private static boolean shouldClose = false;

    private static boolean uploadPending = false;

    private static String[] languageCodes =
    {
        "en", "fr", "de", "es", "it"
    };

    private static byte[][] tileGroups =
    {
        {
            9
        }, {
            5, 6, 8, 7
        }, {
            16, 17
        }, {
            10, 11
        }, {
            23, 29, 30
        }, {
            15, 18, 19
        }, {
            32, 31, 14
        }, {
            33, 20
        }
    };

    private static byte[] menuOptions =
    {
        21, 22, 24, 25, 26, 27, 53, 28
    };

    private static byte[] codesA =
    {
        3, 0, 5, 6, 2
    };

    private static byte[] itemsSetF =
    {
        3, 7, 0, 5, 6, 2
    };

    private static byte[] codesB =
    {
        3, 5, 6, 2
    };

    private static byte[] codesC =
    {
        0, 7, 4, 2
    };

    private static byte[] codesD =
    {
        1, 7, 0, 4, 2
    };

    private static byte[] itemsSetJ =
    {
        4, 7, 0, 2
    };

    private static byte[] dirTableB =
    {
        0, 7, 4, 2
    };

    private static byte[] columnIds =
    {
        11, 10, 13, 12
    };

    private static byte[] itemsSetM =
    {
        15, 8, 9, 10, 17, 16
    };

    private static byte[] menuPathJ =
    {
        18, 19, 15, 16
    };

    private static byte[] itemsSetO =
    {
        18, 20, 19, 15
    };

    private static byte[] itemsSetP =
    {
        20, 14, 15, 9, 16
    };

    private static byte[] itemsSetR =
    {
        34, 35, 33, 36, 37
    };

    private static byte[] codesE =
    {
        40, 41, 42
    };

    private static byte[] codesF =
    {
        44, 43, 47, 45
    };

    private static byte[] codesG =
    {
        3, 0, 5, 6, 46
    };

    private static byte[] menuPathS =
    {
        3, 7, 0, 5, 6, 46
    };

    private static byte[] menuPathT =
    {
        0, 7, 46
    };

    private static byte[] keySetF =
    {
        3, 7, 0, 5, 6, 48
    };

    private static byte[] keySetG =
    {
        0, 7, 48
    };

    private static short[] codeSetE =
    {
        231, 230, 233
    };

    private static short[] codeSetF =
    {
        248, 250, 251, 252, 253, 233
    };

    private static short[] codeSetG =
    {
        255, 254
    };

    private static byte unlockedRows = 0;

    private static byte firstSpecialGroup = 17;

    private static byte secondSpecialGroup = 33;

    private static byte[][] itemGroups =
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

    private static short[][] groupTextIds =
    {
        {
            236
        }, {
            237
        }, {
            238
        }, {
            239
        }, {
            240, 246
        }, {
            241, 245
        }, {
            242, 244
        }, {
            243, 247
        }
    };

    private static short tutorialTargetX1 = (short) GameResources.DEFAULT_COORD;

    private static short tutorialTargetY1 = (short) GameResources.DEFAULT_COORD;

    private static short tutorialTargetX2 = GameResources.fromDecimal(5, 75);

    private static short tutorialTargetY2 = GameResources.fromDecimal(4, 25);

    private static short tutorialTargetX3 = (short) GameResources.DEFAULT_COORD;

    private static short tutorialTargetY3 = GameResources.fromDecimal(10, 50);

    private static short tutorialTargetX4 = GameResources.fromDecimal(9, 50);

    private static short tutorialTargetY4 = GameResources.toFixed(9);

    private static short tutorialExtraX = GameResources.fromDecimal(5, 50);

    private static boolean alive = false;

    private static boolean wasHidden = false;

    private static boolean workerRunning = false;

    private static byte screenState = -1;

    static byte subState = -1;

    private static byte returnSubState = -1;

    private static byte tutorialStep = -1;

    private static byte tutorialNextStep = -1;

    private static byte backSubState = -1;

    private static boolean finished = false;

    private static boolean introSequenceStarted = false;

    private static Thread gameThread = null;

    private static Thread workerThread = null;

    private static Thread currentThread = null;

    private static boolean paused = false;

    private static byte loadProgress = 0;

    private static short splashTimer = 0;

    private static int frameCounter = 0;

    private static short stateTicks = 0;

    private static boolean fromDownloads = false;

    static int progressPercent = 0;

    private static int errorCode = 0;

    private static int sessionValue = 0;

    private static int accountToken = 0;

    private static int userId = 0;

    private static int previousUserId = 0;

    private static String sessionId = "";

    private static int[] pageIds = new int[5];

    private static int localRowCount = 0;

    private static int remoteRowCount = 0;

    private static int rankRows = 0;

    private static byte[] saveData = null;

    private static byte[] itemData = null;

    private static byte[] levelData = null;

    private static byte[] accountData = null;

    private static boolean optionsDirty = false;

    private static byte resetTarget = 0;

    private static byte menuIndex = 0;

    private static byte menuScroll = 0;

    private static byte[] menuItems = null;

    private static byte confirmChoice = 0;

    private static byte savedMenuIndex = 0;

    private static byte savedMenuScroll = 0;

    private static byte menuTransition = 0;

    private static short[] optionItems = null;

    private static short[] soundChoices = null;

    private static byte selectedLevel = 0;

    private static byte selectedRow = 0;

    private static byte firstVisibleRow = 0;

    private static byte hintIndex = 0;

    static short boardWidth = GameResources.toFixed(12);

    static short boardHeight = GameResources.toFixed(14);

    private static short infoY = 0;

    private static Image bannerImage1 = null;

    private static Image bannerImage2 = null;

    private static Image bannerImage3 = null;

    private static short introAnimation1 = 0;

    private static short introAnimation2 = 0;

    private static short introAnimation3 = 0;

    private static byte levelSource = 0;

    private static boolean levelLoaded = false;

    private static byte currentLevel = 0;

    private static byte targetScore = 0;

    private static byte rating = 0;

    private static byte movesLeft = 0;

    private static byte score = 0;

    private static byte dirtyFlags = 0;

    private int touchX = 0;

    private int touchY = 0;

    public final void run()
    {
        if ((currentThread = Thread.currentThread()) == gameThread)
        {
            try
            {
                while (alive)
                {
                    if (!paused)
                    {
                        // a long gap since the last frame means the application was hidden
                        if (System.currentTimeMillis() - Painter.pendingTime > 3000L)
                        {
                            paused = true;
                            Painter.stopSound();
                            showNotify();
                        }
                        Painter.pendingTime = System.currentTimeMillis();

                        try
                        {
                            int action = Painter.currentAction;
                            int heldAction = Painter.lastAction;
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
                                                    if (true == selectLanguage(menuIndex))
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
                                                    switch (soundChoices[menuIndex])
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
                                                    if (0 == menuTransition)
                                                    {
                                                        savedMenuIndex = menuIndex;
                                                        savedMenuScroll = menuScroll;
                                                        switch (menuItems[menuIndex])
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
                                                                    levelSource = 0;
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
                                                    savedMenuIndex = menuIndex;
                                                    savedMenuScroll = menuScroll;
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
                                                            if (isLevelLocked(i))
                                                            {
                                                                unlockLevel(i);
                                                                setLevelRating(i, (byte) 0);
                                                            }
                                                        }
                                                        setUnlockedPages((byte) 10);
                                                        unlockedRows = countUnlockedRows();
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
                                                            selectedRow = 0;
                                                        }
                                                        else
                                                        {
                                                            selectedLevel -= 4;
                                                            selectedRow--;
                                                        }
                                                    }
                                                    if (selectedRow < firstVisibleRow)
                                                    {
                                                        firstVisibleRow = selectedRow;
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (0 == selectedLevel)
                                                    {
                                                        selectedLevel = 1;
                                                        selectedRow = 1;
                                                    }
                                                    else if (unlockedRows - 1 > selectedRow)
                                                    {
                                                        selectedLevel += 4;
                                                        selectedRow++;
                                                    }
                                                    if (firstVisibleRow + 5 <= selectedRow)
                                                    {
                                                        firstVisibleRow = (byte) (selectedRow - 5 + 1);
                                                    }
                                                    Painter.playSound((byte) 1, false);
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                case 256:
                                                    if (0 == selectedLevel)
                                                    {
                                                        Painter.playSound((byte) 2, false);
                                                        changeState((byte) 5, (byte) -1);
                                                        levelSource = 0;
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
                                            if (handleOptionsKey(action))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (512 == action
                                                    || (16 == action || 256 == action) && 10 == optionItems[menuIndex])
                                            {
                                                Painter.playSound((byte) 3, false);
                                                if (optionsDirty)
                                                {
                                                    Painter.saveRecord(saveData, "r", 0);
                                                    optionsDirty = false;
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
                                            if (handleScrollKeys(action, heldAction))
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
                                                if (0 == confirmChoice)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    alive = false;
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
                                                if (0 == confirmChoice)
                                                {
                                                    resetInProgress = true;
                                                    Painter.playSound((byte) 2, false);
                                                    switch (resetTarget)
                                                    {
                                                        case 0:
                                                            resetSaveData(saveData);
                                                            Painter.saveRecord(saveData, "r", 0);
                                                            unlockedRows = countUnlockedRows();
                                                            celebrationMode = 2;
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
                                                        if (fromDownloads)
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
                                                alive = false;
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
                                                if (0 == confirmChoice)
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
                                                if (0 == levelSource && secondSpecialGroup > currentLevel && 1 == currentLevel % 4)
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
                                                        if (0 == menuTransition)
                                                        {
                                                            isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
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
                                            isKeyProcessed = handleInfoKey(action);
                                            break;

                                        case 26:
                                            isKeyProcessed = handleKeyPair(action, heldAction);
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
                                                if (0 == confirmChoice)
                                                {
                                                    rateLevel(ratingsData, GameResources.readInt(levelData, currentLevel * 41), (byte) 1);
                                                }
                                                else
                                                {
                                                    rateLevel(ratingsData, GameResources.readInt(levelData, currentLevel * 41), (byte) -1);
                                                }
                                                Painter.saveRecord(ratingsData, ratingsRecordName, userId);
                                                if (2 == menuItems[menuIndex])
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
                                            if (handleScrollKeys(action, heldAction))
                                            {
                                                isKeyProcessed = true;
                                            }
                                            else if (16 == action || 256 == action)
                                            {
                                                if (itemGroups[currentLevel / 4].length > hintIndex + 1)
                                                {
                                                    hintIndex++;
                                                    showLevelHint(currentLevel, hintIndex);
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
                                            isKeyProcessed = handleInfoKey(action);
                                            break;

                                        case 26:
                                            isKeyProcessed = handleKeyPair(action, heldAction);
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
                                                    && handleScrollKeys(action, heldAction))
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
                                                            transitionPhase = 0;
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
                                                            transitionPhase = 0;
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
                                                            transitionPhase = 0;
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
                                                            transitionPhase = 0;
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
                                                    isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    if (openedFromOnline)
                                                    {
                                                        openedFromOnline = false;
                                                        changeState((byte) 7, onlineMenuState());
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
                                                                drawTileset(Painter.images[0].getGraphics(), tileset);
                                                                drawPalette(Painter.images[0].getGraphics(), 0, infoY);
                                                                // pieces follow the four header bytes
                                                                int offset = 4;
                                                                short count = (short) (recordData[3] & 0xff);
                                                                byte pieces = 0;
                                                                short column = 0;
                                                                short row = 0;
                                                                while (pieces < count)
                                                                {
                                                                    byte value = recordData[offset++];
                                                                    if (0 == (value & 0x80))
                                                                    {
                                                                        byte type = (byte) (value & 0x7f);
                                                                        short x = GameResources.fixedMultiply(GameResources.QUARTER, GameResources.toFixed(column));
                                                                        short y = GameResources.fixedMultiply(GameResources.QUARTER, GameResources.toFixed(row));
                                                                        pieceTypes[pieces] = type;
                                                                        pieceXs[pieces] = x;
                                                                        pieceYs[pieces] = y;
                                                                        pieceWidths[pieces] = (short) GameResources.ONE;
                                                                        pieceHeights[pieces] = (short) GameResources.ONE;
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
                                                    repeatCount = 0;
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
                                                if (repeatCount > 10)
                                                {
                                                    stepSize = GameResources.ONE;
                                                }
                                                else if (repeatCount > 5)
                                                {
                                                    stepSize = GameResources.HALF;
                                                }
                                                else if (repeatCount > 3)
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
                                                repeatCount++;

                                                if (touchY < 0)
                                                {
                                                    touchY = 0;
                                                }
                                                if (touchY > boardHeight - GameResources.ONE)
                                                {
                                                    touchY = boardHeight - GameResources.ONE;
                                                }
                                                if (touchX < 0)
                                                {
                                                    touchX = 0;
                                                }
                                                if (touchX > boardWidth - GameResources.ONE)
                                                {
                                                    touchX = boardWidth - GameResources.ONE;
                                                }

                                                if (1 == editMode || 3 == editMode)
                                                {
                                                    for (byte i = 0; i < pieceCount; i++)
                                                    {
                                                        if (true == UnitBattle.canPass((short) touchX, (short) touchY,
                                                                (short) GameResources.ONE, (short) GameResources.ONE,
                                                                pieceXs[i], pieceYs[i],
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
                                                        if (touchX == pieceXs[i] && touchY == pieceYs[i])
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
                                                            if (paletteColumnCount - 1 > paletteColumn)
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
                                                            if (0 == paletteColumnKinds[paletteColumn])
                                                            {
                                                                Graphics graphics = Painter.images[0].getGraphics();
                                                                drawTileset(graphics, (byte) paletteItemAt(paletteColumn, paletteRow));
                                                                drawPalette(graphics, 0, infoY);
                                                                editorChanged = true;
                                                                isKeyProcessed = true;
                                                                break;
                                                            }
                                                            if (1 == paletteColumnKinds[paletteColumn])
                                                            {
                                                                cursorSprite = 9;
                                                                switch (paletteItemAt(paletteColumn, paletteRow))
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
                                                            else if (33 == paletteItemAt(paletteColumn, paletteRow))
                                                            {
                                                                cursorSprite = 9;
                                                                cursorFrame = 0;
                                                            }
                                                            else
                                                            {
                                                                cursorSprite = 2;
                                                                cursorFrame = (byte) paletteItemAt(paletteColumn, paletteRow);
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
                                                                    pieceTypes[pieceCount] = (byte) paletteItemAt(paletteColumn, paletteRow);
                                                                    pieceXs[pieceCount] = (short) touchX;
                                                                    pieceYs[pieceCount] = (short) touchY;
                                                                    pieceWidths[pieceCount] = (short) GameResources.ONE;
                                                                    pieceHeights[pieceCount] = (short) GameResources.ONE;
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
                                                                heldPieceType = pieceTypes[selectedPiece];
                                                                heldPieceX = pieceXs[selectedPiece];
                                                                heldPieceY = pieceYs[selectedPiece];
                                                                pieceTypes[selectedPiece] = -1;
                                                                pieceXs[selectedPiece] = GameResources.toFixed(-2);
                                                                pieceYs[selectedPiece] = GameResources.toFixed(-2);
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
                                                                System.arraycopy(pieceTypes, selectedPiece + 1, pieceTypes, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(pieceXs, selectedPiece + 1, pieceXs, selectedPiece, pieceCount - selectedPiece - 1);
                                                                System.arraycopy(pieceYs, selectedPiece + 1, pieceYs, selectedPiece, pieceCount - selectedPiece - 1);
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
                                                                pieceTypes[selectedPiece] = heldPieceType;
                                                                pieceXs[selectedPiece] = (short) touchX;
                                                                pieceYs[selectedPiece] = (short) touchY;
                                                                cursorOnPiece = true;
                                                                editorChanged = true;
                                                                editorFlags &= ~6;
                                                                editMode = 2;
                                                            }
                                                            isKeyProcessed = true;
                                                            break;
                                                        case 64:
                                                        case 256:
                                                            pieceTypes[selectedPiece] = heldPieceType;
                                                            pieceXs[selectedPiece] = heldPieceX;
                                                            pieceYs[selectedPiece] = heldPieceY;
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
                                                    isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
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
                                                    isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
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
                                                if (0 == confirmChoice)
                                                {
                                                    changeState((byte) 6, (byte) 72);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, returnSubState);
                                                }
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 72:
                                            if (GameResources.boxLengthWith(keyCode, GameResources.getActiveBox()) <= 16)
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
                                                if (0 == confirmChoice)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    itemData[selectedLevel * 24] = 0;
                                                    Painter.saveRecord(itemData, "r", 1);
                                                    changeState((byte) 6, (byte) 70);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, returnSubState);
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
                                                    if (9 > moveLimit)
                                                    {
                                                        moveLimit++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (1 < moveLimit)
                                                    {
                                                        moveLimit--;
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
                                                    isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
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
                                                if (0 == confirmChoice)
                                                {
                                                    Painter.playSound((byte) 2, false);
                                                    changeState((byte) 6, (byte) 61);
                                                }
                                                else
                                                {
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 6, returnSubState);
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
                                                    switch (menuItems[menuIndex])
                                                    {
                                                        case 2:
                                                            changeState((byte) 3, (byte) 10);
                                                            break;
                                                        case 29:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 101);
                                                            break;
                                                        case 30:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 115);
                                                            break;
                                                        case 31:
                                                            if (!offlineMode)
                                                            {
                                                                pushMenu(subState, menuIndex, menuScroll);
                                                                changeState((byte) 7, (byte) 118);
                                                                break;
                                                            }
                                                            showMessage(GameResources.getString((short) 263), (byte) 7, (byte) 100);
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 32:
                                                            if (!offlineMode)
                                                            {
                                                                pushMenu(subState, menuIndex, menuScroll);
                                                                changeState((byte) 7, (byte) 121);
                                                                break;
                                                            }
                                                            showMessage(GameResources.getString((short) 263), (byte) 7, (byte) 100);
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 49:
                                                            pushMenu(subState, menuIndex, menuScroll);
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
                                                    switch (menuItems[menuIndex])
                                                    {
                                                        case 33:
                                                            onlineRequest = 3;
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 34:
                                                            onlineRequest = 0;
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 35:
                                                            onlineRequest = 1;
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 36:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 122);
                                                            break;
                                                        case 37:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 123);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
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
                                                changeState((byte) 7, onlineMenuState());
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
                                                        listIndex = (byte) (listCount - 1);
                                                        listScroll = (byte) (listIndex - listVisibleRows + 1);
                                                        if (0 > listScroll)
                                                        {
                                                            listScroll = 0;
                                                        }
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    Painter.playSound((byte) 1, false);
                                                    if (listCount - 1 > listIndex)
                                                    {
                                                        if (++listIndex >= listScroll + listVisibleRows)
                                                        {
                                                            listScroll = (byte) (listIndex - listVisibleRows + 1);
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
                                                    if (0 < listFlags[listIndex])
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
                                                    changeState((byte) 7, onlineMenuState());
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
                                                    switch (menuItems[menuIndex])
                                                    {
                                                        case 43:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 105);
                                                            break;
                                                        case 44:
                                                            selectLevel((byte) 3, listIndex, listTileX[listIndex], listTileY[listIndex]);
                                                            changeState((byte) 4, (byte) 20);
                                                            break;
                                                        case 45:
                                                            changeState((byte) 7, onlineMenuState());
                                                            break;
                                                        case 47:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 124);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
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
                                                        changeState((byte) 7, onlineMenuState());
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
                                                            pushMenu(subState, selectedLevel, firstVisibleRow);
                                                            showMessage(GameResources.getString((short) 168), (byte) 7, onlineMenuState());
                                                            changeState((byte) 7, (byte) 114);
                                                        }
                                                        else if (0 != (itemData[selectedLevel * 24] & 1)
                                                                && 0 != (itemData[selectedLevel * 24] & 2)
                                                                && 0 == (itemData[selectedLevel * 24] & 4))
                                                        {
                                                            pushMenu(subState, selectedLevel, firstVisibleRow);
                                                            changeState((byte) 7, (byte) 108);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, onlineMenuState());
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
                                                if (0 == confirmChoice)
                                                {
                                                    uploadPending = true;
                                                    stateTicks = 0;
                                                }
                                                changeState((byte) 7, returnSubState);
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
                                                if (0 == confirmChoice)
                                                {
                                                    rateLevel(ratingsData, listLevelIds[listIndex], (byte) 1);
                                                }
                                                else
                                                {
                                                    rateLevel(ratingsData, listLevelIds[listIndex], (byte) -1);
                                                }
                                                Painter.saveRecord(ratingsData, ratingsRecordName, userId);
                                                changeState((byte) 7, (byte) 104);
                                                isKeyProcessed = true;
                                            }
                                            break;

                                        case 113:
                                            if (GameResources.boxLengthWith(keyCode, GameResources.getActiveBox()) <= 16)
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
                                                            changeState((byte) 7, onlineMenuState());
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
                                                    switch (menuItems[menuIndex])
                                                    {
                                                        case 38:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 116);
                                                            break;
                                                        case 39:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 117);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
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
                                                            pushMenu(subState, selectedLevel, firstVisibleRow);
                                                            changeState((byte) 4, (byte) 20);
                                                        }
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, onlineMenuState());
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
                                                if (hasEntry(menuIndex))
                                                {
                                                    commentBuffer.delete(0, commentBuffer.length());
                                                    copyEntryText(menuIndex, commentBuffer);
                                                    onlineRequest = 4;
                                                    pushMenu(subState, menuIndex, menuScroll);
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
                                                    switch (menuItems[menuIndex])
                                                    {
                                                        case 40:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            onlineRequest = 5;
                                                            changeState((byte) 7, (byte) 102);
                                                            break;
                                                        case 41:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            openedFromOnline = true;
                                                            changeState((byte) 6, (byte) 61);
                                                            break;
                                                        case 42:
                                                            pushMenu(subState, menuIndex, menuScroll);
                                                            changeState((byte) 7, (byte) 107);
                                                            break;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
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
                                                    if (listCount - listScroll > listVisibleRows)
                                                    {
                                                        listScroll++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
                                                    isKeyProcessed = true;
                                                    break;
                                            }
                                            break;

                                        case 120:
                                            switch (action)
                                            {
                                                case 4:
                                                    if (0 < menuScroll)
                                                    {
                                                        menuScroll--;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 8:
                                                    if (rankRows > menuScroll + visibleRankRows)
                                                    {
                                                        menuScroll++;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 512:
                                                    Painter.playSound((byte) 3, false);
                                                    changeState((byte) 7, onlineMenuState());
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
                                                        pushMenu(subState, menuIndex, menuScroll);
                                                        changeState((byte) 7, (byte) 102);
                                                        isKeyProcessed = true;
                                                        break;
                                                    case 512:
                                                        Painter.playSound((byte) 3, false);
                                                        changeState((byte) 7, onlineMenuState());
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
                                                if (hasEntry(menuIndex))
                                                {
                                                    pushMenu(subState, menuIndex, menuScroll);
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
                                                if (0 == confirmChoice)
                                                {
                                                    uploadPending = true;
                                                    stateTicks = 0;
                                                }
                                                changeState((byte) 7, onlineMenuState());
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
                                                changeState((byte) 7, onlineMenuState());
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
                                            if (GameResources.boxLengthWith(keyCode, GameResources.getActiveBox()) <= 12)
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
                                                    if (1 == confirmChoice)
                                                    {
                                                        confirmChoice = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    if (0 == confirmChoice)
                                                    {
                                                        confirmChoice = 1;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    if (1 == confirmChoice)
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
                                            if (GameResources.boxLengthWith(keyCode, GameResources.getActiveBox()) <= 12)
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
                                            if (GameResources.boxLengthWith(keyCode, GameResources.getActiveBox()) <= 16)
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
                                            if (handleSecretKey(action, keyCode))
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    password.delete(0, password.length());
                                                    if (readSecretInput(password))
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
                                            isKeyProcessed = handleLoginMenuKey(action, keyCode);
                                            break;

                                        case -22:
                                        case -21:
                                            switch (action)
                                            {
                                                case 1:
                                                    if (1 == confirmChoice)
                                                    {
                                                        confirmChoice = 0;
                                                    }
                                                    isKeyProcessed = true;
                                                    break;
                                                case 2:
                                                    if (0 == confirmChoice)
                                                    {
                                                        confirmChoice = 1;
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
                                                    if (0 == confirmChoice)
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
                                            if (handleSecretKey(action, keyCode))
                                            {
                                                isKeyProcessed = true;
                                                break;
                                            }
                                            switch (action)
                                            {
                                                case 16:
                                                    Painter.playSound((byte) 2, false);
                                                    password.delete(0, password.length());
                                                    if (readSecretInput(password))
                                                    {
                                                        if (!credentialsChanged)
                                                        {
                                                            if (0 < accountData[30])
                                                            {
                                                                userName.delete(0, userName.length());
                                                                readString(accountData, 31, accountData[30], userName);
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
                                                    isKeyProcessed = executeMenuItem(menuItems[menuIndex]);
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
                                            loadStep();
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
                                            if (0 == transitionPhase && 15 < stateTicks)
                                            {
                                                transitionPhase = 2;
                                            }
                                            GameResources.advanceAnimation(introAnimation2);
                                            GameResources.advanceAnimation(introAnimation1);
                                            GameResources.advanceAnimation(introAnimation3);
                                            updateIntro();
                                            UnitBattle.updateUnits();
                                            updateTitle();
                                            if (4 == transitionPhase)
                                            {
                                                UnitBattle.startBattle();
                                                introSequenceStarted = true;
                                            }
                                            if (introSequenceStarted)
                                            {
                                                boolean done;
                                                if (7 != transitionPhase)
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
                                                switch (levelSource)
                                                {
                                                    case 0:
                                                        loadStoryLevel(currentLevel);
                                                        break;
                                                    case 1:
                                                        loadStoredLevel("u", currentLevel);
                                                        break;
                                                    case 2:
                                                        loadStoredLevel("d", currentLevel);
                                                        break;
                                                    case 3:
                                                        loadOnlineLevel(currentLevel);
                                                        break;
                                                    case 4:
                                                        loadStoredLevel("d", currentLevel);
                                                        break;
                                                }
                                                initLevel();
                                                levelLoaded = true;
                                                dirtyFlags |= 0x40;
                                            }
                                            break;

                                        case 21:
                                            if (2 == transitionPhase)
                                            {
                                                backupState();
                                                saveCursor();
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                transitionPhase = 0;
                                                turnEnded = true;
                                                if (0 >= movesLeft || targetScore <= score || false == UnitBattle.canAttack())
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
                                                if (targetScore <= score)
                                                {
                                                    rating = 4;
                                                }
                                                else if (threeStarThreshold(targetScore) <= score)
                                                {
                                                    rating = 3;
                                                }
                                                else if ((byte) (targetScore >> 1) <= score)
                                                {
                                                    rating = 2;
                                                }
                                                else
                                                {
                                                    rating = 1;
                                                }

                                                if (0 == levelSource)
                                                {
                                                    if (getLevelRating(currentLevel) < rating)
                                                    {
                                                        setLevelRating(currentLevel, rating);
                                                        boolean groupUnlocked = false;
                                                        if (37 > currentLevel && isLevelLocked(groupStart(currentLevel)))
                                                        {
                                                            // the next group opens when this group is rated well enough
                                                            boolean groupDone = false;
                                                            if (37 > currentLevel)
                                                            {
                                                                int position = currentLevel % 4;
                                                                int groupFirst = 0 < position ? currentLevel - (position - 1) : currentLevel - 4 + 1;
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
                                                                byte nextGroup = groupStart(currentLevel);
                                                                if (37 > currentLevel)
                                                                {
                                                                    byte firstOfGroup = groupStart(currentLevel);
                                                                    for (int i = 0; i < 4; i++)
                                                                    {
                                                                        unlockLevel(firstOfGroup + i);
                                                                    }
                                                                }
                                                                unlockedRows = countUnlockedRows();
                                                                byte page = (byte) ((currentLevel - 1) / 4 + 1);
                                                                if (saveData[4] < page)
                                                                {
                                                                    setUnlockedPages(page);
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
                                                                celebrationMode = 4;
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
                                                    if (2 == levelSource || 4 == levelSource)
                                                    {
                                                        int slotStart = currentLevel * 41;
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
                                                        Painter.saveRecord(scoreData, scoresRecordName, userId);
                                                        Painter.saveRecord(levelData, "r", 2);
                                                    }
                                                    else if (3 == levelSource)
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
                                                            Painter.saveRecord(scoreData, scoresRecordName, userId);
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
                                            if (4 == transitionPhase)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                transitionPhase = 0;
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
                                            if (2 == transitionPhase)
                                            {
                                                applyMove();
                                                if (tutorialTargetX1 == touchX && tutorialTargetY1 == touchY && 10 <= chainCount)
                                                {
                                                    tutorialNextStep = 13;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 11;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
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
                                            if (2 == transitionPhase)
                                            {
                                                applyMove();
                                                if (tutorialTargetX2 == touchX && tutorialTargetY2 == touchY && 50 <= chainCount)
                                                {
                                                    tutorialNextStep = 15;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 13;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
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
                                            if (2 == transitionPhase)
                                            {
                                                applyMove();
                                                if (tutorialTargetX3 == touchX && tutorialTargetY3 == touchY && 35 <= chainCount)
                                                {
                                                    tutorialNextStep = 17;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 15;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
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
                                            if (2 == transitionPhase)
                                            {
                                                applyMove();
                                                if (tutorialTargetX4 == touchX && tutorialTargetY4 == touchY && 55 <= chainCount)
                                                {
                                                    tutorialNextStep = 19;
                                                }
                                                else
                                                {
                                                    tutorialNextStep = 17;
                                                }
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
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
                                            if (2 == transitionPhase)
                                            {
                                                backupState();
                                                saveCursor();
                                            }
                                            updateAnimations();
                                            if (4 == transitionPhase)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                transitionPhase = 0;
                                                turnEnded = true;
                                                if (0 >= movesLeft)
                                                {
                                                    testScore = score;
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
                                            saveProgress = saveLevelStep(saveProgress, selectedLevel);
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
                                            if (4 == transitionPhase)
                                            {
                                                UnitBattle.startBattle();
                                                finished = true;
                                            }
                                            if (finished && isSequenceDone())
                                            {
                                                transitionPhase = 0;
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 == requestResult)
                                                {
                                                    break;
                                                }
                                                if (1 == requestResult)
                                                {
                                                    if (5 == onlineRequest)
                                                    {
                                                        changeState((byte) 7, (byte) 119);
                                                        break;
                                                    }
                                                    changeState((byte) 7, (byte) 103);
                                                    break;
                                                }
                                                if (-25 != requestResult)
                                                {
                                                    if (-26 == requestResult)
                                                    {
                                                        showMessage(GameResources.getString((short) 281), (byte) 7, onlineMenuState());
                                                        changeState((byte) 7, (byte) 114);
                                                        break;
                                                    }
                                                    showMessage(GameResources.getString((short) 281), (byte) 7, onlineMenuState());
                                                    changeState((byte) 7, (byte) 114);
                                                    break;
                                                }
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, onlineMenuState());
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
                                                    uploadLevel(listIndex, selectedLevel);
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    if (0 < requestResult)
                                                    {
                                                        showMessage(GameResources.getString((short) 166), (byte) 7, onlineMenuState());
                                                    }
                                                    else
                                                    {
                                                        textBuffer.delete(0, textBuffer.length());
                                                        textBuffer.append(GameResources.getString((short) 167) + "~");
                                                        switch (requestResult)
                                                        {
                                                            case -1041:
                                                                textBuffer.append(GameResources.getString((short) 179));
                                                                showMessage(textBuffer.toString(), (byte) 7, (byte) 113);
                                                                break;
                                                            case -19:
                                                                textBuffer.append(GameResources.getString((short) 195));
                                                                showMessage(textBuffer.toString(), (byte) 7, onlineMenuState());
                                                                break;
                                                            case -18:
                                                                textBuffer.append(GameResources.getString((short) 194));
                                                                showMessage(textBuffer.toString(), (byte) 7, onlineMenuState());
                                                                break;
                                                            case -17:
                                                                textBuffer.append(GameResources.getString((short) 192));
                                                                showMessage(textBuffer.toString(), (byte) 7, onlineMenuState());
                                                                break;
                                                            case -11:
                                                                textBuffer.append(GameResources.getString((short) 173));
                                                                showMessage(textBuffer.toString(), (byte) 7, onlineMenuState());
                                                                break;
                                                            case -10:
                                                                textBuffer.append(GameResources.getString((short) 172));
                                                                showMessage(textBuffer.toString(), (byte) 7, (byte) 113);
                                                                break;
                                                            default:
                                                                textBuffer.append(GameResources.getString((short) 182));
                                                                showMessage(textBuffer.toString(), (byte) 7, onlineMenuState());
                                                                break;
                                                        }
                                                    }
                                                    changeState((byte) 7, (byte) 114);
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, onlineMenuState());
                                            changeState((byte) 7, (byte) 114);
                                            break;

                                        case 112:
                                            pollDownload();
                                            break;

                                        case 121:
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    switch (requestResult)
                                                    {
                                                        case -1:
                                                            if (-25 == errorCode)
                                                            {
                                                                showMessage(GameResources.getString((short) 200), (byte) 7, onlineMenuState());
                                                            }
                                                            else
                                                            {
                                                                showMessage(GameResources.getString((short) 182), (byte) 7, onlineMenuState());
                                                            }
                                                            changeState((byte) 7, (byte) 114);
                                                            break;
                                                        case 1:
                                                            rankRows = (byte) Math.max(localRowCount, remoteRowCount);
                                                            changeState((byte) 7, (byte) 120);
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            showMessage(GameResources.getString((short) 200), (byte) 7, onlineMenuState());
                                            changeState((byte) 7, (byte) 114);
                                            break;

                                        case 124:
                                            if (uploadPending)
                                            {
                                                if (2 < stateTicks)
                                                {
                                                    if (4 == onlineRequest)
                                                    {
                                                        submitReview(packLevel(findLevel(listLevelIds[listIndex])), commentBuffer.toString(), menuIndex);
                                                    }
                                                    else
                                                    {
                                                        submitReview(packLevel(findLevel(listLevelIds[listIndex])), listTitles[listIndex].toString(), menuIndex);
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    switch (requestResult)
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
                                                                GameResources.writeInt(userId, accountData, 4);
                                                                Painter.saveRecord(accountData, "r", 3);
                                                                credentialsChanged = false;
                                                            }
                                                            offlineMode = false;
                                                            progressPercent = 50;
                                                            ratingsData = loadRatings(userId);
                                                            scoreData = loadScores(userId);
                                                            nickName.delete(0, nickName.length());
                                                            progressPercent = 100;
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (2 != requestResult)
                                                {
                                                    switch (requestResult)
                                                    {
                                                        case 0:
                                                            pendingInput.delete(0, pendingInput.length());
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    switch (requestResult)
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    if (1 == requestResult)
                                                    {
                                                        if (credentialsChanged)
                                                        {
                                                            GameResources.writeInt(sessionValue, accountData, 8);
                                                            GameResources.writeInt(accountToken, accountData, 0);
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    switch (requestResult)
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
                                                            pendingInput.delete(0, pendingInput.length());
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
                                                            GameResources.writeInt(userId, accountData, 4);
                                                            GameResources.writeInt(accountToken, accountData, 0);
                                                            GameResources.writeInt(sessionValue, accountData, 8);
                                                            Painter.saveRecord(accountData, "r", 3);
                                                            password.delete(0, password.length());
                                                            userName.delete(0, userName.length());
                                                            nickName.delete(0, nickName.length());
                                                            pendingInput.delete(0, pendingInput.length());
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
                                            if (System.currentTimeMillis() - requestTime < 30000L)
                                            {
                                                if (0 != requestResult)
                                                {
                                                    switch (requestResult)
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
                                                            if (null != sessionId && !sessionId.equals(""))
                                                            {
                                                                if (credentialsChanged)
                                                                {
                                                                    accountData[47] = (byte) writeString(password.toString(), accountData, 48);
                                                                    accountData[30] = (byte) writeString(userName.toString(), accountData, 31);
                                                                    GameResources.writeInt(userId, accountData, 4);
                                                                    Painter.saveRecord(accountData, "r", 3);
                                                                    credentialsChanged = false;
                                                                }
                                                                offlineMode = false;
                                                                progressPercent = 50;
                                                                if (previousUserId != userId)
                                                                {
                                                                    ratingsData = loadRatings(userId);
                                                                    scoreData = loadScores(userId);
                                                                }
                                                                refreshAccount();
                                                                progressPercent = 75;
                                                                password.delete(0, password.length());
                                                                progressPercent = 100;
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
                        while (System.currentTimeMillis() - Painter.pendingTime < 66L)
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
        else if (null != currentThread && currentThread == workerThread)
        {
            while (workerRunning)
            {
                if (!paused)
                {
                    processNetwork();
                }
            }
        }
        if (!alive)
        {
            pqrsmidlet.instance.destroyApp(true);
            pqrsmidlet.instance.notifyDestroyed();
        }
    }
}
