package game2;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// This file is one section of the GameScreen class. It covers the level results panel, the
// high-score table kept in memory and in record storage, and the start-up of a new game.
public final class GameScreen extends GameCanvas implements Runnable
{

 public static int[] palette;
 public static int titleIndex;
 public static int averageFrameTime;
 public static final byte[] chunkTypeTRNS; // 透明表
 public static final byte[] chunkTypeIEND; // 结束标识

 static
 {
  chunkTypeTRNS = new byte[]
                  {
                   116, 82, 78, 83
                  };// tRNS
  chunkTypeIEND = new byte[]
                  {73, 69, 78, 68};// IEND
 }

 public static byte[] pixelBuffer = new byte[4096];
 public static byte[] pixelBuffer2 = new byte[17431];
 public static int frameCount;
 public static Image[] glyphImages = new Image[841];
 public static int frameCount2 = 0;
 public static Object[] cachedObjects; // 各种缓存对象
 public static int drawColor;
 public static int elapsedMillis;
 public static int tick;
 public static int accumulatedTicks;
 public static int frameDelta2;
 public static int baseX;
 public static int baseY;
 public static int cameraX;
 public static int angle2;
 public static byte mode;
 public static String[] labels = new String[284];
 public static Graphics graphics;
 public static ByteArrayOutputStream byteOut;
 public static DataOutputStream dataOut;
 public static ByteArrayInputStream byteIn;
 public static DataInputStream dataIn;
 public static boolean dirty3;
 public static int cash;
 public static int delay;
 public static String title;
 public static int scaleFactor;
 public static int readPos;
 public static int frameTimeSum;
 public static int[] sinTable;
 public static short[] tileFlags;
 public static int[] playerState;
 public static int eventTimer;
 public static int eventCounter;
 public static int eventState;
 public static int eventTarget;
 public static int eventValue;
 public static int eventLimit;
 public static int progressValue;
 public static int eventCount;
 public static int pendingAction;
 public static int itemTotal;
 public static int bonusEnabled;
 public static int stepCount;
 public static int boost;
 public static boolean sessionActive;
 public static boolean dialogOpen;
 public static int phaseStartTime;
 public static int phase; // 当前结算阶段
 public static int totalScore;
 public static int scoreBase;
 public static int phaseDelay;
 public static int collectedCount;
 public static int targetCount;
 public static int counter;
 public static int badgeLevel;
 public static boolean phasesDone; // 结算结束标记
 public static int bestScore;
 public static boolean firstStep;
 public static byte resultStage; // 结算面板当前显示的内容
 public static boolean canAdvance;
 public static int shownScore;
 public static boolean counting;
 public static boolean extraScreenPending;
 public static boolean newRecord;
 public static boolean doorOpen; // 快速推进模式
 public static int recordTime;
 public static int bonusTime;
 public static int[] highScores; // 最高分数记录表
 public static int[] levelData2; // 关卡数据表
 public static int menuCounter;
 public static int frameDelta;
 public static int activeIndex;
 public static int[] buildingData;
 public static boolean cardChosen;
 public static int worldIndex;
 public static int stageIndex;
 public static int level; // 当前关卡



private static void handleKey(int key)
{
 if (keyMatches(key, 196616)) // 确认键
 {
  if (resultStage < 7)
   advanceTo(7); // 快速跳到结算结果
  else if (extraScreenPending) {
   resultStage = 9;
   extraScreenPending = false;
  } else {
   markChangedSeed();
   sessionActive = false;
   cardChosen = true;
   dialogOpen = false;
  }
  return;
 }

 if (keyMatches(key, 43) && resultStage >= 7)
 {
  selectItem(5);
  dialogOpen = false;
 }
}

private static void advanceTo(int targetStage) {
 doorOpen = true; // 启用加速模式

 if (resultStage < targetStage) {
  while (resultStage < targetStage && !phasesDone) {
   runPhase(); // 连续推进到目标阶段
  }
 }

 doorOpen = false; // 加速结束
}

private static void updateCounting()
{
 shownScore = totalScore;

 if (!phasesDone)
 {
  final int elapsed = accumulatedTicks - phaseStartTime;

  if (phaseDelay > elapsed)
  {
   if (phase == 6) {
    counter -= GameScreen.frameDelta2 >= 15 ? GameScreen.frameDelta2 : 15;
   }

   return;
  }

  if (!canAdvance || shownScore == totalScore) {
   phaseStartTime = accumulatedTicks;
   phaseDelay = 0;
   runPhase();
  }
 }
}



private static void runPhase()
{

 switch (phase)
 {
 case 0:
  resultStage = 2;
  counter = 0;
  collectedCount = playerState[12];
  targetCount = itemTotal;
  phaseDelay = 500;
  canAdvance = true;
  firstStep = false;

  if (badgeLevel < 1)
  {
   badgeLevel = 1;
   firstStep = true;
  }

  ++phase;
  break;

 case 1:
  if (counter < collectedCount)
  {
   counter += 1;
   phaseDelay = 100;
   canAdvance = true;
  }
  else
  {
   phase++;
   phaseDelay = 500;
   canAdvance = true;

   if (collectedCount != targetCount)
   {
    phase += 2;
   }
  }

  break;

 case 2:
  resultStage = 3;
  targetCount = 1000;
  counter = 1000;
  collectedCount = 1;
  phaseDelay = 500;
  canAdvance = true;
  badgeLevel = 2;
  ++phase;
  break;

 case 3:
  if (counter > 0)
  {
   final int step = GameScreen.frameDelta2 >= 15 ? GameScreen.frameDelta2 : 15;
   counter -= step;
   totalScore += step;

   if (counter < 0)
   {
    totalScore += counter;
    counter = 0;
   }

   phaseDelay = step <= 15 ? 15 - step : 0;

   if (!doorOpen && tick > bonusTime)
   {
    bonusTime = tick + 150;
   }
  }
  else
  {
   ++phase;
   phaseDelay = 1000;
   canAdvance = true;
  }

  break;

 case 4:
  resultStage = 6;
  counter = 1000 * boost / 17000;


  if (counter < 0)
  {
   counter = 0;
  }
  else if (counter > 1000)
  {
   counter = 1000;
  }

  targetCount = counter;
  phaseDelay = 500;
  scoreBase = totalScore;
  ++phase;
  break;

 case 5:
  if (counter > 0)
  {
   final int step = GameScreen.frameDelta2 >= 15 ? GameScreen.frameDelta2 : 15;
   counter -= step;
   totalScore = scoreBase + 1000 * (targetCount - counter) / 1000;
   phaseDelay = step <= 15 ? 15 - step : 0;

   if (!doorOpen && tick > bonusTime)
   {
    bonusTime = tick + 150;
   }
  }
  else
  {
   phase++;
   phaseDelay = 500;
   totalScore = scoreBase + 1000 * targetCount / 1000;
   canAdvance = true;
  }

  break;

 case 6:
  resultStage = 4;
  counter = bonusEnabled / 40;
  phaseDelay = 700;
  ++phase;
  break;

 case 7:
  if (counter > 0)
  {
   counter -= 5;
   totalScore += 50;
   if (counter < 0)
   {
    totalScore += 10 * counter;
    counter = 0;
   }

   phaseDelay = 100;

   if (!doorOpen && tick > bonusTime)
   {
    bonusTime = tick + 150;
   }
  }
  else
  {
   ++phase;
   phaseDelay = 500;
   canAdvance = true;
  }

  break;

 case 8:
  resultStage = 7;
  counter = 0;
  phaseDelay = 500;
  ++phase;

  if (totalScore <= bestScore)
  {
   phaseDelay = 1000;
   phase += 2;
   recordTime = accumulatedTicks + 100;
   phasesDone = true;
   return;
  }

  recordTime = accumulatedTicks + 10000;
  advanceTo(8);
  break;

 case 9:
  resultStage = 8;
  counter = bestScore;
  phaseDelay = 500;
  ++phase;
  selectPalette(9, 128, 1);
  newRecord = true;
  break;

 case 10:
  counting = true;

  if (counter < totalScore)
  {
   final int step = GameScreen.frameDelta2 >= 15 ? GameScreen.frameDelta2 : 15;
   counter += step;

   if (counter > totalScore)
   {
    counter = totalScore;
   }

   phaseDelay = step <= 15 ? 15 - step : 0;

   if (!doorOpen && tick > bonusTime)
   {
    bonusTime = tick + 150;
   }

   break;
  }

  ++phase;
  phaseDelay = 500;
  canAdvance = true;
  counting = false;
  recordTime = accumulatedTicks;
  phasesDone = true;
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
  DirectUtils.getDirectGraphics(graphics).setARGBColor(-1902593);
  graphics.drawLine(11, (319 - GameScreen.getFontHeight(0)) / 2 - 27 - 3, 228, (319 - GameScreen.getFontHeight(0)) / 2 - 27 - 3);
  DirectUtils.getDirectGraphics(graphics).setARGBColor(-1902593);
  graphics.drawLine(11, (319 - GameScreen.getFontHeight(0)) / 2 + 27 + 2, 228, (319 - GameScreen.getFontHeight(0)) / 2 + 27 + 2);
 }

 DirectUtils.getDirectGraphics(graphics).setARGBColor(-13555960);
 graphics.drawRect(11, (319 - GameScreen.getFontHeight(0)) / 2 - 60, 218, 120);
}


private static void drawGame()
{
 int elapsed = accumulatedTicks - phaseStartTime;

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

 if (resultStage != 7 || accumulatedTicks - recordTime < 1500 || ((accumulatedTicks - recordTime - 1500) / 1000 & 1) == 0)
 {
  showCurrent = 1;
 }

 drawPanel(true);
 drawColor = 0;

 if (resultStage == 9)
 {
  drawText(40963, labels[166], 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2 - 2, 17);
  drawText(40963, labels[167], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2 + 2, 17);

  if (worldIndex == 1)
  {
   final short tile = tileFlags[104];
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
   final short tile = tileFlags[224];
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

  if (resultStage == 2 && badgeLevel == 1 && counter == targetCount)
  {
   if ((accumulatedTicks / 200 & 1) == 0)
   {
    drawCell(44, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
   else
   {
    drawCell(43, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
   }
  }
  else if (firstStep && blinkOn == 0)
  {
   drawCell(42 + badgeLevel - 1, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }
  else
  {
   drawCell(42 + badgeLevel, 227, (319 - GameScreen.getFontHeight(0)) / 2 - 58, 24, 0);
  }

  DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
  drawText(40964, new StringBuffer().append(labels[42 + worldIndex * 6 + stageIndex]).append(" - ").append(level + 1).toString(), px + 13, titleY - GameScreen.getFontHeight(40964) / 2, 20);
  DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);

  if (resultStage == 1)
  {
   drawText(40963, new StringBuffer().append(labels[158]).append(' ').append(level + 1).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2, 17);
   drawText(40963, labels[159], 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - GameScreen.getFontHeight(40963) / 2, 17);
  }
  else
  {
   String caption = null;

   switch (resultStage)
   {
   case 2:
    if (counter == targetCount)
    {
     if ((accumulatedTicks / 200 & 1) == 0)
     {
      caption = labels[160];
     }
    }
    else
    {
     caption = labels[163 + worldIndex];
    }

    break;

   case 3:
    caption = labels[160];
    break;

   case 4:
    caption = labels[161];
    break;

   case 6:
    caption = labels[162];
    break;

   case 7:
    if (showCurrent != 0)
    {
     caption = labels[155];
    }
    else
    {
     caption = labels[156];
    }

    break;

   case 8:
    if (blinkOn != 0)
    {
     caption = labels[157];
    }

    break;

   default:
    break;
   }

   if (caption != null)
   {
    drawText(40963, caption, 120, (319 - GameScreen.getFontHeight(0)) / 2 - 28 + 13 + 2 - GameScreen.getFontHeight(40963) / 2, 17);
   }

   switch (resultStage)
   {
   case 2:
   {
    final String countText = new StringBuffer().append(counter).append('/').append(targetCount).toString();
    final int tile = 22 + worldIndex;
    final int startX = 120 - (GameScreen.getSpriteWidth(tile) + 2 + textWidth(countText)) / 2;
    drawCell(tile, startX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    drawTextAligned(countText, startX + GameScreen.getSpriteWidth(tile) + 2, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
    break;
   }

   case 3:
    drawTextAligned(new StringBuffer().append(counter).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   case 4:
   {
    final String countText = new StringBuffer().append(counter).toString();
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

    if ((remaining = counter) < 0)
    {
     remaining = 0;
    }

    final int rawX = 21 + counter * (barEnd - 21) / 1000;
    final int fillX = 21 + remaining * (barEnd - 21) / 1000;
    DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
    graphics.fillRect(fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9 + 7, barEnd - fillX, 10);
    drawCell(464, fillX, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
    final int boostLevel = 1000 * boost / 17000;
    final int spread = boostLevel * (barEnd - 21) / 1000;
    final int sparkCount = (1000 - remaining) * spread * 2 / 1000;
    setClip(21, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2 - 9, barEnd, 19);

    for (int n = 0; n < sparkCount; ++n)
    {
     final int sparkX = 21 + (hash(n * 31) >> 1) % spread
       + (sinTable[((hash(n * 19) >> 1) + (tick >> 3)) % 360] * 7 >> 16);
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

       if ((transform = accumulatedTicks + n * 314 >> 8 & 3) == 1)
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
    drawTextAligned(new StringBuffer().append(counter).toString(), 120, (319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
    break;

   default:
    break;
   }

   if (!counting || (accumulatedTicks / 200 & 1) == 0)
   {
    final String scoreText = showCurrent != 0 ? new StringBuffer().append(shownScore).toString() : new StringBuffer().append(bestScore).toString();
    int slide = 0;

    if (resultStage == 7 || resultStage == 8)
    {
     slide = ((319 - GameScreen.getFontHeight(0)) / 2 + 31 + 13 - ((319 - GameScreen.getFontHeight(0)) / 2 + 2 + 13 - 2)) * (accumulatedTicks - recordTime) / 500;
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

    if (newRecord)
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

 if (resultStage < 7)
 {
  headerTime = 150;
  headerExtra = -1;
 }
 else if (phase >= 7)
 {
  headerTime = 60;
  headerExtra = 151;
 }
 else
 {
  headerTime = 60;
  headerExtra = -1;
 }

 GameScreen.drawHeaderLabels(headerTime, headerExtra);
}





private static void loadHighScores()
{
 highScores = new int[90];
 final byte[] record = GameScreen.readRecord("tchs");

 if (record != null)
 {
  try
  {
   byteIn = new ByteArrayInputStream(record);
   dataIn = new DataInputStream(byteIn);

   // 第一个世界有 6 个关卡，其余世界各 5 个
   for (int world = 0; world < 3; ++world)
   {
    for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
    {
     for (int slot = 0; slot < buildingData[world * 108 + stage * 18 + 1]; ++slot)
     {
      highScores[world * 6 * 5 + stage * 5 + slot] = dataIn.readInt();
     }
    }
   }

   byteIn = null;
   dataIn = null;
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
   for (int slot = 0; slot < buildingData[world * 108 + stage * 18 + 1]; ++slot)
   {
    final int defaultScore = buildingData[world * 108 + stage * 18 + 3 + slot * 3 + 2];
    highScores[world * 6 * 5 + stage * 5 + slot] = defaultScore;
   }
  }
 }

}


private static void drawLabel(final int world, final int stage, final int slot, final int score)
{
 if (score > highScores[world * 6 * 5 + stage * 5 + slot])
 {
  highScores[world * 6 * 5 + stage * 5 + slot] = score;
 }

}

private static int getHighScore(final int world, final int stage, final int slot)
{
 return highScores[world * 6 * 5 + stage * 5 + slot];
}


private static void saveHighScores()
{
 try
 {
  byteOut = new ByteArrayOutputStream();
  dataOut = new DataOutputStream(byteOut);

  for (int world = 0; world < 3; ++world)
  {
   for (int stage = 0; stage < (world == 0 ? 1 : 0) + 5; ++stage)
   {
    for (int slot = 0; slot < buildingData[world * 108 + stage * 18 + 1]; ++slot)
    {
     dataOut.writeInt(highScores[world * 6 * 5 + stage * 5 + slot]); //每个关卡的最高分
    }
   }
  }

  final byte[] record = byteOut.toByteArray();
  byteOut = null;
  dataOut = null;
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
    menuCounter = 0;
    frameDelta = 0;
    GameScreen.loadSprites(3);
    GameScreen.playSound(2);
    playerState = new int[14];
    GameScreen.loadOrbitTables();
    GameScreen.allocSlots();
    GameScreen.allocParticles();

    GameScreen.setMode(1);
    GameScreen.loadLevel(3);
    GameScreen.updateCooldowns();
    GameScreen.initCameraBounds();

    levelData2 = GameScreen.readInts(0, 5316, 288, (int[]) null);

    activeIndex = 0;
    pendingAction = -1;
    GameScreen.setSelection(0);
    bonusEnabled = 60 * 40 * 60;
}
}
