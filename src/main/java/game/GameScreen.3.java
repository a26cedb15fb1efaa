package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The one big class that owns the canvas, the game thread, the menus and most of the state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] inflateBuffer = new byte[11649];
    public static int dataLength;
    public static int[] decodeTable = new int[1036];
    public static int soundId = 0;
    public static int soundLoops = 0;
    public static Player player;
    public static int volume = 100;
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallPlainFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int frameCount;
    public static int frameRate;
    public static int currentTime;
    public static int lastFrameTime;
    public static int frameDelta;
    public static boolean arrowsActive;
    public static int scrollTime;
    public static boolean keyRepeat;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int keyState;
    public static int[] softkeyCodes = new int[4];
    public static byte[] options;
    public static short[] menuData;
    public static boolean paused;
    public static byte savedVolume;
    public static boolean hidden;
    public static int loadProgress;
    public static String[] texts = new String[321];
    public static int textCount = 0;
    public static boolean hasKeyInput;
    public static Graphics graphics;
    public static boolean frameDone;
    public static boolean gameStarted;
    public static boolean gameActive;
    public static boolean showHelp;
    public static boolean suspended;
    public static boolean repaintPending;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastWakeTime;
    public static Object waitLock = new Object();
    public static boolean idle;
    public static boolean exitRequested;
    public static boolean showingSplash;
    public static boolean confirmShown;
    public static boolean splashDrawn;
    public static boolean menusPrepared;
    public static int confirmItem;
    public static String confirmText;
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    public static int[] menuItems = new int[51];
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuType;
    public static int menuTitle;
    public static int firstVisibleItem;
    public static int startMenu;
    public static int returnMenu;
    public static int textPage;
    public static int visibleItemCount;
    public static int highlightY;
    public static int confirmChoice;
    public static String statusText;
    public static int listLength;
    public static int layoutFont;
    public static int confirmOptionCount;
    public static int lastTextPage;
    public static int layoutX;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutString;
    public static boolean layoutWrap;
    public static int listPosition;
    public static int timerValue;
    public static int timerLimit;
    public static int stepCount;
    public static int stepLimit;

    public final void run() {
        paused = false;
        frameDone = true;
        initGame();
        initResources();
        gameStarted = false;
        gameActive = false;
        showHelp = false;
        repaintPending = false;
        hidden = false;
        suspended = false;
        refreshMenu();
        resetKeys();
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            do {
                if (!suspended) {
                    updateFrameTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (gameActive) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            endGame();
                            resetTimer();
                            gameStarted = false;
                            gameActive = false;
                            repaintPending = false;
                            refreshMenu();
                            resetKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintPending = false;
                        gameActive = true;
                        if (!gameStarted) {
                            clearTextState();
                            resetTimer();
                            gameStarted = true;
                            startGame();
                        } else if (layoutString != null) {
                            layoutText(layoutFont, layoutX, layoutString, layoutWidth, layoutHeight, false, layoutWrap);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (repaintPending) {
                        instance.requestRepaint();
                        // wait until the frame is painted and no key arrived meanwhile
                        do {
                            hasKeyInput = false;
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e) {}
                        } while (!frameDone || hasKeyInput);
                        repaintPending = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {}
                    }
                    boolean canSleep = !gameActive & idle;
                    boolean timedOut = false;
                    if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (canSleep & timedOut) {
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(10000L);
                            } catch (Exception e) {
                                lastWakeTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitMidlet() {
        midlet.shutdown();
    }

    private static void reset(boolean stopMusic) {
        if (stopMusic) {
            stopAllSounds();
        }
        gameActive = false;
        refreshMenu();
    }

    private static void goToMenu() {
        reset(true);
    }

    private static void showSplash() {
        showingSplash = true;
        startMenu = -1;
        splashDrawn = false;
        menusPrepared = false;
        menuTitle = -1;
        returnMenu = -1;
        highlightY = -1;
        confirmShown = false;
    }

    private static void refreshMenu() {
        if (showingSplash) {
            loadGraphics(1);
            loadSounds(1);
            options[0] = 0;
            checkConfirm(7);
            return;
        }
        exitRequested = false;
        clearMenuStack();
        if (gameStarted) {
            if (returnMenu != -1) {
                openMenu(returnMenu);
                returnMenu = -1;
            } else {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadGraphics(2);
        loadSounds(2);
        if (!menusPrepared) {
            prepareMainMenu();
            if (!menusPrepared) {
                finishMenuSetup();
                menusPrepared = true;
            }
        }
        openMenu(0);
        if (startMenu != -1) {
            openMenu(startMenu);
            startMenu = -1;
        }
    }

    private static void clearTextState() {
        freeGraphics(2);
        freeSounds(2);
        confirmText = null;
    }

    private static boolean updateMenu() {
        if (showingSplash) {
            if (!splashDrawn && !confirmShown) {
                showSplashScreen();
                splashDrawn = true;
            }
            repaintPending = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // keep the selected item inside the visible window
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
        }
        if (menuType == 0) {
            highlightY = 147 + (selectedItem - firstVisibleItem) * 18;
        } else {
            highlightY = -1;
        }
        if (confirmShown) {
            highlightY = -1;
        }
        repaintPending = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean checkConfirm(int item) {
        short param = menuData[800 + (item * 4 + 1)];
        if (!confirmShown && param == 1) {
            confirmShown = true;
            confirmItem = item;
            confirmText = replacePlaceholder(texts[4], texts[menuData[800 + (item * 4 + 3)]], 1);
            setText(1024, confirmText, 198, 320 - fontHeight(0) - 7 - 147, false);
            confirmChoice = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = menuData[800 + item * 4];
        short param = menuData[800 + (item * 4 + 1)];
        if (!beforeActivate(item, action)) {
            return;
        }
        if (type == 1 && action == 1) {
            openMenu(param);
        }
        if (type == 4 && action == 1) {
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }
            if (param == 1 && options[1] != 0) {
                vibrate(100);
            }
        }
        if (type == 5) {
            if (action == 1) {
                adjustOption(param, 100);
            }
            if (action == 2) {
                adjustOption(param, 1);
            }
            if (action == 3) {
                adjustOption(param, -1);
            }
            if (param == 0 && options[param] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            runMenuAction(item);
        }
    }

    private static void runCommand(int item) {
        if (item == 10) {
            exitRequested = true;
        }
        if (item == 5) {
            exitMidlet();
        }
        if (item == 12) {
            closeMenu();
        }
        if (item == 13) {
            activateItem(confirmItem, 1);
            confirmShown = false;
        }
        if (item == 14) {
            confirmShown = false;
        }
        if (item == 9) {
            startNewGame();
        }
        if (item == 7) {
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 64;
            }
            options[0] = 1;
            setVolume(options[2]);
            playMusic();
        }
    }

    private static void handleKey(int keys) {
        if (exitRequested) {
            return;
        }
        if (confirmShown) {
            if (isKey(keys, 196639)) {
                activateItem(13, 1);
            }
            if (isKey(keys, 43)) {
                activateItem(14, 1);
            }
            if (isKey(keys, 131099) && --confirmChoice < 0) {
                confirmChoice = 0;
            }
            if (isKey(keys, 131101) && ++confirmChoice >= confirmOptionCount - 1) {
                confirmChoice = confirmOptionCount - 1;
            }
            return;
        }
        if (showingSplash) {
            if (splashDrawn && isKey(keys, 262180)) {
                showingSplash = false;
                freeGraphics(1);
                freeSounds(1);
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (isKey(keys, 131099)) {
                        step = -1;
                    }
                    if (isKey(keys, 131101)) {
                        step = 1;
                    }
                    if (step != 0) {
                        arrowsActive = true;
                        scrollTime = currentTime;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                    }
                    int item = menuItems[selectedItem];
                    if (menuData[800 + (item * 4 + 2)] == 0 && (isKey(keys, 196639) || isKey(keys, 131112) || isKey(keys, 131114))) {
                        int action = 1;
                        if (!isKey(keys, 196639)) {
                            if (isKey(keys, 131112)) {
                                action = 2;
                            } else if (isKey(keys, 131114)) {
                                action = 3;
                            }
                        }
                        activateItem(item, action);
                    }
                    break;
                }
            case 1:
                if (handleSpecialKey(keys, menuStack[menuDepth])) {
                    return;
                }
                if (isKey(keys, 131101)) {
                    listPosition = textPage;
                    scrollText(1);
                    textPage = listPosition;
                }
                if (isKey(keys, 131099)) {
                    listPosition = textPage;
                    scrollText(3);
                    textPage = listPosition;
                }
                if (textPage > lastTextPage) {
                    textPage = lastTextPage;
                }
                if (textPage < 0) {
                    textPage = 0;
                }
                break;
            case 2:
                handleCustomKey(keys, menuStack[menuDepth]);
                if (isKey(keys, 131099) || isKey(keys, 131101)) {
                    arrowsActive = true;
                    scrollTime = currentTime;
                }
                return;
            default:
                break;
        }
        if (isKey(keys, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
                    activateItem(10, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(12, 1);
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void loadMenu() {
        int menu = menuStack[menuDepth];
        short menuOffset = menuData[789 + menu];
        menuType = menuData[730 + menuOffset];
        menuTitle = menuData[730 + (menuOffset + 1)];
        itemCount = 0;
        firstVisibleItem = 0;
        int position = 0;
        visibleItemCount = (320 - fontHeight(0) - 7 - 147) / 18;
        if (isCustomMenu(menu)) {
            return;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int slot = 3; slot < menuData[730 + (menuOffset + 2)] + 3; slot++) {
                short item;
                // item state 2 hides the item, 0 means it can be selected
                if ((item = menuData[730 + (menuOffset + slot)]) != -1 && menuData[800 + (item * 4 + 2)] != 2) {
                    menuItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[800 + (item * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            if (menuData[800 + (menuItems[selectedItem] * 4 + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short textSource = menuData[730 + (menuOffset + 2)];
            short textId = menuData[730 + (menuOffset + 3)];
            if (textSource == 1) {
                text = texts[textId];
                if (menu == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(texts[69]).toString();
                }
            }
            setText(1024, text, 198, 320 - fontHeight(0) - 7 - 147, false);
            textPage = 0;
            itemCount++;
        } else if (menuType == 2) {
            buildCustomMenu(menu);
        }
        onEnterScreen(menu);
    }

    private static void openMenu(int menu) {
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selectedItem;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedItem = 0;
        loadMenu();
    }

    private static void closeMenu() {
        menuDepth--;
        selectedItem = selectionStack[menuDepth];
        loadMenu();
    }

    private static int searchMenuItem(int menu, int item) {
        short menuOffset = menuData[789 + menu];
        for (int slot = 0; slot < menuData[730 + (menuOffset + 2)]; slot++) {
            if (menuData[730 + (menuOffset + 3 + slot)] == item) {
                return slot;
            }
        }
        return -1;
    }

    private static void addMenuItemTo(int menu, int item, int slot) {
        short menuOffset = menuData[789 + menu];
        for (int index = menuData[730 + (menuOffset + 2)] - 1; index > slot; index--) {
            menuData[730 + (menuOffset + index + 3)] = menuData[730 + (menuOffset + index + 2)];
        }
        menuData[730 + (menuOffset + slot + 3)] = (short) item;
    }

    private static void addMenuItemBefore(int menu, int item, int beforeItem) {
        addMenuItemTo(menu, item, searchMenuItem(menu, beforeItem));
    }

    private static void addMenuItemAfter(int menu, int item, int afterItem) {
        int slot = searchMenuItem(menu, afterItem);
        short menuOffset = menuData[789 + menu];
        addMenuItemBefore(menu, item, menuData[730 + (menuOffset + 4 + slot)]);
    }

    private static boolean handleSpecialKey(int keys, int menu) {
        if (menu == 5) {
            handleListKey(keys, menuStack[menuDepth]);
            return true;
        }
        return false;
    }

    private static boolean beforeActivate(int item, int action) {
        if (action == 1) {
            if (item == 15) {
                onMoreGames();
            }
            return true;
        }
        return true;
    }

    private static void handleListKey(int keys, int menu) {
        if (isKey(keys, 131101)) {
            if (listPosition < listLength - 1) {
                scrollList(2);
            }
            return;
        }
        if (isKey(keys, 131099)) {
            if (listPosition > 0) {
                scrollList(4);
            }
            return;
        }
        if (isKey(keys, 43)) {
            closeMenu();
            return;
        }
        if (isKey(keys, 196639)) {
            openExternal(menu);
        }
    }

    private static void openExternal(int menu) {
        if (menu == 5) {
            openMoreGames();
            return;
        }
        exitFromList();
    }

    private static boolean isCustomMenu(int menu) {
        return false;
    }

    private static void exitFromList() {
        exitMidlet();
    }

    private static void openMoreGames() {
        int result = 0;
        boolean opened;
        if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitMidlet();
        }
    }

    private static void onMoreGames() {
        openMoreGames();
    }

    private static void prepareMainMenu() {
        addMenuItemAfter(0, 15, 3);
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        if (hidden) {
            return;
        }
        int size = 320 - (319 - fontHeight(1024)) >> 1;
        int centerY = 320 - size;
        int halfWidth = size;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, centerY - 1, 120, centerY - size - 1, 120 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, centerY + 1, 120, centerY + size + 1, 120 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        centerY--;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, centerY - 1, 121, centerY - size - 1, 121 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, centerY + 1, 121, centerY + size + 1, 121 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (hidden) {
            return;
        }
        int centerY = y + 9;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        int clipped = 0;
        if (leftX - 9 < 0) {
            leftX = 9;
            clipped = 1;
        }
        if (rightX + 9 >= 240) {
            rightX = 231;
            clipped = 1;
        }
        if (clipped == 0 || arrowsActive) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            if (left) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, centerY - 9, leftX - 9, centerY, leftX - 1, centerY + 9,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, centerY - 9, rightX + 9, centerY, rightX + 1, centerY + 9,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    private static void drawSoftkeys(int leftText, int rightText) {
        if (hidden) {
            return;
        }
        textColor = 4871523;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        if (leftText != -1) {
            drawText(1024, texts[leftText], 3, 319 - fontHeight(1024), 20);
        }
        if (rightText != -1) {
            drawText(1024, texts[rightText], 237, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        textColor = 16777215;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
        drawText(1024, texts[menuTitle], 120, 115, 17);
    }
}
