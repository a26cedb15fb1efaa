package game2;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] intTable;
	public static int imageWidth;
	public static int imageHeight;
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] imageData = new byte[17431];
	public static int imageDataLength;
	public static byte[] imageDataCopy = new byte[17431];
	public static int[] pixels = new int[841];
	public static int readOffset = 0;
	public static int writeOffset = 0;
	public static Player player;
	public static int volume = 100;
	public static Object[] cachedObjects;
	public static boolean soundActive = false;
	public static Font fontBoldSmall = Font.getFont(64, 1, 8);
	public static Font fontBoldMedium = Font.getFont(64, 1, 0);
	public static Font fontBoldLarge = Font.getFont(64, 1, 16);
	public static Font fontPlain = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static int currentFont;
	public static int fontCacheDirty = -1;
	public static int currentColor = -1;
	public static Graphics cachedGraphics = null;
	public static int drawOriginX;
	public static int drawOriginY;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int tick;
	public static int clipHeight;
	public static int frameCounter;
	public static boolean exitRequested;
	public static int lastToggleTime;
	public static int scrollX;
	public static int scrollY;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int scrollLimit;
	public static int[] rect = new int[4];
	public static byte[] levelData;
	public static short[] dataShorts;
	public static boolean initialized;
	public static byte mode;
	public static boolean arrowsHidden;
	public static int commandId;
	public static String[] labels = new String[284];
	public static int[] channelIds = new int[20];
	public static boolean[] flags = new boolean[111];
	public static boolean[] unlocked = new boolean[20];
	public static int counterE = 0;
	public static boolean dirty;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	public static Graphics graphics;
	public static boolean repaintPending = false;
	public static boolean backBufferReady;
	public static boolean gameStarted;
	public static boolean fast;
	public static boolean finished;
	public static boolean paused;
	public static boolean redrawRequested;
	public static BackupMidlet midlet;
	public static Thread thread;
	public static GameScreen instance;
	public static int delay;
	public static Object lock = new Object();
	public static boolean dirty3;
	public static boolean actionPending;
	public static boolean atMainMenu;
	public static boolean demoEnded;
	public static boolean flagU;
	public static boolean flagV;
	public static int counterF;
	public static String dialogText;
	public static int[] levelOffsets = new int[9];
	public static int[] menuSavedCursor = new int[9];
	public static int[] levelStates = new int[31];
	public static int counterG;
	public static int counterH;
	public static int counterI;
	public static int counterJ;
	public static int counterK;
	public static int counterL;
	public static int titleIndex;
	public static int counterN;
	public static int cursorX;
	public static int counterP;
	public static int counterQ;
	public static int pageIndex;
	public static int counterY;
	public static int messageFont;
	public static int comboCount;
	public static int boardRight;
	public static int messageOffset;
	public static int messageWidth;
	public static int messageHeight;
	public static String message;
	public static boolean messageFlag;
	public static int counter;
	public static short[] rowData;
	public static int introFrame;
	public static int introTimer;
	public static int resetState;
	public static int gameSetupState;
	public static int gameDisposeState;
	public static int optionsState;

	// Replaces the first "%<argIndex>" marker in text with value
	private static String replaceArgPlaceholder(String text, String value, int argIndex) {
		int index;
		if ((index = text.indexOf(new StringBuffer("%").append(argIndex).toString())) == -1) {
			return text;
		}

		return new StringBuffer().append(text.substring(0, index)).append(value)
				.append(text.substring(index + 2, text.length())).toString();
	}

	public final void keyPressed(int keyCode) {
		delay = (int) System.currentTimeMillis();

		synchronized (lock) {
			lock.notifyAll();
		}

		if (keyCode + 50 >= 'o' | keyCode < -50) {
			return;
		}

		dirty = true;
		if (counterE >= 19) {
			resetKeyQueue();
		}

		keyCode += 50;
		channelIds[counterE] = keyCode;
		unlocked[counterE] = true;
		++counterE;
	}

	private static void resetKeyQueue() {
		counterE = 0;

		for (int index = 0; index < 111; ++index) {
			flags[index] = false;
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 111 | keyCode < -50) {
			return;
		}

		dirty = true;
		if (counterE >= 19) {
			resetKeyQueue();
		}

		keyCode += 50;
		channelIds[counterE] = keyCode;
		unlocked[counterE] = false;
		++counterE;
	}

	private static void processKeyQueue() {
		for (int index = 0; index < counterE; ++index) {
			int key = channelIds[index];
			if (unlocked[index]) {
				flags[key] = true;
				if (!fast) {
					handleKeyAction(key);
				} else {
					clearLevelFlag(key);
				}
			} else if (flags[key]) {
				flags[key] = false;
			}
		}

		counterE = 0;
	}

	// Values of 65536 and above refer to a list in dataShorts: count in the high half, offset in the low half
	private static boolean isKeyHeld(int keySpec) {
		int index;
		if (keySpec >= 65536) {
			for (index = 0; index < keySpec >> 16; ++index) {
				short key;
				if ((key = dataShorts[(keySpec & 0xFFFF) + index]) < 111 && flags[key]) {
					return true;
				}
			}

			return false;
		}

		if (keySpec < 111) {
			return flags[keySpec];
		}

		return false;
	}

	private static boolean keyMatches(int key, int keySpec) {
		if (keySpec < 65536) {
			return key == keySpec;
		}

		for (int index = 0; index < keySpec >> 16; ++index) {
			if (dataShorts[(keySpec & '\uffff') + index] == key) {
				return true;
			}
		}

		return false;
	}

	private void requestFrame() {
		if (backBuffer == null || backBufferGraphics == null) {
			backBuffer = Image.createImage(240, 320);
			backBufferGraphics = backBuffer.getGraphics();
		}

		backBufferReady = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics screen) {
		fontCacheDirty = -1;
		if (!repaintPending) {
			return;
		}

		repaintPending = false;
		DirectUtils.getDirectGraphics(backBufferGraphics);
		graphics = backBufferGraphics;

		drawScreen();
		screen.drawImage(backBuffer, 0, 0, 20);
		backBufferReady = true;
	}

	private static void waitForFrame() {
		if (!backBufferReady) {
			return;
		}

		redrawRequested = false;
		finished = true;
		instance.requestFrame();

		do {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		} while (!backBufferReady);

		finished = false;
	}

	private static boolean openPlatformUrl(String url) {
		try {
			if (midlet.platformRequest(url)) {
				exitMidlet();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void initOnce() {
		if (initialized) {
			return;
		}
		initTiming();
		loadOptions();
		playSound(0);

		initMenuDefaults();

		resetAnchorsA();

		loadResources(0);
		initialized = true;

		loadSprites(0);
	}

	public final void run() {
		initialized = false;
		backBufferReady = true;
		setupResources();
		initOnce();

		gameStarted = false;
		fast = false;
		finished = false;
		redrawRequested = false;
		arrowsHidden = false;
		paused = false;
		refreshMenu();
		resetKeyQueue();

		mainLoop:
		while (thread != null) {
			dirty3 = false;

			while (true) {
				while (!paused) {
					updateTimers();
					processKeyQueue();
					if (thread == null) {
						return;
					}

					if (fast) {
						if (!hasPendingText()) {
							if (thread == null) {
								return;
							}

							disposeGame();
							clearScreen();
							gameStarted = false;
							fast = false;
							redrawRequested = false;
							refreshMenu();
							resetKeyQueue();
						}
					} else if (!updateMenuCursor()) {
						if (thread == null) {
							return;
						}

						redrawRequested = false;
						fast = true;
						if (!gameStarted) {
							prepareMenuBuffers();
							clearScreen();
							gameStarted = true;
							initGame2();
						} else if (message != null) {
							wrapText(messageFont, messageOffset, message, messageWidth, messageHeight, false,
									messageFlag);
						}

						resetKeyQueue();
					}

					if (thread == null) {
						return;
					}

					if (redrawRequested) {
						instance.requestFrame();

						do {
							dirty = false;

							try {
								Thread.sleep(10L);
							} catch (Exception e) {
							}
						} while (!backBufferReady || dirty);

						redrawRequested = false;
					} else {
						if (thread == null) {
							return;
						}

						try {
							Thread.sleep(10L);
						} catch (Exception e) {
						}
					}

					// Sleep until a key press when idle in the menu for more than 10 seconds
					if (!fast & dirty3 & delay + 10000 < (int) System.currentTimeMillis()) {
						synchronized (lock) {
							try {
								lock.wait(10000L);
							} catch (Exception e) {
								delay = (int) System.currentTimeMillis();
							}
						}
					}

					continue mainLoop;
				}

				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}

				if (thread == null) {
					return;
				}
			}
		}
	}

	public static void stopGame() {
		thread = null;
		clear();
		clearCooldowns();
	}

	private static void exitMidlet() {
		midlet.shutdown();
	}

	private static void resetMenuState(boolean clearFirst) {
		if (clearFirst) {
			clear();
		}

		fast = false;
		refreshMenu();
	}

	private static void resetMenuStateForced() {
		resetMenuState(true);
	}

	private static void initMenuDefaults() {
		atMainMenu = true;
		titleIndex = -1;
		flagU = false;
		flagV = false;
		counterK = -1;
		counterN = -1;
		counterQ = -1;
		demoEnded = false;
	}

	private static void refreshMenu() {
		if (atMainMenu) {
			loadSprites(1);
			loadResources(1);
			levelData[0] = 0;
			checkDialogReady(7);
			return;
		}

		actionPending = false;
		clearMenuSelection();
		if (gameStarted) {
			if (counterN != -1) {
				pushMenu(counterN);
				counterN = -1;
			} else {
				pushMenu(2);
			}

			clear();
		} else {
			loadSprites(2);
			loadResources(2);
			playSound(1);
			if (!flagV) {
				showDefaultDialog();
				if (!flagV) {
					initOptions();
					flagV = true;
				}
			}

			pushMenu(0);
			if (titleIndex != -1) {
				pushMenu(titleIndex);
				titleIndex = -1;
			}
		}

	}

	private static void prepareMenuBuffers() {
		unloadSprites(2);
		clearStrings(2);
		releaseSound(1);
		dialogText = null;
	}

	private static boolean updateMenuCursor() {
		int rowHeight;
		if (atMainMenu) {
			if (!demoEnded) {
				if (!flagU) {
					initAnchors();
					flagU = true;
				}

				updateAnchors();
			}

			redrawRequested = true;
			return true;
		}

		if (actionPending) {
			return false;
		}

		while (counterL > counterH) {
			--counterL;
		}

		while (counterL + counterP <= counterH) {
			++counterL;
		}

		if (counterJ == 0 || counterJ == 5) {
			rowHeight = getFontHeight(40963);
			if (counterJ == 5) {
				rowHeight = getRowHeight();
			}

			counterQ = 4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3)) + (counterH - counterL) * rowHeight;

		} else {
			counterQ = -1;
		}

		if (demoEnded) {
			counterQ = -1;
		}

		redrawRequested = true;
		return true;
	}

	private static boolean checkDialogReady(int item) {
		short needsConfirm = dataShorts[item * 4 + 1586];
		if (demoEnded || needsConfirm != 1) {
			return true;
		}

		demoEnded = true;
		counterF = item;
		dialogText = replaceArgPlaceholder(labels[4], labels[dataShorts[item * 4 + 1588]], 1);

		paginate(40963, dialogText, 226, 319 - getFontHeight(0) - (4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3))),
				false);

		pageIndex = 0;
		return false;
	}

	private static void activateMenuItem(int item, int action) {
		short type = dataShorts[item * 4 + 1585];
		short target = dataShorts[item * 4 + 1586];
		if (!acceptAction(item, action)) {
			return;
		}

		if (type == 1 && action == 1) {
			pushMenu(target);
		}

		if (type == 4 && action == 1) {
			levelData[target] = (byte) (1 - levelData[target]);
			clearCooldowns();

			if (target == 0) {
				clear();
			}

			if (target == 1 && levelData[1] != 0) {
				adjustOption(100);
			}
		}

		if (type == 5) {
			if (action == 1) {
				adjustSetting(target, 100);
			}

			if (action == 2) {
				adjustSetting(target, 1);
			}

			if (action == 3) {
				adjustSetting(target, -1);
			}

			if (target == 0 && levelData[target] == 0) {
				clear();
			}

			clearCooldowns();
		}

		if (type == 2 && action == 1 && checkDialogReady(item)) {
			handleSpecialAction(item);
		}

		if (type == 3 && action == 1 && checkDialogReady(item)) {
			handleCommand(item);
		}

	}

	private static void handleSpecialAction(int item) {
		if (item == 9) {
			actionPending = true;
		}

		if (item == 5) {
			exitMidlet();
		}

		if (item == 11) {
			popMenu();
		}

		if (item == 12) {
			activateMenuItem(counterF, 1);
			demoEnded = false;
		}

		if (item == 13) {
			demoEnded = false;
		}

		if (item == 7) {
			levelData[2] = mode;
			if (levelData[2] == 0) {
				levelData[2] = 64;
			}

			levelData[0] = 1;
			setTile(levelData[2]);
			loadSounds();
		}

	}

	private static void handleKeyAction(int key) {
		if (actionPending) {
			return;
		}
		if (demoEnded) {
			if (keyMatches(key, 196625)) {
				activateMenuItem(12, 1);
			}

			if (keyMatches(key, 43)) {
				activateMenuItem(13, 1);
			}

			if (keyMatches(key, 131085)) {
				--pageIndex;
				if (pageIndex < 0) {
					pageIndex = 0;
				}
			}

			if (keyMatches(key, 131087)) {
				++pageIndex;
				if (pageIndex >= comboCount - 1) {
					pageIndex = comboCount - 1;
				}
			}

			return;
		}
		if (atMainMenu) {
			if (flagU && keyMatches(key, 262166)) {
				atMainMenu = false;
				unloadSprites(1);
				clearStrings(1);
				refreshMenu();
				resetKeyQueue();
			}

			return;
		}
		switch (counterJ) {
			case 2: {
				handleInput(key, levelOffsets[counterG]);
				if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
					exitRequested = true;
					lastToggleTime = tick;
				}
				return;
			}
			case 1: {
				if (handleListKey(key, levelOffsets[counterG])) {
					return;
				}
				if (keyMatches(key, 131087)) {
					counter = cursorX;
					moveCursor2(1);
					cursorX = counter;
				}

				if (keyMatches(key, 131085)) {
					counter = cursorX;
					moveCursor2(3);
					cursorX = counter;
				}

				if (cursorX > boardRight) {
					cursorX = boardRight;
				}

				if (cursorX < 0) {
					cursorX = 0;
				}
				break;
			}
			case 0:
			case 5: {
				int step = 0;
				if (keyMatches(key, 131085)) {
					step = -1;
				}

				if (keyMatches(key, 131087)) {
					step = 1;
				}

				// Move the cursor, skipping entries that are not selectable
				while (step != 0) {
					exitRequested = true;
					lastToggleTime = tick;
					counterH += step;
					if (counterH < 0) {
						counterH = counterI - 1;
					}

					if (counterH >= counterI) {
						counterH = 0;
					}
					if (dataShorts[levelStates[counterH] * 4 + 1587] == 0) {
						step = 0;
					}
				}

				int item = levelStates[counterH];
				if (!keyMatches(key, 196625) && !keyMatches(key, 131098) && !keyMatches(key, 131100)) {
					break;
				}

				int action = 1;
				if (!keyMatches(key, 196625)) {
					if (keyMatches(key, 131098)) {
						action = 2;
					} else if (keyMatches(key, 131100)) {
						action = 3;
					}
				}

				activateMenuItem(item, action);
				break;
			}
			default:
				break;
		}
		if (keyMatches(key, '\u002b')) {
			if (counterG == 0) {
				if (gameStarted) {
					activateMenuItem(9, 1);
				} else {
					activateMenuItem(5, 1);
				}
				return;
			}

			activateMenuItem(11, 1);
		}
	}

	private static void clearMenuSelection() {
		counterG = -1;
	}

	private static void loadMenuLevel() {
		int menuId = levelOffsets[counterG];
		short base = dataShorts[menuId + 1562];
		counterJ = dataShorts[base + 1460];
		counterK = dataShorts[base + 1460 + 1];
		counterI = 0;
		counterL = 0;
		int rowHeight = getFontHeight(40963);
		if (counterJ == 5) {
			rowHeight = getRowHeight();
		}

		counterP = (319 - getFontHeight(0) - (4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3)))) / rowHeight;
		if (isMenuLocked(menuId)) {
			return;
		}

		if (counterJ == 5) {
			counterP = (319 - getFontHeight(0) - (4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3)))) / getRowHeight();
		} else {
			counterP = (319 - getFontHeight(0) - (4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3))))
					/ getFontHeight(40963);
		}
		String text;
		short entry;
		if (counterJ != 0 && counterJ != 5) {
			if (counterJ == 1) {
				text = "";
				short textType = dataShorts[base + 1460 + 2];
				entry = dataShorts[base + 1460 + 3];
				if (textType == 1) {
					text = labels[entry];
					if (menuId == 3) {
						text = new StringBuffer().append(text).append("\n\n").append(labels[65]).toString();
					}
				}

				paginate(40963, text, 226,
						319 - getFontHeight(0) - (4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3))), false);

				cursorX = 0;
				++counterI;
			} else if (counterJ == 2) {
				enterScreen(menuId);
			}
		} else {
			int firstEnabled = -1;

			for (int index = 3; index < dataShorts[base + 1460 + 2] + 3; ++index) {
				if ((entry = dataShorts[base + 1460 + index]) != -1
						&& dataShorts[entry * 4 + 1587] != 2) {
					levelStates[counterI] = entry;
					if (firstEnabled == -1 && dataShorts[entry * 4 + 1587] == 0) {
						firstEnabled = counterI;
					}

					++counterI;
				}
			}

			if (dataShorts[levelStates[counterH] * 4 + 1587] != 0 && firstEnabled > -1) {
				counterH = firstEnabled;
			}
		}

		onStateChanged(menuId);
	}

	private static void pushMenu(int menuId) {
		if (counterG >= 0) {
			menuSavedCursor[counterG] = counterH;
		}

		++counterG;
		levelOffsets[counterG] = menuId;
		counterH = 0;
		loadMenuLevel();
	}

	private static void popMenu() {
		--counterG;
		counterH = menuSavedCursor[counterG];
		loadMenuLevel();
	}

	private static int findMenuItemIndex(int menuId, int item) {
		short base = dataShorts[menuId + 1562];

		for (int index = 0; index < dataShorts[base + 1460 + 2]; ++index) {
			if (dataShorts[base + 1460 + 3 + index] == item) {
				return index;
			}
		}

		return -1;
	}

	private static void insertMenuItem(int menuId, int item, int position) {
		short base = dataShorts[menuId + 1562];

		for (int index = dataShorts[base + 1460 + 2] - 1; index > position; --index) {
			dataShorts[base + 1460 + index + 3] = dataShorts[base + 1460 + index + 2];
		}

		dataShorts[base + 1460 + position + 3] = (short) item;
	}

	private static void computeOffset(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		insertMenuItem(menuId, item, position);
	}

	private static void insertMenuItemAfter(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		short base = dataShorts[menuId + 1562];
		int nextItem = dataShorts[base + 1460 + 4 + position];
		computeOffset(menuId, item, nextItem);
	}

	private static boolean handleListKey(int key, int menuId) {
		if (menuId == 5) {
			handleOptionKey(key, levelOffsets[counterG]);
			return true;
		}

		return false;
	}

	private static boolean acceptAction(int item, int action) {
		if (action == 1) {
			if (item == 14) {
				openUrlAction();
			}

			return true;
		}

		return true;
	}

	private static void handleOptionKey(int key, int menuId) {
		if (keyMatches(key, 131087)) {
			if (counter < counterY - 1) {
				moveCursor(2);
			}

		} else if (keyMatches(key, 131085)) {
			if (counter > 0) {
				moveCursor(4);
			}

		} else if (keyMatches(key, '\u002b')) {
			popMenu();
		} else {
			if (keyMatches(key, 196625)) {
				handleConfirmKey(menuId);
			}
		}
	}

	private static void handleConfirmKey(int menuId) {
		if (menuId == 5) {
			launchUrlAction();
		} else {
			confirmAction();
		}
	}

	private static boolean isMenuLocked(int menuId) {
		return false;
	}

	private static void confirmAction() {
		exitMidlet();
	}

	private static void launchUrlAction() {
		boolean opened = openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));

		if (opened) {
			exitMidlet();
		}

	}

	private static void openUrlAction() {
		launchUrlAction();
	}

	private static void showDefaultDialog() {
		insertMenuItemAfter(0, 14, 4);
	}

	// Draws the up/down scroll arrows: a dark shadow first, then the coloured arrow one pixel offset
	private static void drawArrows(boolean up, boolean down) {
		if (arrowsHidden) {
			return;
		} else {
			int size = 320 - (319 - getFontHeight(1024)) >> 1;
			int centerY = 320 - size;
			int halfWidth = size;
			DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
			if (up) {
				DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY - 1, 120,
						centerY - size - 1, 120 + halfWidth, centerY - 1, graphics.getColor() & 16777215 | -16777216);
			}

			if (down) {
				DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY + 1, 120,
						centerY + size + 1, 120 + halfWidth, centerY + 1, graphics.getColor() & 16777215 | -16777216);
			}

			--centerY;
			DirectUtils.getDirectGraphics(graphics).setARGBColor(-13312);
			if (up) {
				DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - halfWidth, centerY - 1, 120 + 1,
						centerY - size - 1, 120 + 1 + halfWidth, centerY - 1,
						graphics.getColor() & 16777215 | -16777216);
			}

			if (down) {
				DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - halfWidth, centerY + 1, 120 + 1,
						centerY + size + 1, 120 + 1 + halfWidth, centerY + 1,
						graphics.getColor() & 16777215 | -16777216);
			}

		}
	}
}
