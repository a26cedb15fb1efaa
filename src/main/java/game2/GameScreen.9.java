package game2;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int frameCount;
    public static int frameCount2;
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] chunkTypeIEND = "IEND".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static int readPos = 0;
    public static Player audioPlayer;
    public static Object[] cachedObjects;
    public static int clipX;
    public static int cursorX2;
    public static int tick;
    public static int frameDelta2;
    public static int lastToggleTime;
    public static int elapsedMillis;
    public static int averageFrameTime;
    public static boolean[] unlocked = new boolean[20];
    public static boolean statusFlag;
    public static int stageIndex;
    public static int stageTotal;
    public static int animId;
    public static int animStep;
    public static int[] sinTable;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundType;
    public static int[] cooldownTotal;
    public static int stageTimer;
    public static int countdown;
    public static int[] playerState;
    public static int savedHeading;
    public static int arrowsVisible;
    public static int carY;
    public static int angle3;
    public static int power;
    public static boolean headingChosen;
    public static boolean menuKeyEnabled;
    public static int turnStartTime;
    public static int inputMask;
    public static int[] colorBuf;
    public static int particleIndex;
    public static int trackCounter;
    public static boolean[] flags2;
    public static int[] heightMap;
    public static boolean popupActive;
    public static boolean dialogOpen;
    public static int focusIndex;
    public static int clockMillis;
    public static int frameDelta;
    public static int sceneId;
    public static boolean targetMode;
    public static short fadeLevel;
    public static boolean cancelled;
    public static boolean maxLevelForced;

    private static void drawRaceLayer() {
        int cx = (mapHeight * 22 - 22) << 10;
        int sHorizon = 2438196;
        int sMid = 4346729;
        int sGroundFar = 5858857;
        int sGroundNear = 5201190;
        int sy0 = projectY(-cx, 14);
        int sy1 = projectY(cx >> 1, 14);
        int sy2 = projectY(cx, 14);
        int sy3 = projectY(cx, 94);
        drawColumn(0, sy0, 240, sy1 - sy0, sHorizon, sMid,
                12, 1);
        drawColumn(0, sy1, 240, sy2 - sy1, sMid, sGroundFar,
                12, 0);
        drawColumn(0, sy2, 240, sy3 - sy2, sGroundFar, sGroundNear,
                12, 2);
        int roadCx = projectX(((mapWidth * 22) << 9), 16);
        int roadSy = projectY(cx, 16);
        drawRect(cx - 1689600, 9, tick << 6, 567, 20);
        drawBandPass(cx - 1914880, 9, 568, tick << 7, false);
        drawRect(cx, 9, 0, 574, 36);
        drawCell(575, projectX(((mapWidth * 22) << 9), 12),
                projectY(cx, 12), 33, 0);
        drawCell(569, roadCx, roadSy, 36,
                0);
        drawCell(570, roadCx + 97, roadSy,
                36, 0);
        drawCell(569, roadCx, roadSy,
                40, 4);
        drawCell(570, roadCx - 97, roadSy,
                40, 4);
        drawSegment(cx, 18, 0, 573, 36, 3
                << 1);
        drawSegment(cx, 24, 0, 572, 36, 3
                << 1);
        drawSegment(cx, 30, 0, 571, 36, 3
                << 1);
        drawSpriteLine(cx, 44, 59, true);
        drawSpriteLine(cx, 59, 89, false);
        int finishY = projectY(cx, 94) - 21;
        int finishHalf = divScale(mapWidth * 22, 94) << 10;
        drawCell(
                566,
                projectX(finishHalf - ((tick << 6) % (finishHalf + finishHalf)),
                        94), finishY,
                36, 0);
        int n = 0;
        while (n < 2) {
            int spriteId = 564 + ((tick >> 8) + n) % 2;
            int phase = (tick >> 6) + (n << 6);
            drawSpriteAt(
                    (((sinTable[phase % 360] + (sinTable[((phase / 2) + 42) % 360] >> 1))
                            * 22 * 3) >> 3) + ((mapWidth * 22) << 8),
                    (((sinTable[(phase + 90) % 360] + (sinTable[((phase * 2) + 74) % 360] >> 1))
                            * 22 * 3) >> 3) + (cx - 1126400), 14, spriteId,
                    3);
            n++;
        }
    }

    private static void drawGameLayer() {
        int cx = (mapHeight * 22 - 22) << 10;
        if (focusIndex != -1) {
            cx = ((mapHeight * 22) >> 2) - 22 << 10;
        }
        int sLight0 = 3258623;
        int sLight1 = 11724031;
        int sDark0 = 3258623;
        int sDark1 = 11724031;
        int sGroundA = 6930510;
        int sGroundB = 11252276;
        int cxLeft2 = cx;
        int cxHalf = cx - divScale(28672, 22);
        int cxArches = cxHalf - divScale(15872, 20);
        int sy0 = projectY(-cx, 24);
        int sy1 = projectY(cxArches, 24);
        int sy2 = projectY(cx, 24);
        int sy3 = projectY(cx, 104);
        int stripeStride = divScale(44, 20) << 10;
        int left = leftEdge(20);
        int ox = (left - (left % stripeStride)) - stripeStride;
        int sx = projectX(ox, 20);
        while (sx < 240) {
            drawColumn(sx, sy0, 22, sy1 - sy0, sLight0, sLight1,
                    12, 1);
            drawColumn(sx + 22, sy0, 22, sy1 - sy0, sDark0, sDark1,
                    12, 1);
            sx += 44;
        }
        drawColumn(0, sy2, 240, sy3 - sy2, sGroundA, sGroundB,
                12, 2);
        drawRect(cxArches, 16, 0, 783, 36);
        drawRepeated(cxHalf, 18, 0, 2, 36, 2,
                false);
        drawSpriteAt(0, cxArches - cxHalf, 20, 4,
                36);
        drawRepeated(cxLeft2, 24, 0, 0, 36,
                2, false);
        int so = cxLeft2 + divScale(37600, 32);
        drawRepeated(so, 32, 0, 784,
                36, 2, true);
        drawSpriteAt(((mapWidth * 22) << 9) * 600 >> 8, so, 34, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 400 >> 8, so, 35, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 100 >> 8, so, 36, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 20 >> 8, so, 37, 786,
                33);
        drawSpriteAt((mapWidth * 22) << 9, so, 38, 786,
                33);
    }

    private static void drawCurrentScreen() {
        switch (backgroundType) {
            case 1:
                drawGameLayer();
                return;
            case 2:
                drawRaceLayer();
                return;
            case 3:
                drawScenery();
                return;
        }
    }

    private static void clearLevelFlag(int key) {
        menuKeyEnabled = true;
        if (targetMode) {
            if (keyMatches(key, 196616)) {
                setCameraTarget(((playerState[0] * 22) / 16) >> 10 << 10,
                        ((playerState[1] * 22) / 16) >> 10 << 10, false);
                clear();
                targetMode = false;
                return;
            }
            if (menuKeyEnabled && keyMatches(key, 131092)) {
                resetMenuStateForced();
                resetKeyQueue();
            }
            return;
        }
        if (dialogOpen) {
            handleKey(key);
            return;
        }
        if (popupActive) {
            handleKeys(key);
            return;
        }
        switch (sceneId) {
            case 5:
            case 20:
            case 21:
                // fall through
            case 22:
                handleKeys(key);
                return;
            case 10:
                if ((inputMask & 0x1) != 0 && keyMatches(key, 131083)) {
                    selectItem(12);
                }
                if (keyMatches(key, 0x2C)) {
                    if ((inputMask & 0x8) != 0) {
                        selectItem(11);
                    }
                    return;
                }
                if ((inputMask & 0x2) != 0) {
                    if (isKeyHeld(131078)) {
                        angle3 -= 256;
                        wrapHeading();
                    }
                    if (isKeyHeld(131076)) {
                        angle3 += 256;
                        wrapHeading();
                    }
                    savedHeading = angle3;
                    turnStartTime = clockMillis;
                    break;
                }
                break;
            case 11:
                if (keyMatches(key, 0x2C) || keyMatches(key, 131083)) {
                    selectItem(10);
                    return;
                }
                break;
            case 12:
                if ((inputMask & 0x10) != 0) {
                    if (!headingChosen) {
                        if (keyMatches(key, 131074)) {
                            angle3 = 0;
                            headingChosen = true;
                        } else if (keyMatches(key, 131078)) {
                            angle3 = 23040;
                            headingChosen = true;
                        } else if (keyMatches(key, 131072)) {
                            angle3 = 46080;
                            headingChosen = true;
                        } else if (keyMatches(key, 131076)) {
                            angle3 = 69120;
                            headingChosen = true;
                        } else if (keyMatches(key, 107)) {
                            angle3 = 11520;
                            headingChosen = true;
                        } else if (keyMatches(key, 101)) {
                            angle3 = 34560;
                            headingChosen = true;
                        } else if (keyMatches(key, 99)) {
                            angle3 = 57600;
                            headingChosen = true;
                        } else if (keyMatches(key, 105)) {
                            angle3 = 80640;
                            headingChosen = true;
                        }
                    } else if (keyMatches(key, 131074)) {
                        if (angle3 == 69120) {
                            angle3 = 80640;
                        } else if (angle3 == 23040) {
                            angle3 = 11520;
                        }
                    } else if (keyMatches(key, 131078)) {
                        if (angle3 == 46080) {
                            angle3 = 34560;
                        } else if (angle3 == 0) {
                            angle3 = 11520;
                        }
                    } else if (keyMatches(key, 131072)) {
                        if (angle3 == 69120) {
                            angle3 = 57600;
                        } else if (angle3 == 23040) {
                            angle3 = 34560;
                        }
                    } else if (keyMatches(key, 131076)) {
                        if (angle3 == 46080) {
                            angle3 = 57600;
                        } else if (angle3 == 0) {
                            angle3 = 80640;
                        }
                    }
                }
                if (keyMatches(key, 0x2C)) {
                    selectItem(26);
                    return;
                }
                break;
            default:
                if (keyMatches(key, 131083)) {
                    selectItem(10);
                    break;
                }
                break;
            case 27:
                if ((keyMatches(key, 131076) && (fadeLevel & 0x8) != 0)
                        || (keyMatches(key, 131078) && (fadeLevel & 0x10) != 0)
                        || (keyMatches(key, 131072) && (fadeLevel & 0x2) != 0)
                        || (keyMatches(key, 131074) && (fadeLevel & 0x40) != 0)
                        || (keyMatches(key, 99) && (fadeLevel & 0x1) != 0)
                        || (keyMatches(key, 101) && (fadeLevel & 0x4) != 0)
                        || (keyMatches(key, 105) && (fadeLevel & 0x20) != 0)
                        || (keyMatches(key, 107) && (fadeLevel & 0x80) != 0)) {
                    sceneId = 12;
                    clearLevelFlag(key);
                    break;
                }
                break;
            case 29:
                return;
        }
        if (menuKeyEnabled && keyMatches(key, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void wrapHeading() {
        while (angle3 < 0) {
            angle3 += 92160;
        }
        while (angle3 >= 92160) {
            angle3 -= 92160;
        }
    }

    private static void applyKeyMotion() {
        if (sceneId == 10) {
            if ((inputMask & 0x2) != 0) {
                boolean turningRight = isKeyHeld(131076);
                boolean turningLeft = isKeyHeld(131078);
                if (turningRight || turningLeft) {
                    int held = clockMillis - turnStartTime;
                    if (held >= 50) {
                        int delta = frameDelta;
                        if (delta > 100) {
                            delta = 100;
                        }
                        held -= 50;
                        if (held > 1000) {
                            held = 1000;
                        }
                        // Turn rate grows with how long the key has been held.
                        int baseStep = (1 + (179 * held / 1000)) << 8;
                        int step = baseStep * delta / 1000;
                        if (step > 10000) {
                            step = 10000;
                        }
                        if (turningRight) {
                            angle3 += step;
                        } else {
                            angle3 -= step;
                        }
                        wrapHeading();
                        savedHeading = angle3;
                    }
                }
            }
            if ((inputMask & 0x4) != 0) {
                int delta = frameDelta;
                if (delta > 100) {
                    delta = 100;
                }
                if (isKeyHeld(131072) && power < 10240
                        && (power += delta << 3) > 10240) {
                    power = 10240;
                }
                if (isKeyHeld(131074) && power > 3072
                        && (power -= delta << 3) < 3072) {
                    power = 3072;
                }
            }
        }
        if (sceneId == 11) {
            int dx = 0;
            int dy = 0;
            if (isKeyHeld(131078) || isKeyHeld(101) || isKeyHeld(107)) {
                dx = frameDelta2 * 256;
            }
            if (isKeyHeld(131076) || isKeyHeld(99) || isKeyHeld(105)) {
                dx = -frameDelta2 * 256;
            }
            if (isKeyHeld(131072) || isKeyHeld(101) || isKeyHeld(99)) {
                dy = -frameDelta2 * 256;
            }
            if (isKeyHeld(131074) || isKeyHeld(107) || isKeyHeld(105)) {
                dy = frameDelta2 * 256;
            }
            setCameraTarget(arrowsVisible + dx, carY + dy, false);
        }
    }

    private static int speedLevel(int v) {
        if (maxLevelForced) {
            return 7;
        }
        int level = 0;
        int[] thresholds = new int[] { 0, 8, 16, 40, 64, 85, 105, 130 };
        for (int n = 0; n < 8; n++) {
            if (v >= thresholds[n]) {
                level = n;
            }
        }
        return level;
    }

    private static void allocateBuffers() {
        colorBuf = new int[6000];
        for (int n = 0; n < 6000; n++) {
            colorBuf[n] = -1;
        }
        particleIndex = 0;
        heightMap = new int[147];
        flags2 = new boolean[heightMap.length / 7];
    }

    private static void releaseBuffers() {
        colorBuf = null;
        heightMap = null;
        flags2 = null;
    }

    private static void loadTrackTable() {
        trackCounter = 0;
        particleIndex = 0;
        int pos = 0;
        heightMap[pos++] = 2;
        heightMap[pos++] = 3072;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 1;
        heightMap[pos++] = 0;
        heightMap[pos++] = 72;
        heightMap[pos++] = 1;
        heightMap[pos++] = 0;
        heightMap[pos++] = 3072;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 1;
        heightMap[pos++] = -97;
        heightMap[pos++] = 122;
        heightMap[pos++] = 1;
        heightMap[pos++] = 4;
        heightMap[pos++] = 6400;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 60;
        heightMap[pos++] = 36;
        heightMap[pos++] = 1;
        heightMap[pos++] = 433;
        heightMap[pos++] = 4224;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 159;
        heightMap[pos++] = 101;
        heightMap[pos++] = 1;
        heightMap[pos++] = 435;
        heightMap[pos++] = 3328;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 35;
        heightMap[pos++] = 265;
        heightMap[pos++] = 1;
        heightMap[pos++] = 435;
        heightMap[pos++] = 3584;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 65;
        heightMap[pos++] = 280;
        heightMap[pos++] = 1;
        heightMap[pos++] = 435;
        heightMap[pos++] = 3840;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 185;
        heightMap[pos++] = 291;
        heightMap[pos++] = 1;
        heightMap[pos++] = 438;
        heightMap[pos++] = 5248;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 30;
        heightMap[pos++] = 132;
        heightMap[pos++] = 0;
        heightMap[pos++] = 440;
        heightMap[pos++] = 7169;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 8;
        heightMap[pos++] = 198;
        heightMap[pos++] = 0;
        heightMap[pos++] = 436;
        heightMap[pos++] = 5504;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 30;
        heightMap[pos++] = 236;
        heightMap[pos++] = 0;
        heightMap[pos++] = 435;
        heightMap[pos++] = 2176;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 2;
        heightMap[pos++] = 229;
        heightMap[pos++] = 1;
        heightMap[pos++] = 435;
        heightMap[pos++] = 2432;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 205;
        heightMap[pos++] = 274;
        heightMap[pos++] = 1;
        heightMap[pos++] = 434;
        heightMap[pos++] = 2560;
        heightMap[pos++] = 3072;
        heightMap[pos++] = 0;
        heightMap[pos++] = 71;
        heightMap[pos++] = 198;
        heightMap[pos++] = 0;
        heightMap[pos++] = 439;
        heightMap[pos++] = 6656;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 110;
        heightMap[pos++] = 173;
        heightMap[pos++] = 0;
        heightMap[pos++] = 14;
        heightMap[pos++] = 0;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 100;
        heightMap[pos++] = 198;
        heightMap[pos++] = 1;
        heightMap[pos++] = 437;
        heightMap[pos++] = 5888;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 180;
        heightMap[pos++] = 40;
        heightMap[pos++] = 0;
        heightMap[pos++] = 432;
        heightMap[pos++] = 6912;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 147;
        heightMap[pos++] = 169;
        heightMap[pos++] = 1;
        heightMap[pos++] = 9;
        heightMap[pos++] = 4608;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 84;
        heightMap[pos++] = 248;
        heightMap[pos++] = 1;
        heightMap[pos++] = 9;
        heightMap[pos++] = 4864;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 159;
        heightMap[pos++] = 240;
        heightMap[pos++] = 1;
        heightMap[pos++] = 428;
        heightMap[pos++] = 7680;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 112;
        heightMap[pos++] = 301;
        heightMap[pos++] = 0;
        heightMap[pos++] = 429;
        heightMap[pos++] = 7680;
        heightMap[pos++] = 20480;
        heightMap[pos++] = 0;
        heightMap[pos++] = 110;
        heightMap[pos++] = 233;
        heightMap[pos++] = 0;
        for (int n = 0; n < flags2.length; n++) {
            flags2[n] = false;
        }
        flags2[10] = true;
    }

    private static void spawnParticles(int x, int y, int count, int baseLife, int lifeSpread,
            int startTick) {
        for (int n = 0; n < count; n++) {
            int vx = -800 + (nextRandom() % 1600);
            int vy = -800 + (nextRandom() % 1600);
            colorBuf[particleIndex * 6] = x << 10;
            colorBuf[particleIndex * 6 + 1] = y << 10;
            colorBuf[particleIndex * 6 + 2] = vx;
            colorBuf[particleIndex * 6 + 3] = vy;
            colorBuf[particleIndex * 6 + 4] = startTick;
            colorBuf[particleIndex * 6 + 5] = baseLife + (nextRandom() % lifeSpread);
            particleIndex = (1 + particleIndex) % 1000;
        }
    }

    private static void drawTrack(int phase, int progress) {
        int skyTop = 3258623;
        int skyBottom = 12577279;
        int groundTop = 7061581;
        int groundBottom = 11318067;
        if (phase == 1 || phase == 2) {
            int level = progress;
            if (phase == 2) {
                level = 1024;
            }
            if (level < 256) {
                int amount = ((level * 1024) / 256) >> 2;
                skyTop = blendPixel(skyTop, 16777215, amount);
                skyBottom = blendPixel(skyBottom, 16777215, amount);
                groundTop = blendPixel(groundTop, 16777215, amount);
                groundBottom = blendPixel(groundBottom, 16777215, amount);
            } else {
                int amount = ((level - 256) * 768 >> 10) >> 2;
                skyTop = blendPixel(16777215, 13421772, amount);
                skyBottom = blendPixel(16777215, 13421772, amount);
                groundTop = blendPixel(16777215, 13421772, amount);
                groundBottom = blendPixel(16777215, 13421772, amount);
            }
        }
        drawColumn(0, 0, 240, 178, skyTop, skyBottom, 12, 0);
        drawColumn(0, 178, 240, 142, groundTop, groundBottom, 12,
                0);
        int entry = 0;
        while (entry < heightMap.length) {
            if ((phase << 10) + progress >= heightMap[entry + 1]
                    && (phase << 10) + progress < heightMap[entry + 2]
                    || (phase == 0 && heightMap[entry + 6] == 1)) {
                if (heightMap[entry + 3] != 0) {
                    // Tiled row: alternate between two sprites across the screen width.
                    int tile = 0;
                    int x = heightMap[entry + 4];
                    while (x < 240) {
                        drawCell(heightMap[entry] + (tile & 1), x,
                                heightMap[entry + 5],
                                20, 0);
                        tile++;
                        x += getSpriteWidth(heightMap[entry]
                                + ((tile - 1) & 1));
                    }
                } else {
                    int spriteId = heightMap[entry];
                    if (spriteId == 14 && progress != 0
                            && (progress < 256 || phase != 1)
                            && (progress != 1023 || phase != 2)) {
                        spriteId = 13;
                    }
                    int y = heightMap[entry + 5];
                    if (spriteId == 429) {
                        y += 1 + (((sinTable[(tick >> 2) % 360] << 1) >> 16));
                    }
                    drawCell(spriteId, heightMap[entry + 4], y,
                            20, 0);
                    if (cancelled && !flags2[entry / 7]) {
                        int cols = getSpriteWidth(heightMap[entry]) >> 4;
                        int rows = getSpriteHeight(heightMap[entry]) >> 4;
                        int cellW = getSpriteWidth(heightMap[entry]) / (1 + cols);
                        int cellH = getSpriteHeight(heightMap[entry]) / (1 + rows);
                        int py = heightMap[entry + 5] + (cellH >> 1);
                        int row = 0;
                        while (row < 1 + rows) {
                            int px = heightMap[entry + 4] + (cellW >> 1);
                            int col = 0;
                            while (col < 1 + cols) {
                                spawnParticles(
                                        px
                                                + ((nextRandom() % cellW) - (nextRandom() % cellW)),
                                        py
                                                + ((nextRandom() % cellH) - (nextRandom() % cellH)),
                                        25, 250, 1000, tick + (nextRandom() % 250));
                                px += cellW;
                                col++;
                            }
                            py += cellH;
                            row++;
                        }
                        flags2[entry / 7] = true;
                    }
                }
            }
            entry += 7;
        }
    }

}
