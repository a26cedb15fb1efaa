package game;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int tableCount;
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] workBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[11649];
    public static int loadStep;
    public static int loadIndex = 0;
    public static byte[] imageBytes;
    /** Outline colour used by the text renderer. */
    public static int textShadowColor;
    public static int stateMain;
    public static int stateSub;
    public static int stateNext;
    public static int statePrev;
    /** Current time in milliseconds. */
    public static int currentTime;
    /** Milliseconds elapsed since the previous frame. */
    public static int frameDelta;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static byte[] byteData;
    public static short[] spriteData;
    public static int[] resourceTable;
    public static String[] texts = new String[321];
    public static boolean[] switches = new boolean[20];
    public static Image backBuffer;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteStream;
    public static int[] hudValues = new int[5];
    public static int keyState;
    public static short[] eventCodes = new short[200];
    public static short[] eventArgs = new short[200];
    /** Number of laid-out text lines. */
    public static int textLineCount;
    public static int textLayoutSize;
    /** Height in pixels of the laid-out text. */
    public static int textHeight;
    public static int gameMode;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyRepeat;
    public static int keyHeld;
    public static short[][] spriteSheets;
    public static short[] scriptFlags;
    public static Speaker[] speakers;
    public static int targetCount;
    public static short activeSound;
    public static int levelIndex;
    public static int goalType;
    public static int[] goalData;
    public static int menuRowCount;
    public static int[] goalOffsets;
    public static boolean levelFailed;
    public static boolean timeMode;
    public static int totalItems;
    public static int timeOffset;
    public static boolean timedGoal;
    public static boolean dialogOpen;
    public static int scrollLine;
    public static boolean dialogHasOptions;
    public static int highlightedOption;
    public static int scrollLimit;
    public static int dialogMaxHeight;
    public static int portraitSprite;
    public static int speakerIndex;
    public static int panelTime;
    public static boolean panelPinned;
    public static int panelGoal;
    public static int resultStartTime;
    public static int[] scriptStack;
    public static int[] levelVars;
    public static int[] scriptSlots;
    public static short[] levelScript;
    public static int scriptCounter;
    public static int scriptClock;
    public static int elapsedMillis;
    public static byte[] levelOffsets;
    public static int dialogScroll;
    public static boolean resultPromptOnly;
    public static int[] bestRecords;
    public static byte[] goalCounts;
    public static int pendingSound;
    public static int touchState;
    public static int touchGoal;

    private static void drawDialog(int menuScroll) {
        if (textLayoutSize / 3 > 0) {
            highlightedOption = textLayoutSize / 3 * scrollLine / scrollLimit;
        }
        int height;
        if ((height = textHeight + 14) > 256) {
            height = 256;
        }
        int top = menuScroll >= menuRowCount * 28 - 480 ? 27 : 302 - height;
        if (speakerIndex >= 0) {
            drawBox(7, top, 226, height, speakers[speakerIndex].colors[0], speakers[speakerIndex].colors[1], false);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(speakers[speakerIndex].colors[2] | 0xff000000);
        } else {
            drawBox(7, top, 226, height, 13673590, 7293478, true);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        }
        setClip(8, top + 1, 224, height - 2);
        textShadowColor = 0;
        drawTextLines(1024, 13, top + 7, scrollLine < textLineCount ? scrollLine : textLineCount - 1);
        setClip(0, 0, 240, 320);
        drawSoftKeys(27, -1);
        boolean canScrollUp = false;
        if (scrollLine > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollLine < scrollLimit - 1) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    /** Draws a number right-aligned at x, padded to at least minDigits digits. */
    private static void drawNumber(int value, int minDigits, int x, int y) {
        int digits = 0;
        do {
            drawSprite(34 + value % 10, x, y, 24, 0);
            x -= 13;
            value /= 10;
            digits++;
        } while (value > 0 || digits < minDigits);
    }

    private static void openDialog(boolean withOptions, int speakerIndex, int textId, int option1, int option2,
            int option3) {
        StringBuffer buffer = new StringBuffer();
        GameScreen.speakerIndex = speakerIndex;
        portraitSprite = speakerIndex >= 0 ? speakers[speakerIndex].params[1] : -1;
        if (portraitSprite >= 0) {
            buffer.append('\u0014');
            buffer.append('\u001c');
            buffer.append(1);
            buffer.append(':');
        } else {
            buffer.append('\u0016');
        }
        if (textId >= 0) {
            buffer.append(texts[textId]);
        }
        if (withOptions) {
            buffer.append('\n');
            buffer.append('\u0016');
            buffer.append('\u001c');
            buffer.append(2);
            buffer.append(':');
            buffer.append('\u0014');
            for (int option = 1; option <= 3; option++) {
                String s = null;
                switch (option) {
                    case 1:
                        if (option1 >= 0) {
                            s = texts[option1];
                        }
                        break;
                    case 2:
                        if (option2 >= 0) {
                            s = texts[option2];
                        }
                        break;
                    case 3:
                        if (option3 >= 0) {
                            s = texts[option3];
                        }
                        break;
                    default:
                        break;
                }
                if (s != null) {
                    buffer.append('\u0018');
                    buffer.append('\u001b');
                    buffer.append(10 + option);
                    buffer.append(':');
                    buffer.append("- ");
                    buffer.append('\u001a');
                    buffer.append(s);
                    buffer.append('\u0018');
                    buffer.append('\n');
                }
            }
        }
        layoutText(1, 1024, buffer.toString(), 212, 242, true, false);
        dialogOpen = true;
        scrollLine = 0;
        dialogScroll = 0;
        dialogMaxHeight = 242;
        scrollLimit = textLineCount > textLayoutSize / 3 ? textLineCount : textLayoutSize / 3;
        dialogHasOptions = withOptions;
        highlightedOption = 0;
    }

    /** Slides the goal panel in and out and draws the selected goal's progress. */
    private static void drawGoalPanel() {
        int age;
        if ((age = currentTime - panelTime) > 500) {
            age = 500;
        }
        if (touchState == 3 && touchGoal > 0) {
            if (!panelPinned) {
                panelGoal = touchGoal - 1;
                panelTime = currentTime - (500 - age);
                panelPinned = true;
            }
        } else if (panelPinned) {
            panelPinned = false;
            panelTime = currentTime - (500 - age);
        }
        if (panelGoal == 4 && levelVars[6] != 0) {
            return;
        }
        int progress = currentTime - panelTime;
        if (!panelPinned) {
            if (progress > 500) {
                return;
            }
            progress = 500 - progress;
        }
        int goal;
        int status = goalStatus(goal = panelGoal);
        byte count = goalCounts[levelOffsets[levelIndex * 2] + goal + 1];
        int required = goalData[goalOffsets[goal + 1] + 2];
        int time = goalData[goalOffsets[goal + 1] + 1] - bestRecords[(levelOffsets[levelIndex * 2] + goal + 1) * 2 + 1];
        int extraHeight = goal == 4 ? 33 : 0;
        if (progress > 500) {
            progress = 500;
        }
        int y = (55 + extraHeight) * progress / 500 - (51 + extraHeight);
        drawFrame(4, y, 236, 51 + extraHeight + y);
        if (goal == 4 && !timeMode) {
            if (gameMode != 5) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append('\u0014');
                buffer.append('\u001c');
                buffer.append("1:");
                buffer.append('\u0016');
                buffer.append(formatText(texts[319], texts[320], 1));
                layoutText(5, 0, buffer.toString(), 224, 51 + extraHeight, true, false);
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
            drawTextLines(0, 8, y + 4, 0);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor((status == 0 ? 16777215 : 16776960) | 0xff000000);
        textShadowColor = 0;
        y += 4;
        drawString(1024, texts[60 + goal], 120, y, 17);
        y += 20;
        if (!timeMode) {
            if (status == 0) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
                drawString(0, texts[311], 120, y, 17);
            } else if (goal != 3) {
                String s = new StringBuffer().append(count).append('/').append(required).toString();
                int x = (240 - (digitStringWidth(s) + 15 + 5)) / 2;
                drawSprite(61, x, y, 20, 0);
                x += 20;
                int digitsX = x;
                int digitsY = y + 2;
                boolean complete = false;
                if (count == required) {
                    complete = true;
                }
                drawDigits(s, digitsX, digitsY, complete, false);
            } else {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                drawString(0, texts[313], 120, y, 17);
            }
            return;
        }
        if (status == 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
            drawString(0, texts[318], 120, y, 17);
            return;
        }
        String s = new StringBuffer().append(time / 60).append(':').append(time % 60 < 10 ? "0" : "").append(time % 60)
                .toString();
        int x = (240 - (digitStringWidth(s) + 18 + 4)) / 2;
        drawSprite(62, x, y, 20, 0);
        x += 22;
        drawDigits(s, x, y, true, false);
    }

    /** Returns 0 when not attempted, 1 when in progress, 2 when the count is reached, 3 when fully completed. */
    private static int goalStatus(int goal) {
        int best = bestRecords[(levelOffsets[levelIndex * 2] + goal + 1) * 2 + 1];
        int limit = goalData[goalOffsets[goal + 1] + 1];
        byte count = goalCounts[levelOffsets[levelIndex * 2] + goal + 1];
        int required = goalData[goalOffsets[goal + 1] + 2];
        if (best < 0 && (count == 0 || timeMode)) {
            return 0;
        }
        if (best <= limit && count >= required) {
            return 3;
        }
        if (count >= required) {
            return 2;
        }
        return 1;
    }

    private static void drawBox(int x, int y, int width, int height, int fillColor, int borderColor, boolean framed) {
        if (framed) {
            drawFrame(x, y, x + width, y + height);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(fillColor | 0xff000000);
        graphics.fillRect(x, y, width, height);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(borderColor | 0xff000000);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawFrame(int left, int top, int right, int bottom) {
        setClip(left, top, right - left, bottom - top);
        for (int rowY = top; rowY < bottom; rowY += 42) {
            for (int tileX = left + 20; tileX < right - 20; tileX += 20) {
                drawSprite(7, tileX, rowY, 20, 0);
            }
            drawSprite(6, left, rowY, 20, 0);
            drawSprite(6, right, rowY, 24, 4);
        }
        setClip(0, 0, 240, 320);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-9483738);
        graphics.drawRect(left, top, right - left, bottom - top);
    }

    private static int digitStringWidth(String s) {
        return s.length() * 13;
    }

    /** Draws digits, '/' and ':' with the digit sprites; highlighted ones use the second glyph set. */
    private static void drawDigits(String s, int x, int y, boolean highlight, boolean toggleAtSlash) {
        int glyphOffset = highlight ? 12 : 0;
        for (int index = 0; index < s.length(); index++) {
            char ch;
            switch (ch = s.charAt(index)) {
                case '/':
                    if (toggleAtSlash) {
                        glyphOffset ^= 0xc;
                    }
                    drawSprite(44 + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
                case ':':
                    drawSprite(45 + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
                default:
                    drawSprite(-14 + ch + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
            }
        }
    }

    private static void drawResultPanel() {
        int count = levelVars[4];
        int target = targetCount;
        int remaining = goalData[goalOffsets[goalType] + 1] - elapsedMillis / 1000;
        int limit = goalData[goalOffsets[goalType] + 1];
        int offset = 0;
        if (timeOffset >= 0) {
            offset = timeOffset;
        }
        int allowed = limit - offset;
        boolean notFailed = !levelFailed;
        boolean reached = false;
        if (count == target) {
            reached = true;
        }
        boolean targetReached = reached;
        int age;
        if ((age = currentTime - resultStartTime) < 0) {
            return;
        }
        age -= 250;
        if (age < 0) {
            age = 0;
        }
        boolean inTime = false;
        if (remaining > allowed || timeOffset < 0 && remaining > 0) {
            inTime = true;
        }
        boolean withinTime = inTime;
        int rows;
        if (!timedGoal && targetReached && notFailed && !resultPromptOnly || timedGoal && withinTime) {
            rows = 3;
        } else {
            int extraRow = 0;
            if (timedGoal || goalType != 4) {
                extraRow = 1;
            }
            rows = extraRow + 1;
        }
        int height = rows * 25 + 14;
        int top = 50;
        if (50 > 319 - fontHeight(1024) - height - 1) {
            top = 319 - fontHeight(1024) - height - 1;
        }
        int y = -101 + (101 + top) * (age < 250 ? age : 250) / 250;
        drawBox(7, y, 226, height, 13673590, 7293478, true);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-256);
        textShadowColor = 0;
        y += 7;
        if (resultPromptOnly) {
            if (age >= 500) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                textShadowColor = 16777215;
                drawPrompt(316, y);
            }
        } else {
            String s = new StringBuffer().append(texts[315]).toString();
            int width = stringWidth(1024, s);
            if (age < 500) {
                // Reveal the title letter by letter, the newest letter bouncing in.
                int shown = age * s.length() / 500;
                int phase = age % (500 / s.length()) * 10 / (500 / s.length()) - 5;
                int bounce = 5 - phase * phase / 5;
                String prefix = s.substring(0, shown <= s.length() ? shown : s.length());
                int prefixWidth = stringWidth(1024, prefix);
                drawString(1024, prefix, 120 - width / 2, y, 20);
                if (shown < s.length()) {
                    drawString(1024, s.substring(shown, shown + 1), 120 - width / 2 + prefixWidth, y - bounce, 20);
                }
            } else {
                drawString(1024, s, 120 - width / 2, y, 20);
            }
        }
        y += 25;
        if (age >= 1000) {
            if (timedGoal) {
                String s = new StringBuffer().append(remaining / 60).append(':').append(remaining % 60 < 10 ? "0" : "")
                        .append(remaining % 60).append('/').append(allowed / 60).append(':')
                        .append(allowed % 60 < 10 ? "0" : "").append(allowed % 60).toString();
                int x = (240 - (digitStringWidth(s) + 18 + 4)) / 2;
                drawSprite(62, x, y, 20, 0);
                x += 22;
                drawDigits(s, x, y, withinTime, true);
            } else if (goalType < 4) {
                String s = new StringBuffer().append(count).append('/').append(target).toString();
                int x = (240 - (digitStringWidth(s) + 15 + 4)) / 2;
                drawSprite(61, x, y, 20, 0);
                x += 19;
                drawDigits(s, x, y + 2, targetReached, false);
            }
        }
        if (!timedGoal && targetReached && notFailed && !resultPromptOnly || timedGoal && withinTime) {
            y += 25;
            if (age >= 1500) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                textShadowColor = 16777215;
                drawPrompt((timedGoal ? 1 : 0) + 316, y);
                if (age - frameDelta < 1500) {
                    pendingSound = (timedGoal ? 1 : 0) + 22;
                }
            }
        }
    }

    /** Draws a centred text line between two animated marker sprites. */
    private static void drawPrompt(int textId, int y) {
        String s = new StringBuffer().append(texts[textId]).toString();
        int width = stringWidth(1024, s);
        int x = (240 - (width + 54)) / 2;
        int frame;
        if ((frame = currentTime / 100 % 6) > 2) {
            frame = 5 - frame;
        }
        frame += 58;
        drawSprite(frame, x, y, 20, 0);
        x += 26;
        drawString(1024, s, x, y + 3, 20);
        drawSprite(frame, x + (width + 5), y, 20, 0);
    }

    /** Returns the size of a dialog item packed as width << 16 | height. */
    private static int dialogItemSize(int type, int item) {
        switch (type) {
            case 1:
                if (item == 1) {
                    if (portraitSprite >= 0) {
                        return spriteWidth(portraitSprite) + 7 << 16 | spriteHeight(portraitSprite);
                    }
                    return 0;
                }
                if (item == 4) {
                    return 983061;
                }
                return 13893635;
            case 5:
                if (item == 1) {
                    return 4259916;
                }
                return 2949141;
            default:
                return 0;
        }
    }

    private static void drawDialogItem(int type, int item, int x, int y) {
        switch (type) {
            case 1:
                if (item == 1) {
                    if (portraitSprite >= 0) {
                        drawAnimFrame(portraitSprite,
                                currentTime / 500 % spriteSheets[portraitSprite >>> 11][spriteSheets[portraitSprite >>> 11][(portraitSprite & 0x7ff) + 1]],
                                x + 3, y + 3, 20, 0);
                    }
                } else if (item == 4) {
                    drawSprite(61, x, y, 20, 0);
                } else {
                    DirectUtils.getDirectGraphics(graphics)
                            .setARGBColor(speakers[speakerIndex].colors[0] >> 1 & 0x7f7f7f | 0xff000000);
                    graphics.drawLine(x, y, x + 240 - 28, y);
                }
                return;
            case 5:
                {
                    if (item == 1) {
                        drawSprite(475, x, y, 20, 0);
                        return;
                    }
                    int collected = 0;
                    for (int goal = 1; goal <= 4; goal++) {
                        collected += goalCounts[levelOffsets[levelIndex * 2] + goal];
                    }
                    drawSprite(61, x, y, 20, 0);
                    x += 17;
                    drawDigits(new StringBuffer().append(totalItems - collected).toString(), x, y + 2, false, false);
                    break;
                }
            default:
                break;
        }
    }

    private static int dialogFontId() {
        return 1024;
    }

    private static int dialogTextColor(int type, int item) {
        if (type == 4) {
            return 16711680;
        }
        if (type == 3) {
            return 13673590;
        }
        if (type == 2) {
            return 13673590;
        }
        textShadowColor = 0;
        if (type == 1 && speakerIndex >= 0) {
            switch (item) {
                case 1:
                    return speakers[speakerIndex].colors[3];
                case 2:
                    return speakers[speakerIndex].colors[4];
                default:
                    break;
            }
        } else {
            switch (item) {
                case 1:
                    return 16776960;
                case 2:
                    return 16737792;
                default:
                    break;
            }
        }
        if (item - 11 == highlightedOption) {
            return 16776960;
        }
        return 16777215;
    }

    private static void initScripts() {
        scriptStack = new int[512];
        levelVars = new int[64];
        scriptSlots = new int[24];
        levelScript = null;
        resetScriptState();
    }

    private static void loadLevelScript(int level, int part) {
        if (levelScript != null) {
            levelScript = null;
        }
        levelScript = loadShorts(resourceTable[195 + (levelScriptIndex(level) + 1 + part * 2 + 1) * 3],
                resourceTable[195 + ((levelScriptIndex(level) + 1 + part * 2 + 1) * 3 + 1)],
                resourceTable[195 + ((levelScriptIndex(level) + 1 + part * 2 + 1) * 3 + 2)], (short[]) null);
        for (int index = 11; index < levelVars.length; index++) {
            levelVars[index] = 0;
        }
        for (int index = 0; index < scriptSlots.length; index++) {
            scriptSlots[index] = 0;
        }
        scriptCounter = 0;
        for (int index = 0; index < scriptFlags.length; index++) {
            scriptFlags[index] = 0;
        }
    }

    /** Returns the first of the 8 script slots not in use, or -1. */
    private static int findFreeScriptSlot() {
        for (int slot = 0; slot < 8; slot++) {
            if (scriptSlots[slot * 3] == 0) {
                return slot;
            }
        }
        return -1;
    }

    private static void startScript(int script, int flag, int arg0, int arg1, int arg2) {
        int slot;
        if ((slot = findFreeScriptSlot()) >= 0) {
            int pos = slot * 64;
            scriptStack[pos++] = flag;
            scriptStack[pos++] = arg0;
            scriptStack[pos++] = arg1;
            scriptStack[pos++] = arg2;
            scriptSlots[slot * 3] = 1;
            runScript(script, pos, slot * 64, (slot + 1) * 64 - 1, slot);
        }
    }

    private static void startScript(int script, int arg0, int arg1, int arg2) {
        startScript(script, 0, arg0, arg1, arg2);
    }

    private static void startScript(int script, int arg1, int arg2) {
        startScript(script, 0, 0, arg1, arg2);
    }

    private static void startScript(int script, int arg2) {
        startScript(script, 0, 0, 0, arg2);
    }

    private static void startScript(int script) {
        startScript(script, 0, 0, 0, 0);
    }

    private static void resumeScripts() {
        for (int slot = 0; slot < 8; slot++) {
            resumeScript(slot);
        }
    }

    /** Continues a waiting script once its wake time has passed. */
    private static void resumeScript(int slot) {
        if (scriptSlots[slot * 3] > 0 && scriptSlots[slot * 3 + 1] < scriptClock && scriptSlots[slot * 3 + 1] > 0) {
            int pos = scriptSlots[slot * 3];
            int pushResult = scriptStack[--pos];
            int end = scriptStack[--pos];
            int start = scriptStack[--pos];
            int script = scriptStack[--pos];
            if (pushResult != 0) {
                scriptStack[pos++] = scriptSlots[slot * 3 + 2];
            }
            runScript(script, pos, start, end, slot);
        }
    }

    /** Marks the scripts whose bits are set in the mask as waiting, storing the given value for them. */
    private static void pauseScripts(int mask, int value) {
        for (int slot = 0; slot < 8; slot++) {
            if ((mask & 1) == 1 && scriptSlots[slot * 3 + 1] == 0) {
                scriptSlots[slot * 3 + 1] = 1;
                scriptSlots[slot * 3 + 2] = value;
            }
            mask >>= 1;
        }
    }

    private static void pauseScripts(int mask) {
        pauseScripts(mask, 0);
    }
}
