package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int crc;
    public static int writePos;
    public static int chunkLength;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] plteTag = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static short[][] animationTable;
    public static boolean busy = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static int paletteIndex;
    public static boolean isPaused;
    public static int displayWidth;
    public static int frameHeight;
    public static byte[] backBuffer2 = new byte[11649];
    public static int bufOffset;
    public static Image[] frames = new Image[1036];
    public static int[] frameFlags = new int[1036];
    public static int cameraOffset2;
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static byte[] levelData;
    public static Player bgmPlayer;
    public static int volume = 100;
    public static Object[] soundClips;
    public static boolean paused = false;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font mediumFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontStyle;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static Graphics screenGraphics = null;
    public static int cameraX2;
    public static int cameraX3;
    public static int cameraY3;
    public static int currentTime;
    public static int accumulatedTime;
    public static int bestTime;
    public static int scrollX;
    public static int scrollY;
    public static boolean paused2;
    public static int blinkTime;
    public static boolean paused3;
    public static int xOffset;
    public static int cursorY2;
    public static int level;
    public static int actionCount;
    public static int animFrame;
    public static int[] frameSamples = new int[4];
    public static byte[] saveData;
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
    public static int[] counters = new int[20];
    public static boolean[] unlocked = new boolean[111];
    public static boolean[] slotActive = new boolean[20];
    public static int pressedKey = 0;
    public static boolean hasKeyInput;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics graphics;
    public static boolean flashOn = false;
    public static boolean frameDone;
    public static ByteArrayOutputStream bytesOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream bytesIn;
    public static DataInputStream dataIn;
    public static boolean fastMode;
    public static boolean gameActive;
    public static boolean showHelp;
    public static boolean hidden2;
    public static boolean actionPending2;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursor;
    public static Object lock = new Object();
    public static boolean hasSave;
    public static boolean exitRequested;
    public static boolean fastMode2;
    public static boolean hideHud;
    public static boolean soundOn;
    public static boolean debugMode;
    public static int flashUntil;
    public static String currentText;
    public static int[] counts = new int[5];
    public static int[] counters2 = new int[5];
    public static int[] itemCounts = new int[51];
    public static int cellSize;
    public static int cursorY;
    public static int ammo;
    public static int combo;
    public static int modeFlag;
    public static int bottomBound;
    public static int animPhase;
    public static int bonusTimer;
    public static int hudY;
    public static int rowsLeft;
    public static int rowsCleared;
    public static int rowsTotal;
    public static String message;
    public static short[] mapTiles = new short[1200];
    public static short[] enemyX = new short[200];
    public static short[] enemyY = new short[80];
    public static short[] enemyType = new short[200];
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollSpeed;
    public static int tickCount;
    public static int frameCounter;
    public static int lastTick;
    public static int stateTimer;
    public static int menuState;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int itemIndex;
    public static int itemTotal;
    public static String statusText;
    public static boolean textVisible;
    public static int textX;
    public static int textY;
    public static boolean textDirty;
    public static short[][] pathTable;
    public static int[] slotValues = new int[12];
    public static int slotCount;
    public static short[] baseTiles;
    public static short[] overlayTiles;
    public static Random randomSource;
    public static short[] bombX;
    public static int spriteCount;
    public static Sprite[] sprites;
    public static int pendingIndex;
    public static int[] childIndices;
    public static int doorCount;
    public static int[] actorData;
    public static int frameEndTime;
    public static short[] cooldowns;
    public static int hudCount;
    public static int[] actorStates;
    public static int buttonCount;
    public static int actorCount;
    public static int coinCount;
    public static int activeCount2;
    public static int animFrame2;
    public static int actorCount2;
    public static int[] spriteOrder;
    public static int checkpointIndex;
    public static int[] depthValues;
    public static short keyLeft;
    public static short bombCooldown;
    public static short dragX;
    public static short dragY;
    public static short keyFire;
    public static int freeCount;
    public static int[] freeList;
    public static int mapWidth2;
    public static int difficulty;
    public static byte[] cellBuckets;
    public static int enemyCount;
    public static int pendingAction;
    public static int stage;
    public static int continues;
    public static byte[] tileMap;
    public static boolean[] blocked;
    public static boolean[] visited;
    public static int[] bulletSpeed;
    public static int[] bulletAngle;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundId;
    public static int[] drawOrder;
    public static int endSprite;
    public static int itemEnd;
    public static int enemySpriteStart;
    public static int bossSpriteStart;
    public static int bossSpriteEnd;
    public static int offsetGroupC;
    public static int bitBase;
    public static int bitLimit;
    public static int[] collisionMap;
    public static int hitMask;
    public static int checkpointX;
    public static int checkpointY;
    public static int[] homeY;
    public static int homeX;
    public static boolean allTargetsOn;
    public static boolean autoPlay2;
    public static int coinTotal;
    public static int bestRank;
    public static boolean isReplay;
    public static int exitCode;
    public static boolean actionPending;
    public static boolean finished;
    public static int frameSkip;
    public static int targetX;
    public static int targetY;
    public static int comboBonus;
    public static int dragToY;
    public static int dirX;
    public static int armorLevel;
    public static int armorTime;
    public static int ammoMax;
    public static int cameraState;
    public static int nextState;
    public static int eventTimer;
    public static int lockTime;
    public static int lockCount;
    public static int hitCount;
    public static int missCount;
    public static int accuracy;
    public static boolean isListOpen;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int listIndex;
    public static int flashStart;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int bonusScore;
    public static int dialogLine;
    public static int altCameraTargetX;
    public static int altCameraTargetY;
    public static int altFocusSpriteId;
    public static boolean dialogOpen;
    public static int fadeTimer;
    public static int fadeTarget;
    public static int listSpacing;
    public static int screenFlash;
    public static int activeSprite;
    public static int bgSpeed;
    public static boolean bgLoop;
    public static int activeSlot;
    public static int selectedSlot;
    public static int[] layerX;
    public static int[] abilityFlags;
    public static int[] layerFrame;
    public static short[] bytecode;
    public static int layerCount;
    public static int dirtyMask;
    public static short[] cloudTiles;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudSpeed;
    public static int[] cloudFrame;
    public static int[] cloudAlpha;
    public static int cloudCount;
    public static int cloudTimer;
    public static int searchId;
    public static int searchMark;
    public static int starSpeed;
    public static int starBright;
    public static boolean allowBridges;
    public static boolean allowTunnels;
    public static int explodeCount;
    public static boolean explodeOn;
    public static boolean explodeLoop;
    public static boolean dirty;
    public static int explodeTimer;
    public static int explodeX;
    public static int explodeY;
    public static int explodeFrame;
    public static int explodeSize;
    public static int explodeSpeed;
    public static boolean explodeHit;
    public static int gameMode;
    public static int fadeLevel;
    public static int gameTime;
    public static int deadline;
    public static byte[] levelOffsets;
    public static boolean smokeOn;
    public static boolean hitFlag;
    public static boolean dragging;
    public static int draggedRow;
    public static int cameraOffset;
    public static int dragStartTick;
    public static int bounceOffset;
    public static int lastRow;
    public static boolean autoPlay;
    public static int[] eventData;
    public static byte[] bitCounts;
    public static byte[] rowCounts;
    public static int lastTouchX;
    public static int actionState;
    public static int actionIndex;
    public static int lapIndex;
    public static int[] placements;
    public static boolean gameOver;
    public static boolean isRaining;
    public static int debugFlag;
    public static byte[] animFrames;
    public static int cameraY2;
    public static int goalX;
    public static int goalY;
    public static int cameraX;
    public static int checkCountdown;
    public static int pendingExit;

    // CRC-32 lookup table used for PNG chunk checksums
    private static void buildCrcTable() {
        GameScreen.pixelBuffer = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            pixelBuffer[n] = c;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (pixelBuffer == null) {
            buildCrcTable();
        }
        for (int j = 0; j < length; j++) {
            crc = pixelBuffer[(crc ^ data[j]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void putIntAt(int offset, int value) {
        inflateBuffer[offset] = (byte) (value >>> 24);
        inflateBuffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        inflateBuffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        inflateBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    private static void appendBytes(byte[] data, int length) {
        for (int j = 0; j < length; j++) {
            tileBuffer[writePos++] = data[j];
        }
    }

    private static void appendInt(int value) {
        tileBuffer[writePos++] = (byte) (value >>> 24);
        tileBuffer[writePos++] = (byte) (value >>> 16);
        tileBuffer[writePos++] = (byte) (value >>> 8);
        tileBuffer[writePos++] = (byte) value;
    }

    // Writes length, type, the first dataLength bytes of inflateBuffer and the CRC
    private static void writeChunk(byte[] type, int dataLength) {
        crc = -1;
        appendInt(dataLength);
        appendBytes(type, 4);
        appendBytes(inflateBuffer, dataLength);
        updateCrc(type, 4);
        updateCrc(inflateBuffer, dataLength);
        appendInt(~crc);
    }

    // Builds an indexed PNG in tileBuffer from the raw pixels at pos, using stored (uncompressed) deflate blocks
    private static int encodePng(int pos) throws Exception {
        writePos = 0;
        // PNG signature
        byte[] b = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(b, 8);
        int width;
        int height;
        if (GameScreen.isPaused) {
            width = frameHeight;
            height = displayWidth;
        } else {
            width = displayWidth;
            height = frameHeight;
        }
        int n = GameScreen.paletteIndex;
        putIntAt(0, width);
        putIntAt(4, height);
        inflateBuffer[8] = 8;
        inflateBuffer[9] = 3;
        inflateBuffer[10] = 0;
        inflateBuffer[11] = 0;
        inflateBuffer[12] = 0;
        writeChunk(ihdrTag, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int k = 1; k < animationTable[n].length; k++) {
            int m = animationTable[n][k];
            int i2 = ((m >> 11) & 0x1F);
            inflateBuffer[k * 3] = (byte) ((i2 << 3) + (i2 >> 2));
            i2 = ((m >> 5) & 0x3F);
            inflateBuffer[k * 3 + 1] = (byte) ((i2 << 2) + (i2 >> 4));
            i2 = (m & 0x1F);
            inflateBuffer[k * 3 + 2] = (byte) ((i2 << 3) + (i2 >> 2));
        }
        writeChunk(plteTag, animationTable[n].length * 3 + 3);
        writeChunk(trnsTag, 1);
        GameScreen.cameraOffset2 = pos - bufOffset;
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(dataChunkType, 2);
        int adlerA = 1;
        int adlerB = 0;
        int buffer;
        int remaining = (buffer = (width + 1) * height);
        int written = 0;
        do {
            int block = remaining;
            if (remaining > 4087) {
                block = 4087;
            }
            remaining -= block;
            for (int i1 = 0; i1 < block; i1++) {
                int value = 0;
                // each scanline starts with a zero filter byte
                if (written % (width + 1) != 0) {
                    value = tileBuffer[pos];
                    pos++;
                }
                written++;
                inflateBuffer[i1 + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int a = adlerA + value;
                int bSum = adlerB + a;
                adlerA = a % 65521;
                adlerB = bSum % 65521;
            }
            if (remaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            inflateBuffer[1] = (byte) (block & 0xFF);
            inflateBuffer[2] = (byte) ((block >>> 8) & 0xFF);
            inflateBuffer[3] = (byte) (((char) -1 - block) & 0xFF);
            inflateBuffer[4] = (byte) ((((char) -1 - block) >>> 8) & 0xFF);
            writeChunk(dataChunkType, block + 5);
        } while (remaining > 0);
        putIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(dataChunkType, 4);
        writeChunk(endChunkType, 0);
        chunkLength = writePos;
        return pos;
    }

    private static void loadFrameTable() {
        if (busy) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }
            GameScreen.animationTable = new short[count][];
            for (int i = 0; i < count; i++) {
                int rowLen;
                if ((rowLen = dataStream.readByte()) < 0) {
                    rowLen += 256;
                }
                GameScreen.animationTable[i] = new short[rowLen];
                for (int j = 1; j < rowLen; j++) {
                    GameScreen.animationTable[i][j] = dataStream.readShort();
                }
            }
            busy = true;
            return;
        } catch (Exception e) {
        }
    }

    private static Image createImage(byte[] p_bytes, int p_offset, int p_length) {
        Image image;
        return image = Image.createImage(p_bytes, p_offset, p_length);
    }

    private static void copyToScanBuf(int offset, int count) {
        GameScreen.bufOffset = offset;
        for (int j = 0; j < count; j++) {
            backBuffer2[j] = tileBuffer[j + offset];
        }
    }

    private static void copyFlipped(boolean flipX, boolean flipY) {
        GameScreen.isPaused = false;
        int step = 1;
        int skip = 0;
        int dst = bufOffset + GameScreen.cameraOffset2;
        int src = GameScreen.cameraOffset2;
        if (flipX) {
            step = -1;
            dst += displayWidth - 1;
            if (!flipY) {
                skip = displayWidth * 2;
            }
        }
        if (flipY) {
            dst += displayWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -displayWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < displayWidth; col++) {
                tileBuffer[dst] = backBuffer2[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    // Transposing copy: the result has width and height swapped
    private static void copyFlippedAlt(boolean flipX, boolean flipY) {
        GameScreen.isPaused = true;
        int w = GameScreen.frameHeight;
        int step = -GameScreen.displayWidth * GameScreen.frameHeight + 1;
        int dst = bufOffset + GameScreen.cameraOffset2;
        int src = GameScreen.cameraOffset2;
        if (flipX && flipY) {
            w = -GameScreen.frameHeight;
            step = GameScreen.frameHeight * GameScreen.displayWidth - 1;
            dst += GameScreen.displayWidth * GameScreen.frameHeight - 1;
        } else if (flipX) {
            step = -GameScreen.frameHeight * GameScreen.displayWidth - 1;
            dst += GameScreen.frameHeight - 1;
        } else if (flipY) {
            step = GameScreen.frameHeight * GameScreen.displayWidth + 1;
            w = -GameScreen.frameHeight;
            dst += GameScreen.frameHeight * (GameScreen.displayWidth - 1);
        }
        for (int row = 0; row < GameScreen.frameHeight; row++) {
            for (int col = 0; col < GameScreen.displayWidth; col++) {
                tileBuffer[dst] = backBuffer2[src];
                dst += w;
                src++;
            }
            dst += step;
        }
    }

    private static void drawFrameTransformed(int flip) throws Exception {
        for (int i = 0; i < cameraOffset2; i++) {
            tileBuffer[i + bufOffset] = backBuffer2[i];
        }
        switch (flip) {
            case 1:
                copyFlippedAlt(true, false);
                break;
            case 2:
                copyFlipped(true, true);
                break;
            case 3:
                copyFlippedAlt(false, true);
                break;
            case 4:
                copyFlipped(true, false);
                break;
            case 5:
                copyFlipped(false, true);
                break;
            case 6:
                copyFlippedAlt(false, false);
                break;
            case 7:
                copyFlippedAlt(true, true);
                break;
            default:
                break;
        }
        encodePng(bufOffset);
    }

    // The transformed image for a flag stored at index k lives at index k + 1; 15 ends the list
    private static int findFrameIndex(int frame, int flip) {
        int idx = frameOffsets[75 + frame];
        if (flip != 0) {
            int ff;
            do {
                if ((ff = frameFlags[idx]) == 15) {
                    return idx;
                }
                idx++;
            } while (ff != flip);
            return idx;
        }
        return idx;
    }

    private static int getFrameHeight(int frame) {
        int idx = findFrameIndex(frame, 0);
        return frames[idx].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int idx = findFrameIndex(frame, 0);
        return frames[idx].getWidth();
    }

    private static void loadFrameGroup(int group) {
        int idx = frameOffsets[60 + group];
        loadFrameTable();
        if (frames[idx] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            while (idx < frameOffsets[60 + (group + 1)]) {
                onFrameTick(2, idx);
                idx = readFrame(idx);
            }
            GameScreen.closeResourceStream();
            return;
        } catch (Exception e) {
        }
    }

    private static void unloadFrameGroup(int group) {
        for (int idx = frameOffsets[60 + group]; idx < frameOffsets[60 + (group + 1)]; idx++) {
            frames[idx] = null;
        }
    }

    private static int readFrame(int idx) {
        try {
            displayWidth = GameScreen.dataStream.readUnsignedShort();
            frameHeight = GameScreen.dataStream.readUnsignedShort();
            paletteIndex = GameScreen.dataStream.readUnsignedByte();
            int pixelCount = (paletteIndex == 255 ? displayWidth * 4 : displayWidth) * frameHeight;
            int off;
            readBytes(off = 11649 - pixelCount - 1, pixelCount, tileBuffer);
            GameScreen.isPaused = false;
            copyToScanBuf(off, pixelCount);
            encodePng(off);
            GameScreen.frames[idx] = createImage(tileBuffer, 0, chunkLength);
            byte tag;
            int extra;
            if ((extra = (tag = GameScreen.dataStream.readByte()) & 0xF) > 0) {
                int[] chunkIds = new int[extra];
                for (int k = 0; k < extra; k++) {
                    chunkIds[k] = GameScreen.dataStream.readByte();
                }
                for (int k = 0; k < extra; k++) {
                    drawFrameTransformed(chunkIds[k]);
                    GameScreen.frames[idx + 1] = createImage(tileBuffer, 0, chunkLength);
                    GameScreen.frameFlags[idx] = chunkIds[k];
                    idx++;
                }
                GameScreen.frameFlags[idx] = 15;
            }
        } catch (Exception e) {
        }
        return idx + 1;
    }

    private static void drawFrame(int frame, int x, int y, int flip, int anchor) {
        int frameW = getFrameWidth(frame);
        int frameH = getFrameHeight(frame);
        if (anchor == 1 || anchor == 3 || anchor == 6 || anchor == 7) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        int drawX = x - alignedOffsetX(flip, frameW);
        int drawY = y - alignedOffsetY(flip, frameH);
        int frameIdx = findFrameIndex(frame, anchor);
        graphics.drawImage(GameScreen.frames[frameIdx], drawX, drawY, 0);
    }

    private static String mimeTypeOf(int p_loop) {
        switch (p_loop) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }

    private static void setVolume(int p_level) {
        if (!paused) {
            initSound();
        }
        int level;
        if ((level = (p_level * 100 >> 6) * 256 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        volume = level;
        for (int i = 0; i < 40; i++) {
            if (GameScreen.soundClips[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) GameScreen.soundClips[i]).getControl("VolumeControl")).setLevel(GameScreen.volume);
                } catch (Exception e) {
                }
            }
        }
        if (GameScreen.bgmPlayer instanceof Player) {
            try {
                ((VolumeControl) GameScreen.bgmPlayer.getControl("VolumeControl")).setLevel(GameScreen.volume);
                return;
            } catch (Exception e) {
            }
        }
    }

    private static void initSound() {
        GameScreen.levelData = new byte[12];
        GameScreen.soundClips = new Object[40];
        for (int i = 0; i < 12; i++) {
            GameScreen.levelData[i] = 0;
        }
        paused = true;
    }

    // Loads every sound bank marked as requested (state 1) and marks it loaded (state 2)
    private static void loadSounds() {
        if (!GameScreen.paused) {
            initSound();
        }
        for (int i = 0; i < 12; i++) {
            if (GameScreen.levelData[i] == 1) {
                short start = frameOffsets[658 + i];
                short count = frameOffsets[646 + i];
                openResource("s", GameScreen.cellCache[15 + start]);
                System.gc();
                for (int j = start; j < start + count; j++) {
                    onFrameTick(3, j);
                    byte kind;
                    if ((kind = GameScreen.saveData2[j]) != 0) {
                        int size = GameScreen.cellCache[135 + j];
                        short slot = frameOffsets[670 + j];
                        try {
                            byte[] sound = new byte[size];
                            readBytes(0, size, sound);
                            try {
                                if (kind == 0) {
                                    GameScreen.soundClips[slot] = null;
                                } else if (kind != 3) {
                                    GameScreen.soundClips[slot] = sound;
                                } else {
                                    GameScreen.soundClips[slot] = Manager.createPlayer(new ByteArrayInputStream(sound), mimeTypeOf(kind));
                                    ((Player) GameScreen.soundClips[slot]).prefetch();
                                    try {
                                        ((VolumeControl) ((Player) GameScreen.soundClips[slot]).getControl("VolumeControl")).setLevel(GameScreen.volume);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                GameScreen.levelData[i] = 2;
            }
        }
    }

    private static void requestSound(int i) {
        if (!GameScreen.paused) {
            initSound();
        }
        if (GameScreen.levelData[i] > 0) {
            return;
        }
        GameScreen.levelData[i] = 1;
        if (GameScreen.saveData[0] != 0) {
            loadSounds();
        }
    }
}
