package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: sound playback and stopping, font selection and text drawing, clipping, the frame timer,
// record store and resource loading, key input, and the paint and wait cycle.
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int frameCounter;
    public static int cursor2;
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static short[][] animationTable;
    public static boolean busy = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static boolean isPaused;
    public static int displayWidth;
    public static byte[] backBuffer2 = new byte[11649];
    public static Image[] frames = new Image[1036];
    // Time until which the current non-priority sound blocks others.
    public static int tickCounter = 0;
    // Priority of the current non-priority sound.
    public static int elapsed = 0;
    public static byte[] levelData;
    public static Player bgmPlayer;
    // Volume level applied to newly created players.
    public static int volume = 100;
    // Sound assets: either a prepared Player or raw sound bytes.
    public static Object[] soundClips;
    public static boolean paused = false;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font mediumFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font font = Font.getFont(0, 0, 8);
    // Outline/shadow colour used by drawText.
    public static int fontStyle;
    // Last font style, frame and graphics target applied by setFontStyle.
    public static int selectedIndex = -1;
    public static int curKey = -1;
    public static Graphics screenGraphics = null;
    // Current clip rectangle.
    public static int scrollX;
    public static int clipY;
    public static int cameraX2;
    public static int cameraX3;
    // Frame counter.
    public static int cameraY3;
    // Smoothed time since the timer started.
    public static int currentTime;
    public static int accumulatedTime;
    // Smoothed time step of the last frame.
    public static int bestTime;
    // Blink state toggled every 300 ms.
    public static boolean paused2;
    public static int blinkTime;
    public static boolean paused3;
    public static int xOffset;
    public static int cursorY2;
    public static int level;
    public static int actionCount;
    public static int animFrame;
    public static int[] frameSamples = new int[4];
    // Persistent 8-byte options record.
    public static byte[] saveData;
    // Per-sound type codes.
    public static byte[] saveData2;
    public static short[] frameOffsets;
    public static int[] cellCache;
    public static boolean gameOver2;
    public static boolean isFinished;
    public static byte colorDepth;
    public static boolean hidden;
    public static int bestScore;
    public static DataInputStream dataStream;
    public static String[] strings = new String[321];
    // Queued key events: key index and whether it was a press.
    public static int[] counters = new int[20];
    // Currently held keys.
    public static boolean[] unlocked = new boolean[111];
    public static boolean[] visibleFlags = new boolean[20];
    public static int cameraY = 0;
    public static boolean hasKeyInput;
    public static Image backBuffer;
    public static Graphics backGraphics;
    // Active graphics target for drawing.
    public static Graphics graphics;
    // Set when a frame has been requested and not yet painted.
    public static boolean flashOn = false;
    public static boolean frameDone;
    public static boolean gameActive;
    public static boolean showHelp;
    public static boolean hidden2;
    public static boolean actionPending2;
    public static MainMidlet midlet;
    public static GameScreen instance;
    // Time of the last key press.
    public static int cursor;
    public static Object lock = new Object();
    public static boolean fastMode2;
    public static boolean hideHud;
    public static int flashUntil;
    public static int ammo;
    public static int menuScroll;
    public static int maxLineWidth;
    public static int pendingAl;
    public static int buttonCount;
    public static int bonusScore;

    private static void stopSoundSlot(int soundSlot)
    {
        if (!paused) {
            return;
        }
        stopSoundGroup(soundSlot);
        if (levelData[soundSlot] != 2) {
            levelData[soundSlot] = 0;
            return;
        }
        short i = frameOffsets[658 + soundSlot];
        for (short i2 = frameOffsets[646 + soundSlot]; i2 > 0; i2 = (short) (i2 - 1)) {
            byte file = saveData2[i];
            if (file == 1 || file == 4 || file == 3 || file == 9 || file == 16 || file == 15) {
                short mediaIndex = frameOffsets[670 + i];
                try {
                    if (soundClips[mediaIndex] instanceof Player) {
                        ((Player) soundClips[mediaIndex]).close();
                    }
                    soundClips[mediaIndex] = null;
                } catch (Exception e) {
                }
            }
            i++;
        }
        levelData[soundSlot] = 0;
    }

    private static void playSound(int soundIndex, int currentFrame, int duration)
    {
        byte file = saveData2[soundIndex];
        if (saveData[0] == 0 || file == 0) {
            return;
        }
        if (file != 3 && currentFrame < elapsed && currentTime < tickCounter) {
            return;
        }
        if (file != 3) {
            tickCounter = duration == 0 ? Integer.MAX_VALUE : currentTime + cellCache[75 + soundIndex] * duration;
            elapsed = currentFrame;
        }
        short mediaIndex = frameOffsets[670 + soundIndex];
        try {
            if (file == 1 || file == 4 || file == 3 || file == 9 || file == 16 || file == 15) {
                if (soundClips[mediaIndex] instanceof Player) {
                    if (duration != 1) {
                        try {
                            ((Player) soundClips[mediaIndex]).setLoopCount(duration == 0 ? -1 : duration);
                        } catch (Exception e) {
                        }
                    }
                    ((Player) soundClips[mediaIndex]).setMediaTime(0L);
                    ((Player) soundClips[mediaIndex]).start();
                    return;
                }
                if (bgmPlayer != null) {
                    bgmPlayer.close();
                }
                bgmPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundClips[mediaIndex]), mimeTypeOf(file));
                bgmPlayer.realize();
                try {
                    ((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e2) {
                }
                bgmPlayer.prefetch();
                if (duration != 1) {
                    bgmPlayer.setLoopCount(duration == 0 ? -1 : duration);
                }
                bgmPlayer.setMediaTime(0L);
                bgmPlayer.start();
            }
        } catch (Exception e3) {
        }
    }

    private static void pauseSound(int soundIndex) {
        short soundAsset = frameOffsets[670 + soundIndex];
        byte soundType = saveData2[soundIndex];
        if (saveData[0] == 0) {
            return;
        }
        if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
            if (soundType != 3) {
                tickCounter = -2147483647;
            }
            try {
                if (soundClips[soundAsset] instanceof Player) {
                    ((Player) soundClips[soundAsset]).stop();
                } else if (bgmPlayer != null) {
                    bgmPlayer.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void stopSoundGroup(int groupIndex)
    {
        if (levelData[groupIndex] != 2) {
            return;
        }
        short soundIndex = frameOffsets[658 + groupIndex];
        short soundCount = frameOffsets[646 + groupIndex];
        while (soundCount > 0) {
            pauseSound(soundIndex);
            soundIndex = (short) (soundIndex + 1);
            soundCount = (short) (soundCount - 1);
        }
    }

    /**
     * Stops every sound group.
     */
    private static void stopAllSounds()
    {
        if (!paused) {
            return;
        }
        for (int i = 0; i < 12; i++) {
            stopSoundGroup(i);
        }
    }

    /**
     * Horizontal anchor offset: half the width for HCENTER, all of it for RIGHT.
     */
    private static int alignedOffsetX(int flags, int baseWidth)
    {
        if ((flags & 1) != 0) {
            return baseWidth >> 1;
        }
        return (flags & 8) != 0 ? baseWidth : 0;
    }

    /**
     * Vertical anchor offset: half the height for VCENTER, all of it for BOTTOM.
     */
    private static int alignedOffsetY(int flags, int baseHeight)
    {
        if ((flags & 2) != 0) {
            return baseHeight >> 1;
        }
        return (flags & 32) != 0 ? baseHeight : 0;
    }

    /**
     * Draws a string with an optional drop shadow or outline.
     */
    private static void drawText(int row, String selectedTxt, int fontKey, int xOffset, int col)
    {
        int style = row & 127;
        setFontStyle(graphics, style);
        int originalColor = graphics.getColor();
        DirectUtils.getDirectGraphics(graphics).setARGBColor(fontStyle | 0xff000000);
        if ((row & 512) != 0) {
            graphics.drawString(selectedTxt, fontKey - 1, xOffset + 1, col);
        }
        if ((row & 1024) != 0) {
            graphics.drawString(selectedTxt, fontKey - 1, xOffset, col);
            graphics.drawString(selectedTxt, fontKey, xOffset - 1, col);
            graphics.drawString(selectedTxt, fontKey + 1, xOffset, col);
            graphics.drawString(selectedTxt, fontKey, xOffset + 1, col);
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(originalColor | 0xff000000);
        graphics.drawString(selectedTxt, fontKey, xOffset, col);
    }

    /**
     * Calculates string width in the font of the given style.
     */
    private static int stringWidthOf(int row, String col)
    {
        Font selFont = fontFor(row);
        return selFont.stringWidth(col);
    }

    private static Font fontFor(int flags)
    {
        switch (flags & 127) {
            case 0:
                return smallFont;
            case 1:
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return font;
            default:
                return null;
        }
    }

    private static void setFontStyle(Graphics g, int row)
    {
        int style = row & 127;
        if (screenGraphics == g && curKey == cameraY3 && selectedIndex == style) {
            return;
        }
        screenGraphics = g;
        curKey = cameraY3;
        selectedIndex = style;
        g.setFont(fontFor(style));
    }

    /**
     * Returns the height of the font of the given style.
     */
    private static int fontHeight(int col)
    {
        switch (col & 127) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return font.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h)
    {
        scrollX = x;
        clipY = y;
        cameraX2 = w;
        cameraX3 = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(scrollX, clipY, cameraX2, cameraX3);
    }

    private static void intersectClip(int x, int y, int w, int h)
    {
        int ir = x + w;
        int ib = y + h;
        if (x < scrollX) {
            x = scrollX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (ir > cameraX2 + scrollX) {
            ir = cameraX2 + scrollX;
        }
        if (ib > cameraX3 + clipY) {
            ib = cameraX3 + clipY;
        }
        graphics.setClip(x, y, ir - x, ib - y);
    }

    private static void startTimer()
    {
        animFrame = (int) System.currentTimeMillis();
        currentTime = 0;
        xOffset = 0;
        cursorY2 = 0;
        resetTimer();
    }

    private static void resetTimer()
    {
        cameraY3 = 0;
        level = 0;
        bestTime = 0;
        accumulatedTime = 0;
        paused3 = false;
        currentTime = (int) System.currentTimeMillis() - animFrame;
        for (int i = 0; i < 4; i++) {
            frameSamples[i] = 0;
        }
        paused2 = true;
        blinkTime = 0;
    }

    private static void updateFrameTimer()
    {
        cameraY3++;
        cursorY2 = currentTime;
        xOffset = ((int) System.currentTimeMillis()) - animFrame;
        int diff = xOffset - cursorY2;

        for (int i = 0; i < 3; i++) {
            frameSamples[i] = frameSamples[i + 1];
        }
        frameSamples[3] = xOffset;

        if (level < 4) {
            level++;
        }

        if (level > 1) {
            actionCount = (xOffset - frameSamples[4 - level]) / (level - 1);
        } else {
            actionCount = 0;
        }

        bestTime = currentTime;
        currentTime += actionCount;
        currentTime += (xOffset - currentTime) >> 2;

        bestTime = currentTime - bestTime;

        if (diff < -1000 || diff > 1000) {
            bestTime = 10;
        }
        if (bestTime < 0) {
            bestTime = 0;
        }

        if (gameActive && !paused3) {
            accumulatedTime += bestTime;
        }

        if (currentTime - blinkTime > 300) {
            paused2 = !paused2;
            blinkTime = currentTime;
        }
    }

    private static void loadOptions()
    {
        saveData = readRecord("ropt");
        if (saveData == null || saveData.length != 8) {
            saveData = new byte[8];

            //persistent options init
            for (int i = 0; i < 8; i++) {
                saveData[i] = 0;
            }

            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 0;
        }

        saveData[0] = 0;
        colorDepth = saveData[2];
        saveData[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", saveData);
    }

    private static void loadMainData()
    {
        try {
            openResource("i", 0L);

            saveData2 = new byte[60];
            readBytes(0, 60, saveData2);

            frameOffsets = new short[892];
            for (int i = 0; i < 892; i++) {
                frameOffsets[i] = dataStream.readShort();
            }

            cellCache = new int[567];
            for (int i = 0; i < 567; i++) {
                cellCache[i] = dataStream.readInt();
            }

            closeResourceStream();
        } catch (IOException unused) {
        }
    }

    private static void drawLoading()
    {
        if (showHelp) {
            if (hidden) {
                String waitStr = strings[19];
                for (int i = 0; i < 1 + (bestScore % 3); i++) {
                    waitStr = new StringBuffer().append(waitStr).append('.').toString();
                }
                bestScore++;

                int boxWidth = stringWidthOf(0, new StringBuffer().append(strings[19]).append("...").toString());
                boxWidth += boxWidth >> 2;
                int h = smallFont.getHeight();
                int y = 160 - (h >> 1) - h;
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                graphics.fillRect((120 - (boxWidth >> 1)) - 1, y + 2, boxWidth, h << 1);
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
                graphics.fillRect((120 - (boxWidth >> 1)), y, boxWidth, h << 1);
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                graphics.drawRect((120 - (boxWidth >> 1)), y, boxWidth, h << 1);
                drawText(0, waitStr, (120 - (stringWidthOf(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1)), 160, 36);

                hidden = false;
            } else {
                drawOverlay();
            }
        } else if (!gameActive) {
            drawScreen();
        } else {
            updateTimers();
        }
    }

    private static void onFrameTick(int levelValue, int requestedLevel)
    {
        updateFrameTimer();
        tickPeriodic();
    }

    private static void showLoadingFrame()
    {
        hidden = true;
        waitForFrame();
    }

    public final void hideNotify()
    {
        if (fastMode2 && !hideHud) {
            instance.keyPressed(frameOffsets[31] - 50);
        }

        stopAllSounds();
        if (gameActive) {
            goToMenu();
        }

        hidden2 = true;
    }

    public final void showNotify()
    {
        resetKeys();
        actionPending2 = true;
        if (fastMode2 && !hideHud) {
            instance.keyPressed(frameOffsets[31] - 50);
        }

        hidden2 = false;
    }

    // Record stores are named with an "a" prefix; the data is kept in record 1.
    private static byte[] readRecord(String recName)
    {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer("a").append(recName).toString(), false);
            data = rs.getRecord(1);
        } catch (Exception exception) {
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {
        }
        return data;
    }

    private static boolean writeRecord(String recName, byte[] data)
    {
        RecordStore rs = null;
        boolean isOk = true;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer("a").append(recName).toString(), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            byte[] bytes = bos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
            isOk = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {
        }
        return isOk;
    }

    private static void deleteAllRecords()
    {
        String[] res = RecordStore.listRecordStores();
        if (res != null) {
            // Listed names already carry the "a" prefix.
            for (int i = 0; i < res.length; i++) {
                try {
                    RecordStore.deleteRecordStore(res[i]);
                } catch (Exception exception) {
                }
            }
        }
        exitMidlet();
    }

    private static void closeResourceStream()
    {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception exception) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String resourceName, long offset)
    {
        try {
            onFrameTick(4, (int) offset);
            closeResourceStream();

            DataInputStream reader = new DataInputStream(((Object) instance).getClass().getResourceAsStream(new StringBuffer("/a/").append(resourceName).toString()));
            long skipped = 0L;
            while (offset > 0L) {
                skipped = reader.skip(offset);
                offset -= skipped;
            }
            dataStream = reader;
        } catch (Exception exception) {
        }
    }

    private static void readBytes(int offset, int length, byte[] buffer) throws IOException
    {
        while (length > 0) {
            int readCount = dataStream.read(buffer, offset, length);
            length -= readCount;
            offset += readCount;
        }
    }

    private static byte[] readByteChunk(int level, int i, int i2, byte[] bArr)
    {
        byte[] res = bArr;
        if (bArr == null || bArr.length < i2) {
            res = new byte[i2];
        }
        try {
            openResource(new StringBuffer("b").append(level).toString(), i);
            readBytes(0, i2, res);
            closeResourceStream();
        } catch (IOException iOException) {
        }
        return res;
    }

    private static int[] readIntChunk(int i, int i2, int i3, int[] iArr){
        int[] res = iArr;
        if (iArr == null || iArr.length < (i3 >> 2)) {
            res = new int[i3 >> 2];
        }
        
        byte[] bArr = readByteChunk(i, i2, i3, (byte[]) null);
        for (int i4 = 0; i4 < i3; i4 += 4) {
            res[i4 >> 2] = ((((bArr[i4] & 255) << 24) + ((bArr[i4 + 1] & 255) << 16) + ((bArr[i4 + 2] & 255) << 8)) + (bArr[i4 + 3] & 255));
        }
        return res;
    }

    private static short[] readShortChunk(int i, int i2, int i3, short[] sArr)
    {
        short[] res = sArr;
        if (sArr == null || sArr.length < (i3 >> 1)) {
            res = new short[i3 >> 1];
        }
        byte[] bArr = readByteChunk(i, i2, i3, (byte[]) null);
        for (int i4 = 0; i4 < i3; i4 += 2) {
            res[i4 >> 1] = (short) (((bArr[i4] & 255) << 8) + (bArr[i4 + 1] & 255));
        }
        return res;
    }

    // Vibrates for the given time when vibration is enabled in the options.
    private static void vibrate(int i)
    {
        if (saveData[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, i);
            } catch (Exception exception) {
            }
        }
    }

    private static void clearStrings(int superidx)
    {
        for (int ii = frameOffsets[44 + superidx]; ii < frameOffsets[44 + (superidx + 1)]; ii++) {
            strings[ii] = null;
        }
    }

    private static void loadStrings(int i) {
        if (strings[frameOffsets[44 + i]] != null) {
            return;
        }
        try {
            openResource("l", cellCache[i]);
            for (int i2 = frameOffsets[44 + i]; i2 < frameOffsets[44 + (i + 1)]; i2 += 1) {
                strings[i2] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception exception) {
        }
    }

    private static String replacePlaceholder(String s, String s2, int i)
    {
        int i2;
        // Replaces the first "%<i>" token with the given text.
        if ((i2 = s.indexOf(new StringBuffer("%").append(i).toString())) == -1) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, i2)).append(s2).append(s.substring(i2 + 2, s.length())).toString();
    }

    private static void resetKeys()
    {
        cameraY = 0;
        for (int i = 0; i < 111; i++) {
            unlocked[i] = false;
        }
    }

    // Queues the key (offset by 50) for processKeys on the game thread.
    public final void keyPressed(int keyCode)
    {
        cursor = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }

        boolean isBadInput = keyCode + 50 >= 111;
        if (!isBadInput) {
            isBadInput = keyCode < -50;
        }

        if (isBadInput) {
            return;
        }

        hasKeyInput = true;
        if (cameraY >= 19) {
            resetKeys();
        }

        counters[cameraY] = keyCode + 50;
        visibleFlags[cameraY] = true;
        cameraY++;
    }

    public final void keyReleased(int keyCode)
    {
        boolean isBadInput = keyCode + 50 >= 111;
        if (!isBadInput) {
            isBadInput = keyCode < -50;
        }

        if (isBadInput) {
            return;
        }

        hasKeyInput = true;
        if (cameraY >= 19) {
            resetKeys();
        }

        counters[cameraY] = keyCode + 50;
        visibleFlags[cameraY] = false;
        cameraY++;
    }

    private static void processKeys()
    {
        for (int i2 = 0; i2 < cameraY; i2++) {
            int keyVal = counters[i2];
            if (visibleFlags[i2]) {
                unlocked[keyVal] = true;
                if (!gameActive) {
                    handleKey(keyVal);
                } else {
                    handlePointerEvent(keyVal);
                }
            } else if (unlocked[keyVal]) {
                unlocked[keyVal] = false;
            }
        }
        cameraY = 0;
    }

    // Codes of 65536 and above hold a count in the high half and a table index in the low half,
    // matching any of the listed keys.
    private static boolean isKeyDown(int keyCode)
    {
        if (keyCode >= 65536) {
            int numAlts = keyCode >> 16;
            for (int i = 0; i < numAlts; i++) {
                short altCode;
                if ((altCode = frameOffsets[(keyCode & 65535) + i]) < 111 && unlocked[altCode]) {
                    return true;
                }
            }
            return false;
        }
        return keyCode < 111 && unlocked[keyCode];
    }

    private static boolean keyMatches(int single, int registered)
    {
        if (registered < 65536) {
            return single == registered;
        }
        int count = registered >> 16;
        for (int i = 0; i < count; i++) {
            if (frameOffsets[(registered & 65535) + i] == single) {
                return true;
            }
        }
        return false;
    }

    private void createBackBuffer()
    {
        if (backBuffer == null || backGraphics == null) {
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
        }
        frameDone = false;
        flashOn = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        selectedIndex = -1;
        if (!flashOn) {
            return;
        }
        flashOn = false;
        DirectUtils.getDirectGraphics(backGraphics);
        graphics = backGraphics;
        drawLoading();
        g.drawImage(backBuffer, 0, 0, 20);
        frameDone = true;
    }

    private static void waitForFrame()
    {
        if (!frameDone) {
            return;
        }
        actionPending2 = false;
        showHelp = true;
        instance.createBackBuffer();
        while (true) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
            if (frameDone) {
                break;
            }
        }
        showHelp = false;
    }

    private static boolean openUrl(String url)
    {
        try {
            if (midlet.platformRequest(url)) {
                exitMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void initOnce()
    {
        if (gameOver2) {
            return;
        }
        startTimer();
        loadOptions();
        requestSound(0);
        resetState2();
        initGame();
        loadStrings(0);
        gameOver2 = true;
        loadFrameGroup(0);
        isFinished = true;
    }

}
