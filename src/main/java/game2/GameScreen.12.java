package game2;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int frameCount;
    public static int frameCount2;
    public static boolean[] unlocked;
    public static final byte[] chunkTypeTRNS;
    public static final byte[] chunkTypeIEND;
    public static final byte[] chunkTypeIDAT;
    public static byte[] buffer;
    public static byte[] pixelBuffer;
    public static int scaleFactor;
    public static byte[] backBuffer2;
    public static int readPos;
    public static int bitLen;
    public static int frameDelay;
    public static int drawColor;
    public static int cachedFontIndex;
    public static int cursorX2;
    public static int tick;
    public static int accumulatedTicks;
    public static int frameDelta2;
    public static int level;
    public static int averageFrameTime;
    public static int camY;
    public static byte[] levelData;
    public static int[] levelData2;
    public static String[] labels;
    public static boolean exiting;
    public static Graphics graphics;
    public static boolean flagP;
    public static boolean dirty3;
    public static boolean flagV;
    public static int counterJ;
    public static int titleIndex;
    public static int counterL;
    public static int counterO;
    public static int counterP;
    public static int counterR;
    public static String title;
    public static int counterS;
    public static int levelCount;
    public static int contentHeight;
    public static int counterX;
    public static int counterY;
    public static int counterZ;
    public static int bonus;
    public static int comboCount;
    public static int counterAc;
    public static int counterAd;
    public static boolean flagAdd;
    public static boolean flagAee;
    public static int cash;
    public static String message;
    public static int boxX;
    public static int boxY;
    public static int ammo;
    public static int chain;
    public static int counterAl;
    public static int animId;
    public static int counterAo;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapWidth;
    public static int mapHeight;
    public static int counterAr;
    public static short[] tileFlags;
    public static int counterAs;
    public static int countdown;
    public static int boardTop;
    public static int boardBottom;
    public static int boardLeft;
    public static int boardRight;
    public static int bonusSpin;
    public static int animationTick;
    public static int animationCounter;
    public static int counterAB;
    public static int[] playerState;
    public static int counterAC;
    public static int angle;
    public static int angle2;
    public static int animFrame;
    public static int baseY;
    public static int baseX;
    public static int counterAJ;
    public static int counterAK;
    public static int counterAL;
    public static int counterAM;
    public static int counterAN;
    public static int counterAO;
    public static int counterAP;
    public static int counterAQ;
    public static boolean cameraReady;
    public static int counterAR;
    public static int camPosX;
    public static int camPosY;
    public static int arrowsVisible;
    public static int boardDrawn;
    public static int boundMaxX;
    public static int boundMinY;
    public static int boundMaxY;
    public static int counterBb;
    public static int counterBf;
    public static int angle3;
    public static int counterBD;
    public static int cellX;
    public static int cellY;
    public static int counterBK;
    public static int inputMask;
    public static int[] colorBuf;
    public static boolean[] flags2;
    public static int[] heightMap;
    public static int counterCa;
    public static boolean flagGG;
    public static boolean flagHH;
    public static boolean canBuild;
    public static boolean dialogOpen;
    public static int counterCu;
    public static int counterCv;
    public static boolean flagRR;
    public static int counterCw;
    public static int frameDelta;
    public static int cooldownEnd;
    public static int counterCz;
    public static int sceneId;
    public static int counterCB;
    public static int counterCC;
    public static int counterCD;
    public static int cardSelect;
    public static int counterCF;
    public static int counterCG;
    public static int counterCH;
    public static int bannerX;
    public static int bannerY;
    public static boolean flagTT;
    public static int counterCK;
    public static int counterCL;
    public static int counterCM;
    public static int counterCN;
    public static int counterCO;
    public static int counterCP;
    public static short fadeLevel;
    public static int anchorX;
    public static int anchorY;
    public static int counterCS;
    public static int[] buildingData;
    public static boolean cancelled;
    public static int worldIndex;
    public static int stageIndex;
    public static int counterCV;
    public static int counterCW;
    public static boolean allBuilt;
    public static boolean allAtLeastOne;
    public static boolean allAtLeastTwo;


    private static void setSelection(final int sel) {
        flagRR = false;
        switch (sel) {
            case 0:
            case 1:
                flagRR = true;
                counterBD = 0;
                playerState[0] = 16384 + hash(sel * 2 + 420) % (32768);
                playerState[1] = -65536 - hash(sel * 2 + 999) % (32768);
                setCameraTarget(0, 0, true);
                break;
            case 3:
            case 4:
                flagRR = true;
                counterBD = 10000;
                angle3 = 16640 + hash(sel * 3 + 689) % (5000);
                playerState[0] = 196608;
                playerState[1] = 49152;
            case 2:
                setCameraTarget(563200, 67584, false);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                flagRR = true;
                counterBD = 5500;
                angle3 = 26880;
                playerState[0] = 212992;
                playerState[1] = 212992;
            case 5:
                setCameraTarget(788480, 77 * 4096, false);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                flagRR = true;
                counterBD = 11000;
                angle3 = 67840 + (hash(sel * 38 + 98) % (256 * 5));
                playerState[0] = 40 * 4096;
                playerState[1] = 64 * 4096;
            case 10:
                setCameraTarget(0, 428032, false);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                flagRR = true;
                counterBD = 0;
                playerState[0] = 76 * 4096 + (nextRandom() % (1024));
                playerState[1] = 72 * 4096;
            case 15:
                setCameraTarget(382976, 154 * 4096, false);
                break;
            case 23:
            case 24:
            case 25:
                flagRR = true;
                counterBD = 0;
                playerState[0] = 108 * 4096;
                playerState[1] = 128 * 4096;
            case 22:
                setCameraTarget(675840, 968704, false);
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                flagRR = true;
                counterBD = 7000;
                angle3 = 46080;
                playerState[0] = 16 * 4096;
                playerState[1] = 192 * 4096;

                // intended fallthrough

            case 26:
                setCameraTarget(0, 220 * 4096, false);
                break;
            case 99:
                setMode(100);
                counterCu = sel;
                counterCv = 0;
                return;
            default:
                setCameraTarget(337920, 308 * 4096, false);
                break;
        }
        resetPlayerState();
        angle = nextRandom() % (92160);
        String s = "";
        if (levelData2[sel * 2] != -1) {
            if (counterCu == 35) {
                s += labels[levelData2[sel * 2]] + labels[levelData2[sel * 2 + 1]];
            } else {
                s += "\u00131:" + labels[levelData2[sel * 2]] + "\u00132:" + labels[levelData2[sel * 2 + 1]];
            }
        }
        setTextBox(3 | 10 << 12, s, 0, 0, 240, (sel == 35) ? 10000 : 320, 1, 1, (sel < 24) ? 4 : 8, true);
        counterCu = sel;
        counterCv = 0;
    }


    private static void tickFrame() {
        frameDelta = frameDelta2;
        counterCw += frameDelta;
        counterCv += frameDelta;
        counterCz += frameDelta;
        if (counterCv > 3000 && counterCu < 35) {
            setSelection(counterCu + 1);
        }
        if ((320 * 1 - (320 * counterCv >> 13)) + (1 + bonus) * getFontHeight(3 | 10 << 12) < 0) {
            if (counterCu == 35) {
                setSelection(99);
            }
        }
        while (counterCz > 25) {
            counterCz -= 25;
            if (flagRR) {
                updatePlayer();
                setPairB(playerState[2], playerState[3]);
            }
            updateParticles();
        }
        moveCameraTowardTarget();
        dirty3 = false;
    }


    private static void renderFrame() {
        if (counterCu == 99) {
            drawPageArrows();
            drawHeaderLabels(34, -1);
            return;
        }
        tickFrame();
        drawGameLayer();
        if (flagRR) {
            drawScene(true);
        }
        drawMapTiles(camPosX >> 10, camPosY >> 10);
        if (flagRR) {
            drawScene(false);
        }
        drawParticles();
        if (counterCu == 35) {
            drawColor = 0;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(3 | 10 << 12, 0, 320 - (320 * counterCv >> 13), 0);
        } else {
            drawColor = 0;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(animId, chain, counterAl, counterAo);
        }
    }

    private static void resetAnchorsA() {
        cameraReady = false;
        resetRender();
        counterCu = -1;
        colorBuf = null;
        heightMap = null;
        flags2 = null;
        initSinTables();
        worldIndex = 0;
        stageIndex = 0;
        counterCV = 0;
        buildingData = readInts(4, 0, 1296, null);
        counterAr = -1;
        counterAB = -1;
        tileFlags = readShorts(0, 0, 4 * 142, null);
        counterCG = 0;
        counterCH = 0;
        flagHH = false;
        dialogOpen = false;
        flagTT = false;
        canBuild = false;
        fadeLevel = 0xff;
        loadHighScores();
        flagAee = true;
    }

    private static void computeBuildFlags() {
        allBuilt = true;
        allAtLeastOne = true;
        allAtLeastTwo = true;

        for (int group = 0; group < 3; group++) {
            for (int slot = 0; slot < 5 + (group == 0 ? 1 : 0); slot++) {
                int lvl;
                for (lvl = 0; lvl < buildingData[group * 18 * 6 + slot * 6 * 3 + 1]; lvl++) {
                    byte cell;
                    if ((cell = levelData[4 + group * 6 * 5 + slot * 5 + lvl]) == 0) {
                        allBuilt = false;
                    }
                    if (cell < 2) {
                        allAtLeastOne = false;
                    }
                    if (getHighScore(group, slot, lvl) > buildingData[group * 18 * 6 + slot * 6 * 3 + 3 + lvl * 3 + 2]
                            || (group == 0 && slot == 0)) {
                    } else {
                        allAtLeastTwo = false;
                    }
                }
            }
        }
    }


    private static void initGame2() {
        loadSprites(3);
        configureOption(3);
        playSound(1 + 1);
        playerState = new int[9 + 5];
        initCameraBounds();
        loadOrbitTables();
        loadLevel(-1);
        allocSlots();
        allocParticles();
        exiting = false;
        counterCw = 0;
        frameDelta = 0;
        cooldownEnd = 0;
        counterCu = -1;
        flagGG = false;
        angle3 = 34560;
        counterBD = 13 * 512;
        counterCB = -1;
        counterCC = -1;
        counterAQ = angle3;
        sceneId = 0;
        cardSelect = 0;
        loadScript();
        setCameraTarget(playerState[6], playerState[7], true);
        counterCS = sumCardScores();
        counterCW = counterCV;
        selectItem(1 + 4);
        flagAdd = false;
        clear();
    }


    private static void disposeGame() {
        clearScript();
        freeParticles();
        freeSlots();
        clearCooldowns();
        releaseTables();
        playerState = null;
        releaseSound(1 + 1);
        clearStrings(3);
        unloadSprites(3);
    }

    private static void markChangedSeed() {
        int score = sumCardScores();
        if (speedLevel(counterCS) != speedLevel(score)) {
            cancelled = true;
        }
        exiting = true;
    }

    private static void refreshSeed() {
        markChangedSeed();
    }

    private static void selectItem(int next) {
        resetKeyQueue();
        if (next == 1 + 28) {
            sceneId = next;
            cooldownEnd = accumulatedTicks + 2500;
            return;
        }
        if (next != 1 + 25) {
            counterCz = 0;
            cooldownEnd = 0;
        }
        if (sceneId == 1 + 21) {
            cardSelect = 0 + 1;
        }

        if (next == 1 + 4) {
            initCameraBounds();
            flagHH = false;
            selectItem(1 + 8);

            if (cardSelect == 0) {
                selectItem(1 + 10);
                if (worldIndex == 0 && stageIndex == 0) {
                    return;
                }
                setCameraTarget((playerState[6] * 22 / 16 >> 10) << 10, (playerState[7] * 22 / 16 >> 10) << 10, true);
                counterCL = camPosX >> 10;
                counterCM = camPosY >> 10;
                counterCN = 0;
                counterCO = ((counterCL < (mapWidth * 22 / 2) ? 1 : -1));
                counterCP = ((counterCM < (mapHeight * 22 / 2) ? 1 : -1));
                counterCK = accumulatedTicks;
                flagTT = true;
            }
            return;
        } else if (next == 1 + 8) {
            inputMask = 31;
            resetScriptState();
            updateCooldowns();
            clearParticles();
            if (counterCB != -1) {
                angle3 = counterCB;
                counterBD = counterCC;
                counterCB = -1;
                counterCC = -1;
            }
            counterAQ = angle3;
            angle = 0;
            counterCD = 1;
            counterCF = 0;
            counterBK = 0;
            counterCa = 0;
            cellX = -1;
            cellY = -1;
            flagGG = false;

            playerState[0] = playerState[6];
            playerState[1] = playerState[7] - 1024;
            playerState[2] = sinTable[(angle3 >> 8) % 360] >> 6;
            playerState[3] = cosTable[(angle3 >> 8) % 360] >> 6;
            selectItem(1 + 9);
            return;
        } else if (next == 1 + 9) {
            counterAO = playerState[0];
            counterAP = playerState[1] + 3584;
            if (counterCB != -1) {
                angle3 = counterCB;
                counterBD = counterCC;
                counterCB = -1;
                counterCC = -1;
            }
            counterCG = counterCw;

            bannerX = 120;
            bannerY = 160;
            counterCH = counterCw;
        }

        if (next == 1 + 10) {
            counterCG = counterCw;
        }

        if (next == 12) {
            if (counterCB == -1) {
                counterCB = angle3;
                counterCC = counterBD;
            }
            counterCz = 0;
            resetPlayerState();
            clear();
            adjustOption(100);
            counterCF++;
        }
        if (next == 21) {
            showMessage(labels[7 * 20 + 3], 21 + 1);
            setupPalette(2 + ((nextRandom() >> 1) & (2 + 1)), 4 * 40, (1));
        }
        if (next == 20) {
            initLevel();
            byte tier = 1;
            if (playerState[12] >= counterBf) {
                tier = 2;
            }
            setupPalette(6 + nextRandom() % (2 + 1), 4 * 40, 1);
            if (levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + counterCV] > tier) {
                tier = levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + counterCV];
            }
            levelData[4 + worldIndex * 6 * 5 + stageIndex * 5 + counterCV] = tier;
            saveOptions();
            drawLabel(worldIndex, stageIndex, counterCV, playerState[10]);
            saveHighScores();
        }
        if (next == 22) {
            showMessage(labels[7 * 20 + 5], 4 + 1);
        }
        if (next == 26) {
            showMessage(labels[7 * 20 + 6], 4 + 1);
        }
        if (next == 28) {
            showMessage(labels[7 * 20 + 4], 21 + 1);
            setupPalette(2 + ((nextRandom() >> 1) & (2 + 1)), 4 * 40, (1));
        }
        sceneId = next;
    }


    private static boolean hasPendingText() {
        flagP = true;
        if (flagTT) {
            int dx;
            if (accumulatedTicks - counterCK > 20) {
                dx = (accumulatedTicks - counterCK) / 10;
                counterCK = accumulatedTicks;
                if (counterCN == 0) {
                    counterCL += counterCO * dx;
                    if (counterCO > 0) {
                        if (counterCL >= (boundMaxX >> 10)) {
                            counterCL = (boundMaxX >> 10) - 1;
                            counterCN = (counterCN + 1) & 1;
                            counterCO = -counterCO;
                        }
                    } else {
                        if (counterCL <= (boardDrawn >> 10) - 1) {
                            counterCL = (boardDrawn >> 10);
                            counterCN = (counterCN + 1) & 1;
                            counterCO = -counterCO;
                        }
                    }
                } else {
                    counterCM += counterCP * dx;
                    if (counterCP > 0) {
                        if (counterCM >= (boundMaxY >> 10)) {
                            counterCM = (boundMaxY >> 10) - 1;
                            counterCN = (counterCN + 1) & 1;
                            counterCP = -counterCP;
                        }
                    } else {
                        if (counterCM <= (boundMinY >> 10) - 1) {
                            counterCM = (boundMinY >> 10);
                            counterCN = (counterCN + 1) & 1;
                            counterCP = -counterCP;
                        }
                    }
                }
            }
            frameDelta = frameDelta2;
            counterCw += frameDelta;
            setCameraTarget(counterCL << 10, counterCM << 10, false);
            moveCameraTowardTarget();
            return !exiting;
        }
        if (dialogOpen) {
            updateCounting();
            return !exiting;
        }
        if (flagHH) {
            frameDelta = ((frameDelta2 * 1024) >> 10);
            moveCameraTowardTarget();
            return !exiting;
        }
        if (sceneId == 1 + 26) {
            return !exiting;
        }
        if (sceneId == 1 + 28) {
            if (accumulatedTicks > cooldownEnd) {
                sceneId = 10 + 1 + 1;
            }
            return !exiting;
        }

        frameDelta = ((frameDelta2 * 1024) >> 10);
        counterCw += frameDelta;
        cooldownEnd += frameDelta;

        applyKeyMotion();
        counterCz += frameDelta;
        if (counterCz > 25 * 5) {
            counterCz = 25 * 5;
        }
        while (counterCz >= 25) {
            counterCz -= 25;

            if (sceneId != 1 + 21) {
                runScript(counterBb, -1);
            }
            if (flagHH) {
                flagP = false;
                return !exiting;
            }
            if (sceneId == 10 + 1 + 1) {
                updatePlayer();
                if (flagHH) {
                    flagP = false;
                    return !exiting;
                }
                setPairB(playerState[2], playerState[3]);
                updateParticles();
            }
            if (counterCa + 100 <= playerState[10]) {
                counterCa += 100;
            } else if (counterCa + 10 <= playerState[10]) {
                counterCa += 10;
            } else if (counterCa + 1 <= playerState[10]) {
                counterCa += 1;
            }
        }
        if (counterCa > getHighScore(worldIndex, stageIndex, counterCV)) {
            flagGG = true;
        }

        if (sceneId == 11) {
            // camera target stays unchanged
        } else if (sceneId == 10) {
            playerState[2] = sinTable[(angle3 >> 8) % 360] >> 6;
            playerState[3] = cosTable[(angle3 >> 8) % 360] >> 6;

            int dx = playerState[2] * ((((240 - counterAs) / 2 / 22 - 1) * 22 + 22 / 2) * 3 / 2);
            int dy = playerState[3] * ((((320 - countdown) / 2 / 22 - 2) * 22 + 22 / 2) * 3 / 2);
            if (dx < -(((((240 - counterAs) / 2 / 22 - 1) * 22 + 22 / 2)) << 10)) {
                dx = -(((((240 - counterAs) / 2 / 22 - 1) * 22 + 22 / 2)) << 10);
            } else if (dx > ((((240 - counterAs) / 2 / 22 - 1) * 22 + 22 / 2)) << 10) {
                dx = ((((240 - counterAs) / 2 / 22 - 1) * 22 + 22 / 2)) << 10;
            }
            if (dy < -(((((320 - countdown) / 2 / 22 - 2) * 22 + 22 / 2)) << 10)) {
                dy = -(((((320 - countdown) / 2 / 22 - 2) * 22 + 22 / 2)) << 10);
            } else if (dy > ((((320 - countdown) / 2 / 22 - 2) * 22 + 22 / 2)) << 10) {
                dy = ((((320 - countdown) / 2 / 22 - 2) * 22 + 22 / 2)) << 10;
            }
            anchorX = ((playerState[0] * 22 / 16 >> 10) << 10) + dx;
            anchorY = ((playerState[1] * 22 / 16 >> 10) << 10) + dy;

            setCameraTarget(anchorX, anchorY, false);
        } else {
            if ((playerState[13] & (1 << 2)) == 0) {
                int x = (playerState[0] * 22 / 16 >> 10) << 10;
                int y = (playerState[1] * 22 / 16 >> 10) << 10;
                if (counterBK < 5 * 8) {
                    x = (x * counterBK / (5 * 8)) + anchorX * (5 * 8 - counterBK) / (5 * 8);
                    y = (y * counterBK / (5 * 8)) + anchorY * (5 * 8 - counterBK) / (5 * 8);
                }
                setCameraTarget(x, y, true);
            }
        }
        moveCameraTowardTarget();
        return !exiting;
    }


    private static void paintFrame() {
        setClip(counterAs, countdown, 240 - counterAs, 320 - countdown);
        drawCurrentScreen();
        drawScene(true);
        drawMapTiles(camPosX >> 10, camPosY >> 10);
        if (sceneId != 26 && sceneId != 27) {
            drawSprite(
                    (240 - counterAs) / 2 + (counterAs + ((counterAO * 22 / 16) >> 10) - (camPosX >> 10)),
                    (320 - countdown) / 2 + (countdown + ((counterAP * 22 / 16) >> 10) - (camPosY >> 10)),
                    (counterAQ >> 8),
                    (counterBD - 3072) * 256 / (7 * 1024));
        }
        drawScene(false);
        if (!flagHH && sceneId != 27) {
            drawParticles();
        }

        setClip(0, 0, 240, 320);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF7F0010);

        if (boardTop > 0) {
            graphics.fillRect(0, 0, 240, boardTop);
        }
        if (boardBottom < 320) {
            graphics.fillRect(0, boardBottom, 240, bonusSpin);
        }
        if (boardLeft > 0) {
            graphics.fillRect(0, boardTop, boardLeft, animationTick);
        }
        if (boardRight < 240) {
            graphics.fillRect(boardRight, boardTop, animationCounter, animationTick);
        }
        if (!flagTT) {
            if (dialogOpen) {
                drawGame();
            } else if (flagHH) {
                drawMenu();
            }
            if (flagHH || dialogOpen) {
                // intentionally empty
            } else {
                if (sceneId == 10 + 1 + 1 && counterAK > 0) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
                    drawTextAligned("" + counterAM,
                            (240 - counterAs) / 2 + (counterAs + ((counterAJ * 22 / 16) >> 10) - (camPosX >> 10)),
                            (320 - countdown) / 2 + (countdown + ((counterAK * 22 / 16) >> 10) - (camPosY >> 10)), 17);
                }
                drawHud();
            }
        }
        if (flagHH || dialogOpen) {
            // intentionally empty
        } else {
            if (sceneId == 10) {
                drawHeaderLabels((inputMask & (1 << 3)) != 0 ? 4 * 37 : -1, 4 * 37 + 1);
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
                drawColor = 0;
                if (counterCw - counterCG < 6 * 250) {
                    drawText(4 | 10 << 12, labels[4 * 38 + 1], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
                if (!(worldIndex == 0 && stageIndex == 0) || !(counterCw - counterCG > 6 * 250 && counterCw - counterCH < 17 * 200)) {
                    // intentionally empty
                } else {
                    if (((((counterCw - counterCH) - 17 * 200) / 500) & 1) == 0) {
                        drawDirectionButton(1, bannerX, bannerY - 30);
                        drawDirectionButton(3, bannerX - 30, bannerY);
                        drawDirectionButton(4, bannerX + 30, bannerY);
                        drawDirectionButton(6, bannerX, bannerY + 30);
                    } else {
                        drawDirectionButton(8, bannerX, bannerY);
                    }
                }
            } else if (sceneId == 11) {
                drawHeaderLabels((inputMask & (1 << 3)) != 0 ? 4 * 36 + 3 : -1, 4 * 37 + 1);
                if (counterCw - counterCG < 6 * 250) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
                    drawColor = 0;
                    drawText(4 | 10 << 12, labels[4 * 38 + 2], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
            } else if (sceneId == 27 && (((accumulatedTicks / 500) & 1) == 0)) {
                int x = (240 - counterAs) / 2 + (counterAs + ((playerState[0] * 22 / 16) >> 10) - (camPosX >> 10)) - 40;
                int y = (320 - countdown) / 2 + (countdown + ((playerState[1] * 22 / 16) >> 10) - (camPosY >> 10)) - 40;
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
                drawColor = 0;
                if ((fadeLevel & (1 << 0)) != 0) {
                    drawDirectionButton(0, x, y);
                }
                if ((fadeLevel & (1 << 1)) != 0) {
                    drawDirectionButton(1, x + 40, y);
                }
                if ((fadeLevel & (1 << 2)) != 0) {
                    drawDirectionButton(2, x + 40 * 2, y);
                }
                if ((fadeLevel & (1 << 4)) != 0) {
                    drawDirectionButton(4, x + 40 * 2, y + 40);
                }
                if ((fadeLevel & (1 << 7)) != 0) {
                    drawDirectionButton(7, x + 40 * 2, y + 40 * 2);
                }
                if ((fadeLevel & (1 << 6)) != 0) {
                    drawDirectionButton(6, x + 40, y + 40 * 2);
                }
                if ((fadeLevel & (1 << 5)) != 0) {
                    drawDirectionButton(5, x, y + 40 * 2);
                }
                if ((fadeLevel & (1 << 3)) != 0) {
                    drawDirectionButton(3, x, y + 40);
                }
            } else {
                drawHeaderLabels(-1, -1);
            }
        }
        if (flagTT) {
            drawHeaderLabels(4 * 38, 4 * 37 + 1);
        }
    }

    private static int blendPixel(final int colorA, final int colorB, final int alpha) {
        return ((((colorA & 0x00ff00ff) * (256 - alpha) + (colorB & 0x00ff00ff) * alpha) & 0xff00ff00)
                | (((colorA & 0x0000ff00) * (256 - alpha) + (colorB & 0x0000ff00) * alpha) & 0x00ff0000)) >> (8);
    }


    static {
        chunkTypeTRNS = "tRNS".getBytes();
        chunkTypeIEND = "IEND".getBytes();
        chunkTypeIDAT = "IDAT".getBytes();
        buffer = new byte[256 * 16];
        pixelBuffer = new byte[17431];
        backBuffer2 = new byte[17431];
        bitLen = 0;
        readPos = 0;
        frameDelay = 100;
        cachedFontIndex = -1;
        labels = new String[284];
        unlocked = new boolean[20];
    }

}
