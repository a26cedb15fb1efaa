package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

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
                updateLoadingProgress(2, index);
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
            readResource(start = 17431 - size - 1, size, toArray);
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
}
