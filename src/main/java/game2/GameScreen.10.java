package game2;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intTable;

    public static int scaleFactor;

    public static int bytePos;

    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();

    public static byte[] buffer = new byte[4096];

    public static int readLimit;

    public static int readPos = 0;

    public static Object[] cachedObjects;

    public static int textColor;

    public static int boardLeft;

    public static int boardRight;

    public static int boardTop;

    public static int tick;

    public static int accumulatedTicks;

    public static int frameDelta2;

    public static boolean paused;

    public static int boardBottom;

    public static int direction;

    public static int angle;

    public static byte[] levelData;

    public static short[] states;

    public static byte mode;

    public static String[] labels = new String[284];

    public static boolean[] unlocked = new boolean[20];

    public static Graphics graphics;

    public static GameScreen instance;

    public static boolean redrawPending;

    public static boolean soundEnabled;

    public static String title;

    public static int levelCount;

    public static int boxX,
                      boxY,
                      ammo,
                      boxHeight;

    public static int chain,
                      textLineCount;

    public static int animId,
                      currentPage;

    public static int[] sinTable;

    public static int characterId;

    public static int cardRevealed;

    public static int frameTime,
                      frameCount;

    public static int menuCursor,
                      menuOffset;

    public static int scrollX,
                      scrollY;

    public static int cursorX,
                      cursorY;

    public static int[] playerState;

    public static int timerStart,
                      timerEnd;

    public static int seedValue;

    public static int targetCount;

    public static int bonusEnabled;

    public static int boost;

    public static boolean resetAllowed;

    public static int inputMask;

    public static int[] colorBuf;

    public static int particleIndex,
                      sceneTime,
                      particleAccum;

    public static boolean[] flags;

    public static int bonusElapsed,
                      bonusStep,
                      bonusAccum,
                      bonusMode,
                      previousBonusMode;

    public static boolean anchorsFinished;

    public static int lastTimerTick,
                      lastBoost,
                      boostChange,
                      boostChangeTime;

    public static int statusValue;

    public static boolean statusIconVisible;

    public static boolean messageVisible;

    public static int pendingSelection,
                      talkEndTime,
                      nextMouthTime,
                      mouthFrame,
                      messageReadyTime;

    public static boolean canBuild;

    public static boolean dialogOpen;

    public static int resultStartTime,
                      resultStep,
                      displayedScore,
                      countedScore,
                      resultScale;

    public static int starRating,
                      previousRating;

    public static boolean scoreShown;

    public static int highScore;

    public static boolean firstStep;

    public static byte resultPhase;

    public static boolean canAdvance;

    public static int resultTimer;

    public static boolean counting;

    public static boolean newStarEarned;

    public static boolean starShown;

    public static boolean doorOpen;

    public static int bonusTime;

    public static int messageCloseTime;

    public static int sceneId;

    public static int cardSelect;

    public static boolean cardChosen;

    public static boolean approachEnabled;

    public static int worldIndex,
                      stageIndex,
                      trackIndex;

    public static boolean anchorsActive;

    public static int levelGroup,
                      levelOffset;

    private static void drawScene() {
        int level = (levelGroup * 2) + levelOffset;
        int i$state = speedLevel(level) << 10;
        int i$approach = sceneTime >> 2;

        if (i$state != 0) i$state += i$approach;
        if (!approachEnabled) i$approach = (1024);

        if (i$state != 0 && i$approach > 1023) i$state = (speedLevel(level) + 1) << 10;

        particleAccum += frameDelta2;

        while (particleAccum >= (1000 / 33)) {
            // spawn particles
            if ((i$state >> 10) == 3 && i$approach < 1024) {
                for (int locked = 0; locked < 16; ++locked) {
                    int x = (i$state & 1023) * 240,
                        y = (nextRandom() % 320) << 10,
                        z = (400 + nextRandom() % 800),
                        d = ((-15) + nextRandom() % 1280);

                    colorBuf[particleIndex * 6 + 0] = x;
                    colorBuf[particleIndex * 6 + 1] = y;
                    colorBuf[particleIndex * 6 + 2] = z;
                    colorBuf[particleIndex * 6 + 3] = d;

                    colorBuf[particleIndex * 6 + 4] = tick;
                    colorBuf[particleIndex * 6 + 5] = 250 + nextRandom() % 1000;
                    particleIndex = (particleIndex + 1) % 1000;
                }
            }

            // move live particles
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (colorBuf[timeA + 4] != -1) {
                    int timeD = tick - colorBuf[timeA + 4];
                    if (timeD >= 0 && timeD < colorBuf[timeA + 5]) {
                        colorBuf[timeA + 3] += 32;
                        colorBuf[timeA + 0] += colorBuf[timeA + 2];
                        colorBuf[timeA + 1] += colorBuf[timeA + 3];
                    }
                }
            }

            particleAccum -= (1000 / 33);
        }

        redrawPending = false;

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
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffffffff);
            for (int track = 0; track < i$rand; ++track) {
                int a0 = ((256 - ((track & 3) * 64)));
                int po0 = ((hash(track * 51 + track * 41 + track * 31)) % 240);
                int po1 = (((sceneTime * a0) >> 8) * 320 >> 12);
                int po2 = ((hash(track * 31 + track * 7 + track * 5)) >> 1);
                int po3 = -160 + ((po1 + po2) % 640);
                int fno = 5;

                if ((track & 3) >= 2) fno = 6;

                drawCell(fno, 0 + po0, 0 + po3, 3, 0);
            }
        }

        // draw title and counter
        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xff000000);

        drawText(40963, labels[72], 240 / 2, getFontHeight(40963), 0x11);

        int ww = textWidth(level + "");
        int y0 = 0 + getFontHeight(40963) * 2;
        drawTextAligned(level + "", 240 / 2 - ((ww + 28) >> 1), y0, 0x14);
        drawCell(446, 240 / 2 + ((ww + 28) >> 1), y0 - 2 + 20, 0x28, 0);

        // draw particles
        for (int i = 0; i < 1000 * 6; i += 6) {
            if (colorBuf[i + 4] != -1) {
                int i$delta = tick - colorBuf[i + 4];
                if (i$delta >= 0 && i$delta < colorBuf[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / colorBuf[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, (int) (colorBuf[i + 0] >> 10), (int) (colorBuf[i + 1] >> 10), 3, 0);
                }
            }
        }

        sceneTime += frameDelta2;

        // draw text box
        if (i$approach >= 1024) {
            drawWrappedText(animId, chain, textLineCount, currentPage);
        }

        boolean bl = false;
        if ((int) (currentPage) > 0) {
            bl = true;
        }
        boolean br = false;
        if ((int) (currentPage) < (int) (levelCount - 1)) {
            br = true;
        }

        drawArrows(bl, br);
    }

    private static void initAnchors() {

        allocateBuffers();

        bonusElapsed = 0;
        bonusMode = 0;
        bonusStep = 0;

        previousBonusMode = 0;

        anchorsFinished = false;
        setupPalette(0, 128, 1);

        anchorsActive = true;
    }

    private static void finishAnchors() {
        releaseBuffers();
        anchorsFinished = true;
    }

    private static void updateAnchors() {
        bonusElapsed += frameDelta2;

        if (bonusElapsed > 3000) bonusMode = 1;
        if (bonusElapsed > 6000) bonusMode = 2;
        if (bonusElapsed > 9000) bonusMode = 3;
        if (bonusElapsed > 12000) bonusMode = 4;
        if (bonusElapsed > 16000) {
            GameScreen.instance.keyPressed(states[17] - 50);
        }

        // spawn anchor effects
        if (bonusMode != previousBonusMode) {
            bonusStep = 0;

            if (bonusMode != 4) {
                int w = 87;
                int h = 114;
                if (bonusMode == 2) {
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

        previousBonusMode = bonusMode;

        // integrate particles
        bonusAccum += frameDelta2;
        while (bonusAccum >= (1000 / 33)) {

            // spawn anchors
            if (bonusMode == 4) {
                for (int i = 0; i < 25; ++i) {
                    int i$x = (bonusStep >> 1) * 240;
                    if (i$x > 245760) break;

                    int i_x = (i$x);
                    int i_y = (nextRandom() % 320) << 10;

                    int i_px = (400 + nextRandom() % 800),
                        i_py = ((-15) + nextRandom() % 1280);

                    colorBuf[particleIndex * 6 + 0] = i_x;
                    colorBuf[particleIndex * 6 + 1] = i_y;
                    colorBuf[particleIndex * 6 + 2] = i_px;
                    colorBuf[particleIndex * 6 + 3] = i_py;

                    colorBuf[particleIndex * 6 + 4] = tick;
                    colorBuf[particleIndex * 6 + 5] = 250 + nextRandom() % 1000;
                    particleIndex = (particleIndex + 1) % 1000;
                }
            }

            // integrate anchor paths
            for (int timeA = 0; timeA < 1000 * 6; timeA += 6) {
                if (colorBuf[timeA + 4] != -1) {
                    int timeD = tick - colorBuf[timeA + 4];
                    if (timeD >= 0 && timeD < colorBuf[timeA + 5]) {
                        colorBuf[timeA + 3] += 32;
                        colorBuf[timeA + 0] += colorBuf[timeA + 2];
                        colorBuf[timeA + 1] += colorBuf[timeA + 3];
                    }
                }
            }

            bonusAccum -= (1000 / 33);
            bonusStep += (1000 / 33);
        }
    }

    private static void drawBonusRound() {
        // draw background

        int lift = ((bonusStep >> 1) * 240) >> 10;

        if (bonusMode < 4) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffcccccc);
            graphics.fillRect(0, 0, 240, 320);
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
        if ((bonusMode > 0 && bonusStep < 500) || (bonusMode == 4 && bonusStep < 2500) || (bonusMode < 4 && bonusStep > 5250 + 500))
            drawCell(13, 240 / 2, 240, 3, 0);
        else {
            drawCell(14, 240 / 2, 240, 3, 0);
        }

        if (bonusMode == 1) {
            int pad = 0;
            int sy = 0;
            drawCell(425, 240 / 2, 174, 33, 0);
            drawCell(426, 240 / 2, 174, 17, 0);

        }
        if (bonusMode == 2) {
            drawCell(423, 240 / 2, 320 / 2, 3, 0);
        }
        if (bonusMode == 3) {
            drawCell(422, 240 / 2, 320 / 2, 3, 0);
        }

        if (bonusMode == 4) {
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
            if (colorBuf[i + 4] != -1) {
                int i$delta = tick - colorBuf[i + 4];
                if (i$delta >= 0 && i$delta < colorBuf[i + 5]) {
                    if (i$delta == 0) i$delta = 1;
                    int fno = ((i$delta * 4) / colorBuf[i + 5]);
                    if (fno >= 3) fno = 3;

                    int fi = 5 + (fno - 1);
                    if (fno == 0) fi = 12;

                    drawCell(fi, (int) (colorBuf[i + 0] >> 10), (int) (colorBuf[i + 1] >> 10), 3, 0);
                }
            }
        }
    }

    private static void pollTimer() {
        // wait for a frame at most once every 100 ticks
        if (lastTimerTick > tick) lastTimerTick = 0;

        if (tick - lastTimerTick > 100) {
            waitForFrame();
            lastTimerTick = tick;
        }
    }

    private static void drawLoadingScreen() {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xff00cbe1);
        graphics.fillRect(0, 0, 240, 320);

        if (labels[19] != null) {
            StringBuffer i$t = new StringBuffer(labels[19]);
            for (int p = 0; p < ((tick >> 8) & 3); ++p) i$t.append('.');
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffffffff);
            drawText(0, i$t.toString(), 1, 320, 0x24);
        }
    }

    private static void drawHud() {

        if (sceneId != 11) {
            if (sceneId != 10) {
                if (sceneId != 25) {
                    if ((inputMask & 0x10) != 0) {
                        if (sceneId != 29 || ((accumulatedTicks / 200) & 1) == 0) {

                            int bw = boost * 116 / 17000;
                            int lbw = boostChange * 116 / 17000;

                            // draw boost meter
                            for (int p = 6; p <= 110; p += 14) {
                                drawCell(462, p, 318, 0x24, 0);
                            }

                            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xff000000);
                            graphics.fillRect(3 + bw, 306,
                                              116 - bw, 10);

                            boostChangeTime += frameDelta2;

                            if (boost != lastBoost) {
                                boostChange = boost - lastBoost;
                                boostChangeTime = 0;
                            }

                            setClip(7, 0, 108, 320);
                            drawCell(464, 3 + bw, 318, 0x24, 0);
                            setClip(0, 0, 240, 320);

                            if (boostChangeTime > 500 * 3) {
                                boostChange = 0;
                            }

                            int eo = 500 * 3;

                            if (boostChange < 0) eo = 500 * 3 / 4;

                            if (boostChangeTime < eo) {
                                setClip(3 + bw, 306, 116 - bw, 10);

                                int spd = 25;
                                if (boostChange <= 0) spd = -lbw * 2;

                                int max_F = (eo - boostChangeTime) * spd / eo;

                                for (int a = 0; a < max_F; ++a) {
                                    int tFrame = (a & 3);
                                    int i$p = 0;

                                    if (tFrame >= 3) {
                                        tFrame = 12;
                                        i$p = ((accumulatedTicks + (a * 314)) >> 8) & 3;
                                        if (i$p == 1) i$p = 1;
                                        if (i$p == 2) i$p = 2;
                                        if (i$p == 3) i$p = 3;
                                    } else {
                                        tFrame = 5 + tFrame;
                                    }

                                    int px;
                                    int py;
                                    if (boostChange > 0) {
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

                            lastBoost = boost;
                        }
                    }
                }
            }
        }

        if (sceneId == 12 || sceneId == 10) {

            int ox = 2;

            int cmi = characterId;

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

            String i$s = playerState[12] + "/" + targetCount;
            drawTextAligned(i$s, ox, 2, 0x14);

            if (worldIndex != 0 || stageIndex != 0) {
                i$s = statusValue + "";

                int ow = 238 - textWidth(i$s);
                drawTextAligned(i$s, ow, 2, 0x14);

                if (statusIconVisible) {
                    drawCell(45, ow, 2, 24, 0);
                }
            }
        }

        if (sceneId != 11) {
            int i$cr2 = bonusEnabled - 39;
            if (i$cr2 < 0) i$cr2 = 0;

            if (worldIndex != 0 || stageIndex != 0) {
                if (i$cr2 > 400 || (((i$cr2 / 20) & 1) == 0) || i$cr2 == 0) {
                    String i$s = (int) (i$cr2 / 40) + "";

                    int cx = 240 / 2 - ((textWidth(i$s) + 19) >> 1);

                    drawCell(38, cx, 2, 0x14, 0);
                    drawTextAligned(i$s, cx + 20, 2, 0x14);
                }
            }
        }

        if (sceneId == 11) {
            int i$sX = (sinTable[((accumulatedTicks >> 2) % 360)] >> 8) * 240 * 6 >> 14;
            int i$sY = (sinTable[((accumulatedTicks >> 2) % 360)] >> 8) * 320 * 6 >> 14;

            if (i$sX < 0) i$sX = -i$sX;
            if (i$sY < 0) i$sY = -i$sY;

            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffffffff);
            textColor = 0;

            drawDirectionButton(1, 240 / 2, -1 + i$sY - 6);
            drawDirectionButton(4, 240 - i$sX + 5, 160);
            drawDirectionButton(6, 240 / 2, 321 - i$sY + 6);
            drawDirectionButton(3, i$sX - 5, 160);
        }
    }

    private static void showMessage(String i$msg, int selection) {
        setTextBox(0, i$msg, 54, 80, 170, 220 - getFontHeight(40963), 0, 0, 4, true);

        messageVisible = true;

        pendingSelection = selection;
        talkEndTime = accumulatedTicks + i$msg.length() * 50;
        nextMouthTime = 0;
        messageReadyTime = accumulatedTicks + 1900;
    }

    private static void handleKeys(int n) {

        if (canBuild && (accumulatedTicks < (int) (messageReadyTime))) {
            return;
        }

        if ((keyMatches(n, 196616))) {
            if (!(hasReleased(1))) {
                messageVisible = false;

                if (sceneId == 29) messageCloseTime = accumulatedTicks + 2500;

                if (pendingSelection != -1) {
                    if (sceneId == 26) {
                        cardSelect = 1;
                    }

                    selectItem(pendingSelection);
                }

                if (pendingSelection == -2) {
                    markChangedSeed();
                    cardChosen = true;
                }
            }

            resetAllowed = false;
        }

        if (sceneId == 22 && (keyMatches(n, 43))) {
            messageVisible = false;
            markChangedSeed();

            resetAllowed = false;
            cardChosen = true;
        } else if (sceneId == 26 && (keyMatches(n, 43))) {
            messageVisible = false;
            sceneId = 12;

            return;
        }

        if ((keyMatches(n, 131074))) {
            hasReleased(1);
        }

        if ((keyMatches(n, 131072))) {
            hasReleased(3);
        }

        // reset key combination
        if (resetAllowed && keyMatches(n, 131092)) {
            resetMenuStateForced();
            resetKeyQueue();
        }
    }

    private static void drawMenu() {
        if (canBuild && (accumulatedTicks < (int) (messageReadyTime))) {
            return;
        }

        canBuild = false;

        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffffffff);
        graphics.fillRect(boxX, boxY,
                          ammo, boxHeight);

        // draw box border

        // corners
        drawCell(460, boxX,
                 boxY + boxHeight, 0x18, 0);
        drawCell(460, boxX, boxY, 0x28, 1);
        drawCell(460, (boxX + ammo), boxY, 0x24, 2);
        drawCell(460, (boxX + ammo), (boxY
                                              + boxHeight), 0x14, 3);

        setClip(boxX, 0, ammo, 320);
        // top and bottom
        for (int t = boxX;
             t < boxX + ammo; t += 8) {
            drawCell(459, t, boxY, 0x24, 2);
            drawCell(459, t,
                     boxY + boxHeight, 0x14, 0);
        }


        setClip(0, boxY, 240, boxHeight);
        // sides
        for (int t = boxY;
             t < boxY + boxHeight; t += 8) {
            drawCell(459, boxX, t, 0x18, 1);
            drawCell(459, boxX + ammo, t, 0x14, 3);
        }

        setClip(0, 0, 240, 320);

        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xff5cc9e6);
        graphics.fillRect(0, 320 - getFontHeight(40963), (int) (0 + 240), getFontHeight(40963));
        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xffb1e7fa);
        graphics.fillRect(0, 320 - getFontHeight(40963), (int) (0 + 240), 1);

        DirectUtils.getDirectGraphics(graphics).setARGBColor(0xff000000);
        textColor = 16777215;
        drawWrappedText(animId, chain, textLineCount, currentPage);

        // pick the portrait frame while the message is being shown
        if (accumulatedTicks < (int) (talkEndTime) && tick > nextMouthTime) {
            nextMouthTime = tick + nextRandom() % 15 * (nextRandom() % 15) + 60;
            mouthFrame = (int) (nextRandom() % 4);
        } else if (accumulatedTicks >= (int) (talkEndTime)) {
            if (sceneId == 21 || sceneId == 28)
                mouthFrame = (int) (3);
            else
                mouthFrame = (int) (0);
        }

        int id = 447 + (characterId - 1) * 4;
        drawCell(id + mouthFrame,
                 0 + (int) (0),
                 320 - getFontHeight(40963), 0x24, 0);

        // draw menu arrows
        boolean bl = false;
        if ((int) (currentPage) > 0) {
            bl = true;
        }
        boolean br = false;
        if ((int) (currentPage) < (int) (levelCount - 1)) {
            br = true;
        }

        drawArrows(bl, br);

        // draw header
        if (sceneId != 22 && sceneId != 26) {

            drawHeaderLabels(60, 149);
        } else {
            drawHeaderLabels(141, 142);
        }

    }

    private static void initLevel() {
        previousRating = starRating =
                        levelData[(4 + (worldIndex * 6 * 5) + (stageIndex * 5) + trackIndex)];

        displayedScore = playerState[10];
        countedScore = 0;
        highScore = getHighScore(worldIndex, stageIndex, trackIndex);

        dialogOpen = true;

        scoreShown = false;
        counting = false;

        newStarEarned = false;
        starShown = false;

        doorOpen = false;

        int prize_i = 0;
        if (starRating < 1) prize_i = 1;

        // all targets reached
        if (targetCount == playerState[12]) {
            playerState[10] += 10 * 100;

            if (starRating < 2) prize_i++;

            int side1sum = sumCardScores();
            int side2sum = side1sum + prize_i;

            if (compareStages(side1sum, side2sum) != 0) {
                newStarEarned = true;
            } else {
                newStarEarned = false;
            }
        }

        // ten points per 40 units of bonusEnabled
        if (bonusEnabled > 0)
            playerState[10] += (bonusEnabled / 40) * 10;

        // boost bonus
        int pr = (1000 * boost / 17000);

        if (pr < 0) pr = 0;
        if (pr > 1000) pr = 1000;

        prize_i = pr;

        playerState[10] += ((prize_i * 1000) / 1000);

        if (starRating == 0) {
            starRating = 1;
        }

        resultScale = 1000;
        resultStep = 0;
        resultPhase = 1;

        resultStartTime = accumulatedTicks;
        canAdvance = false;
        resultTimer = 0;

        boolean i$v = false;
        if (previousRating == 0) i$v = true;
        firstStep = i$v;

        bonusTime = 0;
    }
}
