package game;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] pixelBuffer;
    public static int crc;
    public static int frameCounter;
    public static int cursor2;
    public static final byte[] ihdrTag = "IHDR".getBytes();
    public static final byte[] plteTag = "PLTE".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] dataChunkType = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static int tickCounter = 0;
    public static int volume = 100;
    public static boolean paused = false;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, 0, 8);
    public static int fontStyle;
    public static int selectedIndex = -1;
    public static int curKey = -1;
    public static int scrollX;
    public static int lastTime;
    public static int deltaTime;
    public static int startTime;
    public static int realTime;
    public static int keyState;
    public static int keyPressed;
    public static boolean running;
    public static int gameState;
    public static short[] spriteWidths;
    public static boolean[] flags = new boolean[20];
    public static Graphics graphics;
    public static int menuState;
    public static int menuIndex;
    public static int menuScroll;
    public static int messageWidth;
    public static int messageHeight;
    public static int messageLines;
    public static int messageScroll;
    public static short[][] animationData;
    public static int drawOrderCount;
    public static Entity[] entities;
    public static int decorCount;
    public static int[] decorData;
    public static int propCount;
    public static int[] propData;
    public static int itemSlotCount;
    public static int[] itemSlots;
    public static int objectCount;
    public static int collectibleTotal;
    public static int entityCount;
    public static int[] markerPositions;
    public static int attachedCount;
    public static int[] attachedData;
    public static int levelIndex;
    public static int stageIndex;
    public static int[] stageData;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundAnim;
    public static int[] drawOrder;
    public static int firstObjectIndex;
    public static int inventoryBase;
    public static int[] stageOffsets;
    public static boolean timeAttack;
    public static int goalTotal;
    public static int pendingEvent;
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMode;
    public static int nextCameraMode;
    public static int cameraEndAction;
    public static int lookLimit;
    public static int lookOffset;
    public static int driftOffset;
    public static int lookSpeed;
    public static int driftSpeed;
    public static boolean hintVisible;
    public static boolean pointerVisible;
    public static int pointerX;
    public static int pointerY;
    public static int itemFlyStart;
    public static int itemFlyX;
    public static int itemFlyY;
    public static int itemFlySlot;
    public static int inventoryFlyStart;
    public static int inventoryFlyX;
    public static int inventoryFlyY;
    public static int inventoryFlySlot;
    public static int[] gameVars;
    public static int tickPhase;
    public static int gameTime;
    public static int stageTimer;
    public static byte[] levelTable;
    public static boolean cinematic;
    public static int cinematicStart;
    public static int[] markerStates;
    public static byte[] markerValues;
    public static int showPlayerMarker;
    public static int tutorialStep;
    public static int[] inventory;
    public static boolean messageOpen;
    public static boolean menuOpen;
    public static int menuLocked;
    public static int respawnTime;
    public static int splashX;
    public static int splashY;
    public static int splashTime;
    public static int lives;

    private static void updateCamera()
    {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        if (cameraMode == 1) {
            // follow the player, leading ahead in the direction it faces
            if (entities[0].facing > 0 && entities[0].moveX > 0 || entities[0].facing < 0 && entities[0].moveX == 0) {
                driftSpeed += 600;
                if (driftSpeed > 3000) {
                    driftSpeed = 3000;
                }
            } else {
                driftSpeed -= 600;
                if (driftSpeed < -3000) {
                    driftSpeed = -3000;
                }
            }
            driftOffset += driftSpeed;
            if (entities[0].facing > 0) {
                if (lookSpeed < 1200) {
                    lookSpeed = 1200;
                }
                lookSpeed += 1200;
                if (lookSpeed > 6000) {
                    lookSpeed = 6000;
                }
                if (entities[0].moveX > 0) {
                    if (driftOffset > lookLimit) {
                        driftOffset = lookLimit;
                    }
                } else if (driftSpeed < 0 && driftOffset < 0) {
                    driftOffset = 0;
                }
            } else {
                if (lookSpeed > -1200) {
                    lookSpeed = -1200;
                }
                lookSpeed -= 1200;
                if (lookSpeed < -6000) {
                    lookSpeed = -6000;
                }
                if (entities[0].moveX < 0) {
                    if (driftOffset < -lookLimit) {
                        driftOffset = -lookLimit;
                    }
                } else if (driftSpeed > 0 && driftOffset > 0) {
                    driftOffset = 0;
                }
            }
            lookOffset += lookSpeed;
            if (lookOffset < -lookLimit) {
                lookOffset = -lookLimit;
            }
            if (lookOffset > lookLimit) {
                lookOffset = lookLimit;
            }
            cameraTargetX = entities[0].x + (lookOffset + driftOffset >> 1);
            cameraTargetY = entities[0].y - (entities[0].height >> 1);
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            return;
        }
        if (cameraMode == 2 || cameraMode == 4) {
            // move towards the target without overshooting it
            cameraX += cameraSpeedX;
            cameraY += cameraSpeedY;
            if (cameraSpeedX > 0 && cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
            if (cameraSpeedX < 0 && cameraX < cameraTargetX) {
                cameraX = cameraTargetX;
            }
            if (cameraSpeedY > 0 && cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
            if (cameraSpeedY < 0 && cameraY < cameraTargetY) {
                cameraY = cameraTargetY;
            }
            if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                if (cameraMode == 4) {
                    triggerEvent(4, pendingEvent);
                    pendingEvent = -1;
                    resumeScripts();
                }
                if (nextCameraMode >= 0) {
                    cameraMode = nextCameraMode;
                    nextCameraMode = -1;
                } else {
                    cameraMode = 3;
                }
                if (cameraEndAction != 0) {
                    runAction(cameraEndAction);
                    cameraEndAction = 0;
                }
            }
        }
    }

    private static void focusCameraOnPlayer()
    {
        panCameraTo(entities[0].x, entities[0].y - (entities[0].height >> 1));
        nextCameraMode = 1;
    }

    private static void drawGame()
    {
        // height of the cinematic bars at the top and bottom
        int barHeight = 0;
        if (cinematic || realTime - cinematicStart < 500) {
            barHeight = (realTime - cinematicStart) * 40 / 500;
            if (!cinematic) {
                barHeight = 40 - barHeight;
            } else if (barHeight > 40) {
                barHeight = 40;
            }
        }
        // weights for interpolating between the previous and the current tick
        int weight = (tickPhase << 10) / 30;
        int prevWeight = 1024 - weight;
        int viewX = ((cameraX * 28 >> 16) * weight + (prevCameraX * 28 >> 16) * prevWeight >> 10) - 120;
        int viewY = ((cameraY * 28 >> 16) * weight + (prevCameraY * 28 >> 16) * prevWeight >> 10) - 160;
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
        if (backgroundAnim >= 0) {
            short frameCount = animationData[backgroundAnim >>> 11][animationData[backgroundAnim >>> 11][(backgroundAnim & 0x7ff) + 1]];
            int frame;
            int nextFrame;
            int blend;
            if (frameCount > 1) {
                frame = realTime / 1000 % frameCount;
                nextFrame = (frame + 1) % frameCount;
                blend = (realTime % 1000 << 16) / 1000;
            } else {
                frame = 0;
                nextFrame = 0;
                blend = 65536;
            }
            drawAnimationBlend(backgroundAnim, frame, nextFrame, blend, -viewX, -viewY, 1024, 0);
        }
        for (int index = 0; index < propCount; index++) {
            int propX = propData[index * 6] * 28 - viewX;
            int propY = propData[index * 6 + 1] * 28 - viewY;
            int frame = propData[index * 6 + 3];
            int anim = propData[index * 6 + 4];
            if (anim >= 0) {
                drawAnimation(anim, frame, propX, propY + 8, 1024, 0);
            }
        }
        for (int index = 0; index < decorCount; index++) {
            int decorX = decorData[index * 5] * 28 - viewX;
            int decorY = decorData[index * 5 + 1] * 28 - viewY;
            int frame = decorData[index * 5 + 2];
            int anim = decorData[index * 5 + 3];
            if (anim >= 0) {
                drawAnimation(anim, frame, decorX + 14, decorY + 14, 1024, 0);
            }
        }
        if (stageIndex == 0) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFF0000);
            int collectedSum = 0;
            for (int marker = 1; marker <= 4; marker++) {
                int markerX = (markerPositions[marker * 2] >> 16) * 28 - viewX;
                int markerY = (markerPositions[marker * 2 + 1] >> 16) * 28 + 28 - viewY;
                int slot = levelTable[levelIndex * 2] + marker;
                if (!timeAttack) {
                    collectedSum += markerValues[slot];
                    if (marker >= 4 && gameVars[6] == 0 || markerStates[slot * 2 + 1] >= 0) {
                        if (marker >= 4 && markerStates[slot * 2 + 1] < 0) {
                            // how many are still needed to open the last marker
                            markerX -= 19;
                            markerY -= 7;
                            drawImage(61, markerX, markerY, 20, 0);
                            markerX += 19;
                            drawString(String.valueOf(goalTotal - collectedSum), markerX, markerY, false, false);
                        } else {
                            int pulse = realTime / 100 % 6;
                            if (pulse > 2) {
                                pulse = 5 - pulse;
                            }
                            pulse += 58;
                            drawImage(pulse, markerX, markerY, 3, 0);
                        }
                    } else if (markerStates[slot * 2] == 0) {
                        drawAnimation(2, realTime / 200 % 3, markerX, markerY, 1024, 0);
                    }
                } else if (markerStates[slot * 2 + 1] >= 0) {
                    int pulse = realTime / 100 % 6;
                    if (pulse > 2) {
                        pulse = 5 - pulse;
                    }
                    pulse += 58;
                    drawImage(pulse, markerX, markerY, 3, 0);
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
        if (stageIndex == 0) {
            drawMinimapHud();
        } else if (barHeight <= 0) {
            // slide the HUD in after a cinematic
            int hudTop = 0;
            if (realTime - cinematicStart < 1000) {
                hudTop = (realTime - cinematicStart - 1000) * 22 / 500;
            }
            if (!menuOpen) {
                drawHud(hudTop);
            }
        }
        int splashAge = gameTime - splashTime;
        if (splashAge >= 0 && splashAge < 300) {
            drawAnimation(6, splashAge * animationData[0][animationData[0][7]] / 300, splashX * 28 / 65536 - viewX, ((splashY - splashAge * 30) * 28 >> 16) - viewY, 1024, 0);
        }
        if (pointerVisible) {
            int screenX = (pointerX * 28 >> 16) - viewX;
            int screenY = (pointerY * 28 >> 16) - viewY;
            int bounce = realTime % 400 - 200;
            drawImage(65, screenX, screenY - 14 - (200 * 200 - bounce * bounce) * 28 / (200 * 200), 33, 0);
        }
        int playerAnim;
        if (entities[0].visible && gameVars[7] != 0 && (realTime / 250 & 1) == 0 && (playerAnim = entities[0].animations[entities[0].state]) > 0) {
            // blinking arrows around the player for the directions set in gameVars[7]
            short offsetY = imageHeight(playerAnim);
            short offsetX = offsetY;
            int centerX = ((entities[0].x * 28 >> 16) * weight + (entities[0].prevX * 28 >> 16) * prevWeight >> 10) - viewX;
            int centerY = ((entities[0].y * 28 >> 16) * weight + (entities[0].prevY * 28 >> 16) * prevWeight >> 10) - viewY - (offsetY >> 1);
            if ((gameVars[7] & 2) != 0) {
                drawImage(491, centerX, centerY - offsetY, 3, 0);
                drawImage(484, centerX, centerY - offsetY, 3, 0);
            }
            if ((gameVars[7] & 8) != 0) {
                drawImage(491, centerX - offsetX, centerY, 3, 6);
                drawImage(486, centerX - offsetX, centerY, 3, 0);
            }
            if ((gameVars[7] & 0x20) != 0) {
                drawImage(491, centerX + offsetX, centerY, 3, 1);
                drawImage(487, centerX + offsetX, centerY, 3, 0);
            }
            if ((gameVars[7] & 0x80) != 0) {
                drawImage(491, centerX, centerY + offsetY, 3, 5);
                drawImage(489, centerX, centerY + offsetY, 3, 0);
            }
            if ((gameVars[7] & 0x10) != 0) {
                drawImage(490, centerX, centerY - offsetY, 3, 0);
                drawImage(488, centerX, centerY - offsetY, 3, 0);
            }
            int diagonalY = offsetY * 2 / 3;
            int diagonalX = offsetX * 2 / 3;
            if ((gameVars[7] & 1) != 0) {
                drawImage(492, centerX - diagonalX, centerY - diagonalY, 3, 4);
                drawImage(483, centerX - diagonalX, centerY - diagonalY, 3, 0);
            }
            if ((gameVars[7] & 4) != 0) {
                drawImage(492, centerX + diagonalX, centerY - diagonalY, 3, 0);
                drawImage(485, centerX + diagonalX, centerY - diagonalY, 3, 0);
            }
        }
        if (messageOpen) {
            int boxHeight = messageHeight;
            int boxTop = (320 - boxHeight) / 3;
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
            graphics.fillRect(7, boxTop - 7, 226, boxHeight + 14);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFFFFFFF);
            graphics.drawRect(7, boxTop - 7, 226, boxHeight + 14);
            drawMessage(0, 14, boxTop, 0);
            drawSoftKeys(2, 3);
            return;
        }
        if (menuOpen) {
            drawSoftKeys(27, menuLocked != 0 ? -1 : 38);
            return;
        }
        if (levelIndex == 10) {
            if (hintVisible && (!cinematic || barHeight >= 40)) {
                drawHint(viewY);
            }
            drawSoftKeys(hintVisible ? 27 : -1, 6);
            return;
        }
        if (hintVisible && (!cinematic || barHeight >= 40)) {
            drawHint(viewY);
        } else {
            drawSoftKeys(-1, -1);
        }
        drawImage(534, 238, 318, 40, 0);
    }

    private static void playAction(Entity entity, int action)
    {
        if (entity.animations[action] < 0) {
            return;
        }
        entity.action = action;
        entity.actionStart = gameTime;
    }

    private static void drawAttachments(int viewX, int viewY)
    {
        for (int index = 0; index < attachedCount; index++) {
            int screenX = (attachedData[index * 4] * 28 >> 16) - viewX;
            int screenY = (attachedData[index * 4 + 1] * 28 >> 16) - viewY;
            Entity owner = entities[attachedData[index * 4 + 3]];
            int anim = owner.animations[8];
            if (anim >= 0) {
                drawAnimation(anim, gameTime / owner.animDurations[8] % animationData[anim >>> 11][animationData[anim >>> 11][(anim & 0x7ff) + 1]], screenX, screenY, 1024, 0);
            }
        }
    }

    private static void drawEntities(int viewX, int viewY)
    {
        int weight = cinematic ? 1024 : (tickPhase << 10) / 30;
        int prevWeight = 1024 - weight;
        for (int index = firstObjectIndex; index < firstObjectIndex + objectCount; index++) {
            Entity entity = entities[index];
            if (entity.visible) {
                int screenX = ((entity.x * 28 >> 16) * weight + (entity.prevX * 28 >> 16) * prevWeight >> 10) - viewX;
                int screenY = ((entity.y * 28 >> 16) * weight + (entity.prevY * 28 >> 16) * prevWeight >> 10) - viewY;
                int spriteWidth = entity.width * 28 >> 16;
                int spriteHeight = entity.height * 28 >> 16;
                if (entity.iconAnim >= 0) {
                    drawAnimation(entity.iconAnim, 0, screenX - (spriteWidth >> 1), screenY - spriteHeight, 1024, 0);
                }
            }
        }
        for (int index = 0; index < drawOrderCount; index++) {
            Entity entity = entities[drawOrder[index]];
            if (entity.visible && entity.type != 4325380 || entity.type == 2621447 || entity.type == 1376258) {
                int screenX = ((entity.x * 28 >> 16) * weight + (entity.prevX * 28 >> 16) * prevWeight >> 10) - viewX;
                int screenY = ((entity.y * 28 >> 16) * weight + (entity.prevY * 28 >> 16) * prevWeight >> 10) - viewY;
                int spriteHeight = entity.height * 28 >> 16;
                int halfHeight = spriteHeight >> 1;
                switch (entity.type) {
                    case 1376257:
                        // blink for a while after respawning
                        if (!messageOpen && gameTime - respawnTime < 3000 && (gameTime / 50 & 1) == 0) {
                            continue;
                        }
                        break;
                    case 1376258:
                        break;
                    case 1376259:
                        if (entity.iconAnim >= 0) {
                            drawAnimation(entity.iconAnim, 0, screenX, screenY + 4, 1024, 0);
                        }
                        continue;
                    case 2621445:
                        if (entity.iconAnim >= 0) {
                            drawAnimation(entity.iconAnim, 0, screenX, screenY - halfHeight, 1024, 0);
                        }
                        continue;
                    case 2621446:
                        if (entity.iconAnim >= 0) {
                            drawAnimation(entity.iconAnim, 0, screenX, screenY - halfHeight, 1024, 0);
                        }
                        continue;
                    case 2621447:
                        if (entity.visible) {
                            drawImage(61, screenX, screenY - halfHeight, 3, 0);
                            continue;
                        }
                        // rises and spins after being picked up
                        if (gameTime - entity.actionStart < 1250) {
                            drawImage(61, screenX, screenY - halfHeight - (gameTime - entity.actionStart) * spriteHeight * 2 / 250, 3, (gameTime - entity.actionStart) / 100 & 3);
                        }
                        continue;
                    default:
                        continue;
                }
                if (entity.visible || entity.action == 7) {
                    int transform = entity.facing < 0 ? 4 : 0;
                    int bob = 0;
                    if (entity.onGround && entity.moveX != 0 && !entity.blocked) {
                        bob = -(entity.walkPhase / 29000 & 1);
                    }
                    int offsetY = bob;
                    int frame = 0;
                    int anim = -1;
                    if (entity.action >= 0 && entity.actionStart != gameTime) {
                        anim = entity.animations[entity.action];
                        frame = animationData[anim >>> 11][animationData[anim >>> 11][(anim & 0x7ff) + 1]] * (gameTime - entity.actionStart) / entity.animDurations[entity.action];
                        if (frame >= animationData[anim >>> 11][animationData[anim >>> 11][(anim & 0x7ff) + 1]]) {
                            if (entity.action == 7) {
                                continue;
                            }
                            anim = -1;
                            entity.action = -1;
                        }
                    }
                    if (anim < 0) {
                        anim = entity.animations[entity.state];
                        if (anim >= 0) {
                            if (entity.state == 1) {
                                frame = gameTime / entity.animDurations[1] % animationData[anim >>> 11][animationData[anim >>> 11][(anim & 0x7ff) + 1]];
                            } else {
                                int stateFrame = 0;
                                if (entity.mode == 11 || entity.animating || entity.onGround && entity.moveX != 0 && !entity.blocked) {
                                    stateFrame = entity.walkPhase / entity.animDurations[entity.state] % animationData[anim >>> 11][animationData[anim >>> 11][(anim & 0x7ff) + 1]];
                                }
                                frame = stateFrame;
                            }
                        }
                    }
                    if (anim >= 0) {
                        drawAnimation(anim, frame, screenX, screenY + 4 + offsetY, 1024, transform);
                        spriteHeight = imageHeight(anim);
                    }
                    if (entity.playerIndex == 0 && !messageOpen && showPlayerMarker != 0 && (stageIndex != 0 || tutorialStep != 5)) {
                        drawImage(490, screenX, screenY - spriteHeight * 3 / 2, 3, 0);
                        drawImage(488, screenX, screenY - spriteHeight * 3 / 2, 3, 0);
                    }
                    if (entity.type == 1376258 && entity.emote > 0 && gameTime - entity.emoteTime < 3000) {
                        int emoteX = screenX;
                        int emoteY = screenY - spriteHeight - 3;
                        if (entity.emote == 1) {
                            drawImage(497, emoteX, emoteY, 33, 0);
                        } else {
                            drawImage(498, emoteX, emoteY, 33, 0);
                        }
                    }
                }
            }
        }
    }

    private static void drawHud(int top)
    {
        if (levelIndex >= 10) {
            return;
        }
        top += 2;
        int slotX = 159;
        for (int slot = 0; slot < itemSlotCount; slot++) {
            int drawX = slotX;
            int drawY = top;
            int flyAge = gameTime - itemFlyStart;
            // a newly gained item flies into its slot
            if (slot == itemFlySlot && flyAge < 400) {
                drawX += (itemFlyX - drawX) * (400 - flyAge) / 400;
                drawY += (itemFlyY - drawY) * (400 - flyAge) / 400;
            }
            if (itemSlots[slot * 2] == 1 && itemSlots[slot * 2 + 1] >= 0) {
                drawAnimation(itemSlots[slot * 2 + 1], 0, drawX, drawY, 24, 0);
                slotX -= imageWidth(itemSlots[slot * 2 + 1]) + 2;
            }
        }
        if (!timeAttack && stageIndex < 4) {
            drawImage(61, 17, top - 1, 24, 0);
            int extraDigits = 0;
            if (collectibleTotal > 9) {
                extraDigits = 1;
            }
            int digits = extraDigits + 1;
            int countX = 20 + 13 * digits;
            drawNumber(gameVars[4], 0, countX, top);
            drawImage(44, countX + 14 - 1, top, 24, 0);
            drawNumber(collectibleTotal, 0, countX + 13 * (digits + 1), top);
        }
        if (timeAttack) {
            int remaining = stageData[stageOffsets[stageIndex] + 1] - stageTimer / 1000;
            if (remaining < 0) {
                remaining = 0;
            }
            int minutes = remaining / 60 % 10;
            int seconds = remaining % 60;
            drawImage(62, 184, top - 1, 24, 0);
            drawNumber(minutes, 0, 199, top);
            drawImage(45, 212, top, 24, 0);
            drawNumber(seconds, 2, 238, top);
        }
        int inventoryX = 88;
        for (int slot = 0; slot < 4 && inventory[slot] != -1; slot++) {
            Entity item = entities[inventoryBase + (inventory[slot] & 0xff)];
            int drawX = inventoryX;
            int drawY = top;
            int flyAge = gameTime - inventoryFlyStart;
            if (slot == inventoryFlySlot && flyAge < 400) {
                drawX += (inventoryFlyX - drawX) * (400 - flyAge) / 400;
                drawY += (inventoryFlyY - drawY) * (400 - flyAge) / 400;
            }
            if (item.iconAnim >= 0) {
                drawAnimation(item.iconAnim, 0, drawX, drawY, 20, 0);
                inventoryX += imageWidth(item.iconAnim) + 2;
            }
        }
        for (int life = 0; life < lives - 1; life++) {
            drawImage(482, 2 + life * 20, 320 - top, 36, 0);
        }
    }
}
