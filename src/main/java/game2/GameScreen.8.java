package game2;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] palette;

	public static int frameCount;

	public static int colorCount;

	public static final byte[] PLTE_TYPE = "PLTE".getBytes();

	public static final byte[] chunkTypeIEND = "IEND".getBytes();

	public static final byte[] chunkTypeIDAT = "IDAT".getBytes();

	public static byte[] buffer = new byte[4096];

	public static int readPos = 0;

	public static int tick;

	public static boolean gameOver;

	public static int[] dataInts;

	public static boolean dirty;

	public static Image backBuffer;

	public static Graphics graphics;

	public static boolean dirty2 = false;

	public static boolean frameReady;

	public static boolean inputLocked;

	public static boolean dirty3;

	public static boolean actionPending;

	public static boolean atMainMenu;

	public static boolean demoEnded;

	public static boolean paused;

	public static int chain;

	public static int subState;

	public static int mapWidth;

	public static int mapHeight;

	public static short[] tileFlags;

	public static short[] collisionMap;

	public static int[] cooldownTotal;

	public static int angle2;

	public static int camPosX;

	public static int camPosY;

	public static boolean collided;

	public static int moveEndX;

	public static int moveEndY;

	public static int dirX;

	public static int dirY;

	public static int outX;

	public static int outY;

	public static int contactTile;

	public static int contactInfo;

	public static int normalSpeed;

	public static int normalSumX;

	public static int normalSumY;

	public static int pendingTile;

	public static int pendingInfo;

	public static short[] activeSlots;

	public static int pushX;

	public static int pushY;

	public static int cellX;

	public static int cellY;

	public static short[] neighborFlags;

	public static int cameraMode;

	// Tests the 3x3 tile neighbourhood around a world position; on contact the summed
	// normal is normalised into dirX/dirY.
	private static boolean collides(int worldX, int worldY) {
		int gx = (worldX >> 10) + 8;
		int gy = (worldY >> 10) + 8;
		int lx = gx & 15;
		int ly = gy & 15;
		int cx = gx >> 4;
		int cy = gy >> 4;
		if (cx != cellX || cy != cellY) {
			int k = 0;
			int total = mapWidth * mapHeight;
			int rowBase = cy * mapWidth;
			for (int dy = -mapWidth; dy <= mapWidth; dy += mapWidth) {
				for (int dx = -1; dx <= 1; dx++) {
					int nx = cx + dx;
					int ny = rowBase + dy;
					if (nx < 0) nx = 0;
					else if (nx >= mapWidth) nx = mapWidth - 1;
					if (ny < 0) ny = 0;
					else if (ny >= total) ny = total - mapWidth;
					neighborFlags[k] = (short)(collisionMap[nx + ny] & ~40960);
					k++;
				}
			}
			cellX = cx;
			cellY = cy;
		}
		int hits = 0;
		normalSumX = 0;
		normalSumY = 0;
		pendingTile = 0;
		pendingInfo = 0;
		pushX = 0;
		pushY = 0;
		for (int slot = 0; slot < 9; slot++) activeSlots[slot] = 0;

		int x0 = lx - 16;
		int y0 = ly - 16;
		int x1 = lx + 16;
		int y1 = ly + 16;

		if (neighborFlags[3] != 0 && lx < 10
				&& tryDirectionalMove(8, loadSlotTile(3), x1, ly))
		{ hits++; applyMovement(); }
		if (neighborFlags[5] != 0 && lx >= 6
				&& tryDirectionalMove(4, loadSlotTile(5), x0, ly))
		{ hits++; applyMovement(); }
		if (neighborFlags[1] != 0 && ly < 10
				&& tryDirectionalMove(2, loadSlotTile(1), lx, y1))
		{ hits++; applyMovement(); }
		if (neighborFlags[7] != 0 && ly >= 6
				&& tryDirectionalMove(6, loadSlotTile(7), lx, y0))
		{ hits++; applyMovement(); }

		int lx2 = lx * lx;
		int ly2 = ly * ly;
		int rx;
		int rx2 = (rx = 15 - lx) * rx;
		int ry;
		int ry2 = (ry = 15 - ly) * ry;
		if (neighborFlags[0] != 0 && lx2 + ly2 < 100
				&& tryDirectionalMove(1, loadSlotTile(0), x1, y1))
		{ hits++; applyMovement(); }
		if (neighborFlags[8] != 0 && rx2 + ry2 < 100
				&& tryDirectionalMove(5, loadSlotTile(8), x0, y0))
		{ hits++; applyMovement(); }
		if (neighborFlags[2] != 0 && rx2 + ly2 < 100
				&& tryDirectionalMove(3, loadSlotTile(2), x0, y1))
		{ hits++; applyMovement(); }
		if (neighborFlags[6] != 0 && lx2 + ry2 < 100
				&& tryDirectionalMove(7, loadSlotTile(6), x1, y0))
		{ hits++; applyMovement(); }
		if (neighborFlags[4] != 0
				&& tryDirectionalMove(0, loadSlotTile(4), lx, ly))
		{ hits++; applyMovement(); }

		if (hits > 0) {
			int dist;
			if ((dist = approxHypot(normalSumX, normalSumY) + 17) > 1) {
				normalSumX = (normalSumX << 10) / dist;
				normalSumY = (normalSumY << 10) / dist;
			}
			dirX = normalSumX;
			dirY = normalSumY;
			contactTile = pendingTile;
			contactInfo = pendingInfo;
			return true;
		}
		return false;
	}

	private static void computeOffset(int x, int y, int dx, int dy) {
		int type;
		if ((type = tileFlags[((contactTile & 255) << 2) + 3] >> 8) != 3) {
			angle2 += (y * dirX - x * dirY) / 2550;
			angle2 = angle2 * 180 >> 8;
		}
		int scaleA;
		int scaleB;
		switch (type) {
			case 1:
				{
					scaleA = 5;
					scaleB = 20;
					break;
				}
			case 2:
				{
					scaleA = 25;
					scaleB = 15;
					break;
				}
			case 3:
				{
					scaleA = 55;
					scaleB = 2;
					break;
				}
			default:
				{
					scaleA = 45;
					scaleB = 8;
					break;
				}
		}
		int counter;
		int resX;
		int resY;
		if ((counter = normalSpeed) < 0) {
			int sx = x - (dirX * counter >> 9);
			int sy = y - (dirY * counter >> 9);
			int ox = sx + (dirX * counter * scaleA >> 16);
			int oy = sy + (dirY * counter * scaleA >> 16);
			int px = ox + dx;
			int py = oy + dy;
			int dot;
			if ((dot = px * dirX + py * dirY - 16384 >> 10) < 0) {
				px -= dirX * dot >> 10;
				py -= dirY * dot >> 10;
			}
			int denom;
			if ((denom = 256 - (approxHypot(px, py) >> 1)) < 64)
				denom = 64;
			int inv = 64 - scaleB;
			resX = px * inv / denom;
			resY = py * inv / denom;
		} else {
			resX = x + dx;
			resY = y + dy;
		}
		int clampX = resX + (pushX * 25 >> 3);
		int clampY = resY + (pushY * 25 >> 3);
		if (clampX < -15360) clampX = -15360;
		else if (clampX > 15360) clampX = 15360;
		if (clampY < -15360) clampY = -15360;
		else if (clampY > 15360) clampY = 15360;
		outX = clampX;
		outY = clampY;
	}

	// Moves in tile-sized steps and stops before the first contact that opposes the motion.
	private static void castRay(int x, int y, int dx, int dy) {
		if (!collides(x + dx, y + dy)) {
			moveEndX = x + dx;
			moveEndY = y + dy;
			collided = false;
		} else {
			int curX = x;
			int curY = y;
			int tilesDX = (x >> 10) - (x + dx >> 10);
			int tilesDY = (y >> 10) - (y + dy >> 10);
			int stepsX = abs(tilesDX);
			int stepsY = abs(tilesDY);
			int steps = stepsX > stepsY ? stepsX : stepsY;
			for (int s = 1; s <= steps; s++) {
				curX = x + dx * s / steps;
				curY = y + dy * s / steps;
				if (collides(curX, curY)) {
					normalSpeed = dirX * dx + dirY * dy >> 10;
					if (normalSpeed < 0) {
						s--;
						moveEndX = x + dx * s / steps;
						moveEndY = y + dy * s / steps;
						collided = true;
						return;
					}
				}
			}
			moveEndX = curX;
			moveEndY = curY;
			collided = false;
		}
	}

	private static boolean isBlocked(int x, int y) {
		int result = tryEnterTile(0, ((x >> 10) + 8) / 16, ((y >> 10) + 8) / 16);
		return false | result != 0 ;
	}

	// Integer noise hash, always non-negative.
	private static int hash(int x) {
		int h;
		return ((h = x << 13 ^ x) * (h * h * 15731 + 789221)) + 1376312589 & 2147483647;
	}

	// Fills a vertical gradient band; flags bit 1 fills above it with the top colour, bit 2 below with the bottom colour.
	private static void drawColumn(int x, int y, int width, int height, int colorTop, int colorBottom, int steps, int flags) {
		if (x < 240 && x + width >= 0 && width > 0 && height > 0) {
			if (y >= 320) {
				if ((flags & 1) != 0) {
					DirectUtils.getDirectGraphics(graphics).setARGBColor(colorTop | -16777216);
					graphics.fillRect(x, 0, width, 320);
				}
			} else if (y + height < 0) {
				if ((flags & 2) != 0) {
					DirectUtils.getDirectGraphics(graphics).setARGBColor(colorBottom | -16777216);
					graphics.fillRect(x, 0, width, 320);
				}
			} else {
				int stepFixed;
				int rows = ((stepFixed = (height << 8) / steps) >> 8) + 1;
				int r0 = colorTop >> 16 & 255;
				int g0 = colorTop >> 8 & 255;
				int b0 = colorTop & 255;
				int dr = ((colorBottom >> 16 & 255) - r0 << 8) / steps;
				int dg = ((colorBottom >> 8 & 255) - g0 << 8) / steps;
				int db = ((colorBottom & 255) - b0 << 8) / steps;
				int rAcc = r0 << 8;
				int gAcc = g0 << 8;
				int bAcc = b0 << 8;
				int yAcc = y << 8;
				if (y < 0) {
					int skipRows = (-y << 8) / rows >> 8;
					yAcc += stepFixed * skipRows;
					rAcc += dr * skipRows;
					gAcc += dg * skipRows;
					bAcc += db * skipRows;
				} else if ((flags & 1) != 0) {
					DirectUtils.getDirectGraphics(graphics).setARGBColor(colorTop | -16777216);
					graphics.fillRect(x, 0, width, y);
				}
				int runRows = rows;
				for (; yAcc < (y + height << 8) + 1 && yAcc >> 8 < 320; yAcc += stepFixed) {
					DirectUtils.getDirectGraphics(graphics).setARGBColor(rAcc << 8 & 16711680 | gAcc & 65280 | bAcc >> 8 & 255 | -16777216);
					if ((yAcc >> 8) + rows > y + height) runRows = y + height - (yAcc >> 8);
					graphics.fillRect(x, yAcc >> 8, width, runRows);
					rAcc += dr;
					gAcc += dg;
					bAcc += db;
				}
				if ((flags & 2) != 0 && (yAcc >> 8) - rows < 320) {
					DirectUtils.getDirectGraphics(graphics).setARGBColor(colorBottom | -16777216);
					int endY = (yAcc >> 8) - rows + runRows;
					graphics.fillRect(x, endY, width, 320 - endY);
				}
			}
		}
	}

	private static int projectX(int worldX, int depth) {
		return 120 + (((worldX >> 10) - (camPosX >> 10)) * depth >> 7);
	}

	private static int projectY(int worldY, int depth) {
		return cameraMode != -1 ? 160 + (((worldY >> 10) - (camPosY >> 12)) * depth >> 7) : 160 + (((worldY >> 10) - (camPosY >> 10)) * depth >> 7);
	}

	private static int scale(int value, int factor) {
		return value * factor >> 7;
	}

	private static int divScale(int value, int divisor) {
		return (value << 7) / divisor;
	}

	private static int leftEdge(int depth) {
		int base = camPosX + 240;
		return ((-122880 + camPosX - base << 7) / depth) + base;
	}

	private static int rightEdge(int depth) {
		int base = camPosX + 240;
		return ((122880 + camPosX - base << 7) / depth) + base;
	}

	private static int topEdge(int depth) {
		int base = camPosY + 320;
		return ((-163840 + camPosY - base << 7) / depth) + base;
	}

	private static int bottomEdge(int depth) {
		int base = camPosY + 320;
		return ((163840 + camPosY - base << 7) / depth) + base;
	}

	private static void drawRect(int worldY, int depth, int offset, int tile, int variant) {
		drawSegment(worldY, depth, offset, tile, variant, 0);
	}

	private static void drawSegment(int worldY, int depth, int offset, int tile, int variant, int spread) {
		int spacing = divScale(getSpriteWidth(tile), depth) << 10;
		int screenX = projectX((leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % spacing) - spacing - offset, depth);
		int screenY = projectY(worldY, depth);
		int index = (leftEdge(depth) + offset) / spacing;
		for (int sx = screenX; sx < 240; sx += getSpriteWidth(tile)) {
			int jitter = 0;
			if (spread != 0) jitter = (hash(index * 7 + index * 13) >> 1) % spread;
			int jitterOffset = jitter;
			drawCell(tile, sx, screenY + jitterOffset, variant, 0);
			index++;
		}
	}

	private static void drawRepeated(int worldY, int depth, int offset, int tile, int variant, int count, boolean alternate) {
		int total = 0;
		for (int k = 0; k < count; k++)
			total += getSpriteWidth(tile + k);
		int spacing = divScale(total, depth) << 10;
		int screenX = projectX((leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % spacing) - spacing - offset, depth);
		int screenY = projectY(worldY, depth);
		int n = 0;
		for (int yPos = screenX; yPos < 240; yPos += getSpriteWidth(tile + (n - 1) % count)) {
			int tileId = tile + n % count;
			int jitter = 0;
			if (alternate && n % count == 1) jitter = -getSpriteHeight(tileId) >> 3;
			drawCell(tile + n % count, yPos, screenY + jitter, variant, 0);
			n++;
		}
	}

	private static void drawTiled(int worldY, int depth, int offset, int rowJitter, int jitterRange, int step, int tile, int variant) {
		int start = (leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % step) - step;
		int end = rightEdge(depth) + jitterRange;
		for (int col = start; col < end + step; col += step) {
			int row = depth + hash(col + depth) % rowJitter;
			int screenY = projectY(worldY, row);
			drawCell(tile, projectX(col - hash(col) % jitterRange - offset, row), screenY, variant, 0);
		}
	}

	private static void drawDoubled(int worldY, int depth, int offset, int rowJitter, int jitterRange, int step, int tile) {
		int start = (leftEdge(depth) + offset) - ((leftEdge(depth) + offset) % step) - step;
		int end = rightEdge(depth) + jitterRange;
		for (int col = start; col < end + step; col += step) {
			int row = depth + hash(col + depth) % rowJitter;
			int screenY = projectY(worldY, row);
			drawCell(tile, projectX(col - hash(col) % jitterRange - offset, row), screenY, 36, 0);
			drawCell(tile + 1, projectX(col - hash(col) % jitterRange - offset, row), screenY, 40, 0);
		}
	}

	private static void drawSpriteAt(int worldX, int worldY, int depth, int tile, int variant) {
		drawCell(tile, projectX(worldX, depth), projectY(worldY, depth), variant, 0);
	}

	private static void drawLayer(int maxY, int depth, int tile) {
		drawBandPass(maxY, depth, tile, tick << 5, true);
	}

	// First pass scatters the sprite over a grid; the optional second pass adds animated sprites along the lowest row.
	private static void drawBandPass(int maxY, int depth, int tile, int offset, boolean alternate) {
		int passes = (alternate ? 1 : 0) + 1;
		for (int pass = 0; pass < passes; pass++) {
			int leftLimit = leftEdge(depth) + offset;
			int rightLimit = rightEdge(depth) + offset;
			int topLimit = topEdge(depth);
			int bottomLimit;
			if ((bottomLimit = bottomEdge(depth)) > maxY) bottomLimit = maxY;
			int bandH = 35840;
			int cell = 35840 * 16;
			for (int y = topLimit - (divScale(getSpriteHeight(tile), depth) << 10) - (cell * 2) - topLimit % cell; y < bottomLimit; y += cell) {
				for (int x = leftLimit - (divScale(getSpriteWidth(tile), depth) << 10) - (cell * 2) - leftLimit % cell; x < rightLimit + cell; x += cell) {
					int jy = y + hash((x & y) * 4 + 2) % cell;
					int jx = x + hash((x & y) * 4 + 1) % (cell << 1) - offset;
					if (pass == 0)
						drawSpriteAt(jx, jy, depth, tile, 3);
					int noise;
					if (pass == 1 && y + cell >= bottomLimit && ((noise = hash(x * 19 + y * 7 + (tick + jx >> 13)) >> 1 >> 8) & 63) == 0) {
						int sx = projectX(jx, depth);
						int spriteY = projectY(jy, depth) + (getSpriteHeight(tile) >> 1);
						drawCell(688, sx, spriteY, 17, (tick + jx + jy >> 12 & 1) == 0 ? 0 : 4);
						for (int oy = spriteY; oy < spriteY + 81; oy += 18) {
							int ox = sx - 11 + hash(spriteY + (tick >> 7)) % 23;
							int frame = 0;
							int phase;
							if (((phase = tick + jx + jy >> 7) & 3) == 1) frame = 1;
							else if ((phase & 3) == 2) frame = 2;
							else if ((phase & 3) == 3) frame = 3;
							drawCell(689, ox, oy, 17, frame);
						}
					}
				}
			}
		}
	}

	private static void drawScenery() {
		int spread = 51200;
		int depth;
		int worldY = (depth = mapHeight * 22 - 22 << 10) - depth;
		int colorA = 4134425;
		int colorB = 6310520;
		int colorC = 5518133;
		int colorD = 6981694;
		int screenY = projectY(worldY, 50);
		int bandW = scale(depth, 50) >> 10;
		int screenYFar = projectY(depth, 50);
		int screenYBack = projectY(depth, 100);
		drawColumn(0, screenY, 240, bandW + 1, colorA, colorB, 12, 1);
		drawLayer(0, 20, 676);
		drawLayer(0, 40, 677);
		drawColumn(0, screenYFar, 240, screenYBack - screenYFar, colorC, colorD, 12, 2);
		drawRepeated(depth, 50, 0, 678, 36, 2, false);
		drawSpriteAt(mapWidth * 22 << 9, depth, 60, 686, 40);
		drawSpriteAt(mapWidth * 22 << 9, depth, 60, 687, 36);
		drawTiled(depth, 71, 0, 4, spread, spread * 5, 682, 33);
		int spanX = mapWidth * 22 << 8;
		int worldYCopy = depth;
		int screenX = projectX(spanX, 75);
		int screenY2 = projectY(worldYCopy, 75);
		for (; screenX > 0; screenX -= 82)
			drawCell(684, screenX, screenY2, 40, 0);
		for (int x2 = projectX(spanX, 75) + 114; x2 < 240; x2 += 82)
			drawCell(684, x2, screenY2, 36, 0);
		drawSpriteAt(spanX, worldYCopy, 75, 685, 36);
		drawTiled(depth, 75, spread * 3 - 25600, 4, spread, spread * 5, 682, 33);
		drawDoubled(depth, 110, spread * 3, 6, spread, spread * 5, 680);
		drawTiled(depth, 110, 0, 6, spread * 2, spread * 6, 683, 33);
	}

	private static void drawSpriteLine(int worldY, int start, int end, boolean alternate) {
		for (int depth = start; depth < end; depth += 5) {
			int worldX = hash(depth * 2 + worldY * 2) % (mapWidth * 22 << 10);
			int offset = 0;
			if (!alternate) offset = 1 + (depth - start) / 5;
			int tileIndex = offset;
			drawSpriteAt(worldX, worldY, depth, 576 + tileIndex, 33);
		}
	}
}
