/*
 * Runs the walkable map scene. loadStage sets up music, the map, NPCs, party position, the view
 * and any opening talk; then update, updateState and updateUnit advance each frame and render
 * draws it. All fields are static, so they carry over from one map to the next. The state byte
 * routes drawing and input to free walking, to TalkDialog, or to a payment prompt. While walking,
 * tile changes are counted, and a fight scene opens once the count hits a random threshold.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only self is per instance; every method and the rest of the data are static and shared by all
 * callers.
 */
public class TacticScene
{
	// State
	public static byte state;	// normal,talk,payment
	/**
	 * Selects the branch taken by render, updateState and updateUnit; startTalk and startPayment
	 * switch into the other two.
	 */
	public static final byte
		NORMAL = 0,
		TALK = 1,
		PAYMENT = 2;

	public TacticScene self;
	public TacticScene() {self = this;}

	// 付费界面状态
    private static byte payState;

	// 地图等级
	public static byte mapLevel;
	/**
	 * Level of the trial maps, raised when moving between them.
	 */
	public static byte difficultyLevel;

	// BGM
	public static MidiPlayer bgm;

	/**
	 * Set first in loadStage and read by updateDifficulty, loadDirectionNames and
	 * renderDirectionLabels; stages 33 to 35 get trial-map handling.
	 */
	public static byte stageId;

	/**
	 * Step monitor:count the number of walk and do something.
	 */
	private static byte lastX,lastY,stepCounter,stepThreshold;
	/**
	 * Tile coordinates of the arrival point; loadStage leaves them unchanged when Game.state is 5
	 * or 6.
	 */
	public static int cursorX,cursorY;

	/**
	 * Indexed up, down, left, right; a null entry means that side gets no label.
	 */
	private static String[] directionNames = new String[4];
	/**
	 * Loaded on the first drawArrow call and kept afterwards.
	 */
	private static Image2 arrowImage;

    // NPC : number counted from 0
	public static Npc[] npcs;
	// Map Special: Quest Marker
	public static Animation questAnim;
	public static Image2 questImage;
	/**
	 * Pixel centre of the quest target's entry tile, tile*16+8.
	 */
	public static int questX,questY;

	// Talk bubble above the nearest NPC
	public static Animation talkBubbleAnim;
	public static Image2 talkBubbleImage;
	/**
	 * Null when no bubble is shown; updateNpcs sets it and clears it once the hide animation ends.
	 */
	public static Npc talkNpc;

    // Gold Notice
    public static Animation goldAnim;

    // Height of the map view and its vertical offset on screen.
	public static int viewHeight,viewOffsetY;

