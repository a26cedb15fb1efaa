package game2;

import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// This file is one excerpt of the GameScreen class. It holds the drawing helpers, text measuring,
// sine and cosine tables, orbit and scene handling, and level loading. Members it uses that are
// declared in other excerpts:
//   private static int measureText(int font, String s)
//   private static int getCharWidth(int font, char ch)
//   private static int getSpriteWidth(int id)
//   private static int getFontHeight(int font)
//   private static void drawCell(int id, int x, int y, int anchor, int variant)
//   private static void drawText(int font, String s, int x, int y, int flags)
//   private static void drawBox(int x, int y, int w, int h)
//   private static int hash(int value)
//   private static int getAnimatedTile(int tileNo)
//   private static int[] readInts(int offset, int length, int count, int[] target)
//   private static short[] readShorts(int offset, int length, int count, short[] target)
//   private static void loadSprites(int id)
//   private static void unloadSprites(int id)
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int frameCount, frameCount2;
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes(),
            chunkTypeIEND = "IEND".getBytes(),
            chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static int scaleFactor, blinkTimer;
    public static byte[] backBuffer2 = new byte[17431];
    public static int lastResult;
    public static int dataStride, readPos = 0, bitLen = 0;
    public static byte[] frameData;
    public static int cursorY, cameraX, tick, accumulatedTicks;
    public static boolean gameOver;
    public static byte[] levelData, mapData;
    public static short[] dataShorts;
    public static int[] dataInts;
    public static boolean initialized;
    public static byte mode;
    public static String[] labels = new String[284];
    public static int[] channelIds = new int[20];
    public static boolean[] unlocked = new boolean[20];
    public static Graphics graphics;
    public static boolean needsRepaint, dirty3;
    public static int gameTimer, titleIndex;
    public static int stateTimer, menuTimer, scrollTimer, effectTimer, soundTimer, waitTimer;
    public static int[] sinTable, cosTable;
    public static Random random;
    public static int mapWidth, mapHeight;
    public static short[] tileFlags, collisionMap;
    public static int tileSet;
    public static int[] cooldownEnd2, cooldownTotal;
    public static int boardOffsetX, countdown, boardTop, boardBottom, boardLeft, boardRight,
            bonusSpin, animationTick, animationCounter;
    public static int loadedLevel;
    public static int[] playerState;
    public static int[] sprites, orbits;
    public static int orbitTick, angle, angle2, shipX, animFrame, baseY, baseX,
            orbitPhase, trailPos, trailLimit, orbitFlags, bonusTime, camPosX, camPosY;
    public static int[] entityData;
    public static int bonusTarget, bonusEnabled;
    public static int angle3, boost;
    public static int animTime, sceneId;
    public static int[] buildingData;
    public static int worldIndex, stageIndex;

    private static void drawString(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int idx = getCharWidth(font, text.charAt(i));
            short id = dataShorts[1728 + dataShorts[1725 + (font - 3)] + idx];
            if (id > 0) {
                drawCell(id - 1,
                        x + mapData[448 + dataShorts[33 + (font - 3)] + idx],
                        y + mapData[896 + dataShorts[36 + (font - 3)] + idx],
                        20, 0);
            }
            x += mapData[dataShorts[30 + (font - 3)] + idx];
        }
    }

    private static void initSinTables() {
        if (sinTable != null) {
            return;
        }
        sinTable = new int[360];
        cosTable = new int[360];
        long prev = 1073741824L;
        long curr = 1073578287L;
        cosTable[0] = (int) (prev >> 14);
        cosTable[1] = (int) (curr >> 14);
        for (int i = 2; i < 90; i++) {
            long next = ((curr * 2147156574L >> 30) - prev);
            cosTable[i] = (int) (next >> 14);
            prev = curr;
            curr = next;
        }
        cosTable[0 + 90] = 0;
        for (int i = 89; i > 0; i--) {
            cosTable[i + 90] = -cosTable[90 - i];
        }
        cosTable[0 + 180] = -65536;
        for (int i = 179; i > 0; i--) {
            cosTable[i + 180] = cosTable[180 - i];
        }
        for (int i = 359; i >= 0; i--) {
            sinTable[i] = cosTable[((i + 270) % 360)];
        }
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    private static void fillGradientRect(int x, int y, int w, int h, int c1, int c2, int steps) {
        if (x >= 240 || x + w < 0 || y >= 320 || y + h < 0 || w < 0 || h < 0) {
            return;
        }
        int py1 = (h << 8) / steps;
        int py2 = 1 + (py1 >> 8);
        int r1 = (c1 >> 16) & 255, g1 = (c1 >> 8) & 255, b1 = c1 & 255,
                r2 = (c2 >> 16) & 255, g2 = (c2 >> 8) & 255, b2 = c2 & 255;
        int r = (r2 - r1 << 8) / steps,
                g = (g2 - g1 << 8) / steps,
                b = (b2 - b1 << 8) / steps;
        r1 <<= 8;
        g1 <<= 8;
        b1 <<= 8;
        for (int i = y << 8; i < (y + h) << 8; i += py1) {
            if (i >> 8 >= 320) {
                break;
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor(r1 << 8 & 0xFF0000 | g1 & 0xFF00 | b1 >> 8 & 0xFF | 0xFF000000);
            graphics.fillRect(x, i >> 8, w, py2);
            r1 += r;
            g1 += g;
            b1 += b;
        }
    }

    private static int textWidth(String text) {
        int str_width = 0;
        for (int str_index = 0; str_index < text.length(); str_index++) {
            char str_chr = text.charAt(str_index);

            int space_sum = 0;
            if (str_chr == ' ') {
                space_sum = 1;
            }
            boolean space = (space_sum == 1);
            if (str_chr >= '0' && str_chr <= '9') {
                str_width += getSpriteWidth(26 + (str_chr - '0'));
            } else if (str_chr == '/') {
                str_width += 12;
            } else if (str_chr == '*') {
                str_width += 13;
            } else if (space) {
                str_width += 4;
            }
            if (!space && str_index < text.length() - 1) {
                str_width--;
            }
        }
        return str_width;
    }

    private static void drawTextAligned(String text, int x, int y, int anchor) {
        y += 20;
        int w = textWidth(text);
        if ((anchor & 0x8) != 0) {
            x -= w;
        } else if ((anchor & 0x1) != 0) {
            x -= w >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= 20;
        } else if ((anchor & 0x2) != 0) {
            y -= 10;
        }

        for (int i = 0; i < text.length(); i++) {
            int index = -1, width = 0;
            char c;
            if ((c = text.charAt(i)) >= '0' && c <= '9') {
                width = getSpriteWidth(index = 26 + (c - '0'));
            } else if (c == ' ') {
                x += 4;
            } else if (c == '*') {
                index = 37;
                width = 13;
            } else if (c == '/') {
                index = 36;
                width = 12;
            }
            if (index != -1) {
                drawCell(index, x, y, 36, 0);
                x += width - 1;
            }
        }
    }

    private static int atan2Approx(int y, int x) {
        int absY = y < 0 ? -y : y;
        if (absY == 0) {
            absY = 1;
        }

        int angle;
        if (x >= 0) {
            angle = 51471 - (51471 * (((x - absY) << 8) / (x + absY)) >> 8);
        } else {
            angle = 154415 - (51471 * (((x + absY) << 8) / (absY - x)) >> 8);
        }

        if (y < 0) {
            angle = -angle;
        }
        return angle;
    }

    private static int approxHypot(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }

        int min, max;
        if (a < b) {
            min = a;
            max = b;
        } else {
            min = b;
            max = a;
        }
        int d = ((min * 441) + (max * 1007));
        if (max < (min << 4)) {
            d -= max * 40;
        }
        return d >> 10;
    }

    private static void drawSpacedText(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int yy = y + ((hash(61483 + (i * 13) + text.charAt(i)) >> 1) & 1);

            drawText(font, text.substring(i, i + 1), x, yy, 0x14);
            x += charWidth(font, text.substring(i, i + 1));
        }
    }

    private static int charWidth(int font, String text) {
        return measureText(font, text);
    }

    private static int fontSize(int font) {
        return getFontHeight(font);
    }

    private static int fontIdFor(int index) {
        switch (index) {
            case 0:
            default:
                return 40963;
            case 1:
                return 40963;
            case 2:
                return 40964;
        }
    }

    private static int getDefaultLevel() {
        return 0;
    }

    private static void drawCenteredText(String text, int cx, int cy) {
        if (text == null) {
            return;
        }
        if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            drawTextAligned(text, cx, cy, 3);
            return;
        }
        int size = getFontHeight(40963);
        drawText(40963, text, cx, cy - (size / 2), 0x11);
    }

    private static void drawDirectionButton(int dir, int cx, int cy) {
        switch (dir) {
            case 0:
                drawCell(466, cx - 2, cy - 2, 3, 3);
                drawCenteredText(labels[29], cx, cy);
                break;
            case 1:
                drawCell(465, cx, cy - 2, 3, 0);
                drawCenteredText(labels[27], cx, cy);
                break;
            case 2:
                drawCell(466, cx + 2, cy - 2, 3, 0);
                drawCenteredText(labels[30], cx, cy);
                break;
            case 3:
                drawCell(465, cx - 2, cy, 3, 3);
                drawCenteredText(labels[25], cx, cy);
                break;
            case 4:
                drawCell(465, cx + 2, cy, 3, 1);
                drawCenteredText(labels[26], cx, cy);
                break;
            case 5:
                drawCell(466, cx - 2, cy + 2, 3, 2);
                drawCenteredText(labels[31], cx, cy);
                break;
            case 6:
                drawCell(465, cx, cy + 2, 3, 5);
                drawCenteredText(labels[28], cx, cy);
                break;
            case 7:
                drawCell(466, cx + 2, cy + 2, 3, 1);
                drawCenteredText(labels[32], cx, cy);
                break;
            case 8:
                drawCell(461, cx, cy, 3, 0);
                drawCenteredText(labels[33], cx, cy);
                break;
        }
    }

    // Shifts every tile's first sprite index by the given offset.
    private static void handleFlagChange(int offset) {
        for (int i = 4; i < tileFlags.length; i += 4) {
            if ((tileFlags[i] >= 0)) {
                tileFlags[i] = (short) ((tileFlags[i] + offset));
            }
        }
        tileFlags[188] = (short) 467;
        tileFlags[192] = (short) 468;
    }

    private static void setMode(int next) {
        if (tileSet != next) {
            switch (tileSet) {
                case 3:
                    handleFlagChange((-modeCost(tileSet)));
                    unloadSprites(5);
                    break;
                case 2:
                    handleFlagChange((-modeCost(tileSet)));
                    unloadSprites(4);
                    break;
                case 1:
                    handleFlagChange((-modeCost(tileSet)));
                    unloadSprites(6);
                    break;
            }
            switch (next) {
                case 3:
                    loadSprites(5);
                    break;
                case 2:
                    loadSprites(4);
                    break;
                case 1:
                    loadSprites(6);
                    break;
            }
            handleFlagChange(modeCost(next));
            tileSet = next;
        }
    }

    private static void updateCooldowns() {
        for (int i = 0; i < 32; i++) {
            cooldownEnd2[i] = animTime - cooldownTotal[i];
        }
    }

    private static void loadLevel(int index) {
        int level = index;
        if (index == -1) {
            level = buildingData[worldIndex * 108 + stageIndex * 18];
        }
        if (level == loadedLevel) {
            for (int i = 0; i < collisionMap.length; i++) {
                if ((collisionMap[i] & 0x4000) != 0) {
                    collisionMap[i] &= 32768;
                }
            }
        } else {
            if (loadedLevel != -1) {
                collisionMap = null;
            }
            loadedLevel = level;
            collisionMap = readShorts(dataInts[188 + loadedLevel * 3], dataInts[188 + loadedLevel * 3 + 1], dataInts[188 + loadedLevel * 3 + 2], (short[]) null);
        }
        int length = collisionMap.length;
        mapWidth = collisionMap[length - 2];
        mapHeight = collisionMap[length - 1];
        boardOffsetX = (240 - mapWidth * 22) / 2;
        if (boardOffsetX < 0) {
            boardOffsetX = 0;
        }
        countdown = (319 - getFontHeight(0) - mapHeight * 22) / 2;
        if (countdown < 0) {
            countdown = 0;
        }
        boardTop = countdown;
        boardBottom = countdown + mapHeight * 22;
        boardLeft = boardOffsetX;
        boardRight = boardOffsetX + mapWidth * 22;
        bonusSpin = 320 - boardTop;
        animationTick = boardBottom - boardTop;
        animationCounter = 240 - boardRight;
        if (index == -1) {
            int theme = 1;
            if (worldIndex != 0) {
                int step = 0;
                if (worldIndex == 1) {
                    step = 1;
                }
                theme = step + 2;
            }
            setMode(theme);
        }
        cooldownEnd2 = new int[32];
        cooldownTotal = new int[32];
        int j = mapWidth * mapHeight;
        for (int i = 0; i < 32 && j < collisionMap.length - 2; i++) {
            if (collisionMap[j] == i) {
                cooldownTotal[i] = collisionMap[++j];
                j++;
            } else {
                cooldownTotal[i] = 0;
            }
            cooldownEnd2[i] = animTime - cooldownTotal[i];
        }
    }

    private static int modeCost(int mode) {
        if (mode == 1) {
            return 690;
        } else if (mode == 2) {
            return 471;
        } else if (mode == 3) {
            return 583;
        }
        return 0;
    }

    private static void clearCooldowns() {
        cooldownEnd2 = null;
        cooldownTotal = null;
    }

    private static int clampIndex(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= mapHeight) {
            y = mapHeight - 1;
        }
        return x + y * mapWidth;
    }

    private static int getTileIndex(int tile) {
        int base = (tile & 255) << 2;
        int frames;
        if ((frames = tileFlags[base + 1] & 255) > 1) {
            int group = (tile & (31 << 8)) >> 8;
            int time = animTime;
            int frame = 0;
            if (group != 0) {
                int elapsed;
                if ((elapsed = time - cooldownEnd2[group]) <= cooldownTotal[group]) {
                    if ((frame = 1 + elapsed / tileFlags[base + 2]) >= frames) {
                        frame = frames - 1;
                    }
                }
            } else {
                frame = time / tileFlags[base + 2];
            }
            return tileFlags[base] + frame % frames;
        }
        return tileFlags[base];
    }

    private static void drawMapTiles(int camX, int camY) {
        int offsetX = camX - ((240 - boardOffsetX) / 2 - 11);
        int startX = -(offsetX % 22) + boardOffsetX;
        int startCol = offsetX / 22;
        int offsetY = camY - ((320 - countdown) / 2 - 11);
        int startY = -(offsetY % 22) + countdown;
        int rowStart = offsetY / 22 * mapWidth;
        int cellCount = mapWidth * mapHeight;
        int rowEnd = rowStart + mapWidth;
        int markTile = getTileIndex(45);
        int lastIndex = -1;
        int lastTile = -1;
        for (int i = startY; i < 320; i += 22) {
            int j = startCol + rowStart;
            for (int i2 = startX; i2 < 240; i2 += 22) {
                int k;
                short cell;
                if ((cell = collisionMap[j]) != 0) {
                    if ((cell & ('\u8000')) != 0) {
                        drawCell(markTile, i2, i, 20, 0);
                    }
                    if ((cell & 0x4000) != 0) {
                        int index = cell & 8191;
                        if (entityData[index * 10 + 3] == 256) {
                            k = getAnimatedTile(index);
                        } else {
                            k = 0;
                        }
                    } else {
                        int index = cell & 8191;
                        if (lastIndex == index) {
                            k = lastTile;
                        } else {
                            lastIndex = index;
                            k = getTileIndex(index);
                            lastTile = k;
                        }
                    }
                    if (k > 0) {
                        drawCell(k, i2, i, 20, 0);
                    }
                }
                if (++j >= rowEnd) {
                    break;
                }
            }
            rowEnd += mapWidth;
            if ((rowStart += mapWidth) >= cellCount) {
                return;
            }
        }
    }

    private static void resetOrbits() {
        for (int i = 0; i < 5; i++) {
            orbits[i * 18 + 6] = i * 234 % orbits[i * 18 + 5];
            orbits[i * 18 + 7] = 0;
            orbits[i * 18 + 13] = i * 134 % orbits[i * 18 + 12];
            orbits[i * 18 + 14] = 0;
        }
        angle = (angle3 + 23040) % 92160;
        angle2 = 0;
        baseY = 0;
        baseX = 0;
        shipX = (240 - boardOffsetX) / 2 + ((playerState[0] * 22 / 16 >> 10) + boardOffsetX - (camPosX >> 10));
        animFrame = (320 - countdown) / 2 + ((playerState[1] * 22 / 16 >> 10) + countdown - (camPosY >> 10));
        orbitPhase = 0;
        trailPos = -100;
        orbitFlags = 0;
        orbitTick = 0;
        bonusTime = 0;
    }

    private static void setPair(int a, int b) {
        shipX = a;
        animFrame = b;
    }

    private static void updateAngle() {
        angle += angle2;
        angle2 = angle2 * 245 >> 8;

        int startAng;
        if ((startAng = angle >> 8) > 180) {
            startAng = -(360 - startAng);
        }
        angle2 -= startAng << 1;
        while (angle < 0) {
            angle += 92160;
        }
        while (angle >= 92160) {
            angle -= 92160;
        }
        while (angle < 0) {
            angle += 92160;
        }
        while (angle >= 92160) {
            angle -= 92160;
        }
    }

    private static void drawShip(boolean hidden) {
        if (!hidden) {
            int index = (angle >> 8) * 8 / 90, transform;
            transform = index >> 3 & 3;

            index = 14 + (index & 0x7);

            if (sceneId == 10 || sceneId == 11) {
                index = 13;
                transform = 0;
            }
            drawCell(index, shipX, animFrame, 3, transform);
        }
    }

    private static void pushOrbits(int dx, int dy, int div) {
        int angleFixed = atan2Approx(dy, dx), degrees;
        if ((degrees = 180 * angleFixed / 205887) < 0) {
            degrees = 360 + degrees;
        }
        int heading = (630 - degrees) % 360, dist;
        if ((dist = approxHypot(dx, dy) >> 6) < 0) {
            dist = 0;
        } else if (dist > 256) {
            dist = 256;
        }

        for (int i = 0; i < 5; i++) {
            int base = i * 18;
            int diff = (180 - (orbits[base + 8] + heading) % 360);
            int push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            orbits[base + 7] += push;
            diff = (180 - (orbits[base + 15] + heading) % 360);
            push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            orbits[base + 14] += push;
        }
    }

    private static void loadOrbitTables() {
        orbits = readInts(0, 568, 360, (int[]) null);
        for (int i = 0; i < 5; i++) {
            int base = i * 18;
            orbits[base] = orbits[base] * 22 / 16;
            orbits[base + 1] = orbits[base + 1] * 22 / 16;
        }
        sprites = readInts(0, 928, 256, (int[]) null);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = sprites[i] * 22 / 16;
        }
    }

    private static void releaseTables() {
        sprites = null;
        orbits = null;
    }

    private static void updateOrbits(int newBaseY, int newBaseX) {
        if (orbitTick == 0) {
            pushOrbits(newBaseY, newBaseX, 2500);
            int oldY = (int) baseY;
            baseY = newBaseY;
            newBaseY = oldY - (int) baseY;
            int oldX = (int) baseX;
            baseX = newBaseX;
            newBaseX = oldX - (int) baseX;
            pushOrbits(-newBaseY, -newBaseX, 350);
        }
        updateAngle();

        if (++orbitTick == 4) {
            orbitTick = 0;
        }
        trailPos -= 1024;
        if (trailLimit - trailPos > 65536) {
            trailPos = -10240;
        }
    }

    private static void drawScene(boolean flag) {
        int x = (240 - boardOffsetX) / 2 + (22 * playerState[0] / 16 >> 10) + boardOffsetX - (int) (camPosX >> 10), y;
        y = (320 - countdown) / 2 + (22 * playerState[1] / 16 >> 10) + countdown - (int) (camPosY >> 10);
        if (sceneId == 12) {
            for (int i = 0; i < 40 * boost / 0x4268; i++) {
                int phase, offsetX, offsetY, frame;
                phase = ((i & 1) == 0 ? 0 : 0x7FFFFFFF) + (((i & 1) == 0 ? 1 : -1) * (((hash(i * 13) >> 1) + (accumulatedTicks * (0x80 + i * 7) >> 10)))) + (angle >> 8);
                offsetX = ((40 * sinTable[(phase) % 360] >> 17) * 170) >> 8;
                offsetY = ((40 * sinTable[(((phase + 90) % 360))] >> 17) * 170) >> 8;

                frame = ((frame = (accumulatedTicks + i * 314) >> 8 & 3) == 1) ? 1 : ((frame == 2) ? 2 : ((frame == 3) ? 3 : 0));
                drawCell(12, x + offsetX, y + offsetY, 3, frame);
            }
        }

        if (flag) {
            setPair(x, y);
            drawShip(flag);
            return;
        }

        drawShip(flag);
        if ((playerState[13] & 2) != 0 && bonusEnabled != 0) {
            int blink, target = blink = 0, elapsed;
            if ((elapsed = accumulatedTicks - bonusTime) <= 2000) {
                if ((elapsed / 200 & 1) == 0) {
                    blink = 3;
                }
            }
            if (playerState[12] == bonusTarget) {
                target = 1;
            }
            drawCell(blink + (target + 40), x, y - 40 - 13 + 11, 3, 0);
        }
    }

    private static void drawBackground() {
        drawBox(playerState[0], playerState[1], -sinTable[(angle3 >> 8) % 360] >> 6, -cosTable[(angle3 >> 8) % 360] >> 6);
    }
}
