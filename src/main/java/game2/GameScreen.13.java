package game2;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] crcTable;
	public static int chunkOffset;
	public static int chunkLength;
	public static final byte[] IEND_TAG = "IEND".getBytes();
	public static byte[] pngBuffer = new byte[4096];
	public static int pngLength;
	public static int pngPos;
	public static int loadCounter = 0;
	public static Object[] imageCache;
	public static int textShift;
	public static int pressedKeys;
	public static int heldKeys;
	public static int releasedKeys;
	public static int tick;
	public static int frameDelta;
	public static boolean suspended;
	public static int canvasState;
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] levelData;
	public static short[] dataShorts;
	public static byte language;
	public static int frameCount;
	public static String[] labels = new String[284];
	public static int loadedCount = 0;
	public static Graphics graphics;
	public static boolean soundOff;
	public static GameMidlet midlet;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int runState;
	public static boolean cardRedraw;
	public static boolean repaintNeeded;
	public static boolean hideHeader;
	public static boolean menuActivated;
	public static int itemCount;
	public static int[] screenStack = new int[9];
	public static int[] itemKinds = new int[31];
	public static int screenDepth;
	public static int selectedItem;
	public static int layoutMode;
	public static int titleId;
	public static int itemY;
	public static String statusText;
	public static int lineCount;
	public static int pageCount;
	public static int paragraphTop;
	public static int paragraphHeight;
	public static int paragraphId;
	public static int currentPage;
	public static int[] sinTable;
	public static short[] indexTable;
	public static int animFrame;
	public static int animTimer;
	public static int scrollX;
	public static int scrollY;
	public static int roundCount;
	public static int[] scoreTable;
	public static int highScore;
	public static int lastScore;
	public static int bonusScore;
	public static int bonusTimer;
	public static int bonusCount;
	public static int saveSlot;
	public static int cursorX;
	public static int cursorY;
	public static int cursorStep;
	public static int cursorTarget;
	public static int cursorTimer;
	public static int resultStep;
	public static boolean roundEnded;
	public static int[] bonusData;
	public static int bonusState;
	public static int bonusProgress;
	public static int lastScoreSum;
	public static int[] buildingData;
	public static boolean cardChosen;
	public static boolean cancelled;
	public static int worldIndex;
	public static int stageIndex;
	public static int slotIndex;
	public static int changedSlot;
	public static int changedValue;
	public static int changeTimer;
	public static boolean allBuilt;
	public static boolean allAtLeastOne;
	public static boolean allAtLeastTwo;
	public static boolean goldMedal;
	public static boolean silverMedal;
	public static boolean bronzeMedal;
	public static boolean busy;
	public static int worldCursor;
	public static boolean musicStarted;
	public static boolean medalsPending;
	public static int transitionStart;
	public static boolean inWorldSelect;
	public static int twoStarCount;
	public static int oneStarCount;

	private static void showMessage(int textId) {
		drawTextBox(
			40963,
			labels[textId],
			7,
			4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) - 42,
			226,
			319 - getFontHeight(0) - (4 +
			((layoutMode != 1) ? 84 : (8 + getFontHeight(3)))) + 42,
			0,
			0,
			0,
			true
		);
	}

	private static void drawPageArrows() {
		DirectUtils.getDirectGraphics(
			graphics
		).setARGBColor(-13312);

		drawWrappedText(
			paragraphId,
			paragraphTop,
			paragraphHeight,
			currentPage
		);

		boolean hasPrevious = false;

		if (currentPage > 0) {
			hasPrevious = true;
		}

		boolean hasNext = false;

		if (currentPage < pageCount - 1) {
			hasNext = true;
		}

		drawArrows(hasPrevious, hasNext);
	}

	private static void resetRoundState() {
		changedValue = 0;
		changeTimer = 0;
		cardChosen = false;
		cancelled = false;
		busy = false;
		worldCursor = 0;
		musicStarted = false;

		if (medalsPending) {
			goldMedal = false;
			silverMedal = false;
			bronzeMedal = false;

			computeBuildFlags();

			if (allBuilt) bronzeMedal = true;

			if (allAtLeastOne) silverMedal = true;

			if (allAtLeastOne && allAtLeastTwo) goldMedal = true;

			medalsPending = false;
		}
	}

	private static void handleCommand(int command) {
		if (command == 34) {
			if (!bronzeMedal && !allBuilt) {
				pushMenu(22);

				return;
			}

			prepareBonus();

			pushMenu(19);

			return;
		}

		if (command == 33) {
			if (!silverMedal && !allAtLeastOne) {
				pushMenu(21);
			} else {
				pushMenu(18);
			}
		}

		if (command == 32) {
			if (!goldMedal && (!allAtLeastOne || !allAtLeastTwo)) {
				pushMenu(20);
			} else {
				pushMenu(17);
			}
		}

		if (command == 21) repaintNeeded = true;

		if (command == 10) {
			cardChosen = true;
			repaintNeeded = true;

			saveProgress();
		}

		// Commands 22..28 pick a stage in the current world
		if (command >= 22 && command <= 28) {
			if (stageIndex != command - 22) slotIndex = 0;

			stageIndex = command - 22;

			pushMenu(11);
		}

		if (command == 15) {
			bonusProgress = 0;

			setSubState(5);

			repaintNeeded = true;
		}

		if (command == 30) resetGame();
	}

	private static void drawCardSlot(int y, int itemIndex) {
		cardRedraw = false;

		int stage = findMenuItemIndex(
			screenStack[screenDepth],
			itemIndex
		);

		DirectUtils.getDirectGraphics(
			graphics
		).setARGBColor(-13312);

		int font = 40964;

		if (dataShorts[1585 + (itemIndex * 4 + 2)] == 1) {
			font = 40963;
		}

		drawText(
			font,
			labels[42 + worldIndex * 6 + stage],
			120,
			y,
			17
		);

		int rowY = y + getFontHeight(40963);
		int slotCount = buildingData[worldIndex * 108 + stage * 18 + 1];
		int bounce = 0;

		for (int slot = 0; slot < slotCount; ++slot) {
			if (selectedItem == stage) {
				bounce = -abs(sinTable[(slot * 45 + (tick >> 2)) % 360]) * 23 >> 17;
			}

			drawCell(39 + levelData[4 + worldIndex * 6 * 5 + stage * 5 + slot], 120 - (slotCount * 24 >> 1) + slot * 24, rowY + bounce, 20, 0);

			if (getHighScore(worldIndex, stage, slot) > buildingData[worldIndex * 108 + stage * 18 + 3 + slot * 3 + 2]) {
				drawCell(45, 120 - (slotCount * 24 >> 1) + slot * 24 - 1 + 12 + 1, rowY + 4, 20 - 3, 0);
			}
		}
	}

	private static int getRowHeight() {
		return getFontHeight(40963) + 23 + 1 + 4;
	}

	private static int sumCardScores() {
		int sum = 0;

		for (int world = 0; world < 3; ++world) {
			for (int stage = 0; stage < 6; ++stage) {
				for (int slot = 0; slot < 5; ++slot) {
					sum += levelData[4 + world * 6 * 5 + stage * 5 + slot];
				}
			}
		}

		return sum;
	}

	private static boolean hasUnlockedStage(int world) {
		int extra = 0;

		if (world == 0) extra = 1;

		int stageCount = extra + 5;

		int scoreSum = sumCardScores();

		for (int stage = 0; stage < stageCount; ++stage) {
			if (isStageReady(world, stage, scoreSum)) return true;
		}

		return false;
	}

	// Upper 16 bits: stages reached by newSum but not oldSum; lower bits: worlds newly opened
	private static int compareStages(int oldSum, int newSum) {
		int newStages = 0;
		int newWorlds = 0;

		for (int world = 0; world < 3; ++world) {
			int extra = 0;

			if (world == 0) extra = 1;

			int stageCount = extra + 5;

			int readyBefore = 0;
			int readyAfter = 0;

			for (int stage = 0; stage < stageCount; ++stage) {
				boolean wasReady = isStageReady(world, stage, oldSum);
				boolean isReady = isStageReady(world, stage, newSum);

				if (wasReady) {
					++readyBefore;
				}

				if (isReady) {
					++readyAfter;
				}

				if (!wasReady && isReady) {
					++newStages;
				}
			}

			if (readyBefore == 0 && readyAfter > 0) {
				++newWorlds;
			}
		}

		return newStages << 16 | newWorlds;
	}

	private static boolean isStageReady(int world, int stage, int scoreSum) {
		if (scoreSum >= buildingData[world * 108 + stage * 18 + 2]) return true;

		return false;
	}

	private static void onStateChanged(int state) {
		clearScreen();

		if (state == 0 && !roundEnded) endRound();

		if (state != 6) releaseBuffers();

		if (state == 0) dataShorts[1707] = 0;

		if (state == 2) dataShorts[1707] = 2;

		if (state == 0 && cardChosen) {
			computeBuildFlags();

			int scoreSum = sumCardScores();
			boolean freeSlotFound = true;

			if (lastScoreSum != scoreSum && levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + slotIndex] > 0) {
				int slotCount = buildingData[worldIndex * 108 + stageIndex * 18 + 1];
				freeSlotFound = false;
				changedValue = levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + changedSlot] - (scoreSum - lastScoreSum);
				changeTimer = 2000;

				for (int offset = 0; offset < slotCount; ++offset) {
					if (levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + (slotIndex + offset) % slotCount] == 0) {
						freeSlotFound = true;
						slotIndex = (slotIndex + offset) % slotCount;

						break;
					}
				}

				if (!freeSlotFound) {
					for (int offset = 0; offset < slotCount; ++offset) {
						if (levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + (slotIndex + offset) % slotCount] == 1) {
							slotIndex = (slotIndex + offset) % slotCount;

							break;
						}
					}
				}
			}

			if (!musicStarted && !soundOff) {
				stopSound();

				playSound(0, 128, 1);

				musicStarted = true;
			}

			if (cancelled) {
				pushMenu(6);

				cardChosen = false;
			}

			if (!goldMedal && allAtLeastOne && allAtLeastTwo) {
				dataShorts[1715] = 0;

				activateMenuItem(32, 1);

				goldMedal = true;
				cardChosen = false;
			}

			if (!silverMedal && allAtLeastOne) {
				dataShorts[1719] = 0;

				activateMenuItem(33, 1);

				silverMedal = true;
				cardChosen = false;
			}

			if (!bronzeMedal && allBuilt) {
				dataShorts[1723] = 0;

				activateMenuItem(34, 1);

				bronzeMedal = true;
				cardChosen = false;
			}

			if (cardChosen) {
				busy = true;

				pushMenu(6);
				pushMenu(8 + worldIndex);

				if (freeSlotFound) {
					pushMenu(11);
				} else {
					int nextStage = stageIndex + 1;
					int extra = 0;

					if (worldIndex == 0) extra = 1;

					if (dataShorts[1585 + ((22 + nextStage) * 4 + 2)] == 0 && nextStage <= extra + 5 - 1) {
						selectedItem = nextStage;
					} else if (worldIndex < 2 && hasUnlockedStage(worldIndex + 1)) {
						cardChosen = false;

						popMenu();
						++worldIndex;

						worldCursor = worldIndex;
						stageIndex = 0;
						slotIndex = 0;

						pushMenu(8 + worldIndex);

						selectedItem = stageIndex;
					} else {
						selectedItem = stageIndex;
					}
				}

				busy = false;
			}

			cardChosen = false;
		}

		if (state == 7) selectedItem = worldIndex;

		if (state == 8 || state == 9 || state == 10) {
			int scoreSum = sumCardScores();

			for (int stage = 0; stage < (worldIndex == 0 ? 1 : 0) + 5; stage++) {
				if (isStageReady(worldIndex, stage, scoreSum)) {
					dataShorts[1585 + ((22 + stage) * 4 + 2)] = 0;
				} else {
					dataShorts[1585 + ((22 + stage) * 4 + 2)] = 1;

					if (stageIndex >= stage) stageIndex = 0;
				}
			}

			selectedItem = stageIndex;
		}

		transitionStart = -1;

		if (inWorldSelect) transitionStart = tick;

		if (state == 7) {
			inWorldSelect = true;

			return;
		}

		inWorldSelect = false;
	}

	private static void drawBoard() {
		int y = 4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3)));
		int slotCount = buildingData[worldIndex * 108 + stageIndex * 18 + 1];
		int contentWidth = 20;

		for (int slot = 0; slot < slotCount; ++slot) contentWidth += getSpriteWidth(27 + slot);

		int gap = (226 - contentWidth) / 6;
		int rowWidth = gap * (slotCount + 1) + contentWidth;
		int blink = 0;

		if ((tick / 500 & 1) == 0) blink = 1;

		boolean showArrows = blink != 0;

		if (showArrows) {
			drawCell(427, 120 - (rowWidth >> 1) + 0, y, 17, 4);
		}

		int x = 0 + (10 + gap);

		int selectedX = 0;

		if (changeTimer > 0) {
			changeTimer -= frameDelta;

			if (changeTimer <= 0) changedValue = 0;
		}

		for (int slot = 0; slot < slotCount; ++slot) {
			if (slot == slotIndex) {
				DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
				graphics.drawRect(120 - (rowWidth >> 1) + x - (gap >> 1), y - 2, gap, 24);
			}

			drawCell(27 + slot, 120 - (rowWidth >> 1) + x, y, 17, 0);

			if (slot != slotIndex) {
				if (slot == changedSlot && changeTimer > 0 && (tick / 500 & 1) == 0) {
					drawCell(39 + changedValue, 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
				} else {
					drawCell(39 + levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + slot], 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
				}
			} else {
				selectedX = 120 - (rowWidth >> 1) + x;
			}

			x += getSpriteWidth(27 + slot) + gap;
		}

		if (showArrows) {
			drawCell(427, 120 - (rowWidth >> 1) + x, y, 17, 0);
		}

		y = y + 25;

		if (slotIndex == changedSlot && changeTimer > 0 && (tick / 500 & 1) == 0) {
			drawCell(42 + changedValue, selectedX, y, 17, 0);
		} else {
			drawCell(42 + levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + slotIndex], selectedX, y, 17, 0);
		}

		if (worldIndex != 0 || stageIndex != 0) {
			int scoreY = y + (27 + getFontHeight(40963) * 3 / 2);

			String score = new StringBuffer().append(getHighScore(worldIndex, stageIndex, slotIndex)).toString();
			int width = 0 + textWidth(score);

			drawText(40964, labels[78], 120, scoreY - 1, 33);

			if (getHighScore(worldIndex, stageIndex, slotIndex) > buildingData[worldIndex * 108 + stageIndex * 18 + 3 + slotIndex * 3 + 2]) {
				width += 25;

				drawCell(45, 120 - (width >> 1), scoreY + 4, 20, 0);
			}

			drawString(score, 120 + (width >> 1), scoreY, 24);
		}

		drawHeaderLabels(5, 6);
	}

	private static void drawScreen(int screen) {
		switch (screen) {
			case 6:
				drawResultBackground();
				drawHeaderLabels(60, 6);
				return;

			case 7:
				drawMenuBackground();
				return;

			case 11:
				drawMenuBackground();
				drawBoard();
				return;

			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
				drawMenuBackground();
				drawPageArrows();
				drawHeaderLabels(34, -1);
				break;

			case 19:
				drawBonusScreen();
				return;

			default:
				break;
		}
	}

	private static void handleKey(int keys, int screen) {
		boolean scrollable = false;

		switch (screen) {
			case 6:
				if (keyMatches(keys, 196625)) {
					cancelled = false;

					activateMenuItem(16, 1);
				} else if (keyMatches(keys, 43)) {
					cancelled = false;

					activateMenuItem(11, 1);
				}

				scrollable = true;
				break;

			case 7:
				if (keyMatches(keys, 196625) && hasUnlockedStage(worldCursor)) {
					worldIndex = worldCursor;

					pushMenu(8 + worldCursor);
					break;
				}

				if (keyMatches(keys, 43)) {
					popMenu();
					break;
				}

				if (keyMatches(keys, 131076)) {
					if (--worldCursor < 0) worldCursor = 0;

					break;
				}

				if (keyMatches(keys, 131078) && ++worldCursor > 2) worldCursor = 2;

				break;

			case 11:
				if (keyMatches(keys, 196625)) {
					activateMenuItem(21, 1);
				} else if (keyMatches(keys, 43)) {
					activateMenuItem(11, 1);
				}

				if (keyMatches(keys, 131076)) {
					slotIndex--;

					if (slotIndex < 0) slotIndex = buildingData[worldIndex * 108 + stageIndex * 18 + 1] - 1;
				}

				if (keyMatches(keys, 131078)) {
					slotIndex++;

					if (slotIndex > buildingData[worldIndex * 108 + stageIndex * 18 + 1] - 1) slotIndex = 0;
				}

				break;

			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
				if (keyMatches(keys, 196625)) activateMenuItem(11, 1);

				scrollable = true;
				break;

			case 19:
				if (keyMatches(keys, 196625) && bonusState == 99) {
					stopSound();

					activateMenuItem(11, 1);
				}

				if (bonusState == 99) {
					scrollable = true;
					break;
				}

				if (keyMatches(keys, 196625)) {
					stopSound();

					setBonusState(99);
				}

				break;

			default:
				break;
		}

		if (scrollable) {
			if (keyMatches(keys, 131074)) moveSelection(1);

			if (keyMatches(keys, 131072)) moveSelection(3);
		}
	}

	private static void enterScreen(int screen) {
		if (screen == 6) {
			twoStarCount = 0;
			oneStarCount = 0;

			for (int world = 0; world < 3; ++world) {
				for (int stage = 0; stage < 6; ++stage) {
					for (int slot = 0; slot < 5; ++slot) {
						byte value;

						if ((value = levelData[4 + world * 6 * 5 + stage * 5 + slot]) == 1) {
							oneStarCount++;
						} else if (value == 2) {
							twoStarCount++;
						}
					}
				}
			}

			resultStep = 0;

			resetAnimation();
			startAnimation();

			drawTextBox(40964, labels[79 + rankOf(twoStarCount * 2 + oneStarCount)], 7, 4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) + 2, 226,
					319 - getFontHeight(0) - (4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3)))) + 2, 0, 0, 8, true);

			if (!busy) playSound(1, 128, 1);

			return;
		}

		if (screen == 18) {
			showMessage(99);

			return;
		}

		if (screen == 17) {
			showMessage(98);

			return;
		}

		if (screen >= 20 && screen <= 22) showMessage(95 + (screen - 20));
	}

	private static void drawMenuBackground() {
		if (screenStack[screenDepth] == 6) return;

		if (screenStack[screenDepth] == 19 && bonusState != 99) return;

		fillGradient(0, 0, 240, 320, 3324159, 12183551, 32);

		if (screenStack[screenDepth] == 7) {
			boolean unlocked = hasUnlockedStage(worldCursor);

			DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
			textShift = 0;

			drawText(40963, labels[titleId], 120, 4, 17);

			DirectUtils.getDirectGraphics(graphics).setARGBColor((unlocked ? 16763904 : 6710886) | 0xff000000);
			textShift = 0;

			int blink = 0;

			if ((tick / 500 & 1) == 0) blink = 1;

			int showArrows = blink;
			int x = 34;
			int iconY = -15 + (4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			if (showArrows != 0 && worldCursor > 0) {
				drawCell(427, 30, iconY + 19, 10, 4);
			}

			for (int world = 0; world < 3; ++world) {
				boolean worldUnlocked = hasUnlockedStage(world);
				int icon = 441 + world;

				if (!worldUnlocked) icon = 444;

				drawCell(icon, x, iconY, 20, 0);

				if (world == worldCursor) {
					drawCell(445, x + 27, iconY + 19, 3, 0);
				}

				x += 59;
			}

			if (showArrows != 0 && worldCursor < 2) {
				drawCell(427, x, iconY + 19, 6, 0);
			}

			drawText(40964, new StringBuffer().append(worldCursor + 1).append(". ").append(labels[36 + worldCursor * 2]).toString(), 120,
					4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))), 17);
			drawText(40964, labels[37 + worldCursor * 2], 120, 4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) + getFontHeight(40963), 17);

			drawHeaderLabels(unlocked ? 5 : -1, 6);
		}

		if (screenStack[screenDepth] >= 8 && screenStack[screenDepth] <= 10 || screenStack[screenDepth] == 11) {
			int x = 93;
			int iconY = -15 + (4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			// Slide the world icon from its place in the world list to the centre
			if (screenStack[screenDepth] == 8 || screenStack[screenDepth] == 10 && transitionStart != -1) {
				int startX = 34 + worldCursor * 59;
				int elapsed;

				if ((elapsed = tick - transitionStart) > 250) elapsed = 250;

				x = 93 * elapsed / 250 + startX * (250 - elapsed) / 250;
			}

			drawCell(441 + worldCursor, x, iconY, 20, 0);
		}

		if (screenStack[screenDepth] == 0 && !hideHeader) {
			drawCell(430, 120, 24, 17, 0);
		} else if (titleId != -1 && !hideHeader) {
			drawTitle();
		}

		if (screenStack[screenDepth] == 0 || screenStack[screenDepth] == 7 || screenStack[screenDepth] == 11 || screenStack[screenDepth] >= 8 && screenStack[screenDepth] <= 9) {
			drawCell(9, 1, 320 - getFontHeight(1024), 36, 0);
		}

		if (hideHeader) return;

		if (itemKinds[selectedItem] != 6 && 4 + ((layoutMode != 1) ? 84 : (8 + getFontHeight(3))) < itemY + getFontHeight(40963)) {
			drawCell(25, 7, itemY + (getFontHeight(40963) >> 1), 6, 0);
			drawCell(25, 233, itemY + (getFontHeight(40963) >> 1), 10, 4);
		}
	}

	private static void resetGame() {
		resetScores();

		bonusData = null;

		resetUnlocks();

		goldMedal = false;
		silverMedal = false;
		bronzeMedal = false;

		for (int index = 4; index < 93; index++) levelData[index] = 0;

		slotIndex = 0;
		stageIndex = 0;
		worldIndex = 0;

		computeBuildFlags();

		pushMenu(15);
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(GameMidlet midlet) {
		super(false);

		GameScreen.midlet = midlet;
		instance = this;

		setFullScreenMode(true);

		gameThread = new Thread(this);
	}
}
