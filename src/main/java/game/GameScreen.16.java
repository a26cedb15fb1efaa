package game;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] tableValues;
    public static int valueCount;
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[11649];
    public static Image[] images = new Image[1036];
    public static int imageIndex = 0;
    public static int imageOffset = 0;
    public static Player player;
    public static int volume = 100;
    public static int drawOffset;
    public static int frameCount;
    public static int lastFrameTime;
    public static int frameStart;
    public static int currentTime;
    public static int gameTime;
    public static int frameDelta;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int keyState;
    public static byte[] saveData;
    public static short[] objectStates;
    public static int[] resourceTable;
    public static boolean showSky;
    public static int loadStep;
    public static String[] texts = new String[321];
    public static boolean[] flags = new boolean[20];
    public static int activeFlag = 0;
    public static Graphics graphics;
    public static boolean paused;
    public static boolean needsRepaint;
    public static int pauseTime;
    public static boolean redrawPending;
    public static boolean stateChanged;
    public static boolean panelHidden;
    public static int menuItemCount;
    public static int[] stateStack = new int[5];
    public static int stackDepth;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int menuMode;
    public static int menuTop;
    public static int menuHeight;
    public static int highlightY;
    public static int itemHeight;
    public static String statusText;
    public static short[] lineStarts = new short[200];
    public static int textWidth;
    public static int textLineCount;
    public static int textHeight;
    public static int textX;
    public static int textY;
    public static int textColor;
    public static int textAnchor;
    public static String pendingText;
    public static int cameraX;
    public static int cameraY;
    public static Actor[] actors;
    public static int actorCount;
    public static int worldWidth;
    public static int worldHeight;
    public static int viewX;
    public static int viewY;
    public static int scrollSpeed;
    public static int spawnCount;
    public static int spawnIndex;
    public static int targetCount;
    public static int bonusCount;
    public static int comboCount;
    public static int targetLevel;
    public static int nextStage;
    public static int currentLevel;
    public static int currentStage;
    public static int[] levelData;
    public static int score;
    public static boolean altMode;
    public static int actionCommand;
    public static boolean firePressed;
    public static boolean specialPressed;
    public static int activeIndex;
    public static int cursorX;
    public static int cursorY;
    public static int anchorX;
    public static int anchorY;
    public static int homeX;
    public static int homeY;
    public static int controlMode;
    public static boolean dialogActive;
    public static int dialogLine;
    public static boolean dialogHasChoice;
    public static int dialogResult;
    public static int dialogLineCount;
    public static int dialogPageLines;
    public static int dialogClosedTime;
    public static int[] levelStats;
    public static int[] timers;
    public static int dialogEvent;
    public static boolean resumeLevelSelect;
    public static boolean exitToLevelSelect;
    public static boolean exitToBonusMenu;
    public static int pendingBonusStage;
    public static int selectorState;
    public static int selectorTime;
    public static int scrollPosition;
    public static int scrollVelocity;
    public static int lastScrollTime;
    public static boolean levelFinished;
    public static int setupInProgress;
    public static int tickAccumulator;
    public static int gameClock;
    public static byte[] levelIndex;
    public static boolean restartRequested;
    public static boolean stageRequested;
    public static boolean selectionMode;
    public static int selectedSlot;
    public static int selectionConfirmed;
    public static int selectionTime;
    public static int nextRepeatTime;
    public static boolean bonusActive;
    public static int[] stageRecords;
    public static byte[] stageFlags;
    public static byte[] stageMarks;
    public static int pendingSound;
    public static int nextSpawnTime;
    public static boolean gameOver;
    public static boolean resultShown;
    /** Low byte holds a level number; bits 0x400, 0x800 and 0x1000 mark what was just unlocked. */
    public static int unlockInfo;
    public static byte[] extraData;
    public static int lastCountdownTick;
    public static int markerX;
    public static int markerY;
    public static int markerTime;
    public static int countdown;
    public static int loopingSound;

    private static void handleStateCommand(int command) {
        if (stateStack[stackDepth] == 6) {
            if (selectedIndex == 0 && saveData[5] == 1 || selectedIndex == 1 && saveData[6] == 1 || selectedIndex == 2 && saveData[7] == 1) {
                targetLevel = 10;
                nextStage = selectedIndex + 1;
                stateChanged = true;
                exitToBonusMenu = true;
            } else {
                setState(selectedIndex + 7);
            }
        }
        if (command == 16) {
            restartStage();
            stateChanged = true;
        }
        if (command == 17) {
            nextStage = 0;
            stageRequested = true;
            stateChanged = true;
        }
        if (command == 18) {
            exitToLevelSelect = true;
            stateChanged = true;
            finishLevel();
        }
        if (command == 11) {
            stateChanged = true;
            finishLevel();
        }
        if (command == 9) {
            // Wipe all stage records and progress
            for (int index = 0; index < stageRecords.length; index += 2) {
                stageRecords[index] = 0;
                stageRecords[index + 1] = -1;
            }
            for (int index = 0; index < stageMarks.length; index++) {
                stageMarks[index] = 0;
            }
            updateRecords();
            targetLevel = 0;
            currentLevel = 0;
            saveData[4] = 0;
            saveData[5] = 0;
            saveData[6] = 0;
            saveData[7] = 0;
            altMode = false;
            unlockInfo = 0;
            storeProgress();
            writeSave();
            return;
        }
    }

    private static void drawSkyBackground(boolean scrolling) {
        short tileWidth = frameWidth(1);
        int startX;
        if (scrolling) {
            startX = -(currentTime * 28 / 800 % tileWidth);
        } else if ((startX = -(frameWidth(1) * 7 / 13 - 120)) > 0) {
            startX = 0;
        }
        int horizonY = frameHeight(1) + 14;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16725249);
        graphics.fillRect(0, 0, 240, horizonY);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
        graphics.fillRect(0, horizonY, 240, 320 - horizonY);
        for (int x = startX; x < 240; x += tileWidth) {
            drawFrame(1, 0, x, 14, 20, 0);
        }
    }

    private static void drawMenuBackground() {
        if (menuMode == 2) {
            return;
        }
        if (showSky) {
            drawSkyBackground(false);
        } else {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (!panelHidden && stateStack[stackDepth] != 10) {
            drawPanel(14, 140, 226, 319);
            if (stateStack[stackDepth] == 0) {
                drawImage(4, 78, -7, 24, 0);
                drawImage(71, 120, 23, 17, 0);
                drawImage(72, 175, 0, 20, 0);
                drawImage(5, 120, 86, 17, 0);
            } else {
                drawImage(5, 120, 54, 3, 0);
            }
            if (stateStack[stackDepth] != 0) {
                drawMenuItems();
            }
            if (menuMode == 0 || menuMode == 5) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0xa20e13 | 0xff000000);
                graphics.fillRect(15, highlightY - 1, 211, 20);
            }
        }
    }

    private static void processExitRequests(int state) {
        if (state == 0 && loopingSound >= 0) {
            loopingSound = -1;
            stopSound();
        }
        if (state == 0 && exitToLevelSelect) {
            exitToLevelSelect = false;
            resumeLevelSelect = false;
            setState(10);
        }
        if (state == 0 && exitToBonusMenu) {
            exitToLevelSelect = false;
            resumeLevelSelect = false;
            exitToBonusMenu = false;
            setState(6);
            selectedIndex = currentStage - 1;
            currentLevel = 0;
            currentStage = 0;
            targetLevel = 0;
            nextStage = 0;
            if (pendingBonusStage > 0) {
                targetLevel = 10;
                nextStage = pendingBonusStage;
                pendingBonusStage = 0;
                stateChanged = true;
            }
        }
        if (state == 0 && resumeLevelSelect) {
            exitToLevelSelect = false;
            resumeLevelSelect = false;
            setState(10);
            selectedIndex = currentLevel;
            nextStage = 0;
            stateChanged = true;
        }
    }

    private static void enterState(int state) {
        if (state == 10) {
            if (unlockInfo == 0) {
                selectorState = 0;
                selectorTime = currentTime;
            } else {
                String message;
                if ((unlockInfo & 0x800) != 0) {
                    selectorState = 3;
                    currentLevel = targetLevel = unlockInfo & 0xff;
                    message = new StringBuffer().append(texts[41]).append('\n').append(texts[28]).toString();
                } else {
                    selectorState = 1;
                    currentLevel = unlockInfo & 0xff;
                    targetLevel = currentLevel + 1;
                    message = texts[40];
                }
                showMessage(0, 1024, message, 212, 292, true, false);
                playSound(2, 128, 1);
                selectorTime = currentTime;
            }
            lastScrollTime = currentTime;
            scrollPosition = currentLevel << 16;
        }
    }

    private static void paintState(int state) {
        if (state == 10) {
            redrawPending = false;
            // Level carousel: 105 px per level, scroll position in 16.16 fixed point
            if (selectorState == 1) {
                int elapsed = currentTime - lastScrollTime;
                lastScrollTime = currentTime;
                int distance = (targetLevel << 8) - (scrollPosition >> 8);
                int previousVelocity = scrollVelocity;
                scrollVelocity = distance * distance / 512;
                if (distance < 0) {
                    scrollVelocity = -scrollVelocity - 256;
                }
                if (distance > 0) {
                    scrollVelocity += 256;
                }
                scrollPosition += (scrollVelocity + previousVelocity) * elapsed / 2;
                if (scrollVelocity > 0 && scrollPosition >= targetLevel << 16 || scrollVelocity < 0 && scrollPosition <= targetLevel << 16) {
                    scrollPosition = targetLevel << 16;
                    currentLevel = targetLevel;
                    selectorTime = currentTime;
                    if (unlockInfo == 0) {
                        selectorState = 0;
                    } else {
                        selectorState = 2;
                    }
                }
            }
            int left;
            int right = (left = 120 - (scrollPosition * 105 >> 16) - 52) + 1050;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-7023635);
            graphics.fillRect(0, 0, 240, 320);
            int tileId;
            int tileWidth = imageWidth(tileId = (altMode ? 1 : 0) + 8);
            int tileHeight;
            for (int y = -((tileHeight = imageHeight(tileId)) - 320 % tileHeight >> 1); y < 320; y += tileHeight) {
                for (int x = right % tileWidth - tileWidth; x < 240; x += tileWidth) {
                    drawImage(tileId, x, y, 20, 0);
                }
            }
            for (int x = left + 26; x <= right - 26; x += (right - left - 52) / 6) {
                drawImage(11, x, 222, 17, 0);
            }
            if (left > 0) {
                drawImage(10, left, 208, 40, 0);
            } else {
                left = 0;
            }
            if (right < 239) {
                drawImage(10, right, 208, 36, 4);
            } else {
                right = 239;
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-4357357);
            graphics.fillRect(left, 166, right - left + 1, 42);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-8890592);
            graphics.fillRect(left - 14, 208, right - left + 1 + 28, 14);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            for (int level = 0; level < 10; level++) {
                int status = levelStatus(level);
                boolean highlighted = false;
                if (unlockInfo != 0) {
                    if ((unlockInfo & 0x400) != 0 && (unlockInfo & 0xff) + 1 == level && selectorState != 0 && currentTime - selectorTime < 3000) {
                        if ((currentTime - selectorTime) % 1000 < 500) {
                            status = 0;
                        }
                        highlighted = true;
                    }
                    if ((unlockInfo & 0x800) != 0 && (unlockInfo & 0xff) == level && selectorState == 3 && currentTime - selectorTime < 3000) {
                        if ((currentTime - selectorTime) % 1000 < 500) {
                            status = 1;
                        }
                        highlighted = true;
                    }
                }
                int x = 120 - (scrollPosition * 105 >> 16) + level * 105;
                int bounce = 0;
                if (level == currentLevel && status > 0 && selectorState == 0) {
                    int phase;
                    bounce = ((phase = (currentTime - selectorTime) % 400 - 200) * phase - 40000) * 28 / 133334;
                }
                int baseImage = 0;
                if (status > 0) {
                    baseImage = 1;
                }
                drawImage(baseImage + 12, x, 194 + bounce, 33, 0);
                int iconImage = 0;
                if (status > 0) {
                    iconImage = 1;
                }
                drawImage(iconImage + 14 + level * 2, x, 194 + bounce - 50 + 3, 33, 0);
                if (status > 1) {
                    drawImage(58, x, 194 + bounce - 50 + 3 - imageHeight(15 + 2 * level) - 1 - 1, 33, 0);
                }
                if (highlighted) {
                    drawFrame(2, currentTime / 200 % 3, x, 147 - imageHeight(15 + 2 * level) / 2, 1024, 0);
                }
                int labelY = 194 + bounce - 26;
                if (level < 9) {
                    drawImage(35 + level, x, labelY, 3, 0);
                } else {
                    drawImage(35, x + 1, labelY, 10, 0);
                    drawImage(34, x - 1, labelY, 6, 0);
                }
            }
            if (selectorState == 0 && (currentTime - selectorTime) % 600 < 300) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawOffset = 0;
                if (targetLevel > 0) {
                    drawImage(65, 80, 159, 10, 1);
                }
                if (targetLevel < 9) {
                    drawImage(65, 160, 159, 6, 3);
                }
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor((altMode ? 16776960 : 16777215) | 0xff000000);
            drawOffset = 0;
            drawText(1024, altMode ? texts[31] : texts[32], 120, 9, 17);
            if (selectorState == 4 || (selectorState == 2 || selectorState == 3) && currentTime - selectorTime > 3000) {
                int boxHeight = textHeight + 14;
                if (selectorState == 4) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                    graphics.fillRect(7, 36, 226, boxHeight);
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                    graphics.drawRect(8, 37, 223, boxHeight - 3);
                } else {
                    drawBox(7, 36, 226, boxHeight, 13673590, 7293478, true);
                }
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawOffset = 0;
                drawMessageText(1024, 14, 43, 0);
            }
            int softKey = -1;
            if (selectorState == 0 && levelStatus(currentLevel) > 0) {
                softKey = 5;
            } else if (selectorState == 2 || selectorState == 3 || selectorState == 4) {
                softKey = 27;
            }
            drawSoftKeys(softKey, 6);
            return;
        }
    }

    private static void handleKey(int keys, int state) {
        if (state == 10) {
            if (isKeyPressed(keys, 42)) {
                goBack();
                playClick();
                return;
            }
            boolean backPressed = isKeyPressed(keys, 43);
            boolean selectPressed = isKeyPressed(keys, 196632);
            boolean leftPressed = isKeyPressed(keys, 131076);
            boolean rightPressed = isKeyPressed(keys, 131078);
            if (backPressed) {
                goBack();
                playClick();
                return;
            }
            if (unlockInfo != 0) {
                if (currentTime - selectorTime > 3000) {
                    if (selectPressed) {
                        if ((unlockInfo & 0x1800) == 6144) {
                            unlockInfo &= ~0x1000;
                            showMessage(0, 1024, texts[43], 212, 292, true, false);
                        } else {
                            unlockInfo = 0;
                            selectorState = 0;
                        }
                    }
                } else if (selectPressed) {
                    selectorTime = currentTime - 3000;
                }
                return;
            }
            if (leftPressed) {
                if (targetLevel > 0 && targetLevel <= currentLevel) {
                    if (selectorState == 0) {
                        selectorTime = currentTime;
                    }
                    lastScrollTime = currentTime;
                    selectorState = 1;
                    targetLevel--;
                    scrollVelocity = -256;
                }
                return;
            }
            if (rightPressed) {
                if (targetLevel < 9 && targetLevel >= currentLevel) {
                    if (selectorState == 0) {
                        selectorTime = currentTime;
                    }
                    lastScrollTime = currentTime;
                    selectorState = 1;
                    targetLevel++;
                    scrollVelocity = 256;
                }
                return;
            }
            if (selectorState == 4) {
                if (selectPressed) {
                    selectorState = 0;
                }
                return;
            }
            if (selectorState == 0 && selectPressed) {
                nextStage = 0;
                if (levelStatus(targetLevel) >= 1) {
                    saveData[4] = (byte) currentLevel;
                    storeProgress();
                    stateChanged = true;
                    return;
                }
                selectorState = 4;
                showMessage(4, 1024, texts[42], 212, 292, true, false);
            }
        }
    }

    private static void initGame() {
        levelIndex = loadBytes(0, 0, 22, (byte[]) null);
        extraData = loadBytes(0, 38399, 10, (byte[]) null);
        levelData = loadInts(resourceTable[366], resourceTable[367], resourceTable[368], (int[]) null);
        stageRecords = new int[110];
        stageFlags = new byte[110];
        stageMarks = new byte[55];
        loadStrings(0, 606);
        currentLevel = targetLevel = saveData[4];
        unlockInfo = 0;
        setupInProgress = 0;
        altMode = false;
        bonusActive = false;
        resetStageState();
    }

    private static void startLevel() {
        setupInProgress = 1;
        initActors();
        levelFinished = false;
        restartRequested = false;
        stageRequested = false;
        resultShown = false;
        levelStats[6] = -1;
        resetEffects();
        loadImageGroup(13);
        loadResourceGroup(14);
        prepareLevel();
        loadLevel(targetLevel);
        startStage(nextStage);
        objectStates[838] = 2;
        setupInProgress = 0;
    }

    private static void endLevel() {
        writeSave();
        saveLevelProgress(currentLevel);
        freeImageGroup(13);
        freeResourceGroup(14);
        clearStage();
        clearLevel();
        objectStates[838] = 0;
    }

    private static void finishLevel() {
        stopSound();
        levelFinished = true;
    }

    private static void handleGameKey(int keys) {
        if (isKeyPressed(keys, 42)) {
            if (currentStage == 0) {
                exitToLevelSelect = true;
                finishLevel();
                return;
            }
            pauseGame();
            return;
        }
        boolean selectPressed = isKeyPressed(keys, 196632);
        boolean backPressed = isKeyPressed(keys, 43);
        if (gameOver) {
            if (selectPressed) {
                restartRequested = true;
                dialogActive = false;
                return;
            }
            if (backPressed) {
                nextStage = 0;
                stageRequested = true;
                dialogActive = false;
            }
            return;
        }
        if (resultShown) {
            if (selectPressed) {
                if (gameTime - dialogClosedTime < 1500) {
                    dialogClosedTime = gameTime - 1500;
                } else {
                    boolean keptResult = false;
                    int previousResult = levelStats[6];
                    applyResults();
                    if (previousResult == 0 && levelStats[6] != 0) {
                        keptResult = true;
                        levelStats[6] = previousResult;
                    }
                    if (unlockInfo != 0 && !keptResult) {
                        exitToLevelSelect = true;
                        finishLevel();
                    } else {
                        nextStage = 0;
                        stageRequested = true;
                    }
                    if (exitToBonusMenu) {
                        finishLevel();
                    }
                    dialogActive = false;
                    resultShown = false;
                }
                return;
            }
            if (backPressed && unlockInfo == 0) {
                restartRequested = true;
                dialogActive = false;
                resultShown = false;
            }
            return;
        }
        if (!gameOver && backPressed) {
            playClick();
            if (currentLevel < 10) {
                pauseGame();
                return;
            }
            exitToBonusMenu = true;
            finishLevel();
            return;
        }
        if (dialogActive) {
            nextRepeatTime = gameTime + 100;
            if (selectPressed) {
                if (selectionMode && gameTime - selectionTime < 500) {
                    selectionTime = gameTime - 500;
                } else {
                    if (!dialogHasChoice && dialogLine < dialogLineCount - 1) {
                        // Skip to the first line of the next page
                        short pageStart = lineStarts[dialogLine];
                        while (lineStarts[dialogLine] - pageStart < dialogPageLines - 1) {
                            dialogLine++;
                        }
                        dialogLine--;
                        if (dialogLine >= dialogLineCount) {
                            dialogLine = dialogLineCount - 1;
                        }
                    } else {
                        if (currentLevel < 10) {
                            playSound(18, 150, 1);
                        }
                        if (dialogHasChoice) {
                            levelStats[10] = dialogResult;
                        }
                        triggerEvent(dialogEvent);
                        dialogEvent = 0;
                        dialogActive = false;
                        dialogClosedTime = gameTime;
                    }
                    playClick();
                }
            } else if (isKeyPressed(keys, 131072)) {
                if (--dialogLine < 0) {
                    dialogLine = 0;
                }
            } else if (isKeyPressed(keys, 131074) && ++dialogLine >= dialogLineCount) {
                dialogLine = dialogLineCount - 1;
            }
            return;
        }
        if (selectionMode) {
            if (selectPressed && selectedSlot >= 0) {
                selectionConfirmed = 1;
                if (gameTime - selectionTime < 500) {
                    selectionTime = gameTime - 500;
                }
                if (controlMode == 2 || controlMode == 4) {
                    cursorX = anchorX = homeX;
                    cursorY = anchorY = homeY;
                }
                if (timers[selectedSlot * 2] > 0 && timers[selectedSlot * 2 + 1] > gameClock) {
                    timers[selectedSlot * 2 + 1] = gameClock;
                }
            }
            return;
        }
        if (activeIndex >= 0) {
            cursorX = anchorX = homeX;
            cursorY = anchorY = homeY;
            return;
        }
        if (isKeyPressed(keys, 196632)) {
            firePressed = true;
        }
        if (isKeyPressed(keys, 262152)) {
            actionCommand = 4;
        }
        if (isKeyPressed(keys, 262156)) {
            specialPressed = true;
        }
    }

    private static boolean updateGame() {
        if (levelFinished) {
            return false;
        }
        if (restartRequested) {
            restartStage();
            restartRequested = false;
            return true;
        }
        if (stageRequested) {
            clearStage();
            startStage(nextStage);
            stageRequested = false;
            return true;
        }
        if (pendingSound >= 0) {
            playSound(pendingSound, 128, 1);
            pendingSound = -1;
        }
        if (dialogActive || !resultShown) {
            if (!dialogActive) {
                // Fixed 30 ms simulation steps, at most 120 ms per frame
                tickAccumulator += frameDelta < 120 ? frameDelta : 120;
                while (tickAccumulator >= 30) {
                    gameClock += 30;
                    if (selectionMode) {
                        updateSelection(selectedSlot);
                    } else if (!dialogActive) {
                        updateWorld();
                    }
                    if (dialogActive) {
                        break;
                    }
                    if (!selectionMode && activeIndex < 0) {
                        if (gameClock > nextSpawnTime) {
                            spawnWave();
                        }
                        updateActors();
                    }
                    updateEffects();
                    tickAccumulator -= 30;
                }
            } else if (nextRepeatTime < gameTime) {
                nextRepeatTime = gameTime + 100;
                if (isKeyHeld(131072)) {
                    if (--dialogLine < 0) {
                        dialogLine = 0;
                    }
                } else if (isKeyHeld(131074) && ++dialogLine >= dialogLineCount) {
                    dialogLine = dialogLineCount - 1;
                }
            }
        }
        needsRepaint = true;
        return true;
    }

    private static void paintGame() {
        drawWorld();
        if (!dialogActive && resultShown) {
            drawResults();
        }
    }

    private static boolean isSelectionConfirmed() {
        boolean confirmed = false;
        if (selectionConfirmed > 0 && selectionMode) {
            confirmed = true;
        }
        return confirmed;
    }

    private static void updateCountdown() {
        if (!gameOver) {
            if (gameClock - lastCountdownTick > 3000) {
                lastCountdownTick = gameClock;
                markerTime = gameClock;
                markerX = actors[0].x;
                markerY = actors[0].y - actors[0].elevation;
                countdown--;
                if (countdown <= 0) {
                    for (int index = 0; index < 8; index++) {
                        timers[index * 3] = 0;
                    }
                    setActorState(actors[0], 7);
                    gameOver = true;
                    stopSound();
                    playSound(11, 200, 1);
                    showMessage(2, 0, texts[39], 212, 292, true, false);
                    stageRecords[(levelIndex[currentLevel * 2] + currentStage) * 2] = score;
                    updateRecords();
                    if (levelStats[4] == targetCount) {
                        stageRecords[(levelIndex[currentLevel * 2] + currentStage) * 2] |= 0x80000000;
                    }
                    writeSave();
                }
            }
            updateTimers(100);
        }
    }
}
