package game2;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int frameCount2;
    public static byte[] pixelBuffer = new byte[17431];
    public static int readPos = 0;
    public static int bitLen = 0;
    public static int frameDelay = 100;
    public static int drawColor;
    public static int cachedFontKey = -1;
    public static int clipY;

    public static int accumulatedTicks;
    public static int frameDelta2;
    public static int averageFrameTime;
    public static byte[] levelData;
    public static byte[] mapData;
    public static int[] dataInts;

    public static DataInputStream resourceStream;
    public static String[] labels = new String[284];
    public static Graphics backBufferGraphics;

    public static boolean busy3, fast, finished, dirty3;
    public static int counterR, counterS, levelCount, counterU, counterV, contentHeight,
                counterX, counterY, counterAe;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int mapWidth, mapHeight;
    public static short[] tileFlags;
    public static short[] collisionMap;
    public static int counterAs, countdown;
    public static int[] playerState;
    public static int counterAJ;
    public static int counterAK;
    public static int counterAL;
    public static int counterAM;
    public static int counterAN;
    public static boolean cameraReady;
    public static int counterAR;
    public static int camPosX;
    public static int camPosY;
    public static int arrowsVisible;
    public static int carY;
    public static int boardDrawn, boundMaxX, boundMinY, boundMaxY;
    public static int[] scriptCode;
    private static final int OP_END = -3;
    private static final int OP_GET_BUFFER = -4;
    private static final int OP_RETURN = -5;
    private static final int OP_IF_END = -6;
    private static final int OP_ELSE_END = -7;
    private static final int OP_ELSE_IF = -8;
    private static final int OP_ELSE = -9;
    private static final int OP_IF_EQ = -11;
    private static final int OP_IF_NE = -12;
    private static final int OP_IF_GE = -13;
    private static final int OP_IF_LT = -14;
    public static int[] entityData;
    public static int counterBa, counterBb, counterBc;
    public static int[] tableR;
    public static int counterBd;
    public static int counterBe;
    public static int counterBf;
    public static boolean flagZ;
    public static int bonusEnabled;
    public static int counterBq;
    public static int coinCount;
    public static int angle3;
    public static boolean flagCC;
    public static int bounceCount;
    public static int counterBK;
    public static int inputMask;
    public static boolean flagGG;
    public static boolean canBuild;
    public static boolean dialogOpen;
    public static int counterCw;
    public static int frameDelta;
    public static int cooldownEnd;
    public static int sceneId;
    public static int counterCD;
    public static int cardSelect;
    public static int counterCF;
    public static short fadeLevel;
    public static int[] buildingData;

    public static int worldIndex, stageIndex, counterCV;

    private static void setTripleC(int a, int b, int c) {
        if (worldIndex == 0 && stageIndex == 0) {
            return;
        }
        counterAM = a;
        counterAJ = b;
        counterAK = c;
        counterAL = c;
    }

    private static void markCameraReady() {
        if (cameraReady) {
            return;
        }
        cameraReady = true;
        counterAR = 0;
    }

    // Scene 12 scatters particles around (x, y); scenes 10 and 11 draw an arc from (x, y)
    // towards a point at the given angle.
    private static void drawParticles(int x, int y, int angle, int scale) {
        y--;
        if (sceneId == 12 && !dialogOpen) {
            int count = 24 - (cooldownEnd >> 6);
            for (int idx = 0; idx < count; idx++) {
                if (scale == 0) {
                    scale = 1;
                }
                int ang0 = hash(angle * idx) % scale;
                int distRange = (ang0 >> 3) != 0 ? (ang0 >> 3) : 1;
                int angleOff = ((hash(idx)) % distRange) - (distRange >> 1);
                int modAngle = (angle + angleOff) % 360;
                while (modAngle < 0) {
                    modAngle += 360;
                }
                int dirCos = (sinTable[modAngle] * 22 / 16);
                int dirSin = (cosTable[modAngle] * 22 / 16);
                int ox = (((dirCos >> 8) * ang0) >> 10);
                int oy = (((dirSin >> 8) * ang0) >> 10);
                // Each particle rises at its own speed as the cooldown runs.
                int sinkSpeed = 512 + ((hash(idx * angle)) & 0x1FF);
                int verticalDrop = -((cooldownEnd * sinkSpeed) >> 10) >> 5;
                int colorIndex = (idx + (cooldownEnd >> 6)) * 3 / 8;
                if (colorIndex > 2) colorIndex = 2;
                int frame = ((counterCw + idx * 377) >> 8) + (hash(idx)) & 3;
                drawCell(10 + colorIndex, x + ox, y + oy + verticalDrop, 3, frame);
            }
            return;
        }
        if (sceneId == 10 || sceneId == 11) {
            int dirCos = (sinTable[angle % 360] * 22 / 16);
            int dirSin = (cosTable[angle % 360] * 22 / 16);
            int dist0 = (30);
            int dist = (dist0 * (192 + scale)) >> 8;
            drawSpiral(x, y, x + (((dist * dirCos) >> 16)), y + (((dist * dirSin) >> 16)), angle);
            drawCell(8, x + (((dist * dirCos) >> 16)), y + (((dist * dirSin) >> 16)), 3, 0);
        }
    }

    private static void drawSpiral(int x, int y, int x2, int y2, int angle) {
        int dx = x2 - x, dy = y2 - y;
        int dxs = dx << 10, dys = dy << 10;
        int distApprox = approxHypot(dx << 10, dy << 10);
        // Unit normal of the segment, scaled by 1024.
        int nx = ((-dy) << 20) / distApprox;
        int ny = ((dx) << 20) / distApprox;
        counterAR += (distApprox >> 8) * frameDelta2;
        int bx = x << 10, by = y << 10;
        // 120 cells spread along the segment, each wobbling sideways.
        for (int k = 0; k < 120; k++) {
            int t = (((accumulatedTicks * (128 + k) + counterAR) >> 9))
                    + k * 17 + ((hash(k * 17 + 53) >> 1)) & 0x3FF;
            int ph = sinTable[((accumulatedTicks >> 3) + (hash(k) >> 1)) % 360];
            int offX = (ph * nx) >> 10;
            int offY = (ph * ny) >> 10;
            int wobX = ((offX * 240) >> 10) * (1024 - t) >> 10;
            int wobY = ((offY * 240) >> 10) * (1024 - t) >> 10;
            int img = 5 + (k & 3);
            int frame = 0;
            if ((k & 3) == 3) {
                img = 12;
                frame = (((((accumulatedTicks + k * 314) >> 8)) & 3));
                if (frame == 1) frame = 1;
                if (frame == 2) frame = 2;
                if (frame == 3) frame = 3;
            }
            drawCell(img, (((bx + (((dxs * t) >> 10))) + ((wobX))) >> 10), (((((by + (((dys * t) >> 10))) + ((wobY))) >> 10))), 3, frame);
        }
        // 30 cells circling the player's on-screen position.
        int offX = (240 - counterAs) / 2;
        int offY = (320 - countdown) / 2;
        int tx = offX + (((playerState[0] * 22 / 16) >> 10) + counterAs - ((camPosX >> 10)));
        int ty = offY + (((playerState[1] * 22 / 16) >> 10) + countdown - ((camPosY >> 10)));
        for (int s = 0; s < 30; s++) {
            int a2 = 180 - ((((accumulatedTicks * (128 + s * 7)) >> 10))
                    + ((hash(s * 13) >> 1))) % 180;
            if ((s & 1) == 0) a2 = -a2;
            a2 = 360 + angle + a2;
            int sx3 = (sinTable[a2 % 360] * 40) >> 17;
            int sy3 = (sinTable[(a2 + 90) % 360] * 40) >> 17;
            int ox3 = (sx3 * 220) >> 8, oy3 = (sy3 * 220) >> 8;
            int img = 12;
            int frame;
            frame = (((((accumulatedTicks + s * 314) >> 8)) & 3));
            if (frame == 1) frame = 1;
            if (frame == 2) frame = 2;
            if (frame == 3) frame = 3;
            int effSize = 3;
            drawCell(img, tx + ox3, ty + oy3, effSize, frame);
        }
    }

    private static void initCameraBounds() {
        arrowsVisible = carY = camPosX = camPosY = 0;
        int minX2 = (240 - counterAs) / 2 - 11;
        int minY2 = (320 - countdown) / 2 - 11;
        boardDrawn = minX2 << 10;
        boundMinY = minY2 << 10;
        boundMaxX = mapWidth * 22 - (240 - counterAs) / 2 - 11 << 10;
        boundMaxY = mapHeight * 22 - (320 - countdown) / 2 - 11 << 10;
        if (boundMinY > boundMaxY) boundMaxY = boundMinY;
        if (boardDrawn > boundMaxX) boundMaxX = boardDrawn;
    }

    private static void setCameraTarget(int x, int y, boolean snap) {
        carY = y;
        arrowsVisible = x;
        if (snap) {
            camPosX = arrowsVisible;
            camPosY = carY;
            clampCamera();
        }
    }

    private static void moveCameraTowardTarget() {
        int step = (frameDelta * 1024 / 150);
        if (step > 1024) step = 1024;
        camPosX = camPosX + (((arrowsVisible - camPosX) * step) >> 10);
        camPosY = camPosY + (((carY - camPosY) * step) >> 10);
        clampCamera();
    }

    private static void clampCamera() {
        if (camPosX > boundMaxX) {
            camPosX = boundMaxX;
            arrowsVisible = camPosX;
        } else if (camPosX < boardDrawn) {
            camPosX = boardDrawn;
            arrowsVisible = camPosX;
        }
        if (camPosY > boundMaxY) {
            camPosY = boundMaxY;
            carY = camPosY;
        } else if (camPosY < boundMinY) {
            camPosY = boundMinY;
            carY = camPosY;
        }
    }

    private static int indexOfScriptOp(int op) {
        for (int idx = 0; idx < scriptCode.length; idx++) {
            if (scriptCode[idx] == op) {
                return idx;
            }
        }
        return -1;
    }

    private static void linkScriptLabels() {
        int pos = indexOfScriptOp(OP_GET_BUFFER) + 1;
        while (scriptCode[pos] != OP_END && scriptCode[pos] != OP_RETURN) {
            int op = scriptCode[pos++];
            if (op == 3) {
                counterBc = pos;
            } else if (op == 1) {
                entityData[(scriptCode[pos] - 0x04000000) * 10] = pos + 1;
            } else {
                for (int e = 0; e < counterBa; e++) {
                    if (entityData[e * 10 + 2] == scriptCode[pos] - 0x08000000) {
                        entityData[e * 10 + 1] = pos + 1;
                    }
                }
            }
            while (scriptCode[pos] != OP_IF_END) {
                pos++;
            }
            pos++;
        }
    }

    private static void loadScript() {
        scriptCode = readInts(
                dataInts[188 + buildingData[(worldIndex * 108) + (stageIndex * 18) + 3 + counterCV * 3] * 3],
                dataInts[188 + (buildingData[(worldIndex * 108) + (stageIndex * 18) + 3 + counterCV * 3] * 3 + 1)],
                dataInts[188 + (buildingData[(worldIndex * 108) + (stageIndex * 18) + 3 + counterCV * 3] * 3 + 2)], (int[]) null);
        for (int idx = 0; idx < 14; idx++) {
            playerState[idx] = 0;
        }

        openSoundFile(buildingData[(worldIndex * 108) + (stageIndex * 18) + 3 + counterCV * 3 + 1]);

        try {
            playerState[6] = (resourceStream.readShort()) << 10;
            playerState[7] = (resourceStream.readShort()) << 10;
            counterBa = resourceStream.readShort();
            entityData = new int[counterBa * 10];
            int x = -1;
            for (int idx = 0; idx < counterBa; idx++) {
                // Map positions are stored as gaps; a negative byte starts a two-byte gap.
                int b = resourceStream.readByte();
                if (b < 0) {
                    b = ((b & 127) << 8) + (resourceStream.readByte() & 255);
                }
                x += b + 1;
                collisionMap[x] &= 0x8000;
                collisionMap[x] = (short) (collisionMap[x] | (16384 + idx));
                entityData[idx * 10 + 2] = resourceStream.readByte();
                entityData[idx * 10 + 5] = resourceStream.readByte();
                entityData[idx * 10 + 8] = entityData[idx * 10 + 5];
                entityData[(idx * 10) + 9] = x;
            }
        } catch (Exception e) {
        }

        prepareLevel();
        tableR = new int[7];
        counterBc = -1;
        linkScriptLabels();
        counterBb = indexOfScriptOp(OP_RETURN);
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void clearScript() {
        scriptCode = null;
        entityData = null;
        tableR = null;
    }

    private static void resetScriptState() {
        flagZ = true;
        for (int idx = 0; idx < 7; idx++) {
            tableR[idx] = 0;
        }
        for (int k = 0; k < counterBa; k++) {
            entityData[k * 10 + 3] = 256;
            entityData[k * 10 + 4] = 1;
            entityData[(k * 10) + 5] = entityData[(k * 10) + 8];
            entityData[(k * 10) + 7] = 0;
            int flagIndex = entityData[(k * 10) + 8] << 2;
            int state;
            if ((tileFlags[flagIndex + 1] & 255) > 1) {
                switch (tileFlags[flagIndex + 1] >> 8) {
                    case 0:
                        state = 3;
                        break;
                    case 1:
                        state = 4;
                        break;
                    default:
                        state = 0;
                        break;
                }
            } else {
                state = 0;
            }
            entityData[(k * 10) + 6] = state << 24;
        }
        counterBf = 0;
        bonusEnabled = -1;
        playerState[13] = 0;
        playerState[6] = playerState[6];
        playerState[7] = playerState[7];
        playerState[10] = 0;
        playerState[12] = 0;
        inputMask = 31;
        setCameraTarget(playerState[6], playerState[7], true);
        int ps = indexOfScriptOp(OP_END);
        runScript(ps, -1);
        flagZ = false;
        flagGG = false;
    }

    private static void runTriggers(int id) {
        if ((id & 0x4000) != 0) {
            int ent = id & 0x1FFF, pc;
            if ((pc = entityData[ent * 10]) != 0) {
                runScript(pc, ent);
            }
            if ((pc = entityData[(ent * 10) + 1]) != 0) {
                runScript(pc, ent);
            }
        }
    }

    // Interprets script ops from start until a block end or section marker.
    private static void runScript(int start, int entity) {
        counterBd = entity;
        if (entity >= 0) {
            counterBe = entityData[entity * 10 + 2];
        }
        for (int pos = start; pos < scriptCode.length; pos++) {
            if (scriptCode[pos] == OP_IF_END || scriptCode[pos] == OP_GET_BUFFER) {
                break;
            }
            int op = scriptCode[pos];
            switch (op) {
                case 21:
                    return;
                case 3: {
                    int a = loadValue(scriptCode[++pos]);
                    int b = loadValue(scriptCode[++pos]);
                    setPairD(scriptCode[++pos], a + b);
                }
                break;
                case 1: {
                    setPairD(scriptCode[++pos], loadValue(scriptCode[++pos]));
                }
                break;
                case 2: {
                    int c = scriptCode[++pos];
                    setPairD(c, loadValue(c) + 1);
                }
                break;
                case 22: {
                    int c = scriptCode[++pos];
                    setPairD(c, loadValue(c) - 1);
                }
                break;
                case 4: {
                    int tile = scriptCode[++pos];
                    int rhs = loadValue(scriptCode[++pos]);
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < counterBa; k++) {
                            if (entityData[k * 10 + 2] == tile) {
                                entityData[k * 10 + 5] = rhs;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        entityData[e * 10 + 5] = rhs;
                    }
                }
                break;
                case 16: {
                    playerState[10] += 250;
                    playerState[12]++;
                    if (playerState[12] >= counterBf) {
                        counterAN = accumulatedTicks;
                    }
                    setTripleC(250, playerState[0], playerState[1]);
                }
                // falls through: op 16 also clears the target entities
                case 5:
                case 6:
                case 7:
                case 8: {
                    int field = 0, value = 0;
                    if (op == 5 || op == 6) {
                        field = 3;
                        value = (op == 5 ? 256 : 0);
                    } else if (op == 7 || op == 8) {
                        field = 4;
                        value = (op == 7 ? 1 : 0);
                    }
                    int tile = scriptCode[++pos];
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < counterBa; k++) {
                            if (entityData[k * 10 + 2] == tile) {
                                if (op == 16) {
                                    entityData[k * 10 + 4] = 0;
                                    entityData[k * 10 + 3] = 0;
                                } else {
                                    entityData[k * 10 + field] = value;
                                }
                                if (op == 16 || op == 6) {
                                    if (!flagZ) {
                                        int pos2 = entityData[k * 10 + 9];
                                        setPairF(pos2 % mapWidth * 16 << 10, pos2 / mapWidth * 16 << 10);
                                    }
                                }
                            }
                        }
                    } else {
                        if (op == 16) {
                            entityData[decodeSpriteRef(tile) * 10 + 4] = 0;
                            entityData[decodeSpriteRef(tile) * 10 + 3] = 0;
                        } else {
                            entityData[decodeSpriteRef(tile) * 10 + field] = value;
                        }
                        if (op == 16 || op == 6) {
                            if (!flagZ) {
                                int pos2 = entityData[decodeSpriteRef(tile) * 10 + 9];
                                setPairF(pos2 % mapWidth * 16 << 10, pos2 / mapWidth * 16 << 10);
                            }
                        }
                    }
                }
                break;
                case 9: {
                    int slot = scriptCode[++pos];
                    int tile = scriptCode[++pos];
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < counterBa; k++) {
                            if (entityData[k * 10 + 2] == tile) {
                                entityData[k * 10 + 6] = (slot << 24) | counterCw;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        entityData[(e * 10) + 6] = (slot << 24) | counterCw;
                    }
                }
                break;
                case 10: {
                    selectItem(20);
                }
                break;
                case 12: {
                    selectItem(21);
                }
                break;
                case 15: {
                    resetPlayer();
                }
                break;
                case 13:
                case 14: {
                    int c = scriptCode[++pos];
                    showMessage(labels[c], op == 14 ? 22 : (-2));
                }
                break;
                case 18:
                    canBuild = true;
                case 17: {
                    int c = scriptCode[++pos];
                    showMessage(labels[c], -1);
                }
                break;
                case 19: {
                    int item = scriptCode[++pos];
                    selectItem(item);
                }
                break;
                case 11:
                    playerState[13] |= 2;
                    counterAN = accumulatedTicks;
                    break;
                case 20:
                    levelData[4 + (worldIndex * 6 * 5) + (stageIndex * 5) + counterCV] = (byte) scriptCode[++pos];
                    break;
                case -9:
                case -8: {
                    int limit = findScriptEnd(pos, false);
                    pos = limit;
                }
                break;
                case -14:
                case -13:
                case -12:
                case -11: {
                    int a = loadValue(scriptCode[++pos]);
                    int b = loadValue(scriptCode[++pos]);
                    int step = skipConditionalBlock(pos, a, b, op);
                    pos += step;
                }
                break;
                default:
                    break;
            }
        }
    }

    // Only script registers receive the resolved value; all other targets take the raw operand.
    private static void setPairD(int key, int value) {
        int v = loadValue(value);
        if ((key & 0x02000000) != 0) {
            tableR[key - 0x02000000] = v;
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                counterBf = value;
            } else if (sub == 14) {
                inputMask = value;
            } else if (sub == 19) {
                bonusEnabled = value * 40;
            } else if (sub == 13) {
                angle3 = value == 0 ? 57600 : (value == 1 ? 46080 : 34560);
            } else if (sub == 23) {
                fadeLevel = (short) value;
            } else if (sub == 22) {
                entityData[(counterBd * 10) + 7] = (int) value;
            }
        } else if ((key & 0x40000000) != 0) {
            playerState[(key & 0xfff) - 100] = value;
        }
    }

    // Operands below 0x02000000 are literals; higher bits select registers, entities or game values.
    private static int loadValue(int key) {
        if (key >= 0 && key < 0x02000000) {
            return key;
        }

        if ((key & 0x4000000) != 0 || key == -1) {
            return decodeSpriteRef(key);
        } else if ((key & 0x8000000) != 0 || key == -2) {
            return decodeTileRef(key);
        } else if ((key & 0x02000000) != 0) {
            return tableR[key - 0x02000000];
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                return (int) counterBf;
            } else if (sub == 5) {
                return -counterBq;
            } else if (sub == 6) {
                return flagCC ? 1 : 0;
            } else if (sub == 7) {
                return (int) coinCount;
            } else if (sub == 10) {
                return (int) sceneId;
            } else if (sub == 14) {
                return (int) inputMask;
            } else if (sub == 15) {
                return (int) counterCD;
            } else if (sub == 16) {
                return (int) bounceCount;
            } else if (sub == 17) {
                return (int) cardSelect;
            } else if (sub == 18) {
                return (int) counterCF;
            } else if (sub == 19) {
                return bonusEnabled / 40;
            } else if (sub == 20) {
                return levelData[4 + (worldIndex * 6 * 5) + stageIndex * 5 + counterCV];
            } else if (sub == 21) {
                return (counterBK * 1000) / 40;
            } else if (sub == 22) {
                return entityData[(counterBd * 10 + 7)];
            } else if (sub == 8 || sub == 9) {
                return hasKeyItem() ? 2 : (-10);
            }
        } else if ((key & 0x40000000) != 0) {
            return playerState[(key & 0xfff) - 100];
        }

        return 0;
    }

    private static int findScriptEnd(int start, boolean ignoreIffEnd) {
        int depth = 0;
        int pos = start;
        while (pos < scriptCode.length) {
            if (depth == 0) {
                if (ignoreIffEnd ? (scriptCode[pos] == OP_ELSE_END || scriptCode[pos] == OP_ELSE_IF || scriptCode[pos] == OP_ELSE) : scriptCode[pos] == OP_ELSE_END) {
                    return pos;
                }
            } else if (scriptCode[pos] == OP_ELSE_END) {
                depth--;
            }
            if (scriptCode[pos] == OP_IF_EQ || scriptCode[pos] == OP_IF_NE || scriptCode[pos] == OP_IF_LT || scriptCode[pos] == OP_IF_GE) {
                depth++;
            }
            pos++;
        }
        return pos;
    }

    // Returns how far to skip when the condition fails, following else and else-if branches.
    private static int skipConditionalBlock(int start, int a, int b, int op) {
        int pos = start;
        boolean matched = testCondition(a, b, op);

        if (!matched) {
            int finalEnd = findScriptEnd(pos, true);
            if (finalEnd >= scriptCode.length) return finalEnd - start;
            if (scriptCode[finalEnd] == OP_ELSE) {
                int remaining = skipConditionalBlock(finalEnd, 0, 0, OP_IF_EQ);
                int skipped = finalEnd - start;
                return skipped + remaining;
            } else if (scriptCode[finalEnd] == OP_ELSE_IF) {
                op = scriptCode[finalEnd + 1];
                a = loadValue(scriptCode[finalEnd + 2]);
                b = loadValue(scriptCode[finalEnd + 3]);
                pos = finalEnd + 3;
                int remaining = skipConditionalBlock(pos, a, b, op);
                int skipped = pos - start;
                return skipped + remaining;
            } else if (scriptCode[finalEnd] == OP_ELSE_END) {
                int skipped = finalEnd - start;
                return skipped;
            } else {
                int skipped = finalEnd - start;
                return skipped;
            }
        }

        pos = start;
        return pos - start;
    }
}
