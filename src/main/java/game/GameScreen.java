package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crc;
    public static int writePos;
    public static int chunkLength;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] plteTag = "PLTE".getBytes();
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean busy = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static int paletteIndex;
    public static boolean transposed;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] pixelCopy = new byte[11649];
    public static int bufOffset;
    public static Image[] frames = new Image[1036];
    public static int[] frameFlags = new int[1036];
    public static int cameraOffset2;
    public static int soundBlockUntil = 0;
    public static int soundPriority = 0;
    public static byte[] soundBankStates;
    public static Player bgmPlayer;
    public static int volume = 100;
    public static Object[] soundClips;
    public static boolean soundInitialized = false;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font mediumFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontStyle;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static Graphics screenGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int accumulatedTime;
    public static int smoothedTime;
    public static int scrollX;
    public static int scrollY;
    public static boolean blinkOn;
    public static int blinkTime;
    public static boolean paused3;
    public static int rawTime;
    public static int previousTime;
    public static int timerSamples;
    public static int averageStep;
    public static int timerStart;
    public static int[] frameSamples = new int[4];
    public static byte[] saveData;
    public static byte[] soundTypes;
    public static short[] frameOffsets;
    public static int[] cellCache;
    public static boolean gameOver2;
    public static boolean isFinished;
    public static byte colorDepth;
    public static boolean hidden;
    public static int bestScore;
    public static DataInputStream dataStream;
    public static String[] strings = new String[321];
    public static int[] keyQueueCodes = new int[20];
    public static boolean[] keyHeld = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean hasKeyInput;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics graphics;
    public static boolean repaintPending = false;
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
    public static int lastKeyTime;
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
    public static short[] cellRegions;
    public static int[] regionBounds;
    public static int[] regionLinks;
    public static int[] searchNodes;
    public static int[] pathCells;
    public static int[] openList;
    public static int openCount;
    public static int pathLength;
    public static int searchId;
    public static int searchMark;
    public static int pathGoalX;
    public static int pathGoalY;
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
        GameScreen.crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int j = 0; j < length; j++) {
            crc = crcTable[(crc ^ data[j]) & 0xFF] ^ crc >>> 8;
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
        byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(pngSignature, 8);
        int width;
        int height;
        if (GameScreen.transposed) {
            width = frameHeight;
            height = frameWidth;
        } else {
            width = frameWidth;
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
        for (int k = 1; k < palettes[n].length; k++) {
            int rgb565 = palettes[n][k];
            int component = ((rgb565 >> 11) & 0x1F);
            inflateBuffer[k * 3] = (byte) ((component << 3) + (component >> 2));
            component = ((rgb565 >> 5) & 0x3F);
            inflateBuffer[k * 3 + 1] = (byte) ((component << 2) + (component >> 4));
            component = (rgb565 & 0x1F);
            inflateBuffer[k * 3 + 2] = (byte) ((component << 3) + (component >> 2));
        }
        writeChunk(plteTag, palettes[n].length * 3 + 3);
        writeChunk(trnsTag, 1);
        GameScreen.cameraOffset2 = pos - bufOffset;
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(dataChunkType, 2);
        int adlerA = 1;
        int adlerB = 0;
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int block = remaining;
            if (remaining > 4087) {
                block = 4087;
            }
            remaining -= block;
            for (int blockPos = 0; blockPos < block; blockPos++) {
                int value = 0;
                // each scanline starts with a zero filter byte
                if (written % (width + 1) != 0) {
                    value = tileBuffer[pos];
                    pos++;
                }
                written++;
                inflateBuffer[blockPos + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int bSum = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = bSum % 65521;
            }
            if (remaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            inflateBuffer[1] = (byte) (block & 0xFF);
            inflateBuffer[2] = (byte) ((block >>> 8) & 0xFF);
            inflateBuffer[3] = (byte) ((0xFFFF - block) & 0xFF);
            inflateBuffer[4] = (byte) (((0xFFFF - block) >>> 8) & 0xFF);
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
            GameScreen.palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int rowLen;
                if ((rowLen = dataStream.readByte()) < 0) {
                    rowLen += 256;
                }
                GameScreen.palettes[i] = new short[rowLen];
                for (int j = 1; j < rowLen; j++) {
                    GameScreen.palettes[i][j] = dataStream.readShort();
                }
            }
            busy = true;
            return;
        } catch (Exception e) {
        }
    }

    private static Image createImage(byte[] imageBytes, int imageOffset, int imageLength) {
        return Image.createImage(imageBytes, imageOffset, imageLength);
    }

    private static void copyToScanBuf(int offset, int count) {
        GameScreen.bufOffset = offset;
        for (int j = 0; j < count; j++) {
            pixelCopy[j] = tileBuffer[j + offset];
        }
    }

    private static void copyFlipped(boolean flipX, boolean flipY) {
        GameScreen.transposed = false;
        int step = 1;
        int skip = 0;
        int dst = bufOffset + GameScreen.cameraOffset2;
        int src = GameScreen.cameraOffset2;
        if (flipX) {
            step = -1;
            dst += frameWidth - 1;
            if (!flipY) {
                skip = frameWidth * 2;
            }
        }
        if (flipY) {
            dst += frameWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -frameWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                tileBuffer[dst] = pixelCopy[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    // Transposing copy: the result has width and height swapped
    private static void copyFlippedAlt(boolean flipX, boolean flipY) {
        GameScreen.transposed = true;
        int w = GameScreen.frameHeight;
        int step = -GameScreen.frameWidth * GameScreen.frameHeight + 1;
        int dst = bufOffset + GameScreen.cameraOffset2;
        int src = GameScreen.cameraOffset2;
        if (flipX && flipY) {
            w = -GameScreen.frameHeight;
            step = GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += GameScreen.frameWidth * GameScreen.frameHeight - 1;
        } else if (flipX) {
            step = -GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += GameScreen.frameHeight - 1;
        } else if (flipY) {
            step = GameScreen.frameHeight * GameScreen.frameWidth + 1;
            w = -GameScreen.frameHeight;
            dst += GameScreen.frameHeight * (GameScreen.frameWidth - 1);
        }
        for (int row = 0; row < GameScreen.frameHeight; row++) {
            for (int col = 0; col < GameScreen.frameWidth; col++) {
                tileBuffer[dst] = pixelCopy[src];
                dst += w;
                src++;
            }
            dst += step;
        }
    }

    private static void drawFrameTransformed(int flip) throws Exception {
        for (int i = 0; i < cameraOffset2; i++) {
            tileBuffer[i + bufOffset] = pixelCopy[i];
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
            frameWidth = GameScreen.dataStream.readUnsignedShort();
            frameHeight = GameScreen.dataStream.readUnsignedShort();
            paletteIndex = GameScreen.dataStream.readUnsignedByte();
            int pixelCount = (paletteIndex == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            int off;
            readBytes(off = 11649 - pixelCount - 1, pixelCount, tileBuffer);
            GameScreen.transposed = false;
            copyToScanBuf(off, pixelCount);
            encodePng(off);
            GameScreen.frames[idx] = createImage(tileBuffer, 0, chunkLength);
            int extra;
            if ((extra = GameScreen.dataStream.readByte() & 0xF) > 0) {
                int[] transforms = new int[extra];
                for (int k = 0; k < extra; k++) {
                    transforms[k] = GameScreen.dataStream.readByte();
                }
                for (int k = 0; k < extra; k++) {
                    drawFrameTransformed(transforms[k]);
                    GameScreen.frames[idx + 1] = createImage(tileBuffer, 0, chunkLength);
                    GameScreen.frameFlags[idx] = transforms[k];
                    idx++;
                }
                GameScreen.frameFlags[idx] = 15;
            }
        } catch (Exception e) {
        }
        return idx + 1;
    }

    private static void drawFrame(int frame, int x, int y, int imageAnchor, int imageTransform) {
        int frameW = getFrameWidth(frame);
        int frameH = getFrameHeight(frame);
        if (imageTransform == 1 || imageTransform == 3 || imageTransform == 6 || imageTransform == 7) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        int drawX = x - alignedOffsetX(imageAnchor, frameW);
        int drawY = y - alignedOffsetY(imageAnchor, frameH);
        int frameIdx = findFrameIndex(frame, imageTransform);
        graphics.drawImage(GameScreen.frames[frameIdx], drawX, drawY, 0);
    }

    private static String mimeTypeOf(int typeCode) {
        switch (typeCode) {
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

    private static void setVolume(int rawLevel) {
        if (!soundInitialized) {
            initSound();
        }
        int level;
        if ((level = (rawLevel * 100 >> 6) * 256 >> 8) > 100) {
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
        GameScreen.soundBankStates = new byte[12];
        GameScreen.soundClips = new Object[40];
        for (int i = 0; i < 12; i++) {
            GameScreen.soundBankStates[i] = 0;
        }
        soundInitialized = true;
    }

    // Loads every sound bank marked as requested (state 1) and marks it loaded (state 2)
    private static void loadSounds() {
        if (!GameScreen.soundInitialized) {
            initSound();
        }
        for (int i = 0; i < 12; i++) {
            if (GameScreen.soundBankStates[i] == 1) {
                short start = frameOffsets[658 + i];
                short count = frameOffsets[646 + i];
                openResource("s", GameScreen.cellCache[15 + start]);
                System.gc();
                for (int j = start; j < start + count; j++) {
                    onFrameTick(3, j);
                    byte kind;
                    if ((kind = GameScreen.soundTypes[j]) != 0) {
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
                GameScreen.soundBankStates[i] = 2;
            }
        }
    }

    private static void requestSound(int soundBank) {
        if (!GameScreen.soundInitialized) {
            initSound();
        }
        if (GameScreen.soundBankStates[soundBank] > 0) {
            return;
        }
        GameScreen.soundBankStates[soundBank] = 1;
        if (GameScreen.saveData[0] != 0) {
            loadSounds();
        }
    }

    // Time until which the current non-priority sound blocks others.
    // Priority of the current non-priority sound.
    // Volume level applied to newly created players.
    // Sound assets: either a prepared Player or raw sound bytes.
    // Outline/shadow colour used by drawText.
    // Last font style, frame and graphics target applied by setFontStyle.
    // Current clip rectangle.
    // Frame counter.
    // Smoothed time since the timer started.
    // Smoothed time step of the last frame.
    // Blink state toggled every 300 ms.
    // Persistent 8-byte options record.
    // Per-sound type codes.
    // Queued key events: key index and whether it was a press.
    // Currently held keys.
    // Active graphics target for drawing.
    // Set when a frame has been requested and not yet painted.
    // Time of the last key press.

    private static void stopSoundSlot(int soundSlot)
    {
        if (!soundInitialized) {
            return;
        }
        stopSoundGroup(soundSlot);
        if (soundBankStates[soundSlot] != 2) {
            soundBankStates[soundSlot] = 0;
            return;
        }
        short bankSound = frameOffsets[658 + soundSlot];
        for (short soundsLeft = frameOffsets[646 + soundSlot]; soundsLeft > 0; soundsLeft = (short) (soundsLeft - 1)) {
            byte file = soundTypes[bankSound];
            if (file == 1 || file == 4 || file == 3 || file == 9 || file == 16 || file == 15) {
                short mediaIndex = frameOffsets[670 + bankSound];
                try {
                    if (soundClips[mediaIndex] instanceof Player) {
                        ((Player) soundClips[mediaIndex]).close();
                    }
                    soundClips[mediaIndex] = null;
                } catch (Exception e) {
                }
            }
            bankSound++;
        }
        soundBankStates[soundSlot] = 0;
    }

    private static void playSound(int soundIndex, int currentFrame, int duration)
    {
        byte file = soundTypes[soundIndex];
        if (saveData[0] == 0 || file == 0) {
            return;
        }
        if (file != 3 && currentFrame < soundPriority && smoothedTime < soundBlockUntil) {
            return;
        }
        if (file != 3) {
            soundBlockUntil = duration == 0 ? Integer.MAX_VALUE : smoothedTime + cellCache[75 + soundIndex] * duration;
            soundPriority = currentFrame;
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
        byte soundType = soundTypes[soundIndex];
        if (saveData[0] == 0) {
            return;
        }
        if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
            if (soundType != 3) {
                soundBlockUntil = -2147483647;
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
        if (soundBankStates[groupIndex] != 2) {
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
        if (!soundInitialized) {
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
    private static void drawText(int styleFlags, String str, int anchorX, int anchorY, int anchorFlags)
    {
        int style = styleFlags & 127;
        setFontStyle(graphics, style);
        int originalColor = graphics.getColor();
        DirectUtils.getDirectGraphics(graphics).setARGBColor(fontStyle | 0xff000000);
        if ((styleFlags & 512) != 0) {
            graphics.drawString(str, anchorX - 1, anchorY + 1, anchorFlags);
        }
        if ((styleFlags & 1024) != 0) {
            graphics.drawString(str, anchorX - 1, anchorY, anchorFlags);
            graphics.drawString(str, anchorX, anchorY - 1, anchorFlags);
            graphics.drawString(str, anchorX + 1, anchorY, anchorFlags);
            graphics.drawString(str, anchorX, anchorY + 1, anchorFlags);
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(originalColor | 0xff000000);
        graphics.drawString(str, anchorX, anchorY, anchorFlags);
    }

    /**
     * Calculates string width in the font of the given style.
     */
    private static int stringWidthOf(int styleFlags, String str)
    {
        Font selFont = fontFor(styleFlags);
        return selFont.stringWidth(str);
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

    private static void setFontStyle(Graphics g, int styleFlags)
    {
        int style = styleFlags & 127;
        if (screenGraphics == g && previousIndex == accumulatedTime && selectedIndex == style) {
            return;
        }
        screenGraphics = g;
        previousIndex = accumulatedTime;
        selectedIndex = style;
        g.setFont(fontFor(style));
    }

    /**
     * Returns the height of the font of the given style.
     */
    private static int fontHeight(int styleFlags)
    {
        switch (styleFlags & 127) {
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
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void intersectClip(int x, int y, int w, int h)
    {
        int clipRight = x + w;
        int clipBottom = y + h;
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (clipRight > clipWidth + clipX) {
            clipRight = clipWidth + clipX;
        }
        if (clipBottom > clipHeight + clipY) {
            clipBottom = clipHeight + clipY;
        }
        graphics.setClip(x, y, clipRight - x, clipBottom - y);
    }

    private static void startTimer()
    {
        timerStart = (int) System.currentTimeMillis();
        smoothedTime = 0;
        rawTime = 0;
        previousTime = 0;
        resetTimer();
    }

    private static void resetTimer()
    {
        accumulatedTime = 0;
        timerSamples = 0;
        scrollY = 0;
        scrollX = 0;
        paused3 = false;
        smoothedTime = (int) System.currentTimeMillis() - timerStart;
        for (int i = 0; i < 4; i++) {
            frameSamples[i] = 0;
        }
        blinkOn = true;
        blinkTime = 0;
    }

    private static void updateFrameTimer()
    {
        accumulatedTime++;
        previousTime = smoothedTime;
        rawTime = ((int) System.currentTimeMillis()) - timerStart;
        int diff = rawTime - previousTime;

        for (int i = 0; i < 3; i++) {
            frameSamples[i] = frameSamples[i + 1];
        }
        frameSamples[3] = rawTime;

        if (timerSamples < 4) {
            timerSamples++;
        }

        if (timerSamples > 1) {
            averageStep = (rawTime - frameSamples[4 - timerSamples]) / (timerSamples - 1);
        } else {
            averageStep = 0;
        }

        scrollY = smoothedTime;
        smoothedTime += averageStep;
        smoothedTime += (rawTime - smoothedTime) >> 2;

        scrollY = smoothedTime - scrollY;

        if (diff < -1000 || diff > 1000) {
            scrollY = 10;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }

        if (gameActive && !paused3) {
            scrollX += scrollY;
        }

        if (smoothedTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = smoothedTime;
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

            soundTypes = new byte[60];
            readBytes(0, 60, soundTypes);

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
                drawLoadingScreen();
            }
        } else if (!gameActive) {
            drawScreen();
        } else {
            paintGame();
        }
    }

    private static void onFrameTick(int levelValue, int requestedLevel)
    {
        updateFrameTimer();
        updateHalfSecondTimer();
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

    private static byte[] readByteChunk(int fileNo, int fileOffset, int byteCount, byte[] reuse)
    {
        byte[] res = reuse;
        if (reuse == null || reuse.length < byteCount) {
            res = new byte[byteCount];
        }
        try {
            openResource(new StringBuffer("b").append(fileNo).toString(), fileOffset);
            readBytes(0, byteCount, res);
            closeResourceStream();
        } catch (IOException iOException) {
        }
        return res;
    }

    private static int[] readIntChunk(int fileNo, int fileOffset, int byteCount, int[] reuse){
        int[] res = reuse;
        if (reuse == null || reuse.length < (byteCount >> 2)) {
            res = new int[byteCount >> 2];
        }
        
        byte[] bArr = readByteChunk(fileNo, fileOffset, byteCount, null);
        for (int bytePos = 0; bytePos < byteCount; bytePos += 4) {
            res[bytePos >> 2] = ((((bArr[bytePos] & 255) << 24) + ((bArr[bytePos + 1] & 255) << 16) + ((bArr[bytePos + 2] & 255) << 8)) + (bArr[bytePos + 3] & 255));
        }
        return res;
    }

    private static short[] readShortChunk(int fileNo, int fileOffset, int byteCount, short[] reuse)
    {
        short[] res = reuse;
        if (reuse == null || reuse.length < (byteCount >> 1)) {
            res = new short[byteCount >> 1];
        }
        byte[] bArr = readByteChunk(fileNo, fileOffset, byteCount, null);
        for (int bytePos = 0; bytePos < byteCount; bytePos += 2) {
            res[bytePos >> 1] = (short) (((bArr[bytePos] & 255) << 8) + (bArr[bytePos + 1] & 255));
        }
        return res;
    }

    // Vibrates for the given time when vibration is enabled in the options.
    private static void vibrate(int durationMs)
    {
        if (saveData[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, durationMs);
            } catch (Exception exception) {
            }
        }
    }

    private static void clearStrings(int stringGroup)
    {
        for (int strIdx = frameOffsets[44 + stringGroup]; strIdx < frameOffsets[44 + (stringGroup + 1)]; strIdx++) {
            strings[strIdx] = null;
        }
    }

    private static void loadStrings(int stringGroup) {
        if (strings[frameOffsets[44 + stringGroup]] != null) {
            return;
        }
        try {
            openResource("l", cellCache[stringGroup]);
            for (int strIdx = frameOffsets[44 + stringGroup]; strIdx < frameOffsets[44 + (stringGroup + 1)]; strIdx += 1) {
                strings[strIdx] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception exception) {
        }
    }

    private static String replacePlaceholder(String template, String replacement, int argNo)
    {
        int tokenPos;
        // Replaces the first "%<argNo>" token with the given text.
        if ((tokenPos = template.indexOf(new StringBuffer("%").append(argNo).toString())) == -1) {
            return template;
        }
        return new StringBuffer().append(template.substring(0, tokenPos)).append(replacement).append(template.substring(tokenPos + 2, template.length())).toString();
    }

    private static void resetKeys()
    {
        synchronized (lock) {
            keyQueueLength = 0;
            for (int i = 0; i < 111; i++) {
                keyHeld[i] = false;
            }
        }
    }

    // Queues the key (offset by 50) for processKeys on the game thread.
    public final void keyPressed(int keyCode)
    {
        lastKeyTime = (int) System.currentTimeMillis();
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
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }

            keyQueueCodes[keyQueueLength] = keyCode + 50;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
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
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }

            keyQueueCodes[keyQueueLength] = keyCode + 50;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    // The queue is read and emptied under the lock that keyPressed and keyReleased fill it under.
    private static void processKeys()
    {
        for (int queuePos = 0; ; queuePos++) {
            synchronized (lock) {
                if (queuePos >= keyQueueLength) {
                    keyQueueLength = 0;
                    return;
                }
            }
            int keyVal = keyQueueCodes[queuePos];
            if (keyQueuePressed[queuePos]) {
                keyHeld[keyVal] = true;
                if (!gameActive) {
                    handleKey(keyVal);
                } else {
                    handleGameKey(keyVal);
                }
            } else if (keyHeld[keyVal]) {
                keyHeld[keyVal] = false;
            }
        }
    }

    // Codes of 65536 and above hold a count in the high half and a table index in the low half,
    // matching any of the listed keys.
    private static boolean isKeyDown(int keyCode)
    {
        if (keyCode >= 65536) {
            int numAlts = keyCode >> 16;
            for (int i = 0; i < numAlts; i++) {
                short altCode;
                if ((altCode = frameOffsets[(keyCode & 65535) + i]) < 111 && keyHeld[altCode]) {
                    return true;
                }
            }
            return false;
        }
        return keyCode < 111 && keyHeld[keyCode];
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
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        selectedIndex = -1;
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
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
        loadMainData();
        initGame();
        loadStrings(0);
        gameOver2 = true;
        loadFrameGroup(0);
        isFinished = true;
    }

    public final void run() {
        gameOver2 = false;
        frameDone = true;
        initOnce();
        showSplash();
        fastMode = false;
        gameActive = false;
        showHelp = false;
        actionPending2 = false;
        hidden = false;
        hidden2 = false;
        refreshMenu();
        resetKeys();
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            hasSave = false;
            do {
                if (!hidden2) {
                    updateFrameTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (gameActive) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            endLevel();
                            resetTimer();
                            fastMode = false;
                            gameActive = false;
                            actionPending2 = false;
                            refreshMenu();
                            resetKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        actionPending2 = false;
                        gameActive = true;
                        if (!fastMode) {
                            clearTextState();
                            resetTimer();
                            fastMode = true;
                            startLevel();
                        } else if (statusText != null) {
                            layoutText(stateTimer, menuTop, statusText, itemIndex, itemTotal, false, textVisible);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (actionPending2) {
                        instance.createBackBuffer();
                        // wait until the frame is painted and no key arrived meanwhile
                        do {
                            hasKeyInput = false;
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e) {}
                        } while (!frameDone || hasKeyInput);
                        actionPending2 = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {}
                    }
                    boolean canSleep = !gameActive & hasSave;
                    boolean timedOut = false;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (canSleep & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitMidlet() {
        midlet.shutdown();
    }

    private static void reset(boolean stopMusic) {
        if (stopMusic) {
            stopAllSounds();
        }
        gameActive = false;
        refreshMenu();
    }

    private static void goToMenu() {
        reset(true);
    }

    private static void showSplash() {
        fastMode2 = true;
        animPhase = -1;
        soundOn = false;
        debugMode = false;
        modeFlag = -1;
        bonusTimer = -1;
        rowsCleared = -1;
        hideHud = false;
    }

    private static void refreshMenu() {
        if (fastMode2) {
            loadFrameGroup(1);
            requestSound(1);
            saveData[0] = 0;
            checkConfirm(7);
            return;
        }
        exitRequested = false;
        clearMenuStack();
        if (fastMode) {
            if (bonusTimer != -1) {
                openMenu(bonusTimer);
                bonusTimer = -1;
            } else {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadFrameGroup(2);
        requestSound(2);
        if (!debugMode) {
            prepareMainMenu();
            if (!debugMode) {
                finishMenuSetup();
                debugMode = true;
            }
        }
        openMenu(0);
        if (animPhase != -1) {
            openMenu(animPhase);
            animPhase = -1;
        }
    }

    private static void clearTextState() {
        unloadFrameGroup(2);
        stopSoundSlot(2);
        currentText = null;
    }

    private static boolean updateMenu() {
        if (fastMode2) {
            if (!soundOn && !hideHud) {
                startScene();
                soundOn = true;
            }
            actionPending2 = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // keep the selected item inside the visible window
        while (bottomBound > cursorY) {
            bottomBound--;
        }
        while (bottomBound + rowsLeft <= cursorY) {
            bottomBound++;
        }
        if (combo == 0) {
            rowsCleared = 147 + (cursorY - bottomBound) * 18;
        } else {
            rowsCleared = -1;
        }
        if (hideHud) {
            rowsCleared = -1;
        }
        actionPending2 = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean checkConfirm(int item) {
        short param = frameOffsets[800 + (item * 4 + 1)];
        if (!hideHud && param == 1) {
            hideHud = true;
            flashUntil = item;
            currentText = replacePlaceholder(strings[4], strings[frameOffsets[800 + (item * 4 + 3)]], 1);
            setText(1024, currentText, 198, 320 - fontHeight(0) - 7 - 147, false);
            rowsTotal = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = frameOffsets[800 + item * 4];
        short param = frameOffsets[800 + (item * 4 + 1)];
        if (!beforeActivate(item, action)) {
            return;
        }
        if (type == 1 && action == 1) {
            openMenu(param);
        }
        if (type == 4 && action == 1) {
            saveData[param] = (byte) (1 - saveData[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }
            if (param == 1 && saveData[1] != 0) {
                vibrate(100);
            }
        }
        if (type == 5) {
            if (action == 1) {
                adjustLevel(param, 100);
            }
            if (action == 2) {
                adjustLevel(param, 1);
            }
            if (action == 3) {
                adjustLevel(param, -1);
            }
            if (param == 0 && saveData[param] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            handleStateCommand(item);
        }
    }

    private static void runCommand(int item) {
        if (item == 10) {
            exitRequested = true;
        }
        if (item == 5) {
            exitMidlet();
        }
        if (item == 12) {
            closeMenu();
        }
        if (item == 13) {
            activateItem(flashUntil, 1);
            hideHud = false;
        }
        if (item == 14) {
            hideHud = false;
        }
        if (item == 9) {
            handleStateCommand(9);
        }
        if (item == 7) {
            saveData[2] = colorDepth;
            if (saveData[2] == 0) {
                saveData[2] = 64;
            }
            saveData[0] = 1;
            setVolume(saveData[2]);
            loadSounds();
        }
    }

    private static void handleKey(int keys) {
        if (exitRequested) {
            return;
        }
        if (hideHud) {
            if (keyMatches(keys, 196639)) {
                activateItem(13, 1);
            }
            if (keyMatches(keys, 43)) {
                activateItem(14, 1);
            }
            if (keyMatches(keys, 131099) && --rowsTotal < 0) {
                rowsTotal = 0;
            }
            if (keyMatches(keys, 131101) && ++rowsTotal >= menuIndex - 1) {
                rowsTotal = menuIndex - 1;
            }
            return;
        }
        if (fastMode2) {
            if (soundOn && keyMatches(keys, 262180)) {
                fastMode2 = false;
                unloadFrameGroup(1);
                stopSoundSlot(1);
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch (combo) {
            case 0:
                {
                    int step = 0;
                    if (keyMatches(keys, 131099)) {
                        step = -1;
                    }
                    if (keyMatches(keys, 131101)) {
                        step = 1;
                    }
                    if (step != 0) {
                        blinkOn = true;
                        blinkTime = smoothedTime;
                        cursorY += step;
                        if (cursorY < 0) {
                            cursorY = ammo - 1;
                        }
                        if (cursorY >= ammo) {
                            cursorY = 0;
                        }
                    }
                    int item = itemCounts[cursorY];
                    if (frameOffsets[800 + (item * 4 + 2)] == 0 && (keyMatches(keys, 196639) || keyMatches(keys, 131112) || keyMatches(keys, 131114))) {
                        int action = 1;
                        if (!keyMatches(keys, 196639)) {
                            if (keyMatches(keys, 131112)) {
                                action = 2;
                            } else if (keyMatches(keys, 131114)) {
                                action = 3;
                            }
                        }
                        activateItem(item, action);
                    }
                    break;
                }
            case 1:
                if (handleSpecialKey(keys, counts[cellSize])) {
                    return;
                }
                if (keyMatches(keys, 131101)) {
                    textY = hudY;
                    movePage(1);
                    hudY = textY;
                }
                if (keyMatches(keys, 131099)) {
                    textY = hudY;
                    movePage(3);
                    hudY = textY;
                }
                if (hudY > menuCount) {
                    hudY = menuCount;
                }
                if (hudY < 0) {
                    hudY = 0;
                }
                break;
            case 2:
                handleKey(keys, counts[cellSize]);
                if (keyMatches(keys, 131099) || keyMatches(keys, 131101)) {
                    blinkOn = true;
                    blinkTime = smoothedTime;
                }
                return;
            default:
                break;
        }
        if (keyMatches(keys, 43)) {
            if (cellSize == 0) {
                if (fastMode) {
                    activateItem(10, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(12, 1);
        }
    }

    private static void clearMenuStack() {
        cellSize = -1;
    }

    private static void loadMenu() {
        int menu = counts[cellSize];
        short menuOffset = frameOffsets[789 + menu];
        combo = frameOffsets[730 + menuOffset];
        modeFlag = frameOffsets[730 + (menuOffset + 1)];
        ammo = 0;
        bottomBound = 0;
        int position = 0;
        rowsLeft = (320 - fontHeight(0) - 7 - 147) / 18;
        if (isCustomMenu(menu)) {
            return;
        }
        if (combo == 0) {
            int firstEnabled = -1;
            for (int slot = 3; slot < frameOffsets[730 + (menuOffset + 2)] + 3; slot++) {
                short item;
                // item state 2 hides the item, 0 means it can be selected
                if ((item = frameOffsets[730 + (menuOffset + slot)]) != -1 && frameOffsets[800 + (item * 4 + 2)] != 2) {
                    itemCounts[ammo] = item;
                    if (firstEnabled == -1 && frameOffsets[800 + (item * 4 + 2)] == 0) {
                        firstEnabled = ammo;
                    }
                    ammo++;
                }
            }
            if (frameOffsets[800 + (itemCounts[cursorY] * 4 + 2)] != 0 && firstEnabled > -1) {
                cursorY = firstEnabled;
            }
        } else if (combo == 1) {
            String text = "";
            short textSource = frameOffsets[730 + (menuOffset + 2)];
            short textId = frameOffsets[730 + (menuOffset + 3)];
            if (textSource == 1) {
                text = strings[textId];
                if (menu == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(strings[69]).toString();
                }
            }
            setText(1024, text, 198, 320 - fontHeight(0) - 7 - 147, false);
            hudY = 0;
            ammo++;
        } else if (combo == 2) {
            enterState(menu);
        }
        processExitRequests(menu);
    }

    private static void openMenu(int menu) {
        if (cellSize >= 0) {
            counters2[cellSize] = cursorY;
        }
        cellSize++;
        counts[cellSize] = menu;
        cursorY = 0;
        loadMenu();
    }

    private static void closeMenu() {
        cellSize--;
        cursorY = counters2[cellSize];
        loadMenu();
    }

    private static int searchMenuItem(int menu, int item) {
        short menuOffset = frameOffsets[789 + menu];
        for (int slot = 0; slot < frameOffsets[730 + (menuOffset + 2)]; slot++) {
            if (frameOffsets[730 + (menuOffset + 3 + slot)] == item) {
                return slot;
            }
        }
        return -1;
    }

    private static void addMenuItemTo(int menu, int item, int slot) {
        short menuOffset = frameOffsets[789 + menu];
        for (int index = frameOffsets[730 + (menuOffset + 2)] - 1; index > slot; index--) {
            frameOffsets[730 + (menuOffset + index + 3)] = frameOffsets[730 + (menuOffset + index + 2)];
        }
        frameOffsets[730 + (menuOffset + slot + 3)] = (short) item;
    }

    private static void addMenuItemBefore(int menu, int item, int beforeItem) {
        addMenuItemTo(menu, item, searchMenuItem(menu, beforeItem));
    }

    private static void addMenuItemAfter(int menu, int item, int afterItem) {
        int slot = searchMenuItem(menu, afterItem);
        short menuOffset = frameOffsets[789 + menu];
        addMenuItemBefore(menu, item, frameOffsets[730 + (menuOffset + 4 + slot)]);
    }

    private static boolean handleSpecialKey(int keys, int menu) {
        if (menu == 5) {
            handleListKey(keys, counts[cellSize]);
            return true;
        }
        return false;
    }

    private static boolean beforeActivate(int item, int action) {
        if (action == 1) {
            if (item == 15) {
                onMoreGames();
            }
            return true;
        }
        return true;
    }

    private static void handleListKey(int keys, int menu) {
        if (keyMatches(keys, 131101)) {
            if (textY < viewWidth - 1) {
                stepPage(2);
            }
            return;
        }
        if (keyMatches(keys, 131099)) {
            if (textY > 0) {
                stepPage(4);
            }
            return;
        }
        if (keyMatches(keys, 43)) {
            closeMenu();
            return;
        }
        if (keyMatches(keys, 196639)) {
            openExternal(menu);
        }
    }

    private static void openExternal(int menu) {
        if (menu == 5) {
            openMoreGames();
            return;
        }
        exitFromList();
    }

    private static boolean isCustomMenu(int menu) {
        return false;
    }

    private static void exitFromList() {
        exitMidlet();
    }

    private static void openMoreGames() {
        int result = 0;
        boolean opened;
        if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitMidlet();
        }
    }

    private static void onMoreGames() {
        openMoreGames();
    }

    private static void prepareMainMenu() {
        addMenuItemAfter(0, 15, 3);
    }

    private static void finishMenuSetup() {
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        if (hidden) {
            return;
        }
        int size = 320 - (319 - fontHeight(1024)) >> 1;
        int centerY = 320 - size;
        int halfWidth = size;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, centerY - 1, 120, centerY - size - 1, 120 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, centerY + 1, 120, centerY + size + 1, 120 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        centerY--;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, centerY - 1, 121, centerY - size - 1, 121 + halfWidth, centerY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, centerY + 1, 121, centerY + size + 1, 121 + halfWidth, centerY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (hidden) {
            return;
        }
        int centerY = y + 9;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        int clipped = 0;
        if (leftX - 9 < 0) {
            leftX = 9;
            clipped = 1;
        }
        if (rightX + 9 >= 240) {
            rightX = 231;
            clipped = 1;
        }
        if (clipped == 0 || blinkOn) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            if (left) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, centerY - 9, leftX - 9, centerY, leftX - 1, centerY + 9,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, centerY - 9, rightX + 9, centerY, rightX + 1, centerY + 9,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    private static void drawSoftkeys(int leftText, int rightText) {
        if (hidden) {
            return;
        }
        fontStyle = 4871523;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        if (leftText != -1) {
            drawText(1024, strings[leftText], 3, 319 - fontHeight(1024), 20);
        }
        if (rightText != -1) {
            drawText(1024, strings[rightText], 237, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        fontStyle = 16777215;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
        drawText(1024, strings[modeFlag], 120, 115, 17);
    }

    private static void drawScreen() {
        setClipRect(0, 0, 240, 320);
        if (hideHud) {
            drawMenuBackground();
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            drawLines(1024, 21, 147, rowsTotal * menuState);
            boolean arrowUp = false;
            if (rowsTotal > 0) {
                arrowUp = true;
            }
            boolean arrowDown = false;
            if (rowsTotal < menuIndex - 1) {
                arrowDown = true;
            }
            drawVerticalArrows(arrowUp, arrowDown);
            drawSoftkeys(2, 3);
            return;
        }
        if (fastMode2) {
            drawIntroSequence();
            drawSoftkeys(67, -1);
            return;
        }
        hasSave = true;
        drawMenuBackground();
        int selectionY = 147;
        int selection = -1;
        boolean arrowUp = false;
        boolean arrowDown = false;
        int rightKey;
        if (cellSize > 0) {
            rightKey = 6;
        } else if (fastMode) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (combo) {
            case 0:
                for (int itemRow = bottomBound; itemRow < ammo && itemRow - bottomBound < rowsLeft; itemRow++) {
                    int item = itemCounts[itemRow] * 4;
                    short itemKind = frameOffsets[800 + item];
                    short optionSlot = frameOffsets[800 + (item + 1)];
                    short itemState = frameOffsets[800 + (item + 2)];
                    short textId = frameOffsets[800 + (item + 3)];
                    String itemLabel = strings[textId];
                    int textColor = 16777215;
                    if (itemKind == 4) {
                        String labelPrefix = itemLabel + " : ";
                        if (saveData[optionSlot] == 1) {
                            itemLabel = labelPrefix + strings[10];
                        } else {
                            itemLabel = labelPrefix + strings[11];
                        }
                    }
                    int textX = 120;
                    if (itemKind == 5) {
                        itemLabel += " : ";
                        int labelWidth = stringWidthOf(1024, itemLabel);
                        int meterX = 120 - (labelWidth + meterWidth() >> 1) + labelWidth;
                        textX = meterX - (labelWidth >> 1);
                        if (optionSlot == 0) {
                            drawMeter(meterX, selectionY, meterWidth(), 18, saveData[2]);
                        } else {
                            drawMeter(meterX, selectionY, meterWidth(), 18, saveData[optionSlot]);
                        }
                    }
                    if (itemState == 1) {
                        textColor = 13673590;
                    } else if (itemRow == cursorY) {
                        textColor = 16777215;
                        if (itemKind == 4) {
                            selection = 7;
                        } else if (itemKind == 5) {
                            if (optionSlot == 0) {
                                int optionOn = 0;
                                if (saveData[2] != 0) {
                                    optionOn = 1;
                                }
                                selection = optionOn + 10;
                            } else {
                                int optionOn = 0;
                                if (saveData[optionSlot] != 0) {
                                    optionOn = 1;
                                }
                                selection = optionOn + 10;
                            }
                        } else {
                            selection = 5;
                        }
                    }
                    fontStyle = 0;
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(textColor | 0xff000000);
                    drawText(1024, itemLabel, textX, selectionY, 17);
                    if ((itemKind == 5 || itemKind == 6) && itemRow == cursorY) {
                        int width = stringWidthOf(1024,
                                strings[frameOffsets[800 + ((item >> 2) * 4 + 3)]] + (itemKind == 5 ? " : " : ""));
                        int extra = 1;
                        if (itemKind == 5) {
                            extra = meterWidth();
                        }
                        drawSideArrows(true, true, width + extra + 2 + 3, selectionY);
                    }
                    selectionY += 18;
                }
                if (bottomBound > 0) {
                    arrowUp = true;
                }
                if (bottomBound < ammo - rowsLeft) {
                    arrowDown = true;
                }
                drawVerticalArrows(arrowUp, arrowDown);
                drawSoftkeys(selection, rightKey);
                return;
            case 1:
                fontStyle = 0;
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawLines(1024, 21, 147, hudY);
                if (hudY > 0) {
                    arrowUp = true;
                }
                if (hudY < menuCount) {
                    arrowDown = true;
                }
                drawVerticalArrows(arrowUp, arrowDown);
                drawSoftkeys(-1, rightKey);
                return;
            case 2:
                paintState(counts[cellSize]);
                break;
            default:
                break;
        }
    }

    private static void adjustLevel(int optionId, int stepDir) {
        if (optionId == 0) {
            if (stepDir == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (stepDir > 0) {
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

    private static int meterWidth() {
        return 60;
    }

    private static void drawMeter(int barX, int barY, int barWidth, int barH, int barValue) {
        int segmentWidth = (barWidth << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            if (barValue * 8 >> 6 > segment) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            } else {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
            }
            graphics.fillRect(barX + segment * (segmentWidth >> 8), barY + 1, (segmentWidth >> 8) - 1, barH - 2);
        }
    }

    private static void setText(int styleFlags, String str, int j, int k, boolean storeParams) {
        layoutText(-1, styleFlags, str, j - 2, k, storeParams, true);
        menuState = k / fontHeight(styleFlags);
        if (menuState < 1) {
            menuState = 1;
        }
        menuIndex = 1;
        for (int lineNo = 1; lineNo < scrollSpeed; lineNo++) {
            if (enemyX[lineNo] - enemyX[textY] >= tickCount) {
                textY = lineNo - 1;
                menuIndex++;
            }
        }
        menuCount = viewWidth - 1;
    }

    // Control characters in msg: '\u0013' font, '\u001b' color, '\u0019' inline image,
    // '\u001c' floating image, '\u0014'..'\u0016' alignment, '\u0018' frame box, '\u001a' indent.
    private static void layoutText(int i, int j, String msg, int maxWidth, int limit, boolean storeParams, boolean flag1) {
        textY = 0;
        scrollSpeed = 0;
        int lastMark = (int) System.currentTimeMillis();
        textDirty = false;
        if (storeParams) {
            stateTimer = i;
            menuTop = j;
            itemIndex = maxWidth;
            itemTotal = limit;
            statusText = msg;
            textVisible = flag1;
        }
        lastTick = i;
        message = null;
        message = msg;
        tickCount = limit;
        viewX = 0;
        viewWidth = 0;
        textX = 0;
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
        viewHeight = 0;
        int inBox = 0;
        short boxLine = 0;
        short boxTop = 0;
        while (pos < length) {
            if ((!fastMode || !gameActive && fastMode) && (int) (System.currentTimeMillis() - lastMark) > 250) {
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
                            mapTiles[runPos++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        mapTiles[runPos++] = (short) -(value + 1);
                        spaceWidth = stringWidthOf(j = dialogFontId(), " ");
                        fontH = fontHeight(j);
                        if (x == lineStart) {
                            lineHeight = fontH;
                        }
                        break;
                    }
                    int size = dialogItemSize(i, value);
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
                        enemyType[viewHeight++] = boxLine;
                        enemyType[viewHeight++] = boxTop;
                        enemyType[viewHeight++] = (short) (lineY - boxTop + lineHeight + 2);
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
                        if ((c = pos == length ? -1 : msg.charAt(pos)) == 32 || c == 10 || c == 9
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
                        mapTiles[runPos++] = (short) wordStart;
                        mapTiles[runPos++] = (short) (pos - wordStart);
                        mapTiles[runPos++] = (short) startX;
                        mapTiles[runPos++] = (short) lineY;
                        mapTiles[runPos++] = (short) wordWidth;
                        mapTiles[runPos++] = (short) fontH;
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
                if (textX < x) {
                    textX = x;
                }
                if (align != 0) {
                    int shift = right - lineEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignRun < runPos) {
                        if (mapTiles[hAlignRun] >= 0) {
                            mapTiles[hAlignRun + 2] += shift;
                            hAlignRun += 6;
                            continue;
                        }
                        hAlignRun++;
                    }
                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        enemyY[hAlignImage + 1] += shift;
                    }
                    if (align == 1) {
                        textX = right;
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
                    if (mapTiles[vAlignRun] >= 0) {
                        mapTiles[vAlignRun + 3] += (lineHeight - mapTiles[vAlignRun + 5]) / 2;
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
        frameCounter = lineY;
        viewX = runPos;
        viewY = imagePos;
        scrollSpeed = lineCount;
        while (lineCount > 1) {
            lineCount--;
            if (enemyX[scrollSpeed - 1] - enemyX[lineCount - 1] > limit) {
                lineCount++;
                break;
            }
        }
        viewWidth = lineCount;
        textDirty = true;
        hidden = false;
    }

    private static void drawLines(int i, int j, int k, int l) {
        if (!textDirty) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = i;
        int run = 0;
        short top = enemyX[l];
        while (run < viewX) {
            if (mapTiles[run] >= 0) {
                int rowY;
                if ((rowY = mapTiles[run + 3] - top) >= 0 && rowY <= tickCount - mapTiles[run + 5]) {
                    int drawY = rowY + k;
                    int drawX = j + mapTiles[run + 2];
                    short start = mapTiles[run];
                    drawText(i, message.substring(start, start + mapTiles[run + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                run += 6;
                continue;
            }
            // negative entries switch the font, or the color above 16383
            int code;
            if ((code = -mapTiles[run] - 1) < 16383) {
                i = code == 0 ? baseFont : dialogFontId();
            } else {
                code -= 16383;
                DirectUtils.getDirectGraphics(graphics)
                        .setARGBColor((code == 0 ? color : dialogTextColor(lastTick, code)) | 0xff000000);
            }
            run++;
        }
        for (int n = 0; n < viewY; n += 4) {
            int rowY;
            if ((rowY = enemyY[n + 2] - top) >= -enemyY[n + 3] && rowY < tickCount) {
                int drawX = j + enemyY[n + 1];
                drawDialogItem(lastTick, enemyY[n], drawX, rowY + k);
            } else if (rowY >= 0) {
                break;
            }
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color | 0xff000000);
    }

    private static boolean stepPage(int byte2) {
        if (byte2 == 2 && ++textY > menuCount) {
            textY = menuCount;
            return false;
        }
        if (byte2 == 4 && --textY < 0) {
            textY = 0;
            return false;
        }
        return true;
    }

    private static boolean movePage(int i) {
        if (i == 1) {
            for (int k = textY + 1; k < scrollSpeed; k++) {
                if (enemyX[k] - enemyX[textY] > tickCount) {
                    k--;
                    if (textY != k) {
                        textY = k;
                    } else {
                        textY++;
                    }
                    return true;
                }
            }
        }
        if (i == 3) {
            if (textY == 0) {
                return false;
            }
            int l = textY;
            do {
                if (textY <= 0) {
                    textY = 0;
                    return true;
                }
                textY--;
            } while (enemyX[l] - enemyX[textY] <= tickCount);
            textY++;
            if (l == textY) {
                textY--;
            }
            return true;
        }
        return false;
    }

    private static void loadChunk(int i, int l) {
        try {
            if (pathTable == null) {
                pathTable = new short[11][];
            }
            if (pathTable[i] != null) {
                return;
            }
            pathTable[i] = new short[1 + l];
            openResource("k".concat(String.valueOf(i)), 0L);
            for (int n = 0; n < l; n++) {
                pathTable[i][n] = dataStream.readShort();
            }
            closeResourceStream();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    private static short readShortAt(int i) {
        int j = i >>> 11;
        return pathTable[j][3 + pathTable[j][1 + (i & 0x7ff)]];
    }

	private static short readTileValue(int key) {
		int chunk=key>>>11;
		return pathTable[chunk][4+pathTable[chunk][1+(key&2047)]];
	}

	private static void buildTileIndex(int key) {
		short[] data=pathTable[key>>>11];
		short[] cells=null;
		overlayTiles=new short[1000];
		int pass=0;
		// the first pass counts the commands per cell, the second fills the index
		while(pass<2) {
			int pos=data[1+(key&2047)];
			short frameCount=data[pos++];
			pos+=2;
			int cols=(data[pos++]+120-1)/120;
			int rows=(data[pos++]+160-1)/160;
			if(pass!=0) {
				int offset=cols*rows+1;
				for(int cell=0;cell<cols*rows;++cell) {
					short count=cells[cell];
					cells[cell]=(short)offset;
					offset+=count;
				}
				short[] index=new short[offset];
				index[0]=cells[0];
				for(int cell=0;cell<cols*rows;++cell) {
					index[cell+1]=cells[cell];
				}
				cells=index;
			}else{
				cells=new short[cols*rows];
			}
			while(true) {
				int commandPos=pos++;
				int command=data[commandPos]&16383;
				if(command==0) {
					++pass;
					break;
				}
				short animatedMask=0;
				if(frameCount>1) {
					animatedMask=data[pos++];
				}
				int mask=animatedMask;
				int argCount=command&255;
				for(int arg=0;arg<argCount;++arg,mask>>=1) {
					slotValues[arg]=data[pos];
					pos+=(mask&1)!=0?frameCount:1;
				}
				int left=slotValues[0];
				int top=slotValues[1];
				int boxWidth;
				int boxHeight;
				switch(command>>8) {
					case 0:
						if(slotValues[2]==-1) continue;
						boxWidth=getFrameWidth(slotValues[2]>>3);
						boxHeight=getFrameHeight(slotValues[2]>>3);
						// these transform codes swap width and height
						if(((1<<(slotValues[2]&7))&202)!=0) {
							int swap=boxWidth;
							boxWidth=boxHeight;
							boxHeight=swap;
						}
						left-=boxWidth>>1;
						top-=boxHeight>>1;
						break;
					case 1:
					case 2:
					case 4:
						boxWidth=slotValues[3];
						boxHeight=slotValues[4];
						break;
					case 3:
						boxWidth=readShortAt(slotValues[2]);
						boxHeight=readTileValue(slotValues[2]);
						break;
					case 5:
						boxWidth=slotValues[3]-left;
						boxHeight=slotValues[4]-top;
						if(boxWidth<0) {
							left+=boxWidth;
							boxWidth=-boxWidth;
						}
						if(boxHeight<0) {
							top+=boxHeight;
							boxHeight=-boxHeight;
						}
						break;
					default:
						left=0;
						top=0;
						boxWidth=cols*120;
						boxHeight=rows*160;
						break;
				}
				int right=left+boxWidth;
				int bottom=top+boxHeight;
				if(left>=0&&top>=0&&right<=data[data[1+(key&2047)]+3]&&bottom<=data[data[1+(key&2047)]+4]) {
					int firstCol=left/120;
					int firstRow=top/160;
					int lastCol=(right+120-1)/120;
					int lastRow=(bottom+160-1)/160;
					// every third cell and the last one are enough, drawing scans three cells per axis
					for(int row=firstRow;row<lastRow;++row) {
						if((row-firstRow)%3==0||row==lastRow-1) {
							for(int col=firstCol;col<lastCol;++col) {
								if((col-firstCol)%3==0||col==lastCol-1) {
									if(pass==0) {
										++cells[row*cols+col];
									}else{
										cells[cells[row*cols+col+1]++]=(short)commandPos;
									}
								}
							}
						}
					}
				}
			}
		}
		slotCount=key+1;
		baseTiles=cells;
	}

	private static void drawSpriteAt(int key,int frameIndex,int x,int y,int anchor,int transform) {
		drawSpriteFrame(key,0,frameIndex,65536,x,y,anchor,transform);
	}


	private static void drawSpriteFrame(int key,int frameA,int frameB,int blend,int x,int y,int anchor,int transform) {
		if(blend>32767) {
			int swap=frameA;
			frameA=frameB;
			frameB=swap;
			blend=65536-blend;
		}
		short[] data=pathTable[key>>>11];
		int pos=data[1+(key&2047)];
		short frameCount=data[pos++];
		int left;
		int top;
		if(anchor!=1024) {
			left=x-alignedOffsetX(anchor,readShortAt(key));
			top=y-alignedOffsetY(anchor,readTileValue(key));
		}else{
			left=x-(transform!=4?data[pos]:data[pos+2]-data[pos]);
			top=y-data[pos+1];
		}
		if(left<240&&top<320&&left+data[pos+2]>0&&top+data[pos+3]>0) {
			short[] cells=null;
			int heapSize=0;
			if(key+1==slotCount) {
				cells=baseTiles;
				int cols=(data[pos+2]+120-1)/120;
				int rows=(data[pos+3]+160-1)/160;
				int row=-top/160;
				int rowEnd=row+3;
				for(;row<rowEnd;++row) {
					int col=-left/120;
					int colEnd=col+3;
					for(;col<colEnd;++col) {
						if(col>=0&&row>=0&&col<cols&&row<rows) {
							int cell=row*cols+col;
							// push the cell's commands on a min-heap so they are drawn in data order
							for(int entry=cells[cell];entry<cells[cell+1];++entry) {
								int slot=heapSize++;
								short command=cells[entry];
								short parentValue;
								int parent;
								for(;slot>0&&(parentValue=overlayTiles[parent=slot-1>>1])>command;slot=parent) {
									overlayTiles[slot]=parentValue;
								}
								overlayTiles[slot]=command;
							}
						}
					}
				}
				overlayTiles[heapSize]=32767;
			}
			pos+=4;
			while(true) {
				if(cells!=null) {
					if((pos=overlayTiles[0])==32767) {
						return;
					}
					// pop every copy of this command off the heap
					do {
						int hole;
						int child;
						for(hole=0;(child=hole*2+1)<heapSize;hole=child) {
							short smaller;
							short other;
							if((smaller=overlayTiles[child])>(other=overlayTiles[child+1])) {
								++child;
								smaller=other;
							}
							overlayTiles[hole]=smaller;
						}
						overlayTiles[hole]=32767;
					}while(overlayTiles[0]==pos);
				}
				short command=data[pos++];
				if(command==0) {
					return;
				}
				short animatedMask=0;
				if(frameCount>1) {
					animatedMask=data[pos++];
				}
				int argCount=command&255;
				int mask=animatedMask;
				for(int arg=0;arg<argCount;++arg,mask>>=1) {
					if((mask&1)==0) {
						short value=data[pos++];
						slotValues[arg+6]=value;
						slotValues[arg]=value;
					}else{
						slotValues[arg]=data[pos+frameA];
						slotValues[arg+6]=data[pos+frameB];
						pos+=frameCount;
					}
				}
				int colorA=slotValues[2];
				int colorB=slotValues[8];
				// blend the two RGB565 colours and widen the result to ARGB
				DirectUtils.getDirectGraphics(graphics)
						.setARGBColor(((colorA&0xf800)*(65536-blend)+(colorB&0xf800)*blend>>>13)*33&0xff0000
						|((colorA&0x7e0)*(65536-blend)+(colorB&0x7e0)*blend>>>17)*65&0xff00
						|((colorA&0x1f)*(65536-blend)+(colorB&0x1f)*blend)*33>>>18&0xff|0xff000000);
				if((command&0x4000)!=16384) {
					int kind=command&16383;
					// interpolate the arguments between the two frames
					for(int arg=0;arg<6;++arg) {
						int delta=slotValues[arg+6]-slotValues[arg];
						slotValues[arg+6]=slotValues[arg];
						slotValues[arg]+=delta*blend+32768>>16;
					}
					int drawX=slotValues[0];
					int drawY=slotValues[1];
					if(transform==4) {
						switch(kind>>8) {
							case 0: {
								if(slotValues[8]==-1) {
									continue;
								}
								int imageSize=getFrameWidth(slotValues[8]>>3);
								if(((1<<(slotValues[8]&7))&202)!=0) {
									imageSize=getFrameHeight(slotValues[8]>>3);
								}
								drawX=-drawX-(imageSize&1);
								slotValues[8]^=((slotValues[8]-1)&2)==0?7:4;
								break;
							}
							case 1:
							case 4:
								drawX=-drawX-slotValues[3];
								break;
							case 3:
								drawX=-drawX-readShortAt(slotValues[2]);
								break;
							case 5:
								drawX=-drawX;
								slotValues[3]=-slotValues[3];
								break;
							default:
								break;
						}
						drawX+=readShortAt(key);
					}
					int screenX=drawX+left;
					int screenY=drawY+top;
					switch(kind>>8) {
						case 0:
							if(slotValues[8]==-1) {
								continue;
							}
							drawFrame(slotValues[8]>>3,screenX,screenY,3,slotValues[8]&7);
							continue;
						case 1:
							graphics.fillRect(screenX,screenY,slotValues[3],slotValues[4]);
							continue;
						case 2: {
							int tileHeight=getFrameHeight(slotValues[2]>>3);
							int tileWidth=getFrameWidth(slotValues[2]>>3);
							if(((1<<(slotValues[2]&7))&202)!=0) {
								int swap=tileWidth;
								tileWidth=tileHeight;
								tileHeight=swap;
							}
							intersectClip(screenX,screenY,slotValues[3],slotValues[4]);
							int endX=screenX+slotValues[3];
							int endY=screenY+slotValues[4];
							if(screenX<0) {
								screenX-=screenX/tileWidth*tileWidth;
							}
							if(screenY<0) {
								screenY-=screenY/tileHeight*tileHeight;
							}
							if(endX>240) {
								endX=240;
							}
							if(endY>320) {
								endY=320;
							}
							for(int tileY=screenY;tileY<endY;tileY+=tileHeight) {
								for(int tileX=screenX;tileX<endX;tileX+=tileWidth) {
									drawFrame(slotValues[2]>>3,tileX,tileY,0,slotValues[2]&7);
								}
							}
							applyClip();
							continue;
						}
						case 3:
							drawSpriteAt(slotValues[2],0,screenX,screenY,20,0);
							continue;
						case 4:
							graphics.fillArc(screenX,screenY,slotValues[3],slotValues[4],0,360);
							continue;
						case 5:
							graphics.drawLine(screenX,screenY,left+slotValues[3],top+slotValues[4]);
							continue;
						default:
							continue;
					}
				}
			}
		}
	}

	private static int absoluteValue(int value) {
		return value<0?-value:value;
	}

	private static int randomNonNegative() {
		if(randomSource==null)
			randomSource=new Random();
		return absoluteValue(randomSource.nextInt());
	}

	private static void initBombX() {
		bombX=new short[16];
	}

	private static void stopSlot(int id) {
		if(bombX[id]>0)
			startScript(bombX[id]);
	}

	private static void stopSlotWith(int slot,int key) {
		if(bombX[slot]>0)
			startScript(bombX[slot],key);
	}

	private static void fadeSlot(int slot,int key,int value) {
		if(bombX[slot]>0)
			startScript(bombX[slot],key,value);
	}

	private static void initObjects() {
		sprites=new Sprite[300];
		spriteCount=0;
		freeList=new int[64];
		freeCount=0;
	}

	private static void clearObjects() {
		for(int n=0;n<spriteCount;++n) {
			sprites[n].children=null;
			if(sprites[n].type==1376258||sprites[n].type==1376257) {
				sprites[n].pathOffsetsX=null;
				sprites[n].pathOffsetsY=null;
				sprites[n].bounds6=null;
			}
			if(sprites[n].type==1376258) {
				sprites[n].tileLinks=null;
				sprites[n].stateData=null;
				sprites[n].stateCounts=null;
			}
			sprites[n]=null;
		}
		freeList=null;
		sprites=null;
		actorStates=null;
		childIndices=null;
		actorData=null;
		depthValues=null;
		cooldowns=null;
	}

	private static int addObject(int type,int startX,int startY,int boxWidth,int boxHeight,int radius) {
		int slot=spriteCount++;
		sprites[slot]=new Sprite();
		sprites[slot].index=slot;
		sprites[slot].type=type;
		sprites[slot].startX=startX;
		sprites[slot].startY=startY;
		sprites[slot].prevX=startX;
		sprites[slot].prevY=startY;
		sprites[slot].width=boxWidth;
		sprites[slot].height=boxHeight;
		sprites[slot].halfWidth=boxWidth>>1;
		sprites[slot].halfHeight=boxHeight>>1;
		sprites[slot].radius=radius;
		sprites[slot].zCount=0;
		sprites[slot].children=new int[8];
		sprites[slot].childCount=0;
		sprites[slot].parentIndex=-1;
		if(sprites[slot].type==1376258||sprites[slot].type==1376257) {
			sprites[slot].pathOffsetsX=new int[9];
			int n;
			for(n=0;n<9;++n) {
				sprites[slot].pathOffsetsX[n]=-1;
			}
			sprites[slot].pathOffsetsY=new int[9];
			for(n=0;n<9;++n) {
				sprites[slot].pathOffsetsY[n]=-1;
			}
			sprites[slot].animStep=0;
			sprites[slot].animTarget=-1;
			sprites[slot].bounds6=new int[6];
			for(n=0;n<6;++n) {
				sprites[slot].bounds6[n]=-1;
			}
		}
		sprites[slot].state=0;
		if(sprites[slot].type==1376258) {
			sprites[slot].tileLinks=new int[10];
		}
		sprites[slot].active=true;
		sprites[slot].x=startX;
		sprites[slot].y=startY;
		sprites[slot].frame=0;
		sprites[slot].timer=0;
		sprites[slot].visible=false;
		sprites[slot].tickA=0;
		sprites[slot].tickB=0;
		sprites[slot].thresholdA=10000;
		sprites[slot].thresholdB=15000;
		sprites[slot].thresholdC=22400;
		sprites[slot].thresholdD=20000;
		sprites[slot].thresholdE=30000;
		sprites[slot].tickC=0;
		sprites[slot].cooldownA=0;
		sprites[slot].cooldownB=0;
		sprites[slot].mode=0;
		sprites[slot].level=1;
		sprites[slot].group=0;
		sprites[slot].collided=false;
		return slot;
	}

	private static void removeObject(Sprite object) {
		if(object.parentIndex<0) {
			return;
		}else{
			Sprite parent=sprites[object.parentIndex];
			int n=0;
			while(n<parent.childCount) {
				if(parent.children[n]==object.index) {
					int k=n;
					while(k<parent.childCount-1) {
						parent.children[k]=parent.children[k+1];
						++k;
					}
					--parent.childCount;
					break;
				}else{
					n=n+1;
				}
			}
			object.parentIndex=-1;
		}
	}

	private static void removeAllChildren(Sprite object) {
		for(int n=0;n<object.childCount;++n) {
			sprites[object.children[n]].parentIndex=-1;
		}
		object.childCount=0;
	}

	private static int findRootIndex(Sprite object) {
		if(object.parentIndex>=0) {
			Sprite parent=sprites[object.parentIndex];
			if((parent.type&RIGHT_EDGE)!=0) {
				return parent.frame;
			}else{
				return findRootIndex(parent);
			}
		}else{
			return 0;
		}
	}

	private static int resolveSlot(int value) {
		int low=value&255;
		switch(value>>8) {
			case 1:
				return 0;
			case 2:
				return endSprite+low;
			case 3:
				return itemEnd+low;
			default:
				return value;
			case 5:
				return bitBase+low;
		}
	}

	private static int toRelativeIndex(int index) {
		switch(sprites[index].type) {
			case 1376257:
				return 256;
			case 1376258:
				return 512|index-endSprite;
			case 1376259:
				return 768|index-itemEnd;
			default:
				return index;
		}
	}

	private static void initGrid(int areaWidth,int areaHeight) {
		mapWidth2=areaWidth/131072+1;
		difficulty=areaHeight/131072+1;
		cellBuckets=new byte[mapWidth2*difficulty*10];
		int bucket=cellBuckets.length-10;
		while(bucket>=0) {
			cellBuckets[bucket]=0;
			bucket-=10;
		}
	}

	private static void freeGrid() {
		cellBuckets=null;
	}

	private static void registerObject(Sprite object) {
		int cellX;
		int cellY;
		if(object.type==4325380) {
			cellX=(object.startX-(object.width>>1)+65536)/131072;
			cellY=object.startY/131072;
			object.gridX=cellX;
			object.gridY=cellY;
			int bucket=(cellY*mapWidth2+cellX)*10;
			int covered=-131072;
			// wide objects go into every cell they span
			do {
				byte count;
				count=cellBuckets[bucket];
				cellBuckets[bucket+1+count]=(byte)object.index;
				++cellBuckets[bucket];
				bucket+=10;
			}while((covered+=131072)<object.width);
		}else{
			cellX=object.startX/131072;
			cellY=(object.startY-(object.height>>1))/131072;
			if(cellX>=0&&cellY>=0&&cellX<mapWidth2&&cellY<difficulty) {
				object.gridX=cellX;
				object.gridY=cellY;
				int bucket=(cellY*mapWidth2+cellX)*10;
				byte count=cellBuckets[bucket];
				cellBuckets[bucket+1+count]=(byte)object.index;
				++cellBuckets[bucket];
			}else{
				return;
			}
		}
	}

	static final class Sprite {
		public int index;
		public int type;
		public boolean active;
		public int startX;
		public int startY;
		public int x;
		public int y;
		public int velX;
		public int velY;
		public int frame;
		public int timer;
		public int width;
		public int height;
		public int halfWidth;
		public int halfHeight;
		public int thresholdA;
		public int thresholdB;
		public int thresholdC;
		public int radius;
		public int[] pathOffsetsX;
		public int[] pathOffsetsY;
		public int animStep;
		public int animTarget;
		public int state;
		public int thresholdE;
		public int thresholdD;
		public int[] tileLinks;
		public int[] bounds6;
		public int childCount;
		public int[] children;
		public int parentIndex;
		public int zCount;
		public int extraA;
		public int extraB;
		public int extraC;
		public int extraD;
		public boolean flipX;
		public boolean flipY;
		public boolean moved;
		public boolean visible;
		public boolean collided;
		public boolean dirty;
		public int tickA;
		public int tickB;
		public int hitPoints;
		public int[] stateData;
		public int scoreValue;
		public int pathIndex;
		public int lastX;
		public int lastY;
		public int tickC;
		public int lives;
		public int[] stateCounts;
		public int energy;
		public int coinsHeld;
		public int speedBoost;
		public int cooldownA;
		public int dropCount;
		public int mode;
		public int cooldownB;
		public int spawnWeight;
		public int priority;
		public int gridX;
		public int gridY;
		public int level;
		public int group;
		public int aiType;
		public int endX;
		public int endY;
		public int prevX;
		public int prevY;
		public boolean onGround;
		public boolean onLadder;
		public boolean stunned;
		public boolean wander;
		public boolean isStatic;
		public boolean inactive;
		public boolean bounces;
		public boolean animating;
		public boolean climbMode;
		public int walkPhase;
		public int waitMask;
		public int cellInfo;
		public int nextSound;
		public int waypointCount;
		public int waypointIndex;
		public int waypointStep;
		public int prevWaypointIndex;
		public int alertState;
		public int alertStateTime;
		public int lastSeenTime;
		public int nextAttackTime;
		public int nextThinkTime;
		public int lastFlapTime;
		public int decisionTime;
		public int stuckTime;
		public int repathTime;
		public int hitStun;
		public int knockbackTime;
		public int alarmId;
		public int savedAiType;
		public int defaultAiType;
		public int aiStartTime;
		public int pathSteps;
		public int wobble;
		public int deathTimer;
	}

    // Each grid cell holds a count followed by up to nine object ids.
    private static void removeFromGrid(Sprite o) {
        int cellOffset = (o.gridY * mapWidth2 + o.gridX) * 10;
        if (o.type == 4325380) {
            // Wide objects are registered in every cell they span horizontally.
            int covered = -131072;
            do {
                byte count = cellBuckets[cellOffset];
                for (int slot = 0; slot < count; slot++) {
                    if ((cellBuckets[cellOffset + 1 + slot] & 0xff) == o.index) {
                        for (int next = slot + 1; next < count; next++) {
                            cellBuckets[cellOffset + next] = cellBuckets[cellOffset + next + 1];
                        }
                        cellBuckets[cellOffset]--;
                        break;
                    }
                }
                cellOffset += 10;
            } while ((covered += 131072) < o.width);
            return;
        }
        byte count = cellBuckets[cellOffset];
        for (int slot = 0; slot < count; slot++) {
            if ((cellBuckets[cellOffset + 1 + slot] & 0xff) == o.index) {
                for (int next = slot + 1; next < count; next++) {
                    cellBuckets[cellOffset + next] = cellBuckets[cellOffset + next + 1];
                }
                cellBuckets[cellOffset]--;
                return;
            }
        }
    }

    private static void relocate(Sprite o) {
        if (o.type == 4325380) {
            if (o.gridX == (o.startX - o.halfWidth + 65536) / 131072 && o.gridY == o.startY / 131072) {
                return;
            }
        } else if (o.gridX == o.startX / 131072 && o.gridY == (o.startY - o.halfHeight) / 131072) {
            return;
        }
        removeFromGrid(o);
        registerObject(o);
    }

    private static int levelChunkIndex(int level) {
        int index = level;
        int base = 1;
        byte offsetBase = 0;
        if (level >= 5) {
            base = 58;
            offsetBase = levelOffsets[10];
            index -= 5;
        }
        return base + index + (levelOffsets[level * 2] - offsetBase) * 2;
    }

    private static void loadLevel(int stageId) {
        stage = stageId;
        bulletSpeed = readIntChunk(cellCache[195 + levelChunkIndex(stageId) * 3],
                cellCache[195 + (levelChunkIndex(stageId) * 3 + 1)],
                cellCache[195 + (levelChunkIndex(stageId) * 3 + 2)], null);
        homeY = new int[8];
        homeX = 0;
        coinTotal = 0;
        if (bulletSpeed.length > 0) {
            for (int i = 0; i < bulletSpeed[0]; i++) {
                int entry = bulletSpeed[i];
                if (bulletSpeed[entry] == 10) {
                    bulletSpeed[entry + 1] &= 0xffff;
                    homeY[bulletSpeed[entry + 1]] = entry + 2;
                    homeX++;
                }
            }
        }
        for (int i = 0; i < homeX; i++) {
            coinTotal += bulletSpeed[homeY[i + 1] + 2];
        }
        checkpointY = -1;
        checkpointX = -1;
    }

    private static void checkQualified() {
        abilityFlags[6] = 1;
        if (!autoPlay2) {
            for (int i = 0; i < homeX - 1; i++) {
                if (goalStatus(i) < 2) {
                    abilityFlags[6] = 0;
                    return;
                }
            }
            return;
        }
    }

    private static void releaseLevelData() {
        homeY = null;
        bulletSpeed = null;
    }

    private static void startRound(int continueIndex) {
        continues = continueIndex;
        lastTouchX = -1;
        if (gameMode == 0) {
            gameMode = 2;
            showStageTitle();
        }
        frameOffsets[870] = (short) (continueIndex > 0 ? 0 : 2);
        frameOffsets[874] = (short) (continueIndex > 0 ? 2 : 0);
        frameOffsets[866] = (short) (continueIndex > 0 ? 0 : 2);
        gameTime = 0;
        deadline = 0;
        lapIndex = -1;
        actionState = 0;
        cameraX = -100000;
        cameraY2 = -100000;
        bestRank = eventData[(levelOffsets[stage * 2] + continues) * 2 + 1];
        isReplay = autoPlay2;
        isRaining = false;
        initObjects();
        byte[] levelData = readByteChunk(cellCache[195 + (levelChunkIndex(stage) + 1 + continues * 2) * 3],
                cellCache[195 + ((levelChunkIndex(stage) + 1 + continues * 2) * 3 + 1)],
                cellCache[195 + ((levelChunkIndex(stage) + 1 + continues * 2) * 3 + 2)], null);
        loadLevel(levelData);
        sortSprites();
        drawOrder = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = i;
        }
        collisionMap = new int[spriteCount * spriteCount];
        for (int i = 0; i < collisionMap.length; i++) {
            collisionMap[i] = 0;
        }
        initGrid(mapWidth * 65536, mapHeight * 65536);
        for (int i = 0; i < spriteCount; i++) {
            registerObject(sprites[i]);
        }
        placements = new int[4];
        for (int i = 0; i < 4; i++) {
            placements[i] = -1;
        }
        fadeLevel = 0;
        exitCode = -1;
        actionPending = false;
        finished = false;
        gameOver = false;
        cameraY2 = gameTime - 3000;
        checkCountdown = 3;
        frameSkip = -1;
        dragging = false;
        bounceOffset = -500;
        cameraOffset = 0;
        cameraState = 1;
        lockTime = 112347;
        nextState = -1;
        eventTimer = 0;
        updateCamera();
        comboBonus = targetX;
        dragToY = targetY;
        autoPlay = false;
        isListOpen = false;
        bossActive = false;
        bgSpeed = -500;
        activeSlot = -1;
        bgLoop = false;
        if (stage == 7) {
            abilityFlags[8] = 1;
            abilityFlags[9] = 0;
        } else {
            abilityFlags[8] = 0;
            abilityFlags[9] = 1;
        }
        if (continues == 0) {
            int previous = abilityFlags[6];
            checkQualified();
            // Mark a qualification that was gained just now
            if (previous == 0 && abilityFlags[6] != 0) {
                abilityFlags[6] = 2;
            }
        }
        loadLevelScript(stage, continues);
        abilityFlags[0] = itemEnd;
        abilityFlags[1] = enemySpriteStart;
        abilityFlags[3] = 0;
        abilityFlags[7] = 0;
        startScript(bytecode[0]);
        if (bytecode[1] >= 0 && rowCounts[levelOffsets[stage * 2] + continues] == 0) {
            startScript(bytecode[1]);
            rowCounts[levelOffsets[stage * 2] + continues] = 1;
        }
        if (stage < 10) {
            stopAllSounds();
            if (continues == 0) {
                if (abilityFlags[6] != 2) {
                    playSound(animFrames[stage], 220, 1);
                }
            } else {
                playSound(24, 220, 1);
            }
        }
        gameMode = 0;
    }

    private static void releaseRaceData() {
        clearObjects();
        tileMap = null;
        visited = null;
        blocked = null;
        spriteOrder = null;
        drawOrder = null;
        collisionMap = null;
        freeGrid();
        placements = null;
        clearMapArrays();
        if (backgroundId >= 0) {
            overlayTiles = null;
            baseTiles = null;
        }
    }

    private static void restartRound() {
        releaseRaceData();
        startRound(continues);
    }

    // Insertion sort of the draw order by vertical position.
    private static void sortDrawOrder() {
        for (int i = 1; i <= enemySpriteStart + activeCount2; i++) {
            int current = drawOrder[i];
            int pos;
            for (pos = i; pos > 0 && sprites[drawOrder[pos - 1]].startY > sprites[current].startY + 4096; pos--) {
                drawOrder[pos] = drawOrder[pos - 1];
            }
            drawOrder[pos] = current;
        }
    }

    private static void toggleBlock(int column, int row, boolean state) {
        int stride = mapWidth + 1;
        int topLeft = row * 2 * stride + column;
        visited[topLeft] = !visited[topLeft];
        int topRight = row * 2 * stride + column + 1;
        visited[topRight] = !visited[topRight];
        int bottomLeft = (row * 2 + 1) * stride + column;
        visited[bottomLeft] = !visited[bottomLeft];
        int bottomRight = (row * 2 + 1) * stride + column + 1;
        visited[bottomRight] = !visited[bottomRight];
        if (row > 0) {
            blocked[(row * 4 - 1) * mapWidth + column] = state;
        }
        if (row < mapHeight - 1) {
            blocked[(row * 4 + 4) * mapWidth + column] = state;
        }
    }

    private static void toggleHalfBlock(int column, int row, boolean state) {
        int stride = mapWidth + 1;
        int left = row * 2 * stride + column;
        visited[left] = !visited[left];
        int right = row * 2 * stride + column + 1;
        visited[right] = !visited[right];
        if (row > 0) {
            blocked[(row * 4 - 1) * mapWidth + column] = state;
        }
        blocked[(row * 4 + 2) * mapWidth + column] = state;
    }

    // Gate entries are six ints: column, first row, row count, state, -, event id.
    private static void setGateState(int gate, boolean closed, boolean fireEvent) {
        int state = closed ? 1 : 0;
        int current = actorData[gate * 6 + 3];
        if (current != 2 && current != state) {
            actorData[gate * 6 + 3] = state;
            int column = actorData[gate * 6];
            int firstRow = actorData[gate * 6 + 1];
            int rowCount = actorData[gate * 6 + 2];
            for (int row = firstRow; row < firstRow + rowCount; row++) {
                toggleBlock(column, row, closed);
            }
            if (closed) {
                // Push sprites overlapping the closed gate out to the nearer side.
                int left = actorData[gate * 6] * 65536;
                int right = left + 65536;
                int top = actorData[gate * 6 + 1] * 65536;
                int bottom = top + actorData[gate * 6 + 2] * 65536;
                for (int n = 0; n <= enemySpriteStart; n++) {
                    int spriteLeft = sprites[n].startX - sprites[n].halfWidth;
                    int spriteRight = sprites[n].startX + sprites[n].halfWidth;
                    if (sprites[n].startY >= top && sprites[n].startY - sprites[n].height <= bottom
                            && spriteRight >= left && spriteLeft <= right) {
                        if (sprites[n].startX < left + 32768) {
                            sprites[n].startX += left - spriteRight - 1;
                        } else {
                            sprites[n].startX += right - spriteLeft;
                        }
                    }
                }
            }
            if (fireEvent && actorData[gate * 6 + 5] > 0) {
                startScript(actorData[gate * 6 + 5], gate, state);
            }
        }
    }

    private static void loadLevel(byte[] data) {
        backgroundId = (data[0] & 0xFF) << 8 | data[1];
        if ((backgroundId >= 0)) {
            buildTileIndex(backgroundId);
        }
        int pos = 2;
        pos++;

        mapWidth = data[2] & 0xFF;
        pos++;
        mapHeight = data[3] & 0xFF;
        tileMap = new byte[mapWidth * mapHeight];
        for (int i = tileMap.length - 1; i >= 0; i--) {
            tileMap[i] = 0;
        }
        visited = new boolean[(mapWidth + 1) * mapHeight * 2];
        for (int i = visited.length - 1; i >= 0; i--) {
            visited[i] = (false);
        }
        blocked = new boolean[mapWidth * mapHeight * 4];
        for (int i = blocked.length - 1; i >= 0; i--) {
            blocked[i] = (false);
        }

        frameEndTime = 112;
        animFrame2 = 0;

        int x, y;
        int i;
        int event_index;

        // The tile grid starting at offset 4 is scanned three times.
        itemEnd = spriteCount;

        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                int type;
                if ((type = data[pos++] & 0xFF) >= 36 && type <= 41) {
                    int idx = addObject(1376259, x * 65536 + 32768, (y + 1) * 65536 - 1, 54000, 54000, -1);
                    sprites[idx].group = type - 36;
                }
            }
        }

        enemySpriteStart = spriteCount - 1;

        int targetPos = 4;
        hitMask = eventData[(levelOffsets[stage * 2] + continues) * 2];
        int mask = isReplay ? 0 : hitMask;
        bitLimit = spriteCount;
        abilityFlags[4] = 0;

        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                int type;
                if ((type = data[targetPos++] & 0xFF) == 42) {
                    int idx = addObject(2621447, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
                    sprites[idx].group = animFrame2;
                    // A set bit in the room's saved mask marks the target as already hit
                    if ((mask & 1) != 0) {
                        sprites[idx].active = false;
                        sprites[idx].animStep = gameTime - 3100;
                        abilityFlags[4]++;
                    }
                    animFrame2++;
                    mask >>= 1;
                }
            }
        }

        boolean allOn = false;
        if (abilityFlags[4] == animFrame2) {
            allOn = true;
        }
        allTargetsOn = allOn;

        event_index = 4;

        bossSpriteEnd = spriteCount;
        int cell = 0;

        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                int type = data[event_index++] & 0xFF;

                if (type == 0) {
                    tileMap[cell] = 0x4;
                } else if (type >= 1 && type <= 5) {
                    tileMap[cell] = (byte) (0x1 + (type - 1));
                } else if (type >= 6 && type <= 11) {
                    tileMap[cell] = (byte) (0x20 + (type - 6));

                    visited[y * 2 * (mapWidth + 1) + x] = !visited[y * 2 * (mapWidth + 1) + x];
                    visited[y * 2 * (mapWidth + 1) + x + 1] = !visited[y * 2 * (mapWidth + 1) + x + 1];

                    if (y > 0) {
                        blocked[((y * 4) - 1) * mapWidth + x] = true;
                    }
                    blocked[((y * 4) + 2) * mapWidth + x] = true;
                } else if (type >= 12 && type <= 17) {
                    tileMap[cell] = (byte) (0x10 + (type - 12));

                    visited[y * 2 * (mapWidth + 1) + x] = !visited[y * 2 * (mapWidth + 1) + x];
                    visited[y * 2 * (mapWidth + 1) + x + 1] = !visited[y * 2 * (mapWidth + 1) + x + 1];

                    visited[(y * 2 + 1) * (mapWidth + 1) + x] = !visited[(y * 2 + 1) * (mapWidth + 1) + x];
                    visited[(y * 2 + 1) * (mapWidth + 1) + x + 1] = !visited[(y * 2 + 1) * (mapWidth + 1) + x + 1];

                    if (y > 0) {
                        blocked[((y * 4) - 1) * mapWidth + x] = true;
                    }
                    if (y < mapHeight - 1) {
                        blocked[((y * 4) + 4) * mapWidth + x] = true;
                    }
                } else if (type >= 18 && type <= 23) {
                    tileMap[cell] = (byte) (0x30 + (type - 18));

                    if (y > 0) {
                        blocked[((y * 4) - 1) * mapWidth + x] = true;
                    }
                } else if (type >= 24 && type <= 29) {
                    tileMap[cell] = (byte) (0x50 + (type - 24));
                } else if (type >= 30 && type <= 33) {
                    tileMap[cell] = (byte) (0x40 + (type - 30));
                } else if (type >= 34 && type <= 35) {
                    tileMap[cell] = (byte) (0x40 + (type - 30));

                    if (y > 0) {
                        blocked[((y * 4) - 1) * mapWidth + x] = true;
                    }
                } else if (type >= 73 && type <= 87) {
                    tileMap[cell] = (byte) (0x60 + (type - 73));
                } else if (type >= 103 && type <= 118) {
                    tileMap[cell] = (byte) (0x70 + (type - 103));

                    if ((tileMap[cell] & 0xFF) > frameEndTime) {
                        frameEndTime = tileMap[cell] & 0xFF;
                    }
                } else if (type >= 88 && type <= 102) {
                    int idx = addObject(2621446, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
                    sprites[idx].group = type - 88;
                } else if (type >= 43 && type <= 72) {
                    if ((((type - 43) & 1) == 1)) {
                        tileMap[cell] = (byte) (0xb0 + (type - 43) / 2);

                        toggleHalfBlock(x, y, true);
                    } else {
                        tileMap[cell] = (byte) (0xa0 + (type - 43) / 2);

                        toggleBlock(x, y, true);
                    }

                }

                cell++;
            }
        }

        abilityFlags[5] = animFrame2;

        offsetGroupC = spriteCount - 1;

        frameEndTime -= 111;

        cooldowns = new short[frameEndTime];
        for (i = 0; i < frameEndTime; i++) {
            cooldowns[i] = 0;
        }

        buildRegions();

        // Player start position
        byte startX = data[event_index++];
        byte startY = data[event_index++];

        byte startAction = data[event_index++];

        int player = addObject(1376257, startX * 65536 + 32768, (startY + 1) * 65536 - 1, 60000, 60000, -1);
        sprites[player].timer = -15000;

        if (autoPlay2) {
            int p = 0;
            Sprite sprite = sprites[player];
            sprite.width = (bulletAngle[p++] << 16) / 10 - 2;
            sprite.height = (bulletAngle[p++] << 16) / 10 - 2;
            sprite.halfWidth = sprite.width >> 1;
            sprite.halfHeight = sprite.height >> 1;

            for (i = 0; i < 9; i++) {
                sprite.pathOffsetsX[i] = bulletAngle[p++];
                sprite.pathOffsetsY[i] = bulletAngle[p++];
            }

            for (i = 0; i < 6; i++) {
                sprite.bounds6[i] = bulletAngle[p++];
            }
        } else {
            applySpriteData(player, startAction);
        }

        keyLeft = 0;
        bombCooldown = 0;
        dragX = 0;
        dragY = 0;

        if (continues == 0 && checkpointX >= 0) {
            sprites[player].startX = checkpointX;
            sprites[player].startY = checkpointY;

            checkpointY = -1;
            checkpointX = -1;
        }

        doorCount = data[event_index++];
        actorData = new int[6 * doorCount];

        for (i = 0; i < doorCount; i++) {
            byte x2, y2, length, action;

            x2 = data[event_index++];
            y2 = data[event_index++];
            length = data[event_index++];
            action = data[event_index++];

            actorData[6 * i] = x2;
            actorData[6 * i + 1] = y2;
            actorData[6 * i + 2] = length;
            actorData[6 * i + 4] = -1;
            actorData[6 * i + 5] = 0;

            applySpriteData(i, action);

            for (int j = 0; j < length; j++) {
                tileMap[(y2 + j) * mapWidth + x2] = (byte) (0x90 + i);
            }

            actorData[6 * i + 3] = 0;
            setGateState(i, true, false);
            actorData[6 * i + 3] = 2;
        }

        actorCount2 = data[event_index++];
        spriteOrder = new int[2 * actorCount2];

        for (i = 0; i < actorCount2; i++) {
            byte x2, y2;

            x2 = data[event_index++];
            y2 = data[event_index++];

            spriteOrder[2 * i] = (x2 + 1) * 65536;
            spriteOrder[2 * i + 1] = (y2 + 1) * 65536 - 1;
        }

        bossSpriteStart = spriteCount;
        activeCount2 = data[event_index++];

        for (i = 0; i < activeCount2; i++) {
            byte x2, y2, w, x3, y3, action;
            int period;

            x2 = data[event_index++];
            y2 = data[event_index++];
            w = data[event_index++];
            x3 = data[event_index++];
            y3 = data[event_index++];
            period = data[event_index++] & 0xFF;
            action = data[event_index++];

            int idx = addObject(4325380, x2 * 65536 + w * 32768, y2 * 65536 + 16, w * 65536 - 2, 16, -1);
            applySpriteData(idx, action);

            sprites[idx].x = sprites[idx].startX;
            sprites[idx].y = sprites[idx].startY;
            sprites[idx].endX = sprites[idx].x + (x3 - x2) * 65536;
            sprites[idx].endY = sprites[idx].y + (y3 - y2) * 65536;

            if (period > 0) {
                sprites[idx].frame = (x3 - x2) * 65536 * 30 / (period * 100);
                sprites[idx].timer = (y3 - y2) * 65536 * 30 / (period * 100);
            } else {
                sprites[idx].frame = 0;
                sprites[idx].timer = 0;
            }

            sprites[idx].group = i;
            sprites[idx].aiType = period > 0 ? 3 : 0;
        }

        bitBase = spriteCount;
        hudCount = data[event_index++];
        actorStates = new int[2 * hudCount];

        for (i = 0; i < hudCount; i++) {
            actorStates[2 * i] = 0;
            actorStates[2 * i + 1] = -1;

            byte x2, y2, action;

            x2 = data[event_index++];
            y2 = data[event_index++];
            action = data[event_index++];

            int idx = addObject(2621445, x2 * 65536 + 32768, (y2 + 1) * 65536 - 1, 65534, 65534, -1);
            sprites[idx].group = i;
            applySpriteData(idx, action);
        }

        pendingIndex = data[event_index++];
        childIndices = new int[5 * pendingIndex];

        for (i = 0; i < pendingIndex; i++) {
            int x2, y2, w;

            x2 = data[event_index++];
            y2 = data[event_index++];
            w = data[event_index++];

            tileMap[y2 * mapWidth + x2] = (byte) (0x80 + i);

            childIndices[5 * i] = x2;
            childIndices[5 * i + 1] = y2;
            childIndices[5 * i + 2] = 0;
            childIndices[5 * i + 3] = -1;
            childIndices[5 * i + 4] = 0;

            applySpriteData(i, w);
        }

        actorCount = data[event_index++];
        endSprite = spriteCount;

        for (i = 0; i < actorCount; i++) {
            byte x2, y2, action, moveType;

            x2 = data[event_index++];
            y2 = data[event_index++];
            action = data[event_index++];
            moveType = data[event_index++];

            int idx = addObject(1376258, x2 * 65536 + 32768, (y2 + 1) * 65536 - 1, 60000, 60000, -1);
            applySpriteData(idx, action);
            sprites[idx].group = i;

            int vertices = data[event_index++] + 1;

            sprites[idx].waypointCount = vertices;
            sprites[idx].stateCounts = new int[2 * vertices];

            sprites[idx].stateCounts[0] = x2;
            sprites[idx].stateCounts[1] = y2;

            for (int j = 1; j < vertices; j++) {
                byte vx = data[event_index++];
                byte vy = data[event_index++];

                sprites[idx].stateCounts[2 * j] = vx;
                sprites[idx].stateCounts[2 * j + 1] = vy;
            }

            setSpriteType(sprites[idx], moveType);

            sprites[idx].defaultAiType = moveType;
            sprites[idx].savedAiType = moveType;

            sprites[idx].stateData = new int[16];

            sprites[idx].knockbackTime = -1;
        }

        buttonCount = data[event_index++];

        for (i = 0; i < buttonCount; i++) {
            byte w;
            int j;

            w = data[event_index++];

            for (j = 0; j < spriteCount; j++) {
                if ((sprites[j].type == 2621446) && (sprites[j].group == i)) {
                    applySpriteData(j, w);
                }
            }
        }
        coinCount = data[event_index++];

        for (i = 0; i < coinCount; i++) {
            byte w;
            int j;

            w = data[event_index++];

            for (j = 0; j < spriteCount; j++) {
                if ((sprites[j].type == 1376259) && (sprites[j].group == i)) {
                    applySpriteData(j, w);
                }
            }
        }

        checkpointIndex = data[event_index++];
        depthValues = new int[5 * checkpointIndex];

        for (i = 0; i < checkpointIndex; i++) {
            byte x2, y2, id;

            x2 = data[event_index++];
            y2 = data[event_index++];
            id = data[event_index++];

            depthValues[5 * i] = x2;
            depthValues[5 * i + 1] = y2;
            depthValues[5 * i + 2] = 1;
            depthValues[5 * i + 3] = -1;
            depthValues[5 * i + 4] = 0;

            applySpriteData(i, id);

            int tile = depthValues[5 * i + 3];
            if (backgroundId >= 0 && tile >= 0) {
                pathTable[backgroundId >>> ACTION_INDEX_BITS][tile] &= 0xBFFF;
            }
        }

        byte w = data[event_index];

        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 2621447) {

                applySpriteData(i, w);
            }
        }
    }

    private static void applySpriteData(int i, int type) {
        if (type < 0) {
            return;
        }

        // spriteData[type] is the offset of the record; its first value selects the layout
        int ofs = bulletSpeed[type];
        int kind;

        switch (kind = bulletSpeed[ofs++]) {
            case 0:
            case 1: {
                (sprites[i].width) = (bulletSpeed[ofs++] << 16) / 10 - 128;
                (sprites[i].height) = (bulletSpeed[ofs++] << 16) / 10 - 128;
                (sprites[i].halfWidth) = (sprites[i].width) >> 1;
                (sprites[i].halfHeight) = (sprites[i].height) >> 1;

                if (kind == 1) {
                    (sprites[i].thresholdB) = bulletSpeed[ofs++];
                    (sprites[i].thresholdC) = bulletSpeed[ofs++];
                    (sprites[i].thresholdD) = bulletSpeed[ofs++];
                    (sprites[i].thresholdE) = bulletSpeed[ofs++];
                }

                for (int j = 0; j < 9; j++) {
                    ((sprites[i].pathOffsetsX)[j]) = bulletSpeed[ofs++];
                    ((sprites[i].pathOffsetsY)[j]) = bulletSpeed[ofs++];
                }

                for (int j = 0; j < 6; j++) {
                    (sprites[i].bounds6)[j] = bulletSpeed[ofs++];
                }

                if (kind == 1) {
                    for (int j = 0; j < 10; j++) {
                        (sprites[i].tileLinks)[j] = bulletSpeed[ofs++];
                    }
                    (sprites[i].thresholdA) = ((sprites[i].tileLinks)[2] << 16) / 10;

                    (sprites[i].tileLinks)[9] = (sprites[i].tileLinks)[9] * 100;
                }
                break;
            }

            case 2: {
                (sprites[i].width) = (bulletSpeed[ofs++] << 16) / 10 - 128;
                (sprites[i].height) = (bulletSpeed[ofs++] << 16) / 10 - 128;
                sprites[i].radius = bulletSpeed[ofs];
                break;
            }

            case 3: {
                childIndices[5 * i + 3] = bulletSpeed[ofs];
                break;
            }

            // type warp
            case 4: {
                depthValues[5 * i + 2] |= (bulletSpeed[ofs] < 0 ? 1 : 0) << 1;
                (depthValues[5 * i + 3]) = bulletSpeed[ofs] & 0x7FFFFFFF;

                break;
            }

            case 5:
            case 6:
            case 7: {
                sprites[i].radius = bulletSpeed[ofs];
                break;
            }
            case 8: {
                (actorData[6 * i + 4]) = bulletSpeed[ofs];
                break;
            }
            case 9: {
                sprites[i].radius = bulletSpeed[ofs];
                actorStates[(sprites[i].group) * 2 + 1] = (sprites[i].radius);
                break;
            }
            default:
                break;
        }
    }

    private static void sortSprites() {
        // Insertion sort on the low 16 bits of the type, so each group is contiguous
        for (int i = 1; i < spriteCount; i++) {
            int j = i - 1;
            Sprite sprite = sprites[i];
            for (; j >= 0 && (sprites[j].type & 0xFFFF) > (sprite.type & 0xFFFF); j--) {
                sprites[j + 1] = sprites[j];
            }
            sprites[j + 1] = sprite;
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].index = i;
        }
        int i = 1;
        endSprite = 1;
        for (; i < spriteCount && sprites[i].type == 1376258; i++) {}
        itemEnd = i;
        for (; i < spriteCount && sprites[i].type == 1376259; i++) {}
        enemySpriteStart = i - 1;
        bossSpriteStart = i;
        for (; i < spriteCount && sprites[i].type == 4325380; i++) {}
        bitBase = i;
        for (; i < spriteCount && sprites[i].type == 2621445; i++) {}
        bossSpriteEnd = i;
        for (; i < spriteCount && sprites[i].type == 2621446; i++) {}
        offsetGroupC = i - 1;
        bitLimit = i;
    }

    private static void markConflict(int a, int b) {
        collisionMap[a * spriteCount + b] = collisionMap[b * spriteCount + a] = (gameTime + 5 * 60);
    }

    private static boolean isConflicting(int a, int b) {
        boolean result = false;

        if (collisionMap[a * spriteCount + b] >= gameTime || sprites[a].parentIndex == b || sprites[b].parentIndex == a) {
            result = true;
        }

        return result;
    }

    private static void panToSprite(Sprite sprite) {
        actorStates[(sprite.group) * 2] = 1;
        sprite.active = (false);

        stopSlotWith(0, sprite.group);

        flashStart = gameTime;

        int x, y;

        x = (targetX * 28 >> 16) - 120;
        y = (targetY * 28 >> 16) - 160;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + 240 > mapWidth * 28) {
            x = mapWidth * 28 - 240;
        }
        if (y + 320 > mapHeight * 28) {
            y = mapHeight * 28 - 320;
        }

        cameraTargetX = ((sprite.startX + sprite.halfWidth) * 28 >> 16) - x;
        cameraTargetY = ((sprite.startY - sprite.halfHeight) * 28 >> 16) - y;

        bonusScore = sprite.group;
    }

    private static void panToSpriteMirrored(Sprite sprite) {
        (sprite.active) = (false);

        stopSlotWith(1, 0x600 | sprite.group);

        dialogLine = gameTime;

        int x, y;

        x = (targetX * 28 >> 16) - 120;
        y = (targetY * 28 >> 16) - 160;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + 240 > mapWidth * 28) {
            x = mapWidth * 28 - 240;
        }
        if (y + 320 > mapHeight * 28) {
            y = mapHeight * 28 - 320;
        }

        (altCameraTargetX) = ((sprite.startX - sprite.halfWidth) * 28 >> 16) - x;
        (altCameraTargetY) = ((sprite.startY - sprite.halfHeight) * 28 >> 16) - y;

        altFocusSpriteId = sprite.group;
    }

    // Tile codes, one byte per cell: high nibble is the tile kind, low nibble its parameter
    // Solid horizontal edges, two per half-tile row
    // Solid vertical edges, (mapWidth + 1) per half-tile row

    static final int SCROLL_DELAY = 3000;

    private static void markHit(Sprite sprite) {
        sprite.active = false;
        sprite.animStep = gameTime;
        abilityFlags[4]++;
        hitMask |= 1 << sprite.index - bitLimit;
        if (abilityFlags[4] >= animFrame2) {
            autoPlay = eventData[(levelOffsets[stage * 2] + continues) * 2 + 1] > 0;
            sprite.animStep = gameTime - SCROLL_DELAY;
            updateStageState(true);
        }
    }

    private static void onCollision(Sprite sprite, Sprite sprite2) {
        switch (sprite2.type) {

        case 1376258:
            if (sprite2.tileLinks[0] != 0) {
                launchSprite(sprite.startX - sprite2.startX, sprite);
                updateCountdown();
            } else if (keyLeft > 0) {
                startScript(keyLeft, 0x0200 | sprite2.index - endSprite);
            }
            return;
        case 2621445:
            panToSprite(sprite2);
            return;
        case 2621446:
            panToSpriteMirrored(sprite2);
            return;
        case 2621447:
            markHit(sprite2);
            return;

        case 1376259:
            if (bombCooldown > 0) {
                startScript(bombCooldown, 0x0300 | sprite2.group, sprite2.index);
            }
            break;
        }

        return;
    }

    private static void onNearby(Sprite sprite, Sprite sprite2) {
        if (sprite2.type == 1376258) {
            if (dragX > 0) {
                startScript(dragX, 0x0200 | sprite.index - endSprite, 0x0200 | sprite2.index - endSprite);
            }
            return;
        }
        if (sprite2.type == 1376259 && dragY > 0) {
            startScript(dragY, 0x0200 | sprite.index - endSprite, 0x0300 | sprite2.group, sprite2.index);
        }
    }

    private static void resolveContact(Sprite sprite, Sprite sprite2) {
        if (gameOver) {
            return;
        }
        if (sprite.index == 0) {
            onCollision(sprite, sprite2);
            return;
        }
        if (sprite2.index == 0) {
            onCollision(sprite2, sprite);
            return;
        }
        if (sprite.type == 1376258) {
            onNearby(sprite, sprite2);
            return;
        }
        if (sprite2.type == 1376258) {
            onNearby(sprite2, sprite);
            return;
        }
        if (sprite.type == 1376259 && sprite2.type == 1376259) {
            if (keyFire > 0) {
                startScript(keyFire, 0x0300 | sprite.index, 0x0300 | sprite2.index);
            }
            return;
        }
        fadeSlot(5, sprite.index, sprite2.index);
    }

    // Moves a physics sprite from its position toward its destination one tile edge at a time,
    // stopping at solid edges and firing tile triggers; returns whether it was stopped.
    private static boolean moveActor(Sprite moving, boolean triggersActive) {
        long sx;
        long sy;
        long tx;
        long ty;
        if ((moving.type & 0x40000) == 0 || moving.inactive) {
            return false;
        }
        int tile = 0;
        int prevRow = moving.lastY >> 15;
        int prevCol = moving.lastX >> 16;
        if (prevCol >= 0 && prevRow >= 0 && prevCol < mapWidth && prevRow < (mapHeight << 1)) {
            tile = tileMap[(prevRow >> 1) * mapWidth + prevCol] & 0xFF;
        }
        if ((tile & 0xF0) == 64) {
            moving.onLadder = true;
        } else {
            moving.onLadder = false;
            moving.dirty = false;
            if (moving.type == 1376257) {
                moving.state = 0;
            } else if (moving.type == 1376258) {
                if (moving.aiType == 6) {
                    moving.state = 3;
                } else if (moving.aiType == 0) {
                    moving.state = 1;
                } else {
                    moving.state = 0;
                }

            }

        }
        boolean done = false;
        sx = moving.lastX;
        sy = moving.lastY;
        tx = moving.startX;
        ty = moving.startY;
        long halfW = moving.halfWidth;
        long halfH = moving.height;
        long cx = sx;
        long cy = sy;
        long bx;
        long by;
        do {
            if (cx == tx && cy == ty) {
                break;
            }

            long dx = tx - cx;
            long dy = ty - cy;

            bx = 0;
            by = 0;

            boolean movedX = false;
            boolean movedY = false;

            // --- X
            if (dx < 0) {
                int currLeft = (int) ((cx + 2097152L - halfW) >> 16);
                int nextLeft = (int) ((tx + 2097152L - halfW) >> 16);

                if (currLeft > nextLeft) {
                    bx = -(((cx + 2097152L - halfW) & 0xFFFF)) - 2;
                    movedX = true;
                } else {
                    bx = dx;
                }
            } else if (dx > 0) {
                int currRight = (int) ((cx + halfW) >> 16);
                int nextRight = (int) ((tx + halfW) >> 16);

                if (currRight < nextRight) {
                    bx = 0x10000L - (((cx + halfW) & 0xFFFF)) + 1L;
                    movedX = true;
                } else {
                    bx = dx;
                }
            }

            // --- Y (world scale ×2) ---
            if (dy < 0) {
                int currTop = (int) ((cy + 2097152L - halfH) >> 15);
                int nextTop = (int) ((ty + 2097152L - halfH) >> 15);

                if (currTop > nextTop) {
                    by = -(((cy + 2097152L - halfH) & 0x7FFF)) - 1;
                    movedY = true;
                } else {
                    by = dy;
                }
            } else if (dy > 0) {
                int currBottom = (int) (cy >> 15);
                int nextBottom = (int) (ty >> 15);

                if (currBottom < nextBottom) {
                    by = 0x8000L - (cy & 0x7FFF);
                    movedY = true;
                } else {
                    by = dy;
                }
            }

            // =========================
            // X first
            // =========================
            if (movedX && (!movedY || ((bx * dy) < 0 ? -(bx * dy) : (bx * dy)) < ((by * dx) < 0 ? -(by * dx) : (by * dx)))) {
                if (bx < 0) {
                    // left
                    long scaledBy = cy + (bx * by) / dx;

                    int col = (int) ((cx - halfW) >> 16);
                    int rowTop = (int) ((scaledBy - halfH) >> 15);
                    int rowBottom = (int) (scaledBy >> 15);

                    boolean wallHit = false;
                    boolean hurt = false;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int r = rowTop; r <= rowBottom; r++) {
                        int t = 0;
                        if (col - 1 >= 0 && r >= 0 && col - 1 < mapWidth && r < (mapHeight << 1)) {
                            t = tileMap[(r >> 1) * mapWidth + (col - 1)] & 0xFF;
                        }

                        int tLow = t & 0xF0;
                        int tVal = t & 0x0F;

                        if (tLow == 0xA0 || tLow == 0xB0) {
                            slopeCol = tVal;
                        } else if (tLow == 0x50) {
                            if ((gameTime - cameraY2) >= SCROLL_DELAY) hurt = true;
                            else wallHit = true;
                        }

                        if (col >= 0 && col < mapWidth && r < (mapHeight << 1) && visited[(r >= 0 ? r : 0) * (mapWidth + 1) + col]) {
                            wallHit = true;
                            break;
                        }

                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                startScript(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (!wallHit && !hurt) {
                        cx += bx;
                        cy = scaledBy;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                startScript(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                startScript(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                        continue;
                    }

                    if (moving.bounces) moving.frame = -3 * moving.frame >> 2;
                    else moving.frame = 0;

                    tx = cx = cx + bx + 2;
                    cy = scaledBy;
                    done = true;

                    removeObject(moving);

                    if (!triggersActive || wallHit || !hurt || gameOver) {
                        continue;
                    }

                    if (gameTime > moving.nextSound) {
                        stopSlotWith(2, toRelativeIndex(moving.index));
                    }

                    moving.nextSound = gameTime + 300;

                    if (moving.index == 0) {
                        sprites[0].frame += sprites[0].thresholdC;
                        updateCountdown();
                    }

                } else {
                    // right
                    long scaledBy = cy + (bx * by) / dx;

                    int col = (int) ((cx + halfW) >> 16);
                    int rowTop = (int) ((scaledBy - halfH) >> 15);
                    int rowBottom = (int) (scaledBy >> 15);

                    boolean wallHit = false;
                    boolean hurt = false;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int r = rowTop; r <= rowBottom; r++) {
                        int t = 0;
                        if (col + 1 >= 0 && r >= 0 && col + 1 < mapWidth && r < (mapHeight << 1)) {
                            t = tileMap[(r >> 1) * mapWidth + (col + 1)] & 0xFF;
                        }

                        int tLow = t & 0xF0;
                        int tVal = t & 0x0F;

                        if (tLow == 0xA0 || tLow == 0xB0) {
                            slopeCol = tVal;
                        } else if (tLow == 0x50) {
                            if ((gameTime - cameraY2) >= SCROLL_DELAY) hurt = true;
                            else wallHit = true;
                        }

                        if (col >= 0 && col < mapWidth && r < (mapHeight << 1) && visited[(r >= 0 ? r : 0) * (mapWidth + 1) + (col + 1)]) {
                            wallHit = true;
                            break;
                        }

                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                startScript(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (!wallHit && !hurt) {
                        cx += bx;
                        cy = scaledBy;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                startScript(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                startScript(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                        continue;
                    }

                    if (moving.bounces) moving.frame = -3 * moving.frame >> 2;
                    else moving.frame = 0;

                    tx = cx = cx + bx - 2;
                    cy = scaledBy;
                    done = true;

                    removeObject(moving);

                    if (!triggersActive || wallHit || !hurt || gameOver) {
                        continue;
                    }

                    if (gameTime > moving.nextSound) {
                        stopSlotWith(2, toRelativeIndex(moving.index));
                    }

                    moving.nextSound = gameTime + 300;

                    if (moving.index == 0) {
                        sprites[0].frame -= sprites[0].thresholdC;
                        updateCountdown();
                    }
                }
                continue;
            }

            // =========================
            // Y
            // =========================
            if (movedY) {
                if (by < 0) {
                    // up
                    long scaledBx = cx + (by * bx) / dy;

                    int row = (int) ((cy - halfH) >> 15);
                    int colLeft = (int) ((scaledBx - halfW) >> 16);
                    int colRight = (int) ((scaledBx + halfW) >> 16);

                    int blMask = 0;
                    int blMask2 = 0;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int c = colLeft; c <= colRight; c++) {
                        int t = 0;
                        if (c >= 0 && row - 1 >= 0 && c < mapWidth && row - 1 < (mapHeight << 1)) {
                            t = tileMap[((row - 1) >> 1) * mapWidth + c] & 0xFF;
                        }

                        int tLow = t & 0xF0;
                        int tVal = t & 0x0F;

                        if ((row & 1) == 0) {
                            if (tLow == 0xA0 || tLow == 0xB0) {
                                slopeCol = tVal;
                            } else if (tLow == 0x50) {
                                if ((gameTime - cameraY2) >= SCROLL_DELAY) blMask2 = 1;
                                else blMask |= (1 << (c - colLeft));
                            }
                        }

                        if (c >= 0 && row >= 0 && c < mapWidth && row < (mapHeight << 1) && blocked[(row * 2) * mapWidth + c]) {
                            blMask |= (1 << (c - colLeft));
                        }

                        if ((row & 1) == 0) {
                            if (tLow == 0x70) slopeCol2 = tVal;
                            else if (tLow == 0x80) slopeCol3 = tVal;
                        }
                    }

                    // Slide past a corner when only the outermost column is blocked
                    if (colLeft != colRight) {
                        if (blMask == 1) {
                            if (0x10000L - (scaledBx - halfW & 0xFFFF) < 0x8000L) {
                                tx = scaledBx += 0x10000L - (scaledBx - halfW & 0xFFFF) + 1L;
                                blMask = 0;
                            }
                        } else if (blMask == (1 << (colRight - colLeft)) && (scaledBx + halfW & 0xFFFF) < 0x8000L) {
                            tx = scaledBx -= (scaledBx + halfW & 0xFFFF) + 1L;
                            blMask = 0;
                        }
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                startScript(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (blMask > 0 || blMask2 != 0) {
                        moving.timer = 0;

                        removeAllChildren(moving);

                        ty = cy = cy + by + 2;

                        moveAttached(moving, (int) ty);

                        cx = scaledBx;
                        done = true;

                        if (triggersActive && blMask == 0 && blMask2 != 0 && !gameOver) {
                            if (gameTime > moving.nextSound) {
                                stopSlotWith(2, toRelativeIndex(moving.index));
                            }

                            moving.nextSound = gameTime + 300;

                            if (moving.index == 0) {
                                updateCountdown();
                            }
                        }

                    } else {
                        cy += by;
                        cx = scaledBx;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                startScript(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                startScript(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                    }
                    continue;
                }

                // down
                long scaledBx = cx + (bx * by) / dy;

                int row = (int) (cy >> 15);
                int colLeft = (int) ((scaledBx - halfW) >> 16);
                int colRight = (int) ((scaledBx + halfW) >> 16);

                int blMask = 0;
                int blMask2 = 0;
                int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                for (int c = colLeft; c <= colRight; c++) {
                    int t = 0;
                    if (c >= 0 && row + 1 >= 0 && c < mapWidth && row + 1 < (mapHeight << 1)) {
                        t = tileMap[((row + 1) >> 1) * mapWidth + c] & 0xFF;
                    }

                    int tLow = t & 0xF0;
                    int tVal = t & 0x0F;

                    if ((row & 1) == 1) {
                        if (tLow == 0xA0 || tLow == 0xB0) {
                            slopeCol = tVal;
                        } else if (tLow == 0x50) {
                            if ((gameTime - cameraY2) >= SCROLL_DELAY) blMask2 = 1;
                            else blMask = 0x7FFFFFFF;
                        }
                    }

                    if (c >= 0 && row >= 0 && c < mapWidth && row < (mapHeight << 1) && blocked[(row * 2 + 1) * mapWidth + c]) {
                        if (!(moving.dirty && tLow == 0x40)
                            && (moving.parentIndex < 0 || (tLow != 0x30 && tLow != 0x40))) {
                            if (!moving.dirty) {
                                blMask = 0x7FFFFFFF;
                            } else {
                                blMask |= (1 << (c - colLeft));
                            }
                        }
                    }

                    if ((row & 1) == 1) {
                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }
                }

                // Slide past a corner when only the outermost column is blocked
                if (moving.dirty && colLeft != colRight) {
                    if (blMask == 1) {
                        if (0x10000L - (scaledBx - halfW & 0xFFFF) < 0x8000L) {
                            tx = scaledBx += 0x10000L - (scaledBx - halfW & 0xFFFF) + 1L;
                            blMask = 0;
                        }
                    } else if (blMask == (1 << (colRight - colLeft)) && (scaledBx + halfW & 0xFFFF) < 0x8000L) {
                        tx = scaledBx -= (scaledBx + halfW & 0xFFFF) + 1L;
                        blMask = 0;
                    }
                }

                if (slopeCol >= 0) {
                    if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                        if (depthValues[slopeCol * 5 + 4] > 0) {
                            startScript(
                                depthValues[slopeCol * 5 + 4],
                                slopeCol,
                                toRelativeIndex(moving.index)
                            );
                        }
                    }
                    moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                }

                if (blMask > 0 || blMask2 != 0) {
                    moving.timer = 0;
                    moving.onGround = true;
                    removeObject(moving);

                    ty = cy = cy + by - 2;
                    cx = scaledBx;
                    done = true;

                    if (moving.type == 1376257 || moving.type == 1376258) {
                        if (moving.animTarget == 4) {
                            moving.animTarget = -1;
                        }
                    }

                    if (triggersActive && blMask == 0 && blMask2 != 0 && !gameOver) {
                        if (gameTime > moving.nextSound) {
                            stopSlotWith(2, toRelativeIndex(moving.index));
                        }

                        moving.nextSound = gameTime + 300;

                        if (moving.index == 0) {
                            sprites[0].timer -= sprites[0].thresholdC;
                            removeObject(sprites[0]);
                            updateCountdown();
                        }
                    }

                } else {
                    cy += by;
                    cx = scaledBx;

                    if (triggersActive) {
                        if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                            startScript(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                        }

                        if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                            startScript(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                        }
                    }
                }
                continue;
            }
            // No tile edge crossed on either axis: go straight to the destination.
            cx = tx;
            cy = ty;
        } while (true);
        moving.startX = (int) tx;
        moving.startY = (int) ty;

        return done;
    }

    // Integer square root
    private static long isqrt(long radicand) {
        long pairShifts = 0L;
        while (radicand >= 1L << 31) {
            radicand >>= 2;
            ++pairShifts;
        }
        long trial = 0L;
        long rootBits = 0L;
        for (int bitPos = 31; bitPos >= 0; --bitPos) {
            trial = rootBits | ((long) 1 << bitPos);
            if (trial * trial <= radicand) {
                rootBits |= trial;
            }
        }
        return rootBits << pairShifts;
    }

    private final static int FRICTION = 400;
    private final static int GRAVITY = 1400;

    private final static int PUSH_VEL = 3000;

    private final static int LEFT_EDGE = 0x10000;
    private final static int RIGHT_EDGE = 0x20000;

    private final static int LADDER = 0x80000;

    private final static int ACTION_INDEX_BITS = 11;

    private final static int EVENT_HANDLER = 0x04;


    // Integer square root, bit by bit, rounded to the nearest value
    private static long sqrtLong(long n) {
        long squareRoot = 0;
        if (squareRoot + 0x40000000L <= n) {
            n -= squareRoot + 0x40000000L;
            squareRoot = (squareRoot >> 1) | 0x40000000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x10000000L <= n) {
            n -= squareRoot + 0x10000000L;
            squareRoot = (squareRoot >> 1) | 0x10000000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x04000000L <= n) {
            n -= squareRoot + 0x04000000L;
            squareRoot = (squareRoot >> 1) | 0x04000000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x01000000L <= n) {
            n -= squareRoot + 0x01000000L;
            squareRoot = (squareRoot >> 1) | 0x01000000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00400000L <= n) {
            n -= squareRoot + 0x00400000L;
            squareRoot = (squareRoot >> 1) | 0x00400000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00100000L <= n) {
            n -= squareRoot + 0x00100000L;
            squareRoot = (squareRoot >> 1) | 0x00100000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00040000L <= n) {
            n -= squareRoot + 0x00040000L;
            squareRoot = (squareRoot >> 1) | 0x00040000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00010000L <= n) {
            n -= squareRoot + 0x00010000L;
            squareRoot = (squareRoot >> 1) | 0x00010000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00004000L <= n) {
            n -= squareRoot + 0x00004000L;
            squareRoot = (squareRoot >> 1) | 0x00004000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00001000L <= n) {
            n -= squareRoot + 0x00001000L;
            squareRoot = (squareRoot >> 1) | 0x00001000L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000400L <= n) {
            n -= squareRoot + 0x00000400L;
            squareRoot = (squareRoot >> 1) | 0x00000400L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000100L <= n) {
            n -= squareRoot + 0x00000100L;
            squareRoot = (squareRoot >> 1) | 0x00000100L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000040L <= n) {
            n -= squareRoot + 0x00000040L;
            squareRoot = (squareRoot >> 1) | 0x00000040L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000010L <= n) {
            n -= squareRoot + 0x00000010L;
            squareRoot = (squareRoot >> 1) | 0x00000010L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000004L <= n) {
            n -= squareRoot + 0x00000004L;
            squareRoot = (squareRoot >> 1) | 0x00000004L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot + 0x00000001L <= n) {
            n -= squareRoot + 0x00000001L;
            squareRoot = (squareRoot >> 1) | 0x00000001L;
        } else {
            squareRoot >>= 1;
        }
        if (squareRoot < n) {
            squareRoot++;
        }
        return squareRoot;
    }

    // Approximate Euclidean distance from the larger and smaller components
    private static long approxDistance(long dx, long dy) {
        long min, max, approx;

        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }

        approx = (max * 27926 >> 15) + (min * 18414 >> 15);

        if (min < (max * 13107 >> 15)) {
            approx = max + (min * 6310 >> 15);
        }

        return approx;
    }

    private static boolean resolveCollisions(Sprite s) {
        Sprite s1;
        int startTileLeft, startTileTop, endTileRight, endTileBottom;
        int tileLeft, tileTop;

        if (!s.active) {
            return false;
        }

        startTileLeft = s.gridX - 1;
        if (startTileLeft < 0) {
            startTileLeft = 0;
        }

        startTileTop = s.gridY - 1;
        if (startTileTop < 0) {
            startTileTop = 0;
        }

        endTileRight = s.gridX + 1;
        if (endTileRight >= mapWidth2) {
            endTileRight = mapWidth2 - 1;
        }

        endTileBottom = s.gridY + 1;
        if (endTileBottom >= difficulty) {
            endTileBottom = difficulty - 1;
        }

// Iterate over tiles
        for (tileTop = startTileTop; tileTop <= endTileBottom; tileTop++) {
            for (tileLeft = startTileLeft; tileLeft <= endTileRight; tileLeft++) {
                int i, idx = (tileTop * mapWidth2 + tileLeft) * 10;
                for (i = 0; i < cellBuckets[idx]; i++) {
                    int sid = cellBuckets[idx + 1 + i] & 0xFF;
                    if (sid != s.index) { // And not itself
                        s1 = sprites[sid];
                        // Contact between the player and 1376258 sprites is skipped
                        // for 3000 after hitFlagTime, unless the game is over
                        if (s1.active
                         && (gameOver
                          || gameTime - cameraY2 >= 3000
                          || (s.index != 0 || s1.type != 1376258) && (s1.index != 0 || s.type != 1376258))
                         && (s.index == 0 || s1.index == 0 || !(s.isStatic || s1.isStatic))) {
                            if (s.startY >= s1.startY - s1.height && s1.startY >= s.startY - s.height &&
                             s.startX + s.halfWidth >= s1.startX - s1.halfWidth && s1.startX + s1.halfWidth >= s.startX - s.halfWidth) {

                                if (((s.type | s1.type) & LADDER) != 0) {
                                    if (!isConflicting(s.index, s1.index)) {
                                        resolveContact(s, s1);
                                    }
                                    markConflict(s.index, s1.index);
                                } else {
                                    if (((s.type | s1.type) & RIGHT_EDGE) != 0) {
                                        if ((s.type & LEFT_EDGE) != 0) {
                                            if (s.parentIndex < 0 || (sprites[s.parentIndex].type & RIGHT_EDGE) != 0) {
                                                pushAside(s1, s);
                                            }
                                        } else if ((s1.type & LEFT_EDGE) != 0) {
                                            if (s1.parentIndex < 0 || (sprites[s1.parentIndex].type & RIGHT_EDGE) != 0) {
                                                pushAside(s, s1);
                                            }
                                        }
                                    } else {
                                        int ax1, ay1, ax2, ay2, radius1, radius2;
                                        int cdx, cdy;
                                        long adx, ady, dst, radSum, radSq;

                                        // Closest points of the two shapes
                                        if (s.width > s.height) {
                                            if (s1.startX < s.startX - s.halfWidth + s.halfHeight) {
                                                ax1 = s.startX - s.halfWidth + s.halfHeight;
                                            }
                                            else if (s1.startX > s.startX + s.halfWidth - s.halfHeight) {
                                                ax1 = s.startX + s.halfWidth - s.halfHeight;
                                            }
                                            else {
                                                ax1 = s1.startX;
                                            }
                                            ay1 = s.startY - s.halfHeight;
                                            radius1 = s.halfHeight;
                                        } else {
                                            ax1 = s.startX;
                                            if (s1.startY < s.startY - s.height + s.halfWidth) {
                                                ay1 = s.startY - s.height + s.halfWidth;
                                            }
                                            else if (s1.startY > s.startY - s.halfWidth) {
                                                ay1 = s.startY - s.halfWidth;
                                            }
                                            else {
                                                ay1 = s1.startY;
                                            }
                                            radius1 = s.halfWidth;
                                        }

                                        if (s1.width > s1.height) {
                                            if (s.startX < s1.startX - s1.halfWidth + s1.halfHeight) {
                                                ax2 = s1.startX - s1.halfWidth + s1.halfHeight;
                                            }
                                            else if (s.startX > s1.startX + s1.halfWidth - s1.halfHeight) {
                                                ax2 = s1.startX + s1.halfWidth - s1.halfHeight;
                                            }
                                            else {
                                                ax2 = s.startX;
                                            }
                                            ay2 = s1.startY - s1.halfHeight;
                                            radius2 = s1.halfHeight;
                                        }
                                        else {
                                            ax2 = s1.startX;
                                            if (s.startY < s1.startY - s1.height + s1.halfWidth) {
                                                ay2 = s1.startY - s1.height + s1.halfWidth;
                                            }
                                            else if (s.startY > s1.startY - s1.halfWidth) {
                                                ay2 = s1.startY - s1.halfWidth;
                                            }
                                            else {
                                                ay2 = s.startY;
                                            }
                                            radius2 = s1.halfWidth;
                                        }

                                        adx = ax2 - ax1;
                                        ady = ay2 - ay1;
                                        dst = adx * adx + ady * ady;

                                        radSum = radius1 + radius2;
                                        radSq = radSum * radSum;

                                        if (dst < radSq) {
                                            // A 1376258 sprite moving into a mostly horizontal contact gets stuck
                                            if ((adx < 0 ? -adx : adx) > (ady < 0 ? -ady : ady)) {
                                                if (s.type == 1376258 && s.level * adx > 0) {
                                                    s.collided = true;
                                                } else if (s1.type == 1376258 && s1.level * adx < 0) {
                                                    s1.collided = true;
                                                }
                                            }

                                            if (!isConflicting(s.index, s1.index)) {
                                                resolveContact(s, s1);
                                            }
                                            markConflict(s.index, s1.index);


                                            if ((dst = approxDistance(adx, ady)) == 0) { // Centers coincide
                                                return false;
                                            }

                                            cdx = (int)(adx * (radSum - dst + PUSH_VEL) / dst);
                                            cdy = (int)(ady * (radSum - dst + PUSH_VEL) / dst);

                                            // Horizontal collision
                                            if ((long)(cdx < 0 ? -cdx : cdx) * 2 > (long)(cdy < 0 ? -cdy : cdy) * 3) {
                                                if (s1.startY > s.startY) {
                                                    s.startY -= cdy;
                                                } else {
                                                    s1.startY += cdy;
                                                }
                                                s1.startX += cdx >> 1;
                                                s.startX -= cdx >> 1;

                                                if (s.stunned && s1.stunned) {
                                                    dst = s.frame;
                                                    s.frame = s1.frame;
                                                    s1.frame = (int)dst;
                                                } else if (s.stunned) {
                                                    s1.frame = s.frame;
                                                    s.frame = s.frame * 3 >> 2;
                                                    s1.stunned = true;
                                                    removeAllChildren(s1);
                                                } else if (s1.stunned) {
                                                    s.frame = s1.frame;
                                                    s1.frame = s1.frame * 3 >> 2;
                                                    s.stunned = true;
                                                    removeAllChildren(s);
                                                } else if ((s.frame < 0 ? -s.frame : s.frame) > (s1.frame < 0 ? -s1.frame : s1.frame)) {
                                                    if (((s.frame > 0) ? 1 : 0) == ((s.startX < s1.startX) ? 1 : 0)) {
                                                        s1.frame = s.frame;
                                                    }
                                                } else {
                                                    if (((s1.frame > 0) ? 1 : 0) == ((s1.startX < s.startX) ? 1 : 0)) {
                                                        s.frame = s1.frame;
                                                    }
                                                }

                                                removeObject(s);
                                                removeObject(s1);
                                            } else {
                                                int winner, loser;
                                                Sprite rider, carrier;
                                                long rise, shift;
                                                // Vertical collision: the upper sprite rests on the lower one
                                                rise = sqrtLong(radSq - adx * adx) + 256;
                                                shift = cdy < 0 ? (-ady - rise) : (-ady + rise);

                                                if (s1.startY > s.startY) {
                                                    s.startY = (int)(s.startY - shift);
                                                    winner = s.index;
                                                    loser = s1.index;
                                                } else {
                                                    s1.startY = (int)(s1.startY + shift);
                                                    winner = s1.index;
                                                    loser = s.index;
                                                }

                                                rider = sprites[winner];
                                                carrier = sprites[loser];

                                                rider.dirty = true;

                                                if (rider.timer > carrier.timer) {
                                                    rider.timer = carrier.timer;
                                                }

                                                if (carrier.index == 0 && !rider.stunned && (rider.type != 1376258 || rider.aiType == 0)) {
                                                    rider.frame = 0;
                                                }

                                                if (rider.parentIndex != carrier.index && !carrier.stunned) {
                                                    if (carrier.parentIndex == rider.index) {
                                                        removeObject(carrier);
                                                    }

                                                    if (rider.parentIndex >= 0) {
                                                        removeObject(rider);
                                                    }

                                                    rider.parentIndex = carrier.index;
                                                    carrier.children[carrier.childCount++] = rider.index;
                                                }

                                                if (rider.type == 1376257 || rider.type == 1376258) {
                                                    if (rider.animTarget == EVENT_HANDLER) {
                                                        rider.animTarget = -1;
                                                    }
                                                }
                                            }

                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private static void pushAside(Sprite o, Sprite sub) {
        if (sub.type == 1376258 && sub.aiType >= 9 && sub.aiType <= 12) {
            return;
        }

        if (!sub.isStatic && sub.lastY < o.lastY - o.height && sub.startY >= o.startY - o.height) {
            sub.startY = o.startY - o.height - 1;
            if (sub.timer > o.timer) {
                sub.timer = o.timer;
            }
            removeObject(sub);
            sub.dirty = true;
            if (sub.parentIndex != o.index) {
                if (sub.parentIndex >= 0) {
                    removeObject(sub);
                }
                sub.parentIndex = o.index;
                o.children [o.childCount++] = sub.index;
            }
        }
    }

    private static void setObjectState(int objectId, boolean on) {
        int x1, x2, y1, y2, x, y;
        int onValue = on ? 1 : 0;
        int linkIndex = depthValues[objectId * 5 + 3];

        if (backgroundId >= 0 && linkIndex >= 0) {
            if (on) {
                pathTable[backgroundId >>> ACTION_INDEX_BITS][linkIndex] &= 0xBFFF;
            }
            else {
                pathTable[backgroundId >>> ACTION_INDEX_BITS][linkIndex] |= 0x4000;
            }
        }

        if ((depthValues[objectId * 5 + 2] & 1) == onValue) {
            return;
        }

        x1 = sprites[0].startX - sprites[0].halfWidth >> 16;
        x2 = sprites[0].startX + sprites[0].halfWidth >> 16;
        y1 = sprites[0].startY - sprites[0].height >> 16;
        y2 = sprites[0].startY >> 16;

        depthValues[objectId * 5 + 2] = onValue | depthValues[objectId * 5 + 2] & 2;

        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                byte cell;
                if (((cell = tileMap[y * mapWidth + x]) & 0xF) == objectId) {
                    if ((cell & 240) == 0xA0) {
                        if ((depthValues[objectId * 5 + 2] & 2) == 0) {
                            toggleBlock(x, y, on);
                        }

                        if (on && !gameOver && x2 >= x && x1 <= x && y2 >= y && y1 <= y) {
                            if (depthValues[objectId * 5 + 4] > 0) {
                                startScript(depthValues[objectId * 5 + 4], objectId, toRelativeIndex(sprites[0].index));
                            }
                        }
                    } else if ((cell & 240) == 0xB0 && (depthValues[objectId * 5 + 2] & 2) == 0) {
                        toggleHalfBlock(x, y, on);
                    }
                }
            }
        }
    }

    private static void moveAttached(Sprite o, int i) {
        Sprite baseSprite;

        o.timer = 0;

        if (o.parentIndex >= 0 && ((baseSprite = sprites[o.parentIndex]).type & LEFT_EDGE) != 0) {
            baseSprite.startY = i + baseSprite.height;
            moveAttached(baseSprite, baseSprite.startY);
        }
    }

    private static void handleInput() {
        boolean left = isKeyDown(262160), right = isKeyDown(262164), up = isKeyDown(262152),
        down = isKeyDown(262156);

        if (left != right) {
            setDirection(sprites[0], left ? -1 : 1);
        }

        if (sprites[0].onLadder) {
            if (up != down) {
                jumpSprite(sprites[0], up ? -1 : 1);
                exitCode = -1;
            }
        } else if (exitCode-- >= 0 && stepIfActive(sprites[0])) {
            exitCode = -1;
        }

        if (finished) {
            landOnSolid(sprites[0]);
            finished = false;
        }

        if (actionPending) {
            switch (actionState) {
                case 0: {
                    if (tryStandOn(sprites[0])) {
                        finished = false;
                    } else if (tryPushSprite(sprites[0])) {
                        finished = false;
                    } else if (!tryAttachChild(sprites[0])) {
                        if (abilityFlags[8] != 0) {
                            if (trySpawn(sprites[0])) {
                                stopSlot(8);
                            }
                        }
                    }

                    break;
                }
                case 2: {
                    actionState = 0;
                    stopSlotWith(7, 0x200 | actionIndex - endSprite);

                    break;
                }
                case 3: {
                    if (actionIndex == 0) {
                        actionState = 0;
                        if (bytecode[1] >= 0) {
                            startScript(bytecode[1]);
                        }
                    } else if (continues != 0) {
                        if (actionIndex > 0) {
                            stopSlotWith(3, actionIndex);
                            if (abilityFlags[3] != 0) {
                                abilityFlags[3] = 0;
                            } else {
                                moveGroup(sprites[0], actionIndex, 0, 0);
                                sprites[0].frame = 0;
                                sprites[0].timer = 0;
                                sprites[0].stunned = false;
                                frameSkip = actionIndex;
                                focusCameraOnPlayer();
                                cameraState = 4;
                                removeAllChildren(sprites[0]);
                                removeObject(sprites[0]);
                                exitCode = -1;
                            }
                        } else {
                            pendingAction = 0;
                            hitFlag = true;
                        }
                    } else if (actionIndex < 5) {
                        pendingAction = actionIndex;
                        hitFlag = true;
                        checkpointX = sprites[0].startX;
                        checkpointY = sprites[0].startY;
                        pauseSound(animFrames[stage]);
                    }

                    break;
                }
                case 4:
                case 5: {
                    setGateState(actionIndex, actionState == 5, true);
                    updateTileAction();
                    break;
                }
                default: {
                }
            }

            actionPending = false;
        }

    }

    private static void moveGroup(Sprite o, int i, int groupDx, int groupDy) {
        Sprite childSprite;
        int childNo;

        for (childNo = 0; childNo < o.childCount; childNo++) {
            moveGroup(childSprite = sprites[o.children[childNo]], i, groupDx + childSprite.startX - o.startX, groupDy + childSprite.startY - o.startY);
        }

        o.startX = spriteOrder[i * 2] + groupDx;
        o.startY = spriteOrder[i * 2 + 1] + groupDy;
    }

    private static void updateFriction(Sprite o) {
        int i;

        if ((o.type & 0x100000) == 0 || o.isStatic) return;

        if (o.stunned) {
            i = FRICTION;
        } else if (o.dirty || o.wander) {
            i = 1000;
        } else {
            if (o.index == 0) {
                i = 200;
            } else {
                i = 0;
            }
        }

        if (o.frame > 0) {
            o.frame -= i;
            if (o.frame < 0) {
                o.frame = 0;
                o.stunned = false;
            }
        } else if (o.frame < 0) {
            o.frame += i;
            if (o.frame > 0) {
                o.frame = 0;
                o.stunned = false;
            }
        } else {
            o.stunned = false;
        }

        if (o.wander) {
            if (o.timer > 0) {
                o.timer -= 1000;
                if (o.timer < 0) {
                    o.timer = 0;
                }
            } else if (o.timer < 0) {
                o.timer += 1000;
                if (o.timer > 0) {
                    o.timer = 0;
                }
            }
        } else if (!o.isStatic) {
            o.timer += GRAVITY;
        }
    }

    // Projectiles, four ints each: x, y, x speed, index of the sprite that fired it.

    private static void applyMotion(Sprite sprite)
    {
        if((sprite.type & 0x100000) != 0)
        {
            if(sprite.onLadder && (sprite.index == 0 || sprite.type == 0x150002 && sprite.aiType != 0 && sprite.aiType != 1 && sprite.parentIndex != 0))
            {
                if(sprite.timer < -sprite.thresholdA)
                    sprite.timer = -sprite.thresholdA;
                if(sprite.timer > sprite.thresholdA)
                    sprite.timer = sprite.thresholdA;
            } else
            if(sprite.timer > sprite.thresholdE)
                sprite.timer = sprite.thresholdE;
            sprite.startX += sprite.frame;
            sprite.startY += sprite.timer;
            if(sprite.startX - sprite.halfWidth < 0)
                if(continues == 0)
                {
                    explodeLoop = true;
                    finishLevel();
                } else
                {
                    sprite.startX = sprite.halfWidth;
                }
            if(sprite.startX + sprite.halfWidth >= mapWidth << 16)
                sprite.startX = (mapWidth << 16) - sprite.halfWidth - 1;
            sprite.walkPhase += (sprite.frame >= 0 ? sprite.frame : -sprite.frame) + (sprite.timer >= 0 ? sprite.timer : -sprite.timer);
            return;
        }
        if((sprite.type & 0x400000) != 0)
            if(sprite.type == 0x420004)
            {
                if(sprite.aiType != 0)
                {
                    sprite.startX += sprite.frame;
                    sprite.startY += sprite.timer;
                    boolean pastStart = false;
                    if(sprite.frame < 0 && sprite.x < sprite.endX && sprite.startX < sprite.x || sprite.frame > 0 && sprite.x > sprite.endX && sprite.startX > sprite.x || sprite.timer < 0 && sprite.y < sprite.endY && sprite.startY < sprite.y || sprite.timer > 0 && sprite.y > sprite.endY && sprite.startY > sprite.y)
                        pastStart = true;
                    boolean pastEnd = false;
                    if(sprite.frame < 0 && sprite.endX < sprite.x && sprite.startX < sprite.endX || sprite.frame > 0 && sprite.endX > sprite.x && sprite.startX > sprite.endX || sprite.timer < 0 && sprite.endY < sprite.y && sprite.startY < sprite.endY || sprite.timer > 0 && sprite.endY > sprite.y && sprite.startY > sprite.endY)
                        pastEnd = true;
                    if(pastStart)
                    {
                        sprite.startX = sprite.x;
                        sprite.startY = sprite.y;
                        if(sprite.aiType != 1)
                        {
                            sprite.frame = -sprite.frame;
                            sprite.timer = -sprite.timer;
                        } else
                        {
                            if(sprite.waitMask != 0)
                            {
                                pauseScripts(sprite.waitMask);
                                sprite.waitMask = 0;
                            }
                            sprite.frame = sprite.timer = 0;
                        }
                    }
                    if(pastEnd)
                    {
                        sprite.startX = sprite.endX;
                        sprite.startY = sprite.endY;
                        if(sprite.aiType != 1)
                        {
                            sprite.frame = -sprite.frame;
                            sprite.timer = -sprite.timer;
                        } else
                        {
                            if(sprite.waitMask != 0)
                            {
                                pauseScripts(sprite.waitMask);
                                sprite.waitMask = 0;
                            }
                            sprite.frame = sprite.timer = 0;
                        }
                    }
                }
            } else
            {
                sprite.startX += sprite.frame;
                sprite.startY += sprite.timer;
            }
    }

    private static void updateSprites()
    {
        if(!gameOver)
            deadline += 30;
        if(!gameOver)
            handleInput();
        for(int j = endSprite; j < itemEnd; j++)
            if(sprites[j].active)
            {
                updateAi(sprites[j]);
                sprites[j].collided = false;
            }

        for(int i = 0; i < bossSpriteStart + activeCount2; i++)
            if(sprites[i].active || sprites[i].type == 0x150002 && sprites[i].animTarget == 7)
            {
                sprites[i].prevX = sprites[i].startX;
                sprites[i].prevY = sprites[i].startY;
                sprites[i].lastX = sprites[i].startX;
                sprites[i].lastY = sprites[i].startY;
                updateFriction(sprites[i]);
                applyMotion(sprites[i]);
                sprites[i].onGround = false;
                if(sprites[i].parentIndex >= 0 && sprites[i].frame != 0)
                    removeObject(sprites[i]);
                relocate(sprites[i]);
            }

        for(int k = bossSpriteStart + activeCount2 - 1; k >= 0; k--)
            if(sprites[drawOrder[k]].active)
            {
                Sprite sprite = sprites[drawOrder[k]];
                boolean settled = false;
                for(int attempt = 0; !settled && attempt < 10; attempt++)
                {
                    settled = !resolveCollisions(sprite);
                    boolean firstAttempt = false;
                    if(attempt == 0)
                        firstAttempt = true;
                    moveActor(sprite, firstAttempt);
                }

                sprite.lastX = sprite.startX;
                sprite.lastY = sprite.startY;
            }

        for(int l = 0; l <= enemySpriteStart; l++)
            if((sprites[l].active || sprites[l].type == 0x150002 && sprites[l].animTarget == 7) && (sprites[l].lastX != sprites[l].startX || sprites[l].lastY != sprites[l].startY))
            {
                moveActor(sprites[l], true);
                sprites[l].lastX = sprites[l].startX;
                sprites[l].lastY = sprites[l].startY;
            }

        sortDrawOrder();
        for(int drawPos = 0; drawPos < bossSpriteStart + activeCount2; drawPos++)
        {
            Sprite baseSprite = sprites[drawOrder[drawPos]];
            if(!baseSprite.active || baseSprite.stunned)
                continue;
            for(int childNo = 0; childNo < baseSprite.childCount; childNo++)
                moveChildren(sprites[baseSprite.children[childNo]], baseSprite.startX - baseSprite.prevX);

        }

        for(int j2 = 0; j2 <= enemySpriteStart; j2++)
            if(sprites[j2].active && (sprites[j2].lastX != sprites[j2].startX || sprites[j2].lastY != sprites[j2].startY))
                moveActor(sprites[j2], true);

        updateProjectiles();
    }

    private static void updateProjectiles()
    {
        for(int i = freeCount - 1; i >= 0; i--)
        {
            freeList[i * 4] += freeList[i * 4 + 2];
            int j = freeList[i * 4];
            int k = freeList[i * 4 + 1];
            if(j >= 0 && j < mapWidth << 16 && k >= 0 && k < mapHeight << 16)
            {
                int tileCode = tileMap[(k >> 16) * mapWidth + (j >> 16)] & 0xff;
                int kind = tileCode & 0xf0;
                int index = tileCode & 0xf;
                if(kind != 16 && (kind != 32 || (k & 0xffff) >= 32768) && (kind != 144 || actorData[index * 6 + 3] == 0) && (kind != 160 && kind != 176 || depthValues[index * 5 + 2] != 1))
                {
                    int firstTarget;
                    int lastTarget;
                    if(freeList[i * 4 + 3] == 0)
                    {
                        firstTarget = 1;
                        lastTarget = enemySpriteStart;
                    } else
                    {
                        firstTarget = 0;
                        lastTarget = 0;
                    }
                    for(int targetNo = firstTarget; targetNo <= lastTarget; targetNo++)
                        if(sprites[targetNo].active)
                        {
                            Sprite sprite = sprites[targetNo];
                            if(j >= sprite.startX - sprite.halfWidth && j <= sprite.startX + sprite.halfWidth && k >= sprite.startY - sprite.height && k <= sprite.startY)
                            {
                                launchSprite(freeList[i * 4 + 2], sprite);
                                if(targetNo == 0)
                                    updateCountdown();
                                else
                                {
                                    stopSlotWith(9, toRelativeIndex(sprite.index));
                                    cameraX = gameTime;
                                    goalX = sprite.startX;
                                    goalY = sprite.startY - sprite.halfHeight;
                                }
                                removeProjectile(i);
                                break;
                            }
                        }

                } else
                {
                    removeProjectile(i);
                }
            } else
            {
                removeProjectile(i);
            }
        }

    }

    private static void moveChildren(Sprite sprite, int i)
    {
        if((sprite.type & LEFT_EDGE) == 0)
            return;
        sprite.startX += i;
        for(int j = 0; j < sprite.childCount; j++)
            moveChildren(sprites[sprite.children[j]], i);

    }

    private static boolean tryAttachChild(Sprite sprite)
    {
        boolean flag = false;
        if(sprite.childCount > 0)
        {
            Sprite sprite1 = sprites[sprite.children[0]];
            if((sprite1.type & LEFT_EDGE) != 0)
            {
                chainFollow(sprite, sprite1);
                flag = true;
            }
        }
        return flag;
    }

    private static boolean tryPushSprite(Sprite sprite)
    {
        int i = 0;
        for(int j = 0; j < spriteCount; j++)
        {
            if(j == sprite.index)
                continue;
            Sprite sprite1 = sprites[j];
            if((sprite1.type & LEFT_EDGE) != 0 && (abilityFlags[9] == 1 || sprite1.type != 0x150002))
            {
                if(sprite.startY > sprite1.startY - (sprite1.height * 7 >> 3) && sprite.startY < sprite1.startY + (sprite.height >> 2))
                {
                    if(sprite.level > 0 && sprite1.startX > sprite.startX && sprite1.startX - sprite.startX < (sprite1.width + sprite.width >> 1) + sprite.thresholdB)
                        i = 1;
                    if(sprite.level < 0 && sprite1.startX < sprite.startX && sprite.startX - sprite1.startX < (sprite1.width + sprite.width >> 1) + sprite.thresholdB)
                        i = 1;
                }
                if(i == 0)
                    continue;
                moveSpriteX(sprite, 0);
                boolean flag = true;
                for(int k = 0; k < sprite.childCount; k++)
                    if(!canMoveBy(sprites[sprite.children[k]], sprite1.height))
                        flag = false;

                if(flag)
                {
                    removeAllChildren(sprite1);
                    removeObject(sprite1);
                    removeAllChildren(sprite);
                    removeObject(sprite);
                    int l = sprite1.startX;
                    sprite1.startX = sprite.startX;
                    flag = canMoveBy(sprite1, sprite1.startY - (sprite.startY - sprite.height));
                    sprite1.startX = l;
                    if(flag)
                        moveSpriteX(sprite1, sprite.startX - sprite1.startX);
                    else
                        flag = false;
                }
                if(!flag)
                    sprite1.timer -= 11200;
                return true;
            }
        }

        return i != 0;
    }

    private static boolean canMoveBy(Sprite sprite, int liftBy)
    {
        boolean canMove = true;
        for(int j = 0; j < sprite.childCount; j++)
            if(!canMoveBy(sprites[sprite.children[j]], liftBy))
                canMove = false;

        if(canMove)
        {
            if(sprite.childCount == 0)
            {
                int newTopRow = sprite.startY - liftBy - sprite.height >> 15;
                int topRow = sprite.startY - sprite.height >> 15;
                if(newTopRow < topRow)
                {
                    int leftCol = sprite.startX - sprite.halfWidth >> 16;
                    int rightCol = sprite.startX + sprite.halfWidth >> 16;
                    for(int scanRow = topRow; scanRow > newTopRow && canMove; scanRow--)
                    {
                        for(int scanCol = leftCol; scanCol <= rightCol && canMove; scanCol++)
                            if(scanCol >= 0 && scanRow >= 0 && scanCol < mapWidth && scanRow < mapHeight * 2 && blocked[scanRow * 2 * mapWidth + scanCol])
                                canMove = false;

                    }

                }
            }
            if(canMove)
                sprite.startY -= liftBy;
        }
        return canMove;
    }

    private static boolean trySpawn(Sprite sprite)
    {
        if(freeCount >= 16)
            return false;
        int i = freeCount++;
        freeList[i * 4] = sprite.startX + (sprite.level >= 0 ? sprite.halfWidth - sprite.thresholdD : -(sprite.width >> 1) + sprite.thresholdD);
        freeList[i * 4 + 1] = sprite.startY - (sprite.index != 0 ? sprite.halfHeight : sprite.height * 9 / 10);
        freeList[i * 4 + 2] = sprite.level >= 0 ? sprite.thresholdD : -sprite.thresholdD;
        freeList[i * 4 + 3] = sprite.index;
        freeList[i * 4] += freeList[i * 4 + 2];
        if(sprite.index == 0)
            playAction(sprite, 6);
        return true;
    }

    private static void removeProjectile(int i)
    {
        for(int j = i + 1; j < freeCount; j++)
        {
            for(int k = 0; k < 4; k++)
                freeList[(j - 1) * 4 + k] = freeList[j * 4 + k];

        }

        freeCount--;
    }

    private static void launchSprite(int i, Sprite sprite)
    {
        sprite.frame = i >= 0 ? 20000 : -20000;
        sprite.timer = -15000;
        sprite.stunned = true;
        removeAllChildren(sprite);
        removeObject(sprite);
        stopSlotWith(6, toRelativeIndex(sprite.index));
    }

    private static void chainFollow(Sprite sprite, Sprite sprite1)
    {
        sprite1.timer = sprite.timer - 22400;
        if(sprite.level > 0 && sprite.frame < 2000)
            sprite1.frame = 2000;
        else
        if(sprite.level < 0 && sprite.frame > -2000)
            sprite1.frame = -2000;
        else
            sprite1.frame = sprite.frame;
        if(sprite1.frame < -sprite.thresholdA + 1000)
            sprite1.frame = -sprite.thresholdA + 1000;
        if(sprite1.frame > sprite.thresholdA - 1000)
            sprite1.frame = sprite.thresholdA - 1000;
        sprite1.frame += findRootIndex(sprite);
        removeObject(sprite1);
        sprite1.onGround = false;
        stopSlotWith(6, toRelativeIndex(sprite1.index));
    }

    private static boolean tryStandOn(Sprite sprite)
    {
        int i = sprite.startY;
        int j = sprite.parentIndex;
        if(j < 0)
            return false;
        Sprite sprite1 = sprites[j];
        if(sprite.startY >= sprite1.startY || (sprite1.type & LEFT_EDGE) == 0)
            return false;
        removeAllChildren(sprite1);
        removeObject(sprite1);
        if(sprite1.startY > i)
            i = sprite1.startY;
        if(!canMoveBy(sprite1, sprite.height))
            return false;
        moveSpriteX(sprite1, sprite.startX - sprite1.startX);
        removeAllChildren(sprite);
        removeObject(sprite);
        if(canMoveBy(sprite, sprite.startY - i))
        {
            int k = sprite.frame;
            moveSpriteX(sprite, 0);
            sprite.frame = k;
        }
        return true;
    }

    private static void stepSprite(Sprite sprite)
    {
        sprite.timer -= sprite.thresholdC;
        sprite.frame += findRootIndex(sprite);
        playAction(sprite, 4);
        removeObject(sprite);
    }

    private static boolean stepIfActive(Sprite sprite)
    {
        if(!sprite.onGround)
            return false;
        stepSprite(sprite);
        return true;
    }

    private static boolean landOnSolid(Sprite sprite)
    {
        if(sprite.onGround && sprite.parentIndex < 0)
        {
            int leftCol = sprite.startX - sprite.halfWidth >> 16;
            int rightCol = sprite.startX + sprite.halfWidth >> 16;
            int footRow = sprite.startY >> 15;
            footRow++;
            int solidMask = 0;
            boolean hasFloor = false;
            for(int scanCol = leftCol; scanCol <= rightCol; scanCol++)
            {
                int tileCode = 0;
                if(scanCol >= 0 && footRow >= 0 && scanCol < mapWidth && footRow < mapHeight * 2)
                    tileCode = tileMap[(footRow >> 1) * mapWidth + scanCol] & 0xff;
                byte tileKind = (byte)(tileCode & 0xf0);
                if(tileKind != 0 && tileKind != 48 && tileKind != 64)
                {
                    solidMask |= 1 << scanCol - leftCol;
                    continue;
                }
                if(tileKind != 0)
                    hasFloor = true;
            }

            if(!hasFloor)
                return false;
            if(leftCol != rightCol)
                if(solidMask == 1)
                {
                    int overhangLeft = 65536 - (sprite.startX - sprite.halfWidth & 0xffff);
                    if(overhangLeft < 32768)
                    {
                        moveSpriteX(sprite, 65536 - (sprite.startX - sprite.halfWidth & 0xffff) + 1);
                        solidMask = 0;
                    }
                } else
                if(solidMask == 1 << rightCol - leftCol)
                {
                    int overhangRight = sprite.startX + (sprite.width >> 1) & 0xffff;
                    if(overhangRight < 32768)
                    {
                        moveSpriteX(sprite, -(sprite.startX + sprite.halfWidth & 0xffff) - 1);
                        solidMask = 0;
                    }
                }
            if(solidMask == 0)
            {
                int centerTile = 0;
                if(sprite.startX >> 16 >= 0 && footRow >= 0 && sprite.startX >> 16 < mapWidth && footRow < mapHeight * 2)
                    centerTile = tileMap[(footRow >> 1) * mapWidth + (sprite.startX >> 16)] & 0xff;
                if((byte)(centerTile & 0xf0) == 64)
                {
                    moveSpriteX(sprite, -(sprite.startX & 0xffff) + 32768);
                    sprite.dirty = true;
                    sprite.onLadder = true;
                    sprite.state = 2;
                }
                sprite.startY = footRow * 32768;
                return true;
            }
        } else
        if(sprite.parentIndex >= 0)
        {
            int parentIdx = sprite.parentIndex;
            if(sprites[parentIdx].type == 0x420004)
            {
                sprite.startY = sprites[parentIdx].startY - sprites[parentIdx].height + 1;
                sprite.timer = sprites[parentIdx].timer;
                sprite.frame += findRootIndex(sprite);
                removeObject(sprite);
                return !moveActor(sprite, false);
            }
        }
        return false;
    }

    private static void moveSpriteX(Sprite sprite, int moveBy)
    {
        sprite.startX += moveBy;
        int leftCol = sprite.startX - sprite.halfWidth >> 16;
        int rightCol = sprite.startX + sprite.halfWidth >> 16;
        int centerCol = sprite.startX >> 16;
        int topRow = sprite.startY - sprite.height >> 15;
        int bottomRow = sprite.startY >> 15;
        for(int scanRow = topRow; scanRow <= bottomRow; scanRow++)
        {
            if(leftCol < centerCol && centerCol >= 0 && centerCol < mapWidth && scanRow < mapHeight * 2 && visited[(scanRow >= 0 ? scanRow : 0) * (mapWidth + 1) + centerCol])
            {
                moveSpriteX(sprite, 65536 - (sprite.startX - sprite.halfWidth & 0xffff) + 1);
                return;
            }
            if(rightCol > centerCol && centerCol >= 0 && centerCol < mapWidth && scanRow < mapHeight * 2 && visited[(scanRow >= 0 ? scanRow : 0) * (mapWidth + 1) + centerCol + 1])
            {
                moveSpriteX(sprite, -(sprite.startX + sprite.halfWidth & 0xffff) - 1);
                return;
            }
        }

        sprite.frame = 0;
        if(sprite.childCount == 1 && (sprites[sprite.children[0]].type & LEFT_EDGE) != 0)
            moveSpriteX(sprites[sprite.children[0]], sprite.startX - sprites[sprite.children[0]].startX);
    }

    private static void setDirection(Sprite sprite, int i)
    {
        if(sprite.onLadder && !sprite.onGround)
        {
            sprite.dirty = true;
            sprite.state = 2;
            if(sprite.animTarget == 4)
                sprite.animTarget = -1;
        }
        sprite.level = i;
        if(i < 0)
        {
            if(sprite.frame > -sprite.thresholdA)
            {
                sprite.frame -= 2400;
                if(sprite.frame < -sprite.thresholdA)
                    sprite.frame = -sprite.thresholdA;
            }
        } else
        {
            sprite.frame += 2400;
            if(sprite.frame > sprite.thresholdA)
                sprite.frame = sprite.thresholdA;
        }
        sprite.stunned = false;
        removeObject(sprite);
    }

    private static void jumpSprite(Sprite sprite, int i)
    {
        if(!sprite.onLadder)
            return;
        sprite.dirty = true;
        sprite.state = 2;
        if(sprite.animTarget == 4)
            sprite.animTarget = -1;
        sprite.timer += i >= 0 ? 2400 : -2400;
        if(i < 0)
            removeObject(sprite);
    }

    private static void setTarget(int i, int j)
    {
        cameraState = 2;
        armorTime = i;
        ammoMax = j;
        long distX = armorTime - targetX;
        long distY = ammoMax - targetY;
        long dist;
        if((dist = isqrt(distX * distX + distY * distY)) == 0L)
        {
            dirX = armorLevel = 0;
        } else
        {
            dirX = (int)(distX * 0x7530L / dist);
            armorLevel = (int)(distY * 0x7530L / dist);
        }
        if(dirX == 0)
            targetX = armorTime;
        if(armorLevel == 0)
            targetY = ammoMax;
    }

    private static void updateCamera()
    {
        comboBonus = targetX;
        dragToY = targetY;
        if (cameraState == 1) {
            // follow the player, leading ahead in the direction it faces
            if (sprites[0].level > 0 && sprites[0].frame > 0 || sprites[0].level < 0 && sprites[0].frame == 0) {
                accuracy += 600;
                if (accuracy > 3000) {
                    accuracy = 3000;
                }
            } else {
                accuracy -= 600;
                if (accuracy < -3000) {
                    accuracy = -3000;
                }
            }
            hitCount += accuracy;
            if (sprites[0].level > 0) {
                if (missCount < 1200) {
                    missCount = 1200;
                }
                missCount += 1200;
                if (missCount > 6000) {
                    missCount = 6000;
                }
                if (sprites[0].frame > 0) {
                    if (hitCount > lockTime) {
                        hitCount = lockTime;
                    }
                } else if (accuracy < 0 && hitCount < 0) {
                    hitCount = 0;
                }
            } else {
                if (missCount > -1200) {
                    missCount = -1200;
                }
                missCount -= 1200;
                if (missCount < -6000) {
                    missCount = -6000;
                }
                if (sprites[0].frame < 0) {
                    if (hitCount < -lockTime) {
                        hitCount = -lockTime;
                    }
                } else if (accuracy > 0 && hitCount > 0) {
                    hitCount = 0;
                }
            }
            lockCount += missCount;
            if (lockCount < -lockTime) {
                lockCount = -lockTime;
            }
            if (lockCount > lockTime) {
                lockCount = lockTime;
            }
            armorTime = sprites[0].startX + (lockCount + hitCount >> 1);
            ammoMax = sprites[0].startY - (sprites[0].height >> 1);
            targetX = armorTime;
            targetY = ammoMax;
            return;
        }
        if (cameraState == 2 || cameraState == 4) {
            // move towards the target without overshooting it
            targetX += dirX;
            targetY += armorLevel;
            if (dirX > 0 && targetX > armorTime) {
                targetX = armorTime;
            }
            if (dirX < 0 && targetX < armorTime) {
                targetX = armorTime;
            }
            if (armorLevel > 0 && targetY > ammoMax) {
                targetY = ammoMax;
            }
            if (armorLevel < 0 && targetY < ammoMax) {
                targetY = ammoMax;
            }
            if (targetX == armorTime && targetY == ammoMax) {
                if (cameraState == 4) {
                    stopSlotWith(4, frameSkip);
                    frameSkip = -1;
                    resumeScripts();
                }
                if (nextState >= 0) {
                    cameraState = nextState;
                    nextState = -1;
                } else {
                    cameraState = 3;
                }
                if (eventTimer != 0) {
                    pauseScripts(eventTimer);
                    eventTimer = 0;
                }
            }
        }
    }

    private static void focusCameraOnPlayer()
    {
        setTarget(sprites[0].startX, sprites[0].startY - (sprites[0].height >> 1));
        nextState = 1;
    }

    private static void drawGame()
    {
        // height of the cinematic bars at the top and bottom
        int barHeight = 0;
        if (dragging || smoothedTime - bounceOffset < 500) {
            barHeight = (smoothedTime - bounceOffset) * 40 / 500;
            if (!dragging) {
                barHeight = 40 - barHeight;
            } else if (barHeight > 40) {
                barHeight = 40;
            }
        }
        // weights for interpolating between the previous and the current tick
        int weight = (fadeLevel << 10) / 30;
        int prevWeight = 1024 - weight;
        int viewX = ((targetX * 28 >> 16) * weight + (comboBonus * 28 >> 16) * prevWeight >> 10) - 120;
        int viewY = ((targetY * 28 >> 16) * weight + (dragToY * 28 >> 16) * prevWeight >> 10) - 160;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < -barHeight) {
            viewY = -barHeight;
        }
        if (viewX + 240 > mapWidth * 28) {
            viewX = mapWidth * 28 - 240;
        }
        if (viewY + 320 > mapHeight * 28 + barHeight) {
            viewY = mapHeight * 28 - 320 + barHeight;
        }
        if (mapWidth * 28 < 240) {
            viewX = -(240 - mapWidth * 28) >> 1;
        }
        if (mapHeight * 28 < 320) {
            viewY = -(320 - mapHeight * 28) >> 1;
        }
        if (backgroundId >= 0) {
            short frameCount = pathTable[backgroundId >>> ACTION_INDEX_BITS][pathTable[backgroundId >>> ACTION_INDEX_BITS][(backgroundId & 0x7ff) + 1]];
            int frame;
            int nextFrame;
            int blend;
            if (frameCount > 1) {
                frame = smoothedTime / 1000 % frameCount;
                nextFrame = (frame + 1) % frameCount;
                blend = (smoothedTime % 1000 << 16) / 1000;
            } else {
                frame = 0;
                nextFrame = 0;
                blend = 65536;
            }
            drawSpriteFrame(backgroundId, frame, nextFrame, blend, -viewX, -viewY, 1024, 0);
        }
        for (int index = 0; index < doorCount; index++) {
            int propX = actorData[index * 6] * 28 - viewX;
            int propY = actorData[index * 6 + 1] * 28 - viewY;
            int frame = actorData[index * 6 + 3];
            int anim = actorData[index * 6 + 4];
            if (anim >= 0) {
                drawSpriteAt(anim, frame, propX, propY + 8, 1024, 0);
            }
        }
        for (int index = 0; index < pendingIndex; index++) {
            int decorX = childIndices[index * 5] * 28 - viewX;
            int decorY = childIndices[index * 5 + 1] * 28 - viewY;
            int frame = childIndices[index * 5 + 2];
            int anim = childIndices[index * 5 + 3];
            if (anim >= 0) {
                drawSpriteAt(anim, frame, decorX + 14, decorY + 14, 1024, 0);
            }
        }
        if (continues == 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFF0000);
            int collectedSum = 0;
            for (int marker = 1; marker <= 4; marker++) {
                int markerX = (spriteOrder[marker * 2] >> 16) * 28 - viewX;
                int markerY = (spriteOrder[marker * 2 + 1] >> 16) * 28 + 28 - viewY;
                int slot = levelOffsets[stage * 2] + marker;
                if (!autoPlay2) {
                    collectedSum += bitCounts[slot];
                    if (marker >= 4 && abilityFlags[6] == 0 || eventData[slot * 2 + 1] >= 0) {
                        if (marker >= 4 && eventData[slot * 2 + 1] < 0) {
                            // how many are still needed to open the last marker
                            markerX -= 19;
                            markerY -= 7;
                            drawFrame(61, markerX, markerY, 20, 0);
                            markerX += 19;
                            drawDigits(String.valueOf(coinTotal - collectedSum), markerX, markerY, false, false);
                        } else {
                            int pulse = smoothedTime / 100 % 6;
                            if (pulse > 2) {
                                pulse = 5 - pulse;
                            }
                            pulse += 58;
                            drawFrame(pulse, markerX, markerY, 3, 0);
                        }
                    } else if (eventData[slot * 2] == 0) {
                        drawSpriteAt(2, smoothedTime / 200 % 3, markerX, markerY, 1024, 0);
                    }
                } else if (eventData[slot * 2 + 1] >= 0) {
                    int pulse = smoothedTime / 100 % 6;
                    if (pulse > 2) {
                        pulse = 5 - pulse;
                    }
                    pulse += 58;
                    drawFrame(pulse, markerX, markerY, 3, 0);
                }
            }
        }
        drawEntities(viewX, viewY);
        drawAttachments(viewX, viewY);
        if (viewX < 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
            graphics.fillRect(0, 0, -viewX, 320);
            graphics.fillRect(240 + viewX, 0, -viewX, 320);
        }
        if (viewY < 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
            graphics.fillRect(0, 0, 240, -viewY);
            graphics.fillRect(0, 320 + viewY, 240, -viewY);
        }
        if (barHeight > 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        }
        if (continues == 0) {
            drawGoalPanel();
        } else if (barHeight <= 0) {
            // slide the HUD in after a cinematic
            int hudTop = 0;
            if (smoothedTime - bounceOffset < 1000) {
                hudTop = (smoothedTime - bounceOffset - 1000) * 22 / 500;
            }
            if (!isRaining) {
                drawHud(hudTop);
            }
        }
        int splashAge = gameTime - cameraX;
        if (splashAge >= 0 && splashAge < 300) {
            drawSpriteAt(6, splashAge * pathTable[0][pathTable[0][7]] / 300, goalX * 28 / 65536 - viewX, ((goalY - splashAge * 30) * 28 >> 16) - viewY, 1024, 0);
        }
        if (bossActive) {
            int screenX = (bossX * 28 >> 16) - viewX;
            int screenY = (bossY * 28 >> 16) - viewY;
            int bounce = smoothedTime % 400 - 200;
            drawFrame(65, screenX, screenY - 14 - (200 * 200 - bounce * bounce) * 28 / (200 * 200), 33, 0);
        }
        int playerAnim;
        if (sprites[0].active && abilityFlags[7] != 0 && (smoothedTime / 250 & 1) == 0 && (playerAnim = sprites[0].pathOffsetsX[sprites[0].state]) > 0) {
            // blinking arrows around the player for the directions set in gameVars[7]
            short offsetY = readTileValue(playerAnim);
            short offsetX = offsetY;
            int centerX = ((sprites[0].startX * 28 >> 16) * weight + (sprites[0].prevX * 28 >> 16) * prevWeight >> 10) - viewX;
            int centerY = ((sprites[0].startY * 28 >> 16) * weight + (sprites[0].prevY * 28 >> 16) * prevWeight >> 10) - viewY - (offsetY >> 1);
            if ((abilityFlags[7] & 2) != 0) {
                drawFrame(491, centerX, centerY - offsetY, 3, 0);
                drawFrame(484, centerX, centerY - offsetY, 3, 0);
            }
            if ((abilityFlags[7] & 8) != 0) {
                drawFrame(491, centerX - offsetX, centerY, 3, 6);
                drawFrame(486, centerX - offsetX, centerY, 3, 0);
            }
            if ((abilityFlags[7] & 0x20) != 0) {
                drawFrame(491, centerX + offsetX, centerY, 3, 1);
                drawFrame(487, centerX + offsetX, centerY, 3, 0);
            }
            if ((abilityFlags[7] & 0x80) != 0) {
                drawFrame(491, centerX, centerY + offsetY, 3, 5);
                drawFrame(489, centerX, centerY + offsetY, 3, 0);
            }
            if ((abilityFlags[7] & 0x10) != 0) {
                drawFrame(490, centerX, centerY - offsetY, 3, 0);
                drawFrame(488, centerX, centerY - offsetY, 3, 0);
            }
            int diagonalY = offsetY * 2 / 3;
            int diagonalX = offsetX * 2 / 3;
            if ((abilityFlags[7] & 1) != 0) {
                drawFrame(492, centerX - diagonalX, centerY - diagonalY, 3, 4);
                drawFrame(483, centerX - diagonalX, centerY - diagonalY, 3, 0);
            }
            if ((abilityFlags[7] & 4) != 0) {
                drawFrame(492, centerX + diagonalX, centerY - diagonalY, 3, 0);
                drawFrame(485, centerX + diagonalX, centerY - diagonalY, 3, 0);
            }
        }
        if (gameOver) {
            int boxHeight = frameCounter;
            int boxTop = (320 - boxHeight) / 3;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
            graphics.fillRect(7, boxTop - 7, 226, boxHeight + 14);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
            graphics.drawRect(7, boxTop - 7, 226, boxHeight + 14);
            drawLines(0, 14, boxTop, 0);
            drawSoftkeys(2, 3);
            return;
        }
        if (isRaining) {
            drawSoftkeys(27, debugFlag != 0 ? -1 : 38);
            return;
        }
        if (stage == 10) {
            if (isListOpen && (!dragging || barHeight >= 40)) {
                drawDialog(viewY);
            }
            drawSoftkeys(isListOpen ? 27 : -1, 6);
            return;
        }
        if (isListOpen && (!dragging || barHeight >= 40)) {
            drawDialog(viewY);
        } else {
            drawSoftkeys(-1, -1);
        }
        drawFrame(534, 238, 318, 40, 0);
    }

    private static void playAction(Sprite entity, int action)
    {
        if (entity.pathOffsetsX[action] < 0) {
            return;
        }
        entity.animTarget = action;
        entity.animStep = gameTime;
    }

    private static void drawAttachments(int viewX, int viewY)
    {
        for (int index = 0; index < freeCount; index++) {
            int screenX = (freeList[index * 4] * 28 >> 16) - viewX;
            int screenY = (freeList[index * 4 + 1] * 28 >> 16) - viewY;
            Sprite owner = sprites[freeList[index * 4 + 3]];
            int anim = owner.pathOffsetsX[8];
            if (anim >= 0) {
                drawSpriteAt(anim, gameTime / owner.pathOffsetsY[8] % pathTable[anim >>> 11][pathTable[anim >>> 11][(anim & 0x7ff) + 1]], screenX, screenY, 1024, 0);
            }
        }
    }

    private static void drawEntities(int viewX, int viewY)
    {
        int weight = dragging ? 1024 : (fadeLevel << 10) / 30;
        int prevWeight = 1024 - weight;
        for (int index = endSprite; index < endSprite + actorCount; index++) {
            Sprite entity = sprites[index];
            if (entity.active) {
                int screenX = ((entity.startX * 28 >> 16) * weight + (entity.prevX * 28 >> 16) * prevWeight >> 10) - viewX;
                int screenY = ((entity.startY * 28 >> 16) * weight + (entity.prevY * 28 >> 16) * prevWeight >> 10) - viewY;
                int spriteWidth = entity.width * 28 >> 16;
                int spriteHeight = entity.height * 28 >> 16;
                if (entity.radius >= 0) {
                    drawSpriteAt(entity.radius, 0, screenX - (spriteWidth >> 1), screenY - spriteHeight, 1024, 0);
                }
            }
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite entity = sprites[drawOrder[index]];
            if (entity.active && entity.type != 4325380 || entity.type == 2621447 || entity.type == 1376258) {
                int screenX = ((entity.startX * 28 >> 16) * weight + (entity.prevX * 28 >> 16) * prevWeight >> 10) - viewX;
                int screenY = ((entity.startY * 28 >> 16) * weight + (entity.prevY * 28 >> 16) * prevWeight >> 10) - viewY;
                int spriteHeight = entity.height * 28 >> 16;
                int halfHeight = spriteHeight >> 1;
                switch (entity.type) {
                    case 1376257:
                        // blink for a while after respawning
                        if (!gameOver && gameTime - cameraY2 < 3000 && (gameTime / 50 & 1) == 0) {
                            continue;
                        }
                        break;
                    case 1376258:
                        break;
                    case 1376259:
                        if (entity.radius >= 0) {
                            drawSpriteAt(entity.radius, 0, screenX, screenY + 4, 1024, 0);
                        }
                        continue;
                    case 2621445:
                        if (entity.radius >= 0) {
                            drawSpriteAt(entity.radius, 0, screenX, screenY - halfHeight, 1024, 0);
                        }
                        continue;
                    case 2621446:
                        if (entity.radius >= 0) {
                            drawSpriteAt(entity.radius, 0, screenX, screenY - halfHeight, 1024, 0);
                        }
                        continue;
                    case 2621447:
                        if (entity.active) {
                            drawFrame(61, screenX, screenY - halfHeight, 3, 0);
                            continue;
                        }
                        // rises and spins after being picked up
                        if (gameTime - entity.animStep < 1250) {
                            drawFrame(61, screenX, screenY - halfHeight - (gameTime - entity.animStep) * spriteHeight * 2 / 250, 3, (gameTime - entity.animStep) / 100 & 3);
                        }
                        continue;
                    default:
                        continue;
                }
                if (entity.active || entity.animTarget == 7) {
                    int transform = entity.level < 0 ? 4 : 0;
                    int bob = 0;
                    if (entity.onGround && entity.frame != 0 && !entity.collided) {
                        bob = -(entity.walkPhase / 29000 & 1);
                    }
                    int offsetY = bob;
                    int frame = 0;
                    int anim = -1;
                    if (entity.animTarget >= 0 && entity.animStep != gameTime) {
                        anim = entity.pathOffsetsX[entity.animTarget];
                        frame = pathTable[anim >>> 11][pathTable[anim >>> 11][(anim & 0x7ff) + 1]] * (gameTime - entity.animStep) / entity.pathOffsetsY[entity.animTarget];
                        if (frame >= pathTable[anim >>> 11][pathTable[anim >>> 11][(anim & 0x7ff) + 1]]) {
                            if (entity.animTarget == 7) {
                                continue;
                            }
                            anim = -1;
                            entity.animTarget = -1;
                        }
                    }
                    if (anim < 0) {
                        anim = entity.pathOffsetsX[entity.state];
                        if (anim >= 0) {
                            if (entity.state == 1) {
                                frame = gameTime / entity.pathOffsetsY[1] % pathTable[anim >>> 11][pathTable[anim >>> 11][(anim & 0x7ff) + 1]];
                            } else {
                                int stateFrame = 0;
                                if (entity.mode == 11 || entity.animating || entity.onGround && entity.frame != 0 && !entity.collided) {
                                    stateFrame = entity.walkPhase / entity.pathOffsetsY[entity.state] % pathTable[anim >>> 11][pathTable[anim >>> 11][(anim & 0x7ff) + 1]];
                                }
                                frame = stateFrame;
                            }
                        }
                    }
                    if (anim >= 0) {
                        drawSpriteAt(anim, frame, screenX, screenY + 4 + offsetY, 1024, transform);
                        spriteHeight = readTileValue(anim);
                    }
                    if (entity.index == 0 && !gameOver && actionState != 0 && (continues != 0 || actionIndex != 5)) {
                        drawFrame(490, screenX, screenY - spriteHeight * 3 / 2, 3, 0);
                        drawFrame(488, screenX, screenY - spriteHeight * 3 / 2, 3, 0);
                    }
                    if (entity.type == 1376258 && entity.alertState > 0 && gameTime - entity.alertStateTime < 3000) {
                        int emoteX = screenX;
                        int emoteY = screenY - spriteHeight - 3;
                        if (entity.alertState == 1) {
                            drawFrame(497, emoteX, emoteY, 33, 0);
                        } else {
                            drawFrame(498, emoteX, emoteY, 33, 0);
                        }
                    }
                }
            }
        }
    }

    private static void drawHud(int top)
    {
        if (stage >= 10) {
            return;
        }
        top += 2;
        int slotX = 159;
        for (int slot = 0; slot < hudCount; slot++) {
            int drawX = slotX;
            int drawY = top;
            int flyAge = gameTime - flashStart;
            // a newly gained item flies into its slot
            if (slot == bonusScore && flyAge < 400) {
                drawX += (cameraTargetX - drawX) * (400 - flyAge) / 400;
                drawY += (cameraTargetY - drawY) * (400 - flyAge) / 400;
            }
            if (actorStates[slot * 2] == 1 && actorStates[slot * 2 + 1] >= 0) {
                drawSpriteAt(actorStates[slot * 2 + 1], 0, drawX, drawY, 24, 0);
                slotX -= readShortAt(actorStates[slot * 2 + 1]) + 2;
            }
        }
        if (!autoPlay2 && continues < 4) {
            drawFrame(61, 17, top - 1, 24, 0);
            int extraDigits = 0;
            if (animFrame2 > 9) {
                extraDigits = 1;
            }
            int digits = extraDigits + 1;
            int countX = 20 + 13 * digits;
            drawNumber(abilityFlags[4], 0, countX, top);
            drawFrame(44, countX + 14 - 1, top, 24, 0);
            drawNumber(animFrame2, 0, countX + 13 * (digits + 1), top);
        }
        if (autoPlay2) {
            int remaining = bulletSpeed[homeY[continues] + 1] - deadline / 1000;
            if (remaining < 0) {
                remaining = 0;
            }
            int minutes = remaining / 60 % 10;
            int seconds = remaining % 60;
            drawFrame(62, 184, top - 1, 24, 0);
            drawNumber(minutes, 0, 199, top);
            drawFrame(45, 212, top, 24, 0);
            drawNumber(seconds, 2, 238, top);
        }
        int inventoryX = 88;
        for (int slot = 0; slot < 4 && placements[slot] != -1; slot++) {
            Sprite item = sprites[itemEnd + (placements[slot] & 0xff)];
            int drawX = inventoryX;
            int drawY = top;
            int flyAge = gameTime - dialogLine;
            if (slot == altFocusSpriteId && flyAge < 400) {
                drawX += (altCameraTargetX - drawX) * (400 - flyAge) / 400;
                drawY += (altCameraTargetY - drawY) * (400 - flyAge) / 400;
            }
            if (item.radius >= 0) {
                drawSpriteAt(item.radius, 0, drawX, drawY, 20, 0);
                inventoryX += readShortAt(item.radius) + 2;
            }
        }
        for (int life = 0; life < checkCountdown - 1; life++) {
            drawFrame(482, 2 + life * 20, 320 - top, 36, 0);
        }
    }

    /** Outline colour used by the text renderer. */
    /** Current time in milliseconds. */
    /** Milliseconds elapsed since the previous frame. */
    /** Number of laid-out text lines. */
    /** Height in pixels of the laid-out text. */

    private static void drawDialog(int menuScroll) {
        if (viewHeight / 3 > 0) {
            fadeTimer = viewHeight / 3 * listIndex / fadeTarget;
        }
        int height;
        if ((height = frameCounter + 14) > 256) {
            height = 256;
        }
        int top = menuScroll >= mapHeight * 28 - 480 ? 27 : 302 - height;
        if (activeSprite >= 0) {
            drawBox(7, top, 226, height, sprites[activeSprite].bounds6[0], sprites[activeSprite].bounds6[1], false);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(sprites[activeSprite].bounds6[2] | 0xff000000);
        } else {
            drawBox(7, top, 226, height, 13673590, 7293478, true);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        }
        setClipRect(8, top + 1, 224, height - 2);
        fontStyle = 0;
        drawLines(1024, 13, top + 7, listIndex < viewWidth ? listIndex : viewWidth - 1);
        setClipRect(0, 0, 240, 320);
        drawSoftkeys(27, -1);
        boolean canScrollUp = false;
        if (listIndex > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (listIndex < fadeTarget - 1) {
            canScrollDown = true;
        }
        drawVerticalArrows(canScrollUp, canScrollDown);
    }

    /** Draws a number right-aligned at x, padded to at least minDigits digits. */
    private static void drawNumber(int value, int minDigits, int x, int y) {
        int digits = 0;
        do {
            drawFrame(34 + value % 10, x, y, 24, 0);
            x -= 13;
            value /= 10;
            digits++;
        } while (value > 0 || digits < minDigits);
    }

    private static void openDialog(boolean withOptions, int speakerIndex, int textId, int option1, int option2,
            int option3) {
        StringBuffer buffer = new StringBuffer();
        GameScreen.activeSprite = speakerIndex;
        screenFlash = speakerIndex >= 0 ? sprites[speakerIndex].pathOffsetsX[1] : -1;
        if (screenFlash >= 0) {
            buffer.append('\u0014');
            buffer.append('\u001c');
            buffer.append(1);
            buffer.append(':');
        } else {
            buffer.append('\u0016');
        }
        if (textId >= 0) {
            buffer.append(strings[textId]);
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
                            s = strings[option1];
                        }
                        break;
                    case 2:
                        if (option2 >= 0) {
                            s = strings[option2];
                        }
                        break;
                    case 3:
                        if (option3 >= 0) {
                            s = strings[option3];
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
        isListOpen = true;
        listIndex = 0;
        lastRow = 0;
        listSpacing = 242;
        fadeTarget = viewWidth > viewHeight / 3 ? viewWidth : viewHeight / 3;
        dialogOpen = withOptions;
        fadeTimer = 0;
    }

    /** Slides the goal panel in and out and draws the selected goal's progress. */
    private static void drawGoalPanel() {
        int age;
        if ((age = smoothedTime - bgSpeed) > 500) {
            age = 500;
        }
        if (actionState == 3 && actionIndex > 0) {
            if (!bgLoop) {
                activeSlot = actionIndex - 1;
                bgSpeed = smoothedTime - (500 - age);
                bgLoop = true;
            }
        } else if (bgLoop) {
            bgLoop = false;
            bgSpeed = smoothedTime - (500 - age);
        }
        if (activeSlot == 4 && abilityFlags[6] != 0) {
            return;
        }
        int progress = smoothedTime - bgSpeed;
        if (!bgLoop) {
            if (progress > 500) {
                return;
            }
            progress = 500 - progress;
        }
        int goal;
        int status = goalStatus(goal = activeSlot);
        byte count = bitCounts[levelOffsets[stage * 2] + goal + 1];
        int required = bulletSpeed[homeY[goal + 1] + 2];
        int time = bulletSpeed[homeY[goal + 1] + 1] - eventData[(levelOffsets[stage * 2] + goal + 1) * 2 + 1];
        int extraHeight = goal == 4 ? 33 : 0;
        if (progress > 500) {
            progress = 500;
        }
        int y = (55 + extraHeight) * progress / 500 - (51 + extraHeight);
        drawFrame(4, y, 236, 51 + extraHeight + y);
        if (goal == 4 && !autoPlay2) {
            if (lastTick != 5) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append('\u0014');
                buffer.append('\u001c');
                buffer.append("1:");
                buffer.append('\u0016');
                buffer.append(replacePlaceholder(strings[319], strings[320], 1));
                layoutText(5, 0, buffer.toString(), 224, 51 + extraHeight, true, false);
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
            drawLines(0, 8, y + 4, 0);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor((status == 0 ? 16777215 : 16776960) | 0xff000000);
        fontStyle = 0;
        y += 4;
        drawText(1024, strings[60 + goal], 120, y, 17);
        y += 20;
        if (!autoPlay2) {
            if (status == 0) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
                drawText(0, strings[311], 120, y, 17);
            } else if (goal != 3) {
                String s = new StringBuffer().append(count).append('/').append(required).toString();
                int x = (240 - (digitStringWidth(s) + 15 + 5)) / 2;
                drawFrame(61, x, y, 20, 0);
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
                drawText(0, strings[313], 120, y, 17);
            }
            return;
        }
        if (status == 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-6156781);
            drawText(0, strings[318], 120, y, 17);
            return;
        }
        String s = new StringBuffer().append(time / 60).append(':').append(time % 60 < 10 ? "0" : "").append(time % 60)
                .toString();
        int x = (240 - (digitStringWidth(s) + 18 + 4)) / 2;
        drawFrame(62, x, y, 20, 0);
        x += 22;
        drawDigits(s, x, y, true, false);
    }

    /** Returns 0 when not attempted, 1 when in progress, 2 when the count is reached, 3 when fully completed. */
    private static int goalStatus(int goal) {
        int best = eventData[(levelOffsets[stage * 2] + goal + 1) * 2 + 1];
        int limit = bulletSpeed[homeY[goal + 1] + 1];
        byte count = bitCounts[levelOffsets[stage * 2] + goal + 1];
        int required = bulletSpeed[homeY[goal + 1] + 2];
        if (best < 0 && (count == 0 || autoPlay2)) {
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
        setClipRect(left, top, right - left, bottom - top);
        for (int rowY = top; rowY < bottom; rowY += 42) {
            for (int tileX = left + 20; tileX < right - 20; tileX += 20) {
                drawFrame(7, tileX, rowY, 20, 0);
            }
            drawFrame(6, left, rowY, 20, 0);
            drawFrame(6, right, rowY, 24, 4);
        }
        setClipRect(0, 0, 240, 320);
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
                    drawFrame(44 + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
                case ':':
                    drawFrame(45 + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
                default:
                    drawFrame(-14 + ch + glyphOffset, x, y, 20, 0);
                    x += 13;
                    break;
            }
        }
    }

    private static void drawResultPanel() {
        int count = abilityFlags[4];
        int target = animFrame2;
        int remaining = bulletSpeed[homeY[continues] + 1] - deadline / 1000;
        int limit = bulletSpeed[homeY[continues] + 1];
        int offset = 0;
        if (bestRank >= 0) {
            offset = bestRank;
        }
        int allowed = limit - offset;
        boolean notFailed = !allTargetsOn;
        boolean reached = false;
        if (count == target) {
            reached = true;
        }
        boolean targetReached = reached;
        int age;
        if ((age = scrollX - selectedSlot) < 0) {
            return;
        }
        age -= 250;
        if (age < 0) {
            age = 0;
        }
        boolean inTime = false;
        if (remaining > allowed || bestRank < 0 && remaining > 0) {
            inTime = true;
        }
        boolean withinTime = inTime;
        int rows;
        if (!isReplay && targetReached && notFailed && !autoPlay || isReplay && withinTime) {
            rows = 3;
        } else {
            int extraRow = 0;
            if (isReplay || continues != 4) {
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
        fontStyle = 0;
        y += 7;
        if (autoPlay) {
            if (age >= 500) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                fontStyle = 16777215;
                drawPrompt(316, y);
            }
        } else {
            String s = new StringBuffer().append(strings[315]).toString();
            int width = stringWidthOf(1024, s);
            if (age < 500) {
                // Reveal the title letter by letter, the newest letter bouncing in.
                int shown = age * s.length() / 500;
                int phase = age % (500 / s.length()) * 10 / (500 / s.length()) - 5;
                int bounce = 5 - phase * phase / 5;
                String prefix = s.substring(0, shown <= s.length() ? shown : s.length());
                int prefixWidth = stringWidthOf(1024, prefix);
                drawText(1024, prefix, 120 - width / 2, y, 20);
                if (shown < s.length()) {
                    drawText(1024, s.substring(shown, shown + 1), 120 - width / 2 + prefixWidth, y - bounce, 20);
                }
            } else {
                drawText(1024, s, 120 - width / 2, y, 20);
            }
        }
        y += 25;
        if (age >= 1000) {
            if (isReplay) {
                String s = new StringBuffer().append(remaining / 60).append(':').append(remaining % 60 < 10 ? "0" : "")
                        .append(remaining % 60).append('/').append(allowed / 60).append(':')
                        .append(allowed % 60 < 10 ? "0" : "").append(allowed % 60).toString();
                int x = (240 - (digitStringWidth(s) + 18 + 4)) / 2;
                drawFrame(62, x, y, 20, 0);
                x += 22;
                drawDigits(s, x, y, withinTime, true);
            } else if (continues < 4) {
                String s = new StringBuffer().append(count).append('/').append(target).toString();
                int x = (240 - (digitStringWidth(s) + 15 + 4)) / 2;
                drawFrame(61, x, y, 20, 0);
                x += 19;
                drawDigits(s, x, y + 2, targetReached, false);
            }
        }
        if (!isReplay && targetReached && notFailed && !autoPlay || isReplay && withinTime) {
            y += 25;
            if (age >= 1500) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                fontStyle = 16777215;
                drawPrompt((isReplay ? 1 : 0) + 316, y);
                if (age - scrollY < 1500) {
                    lastTouchX = (isReplay ? 1 : 0) + 22;
                }
            }
        }
    }

    /** Draws a centred text line between two animated marker sprites. */
    private static void drawPrompt(int textId, int y) {
        String s = new StringBuffer().append(strings[textId]).toString();
        int width = stringWidthOf(1024, s);
        int x = (240 - (width + 54)) / 2;
        int frame;
        if ((frame = smoothedTime / 100 % 6) > 2) {
            frame = 5 - frame;
        }
        frame += 58;
        drawFrame(frame, x, y, 20, 0);
        x += 26;
        drawText(1024, s, x, y + 3, 20);
        drawFrame(frame, x + (width + 5), y, 20, 0);
    }

    /** Returns the size of a dialog item packed as width << 16 | height. */
    private static int dialogItemSize(int type, int item) {
        switch (type) {
            case 1:
                if (item == 1) {
                    if (screenFlash >= 0) {
                        return readShortAt(screenFlash) + 7 << 16 | readTileValue(screenFlash);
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
                    if (screenFlash >= 0) {
                        drawSpriteAt(screenFlash,
                                smoothedTime / 500 % pathTable[screenFlash >>> 11][pathTable[screenFlash >>> 11][(screenFlash & 0x7ff) + 1]],
                                x + 3, y + 3, 20, 0);
                    }
                } else if (item == 4) {
                    drawFrame(61, x, y, 20, 0);
                } else {
                    DirectUtils.getDirectGraphics(graphics)
                            .setARGBColor(sprites[activeSprite].bounds6[0] >> 1 & 0x7f7f7f | 0xff000000);
                    graphics.drawLine(x, y, x + 240 - 28, y);
                }
                return;
            case 5:
                {
                    if (item == 1) {
                        drawFrame(475, x, y, 20, 0);
                        return;
                    }
                    int collected = 0;
                    for (int goal = 1; goal <= 4; goal++) {
                        collected += bitCounts[levelOffsets[stage * 2] + goal];
                    }
                    drawFrame(61, x, y, 20, 0);
                    x += 17;
                    drawDigits(new StringBuffer().append(coinTotal - collected).toString(), x, y + 2, false, false);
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
        fontStyle = 0;
        if (type == 1 && activeSprite >= 0) {
            switch (item) {
                case 1:
                    return sprites[activeSprite].bounds6[3];
                case 2:
                    return sprites[activeSprite].bounds6[4];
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
        if (item - 11 == fadeTimer) {
            return 16776960;
        }
        return 16777215;
    }

    private static void initScripts() {
        layerX = new int[512];
        abilityFlags = new int[64];
        layerFrame = new int[24];
        bytecode = null;
        initBombX();
    }

    private static void loadLevelScript(int level, int part) {
        if (bytecode != null) {
            bytecode = null;
        }
        bytecode = readShortChunk(cellCache[195 + (levelChunkIndex(level) + 1 + part * 2 + 1) * 3],
                cellCache[195 + ((levelChunkIndex(level) + 1 + part * 2 + 1) * 3 + 1)],
                cellCache[195 + ((levelChunkIndex(level) + 1 + part * 2 + 1) * 3 + 2)], null);
        for (int index = 11; index < abilityFlags.length; index++) {
            abilityFlags[index] = 0;
        }
        for (int index = 0; index < layerFrame.length; index++) {
            layerFrame[index] = 0;
        }
        layerCount = 0;
        for (int index = 0; index < bombX.length; index++) {
            bombX[index] = 0;
        }
    }

    /** Returns the first of the 8 script slots not in use, or -1. */
    private static int findFreeScriptSlot() {
        for (int slot = 0; slot < 8; slot++) {
            if (layerFrame[slot * 3] == 0) {
                return slot;
            }
        }
        return -1;
    }

    private static void startScript(int script, int flag, int arg0, int arg1, int arg2) {
        int slot;
        if ((slot = findFreeScriptSlot()) >= 0) {
            int pos = slot * 64;
            layerX[pos++] = flag;
            layerX[pos++] = arg0;
            layerX[pos++] = arg1;
            layerX[pos++] = arg2;
            layerFrame[slot * 3] = 1;
            runBytecode(script, pos, slot * 64, (slot + 1) * 64 - 1, slot);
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
        if (layerFrame[slot * 3] > 0 && layerFrame[slot * 3 + 1] < gameTime && layerFrame[slot * 3 + 1] > 0) {
            int pos = layerFrame[slot * 3];
            int pushResult = layerX[--pos];
            int end = layerX[--pos];
            int start = layerX[--pos];
            int script = layerX[--pos];
            if (pushResult != 0) {
                layerX[pos++] = layerFrame[slot * 3 + 2];
            }
            runBytecode(script, pos, start, end, slot);
        }
    }

    /** Marks the scripts whose bits are set in the mask as waiting, storing the given value for them. */
    private static void pauseScripts(int mask, int value) {
        for (int slot = 0; slot < 8; slot++) {
            if ((mask & 1) == 1 && layerFrame[slot * 3 + 1] == 0) {
                layerFrame[slot * 3 + 1] = 1;
                layerFrame[slot * 3 + 2] = value;
            }
            mask >>= 1;
        }
    }

    private static void pauseScripts(int mask) {
        pauseScripts(mask, 0);
    }

    private static void setControlsEnabled(boolean enabled) {
        dragging = !enabled;
    }

    private static void resetScreen() {
    }

    // Runs one script thread until it ends or suspends itself (wait, dialog, camera, move).
    // Each thread owns 64 stack slots; the return stack grows down from the top of that block.
    private static int runBytecode(int pc, int sp, int base, int rsp, int layer) {
        boolean running = true;
        boolean suspend = false;
        int wake = 0;
        while (true) {
            if (!running) {
                layerCount = layerX[--sp];
                return layerCount;
            }
            short op;
            switch (op = bytecode[pc++]) {
                case 1:
                    layerX[sp++] = bytecode[pc++];
                    continue;
                case 2:
                    layerX[sp++] = abilityFlags[bytecode[pc++]];
                    continue;
                case 3:
                    layerX[sp++] = layerX[base + bytecode[pc++]];
                    continue;
                case 4:
                    abilityFlags[bytecode[pc++]] = layerX[--sp];
                    continue;
                case 5:
                    layerX[base + bytecode[pc++]] = layerX[--sp];
                    continue;
                case 6:
                    pc += bytecode[pc];
                    continue;
                case 7:
                    pc += layerX[--sp] == 0 ? bytecode[pc] : 1;
                    continue;
                case 8:
                    pc += layerX[--sp] != 0 ? bytecode[pc] : 1;
                    continue;
                case 9:
                    sp--;
                    layerX[sp - 1] += layerX[sp];
                    continue;
                case 10:
                    sp--;
                    layerX[sp - 1] -= layerX[sp];
                    continue;
                case 11:
                    sp--;
                    layerX[sp - 1] *= layerX[sp];
                    continue;
                case 12:
                    sp--;
                    layerX[sp - 1] /= layerX[sp];
                    continue;
                case 13:
                    layerX[sp - 1] = -layerX[sp - 1];
                    continue;
                case 15:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] != layerX[sp] ? 0 : 1;
                    continue;
                case 16:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] != layerX[sp] ? 1 : 0;
                    continue;
                case 17:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] < layerX[sp] ? 1 : 0;
                    continue;
                case 18:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] <= layerX[sp] ? 1 : 0;
                    continue;
                case 19:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] >= layerX[sp] ? 1 : 0;
                    continue;
                case 20:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] > layerX[sp] ? 1 : 0;
                    continue;
                case 21:
                    layerX[rsp--] = pc + 1;
                    layerX[rsp--] = base;
                    pc += bytecode[pc];
                    continue;
                case 22:
                case 58:
                case 65:
                    {
                        int result;
                        if (op == 22) {
                            result = layerX[sp - 1];
                        } else {
                            result = 0;
                            if (op == 65) {
                                result = 1;
                            }
                        }
                        sp = base;
                        layerX[sp++] = result;
                        if (rsp < (layer + 1) * 64 - 1) {
                            base = layerX[++rsp];
                            pc = layerX[++rsp];
                            continue;
                        }
                        layerFrame[layer * 3] = 0;
                        running = false;
                        continue;
                    }
                case 23:
                    base = sp - bytecode[pc++];
                    sp += bytecode[pc++];
                    continue;
                case 24:
                    sp--;
                    layerX[sp - 1] %= layerX[sp];
                    continue;
                case 26:
                    layerX[sp - 1] = layerX[sp - 1] == 0 ? 1 : 0;
                    continue;
                case 27:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] != 0 && layerX[sp] != 0 ? 1 : 0;
                    continue;
                case 28:
                    sp--;
                    layerX[sp - 1] = layerX[sp - 1] != 0 || layerX[sp] != 0 ? 1 : 0;
                    continue;
                case 29:
                    layerX[base + bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    continue;
                case 30:
                    abilityFlags[bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    continue;
                case 31:
                    abilityFlags[bytecode[pc + 1]] = abilityFlags[bytecode[pc]];
                    pc += 2;
                    continue;
                case 32:
                    layerX[base + bytecode[pc + 1]] = abilityFlags[bytecode[pc]];
                    pc += 2;
                    continue;
                case 33:
                    abilityFlags[bytecode[pc + 1]] = layerX[base + bytecode[pc]];
                    pc += 2;
                    continue;
                case 34:
                    layerX[base + bytecode[pc + 1]] = layerX[base + bytecode[pc]];
                    pc += 2;
                    continue;
                case 35:
                    abilityFlags[bytecode[pc++]]++;
                    continue;
                case 36:
                    abilityFlags[bytecode[pc++]]--;
                    continue;
                case 37:
                    layerX[base + bytecode[pc++]]++;
                    continue;
                case 38:
                    layerX[base + bytecode[pc++]]--;
                    continue;
                case 39:
                    sp--;
                    continue;
                case 40:
                    layerX[sp - 1] = abilityFlags[bytecode[pc++] + layerX[sp - 1]];
                    continue;
                case 41:
                    layerX[sp - 1] = layerX[base + bytecode[pc++] + layerX[sp - 1]];
                    continue;
                case 42:
                    abilityFlags[bytecode[pc++] + layerX[sp - 1]] = layerX[sp - 2];
                    sp -= 2;
                    continue;
                case 43:
                    layerX[base + bytecode[pc++] + layerX[sp - 1]] = layerX[sp - 2];
                    sp -= 2;
                    continue;
                case 44:
                    layerX[sp++] = bytecode[pc] << 16 | bytecode[pc + 1] & 0xffff;
                    pc += 2;
                    continue;
                case 46:
                    sp -= 2;
                    pc += layerX[sp] == layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 47:
                    sp -= 2;
                    pc += layerX[sp] != layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 48:
                    sp -= 2;
                    pc += layerX[sp] < layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 49:
                    sp -= 2;
                    pc += layerX[sp] <= layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 50:
                    sp -= 2;
                    pc += layerX[sp] >= layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 51:
                    sp -= 2;
                    pc += layerX[sp] > layerX[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 52:
                    layerX[sp++] = 0;
                    continue;
                case 53:
                    layerX[sp++] = 1;
                    continue;
                case 54:
                    layerX[base + bytecode[pc++]] = 0;
                    continue;
                case 55:
                    abilityFlags[bytecode[pc++]] = 0;
                    continue;
                case 56:
                    layerX[base + bytecode[pc++]] = 1;
                    continue;
                case 57:
                    abilityFlags[bytecode[pc++]] = 1;
                    continue;
                case 59:
                    layerX[sp++] = base + bytecode[pc++];
                    continue;
                case 60:
                    sp--;
                    layerX[sp - 1] |= layerX[sp];
                    continue;
                case 61:
                    sp--;
                    layerX[sp - 1] &= layerX[sp];
                    continue;
                case 62:
                    sp--;
                    layerX[sp - 1] ^= layerX[sp];
                    continue;
                case 63:
                    sp--;
                    layerX[sp - 1] <<= layerX[sp];
                    continue;
                case 64:
                    sp--;
                    layerX[sp - 1] >>= layerX[sp];
                    continue;
                case 66:
                    base = sp - bytecode[pc++];
                    continue;
                case 67:
                    {
                        int count = layerX[--sp];
                        int dest = layerX[--sp];
                        int src = bytecode[pc++];
                        for (int n = 0; n < count; n++) {
                            abilityFlags[dest++] = bytecode[src++];
                        }
                        continue;
                    }
                case 68:
                    {
                        int count = layerX[--sp];
                        int dest = base + layerX[--sp];
                        int src = bytecode[pc++];
                        for (int n = 0; n < count; n++) {
                            layerX[dest++] = bytecode[src++];
                        }
                        continue;
                    }
                case 69:
                    layerX[base + bytecode[pc++]] = layerX[sp - 1];
                    continue;
                case 70:
                    layerX[sp] = layerX[sp - 1];
                    sp++;
                    continue;
                default:
                    {
                        // Native calls: the low byte selects the function.
                        int call;
                        switch (call = op & 0xff) {
                            case 0:
                                {
                                    int thread;
                                    if ((thread = findFreeScriptSlot()) >= 0) {
                                        int slot = thread * 64;
                                        layerX[slot++] = layerX[sp - 1];
                                        layerX[slot++] = thread * 64;
                                        layerX[slot++] = (thread + 1) * 64 - 1;
                                        layerX[slot++] = 0;
                                        layerFrame[thread * 3] = slot;
                                        layerFrame[thread * 3 + 1] = 1;
                                        layerX[sp - 1] = thread;
                                        break;
                                    }
                                    layerX[sp - 1] = -1;
                                    break;
                                }
                            case 1:
                                layerFrame[layerX[sp - 1] * 3 + 1] = 1;
                                break;
                            case 2:
                                if (isSelectionConfirmed()) {
                                    wake = gameTime;
                                } else {
                                    wake = gameTime + layerX[sp - 1];
                                }
                                suspend = true;
                                break;
                            case 3:
                                {
                                    int index = resolveSlot(layerX[sp - 3]);
                                    sprites[index].startX = layerX[sp - 2] * 65536 + 32768;
                                    sprites[index].startY = layerX[sp - 1] * 65536 + 32768;
                                    sp -= 2;
                                    break;
                                }
                            case 4:
                                {
                                    int index = resolveSlot(layerX[sp - 3]);
                                    sprites[index].frame = layerX[sp - 2];
                                    sprites[index].timer = layerX[sp - 1];
                                    if (sprites[index].frame != 0) {
                                        sprites[index].level = sprites[index].frame < 0 ? -1 : 1;
                                    }
                                    sp -= 2;
                                    break;
                                }
                            case 5:
                                {
                                    int index = resolveSlot(layerX[sp - 2]);
                                    sprites[index].mode = layerX[sp - 1];
                                    sp--;
                                    break;
                                }
                            case 6:
                                if (layerX[sp - 2] >> 8 == 6) {
                                    for (int k = bossSpriteEnd; k <= offsetGroupC; k++) {
                                        if (sprites[k].group == (layerX[sp - 2] & 0xff)) {
                                            Sprite sprite = sprites[k];
                                            sprite.active = layerX[sp - 1] != 0;
                                            relocate(sprites[k]);
                                            removeObject(sprites[k]);
                                        }
                                    }
                                } else if (layerX[sp - 2] >> 8 == 3) {
                                    for (int k = itemEnd; k <= enemySpriteStart; k++) {
                                        if (sprites[k].group == (layerX[sp - 2] & 0xff)) {
                                            Sprite sprite = sprites[k];
                                            sprite.active = layerX[sp - 1] != 0;
                                            relocate(sprites[k]);
                                            removeObject(sprites[k]);
                                        }
                                    }
                                } else {
                                    int index = resolveSlot(layerX[sp - 2]);
                                    Sprite sprite = sprites[index];
                                    sprite.active = layerX[sp - 1] != 0;
                                    relocate(sprites[index]);
                                    removeObject(sprites[index]);
                                }
                                sp--;
                                break;
                            case 7:
                                bombX[layerX[sp - 2]] = (short) layerX[sp - 1];
                                sp--;
                                break;
                            case 8:
                                if (layerX[sp - 2] == 2) {
                                    keyLeft = (short) layerX[sp - 1];
                                } else {
                                    bombCooldown = (short) layerX[sp - 1];
                                }
                                sp--;
                                break;
                            case 9:
                                if (layerX[sp - 2] == 2) {
                                    dragX = (short) layerX[sp - 1];
                                } else {
                                    dragY = (short) layerX[sp - 1];
                                }
                                sp--;
                                break;
                            case 10:
                                {
                                    int id = layerX[sp - 1];
                                    if (actorData[id * 6 + 3] == 2) {
                                        actorData[id * 6 + 3] = 1;
                                    }
                                    setGateState(layerX[sp - 1], false, false);
                                    break;
                                }
                            case 11:
                                setGateState(layerX[sp - 1], true, false);
                                break;
                            case 12:
                                layerX[sp - 1] = actorData[layerX[sp - 1] * 6 + 3] > 0 ? 1 : 0;
                                break;
                            case 13:
                                {
                                    int id = layerX[sp - 2];
                                    setObjectState(id, layerX[sp - 1] != 0);
                                    sp--;
                                    break;
                                }
                            case 14:
                                layerX[sp - 1] = depthValues[layerX[sp - 1] * 5 + 2] & 1;
                                break;
                            case 15:
                                layerX[sp - 1] = childIndices[layerX[sp - 1] * 5 + 2];
                                break;
                            case 16:
                                setSpriteType(sprites[endSprite + (layerX[sp - 2] & 0xff)], layerX[sp - 1]);
                                sp--;
                                break;
                            case 17:
                                {
                                    Sprite sprite = sprites[endSprite + (layerX[sp - 3] & 0xff)];
                                    setSpriteType(sprite, 8);
                                    sprite.x = layerX[sp - 2];
                                    sprite.y = layerX[sp - 1];
                                    sprite.waitMask |= 1 << layer;
                                    sp += 2;
                                    suspend = true;
                                    break;
                                }
                            case 18:
                                cooldowns[layerX[sp - 2]] = (short) layerX[sp - 1];
                                sp--;
                                break;
                            case 19:
                                childIndices[layerX[sp - 1] * 5 + 2] = 1;
                                break;
                            case 20:
                                childIndices[layerX[sp - 1] * 5 + 2] = 0;
                                break;
                            case 21:
                                childIndices[layerX[sp - 2] * 5 + 4] = layerX[sp - 1];
                                sp--;
                                break;
                            case 22:
                                actorData[layerX[sp - 2] * 6 + 5] = layerX[sp - 1];
                                sp--;
                                break;
                            case 23:
                                depthValues[layerX[sp - 2] * 5 + 4] = layerX[sp - 1];
                                sp--;
                                break;
                            case 24:
                                layerX[sp - 1] = randomNonNegative() % (layerX[sp - 1] + 1);
                                break;
                            case 25:
                                if (!gameOver) {
                                    setControlsEnabled(layerX[sp - 1] != 0);
                                }
                                break;
                            case 26:
                                resetScreen();
                                sp++;
                                break;
                            case 27:
                                {
                                    int sound;
                                    if (!isSelectionConfirmed() && (sound = layerX[sp - 1]) >= 0) {
                                        if (sound < 256) {
                                            playSound(sound, stage < 10 ? 140 : 160, 1);
                                            break;
                                        }
                                        playSound(3 + (sound - 256), 200, 1);
                                    }
                                    break;
                                }
                            case 28:
                            case 29:
                            case 30:
                                if (call == 28) {
                                    setTarget(layerX[sp - 2] * 65536 + 32768, layerX[sp - 1] * 65536 + 32768);
                                    sp--;
                                } else if (call == 30) {
                                    int index = resolveSlot(layerX[sp - 1]);
                                    setTarget(sprites[index].startX, sprites[index].startY - sprites[index].halfHeight);
                                } else {
                                    focusCameraOnPlayer();
                                    sp++;
                                }
                                if (isSelectionConfirmed()) {
                                    targetX = comboBonus = armorTime;
                                    targetY = dragToY = ammoMax;
                                    updateCamera();
                                    break;
                                }
                                if (eventTimer != 0) {
                                    pauseScripts(eventTimer);
                                }
                                eventTimer = 1 << layer;
                                suspend = true;
                                break;
                            case 31:
                            case 32:
                                {
                                    // Counts active actors inside a tile rectangle.
                                    int groupId = -1;
                                    int from;
                                    int to;
                                    if (call == 31) {
                                        groupId = layerX[sp - 5];
                                        from = itemEnd;
                                        to = enemySpriteStart + 1;
                                    } else {
                                        from = endSprite;
                                        to = endSprite + actorCount;
                                    }
                                    int left = layerX[sp - 4] * 65536;
                                    int top = layerX[sp - 3] * 65536;
                                    int right = layerX[sp - 2] * 65536 + 65536;
                                    int bottom = layerX[sp - 1] * 65536 + 65536;
                                    int count = 0;
                                    for (int k = from; k < to; k++) {
                                        if (sprites[k].active && (groupId < 0 || sprites[k].group == groupId) && sprites[k].startX >= left
                                                && sprites[k].startY >= top && sprites[k].startX <= right && sprites[k].startY <= bottom) {
                                            count++;
                                        }
                                    }
                                    sp -= 3;
                                    if (call == 31) {
                                        sp--;
                                    }
                                    layerX[sp - 1] = count;
                                    break;
                                }
                            case 33:
                                sprites[bossSpriteStart + layerX[sp - 1]].aiType = 3;
                                break;
                            case 34:
                                sprites[bossSpriteStart + layerX[sp - 1]].aiType = 0;
                                break;
                            case 35:
                                {
                                    Sprite sprite = sprites[bossSpriteStart + layerX[sp - 4]];
                                    sprite.x = sprite.startX;
                                    sprite.y = sprite.startY;
                                    sprite.endX = layerX[sp - 3] * 65536 + (sprite.width >> 1);
                                    sprite.endY = layerX[sp - 2] * 65536 + sprite.height;
                                    sprite.frame = (sprite.endX - sprite.x) * 30 / layerX[sp - 1];
                                    sprite.timer = (sprite.endY - sprite.y) * 30 / layerX[sp - 1];
                                    sprite.aiType = 1;
                                    sprite.waitMask |= 1 << layer;
                                    sp -= 3;
                                    suspend = true;
                                    break;
                                }
                            case 36:
                                layerX[layerX[sp - 2]] = sprites[0].startX >> 16;
                                layerX[layerX[sp - 1]] = sprites[0].startY >> 16;
                                sp--;
                                break;
                            case 37:
                                bombX[1] = (short) layerX[sp - 1];
                                break;
                            case 38:
                                bombX[0] = (short) layerX[sp - 1];
                                break;
                            case 39:
                                bombX[2] = (short) layerX[sp - 1];
                                break;
                            case 40:
                                bombX[3] = (short) layerX[sp - 1];
                                break;
                            case 41:
                                bombX[8] = (short) layerX[sp - 1];
                                break;
                            case 42:
                                bombX[9] = (short) layerX[sp - 1];
                                break;
                            case 43:
                                draggedRow = layer;
                                dragStartTick = gameTime;
                                if (smoothedTime - bounceOffset < 500) {
                                    bounceOffset = smoothedTime - 500;
                                } else {
                                    bounceOffset = smoothedTime;
                                }
                                dragging = true;
                                sp++;
                                break;
                            case 44:
                                {
                                    dragging = false;
                                    cameraOffset = 0;
                                    // Shift the wake times of the other threads by the time spent frozen.
                                    int frozenFor = gameTime - dragStartTick;
                                    for (int k = 0; k < 8; k++) {
                                        if (k != draggedRow && layerFrame[k * 3] > 0 && layerFrame[k * 3 + 1] >= 0) {
                                            layerFrame[k * 3 + 1] += frozenFor;
                                        }
                                    }
                                    bounceOffset = smoothedTime;
                                    sp++;
                                    break;
                                }
                            case 45:
                                draggedRow = layer;
                                dragStartTick = gameTime;
                                if (smoothedTime - bounceOffset < 500) {
                                    bounceOffset = smoothedTime - 500;
                                } else {
                                    bounceOffset = smoothedTime;
                                }
                                dragging = true;
                                sp++;
                                break;
                            case 46:
                            case 47:
                                if (isSelectionConfirmed()) {
                                    if (call == 46) {
                                        sp--;
                                    }
                                    break;
                                }
                                if (call == 46) {
                                    openDialog(false, resolveSlot(layerX[sp - 2]), layerX[sp - 1], -1, -1, -1);
                                    int voice;
                                    if ((voice = sprites[activeSprite].bounds6[5]) >= 0) {
                                        int sound;
                                        if (voice == 0) {
                                            sound = 25 + (randomNonNegative() & 7);
                                        } else {
                                            sound = 33 + (randomNonNegative() & 7);
                                        }
                                        playSound(sound, 150, 1);
                                    }
                                    sp--;
                                } else {
                                    openDialog(false, -1, layerX[sp - 1], -1, -1, -1);
                                    if (stage < 10) {
                                        playSound(17, 150, 1);
                                    }
                                }
                                dirtyMask |= 1 << layer;
                                suspend = true;
                                break;
                            case 48:
                            case 49:
                                if (call == 49) {
                                    int index = resolveSlot(layerX[sp - 1]);
                                    bossX = sprites[index].startX;
                                    bossY = sprites[index].startY - sprites[index].halfHeight;
                                } else {
                                    bossX = layerX[sp - 2] * 65536 + 32768;
                                    bossY = layerX[sp - 1] * 65536 + 32768;
                                    sp++;
                                }
                                bossActive = true;
                                break;
                            case 50:
                                bossActive = false;
                                sp++;
                                break;
                            case 51:
                                layerX[sp - 1] = layerX[sp - 1] >> 8 & 0xff;
                                break;
                            case 52:
                                if (layerX[sp - 1] < 0) {
                                    layerX[sp - 1] = -layerX[sp - 1];
                                }
                                break;
                            case 53:
                                {
                                    int index = resolveSlot(layerX[sp - 3]);
                                    layerX[layerX[sp - 2]] = sprites[index].startX >> 16;
                                    layerX[layerX[sp - 1]] = sprites[index].startY >> 16;
                                    sp -= 2;
                                    break;
                                }
                            case 54:
                                for (int k = 0; k < 4; k++) {
                                    if (placements[k] < 0) {
                                        placements[k] = layerX[sp - 1];
                                        break;
                                    }
                                }
                                break;
                            case 55:
                                cameraOffset = 0;
                                openDialog(true, resolveSlot(layerX[sp - 5]), layerX[sp - 4], layerX[sp - 3], layerX[sp - 2],
                                        layerX[sp - 1]);
                                dirtyMask |= 1 << layer;
                                suspend = true;
                                sp -= 4;
                                break;
                            case 56:
                                {
                                    int index = resolveSlot(layerX[sp - 1]);
                                    layerX[sp - 1] = sprites[index].type == 1376259 ? 0x300 | sprites[index].group : -1;
                                    break;
                                }
                            case 57:
                                {
                                    int index = resolveSlot(layerX[sp - 2]);
                                    int target = resolveSlot(layerX[sp - 1]);
                                    setSpriteType(sprites[index], 13);
                                    sprites[index].x = target;
                                    sp--;
                                    break;
                                }
                            case 58:
                                {
                                    int index = resolveSlot(layerX[sp - 1]);
                                    sprites[index].startX = sprites[index].stateCounts[0] * 65536 + 32768;
                                    sprites[index].startY = (sprites[index].stateCounts[1] + 1) * 65536 - 1;
                                    sprites[index].frame = 0;
                                    sprites[index].timer = 0;
                                    sprites[index].pathIndex = -1;
                                    setSpriteType(sprites[index], sprites[index].defaultAiType);
                                    setSpriteStart(sprites[index], 0);
                                    break;
                                }
                            case 59:
                                {
                                    int id = layerX[sp - 2];
                                    boolean wasEnabled = (depthValues[id * 5 + 2] & 1) != 0;
                                    boolean enable = layerX[sp - 1] != 0;
                                    if (wasEnabled) {
                                        setObjectState(id, false);
                                    }
                                    depthValues[id * 5 + 2] = enable ? 0 : 2;
                                    if (wasEnabled) {
                                        setObjectState(id, true);
                                    }
                                    sp--;
                                    break;
                                }
                            case 60:
                                {
                                    Sprite sprite = sprites[endSprite + (layerX[sp - 1] & 0xff)];
                                    playAction(sprite, 7);
                                    sprite.active = false;
                                    sprite.deathTimer = 0;
                                    break;
                                }
                            case 61:
                                if (debugFlag != 0) {
                                    explodeLoop = true;
                                    finishLevel();
                                }
                                break;
                            default:
                                break;
                        }
                        // Calls from 512 up drop their result slot.
                        if (op >= 512) {
                            sp--;
                        }
                        if (suspend) {
                            // Save the thread's state so it can be resumed later.
                            layerFrame[layer * 3 + 1] = wake;
                            layerX[sp++] = pc;
                            layerX[sp++] = base;
                            layerX[sp++] = rsp;
                            layerX[sp++] = op >= 512 ? 0 : 1;
                            layerFrame[layer * 3] = sp;
                            return 0;
                        }
                        continue;
                    }
            }
        }
    }

    private static void updateStageState(boolean cleared) {
        if (stage >= 10) {
            dirty = true;
            finishLevel();
            return;
        }

        for (int i = 0; i < 8; i++)
            layerFrame[i * 3] = 0;

        if (!cleared) {
            gameOver = true;
            stopAllSounds();
            playSound(11, 200, 1);
            layoutText(2, 0, strings[39], 212, 292, true, false);

            // Store data from that level
            eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] = hitMask;
            computeBitCounts();
            if (abilityFlags[4] == animFrame2)
                eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] |= 0x80000000;
            saveState(); // Save progress
            return;
        }

        stopAllSounds();
        playSound(21, 128, 1); // jingle

        // State of the next stage and of this one before the result is stored
        boolean nextOpened = stage < 9 && checkCellState(stage + 1) == 0;
        boolean notCompleted = checkCellState(stage) != 2;

        // In auto play mode, the time is capped at the stage's limit
        if (autoPlay2 && deadline / 1000 > bulletSpeed[homeY[continues] + 1])
            deadline = bulletSpeed[homeY[continues] + 1] * 1000;

        // Store data from that level
        eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] = hitMask;
        computeBitCounts();
        if (abilityFlags[4] == animFrame2)
            eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] |= 0x80000000;
        // Store time, if there is not already a better value
        if (eventData[(levelOffsets[stage * 2] + continues) * 2 + 1] < 0 || eventData[(levelOffsets[stage * 2] + continues)
                * 2 + 1] > deadline / 1000) {
            if (!autoPlay2 || deadline / 1000 < bulletSpeed[homeY[continues] + 1])
                eventData[(levelOffsets[stage * 2] + continues) * 2 + 1] = deadline / 1000;
        }

        saveState(); // Save progress
        // Did this clear open the next stage?
        if (stage < 9)
            nextOpened &= checkCellState(stage + 1) == 1;
        if (nextOpened) {
            debugFlag |= stage | 0x400;
        } else {
            // Has this stage just become fully completed?
            boolean nowCompleted = notCompleted & (checkCellState(stage) == 2);
            if (nowCompleted) {
                boolean allCompleted = true;
                boolean onlyThisOne = !autoPlay2;
                for (int i = 0; i < 10; i++) {
                    if (!autoPlay2 && i != stage && checkCellState(i) == 2)
                        onlyThisOne = false;
                    if (checkCellState(i) != 2)
                        allCompleted = false; // All stages completed?
                }
                if (allCompleted && !autoPlay2 && saveData[6] == 0) {
                    resetStates();
                    explodeTimer = 2;
                    saveData[6] = 1; // Only once
                    saveOptions();
                    dirty = true;
                    autoPlay2 = true; // Also, enter auto play mode now
                } else if (allCompleted && autoPlay2 && saveData[7] == 0) {
                    explodeTimer = 3;
                    saveData[7] = 1; // Only once
                    saveOptions();
                    dirty = true;
                } else if (!autoPlay2) {
                    debugFlag |= stage | 0x800;
                    if (onlyThisOne)
                        debugFlag |= 0x1000;
                }
            } else {
                // Unlock auto play?
                if (saveData[5] == 0) {
                    boolean unlock = true;
                    // Has every stage been reached?
                    for (int i = 0; i < 10; i++) {
                        if (checkCellState(i) == 0) {
                            unlock = false;
                            break;
                        }
                    }
                    // Does any level have no time registered?
                    if (unlock) {
                        for (int i = 1; i < levelOffsets[19] - 1; i++)
                            if (eventData[(levelOffsets[18] + i) * 2 + 1] < 0) {
                                unlock = false;
                                break;
                            }
                    }
                    // Unlock!
                    if (unlock) {
                        explodeTimer = 1;
                        dirty = true;
                        saveData[5] = 1; // Only once
                        saveOptions();
                    }
                }
            }
        }
        isRaining = true;
        selectedSlot = scrollX;
    }

    private static void clearMapArrays() {
        cellRegions = null;
        regionBounds = null;
        regionLinks = null;
        searchNodes = null;
        pathCells = null;
        openList = null;
    }

    private static boolean hasEdge(int x, int y) {
        if (solidTileAt(x, y + 1) == 0)
            return false;

        int id = x;
        int halfRow = y * 2 + 1;
        boolean edgeSolid = false;
        if (id >= 0 && halfRow >= 0 && id < mapWidth && halfRow < mapHeight * 2)
            edgeSolid = blocked[(halfRow * 2 + 1) * mapWidth + id];

        return edgeSolid;
    }

    private static int tileGroup(int t) {
        if (t >= 1 && t <= 5)
            return 1;
        if (t >= 16 && t <= 21)
            return 16;
        if (t >= 32 && t <= 47)
            return 32;
        if (t >= 48 && t <= 53)
            return 48;
        if (t >= 64 && t <= 69)
            return 64;
        if (t >= 80 && t <= 85)
            return 80;
        return 0;
    }

    private static boolean sameGroup(int t1, int t2) {
        return tileGroup(t1) == tileGroup(t2);
    }

    private static int cellAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
            return cellRegions[x + y * mapWidth];
        return -1;
    }

    private static int findPath(int x1, int y1, int x2, int y2) {
        pathGoalX = x2;
        pathGoalY = y2;
        pathLength = 0;

        int startRegion = cellAt(x1, y1);
        int goalRegion = cellAt(x2, y2);
        if (startRegion < 0 || goalRegion < 0)
            return -1;

        runSearch(startRegion, goalRegion);

        return pathLength;
    }

    private static int popLowest() {
        int best = 1000000;
        int openPos = -1;

        for (int i = 0; i < openCount; ++i) {
            if (searchNodes[openList[i] * 6 + 2] < best) {
                best = searchNodes[openList[i] * 6 + 2];
                openPos = i;
            }
        }

        if (openPos >= 0) {
            best = openList[openPos];
            --openCount;
            while (openPos < openCount) {
                openList[openPos] = openList[openPos + 1];
                ++openPos;
            }
            return best;
        }

        return -1;
    }

    private static void pushNode(int nodeRegion) {
        openList[openCount++] = nodeRegion;
    }

    private static void runSearch(int startRegion, int goalRegion) {
        searchId += 2;
        searchMark += 2;

        openCount = 0;
        pushNode(startRegion);
        searchNodes[startRegion * 6 + 1] = -1;

        int goalCenterX = regionBounds[goalRegion * 4] + (regionBounds[goalRegion * 4 + 2] >> 1);
        int goalCenterY = regionBounds[goalRegion * 4 + 1] + (regionBounds[goalRegion * 4 + 3] >> 1);

        while (openCount > 0) {
            int openRegion;
            if ((openRegion = popLowest()) == goalRegion) {

                // Store the target position first
                pathCells[pathLength++] = pathGoalX + pathGoalY * mapWidth;
                if (goalRegion != startRegion) {
                    int stepRegion = goalRegion;
                    goalRegion = searchNodes[goalRegion * 6 + 1];
                    if (regionBounds[stepRegion * 4 + 1] != regionBounds[goalRegion * 4 + 1])
                        pathCells[pathLength++] = searchNodes[stepRegion * 6 + 5];
                }

                // If found, trace back using previous set cells
                while (goalRegion != startRegion) {
                    pathCells[pathLength++] = searchNodes[goalRegion * 6 + 5];
                    goalRegion = searchNodes[goalRegion * 6 + 1];
                }

                break;
            }

            // Mark as expanded
            searchNodes[openRegion * 6] = searchMark;

            for (int i = 0; i < 6; ++i) {
                if (!(allowTunnels || (i < 2 || i > 3)))
                    continue;
                if (!allowBridges && i >= 4 && i <= 5)
                    break;

                int neighbour;
                if ((neighbour = regionLinks[openRegion * 6 + i]) < 0)
                    continue;

                int fromX = regionBounds[openRegion * 4] + regionBounds[openRegion * 4 + 2] >> 1;
                int fromY = regionBounds[openRegion * 4 + 1] + regionBounds[openRegion * 4 + 3] >> 1;
                int toX = regionBounds[neighbour * 4] + regionBounds[neighbour * 4 + 2] >> 1;
                int toY = regionBounds[neighbour * 4 + 1] + regionBounds[neighbour * 4 + 3] >> 1;
                int pathCost = searchNodes[openRegion * 6 + 3] + ((toX - fromX < 0) ? -(toX - fromX) : toX - fromX)
                        + ((toY - fromY < 0) ? -(toY - fromY) : toY - fromY);

                if (searchNodes[neighbour * 6] == searchId) { // Been at this location, before
                    if (pathCost < searchNodes[neighbour * 6 + 3]) { // Found a faster way there
                        searchNodes[neighbour * 6 + 1] = openRegion;
                        searchNodes[neighbour * 6 + 3] = pathCost;
                        searchNodes[neighbour * 6 + 2] = searchNodes[neighbour * 6 + 3]
                                + searchNodes[neighbour * 6 + 4];
                        // Update which coordinate to travel to
                        if (i == 4) {
                            if (regionBounds[neighbour * 4 + 1] < regionBounds[openRegion * 4 + 1])
                                searchNodes[neighbour * 6 + 5] = regionBounds[openRegion * 4] - 1
                                        + (regionBounds[openRegion * 4 + 1] + regionBounds[neighbour * 4 + 1] >> 1) * mapWidth;
                            else
                                searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4]
                                        + regionBounds[neighbour * 4 + 2] - 1 + regionBounds[neighbour * 4 + 1] * mapWidth;
                        } else if (i == 5) {
                            if (regionBounds[neighbour * 4 + 1] < regionBounds[openRegion * 4 + 1])
                                searchNodes[neighbour * 6 + 5] = regionBounds[openRegion * 4] + regionBounds[openRegion * 4 + 2]
                                        + (regionBounds[openRegion * 4 + 1] + regionBounds[neighbour * 4 + 1] >> 1) * mapWidth;
                            else
                                searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4]
                                        + regionBounds[neighbour * 4 + 1] * mapWidth;
                        } else
                            searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4]
                                    + (regionBounds[neighbour * 4 + 2] >> 1) + regionBounds[neighbour * 4 + 1] * mapWidth;
                    }
                } else if (searchNodes[neighbour * 6] != searchMark) { // Totally new here
                    pushNode(neighbour); // Store the cell for later processing
                    searchNodes[neighbour * 6] = searchId;
                    searchNodes[neighbour * 6 + 1] = openRegion;
                    // Cost so far
                    searchNodes[neighbour * 6 + 3] = pathCost;
                    // Estimated cost to the target
                    searchNodes[neighbour * 6 + 4] = ((goalCenterX - toX < 0) ? -(goalCenterX - toX) : goalCenterX - toX)
                            + ((goalCenterY - toY < 0) ? -(goalCenterY - toY) : goalCenterY - toY);
                    // Total estimated cost of the path
                    searchNodes[neighbour * 6 + 2] = searchNodes[neighbour * 6 + 3]
                            + searchNodes[neighbour * 6 + 4];
                    // Update which coordinate to travel to
                    if (i == 4) {
                        if (regionBounds[neighbour * 4 + 1] > regionBounds[openRegion * 4 + 1])
                            searchNodes[neighbour * 6 + 5] = regionBounds[openRegion * 4] - 1
                                    + (regionBounds[openRegion * 4 + 1] + regionBounds[neighbour * 4 + 1] >> 1) * mapWidth;
                        else
                            searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4] + regionBounds[neighbour * 4 + 2]
                                    - 1 + regionBounds[neighbour * 4 + 1] * mapWidth;
                    } else if (i == 5) {
                        if (regionBounds[neighbour * 4 + 1] > regionBounds[openRegion * 4 + 1])
                            searchNodes[neighbour * 6 + 5] = regionBounds[openRegion * 4] + regionBounds[openRegion * 4 + 2]
                                    + (regionBounds[openRegion * 4 + 1] + regionBounds[neighbour * 4 + 1] >> 1) * mapWidth;
                        else
                            searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4]
                                    + regionBounds[neighbour * 4 + 1] * mapWidth;
                    } else
                        searchNodes[neighbour * 6 + 5] = regionBounds[neighbour * 4] + (regionBounds[neighbour * 4 + 2] >> 1)
                                + regionBounds[neighbour * 4 + 1] * mapWidth;
                }
            }
        }
    }

    private static void buildRegions() {
        cellRegions = new short[mapWidth * mapHeight];
        for (int i = cellRegions.length - 1; i >= 0; --i)
            cellRegions[i] = 0;
        regionBounds = new int[105 * 4];
        regionLinks = new int[105 * 6];
        for (int i = regionLinks.length - 1; i >= 0; --i)
            regionLinks[i] = -1;
        searchNodes = new int[105 * 7];
        openList = new int[105];
        pathCells = new int[105];
        for (int i = searchNodes.length - 1; i >= 0; --i)
            searchNodes[i] = 0;

        searchId = 1;
        searchMark = 2; // Id marking regions already expanded by the path search
        int count = 0; // Total final amount of regions
        // First line has no regions
        for (int x = 0; x < mapWidth; ++x)
            cellRegions[x] = -1;

        for (int y = 1; y < mapHeight; ++y) {
            boolean hABlock = false;
            int startX = 0;
            int baseTileBelow = 0;
            int baseTile = 0; // Base tile of this region
            for (int x = 0; x < mapWidth; ++x) {
                cellRegions[mapWidth * y + x] = -1; // Clear cellRegions cell
                if (hABlock) { // A horizontal region has been started
                    // Continue the region (or interrupt it)
                    if (!hasEdge(x, y) || hasEdge(x, y - 1) || !sameGroup(baseTileBelow, solidTileAt(x, y + 1))
                            || !sameGroup(baseTile, solidTileAt(x, y))) { // Interrupt
                        hABlock = false; // Store region
                        regionBounds[count * 4] = startX;
                        regionBounds[count * 4 + 1] = y;
                        regionBounds[count * 4 + 2] = x - startX;
                        regionBounds[count * 4 + 3] = 0;
                        ++count;
                        --x; // Check this x again
                        continue;
                    }
                    cellRegions[mapWidth * y + x] = (short) count; // Mark accordingly
                } else if (hasEdge(x, y) && !hasEdge(x, y - 1)) {
                    // Start a region here!
                    baseTileBelow = solidTileAt(x, y + 1); // Base tile, line below region
                    baseTile = solidTileAt(x, y); // Base tile, line of region
                    hABlock = true; // Start horizontal region
                    startX = x;
                    cellRegions[mapWidth * y + x] = (short) count; // Mark accordingly
                }
            }
            // Store a region still open at the end of the line
            if (hABlock) { // Store region
                regionBounds[count * 4] = startX;
                regionBounds[count * 4 + 1] = y;
                regionBounds[count * 4 + 2] = mapWidth - startX;
                regionBounds[count * 4 + 3] = 0;
                ++count;
            }
        }
        // Region relations
        for (int i = 0; i < count; ++i) {
            // Previous region
            int x1 = regionBounds[i * 4] - 1;
            int y1 = regionBounds[i * 4 + 1];
            regionLinks[i * 6] = cellRegions[x1 + y1 * mapWidth];
            // Next region
            x1 = regionBounds[i * 4] + regionBounds[i * 4 + 2];
            y1 = regionBounds[i * 4 + 1];
            regionLinks[i * 6 + 1] = cellRegions[x1 + y1 * mapWidth];
            x1 = regionBounds[i * 4];
            y1 = regionBounds[i * 4 + 1];
            // Tiles 64 to 69 below lead further down
            if (solidTileAt(x1, y1 + 1) >= 64 && solidTileAt(x1, y1 + 1) <= 69) {
                ++y1;
                // Find the end of that column
                while (y1 < mapHeight - 1 && solidTileAt(x1, y1 + 1) >= 64 && solidTileAt(x1, y1 + 1) <= 69
                        && !hasEdge(x1, y1))
                    ++y1;
                // Found end
                regionLinks[i * 6 + 2] = cellRegions[x1 + y1 * mapWidth];
                regionBounds[i * 4 + 3] = y1 - regionBounds[i * 4 + 1];
                // Cross-link with the region at the end for the way back up
                if (regionLinks[i * 6 + 2] >= 0) {
                    regionLinks[regionLinks[i * 6 + 2] * 6 + 3] = i;
                    regionBounds[regionLinks[i * 6 + 2] * 4 + 3] = regionBounds[i * 4 + 3];
                }
            } else
                regionLinks[i * 6 + 2] = -1; // Nothing below

            if (regionLinks[i * 6 + 4] == -1) {
                // Is there a walkable tile above the left side?
                x1 = regionBounds[i * 4];
                y1 = regionBounds[i * 4 + 1];
                if (solidTileAt(regionBounds[i * 4] - 1 + 1, y1 - 1) == 0 && cellAt(regionBounds[i * 4] - 1, y1 - 1) >= 0
                        && regionLinks[i * 6 + 3] == -1) { // Go one tile up and
                    regionLinks[i * 6 + 4] = cellAt(regionBounds[i * 4] - 1, y1 - 1); // grab the region neighbor
                } // Is there a walkable column, two up?
                else if (solidTileAt(x1 - 1 + 1, y1 - 1) == 0 && solidTileAt(x1 - 1 + 1, y1 - 1 - 1) == 0
                        && cellAt(regionBounds[i * 4] - 1, y1 - 1 - 1) >= 0 && regionLinks[i * 6 + 3] == -1) {
                    regionLinks[i * 6 + 4] = cellAt(regionBounds[i * 4] - 1, y1 - 1 - 1);
                } else if (!hasEdge(regionBounds[i * 4] - 1, y1 - 1)) { // Move downwards
                    for (; y1 < mapHeight && cellAt(regionBounds[i * 4] - 1, y1) < 0; ++y1) {
                    }
                    // If one step off is enough...
                    if (y1 - regionBounds[i * 4 + 1] < 2) {
                        regionLinks[i * 6 + 4] = cellAt(regionBounds[i * 4] - 1, y1); // Grab region number
                        // If this links back to the same region, kill the link
                        if (regionLinks[i * 6 + 4] == regionLinks[i * 6])
                            regionLinks[i * 6 + 4] = -1;
                    }
                }
            }

            if (regionLinks[i * 6 + 5] == -1) { // Same procedure for the other side
                // Is there a walkable tile above the right side?
                x1 = regionBounds[i * 4];
                y1 = regionBounds[i * 4 + 1];
                if (solidTileAt(regionBounds[i * 4] + regionBounds[i * 4 + 2] - 1, y1 - 1) == 0
                        && cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1 - 1) >= 0 && regionLinks[i * 6 + 3] == -1) {
                    // Go one tile up and grab the region neighbor
                    regionLinks[i * 6 + 5] = cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1 - 1);
                } // Is there a walkable column, two up?
                else if (solidTileAt(x1 + regionBounds[i * 4 + 2] - 1, y1 - 1) == 0
                        && solidTileAt(x1 + regionBounds[i * 4 + 2] - 1, y1 - 1 - 1) == 0
                        && cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1 - 1 - 1) >= 0 && regionLinks[i * 6 + 3] == -1) {
                    regionLinks[i * 6 + 5] = cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1 - 1 - 1);
                } else if (!hasEdge(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1 - 1)) {
                    // Move downwards
                    for (; y1 < mapHeight && cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1) < 0; ++y1) {
                    }
                    // If one step off is enough...
                    if (y1 - regionBounds[i * 4 + 1] < 2) {
                        regionLinks[i * 6 + 5] = cellAt(regionBounds[i * 4] + regionBounds[i * 4 + 2], y1); // Grab region number
                        // If this links back to the same region, kill the link
                        if (regionLinks[i * 6 + 5] == regionLinks[i * 6 + 1])
                            regionLinks[i * 6 + 5] = -1;
                    }
                }
            }
        }
    }

    private static void setSpriteType(Sprite sprite, int type) {
        sprite.aiType = type;
        sprite.aiStartTime = gameTime;
        sprite.lastFlapTime = gameTime;
        sprite.lastSeenTime = gameTime - 10000;
        sprite.state = 0;
        sprite.wander = false;

        // And several additional defaults
        switch (type) {
            case 0:
                sprite.state = 1;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                sprite.wander = true;
                // Random velocities
                sprite.frame = randomNonNegative() % 10000 - 5000;
                sprite.timer = randomNonNegative() % 10000 - 5000;
            case 2:
            case 3:
            case 4:
            case 8:
                sprite.waypointIndex = 0;
                sprite.wobble = 0;
                sprite.waypointStep = 1;
                sprite.pathIndex = -1; // Init path with nothing
                sprite.nextThinkTime = gameTime + 1000;
                return;
            case 5:
                sprite.waypointIndex = gameTime;
                sprite.waypointStep = (randomNonNegative() & 1) == 0 ? -1 : 1;
                return;
            case 6:
            case 13:
                sprite.pathIndex = -1; // Init path with nothing
                sprite.nextThinkTime = gameTime + 1000;
                sprite.pathSteps = 0;
                sprite.nextAttackTime = gameTime + sprite.tileLinks[9];
                if (sprite.tileLinks[3] >= 0)
                    sprite.state = 3;
                return;
            default:
                break;
        }
    }

    // Set the sprite's phase reference
    private static void setSpriteStart(Sprite sprite, int rule) {
        sprite.alertState = rule; // Reference = rule
        sprite.alertStateTime = gameTime; // Now!
    }

    // Plan a path for the sprite to the given tile
    private static boolean planSpritePath(Sprite sprite, int x, int y) {
        // Compute current cellAt
        int x1 = sprite.startX / 65536;
        int y1 = sprite.startY / 65536; // Compute lowest tile (if inside)
        while (y1 < mapHeight - 1 && cellAt(x1, y1) < 0)
            ++y1;
        // Plan a path there (A* search)
        allowBridges = sprite.tileLinks[5] != 0;
        allowTunnels = sprite.tileLinks[4] != 0;
        if (findPath(x1, y1, x, y) != 0) {
            sprite.pathIndex = pathLength - 1; // For traversal
            // Store in sprite path
            if (sprite.stateData.length < pathLength) {
                sprite.stateData = null;
                sprite.stateData = new int[pathLength];
            }
            for (int i = 0; i < pathLength; ++i)
                sprite.stateData[i] = pathCells[i];
            return true;
        } else
            return false;
    }

    // 敌人 AI：坐标为 16.16 定点数，sprites[0] 为玩家
    private static void updateAi(Sprite o) {
        if (o.aiType == 0) {
            return;
        }
        boolean reachable = true;
        if (o.nextThinkTime < gameTime) {
            o.nextThinkTime = gameTime + 500;
            if (o.aiType != 6 && o.aiType != 13 && o.aiType != 8 && o.aiType != 2 && o.aiType != 3) {
                reachable = true;
            } else if (o.pathIndex < 0 || (o.aiType == 6 || o.aiType == 13) && o.repathTime < gameTime) {
                int goalX;
                int goalY;
                if (o.aiType == 6) {
                    goalX = sprites[0].startX / 65536;
                    goalY = sprites[0].startY / 65536;
                    if (sprites[0].onLadder && o.tileLinks[4] != 0) {
                        for (; goalY >= 0 && cellAt(goalX, goalY) < 0; goalY--) {}
                    } else {
                        for (; goalY < mapHeight - 1 && cellAt(goalX, goalY) < 0; goalY++) {}
                    }
                } else if (o.aiType == 8) {
                    goalX = o.x;
                    goalY = o.y;
                } else if (o.aiType == 13) {
                    goalX = sprites[o.x].startX / 65536;
                    for (goalY = sprites[o.x].startY / 65536; goalY < mapHeight - 1 && cellAt(goalX, goalY) < 0; goalY++) {}
                } else {
                    o.prevWaypointIndex = o.waypointIndex;
                    o.waypointIndex += o.waypointStep;
                    if (o.waypointIndex < 0) {
                        o.waypointIndex = 1;
                        o.waypointStep = 1;
                    }
                    if (o.waypointIndex >= o.waypointCount) {
                        if (o.aiType == 2) {
                            o.waypointIndex = 0;
                        } else {
                            o.waypointIndex = o.waypointCount - 2;
                            o.waypointStep = -1;
                        }
                    }
                    goalX = o.stateCounts[o.waypointIndex * 2];
                    goalY = o.stateCounts[o.waypointIndex * 2 + 1];
                }
                if (reachable = planSpritePath(o, goalX, goalY)) {
                    o.repathTime = gameTime + 3000;
                    o.stuckTime = gameTime + 1500;
                } else {
                    o.lastSeenTime = gameTime - 11000;
                    if (o.aiType == 8 && o.waitMask != 0) {
                        pauseScripts(o.waitMask);
                        o.waitMask = 0;
                        o.aiType = 1;
                    }
                }
            }
            int playerX;
            int dx = (playerX = sprites[0].startX >> 16) - (o.startX >> 16);
            if (o.alertState == 3) {
                if (gameTime - o.alertStateTime > 3000) {
                    setSpriteStart(o, 0);
                }
            } else if (o.alertState == 1) {
                if (canSeePlayer(o) && reachable) {
                    o.lastSeenTime = gameTime;
                } else if (gameTime - o.lastSeenTime > 10000) {
                    setSpriteStart(o, 3);
                    setSpriteType(o, o.savedAiType);
                    o.lastSeenTime = gameTime;
                }
            } else if (o.alertState == 0 && (o.tileLinks[6] > 0 || o.alarmId > 0) && gameTime - o.lastSeenTime > 5000 && canSeePlayer(o)) {
                if (o.alarmId > 0) {
                    startScript(o.alarmId, 0x200 | o.index - endSprite);
                }
                if (o.tileLinks[6] > 0) {
                    if (o.tileLinks[6] == 1) {
                        if (planSpritePath(o, sprites[0].startX >> 16, sprites[0].startY >> 16)) {
                            playSound(41 + (randomNonNegative() & 7), 128, 1);
                            setSpriteStart(o, 1);
                            o.savedAiType = o.aiType;
                            setSpriteType(o, 6);
                        } else {
                            o.nextThinkTime = 0;
                        }
                    } else {
                        o.savedAiType = o.aiType;
                        setSpriteType(o, 7);
                    }
                    o.lastSeenTime = gameTime;
                }
            }
            if (o.aiType == 6 && (o.tileLinks[3] != 0 || o.tileLinks[1] != 0) && o.nextAttackTime < gameTime && hasClearShot(o)) {
                o.nextAttackTime = gameTime + o.tileLinks[9];
                if ((dx < 0 ? -dx : dx) > 1) {
                    if (o.tileLinks[3] != 0) {
                        trySpawn(o);
                    }
                } else if (o.tileLinks[1] != 0) {
                    launchSprite(o.level, sprites[0]);
                    if (!gameOver) {
                        updateCountdown();
                    }
                    o.nextThinkTime = gameTime + 1500;
                }
            }
            if (o.hitStun > 0) {
                updateHitStun(o);
            } else if (o.knockbackTime >= 0) {
                setDirection(o, -o.level);
            }
        }
        switch (o.aiType) {
            case 0:
                return;
            case 1:
                o.frame = 0;
                return;
            case 2:
            case 3:
            case 6:
            case 8:
            case 13:
                {
                    int tileX = o.startX >> 16;
                    int tileY = o.startY >> 16;
                    if (o.pathIndex >= 0) {
                        if (o.collided && o.onGround && o.tileLinks[5] != 0) {
                            stepSprite(o);
                        }
                        int stepX = o.stateData[o.pathIndex] % mapWidth;
                        int stepY = o.stateData[o.pathIndex] / mapWidth;
                        int signX = 1;
                        if (tileX >= stepX) {
                            int greaterX = 0;
                            if (tileX > stepX) {
                                greaterX = 1;
                            }
                            signX = 0 - greaterX;
                        }
                        int dirX = signX;
                        int signY = 1;
                        if (tileY >= stepY) {
                            int greaterY = 0;
                            if (tileY > stepY) {
                                greaterY = 1;
                            }
                            signY = 0 - greaterY;
                        }
                        int dirY = signY;
                        if (dirX != 0) {
                            if (o.onGround && dirY < 0 && cellAt(tileX + dirX, tileY) < 0) {
                                stepIfActive(o);
                            } else {
                                setDirection(o, dirX);
                            }
                        } else {
                            if (o.onLadder && dirY != 0) {
                                o.frame = -((o.startX & 0xFFFF) - 32768) / 2;
                            }
                            if (o.knockbackTime >= 0) {
                                o.frame = o.level * o.thresholdA;
                                o.timer = -o.thresholdC / 2;
                            }
                        }
                        if (dirY != 0) {
                            if (dirX == 0 && dirY > 0 && o.tileLinks[4] != 0) {
                                landOnSolid(o);
                            }
                            if (o.tileLinks[4] != 0) {
                                jumpSprite(o, dirY);
                            }
                        } else if ((o.startY & 0xFFFF) < 64000 && o.tileLinks[4] != 0) {
                            jumpSprite(o, 1);
                        }
                        if (dirY == 0 && dirX == 0) {
                            if (o.level == 1 && (o.startX & 0xFFFF) < 30488) {
                                setDirection(o, 1);
                            } else if (o.level == -1 && (o.startX & 0xFFFF) > 35048) {
                                setDirection(o, -1);
                            } else if (--o.pathIndex < 0) {
                                o.nextThinkTime = 0;
                                if (o.aiType == 8 && o.waitMask != 0) {
                                    pauseScripts(o.waitMask);
                                    o.waitMask = 0;
                                    o.aiType = 1;
                                }
                            }
                            return;
                        }
                        if (o.onGround && o.frame == 0 && o.timer == 0) {
                            o.waypointIndex = o.prevWaypointIndex;
                            o.pathIndex = -1;
                            o.nextThinkTime = 0;
                            return;
                        }
                        return;
                    }
                    if (o.onGround && cellAt(tileX + o.level, tileY) < 0) {
                        o.level = -o.level;
                    }
                    setDirection(o, o.level);
                    break;
                }
            case 4:
                {
                    if (atWaypoint(o)) {
                        o.waypointIndex += o.waypointStep;
                        if (o.waypointIndex < 0) {
                            o.waypointIndex = 1;
                            o.waypointStep = 1;
                        }
                        if (o.waypointIndex >= o.waypointCount) {
                            o.waypointIndex = 0;
                        }
                    }
                    int waypointX = o.stateCounts[o.waypointIndex * 2] * 65536 + 32768;
                    if (o.startX < waypointX) {
                        o.level = 1;
                    } else if (o.startX > waypointX) {
                        o.level = -1;
                    }
                    setDirection(o, o.level);
                    return;
                }
            case 5:
                {
                    int dxPlayer = sprites[0].startX - o.startX;
                    int dyPlayer = sprites[0].startY - o.startY;
                    if (!o.climbMode && o.waypointStep != 0) {
                        if (o.waypointStep != 0) {
                            setDirection(o, o.waypointStep);
                            if (o.onGround && (randomNonNegative() & 1) == 0) {
                                int below = 0;
                                if ((o.startX >> 16) + o.waypointStep >= 0 && (o.startY >> 15) + 1 >= 0 && (o.startX >> 16) + o.waypointStep < mapWidth
                                        && (o.startY >> 15) + 1 < mapHeight * 2) {
                                    below = tileMap[((o.startY >> 15) + 1 >> 1) * mapWidth + ((o.startX >> 16) + o.waypointStep)] & 0xff;
                                }
                                if (below == 0 && o.waypointStep * ((o.startX & 0xFFFF) - 32768) < 3000) {
                                    int belowFar = 0;
                                    if ((o.startX >> 16) + o.waypointStep * 2 >= 0 && (o.startY >> 15) + 1 >= 0 && (o.startX >> 16) + o.waypointStep * 2 < mapWidth
                                            && (o.startY >> 15) + 1 < mapHeight * 2) {
                                        belowFar = tileMap[((o.startY >> 15) + 1 >> 1) * mapWidth + ((o.startX >> 16) + o.waypointStep * 2)] & 0xff;
                                    }
                                    if (belowFar != 0) {
                                        stepSprite(o);
                                    } else if (o.decisionTime < gameTime) {
                                        o.decisionTime = gameTime + 500 + (randomNonNegative() & 0x3f);
                                        if ((randomNonNegative() & 1) == 0 && o.tileLinks[5] != 0) {
                                            stepSprite(o);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (o.tileLinks[4] != 0) {
                            jumpSprite(o, o.waypointStep == 0 ? 1 : -1);
                        }
                        if (o.decisionTime < gameTime) {
                            o.decisionTime = gameTime + 1500 + (randomNonNegative() & 0x3f);
                            if ((randomNonNegative() & 3) == 0) {
                                o.climbMode = false;
                            }
                        }
                    }
                    if (o.onLadder) {
                        if (o.waypointStep == 0 && o.onGround) {
                            o.waypointStep = 1;
                            o.climbMode = false;
                        }
                        if (o.decisionTime < gameTime) {
                            o.decisionTime = gameTime + 500 + (randomNonNegative() & 0x3f);
                            if ((randomNonNegative() & 1) == 0) {
                                o.climbMode = true;
                            }
                        }
                    } else {
                        int tile = 0;
                        if (o.startX >> 16 >= 0 && (o.startY >> 15) + 1 >= 0 && o.startX >> 16 < mapWidth && (o.startY >> 15) + 1 < mapHeight * 2) {
                            tile = tileMap[((o.startY >> 15) + 1 >> 1) * mapWidth + (o.startX >> 16)] & 0xff;
                        }
                        int ladderTile = tile;
                        // 图块 64..69 为梯子
                        if (o.tileLinks[4] != 0 && o.onGround && o.waypointStep != 0 && ladderTile >= 64 && ladderTile <= 69 && ((o.startX & 0xFFFF) - 32768 < 0
                                ? -((o.startX & 0xFFFF) - 32768) : (o.startX & 0xFFFF) - 32768) < 3000 && o.decisionTime < gameTime) {
                            o.decisionTime = gameTime + 1500 + (randomNonNegative() & 0x3f);
                            if ((randomNonNegative() & 1) == 0) {
                                o.climbMode = true;
                                o.onLadder = true;
                                o.waypointStep = 0;
                                o.lastY = o.startY = ((o.startY >> 15) + 1) * 32768;
                                o.timer = 4800;
                            }
                        }
                    }
                    int range = ((dxPlayer < 0 ? -dxPlayer : dxPlayer) / 2 + (dyPlayer < 0 ? -dyPlayer : dyPlayer)) / 13107;
                    if (o.waypointIndex < gameTime && range < 15) {
                        o.waypointIndex = gameTime + 500 + range * 30 + (randomNonNegative() & 0x3f);
                        o.waypointStep = sprites[0].startX - o.startX;
                        if (o.waypointStep < 0) {
                            o.waypointStep = -1;
                        } else if (o.waypointStep > 0) {
                            o.waypointStep = 1;
                        }
                    }
                    if (o.startX >> 16 == o.x && o.startY >> 16 == o.y) {
                        if (o.stuckTime < gameTime) {
                            int coin = 0;
                            if ((randomNonNegative() & 1) == 0) {
                                coin = 1;
                            }
                            int tryJump = coin;
                            int above = 0;
                            if ((o.startX >> 16) + o.waypointStep >= 0 && (o.startY >> 15) - 2 >= 0 && (o.startX >> 16) + o.waypointStep < mapWidth
                                    && (o.startY >> 15) - 2 < mapHeight * 2) {
                                above = tileMap[((o.startY >> 15) - 2 >> 1) * mapWidth + ((o.startX >> 16) + o.waypointStep)] & 0xff;
                            }
                            if (above != 0) {
                                tryJump = 0;
                            }
                            if (tryJump == 0) {
                                int newStep = 1;
                                if (o.waypointStep != 0) {
                                    newStep = -o.waypointStep;
                                }
                                o.waypointStep = newStep;
                                o.stuckTime = gameTime + 1000 + (randomNonNegative() & 0x3f);
                            } else if (o.onGround) {
                                if (o.tileLinks[5] != 0) {
                                    stepSprite(o);
                                }
                                o.stuckTime = gameTime + 1000 + (randomNonNegative() & 0x3f);
                            }
                        }
                    } else {
                        o.x = o.startX >> 16;
                        o.y = o.startY >> 16;
                        o.stuckTime = gameTime + 800 + (randomNonNegative() & 0x3f);
                    }
                    if (o.hitStun > 0 && o.stuckTime - 500 < gameTime && (randomNonNegative() & 0xf) == 0 && o.tileLinks[1] != 0) {
                        meleeAttack(o);
                    }
                    return;
                }
            case 7:
                {
                    int dirX = o.startX > sprites[0].startX ? 1 : -1;
                    int dirY = o.startY > sprites[0].startY ? 1 : -1;
                    if (!o.onLadder) {
                        setDirection(o, dirX);
                    }
                    if (dirY > 0) {
                        landOnSolid(o);
                    }
                    jumpSprite(o, dirY);
                    return;
                }
            case 9:
            case 10:
            case 11:
            case 12:
                {
                    int goalX;
                    int goalY;
                    if (o.aiType != 9 && o.aiType != 11) {
                        goalX = sprites[0].startX;
                        goalY = sprites[0].startY - 32768;
                    } else {
                        int waypointX = o.stateCounts[o.waypointIndex * 2];
                        int waypointY = o.stateCounts[o.waypointIndex * 2 + 1];
                        int cellX = o.startX >> 16;
                        int cellY = o.startY >> 16;
                        if (waypointX == cellX && waypointY == cellY) {
                            o.waypointIndex += o.waypointStep;
                            if (o.waypointIndex < 0) {
                                o.waypointIndex = 1;
                                o.waypointStep = 1;
                                playSound(41 + (randomNonNegative() & 7), 128, 1);
                            }
                            if (o.waypointIndex >= o.waypointCount) {
                                o.waypointIndex = 0;
                                playSound(41 + (randomNonNegative() & 7), 128, 1);
                            }
                        }
                        goalX = waypointX * 65536 + 32768;
                        goalY = waypointY * 65536 + 32768;
                    }
                    o.frame = o.frame * 250 >> 8;
                    o.timer = o.timer * 250 >> 8;
                    int deltaX = goalX - o.startX;
                    int deltaY = goalY - o.startY;
                    int steps;
                    if ((steps = (int) approxDistance(deltaX, deltaY) / 300) < 1) {
                        steps = 1;
                    }
                    o.frame += deltaX / steps;
                    o.timer += deltaY / steps;
                    o.level = o.frame < 0 ? -1 : 1;
                    if (o.frame > o.thresholdA) {
                        o.frame = o.thresholdA;
                    }
                    if (o.frame < -o.thresholdA) {
                        o.frame = -o.thresholdA;
                    }
                    int flapDelay;
                    if ((flapDelay = 300 + deltaY / 1000) < 100) {
                        flapDelay = 100;
                    }
                    if ((o.aiType == 9 || o.aiType == 10) && gameTime - o.lastFlapTime > flapDelay) {
                        flap(o, 0);
                        o.timer -= 200;
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static void flap(Sprite o, int action) {
        o.lastFlapTime = gameTime;
        playAction(o, action);
    }

    private static void meleeAttack(Sprite o) {
        playAction(o, 5);
    }

    private static void updateHitStun(Sprite o) {
        o.hitStun--;
    }

    // 返回 16..79 范围内的实心图块，否则 0
    private static int solidTileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int tile;
            if ((tile = tileMap[x + y * mapWidth] & 0xff) < 80 && tile >= 16) {
                return tile;
            }
            return 0;
        }
        return 0;
    }

    private static boolean atWaypoint(Sprite o) {
        int waypointX = o.stateCounts[o.waypointIndex * 2] * 65536 + 32768;
        int waypointFloor = (o.stateCounts[o.waypointIndex * 2 + 1] + 1) * 65536;
        if (o.startX >= waypointX - (o.thresholdA >> 1) && o.startX <= waypointX + (o.thresholdA >> 1) && o.startY >= waypointFloor - 7500 && o.startY <= waypointFloor + 7500) {
            return true;
        }
        return false;
    }

    // 视线检测：沿直线逐格检查阻挡图块
    private static boolean canSeePlayer(Sprite o) {
        int playerX = sprites[0].startX >> 16;
        int playerY = sprites[0].startY >> 16;
        int selfX = o.startX >> 16;
        int selfY = o.startY >> 16;
        int dx = playerX - selfX;
        int dy = playerY - selfY;
        if (dx * o.level <= 0 && o.tileLinks[7] == 0) {
            return false;
        }
        if (dx * dx + dy * dy > o.tileLinks[8] * o.tileLinks[8]) {
            return false;
        }
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int steps;
        if ((steps = absDx > absDy ? absDx : absDy) > 0) {
            int rayX = selfX << 16;
            int rayY = selfY << 16;
            int stepX = (dx << 16) / steps;
            int stepY = (dy << 16) / steps;
            for (int n = 0; n <= steps; n++) {
                if (steps >= 10) {
                    return false;
                }
                int cellX = rayX >> 16;
                int cellY = rayY >> 16;
                if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
                    int tile;
                    int kind = (tile = tileMap[cellY * mapWidth + cellX] & 0xff) & 0xf0;
                    int index = tile & 0xf;
                    if (kind == 16 || kind == 32 || kind == 144 && actorData[index * 6 + 3] != 0
                            || (kind == 160 || kind == 176) && depthValues[index * 5 + 2] == 1) {
                        return false;
                    }
                    rayX += stepX;
                    rayY += stepY;
                }
            }
            return true;
        }
        return true;
    }

    // 同一行上朝向玩家且无阻挡
    private static boolean hasClearShot(Sprite o) {
        int row = o.startY >> 16;
        if (row != sprites[0].startY >> 16) {
            return false;
        }
        int playerX = sprites[0].startX >> 16;
        int x = o.startX >> 16;
        int dx;
        if ((dx = playerX - x) != 0 && dx * o.level >= 0 && (dx < 0 ? -dx : dx) <= o.tileLinks[8]) {
            int step = dx < 0 ? -1 : 1;
            for (; x != playerX; x += step) {
                int tile;
                int kind = (tile = solidTileAt(x, row) & 0xff) & 0xf0;
                int index = tile & 0xf;
                if (kind == 16 || kind == 32 || kind == 144 && actorData[index * 6 + 3] != 0
                        || (kind == 160 || kind == 176) && depthValues[index * 5 + 2] == 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static void updateHalfSecondTimer() {
        if (explodeCount > smoothedTime) {
            explodeCount = smoothedTime - 1000;
        }
        if (smoothedTime - explodeCount > 500) {
            waitForFrame();
            explodeCount = smoothedTime;
        }
    }

    private static void drawLoadingScreen() {
        if (isFinished) {
            drawSkyBackground(true);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            fontStyle = 0;
            if (enemyCount < 10 && lastTick == 3) {
                int textY = 0;
                fontStyle = 0;
                if (gameMode == 1) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-3103626);
                    drawText(1024, new StringBuffer().append(strings[64]).append(' ').append(stage + 1).toString(), 120, 9, 17);
                    textY += 9;
                }
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawLines(1024, 14, textY + (302 - frameCounter) / 2, 0);
            }
        } else {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (strings[19] != null) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            fontStyle = 0;
            int messageWidth = stringWidthOf(1024, strings[19]);
            int dotCount = 1 + (smoothedTime >> 9) % 3;
            int dotWidth = stringWidthOf(1024, ".");
            int messageX = 120 - (dotWidth >> 1);
            drawText(1024, strings[19], messageX, 320, 33);
            for (int n = 0; n < dotCount; n++) {
                drawText(1024, ".", messageX + (messageWidth >> 1) + dotWidth * n, 320, 36);
            }
            return;
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        graphics.drawLine(3, 306, 3 + smoothedTime % 4000 * 237 / 4000, 306);
    }

    private static void showStageTitle() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append('\u0016');
        buffer.append(strings[50 + stage]);
        if (gameMode == 2 && continues != 0) {
            buffer.append('\n');
            buffer.append('\u001b');
            buffer.append("1:");
            buffer.append(strings[60 + continues - 1]);
        }
        layoutText(3, 1024, buffer.toString(), 212, 320, true, false);
    }

    private static void resetExplosion() {
        explodeOn = false;
        explodeLoop = false;
        dirty = false;
        explodeTimer = 0;
        clearExplosion();
    }

    private static void clearExplosion() {
    }

    /** Low byte holds a level number; bits 0x400, 0x800 and 0x1000 mark what was just unlocked. */

    private static void handleStateCommand(int command) {
        if (counts[cellSize] == 6) {
            if (cursorY == 0 && saveData[5] == 1 || cursorY == 1 && saveData[6] == 1 || cursorY == 2 && saveData[7] == 1) {
                enemyCount = 10;
                pendingAction = cursorY + 1;
                exitRequested = true;
                dirty = true;
            } else {
                openMenu(cursorY + 7);
            }
        }
        if (command == 16) {
            restartRound();
            exitRequested = true;
        }
        if (command == 17) {
            pendingAction = 0;
            hitFlag = true;
            exitRequested = true;
        }
        if (command == 18) {
            explodeLoop = true;
            exitRequested = true;
            finishLevel();
        }
        if (command == 11) {
            exitRequested = true;
            finishLevel();
        }
        if (command == 9) {
            // Wipe all stage records and progress
            for (int index = 0; index < eventData.length; index += 2) {
                eventData[index] = 0;
                eventData[index + 1] = -1;
            }
            for (int index = 0; index < rowCounts.length; index++) {
                rowCounts[index] = 0;
            }
            computeBitCounts();
            enemyCount = 0;
            stage = 0;
            saveData[4] = 0;
            saveData[5] = 0;
            saveData[6] = 0;
            saveData[7] = 0;
            autoPlay2 = false;
            debugFlag = 0;
            saveOptions();
            saveState();
            return;
        }
    }

    private static void drawSkyBackground(boolean scrolling) {
        short tileWidth = readShortAt(1);
        int startX;
        if (scrolling) {
            startX = -(smoothedTime * 28 / 800 % tileWidth);
        } else if ((startX = -(readShortAt(1) * 7 / 13 - 120)) > 0) {
            startX = 0;
        }
        int horizonY = readTileValue(1) + 14;
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16725249);
        graphics.fillRect(0, 0, 240, horizonY);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
        graphics.fillRect(0, horizonY, 240, 320 - horizonY);
        for (int x = startX; x < 240; x += tileWidth) {
            drawSpriteAt(1, 0, x, 14, 20, 0);
        }
    }

    private static void drawMenuBackground() {
        if (combo == 2) {
            return;
        }
        if (isFinished) {
            drawSkyBackground(false);
        } else {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (!fastMode2 && counts[cellSize] != 10) {
            drawFrame(14, 140, 226, 319);
            if (counts[cellSize] == 0) {
                drawFrame(4, 78, -7, 24, 0);
                drawFrame(71, 120, 23, 17, 0);
                drawFrame(72, 175, 0, 20, 0);
                drawFrame(5, 120, 86, 17, 0);
            } else {
                drawFrame(5, 120, 54, 3, 0);
            }
            if (counts[cellSize] != 0) {
                drawTitle();
            }
            if (combo == 0 || combo == 5) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0xa20e13 | 0xff000000);
                graphics.fillRect(15, rowsCleared - 1, 211, 20);
            }
        }
    }

    private static void processExitRequests(int state) {
        if (state == 0 && pendingExit >= 0) {
            pendingExit = -1;
            stopAllSounds();
        }
        if (state == 0 && explodeLoop) {
            explodeLoop = false;
            explodeOn = false;
            openMenu(10);
        }
        if (state == 0 && dirty) {
            explodeLoop = false;
            explodeOn = false;
            dirty = false;
            openMenu(6);
            cursorY = continues - 1;
            stage = 0;
            continues = 0;
            enemyCount = 0;
            pendingAction = 0;
            if (explodeTimer > 0) {
                enemyCount = 10;
                pendingAction = explodeTimer;
                explodeTimer = 0;
                exitRequested = true;
            }
        }
        if (state == 0 && explodeOn) {
            explodeLoop = false;
            explodeOn = false;
            openMenu(10);
            cursorY = stage;
            pendingAction = 0;
            exitRequested = true;
        }
    }

    private static void enterState(int state) {
        if (state == 10) {
            if (debugFlag == 0) {
                explodeX = 0;
                explodeY = smoothedTime;
            } else {
                String message;
                if ((debugFlag & 0x800) != 0) {
                    explodeX = 3;
                    stage = enemyCount = debugFlag & 0xff;
                    message = new StringBuffer().append(strings[41]).append('\n').append(strings[28]).toString();
                } else {
                    explodeX = 1;
                    stage = debugFlag & 0xff;
                    enemyCount = stage + 1;
                    message = strings[40];
                }
                layoutText(0, 1024, message, 212, 292, true, false);
                playSound(2, 128, 1);
                explodeY = smoothedTime;
            }
            explodeSpeed = smoothedTime;
            explodeFrame = stage << 16;
        }
    }

    private static void paintState(int state) {
        if (state == 10) {
            hasSave = false;
            // Level carousel: 105 px per level, scroll position in 16.16 fixed point
            if (explodeX == 1) {
                int elapsed = smoothedTime - explodeSpeed;
                explodeSpeed = smoothedTime;
                int distance = (enemyCount << 8) - (explodeFrame >> 8);
                int previousVelocity = explodeSize;
                explodeSize = distance * distance / 512;
                if (distance < 0) {
                    explodeSize = -explodeSize - 256;
                }
                if (distance > 0) {
                    explodeSize += 256;
                }
                explodeFrame += (explodeSize + previousVelocity) * elapsed / 2;
                if (explodeSize > 0 && explodeFrame >= enemyCount << 16 || explodeSize < 0 && explodeFrame <= enemyCount << 16) {
                    explodeFrame = enemyCount << 16;
                    stage = enemyCount;
                    explodeY = smoothedTime;
                    if (debugFlag == 0) {
                        explodeX = 0;
                    } else {
                        explodeX = 2;
                    }
                }
            }
            int left;
            int right = (left = 120 - (explodeFrame * 105 >> 16) - 52) + 1050;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-7023635);
            graphics.fillRect(0, 0, 240, 320);
            int tileId;
            int tileWidth = getFrameWidth(tileId = (autoPlay2 ? 1 : 0) + 8);
            int tileHeight;
            for (int y = -((tileHeight = getFrameHeight(tileId)) - 320 % tileHeight >> 1); y < 320; y += tileHeight) {
                for (int x = right % tileWidth - tileWidth; x < 240; x += tileWidth) {
                    drawFrame(tileId, x, y, 20, 0);
                }
            }
            for (int x = left + 26; x <= right - 26; x += (right - left - 52) / 6) {
                drawFrame(11, x, 222, 17, 0);
            }
            if (left > 0) {
                drawFrame(10, left, 208, 40, 0);
            } else {
                left = 0;
            }
            if (right < 239) {
                drawFrame(10, right, 208, 36, 4);
            } else {
                right = 239;
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-4357357);
            graphics.fillRect(left, 166, right - left + 1, 42);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-8890592);
            graphics.fillRect(left - 14, 208, right - left + 1 + 28, 14);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            for (int level = 0; level < 10; level++) {
                int status = checkCellState(level);
                boolean highlighted = false;
                if (debugFlag != 0) {
                    if ((debugFlag & 0x400) != 0 && (debugFlag & 0xff) + 1 == level && explodeX != 0 && smoothedTime - explodeY < 3000) {
                        if ((smoothedTime - explodeY) % 1000 < 500) {
                            status = 0;
                        }
                        highlighted = true;
                    }
                    if ((debugFlag & 0x800) != 0 && (debugFlag & 0xff) == level && explodeX == 3 && smoothedTime - explodeY < 3000) {
                        if ((smoothedTime - explodeY) % 1000 < 500) {
                            status = 1;
                        }
                        highlighted = true;
                    }
                }
                int x = 120 - (explodeFrame * 105 >> 16) + level * 105;
                int bounce = 0;
                if (level == stage && status > 0 && explodeX == 0) {
                    int phase;
                    bounce = ((phase = (smoothedTime - explodeY) % 400 - 200) * phase - 40000) * 28 / 133334;
                }
                int baseImage = 0;
                if (status > 0) {
                    baseImage = 1;
                }
                drawFrame(baseImage + 12, x, 194 + bounce, 33, 0);
                int iconImage = 0;
                if (status > 0) {
                    iconImage = 1;
                }
                drawFrame(iconImage + 14 + level * 2, x, 194 + bounce - 50 + 3, 33, 0);
                if (status > 1) {
                    drawFrame(58, x, 194 + bounce - 50 + 3 - getFrameHeight(15 + 2 * level) - 1 - 1, 33, 0);
                }
                if (highlighted) {
                    drawSpriteAt(2, smoothedTime / 200 % 3, x, 147 - getFrameHeight(15 + 2 * level) / 2, 1024, 0);
                }
                int labelY = 194 + bounce - 26;
                if (level < 9) {
                    drawFrame(35 + level, x, labelY, 3, 0);
                } else {
                    drawFrame(35, x + 1, labelY, 10, 0);
                    drawFrame(34, x - 1, labelY, 6, 0);
                }
            }
            if (explodeX == 0 && (smoothedTime - explodeY) % 600 < 300) {
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                fontStyle = 0;
                if (enemyCount > 0) {
                    drawFrame(65, 80, 159, 10, 1);
                }
                if (enemyCount < 9) {
                    drawFrame(65, 160, 159, 6, 3);
                }
            }
            DirectUtils.getDirectGraphics(graphics).setARGBColor((autoPlay2 ? 16776960 : 16777215) | 0xff000000);
            fontStyle = 0;
            drawText(1024, autoPlay2 ? strings[31] : strings[32], 120, 9, 17);
            if (explodeX == 4 || (explodeX == 2 || explodeX == 3) && smoothedTime - explodeY > 3000) {
                int boxHeight = frameCounter + 14;
                if (explodeX == 4) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
                    graphics.fillRect(7, 36, 226, boxHeight);
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                    graphics.drawRect(8, 37, 223, boxHeight - 3);
                } else {
                    drawBox(7, 36, 226, boxHeight, 13673590, 7293478, true);
                }
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                fontStyle = 0;
                drawLines(1024, 14, 43, 0);
            }
            int softKey = -1;
            if (explodeX == 0 && checkCellState(stage) > 0) {
                softKey = 5;
            } else if (explodeX == 2 || explodeX == 3 || explodeX == 4) {
                softKey = 27;
            }
            drawSoftkeys(softKey, 6);
            return;
        }
    }

    private static void handleKey(int keys, int state) {
        if (state == 10) {
            if (keyMatches(keys, 42)) {
                closeMenu();
                playClick();
                return;
            }
            boolean backPressed = keyMatches(keys, 43);
            boolean selectPressed = keyMatches(keys, 196632);
            boolean leftPressed = keyMatches(keys, 131076);
            boolean rightPressed = keyMatches(keys, 131078);
            if (backPressed) {
                closeMenu();
                playClick();
                return;
            }
            if (debugFlag != 0) {
                if (smoothedTime - explodeY > 3000) {
                    if (selectPressed) {
                        if ((debugFlag & 0x1800) == 6144) {
                            debugFlag &= ~0x1000;
                            layoutText(0, 1024, strings[43], 212, 292, true, false);
                        } else {
                            debugFlag = 0;
                            explodeX = 0;
                        }
                    }
                } else if (selectPressed) {
                    explodeY = smoothedTime - 3000;
                }
                return;
            }
            if (leftPressed) {
                if (enemyCount > 0 && enemyCount <= stage) {
                    if (explodeX == 0) {
                        explodeY = smoothedTime;
                    }
                    explodeSpeed = smoothedTime;
                    explodeX = 1;
                    enemyCount--;
                    explodeSize = -256;
                }
                return;
            }
            if (rightPressed) {
                if (enemyCount < 9 && enemyCount >= stage) {
                    if (explodeX == 0) {
                        explodeY = smoothedTime;
                    }
                    explodeSpeed = smoothedTime;
                    explodeX = 1;
                    enemyCount++;
                    explodeSize = 256;
                }
                return;
            }
            if (explodeX == 4) {
                if (selectPressed) {
                    explodeX = 0;
                }
                return;
            }
            if (explodeX == 0 && selectPressed) {
                pendingAction = 0;
                if (checkCellState(enemyCount) >= 1) {
                    saveData[4] = (byte) stage;
                    saveOptions();
                    exitRequested = true;
                    return;
                }
                explodeX = 4;
                layoutText(4, 1024, strings[42], 212, 292, true, false);
            }
        }
    }

    private static void initGame() {
        levelOffsets = readByteChunk(0, 0, 22, null);
        animFrames = readByteChunk(0, 38399, 10, null);
        bulletAngle = readIntChunk(cellCache[366], cellCache[367], cellCache[368], null);
        eventData = new int[110];
        bitCounts = new byte[110];
        rowCounts = new byte[55];
        loadChunk(0, 606);
        stage = enemyCount = saveData[4];
        debugFlag = 0;
        gameMode = 0;
        autoPlay2 = false;
        autoPlay = false;
        loadState();
    }

    private static void startLevel() {
        gameMode = 1;
        initScripts();
        explodeHit = false;
        smokeOn = false;
        hitFlag = false;
        isRaining = false;
        abilityFlags[6] = -1;
        resetExplosion();
        loadFrameGroup(13);
        loadStrings(14);
        loadStageLayers();
        loadLevel(enemyCount);
        startRound(pendingAction);
        frameOffsets[838] = 2;
        gameMode = 0;
    }

    private static void endLevel() {
        saveState();
        clearLevelRows(stage);
        unloadFrameGroup(13);
        clearStrings(14);
        releaseRaceData();
        releaseLevelData();
        frameOffsets[838] = 0;
    }

    private static void finishLevel() {
        stopAllSounds();
        explodeHit = true;
    }

    private static void handleGameKey(int keys) {
        if (keyMatches(keys, 42)) {
            if (continues == 0) {
                explodeLoop = true;
                finishLevel();
                return;
            }
            goToMenu();
            return;
        }
        boolean selectPressed = keyMatches(keys, 196632);
        boolean backPressed = keyMatches(keys, 43);
        if (gameOver) {
            if (selectPressed) {
                smokeOn = true;
                isListOpen = false;
                return;
            }
            if (backPressed) {
                pendingAction = 0;
                hitFlag = true;
                isListOpen = false;
            }
            return;
        }
        if (isRaining) {
            if (selectPressed) {
                if (scrollX - selectedSlot < 1500) {
                    selectedSlot = scrollX - 1500;
                } else {
                    boolean keptResult = false;
                    int previousResult = abilityFlags[6];
                    checkQualified();
                    if (previousResult == 0 && abilityFlags[6] != 0) {
                        keptResult = true;
                        abilityFlags[6] = previousResult;
                    }
                    if (debugFlag != 0 && !keptResult) {
                        explodeLoop = true;
                        finishLevel();
                    } else {
                        pendingAction = 0;
                        hitFlag = true;
                    }
                    if (dirty) {
                        finishLevel();
                    }
                    isListOpen = false;
                    isRaining = false;
                }
                return;
            }
            if (backPressed && debugFlag == 0) {
                smokeOn = true;
                isListOpen = false;
                isRaining = false;
            }
            return;
        }
        if (!gameOver && backPressed) {
            playClick();
            if (stage < 10) {
                goToMenu();
                return;
            }
            dirty = true;
            finishLevel();
            return;
        }
        if (isListOpen) {
            lastRow = scrollX + 100;
            if (selectPressed) {
                if (dragging && scrollX - bounceOffset < 500) {
                    bounceOffset = scrollX - 500;
                } else {
                    if (!dialogOpen && listIndex < fadeTarget - 1) {
                        // Skip to the first line of the next page
                        short pageStart = enemyX[listIndex];
                        while (enemyX[listIndex] - pageStart < listSpacing - 1) {
                            listIndex++;
                        }
                        listIndex--;
                        if (listIndex >= fadeTarget) {
                            listIndex = fadeTarget - 1;
                        }
                    } else {
                        if (stage < 10) {
                            playSound(18, 150, 1);
                        }
                        if (dialogOpen) {
                            abilityFlags[10] = fadeTimer;
                        }
                        pauseScripts(dirtyMask);
                        dirtyMask = 0;
                        isListOpen = false;
                        selectedSlot = scrollX;
                    }
                    playClick();
                }
            } else if (keyMatches(keys, 131072)) {
                if (--listIndex < 0) {
                    listIndex = 0;
                }
            } else if (keyMatches(keys, 131074) && ++listIndex >= fadeTarget) {
                listIndex = fadeTarget - 1;
            }
            return;
        }
        if (dragging) {
            if (selectPressed && draggedRow >= 0) {
                cameraOffset = 1;
                if (scrollX - bounceOffset < 500) {
                    bounceOffset = scrollX - 500;
                }
                if (cameraState == 2 || cameraState == 4) {
                    targetX = comboBonus = armorTime;
                    targetY = dragToY = ammoMax;
                }
                if (layerFrame[draggedRow * 3] > 0 && layerFrame[draggedRow * 3 + 1] > gameTime) {
                    layerFrame[draggedRow * 3 + 1] = gameTime;
                }
            }
            return;
        }
        if (frameSkip >= 0) {
            targetX = comboBonus = armorTime;
            targetY = dragToY = ammoMax;
            return;
        }
        if (keyMatches(keys, 196632)) {
            actionPending = true;
        }
        if (keyMatches(keys, 262152)) {
            exitCode = 4;
        }
        if (keyMatches(keys, 262156)) {
            finished = true;
        }
    }

    private static boolean updateGame() {
        if (explodeHit) {
            return false;
        }
        if (smokeOn) {
            restartRound();
            smokeOn = false;
            return true;
        }
        if (hitFlag) {
            releaseRaceData();
            startRound(pendingAction);
            hitFlag = false;
            return true;
        }
        if (lastTouchX >= 0) {
            playSound(lastTouchX, 128, 1);
            lastTouchX = -1;
        }
        if (isListOpen || !isRaining) {
            if (!isListOpen) {
                // Fixed 30 ms simulation steps, at most 120 ms per frame
                fadeLevel += scrollY < 120 ? scrollY : 120;
                while (fadeLevel >= 30) {
                    gameTime += 30;
                    if (dragging) {
                        resumeScript(draggedRow);
                    } else if (!isListOpen) {
                        updateSprites();
                    }
                    if (isListOpen) {
                        break;
                    }
                    if (!dragging && frameSkip < 0) {
                        if (gameTime > lapIndex) {
                            updateTileAction();
                        }
                        resumeScripts();
                    }
                    updateCamera();
                    fadeLevel -= 30;
                }
            } else if (lastRow < scrollX) {
                lastRow = scrollX + 100;
                if (isKeyDown(131072)) {
                    if (--listIndex < 0) {
                        listIndex = 0;
                    }
                } else if (isKeyDown(131074) && ++listIndex >= fadeTarget) {
                    listIndex = fadeTarget - 1;
                }
            }
        }
        actionPending2 = true;
        return true;
    }

    private static void playClick() {
        playSound(1, 128, 1);
    }

    private static void paintGame() {
        drawGame();
        if (!isListOpen && isRaining) {
            drawResultPanel();
        }
    }

    private static boolean isSelectionConfirmed() {
        boolean confirmed = false;
        if (cameraOffset > 0 && dragging) {
            confirmed = true;
        }
        return confirmed;
    }

    private static void updateCountdown() {
        if (!gameOver) {
            if (gameTime - cameraY2 > 3000) {
                cameraY2 = gameTime;
                cameraX = gameTime;
                goalX = sprites[0].startX;
                goalY = sprites[0].startY - sprites[0].halfHeight;
                checkCountdown--;
                if (checkCountdown <= 0) {
                    for (int index = 0; index < 8; index++) {
                        layerFrame[index * 3] = 0;
                    }
                    setSpriteType(sprites[0], 7);
                    gameOver = true;
                    stopAllSounds();
                    playSound(11, 200, 1);
                    layoutText(2, 0, strings[39], 212, 292, true, false);
                    eventData[(levelOffsets[stage * 2] + continues) * 2] = hitMask;
                    computeBitCounts();
                    if (abilityFlags[4] == animFrame2) {
                        eventData[(levelOffsets[stage * 2] + continues) * 2] |= 0x80000000;
                    }
                    saveState();
                }
            }
            vibrate(100);
        }
    }

    // Loads the saved record "a", or resets the entries when there is none.
    private static void loadState() {
        byte[] savedRecord;
        if((savedRecord=readRecord("a"))==null){
            for(int i=0;i<110;i+=2) {
                eventData[i]=0;
                eventData[i+1]=-1;
            }
            for(int i=0;i<55;i++) rowCounts[i]=0;
        }else{
            try {
                bytesIn = new ByteArrayInputStream(savedRecord);
                dataIn = new DataInputStream(bytesIn);
                for(int i=0;i<110;i++){
                    eventData[i]=dataIn.readInt();
                }
                for(int i=0;i<55;i++){
                    rowCounts[i]=dataIn.readByte();
                }
                bytesIn=null;
                dataIn=null;
            } catch(Exception e) {
            }
        }
        if(!autoPlay2) {autoPlay2=(saveData[6]==1);}
        computeBitCounts();
    }
    // Counts the set bits (without the sign bit) of every even entry.
    private static void computeBitCounts(){
        for(int i=0;i<55;i++){
            byte bitCount=0;
            int bitsLeft=eventData[i*2]&0x7FFFFFFF;
            for(int bitPos=0;bitPos<32;bitPos++){
                if((bitsLeft&0x01)!=0) bitCount++;
                bitsLeft>>=1;
            }
            bitCounts[i]=bitCount;
        }
    }
    private static void saveState() {
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for(int i=0;i<110;i++){
                dataOut.writeInt(eventData[i]);
            }
            for(int i=0;i<55;i++){
                dataOut.writeByte(rowCounts[i]);
            }
        } catch(Exception e) {
        }
        byte[] state=bytesOut.toByteArray();
        bytesOut=null;
        dataOut=null;
        writeRecord("a",state);
    }

    /* Returns 0, 1 or 2 for the cell at the given index, from its entries and those of the previous cell. */
    private static int checkCellState(int ind) {
        if(levelOffsets[ind<<1|1]==0) return 0;
        if(ind>0 && !autoPlay2){
            ind--;
            for(int i=1;i<levelOffsets[ind<<1|1]-1;i++){
                if(eventData[(levelOffsets[ind<<1]+i)<<1|1]<0){
                    return 0;
                }
            }
            ind++;
        }
        if(!autoPlay2 && eventData[(levelOffsets[ind<<1]+4)<<1|1]<0){
            return 1;
        }
        for(int i=1;i<(autoPlay2?1:0)+4;i++){
            if(autoPlay2){
                if(eventData[(levelOffsets[ind<<1]+i)<<1|1]<0){
                    return 1;
                }
            }else{
                if((eventData[(levelOffsets[ind<<1]+i)*2]&0x80000000)==0){
                    return 1;
                }
            }
        }
        return 2;
    }

    /** Picks the action for the tile under the first sprite and the tiles beside it. **/
    private static void updateTileAction(){
        if(gameOver) {
            actionState=0;
            return;
        }
        int mapX, mapY;
        Sprite p = sprites[0];
        mapX = p.startX >> 16;
        mapY = p.startY >> 16;
        lapIndex=gameTime;
        if (mapX < 0 || mapX >= mapWidth || mapY < 0 || mapY >= mapHeight) {
            actionState = 0;
            return;
        }
        int tileAtFeet = tileMap[mapY * mapWidth + mapX] & 0xFF;
        int tileLeft, tileRight;
        tileLeft = (mapX < 1) ? -1 : (tileMap[mapY * mapWidth + mapX - 1] & 0xFF);
        tileRight = (mapX >= mapWidth - 1) ? -1 : (tileMap[mapY * mapWidth + mapX + 1] & 0xFF);
        int targetStar=-1;
        if(p.level<0 && (tileLeft & 0xF0) == 0x90) {
            targetStar=tileLeft;
        }else if(p.level>0 && (tileRight & 0xF0) == 0x90) {
            targetStar=tileRight;
        }else if((tileAtFeet & 0xF0) == 0x90) {
            targetStar=tileAtFeet;
        }
        if(targetStar>=0) {
            actionIndex=targetStar & 0xF;
            if(actorData[(actionIndex*6)+3]==0){
                actionState=5;
                return;
            }
            if(actorData[(actionIndex*6)+3]==2){
                if(actorStates[(actionIndex*2)]==1){
                    actorData[(actionIndex*6)+3]=1;
                    actorStates[(actionIndex*2)]=0;
                }
            }
            if(actorData[(actionIndex*6)+3] == 1) {
                actionState = 4;
                return;
            }
        }
        if((tileAtFeet & 0xF0) == 0x60) {
            actionState = 3;
            actionIndex = (tileAtFeet & 0x0F);
            return;
        }
        actionState = 0;
    }
    /** Frees what was loaded for the given stage. **/
    private static void clearLevelRows(int prevLevel) {
        switch(prevLevel){
            case 0:
                pathTable[1]=null;
                unloadFrameGroup(3);
                unloadFrameGroup(4);
                clearStrings(3);
                stopSoundSlot(1);
                break;
            case 1:
                pathTable[2]=null;
                unloadFrameGroup(4);
                clearStrings(4);
                stopSoundSlot(2);
                break;
            case 2:
                pathTable[3]=null;
                unloadFrameGroup(5);
                clearStrings(5);
                stopSoundSlot(3);
                break;
            case 3:
                pathTable[4]=null;
                unloadFrameGroup(6);
                clearStrings(6);
                stopSoundSlot(4);
                break;
            case 4:
                pathTable[5]=null;
                unloadFrameGroup(7);
                clearStrings(7);
                stopSoundSlot(5);
                break;
            case 5:
                pathTable[6]=null;
                unloadFrameGroup(8);
                clearStrings(8);
                stopSoundSlot(6);
                break;
            case 6:
                pathTable[7]=null;
                unloadFrameGroup(9);
                clearStrings(9);
                stopSoundSlot(7);
                break;
            case 7:
                pathTable[8]=null;
                unloadFrameGroup(10);
                clearStrings(10);
                stopSoundSlot(8);
                break;
            case 10:
                stopSoundSlot(11);
                stopSoundSlot(8);
            case 8:
                pathTable[9]=null;
                unloadFrameGroup(11);
                if(prevLevel==8){
                    clearStrings(11);
                }else {
                    clearStrings(13);
                }
                stopSoundSlot(9);
                break;
            case 9:
                pathTable[10]=null;
                unloadFrameGroup(12);
                clearStrings(12);
                stopSoundSlot(10);
                break;
        }
    }

    private static void loadStageLayers() {
        switch(enemyCount){
            case 0:
                loadChunk(1, 4360);
                loadFrameGroup(3);
                loadFrameGroup(4);
                loadStrings(3);
                requestSound(1);
                break;
            case 1:
                loadChunk(2, 6231);
                loadFrameGroup(4);
                loadStrings(4);
                requestSound(2);
                break;
            case 2:
                loadChunk(3, 6642);
                loadFrameGroup(5);
                loadStrings(5);
                requestSound(3);
                break;
            case 3:
                loadChunk(4, 8292);
                loadFrameGroup(6);
                loadStrings(6);
                requestSound(4);
                break;
            case 4:
                loadChunk(5, 20561);
                loadFrameGroup(7);
                loadStrings(7);
                requestSound(5);
                break;
            case 5:
                loadChunk(6, 18745);
                loadFrameGroup(8);
                loadStrings(8);
                requestSound(6);
                break;
            case 6:
                loadChunk(7, 6432);
                loadFrameGroup(9);
                loadStrings(9);
                requestSound(7);
                break;
            case 7:
                loadChunk(8, 4740);
                loadFrameGroup(10);
                loadStrings(10);
                requestSound(8);
                break;
            case 10:
                requestSound(11);
                requestSound(8);
            case 8:
                loadChunk(9,8216);
                loadFrameGroup(11);
                if(enemyCount==8){
                    loadStrings(11);
                }else {
                    loadStrings(13);
                }
                requestSound(9);
                break;
            case 9:
                loadChunk(10, 12885);
                loadFrameGroup(12);
                loadStrings(12);
                requestSound(10);
                break;
        }
    }

    private static void resetStates() {
        for(int i=0;i<55;i++){
            eventData[i<<1|1]=-1;
        }
        saveState();
    }
private static void startScene(){
	pendingExit=smoothedTime;
	playSound(0,0x82,1);
	return;
}
private static void drawIntroSequence(){ //=====片头=========
	int introTime=smoothedTime-pendingExit;
	drawSkyBackground(true);
	if(introTime<0x1F4) return; //500
	if(introTime<0x1388) { //5000
			
		int headX=120;
		int headY=0;
		int headF;
		if(((introTime-0x1F4)/0x64)%3==0) //500, 100
		headF=0x04;
		else headF=(((introTime-0x1F4)/0x64)%3)+0x44;
		
		int heroX=0x78;
		int heroF=0x44;
		if(introTime<0x3E8) { //1000
			headX=-0x2D+(0xA5*(introTime-0x1F4))/0x1F4; //500,500
			heroF=-0x1;
		}else
		if(introTime<0x7D0) heroF=-0x1; //2000
		else
		if(introTime<0x9C4) heroX=0x11F-(0xB5*(introTime-0x7D0))/0x1F4; //2500,500 
		else
		if(introTime>=0x1194 && introTime<0x1388) { //4500, 5000
			headX=0x78+(0xA5*(introTime-0x1194))/0x1F4; //4500,500
			heroX=0x78-(0xA7*(introTime-0x1194))/0x1F4;
		}
		if(heroF>=0)
		drawFrame(heroF,heroX,0xCE,3,0);
		if(headF>=0)
		drawFrame(headF,headX,0x92,3,0);
		return;
	}
	if(introTime<0x30D4) { //12500
		int f=-0x1;
		int x=0x78;
		int face=0x0;
		if(introTime<0x2134) { //8500
			f=0x42;
			if(introTime<0x1770) //6000
				x=0x13A-(0xD0*(introTime-0x157C))/0x1F4; //5500,500
			else
			if(introTime>=0x1F40 && introTime<0x2134) //8000, 8500
				x=0x78-(0xC2*(introTime-0x1F40))/0x1F4; //8000,500
		}else
		if(introTime>=0x251C && introTime<0x30D4) { //9500, 12500
			f=0x43;
			if(introTime<0x2710) //10000
				x=0x11C-(0xB2*(introTime-0x251C))/0x1F4; //9500,500
			else
			if(introTime>=0x2EE0 && introTime<0x30D4) //12000, 12500
				x=0x78-(0xA4*(introTime-0x2EE0))/0x1F4; //12000,500
		}
		if(f>=0)drawFrame(f,x,0xA0,3,0);
		return;
	}
	if(introTime>=0x32C8) { //13000
		pendingExit=-1;
		instance.keyPressed(frameOffsets[31] - 50);
		explodeCount=smoothedTime;
	}
}
public GameScreen() {
    super(false);
}

public GameScreen(MainMidlet mainMidlet) {
    super(false);
	midlet=mainMidlet;
	instance=this;
	setFullScreenMode(true);
	gameThread=new Thread(this);
}
}
