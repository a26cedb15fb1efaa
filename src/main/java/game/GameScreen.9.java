package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
 implements Runnable
{

    private final static int FRICTION = 400;
    private final static int GRAVITY = 1400;

    private final static int PUSH_VEL = 3000;

    private final static int LEFT_EDGE = 0x10000;
    private final static int RIGHT_EDGE = 0x20000;

    private final static int LADDER = 0x80000;

    private final static int ACTION_INDEX_BITS = 11;

    private final static int EVENT_HANDLER = 0x04;

    public static int[] sharedInts;
    public static int sharedValue;
    public static int sharedCount;
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static boolean sharedFlag;
    public static byte[] dataBlock = new byte[11649];
    public static int blockLength;
    public static int startIndex = 0;
    public static int endIndex = 0;
    public static int limit;
    public static int selectedIndex = -1;
    public static int resultCode;
    public static boolean dirtyFlag;
    public static int posX;
    public static int posZ;
    public static int[] stateTable;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static String[] texts = new String[321];
    public static int[] slotValues = new int[20];
    public static Graphics graphics;
    public static DataInputStream input;
    public static short[] shortTable = new short[80];
    public static int frameCount;
    public static int timerValue;
    public static short[][] chunks;
    public static Sprite[] sprites;
    public static int tileActionState;
    public static int[] anchorPoints;
    public static int[] depthValues;
    public static int mapWidth2;
    public static int difficulty;
    public static byte[] cellBuckets;
    public static int requestedExit;
    public static int stage;
    public static int continues;
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int pendingAction;
    public static int baseline;
    public static int checkpointX;
    public static int checkpointY;
    public static int exitCode;
    public static boolean actionPending;
    public static boolean isFinished;
    public static int frameSkip;
    public static int cameraState;
    public static int[] abilityFlags;
    public static short[] bytecode;
    public static int gameTime;
    public static boolean hitFlag;
    public static int actionState;
    public static int actionIndex;
    public static boolean gameOver;
    public static byte[] animFrames;
    public static int hitFlagTime;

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

        startTileLeft = s.tileX - 1;
        if (startTileLeft < 0) {
            startTileLeft = 0;
        }

        startTileTop = s.tileY - 1;
        if (startTileTop < 0) {
            startTileTop = 0;
        }

        endTileRight = s.tileX + 1;
        if (endTileRight >= mapWidth2) {
            endTileRight = mapWidth2 - 1;
        }

        endTileBottom = s.tileY + 1;
        if (endTileBottom >= difficulty) {
            endTileBottom = difficulty - 1;
        }

// Iterate over tiles
        for (tileTop = startTileTop; tileTop <= endTileBottom; tileTop++) {
            for (tileLeft = startTileLeft; tileLeft <= endTileRight; tileLeft++) {
                int i, idx = (tileTop * mapWidth2 + tileLeft) * 10;
                for (i = 0; i < cellBuckets[idx]; i++) {
                    int sid = cellBuckets[idx + 1 + i] & 0xFF;
                    if (sid != s.id) { // And not itself
                        s1 = sprites[sid];
                        // Contact between the player and 1376258 sprites is skipped
                        // for 3000 after hitFlagTime, unless the game is over
                        if (s1.active
                         && (gameOver
                          || gameTime - hitFlagTime >= 3000
                          || (s.id != 0 || s1.flags != 1376258) && (s1.id != 0 || s.flags != 1376258))
                         && (s.id == 0 || s1.id == 0 || !(s.isStatic || s1.isStatic))) {
                            if (s.y >= s1.y - s1.halfHeight && s1.y >= s.y - s.halfHeight &&
                             s.x + s.halfWidth >= s1.x - s1.halfWidth && s1.x + s1.halfWidth >= s.x - s.halfWidth) {

                                if (((s.flags | s1.flags) & LADDER) != 0) {
                                    if (!isConflicting(s.id, s1.id)) {
                                        resolveContact(s, s1);
                                    }
                                    markConflict(s.id, s1.id);
                                } else {
                                    if (((s.flags | s1.flags) & RIGHT_EDGE) != 0) {
                                        if ((s.flags & LEFT_EDGE) != 0) {
                                            if (s.parentId < 0 || (sprites[s.parentId].flags & RIGHT_EDGE) != 0) {
                                                pushAside(s1, s);
                                            }
                                        } else if ((s1.flags & LEFT_EDGE) != 0) {
                                            if (s1.parentId < 0 || (sprites[s1.parentId].flags & RIGHT_EDGE) != 0) {
                                                pushAside(s, s1);
                                            }
                                        }
                                    } else {
                                        int ax1, ay1, ax2, ay2, radius1, radius2;
                                        int cdx, cdy;
                                        long adx, ady, dst, radSum, radSq;

                                        // Closest points of the two shapes
                                        if (s.shapeFlag > s.halfHeight) {
                                            if (s1.x < s.x - s.halfWidth + s.margin) {
                                                ax1 = s.x - s.halfWidth + s.margin;
                                            }
                                            else if (s1.x > s.x + s.halfWidth - s.margin) {
                                                ax1 = s.x + s.halfWidth - s.margin;
                                            }
                                            else {
                                                ax1 = s1.x;
                                            }
                                            ay1 = s.y - s.margin;
                                            radius1 = s.margin;
                                        } else {
                                            ax1 = s.x;
                                            if (s1.y < s.y - s.halfHeight + s.halfWidth) {
                                                ay1 = s.y - s.halfHeight + s.halfWidth;
                                            }
                                            else if (s1.y > s.y - s.halfWidth) {
                                                ay1 = s.y - s.halfWidth;
                                            }
                                            else {
                                                ay1 = s1.y;
                                            }
                                            radius1 = s.halfWidth;
                                        }

                                        if (s1.shapeFlag > s1.halfHeight) {
                                            if (s.x < s1.x - s1.halfWidth + s1.margin) {
                                                ax2 = s1.x - s1.halfWidth + s1.margin;
                                            }
                                            else if (s.x > s1.x + s1.halfWidth - s1.margin) {
                                                ax2 = s1.x + s1.halfWidth - s1.margin;
                                            }
                                            else {
                                                ax2 = s.x;
                                            }
                                            ay2 = s1.y - s1.margin;
                                            radius2 = s1.margin;
                                        }
                                        else {
                                            ax2 = s1.x;
                                            if (s.y < s1.y - s1.halfHeight + s1.halfWidth) {
                                                ay2 = s1.y - s1.halfHeight + s1.halfWidth;
                                            }
                                            else if (s.y > s1.y - s1.halfWidth) {
                                                ay2 = s1.y - s1.halfWidth;
                                            }
                                            else {
                                                ay2 = s.y;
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
                                                if (s.flags == 1376258 && s.velX * adx > 0) {
                                                    s.stuck = true;
                                                } else if (s1.flags == 1376258 && s1.velX * adx < 0) {
                                                    s1.stuck = true;
                                                }
                                            }

                                            if (!isConflicting(s.id, s1.id)) {
                                                resolveContact(s, s1);
                                            }
                                            markConflict(s.id, s1.id);


                                            if ((dst = approxDistance(adx, ady)) == 0) { // Centers coincide
                                                return false;
                                            }

                                            cdx = (int)(adx * (radSum - dst + PUSH_VEL) / dst);
                                            cdy = (int)(ady * (radSum - dst + PUSH_VEL) / dst);

                                            // Horizontal collision
                                            if ((long)(cdx < 0 ? -cdx : cdx) * 2 > (long)(cdy < 0 ? -cdy : cdy) * 3) {
                                                if (s1.y > s.y) {
                                                    s.y -= cdy;
                                                } else {
                                                    s1.y += cdy;
                                                }
                                                s1.x += cdx >> 1;
                                                s.x -= cdx >> 1;

                                                if (s.stunned && s1.stunned) {
                                                    dst = s.momentum;
                                                    s.momentum = s1.momentum;
                                                    s1.momentum = (int)dst;
                                                } else if (s.stunned) {
                                                    s1.momentum = s.momentum;
                                                    s.momentum = s.momentum * 3 >> 2;
                                                    s1.stunned = true;
                                                    removeAllChildren(s1);
                                                } else if (s1.stunned) {
                                                    s.momentum = s1.momentum;
                                                    s1.momentum = s1.momentum * 3 >> 2;
                                                    s.stunned = true;
                                                    removeAllChildren(s);
                                                } else if ((s.momentum < 0 ? -s.momentum : s.momentum) > (s1.momentum < 0 ? -s1.momentum : s1.momentum)) {
                                                    if (((s.momentum > 0) ? 1 : 0) == ((s.x < s1.x) ? 1 : 0)) {
                                                        s1.momentum = s.momentum;
                                                    }
                                                } else {
                                                    if (((s1.momentum > 0) ? 1 : 0) == ((s1.x < s.x) ? 1 : 0)) {
                                                        s.momentum = s1.momentum;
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

                                                if (s1.y > s.y) {
                                                    s.y = (int)(s.y - shift);
                                                    winner = s.id;
                                                    loser = s1.id;
                                                } else {
                                                    s1.y = (int)(s1.y + shift);
                                                    winner = s1.id;
                                                    loser = s.id;
                                                }

                                                rider = sprites[winner];
                                                carrier = sprites[loser];

                                                rider.dirty = true;

                                                if (rider.fallSpeed > carrier.fallSpeed) {
                                                    rider.fallSpeed = carrier.fallSpeed;
                                                }

                                                if (carrier.id == 0 && !rider.stunned && (rider.flags != 1376258 || rider.kind == 0)) {
                                                    rider.momentum = 0;
                                                }

                                                if (rider.parentId != carrier.id && !carrier.stunned) {
                                                    if (carrier.parentId == rider.id) {
                                                        removeObject(carrier);
                                                    }

                                                    if (rider.parentId >= 0) {
                                                        removeObject(rider);
                                                    }

                                                    rider.parentId = carrier.id;
                                                    carrier.children[carrier.childCount++] = rider.id;
                                                }

                                                if (rider.flags == 1376257 || rider.flags == 1376258) {
                                                    if (rider.action == EVENT_HANDLER) {
                                                        rider.action = -1;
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
        if (sub.flags == 1376258 && sub.kind >= 9 && sub.kind <= 12) {
            return;
        }

        if (!sub.isStatic && sub.top < o.top - o.halfHeight && sub.y >= o.y - o.halfHeight) {
            sub.y = o.y - o.halfHeight - 1;
            if (sub.fallSpeed > o.fallSpeed) {
                sub.fallSpeed = o.fallSpeed;
            }
            removeObject(sub);
            sub.dirty = true;
            if (sub.parentId != o.id) {
                if (sub.parentId >= 0) {
                    removeObject(sub);
                }
                sub.parentId = o.id;
                o.children [o.childCount++] = sub.id;
            }
        }
    }

    private static void setObjectState(int objectId, boolean on) {
        int x1, x2, y1, y2, x, y;
        int onValue = on ? 1 : 0;
        int linkIndex = depthValues[objectId * 5 + 3];

        if (pendingAction >= 0 && linkIndex >= 0) {
            if (on) {
                chunks[pendingAction >>> ACTION_INDEX_BITS][linkIndex] &= 0xBFFF;
            }
            else {
                chunks[pendingAction >>> ACTION_INDEX_BITS][linkIndex] |= 0x4000;
            }
        }

        if ((depthValues[objectId * 5 + 2] & 1) == onValue) {
            return;
        }

        x1 = sprites[0].x - sprites[0].halfWidth >> 16;
        x2 = sprites[0].x + sprites[0].halfWidth >> 16;
        y1 = sprites[0].y - sprites[0].halfHeight >> 16;
        y2 = sprites[0].y >> 16;

        depthValues[objectId * 5 + 2] = onValue | depthValues[objectId * 5 + 2] & 2;

        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                byte cell;
                if (((cell = tileMap[y * mapWidth + x]) & 0xF) == objectId) {
                    if ((cell & 240) == 0xA0) {
                        if ((depthValues[objectId * 5 + 2] & 2) == 0) {
                            setWallFlags(x, y, on);
                        }

                        if (on && !gameOver && x2 >= x && x1 <= x && y2 >= y && y1 <= y) {
                            if (depthValues[objectId * 5 + 4] > 0) {
                                enqueueFrom(depthValues[objectId * 5 + 4], objectId, toRelativeIndex(sprites[0].id));
                            }
                        }
                    } else if ((cell & 240) == 0xB0 && (depthValues[objectId * 5 + 2] & 2) == 0) {
                        setWallEdge(x, y, on);
                    }
                }
            }
        }
    }

    private static void moveAttached(Sprite o, int i) {
        Sprite o1;

        o.fallSpeed = 0;

        if (o.parentId >= 0 && ((o1 = sprites[o.parentId]).flags & LEFT_EDGE) != 0) {
            o1.y = i + o1.halfHeight;
            moveAttached(o1, o1.y);
        }
    }

    private static void handleInput() {
        boolean left = isKeyDown(262160), right = isKeyDown(262164), up = isKeyDown(262152),
        down = isKeyDown(262156);

        if (left != right) {
            setDirection(sprites[0], left ? -1 : 1);
        }

        if (sprites[0].onGround) {
            if (up != down) {
                jumpSprite(sprites[0], up ? -1 : 1);
                exitCode = -1;
            }
        } else if (exitCode-- >= 0 && stepIfActive(sprites[0])) {
            exitCode = -1;
        }

        if (isFinished) {
            landOnSolid(sprites[0]);
            isFinished = false;
        }

        if (actionPending) {
            switch (actionState) {
                case 0: {
                    if (tryStandOn(sprites[0])) {
                        isFinished = false;
                    } else if (tryPushSprite(sprites[0])) {
                        isFinished = false;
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
                    stopSlotWith(7, 0x200 | actionIndex - baseline);

                    break;
                }
                case 3: {
                    if (actionIndex == 0) {
                        actionState = 0;
                        if (bytecode[1] >= 0) {
                            enqueueSimple(bytecode[1]);
                        }
                    } else if (continues != 0) {
                        if (actionIndex > 0) {
                            stopSlotWith(3, actionIndex);
                            if (abilityFlags[3] != 0) {
                                abilityFlags[3] = 0;
                            } else {
                                moveGroup(sprites[0], actionIndex, 0, 0);
                                sprites[0].momentum = 0;
                                sprites[0].fallSpeed = 0;
                                sprites[0].stunned = false;
                                frameSkip = actionIndex;
                                resetSpriteState();
                                cameraState = 4;
                                removeAllChildren(sprites[0]);
                                removeObject(sprites[0]);
                                exitCode = -1;
                            }
                        } else {
                            requestedExit = 0;
                            hitFlag = true;
                        }
                    } else if (actionIndex < 5) {
                        requestedExit = actionIndex;
                        hitFlag = true;
                        checkpointX = sprites[0].x;
                        checkpointY = sprites[0].y;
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

    private static void moveGroup(Sprite o, int i, int i1, int i2) {
        Sprite o1;
        int i3;

        for (i3 = 0; i3 < o.childCount; i3++) {
            moveGroup(o1 = sprites[o.children[i3]], i, i1 + o1.x - o.x, i2 + o1.y - o.y);
        }

        o.x = anchorPoints[i * 2] + i1;
        o.y = anchorPoints[i * 2 + 1] + i2;
    }

    private static void updateFriction(Sprite o) {
        int i;

        if ((o.flags & 0x100000) == 0 || o.isStatic) return;

        if (o.stunned) {
            i = FRICTION;
        } else if (o.dirty || o.pushed) {
            i = 1000;
        } else {
            if (o.id == 0) {
                i = 200;
            } else {
                i = 0;
            }
        }

        if (o.momentum > 0) {
            o.momentum -= i;
            if (o.momentum < 0) {
                o.momentum = 0;
                o.stunned = false;
            }
        } else if (o.momentum < 0) {
            o.momentum += i;
            if (o.momentum > 0) {
                o.momentum = 0;
                o.stunned = false;
            }
        } else {
            o.stunned = false;
        }

        if (o.pushed) {
            if (o.fallSpeed > 0) {
                o.fallSpeed -= 1000;
                if (o.fallSpeed < 0) {
                    o.fallSpeed = 0;
                }
            } else if (o.fallSpeed < 0) {
                o.fallSpeed += 1000;
                if (o.fallSpeed > 0) {
                    o.fallSpeed = 0;
                }
            }
        } else if (!o.isStatic) {
            o.fallSpeed += GRAVITY;
        }
    }

}
