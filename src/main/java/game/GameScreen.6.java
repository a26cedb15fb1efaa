package game;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static int chunkPosition = 0;
    public static int chunkLength = 0;
    public static byte[] inflateBuffer;
    public static int bitBuffer;
    public static int bitCount;
    public static int inflatePosition;
    public static int inflateLength;
    public static byte[] resourceBytes;
    public static short[] layoutTable;
    public static int[] cellCache;
    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraRight;
    public static int cameraBottom;
    public static int hudX;
    public static int hudY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int imageCount;
    public static int frameIndex;
    public static short[] cachedTiles;
    public static short[] carY;
    public static int spriteCount;
    public static Sprite[] sprites;
    public static int[] gateData;
    public static int objectCount;
    public static int[] anchorPoints;
    public static int mapWidth2;
    public static byte[] cellBuckets;
    public static int stage;
    public static int continues;
    public static byte[] tileMap;
    public static boolean[] blocked;
    public static boolean[] blockMap;
    public static int[] bulletSpeed;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundId;
    public static int[] drawOrder;
    public static int endSprite;
    public static int playerCount;
    public static int[] collisionMap;
    public static int checkpointX;
    public static int checkpointY;
    public static int[] homeX;
    public static int homeY;
    public static boolean autoPlay2;
    public static int coinTotal;
    public static int group;
    public static boolean isReplay;
    public static int exitCode;
    public static boolean actionPending;
    public static boolean finished;
    public static int frameSkip;
    public static int targetX;
    public static int targetY;
    public static int comboBonus;
    public static int dragToY;
    public static int cameraState;
    public static int nextState;
    public static int eventTimer;
    public static int lockTime;
    public static boolean isListOpen;
    public static boolean bossActive;
    public static int bonusTimer;
    public static int bgSpeed;
    public static boolean bgLoop;
    public static int activeSlot;
    public static int[] statusValues;
    public static short[] bytecode;
    public static int gameState;
    public static int fadeLevel;
    public static int gameTime;
    public static int deadline;
    public static byte[] levelOffsets;
    public static boolean dragging;
    public static int cameraOffset;
    public static int bounceOffset;
    public static boolean autoPlay;
    public static int[] placements;
    public static byte[] rowCounts;
    public static int lastTouchX;
    public static int actionState;
    public static int lapIndex;
    public static int[] rankings;
    public static boolean gameOver;
    public static boolean isRaining;
    public static byte[] animFrames;
    public static int cameraY2;
    public static int cameraX;
    public static int checkCountdown;

    // Each grid cell holds a count followed by up to nine object ids.
    private static void removeFromGrid(Sprite o) {
        int cellOffset = (o.cellY * mapWidth2 + o.cellX) * 10;
        if (o.kind == 4325380) {
            // Wide objects are registered in every cell they span horizontally.
            int covered = -131072;
            do {
                byte count = cellBuckets[cellOffset];
                for (int slot = 0; slot < count; slot++) {
                    if ((cellBuckets[cellOffset + 1 + slot] & 0xff) == o.id) {
                        for (int next = slot + 1; next < count; next++) {
                            cellBuckets[cellOffset + next] = cellBuckets[cellOffset + next + 1];
                        }
                        cellBuckets[cellOffset]--;
                        break;
                    }
                }
                cellOffset += 10;
            } while ((covered += 131072) < o.width);
            return;
        }
        byte count = cellBuckets[cellOffset];
        for (int slot = 0; slot < count; slot++) {
            if ((cellBuckets[cellOffset + 1 + slot] & 0xff) == o.id) {
                for (int next = slot + 1; next < count; next++) {
                    cellBuckets[cellOffset + next] = cellBuckets[cellOffset + next + 1];
                }
                cellBuckets[cellOffset]--;
                return;
            }
        }
    }

    private static void relocate(Sprite o) {
        if (o.kind == 4325380) {
            if (o.cellX == (o.x - o.halfWidth + 65536) / 131072 && o.cellY == o.y / 131072) {
                return;
            }
        } else if (o.cellX == o.x / 131072 && o.cellY == (o.y - o.baseOffset) / 131072) {
            return;
        }
        removeFromGrid(o);
        registerObject(o);
    }

    private static int levelChunkIndex(int level) {
        int index = level;
        int base = 1;
        byte offsetBase = 0;
        if (level >= 5) {
            base = 58;
            offsetBase = levelOffsets[10];
            index -= 5;
        }
        return base + index + (levelOffsets[level * 2] - offsetBase) * 2;
    }

    private static void loadLevel(int stageId) {
        stage = stageId;
        bulletSpeed = readIntChunk(cellCache[195 + levelChunkIndex(stageId) * 3],
                cellCache[195 + (levelChunkIndex(stageId) * 3 + 1)],
                cellCache[195 + (levelChunkIndex(stageId) * 3 + 2)], (int[]) null);
        homeX = new int[8];
        homeY = 0;
        coinTotal = 0;
        if (bulletSpeed.length > 0) {
            for (int i = 0; i < bulletSpeed[0]; i++) {
                int entry = bulletSpeed[i];
                if (bulletSpeed[entry] == 10) {
                    bulletSpeed[entry + 1] &= 0xffff;
                    homeX[bulletSpeed[entry + 1]] = entry + 2;
                    homeY++;
                }
            }
        }
        for (int i = 0; i < homeY; i++) {
            coinTotal += bulletSpeed[homeX[i + 1] + 2];
        }
        checkpointY = -1;
        checkpointX = -1;
    }

    private static void checkQualified() {
        statusValues[6] = 1;
        if (!autoPlay2) {
            for (int i = 0; i < homeY - 1; i++) {
                if (getSlotState(i) < 2) {
                    statusValues[6] = 0;
                    return;
                }
            }
            return;
        }
    }

    private static void releaseLevelData() {
        homeX = null;
        bulletSpeed = null;
    }

    private static void startRound(int continueIndex) {
        continues = continueIndex;
        lastTouchX = -1;
        if (gameState == 0) {
            gameState = 2;
            prepareRound();
        }
        layoutTable[870] = (short) (continueIndex > 0 ? 0 : 2);
        layoutTable[874] = (short) (continueIndex > 0 ? 2 : 0);
        layoutTable[866] = (short) (continueIndex > 0 ? 0 : 2);
        gameTime = 0;
        deadline = 0;
        lapIndex = -1;
        actionState = 0;
        cameraX = -100000;
        cameraY2 = -100000;
        group = placements[(levelOffsets[stage * 2] + continues) * 2 + 1];
        isReplay = autoPlay2;
        isRaining = false;
        initObjects();
        byte[] levelData = readByteChunk(cellCache[195 + (levelChunkIndex(stage) + 1 + continues * 2) * 3],
                cellCache[195 + ((levelChunkIndex(stage) + 1 + continues * 2) * 3 + 1)],
                cellCache[195 + ((levelChunkIndex(stage) + 1 + continues * 2) * 3 + 2)], (byte[]) null);
        loadMapData(levelData);
        sortSprites();
        drawOrder = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = i;
        }
        collisionMap = new int[spriteCount * spriteCount];
        for (int i = 0; i < collisionMap.length; i++) {
            collisionMap[i] = 0;
        }
        initGrid(mapWidth * 65536, mapHeight * 65536);
        for (int i = 0; i < spriteCount; i++) {
            registerObject(sprites[i]);
        }
        rankings = new int[4];
        for (int i = 0; i < 4; i++) {
            rankings[i] = -1;
        }
        fadeLevel = 0;
        exitCode = -1;
        actionPending = false;
        finished = false;
        gameOver = false;
        cameraY2 = gameTime - 3000;
        checkCountdown = 3;
        frameSkip = -1;
        dragging = false;
        bounceOffset = -500;
        cameraOffset = 0;
        cameraState = 1;
        lockTime = 112347;
        nextState = -1;
        eventTimer = 0;
        updateCamera();
        comboBonus = targetX;
        dragToY = targetY;
        autoPlay = false;
        isListOpen = false;
        bossActive = false;
        bgSpeed = -500;
        activeSlot = -1;
        bgLoop = false;
        if (stage == 7) {
            statusValues[8] = 1;
            statusValues[9] = 0;
        } else {
            statusValues[8] = 0;
            statusValues[9] = 1;
        }
        if (continues == 0) {
            int previous = statusValues[6];
            checkQualified();
            // Mark a qualification that was gained just now
            if (previous == 0 && statusValues[6] != 0) {
                statusValues[6] = 2;
            }
        }
        loadSlot(stage, continues);
        statusValues[0] = endSprite;
        statusValues[1] = playerCount;
        statusValues[3] = 0;
        statusValues[7] = 0;
        enqueueSimple(bytecode[0]);
        if (bytecode[1] >= 0 && rowCounts[levelOffsets[stage * 2] + continues] == 0) {
            enqueueSimple(bytecode[1]);
            rowCounts[levelOffsets[stage * 2] + continues] = 1;
        }
        if (stage < 10) {
            stopAllSounds();
            if (continues == 0) {
                if (statusValues[6] != 2) {
                    playSound(animFrames[stage], 220, 1);
                }
            } else {
                playSound(24, 220, 1);
            }
        }
        gameState = 0;
    }

    private static void releaseRaceData() {
        clearObjects();
        tileMap = null;
        blockMap = null;
        blocked = null;
        anchorPoints = null;
        drawOrder = null;
        collisionMap = null;
        freeGrid();
        rankings = null;
        clearMapArrays();
        if (backgroundId >= 0) {
            carY = null;
            cachedTiles = null;
        }
    }

    private static void restartRound() {
        releaseRaceData();
        startRound(continues);
    }

    // Insertion sort of the draw order by vertical position.
    private static void sortDrawOrder() {
        for (int i = 1; i <= playerCount + objectCount; i++) {
            int current = drawOrder[i];
            int pos;
            for (pos = i; pos > 0 && sprites[drawOrder[pos - 1]].y > sprites[current].y + 4096; pos--) {
                drawOrder[pos] = drawOrder[pos - 1];
            }
            drawOrder[pos] = current;
        }
    }

    private static void toggleBlock(int column, int row, boolean state) {
        int stride = mapWidth + 1;
        int topLeft = row * 2 * stride + column;
        blockMap[topLeft] = !blockMap[topLeft];
        int topRight = row * 2 * stride + column + 1;
        blockMap[topRight] = !blockMap[topRight];
        int bottomLeft = (row * 2 + 1) * stride + column;
        blockMap[bottomLeft] = !blockMap[bottomLeft];
        int bottomRight = (row * 2 + 1) * stride + column + 1;
        blockMap[bottomRight] = !blockMap[bottomRight];
        if (row > 0) {
            blocked[(row * 4 - 1) * mapWidth + column] = state;
        }
        if (row < mapHeight - 1) {
            blocked[(row * 4 + 4) * mapWidth + column] = state;
        }
    }

    private static void toggleHalfBlock(int column, int row, boolean state) {
        int stride = mapWidth + 1;
        int left = row * 2 * stride + column;
        blockMap[left] = !blockMap[left];
        int right = row * 2 * stride + column + 1;
        blockMap[right] = !blockMap[right];
        if (row > 0) {
            blocked[(row * 4 - 1) * mapWidth + column] = state;
        }
        blocked[(row * 4 + 2) * mapWidth + column] = state;
    }

    // Gate entries are six ints: column, first row, row count, state, -, event id.
    private static void setGateState(int gate, boolean closed, boolean fireEvent) {
        int state = closed ? 1 : 0;
        int current = gateData[gate * 6 + 3];
        if (current != 2 && current != state) {
            gateData[gate * 6 + 3] = state;
            int column = gateData[gate * 6];
            int firstRow = gateData[gate * 6 + 1];
            int rowCount = gateData[gate * 6 + 2];
            for (int row = firstRow; row < firstRow + rowCount; row++) {
                toggleBlock(column, row, closed);
            }
            if (closed) {
                // Push sprites overlapping the closed gate out to the nearer side.
                int left = gateData[gate * 6] * 65536;
                int right = left + 65536;
                int top = gateData[gate * 6 + 1] * 65536;
                int bottom = top + gateData[gate * 6 + 2] * 65536;
                for (int n = 0; n <= playerCount; n++) {
                    int spriteLeft = sprites[n].x - sprites[n].halfWidth;
                    int spriteRight = sprites[n].x + sprites[n].halfWidth;
                    if (sprites[n].y >= top && sprites[n].y - sprites[n].height <= bottom
                            && spriteRight >= left && spriteLeft <= right) {
                        if (sprites[n].x < left + 32768) {
                            sprites[n].x += left - spriteRight - 1;
                        } else {
                            sprites[n].x += right - spriteLeft;
                        }
                    }
                }
            }
            if (fireEvent && gateData[gate * 6 + 5] > 0) {
                runGateEvent(gateData[gate * 6 + 5], gate, state);
            }
        }
    }
}
