package game2;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  // Draws the left and right selection arrows around a centred item of the given width.
  private static void drawSideArrows(boolean left, boolean right, int width, int y)
  {
    if (busy2)
      {
	return;
      }
    int midY = y + (getFontHeight(40963) >> 1);
    int halfH = getFontHeight(40963) >> 1;
    int halfW = width >> 1;
    int leftX = 120 - halfW;
    int rightX = 120 + halfW;
    int arrowW = ((halfH & 1) != 0) ? halfH : halfH + 1;
    boolean clipped = false;
    if (leftX - arrowW < 0)
      {
	leftX = arrowW;
	clipped = true;
      }
    if (rightX + arrowW >= 240)
      {
	rightX = 240 - arrowW;
	clipped = true;
      }
    if (clipped == false || exitRequested)
      {
	DirectUtils.getDirectGraphics(graphics).setARGBColor(-13312);
	if (left)
	  {
	    DirectUtils.getDirectGraphics(graphics)
	      .fillTriangle(leftX - 1, midY - halfH, leftX - arrowW, midY, leftX - 1, midY + halfH,
			    graphics.getColor() & 0xFFFFFF | 0xFF000000);
	  }
	if (right)
	  {
	    DirectUtils.getDirectGraphics(graphics)
	      .fillTriangle(rightX + 1, midY - halfH, rightX + arrowW, midY, rightX + 1, midY + halfH,
			    graphics.getColor() & 0xFFFFFF | 0xFF000000);
	  }
      }
  }

  private static void drawSoftkeys(int leftLabel, int rightLabel)
  {
    if (busy2)
      {
	return;
      }
    drawColor = 0;
    DirectUtils.getDirectGraphics(graphics).setARGBColor(-13312);
    if (leftLabel != -1)
      {
	drawText(1024, labels[leftLabel], 3, 319 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
      }
    if (rightLabel != -1)
      {
	drawText(1024, labels[rightLabel], 237, 319 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
      }
  }

  private static void drawTitle()
  {
    drawColor = 0;
    DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
    drawText(40963, labels[titleIndex], 120, 4, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawMenu()
  {
    fillBackground(0, 0, 240, 320);
    if (demoEnded)
      {
	drawMenuBackdrop();
	int y = 4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3));
	DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
	drawWrappedText(40963, 7, y, scrollIndex * counterZ);
	boolean up = false;
	if (scrollIndex > 0)
	  {
	    up = true;
	  }
	boolean down = false;
	if (scrollIndex < comboCount - 1)
	  {
	    down = true;
	  }
	drawScrollArrows(up, down);
	drawSoftkeys(2, 3);
	return;
      }
    if (atMainMenu)
      {
	drawInfoScreen();
	drawSoftkeys(62, -1);
	return;
      }
    dirty3 = true;
    drawMenuBackdrop();
    int y = 4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3));
    int leftKey = -1;
    boolean up = false;
    boolean down = false;
    int rightKey;
    if (counterG > 0)
      {
	rightKey = 6;
      }
    else
      if (busy3)
	{
	  rightKey = 9;
	}
      else
	{
	  rightKey = 8;
	}
    switch (counterJ)
      {
      case 0:
	for (int item = counterL; item < counterI && item - counterL < counterP; item++)
	  {
	    // Each menu entry takes four shorts: type, parameter, disabled flag, label index.
	    int entry = levelStates[item] * 4;
	    short type = dataShorts[1585 + entry];
	    short param = dataShorts[1585 + (entry + 1)];
	    short disabled = dataShorts[1585 + (entry + 2)];
	    short labelId = dataShorts[1585 + (entry + 3)];
	    String label = labels[labelId];
	    int color = 16763904;
	    if (type == 4)
	      {
		String prefix = label + " : ";
		if (levelData[param] == 1)
		  {
		    label = prefix + labels[10];
		  }
		else
		  {
		    label = prefix + labels[11];
		  }
	      }
	    int textX = 120;
	    if (type == 5)
	      {
		label = label + " : ";
		int labelW = measureText(40963, label);
		int barX = 120 - ((labelW + volumeBarWidth()) >> 1) + labelW;
		textX = barX - (labelW >> 1);
		if (param == 0)
		  {
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), levelData[2]);
		  }
		else
		  {
		    drawVolumeBar(barX, y, volumeBarWidth(), getFontHeight(40963), levelData[param]);
		  }
	      }
	    if (disabled == 1)
	      {
		color = 6710886;
	      }
	    else
	      if (item == counterH)
		{
		  color = 16777215;
		  if (type == 4)
		    {
		      leftKey = 7;
		    }
		  else
		    if (type == 5)
		      {
			if (param == 0)
			  {
			    int on = 0;
			    if (levelData[2] != 0)
			      {
				on = 1;
			      }
			    leftKey = on + 10;
			  }
			else
			  {
			    int on = 0;
			    if (levelData[param] != 0)
			      {
				on = 1;
			      }
			    leftKey = on + 10;
			  }
		      }
		    else
		      {
			leftKey = 5;
		      }
		}
	    drawColor = 0;
	    DirectUtils.getDirectGraphics(graphics).setARGBColor(color | 0xFF000000);
	    drawText(item == counterH ? 40964 : 40963, label, textX, y, Graphics.TOP | Graphics.HCENTER);
	    if ((type == 5 || type == 6) && item == counterH)
	      {
		int textW = measureText(40963,
					labels[dataShorts[1585 + ((entry >> 2) * 4 + 3)]]
					+ (type == 5 ? " : " : ""));
		int extra = 1;
		if (type == 5)
		  {
		    extra = volumeBarWidth();
		  }
		drawSideArrows(true, true, textW + extra + 2 + 3, y);
	      }
	    y += getFontHeight(40963);
	  }
	if (counterL > 0)
	  {
	    up = true;
	  }
	if (counterL < counterI - counterP)
	  {
	    down = true;
	  }
	drawScrollArrows(up, down);
	drawSoftkeys(leftKey, rightKey);
	return;
      case 1:
	DirectUtils.getDirectGraphics(graphics).setARGBColor(-13312);
	drawWrappedText(40963, 7, 4 + (counterJ != 1 ? 84 : 8 + getFontHeight(3)), counterO);
	if (counterO > 0)
	  {
	    up = true;
	  }
	if (counterO < counterAc)
	  {
	    down = true;
	  }
	drawScrollArrows(up, down);
	drawSoftkeys(-1, rightKey);
	return;
      case 2:
	drawSubmenu(levelOffsets[counterG]);
	break;
      case 5:
	for (int item = counterL; item < counterI && item - counterL < counterP; item++)
	  {
	    int entry = levelStates[item] * 4;
	    short type = dataShorts[1585 + entry];
	    short disabled = dataShorts[1585 + (entry + 2)];
	    if (disabled != 1 && item == counterH)
	      {
		if (type != 4 && type != 5)
		  {
		    leftKey = 5;
		  }
		else
		  {
		    leftKey = 7;
		  }
	      }
	    drawMenuItem(y, entry >> 2);
	    y += menuItemHeight();
	  }
	if (counterL > 0)
	  {
	    up = true;
	  }
	if (counterL < counterI - counterP)
	  {
	    down = true;
	  }
	drawScrollArrows(up, down);
	drawSoftkeys(leftKey, rightKey);
	return;
      default:
	break;
      }
  }

  // Option 0 is the sound volume: a step of 100 toggles it, other steps move it by 8 within 0..64.
  private static void adjustOption(int option, int step)
  {
    if (option == 0)
      {
	if (step == 100)
	  {
	    if (levelData[2] > 0)
	      {
		levelData[2] = 0;
	      }
	    else
	      {
		levelData[2] = 64;
	      }
	  }
	else
	  if (step > 0)
	    {
	      if ((levelData[2] += 8) > 64)
		{
		  levelData[2] = 0;
		}
	    }
	  else
	    if ((levelData[2] -= 8) < 0)
	      {
		levelData[2] = 64;
	      }
	if (levelData[2] == 0)
	  {
	    levelData[0] = 0;
	  }
	else
	  {
	    levelData[0] = 1;
	    playMusic();
	  }
	setVolume(levelData[2]);
	return;
      }
  }

  private static int volumeBarWidth()
  {
    return (60);
  }

  // Draws eight segments, lit according to a value in the range 0..64.
  private static void drawVolumeBar(int x, int y, int w, int h, int value)
  {
    int step = (w << 8) / 8;
    for (int seg = 0; seg < 8; seg++)
      {
	if (value * 8 >> 6 > seg)
	  {
	    DirectUtils.getDirectGraphics(graphics).setARGBColor(-1);
	  }
	else
	  {
	    DirectUtils.getDirectGraphics(graphics).setARGBColor(-12303292);
	  }
	graphics.fillRect(x + seg * (step >> 8), y + 1, (step >> 8) - 1, h - 2);
      }
  }

  private static void drawWrappedText(int fontId, int x, int y, int page)
  {
    if (flagX == false)
      {
	return;
      }
    int color = graphics.getColor();
    int startFont = fontId;
    int offY = 0;
    short baseY = pageStarts[page];
    int i = 0;
    while (i < counterS)
      {
	if (layoutData[i] < 0)
	  {
	    int param = -layoutData[i] - 1;
	    if (param < 16383)
	      {
		if (param != 0)
		  {
		    fontId = fontIdFor(param);
		  }
		else
		  {
		    fontId = startFont;
		  }
	      }
	    else
	      {
		param = param - 16383;
		int textColor = color;
		if (param != 0)
		  {
		    textColor = getDefaultLevel();
		  }
		DirectUtils.getDirectGraphics(graphics).setARGBColor(textColor | 0xFF000000);
	      }
	    i += 1;
	  }
	else
	  {
	    offY = layoutData[i + 3] - baseY;
	    if (offY >= 0 && offY <= counterV - layoutData[i + 5])
	      {
		int drawY = offY + y;
		int drawX = x + layoutData[i + 2];
		short start = layoutData[i];
		short len = layoutData[i + 1];
		drawText(fontId, title.substring(start, start + len), drawX, drawY, Graphics.TOP | Graphics.LEFT);
	      }
	    else if (offY >= 0)
	      {
		break;
	      }
	    i += 6;
	  }
      }
    DirectUtils.getDirectGraphics(graphics).setARGBColor(color | 0xFF000000);
  }

  private static void setTextBox(int fontId, String text, int x, int y, int w, int h, int lineH, int charH, int justify, boolean save)
  {
    paginate(fontId, text, w - (lineH << 1), h - (charH << 1), save);
    boxX = x + lineH;
    boxY = y + charH;
    ammo = w - (lineH << 1);
    boxHeight = h - (charH << 1);
    chain = boxX;
    counterAl = boxY;
    int textH = contentHeight;
    if (textH < boxHeight)
      {
	counterAl += (boxHeight) >> 1;
	counterAl -= (textH) >> 1;
      }
    if (justify != 0)
      {
	int spaceY;
	if (comboCount == 1)
	  {
	    spaceY = h - (charH << 1) - textH;
	    if ((justify & 4) != 0 && (justify & 8) != 0)
	      {
		boxY += (spaceY) >> 1;
		boxHeight -= spaceY;
	      }
	    else
	      if ((justify & 4) != 0)
		{
		  counterAl = boxY + boxHeight - textH;
		  boxY = counterAl;
		  boxHeight = textH;
		}
	      else
		if ((justify & 8) != 0)
		  {
		    counterAl = boxY;
		    boxHeight = textH;
		  }
	  }
	int spaceX = w - (lineH << 1) - counterAm;
	if ((justify & 1) != 0 && (justify & 2) != 0)
	  {
	    boxX += (spaceX) >> 1;
	    ammo -= spaceX;
	  }
	else
	  if ((justify & 1) != 0)
	    {
	      boxX += (spaceX) >> 1;
	      ammo -= ((spaceX) >> 1);
	    }
	  else
	    if ((justify & 2) != 0)
	      {
		ammo -= ((spaceX) >> 1);
	      }
      }
    boxX -= lineH;
    boxY -= charH;
    ammo += (lineH << 1);
    boxHeight += (charH << 1);
    animId = fontId;
    counterAo = 0;
  }

  private static boolean moveCursor(int dir)
  {
    if (dir == 2)
      {
	counterAo++;
	if (counterAo > counterAc)
	  {
	    counterAo = counterAc;
	    return (false);
	  }
      }
    else
      if (dir == 4)
	{
	  counterAo--;
	  if (counterAo < 0)
	    {
	      counterAo = 0;
	      return (false);
	    }
	}
    return (true);
  }

  private static boolean hasReleased(int direction)
  {
    if (direction == 1)
      {
	for (int i = counterAo + 1; i < counterU; i++)
	  {
	    if ((pageStarts[i] - pageStarts[counterAo]) > counterV)
	      {
		i--;
		if (counterAo != i)
		  {
		    counterAo = i;
		  }
		else
		  {
		    ++counterAo;
		  }
		return (true);
	      }
	  }
      }
    if (direction != 3)
      {
	return (false);
      }
    if (counterAo == 0)
      {
	return (false);
      }
    int k = counterAo;
    while (true)
      {
	if (counterAo <= 0)
	  {
	    counterAo = 0;
	    return (true);
	  }
	--counterAo;
	if ((pageStarts[k] - pageStarts[counterAo]) > counterV)
	  {
	    ++counterAo;
	    if (k == counterAo)
	      {
		--counterAo;
	      }
	    return (true);
	  }
      }
  }

  private static int getCharWidth(int fontValue, char c)
  {
    for (int i = 0; i < (dataShorts[39 + (fontValue + 1 - 3)]) - (dataShorts[39 + (fontValue - 3)]); i++)
      {
	if (dataShorts[42 + ((dataShorts[39 + (fontValue - 3)]) + i)] == c)
	  {
	    return (i);
	  }
      }
    return (0);
  }

  private static int measureText2(int fontId, String string)
  {
    int width = 0;
    for (int i = 0; i < string.length(); i++)
      {
	int c = getCharWidth(fontId, string.charAt(i));
	width += mapData[dataShorts[30 + (fontId - 3)] + c];
      }
    return (width);
  }
  public static int[] palette;
  public static int frameCount;
  public static int frameCount2;
  public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
  public static byte[] buffer = new byte[4096];
  public static byte[] pixelBuffer = new byte[17431];
  public static int scaleFactor;
  public static int dataStride;
  public static int readPos = 0;
  public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int drawColor;
  public static int clipX;
  public static int clipY;
  public static int cameraX;
  public static boolean exitRequested;
  public static int level;
  public static byte[] levelData;
  public static byte[] mapData;
  public static short[] dataShorts;
  public static boolean busy2;
  public static String[] labels = new String[284];
  public static Graphics graphics;
  public static boolean busy3;
  public static boolean fast;
  public static int counterE;
  public static boolean dirty3;
  public static boolean atMainMenu;
  public static boolean demoEnded;
  public static int[] levelOffsets = new int[9];
  public static int[] levelStates = new int[31];
  public static int counterG;
  public static int counterH;
  public static int counterI;
  public static int counterJ;
  public static int titleIndex;
  public static int counterL;
  public static int counterO;
  public static int counterP;
  public static int scrollIndex;
  public static String title;
  public static short[] layoutData = new short[1500];
  public static short[] pageStarts = new short[250];
  public static int counterS;
  public static int levelCount;
  public static int counterU;
  public static int counterV;
  public static int contentHeight;
  public static int counterX;
  public static int counterY;
  public static int counterZ;
  public static int bonus;
  public static int comboCount;
  public static int counterAc;
  public static int counterAd;
  public static int counterAe;
  public static int cash;
  public static String message;
  public static boolean flagW;
  public static int boxX;
  public static int boxY;
  public static int ammo;
  public static int boxHeight;
  public static int chain;
  public static int counterAl;
  public static int counterAm;
  public static int animId;
  public static int counterAo;
  public static boolean flagX;
  public static short[] tileFlags;
  public static int bonusSpin;
  public static int boundMaxX;

  private static void paginate(int fontId, String text, int maxW, int lines, boolean permanent)
  {
    wrapText(-1, fontId, text, maxW - 2, lines, permanent, true);
    counterZ = (lines / getFontHeight(fontId));
    if (counterZ < 1)
      {
	counterZ = 1;
      }
    bonus = counterU;
    comboCount = 1;
    for (int i = 1; i < counterU; i++)
      {
	if ((pageStarts[i] - pageStarts[counterAo]) >= counterV)
	  {
	    counterAo = i - 1;
	    comboCount++;
	  }
      }
    counterAc = (levelCount - 1);
  }

  // Lays the text out into layoutData. Each word takes six shorts (start, length, x, y, width,
  // height); a negative entry switches the font or, offset by 16383, the text colour.
  private static void wrapText(int pageIndex, int fontId, String text, int w, int maxHeight, boolean useCache, boolean stretch)
  {
    counterAo = 0;
    counterU = 0;
    int startTime = (int) System.currentTimeMillis();
    flagX = false;
    if (useCache)
      {
	counterY = pageIndex;
      }
    if (useCache)
      {
	counterAd = fontId;
      }
    if (useCache)
      {
	counterAe = w;
      }
    if (useCache)
      {
	cash = maxHeight;
      }
    if (useCache)
      {
	message = text;
      }
    if (useCache)
      {
	flagW = stretch;
      }
    counterX = pageIndex;
    title = text;
    counterV = maxHeight;
    counterS = 0;
    levelCount = 0;
    counterAm = 0;
    int idx = 0;
    int nextWord = 0;
    int lineY = 0;
    int hLine = getFontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int hPage = 0;
    int alignment = stretch ? 2 : 0;
    pageStarts[0] = 0;
    int v = 1;
    int lineX = 0;
    int availableW = w;
    int lineWidth = 0;
    int lineStart = 0;
    boolean changed = false;
    int segmentStart = 0;
    int linePos = 0;
    int segmentEnd = 0;
    int nextAlignment = alignment;
    int textLength = text.length();
    while (nextWord < textLength)
      {
	if ((busy3 == false || fast == false) && ((int) (System.currentTimeMillis() - startTime) > 250))
	  {
	    pumpFrame();
	    startTime = (int) System.currentTimeMillis();
	  }
	char c = text.charAt(nextWord++);
	boolean move = false;
	boolean forceNewLine = false;
	switch (c)
	  {
	  case '\n':
	    move = true;
	    forceNewLine = true;
	    break;
	  case 19:
	  case 27:
	    {
	      int e = 0;
	      while (text.charAt(nextWord) != ':')
		{
		  e = (e * 10 + (text.charAt(nextWord) - 48));
		  nextWord++;
		}
	      nextWord += 1;
	      if (c == 27)
		{
		  layoutData[idx++] = (short) (-(e + 1 + 16383));
		}
	      else
		{
		  layoutData[idx++] = (short) (-(e + 1));
		  fontId = fontIdFor(e);
		  spaceWidth = measureText(fontId, " ");
		  hLine = getFontHeight(fontId);
		  if (lineX == linePos)
		    {
		      hPage = hLine;
		    }
		}
	      break;
	    }
	  case 20:
	  case 21:
	  case 22:
	    changed = true;
	    nextAlignment = c - 20;
	    if ((stretch && (alignment == 1)) && ((nextAlignment == 0) && (lineX > linePos)))
	      {
		move = true;
	      }
	    if ((alignment == 2) && ((nextAlignment != 2) && (lineX > linePos)))
	      {
		move = true;
	      }
	    break;
	  case 32:
	    if (lineX > linePos)
	      {
		lineX += spaceWidth;
	      }
	    while ((nextWord < textLength) && (text.charAt(nextWord) == ' '))
	      {
		nextWord++;
	      }
	    break;
	  default:
	    nextWord--;
	    int startWord = nextWord;
	    int u = -1;
	    int availWidth = availableW - lineX;
	    int half = 0;
	    int wordWidth = w;
	    while (nextWord <= textLength)
	      {
		int codePoint = (nextWord != textLength) ? text.charAt(nextWord) : -1;
		if ((codePoint != 32 && codePoint != 10 && codePoint != 9 && !(codePoint >= 19 && codePoint <= 28)) && codePoint != -1)
		  {
		    nextWord++;
		    continue;
		  }
		int f = measureText(fontId, text.substring(startWord, nextWord));
		if (f > availWidth)
		  {
		    if (u >= 0)
		      {
			nextWord = u;
			if (codePoint == 32)
			  {
			    if (f - lineWidth < wordWidth)
			      {
				half = 1;
			      }
			  }
			break;
		      }
		    if ((availWidth < wordWidth) && (f < wordWidth))
		      {
			nextWord = startWord;
			move = true;
			break;
		      }
		    nextWord = startWord + 1;
		    int t = measureText(fontId, text.substring(startWord, nextWord));
		    int lastW = t;
		    while (t < availWidth)
		      {
			++nextWord;
			lastW = t;
			t = measureText(fontId, text.substring(startWord, nextWord));
		      }
		    lineWidth = lastW;
		    if (startWord == --nextWord)
		      {
			if (t < wordWidth)
			  {
			    move = true;
			    break;
			  }
			nextWord++;
			lineWidth = measureText(fontId, text.substring(startWord, nextWord));
		      }
		    break;
		  }
		u = nextWord;
		lineWidth = f;
		if (codePoint != 32)
		  {
		    while (text.charAt(nextWord - 1) == ' ')
		      {
			--nextWord;
		      }
		    lineWidth = (nextWord > startWord) ? measureText(fontId, text.substring(startWord, nextWord)) : 0;
		    break;
		  }
		nextWord++;
	      }
	    if (move == false)
	      {
		int previousLineX = lineX;
		segmentEnd = (lineX += lineWidth);
		layoutData[idx++] = (short) startWord;
		layoutData[idx++] = (short) (nextWord - startWord);
		layoutData[idx++] = (short) previousLineX;
		layoutData[idx++] = (short) lineY;
		layoutData[idx++] = (short) lineWidth;
		layoutData[idx++] = (short) hLine;
		if (half != 0)
		  {
		    move = true;
		  }
		if (hPage < hLine)
		  {
		    hPage = hLine;
		  }
	      }
	    break;
	  }
	if (nextWord == textLength)
	  {
	    move = true;
	  }
	if (changed || move)
	  {
	    if (counterAm < lineX)
	      {
		counterAm = lineX;
	      }
	    if (alignment != 0)
	      {
		int shift = availableW - segmentEnd;
		if (alignment == 2)
		  {
		    shift = ((shift + 1) / 2);
		  }
		while (segmentStart < idx)
		  {
		    if (layoutData[segmentStart] >= 0)
		      {
			layoutData[segmentStart + 2] = (short) (layoutData[segmentStart + 2] + shift);
			segmentStart += 6;
			continue;
		      }
		    segmentStart++;
		  }
		if (alignment == 1)
		  {
		    counterAm = availableW;
		    lineX = linePos;
		    availableW = linePos + shift;
		  }
		else
		  if (nextAlignment == 1)
		    {
		      lineX = segmentEnd;
		    }
		  else
		    {
		      lineX = linePos;
		      availableW -= segmentEnd;
		    }
	      }
	    else
	      {
		segmentStart = idx;
	      }
	    linePos = lineX;
	    changed = false;
	    alignment = nextAlignment;
	  }
	if (move)
	  {
	    // Centre every word of the finished line vertically within the line height.
	    while (lineStart < idx)
	      {
		if (layoutData[lineStart] >= 0)
		  {
		    layoutData[lineStart + 3] = (short) (layoutData[lineStart + 3] + ((hPage - layoutData[lineStart + 5]) / 2));
		    lineStart += 6;
		    continue;
		  }
		lineStart++;
	      }
	    lineY += hPage;
	    if (forceNewLine)
	      {
		lineY += 0;
	      }
	    hPage = hLine;
	    lineX = 0;
	    availableW = w;
	    linePos = 0;
	    segmentEnd = 0;
	    pageStarts[v] = (short) lineY;
	    v++;
	  }
      }
    contentHeight = lineY;
    counterS = idx;
    counterU = v;
    while (v > 1)
      {
	--v;
	if ((pageStarts[counterU - 1] - pageStarts[v - 1]) > maxHeight)
	  {
	    v += 1;
	    break;
	  }
      }
    levelCount = v;
    flagX = true;
    busy2 = false;
  }

}
