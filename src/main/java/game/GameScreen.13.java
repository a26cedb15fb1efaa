package game;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int imageWidth;
    public static int imageHeight;
    public static int crc;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static int chunkLength;
    public static byte[] backBuffer2 = new byte[11649];
    public static int bufOffset;
    public static int tickCounter = 0;
    public static int elapsed = 0;
    public static int volume = 100;
    public static int fontStyle;
    public static int selectedIndex = -1;
    public static int curKey = -1;
    public static int scrollX;
    public static int scrollY;
    public static int animFrame;
    public static int currentTime;
    public static int level;
    public static int actionCount;
    public static int actionTimer;
    public static boolean gameOver;
    public static int cameraX;
    public static int cameraY = 0;
    public static Graphics backGraphics;
    public static ByteArrayOutputStream imageStream;
    public static int combo;
    public static int animPhase;
    public static int bulletX;
    public static int cameraLeft;
    public static int buttonHeight;
    public static int cursor2;
    public static String messageText;
    public static short[] settings;
    public static Sprite[] sprites;
    public static int[] triggers;
    public static int[] switches;
    public static short[] mapValues;
    public static int hudCount;
    public static int actorCount;
    public static int[] depthValues;
    public static short stage;
    public static short baseline;
    public static short endSprite;
    public static short itemEnd;
    public static int stageNumber;
    public static int npcStart;
    public static int itemGroupStart;
    public static int itemGroupEnd;
    public static int moverStart;
    public static int enemyGroupStart;
    public static int enemyGroupEnd;
    public static int viewX;
    public static int viewY;
    public static int viewTargetX;
    public static int viewTargetY;
    public static int focusX;
    public static int focusY;
    public static int cameraWaitMask;
    public static boolean markerActive;
    public static int markerX;
    public static int markerY;
    public static int speakerIndex;
    public static int[] stack;
    public static int[] variables;
    public static int[] threads;
    public static short[] bytecode;
    public static int scriptResult;
    public static int dialogWaitMask;
    public static boolean skipRequested;
    public static int scriptClock;
    public static boolean frozen;
    public static int frozenThread;
    public static int holdTicks;
    public static int freezeClock;
    public static int freezeTime;
    public static int[] pendingEvents;
    public static boolean inputLocked;
    public static int skipEnabled;

    // Runs one script thread until it ends or suspends itself (wait, dialog, camera, move).
    // Each thread owns 64 stack slots; the return stack grows down from the top of that block.
    private static int runBytecode(int pc, int sp, int base, int rsp, int layer) {
        boolean running = true;
        boolean suspend = false;
        int wake = 0;
        while (true) {
            if (!running) {
                scriptResult = stack[--sp];
                return scriptResult;
            }
            short op;
            switch (op = bytecode[pc++]) {
                case 1:
                    stack[sp++] = bytecode[pc++];
                    continue;
                case 2:
                    stack[sp++] = variables[bytecode[pc++]];
                    continue;
                case 3:
                    stack[sp++] = stack[base + bytecode[pc++]];
                    continue;
                case 4:
                    variables[bytecode[pc++]] = stack[--sp];
                    continue;
                case 5:
                    stack[base + bytecode[pc++]] = stack[--sp];
                    continue;
                case 6:
                    pc += bytecode[pc];
                    continue;
                case 7:
                    pc += stack[--sp] == 0 ? bytecode[pc] : 1;
                    continue;
                case 8:
                    pc += stack[--sp] != 0 ? bytecode[pc] : 1;
                    continue;
                case 9:
                    sp--;
                    stack[sp - 1] += stack[sp];
                    continue;
                case 10:
                    sp--;
                    stack[sp - 1] -= stack[sp];
                    continue;
                case 11:
                    sp--;
                    stack[sp - 1] *= stack[sp];
                    continue;
                case 12:
                    sp--;
                    stack[sp - 1] /= stack[sp];
                    continue;
                case 13:
                    stack[sp - 1] = -stack[sp - 1];
                    continue;
                case 15:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] != stack[sp] ? 0 : 1;
                    continue;
                case 16:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] != stack[sp] ? 1 : 0;
                    continue;
                case 17:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] < stack[sp] ? 1 : 0;
                    continue;
                case 18:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] <= stack[sp] ? 1 : 0;
                    continue;
                case 19:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] >= stack[sp] ? 1 : 0;
                    continue;
                case 20:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] > stack[sp] ? 1 : 0;
                    continue;
                case 21:
                    stack[rsp--] = pc + 1;
                    stack[rsp--] = base;
                    pc += bytecode[pc];
                    continue;
                case 22:
                case 58:
                case 65:
                    {
                        int result;
                        if (op == 22) {
                            result = stack[sp - 1];
                        } else {
                            result = 0;
                            if (op == 65) {
                                result = 1;
                            }
                        }
                        sp = base;
                        stack[sp++] = result;
                        if (rsp < (layer + 1) * 64 - 1) {
                            base = stack[++rsp];
                            pc = stack[++rsp];
                            continue;
                        }
                        threads[layer * 3] = 0;
                        running = false;
                        continue;
                    }
                case 23:
                    base = sp - bytecode[pc++];
                    sp += bytecode[pc++];
                    continue;
                case 24:
                    sp--;
                    stack[sp - 1] %= stack[sp];
                    continue;
                case 26:
                    stack[sp - 1] = stack[sp - 1] == 0 ? 1 : 0;
                    continue;
                case 27:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] != 0 && stack[sp] != 0 ? 1 : 0;
                    continue;
                case 28:
                    sp--;
                    stack[sp - 1] = stack[sp - 1] != 0 || stack[sp] != 0 ? 1 : 0;
                    continue;
                case 29:
                    stack[base + bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    continue;
                case 30:
                    variables[bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    continue;
                case 31:
                    variables[bytecode[pc + 1]] = variables[bytecode[pc]];
                    pc += 2;
                    continue;
                case 32:
                    stack[base + bytecode[pc + 1]] = variables[bytecode[pc]];
                    pc += 2;
                    continue;
                case 33:
                    variables[bytecode[pc + 1]] = stack[base + bytecode[pc]];
                    pc += 2;
                    continue;
                case 34:
                    stack[base + bytecode[pc + 1]] = stack[base + bytecode[pc]];
                    pc += 2;
                    continue;
                case 35:
                    variables[bytecode[pc++]]++;
                    continue;
                case 36:
                    variables[bytecode[pc++]]--;
                    continue;
                case 37:
                    stack[base + bytecode[pc++]]++;
                    continue;
                case 38:
                    stack[base + bytecode[pc++]]--;
                    continue;
                case 39:
                    sp--;
                    continue;
                case 40:
                    stack[sp - 1] = variables[bytecode[pc++] + stack[sp - 1]];
                    continue;
                case 41:
                    stack[sp - 1] = stack[base + bytecode[pc++] + stack[sp - 1]];
                    continue;
                case 42:
                    variables[bytecode[pc++] + stack[sp - 1]] = stack[sp - 2];
                    sp -= 2;
                    continue;
                case 43:
                    stack[base + bytecode[pc++] + stack[sp - 1]] = stack[sp - 2];
                    sp -= 2;
                    continue;
                case 44:
                    stack[sp++] = bytecode[pc] << 16 | bytecode[pc + 1] & 0xffff;
                    pc += 2;
                    continue;
                case 46:
                    sp -= 2;
                    pc += stack[sp] == stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 47:
                    sp -= 2;
                    pc += stack[sp] != stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 48:
                    sp -= 2;
                    pc += stack[sp] < stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 49:
                    sp -= 2;
                    pc += stack[sp] <= stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 50:
                    sp -= 2;
                    pc += stack[sp] >= stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 51:
                    sp -= 2;
                    pc += stack[sp] > stack[sp + 1] ? bytecode[pc] : 1;
                    continue;
                case 52:
                    stack[sp++] = 0;
                    continue;
                case 53:
                    stack[sp++] = 1;
                    continue;
                case 54:
                    stack[base + bytecode[pc++]] = 0;
                    continue;
                case 55:
                    variables[bytecode[pc++]] = 0;
                    continue;
                case 56:
                    stack[base + bytecode[pc++]] = 1;
                    continue;
                case 57:
                    variables[bytecode[pc++]] = 1;
                    continue;
                case 59:
                    stack[sp++] = base + bytecode[pc++];
                    continue;
                case 60:
                    sp--;
                    stack[sp - 1] |= stack[sp];
                    continue;
                case 61:
                    sp--;
                    stack[sp - 1] &= stack[sp];
                    continue;
                case 62:
                    sp--;
                    stack[sp - 1] ^= stack[sp];
                    continue;
                case 63:
                    sp--;
                    stack[sp - 1] <<= stack[sp];
                    continue;
                case 64:
                    sp--;
                    stack[sp - 1] >>= stack[sp];
                    continue;
                case 66:
                    base = sp - bytecode[pc++];
                    continue;
                case 67:
                    {
                        int count = stack[--sp];
                        int dest = stack[--sp];
                        int src = bytecode[pc++];
                        for (int n = 0; n < count; n++) {
                            variables[dest++] = bytecode[src++];
                        }
                        continue;
                    }
                case 68:
                    {
                        int count = stack[--sp];
                        int dest = base + stack[--sp];
                        int src = bytecode[pc++];
                        for (int n = 0; n < count; n++) {
                            stack[dest++] = bytecode[src++];
                        }
                        continue;
                    }
                case 69:
                    stack[base + bytecode[pc++]] = stack[sp - 1];
                    continue;
                case 70:
                    stack[sp] = stack[sp - 1];
                    sp++;
                    continue;
                default:
                    {
                        // Native calls: the low byte selects the function.
                        int call;
                        switch (call = op & 0xff) {
                            case 0:
                                {
                                    int thread;
                                    if ((thread = allocateThread()) >= 0) {
                                        int slot = thread * 64;
                                        stack[slot++] = stack[sp - 1];
                                        stack[slot++] = thread * 64;
                                        stack[slot++] = (thread + 1) * 64 - 1;
                                        stack[slot++] = 0;
                                        threads[thread * 3] = slot;
                                        threads[thread * 3 + 1] = 1;
                                        stack[sp - 1] = thread;
                                        break;
                                    }
                                    stack[sp - 1] = -1;
                                    break;
                                }
                            case 1:
                                threads[stack[sp - 1] * 3 + 1] = 1;
                                break;
                            case 2:
                                if (isFastForward()) {
                                    wake = scriptClock;
                                } else {
                                    wake = scriptClock + stack[sp - 1];
                                }
                                suspend = true;
                                break;
                            case 3:
                                {
                                    int index = findActor(stack[sp - 3]);
                                    sprites[index].x = stack[sp - 2] * 65536 + 32768;
                                    sprites[index].y = stack[sp - 1] * 65536 + 32768;
                                    sp -= 2;
                                    break;
                                }
                            case 4:
                                {
                                    int index = findActor(stack[sp - 3]);
                                    sprites[index].vx = stack[sp - 2];
                                    sprites[index].vy = stack[sp - 1];
                                    if (sprites[index].vx != 0) {
                                        sprites[index].dirX = sprites[index].vx < 0 ? -1 : 1;
                                    }
                                    sp -= 2;
                                    break;
                                }
                            case 5:
                                {
                                    int index = findActor(stack[sp - 2]);
                                    sprites[index].mode = stack[sp - 1];
                                    sp--;
                                    break;
                                }
                            case 6:
                                if (stack[sp - 2] >> 8 == 6) {
                                    for (int k = enemyGroupStart; k <= enemyGroupEnd; k++) {
                                        if (sprites[k].group == (stack[sp - 2] & 0xff)) {
                                            Sprite sprite = sprites[k];
                                            sprite.active = stack[sp - 1] != 0;
                                            refreshActor(sprites[k]);
                                            updateActorBounds(sprites[k]);
                                        }
                                    }
                                } else if (stack[sp - 2] >> 8 == 3) {
                                    for (int k = itemGroupStart; k <= itemGroupEnd; k++) {
                                        if (sprites[k].group == (stack[sp - 2] & 0xff)) {
                                            Sprite sprite = sprites[k];
                                            sprite.active = stack[sp - 1] != 0;
                                            refreshActor(sprites[k]);
                                            updateActorBounds(sprites[k]);
                                        }
                                    }
                                } else {
                                    int index = findActor(stack[sp - 2]);
                                    Sprite sprite = sprites[index];
                                    sprite.active = stack[sp - 1] != 0;
                                    refreshActor(sprites[index]);
                                    updateActorBounds(sprites[index]);
                                }
                                sp--;
                                break;
                            case 7:
                                settings[stack[sp - 2]] = (short) stack[sp - 1];
                                sp--;
                                break;
                            case 8:
                                if (stack[sp - 2] == 2) {
                                    stage = (short) stack[sp - 1];
                                } else {
                                    baseline = (short) stack[sp - 1];
                                }
                                sp--;
                                break;
                            case 9:
                                if (stack[sp - 2] == 2) {
                                    endSprite = (short) stack[sp - 1];
                                } else {
                                    itemEnd = (short) stack[sp - 1];
                                }
                                sp--;
                                break;
                            case 10:
                                {
                                    int id = stack[sp - 1];
                                    if (switches[id * 6 + 3] == 2) {
                                        switches[id * 6 + 3] = 1;
                                    }
                                    setSwitch(stack[sp - 1], false, false);
                                    break;
                                }
                            case 11:
                                setSwitch(stack[sp - 1], true, false);
                                break;
                            case 12:
                                stack[sp - 1] = switches[stack[sp - 1] * 6 + 3] > 0 ? 1 : 0;
                                break;
                            case 13:
                                {
                                    int id = stack[sp - 2];
                                    setLayerEnabled(id, stack[sp - 1] != 0);
                                    sp--;
                                    break;
                                }
                            case 14:
                                stack[sp - 1] = depthValues[stack[sp - 1] * 5 + 2] & 1;
                                break;
                            case 15:
                                stack[sp - 1] = triggers[stack[sp - 1] * 5 + 2];
                                break;
                            case 16:
                                setActorState(sprites[npcStart + (stack[sp - 2] & 0xff)], stack[sp - 1]);
                                sp--;
                                break;
                            case 17:
                                {
                                    Sprite sprite = sprites[npcStart + (stack[sp - 3] & 0xff)];
                                    setActorState(sprite, 8);
                                    sprite.startX = stack[sp - 2];
                                    sprite.startY = stack[sp - 1];
                                    sprite.waitMask |= 1 << layer;
                                    sp += 2;
                                    suspend = true;
                                    break;
                                }
                            case 18:
                                mapValues[stack[sp - 2]] = (short) stack[sp - 1];
                                sp--;
                                break;
                            case 19:
                                triggers[stack[sp - 1] * 5 + 2] = 1;
                                break;
                            case 20:
                                triggers[stack[sp - 1] * 5 + 2] = 0;
                                break;
                            case 21:
                                triggers[stack[sp - 2] * 5 + 4] = stack[sp - 1];
                                sp--;
                                break;
                            case 22:
                                switches[stack[sp - 2] * 6 + 5] = stack[sp - 1];
                                sp--;
                                break;
                            case 23:
                                depthValues[stack[sp - 2] * 5 + 4] = stack[sp - 1];
                                sp--;
                                break;
                            case 24:
                                stack[sp - 1] = nextRandom() % (stack[sp - 1] + 1);
                                break;
                            case 25:
                                if (!inputLocked) {
                                    setControlsEnabled(stack[sp - 1] != 0);
                                }
                                break;
                            case 26:
                                resetScreen();
                                sp++;
                                break;
                            case 27:
                                {
                                    int sound;
                                    if (!isFastForward() && (sound = stack[sp - 1]) >= 0) {
                                        if (sound < 256) {
                                            playSound(sound, stageNumber < 10 ? 140 : 160, 1);
                                            break;
                                        }
                                        playSound(3 + (sound - 256), 200, 1);
                                    }
                                    break;
                                }
                            case 28:
                            case 29:
                            case 30:
                                if (call == 28) {
                                    moveCamera(stack[sp - 2] * 65536 + 32768, stack[sp - 1] * 65536 + 32768);
                                    sp--;
                                } else if (call == 30) {
                                    int index = findActor(stack[sp - 1]);
                                    moveCamera(sprites[index].x, sprites[index].y - sprites[index].heightOffset);
                                } else {
                                    focusPlayer();
                                    sp++;
                                }
                                if (isFastForward()) {
                                    viewX = viewTargetX = focusX;
                                    viewY = viewTargetY = focusY;
                                    applyCamera();
                                    break;
                                }
                                if (cameraWaitMask != 0) {
                                    resumeThreads(cameraWaitMask);
                                }
                                cameraWaitMask = 1 << layer;
                                suspend = true;
                                break;
                            case 31:
                            case 32:
                                {
                                    // Counts active actors inside a tile rectangle.
                                    int groupId = -1;
                                    int from;
                                    int to;
                                    if (call == 31) {
                                        groupId = stack[sp - 5];
                                        from = itemGroupStart;
                                        to = itemGroupEnd + 1;
                                    } else {
                                        from = npcStart;
                                        to = npcStart + actorCount;
                                    }
                                    int left = stack[sp - 4] * 65536;
                                    int top = stack[sp - 3] * 65536;
                                    int right = stack[sp - 2] * 65536 + 65536;
                                    int bottom = stack[sp - 1] * 65536 + 65536;
                                    int count = 0;
                                    for (int k = from; k < to; k++) {
                                        if (sprites[k].active && (groupId < 0 || sprites[k].group == groupId) && sprites[k].x >= left
                                                && sprites[k].y >= top && sprites[k].x <= right && sprites[k].y <= bottom) {
                                            count++;
                                        }
                                    }
                                    sp -= 3;
                                    if (call == 31) {
                                        sp--;
                                    }
                                    stack[sp - 1] = count;
                                    break;
                                }
                            case 33:
                                sprites[moverStart + stack[sp - 1]].moveMode = 3;
                                break;
                            case 34:
                                sprites[moverStart + stack[sp - 1]].moveMode = 0;
                                break;
                            case 35:
                                {
                                    Sprite sprite = sprites[moverStart + stack[sp - 4]];
                                    sprite.startX = sprite.x;
                                    sprite.startY = sprite.y;
                                    sprite.endX = stack[sp - 3] * 65536 + (sprite.width >> 1);
                                    sprite.endY = stack[sp - 2] * 65536 + sprite.height;
                                    sprite.vx = (sprite.endX - sprite.startX) * 30 / stack[sp - 1];
                                    sprite.vy = (sprite.endY - sprite.startY) * 30 / stack[sp - 1];
                                    sprite.moveMode = 1;
                                    sprite.waitMask |= 1 << layer;
                                    sp -= 3;
                                    suspend = true;
                                    break;
                                }
                            case 36:
                                stack[stack[sp - 2]] = sprites[0].x >> 16;
                                stack[stack[sp - 1]] = sprites[0].y >> 16;
                                sp--;
                                break;
                            case 37:
                                settings[1] = (short) stack[sp - 1];
                                break;
                            case 38:
                                settings[0] = (short) stack[sp - 1];
                                break;
                            case 39:
                                settings[2] = (short) stack[sp - 1];
                                break;
                            case 40:
                                settings[3] = (short) stack[sp - 1];
                                break;
                            case 41:
                                settings[8] = (short) stack[sp - 1];
                                break;
                            case 42:
                                settings[9] = (short) stack[sp - 1];
                                break;
                            case 43:
                                frozenThread = layer;
                                freezeClock = scriptClock;
                                if (currentTime - freezeTime < 500) {
                                    freezeTime = currentTime - 500;
                                } else {
                                    freezeTime = currentTime;
                                }
                                frozen = true;
                                sp++;
                                break;
                            case 44:
                                {
                                    frozen = false;
                                    holdTicks = 0;
                                    // Shift the wake times of the other threads by the time spent frozen.
                                    int frozenFor = scriptClock - freezeClock;
                                    for (int k = 0; k < 8; k++) {
                                        if (k != frozenThread && threads[k * 3] > 0 && threads[k * 3 + 1] >= 0) {
                                            threads[k * 3 + 1] += frozenFor;
                                        }
                                    }
                                    freezeTime = currentTime;
                                    sp++;
                                    break;
                                }
                            case 45:
                                frozenThread = layer;
                                freezeClock = scriptClock;
                                if (currentTime - freezeTime < 500) {
                                    freezeTime = currentTime - 500;
                                } else {
                                    freezeTime = currentTime;
                                }
                                frozen = true;
                                sp++;
                                break;
                            case 46:
                            case 47:
                                if (isFastForward()) {
                                    if (call == 46) {
                                        sp--;
                                    }
                                    break;
                                }
                                if (call == 46) {
                                    showDialog(false, findActor(stack[sp - 2]), stack[sp - 1], -1, -1, -1);
                                    int voice;
                                    if ((voice = sprites[speakerIndex].properties[5]) >= 0) {
                                        int sound;
                                        if (voice == 0) {
                                            sound = 25 + (nextRandom() & 7);
                                        } else {
                                            sound = 33 + (nextRandom() & 7);
                                        }
                                        playSound(sound, 150, 1);
                                    }
                                    sp--;
                                } else {
                                    showDialog(false, -1, stack[sp - 1], -1, -1, -1);
                                    if (stageNumber < 10) {
                                        playSound(17, 150, 1);
                                    }
                                }
                                dialogWaitMask |= 1 << layer;
                                suspend = true;
                                break;
                            case 48:
                            case 49:
                                if (call == 49) {
                                    int index = findActor(stack[sp - 1]);
                                    markerX = sprites[index].x;
                                    markerY = sprites[index].y - sprites[index].heightOffset;
                                } else {
                                    markerX = stack[sp - 2] * 65536 + 32768;
                                    markerY = stack[sp - 1] * 65536 + 32768;
                                    sp++;
                                }
                                markerActive = true;
                                break;
                            case 50:
                                markerActive = false;
                                sp++;
                                break;
                            case 51:
                                stack[sp - 1] = stack[sp - 1] >> 8 & 0xff;
                                break;
                            case 52:
                                if (stack[sp - 1] < 0) {
                                    stack[sp - 1] = -stack[sp - 1];
                                }
                                break;
                            case 53:
                                {
                                    int index = findActor(stack[sp - 3]);
                                    stack[stack[sp - 2]] = sprites[index].x >> 16;
                                    stack[stack[sp - 1]] = sprites[index].y >> 16;
                                    sp -= 2;
                                    break;
                                }
                            case 54:
                                for (int k = 0; k < 4; k++) {
                                    if (pendingEvents[k] < 0) {
                                        pendingEvents[k] = stack[sp - 1];
                                        break;
                                    }
                                }
                                break;
                            case 55:
                                holdTicks = 0;
                                showDialog(true, findActor(stack[sp - 5]), stack[sp - 4], stack[sp - 3], stack[sp - 2],
                                        stack[sp - 1]);
                                dialogWaitMask |= 1 << layer;
                                suspend = true;
                                sp -= 4;
                                break;
                            case 56:
                                {
                                    int index = findActor(stack[sp - 1]);
                                    stack[sp - 1] = sprites[index].typeId == 1376259 ? 0x300 | sprites[index].group : -1;
                                    break;
                                }
                            case 57:
                                {
                                    int index = findActor(stack[sp - 2]);
                                    int target = findActor(stack[sp - 1]);
                                    setActorState(sprites[index], 13);
                                    sprites[index].startX = target;
                                    sp--;
                                    break;
                                }
                            case 58:
                                {
                                    int index = findActor(stack[sp - 1]);
                                    sprites[index].x = sprites[index].spawn[0] * 65536 + 32768;
                                    sprites[index].y = (sprites[index].spawn[1] + 1) * 65536 - 1;
                                    sprites[index].vx = 0;
                                    sprites[index].vy = 0;
                                    sprites[index].pathIndex = -1;
                                    setActorState(sprites[index], sprites[index].defaultState);
                                    setActorFrame(sprites[index], 0);
                                    break;
                                }
                            case 59:
                                {
                                    int id = stack[sp - 2];
                                    boolean wasEnabled = (depthValues[id * 5 + 2] & 1) != 0;
                                    boolean enable = stack[sp - 1] != 0;
                                    if (wasEnabled) {
                                        setLayerEnabled(id, false);
                                    }
                                    depthValues[id * 5 + 2] = enable ? 0 : 2;
                                    if (wasEnabled) {
                                        setLayerEnabled(id, true);
                                    }
                                    sp--;
                                    break;
                                }
                            case 60:
                                {
                                    Sprite sprite = sprites[npcStart + (stack[sp - 1] & 0xff)];
                                    setActorAnimation(sprite, 7);
                                    sprite.active = false;
                                    sprite.timer = 0;
                                    break;
                                }
                            case 61:
                                if (skipEnabled != 0) {
                                    skipRequested = true;
                                    skipScene();
                                }
                                break;
                            default:
                                break;
                        }
                        // Calls from 512 up drop their result slot.
                        if (op >= 512) {
                            sp--;
                        }
                        if (suspend) {
                            // Save the thread's state so it can be resumed later.
                            threads[layer * 3 + 1] = wake;
                            stack[sp++] = pc;
                            stack[sp++] = base;
                            stack[sp++] = rsp;
                            stack[sp++] = op >= 512 ? 0 : 1;
                            threads[layer * 3] = sp;
                            return 0;
                        }
                        continue;
                    }
            }
        }
    }
}
