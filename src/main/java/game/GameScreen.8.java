package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// =================================================================
// GAME CANVAS
// =================================================================
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intBuffer;
    public static int bufferPos;
    public static int bufferLength;

    public static final byte[] INFLATE_DICT = "IEND".getBytes();
    public static final byte[] LEVEL_HEADER = "IDAT".getBytes();

    public static byte[] inflateBuffer = new byte[4096];

    public static byte[] tileBuffer = new byte[11649];
    public static boolean bufferReady;
    public static int bufferSize;
    public static byte[] backBuffer2 = new byte[11649];
    public static int backBufferSize;

    public static int tickCounter = 0;
    public static int elapsed = 0;

    public static boolean initDone = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int screenMode;
    public static int selectedIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int scrollWidth;
    public static int scrollHeight;
    public static boolean scrolling;
    public static int frameTick;
    public static int eventCounter;
    public static int eventTarget;
    public static int eventLimit;

    public static Sprite[] sprites;
    public static int[] childIndices;
    public static short[] cooldowns;
    public static int objectCount;
    public static int animFrame2;
    public static int[] depthValues;

    public static short keyLeft;
    public static short bombCooldown;
    public static short dragX;
    public static short dragY;
    public static short keyFire;

    public static int stage;
    public static int continues;

    // Tile codes, one byte per cell: high nibble is the tile kind, low nibble its parameter
    public static byte[] tileMap;
    // Solid horizontal edges, two per half-tile row
    public static boolean[] floorBlocked;
    // Solid vertical edges, (mapWidth + 1) per half-tile row
    public static boolean[] blocked;
    public static int mapWidth;
    public static int mapHeight;
    public static int baseline;
    public static int bitBase;
    public static int hitMask;
    public static int[] abilityFlags;
    public static int gameTime;
    public static byte[] levelOffsets;
    public static boolean autoPlay;
    public static int[] eventData;
    public static boolean gameOver;
    public static int cameraY2;

    static final int SCROLL_DELAY = 3000;

    private static void markHit(Sprite sprite) {
        sprite.collected = false;
        sprite.hitTime = gameTime;
        abilityFlags[4]++;
        hitMask |= 1 << sprite.index - bitBase;
        if (abilityFlags[4] >= animFrame2 && eventData[(levelOffsets[stage * 2] + continues) * 2 + 1] > 0) {
            autoPlay = true;
            sprite.hitTime = gameTime - SCROLL_DELAY;
            updateStageState(true);
        }
    }

    private static void onCollision(Sprite sprite, Sprite sprite2) {
        switch (sprite2.type) {

        case 1376258:
            if (sprite2.triggers[0] != 0) {
                launchSprite(sprite.destX - sprite2.destX, sprite);
                checkStageTimer();
            } else if (keyLeft > 0) {
                enqueueWith(keyLeft, 0x0200 | sprite2.index - baseline);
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
                enqueueFrom(bombCooldown, 0x0300 | sprite2.layer, sprite2.index);
            }
            break;
        }

        return;
    }

    private static void onNearby(Sprite sprite, Sprite sprite2) {
        if (sprite2.type == 1376258) {
            if (dragX > 0) {
                enqueueFrom(dragX, 0x0200 | sprite.index - baseline, 0x0200 | sprite2.index - baseline);
            }
            return;
        }
        if (sprite2.type == 1376259 && dragY > 0) {
            enqueueAt(dragY, 0x0200 | sprite.index - baseline, 0x0300 | sprite2.layer, sprite2.index);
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
                enqueueFrom(keyFire, 0x0300 | sprite.index, 0x0300 | sprite2.index);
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
        int y1 = moving.posY >> 15;
        int x2 = moving.posX >> 16;
        if (x2 >= 0 && y1 >= 0 && x2 < mapWidth && y1 < (mapHeight << 1)) {
            tile = tileMap[(y1 >> 1) * mapWidth + x2] & 0xFF;
        }
        if ((tile & 0xF0) == 64) {
            moving.onLadder = true;
        } else {
            moving.onLadder = false;
            moving.standing = false;
            if (moving.type == 1376257) {
                moving.state = 0;
            } else if (moving.type == 1376258) {
                if (moving.form == 6) {
                    moving.state = 3;
                } else if (moving.form == 0) {
                    moving.state = 1;
                } else {
                    moving.state = 0;
                }

            }

        }
        boolean done = false;
        sx = moving.posX;
        sy = moving.posY;
        tx = moving.destX;
        ty = moving.destY;
        long halfW = moving.halfWidth;
        long halfH = moving.halfHeight;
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
                    int r1 = (int) ((scaledBy - halfH) >> 15);
                    int r2 = (int) (scaledBy >> 15);

                    boolean bl = false;
                    boolean bl2 = false;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int r = r1; r <= r2; r++) {
                        int t = 0;
                        if (col - 1 >= 0 && r >= 0 && col - 1 < mapWidth && r < (mapHeight << 1)) {
                            t = tileMap[(r >> 1) * mapWidth + (col - 1)] & 0xFF;
                        }

                        int tLow = t & 0xF0;
                        int tVal = t & 0x0F;

                        if (tLow == 0xA0 || tLow == 0xB0) {
                            slopeCol = tVal;
                        } else if (tLow == 0x50) {
                            if ((gameTime - cameraY2) >= SCROLL_DELAY) bl2 = true;
                            else bl = true;
                        }

                        if (col >= 0 && col < mapWidth && r < (mapHeight << 1) && blocked[(r >= 0 ? r : 0) * (mapWidth + 1) + col]) {
                            bl = true;
                            break;
                        }

                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                enqueueFrom(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (!bl && !bl2) {
                        cx += bx;
                        cy = scaledBy;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                enqueueFrom(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                enqueueFrom(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                        continue;
                    }

                    if (moving.bounces) moving.velX = -3 * moving.velX >> 2;
                    else moving.velX = 0;

                    tx = cx = cx + bx + 2;
                    cy = scaledBy;
                    done = true;

                    removeObject(moving);

                    if (!triggersActive || bl || !bl2 || gameOver) {
                        continue;
                    }

                    if (gameTime > moving.nextSound) {
                        stopSlotWith(2, toRelativeIndex(moving.index));
                    }

                    moving.nextSound = gameTime + 300;

                    if (moving.index == 0) {
                        sprites[0].velX += sprites[0].speed;
                        checkStageTimer();
                    }

                } else {
                    // right
                    long scaledBy = cy + (bx * by) / dx;

                    int col = (int) ((cx + halfW) >> 16);
                    int r1 = (int) ((scaledBy - halfH) >> 15);
                    int r2 = (int) (scaledBy >> 15);

                    boolean bl = false;
                    boolean bl2 = false;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int r = r1; r <= r2; r++) {
                        int t = 0;
                        if (col + 1 >= 0 && r >= 0 && col + 1 < mapWidth && r < (mapHeight << 1)) {
                            t = tileMap[(r >> 1) * mapWidth + (col + 1)] & 0xFF;
                        }

                        int tLow = t & 0xF0;
                        int tVal = t & 0x0F;

                        if (tLow == 0xA0 || tLow == 0xB0) {
                            slopeCol = tVal;
                        } else if (tLow == 0x50) {
                            if ((gameTime - cameraY2) >= SCROLL_DELAY) bl2 = true;
                            else bl = true;
                        }

                        if (col >= 0 && col < mapWidth && r < (mapHeight << 1) && blocked[(r >= 0 ? r : 0) * (mapWidth + 1) + (col + 1)]) {
                            bl = true;
                            break;
                        }

                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                enqueueFrom(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (!bl && !bl2) {
                        cx += bx;
                        cy = scaledBy;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                enqueueFrom(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                enqueueFrom(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                        continue;
                    }

                    if (moving.bounces) moving.velX = -3 * moving.velX >> 2;
                    else moving.velX = 0;

                    tx = cx = cx + bx - 2;
                    cy = scaledBy;
                    done = true;

                    removeObject(moving);

                    if (!triggersActive || bl || !bl2 || gameOver) {
                        continue;
                    }

                    if (gameTime > moving.nextSound) {
                        stopSlotWith(2, toRelativeIndex(moving.index));
                    }

                    moving.nextSound = gameTime + 300;

                    if (moving.index == 0) {
                        sprites[0].velX -= sprites[0].speed;
                        checkStageTimer();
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
                    int c1 = (int) ((scaledBx - halfW) >> 16);
                    int c2 = (int) ((scaledBx + halfW) >> 16);

                    int blMask = 0;
                    int blMask2 = 0;
                    int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                    for (int c = c1; c <= c2; c++) {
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
                                else blMask |= (1 << (c - c1));
                            }
                        }

                        if (c >= 0 && row >= 0 && c < mapWidth && row < (mapHeight << 1) && floorBlocked[(row * 2) * mapWidth + c]) {
                            blMask |= (1 << (c - c1));
                        }

                        if ((row & 1) == 0) {
                            if (tLow == 0x70) slopeCol2 = tVal;
                            else if (tLow == 0x80) slopeCol3 = tVal;
                        }
                    }

                    // Slide past a corner when only the outermost column is blocked
                    if (c1 != c2) {
                        if (blMask == 1) {
                            if (0x10000L - (scaledBx - halfW & 0xFFFF) < 0x8000L) {
                                tx = scaledBx += 0x10000L - (scaledBx - halfW & 0xFFFF) + 1L;
                                blMask = 0;
                            }
                        } else if (blMask == (1 << (c2 - c1)) && (scaledBx + halfW & 0xFFFF) < 0x8000L) {
                            tx = scaledBx -= (scaledBx + halfW & 0xFFFF) + 1L;
                            blMask = 0;
                        }
                    }

                    if (slopeCol >= 0) {
                        if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                            if (depthValues[slopeCol * 5 + 4] > 0) {
                                enqueueFrom(
                                    depthValues[slopeCol * 5 + 4],
                                    slopeCol,
                                    toRelativeIndex(moving.index)
                                );
                            }
                        }
                        moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                    }

                    if (blMask > 0 || blMask2 != 0) {
                        moving.velY = 0;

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
                                checkStageTimer();
                            }
                        }

                    } else {
                        cy += by;
                        cx = scaledBx;

                        if (triggersActive) {
                            if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                                enqueueFrom(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                            }

                            if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                                enqueueFrom(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                            }
                        }
                    }
                    continue;
                }

                // down
                long scaledBx = cx + (bx * by) / dy;

                int row = (int) (cy >> 15);
                int c1 = (int) ((scaledBx - halfW) >> 16);
                int c2 = (int) ((scaledBx + halfW) >> 16);

                int blMask = 0;
                int blMask2 = 0;
                int slopeCol = -1, slopeCol2 = -1, slopeCol3 = -1;

                for (int c = c1; c <= c2; c++) {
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

                    if (c >= 0 && row >= 0 && c < mapWidth && row < (mapHeight << 1) && floorBlocked[(row * 2 + 1) * mapWidth + c]) {
                        if (!(moving.standing && tLow == 0x40)
                            && (moving.floatTime < 0 || (tLow != 0x30 && tLow != 0x40))) {
                            if (!moving.standing) {
                                blMask = 0x7FFFFFFF;
                            } else {
                                blMask |= (1 << (c - c1));
                            }
                        }
                    }

                    if ((row & 1) == 1) {
                        if (tLow == 0x70) slopeCol2 = tVal;
                        else if (tLow == 0x80) slopeCol3 = tVal;
                    }
                }

                // Slide past a corner when only the outermost column is blocked
                if (moving.standing && c1 != c2) {
                    if (blMask == 1) {
                        if (0x10000L - (scaledBx - halfW & 0xFFFF) < 0x8000L) {
                            tx = scaledBx += 0x10000L - (scaledBx - halfW & 0xFFFF) + 1L;
                            blMask = 0;
                        }
                    } else if (blMask == (1 << (c2 - c1)) && (scaledBx + halfW & 0xFFFF) < 0x8000L) {
                        tx = scaledBx -= (scaledBx + halfW & 0xFFFF) + 1L;
                        blMask = 0;
                    }
                }

                if (slopeCol >= 0) {
                    if ((moving.cellInfo & 15) != slopeCol || gameTime > (moving.cellInfo >> 4)) {
                        if (depthValues[slopeCol * 5 + 4] > 0) {
                            enqueueFrom(
                                depthValues[slopeCol * 5 + 4],
                                slopeCol,
                                toRelativeIndex(moving.index)
                            );
                        }
                    }
                    moving.cellInfo = slopeCol | ((gameTime + 300) << 4);
                }

                if (blMask > 0 || blMask2 != 0) {
                    moving.velY = 0;
                    moving.moved = true;
                    removeObject(moving);

                    ty = cy = cy + by - 2;
                    cx = scaledBx;
                    done = true;

                    if (moving.type == 1376257 || moving.type == 1376258) {
                        if (moving.phase == 4) {
                            moving.phase = -1;
                        }
                    }

                    if (triggersActive && blMask == 0 && blMask2 != 0 && !gameOver) {
                        if (gameTime > moving.nextSound) {
                            stopSlotWith(2, toRelativeIndex(moving.index));
                        }

                        moving.nextSound = gameTime + 300;

                        if (moving.index == 0) {
                            sprites[0].velY -= sprites[0].speed;
                            removeObject(sprites[0]);
                            checkStageTimer();
                        }
                    }

                } else {
                    cy += by;
                    cx = scaledBx;

                    if (triggersActive) {
                        if (slopeCol2 >= 0 && cooldowns[slopeCol2] > 0) {
                            enqueueFrom(cooldowns[slopeCol2], slopeCol2, toRelativeIndex(moving.index));
                        }

                        if (slopeCol3 >= 0 && childIndices[slopeCol3 * 5 + 4] > 0) {
                            enqueueFrom(childIndices[slopeCol3 * 5 + 4], slopeCol3, toRelativeIndex(moving.index));
                        }
                    }
                }
                continue;
            }
            // No tile edge crossed on either axis: go straight to the destination.
            cx = tx;
            cy = ty;
        } while (true);
        moving.destX = (int) tx;
        moving.destY = (int) ty;

        return done;
    }

    // Integer square root
    private static long isqrt(long sqrt) {
        long offset = 0L;
        while (sqrt >= 1L << 31) {
            sqrt >>= 2;
            ++offset;
        }
        long temp = 0L;
        long b = 0L;
        for (int s = 31; s >= 0; --s) {
            temp = b | ((long) 1 << s);
            if (temp * temp <= sqrt) {
                b |= temp;
            }
        }
        return b << offset;
    }

}
