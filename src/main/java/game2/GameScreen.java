/*
 * Runs a complete phone game on a 240x320 full-screen MIDP canvas, with all of its state held in
 * static fields. A worker thread created by the constructor loops in run(): each pass advances the
 * timers, drains a key queue that keyPressed and keyReleased fill, updates either the menu system
 * or the running level, and asks for a repaint that paint() draws into a back buffer. Resources
 * come from packed files under /b/: lookup tables, palettes, images stored as raw pixels and
 * re-encoded into PNG bytes in memory, strings, sounds, level maps, and small bytecode scripts run
 * by an interpreter. A level moves the player in fixed 25 ms steps with tile collision and bounce
 * physics, and its scripts react to contacts and timed events. Options, star ratings and high
 * scores are kept in record stores.
 */
package game2;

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

/**
 * Every helper is static and shares the fields below. The one instance, stored in instance, is
 * needed only for canvas calls such as repaint, serviceRepaints, keyPressed and
 * getClass().getResourceAsStream.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /** Table of CRCs of all 8-bit messages. */
    public static int[] crcTable;
    /**
     * Running CRC-32 register. writeChunk seeds it with -1 before each chunk and writes its
     * complement after.
     */
    public static int crc;
    /**
     * Next write index into imageBuffer while a PNG is being built.
     */
    public static int pngWritePos;
    /** Length of the last PNG built in imageBuffer. */
    public static int pngLength;
    /**
     * Set by encodePng: true for RGBA images (palette index 255). flipPixels and transposePixels
     * read it to move four bytes per pixel instead of one.
     */
    public static boolean useAlpha;
    /**
     * Chunk type names, written out and fed to the CRC as four ASCII bytes each.
     */
    public static final byte[] ihdrName = "IHDR".getBytes();
    public static final byte[] PLTE_NAME = "PLTE".getBytes();
    public static final byte[] tRNS_NAME = "tRNS".getBytes();
    public static final byte[] IEND_NAME = "IEND".getBytes();
    public static final byte[] IDAT_NAME = "IDAT".getBytes();
    /** RGB565 palettes; entry 0 of each is unused. */
    public static short[][] paletteTable;
    /**
     * Set only after the whole palette file has been read. A failed read leaves it false, so the
     * next loadImageGroup tries again.
     */
    public static boolean palettesLoaded = false;
    /** Data of the chunk being written. */
    public static byte[] chunkBuffer = new byte[4096];
    /** PNG output at the start, raw pixel data at the end. */
    public static byte[] imageBuffer = new byte[17431];
    /** Palette index of the current image, 255 for RGBA. */
    public static int paletteIndex;
    /** Whether width and height are swapped in the PNG. */
    public static boolean transposed;
    /**
     * Size of the image as stored in the resource. transposePixels keeps these values, and
     * encodePng swaps them when transposed is set.
     */
    public static int pngWidth;
    public static int pngHeight;
    /** Untransformed copy of the raw pixel data. */
    public static byte[] pixelBackup = new byte[17431];
    /**
     * Index in imageBuffer where the raw pixels of the current image begin; set by backupPixels.
     */
    public static int pixelOffset;
    /**
     * All loaded images. Each group owns the range from resShortTable[495 + group] up to the next
     * group's start, and each base image is followed by its transformed variants.
     */
    public static Image[] images = new Image[841];
    /** Transform of the image that follows each entry, 15 ends a list. */
    public static int[] variantTransforms = new int[841];
    /**
     * Offset of the pixel bytes from pixelOffset, computed by encodePng.
     */
    public static int pixelDataStart;
    /**
     * tick at which the current prioritised sound is expected to end; Integer.MAX_VALUE for
     * endless loops.
     */
    public static int soundEndTime = 0;
    public static int soundPriority = 0;
    /**
     * Per sound bank: 0 not wanted, 1 requested but not loaded, 2 loaded.
     */
    public static byte[] soundBankState;
    /**
     * Player that is created again for each play of a sound kept as raw bytes.
     */
    public static Player player;
    public static int volume = 100;
    /**
     * Sound slots: a prefetched Player for format 3, the raw bytes for other formats, or null.
     */
    public static Object[] soundObjects;
    public static boolean soundInitialized = false;
    public static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * RGB used by drawText for the shadow and outline passes. The main text colour is whatever
     * colour the Graphics already has.
     */
    public static int outlineColor;
    /**
     * Font cache key for applyFont: font id, frame number and target Graphics of the last setFont.
     */
    public static int lastFontId = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastFontGraphics = null;
    /**
     * Last clip set through setClip, so applyClip can restore it.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Incremented once per updateTimers call. applyFont uses it to recognise a new frame.
     */
    public static int frameCounter;
    /**
     * Smoothed milliseconds since timerBase, advanced by updateTimers.
     */
    public static int tick;
    /**
     * Milliseconds of play, summed only while inGame and not frozen.
     */
    public static int playTime;
    /**
     * Smoothed milliseconds since the previous frame. It is forced to 10 after a jump of more than
     * a second and clamped at 0.
     */
    public static int frameDelta;
    public static boolean blinkVisible;
    public static int blinkTime;
    public static boolean playTimeFrozen;
    /**
     * Real milliseconds since timerBase at the last updateTimers call.
     */
    public static int realTime;
    public static int previousTick;
    public static int frameSampleCount;
    public static int averageFrameTime;
    public static int timerBase;
    /**
     * Real timestamps of the last four frames, oldest first, used to average the frame time.
     */
    public static int[] frameTimes = new int[4];
    /**
     * 94 saved bytes: [0] sound on, [1] vibration on, [2] volume 0..64, and from [4] one star
     * rating per slot at 4 + world*30 + stage*5 + slot.
     */
    public static byte[] optionsRecord;
    /**
     * Lookup tables read from resource i at start-up. Most constant offsets used in this class
     * index into these three arrays.
     */
    public static byte[] resByteTable;
    public static short[] resShortTable;
    public static int[] resIntTable;
    public static boolean initialized;
    /**
     * Volume found in the options record, held back until sound is switched on through item 7.
     */
    public static byte savedVolume;
    public static boolean showLoadingBox;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    /**
     * Strings by id. Each string group fills the range from resShortTable[490 + group] up to the
     * next group's start.
     */
    public static String[] texts = new String[284];
    /**
     * Queued key codes, shifted by +50 so the raw range -50..60 maps to indices 0..110.
     */
    public static int[] keyQueueCodes = new int[20];
    /**
     * Whether each shifted key code is currently held, as processKeyQueue last saw it.
     */
    public static boolean[] keysHeld = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    /**
     * Set by each key callback. The repaint wait in run keeps looping while keys keep arriving.
     */
    public static boolean keyEventSeen;
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    /**
     * Target of all drawing helpers; paint points it at backBufferGraphics.
     */
    public static Graphics canvasGraphics;
    /**
     * Set by requestFrame so paint draws only frames the game asked for.
     */
    public static boolean repaintPending = false;
    /**
     * Cleared by requestFrame and set by paint once the back buffer has been copied to the screen.
     */
    public static boolean framePainted;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream outStream;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream inStream;
    /**
     * True from startLevel until updateGame reports that the level has been left, including while
     * the level's own menu is shown.
     */
    public static boolean gameInProgress;
    /**
     * True while the level itself is on screen and updated, false while any menu is shown.
     */
    public static boolean inGame;
    /**
     * Makes paintScreen draw the loading box or loading screen instead of the normal view.
     */
    public static boolean loadingFrameActive;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set the run loop only sleeps.
     */
    public static boolean midletPaused;
    /**
     * Set by the update functions when a new frame should be painted.
     */
    public static boolean redrawRequested;
    public static BackupMidlet hostMidlet;
    public static Thread thread;
    public static GameScreen instance;
    /**
     * Time of the last key press, used to decide when the menu may sleep.
     */
    public static int lastKeyTime;
    /**
     * Guards the key queue and lets the run loop wait for a key press while idle.
     */
    public static Object lock = new Object();
    /**
     * Set by drawMenu on static menus and cleared by animated screens, so the run loop only idles
     * while nothing moves.
     */
    public static boolean idleSleepAllowed;
    /**
     * Makes updateMenuCursor return false, which the run loop takes as the signal to start or
     * resume the level.
     */
    public static boolean leaveMenuRequested;
    public static boolean onTitleScreen;
    public static boolean confirmDialogOpen;
    public static boolean titleAnimStarted;
    public static boolean mainMenuSetupDone;
    public static int confirmItem;
    public static String dialogText;
    /**
     * Menu ids from the root at index 0 up to menuDepth. savedMenuCursors keeps each level's
     * cursor while a deeper menu is open.
     */
    public static int[] menuStack = new int[9];
    public static int[] savedMenuCursors = new int[9];
    /**
     * Item ids of the rows of the current menu, with hidden items left out.
     */
    public static int[] menuRowItems = new int[31];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuRowCount;
    public static int menuType;
    public static int menuTitleTextId;
    public static int menuFirstVisibleRow;
    public static int pendingMainSubmenu;
    public static int pendingInGameMenu;
    public static int menuTextScroll;
    public static int menuVisibleRows;
    public static int menuCursorY;
    public static int confirmDialogPage;
    public static String layoutText;
    public static short[] layoutWords = new short[1500];
    public static short[] layoutLineY = new short[250];
    public static int layoutWordsLength;
    public static int scrollPositionCount;
    public static int layoutLineYCount;
    public static int layoutMaxHeight;
    public static int layoutTextHeight;
    public static int layoutPageIndex;
    public static int savedWrapPage;
    public static int paginatedLinesPerPage;
    public static int paginatedLineCount;
    public static int paginatedPageCount;
    public static int maxScrollLine;
    public static int savedWrapFont;
    public static int savedWrapWidth;
    public static int savedWrapHeight;
    public static String savedWrapText;
    public static boolean savedWrapStretch;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int textBoxTextX;
    public static int textBoxTextY;
    public static int layoutWidestLine;
    public static int textBoxFont;
    public static int textScrollLine;
    public static boolean layoutReady;
    public static int[] sinTable;
    public static int[] cosTable;
    public static Random random;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] tileDefinitions;
    public static short[] mapCells;
    public static int levelTheme;
    public static int[] tileAnimStart;
    public static int[] tileAnimDuration;
    public static int mapMarginX;
    public static int mapMarginY;
    public static int mapTopY;
    public static int mapBottomY;
    public static int mapLeftX;
    public static int mapRightX;
    public static int bottomBorderHeight;
    public static int mapPixelHeight;
    public static int rightBorderWidth;
    public static int loadedLevel;
    public static int[] playerState;
    public static int[] table12;
    public static int[] orbitData;
    public static int orbitTick;
    public static int shipSpriteAngle;
    public static int shipSpriteSpin;
    public static int shipScreenX;
    public static int shipScreenY;
    public static int orbitLastDx;
    public static int orbitLastDy;
    public static int scorePopupX;
    public static int scorePopupY;
    public static int scorePopupStartY;
    public static int scorePopupValue;
    public static int targetIconBlinkStart;
    public static int aimOriginX;
    public static int aimOriginY;
    public static int aimHeading;
    public static boolean flag22;
    public static int spiralPhase;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int[] scriptCode;
    public static int[] mapEntityData;
    public static int mapEntityCount;
    public static int tickScriptStart;
    public static int restScriptStart;
    public static int[] scriptRegisters;
    public static int scriptEntity;
    public static int scriptEntityType;
    public static int targetsRequired;
    public static boolean runningInitScript;
    public static int timeLeftTicks;
    public static int[] particleData;
    public static int nextParticleSlot;
    public static boolean rayBlocked;
    public static boolean playerAtRest;
    public static int rayStopX;
    public static int rayStopY;
    public static int contactNormalX;
    public static int contactNormalY;
    public static int bounceVelocityX;
    public static int bounceVelocityY;
    public static int contactTile;
    public static int contactEntityRef;
    public static int impactSpeed;
    public static int gravityAccel;
    public static int lastMoveTick;
    public static int triggerCause;
    public static int normalSumX;
    public static int normalSumY;
    public static int lastHitTile;
    public static int lastHitEntityRef;
    public static short[] touchedEntityRefs;
    public static int physPosX;
    public static int physPosY;
    public static int physVelX;
    public static int physVelY;
    public static int headingAngle;
    public static int launchPower;
    public static boolean inLiftZone;
    public static int boostCharge;
    public static int boostUseCount;
    public static int boostTileNormalX;
    public static int boostTileNormalY;
    public static int neighborCellX;
    public static int neighborCellY;
    public static short[] neighborTiles;
    public static int flightTicks;
    public static boolean boostTriggered;
    public static int playerLostTime;
    public static boolean pauseKeyAllowed;
    public static int turnKeyPressTime;
    public static int controlMask;
    public static int[] rankParticles;
    public static int nextRankParticle;
    public static int rankScreenTime;
    public static int rankParticleClock;
    public static boolean[] trackSpriteBurst;
    public static int[] trackSprites;
    public static int introElapsed;
    public static int introStageTime;
    public static int introStepClock;
    public static int introStage;
    public static int previousIntroStage;
    public static boolean introFinished;
    public static int lastFramePollTick;
    public static int hudLastBoost;
    public static int hudBoostChange;
    public static int hudBoostChangeTime;
    public static int hudScore;
    public static boolean hudNewRecord;
    public static boolean messageVisible;
    public static int messageNextState;
    public static int talkEndTime;
    public static int nextMouthTime;
    public static int portraitFrame;
    public static int messageDelayUntil;
    public static boolean messageDelayed;
    public static boolean resultsPanelOpen;
    public static int resultStepTime;
    public static int resultStep;
    public static int resultScore;
    public static int resultScoreBeforeBoost;
    public static int resultStepDelay;
    public static int resultTargetsCollected;
    public static int resultCountTotal;
    public static int resultCounter;
    public static int stageRating;
    public static int previousStageRating;
    public static boolean resultCountingDone;
    public static int stageHighScore;
    public static boolean ratingRaised;
    public static byte resultPhase;
    public static boolean flag36;
    public static int displayedResultScore;
    public static boolean newRecordCounting;
    public static boolean unlockNoticePending;
    public static boolean newHighScore;
    public static boolean resultFastForward;
    public static int scoreSlideStart;
    public static int countThrottleTick;
    public static int[] highScores;
    public static int demoScene;
    public static int demoSceneTime;
    public static boolean demoShipActive;
    public static int[] demoCaptions;
    public static boolean levelExitRequested;
    public static int gameClock;
    public static int gameFrameDelta;
    public static int playStateTimer;
    public static int stepTimeAccumulator;
    public static int playState;
    public static int savedLaunchHeading;
    public static int savedLaunchPower;
    public static int buff164;
    public static int levelRetried;
    public static int launchCount;
    public static int aimCaptionStart;
    public static int aimStartTime;
    public static int tutorialHintX;
    public static int tutorialHintY;
    public static boolean flyoverActive;
    public static int flyoverLastTime;
    public static int flyoverX;
    public static int flyoverY;
    public static int flyoverAxis;
    public static int flyoverDirX;
    public static int flyoverDirY;
    public static short allowedDirectionMask;
    public static int aimCameraX;
    public static int aimCameraY;
    public static int starsAtLevelStart;
    public static int[] stageData;
    public static boolean returnedFromLevel;
    public static boolean rankChanged;
    public static int worldIndex;
    public static int stageIndex;
    public static int stageSlotIndex;
    public static int playedSlotIndex;
    public static int previousSlotStars;
    public static int starBlinkTimer;
    public static boolean allSlotsCompleted;
    public static boolean allSlotsTwoStars;
    public static boolean allParScoresBeaten;
    public static boolean perfectMedalAwarded;
    public static boolean twoStarMedalAwarded;
    public static boolean completionMedalAwarded;
    public static boolean rebuildingMenuStack;
    public static int worldCursor;
    public static boolean menuMusicStarted;
    public static boolean medalsPending;
    public static int worldIconSlideStart;
    public static boolean cameFromWorldSelect;
    public static int twoStarSlotCount;
    public static int oneStarSlotCount;

    private static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Update CRC from array content.
     */
    private static void updateCrc(byte[] buffer, int len) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int n = 0; n < len; n++) {
            crc = crcTable[(crc ^ buffer[n]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int val) {
        chunkBuffer[offset] = (byte) (val >>> 24);
        chunkBuffer[offset + 1] = (byte) (val >>> 16 & 0xFF);
        chunkBuffer[offset + 2] = (byte) (val >>> 8 & 0xFF);
        chunkBuffer[offset + 3] = (byte) (val & 0xFF);
    }

    private static void writeBytes(byte[] buffer, int len) {
        for (int n = 0; n < len; n++) {
            imageBuffer[pngWritePos++] = buffer[n];
        }
    }

    private static void writeInt(int val) {
        imageBuffer[pngWritePos++] = (byte) (val >>> 24);
        imageBuffer[pngWritePos++] = (byte) (val >>> 16);
        imageBuffer[pngWritePos++] = (byte) (val >>> 8);
        imageBuffer[pngWritePos++] = (byte) val;
    }

    /**
     * Copy a chunk to PNG file.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        writeInt(len);
        writeBytes(type, 4);
        writeBytes(chunkBuffer, len);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, len);
        writeInt(~crc);
    }

    /**
     * Builds a PNG in imageBuffer from the raw pixels at offset, with uncompressed
     * deflate blocks. Returns the offset after the pixels read.
     */
    private static int encodePng(int offset) throws Exception {
        pngWritePos = 0;
        byte[] signature;
        writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = transposed ? pngHeight : pngWidth;
        int height = transposed ? pngWidth : pngHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // bit depth
        chunkBuffer[8] = 8;
        boolean alpha = false;
        if (palette == 255) {
            alpha = true;
        }
        useAlpha = alpha;
        // color type
        if (useAlpha) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        // compression method
        chunkBuffer[10] = 0;
        // filter method
        chunkBuffer[11] = 0;
        // interlace method
        chunkBuffer[12] = 0;
        writeChunk(ihdrName, 13);
        if (palette != 255) {
            for (int n = 1; n < paletteTable[palette].length; n++) {
                short color = paletteTable[palette][n];
                int r = color >> 11 & 0x1f;
                chunkBuffer[n * 3] = (byte) ((r << 3) + (r >> 2));
                int g = color >> 5 & 0x3f;
                chunkBuffer[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1f;
                chunkBuffer[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE_NAME, paletteTable[palette].length * 3 + 3);
            writeChunk(tRNS_NAME, 1);
        }
        pixelDataStart = offset - pixelOffset;
        // zlib header
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(IDAT_NAME, 2);
        // Adler-32 sums
        int a = 1;
        int b = 0;
        int remain = (width + 1) * height;
        int column = 0;
        do {
            int copyLen = remain;
            if (palette == 255 && copyLen > 1015) {
                copyLen = 1015;
            } else if (copyLen > 4087) {
                copyLen = 4087;
            }
            remain -= copyLen;
            if (palette == 255) {
                int outPos = 0;
                int count = 0;
                while (count < copyLen) {
                    // each row starts with a filter byte 0
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        int byte0 = imageBuffer[offset];
                        offset++;
                        int byte1 = imageBuffer[offset];
                        offset++;
                        int byte2 = imageBuffer[offset];
                        offset++;
                        int byte3 = imageBuffer[offset];
                        offset++;
                        if (byte3 < 0) {
                            byte3 += 256;
                        }
                        if (byte2 < 0) {
                            byte2 += 256;
                        }
                        if (byte1 < 0) {
                            byte1 += 256;
                        }
                        if (byte0 < 0) {
                            byte0 += 256;
                        }
                        chunkBuffer[outPos + 5] = (byte) byte2;
                        a = (a + byte2) % 65521;
                        b = (b + a) % 65521;
                        outPos++;
                        chunkBuffer[outPos + 5] = (byte) byte1;
                        a = (a + byte1) % 65521;
                        b = (b + a) % 65521;
                        outPos++;
                        chunkBuffer[outPos + 5] = (byte) byte0;
                        a = (a + byte0) % 65521;
                        b = (b + a) % 65521;
                        outPos++;
                        value = byte3;
                    }
                    column++;
                    chunkBuffer[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    a = (a + value) % 65521;
                    b = (b + a) % 65521;
                    count++;
                    outPos++;
                }
                copyLen = outPos;
            } else {
                for (int n = 0; n < copyLen; n++) {
                    // each row starts with a filter byte 0
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = imageBuffer[offset];
                        offset++;
                    }
                    column++;
                    chunkBuffer[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    a = (a + value) % 65521;
                    b = (b + a) % 65521;
                }
            }
            // final block marker
            if (remain == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (copyLen & 0xff);
            chunkBuffer[2] = (byte) (copyLen >>> 8 & 0xff);
            chunkBuffer[3] = (byte) (0xFFFF - copyLen & 0xff);
            chunkBuffer[4] = (byte) (0xFFFF - copyLen >>> 8 & 0xff);
            writeChunk(IDAT_NAME, copyLen + 5);
        } while (remain > 0);
        // check sum
        putInt(0, (b << 16) + a);
        writeChunk(IDAT_NAME, 4);
        writeChunk(IEND_NAME, 0);
        pngLength = pngWritePos;
        return offset;
    }

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }
            paletteTable = new short[count][];
            for (int n = 0; n < count; n++) {
                int size;
                if ((size = resourceStream.readByte()) < 0) {
                    size += 256;
                }
                paletteTable[n] = new short[size];
                for (int k = 1; k < size; k++) {
                    paletteTable[n][k] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void backupPixels(int offset, int len) {
        pixelOffset = offset;
        for (int n = 0; n < len; n++) {
            pixelBackup[n] = imageBuffer[n + offset];
        }
    }

    /**
     * Writes the saved pixels back mirrored horizontally and/or vertically.
     */
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int dst = pixelOffset + pixelDataStart;
        int src = pixelDataStart;
        if (mirrorX) {
            step = -1;
            dst += useAlpha ? (pngWidth - 1) * 4 : pngWidth - 1;
            if (!mirrorY) {
                rowSkip = pngWidth * 2;
            }
        }
        if (mirrorY) {
            dst += useAlpha ? pngWidth * (pngHeight - 1) * 4 : pngWidth * (pngHeight - 1);
            if (!mirrorX) {
                rowSkip = -pngWidth * 2;
            }
        }
        for (int y = 0; y < pngHeight; y++) {
            for (int x = 0; x < pngWidth; x++) {
                imageBuffer[dst] = pixelBackup[src];
                if (useAlpha) {
                    imageBuffer[dst + 1] = pixelBackup[src + 1];
                    imageBuffer[dst + 2] = pixelBackup[src + 2];
                    imageBuffer[dst + 3] = pixelBackup[src + 3];
                    dst += step * 4;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += useAlpha ? rowSkip * 4 : rowSkip;
        }
    }

    /**
     * Writes the saved pixels back with rows and columns swapped, optionally mirrored.
     */
    private static void transposePixels(boolean mirrorX, boolean mirrorY) {
        transposed = true;
        int step = pngHeight;
        int rowSkip = -pngWidth * pngHeight + 1;
        int dst = pixelOffset + pixelDataStart;
        int src = pixelDataStart;
        if (mirrorX && mirrorY) {
            step = -pngHeight;
            rowSkip = pngHeight * pngWidth - 1;
            dst += useAlpha ? (pngWidth * pngHeight - 1) * 4 : pngWidth * pngHeight - 1;
        } else if (mirrorX) {
            rowSkip = -pngHeight * pngWidth - 1;
            dst += useAlpha ? (pngHeight - 1) * 4 : pngHeight - 1;
        } else if (mirrorY) {
            rowSkip = pngHeight * pngWidth + 1;
            step = -pngHeight;
            dst += useAlpha ? pngHeight * (pngWidth - 1) * 4 : pngHeight * (pngWidth - 1);
        }
        for (int y = 0; y < pngHeight; y++) {
            for (int x = 0; x < pngWidth; x++) {
                imageBuffer[dst] = pixelBackup[src];
                if (useAlpha) {
                    imageBuffer[dst + 1] = pixelBackup[src + 1];
                    imageBuffer[dst + 2] = pixelBackup[src + 2];
                    imageBuffer[dst + 3] = pixelBackup[src + 3];
                    dst += step * 4;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += useAlpha ? rowSkip * 4 : rowSkip;
        }
    }

    private static void applyTransform(int transform) throws Exception {
        int n = 0;
        while (true) {
            if (n >= pixelDataStart) {
                switch (transform) {
                    case 1:
                        transposePixels(true, false);
                        break;
                    case 2:
                        flipPixels(true, true);
                        break;
                    case 3:
                        transposePixels(false, true);
                        break;
                    case 4:
                        flipPixels(true, false);
                        break;
                    case 5:
                        flipPixels(false, true);
                        break;
                    case 6:
                        transposePixels(false, false);
                        break;
                    case 7:
                        transposePixels(true, true);
                        break;
                    default:
                        break;
                }
                encodePng(pixelOffset);
                return;
            }
            imageBuffer[n + pixelOffset] = pixelBackup[n];
            n++;
        }
    }

    /**
     * Index in images of the image with the given transform, or of the last
     * variant when that transform is not there.
     */
    private static int findImage(int imageId, int transform) {
        int index = resShortTable[503 + imageId];
        if (transform != 0) {
            int current;
            do {
                if ((current = variantTransforms[index]) == 15) {
                    return index;
                }
                index++;
            } while (current != transform);
            return index;
        }
        return index;
    }

    private static int getImageHeight(int imageId) {
        int index = findImage(imageId, 0);
        return images[index].getHeight();
    }

    private static int getImageWidth(int imageId) {
        int index = findImage(imageId, 0);
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        int index = resShortTable[495 + group];
        loadPalettes();
        if (images[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < resShortTable[495 + (group + 1)]; index = readImage(index)) {
                loadingProgress(2, index);
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    private static void unloadImageGroup(int group) {
        for (int index = resShortTable[495 + group]; index < resShortTable[495 + (group + 1)]; index++) {
            images[index] = null;
        }
    }

    /**
     * Reads one image and its transformed variants; returns the next free index.
     */
    private static int readImage(int index) {
        try {
            pngWidth = resourceStream.readUnsignedShort();
            pngHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            int size = (paletteIndex == 255 ? pngWidth * 4 : pngWidth) * pngHeight;
            int start;
            readFully(start = 17431 - size - 1, size, imageBuffer);
            transposed = false;
            backupPixels(start, size);
            encodePng(start);
            images[index] = createImage(imageBuffer, 0, pngLength);
            int count;
            if ((count = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[count];
                for (int n = 0; n < count; n++) {
                    transforms[n] = resourceStream.readByte();
                }
                for (int n = 0; n < count; n++) {
                    applyTransform(transforms[n]);
                    images[index + 1] = createImage(imageBuffer, 0, pngLength);
                    variantTransforms[index] = transforms[n];
                    index++;
                }
                variantTransforms[index] = 15;
            }
        } catch (Exception e) {
        }
        return index + 1;
    }

    private static void drawCell(int i, int j, int k, int l, int i1)
    {
        int j1 = getImageWidth(i);
        int k1 = getImageHeight(i);
        // rotated transforms swap width and height
        if(i1 == 1 || i1 == 3 || i1 == 6 || i1 == 7)
        {
            int l1 = j1;
            j1 = k1;
            k1 = l1;
        }
        j -= getAlignOffsetX(l, j1);
        k -= getAlignOffsetY(l, k1);
        int i2 = findImage(i, i1);
        canvasGraphics.drawImage(images[i2], j, k, 0);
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
            if(soundObjects[k] instanceof Player)
                try
                {
                    ((VolumeControl)((Player)soundObjects[k]).getControl("VolumeControl")).setLevel(volume);
                }
                catch(Exception exception) { }

        if(player instanceof Player)
            try
            {
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
            }
            catch(Exception exception1) { }
    }

    private static void initSound()
    {
        soundBankState = new byte[3];
        soundObjects = new Object[10];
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
                                soundObjects[word2] = null;
                            else
                            if(byte0 != 3)
                            {
                                soundObjects[word2] = abyte0;
                            } else
                            {
                                soundObjects[word2] = Manager.createPlayer(new ByteArrayInputStream(abyte0), getMimeType(byte0));
                                ((Player)soundObjects[word2]).prefetch();
                                try
                                {
                                    ((VolumeControl)((Player)soundObjects[word2]).getControl("VolumeControl")).setLevel(volume);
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
        if(optionsRecord[0] != 0)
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
                    if(soundObjects[word2] instanceof Player)
                        ((Player)soundObjects[word2]).close();
                    soundObjects[word2] = null;
                }
                catch(Exception exception) { }
            }

        }
        soundBankState[i] = 0;
    }

    private static void playSound(int i, int j, int k)
    {
        byte byte0 = resByteTable[1346 + i];
        if(optionsRecord[0] == 0 || byte0 == 0)
            return;
        // a lower-priority sound does not interrupt one that is still playing
        if(byte0 != 3 && j < soundPriority && tick < soundEndTime)
            return;
        if(byte0 != 3)
        {
            soundEndTime = k == 0 ? Integer.MAX_VALUE : tick + resIntTable[14 + i] * k;
            soundPriority = j;
        }
        short word0 = resShortTable[1296 + i];
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
            try
            {
                if(soundObjects[word0] instanceof Player)
                {
                    if(k != 1)
                        try
                        {
                            ((Player)soundObjects[word0]).setLoopCount(k == 0 ? -1 : k);
                        }
                        catch(Exception exception) { }
                    ((Player)soundObjects[word0]).setMediaTime(0L);
                    ((Player)soundObjects[word0]).start();
                } else
                {
                    if(player != null)
                        player.close();
                    player = Manager.createPlayer(new ByteArrayInputStream((byte[])soundObjects[word0]), getMimeType(byte0));
                    player.realize();
                    try
                    {
                        ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                    }
                    catch(Exception exception1) { }
                    player.prefetch();
                    if(k != 1)
                        player.setLoopCount(k == 0 ? -1 : k);
                    player.setMediaTime(0L);
                    player.start();
                }
            }
            catch(Exception exception2) { }
    }

    private static void stopSound(int i)
    {
        short word0 = resShortTable[1296 + i];
        byte byte0 = resByteTable[1346 + i];
        if(optionsRecord[0] == 0)
            return;
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
        {
            if(byte0 != 3)
                soundEndTime = 0x80000001;
            try
            {
                if(soundObjects[word0] instanceof Player)
                    ((Player)soundObjects[word0]).stop();
                else
                if(player != null)
                    player.close();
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

    private static void stopAllSounds()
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
        applyFont(canvasGraphics, i & 0x7f);
        int i1 = canvasGraphics.getColor();
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(outlineColor | 0xff000000);
        // 0x200: drop shadow
        if((i & 0x200) != 0)
            if((i & 0x7f) >= 3)
                drawString(i & 0x7f, s, j - 1, k + 1);
            else
                canvasGraphics.drawString(s, j - 1, k + 1, l);
        // 0x400: outline on all four sides
        if((i & 0x400) != 0)
        {
            if((i & 0x7f) >= 3)
                drawString(i & 0x7f, s, j - 1, k);
            else
                canvasGraphics.drawString(s, j - 1, k, l);
            if((i & 0x7f) >= 3)
                drawString(i & 0x7f, s, j, k - 1);
            else
                canvasGraphics.drawString(s, j, k - 1, l);
            if((i & 0x7f) >= 3)
                drawString(i & 0x7f, s, j + 1, k);
            else
                canvasGraphics.drawString(s, j + 1, k, l);
            if((i & 0x7f) >= 3)
                drawString(i & 0x7f, s, j, k + 1);
            else
                canvasGraphics.drawString(s, j, k + 1, l);
        }
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(i1 | 0xff000000);
        if((i & 0x7f) >= 3)
            drawString(i & 0x7f, s, j, k);
        else
            canvasGraphics.drawString(s, j, k, l);
    }

    private static int measureText(int i, String s)
    {
        if((i & 0x2000) != 0)
            s = s.toUpperCase();
        if((i & 0x4000) != 0)
            s = s.toLowerCase();
        if((i & 0x8000) != 0)
            return measureSpacedText(i & 0xffff7fff, s);
        if((i & 0x7f) >= 3)
            return measureBitmapText(i & 0x7f, s);
        Font font = fontFor(i);
        return font.stringWidth(s);
    }

    private static Font fontFor(int i)
    {
        switch(i & 0x7f)
        {
        case 0: // '\0'
            return fontBoldSmall;

        case 1: // '\001'
            return fontBoldMedium;

        case 2: // '\002'
            return fontBoldLarge;

        case 16: // '\020'
            return fontPlain;
        }
        // MIDP takes setFont(null) as the default font; MicroEmulator does not, so name it
        return Font.getDefaultFont();
    }

    private static void applyFont(Graphics graphics, int i)
    {
        int j = i & 0x7f;
        // the font is set again at most once per frame for the same target
        if(lastFontGraphics == graphics && lastFontFrame == frameCounter && lastFontId == j)
            return;
        lastFontGraphics = graphics;
        lastFontFrame = frameCounter;
        lastFontId = j;
        graphics.setFont(fontFor(j));
    }

    private static int getFontHeight(int i)
    {
        if((i & 0x8000) != 0)
            return getSpacedFontHeight(i & 0xffff7fff);
        int j = i & 0x7f;
        if(j >= 3)
            return resByteTable[1344 + (j - 3)];
        switch(j)
        {
        case 0: // '\0'
            return fontBoldSmall.getHeight();

        case 1: // '\001'
            return fontBoldMedium.getHeight();

        case 2: // '\002'
            return fontBoldLarge.getHeight();

        case 16: // '\020'
            return fontPlain.getHeight();
        }
        return -1;
    }

    private static void setClip(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
        applyClip();
    }

    private static void applyClip()
    {
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void initTiming()
    {
        timerBase = (int)System.currentTimeMillis();
        tick = 0;
        realTime = 0;
        previousTick = 0;
        resetTiming();
    }

    private static void resetTiming()
    {
        frameCounter = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimeFrozen = false;
        tick = (int)System.currentTimeMillis() - timerBase;
        for(int i = 0; i < 4; i++)
            frameTimes[i] = 0;

        blinkVisible = true;
        blinkTime = 0;
    }

    private static void updateTimers()
    {
        frameCounter++;
        previousTick = tick;
        realTime = (int)System.currentTimeMillis() - timerBase;
        int i = realTime - previousTick;
        for(int j = 0; j < 3; j++)
            frameTimes[j] = frameTimes[j + 1];

        frameTimes[3] = realTime;
        if(frameSampleCount < 4)
            frameSampleCount++;
        if(frameSampleCount > 1)
            averageFrameTime = (realTime - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
        else
            averageFrameTime = 0;
        frameDelta = tick;
        // advance by the average frame time, then pull a quarter of the way towards real time
        tick += averageFrameTime;
        tick += realTime - tick >> 2;
        frameDelta = tick - frameDelta;
        if(i < -1000 || i > 1000)
            frameDelta = 10;
        if(frameDelta < 0)
            frameDelta = 0;
        if(inGame && !playTimeFrozen)
            playTime += frameDelta;
        if(tick - blinkTime > 300)
        {
            blinkVisible = !blinkVisible;
            blinkTime = tick;
        }
    }

    private static void loadOptions()
    {
        optionsRecord = readRecord("ropt");
        if(optionsRecord == null || optionsRecord.length != 94)
        {
            optionsRecord = new byte[94];
            for(int i = 0; i < 94; i++)
                optionsRecord[i] = 0;

            optionsRecord[0] = 1;
            optionsRecord[1] = 1;
            optionsRecord[2] = 0;
        }
        optionsRecord[0] = 0;
        savedVolume = optionsRecord[2];
        optionsRecord[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", optionsRecord);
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
        if(loadingFrameActive)
        {
            if(showLoadingBox)
            {
                String s = texts[19];
                for(int i = 0; i < 1 + loadingDots % 3; i++)
                    s = s + '.';

                loadingDots++;
                int j = measureText(0, texts[19] + "...");
                int k = j + (j >> 2);
                int l = fontBoldSmall.getHeight();
                int i1 = 160 - (l >> 1) - l;
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                canvasGraphics.fillRect((120 - (k >> 1)) - 1, i1 + 2, k, l << 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
                canvasGraphics.fillRect(120 - (k >> 1), i1, k, l << 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                canvasGraphics.drawRect(120 - (k >> 1), i1, k, l << 1);
                drawText(0, s, 120 - (measureText(0, texts[19] + "...") >> 1), 160, 36);
                showLoadingBox = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if(!inGame)
        {
            drawMenu();
            return;
        }
        paintGame();
    }

    private static void loadingProgress(int i, int j)
    {
        if(!initialized)
            return;
        updateTimers();
        renderLoadingStep();
    }

    private static void showLoading()
    {
        showLoadingBox = true;
        waitForFrame();
    }

    public final void hideNotify()
    {
        if(onTitleScreen && !confirmDialogOpen)
            instance.keyPressed(resShortTable[17] - 50);
        stopAllSounds();
        if(inGame)
            resetMenuStateForced();
        midletPaused = true;
    }

    public final void showNotify()
    {
        resetKeyQueue();
        redrawRequested = true;
        if(onTitleScreen && !confirmDialogOpen)
            instance.keyPressed(resShortTable[17] - 50);
        midletPaused = false;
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

    private static void openStreamEntry(int i)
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
        if(optionsRecord[1] == 0)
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

	// Replaces the first "%<argIndex>" marker in text with value
	private static String replaceArgPlaceholder(String text, String value, int argIndex) {
		int index;
		if ((index = text.indexOf(new StringBuffer("%").append(argIndex).toString())) == -1) {
			return text;
		}

		return new StringBuffer().append(text.substring(0, index)).append(value)
				.append(text.substring(index + 2, text.length())).toString();
	}

	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();

		synchronized (lock) {
			lock.notifyAll();
		}

		if (keyCode + 50 >= 'o' | keyCode < -50) {
			return;
		}

		keyEventSeen = true;
		synchronized (lock) {
			if (keyQueueLength >= 19) {
				resetKeyQueue();
			}

			keyCode += 50;
			keyQueueCodes[keyQueueLength] = keyCode;
			keyQueuePressed[keyQueueLength] = true;
			++keyQueueLength;
		}
	}

	private static void resetKeyQueue() {
		synchronized (lock) {
			keyQueueLength = 0;

			for (int index = 0; index < 111; ++index) {
				keysHeld[index] = false;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 111 | keyCode < -50) {
			return;
		}

		keyEventSeen = true;
		synchronized (lock) {
			if (keyQueueLength >= 19) {
				resetKeyQueue();
			}

			keyCode += 50;
			keyQueueCodes[keyQueueLength] = keyCode;
			keyQueuePressed[keyQueueLength] = false;
			++keyQueueLength;
		}
	}

	// The queue is read and emptied under the lock that keyPressed and keyReleased fill it under.
	private static void processKeyQueue() {
		for (int index = 0; ; ++index) {
			synchronized (lock) {
				if (index >= keyQueueLength) {
					keyQueueLength = 0;
					return;
				}
			}
			int key = keyQueueCodes[index];
			if (keyQueuePressed[index]) {
				keysHeld[key] = true;
				if (!inGame) {
					handleKeyAction(key);
				} else {
					handleGameKey(key);
				}
			} else if (keysHeld[key]) {
				keysHeld[key] = false;
			}
		}
	}

	// Values of 65536 and above refer to a list in dataShorts: count in the high half, offset in the low half
	private static boolean isKeyHeld(int keySpec) {
		int index;
		if (keySpec >= 65536) {
			for (index = 0; index < keySpec >> 16; ++index) {
				short key;
				if ((key = resShortTable[(keySpec & 0xFFFF) + index]) < 111 && keysHeld[key]) {
					return true;
				}
			}

			return false;
		}

		if (keySpec < 111) {
			return keysHeld[keySpec];
		}

		return false;
	}

	private static boolean keyMatches(int key, int keySpec) {
		if (keySpec < 65536) {
			return key == keySpec;
		}

		for (int index = 0; index < keySpec >> 16; ++index) {
			if (resShortTable[(keySpec & '\uffff') + index] == key) {
				return true;
			}
		}

		return false;
	}

	private void requestFrame() {
		if (backBufferImage == null || backBufferGraphics == null) {
			backBufferImage = Image.createImage(240, 320);
			backBufferGraphics = backBufferImage.getGraphics();
		}

		framePainted = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics screen) {
		lastFontId = -1;
		if (!repaintPending) {
			return;
		}

		repaintPending = false;
		DirectUtils.getDirectGraphics(backBufferGraphics);
		canvasGraphics = backBufferGraphics;

		paintScreen();
		screen.drawImage(backBufferImage, 0, 0, 20);
		framePainted = true;
	}

	private static void waitForFrame() {
		if (!framePainted) {
			return;
		}

		redrawRequested = false;
		loadingFrameActive = true;
		instance.requestFrame();

		do {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		} while (!framePainted);

		loadingFrameActive = false;
	}

	private static boolean openPlatformUrl(String url) {
		try {
			if (hostMidlet.platformRequest(url)) {
				exitMidlet();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void initOnce() {
		if (initialized) {
			return;
		}
		initTiming();
		loadOptions();
		requestSoundBank(0);

		initMenuDefaults();

		initGameData();

		loadStrings(0);
		initialized = true;

		loadImageGroup(0);
	}

	public final void run() {
		initialized = false;
		framePainted = true;
		loadResources();
		initOnce();

		gameInProgress = false;
		inGame = false;
		loadingFrameActive = false;
		redrawRequested = false;
		showLoadingBox = false;
		midletPaused = false;
		refreshMenu();
		resetKeyQueue();

		mainLoop:
		while (thread != null) {
			idleSleepAllowed = false;

			while (true) {
				while (!midletPaused) {
					updateTimers();
					processKeyQueue();
					if (thread == null) {
						return;
					}

					if (inGame) {
						if (!updateGame()) {
							if (thread == null) {
								return;
							}

							disposeGame();
							resetTiming();
							gameInProgress = false;
							inGame = false;
							redrawRequested = false;
							refreshMenu();
							resetKeyQueue();
						}
					} else if (!updateMenuCursor()) {
						if (thread == null) {
							return;
						}

						redrawRequested = false;
						inGame = true;
						if (!gameInProgress) {
							releaseMenuResources();
							resetTiming();
							gameInProgress = true;
							startLevel();
						} else if (savedWrapText != null) {
							wrapText(savedWrapPage, savedWrapFont, savedWrapText, savedWrapWidth, savedWrapHeight, false,
									savedWrapStretch);
						}

						resetKeyQueue();
					}

					if (thread == null) {
						return;
					}

					if (redrawRequested) {
						instance.requestFrame();

						do {
							keyEventSeen = false;

							try {
								Thread.sleep(10L);
							} catch (Exception e) {
							}
						} while (!framePainted || keyEventSeen);

						redrawRequested = false;
					} else {
						if (thread == null) {
							return;
						}

						try {
							Thread.sleep(10L);
						} catch (Exception e) {
						}
					}

					// Sleep until a key press when idle in the menu for more than 10 seconds
					if (!inGame & idleSleepAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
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
				} catch (Exception e) {
				}

				if (thread == null) {
					return;
				}
			}
		}
	}

	public static void stopGame() {
		thread = null;
		stopAllSounds();
		saveOptions();
	}

	private static void exitMidlet() {
		hostMidlet.shutdown();
	}

	private static void resetMenuState(boolean clearFirst) {
		if (clearFirst) {
			stopAllSounds();
		}

		inGame = false;
		refreshMenu();
	}

	private static void resetMenuStateForced() {
		resetMenuState(true);
	}

	private static void initMenuDefaults() {
		onTitleScreen = true;
		pendingMainSubmenu = -1;
		titleAnimStarted = false;
		mainMenuSetupDone = false;
		menuTitleTextId = -1;
		pendingInGameMenu = -1;
		menuCursorY = -1;
		confirmDialogOpen = false;
	}

	private static void refreshMenu() {
		if (onTitleScreen) {
			loadImageGroup(1);
			loadStrings(1);
			optionsRecord[0] = 0;
			checkConfirm(7);
			return;
		}

		leaveMenuRequested = false;
		clearMenuStack();
		if (gameInProgress) {
			if (pendingInGameMenu != -1) {
				pushMenu(pendingInGameMenu);
				pendingInGameMenu = -1;
			} else {
				pushMenu(2);
			}

			stopAllSounds();
		} else {
			loadImageGroup(2);
			loadStrings(2);
			requestSoundBank(1);
			if (!mainMenuSetupDone) {
				addMoreGamesItem();
				if (!mainMenuSetupDone) {
					finishMenuSetup();
					mainMenuSetupDone = true;
				}
			}

			pushMenu(0);
			if (pendingMainSubmenu != -1) {
				pushMenu(pendingMainSubmenu);
				pendingMainSubmenu = -1;
			}
		}

	}

	private static void releaseMenuResources() {
		unloadImageGroup(2);
		clearStrings(2);
		releaseSoundBank(1);
		dialogText = null;
	}

	private static boolean updateMenuCursor() {
		int rowHeight;
		if (onTitleScreen) {
			if (!confirmDialogOpen) {
				if (!titleAnimStarted) {
					initIntro();
					titleAnimStarted = true;
				}

				updateIntro();
			}

			redrawRequested = true;
			return true;
		}

		if (leaveMenuRequested) {
			return false;
		}

		while (menuFirstVisibleRow > menuCursor) {
			--menuFirstVisibleRow;
		}

		while (menuFirstVisibleRow + menuVisibleRows <= menuCursor) {
			++menuFirstVisibleRow;
		}

		if (menuType == 0 || menuType == 5) {
			rowHeight = getFontHeight(40963);
			if (menuType == 5) {
				rowHeight = getRowHeight();
			}

			menuCursorY = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)) + (menuCursor - menuFirstVisibleRow) * rowHeight;

		} else {
			menuCursorY = -1;
		}

		if (confirmDialogOpen) {
			menuCursorY = -1;
		}

		redrawRequested = true;
		return true;
	}

	private static boolean checkConfirm(int item) {
		short needsConfirm = resShortTable[item * 4 + 1586];
		if (confirmDialogOpen || needsConfirm != 1) {
			return true;
		}

		confirmDialogOpen = true;
		confirmItem = item;
		dialogText = replaceArgPlaceholder(texts[4], texts[resShortTable[item * 4 + 1588]], 1);

		paginate(40963, dialogText, 226, 319 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3))),
				false);

		confirmDialogPage = 0;
		return false;
	}

	private static void activateMenuItem(int item, int action) {
		short type = resShortTable[item * 4 + 1585];
		short target = resShortTable[item * 4 + 1586];
		if (!acceptAction(item, action)) {
			return;
		}

		if (type == 1 && action == 1) {
			pushMenu(target);
		}

		if (type == 4 && action == 1) {
			optionsRecord[target] = (byte) (1 - optionsRecord[target]);
			saveOptions();

			if (target == 0) {
				stopAllSounds();
			}

			if (target == 1 && optionsRecord[1] != 0) {
				vibrate(100);
			}
		}

		if (type == 5) {
			if (action == 1) {
				adjustOption(target, 100);
			}

			if (action == 2) {
				adjustOption(target, 1);
			}

			if (action == 3) {
				adjustOption(target, -1);
			}

			if (target == 0 && optionsRecord[target] == 0) {
				stopAllSounds();
			}

			saveOptions();
		}

		if (type == 2 && action == 1 && checkConfirm(item)) {
			handleSpecialAction(item);
		}

		if (type == 3 && action == 1 && checkConfirm(item)) {
			handleCommand(item);
		}

	}

	private static void handleSpecialAction(int item) {
		if (item == 9) {
			leaveMenuRequested = true;
		}

		if (item == 5) {
			exitMidlet();
		}

		if (item == 11) {
			popMenu();
		}

		if (item == 12) {
			activateMenuItem(confirmItem, 1);
			confirmDialogOpen = false;
		}

		if (item == 13) {
			confirmDialogOpen = false;
		}

		if (item == 7) {
			optionsRecord[2] = savedVolume;
			if (optionsRecord[2] == 0) {
				optionsRecord[2] = 64;
			}

			optionsRecord[0] = 1;
			setVolume(optionsRecord[2]);
			loadSounds();
		}

	}

	private static void handleKeyAction(int key) {
		if (leaveMenuRequested) {
			return;
		}
		if (confirmDialogOpen) {
			if (keyMatches(key, 196625)) {
				activateMenuItem(12, 1);
			}

			if (keyMatches(key, 43)) {
				activateMenuItem(13, 1);
			}

			if (keyMatches(key, 131085)) {
				--confirmDialogPage;
				if (confirmDialogPage < 0) {
					confirmDialogPage = 0;
				}
			}

			if (keyMatches(key, 131087)) {
				++confirmDialogPage;
				if (confirmDialogPage >= paginatedPageCount - 1) {
					confirmDialogPage = paginatedPageCount - 1;
				}
			}

			return;
		}
		if (onTitleScreen) {
			if (titleAnimStarted && keyMatches(key, 262166)) {
				onTitleScreen = false;
				unloadImageGroup(1);
				clearStrings(1);
				refreshMenu();
				resetKeyQueue();
			}

			return;
		}
		switch (menuType) {
			case 2: {
				handleKey(key, menuStack[menuDepth]);
				if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
					blinkVisible = true;
					blinkTime = tick;
				}
				return;
			}
			case 1: {
				if (handleListKey(key, menuStack[menuDepth])) {
					return;
				}
				if (keyMatches(key, 131087)) {
					textScrollLine = menuTextScroll;
					scrollPage(1);
					menuTextScroll = textScrollLine;
				}

				if (keyMatches(key, 131085)) {
					textScrollLine = menuTextScroll;
					scrollPage(3);
					menuTextScroll = textScrollLine;
				}

				if (menuTextScroll > maxScrollLine) {
					menuTextScroll = maxScrollLine;
				}

				if (menuTextScroll < 0) {
					menuTextScroll = 0;
				}
				break;
			}
			case 0:
			case 5: {
				int step = 0;
				if (keyMatches(key, 131085)) {
					step = -1;
				}

				if (keyMatches(key, 131087)) {
					step = 1;
				}

				// Move the cursor, skipping entries that are not selectable
				while (step != 0) {
					blinkVisible = true;
					blinkTime = tick;
					menuCursor += step;
					if (menuCursor < 0) {
						menuCursor = menuRowCount - 1;
					}

					if (menuCursor >= menuRowCount) {
						menuCursor = 0;
					}
					if (resShortTable[menuRowItems[menuCursor] * 4 + 1587] == 0) {
						step = 0;
					}
				}

				int item = menuRowItems[menuCursor];
				if (!keyMatches(key, 196625) && !keyMatches(key, 131098) && !keyMatches(key, 131100)) {
					break;
				}

				int action = 1;
				if (!keyMatches(key, 196625)) {
					if (keyMatches(key, 131098)) {
						action = 2;
					} else if (keyMatches(key, 131100)) {
						action = 3;
					}
				}

				activateMenuItem(item, action);
				break;
			}
			default:
				break;
		}
		if (keyMatches(key, '\u002b')) {
			if (menuDepth == 0) {
				if (gameInProgress) {
					activateMenuItem(9, 1);
				} else {
					activateMenuItem(5, 1);
				}
				return;
			}

			activateMenuItem(11, 1);
		}
	}

	private static void clearMenuStack() {
		menuDepth = -1;
	}

	private static void loadMenuLevel() {
		int menuId = menuStack[menuDepth];
		short base = resShortTable[menuId + 1562];
		menuType = resShortTable[base + 1460];
		menuTitleTextId = resShortTable[base + 1460 + 1];
		menuRowCount = 0;
		menuFirstVisibleRow = 0;
		int rowHeight = getFontHeight(40963);
		if (menuType == 5) {
			rowHeight = getRowHeight();
		}

		menuVisibleRows = (319 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)))) / rowHeight;
		if (isMenuLocked(menuId)) {
			return;
		}

		if (menuType == 5) {
			menuVisibleRows = (319 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)))) / getRowHeight();
		} else {
			menuVisibleRows = (319 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3))))
					/ getFontHeight(40963);
		}
		String text;
		short entry;
		if (menuType != 0 && menuType != 5) {
			if (menuType == 1) {
				text = "";
				short textType = resShortTable[base + 1460 + 2];
				entry = resShortTable[base + 1460 + 3];
				if (textType == 1) {
					text = texts[entry];
					if (menuId == 3) {
						text = new StringBuffer().append(text).append("\n\n").append(texts[65]).toString();
					}
				}

				paginate(40963, text, 226,
						319 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3))), false);

				menuTextScroll = 0;
				++menuRowCount;
			} else if (menuType == 2) {
				enterScreen(menuId);
			}
		} else {
			int firstEnabled = -1;

			for (int index = 3; index < resShortTable[base + 1460 + 2] + 3; ++index) {
				if ((entry = resShortTable[base + 1460 + index]) != -1
						&& resShortTable[entry * 4 + 1587] != 2) {
					menuRowItems[menuRowCount] = entry;
					if (firstEnabled == -1 && resShortTable[entry * 4 + 1587] == 0) {
						firstEnabled = menuRowCount;
					}

					++menuRowCount;
				}
			}

			if (resShortTable[menuRowItems[menuCursor] * 4 + 1587] != 0 && firstEnabled > -1) {
				menuCursor = firstEnabled;
			}
		}

		onStateChanged(menuId);
	}

	private static void pushMenu(int menuId) {
		if (menuDepth >= 0) {
			savedMenuCursors[menuDepth] = menuCursor;
		}

		++menuDepth;
		menuStack[menuDepth] = menuId;
		menuCursor = 0;
		loadMenuLevel();
	}

	private static void popMenu() {
		--menuDepth;
		menuCursor = savedMenuCursors[menuDepth];
		loadMenuLevel();
	}

	private static int findMenuItemIndex(int menuId, int item) {
		short base = resShortTable[menuId + 1562];

		for (int index = 0; index < resShortTable[base + 1460 + 2]; ++index) {
			if (resShortTable[base + 1460 + 3 + index] == item) {
				return index;
			}
		}

		return -1;
	}

	private static void insertMenuItem(int menuId, int item, int position) {
		short base = resShortTable[menuId + 1562];

		for (int index = resShortTable[base + 1460 + 2] - 1; index > position; --index) {
			resShortTable[base + 1460 + index + 3] = resShortTable[base + 1460 + index + 2];
		}

		resShortTable[base + 1460 + position + 3] = (short) item;
	}

	private static void insertMenuItemBefore(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		insertMenuItem(menuId, item, position);
	}

	private static void insertMenuItemAfter(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		short base = resShortTable[menuId + 1562];
		int nextItem = resShortTable[base + 1460 + 4 + position];
		insertMenuItemBefore(menuId, item, nextItem);
	}

	private static boolean handleListKey(int key, int menuId) {
		if (menuId == 5) {
			handleLinkPageKey(key, menuStack[menuDepth]);
			return true;
		}

		return false;
	}

	private static boolean acceptAction(int item, int action) {
		if (action == 1) {
			if (item == 14) {
				openUrlAction();
			}

			return true;
		}

		return true;
	}

	private static void handleLinkPageKey(int key, int menuId) {
		if (keyMatches(key, 131087)) {
			if (textScrollLine < scrollPositionCount - 1) {
				moveCursor(2);
			}

		} else if (keyMatches(key, 131085)) {
			if (textScrollLine > 0) {
				moveCursor(4);
			}

		} else if (keyMatches(key, '\u002b')) {
			popMenu();
		} else {
			if (keyMatches(key, 196625)) {
				handleConfirmKey(menuId);
			}
		}
	}

	private static void handleConfirmKey(int menuId) {
		if (menuId == 5) {
			launchUrlAction();
		} else {
			confirmAction();
		}
	}

	private static boolean isMenuLocked(int menuId) {
		return false;
	}

	private static void confirmAction() {
		exitMidlet();
	}

	private static void launchUrlAction() {
		boolean opened = openPlatformUrl(hostMidlet.getAppProperty("X-Mrg-GMG-URL"));

		if (opened) {
			exitMidlet();
		}

	}

	private static void openUrlAction() {
		launchUrlAction();
	}

	private static void addMoreGamesItem() {
		insertMenuItemAfter(0, 14, 4);
	}

	// Draws the up/down scroll arrows: a dark shadow first, then the coloured arrow one pixel offset
	private static void drawArrows(boolean up, boolean down) {
		if (showLoadingBox) {
			return;
		} else {
			int size = 320 - (319 - getFontHeight(1024)) >> 1;
			int centerY = 320 - size;
			int halfWidth = size;
			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-16777216);
			if (up) {
				DirectUtils.getDirectGraphics(canvasGraphics).fillTriangle(120 - halfWidth, centerY - 1, 120,
						centerY - size - 1, 120 + halfWidth, centerY - 1, canvasGraphics.getColor() & 16777215 | -16777216);
			}

			if (down) {
				DirectUtils.getDirectGraphics(canvasGraphics).fillTriangle(120 - halfWidth, centerY + 1, 120,
						centerY + size + 1, 120 + halfWidth, centerY + 1, canvasGraphics.getColor() & 16777215 | -16777216);
			}

			--centerY;
			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13312);
			if (up) {
				DirectUtils.getDirectGraphics(canvasGraphics).fillTriangle(120 + 1 - halfWidth, centerY - 1, 120 + 1,
						centerY - size - 1, 120 + 1 + halfWidth, centerY - 1,
						canvasGraphics.getColor() & 16777215 | -16777216);
			}

			if (down) {
				DirectUtils.getDirectGraphics(canvasGraphics).fillTriangle(120 + 1 - halfWidth, centerY + 1, 120 + 1,
						centerY + size + 1, 120 + 1 + halfWidth, centerY + 1,
						canvasGraphics.getColor() & 16777215 | -16777216);
			}

		}
	}

  // Draws the left and right selection arrows around a centred item of the given width.
  private static void drawSideArrows(boolean left, boolean right, int width, int y)
  {
    if (showLoadingBox)
      {
	return;
      }
    int midY = y + (getFontHeight(40963) >> 1);
    int halfH = getFontHeight(40963) >> 1;
    int halfW = width >> 1;
    int leftX = 120 - halfW;
    int rightX = 120 + halfW;
    int arrowW = ((halfH & 1) != 0) ? halfH : halfH + 1;
    boolean clipped = false;
    if (leftX - arrowW < 0)
      {
	leftX = arrowW;
	clipped = true;
      }
    if (rightX + arrowW >= 240)
      {
	rightX = 240 - arrowW;
	clipped = true;
      }
    if (clipped == false || blinkVisible)
      {
	DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13312);
	if (left)
	  {
	    DirectUtils.getDirectGraphics(canvasGraphics)
	      .fillTriangle(leftX - 1, midY - halfH, leftX - arrowW, midY, leftX - 1, midY + halfH,
			    canvasGraphics.getColor() & 0xFFFFFF | 0xFF000000);
	  }
	if (right)
	  {
	    DirectUtils.getDirectGraphics(canvasGraphics)
	      .fillTriangle(rightX + 1, midY - halfH, rightX + arrowW, midY, rightX + 1, midY + halfH,
			    canvasGraphics.getColor() & 0xFFFFFF | 0xFF000000);
	  }
      }
  }

  private static void drawSoftkeys(int leftLabel, int rightLabel)
  {
    if (showLoadingBox)
      {
	return;
      }
    outlineColor = 0;
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13312);
    if (leftLabel != -1)
      {
	drawText(1024, texts[leftLabel], 3, 319 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
      }
    if (rightLabel != -1)
      {
	drawText(1024, texts[rightLabel], 237, 319 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
      }
  }

  private static void drawTitle()
  {
    outlineColor = 0;
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
    drawText(40963, texts[menuTitleTextId], 120, 4, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawMenu()
  {
    setClip(0, 0, 240, 320);
    if (confirmDialogOpen)
      {
	drawMenuBackground();
	int y = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3));
	DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
	drawWrappedText(40963, 7, y, confirmDialogPage * paginatedLinesPerPage);
	boolean up = false;
	if (confirmDialogPage > 0)
	  {
	    up = true;
	  }
	boolean down = false;
	if (confirmDialogPage < paginatedPageCount - 1)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(2, 3);
	return;
      }
    if (onTitleScreen)
      {
	drawIntro();
	drawSoftkeys(62, -1);
	return;
      }
    idleSleepAllowed = true;
    drawMenuBackground();
    int y = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3));
    int leftKey = -1;
    boolean up = false;
    boolean down = false;
    int rightKey;
    if (menuDepth > 0)
      {
	rightKey = 6;
      }
    else
      if (gameInProgress)
	{
	  rightKey = 9;
	}
      else
	{
	  rightKey = 8;
	}
    switch (menuType)
      {
      case 0:
	for (int item = menuFirstVisibleRow; item < menuRowCount && item - menuFirstVisibleRow < menuVisibleRows; item++)
	  {
	    // Each menu entry takes four shorts: type, parameter, disabled flag, label index.
	    int entry = menuRowItems[item] * 4;
	    short type = resShortTable[1585 + entry];
	    short param = resShortTable[1585 + (entry + 1)];
	    short disabled = resShortTable[1585 + (entry + 2)];
	    short labelId = resShortTable[1585 + (entry + 3)];
	    String label = texts[labelId];
	    int color = 16763904;
	    if (type == 4)
	      {
		String prefix = label + " : ";
		if (optionsRecord[param] == 1)
		  {
		    label = prefix + texts[10];
		  }
		else
		  {
		    label = prefix + texts[11];
		  }
	      }
	    int textX = 120;
	    if (type == 5)
	      {
		label = label + " : ";
		int labelW = measureText(40963, label);
		int barX = 120 - ((labelW + volumeBarWidth()) >> 1) + labelW;
		textX = barX - (labelW >> 1);
		if (param == 0)
		  {
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), optionsRecord[2]);
		  }
		else
		  {
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), optionsRecord[param]);
		  }
	      }
	    if (disabled == 1)
	      {
		color = 6710886;
	      }
	    else
	      if (item == menuCursor)
		{
		  color = 16777215;
		  if (type == 4)
		    {
		      leftKey = 7;
		    }
		  else
		    if (type == 5)
		      {
			if (param == 0)
			  {
			    int on = 0;
			    if (optionsRecord[2] != 0)
			      {
				on = 1;
			      }
			    leftKey = on + 10;
			  }
			else
			  {
			    int on = 0;
			    if (optionsRecord[param] != 0)
			      {
				on = 1;
			      }
			    leftKey = on + 10;
			  }
		      }
		    else
		      {
			leftKey = 5;
		      }
		}
	    outlineColor = 0;
	    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(color | 0xFF000000);
	    drawText(item == menuCursor ? 40964 : 40963, label, textX, y, Graphics.TOP | Graphics.HCENTER);
	    if ((type == 5 || type == 6) && item == menuCursor)
	      {
		int textW = measureText(40963,
					texts[resShortTable[1585 + ((entry >> 2) * 4 + 3)]]
					+ (type == 5 ? " : " : ""));
		int extra = 1;
		if (type == 5)
		  {
		    extra = volumeBarWidth();
		  }
		drawSideArrows(true, true, textW + extra + 2 + 3, y);
	      }
	    y += getFontHeight(40963);
	  }
	if (menuFirstVisibleRow > 0)
	  {
	    up = true;
	  }
	if (menuFirstVisibleRow < menuRowCount - menuVisibleRows)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(leftKey, rightKey);
	return;
      case 1:
	DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13312);
	drawWrappedText(40963, 7, 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)), menuTextScroll);
	if (menuTextScroll > 0)
	  {
	    up = true;
	  }
	if (menuTextScroll < maxScrollLine)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(-1, rightKey);
	return;
      case 2:
	drawScreen(menuStack[menuDepth]);
	break;
      case 5:
	for (int item = menuFirstVisibleRow; item < menuRowCount && item - menuFirstVisibleRow < menuVisibleRows; item++)
	  {
	    int entry = menuRowItems[item] * 4;
	    short type = resShortTable[1585 + entry];
	    short disabled = resShortTable[1585 + (entry + 2)];
	    if (disabled != 1 && item == menuCursor)
	      {
		if (type != 4 && type != 5)
		  {
		    leftKey = 5;
		  }
		else
		  {
		    leftKey = 7;
		  }
	      }
	    drawStageRow(y, entry >> 2);
	    y += getRowHeight();
	  }
	if (menuFirstVisibleRow > 0)
	  {
	    up = true;
	  }
	if (menuFirstVisibleRow < menuRowCount - menuVisibleRows)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(leftKey, rightKey);
	return;
      default:
	break;
      }
  }

  // Option 0 is the sound volume: a step of 100 toggles it, other steps move it by 8 within 0..64.
  private static void adjustOption(int option, int step)
  {
    if (option == 0)
      {
	if (step == 100)
	  {
	    if (optionsRecord[2] > 0)
	      {
		optionsRecord[2] = 0;
	      }
	    else
	      {
		optionsRecord[2] = 64;
	      }
	  }
	else
	  if (step > 0)
	    {
	      if ((optionsRecord[2] += 8) > 64)
		{
		  optionsRecord[2] = 0;
		}
	    }
	  else
	    if ((optionsRecord[2] -= 8) < 0)
	      {
		optionsRecord[2] = 64;
	      }
	if (optionsRecord[2] == 0)
	  {
	    optionsRecord[0] = 0;
	  }
	else
	  {
	    optionsRecord[0] = 1;
	    loadSounds();
	  }
	setVolume(optionsRecord[2]);
	return;
      }
  }

  private static int volumeBarWidth()
  {
    return (60);
  }

  // Draws eight segments, lit according to a value in the range 0..64.
  private static void drawVolumeBar(int x, int y, int w, int h, int value)
  {
    int step = (w << 8) / 8;
    for (int seg = 0; seg < 8; seg++)
      {
	if (value * 8 >> 6 > seg)
	  {
	    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
	  }
	else
	  {
	    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-12303292);
	  }
	canvasGraphics.fillRect(x + seg * (step >> 8), y + 1, (step >> 8) - 1, h - 2);
      }
  }

  private static void drawWrappedText(int fontId, int x, int y, int page)
  {
    if (layoutReady == false)
      {
	return;
      }
    int color = canvasGraphics.getColor();
    int startFont = fontId;
    int offY = 0;
    short baseY = layoutLineY[page];
    int i = 0;
    while (i < layoutWordsLength)
      {
	if (layoutWords[i] < 0)
	  {
	    int param = -layoutWords[i] - 1;
	    if (param < 16383)
	      {
		if (param != 0)
		  {
		    fontId = fontIdFor(param);
		  }
		else
		  {
		    fontId = startFont;
		  }
	      }
	    else
	      {
		param = param - 16383;
		int textColor = color;
		if (param != 0)
		  {
		    textColor = getHighlightColor();
		  }
		DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(textColor | 0xFF000000);
	      }
	    i += 1;
	  }
	else
	  {
	    offY = layoutWords[i + 3] - baseY;
	    if (offY >= 0 && offY <= layoutMaxHeight - layoutWords[i + 5])
	      {
		int drawY = offY + y;
		int drawX = x + layoutWords[i + 2];
		short start = layoutWords[i];
		short len = layoutWords[i + 1];
		drawText(fontId, layoutText.substring(start, start + len), drawX, drawY, Graphics.TOP | Graphics.LEFT);
	      }
	    else if (offY >= 0)
	      {
		break;
	      }
	    i += 6;
	  }
      }
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(color | 0xFF000000);
  }

  private static void setTextBox(int fontId, String text, int x, int y, int w, int h, int lineH, int charH, int justify, boolean save)
  {
    paginate(fontId, text, w - (lineH << 1), h - (charH << 1), save);
    textBoxX = x + lineH;
    textBoxY = y + charH;
    textBoxWidth = w - (lineH << 1);
    textBoxHeight = h - (charH << 1);
    textBoxTextX = textBoxX;
    textBoxTextY = textBoxY;
    int textH = layoutTextHeight;
    if (textH < textBoxHeight)
      {
	textBoxTextY += (textBoxHeight) >> 1;
	textBoxTextY -= (textH) >> 1;
      }
    if (justify != 0)
      {
	int spaceY;
	if (paginatedPageCount == 1)
	  {
	    spaceY = h - (charH << 1) - textH;
	    if ((justify & 4) != 0 && (justify & 8) != 0)
	      {
		textBoxY += (spaceY) >> 1;
		textBoxHeight -= spaceY;
	      }
	    else
	      if ((justify & 4) != 0)
		{
		  textBoxTextY = textBoxY + textBoxHeight - textH;
		  textBoxY = textBoxTextY;
		  textBoxHeight = textH;
		}
	      else
		if ((justify & 8) != 0)
		  {
		    textBoxTextY = textBoxY;
		    textBoxHeight = textH;
		  }
	  }
	int spaceX = w - (lineH << 1) - layoutWidestLine;
	if ((justify & 1) != 0 && (justify & 2) != 0)
	  {
	    textBoxX += (spaceX) >> 1;
	    textBoxWidth -= spaceX;
	  }
	else
	  if ((justify & 1) != 0)
	    {
	      textBoxX += (spaceX) >> 1;
	      textBoxWidth -= ((spaceX) >> 1);
	    }
	  else
	    if ((justify & 2) != 0)
	      {
		textBoxWidth -= ((spaceX) >> 1);
	      }
      }
    textBoxX -= lineH;
    textBoxY -= charH;
    textBoxWidth += (lineH << 1);
    textBoxHeight += (charH << 1);
    textBoxFont = fontId;
    textScrollLine = 0;
  }

  private static boolean moveCursor(int dir)
  {
    if (dir == 2)
      {
	textScrollLine++;
	if (textScrollLine > maxScrollLine)
	  {
	    textScrollLine = maxScrollLine;
	    return (false);
	  }
      }
    else
      if (dir == 4)
	{
	  textScrollLine--;
	  if (textScrollLine < 0)
	    {
	      textScrollLine = 0;
	      return (false);
	    }
	}
    return (true);
  }

  private static boolean scrollPage(int direction)
  {
    if (direction == 1)
      {
	for (int i = textScrollLine + 1; i < layoutLineYCount; i++)
	  {
	    if ((layoutLineY[i] - layoutLineY[textScrollLine]) > layoutMaxHeight)
	      {
		i--;
		if (textScrollLine != i)
		  {
		    textScrollLine = i;
		  }
		else
		  {
		    ++textScrollLine;
		  }
		return (true);
	      }
	  }
      }
    if (direction != 3)
      {
	return (false);
      }
    if (textScrollLine == 0)
      {
	return (false);
      }
    int k = textScrollLine;
    while (true)
      {
	if (textScrollLine <= 0)
	  {
	    textScrollLine = 0;
	    return (true);
	  }
	--textScrollLine;
	if ((layoutLineY[k] - layoutLineY[textScrollLine]) > layoutMaxHeight)
	  {
	    ++textScrollLine;
	    if (k == textScrollLine)
	      {
		--textScrollLine;
	      }
	    return (true);
	  }
      }
  }

  private static int findGlyphIndex(int fontValue, char c)
  {
    for (int i = 0; i < (resShortTable[39 + (fontValue + 1 - 3)]) - (resShortTable[39 + (fontValue - 3)]); i++)
      {
	if (resShortTable[42 + ((resShortTable[39 + (fontValue - 3)]) + i)] == c)
	  {
	    return (i);
	  }
      }
    return (0);
  }

  private static int measureBitmapText(int fontId, String string)
  {
    int width = 0;
    for (int i = 0; i < string.length(); i++)
      {
	int c = findGlyphIndex(fontId, string.charAt(i));
	width += resByteTable[resShortTable[30 + (fontId - 3)] + c];
      }
    return (width);
  }

  private static void paginate(int fontId, String text, int maxW, int lines, boolean permanent)
  {
    wrapText(-1, fontId, text, maxW - 2, lines, permanent, true);
    paginatedLinesPerPage = (lines / getFontHeight(fontId));
    if (paginatedLinesPerPage < 1)
      {
	paginatedLinesPerPage = 1;
      }
    paginatedLineCount = layoutLineYCount;
    paginatedPageCount = 1;
    for (int i = 1; i < layoutLineYCount; i++)
      {
	if ((layoutLineY[i] - layoutLineY[textScrollLine]) >= layoutMaxHeight)
	  {
	    textScrollLine = i - 1;
	    paginatedPageCount++;
	  }
      }
    maxScrollLine = (scrollPositionCount - 1);
  }

  // Lays the text out into layoutData. Each word takes six shorts (start, length, x, y, width,
  // height); a negative entry switches the font or, offset by 16383, the text colour.
  private static void wrapText(int pageIndex, int fontId, String text, int w, int maxHeight, boolean useCache, boolean stretch)
  {
    textScrollLine = 0;
    layoutLineYCount = 0;
    int startTime = (int) System.currentTimeMillis();
    layoutReady = false;
    if (useCache)
      {
	savedWrapPage = pageIndex;
      }
    if (useCache)
      {
	savedWrapFont = fontId;
      }
    if (useCache)
      {
	savedWrapWidth = w;
      }
    if (useCache)
      {
	savedWrapHeight = maxHeight;
      }
    if (useCache)
      {
	savedWrapText = text;
      }
    if (useCache)
      {
	savedWrapStretch = stretch;
      }
    layoutPageIndex = pageIndex;
    layoutText = text;
    layoutMaxHeight = maxHeight;
    layoutWordsLength = 0;
    scrollPositionCount = 0;
    layoutWidestLine = 0;
    int idx = 0;
    int nextWord = 0;
    int lineY = 0;
    int hLine = getFontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int hPage = 0;
    int alignment = stretch ? 2 : 0;
    layoutLineY[0] = 0;
    int v = 1;
    int lineX = 0;
    int availableW = w;
    int lineWidth = 0;
    int lineStart = 0;
    boolean changed = false;
    int segmentStart = 0;
    int linePos = 0;
    int segmentEnd = 0;
    int nextAlignment = alignment;
    int textLength = text.length();
    while (nextWord < textLength)
      {
	if ((gameInProgress == false || inGame == false) && ((int) (System.currentTimeMillis() - startTime) > 250))
	  {
	    showLoading();
	    startTime = (int) System.currentTimeMillis();
	  }
	char c = text.charAt(nextWord++);
	boolean move = false;
	boolean forceNewLine = false;
	switch (c)
	  {
	  case '\n':
	    move = true;
	    forceNewLine = true;
	    break;
	  case 19:
	  case 27:
	    {
	      int e = 0;
	      while (text.charAt(nextWord) != ':')
		{
		  e = (e * 10 + (text.charAt(nextWord) - 48));
		  nextWord++;
		}
	      nextWord += 1;
	      if (c == 27)
		{
		  layoutWords[idx++] = (short) (-(e + 1 + 16383));
		}
	      else
		{
		  layoutWords[idx++] = (short) (-(e + 1));
		  fontId = fontIdFor(e);
		  spaceWidth = measureText(fontId, " ");
		  hLine = getFontHeight(fontId);
		  if (lineX == linePos)
		    {
		      hPage = hLine;
		    }
		}
	      break;
	    }
	  case 20:
	  case 21:
	  case 22:
	    changed = true;
	    nextAlignment = c - 20;
	    if ((stretch && (alignment == 1)) && ((nextAlignment == 0) && (lineX > linePos)))
	      {
		move = true;
	      }
	    if ((alignment == 2) && ((nextAlignment != 2) && (lineX > linePos)))
	      {
		move = true;
	      }
	    break;
	  case 32:
	    if (lineX > linePos)
	      {
		lineX += spaceWidth;
	      }
	    while ((nextWord < textLength) && (text.charAt(nextWord) == ' '))
	      {
		nextWord++;
	      }
	    break;
	  default:
	    nextWord--;
	    int startWord = nextWord;
	    int u = -1;
	    int availWidth = availableW - lineX;
	    int half = 0;
	    int wordWidth = w;
	    while (nextWord <= textLength)
	      {
		int codePoint = (nextWord != textLength) ? text.charAt(nextWord) : -1;
		if ((codePoint != 32 && codePoint != 10 && codePoint != 9 && !(codePoint >= 19 && codePoint <= 28)) && codePoint != -1)
		  {
		    nextWord++;
		    continue;
		  }
		int f = measureText(fontId, text.substring(startWord, nextWord));
		if (f > availWidth)
		  {
		    if (u >= 0)
		      {
			nextWord = u;
			if (codePoint == 32)
			  {
			    if (f - lineWidth < wordWidth)
			      {
				half = 1;
			      }
			  }
			break;
		      }
		    if ((availWidth < wordWidth) && (f < wordWidth))
		      {
			nextWord = startWord;
			move = true;
			break;
		      }
		    nextWord = startWord + 1;
		    int t = measureText(fontId, text.substring(startWord, nextWord));
		    int lastW = t;
		    while (t < availWidth)
		      {
			++nextWord;
			lastW = t;
			t = measureText(fontId, text.substring(startWord, nextWord));
		      }
		    lineWidth = lastW;
		    if (startWord == --nextWord)
		      {
			if (t < wordWidth)
			  {
			    move = true;
			    break;
			  }
			nextWord++;
			lineWidth = measureText(fontId, text.substring(startWord, nextWord));
		      }
		    break;
		  }
		u = nextWord;
		lineWidth = f;
		if (codePoint != 32)
		  {
		    while (text.charAt(nextWord - 1) == ' ')
		      {
			--nextWord;
		      }
		    lineWidth = (nextWord > startWord) ? measureText(fontId, text.substring(startWord, nextWord)) : 0;
		    break;
		  }
		nextWord++;
	      }
	    if (move == false)
	      {
		int previousLineX = lineX;
		segmentEnd = (lineX += lineWidth);
		layoutWords[idx++] = (short) startWord;
		layoutWords[idx++] = (short) (nextWord - startWord);
		layoutWords[idx++] = (short) previousLineX;
		layoutWords[idx++] = (short) lineY;
		layoutWords[idx++] = (short) lineWidth;
		layoutWords[idx++] = (short) hLine;
		if (half != 0)
		  {
		    move = true;
		  }
		if (hPage < hLine)
		  {
		    hPage = hLine;
		  }
	      }
	    break;
	  }
	if (nextWord == textLength)
	  {
	    move = true;
	  }
	if (changed || move)
	  {
	    if (layoutWidestLine < lineX)
	      {
		layoutWidestLine = lineX;
	      }
	    if (alignment != 0)
	      {
		int shift = availableW - segmentEnd;
		if (alignment == 2)
		  {
		    shift = ((shift + 1) / 2);
		  }
		while (segmentStart < idx)
		  {
		    if (layoutWords[segmentStart] >= 0)
		      {
			layoutWords[segmentStart + 2] = (short) (layoutWords[segmentStart + 2] + shift);
			segmentStart += 6;
			continue;
		      }
		    segmentStart++;
		  }
		if (alignment == 1)
		  {
		    layoutWidestLine = availableW;
		    lineX = linePos;
		    availableW = linePos + shift;
		  }
		else
		  if (nextAlignment == 1)
		    {
		      lineX = segmentEnd;
		    }
		  else
		    {
		      lineX = linePos;
		      availableW -= segmentEnd;
		    }
	      }
	    else
	      {
		segmentStart = idx;
	      }
	    linePos = lineX;
	    changed = false;
	    alignment = nextAlignment;
	  }
	if (move)
	  {
	    // Centre every word of the finished line vertically within the line height.
	    while (lineStart < idx)
	      {
		if (layoutWords[lineStart] >= 0)
		  {
		    layoutWords[lineStart + 3] = (short) (layoutWords[lineStart + 3] + ((hPage - layoutWords[lineStart + 5]) / 2));
		    lineStart += 6;
		    continue;
		  }
		lineStart++;
	      }
	    lineY += hPage;
	    if (forceNewLine)
	      {
		lineY += 0;
	      }
	    hPage = hLine;
	    lineX = 0;
	    availableW = w;
	    linePos = 0;
	    segmentEnd = 0;
	    layoutLineY[v] = (short) lineY;
	    v++;
	  }
      }
    layoutTextHeight = lineY;
    layoutWordsLength = idx;
    layoutLineYCount = v;
    while (v > 1)
      {
	--v;
	if ((layoutLineY[layoutLineYCount - 1] - layoutLineY[v - 1]) > maxHeight)
	  {
	    v += 1;
	    break;
	  }
      }
    scrollPositionCount = v;
    layoutReady = true;
    showLoadingBox = false;
  }

    private static void drawString(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int idx = findGlyphIndex(font, text.charAt(i));
            short id = resShortTable[1728 + resShortTable[1725 + (font - 3)] + idx];
            if (id > 0) {
                drawCell(id - 1,
                        x + resByteTable[448 + resShortTable[33 + (font - 3)] + idx],
                        y + resByteTable[896 + resShortTable[36 + (font - 3)] + idx],
                        20, 0);
            }
            x += resByteTable[resShortTable[30 + (font - 3)] + idx];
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
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(r1 << 8 & 0xFF0000 | g1 & 0xFF00 | b1 >> 8 & 0xFF | 0xFF000000);
            canvasGraphics.fillRect(x, i >> 8, w, py2);
            r1 += r;
            g1 += g;
            b1 += b;
        }
    }

    private static int measureDigits(String text) {
        int str_width = 0;
        for (int str_index = 0; str_index < text.length(); str_index++) {
            char str_chr = text.charAt(str_index);

            int space_sum = 0;
            if (str_chr == ' ') {
                space_sum = 1;
            }
            boolean space = (space_sum == 1);
            if (str_chr >= '0' && str_chr <= '9') {
                str_width += getImageWidth(26 + (str_chr - '0'));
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

    private static void drawDigits(String text, int x, int y, int anchor) {
        y += 20;
        int w = measureDigits(text);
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
                width = getImageWidth(index = 26 + (c - '0'));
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
            x += measureSpacedText(font, text.substring(i, i + 1));
        }
    }

    private static int measureSpacedText(int font, String text) {
        return measureText(font, text);
    }

    private static int getSpacedFontHeight(int font) {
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

    private static int getHighlightColor() {
        return 0;
    }

    private static void drawCenteredText(String text, int cx, int cy) {
        if (text == null) {
            return;
        }
        if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            drawDigits(text, cx, cy, 3);
            return;
        }
        int size = getFontHeight(40963);
        drawText(40963, text, cx, cy - (size / 2), 0x11);
    }

    private static void drawDirectionButton(int dir, int cx, int cy) {
        switch (dir) {
            case 0:
                drawCell(466, cx - 2, cy - 2, 3, 3);
                drawCenteredText(texts[29], cx, cy);
                break;
            case 1:
                drawCell(465, cx, cy - 2, 3, 0);
                drawCenteredText(texts[27], cx, cy);
                break;
            case 2:
                drawCell(466, cx + 2, cy - 2, 3, 0);
                drawCenteredText(texts[30], cx, cy);
                break;
            case 3:
                drawCell(465, cx - 2, cy, 3, 3);
                drawCenteredText(texts[25], cx, cy);
                break;
            case 4:
                drawCell(465, cx + 2, cy, 3, 1);
                drawCenteredText(texts[26], cx, cy);
                break;
            case 5:
                drawCell(466, cx - 2, cy + 2, 3, 2);
                drawCenteredText(texts[31], cx, cy);
                break;
            case 6:
                drawCell(465, cx, cy + 2, 3, 5);
                drawCenteredText(texts[28], cx, cy);
                break;
            case 7:
                drawCell(466, cx + 2, cy + 2, 3, 1);
                drawCenteredText(texts[32], cx, cy);
                break;
            case 8:
                drawCell(461, cx, cy, 3, 0);
                drawCenteredText(texts[33], cx, cy);
                break;
        }
    }

    // Shifts every tile's first sprite index by the given offset.
    private static void shiftTileSprites(int offset) {
        for (int i = 4; i < tileDefinitions.length; i += 4) {
            if ((tileDefinitions[i] >= 0)) {
                tileDefinitions[i] = (short) ((tileDefinitions[i] + offset));
            }
        }
        tileDefinitions[188] = 467;
        tileDefinitions[192] = 468;
    }

    private static void setTileset(int next) {
        if (levelTheme != next) {
            switch (levelTheme) {
                case 3:
                    shiftTileSprites((-getTilesetOffset(levelTheme)));
                    unloadImageGroup(5);
                    break;
                case 2:
                    shiftTileSprites((-getTilesetOffset(levelTheme)));
                    unloadImageGroup(4);
                    break;
                case 1:
                    shiftTileSprites((-getTilesetOffset(levelTheme)));
                    unloadImageGroup(6);
                    break;
            }
            switch (next) {
                case 3:
                    loadImageGroup(5);
                    break;
                case 2:
                    loadImageGroup(4);
                    break;
                case 1:
                    loadImageGroup(6);
                    break;
            }
            shiftTileSprites(getTilesetOffset(next));
            levelTheme = next;
        }
    }

    private static void resetTileAnimations() {
        for (int i = 0; i < 32; i++) {
            tileAnimStart[i] = gameClock - tileAnimDuration[i];
        }
    }

    private static void loadLevel(int index) {
        int level = index;
        if (index == -1) {
            level = stageData[worldIndex * 108 + stageIndex * 18];
        }
        if (level == loadedLevel) {
            for (int i = 0; i < mapCells.length; i++) {
                if ((mapCells[i] & 0x4000) != 0) {
                    mapCells[i] &= 32768;
                }
            }
        } else {
            if (loadedLevel != -1) {
                mapCells = null;
            }
            loadedLevel = level;
            mapCells = readShorts(resIntTable[188 + loadedLevel * 3], resIntTable[188 + loadedLevel * 3 + 1], resIntTable[188 + loadedLevel * 3 + 2], null);
        }
        int length = mapCells.length;
        mapWidth = mapCells[length - 2];
        mapHeight = mapCells[length - 1];
        mapMarginX = (240 - mapWidth * 22) / 2;
        if (mapMarginX < 0) {
            mapMarginX = 0;
        }
        mapMarginY = (319 - getFontHeight(0) - mapHeight * 22) / 2;
        if (mapMarginY < 0) {
            mapMarginY = 0;
        }
        mapTopY = mapMarginY;
        mapBottomY = mapMarginY + mapHeight * 22;
        mapLeftX = mapMarginX;
        mapRightX = mapMarginX + mapWidth * 22;
        bottomBorderHeight = 320 - mapTopY;
        mapPixelHeight = mapBottomY - mapTopY;
        rightBorderWidth = 240 - mapRightX;
        if (index == -1) {
            int theme = 1;
            if (worldIndex != 0) {
                int step = 0;
                if (worldIndex == 1) {
                    step = 1;
                }
                theme = step + 2;
            }
            setTileset(theme);
        }
        tileAnimStart = new int[32];
        tileAnimDuration = new int[32];
        int j = mapWidth * mapHeight;
        for (int i = 0; i < 32 && j < mapCells.length - 2; i++) {
            if (mapCells[j] == i) {
                tileAnimDuration[i] = mapCells[++j];
                j++;
            } else {
                tileAnimDuration[i] = 0;
            }
            tileAnimStart[i] = gameClock - tileAnimDuration[i];
        }
    }

    private static int getTilesetOffset(int mode) {
        if (mode == 1) {
            return 690;
        } else if (mode == 2) {
            return 471;
        } else if (mode == 3) {
            return 583;
        }
        return 0;
    }

    private static void releaseTileAnimations() {
        tileAnimStart = null;
        tileAnimDuration = null;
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

    private static int getTileSpriteId(int tile) {
        int base = (tile & 255) << 2;
        int frames;
        if ((frames = tileDefinitions[base + 1] & 255) > 1) {
            int group = (tile & (31 << 8)) >> 8;
            int time = gameClock;
            int frame = 0;
            if (group != 0) {
                int elapsed;
                if ((elapsed = time - tileAnimStart[group]) <= tileAnimDuration[group]) {
                    if ((frame = 1 + elapsed / tileDefinitions[base + 2]) >= frames) {
                        frame = frames - 1;
                    }
                }
            } else {
                frame = time / tileDefinitions[base + 2];
            }
            return tileDefinitions[base] + frame % frames;
        }
        return tileDefinitions[base];
    }

    private static void drawMapTiles(int camX, int camY) {
        int offsetX = camX - ((240 - mapMarginX) / 2 - 11);
        int startX = -(offsetX % 22) + mapMarginX;
        int startCol = offsetX / 22;
        int offsetY = camY - ((320 - mapMarginY) / 2 - 11);
        int startY = -(offsetY % 22) + mapMarginY;
        int rowStart = offsetY / 22 * mapWidth;
        int cellCount = mapWidth * mapHeight;
        int rowEnd = rowStart + mapWidth;
        int markTile = getTileSpriteId(45);
        int lastIndex = -1;
        int lastTile = -1;
        for (int i = startY; i < 320; i += 22) {
            int j = startCol + rowStart;
            for (int i2 = startX; i2 < 240; i2 += 22) {
                int k;
                short cell;
                if ((cell = mapCells[j]) != 0) {
                    if ((cell & ('\u8000')) != 0) {
                        drawCell(markTile, i2, i, 20, 0);
                    }
                    if ((cell & 0x4000) != 0) {
                        int index = cell & 8191;
                        if (mapEntityData[index * 10 + 3] == 256) {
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
                            k = getTileSpriteId(index);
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
            orbitData[i * 18 + 6] = i * 234 % orbitData[i * 18 + 5];
            orbitData[i * 18 + 7] = 0;
            orbitData[i * 18 + 13] = i * 134 % orbitData[i * 18 + 12];
            orbitData[i * 18 + 14] = 0;
        }
        shipSpriteAngle = (headingAngle + 23040) % 92160;
        shipSpriteSpin = 0;
        orbitLastDx = 0;
        orbitLastDy = 0;
        shipScreenX = (240 - mapMarginX) / 2 + ((playerState[0] * 22 / 16 >> 10) + mapMarginX - (cameraX >> 10));
        shipScreenY = (320 - mapMarginY) / 2 + ((playerState[1] * 22 / 16 >> 10) + mapMarginY - (cameraY >> 10));
        scorePopupX = 0;
        scorePopupY = -100;
        scorePopupValue = 0;
        orbitTick = 0;
        targetIconBlinkStart = 0;
    }

    private static void setShipPosition(int a, int b) {
        shipScreenX = a;
        shipScreenY = b;
    }

    private static void updateAngle() {
        shipSpriteAngle += shipSpriteSpin;
        shipSpriteSpin = shipSpriteSpin * 245 >> 8;

        int startAng;
        if ((startAng = shipSpriteAngle >> 8) > 180) {
            startAng = -(360 - startAng);
        }
        shipSpriteSpin -= startAng << 1;
        while (shipSpriteAngle < 0) {
            shipSpriteAngle += 92160;
        }
        while (shipSpriteAngle >= 92160) {
            shipSpriteAngle -= 92160;
        }
        while (shipSpriteAngle < 0) {
            shipSpriteAngle += 92160;
        }
        while (shipSpriteAngle >= 92160) {
            shipSpriteAngle -= 92160;
        }
    }

    private static void drawShip(boolean hidden) {
        if (!hidden) {
            int index = (shipSpriteAngle >> 8) * 8 / 90, transform;
            transform = index >> 3 & 3;

            index = 14 + (index & 0x7);

            if (playState == 10 || playState == 11) {
                index = 13;
                transform = 0;
            }
            drawCell(index, shipScreenX, shipScreenY, 3, transform);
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
            int diff = (180 - (orbitData[base + 8] + heading) % 360);
            int push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            orbitData[base + 7] += push;
            diff = (180 - (orbitData[base + 15] + heading) % 360);
            push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            orbitData[base + 14] += push;
        }
    }

    private static void loadOrbitTables() {
        orbitData = readInts(0, 568, 360, null);
        for (int i = 0; i < 5; i++) {
            int base = i * 18;
            orbitData[base] = orbitData[base] * 22 / 16;
            orbitData[base + 1] = orbitData[base + 1] * 22 / 16;
        }
        table12 = readInts(0, 928, 256, null);
        for (int i = 0; i < table12.length; i++) {
            table12[i] = table12[i] * 22 / 16;
        }
    }

    private static void releaseOrbitTables() {
        table12 = null;
        orbitData = null;
    }

    private static void updateOrbits(int newBaseY, int newBaseX) {
        if (orbitTick == 0) {
            pushOrbits(newBaseY, newBaseX, 2500);
            int oldY = orbitLastDx;
            orbitLastDx = newBaseY;
            newBaseY = oldY - orbitLastDx;
            int oldX = orbitLastDy;
            orbitLastDy = newBaseX;
            newBaseX = oldX - orbitLastDy;
            pushOrbits(-newBaseY, -newBaseX, 350);
        }
        updateAngle();

        if (++orbitTick == 4) {
            orbitTick = 0;
        }
        scorePopupY -= 1024;
        if (scorePopupStartY - scorePopupY > 65536) {
            scorePopupY = -10240;
        }
    }

    private static void drawShipAndAura(boolean flag) {
        int x = (240 - mapMarginX) / 2 + (22 * playerState[0] / 16 >> 10) + mapMarginX - (cameraX >> 10), y;
        y = (320 - mapMarginY) / 2 + (22 * playerState[1] / 16 >> 10) + mapMarginY - (cameraY >> 10);
        if (playState == 12) {
            for (int i = 0; i < 40 * boostCharge / 0x4268; i++) {
                int phase, offsetX, offsetY, frame;
                phase = ((i & 1) == 0 ? 0 : 0x7FFFFFFF) + (((i & 1) == 0 ? 1 : -1) * (((hash(i * 13) >> 1) + (playTime * (0x80 + i * 7) >> 10)))) + (shipSpriteAngle >> 8);
                offsetX = ((40 * sinTable[(phase) % 360] >> 17) * 170) >> 8;
                offsetY = ((40 * sinTable[(((phase + 90) % 360))] >> 17) * 170) >> 8;

                frame = ((frame = (playTime + i * 314) >> 8 & 3) == 1) ? 1 : ((frame == 2) ? 2 : ((frame == 3) ? 3 : 0));
                drawCell(12, x + offsetX, y + offsetY, 3, frame);
            }
        }

        if (flag) {
            setShipPosition(x, y);
            drawShip(flag);
            return;
        }

        drawShip(flag);
        if ((playerState[13] & 2) != 0 && timeLeftTicks != 0) {
            int blink, target = blink = 0, elapsed;
            if ((elapsed = playTime - targetIconBlinkStart) <= 2000) {
                if ((elapsed / 200 & 1) == 0) {
                    blink = 3;
                }
            }
            if (playerState[12] == targetsRequired) {
                target = 1;
            }
            drawCell(blink + (target + 40), x, y - 40 - 13 + 11, 3, 0);
        }
    }

    private static void spawnLaunchTrail() {
        spawnTrailParticles(playerState[0], playerState[1], -sinTable[(headingAngle >> 8) % 360] >> 6, -cosTable[(headingAngle >> 8) % 360] >> 6);
    }

    private static final int OP_END = -3;
    private static final int OP_GET_BUFFER = -4;
    private static final int OP_RETURN = -5;
    private static final int OP_IF_END = -6;
    private static final int OP_ELSE_END = -7;
    private static final int OP_ELSE_IF = -8;
    private static final int OP_ELSE = -9;
    private static final int OP_IF_EQ = -11;
    private static final int OP_IF_NE = -12;
    private static final int OP_IF_LT = -13;
    private static final int OP_IF_GT = -14;


    private static void showScorePopup(int a, int b, int c) {
        if (worldIndex == 0 && stageIndex == 0) {
            return;
        }
        scorePopupValue = a;
        scorePopupX = b;
        scorePopupY = c;
        scorePopupStartY = c;
    }

    private static void markCameraReady() {
        if (flag22) {
            return;
        }
        flag22 = true;
        spiralPhase = 0;
    }

    // Scene 12 scatters particles around (x, y); scenes 10 and 11 draw an arc from (x, y)
    // towards a point at the given angle.
    private static void drawAimIndicator(int x, int y, int angle, int scale) {
        y--;
        if (playState == 12 && !resultsPanelOpen) {
            int count = 24 - (playStateTimer >> 6);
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
                int verticalDrop = -((playStateTimer * sinkSpeed) >> 10) >> 5;
                int colorIndex = (idx + (playStateTimer >> 6)) * 3 / 8;
                if (colorIndex > 2) colorIndex = 2;
                int frame = ((gameClock + idx * 377) >> 8) + (hash(idx)) & 3;
                drawCell(10 + colorIndex, x + ox, y + oy + verticalDrop, 3, frame);
            }
            return;
        }
        if (playState == 10 || playState == 11) {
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
        spiralPhase += (distApprox >> 8) * frameDelta;
        int bx = x << 10, by = y << 10;
        // 120 cells spread along the segment, each wobbling sideways.
        for (int k = 0; k < 120; k++) {
            int t = (((playTime * (128 + k) + spiralPhase) >> 9))
                    + k * 17 + ((hash(k * 17 + 53) >> 1)) & 0x3FF;
            int ph = sinTable[((playTime >> 3) + (hash(k) >> 1)) % 360];
            int offX = (ph * nx) >> 10;
            int offY = (ph * ny) >> 10;
            int wobX = ((offX * 240) >> 10) * (1024 - t) >> 10;
            int wobY = ((offY * 240) >> 10) * (1024 - t) >> 10;
            int img = 5 + (k & 3);
            int frame = 0;
            if ((k & 3) == 3) {
                img = 12;
                frame = (((((playTime + k * 314) >> 8)) & 3));
                if (frame == 1) frame = 1;
                if (frame == 2) frame = 2;
                if (frame == 3) frame = 3;
            }
            drawCell(img, (((bx + (((dxs * t) >> 10))) + ((wobX))) >> 10), (((((by + (((dys * t) >> 10))) + ((wobY))) >> 10))), 3, frame);
        }
        // 30 cells circling the player's on-screen position.
        int offX = (240 - mapMarginX) / 2;
        int offY = (320 - mapMarginY) / 2;
        int tx = offX + (((playerState[0] * 22 / 16) >> 10) + mapMarginX - ((cameraX >> 10)));
        int ty = offY + (((playerState[1] * 22 / 16) >> 10) + mapMarginY - ((cameraY >> 10)));
        for (int s = 0; s < 30; s++) {
            int a2 = 180 - ((((playTime * (128 + s * 7)) >> 10))
                    + ((hash(s * 13) >> 1))) % 180;
            if ((s & 1) == 0) a2 = -a2;
            a2 = 360 + angle + a2;
            int sx3 = (sinTable[a2 % 360] * 40) >> 17;
            int sy3 = (sinTable[(a2 + 90) % 360] * 40) >> 17;
            int ox3 = (sx3 * 220) >> 8, oy3 = (sy3 * 220) >> 8;
            int img = 12;
            int frame;
            frame = (((((playTime + s * 314) >> 8)) & 3));
            if (frame == 1) frame = 1;
            if (frame == 2) frame = 2;
            if (frame == 3) frame = 3;
            int effSize = 3;
            drawCell(img, tx + ox3, ty + oy3, effSize, frame);
        }
    }

    private static void initCameraBounds() {
        cameraTargetX = cameraTargetY = cameraX = cameraY = 0;
        int minX2 = (240 - mapMarginX) / 2 - 11;
        int minY2 = (320 - mapMarginY) / 2 - 11;
        cameraMinX = minX2 << 10;
        cameraMinY = minY2 << 10;
        cameraMaxX = mapWidth * 22 - (240 - mapMarginX) / 2 - 11 << 10;
        cameraMaxY = mapHeight * 22 - (320 - mapMarginY) / 2 - 11 << 10;
        if (cameraMinY > cameraMaxY) cameraMaxY = cameraMinY;
        if (cameraMinX > cameraMaxX) cameraMaxX = cameraMinX;
    }

    private static void setCameraTarget(int x, int y, boolean snap) {
        cameraTargetY = y;
        cameraTargetX = x;
        if (snap) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            clampCamera();
        }
    }

    private static void moveCameraTowardTarget() {
        int step = (gameFrameDelta * 1024 / 150);
        if (step > 1024) step = 1024;
        cameraX = cameraX + (((cameraTargetX - cameraX) * step) >> 10);
        cameraY = cameraY + (((cameraTargetY - cameraY) * step) >> 10);
        clampCamera();
    }

    private static void clampCamera() {
        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
            cameraTargetX = cameraX;
        } else if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
            cameraTargetX = cameraX;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
            cameraTargetY = cameraY;
        } else if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
            cameraTargetY = cameraY;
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
                restScriptStart = pos;
            } else if (op == 1) {
                mapEntityData[(scriptCode[pos] - 0x04000000) * 10] = pos + 1;
            } else {
                for (int e = 0; e < mapEntityCount; e++) {
                    if (mapEntityData[e * 10 + 2] == scriptCode[pos] - 0x08000000) {
                        mapEntityData[e * 10 + 1] = pos + 1;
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
                resIntTable[188 + stageData[(worldIndex * 108) + (stageIndex * 18) + 3 + stageSlotIndex * 3] * 3],
                resIntTable[188 + (stageData[(worldIndex * 108) + (stageIndex * 18) + 3 + stageSlotIndex * 3] * 3 + 1)],
                resIntTable[188 + (stageData[(worldIndex * 108) + (stageIndex * 18) + 3 + stageSlotIndex * 3] * 3 + 2)], null);
        for (int idx = 0; idx < 14; idx++) {
            playerState[idx] = 0;
        }

        openStreamEntry(stageData[(worldIndex * 108) + (stageIndex * 18) + 3 + stageSlotIndex * 3 + 1]);

        try {
            playerState[6] = (resourceStream.readShort()) << 10;
            playerState[7] = (resourceStream.readShort()) << 10;
            mapEntityCount = resourceStream.readShort();
            mapEntityData = new int[mapEntityCount * 10];
            int x = -1;
            for (int idx = 0; idx < mapEntityCount; idx++) {
                // Map positions are stored as gaps; a negative byte starts a two-byte gap.
                int b = resourceStream.readByte();
                if (b < 0) {
                    b = ((b & 127) << 8) + (resourceStream.readByte() & 255);
                }
                x += b + 1;
                mapCells[x] &= 0x8000;
                mapCells[x] = (short) (mapCells[x] | (16384 + idx));
                mapEntityData[idx * 10 + 2] = resourceStream.readByte();
                mapEntityData[idx * 10 + 5] = resourceStream.readByte();
                mapEntityData[idx * 10 + 8] = mapEntityData[idx * 10 + 5];
                mapEntityData[(idx * 10) + 9] = x;
            }
        } catch (Exception e) {
        }

        closeResource();
        scriptRegisters = new int[7];
        restScriptStart = -1;
        linkScriptLabels();
        tickScriptStart = indexOfScriptOp(OP_RETURN);
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void clearScript() {
        scriptCode = null;
        mapEntityData = null;
        scriptRegisters = null;
    }

    private static void resetScriptState() {
        runningInitScript = true;
        for (int idx = 0; idx < 7; idx++) {
            scriptRegisters[idx] = 0;
        }
        for (int k = 0; k < mapEntityCount; k++) {
            mapEntityData[k * 10 + 3] = 256;
            mapEntityData[k * 10 + 4] = 1;
            mapEntityData[(k * 10) + 5] = mapEntityData[(k * 10) + 8];
            mapEntityData[(k * 10) + 7] = 0;
            int flagIndex = mapEntityData[(k * 10) + 8] << 2;
            int state;
            if ((tileDefinitions[flagIndex + 1] & 255) > 1) {
                switch (tileDefinitions[flagIndex + 1] >> 8) {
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
            mapEntityData[(k * 10) + 6] = state << 24;
        }
        targetsRequired = 0;
        timeLeftTicks = -1;
        playerState[13] = 0;
        playerState[6] = playerState[6];
        playerState[7] = playerState[7];
        playerState[10] = 0;
        playerState[12] = 0;
        controlMask = 31;
        setCameraTarget(playerState[6], playerState[7], true);
        int ps = indexOfScriptOp(OP_END);
        runScript(ps, -1);
        runningInitScript = false;
        hudNewRecord = false;
    }

    private static void runTriggers(int id) {
        if ((id & 0x4000) != 0) {
            int ent = id & 0x1FFF, pc;
            if ((pc = mapEntityData[ent * 10]) != 0) {
                runScript(pc, ent);
            }
            if ((pc = mapEntityData[(ent * 10) + 1]) != 0) {
                runScript(pc, ent);
            }
        }
    }

    // Interprets script ops from start until a block end or section marker.
    private static void runScript(int start, int entity) {
        scriptEntity = entity;
        if (entity >= 0) {
            scriptEntityType = mapEntityData[entity * 10 + 2];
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
                    storeValue(scriptCode[++pos], a + b);
                }
                break;
                case 1: {
                    storeValue(scriptCode[++pos], loadValue(scriptCode[++pos]));
                }
                break;
                case 2: {
                    int c = scriptCode[++pos];
                    storeValue(c, loadValue(c) + 1);
                }
                break;
                case 22: {
                    int c = scriptCode[++pos];
                    storeValue(c, loadValue(c) - 1);
                }
                break;
                case 4: {
                    int tile = scriptCode[++pos];
                    int rhs = loadValue(scriptCode[++pos]);
                    if ((tile & 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < mapEntityCount; k++) {
                            if (mapEntityData[k * 10 + 2] == tile) {
                                mapEntityData[k * 10 + 5] = rhs;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        mapEntityData[e * 10 + 5] = rhs;
                    }
                }
                break;
                case 16: {
                    playerState[10] += 250;
                    playerState[12]++;
                    if (playerState[12] >= targetsRequired) {
                        targetIconBlinkStart = playTime;
                    }
                    showScorePopup(250, playerState[0], playerState[1]);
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
                    if ((tile & 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < mapEntityCount; k++) {
                            if (mapEntityData[k * 10 + 2] == tile) {
                                if (op == 16) {
                                    mapEntityData[k * 10 + 4] = 0;
                                    mapEntityData[k * 10 + 3] = 0;
                                } else {
                                    mapEntityData[k * 10 + field] = value;
                                }
                                if (op == 16 || op == 6) {
                                    if (!runningInitScript) {
                                        int pos2 = mapEntityData[k * 10 + 9];
                                        spawnSparks(pos2 % mapWidth * 16 << 10, pos2 / mapWidth * 16 << 10);
                                    }
                                }
                            }
                        }
                    } else {
                        if (op == 16) {
                            mapEntityData[decodeSpriteRef(tile) * 10 + 4] = 0;
                            mapEntityData[decodeSpriteRef(tile) * 10 + 3] = 0;
                        } else {
                            mapEntityData[decodeSpriteRef(tile) * 10 + field] = value;
                        }
                        if (op == 16 || op == 6) {
                            if (!runningInitScript) {
                                int pos2 = mapEntityData[decodeSpriteRef(tile) * 10 + 9];
                                spawnSparks(pos2 % mapWidth * 16 << 10, pos2 / mapWidth * 16 << 10);
                            }
                        }
                    }
                }
                break;
                case 9: {
                    int slot = scriptCode[++pos];
                    int tile = scriptCode[++pos];
                    if ((tile & 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < mapEntityCount; k++) {
                            if (mapEntityData[k * 10 + 2] == tile) {
                                mapEntityData[k * 10 + 6] = (slot << 24) | gameClock;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        mapEntityData[(e * 10) + 6] = (slot << 24) | gameClock;
                    }
                }
                break;
                case 10: {
                    setGameState(20);
                }
                break;
                case 12: {
                    setGameState(21);
                }
                break;
                case 15: {
                    killPlayer();
                }
                break;
                case 13:
                case 14: {
                    int c = scriptCode[++pos];
                    showMessage(texts[c], op == 14 ? 22 : (-2));
                }
                break;
                case 18:
                    messageDelayed = true;
                case 17: {
                    int c = scriptCode[++pos];
                    showMessage(texts[c], -1);
                }
                break;
                case 19: {
                    int item = scriptCode[++pos];
                    setGameState(item);
                }
                break;
                case 11:
                    playerState[13] |= 2;
                    targetIconBlinkStart = playTime;
                    break;
                case 20:
                    optionsRecord[4 + (worldIndex * 6 * 5) + (stageIndex * 5) + stageSlotIndex] = (byte) scriptCode[++pos];
                    break;
                case OP_ELSE:
                case OP_ELSE_IF: {
                    int limit = findScriptEnd(pos, false);
                    pos = limit;
                }
                break;
                case OP_IF_GT:
                case OP_IF_LT:
                case OP_IF_NE:
                case OP_IF_EQ: {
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

    // Callers pass the resolved value; registers and game values store it as given.
    private static void storeValue(int key, int value) {
        if ((key & 0x02000000) != 0) {
            scriptRegisters[key - 0x02000000] = value;
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                targetsRequired = value;
            } else if (sub == 14) {
                controlMask = value;
            } else if (sub == 19) {
                timeLeftTicks = value * 40;
            } else if (sub == 13) {
                headingAngle = value == 0 ? 57600 : (value == 1 ? 46080 : 34560);
            } else if (sub == 23) {
                allowedDirectionMask = (short) value;
            } else if (sub == 22) {
                mapEntityData[(scriptEntity * 10) + 7] = value;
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
            return scriptRegisters[key - 0x02000000];
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                return targetsRequired;
            } else if (sub == 5) {
                return -impactSpeed;
            } else if (sub == 6) {
                return inLiftZone ? 1 : 0;
            } else if (sub == 7) {
                return triggerCause;
            } else if (sub == 10) {
                return playState;
            } else if (sub == 14) {
                return controlMask;
            } else if (sub == 15) {
                return buff164;
            } else if (sub == 16) {
                return boostUseCount;
            } else if (sub == 17) {
                return levelRetried;
            } else if (sub == 18) {
                return launchCount;
            } else if (sub == 19) {
                return timeLeftTicks / 40;
            } else if (sub == 20) {
                return optionsRecord[4 + (worldIndex * 6 * 5) + stageIndex * 5 + stageSlotIndex];
            } else if (sub == 21) {
                return (flightTicks * 1000) / 40;
            } else if (sub == 22) {
                return mapEntityData[(scriptEntity * 10 + 7)];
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
            if (scriptCode[pos] == OP_IF_EQ || scriptCode[pos] == OP_IF_NE || scriptCode[pos] == OP_IF_GT || scriptCode[pos] == OP_IF_LT) {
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

    // 220 particles of 8 ints each: x, y, vx, vy, type, timer, gravity mode, frame

    private static boolean testCondition(int left, int right, int mode) {
        if (mode == OP_IF_EQ && left == right) {
            return true;
        }
        if (mode == OP_IF_NE && left != right) {
            return true;
        }
        if (mode == OP_IF_GT && left > right) {
            return true;
        }
        if (mode == OP_IF_LT && left < right) {
            return true;
        }
        return false;
    }

    private static int decodeSpriteRef(int spec) {
        if (spec == -1) {
            return scriptEntity;
        }
        if ((spec & 0x4000000) != 0) {
            return spec - 67108864;
        }
        return -1;
    }

    private static int decodeTileRef(int spec) {
        if (spec == -2) {
            return scriptEntityType;
        }
        if ((spec & 0x8000000) != 0) {
            return spec - 134217728;
        }
        return -1;
    }

    private static int getAnimatedTile(int entityIndex) {
        int tileIndex = mapEntityData[(entityIndex * 10) + 5];
        int baseTileIndex = tileIndex << 2;
        int mode = mapEntityData[(entityIndex * 10) + 6] >> 24;

        if (mode == 0) {
            return tileDefinitions[baseTileIndex];
        }

        int frameCount = tileDefinitions[baseTileIndex + 1] & 0xff;
        int delay = tileDefinitions[baseTileIndex + 2];
        int frame = 0;

        if (frameCount > 1) {
            int elapsed = gameClock - (mapEntityData[(entityIndex * 10) + 6] & 0xffffff);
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
            frame = frameCount - 1 - frame;
            if (frame < 0) {
                frame = 0;
            }
        }
        return tileDefinitions[baseTileIndex] + frame;
    }

    private static void allocParticles() {
        particleData = new int[1760];
        clearParticles();
    }

    private static void freeParticles() {
        particleData = null;
    }

    private static void clearParticles() {
        for (int i = 0; i < 1760; i++) {
            particleData[i] = 0;
        }
        nextParticleSlot = 0;
    }

    private static void updateParticles() {
        for (int i = 0; i < 220; i++) {
            if (particleData[(i * 8) + 4] > 0) {
                particleData[i * 8] += particleData[(i * 8) + 2];
                particleData[(i * 8) + 1] += particleData[(i * 8) + 3];
                if (particleData[(i * 8) + 6] != 0) {
                    if (particleData[(i * 8) + 6] == 1 && isBlocked(particleData[i * 8], particleData[(i * 8) + 1])) {
                        int bounce = -particleData[(i * 8) + 3] >> 1;
                        if (-gravityAccel < bounce) {
                            bounce = -gravityAccel;
                        }
                        particleData[(i * 8) + 3] = bounce;
                        if (particleData[(i * 8) + 4] == 2 && particleData[(i * 8) + 5] < 450) {
                            particleData[(i * 8) + 5] = 0;
                        }
                    }
                    particleData[(i * 8) + 3] += gravityAccel;
                }
                particleData[(i * 8) + 5]--;
                if (particleData[(i * 8) + 5] < 0) {
                    particleData[(i * 8) + 4] = 0;
                }
            }
        }
    }

    private static void spawnParticle(int x, int y, int vx, int vy, int type, int timer, int flag, int frame) {
        particleData[(nextParticleSlot * 8)] = x;
        particleData[(nextParticleSlot * 8) + 1] = y;
        particleData[(nextParticleSlot * 8) + 2] = vx;
        particleData[(nextParticleSlot * 8) + 3] = vy;
        particleData[(nextParticleSlot * 8) + 4] = type;
        particleData[(nextParticleSlot * 8) + 5] = timer;
        particleData[(nextParticleSlot * 8) + 6] = flag;
        particleData[(nextParticleSlot * 8) + 7] = frame;
        nextParticleSlot = (nextParticleSlot + 1) % 220;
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

    private static void spawnTrailParticles(int x, int y, int vx, int vy) {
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
            if (particleData[(i * 8) + 4] > 0) {
                int screenX = ((240 - mapMarginX) / 2) + (mapMarginX + (((particleData[(i * 8)] * 22) / 16) >> 10) - (cameraX >> 10));
                int screenY = ((320 - mapMarginY) / 2) + (mapMarginY + (((particleData[(i * 8) + 1] * 22) / 16) >> 10) - (cameraY >> 10));

                switch (particleData[(i * 8) + 4]) {
                case 1:
                    drawCell(12, screenX, screenY, 3, (tick + (i * 6813)) >> 8 & 3);
                    break;

                case 3: {
                    int index = (particleData[(i * 8) + 5] * 3) / 50;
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
                    drawCell(41, particleData[(i * 8)] >> 10, particleData[(i * 8) + 1] >> 10, 3, 0);
                    break;
                }
            }
        }
    }

    private static void killPlayer() {
        playerState[13] |= 4;

        if ((playerState[13] & 2) != 0) {
            playerState[13] &= ~2;
            for (int i = 0; i < 3; i++) {
                spawnSparks(playerState[0], playerState[1] - 37981);
            }
        }

        stopAllSounds();
        vibrate(50);
        physVelX = 0;
        physVelY = -5632;
        playerLostTime = gameClock;
    }

    private static void allocSlots() {
        touchedEntityRefs = new short[9];
        neighborTiles = new short[9];
    }

    private static void freeSlots() {
        touchedEntityRefs = null;
        neighborTiles = null;
    }

    private static void resetPlayerState() {
        playerState[2] = (sinTable[(headingAngle >> 8) % 360] * launchPower) >> 16;
        playerState[3] = (cosTable[(headingAngle >> 8) % 360] * launchPower) >> 16;
        playerAtRest = false;
        gravityAccel = 160;
        boostCharge = 0;
        resetOrbits();
        neighborCellX = -1;
        neighborCellY = -1;
        boostUseCount = 0;
        hudLastBoost = 0;
        boostTriggered = false;
        inLiftZone = false;
    }

    private static boolean hasKeyItem() {
        int cellA = 0;
        short slot6 = neighborTiles[6];
        if ((slot6 & 16384) != 0) {
            cellA = mapEntityData[((slot6 & 8191) * 10) + 2];
        }
        int cellB = 0;
        short slot7 = neighborTiles[7];
        if ((slot7 & 16384) != 0) {
            cellB = mapEntityData[((slot7 & 8191) * 10) + 2];
        }
        int cellC = 0;
        short slot8 = neighborTiles[8];
        if ((slot8 & 16384) != 0) {
            cellC = mapEntityData[((slot8 & 8191) * 10) + 2];
        }
        int current = cellB;
        if (current == 0) {
            current = ((playerState[0] >> 10) & 15) < 8 ? cellC : cellA;
        }
        return current == 2;
    }

    private static void updatePlayer() {
        if ((playerState[13] & 4) != 0) {
            if (gameClock - playerLostTime > 500) {
                playerState[1] += playerState[3];
                playerState[3] += 400;
                if (playerState[1] > ((mapHeight + 3) * 16) << 10) {
                    playerState[13] |= 8;
                    setGameState(21);
                    playerAtRest = true;
                } else {
                    playerAtRest = false;
                }
            }
        } else {
            physPosX = playerState[0];
            physPosY = playerState[1];
            physVelX = playerState[2];
            physVelY = playerState[3];
            movePlayer();
            playerState[0] = physPosX;
            playerState[1] = physPosY;
            playerState[2] = physVelX;
            playerState[3] = physVelY;
            playerState[13] |= playerAtRest ? 0 : 1;
        }

        if (playerAtRest && (boostCharge == 0 || hasKeyItem() || (controlMask & 16) == 0) && restScriptStart != -1) {
            runScript(restScriptStart, -1);
        }

        flightTicks++;

        if (timeLeftTicks > 0) {
            timeLeftTicks--;
            if (timeLeftTicks == 0) {
                if (!hasKeyItem()) {
                    setGameState(28);
                } else {
                    timeLeftTicks++;
                }
            }
        }
    }

    private static void movePlayer() {
        if (GameScreen.physPosY > ((mapHeight * 16) - 1) << 10) {
            killPlayer();
            return;
        }

        int maxY;
        int startY;
        int startX = (GameScreen.physPosX >> 10) + 8;
        int gravityCarry = GameScreen.gravityAccel;
        int gravity = 0;
        int tileY = (GameScreen.physPosY >> 10) + 8;
        tileY >>= 4;
        startX >>= 4;

        if (boostTriggered && boostCharge != 0) {
            spawnLaunchTrail();
            physVelX = 0;
            physVelY = 0;
            gravity = 0 + ((((sinTable[(headingAngle >> 8) % 360] * 12000) >> 16) * boostCharge) / 17000);
            gravityCarry += ((((cosTable[(headingAngle >> 8) % 360] * 12000) >> 16) * boostCharge) / 17000);
            boostCharge = 0;
            boostUseCount++;
        }

        boostTriggered = false;
        inLiftZone = false;
        maxY = 0;
        if ((mapCells[clampIndex(startX, tileY + 1)] & Short.MIN_VALUE) != 0) {
            maxY = 0 + GameScreen.gravityAccel;
            inLiftZone = true;
        }

        startY = tileY - 5;
        if (startY < 0) {
            startY = 0;
        }

        for (int y = tileY; y >= startY; y--) {
            if ((mapCells[clampIndex(startX, y)] & Short.MIN_VALUE) == 0) {
                break;
            }
            maxY += GameScreen.gravityAccel;
            inLiftZone = true;
        }

        gravityCarry -= (maxY * 256) >> 8;
        startX = GameScreen.physPosX;
        tileY = GameScreen.physPosY;
        castRay(GameScreen.physPosX, GameScreen.physPosY, physVelX, physVelY);
        GameScreen.physPosX = rayStopX;
        GameScreen.physPosY = rayStopY;

        if (rayBlocked && impactSpeed < -2048) {
            triggerCause = 0;
            runTriggers(contactEntityRef);
        }

        if (rayBlocked) {
            if (impactSpeed < -2048) {
                spawnDust(GameScreen.physPosX, GameScreen.physPosY);
            }
            if (impactSpeed < -1024) {
                if (impactSpeed < -8000) {
                    playerState[10] += 100;
                    showScorePopup(100, GameScreen.physPosX, GameScreen.physPosY);
                    if (demoScene == -1) {
                        vibrate(50);
                    }
                } else if (impactSpeed < -5000) {
                    playerState[10] += 25;
                    showScorePopup(25, GameScreen.physPosX, GameScreen.physPosY);
                }
            }
            if (boostCharge < 17000 && impactSpeed < -2048 && (controlMask & 16) != 0) {
                boostCharge -= (impactSpeed * (17000 - boostCharge)) / 17000;
                if (boostCharge > 17000) {
                    boostCharge = 17000;
                }
            }
            computeBounce(physVelX, physVelY, gravity, gravityCarry);
            physVelX = bounceVelocityX;
            physVelY = bounceVelocityY;
            if (contactEntityRef == 0) {
                int cooldownId = (contactTile & 7936) >> 8;
                if (cooldownId > 0) {
                    tileAnimStart[cooldownId] = gameClock;
                }
            }
        } else {
            physVelX += gravity;
            physVelY += gravityCarry;
        }

        if (inLiftZone) {
            physVelX = (physVelX * 248) >> 8;
            physVelY = (physVelY * 242) >> 8;
            int angleDiff = shipSpriteAngle >> 8;
            if (angleDiff > 180) {
                angleDiff = -(360 - angleDiff);
            }
            shipSpriteSpin -= angleDiff << 2;
            pushOrbits(0, GameScreen.gravityAccel, 250);
        }

        triggerCause = 1;
        impactSpeed = 0;

        for (int i = 0; i < 9; i++) {
            short entityRef;
            if ((entityRef = touchedEntityRefs[i]) != 0
                    && mapEntityData[((entityRef & 8191) * 10) + 4] != 0) {
                runTriggers(entityRef);
            }
        }

        if (rayBlocked) {
            castRay(GameScreen.physPosX, GameScreen.physPosY, physVelX, physVelY);
            if (!rayBlocked) {
                GameScreen.physPosX = rayStopX;
                GameScreen.physPosY = rayStopY;
            }
        }

        if (approxHypot(GameScreen.physPosX - startX, GameScreen.physPosY - tileY) > 1024) {
            lastMoveTick = flightTicks;
        } else if ((neighborTiles[4] & Short.MIN_VALUE) == 0 && flightTicks - lastMoveTick > 40) {
            playerAtRest = approxHypot(physVelX, physVelY) < 1024;
        } else {
            playerAtRest = false;
        }
    }

    private static int getCellShape(int direction, int currentX, int currentY) {
        int cellData = mapCells[clampIndex(currentX, currentY)] & ~40960;

        if (cellData == 0) {
            return 0;
        }

        contactEntityRef = 0;
        int entityId;
        if ((cellData & 16384) != 0) {
            entityId = cellData & 8191;
            if (mapEntityData[(entityId * 10) + 4] == 0 || mapEntityData[(entityId * 10) + 3] == 0) {
                return 0;
            }
            touchedEntityRefs[direction] = (short) cellData;
            contactEntityRef = cellData;
            cellData = mapEntityData[(entityId * 10) + 5];
        }

        contactTile = cellData;
        return tileDefinitions[(cellData & 255) * 4 + 3] & 255;
    }

    private static int getNeighborShape(int slotIndex) {
        int entityRef = neighborTiles[slotIndex];
        int entityId;
        int tile;

        contactEntityRef = 0;

        if ((entityRef & 16384) == 0) {
            contactTile = entityRef;
        } else {
            entityId = entityRef & 8191;
            if (mapEntityData[(entityId * 10) + 4] == 0 || mapEntityData[(entityId * 10) + 3] == 0) {
                return 0;
            }

            touchedEntityRefs[slotIndex] = (short) entityRef;
            contactEntityRef = entityRef;
            tile = mapEntityData[(entityId * 10) + 5];
            contactTile = tile;
        }

        return tileDefinitions[(contactTile & 255) * 4 + 3] & 255;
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
            contactNormalX = outputX;
            contactNormalY = outputY;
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
            contactNormalX = offsetX;
            contactNormalY = offsetY;
            return true;
        }
        return false;
    }

    private static void setCornerNormal(int captionType, int offsetX, int offsetY) {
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
        contactNormalX = outputX;
        contactNormalY = outputY;
    }

    private static boolean testTileContact(int tileKind, int subtype, int offsetX, int offsetY) {
        if (subtype != 0) {
            int resolved = resolveTileType(tileKind, subtype);
            if (resolved == 1) {
                if ((tileKind & 1) == 1) {
                    setCornerNormal(tileKind, offsetX, offsetY);
                } else {
                    switch (tileKind) {
                    case 2:
                        contactNormalX = 0;
                        contactNormalY = 1024;
                        break;

                    case 4:
                        contactNormalX = -1024;
                        contactNormalY = 0;
                        break;

                    case 6:
                        contactNormalX = 0;
                        contactNormalY = -1024;
                        break;

                    case 8:
                        contactNormalX = 1024;
                        contactNormalY = 0;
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

    private static void addContactNormal() {
        normalSumX += contactNormalX;
        normalSumY += contactNormalY;
        lastHitTile = contactTile;
        lastHitEntityRef = contactEntityRef;

        if (tileDefinitions[((contactTile & 255) * 4) + 3] >> 8 == 2) {
            boostTileNormalX = contactNormalX;
            boostTileNormalY = contactNormalY;
            if (boostCharge < 17000 && (controlMask & 16) != 0) {
                boostCharge += 170;
            }
        }
    }

	// Tests the 3x3 tile neighbourhood around a world position; on contact the summed
	// normal is normalised into dirX/dirY.
	private static boolean collides(int worldX, int worldY) {
		int gx = (worldX >> 10) + 8;
		int gy = (worldY >> 10) + 8;
		int lx = gx & 15;
		int ly = gy & 15;
		int cx = gx >> 4;
		int cy = gy >> 4;
		if (cx != neighborCellX || cy != neighborCellY) {
			int k = 0;
			int total = mapWidth * mapHeight;
			int rowBase = cy * mapWidth;
			for (int dy = -mapWidth; dy <= mapWidth; dy += mapWidth) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = cx + dx;
					int ny = rowBase + dy;
					if (nx < 0) nx = 0;
					else if (nx >= mapWidth) nx = mapWidth - 1;
					if (ny < 0) ny = 0;
					else if (ny >= total) ny = total - mapWidth;
					neighborTiles[k] = (short)(mapCells[nx + ny] & ~40960);
					k++;
				}
			}
			neighborCellX = cx;
			neighborCellY = cy;
		}
		int hits = 0;
		normalSumX = 0;
		normalSumY = 0;
		lastHitTile = 0;
		lastHitEntityRef = 0;
		boostTileNormalX = 0;
		boostTileNormalY = 0;
		for (int slot = 0; slot < 9; slot++) touchedEntityRefs[slot] = 0;

		int x0 = lx - 16;
		int y0 = ly - 16;
		int x1 = lx + 16;
		int y1 = ly + 16;

		if (neighborTiles[3] != 0 && lx < 10
				&& testTileContact(8, getNeighborShape(3), x1, ly))
		{ hits++; addContactNormal(); }
		if (neighborTiles[5] != 0 && lx >= 6
				&& testTileContact(4, getNeighborShape(5), x0, ly))
		{ hits++; addContactNormal(); }
		if (neighborTiles[1] != 0 && ly < 10
				&& testTileContact(2, getNeighborShape(1), lx, y1))
		{ hits++; addContactNormal(); }
		if (neighborTiles[7] != 0 && ly >= 6
				&& testTileContact(6, getNeighborShape(7), lx, y0))
		{ hits++; addContactNormal(); }

		int lx2 = lx * lx;
		int ly2 = ly * ly;
		int rx;
		int rx2 = (rx = 15 - lx) * rx;
		int ry;
		int ry2 = (ry = 15 - ly) * ry;
		if (neighborTiles[0] != 0 && lx2 + ly2 < 100
				&& testTileContact(1, getNeighborShape(0), x1, y1))
		{ hits++; addContactNormal(); }
		if (neighborTiles[8] != 0 && rx2 + ry2 < 100
				&& testTileContact(5, getNeighborShape(8), x0, y0))
		{ hits++; addContactNormal(); }
		if (neighborTiles[2] != 0 && rx2 + ly2 < 100
				&& testTileContact(3, getNeighborShape(2), x0, y1))
		{ hits++; addContactNormal(); }
		if (neighborTiles[6] != 0 && lx2 + ry2 < 100
				&& testTileContact(7, getNeighborShape(6), x1, y0))
		{ hits++; addContactNormal(); }
		if (neighborTiles[4] != 0
				&& testTileContact(0, getNeighborShape(4), lx, ly))
		{ hits++; addContactNormal(); }

		if (hits > 0) {
			int dist;
			if ((dist = approxHypot(normalSumX, normalSumY) + 17) > 1) {
				normalSumX = (normalSumX << 10) / dist;
				normalSumY = (normalSumY << 10) / dist;
			}
			contactNormalX = normalSumX;
			contactNormalY = normalSumY;
			contactTile = lastHitTile;
			contactEntityRef = lastHitEntityRef;
			return true;
		}
		return false;
	}

	private static void computeBounce(int x, int y, int dx, int dy) {
		int type;
		if ((type = tileDefinitions[((contactTile & 255) << 2) + 3] >> 8) != 3) {
			shipSpriteSpin += (y * contactNormalX - x * contactNormalY) / 2550;
			shipSpriteSpin = shipSpriteSpin * 180 >> 8;
		}
		int scaleA;
		int scaleB;
		switch (type) {
			case 1:
				{
					scaleA = 5;
					scaleB = 20;
					break;
				}
			case 2:
				{
					scaleA = 25;
					scaleB = 15;
					break;
				}
			case 3:
				{
					scaleA = 55;
					scaleB = 2;
					break;
				}
			default:
				{
					scaleA = 45;
					scaleB = 8;
					break;
				}
		}
		int counter;
		int resX;
		int resY;
		if ((counter = impactSpeed) < 0) {
			int sx = x - (contactNormalX * counter >> 9);
			int sy = y - (contactNormalY * counter >> 9);
			int ox = sx + (contactNormalX * counter * scaleA >> 16);
			int oy = sy + (contactNormalY * counter * scaleA >> 16);
			int px = ox + dx;
			int py = oy + dy;
			int dot;
			if ((dot = px * contactNormalX + py * contactNormalY - 16384 >> 10) < 0) {
				px -= contactNormalX * dot >> 10;
				py -= contactNormalY * dot >> 10;
			}
			int denom;
			if ((denom = 256 - (approxHypot(px, py) >> 1)) < 64)
				denom = 64;
			int inv = 64 - scaleB;
			resX = px * inv / denom;
			resY = py * inv / denom;
		} else {
			resX = x + dx;
			resY = y + dy;
		}
		int clampX = resX + (boostTileNormalX * 25 >> 3);
		int clampY = resY + (boostTileNormalY * 25 >> 3);
		if (clampX < -15360) clampX = -15360;
		else if (clampX > 15360) clampX = 15360;
		if (clampY < -15360) clampY = -15360;
		else if (clampY > 15360) clampY = 15360;
		bounceVelocityX = clampX;
		bounceVelocityY = clampY;
	}

	// Moves in tile-sized steps and stops before the first contact that opposes the motion.
	private static void castRay(int x, int y, int dx, int dy) {
		if (!collides(x + dx, y + dy)) {
			rayStopX = x + dx;
			rayStopY = y + dy;
			rayBlocked = false;
		} else {
			int curX = x;
			int curY = y;
			int tilesDX = (x >> 10) - (x + dx >> 10);
			int tilesDY = (y >> 10) - (y + dy >> 10);
			int stepsX = abs(tilesDX);
			int stepsY = abs(tilesDY);
			int steps = stepsX > stepsY ? stepsX : stepsY;
			for (int s = 1; s <= steps; s++) {
				curX = x + dx * s / steps;
				curY = y + dy * s / steps;
				if (collides(curX, curY)) {
					impactSpeed = contactNormalX * dx + contactNormalY * dy >> 10;
					if (impactSpeed < 0) {
						s--;
						rayStopX = x + dx * s / steps;
						rayStopY = y + dy * s / steps;
						rayBlocked = true;
						return;
					}
				}
			}
			rayStopX = curX;
			rayStopY = curY;
			rayBlocked = false;
		}
	}

	private static boolean isBlocked(int x, int y) {
		int result = getCellShape(0, ((x >> 10) + 8) / 16, ((y >> 10) + 8) / 16);
		return false | result != 0 ;
	}

	// Integer noise hash, always non-negative.
	private static int hash(int x) {
		int h;
		return ((h = x << 13 ^ x) * (h * h * 15731 + 789221)) + 1376312589 & 2147483647;
	}

	// Fills a vertical gradient band; flags bit 1 fills above it with the top colour, bit 2 below with the bottom colour.
	private static void drawGradientBand(int x, int y, int width, int height, int colorTop, int colorBottom, int steps, int flags) {
		if (x < 240 && x + width >= 0 && width > 0 && height > 0) {
			if (y >= 320) {
				if ((flags & 1) != 0) {
					DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(colorTop | -16777216);
					canvasGraphics.fillRect(x, 0, width, 320);
				}
			} else if (y + height < 0) {
				if ((flags & 2) != 0) {
					DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(colorBottom | -16777216);
					canvasGraphics.fillRect(x, 0, width, 320);
				}
			} else {
				int stepFixed;
				int rows = ((stepFixed = (height << 8) / steps) >> 8) + 1;
				int r0 = colorTop >> 16 & 255;
				int g0 = colorTop >> 8 & 255;
				int b0 = colorTop & 255;
				int dr = ((colorBottom >> 16 & 255) - r0 << 8) / steps;
				int dg = ((colorBottom >> 8 & 255) - g0 << 8) / steps;
				int db = ((colorBottom & 255) - b0 << 8) / steps;
				int rAcc = r0 << 8;
				int gAcc = g0 << 8;
				int bAcc = b0 << 8;
				int yAcc = y << 8;
				if (y < 0) {
					int skipRows = (-y << 8) / rows >> 8;
					yAcc += stepFixed * skipRows;
					rAcc += dr * skipRows;
					gAcc += dg * skipRows;
					bAcc += db * skipRows;
				} else if ((flags & 1) != 0) {
					DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(colorTop | -16777216);
					canvasGraphics.fillRect(x, 0, width, y);
				}
				int runRows = rows;
				for (; yAcc < (y + height << 8) + 1 && yAcc >> 8 < 320; yAcc += stepFixed) {
					DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(rAcc << 8 & 16711680 | gAcc & 65280 | bAcc >> 8 & 255 | -16777216);
					if ((yAcc >> 8) + rows > y + height) runRows = y + height - (yAcc >> 8);
					canvasGraphics.fillRect(x, yAcc >> 8, width, runRows);
					rAcc += dr;
					gAcc += dg;
					bAcc += db;
				}
				if ((flags & 2) != 0 && (yAcc >> 8) - rows < 320) {
					DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(colorBottom | -16777216);
					int endY = (yAcc >> 8) - rows + runRows;
					canvasGraphics.fillRect(x, endY, width, 320 - endY);
				}
			}
		}
	}

	private static int projectX(int worldX, int depth) {
		return 120 + (((worldX >> 10) - (cameraX >> 10)) * depth >> 7);
	}

	private static int projectY(int worldY, int depth) {
		return demoScene != -1 ? 160 + (((worldY >> 10) - (cameraY >> 12)) * depth >> 7) : 160 + (((worldY >> 10) - (cameraY >> 10)) * depth >> 7);
	}

	private static int scale(int value, int factor) {
		return value * factor >> 7;
	}

	private static int divScale(int value, int divisor) {
		return (value << 7) / divisor;
	}

	private static int leftEdge(int depth) {
		int base = cameraX + 240;
		return ((-122880 + cameraX - base << 7) / depth) + base;
	}

	private static int rightEdge(int depth) {
		int base = cameraX + 240;
		return ((122880 + cameraX - base << 7) / depth) + base;
	}

	private static int topEdge(int depth) {
		int base = cameraY + 320;
		return ((-163840 + cameraY - base << 7) / depth) + base;
	}

	private static int bottomEdge(int depth) {
		int base = cameraY + 320;
		return ((163840 + cameraY - base << 7) / depth) + base;
	}

	private static void drawFlatSegment(int worldY, int depth, int offset, int tile, int variant) {
		drawSegment(worldY, depth, offset, tile, variant, 0);
	}

	private static void drawSegment(int worldY, int depth, int offset, int tile, int variant, int spread) {
		int spacing = divScale(getImageWidth(tile), depth) << 10;
		int screenX = projectX((leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % spacing) - spacing - offset, depth);
		int screenY = projectY(worldY, depth);
		int index = (leftEdge(depth) + offset) / spacing;
		for (int sx = screenX; sx < 240; sx += getImageWidth(tile)) {
			int jitter = 0;
			if (spread != 0) jitter = (hash(index * 7 + index * 13) >> 1) % spread;
			int jitterOffset = jitter;
			drawCell(tile, sx, screenY + jitterOffset, variant, 0);
			index++;
		}
	}

	private static void drawRepeated(int worldY, int depth, int offset, int tile, int variant, int count, boolean alternate) {
		int total = 0;
		for (int k = 0; k < count; k++)
			total += getImageWidth(tile + k);
		int spacing = divScale(total, depth) << 10;
		int screenX = projectX((leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % spacing) - spacing - offset, depth);
		int screenY = projectY(worldY, depth);
		int n = 0;
		for (int yPos = screenX; yPos < 240; yPos += getImageWidth(tile + (n - 1) % count)) {
			int tileId = tile + n % count;
			int jitter = 0;
			if (alternate && n % count == 1) jitter = -getImageHeight(tileId) >> 3;
			drawCell(tile + n % count, yPos, screenY + jitter, variant, 0);
			n++;
		}
	}

	private static void drawTiled(int worldY, int depth, int offset, int rowJitter, int jitterRange, int step, int tile, int variant) {
		int start = (leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % step) - step;
		int end = rightEdge(depth) + jitterRange;
		for (int col = start; col < end + step; col += step) {
			int row = depth + hash(col + depth) % rowJitter;
			int screenY = projectY(worldY, row);
			drawCell(tile, projectX(col - hash(col) % jitterRange - offset, row), screenY, variant, 0);
		}
	}

	private static void drawDoubled(int worldY, int depth, int offset, int rowJitter, int jitterRange, int step, int tile) {
		int start = (leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % step) - step;
		int end = rightEdge(depth) + jitterRange;
		for (int col = start; col < end + step; col += step) {
			int row = depth + hash(col + depth) % rowJitter;
			int screenY = projectY(worldY, row);
			drawCell(tile, projectX(col - hash(col) % jitterRange - offset, row), screenY, 36, 0);
			drawCell(tile + 1, projectX(col - hash(col) % jitterRange - offset, row), screenY, 40, 0);
		}
	}

	private static void drawSpriteAt(int worldX, int worldY, int depth, int tile, int variant) {
		drawCell(tile, projectX(worldX, depth), projectY(worldY, depth), variant, 0);
	}

	private static void drawLayer(int maxY, int depth, int tile) {
		drawBandPass(maxY, depth, tile, tick << 5, true);
	}

	// First pass scatters the sprite over a grid; the optional second pass adds animated sprites along the lowest row.
	private static void drawBandPass(int maxY, int depth, int tile, int offset, boolean alternate) {
		int passes = (alternate ? 1 : 0) + 1;
		for (int pass = 0; pass < passes; pass++) {
			int leftLimit = leftEdge(depth) + offset;
			int rightLimit = rightEdge(depth) + offset;
			int topLimit = topEdge(depth);
			int bottomLimit;
			if ((bottomLimit = bottomEdge(depth)) > maxY) bottomLimit = maxY;
			int bandH = 35840;
			int cell = 35840 * 16;
			for (int y = topLimit - (divScale(getImageHeight(tile), depth) << 10) - (cell * 2) - topLimit % cell; y < bottomLimit; y += cell) {
				for (int x = leftLimit - (divScale(getImageWidth(tile), depth) << 10) - (cell * 2) - leftLimit % cell; x < rightLimit + cell; x += cell) {
					int jy = y + hash((x & y) * 4 + 2) % cell;
					int jx = x + hash((x & y) * 4 + 1) % (cell << 1) - offset;
					if (pass == 0)
						drawSpriteAt(jx, jy, depth, tile, 3);
					int noise;
					if (pass == 1 && y + cell >= bottomLimit && ((noise = hash(x * 19 + y * 7 + (tick + jx >> 13)) >> 1 >> 8) & 63) == 0) {
						int sx = projectX(jx, depth);
						int spriteY = projectY(jy, depth) + (getImageHeight(tile) >> 1);
						drawCell(688, sx, spriteY, 17, (tick + jx + jy >> 12 & 1) == 0 ? 0 : 4);
						for (int oy = spriteY; oy < spriteY + 81; oy += 18) {
							int ox = sx - 11 + hash(spriteY + (tick >> 7)) % 23;
							int frame = 0;
							int phase;
							if (((phase = tick + jx + jy >> 7) & 3) == 1) frame = 1;
							else if ((phase & 3) == 2) frame = 2;
							else if ((phase & 3) == 3) frame = 3;
							drawCell(689, ox, oy, 17, frame);
						}
					}
				}
			}
		}
	}

	private static void drawScenery() {
		int spread = 51200;
		int depth;
		int worldY = (depth = mapHeight * 22 - 22 << 10) - depth;
		int colorA = 4134425;
		int colorB = 6310520;
		int colorC = 5518133;
		int colorD = 6981694;
		int screenY = projectY(worldY, 50);
		int bandW = scale(depth, 50) >> 10;
		int screenYFar = projectY(depth, 50);
		int screenYBack = projectY(depth, 100);
		drawGradientBand(0, screenY, 240, bandW + 1, colorA, colorB, 12, 1);
		drawLayer(0, 20, 676);
		drawLayer(0, 40, 677);
		drawGradientBand(0, screenYFar, 240, screenYBack - screenYFar, colorC, colorD, 12, 2);
		drawRepeated(depth, 50, 0, 678, 36, 2, false);
		drawSpriteAt(mapWidth * 22 << 9, depth, 60, 686, 40);
		drawSpriteAt(mapWidth * 22 << 9, depth, 60, 687, 36);
		drawTiled(depth, 71, 0, 4, spread, spread * 5, 682, 33);
		int spanX = mapWidth * 22 << 8;
		int worldYCopy = depth;
		int screenX = projectX(spanX, 75);
		int screenY2 = projectY(worldYCopy, 75);
		for (; screenX > 0; screenX -= 82)
			drawCell(684, screenX, screenY2, 40, 0);
		for (int x2 = projectX(spanX, 75) + 114; x2 < 240; x2 += 82)
			drawCell(684, x2, screenY2, 36, 0);
		drawSpriteAt(spanX, worldYCopy, 75, 685, 36);
		drawTiled(depth, 75, spread * 3 - 25600, 4, spread, spread * 5, 682, 33);
		drawDoubled(depth, 110, spread * 3, 6, spread, spread * 5, 680);
		drawTiled(depth, 110, 0, 6, spread * 2, spread * 6, 683, 33);
	}

	private static void drawSpriteLine(int worldY, int start, int end, boolean alternate) {
		for (int depth = start; depth < end; depth += 5) {
			int worldX = hash(depth * 2 + worldY * 2) % (mapWidth * 22 << 10);
			int offset = 0;
			if (!alternate) offset = 1 + (depth - start) / 5;
			int tileIndex = offset;
			drawSpriteAt(worldX, worldY, depth, 576 + tileIndex, 33);
		}
	}

    private static void drawWorld2Backdrop() {
        int cx = (mapHeight * 22 - 22) << 10;
        int sHorizon = 2438196;
        int sMid = 4346729;
        int sGroundFar = 5858857;
        int sGroundNear = 5201190;
        int sy0 = projectY(-cx, 14);
        int sy1 = projectY(cx >> 1, 14);
        int sy2 = projectY(cx, 14);
        int sy3 = projectY(cx, 94);
        drawGradientBand(0, sy0, 240, sy1 - sy0, sHorizon, sMid,
                12, 1);
        drawGradientBand(0, sy1, 240, sy2 - sy1, sMid, sGroundFar,
                12, 0);
        drawGradientBand(0, sy2, 240, sy3 - sy2, sGroundFar, sGroundNear,
                12, 2);
        int roadCx = projectX(((mapWidth * 22) << 9), 16);
        int roadSy = projectY(cx, 16);
        drawFlatSegment(cx - 1689600, 9, tick << 6, 567, 20);
        drawBandPass(cx - 1914880, 9, 568, tick << 7, false);
        drawFlatSegment(cx, 9, 0, 574, 36);
        drawCell(575, projectX(((mapWidth * 22) << 9), 12),
                projectY(cx, 12), 33, 0);
        drawCell(569, roadCx, roadSy, 36,
                0);
        drawCell(570, roadCx + 97, roadSy,
                36, 0);
        drawCell(569, roadCx, roadSy,
                40, 4);
        drawCell(570, roadCx - 97, roadSy,
                40, 4);
        drawSegment(cx, 18, 0, 573, 36, 3
                << 1);
        drawSegment(cx, 24, 0, 572, 36, 3
                << 1);
        drawSegment(cx, 30, 0, 571, 36, 3
                << 1);
        drawSpriteLine(cx, 44, 59, true);
        drawSpriteLine(cx, 59, 89, false);
        int finishY = projectY(cx, 94) - 21;
        int finishHalf = divScale(mapWidth * 22, 94) << 10;
        drawCell(
                566,
                projectX(finishHalf - ((tick << 6) % (finishHalf + finishHalf)),
                        94), finishY,
                36, 0);
        int n = 0;
        while (n < 2) {
            int spriteId = 564 + ((tick >> 8) + n) % 2;
            int phase = (tick >> 6) + (n << 6);
            drawSpriteAt(
                    (((sinTable[phase % 360] + (sinTable[((phase / 2) + 42) % 360] >> 1))
                            * 22 * 3) >> 3) + ((mapWidth * 22) << 8),
                    (((sinTable[(phase + 90) % 360] + (sinTable[((phase * 2) + 74) % 360] >> 1))
                            * 22 * 3) >> 3) + (cx - 1126400), 14, spriteId,
                    3);
            n++;
        }
    }

    private static void drawWorld0Backdrop() {
        int cx = (mapHeight * 22 - 22) << 10;
        if (demoScene != -1) {
            cx = ((mapHeight * 22) >> 2) - 22 << 10;
        }
        int sLight0 = 3258623;
        int sLight1 = 11724031;
        int sDark0 = 3258623;
        int sDark1 = 11724031;
        int sGroundA = 6930510;
        int sGroundB = 11252276;
        int cxLeft2 = cx;
        int cxHalf = cx - divScale(28672, 22);
        int cxArches = cxHalf - divScale(15872, 20);
        int sy0 = projectY(-cx, 24);
        int sy1 = projectY(cxArches, 24);
        int sy2 = projectY(cx, 24);
        int sy3 = projectY(cx, 104);
        int stripeStride = divScale(44, 20) << 10;
        int left = leftEdge(20);
        int ox = (left - (left % stripeStride)) - stripeStride;
        int sx = projectX(ox, 20);
        while (sx < 240) {
            drawGradientBand(sx, sy0, 22, sy1 - sy0, sLight0, sLight1,
                    12, 1);
            drawGradientBand(sx + 22, sy0, 22, sy1 - sy0, sDark0, sDark1,
                    12, 1);
            sx += 44;
        }
        drawGradientBand(0, sy2, 240, sy3 - sy2, sGroundA, sGroundB,
                12, 2);
        drawFlatSegment(cxArches, 16, 0, 783, 36);
        drawRepeated(cxHalf, 18, 0, 2, 36, 2,
                false);
        drawSpriteAt(0, cxArches - cxHalf, 20, 4,
                36);
        drawRepeated(cxLeft2, 24, 0, 0, 36,
                2, false);
        int so = cxLeft2 + divScale(37600, 32);
        drawRepeated(so, 32, 0, 784,
                36, 2, true);
        drawSpriteAt(((mapWidth * 22) << 9) * 600 >> 8, so, 34, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 400 >> 8, so, 35, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 100 >> 8, so, 36, 786,
                33);
        drawSpriteAt(((mapWidth * 22) << 9) * 20 >> 8, so, 37, 786,
                33);
        drawSpriteAt((mapWidth * 22) << 9, so, 38, 786,
                33);
    }

    private static void drawLevelBackdrop() {
        switch (levelTheme) {
            case 1:
                drawWorld0Backdrop();
                return;
            case 2:
                drawWorld2Backdrop();
                return;
            case 3:
                drawScenery();
                return;
        }
    }

    private static void handleGameKey(int key) {
        pauseKeyAllowed = true;
        if (flyoverActive) {
            if (keyMatches(key, 196616)) {
                setCameraTarget(((playerState[0] * 22) / 16) >> 10 << 10,
                        ((playerState[1] * 22) / 16) >> 10 << 10, false);
                stopAllSounds();
                flyoverActive = false;
                return;
            }
            if (pauseKeyAllowed && keyMatches(key, 131092)) {
                resetMenuStateForced();
                resetKeyQueue();
            }
            return;
        }
        if (resultsPanelOpen) {
            handleResultsKey(key);
            return;
        }
        if (messageVisible) {
            handleMessageKey(key);
            return;
        }
        switch (playState) {
            case 5:
            case 20:
            case 21:
                // fall through
            case 22:
                handleMessageKey(key);
                return;
            case 10:
                if ((controlMask & 0x1) != 0 && keyMatches(key, 131083)) {
                    setGameState(12);
                }
                if (keyMatches(key, 0x2C)) {
                    if ((controlMask & 0x8) != 0) {
                        setGameState(11);
                    }
                    return;
                }
                if ((controlMask & 0x2) != 0) {
                    if (isKeyHeld(131078)) {
                        headingAngle -= 256;
                        wrapHeading();
                    }
                    if (isKeyHeld(131076)) {
                        headingAngle += 256;
                        wrapHeading();
                    }
                    aimHeading = headingAngle;
                    turnKeyPressTime = gameClock;
                    break;
                }
                break;
            case 11:
                if (keyMatches(key, 0x2C) || keyMatches(key, 131083)) {
                    setGameState(10);
                    return;
                }
                break;
            case 12:
                if ((controlMask & 0x10) != 0) {
                    if (!boostTriggered) {
                        if (keyMatches(key, 131074)) {
                            headingAngle = 0;
                            boostTriggered = true;
                        } else if (keyMatches(key, 131078)) {
                            headingAngle = 23040;
                            boostTriggered = true;
                        } else if (keyMatches(key, 131072)) {
                            headingAngle = 46080;
                            boostTriggered = true;
                        } else if (keyMatches(key, 131076)) {
                            headingAngle = 69120;
                            boostTriggered = true;
                        } else if (keyMatches(key, 107)) {
                            headingAngle = 11520;
                            boostTriggered = true;
                        } else if (keyMatches(key, 101)) {
                            headingAngle = 34560;
                            boostTriggered = true;
                        } else if (keyMatches(key, 99)) {
                            headingAngle = 57600;
                            boostTriggered = true;
                        } else if (keyMatches(key, 105)) {
                            headingAngle = 80640;
                            boostTriggered = true;
                        }
                    } else if (keyMatches(key, 131074)) {
                        if (headingAngle == 69120) {
                            headingAngle = 80640;
                        } else if (headingAngle == 23040) {
                            headingAngle = 11520;
                        }
                    } else if (keyMatches(key, 131078)) {
                        if (headingAngle == 46080) {
                            headingAngle = 34560;
                        } else if (headingAngle == 0) {
                            headingAngle = 11520;
                        }
                    } else if (keyMatches(key, 131072)) {
                        if (headingAngle == 69120) {
                            headingAngle = 57600;
                        } else if (headingAngle == 23040) {
                            headingAngle = 34560;
                        }
                    } else if (keyMatches(key, 131076)) {
                        if (headingAngle == 46080) {
                            headingAngle = 57600;
                        } else if (headingAngle == 0) {
                            headingAngle = 80640;
                        }
                    }
                }
                if (keyMatches(key, 0x2C)) {
                    setGameState(26);
                    return;
                }
                break;
            default:
                if (keyMatches(key, 131083)) {
                    setGameState(10);
                    break;
                }
                break;
            case 27:
                if ((keyMatches(key, 131076) && (allowedDirectionMask & 0x8) != 0)
                        || (keyMatches(key, 131078) && (allowedDirectionMask & 0x10) != 0)
                        || (keyMatches(key, 131072) && (allowedDirectionMask & 0x2) != 0)
                        || (keyMatches(key, 131074) && (allowedDirectionMask & 0x40) != 0)
                        || (keyMatches(key, 99) && (allowedDirectionMask & 0x1) != 0)
                        || (keyMatches(key, 101) && (allowedDirectionMask & 0x4) != 0)
                        || (keyMatches(key, 105) && (allowedDirectionMask & 0x20) != 0)
                        || (keyMatches(key, 107) && (allowedDirectionMask & 0x80) != 0)) {
                    playState = 12;
                    handleGameKey(key);
                    break;
                }
                break;
            case 29:
                return;
        }
        if (pauseKeyAllowed && keyMatches(key, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void wrapHeading() {
        while (headingAngle < 0) {
            headingAngle += 92160;
        }
        while (headingAngle >= 92160) {
            headingAngle -= 92160;
        }
    }

    private static void applyKeyMotion() {
        if (playState == 10) {
            if ((controlMask & 0x2) != 0) {
                boolean turningRight = isKeyHeld(131076);
                boolean turningLeft = isKeyHeld(131078);
                if (turningRight || turningLeft) {
                    int held = gameClock - turnKeyPressTime;
                    if (held >= 50) {
                        int delta = gameFrameDelta;
                        if (delta > 100) {
                            delta = 100;
                        }
                        held -= 50;
                        if (held > 1000) {
                            held = 1000;
                        }
                        // Turn rate grows with how long the key has been held.
                        int baseStep = (1 + (179 * held / 1000)) << 8;
                        int step = baseStep * delta / 1000;
                        if (step > 10000) {
                            step = 10000;
                        }
                        if (turningRight) {
                            headingAngle += step;
                        } else {
                            headingAngle -= step;
                        }
                        wrapHeading();
                        aimHeading = headingAngle;
                    }
                }
            }
            if ((controlMask & 0x4) != 0) {
                int delta = gameFrameDelta;
                if (delta > 100) {
                    delta = 100;
                }
                if (isKeyHeld(131072) && launchPower < 10240
                        && (launchPower += delta << 3) > 10240) {
                    launchPower = 10240;
                }
                if (isKeyHeld(131074) && launchPower > 3072
                        && (launchPower -= delta << 3) < 3072) {
                    launchPower = 3072;
                }
            }
        }
        if (playState == 11) {
            int dx = 0;
            int dy = 0;
            if (isKeyHeld(131078) || isKeyHeld(101) || isKeyHeld(107)) {
                dx = frameDelta * 256;
            }
            if (isKeyHeld(131076) || isKeyHeld(99) || isKeyHeld(105)) {
                dx = -frameDelta * 256;
            }
            if (isKeyHeld(131072) || isKeyHeld(101) || isKeyHeld(99)) {
                dy = -frameDelta * 256;
            }
            if (isKeyHeld(131074) || isKeyHeld(107) || isKeyHeld(105)) {
                dy = frameDelta * 256;
            }
            setCameraTarget(cameraTargetX + dx, cameraTargetY + dy, false);
        }
    }

    private static int computeRank(int v) {
        if (perfectMedalAwarded) {
            return 7;
        }
        int level = 0;
        int[] thresholds = new int[] { 0, 8, 16, 40, 64, 85, 105, 130 };
        for (int n = 0; n < 8; n++) {
            if (v >= thresholds[n]) {
                level = n;
            }
        }
        return level;
    }

    private static void allocateBuffers() {
        rankParticles = new int[6000];
        for (int n = 0; n < 6000; n++) {
            rankParticles[n] = -1;
        }
        nextRankParticle = 0;
        trackSprites = new int[147];
        trackSpriteBurst = new boolean[trackSprites.length / 7];
    }

    private static void releaseBuffers() {
        rankParticles = null;
        trackSprites = null;
        trackSpriteBurst = null;
    }

    private static void loadRankScenery() {
        rankScreenTime = 0;
        nextRankParticle = 0;
        int pos = 0;
        trackSprites[pos++] = 2;
        trackSprites[pos++] = 3072;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 72;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 3072;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = -97;
        trackSprites[pos++] = 122;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 4;
        trackSprites[pos++] = 6400;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 60;
        trackSprites[pos++] = 36;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 433;
        trackSprites[pos++] = 4224;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 159;
        trackSprites[pos++] = 101;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 435;
        trackSprites[pos++] = 3328;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 35;
        trackSprites[pos++] = 265;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 435;
        trackSprites[pos++] = 3584;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 65;
        trackSprites[pos++] = 280;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 435;
        trackSprites[pos++] = 3840;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 185;
        trackSprites[pos++] = 291;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 438;
        trackSprites[pos++] = 5248;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 30;
        trackSprites[pos++] = 132;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 440;
        trackSprites[pos++] = 7169;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 8;
        trackSprites[pos++] = 198;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 436;
        trackSprites[pos++] = 5504;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 30;
        trackSprites[pos++] = 236;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 435;
        trackSprites[pos++] = 2176;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 2;
        trackSprites[pos++] = 229;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 435;
        trackSprites[pos++] = 2432;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 205;
        trackSprites[pos++] = 274;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 434;
        trackSprites[pos++] = 2560;
        trackSprites[pos++] = 3072;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 71;
        trackSprites[pos++] = 198;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 439;
        trackSprites[pos++] = 6656;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 110;
        trackSprites[pos++] = 173;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 14;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 100;
        trackSprites[pos++] = 198;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 437;
        trackSprites[pos++] = 5888;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 180;
        trackSprites[pos++] = 40;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 432;
        trackSprites[pos++] = 6912;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 147;
        trackSprites[pos++] = 169;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 9;
        trackSprites[pos++] = 4608;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 84;
        trackSprites[pos++] = 248;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 9;
        trackSprites[pos++] = 4864;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 159;
        trackSprites[pos++] = 240;
        trackSprites[pos++] = 1;
        trackSprites[pos++] = 428;
        trackSprites[pos++] = 7680;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 112;
        trackSprites[pos++] = 301;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 429;
        trackSprites[pos++] = 7680;
        trackSprites[pos++] = 20480;
        trackSprites[pos++] = 0;
        trackSprites[pos++] = 110;
        trackSprites[pos++] = 233;
        trackSprites[pos++] = 0;
        for (int n = 0; n < trackSpriteBurst.length; n++) {
            trackSpriteBurst[n] = false;
        }
        trackSpriteBurst[10] = true;
    }

    private static void spawnEffectParticles(int x, int y, int count, int baseLife, int lifeSpread,
            int startTick) {
        for (int n = 0; n < count; n++) {
            int vx = -800 + (nextRandom() % 1600);
            int vy = -800 + (nextRandom() % 1600);
            rankParticles[nextRankParticle * 6] = x << 10;
            rankParticles[nextRankParticle * 6 + 1] = y << 10;
            rankParticles[nextRankParticle * 6 + 2] = vx;
            rankParticles[nextRankParticle * 6 + 3] = vy;
            rankParticles[nextRankParticle * 6 + 4] = startTick;
            rankParticles[nextRankParticle * 6 + 5] = baseLife + (nextRandom() % lifeSpread);
            nextRankParticle = (1 + nextRankParticle) % 1000;
        }
    }

    private static void drawRankScenery(int phase, int progress) {
        int skyTop = 3258623;
        int skyBottom = 12577279;
        int groundTop = 7061581;
        int groundBottom = 11318067;
        if (phase == 1 || phase == 2) {
            int level = progress;
            if (phase == 2) {
                level = 1024;
            }
            if (level < 256) {
                int amount = ((level * 1024) / 256) >> 2;
                skyTop = blendPixel(skyTop, 16777215, amount);
                skyBottom = blendPixel(skyBottom, 16777215, amount);
                groundTop = blendPixel(groundTop, 16777215, amount);
                groundBottom = blendPixel(groundBottom, 16777215, amount);
            } else {
                int amount = ((level - 256) * 768 >> 10) >> 2;
                skyTop = blendPixel(16777215, 13421772, amount);
                skyBottom = blendPixel(16777215, 13421772, amount);
                groundTop = blendPixel(16777215, 13421772, amount);
                groundBottom = blendPixel(16777215, 13421772, amount);
            }
        }
        drawGradientBand(0, 0, 240, 178, skyTop, skyBottom, 12, 0);
        drawGradientBand(0, 178, 240, 142, groundTop, groundBottom, 12,
                0);
        int entry = 0;
        while (entry < trackSprites.length) {
            if ((phase << 10) + progress >= trackSprites[entry + 1]
                    && (phase << 10) + progress < trackSprites[entry + 2]
                    || (phase == 0 && trackSprites[entry + 6] == 1)) {
                if (trackSprites[entry + 3] != 0) {
                    // Tiled row: alternate between two sprites across the screen width.
                    int tile = 0;
                    int x = trackSprites[entry + 4];
                    while (x < 240) {
                        drawCell(trackSprites[entry] + (tile & 1), x,
                                trackSprites[entry + 5],
                                20, 0);
                        tile++;
                        x += getImageWidth(trackSprites[entry]
                                + ((tile - 1) & 1));
                    }
                } else {
                    int spriteId = trackSprites[entry];
                    if (spriteId == 14 && progress != 0
                            && (progress < 256 || phase != 1)
                            && (progress != 1023 || phase != 2)) {
                        spriteId = 13;
                    }
                    int y = trackSprites[entry + 5];
                    if (spriteId == 429) {
                        y += 1 + (((sinTable[(tick >> 2) % 360] << 1) >> 16));
                    }
                    drawCell(spriteId, trackSprites[entry + 4], y,
                            20, 0);
                    if (rankChanged && !trackSpriteBurst[entry / 7]) {
                        int cols = getImageWidth(trackSprites[entry]) >> 4;
                        int rows = getImageHeight(trackSprites[entry]) >> 4;
                        int cellW = getImageWidth(trackSprites[entry]) / (1 + cols);
                        int cellH = getImageHeight(trackSprites[entry]) / (1 + rows);
                        int py = trackSprites[entry + 5] + (cellH >> 1);
                        int row = 0;
                        while (row < 1 + rows) {
                            int px = trackSprites[entry + 4] + (cellW >> 1);
                            int col = 0;
                            while (col < 1 + cols) {
                                spawnEffectParticles(
                                        px
                                                + ((nextRandom() % cellW) - (nextRandom() % cellW)),
                                        py
                                                + ((nextRandom() % cellH) - (nextRandom() % cellH)),
                                        25, 250, 1000, tick + (nextRandom() % 250));
                                px += cellW;
                                col++;
                            }
                            py += cellH;
                            row++;
                        }
                        trackSpriteBurst[entry / 7] = true;
                    }
                }
            }
            entry += 7;
        }
    }

    private static void drawRankScreen() {
        int level = (twoStarSlotCount * 2) + oneStarSlotCount;
        int i$state = computeRank(level) << 10;
        int i$approach = rankScreenTime >> 2;

        if (i$state != 0) i$state += i$approach;
        if (!rankChanged) i$approach = (1024);

        if (i$state != 0 && i$approach > 1023) i$state = (computeRank(level) + 1) << 10;

        rankParticleClock += frameDelta;

        while (rankParticleClock >= (1000 / 33)) {
            // spawn particles
            if ((i$state >> 10) == 3 && i$approach < 1024) {
                for (int locked = 0; locked < 16; ++locked) {
                    int x = (i$state & 1023) * 240,
                        y = (nextRandom() % 320) << 10,
                        z = (400 + nextRandom() % 800),
                        d = ((-15) + nextRandom() % 1280);

                    rankParticles[nextRankParticle * 6 + 0] = x;
                    rankParticles[nextRankParticle * 6 + 1] = y;
                    rankParticles[nextRankParticle * 6 + 2] = z;
                    rankParticles[nextRankParticle * 6 + 3] = d;

                    rankParticles[nextRankParticle * 6 + 4] = tick;
                    rankParticles[nextRankParticle * 6 + 5] = 250 + nextRandom() % 1000;
                    nextRankParticle = (nextRankParticle + 1) % 1000;
                }
            }

            // move live particles
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (rankParticles[timeA + 4] != -1) {
                    int timeD = tick - rankParticles[timeA + 4];
                    if (timeD >= 0 && timeD < rankParticles[timeA + 5]) {
                        rankParticles[timeA + 3] += 32;
                        rankParticles[timeA + 0] += rankParticles[timeA + 2];
                        rankParticles[timeA + 1] += rankParticles[timeA + 3];
                    }
                }
            }

            rankParticleClock -= (1000 / 33);
        }

        idleSleepAllowed = false;

        // draw level in background
        int gun = ((i$state & 1023) * 240) >> 10;

        if ((i$state >> 10) == 1) {
            drawRankScenery(1, i$state & 1023);
        } else if ((i$state >> 10) == 3) {
            // split the screen between two tracks
            int t0 = (i$state >> 10),
                p0 = (i$state & 1023),
                t1 = (i$state >> 10) - 1,
                p1 = (i$state & 1023);

            if (t0 == 1 || t0 == 2) p0 = 1023;
            if (t1 == 1 || t1 == 2) p1 = 1023;

            setClip(0, 0, gun, 320);
            drawRankScenery(t0, p0);

            setClip(gun, 0, 240 - gun, 320);
            drawRankScenery(t1, p1);

            setClip(0, 0, 240, 320);

        } else {
            drawRankScenery(i$state >> 10, i$state & 1023);
        }

        int i$rand = (level * 4);

        if (i$approach >= 1024) {
            // draw scrolling sprites
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
            for (int track = 0; track < i$rand; ++track) {
                int a0 = ((256 - ((track & 3) * 64)));
                int po0 = ((hash(track * 51 + track * 41 + track * 31)) % 240);
                int po1 = (((rankScreenTime * a0) >> 8) * 320 >> 12);
                int po2 = ((hash(track * 31 + track * 7 + track * 5)) >> 1);
                int po3 = -160 + ((po1 + po2) % 640);
                int fno = 5;

                if ((track & 3) >= 2) fno = 6;

                drawCell(fno, 0 + po0, 0 + po3, 3, 0);
            }
        }

        // draw title and counter
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);

        drawText(40963, texts[72], 240 / 2, getFontHeight(40963), 0x11);

        int ww = measureDigits(level + "");
        int y0 = 0 + getFontHeight(40963) * 2;
        drawDigits(level + "", 240 / 2 - ((ww + 28) >> 1), y0, 0x14);
        drawCell(446, 240 / 2 + ((ww + 28) >> 1), y0 - 2 + 20, 0x28, 0);

        // draw particles
        for (int i = 0; i < 1000 * 6; i += 6) {
            if (rankParticles[i + 4] != -1) {
                int i$delta = tick - rankParticles[i + 4];
                if (i$delta >= 0 && i$delta < rankParticles[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / rankParticles[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, rankParticles[i + 0] >> 10, rankParticles[i + 1] >> 10, 3, 0);
                }
            }
        }

        rankScreenTime += frameDelta;

        // draw text box
        if (i$approach >= 1024) {
            drawWrappedText(textBoxFont, textBoxTextX, textBoxTextY, textScrollLine);
        }

        boolean bl = false;
        if (textScrollLine > 0) {
            bl = true;
        }
        boolean br = false;
        if (textScrollLine < scrollPositionCount - 1) {
            br = true;
        }

        drawArrows(bl, br);
    }

    private static void initIntro() {

        allocateBuffers();

        introElapsed = 0;
        introStage = 0;
        introStageTime = 0;

        previousIntroStage = 0;

        introFinished = false;
        playSound(0, 128, 1);

        menuMusicStarted = true;
    }

    private static void finishIntro() {
        releaseBuffers();
        introFinished = true;
    }

    private static void updateIntro() {
        introElapsed += frameDelta;

        if (introElapsed > 3000) introStage = 1;
        if (introElapsed > 6000) introStage = 2;
        if (introElapsed > 9000) introStage = 3;
        if (introElapsed > 12000) introStage = 4;
        if (introElapsed > 16000) {
            GameScreen.instance.keyPressed(resShortTable[17] - 50);
        }

        // spawn anchor effects
        if (introStage != previousIntroStage) {
            introStageTime = 0;

            if (introStage != 4) {
                int w = 87;
                int h = 114;
                if (introStage == 2) {
                    w = 133;
                    h = 45;
                }

                int w_increase = (w >> 3);
                int h_increase = (h >> 3);

                for (int y = 0; y < h; y += h_increase) {
                    for (int x = 0; x < w; x += w_increase) {
                        spawnEffectParticles(
                                240 / 2 - (w >> 1) + x + nextRandom() % w_increase,
                                320 / 2 - (h >> 1) + y + nextRandom() % h_increase, 5, 200, 2000,
                                tick + nextRandom() % 400);
                    }
                }
            }
        }

        previousIntroStage = introStage;

        // integrate particles
        introStepClock += frameDelta;
        while (introStepClock >= (1000 / 33)) {

            // spawn anchors
            if (introStage == 4) {
                for (int i = 0; i < 25; ++i) {
                    int i$x = (introStageTime >> 1) * 240;
                    if (i$x > 245760) break;

                    int i_x = (i$x);
                    int i_y = (nextRandom() % 320) << 10;

                    int i_px = (400 + nextRandom() % 800),
                        i_py = ((-15) + nextRandom() % 1280);

                    rankParticles[nextRankParticle * 6 + 0] = i_x;
                    rankParticles[nextRankParticle * 6 + 1] = i_y;
                    rankParticles[nextRankParticle * 6 + 2] = i_px;
                    rankParticles[nextRankParticle * 6 + 3] = i_py;

                    rankParticles[nextRankParticle * 6 + 4] = tick;
                    rankParticles[nextRankParticle * 6 + 5] = 250 + nextRandom() % 1000;
                    nextRankParticle = (nextRankParticle + 1) % 1000;
                }
            }

            // integrate anchor paths
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (rankParticles[timeA + 4] != -1) {
                    int timeD = tick - rankParticles[timeA + 4];
                    if (timeD >= 0 && timeD < rankParticles[timeA + 5]) {
                        rankParticles[timeA + 3] += 32;
                        rankParticles[timeA + 0] += rankParticles[timeA + 2];
                        rankParticles[timeA + 1] += rankParticles[timeA + 3];
                    }
                }
            }

            introStepClock -= (1000 / 33);
            introStageTime += (1000 / 33);
        }
    }

    private static void drawIntro() {
        // draw background

        int lift = ((introStageTime >> 1) * 240) >> 10;

        if (introStage < 4) {
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffcccccc);
            canvasGraphics.fillRect(0, 0, 240, 320);
        } else {

            int col0 = 0xcccccc;
            int col1 = 0xcccccc;
            int col2 = 0x32b8ff;
            int col3 = 0xb9e7ff;

            int i0 = ((lift << 8) / (240));
            if (i0 > 0xff) i0 = 0xff;

            fillGradientRect(0, 0, 240, 320,
                             blendPixel(col0, col2, i0),
                             blendPixel(col1, col3, i0),
                             12);
        }

        // sprites
        if ((introStage > 0 && introStageTime < 500) || (introStage == 4 && introStageTime < 2500) || (introStage < 4 && introStageTime > 5250 + 500))
            drawCell(13, 240 / 2, 240, 3, 0);
        else {
            drawCell(14, 240 / 2, 240, 3, 0);
        }

        if (introStage == 1) {
            int pad = 0;
            int sy = 0;
            drawCell(425, 240 / 2, 174, 33, 0);
            drawCell(426, 240 / 2, 174, 17, 0);

        }
        if (introStage == 2) {
            drawCell(423, 240 / 2, 320 / 2, 3, 0);
        }
        if (introStage == 3) {
            drawCell(422, 240 / 2, 320 / 2, 3, 0);
        }

        if (introStage == 4) {
            setClip(lift, 0, -(lift - 240), 320);
            drawCell(422, 240 / 2, 320 / 2, 3, 0);
            setClip(0, 0, 240, 320);

            setClip(0, 0, lift, 320);
            drawCell(424, 240 / 2, 320 / 2, 3, 0);
            drawCell(9, 1, 320 - getFontHeight(1024), 0x24, 0);
            setClip(0, 0, 240, 320);
        }

        // particles
        for (int i = 0; i < 1000 * 6; i += 6) {
            if (rankParticles[i + 4] != -1) {
                int i$delta = tick - rankParticles[i + 4];
                if (i$delta >= 0 && i$delta < rankParticles[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / rankParticles[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, rankParticles[i + 0] >> 10, rankParticles[i + 1] >> 10, 3, 0);
                }
            }
        }
    }

    private static void renderLoadingStep() {
        // wait for a frame at most once every 100 ticks
        if (lastFramePollTick > tick) lastFramePollTick = 0;

        if (tick - lastFramePollTick > 100) {
            waitForFrame();
            lastFramePollTick = tick;
        }
    }

    private static void drawLoadingScreen() {
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff00cbe1);
        canvasGraphics.fillRect(0, 0, 240, 320);

        if (texts[19] != null) {
            StringBuffer i$t = new StringBuffer(texts[19]);
            for (int p = 0; p < ((tick >> 8) & 3); ++p) i$t.append('.');
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
            drawText(0, i$t.toString(), 1, 320, 0x24);
        }
    }

    private static void drawHud() {

        if (playState != 11) {
            if (playState != 10) {
                if (playState != 25) {
                    if ((controlMask & 0x10) != 0) {
                        if (playState != 29 || ((playTime / 200) & 1) == 0) {

                            int bw = boostCharge * 116 / 17000;
                            int lbw = hudBoostChange * 116 / 17000;

                            // draw boost meter
                            for (int p = 6; p <= 110; p += 14) {
                                drawCell(462, p, 318, 0x24, 0);
                            }

                            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                            canvasGraphics.fillRect(3 + bw, 306,
                                              116 - bw, 10);

                            hudBoostChangeTime += frameDelta;

                            if (boostCharge != hudLastBoost) {
                                hudBoostChange = boostCharge - hudLastBoost;
                                hudBoostChangeTime = 0;
                            }

                            setClip(7, 0, 108, 320);
                            drawCell(464, 3 + bw, 318, 0x24, 0);
                            setClip(0, 0, 240, 320);

                            if (hudBoostChangeTime > 500 * 3) {
                                hudBoostChange = 0;
                            }

                            int eo = 500 * 3;

                            if (hudBoostChange < 0) eo = 500 * 3 / 4;

                            if (hudBoostChangeTime < eo) {
                                setClip(3 + bw, 306, 116 - bw, 10);

                                int spd = 25;
                                if (hudBoostChange <= 0) spd = -lbw * 2;

                                int max_F = (eo - hudBoostChangeTime) * spd / eo;

                                for (int a = 0; a < max_F; ++a) {
                                    int tFrame = (a & 3);
                                    int i$p = 0;

                                    if (tFrame >= 3) {
                                        tFrame = 12;
                                        i$p = ((playTime + (a * 314)) >> 8) & 3;
                                        if (i$p == 1) i$p = 1;
                                        if (i$p == 2) i$p = 2;
                                        if (i$p == 3) i$p = 3;
                                    } else {
                                        tFrame = 5 + tFrame;
                                    }

                                    int px;
                                    int py;
                                    if (hudBoostChange > 0) {
                                        px = 3 + bw + (sinTable[((hash(a) >> 1) % 360 + tFrame + (tick >> 3)) % 360] * 3 >> 16);

                                        py = 309 + (sinTable[(a * 150 + tFrame + (tick >> 4)) % 360] * 9 >> 16);
                                    } else {
                                        px = 3 + ((hash(a * 31) >> 1) % (-lbw));
                                        py = 299 + ((hash(a * 51)) >> 1) % 19;
                                    }

                                    drawCell(tFrame, px, py, 3, i$p);
                                }
                                setClip(0, 0, 240, 320);
                            }

                            drawCell(463, 3, 318, 0x24, 0);
                            drawCell(463, 117, 318, 0x24, 4);

                            hudLastBoost = boostCharge;
                        }
                    }
                }
            }
        }

        if (playState == 12 || playState == 10) {

            int ox = 2;

            int cmi = levelTheme;

            switch (cmi) {
                case 1: {
                    drawCell(22, 2, 2, 0x14, 0);
                    ox += 18;
                    break;
                }
                case 2: {
                    drawCell(24, 2, 2, 0x14, 0);
                    ox += 18;
                    break;
                }
                case 3: {
                    drawCell(23, 2, 2, 0x14, 0);
                    ox += 18;
                    break;
                }
            }

            String i$s = playerState[12] + "/" + targetsRequired;
            drawDigits(i$s, ox, 2, 0x14);

            if (worldIndex != 0 || stageIndex != 0) {
                i$s = hudScore + "";

                int ow = 238 - measureDigits(i$s);
                drawDigits(i$s, ow, 2, 0x14);

                if (hudNewRecord) {
                    drawCell(45, ow, 2, 24, 0);
                }
            }
        }

        if (playState != 11) {
            int i$cr2 = timeLeftTicks - 39;
            if (i$cr2 < 0) i$cr2 = 0;

            if (worldIndex != 0 || stageIndex != 0) {
                if (i$cr2 > 400 || (((i$cr2 / 20) & 1) == 0) || i$cr2 == 0) {
                    String i$s = i$cr2 / 40 + "";

                    int cx = 240 / 2 - ((measureDigits(i$s) + 19) >> 1);

                    drawCell(38, cx, 2, 0x14, 0);
                    drawDigits(i$s, cx + 20, 2, 0x14);
                }
            }
        }

        if (playState == 11) {
            int i$sX = (sinTable[((playTime >> 2) % 360)] >> 8) * 240 * 6 >> 14;
            int i$sY = (sinTable[((playTime >> 2) % 360)] >> 8) * 320 * 6 >> 14;

            if (i$sX < 0) i$sX = -i$sX;
            if (i$sY < 0) i$sY = -i$sY;

            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
            outlineColor = 0;

            drawDirectionButton(1, 240 / 2, -1 + i$sY - 6);
            drawDirectionButton(4, 240 - i$sX + 5, 160);
            drawDirectionButton(6, 240 / 2, 321 - i$sY + 6);
            drawDirectionButton(3, i$sX - 5, 160);
        }
    }

    private static void showMessage(String i$msg, int selection) {
        setTextBox(0, i$msg, 54, 80, 170, 220 - getFontHeight(40963), 0, 0, 4, true);

        messageVisible = true;

        messageNextState = selection;
        talkEndTime = playTime + i$msg.length() * 50;
        nextMouthTime = 0;
        messageDelayUntil = playTime + 1900;
    }

    private static void handleMessageKey(int n) {

        if (messageDelayed && (playTime < messageDelayUntil)) {
            return;
        }

        if ((keyMatches(n, 196616))) {
            if (!(scrollPage(1))) {
                messageVisible = false;

                if (playState == 29) playStateTimer = playTime + 2500;

                if (messageNextState != -1) {
                    if (playState == 26) {
                        levelRetried = 1;
                    }

                    setGameState(messageNextState);
                }

                if (messageNextState == -2) {
                    leaveLevel();
                    returnedFromLevel = true;
                }
            }

            pauseKeyAllowed = false;
        }

        if (playState == 22 && (keyMatches(n, 43))) {
            messageVisible = false;
            leaveLevel();

            pauseKeyAllowed = false;
            returnedFromLevel = true;
        } else if (playState == 26 && (keyMatches(n, 43))) {
            messageVisible = false;
            playState = 12;

            return;
        }

        if ((keyMatches(n, 131074))) {
            scrollPage(1);
        }

        if ((keyMatches(n, 131072))) {
            scrollPage(3);
        }

        // reset key combination
        if (pauseKeyAllowed && keyMatches(n, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void drawMessageBox() {
        if (messageDelayed && (playTime < messageDelayUntil)) {
            return;
        }

        messageDelayed = false;

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
        canvasGraphics.fillRect(textBoxX, textBoxY,
                          textBoxWidth, textBoxHeight);

        // draw box border

        // corners
        drawCell(460, textBoxX,
                 textBoxY + textBoxHeight, 0x18, 0);
        drawCell(460, textBoxX, textBoxY, 0x28, 1);
        drawCell(460, (textBoxX + textBoxWidth), textBoxY, 0x24, 2);
        drawCell(460, (textBoxX + textBoxWidth), (textBoxY
                                              + textBoxHeight), 0x14, 3);

        setClip(textBoxX, 0, textBoxWidth, 320);
        // top and bottom
        for (int t = textBoxX;
             t < textBoxX + textBoxWidth; t += 8) {
            drawCell(459, t, textBoxY, 0x24, 2);
            drawCell(459, t,
                     textBoxY + textBoxHeight, 0x14, 0);
        }


        setClip(0, textBoxY, 240, textBoxHeight);
        // sides
        for (int t = textBoxY;
             t < textBoxY + textBoxHeight; t += 8) {
            drawCell(459, textBoxX, t, 0x18, 1);
            drawCell(459, textBoxX + textBoxWidth, t, 0x14, 3);
        }

        setClip(0, 0, 240, 320);

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff5cc9e6);
        canvasGraphics.fillRect(0, 320 - getFontHeight(40963), 240, getFontHeight(40963));
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffb1e7fa);
        canvasGraphics.fillRect(0, 320 - getFontHeight(40963), 240, 1);

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
        outlineColor = 16777215;
        drawWrappedText(textBoxFont, textBoxTextX, textBoxTextY, textScrollLine);

        // pick the portrait frame while the message is being shown
        if (playTime < talkEndTime && tick > nextMouthTime) {
            nextMouthTime = tick + nextRandom() % 15 * (nextRandom() % 15) + 60;
            portraitFrame = nextRandom() % 4;
        } else if (playTime >= talkEndTime) {
            if (playState == 21 || playState == 28)
                portraitFrame = 3;
            else
                portraitFrame = 0;
        }

        int id = 447 + (levelTheme - 1) * 4;
        drawCell(id + portraitFrame,
                 0,
                 320 - getFontHeight(40963), 0x24, 0);

        // draw menu arrows
        boolean bl = false;
        if (textScrollLine > 0) {
            bl = true;
        }
        boolean br = false;
        if (textScrollLine < scrollPositionCount - 1) {
            br = true;
        }

        drawArrows(bl, br);

        // draw header
        if (playState != 22 && playState != 26) {

            drawSoftkeys(60, 149);
        } else {
            drawSoftkeys(141, 142);
        }

    }

    private static void openResultsPanel() {
        previousStageRating = stageRating =
                        optionsRecord[(4 + (worldIndex * 6 * 5) + (stageIndex * 5) + stageSlotIndex)];

        resultScore = playerState[10];
        resultScoreBeforeBoost = 0;
        stageHighScore = getHighScore(worldIndex, stageIndex, stageSlotIndex);

        resultsPanelOpen = true;

        resultCountingDone = false;
        newRecordCounting = false;

        unlockNoticePending = false;
        newHighScore = false;

        resultFastForward = false;

        int prize_i = 0;
        if (stageRating < 1) prize_i = 1;

        // all targets reached
        if (targetsRequired == playerState[12]) {
            playerState[10] += 10 * 100;

            if (stageRating < 2) prize_i++;

            int side1sum = sumStars();
            int side2sum = side1sum + prize_i;

            if (countNewUnlocks(side1sum, side2sum) != 0) {
                unlockNoticePending = true;
            } else {
                unlockNoticePending = false;
            }
        }

        // ten points per 40 units of bonusEnabled
        if (timeLeftTicks > 0)
            playerState[10] += (timeLeftTicks / 40) * 10;

        // boost bonus
        int pr = (1000 * boostCharge / 17000);

        if (pr < 0) pr = 0;
        if (pr > 1000) pr = 1000;

        prize_i = pr;

        playerState[10] += ((prize_i * 1000) / 1000);

        if (stageRating == 0) {
            stageRating = 1;
        }

        resultStepDelay = 1000;
        resultStep = 0;
        resultPhase = 1;

        resultStepTime = playTime;
        flag36 = false;
        displayedResultScore = 0;

        boolean i$v = false;
        if (previousStageRating == 0) i$v = true;
        ratingRaised = i$v;

        countThrottleTick = 0;
    }





private static void handleResultsKey(int key)
{
 if (keyMatches(key, 196616)) // 确认键
 {
  if (resultPhase < 7)
   advanceTo(7); // 快速跳到结算结果
  else if (unlockNoticePending) {
   resultPhase = 9;
   unlockNoticePending = false;
  } else {
   leaveLevel();
   messageVisible = false;
   returnedFromLevel = true;
   resultsPanelOpen = false;
  }
  return;
 }

 if (keyMatches(key, 43) && resultPhase >= 7)
 {
  setGameState(5);
  resultsPanelOpen = false;
 }
}

private static void advanceTo(int targetStage) {
 resultFastForward = true; // 启用加速模式

 if (resultPhase < targetStage) {
  while (resultPhase < targetStage && !resultCountingDone) {
   runPhase(); // 连续推进到目标阶段
  }
 }

 resultFastForward = false; // 加速结束
}

private static void updateCounting()
{
 displayedResultScore = resultScore;

 if (!resultCountingDone)
 {
  final int elapsed = playTime - resultStepTime;

  if (resultStepDelay > elapsed)
  {
   if (resultStep == 6) {
    resultCounter -= GameScreen.frameDelta >= 15 ? GameScreen.frameDelta : 15;
   }

   return;
  }

  if (!flag36 || displayedResultScore == resultScore) {
   resultStepTime = playTime;
   resultStepDelay = 0;
   runPhase();
  }
 }
}



private static void runPhase()
{

 switch (resultStep)
 {
 case 0:
  resultPhase = 2;
  resultCounter = 0;
  resultTargetsCollected = playerState[12];
  resultCountTotal = targetsRequired;
  resultStepDelay = 500;
  flag36 = true;
  ratingRaised = false;

  if (stageRating < 1)
  {
   stageRating = 1;
   ratingRaised = true;
  }

  ++resultStep;
  break;

 case 1:
  if (resultCounter < resultTargetsCollected)
  {
   resultCounter += 1;
   resultStepDelay = 100;
   flag36 = true;
  }
  else
  {
   resultStep++;
   resultStepDelay = 500;
   flag36 = true;

   if (resultTargetsCollected != resultCountTotal)
   {
    resultStep += 2;
   }
  }

  break;

 case 2:
  resultPhase = 3;
  resultCountTotal = 1000;
  resultCounter = 1000;
  resultTargetsCollected = 1;
  resultStepDelay = 500;
  flag36 = true;
  stageRating = 2;
  ++resultStep;
  break;

 case 3:
  if (resultCounter > 0)
  {
   final int step = GameScreen.frameDelta >= 15 ? GameScreen.frameDelta : 15;
   resultCounter -= step;
   resultScore += step;

   if (resultCounter < 0)
   {
    resultScore += resultCounter;
    resultCounter = 0;
   }

   resultStepDelay = step <= 15 ? 15 - step : 0;

   if (!resultFastForward && tick > countThrottleTick)
   {
    countThrottleTick = tick + 150;
   }
  }
  else
  {
   ++resultStep;
   resultStepDelay = 1000;
   flag36 = true;
  }

  break;

 case 4:
  resultPhase = 6;
  resultCounter = 1000 * boostCharge / 17000;


  if (resultCounter < 0)
  {
   resultCounter = 0;
  }
  else if (resultCounter > 1000)
  {
   resultCounter = 1000;
  }

  resultCountTotal = resultCounter;
  resultStepDelay = 500;
  resultScoreBeforeBoost = resultScore;
  ++resultStep;
  break;

 case 5:
  if (resultCounter > 0)
  {
   final int step = GameScreen.frameDelta >= 15 ? GameScreen.frameDelta : 15;
   resultCounter -= step;
   resultScore = resultScoreBeforeBoost + 1000 * (resultCountTotal - resultCounter) / 1000;
   resultStepDelay = step <= 15 ? 15 - step : 0;

   if (!resultFastForward && tick > countThrottleTick)
   {
    countThrottleTick = tick + 150;
   }
  }
  else
  {
   resultStep++;
   resultStepDelay = 500;
   resultScore = resultScoreBeforeBoost + 1000 * resultCountTotal / 1000;
   flag36 = true;
  }

  break;

 case 6:
  resultPhase = 4;
  resultCounter = timeLeftTicks / 40;
  resultStepDelay = 700;
  ++resultStep;
  break;

 case 7:
  if (resultCounter > 0)
  {
   resultCounter -= 5;
   resultScore += 50;
   if (resultCounter < 0)
   {
    resultScore += 10 * resultCounter;
    resultCounter = 0;
   }

   resultStepDelay = 100;

   if (!resultFastForward && tick > countThrottleTick)
   {
    countThrottleTick = tick + 150;
   }
  }
  else
  {
   ++resultStep;
   resultStepDelay = 500;
   flag36 = true;
  }

  break;

 case 8:
  resultPhase = 7;
  resultCounter = 0;
  resultStepDelay = 500;
  ++resultStep;

  if (resultScore <= stageHighScore)
  {
   resultStepDelay = 1000;
   resultStep += 2;
   scoreSlideStart = playTime + 100;
   resultCountingDone = true;
   return;
  }

  scoreSlideStart = playTime + 10000;
  advanceTo(8);
  break;

 case 9:
  resultPhase = 8;
  resultCounter = stageHighScore;
  resultStepDelay = 500;
  ++resultStep;
  playSound(9, 128, 1);
  newHighScore = true;
  break;

 case 10:
  newRecordCounting = true;

  if (resultCounter < resultScore)
  {
   final int step = GameScreen.frameDelta >= 15 ? GameScreen.frameDelta : 15;
   resultCounter += step;

   if (resultCounter > resultScore)
   {
    resultCounter = resultScore;
   }

   resultStepDelay = step <= 15 ? 15 - step : 0;

   if (!resultFastForward && tick > countThrottleTick)
   {
    countThrottleTick = tick + 150;
   }

   break;
  }

  ++resultStep;
  resultStepDelay = 500;
  flag36 = true;
  newRecordCounting = false;
  scoreSlideStart = playTime;
  resultCountingDone = true;
  break;

 default:
  break;
 }

}



private static void drawPanel(boolean withDividers)
{
 GameScreen.drawGradientBand(11, (319 - GameScreen.getFontHeight(0)) / 2 - 60, 218, 120, 6080998, 11659258, 12, 0);

 if (withDividers)
 {
  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1902593);
  canvasGraphics.drawLine(11, (319 - GameScreen.getFontHeight(0)) / 2 - 27 - 3, 228, (319 - GameScreen.getFontHeight(0)) / 2 - 27 - 3);
  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1902593);
  canvasGraphics.drawLine(11, (319 - GameScreen.getFontHeight(0)) / 2 + 27 + 2, 228, (319 - GameScreen.getFontHeight(0)) / 2 + 27 + 2);
 }

 DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13555960);
 canvasGraphics.drawRect(11, (319 - GameScreen.getFontHeight(0)) / 2 - 60, 218, 120);
}


private static void drawResultsPanel()
{
 int elapsed = playTime - resultStepTime;

 if (elapsed < 0)
 {
  elapsed = 0;
 }

 int blinkOn = 0;

 if (elapsed > 1000 || (elapsed / 200 & 1) == 0)
 {
  blinkOn = 1;
 }

 int showCurrent = 0;

 if (resultPhase != 7 || playTime - scoreSlideStart < 1500 || ((playTime - scoreSlideStart - 1500) / 1000 & 1) == 0)
 {
  showCurrent = 1;
 }

 drawPanel(true);
 outlineColor = 0;

 if (resultPhase == 9)
 {
  drawText(40963, texts[166], 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2 - 2, 17);
  drawText(40963, texts[167], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2 + 2, 17);

  if (worldIndex == 1)
  {
   final short tile = tileDefinitions[104];
   int px = 32;

   for (int k = 0; k < 3; ++k)
   {
    final int frame = elapsed / 500;
    drawCell(tile + (frame + k & 1), px, (319 - GameScreen.getFontHeight(0)) / 2 - 58 + 13, 6, 0);
    drawCell(tile + (frame + k + 1 & 1), px, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13, 6, 0);
    px += 22;
    drawCell(tile + 4 + (frame + k & 1), px, (319 - GameScreen.getFontHeight(0)) / 2 - 58 + 13, 6, 0);
    drawCell(tile + 4 + (frame + k + 1 & 1), px, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13, 6, 0);
    px += 44;
   }
  }
  else
  {
   final short tile = tileDefinitions[224];
   int px = 32;

   for (int k = 0; k < 3; ++k)
   {
    drawCell(tile, px, (319 - GameScreen.getFontHeight(0)) / 2 - 58 + 13, 6, 0);
    drawCell(tile, px, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13, 6, 0);
    px += 22;
    drawCell(tile + 1, px, (319 - GameScreen.getFontHeight(0)) / 2 - 58 + 13, 6, 0);
    drawCell(tile + 1, px, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13, 6, 0);
    px += 44;
   }
  }

 }
 else
 {
  final int titleY = (319 - GameScreen.getFontHeight(0)) / 2 - 31 - 13;
  int px = 13 - GameScreen.getFontHeight(40964) / 2;

  if (px < 1)
  {
   px = 1;
  }

  if (resultPhase == 2 && stageRating == 1 && resultCounter == resultCountTotal)
  {
   if ((playTime / 200 & 1) == 0)
   {
    drawCell(44, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
   else
   {
    drawCell(43, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
  }
  else if (ratingRaised && blinkOn == 0)
  {
   drawCell(42 + stageRating - 1, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }
  else
  {
   drawCell(42 + stageRating, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }

  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
  drawText(40964, new StringBuffer().append(texts[42 + worldIndex * 6 + stageIndex]).append(" - ").append(stageSlotIndex + 1).toString(), px + 13, titleY - GameScreen.getFontHeight(40964) / 2, 20);
  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-16777216);

  if (resultPhase == 1)
  {
   drawText(40963, new StringBuffer().append(texts[158]).append(' ').append(stageSlotIndex + 1).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2, 17);
   drawText(40963, texts[159], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2, 17);
  }
  else
  {
   String caption = null;

   switch (resultPhase)
   {
   case 2:
    if (resultCounter == resultCountTotal)
    {
     if ((playTime / 200 & 1) == 0)
     {
      caption = texts[160];
     }
    }
    else
    {
     caption = texts[163 + worldIndex];
    }

    break;

   case 3:
    caption = texts[160];
    break;

   case 4:
    caption = texts[161];
    break;

   case 6:
    caption = texts[162];
    break;

   case 7:
    if (showCurrent != 0)
    {
     caption = texts[155];
    }
    else
    {
     caption = texts[156];
    }

    break;

   case 8:
    if (blinkOn != 0)
    {
     caption = texts[157];
    }

    break;

   default:
    break;
   }

   if (caption != null)
   {
    drawText(40963, caption, 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2, 17);
   }

   switch (resultPhase)
   {
   case 2:
   {
    final String countText = new StringBuffer().append(resultCounter).append('/').append(resultCountTotal).toString();
    final int tile = 22 + worldIndex;
    final int startX = 120 - (GameScreen.getImageWidth(tile) + 2 + measureDigits(countText)) / 2;
    drawCell(tile, startX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    drawDigits(countText, startX + GameScreen.getImageWidth(tile) + 2, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
    break;
   }

   case 3:
    drawDigits(new StringBuffer().append(resultCounter).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   case 4:
   {
    final String countText = new StringBuffer().append(resultCounter).toString();
    final int startX = 120 - (19 + 2 + measureDigits(countText)) / 2;
    drawCell(38, startX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    drawDigits(countText, startX + 19 + 2, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
    break;
   }

   case 6:
   {
    // 能量条：14 段条身、两端端帽，以及随剩余量飞散的火花
    int barEnd = 21;

    for (int segment = 14; segment > 0; --segment)
    {
     drawCell(462, barEnd, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
     barEnd += 14;
    }

    drawCell(463, 22, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 10, 0);
    drawCell(463, barEnd - 1, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 4);
    int remaining;

    if ((remaining = resultCounter) < 0)
    {
     remaining = 0;
    }

    final int rawX = 21 + resultCounter * (barEnd - 21) / 1000;
    final int fillX = 21 + remaining * (barEnd - 21) / 1000;
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-16777216);
    canvasGraphics.fillRect(fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9 + 7, barEnd - fillX, 10);
    drawCell(464, fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    final int boostLevel = 1000 * boostCharge / 17000;
    final int spread = boostLevel * (barEnd - 21) / 1000;
    final int sparkCount = (1000 - remaining) * spread * 2 / 1000;
    setClip(21, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9, barEnd, 19);

    for (int n = 0; n < sparkCount; ++n)
    {
     final int sparkX = 21 + (hash(n * 31) >> 1) % spread
       + (sinTable[((hash(n * 19) >> 1) + (tick >> 3)) % 360] * 7 >> 16);
     final int offset = sparkX - rawX;
     int band;

     if (sparkX > rawX && (band = offset >> 3) <= 3)
     {
      final int bandIndex = band & 3;
      int transform = 0;
      int sprite;

      if (bandIndex >= 3)
      {
       sprite = 12;

       if ((transform = playTime + n * 314 >> 8 & 3) == 1)
       {
        transform = 1;
       }

       if (transform == 2)
       {
        transform = 2;
       }

       if (transform == 3)
       {
        transform = 3;
       }
      }
      else
      {
       sprite = 5 + bandIndex;
      }

      drawCell(sprite, sparkX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 + (hash(n * 51) >> 1) % 9 - 9 + 6, 3, transform);
     }
    }

    setClip(0, 0, 240, 320);
    break;
   }

   case 8:
    drawDigits(new StringBuffer().append(resultCounter).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   default:
    break;
   }

   if (!newRecordCounting || (playTime / 200 & 1) == 0)
   {
    final String scoreText = showCurrent != 0 ? new StringBuffer().append(displayedResultScore).toString() : new StringBuffer().append(stageHighScore).toString();
    int slide = 0;

    if (resultPhase == 7 || resultPhase == 8)
    {
     slide = ((319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2)) * (playTime - scoreSlideStart) / 500;
    }

    if (slide > (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2))
    {
     slide = (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2);
    }
    else if (slide < 0)
    {
     slide = 0;
    }

    int scoreX = (240 - (measureDigits(scoreText) + 1)) / 2 - 24;

    if (newHighScore)
    {
     drawCell(45, scoreX, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - slide, 6, 0);
    }

    scoreX += 25;
    drawDigits(scoreText, scoreX, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - slide, 6);
   }
  }
 }

 int headerTime;
 int headerExtra;

 if (resultPhase < 7)
 {
  headerTime = 150;
  headerExtra = -1;
 }
 else if (resultStep >= 7)
 {
  headerTime = 60;
  headerExtra = 151;
 }
 else
 {
  headerTime = 60;
  headerExtra = -1;
 }

 GameScreen.drawSoftkeys(headerTime, headerExtra);
}





private static void loadHighScores()
{
 highScores = new int[90];
 final byte[] record = GameScreen.readRecord("tchs");

 if (record != null)
 {
  try
  {
   byteIn = new ByteArrayInputStream(record);
   inStream = new DataInputStream(byteIn);

   // 第一个世界有 6 个关卡，其余世界各 5 个
   for (int world = 0; world < 3; ++world)
   {
    for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
    {
     for (int slot = 0; slot < stageData[world * 108 + stage * 18 + 1]; ++slot)
     {
      highScores[world * 6 * 5 + stage * 5 + slot] = inStream.readInt();
     }
    }
   }

   byteIn = null;
   inStream = null;
   return;
  }
  catch (Exception e)
  {
  }

  return;
 }

 for (int world = 0; world < 3; ++world)
 {
  for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
  {
   for (int slot = 0; slot < stageData[world * 108 + stage * 18 + 1]; ++slot)
   {
    final int defaultScore = stageData[world * 108 + stage * 18 + 3 + slot * 3 + 2];
    highScores[world * 6 * 5 + stage * 5 + slot] = defaultScore;
   }
  }
 }

}


private static void updateHighScore(final int world, final int stage, final int slot, final int score)
{
 if (score > highScores[world * 6 * 5 + stage * 5 + slot])
 {
  highScores[world * 6 * 5 + stage * 5 + slot] = score;
 }

}

private static int getHighScore(final int world, final int stage, final int slot)
{
 return highScores[world * 6 * 5 + stage * 5 + slot];
}


private static void saveHighScores()
{
 try
 {
  byteOut = new ByteArrayOutputStream();
  outStream = new DataOutputStream(byteOut);

  for (int world = 0; world < 3; ++world)
  {
   for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
   {
    for (int slot = 0; slot < stageData[world * 108 + stage * 18 + 1]; ++slot)
    {
     outStream.writeInt(highScores[world * 6 * 5 + stage * 5 + slot]); //每个关卡的最高分
    }
   }
  }

  final byte[] record = byteOut.toByteArray();
  byteOut = null;
  outStream = null;
  GameScreen.writeRecord("tchs", record);
  return;
 }
 catch (Exception e)
 {
  return;
 }
}


private static void clearHighScores()
{
 GameScreen.deleteRecord("tchs");
}



private static void initBonusDemo()
{
    gameClock = 0;
    gameFrameDelta = 0;
    GameScreen.loadImageGroup(3);
    GameScreen.requestSoundBank(2);
    playerState = new int[14];
    GameScreen.loadOrbitTables();
    GameScreen.allocSlots();
    GameScreen.allocParticles();

    GameScreen.setTileset(1);
    GameScreen.loadLevel(3);
    GameScreen.resetTileAnimations();
    GameScreen.initCameraBounds();

    demoCaptions = GameScreen.readInts(0, 5316, 288, null);

    stepTimeAccumulator = 0;
    restScriptStart = -1;
    GameScreen.startBonusScene(0);
    timeLeftTicks = 60 * 40 * 60;
}

    public static boolean[] unlocked;


    private static void startBonusScene(final int sel) {
        demoShipActive = false;
        switch (sel) {
            case 0:
            case 1:
                demoShipActive = true;
                launchPower = 0;
                playerState[0] = 16384 + hash(sel * 2 + 420) % (32768);
                playerState[1] = -65536 - hash(sel * 2 + 999) % (32768);
                setCameraTarget(0, 0, true);
                break;
            case 3:
            case 4:
                demoShipActive = true;
                launchPower = 10000;
                headingAngle = 16640 + hash(sel * 3 + 689) % (5000);
                playerState[0] = 196608;
                playerState[1] = 49152;
            case 2:
                setCameraTarget(563200, 67584, false);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                demoShipActive = true;
                launchPower = 5500;
                headingAngle = 26880;
                playerState[0] = 212992;
                playerState[1] = 212992;
            case 5:
                setCameraTarget(788480, 77 * 4096, false);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                demoShipActive = true;
                launchPower = 11000;
                headingAngle = 67840 + (hash(sel * 38 + 98) % (256 * 5));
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
                demoShipActive = true;
                launchPower = 0;
                playerState[0] = 76 * 4096 + (nextRandom() % (1024));
                playerState[1] = 72 * 4096;
            case 15:
                setCameraTarget(382976, 154 * 4096, false);
                break;
            case 23:
            case 24:
            case 25:
                demoShipActive = true;
                launchPower = 0;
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
                demoShipActive = true;
                launchPower = 7000;
                headingAngle = 46080;
                playerState[0] = 16 * 4096;
                playerState[1] = 192 * 4096;

                // intended fallthrough

            case 26:
                setCameraTarget(0, 220 * 4096, false);
                break;
            case 99:
                setTileset(100);
                demoScene = sel;
                demoSceneTime = 0;
                return;
            default:
                setCameraTarget(337920, 308 * 4096, false);
                break;
        }
        resetPlayerState();
        shipSpriteAngle = nextRandom() % (92160);
        String s = "";
        if (demoCaptions[sel * 2] != -1) {
            if (sel == 35) {
                s += texts[demoCaptions[sel * 2]] + texts[demoCaptions[sel * 2 + 1]];
            } else {
                s += "\u00131:" + texts[demoCaptions[sel * 2]] + "\u00132:" + texts[demoCaptions[sel * 2 + 1]];
            }
        }
        setTextBox(3 | 10 << 12, s, 0, 0, 240, (sel == 35) ? 10000 : 320, 1, 1, (sel < 24) ? 4 : 8, true);
        demoScene = sel;
        demoSceneTime = 0;
    }


    private static void updateBonusDemo() {
        gameFrameDelta = frameDelta;
        gameClock += gameFrameDelta;
        demoSceneTime += gameFrameDelta;
        stepTimeAccumulator += gameFrameDelta;
        if (demoSceneTime > 3000 && demoScene < 35) {
            startBonusScene(demoScene + 1);
        }
        if ((320 * 1 - (320 * demoSceneTime >> 13)) + (1 + paginatedLineCount) * getFontHeight(3 | 10 << 12) < 0) {
            if (demoScene == 35) {
                startBonusScene(99);
            }
        }
        while (stepTimeAccumulator > 25) {
            stepTimeAccumulator -= 25;
            if (demoShipActive) {
                updatePlayer();
                updateOrbits(playerState[2], playerState[3]);
            }
            updateParticles();
        }
        moveCameraTowardTarget();
        idleSleepAllowed = false;
    }


    private static void drawBonusDemo() {
        if (demoScene == 99) {
            drawTextPage();
            drawSoftkeys(34, -1);
            return;
        }
        updateBonusDemo();
        drawWorld0Backdrop();
        if (demoShipActive) {
            drawShipAndAura(true);
        }
        drawMapTiles(cameraX >> 10, cameraY >> 10);
        if (demoShipActive) {
            drawShipAndAura(false);
        }
        drawParticles();
        if (demoScene == 35) {
            outlineColor = 0;
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(3 | 10 << 12, 0, 320 - (320 * demoSceneTime >> 13), 0);
        } else {
            outlineColor = 0;
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(textBoxFont, textBoxTextX, textBoxTextY, textScrollLine);
        }
    }

    private static void initGameData() {
        flag22 = false;
        resetRoundState();
        demoScene = -1;
        rankParticles = null;
        trackSprites = null;
        trackSpriteBurst = null;
        initSinTables();
        worldIndex = 0;
        stageIndex = 0;
        stageSlotIndex = 0;
        stageData = readInts(4, 0, 1296, null);
        levelTheme = -1;
        loadedLevel = -1;
        tileDefinitions = readShorts(0, 0, 4 * 142, null);
        aimCaptionStart = 0;
        aimStartTime = 0;
        messageVisible = false;
        resultsPanelOpen = false;
        flyoverActive = false;
        messageDelayed = false;
        allowedDirectionMask = 0xff;
        loadHighScores();
        medalsPending = true;
    }

    private static void computeMedals() {
        allSlotsCompleted = true;
        allSlotsTwoStars = true;
        allParScoresBeaten = true;

        for (int group = 0; group < 3; group++) {
            for (int slot = 0; slot < 5 + (group == 0 ? 1 : 0); slot++) {
                int lvl;
                for (lvl = 0; lvl < stageData[group * 18 * 6 + slot * 6 * 3 + 1]; lvl++) {
                    byte cell;
                    if ((cell = optionsRecord[4 + group * 6 * 5 + slot * 5 + lvl]) == 0) {
                        allSlotsCompleted = false;
                    }
                    if (cell < 2) {
                        allSlotsTwoStars = false;
                    }
                    if (getHighScore(group, slot, lvl) > stageData[group * 18 * 6 + slot * 6 * 3 + 3 + lvl * 3 + 2]
                            || (group == 0 && slot == 0)) {
                    } else {
                        allParScoresBeaten = false;
                    }
                }
            }
        }
    }


    private static void startLevel() {
        loadImageGroup(3);
        loadStrings(3);
        requestSoundBank(1 + 1);
        playerState = new int[9 + 5];
        initCameraBounds();
        loadOrbitTables();
        loadLevel(-1);
        allocSlots();
        allocParticles();
        levelExitRequested = false;
        gameClock = 0;
        gameFrameDelta = 0;
        playStateTimer = 0;
        demoScene = -1;
        hudNewRecord = false;
        headingAngle = 34560;
        launchPower = 13 * 512;
        savedLaunchHeading = -1;
        savedLaunchPower = -1;
        aimHeading = headingAngle;
        playState = 0;
        levelRetried = 0;
        loadScript();
        setCameraTarget(playerState[6], playerState[7], true);
        starsAtLevelStart = sumStars();
        playedSlotIndex = stageSlotIndex;
        setGameState(1 + 4);
        savedWrapStretch = false;
        stopAllSounds();
    }


    private static void disposeGame() {
        clearScript();
        freeParticles();
        freeSlots();
        releaseTileAnimations();
        releaseOrbitTables();
        playerState = null;
        releaseSoundBank(1 + 1);
        clearStrings(3);
        unloadImageGroup(3);
    }

    private static void leaveLevel() {
        int score = sumStars();
        if (computeRank(starsAtLevelStart) != computeRank(score)) {
            rankChanged = true;
        }
        levelExitRequested = true;
    }

    private static void quitLevel() {
        leaveLevel();
    }

    private static void setGameState(int next) {
        resetKeyQueue();
        if (next == 1 + 28) {
            playState = next;
            playStateTimer = playTime + 2500;
            return;
        }
        if (next != 1 + 25) {
            stepTimeAccumulator = 0;
            playStateTimer = 0;
        }
        if (playState == 1 + 21) {
            levelRetried = 0 + 1;
        }

        if (next == 1 + 4) {
            initCameraBounds();
            messageVisible = false;
            setGameState(1 + 8);

            if (levelRetried == 0) {
                setGameState(1 + 10);
                if (worldIndex == 0 && stageIndex == 0) {
                    return;
                }
                setCameraTarget((playerState[6] * 22 / 16 >> 10) << 10, (playerState[7] * 22 / 16 >> 10) << 10, true);
                flyoverX = cameraX >> 10;
                flyoverY = cameraY >> 10;
                flyoverAxis = 0;
                flyoverDirX = ((flyoverX < (mapWidth * 22 / 2) ? 1 : -1));
                flyoverDirY = ((flyoverY < (mapHeight * 22 / 2) ? 1 : -1));
                flyoverLastTime = playTime;
                flyoverActive = true;
            }
            return;
        } else if (next == 1 + 8) {
            controlMask = 31;
            resetScriptState();
            resetTileAnimations();
            clearParticles();
            if (savedLaunchHeading != -1) {
                headingAngle = savedLaunchHeading;
                launchPower = savedLaunchPower;
                savedLaunchHeading = -1;
                savedLaunchPower = -1;
            }
            aimHeading = headingAngle;
            shipSpriteAngle = 0;
            buff164 = 1;
            launchCount = 0;
            flightTicks = 0;
            hudScore = 0;
            neighborCellX = -1;
            neighborCellY = -1;
            hudNewRecord = false;

            playerState[0] = playerState[6];
            playerState[1] = playerState[7] - 1024;
            playerState[2] = sinTable[(headingAngle >> 8) % 360] >> 6;
            playerState[3] = cosTable[(headingAngle >> 8) % 360] >> 6;
            setGameState(1 + 9);
            return;
        } else if (next == 1 + 9) {
            aimOriginX = playerState[0];
            aimOriginY = playerState[1] + 3584;
            if (savedLaunchHeading != -1) {
                headingAngle = savedLaunchHeading;
                launchPower = savedLaunchPower;
                savedLaunchHeading = -1;
                savedLaunchPower = -1;
            }
            aimCaptionStart = gameClock;

            tutorialHintX = 120;
            tutorialHintY = 160;
            aimStartTime = gameClock;
        }

        if (next == 1 + 10) {
            aimCaptionStart = gameClock;
        }

        if (next == 12) {
            if (savedLaunchHeading == -1) {
                savedLaunchHeading = headingAngle;
                savedLaunchPower = launchPower;
            }
            stepTimeAccumulator = 0;
            resetPlayerState();
            stopAllSounds();
            vibrate(100);
            launchCount++;
        }
        if (next == 21) {
            showMessage(texts[7 * 20 + 3], 21 + 1);
            playSound(2 + ((nextRandom() >> 1) & (2 + 1)), 4 * 40, (1));
        }
        if (next == 20) {
            openResultsPanel();
            byte tier = 1;
            if (playerState[12] >= targetsRequired) {
                tier = 2;
            }
            playSound(6 + nextRandom() % (2 + 1), 4 * 40, 1);
            if (optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + stageSlotIndex] > tier) {
                tier = optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + stageSlotIndex];
            }
            optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + stageSlotIndex] = tier;
            saveOptions();
            updateHighScore(worldIndex, stageIndex, stageSlotIndex, playerState[10]);
            saveHighScores();
        }
        if (next == 22) {
            showMessage(texts[7 * 20 + 5], 4 + 1);
        }
        if (next == 26) {
            showMessage(texts[7 * 20 + 6], 4 + 1);
        }
        if (next == 28) {
            showMessage(texts[7 * 20 + 4], 21 + 1);
            playSound(2 + ((nextRandom() >> 1) & (2 + 1)), 4 * 40, (1));
        }
        playState = next;
    }


    private static boolean updateGame() {
        redrawRequested = true;
        if (flyoverActive) {
            int dx;
            if (playTime - flyoverLastTime > 20) {
                dx = (playTime - flyoverLastTime) / 10;
                flyoverLastTime = playTime;
                if (flyoverAxis == 0) {
                    flyoverX += flyoverDirX * dx;
                    if (flyoverDirX > 0) {
                        if (flyoverX >= (cameraMaxX >> 10)) {
                            flyoverX = (cameraMaxX >> 10) - 1;
                            flyoverAxis = (flyoverAxis + 1) & 1;
                            flyoverDirX = -flyoverDirX;
                        }
                    } else {
                        if (flyoverX <= (cameraMinX >> 10) - 1) {
                            flyoverX = (cameraMinX >> 10);
                            flyoverAxis = (flyoverAxis + 1) & 1;
                            flyoverDirX = -flyoverDirX;
                        }
                    }
                } else {
                    flyoverY += flyoverDirY * dx;
                    if (flyoverDirY > 0) {
                        if (flyoverY >= (cameraMaxY >> 10)) {
                            flyoverY = (cameraMaxY >> 10) - 1;
                            flyoverAxis = (flyoverAxis + 1) & 1;
                            flyoverDirY = -flyoverDirY;
                        }
                    } else {
                        if (flyoverY <= (cameraMinY >> 10) - 1) {
                            flyoverY = (cameraMinY >> 10);
                            flyoverAxis = (flyoverAxis + 1) & 1;
                            flyoverDirY = -flyoverDirY;
                        }
                    }
                }
            }
            gameFrameDelta = frameDelta;
            gameClock += gameFrameDelta;
            setCameraTarget(flyoverX << 10, flyoverY << 10, false);
            moveCameraTowardTarget();
            return !levelExitRequested;
        }
        if (resultsPanelOpen) {
            updateCounting();
            return !levelExitRequested;
        }
        if (messageVisible) {
            gameFrameDelta = ((frameDelta * 1024) >> 10);
            moveCameraTowardTarget();
            return !levelExitRequested;
        }
        if (playState == 1 + 26) {
            return !levelExitRequested;
        }
        if (playState == 1 + 28) {
            if (playTime > playStateTimer) {
                playState = 10 + 1 + 1;
            }
            return !levelExitRequested;
        }

        gameFrameDelta = ((frameDelta * 1024) >> 10);
        gameClock += gameFrameDelta;
        playStateTimer += gameFrameDelta;

        applyKeyMotion();
        stepTimeAccumulator += gameFrameDelta;
        if (stepTimeAccumulator > 25 * 5) {
            stepTimeAccumulator = 25 * 5;
        }
        while (stepTimeAccumulator >= 25) {
            stepTimeAccumulator -= 25;

            if (playState != 1 + 21) {
                runScript(tickScriptStart, -1);
            }
            if (messageVisible) {
                redrawRequested = false;
                return !levelExitRequested;
            }
            if (playState == 10 + 1 + 1) {
                updatePlayer();
                if (messageVisible) {
                    redrawRequested = false;
                    return !levelExitRequested;
                }
                updateOrbits(playerState[2], playerState[3]);
                updateParticles();
            }
            if (hudScore + 100 <= playerState[10]) {
                hudScore += 100;
            } else if (hudScore + 10 <= playerState[10]) {
                hudScore += 10;
            } else if (hudScore + 1 <= playerState[10]) {
                hudScore += 1;
            }
        }
        if (hudScore > getHighScore(worldIndex, stageIndex, stageSlotIndex)) {
            hudNewRecord = true;
        }

        if (playState == 11) {
            // camera target stays unchanged
        } else if (playState == 10) {
            playerState[2] = sinTable[(headingAngle >> 8) % 360] >> 6;
            playerState[3] = cosTable[(headingAngle >> 8) % 360] >> 6;

            int dx = playerState[2] * ((((240 - mapMarginX) / 2 / 22 - 1) * 22 + 22 / 2) * 3 / 2);
            int dy = playerState[3] * ((((320 - mapMarginY) / 2 / 22 - 2) * 22 + 22 / 2) * 3 / 2);
            if (dx < -(((((240 - mapMarginX) / 2 / 22 - 1) * 22 + 22 / 2)) << 10)) {
                dx = -(((((240 - mapMarginX) / 2 / 22 - 1) * 22 + 22 / 2)) << 10);
            } else if (dx > ((((240 - mapMarginX) / 2 / 22 - 1) * 22 + 22 / 2)) << 10) {
                dx = ((((240 - mapMarginX) / 2 / 22 - 1) * 22 + 22 / 2)) << 10;
            }
            if (dy < -(((((320 - mapMarginY) / 2 / 22 - 2) * 22 + 22 / 2)) << 10)) {
                dy = -(((((320 - mapMarginY) / 2 / 22 - 2) * 22 + 22 / 2)) << 10);
            } else if (dy > ((((320 - mapMarginY) / 2 / 22 - 2) * 22 + 22 / 2)) << 10) {
                dy = ((((320 - mapMarginY) / 2 / 22 - 2) * 22 + 22 / 2)) << 10;
            }
            aimCameraX = ((playerState[0] * 22 / 16 >> 10) << 10) + dx;
            aimCameraY = ((playerState[1] * 22 / 16 >> 10) << 10) + dy;

            setCameraTarget(aimCameraX, aimCameraY, false);
        } else {
            if ((playerState[13] & (1 << 2)) == 0) {
                int x = (playerState[0] * 22 / 16 >> 10) << 10;
                int y = (playerState[1] * 22 / 16 >> 10) << 10;
                if (flightTicks < 5 * 8) {
                    x = (x * flightTicks / (5 * 8)) + aimCameraX * (5 * 8 - flightTicks) / (5 * 8);
                    y = (y * flightTicks / (5 * 8)) + aimCameraY * (5 * 8 - flightTicks) / (5 * 8);
                }
                setCameraTarget(x, y, true);
            }
        }
        moveCameraTowardTarget();
        return !levelExitRequested;
    }


    private static void paintGame() {
        setClip(mapMarginX, mapMarginY, 240 - mapMarginX, 320 - mapMarginY);
        drawLevelBackdrop();
        drawShipAndAura(true);
        drawMapTiles(cameraX >> 10, cameraY >> 10);
        if (playState != 26 && playState != 27) {
            drawAimIndicator(
                    (240 - mapMarginX) / 2 + (mapMarginX + ((aimOriginX * 22 / 16) >> 10) - (cameraX >> 10)),
                    (320 - mapMarginY) / 2 + (mapMarginY + ((aimOriginY * 22 / 16) >> 10) - (cameraY >> 10)),
                    (aimHeading >> 8),
                    (launchPower - 3072) * 256 / (7 * 1024));
        }
        drawShipAndAura(false);
        if (!messageVisible && playState != 27) {
            drawParticles();
        }

        setClip(0, 0, 240, 320);
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFF7F0010);

        if (mapTopY > 0) {
            canvasGraphics.fillRect(0, 0, 240, mapTopY);
        }
        if (mapBottomY < 320) {
            canvasGraphics.fillRect(0, mapBottomY, 240, bottomBorderHeight);
        }
        if (mapLeftX > 0) {
            canvasGraphics.fillRect(0, mapTopY, mapLeftX, mapPixelHeight);
        }
        if (mapRightX < 240) {
            canvasGraphics.fillRect(mapRightX, mapTopY, rightBorderWidth, mapPixelHeight);
        }
        if (!flyoverActive) {
            if (resultsPanelOpen) {
                drawResultsPanel();
            } else if (messageVisible) {
                drawMessageBox();
            }
            if (messageVisible || resultsPanelOpen) {
                // intentionally empty
            } else {
                if (playState == 10 + 1 + 1 && scorePopupY > 0) {
                    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                    drawDigits("" + scorePopupValue,
                            (240 - mapMarginX) / 2 + (mapMarginX + ((scorePopupX * 22 / 16) >> 10) - (cameraX >> 10)),
                            (320 - mapMarginY) / 2 + (mapMarginY + ((scorePopupY * 22 / 16) >> 10) - (cameraY >> 10)), 17);
                }
                drawHud();
            }
        }
        if (messageVisible || resultsPanelOpen) {
            // intentionally empty
        } else {
            if (playState == 10) {
                drawSoftkeys((controlMask & (1 << 3)) != 0 ? 4 * 37 : -1, 4 * 37 + 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                outlineColor = 0;
                if (gameClock - aimCaptionStart < 6 * 250) {
                    drawText(4 | 10 << 12, texts[4 * 38 + 1], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
                if (!(worldIndex == 0 && stageIndex == 0) || !(gameClock - aimCaptionStart > 6 * 250 && gameClock - aimStartTime < 17 * 200)) {
                    // intentionally empty
                } else {
                    if (((((gameClock - aimStartTime) - 17 * 200) / 500) & 1) == 0) {
                        drawDirectionButton(1, tutorialHintX, tutorialHintY - 30);
                        drawDirectionButton(3, tutorialHintX - 30, tutorialHintY);
                        drawDirectionButton(4, tutorialHintX + 30, tutorialHintY);
                        drawDirectionButton(6, tutorialHintX, tutorialHintY + 30);
                    } else {
                        drawDirectionButton(8, tutorialHintX, tutorialHintY);
                    }
                }
            } else if (playState == 11) {
                drawSoftkeys((controlMask & (1 << 3)) != 0 ? 4 * 36 + 3 : -1, 4 * 37 + 1);
                if (gameClock - aimCaptionStart < 6 * 250) {
                    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                    outlineColor = 0;
                    drawText(4 | 10 << 12, texts[4 * 38 + 2], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
            } else if (playState == 27 && (((playTime / 500) & 1) == 0)) {
                int x = (240 - mapMarginX) / 2 + (mapMarginX + ((playerState[0] * 22 / 16) >> 10) - (cameraX >> 10)) - 40;
                int y = (320 - mapMarginY) / 2 + (mapMarginY + ((playerState[1] * 22 / 16) >> 10) - (cameraY >> 10)) - 40;
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                outlineColor = 0;
                if ((allowedDirectionMask & (1 << 0)) != 0) {
                    drawDirectionButton(0, x, y);
                }
                if ((allowedDirectionMask & (1 << 1)) != 0) {
                    drawDirectionButton(1, x + 40, y);
                }
                if ((allowedDirectionMask & (1 << 2)) != 0) {
                    drawDirectionButton(2, x + 40 * 2, y);
                }
                if ((allowedDirectionMask & (1 << 4)) != 0) {
                    drawDirectionButton(4, x + 40 * 2, y + 40);
                }
                if ((allowedDirectionMask & (1 << 7)) != 0) {
                    drawDirectionButton(7, x + 40 * 2, y + 40 * 2);
                }
                if ((allowedDirectionMask & (1 << 6)) != 0) {
                    drawDirectionButton(6, x + 40, y + 40 * 2);
                }
                if ((allowedDirectionMask & (1 << 5)) != 0) {
                    drawDirectionButton(5, x, y + 40 * 2);
                }
                if ((allowedDirectionMask & (1 << 3)) != 0) {
                    drawDirectionButton(3, x, y + 40);
                }
            } else {
                drawSoftkeys(-1, -1);
            }
        }
        if (flyoverActive) {
            drawSoftkeys(4 * 38, 4 * 37 + 1);
        }
    }

    private static int blendPixel(final int colorA, final int colorB, final int alpha) {
        return ((((colorA & 0x00ff00ff) * (256 - alpha) + (colorB & 0x00ff00ff) * alpha) & 0xff00ff00)
                | (((colorA & 0x0000ff00) * (256 - alpha) + (colorB & 0x0000ff00) * alpha) & 0x00ff0000)) >> (8);
    }


    static {
        chunkBuffer = new byte[256 * 16];
        imageBuffer = new byte[17431];
        pixelBackup = new byte[17431];
        soundPriority = 0;
        soundEndTime = 0;
        volume = 100;
        lastFontId = -1;
        texts = new String[284];
        unlocked = new boolean[20];
    }

	private static void showTextPage(int textId) {
		setTextBox(
			40963,
			texts[textId],
			7,
			4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) - 42,
			226,
			319 - getFontHeight(0) - (4 +
			((menuType != 1) ? 84 : (8 + getFontHeight(3)))) + 42,
			0,
			0,
			0,
			true
		);
	}

	private static void drawTextPage() {
		DirectUtils.getDirectGraphics(
			canvasGraphics
		).setARGBColor(-13312);

		drawWrappedText(
			textBoxFont,
			textBoxTextX,
			textBoxTextY,
			textScrollLine
		);

		boolean hasPrevious = false;

		if (textScrollLine > 0) {
			hasPrevious = true;
		}

		boolean hasNext = false;

		if (textScrollLine < scrollPositionCount - 1) {
			hasNext = true;
		}

		drawArrows(hasPrevious, hasNext);
	}

	// Run once, when the main menu is first built: the medals of the saved progress (medals pending since start-up).
	private static void finishMenuSetup() {
		resetRoundState();
	}

	private static void resetRoundState() {
		previousSlotStars = 0;
		starBlinkTimer = 0;
		returnedFromLevel = false;
		rankChanged = false;
		rebuildingMenuStack = false;
		worldCursor = 0;
		menuMusicStarted = false;

		if (medalsPending) {
			perfectMedalAwarded = false;
			twoStarMedalAwarded = false;
			completionMedalAwarded = false;

			computeMedals();

			if (allSlotsCompleted) completionMedalAwarded = true;

			if (allSlotsTwoStars) twoStarMedalAwarded = true;

			if (allSlotsTwoStars && allParScoresBeaten) perfectMedalAwarded = true;

			medalsPending = false;
		}
	}

	private static void handleCommand(int command) {
		if (command == 34) {
			if (!completionMedalAwarded && !allSlotsCompleted) {
				pushMenu(22);

				return;
			}

			initBonusDemo();

			pushMenu(19);

			return;
		}

		if (command == 33) {
			if (!twoStarMedalAwarded && !allSlotsTwoStars) {
				pushMenu(21);
			} else {
				pushMenu(18);
			}
		}

		if (command == 32) {
			if (!perfectMedalAwarded && (!allSlotsTwoStars || !allParScoresBeaten)) {
				pushMenu(20);
			} else {
				pushMenu(17);
			}
		}

		if (command == 21) leaveMenuRequested = true;

		if (command == 10) {
			returnedFromLevel = true;
			leaveMenuRequested = true;

			quitLevel();
		}

		// Commands 22..28 pick a stage in the current world
		if (command >= 22 && command <= 28) {
			if (stageIndex != command - 22) stageSlotIndex = 0;

			stageIndex = command - 22;

			pushMenu(11);
		}

		if (command == 15) {
			demoSceneTime = 0;

			setGameState(5);

			leaveMenuRequested = true;
		}

		if (command == 30) resetProgress();
	}

	private static void drawStageRow(int y, int itemIndex) {
		idleSleepAllowed = false;

		int stage = findMenuItemIndex(
			menuStack[menuDepth],
			itemIndex
		);

		DirectUtils.getDirectGraphics(
			canvasGraphics
		).setARGBColor(-13312);

		int font = 40964;

		if (resShortTable[1585 + (itemIndex * 4 + 2)] == 1) {
			font = 40963;
		}

		drawText(
			font,
			texts[42 + worldIndex * 6 + stage],
			120,
			y,
			17
		);

		int rowY = y + getFontHeight(40963);
		int slotCount = stageData[worldIndex * 108 + stage * 18 + 1];
		int bounce = 0;

		for (int slot = 0; slot < slotCount; ++slot) {
			if (menuCursor == stage) {
				bounce = -abs(sinTable[(slot * 45 + (tick >> 2)) % 360]) * 23 >> 17;
			}

			drawCell(39 + optionsRecord[4 + worldIndex * 6 * 5 + stage * 5 + slot], 120 - (slotCount * 24 >> 1) + slot * 24, rowY + bounce, 20, 0);

			if (getHighScore(worldIndex, stage, slot) > stageData[worldIndex * 108 + stage * 18 + 3 + slot * 3 + 2]) {
				drawCell(45, 120 - (slotCount * 24 >> 1) + slot * 24 - 1 + 12 + 1, rowY + 4, 20 - 3, 0);
			}
		}
	}

	private static int getRowHeight() {
		return getFontHeight(40963) + 23 + 1 + 4;
	}

	private static int sumStars() {
		int sum = 0;

		for (int world = 0; world < 3; ++world) {
			for (int stage = 0; stage < 6; ++stage) {
				for (int slot = 0; slot < 5; ++slot) {
					sum += optionsRecord[4 + world * 6 * 5 + stage * 5 + slot];
				}
			}
		}

		return sum;
	}

	private static boolean isWorldUnlocked(int world) {
		int extra = 0;

		if (world == 0) extra = 1;

		int stageCount = extra + 5;

		int scoreSum = sumStars();

		for (int stage = 0; stage < stageCount; ++stage) {
			if (isStageUnlocked(world, stage, scoreSum)) return true;
		}

		return false;
	}

	// Upper 16 bits: stages reached by newSum but not oldSum; lower bits: worlds newly opened
	private static int countNewUnlocks(int oldSum, int newSum) {
		int newStages = 0;
		int newWorlds = 0;

		for (int world = 0; world < 3; ++world) {
			int extra = 0;

			if (world == 0) extra = 1;

			int stageCount = extra + 5;

			int readyBefore = 0;
			int readyAfter = 0;

			for (int stage = 0; stage < stageCount; ++stage) {
				boolean wasReady = isStageUnlocked(world, stage, oldSum);
				boolean isReady = isStageUnlocked(world, stage, newSum);

				if (wasReady) {
					++readyBefore;
				}

				if (isReady) {
					++readyAfter;
				}

				if (!wasReady && isReady) {
					++newStages;
				}
			}

			if (readyBefore == 0 && readyAfter > 0) {
				++newWorlds;
			}
		}

		return newStages << 16 | newWorlds;
	}

	private static boolean isStageUnlocked(int world, int stage, int scoreSum) {
		if (scoreSum >= stageData[world * 108 + stage * 18 + 2]) return true;

		return false;
	}

	private static void onStateChanged(int state) {
		resetTiming();

		if (state == 0 && !introFinished) finishIntro();

		if (state != 6) releaseBuffers();

		if (state == 0) resShortTable[1707] = 0;

		if (state == 2) resShortTable[1707] = 2;

		if (state == 0 && returnedFromLevel) {
			computeMedals();

			int scoreSum = sumStars();
			boolean freeSlotFound = true;

			if (starsAtLevelStart != scoreSum && optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + stageSlotIndex] > 0) {
				int slotCount = stageData[worldIndex * 108 + stageIndex * 18 + 1];
				freeSlotFound = false;
				previousSlotStars = optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + playedSlotIndex] - (scoreSum - starsAtLevelStart);
				starBlinkTimer = 2000;

				for (int offset = 0; offset < slotCount; ++offset) {
					if (optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + (stageSlotIndex + offset) % slotCount] == 0) {
						freeSlotFound = true;
						stageSlotIndex = (stageSlotIndex + offset) % slotCount;

						break;
					}
				}

				if (!freeSlotFound) {
					for (int offset = 0; offset < slotCount; ++offset) {
						if (optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + (stageSlotIndex + offset) % slotCount] == 1) {
							stageSlotIndex = (stageSlotIndex + offset) % slotCount;

							break;
						}
					}
				}
			}

			if (!menuMusicStarted && !gameInProgress) {
				stopAllSounds();

				playSound(0, 128, 1);

				menuMusicStarted = true;
			}

			if (rankChanged) {
				pushMenu(6);

				returnedFromLevel = false;
			}

			if (!perfectMedalAwarded && allSlotsTwoStars && allParScoresBeaten) {
				resShortTable[1715] = 0;

				activateMenuItem(32, 1);

				perfectMedalAwarded = true;
				returnedFromLevel = false;
			}

			if (!twoStarMedalAwarded && allSlotsTwoStars) {
				resShortTable[1719] = 0;

				activateMenuItem(33, 1);

				twoStarMedalAwarded = true;
				returnedFromLevel = false;
			}

			if (!completionMedalAwarded && allSlotsCompleted) {
				resShortTable[1723] = 0;

				activateMenuItem(34, 1);

				completionMedalAwarded = true;
				returnedFromLevel = false;
			}

			if (returnedFromLevel) {
				rebuildingMenuStack = true;

				pushMenu(6);
				pushMenu(8 + worldIndex);

				if (freeSlotFound) {
					pushMenu(11);
				} else {
					int nextStage = stageIndex + 1;
					int extra = 0;

					if (worldIndex == 0) extra = 1;

					if (resShortTable[1585 + ((22 + nextStage) * 4 + 2)] == 0 && nextStage <= extra + 5 - 1) {
						menuCursor = nextStage;
					} else if (worldIndex < 2 && isWorldUnlocked(worldIndex + 1)) {
						returnedFromLevel = false;

						popMenu();
						++worldIndex;

						worldCursor = worldIndex;
						stageIndex = 0;
						stageSlotIndex = 0;

						pushMenu(8 + worldIndex);

						menuCursor = stageIndex;
					} else {
						menuCursor = stageIndex;
					}
				}

				rebuildingMenuStack = false;
			}

			returnedFromLevel = false;
		}

		if (state == 7) menuCursor = worldIndex;

		if (state == 8 || state == 9 || state == 10) {
			int scoreSum = sumStars();

			for (int stage = 0; stage < (worldIndex == 0 ? 1 : 0) + 5; stage++) {
				if (isStageUnlocked(worldIndex, stage, scoreSum)) {
					resShortTable[1585 + ((22 + stage) * 4 + 2)] = 0;
				} else {
					resShortTable[1585 + ((22 + stage) * 4 + 2)] = 1;

					if (stageIndex >= stage) stageIndex = 0;
				}
			}

			menuCursor = stageIndex;
		}

		worldIconSlideStart = -1;

		if (cameFromWorldSelect) worldIconSlideStart = tick;

		if (state == 7) {
			cameFromWorldSelect = true;

			return;
		}

		cameFromWorldSelect = false;
	}

	private static void drawBoard() {
		int y = 4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3)));
		int slotCount = stageData[worldIndex * 108 + stageIndex * 18 + 1];
		int contentWidth = 20;

		for (int slot = 0; slot < slotCount; ++slot) contentWidth += getImageWidth(27 + slot);

		int gap = (226 - contentWidth) / 6;
		int rowWidth = gap * (slotCount + 1) + contentWidth;
		int blink = 0;

		if ((tick / 500 & 1) == 0) blink = 1;

		boolean showArrows = blink != 0;

		if (showArrows) {
			drawCell(427, 120 - (rowWidth >> 1) + 0, y, 17, 4);
		}

		int x = 0 + (10 + gap);

		int selectedX = 0;

		if (starBlinkTimer > 0) {
			starBlinkTimer -= frameDelta;

			if (starBlinkTimer <= 0) previousSlotStars = 0;
		}

		for (int slot = 0; slot < slotCount; ++slot) {
			if (slot == stageSlotIndex) {
				DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
				canvasGraphics.drawRect(120 - (rowWidth >> 1) + x - (gap >> 1), y - 2, gap, 24);
			}

			drawCell(27 + slot, 120 - (rowWidth >> 1) + x, y, 17, 0);

			if (slot != stageSlotIndex) {
				if (slot == playedSlotIndex && starBlinkTimer > 0 && (tick / 500 & 1) == 0) {
					drawCell(39 + previousSlotStars, 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
				} else {
					drawCell(39 + optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + slot], 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
				}
			} else {
				selectedX = 120 - (rowWidth >> 1) + x;
			}

			x += getImageWidth(27 + slot) + gap;
		}

		if (showArrows) {
			drawCell(427, 120 - (rowWidth >> 1) + x, y, 17, 0);
		}

		y = y + 25;

		if (stageSlotIndex == playedSlotIndex && starBlinkTimer > 0 && (tick / 500 & 1) == 0) {
			drawCell(42 + previousSlotStars, selectedX, y, 17, 0);
		} else {
			drawCell(42 + optionsRecord[4 + worldIndex * 6 * 5 + stageIndex * 5 + stageSlotIndex], selectedX, y, 17, 0);
		}

		if (worldIndex != 0 || stageIndex != 0) {
			int scoreY = y + (27 + getFontHeight(40963) * 3 / 2);

			String score = new StringBuffer().append(getHighScore(worldIndex, stageIndex, stageSlotIndex)).toString();
			int width = 0 + measureDigits(score);

			drawText(40964, texts[78], 120, scoreY - 1, 33);

			if (getHighScore(worldIndex, stageIndex, stageSlotIndex) > stageData[worldIndex * 108 + stageIndex * 18 + 3 + stageSlotIndex * 3 + 2]) {
				width += 25;

				drawCell(45, 120 - (width >> 1), scoreY + 4, 20, 0);
			}

			drawDigits(score, 120 + (width >> 1), scoreY, 24);
		}

		drawSoftkeys(5, 6);
	}

	private static void drawScreen(int screen) {
		switch (screen) {
			case 6:
				drawRankScreen();
				drawSoftkeys(60, 6);
				return;

			case 7:
				drawMenuBackground();
				return;

			case 11:
				drawMenuBackground();
				drawBoard();
				return;

			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
				drawMenuBackground();
				drawTextPage();
				drawSoftkeys(34, -1);
				break;

			case 19:
				drawBonusDemo();
				return;

			default:
				break;
		}
	}

	private static void handleKey(int keys, int screen) {
		boolean scrollable = false;

		switch (screen) {
			case 6:
				if (keyMatches(keys, 196625)) {
					rankChanged = false;

					activateMenuItem(16, 1);
				} else if (keyMatches(keys, 43)) {
					rankChanged = false;

					activateMenuItem(11, 1);
				}

				scrollable = true;
				break;

			case 7:
				if (keyMatches(keys, 196625) && isWorldUnlocked(worldCursor)) {
					worldIndex = worldCursor;

					pushMenu(8 + worldCursor);
					break;
				}

				if (keyMatches(keys, 43)) {
					popMenu();
					break;
				}

				if (keyMatches(keys, 131076)) {
					if (--worldCursor < 0) worldCursor = 0;

					break;
				}

				if (keyMatches(keys, 131078) && ++worldCursor > 2) worldCursor = 2;

				break;

			case 11:
				if (keyMatches(keys, 196625)) {
					activateMenuItem(21, 1);
				} else if (keyMatches(keys, 43)) {
					activateMenuItem(11, 1);
				}

				if (keyMatches(keys, 131076)) {
					stageSlotIndex--;

					if (stageSlotIndex < 0) stageSlotIndex = stageData[worldIndex * 108 + stageIndex * 18 + 1] - 1;
				}

				if (keyMatches(keys, 131078)) {
					stageSlotIndex++;

					if (stageSlotIndex > stageData[worldIndex * 108 + stageIndex * 18 + 1] - 1) stageSlotIndex = 0;
				}

				break;

			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
				if (keyMatches(keys, 196625)) activateMenuItem(11, 1);

				scrollable = true;
				break;

			case 19:
				if (keyMatches(keys, 196625) && demoScene == 99) {
					stopAllSounds();

					activateMenuItem(11, 1);
				}

				if (demoScene == 99) {
					scrollable = true;
					break;
				}

				if (keyMatches(keys, 196625)) {
					stopAllSounds();

					startBonusScene(99);
				}

				break;

			default:
				break;
		}

		if (scrollable) {
			if (keyMatches(keys, 131074)) scrollPage(1);

			if (keyMatches(keys, 131072)) scrollPage(3);
		}
	}

	private static void enterScreen(int screen) {
		if (screen == 6) {
			twoStarSlotCount = 0;
			oneStarSlotCount = 0;

			for (int world = 0; world < 3; ++world) {
				for (int stage = 0; stage < 6; ++stage) {
					for (int slot = 0; slot < 5; ++slot) {
						byte value;

						if ((value = optionsRecord[4 + world * 6 * 5 + stage * 5 + slot]) == 1) {
							oneStarSlotCount++;
						} else if (value == 2) {
							twoStarSlotCount++;
						}
					}
				}
			}

			rankScreenTime = 0;

			allocateBuffers();
			loadRankScenery();

			setTextBox(40964, texts[79 + computeRank(twoStarSlotCount * 2 + oneStarSlotCount)], 7, 4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) + 2, 226,
					319 - getFontHeight(0) - (4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3)))) + 2, 0, 0, 8, true);

			if (!rebuildingMenuStack) playSound(1, 128, 1);

			return;
		}

		if (screen == 18) {
			showTextPage(99);

			return;
		}

		if (screen == 17) {
			showTextPage(98);

			return;
		}

		if (screen >= 20 && screen <= 22) showTextPage(95 + (screen - 20));
	}

	private static void drawMenuBackground() {
		if (menuStack[menuDepth] == 6) return;

		if (menuStack[menuDepth] == 19 && demoScene != 99) return;

		fillGradientRect(0, 0, 240, 320, 3324159, 12183551, 32);

		if (menuStack[menuDepth] == 7) {
			boolean unlocked = isWorldUnlocked(worldCursor);

			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
			outlineColor = 0;

			drawText(40963, texts[menuTitleTextId], 120, 4, 17);

			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor((unlocked ? 16763904 : 6710886) | 0xff000000);
			outlineColor = 0;

			int blink = 0;

			if ((tick / 500 & 1) == 0) blink = 1;

			int showArrows = blink;
			int x = 34;
			int iconY = -15 + (4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			if (showArrows != 0 && worldCursor > 0) {
				drawCell(427, 30, iconY + 19, 10, 4);
			}

			for (int world = 0; world < 3; ++world) {
				boolean worldUnlocked = isWorldUnlocked(world);
				int icon = 441 + world;

				if (!worldUnlocked) icon = 444;

				drawCell(icon, x, iconY, 20, 0);

				if (world == worldCursor) {
					drawCell(445, x + 27, iconY + 19, 3, 0);
				}

				x += 59;
			}

			if (showArrows != 0 && worldCursor < 2) {
				drawCell(427, x, iconY + 19, 6, 0);
			}

			drawText(40964, new StringBuffer().append(worldCursor + 1).append(". ").append(texts[36 + worldCursor * 2]).toString(), 120,
					4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))), 17);
			drawText(40964, texts[37 + worldCursor * 2], 120, 4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) + getFontHeight(40963), 17);

			drawSoftkeys(unlocked ? 5 : -1, 6);
		}

		if (menuStack[menuDepth] >= 8 && menuStack[menuDepth] <= 10 || menuStack[menuDepth] == 11) {
			int x = 93;
			int iconY = -15 + (4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			// Slide the world icon from its place in the world list to the centre
			if (menuStack[menuDepth] == 8 || menuStack[menuDepth] == 10 && worldIconSlideStart != -1) {
				int startX = 34 + worldCursor * 59;
				int elapsed;

				if ((elapsed = tick - worldIconSlideStart) > 250) elapsed = 250;

				x = 93 * elapsed / 250 + startX * (250 - elapsed) / 250;
			}

			drawCell(441 + worldCursor, x, iconY, 20, 0);
		}

		if (menuStack[menuDepth] == 0 && !confirmDialogOpen) {
			drawCell(430, 120, 24, 17, 0);
		} else if (menuTitleTextId != -1 && !confirmDialogOpen) {
			drawTitle();
		}

		if (menuStack[menuDepth] == 0 || menuStack[menuDepth] == 7 || menuStack[menuDepth] == 11 || menuStack[menuDepth] >= 8 && menuStack[menuDepth] <= 9) {
			drawCell(9, 1, 320 - getFontHeight(1024), 36, 0);
		}

		if (confirmDialogOpen) return;

		if (menuRowItems[menuCursor] != 6 && 4 + ((menuType != 1) ? 84 : (8 + getFontHeight(3))) < menuCursorY + getFontHeight(40963)) {
			drawCell(25, 7, menuCursorY + (getFontHeight(40963) >> 1), 6, 0);
			drawCell(25, 233, menuCursorY + (getFontHeight(40963) >> 1), 10, 4);
		}
	}

	private static void resetProgress() {
		clearHighScores();

		highScores = null;

		loadHighScores();

		perfectMedalAwarded = false;
		twoStarMedalAwarded = false;
		completionMedalAwarded = false;

		for (int index = 4; index < 93; index++) optionsRecord[index] = 0;

		stageSlotIndex = 0;
		stageIndex = 0;
		worldIndex = 0;

		computeMedals();

		pushMenu(15);
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(BackupMidlet midlet) {
		super(false);

		GameScreen.hostMidlet = midlet;
		instance = this;

		setFullScreenMode(true);

		thread = new Thread(this);
	}
}
