package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int fontStyle;
    public static int coinCount;
    public static final byte trnsTag[] = "tRNS".getBytes();
    public static final byte endChunkType[] = "IEND".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] tileBuffer = new byte[11649];
    public static byte[] backBuffer2 = new byte[11649];
    public static int frameCounter = 0;
    public static int volume = 100;
    public static int freeCount;
    public static int difficulty;
    public static int gameTime;
    public static int bonusScore;
    public static byte[]    saveData;
    public static short[] frameOffsets;
    public static ByteArrayOutputStream bytesOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream bytesIn;
    public static DataInputStream dataIn;
    public static boolean fastMode;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int enemyCount;
    public static int actorCount2;
    public static short[][] chunks;
    public static Sprite[] sprites;
    public static int[] actorData;
    public static int[] actorStates;
    public static int scrollX;
    public static int pendingExit;
    public static int level;
    public static int activeCount2;
    public static int tickCounter;
    public static int animFrame2;
    public static int currentLevel;
    public static int lapIndex;
    public static int checkpointIndex;
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean autoPlay2;
    public static int sceneState;
    public static int explodeCount;
    public static int currentTime;
	public static byte[] levelOffsets; //关卡地址
    public static int[] eventData;
    public static byte[] bitCounts;
    public static byte[] rowCounts;
    public static int actionState;
    public static int actionIndex;
    public static int cursor2;
    public static boolean gameOver; //游戏状态
    public static int runCount;

    // Loads the saved record "a", or resets the entries when there is none.
    private static void loadState() {
        byte[] tmp;
        if((tmp=readRecord("a"))==null){
            for(int i=0;i<110;i+=2) {
                eventData[i]=0;
                eventData[i+1]=-1;
            }
            for(int i=0;i<55;i++) rowCounts[i]=0;
        }else{
            try {
                bytesIn = new ByteArrayInputStream(tmp);
                dataIn = new DataInputStream(bytesIn);
                for(int i=0;i<110;i++){
                    eventData[i]=dataIn.readInt();
                }
                for(int i=0;i<55;i++){
                    rowCounts[i]=dataIn.readByte();
                }
                bytesIn=null;
                dataIn=null;
            } catch(Exception e) {
            }
        }
        if(!autoPlay2) {autoPlay2=(saveData[6]==1);}
        computeBitCounts();
    }
    // Counts the set bits (without the sign bit) of every even entry.
    private static void computeBitCounts(){
        for(int i=0;i<55;i++){
            byte bitCount=0;
            int tmp=eventData[i*2]&0x7FFFFFFF;
            for(int i2=0;i2<32;i2++){
                int check=tmp&0x01;
                if(check!=0) bitCount++;
                tmp>>=1;
            }
            bitCounts[i]=bitCount;
        }
    }
    private static void saveState() {
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for(int i=0;i<110;i++){
                dataOut.writeInt(eventData[i]);
            }
            for(int i=0;i<55;i++){
                dataOut.writeByte(rowCounts[i]);
            }
        } catch(Exception e) {
        }
        byte[] state=bytesOut.toByteArray();
        bytesOut=null;
        dataOut=null;
        writeRecord("a",state);
    }

    /* Returns 0, 1 or 2 for the cell at the given index, from its entries and those of the previous cell. */
    private static int checkCellState(int ind) {
        if(levelOffsets[ind<<1|1]==0) return 0;
        if(ind>0 && !autoPlay2){
            ind--;
            for(int i=1;i<levelOffsets[ind<<1|1]-1;i++){
                if(eventData[(levelOffsets[ind<<1]+i)<<1|1]<0){
                    return 0;
                }
            }
            ind++;
        }
        if(!autoPlay2 && eventData[(levelOffsets[ind<<1]+4)<<1|1]<0){
            return 1;
        }
        for(int i=1;i<(autoPlay2?1:0)+4;i++){
            if(autoPlay2){
                if(eventData[(levelOffsets[ind<<1]+i)<<1|1]<0){
                    return 1;
                }
            }else{
                if((eventData[(levelOffsets[ind<<1]+i)*2]&0x80000000)==0){
                    return 1;
                }
            }
        }
        return 2;
    }

    /** Picks the action for the tile under the first sprite and the tiles beside it. **/
    private static void updateTileAction(){
        if(gameOver) {
            actionState=0;
            return;
        }
        int mapX, mapY;
        Sprite p = sprites[0];
        mapX = p.x >> 16;
        mapY = p.y >> 16;
        cursor2=currentTime;
        if (mapX < 0 || mapX >= mapWidth || mapY < 0 || mapY >= mapHeight) {
            actionState = 0;
            return;
        }
        int tileAtFeet = tileMap[mapY * mapWidth + mapX] & 0xFF;
        int tileLeft, tileRight;
        tileLeft = (mapX < 1) ? -1 : (tileMap[mapY * mapWidth + mapX - 1] & 0xFF);
        tileRight = (mapX >= mapWidth - 1) ? -1 : (tileMap[mapY * mapWidth + mapX + 1] & 0xFF);
        int targetStar=-1;
        if(p.vy<0 && (tileLeft & 0xF0) == 0x90) {
            targetStar=tileLeft;
        }else if(p.vy>0 && (tileRight & 0xF0) == 0x90) {
            targetStar=tileRight;
        }else if((tileAtFeet & 0xF0) == 0x90) {
            targetStar=tileAtFeet;
        }
        if(targetStar>=0) {
            actionIndex=targetStar & 0xF;
            if(actorData[(actionIndex*6)+3]==0){
                actionState=5;
                return;
            }
            if(actorData[(actionIndex*6)+3]==2){
                if(actorStates[(actionIndex*2)]==1){
                    actorData[(actionIndex*6)+3]=1;
                    actorStates[(actionIndex*2)]=0;
                }
            }
            if(actorData[(actionIndex*6)+3] == 1) {
                actionState = 4;
                return;
            }
        }
        if((tileAtFeet & 0xF0) == 0x60) {
            actionState = 3;
            actionIndex = (tileAtFeet & 0x0F);
            return;
        }
        actionState = 0;
    }
    /** Frees what was loaded for the given stage. **/
    private static void clearLevelRows(int prevLevel) {
        switch(prevLevel){
            case 0:
                chunks[1]=null;
                unloadFrameGroup(3);
                unloadFrameGroup(4);
                clearStrings(3);
                stopSoundSlot(1);
                break;
            case 1:
                chunks[2]=null;
                unloadFrameGroup(4);
                clearStrings(4);
                stopSoundSlot(2);
                break;
            case 2:
                chunks[3]=null;
                unloadFrameGroup(5);
                clearStrings(5);
                stopSoundSlot(3);
                break;
            case 3:
                chunks[4]=null;
                unloadFrameGroup(6);
                clearStrings(6);
                stopSoundSlot(4);
                break;
            case 4:
                chunks[5]=null;
                unloadFrameGroup(7);
                clearStrings(7);
                stopSoundSlot(5);
                break;
            case 5:
                chunks[6]=null;
                unloadFrameGroup(8);
                clearStrings(8);
                stopSoundSlot(6);
                break;
            case 6:
                chunks[7]=null;
                unloadFrameGroup(9);
                clearStrings(9);
                stopSoundSlot(7);
                break;
            case 7:
                chunks[8]=null;
                unloadFrameGroup(10);
                clearStrings(10);
                stopSoundSlot(8);
                break;
            case 10:
                stopSoundSlot(11);
                stopSoundSlot(8);
            case 8:
                chunks[9]=null;
                unloadFrameGroup(11);
                if(prevLevel==8){
                    clearStrings(11);
                }else {
                    clearStrings(13);
                }
                stopSoundSlot(9);
                break;
            case 9:
                chunks[10]=null;
                unloadFrameGroup(12);
                clearStrings(12);
                stopSoundSlot(10);
                break;
        }
    }

    private static void loadStageLayers() {
        switch(checkpointIndex){
            case 0:
                loadChunk(1, 4360);
                loadFrameGroup(3);
                loadFrameGroup(4);
                loadStrings(3);
                requestSound(1);
                break;
            case 1:
                loadChunk(2, 6231);
                loadFrameGroup(4);
                loadStrings(4);
                requestSound(2);
                break;
            case 2:
                loadChunk(3, 6642);
                loadFrameGroup(5);
                loadStrings(5);
                requestSound(3);
                break;
            case 3:
                loadChunk(4, 8292);
                loadFrameGroup(6);
                loadStrings(6);
                requestSound(4);
                break;
            case 4:
                loadChunk(5, 20561);
                loadFrameGroup(7);
                loadStrings(7);
                requestSound(5);
                break;
            case 5:
                loadChunk(6, 18745);
                loadFrameGroup(8);
                loadStrings(8);
                requestSound(6);
                break;
            case 6:
                loadChunk(7, 6432);
                loadFrameGroup(9);
                loadStrings(9);
                requestSound(7);
                break;
            case 7:
                loadChunk(8, 4740);
                loadFrameGroup(10);
                loadStrings(10);
                requestSound(8);
                break;
            case 10:
                requestSound(11);
                requestSound(8);
            case 8:
                loadChunk(9,8216);
                loadFrameGroup(11);
                if(checkpointIndex==8){
                    loadStrings(11);
                }else {
                    loadStrings(13);
                }
                requestSound(9);
                break;
            case 9:
                loadChunk(10, 12885);
                loadFrameGroup(12);
                loadStrings(12);
                requestSound(10);
                break;
        }
    }

    private static void resetStates() {
        for(int i=0;i<55;i++){
            eventData[i<<1|1]=-1;
        }
        saveState();
    }