	/**
	 * Passes -1 as x, so the caller's x reaches loadStage as an index into MapState.entryPoints
	 * rather than a tile.
	 */
	public static void enter(byte stage, byte x)
	{
		loadStage(stage,(byte)-1,x);
	}
	/**
	 * arrivePoint is the tile y when x is a real column; when x is -1 it is an entry index. For
	 * example, loadStage(3,-1,2) takes x and y from entryPoints[2].
	 */
	public static void loadStage(byte stage, byte x, byte arrivePoint)
	{
		stageId = stage;
		Game.flush();

        // Must follow the stageId assignment, because updateDifficulty compares stageId with
        // Game.lastStage.
        updateDifficulty();

        // With sound off no player is built, and bgm keeps whatever value it already had.
        if (GameCore.soundEnabled)
		switch (stage)
		{
		case 0:
			bgm = new MidiPlayer("/strategyBGM.mid", "audio/midi", true, true);break;
		case 9:
			bgm = new MidiPlayer("/sad.mid", "audio/midi", true, true);break;
		default:bgm = new MidiPlayer("/tacticBGM.mid", "audio/midi", true, true);
		}
		if (GameCore.soundEnabled)
			bgm.play();

		// In Game.state 6 only the music and difficulty change; map, NPCs, party, view and opening
		// talks are all left as they are.
		if (Game.state != 6)
		{

		MapState.load(stage,4);
        mapLevel = (byte)GameCore.plotData.getInt("map" + stage + ".level");


		/* Quest Special */
		if (MapState.mapId==0)
		{
			questAnim = new Animation("questPos.ani");
			questImage = Image2.load("questPos.png");
			// The value is a map id whose entry tile is marked; -1 skips the update, so the
			// previous marker position stays.
			int tile = GameCore.plotData.getInt("step" + GameCore.eventId);
			if (tile != -1)
			{
				// For entry tile (3,5) this gives questX 56 and questY 88.
				questX = 8 + GameCore.plotData.getInts("map" + tile + ".enter")[0]*16;
				questY = 8 + GameCore.plotData.getInts("map" + tile + ".enter")[1]*16;
			}
		}

		/* NPC loading */
		loadNpcs();

		/* Unit loading */
		if (x == -1)
		{
			System.out.println("init Stand:" + arrivePoint);
			// Each entryPoints row holds the column and then the row; the row replaces arrivePoint
			// so both paths below use it as y.
			x = (byte)MapState.entryPoints[arrivePoint][0];
			arrivePoint = (byte) MapState.entryPoints[arrivePoint][1];
		}

		// Set the starting point to preview:
		if (Game.state!=5 && Game.state!=6)
		{
			cursorX = x;
			cursorY = arrivePoint;
		}

		// Step counter setup:
		lastX = x;
		lastY = arrivePoint;
		// Stop counter
		stepCounter = 0;
		// Steps until an encounter
		stepThreshold = (byte)GameCore.random(21, 29);

		// Every party member starts on the same tile.
		for (int i=0;i<GameCore.party.length;i++)
			GameCore.party[i].setPosition(x,arrivePoint,(byte)6);


		// 显示区域按16像素对齐，纵向居中
		int viewWidth = ScreenConfig.screenWidth/16*16;
		// Rounded down to whole 16-pixel tiles. A 240x300 screen gives a 240x288 view with
		// viewOffsetY 6.
		viewHeight = ScreenConfig.screenHeight/16*16;
		viewOffsetY = (ScreenConfig.screenHeight - viewHeight)/2;
		/*
		 * Initial center: player
		 */
		MapState.setView(GameCore.party[0].worldX-viewWidth/2, GameCore.party[0].worldY-viewHeight/2, viewWidth, viewHeight);

		/* The story lines */
		GameCore.storyText = new TextFile("/story" + MapState.mapId + ".txt");

		/* The talks started when entering the map */
		// A talk or offer left open by the last game is not carried onto this map.
		state = NORMAL;
		// Some opening talks need a specific map, and two of them advance eventId (4 to 5 on map
		// 3, 11 to 12 on map 8). The talk key is read before that change, so it still uses the old
		// event number.
		switch(GameCore.eventId)
		{
        case 1:case 3:case 7:case 8:case 9:case 14:case 15:
            {
                byte talkId =(byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk");	// 对应剧情中的talk位置
                System.out.println("Init a talk when start tactic:" + talkId);
                startTalk(talkId);
            }break;
        case 4:
            if (MapState.mapId == 3)
            {
                byte talkId =(byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk") ;	// 对应剧情中的talk位置
                System.out.println("Init a talk when start tactic:" + talkId);
                GameCore.eventId = 5;
                startTalk(talkId);
            }break;
        case 11:
            if (MapState.mapId == 8)
            {
                byte talkId =(byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk") ;	// 对应剧情中的talk位置
                System.out.println("Init a talk when start tactic:" + talkId);
                GameCore.eventId = 12;
                startTalk(talkId);
            }break;
        case 12:
            if (MapState.mapId == 9)
            {
                byte talkId =(byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk") ;	// 对应剧情中的talk位置
                System.out.println("Init a talk when start tactic:" + talkId);
                startTalk(talkId);
            }break;
        case 16:
            if (MapState.mapId == 10)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 17:
            if (MapState.mapId == 14)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 18:
            if (MapState.mapId == 16)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 20:
            if (MapState.mapId == 19)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 21:
            if (MapState.mapId == 22)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 23:
            if (MapState.mapId == 27)
                startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        case 24:
            startTalk((byte) GameCore.plotData.getInt("step" + GameCore.eventId + ".talk"));
            break;
        default:
			state = NORMAL;
		}

		// These depend on the map just loaded; loadDirectionNames also needs difficultyLevel from
		// updateDifficulty.
		spawnEffects();
		loadDirectionNames();
        openTownOnArrival();

        if (goldAnim==null) goldAnim=new Animation("/gold.ani");
        Game.flush();
        // The skill table is read only once and then kept.
        if (GameCore.skillTable == null) {GameCore.skillTable = new TextFile("/skill.txt");}
        // The game is saved only for state 7 on a loaded map.
        if (Game.state==7 && MapState.mapId!=-1) GameCore.saveGame(GameCore.saveRecord);
		} // end of != 6

		Game.flush();
	}
    /**
     * Raises the trial level when moving between the trial maps 33-35.
     */
    private static void updateDifficulty()
    {
        // Acts only in Game.state 7. Entering stage 33 from 32 resets the level to the leader's
        // level; each later move between two of stages 33 to 35 adds one. A level-10 leader going
        // 32 to 33 to 34 ends at 11.
        if (Game.state==7)
        {
            if (Game.lastStage == 32 && stageId == 33)
                difficultyLevel = GameCore.party[0].level;
            int from=0, to=0;
            switch (Game.lastStage)	// 判断是否由试炼地图切换
            {
            case 33:case 34:case 35: from=1;
            }
            switch (stageId)		// 判断是否切换到试炼地图
            {
            case 33:case 34:case 35: to=1;break;
            }
            if (from!=0 && to!=0)	// 在试炼地图间切换，等级自增
                difficultyLevel++;
        }
    }
    public static void openTownOnArrival()
    {
        // Marks town slots 0 to 3 as opened for maps 1, 12, 20 and 23.
        if (MapState.mapId==1)
            GameCore.towns.set(0, 1);
        else if(MapState.mapId==12)
            GameCore.towns.set(1, 1);
        else if(MapState.mapId==20)
            GameCore.towns.set(2, 1);
        else if(MapState.mapId==23)
            GameCore.towns.set(3, 1);

    }
	public static void startPayment()
	{
		state = PAYMENT;
		// Resetting to 0 shows the offer text first; updatePaymentState also calls this to retry
		// after a failure.
		payState = 0;
		GameCore.payment = new PaymentHandler();
	}
	public static void startTalk(byte talk)
	{
		// The dialog is set up before the state changes, so the first TALK frame already has a
		// talk to paint.
		TalkDialog.startTalk(talk);
		state = TALK;
	}

	private static void loadDirectionNames()
	{
        directionNames = new String[4];
        String[] direction = {"up", "down", "left", "right"};

        for (int i = 0; i < 4; i++)
		{
            // Each map<id>.<direction> key lists target maps. With more than one target the shared
            // map0 name is used; with exactly one, that map's own name is used.
            int[] arrive = GameCore.plotData.getInts("map" + MapState.mapId + "." + direction[i]);
            if (arrive.length > 1 && arrive[0] != -1)
            {
                // 有多个目标时使用map0的名称
                directionNames[i] = GameCore.plotData.get("map0.name");
                System.out.println(i + ":" + directionNames[i]);
            }
            else if(arrive[0] != -1)
            {
                directionNames[i] = GameCore.plotData.get("map" + arrive[0] + ".name");
				switch(stageId)
				{
				case 33:
				case 34:
				case 35:
					// On trial stages the trial cave label shows the next level, so
					// difficultyLevel 3 shows Lv.4.
					if(directionNames[i].equals("试炼窟"))	directionNames[i] += "(Lv." + (difficultyLevel+1) + ")" ;
					break;
				}
                System.out.println(i + ":" + directionNames[i]);
            }
		}
	}
	private static void loadNpcs()
	{
		// Built once by counting npc0, npc1 and so on until the first missing name. The array
		// persists across maps, and each Npc holds its own mapId.
		if (npcs==null)
		{
			int count=0;
			while (GameCore.plotData.get("npc" + count + ".name") != null)	// 判断后一个存在
				count++;
			npcs = new Npc[count];
			for (int i=0; i<npcs.length;i++)
				npcs[i] = new Npc(i);	// 初始化npc
		}
		talkNpc = null;	// the bubble belongs to the map left behind
		if (talkBubbleAnim==null)	talkBubbleAnim = new Animation("talkBubble.ani");
		if (talkBubbleImage==null)	talkBubbleImage = Image2.load("talkBubble.png");
	}

	private static void spawnEffects()
	{
		/* Special effects */
		if (ScreenConfig.effectsEnabled)
		switch (MapState.mapId)
		{
		// Effects depend on map id and run only when effects are enabled; map 9 switches to
		// another effect from event 14 on.
		case 1: case 2: case 10:
			EffectManager.start(5, 260, true, true, 0,0,MapState.mapWidth*2,0, 0,0,MapState.mapWidth,MapState.mapHeight);
			break;
		case 9:
			if (GameCore.eventId<14)
				EffectManager.start(3, 200, true, true, 0,MapState.mapHeight,MapState.mapWidth,0, 0,0,MapState.mapWidth,MapState.mapHeight);
			else
				EffectManager.start(2, 150, true, false, 0,0,ScreenConfig.screenWidth * 3 / 2,0, 0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			break;
		case 11: case 14:
			EffectManager.start(2, 150, true, false, 0,0,ScreenConfig.screenWidth * 3 / 2,0,0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			break;
		case 12: case 13: case 15:
		case 19: case 20: case 21:
			EffectManager.start(1, 100, true, true, 0,0,MapState.mapWidth*2,0, 0,0,MapState.mapWidth,MapState.mapHeight);
			break;
		case 22: case 23:
			EffectManager.start(6, 75, true, false, ScreenConfig.screenWidth, 0,0,ScreenConfig.screenHeight,
					0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			break;
		}
	}

	public static void exit()
	{
		// The player is closed only when sound is on, the same condition under which loadStage
		// creates it.
		if (GameCore.soundEnabled)
		{
			// Clean BGM
			if (bgm != null)
			{
				bgm.close();
				bgm = null;
			}
			System.out.println("tacticBGM cleaned");
		}
		// Mirrors loadStage: going to state 6 keeps the map and effects loaded.
		if (Game.nextState != 6)
		{
		/* Flush everything */
		MapState.clear();

		EffectManager.clear();
		} // end of if != 6
	}

	/**
	 * Layers are painted back to front: black base, map, optional blackout, sprites, effects,
	 * quest marker, exit labels, bubble, then the overlay for the current state.
	 */
	public static void render(Graphics g)
	{
		/* 黑色衬底 */
		g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

		// The x offset centres the 16-aligned view; a 180-pixel-wide screen gives 180%16/2 = 2.
		MapState.paint(g,ScreenConfig.screenWidth%16/2,viewOffsetY);

		/* 特定剧情下用黑色覆盖地图 */
		if (GameCore.eventId==1 ||GameCore.eventId==2||
				(state==TALK && (TalkDialog.talkId==11 ||TalkDialog.talkId==22||TalkDialog.talkId==31)))
		{
			g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		}

		if (MapState.mapId!=-1)
		{
		// Drawing row by row makes lower sprites overlap higher ones. Within a row NPCs come
		// first, and the party is drawn last to first so the leader ends on top.
		for (int i=0;i<MapState.rows;i++)// i:y,纵向
		{
			for(int k=0;k<npcs.length;k++)
			{
				if (npcs[k].tileY==i)
					npcs[k].paint(g);
			}

			for (int j=GameCore.party.length-1;j>=0;j--)
			{
				if (GameCore.party[j].tileY==i)
					GameCore.party[j].drawTactic(g);
			}
		}
		} // end of != -1

		/* Draw special screen effects */
		if (ScreenConfig.effectsEnabled && MapState.mapId != 0 && MapState.mapId != -1)
			EffectManager.paint(g);

		renderQuestMarker(g);

		// 方向指示
		renderDirectionLabels(g);

		if (talkNpc != null)	// NPC头上有气泡
		{
			// The bubble sits 30 pixels above the NPC's tile centre, converted from world to
			// screen coordinates.
			talkBubbleAnim.draw(g, talkBubbleImage.image, talkNpc.tileX * 16 + 8 - MapState.viewX,
					talkNpc.tileY * 16 + 8 - MapState.viewY - 30 + viewOffsetY);
		}
		switch (state)
		{
        case NORMAL:
        GameCore.paintHud(g);
        goldAnim.paint(g, null);
        break;
        case TALK: TalkDialog.paint(g); break;
        case PAYMENT:renderPayment(g);break;
		}

	}
	private static void renderPayment(Graphics g)
	{
		switch (payState)
		{
		case 0:
			String text = "在两位美女的陪伴下夸父即将回家...事情真的这么简单吗！立即激活完整版，继续夸父之旅！而且永久有效！";
			// Box height is fontHeight times lines: chars per line is (width-32)/charWidth, plus
			// one line. At width 240 and charWidth 12 that is 17 per line, so 40 characters need 3
			// lines.
			int w = ScreenConfig.screenWidth - 32, h = ScreenConfig.fontHeight * (text.length()
					/ ((ScreenConfig.screenWidth - 32) / ScreenConfig.chineseCharWidth)+1);
			int x = ScreenConfig.screenWidth/2-w/2, y = ScreenConfig.screenHeight / 2 - h/2;
			GameCore.paintFrame(g, x-2, y-2, w+4, h+4);
			GameCore.drawText(g, text, w / ScreenConfig.chineseCharWidth, 0, x, y, 0, GameCore.INK, false,0);
			GameCore.paintSoftKeys(g);
	        GameCore.paintSoftKeyMarks(g);
			break;
		case 1:GameCore.payment.paint(g);break;
		}
	}
	private static void renderQuestMarker(Graphics g)
	{
		// questAnim and questImage are loaded only for map 0, so the marker is drawn only there.
		if (MapState.mapId==0)
			questAnim.draw(g, questImage.image, questX-MapState.viewX,questY-MapState.viewY + viewOffsetY);
	}

	/**
	 * Draws the direction arrow centered at (x,y); dir selects the arrow frame.
	 */
	public static void drawArrow(Graphics g, int x,int y, int dir)
	{
		// Draw the clip surrounding direction.
		g.setClip(x-3, y-3, 7, 7);
		if (arrowImage==null)
			arrowImage = Image2.load("/dirTri.png");
		// The arrow image is a strip of 7-pixel frames; shifting it left by dir*7 inside the 7x7
		// clip shows frame dir.
		g.drawImage(arrowImage.image, x-3-dir*7, y-3, 0);
	}
	/**
	 * Computes the direction labels near the borders and draws them.
	 */
	private static void renderDirectionLabels(Graphics g)
	{
		for (int i=0;i<4;i++)	// 输出4方向的名称，在页框边缘
		{
			if (directionNames[i] == null
					|| MapState.exitPoints == null) continue;
			int length = GameCore.font.stringWidth(directionNames[i]);

			// Exit tile centre in world pixels.
			int x = MapState.exitPoints[i][0]*16+16/2;
			int y = MapState.exitPoints[i][1]*16+16/2;

			boolean visible = true;
			// Trial stages always show labels; other stages hide a label while its exit lies
			// inside the view.
			switch (stageId)
			{
			case 33:case 34:case 35:
				break;
			default:// 出口在可视范围内时不显示方向指示
				if (x>MapState.viewX && x<MapState.viewX+MapState.visibleWidth && y> MapState.viewY && y< MapState.viewY +MapState.visibleHeight)
					visible = false;
			}

			if (visible)
			{
				int tag = Graphics.HCENTER;
				int pointer = 0;
				// Clamps the arrow to the view edge, and the pointer frame follows the side used.
				// The right test includes half the label width so the text still fits.
				if (x < MapState.viewX+3)
				{
					x = MapState.viewX+3;// left
					tag = Graphics.LEFT;
					pointer = 2;
				}
				else if (x > MapState.viewX + MapState.visibleWidth - 4 - length/2)		// Right:
				{
					x = MapState.viewX + MapState.visibleWidth - 4;
					tag = Graphics.RIGHT;
					pointer = 3;
				}
				// A vertical clamp overrides the horizontal pointer, so a corner gets an up or
				// down arrow. Without one the text is anchored at its bottom.
				if (y < MapState.viewY + 3)		// TOP:
				{
					y = MapState.viewY + 3 ;
					tag |= Graphics.TOP;
					pointer = 0;
				}
				else if (y > MapState.viewY + MapState.visibleHeight - 4)
				{
					y = MapState.viewY + MapState.visibleHeight - 4;
					tag |= Graphics.BOTTOM;
					pointer = 1;
				}
				else
					tag |= Graphics.BOTTOM;

				{
					drawArrow(g, x-MapState.viewX, y-MapState.viewY + viewOffsetY, pointer);
					// Moves the text past the arrow: 4 pixels vertically, or its full 7-pixel
					// width sideways.
					switch (pointer)
					{
					case 0: y += 3+1; break;
					case 1: y -= 3+1; break;
					case 2: x += 7; break;
					case 3: x -= 7; break;
					}
				}
			GameCore.drawText(g, directionNames[i], 99, tag, x-MapState.viewX, y-MapState.viewY + viewOffsetY, 0, 0xffffff, true, 0);

			}
		}
	}

	/*
	 * Update and input resolution
	 */
	public static void update()
	{
        // Step tracking reads the leader's tile before MapState.update runs, and effects update
        // last.
        updateGold();
        trackPlayerMove();

        MapState.update();
		updateNpcs();
		if (MapState.mapId==0)
		{
			questAnim.update();
			// Any other action is reset to 0, so the marker repeats its first action.
			if (questAnim.action!=0)	questAnim.setAction(0);
		}

		for (int i=0;i<GameCore.party.length;i++)
			GameCore.party[i].update();
		switch (state)
		{
		case TALK: TalkDialog.update();
			break;
		}
		if (ScreenConfig.effectsEnabled && MapState.mapId != 0 && MapState.mapId != -1)
			EffectManager.update();
	}

    public static void updateGold()
    {
        goldAnim.update();
        if (goldAnim.action!=0)
            goldAnim.play(0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }
	/**
	 * Counts the player's steps on maps with monsters and starts a fight at the threshold.
	 */
	private static void trackPlayerMove()
	{
    	// Counts steps only while MapState.readyTicks is positive and the current map has
    	// monsters.
    	if (
    			MapState.readyTicks>0
    	    	&& MapState.monsterData[MapState.mapId][0]>0 // 判断是否存在怪物
                )
    	{
        // A step is any change of the leader's tile since the last recorded one.
        if (GameCore.party[0].tileX!=lastX
                || GameCore.party[0].tileY!=lastY)
        {
            stepCounter++;
            // 记住旧步
            lastX = GameCore.party[0].tileX;
            lastY = GameCore.party[0].tileY;
        }
        // Fires only when the count exactly equals the threshold; the count then restarts from 0.
        if (stepCounter == stepThreshold && !Game.pending())	// an exit taken this tick goes first
        {
            stepCounter = 0;
            Game.openScene(7, MapState.mapId, 5, -1,
                    GameCore.party[0].tileX, GameCore.party[0].tileY);
        }
    	}
        // Copied every tick, even on maps without monsters.
        GameCore.readyTicks = MapState.readyTicks;
	}
	private static void updateNpcs()
	{
		// Picks the nearest talkable NPC on this map whose distance from the leader is under 32
		// pixels, the starting bound.
		int current = 32;
		int nodeId = -1;
		for (int i=0;i<npcs.length; i++)
		{
			if (npcs[i]==null
					|| npcs[i].mapId!=MapState.mapId
					|| (MapState.mapId==9 && GameCore.eventId>=14)	// hidden, as Npc.paint does
					|| !npcs[i].talkable)
				continue;
			// 只计算同一地图中可对话的npc与玩家的距离
			npcs[i].distance = GameCore.distance(npcs[i].tileX*16+8,npcs[i].tileY*16+8,
                    GameCore.party[0].worldX, GameCore.party[0].worldY);
			if (npcs[i].distance < current)
			{
				current = npcs[i].distance;
				nodeId = i;
			}
		}
		if (talkBubbleAnim != null)
			talkBubbleAnim.update();
		// A new target restarts the bubble at action 0. The same target with action -1 moves it to
		// 1. With no target, action 1 becomes 2, and action -1 drops the NPC.
		if (nodeId>-1)
		{
			// compare with before
			boolean differentNpc = false;

			if (talkNpc==null)
				differentNpc = true;

            if (talkNpc != null
                    && talkNpc != npcs[nodeId])
                differentNpc = true;


			// 飞速切换时有判断到其他Npc的可能
			if (differentNpc)
			{
				talkNpc = npcs[nodeId];
				talkBubbleAnim.setAction(0);
			}
			else if (talkBubbleAnim.action==-1)
				talkBubbleAnim.setAction(1);
		}
		else if (talkNpc!=null)
		{
			if (talkBubbleAnim.action==1)
				talkBubbleAnim.setAction(2);
			else if (talkBubbleAnim.action==-1)
				talkNpc = null;
		}

		/* Updating about npcs */
		for (int i=0;i<npcs.length; i++)
		{
			// Every NPC updates, including those on other maps.
			npcs[i].update();
		}
	}
	public static void updateState()
	{
		switch (state)
		{
        case NORMAL: handleInput();
	        // Key 2 also starts an NPC talk in handleInput before this call.
	        if (GameCore.input.isPressed(2))
	        	System.gc();break;
        case TALK: TalkDialog.handleInput(); break;
        case PAYMENT:updatePaymentState();break;
		}
	}
	private static void updatePaymentState()
	{
		switch (payState)
		{
        case 0:
    		// In the offer screen key 0 starts the purchase and key 1 leaves through scene 7.
    		if (GameCore.input.isPressed(0))
     		{
     			GameCore.payment.start();
                payState = 1;
                System.out.println("INFO: statePay = " + payState);
            }
    		else if (GameCore.input.isPressed(1))
			{
				// Exit immediately:
				Game.openScene(7, MapState.mapId, 2, -1);
			}
            break;
        case 1:
        	if (GameCore.input.isPressed(0)
        		|| GameCore.input.isPressed(1))
        	{
        		// Result 2 records and saves the purchase and returns to walking; result 3
        		// restarts from the offer screen. The handler still updates on every tick.
        		if (GameCore.payment.result == 2)
        		{
            		// Change to regular state.
        			GameCore.purchased = true;
        			GameCore.saveShopData();
            		state = NORMAL;
        			GameCore.payment.reset();
        		}
        		else if(GameCore.payment.result == 3)
        			startPayment();	// 失败重试

				System.out.println("BUYING: statePay = "+payState);
        	}
        	GameCore.payment.update();break;
		}
	}
	public static void updateUnit()
	{
		// The leader moves only in NORMAL, so walking pauses during talks and payment.
		switch (state)
		{
        case NORMAL:
			updateAction();
			break;
		}
	}
	private static void handleInput()
	{
		((HeroUnit) GameCore.party[0]).handleInput();

		// Keys 0 and 1 open scene 7 with modes 6 and 10, both passing the leader's tile.
		if (GameCore.input.isPressed(0))
			Game.openScene(7, MapState.mapId, 6, -1,
					GameCore.party[0].tileX, GameCore.party[0].tileY);
        else if (GameCore.input.isPressed(2))	// 与附近的npc对话
   		{
   			if (talkNpc!=null)
   			{
   				// The talk comes from npc<id>.talk<eventId>, falling back to talk0 when that is
   				// -1.
   				int talkId = GameCore.plotData.getInt("npc" + talkNpc.npcId + ".talk" +GameCore.eventId);
   				if (talkId==-1)	// 没有对应当前剧情的对话时使用talk0
   				{
   					int[] values=GameCore.plotData.getInts("npc" + talkNpc.npcId + ".talk0");
   					// A two-value talk0 is [talk, event] and plays only during that event; a
   					// single value always plays.
   					if (values.length>1)
   					{
   						if (GameCore.eventId==values[1])
   						{
   							boolean talkable=true;
   							// Each of these two NPCs gives this talk once; a flag is set on the
   							// first try and blocks later ones.
   							if (talkNpc.name.endsWith("白嫂"))
   							{	if (GameCore.baiSaoTalked)
   								talkable=false;
   								GameCore.baiSaoTalked=true;}
   							else if(talkNpc.name.endsWith("贺老"))
   							{	talkable=!GameCore.heLaoTalked;
   								GameCore.heLaoTalked=true;}
   							if (talkable)
   								talkId=values[0];
   						}
   					}
   					else
   						talkId=values[0];
				}
   				if (talkId!=-1)
   					startTalk((byte)talkId);
   			}
        }
        else if (GameCore.input.isPressed(1))
        {
        	Game.openScene(7, MapState.mapId, 10, -1,
					GameCore.party[0].tileX, GameCore.party[0].tileY);
        }

    }
	private static void updateAction()
	{
		((HeroUnit) GameCore.party[0]).updateAction();
	}
}
