package game2;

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

public final class GameScreen
    extends GameCanvas
    implements Runnable
{
    public static int pixelData[];
    public static int imageWidth;
    public static int imageHeight;
    public static final byte IHDR_TAG[] = "IHDR".getBytes();
    public static final byte IEND_TAG[] = "IEND".getBytes();
    public static final byte IDAT_TAG[] = "IDAT".getBytes();
    public static short frames[][];
    public static boolean musicPending = false;
    public static byte workBuffer[] = new byte[4096];
    public static byte imageBuffer[] = new byte[17431];
    public static boolean bufferInUse;
    public static int gradSize;
    public static byte bg[] = new byte[17431];
    public static int cameraY;
    public static Image glyphImages[] = new Image[841];
    public static int soundEndTime = 0;
    public static int soundPriority = 0;
    public static byte soundBankState[];
    public static Player streamPlayer;
    public static int volume = 100;
    public static Object sounds[];
    public static boolean soundInitialized = false;
    public static Font arialB = Font.getFont(64, 1, 8);
    public static Font arialMB = Font.getFont(64, 1, 0);
    public static Font arialLB = Font.getFont(64, 1, 16);
    public static Font ml = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int w;
    public static int h;
    public static int frameCount;
    public static int gameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int blinkTime;
    public static boolean playTimeFrozen;
    public static int realTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int timerBase;
    public static int frameTimes[] = new int[4];
    public static byte options[];
    public static byte resByteTable[];
    public static short resShortTable[];
    public static int resIntTable[];
    public static boolean loadingScreenActive;
    public static byte lastSessionFlag;
    public static boolean showLoadingBox;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static String texts[] = new String[284];
    public static Graphics gfx;
    public static boolean gameRunning;
    public static boolean loading;
    public static boolean hidden;
    public static boolean resumed;
    public static GameScreen instance;
    public static boolean pauseAllowed;
    public static boolean pausedByUser;
    public static int stateCode;
    public static int stateParam;
    public static int stateStep;
    public static int stateTicks;
    public static int stateExtra;

    private static void drawCell(int i, int j, int k, int l, int i1)
    {
        int j1 = getSpriteWidth(i);
        int k1 = getSpriteHeight(i);
        // rotated transforms swap width and height
        if(i1 == 1 || i1 == 3 || i1 == 6 || i1 == 7)
        {
            int l1 = j1;
            j1 = k1;
            k1 = l1;
        }
        j -= getAlignOffsetX(l, j1);
        k -= getAlignOffsetY(l, k1);
        int i2 = findImageIndex(i, i1);
        gfx.drawImage(glyphImages[i2], j, k, 0);
    }

    private static String getMimeType(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            return "audio/midi";

        case 3: // '\003'
            return "audio/x-wav";

        case 4: // '\004'
            return "audio/amr";

        case 9: // '\t'
            return "audio/mpeg";

        case 15: // '\017'
            return "audio/aac";

        case 16: // '\020'
            return "audio/mp4";
        }
        return null;
    }

    private static void setVolume(int i)
    {
        if(!soundInitialized)
            initSound();
        int j = (i * 100 >> 6) * 256 >> 8;
        if(j > 100)
            j = 100;
        else
        if(j < 0)
            j = 0;
        volume = j;
        for(int k = 0; k < 10; k++)
            if(sounds[k] instanceof Player)
                try
                {
                    ((VolumeControl)((Player)sounds[k]).getControl("VolumeControl")).setLevel(volume);
                }
                catch(Exception exception) { }

        if(streamPlayer instanceof Player)
            try
            {
                ((VolumeControl)streamPlayer.getControl("VolumeControl")).setLevel(volume);
            }
            catch(Exception exception1) { }
    }

    private static void initSound()
    {
        soundBankState = new byte[3];
        sounds = new Object[10];
        for(int i = 0; i < 3; i++)
            soundBankState[i] = 0;

        soundInitialized = true;
    }

    private static void loadSounds()
    {
        if(!soundInitialized)
            initSound();
        for(int i = 0; i < 3; i++)
            if(soundBankState[i] == 1)
            {
                short word0 = resShortTable[1293 + i];
                short word1 = resShortTable[1290 + i];
                openResource("s", resIntTable[4 + word0]);
                System.gc();
                for(int k = word0; k < word0 + word1; k++)
                {
                    loadingProgress(3, k);
                    byte byte0 = resByteTable[1346 + k];
                    int l = resIntTable[24 + k];
                    short word2 = resShortTable[1296 + k];
                    try
                    {
                        byte abyte0[] = new byte[l];
                        readFully(0, l, abyte0);
                        try
                        {
                            if(byte0 == 0)
                                sounds[word2] = null;
                            else
                            if(byte0 != 3)
                            {
                                sounds[word2] = abyte0;
                            } else
                            {
                                sounds[word2] = Manager.createPlayer(new ByteArrayInputStream(abyte0), getMimeType(byte0));
                                ((Player)sounds[word2]).prefetch();
                                try
                                {
                                    ((VolumeControl)((Player)sounds[word2]).getControl("VolumeControl")).setLevel(volume);
                                }
                                catch(Exception exception) { }
                            }
                        }
                        catch(Exception exception1) { }
                    }
                    catch(Exception exception2) { }
                }

                soundBankState[i] = 2;
            }

    }

    private static void requestSoundBank(int i)
    {
        if(!soundInitialized)
            initSound();
        if(soundBankState[i] > 0)
            return;
        soundBankState[i] = 1;
        if(options[0] != 0)
            loadSounds();
    }

    private static void releaseSoundBank(int i)
    {
        if(!soundInitialized)
            return;
        stopSoundBank(i);
        if(soundBankState[i] == 2)
        {
            short word0 = resShortTable[1293 + i];
            short word1 = resShortTable[1290 + i];
            for(int j = word0; j < word0 + word1; j++)
            {
                byte byte0;
                if((byte0 = resByteTable[1346 + j]) != 1 && byte0 != 4 && byte0 != 3 && byte0 != 9 && byte0 != 16 && byte0 != 15)
                    continue;
                short word2 = resShortTable[1296 + j];
                try
                {
                    if(sounds[word2] instanceof Player)
                        ((Player)sounds[word2]).close();
                    sounds[word2] = null;
                }
                catch(Exception exception) { }
            }

        }
        soundBankState[i] = 0;
    }

    private static void playSound(int i, int j, int k)
    {
        byte byte0 = resByteTable[1346 + i];
        if(options[0] == 0 || byte0 == 0)
            return;
        // a lower-priority sound does not interrupt one that is still playing
        if(byte0 != 3 && j < soundPriority && gameTime < soundEndTime)
            return;
        if(byte0 != 3)
        {
            soundEndTime = k == 0 ? Integer.MAX_VALUE : gameTime + resIntTable[14 + i] * k;
            soundPriority = j;
        }
        short word0 = resShortTable[1296 + i];
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
            try
            {
                if(sounds[word0] instanceof Player)
                {
                    if(k != 1)
                        try
                        {
                            ((Player)sounds[word0]).setLoopCount(k == 0 ? -1 : k);
                        }
                        catch(Exception exception) { }
                    ((Player)sounds[word0]).setMediaTime(0L);
                    ((Player)sounds[word0]).start();
                } else
                {
                    if(streamPlayer != null)
                        streamPlayer.close();
                    streamPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[])sounds[word0]), getMimeType(byte0));
                    streamPlayer.realize();
                    try
                    {
                        ((VolumeControl)streamPlayer.getControl("VolumeControl")).setLevel(volume);
                    }
                    catch(Exception exception1) { }
                    streamPlayer.prefetch();
                    if(k != 1)
                        streamPlayer.setLoopCount(k == 0 ? -1 : k);
                    streamPlayer.setMediaTime(0L);
                    streamPlayer.start();
                }
            }
            catch(Exception exception2) { }
    }

    private static void stopSound(int i)
    {
        short word0 = resShortTable[1296 + i];
        byte byte0 = resByteTable[1346 + i];
        if(options[0] == 0)
            return;
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
        {
            if(byte0 != 3)
                soundEndTime = 0x80000001;
            try
            {
                if(sounds[word0] instanceof Player)
                    ((Player)sounds[word0]).stop();
                else
                if(streamPlayer != null)
                    streamPlayer.close();
            }
            catch(Exception exception) { }
        }
    }

    private static void stopSoundBank(int i)
    {
        if(soundBankState[i] == 2)
        {
            short word0 = resShortTable[1293 + i];
            short word1 = resShortTable[1290 + i];
            for(int j = word0; j < word0 + word1; j++)
                stopSound(j);

        }
    }

    private static void pauseSound()
    {
        if(!soundInitialized)
            return;
        for(int i = 0; i < 3; i++)
            stopSoundBank(i);

    }

    private static int getAlignOffsetX(int i, int j)
    {
        if((i & 1) != 0)
            return j >> 1;
        if((i & 8) != 0)
            return j;
        else
            return 0;
    }

    private static int getAlignOffsetY(int i, int j)
    {
        if((i & 2) != 0)
            return j >> 1;
        if((i & 0x20) != 0)
            return j;
        else
            return 0;
    }

    private static void drawText(int i, String s, int j, int k, int l)
    {
        if((i & 0x7f) >= 3 || (i & 0x8000) != 0)
        {
            j -= getAlignOffsetX(l, measureText(i, s));
            k -= getAlignOffsetY(l, getFontHeight(i));
        }
        if((i & 0x2000) != 0)
            s = s.toUpperCase();
        if((i & 0x4000) != 0)
            s = s.toLowerCase();
        if((i & 0x8000) != 0)
        {
            drawSpacedText(i & 0xffff7fff, s, j, k);
            return;
        }
        applyFont(gfx, i & 0x7f);
        int i1 = gfx.getColor();
        DirectUtils.getDirectGraphics(gfx).setARGBColor(outlineColor | 0xff000000);
        // 0x200: drop shadow
        if((i & 0x200) != 0)
            if((i & 0x7f) >= 3)
                drawBitmapString(i & 0x7f, s, j - 1, k + 1);
            else
                gfx.drawString(s, j - 1, k + 1, l);
        // 0x400: outline on all four sides
        if((i & 0x400) != 0)
        {
            if((i & 0x7f) >= 3)
                drawBitmapString(i & 0x7f, s, j - 1, k);
            else
                gfx.drawString(s, j - 1, k, l);
            if((i & 0x7f) >= 3)
                drawBitmapString(i & 0x7f, s, j, k - 1);
            else
                gfx.drawString(s, j, k - 1, l);
            if((i & 0x7f) >= 3)
                drawBitmapString(i & 0x7f, s, j + 1, k);
            else
                gfx.drawString(s, j + 1, k, l);
            if((i & 0x7f) >= 3)
                drawBitmapString(i & 0x7f, s, j, k + 1);
            else
                gfx.drawString(s, j, k + 1, l);
        }
        DirectUtils.getDirectGraphics(gfx).setARGBColor(i1 | 0xff000000);
        if((i & 0x7f) >= 3)
            drawBitmapString(i & 0x7f, s, j, k);
        else
            gfx.drawString(s, j, k, l);
    }

    private static int measureText(int i, String s)
    {
        if((i & 0x2000) != 0)
            s = s.toUpperCase();
        if((i & 0x4000) != 0)
            s = s.toLowerCase();
        if((i & 0x8000) != 0)
            return spacedTextWidth(i & 0xffff7fff, s);
        if((i & 0x7f) >= 3)
            return bitmapStringWidth(i & 0x7f, s);
        Font font = fontFor(i);
        return font.stringWidth(s);
    }

    private static Font fontFor(int i)
    {
        switch(i & 0x7f)
        {
        case 0: // '\0'
            return arialB;

        case 1: // '\001'
            return arialMB;

        case 2: // '\002'
            return arialLB;

        case 16: // '\020'
            return ml;
        }
        return null;
    }

    private static void applyFont(Graphics graphics, int i)
    {
        int j = i & 0x7f;
        // the font is set again at most once per frame for the same target
        if(fontGraphics == graphics && fontFrame == frameCount && currentFontId == j)
            return;
        fontGraphics = graphics;
        fontFrame = frameCount;
        currentFontId = j;
        graphics.setFont(fontFor(j));
    }

    private static int getFontHeight(int i)
    {
        if((i & 0x8000) != 0)
            return spacedFontHeight(i & 0xffff7fff);
        int j = i & 0x7f;
        if(j >= 3)
            return resByteTable[1344 + (j - 3)];
        switch(j)
        {
        case 0: // '\0'
            return arialB.getHeight();

        case 1: // '\001'
            return arialMB.getHeight();

        case 2: // '\002'
            return arialLB.getHeight();

        case 16: // '\020'
            return ml.getHeight();
        }
        return -1;
    }

    private static void setClip(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        w = k;
        h = l;
        applyClip();
    }

    private static void applyClip()
    {
        gfx.setClip(clipX, clipY, w, h);
    }

    private static void initTiming()
    {
        timerBase = (int)System.currentTimeMillis();
        gameTime = 0;
        realTime = 0;
        previousTime = 0;
        resetTiming();
    }

    private static void resetTiming()
    {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimeFrozen = false;
        gameTime = (int)System.currentTimeMillis() - timerBase;
        for(int i = 0; i < 4; i++)
            frameTimes[i] = 0;

        blinkOn = true;
        blinkTime = 0;
    }

    private static void updateTimers()
    {
        frameCount++;
        previousTime = gameTime;
        realTime = (int)System.currentTimeMillis() - timerBase;
        int i = realTime - previousTime;
        for(int j = 0; j < 3; j++)
            frameTimes[j] = frameTimes[j + 1];

        frameTimes[3] = realTime;
        if(sampleCount < 4)
            sampleCount++;
        if(sampleCount > 1)
            averageFrameTime = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        else
            averageFrameTime = 0;
        frameDelta = gameTime;
        // advance by the average frame time, then pull a quarter of the way towards real time
        gameTime += averageFrameTime;
        gameTime += realTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        if(i < -1000 || i > 1000)
            frameDelta = 10;
        if(frameDelta < 0)
            frameDelta = 0;
        if(gameRunning && !playTimeFrozen)
            playTime += frameDelta;
        if(gameTime - blinkTime > 300)
        {
            blinkOn = !blinkOn;
            blinkTime = gameTime;
        }
    }

    private static void loadOptions()
    {
        options = readRecord("ropt");
        if(options == null || options.length != 94)
        {
            options = new byte[94];
            for(int i = 0; i < 94; i++)
                options[i] = 0;

            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }
        options[0] = 0;
        lastSessionFlag = options[2];
        options[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", options);
    }

    private static void loadResources()
    {
        try
        {
            openResource("i", 0L);
            resByteTable = new byte[1356];
            readFully(0, 1356, resByteTable);
            resShortTable = new short[2176];
            for(int i = 0; i < 2176; i++)
                resShortTable[i] = resourceStream.readShort();

            resIntTable = new int[650];
            for(int j = 0; j < 650; j++)
                resIntTable[j] = resourceStream.readInt();

            closeResource();
        }
        catch(IOException ioexception) { }
    }

    private static void paintScreen()
    {
        if(loading)
        {
            if(showLoadingBox)
            {
                String s = texts[19];
                for(int i = 0; i < 1 + loadingDots % 3; i++)
                    s = s + '.';

                loadingDots++;
                int j = measureText(0, texts[19] + "...");
                int k = j + (j >> 2);
                int l = arialB.getHeight();
                int i1 = 160 - (l >> 1) - l;
                DirectUtils.getDirectGraphics(gfx).setARGBColor(0xff000000);
                gfx.fillRect((120 - (k >> 1)) - 1, i1 + 2, k, l << 1);
                DirectUtils.getDirectGraphics(gfx).setARGBColor(0xffffffff);
                gfx.fillRect(120 - (k >> 1), i1, k, l << 1);
                DirectUtils.getDirectGraphics(gfx).setARGBColor(0xff000000);
                gfx.drawRect(120 - (k >> 1), i1, k, l << 1);
                drawText(0, s, 120 - (measureText(0, texts[19] + "...") >> 1), 160, 36);
                showLoadingBox = false;
                return;
            }
            paintLoadingFrame();
            return;
        }
        if(!gameRunning)
        {
            paintMenu();
            return;
        }
        paintGame();
    }

    private static void loadingProgress(int i, int j)
    {
        if(!loadingScreenActive)
            return;
        updateTimers();
        renderLoadingStep();
    }

    private static void showLoading()
    {
        showLoadingBox = true;
        refreshScreen();
    }

    public final void hideNotify()
    {
        if(pauseAllowed && !pausedByUser)
            instance.keyPressed(resShortTable[17] - 50);
        pauseSound();
        if(gameRunning)
            pauseGame();
        hidden = true;
    }

    public final void showNotify()
    {
        resumeDisplay();
        resumed = true;
        if(pauseAllowed && !pausedByUser)
            instance.keyPressed(resShortTable[17] - 50);
        hidden = false;
    }

    private static byte[] readRecord(String s)
    {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore("b" + s, false);
            abyte0 = recordstore.getRecord(1);
        }
        catch(Exception exception) { }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
        return abyte0;
    }

    private static boolean writeRecord(String s, byte abyte0[])
    {
        RecordStore recordstore = null;
        boolean flag = true;
        try
        {
            recordstore = RecordStore.openRecordStore("b" + s, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(abyte0, 0, abyte0.length);
            byte abyte1[] = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte1, 0, abyte1.length);
            else
                recordstore.setRecord(1, abyte1, 0, abyte1.length);
        }
        catch(Exception exception) {
            flag = false;
        }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception exception1) { }
        return flag;
    }

    private static void deleteRecord(String s)
    {
        try
        {
            RecordStore.deleteRecordStore("b" + s);
        }
        catch(Exception exception) { }
    }

    private static void closeResource()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception exception) { }
            resourceStream = null;
        }
    }

    private static void openResource(String s, long l)
    {
        try
        {
            loadingProgress(4, (int)l);
            closeResource();
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/b/" + s));
            for(; l > 0L; l -= datainputstream.skip(l)) { }
            resourceStream = datainputstream;
        }
        catch(Exception exception) { }
    }

    private static void readFully(int i, int j, byte abyte0[]) throws IOException
    {
        int k;
        for(; j > 0; j -= k)
        {
            k = resourceStream.read(abyte0, i, j);
            i += k;
        }

    }

    private static void openSoundFile(int i)
    {
        openResource("b" + resShortTable[1306 + i], resIntTable[34 + i]);
    }

    private static byte[] readBytes(int i, int j, int k, byte abyte0[])
    {
        if(abyte0 == null || abyte0.length < k)
            abyte0 = new byte[k];
        try
        {
            openResource("b" + i, j);
            readFully(0, k, abyte0);
            closeResource();
        }
        catch(IOException ioexception) { }
        return abyte0;
    }

    private static int[] readInts(int i, int j, int k, int ai[])
    {
        if(ai == null || ai.length < k >> 2)
            ai = new int[k >> 2];
        byte abyte0[] = readBytes(i, j, k, null);
        for(int l = 0; l < k; l += 4)
            ai[l >> 2] = ((abyte0[l] & 0xff) << 24) + ((abyte0[l + 1] & 0xff) << 16) + ((abyte0[l + 2] & 0xff) << 8) + (abyte0[l + 3] & 0xff);

        return ai;
    }

    private static short[] readShorts(int i, int j, int k, short aword0[])
    {
        if(aword0 == null || aword0.length < k >> 1)
            aword0 = new short[k >> 1];
        byte abyte0[] = readBytes(i, j, k, null);
        for(int l = 0; l < k; l += 2)
            aword0[l >> 1] = (short)(((abyte0[l] & 0xff) << 8) + (abyte0[l + 1] & 0xff));

        return aword0;
    }

    private static void vibrate(int i)
    {
        if(options[1] == 0)
            return;
        try
        {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, i);
        }
        catch(Exception exception) { }
    }

    private static void clearStrings(int i)
    {
        for(int j = resShortTable[490 + i]; j < resShortTable[490 + (i + 1)]; j++)
            texts[j] = null;

    }

    private static void loadStrings(int i)
    {
        if(texts[resShortTable[490 + i]] != null)
            return;
        try
        {
            openResource("l", resIntTable[i]);
            for(int j = resShortTable[490 + i]; j < resShortTable[490 + (i + 1)]; j++)
                texts[j] = resourceStream.readUTF();

            closeResource();
        }
        catch(Exception exception) { }
    }
}
