package game;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int difficulty;
    public static int level;
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static int chunkLength;
    public static byte[] backBuffer2 = new byte[11649];
    public static int fontStyle;
    public static Graphics screenGraphics = null;
    public static int displayWidth;
    public static int buttonHeight;
    public static int spriteCount;
    public static boolean paused;
    public static boolean gameActive;
    public static int frameCounter;
    public static byte[] saveData;
    public static short[] frameOffsets;
    public static boolean hidden;
    public static DataInputStream dataStream;
    public static String[] strings = new String[321];
    public static Graphics graphics;
    public static boolean inGame;
    public static boolean gamePaused;
    public static int menuState;
    public static boolean hasSave;
    public static boolean fastMode2;
    public static boolean hideHud;
    public static int[] counts = new int[5];
    public static int[] itemCounts = new int[51];
    public static int menuDepth;
    public static int selectedItem;
    public static int cellSize;
    public static int currentLevel;
    public static int comboTimer;
    public static int animPhase;
    public static int messageTimer;
    public static int rowIndex;
    public static String message;
    public static short[] enemyType = new short[1200];
    public static short[] enemyX = new short[200];
    public static short[] enemyY = new short[80];
    public static short[] frameRects = new short[200];
    public static int runCount;
    public static int inlineImageCount;
    public static int bulletCount;
    public static int frameRectCount;
    public static int imageCount;
    public static int cameraLeft;
    public static int bulletY;
    public static int currentBannerId;
    public static int bannerId;
    public static int linesPerPage;
    public static int pageCount;
    public static int hitFlash;
    public static int textFont;
    public static int activeCount;
    public static int menuScroll;
    public static String message2;
    public static boolean lineWrap;
    public static int maxLineWidth;
    public static int carCount;
    public static boolean bossActive2;
    public static short[][] chunks;
    public static int cursor;
    public static int cursorY;

    private static void drawScreen() {
        setClipRect(0, 0, 240, 320);
        if (hideHud) {
            drawScreen2();
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            drawLines(1024, 21, 147, rowIndex * linesPerPage);
            boolean flag = false;
            if (rowIndex > 0) {
                flag = true;
            }
            boolean flag1 = false;
            if (rowIndex < pageCount - 1) {
                flag1 = true;
            }
            drawArrows(flag, flag1);
            drawTitles(2, 3);
            return;
        }
        if (fastMode2) {
            drawIntroSequence();
            drawTitles(67, -1);
            return;
        }
        hasSave = true;
        drawScreen2();
        int selectionY = 147;
        int selection = -1;
        boolean flag = false;
        boolean flag1 = false;
        int rightKey;
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (inGame) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (currentLevel) {
            case 0:
                for (int b = comboTimer; b < cellSize && b - comboTimer < messageTimer; b++) {
                    int item = itemCounts[b] * 4;
                    short i1 = frameOffsets[800 + item];
                    short k1 = frameOffsets[800 + (item + 1)];
                    short l1 = frameOffsets[800 + (item + 2)];
                    short textId = frameOffsets[800 + (item + 3)];
                    String s4 = strings[textId];
                    int i2 = 16777215;
                    if (i1 == 4) {
                        String s6 = s4 + " : ";
                        if (saveData[k1] == 1) {
                            s4 = s6 + strings[10];
                        } else {
                            s4 = s6 + strings[11];
                        }
                    }
                    int textX = 120;
                    if (i1 == 5) {
                        s4 += " : ";
                        int labelWidth = stringWidthOf(1024, s4);
                        int meterX = 120 - (labelWidth + resetLevel() >> 1) + labelWidth;
                        textX = meterX - (labelWidth >> 1);
                        if (k1 == 0) {
                            drawMeter(meterX, selectionY, resetLevel(), 18, saveData[2]);
                        } else {
                            drawMeter(meterX, selectionY, resetLevel(), 18, saveData[k1]);
                        }
                    }
                    if (l1 == 1) {
                        i2 = 13673590;
                    } else if (b == selectedItem) {
                        i2 = 16777215;
                        if (i1 == 4) {
                            selection = 7;
                        } else if (i1 == 5) {
                            if (k1 == 0) {
                                int j1 = 0;
                                if (saveData[2] != 0) {
                                    j1 = 1;
                                }
                                selection = j1 + 10;
                            } else {
                                int j1 = 0;
                                if (saveData[k1] != 0) {
                                    j1 = 1;
                                }
                                selection = j1 + 10;
                            }
                        } else {
                            selection = 5;
                        }
                    }
                    fontStyle = 0;
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(i2 | 0xff000000);
                    drawText(1024, s4, textX, selectionY, 17);
                    if ((i1 == 5 || i1 == 6) && b == selectedItem) {
                        int width = stringWidthOf(1024,
                                strings[frameOffsets[800 + ((item >> 2) * 4 + 3)]] + (i1 == 5 ? " : " : ""));
                        int extra = 1;
                        if (i1 == 5) {
                            extra = resetLevel();
                        }
                        drawSideArrows(true, true, width + extra + 2 + 3, selectionY);
                    }
                    selectionY += 18;
                }
                if (comboTimer > 0) {
                    flag = true;
                }
                if (comboTimer < cellSize - messageTimer) {
                    flag1 = true;
                }
                drawArrows(flag, flag1);
                drawTitles(selection, rightKey);
                return;
            case 1:
                fontStyle = 0;
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawLines(1024, 21, 147, animPhase);
                if (animPhase > 0) {
                    flag = true;
                }
                if (animPhase < hitFlash) {
                    flag1 = true;
                }
                drawArrows(flag, flag1);
                drawTitles(-1, rightKey);
                return;
            case 2:
                drawLevelSelect(counts[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static void adjustLevel(int j, int l) {
        if (j == 0) {
            if (l == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (l > 0) {
                if ((saveData[2] += 8) > 64) {
                    saveData[2] = 0;
                }
            } else if ((saveData[2] -= 8) < 0) {
                saveData[2] = 64;
            }
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
                loadSounds();
            }
            setVolume(saveData[2]);
            return;
        }
    }

    private static int resetLevel() {
        return 60;
    }

    private static void drawMeter(int i, int j, int l, int i1, int j1) {
        int k1 = (l << 8) / 8;
        for (int l1 = 0; l1 < 8; l1++) {
            if (j1 * 8 >> 6 > l1) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            } else {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
            }
            graphics.fillRect(i + l1 * (k1 >> 8), j + 1, (k1 >> 8) - 1, i1 - 2);
        }
    }

    private static void setText(int i, String s, int j, int k, boolean flag) {
        layoutText(-1, i, s, j - 2, k, flag, true);
        linesPerPage = k / fontHeight(i);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int l = 1; l < imageCount; l++) {
            if (enemyX[l] - enemyX[carCount] >= cameraLeft) {
                carCount = l - 1;
                pageCount++;
            }
        }
        hitFlash = bulletCount - 1;
    }

    // Control characters in msg: '\u0013' font, '\u001b' color, '\u0019' inline image,
    // '\u001c' floating image, '\u0014'..'\u0016' alignment, '\u0018' frame box, '\u001a' indent.
    private static void layoutText(int i, int j, String msg, int maxWidth, int limit, boolean flag, boolean flag1) {
        carCount = 0;
        imageCount = 0;
        int lastMark = (int) System.currentTimeMillis();
        bossActive2 = false;
        if (flag) {
            bannerId = i;
            textFont = j;
            activeCount = maxWidth;
            menuScroll = limit;
            message2 = msg;
            lineWrap = flag1;
        }
        currentBannerId = i;
        message = null;
        message = msg;
        cameraLeft = limit;
        runCount = 0;
        bulletCount = 0;
        maxLineWidth = 0;
        int runPos = 0;
        int pos = 0;
        int startX = 0;
        int lineY = 0;
        int fontH = fontHeight(j);
        int spaceWidth = stringWidthOf(j, " ");
        int lineHeight = 0;
        int align = flag1 ? 2 : 0;
        enemyX[0] = 0;
        int lineCount = 1;
        int x = 0;
        int right = maxWidth;
        int imagePos = 0;
        int floatLeft = 0;
        int floatRight = right;
        int floatBottom = -1;
        int vAlignImage = 0;
        int hAlignImage = 0;
        int indent = 0;
        int tabWidth;
        if ((tabWidth = maxWidth / 8) == 0) {
            tabWidth = 1;
        }
        int wordWidth = 0;
        int vAlignRun = 0;
        int alignChanged = 0;
        int hAlignRun = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int nextAlign = align;
        int length = msg.length();
        frameRectCount = 0;
        int inBox = 0;
        short boxLine = 0;
        short boxTop = 0;
        while (pos < length) {
            if ((!inGame || !gamePaused && inGame) && (int) (System.currentTimeMillis() - lastMark) > 250) {
                showLoadingFrame();
                lastMark = (int) System.currentTimeMillis();
            }
            char token = msg.charAt(pos);
            pos++;
            int lineBreak = 0;
            int hardBreak = 0;
            switch (token) {
                case '\t':
                    if (align == 1) {
                        right = maxWidth + (right - maxWidth - tabWidth) / tabWidth * tabWidth;
                        break;
                    }
                    x = (x + tabWidth) / tabWidth * tabWidth;
                    break;
                case '\n':
                    indent = 0;
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int value = 0;
                    for (; msg.charAt(pos) != ':'; pos++) {
                        value = value * 10 + (msg.charAt(pos) - 48);
                    }
                    pos++;
                    if (token != '\u0019' && token != '\u001c') {
                        if (token == '\u001b') {
                            enemyType[runPos++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        enemyType[runPos++] = (short) -(value + 1);
                        spaceWidth = stringWidthOf(j = getFontSize(), " ");
                        fontH = fontHeight(j);
                        if (x == lineStart) {
                            lineHeight = fontH;
                        }
                        break;
                    }
                    int size = getBorderColor(i, value);
                    int imageWidth = size >> 16 & 0xffff;
                    int imageHeight = size & 0xffff;
                    if (token == '\u0019') {
                        startX = x;
                        if ((x += imageWidth) > right && maxWidth - indent >= imageWidth) {
                            pos = tagStart;
                            lineBreak = 1;
                            break;
                        }
                        enemyY[imagePos++] = (short) value;
                        enemyY[imagePos++] = (short) startX;
                        enemyY[imagePos++] = (short) lineY;
                        enemyY[imagePos++] = (short) imageHeight;
                        if (lineHeight < imageHeight) {
                            lineHeight = imageHeight;
                        }
                        lineEnd = x;
                        if (pos == length) {
                            lineBreak = 1;
                        }
                        break;
                    }
                    if (x == 0) {
                        switch (align) {
                            case 0:
                                startX = 0;
                                floatLeft = imageWidth;
                                x = imageWidth;
                                break;
                            case 1: {
                                int left = maxWidth - imageWidth;
                                startX = left;
                                floatRight = left;
                                right = left;
                                break;
                            }
                            case 2:
                                startX = (maxWidth - imageWidth) / 2;
                                lineHeight = imageHeight;
                                lineBreak = 1;
                                hardBreak = 1;
                                for (int h = fontH; h < imageHeight; h += fontH) {
                                    enemyX[lineCount] = (short) (lineY + h);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStart = x;
                        floatBottom = lineY + imageHeight + 2;
                        enemyY[imagePos++] = (short) value;
                        enemyY[imagePos++] = (short) startX;
                        enemyY[imagePos++] = (short) lineY;
                        enemyY[imagePos++] = (short) imageHeight;
                        vAlignImage = imagePos;
                        hAlignImage = imagePos;
                        break;
                    }
                    indent = 0;
                    lineBreak = 1;
                    hardBreak = 1;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = token - 20;
                    if (flag1 && align == 1 && nextAlign == 0 && x > lineStart) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && x > lineStart) {
                        lineBreak = 1;
                    }
                    break;
                case '\u0018':
                    if (inBox != 0) {
                        frameRects[frameRectCount++] = boxLine;
                        frameRects[frameRectCount++] = boxTop;
                        frameRects[frameRectCount++] = (short) (lineY - boxTop + lineHeight + 2);
                        inBox = 0;
                        break;
                    }
                    boxLine = (short) (lineCount - 1);
                    boxTop = (short) lineY;
                    inBox = 1;
                    break;
                case '\u001a':
                    indent = x;
                    break;
                case ' ':
                    if (x > lineStart) {
                        x += spaceWidth;
                    }
                    for (; pos < length && msg.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int room = right - x;
                    int breakAfter = 0;
                    int lineRoom = floatRight - floatLeft - indent;
                    for (; pos <= length; pos++) {
                        int c;
                        if ((c = pos == length ? -1 : (int) msg.charAt(pos)) == 32 || c == 10 || c == 9
                                || c >= 19 && c <= 28 || c == -1) {
                            int w;
                            if ((w = stringWidthOf(j, msg.substring(wordStart, pos))) > room) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    if (c == 32 && w - wordWidth < lineRoom) {
                                        breakAfter = 1;
                                    }
                                    break;
                                }
                                if (room < lineRoom && w < lineRoom) {
                                    pos = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // the word is wider than a line: split it where it stops fitting
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = stringWidthOf(j, msg.substring(wordStart, pos));
                                for (; partWidth < room; partWidth = stringWidthOf(j, msg.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                if (wordStart == --pos) {
                                    if (partWidth < lineRoom) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = stringWidthOf(j, msg.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = w;
                            if (c != 32) {
                                for (; msg.charAt(pos - 1) == ' '; pos--) {
                                }
                                int trimmed = 0;
                                if (pos > wordStart) {
                                    trimmed = stringWidthOf(j, msg.substring(wordStart, pos));
                                }
                                wordWidth = trimmed;
                                break;
                            }
                        }
                    }
                    if (lineBreak == 0) {
                        startX = x;
                        lineEnd = x += wordWidth;
                        enemyType[runPos++] = (short) wordStart;
                        enemyType[runPos++] = (short) (pos - wordStart);
                        enemyType[runPos++] = (short) startX;
                        enemyType[runPos++] = (short) lineY;
                        enemyType[runPos++] = (short) wordWidth;
                        enemyType[runPos++] = (short) fontH;
                        if (breakAfter != 0) {
                            lineBreak = 1;
                        }
                        if (lineHeight < fontH) {
                            lineHeight = fontH;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < x) {
                    maxLineWidth = x;
                }
                if (align != 0) {
                    int shift = right - lineEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignRun < runPos) {
                        if (enemyType[hAlignRun] >= 0) {
                            enemyType[hAlignRun + 2] += shift;
                            hAlignRun += 6;
                            continue;
                        }
                        hAlignRun++;
                    }
                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        enemyY[hAlignImage + 1] += shift;
                    }
                    if (align == 1) {
                        maxLineWidth = right;
                        x = lineStart;
                        right = lineStart + shift;
                    } else if (nextAlign == 1) {
                        x = lineEnd;
                    } else {
                        x = lineStart;
                        right -= lineEnd;
                    }
                } else {
                    hAlignRun = runPos;
                    hAlignImage = imagePos;
                }
                lineStart = x;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // center every run and image of the finished line vertically
                while (vAlignRun < runPos) {
                    if (enemyType[vAlignRun] >= 0) {
                        enemyType[vAlignRun + 3] += (lineHeight - enemyType[vAlignRun + 5]) / 2;
                        vAlignRun += 6;
                        continue;
                    }
                    vAlignRun++;
                }
                for (; vAlignImage < imagePos; vAlignImage += 4) {
                    enemyY[vAlignImage + 2] += (lineHeight - enemyY[vAlignImage + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak != 0) {
                    lineY += 0;
                }
                lineHeight = fontH;
                if (lineY > floatBottom) {
                    x = indent;
                    right = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    x = indent > floatLeft ? indent : floatLeft;
                    right = floatRight;
                }
                lineStart = x;
                lineEnd = x;
                enemyX[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        while (lineY <= floatBottom) {
            lineY += fontH;
            enemyX[lineCount] = (short) lineY;
            lineCount++;
        }
        bulletY = lineY;
        runCount = runPos;
        inlineImageCount = imagePos;
        imageCount = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (enemyX[imageCount - 1] - enemyX[lineCount - 1] > limit) {
                lineCount++;
                break;
            }
        }
        bulletCount = lineCount;
        bossActive2 = true;
        hidden = false;
    }

    private static void drawLines(int i, int j, int k, int l) {
        if (!bossActive2) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = i;
        int run = 0;
        short top = enemyX[l];
        while (run < runCount) {
            if (enemyType[run] >= 0) {
                int rowY;
                if ((rowY = enemyType[run + 3] - top) >= 0 && rowY <= cameraLeft - enemyType[run + 5]) {
                    int drawY = rowY + k;
                    int drawX = j + enemyType[run + 2];
                    short start = enemyType[run];
                    drawText(i, message.substring(start, start + enemyType[run + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                run += 6;
                continue;
            }
            // negative entries switch the font, or the color above 16383
            int code;
            if ((code = -enemyType[run] - 1) < 16383) {
                i = code == 0 ? baseFont : getFontSize();
            } else {
                code -= 16383;
                DirectUtils.getDirectGraphics(graphics)
                        .setARGBColor((code == 0 ? color : getItemColor(currentBannerId, code)) | 0xff000000);
            }
            run++;
        }
        for (int n = 0; n < inlineImageCount; n += 4) {
            int rowY;
            if ((rowY = enemyY[n + 2] - top) >= -enemyY[n + 3] && rowY < cameraLeft) {
                int drawX = j + enemyY[n + 1];
                drawItem2(currentBannerId, enemyY[n], drawX, rowY + k);
            } else if (rowY >= 0) {
                break;
            }
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color | 0xff000000);
    }

    private static boolean stepPage(int byte2) {
        if (byte2 == 2 && ++carCount > hitFlash) {
            carCount = hitFlash;
            return false;
        }
        if (byte2 == 4 && --carCount < 0) {
            carCount = 0;
            return false;
        }
        return true;
    }

    private static boolean movePage(int i) {
        if (i == 1) {
            for (int k = carCount + 1; k < imageCount; k++) {
                if (enemyX[k] - enemyX[carCount] > cameraLeft) {
                    k--;
                    if (carCount != k) {
                        carCount = k;
                    } else {
                        carCount++;
                    }
                    return true;
                }
            }
        }
        if (i == 3) {
            if (carCount == 0) {
                return false;
            }
            int l = carCount;
            do {
                if (carCount <= 0) {
                    carCount = 0;
                    return true;
                }
                carCount--;
            } while (enemyX[l] - enemyX[carCount] <= cameraLeft);
            carCount++;
            if (l == carCount) {
                carCount--;
            }
            return true;
        }
        return false;
    }

    private static void loadChunk(int i, int l) {
        try {
            if (chunks == null) {
                chunks = new short[11][];
            }
            if (chunks[i] != null) {
                return;
            }
            chunks[i] = new short[1 + l];
            openResource("k".concat(String.valueOf(i)), 0L);
            for (int n = 0; n < l; n++) {
                chunks[i][n] = dataStream.readShort();
            }
            closeResourceStream();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    private static short readShortAt(int i) {
        int j = i >>> 11;
        return chunks[j][3 + chunks[j][1 + (i & 0x7ff)]];
    }
}
