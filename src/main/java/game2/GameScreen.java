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

public final class GameScreen extends GameCanvas implements Runnable {
    /** Table of CRCs of all 8-bit messages. */
    public static int[] crcTable;
    public static int crc;
    public static int toArrayPos;
    /** Length of the last PNG built in toArray. */
    public static int pngLength;
    public static boolean USE_ALPHA;
    public static final byte[] ihdrName = "IHDR".getBytes();
    public static final byte[] PLTE_NAME = "PLTE".getBytes();
    public static final byte[] tRNS_NAME = "tRNS".getBytes();
    public static final byte[] IEND_NAME = "IEND".getBytes();
    public static final byte[] IDAT_NAME = "IDAT".getBytes();
    /** RGB565 palettes; entry 0 of each is unused. */
    public static short[][] P_TABLE;
    public static boolean loadPalletes = false;
    /** Data of the chunk being written. */
    public static byte[] chunkBuffer = new byte[4096];
    /** PNG output at the start, raw pixel data at the end. */
    public static byte[] toArray = new byte[17431];
    /** Palette index of the current image, 255 for RGBA. */
    public static int paletteIndex;
    /** Whether width and height are swapped in the PNG. */
    public static boolean transposed;
    public static int pngWidth;
    public static int pngHeight;
    /** Untransformed copy of the raw pixel data. */
    public static byte[] tempArray = new byte[17431];
    public static int pixelOffset;
    public static Image[] images = new Image[841];
    /** Transform of the image that follows each entry, 15 ends a list. */
    public static int[] refImagesList = new int[841];
    public static int pixelDataStart;
    public static int bitPos = 0;
    public static int bitsReadFloat = 0;
    public static byte[] fileData;
    public static Player player;
    public static int volume = 100;
    public static Object[] OBJ_DATA_PTR;
    public static boolean flag1 = false;
    public static Font txtBigFnt1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font txtBigFnt0 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font txtBigFnt4 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int colFg;
    public static int fontStyle = -1;
    public static int fontSize = -1;
    public static Graphics graphics0 = null;
    public static int clipWidth0;
    public static int clipHeight0;
    public static int txtYSpace2;
    public static int txtYSpace;
    public static int buff1;
    public static int tick;
    public static int etimeBak;
    public static int etime0;
    public static boolean flag13;
    public static int etime1;
    public static boolean flag2;
    public static int buff2;
    public static int buff3;
    public static int buff4;
    public static int buff5;
    public static int buff6;
    public static int[] table1 = new int[4];
    public static byte[] byteData1;
    public static byte[] byteData2;
    public static short[] offsetTable;
    public static int[] table2;
    public static boolean flag3;
    public static byte byteState1;
    public static boolean flag4;
    public static int buff7;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[284];
    public static int[] table3 = new int[20];
    public static boolean[] flagsLevel = new boolean[111];
    public static boolean[] flagArr1 = new boolean[20];
    public static int buff8 = 0;
    public static boolean flag5;
    public static Image img_buff1;
    public static Graphics gImgBuff;
    public static Graphics canvasGraphics;
    public static boolean flag6 = false;
    public static boolean flag7;
    public static ByteArrayOutputStream outBuff0;
    public static DataOutputStream outStream;
    public static ByteArrayInputStream inBuff1;
    public static DataInputStream inStream;
    public static boolean flag8;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static BackupMidlet midlet0;
    public static Thread thread;
    public static GameScreen instance0;
    public static int buff9;
    public static Object lock = new Object();
    public static boolean flag14;
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static int buff10;
    public static String text1;
    public static int[] table4 = new int[9];
    public static int[] table5 = new int[9];
    public static int[] table6 = new int[31];
    public static int buff11;
    public static int buff12;
    public static int buff13;
    public static int buff14;
    public static int buff15;
    public static int buff16;
    public static int buff17;
    public static int buff18;
    public static int buff19;
    public static int buff20;
    public static int buff21;
    public static int buff22;
    public static String text2;
    public static short[] shortTable1 = new short[1500];
    public static short[] shortTable2 = new short[250];
    public static int buff23;
    public static int buff24;
    public static int buff25;
    public static int buff26;
    public static int buff27;
    public static int buff28;
    public static int buff29;
    public static int buff30;
    public static int buff31;
    public static int buff32;
    public static int buff33;
    public static int buff34;
    public static int buff35;
    public static int buff36;
    public static String text3;
    public static boolean flag20;
    public static int buff37;
    public static int buff38;
    public static int buff39;
    public static int buff40;
    public static int buff41;
    public static int buff42;
    public static int buff43;
    public static int buff44;
    public static int buff45;
    public static boolean flag21;
    public static int[] table7;
    public static int[] table8;
    public static Random random;
    public static int buff46;
    public static int buff47;
    public static short[] shortTable3;
    public static short[] shortTable4;
    public static int buff48;
    public static int[] table9;
    public static int[] table10;
    public static int buff49;
    public static int buff50;
    public static int buff51;
    public static int buff52;
    public static int buff53;
    public static int buff54;
    public static int buff55;
    public static int buff56;
    public static int buff57;
    public static int buff58;
    public static int[] table11;
    public static int[] table12;
    public static int[] table13;
    public static int buff59;
    public static int buff60;
    public static int buff61;
    public static int buff62;
    public static int buff63;
    public static int buff64;
    public static int buff65;
    public static int buff66;
    public static int buff67;
    public static int buff68;
    public static int buff69;
    public static int buff70;
    public static int buff71;
    public static int buff72;
    public static int buff73;
    public static boolean flag22;
    public static int buff74;
    public static int buff75;
    public static int buff76;
    public static int buff77;
    public static int buff78;
    public static int buff79;
    public static int buff80;
    public static int buff81;
    public static int buff82;
    public static int[] table14;
    public static int[] table15;
    public static int buff83;
    public static int buff84;
    public static int buff85;
    public static int[] table16;
    public static int buff86;
    public static int buff87;
    public static int buff88;
    public static boolean flag23;
    public static int buff89;
    public static int[] table17;
    public static int buff90;
    public static boolean flag24;
    public static boolean flag25;
    public static int buff91;
    public static int buff92;
    public static int buff93;
    public static int buff94;
    public static int buff95;
    public static int buff96;
    public static int buff97;
    public static int buff98;
    public static int buff99;
    public static int buff100;
    public static int buff101;
    public static int buff102;
    public static int buff103;
    public static int buff104;
    public static int buff105;
    public static int buff106;
    public static short[] shortTable5;
    public static int buff107;
    public static int buff108;
    public static int buff109;
    public static int buff110;
    public static int buff111;
    public static int buff112;
    public static boolean flag26;
    public static int buff113;
    public static int buff114;
    public static int buff115;
    public static int buff116;
    public static int buff117;
    public static int buff118;
    public static short[] shortTable6;
    public static int buff119;
    public static boolean flag27;
    public static int buff120;
    public static boolean flag28;
    public static int buff121;
    public static int buff122;
    public static int[] table18;
    public static int buff123;
    public static int buff124;
    public static int buff125;
    public static boolean[] flagArr2;
    public static int[] table19;
    public static int buff126;
    public static int buff127;
    public static int buff128;
    public static int buff129;
    public static int buff130;
    public static boolean flag29;
    public static int buff131;
    public static int buff132;
    public static int buff133;
    public static int buff134;
    public static int buff135;
    public static boolean flag30;
    public static boolean flag31;
    public static int buff136;
    public static int buff137;
    public static int buff138;
    public static int buff139;
    public static int buff140;
    public static boolean flag32;
    public static boolean flag33;
    public static int buff141;
    public static int buff142;
    public static int buff143;
    public static int buff144;
    public static int buff145;
    public static int buff146;
    public static int buff147;
    public static int buff148;
    public static int buff149;
    public static int buff150;
    public static boolean flag34;
    public static int buff151;
    public static boolean flag35;
    public static byte byteState2;
    public static boolean flag36;
    public static int buff152;
    public static boolean flag37;
    public static boolean flag38;
    public static boolean flag39;
    public static boolean flag40;
    public static int buff153;
    public static int buff154;
    public static int[] table20;
    public static int buff155;
    public static int buff156;
    public static boolean flag41;
    public static int[] table21;
    public static boolean flag42;
    public static int buff157;
    public static int buff158;
    public static int buff159;
    public static int buff160;
    public static int buff161;
    public static int buff162;
    public static int buff163;
    public static int buff164;
    public static int buff165;
    public static int buff166;
    public static int buff167;
    public static int buff168;
    public static int buff169;
    public static int buff170;
    public static boolean flag43;
    public static int buff171;
    public static int buff172;
    public static int buff173;
    public static int buff174;
    public static int buff175;
    public static int buff176;
    public static short shortValue;
    public static int buff177;
    public static int buff178;
    public static int buff179;
    public static int[] table22;
    public static boolean flag44;
    public static boolean flag45;
    public static int buff180;
    public static int buff181;
    public static int buff182;
    public static int buff183;
    public static int buff184;
    public static int buff185;
    public static boolean flag46;
    public static boolean flag47;
    public static boolean flag48;
    public static boolean flag49;
    public static boolean flag50;
    public static boolean flag51;
    public static boolean flag52;
    public static int buff186;
    public static boolean flag53;
    public static boolean flag54;
    public static int buff187;
    public static boolean flag55;
    public static int buff188;
    public static int buff189;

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
            toArray[toArrayPos++] = buffer[n];
        }
    }

    private static void writeInt(int val) {
        toArray[toArrayPos++] = (byte) (val >>> 24);
        toArray[toArrayPos++] = (byte) (val >>> 16);
        toArray[toArrayPos++] = (byte) (val >>> 8);
        toArray[toArrayPos++] = (byte) val;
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
     * Builds a PNG in toArray from the raw pixels at offset, with uncompressed
     * deflate blocks. Returns the offset after the pixels read.
     */
    private static int encodePng(int offset) throws Exception {
        toArrayPos = 0;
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
        USE_ALPHA = alpha;
        // color type
        if (USE_ALPHA) {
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
            for (int n = 1; n < P_TABLE[palette].length; n++) {
                short color = P_TABLE[palette][n];
                int r = color >> 11 & 0x1f;
                chunkBuffer[n * 3] = (byte) ((r << 3) + (r >> 2));
                int g = color >> 5 & 0x3f;
                chunkBuffer[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1f;
                chunkBuffer[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE_NAME, P_TABLE[palette].length * 3 + 3);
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
                        int byte0 = toArray[offset];
                        offset++;
                        int byte1 = toArray[offset];
                        offset++;
                        int byte2 = toArray[offset];
                        offset++;
                        int byte3 = toArray[offset];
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
                        value = toArray[offset];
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
        pngLength = toArrayPos;
        return offset;
    }

    private static void loadPalettes() {
        if (loadPalletes) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }
            P_TABLE = new short[count][];
            for (int n = 0; n < count; n++) {
                int size;
                if ((size = resourceStream.readByte()) < 0) {
                    size += 256;
                }
                P_TABLE[n] = new short[size];
                for (int k = 1; k < size; k++) {
                    P_TABLE[n][k] = resourceStream.readShort();
                }
            }
            loadPalletes = true;
        } catch (Exception e) {
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void backupPixels(int offset, int len) {
        pixelOffset = offset;
        for (int n = 0; n < len; n++) {
            tempArray[n] = toArray[n + offset];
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
            dst += USE_ALPHA ? (pngWidth - 1) * 4 : pngWidth - 1;
            if (!mirrorY) {
                rowSkip = pngWidth * 2;
            }
        }
        if (mirrorY) {
            dst += USE_ALPHA ? pngWidth * (pngHeight - 1) * 4 : pngWidth * (pngHeight - 1);
            if (!mirrorX) {
                rowSkip = -pngWidth * 2;
            }
        }
        for (int y = 0; y < pngHeight; y++) {
            for (int x = 0; x < pngWidth; x++) {
                toArray[dst] = tempArray[src];
                if (USE_ALPHA) {
                    toArray[dst + 1] = tempArray[src + 1];
                    toArray[dst + 2] = tempArray[src + 2];
                    toArray[dst + 3] = tempArray[src + 3];
                    dst += step * 4;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += USE_ALPHA ? rowSkip * 4 : rowSkip;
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
            dst += USE_ALPHA ? (pngWidth * pngHeight - 1) * 4 : pngWidth * pngHeight - 1;
        } else if (mirrorX) {
            rowSkip = -pngHeight * pngWidth - 1;
            dst += USE_ALPHA ? (pngHeight - 1) * 4 : pngHeight - 1;
        } else if (mirrorY) {
            rowSkip = pngHeight * pngWidth + 1;
            step = -pngHeight;
            dst += USE_ALPHA ? pngHeight * (pngWidth - 1) * 4 : pngHeight * (pngWidth - 1);
        }
        for (int y = 0; y < pngHeight; y++) {
            for (int x = 0; x < pngWidth; x++) {
                toArray[dst] = tempArray[src];
                if (USE_ALPHA) {
                    toArray[dst + 1] = tempArray[src + 1];
                    toArray[dst + 2] = tempArray[src + 2];
                    toArray[dst + 3] = tempArray[src + 3];
                    dst += step * 4;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += USE_ALPHA ? rowSkip * 4 : rowSkip;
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
            toArray[n + pixelOffset] = tempArray[n];
            n++;
        }
    }

    /**
     * Index in images of the image with the given transform, or of the last
     * variant when that transform is not there.
     */
    private static int findImage(int imageId, int transform) {
        int index = offsetTable[503 + imageId];
        if (transform != 0) {
            int current;
            do {
                if ((current = refImagesList[index]) == 15) {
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
        int index = offsetTable[495 + group];
        loadPalettes();
        if (images[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < offsetTable[495 + (group + 1)]; index = readImage(index)) {
                loadingProgress(2, index);
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    private static void unloadImageGroup(int group) {
        for (int index = offsetTable[495 + group]; index < offsetTable[495 + (group + 1)]; index++) {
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
            readFully(start = 17431 - size - 1, size, toArray);
            transposed = false;
            backupPixels(start, size);
            encodePng(start);
            images[index] = createImage(toArray, 0, pngLength);
            int count;
            if ((count = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[count];
                for (int n = 0; n < count; n++) {
                    transforms[n] = resourceStream.readByte();
                }
                for (int n = 0; n < count; n++) {
                    applyTransform(transforms[n]);
                    images[index + 1] = createImage(toArray, 0, pngLength);
                    refImagesList[index] = transforms[n];
                    index++;
                }
                refImagesList[index] = 15;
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
        if(!flag1)
            initSound();
        int j = (i * 100 >> 6) * 256 >> 8;
        if(j > 100)
            j = 100;
        else
        if(j < 0)
            j = 0;
        volume = j;
        for(int k = 0; k < 10; k++)
            if(OBJ_DATA_PTR[k] instanceof Player)
                try
                {
                    ((VolumeControl)((Player)OBJ_DATA_PTR[k]).getControl("VolumeControl")).setLevel(volume);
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
        fileData = new byte[3];
        OBJ_DATA_PTR = new Object[10];
        for(int i = 0; i < 3; i++)
            fileData[i] = 0;

        flag1 = true;
    }

    private static void loadSounds()
    {
        if(!flag1)
            initSound();
        for(int i = 0; i < 3; i++)
            if(fileData[i] == 1)
            {
                short word0 = offsetTable[1293 + i];
                short word1 = offsetTable[1290 + i];
                openResource("s", table2[4 + word0]);
                System.gc();
                for(int k = word0; k < word0 + word1; k++)
                {
                    loadingProgress(3, k);
                    byte byte0 = byteData2[1346 + k];
                    int l = table2[24 + k];
                    short word2 = offsetTable[1296 + k];
                    try
                    {
                        byte abyte0[] = new byte[l];
                        readFully(0, l, abyte0);
                        try
                        {
                            if(byte0 == 0)
                                OBJ_DATA_PTR[word2] = null;
                            else
                            if(byte0 != 3)
                            {
                                OBJ_DATA_PTR[word2] = abyte0;
                            } else
                            {
                                OBJ_DATA_PTR[word2] = Manager.createPlayer(new ByteArrayInputStream(abyte0), getMimeType(byte0));
                                ((Player)OBJ_DATA_PTR[word2]).prefetch();
                                try
                                {
                                    ((VolumeControl)((Player)OBJ_DATA_PTR[word2]).getControl("VolumeControl")).setLevel(volume);
                                }
                                catch(Exception exception) { }
                            }
                        }
                        catch(Exception exception1) { }
                    }
                    catch(Exception exception2) { }
                }

                fileData[i] = 2;
            }

    }

    private static void requestSoundBank(int i)
    {
        if(!flag1)
            initSound();
        if(fileData[i] > 0)
            return;
        fileData[i] = 1;
        if(byteData1[0] != 0)
            loadSounds();
    }

    private static void releaseSoundBank(int i)
    {
        if(!flag1)
            return;
        stopSoundBank(i);
        if(fileData[i] == 2)
        {
            short word0 = offsetTable[1293 + i];
            short word1 = offsetTable[1290 + i];
            for(int j = word0; j < word0 + word1; j++)
            {
                byte byte0;
                if((byte0 = byteData2[1346 + j]) != 1 && byte0 != 4 && byte0 != 3 && byte0 != 9 && byte0 != 16 && byte0 != 15)
                    continue;
                short word2 = offsetTable[1296 + j];
                try
                {
                    if(OBJ_DATA_PTR[word2] instanceof Player)
                        ((Player)OBJ_DATA_PTR[word2]).close();
                    OBJ_DATA_PTR[word2] = null;
                }
                catch(Exception exception) { }
            }

        }
        fileData[i] = 0;
    }

    private static void playSound(int i, int j, int k)
    {
        byte byte0 = byteData2[1346 + i];
        if(byteData1[0] == 0 || byte0 == 0)
            return;
        // a lower-priority sound does not interrupt one that is still playing
        if(byte0 != 3 && j < bitsReadFloat && tick < bitPos)
            return;
        if(byte0 != 3)
        {
            bitPos = k == 0 ? Integer.MAX_VALUE : tick + table2[14 + i] * k;
            bitsReadFloat = j;
        }
        short word0 = offsetTable[1296 + i];
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
            try
            {
                if(OBJ_DATA_PTR[word0] instanceof Player)
                {
                    if(k != 1)
                        try
                        {
                            ((Player)OBJ_DATA_PTR[word0]).setLoopCount(k == 0 ? -1 : k);
                        }
                        catch(Exception exception) { }
                    ((Player)OBJ_DATA_PTR[word0]).setMediaTime(0L);
                    ((Player)OBJ_DATA_PTR[word0]).start();
                } else
                {
                    if(player != null)
                        player.close();
                    player = Manager.createPlayer(new ByteArrayInputStream((byte[])OBJ_DATA_PTR[word0]), getMimeType(byte0));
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
        short word0 = offsetTable[1296 + i];
        byte byte0 = byteData2[1346 + i];
        if(byteData1[0] == 0)
            return;
        if(byte0 == 1 || byte0 == 4 || byte0 == 3 || byte0 == 9 || byte0 == 16 || byte0 == 15)
        {
            if(byte0 != 3)
                bitPos = 0x80000001;
            try
            {
                if(OBJ_DATA_PTR[word0] instanceof Player)
                    ((Player)OBJ_DATA_PTR[word0]).stop();
                else
                if(player != null)
                    player.close();
            }
            catch(Exception exception) { }
        }
    }

    private static void stopSoundBank(int i)
    {
        if(fileData[i] == 2)
        {
            short word0 = offsetTable[1293 + i];
            short word1 = offsetTable[1290 + i];
            for(int j = word0; j < word0 + word1; j++)
                stopSound(j);

        }
    }

    private static void pauseSound()
    {
        if(!flag1)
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
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(colFg | 0xff000000);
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
            return charWidth(i & 0xffff7fff, s);
        if((i & 0x7f) >= 3)
            return measureText2(i & 0x7f, s);
        Font font = fontFor(i);
        return font.stringWidth(s);
    }

    private static Font fontFor(int i)
    {
        switch(i & 0x7f)
        {
        case 0: // '\0'
            return txtBigFnt1;

        case 1: // '\001'
            return txtBigFnt0;

        case 2: // '\002'
            return txtBigFnt4;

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
        if(graphics0 == graphics && fontSize == buff1 && fontStyle == j)
            return;
        graphics0 = graphics;
        fontSize = buff1;
        fontStyle = j;
        graphics.setFont(fontFor(j));
    }

    private static int getFontHeight(int i)
    {
        if((i & 0x8000) != 0)
            return fontSize(i & 0xffff7fff);
        int j = i & 0x7f;
        if(j >= 3)
            return byteData2[1344 + (j - 3)];
        switch(j)
        {
        case 0: // '\0'
            return txtBigFnt1.getHeight();

        case 1: // '\001'
            return txtBigFnt0.getHeight();

        case 2: // '\002'
            return txtBigFnt4.getHeight();

        case 16: // '\020'
            return fontPlain.getHeight();
        }
        return -1;
    }

    private static void setClip(int i, int j, int k, int l)
    {
        clipWidth0 = i;
        clipHeight0 = j;
        txtYSpace2 = k;
        txtYSpace = l;
        applyClip();
    }

    private static void applyClip()
    {
        canvasGraphics.setClip(clipWidth0, clipHeight0, txtYSpace2, txtYSpace);
    }

    private static void initTiming()
    {
        buff6 = (int)System.currentTimeMillis();
        tick = 0;
        buff2 = 0;
        buff3 = 0;
        resetTiming();
    }

    private static void resetTiming()
    {
        buff1 = 0;
        buff4 = 0;
        etime0 = 0;
        etimeBak = 0;
        flag2 = false;
        tick = (int)System.currentTimeMillis() - buff6;
        for(int i = 0; i < 4; i++)
            table1[i] = 0;

        flag13 = true;
        etime1 = 0;
    }

    private static void updateTimers()
    {
        buff1++;
        buff3 = tick;
        buff2 = (int)System.currentTimeMillis() - buff6;
        int i = buff2 - buff3;
        for(int j = 0; j < 3; j++)
            table1[j] = table1[j + 1];

        table1[3] = buff2;
        if(buff4 < 4)
            buff4++;
        if(buff4 > 1)
            buff5 = (buff2 - table1[4 - buff4]) / (buff4 - 1);
        else
            buff5 = 0;
        etime0 = tick;
        // advance by the average frame time, then pull a quarter of the way towards real time
        tick += buff5;
        tick += buff2 - tick >> 2;
        etime0 = tick - etime0;
        if(i < -1000 || i > 1000)
            etime0 = 10;
        if(etime0 < 0)
            etime0 = 0;
        if(flag9 && !flag2)
            etimeBak += etime0;
        if(tick - etime1 > 300)
        {
            flag13 = !flag13;
            etime1 = tick;
        }
    }

    private static void loadOptions()
    {
        byteData1 = readRecord("ropt");
        if(byteData1 == null || byteData1.length != 94)
        {
            byteData1 = new byte[94];
            for(int i = 0; i < 94; i++)
                byteData1[i] = 0;

            byteData1[0] = 1;
            byteData1[1] = 1;
            byteData1[2] = 0;
        }
        byteData1[0] = 0;
        byteState1 = byteData1[2];
        byteData1[2] = 0;
    }

    private static void saveOptions()
    {
        writeRecord("ropt", byteData1);
    }

    private static void loadResources()
    {
        try
        {
            openResource("i", 0L);
            byteData2 = new byte[1356];
            readFully(0, 1356, byteData2);
            offsetTable = new short[2176];
            for(int i = 0; i < 2176; i++)
                offsetTable[i] = resourceStream.readShort();

            table2 = new int[650];
            for(int j = 0; j < 650; j++)
                table2[j] = resourceStream.readInt();

            closeResource();
        }
        catch(IOException ioexception) { }
    }

    private static void paintScreen()
    {
        if(flag10)
        {
            if(flag4)
            {
                String s = texts[19];
                for(int i = 0; i < 1 + buff7 % 3; i++)
                    s = s + '.';

                buff7++;
                int j = measureText(0, texts[19] + "...");
                int k = j + (j >> 2);
                int l = txtBigFnt1.getHeight();
                int i1 = 160 - (l >> 1) - l;
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                canvasGraphics.fillRect((120 - (k >> 1)) - 1, i1 + 2, k, l << 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
                canvasGraphics.fillRect(120 - (k >> 1), i1, k, l << 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                canvasGraphics.drawRect(120 - (k >> 1), i1, k, l << 1);
                drawText(0, s, 120 - (measureText(0, texts[19] + "...") >> 1), 160, 36);
                flag4 = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if(!flag9)
        {
            drawMenu();
            return;
        }
        paintFrame();
    }

    private static void loadingProgress(int i, int j)
    {
        if(!flag3)
            return;
        updateTimers();
        pollTimer();
    }

    private static void showLoading()
    {
        flag4 = true;
        waitForFrame();
    }

    public final void hideNotify()
    {
        if(flag16 && !flag17)
            instance0.keyPressed(offsetTable[17] - 50);
        pauseSound();
        if(flag9)
            resetMenuStateForced();
        flag11 = true;
    }

    public final void showNotify()
    {
        resetKeyQueue();
        flag12 = true;
        if(flag16 && !flag17)
            instance0.keyPressed(offsetTable[17] - 50);
        flag11 = false;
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
            DataInputStream datainputstream = new DataInputStream(instance0.getClass().getResourceAsStream("/b/" + s));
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
        openResource("b" + offsetTable[1306 + i], table2[34 + i]);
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
        if(byteData1[1] == 0)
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
        for(int j = offsetTable[490 + i]; j < offsetTable[490 + (i + 1)]; j++)
            texts[j] = null;

    }

    private static void loadStrings(int i)
    {
        if(texts[offsetTable[490 + i]] != null)
            return;
        try
        {
            openResource("l", table2[i]);
            for(int j = offsetTable[490 + i]; j < offsetTable[490 + (i + 1)]; j++)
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
		buff9 = (int) System.currentTimeMillis();

		synchronized (lock) {
			lock.notifyAll();
		}

		if (keyCode + 50 >= 'o' | keyCode < -50) {
			return;
		}

		flag5 = true;
		synchronized (lock) {
			if (buff8 >= 19) {
				resetKeyQueue();
			}

			keyCode += 50;
			table3[buff8] = keyCode;
			flagArr1[buff8] = true;
			++buff8;
		}
	}

	private static void resetKeyQueue() {
		synchronized (lock) {
			buff8 = 0;

			for (int index = 0; index < 111; ++index) {
				flagsLevel[index] = false;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 111 | keyCode < -50) {
			return;
		}

		flag5 = true;
		synchronized (lock) {
			if (buff8 >= 19) {
				resetKeyQueue();
			}

			keyCode += 50;
			table3[buff8] = keyCode;
			flagArr1[buff8] = false;
			++buff8;
		}
	}

	// The queue is read and emptied under the lock that keyPressed and keyReleased fill it under.
	private static void processKeyQueue() {
		for (int index = 0; ; ++index) {
			synchronized (lock) {
				if (index >= buff8) {
					buff8 = 0;
					return;
				}
			}
			int key = table3[index];
			if (flagArr1[index]) {
				flagsLevel[key] = true;
				if (!flag9) {
					handleKeyAction(key);
				} else {
					clearLevelFlag(key);
				}
			} else if (flagsLevel[key]) {
				flagsLevel[key] = false;
			}
		}
	}

	// Values of 65536 and above refer to a list in dataShorts: count in the high half, offset in the low half
	private static boolean isKeyHeld(int keySpec) {
		int index;
		if (keySpec >= 65536) {
			for (index = 0; index < keySpec >> 16; ++index) {
				short key;
				if ((key = offsetTable[(keySpec & 0xFFFF) + index]) < 111 && flagsLevel[key]) {
					return true;
				}
			}

			return false;
		}

		if (keySpec < 111) {
			return flagsLevel[keySpec];
		}

		return false;
	}

	private static boolean keyMatches(int key, int keySpec) {
		if (keySpec < 65536) {
			return key == keySpec;
		}

		for (int index = 0; index < keySpec >> 16; ++index) {
			if (offsetTable[(keySpec & '\uffff') + index] == key) {
				return true;
			}
		}

		return false;
	}

	private void requestFrame() {
		if (img_buff1 == null || gImgBuff == null) {
			img_buff1 = Image.createImage(240, 320);
			gImgBuff = img_buff1.getGraphics();
		}

		flag7 = false;
		flag6 = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics screen) {
		fontStyle = -1;
		if (!flag6) {
			return;
		}

		flag6 = false;
		DirectUtils.getDirectGraphics(gImgBuff);
		canvasGraphics = gImgBuff;

		paintScreen();
		screen.drawImage(img_buff1, 0, 0, 20);
		flag7 = true;
	}

	private static void waitForFrame() {
		if (!flag7) {
			return;
		}

		flag12 = false;
		flag10 = true;
		instance0.requestFrame();

		do {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		} while (!flag7);

		flag10 = false;
	}

	private static boolean openPlatformUrl(String url) {
		try {
			if (midlet0.platformRequest(url)) {
				exitMidlet();
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void initOnce() {
		if (flag3) {
			return;
		}
		initTiming();
		loadOptions();
		requestSoundBank(0);

		initMenuDefaults();

		resetAnchorsA();

		loadStrings(0);
		flag3 = true;

		loadImageGroup(0);
	}

	public final void run() {
		flag3 = false;
		flag7 = true;
		loadResources();
		initOnce();

		flag8 = false;
		flag9 = false;
		flag10 = false;
		flag12 = false;
		flag4 = false;
		flag11 = false;
		refreshMenu();
		resetKeyQueue();

		mainLoop:
		while (thread != null) {
			flag14 = false;

			while (true) {
				while (!flag11) {
					updateTimers();
					processKeyQueue();
					if (thread == null) {
						return;
					}

					if (flag9) {
						if (!hasPendingText()) {
							if (thread == null) {
								return;
							}

							disposeGame();
							resetTiming();
							flag8 = false;
							flag9 = false;
							flag12 = false;
							refreshMenu();
							resetKeyQueue();
						}
					} else if (!updateMenuCursor()) {
						if (thread == null) {
							return;
						}

						flag12 = false;
						flag9 = true;
						if (!flag8) {
							prepareMenuBuffers();
							resetTiming();
							flag8 = true;
							initGame2();
						} else if (text3 != null) {
							wrapText(buff29, buff34, text3, buff35, buff36, false,
									flag20);
						}

						resetKeyQueue();
					}

					if (thread == null) {
						return;
					}

					if (flag12) {
						instance0.requestFrame();

						do {
							flag5 = false;

							try {
								Thread.sleep(10L);
							} catch (Exception e) {
							}
						} while (!flag7 || flag5);

						flag12 = false;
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
					if (!flag9 & flag14 & buff9 + 10000 < (int) System.currentTimeMillis()) {
						synchronized (lock) {
							try {
								lock.wait(10000L);
							} catch (Exception e) {
								buff9 = (int) System.currentTimeMillis();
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
		pauseSound();
		saveOptions();
	}

	private static void exitMidlet() {
		midlet0.shutdown();
	}

	private static void resetMenuState(boolean clearFirst) {
		if (clearFirst) {
			pauseSound();
		}

		flag9 = false;
		refreshMenu();
	}

	private static void resetMenuStateForced() {
		resetMenuState(true);
	}

	private static void initMenuDefaults() {
		flag16 = true;
		buff17 = -1;
		flag18 = false;
		flag19 = false;
		buff15 = -1;
		buff18 = -1;
		buff21 = -1;
		flag17 = false;
	}

	private static void refreshMenu() {
		if (flag16) {
			loadImageGroup(1);
			loadStrings(1);
			byteData1[0] = 0;
			checkDialogReady(7);
			return;
		}

		flag15 = false;
		clearMenuSelection();
		if (flag8) {
			if (buff18 != -1) {
				pushMenu(buff18);
				buff18 = -1;
			} else {
				pushMenu(2);
			}

			pauseSound();
		} else {
			loadImageGroup(2);
			loadStrings(2);
			requestSoundBank(1);
			if (!flag19) {
				showDefaultDialog();
				if (!flag19) {
					initOptions();
					flag19 = true;
				}
			}

			pushMenu(0);
			if (buff17 != -1) {
				pushMenu(buff17);
				buff17 = -1;
			}
		}

	}

	private static void prepareMenuBuffers() {
		unloadImageGroup(2);
		clearStrings(2);
		releaseSoundBank(1);
		text1 = null;
	}

	private static boolean updateMenuCursor() {
		int rowHeight;
		if (flag16) {
			if (!flag17) {
				if (!flag18) {
					initAnchors();
					flag18 = true;
				}

				updateAnchors();
			}

			flag12 = true;
			return true;
		}

		if (flag15) {
			return false;
		}

		while (buff16 > buff12) {
			--buff16;
		}

		while (buff16 + buff20 <= buff12) {
			++buff16;
		}

		if (buff14 == 0 || buff14 == 5) {
			rowHeight = getFontHeight(40963);
			if (buff14 == 5) {
				rowHeight = getRowHeight();
			}

			buff21 = 4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3)) + (buff12 - buff16) * rowHeight;

		} else {
			buff21 = -1;
		}

		if (flag17) {
			buff21 = -1;
		}

		flag12 = true;
		return true;
	}

	private static boolean checkDialogReady(int item) {
		short needsConfirm = offsetTable[item * 4 + 1586];
		if (flag17 || needsConfirm != 1) {
			return true;
		}

		flag17 = true;
		buff10 = item;
		text1 = replaceArgPlaceholder(texts[4], texts[offsetTable[item * 4 + 1588]], 1);

		paginate(40963, text1, 226, 319 - getFontHeight(0) - (4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3))),
				false);

		buff22 = 0;
		return false;
	}

	private static void activateMenuItem(int item, int action) {
		short type = offsetTable[item * 4 + 1585];
		short target = offsetTable[item * 4 + 1586];
		if (!acceptAction(item, action)) {
			return;
		}

		if (type == 1 && action == 1) {
			pushMenu(target);
		}

		if (type == 4 && action == 1) {
			byteData1[target] = (byte) (1 - byteData1[target]);
			saveOptions();

			if (target == 0) {
				pauseSound();
			}

			if (target == 1 && byteData1[1] != 0) {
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

			if (target == 0 && byteData1[target] == 0) {
				pauseSound();
			}

			saveOptions();
		}

		if (type == 2 && action == 1 && checkDialogReady(item)) {
			handleSpecialAction(item);
		}

		if (type == 3 && action == 1 && checkDialogReady(item)) {
			handleCommand(item);
		}

	}

	private static void handleSpecialAction(int item) {
		if (item == 9) {
			flag15 = true;
		}

		if (item == 5) {
			exitMidlet();
		}

		if (item == 11) {
			popMenu();
		}

		if (item == 12) {
			activateMenuItem(buff10, 1);
			flag17 = false;
		}

		if (item == 13) {
			flag17 = false;
		}

		if (item == 7) {
			byteData1[2] = byteState1;
			if (byteData1[2] == 0) {
				byteData1[2] = 64;
			}

			byteData1[0] = 1;
			setVolume(byteData1[2]);
			loadSounds();
		}

	}

	private static void handleKeyAction(int key) {
		if (flag15) {
			return;
		}
		if (flag17) {
			if (keyMatches(key, 196625)) {
				activateMenuItem(12, 1);
			}

			if (keyMatches(key, 43)) {
				activateMenuItem(13, 1);
			}

			if (keyMatches(key, 131085)) {
				--buff22;
				if (buff22 < 0) {
					buff22 = 0;
				}
			}

			if (keyMatches(key, 131087)) {
				++buff22;
				if (buff22 >= buff32 - 1) {
					buff22 = buff32 - 1;
				}
			}

			return;
		}
		if (flag16) {
			if (flag18 && keyMatches(key, 262166)) {
				flag16 = false;
				unloadImageGroup(1);
				clearStrings(1);
				refreshMenu();
				resetKeyQueue();
			}

			return;
		}
		switch (buff14) {
			case 2: {
				handleKey(key, table4[buff11]);
				if (keyMatches(key, 131085) || keyMatches(key, 131087)) {
					flag13 = true;
					etime1 = tick;
				}
				return;
			}
			case 1: {
				if (handleListKey(key, table4[buff11])) {
					return;
				}
				if (keyMatches(key, 131087)) {
					buff45 = buff19;
					hasReleased(1);
					buff19 = buff45;
				}

				if (keyMatches(key, 131085)) {
					buff45 = buff19;
					hasReleased(3);
					buff19 = buff45;
				}

				if (buff19 > buff33) {
					buff19 = buff33;
				}

				if (buff19 < 0) {
					buff19 = 0;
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
					flag13 = true;
					etime1 = tick;
					buff12 += step;
					if (buff12 < 0) {
						buff12 = buff13 - 1;
					}

					if (buff12 >= buff13) {
						buff12 = 0;
					}
					if (offsetTable[table6[buff12] * 4 + 1587] == 0) {
						step = 0;
					}
				}

				int item = table6[buff12];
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
			if (buff11 == 0) {
				if (flag8) {
					activateMenuItem(9, 1);
				} else {
					activateMenuItem(5, 1);
				}
				return;
			}

			activateMenuItem(11, 1);
		}
	}

	private static void clearMenuSelection() {
		buff11 = -1;
	}

	private static void loadMenuLevel() {
		int menuId = table4[buff11];
		short base = offsetTable[menuId + 1562];
		buff14 = offsetTable[base + 1460];
		buff15 = offsetTable[base + 1460 + 1];
		buff13 = 0;
		buff16 = 0;
		int rowHeight = getFontHeight(40963);
		if (buff14 == 5) {
			rowHeight = getRowHeight();
		}

		buff20 = (319 - getFontHeight(0) - (4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3)))) / rowHeight;
		if (isMenuLocked(menuId)) {
			return;
		}

		if (buff14 == 5) {
			buff20 = (319 - getFontHeight(0) - (4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3)))) / getRowHeight();
		} else {
			buff20 = (319 - getFontHeight(0) - (4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3))))
					/ getFontHeight(40963);
		}
		String text;
		short entry;
		if (buff14 != 0 && buff14 != 5) {
			if (buff14 == 1) {
				text = "";
				short textType = offsetTable[base + 1460 + 2];
				entry = offsetTable[base + 1460 + 3];
				if (textType == 1) {
					text = texts[entry];
					if (menuId == 3) {
						text = new StringBuffer().append(text).append("\n\n").append(texts[65]).toString();
					}
				}

				paginate(40963, text, 226,
						319 - getFontHeight(0) - (4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3))), false);

				buff19 = 0;
				++buff13;
			} else if (buff14 == 2) {
				enterScreen(menuId);
			}
		} else {
			int firstEnabled = -1;

			for (int index = 3; index < offsetTable[base + 1460 + 2] + 3; ++index) {
				if ((entry = offsetTable[base + 1460 + index]) != -1
						&& offsetTable[entry * 4 + 1587] != 2) {
					table6[buff13] = entry;
					if (firstEnabled == -1 && offsetTable[entry * 4 + 1587] == 0) {
						firstEnabled = buff13;
					}

					++buff13;
				}
			}

			if (offsetTable[table6[buff12] * 4 + 1587] != 0 && firstEnabled > -1) {
				buff12 = firstEnabled;
			}
		}

		onStateChanged(menuId);
	}

	private static void pushMenu(int menuId) {
		if (buff11 >= 0) {
			table5[buff11] = buff12;
		}

		++buff11;
		table4[buff11] = menuId;
		buff12 = 0;
		loadMenuLevel();
	}

	private static void popMenu() {
		--buff11;
		buff12 = table5[buff11];
		loadMenuLevel();
	}

	private static int findMenuItemIndex(int menuId, int item) {
		short base = offsetTable[menuId + 1562];

		for (int index = 0; index < offsetTable[base + 1460 + 2]; ++index) {
			if (offsetTable[base + 1460 + 3 + index] == item) {
				return index;
			}
		}

		return -1;
	}

	private static void insertMenuItem(int menuId, int item, int position) {
		short base = offsetTable[menuId + 1562];

		for (int index = offsetTable[base + 1460 + 2] - 1; index > position; --index) {
			offsetTable[base + 1460 + index + 3] = offsetTable[base + 1460 + index + 2];
		}

		offsetTable[base + 1460 + position + 3] = (short) item;
	}

	private static void computeOffset(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		insertMenuItem(menuId, item, position);
	}

	private static void insertMenuItemAfter(int menuId, int item, int existingItem) {
		int position = findMenuItemIndex(menuId, existingItem);
		short base = offsetTable[menuId + 1562];
		int nextItem = offsetTable[base + 1460 + 4 + position];
		computeOffset(menuId, item, nextItem);
	}

	private static boolean handleListKey(int key, int menuId) {
		if (menuId == 5) {
			handleOptionKey(key, table4[buff11]);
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

	private static void handleOptionKey(int key, int menuId) {
		if (keyMatches(key, 131087)) {
			if (buff45 < buff24 - 1) {
				moveCursor(2);
			}

		} else if (keyMatches(key, 131085)) {
			if (buff45 > 0) {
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
		boolean opened = openPlatformUrl(midlet0.getAppProperty("X-Mrg-GMG-URL"));

		if (opened) {
			exitMidlet();
		}

	}

	private static void openUrlAction() {
		launchUrlAction();
	}

	private static void showDefaultDialog() {
		insertMenuItemAfter(0, 14, 4);
	}

	// Draws the up/down scroll arrows: a dark shadow first, then the coloured arrow one pixel offset
	private static void drawArrows(boolean up, boolean down) {
		if (flag4) {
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
    if (flag4)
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
    if (clipped == false || flag13)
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
    if (flag4)
      {
	return;
      }
    colFg = 0;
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
    colFg = 0;
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
    drawText(40963, texts[buff15], 120, 4, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawMenu()
  {
    setClip(0, 0, 240, 320);
    if (flag17)
      {
	drawMenuBackground();
	int y = 4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3));
	DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
	drawWrappedText(40963, 7, y, buff22 * buff30);
	boolean up = false;
	if (buff22 > 0)
	  {
	    up = true;
	  }
	boolean down = false;
	if (buff22 < buff32 - 1)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(2, 3);
	return;
      }
    if (flag16)
      {
	drawBonusRound();
	drawSoftkeys(62, -1);
	return;
      }
    flag14 = true;
    drawMenuBackground();
    int y = 4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3));
    int leftKey = -1;
    boolean up = false;
    boolean down = false;
    int rightKey;
    if (buff11 > 0)
      {
	rightKey = 6;
      }
    else
      if (flag8)
	{
	  rightKey = 9;
	}
      else
	{
	  rightKey = 8;
	}
    switch (buff14)
      {
      case 0:
	for (int item = buff16; item < buff13 && item - buff16 < buff20; item++)
	  {
	    // Each menu entry takes four shorts: type, parameter, disabled flag, label index.
	    int entry = table6[item] * 4;
	    short type = offsetTable[1585 + entry];
	    short param = offsetTable[1585 + (entry + 1)];
	    short disabled = offsetTable[1585 + (entry + 2)];
	    short labelId = offsetTable[1585 + (entry + 3)];
	    String label = texts[labelId];
	    int color = 16763904;
	    if (type == 4)
	      {
		String prefix = label + " : ";
		if (byteData1[param] == 1)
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
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), byteData1[2]);
		  }
		else
		  {
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), byteData1[param]);
		  }
	      }
	    if (disabled == 1)
	      {
		color = 6710886;
	      }
	    else
	      if (item == buff12)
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
			    if (byteData1[2] != 0)
			      {
				on = 1;
			      }
			    leftKey = on + 10;
			  }
			else
			  {
			    int on = 0;
			    if (byteData1[param] != 0)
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
	    colFg = 0;
	    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(color | 0xFF000000);
	    drawText(item == buff12 ? 40964 : 40963, label, textX, y, Graphics.TOP | Graphics.HCENTER);
	    if ((type == 5 || type == 6) && item == buff12)
	      {
		int textW = measureText(40963,
					texts[offsetTable[1585 + ((entry >> 2) * 4 + 3)]]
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
	if (buff16 > 0)
	  {
	    up = true;
	  }
	if (buff16 < buff13 - buff20)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(leftKey, rightKey);
	return;
      case 1:
	DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-13312);
	drawWrappedText(40963, 7, 4 + (buff14 != 1 ? 84 : 8 + getFontHeight(3)), buff19);
	if (buff19 > 0)
	  {
	    up = true;
	  }
	if (buff19 < buff33)
	  {
	    down = true;
	  }
	drawArrows(up, down);
	drawSoftkeys(-1, rightKey);
	return;
      case 2:
	drawScreen(table4[buff11]);
	break;
      case 5:
	for (int item = buff16; item < buff13 && item - buff16 < buff20; item++)
	  {
	    int entry = table6[item] * 4;
	    short type = offsetTable[1585 + entry];
	    short disabled = offsetTable[1585 + (entry + 2)];
	    if (disabled != 1 && item == buff12)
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
	    drawCardSlot(y, entry >> 2);
	    y += getRowHeight();
	  }
	if (buff16 > 0)
	  {
	    up = true;
	  }
	if (buff16 < buff13 - buff20)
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
	    if (byteData1[2] > 0)
	      {
		byteData1[2] = 0;
	      }
	    else
	      {
		byteData1[2] = 64;
	      }
	  }
	else
	  if (step > 0)
	    {
	      if ((byteData1[2] += 8) > 64)
		{
		  byteData1[2] = 0;
		}
	    }
	  else
	    if ((byteData1[2] -= 8) < 0)
	      {
		byteData1[2] = 64;
	      }
	if (byteData1[2] == 0)
	  {
	    byteData1[0] = 0;
	  }
	else
	  {
	    byteData1[0] = 1;
	    loadSounds();
	  }
	setVolume(byteData1[2]);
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
    if (flag21 == false)
      {
	return;
      }
    int color = canvasGraphics.getColor();
    int startFont = fontId;
    int offY = 0;
    short baseY = shortTable2[page];
    int i = 0;
    while (i < buff23)
      {
	if (shortTable1[i] < 0)
	  {
	    int param = -shortTable1[i] - 1;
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
		    textColor = getDefaultLevel();
		  }
		DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(textColor | 0xFF000000);
	      }
	    i += 1;
	  }
	else
	  {
	    offY = shortTable1[i + 3] - baseY;
	    if (offY >= 0 && offY <= buff26 - shortTable1[i + 5])
	      {
		int drawY = offY + y;
		int drawX = x + shortTable1[i + 2];
		short start = shortTable1[i];
		short len = shortTable1[i + 1];
		drawText(fontId, text2.substring(start, start + len), drawX, drawY, Graphics.TOP | Graphics.LEFT);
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
    buff37 = x + lineH;
    buff38 = y + charH;
    buff39 = w - (lineH << 1);
    buff40 = h - (charH << 1);
    buff41 = buff37;
    buff42 = buff38;
    int textH = buff27;
    if (textH < buff40)
      {
	buff42 += (buff40) >> 1;
	buff42 -= (textH) >> 1;
      }
    if (justify != 0)
      {
	int spaceY;
	if (buff32 == 1)
	  {
	    spaceY = h - (charH << 1) - textH;
	    if ((justify & 4) != 0 && (justify & 8) != 0)
	      {
		buff38 += (spaceY) >> 1;
		buff40 -= spaceY;
	      }
	    else
	      if ((justify & 4) != 0)
		{
		  buff42 = buff38 + buff40 - textH;
		  buff38 = buff42;
		  buff40 = textH;
		}
	      else
		if ((justify & 8) != 0)
		  {
		    buff42 = buff38;
		    buff40 = textH;
		  }
	  }
	int spaceX = w - (lineH << 1) - buff43;
	if ((justify & 1) != 0 && (justify & 2) != 0)
	  {
	    buff37 += (spaceX) >> 1;
	    buff39 -= spaceX;
	  }
	else
	  if ((justify & 1) != 0)
	    {
	      buff37 += (spaceX) >> 1;
	      buff39 -= ((spaceX) >> 1);
	    }
	  else
	    if ((justify & 2) != 0)
	      {
		buff39 -= ((spaceX) >> 1);
	      }
      }
    buff37 -= lineH;
    buff38 -= charH;
    buff39 += (lineH << 1);
    buff40 += (charH << 1);
    buff44 = fontId;
    buff45 = 0;
  }

  private static boolean moveCursor(int dir)
  {
    if (dir == 2)
      {
	buff45++;
	if (buff45 > buff33)
	  {
	    buff45 = buff33;
	    return (false);
	  }
      }
    else
      if (dir == 4)
	{
	  buff45--;
	  if (buff45 < 0)
	    {
	      buff45 = 0;
	      return (false);
	    }
	}
    return (true);
  }

  private static boolean hasReleased(int direction)
  {
    if (direction == 1)
      {
	for (int i = buff45 + 1; i < buff25; i++)
	  {
	    if ((shortTable2[i] - shortTable2[buff45]) > buff26)
	      {
		i--;
		if (buff45 != i)
		  {
		    buff45 = i;
		  }
		else
		  {
		    ++buff45;
		  }
		return (true);
	      }
	  }
      }
    if (direction != 3)
      {
	return (false);
      }
    if (buff45 == 0)
      {
	return (false);
      }
    int k = buff45;
    while (true)
      {
	if (buff45 <= 0)
	  {
	    buff45 = 0;
	    return (true);
	  }
	--buff45;
	if ((shortTable2[k] - shortTable2[buff45]) > buff26)
	  {
	    ++buff45;
	    if (k == buff45)
	      {
		--buff45;
	      }
	    return (true);
	  }
      }
  }

  private static int getCharWidth(int fontValue, char c)
  {
    for (int i = 0; i < (offsetTable[39 + (fontValue + 1 - 3)]) - (offsetTable[39 + (fontValue - 3)]); i++)
      {
	if (offsetTable[42 + ((offsetTable[39 + (fontValue - 3)]) + i)] == c)
	  {
	    return (i);
	  }
      }
    return (0);
  }

  private static int measureText2(int fontId, String string)
  {
    int width = 0;
    for (int i = 0; i < string.length(); i++)
      {
	int c = getCharWidth(fontId, string.charAt(i));
	width += byteData2[offsetTable[30 + (fontId - 3)] + c];
      }
    return (width);
  }

  private static void paginate(int fontId, String text, int maxW, int lines, boolean permanent)
  {
    wrapText(-1, fontId, text, maxW - 2, lines, permanent, true);
    buff30 = (lines / getFontHeight(fontId));
    if (buff30 < 1)
      {
	buff30 = 1;
      }
    buff31 = buff25;
    buff32 = 1;
    for (int i = 1; i < buff25; i++)
      {
	if ((shortTable2[i] - shortTable2[buff45]) >= buff26)
	  {
	    buff45 = i - 1;
	    buff32++;
	  }
      }
    buff33 = (buff24 - 1);
  }

  // Lays the text out into layoutData. Each word takes six shorts (start, length, x, y, width,
  // height); a negative entry switches the font or, offset by 16383, the text colour.
  private static void wrapText(int pageIndex, int fontId, String text, int w, int maxHeight, boolean useCache, boolean stretch)
  {
    buff45 = 0;
    buff25 = 0;
    int startTime = (int) System.currentTimeMillis();
    flag21 = false;
    if (useCache)
      {
	buff29 = pageIndex;
      }
    if (useCache)
      {
	buff34 = fontId;
      }
    if (useCache)
      {
	buff35 = w;
      }
    if (useCache)
      {
	buff36 = maxHeight;
      }
    if (useCache)
      {
	text3 = text;
      }
    if (useCache)
      {
	flag20 = stretch;
      }
    buff28 = pageIndex;
    text2 = text;
    buff26 = maxHeight;
    buff23 = 0;
    buff24 = 0;
    buff43 = 0;
    int idx = 0;
    int nextWord = 0;
    int lineY = 0;
    int hLine = getFontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int hPage = 0;
    int alignment = stretch ? 2 : 0;
    shortTable2[0] = 0;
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
	if ((flag8 == false || flag9 == false) && ((int) (System.currentTimeMillis() - startTime) > 250))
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
		  shortTable1[idx++] = (short) (-(e + 1 + 16383));
		}
	      else
		{
		  shortTable1[idx++] = (short) (-(e + 1));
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
		shortTable1[idx++] = (short) startWord;
		shortTable1[idx++] = (short) (nextWord - startWord);
		shortTable1[idx++] = (short) previousLineX;
		shortTable1[idx++] = (short) lineY;
		shortTable1[idx++] = (short) lineWidth;
		shortTable1[idx++] = (short) hLine;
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
	    if (buff43 < lineX)
	      {
		buff43 = lineX;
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
		    if (shortTable1[segmentStart] >= 0)
		      {
			shortTable1[segmentStart + 2] = (short) (shortTable1[segmentStart + 2] + shift);
			segmentStart += 6;
			continue;
		      }
		    segmentStart++;
		  }
		if (alignment == 1)
		  {
		    buff43 = availableW;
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
		if (shortTable1[lineStart] >= 0)
		  {
		    shortTable1[lineStart + 3] = (short) (shortTable1[lineStart + 3] + ((hPage - shortTable1[lineStart + 5]) / 2));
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
	    shortTable2[v] = (short) lineY;
	    v++;
	  }
      }
    buff27 = lineY;
    buff23 = idx;
    buff25 = v;
    while (v > 1)
      {
	--v;
	if ((shortTable2[buff25 - 1] - shortTable2[v - 1]) > maxHeight)
	  {
	    v += 1;
	    break;
	  }
      }
    buff24 = v;
    flag21 = true;
    flag4 = false;
  }

    private static void drawString(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int idx = getCharWidth(font, text.charAt(i));
            short id = offsetTable[1728 + offsetTable[1725 + (font - 3)] + idx];
            if (id > 0) {
                drawCell(id - 1,
                        x + byteData2[448 + offsetTable[33 + (font - 3)] + idx],
                        y + byteData2[896 + offsetTable[36 + (font - 3)] + idx],
                        20, 0);
            }
            x += byteData2[offsetTable[30 + (font - 3)] + idx];
        }
    }

    private static void initSinTables() {
        if (table7 != null) {
            return;
        }
        table7 = new int[360];
        table8 = new int[360];
        long prev = 1073741824L;
        long curr = 1073578287L;
        table8[0] = (int) (prev >> 14);
        table8[1] = (int) (curr >> 14);
        for (int i = 2; i < 90; i++) {
            long next = ((curr * 2147156574L >> 30) - prev);
            table8[i] = (int) (next >> 14);
            prev = curr;
            curr = next;
        }
        table8[0 + 90] = 0;
        for (int i = 89; i > 0; i--) {
            table8[i + 90] = -table8[90 - i];
        }
        table8[0 + 180] = -65536;
        for (int i = 179; i > 0; i--) {
            table8[i + 180] = table8[180 - i];
        }
        for (int i = 359; i >= 0; i--) {
            table7[i] = table8[((i + 270) % 360)];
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
    private static void handleFlagChange(int offset) {
        for (int i = 4; i < shortTable3.length; i += 4) {
            if ((shortTable3[i] >= 0)) {
                shortTable3[i] = (short) ((shortTable3[i] + offset));
            }
        }
        shortTable3[188] = (short) 467;
        shortTable3[192] = (short) 468;
    }

    private static void setMode(int next) {
        if (buff48 != next) {
            switch (buff48) {
                case 3:
                    handleFlagChange((-modeCost(buff48)));
                    unloadImageGroup(5);
                    break;
                case 2:
                    handleFlagChange((-modeCost(buff48)));
                    unloadImageGroup(4);
                    break;
                case 1:
                    handleFlagChange((-modeCost(buff48)));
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
            handleFlagChange(modeCost(next));
            buff48 = next;
        }
    }

    private static void updateCooldowns() {
        for (int i = 0; i < 32; i++) {
            table9[i] = buff157 - table10[i];
        }
    }

    private static void loadLevel(int index) {
        int level = index;
        if (index == -1) {
            level = table22[buff180 * 108 + buff181 * 18];
        }
        if (level == buff58) {
            for (int i = 0; i < shortTable4.length; i++) {
                if ((shortTable4[i] & 0x4000) != 0) {
                    shortTable4[i] &= 32768;
                }
            }
        } else {
            if (buff58 != -1) {
                shortTable4 = null;
            }
            buff58 = level;
            shortTable4 = readShorts(table2[188 + buff58 * 3], table2[188 + buff58 * 3 + 1], table2[188 + buff58 * 3 + 2], (short[]) null);
        }
        int length = shortTable4.length;
        buff46 = shortTable4[length - 2];
        buff47 = shortTable4[length - 1];
        buff49 = (240 - buff46 * 22) / 2;
        if (buff49 < 0) {
            buff49 = 0;
        }
        buff50 = (319 - getFontHeight(0) - buff47 * 22) / 2;
        if (buff50 < 0) {
            buff50 = 0;
        }
        buff51 = buff50;
        buff52 = buff50 + buff47 * 22;
        buff53 = buff49;
        buff54 = buff49 + buff46 * 22;
        buff55 = 320 - buff51;
        buff56 = buff52 - buff51;
        buff57 = 240 - buff54;
        if (index == -1) {
            int theme = 1;
            if (buff180 != 0) {
                int step = 0;
                if (buff180 == 1) {
                    step = 1;
                }
                theme = step + 2;
            }
            setMode(theme);
        }
        table9 = new int[32];
        table10 = new int[32];
        int j = buff46 * buff47;
        for (int i = 0; i < 32 && j < shortTable4.length - 2; i++) {
            if (shortTable4[j] == i) {
                table10[i] = shortTable4[++j];
                j++;
            } else {
                table10[i] = 0;
            }
            table9[i] = buff157 - table10[i];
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
        table9 = null;
        table10 = null;
    }

    private static int clampIndex(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x >= buff46) {
            x = buff46 - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= buff47) {
            y = buff47 - 1;
        }
        return x + y * buff46;
    }

    private static int getTileIndex(int tile) {
        int base = (tile & 255) << 2;
        int frames;
        if ((frames = shortTable3[base + 1] & 255) > 1) {
            int group = (tile & (31 << 8)) >> 8;
            int time = buff157;
            int frame = 0;
            if (group != 0) {
                int elapsed;
                if ((elapsed = time - table9[group]) <= table10[group]) {
                    if ((frame = 1 + elapsed / shortTable3[base + 2]) >= frames) {
                        frame = frames - 1;
                    }
                }
            } else {
                frame = time / shortTable3[base + 2];
            }
            return shortTable3[base] + frame % frames;
        }
        return shortTable3[base];
    }

    private static void drawMapTiles(int camX, int camY) {
        int offsetX = camX - ((240 - buff49) / 2 - 11);
        int startX = -(offsetX % 22) + buff49;
        int startCol = offsetX / 22;
        int offsetY = camY - ((320 - buff50) / 2 - 11);
        int startY = -(offsetY % 22) + buff50;
        int rowStart = offsetY / 22 * buff46;
        int cellCount = buff46 * buff47;
        int rowEnd = rowStart + buff46;
        int markTile = getTileIndex(45);
        int lastIndex = -1;
        int lastTile = -1;
        for (int i = startY; i < 320; i += 22) {
            int j = startCol + rowStart;
            for (int i2 = startX; i2 < 240; i2 += 22) {
                int k;
                short cell;
                if ((cell = shortTable4[j]) != 0) {
                    if ((cell & ('\u8000')) != 0) {
                        drawCell(markTile, i2, i, 20, 0);
                    }
                    if ((cell & 0x4000) != 0) {
                        int index = cell & 8191;
                        if (table15[index * 10 + 3] == 256) {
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
            rowEnd += buff46;
            if ((rowStart += buff46) >= cellCount) {
                return;
            }
        }
    }

    private static void resetOrbits() {
        for (int i = 0; i < 5; i++) {
            table13[i * 18 + 6] = i * 234 % table13[i * 18 + 5];
            table13[i * 18 + 7] = 0;
            table13[i * 18 + 13] = i * 134 % table13[i * 18 + 12];
            table13[i * 18 + 14] = 0;
        }
        buff60 = (buff111 + 23040) % 92160;
        buff61 = 0;
        buff64 = 0;
        buff65 = 0;
        buff62 = (240 - buff49) / 2 + ((table11[0] * 22 / 16 >> 10) + buff49 - (buff75 >> 10));
        buff63 = (320 - buff50) / 2 + ((table11[1] * 22 / 16 >> 10) + buff50 - (buff76 >> 10));
        buff66 = 0;
        buff67 = -100;
        buff69 = 0;
        buff59 = 0;
        buff70 = 0;
    }

    private static void setPair(int a, int b) {
        buff62 = a;
        buff63 = b;
    }

    private static void updateAngle() {
        buff60 += buff61;
        buff61 = buff61 * 245 >> 8;

        int startAng;
        if ((startAng = buff60 >> 8) > 180) {
            startAng = -(360 - startAng);
        }
        buff61 -= startAng << 1;
        while (buff60 < 0) {
            buff60 += 92160;
        }
        while (buff60 >= 92160) {
            buff60 -= 92160;
        }
        while (buff60 < 0) {
            buff60 += 92160;
        }
        while (buff60 >= 92160) {
            buff60 -= 92160;
        }
    }

    private static void drawShip(boolean hidden) {
        if (!hidden) {
            int index = (buff60 >> 8) * 8 / 90, transform;
            transform = index >> 3 & 3;

            index = 14 + (index & 0x7);

            if (buff161 == 10 || buff161 == 11) {
                index = 13;
                transform = 0;
            }
            drawCell(index, buff62, buff63, 3, transform);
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
            int diff = (180 - (table13[base + 8] + heading) % 360);
            int push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            table13[base + 7] += push;
            diff = (180 - (table13[base + 15] + heading) % 360);
            push = (diff * diff * dist) / div + 1;
            if (diff < 0) {
                push = -push;
            }
            table13[base + 14] += push;
        }
    }

    private static void loadOrbitTables() {
        table13 = readInts(0, 568, 360, (int[]) null);
        for (int i = 0; i < 5; i++) {
            int base = i * 18;
            table13[base] = table13[base] * 22 / 16;
            table13[base + 1] = table13[base + 1] * 22 / 16;
        }
        table12 = readInts(0, 928, 256, (int[]) null);
        for (int i = 0; i < table12.length; i++) {
            table12[i] = table12[i] * 22 / 16;
        }
    }

    private static void releaseTables() {
        table12 = null;
        table13 = null;
    }

    private static void updateOrbits(int newBaseY, int newBaseX) {
        if (buff59 == 0) {
            pushOrbits(newBaseY, newBaseX, 2500);
            int oldY = (int) buff64;
            buff64 = newBaseY;
            newBaseY = oldY - (int) buff64;
            int oldX = (int) buff65;
            buff65 = newBaseX;
            newBaseX = oldX - (int) buff65;
            pushOrbits(-newBaseY, -newBaseX, 350);
        }
        updateAngle();

        if (++buff59 == 4) {
            buff59 = 0;
        }
        buff67 -= 1024;
        if (buff68 - buff67 > 65536) {
            buff67 = -10240;
        }
    }

    private static void drawScene(boolean flag) {
        int x = (240 - buff49) / 2 + (22 * table11[0] / 16 >> 10) + buff49 - (int) (buff75 >> 10), y;
        y = (320 - buff50) / 2 + (22 * table11[1] / 16 >> 10) + buff50 - (int) (buff76 >> 10);
        if (buff161 == 12) {
            for (int i = 0; i < 40 * buff113 / 0x4268; i++) {
                int phase, offsetX, offsetY, frame;
                phase = ((i & 1) == 0 ? 0 : 0x7FFFFFFF) + (((i & 1) == 0 ? 1 : -1) * (((hash(i * 13) >> 1) + (etimeBak * (0x80 + i * 7) >> 10)))) + (buff60 >> 8);
                offsetX = ((40 * table7[(phase) % 360] >> 17) * 170) >> 8;
                offsetY = ((40 * table7[(((phase + 90) % 360))] >> 17) * 170) >> 8;

                frame = ((frame = (etimeBak + i * 314) >> 8 & 3) == 1) ? 1 : ((frame == 2) ? 2 : ((frame == 3) ? 3 : 0));
                drawCell(12, x + offsetX, y + offsetY, 3, frame);
            }
        }

        if (flag) {
            setPair(x, y);
            drawShip(flag);
            return;
        }

        drawShip(flag);
        if ((table11[13] & 2) != 0 && buff89 != 0) {
            int blink, target = blink = 0, elapsed;
            if ((elapsed = etimeBak - buff70) <= 2000) {
                if ((elapsed / 200 & 1) == 0) {
                    blink = 3;
                }
            }
            if (table11[12] == buff88) {
                target = 1;
            }
            drawCell(blink + (target + 40), x, y - 40 - 13 + 11, 3, 0);
        }
    }

    private static void drawBackground() {
        drawBox(table11[0], table11[1], -table7[(buff111 >> 8) % 360] >> 6, -table8[(buff111 >> 8) % 360] >> 6);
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
    private static final int OP_IF_GE = -13;
    private static final int OP_IF_LT = -14;


    private static void setTripleC(int a, int b, int c) {
        if (buff180 == 0 && buff181 == 0) {
            return;
        }
        buff69 = a;
        buff66 = b;
        buff67 = c;
        buff68 = c;
    }

    private static void markCameraReady() {
        if (flag22) {
            return;
        }
        flag22 = true;
        buff74 = 0;
    }

    // Scene 12 scatters particles around (x, y); scenes 10 and 11 draw an arc from (x, y)
    // towards a point at the given angle.
    private static void drawParticles(int x, int y, int angle, int scale) {
        y--;
        if (buff161 == 12 && !flag33) {
            int count = 24 - (buff159 >> 6);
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
                int dirCos = (table7[modAngle] * 22 / 16);
                int dirSin = (table8[modAngle] * 22 / 16);
                int ox = (((dirCos >> 8) * ang0) >> 10);
                int oy = (((dirSin >> 8) * ang0) >> 10);
                // Each particle rises at its own speed as the cooldown runs.
                int sinkSpeed = 512 + ((hash(idx * angle)) & 0x1FF);
                int verticalDrop = -((buff159 * sinkSpeed) >> 10) >> 5;
                int colorIndex = (idx + (buff159 >> 6)) * 3 / 8;
                if (colorIndex > 2) colorIndex = 2;
                int frame = ((buff157 + idx * 377) >> 8) + (hash(idx)) & 3;
                drawCell(10 + colorIndex, x + ox, y + oy + verticalDrop, 3, frame);
            }
            return;
        }
        if (buff161 == 10 || buff161 == 11) {
            int dirCos = (table7[angle % 360] * 22 / 16);
            int dirSin = (table8[angle % 360] * 22 / 16);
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
        buff74 += (distApprox >> 8) * etime0;
        int bx = x << 10, by = y << 10;
        // 120 cells spread along the segment, each wobbling sideways.
        for (int k = 0; k < 120; k++) {
            int t = (((etimeBak * (128 + k) + buff74) >> 9))
                    + k * 17 + ((hash(k * 17 + 53) >> 1)) & 0x3FF;
            int ph = table7[((etimeBak >> 3) + (hash(k) >> 1)) % 360];
            int offX = (ph * nx) >> 10;
            int offY = (ph * ny) >> 10;
            int wobX = ((offX * 240) >> 10) * (1024 - t) >> 10;
            int wobY = ((offY * 240) >> 10) * (1024 - t) >> 10;
            int img = 5 + (k & 3);
            int frame = 0;
            if ((k & 3) == 3) {
                img = 12;
                frame = (((((etimeBak + k * 314) >> 8)) & 3));
                if (frame == 1) frame = 1;
                if (frame == 2) frame = 2;
                if (frame == 3) frame = 3;
            }
            drawCell(img, (((bx + (((dxs * t) >> 10))) + ((wobX))) >> 10), (((((by + (((dys * t) >> 10))) + ((wobY))) >> 10))), 3, frame);
        }
        // 30 cells circling the player's on-screen position.
        int offX = (240 - buff49) / 2;
        int offY = (320 - buff50) / 2;
        int tx = offX + (((table11[0] * 22 / 16) >> 10) + buff49 - ((buff75 >> 10)));
        int ty = offY + (((table11[1] * 22 / 16) >> 10) + buff50 - ((buff76 >> 10)));
        for (int s = 0; s < 30; s++) {
            int a2 = 180 - ((((etimeBak * (128 + s * 7)) >> 10))
                    + ((hash(s * 13) >> 1))) % 180;
            if ((s & 1) == 0) a2 = -a2;
            a2 = 360 + angle + a2;
            int sx3 = (table7[a2 % 360] * 40) >> 17;
            int sy3 = (table7[(a2 + 90) % 360] * 40) >> 17;
            int ox3 = (sx3 * 220) >> 8, oy3 = (sy3 * 220) >> 8;
            int img = 12;
            int frame;
            frame = (((((etimeBak + s * 314) >> 8)) & 3));
            if (frame == 1) frame = 1;
            if (frame == 2) frame = 2;
            if (frame == 3) frame = 3;
            int effSize = 3;
            drawCell(img, tx + ox3, ty + oy3, effSize, frame);
        }
    }

    private static void initCameraBounds() {
        buff77 = buff78 = buff75 = buff76 = 0;
        int minX2 = (240 - buff49) / 2 - 11;
        int minY2 = (320 - buff50) / 2 - 11;
        buff79 = minX2 << 10;
        buff81 = minY2 << 10;
        buff80 = buff46 * 22 - (240 - buff49) / 2 - 11 << 10;
        buff82 = buff47 * 22 - (320 - buff50) / 2 - 11 << 10;
        if (buff81 > buff82) buff82 = buff81;
        if (buff79 > buff80) buff80 = buff79;
    }

    private static void setCameraTarget(int x, int y, boolean snap) {
        buff78 = y;
        buff77 = x;
        if (snap) {
            buff75 = buff77;
            buff76 = buff78;
            clampCamera();
        }
    }

    private static void moveCameraTowardTarget() {
        int step = (buff158 * 1024 / 150);
        if (step > 1024) step = 1024;
        buff75 = buff75 + (((buff77 - buff75) * step) >> 10);
        buff76 = buff76 + (((buff78 - buff76) * step) >> 10);
        clampCamera();
    }

    private static void clampCamera() {
        if (buff75 > buff80) {
            buff75 = buff80;
            buff77 = buff75;
        } else if (buff75 < buff79) {
            buff75 = buff79;
            buff77 = buff75;
        }
        if (buff76 > buff82) {
            buff76 = buff82;
            buff78 = buff76;
        } else if (buff76 < buff81) {
            buff76 = buff81;
            buff78 = buff76;
        }
    }

    private static int indexOfScriptOp(int op) {
        for (int idx = 0; idx < table14.length; idx++) {
            if (table14[idx] == op) {
                return idx;
            }
        }
        return -1;
    }

    private static void linkScriptLabels() {
        int pos = indexOfScriptOp(OP_GET_BUFFER) + 1;
        while (table14[pos] != OP_END && table14[pos] != OP_RETURN) {
            int op = table14[pos++];
            if (op == 3) {
                buff85 = pos;
            } else if (op == 1) {
                table15[(table14[pos] - 0x04000000) * 10] = pos + 1;
            } else {
                for (int e = 0; e < buff83; e++) {
                    if (table15[e * 10 + 2] == table14[pos] - 0x08000000) {
                        table15[e * 10 + 1] = pos + 1;
                    }
                }
            }
            while (table14[pos] != OP_IF_END) {
                pos++;
            }
            pos++;
        }
    }

    private static void loadScript() {
        table14 = readInts(
                table2[188 + table22[(buff180 * 108) + (buff181 * 18) + 3 + buff182 * 3] * 3],
                table2[188 + (table22[(buff180 * 108) + (buff181 * 18) + 3 + buff182 * 3] * 3 + 1)],
                table2[188 + (table22[(buff180 * 108) + (buff181 * 18) + 3 + buff182 * 3] * 3 + 2)], (int[]) null);
        for (int idx = 0; idx < 14; idx++) {
            table11[idx] = 0;
        }

        openSoundFile(table22[(buff180 * 108) + (buff181 * 18) + 3 + buff182 * 3 + 1]);

        try {
            table11[6] = (resourceStream.readShort()) << 10;
            table11[7] = (resourceStream.readShort()) << 10;
            buff83 = resourceStream.readShort();
            table15 = new int[buff83 * 10];
            int x = -1;
            for (int idx = 0; idx < buff83; idx++) {
                // Map positions are stored as gaps; a negative byte starts a two-byte gap.
                int b = resourceStream.readByte();
                if (b < 0) {
                    b = ((b & 127) << 8) + (resourceStream.readByte() & 255);
                }
                x += b + 1;
                shortTable4[x] &= 0x8000;
                shortTable4[x] = (short) (shortTable4[x] | (16384 + idx));
                table15[idx * 10 + 2] = resourceStream.readByte();
                table15[idx * 10 + 5] = resourceStream.readByte();
                table15[idx * 10 + 8] = table15[idx * 10 + 5];
                table15[(idx * 10) + 9] = x;
            }
        } catch (Exception e) {
        }

        closeResource();
        table16 = new int[7];
        buff85 = -1;
        linkScriptLabels();
        buff84 = indexOfScriptOp(OP_RETURN);
        table11[0] = table11[6];
        table11[1] = table11[7];
    }

    private static void clearScript() {
        table14 = null;
        table15 = null;
        table16 = null;
    }

    private static void resetScriptState() {
        flag23 = true;
        for (int idx = 0; idx < 7; idx++) {
            table16[idx] = 0;
        }
        for (int k = 0; k < buff83; k++) {
            table15[k * 10 + 3] = 256;
            table15[k * 10 + 4] = 1;
            table15[(k * 10) + 5] = table15[(k * 10) + 8];
            table15[(k * 10) + 7] = 0;
            int flagIndex = table15[(k * 10) + 8] << 2;
            int state;
            if ((shortTable3[flagIndex + 1] & 255) > 1) {
                switch (shortTable3[flagIndex + 1] >> 8) {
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
            table15[(k * 10) + 6] = state << 24;
        }
        buff88 = 0;
        buff89 = -1;
        table11[13] = 0;
        table11[6] = table11[6];
        table11[7] = table11[7];
        table11[10] = 0;
        table11[12] = 0;
        buff122 = 31;
        setCameraTarget(table11[6], table11[7], true);
        int ps = indexOfScriptOp(OP_END);
        runScript(ps, -1);
        flag23 = false;
        flag30 = false;
    }

    private static void runTriggers(int id) {
        if ((id & 0x4000) != 0) {
            int ent = id & 0x1FFF, pc;
            if ((pc = table15[ent * 10]) != 0) {
                runScript(pc, ent);
            }
            if ((pc = table15[(ent * 10) + 1]) != 0) {
                runScript(pc, ent);
            }
        }
    }

    // Interprets script ops from start until a block end or section marker.
    private static void runScript(int start, int entity) {
        buff86 = entity;
        if (entity >= 0) {
            buff87 = table15[entity * 10 + 2];
        }
        for (int pos = start; pos < table14.length; pos++) {
            if (table14[pos] == OP_IF_END || table14[pos] == OP_GET_BUFFER) {
                break;
            }
            int op = table14[pos];
            switch (op) {
                case 21:
                    return;
                case 3: {
                    int a = loadValue(table14[++pos]);
                    int b = loadValue(table14[++pos]);
                    setPairD(table14[++pos], a + b);
                }
                break;
                case 1: {
                    setPairD(table14[++pos], loadValue(table14[++pos]));
                }
                break;
                case 2: {
                    int c = table14[++pos];
                    setPairD(c, loadValue(c) + 1);
                }
                break;
                case 22: {
                    int c = table14[++pos];
                    setPairD(c, loadValue(c) - 1);
                }
                break;
                case 4: {
                    int tile = table14[++pos];
                    int rhs = loadValue(table14[++pos]);
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < buff83; k++) {
                            if (table15[k * 10 + 2] == tile) {
                                table15[k * 10 + 5] = rhs;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        table15[e * 10 + 5] = rhs;
                    }
                }
                break;
                case 16: {
                    table11[10] += 250;
                    table11[12]++;
                    if (table11[12] >= buff88) {
                        buff70 = etimeBak;
                    }
                    setTripleC(250, table11[0], table11[1]);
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
                    int tile = table14[++pos];
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < buff83; k++) {
                            if (table15[k * 10 + 2] == tile) {
                                if (op == 16) {
                                    table15[k * 10 + 4] = 0;
                                    table15[k * 10 + 3] = 0;
                                } else {
                                    table15[k * 10 + field] = value;
                                }
                                if (op == 16 || op == 6) {
                                    if (!flag23) {
                                        int pos2 = table15[k * 10 + 9];
                                        spawnSparks(pos2 % buff46 * 16 << 10, pos2 / buff46 * 16 << 10);
                                    }
                                }
                            }
                        }
                    } else {
                        if (op == 16) {
                            table15[decodeSpriteRef(tile) * 10 + 4] = 0;
                            table15[decodeSpriteRef(tile) * 10 + 3] = 0;
                        } else {
                            table15[decodeSpriteRef(tile) * 10 + field] = value;
                        }
                        if (op == 16 || op == 6) {
                            if (!flag23) {
                                int pos2 = table15[decodeSpriteRef(tile) * 10 + 9];
                                spawnSparks(pos2 % buff46 * 16 << 10, pos2 / buff46 * 16 << 10);
                            }
                        }
                    }
                }
                break;
                case 9: {
                    int slot = table14[++pos];
                    int tile = table14[++pos];
                    if ((tile & (int) 0x08000000) != 0 && (tile != -1 || tile == -2)) {
                        tile = decodeTileRef(tile);
                        for (int k = 0; k < buff83; k++) {
                            if (table15[k * 10 + 2] == tile) {
                                table15[k * 10 + 6] = (slot << 24) | buff157;
                            }
                        }
                    } else {
                        int e = decodeSpriteRef(tile);
                        table15[(e * 10) + 6] = (slot << 24) | buff157;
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
                    int c = table14[++pos];
                    showMessage(texts[c], op == 14 ? 22 : (-2));
                }
                break;
                case 18:
                    flag32 = true;
                case 17: {
                    int c = table14[++pos];
                    showMessage(texts[c], -1);
                }
                break;
                case 19: {
                    int item = table14[++pos];
                    selectItem(item);
                }
                break;
                case 11:
                    table11[13] |= 2;
                    buff70 = etimeBak;
                    break;
                case 20:
                    byteData1[4 + (buff180 * 6 * 5) + (buff181 * 5) + buff182] = (byte) table14[++pos];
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
                    int a = loadValue(table14[++pos]);
                    int b = loadValue(table14[++pos]);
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
    private static void setPairD(int key, int value) {
        if ((key & 0x02000000) != 0) {
            table16[key - 0x02000000] = value;
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                buff88 = value;
            } else if (sub == 14) {
                buff122 = value;
            } else if (sub == 19) {
                buff89 = value * 40;
            } else if (sub == 13) {
                buff111 = value == 0 ? 57600 : (value == 1 ? 46080 : 34560);
            } else if (sub == 23) {
                shortValue = (short) value;
            } else if (sub == 22) {
                table15[(buff86 * 10) + 7] = (int) value;
            }
        } else if ((key & 0x40000000) != 0) {
            table11[(key & 0xfff) - 100] = value;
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
            return table16[key - 0x02000000];
        } else if ((key & 0x10000000) != 0) {
            int sub = key & 0x00FFFFFF;
            if (sub == 12) {
                return (int) buff88;
            } else if (sub == 5) {
                return -buff99;
            } else if (sub == 6) {
                return flag26 ? 1 : 0;
            } else if (sub == 7) {
                return (int) buff102;
            } else if (sub == 10) {
                return (int) buff161;
            } else if (sub == 14) {
                return (int) buff122;
            } else if (sub == 15) {
                return (int) buff164;
            } else if (sub == 16) {
                return (int) buff114;
            } else if (sub == 17) {
                return (int) buff165;
            } else if (sub == 18) {
                return (int) buff166;
            } else if (sub == 19) {
                return buff89 / 40;
            } else if (sub == 20) {
                return byteData1[4 + (buff180 * 6 * 5) + buff181 * 5 + buff182];
            } else if (sub == 21) {
                return (buff119 * 1000) / 40;
            } else if (sub == 22) {
                return table15[(buff86 * 10 + 7)];
            } else if (sub == 8 || sub == 9) {
                return hasKeyItem() ? 2 : (-10);
            }
        } else if ((key & 0x40000000) != 0) {
            return table11[(key & 0xfff) - 100];
        }

        return 0;
    }

    private static int findScriptEnd(int start, boolean ignoreIffEnd) {
        int depth = 0;
        int pos = start;
        while (pos < table14.length) {
            if (depth == 0) {
                if (ignoreIffEnd ? (table14[pos] == OP_ELSE_END || table14[pos] == OP_ELSE_IF || table14[pos] == OP_ELSE) : table14[pos] == OP_ELSE_END) {
                    return pos;
                }
            } else if (table14[pos] == OP_ELSE_END) {
                depth--;
            }
            if (table14[pos] == OP_IF_EQ || table14[pos] == OP_IF_NE || table14[pos] == OP_IF_LT || table14[pos] == OP_IF_GE) {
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
            if (finalEnd >= table14.length) return finalEnd - start;
            if (table14[finalEnd] == OP_ELSE) {
                int remaining = skipConditionalBlock(finalEnd, 0, 0, OP_IF_EQ);
                int skipped = finalEnd - start;
                return skipped + remaining;
            } else if (table14[finalEnd] == OP_ELSE_IF) {
                op = table14[finalEnd + 1];
                a = loadValue(table14[finalEnd + 2]);
                b = loadValue(table14[finalEnd + 3]);
                pos = finalEnd + 3;
                int remaining = skipConditionalBlock(pos, a, b, op);
                int skipped = pos - start;
                return skipped + remaining;
            } else if (table14[finalEnd] == OP_ELSE_END) {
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
            return buff86;
        }
        if ((spec & 0x4000000) != 0) {
            return spec - 67108864;
        }
        return -1;
    }

    private static int decodeTileRef(int spec) {
        if (spec == -2) {
            return buff87;
        }
        if ((spec & 0x8000000) != 0) {
            return spec - 134217728;
        }
        return -1;
    }

    private static int getAnimatedTile(int entityIndex) {
        int tileIndex = table15[(entityIndex * 10) + 5];
        int baseTileIndex = tileIndex << 2;
        int mode = table15[(entityIndex * 10) + 6] >> 24;

        if (mode == 0) {
            return shortTable3[baseTileIndex];
        }

        int frameCount = shortTable3[baseTileIndex + 1] & 0xff;
        int delay = shortTable3[baseTileIndex + 2];
        int frame = 0;

        if (frameCount > 1) {
            int elapsed = buff157 - (table15[(entityIndex * 10) + 6] & 0xffffff);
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
        return shortTable3[baseTileIndex] + frame;
    }

    private static void allocParticles() {
        table17 = new int[1760];
        clearParticles();
    }

    private static void freeParticles() {
        table17 = null;
    }

    private static void clearParticles() {
        for (int i = 0; i < 1760; i++) {
            table17[i] = 0;
        }
        buff90 = 0;
    }

    private static void updateParticles() {
        for (int i = 0; i < 220; i++) {
            if (table17[(i * 8) + 4] > 0) {
                table17[i * 8] += table17[(i * 8) + 2];
                table17[(i * 8) + 1] += table17[(i * 8) + 3];
                if (table17[(i * 8) + 6] != 0) {
                    if (table17[(i * 8) + 6] == 1 && isBlocked(table17[i * 8], table17[(i * 8) + 1])) {
                        int bounce = -table17[(i * 8) + 3] >> 1;
                        if (-buff100 < bounce) {
                            bounce = -buff100;
                        }
                        table17[(i * 8) + 3] = bounce;
                        if (table17[(i * 8) + 4] == 2 && table17[(i * 8) + 5] < 450) {
                            table17[(i * 8) + 5] = 0;
                        }
                    }
                    table17[(i * 8) + 3] += buff100;
                }
                table17[(i * 8) + 5]--;
                if (table17[(i * 8) + 5] < 0) {
                    table17[(i * 8) + 4] = 0;
                }
            }
        }
    }

    private static void spawnParticle(int x, int y, int vx, int vy, int type, int timer, int flag, int frame) {
        table17[(buff90 * 8)] = x;
        table17[(buff90 * 8) + 1] = y;
        table17[(buff90 * 8) + 2] = vx;
        table17[(buff90 * 8) + 3] = vy;
        table17[(buff90 * 8) + 4] = type;
        table17[(buff90 * 8) + 5] = timer;
        table17[(buff90 * 8) + 6] = flag;
        table17[(buff90 * 8) + 7] = frame;
        buff90 = (buff90 + 1) % 220;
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
            if (table17[(i * 8) + 4] > 0) {
                int screenX = ((240 - buff49) / 2) + (buff49 + (((table17[(i * 8)] * 22) / 16) >> 10) - (buff75 >> 10));
                int screenY = ((320 - buff50) / 2) + (buff50 + (((table17[(i * 8) + 1] * 22) / 16) >> 10) - (buff76 >> 10));

                switch (table17[(i * 8) + 4]) {
                case 1:
                    drawCell(12, screenX, screenY, 3, (tick + (i * 6813)) >> 8 & 3);
                    break;

                case 3: {
                    int index = (table17[(i * 8) + 5] * 3) / 50;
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
                    drawCell(41, table17[(i * 8)] >> 10, table17[(i * 8) + 1] >> 10, 3, 0);
                    break;
                }
            }
        }
    }

    private static void resetPlayer() {
        table11[13] |= 4;

        if ((table11[13] & 2) != 0) {
            table11[13] &= ~2;
            for (int i = 0; i < 3; i++) {
                spawnSparks(table11[0], table11[1] - 37981);
            }
        }

        pauseSound();
        vibrate(50);
        buff109 = 0;
        buff110 = -5632;
        buff120 = buff157;
    }

    private static void allocSlots() {
        shortTable5 = new short[9];
        shortTable6 = new short[9];
    }

    private static void freeSlots() {
        shortTable5 = null;
        shortTable6 = null;
    }

    private static void resetPlayerState() {
        table11[2] = (table7[(buff111 >> 8) % 360] * buff112) >> 16;
        table11[3] = (table8[(buff111 >> 8) % 360] * buff112) >> 16;
        flag25 = false;
        buff100 = 160;
        buff113 = 0;
        resetOrbits();
        buff117 = -1;
        buff118 = -1;
        buff114 = 0;
        buff132 = 0;
        flag27 = false;
        flag26 = false;
    }

    private static boolean hasKeyItem() {
        int cellA = 0;
        short slot6 = shortTable6[6];
        if ((slot6 & 16384) != 0) {
            cellA = table15[((slot6 & 8191) * 10) + 2];
        }
        int cellB = 0;
        short slot7 = shortTable6[7];
        if ((slot7 & 16384) != 0) {
            cellB = table15[((slot7 & 8191) * 10) + 2];
        }
        int cellC = 0;
        short slot8 = shortTable6[8];
        if ((slot8 & 16384) != 0) {
            cellC = table15[((slot8 & 8191) * 10) + 2];
        }
        int current = cellB;
        if (current == 0) {
            current = ((table11[0] >> 10) & 15) < 8 ? cellC : cellA;
        }
        return current == 2;
    }

    private static void updatePlayer() {
        if ((table11[13] & 4) != 0) {
            if (buff157 - buff120 > 500) {
                table11[1] += table11[3];
                table11[3] += 400;
                if (table11[1] > ((buff47 + 3) * 16) << 10) {
                    table11[13] |= 8;
                    selectItem(21);
                    flag25 = true;
                } else {
                    flag25 = false;
                }
            }
        } else {
            buff107 = table11[0];
            buff108 = table11[1];
            buff109 = table11[2];
            buff110 = table11[3];
            movePlayer();
            table11[0] = buff107;
            table11[1] = buff108;
            table11[2] = buff109;
            table11[3] = buff110;
            table11[13] |= flag25 ? 0 : 1;
        }

        if (flag25 && (buff113 == 0 || hasKeyItem() || (buff122 & 16) == 0) && buff85 != -1) {
            runScript(buff85, -1);
        }

        buff119++;

        if (buff89 > 0) {
            buff89--;
            if (buff89 == 0) {
                if (!hasKeyItem()) {
                    selectItem(28);
                } else {
                    buff89++;
                }
            }
        }
    }

    private static void movePlayer() {
        if (GameScreen.buff108 > ((buff47 * 16) - 1) << 10) {
            resetPlayer();
            return;
        }

        int maxY;
        int startY;
        int startX = (GameScreen.buff107 >> 10) + 8;
        int gravityCarry = GameScreen.buff100;
        int gravity = 0;
        int tileY = (GameScreen.buff108 >> 10) + 8;
        tileY >>= 4;
        startX >>= 4;

        if (flag27 && buff113 != 0) {
            drawBackground();
            buff109 = 0;
            buff110 = 0;
            gravity = 0 + ((((table7[(buff111 >> 8) % 360] * 12000) >> 16) * buff113) / 17000);
            gravityCarry += ((((table8[(buff111 >> 8) % 360] * 12000) >> 16) * buff113) / 17000);
            buff113 = 0;
            buff114++;
        }

        flag27 = false;
        flag26 = false;
        maxY = 0;
        if ((shortTable4[clampIndex(startX, tileY + 1)] & Short.MIN_VALUE) != 0) {
            maxY = 0 + GameScreen.buff100;
            flag26 = true;
        }

        startY = tileY - 5;
        if (startY < 0) {
            startY = 0;
        }

        for (int y = tileY; y >= startY; y--) {
            if ((shortTable4[clampIndex(startX, y)] & Short.MIN_VALUE) == 0) {
                break;
            }
            maxY += GameScreen.buff100;
            flag26 = true;
        }

        gravityCarry -= (maxY * 256) >> 8;
        startX = GameScreen.buff107;
        tileY = GameScreen.buff108;
        castRay(GameScreen.buff107, GameScreen.buff108, buff109, buff110);
        GameScreen.buff107 = buff91;
        GameScreen.buff108 = buff92;

        if (flag24 && buff99 < -2048) {
            buff102 = 0;
            runTriggers(buff98);
        }

        if (flag24) {
            if (buff99 < -2048) {
                spawnDust(GameScreen.buff107, GameScreen.buff108);
            }
            if (buff99 < -1024) {
                if (buff99 < -8000) {
                    table11[10] += 100;
                    setTripleC(100, GameScreen.buff107, GameScreen.buff108);
                    if (buff155 == -1) {
                        vibrate(50);
                    }
                } else if (buff99 < -5000) {
                    table11[10] += 25;
                    setTripleC(25, GameScreen.buff107, GameScreen.buff108);
                }
            }
            if (buff113 < 17000 && buff99 < -2048 && (buff122 & 16) != 0) {
                buff113 -= (buff99 * (17000 - buff113)) / 17000;
                if (buff113 > 17000) {
                    buff113 = 17000;
                }
            }
            computeOffset(buff109, buff110, gravity, gravityCarry);
            buff109 = buff95;
            buff110 = buff96;
            if (buff98 == 0) {
                int cooldownId = (buff97 & 7936) >> 8;
                if (cooldownId > 0) {
                    table9[cooldownId] = buff157;
                }
            }
        } else {
            buff109 += gravity;
            buff110 += gravityCarry;
        }

        if (flag26) {
            buff109 = (buff109 * 248) >> 8;
            buff110 = (buff110 * 242) >> 8;
            int angleDiff = buff60 >> 8;
            if (angleDiff > 180) {
                angleDiff = -(360 - angleDiff);
            }
            buff61 -= angleDiff << 2;
            pushOrbits(0, GameScreen.buff100, 250);
        }

        buff102 = 1;
        buff99 = 0;

        for (int i = 0; i < 9; i++) {
            short entityRef;
            if ((entityRef = shortTable5[i]) != 0
                    && table15[((entityRef & 8191) * 10) + 4] != 0) {
                runTriggers(entityRef);
            }
        }

        if (flag24) {
            castRay(GameScreen.buff107, GameScreen.buff108, buff109, buff110);
            if (!flag24) {
                GameScreen.buff107 = buff91;
                GameScreen.buff108 = buff92;
            }
        }

        if (approxHypot(GameScreen.buff107 - startX, GameScreen.buff108 - tileY) > 1024) {
            buff101 = buff119;
        } else if ((shortTable6[4] & Short.MIN_VALUE) == 0 && buff119 - buff101 > 40) {
            flag25 = approxHypot(buff109, buff110) < 1024;
        } else {
            flag25 = false;
        }
    }

    private static int tryEnterTile(int direction, int currentX, int currentY) {
        int cellData = shortTable4[clampIndex(currentX, currentY)] & ~40960;

        if (cellData == 0) {
            return 0;
        }

        buff98 = 0;
        int entityId;
        if ((cellData & 16384) != 0) {
            entityId = cellData & 8191;
            if (table15[(entityId * 10) + 4] == 0 || table15[(entityId * 10) + 3] == 0) {
                return 0;
            }
            shortTable5[direction] = (short) cellData;
            buff98 = cellData;
            cellData = table15[(entityId * 10) + 5];
        }

        buff97 = cellData;
        return shortTable3[(cellData & 255) * 4 + 3] & 255;
    }

    private static int loadSlotTile(int slotIndex) {
        int entityRef = shortTable6[slotIndex];
        int entityId;
        int tile;

        buff98 = 0;

        if ((entityRef & 16384) == 0) {
            buff97 = entityRef;
        } else {
            entityId = entityRef & 8191;
            if (table15[(entityId * 10) + 4] == 0 || table15[(entityId * 10) + 3] == 0) {
                return 0;
            }

            shortTable5[slotIndex] = (short) entityRef;
            buff98 = entityRef;
            tile = table15[(entityId * 10) + 5];
            buff97 = tile;
        }

        return shortTable3[(buff97 & 255) * 4 + 3] & 255;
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
            buff93 = outputX;
            buff94 = outputY;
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
            buff93 = offsetX;
            buff94 = offsetY;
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
        buff93 = outputX;
        buff94 = outputY;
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
                        buff93 = 0;
                        buff94 = 1024;
                        break;

                    case 4:
                        buff93 = -1024;
                        buff94 = 0;
                        break;

                    case 6:
                        buff93 = 0;
                        buff94 = -1024;
                        break;

                    case 8:
                        buff93 = 1024;
                        buff94 = 0;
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
        buff103 += buff93;
        buff104 += buff94;
        buff105 = buff97;
        buff106 = buff98;

        if (shortTable3[((buff97 & 255) * 4) + 3] >> 8 == 2) {
            buff115 = buff93;
            buff116 = buff94;
            if (buff113 < 17000 && (buff122 & 16) != 0) {
                buff113 += 170;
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
		if (cx != buff117 || cy != buff118) {
			int k = 0;
			int total = buff46 * buff47;
			int rowBase = cy * buff46;
			for (int dy = -buff46; dy <= buff46; dy += buff46) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = cx + dx;
					int ny = rowBase + dy;
					if (nx < 0) nx = 0;
					else if (nx >= buff46) nx = buff46 - 1;
					if (ny < 0) ny = 0;
					else if (ny >= total) ny = total - buff46;
					shortTable6[k] = (short)(shortTable4[nx + ny] & ~40960);
					k++;
				}
			}
			buff117 = cx;
			buff118 = cy;
		}
		int hits = 0;
		buff103 = 0;
		buff104 = 0;
		buff105 = 0;
		buff106 = 0;
		buff115 = 0;
		buff116 = 0;
		for (int slot = 0; slot < 9; slot++) shortTable5[slot] = 0;

		int x0 = lx - 16;
		int y0 = ly - 16;
		int x1 = lx + 16;
		int y1 = ly + 16;

		if (shortTable6[3] != 0 && lx < 10
				&& tryDirectionalMove(8, loadSlotTile(3), x1, ly))
		{ hits++; applyMovement(); }
		if (shortTable6[5] != 0 && lx >= 6
				&& tryDirectionalMove(4, loadSlotTile(5), x0, ly))
		{ hits++; applyMovement(); }
		if (shortTable6[1] != 0 && ly < 10
				&& tryDirectionalMove(2, loadSlotTile(1), lx, y1))
		{ hits++; applyMovement(); }
		if (shortTable6[7] != 0 && ly >= 6
				&& tryDirectionalMove(6, loadSlotTile(7), lx, y0))
		{ hits++; applyMovement(); }

		int lx2 = lx * lx;
		int ly2 = ly * ly;
		int rx;
		int rx2 = (rx = 15 - lx) * rx;
		int ry;
		int ry2 = (ry = 15 - ly) * ry;
		if (shortTable6[0] != 0 && lx2 + ly2 < 100
				&& tryDirectionalMove(1, loadSlotTile(0), x1, y1))
		{ hits++; applyMovement(); }
		if (shortTable6[8] != 0 && rx2 + ry2 < 100
				&& tryDirectionalMove(5, loadSlotTile(8), x0, y0))
		{ hits++; applyMovement(); }
		if (shortTable6[2] != 0 && rx2 + ly2 < 100
				&& tryDirectionalMove(3, loadSlotTile(2), x0, y1))
		{ hits++; applyMovement(); }
		if (shortTable6[6] != 0 && lx2 + ry2 < 100
				&& tryDirectionalMove(7, loadSlotTile(6), x1, y0))
		{ hits++; applyMovement(); }
		if (shortTable6[4] != 0
				&& tryDirectionalMove(0, loadSlotTile(4), lx, ly))
		{ hits++; applyMovement(); }

		if (hits > 0) {
			int dist;
			if ((dist = approxHypot(buff103, buff104) + 17) > 1) {
				buff103 = (buff103 << 10) / dist;
				buff104 = (buff104 << 10) / dist;
			}
			buff93 = buff103;
			buff94 = buff104;
			buff97 = buff105;
			buff98 = buff106;
			return true;
		}
		return false;
	}

	private static void computeOffset(int x, int y, int dx, int dy) {
		int type;
		if ((type = shortTable3[((buff97 & 255) << 2) + 3] >> 8) != 3) {
			buff61 += (y * buff93 - x * buff94) / 2550;
			buff61 = buff61 * 180 >> 8;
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
		if ((counter = buff99) < 0) {
			int sx = x - (buff93 * counter >> 9);
			int sy = y - (buff94 * counter >> 9);
			int ox = sx + (buff93 * counter * scaleA >> 16);
			int oy = sy + (buff94 * counter * scaleA >> 16);
			int px = ox + dx;
			int py = oy + dy;
			int dot;
			if ((dot = px * buff93 + py * buff94 - 16384 >> 10) < 0) {
				px -= buff93 * dot >> 10;
				py -= buff94 * dot >> 10;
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
		int clampX = resX + (buff115 * 25 >> 3);
		int clampY = resY + (buff116 * 25 >> 3);
		if (clampX < -15360) clampX = -15360;
		else if (clampX > 15360) clampX = 15360;
		if (clampY < -15360) clampY = -15360;
		else if (clampY > 15360) clampY = 15360;
		buff95 = clampX;
		buff96 = clampY;
	}

	// Moves in tile-sized steps and stops before the first contact that opposes the motion.
	private static void castRay(int x, int y, int dx, int dy) {
		if (!collides(x + dx, y + dy)) {
			buff91 = x + dx;
			buff92 = y + dy;
			flag24 = false;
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
					buff99 = buff93 * dx + buff94 * dy >> 10;
					if (buff99 < 0) {
						s--;
						buff91 = x + dx * s / steps;
						buff92 = y + dy * s / steps;
						flag24 = true;
						return;
					}
				}
			}
			buff91 = curX;
			buff92 = curY;
			flag24 = false;
		}
	}

	private static boolean isBlocked(int x, int y) {
		int result = tryEnterTile(0, ((x >> 10) + 8) / 16, ((y >> 10) + 8) / 16);
		return false | result != 0 ;
	}

	// Integer noise hash, always non-negative.
	private static int hash(int x) {
		int h;
		return ((h = x << 13 ^ x) * (h * h * 15731 + 789221)) + 1376312589 & 2147483647;
	}

	// Fills a vertical gradient band; flags bit 1 fills above it with the top colour, bit 2 below with the bottom colour.
	private static void drawColumn(int x, int y, int width, int height, int colorTop, int colorBottom, int steps, int flags) {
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
		return 120 + (((worldX >> 10) - (buff75 >> 10)) * depth >> 7);
	}

	private static int projectY(int worldY, int depth) {
		return buff155 != -1 ? 160 + (((worldY >> 10) - (buff76 >> 12)) * depth >> 7) : 160 + (((worldY >> 10) - (buff76 >> 10)) * depth >> 7);
	}

	private static int scale(int value, int factor) {
		return value * factor >> 7;
	}

	private static int divScale(int value, int divisor) {
		return (value << 7) / divisor;
	}

	private static int leftEdge(int depth) {
		int base = buff75 + 240;
		return ((-122880 + buff75 - base << 7) / depth) + base;
	}

	private static int rightEdge(int depth) {
		int base = buff75 + 240;
		return ((122880 + buff75 - base << 7) / depth) + base;
	}

	private static int topEdge(int depth) {
		int base = buff76 + 320;
		return ((-163840 + buff76 - base << 7) / depth) + base;
	}

	private static int bottomEdge(int depth) {
		int base = buff76 + 320;
		return ((163840 + buff76 - base << 7) / depth) + base;
	}

	private static void drawRect(int worldY, int depth, int offset, int tile, int variant) {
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
		int worldY = (depth = buff47 * 22 - 22 << 10) - depth;
		int colorA = 4134425;
		int colorB = 6310520;
		int colorC = 5518133;
		int colorD = 6981694;
		int screenY = projectY(worldY, 50);
		int bandW = scale(depth, 50) >> 10;
		int screenYFar = projectY(depth, 50);
		int screenYBack = projectY(depth, 100);
		drawColumn(0, screenY, 240, bandW + 1, colorA, colorB, 12, 1);
		drawLayer(0, 20, 676);
		drawLayer(0, 40, 677);
		drawColumn(0, screenYFar, 240, screenYBack - screenYFar, colorC, colorD, 12, 2);
		drawRepeated(depth, 50, 0, 678, 36, 2, false);
		drawSpriteAt(buff46 * 22 << 9, depth, 60, 686, 40);
		drawSpriteAt(buff46 * 22 << 9, depth, 60, 687, 36);
		drawTiled(depth, 71, 0, 4, spread, spread * 5, 682, 33);
		int spanX = buff46 * 22 << 8;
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
			int worldX = hash(depth * 2 + worldY * 2) % (buff46 * 22 << 10);
			int offset = 0;
			if (!alternate) offset = 1 + (depth - start) / 5;
			int tileIndex = offset;
			drawSpriteAt(worldX, worldY, depth, 576 + tileIndex, 33);
		}
	}

    private static void drawRaceLayer() {
        int cx = (buff47 * 22 - 22) << 10;
        int sHorizon = 2438196;
        int sMid = 4346729;
        int sGroundFar = 5858857;
        int sGroundNear = 5201190;
        int sy0 = projectY(-cx, 14);
        int sy1 = projectY(cx >> 1, 14);
        int sy2 = projectY(cx, 14);
        int sy3 = projectY(cx, 94);
        drawColumn(0, sy0, 240, sy1 - sy0, sHorizon, sMid,
                12, 1);
        drawColumn(0, sy1, 240, sy2 - sy1, sMid, sGroundFar,
                12, 0);
        drawColumn(0, sy2, 240, sy3 - sy2, sGroundFar, sGroundNear,
                12, 2);
        int roadCx = projectX(((buff46 * 22) << 9), 16);
        int roadSy = projectY(cx, 16);
        drawRect(cx - 1689600, 9, tick << 6, 567, 20);
        drawBandPass(cx - 1914880, 9, 568, tick << 7, false);
        drawRect(cx, 9, 0, 574, 36);
        drawCell(575, projectX(((buff46 * 22) << 9), 12),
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
        int finishHalf = divScale(buff46 * 22, 94) << 10;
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
                    (((table7[phase % 360] + (table7[((phase / 2) + 42) % 360] >> 1))
                            * 22 * 3) >> 3) + ((buff46 * 22) << 8),
                    (((table7[(phase + 90) % 360] + (table7[((phase * 2) + 74) % 360] >> 1))
                            * 22 * 3) >> 3) + (cx - 1126400), 14, spriteId,
                    3);
            n++;
        }
    }

    private static void drawGameLayer() {
        int cx = (buff47 * 22 - 22) << 10;
        if (buff155 != -1) {
            cx = ((buff47 * 22) >> 2) - 22 << 10;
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
            drawColumn(sx, sy0, 22, sy1 - sy0, sLight0, sLight1,
                    12, 1);
            drawColumn(sx + 22, sy0, 22, sy1 - sy0, sDark0, sDark1,
                    12, 1);
            sx += 44;
        }
        drawColumn(0, sy2, 240, sy3 - sy2, sGroundA, sGroundB,
                12, 2);
        drawRect(cxArches, 16, 0, 783, 36);
        drawRepeated(cxHalf, 18, 0, 2, 36, 2,
                false);
        drawSpriteAt(0, cxArches - cxHalf, 20, 4,
                36);
        drawRepeated(cxLeft2, 24, 0, 0, 36,
                2, false);
        int so = cxLeft2 + divScale(37600, 32);
        drawRepeated(so, 32, 0, 784,
                36, 2, true);
        drawSpriteAt(((buff46 * 22) << 9) * 600 >> 8, so, 34, 786,
                33);
        drawSpriteAt(((buff46 * 22) << 9) * 400 >> 8, so, 35, 786,
                33);
        drawSpriteAt(((buff46 * 22) << 9) * 100 >> 8, so, 36, 786,
                33);
        drawSpriteAt(((buff46 * 22) << 9) * 20 >> 8, so, 37, 786,
                33);
        drawSpriteAt((buff46 * 22) << 9, so, 38, 786,
                33);
    }

    private static void drawCurrentScreen() {
        switch (buff48) {
            case 1:
                drawGameLayer();
                return;
            case 2:
                drawRaceLayer();
                return;
            case 3:
                drawScenery();
                return;
        }
    }

    private static void clearLevelFlag(int key) {
        flag28 = true;
        if (flag43) {
            if (keyMatches(key, 196616)) {
                setCameraTarget(((table11[0] * 22) / 16) >> 10 << 10,
                        ((table11[1] * 22) / 16) >> 10 << 10, false);
                pauseSound();
                flag43 = false;
                return;
            }
            if (flag28 && keyMatches(key, 131092)) {
                resetMenuStateForced();
                resetKeyQueue();
            }
            return;
        }
        if (flag33) {
            handleKey(key);
            return;
        }
        if (flag31) {
            handleKeys(key);
            return;
        }
        switch (buff161) {
            case 5:
            case 20:
            case 21:
                // fall through
            case 22:
                handleKeys(key);
                return;
            case 10:
                if ((buff122 & 0x1) != 0 && keyMatches(key, 131083)) {
                    selectItem(12);
                }
                if (keyMatches(key, 0x2C)) {
                    if ((buff122 & 0x8) != 0) {
                        selectItem(11);
                    }
                    return;
                }
                if ((buff122 & 0x2) != 0) {
                    if (isKeyHeld(131078)) {
                        buff111 -= 256;
                        wrapHeading();
                    }
                    if (isKeyHeld(131076)) {
                        buff111 += 256;
                        wrapHeading();
                    }
                    buff73 = buff111;
                    buff121 = buff157;
                    break;
                }
                break;
            case 11:
                if (keyMatches(key, 0x2C) || keyMatches(key, 131083)) {
                    selectItem(10);
                    return;
                }
                break;
            case 12:
                if ((buff122 & 0x10) != 0) {
                    if (!flag27) {
                        if (keyMatches(key, 131074)) {
                            buff111 = 0;
                            flag27 = true;
                        } else if (keyMatches(key, 131078)) {
                            buff111 = 23040;
                            flag27 = true;
                        } else if (keyMatches(key, 131072)) {
                            buff111 = 46080;
                            flag27 = true;
                        } else if (keyMatches(key, 131076)) {
                            buff111 = 69120;
                            flag27 = true;
                        } else if (keyMatches(key, 107)) {
                            buff111 = 11520;
                            flag27 = true;
                        } else if (keyMatches(key, 101)) {
                            buff111 = 34560;
                            flag27 = true;
                        } else if (keyMatches(key, 99)) {
                            buff111 = 57600;
                            flag27 = true;
                        } else if (keyMatches(key, 105)) {
                            buff111 = 80640;
                            flag27 = true;
                        }
                    } else if (keyMatches(key, 131074)) {
                        if (buff111 == 69120) {
                            buff111 = 80640;
                        } else if (buff111 == 23040) {
                            buff111 = 11520;
                        }
                    } else if (keyMatches(key, 131078)) {
                        if (buff111 == 46080) {
                            buff111 = 34560;
                        } else if (buff111 == 0) {
                            buff111 = 11520;
                        }
                    } else if (keyMatches(key, 131072)) {
                        if (buff111 == 69120) {
                            buff111 = 57600;
                        } else if (buff111 == 23040) {
                            buff111 = 34560;
                        }
                    } else if (keyMatches(key, 131076)) {
                        if (buff111 == 46080) {
                            buff111 = 57600;
                        } else if (buff111 == 0) {
                            buff111 = 80640;
                        }
                    }
                }
                if (keyMatches(key, 0x2C)) {
                    selectItem(26);
                    return;
                }
                break;
            default:
                if (keyMatches(key, 131083)) {
                    selectItem(10);
                    break;
                }
                break;
            case 27:
                if ((keyMatches(key, 131076) && (shortValue & 0x8) != 0)
                        || (keyMatches(key, 131078) && (shortValue & 0x10) != 0)
                        || (keyMatches(key, 131072) && (shortValue & 0x2) != 0)
                        || (keyMatches(key, 131074) && (shortValue & 0x40) != 0)
                        || (keyMatches(key, 99) && (shortValue & 0x1) != 0)
                        || (keyMatches(key, 101) && (shortValue & 0x4) != 0)
                        || (keyMatches(key, 105) && (shortValue & 0x20) != 0)
                        || (keyMatches(key, 107) && (shortValue & 0x80) != 0)) {
                    buff161 = 12;
                    clearLevelFlag(key);
                    break;
                }
                break;
            case 29:
                return;
        }
        if (flag28 && keyMatches(key, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void wrapHeading() {
        while (buff111 < 0) {
            buff111 += 92160;
        }
        while (buff111 >= 92160) {
            buff111 -= 92160;
        }
    }

    private static void applyKeyMotion() {
        if (buff161 == 10) {
            if ((buff122 & 0x2) != 0) {
                boolean turningRight = isKeyHeld(131076);
                boolean turningLeft = isKeyHeld(131078);
                if (turningRight || turningLeft) {
                    int held = buff157 - buff121;
                    if (held >= 50) {
                        int delta = buff158;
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
                            buff111 += step;
                        } else {
                            buff111 -= step;
                        }
                        wrapHeading();
                        buff73 = buff111;
                    }
                }
            }
            if ((buff122 & 0x4) != 0) {
                int delta = buff158;
                if (delta > 100) {
                    delta = 100;
                }
                if (isKeyHeld(131072) && buff112 < 10240
                        && (buff112 += delta << 3) > 10240) {
                    buff112 = 10240;
                }
                if (isKeyHeld(131074) && buff112 > 3072
                        && (buff112 -= delta << 3) < 3072) {
                    buff112 = 3072;
                }
            }
        }
        if (buff161 == 11) {
            int dx = 0;
            int dy = 0;
            if (isKeyHeld(131078) || isKeyHeld(101) || isKeyHeld(107)) {
                dx = etime0 * 256;
            }
            if (isKeyHeld(131076) || isKeyHeld(99) || isKeyHeld(105)) {
                dx = -etime0 * 256;
            }
            if (isKeyHeld(131072) || isKeyHeld(101) || isKeyHeld(99)) {
                dy = -etime0 * 256;
            }
            if (isKeyHeld(131074) || isKeyHeld(107) || isKeyHeld(105)) {
                dy = etime0 * 256;
            }
            setCameraTarget(buff77 + dx, buff78 + dy, false);
        }
    }

    private static int speedLevel(int v) {
        if (flag49) {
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
        table18 = new int[6000];
        for (int n = 0; n < 6000; n++) {
            table18[n] = -1;
        }
        buff123 = 0;
        table19 = new int[147];
        flagArr2 = new boolean[table19.length / 7];
    }

    private static void releaseBuffers() {
        table18 = null;
        table19 = null;
        flagArr2 = null;
    }

    private static void loadTrackTable() {
        buff124 = 0;
        buff123 = 0;
        int pos = 0;
        table19[pos++] = 2;
        table19[pos++] = 3072;
        table19[pos++] = 20480;
        table19[pos++] = 1;
        table19[pos++] = 0;
        table19[pos++] = 72;
        table19[pos++] = 1;
        table19[pos++] = 0;
        table19[pos++] = 3072;
        table19[pos++] = 20480;
        table19[pos++] = 1;
        table19[pos++] = -97;
        table19[pos++] = 122;
        table19[pos++] = 1;
        table19[pos++] = 4;
        table19[pos++] = 6400;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 60;
        table19[pos++] = 36;
        table19[pos++] = 1;
        table19[pos++] = 433;
        table19[pos++] = 4224;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 159;
        table19[pos++] = 101;
        table19[pos++] = 1;
        table19[pos++] = 435;
        table19[pos++] = 3328;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 35;
        table19[pos++] = 265;
        table19[pos++] = 1;
        table19[pos++] = 435;
        table19[pos++] = 3584;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 65;
        table19[pos++] = 280;
        table19[pos++] = 1;
        table19[pos++] = 435;
        table19[pos++] = 3840;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 185;
        table19[pos++] = 291;
        table19[pos++] = 1;
        table19[pos++] = 438;
        table19[pos++] = 5248;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 30;
        table19[pos++] = 132;
        table19[pos++] = 0;
        table19[pos++] = 440;
        table19[pos++] = 7169;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 8;
        table19[pos++] = 198;
        table19[pos++] = 0;
        table19[pos++] = 436;
        table19[pos++] = 5504;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 30;
        table19[pos++] = 236;
        table19[pos++] = 0;
        table19[pos++] = 435;
        table19[pos++] = 2176;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 2;
        table19[pos++] = 229;
        table19[pos++] = 1;
        table19[pos++] = 435;
        table19[pos++] = 2432;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 205;
        table19[pos++] = 274;
        table19[pos++] = 1;
        table19[pos++] = 434;
        table19[pos++] = 2560;
        table19[pos++] = 3072;
        table19[pos++] = 0;
        table19[pos++] = 71;
        table19[pos++] = 198;
        table19[pos++] = 0;
        table19[pos++] = 439;
        table19[pos++] = 6656;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 110;
        table19[pos++] = 173;
        table19[pos++] = 0;
        table19[pos++] = 14;
        table19[pos++] = 0;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 100;
        table19[pos++] = 198;
        table19[pos++] = 1;
        table19[pos++] = 437;
        table19[pos++] = 5888;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 180;
        table19[pos++] = 40;
        table19[pos++] = 0;
        table19[pos++] = 432;
        table19[pos++] = 6912;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 147;
        table19[pos++] = 169;
        table19[pos++] = 1;
        table19[pos++] = 9;
        table19[pos++] = 4608;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 84;
        table19[pos++] = 248;
        table19[pos++] = 1;
        table19[pos++] = 9;
        table19[pos++] = 4864;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 159;
        table19[pos++] = 240;
        table19[pos++] = 1;
        table19[pos++] = 428;
        table19[pos++] = 7680;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 112;
        table19[pos++] = 301;
        table19[pos++] = 0;
        table19[pos++] = 429;
        table19[pos++] = 7680;
        table19[pos++] = 20480;
        table19[pos++] = 0;
        table19[pos++] = 110;
        table19[pos++] = 233;
        table19[pos++] = 0;
        for (int n = 0; n < flagArr2.length; n++) {
            flagArr2[n] = false;
        }
        flagArr2[10] = true;
    }

    private static void spawnParticles(int x, int y, int count, int baseLife, int lifeSpread,
            int startTick) {
        for (int n = 0; n < count; n++) {
            int vx = -800 + (nextRandom() % 1600);
            int vy = -800 + (nextRandom() % 1600);
            table18[buff123 * 6] = x << 10;
            table18[buff123 * 6 + 1] = y << 10;
            table18[buff123 * 6 + 2] = vx;
            table18[buff123 * 6 + 3] = vy;
            table18[buff123 * 6 + 4] = startTick;
            table18[buff123 * 6 + 5] = baseLife + (nextRandom() % lifeSpread);
            buff123 = (1 + buff123) % 1000;
        }
    }

    private static void drawTrack(int phase, int progress) {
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
        drawColumn(0, 0, 240, 178, skyTop, skyBottom, 12, 0);
        drawColumn(0, 178, 240, 142, groundTop, groundBottom, 12,
                0);
        int entry = 0;
        while (entry < table19.length) {
            if ((phase << 10) + progress >= table19[entry + 1]
                    && (phase << 10) + progress < table19[entry + 2]
                    || (phase == 0 && table19[entry + 6] == 1)) {
                if (table19[entry + 3] != 0) {
                    // Tiled row: alternate between two sprites across the screen width.
                    int tile = 0;
                    int x = table19[entry + 4];
                    while (x < 240) {
                        drawCell(table19[entry] + (tile & 1), x,
                                table19[entry + 5],
                                20, 0);
                        tile++;
                        x += getImageWidth(table19[entry]
                                + ((tile - 1) & 1));
                    }
                } else {
                    int spriteId = table19[entry];
                    if (spriteId == 14 && progress != 0
                            && (progress < 256 || phase != 1)
                            && (progress != 1023 || phase != 2)) {
                        spriteId = 13;
                    }
                    int y = table19[entry + 5];
                    if (spriteId == 429) {
                        y += 1 + (((table7[(tick >> 2) % 360] << 1) >> 16));
                    }
                    drawCell(spriteId, table19[entry + 4], y,
                            20, 0);
                    if (flag45 && !flagArr2[entry / 7]) {
                        int cols = getImageWidth(table19[entry]) >> 4;
                        int rows = getImageHeight(table19[entry]) >> 4;
                        int cellW = getImageWidth(table19[entry]) / (1 + cols);
                        int cellH = getImageHeight(table19[entry]) / (1 + rows);
                        int py = table19[entry + 5] + (cellH >> 1);
                        int row = 0;
                        while (row < 1 + rows) {
                            int px = table19[entry + 4] + (cellW >> 1);
                            int col = 0;
                            while (col < 1 + cols) {
                                spawnParticles(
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
                        flagArr2[entry / 7] = true;
                    }
                }
            }
            entry += 7;
        }
    }

    private static void drawScene() {
        int level = (buff188 * 2) + buff189;
        int i$state = speedLevel(level) << 10;
        int i$approach = buff124 >> 2;

        if (i$state != 0) i$state += i$approach;
        if (!flag45) i$approach = (1024);

        if (i$state != 0 && i$approach > 1023) i$state = (speedLevel(level) + 1) << 10;

        buff125 += etime0;

        while (buff125 >= (1000 / 33)) {
            // spawn particles
            if ((i$state >> 10) == 3 && i$approach < 1024) {
                for (int locked = 0; locked < 16; ++locked) {
                    int x = (i$state & 1023) * 240,
                        y = (nextRandom() % 320) << 10,
                        z = (400 + nextRandom() % 800),
                        d = ((-15) + nextRandom() % 1280);

                    table18[buff123 * 6 + 0] = x;
                    table18[buff123 * 6 + 1] = y;
                    table18[buff123 * 6 + 2] = z;
                    table18[buff123 * 6 + 3] = d;

                    table18[buff123 * 6 + 4] = tick;
                    table18[buff123 * 6 + 5] = 250 + nextRandom() % 1000;
                    buff123 = (buff123 + 1) % 1000;
                }
            }

            // move live particles
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (table18[timeA + 4] != -1) {
                    int timeD = tick - table18[timeA + 4];
                    if (timeD >= 0 && timeD < table18[timeA + 5]) {
                        table18[timeA + 3] += 32;
                        table18[timeA + 0] += table18[timeA + 2];
                        table18[timeA + 1] += table18[timeA + 3];
                    }
                }
            }

            buff125 -= (1000 / 33);
        }

        flag14 = false;

        // draw level in background
        int gun = ((i$state & 1023) * 240) >> 10;

        if ((i$state >> 10) == 1) {
            drawTrack(1, i$state & 1023);
        } else if ((i$state >> 10) == 3) {
            // split the screen between two tracks
            int t0 = (i$state >> 10),
                p0 = (i$state & 1023),
                t1 = (i$state >> 10) - 1,
                p1 = (i$state & 1023);

            if (t0 == 1 || t0 == 2) p0 = 1023;
            if (t1 == 1 || t1 == 2) p1 = 1023;

            setClip(0, 0, gun, 320);
            drawTrack(t0, p0);

            setClip(gun, 0, 240 - gun, 320);
            drawTrack(t1, p1);

            setClip(0, 0, 240, 320);

        } else {
            drawTrack(i$state >> 10, i$state & 1023);
        }

        int i$rand = (level * 4);

        if (i$approach >= 1024) {
            // draw scrolling sprites
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
            for (int track = 0; track < i$rand; ++track) {
                int a0 = ((256 - ((track & 3) * 64)));
                int po0 = ((hash(track * 51 + track * 41 + track * 31)) % 240);
                int po1 = (((buff124 * a0) >> 8) * 320 >> 12);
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

        int ww = textWidth(level + "");
        int y0 = 0 + getFontHeight(40963) * 2;
        drawTextAligned(level + "", 240 / 2 - ((ww + 28) >> 1), y0, 0x14);
        drawCell(446, 240 / 2 + ((ww + 28) >> 1), y0 - 2 + 20, 0x28, 0);

        // draw particles
        for (int i = 0; i < 1000 * 6; i += 6) {
            if (table18[i + 4] != -1) {
                int i$delta = tick - table18[i + 4];
                if (i$delta >= 0 && i$delta < table18[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / table18[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, (int) (table18[i + 0] >> 10), (int) (table18[i + 1] >> 10), 3, 0);
                }
            }
        }

        buff124 += etime0;

        // draw text box
        if (i$approach >= 1024) {
            drawWrappedText(buff44, buff41, buff42, buff45);
        }

        boolean bl = false;
        if ((int) (buff45) > 0) {
            bl = true;
        }
        boolean br = false;
        if ((int) (buff45) < (int) (buff24 - 1)) {
            br = true;
        }

        drawArrows(bl, br);
    }

    private static void initAnchors() {

        allocateBuffers();

        buff126 = 0;
        buff129 = 0;
        buff127 = 0;

        buff130 = 0;

        flag29 = false;
        playSound(0, 128, 1);

        flag53 = true;
    }

    private static void finishAnchors() {
        releaseBuffers();
        flag29 = true;
    }

    private static void updateAnchors() {
        buff126 += etime0;

        if (buff126 > 3000) buff129 = 1;
        if (buff126 > 6000) buff129 = 2;
        if (buff126 > 9000) buff129 = 3;
        if (buff126 > 12000) buff129 = 4;
        if (buff126 > 16000) {
            GameScreen.instance0.keyPressed(offsetTable[17] - 50);
        }

        // spawn anchor effects
        if (buff129 != buff130) {
            buff127 = 0;

            if (buff129 != 4) {
                int w = 87;
                int h = 114;
                if (buff129 == 2) {
                    w = 133;
                    h = 45;
                }

                int w_increase = (w >> 3);
                int h_increase = (h >> 3);

                for (int y = 0; y < h; y += h_increase) {
                    for (int x = 0; x < w; x += w_increase) {
                        spawnParticles(
                                (int) (240 / 2 - (w >> 1) + x + nextRandom() % w_increase),
                                (int) (320 / 2 - (h >> 1) + y + nextRandom() % h_increase), 5, 200, 2000,
                                tick + nextRandom() % 400);
                    }
                }
            }
        }

        buff130 = buff129;

        // integrate particles
        buff128 += etime0;
        while (buff128 >= (1000 / 33)) {

            // spawn anchors
            if (buff129 == 4) {
                for (int i = 0; i < 25; ++i) {
                    int i$x = (buff127 >> 1) * 240;
                    if (i$x > 245760) break;

                    int i_x = (i$x);
                    int i_y = (nextRandom() % 320) << 10;

                    int i_px = (400 + nextRandom() % 800),
                        i_py = ((-15) + nextRandom() % 1280);

                    table18[buff123 * 6 + 0] = i_x;
                    table18[buff123 * 6 + 1] = i_y;
                    table18[buff123 * 6 + 2] = i_px;
                    table18[buff123 * 6 + 3] = i_py;

                    table18[buff123 * 6 + 4] = tick;
                    table18[buff123 * 6 + 5] = 250 + nextRandom() % 1000;
                    buff123 = (buff123 + 1) % 1000;
                }
            }

            // integrate anchor paths
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (table18[timeA + 4] != -1) {
                    int timeD = tick - table18[timeA + 4];
                    if (timeD >= 0 && timeD < table18[timeA + 5]) {
                        table18[timeA + 3] += 32;
                        table18[timeA + 0] += table18[timeA + 2];
                        table18[timeA + 1] += table18[timeA + 3];
                    }
                }
            }

            buff128 -= (1000 / 33);
            buff127 += (1000 / 33);
        }
    }

    private static void drawBonusRound() {
        // draw background

        int lift = ((buff127 >> 1) * 240) >> 10;

        if (buff129 < 4) {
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
        if ((buff129 > 0 && buff127 < 500) || (buff129 == 4 && buff127 < 2500) || (buff129 < 4 && buff127 > 5250 + 500))
            drawCell(13, 240 / 2, 240, 3, 0);
        else {
            drawCell(14, 240 / 2, 240, 3, 0);
        }

        if (buff129 == 1) {
            int pad = 0;
            int sy = 0;
            drawCell(425, 240 / 2, 174, 33, 0);
            drawCell(426, 240 / 2, 174, 17, 0);

        }
        if (buff129 == 2) {
            drawCell(423, 240 / 2, 320 / 2, 3, 0);
        }
        if (buff129 == 3) {
            drawCell(422, 240 / 2, 320 / 2, 3, 0);
        }

        if (buff129 == 4) {
            setClip((int) (lift), 0, -(int) (lift - 240), 320);
            drawCell(422, 240 / 2, 320 / 2, 3, 0);
            setClip(0, 0, 240, 320);

            setClip(0, 0, (int) (lift), 320);
            drawCell(424, 240 / 2, 320 / 2, 3, 0);
            drawCell(9, 1, 320 - getFontHeight(1024), 0x24, 0);
            setClip(0, 0, 240, 320);
        }

        // particles
        for (int i = 0; i < 1000 * 6; i += 6) {
            if (table18[i + 4] != -1) {
                int i$delta = tick - table18[i + 4];
                if (i$delta >= 0 && i$delta < table18[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / table18[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, (int) (table18[i + 0] >> 10), (int) (table18[i + 1] >> 10), 3, 0);
                }
            }
        }
    }

    private static void pollTimer() {
        // wait for a frame at most once every 100 ticks
        if (buff131 > tick) buff131 = 0;

        if (tick - buff131 > 100) {
            waitForFrame();
            buff131 = tick;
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

        if (buff161 != 11) {
            if (buff161 != 10) {
                if (buff161 != 25) {
                    if ((buff122 & 0x10) != 0) {
                        if (buff161 != 29 || ((etimeBak / 200) & 1) == 0) {

                            int bw = buff113 * 116 / 17000;
                            int lbw = buff133 * 116 / 17000;

                            // draw boost meter
                            for (int p = 6; p <= 110; p += 14) {
                                drawCell(462, p, 318, 0x24, 0);
                            }

                            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
                            canvasGraphics.fillRect(3 + bw, 306,
                                              116 - bw, 10);

                            buff134 += etime0;

                            if (buff113 != buff132) {
                                buff133 = buff113 - buff132;
                                buff134 = 0;
                            }

                            setClip(7, 0, 108, 320);
                            drawCell(464, 3 + bw, 318, 0x24, 0);
                            setClip(0, 0, 240, 320);

                            if (buff134 > 500 * 3) {
                                buff133 = 0;
                            }

                            int eo = 500 * 3;

                            if (buff133 < 0) eo = 500 * 3 / 4;

                            if (buff134 < eo) {
                                setClip(3 + bw, 306, 116 - bw, 10);

                                int spd = 25;
                                if (buff133 <= 0) spd = -lbw * 2;

                                int max_F = (eo - buff134) * spd / eo;

                                for (int a = 0; a < max_F; ++a) {
                                    int tFrame = (a & 3);
                                    int i$p = 0;

                                    if (tFrame >= 3) {
                                        tFrame = 12;
                                        i$p = ((etimeBak + (a * 314)) >> 8) & 3;
                                        if (i$p == 1) i$p = 1;
                                        if (i$p == 2) i$p = 2;
                                        if (i$p == 3) i$p = 3;
                                    } else {
                                        tFrame = 5 + tFrame;
                                    }

                                    int px;
                                    int py;
                                    if (buff133 > 0) {
                                        px = 3 + bw + (table7[((hash(a) >> 1) % 360 + tFrame + (tick >> 3)) % 360] * 3 >> 16);

                                        py = 309 + (table7[(a * 150 + tFrame + (tick >> 4)) % 360] * 9 >> 16);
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

                            buff132 = buff113;
                        }
                    }
                }
            }
        }

        if (buff161 == 12 || buff161 == 10) {

            int ox = 2;

            int cmi = buff48;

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

            String i$s = table11[12] + "/" + buff88;
            drawTextAligned(i$s, ox, 2, 0x14);

            if (buff180 != 0 || buff181 != 0) {
                i$s = buff135 + "";

                int ow = 238 - textWidth(i$s);
                drawTextAligned(i$s, ow, 2, 0x14);

                if (flag30) {
                    drawCell(45, ow, 2, 24, 0);
                }
            }
        }

        if (buff161 != 11) {
            int i$cr2 = buff89 - 39;
            if (i$cr2 < 0) i$cr2 = 0;

            if (buff180 != 0 || buff181 != 0) {
                if (i$cr2 > 400 || (((i$cr2 / 20) & 1) == 0) || i$cr2 == 0) {
                    String i$s = (int) (i$cr2 / 40) + "";

                    int cx = 240 / 2 - ((textWidth(i$s) + 19) >> 1);

                    drawCell(38, cx, 2, 0x14, 0);
                    drawTextAligned(i$s, cx + 20, 2, 0x14);
                }
            }
        }

        if (buff161 == 11) {
            int i$sX = (table7[((etimeBak >> 2) % 360)] >> 8) * 240 * 6 >> 14;
            int i$sY = (table7[((etimeBak >> 2) % 360)] >> 8) * 320 * 6 >> 14;

            if (i$sX < 0) i$sX = -i$sX;
            if (i$sY < 0) i$sY = -i$sY;

            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
            colFg = 0;

            drawDirectionButton(1, 240 / 2, -1 + i$sY - 6);
            drawDirectionButton(4, 240 - i$sX + 5, 160);
            drawDirectionButton(6, 240 / 2, 321 - i$sY + 6);
            drawDirectionButton(3, i$sX - 5, 160);
        }
    }

    private static void showMessage(String i$msg, int selection) {
        setTextBox(0, i$msg, 54, 80, 170, 220 - getFontHeight(40963), 0, 0, 4, true);

        flag31 = true;

        buff136 = selection;
        buff137 = etimeBak + i$msg.length() * 50;
        buff138 = 0;
        buff140 = etimeBak + 1900;
    }

    private static void handleKeys(int n) {

        if (flag32 && (etimeBak < (int) (buff140))) {
            return;
        }

        if ((keyMatches(n, 196616))) {
            if (!(hasReleased(1))) {
                flag31 = false;

                if (buff161 == 29) buff159 = etimeBak + 2500;

                if (buff136 != -1) {
                    if (buff161 == 26) {
                        buff165 = 1;
                    }

                    selectItem(buff136);
                }

                if (buff136 == -2) {
                    markChangedSeed();
                    flag44 = true;
                }
            }

            flag28 = false;
        }

        if (buff161 == 22 && (keyMatches(n, 43))) {
            flag31 = false;
            markChangedSeed();

            flag28 = false;
            flag44 = true;
        } else if (buff161 == 26 && (keyMatches(n, 43))) {
            flag31 = false;
            buff161 = 12;

            return;
        }

        if ((keyMatches(n, 131074))) {
            hasReleased(1);
        }

        if ((keyMatches(n, 131072))) {
            hasReleased(3);
        }

        // reset key combination
        if (flag28 && keyMatches(n, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void drawMessageBox() {
        if (flag32 && (etimeBak < (int) (buff140))) {
            return;
        }

        flag32 = false;

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffffffff);
        canvasGraphics.fillRect(buff37, buff38,
                          buff39, buff40);

        // draw box border

        // corners
        drawCell(460, buff37,
                 buff38 + buff40, 0x18, 0);
        drawCell(460, buff37, buff38, 0x28, 1);
        drawCell(460, (buff37 + buff39), buff38, 0x24, 2);
        drawCell(460, (buff37 + buff39), (buff38
                                              + buff40), 0x14, 3);

        setClip(buff37, 0, buff39, 320);
        // top and bottom
        for (int t = buff37;
             t < buff37 + buff39; t += 8) {
            drawCell(459, t, buff38, 0x24, 2);
            drawCell(459, t,
                     buff38 + buff40, 0x14, 0);
        }


        setClip(0, buff38, 240, buff40);
        // sides
        for (int t = buff38;
             t < buff38 + buff40; t += 8) {
            drawCell(459, buff37, t, 0x18, 1);
            drawCell(459, buff37 + buff39, t, 0x14, 3);
        }

        setClip(0, 0, 240, 320);

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff5cc9e6);
        canvasGraphics.fillRect(0, 320 - getFontHeight(40963), (int) (0 + 240), getFontHeight(40963));
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xffb1e7fa);
        canvasGraphics.fillRect(0, 320 - getFontHeight(40963), (int) (0 + 240), 1);

        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xff000000);
        colFg = 16777215;
        drawWrappedText(buff44, buff41, buff42, buff45);

        // pick the portrait frame while the message is being shown
        if (etimeBak < (int) (buff137) && tick > buff138) {
            buff138 = tick + nextRandom() % 15 * (nextRandom() % 15) + 60;
            buff139 = (int) (nextRandom() % 4);
        } else if (etimeBak >= (int) (buff137)) {
            if (buff161 == 21 || buff161 == 28)
                buff139 = (int) (3);
            else
                buff139 = (int) (0);
        }

        int id = 447 + (buff48 - 1) * 4;
        drawCell(id + buff139,
                 0 + (int) (0),
                 320 - getFontHeight(40963), 0x24, 0);

        // draw menu arrows
        boolean bl = false;
        if ((int) (buff45) > 0) {
            bl = true;
        }
        boolean br = false;
        if ((int) (buff45) < (int) (buff24 - 1)) {
            br = true;
        }

        drawArrows(bl, br);

        // draw header
        if (buff161 != 22 && buff161 != 26) {

            drawSoftkeys(60, 149);
        } else {
            drawSoftkeys(141, 142);
        }

    }

    private static void initLevel() {
        buff150 = buff149 =
                        byteData1[(4 + (buff180 * 6 * 5) + (buff181 * 5) + buff182)];

        buff143 = table11[10];
        buff144 = 0;
        buff151 = getHighScore(buff180, buff181, buff182);

        flag33 = true;

        flag34 = false;
        flag37 = false;

        flag38 = false;
        flag39 = false;

        flag40 = false;

        int prize_i = 0;
        if (buff149 < 1) prize_i = 1;

        // all targets reached
        if (buff88 == table11[12]) {
            table11[10] += 10 * 100;

            if (buff149 < 2) prize_i++;

            int side1sum = sumCardScores();
            int side2sum = side1sum + prize_i;

            if (compareStages(side1sum, side2sum) != 0) {
                flag38 = true;
            } else {
                flag38 = false;
            }
        }

        // ten points per 40 units of bonusEnabled
        if (buff89 > 0)
            table11[10] += (buff89 / 40) * 10;

        // boost bonus
        int pr = (1000 * buff113 / 17000);

        if (pr < 0) pr = 0;
        if (pr > 1000) pr = 1000;

        prize_i = pr;

        table11[10] += ((prize_i * 1000) / 1000);

        if (buff149 == 0) {
            buff149 = 1;
        }

        buff145 = 1000;
        buff142 = 0;
        byteState2 = 1;

        buff141 = etimeBak;
        flag36 = false;
        buff152 = 0;

        boolean i$v = false;
        if (buff150 == 0) i$v = true;
        flag35 = i$v;

        buff154 = 0;
    }





private static void handleKey(int key)
{
 if (keyMatches(key, 196616)) // 确认键
 {
  if (byteState2 < 7)
   advanceTo(7); // 快速跳到结算结果
  else if (flag38) {
   byteState2 = 9;
   flag38 = false;
  } else {
   markChangedSeed();
   flag31 = false;
   flag44 = true;
   flag33 = false;
  }
  return;
 }

 if (keyMatches(key, 43) && byteState2 >= 7)
 {
  selectItem(5);
  flag33 = false;
 }
}

private static void advanceTo(int targetStage) {
 flag40 = true; // 启用加速模式

 if (byteState2 < targetStage) {
  while (byteState2 < targetStage && !flag34) {
   runPhase(); // 连续推进到目标阶段
  }
 }

 flag40 = false; // 加速结束
}

private static void updateCounting()
{
 buff152 = buff143;

 if (!flag34)
 {
  final int elapsed = etimeBak - buff141;

  if (buff145 > elapsed)
  {
   if (buff142 == 6) {
    buff148 -= GameScreen.etime0 >= 15 ? GameScreen.etime0 : 15;
   }

   return;
  }

  if (!flag36 || buff152 == buff143) {
   buff141 = etimeBak;
   buff145 = 0;
   runPhase();
  }
 }
}



private static void runPhase()
{

 switch (buff142)
 {
 case 0:
  byteState2 = 2;
  buff148 = 0;
  buff146 = table11[12];
  buff147 = buff88;
  buff145 = 500;
  flag36 = true;
  flag35 = false;

  if (buff149 < 1)
  {
   buff149 = 1;
   flag35 = true;
  }

  ++buff142;
  break;

 case 1:
  if (buff148 < buff146)
  {
   buff148 += 1;
   buff145 = 100;
   flag36 = true;
  }
  else
  {
   buff142++;
   buff145 = 500;
   flag36 = true;

   if (buff146 != buff147)
   {
    buff142 += 2;
   }
  }

  break;

 case 2:
  byteState2 = 3;
  buff147 = 1000;
  buff148 = 1000;
  buff146 = 1;
  buff145 = 500;
  flag36 = true;
  buff149 = 2;
  ++buff142;
  break;

 case 3:
  if (buff148 > 0)
  {
   final int step = GameScreen.etime0 >= 15 ? GameScreen.etime0 : 15;
   buff148 -= step;
   buff143 += step;

   if (buff148 < 0)
   {
    buff143 += buff148;
    buff148 = 0;
   }

   buff145 = step <= 15 ? 15 - step : 0;

   if (!flag40 && tick > buff154)
   {
    buff154 = tick + 150;
   }
  }
  else
  {
   ++buff142;
   buff145 = 1000;
   flag36 = true;
  }

  break;

 case 4:
  byteState2 = 6;
  buff148 = 1000 * buff113 / 17000;


  if (buff148 < 0)
  {
   buff148 = 0;
  }
  else if (buff148 > 1000)
  {
   buff148 = 1000;
  }

  buff147 = buff148;
  buff145 = 500;
  buff144 = buff143;
  ++buff142;
  break;

 case 5:
  if (buff148 > 0)
  {
   final int step = GameScreen.etime0 >= 15 ? GameScreen.etime0 : 15;
   buff148 -= step;
   buff143 = buff144 + 1000 * (buff147 - buff148) / 1000;
   buff145 = step <= 15 ? 15 - step : 0;

   if (!flag40 && tick > buff154)
   {
    buff154 = tick + 150;
   }
  }
  else
  {
   buff142++;
   buff145 = 500;
   buff143 = buff144 + 1000 * buff147 / 1000;
   flag36 = true;
  }

  break;

 case 6:
  byteState2 = 4;
  buff148 = buff89 / 40;
  buff145 = 700;
  ++buff142;
  break;

 case 7:
  if (buff148 > 0)
  {
   buff148 -= 5;
   buff143 += 50;
   if (buff148 < 0)
   {
    buff143 += 10 * buff148;
    buff148 = 0;
   }

   buff145 = 100;

   if (!flag40 && tick > buff154)
   {
    buff154 = tick + 150;
   }
  }
  else
  {
   ++buff142;
   buff145 = 500;
   flag36 = true;
  }

  break;

 case 8:
  byteState2 = 7;
  buff148 = 0;
  buff145 = 500;
  ++buff142;

  if (buff143 <= buff151)
  {
   buff145 = 1000;
   buff142 += 2;
   buff153 = etimeBak + 100;
   flag34 = true;
   return;
  }

  buff153 = etimeBak + 10000;
  advanceTo(8);
  break;

 case 9:
  byteState2 = 8;
  buff148 = buff151;
  buff145 = 500;
  ++buff142;
  playSound(9, 128, 1);
  flag39 = true;
  break;

 case 10:
  flag37 = true;

  if (buff148 < buff143)
  {
   final int step = GameScreen.etime0 >= 15 ? GameScreen.etime0 : 15;
   buff148 += step;

   if (buff148 > buff143)
   {
    buff148 = buff143;
   }

   buff145 = step <= 15 ? 15 - step : 0;

   if (!flag40 && tick > buff154)
   {
    buff154 = tick + 150;
   }

   break;
  }

  ++buff142;
  buff145 = 500;
  flag36 = true;
  flag37 = false;
  buff153 = etimeBak;
  flag34 = true;
  break;

 default:
  break;
 }

}



private static void drawPanel(boolean withDividers)
{
 GameScreen.drawColumn(11, (319 - GameScreen.getFontHeight(0)) / 2 - 60, 218, 120, 6080998, 11659258, 12, 0);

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


private static void drawGame()
{
 int elapsed = etimeBak - buff141;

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

 if (byteState2 != 7 || etimeBak - buff153 < 1500 || ((etimeBak - buff153 - 1500) / 1000 & 1) == 0)
 {
  showCurrent = 1;
 }

 drawPanel(true);
 colFg = 0;

 if (byteState2 == 9)
 {
  drawText(40963, texts[166], 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2 - 2, 17);
  drawText(40963, texts[167], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2 + 2, 17);

  if (buff180 == 1)
  {
   final short tile = shortTable3[104];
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
   final short tile = shortTable3[224];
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

  if (byteState2 == 2 && buff149 == 1 && buff148 == buff147)
  {
   if ((etimeBak / 200 & 1) == 0)
   {
    drawCell(44, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
   else
   {
    drawCell(43, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
  }
  else if (flag35 && blinkOn == 0)
  {
   drawCell(42 + buff149 - 1, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }
  else
  {
   drawCell(42 + buff149, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }

  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
  drawText(40964, new StringBuffer().append(texts[42 + buff180 * 6 + buff181]).append(" - ").append(buff182 + 1).toString(), px + 13, titleY - GameScreen.getFontHeight(40964) / 2, 20);
  DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-16777216);

  if (byteState2 == 1)
  {
   drawText(40963, new StringBuffer().append(texts[158]).append(' ').append(buff182 + 1).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2, 17);
   drawText(40963, texts[159], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2, 17);
  }
  else
  {
   String caption = null;

   switch (byteState2)
   {
   case 2:
    if (buff148 == buff147)
    {
     if ((etimeBak / 200 & 1) == 0)
     {
      caption = texts[160];
     }
    }
    else
    {
     caption = texts[163 + buff180];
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

   switch (byteState2)
   {
   case 2:
   {
    final String countText = new StringBuffer().append(buff148).append('/').append(buff147).toString();
    final int tile = 22 + buff180;
    final int startX = 120 - (GameScreen.getImageWidth(tile) + 2 + textWidth(countText)) / 2;
    drawCell(tile, startX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    drawTextAligned(countText, startX + GameScreen.getImageWidth(tile) + 2, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
    break;
   }

   case 3:
    drawTextAligned(new StringBuffer().append(buff148).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   case 4:
   {
    final String countText = new StringBuffer().append(buff148).toString();
    final int startX = 120 - (19 + 2 + textWidth(countText)) / 2;
    drawCell(38, startX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    drawTextAligned(countText, startX + 19 + 2, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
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

    if ((remaining = buff148) < 0)
    {
     remaining = 0;
    }

    final int rawX = 21 + buff148 * (barEnd - 21) / 1000;
    final int fillX = 21 + remaining * (barEnd - 21) / 1000;
    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-16777216);
    canvasGraphics.fillRect(fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9 + 7, barEnd - fillX, 10);
    drawCell(464, fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    final int boostLevel = 1000 * buff113 / 17000;
    final int spread = boostLevel * (barEnd - 21) / 1000;
    final int sparkCount = (1000 - remaining) * spread * 2 / 1000;
    setClip(21, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9, barEnd, 19);

    for (int n = 0; n < sparkCount; ++n)
    {
     final int sparkX = 21 + (hash(n * 31) >> 1) % spread
       + (table7[((hash(n * 19) >> 1) + (tick >> 3)) % 360] * 7 >> 16);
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

       if ((transform = etimeBak + n * 314 >> 8 & 3) == 1)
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
    drawTextAligned(new StringBuffer().append(buff148).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   default:
    break;
   }

   if (!flag37 || (etimeBak / 200 & 1) == 0)
   {
    final String scoreText = showCurrent != 0 ? new StringBuffer().append(buff152).toString() : new StringBuffer().append(buff151).toString();
    int slide = 0;

    if (byteState2 == 7 || byteState2 == 8)
    {
     slide = ((319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2)) * (etimeBak - buff153) / 500;
    }

    if (slide > (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2))
    {
     slide = (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2);
    }
    else if (slide < 0)
    {
     slide = 0;
    }

    int scoreX = (240 - (textWidth(scoreText) + 1)) / 2 - 24;

    if (flag39)
    {
     drawCell(45, scoreX, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - slide, 6, 0);
    }

    scoreX += 25;
    drawTextAligned(scoreText, scoreX, (319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - slide, 6);
   }
  }
 }

 int headerTime;
 int headerExtra;

 if (byteState2 < 7)
 {
  headerTime = 150;
  headerExtra = -1;
 }
 else if (buff142 >= 7)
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
 table20 = new int[90];
 final byte[] record = GameScreen.readRecord("tchs");

 if (record != null)
 {
  try
  {
   inBuff1 = new ByteArrayInputStream(record);
   inStream = new DataInputStream(inBuff1);

   // 第一个世界有 6 个关卡，其余世界各 5 个
   for (int world = 0; world < 3; ++world)
   {
    for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
    {
     for (int slot = 0; slot < table22[world * 108 + stage * 18 + 1]; ++slot)
     {
      table20[world * 6 * 5 + stage * 5 + slot] = inStream.readInt();
     }
    }
   }

   inBuff1 = null;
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
   for (int slot = 0; slot < table22[world * 108 + stage * 18 + 1]; ++slot)
   {
    final int defaultScore = table22[world * 108 + stage * 18 + 3 + slot * 3 + 2];
    table20[world * 6 * 5 + stage * 5 + slot] = defaultScore;
   }
  }
 }

}


private static void drawLabel(final int world, final int stage, final int slot, final int score)
{
 if (score > table20[world * 6 * 5 + stage * 5 + slot])
 {
  table20[world * 6 * 5 + stage * 5 + slot] = score;
 }

}

private static int getHighScore(final int world, final int stage, final int slot)
{
 return table20[world * 6 * 5 + stage * 5 + slot];
}


private static void saveHighScores()
{
 try
 {
  outBuff0 = new ByteArrayOutputStream();
  outStream = new DataOutputStream(outBuff0);

  for (int world = 0; world < 3; ++world)
  {
   for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
   {
    for (int slot = 0; slot < table22[world * 108 + stage * 18 + 1]; ++slot)
    {
     outStream.writeInt(table20[world * 6 * 5 + stage * 5 + slot]); //每个关卡的最高分
    }
   }
  }

  final byte[] record = outBuff0.toByteArray();
  outBuff0 = null;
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



private static void initGame()
{
    buff157 = 0;
    buff158 = 0;
    GameScreen.loadImageGroup(3);
    GameScreen.requestSoundBank(2);
    table11 = new int[14];
    GameScreen.loadOrbitTables();
    GameScreen.allocSlots();
    GameScreen.allocParticles();

    GameScreen.setMode(1);
    GameScreen.loadLevel(3);
    GameScreen.updateCooldowns();
    GameScreen.initCameraBounds();

    table21 = GameScreen.readInts(0, 5316, 288, (int[]) null);

    buff160 = 0;
    buff85 = -1;
    GameScreen.setSelection(0);
    buff89 = 60 * 40 * 60;
}

    public static boolean[] unlocked;


    private static void setSelection(final int sel) {
        flag41 = false;
        switch (sel) {
            case 0:
            case 1:
                flag41 = true;
                buff112 = 0;
                table11[0] = 16384 + hash(sel * 2 + 420) % (32768);
                table11[1] = -65536 - hash(sel * 2 + 999) % (32768);
                setCameraTarget(0, 0, true);
                break;
            case 3:
            case 4:
                flag41 = true;
                buff112 = 10000;
                buff111 = 16640 + hash(sel * 3 + 689) % (5000);
                table11[0] = 196608;
                table11[1] = 49152;
            case 2:
                setCameraTarget(563200, 67584, false);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                flag41 = true;
                buff112 = 5500;
                buff111 = 26880;
                table11[0] = 212992;
                table11[1] = 212992;
            case 5:
                setCameraTarget(788480, 77 * 4096, false);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                flag41 = true;
                buff112 = 11000;
                buff111 = 67840 + (hash(sel * 38 + 98) % (256 * 5));
                table11[0] = 40 * 4096;
                table11[1] = 64 * 4096;
            case 10:
                setCameraTarget(0, 428032, false);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                flag41 = true;
                buff112 = 0;
                table11[0] = 76 * 4096 + (nextRandom() % (1024));
                table11[1] = 72 * 4096;
            case 15:
                setCameraTarget(382976, 154 * 4096, false);
                break;
            case 23:
            case 24:
            case 25:
                flag41 = true;
                buff112 = 0;
                table11[0] = 108 * 4096;
                table11[1] = 128 * 4096;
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
                flag41 = true;
                buff112 = 7000;
                buff111 = 46080;
                table11[0] = 16 * 4096;
                table11[1] = 192 * 4096;

                // intended fallthrough

            case 26:
                setCameraTarget(0, 220 * 4096, false);
                break;
            case 99:
                setMode(100);
                buff155 = sel;
                buff156 = 0;
                return;
            default:
                setCameraTarget(337920, 308 * 4096, false);
                break;
        }
        resetPlayerState();
        buff60 = nextRandom() % (92160);
        String s = "";
        if (table21[sel * 2] != -1) {
            if (sel == 35) {
                s += texts[table21[sel * 2]] + texts[table21[sel * 2 + 1]];
            } else {
                s += "\u00131:" + texts[table21[sel * 2]] + "\u00132:" + texts[table21[sel * 2 + 1]];
            }
        }
        setTextBox(3 | 10 << 12, s, 0, 0, 240, (sel == 35) ? 10000 : 320, 1, 1, (sel < 24) ? 4 : 8, true);
        buff155 = sel;
        buff156 = 0;
    }


    private static void tickFrame() {
        buff158 = etime0;
        buff157 += buff158;
        buff156 += buff158;
        buff160 += buff158;
        if (buff156 > 3000 && buff155 < 35) {
            setSelection(buff155 + 1);
        }
        if ((320 * 1 - (320 * buff156 >> 13)) + (1 + buff31) * getFontHeight(3 | 10 << 12) < 0) {
            if (buff155 == 35) {
                setSelection(99);
            }
        }
        while (buff160 > 25) {
            buff160 -= 25;
            if (flag41) {
                updatePlayer();
                updateOrbits(table11[2], table11[3]);
            }
            updateParticles();
        }
        moveCameraTowardTarget();
        flag14 = false;
    }


    private static void renderFrame() {
        if (buff155 == 99) {
            drawPageArrows();
            drawSoftkeys(34, -1);
            return;
        }
        tickFrame();
        drawGameLayer();
        if (flag41) {
            drawScene(true);
        }
        drawMapTiles(buff75 >> 10, buff76 >> 10);
        if (flag41) {
            drawScene(false);
        }
        drawParticles();
        if (buff155 == 35) {
            colFg = 0;
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(3 | 10 << 12, 0, 320 - (320 * buff156 >> 13), 0);
        } else {
            colFg = 0;
            DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
            drawWrappedText(buff44, buff41, buff42, buff45);
        }
    }

    private static void resetAnchorsA() {
        flag22 = false;
        resetRoundState();
        buff155 = -1;
        table18 = null;
        table19 = null;
        flagArr2 = null;
        initSinTables();
        buff180 = 0;
        buff181 = 0;
        buff182 = 0;
        table22 = readInts(4, 0, 1296, null);
        buff48 = -1;
        buff58 = -1;
        shortTable3 = readShorts(0, 0, 4 * 142, null);
        buff167 = 0;
        buff168 = 0;
        flag31 = false;
        flag33 = false;
        flag43 = false;
        flag32 = false;
        shortValue = 0xff;
        loadHighScores();
        flag54 = true;
    }

    private static void computeBuildFlags() {
        flag46 = true;
        flag47 = true;
        flag48 = true;

        for (int group = 0; group < 3; group++) {
            for (int slot = 0; slot < 5 + (group == 0 ? 1 : 0); slot++) {
                int lvl;
                for (lvl = 0; lvl < table22[group * 18 * 6 + slot * 6 * 3 + 1]; lvl++) {
                    byte cell;
                    if ((cell = byteData1[4 + group * 6 * 5 + slot * 5 + lvl]) == 0) {
                        flag46 = false;
                    }
                    if (cell < 2) {
                        flag47 = false;
                    }
                    if (getHighScore(group, slot, lvl) > table22[group * 18 * 6 + slot * 6 * 3 + 3 + lvl * 3 + 2]
                            || (group == 0 && slot == 0)) {
                    } else {
                        flag48 = false;
                    }
                }
            }
        }
    }


    private static void initGame2() {
        loadImageGroup(3);
        loadStrings(3);
        requestSoundBank(1 + 1);
        table11 = new int[9 + 5];
        initCameraBounds();
        loadOrbitTables();
        loadLevel(-1);
        allocSlots();
        allocParticles();
        flag42 = false;
        buff157 = 0;
        buff158 = 0;
        buff159 = 0;
        buff155 = -1;
        flag30 = false;
        buff111 = 34560;
        buff112 = 13 * 512;
        buff162 = -1;
        buff163 = -1;
        buff73 = buff111;
        buff161 = 0;
        buff165 = 0;
        loadScript();
        setCameraTarget(table11[6], table11[7], true);
        buff179 = sumCardScores();
        buff183 = buff182;
        selectItem(1 + 4);
        flag20 = false;
        pauseSound();
    }


    private static void disposeGame() {
        clearScript();
        freeParticles();
        freeSlots();
        clearCooldowns();
        releaseTables();
        table11 = null;
        releaseSoundBank(1 + 1);
        clearStrings(3);
        unloadImageGroup(3);
    }

    private static void markChangedSeed() {
        int score = sumCardScores();
        if (speedLevel(buff179) != speedLevel(score)) {
            flag45 = true;
        }
        flag42 = true;
    }

    private static void refreshSeed() {
        markChangedSeed();
    }

    private static void selectItem(int next) {
        resetKeyQueue();
        if (next == 1 + 28) {
            buff161 = next;
            buff159 = etimeBak + 2500;
            return;
        }
        if (next != 1 + 25) {
            buff160 = 0;
            buff159 = 0;
        }
        if (buff161 == 1 + 21) {
            buff165 = 0 + 1;
        }

        if (next == 1 + 4) {
            initCameraBounds();
            flag31 = false;
            selectItem(1 + 8);

            if (buff165 == 0) {
                selectItem(1 + 10);
                if (buff180 == 0 && buff181 == 0) {
                    return;
                }
                setCameraTarget((table11[6] * 22 / 16 >> 10) << 10, (table11[7] * 22 / 16 >> 10) << 10, true);
                buff172 = buff75 >> 10;
                buff173 = buff76 >> 10;
                buff174 = 0;
                buff175 = ((buff172 < (buff46 * 22 / 2) ? 1 : -1));
                buff176 = ((buff173 < (buff47 * 22 / 2) ? 1 : -1));
                buff171 = etimeBak;
                flag43 = true;
            }
            return;
        } else if (next == 1 + 8) {
            buff122 = 31;
            resetScriptState();
            updateCooldowns();
            clearParticles();
            if (buff162 != -1) {
                buff111 = buff162;
                buff112 = buff163;
                buff162 = -1;
                buff163 = -1;
            }
            buff73 = buff111;
            buff60 = 0;
            buff164 = 1;
            buff166 = 0;
            buff119 = 0;
            buff135 = 0;
            buff117 = -1;
            buff118 = -1;
            flag30 = false;

            table11[0] = table11[6];
            table11[1] = table11[7] - 1024;
            table11[2] = table7[(buff111 >> 8) % 360] >> 6;
            table11[3] = table8[(buff111 >> 8) % 360] >> 6;
            selectItem(1 + 9);
            return;
        } else if (next == 1 + 9) {
            buff71 = table11[0];
            buff72 = table11[1] + 3584;
            if (buff162 != -1) {
                buff111 = buff162;
                buff112 = buff163;
                buff162 = -1;
                buff163 = -1;
            }
            buff167 = buff157;

            buff169 = 120;
            buff170 = 160;
            buff168 = buff157;
        }

        if (next == 1 + 10) {
            buff167 = buff157;
        }

        if (next == 12) {
            if (buff162 == -1) {
                buff162 = buff111;
                buff163 = buff112;
            }
            buff160 = 0;
            resetPlayerState();
            pauseSound();
            vibrate(100);
            buff166++;
        }
        if (next == 21) {
            showMessage(texts[7 * 20 + 3], 21 + 1);
            playSound(2 + ((nextRandom() >> 1) & (2 + 1)), 4 * 40, (1));
        }
        if (next == 20) {
            initLevel();
            byte tier = 1;
            if (table11[12] >= buff88) {
                tier = 2;
            }
            playSound(6 + nextRandom() % (2 + 1), 4 * 40, 1);
            if (byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff182] > tier) {
                tier = byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff182];
            }
            byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff182] = tier;
            saveOptions();
            drawLabel(buff180, buff181, buff182, table11[10]);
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
        buff161 = next;
    }


    private static boolean hasPendingText() {
        flag12 = true;
        if (flag43) {
            int dx;
            if (etimeBak - buff171 > 20) {
                dx = (etimeBak - buff171) / 10;
                buff171 = etimeBak;
                if (buff174 == 0) {
                    buff172 += buff175 * dx;
                    if (buff175 > 0) {
                        if (buff172 >= (buff80 >> 10)) {
                            buff172 = (buff80 >> 10) - 1;
                            buff174 = (buff174 + 1) & 1;
                            buff175 = -buff175;
                        }
                    } else {
                        if (buff172 <= (buff79 >> 10) - 1) {
                            buff172 = (buff79 >> 10);
                            buff174 = (buff174 + 1) & 1;
                            buff175 = -buff175;
                        }
                    }
                } else {
                    buff173 += buff176 * dx;
                    if (buff176 > 0) {
                        if (buff173 >= (buff82 >> 10)) {
                            buff173 = (buff82 >> 10) - 1;
                            buff174 = (buff174 + 1) & 1;
                            buff176 = -buff176;
                        }
                    } else {
                        if (buff173 <= (buff81 >> 10) - 1) {
                            buff173 = (buff81 >> 10);
                            buff174 = (buff174 + 1) & 1;
                            buff176 = -buff176;
                        }
                    }
                }
            }
            buff158 = etime0;
            buff157 += buff158;
            setCameraTarget(buff172 << 10, buff173 << 10, false);
            moveCameraTowardTarget();
            return !flag42;
        }
        if (flag33) {
            updateCounting();
            return !flag42;
        }
        if (flag31) {
            buff158 = ((etime0 * 1024) >> 10);
            moveCameraTowardTarget();
            return !flag42;
        }
        if (buff161 == 1 + 26) {
            return !flag42;
        }
        if (buff161 == 1 + 28) {
            if (etimeBak > buff159) {
                buff161 = 10 + 1 + 1;
            }
            return !flag42;
        }

        buff158 = ((etime0 * 1024) >> 10);
        buff157 += buff158;
        buff159 += buff158;

        applyKeyMotion();
        buff160 += buff158;
        if (buff160 > 25 * 5) {
            buff160 = 25 * 5;
        }
        while (buff160 >= 25) {
            buff160 -= 25;

            if (buff161 != 1 + 21) {
                runScript(buff84, -1);
            }
            if (flag31) {
                flag12 = false;
                return !flag42;
            }
            if (buff161 == 10 + 1 + 1) {
                updatePlayer();
                if (flag31) {
                    flag12 = false;
                    return !flag42;
                }
                updateOrbits(table11[2], table11[3]);
                updateParticles();
            }
            if (buff135 + 100 <= table11[10]) {
                buff135 += 100;
            } else if (buff135 + 10 <= table11[10]) {
                buff135 += 10;
            } else if (buff135 + 1 <= table11[10]) {
                buff135 += 1;
            }
        }
        if (buff135 > getHighScore(buff180, buff181, buff182)) {
            flag30 = true;
        }

        if (buff161 == 11) {
            // camera target stays unchanged
        } else if (buff161 == 10) {
            table11[2] = table7[(buff111 >> 8) % 360] >> 6;
            table11[3] = table8[(buff111 >> 8) % 360] >> 6;

            int dx = table11[2] * ((((240 - buff49) / 2 / 22 - 1) * 22 + 22 / 2) * 3 / 2);
            int dy = table11[3] * ((((320 - buff50) / 2 / 22 - 2) * 22 + 22 / 2) * 3 / 2);
            if (dx < -(((((240 - buff49) / 2 / 22 - 1) * 22 + 22 / 2)) << 10)) {
                dx = -(((((240 - buff49) / 2 / 22 - 1) * 22 + 22 / 2)) << 10);
            } else if (dx > ((((240 - buff49) / 2 / 22 - 1) * 22 + 22 / 2)) << 10) {
                dx = ((((240 - buff49) / 2 / 22 - 1) * 22 + 22 / 2)) << 10;
            }
            if (dy < -(((((320 - buff50) / 2 / 22 - 2) * 22 + 22 / 2)) << 10)) {
                dy = -(((((320 - buff50) / 2 / 22 - 2) * 22 + 22 / 2)) << 10);
            } else if (dy > ((((320 - buff50) / 2 / 22 - 2) * 22 + 22 / 2)) << 10) {
                dy = ((((320 - buff50) / 2 / 22 - 2) * 22 + 22 / 2)) << 10;
            }
            buff177 = ((table11[0] * 22 / 16 >> 10) << 10) + dx;
            buff178 = ((table11[1] * 22 / 16 >> 10) << 10) + dy;

            setCameraTarget(buff177, buff178, false);
        } else {
            if ((table11[13] & (1 << 2)) == 0) {
                int x = (table11[0] * 22 / 16 >> 10) << 10;
                int y = (table11[1] * 22 / 16 >> 10) << 10;
                if (buff119 < 5 * 8) {
                    x = (x * buff119 / (5 * 8)) + buff177 * (5 * 8 - buff119) / (5 * 8);
                    y = (y * buff119 / (5 * 8)) + buff178 * (5 * 8 - buff119) / (5 * 8);
                }
                setCameraTarget(x, y, true);
            }
        }
        moveCameraTowardTarget();
        return !flag42;
    }


    private static void paintFrame() {
        setClip(buff49, buff50, 240 - buff49, 320 - buff50);
        drawCurrentScreen();
        drawScene(true);
        drawMapTiles(buff75 >> 10, buff76 >> 10);
        if (buff161 != 26 && buff161 != 27) {
            drawParticles(
                    (240 - buff49) / 2 + (buff49 + ((buff71 * 22 / 16) >> 10) - (buff75 >> 10)),
                    (320 - buff50) / 2 + (buff50 + ((buff72 * 22 / 16) >> 10) - (buff76 >> 10)),
                    (buff73 >> 8),
                    (buff112 - 3072) * 256 / (7 * 1024));
        }
        drawScene(false);
        if (!flag31 && buff161 != 27) {
            drawParticles();
        }

        setClip(0, 0, 240, 320);
        DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFF7F0010);

        if (buff51 > 0) {
            canvasGraphics.fillRect(0, 0, 240, buff51);
        }
        if (buff52 < 320) {
            canvasGraphics.fillRect(0, buff52, 240, buff55);
        }
        if (buff53 > 0) {
            canvasGraphics.fillRect(0, buff51, buff53, buff56);
        }
        if (buff54 < 240) {
            canvasGraphics.fillRect(buff54, buff51, buff57, buff56);
        }
        if (!flag43) {
            if (flag33) {
                drawGame();
            } else if (flag31) {
                drawMessageBox();
            }
            if (flag31 || flag33) {
                // intentionally empty
            } else {
                if (buff161 == 10 + 1 + 1 && buff67 > 0) {
                    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                    drawTextAligned("" + buff69,
                            (240 - buff49) / 2 + (buff49 + ((buff66 * 22 / 16) >> 10) - (buff75 >> 10)),
                            (320 - buff50) / 2 + (buff50 + ((buff67 * 22 / 16) >> 10) - (buff76 >> 10)), 17);
                }
                drawHud();
            }
        }
        if (flag31 || flag33) {
            // intentionally empty
        } else {
            if (buff161 == 10) {
                drawSoftkeys((buff122 & (1 << 3)) != 0 ? 4 * 37 : -1, 4 * 37 + 1);
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                colFg = 0;
                if (buff157 - buff167 < 6 * 250) {
                    drawText(4 | 10 << 12, texts[4 * 38 + 1], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
                if (!(buff180 == 0 && buff181 == 0) || !(buff157 - buff167 > 6 * 250 && buff157 - buff168 < 17 * 200)) {
                    // intentionally empty
                } else {
                    if (((((buff157 - buff168) - 17 * 200) / 500) & 1) == 0) {
                        drawDirectionButton(1, buff169, buff170 - 30);
                        drawDirectionButton(3, buff169 - 30, buff170);
                        drawDirectionButton(4, buff169 + 30, buff170);
                        drawDirectionButton(6, buff169, buff170 + 30);
                    } else {
                        drawDirectionButton(8, buff169, buff170);
                    }
                }
            } else if (buff161 == 11) {
                drawSoftkeys((buff122 & (1 << 3)) != 0 ? 4 * 36 + 3 : -1, 4 * 37 + 1);
                if (buff157 - buff167 < 6 * 250) {
                    DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                    colFg = 0;
                    drawText(4 | 10 << 12, texts[4 * 38 + 2], 120, 160 - getFontHeight(4 | 10 << 12) / 2, 17);
                }
            } else if (buff161 == 27 && (((etimeBak / 500) & 1) == 0)) {
                int x = (240 - buff49) / 2 + (buff49 + ((table11[0] * 22 / 16) >> 10) - (buff75 >> 10)) - 40;
                int y = (320 - buff50) / 2 + (buff50 + ((table11[1] * 22 / 16) >> 10) - (buff76 >> 10)) - 40;
                DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(0xFFFFFFFF);
                colFg = 0;
                if ((shortValue & (1 << 0)) != 0) {
                    drawDirectionButton(0, x, y);
                }
                if ((shortValue & (1 << 1)) != 0) {
                    drawDirectionButton(1, x + 40, y);
                }
                if ((shortValue & (1 << 2)) != 0) {
                    drawDirectionButton(2, x + 40 * 2, y);
                }
                if ((shortValue & (1 << 4)) != 0) {
                    drawDirectionButton(4, x + 40 * 2, y + 40);
                }
                if ((shortValue & (1 << 7)) != 0) {
                    drawDirectionButton(7, x + 40 * 2, y + 40 * 2);
                }
                if ((shortValue & (1 << 6)) != 0) {
                    drawDirectionButton(6, x + 40, y + 40 * 2);
                }
                if ((shortValue & (1 << 5)) != 0) {
                    drawDirectionButton(5, x, y + 40 * 2);
                }
                if ((shortValue & (1 << 3)) != 0) {
                    drawDirectionButton(3, x, y + 40);
                }
            } else {
                drawSoftkeys(-1, -1);
            }
        }
        if (flag43) {
            drawSoftkeys(4 * 38, 4 * 37 + 1);
        }
    }

    private static int blendPixel(final int colorA, final int colorB, final int alpha) {
        return ((((colorA & 0x00ff00ff) * (256 - alpha) + (colorB & 0x00ff00ff) * alpha) & 0xff00ff00)
                | (((colorA & 0x0000ff00) * (256 - alpha) + (colorB & 0x0000ff00) * alpha) & 0x00ff0000)) >> (8);
    }


    static {
        chunkBuffer = new byte[256 * 16];
        toArray = new byte[17431];
        tempArray = new byte[17431];
        bitsReadFloat = 0;
        bitPos = 0;
        volume = 100;
        fontStyle = -1;
        texts = new String[284];
        unlocked = new boolean[20];
    }

	private static void showMessage(int textId) {
		setTextBox(
			40963,
			texts[textId],
			7,
			4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) - 42,
			226,
			319 - getFontHeight(0) - (4 +
			((buff14 != 1) ? 84 : (8 + getFontHeight(3)))) + 42,
			0,
			0,
			0,
			true
		);
	}

	private static void drawPageArrows() {
		DirectUtils.getDirectGraphics(
			canvasGraphics
		).setARGBColor(-13312);

		drawWrappedText(
			buff44,
			buff41,
			buff42,
			buff45
		);

		boolean hasPrevious = false;

		if (buff45 > 0) {
			hasPrevious = true;
		}

		boolean hasNext = false;

		if (buff45 < buff24 - 1) {
			hasNext = true;
		}

		drawArrows(hasPrevious, hasNext);
	}

	// Run once, when the main menu is first built: the medals of the saved progress (medals pending since start-up).
	private static void initOptions() {
		resetRoundState();
	}

	private static void resetRoundState() {
		buff184 = 0;
		buff185 = 0;
		flag44 = false;
		flag45 = false;
		flag52 = false;
		buff186 = 0;
		flag53 = false;

		if (flag54) {
			flag49 = false;
			flag50 = false;
			flag51 = false;

			computeBuildFlags();

			if (flag46) flag51 = true;

			if (flag47) flag50 = true;

			if (flag47 && flag48) flag49 = true;

			flag54 = false;
		}
	}

	private static void handleCommand(int command) {
		if (command == 34) {
			if (!flag51 && !flag46) {
				pushMenu(22);

				return;
			}

			initGame();

			pushMenu(19);

			return;
		}

		if (command == 33) {
			if (!flag50 && !flag47) {
				pushMenu(21);
			} else {
				pushMenu(18);
			}
		}

		if (command == 32) {
			if (!flag49 && (!flag47 || !flag48)) {
				pushMenu(20);
			} else {
				pushMenu(17);
			}
		}

		if (command == 21) flag15 = true;

		if (command == 10) {
			flag44 = true;
			flag15 = true;

			refreshSeed();
		}

		// Commands 22..28 pick a stage in the current world
		if (command >= 22 && command <= 28) {
			if (buff181 != command - 22) buff182 = 0;

			buff181 = command - 22;

			pushMenu(11);
		}

		if (command == 15) {
			buff156 = 0;

			selectItem(5);

			flag15 = true;
		}

		if (command == 30) resetGame();
	}

	private static void drawCardSlot(int y, int itemIndex) {
		flag14 = false;

		int stage = findMenuItemIndex(
			table4[buff11],
			itemIndex
		);

		DirectUtils.getDirectGraphics(
			canvasGraphics
		).setARGBColor(-13312);

		int font = 40964;

		if (offsetTable[1585 + (itemIndex * 4 + 2)] == 1) {
			font = 40963;
		}

		drawText(
			font,
			texts[42 + buff180 * 6 + stage],
			120,
			y,
			17
		);

		int rowY = y + getFontHeight(40963);
		int slotCount = table22[buff180 * 108 + stage * 18 + 1];
		int bounce = 0;

		for (int slot = 0; slot < slotCount; ++slot) {
			if (buff12 == stage) {
				bounce = -abs(table7[(slot * 45 + (tick >> 2)) % 360]) * 23 >> 17;
			}

			drawCell(39 + byteData1[4 + buff180 * 6 * 5 + stage * 5 + slot], 120 - (slotCount * 24 >> 1) + slot * 24, rowY + bounce, 20, 0);

			if (getHighScore(buff180, stage, slot) > table22[buff180 * 108 + stage * 18 + 3 + slot * 3 + 2]) {
				drawCell(45, 120 - (slotCount * 24 >> 1) + slot * 24 - 1 + 12 + 1, rowY + 4, 20 - 3, 0);
			}
		}
	}

	private static int getRowHeight() {
		return getFontHeight(40963) + 23 + 1 + 4;
	}

	private static int sumCardScores() {
		int sum = 0;

		for (int world = 0; world < 3; ++world) {
			for (int stage = 0; stage < 6; ++stage) {
				for (int slot = 0; slot < 5; ++slot) {
					sum += byteData1[4 + world * 6 * 5 + stage * 5 + slot];
				}
			}
		}

		return sum;
	}

	private static boolean hasUnlockedStage(int world) {
		int extra = 0;

		if (world == 0) extra = 1;

		int stageCount = extra + 5;

		int scoreSum = sumCardScores();

		for (int stage = 0; stage < stageCount; ++stage) {
			if (isStageReady(world, stage, scoreSum)) return true;
		}

		return false;
	}

	// Upper 16 bits: stages reached by newSum but not oldSum; lower bits: worlds newly opened
	private static int compareStages(int oldSum, int newSum) {
		int newStages = 0;
		int newWorlds = 0;

		for (int world = 0; world < 3; ++world) {
			int extra = 0;

			if (world == 0) extra = 1;

			int stageCount = extra + 5;

			int readyBefore = 0;
			int readyAfter = 0;

			for (int stage = 0; stage < stageCount; ++stage) {
				boolean wasReady = isStageReady(world, stage, oldSum);
				boolean isReady = isStageReady(world, stage, newSum);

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

	private static boolean isStageReady(int world, int stage, int scoreSum) {
		if (scoreSum >= table22[world * 108 + stage * 18 + 2]) return true;

		return false;
	}

	private static void onStateChanged(int state) {
		resetTiming();

		if (state == 0 && !flag29) finishAnchors();

		if (state != 6) releaseBuffers();

		if (state == 0) offsetTable[1707] = 0;

		if (state == 2) offsetTable[1707] = 2;

		if (state == 0 && flag44) {
			computeBuildFlags();

			int scoreSum = sumCardScores();
			boolean freeSlotFound = true;

			if (buff179 != scoreSum && byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff182] > 0) {
				int slotCount = table22[buff180 * 108 + buff181 * 18 + 1];
				freeSlotFound = false;
				buff184 = byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff183] - (scoreSum - buff179);
				buff185 = 2000;

				for (int offset = 0; offset < slotCount; ++offset) {
					if (byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + (buff182 + offset) % slotCount] == 0) {
						freeSlotFound = true;
						buff182 = (buff182 + offset) % slotCount;

						break;
					}
				}

				if (!freeSlotFound) {
					for (int offset = 0; offset < slotCount; ++offset) {
						if (byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + (buff182 + offset) % slotCount] == 1) {
							buff182 = (buff182 + offset) % slotCount;

							break;
						}
					}
				}
			}

			if (!flag53 && !flag8) {
				pauseSound();

				playSound(0, 128, 1);

				flag53 = true;
			}

			if (flag45) {
				pushMenu(6);

				flag44 = false;
			}

			if (!flag49 && flag47 && flag48) {
				offsetTable[1715] = 0;

				activateMenuItem(32, 1);

				flag49 = true;
				flag44 = false;
			}

			if (!flag50 && flag47) {
				offsetTable[1719] = 0;

				activateMenuItem(33, 1);

				flag50 = true;
				flag44 = false;
			}

			if (!flag51 && flag46) {
				offsetTable[1723] = 0;

				activateMenuItem(34, 1);

				flag51 = true;
				flag44 = false;
			}

			if (flag44) {
				flag52 = true;

				pushMenu(6);
				pushMenu(8 + buff180);

				if (freeSlotFound) {
					pushMenu(11);
				} else {
					int nextStage = buff181 + 1;
					int extra = 0;

					if (buff180 == 0) extra = 1;

					if (offsetTable[1585 + ((22 + nextStage) * 4 + 2)] == 0 && nextStage <= extra + 5 - 1) {
						buff12 = nextStage;
					} else if (buff180 < 2 && hasUnlockedStage(buff180 + 1)) {
						flag44 = false;

						popMenu();
						++buff180;

						buff186 = buff180;
						buff181 = 0;
						buff182 = 0;

						pushMenu(8 + buff180);

						buff12 = buff181;
					} else {
						buff12 = buff181;
					}
				}

				flag52 = false;
			}

			flag44 = false;
		}

		if (state == 7) buff12 = buff180;

		if (state == 8 || state == 9 || state == 10) {
			int scoreSum = sumCardScores();

			for (int stage = 0; stage < (buff180 == 0 ? 1 : 0) + 5; stage++) {
				if (isStageReady(buff180, stage, scoreSum)) {
					offsetTable[1585 + ((22 + stage) * 4 + 2)] = 0;
				} else {
					offsetTable[1585 + ((22 + stage) * 4 + 2)] = 1;

					if (buff181 >= stage) buff181 = 0;
				}
			}

			buff12 = buff181;
		}

		buff187 = -1;

		if (flag55) buff187 = tick;

		if (state == 7) {
			flag55 = true;

			return;
		}

		flag55 = false;
	}

	private static void drawBoard() {
		int y = 4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3)));
		int slotCount = table22[buff180 * 108 + buff181 * 18 + 1];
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

		if (buff185 > 0) {
			buff185 -= etime0;

			if (buff185 <= 0) buff184 = 0;
		}

		for (int slot = 0; slot < slotCount; ++slot) {
			if (slot == buff182) {
				DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
				canvasGraphics.drawRect(120 - (rowWidth >> 1) + x - (gap >> 1), y - 2, gap, 24);
			}

			drawCell(27 + slot, 120 - (rowWidth >> 1) + x, y, 17, 0);

			if (slot != buff182) {
				if (slot == buff183 && buff185 > 0 && (tick / 500 & 1) == 0) {
					drawCell(39 + buff184, 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
				} else {
					drawCell(39 + byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + slot], 120 - (rowWidth >> 1) + x, y + 20 + 5, 17, 0);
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

		if (buff182 == buff183 && buff185 > 0 && (tick / 500 & 1) == 0) {
			drawCell(42 + buff184, selectedX, y, 17, 0);
		} else {
			drawCell(42 + byteData1[4 + buff180 * 6 * 5 + buff181 * 5 + buff182], selectedX, y, 17, 0);
		}

		if (buff180 != 0 || buff181 != 0) {
			int scoreY = y + (27 + getFontHeight(40963) * 3 / 2);

			String score = new StringBuffer().append(getHighScore(buff180, buff181, buff182)).toString();
			int width = 0 + textWidth(score);

			drawText(40964, texts[78], 120, scoreY - 1, 33);

			if (getHighScore(buff180, buff181, buff182) > table22[buff180 * 108 + buff181 * 18 + 3 + buff182 * 3 + 2]) {
				width += 25;

				drawCell(45, 120 - (width >> 1), scoreY + 4, 20, 0);
			}

			drawTextAligned(score, 120 + (width >> 1), scoreY, 24);
		}

		drawSoftkeys(5, 6);
	}

	private static void drawScreen(int screen) {
		switch (screen) {
			case 6:
				drawScene();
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
				drawPageArrows();
				drawSoftkeys(34, -1);
				break;

			case 19:
				renderFrame();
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
					flag45 = false;

					activateMenuItem(16, 1);
				} else if (keyMatches(keys, 43)) {
					flag45 = false;

					activateMenuItem(11, 1);
				}

				scrollable = true;
				break;

			case 7:
				if (keyMatches(keys, 196625) && hasUnlockedStage(buff186)) {
					buff180 = buff186;

					pushMenu(8 + buff186);
					break;
				}

				if (keyMatches(keys, 43)) {
					popMenu();
					break;
				}

				if (keyMatches(keys, 131076)) {
					if (--buff186 < 0) buff186 = 0;

					break;
				}

				if (keyMatches(keys, 131078) && ++buff186 > 2) buff186 = 2;

				break;

			case 11:
				if (keyMatches(keys, 196625)) {
					activateMenuItem(21, 1);
				} else if (keyMatches(keys, 43)) {
					activateMenuItem(11, 1);
				}

				if (keyMatches(keys, 131076)) {
					buff182--;

					if (buff182 < 0) buff182 = table22[buff180 * 108 + buff181 * 18 + 1] - 1;
				}

				if (keyMatches(keys, 131078)) {
					buff182++;

					if (buff182 > table22[buff180 * 108 + buff181 * 18 + 1] - 1) buff182 = 0;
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
				if (keyMatches(keys, 196625) && buff155 == 99) {
					pauseSound();

					activateMenuItem(11, 1);
				}

				if (buff155 == 99) {
					scrollable = true;
					break;
				}

				if (keyMatches(keys, 196625)) {
					pauseSound();

					setSelection(99);
				}

				break;

			default:
				break;
		}

		if (scrollable) {
			if (keyMatches(keys, 131074)) hasReleased(1);

			if (keyMatches(keys, 131072)) hasReleased(3);
		}
	}

	private static void enterScreen(int screen) {
		if (screen == 6) {
			buff188 = 0;
			buff189 = 0;

			for (int world = 0; world < 3; ++world) {
				for (int stage = 0; stage < 6; ++stage) {
					for (int slot = 0; slot < 5; ++slot) {
						byte value;

						if ((value = byteData1[4 + world * 6 * 5 + stage * 5 + slot]) == 1) {
							buff189++;
						} else if (value == 2) {
							buff188++;
						}
					}
				}
			}

			buff124 = 0;

			allocateBuffers();
			loadTrackTable();

			setTextBox(40964, texts[79 + speedLevel(buff188 * 2 + buff189)], 7, 4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) + 2, 226,
					319 - getFontHeight(0) - (4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3)))) + 2, 0, 0, 8, true);

			if (!flag52) playSound(1, 128, 1);

			return;
		}

		if (screen == 18) {
			showMessage(99);

			return;
		}

		if (screen == 17) {
			showMessage(98);

			return;
		}

		if (screen >= 20 && screen <= 22) showMessage(95 + (screen - 20));
	}

	private static void drawMenuBackground() {
		if (table4[buff11] == 6) return;

		if (table4[buff11] == 19 && buff155 != 99) return;

		fillGradientRect(0, 0, 240, 320, 3324159, 12183551, 32);

		if (table4[buff11] == 7) {
			boolean unlocked = hasUnlockedStage(buff186);

			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor(-1);
			colFg = 0;

			drawText(40963, texts[buff15], 120, 4, 17);

			DirectUtils.getDirectGraphics(canvasGraphics).setARGBColor((unlocked ? 16763904 : 6710886) | 0xff000000);
			colFg = 0;

			int blink = 0;

			if ((tick / 500 & 1) == 0) blink = 1;

			int showArrows = blink;
			int x = 34;
			int iconY = -15 + (4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			if (showArrows != 0 && buff186 > 0) {
				drawCell(427, 30, iconY + 19, 10, 4);
			}

			for (int world = 0; world < 3; ++world) {
				boolean worldUnlocked = hasUnlockedStage(world);
				int icon = 441 + world;

				if (!worldUnlocked) icon = 444;

				drawCell(icon, x, iconY, 20, 0);

				if (world == buff186) {
					drawCell(445, x + 27, iconY + 19, 3, 0);
				}

				x += 59;
			}

			if (showArrows != 0 && buff186 < 2) {
				drawCell(427, x, iconY + 19, 6, 0);
			}

			drawText(40964, new StringBuffer().append(buff186 + 1).append(". ").append(texts[36 + buff186 * 2]).toString(), 120,
					4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))), 17);
			drawText(40964, texts[37 + buff186 * 2], 120, 4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) + getFontHeight(40963), 17);

			drawSoftkeys(unlocked ? 5 : -1, 6);
		}

		if (table4[buff11] >= 8 && table4[buff11] <= 10 || table4[buff11] == 11) {
			int x = 93;
			int iconY = -15 + (4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) - -15 >> 1);

			// Slide the world icon from its place in the world list to the centre
			if (table4[buff11] == 8 || table4[buff11] == 10 && buff187 != -1) {
				int startX = 34 + buff186 * 59;
				int elapsed;

				if ((elapsed = tick - buff187) > 250) elapsed = 250;

				x = 93 * elapsed / 250 + startX * (250 - elapsed) / 250;
			}

			drawCell(441 + buff186, x, iconY, 20, 0);
		}

		if (table4[buff11] == 0 && !flag17) {
			drawCell(430, 120, 24, 17, 0);
		} else if (buff15 != -1 && !flag17) {
			drawTitle();
		}

		if (table4[buff11] == 0 || table4[buff11] == 7 || table4[buff11] == 11 || table4[buff11] >= 8 && table4[buff11] <= 9) {
			drawCell(9, 1, 320 - getFontHeight(1024), 36, 0);
		}

		if (flag17) return;

		if (table6[buff12] != 6 && 4 + ((buff14 != 1) ? 84 : (8 + getFontHeight(3))) < buff21 + getFontHeight(40963)) {
			drawCell(25, 7, buff21 + (getFontHeight(40963) >> 1), 6, 0);
			drawCell(25, 233, buff21 + (getFontHeight(40963) >> 1), 10, 4);
		}
	}

	private static void resetGame() {
		clearHighScores();

		table20 = null;

		loadHighScores();

		flag49 = false;
		flag50 = false;
		flag51 = false;

		for (int index = 4; index < 93; index++) byteData1[index] = 0;

		buff182 = 0;
		buff181 = 0;
		buff180 = 0;

		computeBuildFlags();

		pushMenu(15);
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(BackupMidlet midlet) {
		super(false);

		GameScreen.midlet0 = midlet;
		instance0 = this;

		setFullScreenMode(true);

		thread = new Thread(this);
	}
}
