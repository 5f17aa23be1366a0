import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements CommandListener {

	private GameMIDlet midlet;
	Font font;// 字体
	
	/**
	 * Default size also used for the back buffer. Changing it moves every rectangle derived from
	 * it below.
	 */
	static int screenWidth = 176;// 屏幕宽度

	static int screenHeight = 208;// 屏幕高度

	static boolean active = true;

	final int maxCount = 10;
	int selectedIndex = 0;
		
	StageMap engine = null;
	GameState state = null;
	
	static int chapter = 0;

	static Image[] spriteImages = null;// 图片数组
	static Image backBuffer = null;
	Graphics backGraphics = null;// 后缓存画笔
	
	Image bgImage2=null;
	
	Image[] iconImages=null;
	Image bossImage=null;
	
	int[][] positions = {{ 120, 35 },{ 85, 75 },{ 120, 115 }};

	String[] titles = { "感谢使用！" };
	/**
	 * 31 entries. The trailing markers such as 7 and 9 are indices into this array.
	 */
	String[] imageFileNames = {
	        "Sorcery01.png",
			"Sorcery02.png",
			"Sorcery03.png",
			"Boss-bg.png",
			"Sword01.png",
			"Sword02.png",
			"Sword03.png",
			"play01.png", //7

			"yy1.png",
			
			 "MA-h02.png",//9 
	  		 "MA-h01.png",
		     "MA-a01.png.png",
		     "MA-f01.png",
		     "MA-s01.png",
		     "MB-001.png.png",
		     "MA-d01.png",
		     "MA-s02.png",
		     "MB-a10.png.png",
		     "MA-f02.png",
		     "Bo01.png",
		     "Bo02.png",
		     "Bo03.png",
		     "play04.png",
		     
		     "play02.png",
		     "play03.png",
		     "MA-f03.png",
		     "Sorcery04.png",
		     "Sorcery05.png",
		     "temp01.png",

			 "Atk01.png",
			 "ENEMY-atk.png"
			
			};

	String[] creditLines = {
			"大会开始后首先我们",// 0
			"会纪录下各支勇者队",// 1
			"伍的名字和成员，然",// 2
			"后在未来的5年里，",// 3
			"大家可以去各地的工",// 4
			"会完成当地民众的委",// 5
			"托，根据大家完成任",// 6
			"务的难度我们会做相",// 7
			"应的声望纪录。并从",// 8
			"中选择10只最强的", // 9
			"勇者队伍来完成屠",// 10
			"龙的任务。这些最强",// 11
			"的勇者将得到王国飞",// 12
			"龙骑士团的全力援助",// 13
			"，同时还可获得丰富",// 14
			"的酬金，亦可加入王",// 15
			"国的飞龙骑士团。", 
			"", 
			"导航键和数字键2、4",
			"、6、8控制人物及菜",
			"单的上下左右，中键",
			"和数字键5和左软键",
			"确认，右软键取消返",
			"回。",
			"", 
			"版本:V1.0", 
			"发行商：",
			"示例软件科技",
			"有限公司",
			"客服电话：",
			"8000000000",
			"email：",
			"support@publisher.example",
	};
	int creditScroll = 0;
	String[] buttonLabels = { "新的旅程", "继续冒险", "游戏设置", "产品详介", "结束游戏" };
 
	int[][] mapData = null;
	int[][] dirOffsets = {{3, 2},{-3, 2},{3, -2},{3, 2}};
	boolean canScrollUp = false;
	boolean canScrollDown = false;
	/**
	 * Eleven points, numbered 0–10 like doorScenes below. Keep both arrays the same length.
	 */
	int[][] doorPoints = {
			{ 116, 128 },  // 0
			{ 142, 140 },  // 1
			{ 165, 113 },  // 2
			{ 161, 174 },  // 3
			{ 22, 126 },   // 4
			{ 22, 181 },  // 5
			{ 83, 187 },   // 6
			{ 86, 117 },  // 7
			{ 138, 74 },//8
			{ 48, 100 },//9
			{ 86, 48 }//10
	};
	/**
	 * Same 0–10 numbering and count as doorPoints.
	 */
	int[] doorScenes = { 
			0,// 0
			1,// 1
			3,// 2
			5,// 3
			7,// 4
			10,// 5
			18,// 6
			23, // 7
			24, // 8
			25, // 9
			26 // 10
			};
	
	/**
	 * Static, so its values carry over between instances. The constructor sets indices 0 and 7 to
	 * 1.
	 */
	static int[] counters = new int[11];
	int scrollX = 0;
	int scrollY = 0;
	boolean hoverFlag = false;
	
	int[][] cursorFrames = {{99, 10, 13, 10}, {112, 10, 12, 11}};
	int[] cursorPos = new int[2];
	int[][] effectPos = new int[20][2];
	int[] counters2 = new int[5];
	int cursorFocus = 0;
	int[] hintLines = null;
	String[] confirmLabels = { "确定", "返回" };
	String[] questLabels={"狩猎任务","难度","任务目标：","任务奖励："};
	String[] menuItems = { "队伍", "道具", "帮助", "系统" };
	String[] popupItems = {"位置","人物","取消"};
	String changeHint ="变更人物的位置。将候补角色加入出击整容";
	String[] actionLabels = { "技能", "装备", "职业", "说明", "取消" };
	String[] rowLabels = {"武器","装饰","护具","装饰"};
	String[] attributeLabels={"属性名称","威力","对象"};
	String[] commandLabels = { "装备", "移除", "取消" };
	String[] detailLabels = { "装备", "丢弃", "详细", "取消" };
	String[] discardMenu = { "装备", "丢弃", "取消" };
	String[] partyNames = {"武器","护具","装饰","道具"};
	String[] gemLabels = {"锻造宝石","选择宝石","镶嵌武器","镶嵌护具"};
	String[] labels = {"AT+","DF+","MA+","HP+","特技："};
	String effectLabel="作用：";
	String[] goldLabels = {"威力：","行动：","范围："};
	String[] detailHeaders = {"名称：","镶嵌：","AT+","DF+","MA+","HP+","特技："};
	int[] costTable = {0,2,1,2}; 
	int difficulty = 1;

	String[] commandNames = { "转职", "返回" }; 
	String[] mainMenu = { "地图", "任务", "图鉴", "取消" };
	
	String[] choiceList = null;
	String[] bottomLabels = { "开", "关" };
	String[] choices = { "是", "否" };
	String[] loadingLabels = { "保存成功", "保存失败" };
	/**
	 * The trailing numbers are array indices. Inserting or removing an entry shifts every later
	 * one.
	 */
	String[] messages = { 
			"加载中",//0
			"道具：", //1 
			"请选择使用的对象",//2
			"不能使用",//3 
			"----",//4 
			"无",//5 
			"攻击+",//6
			"价格：", //7
			"价格：----",//8
			"没有可贩卖的武器",//9
			"是否购买",//10
			"不能购买",//11
			"是否贩卖",//12
			"不能交易",//13
			"不能交易或者金钱不够",//14
			"X", //15
			"级别:", //16
			"1/1", //17
			"0/0", //18
			"0/1", //19
			"职业：", //20 
			"必要级别:", //21 
			"HP=", //22
			"AP=", //23
			"AT=", //24
			"MA=", //25
			"DF", //26
			"+", //27 
			"魔法、技能：", //28 
			"%", //29 
			"个", //30 
			"音乐：",//31
			"没有怪物资料", //32
			"拥有技能：",//33
			"获得道具：", //34
			"获得了: ",//35
			"战斗胜利",//36
			"经验值:",//37
			"战利品:",//38
			"战斗失败",//39
			"大陆勇者排名",//40
			"声望",//41
			"游戏企划", //42
			"张三" ,//43
			"游戏策划", //44
			"美术设计", //45
			"程序设计", //46
			"音乐效果", //47
			"李四", //48
			"游戏测试",//49
			"2008出品",//50
			" ",//51
			"不能购买或者金钱不够",//52
			"不能交易",//53
			"是否购买",//54
			"是否贩卖",//55
			"?",//56
			"没有足够的材料合成",//57
			"是否合成",//58
			"武器不能镶嵌宝石",//59
			"护具不能镶嵌宝石",//60
			"是否镶嵌"//61
	};
	byte errorFlag=0;
	int loadingTimer = 0;
	String hintText = null;
	int statusKind = 0;

	boolean actionDone = true;// 动作完成
	Random random = new Random();

	int cursor;
	
	static Vector buffs;
	static Vector effects;
	int frameCount=0;
	Image cardImage2=null;
	Image badgeImage=null;
	int anim1=0;
	int anim2=0;
	int battleTurn=0;
	int damageShown=0;

	int introPhase = 0;
	Image ornamentImage=null;
	int[][] tileMap = null;
	int[] tileIndices = null;
	int fadeDelay=0;
	int fadeAlpha=0;
	int frameCounter=0;
	int cameraY=0;
	int animFrame=0;
	int menuCursor=0;
	int gameSpeed=1;
	int battleState=0;
	int cursorY=0;
	int hintVariant=0;

	int[][] attackOffsets={
			{-13,-34},
			{10,-18},
			{-13,-4},
			{-33,-18}
			};	
	/**
	 * Java evaluates instance initializers in textual order, so positions must stay declared above
	 * this. With 176x208 the rows are {8,141}, {23,141}, {40,147}, {40,151} and {116,176}, since
	 * 208-(7*3+2)-9 = 176.
	 */
	int[][] buttonRects={
			{8,screenHeight-59-8},
			{23,screenHeight-59-8},
			{40,screenHeight-59+6-8},
			{40,screenHeight-59+10-8},
			{screenWidth-60,screenHeight-(7*positions.length+2)-9}
			};
	int[][][] iconRects={
			{{0,0,9,9},{9,0,12,7},{21,0,7,12}},
			{{29,12,7,7},{37,12,7,7},{45,12,7,7}},
			{{1,12,9,9},{10,12,10,9},{20,12,8,9}},
			{{28,0,9,9},{37,0,9,9},{46,0,9,9}}
			};

	int[][] battleSlots = null;

	int[] alive = null;

	boolean inBattle = false;

	int battleCursor = 0;

	int bossHp = 0;

	int[][] offsets = {
	{ 50, 90 }, 
	{ 70, 110 }, 
	{ 50, 130 }, 
	};

	boolean allDrawn = false;


	int helperIndex = 0;
	int dialogIndex = 0;
	boolean buttonHeld = false;
	int animFrame2 = 0;
	/**
	 * Uses the static width, so it is 22 at 176 pixels.
	 */
	int resultIndex = screenWidth / 8;

	int lastKey = -1;

	int charIndex = 0;

	int keyRepeat = 0;
	int column = 0; 

	int battleResult = 0;

	int circleRadiusY=0;
	
	public RecordStore recordStore = null; // 游戏存储实例
	/**
	 * Four named slots.
	 */
	String[] recordNames = {"data1", "data2", "data3", "data4" };
	long[] recordTimes = null;

	boolean finished = false;

	int[] enemyHp = new int[30];
	int[] endTimes = new int[30];

	boolean animating = true;
	int actorSide=0;

	int activeChar=0;
	int animStep2=0;
	int flashCount=0;
	
	final int hudTop=53;
	final int hudBottom=45;
	int actionCount2=0;

	Image[] dialogImages=null;
	short[][] partData={	
			{0, 0, 10, 9, 22} ,
			{0, 167, 10, 9, 22} ,
			{0, 0, 36, 176, 9} ,
			{0, 0, 0, 176, 10} ,
			{1, 10, 8, 5, 5} ,
			{1, 31, 8, 5, 5} ,
			{0, 157, 20, 4, 9},
			{0, 98, 31, 33, 4},
			{0, 157, 14, 5, 21},
			{0, 162, 10, 5, 25},
			{0, 153, 20, 4, 9},
			{1, 37, 8, 5, 5},
			{1, 16, 8, 5, 5},
			{0, 152, 14, 5, 21},
			{0, 94, 10, 5, 25},
			};
	short[][][] animFrames={
			{{0, -83, 63, 1, 83, 63, 1, 83, 84, 0, -83, 84,
                2, 1,
                99, 3,
                0, 47
                
                }},

            {{0, -83, 63, 1, 83, 63, 1, 83, 84, 0, -83, 84,
                2, 1,
                99, 10,
                30, 34, 11, 
                29, 41, 7,
                -23, 27, 7,
                10, 27, 7,
                10, 42, 7,
                -23, 42, 12,
                29, 27, 13,
                -42, 33, 7,
                -61, 42, 14,
                -80, 31, 3,
                0, 47
                
                
                }},
                  {{0, -83, 63, 1, 83, 63, 1, 83, 84, 0, -83, 84,
                2, 1,
                99, 4,
                -29, 27, 5,
                -29, 41, 6,
                -29, 34, 7,
                -10, 27, 7,
                23, 27, 7,
                23, 42, 7,
                -10, 42, 8,
                42, 33, 7,
                61, 42, 9,
                79, 31, 3,
                0, 47
                
                
                }},
			};
                
	

	String[][] dialogLines=null;

	int eventCount=0;
	int lineBase=0;
    int choiceIndex=0;
    boolean needsRedraw=false;

	/**
	 * 47 entries, indices 0–46. Every value must stay within byte range (at most 127); the largest
	 * here is 62.
	 */
	final byte[] chapterCounts={
			8, //0
			1, //1
			6, //2

			25, //3
			10, //4
			2, //5

			57, //6
			1, //7
			35, //8

			8, //9
			27, //10
			1, //11

			35, //12
			15, //13
			3, //14

			22, //15
			1, //16
			62, //17

			7,	//18
			10, //19
			7, //20

			8, //21 
			11, //22
			22, //23

			5, //24
			7, //25
			1, //26

			4, //27
			4, //28
			4, //29

			45, //30
			13, //31
			4, //32

			5, //33 
			3, //34
			5, //35

			4, //36
			7, //37
			1, //38

			19, //39
			14, //40
			22, //41

			11, //42
			1, //43
			5, //44

			1, //45
			5	//46

	};
	byte[] entryFlags=null;
	byte chapterIndex = 0;
    
	/**
	 * Builds a fresh back buffer on every construction. backBuffer is static, so a second
	 * GameScreen replaces the image that earlier instances drew into.
	 */
	public GameScreen(GameMIDlet midlet) {
		backBuffer = Image.createImage(screenWidth, screenHeight);

		backGraphics = backBuffer.getGraphics();
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// getGraphics() hands out a Graphics with the default font, so the small system font is
		// set here once, on the graphics object every later draw uses.
		backGraphics.setFont(font);

		engine = new StageMap();

		// The static vectors and sprite array are created only when still null. They are shared by
		// all instances and survive a new GameScreen.
		if (buffs == null) {
			buffs = new  Vector();
		}
		if (effects == null) {
			effects = new  Vector();
		}
		// Overrides the static default of 0 for every new screen.
		chapter=23;
		// counters has 11 entries, so length-4 is index 7.
		counters[0] = 1;counters[counters.length-4] = 1;

		if (spriteImages == null) {
			// 31 slots, one for each name in imageFileNames (indices 0–30). Keep the two sizes
			// equal when adding images.
			spriteImages = new Image[31];
		}
		loadRecord(0);
		GameState.init();

		this.setState((byte)'N');
	}

	/**
	 * Left empty, so hiding the canvas changes no game state.
	 */
	public void hideNotify() {
	}
    
}
