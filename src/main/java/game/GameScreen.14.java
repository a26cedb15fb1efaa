package game;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int mode;
    public static byte[] byteBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[11649];
    public static byte[] spareBuffer = new byte[11649];
    public static int position = 0;
    public static int phase;
    public static int state;
    public static int tick;
    public static int option;
    public static int gameTime;
    public static byte[] saveData;
    public static byte[] byteTable;
    public static boolean enabled;
    public static String[] strings = new String[321];
    public static Graphics graphics;
    public static DataOutputStream dataOut;
    public static boolean active;
    public static int[] slots = new int[5];
    public static int limit;
    public static int step;
    public static short[] shortTable;
    public static int timer;
    public static int total;
    public static int animFrame2;
    public static short shortValue;
    public static int delay;
    public static int stage;
    public static int continues;
    public static boolean[] blocked;
    public static int[] bulletDelay;
    public static int mapWidth;
    public static int mapHeight;
    public static int hitMask;
    public static int[] homeX;
    public static boolean autoPlay2;
    public static int lastTime;
    public static int[] abilityFlags;
    public static int[] layerFrame;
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
    public static boolean dirty;
    public static int explodeTimer;
    public static int worldTime;
    public static int deadline;
    public static byte[] levelOffsets;
    public static int[] eventData;
    public static boolean gameOver;
    public static boolean isRaining;
    public static int debugFlag;

    private static void updateStageState(boolean cleared) {
        if (stage >= 10) {
            dirty = true;
            suspendInput();
            return;
        }

        for (int i = 0; i < 8; i++)
            layerFrame[i * 3] = 0;

        if (!cleared) {
            gameOver = true;
            stopAllSounds();
            playSound(11, 200, 1);
            layoutText2(2, 0, strings[39], 212, 292, true, false);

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
        if (autoPlay2 && deadline / 1000 > bulletDelay[homeX[continues] + 1])
            deadline = bulletDelay[homeX[continues] + 1] * 1000;

        // Store data from that level
        eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] = hitMask;
        computeBitCounts();
        if (abilityFlags[4] == animFrame2)
            eventData[(levelOffsets[stage * 2] + continues) * 2 + 0] |= 0x80000000;
        // Store time, if there is not already a better value
        if (eventData[(levelOffsets[stage * 2] + continues) * 2 + 1] < 0 || eventData[(levelOffsets[stage * 2] + continues)
                * 2 + 1] > deadline / 1000) {
            if (!autoPlay2 || deadline / 1000 < bulletDelay[homeX[continues] + 1])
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
        lastTime = gameTime;
    }

    private static void clearMapArrays() {
        cloudTiles = null;
        cloudX = null;
        cloudY = null;
        cloudSpeed = null;
        cloudFrame = null;
        cloudAlpha = null;
    }

    private static boolean hasEdge(int x, int y) {
        if (tileTypeAt(x, y + 1) == 0)
            return false;

        int id = x;
        int or = y * 2 + 1;
        boolean b = false;
        if (id >= 0 && or >= 0 && id < mapWidth && or < mapHeight * 2)
            b = blocked[(or * 2 + 1) * mapWidth + id];

        return b;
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
            return cloudTiles[x + y * mapWidth];
        return -1;
    }

    private static int findPath(int x1, int y1, int x2, int y2) {
        starSpeed = x2;
        starBright = y2;
        cloudTimer = 0;

        int thecell1 = cellAt(x1, y1);
        int thecell2 = cellAt(x2, y2);
        if (thecell1 < 0 || thecell2 < 0)
            return -1;

        runSearch(thecell1, thecell2);

        return cloudTimer;
    }

    private static int popLowest() {
        int best = 1000000;
        int what = -1;

        for (int i = 0; i < cloudCount; ++i) {
            if (cloudSpeed[cloudAlpha[i] * 6 + 2] < best) {
                best = cloudSpeed[cloudAlpha[i] * 6 + 2];
                what = i;
            }
        }

        if (what >= 0) {
            best = cloudAlpha[what];
            --cloudCount;
            while (what < cloudCount) {
                cloudAlpha[what] = cloudAlpha[what + 1];
                ++what;
            }
            return best;
        }

        return -1;
    }

    private static void pushNode(int what) {
        cloudAlpha[cloudCount++] = what;
    }

    private static void runSearch(int thecell1, int thecell2) {
        searchId += 2;
        searchMark += 2;

        cloudCount = 0;
        pushNode(thecell1);
        cloudSpeed[thecell1 * 6 + 1] = -1;

        int x2 = cloudX[thecell2 * 4] + (cloudX[thecell2 * 4 + 2] >> 1);
        int y2 = cloudX[thecell2 * 4 + 1] + (cloudX[thecell2 * 4 + 3] >> 1);

        while (cloudCount > 0) {
            int celltheway;
            if ((celltheway = popLowest()) == thecell2) {
                int t1 = 0;
                int t2 = 0;

                // Store the target position first
                cloudFrame[cloudTimer++] = starSpeed + starBright * mapWidth;
                if (thecell2 != thecell1) {
                    int thecell3 = thecell2;
                    thecell2 = cloudSpeed[thecell2 * 6 + 1];
                    if (cloudX[thecell3 * 4 + 1] != cloudX[thecell2 * 4 + 1])
                        cloudFrame[cloudTimer++] = cloudSpeed[thecell3 * 6 + 5];
                }

                // If found, trace back using previous set cells
                while (thecell2 != thecell1) {
                    cloudFrame[cloudTimer++] = cloudSpeed[thecell2 * 6 + 5];
                    thecell2 = cloudSpeed[thecell2 * 6 + 1];
                }

                break;
            }

            // Mark as expanded
            cloudSpeed[celltheway * 6] = searchMark;

            for (int i = 0; i < 6; ++i) {
                if (!(allowTunnels || (i < 2 || i > 3)))
                    continue;
                if (!allowBridges && i >= 4 && i <= 5)
                    break;

                int celltheother;
                if ((celltheother = cloudY[celltheway * 6 + i]) < 0)
                    continue;

                int x21 = cloudX[celltheway * 4] + cloudX[celltheway * 4 + 2] >> 1;
                int y21 = cloudX[celltheway * 4 + 1] + cloudX[celltheway * 4 + 3] >> 1;
                int x22 = cloudX[celltheother * 4] + cloudX[celltheother * 4 + 2] >> 1;
                int y22 = cloudX[celltheother * 4 + 1] + cloudX[celltheother * 4 + 3] >> 1;
                int drift = cloudSpeed[celltheway * 6 + 3] + ((x22 - x21 < 0) ? -(x22 - x21) : x22 - x21)
                        + ((y22 - y21 < 0) ? -(y22 - y21) : y22 - y21);

                if (cloudSpeed[celltheother * 6] == searchId) { // Been at this location, before
                    if (drift < cloudSpeed[celltheother * 6 + 3]) { // Found a faster way there
                        cloudSpeed[celltheother * 6 + 1] = celltheway;
                        cloudSpeed[celltheother * 6 + 3] = drift;
                        cloudSpeed[celltheother * 6 + 2] = cloudSpeed[celltheother * 6 + 3]
                                + cloudSpeed[celltheother * 6 + 4];
                        // Update which coordinate to travel to
                        if (i == 4) {
                            if (cloudX[celltheother * 4 + 1] < cloudX[celltheway * 4 + 1])
                                cloudSpeed[celltheother * 6 + 5] = cloudX[celltheway * 4] - 1
                                        + (cloudX[celltheway * 4 + 1] + cloudX[celltheother * 4 + 1] >> 1) * mapWidth;
                            else
                                cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4]
                                        + cloudX[celltheother * 4 + 2] - 1 + cloudX[celltheother * 4 + 1] * mapWidth;
                        } else if (i == 5) {
                            if (cloudX[celltheother * 4 + 1] < cloudX[celltheway * 4 + 1])
                                cloudSpeed[celltheother * 6 + 5] = cloudX[celltheway * 4] + cloudX[celltheway * 4 + 2]
                                        + (cloudX[celltheway * 4 + 1] + cloudX[celltheother * 4 + 1] >> 1) * mapWidth;
                            else
                                cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4]
                                        + cloudX[celltheother * 4 + 1] * mapWidth;
                        } else
                            cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4]
                                    + (cloudX[celltheother * 4 + 2] >> 1) + cloudX[celltheother * 4 + 1] * mapWidth;
                    }
                } else if (cloudSpeed[celltheother * 6] != searchMark) { // Totally new here
                    pushNode(celltheother); // Store the cell for later processing
                    cloudSpeed[celltheother * 6] = searchId;
                    cloudSpeed[celltheother * 6 + 1] = celltheway;
                    // Cost so far
                    cloudSpeed[celltheother * 6 + 3] = drift;
                    // Estimated cost to the target
                    cloudSpeed[celltheother * 6 + 4] = ((x2 - x22 < 0) ? -(x2 - x22) : x2 - x22)
                            + ((y2 - y22 < 0) ? -(y2 - y22) : y2 - y22);
                    // Total estimated cost of the path
                    cloudSpeed[celltheother * 6 + 2] = cloudSpeed[celltheother * 6 + 3]
                            + cloudSpeed[celltheother * 6 + 4];
                    // Update which coordinate to travel to
                    if (i == 4) {
                        if (cloudX[celltheother * 4 + 1] > cloudX[celltheway * 4 + 1])
                            cloudSpeed[celltheother * 6 + 5] = cloudX[celltheway * 4] - 1
                                    + (cloudX[celltheway * 4 + 1] + cloudX[celltheother * 4 + 1] >> 1) * mapWidth;
                        else
                            cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4] + cloudX[celltheother * 4 + 2]
                                    - 1 + cloudX[celltheother * 4 + 1] * mapWidth;
                    } else if (i == 5) {
                        if (cloudX[celltheother * 4 + 1] > cloudX[celltheway * 4 + 1])
                            cloudSpeed[celltheother * 6 + 5] = cloudX[celltheway * 4] + cloudX[celltheway * 4 + 2]
                                    + (cloudX[celltheway * 4 + 1] + cloudX[celltheother * 4 + 1] >> 1) * mapWidth;
                        else
                            cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4]
                                    + cloudX[celltheother * 4 + 1] * mapWidth;
                    } else
                        cloudSpeed[celltheother * 6 + 5] = cloudX[celltheother * 4] + (cloudX[celltheother * 4 + 2] >> 1)
                                + cloudX[celltheother * 4 + 1] * mapWidth;
                }
            }
        }
    }

    private static void buildRegions() {
        cloudTiles = new short[mapWidth * mapHeight];
        for (int i = cloudTiles.length - 1; i >= 0; --i)
            cloudTiles[i] = 0;
        cloudX = new int[105 * 4];
        cloudY = new int[105 * 6];
        for (int i = cloudY.length - 1; i >= 0; --i)
            cloudY[i] = -1;
        cloudSpeed = new int[105 * 7];
        cloudAlpha = new int[105];
        cloudFrame = new int[105];
        for (int i = cloudSpeed.length - 1; i >= 0; --i)
            cloudSpeed[i] = 0;

        searchId = 1;
        searchMark = 2; // Id marking regions already expanded by the path search
        int count = 0; // Total final amount of regions
        // First line has no regions
        for (int x = 0; x < mapWidth; ++x)
            cloudTiles[x] = -1;

        for (int y = 1; y < mapHeight; ++y) {
            boolean hABlock = false;
            int startX = 0;
            int tt1 = 0;
            int tt2 = 0; // Base tile of this cloudX
            for (int x = 0; x < mapWidth; ++x) {
                cloudTiles[mapWidth * y + x] = -1; // Clear cloudTiles cell
                if (hABlock) { // A horizontal cloudX has been started
                    // Continue the cloudX (or interrupt it)
                    if (!hasEdge(x, y) || hasEdge(x, y - 1) || !sameGroup(tt1, tileTypeAt(x, y + 1))
                            || !sameGroup(tt2, tileTypeAt(x, y))) { // Interrupt
                        hABlock = false; // Store cloudX
                        cloudX[count * 4] = startX;
                        cloudX[count * 4 + 1] = y;
                        cloudX[count * 4 + 2] = x - startX;
                        cloudX[count * 4 + 3] = 0;
                        ++count;
                        --x; // Check this x again
                        continue;
                    }
                    cloudTiles[mapWidth * y + x] = (short) count; // Mark accordingly
                } else if (hasEdge(x, y) && !hasEdge(x, y - 1)) {
                    // Start a cloudX here!
                    tt1 = tileTypeAt(x, y + 1); // Base tile, line below cloudX
                    tt2 = tileTypeAt(x, y); // Base tile, line of cloudX
                    hABlock = true; // Start horizontal cloudX
                    startX = x;
                    cloudTiles[mapWidth * y + x] = (short) count; // Mark accordingly
                }
            }
            // Store a cloudX still open at the end of the line
            if (hABlock) { // Store cloudX
                cloudX[count * 4] = startX;
                cloudX[count * 4 + 1] = y;
                cloudX[count * 4 + 2] = mapWidth - startX;
                cloudX[count * 4 + 3] = 0;
                ++count;
            }
        }
        // Region relations
        for (int i = 0; i < count; ++i) {
            // Previous region
            int x1 = cloudX[i * 4] - 1;
            int y1 = cloudX[i * 4 + 1];
            cloudY[i * 6] = (int) cloudTiles[x1 + y1 * mapWidth];
            // Next region
            x1 = cloudX[i * 4] + cloudX[i * 4 + 2];
            y1 = cloudX[i * 4 + 1];
            cloudY[i * 6 + 1] = (int) cloudTiles[x1 + y1 * mapWidth];
            x1 = cloudX[i * 4];
            y1 = cloudX[i * 4 + 1];
            // Tiles 64 to 69 below lead further down
            if (tileTypeAt(x1, y1 + 1) >= 64 && tileTypeAt(x1, y1 + 1) <= 69) {
                ++y1;
                // Find the end of that column
                while (y1 < mapHeight - 1 && tileTypeAt(x1, y1 + 1) >= 64 && tileTypeAt(x1, y1 + 1) <= 69
                        && !hasEdge(x1, y1))
                    ++y1;
                // Found end
                cloudY[i * 6 + 2] = (int) cloudTiles[x1 + y1 * mapWidth];
                cloudX[i * 4 + 3] = y1 - cloudX[i * 4 + 1];
                // Cross-link with the region at the end for the way back up
                if (cloudY[i * 6 + 2] >= 0) {
                    cloudY[cloudY[i * 6 + 2] * 6 + 3] = i;
                    cloudX[cloudY[i * 6 + 2] * 4 + 3] = cloudX[i * 4 + 3];
                }
            } else
                cloudY[i * 6 + 2] = -1; // Nothing below

            if (cloudY[i * 6 + 4] == -1) {
                // Is there a walkable tile above the left side?
                x1 = cloudX[i * 4];
                y1 = cloudX[i * 4 + 1];
                if (tileTypeAt(cloudX[i * 4] - 1 + 1, y1 - 1) == 0 && cellAt(cloudX[i * 4] - 1, y1 - 1) >= 0
                        && cloudY[i * 6 + 3] == -1) { // Go one tile up and
                    cloudY[i * 6 + 4] = cellAt(cloudX[i * 4] - 1, y1 - 1); // grab the region neighbor
                } // Is there a walkable column, two up?
                else if (tileTypeAt(x1 - 1 + 1, y1 - 1) == 0 && tileTypeAt(x1 - 1 + 1, y1 - 1 - 1) == 0
                        && cellAt(cloudX[i * 4] - 1, y1 - 1 - 1) >= 0 && cloudY[i * 6 + 3] == -1) {
                    cloudY[i * 6 + 4] = cellAt(cloudX[i * 4] - 1, y1 - 1 - 1);
                } else if (!hasEdge(cloudX[i * 4] - 1, y1 - 1)) { // Move downwards
                    for (; y1 < mapHeight && cellAt(cloudX[i * 4] - 1, y1) < 0; ++y1) {
                    }
                    // If one step off is enough...
                    if (y1 - cloudX[i * 4 + 1] < 2) {
                        cloudY[i * 6 + 4] = cellAt(cloudX[i * 4] - 1, y1); // Grab region number
                        // If this links back to the same region, kill the link
                        if (cloudY[i * 6 + 4] == cloudY[i * 6])
                            cloudY[i * 6 + 4] = -1;
                    }
                }
            }

            if (cloudY[i * 6 + 5] == -1) { // Same procedure for the other side
                // Is there a walkable tile above the right side?
                x1 = cloudX[i * 4];
                y1 = cloudX[i * 4 + 1];
                if (tileTypeAt(cloudX[i * 4] + cloudX[i * 4 + 2] - 1, y1 - 1) == 0
                        && cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1 - 1) >= 0 && cloudY[i * 6 + 3] == -1) {
                    // Go one tile up and grab the region neighbor
                    cloudY[i * 6 + 5] = cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1 - 1);
                } // Is there a walkable column, two up?
                else if (tileTypeAt(x1 + cloudX[i * 4 + 2] - 1, y1 - 1) == 0
                        && tileTypeAt(x1 + cloudX[i * 4 + 2] - 1, y1 - 1 - 1) == 0
                        && cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1 - 1 - 1) >= 0 && cloudY[i * 6 + 3] == -1) {
                    cloudY[i * 6 + 5] = cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1 - 1 - 1);
                } else if (!hasEdge(cloudX[i * 4] + cloudX[i * 4 + 2], y1 - 1)) {
                    // Move downwards
                    for (; y1 < mapHeight && cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1) < 0; ++y1) {
                    }
                    // If one step off is enough...
                    if (y1 - cloudX[i * 4 + 1] < 2) {
                        cloudY[i * 6 + 5] = cellAt(cloudX[i * 4] + cloudX[i * 4 + 2], y1); // Grab region number
                        // If this links back to the same region, kill the link
                        if (cloudY[i * 6 + 5] == cloudY[i * 6 + 1])
                            cloudY[i * 6 + 5] = -1;
                    }
                }
            }
        }
    }

    private static void setSpriteType(Sprite sprite, int type) {
        sprite.type = type;
        sprite.spawnTime = worldTime;
        sprite.lastMoveTime = worldTime;
        sprite.lastTurnTime = worldTime - 10000;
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
                sprite.velX = randomNonNegative() % 10000 - 5000;
                sprite.velY = randomNonNegative() % 10000 - 5000;
            case 2:
            case 3:
            case 4:
            case 8:
                sprite.phaseStart = 0;
                sprite.wobble = 0;
                sprite.dir = 1;
                sprite.pathIndex = -1; // Init path with nothing
                sprite.targetTime = worldTime + 1000;
                return;
            case 5:
                sprite.phaseStart = worldTime;
                sprite.dir = (randomNonNegative() & 1) == 0 ? -1 : 1;
                return;
            case 6:
            case 13:
                sprite.pathIndex = -1; // Init path with nothing
                sprite.targetTime = worldTime + 1000;
                sprite.steps = 0;
                sprite.actionTime = worldTime + sprite.props[9];
                if (sprite.props[3] >= 0)
                    sprite.state = 3;
                return;
            default:
                break;
        }
    }

    // Set the sprite's phase reference
    private static void setSpriteStart(Sprite sprite, int rule) {
        sprite.phaseEnd = rule; // Reference = rule
        sprite.referenceTime = worldTime; // Now!
    }

    // Plan a path for the sprite to the given tile
    private static boolean planSpritePath(Sprite sprite, int x, int y) {
        // Compute current cellAt
        int x1 = sprite.posX / 65536;
        int y1 = sprite.posY / 65536; // Compute lowest tile (if inside)
        while (y1 < mapHeight - 1 && cellAt(x1, y1) < 0)
            ++y1;
        // Plan a path there (A* search)
        allowBridges = sprite.props[5] != 0;
        allowTunnels = sprite.props[4] != 0;
        if (findPath(x1, y1, x, y) != 0) {
            sprite.pathIndex = cloudTimer - 1; // For traversal
            // Store in sprite path
            if (sprite.path.length < cloudTimer) {
                sprite.path = null;
                sprite.path = new int[cloudTimer];
            }
            for (int i = 0; i < cloudTimer; ++i)
                sprite.path[i] = cloudFrame[i];
            return true;
        } else
            return false;
    }

}
