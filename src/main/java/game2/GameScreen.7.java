package game2;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17431];
    public static byte[] imageBufferCopy = new byte[17431];
    public static int stateIndex = 0;
    public static int scalePercent = 100;
    public static int selectedIndex = -1;
    public static int pendingIndex = -1;
    public static int prevTick;
    public static int tick;
    public static int tickDelta;
    public static boolean paused;
    public static int gameMode;
    public static boolean loaded;
    public static boolean needsRepaint;
    public static String[] texts = new String[284];
    public static boolean[] switches = new boolean[111];
    public static boolean[] settings = new boolean[20];
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static DataInputStream dataStream;
    public static boolean inMenu;
    public static boolean inGame;
    public static boolean inputLocked;
    public static boolean redrawAll;
    public static int menuIndex;
    public static int menuCount;
    public static short[] valueTable = new short[250];
    public static int rangeStart;
    public static int rangeEnd;
    public static int spanWidth;
    public static int counterAc;
    public static int counterAd;
    public static int counterAe;
    public static int spanHeight;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int borderSize;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapHeight;
    public static short[] tileFlags;
    public static short[] collisionMap;
    public static int[] cooldownEnd2;
    public static int counterAs;
    public static int countdown;
    public static int[] playerState;
    public static int angle;
    public static int angle2;
    public static int camPosX;
    public static int camPosY;
    public static int[] entityData;
    public static int counterBc;
    public static int counterBd;
    public static int counterBe;
    public static int bonusEnabled;
    // 220 particles of 8 ints each: x, y, vx, vy, type, timer, gravity mode, frame
    public static int[] particles;
    public static int counterBh;
    public static boolean flagAA;
    public static boolean flagAB;
    public static int counterBi;
    public static int counterBj;
    public static int dirX;
    public static int dirY;
    public static int counterBm;
    public static int counterBn;
    public static int counterBo;
    public static int counterBp;
    public static int counterBq;
    public static int counterBr;
    public static int counterBs;
    public static int counterBt;
    public static int counterBu;
    public static int counterBv;
    public static int counterBw;
    public static int counterBx;
    public static short[] activeSlots;
    public static int counterBy;
    public static int counterBz;
    public static int counterBA;
    public static int counterBB;
    public static int angle3;
    public static int counterBD;
    public static boolean flagCC;
    public static int boost;
    public static int bounceCount;
    public static int counterBG;
    public static int counterBH;
    public static int cellX;
    public static int cellY;
    public static short[] neighborFlags;
    public static int counterBK;
    public static boolean flagDD;
    public static int counterBL;
    public static int inputMask;
    public static int counterBX;
    public static int counterCu;
    public static int counterCw;

    private static boolean testCondition(int left, int right, int mode) {
        if (mode == -11 && left == right) {
            return true;
        }
        if (mode == -12 && left != right) {
            return true;
        }
        if (mode == -14 && left > right) {
            return true;
        }
        if (mode == -13 && left < right) {
            return true;
        }
        return false;
    }

    private static int decodeSpriteRef(int spec) {
        if (spec == -1) {
            return counterBd;
        }
        if ((spec & 0x4000000) != 0) {
            return spec - 67108864;
        }
        return -1;
    }

    private static int decodeTileRef(int spec) {
        if (spec == -2) {
            return counterBe;
        }
        if ((spec & 0x8000000) != 0) {
            return spec - 134217728;
        }
        return -1;
    }

    private static int getAnimatedTile(int entityIndex) {
        int tileIndex = entityData[(entityIndex * 10) + 5];
        int baseTileIndex = tileIndex << 2;
        int mode = entityData[(entityIndex * 10) + 6] >> 24;

        if (mode == 0) {
            return tileFlags[baseTileIndex];
        }

        int frameCount = tileFlags[baseTileIndex + 1] & 0xff;
        int delay = tileFlags[baseTileIndex + 2];
        int frame = 0;

        if (frameCount > 1) {
            int elapsed = counterCw - (entityData[(entityIndex * 10) + 6] & 0xffffff);
            frame = (elapsed / delay) + 1;
        }
        if (mode == 1) {
            if (frame >= frameCount) {
                frame = 0;
            }
        } else if (mode == 2) {
            if (frame >= frameCount) {
                frame = frameCount - 1;
            }
        } else if (mode == 3) {
            if (frameCount != 0) {
                frame %= frameCount;
            }
        } else if (mode == 4) {
            if (frameCount < 3) {
                if (frameCount > 0) {
                    frame %= frameCount;
                }
            } else {
                frame %= (frameCount - 1) * 2;
                if (frame >= frameCount) {
                    frame = (frameCount * 2) - 2 - frame;
                }
            }
        } else if (mode == 5) {
            frame = (frameCount - frame) + 1;
            if (frame < 0) {
                frame = 0;
            }
        }
        return tileFlags[baseTileIndex] + frame;
    }

    private static void allocParticles() {
        particles = new int[1760];
        clearParticles();
    }

    private static void freeParticles() {
        particles = null;
    }

    private static void clearParticles() {
        for (int i = 0; i < 1760; i++) {
            particles[i] = 0;
        }
        counterBh = 0;
    }

    private static void updateParticles() {
        for (int i = 0; i < 220; i++) {
            if (particles[(i * 8) + 4] > 0) {
                particles[i * 8] += particles[(i * 8) + 2];
                particles[(i * 8) + 1] += particles[(i * 8) + 3];
                if (particles[(i * 8) + 6] != 0) {
                    if (particles[(i * 8) + 6] == 1 && isBlocked(particles[i * 8], particles[(i * 8) + 1])) {
                        int bounce = -particles[(i * 8) + 3] >> 1;
                        if (-counterBr < bounce) {
                            bounce = -counterBr;
                        }
                        particles[(i * 8) + 3] = bounce;
                        if (particles[(i * 8) + 4] == 2 && particles[(i * 8) + 5] < 450) {
                            particles[(i * 8) + 5] = 0;
                        }
                    }
                    particles[(i * 8) + 3] += counterBr;
                }
                particles[(i * 8) + 5]--;
                if (particles[(i * 8) + 5] < 0) {
                    particles[(i * 8) + 4] = 0;
                }
            }
        }
    }

    private static void spawnParticle(int x, int y, int vx, int vy, int type, int timer, int flag, int frame) {
        particles[(counterBh * 8)] = x;
        particles[(counterBh * 8) + 1] = y;
        particles[(counterBh * 8) + 2] = vx;
        particles[(counterBh * 8) + 3] = vy;
        particles[(counterBh * 8) + 4] = type;
        particles[(counterBh * 8) + 5] = timer;
        particles[(counterBh * 8) + 6] = flag;
        particles[(counterBh * 8) + 7] = frame;
        counterBh = (counterBh + 1) % 220;
    }

    private static void spawnDust(int x, int y) {
        for (int i = 0; i < 3; i++) {
            spawnParticle(
                    x - 4096 + (nextRandom() & 8191),
                    y - 4096 + (nextRandom() & 8191),
                    -63 + (nextRandom() & 127),
                    -127 - (nextRandom() & 255),
                    1,
                    30 + (nextRandom() & 31),
                    0,
                    0);
        }
    }

    private static void spawnSparks(int x, int y) {
        for (int i = 0; i < 3; i++) {
            spawnParticle(
                    x - 4096 + (nextRandom() & 8191),
                    y - 4096 + (nextRandom() & 8191),
                    -63 + (nextRandom() & 127),
                    -127 - (nextRandom() & 255),
                    1,
                    10 + (nextRandom() & 31),
                    0,
                    0);
        }
    }

    private static void drawBox(int x, int y, int vx, int vy) {
        for (int i = 0; i < 4; i++) {
            spawnParticle(
                    x + ((i * vx) << 3) - 2048 + (nextRandom() & 4095),
                    y + ((i * vy) << 3) - 2048 + (nextRandom() & 4095),
                    vx,
                    vy,
                    3,
                    50 - (((3 - i) * 50) / 5),
                    0,
                    0);
        }
    }

    private static void drawParticles() {
        for (int i = 0; i < 220; i++) {
            if (particles[(i * 8) + 4] > 0) {
                int screenX = ((240 - counterAs) / 2) + (counterAs + (((particles[(i * 8)] * 22) / 16) >> 10) - (camPosX >> 10));
                int screenY = ((320 - countdown) / 2) + (countdown + (((particles[(i * 8) + 1] * 22) / 16) >> 10) - (camPosY >> 10));

                switch (particles[(i * 8) + 4]) {
                case 1:
                    drawCell(12, screenX, screenY, 3, (tick + (i * 6813)) >> 8 & 3);
                    break;

                case 3: {
                    int index = (particles[(i * 8) + 5] * 3) / 50;
                    if (index > 2) {
                        index = 2;
                    }
                    if (index < 0) {
                        index = 0;
                    }
                    drawCell(12 - index, screenX, screenY, 3, (tick + (i * 6813)) >> 7 & 3);
                    break;
                }

                case 4:
                    drawCell(41, particles[(i * 8)] >> 10, particles[(i * 8) + 1] >> 10, 3, 0);
                    break;
                }
            }
        }
    }

    private static void resetPlayer() {
        playerState[13] |= 4;

        if ((playerState[13] & 2) != 0) {
            playerState[13] &= ~2;
            for (int i = 0; i < 3; i++) {
                spawnSparks(playerState[0], playerState[1] - 37981);
            }
        }

        clear();
        adjustOption(50);
        counterBA = 0;
        counterBB = -5632;
        counterBL = counterCw;
    }

    private static void allocSlots() {
        activeSlots = new short[9];
        neighborFlags = new short[9];
    }

    private static void freeSlots() {
        activeSlots = null;
        neighborFlags = null;
    }

    private static void resetPlayerState() {
        playerState[2] = (sinTable[(angle3 >> 8) % 360] * counterBD) >> 16;
        playerState[3] = (cosTable[(angle3 >> 8) % 360] * counterBD) >> 16;
        flagAB = false;
        counterBr = 160;
        boost = 0;
        resetOrbits();
        cellX = -1;
        cellY = -1;
        bounceCount = 0;
        counterBX = 0;
        flagDD = false;
        flagCC = false;
    }

    private static boolean hasKeyItem() {
        int cellA = 0;
        short slot6 = neighborFlags[6];
        if ((slot6 & 16384) != 0) {
            cellA = entityData[((slot6 & 8191) * 10) + 2];
        }
        int cellB = 0;
        short slot7 = neighborFlags[7];
        if ((slot7 & 16384) != 0) {
            cellB = entityData[((slot7 & 8191) * 10) + 2];
        }
        int cellC = 0;
        short slot8 = neighborFlags[8];
        if ((slot8 & 16384) != 0) {
            cellC = entityData[((slot8 & 8191) * 10) + 2];
        }
        int current = cellB;
        if (current == 0) {
            current = ((playerState[0] >> 10) & 15) < 8 ? cellC : cellA;
        }
        return current == 2;
    }

    private static void updatePlayer() {
        if ((playerState[13] & 4) != 0) {
            if (counterCw - counterBL > 500) {
                playerState[1] += playerState[3];
                playerState[3] += 400;
                if (playerState[1] > ((mapHeight + 3) * 16) << 10) {
                    playerState[13] |= 8;
                    selectItem(21);
                    flagAB = true;
                } else {
                    flagAB = false;
                }
            }
        } else {
            counterBy = playerState[0];
            counterBz = playerState[1];
            counterBA = playerState[2];
            counterBB = playerState[3];
            movePlayer();
            playerState[0] = counterBy;
            playerState[1] = counterBz;
            playerState[2] = counterBA;
            playerState[3] = counterBB;
            playerState[13] |= flagAB ? 0 : 1;
        }

        if (flagAB && (boost == 0 || hasKeyItem() || (inputMask & 16) == 0) && counterBc != -1) {
            runScript(counterBc, -1);
        }

        counterBK++;

        if (bonusEnabled > 0) {
            bonusEnabled--;
            if (bonusEnabled == 0) {
                if (!hasKeyItem()) {
                    selectItem(28);
                } else {
                    bonusEnabled++;
                }
            }
        }
    }

    private static void movePlayer() {
        if (GameScreen.counterBz > ((mapHeight * 16) - 1) << 10) {
            resetPlayer();
            return;
        }

        int maxY;
        int startY;
        int startX = (GameScreen.counterBy >> 10) + 8;
        int gravityCarry = GameScreen.counterBr;
        int gravity = 0;
        int tileY = (GameScreen.counterBz >> 10) + 8;
        tileY >>= 4;
        startX >>= 4;

        if (flagDD && boost != 0) {
            drawBackground();
            counterBA = 0;
            counterBB = 0;
            gravity = 0 + ((((sinTable[(angle3 >> 8) % 360] * 12000) >> 16) * boost) / 17000);
            gravityCarry += ((((cosTable[(angle3 >> 8) % 360] * 12000) >> 16) * boost) / 17000);
            boost = 0;
            bounceCount++;
        }

        flagDD = false;
        flagCC = false;
        maxY = 0;
        if ((collisionMap[clampIndex(startX, tileY + 1)] & Short.MIN_VALUE) != 0) {
            maxY = 0 + GameScreen.counterBr;
            flagCC = true;
        }

        startY = tileY - 5;
        if (startY < 0) {
            startY = 0;
        }

        for (int y = tileY; y >= startY; y--) {
            if ((collisionMap[clampIndex(startX, y)] & Short.MIN_VALUE) == 0) {
                break;
            }
            maxY += GameScreen.counterBr;
            flagCC = true;
        }

        gravityCarry -= (maxY * 256) >> 8;
        startX = GameScreen.counterBy;
        tileY = GameScreen.counterBz;
        castRay(GameScreen.counterBy, GameScreen.counterBz, counterBA, counterBB);
        GameScreen.counterBy = counterBi;
        GameScreen.counterBz = counterBj;

        if (flagAA && counterBq < -2048) {
            counterBt = 0;
            runTriggers(counterBp);
        }

        if (flagAA) {
            if (counterBq < -2048) {
                spawnDust(GameScreen.counterBy, GameScreen.counterBz);
            }
            if (counterBq < -1024) {
                if (counterBq < -8000) {
                    playerState[10] += 100;
                    setTripleC(100, GameScreen.counterBy, GameScreen.counterBz);
                    if (counterCu == -1) {
                        adjustOption(50);
                    }
                } else if (counterBq < -5000) {
                    playerState[10] += 25;
                    setTripleC(25, GameScreen.counterBy, GameScreen.counterBz);
                }
            }
            if (boost < 17000 && counterBq < -2048 && (inputMask & 16) != 0) {
                boost -= (counterBq * (17000 - boost)) / 17000;
                if (boost > 17000) {
                    boost = 17000;
                }
            }
            computeOffset(counterBA, counterBB, gravity, gravityCarry);
            counterBA = counterBm;
            counterBB = counterBn;
            if (counterBp == 0) {
                int cooldownId = (counterBo & 7936) >> 8;
                if (cooldownId > 0) {
                    cooldownEnd2[cooldownId] = counterCw;
                }
            }
        } else {
            counterBA += gravity;
            counterBB += gravityCarry;
        }

        if (flagCC) {
            counterBA = (counterBA * 248) >> 8;
            counterBB = (counterBB * 242) >> 8;
            int angleDiff = angle >> 8;
            if (angleDiff > 180) {
                angleDiff = -(360 - angleDiff);
            }
            angle2 -= angleDiff << 2;
            pushOrbits(0, GameScreen.counterBr, 250);
        }

        counterBt = 1;
        counterBq = 0;

        for (int i = 0; i < 9; i++) {
            short entityRef;
            if ((entityRef = activeSlots[i]) != 0
                    && entityData[((entityRef & 8191) * 10) + 4] != 0) {
                runTriggers(entityRef);
            }
        }

        if (flagAA) {
            castRay(GameScreen.counterBy, GameScreen.counterBz, counterBA, counterBB);
            if (!flagAA) {
                GameScreen.counterBy = counterBi;
                GameScreen.counterBz = counterBj;
            }
        }

        if (approxHypot(GameScreen.counterBy - startX, GameScreen.counterBz - tileY) > 1024) {
            counterBs = counterBK;
        } else if ((neighborFlags[4] & Short.MIN_VALUE) == 0 && counterBK - counterBs > 40) {
            flagAB = approxHypot(counterBA, counterBB) < 1024;
        } else {
            flagAB = false;
        }
    }

    private static int tryEnterTile(int direction, int currentX, int currentY) {
        int cellData = collisionMap[clampIndex(currentX, currentY)] & ~40960;

        if (cellData == 0) {
            return 0;
        }

        counterBp = 0;
        int entityId;
        if ((cellData & 16384) != 0) {
            entityId = cellData & 8191;
            if (entityData[(entityId * 10) + 4] == 0 || entityData[(entityId * 10) + 3] == 0) {
                return 0;
            }
            activeSlots[direction] = (short) cellData;
            counterBp = cellData;
            cellData = entityData[(entityId * 10) + 5];
        }

        counterBo = cellData;
        return tileFlags[(cellData & 255) * 4 + 3] & 255;
    }

    private static int loadSlotTile(int slotIndex) {
        int entityRef = neighborFlags[slotIndex];
        int entityId;
        int tile;

        counterBp = 0;

        if ((entityRef & 16384) == 0) {
            counterBo = entityRef;
        } else {
            entityId = entityRef & 8191;
            if (entityData[(entityId * 10) + 4] == 0 || entityData[(entityId * 10) + 3] == 0) {
                return 0;
            }

            activeSlots[slotIndex] = (short) entityRef;
            counterBp = entityRef;
            tile = entityData[(entityId * 10) + 5];
            counterBo = tile;
        }

        return tileFlags[(counterBo & 255) * 4 + 3] & 255;
    }

    private static int resolveTileType(int direction, int subtype) {
        int result = subtype;
        switch (subtype) {
        case 10:
            return result;

        case 11:
            if (direction >= 7 || direction == 1) {
                return 1;
            }
            return result;

        case 12:
            if (direction >= 3 && direction <= 5) {
                return 1;
            }
            return result;

        default:
            if (result >= 6) {
                result -= 4;
            }
            switch (direction) {
            case 1:
                if (result != 5) {
                    return 1;
                }
                break;

            case 2:
                if (result != 5 && result != 2) {
                    return 1;
                }
                break;

            case 3:
                if (result != 2) {
                    return 1;
                }
                break;

            case 4:
                if (result != 2 && result != 3) {
                    return 1;
                }
                break;

            case 5:
                if (result != 3) {
                    return 1;
                }
                break;

            case 6:
                if (result != 3 && result != 4) {
                    return 1;
                }
                break;

            case 7:
                if (result != 4) {
                    return 1;
                }
                break;

            case 8:
                if (result != 4 && result != 5) {
                    return 1;
                }
                break;
            }
            return subtype;
        }
    }

    private static boolean tryCornerSlide(int corner, int offsetX, int offsetY) {
        int outputY = -724;
        int outputX = 724;
        int progress;
        int localX;
        int localY;

        if (corner == 2 || corner == 3) {
            offsetX = 16 - offsetX;
            outputX = -724;
        }
        if (corner == 2 || corner == 5) {
            offsetY = 16 - offsetY;
            outputY = 724;
        }

        progress = ((offsetX * 15) + (offsetY * 15)) << 10;
        progress /= 450;
        if (progress < 0) {
            localX = offsetX;
            localY = offsetY;
        } else if (progress > 1024) {
            localX = offsetX - 15;
            localY = offsetY - 15;
        } else {
            localX = offsetX - ((15 * progress) >> 10);
            localY = offsetY - ((15 * progress) >> 10);
        }

        if (localX * localX + localY * localY < 144) {
            dirX = outputX;
            dirY = outputY;
            return true;
        }
        return false;
    }

    private static boolean tryRadialSlide(int radialKind, int offsetX, int offsetY) {
        int radius = 16;
        if (radialKind == 6 || radialKind == 7) {
            offsetX -= 16;
        }
        if (radialKind == 7 || radialKind == 8) {
            offsetY -= 16;
        }
        if (radialKind == 10) {
            offsetX -= 8;
            offsetY -= 8;
            radius = 8;
        } else if (radialKind == 11) {
            offsetX -= 16;
            offsetX /= 2;
            offsetY -= 8;
            radius = 8;
        } else if (radialKind == 12) {
            offsetX /= 2;
            offsetY -= 8;
            radius = 8;
        }
        radius += 10;
        if (offsetX * offsetX + offsetY * offsetY < radius * radius) {
            offsetX <<= 10;
            offsetY <<= 10;
            int distance = approxHypot(offsetX, offsetY) + 17;
            if (distance > 1) {
                offsetX = (offsetX << 10) / distance;
                offsetY = (offsetY << 10) / distance;
            }
            dirX = offsetX;
            dirY = offsetY;
            return true;
        }
        return false;
    }

    private static void drawCaption(int captionType, int offsetX, int offsetY) {
        offsetX -= 8;
        offsetY -= 8;
        int outputX = 1024;
        int outputY = 1024;

        if (captionType == 3 || captionType == 5) {
            offsetX = -offsetX;
            outputX = -1024;
        }
        if (captionType == 5 || captionType == 7) {
            offsetY = -offsetY;
            outputY = -1024;
        }
        if (offsetX == offsetY) {
            outputX = (outputX * 724) >> 10;
            outputY = (outputY * 724) >> 10;
        }
        if (offsetX < offsetY) {
            outputX = 0;
        } else if (offsetX > offsetY) {
            outputY = 0;
        }
        dirX = outputX;
        dirY = outputY;
    }

    private static boolean tryDirectionalMove(int tileKind, int subtype, int offsetX, int offsetY) {
        if (subtype != 0) {
            int resolved = resolveTileType(tileKind, subtype);
            if (resolved == 1) {
                if ((tileKind & 1) == 1) {
                    drawCaption(tileKind, offsetX, offsetY);
                } else {
                    switch (tileKind) {
                    case 2:
                        dirX = 0;
                        dirY = 1024;
                        break;

                    case 4:
                        dirX = -1024;
                        dirY = 0;
                        break;

                    case 6:
                        dirX = 0;
                        dirY = -1024;
                        break;

                    case 8:
                        dirX = 1024;
                        dirY = 0;
                        break;
                    }
                }
                return true;
            }
            if (resolved <= 5) {
                if (tryCornerSlide(resolved, offsetX, offsetY)) {
                    return true;
                }
            } else if (tryRadialSlide(resolved, offsetX, offsetY)) {
                return true;
            }
        }
        return false;
    }

    private static void applyMovement() {
        counterBu += dirX;
        counterBv += dirY;
        counterBw = counterBo;
        counterBx = counterBp;

        if (tileFlags[((counterBo & 255) * 4) + 3] >> 8 == 2) {
            counterBG = dirX;
            counterBH = dirY;
            if (boost < 17000 && (inputMask & 16) != 0) {
                boost += 170;
            }
        }
    }

}
