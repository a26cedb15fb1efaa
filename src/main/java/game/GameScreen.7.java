package game;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static final byte[] PNG_IHDR = "IHDR".getBytes();
    public static final byte[] PNG_PLTE = "PLTE".getBytes();
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] resourceBuffer = new byte[11649];
    public static int frameCount;
    public static int menuIndex = 0;
    public static int menuScroll = 0;
    public static int volume = 100;
    public static int menuCount;
    public static int pendingScreen = -1;
    public static int previousScreen = -1;
    public static int screenState;
    public static int screenTimer;
    public static int keyState;
    public static int keyPressedState;
    public static int lastKey;
    public static int textScroll;
    public static int[] menuItems;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static byte gameMode;
    public static int score;
    public static int lives = 0;
    public static int bestScore;
    public static int gameState;
    public static int stateTimer;
    public static int hudTimer;
    public static int messageTimer;
    public static int messageId;
    public static int pauseTimer;
    public static short[][] chunks;
    public static int spriteCount;
    public static Sprite[] sprites;
    public static int pendingItemCount;
    public static int[] itemData;
    public static int gateCount;
    public static int[] gateData;
    public static int gimmickCount;
    public static short[] gimmick;
    public static int collectibleCount;
    public static int[] itemStates;
    public static int obstacleDataCount;
    public static int enemyCount;
    public static int trapDataCount;
    public static int platformCount;
    public static int targetCount;
    public static int respawnCount;
    public static int[] respawnPoints;
    public static int bossWarpCount;
    public static int[] warps;
    public static short keyLeft;
    public static short bombCooldown;
    public static short dragX;
    public static short dragY;
    public static int stage;
    public static int roomIndex;
    public static byte[] tileMap;
    public static boolean[] blocked;
    public static boolean[] blockMap;
    public static int[] spriteData;
    public static int[] savedPlayerData;
    public static int width;
    public static int height;
    public static int currentLevel;
    public static int enemyStart;
    public static int trapStart;
    public static int trapEnd;
    public static int platformStart;
    public static int obstacleStart;
    public static int obstacleEnd;
    public static int collectibleStart;
    public static int targetStart;
    public static int[] collisionMap;
    public static int targetMask;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean allTargetsOn;
    public static boolean restorePlayer;
    public static int viewX;
    public static int viewY;
    public static int flashStart;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int collectedSlot;
    public static int altFlashStart;
    public static int altCameraTargetX;
    public static int altCameraTargetY;
    public static int altFocusSpriteId;
    public static int[] stats;
    public static int gameTime;
    public static byte[] levelOffsets;
    public static int[] levelSaveData;

    private static void loadLevel(byte[] data) {
        currentLevel = (data[0] & 0xFF) << 8 | data[1];
        if ((currentLevel >= 0)) {
            buildTileIndex(currentLevel);
        }
        int pos = 2;
        pos++;

        width = data[2] & 0xFF;
        pos++;
        height = data[3] & 0xFF;
        tileMap = new byte[width * height];
        for (int i = tileMap.length - 1; i >= 0; i--) {
            tileMap[i] = (byte) (0);
        }
        blockMap = new boolean[(width + 1) * height * 2];
        for (int i = blockMap.length - 1; i >= 0; i--) {
            blockMap[i] = (false);
        }
        blocked = new boolean[width * height * 4];
        for (int i = blocked.length - 1; i >= 0; i--) {
            blocked[i] = (false);
        }

        gimmickCount = 112;
        targetCount = 0;

        int x, y;
        int i;
        int event_index;

        // The tile grid starting at offset 4 is scanned three times.
        trapStart = spriteCount;

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int type;
                if ((type = data[pos++] & 0xFF) >= 36 && type <= 41) {
                    int idx = addObject(1376259, x * 65536 + 32768, (y + 1) * 65536 - 1, 54000, 54000, -1);
                    sprites[idx].slot = type - 36;
                }
            }
        }

        trapEnd = spriteCount - 1;

        int targetPos = 4;
        targetMask = levelSaveData[(levelOffsets[stage * 2] + roomIndex) * 2];
        int mask = targetMask;
        targetStart = spriteCount;
        stats[4] = 0;

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int type;
                if ((type = data[targetPos++] & 0xFF) == 42) {
                    int idx = addObject(2621447, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
                    sprites[idx].slot = targetCount;
                    // A set bit in the room's saved mask marks the target as already hit
                    if ((mask & 1) != 0) {
                        sprites[idx].active = false;
                        sprites[idx].timer = gameTime - 3100;
                        stats[4]++;
                    }
                    targetCount++;
                    mask >>= 1;
                }
            }
        }

        boolean allOn = false;
        if (stats[4] == targetCount) {
            allOn = true;
        }
        allTargetsOn = allOn;

        event_index = 4;

        obstacleStart = spriteCount;
        int cell = 0;

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                int type = data[event_index++] & 0xFF;

                if (type == 0) {
                    tileMap[cell] = (byte) (0x4);
                } else if (type >= 1 && type <= 5) {
                    tileMap[cell] = (byte) (0x1 + (type - 1));
                } else if (type >= 6 && type <= 11) {
                    tileMap[cell] = (byte) (0x20 + (type - 6));

                    blockMap[y * 2 * (width + 1) + x] = !blockMap[y * 2 * (width + 1) + x];
                    blockMap[y * 2 * (width + 1) + x + 1] = !blockMap[y * 2 * (width + 1) + x + 1];

                    if (y > 0) {
                        blocked[((y * 4) - 1) * width + x] = true;
                    }
                    blocked[((y * 4) + 2) * width + x] = true;
                } else if (type >= 12 && type <= 17) {
                    tileMap[cell] = (byte) (0x10 + (type - 12));

                    blockMap[y * 2 * (width + 1) + x] = !blockMap[y * 2 * (width + 1) + x];
                    blockMap[y * 2 * (width + 1) + x + 1] = !blockMap[y * 2 * (width + 1) + x + 1];

                    blockMap[(y * 2 + 1) * (width + 1) + x] = !blockMap[(y * 2 + 1) * (width + 1) + x];
                    blockMap[(y * 2 + 1) * (width + 1) + x + 1] = !blockMap[(y * 2 + 1) * (width + 1) + x + 1];

                    if (y > 0) {
                        blocked[((y * 4) - 1) * width + x] = true;
                    }
                    if (y < height - 1) {
                        blocked[((y * 4) + 4) * width + x] = true;
                    }
                } else if (type >= 18 && type <= 23) {
                    tileMap[cell] = (byte) (0x30 + (type - 18));

                    if (y > 0) {
                        blocked[((y * 4) - 1) * width + x] = true;
                    }
                } else if (type >= 24 && type <= 29) {
                    tileMap[cell] = (byte) (0x50 + (type - 24));
                } else if (type >= 30 && type <= 33) {
                    tileMap[cell] = (byte) (0x40 + (type - 30));
                } else if (type >= 34 && type <= 35) {
                    tileMap[cell] = (byte) (0x40 + (type - 30));

                    if (y > 0) {
                        blocked[((y * 4) - 1) * width + x] = true;
                    }
                } else if (type >= 73 && type <= 87) {
                    tileMap[cell] = (byte) (0x60 + (type - 73));
                } else if (type >= 103 && type <= 118) {
                    tileMap[cell] = (byte) (0x70 + (type - 103));

                    if ((tileMap[cell] & 0xFF) > gimmickCount) {
                        gimmickCount = tileMap[cell] & 0xFF;
                    }
                } else if (type >= 88 && type <= 102) {
                    int idx = addObject(2621446, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
                    sprites[idx].slot = type - 88;
                } else if (type >= 43 && type <= 72) {
                    if ((((type - 43) & 1) == 1)) {
                        tileMap[cell] = (byte) (0xb0 + (type - 43) / 2);

                        setWallEdge(x, y, 1);
                    } else {
                        tileMap[cell] = (byte) (0xa0 + (type - 43) / 2);

                        setWallFlags(x, y, 1);
                    }

                }

                cell++;
            }
        }

        stats[5] = targetCount;

        obstacleEnd = spriteCount - 1;

        gimmickCount -= 111;

        gimmick = new short[gimmickCount];
        for (i = 0; i < gimmickCount; i++) {
            gimmick[i] = (short) (0);
        }

        buildRegions();

        // Player start position
        byte startX = data[event_index++];
        byte startY = data[event_index++];

        byte startAction = data[event_index++];

        int player = addObject(1376257, startX * 65536 + 32768, (startY + 1) * 65536 - 1, 60000, 60000, -1);
        sprites[player].velocityY = -15000;

        if (restorePlayer) {
            int p = 0;
            Sprite sprite = sprites[player];
            sprite.sizeX = (savedPlayerData[p++] << 16) / 10 - 2;
            sprite.sizeY = (savedPlayerData[p++] << 16) / 10 - 2;
            sprite.halfSizeX = sprite.sizeX >> 1;
            sprite.halfSizeY = sprite.sizeY >> 1;

            for (i = 0; i < 9; i++) {
                sprite.animSeqA[i] = savedPlayerData[p++];
                sprite.animSeqB[i] = savedPlayerData[p++];
            }

            for (i = 0; i < 6; i++) {
                sprite.stateVals[i] = savedPlayerData[p++];
            }
        } else {
            applySpriteData(player, startAction);
        }

        keyLeft = 0;
        bombCooldown = 0;
        dragX = 0;
        dragY = 0;

        if (roomIndex == 0 && checkpointX >= 0) {
            sprites[player].posX = checkpointX;
            sprites[player].posY = checkpointY;

            checkpointY = -1;
            checkpointX = -1;
        }

        gateCount = data[event_index++];
        gateData = new int[6 * gateCount];

        for (i = 0; i < gateCount; i++) {
            byte x2, y2, length, action;

            x2 = data[event_index++];
            y2 = data[event_index++];
            length = data[event_index++];
            action = data[event_index++];

            gateData[6 * i] = x2;
            gateData[6 * i + 1] = y2;
            gateData[6 * i + 2] = length;
            gateData[6 * i + 4] = -1;
            gateData[6 * i + 5] = 0;

            applySpriteData(i, action);

            for (int j = 0; j < length; j++) {
                tileMap[(y2 + j) * width + x2] = (byte) (0x90 + i);
            }

            gateData[6 * i + 3] = 0;
            setWallFlags(i, 1, 0);
            gateData[6 * i + 3] = 2;
        }

        respawnCount = data[event_index++];
        respawnPoints = new int[2 * respawnCount];

        for (i = 0; i < respawnCount; i++) {
            byte x2, y2;

            x2 = data[event_index++];
            y2 = data[event_index++];

            respawnPoints[2 * i] = (x2 + 1) * 65536;
            respawnPoints[2 * i + 1] = (y2 + 1) * 65536 - 1;
        }

        platformStart = spriteCount;
        platformCount = data[event_index++];

        for (i = 0; i < platformCount; i++) {
            byte x2, y2, w, x3, y3, action;
            int period;

            x2 = data[event_index++];
            y2 = data[event_index++];
            w = data[event_index++];
            x3 = data[event_index++];
            y3 = data[event_index++];
            period = data[event_index++] & 0xFF;
            action = data[event_index++];

            int idx = addObject(4325380, x2 * 65536 + w * 32768, y2 * 65536 + 16, w * 65536 - 2, 16, -1);
            applySpriteData(idx, action);

            sprites[idx].startX = sprites[idx].posX;
            sprites[idx].startY = sprites[idx].posY;
            sprites[idx].endX = sprites[idx].startX + (x3 - x2) * 65536;
            sprites[idx].endY = sprites[idx].startY + (y3 - y2) * 65536;

            if (period > 0) {
                sprites[idx].velocityX = (x3 - x2) * 65536 * 30 / (period * 100);
                sprites[idx].velocityY = (y3 - y2) * 65536 * 30 / (period * 100);
            } else {
                sprites[idx].velocityX = 0;
                sprites[idx].velocityY = 0;
            }

            sprites[idx].slot = i;
            sprites[idx].motionMode = period > 0 ? 3 : 0;
        }

        collectibleStart = spriteCount;
        collectibleCount = data[event_index++];
        itemStates = new int[2 * collectibleCount];

        for (i = 0; i < collectibleCount; i++) {
            itemStates[2 * i] = 0;
            itemStates[2 * i + 1] = -1;

            byte x2, y2, action;

            x2 = data[event_index++];
            y2 = data[event_index++];
            action = data[event_index++];

            int idx = addObject(2621445, x2 * 65536 + 32768, (y2 + 1) * 65536 - 1, 65534, 65534, -1);
            sprites[idx].slot = i;
            applySpriteData(idx, action);
        }

        pendingItemCount = data[event_index++];
        itemData = new int[5 * pendingItemCount];

        for (i = 0; i < pendingItemCount; i++) {
            int x2, y2, w;

            x2 = data[event_index++];
            y2 = data[event_index++];
            w = data[event_index++];

            tileMap[y2 * width + x2] = (byte) (0x80 + i);

            itemData[5 * i] = x2;
            itemData[5 * i + 1] = y2;
            itemData[5 * i + 2] = 0;
            itemData[5 * i + 3] = -1;
            itemData[5 * i + 4] = 0;

            applySpriteData(i, w);
        }

        enemyCount = data[event_index++];
        enemyStart = spriteCount;

        for (i = 0; i < enemyCount; i++) {
            byte x2, y2, action, moveType;

            x2 = data[event_index++];
            y2 = data[event_index++];
            action = data[event_index++];
            moveType = data[event_index++];

            int idx = addObject(1376258, x2 * 65536 + 32768, (y2 + 1) * 65536 - 1, 60000, 60000, -1);
            applySpriteData(idx, action);
            sprites[idx].slot = i;

            int vertices = data[event_index++] + 1;

            sprites[idx].pathLength = vertices;
            sprites[idx].pathPoints = new int[2 * vertices];

            sprites[idx].pathPoints[0] = x2;
            sprites[idx].pathPoints[1] = y2;

            for (int j = 1; j < vertices; j++) {
                byte vx = data[event_index++];
                byte vy = data[event_index++];

                sprites[idx].pathPoints[2 * j] = vx;
                sprites[idx].pathPoints[2 * j + 1] = vy;
            }

            setSpriteType(sprites[idx], moveType);

            sprites[idx].speedA = moveType;
            sprites[idx].speedB = moveType;

            sprites[idx].localData = new int[16];

            sprites[idx].ownerIndex = -1;
        }

        obstacleDataCount = data[event_index++];

        for (i = 0; i < obstacleDataCount; i++) {
            byte w;
            int j;

            w = data[event_index++];

            for (j = 0; j < spriteCount; j++) {
                if ((sprites[j].type == 2621446) && (sprites[j].slot == i)) {
                    applySpriteData(j, w);
                }
            }
        }
        trapDataCount = data[event_index++];

        for (i = 0; i < trapDataCount; i++) {
            byte w;
            int j;

            w = data[event_index++];

            for (j = 0; j < spriteCount; j++) {
                if ((sprites[j].type == 1376259) && (sprites[j].slot == i)) {
                    applySpriteData(j, w);
                }
            }
        }

        bossWarpCount = data[event_index++];
        warps = new int[5 * bossWarpCount];

        for (i = 0; i < bossWarpCount; i++) {
            byte x2, y2, id;

            x2 = data[event_index++];
            y2 = data[event_index++];
            id = data[event_index++];

            warps[5 * i] = x2;
            warps[5 * i + 1] = y2;
            warps[5 * i + 2] = 1;
            warps[5 * i + 3] = -1;
            warps[5 * i + 4] = 0;

            applySpriteData(i, id);

            int tile = warps[5 * i + 3];
            if (currentLevel >= 0 && tile >= 0) {
                chunks[currentLevel >>> 11][tile] &= 0xBFFF;
            }
        }

        byte w = data[event_index];

        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 2621447) {

                applySpriteData(i, w);
            }
        }
    }

    private static void applySpriteData(int i, int type) {
        if (type < 0) {
            return;
        }

        // spriteData[type] is the offset of the record; its first value selects the layout
        int ofs = spriteData[type];
        int kind;

        switch (kind = spriteData[ofs++]) {
            case 0:
            case 1: {
                (sprites[i].sizeX) = (spriteData[ofs++] << 16) / 10 - 128;
                (sprites[i].sizeY) = (spriteData[ofs++] << 16) / 10 - 128;
                (sprites[i].halfSizeX) = (sprites[i].sizeX) >> 1;
                (sprites[i].halfSizeY) = (sprites[i].sizeY) >> 1;

                if (kind == 1) {
                    (sprites[i].ctrlA) = spriteData[ofs++];
                    (sprites[i].ctrlB) = spriteData[ofs++];
                    (sprites[i].ctrlC) = spriteData[ofs++];
                    (sprites[i].ctrlD) = spriteData[ofs++];
                }

                for (int j = 0; j < 9; j++) {
                    ((sprites[i].animSeqA)[j]) = spriteData[ofs++];
                    ((sprites[i].animSeqB)[j]) = spriteData[ofs++];
                }

                for (int j = 0; j < 6; j++) {
                    (sprites[i].stateVals)[j] = spriteData[ofs++];
                }

                if (kind == 1) {
                    for (int j = 0; j < 10; j++) {
                        (sprites[i].pathData)[j] = spriteData[ofs++];
                    }
                    (sprites[i].pathSpeed) = ((sprites[i].pathData)[2] << 16) / 10;

                    (sprites[i].pathData)[9] = (sprites[i].pathData)[9] * 100;
                }
                break;
            }

            case 2: {
                (sprites[i].sizeX) = (spriteData[ofs++] << 16) / 10 - 128;
                (sprites[i].sizeY) = (spriteData[ofs++] << 16) / 10 - 128;
                sprites[i].flags = spriteData[ofs];
                break;
            }

            case 3: {
                itemData[5 * i + 3] = spriteData[ofs];
                break;
            }

            // type warp
            case 4: {
                warps[5 * i + 2] |= (spriteData[ofs] < 0 ? 1 : 0) << 1;
                (warps[5 * i + 3]) = spriteData[ofs] & 0x7FFFFFFF;

                break;
            }

            case 5:
            case 6:
            case 7: {
                sprites[i].flags = spriteData[ofs];
                break;
            }
            case 8: {
                (gateData[6 * i + 4]) = spriteData[ofs];
                break;
            }
            case 9: {
                sprites[i].flags = spriteData[ofs];
                itemStates[(sprites[i].slot) * 2 + 1] = (sprites[i].flags);
                break;
            }
            default:
                break;
        }
    }

    private static void sortSprites() {
        // Insertion sort on the low 16 bits of the type, so each group is contiguous
        for (int i = 1; i < spriteCount; i++) {
            int j = i - 1;
            Sprite sprite = sprites[i];
            for (; j >= 0 && (sprites[j].type & 0xFFFF) > (sprite.type & 0xFFFF); j--) {
                sprites[j + 1] = sprites[j];
            }
            sprites[j + 1] = sprite;
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].index = i;
        }
        int i = 1;
        enemyStart = 1;
        for (; i < spriteCount && sprites[i].type == 1376258; i++) {}
        trapStart = i;
        for (; i < spriteCount && sprites[i].type == 1376259; i++) {}
        trapEnd = i - 1;
        platformStart = i;
        for (; i < spriteCount && sprites[i].type == 4325380; i++) {}
        collectibleStart = i;
        for (; i < spriteCount && sprites[i].type == 2621445; i++) {}
        obstacleStart = i;
        for (; i < spriteCount && sprites[i].type == 2621446; i++) {}
        obstacleEnd = i - 1;
        targetStart = i;
    }

    private static void markConflict(int a, int b) {
        collisionMap[a * spriteCount + b] = collisionMap[b * spriteCount + a] = (gameTime + 5 * 60);
    }

    private static boolean isConflicting(int a, int b) {
        boolean result = false;

        if (collisionMap[a * spriteCount + b] >= gameTime || sprites[a].targetIndex == b || sprites[b].targetIndex == a) {
            result = true;
        }

        return result;
    }

    private static void panToSprite(Sprite sprite) {
        itemStates[(sprite.slot) * 2] = 1;
        sprite.active = (false);

        stopSlotWith(0, sprite.slot);

        flashStart = gameTime;

        int x, y;

        x = (viewX * 28 >> 16) - 120;
        y = (viewY * 28 >> 16) - 160;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + 240 > width * 28) {
            x = width * 28 - 240;
        }
        if (y + 320 > height * 28) {
            y = height * 28 - 320;
        }

        cameraTargetX = ((sprite.posX + sprite.halfSizeX) * 28 >> 16) - x;
        cameraTargetY = ((sprite.posY - sprite.halfSizeY) * 28 >> 16) - y;

        collectedSlot = sprite.slot;
    }

    private static void panToSpriteMirrored(Sprite sprite) {
        (sprite.active) = (false);

        stopSlotWith(1, 0x600 | sprite.slot);

        altFlashStart = gameTime;

        int x, y;

        x = (viewX * 28 >> 16) - 120;
        y = (viewY * 28 >> 16) - 160;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + 240 > width * 28) {
            x = width * 28 - 240;
        }
        if (y + 320 > height * 28) {
            y = height * 28 - 320;
        }

        (altCameraTargetX) = ((sprite.posX - sprite.halfSizeX) * 28 >> 16) - x;
        (altCameraTargetY) = ((sprite.posY - sprite.halfSizeY) * 28 >> 16) - y;

        altFocusSpriteId = sprite.slot;
    }


}
