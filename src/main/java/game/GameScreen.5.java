package game;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static final byte[] ihdrTag=("IHDR").getBytes();
	public static final byte[] plteTag=("PLTE").getBytes();
	public static final byte[] trnsTag=("tRNS").getBytes();
	public static final byte[] dataChunkType=("IDAT").getBytes();
	public static byte[] inflateBuffer=new byte[4096],tileBuffer=new byte[11649];
	public static int[] pixelBuffer;
	public static int chunkLength,crc,width,height,depth,frame,frameCounter,cursor2;
	public static DataInputStream dataStream;
	public static byte colorDepth;
	public static int bufOffset=0,cameraOffset2;
	public static int tickCounter=0;
	public static boolean isPaused;
	public static int cameraX2;
	public static int xOffset;
	public static short[] frameOffsets;
	public static boolean[] visibleFlags=new boolean[20];
	public static Graphics backGraphics,graphics;
	public static int bottomBound,bottomLevel,moveCount,coins;
	public static short[][] chunks;
	public static int[] stageStats=new int[12];
	public static int cachedIndex;
	public static short[] cachedTiles;
	public static boolean gameOver2,isFinished;
	public static short[] carY,bombX;
	public static Random randomSource;
	public static int spriteCount;
	public static Sprite[] sprites;
	public static int[] childIndices,actorData,actorStates,depthValues;
	public static short[] cooldowns;
	public static int freeCount;
	public static int[] freeList;
	public static int mapWidth2,difficulty;
	public static byte[] cellBuckets;
	public static int baseline,endSprite,offsetGroupC;
	private static short readTileValue(int key) {
		int chunk=key>>>11;
		return chunks[chunk][4+chunks[chunk][1+(key&2047)]];
	}

	private static void buildTileIndex(int key) {
		short[] data=chunks[key>>>11];
		short[] cells=null;
		carY=new short[1000];
		int pass=0;
		// the first pass counts the commands per cell, the second fills the index
		while(pass<2) {
			int pos=data[1+(key&2047)];
			short frameCount=data[pos++];
			pos+=2;
			int cols=(data[pos++]+120-1)/120;
			int rows=(data[pos++]+160-1)/160;
			if(pass!=0) {
				int offset=cols*rows+1;
				for(int cell=0;cell<cols*rows;++cell) {
					short count=cells[cell];
					cells[cell]=(short)offset;
					offset+=count;
				}
				short[] index=new short[offset];
				index[0]=cells[0];
				for(int cell=0;cell<cols*rows;++cell) {
					index[cell+1]=cells[cell];
				}
				cells=index;
			}else{
				cells=new short[cols*rows];
			}
			while(true) {
				int commandPos=pos++;
				int command=data[commandPos]&16383;
				if(command==0) {
					++pass;
					break;
				}
				short animatedMask=0;
				if(frameCount>1) {
					animatedMask=data[pos++];
				}
				int mask=animatedMask;
				int argCount=command&255;
				for(int arg=0;arg<argCount;++arg,mask>>=1) {
					stageStats[arg]=data[pos];
					pos+=(mask&1)!=0?frameCount:1;
				}
				int left=stageStats[0];
				int top=stageStats[1];
				int boxWidth;
				int boxHeight;
				switch(command>>8) {
					case 0:
						if(stageStats[2]==-1) continue;
						boxWidth=imageWidth(stageStats[2]>>3);
						boxHeight=imageHeight(stageStats[2]>>3);
						// these transform codes swap width and height
						if(((1<<(stageStats[2]&7))&202)!=0) {
							int swap=boxWidth;
							boxWidth=boxHeight;
							boxHeight=swap;
						}
						left-=boxWidth>>1;
						top-=boxHeight>>1;
						break;
					case 1:
					case 2:
					case 4:
						boxWidth=stageStats[3];
						boxHeight=stageStats[4];
						break;
					case 3:
						boxWidth=readShortAt(stageStats[2]);
						boxHeight=readTileValue(stageStats[2]);
						break;
					case 5:
						boxWidth=stageStats[3]-left;
						boxHeight=stageStats[4]-top;
						if(boxWidth<0) {
							left+=boxWidth;
							boxWidth=-boxWidth;
						}
						if(boxHeight<0) {
							top+=boxHeight;
							boxHeight=-boxHeight;
						}
						break;
					default:
						left=0;
						top=0;
						boxWidth=cols*120;
						boxHeight=rows*160;
						break;
				}
				int right=left+boxWidth;
				int bottom=top+boxHeight;
				if(left>=0&&top>=0&&right<=data[data[1+(key&2047)]+3]&&bottom<=data[data[1+(key&2047)]+4]) {
					int firstCol=left/120;
					int firstRow=top/160;
					int lastCol=(right+120-1)/120;
					int lastRow=(bottom+160-1)/160;
					// every third cell and the last one are enough, drawing scans three cells per axis
					for(int row=firstRow;row<lastRow;++row) {
						if((row-firstRow)%3==0||row==lastRow-1) {
							for(int col=firstCol;col<lastCol;++col) {
								if((col-firstCol)%3==0||col==lastCol-1) {
									if(pass==0) {
										++cells[row*cols+col];
									}else{
										cells[cells[row*cols+col+1]++]=(short)commandPos;
									}
								}
							}
						}
					}
				}
			}
		}
		cachedIndex=key+1;
		cachedTiles=cells;
	}

	private static void drawSpriteAt(int key,int frameIndex,int x,int y,int anchor,int transform) {
		drawSpriteFrame(key,0,frameIndex,65536,x,y,anchor,transform);
	}


	private static void drawSpriteFrame(int key,int frameA,int frameB,int blend,int x,int y,int anchor,int transform) {
		if(blend>32767) {
			int swap=frameA;
			frameA=frameB;
			frameB=swap;
			blend=65536-blend;
		}
		short[] data=chunks[key>>>11];
		int pos=data[1+(key&2047)];
		short frameCount=data[pos++];
		int left;
		int top;
		if(anchor!=1024) {
			left=x-alignedOffsetX(anchor,readShortAt(key));
			top=y-alignedOffsetY(anchor,readTileValue(key));
		}else{
			left=x-(transform!=4?(int)data[pos]:data[pos+2]-data[pos]);
			top=y-data[pos+1];
		}
		if(left<240&&top<320&&left+data[pos+2]>0&&top+data[pos+3]>0) {
			short[] cells=null;
			int heapSize=0;
			if(key+1==cachedIndex) {
				cells=cachedTiles;
				int cols=(data[pos+2]+120-1)/120;
				int rows=(data[pos+3]+160-1)/160;
				int row=-top/160;
				int rowEnd=row+3;
				for(;row<rowEnd;++row) {
					int col=-left/120;
					int colEnd=col+3;
					for(;col<colEnd;++col) {
						if(col>=0&&row>=0&&col<cols&&row<rows) {
							int cell=row*cols+col;
							// push the cell's commands on a min-heap so they are drawn in data order
							for(int entry=cells[cell];entry<cells[cell+1];++entry) {
								int slot=heapSize++;
								short command=cells[entry];
								short parentValue;
								int parent;
								for(;slot>0&&(parentValue=carY[parent=slot-1>>1])>command;slot=parent) {
									carY[slot]=parentValue;
								}
								carY[slot]=command;
							}
						}
					}
				}
				carY[heapSize]=32767;
			}
			pos+=4;
			while(true) {
				if(cells!=null) {
					if((pos=carY[0])==32767) {
						return;
					}
					// pop every copy of this command off the heap
					do {
						int hole;
						int child;
						for(hole=0;(child=hole*2+1)<heapSize;hole=child) {
							short smaller;
							short other;
							if((smaller=carY[child])>(other=carY[child+1])) {
								++child;
								smaller=other;
							}
							carY[hole]=smaller;
						}
						carY[hole]=32767;
					}while(carY[0]==pos);
				}
				short command=data[pos++];
				if(command==0) {
					return;
				}
				short animatedMask=0;
				if(frameCount>1) {
					animatedMask=data[pos++];
				}
				int argCount=command&255;
				int mask=animatedMask;
				for(int arg=0;arg<argCount;++arg,mask>>=1) {
					if((mask&1)==0) {
						short value=data[pos++];
						stageStats[arg+6]=value;
						stageStats[arg]=value;
					}else{
						stageStats[arg]=data[pos+frameA];
						stageStats[arg+6]=data[pos+frameB];
						pos+=frameCount;
					}
				}
				int colorA=stageStats[2];
				int colorB=stageStats[8];
				// blend the two RGB565 colours and widen the result to ARGB
				DirectUtils.getDirectGraphics(graphics)
						.setARGBColor(((colorA&0xf800)*(65536-blend)+(colorB&0xf800)*blend>>>13)*33&0xff0000
						|((colorA&0x7e0)*(65536-blend)+(colorB&0x7e0)*blend>>>17)*65&0xff00
						|((colorA&0x1f)*(65536-blend)+(colorB&0x1f)*blend)*33>>>18&0xff|0xff000000);
				if((command&0x4000)!=16384) {
					int kind=command&16383;
					// interpolate the arguments between the two frames
					for(int arg=0;arg<6;++arg) {
						int delta=stageStats[arg+6]-stageStats[arg];
						stageStats[arg+6]=stageStats[arg];
						stageStats[arg]+=delta*blend+32768>>16;
					}
					int drawX=stageStats[0];
					int drawY=stageStats[1];
					if(transform==4) {
						switch(kind>>8) {
							case 0: {
								if(stageStats[8]==-1) {
									continue;
								}
								int imageSize=imageWidth(stageStats[8]>>3);
								if(((1<<(stageStats[8]&7))&202)!=0) {
									imageSize=imageHeight(stageStats[8]>>3);
								}
								drawX=-drawX-(imageSize&1);
								stageStats[8]^=((stageStats[8]-1)&2)==0?7:4;
								break;
							}
							case 1:
							case 4:
								drawX=-drawX-stageStats[3];
								break;
							case 3:
								drawX=-drawX-readShortAt(stageStats[2]);
								break;
							case 5:
								drawX=-drawX;
								stageStats[3]=-stageStats[3];
								break;
							default:
								break;
						}
						drawX+=readShortAt(key);
					}
					int screenX=drawX+left;
					int screenY=drawY+top;
					switch(kind>>8) {
						case 0:
							if(stageStats[8]==-1) {
								continue;
							}
							drawImage(stageStats[8]>>3,screenX,screenY,3,stageStats[8]&7);
							continue;
						case 1:
							graphics.fillRect(screenX,screenY,stageStats[3],stageStats[4]);
							continue;
						case 2: {
							int tileHeight=imageHeight(stageStats[2]>>3);
							int tileWidth=imageWidth(stageStats[2]>>3);
							if(((1<<(stageStats[2]&7))&202)!=0) {
								int swap=tileWidth;
								tileWidth=tileHeight;
								tileHeight=swap;
							}
							clipArea(screenX,screenY,stageStats[3],stageStats[4]);
							int endX=screenX+stageStats[3];
							int endY=screenY+stageStats[4];
							if(screenX<0) {
								screenX-=screenX/tileWidth*tileWidth;
							}
							if(screenY<0) {
								screenY-=screenY/tileHeight*tileHeight;
							}
							if(endX>240) {
								endX=240;
							}
							if(endY>320) {
								endY=320;
							}
							for(int tileY=screenY;tileY<endY;tileY+=tileHeight) {
								for(int tileX=screenX;tileX<endX;tileX+=tileWidth) {
									drawImage(stageStats[2]>>3,tileX,tileY,0,stageStats[2]&7);
								}
							}
							restoreClip();
							continue;
						}
						case 3:
							drawSpriteAt(stageStats[2],0,screenX,screenY,20,0);
							continue;
						case 4:
							graphics.fillArc(screenX,screenY,stageStats[3],stageStats[4],0,360);
							continue;
						case 5:
							graphics.drawLine(screenX,screenY,left+stageStats[3],top+stageStats[4]);
							continue;
						default:
							continue;
					}
				}
			}
		}
	}

	private static int absoluteValue(int value) {
		return value<0?-value:value;
	}

	private static int randomNonNegative() {
		if(randomSource==null)
			randomSource=new Random();
		return absoluteValue(randomSource.nextInt());
	}

	private static void initBombX() {
		bombX=new short[16];
	}

	private static void stopSlot(int id) {
		if(bombX[id]>0)
			enqueueSimple(bombX[id]);
	}

	private static void stopSlotWith(int slot,int key) {
		if(bombX[slot]>0)
			enqueueWith(bombX[slot],key);
	}

	private static void fadeSlot(int slot,int key,int value) {
		if(bombX[slot]>0)
			enqueueFrom(bombX[slot],key,value);
	}

	private static void initObjects() {
		sprites=new Sprite[300];
		spriteCount=0;
		freeList=new int[64];
		freeCount=0;
	}

	private static void clearObjects() {
		for(int n=0;n<spriteCount;++n) {
			sprites[n].children=null;
			if(sprites[n].type==1376258||sprites[n].type==1376257) {
				sprites[n].pathOffsetsX=null;
				sprites[n].pathOffsetsY=null;
				sprites[n].bounds6=null;
			}
			if(sprites[n].type==1376258) {
				sprites[n].tileLinks=null;
				sprites[n].stateData=null;
				sprites[n].stateCounts=null;
			}
			sprites[n]=null;
		}
		freeList=null;
		sprites=null;
		actorStates=null;
		childIndices=null;
		actorData=null;
		depthValues=null;
		cooldowns=null;
	}

	private static int addObject(int type,int startX,int startY,int boxWidth,int boxHeight,int radius) {
		int slot=spriteCount++;
		sprites[slot]=new Sprite();
		sprites[slot].index=slot;
		sprites[slot].type=type;
		sprites[slot].startX=startX;
		sprites[slot].startY=startY;
		sprites[slot].width=boxWidth;
		sprites[slot].height=boxHeight;
		sprites[slot].halfWidth=boxWidth>>1;
		sprites[slot].halfHeight=boxHeight>>1;
		sprites[slot].radius=radius;
		sprites[slot].zCount=0;
		sprites[slot].children=new int[8];
		sprites[slot].childCount=0;
		sprites[slot].parentIndex=-1;
		if(sprites[slot].type==1376258||sprites[slot].type==1376257) {
			sprites[slot].pathOffsetsX=new int[9];
			int n;
			for(n=0;n<9;++n) {
				sprites[slot].pathOffsetsX[n]=-1;
			}
			sprites[slot].pathOffsetsY=new int[9];
			for(n=0;n<9;++n) {
				sprites[slot].pathOffsetsY[n]=-1;
			}
			sprites[slot].animStep=0;
			sprites[slot].animTarget=-1;
			sprites[slot].bounds6=new int[6];
			for(n=0;n<6;++n) {
				sprites[slot].bounds6[n]=-1;
			}
		}
		sprites[slot].state=0;
		if(sprites[slot].type==1376258) {
			sprites[slot].tileLinks=new int[10];
		}
		sprites[slot].active=true;
		sprites[slot].x=startX;
		sprites[slot].y=startY;
		sprites[slot].frame=0;
		sprites[slot].timer=0;
		sprites[slot].visible=false;
		sprites[slot].tickA=0;
		sprites[slot].tickB=0;
		sprites[slot].thresholdA=10000;
		sprites[slot].thresholdB=15000;
		sprites[slot].thresholdC=22400;
		sprites[slot].thresholdD=20000;
		sprites[slot].thresholdE=30000;
		sprites[slot].tickC=0;
		sprites[slot].cooldownA=0;
		sprites[slot].cooldownB=0;
		sprites[slot].mode=0;
		sprites[slot].level=1;
		sprites[slot].group=0;
		sprites[slot].collided=false;
		return slot;
	}

	private static void removeObject(Sprite object) {
		if(object.parentIndex<0) {
			return;
		}else{
			Sprite parent=sprites[object.parentIndex];
			int n=0;
			while(n<parent.childCount) {
				if(parent.children[n]==object.index) {
					int k=n;
					while(k<parent.childCount-1) {
						parent.children[k]=parent.children[k+1];
						++k;
					}
					--parent.childCount;
					break;
				}else{
					n=n+1;
				}
			}
			object.parentIndex=-1;
		}
	}

	private static void removeAllChildren(Sprite object) {
		for(int n=0;n<object.childCount;++n) {
			sprites[object.children[n]].parentIndex=-1;
		}
		object.childCount=0;
	}

	private static int findRootIndex(Sprite object) {
		if(object.parentIndex>=0) {
			Sprite parent=sprites[object.parentIndex];
			if((parent.type&131072)!=0) {
				return parent.frame;
			}else{
				return findRootIndex(parent);
			}
		}else{
			return 0;
		}
	}

	private static int resolveSlot(int value) {
		int low=value&255;
		switch(value>>8) {
			case 1:
				return 0;
			case 2:
				return baseline+low;
			case 3:
				return endSprite+low;
			default:
				return value;
			case 5:
				return offsetGroupC+low;
		}
	}

	private static int toRelativeIndex(int index) {
		switch(sprites[index].type) {
			case 1376257:
				return 256;
			case 1376258:
				return 512|index-baseline;
			case 1376259:
				return 768|index-endSprite;
			default:
				return index;
		}
	}

	private static void initGrid(int areaWidth,int areaHeight) {
		mapWidth2=areaWidth/131072+1;
		difficulty=areaHeight/131072+1;
		cellBuckets=new byte[mapWidth2*difficulty*10];
		int bucket=cellBuckets.length-10;
		while(bucket>=0) {
			cellBuckets[bucket]=0;
			bucket-=10;
		}
	}

	private static void freeGrid() {
		cellBuckets=null;
	}

	private static void registerObject(Sprite object) {
		int cellX;
		int cellY;
		if(object.type==4325380) {
			cellX=(object.startX-(object.width>>1)+65536)/131072;
			cellY=object.startY/131072;
			object.gridX=cellX;
			object.gridY=cellY;
			int bucket=(cellY*mapWidth2+cellX)*10;
			int covered=-131072;
			// wide objects go into every cell they span
			do {
				byte count;
				count=cellBuckets[bucket];
				cellBuckets[bucket+1+count]=(byte)object.index;
				++cellBuckets[bucket];
				bucket+=10;
			}while((covered+=131072)<object.width);
		}else{
			cellX=object.startX/131072;
			cellY=(object.startY-(object.height>>1))/131072;
			if(cellX>=0&&cellY>=0&&cellX<mapWidth2&&cellY<difficulty) {
				object.gridX=cellX;
				object.gridY=cellY;
				int bucket=(cellY*mapWidth2+cellX)*10;
				byte count=cellBuckets[bucket];
				cellBuckets[bucket+1+count]=(byte)object.index;
				++cellBuckets[bucket];
			}else{
				return;
			}
		}
	}

	static final class Sprite {
		public int index;
		public int type;
		public boolean active;
		public int startX;
		public int startY;
		public int x;
		public int y;
		public int velX;
		public int velY;
		public int frame;
		public int timer;
		public int width;
		public int height;
		public int halfWidth;
		public int halfHeight;
		public int thresholdA;
		public int thresholdB;
		public int thresholdC;
		public int radius;
		public int[] pathOffsetsX;
		public int[] pathOffsetsY;
		public int animStep;
		public int animTarget;
		public int state;
		public int thresholdE;
		public int thresholdD;
		public int[] tileLinks;
		public int[] bounds6;
		public int childCount;
		public int[] children;
		public int parentIndex;
		public int zCount;
		public int extraA;
		public int extraB;
		public int extraC;
		public int extraD;
		public boolean flipX;
		public boolean flipY;
		public boolean moved;
		public boolean visible;
		public boolean collided;
		public boolean dirty;
		public int tickA;
		public int tickB;
		public int hitPoints;
		public int[] stateData;
		public int scoreValue;
		public int pathIndex;
		public int lastX;
		public int lastY;
		public int tickC;
		public int lives;
		public int[] stateCounts;
		public int energy;
		public int coinsHeld;
		public int speedBoost;
		public int cooldownA;
		public int dropCount;
		public int mode;
		public int cooldownB;
		public int spawnWeight;
		public int priority;
		public int gridX;
		public int gridY;
		public int level;
		public int group;
	}
}
