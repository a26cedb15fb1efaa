package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
    implements Runnable
{
    public static int[] intTable;
    public static int phase;
    public static int step;
    public static int tick;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[11649];
    public static int dataLength;
    public static byte[] decodeBuffer = new byte[11649];
    public static int loadIndex;
    public static int loadTotal;
    public static int cursor = 0;
    public static int selection = 0;
    public static int volume = 100;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int keyState;
    public static int lastKey = -1;
    public static int heldKey = -1;
    public static int frameCounter;
    public static int timer;
    public static int delay;
    public static boolean paused;
    public static int x;
    public static int y;
    public static int z;
    public static boolean repaintPending;
    public static boolean loadDone;
    public static DataInputStream dataIn;
    public static String[] texts = new String[321];
    public static int[] records = new int[20];
    public static boolean[] flags = new boolean[111];
    public static Graphics graphics;
    public static DataInputStream levelIn;
    public static short[] shortData = new short[80];
    public static int stage;
    public static int level;
    public static int lives;
    public static int score;
    public static int spriteCount;
    public static Sprite[] sprites;
    public static int[] arr2;
    public static int coins;
    public static int keys;
    public static int activeCount2;
    public static int[] arr1;
    public static int deadCount;
    // Projectiles, four ints each: x, y, x speed, index of the sprite that fired it.
    public static int[] arr3;
    public static int continues;
    public static byte[] tileMap;
    public static boolean[] blocked;
    public static boolean[] blockMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] drawOrder;
    public static int baseline;
    public static int endSprite;
    public static int itemEnd;
    public static int enemySpriteStart;
    public static int targetX;
    public static int targetY;
    public static int dirX;
    public static int armorLevel;
    public static int armorTime;
    public static int ammoMax;
    public static int cameraState;
    public static int[] abilityFlags;
    public static boolean sploding;
    public static int gameTime;
    public static int deadline;
    public static boolean gameOver;
    public static int goalX;
    public static int goalY;
    public static int cameraX;

    private static void applyMotion(Sprite sprite)
    {
        if((sprite.physFlags & 0x100000) != 0)
        {
            if(sprite.grounded && (sprite.type == 0 || sprite.physFlags == 0x150002 && sprite.animId != 0 && sprite.animId != 1 && sprite.link != 0))
            {
                if(sprite.vy < -sprite.maxSpeed)
                    sprite.vy = -sprite.maxSpeed;
                if(sprite.vy > sprite.maxSpeed)
                    sprite.vy = sprite.maxSpeed;
            } else
            if(sprite.vy > sprite.maxGravity)
                sprite.vy = sprite.maxGravity;
            sprite.x += sprite.vx;
            sprite.y += sprite.vy;
            if(sprite.x - sprite.halfW < 0)
                if(continues == 0)
                {
                    sploding = true;
                    suspendInput();
                } else
                {
                    sprite.x = sprite.halfW;
                }
            if(sprite.x + sprite.halfW >= mapWidth << 16)
                sprite.x = (mapWidth << 16) - sprite.halfW - 1;
            sprite.totalMove += (sprite.vx >= 0 ? sprite.vx : -sprite.vx) + (sprite.vy >= 0 ? sprite.vy : -sprite.vy);
            return;
        }
        if((sprite.physFlags & 0x400000) != 0)
            if(sprite.physFlags == 0x420004)
            {
                if(sprite.animId != 0)
                {
                    sprite.x += sprite.vx;
                    sprite.y += sprite.vy;
                    boolean flag = false;
                    if(sprite.vx < 0 && sprite.startX < sprite.endX && sprite.x < sprite.startX || sprite.vx > 0 && sprite.startX > sprite.endX && sprite.x > sprite.startX || sprite.vy < 0 && sprite.startY < sprite.endY && sprite.y < sprite.startY || sprite.vy > 0 && sprite.startY > sprite.endY && sprite.y > sprite.startY)
                        flag = true;
                    boolean flag1 = false;
                    if(sprite.vx < 0 && sprite.endX < sprite.startX && sprite.x < sprite.endX || sprite.vx > 0 && sprite.endX > sprite.startX && sprite.x > sprite.endX || sprite.vy < 0 && sprite.endY < sprite.startY && sprite.y < sprite.endY || sprite.vy > 0 && sprite.endY > sprite.startY && sprite.y > sprite.endY)
                        flag1 = true;
                    if(flag)
                    {
                        sprite.x = sprite.startX;
                        sprite.y = sprite.startY;
                        if(sprite.animId != 1)
                        {
                            sprite.vx = -sprite.vx;
                            sprite.vy = -sprite.vy;
                        } else
                        {
                            if(sprite.arr2Index != 0)
                            {
                                clearSlots(sprite.arr2Index);
                                sprite.arr2Index = 0;
                            }
                            sprite.vx = sprite.vy = 0;
                        }
                    }
                    if(flag1)
                    {
                        sprite.x = sprite.endX;
                        sprite.y = sprite.endY;
                        if(sprite.animId != 1)
                        {
                            sprite.vx = -sprite.vx;
                            sprite.vy = -sprite.vy;
                        } else
                        {
                            if(sprite.arr2Index != 0)
                            {
                                clearSlots(sprite.arr2Index);
                                sprite.arr2Index = 0;
                            }
                            sprite.vx = sprite.vy = 0;
                        }
                    }
                }
            } else
            {
                sprite.x += sprite.vx;
                sprite.y += sprite.vy;
            }
    }

    private static void updateSprites()
    {
        if(!gameOver)
            deadline += 30;
        if(!gameOver)
            handleInput();
        for(int j = baseline; j < endSprite; j++)
            if(sprites[j].active)
            {
                updateActor(sprites[j]);
                sprites[j].moved = false;
            }

        for(int i = 0; i < enemySpriteStart + activeCount2; i++)
            if(sprites[i].active || sprites[i].physFlags == 0x150002 && sprites[i].animIndex == 7)
            {
                sprites[i].prevX = sprites[i].x;
                sprites[i].prevY = sprites[i].y;
                sprites[i].lastX = sprites[i].x;
                sprites[i].lastY = sprites[i].y;
                updateFriction(sprites[i]);
                applyMotion(sprites[i]);
                sprites[i].awake = false;
                if(sprites[i].link >= 0 && sprites[i].vx != 0)
                    removeObject(sprites[i]);
                relocate(sprites[i]);
            }

        for(int k = enemySpriteStart + activeCount2 - 1; k >= 0; k--)
            if(sprites[drawOrder[k]].active)
            {
                Sprite sprite = sprites[drawOrder[k]];
                boolean flag = false;
                for(int j1 = 0; !flag && j1 < 10; j1++)
                {
                    flag = !resolveCollisions(sprite);
                    boolean flag2 = false;
                    if(j1 == 0)
                        flag2 = true;
                    moveActor(sprite, flag2);
                }

                sprite.lastX = sprite.x;
                sprite.lastY = sprite.y;
            }

        for(int l = 0; l <= itemEnd; l++)
            if((sprites[l].active || sprites[l].physFlags == 0x150002 && sprites[l].animIndex == 7) && (sprites[l].lastX != sprites[l].x || sprites[l].lastY != sprites[l].y))
            {
                moveActor(sprites[l], true);
                sprites[l].lastX = sprites[l].x;
                sprites[l].lastY = sprites[l].y;
            }

        sortByDepth();
        for(int i1 = 0; i1 < enemySpriteStart + activeCount2; i1++)
        {
            Sprite sprite1 = sprites[drawOrder[i1]];
            if(!sprite1.active || sprite1.noCollide)
                continue;
            for(int k1 = 0; k1 < sprite1.childCount; k1++)
                moveChildren(sprites[sprite1.children[k1]], sprite1.x - sprite1.prevX);

        }

        for(int j2 = 0; j2 <= itemEnd; j2++)
            if(sprites[j2].active && (sprites[j2].lastX != sprites[j2].x || sprites[j2].lastY != sprites[j2].y))
                moveActor(sprites[j2], true);

        updateProjectiles();
    }

    private static void updateProjectiles()
    {
        for(int i = deadCount - 1; i >= 0; i--)
        {
            arr3[i * 4] += arr3[i * 4 + 2];
            int j = arr3[i * 4];
            int k = arr3[i * 4 + 1];
            if(j >= 0 && j < mapWidth << 16 && k >= 0 && k < mapHeight << 16)
            {
                int l = tileMap[(k >> 16) * mapWidth + (j >> 16)] & 0xff;
                int kind = l & 0xf0;
                int index = l & 0xf;
                if(kind != 16 && (kind != 32 || (k & 0xffff) >= 32768) && (kind != 144 || arr2[index * 6 + 3] == 0) && (kind != 160 && kind != 176 || arr1[index * 5 + 2] != 1))
                {
                    int i1;
                    int l1;
                    if(arr3[i * 4 + 3] == 0)
                    {
                        i1 = 1;
                        l1 = itemEnd;
                    } else
                    {
                        i1 = 0;
                        l1 = 0;
                    }
                    for(int i2 = i1; i2 <= l1; i2++)
                        if(sprites[i2].active)
                        {
                            Sprite sprite = sprites[i2];
                            if(j >= sprite.x - sprite.halfW && j <= sprite.x + sprite.halfW && k >= sprite.y - sprite.height && k <= sprite.y)
                            {
                                launchSprite(arr3[i * 4 + 2], sprite);
                                if(i2 == 0)
                                    checkStageTimer();
                                else
                                {
                                    stopSlotWith(9, toRelativeIndex(sprite.type));
                                    cameraX = gameTime;
                                    goalX = sprite.x;
                                    goalY = sprite.y - sprite.height2;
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
        if((sprite.physFlags & 0x10000) == 0)
            return;
        sprite.x += i;
        for(int j = 0; j < sprite.childCount; j++)
            moveChildren(sprites[sprite.children[j]], i);

    }

    private static boolean tryAttachChild(Sprite sprite)
    {
        boolean flag = false;
        if(sprite.childCount > 0)
        {
            Sprite sprite1 = sprites[sprite.children[0]];
            if((sprite1.physFlags & 0x10000) != 0)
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
            if(j == sprite.type)
                continue;
            Sprite sprite1 = sprites[j];
            if((sprite1.physFlags & 0x10000) != 0 && (abilityFlags[9] == 1 || sprite1.physFlags != 0x150002))
            {
                if(sprite.y > sprite1.y - (sprite1.height * 7 >> 3) && sprite.y < sprite1.y + (sprite.height >> 2))
                {
                    if(sprite.facing > 0 && sprite1.x > sprite.x && sprite1.x - sprite.x < (sprite1.width + sprite.width >> 1) + sprite.gap)
                        i = 1;
                    if(sprite.facing < 0 && sprite1.x < sprite.x && sprite.x - sprite1.x < (sprite1.width + sprite.width >> 1) + sprite.gap)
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
                    int l = sprite1.x;
                    sprite1.x = sprite.x;
                    flag = canMoveBy(sprite1, sprite1.y - (sprite.y - sprite.height));
                    sprite1.x = l;
                    if(flag)
                        moveSpriteX(sprite1, sprite.x - sprite1.x);
                    else
                        flag = false;
                }
                if(!flag)
                    sprite1.vy -= 11200;
                return true;
            }
        }

        return i != 0;
    }

    private static boolean canMoveBy(Sprite sprite, int i)
    {
        boolean flag = true;
        for(int j = 0; j < sprite.childCount; j++)
            if(!canMoveBy(sprites[sprite.children[j]], i))
                flag = false;

        if(flag)
        {
            if(sprite.childCount == 0)
            {
                int k = sprite.y - i - sprite.height >> 15;
                int l = sprite.y - sprite.height >> 15;
                if(k < l)
                {
                    int i1 = sprite.x - sprite.halfW >> 16;
                    int j1 = sprite.x + sprite.halfW >> 16;
                    for(int k1 = l; k1 > k && flag; k1--)
                    {
                        for(int l1 = i1; l1 <= j1 && flag; l1++)
                            if(l1 >= 0 && k1 >= 0 && l1 < mapWidth && k1 < mapHeight * 2 && blocked[k1 * 2 * mapWidth + l1])
                                flag = false;

                    }

                }
            }
            if(flag)
                sprite.y -= i;
        }
        return flag;
    }

    private static boolean trySpawn(Sprite sprite)
    {
        if(deadCount >= 16)
            return false;
        int i = deadCount++;
        arr3[i * 4] = sprite.x + (sprite.facing >= 0 ? sprite.halfW - sprite.shotSpeed : -(sprite.width >> 1) + sprite.shotSpeed);
        arr3[i * 4 + 1] = sprite.y - (sprite.type != 0 ? sprite.height2 : sprite.height * 9 / 10);
        arr3[i * 4 + 2] = sprite.facing >= 0 ? sprite.shotSpeed : -sprite.shotSpeed;
        arr3[i * 4 + 3] = sprite.type;
        arr3[i * 4] += arr3[i * 4 + 2];
        if(sprite.type == 0)
            startAnimation(sprite, 6);
        return true;
    }

    private static void removeProjectile(int i)
    {
        for(int j = i + 1; j < deadCount; j++)
        {
            for(int k = 0; k < 4; k++)
                arr3[(j - 1) * 4 + k] = arr3[j * 4 + k];

        }

        deadCount--;
    }

    private static void launchSprite(int i, Sprite sprite)
    {
        sprite.vx = i >= 0 ? 20000 : -20000;
        sprite.vy = -15000;
        sprite.noCollide = true;
        removeAllChildren(sprite);
        removeObject(sprite);
        stopSlotWith(6, toRelativeIndex(sprite.type));
    }

    private static void chainFollow(Sprite sprite, Sprite sprite1)
    {
        sprite1.vy = sprite.vy - 22400;
        if(sprite.facing > 0 && sprite.vx < 2000)
            sprite1.vx = 2000;
        else
        if(sprite.facing < 0 && sprite.vx > -2000)
            sprite1.vx = -2000;
        else
            sprite1.vx = sprite.vx;
        if(sprite1.vx < -sprite.maxSpeed + 1000)
            sprite1.vx = -sprite.maxSpeed + 1000;
        if(sprite1.vx > sprite.maxSpeed - 1000)
            sprite1.vx = sprite.maxSpeed - 1000;
        sprite1.vx += findRootIndex(sprite);
        removeObject(sprite1);
        sprite1.awake = false;
        stopSlotWith(6, toRelativeIndex(sprite1.type));
    }

    private static boolean tryStandOn(Sprite sprite)
    {
        int i = sprite.y;
        int j = sprite.link;
        if(j < 0)
            return false;
        Sprite sprite1 = sprites[j];
        if(sprite.y >= sprite1.y || (sprite1.physFlags & 0x10000) == 0)
            return false;
        removeAllChildren(sprite1);
        removeObject(sprite1);
        if(sprite1.y > i)
            i = sprite1.y;
        if(!canMoveBy(sprite1, sprite.height))
            return false;
        moveSpriteX(sprite1, sprite.x - sprite1.x);
        removeAllChildren(sprite);
        removeObject(sprite);
        if(canMoveBy(sprite, sprite.y - i))
        {
            int k = sprite.vx;
            moveSpriteX(sprite, 0);
            sprite.vx = k;
        }
        return true;
    }

    private static void stepSprite(Sprite sprite)
    {
        sprite.vy -= sprite.gravity;
        sprite.vx += findRootIndex(sprite);
        startAnimation(sprite, 4);
        removeObject(sprite);
    }

    private static boolean stepIfActive(Sprite sprite)
    {
        if(!sprite.awake)
            return false;
        stepSprite(sprite);
        return true;
    }

    private static boolean landOnSolid(Sprite sprite)
    {
        if(sprite.awake && sprite.link < 0)
        {
            int i = sprite.x - sprite.halfW >> 16;
            int j = sprite.x + sprite.halfW >> 16;
            int k = sprite.y >> 15;
            k++;
            int l = 0;
            boolean flag = false;
            for(int j1 = i; j1 <= j; j1++)
            {
                int i1 = 0;
                if(j1 >= 0 && k >= 0 && j1 < mapWidth && k < mapHeight * 2)
                    i1 = tileMap[(k >> 1) * mapWidth + j1] & 0xff;
                byte byte0 = (byte)(i1 & 0xf0);
                if(byte0 != 0 && byte0 != 48 && byte0 != 64)
                {
                    l |= 1 << j1 - i;
                    continue;
                }
                if(byte0 != 0)
                    flag = true;
            }

            if(!flag)
                return false;
            if(i != j)
                if(l == 1)
                {
                    int k1 = 65536 - (sprite.x - sprite.halfW & 0xffff);
                    if(k1 < 32768)
                    {
                        moveSpriteX(sprite, 65536 - (sprite.x - sprite.halfW & 0xffff) + 1);
                        l = 0;
                    }
                } else
                if(l == 1 << j - i)
                {
                    int l1 = sprite.x + (sprite.width >> 1) & 0xffff;
                    if(l1 < 32768)
                    {
                        moveSpriteX(sprite, -(sprite.x + sprite.halfW & 0xffff) - 1);
                        l = 0;
                    }
                }
            if(l == 0)
            {
                int l2 = 0;
                if(sprite.x >> 16 >= 0 && k >= 0 && sprite.x >> 16 < mapWidth && k < mapHeight * 2)
                    l2 = tileMap[(k >> 1) * mapWidth + (sprite.x >> 16)] & 0xff;
                if((byte)(l2 & 0xf0) == 64)
                {
                    moveSpriteX(sprite, -(sprite.x & 0xffff) + 32768);
                    sprite.dirty = true;
                    sprite.grounded = true;
                    sprite.pushState = 2;
                }
                sprite.y = k * 32768;
                return true;
            }
        } else
        if(sprite.link >= 0)
        {
            int j2 = sprite.link;
            if(sprites[j2].physFlags == 0x420004)
            {
                sprite.y = sprites[j2].y - sprites[j2].height + 1;
                sprite.vy = sprites[j2].vy;
                sprite.vx += findRootIndex(sprite);
                removeObject(sprite);
                return !moveActor(sprite, false);
            }
        }
        return false;
    }

    private static void moveSpriteX(Sprite sprite, int i)
    {
        sprite.x += i;
        int j = sprite.x - sprite.halfW >> 16;
        int k = sprite.x + sprite.halfW >> 16;
        int l = sprite.x >> 16;
        int i1 = sprite.y - sprite.height >> 15;
        int j1 = sprite.y >> 15;
        for(int k1 = i1; k1 <= j1; k1++)
        {
            if(j < l && l >= 0 && l < mapWidth && k1 < mapHeight * 2 && blockMap[(k1 >= 0 ? k1 : 0) * (mapWidth + 1) + l])
            {
                moveSpriteX(sprite, 65536 - (sprite.x - sprite.halfW & 0xffff) + 1);
                return;
            }
            if(k > l && l >= 0 && l < mapWidth && k1 < mapHeight * 2 && blockMap[(k1 >= 0 ? k1 : 0) * (mapWidth + 1) + l + 1])
            {
                moveSpriteX(sprite, -(sprite.x + sprite.halfW & 0xffff) - 1);
                return;
            }
        }

        sprite.vx = 0;
        if(sprite.childCount == 1 && (sprites[sprite.children[0]].physFlags & 0x10000) != 0)
            moveSpriteX(sprites[sprite.children[0]], sprite.x - sprites[sprite.children[0]].x);
    }

    private static void setDirection(Sprite sprite, int i)
    {
        if(sprite.grounded && !sprite.awake)
        {
            sprite.dirty = true;
            sprite.pushState = 2;
            if(sprite.animIndex == 4)
                sprite.animIndex = -1;
        }
        sprite.facing = i;
        if(i < 0)
        {
            if(sprite.vx > -sprite.maxSpeed)
            {
                sprite.vx -= 2400;
                if(sprite.vx < -sprite.maxSpeed)
                    sprite.vx = -sprite.maxSpeed;
            }
        } else
        {
            sprite.vx += 2400;
            if(sprite.vx > sprite.maxSpeed)
                sprite.vx = sprite.maxSpeed;
        }
        sprite.noCollide = false;
        removeObject(sprite);
    }

    private static void jumpSprite(Sprite sprite, int i)
    {
        if(!sprite.grounded)
            return;
        sprite.dirty = true;
        sprite.pushState = 2;
        if(sprite.animIndex == 4)
            sprite.animIndex = -1;
        sprite.vy += i >= 0 ? 2400 : -2400;
        if(i < 0)
            removeObject(sprite);
    }

    private static void setTarget(int i, int j)
    {
        cameraState = 2;
        armorTime = i;
        ammoMax = j;
        long l = armorTime - targetX;
        long l1 = ammoMax - targetY;
        long l2;
        if((l2 = isqrt(l * l + l1 * l1)) == 0L)
        {
            dirX = armorLevel = 0;
        } else
        {
            dirX = (int)(l * 0x7530L / l2);
            armorLevel = (int)(l1 * 0x7530L / l2);
        }
        if(dirX == 0)
            targetX = armorTime;
        if(armorLevel == 0)
            targetY = ammoMax;
    }
}