private static void startScene(){
	runCount=gameTime;
	playSound(0,0x82,1);
	return;
}
private static void drawIntroSequence(){ //=====片头=========
	int rc=gameTime-runCount;
	drawBackground(true);
	if(rc<0x1F4) return; //500
	if(rc<0x1388) { //5000
			
		int headX=120;
		int headY=0;
		int headF;
		if(((rc-0x1F4)/0x64)%3==0) //500, 100
		headF=0x04;
		else headF=(((rc-0x1F4)/0x64)%3)+0x44;
		
		int heroY=0x78;
		int heroF=0x44;
		if(rc<0x3E8) { //1000
			headX=-0x2D+(0xA5*(rc-0x1F4))/0x1F4; //500,500
			heroF=-0x1;
		}else
		if(rc<0x7D0) heroF=-0x1; //2000
		else
		if(rc<0x9C4) heroY=0x11F-(0xB5*(rc-0x7D0))/0x1F4; //2500,500 
		else
		if(rc>=0x1194 && rc<0x1388) { //4500, 5000
			headX=0x78+(0xA5*(rc-0x1194))/0x1F4; //4500,500
			heroY=0x78-(0xA7*(rc-0x1194))/0x1F4;
		}
		if(heroF>=0)
		drawFrame(heroF,heroY,0xCE,3,0);
		if(headF>=0)
		drawFrame(headF,headX,0x92,3,0);
		return;
	}
	if(rc<0x30D4) { //12500
		int f=-0x1;
		int x=0x78;
		int face=0x0;
		if(rc<0x2134) { //8500
			f=0x42;
			if(rc<0x1770) //6000
				x=0x13A-(0xD0*(rc-0x157C))/0x1F4; //5500,500
			else
			if(rc>=0x1F40 && rc<0x2134) //8000, 8500
				x=0x78-(0xC2*(rc-0x1F40))/0x1F4; //8000,500
		}else
		if(rc>=0x251C && rc<0x30D4) { //9500, 12500
			f=0x43;
			if(rc<0x2710) //10000
				x=0x11C-(0xB2*(rc-0x251C))/0x1F4; //9500,500
			else
			if(rc>=0x2EE0 && rc<0x30D4) //12000, 12500
				x=0x78-(0xA4*(rc-0x2EE0))/0x1F4; //12000,500
		}
		if(f>=0)drawFrame(f,x,0xA0,3,0);
		return;
	}
	if(rc>=0x32C8) { //13000
		runCount=-1;
		instance.keyPressed(frameOffsets[31] - 50);
		explodeCount=gameTime;
	}
}
public GameScreen() {
    super(false);
}

public GameScreen(MainMidlet mainMidlet) {
    super(false);
	midlet=mainMidlet;
	instance=this;
	setFullScreenMode(true);
	gameThread=new Thread(this);
}
}
