package game;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] unb64_buf;
    public static int unb64_len;
    public static int unb64_pos;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static byte[] backBuffer2 = new byte[11649];
    public static int tickCounter = 0;
    public static int mapLength = 100;
    public static int fontStyle;
    public static int fontIndex;
    public static int currentTime;
    public static int accumulatedTime;
    public static boolean gameOver2;
    public static boolean showLoadingPicture;
    public static boolean hidden;
    public static String[] strings = new String[321];
    public static boolean hasKeyInput;
    public static Graphics backGraphics;
    public static Graphics graphics;
    public static boolean flashOn = false;
    public static DataInputStream dataIn;
    public static int[] counters2 = new int[5];
    public static int[] itemCounts = new int[51];
    public static short[] enemyY = new short[80];
    public static int textBlockHeight;
    public static int animTick;
    public static int menuScroll;
    public static int maxLineWidth;
    public static int carCount;
    public static int cachedIndex;
    public static Sprite[] sprites;
    public static int[] actorData;
    public static int coinCount;
    public static int[] depthValues;
    public static int enemyCount;
    public static int stage;
    public static int continues;
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int baseline;
    public static int lastHalfSecondTime;
    public static boolean explodeOn;
    public static boolean explodeLoop;
    public static boolean dirty;
    public static int explodeTimer;
    public static int gameMode;
    public static int gameTime;
    public static boolean gameOver;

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
            } else if (o.pathStep < 0 || (o.aiType == 6 || o.aiType == 13) && o.repathTime < gameTime) {
                int goalX;
                int goalY;
                if (o.aiType == 6) {
                    goalX = sprites[0].posX / 65536;
                    goalY = sprites[0].posY / 65536;
                    if (sprites[0].onLadder && o.params[4] != 0) {
                        for (; goalY >= 0 && floorAt(goalX, goalY) < 0; goalY--) {}
                    } else {
                        for (; goalY < mapHeight - 1 && floorAt(goalX, goalY) < 0; goalY++) {}
                    }
                } else if (o.aiType == 8) {
                    goalX = o.targetX;
                    goalY = o.targetY;
                } else if (o.aiType == 13) {
                    goalX = sprites[o.targetX].posX / 65536;
                    for (goalY = sprites[o.targetX].posY / 65536; goalY < mapHeight - 1 && floorAt(goalX, goalY) < 0; goalY++) {}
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
                    goalX = o.waypoints[o.waypointIndex * 2];
                    goalY = o.waypoints[o.waypointIndex * 2 + 1];
                }
                if (reachable = findPath(o, goalX, goalY)) {
                    o.repathTime = gameTime + 3000;
                    o.stuckTime = gameTime + 1500;
                } else {
                    o.lastSeenTime = gameTime - 11000;
                    if (o.aiType == 8 && o.arrivalEvent != 0) {
                        triggerEvent(o.arrivalEvent);
                        o.arrivalEvent = 0;
                        o.aiType = 1;
                    }
                }
            }
            int playerX;
            int dx = (playerX = sprites[0].posX >> 16) - (o.posX >> 16);
            if (o.alertState == 3) {
                if (gameTime - o.alertStateTime > 3000) {
                    setAlertState(o, 0);
                }
            } else if (o.alertState == 1) {
                if (canSeePlayer(o) && reachable) {
                    o.lastSeenTime = gameTime;
                } else if (gameTime - o.lastSeenTime > 10000) {
                    setAlertState(o, 3);
                    setAiType(o, o.savedAiType);
                    o.lastSeenTime = gameTime;
                }
            } else if (o.alertState == 0 && (o.params[6] > 0 || o.alarmId > 0) && gameTime - o.lastSeenTime > 5000 && canSeePlayer(o)) {
                if (o.alarmId > 0) {
                    raiseAlarm(o.alarmId, 0x200 | o.spawnId - baseline);
                }
                if (o.params[6] > 0) {
                    if (o.params[6] == 1) {
                        if (findPath(o, sprites[0].posX >> 16, sprites[0].posY >> 16)) {
                            playSound(41 + (nextRandom() & 7), 128, 1);
                            setAlertState(o, 1);
                            o.savedAiType = o.aiType;
                            setAiType(o, 6);
                        } else {
                            o.nextThinkTime = 0;
                        }
                    } else {
                        o.savedAiType = o.aiType;
                        setAiType(o, 7);
                    }
                    o.lastSeenTime = gameTime;
                }
            }
            if (o.aiType == 6 && (o.params[3] != 0 || o.params[1] != 0) && o.nextAttackTime < gameTime && hasClearShot(o)) {
                o.nextAttackTime = gameTime + o.params[9];
                if ((dx < 0 ? -dx : dx) > 1) {
                    if (o.params[3] != 0) {
                        shoot(o);
                    }
                } else if (o.params[1] != 0) {
                    knockBack(o.facing, sprites[0]);
                    if (!gameOver) {
                        hurt(sprites[0], o);
                    }
                    o.nextThinkTime = gameTime + 1500;
                }
            }
            if (o.hitStun > 0) {
                updateHitStun(o);
            } else if (o.knockbackTime >= 0) {
                walk(o, -o.facing);
            }
        }
        switch (o.aiType) {
            case 0:
                return;
            case 1:
                o.velX = 0;
                return;
            case 2:
            case 3:
            case 6:
            case 8:
            case 13:
                {
                    int tileX = o.posX >> 16;
                    int tileY = o.posY >> 16;
                    if (o.pathStep >= 0) {
                        if (o.blocked && o.onGround && o.params[5] != 0) {
                            jump(o);
                        }
                        int stepX = o.path[o.pathStep] % mapWidth;
                        int stepY = o.path[o.pathStep] / mapWidth;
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
                            if (o.onGround && dirY < 0 && floorAt(tileX + dirX, tileY) < 0) {
                                jumpUp(o);
                            } else {
                                walk(o, dirX);
                            }
                        } else {
                            if (o.onLadder && dirY != 0) {
                                o.velX = -((o.posX & (char) -1) - 32768) / 2;
                            }
                            if (o.knockbackTime >= 0) {
                                o.velX = o.facing * o.maxSpeed;
                                o.velY = -o.jumpSpeed / 2;
                            }
                        }
                        if (dirY != 0) {
                            if (dirX == 0 && dirY > 0 && o.params[4] != 0) {
                                dropDown(o);
                            }
                            if (o.params[4] != 0) {
                                climb(o, dirY);
                            }
                        } else if ((o.posY & (char) -1) < 64000 && o.params[4] != 0) {
                            climb(o, 1);
                        }
                        if (dirY == 0 && dirX == 0) {
                            if (o.facing == 1 && (o.posX & (char) -1) < 30488) {
                                walk(o, 1);
                            } else if (o.facing == -1 && (o.posX & (char) -1) > 35048) {
                                walk(o, -1);
                            } else if (--o.pathStep < 0) {
                                o.nextThinkTime = 0;
                                if (o.aiType == 8 && o.arrivalEvent != 0) {
                                    triggerEvent(o.arrivalEvent);
                                    o.arrivalEvent = 0;
                                    o.aiType = 1;
                                }
                            }
                            return;
                        }
                        if (o.onGround && o.velX == 0 && o.velY == 0) {
                            o.waypointIndex = o.prevWaypointIndex;
                            o.pathStep = -1;
                            o.nextThinkTime = 0;
                            return;
                        }
                        return;
                    }
                    if (o.onGround && floorAt(tileX + o.facing, tileY) < 0) {
                        o.facing = -o.facing;
                    }
                    walk(o, o.facing);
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
                    int waypointX = o.waypoints[o.waypointIndex * 2] * 65536 + 32768;
                    if (o.posX < waypointX) {
                        o.facing = 1;
                    } else if (o.posX > waypointX) {
                        o.facing = -1;
                    }
                    walk(o, o.facing);
                    return;
                }
            case 5:
                {
                    int dxPlayer = sprites[0].posX - o.posX;
                    int dyPlayer = sprites[0].posY - o.posY;
                    if (!o.climbMode && o.waypointStep != 0) {
                        if (o.waypointStep != 0) {
                            walk(o, o.waypointStep);
                            if (o.onGround && (nextRandom() & 1) == 0) {
                                int below = 0;
                                if ((o.posX >> 16) + o.waypointStep >= 0 && (o.posY >> 15) + 1 >= 0 && (o.posX >> 16) + o.waypointStep < mapWidth
                                        && (o.posY >> 15) + 1 < mapHeight * 2) {
                                    below = tileMap[((o.posY >> 15) + 1 >> 1) * mapWidth + ((o.posX >> 16) + o.waypointStep)] & 0xff;
                                }
                                if (below == 0 && o.waypointStep * ((o.posX & (char) -1) - 32768) < 3000) {
                                    int belowFar = 0;
                                    if ((o.posX >> 16) + o.waypointStep * 2 >= 0 && (o.posY >> 15) + 1 >= 0 && (o.posX >> 16) + o.waypointStep * 2 < mapWidth
                                            && (o.posY >> 15) + 1 < mapHeight * 2) {
                                        belowFar = tileMap[((o.posY >> 15) + 1 >> 1) * mapWidth + ((o.posX >> 16) + o.waypointStep * 2)] & 0xff;
                                    }
                                    if (belowFar != 0) {
                                        jump(o);
                                    } else if (o.decisionTime < gameTime) {
                                        o.decisionTime = gameTime + 500 + (nextRandom() & 0x3f);
                                        if ((nextRandom() & 1) == 0 && o.params[5] != 0) {
                                            jump(o);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (o.params[4] != 0) {
                            climb(o, o.waypointStep == 0 ? 1 : -1);
                        }
                        if (o.decisionTime < gameTime) {
                            o.decisionTime = gameTime + 1500 + (nextRandom() & 0x3f);
                            if ((nextRandom() & 3) == 0) {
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
                            o.decisionTime = gameTime + 500 + (nextRandom() & 0x3f);
                            if ((nextRandom() & 1) == 0) {
                                o.climbMode = true;
                            }
                        }
                    } else {
                        int tile = 0;
                        if (o.posX >> 16 >= 0 && (o.posY >> 15) + 1 >= 0 && o.posX >> 16 < mapWidth && (o.posY >> 15) + 1 < mapHeight * 2) {
                            tile = tileMap[((o.posY >> 15) + 1 >> 1) * mapWidth + (o.posX >> 16)] & 0xff;
                        }
                        int ladderTile = tile;
                        // 图块 64..69 为梯子
                        if (o.params[4] != 0 && o.onGround && o.waypointStep != 0 && ladderTile >= 64 && ladderTile <= 69 && ((o.posX & (char) -1) - 32768 < 0
                                ? -((o.posX & (char) -1) - 32768) : (o.posX & (char) -1) - 32768) < 3000 && o.decisionTime < gameTime) {
                            o.decisionTime = gameTime + 1500 + (nextRandom() & 0x3f);
                            if ((nextRandom() & 1) == 0) {
                                o.climbMode = true;
                                o.onLadder = true;
                                o.waypointStep = 0;
                                o.prevPosY = o.posY = ((o.posY >> 15) + 1) * 32768;
                                o.velY = 4800;
                            }
                        }
                    }
                    int range = ((dxPlayer < 0 ? -dxPlayer : dxPlayer) / 2 + (dyPlayer < 0 ? -dyPlayer : dyPlayer)) / 13107;
                    if (o.waypointIndex < gameTime && range < 15) {
                        o.waypointIndex = gameTime + 500 + range * 30 + (nextRandom() & 0x3f);
                        o.waypointStep = sprites[0].posX - o.posX;
                        if (o.waypointStep < 0) {
                            o.waypointStep = -1;
                        } else if (o.waypointStep > 0) {
                            o.waypointStep = 1;
                        }
                    }
                    if (o.posX >> 16 == o.targetX && o.posY >> 16 == o.targetY) {
                        if (o.stuckTime < gameTime) {
                            int coin = 0;
                            if ((nextRandom() & 1) == 0) {
                                coin = 1;
                            }
                            int tryJump = coin;
                            int above = 0;
                            if ((o.posX >> 16) + o.waypointStep >= 0 && (o.posY >> 15) - 2 >= 0 && (o.posX >> 16) + o.waypointStep < mapWidth
                                    && (o.posY >> 15) - 2 < mapHeight * 2) {
                                above = tileMap[((o.posY >> 15) - 2 >> 1) * mapWidth + ((o.posX >> 16) + o.waypointStep)] & 0xff;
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
                                o.stuckTime = gameTime + 1000 + (nextRandom() & 0x3f);
                            } else if (o.onGround) {
                                if (o.params[5] != 0) {
                                    jump(o);
                                }
                                o.stuckTime = gameTime + 1000 + (nextRandom() & 0x3f);
                            }
                        }
                    } else {
                        o.targetX = o.posX >> 16;
                        o.targetY = o.posY >> 16;
                        o.stuckTime = gameTime + 800 + (nextRandom() & 0x3f);
                    }
                    if (o.hitStun > 0 && o.stuckTime - 500 < gameTime && (nextRandom() & 0xf) == 0 && o.params[1] != 0) {
                        meleeAttack(o);
                    }
                    return;
                }
            case 7:
                {
                    int dirX = o.posX > sprites[0].posX ? 1 : -1;
                    int dirY = o.posY > sprites[0].posY ? 1 : -1;
                    if (!o.onLadder) {
                        walk(o, dirX);
                    }
                    if (dirY > 0) {
                        dropDown(o);
                    }
                    climb(o, dirY);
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
                        goalX = sprites[0].posX;
                        goalY = sprites[0].posY - 32768;
                    } else {
                        int waypointX = o.waypoints[o.waypointIndex * 2];
                        int waypointY = o.waypoints[o.waypointIndex * 2 + 1];
                        int cellX = o.posX >> 16;
                        int cellY = o.posY >> 16;
                        if (waypointX == cellX && waypointY == cellY) {
                            o.waypointIndex += o.waypointStep;
                            if (o.waypointIndex < 0) {
                                o.waypointIndex = 1;
                                o.waypointStep = 1;
                                playSound(41 + (nextRandom() & 7), 128, 1);
                            }
                            if (o.waypointIndex >= o.waypointCount) {
                                o.waypointIndex = 0;
                                playSound(41 + (nextRandom() & 7), 128, 1);
                            }
                        }
                        goalX = waypointX * 65536 + 32768;
                        goalY = waypointY * 65536 + 32768;
                    }
                    o.velX = o.velX * 250 >> 8;
                    o.velY = o.velY * 250 >> 8;
                    int deltaX = goalX - o.posX;
                    int deltaY = goalY - o.posY;
                    int steps;
                    if ((steps = (int) distance((long) deltaX, (long) deltaY) / 300) < 1) {
                        steps = 1;
                    }
                    o.velX += deltaX / steps;
                    o.velY += deltaY / steps;
                    o.facing = o.velX < 0 ? -1 : 1;
                    if (o.velX > o.maxSpeed) {
                        o.velX = o.maxSpeed;
                    }
                    if (o.velX < -o.maxSpeed) {
                        o.velX = -o.maxSpeed;
                    }
                    int flapDelay;
                    if ((flapDelay = 300 + deltaY / 1000) < 100) {
                        flapDelay = 100;
                    }
                    if ((o.aiType == 9 || o.aiType == 10) && gameTime - o.lastFlapTime > flapDelay) {
                        flap(o, 0);
                        o.velY -= 200;
                    }
                    return;
                }
            default:
                break;
        }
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
        int waypointX = o.waypoints[o.waypointIndex * 2] * 65536 + 32768;
        int waypointFloor = (o.waypoints[o.waypointIndex * 2 + 1] + 1) * 65536;
        if (o.posX >= waypointX - (o.maxSpeed >> 1) && o.posX <= waypointX + (o.maxSpeed >> 1) && o.posY >= waypointFloor - 7500 && o.posY <= waypointFloor + 7500) {
            return true;
        }
        return false;
    }

    // 视线检测：沿直线逐格检查阻挡图块
    private static boolean canSeePlayer(Sprite o) {
        int playerX = sprites[0].posX >> 16;
        int playerY = sprites[0].posY >> 16;
        int selfX = o.posX >> 16;
        int selfY = o.posY >> 16;
        int dx = playerX - selfX;
        int dy = playerY - selfY;
        if (dx * o.facing <= 0 && o.params[7] == 0) {
            return false;
        }
        if (dx * dx + dy * dy > o.params[8] * o.params[8]) {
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
        int row = o.posY >> 16;
        if (row != sprites[0].posY >> 16) {
            return false;
        }
        int playerX = sprites[0].posX >> 16;
        int x = o.posX >> 16;
        int dx;
        if ((dx = playerX - x) != 0 && dx * o.facing >= 0 && (dx < 0 ? -dx : dx) <= o.params[8]) {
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
        if (lastHalfSecondTime > currentTime) {
            lastHalfSecondTime = currentTime - 1000;
        }
        if (currentTime - lastHalfSecondTime > 500) {
            onHalfSecond();
            lastHalfSecondTime = currentTime;
        }
    }

    private static void drawLoadingScreen() {
        if (showLoadingPicture) {
            drawBackdrop(true);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            fontStyle = 0;
            if (enemyCount < 10 && animTick == 3) {
                int textY = 0;
                fontStyle = 0;
                if (gameMode == 1) {
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(-3103626);
                    drawText(1024, new StringBuffer().append(strings[64]).append(' ').append(stage + 1).toString(), 120, 9, 17);
                    textY += 9;
                }
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
                drawTextBlock(1024, 14, textY + (302 - textBlockHeight) / 2, 0);
            }
        } else {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-14659544);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (strings[19] != null) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
            fontStyle = 0;
            int messageWidth = textWidth(1024, strings[19]);
            int dotCount = 1 + (currentTime >> 9) % 3;
            int dotWidth = textWidth(1024, ".");
            int messageX = 120 - (dotWidth >> 1);
            drawText(1024, strings[19], messageX, 320, 33);
            for (int n = 0; n < dotCount; n++) {
                drawText(1024, ".", messageX + (messageWidth >> 1) + dotWidth * n, 320, 36);
            }
            return;
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
        graphics.drawLine(3, 306, 3 + currentTime % 4000 * 237 / 4000, 306);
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
        showMessage(3, 1024, buffer.toString(), 212, 320, true, false);
    }

    private static void resetExplosion() {
        explodeOn = false;
        explodeLoop = false;
        dirty = false;
        explodeTimer = 0;
        clearExplosion();
    }
}
