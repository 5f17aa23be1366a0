import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import javax.microedition.media.Manager;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Full-screen Nokia canvas that also receives commands. Static fields are shared by every instance
 * and keep their values when a new screen is built.
 */
public class GameScreen extends FullCanvas implements CommandListener {

	/**
	 * Each code is the ASCII value of its character, stored as a byte.
	 */
	public static final byte CODE_c = (byte) 'c';
	public static final byte CODE_d = (byte) 'd';
	public static final byte CODE_e = (byte) 'e';
	public static final byte CODE_f = (byte) 'f';
	public static final byte CODE_g = (byte) 'g';
	public static final byte CODE_h = (byte) 'h';
	public static final byte CODE_j = (byte) 'j';
	public static final byte CODE_k = (byte) 'k';
	public static final byte CODE_l = (byte) 'l';
	public static final byte CODE_m = (byte) 'm';
	public static final byte CODE_n = (byte) 'n';
	public static final byte CODE_o = (byte) 'o';
	public static final byte CODE_v = (byte) 'v';
	public static final byte CODE_p = (byte) 'p';
	public static final byte CODE_q = (byte) 'q';
	public static final byte CODE_r = (byte) 'r';
	public static final byte CODE_s = (byte) 's';
	/**
	 * These continue past 'z', which is 122, as plain numbers from 123 to 127.
	 */
	public static final byte CODE_123 = (byte) 123;
	public static final byte CODE_124 = (byte) 124;
	public static final byte CODE_y = (byte) 'y';
	public static final byte CODE_z = (byte) 'z';
	public static final byte CODE_P = (byte) 'P';
	public static final byte CODE_N = (byte) 'N';
	public static final byte CODE_M = (byte) 'M';
	public static final byte CODE_t = (byte) 't';
	public static final byte CODE_u = (byte) 'u';
	public static final byte CODE_w = (byte) 'w';
	public static final byte CODE_x = (byte) 'x';
	public static final byte CODE_125 = (byte) 125;
	public static final byte CODE_126 = (byte) 126;
	/**
	 * 127 is the largest value a signed byte holds. A code of 128 or more would wrap to a negative
	 * number.
	 */
	public static final byte CODE_127 = (byte) 127;
	public static final byte CODE_b = (byte) 'b';
	public static final byte CODE_a = (byte) 'a';
	public static final byte CODE_96 = (byte) 96;
	public static final byte CODE_95 = (byte) 95;
	public static final byte CODE_94 = (byte) 94;
	public static final byte CODE_93 = (byte) 93;
	public static final byte CODE_92 = (byte) 92;
	/**
	 * Named after its value: '[' is 91.
	 */
	public static final byte CODE_91 = (byte) '[';
	public static final byte CODE_Z = (byte) 'Z';
	public static final byte CODE_Y = (byte) 'Y';
	public static final byte CODE_X = (byte) 'X';
	public static final byte CODE_W = (byte) 'W';
	public static final byte CODE_V = (byte) 'V';
	public static final byte CODE_U = (byte) 'U';
	public static final byte CODE_T = (byte) 'T';
	public static final byte CODE_S = (byte) 'S';
	public static final byte CODE_R = (byte) 'R';
	public static final byte CODE_Q = (byte) 'Q';
	public static final byte CODE_O = (byte) 'O';
	public byte drawMode = 0;
	static byte worldMapReached = 0;
	byte buildingVisitStep = 0;
	byte generalStorePromptOpen = 0;
	int generalStoreSellMode = 0;
	int weaponShopSellMode = 0;
	int forgeMode = 0;
	int menuDepth = 0;
	byte pendingKey = 0;

	byte weaponShopPromptOpen = 0;
	/**
	 * Byte counters such as this one hold -128 to 127. Adding past 127 wraps to -128.
	 */
	byte pressCount = 0;
	/**
	 * Starts at -1, unlike the other phase fields, which start at 0.
	 */
	byte forgeStep = -1;

	byte skillPopupOpen = 0;
	byte detailMode = 0;
	byte detailsOpen = 0;
	byte volumeLevel = 0;
	byte imagePhase = 0;
	/**
     * paint starts in the tile sweep of state 100, which chains through 121, 122, 114, 115, 123
     * and 124 to the title menu in 102.
     */
	// Current game state machine value
	public static byte gameState = 100;
	public static byte spacing = 10;
	public static byte pendingScreen = 0;
	boolean screenExitRequested = false;
	/**
	 * Negative arrow, fire and soft-key codes follow the Nokia full-canvas key codes. All of them
	 * fit in a byte.
	 */
	public static final byte KEY_UP_ARROW = -1;
	public static final byte KEY_DOWN_ARROW = -2;
	public static final byte KEY_LEFT_ARROW = -3;
	public static final byte KEY_RIGHT_ARROW = -4;
	public static final byte KEY_FIRE = -5;
	/**
	 * Number keys use the ASCII code of their digit: '1' is 49 and '9' is 57.
	 */
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_SOFTKEY1 = -6;
	public static final byte KEY_SOFTKEY2 = -7;
	private static int frameDelay;
	public static int scoreBase;
	public static int waitTicks;
	public static int nextStage;
	public static int clickCount;
	public static int comboCount;
	public static int tickCounter;
	public static byte pageIndex;
	public static byte partyCount;
	public static byte slotCount = 1;
	public static byte bossPhase;
	public static byte heroIndex = 0;
	public static int selectedRow;
	int originX = 0;
	int slotIndex = 0;
	int pendingCost = 0;
	int hudOffset = 0;
	int goldChange = 0;
	boolean canSelect = false;
	int weaponGridScroll = 0;
	int forgeCursorRow = 0;
	int forgeTargetKind = 0;
	int forgeConfirmChoice = 0;
	/**
     * Filled when a source item is picked on screen 84: [0] is its stage id and [1] its index in
     * inventory.
     */
	int[] pendingIds = new int[2];
	int introTimer = 0;
	int dialogTimer = 0;
	int slideTick = 0;
	byte animStep = 0;
	byte blinkTick = 0;
	private GameMIDlet midlet;
	int townBuildingIndex = 0;
	/**
	 * Kept as a long because milliseconds overflow an int after 2^31 ms, about 24.8 days.
	 */
	public static long elapsedMillis = 0;
	/**
	 * A long for the same reason as elapsedMillis.
	 */
	private long gameStartTime = 0;
	Image logoImage = null;
	Image bannerImage = null;
	Image enemyImage = null;
	// UI sprite sheet: panel frames and box borders
	/**
	 * Static, so the loaded image outlives any one screen instance.
	 */
	static Image uiSprites = null;
	Image shadowImage = null;
	Image digitSprites = null;
	Image jobPortraitSprites = null;
	// Icon sprite sheet, used for the stage name box background
	Image iconImage = null;
	// Portrait sheet (Portrait01.png): 36x42 portraits, five per row
	Image characterPortraitImage = null;
	Image portraitImage = null;
	Image enemyImage2 = null;
	Image backgroundImage2 = null;
	Image frameImage = null;
	Image ironImage = null;
	Image heroSpriteSheet = null;

	static Image tileImage = null;
	static Image cursorImage2 = null;

	Image fontImage = null;

	/**
	 * Holds each of 0 to 3 exactly once, in a fixed order that differs from the natural one.
	 */
	byte[] slotOrder = { 1, 3, 2, 0 };

	static byte lastDir = 0;

	static byte bufferMode = 0;
	public static byte chapterFlag = 0;

	int cameraLag = 0;
	static int groundY = 0;
	static int gridSize = 10;

	static int maxHp = 100;
	static int minScale = 0;
	static int hitCount = 0;
	int[] pathBuffer = { 0, 0, 0, 0 };
	int trailCount = 0;
	static int columnCount = 2;
	int turnFlag = 0;
	// 字体
	// Font used for measuring text height
	Font font;
	// 屏幕宽度
	/**
	 * Screen size in pixels, fixed at 176 by 208 rather than read from the canvas. The back buffer,
	 * every layout in paint, the cursor bounds on screens 98 and 127 and the particle ranges of the
	 * battle effects are derived from these two values, so worked numbers in comments assume 176 by
	 * 208.
	 */
	static int screenWidth = 176;
	// 屏幕高度
	// Screen height in pixels
	static int screenHeight = 208;
	boolean saveNeeded = false;
	boolean doneFlag = false;
	static boolean muted = false;

	static int bannerTimer = 0;
	static int bannerIndex = 0;
	static boolean vibrate = true;
	static boolean showFps = true;
	static boolean musicEnabled = true;
	static boolean debugMode = false;
	static boolean paintNeeded = false;
	static boolean gameOver = false;
	static boolean buttonLatch = false;
	static int lastPoint = 0;
	static boolean soundOn = true;
	boolean flipX = false;
	boolean flipY = false;
	boolean moveAllowed = false;
	boolean attackFlag = false;
	boolean tutorialAccepted = false;

	static boolean musicOn = true;
	static boolean hasSave = false;
	static boolean mapExitQueued = false;
	static boolean choiceConfirmed = false;
	boolean showHelp = false;
	int barOffset = 0;
	int scrollTarget = 0;
	int scrollSpeed = 0;
	static int animTicks;
	static int loadTicks;
	static int elapsedTicks;
	boolean visible = true;
	int textOffset;
	/**
	 * Nine entries rising by 1000 from 6000, valid at indexes 0 to 8. For example, index 3 gives
	 * 9000.
	 */
	int[] expTable = { 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000 };
	int fadeStep = 0;
	int introDelay = 0;
	final int frameLimit = 0;
	int frameIndex;
	GameState stateMachine;
	static int sceneIndex;

	String messageText;
	String subtitleText;
	Image tileSheet;
	int levelCount;
	int[] doorFlags;
	static byte saveSlot = 0;

	/**
	 * Holds 27 names, so valid indexes run from 0 to 26. Indexes 18 and 19 hold the same string,
	 * so looking an index up by its name is ambiguous.
	 */
	static String[] placeNames = {
			"湖畔草原", "沉睡森林", "大地洞窟", "死亡沙漠", "炎之洞窟", "忘却海滨", "忘却海滨2F",
			"雪之谷", "冰霜洞库", "冰雪之崖", "大矿洞1F", "大矿洞2F", "大矿洞3F", "大矿洞4F",
			"大地龙穴", "风之龙穴", "冰之洞库", "火焰洞窟", "异界之门", "异界之门",
			"次元之缝1F", "次元之缝2F", "次元之缝3F", "狩猎者村", "风之乡", "雪之乡", "修米罗"
	};
	/**
     * One flag per world-map node, parallel to doorScenes and nodePositions. Only nodes holding 1
     * are drawn and can be hovered in state 127. Static, so the flags carry over between
     * instances; the constructor sets nodes 0 and 7 to 1.
     */
	static int[] nodeUnlocked = new int[11];
	/**
	 * Four rows of six values, shared statically by all instances.
	 */
	static int[][] statTable = new int[4][6];
	static byte[][] palette = null;

	int cursorIndex;
	int[] rowHeights;
	String[] tipLines;
	String[] chapterNames;
	int helpPage;
	static boolean hasTutorial = false;
	static boolean blinkingAfterBattle = false;
	boolean exitPending;
	static int selectedSlot = 0;
	int retryCount;
	static Tracker newInventoryItem = null;

	/**
	 * These vectors are null until assigned, so calls made before setup would fail.
	 */
	static Vector entities;
	/**
     * Level entries for the list on screen. itemKind is the kind, itemId the id, inventoryIndex the
     * inventory index, and stackCount the count copied when the entry was built. The back key of a list screen
     * sets this to null when it leaves.
     */
	static Vector listEntries;
	static Vector seenCreatures;
	static int nextRow = 0;
	static int currentSecond = 0;
	int comboCount2;
	int barWidth;
	static int stageCount = 1;
	static int gameStep = 1;
	static int battleIndex = 0;
	int maxScroll;
	static Level newListEntry = null;
	static byte lastCommand = 0;
	int waveTimer;
	static int speedLevel = 1;
	/**
	 * One player shared by all instances. It stays null until it is assigned.
	 */
	private static Player bgmPlayer = null;
	/**
	 * Starts at -1, so it differs from any non-negative track number on the first comparison.
	 */
	private static int currentTrack = -1;
	int lineCount;
	int flashDelay;
	int timerValue;
	final byte sceneFlags[] = null;
	byte dataBytes[];
	byte dataFlag;
	static byte musicMode = 0;
	static int tileSize = 8;

	static boolean noEscapeWarningShown = false;

	final int maxCount = 10;
	int selectedIndex = 0;
		
	StageMap engine = null;
	GameState state = null;
	
	// used to store current level.
	static int placeIndex = 0;

	static Image[] spriteImages = null;// 图片数组
	/**
     * Off-screen image drawn through backGraphics. It is static and shared by every instance, while
     * backGraphics belongs to each instance. Several states render tiles into it first and then
     * blit it whole at 0,0, so it must be at least screen size.
     */
	static Image backBuffer = null;
	Graphics backGraphics = null;// 后缓存画笔
	
	Image introCreatureImage=null;
	
	Image[] battleEnemyImages=null;
	Image prologueFollowerImage=null;
	
	int[][] enemySlotPositions = {{ 120, 35 },{ 85, 75 },{ 120, 115 }};

	String[] exitMessageLines = { "感谢使用！" };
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
 
	int[][] menuSpritePositions = null;
	int[][] dirOffsets = {{3, 2},{-3, 2},{3, -2},{3, 2}};
	boolean menuRotatingLeft = false;
	boolean canScrollDown = false;
	// x, y of each door.
	/**
	 * Eleven points, numbered 0–10 like doorScenes below. Keep both arrays the same length.
	 */
	int[][] nodePositions = {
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
	 * Same 0–10 numbering and count as nodePositions.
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
	int pointerX = 0;
	int pointerY = 0;
	boolean hoverFlag = false;
	
	int[][] cursorFrames = {{99, 10, 13, 10}, {112, 10, 12, 11}};
	int[] cursorPos = new int[2];
	int[][] followerTrail = new int[20][2];
	int[] offeredQuestTargets = new int[5];
	int listScrollTop = 0;
	int[] openQuestRows = null;
	String[] confirmLabels = { "确定", "返回" };
	String[] questLabels={"狩猎任务","难度","任务目标：","任务奖励："};
	String[] menuItems = { "队伍", "道具", "帮助", "系统" };
	String[] popupItems = {"位置","人物","取消"};
	String changeHint ="变更人物的位置。将候补角色加入出击整容";
	String[] actionLabels = { "技能", "装备", "职业", "说明", "取消" };
	String[] equipSlotLabels = {"武器","装饰","护具","装饰"};
	String[] attributeLabels={"属性名称","威力","对象"};
	String[] commandLabels = { "装备", "移除", "取消" };
	String[] gearPopupLabels = { "装备", "丢弃", "详细", "取消" };
	String[] discardMenu = { "装备", "丢弃", "取消" };
	String[] itemCategoryNames = {"武器","护具","装饰","道具"};
	String[] gemLabels = {"锻造宝石","选择宝石","镶嵌武器","镶嵌护具"};
	String[] statBonusLabels = {"AT+","DF+","MA+","HP+","特技："};
	String effectLabel="作用：";
	String[] skillInfoLabels = {"威力：","行动：","范围："};
	String[] detailHeaders = {"名称：","镶嵌：","AT+","DF+","MA+","HP+","特技："};
	int[] slotCategories = {0,2,1,2}; 
	int difficulty = 1;

	String[] commandNames = { "转职", "返回" }; 
	String[] helpMenuItems = { "地图", "任务", "图鉴", "取消" };
	
	String[] systemMenuItems = null;
	String[] onOffLabels = { "开", "关" };
	String[] choices = { "是", "否" };
	String[] saveResultLabels = { "保存成功", "保存失败" };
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
	int saveMessageTimer = 0;
	int statusKind = 0;

	Random random = new Random();
	
	int defeatDialogFrame=0;
	Image farewellEnemySheet=null;
	Image badgeImage=null;
	int cutsceneFrame=0;
	int farewellFrame=0;
	int groupWalkOffset=0;
	int playerExitOffset=0;
	Image bestiaryCreatureImage=null;
	int[][] tileMap = null;
	int[] tileIndices = null;
	int sceneStepDelay=0;
	int sceneStep=0;
	int frameCounter=0;
	int cameraY=0;
	int animFrame=0;
	int menuCursor=0;
	// Battle sub-state
	int battleState=0;
	/**
     * After damage, this holds the phase to enter once the damage popup ends: 1 resumes charging,
     * 6 goes to victory. 0 means no popup is pending and the effect is still running.
     */
	int phaseAfterDamage=0;
	int hintVariant=0;

	int[][] commandRingOffsets={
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
	int[][] helpPointerPositions={
			{8,screenHeight-59-8},
			{23,screenHeight-59-8},
			{40,screenHeight-59+6-8},
			{40,screenHeight-59+10-8},
			{screenWidth-60,screenHeight-(7*enemySlotPositions.length+2)-9}
			};
	int[][][] iconRects={
			{{0,0,9,9},{9,0,12,7},{21,0,7,12}},
			{{29,12,7,7},{37,12,7,7},{45,12,7,7}},
			{{1,12,9,9},{10,12,10,9},{20,12,8,9}},
			{{28,0,9,9},{37,0,9,9},{46,0,9,9}}
			};

	/**
     * One row per enemy. Columns: [0] row of GameState.monsterStats; [1] value passed to addItem(6, …)
     * and tested for scripted events; [2] current HP; [3] charge stat; [4] attack; [5] defense
     * percent; [6] to [8] first drop type, id and chance; [9] to [11] second drop type, id and
     * chance; [12] normal skill; [14] special skill, or negative for none; [15] its percent
     * chance; [16] reward. The last column is 0 while the enemy is shown and -1 once it is
     * defeated.
     */
	int[][] battleSlots = null;

	/**
     * Negative once the enemy is defeated. A living entry is used as an index into battleEnemyImages and
     * enemySlotPositions, so it holds the enemy's own index.
     */
	int[] alive = null;

	/**
     * Reward summed from defeated enemies' column 16. It is added to GameState.expGained on victory and
     * shown in the results box.
     */
	int battleRewardTotal = 0;

	/**
     * Damage from the last hit, shown in the popup and cleared when the popup ends.
     */
	int lastHitDamage = 0;

	int[][] memberPositions = {
	{ 50, 90 }, 
	{ 70, 110 }, 
	{ 50, 130 }, 
	};

	boolean narrationScrolling = false;


	int wrapScrollTicks = 0;
	// Fade-in animation counter
	int fadeInCounter = 0;
	// Width of each black column drawn by the wipe transition
	/**
	 * Uses the static width, so it is 22 at 176 pixels.
	 */
	int wipeStripWidth = screenWidth / 8;

	// Wipe direction: -1 = not decided, 0 = opening, 1 = closing
	int wipeDirection = -1;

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

	/**
   * effectX is indexed up to 29 by the particle effects 7 and 11 and up to 14 elsewhere, so it
   * needs at least 30 entries.
   */
	int[] effectX = new int[30];
	/**
   * effectY is indexed in parallel with effectX and needs the same length of at least 30.
   */
	int[] effectY = new int[30];

	boolean animating = true;
	int actorSide=0;

	int effectTimer=0;
	int effectAnimStep=0;
	int flashCount=0;
	
	final int hudTop=53;
	final int hudBottom=45;
	int partShiftX=0;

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
	short[][][] dialogPanelLayouts={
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

	int dialogTicks=0;
	int lineBase=0;
    int choiceIndex=0;
    boolean dialogChoiceOpen=false;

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
	byte[] linePortraitIds=null;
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
		if (inventory == null) {
			inventory = new  Vector();
		}
		if (seenCreatures == null) {
			seenCreatures = new  Vector();
		}
		// Overrides the static default of 0 for every new screen.
		placeIndex=23;
		// nodeUnlocked has 11 entries, so length-4 is index 7.
		nodeUnlocked[0] = 1;nodeUnlocked[nodeUnlocked.length-4] = 1;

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
    /**
     * These are gameState codes, but paint switches on the raw byte values, so the names are not
     * used by the switch. Keep any change here in step with the case labels.
     */
    public static final byte STATE_LEVEL_SELECT = 107;
    public static final byte STATE_SHOP = 109;
    public static final byte STATE_RESULT = 92;
    public static final byte STATE_MAP = 86;
    byte introPhase = -1;
    /**
     * Target of setState when a quit wipe finishes in states 102 and 127.
     */
    public static byte nextState = 96;
    public static int introFrame = 0;
    public static int buildingOptionCursor = 0;
    public static int cursorBlink = 0;
    public static int questCursor = 0;
    public static int offerBaseRow = 0;
    public static byte menuTab = 0;
    public static byte skillListRow = 0;
    public static byte weaponGridCell = 0;
    public static byte listCursor = 0;
    public static byte bestiaryScroll = 0;
    public static int rosterCursor = 0;
    public static int itemCategory = 0;
    public static int mainMenuCursor = 0;
    public static int bestiaryRow = 0;
    public static int monsterIndex = 0;
    int categoryTab = 0;
    int promptChoice = 0;
    public static long lastTick = 0L;
    private long currentTime = 0L;
    Image hudImage = null;
    static boolean encounterTriggered = false;
    int placeNameFrames = 0;
    static Image[] itemIconSheets = null;
    /**
     * One row per place from 23 to 26, always reached through placeIndex - 23. As used on screens
     * 97 and 98: [0] is non-zero while a request is open, [1] selects which kinds count when
     * handing in (below 2 means kind 6, otherwise 3 or 4), [2] is the wanted id, [3] the wanted
     * count and [4] the coin reward. A row is listed in state 97 only when column 0 is 1; columns
     * 1 and 5 index the name and status tables.
     */
    static int[][] townQuests = new int[4][6];
    // True while the wipe transition is in progress
    /**
     * Shared handshake for screen wipes. Callers set it true, call drawWipe, and go on only when
     * it reads false again after the call.
     */
    static boolean wipeActive = false;
    static int sceneLayer = 0;
    static Vector storedItems;
    int loadProgress;
    /**
     * Track number passed to playMusic every frame. Several states overwrite it before the call.
     */
    static int musicTrack = 1;
    // 当前触发的剧情事件编号
    static byte storyEvent = 0;
    //用来锁住story事件
    /**
     * While true, the quit transitions in 93 and 127 and the hotspot popups in 98 are held back.
     */
    static boolean storyEventActive = false;

    /**
     * Called once per repaint. Input is read first, then the pause wipe and the music are handled,
     * and only then is the current state drawn. Each state's drawing and counter stepping happens
     * here, not in a separate update loop.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        // Whole seconds of GameState.timeMillis; 12345 ms gives 12.
        currentSecond = GameState.timeMillis / 1000;
        // Input is handled before drawing so that this frame already shows the effect of the keys
        // read.
        updateInput();
        // Every paint both raises wipeActive and calls drawWipe, and returns at once while wipeActive is
        // still set. So nothing below runs until drawWipe has cleared the flag, which is how a
        // finished wipe is detected.
        if (encounterTriggered && (gameState == 103 || introPhase == 3)) {
            wipeActive = true;
            drawWipe(g);
            if (wipeActive) {
                return;
            }
            // nextInt can be negative, so % 2 yields -1, 0 or 1. Only even values pick track 1;
            // every odd value, positive or negative, picks 3.
            if (random.nextInt() % 2 == 0) {
                musicTrack = 1;
            } else {
                musicTrack = 3;
            }
            // The paused-map path always leads into the battle screen (126), with the track chosen
            // just above.
            setState((byte) 126);
        } else {
            // Outside those two contexts the pause flag is dropped, so a request made elsewhere
            // does not carry over into the map.
            encounterTriggered = false;
        }
        // On the map the track follows the place and overrides any earlier choice. Places 0-6
        // play 5, 7-12 play 6, and later ones play 7; placeIndex 9, for example, plays 6.
        if (gameState == 103) {
            if (placeIndex <= 6) {
                musicTrack = 5;
            } else if (placeIndex <= 12) {
                musicTrack = 6;
            } else {
                musicTrack = 7;
            }
        }
        // playMusic runs on every frame with the current musicTrack. States 98 and 126 set
        // musicTrack and call it again inside their own cases.
        playMusic(musicTrack);
        switch (gameState) {
            case 77:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Splash screens hold for 3000 ms, measured from lastTick, then release the logo.
                // The chain is 78 to 77 to 81, and 80 goes to 100.
                currentTime = System.currentTimeMillis();
                g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 0);
                if (currentTime - lastTick >= 3000L) {
                    // The image is released before the switch. A state that draws logoImage next
                    // needs it assigned again before its first frame, since drawImage rejects a
                    // null image.
                    logoImage = null;
                    setState((byte) 81);
                }
                break;
            case 78:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 0);
                if (currentTime - lastTick >= 3000L) {
                    logoImage = null;
                    // Goes back to the splash of state 77, which draws logoImage again.
                    setState((byte) 77);
                }
                break;
            case 79:
                // The message stays up for 20 frames. The counter is reset so the next visit also
                // gets the full 20.
                if (saveMessageTimer < 20) {
                    drawBorderedBox(g, screenWidth / 2 - 60, screenHeight / 2 - 10, 120, 20, 4539467, 0);
                    g.setColor(15709440);
                    g.drawString(saveResultLabels[errorFlag], screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, 16 | 1);
                    saveMessageTimer++;
                    break;
                }
                saveMessageTimer = 0;
                // gameState is written directly rather than through setState, so nothing setState
                // does on a change happens here.
                gameState = 104;
                break;
            case 80:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 0);
                if (currentTime - lastTick >= 3000L) {
                    logoImage = null;
                    frameCounter = 0;
                    cameraY = 0;
                    setState((byte) 100);
                }
                break;
            case 81: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(15709440);
                g.drawString(messages[0], 10, screenHeight / 2 - 20, 0);
                g.setColor(5456099);
                g.fillRect(10, screenHeight / 2 + 10, screenWidth - 20, 4);
                g.setColor(2023220);
                // Bar width scales with files done; 5 of 20 on a 176-wide screen gives 5 * 156 /
                // 20 = 39 px.
                g.fillRect(10, screenHeight / 2 + 10, loadProgress * (screenWidth - 20) / imageFileNames.length, 4);
                // Completion is tested before loading, so the bar is drawn full for one frame
                // before leaving. imageFileNames is nulled afterwards and must be set again before
                // this state is entered again.
                if (loadProgress >= imageFileNames.length) {
                    logoImage = null;
                    setState((byte) 100);
                    imageFileNames = null;
                    break;
                }
                // Load one image per frame so the progress bar advances
                int index = loadProgress;
                // Slots that already hold an image are kept, and index 13 is never loaded here.
                // Either way the counter still advances, so each file index gets exactly one
                // frame.
                if (index < imageFileNames.length && spriteImages[index] == null && index != 13) {
                    spriteImages[index] = loadImage(imageFileNames[index]);
                }
                loadProgress++;
                break;
            }
            case 82:
                drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                drawPagedText(g, GameData.storyText, 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                break;
            case 84:
                g.setColor(731227);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawButton(g, 0, 0, 74, 20, 0);
                g.setColor(16777215);
                if (forgeMode == 0) {
                    g.drawString(gemLabels[0], 37, 4, 16 | 1);
                } else if (forgeMode == 1) {
                    if (forgeStep < 2) {
                        // The header label depends on phase and tab. In phase 0 or 1 the index is
                        // forgeStep + 1 + forgeTargetKind, and in later phases 2 + forgeTargetKind; phase 0
                        // with forgeTargetKind 1 shows label 2.
                        g.drawString(gemLabels[forgeStep + 1 + forgeTargetKind], 37, 4, 16 | 1);
                    } else {
                        g.drawString(gemLabels[2 + forgeTargetKind], 37, 4, 16 | 1);
                    }
                }
                g.setColor(0);
                g.drawLine(3, 20, screenWidth - 3, 20);
                g.drawLine(2, 21, 2, screenHeight - 34);
                g.drawLine(screenWidth - 3, 21, screenWidth - 3, screenHeight - 34);
                g.drawLine(0, screenHeight - 34, screenWidth, screenHeight - 34);
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                g.setColor(7667456);
                g.drawLine(2, 19, screenWidth - 2, 19);
                g.drawLine(1, 20, 1, screenHeight - 34);
                g.drawLine(screenWidth - 2, 20, screenWidth - 2, screenHeight - 34);
                g.drawLine(0, screenHeight - 33, screenWidth, screenHeight - 33);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.setColor(3504896);
                g.drawLine(1, 18, screenWidth - 1, 18);
                g.drawLine(0, 19, 0, screenHeight - 34);
                g.drawLine(screenWidth - 1, 19, screenWidth - 1, screenHeight - 34);
                g.drawLine(0, screenHeight - 32, screenWidth, screenHeight - 32);
                g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
                g.setColor(930435);
                // Row backgrounds fill the area between header and footer; (208 - 22 - 34) / 19
                // gives 8 rows. This matches the cap of 8 visible entries below.
                for (int i = 0; i < (screenHeight - 22 - 34) / 19; i++) {
                    g.fillRoundRect(4, 22 + i * 19, screenWidth - 8, 18, 6, 6);
                }
                if (forgeMode == 0 || forgeStep == 0) {
                    int i1;
                    // At most 8 entries are listed, starting at listScrollTop. listScrollTop plus the
                    // visible count must not pass listEntries.size(), or elementAt throws.
                    if (listEntries.size() > 8) {
                        i1 = 8;
                    } else {
                        i1 = listEntries.size();
                    }
                    for (int i2 = 0 + listScrollTop; i2 < i1 + listScrollTop; i2++) {
                        int itemId = ((Level) listEntries.elementAt(i2)).getItemId();
                        drawImageRegion(g, 21, 23 + (i2 - listScrollTop) * 19,
                                itemIconSheets[GameData.spriteRects[GameData.itemData[itemId][1]][0]],
                                GameData.spriteRects[GameData.itemData[itemId][1]][1],
                                GameData.spriteRects[GameData.itemData[itemId][1]][2],
                                GameData.spriteRects[GameData.itemData[itemId][1]][3],
                                GameData.spriteRects[GameData.itemData[itemId][1]][4]);
                        g.setColor(16777215);
                        g.drawString(GameData.itemTable[GameData.itemData[itemId][2]][0], screenWidth / 4, 24 + (i2 - listScrollTop) * 19, 0);
                        g.setColor(15709440);
                        // The number in the right column is the last entry of the item's data row,
                        // whatever that row's length is.
                        g.drawString(String.valueOf(GameData.itemData[itemId][GameData.itemData[itemId].length - 1]), screenWidth / 4 * 3,
                                24 + (i2 - listScrollTop) * 19, 0);
                    }
                } else if (forgeMode == 1) {
                    int i1;
                    if (listEntries.size() > 8) {
                        i1 = 8;
                    } else {
                        i1 = listEntries.size();
                    }
                    for (int i2 = 0 + listScrollTop; i2 < i1 + listScrollTop; i2++) {
                        int itemId = ((Level) listEntries.elementAt(i2)).getItemId();
                        if (forgeTargetKind == 0) {
                            drawImageRegion(g, 21, 23 + (i2 - listScrollTop) * 19,
                                    itemIconSheets[GameData.spriteRects[GameData.weaponClasses[itemId]][0]],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][1],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][2],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][3],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][4]);
                            g.setColor(16777215);
                            g.drawString(GameData.weaponNames[GameData.weaponStats[itemId][2]], screenWidth / 4, 24 + (i2 - listScrollTop) * 19, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][GameData.weaponStats[itemId].length - 1]), screenWidth / 4 * 3,
                                    24 + (i2 - listScrollTop) * 19, 0);
                        } else {
                            drawImageRegion(g, 21, 23 + (i2 - listScrollTop) * 19,
                                    itemIconSheets[GameData.spriteRects[GameData.armorStats[itemId][1]][0]],
                                    GameData.spriteRects[GameData.armorStats[itemId][1]][1],
                                    GameData.spriteRects[GameData.armorStats[itemId][1]][2],
                                    GameData.spriteRects[GameData.armorStats[itemId][1]][3],
                                    GameData.spriteRects[GameData.armorStats[itemId][1]][4]);
                            g.setColor(16777215);
                            g.drawString(GameData.armorNames[GameData.armorStats[itemId][2]], screenWidth / 4, 24 + (i2 - listScrollTop) * 19, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][GameData.armorStats[itemId].length - 1]), screenWidth / 4 * 3,
                                    24 + (i2 - listScrollTop) * 19, 0);
                        }
                    }
                }
                if (listEntries.size() > 0 && forgeStep == 0) {
                    drawImageRegion(g, 7, 26 + forgeCursorRow * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId();
                    g.setColor(0);
                    g.drawString(statBonusLabels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(statBonusLabels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                    g.setColor(16777215);
                    g.drawString(String.valueOf(GameData.itemData[itemId][4]), 13 + font.stringWidth(statBonusLabels[0]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(String.valueOf(GameData.itemData[itemId][5]), screenWidth / 3 + 6 + font.stringWidth(statBonusLabels[1]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(String.valueOf(GameData.itemData[itemId][7]), screenWidth / 3 * 2 + 6 + font.stringWidth(statBonusLabels[3]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    // A negative skill column shows the fallback message 5 instead of a skill
                    // name. Column 0 is treated as a real skill here.
                    if (GameData.itemData[itemId][9] >= 0) {
                        g.drawString(GameData.magicSkillNames[GameData.itemData[itemId][9]], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                    } else {
                        g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                    }
                }
                if (listEntries.size() > 0 && forgeStep == 1) {
                    int itemId = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId();
                    if (forgeMode == 1) {
                        g.setColor(0);
                        g.drawString(statBonusLabels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(statBonusLabels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                        g.setColor(16777215);
                        if (forgeTargetKind == 0) {
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][5]), 13 + font.stringWidth(statBonusLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][6]), screenWidth / 3 + 6 + font.stringWidth(statBonusLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][8]), screenWidth / 3 * 2 + 6 + font.stringWidth(statBonusLabels[3]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.weaponStats[itemId][10] >= 0) {
                                g.drawString(GameData.magicSkillNames[GameData.weaponStats[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                            } else {
                                g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            }
                        } else {
                            g.drawString(String.valueOf(GameData.armorStats[itemId][5]), 13 + font.stringWidth(statBonusLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][6]), screenWidth / 3 + 6 + font.stringWidth(statBonusLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][8]), screenWidth / 3 * 2 + 6 + font.stringWidth(statBonusLabels[3]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.armorStats[itemId][10] >= 0) {
                                g.drawString(GameData.magicSkillNames[GameData.armorStats[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                            } else {
                                g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            }
                        }
                        drawImageRegion(g, 7, 26 + forgeCursorRow * 19, uiSprites, 62, 24, 12, 7);
                    } else if (forgeMode == 0) {
                        // Each row of the grid is compared with a pair in GameData.craftRecipes: entry 2i
                        // names the required item and entry 2i+1 the count needed. The grid and
                        // the trigger row must have matching lengths.
                        int[][] progress = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getIngredientStock();
                        drawBorderedBox(g, screenWidth / 2 - 60, 50, 120, progress.length * (font.getHeight() + 4) + 12, 0, 0);
                        for (int i = 0; i < progress.length; i++) {
                            // Rows still short of the required count are drawn in the dimmer
                            // color.
                            if (progress[i][1] < GameData.craftRecipes[itemId][i * 2 + 1]) {
                                g.setColor(7889249);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(GameData.itemTable[GameData.craftRecipes[itemId][i * 2]][0], screenWidth / 2 - 44,
                                    56 + (font.getHeight() + 4) * i, 0);
                            g.drawString(GameData.craftRecipes[itemId][i * 2 + 1] + "/" + progress[i][1], screenWidth / 2 + 44,
                                    56 + (font.getHeight() + 4) * i, 16 | 8);
                        }
                        String text;
                        // canSelect is written while drawing, so the value the input code sees is
                        // the one from the last frame drawn.
                        if (((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getRecipeReady() == 0) {
                            text = messages[57];
                            canSelect = false;
                        } else {
                            text = messages[58] + GameData.itemTable[itemId][0];
                            canSelect = true;
                        }
                        g.setColor(16777215);
                        g.drawString(text, 7, screenHeight - 2 * font.getHeight() - 2, 0);
                        if (!canSelect) {
                            g.setColor(15709440);
                            g.drawString(GameData.itemTable[itemId][0], 17, screenHeight - font.getHeight() - 2, 0);
                        }
                        if (canSelect) {
                            for (int i = 0; i < choices.length; i++) {
                                if (i == forgeConfirmChoice) {
                                    g.setColor(15709440);
                                } else {
                                    g.setColor(16777215);
                                }
                                // The two choices sit at w/4 and 3w/4, which is 44 and 132 on a
                                // 176 screen. The cursor sprite is drawn 14 px to the left of the
                                // chosen one.
                                g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, screenHeight - font.getHeight() - 4, 0);
                            }
                            drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * forgeConfirmChoice - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                        }
                    }
                }
                if (listEntries.size() > 0 && forgeStep == 2) {
                    int itemId = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId();
                    String text;
                    // A zero in column 4 of the weapon or accessory row blocks the choice with its
                    // own message. Any other value allows it and names the item in pendingIds[0].
                    if (forgeTargetKind == 0 && GameData.weaponStats[itemId][4] == 0) {
                        text = messages[59];
                        canSelect = false;
                    } else if (forgeTargetKind == 1 && GameData.armorStats[itemId][4] == 0) {
                        text = messages[60];
                        canSelect = false;
                    } else {
                        canSelect = true;
                        text = messages[61] + GameData.itemTable[pendingIds[0]][0];
                    }
                    g.setColor(16777215);
                    g.drawString(text, 7, screenHeight - 2 * font.getHeight() - 6, 0);
                    if (canSelect) {
                        for (int i = 0; i < choices.length; i++) {
                            if (i == forgeConfirmChoice) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, screenHeight - font.getHeight() - 4, 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * forgeConfirmChoice - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                    }
                }
                // The scrollbar appears only when the list holds more than the 8 visible rows.
                if (listEntries.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, forgeCursorRow + listScrollTop, listEntries.size());
                }
                break;
            case 85: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, screenWidth / 2 + 20, 2, screenWidth / 2 - 20, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 26, 5, digitSprites, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 7, 0);
                g.setColor(15709440);
                int size = listEntries.size();
                // The grid shows up to 9 cells, 3 by 3, starting at weaponGridScroll.
                if (listEntries.size() > 9) {
                    size = 9;
                }
                for (int slot = weaponGridScroll; slot < size + weaponGridScroll; slot++) {
                    int itemId = ((Level) listEntries.elementAt(slot)).getItemId();
                    // A cell's x is w/4 * (column + 1) and its y is h/5 * (row + 1). Offset 4 is
                    // column 1, row 1, drawn at 88, 82.
                    drawImageRegion(g, screenWidth / 4 * ((slot - weaponGridScroll) % 3 + 1) - badgeImage.getWidth() / 4,
                            screenHeight / 5 * ((slot - weaponGridScroll) / 3 + 1) - badgeImage.getHeight() + 16, badgeImage, 0, 0, badgeImage.getWidth() / 2,
                            badgeImage.getHeight());
                    drawImageRegion(g, screenWidth / 4 * ((slot - weaponGridScroll) % 3 + 1) - GameData.spriteRects[GameData.weaponStats[itemId][1]][3] / 2,
                            screenHeight / 5 * ((slot - weaponGridScroll) / 3 + 1) - GameData.spriteRects[GameData.weaponStats[itemId][1]][4] + 6,
                            itemIconSheets[GameData.spriteRects[GameData.weaponStats[itemId][1]][0]], GameData.spriteRects[GameData.weaponStats[itemId][1]][1],
                            GameData.spriteRects[GameData.weaponStats[itemId][1]][2], GameData.spriteRects[GameData.weaponStats[itemId][1]][3],
                            GameData.spriteRects[GameData.weaponStats[itemId][1]][4]);
                }
                drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                if (listEntries.size() > 0) {
                    int itemId = ((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getItemId();
                    // weaponGridCell is the cursor within the visible 3 by 3 grid, and weaponGridCell +
                    // weaponGridScroll is its list index. The pointer alternates between two frames on
                    // animFrame.
                    drawImageRegion(g, screenWidth / 4 * (weaponGridCell % 3 + 1) - badgeImage.getWidth() / 4 + 5,
                            screenHeight / 5 * (weaponGridCell / 3 + 1) - GameData.spriteRects[GameData.weaponStats[itemId][1]][4]
                                    - cursorFrames[animFrame % 2][3] + 10, uiSprites,
                            cursorFrames[animFrame % 2][0], cursorFrames[animFrame % 2][1], cursorFrames[animFrame % 2][2], cursorFrames[animFrame % 2][3]);
                    g.setColor(15709440);
                    g.drawString(GameData.weaponNames[itemId], 14, screenHeight - 52, 0);
                    g.setColor(16777215);
                    g.drawString(messages[6] + GameData.weaponStats[itemId][5], 14, screenHeight - 46 + font.getHeight(), 0);
                    if (GameData.weaponStats[itemId][9] > 0) {
                        g.drawString(messages[7] + GameData.weaponStats[itemId][9], screenWidth / 2, screenHeight - 46 + font.getHeight(), 0);
                    } else {
                        g.drawString(messages[8], screenWidth / 2, screenHeight - 42 + font.getHeight(), 0);
                    }
                } else {
                    g.setColor(15709440);
                    g.drawString(messages[9], screenWidth / 2, screenHeight / 2 - font.getHeight(), 16 | 1);
                }
                if (weaponShopPromptOpen == 1) {
                    int itemId = ((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getItemId();
                    drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2) * 2 + 16, 1973789);
                    String text;
                    // With weaponShopSellMode 0 the price in column 9 must not exceed gold. Otherwise the
                    // item only needs a positive column 9.
                    if (weaponShopSellMode == 0) {
                        if (GameData.weaponStats[itemId][9] <= GameState.gold) {
                            text = messages[10] + GameData.weaponNames[itemId];
                            // goldChange is updated only when the choice is allowed. After a
                            // refusal it keeps the previous value.
                            goldChange = GameData.weaponStats[itemId][9];
                            canSelect = true;
                        } else {
                            text = messages[11] + GameData.weaponNames[itemId];
                            canSelect = false;
                        }
                    } else if (GameData.weaponStats[itemId][9] > 0) {
                        text = messages[12] + GameData.weaponNames[itemId];
                        goldChange = GameData.weaponStats[itemId][9];
                        canSelect = true;
                    } else {
                        text = GameData.weaponNames[itemId] + messages[13];
                        canSelect = false;
                    }
                    g.setColor(16777215);
                    if (weaponShopSellMode == 0 && !canSelect) {
                        g.drawString(text, 5, 10, 0);
                        g.setColor(15709440);
                        g.drawString(messages[14], 16, 14 + font.getHeight(), 0);
                    } else {
                        g.drawString(text, 7, 10, 0);
                    }
                    if (canSelect) {
                        for (int i = 0; i < choices.length; i++) {
                            if (i == skillListRow) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, 14 + font.getHeight(), 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * skillListRow - 14, 16 + font.getHeight(), uiSprites, 62, 24, 12, 7);
                    }
                }
                break;
            }
            case 86: {
                drawBackground(g);
                drawHighlightBox(g, screenWidth / 2 + 25, 2, screenWidth / 2 - 25, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 31, 5, digitSprites, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 47, 7, 0);
                g.setColor(16777215);
                g.drawString(itemCategoryNames[categoryTab], 37, 4, 16 | 1);
                int i1;
                if (listEntries.size() > 8) {
                    i1 = 8;
                } else {
                    i1 = listEntries.size();
                }
                String text = null;
                for (int i2 = 0 + listScrollTop; i2 < i1 + listScrollTop; i2++) {
                    int itemId = ((Level) listEntries.elementAt(i2)).getItemId();
                    drawItemLabel(g, ((Level) listEntries.elementAt(i2)).getItemKind(), itemId, 21, 23 + (i2 - listScrollTop) * 19, screenWidth / 4,
                            24 + (i2 - listScrollTop) * 19);
                    switch (((Level) listEntries.elementAt(i2)).getItemKind()) {
                        case 1:
                            if (GameData.armorStats[itemId][9] > 0) {
                                g.setColor(15709440);
                                // The shown price is the column divided by generalStoreSellMode * 3 + 1. At
                                // 0 it is unchanged, and at 1 a price of 100 shows as 25, which
                                // matches the quarter taken as pendingCost below.
                                g.drawString(String.valueOf(GameData.armorStats[itemId][9] / (generalStoreSellMode * 3 + 1)), screenWidth / 4 * 3,
                                        24 + (i2 - listScrollTop) * 19, 0);
                                break;
                            }
                            g.setColor(16777215);
                            g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - listScrollTop) * 19, 0);
                            break;
                        case 2:
                            if (GameData.accessoryData[itemId][9] > 0) {
                                g.setColor(15709440);
                                g.drawString(String.valueOf(GameData.accessoryData[itemId][9] / (generalStoreSellMode * 3 + 1)), screenWidth / 4 * 3,
                                        24 + (i2 - listScrollTop) * 19, 0);
                                break;
                            }
                            g.setColor(16777215);
                            g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - listScrollTop) * 19, 0);
                            break;
                        case 3:
                        case 4:
                            // Item rows shorter than 6 keep the price in column 3; longer rows
                            // keep it in column 8.
                            if (GameData.itemData[itemId].length < 6) {
                                if (GameData.itemData[itemId][3] > 0) {
                                    g.setColor(15709440);
                                    g.drawString(String.valueOf(GameData.itemData[itemId][3] / (generalStoreSellMode * 3 + 1)), screenWidth / 4 * 3,
                                            24 + (i2 - listScrollTop) * 19, 0);
                                    break;
                                }
                                g.setColor(16777215);
                                g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - listScrollTop) * 19, 0);
                                break;
                            }
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.itemData[itemId][8] / (generalStoreSellMode * 3 + 1)), screenWidth / 4 * 3,
                                    24 + (i2 - listScrollTop) * 19, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (listEntries.size() > 0 && generalStorePromptOpen == 0) {
                    drawImageRegion(g, 7, 26 + storeListCursor * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemId();
                    switch (((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemKind()) {
                        case 1:
                            g.setColor(0);
                            g.drawString(statBonusLabels[1], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][6]), 13 + font.stringWidth(statBonusLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(statBonusLabels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(statBonusLabels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.armorStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.armorStats[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.drawString(statBonusLabels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][5]), 13 + font.stringWidth(statBonusLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(statBonusLabels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(statBonusLabels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryData[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryData[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 3:
                        case 4:
                            g.setColor(0);
                            g.drawString(effectLabel, 7, screenHeight - font.getHeight() - 16, 0);
                            g.setColor(15709440);
                            g.drawString(GameData.itemTable[GameData.itemData[itemId][2]][1], 13 + font.stringWidth(effectLabel),
                                    screenHeight - font.getHeight() - 16, 0);
                            break;
                        default:
                            break;
                    }
                } else if (generalStorePromptOpen == 1) {
                    int itemId = ((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemId();
                    switch (((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemKind()) {
                        case 1:
                            text = GameData.armorNames[GameData.armorStats[itemId][2]];
                            if (GameData.armorStats[itemId][9] > 0) {
                                // With generalStoreSellMode 0 the item needs a positive price no greater
                                // than gold. With generalStoreSellMode 1 any positive price is accepted at
                                // a quarter of its value.
                                if (generalStoreSellMode == 0 && GameData.armorStats[itemId][9] <= GameState.gold) {
                                    canSelect = true;
                                    pendingCost = GameData.armorStats[itemId][9];
                                    break;
                                }
                                if (generalStoreSellMode == 1) {
                                    canSelect = true;
                                    pendingCost = GameData.armorStats[itemId][9] / 4;
                                    break;
                                }
                                canSelect = false;
                                break;
                            }
                            canSelect = false;
                            break;
                        case 2:
                            text = GameData.accessoryNames[GameData.accessoryData[itemId][2]];
                            if (GameData.accessoryData[itemId][9] > 0) {
                                if (generalStoreSellMode == 0 && GameData.accessoryData[itemId][9] <= GameState.gold) {
                                    canSelect = true;
                                    pendingCost = GameData.accessoryData[itemId][9];
                                    break;
                                }
                                if (generalStoreSellMode == 1) {
                                    canSelect = true;
                                    pendingCost = GameData.accessoryData[itemId][9] / 4;
                                    break;
                                }
                                canSelect = false;
                                break;
                            }
                            canSelect = false;
                            break;
                        case 3:
                        case 4:
                            text = GameData.itemTable[GameData.itemData[itemId][2]][0];
                            if (GameData.itemData[itemId].length < 6) {
                                if (GameData.itemData[itemId][3] > 0) {
                                    if (generalStoreSellMode == 0 && GameData.itemData[itemId][3] <= GameState.gold) {
                                        canSelect = true;
                                        pendingCost = GameData.itemData[itemId][3];
                                        break;
                                    }
                                    if (generalStoreSellMode == 1) {
                                        canSelect = true;
                                        pendingCost = GameData.itemData[itemId][3] / 4;
                                        break;
                                    }
                                    canSelect = false;
                                    break;
                                }
                                canSelect = false;
                                break;
                            }
                            // Long item rows skip the positive-price test. With generalStoreSellMode 1 they
                            // are always selectable, at column 8 / 4.
                            if (generalStoreSellMode == 0 && GameData.itemData[itemId][8] <= GameState.gold) {
                                canSelect = true;
                                pendingCost = GameData.itemData[itemId][8];
                                break;
                            }
                            if (generalStoreSellMode == 1) {
                                canSelect = true;
                                pendingCost = GameData.itemData[itemId][8] / 4;
                                break;
                            }
                            canSelect = false;
                            break;
                        default:
                            break;
                    }
                    String s1 = null;
                    // s1 is set only on refusal and is drawn only then. On acceptance s is wrapped
                    // in the prefix and suffix messages instead.
                    if (!canSelect) {
                        if (generalStoreSellMode == 0) {
                            s1 = messages[52];
                        } else {
                            s1 = messages[53];
                        }
                    } else if (generalStoreSellMode == 0) {
                        text = messages[54] + text + messages[56];
                    } else {
                        text = messages[55] + text + messages[56];
                    }
                    g.setColor(16777215);
                    g.drawString(text, 7, screenHeight - 2 * font.getHeight() - 2, 0);
                    if (!canSelect) {
                        g.drawString(s1, 17, screenHeight - font.getHeight() - 3, 0);
                    } else if (canSelect) {
                        for (int i2 = 0; i2 < choices.length; i2++) {
                            if (i2 == promptChoice) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i2], screenWidth / 4 + screenWidth / 4 * 2 * i2, screenHeight - font.getHeight() - 4, 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * promptChoice - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                    }
                }
                if (listEntries.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, storeListCursor + listScrollTop, listEntries.size());
                }
                break;
            }
            // Cutscene driven by cutsceneFrame alone: tiles go into the back buffer, and the sprite moves
            // down 10 px per frame.
            case 87:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 2, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                drawMirroredVertical(g, screenWidth / 2, cutsceneFrame * 10, StageMap.playerSprite, StageMap.playerSprite.getWidth() / 3, 0,
                        StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                // Frames 8 to 14 show the dialogue panel. From frame 15 the exit wipe runs, and
                // the reset below happens on the frame it finishes.
                if (cutsceneFrame >= 8 && cutsceneFrame <= 14) {
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g, GameData.villainLines[0], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight - 83, 60, 20, 0, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.companionNames[0], screenWidth / 2, screenHeight - 80, 16 | 1);
                } else if (cutsceneFrame > 14) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        cutsceneFrame = 0;
                        farewellFrame = 0;
                        groupWalkOffset = 0;
                        playerExitOffset = 0;
                        // GameState is reset and placeIndex 23 chosen before the switch to the world
                        // map in 127.
                        GameState.reset();
                        placeIndex = 23;
                        StageMap.playerSprite = null;
                        engine.clearStage();
                        setState((byte) 127);
                    }
                }
                if (cutsceneFrame <= 14) {
                    drawWipe(g);
                }
                cutsceneFrame++;
                break;
            case 88: {
                // The wipe is only drawn during the first 40 frames of the second counter.
                if (farewellFrame < 40) {
                    drawWipe(g);
                }
                g.drawImage(backBuffer, 0, 0, 0);
                // The animation frame changes every second paint; animOrder[i % 4] picks the
                // column and row 2 of the sheet is used.
                int i = cutsceneFrame / 2;
                drawImageRegion(g, screenWidth / 2, 10 + groupWalkOffset, farewellEnemySheet, StageMap.animOrder[i % 4] * (farewellEnemySheet.getWidth() / 3),
                        farewellEnemySheet.getHeight() / 4 * 2, farewellEnemySheet.getWidth() / 3, farewellEnemySheet.getHeight() / 4);
                drawImageRegion(g, screenWidth / 2 - 30, 30 + groupWalkOffset, farewellEnemySheet, StageMap.animOrder[i % 4] * (farewellEnemySheet.getWidth() / 3),
                        farewellEnemySheet.getHeight() / 4 * 2, farewellEnemySheet.getWidth() / 3, farewellEnemySheet.getHeight() / 4);
                drawImageRegion(g, screenWidth / 2 + 30, 30 + groupWalkOffset, farewellEnemySheet, StageMap.animOrder[i % 4] * (farewellEnemySheet.getWidth() / 3),
                        farewellEnemySheet.getHeight() / 4 * 2, farewellEnemySheet.getWidth() / 3, farewellEnemySheet.getHeight() / 4);
                cutsceneFrame++;
                // Walk phase: groupWalkOffset = cutsceneFrame * 2 while that stays below h - 170, which is 38
                // on a 208 screen. cutsceneFrame is incremented first, so the offset runs 2 to 36.
                if (cutsceneFrame * 2 < screenHeight - 100 - 70) {
                    groupWalkOffset = cutsceneFrame * 2;
                    drawImageRegion(g, screenWidth / 2, 70 + groupWalkOffset, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), StageMap.playerSprite.getHeight() / 4 * 2,
                            StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                // After the walk, farewellFrame counts on. Frames 0-9 show the farewell dialogue, 10-19
                // move the sprite 2 px per frame, and 20-39 move it 4 px per frame.
                farewellFrame++;
                if (farewellFrame < 10) {
                    drawImageRegion(g, screenWidth / 2, 70 + groupWalkOffset, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), 0, StageMap.playerSprite.getWidth() / 3,
                            StageMap.playerSprite.getHeight() / 4);
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g, GameData.farewellMessage, 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight - 83, 60, 20, 0, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.companionNames[0], screenWidth / 2, screenHeight - 80, 16 | 1);
                    drawImageRegion(g, 11, screenHeight - 63 - 42, characterPortraitImage, 144, 0, 36, 42);
                    break;
                }
                if (farewellFrame < 20) {
                    playerExitOffset += 2;
                    drawImageRegion(g, screenWidth / 2, 70 + groupWalkOffset + playerExitOffset, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), StageMap.playerSprite.getHeight() / 4 * 2,
                            StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                if (farewellFrame < 40) {
                    playerExitOffset += 4;
                    drawMirroredVertical(g, screenWidth / 2, 70 + groupWalkOffset + playerExitOffset, StageMap.playerSprite,
                            StageMap.playerSprite.getWidth() / 3, 0, StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                // All four counters are cleared before returning to state 87, which reads cutsceneFrame
                // from 0 again.
                cutsceneFrame = 0;
                farewellFrame = 0;
                groupWalkOffset = 0;
                playerExitOffset = 0;
                setState((byte) 87);
                break;
            }
            case 89:
                if (imagePhase == 0) {
                    g.setColor(3670016);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawHighlightBox(g, 8, 18, screenWidth / 4 + 8, 20, 0);
                    drawHighlightBox(g, screenWidth / 4 + 5, 0, screenWidth - 2 - (screenWidth / 4 + 5), screenHeight, 0);
                    g.setColor(16777215);
                    if (seenCreatures.size() > 0) {
                        g.drawString("lv ", 16, 22, 0);
                        g.setColor(16711680);
                        // The level is shown one-based and padded to two digits, so a stored value
                        // of 4 shows as 05.
                        int i = ((Holder) seenCreatures.elementAt(bestiaryRow + bestiaryScroll)).getValue() + 1;
                        if (i > 9) {
                            g.drawString(String.valueOf(i), screenWidth / 4 - 8, 22, 0);
                        } else {
                            g.drawString(String.valueOf(0) + i, screenWidth / 4 - 8, 22, 0);
                        }
                        int i2;
                        // Up to 11 rows of 18 px are listed from bestiaryScroll.
                        if (seenCreatures.size() > 11) {
                            i2 = 11;
                        } else {
                            i2 = seenCreatures.size();
                        }
                        for (int i3 = 0 + bestiaryScroll; i3 < i2 + bestiaryScroll; i3++) {
                            int creatureId = ((Holder) seenCreatures.elementAt(i3)).getValue();
                            String s1;
                            // Entry numbers are padded to three digits, so 7 gives 007. and 42
                            // gives 042. Only exactly 100 is left as is; anything above 100 still
                            // gets the single leading zero.
                            if (i3 + 1 == 100) {
                                s1 = (i3 + 1) + ".";
                            } else if (i3 + 1 > 9) {
                                s1 = "0" + (i3 + 1) + ".";
                            } else {
                                s1 = "00" + (i3 + 1) + ".";
                            }
                            g.setColor(16777215);
                            g.drawString(s1, screenWidth / 4 + 35, 6 + 18 * (i3 - bestiaryScroll), 0);
                            g.setColor(15709440);
                            g.drawString(GameState.monsterNames[creatureId], screenWidth / 4 + 41 + font.stringWidth(s1), 6 + 18 * (i3 - bestiaryScroll), 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + 16, 8 + 18 * bestiaryRow, uiSprites, 62, 24, 12, 7);
                    } else {
                        drawBorderedBox(g, 8, screenHeight / 2 - 15, screenWidth - 16, 30 + font.getHeight(), 0, 0);
                        g.setColor(15709440);
                        g.drawString(messages[32], screenWidth / 2, screenHeight / 2, 16 | 1);
                    }
                    // The scrollbar threshold is 8 entries, while the list shows up to 11.
                    if (seenCreatures.size() > 8) {
                        drawScrollBar(g, screenWidth - 12, 4, screenHeight - 8, bestiaryRow + bestiaryScroll, seenCreatures.size());
                    }
                    break;
                }
                if (imagePhase == 1) {
                    g.setColor(4802889);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawHighlightBox(g, 0, 0, screenWidth, 20, 0);
                    g.setColor(3670016);
                    g.fillRect(0, screenHeight - 10 - 2 * font.getHeight(), screenWidth, 10 + 2 * font.getHeight());
                    g.setColor(8083968);
                    g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
                    g.drawLine(0, screenHeight - 8 - 2 * font.getHeight(), screenWidth, screenHeight - 8 - 2 * font.getHeight());
                    g.setColor(16758016);
                    g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                    g.drawLine(0, screenHeight - 9 - 2 * font.getHeight(), screenWidth, screenHeight - 9 - 2 * font.getHeight());
                    g.setColor(0);
                    g.drawLine(0, screenHeight - 10 - 2 * font.getHeight(), screenWidth, screenHeight - 10 - 2 * font.getHeight());
                    g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                    g.setColor(16777215);
                    g.drawString(GameState.monsterNames[monsterIndex], 8, 4, 0);
                    drawImageRegion(g, screenWidth - 49, 6, digitSprites, 0, 0, 23, 8);
                    drawNumber(g, ((Holder) seenCreatures.elementAt(bestiaryRow + bestiaryScroll)).getValue() + 1, screenWidth - 24, 6, 0);
                    drawImageRegion(g, screenWidth / 2 - 14, 30, uiSprites, 75, 24, 11, 10);
                    drawImageRegion(g, screenWidth / 2 - 14, 50, uiSprites, 131, 26, 11, 10);
                    drawImageRegion(g, screenWidth / 2 - 14, 70, uiSprites, 62, 14, 10, 9);
                    drawImageRegion(g, screenWidth / 2 - 14, 90, uiSprites, 83, 13, 11, 10);
                    drawNumber(g, GameState.monsterStats[monsterIndex][1], screenWidth / 2, 30, 1);
                    g.setColor(14352384);
                    g.drawRect(screenWidth / 2 + 1, 41, screenWidth / 2 - 8, 2);
                    g.setColor(16180064);
                    // First bar width is (w/2 - 10) * stat / cap; on a 176 screen, 40 of a cap of
                    // 80 gives 39 px. statCaps entries must be nonzero.
                    g.drawRect(screenWidth / 2 + 1, 41, (screenWidth / 2 - 10) * GameState.monsterStats[monsterIndex][1] / GameState.statCaps[0], 2);
                    g.setColor(0);
                    g.drawRoundRect(screenWidth / 2, 40, screenWidth / 2 - 8, 3, 8, 8);
                    drawNumber(g, GameState.monsterStats[monsterIndex][2], screenWidth / 2, 50, 1);
                    // One 3 px pip per step of (w/2 - 8) * stat / cap. On a 176 screen a stat
                    // equal to its cap draws 80 pips.
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.monsterStats[monsterIndex][2] / GameState.statCaps[1]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 60, uiSprites, 61, 32, 3, 4);
                    }
                    drawNumber(g, GameState.monsterStats[monsterIndex][3], screenWidth / 2, 70, 1);
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.monsterStats[monsterIndex][3] / GameState.statCaps[2]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 80, uiSprites, 61, 32, 3, 4);
                    }
                    drawNumber(g, GameState.monsterStats[monsterIndex][4], screenWidth / 2, 90, 1);
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.monsterStats[monsterIndex][4] / GameState.statCaps[3]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 100, uiSprites, 61, 32, 3, 4);
                    }
                    g.drawImage(bestiaryCreatureImage, (screenWidth / 2 - 14) / 2, (screenHeight - 20) / 4, 1 | 2);
                    g.drawImage(spriteImages[8], (screenWidth / 2 - 14) / 2, (screenHeight - 20) / 4 + bestiaryCreatureImage.getHeight() / 2 - 3, 16 | 1);
                    g.setColor(16773726);
                    g.drawString(messages[33], (screenWidth / 2 - 14) / 2, screenHeight / 2, 16 | 1);
                    g.drawString(messages[34], (screenWidth / 2 - 14) / 2, screenHeight / 2 + 38, 16 | 1);
                    // Skill columns 11 and 13 get a name badge only when positive.
                    if (GameState.monsterStats[monsterIndex][11] > 0) {
                        g.setColor(7214871);
                        g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2, screenWidth / 2 + 6, 16, 8, 8);
                        g.setColor(16777215);
                        g.drawString(GameData.magicSkillNames[GameState.monsterStats[monsterIndex][11]], screenWidth / 2 + 10, screenHeight / 2 + 2, 0);
                    }
                    if (GameState.monsterStats[monsterIndex][13] > 0) {
                        g.setColor(7214871);
                        g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 17, screenWidth / 2 + 6, 16, 8, 8);
                        g.setColor(16777215);
                        g.drawString(GameData.magicSkillNames[GameState.monsterStats[monsterIndex][13]], screenWidth / 2 + 10, screenHeight / 2 + 19, 0);
                    }
                    g.setColor(930435);
                    g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 38, screenWidth / 2 + 6, 16, 8, 8);
                    g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 55, screenWidth / 2 + 6, 16, 8, 8);
                    // Columns 5 and 6, then 8 and 9, are type and id pairs for the two equipment
                    // rows.
                    drawItemLabel(g, GameState.monsterStats[monsterIndex][5], GameState.monsterStats[monsterIndex][6], screenWidth / 2 - 10, screenHeight / 2 + 38,
                            screenWidth / 2 + 10, screenHeight / 2 + 40);
                    drawItemLabel(g, GameState.monsterStats[monsterIndex][8], GameState.monsterStats[monsterIndex][9], screenWidth / 2 - 10, screenHeight / 2 + 55,
                            screenWidth / 2 + 10, screenHeight / 2 + 57);
                    drawPagedText(g, GameState.monsterDescriptions[monsterIndex], 4, screenHeight - 29, 0, 16777215, 14, 2, screenWidth, screenHeight);
                }
                break;
            case 90:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, 0, 0, screenWidth, 20, 0);
                g.setColor(16777215);
                g.drawString(messages[20] + GameData.jobTable[GameState.heldJobs[rosterCursor]][0], 6, 4, 0);
                // The roster is 5 per row, 32 px apart, with rows 36 px apart. Cursor 7 is column
                // 2, row 1, at 73, 61.
                drawImageRegion(g, 9 + Math.abs(rosterCursor % 5) * 32, 25 + rosterCursor / 5 * 36, jobPortraitSprites, 116, 28, 13, 34);
                drawImageRegion(g, 22 + Math.abs(rosterCursor % 5) * 32, 25 + rosterCursor / 5 * 36, jobPortraitSprites, 116, 62, 17, 34);
                for (int i = 0; i < GameData.heldJobCount; i++) {
                    // Portraits come from a sheet of 5 per row in 23 by 27 cells, chosen by the
                    // roster id.
                    drawImageRegion(g, 12 + Math.abs(i % 5) * 32, 28 + i / 5 * 36, jobPortraitSprites, Math.abs(GameState.heldJobs[i] % 5) * 23,
                            GameState.heldJobs[i] / 5 * 27, 24, 28);
                }
                if (detailsOpen == 1) {
                    drawHighlightBox(g, 0, 20, screenWidth, (font.getHeight() + 6) * 5 + 12, 2697256);
                    drawImageRegion(g, 12, 32, jobPortraitSprites, Math.abs(GameState.heldJobs[rosterCursor] % 5) * 23, GameState.heldJobs[rosterCursor] / 5 * 27, 24, 28);
                    g.setColor(7960696);
                    g.drawLine(11, 32, 11, 59);
                    g.drawLine(36, 32, 36, 59);
                    g.drawLine(12, 31, 35, 31);
                    g.drawLine(12, 60, 35, 60);
                    g.setColor(16777215);
                    g.drawString(messages[21], 50, 29, 0);
                    g.drawString(messages[22], 50, 26 + (font.getHeight() + 6), 0);
                    g.drawString(messages[23], 103, 26 + (font.getHeight() + 6), 0);
                    g.drawString(messages[24], 50, 26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(messages[25], 103, 26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(messages[26], 50, 26 + (font.getHeight() + 6) * 3, 0);
                    g.setColor(16758016);
                    g.drawString(String.valueOf(GameState.jobStats[GameState.heldJobs[rosterCursor]][0]), 104, 29, 0);
                    g.drawString(GameState.jobStats[GameState.heldJobs[rosterCursor]][1] + messages[29], 74,
                            26 + (font.getHeight() + 6), 0);
                    g.drawString(GameState.jobStats[GameState.heldJobs[rosterCursor]][2] + messages[29], 127,
                            26 + (font.getHeight() + 6), 0);
                    g.drawString(GameState.jobStats[GameState.heldJobs[rosterCursor]][3] + messages[29], 74,
                            26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(GameState.jobStats[GameState.heldJobs[rosterCursor]][4] + messages[29], 127,
                            26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(messages[27] + GameState.jobStats[GameState.heldJobs[rosterCursor]][5], 64,
                            26 + (font.getHeight() + 6) * 3, 0);
                    // Entries past index 5 of a stats row are counted, and the count is shown; a
                    // row of 9 shows 3.
                    if (GameState.jobStats[GameState.heldJobs[rosterCursor]].length > 6) {
                        g.drawString(messages[28], 50, 26 + (font.getHeight() + 6) * 4, 0);
                        g.drawString((GameState.jobStats[GameState.heldJobs[rosterCursor]].length - 6) + messages[30], 120,
                                26 + (font.getHeight() + 6) * 4, 0);
                    }
                    drawBorderedBox(g, screenWidth / 2 - 30, 20 + (font.getHeight() + 6) * 5 + 12, 60, (font.getHeight() + 2) * 2 + 8, 0, 0);
                    for (int i = 0; i < commandNames.length; i++) {
                        // Command 0 is drawn greyed while the player's level is below column 0 of
                        // the member's stats.
                        if (i == 0 && GameState.level < GameState.jobStats[GameState.heldJobs[rosterCursor]][0]) {
                            g.setColor(9276293);
                        } else {
                            g.setColor(16777215);
                        }
                        g.drawString(commandNames[i], screenWidth / 2,
                                20 + (font.getHeight() + 6) * 5 + 17 + (font.getHeight() + 2) * i, 0);
                    }
                    drawImageRegion(g, screenWidth / 2 - 21, 20 + (font.getHeight() + 6) * 5 + 19 + (font.getHeight() + 2) * promptChoice, uiSprites, 62, 24,
                            12, 7);
                }
                g.setColor(3670016);
                g.fillRect(0, screenHeight - 36, screenWidth, 36);
                g.setColor(0);
                g.drawLine(0, screenHeight - 36, screenWidth, screenHeight - 36);
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                g.setColor(16758016);
                g.drawLine(0, screenHeight - 35, screenWidth, screenHeight - 35);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.setColor(8083968);
                g.drawLine(0, screenHeight - 34, screenWidth, screenHeight - 34);
                g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
                drawPagedText(g, GameData.jobTable[GameState.heldJobs[rosterCursor]][1], 4, screenHeight - 32, 0, 16777215, 14, 2, screenWidth, screenHeight);
                break;
            case 91:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, 0, 0, screenWidth / 2, 20, 0);
                drawHighlightBox(g, screenWidth / 2, 0, screenWidth / 4 + 6, 20, 0);
                drawHighlightBox(g, screenWidth / 2 + screenWidth / 4 + 6, 0, screenWidth / 4 - 6, 20, 0);
                g.setColor(16777215);
                g.drawString(attributeLabels[0], screenWidth / 4, 4, 16 | 1);
                g.drawString(attributeLabels[1], screenWidth / 2 + screenWidth / 8 + 3, 4, 16 | 1);
                g.drawString(attributeLabels[2], screenWidth / 2 + screenWidth / 4 + 6 + screenWidth / 8 - 3, 4, 16 | 1);
                g.setColor(2894892);
                g.fillRect(0, 20, screenWidth, screenHeight - 20);
                g.setColor(4802889);
                // (208 - 22 - 44) / 19 gives 7 row backgrounds.
                for (int i = 0; i < (screenHeight - 22 - 44) / 19; i++) {
                    g.fillRect(4, 22 + i * 19, screenWidth - 8, 18);
                }
                // Skill entry 0 is not listed. Entry i is drawn on row i - 1, and skillCounts
                // includes that skipped entry.
                for (int i = 1; i < GameState.skillCounts[GameState.partyOrder[heroIndex]]; i++) {
                    // Skill ids below 25 are drawn in red, all others in green.
                    if (GameState.skillIds[GameState.partyOrder[heroIndex]][i] < 25) {
                        drawOutlinedText(g, GameData.magicSkillNames[GameState.skillIds[GameState.partyOrder[heroIndex]][i]], screenWidth / 4, 25 + (i - 1) * 19,
                                16711680, 0, 16 | 1);
                    } else {
                        drawOutlinedText(g, GameData.magicSkillNames[GameState.skillIds[GameState.partyOrder[heroIndex]][i]], screenWidth / 4, 25 + (i - 1) * 19,
                                65280, 0, 16 | 1);
                    }
                    drawNumber(g, GameData.skillPowerPercents[GameState.skillIds[GameState.partyOrder[heroIndex]][i]], screenWidth / 2 + screenWidth / 8 - 9,
                            27 + (i - 1) * 19, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.targetScopes[GameData.skillScopes[GameState.skillIds[GameState.partyOrder[heroIndex]][i]]],
                            screenWidth / 2 + screenWidth / 4 + 6 + screenWidth / 8 - 3, 25 + (i - 1) * 19, 16 | 1);
                }
                g.setColor(0);
                g.drawLine(0, screenHeight - 44, screenWidth, screenHeight - 44);
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                g.setColor(16758016);
                g.drawLine(0, screenHeight - 43, screenWidth, screenHeight - 43);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.setColor(8083968);
                g.drawLine(0, screenHeight - 42, screenWidth, screenHeight - 42);
                g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
                if (GameState.skillCounts[GameState.partyOrder[heroIndex]] > 1) {
                    // The cursor row maps to skill entry skillListRow + 1 because entry 0 is not
                    // listed.
                    drawPagedText(g, GameData.magicDescriptions[GameState.skillIds[GameState.partyOrder[heroIndex]][skillListRow + 1]], 4, screenHeight - 40, 0,
                            16777215, 14, 2, screenWidth, screenHeight);
                    drawImageRegion(g, 7, 26 + skillListRow * 19, uiSprites, 62, 24, 12, 7);
                }
                if (skillPopupOpen == 1) {
                    drawBorderedBox(g, 0, 21 + skillListRow * 19, 52, 3 * font.getHeight() + 15, 0, 0);
                    drawImageRegion(g, 7, 28 + skillListRow * 19 + (font.getHeight() + 2) * weaponGridCell, uiSprites, 62, 24, 12, 7);
                    g.setColor(16777215);
                    for (int i = 0; i < commandLabels.length; i++) {
                        g.drawString(commandLabels[i], 24, 26 + skillListRow * 19 + (font.getHeight() + 2) * i, 0);
                    }
                }
                break;
            case 92: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawImageRegion(g, screenWidth - 36, 4, jobPortraitSprites, Math.abs(GameState.stats[GameState.partyOrder[heroIndex]][7] % 5) * 23,
                        Math.abs(GameState.stats[GameState.partyOrder[heroIndex]][7] / 5) * 27, 24, 28);
                g.setColor(7960696);
                g.drawLine(screenWidth - 37, 4, screenWidth - 37, 31);
                g.drawLine(screenWidth - 12, 4, screenWidth - 12, 31);
                g.drawLine(screenWidth - 36, 3, screenWidth - 13, 3);
                g.drawLine(screenWidth - 36, 32, screenWidth - 13, 32);
                g.setColor(8083968);
                g.drawLine(40, 35, screenWidth, 35);
                g.drawLine(0, screenHeight - 24, screenWidth, screenHeight - 24);
                g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
                g.setColor(16758016);
                g.drawLine(40, 36, screenWidth, 36);
                g.drawLine(0, screenHeight - 25, screenWidth, screenHeight - 25);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.setColor(0);
                g.drawLine(40, 37, screenWidth, 37);
                g.drawLine(0, screenHeight - 26, screenWidth, screenHeight - 26);
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                g.setColor(4802889);
                g.fillRect(0, 38, screenWidth, screenHeight - 26 - 38);
                drawImageRegion(g, 4, 4, characterPortraitImage, GameState.portraitOffsets[GameState.partyOrder[heroIndex]] * 36, 0, 36, 42);
                drawImageRegion(g, 48, 8, digitSprites, 0, 0, 26, 8);
                // A level below 10 is drawn as a 0 followed by the digit 9 px to the right, so it
                // always takes two digits.
                if (GameState.level < 10) {
                    drawNumber(g, 0, 77, 8, 0);
                    drawNumber(g, GameState.level, 86, 8, 0);
                } else {
                    drawNumber(g, GameState.level, 77, 8, 0);
                }
                g.setColor(16739328);
                // The bar is 46 px at full. 30 of 120 experience fills 30 * 46 / 120 = 11 px.
                // expNeeded[level + 1] must exist and be nonzero.
                g.fillRect(48, 19, GameState.expGained * 46 / GameState.expNeeded[GameState.level + 1], 2);
                int i = 46 - GameState.expGained * 46 / GameState.expNeeded[GameState.level + 1];
                int i1 = 48 + GameState.expGained * 46 / GameState.expNeeded[GameState.level + 1];
                // The empty part of the bar is drawn as 10 px tiles plus one partial tile. The 35
                // px left in the example is 3 whole tiles and a 5 px piece.
                for (int i2 = 0; i2 < i / 10; i2++) {
                    drawImageRegion(g, i1 + i2 * 10, 18, uiSprites, 64, 32, 10, 4);
                }
                drawImageRegion(g, i1 + i / 10 * 10, 18, uiSprites, 64, 32, i % 10, 4);
                drawImageRegion(g, 0, 25, uiSprites, 94, 10, 5, 25);
                drawImageRegion(g, 0, 46, uiSprites, 94, 31, 27, 4);
                drawImageRegion(g, 27, 46, uiSprites, 118, 31, 13, 4);
                drawHighlightBox(g, 40, 30, 78, 20, 0);
                g.setColor(16777215);
                g.drawString(GameState.memberNames[GameState.partyOrder[heroIndex]], 79, 34, 16 | 1);
                g.setColor(2697256);
                g.fillRect(0, screenHeight - 23, screenWidth, 20);
                drawHighlightBox(g, 0, screenHeight - 78, screenWidth, 48, 2697256);
                g.setColor(8421504);
                g.fillRoundRect(screenWidth / 2 - 24, screenHeight - 75, 48, 43, 8, 8);
                for (int i2 = 0; i2 < equipSlotLabels.length; i2++) {
                    g.drawString(equipSlotLabels[i2], 29 + 95 * (i2 / 2),
                            screenHeight - 69 + (font.getHeight() + 8) * Math.abs(i2 % 2), 0);
                    // Slot i2 sits in column i2 / 2 and row i2 % 2. Slot 0 reads weaponClasses,
                    // slots 1 and 3 read accessoryData, and slot 2 reads GameData.armorStats.
                    int equipId = GameState.equipped[GameState.partyOrder[heroIndex]][i2];
                    // A negative id marks an empty slot and draws the first 16 by 16 cell of
                    // itemIconSheets[0].
                    if (equipId < 0) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2), itemIconSheets[0], 0, 0, 16,
                                16);
                    } else if (i2 == 0) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                itemIconSheets[GameData.spriteRects[GameData.weaponClasses[equipId]][0]], GameData.spriteRects[GameData.weaponClasses[equipId]][1],
                                GameData.spriteRects[GameData.weaponClasses[equipId]][2], GameData.spriteRects[GameData.weaponClasses[equipId]][3],
                                GameData.spriteRects[GameData.weaponClasses[equipId]][4]);
                    } else if (i2 != 1 && i2 != 3) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                itemIconSheets[GameData.spriteRects[GameData.armorStats[equipId][1]][0]], GameData.spriteRects[GameData.armorStats[equipId][1]][1],
                                GameData.spriteRects[GameData.armorStats[equipId][1]][2], GameData.spriteRects[GameData.armorStats[equipId][1]][3],
                                GameData.spriteRects[GameData.armorStats[equipId][1]][4]);
                    } else {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                itemIconSheets[GameData.spriteRects[GameData.accessoryData[equipId][1]][0]], GameData.spriteRects[GameData.accessoryData[equipId][1]][1],
                                GameData.spriteRects[GameData.accessoryData[equipId][1]][2], GameData.spriteRects[GameData.accessoryData[equipId][1]][3],
                                GameData.spriteRects[GameData.accessoryData[equipId][1]][4]);
                    }
                }
                g.setColor(16777215);
                if (detailMode == 0) {
                    drawBorderedBox(g, screenWidth - 70, 48, 60, (font.getHeight() + 2) * actionLabels.length + 12, 0, 0);
                    g.setColor(16777215);
                    for (int i2 = 0; i2 < actionLabels.length; i2++) {
                        g.drawString(actionLabels[i2], screenWidth - 45, 48 + (font.getHeight() + 2) * i2 + 6, 0);
                    }
                    drawImageRegion(g, screenWidth - 60, 48 + (font.getHeight() + 2) * statusMenuCursor + 8, uiSprites, 62, 24, 12, 7);
                } else if (detailMode == 1) {
                    g.setColor(16711680);
                    g.drawRect(4 + (screenWidth / 2 + 21) * (equipSlotCursor / 2), screenHeight - 73 + 20 * Math.abs(equipSlotCursor % 2), screenWidth / 2 - 29,
                            20);
                }
                int spriteOffset = 19;
                if (GameState.partyOrder[heroIndex] == 1) {
                    spriteOffset = 2;
                }
                drawFrameSprites(g, GameState.partyOrder[heroIndex], -1, screenWidth / 2 + spriteOffset, screenHeight - 44, 0, frameCounter);
                drawImageRegion(g, 8, 54, uiSprites, 75, 24, 11, 10);
                drawImageRegion(g, 8, 69, uiSprites, 131, 26, 11, 10);
                drawImageRegion(g, 8, 84, uiSprites, 61, 13, 11, 10);
                drawImageRegion(g, 8, 99, uiSprites, 72, 13, 11, 10);
                drawImageRegion(g, 8, 113, uiSprites, 83, 13, 11, 10);
                // Stats 1 to 5 are listed 15 px apart. Only stats 2 to 5 get pip bars.
                for (int i3 = 1; i3 < 6; i3++) {
                    drawNumber(g, GameState.stats[GameState.partyOrder[heroIndex]][i3], 24, 53 + (i3 - 1) * 15, 1);
                    if (i3 > 1) {
                        // One pip per 20 points, so 65 draws 3 pips.
                        for (int i4 = 0; i4 < GameState.stats[GameState.partyOrder[heroIndex]][i3] / 20; i4++) {
                            drawImageRegion(g, 24 + i4 * 3, 61 + (i3 - 1) * 15, uiSprites, 61, 32, 3, 4);
                        }
                    }
                }
                if (detailMode == 2) {
                    g.setColor(16711680);
                    g.drawRect(6, 52 + statDescriptionCursor * 15, screenWidth / 3 * 2, 15);
                    drawButton(g, 0, screenHeight - ((font.getHeight() + 2) * 4 + 10), screenWidth, (font.getHeight() + 2) * 4 + 10, 2697256);
                    drawPagedText(g, GameData.statDescriptions[statDescriptionCursor], 5, screenHeight - ((font.getHeight() + 2) * 4 + 10) + 8, 0, 16777215, 14, 4,
                            screenWidth - 14, screenHeight - 15);
                }
                frameCounter++;
                break;
            }
            case 93:
                g.drawImage(backBuffer, 0, 0, 0);
                drawBorderedBox(g, 0, 0, 80, (font.getHeight() + 2) * systemMenuItems.length + 10, 0, 0);
                g.setColor(16777215);
                for (int i = 0; i < systemMenuItems.length; i++) {
                    g.drawString(systemMenuItems[i], 26, 5 + (font.getHeight() + 2) * i, 0);
                }
                drawImageRegion(g, 6, 7 + (font.getHeight() + 2) * pauseCursor, uiSprites, 62, 24, 12, 7);
                drawDialog(g, storyEvent);
                // The quit path waits for storyEventActive to clear and for the wipe to finish. It then
                // releases the map resources before choosing where to go.
                if (screenExitRequested && !storyEventActive) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        introCreatureImage = null;
                        engine.clearStage();
                        optionCursor = 0;
                        // The test reads pauseCursor before either branch resets it. Cursor 4 or a
                        // pending screen of 103 resets GameState and goes to 124; anything else
                        // goes to the world map in 127.
                        if (pendingScreen != 103 && pauseCursor != 4) {
                            pauseCursor = 0;
                            setState((byte) 127);
                        } else {
                            pauseCursor = 0;
                            GameState.reset();
                            setState((byte) 124);
                            wipeStripWidth = 0;
                            wipeDirection = -1;
                        }
                        // The request is cleared only after the wipe has finished, so this block
                        // runs once per quit.
                        screenExitRequested = false;
                    }
                }
                break;
            case 94:
                g.drawImage(backBuffer, 0, 0, 0);
                drawBorderedBox(g, 0, 0, 60, (font.getHeight() + 2) * helpMenuItems.length + 10, 0, 0);
                g.setColor(16777215);
                for (int i = 0; i < helpMenuItems.length; i++) {
                    // The first entry is greyed while the pending screen is 98.
                    if (i == 0 && pendingScreen == 98) {
                        g.setColor(9276293);
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString(helpMenuItems[i], 26, 5 + (font.getHeight() + 2) * i, 0);
                }
                drawImageRegion(g, 6, 7 + (font.getHeight() + 2) * helpMenuCursor, uiSprites, 62, 24, 12, 7);
                if (minimapShown == 1) {
                    engine.drawMinimap(g);
                }
                break;
            case 95: {
                drawBackground(g);
                g.setColor(16777215);
                g.drawString(itemCategoryNames[itemCategory], 37, 4, 16 | 1);
                int i1;
                if (listEntries.size() > 8) {
                    i1 = 8;
                } else {
                    i1 = listEntries.size();
                }
                for (int i2 = 0 + listScrollTop; i2 < i1 + listScrollTop; i2++) {
                    int itemId = ((Level) listEntries.elementAt(i2)).getItemId();
                    drawItemLabel(g, ((Level) listEntries.elementAt(i2)).getItemKind(), itemId, 21, 23 + (i2 - listScrollTop) * 19, screenWidth / 4,
                            24 + (i2 - listScrollTop) * 19);
                    g.setColor(15709440);
                    g.drawString(messages[15] + String.valueOf(((Level) listEntries.elementAt(i2)).getStackCount()), screenWidth / 4 * 3,
                            24 + (i2 - listScrollTop) * 19, 0);
                }
                if (listEntries.size() > 0) {
                    drawImageRegion(g, 7, 26 + listCursor * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId();
                    switch (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind()) {
                        case 0:
                            g.setColor(0);
                            g.drawString(statBonusLabels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[2], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 6, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][5]), 13 + font.stringWidth(statBonusLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][6]), 6 + screenWidth / 3 + font.stringWidth(statBonusLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][7]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(statBonusLabels[2]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.weaponStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.weaponStats[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 1:
                            g.setColor(0);
                            g.drawString(statBonusLabels[1], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][6]), 13 + font.stringWidth(statBonusLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(statBonusLabels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(statBonusLabels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.armorStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.armorStats[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 6, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.drawString(statBonusLabels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(statBonusLabels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][5]), 13 + font.stringWidth(statBonusLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(statBonusLabels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(statBonusLabels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryData[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryData[itemId][10]], 13 + font.stringWidth(statBonusLabels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(statBonusLabels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 3:
                        case 4:
                            g.setColor(0);
                            g.drawString(effectLabel, 7, screenHeight - font.getHeight() - 16, 0);
                            g.setColor(15709440);
                            g.drawString(GameData.itemTable[GameData.itemData[itemId][2]][1], 13 + font.stringWidth(effectLabel),
                                    screenHeight - font.getHeight() - 16, 0);
                            break;
                        case 5:
                            g.setColor(0);
                            g.drawString(skillInfoLabels[0], 7, screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(skillInfoLabels[1], screenWidth / 2, screenHeight - 2 * font.getHeight() - 8, 0);
                            g.drawString(skillInfoLabels[2], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.skillPowerPercents[itemId]), 13 + font.stringWidth(skillInfoLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(String.valueOf(GameData.skillApCosts[itemId]), screenWidth / 2 + 6 + font.stringWidth(skillInfoLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(GameData.targetScopes[GameData.skillScopes[itemId]], 13 + font.stringWidth(skillInfoLabels[2]),
                                    screenHeight - font.getHeight() - 4, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (listEntries.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, listCursor + listScrollTop, listEntries.size());
                }
                if (listPhase == 1) {
                    // The popup normally opens at the cursor row, but row 7 is moved up to row 6
                    // so its three lines stay above the footer.
                    byte rowIndex = listCursor;
                    if (listCursor == 7) {
                        rowIndex = 6;
                    }
                    if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() >= 3) {
                        drawBorderedBox(g, 0, 21 + rowIndex * 19, 52, 3 * font.getHeight() + 17, 0, 0);
                        for (int i2 = 0; i2 < discardMenu.length; i2++) {
                            g.setColor(16777215);
                            // Worlds 3 and 4 grey the first popup entry; world 5 leaves it white.
                            if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() < 5 && i2 == 0) {
                                g.setColor(13811647);
                            }
                            g.drawString(discardMenu[i2], 24, 26 + rowIndex * 19 + (font.getHeight() + 2) * i2, 0);
                        }
                    } else if (equipAllowed) {
                        drawBorderedBox(g, 0, 21 + rowIndex * 19, 52, 4 * font.getHeight() + 17, 0, 0);
                        g.setColor(16777215);
                        for (int i2 = 0; i2 < gearPopupLabels.length; i2++) {
                            g.drawString(gearPopupLabels[i2], 24, 26 + rowIndex * 19 + (font.getHeight() + 2) * i2, 0);
                        }
                    } else {
                        drawBorderedBox(g, 0, screenHeight / 2 - 20, screenWidth, 40, 0, 0);
                        g.setColor(16777215);
                        g.drawString(GameState.memberNames[GameState.partyOrder[heroIndex]], 20, screenHeight / 2 - 16, 0);
                        g.drawString(messages[3] + GameData.weaponNames[((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId()], 20,
                                screenHeight / 2, 0);
                    }
                    if (equipAllowed) {
                        drawImageRegion(g, 7, 28 + rowIndex * 19 + (font.getHeight() + 2) * itemAction, uiSprites, 62, 24, 12, 7);
                    }
                    break;
                }
                if (listPhase == 2) {
                    drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 3) * 7 + 18, 2697256);
                    g.setColor(16777215);
                    g.drawString(detailHeaders[0], 2, 8, 0);
                    if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() != 2) {
                        g.drawString(detailHeaders[1], screenWidth / 2 + 8, 8, 0);
                    } else {
                        g.drawString(messages[16], screenWidth / 2 + 16, 8, 0);
                    }
                    for (int i2 = 2; i2 < detailHeaders.length; i2++) {
                        // Headers from index length - 10 onward are drawn in red, and the color is
                        // not reset inside the loop.
                        if (i2 == detailHeaders.length - 10) {
                            g.setColor(16711680);
                        }
                        g.drawString(detailHeaders[i2], 16, 8 + i2 * (font.getHeight() + 4), 0);
                    }
                    int itemId = ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId();
                    switch (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind()) {
                        case 0:
                            g.drawString(GameData.weaponNames[GameData.weaponStats[itemId][2]], 4 + font.stringWidth(detailHeaders[0]), 8, 0);
                            if (GameData.weaponStats[itemId][4] == 0) {
                                if (GameData.weaponStats[itemId][11] > 0) {
                                    g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                    g.setColor(16777215);
                                    g.drawString(GameData.itemTable[GameData.itemData[GameData.weaponStats[itemId][11]][2]][0],
                                            4 + font.stringWidth(detailHeaders[0]), 12 + font.getHeight(), 0);
                                } else {
                                    g.drawString(messages[18], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                }
                            } else if (GameData.weaponStats[itemId][11] > 0) {
                                g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                g.setColor(16777215);
                                g.drawString(GameData.itemTable[GameData.itemData[GameData.weaponStats[itemId][11]][2]][0], 4 + font.stringWidth(detailHeaders[0]),
                                        12 + font.getHeight(), 0);
                            } else {
                                g.drawString(messages[19], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                            }
                            g.setColor(16711680);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][5]), 22 + font.stringWidth(detailHeaders[2]),
                                    8 + 2 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][7]), 22 + font.stringWidth(detailHeaders[4]),
                                    8 + 4 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][8]), 22 + font.stringWidth(detailHeaders[5]),
                                    8 + 5 * (font.getHeight() + 4), 0);
                            if (GameData.weaponStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.weaponStats[itemId][10]], 22 + font.stringWidth(detailHeaders[6]),
                                        8 + 6 * (font.getHeight() + 4), 0);
                            } else {
                                g.drawString(messages[5], 22 + font.stringWidth(detailHeaders[6]), 8 + 6 * (font.getHeight() + 4),
                                        0);
                            }
                            // Column 6 is drawn last in green on header row 3. The red values sit
                            // on rows 2, 4, 5 and 6.
                            g.setColor(65280);
                            g.drawString(String.valueOf(GameData.weaponStats[itemId][6]), 22 + font.stringWidth(detailHeaders[3]),
                                    8 + 3 * (font.getHeight() + 4), 0);
                            break;
                        case 1:
                            g.drawString(GameData.armorNames[GameData.armorStats[itemId][2]], 4 + font.stringWidth(detailHeaders[0]), 8, 0);
                            if (GameData.armorStats[itemId][4] == 0) {
                                if (GameData.armorStats[itemId][11] > 0) {
                                    g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                    g.setColor(16777215);
                                    g.drawString(GameData.itemTable[GameData.itemData[GameData.armorStats[itemId][11]][2]][0],
                                            4 + font.stringWidth(detailHeaders[0]), 12 + font.getHeight(), 0);
                                } else {
                                    g.drawString(messages[18], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                }
                            } else if (GameData.armorStats[itemId][11] > 0) {
                                g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                g.setColor(16777215);
                                g.drawString(GameData.itemTable[GameData.itemData[GameData.armorStats[itemId][11]][2]][0], 4 + font.stringWidth(detailHeaders[0]),
                                        12 + font.getHeight(), 0);
                            } else {
                                g.drawString(messages[19], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                            }
                            g.setColor(16711680);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][5]), 22 + font.stringWidth(detailHeaders[2]),
                                    8 + 2 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][7]), 22 + font.stringWidth(detailHeaders[4]),
                                    8 + 4 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][8]), 22 + font.stringWidth(detailHeaders[5]),
                                    8 + 5 * (font.getHeight() + 4), 0);
                            if (GameData.armorStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.armorStats[itemId][10]], 22 + font.stringWidth(detailHeaders[6]),
                                        8 + 6 * (font.getHeight() + 4), 0);
                            } else {
                                g.drawString(messages[5], 22 + font.stringWidth(detailHeaders[6]), 8 + 6 * (font.getHeight() + 4),
                                        0);
                            }
                            g.setColor(65280);
                            g.drawString(String.valueOf(GameData.armorStats[itemId][6]), 22 + font.stringWidth(detailHeaders[3]),
                                    8 + 3 * (font.getHeight() + 4), 0);
                            break;
                        case 2:
                            g.drawString(GameData.accessoryNames[GameData.accessoryData[itemId][2]], 4 + font.stringWidth(detailHeaders[0]), 8, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][GameData.accessoryData[itemId].length - 1]),
                                    screenWidth / 2 + 24 + font.stringWidth(messages[16]), 8, 0);
                            g.setColor(16711680);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][5]), 22 + font.stringWidth(detailHeaders[2]),
                                    8 + 2 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][7]), 22 + font.stringWidth(detailHeaders[4]),
                                    8 + 4 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][8]), 22 + font.stringWidth(detailHeaders[5]),
                                    8 + 5 * (font.getHeight() + 4), 0);
                            g.setColor(65280);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][6]), 22 + font.stringWidth(detailHeaders[3]),
                                    8 + 3 * (font.getHeight() + 4), 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 96:
                g.setColor(4802889);
                g.fillRect(0, 0, screenWidth, 4);
                g.setColor(8083968);
                g.drawLine(0, 4, screenWidth, 4);
                g.setColor(0);
                g.fillRect(0, 5, screenWidth, screenHeight / 2 - 25);
                g.setColor(8083968);
                g.drawLine(0, screenHeight / 2 - 20, screenWidth, screenHeight / 2 - 20);
                g.setColor(4802889);
                g.fillRect(0, screenHeight / 2 - 19, screenWidth, screenHeight / 2 - 25);
                g.setColor(0);
                g.drawLine(0, screenHeight - 44, screenWidth, screenHeight - 44);
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                g.setColor(16758016);
                g.drawLine(0, screenHeight - 43, screenWidth, screenHeight - 43);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.setColor(5658197);
                g.fillRect(0, screenHeight - 42, screenWidth, 40);
                drawHighlightBox(g, screenWidth / 2 + 20, 2, screenWidth / 2 - 20, 20, 0);
                drawImageRegion(g, screenWidth / 2 + 26, 7, digitSprites, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 9, 0);
                if (GameState.memberCount > 1) {
                    // Member i goes in column i / 3, 87 px apart, and row i - i / 3, 22 px apart.
                    // Member 3 lands in column 1, row 2, and member 4 in row 3.
                    for (int i = 0; i < GameState.memberCount; i++) {
                        drawImageRegion(g, 19 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22, hudImage, 15 + GameState.partyOrder[i] * 17, 0,
                                17, 14);
                        g.setColor(16777215);
                        g.drawString(GameState.memberNames[GameState.partyOrder[i]], 38 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 6,
                                4 | 32);
                        drawImageRegion(g, 34 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 6, hudImage, 0, 14, 53, 8);
                        g.setColor(16759808);
                        // The HP bar is 51 px at full and turns red at a quarter or less. 50 of
                        // 200 is red and 12 px wide.
                        if (GameState.stats[GameState.partyOrder[i]][1] <= GameState.maxStats[GameState.partyOrder[i]][1] / 4) {
                            g.setColor(16711680);
                        }
                        g.fillRoundRect(35 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 7,
                                GameState.stats[GameState.partyOrder[i]][1] * 51 / GameState.maxStats[GameState.partyOrder[i]][1], 4, 8, 8);
                        g.setColor(23295);
                        // The second bar uses the stat modulo 100 scaled to 40 px. 99 gives 40,
                        // 100 gives 0, and 37 gives 14.
                        g.fillRoundRect(37 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 11,
                                Math.abs(GameState.stats[GameState.partyOrder[i]][2] % 100) * 40 / 99, 2, 8, 8);
                        // Only the first three members get a sprite in the top area.
                        if (i < 3) {
                            drawFrameSprites(g, GameState.partyOrder[i], i, 0, 24, 0, 1);
                        }
                    }
                } else {
                    drawImageRegion(g, 19, screenHeight / 2 - 20 - 68 + 22, hudImage, 32, 0, 17, 14);
                    g.setColor(16777215);
                    g.drawString(GameState.memberNames[heroIndex], 38, screenHeight / 2 - 20 - 68 + 22 + 6, 4 | 32);
                    drawImageRegion(g, 34, screenHeight / 2 - 20 - 68 + 22 + 6, hudImage, 0, 14, 53, 8);
                    g.setColor(16759808);
                    if (GameState.stats[GameState.partyOrder[heroIndex]][1] <= GameState.maxStats[GameState.partyOrder[heroIndex]][1] / 4) {
                        g.setColor(16711680);
                    }
                    g.fillRoundRect(35, screenHeight / 2 - 20 - 68 + 22 + 7,
                            GameState.stats[GameState.partyOrder[heroIndex]][1] * 51 / GameState.maxStats[GameState.partyOrder[heroIndex]][1], 4, 8, 8);
                    g.setColor(23295);
                    g.fillRoundRect(37, screenHeight / 2 - 20 - 68 + 22 + 11, Math.abs(GameState.stats[GameState.partyOrder[heroIndex]][2] % 100) * 40 / 99, 2, 8,
                            8);
                    drawFrameSprites(g, GameState.partyOrder[heroIndex], heroIndex, 0, 24, 0, 1);
                }
                drawHighlightBox(g, screenWidth / 2 + 16, screenHeight / 2 - 19 + 10, screenWidth / 2 - 10, screenHeight / 2 - 25 - 20, 4802889);
                if (partyPhase != 0 && partyPhase != 3) {
                    if (partyPhase == 1) {
                        drawBorderedBox(g, 2, screenHeight / 2 - 20 - ((font.getHeight() + 2) * 3 + 10), 50, (font.getHeight() + 2) * 3 + 10,
                                0, 0);
                        g.setColor(16777215);
                        for (int i = 0; i < popupItems.length; i++) {
                            // The first popup entry is greyed while fewer than 4 members are
                            // present.
                            if (GameState.memberCount < 4 && i == 0) {
                                g.setColor(4802889);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(popupItems[i], screenWidth / 8,
                                    screenHeight / 2 - 20 - ((font.getHeight() + 2) * 3 + 6) + 2 + (font.getHeight() + 2) * i, 0);
                        }
                        drawImageRegion(g, 6, screenHeight / 2 - 20 - ((font.getHeight() + 2) * 3 + 6) + 2 + partyCursor * (font.getHeight() + 2) + 2,
                                uiSprites, 62, 24, 12, 7);
                        drawFrameSprites(g, heroIndex, 1, screenWidth - 20 - memberPositions[1][0], 24, 0, frameCounter);
                    } else if (partyPhase == 2) {
                        drawImageRegion(g, memberPositions[swapCursor][0] - 13, memberPositions[swapCursor][1] - 40 + 24, uiSprites, cursorFrames[frameCounter % 2][0],
                                cursorFrames[frameCounter % 2][1], cursorFrames[frameCounter % 2][2], cursorFrames[frameCounter % 2][3]);
                        drawFrameSprites(g, GameState.partyOrder[swapCursor], 1, screenWidth - 20 - memberPositions[1][0], 24, 0, frameCounter);
                    }
                } else {
                    drawImageRegion(g, 4 + 87 * (heroIndex / 3), screenHeight / 2 - 20 - 68 + (heroIndex - heroIndex / 3) * 22 + 4, uiSprites, 62, 24, 12, 7);
                    drawFrameSprites(g, GameState.partyOrder[heroIndex], 1, screenWidth - 20 - memberPositions[1][0], 24, 0, frameCounter);
                    if (partyPhase == 3) {
                        drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                        g.setColor(16777215);
                        if (equipAllowed) {
                            g.drawString(messages[1] + pendingEquipName, 19, screenHeight - 51, 0);
                            g.drawString(messages[2], 19, screenHeight - 49 + font.getHeight(), 0);
                        } else {
                            g.drawString(GameState.memberNames[GameState.partyOrder[heroIndex]] + messages[3], 19,
                                    screenHeight - 51, 0);
                            g.drawString(pendingEquipName, 19, screenHeight - 49 + font.getHeight(), 0);
                        }
                    }
                }
                // The hint text is drawn in every phase except 3, which uses its own message
                // panel.
                if (partyPhase != 3) {
                    drawPagedText(g, changeHint, 4, screenHeight - 36, 0, 13082270, 14, 2, screenWidth, screenHeight);
                }
                frameCounter++;
                break;
            case 97:
                g.setColor(6761795);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, 0, 0, screenWidth / 2, 20, 1973789);
                drawHighlightBox(g, screenWidth / 2, 0, screenWidth / 2, 20, 1973789);
                g.setColor(16777215);
                g.drawString(questLabels[0], screenWidth / 4, 4, 16 | 1);
                g.drawString(questLabels[1], screenWidth / 4 * 3, 4, 16 | 1);
                g.drawString(questLabels[2], 4, screenHeight - 6 - 2 * font.getHeight(), 0);
                g.drawString(questLabels[3], 4, screenHeight - 4 - font.getHeight(), 0);
                g.setColor(13732870);
                g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
                g.drawLine(0, screenHeight - 9 - 2 * font.getHeight(), screenWidth, screenHeight - 9 - 2 * font.getHeight());
                g.setColor(0);
                g.drawLine(0, screenHeight - 10 - 2 * font.getHeight(), screenWidth, screenHeight - 10 - 2 * font.getHeight());
                g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                if (returnState == 98) {
                    // Quest rows are drawn in reverse: row i shows GameData.questTable[offerBaseRow + 4 -
                    // i], so offerBaseRow + 4 must be a valid row.
                    for (int i = 0; i < 5; i++) {
                        drawHighlightBox(g, 0, 24 + 28 * i, screenWidth, 22, 1973789);
                        g.setColor(16777215);
                        g.drawString(GameData.questCategories[GameData.questTable[offerBaseRow + 4 - i][0]], screenWidth / 4, 28 + 28 * i, 16 | 1);
                        g.drawString(GameData.rankCodes[GameData.questTable[offerBaseRow + 4 - i][2]], screenWidth / 4 * 3, 28 + 28 * i, 16 | 1);
                    }
                    // Quests with column 0 below 2 name a class, and offeredQuestTargets holds it one-based.
                    // The others name an item.
                    if (GameData.questTable[offerBaseRow + 4 - questCursor][0] < 2) {
                        g.drawString(GameState.monsterNames[offeredQuestTargets[questCursor] - 1], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                    } else {
                        g.drawString(GameData.itemTable[GameData.itemData[offeredQuestTargets[questCursor]][2]][0], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                    }
                    g.drawString(String.valueOf(GameData.questTable[offerBaseRow + 4 - questCursor][6]), 62, screenHeight - 4 - font.getHeight(), 0);
                    g.drawString(String.valueOf(GameData.questTable[offerBaseRow + 4 - questCursor][5]), screenWidth - 20, screenHeight - 6 - 2 * font.getHeight(), 0);
                    drawImageRegion(g, 6, 31 + 28 * questCursor, uiSprites, 62, 24, 12, 7);
                    break;
                }
                if (returnState == 94) {
                    // Only rows flagged 1 in column 0 are drawn, each at its own fixed position,
                    // so empty rows leave gaps.
                    for (int i = 0; i < townQuests.length; i++) {
                        if (townQuests[i][0] == 1) {
                            drawHighlightBox(g, 0, 24 + 28 * i, screenWidth, 22, 1973789);
                            g.setColor(16777215);
                            g.drawString(GameData.questCategories[townQuests[i][1]], screenWidth / 4, 28 + 28 * i, 16 | 1);
                            g.drawString(GameData.rankCodes[townQuests[i][5]], screenWidth / 4 * 3, 28 + 28 * i, 16 | 1);
                        }
                    }
                    if (listScrollTop > 0) {
                        if (townQuests[questCursor][0] == 1) {
                            if (townQuests[questCursor][1] < 2) {
                                g.drawString(GameState.monsterNames[townQuests[questCursor][2] - 1], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                            } else {
                                g.drawString(GameData.itemTable[GameData.itemData[townQuests[questCursor][2]][2]][0], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                            }
                            g.drawString(String.valueOf(townQuests[questCursor][4]), 62, screenHeight - 4 - font.getHeight(), 0);
                            g.drawString(String.valueOf(townQuests[questCursor][3]), screenWidth - 20, screenHeight - 6 - 2 * font.getHeight(), 0);
                        }
                        drawImageRegion(g, 6, 31 + 28 * questCursor, uiSprites, 62, 24, 12, 7);
                    }
                }
                break;
            case 98:
                // Chapter 26 plays track 0 and all other hotspot scenes play track 4. The global
                // choice made at the top of paint is overridden.
                if (placeIndex == 26) {
                    musicTrack = 0;
                } else {
                    musicTrack = 4;
                }
                playMusic(musicTrack);
                g.drawImage(backBuffer, 0, 0, 0);
                drawImageRegion(g, pointerX, pointerY - 14, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1], cursorFrames[cursorBlink % 2][2],
                        cursorFrames[cursorBlink % 2][3]);
                drawHighlightBox(g, screenWidth / 2 + 20, 2, screenWidth / 2 - 20, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 26, 5, digitSprites, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 7, 0);
                // Hotspot tables are indexed by placeIndex - 23, so this state needs placeIndex 23 or
                // above. The test uses strict bounds, so a cursor exactly on an edge is outside.
                for (int i = 0; i < GameData.buildingAreas[placeIndex - 23].length; i++) {
                    if (pointerX > GameData.buildingAreas[placeIndex - 23][i][0] && pointerX < GameData.buildingAreas[placeIndex - 23][i][0] + GameData.buildingAreas[placeIndex - 23][i][2]
                            && pointerY > GameData.buildingAreas[placeIndex - 23][i][1] && pointerY < GameData.buildingAreas[placeIndex - 23][i][1] + GameData.buildingAreas[placeIndex - 23][i][3]) {
                        townBuildingIndex = i;
                        hoverFlag = true;
                        break;
                    }
                    // Each non-matching area clears hoverFlag and the loop stops at the first
                    // match. Afterwards the flag is true only if some area holds the cursor; with
                    // no areas it keeps last frame's value.
                    hoverFlag = false;
                }
                if (hoverFlag) {
                    drawBorderedBox(g, 10, 10, 50, font.getHeight() + 10, 0, 0);
                    g.setColor(502775);
                    g.drawString(GameData.shopDialogues[placeIndex - 23][townBuildingIndex][0], 35, 15, 16 | 1);
                    if (buildingVisitStep == 1 && !storyEventActive) {
                        // The option menu needs at least three text entries. Entry 0 is the name,
                        // entry 1 the description, and the options start at 2.
                        if (GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length > 2) {
                            drawBorderedBox(g, screenWidth / 2, 18, screenWidth / 2 - 10, screenHeight / 4, 2164311, 1);
                            for (int i = 2; i < GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length; i++) {
                                g.setColor(16777215);
                                // Options share h/4 - 8 px evenly. On a 208 screen with two
                                // options that is 44 / 2, so 22 px apart.
                                g.drawString(GameData.shopDialogues[placeIndex - 23][townBuildingIndex][i], screenWidth / 4 * 3 - 10,
                                        22 + (screenHeight / 4 - 8) / (GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length - 2) * (i - 2), 0);
                            }
                            drawImageRegion(g, screenWidth / 2 + (screenWidth / 8 - 5 - 6),
                                    22 + (screenHeight / 4 - 8) / (GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length - 2) * buildingOptionCursor + 3, uiSprites, 62, 24, 12, 7);
                            drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                            g.setColor(16777215);
                            drawPagedText(g, GameData.shopDialogues[placeIndex - 23][townBuildingIndex][1], 22, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                        }
                    } else if (buildingVisitStep == 2 && !storyEventActive) {
                        drawDialogPanel(g, 1);
                        g.setColor(16758016);
                        g.drawString(GameData.shopDialogues[placeIndex - 23][townBuildingIndex][0], screenWidth / 2 - 7, screenHeight / 2 + 28, 16 | 1);
                        // Speaker ids below 4 use portraitImage. Others use row 1 of characterPortraitImage at
                        // column id % 5.
                        if (GameData.shopkeeperPortraits[townBuildingIndex] < 4) {
                            drawImageRegion(g, 9, screenHeight - 63 - 42, portraitImage, GameData.shopkeeperPortraits[townBuildingIndex] * 36, 0, 36, 42);
                        } else {
                            drawImageRegion(g, 9, screenHeight - 63 - 42, characterPortraitImage, GameData.shopkeeperPortraits[townBuildingIndex] % 5 * 36, 42, 36, 42);
                        }
                        drawPagedText(g, GameData.npcDialogues[placeIndex - 23][townBuildingIndex][buildingOptionCursor][resultFlag], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15,
                                screenHeight - 14);
                    }
                }
                drawDialog(g, storyEvent);
                drawWipe(g);
                cursorBlink++;
                break;
            case 99: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                // The title block is (font height + 8) per line and is centred vertically.
                int i = (font.getHeight() + 8) * exitMessageLines.length;
                for (int i1 = 0; i1 < exitMessageLines.length; i1++) {
                    g.setColor(16777215);
                    g.drawString(exitMessageLines[i1], screenWidth / 2, screenHeight / 2 - i / 2 + (font.getHeight() + 8) * i1, 16 | 1);
                }
                // After 1500 ms from lastTick the MIDlet is told to quit; until then the lines are
                // redrawn each frame.
                if (currentTime - lastTick >= 1500L) {
                    midlet.quit();
                }
                break;
            }
            // This is the first of a chain of sweep screens: 100, 121, 122, 114, 115, 123, 124,
            // then 102.
            case 100:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 46, 2);
                g.drawImage(backBuffer, 0, 0, 0);
                updateFadeIn(g, 0, screenHeight / 2, 65280, 0);
                // Nothing advances until fadeInCounter reaches 20. sceneStepDelay then climbs to 60 in 6
                // frames, and sceneStep climbs by 17 per frame.
                if (fadeInCounter == 20) {
                    if (sceneStepDelay < 60) {
                        sceneStepDelay += 10;
                    } else if (sceneStep < 255) {
                        sceneStep += 17;
                    }
                }
                // 17 * 15 = 255, so sceneStep lands exactly on 255 after 15 steps. A step that
                // does not divide 255 would never meet this equality test.
                if (sceneStep == 255) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        setState((byte) 121);
                    }
                }
                break;
            case 102:
                g.drawImage(logoImage, 0, 0, 0);
                g.drawImage(bannerImage, 0, 32, 0);
                drawOutlinedText(g, subtitleText, screenWidth / 2, 32 + bannerImage.getHeight(), 2640558, 13627894, 16 | 1);
                // For the first 3 frames the four sprites spread 10 px apart from the shared start
                // point, 30 px in all: sprite 0 up, 1 right, 2 down, 3 left.
                if (fadeInCounter < 3) {
                    menuSpritePositions[0][1] -= 10;
                    menuSpritePositions[1][0] += 10;
                    menuSpritePositions[2][1] += 10;
                    menuSpritePositions[3][0] -= 10;
                    fadeInCounter++;
                } else {
                    // A scroll moves each sprite out for 4 frames and back by the same offsets for
                    // 4. After 8 frames positions are restored and sceneStep, used as the step
                    // counter, goes back to 0.
                    if (menuRotatingLeft) {
                        if (sceneStep < 4) {
                            menuSpritePositions[0][1] += dirOffsets[0][1];
                            menuSpritePositions[0][0] += dirOffsets[0][0];
                            menuSpritePositions[1][0] += dirOffsets[1][0];
                            menuSpritePositions[1][1] += dirOffsets[1][1];
                            menuSpritePositions[2][0] -= dirOffsets[2][0];
                            menuSpritePositions[2][1] += dirOffsets[2][1];
                            menuSpritePositions[3][0] += dirOffsets[3][0];
                            menuSpritePositions[3][1] -= dirOffsets[3][1];
                        } else if (sceneStep < 8) {
                            menuSpritePositions[0][1] -= dirOffsets[0][1];
                            menuSpritePositions[0][0] -= dirOffsets[0][0];
                            menuSpritePositions[1][0] -= dirOffsets[1][0];
                            menuSpritePositions[1][1] -= dirOffsets[1][1];
                            menuSpritePositions[2][0] += dirOffsets[2][0];
                            menuSpritePositions[2][1] -= dirOffsets[2][1];
                            menuSpritePositions[3][0] -= dirOffsets[3][0];
                            menuSpritePositions[3][1] += dirOffsets[3][1];
                        }
                        if (sceneStep < 8) {
                            sceneStep++;
                        } else {
                            menuRotatingLeft = false;
                            sceneStep = 0;
                        }
                    }
                    if (canScrollDown) {
                        if (sceneStep < 4) {
                            menuSpritePositions[0][0] -= dirOffsets[0][0];
                            menuSpritePositions[0][1] += dirOffsets[0][1];
                            menuSpritePositions[1][0] += dirOffsets[1][0];
                            menuSpritePositions[1][1] -= dirOffsets[1][1];
                            menuSpritePositions[2][0] += dirOffsets[2][0];
                            menuSpritePositions[2][1] += dirOffsets[2][1];
                            menuSpritePositions[3][0] += dirOffsets[3][0];
                            menuSpritePositions[3][1] += dirOffsets[3][1];
                        } else if (sceneStep < 8) {
                            menuSpritePositions[0][0] += dirOffsets[0][0];
                            menuSpritePositions[0][1] -= dirOffsets[0][1];
                            menuSpritePositions[1][0] -= dirOffsets[1][0];
                            menuSpritePositions[1][1] += dirOffsets[1][1];
                            menuSpritePositions[2][0] -= dirOffsets[2][0];
                            menuSpritePositions[2][1] -= dirOffsets[2][1];
                            menuSpritePositions[3][0] -= dirOffsets[3][0];
                            menuSpritePositions[3][1] -= dirOffsets[3][1];
                        }
                        if (sceneStep < 8) {
                            sceneStep++;
                        } else {
                            canScrollDown = false;
                            sceneStep = 0;
                        }
                    }
                }
                for (int i = 0; i < menuSpritePositions.length; i++) {
                    drawImageRegion(g, menuSpritePositions[i][0] - 9, menuSpritePositions[i][1] - 12, heroSpriteSheet, 0, i * 24, 18, 24);
                }
                // While idle, the current label is shown in a full-size box.
                if (!menuRotatingLeft && !canScrollDown) {
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight / 4 * 3 - 10 - font.getHeight() / 2 - 5, 60, font.getHeight() + 10, 0, 0);
                    drawImageRegion(g, screenWidth / 2 - 3, screenHeight / 4 * 3 - 10 + font.getHeight() / 2 + 2, uiSprites, 87, 24, 6, 8);
                    // Label 1 is greyed while saveState is below 2.
                    if (saveState < 2 && mainMenuCursor == 1) {
                        g.setColor(9276293);
                    } else {
                        g.setColor(16711680);
                    }
                    g.drawString(buttonLabels[mainMenuCursor], screenWidth / 2, screenHeight / 4 * 3 - 10 - font.getHeight() / 2, 16 | 1);
                } else {
                    // During a scroll the box height follows sceneStep / 8, so it grows over the 8
                    // steps.
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight / 4 * 3 - 10 - font.getHeight() * sceneStep / 8 / 2 - 5, 60,
                            font.getHeight() * sceneStep / 8 + 10, 0, 0);
                }
                // Once the quit wipe finishes, the title images are released and the state changes
                // to nextState.
                if (screenExitRequested) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        setState(nextState);
                        mainMenuCursor = 0;
                        heroSpriteSheet = null;
                        bannerImage = null;
                        enemyImage = null;
                        screenExitRequested = false;
                    }
                }
                break;
            case 103:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawScene(backGraphics, sceneLayer);
                g.drawImage(backBuffer, 0, 0, 0);
                if (StageMap.itemChosen) {
                    drawBorderedBox(g, screenWidth / 2 - 60, screenHeight / 2 - 10, 120, 20, 0, 0);
                    String itemName = null;
                    switch (StageMap.selectedProps[0]) {
                        case 0:
                            itemName = GameData.weaponNames[GameData.weaponStats[StageMap.selectedProps[1]][2]];
                            break;
                        case 1:
                            itemName = GameData.armorNames[GameData.armorStats[StageMap.selectedProps[1]][2]];
                            break;
                        case 2:
                            itemName = GameData.accessoryNames[GameData.accessoryData[StageMap.selectedProps[1]][2]];
                            break;
                        case 3:
                        case 4:
                            itemName = GameData.itemTable[GameData.itemData[StageMap.selectedProps[1]][2]][0];
                            break;
                        default:
                            break;
                    }
                    // StageMap.itemNoticeFrames / 2 % 3 is 0 on frames 0-1 and 6-7, and so on. The pickup message
                    // is hidden 2 frames out of every 6 and shown for the other 4.
                    if (StageMap.itemNoticeFrames / 2 % 3 != 0) {
                        g.setColor(16777215);
                        // The prefix is right-aligned to the centre (RIGHT | TOP) and the item
                        // name starts there.
                        g.drawString(messages[35], screenWidth / 2, screenHeight / 2 - 10 + 3, 8 | 16);
                        g.setColor(15709440);
                        g.drawString(itemName, screenWidth / 2, screenHeight / 2 - 10 + 3, 0);
                    }
                }
                // The notice is cleared after 21 frames.
                if (StageMap.itemChosen) {
                    StageMap.itemNoticeFrames++;
                    if (StageMap.itemNoticeFrames == 21) {
                        StageMap.itemNoticeFrames = 0;
                        StageMap.itemChosen = false;
                    }
                }
                // wipeActive is raised only while placeNameFrames is 0, so the wipe is armed once.
                // During the ten frames of drawBattle that follow, the counter is nonzero and the
                // wipe is not started again.
                if ((choiceConfirmed || mapExitQueued) && placeNameFrames == 0) {
                    wipeActive = true;
                }
                drawDialog(g, storyEvent);
                drawWipe(g);
                // A queued battle waits for the wipe to finish. It then calls drawBattle on eleven
                // frames (counter 0 through 10) and only then changes state. A negative
                // destination in column 4 of the spawn entry skips the battle and returns to the
                // world map in state 127.
                if (mapExitQueued && !wipeActive) {
                    if (StageMap.spawnPoints[placeIndex][queuedExit][4] >= 0) {
                        drawPlaceNameBox(g, StageMap.spawnPoints[placeIndex][queuedExit][4]);
                        if (placeNameFrames == 10) {
                            // Every map node whose stage id equals the destination gets a 1. That
                            // makes it drawn and hoverable in state 127. nodeUnlocked, doorScenes and
                            // nodePositions are parallel arrays, so they must keep the same
                            // length.
                            for (int i = 0; i < nodeUnlocked.length; i++) {
                                if (doorScenes[i] == StageMap.spawnPoints[placeIndex][queuedExit][4]) {
                                    nodeUnlocked[i] = 1;
                                }
                            }
                            // StageMap.entrySpawnIndex and the new placeIndex are both read from
                            // spawnPoints[placeIndex], so entrySpawnIndex must be copied before placeIndex
                            // is overwritten on the next line. In the other order it would come
                            // from the destination's row.
                            StageMap.entrySpawnIndex = StageMap.spawnPoints[placeIndex][queuedExit][5];
                            placeIndex = StageMap.spawnPoints[placeIndex][queuedExit][4];
                            placeNameFrames = 0;
                            mapExitQueued = false;
                            // Destinations below 23 reuse this tile-map state. 23 and above go to
                            // the hotspot scene, whose tables are indexed by placeIndex - 23.
                            if (placeIndex < 23) {
                                setState((byte) 103);
                            } else {
                                setState((byte) 98);
                            }
                        } else {
                            placeNameFrames++;
                        }
                    } else {
                        engine.clearStage();
                        setState((byte) 127);
                    }
                }
                // A started battle runs the same eleven-frame drawBattle sequence once the wipe is
                // done, but it always ends in state 98.
                if (choiceConfirmed && !wipeActive) {
                    drawPlaceNameBox(g, placeIndex);
                    if (placeNameFrames == 10) {
                        placeNameFrames = 0;
                        choiceConfirmed = false;
                        setState((byte) 98);
                        break;
                    }
                    placeNameFrames++;
                }
                break;
            case 104:
                g.drawImage(backBuffer, 0, 0, 0);
                for (int i = 0; i < menuItems.length; i++) {
                    int lift;
                    // The selected tab is raised 2 px, with a black block under it as shadow.
                    if (i == optionCursor) {
                        lift = 2;
                        g.setColor(0);
                        // Each tab is (w - 2) / n wide; 4 tabs on a 176 screen are 43 px.
                        g.fillRect(2 + i * (screenWidth - 2) / menuItems.length + lift / 2, screenHeight - 22,
                                (screenWidth - 2) / menuItems.length - 2 - lift / 2, 20);
                    } else {
                        lift = 0;
                    }
                    drawBorderedBox(g, 2 + i * (screenWidth - 2) / menuItems.length - lift / 2, screenHeight - 22 - lift, (screenWidth - 2) / menuItems.length - 2, 20, 0, 0);
                    g.setColor(16777215);
                    if (i == optionCursor) {
                        g.setColor(16711680);
                    }
                    g.drawString(menuItems[i], 2 + i * (screenWidth - 2) / menuItems.length - lift / 2 + ((screenWidth - 2) / menuItems.length - 2) / 2,
                            screenHeight - 18 - lift, 16 | 1);
                }
                break;
            case 106:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawBorderedBox(g, screenWidth / 2 - 60, screenHeight / 2 - 10, 120, 20, 4539467, 0);
                g.setColor(15709440);
                g.drawString(messages[31], screenWidth / 2 - 14, screenHeight / 2 - 6, 16 | 8);
                g.setColor(16777215);
                for (int i = 0; i < onOffLabels.length; i++) {
                    g.drawString(onOffLabels[i], screenWidth / 2 + 6 + i * 32, screenHeight / 2 - 6, 0);
                }
                // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which put the two labels in the
                // bottom corners.
                g.drawString(confirmLabels[0], 0, screenHeight, 36);
                g.drawString(confirmLabels[1], screenWidth, screenHeight, 40);
                // The cursor moves 32 px per button, matching the label spacing above.
                drawImageRegion(g, screenWidth / 2 - 10 + soundCursor * 32, screenHeight / 2 - 3, uiSprites, 62, 24, 12, 7);
                break;
            case 107:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                // Ten lines are shown from creditScroll, so creditScroll + 10 must not exceed the
                // number of lines.
                for (int i = creditScroll; i < creditScroll + 10; i++) {
                    g.drawString(creditLines[i], 14, 9 + (i - creditScroll) * (font.getHeight() + 2), 0);
                }
                g.drawString(confirmLabels[0], 0, screenHeight, 36);
                g.drawString(confirmLabels[1], screenWidth, screenHeight, 40);
                // The down arrow appears while lines remain below the window.
                if (creditScroll < creditLines.length - 10) {
                    drawImageRegion(g, screenWidth - 15, screenHeight - (font.getHeight() + 10), uiSprites, 124, 10, 7, 4);
                }
                break;
            case 108:
                paintList(g);
                drawDialog(g, storyEvent);
                break;
            case 114:
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 27, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                updateFadeIn(g, 0, screenHeight - 20, 14949308, 0);
                if (fadeInCounter == 20) {
                    // sceneStepDelay must reach w - 10, 166 on a 176 screen, which takes 17 steps of
                    // 10. Then sceneStep counts to exactly 10.
                    if (sceneStepDelay < screenWidth - 10) {
                        sceneStepDelay += 10;
                    } else if (sceneStep < 10) {
                        sceneStep++;
                    }
                }
                // sceneStep steps by 1, so it is certain to meet 10.
                if (sceneStep == 10) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        setState((byte) 115);
                    }
                }
                break;
            case 115:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 40, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                updateFadeIn(g, 20, 0, 15000538, 1);
                if (fadeInCounter == 20) {
                    // h - 10 is 198 on a 208 screen, which takes 20 steps of 10 before sceneStep
                    // starts.
                    if (sceneStepDelay < screenHeight - 10) {
                        sceneStepDelay += 10;
                    } else if (sceneStep < 10) {
                        sceneStep++;
                    }
                }
                if (sceneStep == 10) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        setState((byte) 123);
                    }
                }
                break;
            case 121:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 5, 0);
                updateFadeIn(backGraphics, 0, 20, 16711680, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                if (fadeInCounter == 20) {
                    // sceneStepDelay reaches 60 in 6 steps, then sceneStep counts to 10.
                    if (sceneStepDelay < 60) {
                        sceneStepDelay += 10;
                    } else if (sceneStep < 10) {
                        sceneStep++;
                    }
                }
                if (sceneStep == 10) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        setState((byte) 122);
                    }
                }
                break;
            case 122:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 12, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                updateFadeIn(g, screenWidth - 20, 0, 255, 1);
                if (fadeInCounter == 20) {
                    // Same timing as state 115: 20 steps to pass 198, then 10 more.
                    if (sceneStepDelay < screenHeight - 10) {
                        sceneStepDelay += 10;
                    } else if (sceneStep < 10) {
                        sceneStep++;
                    }
                }
                if (sceneStep == 10) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        setState((byte) 114);
                    }
                }
                break;
            case 123:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backBuffer, 0, 0, 0);
                for (int i = 0; i < 3; i++) {
                    drawFrameSprites(g, i, i, 0, 0, 0, frameCounter);
                }
                for (int i = 0; i < enemySlotPositions.length; i++) {
                    g.drawImage(introCreatureImage, enemySlotPositions[i][0], enemySlotPositions[i][1], 0);
                    g.drawImage(spriteImages[8], enemySlotPositions[i][0] + 14, enemySlotPositions[i][1] + 38, 0);
                }
                frameCounter++;
                updateFadeIn(g, 0, screenHeight / 3, 16501256, 0);
                if (fadeInCounter == 20) {
                    // For sceneStep 0-11 the sprite glides toward the centre at w/2/10 and h/2/10
                    // per step. On 176 by 208 that is 8 and 10 px, so it reaches 88, 110 at step
                    // 11.
                    if (sceneStep < 12) {
                        drawImageRegion(g,
                                screenWidth / 2 / 10 * sceneStep + state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][1]
                                        - state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][3] / 2,
                                screenHeight / 2 / 10 * sceneStep + state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][2]
                                        - state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][4] / 2,
                                spriteImages[state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][0]],
                                state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][1],
                                state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][2],
                                state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][3],
                                state.partSprites[state.partLayouts[5][0][frameCounter % state.partLayouts[5][0].length][0]][4]);
                    } else if (sceneStep > 20) {
                        // From step 21 a white disc grows by 20 px per step, and a black disc
                        // inside it grows by 15. At step 21 they are 190 and 45 px wide.
                        g.setColor(16777215);
                        g.fillArc(screenWidth / 2 - (10 + (sceneStep - 12) * 20) / 2, screenHeight / 2 - (10 + (sceneStep - 12) * 20) / 2,
                                10 + (sceneStep - 12) * 20, 10 + (sceneStep - 12) * 20, 0, 360);
                        g.setColor(0);
                        g.fillArc(screenWidth / 2 - (30 + (sceneStep - 20) * 15) / 2, screenHeight / 2 - (30 + (sceneStep - 20) * 15) / 2,
                                30 + (sceneStep - 20) * 15, 30 + (sceneStep - 20) * 15, 0, 360);
                    } else {
                        // From step 12 to 20 the white disc grows by 10 px per step, from 10 to 90
                        // px.
                        g.setColor(16777215);
                        g.fillArc(screenWidth / 2 - (10 + (sceneStep - 12) * 10) / 2, screenHeight / 2 - (10 + (sceneStep - 12) * 10) / 2,
                                10 + (sceneStep - 12) * 10, 10 + (sceneStep - 12) * 10, 0, 360);
                    }
                    sceneStep++;
                }
                // After 40 steps the back buffer resources are released and the sequence moves on
                // to 124.
                if (sceneStep == 40) {
                    fadeInCounter = 0;
                    sceneStep = 0;
                    sceneStepDelay = 0;
                    introCreatureImage = null;
                    engine.clearStage();
                    setState((byte) 124);
                }
                break;
            case 124:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The message is drawn plain for the first 10 frames.
                if (fadeInCounter < 10) {
                    g.setColor(16777215);
                    g.drawString(messageText, screenWidth / 2, screenHeight / 2, 32 | 1);
                } else {
                    if (sceneStep < 2) {
                        drawOutlinedText(g, messageText, screenWidth / 2, screenHeight / 2, 16381447, 16777215, 32 | 1);
                        // fadeInCounter is set back to 7, and the ++ at the bottom makes it 8. That
                        // gives two plain frames before the next outlined one, so the text flashes
                        // twice before sceneStep passes 2.
                        fadeInCounter = 7;
                    } else {
                        // Steps 2-19 move six sprites diagonally up and right, 10 px per step.
                        if (sceneStep < 20) {
                            int[][] trail = {{0, screenHeight}, {-18, screenHeight - 20}, {-24, screenHeight + 24}, {-26, screenHeight}, {-40, screenHeight - 12},
                                    {-38, screenHeight + 12}};
                            for (int i = 0; i < trail.length; i++) {
                                drawImageRegion(g, trail[i][0] + (sceneStep - 2) * 10, trail[i][1] - (sceneStep - 2) * 10, enemyImage, frameCounter % 4 * 21, 46, 21,
                                        23);
                            }
                        } else if (sceneStep >= 29) {
                            // From step 29 everything slides left 10 px per step.
                            g.drawImage(logoImage, 0, 0, 0);
                            int[][] groupA = {{screenWidth + 30, 50}, {screenWidth + 50, 75}, {screenWidth + 65, 60}};
                            int[][] groupB = {{screenWidth + 70, 40}, {screenWidth + 30, 85}, {screenWidth + 45, 90}, {screenWidth + 20, 70}};
                            for (int i = 0; i < groupA.length; i++) {
                                // The banner is revealed from the right from step 34, gaining 10
                                // px per step, and is drawn whole from step 50.
                                if (sceneStep > 33 && sceneStep < 50) {
                                    drawImageRegion(g, screenWidth - (sceneStep - 33) * 10, 32, bannerImage, bannerImage.getWidth() - (sceneStep - 33) * 10, 0,
                                            (sceneStep - 33) * 10, bannerImage.getHeight());
                                } else if (sceneStep >= 50) {
                                    g.drawImage(bannerImage, 0, 32, 0);
                                }
                                drawImageRegion(g, screenWidth - 8 - (sceneStep - 29) * 10, 55, enemyImage, frameCounter % 4 * 21, 23, 21, 23);
                                drawImageRegion(g,
                                        groupA[i][0] - (sceneStep - 29) * 10 + state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][1]
                                                - state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][3] / 2,
                                        groupA[i][1] + state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][2]
                                                - state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][4] / 2,
                                        spriteImages[state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][0]],
                                        state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][1],
                                        state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][2],
                                        state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][3],
                                        state.partSprites[state.partLayouts[10][0][frameCounter % state.partLayouts[10][0].length][0]][4]);
                            }
                            for (int i = 0; i < groupB.length; i++) {
                                drawImageRegion(g,
                                        groupB[i][0] - (sceneStep - 29) * 10 + state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][1]
                                                - state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][3] / 2,
                                        groupB[i][1] + state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][2]
                                                - state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][4] / 2,
                                        spriteImages[state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][0]],
                                        state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][1],
                                        state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][2],
                                        state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][3],
                                        state.partSprites[state.partLayouts[10][1][frameCounter % state.partLayouts[10][1].length][0]][4]);
                            }
                        } else {
                            // Steps 20-28 open two black bars from the middle by 13 px per step.
                            // At 28, 8 * 13 = 104 = h/2, so they are gone on a 208 screen.
                            g.drawImage(logoImage, 0, 0, 0);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight / 2 - (sceneStep - 20) * 13);
                            g.fillRect(0, screenHeight / 2 + (sceneStep - 20) * 13, screenWidth, screenHeight / 2 - (sceneStep - 20) * 13);
                        }
                        frameCounter++;
                    }
                    // At step 53 the title menu starts with all four sprites at the same point,
                    // which state 102 then spreads apart.
                    if (sceneStep == 53) {
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        enemyImage = null;
                        // All four rows must hold the same start point, because the first 3 frames
                        // of state 102 offset them from it.
                        menuSpritePositions = new int[][]{{screenWidth / 2, screenHeight / 4 * 3}, {screenWidth / 2, screenHeight / 4 * 3}, {screenWidth / 2, screenHeight / 4 * 3},
                                {screenWidth / 2, screenHeight / 4 * 3}};
                        setState((byte) 102);
                    } else {
                        sceneStep++;
                    }
                }
                fadeInCounter++;
                break;
            case 125:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (introPhase == -1) {
                    engine.drawScene(backGraphics, 1);
                    g.drawImage(backBuffer, 0, 0, 0);
                    int i = 0;
                    int i1 = 2;
                    // The player moves down 8 px for frames 0-5, right for 6-12 and down for
                    // 13-14. Every position is recorded in followerTrail so the follower can replay
                    // the path.
                    if (introFrame >= 0) {
                        if (introFrame < 15) {
                            if (introFrame < 6) {
                                StageMap.playerOffsetY += 8;
                            } else if (introFrame < 13) {
                                StageMap.playerOffsetX += 8;
                                // Sheet row 1 is used while moving right; row 2 otherwise.
                                i1 = 1;
                            } else {
                                StageMap.playerOffsetY += 8;
                            }
                            followerTrail[introFrame][0] = StageMap.cameraX + StageMap.playerOffsetX;
                            followerTrail[introFrame][1] = StageMap.cameraY + StageMap.playerOffsetY;
                        } else if (introFrame < 20) {
                            // Frames 15-19 add points below the player's last spot, 8 px further
                            // down each time, without moving the player. followerTrail needs at least
                            // 20 rows.
                            followerTrail[introFrame][0] = StageMap.cameraX + StageMap.playerOffsetX;
                            followerTrail[introFrame][1] = StageMap.cameraY + StageMap.playerOffsetY + (introFrame - 14) * 8;
                        }
                        drawImageRegion(g, StageMap.cameraX + StageMap.playerOffsetX, StageMap.cameraY + StageMap.playerOffsetY, StageMap.playerSprite, StageMap.animOrder[introFrame / 2 % 4] * 18, 24 * i1, 18, 24);
                        // The follower replays the recorded position from 6 frames earlier, so it
                        // trails the player along the same path.
                        if (introFrame > 5 && introFrame < 25) {
                            int i4;
                            if (introFrame < 10) {
                                i4 = 2;
                            } else if (introFrame < 14) {
                                i4 = 1;
                            } else {
                                i4 = 2;
                            }
                            drawImageRegion(g, followerTrail[introFrame - 6][0], followerTrail[introFrame - 6][1], prologueFollowerImage, StageMap.animOrder[introFrame / 2 % 4] * 16, 27 * i4, 16, 27);
                        } else if (introFrame >= 25) {
                            drawImageRegion(g, followerTrail[19][0], followerTrail[19][1], prologueFollowerImage, StageMap.animOrder[introFrame / 2 % 4] * 16, 27 * i, 16, 27);
                            // Each dialogue line lasts 20 frames: frames 25-44 show line 0 and
                            // 45-64 line 1. Even lines put the portrait on the left and odd lines
                            // on the right.
                            int line = (introFrame - 25) / 20;
                            if (line < GameData.farewellLines.length) {
                                int portraitX = 9;
                                int nameOffset = -7;
                                if (line % 2 == 1) {
                                    portraitX = screenWidth - 45;
                                    nameOffset = 7;
                                }
                                drawDialogPanel(g, line % 2 + 1);
                                drawPagedText(g, GameData.farewellLines[line], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                                g.setColor(16777215);
                                g.drawString(GameData.characterNames[line % 2], screenWidth / 2 + nameOffset, screenHeight / 2 + 28, 16 | 1);
                                drawImageRegion(g, portraitX, screenHeight - 63 - 42, characterPortraitImage, 144, 0 + line % 2 * 42, 36, 42);
                            } else {
                                // After the last line the follower walks down 4 px per frame. Once
                                // it is past the bottom edge the option menu opens, with
                                // introFrame reused as its cursor.
                                followerTrail[19][1] += 4;
                                if (followerTrail[19][1] > screenHeight) {
                                    introPhase = 0;
                                    introFrame = 0;
                                }
                            }
                        }
                    }
                    // The frame counter holds still while a wipe is running.
                    if (!wipeActive && introPhase == -1) {
                        introFrame++;
                    }
                } else {
                    engine.drawScene(backGraphics, 0);
                    g.drawImage(backBuffer, 0, 0, 0);
                    if (introPhase == 0) {
                        drawHighlightBox(g, 0, 0, screenWidth, font.getHeight() * 2 + 18, 1973789);
                        g.setColor(16777215);
                        g.drawString(GameData.tutorialPrompts[0], screenWidth / 2, 8, 16 | 1);
                        g.drawString(GameData.tutorialPrompts[1], screenWidth / 3, font.getHeight() + 10, 0);
                        g.drawString(GameData.tutorialPrompts[2], screenWidth / 3 * 2, font.getHeight() + 10, 0);
                        // introFrame now indexes the two options. The cursor sits 8 px left of w/3
                        // * (option + 1).
                        drawImageRegion(g, screenWidth / 3 * (introFrame + 1) - 8, font.getHeight() + 13, uiSprites, 124, 14, 4, 7);
                    } else if (introPhase == 1) {
                        drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2) * 6 + 16, 1973789);
                        drawPagedText(g, GameData.controlsIntro, 14, 8, 0, 16777215, 12, 6, screenWidth - 15, (font.getHeight() + 2) * 6 + 2);
                    }
                }
                drawWipe(g);
                break;
            case 126:
                playMusic(musicTrack);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backBuffer, 0, 0, 0);
                drawBattle(g);
                // The wipe overlay is only drawn while battleState is below 5.
                if (battleState < 5) {
                    drawWipe(g);
                }
                break;
            case 127: {
                g.drawImage(logoImage, 0, 0, 0);
                int selected = -1;
                // Only nodes flagged 1 are drawn and tested. Hovering a node writes placeIndex
                // straight away, so placeIndex follows the cursor before anything is chosen.
                for (int i1 = 0; i1 < nodeUnlocked.length; i1++) {
                    if (nodeUnlocked[i1] == 1) {
                        drawImageRegion(g, nodePositions[i1][0], nodePositions[i1][1], uiSprites, 99, 22, 7, 7);
                        // The hit box is 15 px square around the 7 px icon, from node - 4 to node
                        // + 11 with strict bounds.
                        if (pointerX > nodePositions[i1][0] - 4 && pointerX < nodePositions[i1][0] + 11 && pointerY > nodePositions[i1][1] - 4 && pointerY < nodePositions[i1][1] + 11) {
                            placeIndex = doorScenes[i1];
                            selected = i1;
                            hoverFlag = true;
                        } else if (i1 == nodeUnlocked.length - 1 && selected == -1) {
                            hoverFlag = false;
                        }
                    } else if (i1 == nodeUnlocked.length - 1 && selected == -1) {
                        hoverFlag = false;
                    }
                }
                if (hoverFlag) {
                    drawImageRegion(g, nodePositions[selected][0], nodePositions[selected][1] - 14, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1],
                            cursorFrames[cursorBlink % 2][2], cursorFrames[cursorBlink % 2][3]);
                    // The name box is sized at 12 px per character plus 10.
                    drawBorderedBox(g, 10, 10, placeNames[placeIndex].length() * 12 + 10, font.getHeight() + 10, 0, 0);
                    g.setColor(502775);
                    g.drawString(placeNames[placeIndex], 15, 15, 0);
                } else {
                    drawImageRegion(g, pointerX, pointerY - 10, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1], cursorFrames[cursorBlink % 2][2],
                            cursorFrames[cursorBlink % 2][3]);
                }
                cursorBlink++;
                drawDialog(g, storyEvent);
                if (screenExitRequested && !storyEventActive) {
                    // As in state 103, the wipe is armed only while the counter is 0. Eleven
                    // frames of drawBattle then run before the change to nextState.
                    if (placeNameFrames == 0) {
                        wipeActive = true;
                    }
                    drawWipe(g);
                    if (!wipeActive) {
                        drawPlaceNameBox(g, placeIndex);
                        // The map logo is released and the battle flags are cleared before
                        // leaving, so a new battle starts from queuedExit 0.
                        if (placeNameFrames == 10) {
                            mapExitQueued = false;
                            queuedExit = 0;
                            placeNameFrames = 0;
                            logoImage = null;
                            setState(nextState);
                            screenExitRequested = false;
                            break;
                        }
                        placeNameFrames++;
                    }
                    break;
                }
                drawWipe(g);
                break;
            }
            default:
                break;
        }
    }
    byte subState = 0;
    public static int battleSkillIndex = 0;
    public static int specialEncounter = 0;
    public static int battleSkillScroll = 0;
    public static int activeUnit = 0;
    public static int lastActiveUnit = 0;
    public static byte queuedExit = 0;
    Image commandIconSheet = null;
    static boolean attackPending = false;
    boolean lossSceneShown = false;
    int enemySkill;
    static int activeMember = 1;
    static int focusSlot = 1;
    short[][][] frameTable;

    /**
     * Draws one battle frame and advances the battle state machine, since game logic runs inside
     * the paint and every counter moves once per call. battleState selects the phase: -1 help
     * page, 0 slide-in, 1 energy charging, 2 action ring, 3 skill list, 4 target cursor, 5 effect
     * and damage, 6 victory, 7 defeat, 8 slide-out.
     */
    void drawBattle(Graphics graphics)
    {
        int count;
        int i;
        Graphics g = graphics;

        // At most three members are drawn, hit by group skills and checked for survivors.
        count = GameState.memberCount;
        if (GameState.memberCount > 3) {
                count = 3;
        }
        // Phase 5 skips the party here, because the effect and popup code below draws it. With one
        // member, only activeMember is drawn.
        if (GameState.memberCount > 1) {
            for (i = 0; i < count; ++i) {
                if (battleState != 0
                    && battleState != 8) {
                    if (battleState == 5) {
                        continue;
                    }
                    // Status 6 marks a downed member, drawn with the fixed frame 2 instead of the
                    // idle cycle. Charging requires status 0.
                    if (GameState.stats[GameState.partyOrder[i]][8] == 6) {
                        drawFrameSprites(
                            g,
                            GameState.partyOrder[i],
                            i,
                            0,
                            0,
                            GameState.stats[GameState.partyOrder[i]][8],
                            2);
                    } else {
                        drawFrameSprites(g, GameState.partyOrder[i],
                            i,
                            0,
                            0,
                            GameState.stats[GameState.partyOrder[i]][8], frameCounter/2);
                    }
                } else if (battleState == 0) {
                    if (GameState.stats[GameState.partyOrder[i]][8] == 6) {
                        drawFrameSprites(g, GameState.partyOrder[i],
                            i,
                            -100 + animFrame*10,
                            0,
                            GameState.stats[GameState.partyOrder[i]][8],
                            2);
                    } else {
                        drawFrameSprites(g, GameState.partyOrder[i], i,
                            -100 +animFrame*10,
                            0,
                            GameState.stats[GameState.partyOrder[i]][8], frameCounter/2);
                    }
                } else {
                    drawFrameSprites(g, GameState.partyOrder[i],
                        i,
                        -100 + animFrame*10,
                        0,
                        0,
                        0);
                }
            }
        } else if (battleState == 0 || battleState == 8) {
            if (battleState == 0) {
                if (GameState.stats[GameState.partyOrder[activeMember]][8] == 6) {
                    drawFrameSprites(g,
                        GameState.partyOrder[activeMember],
                        activeMember,
                        -100 + animFrame*10,
                        0,
                        GameState.stats[GameState.partyOrder[activeMember]][8],
                        2);
                } else {
                    drawFrameSprites(g,
                        GameState.partyOrder[activeMember],
                        activeMember,
                        -100 + animFrame*10,
                        0,
                        GameState.stats[GameState.partyOrder[activeMember]][8],
                        frameCounter);
                }
            } else {
                drawFrameSprites(g, GameState.partyOrder[activeMember],
                    activeMember,
                    -100 + animFrame*10,
                    0,
                    0,
                    0);
            }
        } else if (battleState != 5) {
            if (GameState.stats[GameState.partyOrder[activeMember]][8] != 6)
                drawFrameSprites(g, GameState.partyOrder[activeMember],
                    activeMember, 0, 0,
                    GameState.stats[GameState.partyOrder[activeMember]][8],
                    frameCounter);
            else
                drawFrameSprites(g, GameState.partyOrder[activeMember],
                    activeMember, 0,
                    0,
                    GameState.stats[GameState.partyOrder[activeMember]][8],
                    2);
        }
        if (battleState != 0 && battleState != 5) {
            for (i = 0; i < battleEnemyImages.length; ++i) {
                // Enemy icons are centred in 53 by 45 cells, so an icon 33 px wide is offset (53 -
                // 33) / 2 = 10 px.
                if (battleSlots[i][battleSlots[i].length - 1] == 0) {
                    g.drawImage(battleEnemyImages[i],
                        enemySlotPositions[i][0] + (53 - battleEnemyImages[i].getWidth()) / 2,
                        enemySlotPositions[i][1] + (45 - battleEnemyImages[i].getHeight()) / 2,
                        0);
                        drawImageRegion(g, screenWidth - 69, screenHeight -44 + i*9, hudImage, 0, 22, 61, 5);
                    g.setColor(452410);
                    // The 61 px bar empties from the left: x moves right by the lost share, and
                    // the width is the remaining share. With max 200 and hp 50, the x offset is
                    // 150 * 61 / 200 = 45 and the width is 50 * 61 / 200 = 15.
                    g.fillRoundRect(screenWidth - 69 + ((GameState.monsterStats[battleSlots[i][0]][1] - battleSlots[i][2]) * 61) / GameState.monsterStats[battleSlots[i][0]][1],
                        screenHeight - 43 + i * 9,
                        (battleSlots[i][2] * 61) / GameState.monsterStats[battleSlots[i][0]][1],
                        2,
                        8,
                        8);
                }
            }
        }
        if (battleState == 0) {
            for (i = 0; i < battleSlots.length; ++i) {
                if (battleSlots[i][battleSlots[i].length - 1] == 0) {
                    // Enemies start (screenWidth - 86) px to the right and move by a step of that
                    // distance / 11 each frame. At 176 px wide that is 90 px in steps of 8,
                    // leaving 2 px at frame 11 because the step is rounded down.
                    g.drawImage(battleEnemyImages[i],
                        enemySlotPositions[i][0]
                        + (53 - battleEnemyImages[i].getWidth()) / 2
                        + (screenWidth - 86)
                        - animFrame * ((screenWidth - 86) / 11),
                        enemySlotPositions[i][1] + (45 - battleEnemyImages[i].getHeight()) / 2,
                        0);
                }
            }
            // The phase ends once animFrame reaches 11; animFrame is advanced at the end of the
            // method. With nextState 125 and tutorialAccepted set, the help page (-1) opens instead of
            // charging.
            if (animFrame < 11) 
                battleState = 0;
            else if (nextState == 125 && tutorialAccepted == true)
                battleState = -1;
                else
                battleState = 1;
        } else if (battleState == 1) {
            drawImageRegion(g,
                    memberPositions[focusSlot][0] -13,
                    memberPositions[focusSlot][1] -40,
                    uiSprites,
                cursorFrames[animFrame%2][0],
                cursorFrames[animFrame%2][1],
                cursorFrames[animFrame%2][2],
                cursorFrames[animFrame%2][3]);
            if (storyEventActive == false) {
                if (GameState.partyEnergy.length == 1) {
                    // The per-frame gain is (stat 2 + 100) / 80, so stat 60 gives 2 and stat 20
                    // gives 1. The gain is skipped unless energy stays below 999 afterwards, so
                    // the pool never reaches 999. A single-entry partyEnergy is a shared pool,
                    // charged from the active member's stat.
                    if (GameState.partyEnergy[0] < 999 - ((GameState.stats[GameState.partyOrder[activeMember]][2] + 100)/80)
                         && GameState.stats[GameState.partyOrder[activeMember]][8] == 0) {
                        GameState.partyEnergy[0] += (GameState.stats[GameState.partyOrder[activeMember]][2] + 100)/80;
                    }
                } else {
                    // With separate pools, each member at status 0 charges from its own stat 2,
                    // and the others stay frozen.
                    for (i = 0; i < GameState.partyEnergy.length; ++i) {
                        if (GameState.partyEnergy[i] < 999 - ((GameState.stats[GameState.partyOrder[i]][2] + 100)/80)
                        && GameState.stats[GameState.partyOrder[i]][8] == 0) {
                        GameState.partyEnergy[i] += (GameState.stats[GameState.partyOrder[i]][2] + 100)/80;
                        }
                    }
                }
                // Enemies charge the same way from column 3, and defeated enemies stop charging.
                for (i = 0; i < GameState.enemyEnergy.length; ++i) {
                    if (GameState.enemyEnergy[i] < 999 - ((battleSlots[i][3] + 100)/80)
                     && alive[i] >= 0) {
                        GameState.enemyEnergy[i] += (battleSlots[i][3] + 100)/80;
                    }
                }

                // menuCursor 1 keeps a chosen skill queued. It fires from this phase as soon as
                // the pool covers its GameData.skillApCosts cost, and the cost is taken at that moment.
                if (menuCursor == 1) {
                    if (GameState.partyEnergy.length == 1) {
                        if (GameState.partyEnergy[0] >= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]]) {
                            // Skill 22 only starts, and is paid for, while GameState.anyDown is set.
                            if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 22 || GameState.anyDown) {
                                GameState.partyEnergy[0] -= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]];
                                actorSide = 0;
                                battleState = 5;
                            }
                        }
                    } else if (GameState.partyEnergy[activeMember] >= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]]) {
                        if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 22 || GameState.anyDown) {
                            GameState.partyEnergy[activeMember] -= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]];
                            actorSide = 0;
                            battleState = 5;
                        }
                    }
                }
				
                // Enemies act only if the player did not start a skill this frame, so the player
                // wins ties. The first living enemy that can pay acts and the loop breaks, so at
                // most one enemy acts per frame.
                if (battleState == 1) {
                    for (i = 0; i < alive.length; ++i) {
                        if (alive[i]>=0) {
                            if (battleSlots[i][14] >= 0) {
                                // The special skill in column 14 is used with exactly column 15
                                // percent chance. When that roll fails or the enemy cannot afford
                                // the special, column 12 is tried instead.
                                if (Math.abs(random.nextInt() % 100) < battleSlots[i][15] &&
                                GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][14]]) {
                                    enemySkill = battleSlots[i][14];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][14]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    // When an enemy strikes while the active member is not at
                                    // status 0, focus moves to the first member at status 0, so a
                                    // single-target hit lands on a standing one. If no member is
                                    // at status 0, activeMember is left unchanged.
                                    if (GameState.partyEnergy.length > 1 && GameState.stats[GameState.partyOrder[activeMember]][8] != 0) {
                                        for (int i1 = 0; i1 < GameState.partyEnergy.length; ++i1) {
                                            if (GameState.stats[GameState.partyOrder[i1]][8] == 0) {
                                                activeMember = i1;
                                                break;
                                            }
                                        }
                                    }
                                    battleState = 5;
                                    break;
                                } else if (GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    if (GameState.partyEnergy.length > 1 && GameState.stats[GameState.partyOrder[activeMember]][8] != 0) {
                                        for (int i1 = 0; i1 < GameState.partyEnergy.length; ++i1) {
                                            if (GameState.stats[GameState.partyOrder[i1]][8] == 0) {
                                                activeMember = i1;
                                                break;
                                            }
                                        }
                                    }
                                    battleState = 5;
                                    break;
                                }
                            } else if (GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    if (GameState.partyEnergy.length > 1 && GameState.stats[GameState.partyOrder[activeMember]][8] != 0) {
                                        for (int i1 = 0; i1 < GameState.partyEnergy.length; ++i1) {
                                            if (GameState.stats[GameState.partyOrder[i1]][8] == 0) {
                                                activeMember = i1;
                                                break;
                                            }
                                        }
                                    }
                                    battleState = 5;
                                    break;
                            }
                        }
                    }
                } else {
                    // Skill 34 picks a modifier into GameData.triggeredPassiveSkill before the effect
                    // runs. The damage step reads that modifier and then clears it.
                    if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] == 34) {
                        GameData.triggeredPassiveSkill = rollPassiveSkill(GameState.partyOrder[activeMember]);
                    }
                    // The old effect sheet is released before the next one is loaded, so the two
                    // are never referenced at once. Skills 0, 2 and 25 use the alternate sheet.
                    spriteImages[13] = null;
                    if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] == 0
                        || GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] == 2
                        || GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] == 25) {
                        spriteImages[13] = loadImage("MA-s01-1.png");
                    } else {
                        spriteImages[13] = loadImage("MA-s01.png");
                    }
                    resetAnimation();
                }
            }
            drawDialog(g, storyEvent);
        } else if (battleState == 2) {
            // Four action icons sit at commandRingOffsets around the active member. The selected icon
            // alternates every 2 frames between flat and raised 1 px over a shadow, and cycles
            // through 3 frames (animFrame / 2 % 3).
            for (i = 0; i < 4; ++i) {
                if (i == menuCursor) {
                    int lift = 0;
                    if (animFrame/2 % 2 == 0) {
                        lift = 1;
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7,
                            commandIconSheet,
                            69,
                            1,
                            13,
                            13);
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7- lift,
                            commandIconSheet,
                            55,
                            0,
                            13,
                            13);
                    } else {
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7,
                            commandIconSheet,
                            55,
                            0,
                            13,
                            13);
                    }
                    // Icon 0 is bottom-aligned at 11 px within the 13 px slot, and the others are
                    // centred.
                    if (menuCursor == 0) {
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7 + (13 - iconRects[i][animFrame/2%3][2])/2,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7 - lift + 11 - iconRects[i][animFrame/2%3][3],
                            commandIconSheet,
                            iconRects[i][animFrame/2%3][0],
                            iconRects[i][animFrame/2%3][1],
                            iconRects[i][animFrame/2%3][2],
                            iconRects[i][animFrame/2%3][3]);
                    } else {
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7 + (13 - iconRects[i][animFrame/2%3][2])/2,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7 - lift + (13 - iconRects[i][animFrame/2%3][3])/2,
                            commandIconSheet,
                            iconRects[i][animFrame/2%3][0],
                            iconRects[i][animFrame/2%3][1],
                            iconRects[i][animFrame/2%3][2],
                            iconRects[i][animFrame/2%3][3]);
                    }
                    // animFrame advances only for the selected icon, so it moves once per frame.
                    ++animFrame;
                } else {
                    drawImageRegion(g,
                        memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7,
                        memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7,
                        commandIconSheet,
                        55,
                        0,
                        13,
                        13);
                    if (i == 0) {
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7 + (13 - iconRects[i][0][2])/2,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7 + 11 - iconRects[i][0][3],
                            commandIconSheet,
                            iconRects[i][0][0],
                            iconRects[i][0][1],
                            iconRects[i][0][2],
                            iconRects[i][0][3]);
                    } else {
                        drawImageRegion(g,
                            memberPositions[activeMember][0] + commandRingOffsets[i][0] - 7 + (13 - iconRects[i][0][2])/2,
                            memberPositions[activeMember][1] + commandRingOffsets[i][1] - 7 + (13 - iconRects[i][0][3])/2,
                            commandIconSheet,
                            iconRects[i][0][0],
                            iconRects[i][0][1],
                            iconRects[i][0][2],
                            iconRects[i][0][3]);
                    }
                }
            }
            drawBorderedBox(g, 8, 8, 40, 20, 0, 0);
            g.setColor(0xffffff);
            g.drawString(GameData.actionNames[menuCursor],
                28,
                12,
                Graphics.TOP|Graphics.HCENTER);
        } else if (battleState == 3) {
            g.setColor(0);
            g.drawRoundRect(6, 4, screenWidth - 12, (font.getHeight() + 2)*3 + 8, 8, 8);
            int last;
            // The list shows three rows starting at battleSkillScroll. With more than three skills,
            // battleSkillScroll must stay at most the count minus 3, and a scroll bar is drawn.
            if (GameState.skillCounts[GameState.partyOrder[activeMember]] > 3) {
                last = battleSkillScroll + 3;
            } else {
                last = GameState.skillCounts[GameState.partyOrder[activeMember]];
            }
            for (int ah1 = battleSkillScroll; ah1 < last; ++ah1) {
                if (GameState.skillIds[GameState.partyOrder[activeMember]][ah1] <= 34) {
                    drawOutlinedText(g,
                    GameData.magicSkillNames[GameState.skillIds[GameState.partyOrder[activeMember]][ah1]],
                     22,
                     6 + (font.getHeight() + 4)*(ah1-battleSkillScroll),
                     0xff0000,
                     0xffffff,
                     0);
                } else {
                    drawOutlinedText(g,
                     GameData.magicSkillNames[GameState.skillIds[GameState.partyOrder[activeMember]][ah1]],
                     22,
                     6 + (font.getHeight() + 4)*(ah1-battleSkillScroll),
                     0xffffff,
                     0xff,
                     0);
                }

                drawImageRegion(g,
                    screenWidth / 2,
                     7 + (font.getHeight() + 4)*(ah1-battleSkillScroll) + 8,
                     hudImage,
                     2,
                     18,
                     42,
                     4);
                g.setColor(0x5aff);
                // Skill cost is drawn like energy. The hundreds digit is a glyph from 8 px cells
                // starting at x 46 in digitSprites, and the remainder is a 40 px bar. Cost 150
                // gives glyph 1 and a bar of 50 * 40 / 100 = 20 px.
                g.fillRect(screenWidth / 2 + 1,
                    7 + (font.getHeight() + 4)*(ah1-battleSkillScroll) + 8,
                     (Math.abs(GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][ah1]] % 100)*40) / 100,
                     2);
                drawImageRegion(g,
                    screenWidth / 2,
                    6 + (font.getHeight() + 4)*(ah1-battleSkillScroll),
                     digitSprites,
                     46 + (Math.abs(GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][ah1]]/100))*8,
                     0,
                     8,
                     8);
                // A skill's storyEventFlags entry selects its scope label, the same flag that decides
                // between hitting all enemies and one.
                drawOutlinedText(g,
                GameData.targetScopes[GameData.skillScopes[GameState.skillIds[GameState.partyOrder[activeMember]][ah1]]],
                 screenWidth - 20,
                 6 + (font.getHeight() + 4)*(ah1-battleSkillScroll),
                 0x505050,
                 0xffffff,
                 Graphics.TOP | Graphics.RIGHT);
            }
            if (GameState.skillCounts[GameState.partyOrder[activeMember]] > 3) {
                drawScrollBar(
                     g,
                     screenWidth - 14,
                     5,
                     (font.getHeight() + 2)*3 + 7,
                     battleSkillIndex,
                     GameState.skillCounts[GameState.partyOrder[activeMember]]);
            }
            // menuRow is the cursor's row on screen, and battleSkillIndex is the selected skill's
            // index in the full list.
            drawImageRegion(g,
                8,
                6 + (font.getHeight() + 4) * menuRow + 2,
                uiSprites,
                62,
                24,
                12,
                7);
        } else if (battleState == 4) {
            // While a skill waits for energy, charging continues here. Once the party can pay, the
            // skill starts; otherwise an enemy may act first. Without a pending skill, only the
            // target cursor is drawn.
            if (attackPending) {
                for (i = 0; i < GameState.enemyEnergy.length; ++i) {
                    if (GameState.enemyEnergy[i] < 999 - ((battleSlots[i][3] + 100)/80) && alive[i] >= 0) {
                        GameState.enemyEnergy[i] += (battleSlots[i][3] + 100)/80;
                    }
                }
                if (GameState.partyEnergy.length == 1) {
                    if (GameState.partyEnergy[0] < 999 - ((GameState.stats[GameState.partyOrder[activeMember]][2] + 100)/80)
                    && GameState.stats[GameState.partyOrder[activeMember]][8] == 0) {
                        GameState.partyEnergy[0] += (GameState.stats[GameState.partyOrder[activeMember]][2] + 100)/80;
                    }
                    if (GameState.partyEnergy[0] >= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]]) {
                        GameState.partyEnergy[0] -= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]];
                        actorSide = 0;
                        battleState = 5;
                        attackPending = false;
                    }
                } else {
                    for (i = 0; i < GameState.partyEnergy.length; ++i) {
                        if (GameState.partyEnergy[i] < 999 - ((GameState.stats[GameState.partyOrder[i]][2] + 100)/80)
                         && GameState.stats[GameState.partyOrder[i]][8] == 0) {
                        GameState.partyEnergy[i] += (GameState.stats[GameState.partyOrder[i]][2] + 100)/80;
                        }
                    }
                    if (GameState.partyEnergy[activeMember] >= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]]) {
                        GameState.partyEnergy[activeMember] -= GameData.skillApCosts[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]];
                        actorSide = 0;
                        battleState = 5;
                        attackPending = false;
                    }
                }
                if (battleState != 5) {
                    for (i = 0; i < alive.length; ++i) {
                        if (alive[i] >= 0) {
                            if (battleSlots[i][14] >= 0) {
                                if (Math.abs(random.nextInt() % 100) < battleSlots[i][15] &&
                                GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][14]]) {
                                    enemySkill = battleSlots[i][14];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][14]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    battleState = 5;
                                    attackPending = false;
                                    break;
                                } else if ( GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    battleState = 5;
                                    attackPending = false;
                                    break;
                                }
                            } else if (GameState.enemyEnergy[i] >= GameData.skillApCosts[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameState.enemyEnergy[i] -= GameData.skillApCosts[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    battleState = 5;
                                    attackPending = false;
                                    break;
                            }
                        }
                    }
                } else {
                    if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] == 34) {
                        GameData.triggeredPassiveSkill = rollPassiveSkill(GameState.partyOrder[activeMember]);
                    }
                    resetAnimation();
                }
            } else {
                drawImageRegion(g,
                    enemySlotPositions[activeUnit][0] + battleEnemyImages[activeUnit].getWidth() /2 -6+
                    (53 - battleEnemyImages[activeUnit].getWidth()) / 2,

                    enemySlotPositions[activeUnit][1] -10+ (45 - battleEnemyImages[activeUnit].getHeight()) / 2,
                    uiSprites,
                    cursorFrames[animFrame%2][0],
                    cursorFrames[animFrame%2][1],
                    cursorFrames[animFrame%2][2],
                    cursorFrames[animFrame%2][3]);
            }
        } else if (battleState == 5) {
            if (actorSide == 0) {
                // Skills below 34 play on a black screen.
                if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] < 34) {
                    g.setColor(0);
                    g.fillRect(0,0,screenWidth,screenHeight);
                }
            } else if (actorSide == 1 && enemySkill < 34) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth,screenHeight);
            }
            if (!animating && actorSide == 0) {}

            if (actorSide == 0 && !finished && phaseAfterDamage == 0) {
                lastActiveUnit = activeUnit;
                drawEffect(g, activeMember, activeUnit, GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex], alive, count, 0);
            } else if (!finished && phaseAfterDamage == 0) {
                drawEffect(g, activeMember, activeUnit, enemySkill,  alive, count, 1);
            }
            if (finished) {
                if (actorSide == 0) {
                    if (phaseAfterDamage == 0) {
                        // finished is cleared here so the damage below is applied once.
                        animating = true;
                        finished = false;
                        int attack;
                        // Skills above 24 scale from stat 3 and the rest from stat 4. GameData.skillPowerPercents
                        // holds the skill's percent power, so attack 80 at power 150 gives 120.
                        if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] > 24) {
                            attack = GameState.stats[GameState.partyOrder[activeMember]][3];
                        } else {
                            attack = GameState.stats[GameState.partyOrder[activeMember]][4];
                        }
                        int damage = (attack * GameData.skillPowerPercents[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]]) / 100;
                        // GameData.triggeredPassiveSkill modifiers are one-shot and cleared when used. 41 adds half
                        // (120 becomes 180), 43 doubles, and 45 heals 10% of current HP, capped at
                        // GameState.maxStats column 1.
                        if (GameData.triggeredPassiveSkill == 41) {
                            damage += damage / 2;
                            GameData.triggeredPassiveSkill = 0;
                        } else if (GameData.triggeredPassiveSkill == 43) {
                            damage *= 2;
                            GameData.triggeredPassiveSkill = 0;
                        } else if (GameData.triggeredPassiveSkill == 45) {
                            if (GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] >
                            (GameState.stats[GameState.partyOrder[activeMember]][1] * 10) / 100) {
                                GameState.stats[GameState.partyOrder[activeMember]][1] += (GameState.stats[GameState.partyOrder[activeMember]][1] * 10) / 100;
                            } else {
                                GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
                            }
                            GameData.triggeredPassiveSkill = 0;
                        }
                        // A non-zero storyEventFlags entry hits every living enemy; zero hits only
                        // activeUnit.
                        if (GameData.skillScopes[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]] != 0) {
                            for (i = 0; i < battleSlots.length; ++i) {
                                if (alive[i] >= 0) {
                                    // Defense is a percent cut: 180 damage against defense 20
                                    // gives 180 * 80 / 100 = 144. Modifier 44 ignores defense, and
                                    // modifier 42 heals the attacker by the damage dealt, capped
                                    // at GameState.maxStats. Both are cleared on the first living target,
                                    // so later targets of a group skill take the normal hit.
                                    int defense = battleSlots[i][5];
                                    if (GameData.triggeredPassiveSkill == 44) {
                                        defense = 0;
                                        GameData.triggeredPassiveSkill = 0;
                                    } else if (GameData.triggeredPassiveSkill == 42) {
                                        if (GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > (damage * (100 - defense)) / 100) {
                                            GameState.stats[GameState.partyOrder[activeMember]][1] += (damage * (100 - defense)) / 100;
                                        } else {
                                            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
                                        }
                                        GameData.triggeredPassiveSkill = 0;
                                    }
                                    // When HP reaches zero it is clamped to 0 and the enemy is
                                    // marked defeated: the reward is added, addItem(6, column 1)
                                    // is called, and the last column is set to -1 so the enemy is
                                    // no longer drawn.
                                    lastHitDamage = (damage * (100 - defense)) / 100;
                                    int hp = battleSlots[i][2] - lastHitDamage;
                                    if (hp <= 0) {
                                        hp = 0;
                                        alive[i] = -1;
                                        battleRewardTotal += battleSlots[i][16];
                                        addItem(6, battleSlots[i][1]);
                                        battleSlots[i][battleSlots[i].length - 1] = -1;
                                    }
                                    battleSlots[i][2] = hp;
                                }
                            }
                        } else {
                            int defense = battleSlots[activeUnit][5];
                            if (GameData.triggeredPassiveSkill == 44) {
                                defense = 0;
                                GameData.triggeredPassiveSkill = 0;
                            } else if (GameData.triggeredPassiveSkill == 42) {
                                if (GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > (damage * (100 - defense)) / 100) {
                                    GameState.stats[GameState.partyOrder[activeMember]][1] += (damage * (100 - defense)) / 100;
                                } else {
                                    GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
                                }
                                GameData.triggeredPassiveSkill = 0;
                            }
                            lastHitDamage = (damage * (100 - defense)) / 100;
                            int hp = battleSlots[activeUnit][2] - lastHitDamage;
                            if (hp <= 0) {
                                hp = 0;
                                alive[activeUnit] = -1;
                                addItem(6, battleSlots[activeUnit][1]);
                                battleRewardTotal += battleSlots[activeUnit][16];
                                battleSlots[activeUnit][battleSlots[activeUnit].length - 1] = -1;
                            }
                            battleSlots[activeUnit][2] = hp;
                        }

                        // Column 1 values 48 and 21 set scripted event flags when that enemy
                        // falls.
                        if (battleSlots[activeUnit][2] == 0) {
                            if (battleSlots[activeUnit][1] == 48) {
                                storyEventFlags[24][1] = 1;
                                storyEventFlags[25][1] = 1;
                            }
                            if (battleSlots[activeUnit][1] == 21) {
                                storyEventFlags[20][1] = 1;
                            }
                            // Math.abs(nextInt() % 100) yields 0 to 99, and the test uses <=, so a
                            // chance of c succeeds c + 1 times in 100; a chance of 0 still gives
                            // 1%. The second drop is rolled only when the first roll fails, so
                            // each enemy gives at most one drop.
                            if (Math.abs(random.nextInt() % 100) <= battleSlots[activeUnit][8]) {
                                GameData.pendingDrops[GameData.dropCount][0] = battleSlots[activeUnit][6];
                                GameData.pendingDrops[GameData.dropCount][1] = battleSlots[activeUnit][7];
                                ++GameData.dropCount;
                            } else if (Math.abs(random.nextInt() % 100) <= battleSlots[activeUnit][11]) {
                                GameData.pendingDrops[GameData.dropCount][0] = battleSlots[activeUnit][9];
                                GameData.pendingDrops[GameData.dropCount][1] = battleSlots[activeUnit][10];
                                ++GameData.dropCount;
                            }
                            // Focus moves to the first living enemy. found stays 0 when all
                            // enemies are defeated.
                            int found = 0;
                            for (int i11 = 0; i11 < alive.length; ++i11) {
                                if (alive[i11] >= 0) {
                                    lastActiveUnit = activeUnit;
                                    activeUnit = i11;
                                    found = 1;
                                    break;
                                }
                            }
                            // Victory: the reward goes to GameState.expGained, and phaseAfterDamage 6 switches to phase 6
                            // after the popup. activeUnit still names the enemy just defeated, and
                            // column 1 values 31 and 65 fire event 10.
                            if (found == 0) {
                                finished = false;
                                actorSide = 0;
                                animating = false;
                                GameState.expGained += battleRewardTotal;
                                if (battleSlots[activeUnit][1] == 31 || battleSlots[activeUnit][1] == 65) {
                                   triggerEvent(10);
                                }
                                phaseAfterDamage = 6;
                            } else {
                                // The next enemy's skill is chosen in advance with the same
                                // special-skill roll used in phase 1.
                                if (battleSlots[activeUnit][14] >= 0) {
                                    if (Math.abs(random.nextInt() % 100) < battleSlots[activeUnit][15]) {
                                        enemySkill = battleSlots[activeUnit][14];
                                    } else {
                                        enemySkill = battleSlots[activeUnit][12];
                                    }
                                } else {
                                    enemySkill = battleSlots[activeUnit][12];
                                }
                                phaseAfterDamage = 1;
                            }
                        } else {
                            phaseAfterDamage = 1;
                        }
                    }
                } else {
                    // Enemy damage is column 4 times the skill's percent power, cut by the
                    // member's stat 5 percent. A single-target skill, or any skill against a solo
                    // party, hits activeMember. Group skills hit each of the first three members
                    // not at status 6.
                    int damage = (battleSlots[activeUnit][4] *
                    GameData.skillPowerPercents[enemySkill]) / 100;
                    int hp;
                    if (GameState.memberCount == 1 || GameData.skillScopes[enemySkill] == 0) {
                        i = activeMember;
                        hp = GameState.stats[GameState.partyOrder[i]][1] - (damage * (100 - GameState.stats[GameState.partyOrder[i]][5])) / 100;
                        // Reaching zero clamps HP to 0, sets status 6 and raises
                        // GameState.anyDown.
                        if (hp <= 0) {
                            hp = 0;
                            GameState.stats[GameState.partyOrder[i]][8] = 6;
                            GameState.anyDown = true;
                        }
                        GameState.stats[GameState.partyOrder[i]][1] = hp;
                    } else {
                        for (i = 0; i < count; ++i) {
                            if (GameState.stats[GameState.partyOrder[i]][8] != 6) {
                                hp = GameState.stats[GameState.partyOrder[i]][1] - (damage * (100 - GameState.stats[GameState.partyOrder[i]][5])) / 100;
                                if (hp <= 0) {
                                    hp = 0;
                                    GameState.stats[GameState.partyOrder[i]][8] = 6;
                                    GameState.anyDown = true;
                                }
                                GameState.stats[GameState.partyOrder[i]][1] = hp;
                            }
                        }
                    }
                    // If the active member is down and others are standing, the collapse plays for
                    // 12 frames (animStep / 4 runs 0 to 2) and then charging resumes. With no one
                    // standing, the same animation leads to defeat in phase 7.
                    if (GameState.stats[GameState.partyOrder[activeMember]][1] <= 0) {
                        int anyStanding = 0;
                        for (int i1 = 0; i1 < count; ++i1) {
                            if (GameState.stats[GameState.partyOrder[i1]][8] != 6) {
                                anyStanding = 1;
                            }
                        }
                        if (anyStanding != 0 && GameState.memberCount != 1) {
                            if (animStep / 4 == 3) {
                                battleState = 1;
                                battleSkillIndex = 0;
                                menuRow = 0;
                                battleSkillScroll = 0;
                                animStep = 0;
                                finished = false;
                                actorSide = 0;
                                animating = false;
                            } else {
                                for (i = 0; i < count; ++i) {
                                    if (i != activeMember) {
                                        if (GameState.stats[GameState.partyOrder[i]][8] == 6) {
                                            drawFrameSprites(g,
                                                GameState.partyOrder[i], i,
                                                0,
                                                0,
                                                GameState.stats[GameState.partyOrder[i]][8],
                                                2);
                                        } else {
                                            drawFrameSprites(g,
                                                GameState.partyOrder[i], i,
                                                0,
                                                0,
                                                GameState.stats[GameState.partyOrder[i]][8],
                                                frameCounter / 2);
                                        }
                                    }
                                }
                                for (int i1 = 0; i1 < battleSlots.length; ++i1) {
                                    if (battleSlots[i1][battleSlots[i1].length - 1] == 0) {
                                        g.drawImage(battleEnemyImages[i1],
                                            enemySlotPositions[i1][0] + (53 - battleEnemyImages[i1].getWidth()) / 2,
                                            enemySlotPositions[i1][1] + (45 - battleEnemyImages[i1].getHeight()) / 2,
                                            0);
                                    }
                                }
                                drawFrameSprites(g, GameState.partyOrder[activeMember],
                                    activeMember,
                                    0,
                                    0,
                                    GameState.stats[GameState.partyOrder[activeMember]][8],
                                    animStep/4);
                                ++animStep;
                            }
                        } else if (animStep / 4 == 3) {
                            battleState = 7;
                            finished = false;
                            actorSide = 0;
                            animating = false;
                            animStep = 0;
                        } else {
                            if (GameState.memberCount > 1) {
                            for (i = 0; i < count; ++i) {
                                if (i != activeMember) {
                                    if (GameState.stats[GameState.partyOrder[i]][8] == 6) {
                                        drawFrameSprites(g,
                                            GameState.partyOrder[i],
                                            i,
                                            0,
                                            0,
                                            GameState.stats[GameState.partyOrder[i]][8],
                                            2);
                                    } else {
                                        drawFrameSprites(g,
                                            GameState.partyOrder[i],
                                            i,
                                            0,
                                            0,
                                            GameState.stats[GameState.partyOrder[i]][8],
                                            frameCounter/2);
                                    }
                                }
                            }
                        }
                            for (int i1 = 0; i1 < battleSlots.length; ++i1) {
                                if (battleSlots[i1][battleSlots[i1].length - 1] == 0) {
                                    g.drawImage(battleEnemyImages[i1],
                                        enemySlotPositions[i1][0] + (53 - battleEnemyImages[i1].getWidth()) / 2,
                                        enemySlotPositions[i1][1] + (45 - battleEnemyImages[i1].getHeight()) / 2,
                                        0);
                                }
                            }
                            drawFrameSprites(g,
                                GameState.partyOrder[activeMember],
                                activeMember,
                                0,
                                0,
                                GameState.stats[GameState.partyOrder[activeMember]][8],
                                animStep/4);
                            ++animStep;
                        }
                    } else if (menuCursor != 1) {
                        // Column 1 value 21 fires event 9 after its attack.
                        if (battleSlots[activeUnit][1] == 21) {
                            triggerEvent(9);
                        }
                        finished = false;
                        battleState = 1;
                        battleSkillIndex = 0;
                        menuRow = 0;
                        battleSkillScroll = 0;
                        animating = false;
                    } else {
                        battleState = 1;
                        animating = false;
                        finished = false;
                    }
                }
            }
            // While the popup shows, the HP bar and the damage number follow lastActiveUnit, the
            // enemy that was hit. On the victory path they follow activeUnit instead.
            int shownUnit = activeUnit;
            if (phaseAfterDamage != 0) {
                for (int i1 = 0; i1 < alive.length; ++i1) {
                    if (alive[i1] >= 0) {
                        // alive[i1] is used as the enemy index here.
                        g.drawImage(battleEnemyImages[alive[i1]],
                            enemySlotPositions[alive[i1]][0] + (53 - battleEnemyImages[alive[i1]].getWidth())/2,
                            enemySlotPositions[alive[i1]][1] + (45 - battleEnemyImages[alive[i1]].getHeight())/2,
                            0);
                    }
                }
                if (phaseAfterDamage != 6) {
                    g.drawImage(battleEnemyImages[lastActiveUnit],
                        enemySlotPositions[lastActiveUnit][0] + (53 - battleEnemyImages[lastActiveUnit].getWidth())/2,
                        enemySlotPositions[lastActiveUnit][1] + (45 - battleEnemyImages[lastActiveUnit].getHeight())/2,
                        0);
                    shownUnit = lastActiveUnit;
                } else {
                    g.drawImage(battleEnemyImages[activeUnit],
                        enemySlotPositions[activeUnit][0] + (53 - battleEnemyImages[activeUnit].getWidth())/2,
                        enemySlotPositions[activeUnit][1] + (45 - battleEnemyImages[activeUnit].getHeight())/2,
                        0);
                    shownUnit = activeUnit;
                }
                drawFrameSprites(g,
                    GameState.partyOrder[activeMember],
                    activeMember,
                    0,
                    0,
                    GameState.stats[GameState.partyOrder[activeMember]][8],
                    frameCounter/2);
                if (count > 1) {
                    for (int i1 = 0; i1 < count; ++i1) {
                        if (GameState.partyOrder[i1] != GameState.partyOrder[activeMember]) {
                            if (GameState.stats[GameState.partyOrder[i1]][8] == 6) {
                                drawFrameSprites(g,
                                    GameState.partyOrder[i1],
                                    i1,
                                    0,
                                    0,
                                    GameState.stats[GameState.partyOrder[i1]][8],
                                    2);
                            } else {
                                drawFrameSprites(g,
                                    GameState.partyOrder[i1],
                                    i1,
                                    0,
                                    0,
                                    GameState.stats[GameState.partyOrder[i1]][8],
                                    0);
                            }
                        }
                    }
                }
                // The damage number blinks: it is hidden whenever blinkTick is a multiple of 4.
                // After 13 frames (blinkTick 0 to 12) the popup ends and battleState takes the
                // value held in phaseAfterDamage.
                if (blinkTick % 4 != 0) {
                    drawImageRegion(g,
                        screenWidth - 59,
                        screenHeight - 54 + shownUnit*9,
                        digitSprites,
                        94,
                        10,
                        5,
                        3);
                    drawNumber(g, lastHitDamage, screenWidth - 52,
                        screenHeight - 56 + shownUnit*9, 1);
                }
                if (blinkTick < 12) {
                        ++blinkTick;
                } else {
                    lastHitDamage = 0;
                    blinkTick = 0;
                    battleState = phaseAfterDamage;
                    lastActiveUnit = 0;
                    phaseAfterDamage = 0;
                }
            }
            drawImageRegion( g,
                screenWidth - 69,
                screenHeight - 44 + shownUnit*9,
                hudImage,
                0,
                22,
                61,
                5);

            g.setColor(452410);
            // Bars turn red at a quarter of maximum HP or less.
            if (battleSlots[shownUnit][2] <= GameState.monsterStats[ battleSlots[shownUnit][0]][1] / 4) {
                g.setColor(0xff0000);
            }

            g.fillRoundRect(screenWidth - 69 + ((GameState.monsterStats[battleSlots[shownUnit][0]][1] - battleSlots[shownUnit][2])*61) /GameState.monsterStats[battleSlots[shownUnit][0]][1],
                screenHeight - 43 + shownUnit * 9,
                (battleSlots[shownUnit][2]*61)/GameState.monsterStats[battleSlots[shownUnit][0]][1], 2, 8, 8);
            drawImageRegion(g,
                4,
                screenHeight - 59 + activeMember*19,
                hudImage,
                0,
                0,
                15,
                14);
            drawImageRegion(g,
                19,
                screenHeight - 59 + activeMember*19,
                hudImage,
                15 + 17*GameState.partyOrder[activeMember],
                0,
                17,
                14);
            drawImageRegion(g,
                34,
                screenHeight - 59 + activeMember*19 + 6,
                hudImage,
                0,
                14,
                53,
                8);
            g.setColor(16759808);
            if (GameState.stats[GameState.partyOrder[activeMember]][1] <= GameState.maxStats[GameState.partyOrder[activeMember]][1] / 4) {
                g.setColor(0xff0000);
            }
            // The HP bar is 51 px wide: 30 of 120 HP gives 12 px, drawn red since 30 <= 120 / 4.
            g.fillRect(35,
                screenHeight - 59 + activeMember*19 + 7,
                (GameState.stats[GameState.partyOrder[activeMember]][1]*51) / GameState.maxStats[GameState.partyOrder[activeMember]][1],
                4);
            g.setColor(23295);
            // A single shared pool is always read at index 0.
            int energyIndex = 0;
           if ( GameState.partyEnergy.length > 1) {
                energyIndex = activeMember;
            }
            g.fillRect(37,
                screenHeight - 59 + activeMember*19 + 11,
                (Math.abs(GameState.partyEnergy[energyIndex] % 100)*40) / 100,
                2);
            // Energy 257 shows digit glyph 2 and a bar of 57 * 40 / 100 = 22 px.
            drawImageRegion(g,
                9,
                screenHeight - 59 + activeMember*19 + 3,
                digitSprites,
                46 + Math.abs(GameState.partyEnergy[energyIndex] /100)*8,
                0,
                8,
                8);
        } else if (battleState == 6) {
            // musicTrack is set and playMusic called on every frame of this phase.
            musicTrack = 8;
            playMusic(musicTrack);
            if (sceneStep < 255) {
                updateFadeIn(g, 0, screenHeight/2, 0xff0000, 0);
            }
            // Once fadeInCounter reaches 20, sceneStepDelay waits 6 frames in steps of 10. sceneStep then
            // climbs by 17 a frame and reaches 255 after 15 frames. The outlined title shows while
            // sceneStep is below 170.
            if (fadeInCounter >= 20) {
                if (sceneStepDelay < 60) {
                    sceneStepDelay += 10;
                } else {
                    if (sceneStep < 255 ) {
                        sceneStep += 17;
                    }
                    if (sceneStep < 170) {
                        drawOutlinedText(
                            g,
                            messages[36],
                            screenWidth / 2,
                            screenHeight / 2 + font.getHeight()/2,
                            0xff0000,
                            16759808,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                g.setColor(16759808);
                if (sceneStep < 255) {
                    g.drawString(messages[36],
                        screenWidth / 2,
                        screenHeight / 2 + font.getHeight()/2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            int margin = 20;
            // Past 255, sceneStep keeps counting as a timer. The results show for 20 frames before
            // the wipe starts at 275.
            if (sceneStep >= 255) {
                ++sceneStep;
                // GameState.level below 99 guards the + 1 lookup. When GameState.expGained reaches the next
                // threshold, a badge blinks on two frames of every three, and levelUp() is called
                // once the results are taken.
                if (GameState.level < 99 && GameState.expGained >= GameState.expNeeded[GameState.level + 1]
                 && sceneStep % 3 != 0) {
                    drawImageRegion(g,
                        screenWidth / 2 + 10,
                        screenHeight - 50,
                        digitSprites,
                        0,
                        0,
                        46,
                        8);
                }
                drawBorderedBox(g,
                    screenWidth / 2 - 54,
                    screenHeight / 2 -(font.getHeight() + 10) - margin,
                    54,
                    font.getHeight() + 10,
                    0,
                    0);
                drawBorderedBox(g,
                    screenWidth/2,
                    screenHeight / 2 -(font.getHeight() + 10) - margin,
                     60,
                    font.getHeight() + 10,
                    0,
                    0);
                g.setColor(0xffffff);
                g.drawString(messages[37],
                    screenWidth / 2 - 45,
                    screenHeight / 2 - margin - (font.getHeight() + 5),
                    0);
                g.setColor(16759808);
                g.drawString(String.valueOf(battleRewardTotal),
                    screenWidth / 2 + 8,
                    screenHeight / 2 - margin - (font.getHeight() + 6),
                    0);
                if (GameData.dropCount > 0) {
                    drawBorderedBox(g,
                        screenWidth / 2 - 54,
                        screenHeight / 2 - margin,
                        54,
                        font.getHeight() + 10,
                        0,
                        0);
                    // The drop box grows with the number of drops: with a 12 px font, 2 drops give
                    // 12 * 2 + 10 + 2 = 36 px.
                    drawBorderedBox(g,
                        screenWidth / 2,
                        screenHeight / 2 - margin,
                        60,
                        font.getHeight() * GameData.dropCount + 10 + 2*(GameData.dropCount - 1),
                        0,
                        0);
                    g.setColor(0xffffff);
                    g.drawString(messages[38],
                        screenWidth / 2 - 45,
                        screenHeight / 2 - margin + 5,
                        0);
                    String dropName = null;
                    g.setColor(16759808);
                    // The drop type picks the name table: 0 weapon, 1 armor, 2 accessory, 3 or
                    // 4 itemTable column 0.
                    for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                        if (GameData.pendingDrops[i1][0] == 0) {
                            dropName = GameData.weaponNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 1) {
                            dropName = GameData.armorNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 2) {
                            dropName = GameData.accessoryNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 3 || GameData.pendingDrops[i1][0] == 4) {
                            dropName = GameData.itemTable[GameData.pendingDrops[i1][1]][0];
                        }
                        g.drawString(dropName, screenWidth/2 + 8,
                            screenHeight / 2 + 5 - margin + (font.getHeight() + 2)*i1, 0);
                    }
                }
                // wipeActive is set before drawWipe, and the block below runs only on the frame in
                // which drawWipe leaves it false. Setting wipeActive again afterwards keeps the HUD
                // hidden.
                if (sceneStep >= 275) {
                    wipeActive = true;
                    drawWipe(g);
                    if (!wipeActive) {
                        StageMap.pendingRemove = true;
                        fadeInCounter = 0;
                        sceneStep = 0;
                        sceneStepDelay = 0;
                        wipeActive = true;
                        for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                            // Type 3 or 4 drops with ids 36 to 42 become gold through
                            // GameData.coinValues[id - 36], and everything else goes through addItem.
                            // Entries are reset to -1 after being claimed.
                            if ((GameData.pendingDrops[i1][0] != 4 && GameData.pendingDrops[i1][0] != 3)
                             || GameData.pendingDrops[i1][1] < 36 || GameData.pendingDrops[i1][1] > 42) {
                                addItem(GameData.pendingDrops[i1][0], GameData.pendingDrops[i1][1]);
                            } else {
                                GameState.gold += GameData.coinValues[GameData.pendingDrops[i1][1] - 36];
                            }
                            GameData.pendingDrops[i1][0] = -1;
                            GameData.pendingDrops[i1][1] = -1;
                        }
                        if (GameState.level < 99 && GameState.expGained >= GameState.expNeeded[GameState.level + 1]) {
                            levelUp();
                        }
                        GameData.dropCount = 0;

                        // Battles with specialEncounter 0 advance GameState.score by 1, and all others
                        // advance it by 5.
                        if (specialEncounter == 0) {
                            ++GameState.score;
                        } else {
                            GameState.score+=5;
                        }
                        if (battleEnemyImages != null) {
                            for (int i1 = 0; i1 < battleEnemyImages.length; ++i1) {
                                battleEnemyImages[i1] = null;
                            }
                            battleEnemyImages = null;
                        }
                        // worldMapReached 1 returns to state 103, and any other value returns to 125.
                        if (worldMapReached == 1) {
				            gameState = 103;
                        } else {
                            gameState = 125;
                        }
                        
                    }
                }
            }
        } else if (battleState == 7) {
            if (nextState == 125) {
                // Scripted loss: each villain line shows for 20 frames (line = defeatDialogFrame / 20).
                // Line parity alternates the speaker, choosing the name, the portrait side and the
                // 42 px row of characterPortraitImage. After the last line, phase 8 follows and lossSceneShown
                // records that the scene was seen.
                int line = defeatDialogFrame/20;
                if (line < GameData.villainLines.length) {
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g,
                            GameData.villainLines[line], 14,
                            screenHeight - 54,
                            0,
                            0xffffff,
                            12,
                            3,
                            screenWidth - 15,
                            screenHeight - 14);
                    drawBorderedBox(g, screenWidth/2 - 30,
                            screenHeight - 83,
                            60,
                            20,
                            0,
                            0);
                    g.setColor(0xffffff);
                    g.drawString(GameData.companionNames[line % 2], screenWidth/2,
                        screenHeight - 80,
                        Graphics.TOP | Graphics.HCENTER);
                    int portraitX = 11;
                    if (line % 2 == 1)
                                portraitX = screenWidth - 11 - 36;
                            drawImageRegion(g,
                                portraitX,
                                screenHeight - 63 - 42,
                                characterPortraitImage,
                                144,
                                0 + (line % 2)*42,
                                36,
                                42);
                    ++defeatDialogFrame;
                } else {
                    battleState = 8;
                    defeatDialogFrame = 0;
                }
                lossSceneShown = true;
            } else {
                updateFadeIn(g, 0, screenHeight/2, 0xff0000, 0);
                if (fadeInCounter >= 20) {
                    if (sceneStepDelay < 60) {
                        sceneStepDelay += 10;
                    } else {
                        if (sceneStep < 255) {
                            sceneStep += 17;
                        }
                        if (sceneStep < 170) {
                            drawOutlinedText(g,
                                messages[39],
                                screenWidth/2,
                                screenHeight/2 + font.getHeight()/2,
                                0xff0000,
                                16759808,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    g.setColor(16759808);
                    g.drawString(messages[39],
                        screenWidth/2,
                        screenHeight/2 + font.getHeight()/2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            // This exact test relies on the step of 17, since fifteen steps land on 255 (17 * 15).
            // A step that does not divide 255 would climb past 255 and never start the wipe.
            if (sceneStep == 255) {
                wipeActive = true;
                drawWipe(g);
                if (!wipeActive) {
                    fadeInCounter = 0;
                    sceneStep = 0;
                    sceneStepDelay = 0;
                    for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                        GameData.pendingDrops[i1][0] = -1;
                        GameData.pendingDrops[i1][1] = -1;
                    }
                    GameData.dropCount = 0;
                    if (battleEnemyImages != null) {
                        for (int i1 = 0; i1 < battleEnemyImages.length; ++i1) {
                            battleEnemyImages[i1] = null;
                        }

                        battleEnemyImages = null;
                    }
                    if (StageMap.enemyImages != null) {
                        for (int i1 = 0; i1 < StageMap.enemyImages.length; ++i1) {
                            StageMap.enemyImages[i1] = null;
                        }

                        StageMap.enemyImages = null;
                    }
                    engine.clearStage();
                    setState((byte) 127);
                }
            }
        }
        // The HUD is hidden during effects, during defeat and while a wipe is pending.
        if (battleState != 5 && battleState != 7 && !wipeActive && !storyEventActive) {
            if (GameState.memberCount != 1) {
                for (i = 0; i < count; ++i) {
                    drawImageRegion(g, 4, screenHeight - 59 + i * 19, hudImage, 0, 0, 15, 14);
                    drawImageRegion(g, 19, screenHeight - 59 + i * 19, hudImage, 15 + 17 * GameState.partyOrder[i], 0, 17, 14);
                    drawImageRegion(g, 34, screenHeight - 59 + i * 19 + 6, hudImage, 0, 14, 53, 8);
                    g.setColor(16759808);
                    if (GameState.stats[GameState.partyOrder[i]][1] <= GameState.maxStats[GameState.partyOrder[i]][1] / 4) {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(35, screenHeight - 59 + i * 19 + 7,
                        (GameState.stats[GameState.partyOrder[i]][1] * 51) / GameState.maxStats[GameState.partyOrder[i]][1], 4);
                    g.setColor(23295);
                    g.fillRect(37, screenHeight - 59 + i * 19 + 11, (Math.abs(GameState.partyEnergy[i] % 100) * 40) / 100, 2);
                    drawImageRegion(g, 9, screenHeight - 59 + i * 19 + 3, digitSprites, 46 + Math.abs(GameState.partyEnergy[i] / 100) * 8, 0, 8, 8);
                }
            } else {
                drawImageRegion(g, 4, screenHeight - 59, hudImage, 0, 0, 15, 14);
                drawImageRegion(g, 19, screenHeight - 59, hudImage, 15 + 17 * GameState.partyOrder[activeMember], 0, 17, 14);
                drawImageRegion(g, 34, screenHeight - 59 + 6, hudImage, 0, 14, 53, 8);
                g.setColor(16759808);
                if (GameState.stats[GameState.partyOrder[activeMember]][1] <= GameState.maxStats[GameState.partyOrder[activeMember]][1] / 4) {
                    g.setColor(0xff0000);
                }
                g.fillRect(35, screenHeight - 59 + 7,
                    (GameState.stats[GameState.partyOrder[activeMember]][1] * 51) / GameState.maxStats[GameState.partyOrder[activeMember]][1], 4);
                g.setColor(23295);
                g.fillRect(37, screenHeight - 59 + 11, (Math.abs(GameState.partyEnergy[0] % 100) * 40) / 100, 2);
                drawImageRegion(g, 9, screenHeight - 59 + 3, digitSprites, 46 + Math.abs(GameState.partyEnergy[0] / 100) * 8, 0, 8, 8);
            }
            if (noEscapeWarningShown) {
                drawFramedPanel(g, 0, screenHeight - 49, screenWidth, 49, 0);
                drawPagedText(g,
                GameData.bossBattleWarning, 8,
                screenHeight - 40,
                0,
                0xffffff,
                12,
                2,
                screenWidth,
                screenHeight);
            }
            if (showHelp) {
                drawFramedPanel(g, 0, screenHeight - 49, screenWidth, 49, 0);
                drawPagedText(g,
                GameData.magicDescriptions[GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex]],
                8,
                screenHeight - 40,
                0,
                0xffffff,
                12,
                2,
                screenWidth,
                screenHeight);
            }
        }

        // The slide-out counts animFrame down before the wipe. With nextState 125, the next state
        // is 88 if the scripted loss was shown and 125 otherwise. Other battles set blinkingAfterBattle and
        // go to 103.
        if (battleState == 8) {
            if (animFrame > 0) {
                --animFrame;
            } else {
                wipeActive = true;
                drawWipe(g);
                if (!wipeActive) {
                    fadeInCounter = 0;
                    sceneStep = 0;
                    sceneStepDelay = 0;
                    wipeActive = true;
                    battleState = 0;
                    if (battleEnemyImages != null) {
                        for (int i1 = 0; i1 < battleEnemyImages.length; ++i1) {
                            battleEnemyImages[i1] = null;
                        }

                        battleEnemyImages = null;
                    }
                    if (nextState == 125) {
                        if (lossSceneShown) {
                                lossSceneShown = false;
				                introPhase = -1;
                                setState((byte)88);
                        } else {
                             gameState = 125;
                        }
                    } else { 
                       blinkingAfterBattle = true;
                       gameState = 103;
                    }
                }
            }
        } else if (battleState == 0) {
            // Only the slide-in advances animFrame here; phase 2 advances it while drawing.
            ++animFrame;
        }
        if (battleState == -1) {
            // hintVariant 0 shows the first help page in five lines. Otherwise tutorialPage, which
            // must be at least 1, picks both the page and helpPointerPositions[tutorialPage - 1] for the
            // cursor.
            if (hintVariant == 0) {
                drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2)*5 + 16, 0x1e1e1d);
                drawPagedText(g,
                GameData.battleHelpTexts[0],
                14,
                8,
                0,
                0xffffff,
                12,
                5,
                screenWidth - 15,
                (font.getHeight() + 2)*5 + 2);
            } else {
                drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2)*3 + 16, 0x1e1e1d);
                drawPagedText(g,
                GameData.battleHelpTexts[tutorialPage],
                14,
                8,
                0,
                0xffffff,
                12,
                3,
                screenWidth - 15,
                (font.getHeight() + 2)*3 + 2);
                drawImageRegion(g,
                    helpPointerPositions[tutorialPage - 1][0],
                    helpPointerPositions[tutorialPage - 1][1],
                    uiSprites,
                    cursorFrames[animFrame%2][0],
                    cursorFrames[animFrame%2][1],
                    cursorFrames[animFrame%2][2],
                cursorFrames[animFrame%2][3]);
            }
        }
        // frameCounter drives the idle animation. Party members step at half its rate
        // (frameCounter / 2), except a lone member outside the slide-in.
        ++frameCounter;
	}
	public static int currentScene = 0;
	static byte[][] storyEventFlags = new byte[47][2];
	static byte storyItemsHeld = 0;

	/**
	 * Returns 0 when no skill of character i0 passes its roll.
	 */
	int rollPassiveSkill(int memberId) {
		int chosenSkill = 0;
		for (int i2 = 0; i2 < GameState.skillCounts[memberId]; i2++) {
			// Each roll is 0 to 99, so a rate of 30 passes about 30 times in 100. The first skill
			// that passes wins, so earlier skills take precedence.
			if (GameState.skillIds[memberId][i2] > 40 && Math.abs(random.nextInt() % 100) < GameData.passiveSkillChances[GameState.skillIds[memberId][i2] - 41]) {
				chosenSkill = GameState.skillIds[memberId][i2];
				break;
			}
		}
		return chosenSkill;
	}
	
	void drawScrollBar(Graphics g, int x, int y, int trackHeight, int scrollPosition, int itemCount) {
		drawImageRegion(g, x, y, hudImage, 62, 14, 5, 5);
		drawImageRegion(g, x, y + trackHeight - 5, hudImage, 62, 22, 5, 5);
		for (int i5 = 0; i5 < (trackHeight - 10) / 3; i5++) {
			drawImageRegion(g, x + 1, y + 5 + 3 * i5, hudImage, 63, 19, 3, 3);
		}
		// remaining part of the track, right after the last full 3px tile
		drawImageRegion(g, x + 1, y + 5 + 3 * ((trackHeight - 10) / 3), hudImage, 63, 19, 3, Math.abs((trackHeight - 10) % 3));
		// The thumb's top moves over i2 - 14 pixels, so a 4px thumb at i3 = i4 - 1 ends where the
		// bottom cap starts. For example, i2 = 30, i4 = 5 and i3 = 4 put it at i1 + 21. i4 must be
		// at least 2, because 1 divides by zero.
		drawImageRegion(g, x - 1, y + 5 + scrollPosition * (trackHeight - 14) / (itemCount - 1), hudImage, 67, 14, 7, 4);
	}
	
	void drawFrameSprites(Graphics g, int figure, int partySlot, int x, int y, int action, int frame) {
		// The offset stays 0,0 when i1 is negative.
		int[] offset = new int[2];
		if (partySlot >= 0) {
			offset[0] = memberPositions[partySlot][0];
			offset[1] = memberPositions[partySlot][1];
		}
		// parts with sprite sheet 4, 5 or 6 take the sprite of the equipped item instead
		for (int i6 = 0; i6 < state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)].length / 3; i6++) {
			if (state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]].length <= 5) {
				if (state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 4 || state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 5 || state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 6) {
					drawImageRegion(g, x + offset[0] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3] / 2, y + offset[1] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4] / 2, spriteImages[GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][0]], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][1], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][2], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][3], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][4]);
				} else {
					drawImageRegion(g, x + offset[0] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3] / 2, y + offset[1] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4] / 2, spriteImages[state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0]], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][1], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][2], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4]);
				}
			} else if (state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 4 || state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 5 || state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0] == 6) {
				drawMirroredHorizontal(g, x + offset[0] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3] / 2, y + offset[1] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4] / 2, spriteImages[GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][0]], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][1], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][2], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][3], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][4]);
			} else {
				drawMirroredHorizontal(g, x + offset[0] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3] / 2, y + offset[1] + state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4] / 2, spriteImages[state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][0]], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][1], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][2], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][3], state.partSprites[state.partLayouts[figure][action][(frame % state.partLayouts[figure][action].length)][(i6 * 3)]][4]);
			}
		}
	}
	
	static int[] pickRandomItem(int dropGroup, int seed) {
		int[] result = new int[2];
		listEntries = new Vector();
		for (int i2 = 0; i2 < GameData.itemData.length; i2++) {
			// The last column of each table names the drop group compared with i0. All four tables
			// feed one shared candidate list.
			if (GameData.itemData[i2][GameData.itemData[i2].length - 1] == dropGroup) {
				newListEntry = new Level(GameData.itemData[i2][0], i2);
				listEntries.addElement(newListEntry);
			}
		}
		for (int i3 = 0; i3 < GameData.weaponStats.length; i3++) {
			if (GameData.weaponStats[i3][GameData.weaponStats[i3].length - 1] == dropGroup) {
				newListEntry = new Level(GameData.weaponStats[i3][0], i3);
				listEntries.addElement(newListEntry);
			}
		}
		for (int i4 = 0; i4 < GameData.armorStats.length; i4++) {
			if (GameData.armorStats[i4][GameData.armorStats[i4].length - 1] == dropGroup) {
				newListEntry = new Level(GameData.armorStats[i4][0], i4);
				listEntries.addElement(newListEntry);
			}
		}
		for (int i5 = 0; i5 < GameData.accessoryData.length; i5++) {
			if (GameData.accessoryData[i5][GameData.accessoryData[i5].length - 1] == dropGroup) {
				newListEntry = new Level(GameData.accessoryData[i5][0], i5);
				listEntries.addElement(newListEntry);
			}
		}
		// There must be at least one row matching i0, or the modulo by zero throws. abs keeps
		// negative seeds in range: i1 = -7 with 3 candidates gives 1.
		int chosenIndex = Math.abs(seed % listEntries.size());
		result[0] = ((Level) listEntries.elementAt(chosenIndex)).getItemKind();
		result[1] = ((Level) listEntries.elementAt(chosenIndex)).getItemId();
		// Drops of kind 4 with ids 36 to 42 are paid out as gold from GameData.coinValues[id - 36]
		// and never reach the inventory.
		if (result[0] == 4 && result[1] >= 36 && result[1] <= 42) {
			GameState.gold += GameData.coinValues[result[1] - 36];
		} else {
			addItem(result[0], result[1]);
		}
		// The candidate list lives only for this call and is released before returning.
		listEntries.removeAllElements();
		listEntries = null;
		return result;
	}
	
	void levelUp() {
		GameState.level++;
		GameState.applyLevelUp();
	}
	
	/**
	 * Repeat pickups raise the held count of the existing entry. Unlock flags change only when a
	 * new entry is created.
	 */
	static void addItem(int itemKind, int itemId) {
		boolean found = false;
		for (int i2 = 0; i2 < inventory.size(); i2++) {
			if (((Tracker) inventory.elementAt(i2)).getItemKind() == itemKind && ((Tracker) inventory.elementAt(i2)).getItemId() == itemId) {
				((Tracker) inventory.elementAt(i2)).addToStack(1);
				found = true;
				break;
			}
		}
		if (found == false) {
			if (itemKind == 2 && itemId == 10) {
				storyEventFlags[23][1] = 1;
			}
			// storyItemsHeld counts how many of these two entries are held. The second new one sets
			// it to 2 and sets both flags. A repeat of the same entry only stacks in the loop
			// above and never gets here.
			if (itemKind == 3 && itemId == 7 || itemKind == 4 && itemId == 12) {
				if (storyItemsHeld >= 1) {
					storyItemsHeld = 2;
					storyEventFlags[14][1] = 1;
					storyEventFlags[15][1] = 1;
				} else {
					storyItemsHeld++;
				}
			}
			newInventoryItem = new Tracker(itemKind, itemId, 1);
			inventory.addElement(newInventoryItem);
			newInventoryItem = null;
		}
	}
	
	static void removeItem(int itemKind, int itemId) {
		int i2 = 0;
		while (i2 < inventory.size()) {
			if (((Tracker) inventory.elementAt(i2)).getItemKind() == itemKind && ((Tracker) inventory.elementAt(i2)).getItemId() == itemId) {
				// The entry is removed, and its flags reset, only when its last copy goes.
				if (((Tracker) inventory.elementAt(i2)).getStackCount() > 1) {
					((Tracker) inventory.elementAt(i2)).takeFromStack(1);
				} else {
					clearItemFlags(itemKind, itemId);
					inventory.removeElementAt(i2);
				}
				break;
			}
			i2++;
		}
	}
	
	static void clearItemFlags(int itemKind, int itemId) {
		if (itemKind == 2 && itemId == 10) {
			storyEventFlags[23][1] = 0;
		}
		// Losing either entry clears both flags, even if the other one is still held.
		if (itemKind == 3 && itemId == 7 || itemKind == 4 && itemId == 12) {
			storyItemsHeld--;
			storyEventFlags[14][1] = 0;
			storyEventFlags[15][1] = 0;
		}
	}
	
	void drawItemLabel(Graphics g, int itemKind, int itemId, int iconX, int iconY, int textX, int textY) {
		// i0 chooses the table: 0 weapon, 1 armour, 2 accessory, 3 or 4 item, 5 magic skill. Any
		// other value draws nothing. 16777215 is white.
		if (itemKind == 0) {
			drawImageRegion(g, iconX, iconY, itemIconSheets[GameData.spriteRects[GameData.weaponClasses[itemId]][0]], GameData.spriteRects[GameData.weaponClasses[itemId]][1], GameData.spriteRects[GameData.weaponClasses[itemId]][2], GameData.spriteRects[GameData.weaponClasses[itemId]][3], GameData.spriteRects[GameData.weaponClasses[itemId]][4]);
			g.setColor(16777215);
			g.drawString(GameData.weaponNames[GameData.weaponStats[itemId][2]], textX, textY, 0);
		} else if (itemKind == 1) {
			drawImageRegion(g, iconX, iconY, itemIconSheets[GameData.spriteRects[GameData.armorStats[itemId][1]][0]], GameData.spriteRects[GameData.armorStats[itemId][1]][1], GameData.spriteRects[GameData.armorStats[itemId][1]][2], GameData.spriteRects[GameData.armorStats[itemId][1]][3], GameData.spriteRects[GameData.armorStats[itemId][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.armorNames[GameData.armorStats[itemId][2]], textX, textY, 0);
		} else if (itemKind == 2) {
			drawImageRegion(g, iconX, iconY, itemIconSheets[GameData.spriteRects[GameData.accessoryData[itemId][1]][0]], GameData.spriteRects[GameData.accessoryData[itemId][1]][1], GameData.spriteRects[GameData.accessoryData[itemId][1]][2], GameData.spriteRects[GameData.accessoryData[itemId][1]][3], GameData.spriteRects[GameData.accessoryData[itemId][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.accessoryNames[GameData.accessoryData[itemId][2]], textX, textY, 0);
		} else if (itemKind == 3 || itemKind == 4) {
			drawImageRegion(g, iconX, iconY, itemIconSheets[GameData.spriteRects[GameData.itemData[itemId][1]][0]], GameData.spriteRects[GameData.itemData[itemId][1]][1], GameData.spriteRects[GameData.itemData[itemId][1]][2], GameData.spriteRects[GameData.itemData[itemId][1]][3], GameData.spriteRects[GameData.itemData[itemId][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.itemTable[GameData.itemData[itemId][2]][0], textX, textY, 0);
		} else if (itemKind == 5) {
			drawImageRegion(g, iconX, iconY, itemIconSheets[GameData.spriteRects[37][0]], GameData.spriteRects[37][1], GameData.spriteRects[37][2], GameData.spriteRects[37][3], GameData.spriteRects[37][4]);
			g.setColor(16777215);
			g.drawString(GameData.magicSkillNames[itemId], textX, textY, 0);
		}
	}
	
	/**
	 * Keeps at most one Holder per value: duplicates are ignored.
	 */
	static void recordCreatureSeen(int creatureId) {
		boolean isNew = true;
		for (int i1 = 0; i1 < seenCreatures.size(); i1++) {
			if (((Holder) seenCreatures.elementAt(i1)).getValue() == creatureId) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			seenCreatures.addElement(new Holder(creatureId));
		}
	}
	
	void drawWrappedText(Graphics g, String text, int color, int x, int y, int anchor, int charsPerLine, int maxLines) {
		g.setColor(color);
		// The first visible line moves down one line every 20 calls: wrapScrollTicks 45 starts at line
		// 2.
		int firstLine = wrapScrollTicks / 20;
		for (int i8 = firstLine; i8 < firstLine + maxLines; i8++) {
			if (charsPerLine * i8 + charsPerLine < text.length()) {
				g.drawString(text.substring(charsPerLine * i8, charsPerLine * i8 + charsPerLine), x, y + (i8 - firstLine) * (font.getHeight() + 3), anchor);
			} else {
				g.drawString(text.substring(charsPerLine * i8, text.length()), x, y + (i8 - firstLine) * (font.getHeight() + 3), anchor);
			}
		}
		// Scrolling stops once fewer than i5 full lines remain. narrationScrolling then drops to false and
		// stays so until reset elsewhere.
		if (text.length() / charsPerLine - firstLine >= maxLines) {
			wrapScrollTicks++;
		} else {
			narrationScrolling = false;
		}
	}
	
	void drawPagedText(Graphics g, String text, int x, int y, int anchor, int color, int charsPerLine, int maxLines, int markerX, int markerY) {
		g.setColor(color);
		int shownLines = 0;
		// When more than i5 lines remain, a more-marker is drawn at (i6, i7) and canScrollDown is
		// set. Otherwise, the trailing partial line is drawn after the last full line.
		if (text.length() / charsPerLine - textScroll >= maxLines) {
			shownLines = maxLines;
			canScrollDown = true;
			drawImageRegion(g, markerX, markerY, uiSprites, 124, 10, 7, 4);
		} else {
			canScrollDown = false;
			shownLines = text.length() / charsPerLine - textScroll;
			g.drawString(text.substring(charsPerLine * (text.length() / charsPerLine), text.length()), x, y + (text.length() / charsPerLine - textScroll) * (font.getHeight() + 2), anchor);
		}
		for (int i9 = textScroll; i9 < shownLines + textScroll; i9++) {
			g.drawString(text.substring(charsPerLine * i9, charsPerLine * i9 + charsPerLine), x, y + (i9 - textScroll) * (font.getHeight() + 2), anchor);
		}
	}
	
	void drawNumber(Graphics g, int value, int x, int y, int style) {
		// i0 must not be negative: a '-' character would make parseInt throw.
		char[] digits = String.valueOf(value).toCharArray();
		for (int i4 = digits.length - 1; i4 >= 0; i4--) {
			int digitValue = Integer.parseInt(String.valueOf(digits[i4]));
			if (style == 0) {
				// Style 0 uses 8x8 glyphs from x = 46, so digit 3 is cut from x = 70. Style 1 uses
				// 5x7 glyphs on the row below, but both styles advance 8px per digit.
				drawImageRegion(g, x + 8 * i4, y, digitSprites, 46 + digitValue * 8, 0, 8, 8);
			} else if (style == 1) {
				drawImageRegion(g, x + 8 * i4, y, digitSprites, 43 + digitValue * 5, 8, 5, 7);
			}
		}
	}
	
	/**
	 * Fills inside a black outer outline, then adds two inner outlines in shades of green.
	 */
	void drawButton(Graphics g, int x, int y, int width, int height, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.setColor(7667456);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
		g.setColor(3504896);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
	}
	
	void drawBackground(Graphics g) {
		g.setColor(731227);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Tabs are drawn widest first, so each narrower one overlaps the one behind it.
		for (int i0 = 3; i0 >= 0; i0--) {
			drawButton(g, 0, 0, 74 + i0 * 12, 20, 0);
		}
		drawButton(g, 12, 0, 50, 20, 0);
		g.setColor(0);
		g.drawLine(3, 20, screenWidth - 3, 20);
		g.drawLine(2, 21, 2, screenHeight - 34);
		g.drawLine(screenWidth - 3, 21, screenWidth - 3, screenHeight - 34);
		g.drawLine(0, screenHeight - 34, screenWidth, screenHeight - 34);
		g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
		g.setColor(7667456);
		g.drawLine(2, 19, screenWidth - 2, 19);
		g.drawLine(1, 20, 1, screenHeight - 34);
		g.drawLine(screenWidth - 2, 20, screenWidth - 2, screenHeight - 34);
		g.drawLine(0, screenHeight - 33, screenWidth, screenHeight - 33);
		g.drawLine(0, screenHeight - 2, screenWidth, screenHeight - 2);
		g.setColor(3504896);
		g.drawLine(1, 18, screenWidth - 1, 18);
		g.drawLine(0, 19, 0, screenHeight - 34);
		g.drawLine(screenWidth - 1, 19, screenWidth - 1, screenHeight - 34);
		g.drawLine(0, screenHeight - 32, screenWidth, screenHeight - 32);
		g.drawLine(0, screenHeight - 3, screenWidth, screenHeight - 3);
		g.setColor(930435);
		// Stripes are 18px tall on a 19px pitch between the header and the bottom bar: (208 - 56)
		// / 19 gives 8 rows.
		for (int i0 = 0; i0 < (screenHeight - 22 - 34) / 19; i0++) {
			g.fillRoundRect(4, 22 + i0 * 19, screenWidth - 8, 18, 6, 6);
		}
	}
	
	void drawHighlightBox(Graphics g, int x, int y, int width, int height, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.setColor(8083968);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
		g.setColor(16758016);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
	}
	private static int pressedKey = 0; // Last key pressed (raw keyCode from keyPressed)
	static boolean loadingDone = true;

	/**
	 * Draws a resizable panel frame using the uiSprites sprite sheet.
	 * Fills the interior with black, then draws the top border, side borders (repeating every
	 * 22px), and bottom border. Used for dialog backgrounds and list panels.
	 *
	 * @param g       Graphics context
	 * @param x       Left edge of the panel on screen
	 * @param y       Top edge of the panel on screen
	 * @param w       Total width of the panel
	 * @param h       Total height of the panel
	 * @param variant 0 = single top border from sprite sheet row 0;
	 *                1 = top border composed of several pieces of sprite sheet row 0
	 */
	void drawFramedPanel(Graphics g, int x, int y, int w, int h, int variant)//主线界面的大框
	{
	    // Fill interior (9px inset on each side, 2px top and bottom) with black
		g.setColor(0);
	    g.fillRect(x + 9, y + 2, w - 18, h - 4);
	
	    if (variant == 0)
	    {
	        // Single top border from uiSprites row 0, full width
	        drawImageRegion(g, x, y, uiSprites, 0, 0, 176, 10);
	    }
	    else if (variant == 1)
	    {
	    	//两端以及中间两段，
	        drawImageRegion(g, x, y, uiSprites, 0, 0, 55, 10);
	        // Pieces join without gaps: 0–55, then source 15–55 at 55–95, then source 15–46 at
	        // 95–126, then source 126–176 at 126–176. Top and bottom borders are always 176px wide
	        // whatever w is.
	        drawImageRegion(g, x + 126, y, uiSprites, 126, 0, 50, 10);
	        drawImageRegion(g, x + 55, y, uiSprites, 15, 0, 40, 10);
	        drawImageRegion(g, x + 95, y, uiSprites, 15, 0, 31, 10);
	        
	    }
	    
    	// Bottom border from uiSprites row 36, full width
	    drawImageRegion(g, x, y + h - 9, uiSprites, 0, 36, 176, 9);
	
	    // Side borders (9px wide each), repeating every 22px tall
	    for(int i = 0;i<(h-19)/22;i++)
	    {
	    	// The tile count leaves out the 10px top and 9px bottom borders. For example, h=100
	    	// gives 81/22 = 3 tiles.
	    	drawImageRegion(g, x, y + 10 + 22*i, uiSprites, 0, 10, 9, 22);//左
	        drawImageRegion(g, x + w - 9, y + 10 +22*i, uiSprites, 167, 10, 9, 22);//右
	    }
	    
	    // Remainder strip for leftover height after full 22px tiles
	    drawImageRegion(g, x, y + 10 + 22 * ((h - 19) / 22), uiSprites, 0, 10, 9, (h - 19) % 22);
	    // The remainder strip ends exactly where the bottom border starts (h=100: 15px at y+76 to
	    // y+91). A remainder of 0 gives a zero-height clip and draws nothing.
	    drawImageRegion(g, x + w - 9, y + 10 + 22 * ((h -19) / 22), uiSprites, 167, 10, 9, (h - 19) % 22);

	}	
    /**
     * Draws a filled rectangle with decorative corner and edge border sprites
     * from uiSprites. Used for status panels and information boxes.
     * Fill area is inset 3px on each side from the given bounds.
     *
     * @param g         Graphics context
     * @param x         Left edge of the box (corner sprite position)
     * @param y         Top edge of the box
     * @param w         Total width
     * @param h         Total height
     * @param fillColor RGB color to fill the interior
     * @param theme     0 = 8x8 corner sprites (rows 10/28)
     *                  1 = 6x6 alternate corner sprites (rows 10/27)
     */
    void drawBorderedBox(Graphics g, int x, int y, int w, int h, int fillColor, int theme)//浮层
    {
        // Fill interior, inset 3px on each side from the box bounds
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);

        if (theme == 0)
        {
            // Draw four 8x8 corner sprites (top-left, bottom-left, top-right, bottom-right)
            drawImageRegion(g, x,         y,         uiSprites, 9,  10, 8, 8);
            drawImageRegion(g, x,         y + h - 8, uiSprites, 9,  28, 8, 8);
            drawImageRegion(g, x + w - 8, y,         uiSprites, 27, 10, 8, 8);
            drawImageRegion(g, x + w - 8, y + h - 8, uiSprites, 27, 28, 8, 8);
        }
        else if (theme == 1)
        {
            // Draw four 6x6 alternate corner sprites for a smaller decorative frame
            drawImageRegion(g, x + 2,     y,         uiSprites, 35, 10, 6, 6);
            // Theme 1 corners are 6px, but edges still start 8px in. Any other theme value draws
            // fill and edges with no corners.
            drawImageRegion(g, x + 2,     y + h - 8, uiSprites, 35, 27, 6, 6);
            drawImageRegion(g, x + w - 8, y,         uiSprites, 55, 10, 6, 6);
            drawImageRegion(g, x + w - 8, y + h - 8, uiSprites, 55, 27, 6, 6);
        }

        // Tile horizontal edge sprites along top and bottom (10px wide pieces, 3px tall)
        if (w > 16)
        {
            // There are 8px corners at each end. For example, w=45 gives 29px of edge: full tiles
            // at x+8 and x+18, then a 9px tile at x+28 that ends at x+37. When (w-16)%10 is 0, the
            // last pass has width 0 and draws nothing.
            for (int i = 0; i < (w - 16) / 10 + 1; i++)
            {
                if (w - 16 - 10 * i >= 10)
                {
                    drawImageRegion(g, x + 8 + 10 * i, y,         uiSprites, 17, 10, 10, 3); // top edge
                    drawImageRegion(g, x + 8 + 10 * i, y + h - 3, uiSprites, 17, 33, 10, 3); // bottom edge
                }
                else
                {
                    // Final partial tile to fill remaining width
                	drawImageRegion(g, x + 8 + 10 * i, y,         uiSprites, 17, 10, (w - 16) % 10, 3);
                	drawImageRegion(g, x + 8 + 10 * i, y + h - 3, uiSprites, 17, 33, (w - 16) % 10, 3);
                }
            }
        }

        // Tile vertical edge sprites along left and right sides (3px wide, 10px tall pieces)
        if (h > 16)
        {
            for (int i = 0; i < (h - 16) / 10 + 1; i++)
            {
                if (h - 16 - 10 * i >= 10)
                {
                    drawImageRegion(g, x,         y + 8 + 10 * i, uiSprites, 9,  18, 3, 10); // left edge
                    drawImageRegion(g, x + w - 3, y + 8 + 10 * i, uiSprites, 32, 18, 3, 10); // right edge
                }
                else
                {
                    drawImageRegion(g, x,         y + 8 + 10 * i, uiSprites, 9,  18, 3, (h - 16) % 10);
                    drawImageRegion(g, x + w - 3, y + 8 + 10 * i, uiSprites, 32, 18, 3, (h - 16) % 10);
                }
            }
        }
    }

    /**
     * Clears the screen to black and draws a bordered box with a place name
     * centered in it.
     *
     * @param g         Graphics context
     * @param stageIndex Index into the place name string table
     */
    void drawPlaceNameBox(Graphics g, int stageIndex)//显示选定的关卡名字
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Box background: five 16px tiles plus one 10px tile, 90px in total
        for (int i = 0; i < 5; i++) {
            drawImageRegion(g, screenWidth / 2 - 45 + i * 16, screenHeight / 2 - 8, iconImage, 13, 0, 16, 16);
        }
        // 5×16 + 10 = 90px, matching the border width below. The box starts 45px left of centre.
        drawImageRegion(g, screenWidth / 2 - 45 + 5*16, screenHeight / 2 - 8, iconImage, 13, 0, 10, 16);
        // Gold border around the box
        g.setColor(0xEFB500);
        // drawRect covers width+1 by height+1 pixels, so the border is 91×17.
        g.drawRect(screenWidth / 2 - 45, screenHeight / 2 - 8, 90, 16);

        // Place name text in white
        g.setColor(0xffffff);
        // The text is centred vertically by raising its top by half the font height. font must be
        // set, and stageIndex must be within placeNames.
        g.drawString(placeNames[stageIndex], screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Drives the fade-in animation.
     * While fadeInCounter < 20: if no wipe is in progress, advances fadeInCounter by 2
     * each tick; otherwise draws the wipe instead.
     *
     * @param g Graphics context
     * @param x Unused
     * @param y Unused
     * @param w Unused
     * @param h Unused
     */
    void updateFadeIn(Graphics g, int x, int y, int w, int h)
    {
        // The fade stops at 20, which is 10 ticks from 0. While a wipe runs, the fade pauses and
        // the wipe is drawn instead. wipeActive is only cleared inside drawWipe.
        if (fadeInCounter < 20)
        {
            if (!wipeActive)
            {
                fadeInCounter += 2; // Advance fade
            }
            else
            {
                drawWipe(g); // Wipe in progress — wipe takes over
            }
        }
    }
    
    /**
     * Draws the wipe transition. Each of the 8 vertical screen columns draws a
     * black rectangle of width wipeStripWidth. When the rectangles reach the column
     * width (or shrink back to zero), the transition is complete.
     *
     * wipeDirection == 0 means the wipe is opening (rect grows), wipeDirection == 1 means closing (wipeStripWidth shrinks).
     */
    void drawWipe(Graphics g)
    {
    	if(wipeActive)
    	{
    		// The direction is only picked when wipeDirection is -1. A wipe that starts from 0 widens
    		// the black strips, and one that starts from 22 or more (screenWidth/8 at 176) narrows
    		// them. After a widening wipe, wipeStripWidth stays at 24, so the next wipe narrows.
    		if (wipeStripWidth == 0 && wipeDirection == -1) {
                wipeDirection = 0; // Start expanding
            }
            else if (wipeStripWidth >= screenWidth / 8 && wipeDirection == -1) {
                wipeDirection = 1; // Start contracting
            }
            g.setColor(0);
            // Draw one black rect per column (each column is screenWidth/8 wide)
            for (int col = 0; col < 8; col++) {
                // Strips are drawn before wipeStripWidth changes, so the finishing tick still paints
                // the last width. At 24 each strip overlaps the next column by 2px.
                g.fillRect(screenWidth / 8 * col, 0, wipeStripWidth, screenHeight);
            }
            if (wipeDirection == 0) {
                // Opening: grow rect wider each tick
            	if (wipeStripWidth < screenWidth / 8) {
                    // From 0 this takes 0, 4, …, 20, 24, which is 7 ticks including the finishing
                    // one.
                    wipeStripWidth += 4;
                } 
                else {
                    wipeActive = false; // Wipe fully open — animation complete
                    wipeDirection = -1;
                }
            }
            else {
                // Closing: shrink rect
                if (wipeStripWidth >= 4) {
                    // A value below 4 is snapped to 0 on the finishing tick, so wipeStripWidth never
                    // goes negative.
                    wipeStripWidth -= 4;
                }
                else {
                    wipeStripWidth = 0;
                    wipeActive = false; // Wipe fully closed — animation complete
                    wipeDirection = -1;
                }
            }
    	}
    	
    }
    public void keyPressed(int keyID) { pressedKey = keyID; }
    public void keyReleased(int keyID)
    {
        // In these states the released key stays in pressedKey, so later code still sees it after
        // release.
        if (gameState != 110 && gameState != 126 && battleState != 5)
        	pressedKey = 0;
        // Any key release in these states stops all four StageMap scroll flags.
        if(gameState == 103||gameState == 125) {
			StageMap.scrollUp=false;
			StageMap.scrollDown=false;
			StageMap.scrollLeft=false;
			StageMap.scrollRight=false;
        }
    }
    public void commandAction(Command c, Displayable s) {}
    /**
     * Loads an image from the /images/ resource folder.
     *
     * @param str        image file name
     * @return           the Image, or null if loading failed
     */
    public static Image loadImage(String fileName) {
		Image image = null;
		try {
			image = Image.createImage("/images/" + fileName);
		} catch (Exception e) {
			System.out.println("str============================" + fileName);
		}
		// Returns null on any failure. Drawing a null Image throws NullPointerException.
		return image;
	}
    public static void drawImageRegion(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height){
		// Clip to the destination rectangle, then draw the whole sheet shifted so that source
		// pixel (srcX, srcY) lands on (destX, destY); only the clipped part shows. Anchor 0 is
		// TOP|LEFT in MIDP.
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, 0);
		// Resets the clip to the full screen, so any clip the caller set before this call is lost.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
    public static void drawMirroredHorizontal(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height)
    {
    	   try
           {
               // Draw one-pixel-wide columns, each shifted by twice its index
               for (int i = 0; i < width - 1; i++)
               {
                    g.setClip(destX + i, destY, 1, height);
                    // Mirrors horizontally: screen column destX+i shows source column
                    // srcX+width-1-i. For example, with width 10, i=0 shows srcX+9 and i=8 shows
                    // srcX+1. Only width-1 columns are drawn.
                    g.drawImage(image, (-(width - 1)) + i * 2 + destX - srcX, destY - srcY, 0);
                    g.setClip(destX, destY, width - 1, height);
                   
               }
              
               g.setClip(0, 0, screenWidth, screenHeight);
           } catch (Exception e) {e.printStackTrace();}
	}
    public static void drawMirroredVertical(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height)
    {
    	   try
           {
               // Draw one-pixel-tall rows, each shifted by twice its index
               for (int i = 0; i < height - 1; i++)
               {
                    g.setClip(destX, destY + i, width, 1);
                    // Mirrors vertically in the same way: screen row destY+i shows source row
                    // srcY+height-1-i, over height-1 rows.
                    g.drawImage(image, destX - srcX, (-(height - 1)) + i * 2 + destY - srcY, 0);
                    g.setClip(destX, destY, width, height - 1);
                   
               }
              
               g.setClip(0, 0, screenWidth, screenHeight);
           } catch (Exception e) {e.printStackTrace();}
	}
    static void drawImageAt(Graphics g, Image image, int x, int y)
    {//画出图片
        g.drawImage(image, x, y, 0);
    }
    public void drawSprite(Graphics g, Image image, int x, int y, int RegionX, int RegionY, int RegionW, final int regionH)
    {
        drawImageRegion(g, x, y, image, RegionX, RegionY, RegionW, regionH);
    }
    static void drawText(Graphics g, String text, int x, int y)//画文字
    {
        g.drawString(text, x, y, 0);
    }
    public void drawOutlinedText(Graphics g, String text, int x, int y, int borderColor, int textColor, int anchor)
    {
        g.setColor(borderColor);
    	
    	
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);

        // The text is drawn last so the eight offset copies only show as a 1px outline. The
        // Graphics colour is left as textColor.
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
	public static byte returnState = 10;
	public static int menuRow = 0;
	public static int listIndex = 0;
	int moveStep;

	/**
	 * Switches to the given state and prepares its data and images.
	 * 
	 * @param newState
	 *            byte
	 */
	public void setState(byte newState) {
		// The new state is stored before the per-state setup, so the value is already in place
		// while that setup runs.
		gameState = newState;
		switch (newState) {
		case 77:
			lastTick = System.currentTimeMillis();
			// A logo is loaded only when none is held. A later logo state keeps whichever image
			// was loaded first.
			if (logoImage == null) {
				logoImage = loadImage("logo2.png");
			}
			break;

		case 78:
			lastTick = System.currentTimeMillis();
			if (logoImage == null) {
				logoImage = loadImage("logo1.png");
			}
			break;
		case 80:
			lastTick = System.currentTimeMillis();
			if (logoImage == null) {
				logoImage = loadImage("Logo-maze.png");
			}
			break;
		case 81:
			introPhase = 0;
			break;

		case 84:
			forgeStep = 0;
			listScrollTop = 0;
			forgeTargetKind = 0;
			forgeConfirmChoice = 0;
			// Slots 4 to 6 share the spriteImages entries, so spriteImages must be loaded before
			// this runs. The array is built once and reused by every state that needs it.
			if (itemIconSheets == null) {
				itemIconSheets = new Image[7];
				itemIconSheets[0] = loadImage("Prop01.png");
				itemIconSheets[1] = loadImage("Prop02.png");
				itemIconSheets[2] = loadImage("Prop03.png");
				itemIconSheets[3] = loadImage("Prop04.png");
				itemIconSheets[4] = spriteImages[4];
				itemIconSheets[5] = spriteImages[5];
				itemIconSheets[6] = spriteImages[6];
			}

			listEntries = null;
			listEntries = new Vector();
			if (forgeMode == 0) {
				// Each trigger row is pairs of (item id, minimum count). For each pair, only the
				// first inventory stack of kind 3 or 4 with that id is checked. A row scores 1 only when
				// every pair is met.
				for (int row = 0; row < GameData.craftRecipes.length; row++) {
					int metCount = 0;
					int stock[][] = new int[GameData.craftRecipes[row].length / 2][2]; // inventory index, count
					for (int col = 0; col < GameData.craftRecipes[row].length / 2; col++) {
						for (int i = 0; i < inventory.size(); i++) {
							if ((((Tracker) inventory
									.elementAt(i)).getItemKind() == 4 || ((Tracker) inventory
									.elementAt(i)).getItemKind() == 3)
									&& ((Tracker) inventory
											.elementAt(i)).getItemId() == GameData.craftRecipes[row][col * 2]) {

								if ((((Tracker) inventory
										.elementAt(i))).getStackCount() >= GameData.craftRecipes[row][col * 2 + 1]) { //compare with the count needed
									metCount++;
								}
								// A pair with no matching stack leaves its entry at {0, 0}.
								stock[col][0] = i;
								stock[col][1] = (((Tracker) inventory
										.elementAt(i))).getStackCount();
								break;
							}
						}
					}
					newListEntry = new Level(3, row);
					if (metCount == GameData.craftRecipes[row].length / 2) { // all requirements met.
						newListEntry.setRecipeReady(1);
					} else {
						newListEntry.setRecipeReady(0);
					}

					newListEntry.setIngredientStock(stock);
					listEntries.addElement(newListEntry);
				}
			} else {
				for (int i = 0; i < inventory.size(); i++) {
					if ((((Tracker) inventory.elementAt(i))
							.getItemKind()) == 3) {
						newListEntry = new Level((((Tracker) inventory.elementAt(i))
								.getItemKind()),
								(((Tracker) inventory.elementAt(i))
										.getItemId()));
						// inventoryIndex holds the index into inventory and stackCount the stack's count.
						// These entries refer back to inventory by position.
						newListEntry.setInventoryIndex(i);
						newListEntry.setStackCount(
								(((Tracker) inventory.elementAt(i))
										.getStackCount()));
						listEntries.addElement(newListEntry);
					}
				}
			}
			break;

		case 85:
			weaponShopPromptOpen = 0;
			if (itemIconSheets == null) {
				itemIconSheets = new Image[7];
				itemIconSheets[0] = loadImage("Prop01.png");
				itemIconSheets[1] = loadImage("Prop02.png");
				itemIconSheets[2] = loadImage("Prop03.png");
				itemIconSheets[3] = loadImage("Prop04.png");
				itemIconSheets[4] = spriteImages[4];
				itemIconSheets[5] = spriteImages[5];
				itemIconSheets[6] = spriteImages[6];
			}
			if (badgeImage == null) {
				badgeImage = loadImage("y01.png");
			}
			listEntries = null;
			listEntries = new Vector();

			if (weaponShopSellMode == 0) {
				// Places from 23 upward index the per-place tables, so placeIndex must be at
				// least 23 here.
				for (int row = 0; row < GameData.weaponShopStock[placeIndex - 23].length; row++) {
					newListEntry = new Level(0, GameData.weaponShopStock[placeIndex - 23][row]);
					listEntries.addElement(newListEntry);
				}
			} else {
				for (int i = 0; i < inventory.size(); i++) {
					if ((((Tracker) inventory.elementAt(i))
							.getItemKind()) == 0) {
						newListEntry = new Level(0,
								(((Tracker) inventory.elementAt(i))
										.getItemId()));
						newListEntry.setInventoryIndex(i);
						newListEntry.setStackCount(
								(((Tracker) inventory.elementAt(i))
										.getStackCount()));
						listEntries.addElement(newListEntry);
					}
				}
			}
			break;

		case 86:
			generalStorePromptOpen = 0;
			listScrollTop = 0;
			if (itemIconSheets == null) {
				itemIconSheets = new Image[7];
				itemIconSheets[0] = loadImage("Prop01.png");
				itemIconSheets[1] = loadImage("Prop02.png");
				itemIconSheets[2] = loadImage("Prop03.png");
				itemIconSheets[3] = loadImage("Prop04.png");
				itemIconSheets[4] = spriteImages[4];
				itemIconSheets[5] = spriteImages[5];
				itemIconSheets[6] = spriteImages[6];
			}

			categoryTab = 1;
			listEntries = null;
			listEntries = new Vector();

			if (generalStoreSellMode == 0) {
				// Rows are (flag, id) pairs, and only flag 1 adds an entry. The length-1 bound
				// stops at the last full pair when the length is odd.
				for (int row = 0; row < GameData.generalStoreStock[placeIndex - 23].length - 1; row += 2) {
					if (GameData.generalStoreStock[placeIndex - 23][row] == 1) {
						newListEntry = new Level(1, GameData.generalStoreStock[placeIndex - 23][row + 1]);
						listEntries.addElement(newListEntry);
					}
				}
			} else {
				for (int i = 0; i < inventory.size(); i++) {
					if ((((Tracker) inventory.elementAt(i))
							.getItemKind()) == categoryTab) {
						newListEntry = new Level(categoryTab,
								(((Tracker) inventory.elementAt(i))
										.getItemId()));
						newListEntry.setInventoryIndex(i);
						newListEntry.setStackCount(
								(((Tracker) inventory.elementAt(i))
										.getStackCount()));
						listEntries.addElement(newListEntry);
					}
				}
			}
			break;
			
		case 87:
			this.engine.loadStage(19, 0, 0);
			break;

		case 88:
			// At the default height of 208, this draws from row 63 - 13 = 50.
			this.engine.drawTilesAt(backGraphics, 63 - screenHeight / 16, 0);
			farewellEnemySheet = loadImage("M-ENEMY012.png");
			break;

		case 89:
			listScrollTop = 0;
			break;
		case 90:
			// If no minimum level matches, rosterCursor keeps its previous value.
			for (int i = 0; i < GameData.heldJobCount; i++) {
				if (GameState.stats[GameState.partyOrder[heroIndex]][7] == GameState.heldJobs[i]) {
					rosterCursor = i;
					break;
				}
			}
			break;

		case 92:
			if (jobPortraitSprites == null) {
				jobPortraitSprites = loadImage("Ui3.png");
			}
			if (characterPortraitImage == null) {
				characterPortraitImage = loadImage("Portrait01.png");
			}
			break;

		case 93:
			// The list for state 103 has four entries. The other list has five, with one extra
			// entry before the last.
			if (pendingScreen == 103) {
				systemMenuItems = new String[] { "\u6e38\u620f\u4fdd\u5b58", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
						"\u9000\u51fa\u6e38\u620f" };
			} else {
				systemMenuItems = new String[] { "\u6e38\u620f\u4fdd\u5b58", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
						"\u79bb\u5f00\u6751\u5e84", "\u9000\u51fa\u6e38\u620f" };
			}
			break;

		case 95:
			equipAllowed = true;
			if (itemIconSheets == null) {
				itemIconSheets = new Image[7];
				itemIconSheets[0] = loadImage("Prop01.png");
				itemIconSheets[1] = loadImage("Prop02.png");
				itemIconSheets[2] = loadImage("Prop03.png");
				itemIconSheets[3] = loadImage("Prop04.png");
				itemIconSheets[4] = spriteImages[4];
				itemIconSheets[5] = spriteImages[5];
				itemIconSheets[6] = spriteImages[6];
			}
			
			// The previous list is emptied before it is replaced.
			if (listEntries != null) {
				listEntries.removeAllElements();
				listEntries = null;
			}
			listPhase = 0;
			listEntries = new Vector();
			for (int i = 0; i < inventory.size(); i++) {
				if (itemCategory < 3) {
					if ((((Tracker) inventory.elementAt(i))
							.getItemKind()) == itemCategory) {
						newListEntry = new Level(itemCategory,
								(((Tracker) inventory.elementAt(i))
										.getItemId()));
						newListEntry.setInventoryIndex(i);
						newListEntry.setStackCount(
								(((Tracker) inventory.elementAt(i))
										.getStackCount()));
						listEntries.addElement(newListEntry);
					}
				} else if (itemCategory == 3) {
					// With difficulty 1, only kind 4 entries with an id above 22 are listed.
					// Otherwise kinds 3 and 4 are listed together.
					if (difficulty == 1) {
						if (((Tracker) inventory.elementAt(i))
								.getItemKind() == 4
								&& ((Tracker) inventory
										.elementAt(i)).getItemId() > 22) {
							newListEntry = new Level((((Tracker) inventory
									.elementAt(i)).getItemKind()),
									(((Tracker) inventory.elementAt(i))
											.getItemId()));
							newListEntry.setInventoryIndex(i);
							newListEntry.setStackCount((((Tracker) inventory
									.elementAt(i)).getStackCount()));
							listEntries.addElement(newListEntry);
						}
					} else {
						if ((((Tracker) inventory.elementAt(i))
								.getItemKind()) == itemCategory
								|| (((Tracker) inventory.elementAt(i))
										.getItemKind()) == 4) {
							newListEntry = new Level((((Tracker) inventory
									.elementAt(i)).getItemKind()),
									(((Tracker) inventory.elementAt(i))
											.getItemId()));
							newListEntry.setInventoryIndex(i);
							newListEntry.setStackCount((((Tracker) inventory
									.elementAt(i)).getStackCount()));
							listEntries.addElement(newListEntry);
						}
					}
				} else {
					if ((((Tracker) inventory.elementAt(i))
							.getItemKind()) == 5) {
						newListEntry = new Level((((Tracker) inventory.elementAt(i))
								.getItemKind()), (((Tracker) inventory
								.elementAt(i)).getItemId()));
						newListEntry.setInventoryIndex(i);
						newListEntry.setStackCount((((Tracker) inventory
								.elementAt(i)).getStackCount()));
						listEntries.addElement(newListEntry);
					}
				}
			}		
			break;

		case 96:
			// With one party member the hero index starts at 1, otherwise at 0.
			if (GameState.memberCount > 1) {
				heroIndex = 0;
			} else {
				heroIndex = 1;
			}
			partyCursor = 0;
			swapCursor = 0;
			break;

		case 97:
			questCursor = 0;
			listScrollTop = 0;
			if (returnState == 98) {
				// Walks the spawn table from its last row down. Rows whose column 1 is above
				// GameState.score are skipped, and j follows k, so each of the five slots takes the
				// first reachable row at or below j.
				int j = GameData.questTable.length - 1;
				for (int i = 0; i < 5; i++) {
					for (int k = j; k >= 0; k--) {

						if (GameState.score < GameData.questTable[k][1]) {
							j--;
							continue;
						}
						if (GameData.questTable[k][0] > 1) { // random item of a category
							int category = GameData.questTable[k][3];
							// This replaces any list already held in listEntries, and the field
							// is left null after the pick.
							listEntries = new Vector();
							for (int itemId = 0; itemId < 23; itemId++) {
								if (GameData.itemData[itemId][GameData.itemData[itemId].length - 1] == category) {
									newListEntry = new Level(
											GameData.itemData[itemId][0],
											itemId);
									listEntries.addElement(newListEntry);
								}
							}
							newListEntry = null;
							offeredQuestTargets[i] = ((Level) listEntries
									.elementAt(Math.abs(random.nextInt()
											% listEntries
													.size()))).getItemId();
							listEntries.removeAllElements();
							listEntries = null;

						} else if (GameData.questTable[k][0] == 0) { // random value in a fixed range
							// Gives a value from column 3 up to one below column 4. For example,
							// 10 and 15 give 10..14. Column 4 must be larger than column 3.
							offeredQuestTargets[i] = Math
									.abs(random.nextInt()
											% (GameData.questTable[k][4] - 
											GameData.questTable[k][3])) + GameData.questTable[k][3];
						} else { // one of two fixed items.
							// Picks column 3 or column 4 with equal odds.
							offeredQuestTargets[i] = GameData.questTable[k][3 + Math
									.abs(random.nextInt() % 2)];
						}

						// After a pick, j steps down one row for the first four slots only, while
						// it is above zero. The last slot leaves j on its own row, and
						// offerBaseRow keeps that row.
						if (j > 0) {
							if (i < 4) {
								j--;
							}
						}
						break;
					}
				}

				offerBaseRow = j;
			} else {
				for (int i = 0; i < townQuests.length; i++) {
					if (townQuests[i][0] == 1) {
						listScrollTop++;
					}
				}
				if (listScrollTop > 0) {
					openQuestRows = new int[listScrollTop];
					int j = 0;
					for (int i = 0; i < townQuests.length; i++) {
						if (townQuests[i][0] == 1) {
							openQuestRows[j] = i;
							j++;
						}
					}
	
					listIndex = 0;
					questCursor = openQuestRows[listIndex];
				}
	
			}
			break;

		case 98:
			if (characterPortraitImage == null) {
				characterPortraitImage = loadImage("Portrait01.png");
			}
			if (portraitImage == null) {
				portraitImage = loadImage("Portrait02.png");
			}
			this.engine.loadStage(placeIndex, 0, 0);
			buildingOptionCursor = 0;
			buildingVisitStep = 0;
			moveStep = 0;
			townBuildingIndex = 0;
			// start at the centre of the first door rectangle
			pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
			pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
			this.engine.drawScene(backGraphics, 1);
			wipeActive = true;
			triggerEvent(-1);
			break;

		case 100:
			this.engine.loadStage(1, 0, 0);
			messageText = messages[42];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			wipeActive = true;
			break;

		case 102:
			if (uiSprites == null) {
				uiSprites = loadImage("Ui1.png");
			}
			if (heroSpriteSheet == null) {
				heroSpriteSheet = loadImage("M-play01.png");
			}
			if (iconImage == null) {
				iconImage = loadImage("Ui5.png");
			}
			if (digitSprites == null) {
				digitSprites = loadImage("Ui2.png");
			}
			if (bannerImage == null) {
				bannerImage = loadImage("GAME-MOV4.png");
			}
			if (enemyImage == null) {
				enemyImage = loadImage("M-ENEMY04.png");
			}
			break;

		case 103:
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			gameState = newState;
			this.engine.loadStage(placeIndex, 0, 0);
			if (commandIconSheet == null) {
				commandIconSheet = loadImage("Ui4.png");
			}
			wipeActive = true;
			break;

		case 104:
			if (itemIconSheets == null) {
				itemIconSheets = new Image[7];
				itemIconSheets[0] = loadImage("Prop01.png");
				itemIconSheets[1] = loadImage("Prop02.png");
				itemIconSheets[2] = loadImage("Prop03.png");
				itemIconSheets[3] = loadImage("Prop04.png");
				itemIconSheets[4] = spriteImages[4];
				itemIconSheets[5] = spriteImages[5];
				itemIconSheets[6] = spriteImages[6];
			}
			break;

		case 108:
			// Progress is saved in playerRankRow before every quest is updated and event 7 fires.
			GameData.rankingScores[playerRankRow] = GameState.score;
			for (int i = 0; i < GameData.rankingScores.length; i++) {
				bubbleUp(i);
			}
			triggerEvent(7);
			break;

		case 114:
			this.engine.loadStage(9, 0, 0);
			messageText = messages[46];
			subtitleText = messages[48];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			wipeActive = true;
			break;
		case 115:
			this.engine.loadStage(12, 0, 0);
			messageText = messages[47];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			wipeActive = true;
			break;

		case 121:
			this.engine.loadStage(3, 0, 0);
			messageText = messages[44];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			wipeActive = true;
			break;

		case 122:
			this.engine.loadStage(5, 0, 0);
			messageText = messages[45];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			wipeActive = true;
			break;

		case 123:
			this.engine.loadStage(20, 0, 0);
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			this.engine.drawTilesAt(backGraphics, 2, 0);

			messageText = messages[49];
			subtitleText = messages[43];

			state = new GameState();
			introCreatureImage = loadImage(GameState.monsterImageFiles[20]);
			wipeActive = true;
			break;

		case 124:
			fadeInCounter = 0;
			sceneStep = 0;
			sceneStepDelay = 0;
			messageText = messages[50];
			subtitleText = messages[51];

			if (state == null) {
				state = new GameState();
			}
			if (logoImage == null) {
				logoImage = loadImage("GAME-MOV1.png");
			}
			if (bannerImage == null) {
				bannerImage = loadImage("GAME-MOV4.png");
			}
			if (enemyImage == null) {
				enemyImage = loadImage("M-ENEMY04.png");
			}
			if (introCreatureImage == null) {
				introCreatureImage = loadImage(GameState.monsterImageFiles[20]);
			}
			break;

		case 125:
			musicTrack = 5;
			// The game state is advanced 50 steps before the party slots are fixed.
			for (int i = 0; i < 50; i++) {
				GameState.raiseLevel();
			}
			GameState.partyOrder[0] = 1;
			GameState.partyOrder[1] = 3;
			GameState.memberCount = 2;

			StageMap.playerSprite = null;
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			this.engine.facing = 2;
			placeIndex = 27;
			this.engine.loadStage(18, 0, -32);
			// At 176 by 208, the camera and first effect sit at 80, 72, with the sprite offset by
			// 8 and 32 from the centre.
			StageMap.cameraX = screenWidth / 2 - 8;
			StageMap.cameraY = screenHeight / 2 - 32;
			followerTrail[0][0] = screenWidth / 2 - 8;
			followerTrail[0][1] = screenHeight / 2 - 32;
			cursorPos[1] = screenHeight / 2 - 32;

			introPhase = -1;
			introFrame = -2;

			if (characterPortraitImage == null) {
				characterPortraitImage = loadImage("Portrait01.png");
			}
			if (prologueFollowerImage == null) {
				prologueFollowerImage = loadImage("M-ENEMY08.png");
			}
			if (commandIconSheet == null) {
				commandIconSheet = loadImage("Ui4.png");
			}
			if (hudImage == null) {
				hudImage = loadImage("Ui6.png");
			}
			wipeActive = true;
			tutorialAccepted = false;

			break;
		case 126:
			wipeActive = true;
			encounterTriggered = false;
			this.engine.drawScene(backGraphics, 1);
			battleSlots = null;
			GameState.partyEnergy = null;
			GameState.enemyEnergy = null;
			spriteImages[13] = null;
			battleRewardTotal = 0;

			// The stage row holds the enemy count at [0] and the leading creature at [1]. Each
			// later slot i has its creature at [i*2] and its chance at [i*2+1].
			battleSlots = new int[GameState.stageSlots[placeIndex][battleIndex][0]][];
			alive = new int[GameState.stageSlots[placeIndex][battleIndex][0]];
			GameState.partyEnergy = new int[GameState.memberCount];
			GameState.enemyEnergy = new int[GameState.stageSlots[placeIndex][battleIndex][0]];
			GameState.anyDown = false;

			// The healer flag is set when any party member has stat 8 equal to 6. A single-member
			// party never has it.
			if (GameState.memberCount > 1) {
				for (int k = 0; k < GameState.memberCount; k++) {
					if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
						GameState.anyDown = true;
						break;
					}
				}
			} else {
				GameState.anyDown = false;
			}

			for (int i = 0; i < alive.length; i++) {
				alive[i] = i;
			}
			// These references are dropped before the new icons load for this battle.
			if (battleEnemyImages != null) {
				for (int j = 0; j < battleEnemyImages.length; j++) {
					battleEnemyImages[j] = null;
				}
				battleEnemyImages = null;
			}

			// Each battle slot holds the creature id first and then its skills. The +2 leaves one
			// extra trailing entry at zero.
			battleSlots[0] = new int[GameState.monsterStats[GameState.stageSlots[placeIndex][battleIndex][1]].length + 2];
			battleSlots[0][0] = GameState.stageSlots[placeIndex][battleIndex][1];
			for (int k = 0; k < GameState.monsterStats[battleSlots[0][0]].length; k++) {
				battleSlots[0][k + 1] = GameState.monsterStats[battleSlots[0][0]][k];
			}

			recordCreatureSeen(battleSlots[0][0]);// mark it seen
			battleEnemyImages = new Image[GameState.stageSlots[placeIndex][battleIndex][0]];
			battleEnemyImages[0] = loadImage(GameState.monsterImageFiles
					[GameState.stageSlots[placeIndex][battleIndex][1]]);

			for (int i = 1; i < battleSlots.length; i++) {
				// The roll is 0..99 and passes when it is at or below the chance, so a chance of
				// 30 passes on 31 of 100 values. A failed roll fills the slot with the leading
				// creature, and that creature gets no recordCreatureSeen call.
				if (Math.abs(random.nextInt() % 100) <= GameState.stageSlots[placeIndex][battleIndex][i * 2 + 1]) {

					battleSlots[i] = new int[GameState.monsterStats[GameState.stageSlots[placeIndex][battleIndex][i * 2]].length + 2];
					battleSlots[i][0] = GameState.stageSlots[placeIndex][battleIndex][i * 2];
					battleEnemyImages[i] = loadImage(GameState.monsterImageFiles
							[GameState.stageSlots[placeIndex][battleIndex][i * 2]]);
					recordCreatureSeen(battleSlots[i][0]);// add
													// effect.
				} else {
					battleSlots[i] = new int[GameState.monsterStats[GameState.stageSlots[placeIndex][battleIndex][1]].length + 2];
					battleSlots[i][0] = battleSlots[0][0];
					battleEnemyImages[i] = loadImage(GameState.monsterImageFiles
							[GameState.stageSlots[placeIndex][battleIndex][1]]);
				}

				for (int k = 0; k < GameState.monsterStats[battleSlots[i][0]].length; k++) {
					battleSlots[i][k + 1] = GameState.monsterStats[battleSlots[i][0]][k];
				}
			}

			battleState = 0;
			menuCursor = 0;
			battleSkillIndex = 0;
			menuRow = 0;
			battleSkillScroll = 0;
			activeUnit = 0;
			GameData.turnCounter = 0;

			// Only counts 1 to 3 set enemySlotPositions. Any other count keeps the previous array.
			switch (GameState.stageSlots[placeIndex][battleIndex][0]) {
			case 1: // 1 vs 1
				enemySlotPositions = null;
				enemySlotPositions = new int[][] { { 85, 75 } };
				break;
			case 2: // 1 vs 2
				enemySlotPositions = null;
				enemySlotPositions = new int[][] { { 120, 35 }, { 85, 75 } };
				break;
			case 3: // 1 vs 3
				enemySlotPositions = null;
				enemySlotPositions = new int[][] { { 120, 35 }, { 85, 75 },
						{ 120, 115 } };
				break;
			}

			break;

		case 127:
			worldMapReached = 1;
			hoverFlag = false;
			// Takes the door point for the current place. If no door matches, pointerX and
			// pointerY keep their previous values.
			for (int i = 0; i < doorScenes.length; i++) {
				if (doorScenes[i] == placeIndex) {
					pointerX = nodePositions[i][0];
					pointerY = nodePositions[i][1];
					break;
				}
			}
			if (logoImage == null) {
				logoImage = loadImage("GAME-MOV1.png");
			}
			if (hudImage == null) {
				hudImage = loadImage("Ui6.png");
			}
			wipeActive = true;
			break;

		default:
			break;
		}
	}
    static byte newGameStep = 0;
    byte partyPhase = 0;
    byte listPhase = 0;
    byte minimapShown = 0;
    public static int optionCursor = 0;
    public static int statusMenuCursor = 0;
    public static int equipSlotCursor = 0;
    public static int statDescriptionCursor = 0;
    public static byte partyCursor = 0;
    public static byte swapCursor = 0;
    public static byte confirmCursor = 0;
    public static byte itemAction = 0;
    public static int helpMenuCursor = 0;
    public static int pauseCursor = 0;
    public static int soundCursor = 0;
    int storeListCursor = 0;
    static boolean enabled = true;
    static boolean inputLocked = false;
    String[] helpLines;
    int categoryCount;
    String pendingEquipName;
    int equipSlot;
    boolean equipAllowed;
    int resultFlag;
    /**
     * Holds Tracker stacks: getItemKind, getItemId and getStackCount. List entries store indexes into this Vector, so every removal shifts later
     * indexes and lists built from it must be rebuilt.
     */
    static Vector inventory;
    int tutorialPage = 1;
    int textScroll;

    /**
     * Handles the pending key press for the current screen.
     * Key codes: -1/50 up, -2/56 down, -3/52 left, -4/54 right,
     * -5/53 fire, -6 left soft key, -7 right soft key.
     */
    public void updateInput() {
        // Nothing happens while no key is pending or while wipeActive is set. A handled key is cleared
        // from pressedKey so it acts once; handlers that leave it set see the same key again on the
        // next call.
        if (pressedKey != 0 && !wipeActive) {
            // While storyEventActive, the map direction flags are cleared and the key stays pending. The one
            // exception is when dialogChoiceOpen is set, which lets screens such as 98 read an event
            // choice.
            if (storyEventActive && !dialogChoiceOpen) {
                StageMap.scrollUp = false;
                StageMap.scrollDown = false;
                StageMap.scrollLeft = false;
                StageMap.scrollRight = false;
                return;
            }
            // Each case handles one screen. Keys are tested as nested negations, so the innermost
            // branch is usually the right soft key, and fire, right, left, down and up follow
            // outward. Not every screen tests all of them.
            switch (gameState) {
                case 82:
                    // Text page: up and down scroll, and fire or either soft key resets the scroll
                    // and moves to screen 93.
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1 && pressedKey != KEY_SOFTKEY2) {
                                break;
                            }
                            textScroll = 0;
                            setState((byte) 93);
                            break;
                        }
                        // Scrolling down stops once canScrollDown is false.
                        if (canScrollDown) {
                            textScroll++;
                        }
                        pressedKey = 0;
                        break;
                    }
                    if (textScroll > 0) {
                        textScroll--;
                    }
                    pressedKey = 0;
                    break;
                case 84:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back steps the dialog down one phase. From phase 0
                                            // it leaves to screen 98 and drops the list.
                                            if (forgeStep == 2) {
                                                forgeConfirmChoice = 0;
                                                forgeStep = 1;
                                            } else if (forgeStep == 1) {
                                                forgeConfirmChoice = 0;
                                                forgeStep = 0;
                                                // Returning to phase 0 on this side lists kind 3
                                                // stacks again, the ones offered as the source item.
                                                if (forgeMode == 1) {
                                                    listScrollTop = 0;
                                                    forgeCursorRow = 0;
                                                    listEntries.removeAllElements();
                                                    for (int i = 0; i < inventory.size(); i++) {
                                                        if (((Tracker) inventory.elementAt(i)).getItemKind() == 3) {
                                                            newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(),
                                                                    ((Tracker) inventory.elementAt(i)).getItemId());
                                                            newListEntry.setInventoryIndex(i);
                                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                            listEntries.addElement(newListEntry);
                                                        }
                                                    }
                                                }
                                            } else {
                                                gameState = 98;
                                                listEntries.removeAllElements();
                                                listEntries = null;
                                                listScrollTop = 0;
                                                forgeConfirmChoice = 0;
                                                forgeTargetKind = 0;
                                                forgeCursorRow = 0;
                                                forgeMode = 0;
                                            }
                                            pressedKey = 0;
                                        }
                                        break;
                                    }
                                    // Phase 0 picks from the list. Phase 1 confirms a recipe on
                                    // side 0, or opens the target list on side 1. Phase 2 confirms
                                    // the target.
                                    if (forgeStep == 0) {
                                        if (forgeMode == 0) {
                                            forgeStep = 1;
                                        } else if (listEntries.size() > 0) {
                                            // The source stack is remembered by id and inventory
                                            // index. The list then switches to kind 0 stacks as
                                            // targets, since forgeTargetKind is 0 here.
                                            pendingIds[0] = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId();
                                            pendingIds[1] = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getInventoryIndex();
                                            listScrollTop = 0;
                                            forgeCursorRow = 0;
                                            forgeStep = 1;
                                            forgeTargetKind = 0;
                                            listEntries.removeAllElements();
                                            for (int i = 0; i < inventory.size(); i++) {
                                                if (((Tracker) inventory.elementAt(i)).getItemKind() == forgeTargetKind) {
                                                    newListEntry = new Level(forgeTargetKind, ((Tracker) inventory.elementAt(i)).getItemId());
                                                    newListEntry.setInventoryIndex(i);
                                                    newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                    listEntries.addElement(newListEntry);
                                                }
                                            }
                                        }
                                    } else if (forgeStep == 1 && forgeMode == 0) {
                                        // forgeConfirmChoice 0 is the confirming choice of the prompt. With
                                        // forgeConfirmChoice 1, fire only closes the prompt.
                                        if (canSelect && forgeConfirmChoice == 0) {
                                            addItem(3, ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId());
                                            // A recipe row in GameData.craftRecipes holds pairs
                                            // of ingredient id and count: a row {a, 2, b, 1} needs
                                            // two of a and one of b. Stacks of kind 3 or 4 count
                                            // as ingredients.
                                            int[][] requirements = ((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getIngredientStock();
                                            // consume the ingredients of the selected recipe
                                            for (int i = 0; i < requirements.length; i++) {
                                                for (int i1 = 0; i1 < inventory.size(); i1++) {
                                                    if ((((Tracker) inventory.elementAt(i1)).getItemKind() == 4
                                                            || ((Tracker) inventory.elementAt(i1)).getItemKind() == 3)
                                                            && ((Tracker) inventory.elementAt(i1)).getItemId()
                                                            == GameData.craftRecipes[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][i * 2]) {
                                                        // A stack holding exactly the needed count is
                                                        // removed whole rather than drained to zero.
                                                        if (((Tracker) inventory.elementAt(i1)).getStackCount()
                                                                > GameData.craftRecipes[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][i * 2 + 1]) {
                                                            ((Tracker) inventory.elementAt(i1))
                                                                    .takeFromStack(GameData.craftRecipes[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][i * 2 + 1]);
                                                        } else {
                                                            clearItemFlags(((Tracker) inventory.elementAt(i1)).getItemKind(),
                                                                    ((Tracker) inventory.elementAt(i1)).getItemId());
                                                            inventory.removeElementAt(i1);
                                                        }
                                                        // Only the first matching stack pays, the one the stock check counted.
                                                        break;
                                                    }
                                                }
                                            }
                                            listEntries.removeAllElements();
                                            // rebuild the recipe list with the stock held for each ingredient
                                            for (int i = 0; i < GameData.craftRecipes.length; i++) {
                                                // For each ingredient, stock keeps the inventory
                                                // index and count of the first matching stack. An
                                                // ingredient with no stack keeps {0, 0}.
                                                int metCount = 0;
                                                int[][] stock = new int[GameData.craftRecipes[i].length / 2][2];
                                                for (int i2 = 0; i2 < GameData.craftRecipes[i].length / 2; i2++) {
                                                    int i3 = 0;
                                                    while (i3 < inventory.size()) {
                                                        if (((Tracker) inventory.elementAt(i3)).getItemKind() != 4
                                                                && ((Tracker) inventory.elementAt(i3)).getItemKind() != 3
                                                                || ((Tracker) inventory.elementAt(i3)).getItemId() != GameData.craftRecipes[i][i2 * 2]) {
                                                            i3++;
                                                            continue;
                                                        }
                                                        // Only the first matching stack is checked. It
                                                        // counts as met when it holds at least the needed
                                                        // amount.
                                                        if (((Tracker) inventory.elementAt(i3)).getStackCount() >= GameData.craftRecipes[i][i2 * 2 + 1]) {
                                                            metCount++;
                                                        }
                                                        stock[i2][0] = i3;
                                                        stock[i2][1] = ((Tracker) inventory.elementAt(i3)).getStackCount();
                                                        break;
                                                    }
                                                }
                                                newListEntry = new Level(3, i);
                                                // recipeReady 1 marks a recipe whose every ingredient is
                                                // met.
                                                if (metCount == GameData.craftRecipes[i].length / 2) {
                                                    newListEntry.setRecipeReady(1);
                                                } else {
                                                    newListEntry.setRecipeReady(0);
                                                }
                                                newListEntry.setIngredientStock(stock);
                                                listEntries.addElement(newListEntry);
                                            }
                                            forgeStep = 0;
                                        } else {
                                            forgeStep = 0;
                                        }
                                    } else if (forgeStep == 1 && forgeMode == 1) {
                                        if (listEntries.size() > 0) {
                                            forgeStep = 2;
                                        }
                                    } else if (forgeStep == 2 && forgeMode == 1) {
                                        // Same forgeConfirmChoice rule as the recipe prompt.
                                        if (canSelect && forgeConfirmChoice == 0) {
                                            if (forgeTargetKind == 0) {
                                                // forgeTargetKind chooses the table to write: 0 pairs with
                                                // the kind 0 list and GameData.weaponStats, 1 with the kind 1
                                                // list and GameData.armorStats.
                                                GameData.weaponStats[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][11] = pendingIds[0];
                                                GameData.weaponStats[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][4] = 0;
                                            } else {
                                                GameData.armorStats[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][11] = pendingIds[0];
                                                GameData.armorStats[((Level) listEntries.elementAt(forgeCursorRow + listScrollTop)).getItemId()][4] = 0;
                                            }
                                            // pendingIds[1] still indexes the source stack. On
                                            // this side only this branch removes from inventory,
                                            // and the recipe branch needs forgeMode 0.
                                            if (((Tracker) inventory.elementAt(pendingIds[1])).getStackCount() > 1) {
                                                ((Tracker) inventory.elementAt(pendingIds[1])).takeFromStack(1);
                                            } else {
                                                clearItemFlags(((Tracker) inventory.elementAt(pendingIds[1])).getItemKind(), ((Tracker) inventory.elementAt(pendingIds[1])).getItemId());
                                                inventory.removeElementAt(pendingIds[1]);
                                            }
                                            listEntries.removeAllElements();
                                            for (int i = 0; i < inventory.size(); i++) {
                                                if (((Tracker) inventory.elementAt(i)).getItemKind() == 3) {
                                                    newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(),
                                                            ((Tracker) inventory.elementAt(i)).getItemId());
                                                    newListEntry.setInventoryIndex(i);
                                                    newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                    listEntries.addElement(newListEntry);
                                                }
                                            }
                                            listScrollTop = 0;
                                            forgeCursorRow = 0;
                                            forgeTargetKind = 0;
                                            forgeConfirmChoice = 0;
                                            forgeStep = 0;
                                        } else {
                                            forgeStep = 1;
                                        }
                                    }
                                    pressedKey = 0;
                                    break;
                                }
                                // On a visible prompt, right moves to the cancelling choice.
                                // Otherwise, on the target list, it switches from kind 0 to kind 1
                                // stacks.
                                if (forgeMode == 0 && forgeStep == 1 && canSelect || forgeMode == 1 && forgeStep == 2 && canSelect) {
                                    if (forgeConfirmChoice == 0) {
                                        forgeConfirmChoice = 1;
                                    }
                                } else if (forgeMode == 1 && forgeStep == 1 && forgeTargetKind == 0) {
                                    listScrollTop = 0;
                                    forgeCursorRow = 0;
                                    forgeTargetKind = 1;
                                    listEntries.removeAllElements();
                                    for (int i = 0; i < inventory.size(); i++) {
                                        if (((Tracker) inventory.elementAt(i)).getItemKind() == forgeTargetKind) {
                                            newListEntry = new Level(forgeTargetKind, ((Tracker) inventory.elementAt(i)).getItemId());
                                            newListEntry.setInventoryIndex(i);
                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                            listEntries.addElement(newListEntry);
                                        }
                                    }
                                }
                                pressedKey = 0;
                                break;
                            }
                            // Mirror of the right key: back to the confirming choice, or from kind
                            // 1 back to kind 0 stacks.
                            if (forgeMode == 0 && forgeStep == 1 && canSelect || forgeMode == 1 && forgeStep == 2 && canSelect) {
                                if (forgeConfirmChoice == 1) {
                                    forgeConfirmChoice = 0;
                                }
                            } else if (forgeMode == 1 && forgeStep == 1 && forgeTargetKind == 1) {
                                forgeTargetKind = 0;
                                listScrollTop = 0;
                                forgeCursorRow = 0;
                                listEntries.removeAllElements();
                                for (int i = 0; i < inventory.size(); i++) {
                                    if (((Tracker) inventory.elementAt(i)).getItemKind() == forgeTargetKind) {
                                        newListEntry = new Level(forgeTargetKind, ((Tracker) inventory.elementAt(i)).getItemId());
                                        newListEntry.setInventoryIndex(i);
                                        newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                        listEntries.addElement(newListEntry);
                                    }
                                }
                            }
                            pressedKey = 0;
                            break;
                        }
                        if (forgeStep == 0 || forgeStep == 1 && forgeMode == 1) {
                            // Eight rows are visible. forgeCursorRow is the row (0..7) and
                            // listScrollTop the scroll offset, so the selected entry is forgeCursorRow
                            // + listScrollTop. The window scrolls only when more than eight entries
                            // exist.
                            if (forgeCursorRow < 7 && forgeCursorRow < listEntries.size() - 1) {
                                forgeCursorRow++;
                            } else if (listEntries.size() > 8 && forgeCursorRow + listScrollTop < listEntries.size() - 1) {
                                listScrollTop++;
                            }
                        }
                        pressedKey = 0;
                        break;
                    }
                    if ((forgeStep == 0 || forgeStep == 1 && forgeMode == 1) && forgeCursorRow > 0) {
                        // Up takes back the scroll offset before moving the row, and does nothing
                        // while the row is 0.
                        if (listScrollTop > 0) {
                            listScrollTop--;
                        } else {
                            forgeCursorRow--;
                        }
                    }
                    pressedKey = 0;
                    break;
                case 85:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back closes the prompt first. Otherwise it leaves to
                                            // screen 98 and drops the list.
                                            if (weaponShopPromptOpen == 1) {
                                                weaponGridScroll = 0;
                                                skillListRow = 0;
                                                weaponShopPromptOpen = 0;
                                            } else {
                                                gameState = 98;
                                                listEntries.removeAllElements();
                                                listEntries = null;
                                                weaponGridScroll = 0;
                                                skillListRow = 0;
                                                weaponGridCell = 0;
                                                weaponShopSellMode = 0;
                                            }
                                            pressedKey = 0;
                                        }
                                        break;
                                    }
                                    // The first fire opens the prompt for the selected entry. The
                                    // second acts on it, but only with skillListRow 0 and canSelect
                                    // set.
                                    if (weaponShopPromptOpen == 0 && listEntries.size() > 0) {
                                        weaponShopPromptOpen = 1;
                                    } else if (listEntries.size() > 0) {
                                        if (canSelect && skillListRow == 0) {
                                            // weaponShopSellMode 0 buys: it calls addItem with kind 0 and the
                                            // entry's id and takes goldChange coins. Any other
                                            // weaponShopSellMode sells the selected stack for goldChange
                                            // coins.
                                            if (weaponShopSellMode == 0) {
                                                addItem(0, ((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getItemId());
                                                GameState.gold -= goldChange;
                                            } else {
                                                // The entry's stackCount is its own copy of the count,
                                                // so a sale drains the inventory stack and reduces the entry's
                                                // to keep both equal. At 1 or less the stack is
                                                // removed and the list is rebuilt from kind 0
                                                // stacks.
                                                if (((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getStackCount() <= 1) {
                                                    clearItemFlags(((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getItemKind(),
                                                            ((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getItemId());
                                                    inventory.removeElementAt(((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getInventoryIndex());
                                                    // This runs before the list is rebuilt, so
                                                    // listEntries still has its old size and size - 2
                                                    // is the last index of the shorter list. Example:
                                                    // with 5 entries and index 4 selected, the selection
                                                    // steps back to index 3.
                                                    if (weaponGridCell + weaponGridScroll > listEntries.size() - 2) {
                                                        if (weaponGridScroll > 0) {
                                                            weaponGridScroll--;
                                                        } else if (weaponGridCell > 0) {
                                                            weaponGridCell--;
                                                        }
                                                    }
                                                    listEntries.removeAllElements();
                                                    for (int i = 0; i < inventory.size(); i++) {
                                                        if (((Tracker) inventory.elementAt(i)).getItemKind() == 0) {
                                                            newListEntry = new Level(0, ((Tracker) inventory.elementAt(i)).getItemId());
                                                            newListEntry.setInventoryIndex(i);
                                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                            listEntries.addElement(newListEntry);
                                                        }
                                                    }
                                                } else {
                                                    ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).getInventoryIndex())).takeFromStack(1);
                                                    ((Level) listEntries.elementAt(weaponGridCell + weaponGridScroll)).reduceStackCount(1);
                                                }
                                                GameState.gold += goldChange;
                                            }
                                            weaponShopPromptOpen = 0;
                                        } else {
                                            weaponShopPromptOpen = 0;
                                        }
                                    }
                                    pressedKey = 0;
                                    break;
                                }
                                if (weaponShopPromptOpen == 0) {
                                    // The grid has three columns and nine visible cells. weaponGridCell
                                    // is the cell (0..8) and weaponGridScroll the offset, so the
                                    // selected entry is weaponGridCell + weaponGridScroll.
                                    if (weaponGridCell < 8 && weaponGridCell < listEntries.size() - 1) {
                                        weaponGridCell++;
                                    } else if (weaponGridScroll + weaponGridCell < listEntries.size() - 1) {
                                        weaponGridScroll++;
                                    }
                                } else if (weaponShopPromptOpen == 1 && skillListRow < 1) {
                                    skillListRow = 1;
                                }
                                pressedKey = 0;
                                break;
                            }
                            if (weaponShopPromptOpen == 0) {
                                if (weaponGridScroll > 0) {
                                    weaponGridScroll--;
                                } else if (weaponGridCell > 0) {
                                    weaponGridCell--;
                                }
                            } else if (weaponShopPromptOpen == 1 && skillListRow > 0) {
                                skillListRow = 0;
                            }
                            pressedKey = 0;
                            break;
                        }
                        if (weaponShopPromptOpen == 0) {
                            // Down moves three cells, one row. Past the visible rows it scrolls by
                            // a row instead.
                            if (weaponGridCell < 6 && weaponGridCell + 3 < listEntries.size()) {
                                weaponGridCell += 3;
                            } else if (weaponGridScroll + weaponGridCell + 3 < listEntries.size()) {
                                weaponGridScroll += 3;
                            }
                        }
                        pressedKey = 0;
                        break;
                    }
                    if (weaponShopPromptOpen == 0) {
                        // Up scrolls back a row first and only then moves the cell.
                        if (weaponGridScroll - 3 >= 0) {
                            weaponGridScroll -= 3;
                        } else if (weaponGridCell - 3 >= 0) {
                            weaponGridCell -= 3;
                        }
                    }
                    pressedKey = 0;
                    break;
                case 86:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back closes the prompt first. Otherwise it leaves to
                                            // screen 98, drops the list and resets the tab to 1.
                                            if (generalStorePromptOpen == 1) {
                                                promptChoice = 0;
                                                generalStorePromptOpen = 0;
                                            } else {
                                                gameState = 98;
                                                listEntries.removeAllElements();
                                                listEntries = null;
                                                listScrollTop = 0;
                                                storeListCursor = 0;
                                                promptChoice = 0;
                                                categoryTab = 1;
                                                generalStoreSellMode = 0;
                                            }
                                            pressedKey = 0;
                                        }
                                    } else {
                                        if (generalStorePromptOpen == 0 && listEntries.size() > 0) {
                                            generalStorePromptOpen = 1;
                                        } else if (listEntries.size() > 0) {
                                            // generalStoreSellMode 0 is buying: canSelect gates the
                                            // purchase, which costs pendingCost. Otherwise the
                                            // selected stack is sold for pendingCost.
                                            if (generalStoreSellMode == 0) {
                                                if (canSelect && promptChoice == 0) {
                                                    addItem(((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemKind(),
                                                            ((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemId());
                                                    GameState.gold -= pendingCost;
                                                    generalStorePromptOpen = 0;
                                                } else {
                                                    generalStorePromptOpen = 0;
                                                }
                                            } else if (listEntries.size() > 0) {
                                                // promptChoice 0 is the confirming choice of the
                                                // prompt.
                                                if (canSelect && promptChoice == 0) {
                                                    if (((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getStackCount() <= 1) {
                                                        clearItemFlags(((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemKind(),
                                                                ((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getItemId());
                                                        inventory.removeElementAt(((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getInventoryIndex());
                                                        listEntries.removeAllElements();
                                                        for (int i = 0; i < inventory.size(); i++) {
                                                            // Tabs 1 and 2 list their own kind; tab 3 lists
                                                            // kinds 3 and 4 together.
                                                            if (categoryTab < 3) {
                                                                if (((Tracker) inventory.elementAt(i)).getItemKind() == categoryTab) {
                                                                    newListEntry = new Level(categoryTab, ((Tracker) inventory.elementAt(i)).getItemId());
                                                                    newListEntry.setInventoryIndex(i);
                                                                    newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                                    listEntries.addElement(newListEntry);
                                                                }
                                                            } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i)).getItemKind() == categoryTab
                                                                    || ((Tracker) inventory.elementAt(i)).getItemKind() == 4)) {
                                                                newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(),
                                                                        ((Tracker) inventory.elementAt(i)).getItemId());
                                                                newListEntry.setInventoryIndex(i);
                                                                newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                                listEntries.addElement(newListEntry);
                                                            }
                                                        }
                                                        // This clamp runs after the rebuild, so it compares
                                                        // against the new list size.
                                                        if (storeListCursor + listScrollTop > listEntries.size() - 1) {
                                                            if (listScrollTop > 0) {
                                                                listScrollTop--;
                                                            } else if (storeListCursor > 0) {
                                                                storeListCursor--;
                                                            }
                                                        }
                                                    } else {
                                                        ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(storeListCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                                        ((Level) listEntries.elementAt(storeListCursor + listScrollTop)).reduceStackCount(1);
                                                    }
                                                    GameState.gold += pendingCost;
                                                }
                                                generalStorePromptOpen = 0;
                                            }
                                        }
                                        pressedKey = 0;
                                    }
                                } else {
                                    if (generalStorePromptOpen == 0) {
                                        listScrollTop = 0;
                                        storeListCursor = 0;
                                        int i;
                                        // Tabs run 1..3 and wrap, so right from tab 3 goes to tab
                                        // 1.
                                        if (categoryTab < 3) {
                                            categoryTab = i = categoryTab + 1;
                                        } else {
                                            i = 1;
                                        }
                                        categoryTab = i;
                                        listEntries.removeAllElements();
                                        // When selling, the tab lists inventory stacks. When
                                        // buying, it lists the place's stock from
                                        // GameData.generalStoreStock, which needs placeIndex 23 or above.
                                        if (generalStoreSellMode != 0) {
                                            for (int i1 = 0; i1 < inventory.size(); i1++) {
                                                if (categoryTab < 3) {
                                                    if (((Tracker) inventory.elementAt(i1)).getItemKind() == categoryTab) {
                                                        newListEntry = new Level(categoryTab, ((Tracker) inventory.elementAt(i1)).getItemId());
                                                        newListEntry.setInventoryIndex(i1);
                                                        newListEntry.setStackCount(((Tracker) inventory.elementAt(i1)).getStackCount());
                                                        listEntries.addElement(newListEntry);
                                                    }
                                                } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i1)).getItemKind() == categoryTab
                                                        || ((Tracker) inventory.elementAt(i1)).getItemKind() == 4)) {
                                                    newListEntry = new Level(((Tracker) inventory.elementAt(i1)).getItemKind(),
                                                            ((Tracker) inventory.elementAt(i1)).getItemId());
                                                    newListEntry.setInventoryIndex(i1);
                                                    newListEntry.setStackCount(((Tracker) inventory.elementAt(i1)).getStackCount());
                                                    listEntries.addElement(newListEntry);
                                                }
                                            }
                                        } else if (categoryTab == 1) {
                                            // The stock row holds pairs of kind and id, read two
                                            // at a time; a trailing odd element is skipped. Only
                                            // tabs 1 and 3 have a buying list: tab 1 takes kind 1
                                            // pairs and tab 3 every other kind.
                                            for (int i1 = 0; i1 < GameData.generalStoreStock[placeIndex - 23].length - 1; i1 += 2) {
                                                if (GameData.generalStoreStock[placeIndex - 23][i1] == 1) {
                                                    newListEntry = new Level(1, GameData.generalStoreStock[placeIndex - 23][i1 + 1]);
                                                    listEntries.addElement(newListEntry);
                                                }
                                            }
                                        } else if (categoryTab == 3) {
                                            for (int i1 = 0; i1 < GameData.generalStoreStock[placeIndex - 23].length - 1; i1 += 2) {
                                                if (GameData.generalStoreStock[placeIndex - 23][i1] != 1) {
                                                    newListEntry = new Level(GameData.generalStoreStock[placeIndex - 23][i1], GameData.generalStoreStock[placeIndex - 23][i1 + 1]);
                                                    listEntries.addElement(newListEntry);
                                                }
                                            }
                                        }
                                    } else if (generalStorePromptOpen == 1 && canSelect && promptChoice < 1) {
                                        promptChoice++;
                                    }
                                    pressedKey = 0;
                                }
                            } else {
                                if (generalStorePromptOpen == 0) {
                                    listScrollTop = 0;
                                    storeListCursor = 0;
                                    int i;
                                    // Left from tab 1 wraps to tab 3.
                                    if (categoryTab > 1) {
                                        categoryTab = i = categoryTab - 1;
                                    } else {
                                        i = 3;
                                    }
                                    categoryTab = i;
                                    listEntries.removeAllElements();
                                    if (generalStoreSellMode != 0) {
                                        for (int i1 = 0; i1 < inventory.size(); i1++) {
                                            if (categoryTab < 3) {
                                                if (((Tracker) inventory.elementAt(i1)).getItemKind() == categoryTab) {
                                                    newListEntry = new Level(categoryTab, ((Tracker) inventory.elementAt(i1)).getItemId());
                                                    newListEntry.setInventoryIndex(i1);
                                                    newListEntry.setStackCount(((Tracker) inventory.elementAt(i1)).getStackCount());
                                                    listEntries.addElement(newListEntry);
                                                }
                                            } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i1)).getItemKind() == categoryTab
                                                    || ((Tracker) inventory.elementAt(i1)).getItemKind() == 4)) {
                                                newListEntry = new Level(((Tracker) inventory.elementAt(i1)).getItemKind(),
                                                        ((Tracker) inventory.elementAt(i1)).getItemId());
                                                newListEntry.setInventoryIndex(i1);
                                                newListEntry.setStackCount(((Tracker) inventory.elementAt(i1)).getStackCount());
                                                listEntries.addElement(newListEntry);
                                            }
                                        }
                                    } else if (categoryTab == 1) {
                                        for (int i1 = 0; i1 < GameData.generalStoreStock[placeIndex - 23].length - 1; i1 += 2) {
                                            if (GameData.generalStoreStock[placeIndex - 23][i1] == 1) {
                                                newListEntry = new Level(1, GameData.generalStoreStock[placeIndex - 23][i1 + 1]);
                                                listEntries.addElement(newListEntry);
                                            }
                                        }
                                    } else if (categoryTab == 3) {
                                        for (int i1 = 0; i1 < GameData.generalStoreStock[placeIndex - 23].length - 1; i1 += 2) {
                                            if (GameData.generalStoreStock[placeIndex - 23][i1] != 1) {
                                                newListEntry = new Level(GameData.generalStoreStock[placeIndex - 23][i1], GameData.generalStoreStock[placeIndex - 23][i1 + 1]);
                                                listEntries.addElement(newListEntry);
                                            }
                                        }
                                    }
                                } else if (generalStorePromptOpen == 1 && promptChoice > 0) {
                                    promptChoice--;
                                }
                                pressedKey = 0;
                            }
                        } else if (generalStorePromptOpen == 0) {
                            // Same eight-row window as on screen 84.
                            if (storeListCursor < 7 && storeListCursor < listEntries.size() - 1) {
                                storeListCursor++;
                            } else if (listEntries.size() > 8 && storeListCursor + listScrollTop < listEntries.size() - 1) {
                                listScrollTop++;
                            }
                        }
                    } else if (generalStorePromptOpen == 0 && storeListCursor > 0) {
                        if (listScrollTop > 0) {
                            listScrollTop--;
                        } else {
                            storeListCursor--;
                        }
                    }
                    pressedKey = 0;
                    break;
                case 89:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    // Back first drops the loaded image. A second back returns to
                                    // screen 94.
                                    if (imagePhase == 1) {
                                        imagePhase = 0;
                                        monsterIndex = 0;
                                        bestiaryCreatureImage = null;
                                    } else if (imagePhase == 0) {
                                        bestiaryRow = 0;
                                        bestiaryScroll = 0;
                                        gameState = 94;
                                    }
                                    pressedKey = 0;
                                }
                                break;
                            }
                            // Fire loads the image for the selected entry's value through
                            // GameState.monsterImageFiles.
                            if (imagePhase == 0 && seenCreatures.size() != 0) {
                                monsterIndex = ((Holder) seenCreatures.elementAt(bestiaryRow + bestiaryScroll)).getValue();
                                bestiaryCreatureImage = loadImage(GameState.monsterImageFiles[monsterIndex]);
                                imagePhase = 1;
                            }
                            pressedKey = 0;
                            break;
                        }
                        if (imagePhase == 0) {
                            // Eleven rows are visible (bestiaryRow 0..10). The offset scrolls only
                            // when there are more than ten entries.
                            if (bestiaryRow < 10 && bestiaryRow < seenCreatures.size() - 1) {
                                bestiaryRow++;
                            } else if (seenCreatures.size() > 10 && bestiaryRow + bestiaryScroll < seenCreatures.size() - 1) {
                                bestiaryScroll++;
                            }
                        }
                        pressedKey = 0;
                        break;
                    }
                    if (imagePhase == 0 && bestiaryRow > 0) {
                        if (bestiaryScroll > 0) {
                            bestiaryScroll--;
                        } else {
                            bestiaryRow--;
                        }
                    }
                    pressedKey = 0;
                    break;
                case 90:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back closes the detail panel first. Otherwise it
                                            // returns to screen 92 with the selection reset.
                                            if (detailsOpen == 1) {
                                                promptChoice = 0;
                                                detailsOpen = 0;
                                            } else if (detailsOpen == 0) {
                                                rosterCursor = 0;
                                                promptChoice = 0;
                                                gameState = 92;
                                            }
                                        }
                                    } else if (detailsOpen == 0) {
                                        detailsOpen = 1;
                                    } else if (detailsOpen == 1) {
                                        if (promptChoice == 0) {
                                            // Column 0 of GameState.jobStats is compared with
                                            // GameState.level; if it is not covered, the panel
                                            // stays open. The chosen entry goes to column 7 of the
                                            // hero's stats, and the stats are refreshed.
                                            if (GameState.level >= GameState.jobStats[GameState.heldJobs[rosterCursor]][0]) {
                                                GameState.stats[GameState.partyOrder[heroIndex]][7] = GameState.heldJobs[rosterCursor];
                                                GameState.refreshStats(heroIndex);
                                                promptChoice = 0;
                                                detailsOpen = 0;
                                            }
                                        } else if (promptChoice == 1) {
                                            promptChoice = 0;
                                            detailsOpen = 0;
                                        }
                                    }
                                } else if (detailsOpen == 0) {
                                    // Left and right walk GameData.heldJobCount entries and wrap
                                    // at both ends.
                                    rosterCursor = rosterCursor < GameData.heldJobCount - 1 ? ++rosterCursor : 0;
                                }
                            } else if (detailsOpen == 0) {
                                rosterCursor = rosterCursor > 0 ? --rosterCursor : GameData.heldJobCount - 1;
                            }
                        } else if (detailsOpen == 0) {
                            // Up and down move by a row of five and do not wrap; down needs five
                            // more entries after the selection. With 12 entries, index 6 can go
                            // down to 11 but index 7 cannot.
                            if (rosterCursor < GameData.heldJobCount - 5) {
                                rosterCursor += 5;
                            }
                        } else if (detailsOpen == 1) {
                            // In the panel, up and down cycle through commandNames. Choice 0
                            // applies and choice 1 closes.
                            promptChoice = promptChoice < commandNames.length - 1 ? ++promptChoice : 0;
                        }
                    } else if (detailsOpen == 0) {
                        if (rosterCursor >= 5) {
                            rosterCursor -= 5;
                        }
                    } else if (detailsOpen == 1) {
                        promptChoice = promptChoice > 0 ? --promptChoice : commandNames.length - 1;
                    }
                    pressedKey = 0;
                    break;
                case 91:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    // Back leaves to screen 92 from the list, or closes the
                                    // three-choice prompt.
                                    if (skillPopupOpen == 0) {
                                        skillListRow = 0;
                                        confirmCursor = 0;
                                        gameState = 92;
                                    } else if (skillPopupOpen == 1) {
                                        skillPopupOpen = 0;
                                        confirmCursor = 0;
                                    }
                                }
                            } else if (skillPopupOpen != 0 && skillPopupOpen == 1 && confirmCursor != 0 && confirmCursor != 1 && confirmCursor == 2) {
                                skillPopupOpen = 0;
                                confirmCursor = 0;
                            }
                        } else if (skillPopupOpen == 0) {
                            // The cursor stops at the hero's skillCount - 2, so with 6 skills it
                            // ranges 0..4.
                            if (skillListRow < GameState.skillCounts[GameState.partyOrder[heroIndex]] - 2) {
                                skillListRow++;
                            }
                        } else if (skillPopupOpen == 1 && confirmCursor < 2) {
                            confirmCursor++;
                        }
                    } else if (skillPopupOpen == 0) {
                        if (skillListRow > 0) {
                            skillListRow--;
                        }
                    } else if (skillPopupOpen == 1 && confirmCursor > 0) {
                        confirmCursor--;
                    }
                    pressedKey = 0;
                    break;
                case 92:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back leaves to screen 96 from the menu, or closes
                                            // the slot grid or the five-entry list.
                                            if (detailMode == 0) {
                                                gameState = 96;
                                            } else if (detailMode == 1) {
                                                detailMode = 0;
                                                equipSlotCursor = 0;
                                            } else if (detailMode == 2) {
                                                statDescriptionCursor = 0;
                                                detailMode = 0;
                                            }
                                        }
                                    } else if (detailMode == 0) {
                                        // Menu entries: 0 opens skills (91), 1 the slot grid, 2
                                        // screen 90, 3 the five-entry list, and 4 returns to
                                        // screen 96.
                                        if (statusMenuCursor == 0) {
                                            setState((byte) 91);
                                        } else if (statusMenuCursor == 1) {
                                            detailMode = 1;
                                        } else if (statusMenuCursor == 2) {
                                            setState((byte) 90);
                                        } else if (statusMenuCursor == 3) {
                                            detailMode = 2;
                                        } else if (statusMenuCursor == 4) {
                                            gameState = 96;
                                        }
                                    } else if (detailMode == 1) {
                                        // The slot's category seeds a one-category item list on
                                        // screen 95, so slotCategories needs an entry for each
                                        // slot 0..3.
                                        itemCategory = slotCategories[equipSlotCursor];
                                        categoryCount = 1;
                                        listPhase = 0;
                                        listScrollTop = 0;
                                        listCursor = 0;
                                        setState((byte) 95);
                                    }
                                } else if (detailMode == 1) {
                                    // The slot grid is two by two. Slots 0 and 1 form the left
                                    // column and 2 and 3 the right, with 0 and 2 on the top row.
                                    if (equipSlotCursor == 0) {
                                        equipSlotCursor = 2;
                                    } else if (equipSlotCursor == 1) {
                                        equipSlotCursor = 3;
                                    }
                                }
                            } else if (detailMode == 1) {
                                if (equipSlotCursor == 2) {
                                    equipSlotCursor = 0;
                                } else if (equipSlotCursor == 3) {
                                    equipSlotCursor = 1;
                                }
                            }
                        } else if (detailMode == 0) {
                            statusMenuCursor = statusMenuCursor < actionLabels.length - 1 ? ++statusMenuCursor : 0;
                        } else if (detailMode == 1) {
                            if (equipSlotCursor == 0) {
                                equipSlotCursor = 1;
                            } else if (equipSlotCursor == 2) {
                                equipSlotCursor = 3;
                            }
                        } else if (detailMode == 2) {
                            // statDescriptionCursor wraps over five entries, 0..4.
                            statDescriptionCursor = statDescriptionCursor < 4 ? ++statDescriptionCursor : 0;
                        }
                    } else if (detailMode == 0) {
                        statusMenuCursor = statusMenuCursor > 0 ? --statusMenuCursor : actionLabels.length - 1;
                    } else if (detailMode == 1) {
                        if (equipSlotCursor == 1) {
                            equipSlotCursor = 0;
                        } else if (equipSlotCursor == 3) {
                            equipSlotCursor = 2;
                        }
                    } else if (detailMode == 2) {
                        statDescriptionCursor = statDescriptionCursor > 0 ? --statDescriptionCursor : 4;
                    }
                    pressedKey = 0;
                    break;
                case 93:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    pauseCursor = 0;
                                    gameState = 104;
                                }
                            } else {
                                // saveState is set to 2 before saving; the main menu's continue
                                // entry checks for 2.
                                if (pauseCursor == 0) {
                                    saveState = 2;
                                    saveGame(0);
                                    setState((byte) 79);
                                } else if (pauseCursor == 1) {
                                    // returnState tells the sound screen where to return.
                                    returnState = 93;
                                    setState((byte) 106);
                                } else if (pauseCursor == 2) {
                                    setState((byte) 82);
                                } else if (pauseCursor == 3 || pauseCursor == 4) {
                                    // The images are released for both options, including the path
                                    // where screenExitRequested stays false.
                                    jobPortraitSprites = null;
                                    portraitImage = null;
                                    // Quit is requested unless option 3 was picked away from the
                                    // map screen, triggerEvent(-2) returns true and storyEvent
                                    // is non-zero. Because of short-circuit order,
                                    // triggerEvent(-2) runs only when pendingScreen is not 103 and
                                    // pauseCursor is 3, so option 4 never fires the event.
                                    if (pendingScreen == 103 || pauseCursor != 3 || !triggerEvent(-2) || storyEvent == 0) {
                                        screenExitRequested = true;
                                    }
                                }
                                pressedKey = 0;
                            }
                        } else {
                            pauseCursor = pauseCursor < systemMenuItems.length - 1 ? ++pauseCursor : 0;
                        }
                    } else {
                        pauseCursor = pauseCursor > 0 ? --pauseCursor : systemMenuItems.length - 1;
                    }
                    pressedKey = 0;
                    break;
                case 94:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    if (minimapShown == 1) {
                                        minimapShown = 0;
                                    } else if (minimapShown == 0) {
                                        helpMenuCursor = 0;
                                        gameState = 104;
                                    }
                                }
                            } else if (helpMenuCursor == 0 && pendingScreen != 98) {
                                minimapShown = 1;
                            } else if (helpMenuCursor == 1) {
                                // returnState 94 puts screen 97 in its read-only mode.
                                returnState = 94;
                                setState((byte) 97);
                            } else if (helpMenuCursor == 2) {
                                setState((byte) 89);
                            } else if (helpMenuCursor == 3) {
                                helpMenuCursor = 0;
                                gameState = 104;
                            }
                        } else {
                            helpMenuCursor = helpMenuCursor < helpMenuItems.length - 1 ? ++helpMenuCursor : 0;
                        }
                    } else {
                        helpMenuCursor = helpMenuCursor > 0 ? --helpMenuCursor : helpMenuItems.length - 1;
                    }
                    pressedKey = 0;
                    break;
                case 95:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back in phase 0 returns to the screen that opened
                                            // the list: the options menu (104), the battle (126)
                                            // for a single kind 3 category, or screen 91 or 92 by
                                            // detailMode. The list is dropped on every path.
                                            if (listPhase == 0) {
                                                listScrollTop = 0;
                                                listCursor = 0;
                                                itemAction = 0;
                                                if (returnState == 104) {
                                                    setState((byte) 104);
                                                    listEntries.removeAllElements();
                                                    listEntries = null;
                                                } else if (itemCategory == 3 && categoryCount == 1) {
                                                    gameState = 126;
                                                    listEntries.removeAllElements();
                                                    listEntries = null;
                                                } else if (detailMode == 0) {
                                                    gameState = 91;
                                                    listEntries.removeAllElements();
                                                    listEntries = null;
                                                } else if (detailMode == 1) {
                                                    gameState = 92;
                                                    listEntries.removeAllElements();
                                                    listEntries = null;
                                                }
                                            } else if (listPhase == 1) {
                                                itemAction = 0;
                                                listPhase = 0;
                                            } else if (listPhase == 2) {
                                                listPhase = 1;
                                            }
                                        }
                                    } else {
                                        if (listPhase == 0) {
                                            // An empty list never reaches the action menu, so the
                                            // later phases can index the selection.
                                            if (listEntries.size() > 0) {
                                                listPhase = 1;
                                            }
                                        } else if (listPhase == 1) {
                                            // Action 0 equips when the list came from the slot
                                            // grid, meaning returnState is neither 104 nor 126.
                                            // Otherwise it uses the item or picks a target by
                                            // kind.
                                            if (itemAction == 0) {
                                                if (returnState != 104 && returnState != 126) {
                                                    equipAllowed = true;
                                                    // The slot 0 test goes both ways. Party member 0
                                                    // accepts only ids 27..34, and every other member
                                                    // only ids outside that range. A refused item sets
                                                    // equipAllowed to false and nothing is consumed.
                                                    if (equipSlotCursor == 0) {
                                                        // items 27..34 can only be equipped by the first party member
                                                        if (GameState.partyOrder[heroIndex] == 0 && ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() >= 27
                                                                && ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() <= 34
                                                                || GameState.partyOrder[heroIndex] != 0 && (((Level) listEntries.elementAt(listScrollTop + listCursor))
                                                                .getItemId() < 27 || ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() > 34)) {
                                                            // The chosen stack is drained or removed before
                                                            // addItem hands back the old item, so the inventory
                                                            // index held in the list entry is used before
                                                            // addItem runs.
                                                            if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                                ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex()))
                                                                        .takeFromStack(1);
                                                            } else {
                                                                clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                                        ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                                inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                            }
                                                            // The previous occupant of slot 0 goes back through
                                                            // addItem with kind 0.
                                                            addItem(0, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor]);
                                                            equipAllowed = true;
                                                        } else {
                                                            equipAllowed = false;
                                                        }
                                                    } else if (equipSlotCursor != 1 && equipSlotCursor != 3) {
                                                        if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                            ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                                        } else {
                                                            clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                                    ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                            inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                        }
                                                        // A negative id marks an empty slot, which returns
                                                        // nothing.
                                                        if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor] >= 0) {
                                                            addItem(1, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor]);
                                                        }
                                                    } else {
                                                        if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                            ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                                        } else {
                                                            clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                                    ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                            inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                        }
                                                        if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor] >= 0) {
                                                            addItem(2, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor]);
                                                        }
                                                    }
                                                    if (equipAllowed) {
                                                        GameState.equipped[GameState.partyOrder[heroIndex]][equipSlotCursor] = ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId();
                                                        GameState.refreshStats(heroIndex);
                                                        // After the change, current values 2..5 are set to
                                                        // their new maximums.
                                                        GameState.stats[GameState.partyOrder[heroIndex]][2] = GameState.maxStats[GameState.partyOrder[heroIndex]][2];
                                                        GameState.stats[GameState.partyOrder[heroIndex]][3] = GameState.maxStats[GameState.partyOrder[heroIndex]][3];
                                                        GameState.stats[GameState.partyOrder[heroIndex]][4] = GameState.maxStats[GameState.partyOrder[heroIndex]][4];
                                                        GameState.stats[GameState.partyOrder[heroIndex]][5] = GameState.maxStats[GameState.partyOrder[heroIndex]][5];
                                                        setState((byte) 92);
                                                    }
                                                } else {
                                                    // Kinds 0 to 2 and 5 only choose a name and a target
                                                    // slot for the party screen. Kinds 3 and 4 are used
                                                    // at once when the list holds one category.
                                                    switch (((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemKind()) {
                                                        case 0:
                                                            pendingEquipName = GameData.weaponNames[GameData.weaponStats[((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId()][2]];
                                                            equipSlot = 0;
                                                            break;
                                                        case 1:
                                                            pendingEquipName = GameData.accessoryNames[GameData.armorStats[((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId()][2]];
                                                            equipSlot = 2;
                                                            break;
                                                        case 2:
                                                            equipSlot = 1;
                                                            pendingEquipName = GameData.armorNames[GameData.armorStats[((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId()][2]];
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            // With a single category the item is used and one
                                                            // unit consumed. With several categories nothing is
                                                            // used here.
                                                            if (categoryCount == 1) {
                                                                applyHealing(((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId());
                                                                if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                                    ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop))
                                                                            .getInventoryIndex())).takeFromStack(1);
                                                                    break;
                                                                }
                                                                clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                                        ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                                inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                            }
                                                            break;
                                                        case 5:
                                                            equipSlot = 5;
                                                            pendingEquipName = GameData.magicSkillNames[((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId()];
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // A single category returns to the battle. Any
                                                    // category other than 3 moves on to choosing a party
                                                    // member with partyPhase 3.
                                                    if (categoryCount == 1) {
                                                        gameState = 126;
                                                    } else if (itemCategory != 3) {
                                                        partyPhase = 3;
                                                        setState((byte) 96);
                                                    }
                                                }
                                            } else if (itemAction == 1) {
                                                // Action 1 throws away one unit and reopens the
                                                // list.
                                                if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                    ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                                } else {
                                                    clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                            ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                    inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                }
                                                listCursor = 0;
                                                listScrollTop = 0;
                                                itemAction = 0;
                                                listPhase = 0;
                                                setState((byte) 95);
                                            } else if (itemAction == 2) {
                                                // Action 2 goes to phase 2 only for kinds 0 to 2.
                                                if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() < 3) {
                                                    listPhase = 2;
                                                } else {
                                                    itemAction = 0;
                                                    listPhase = 0;
                                                }
                                            } else if (itemAction == 3) {
                                                itemAction = 0;
                                                listPhase = 0;
                                            }
                                        }
                                        pressedKey = 0;
                                    }
                                } else if (categoryCount > 1 && listPhase == 0) {
                                    // Categories cycle over 0..categoryCount-1, and the list is
                                    // rebuilt from scratch.
                                    itemCategory = itemCategory < categoryCount - 1 ? ++itemCategory : 0;
                                    listEntries.removeAllElements();
                                    listScrollTop = 0;
                                    listCursor = 0;
                                    for (int i = 0; i < inventory.size(); i++) {
                                        // Categories 0 to 2 list their own kind, 3 lists kinds 3
                                        // and 4, and any higher category lists kind 5.
                                        if (itemCategory < 3) {
                                            if (((Tracker) inventory.elementAt(i)).getItemKind() == itemCategory) {
                                                newListEntry = new Level(itemCategory, ((Tracker) inventory.elementAt(i)).getItemId());
                                                newListEntry.setInventoryIndex(i);
                                                newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                listEntries.addElement(newListEntry);
                                            }
                                        } else if (itemCategory == 3) {
                                            if (((Tracker) inventory.elementAt(i)).getItemKind() == itemCategory || ((Tracker) inventory.elementAt(i)).getItemKind() == 4) {
                                                newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(), ((Tracker) inventory.elementAt(i)).getItemId());
                                                newListEntry.setInventoryIndex(i);
                                                newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                                listEntries.addElement(newListEntry);
                                            }
                                        } else if (((Tracker) inventory.elementAt(i)).getItemKind() == 5) {
                                            newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(), ((Tracker) inventory.elementAt(i)).getItemId());
                                            newListEntry.setInventoryIndex(i);
                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                            listEntries.addElement(newListEntry);
                                        }
                                    }
                                }
                            } else if (categoryCount > 1 && listPhase == 0) {
                                itemCategory = itemCategory > 0 ? --itemCategory : categoryCount - 1;
                                listEntries.removeAllElements();
                                listScrollTop = 0;
                                listCursor = 0;
                                for (int i = 0; i < inventory.size(); i++) {
                                    if (itemCategory < 3) {
                                        if (((Tracker) inventory.elementAt(i)).getItemKind() == itemCategory) {
                                            newListEntry = new Level(itemCategory, ((Tracker) inventory.elementAt(i)).getItemId());
                                            newListEntry.setInventoryIndex(i);
                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                            listEntries.addElement(newListEntry);
                                        }
                                    } else if (itemCategory == 3) {
                                        if (((Tracker) inventory.elementAt(i)).getItemKind() == itemCategory || ((Tracker) inventory.elementAt(i)).getItemKind() == 4) {
                                            newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(), ((Tracker) inventory.elementAt(i)).getItemId());
                                            newListEntry.setInventoryIndex(i);
                                            newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                            listEntries.addElement(newListEntry);
                                        }
                                    } else if (((Tracker) inventory.elementAt(i)).getItemKind() == 5) {
                                        newListEntry = new Level(((Tracker) inventory.elementAt(i)).getItemKind(), ((Tracker) inventory.elementAt(i)).getItemId());
                                        newListEntry.setInventoryIndex(i);
                                        newListEntry.setStackCount(((Tracker) inventory.elementAt(i)).getStackCount());
                                        listEntries.addElement(newListEntry);
                                    }
                                }
                            }
                        } else if (listPhase == 0) {
                            if (listCursor < 7 && listCursor < listEntries.size() - 1) {
                                listCursor++;
                            } else if (listEntries.size() > 8 && listCursor + listScrollTop < listEntries.size() - 1) {
                                listScrollTop++;
                            }
                        } else if (listPhase == 1) {
                            // the number of available actions depends on the item kind
                            if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() < 3) {
                                // Kinds 0 to 2 offer actions 0..3; every other kind offers 0..2.
                                if (itemAction < 3) {
                                    itemAction++;
                                }
                            } else if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind() < 5) {
                                if (itemAction < 2) {
                                    itemAction++;
                                }
                            } else if (itemAction < 2) {
                                itemAction++;
                            }
                        }
                    } else if (listPhase == 0) {
                        if (listCursor > 0) {
                            if (listScrollTop > 0) {
                                listScrollTop--;
                            } else {
                                listCursor--;
                            }
                        }
                    } else if (listPhase == 1 && itemAction > 0) {
                        itemAction--;
                    }
                    // Any key clears a refused-equip flag. A refusal set by fire in this same call
                    // survives this test, because the fire branch has already zeroed pressedKey, so
                    // the refusal lasts until the next key.
                    if (!equipAllowed && pressedKey != 0) {
                        equipAllowed = true;
                    }
                    pressedKey = 0;
                    break;
                case 96:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    // Back from phase 3 returns to the item list without
                                    // equipping. From phases 1 and 2 it steps back one phase, and
                                    // from phase 0 it leaves to screen 104.
                                    if (partyPhase > 0) {
                                        if (partyPhase == 3) {
                                            partyPhase = 0;
                                            heroIndex = 0;
                                            setState((byte) 95);
                                        } else {
                                            partyPhase--;
                                            if (GameState.memberCount <= 1) {
                                                heroIndex = 1;
                                            }
                                            partyCursor = 0;
                                            swapCursor = 0;
                                        }
                                    } else {
                                        heroIndex = 0;
                                        setState((byte) 104);
                                    }
                                }
                            } else {
                                if (partyPhase == 0) {
                                    partyPhase = 1;
                                } else if (partyPhase == 1) {
                                    if (partyCursor == 0) {
                                        // Swapping needs more than three members, since it trades
                                        // an active slot with slot 3.
                                        if (GameState.memberCount > 3) {
                                            partyPhase = 2;
                                        }
                                    } else if (partyCursor == 1) {
                                        setState((byte) 92);
                                    } else if (partyCursor == 2) {
                                        if (GameState.memberCount > 3) {
                                            heroIndex = 0;
                                        } else {
                                            heroIndex = 1;
                                        }
                                        partyCursor = 0;
                                        swapCursor = 0;
                                        partyPhase = 0;
                                    }
                                } else if (partyPhase == 2) {
                                    // Exchanges the chosen slot 0..2 of GameState.partyOrder with
                                    // slot 3.
                                    int i = GameState.partyOrder[swapCursor];
                                    GameState.partyOrder[swapCursor] = GameState.partyOrder[3];
                                    GameState.partyOrder[3] = i;
                                } else if (partyPhase == 3) {
                                    // A kind 2 item goes to slot 3 when slot 1 is taken and slot 3
                                    // is empty.
                                    if (equipSlot == 1 && GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] >= 0 && GameState.equipped[GameState.partyOrder[heroIndex]][3] < 0) {
                                        equipSlot = 3;
                                    }
                                    equipAllowed = true;
                                    // equipSlot 5, set for kind 5, skips equipping and just closes
                                    // back to the list.
                                    if (equipSlot < 4) {
                                        if (equipSlot == 0) {
                                            if (GameState.partyOrder[heroIndex] == 0 && ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() >= 27
                                                    && ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() <= 34 || GameState.partyOrder[heroIndex] != 0
                                                    && (((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() < 27
                                                    || ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId() > 34)) {
                                                if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                    ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                                } else {
                                                    clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(),
                                                            ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                    inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                                }
                                                addItem(0, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                                equipAllowed = true;
                                            } else {
                                                equipAllowed = false;
                                            }
                                        } else if (equipSlot != 1 && equipSlot != 3) {
                                            if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                            } else {
                                                clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(), ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                            }
                                            if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] >= 0) {
                                                addItem(1, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                            }
                                        } else {
                                            if (((Level) listEntries.elementAt(listCursor + listScrollTop)).getStackCount() > 1) {
                                                ((Tracker) inventory.elementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex())).takeFromStack(1);
                                            } else {
                                                clearItemFlags(((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemKind(), ((Level) listEntries.elementAt(listCursor + listScrollTop)).getItemId());
                                                inventory.removeElementAt(((Level) listEntries.elementAt(listCursor + listScrollTop)).getInventoryIndex());
                                            }
                                            if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] >= 0) {
                                                addItem(2, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                            }
                                        }
                                        if (equipAllowed) {
                                            GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] = ((Level) listEntries.elementAt(listScrollTop + listCursor)).getItemId();
                                            GameState.refreshStats(heroIndex);
                                            GameState.stats[GameState.partyOrder[heroIndex]][2] = GameState.maxStats[GameState.partyOrder[heroIndex]][2];
                                            GameState.stats[GameState.partyOrder[heroIndex]][3] = GameState.maxStats[GameState.partyOrder[heroIndex]][3];
                                            GameState.stats[GameState.partyOrder[heroIndex]][4] = GameState.maxStats[GameState.partyOrder[heroIndex]][4];
                                            GameState.stats[GameState.partyOrder[heroIndex]][5] = GameState.maxStats[GameState.partyOrder[heroIndex]][5];
                                        }
                                    }
                                    // A refused item keeps this screen open so another member can
                                    // be picked.
                                    if (equipAllowed) {
                                        partyPhase = 0;
                                        listScrollTop = 0;
                                        listCursor = 0;
                                        heroIndex = 0;
                                        setState((byte) 95);
                                    }
                                }
                                pressedKey = 0;
                            }
                        } else if (partyPhase != 0 && partyPhase != 3 || GameState.memberCount <= 1) {
                            if (partyPhase == 1) {
                                partyCursor = partyCursor < 2 ? ++partyCursor : 0;
                            } else if (partyPhase == 2 && GameState.memberCount > 3) {
                                swapCursor = swapCursor < 2 ? ++swapCursor : 0;
                            }
                        } else {
                            // heroIndex wraps over memberCount, so with 4 members it cycles 0..3.
                            heroIndex = heroIndex < (byte) (GameState.memberCount - 1) ? ++heroIndex : 0;
                        }
                    } else if (partyPhase != 0 && partyPhase != 3 || GameState.memberCount <= 1) {
                        if (partyPhase == 1) {
                            partyCursor = partyCursor > 0 ? --partyCursor : 2;
                        } else if (partyPhase == 2 && GameState.memberCount > 3) {
                            swapCursor = swapCursor > 0 ? --swapCursor : 2;
                        }
                    } else {
                        heroIndex = heroIndex > 0 ? --heroIndex : (byte) (GameState.memberCount - 1);
                    }
                    if (partyPhase == 3 && !equipAllowed && pressedKey != 0) {
                        equipAllowed = true;
                    }
                    pressedKey = 0;
                    break;
                case 97:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    // Back returns to whichever screen set returnState.
                                    gameState = returnState;
                                    pressedKey = 0;
                                }
                                break;
                            }
                            // Entries are offered in reverse table order. With offerBaseRow 10,
                            // questCursor 0 reads spawn row 14 and questCursor 4 reads row 10.
                            int i = offerBaseRow + 4 - questCursor;
                            // Reached from screen 94, the list is read-only and fire does nothing.
                            if (returnState != 94) {
                                buildingVisitStep = 1;
                                buildingOptionCursor = 0;
                                resultFlag = 0;
                                // Accepting opens the place's request and overwrites any request
                                // already open.
                                townQuests[placeIndex - 23][0] = 1;
                                townQuests[placeIndex - 23][1] = GameData.questTable[i][0];
                                townQuests[placeIndex - 23][2] = offeredQuestTargets[questCursor];
                                townQuests[placeIndex - 23][3] = GameData.questTable[i][5];
                                townQuests[placeIndex - 23][4] = GameData.questTable[i][6];
                                townQuests[placeIndex - 23][5] = GameData.questTable[i][2];
                                gameState = returnState;
                            }
                            pressedKey = 0;
                            break;
                        }
                        if (returnState != 94) {
                            // Outside read-only mode, five entries are offered, 0..4.
                            questCursor = questCursor < 4 ? ++questCursor : 0;
                        } else if (listScrollTop > 0) {
                            listIndex = listIndex < listScrollTop - 1 ? ++listIndex : 0;
                            questCursor = openQuestRows[listIndex];
                        }
                        pressedKey = 0;
                        break;
                    }
                    if (returnState != 94) {
                        questCursor = questCursor > 0 ? --questCursor : 4;
                    } else if (listScrollTop > 0) {
                        listIndex = listIndex > 0 ? --listIndex : listScrollTop - 1;
                        questCursor = openQuestRows[listIndex];
                    }
                    pressedKey = 0;
                    break;
                case 98:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back steps buildingVisitStep down one stage and clears the
                                            // result. From stage 0 it opens the pause menu with
                                            // pendingScreen 98.
                                            if (hoverFlag && buildingVisitStep > 0) {
                                                buildingOptionCursor = 0;
                                                textScroll = 0;
                                                resultFlag = 0;
                                                canScrollDown = false;
                                                buildingVisitStep--;
                                            } else {
                                                pendingScreen = 98;
                                                setState((byte) 104);
                                            }
                                            pressedKey = 0;
                                        }
                                        break;
                                    }
                                    // While storyEventActive, fire does nothing here except confirm the
                                    // waiting choice of event 12.
                                    if (!storyEventActive) {
                                        // Stages 0 and 1 advance on fire. Stage 2 carries out the
                                        // chosen option and returns to stage 1.
                                        if (hoverFlag && buildingVisitStep < 2) {
                                            // For townBuildingIndex 3, option 0 sets resultFlag 1 when a
                                            // request is open, and option 1 tries to hand it in
                                            // and leaves 1 when that fails. resultFlag 1 keeps the
                                            // request board closed at the next stage.
                                            if (townBuildingIndex == 3 && buildingVisitStep == 1) {
                                                if (buildingOptionCursor == 0) {
                                                    if (townQuests[placeIndex - 23][0] == 0) {
                                                        resultFlag = 0;
                                                    } else {
                                                        resultFlag = 1;
                                                    }
                                                } else if (buildingOptionCursor == 1) {
                                                    if (inventory.size() > 0 && townQuests[placeIndex - 23][0] != 0) {
                                                        resultFlag = 1;
                                                        // hand in the requested item if enough of it is held
                                                        for (int i = 0; i < inventory.size(); i++) {
                                                            // Types below 2 hand in kind 6 stacks and also give
                                                            // 10 experience; other types hand in kind 3 or 4
                                                            // stacks. The first stack with the wanted id and at
                                                            // least the wanted count is used.
                                                            if (townQuests[placeIndex - 23][1] < 2) {
                                                                if (((Tracker) inventory.elementAt(i)).getItemKind() == 6
                                                                        && ((Tracker) inventory.elementAt(i)).getItemId()
                                                                        == townQuests[placeIndex - 23][2] && ((Tracker) inventory.elementAt(i))
                                                                        .getStackCount() >= townQuests[placeIndex - 23][3]) {
                                                                    // A stack holding exactly the wanted count is
                                                                    // removed whole. The loop then stops, so the removal
                                                                    // shifts nothing it still reads.
                                                                    if (((Tracker) inventory.elementAt(i)).getStackCount()
                                                                            > townQuests[placeIndex - 23][3]) {
                                                                        ((Tracker) inventory.elementAt(i)).takeFromStack(townQuests[placeIndex - 23][3]);
                                                                    } else {
                                                                        clearItemFlags(((Tracker) inventory.elementAt(i)).getItemKind(),
                                                                                ((Tracker) inventory.elementAt(i)).getItemId());
                                                                        inventory.removeElementAt(i);
                                                                    }
                                                                    GameState.gold += townQuests[placeIndex - 23][4];
                                                                    GameState.score += 10;
                                                                    townQuests[placeIndex - 23][0] = 0;
                                                                    resultFlag = 0;
                                                                    break;
                                                                }
                                                            } else if ((((Tracker) inventory.elementAt(i)).getItemKind() == 3
                                                                    || ((Tracker) inventory.elementAt(i)).getItemKind() == 4)
                                                                    && ((Tracker) inventory.elementAt(i)).getItemId() == townQuests[placeIndex - 23][2]
                                                                    && ((Tracker) inventory.elementAt(i)).getStackCount()
                                                                    >= townQuests[placeIndex - 23][3]) {
                                                                if (((Tracker) inventory.elementAt(i)).getStackCount() > townQuests[placeIndex - 23][3]) {
                                                                    ((Tracker) inventory.elementAt(i)).takeFromStack(townQuests[placeIndex - 23][3]);
                                                                } else {
                                                                    clearItemFlags(((Tracker) inventory.elementAt(i)).getItemKind(),
                                                                            ((Tracker) inventory.elementAt(i)).getItemId());
                                                                    inventory.removeElementAt(i);
                                                                }
                                                                GameState.gold += townQuests[placeIndex - 23][4];
                                                                townQuests[placeIndex - 23][0] = 0;
                                                                resultFlag = 0;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        resultFlag = 1;
                                                    }
                                                }
                                            } else if (townBuildingIndex == 0 && buildingVisitStep == 1 && buildingOptionCursor == 0) {
                                                // Costs 50 coins and sets unlock flag 44. With fewer
                                                // coins, resultFlag is set to 1 and nothing is paid.
                                                if (GameState.gold >= 50) {
                                                    GameState.gold -= 50;
                                                    storyEventFlags[44][1] = 1;
                                                    resultFlag = 0;
                                                } else {
                                                    resultFlag = 1;
                                                }
                                            }
                                            // triggerEvent runs on every advance, whatever the
                                            // result.
                                            triggerEvent(townBuildingIndex);
                                            // In placeIndex 26, townBuildingIndex 6 does not advance to the
                                            // next stage.
                                            if (placeIndex != 26 || townBuildingIndex != 6) {
                                                buildingVisitStep++;
                                            }
                                        } else if (hoverFlag) {
                                            if (townBuildingIndex == 3) {
                                                // The request board opens only on option 0 with no
                                                // request open.
                                                if (buildingOptionCursor == 0 && resultFlag == 0) {
                                                    returnState = 98;
                                                    setState((byte) 97);
                                                }
                                            } else if (townBuildingIndex == 0 && buildingOptionCursor == 1) {
                                                if (placeIndex == 26) {
                                                    storyEventFlags[16][1] = 1;
                                                }
                                                GameState.refreshParty();
                                            } else if (townBuildingIndex == 1 && buildingOptionCursor < 2) {
                                                // For townBuildingIndex 1, 2 and 4, the option (0 or 1)
                                                // becomes the mode of screens 86, 85 and 84.
                                                generalStoreSellMode = buildingOptionCursor;
                                                setState((byte) 86);
                                            } else if (townBuildingIndex == 2 && buildingOptionCursor < 2) {
                                                weaponShopSellMode = buildingOptionCursor;
                                                setState((byte) 85);
                                            } else if (townBuildingIndex == 4 && buildingOptionCursor < 2) {
                                                forgeMode = buildingOptionCursor;
                                                setState((byte) 84);
                                            } else if (placeIndex == 26 && townBuildingIndex == 5 && buildingOptionCursor == 0) {
                                                setState((byte) 108);
                                            } else if (townBuildingIndex == 5 && buildingOptionCursor < 2 && buildingOptionCursor == 0) {
                                                triggerEvent(7);
                                                GameState.refreshParty();
                                            }
                                            textScroll = 0;
                                            resultFlag = 0;
                                            canScrollDown = false;
                                            buildingVisitStep--;
                                        }
                                        pressedKey = 0;
                                        break;
                                    }
                                    // Fire while storyEventActive acts only during event 12 with dialogChoiceOpen
                                    // set, and it does not clear pressedKey.
                                    if (storyEvent == 12 && dialogChoiceOpen) {
                                        dialogChoiceOpen = false;
                                        choiceConfirmed = true;
                                    }
                                    break;
                                }
                                if (!storyEventActive) {
                                    // With the default width of 176, the cursor moves right only
                                    // while pointerX is 161 or less. Each step is 4 pixels, and the
                                    // key is not cleared, so the move repeats while pressedKey holds
                                    // it.
                                    if (buildingVisitStep == 0 && pointerX + 11 <= screenWidth - 4) {
                                        pointerX += 4;
                                        break;
                                    }
                                    if (buildingVisitStep == 1) {}
                                    break;
                                }
                                if (storyEvent == 12 && dialogChoiceOpen) {
                                    // During event 12's choice, left and right select between
                                    // choices 0 and 1.
                                    if (choiceIndex == 0) {
                                        choiceIndex = 1;
                                    }
                                    pressedKey = 0;
                                }
                                break;
                            }
                            if (!storyEventActive) {
                                if (buildingVisitStep == 0 && pointerX > 0) {
                                    pointerX -= 4;
                                    break;
                                }
                                if (buildingVisitStep == 1) {}
                                break;
                            }
                            if (storyEvent == 12 && dialogChoiceOpen) {
                                if (choiceIndex == 1) {
                                    choiceIndex = 0;
                                }
                                pressedKey = 0;
                            }
                            break;
                        }
                        // With the default height of 208, the cursor moves down while pointerY is
                        // 204 or less; up needs pointerY above 14.
                        if (buildingVisitStep == 0 && pointerY <= screenHeight - 4) {
                            pointerY += 4;
                            break;
                        }
                        if (buildingVisitStep == 1) {
                            // The options number the row length minus 2 for this place and
                            // townBuildingIndex, so a row of 5 entries cycles the cursor over 0..2.
                            buildingOptionCursor = buildingOptionCursor < GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length - 3 ? ++buildingOptionCursor : 0;
                            pressedKey = 0;
                            break;
                        }
                        if (buildingVisitStep == 2) {
                            if (canScrollDown) {
                                textScroll++;
                            }
                            pressedKey = 0;
                        }
                        break;
                    }
                    if (buildingVisitStep == 0 && pointerY - 14 > 0) {
                        pointerY -= 4;
                        break;
                    }
                    if (buildingVisitStep == 1) {
                        buildingOptionCursor = buildingOptionCursor > 0 ? --buildingOptionCursor : GameData.shopDialogues[placeIndex - 23][townBuildingIndex].length - 3;
                        pressedKey = 0;
                        break;
                    }
                    if (buildingVisitStep == 2) {
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        pressedKey = 0;
                    }
                    break;
                case 100:
                case 114:
                case 115:
                case 121:
                case 122:
                case 123:
                    // On these screens any key clears the stage and goes to screen 124.
                    engine.clearStage();
                    setState((byte) 124);
                    pressedKey = 0;
                    break;
                case 102:
                    // While either latch is set, every key is dropped unread.
                    if (!menuRotatingLeft && !canScrollDown) {
                        if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                            if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                if (pressedKey != KEY_SOFTKEY1 && pressedKey != KEY_FIRE && pressedKey != KEY_NUM5) {
                                    break;
                                }
                                switch (mainMenuCursor) {
                                    case 0:
                                        newGameStep = 0;
                                        nextState = 125;
                                        screenExitRequested = true;
                                        break;
                                    case 1:
                                        // Continue works only once saveState is 2, and it loads
                                        // record 1 before quitting towards screen 127.
                                        if (saveState == 2) {
                                            loadRecord(1);
                                            nextState = 127;
                                            screenExitRequested = true;
                                        }
                                        break;
                                    case 2:
                                        returnState = 102;
                                        setState((byte) 106);
                                        break;
                                    case 3:
                                        gameState = 107;
                                        break;
                                    case 4:
                                        // lastTick is stamped as screen 99 starts.
                                        lastTick = System.currentTimeMillis();
                                        gameState = 99;
                                        break;
                                    default:
                                        break;
                                }
                                pressedKey = 0;
                                break;
                            }
                            mainMenuCursor = mainMenuCursor < buttonLabels.length - 1 ? ++mainMenuCursor : 0;
                            pressedKey = 0;
                            canScrollDown = true;
                            break;
                        }
                        mainMenuCursor = mainMenuCursor > 0 ? --mainMenuCursor : buttonLabels.length - 1;
                        pressedKey = 0;
                        menuRotatingLeft = true;
                        break;
                    }
                    pressedKey = 0;
                    break;
                case 103:
                    // inputLocked ignores map keys without clearing them.
                    if (!inputLocked) {
                        if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                            if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                                if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                    if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // The pause menu returns here through pendingScreen.
                                            pendingScreen = 103;
                                            setState((byte) 104);
                                            pressedKey = 0;
                                        }
                                        break;
                                    }
                                    // Each direction sets exactly one of the four StageMap flags
                                    // and leaves pressedKey set.
                                    StageMap.scrollUp = false;
                                    StageMap.scrollDown = false;
                                    StageMap.scrollLeft = false;
                                    StageMap.scrollRight = true;
                                    break;
                                }
                                StageMap.scrollUp = false;
                                StageMap.scrollDown = false;
                                StageMap.scrollLeft = true;
                                StageMap.scrollRight = false;
                                break;
                            }
                            StageMap.scrollUp = false;
                            StageMap.scrollDown = true;
                            StageMap.scrollLeft = false;
                            StageMap.scrollRight = false;
                            break;
                        }
                        StageMap.scrollUp = true;
                        StageMap.scrollDown = false;
                        StageMap.scrollLeft = false;
                        StageMap.scrollRight = false;
                    }
                    break;
                case 104:
                    if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                        if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                            if (pressedKey != KEY_SOFTKEY1 && pressedKey != KEY_FIRE && pressedKey != KEY_NUM5) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    // Back returns to the screen that opened the menu.
                                    optionCursor = 0;
                                    gameState = pendingScreen;
                                    pressedKey = 0;
                                }
                                break;
                            }
                            // Option 1 opens the item list with every category, and its back key
                            // returns here through returnState 104.
                            if (optionCursor == 1) {
                                returnState = 104;
                            } else {
                                returnState = 10;
                            }
                            if (optionCursor == 1) {
                                itemCategory = 0;
                                categoryCount = itemCategoryNames.length;
                            }
                            // Maps the option to a screen: 0 gives 96, 1 gives 95, 2 gives 94, 3
                            // gives 93.
                            setState((byte) (104 - (8 + optionCursor)));
                            pressedKey = 0;
                            break;
                        }
                        optionCursor = optionCursor < menuItems.length - 1 ? ++optionCursor : 0;
                        pressedKey = 0;
                        break;
                    }
                    optionCursor = optionCursor > 0 ? --optionCursor : menuItems.length - 1;
                    pressedKey = 0;
                    break;
                case 106:
                    if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                        if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                            if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                if (pressedKey == KEY_SOFTKEY2) {
                                    setState(returnState);
                                }
                            } else {
                                // Choice 0 turns sound on and choice 1 turns it off; any other
                                // choice only returns.
                                if (soundCursor == 0) {
                                    musicOn = true;
                                } else if (soundCursor == 1) {
                                    musicOn = false;
                                }
                                setState(returnState);
                            }
                        } else {
                            soundCursor = soundCursor < onOffLabels.length - 1 ? ++soundCursor : 0;
                        }
                    } else {
                        soundCursor = soundCursor > 0 ? --soundCursor : onOffLabels.length - 1;
                    }
                    pressedKey = 0;
                    break;
                case 107:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey == KEY_FIRE || pressedKey == KEY_NUM5 || pressedKey == KEY_SOFTKEY1 || pressedKey == KEY_SOFTKEY2) {
                                creditScroll = 0;
                                setState((byte) 102);
                            }
                        } else {
                            // Ten lines fit on screen, so the scroll stops at length - 10; 25
                            // lines allow offsets 0..15.
                            if (creditScroll < creditLines.length - 10) {
                                creditScroll++;
                            }
                            pressedKey = 0;
                        }
                    } else {
                        if (creditScroll > 0) {
                            creditScroll--;
                        }
                        pressedKey = 0;
                    }
                    pressedKey = 0;
                    break;
                case 108:
                    if (pressedKey == KEY_SOFTKEY2) {
                        gameState = 98;
                    }
                    pressedKey = 0;
                    break;
                case 125:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        break;
                                    }
                                    // Phase 0 is a yes/no choice: yes shows the text (phase 1) and
                                    // no skips to phase 3. Fire in phase 1 ends the text.
                                    if (introPhase == 0) {
                                        if (introFrame == 0) {
                                            tutorialAccepted = true;
                                            introPhase = 1;
                                        } else {
                                            introPhase = 3;
                                        }
                                    } else if (introPhase == 1) {
                                        textScroll = 0;
                                        canScrollDown = false;
                                        introPhase = 3;
                                    }
                                    pressedKey = 0;
                                    break;
                                }
                                if (introPhase == 0) {
                                    introFrame = 1;
                                    pressedKey = 0;
                                    break;
                                }
                                // In phase 3, directions drive the StageMap flags and stay in
                                // pressedKey, as on screen 103.
                                if (introPhase == 3) {
                                    StageMap.scrollUp = false;
                                    StageMap.scrollDown = false;
                                    StageMap.scrollLeft = false;
                                    StageMap.scrollRight = true;
                                }
                                break;
                            }
                            if (introPhase == 0) {
                                introFrame = 0;
                                pressedKey = 0;
                                break;
                            }
                            if (introPhase == 3) {
                                StageMap.scrollUp = false;
                                StageMap.scrollDown = false;
                                StageMap.scrollLeft = true;
                                StageMap.scrollRight = false;
                            }
                            break;
                        }
                        if (introPhase == 1) {
                            if (canScrollDown) {
                                textScroll++;
                            }
                            break;
                        }
                        if (introPhase == 3) {
                            StageMap.scrollUp = false;
                            StageMap.scrollDown = true;
                            StageMap.scrollLeft = false;
                            StageMap.scrollRight = false;
                        }
                        break;
                    }
                    if (introPhase == 1) {
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        break;
                    }
                    if (introPhase == 3) {
                        StageMap.scrollUp = true;
                        StageMap.scrollDown = false;
                        StageMap.scrollLeft = false;
                        StageMap.scrollRight = false;
                    }
                    break;
                case 126:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        if (pressedKey == KEY_SOFTKEY2) {
                                            // Back steps from states 2..4 to the previous state
                                            // and resets the skill list. In every state it also
                                            // clears noEscapeWarningShown and showHelp.
                                            if (battleState > 1 && battleState < 5) {
                                                animFrame = 11;
                                                battleState--;
                                                battleSkillIndex = 0;
                                                menuRow = 0;
                                                battleSkillScroll = 0;
                                            }
                                            noEscapeWarningShown = false;
                                            showHelp = false;
                                            pressedKey = 0;
                                        }
                                        break;
                                    }
                                    if (battleState >= 1) {
                                        // Command 3 opens the kind 3 and 4 item list, which
                                        // returns here through returnState 126.
                                        if (battleState == 2 && menuCursor == 3) {
                                            itemCategory = 3;
                                            categoryCount = 1;
                                            listPhase = 0;
                                            listScrollTop = 0;
                                            listCursor = 0;
                                            returnState = 126;
                                            setState((byte) 95);
                                        } else if (battleState == 2 && menuCursor == 2) {
                                            // With specialEncounter 0, command 2 jumps straight to state
                                            // 8; otherwise it toggles noEscapeWarningShown.
                                            if (specialEncounter == 0) {
                                                animFrame = 11;
                                                battleState = 8;
                                            } else {
                                                noEscapeWarningShown = !noEscapeWarningShown;
                                            }
                                        } else if (battleState == 1) {
                                            // A member is accepted only when column 8 of its
                                            // current stats is 0.
                                            if (GameState.stats[GameState.partyOrder[focusSlot]][8] == 0) {
                                                activeMember = focusSlot;
                                                battleState++;
                                            }
                                        } else if (battleState < 5) {
                                            if (battleState == 2) {
                                                battleSkillIndex = 0;
                                                menuRow = 0;
                                                battleSkillScroll = 0;
                                                animFrame = 11;
                                                battleState++;
                                            } else if (battleState == 3) {
                                                // Skill ids above 34 are refused, and id 22 also
                                                // needs GameState.anyDown. A refused skill
                                                // shows the help text instead.
                                                if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] <= 34
                                                        && (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 22 || GameState.anyDown)) {
                                                    spriteImages[13] = null;
                                                    // Ids 0, 2 and 25 use the alternate image.
                                                    if (GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 0 && GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 2
                                                            && GameState.skillIds[GameState.partyOrder[activeMember]][battleSkillIndex] != 25) {
                                                        spriteImages[13] = loadImage("MA-s01.png");
                                                    } else {
                                                        spriteImages[13] = loadImage("MA-s01-1.png");
                                                    }
                                                    battleState++;
                                                } else {
                                                    showHelp = true;
                                                }
                                            } else if (battleState == 4) {
                                                // In state 4, fire sets attackPending.
                                                attackPending = true;
                                            } else {
                                                animFrame = 11;
                                                battleState++;
                                            }
                                        }
                                    } else if (battleState == -1) {
                                        if (hintVariant == 0) {
                                            hintVariant = 1;
                                            textScroll = 0;
                                        } else if (tutorialPage == GameData.battleHelpTexts.length - 1) {
                                            hintVariant = 0;
                                            battleState = 1;
                                            tutorialPage = 1;
                                        }
                                    }
                                    // In battle state 5 the fire key is not consumed and stays in
                                    // pressedKey.
                                    if (battleState != 5) {
                                        pressedKey = 0;
                                    }
                                    break;
                                }
                                if (battleState == -1) {
                                    int i;
                                    // Pages run 1..length-1 of GameData.battleHelpTexts and wrap, so
                                    // page 0 is never reached here. With 6 entries the pages are
                                    // 1..5.
                                    if (tutorialPage < GameData.battleHelpTexts.length - 1) {
                                        tutorialPage = i = tutorialPage + 1;
                                    } else {
                                        i = 1;
                                    }
                                    tutorialPage = i;
                                    textScroll = 0;
                                }
                                pressedKey = 0;
                                break;
                            }
                            if (battleState == -1) {
                                int i;
                                if (tutorialPage > 1) {
                                    tutorialPage = i = tutorialPage - 1;
                                } else {
                                    i = GameData.battleHelpTexts.length - 1;
                                }
                                tutorialPage = i;
                                textScroll = 0;
                            }
                            pressedKey = 0;
                            break;
                        }
                        if (battleState == -1 && canScrollDown) {
                            textScroll++;
                        } else if (battleState == 1 && GameState.memberCount > 1) {
                            // Up to three fighters can be picked: with 2 members focusSlot is
                            // 0..1, and with 5 it is 0..2.
                            int i = GameState.memberCount - 1;
                            if (GameState.memberCount > 3) {
                                i = 2;
                            }
                            focusSlot = focusSlot < (byte) i ? ++focusSlot : 0;
                        } else if (battleState == 2) {
                            noEscapeWarningShown = false;
                            int i;
                            // Four commands, 0..3, wrapping.
                            if (menuCursor < 3) {
                                menuCursor = i = menuCursor + 1;
                            } else {
                                i = 0;
                            }
                            menuCursor = i;
                        } else if (battleState == 3) {
                            // battleSkillIndex is the skill, menuRow the visible row (0..2) and battleSkillScroll
                            // the scroll offset. With 5 skills, battleSkillIndex reaches 4, menuRow 2 and
                            // battleSkillScroll 2.
                            if (battleSkillIndex < GameState.skillCounts[GameState.partyOrder[activeMember]] - 1) {
                                showHelp = false;
                                battleSkillIndex++;
                            }
                            if (menuRow < 2 && menuRow < GameState.skillCounts[GameState.partyOrder[activeMember]] - 1) {
                                menuRow++;
                            } else if (battleSkillScroll < GameState.skillCounts[GameState.partyOrder[activeMember]] - 3) {
                                battleSkillScroll++;
                            }
                        } else if (battleState == 4 && activeUnit < enemySlotPositions.length - 1) {
                            // skip targets whose last entry marks them unavailable
                            if (battleSlots[activeUnit + 1][battleSlots[activeUnit + 1].length - 1] == 0) {
                                activeUnit++;
                            } else if (activeUnit < enemySlotPositions.length - 2 && battleSlots[activeUnit + 2][battleSlots[activeUnit + 2].length - 1] == 0) {
                                activeUnit += 2;
                            }
                        }
                        pressedKey = 0;
                        break;
                    }
                    if (battleState == -1) {
                        if (textScroll > 0) {
                            textScroll--;
                        }
                    } else if (battleState == 1 && GameState.memberCount > 1) {
                        int i = GameState.memberCount - 1;
                        if (GameState.memberCount > 3) {
                            i = 2;
                        }
                        focusSlot = focusSlot > 0 ? --focusSlot : (byte) i;
                    } else if (battleState == 2) {
                        noEscapeWarningShown = false;
                        int i;
                        if (menuCursor > 0) {
                            menuCursor = i = menuCursor - 1;
                        } else {
                            i = 3;
                        }
                        menuCursor = i;
                    } else if (battleState == 3) {
                        if (battleSkillIndex > 0) {
                            showHelp = false;
                            battleSkillIndex--;
                        }
                        if (menuRow > 0) {
                            menuRow--;
                        } else if (battleSkillScroll > 0) {
                            battleSkillScroll--;
                        }
                    } else if (battleState == 4 && activeUnit > 0) {
                        // Same rule going back: only the previous one or two targets are checked.
                        if (battleSlots[activeUnit - 1][battleSlots[activeUnit - 1].length - 1] == 0) {
                            activeUnit--;
                        } else if (activeUnit > 1 && battleSlots[activeUnit - 2][battleSlots[activeUnit - 2].length - 1] == 0) {
                            activeUnit -= 2;
                        }
                    }
                    pressedKey = 0;
                    break;
                case 127:
                    if (pressedKey != KEY_UP_ARROW && pressedKey != KEY_NUM2) {
                        if (pressedKey != KEY_DOWN_ARROW && pressedKey != KEY_NUM8) {
                            if (pressedKey != KEY_LEFT_ARROW && pressedKey != KEY_NUM4) {
                                if (pressedKey != KEY_RIGHT_ARROW && pressedKey != KEY_NUM6) {
                                    if (pressedKey != KEY_FIRE && pressedKey != KEY_NUM5 && pressedKey != KEY_SOFTKEY1) {
                                        break;
                                    }
                                    // Fire acts only once hoverFlag is set and no quit is already
                                    // pending. Chapters below 23 return to the map at entry point
                                    // 0, and later chapters go to screen 98.
                                    if (hoverFlag && !screenExitRequested) {
                                        if (placeIndex < 23) {
                                            StageMap.entrySpawnIndex = 0;
                                            nextState = 103;
                                            screenExitRequested = true;
                                        } else {
                                            nextState = 98;
                                            screenExitRequested = true;
                                        }
                                        triggerEvent(11);
                                        // While storyEventActive with event 45 outside placeIndex 23, or event 38
                                        // outside placeIndex 26, the quit is withdrawn.
                                        if (storyEventActive && (storyEvent == 45 && placeIndex != 23 || storyEvent == 38 && placeIndex != 26)) {
                                            screenExitRequested = false;
                                        }
                                    }
                                    pressedKey = 0;
                                    break;
                                }
                                // The same 4-pixel cursor as on screen 98, except that the
                                // downward limit is strict: pointerY moves down only while it is
                                // below 204.
                                if (pointerX + 11 <= screenWidth - 4) {
                                    pointerX += 4;
                                }
                                break;
                            }
                            if (pointerX > 0) {
                                pointerX -= 4;
                            }
                            break;
                        }
                        if (pointerY < screenHeight - 4) {
                            pointerY += 4;
                        }
                        break;
                    }
                    if (pointerY - 14 > 0) {
                        pointerY -= 4;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }
   public byte saveState = 0;
   static byte modeFlag = 0;
   private static int transitionTick = 0;
   public static int tickCount = 0;
   String[] textLines;
   int[][] gridData;
   int visibleChars;
   int charRow;
   int charColumn;
   int fadeRadiusX;
   int fadeRadiusY;
   static byte optionIndex = 0;

   /**
    * Raises stat column 1 of the selected party member, or of each member for kinds 43 to 46, and
    * never goes above maxStats. Kinds not listed change nothing.
    */
   void applyHealing(int healKind) {
      switch(healKind) {
      case 23:
         // The gap is checked before adding so the result stays capped. For example, with max 1000
         // and current 950, kind 23 gives 1000, not 1050.
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > 100) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += 100;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 24:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > 300) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += 300;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 25:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > 600) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += 600;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 26:
         GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         break;
      case 29:
         // Kinds 29, 30 and 31 heal a tenth, three tenths and a fifth of the maximum. With max
         // 1000 that is 100, 300 and 200, each truncated by integer division.
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > GameState.maxStats[GameState.partyOrder[activeMember]][1] / 10) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += GameState.maxStats[GameState.partyOrder[activeMember]][1] / 10;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 30:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > GameState.maxStats[GameState.partyOrder[activeMember]][1] * 3 / 10) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += GameState.maxStats[GameState.partyOrder[activeMember]][1] * 3 / 10;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 31:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > GameState.maxStats[GameState.partyOrder[activeMember]][1] / 5) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += GameState.maxStats[GameState.partyOrder[activeMember]][1] / 5;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 32:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > 200) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += 200;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 33:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > 450) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += 450;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 34:
         // Kinds 34 and 35 scale with the current value, not the maximum. A current of 400 heals
         // 20 or 200, and a current of 0 heals nothing.
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > GameState.stats[GameState.partyOrder[activeMember]][1] / 20) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += GameState.stats[GameState.partyOrder[activeMember]][1] / 20;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 35:
         if(GameState.maxStats[GameState.partyOrder[activeMember]][1] - GameState.stats[GameState.partyOrder[activeMember]][1] > GameState.stats[GameState.partyOrder[activeMember]][1] / 2) {
            GameState.stats[GameState.partyOrder[activeMember]][1] += GameState.stats[GameState.partyOrder[activeMember]][1] / 2;
         } else {
            GameState.stats[GameState.partyOrder[activeMember]][1] = GameState.maxStats[GameState.partyOrder[activeMember]][1];
         }
         break;
      case 43:
         for(int i = 0; i < GameState.partyOrder.length; ++i) {
            // The party-wide kinds cover every entry in GameState.partyOrder but skip any member whose
            // column 8 equals 6.
            if(GameState.stats[GameState.partyOrder[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyOrder[i]][1] - GameState.stats[GameState.partyOrder[i]][1] > 100) {
                  GameState.stats[GameState.partyOrder[i]][1] += 100;
               } else {
                  GameState.stats[GameState.partyOrder[i]][1] = GameState.maxStats[GameState.partyOrder[i]][1];
               }
            }
         }
         break;
      case 44:
         for(int i = 0; i < GameState.partyOrder.length; ++i) {
            if(GameState.stats[GameState.partyOrder[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyOrder[i]][1] - GameState.stats[GameState.partyOrder[i]][1] > 300) {
                  GameState.stats[GameState.partyOrder[i]][1] += 300;
               } else {
                  GameState.stats[GameState.partyOrder[i]][1] = GameState.maxStats[GameState.partyOrder[i]][1];
               }
            }
         }
         break;
      case 45:
         for(int i = 0; i < GameState.partyOrder.length; ++i) {
            if(GameState.stats[GameState.partyOrder[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyOrder[i]][1] - GameState.stats[GameState.partyOrder[i]][1] > 600) {
                  GameState.stats[GameState.partyOrder[i]][1] += 600;
               } else {
                  GameState.stats[GameState.partyOrder[i]][1] = GameState.maxStats[GameState.partyOrder[i]][1];
               }
            }
         }
         break;
      case 46:
         for(int i = 0; i < GameState.partyOrder.length; ++i) {
            if(GameState.stats[GameState.partyOrder[i]][8] != 6) {
               GameState.stats[GameState.partyOrder[i]][1] = GameState.maxStats[GameState.partyOrder[i]][1];
            }
         }
      }

   }

   public static void init() {
   }

   public void update() {
   }

   public void reset() {
   }

   private void playMusic(int track) {
      if(musicOn) {
         if(currentTrack == track) {
            // 400 is Player.STARTED. If the same track is already playing, it keeps playing and is
            // not restarted.
            if(bgmPlayer.getState() == 400) {
               return;
            }

            try {
               bgmPlayer.realize();
               bgmPlayer.prefetch();
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
               currentTrack = track;
            } catch (Exception ex) {
               ;
            }
         }

         if(musicOn) {
            try {
               if(currentTrack != -1) {
                  // stop() moves a started player to PREFETCHED and close() then moves it to
                  // CLOSED. So once this branch runs, the 300 (PREFETCHED) check below does not
                  // fire as well.
                  if(bgmPlayer.getState() == 400) {
                     bgmPlayer.stop();
                     bgmPlayer.close();
                  }

                  if(bgmPlayer.getState() == 300) {
                     bgmPlayer.deallocate();
                     bgmPlayer.close();
                  }
               }

               // Tracks 0 to 8 load a01 to a09 and track 9 loads 01.mid.
               switch(track) {
               case 0:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a01.mid"), "audio/midi");
                  break;
               case 1:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a02.mid"), "audio/midi");
                  break;
               case 2:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a03.mid"), "audio/midi");
                  break;
               case 3:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a04.mid"), "audio/midi");
                  break;
               case 4:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a05.mid"), "audio/midi");
                  break;
               case 5:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a06.mid"), "audio/midi");
                  break;
               case 6:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a07.mid"), "audio/midi");
                  break;
               case 7:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a08.mid"), "audio/midi");
                  break;
               case 8:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a09.mid"), "audio/midi");
                  break;
               case 9:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/01.mid"), "audio/midi");
               }

               bgmPlayer.realize();
               bgmPlayer.prefetch();
               // A loop count of -1 repeats the track until it is stopped.
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
               currentTrack = track;
            } catch (Exception ex) {
               ex.printStackTrace();
               // Resetting to -1 makes the next call build a new player rather than treat the
               // failed track as current.
               currentTrack = -1;
            }
         }
      } else {
         try {
            // With music off, the player is stopped and deallocated but not closed. currentTrack
            // becomes -1, so turning music back on builds a fresh player.
            if(bgmPlayer.getState() == 400) {
               bgmPlayer.stop();
            }

            if(bgmPlayer.getState() == 300) {
               bgmPlayer.deallocate();
            }

            currentTrack = -1;
         } catch (Exception ex) {
            ;
         }
      }

   }

   void onShow() {
   }

   void drawMenu(Graphics g, int mode) {
   }

   // Reveals one more character of the text on each call, wrapping at 14 pixels per glyph.
   void drawCharsWrapped(Graphics g, String text, int offsetX, int offsetY, int color, int size) {
      char[] myChars = text.toCharArray();

      // visibleChars must not exceed the length of str. The caller resets it to 0 for new text,
      // because this method only increments it.
      for(int i = 0; i < this.visibleChars; ++i) {
         // Glyphs per row are (screenWidth - offsetX) / 14. With offsetX 8 that is 168 / 14 = 12,
         // so i = 12 starts row 1 at column 0. An offsetX above screenWidth - 14 gives zero per
         // row and a division by zero.
         this.charRow = i / ((screenWidth - offsetX) / 14);
         this.charColumn = i - (screenWidth - offsetX) / 14 * this.charRow;
         int x = offsetX + this.charColumn * 14;
         int y = offsetY + this.charRow * (this.font.getHeight() + 2);
         g.setColor(color);
         g.drawChar(myChars[i], x, y, 0);
      }

      // Growth stops at the full length, so later calls keep redrawing the whole text.
      if(this.visibleChars < myChars.length) {
         ++this.visibleChars;
      }

   }

   // The time is counted in tenths of a second and shown as hours : minutes : seconds.
   void drawTime(Graphics g, int time, int posX, int posY) {
      String hoursText = null;
      String minutesText = null;
      String secondsText = null;
      // An hour is 36000 tenths, a minute 600 and a second 10. For example, 45678 shows "01 : 16 :
      // 07". The leftover tenth is dropped, and hours above 99 show three digits.
      int hours = time / 36000;
      int minutes = (time - hours * 36000) / 600;
      int seconds = (time - hours * 36000 - minutes * 600) / 10;
      if(hours < 10) {
         hoursText = new StringBuffer().append("0").append(String.valueOf(hours)).toString();
      } else {
         hoursText = String.valueOf(hours);
      }

      if(minutes < 10) {
         minutesText = new StringBuffer().append("0").append(String.valueOf(minutes)).toString();
      } else {
         minutesText = String.valueOf(minutes);
      }

      if(seconds < 10) {
         secondsText = new StringBuffer().append("0").append(String.valueOf(seconds)).toString();
      } else {
         secondsText = String.valueOf(seconds);
      }

      this.drawText(g, new StringBuffer().append(hoursText).append(" : ").append(minutesText).append(" : ").append(secondsText).toString(), posX, posY);
   }

   void drawFadeTransition(Graphics g, byte targetState) {
      g.setColor(0);
      g.fillArc(screenWidth / 2 - this.fadeRadiusX, screenHeight / 2 - this.fadeRadiusY, this.fadeRadiusX * 2, this.fadeRadiusY * 2, 0, 360);
      // Each frame the black ellipse grows by 4 on both axes until fadeRadiusY reaches
      // screenHeight / 2 + 30, which is 134 at height 208. Starting from zero, the last frame
      // draws radius 136 after 35 calls.
      if(this.fadeRadiusY < screenHeight / 2 + 30) {
         this.fadeRadiusX += 4;
         this.fadeRadiusY += 4;
      } else {
         // The radii and counters are reset before setState, so the next transition starts again
         // from a point.
         this.fadeRadiusX = 0;
         this.fadeRadiusY = 0;
         transitionTick = 0;
         this.fadeStep = 0;
         this.setState(targetState);
      }

   }

   private void openRecordStore(int recordSlot) {
      try {
         System.out.println(new StringBuffer().append("i=").append(recordSlot).toString());
         System.out.println(new StringBuffer().append("strRms[i]=").append(this.recordNames[recordSlot]).toString());
         // With false the store is not created. Exceptions are swallowed, so recordStore keeps its
         // previous value, and saveGame treats null as "no store yet".
         this.recordStore = RecordStore.openRecordStore(this.recordNames[recordSlot], false);
      } catch (Exception ex) {
         ;
      }

   }

   // A saveState of 2 writes the whole game; any other value stores only that byte.
   private void saveGame(int recordSlot) {
      this.openRecordStore(recordSlot);
      ByteArrayOutputStream byteStream = null;

      try {
         if(this.recordStore == null) {
            // The store was not there, so it is created here. The first addRecord in a new store
            // gets ID 1, and this one-byte placeholder lets setRecord(1, ...) succeed on the very
            // first save.
            this.recordStore = RecordStore.openRecordStore(this.recordNames[recordSlot], true);
            byte[] initial = new byte[]{0};
            this.recordStore.addRecord(initial, 0, initial.length);
         }

         if(this.saveState == 2) {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // The write order below is the save format. Arrays are written without their lengths,
            // so a reader must use the same order and sizes, and changing any array's length
            // changes the format.
            out.writeByte(this.saveState);
            out.writeInt(GameState.level);
            out.writeInt(GameState.expGained);
            out.writeInt(GameState.memberCount);
            out.writeInt(GameState.score);
            out.writeInt(GameState.gold);
            out.writeInt(playerRankRow);
            out.writeByte(storyItemsHeld);

            int idx;
            for(idx = 0; idx < GameState.heldJobs.length; ++idx) {
               out.writeInt(GameState.heldJobs[idx]);
            }

            // The loop runs over the length of GameData.rankingScores but also reads GameData.rankingNames, so
            // GameData.rankingNames must be at least as long.
            for(idx = 0; idx < GameData.rankingScores.length; ++idx) {
               out.writeUTF(GameData.rankingNames[idx]);
               out.writeInt(GameData.rankingScores[idx]);
            }

            for(idx = 0; idx < storyEventFlags.length; ++idx) {
               out.writeByte(storyEventFlags[idx][0]);
               out.writeByte(storyEventFlags[idx][1]);
            }

            for(idx = 0; idx < townQuests.length; ++idx) {
               for(int col = 0; col < townQuests[idx].length; ++col) {
                  out.writeInt(townQuests[idx][col]);
               }
            }

            for(idx = 0; idx < nodeUnlocked.length; ++idx) {
               out.writeInt(nodeUnlocked[idx]);
            }

            for(idx = 0; idx < GameState.partyOrder.length; ++idx) {
               out.writeInt(GameState.partyOrder[idx]);
            }

            for(idx = 0; idx < GameState.skillIds.length; ++idx) {
               for(int col = 0; col < GameState.skillIds[idx].length; ++col) {
                  out.writeInt(GameState.skillIds[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.stats.length; ++idx) {
               for(int col = 0; col < GameState.stats[idx].length; ++col) {
                  out.writeInt(GameState.stats[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.maxStats.length; ++idx) {
               for(int col = 0; col < GameState.maxStats[idx].length; ++col) {
                  out.writeInt(GameState.maxStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.equipped.length; ++idx) {
               for(int col = 0; col < GameState.equipped[idx].length; ++col) {
                  out.writeInt(GameState.equipped[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.skillCounts.length; ++idx) {
               out.writeInt(GameState.skillCounts[idx]);
            }

            for(idx = 0; idx < GameState.partyData.length; ++idx) {
               for(int col = 0; col < GameState.partyData[idx].length; ++col) {
                  out.writeInt(GameState.partyData[idx][col]);
               }
            }

            for(idx = 0; idx < GameData.weaponStats.length; ++idx) {
               for(int col = 0; col < GameData.weaponStats[idx].length; ++col) {
                  out.writeInt(GameData.weaponStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameData.armorStats.length; ++idx) {
               for(int col = 0; col < GameData.armorStats[idx].length; ++col) {
                  out.writeInt(GameData.armorStats[idx][col]);
               }
            }

            out.writeByte(GameData.heldJobCount);
            // When inventory is null, neither a count nor any entries are written and the record
            // just ends sooner. The same holds for effects below.
            if(inventory != null) {
               out.writeInt(inventory.size());
               for(idx = 0; idx < inventory.size(); ++idx) {
                  out.writeInt(((Tracker)inventory.elementAt(idx)).getItemKind());
                  out.writeInt(((Tracker)inventory.elementAt(idx)).getItemId());
                  out.writeInt(((Tracker)inventory.elementAt(idx)).getStackCount());
               }
            }

            if(seenCreatures != null) {
               out.writeInt(seenCreatures.size());
               for(idx = 0; idx < seenCreatures.size(); ++idx) {
                  out.writeInt(((Holder)seenCreatures.elementAt(idx)).getValue());
               }
            }

            out.close();
            out = null;
            // Record 1 is the only record in each slot's store, and every save replaces it whole.
            // This works only because a record with that ID already exists, either from an earlier
            // save or from the placeholder below.
            this.recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            byteStream.close();
            byteStream = null;
            // errorFlag is cleared only after a full save. The state-only branch leaves it as it
            // was.
            this.errorFlag = 0;
         } else {
            // This writes only the state byte, so record 1 becomes one byte long and any earlier
            // full save data in it is lost.
            byte[] stateOnly = new byte[]{this.saveState};
            this.recordStore.setRecord(1, stateOnly, 0, stateOnly.length);
         }

         this.closeStore();
      } catch (Exception ex) {
         // Any failure, whether opening, creating or writing, sets errorFlag to 1 and also
         // changes saveState to 1.
         this.errorFlag = 1;
         this.saveState = 1;
         ex.printStackTrace();
      }

   }

   // True once the current date has reached the given year, month and day.
   public static boolean isExpired(int year, int month, int day) {
      Calendar cal = Calendar.getInstance();
      // Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH. MONTH counts from zero, hence
      // the + 1, so the month argument is 1 to 12. The given day itself already counts as expired.
      int nowYear = cal.get(1);
      int nowMonth = cal.get(2) + 1;
      int nowDay = cal.get(5);
      if(nowYear < year) {
         return false;
      } else if(nowYear == year) {
         if(nowMonth < month) {
            return false;
         } else if(nowMonth != month || nowDay >= day) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }
  String[] texts;
  static int playerRankRow = 8;

  // Reads record 1: type 0 loads only the first byte, type 1 restores the whole saved game.
  private void loadRecord(int type) {
    // Record 1 must be written in exactly the order read below; any change to one side shifts
    // every later field.
    openRecordStore(0);
    if(this.recordStore == null) {
      // With no store, type 0 falls back to a count of 0; type 1 leaves all game state as it was.
      if(type == 0) {
        this.saveState = 0;
      }

      return;
    }

    try {
      byte[] recordBytes = this.recordStore.getRecord(1);
      if(type == 0) {
        this.saveState = recordBytes[0];
        System.out.println("GAMESK=" + this.saveState);
      } else if(type == 1) {
        ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
        DataInputStream dis = new DataInputStream(bais);
        // Skips the leading byte, which type 0 reads as saveState.
        dis.readByte();
        GameState.level = dis.readInt();
        GameState.expGained = dis.readInt();
        GameState.memberCount = dis.readInt();
        GameState.score = dis.readInt();
        GameState.gold = dis.readInt();
        playerRankRow = dis.readInt();
        storyItemsHeld = dis.readByte();
        System.out.println("da=" + storyItemsHeld);

        int j;
        int i;
        // Each loop reads as many entries as its array currently holds, so resizing any of these
        // arrays changes the record layout and makes older saves misread.
        for(i = 0; i < GameState.heldJobs.length; ++i) {
          GameState.heldJobs[i] = dis.readInt();
        }

        // The count comes from GameData.rankingScores, so GameData.rankingNames must have at least as many slots.
        for(i = 0; i < GameData.rankingScores.length; ++i) {
          GameData.rankingNames[i] = dis.readUTF();
          GameData.rankingScores[i] = dis.readInt();
        }

        for(i = 0; i < storyEventFlags.length; ++i) {
          storyEventFlags[i][0] = dis.readByte();
          storyEventFlags[i][1] = dis.readByte();
          System.out.println("event[" + i + "][0]=" + storyEventFlags[i][0]);
          System.out.println("event[" + i + "][1]=" + storyEventFlags[i][1]);
        }

        for(i = 0; i < this.townQuests.length; ++i) {
          for(j = 0; j < this.townQuests[i].length; ++j) {
            this.townQuests[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < this.nodeUnlocked.length; ++i) {
          this.nodeUnlocked[i] = dis.readInt();
        }

        for(i = 0; i < GameState.partyOrder.length; ++i) {
          GameState.partyOrder[i] = dis.readInt();
        }

        for(i = 0; i < GameState.skillIds.length; ++i) {
          for(j = 0; j < GameState.skillIds[i].length; ++j) {
            GameState.skillIds[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.stats.length; ++i) {
          for(j = 0; j < GameState.stats[i].length; ++j) {
            GameState.stats[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.maxStats.length; ++i) {
          for(j = 0; j < GameState.maxStats[i].length; ++j) {
            GameState.maxStats[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.equipped.length; ++i) {
          for(j = 0; j < GameState.equipped[i].length; ++j) {
            GameState.equipped[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.skillCounts.length; ++i) {
          GameState.skillCounts[i] = dis.readInt();
        }

        for(i = 0; i < GameState.partyData.length; ++i) {
          for(j = 0; j < GameState.partyData[i].length; ++j) {
            GameState.partyData[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameData.weaponStats.length; ++i) {
          for(j = 0; j < GameData.weaponStats[i].length; ++j) {
            GameData.weaponStats[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameData.armorStats.length; ++i) {
          for(j = 0; j < GameData.armorStats[i].length; ++j) {
            GameData.armorStats[i][j] = dis.readInt();
          }
        }

        GameData.heldJobCount = dis.readByte();
        int count = dis.readInt();

        // Entries are appended to whatever inventory already holds; each takes three ints.
        for(int k = 0; k < count; ++k) {
          int itemKind = dis.readInt();
          int itemId = dis.readInt();
          int itemCount = dis.readInt();
          newInventoryItem = new Tracker(itemKind, itemId, itemCount);
          inventory.addElement(newInventoryItem);
          newInventoryItem = null;
        }

        count = dis.readInt();

        // Effects are appended the same way, one int each.
        for(int n = 0; n < count; ++n) {
          seenCreatures.addElement(new Holder(dis.readInt()));
        }

        bais.close();
        bais = null;
        dis.close();
        dis = null;
      }

      this.closeStore();
    } catch (Exception ex) {
      ex.printStackTrace();
      this.closeStore();
    }

  }

  private void closeStore() {
    if(this.recordStore == null) {
      return;
    }

    try {
      this.recordStore.closeRecordStore();
      // The reference is cleared only after a successful close; a failed close sets errorFlag to 1
      // instead.
      this.recordStore = null;
      System.gc();
    } catch (Exception ex) {
      this.errorFlag = 1;
    }
  }

  Image loadEnemyImage(byte[] enemyData) {
    // enemyData[0] indexes GameState.monsterImageFiles; the image path is "enemy/<name>.png".
    return loadImage("enemy/" + GameState.monsterImageFiles[enemyData[0]] + ".png");
  }

  /**
   * Each call advances effectTimer by one and returns true for calls 1 to 23; from call 24 it
   * returns false and type 0 draws the pose at half speed, e.g. call 24 shows frame 12.
   */
  private boolean drawCharAnimation(Graphics g, int side) {
    ++this.effectTimer;
    if(this.effectTimer < 24) {
      if(side == 0) {
        this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 1, this.effectTimer);
        this.drawFrameSprites(g, 4, this.activeMember, 0, 0, 0, this.effectTimer);
      } else if(side == 1) {
        this.drawFrameSprites(g, 4, this.activeMember, this.enemySlotPositions[this.activeUnit][0] - this.memberPositions[this.activeMember][0] + 40, this.enemySlotPositions[this.activeUnit][1] - this.memberPositions[this.activeMember][1] + 35, 3, this.effectTimer);
      }

      return true;
    } else {
      if(side == 0) {
        this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 0, this.effectTimer / 2);
      }

      return false;
    }
  }

  // Draws one step of an animation plus a second animation that starts after `delay` steps;
  // returns true once the first animation has run through.
  private boolean drawAnimationStep(Graphics g, int figure, int action, int x, int y, int delay, int secondFigure, int secondAction, int secondX, int secondY, int side) {
    if(side == 0) {
      this.drawFrameSprites(g, figure, this.activeMember, x, y, action, this.effectAnimStep / 2);
      // Each frame lasts two calls (effectAnimStep / 2); the second animation starts once the first
      // reaches frame `delay` and runs `delay` frames behind it.
      if(this.effectAnimStep / 2 % this.state.partLayouts[figure][action].length >= delay) {
        this.drawFrameSprites(g, secondFigure, this.activeMember, secondX, secondY, secondAction, this.effectAnimStep / 2 - delay);
      }
    } else if(side == 1) {
      // For type 1 the character shows pose 5 frame 1 once the second animation starts, otherwise
      // pose 0.
      if(figure == 6 && action == 2) {
        if(this.effectAnimStep / 2 % this.state.partLayouts[figure][action].length >= delay) {
          this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 5, 1);
          this.drawFrameSprites(g, secondFigure, this.activeMember, secondX, secondY, secondAction, this.effectAnimStep / 2 - delay);
        } else {
          this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 0, this.effectAnimStep / 2);
        }

        this.drawFrameSprites(g, figure, this.activeMember, x, y, action, this.effectAnimStep / 2);
      } else {
        if(this.effectAnimStep / 2 % this.state.partLayouts[figure][action].length >= delay) {
          this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 5, 1);
          this.drawFrameSprites(g, secondFigure, this.activeMember, secondX, secondY, secondAction, this.effectAnimStep / 2 - delay);
        } else {
          this.drawFrameSprites(g, GameState.partyOrder[this.activeMember], this.activeMember, 0, 0, 0, this.effectAnimStep / 2);
        }
      }

      this.drawCharacterParts(g, figure, this.activeMember, x, y, action, this.effectAnimStep / 2);
    }

    ++this.effectAnimStep;
    // Done when the halved step passes the frame count: with 5 frames this is true on the 10th
    // call.
    if(this.effectAnimStep / 2 >= this.state.partLayouts[figure][action].length) {
      return true;
    } else {
      return false;
    }
  }

  public void resetAnimation() {
    this.animating = true;
    this.effectTimer = 0;
    this.effectAnimStep = 0;
    this.frameCounter = 0;
    this.flashCount = 0;

    // effectX and effectY must each hold at least 30 entries.
    for(int i = 0; i < 30; ++i) {
      this.effectX[i] = 0;
      this.effectY[i] = 0;
    }

  }

  // Draws one frame of the battle effect selected by effect for the acting slot and advances
  // its animation state; side picks whether the effect plays against the targets or the party.
  public void drawEffect(Graphics graphics, int actor, int target, int effect, int[] targets, int partySize, int side) {
    int k;
    int j;
    // Effects 35 and up draw their targets themselves, and effect 29 draws and moves the chosen
    // target's icon on its own, so all three skip this opening pass.
    if (effect < 35 && effect != 29) {
      for(k = 0; k < targets.length; ++k) {
        if (this.alive[k] >= 0) {
          // Icons are centred in a 53x45 cell; for example, a 33x25 icon is offset by (10, 10).
          // Slot k is drawn only while alive[k] is non-negative.
          graphics.drawImage(this.battleEnemyImages[targets[k]], this.enemySlotPositions[targets[k]][0] + (53 - this.battleEnemyImages[targets[k]].getWidth()) / 2, this.enemySlotPositions[targets[k]][1] + (45 - this.battleEnemyImages[targets[k]].getHeight()) / 2, 0);
        }
      }
    }

    // With more than one member, every member whose id differs from the actor's is drawn idle.
    // Members in state 6 hold frame 2.
    if (partySize > 1) {
      for(k = 0; k < partySize; ++k) {
        if (GameState.partyOrder[k] != GameState.partyOrder[actor]) {
          if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
            this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
          } else {
            this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 0);
          }
        }
      }
    }

    // This is the skill-name prelude. For the first 20 calls the actor plays pose 0 frames 0..9,
    // and the name blinks on even counts. The effect itself only starts once flashCount reaches
    // 20. flashCount is never reset in this method.
    if (GameData.triggeredPassiveSkill > 0 && this.flashCount < 20) {
      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.flashCount / 2);
      if (this.flashCount % 2 == 0) {
        // The name is drawn in red (0xFF0000) with a white outline. 16 | 1 is Graphics.TOP |
        // Graphics.HCENTER, and the name sits 7 px above the attack point.
        this.drawOutlinedText(graphics, GameData.magicSkillNames[GameData.triggeredPassiveSkill], this.memberPositions[actor][0] + this.commandRingOffsets[0][0], this.memberPositions[actor][1] + this.commandRingOffsets[0][1] - 7, 16711680, 16777215, 16 | 1);
      }

      ++this.flashCount;
    } else {
      // All cases below share one protocol. animating true marks the first frame and is cleared by
      // the case's setup block, and finished is set once the effect is done. While
      // drawCharAnimation returns true the body is skipped, and the actor is still drawn idle on
      // side 1. effectX and effectY serve as per-effect scratch x/y slots whose meaning changes
      // from case to case.
      switch(effect) {
        case 0:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                // The target cell position minus the actor's offset gives a position relative to
                // the actor slot passed to the draw call. Adding +30/+37 lands near the middle of
                // the 53x45 cell.
                if (this.drawAnimationStep(graphics, 6, 0, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, 13, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 0, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 1:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                this.drawFrameSprites(graphics, 8, 1, 82, -8, 0, this.effectAnimStep);
                // effectAnimStep modulo the strip length is the frame within the current cycle. Hit
                // sprites join from frame 12 of each cycle on side 0 and from frame 11 on side 1.
                if (this.effectAnimStep % this.state.partLayouts[8][0].length > 11) {
                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 37, 0, this.effectAnimStep);
                    }
                  }
                }
              } else if (side == 1) {
                if (this.effectAnimStep % this.state.partLayouts[8][0].length >= 11) {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, 13, k, -10, 0, 0, this.effectAnimStep);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.drawFrameSprites(graphics, 8, 1, -10, -10, 0, this.effectAnimStep);
                }
              }

              ++this.effectAnimStep;
            }

            // The effect lasts three full cycles of sprite 8 strip 0, for example 48 steps for a
            // 16-frame strip. effectAnimStep rises by exactly 1 per frame, so the equality is reached
            // only if effectAnimStep starts below it.
            if (this.effectAnimStep == this.state.partLayouts[8][0].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 2:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, 13, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 1, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 3:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                this.drawFrameSprites(graphics, 8, 1, 45, -35, 0, this.effectAnimStep);
                this.drawFrameSprites(graphics, 8, 1, 70, 25, 0, this.effectAnimStep);
                this.drawFrameSprites(graphics, 8, 1, 100, -10, 0, this.effectAnimStep);
                if (this.effectAnimStep % this.state.partLayouts[8][0].length > 9) {
                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 37, 0, this.effectAnimStep);
                    }
                  }
                }
              } else if (side == 1) {
                if (this.effectAnimStep % this.state.partLayouts[8][0].length >= 9) {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, 13, k, -10, 0, 2, this.effectAnimStep);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.drawFrameSprites(graphics, 8, 1, -30, -30, 0, this.effectAnimStep);
                  this.drawFrameSprites(graphics, 8, 1, 0, 0, 0, this.effectAnimStep);
                  this.drawFrameSprites(graphics, 8, 1, -40, 30, 0, this.effectAnimStep);
                }
              }

              ++this.effectAnimStep;
            }

            // This is the same three-cycle end as effect 1.
            if (this.effectAnimStep == this.state.partLayouts[8][0].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 4:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 0, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, 13, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 0, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 5:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, 13, 1, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 1, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 6:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 2, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, 13, 2, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 2, 0, 0, 1, 13, 2, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 7:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                for(k = 1; k < 30; ++k) {
                  // On the side 0 spawn, nextInt() % screenWidth lies in -175..175. x therefore
                  // lands in -215..-40 and y in -297..-90 on a 176x208 screen, above and left of
                  // view.
                  this.effectX[k] = -Math.abs(this.random.nextInt() % screenWidth) - 40;
                  this.effectY[k] = -Math.abs(this.random.nextInt() % screenHeight) - 90;
                }

                // Particle 0 is the lead. Its fixed start of (-70, -120) decides when the impact
                // window opens.
                this.effectX[0] = -70;
                this.effectY[0] = -120;
                this.animating = false;
              } else {
                for(k = 0; k < 30; ++k) {
                  // Each particle drifts 1..6 px right and 1..8 px down per frame.
                  this.effectX[k] += Math.abs(this.random.nextInt() % 6) + 1;
                  this.effectY[k] += Math.abs(this.random.nextInt() % 8) + 1;
                  this.drawFrameSprites(graphics, 6, actor, this.effectX[k], this.effectY[k], 4, this.frameCounter);
                }

                // Impact plays while the lead's x is strictly between screenWidth - 50 and
                // screenWidth + 55. effectAnimStep counts impact frames and is not reset in this case,
                // so it must be 0 on entry; ten impact frames finish the effect.
                if (this.effectX[0] > screenWidth - 50 && this.effectX[0] < screenWidth + 55) {
                  ++this.effectAnimStep;

                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 6, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 37, 3, this.effectAnimStep);
                    }
                  }

                  if (this.effectAnimStep > 9) {
                    this.finished = true;
                  }
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }

                for(k = 1; k < 30; ++k) {
                  // On the side 1 spawn, x falls in 80..255 and the particles drift left. The lead
                  // starts at screenWidth + 70 with y at screenHeight - 120.
                  this.effectX[k] = Math.abs(this.random.nextInt() % screenWidth) + 80;
                  this.effectY[k] = -Math.abs(this.random.nextInt() % screenHeight) - 90;
                }

                this.effectX[0] = screenWidth + 70;
                this.effectY[0] = screenHeight - 120;
                this.animating = false;
              } else {
                // The party impact window is open while the lead's x is strictly between -30 and
                // screenWidth - 50.
                if (this.effectX[0] < screenWidth - 50 && this.effectX[0] > -30) {
                  ++this.effectAnimStep;

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 6, k, -10, 0, 3, this.effectAnimStep);
                    }
                  }

                  if (this.effectAnimStep > 9) {
                    this.finished = true;
                  }
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < 30; ++k) {
                  this.effectX[k] -= Math.abs(this.random.nextInt() % 6) + 1;
                  this.effectY[k] += Math.abs(this.random.nextInt() % 8) + 1;
                  this.drawFrameSprites(graphics, 6, actor, this.effectX[k], this.effectY[k], 4, this.frameCounter);
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 8:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                // In the rise phase the projectile moves up 10 px per frame until it is above the
                // top edge (effectY[0] plus the actor's y is at most 0).
                if (this.effectY[0] + this.memberPositions[actor][1] > 0) {
                  this.effectY[0] -= 10;
                  this.drawFrameSprites(graphics, 5, actor, -15, this.effectY[0] - 20, 3, 0);
                } else if (this.effectX[1] >= this.enemySlotPositions[target][0] - this.memberPositions[actor][0] && this.effectY[1] >= this.enemySlotPositions[target][1] + 20) {
                  this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 3, this.effectAnimStep);
                  ++this.effectAnimStep;
                } else {
                  if (this.effectX[1] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0]) {
                    this.effectX[1] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0]) / 8 + 1;
                  }

                  if (this.effectY[1] < this.enemySlotPositions[target][1] + 20) {
                    this.effectY[1] += (this.enemySlotPositions[target][1] + 20) / 8;
                  }

                  this.drawFrameSprites(graphics, 5, actor, this.effectX[1], this.effectY[0] + this.effectY[1], 0, this.frameCounter);
                }
              }
            } else if (side == 1 && this.animating) {
              if (this.enemySlotPositions[target][1] + this.effectY[0] + 30 > 0) {
                this.effectY[0] -= 10;
                this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0], 3, 0);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              } else if (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30 + this.effectX[1] <= 0 && this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0] + this.effectY[1] >= 0) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);
                this.drawFrameSprites(graphics, 5, actor, -10, 0, 3, this.effectAnimStep / 2);
                ++this.effectAnimStep;
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                this.effectX[1] -= (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30) / 8;
                this.effectY[1] += Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0]) / 8;
                this.drawCharacterParts(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30 + this.effectX[1], this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0] + this.effectY[1], 0, this.frameCounter);
              }
            }

            // The effect ends after twice the length of sprite 5 strip 3, because side 1 shows
            // effectAnimStep / 2.
            if (this.effectAnimStep / 2 >= this.state.partLayouts[5][3].length) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 9:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                int step;
                // Two columns grow, one downward up to 8 segments and one upward up to 13, adding
                // a segment every 5 frames. nextInt() % 10 jitters x by -9..9 on every frame.
                for(step = 0; step < this.effectAnimStep && step < 8; ++step) {
                  this.effectX[0] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, 75 + this.effectX[0], step * 8, 3, this.frameCounter + step);
                }

                for(step = 0; step < this.effectAnimStep && step < 13; ++step) {
                  this.effectX[1] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, 75 + this.effectX[1], -(step * 8), 3, this.frameCounter + step);
                }

                if (this.frameCounter % 5 == 0) {
                  ++this.effectAnimStep;
                }

                // Hits show while effectAnimStep is 6..11. Side 0 finishes only on exactly 12, which is
                // always reached because the counter rises by at most 1 per frame.
                if (this.effectAnimStep < 12 && this.effectAnimStep > 5) {
                  for(int idx = 0; idx < targets.length; ++idx) {
                    if (targets[idx] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[targets[idx]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[idx]][1] - this.memberPositions[actor][1] + 37, 3, this.frameCounter);
                    }
                  }
                } else if (this.effectAnimStep == 12) {
                  this.animating = false;
                  this.finished = true;
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                if (this.frameCounter % 5 == 0) {
                  ++this.effectAnimStep;
                }

                if (this.effectAnimStep < 12 && this.effectAnimStep > 5) {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 5, k, -10, 0, 3, this.frameCounter);
                    }
                  }
                } else if (this.effectAnimStep >= 12) {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }

                  this.animating = false;
                  this.finished = true;
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < this.effectAnimStep && k < 8; ++k) {
                  this.effectX[0] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, -20 + this.effectX[0], k * 8, 3, this.frameCounter + k);
                }

                for(k = 0; k < this.effectAnimStep && k < 13; ++k) {
                  this.effectX[1] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, -20 + this.effectX[1], -(k * 8), 3, this.frameCounter + k);
                }
              } else {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 10:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                if (this.effectY[0] + this.memberPositions[actor][1] > 0) {
                  this.effectY[0] -= 10;
                  this.drawFrameSprites(graphics, 5, actor, -15, this.effectY[0] - 20, 3, 0);
                } else if (this.effectX[1] >= this.enemySlotPositions[target][0] - this.memberPositions[actor][0] && this.effectY[1] >= this.enemySlotPositions[target][1] + 20) {
                  this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 3, this.effectAnimStep);
                  ++this.effectAnimStep;
                } else {
                  if (this.effectX[1] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0]) {
                    this.effectX[1] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0]) / 8 + 1;
                  }

                  if (this.effectY[1] < this.enemySlotPositions[target][1] + 20) {
                    this.effectY[1] += (this.enemySlotPositions[target][1] + 20) / 8;
                  }

                  this.drawFrameSprites(graphics, 5, actor, this.effectX[1], this.effectY[0] + this.effectY[1], 2, this.frameCounter);
                }
              }
            } else if (side == 1 && this.animating) {
              if (this.enemySlotPositions[target][1] + this.effectY[0] + 30 > 0) {
                this.effectY[0] -= 10;
                this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0], 3, 0);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              } else if (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30 + this.effectX[1] <= 0 && this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0] + this.effectY[1] >= 0) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);
                this.drawFrameSprites(graphics, 5, actor, -10, 0, 3, this.effectAnimStep);
                ++this.effectAnimStep;
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                this.effectX[1] -= (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30) / 8;
                this.effectY[1] += Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0]) / 8;
                this.drawCharacterParts(graphics, 5, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30 + this.effectX[1], this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 + this.effectY[0] + this.effectY[1], 2, this.frameCounter);
              }
            }

            // Unlike effect 8, this ends at exactly three strip lengths, and side 1 shows
            // effectAnimStep unhalved.
            if (this.effectAnimStep == this.state.partLayouts[5][3].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 11:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                for(k = 1; k < 30; ++k) {
                  this.effectX[k] = -Math.abs(this.random.nextInt() % screenWidth) - 50;
                  this.effectY[k] = -Math.abs(this.random.nextInt() % screenHeight) - 150;
                }

                this.effectX[0] = -80;
                this.effectY[0] = -150;
                this.animating = false;
              } else {
                for(k = 0; k < 30; ++k) {
                  // These particles move a fixed 10 px right and 12 px down per frame with no
                  // jitter; the impact window and the 10-frame finish work as in effect 7.
                  this.effectX[k] += 10;
                  this.effectY[k] += 12;
                  this.drawFrameSprites(graphics, 5, actor, this.effectX[k], this.effectY[k], 0, this.frameCounter);
                }

                if (this.effectX[0] > screenWidth - 20 && this.effectX[0] < screenWidth + 80) {
                  ++this.effectAnimStep;

                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 37, 3, this.effectAnimStep);
                    }
                  }

                  if (this.effectAnimStep >= 10) {
                    this.finished = true;
                  }
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }

                for(k = 1; k < 30; ++k) {
                  // On side 1, x spawns in screenWidth..2*screenWidth - 1 and drifts left 10 px
                  // per frame.
                  this.effectX[k] = Math.abs(this.random.nextInt() % screenWidth) + screenWidth;
                  this.effectY[k] = -Math.abs(this.random.nextInt() % screenHeight) - 150;
                }

                this.effectX[0] = screenWidth + 80;
                this.effectY[0] = -150;
                this.animating = false;
              } else {
                if (this.effectX[0] < screenWidth / 2 && this.effectX[0] > -100) {
                  ++this.effectAnimStep;

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 5, k, -10, 0, 3, this.effectAnimStep);
                    }
                  }

                  if (this.effectAnimStep >= 10) {
                    this.finished = true;
                  }
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < 30; ++k) {
                  this.effectX[k] -= 10;
                  this.effectY[k] += 12;
                  this.drawCharacterParts(graphics, 5, actor, this.effectX[k], this.effectY[k], 0, this.frameCounter);
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 12:
          // effectX[0] and effectY[0] are the projectile's x and y, and effectX[1] is its
          // vertical speed. The speed starts at 3 down and flips to 3 up once the projectile is
          // below the target line. effectX[2] is the actor's pose on side 1.
          if (this.animating) {
            if (side == 0) {
              this.effectX[0] = -this.memberPositions[actor][0];
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1];
            } else if (side == 1) {
              this.effectX[0] = screenWidth - this.memberPositions[actor][0];
              this.effectY[0] = -40;
              this.effectX[2] = 0;
            }

            this.effectTimer = 0;
            this.animating = false;
            this.effectX[1] = 3;
          }

          // The actor is drawn before the state update, so a hit pose chosen this frame shows on
          // the next frame.
          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.effectX[2], this.effectTimer / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.effectX[0] += 10;
              this.effectY[0] += this.effectX[1];
              if (this.effectY[0] > this.enemySlotPositions[target][1] + 30 - this.memberPositions[actor][1]) {
                this.effectX[1] = -3;
              }

              this.drawFrameSprites(graphics, 7, actor, this.effectX[0], this.effectY[0], 2, this.frameCounter);
              // Moving at 10 px per frame, side 0 finishes once the projectile passes getWidth().
              if (this.effectX[0] > this.getWidth()) {
                this.finished = true;
              } else if (this.effectX[0] > this.memberPositions[actor][0] - this.memberPositions[target][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              this.effectX[0] -= 10;
              this.effectY[0] += this.effectX[1];
              if (this.effectY[0] > -10) {
                this.effectX[1] = -3;
              }

              this.drawCharacterParts(graphics, 7, actor, this.effectX[0], this.effectY[0], 2, this.frameCounter);
              // Side 1 finishes 20 px past the actor's left side. Pose 5 is held while the
              // projectile is within 60 px to the left of the actor's anchor.
              if (this.effectX[0] < -this.memberPositions[actor][0] - 20) {
                this.finished = true;
              } else if (this.effectX[0] < 0 && this.effectX[0] >= -60) {
                this.effectX[2] = 5;
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
              } else {
                this.effectX[2] = 0;
              }
            }
          }
          break;
        case 13:
          // Three projectiles share state: effectX[0..2] hold x and effectY[0..2] hold y.
          // effectX[3] is the vertical speed, 3 and then -12 once past the target line, and
          // effectX[4] is the side 1 pose.
          if (this.animating) {
            if (side == 1) {
              for(k = 0; k < 3; ++k) {
                this.effectX[k] = screenWidth - this.memberPositions[actor][0];
                this.effectY[k] = -30;
              }

              this.effectX[4] = 0;
            } else if (side == 0) {
              for(k = 0; k < 3; ++k) {
                this.effectX[k] = -this.memberPositions[actor][0];
                this.effectY[k] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1];
              }
            }

            this.effectTimer = 0;
            this.effectX[3] = 3;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.effectX[4], this.effectTimer / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              for(k = 0; k < 3; ++k) {
                // nextInt() % 4 is -3..3, so each projectile moves 7..13 px per frame horizontally
                // and jitters vertically.
                this.effectX[k] += 10 + this.random.nextInt() % 4;
                this.effectY[k] += this.effectX[3] + this.random.nextInt() % 4;
              }

              if (this.effectY[0] > this.enemySlotPositions[target][1] + 35 - this.memberPositions[actor][1]) {
                this.effectX[3] = -12;
              }

              this.drawFrameSprites(graphics, 7, actor, this.effectX[0] + 24, this.effectY[0] - 10, 2, this.frameCounter);
              this.drawFrameSprites(graphics, 7, actor, this.effectX[1], this.effectY[1], 2, this.frameCounter + 1);
              this.drawFrameSprites(graphics, 7, actor, this.effectX[2], this.effectY[2] - 20, 2, this.frameCounter);
              // Side 0 finishes when the trailing projectile, effectX[2], leaves the screen. Hits
              // start once the middle projectile passes the target.
              if (this.effectX[2] > this.getWidth()) {
                this.finished = true;
              } else if (this.effectX[1] > this.enemySlotPositions[target][0] - this.memberPositions[actor][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              for(k = 0; k < 3; ++k) {
                this.effectX[k] -= 10 + this.random.nextInt() % 4;
                this.effectY[k] += this.effectX[3] + this.random.nextInt() % 4;
              }

              if (this.effectY[0] > 5) {
                this.effectX[3] = -12;
              }

              this.drawCharacterParts(graphics, 7, actor, this.effectX[0] + 24, this.effectY[0] - 10, 2, this.frameCounter);
              this.drawCharacterParts(graphics, 7, actor, this.effectX[1], this.effectY[1], 2, this.frameCounter + 1);
              this.drawCharacterParts(graphics, 7, actor, this.effectX[2], this.effectY[2] - 20, 2, this.frameCounter);
              // Side 1 finishes when the middle projectile is 30 px past the actor. Pose 5 is held
              // while it is within 60 px.
              if (this.effectX[1] < -this.memberPositions[actor][0] - 30) {
                this.finished = true;
              } else if (this.effectX[1] < 0 && this.effectX[1] >= -60) {
                this.effectX[4] = 5;
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
              } else {
                this.effectX[4] = 0;
              }
            }
          }
          break;
        case 14:
          if (this.animating) {
            if (side == 0) {
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30;
              this.effectX[0] = -this.memberPositions[actor][0];
            } else if (side == 1) {
              this.effectY[0] = 0;
              this.effectX[0] = screenWidth - this.memberPositions[actor][0];
              this.effectX[1] = 0;
            }

            this.effectTimer = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.effectX[1], this.effectTimer / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.effectX[0] += 15;
              // A train shorter than 7 sprites is forced to 6 sprites by setting effectAnimStep to 42,
              // because (42 - 24) / 3 = 6.
              if ((this.effectAnimStep - 24) / 3 < 7) {
                this.effectAnimStep = 42;
              }

              for(k = 0; k < (this.effectAnimStep - 24) / 3; ++k) {
                this.drawFrameSprites(graphics, 7, actor, this.effectX[0] - k * 40, this.effectY[0], 0, this.frameCounter + k);
              }

              // The train moves 15 px per frame, and side 0 finishes once its head is past 2 *
              // screenWidth (352 px on a 176 px screen), so that trailing sprites have also left
              // the screen.
              if (this.effectX[0] > screenWidth * 2) {
                this.finished = true;
              } else if (this.effectX[0] > this.memberPositions[target][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              this.effectX[0] -= 15;
              // Any train shorter than 7 sprites snaps effectAnimStep to 42, which gives exactly (42 -
              // 24) / 3 = 6 sprites spaced 40 px apart. Larger values keep their longer train; for
              // example, 51 gives 9.
              if ((this.effectAnimStep - 24) / 3 < 7) {
                this.effectAnimStep = 42;
              }

              for(k = 0; k < (this.effectAnimStep - 24) / 3; ++k) {
                this.drawCharacterParts(graphics, 7, actor, this.effectX[0] + k * 40, this.effectY[0], 0, this.frameCounter + k);
              }

              // Side 1 pose 5 and the hit sprite are held while the head is within 80 px to the
              // left of the actor's anchor.
              if (this.effectX[0] < -this.memberPositions[actor][0] - 30) {
                this.finished = true;
              } else if (this.effectX[0] < 0 && this.effectX[0] >= -80) {
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
                this.effectX[1] = 5;
              } else {
                this.effectX[1] = 0;
              }
            }
          }
          break;
        case 15:
          if (this.animating) {
            if (side == 0) {
              this.effectY[0] = -this.memberPositions[actor][1] + 60;
              this.effectX[0] = -this.memberPositions[actor][0];
            } else if (side == 1) {
              this.effectY[0] = -this.memberPositions[actor][1] + 60;
              this.effectX[0] = screenWidth - this.memberPositions[actor][0];
              this.effectX[1] = 0;
            }

            this.effectTimer = 0;
            this.animating = false;
          }

          if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, this.effectX[1], this.effectTimer / 2);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.effectX[0] += 10;
              // As in effect 14, effectAnimStep is forced to at least 42, so each of the three rows has
              // at least 6 sprites.
              if ((this.effectAnimStep - 24) / 3 < 7) {
                this.effectAnimStep = 42;
              }

              for(k = 0; k < (this.effectAnimStep - 24) / 3; ++k) {
                this.drawFrameSprites(graphics, 7, actor, this.effectX[0] - k * 40, this.effectY[0], 0, this.frameCounter + k);
                this.drawFrameSprites(graphics, 7, actor, this.effectX[0] - 60 - k * 40, this.effectY[0] + 40, 0, this.frameCounter + k + 1);
                this.drawFrameSprites(graphics, 7, actor, this.effectX[0] - 120 - k * 40, this.effectY[0] + 80, 0, this.frameCounter + k + 2);
              }

              // The effect finishes only when the rearmost row, 120 px behind the head, has passed
              // the right edge.
              if (this.effectX[0] - 120 > screenWidth) {
                this.finished = true;
              } else {
                for(k = 0; k < targets.length; ++k) {
                  if (targets[k] >= 0 && this.effectX[0] > this.enemySlotPositions[targets[k]][0]) {
                    this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 20, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
                  }
                }
              }
            } else if (side == 1) {
              this.effectX[0] -= 10;
              // This is the same minimum of 6 sprites per row as on side 0.
              if ((this.effectAnimStep - 24) / 3 < 7) {
                this.effectAnimStep = 42;
              }

              for(k = 0; k < (this.effectAnimStep - 24) / 3; ++k) {
                this.drawCharacterParts(graphics, 7, actor, this.effectX[0] + k * 40, this.effectY[0], 0, this.frameCounter + k);
                this.drawCharacterParts(graphics, 7, actor, this.effectX[0] + 60 + k * 40, this.effectY[0] + 40, 0, this.frameCounter + k + 1);
                this.drawCharacterParts(graphics, 7, actor, this.effectX[0] + 120 + k * 40, this.effectY[0] + 80, 0, this.frameCounter + k + 2);
              }

              // Side 1 waits 140 px past the actor so that all three rows have cleared.
              if (this.effectX[0] < -this.memberPositions[actor][0] - 140) {
                this.finished = true;
              } else if (this.effectX[0] < 0 && this.effectX[0] >= -120) {
                this.effectX[1] = 5;

                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawCharacterParts(graphics, 13, k, -10, 0, 1, this.frameCounter);
                  }
                }
              } else {
                this.effectX[1] = 0;
              }
            }
          }
          break;
        case 16:
          if (this.animating) {
            this.effectY[0] = -40;
            this.effectX[0] = -15;
            this.effectTimer = 0;
            this.animating = false;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // effectTimer acts as a phase timer here. Below 36 the sprite drops in, 36..60 shows
            // sparkles, and 61 and up applies the heal and finishes.
            if (this.effectTimer < 36) {
              // The sprite drops in 4 px per frame from -40 until it is above -5, reaching -4
              // after 9 frames. On frameCounter 0 the still frame is skipped and the animated one
              // is drawn.
              if (this.effectY[0] < -5 && this.frameCounter != 0) {
                this.effectY[0] += 4;
                this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 0, 0);
              } else {
                this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 0, this.frameCounter);
              }
            } else if (this.effectTimer < 61) {
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0] - 25 + 15, this.effectY[0] - 20, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0] - 10 + 15, this.effectY[0] - 10, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0] + 15, this.effectY[0] - 15, 1, this.frameCounter);
              // effectTimer % 9 splits each 9 frames into 4 of the sprite, 3 of a 20 px red ring
              // and 2 of a 25 px red ring.
              if (this.effectTimer % 9 < 4) {
                this.drawFrameSprites(graphics, 10, actor, this.effectX[0] - 15 + 15, this.effectY[0], 1, this.frameCounter);
              } else if (this.effectTimer % 9 < 7) {
                graphics.setColor(16711680);
                graphics.drawArc(this.memberPositions[actor][0] - 20, this.memberPositions[actor][1] - 20, 20, 20, 0, 360);
                graphics.setColor(0);
              } else {
                graphics.setColor(16711680);
                graphics.drawArc(this.memberPositions[actor][0] - 25, this.memberPositions[actor][1] - 25, 25, 25, 0, 360);
                graphics.setColor(0);
              }
            } else {
              // This heals by half of the current value, capped at the max. At 40 of 100 the gap
              // of 60 exceeds 20, giving 60. At 80 of 100 the gap of 20 is not above 40, giving
              // 100. A current value of 0 gains 0 / 2 = 0 and stays 0 whenever the max is above 0.
              if (GameState.maxStats[GameState.partyOrder[actor]][1] - GameState.stats[GameState.partyOrder[actor]][1] > GameState.stats[GameState.partyOrder[actor]][1] / 2) {
                GameState.stats[GameState.partyOrder[actor]][1] += GameState.stats[GameState.partyOrder[actor]][1] / 2;
              } else {
                GameState.stats[GameState.partyOrder[actor]][1] = GameState.maxStats[GameState.partyOrder[actor]][1];
              }

              this.finished = true;
            }
          }
          break;
        case 17:
          if (this.animating) {
            this.effectTimer = 0;
            this.effectY[3] = -40;
            this.effectX[3] = -15;
            this.animating = false;
          }

          // Other members play frame effectTimer of their own state. Members in state 6 hold frame
          // 2 and are left out of the heal.
          for(k = 0; k < partySize; ++k) {
            if (k != actor) {
              if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], this.effectTimer);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.effectTimer < 36) {
              if (this.effectY[3] < -5 && this.frameCounter != 0) {
                this.effectY[3] += 4;

                for(k = 0; k < partySize; ++k) {
                  this.drawFrameSprites(graphics, 10, k, -10, this.effectY[3], 1, 0);
                }
              } else {
                for(k = 0; k < partySize; ++k) {
                  this.drawFrameSprites(graphics, 10, k, -10, 0, 1, this.frameCounter);
                }
              }
            } else if (this.effectTimer < 61) {
              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -k * 7 - 10, -k * 5, 0, this.frameCounter + k);
                if (this.effectTimer % 9 < 4) {
                  this.drawFrameSprites(graphics, 10, k, -k * 7, -k * 5 + 10, 1, this.frameCounter);
                } else if (this.effectTimer % 9 < 7) {
                  graphics.setColor(16711680);
                  graphics.drawArc(this.memberPositions[k][0] - 20, this.memberPositions[k][1] - 20, 20, 20, 0, 360);
                  graphics.setColor(0);
                } else {
                  graphics.setColor(16711680);
                  graphics.drawArc(this.memberPositions[k][0] - 25, this.memberPositions[k][1] - 25, 25, 25, 0, 360);
                  graphics.setColor(0);
                }
              }
            } else {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  // This is the same half-of-current heal capped at max, applied to each member
                  // not in state 6.
                  if (GameState.maxStats[GameState.partyOrder[k]][1] - GameState.stats[GameState.partyOrder[k]][1] > GameState.stats[GameState.partyOrder[k]][1] / 2) {
                    GameState.stats[GameState.partyOrder[k]][1] += GameState.stats[GameState.partyOrder[k]][1] / 2;
                  } else {
                    GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                  }
                }
              }

              this.finished = true;
            }
          }
          break;
        case 18:
          if (this.animating) {
            this.effectY[0] = -40;
            this.effectX[0] = -15;
            this.effectTimer = 0;
            this.animating = false;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // After effectTimer 46, every member not in state 6 is restored to full stat 1.
            if (this.effectTimer > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.effectY[0] < -5 && this.frameCounter != 0) {
              this.effectY[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 0, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 0, this.frameCounter);
            }
          }
          break;
        case 19:
          if (this.animating) {
            this.effectY[0] = -40;
            this.effectX[0] = -15;
            this.animating = false;
            this.effectTimer = 0;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.effectTimer > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.effectY[0] < -5 && this.frameCounter != 0) {
              this.effectY[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 1, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 1, this.frameCounter);
            }
          }
          break;
        case 20:
          if (this.animating) {
            this.effectY[0] = -40;
            this.effectX[0] = -15;
            this.animating = false;
            this.effectTimer = 0;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // Once effectTimer is past 46, the actor's stat 1 is set to its max, provided at least
            // one member is not in state 6.
            if (this.effectTimer > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[actor]][1] = GameState.maxStats[GameState.partyOrder[actor]][1];
                  this.finished = true;
                }
              }
            } else if (this.effectY[0] < -5 && this.frameCounter != 0) {
              this.effectY[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 1, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.effectX[0], this.effectY[0], 1, this.frameCounter);
            }
          }
          break;
        case 21:
          if (this.animating) {
            this.effectY[0] = -40;
            this.effectX[0] = -15;
            this.animating = false;
            this.effectTimer = 0;
          }

          for(k = 0; k < partySize; ++k) {
            if (k != actor) {
              if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], this.effectTimer);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.effectTimer > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.effectY[0] < -5 && this.frameCounter != 0) {
              this.effectY[0] += 4;

              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -10, this.effectY[0], 1, 0);
              }
            } else {
              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -10, 0, 1, this.frameCounter);
              }
            }
          }
          break;
        case 22:
          if (this.animating) {
            this.animating = false;
            this.effectTimer = 0;
          }

          // k ends up as the last party slot in state 6 (slot 2 if there is none)
          k = 2;

          for(j = 0; j < partySize; ++j) {
            if (GameState.stats[GameState.partyOrder[j]][8] == 6) {
              k = j;
              this.drawFrameSprites(graphics, GameState.partyOrder[j], j, 0, 0, GameState.stats[GameState.partyOrder[j]][8], 2);
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 6, 2);
          if (!this.drawCharAnimation(graphics, side)) {
            // Once effectTimer - 24 > 13 (effectTimer 38), slot k is revived: state 8 is cleared and
            // stat 1 is set to its max. GameState.anyDown is then recomputed as whether any member is
            // still in state 6.
            if (this.effectTimer - 24 > 13) {
              GameState.stats[GameState.partyOrder[k]][8] = 0;
              GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
              GameState.anyDown = false;

              for(j = 0; j < partySize; ++j) {
                if (GameState.stats[GameState.partyOrder[j]][8] == 6) {
                  GameState.anyDown = true;
                }
              }

              this.finished = true;
            } else {
              // The white beams appear as an outer pair from step 4 and an inner pair from step 7,
              // with a full block on steps 10 and 11 only.
              if (this.effectTimer - 24 > 3) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(this.memberPositions[k][0] - 30, 0, 3, this.memberPositions[k][1] + 6);
                graphics.fillRect(this.memberPositions[k][0] - 3, 0, 3, this.memberPositions[k][1] + 6);
              }

              if (this.effectTimer - 24 > 6) {
                graphics.fillRect(this.memberPositions[k][0] - 20, 0, 3, this.memberPositions[k][1] + 10);
                graphics.fillRect(this.memberPositions[k][0] - 11, 0, 3, this.memberPositions[k][1] + 10);
              }

              if (this.effectTimer - 24 > 9 && this.effectTimer - 24 < 12) {
                graphics.fillRect(this.memberPositions[k][0] - 30, 5, 27, this.memberPositions[k][1]);
              }
            }
          }
          break;
        case 23:
          if (this.animating) {
            if (side == 0) {
              this.effectX[0] = -10;
              this.effectY[0] = -45;
            } else if (side == 1) {
              this.effectX[0] = this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30;
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1];
              this.effectX[2] = 0;
            }

            this.effectX[1] = 0;
            this.effectY[1] = 0;
            this.effectTimer = 0;
            this.effectAnimStep = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.effectX[2], this.effectTimer / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.effectX[1] > this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 55) {
                this.finished = true;
              } else {
                // For the first 10 steps of effectTimer - 24, frames 0 and 1 alternate. After step
                // 12 the projectile travels a fixed eighth of the start-to-target distance each
                // frame, so it arrives in about 8 frames.
                if (this.effectTimer - 24 < 10) {
                  this.effectAnimStep = this.frameCounter % 2;
                } else if (this.effectTimer - 24 < 12) {
                  // frameCounter % 1 is always 0, so this step always shows frame 2 and the next
                  // branch always shows frame 3. Only the first ten steps of effectTimer - 24
                  // alternate between frames 0 and 1.
                  this.effectAnimStep = this.frameCounter % 1 + 2;
                } else {
                  this.effectAnimStep = this.frameCounter % 1 + 3;
                  this.effectX[1] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - this.effectX[0]) / 8;
                  this.effectY[1] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] - this.effectY[0] + 20) / 8;
                }

                // The projectile shows until it is 22 px short of the target, and the hit sprite
                // then shows until 55 px past it, when the effect finishes.
                if (this.effectX[1] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 22) {
                  this.drawFrameSprites(graphics, 9, actor, this.effectX[0] + this.effectX[1], this.effectY[0] + this.effectY[1], 0, this.effectAnimStep);
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 25, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35, 0, this.frameCounter);
                }
              }
            } else if (side == 1) {
              if (this.effectX[1] < -this.effectX[0] - 80) {
                this.finished = true;
              } else {
                if (this.effectTimer - 24 < 10) {
                  this.effectAnimStep = this.frameCounter % 2;
                } else if (this.effectTimer - 24 < 12) {
                  this.effectAnimStep = this.frameCounter % 1 + 2;
                } else {
                  this.effectAnimStep = this.frameCounter % 1 + 3;
                  this.effectX[1] -= this.effectX[0] / 8;
                  this.effectY[1] -= this.effectY[0] / 8;
                }

                // Side 1 mirrors this toward the party: the hit sprite appears once the offset
                // passes -effectX[0], and pose 5 is held for the next 60 px.
                if (this.effectX[1] > -this.effectX[0]) {
                  this.drawCharacterParts(graphics, 9, actor, this.effectX[0] + this.effectX[1], this.effectY[0] + this.effectY[1], 0, this.effectAnimStep);
                } else {
                  this.drawCharacterParts(graphics, 13, actor, -10, 0, 0, this.frameCounter);
                  if (this.effectX[1] > -this.effectX[0] - 60) {
                    this.effectX[2] = 5;
                  } else {
                    this.effectX[2] = 0;
                  }
                }
              }
            }
          }
          break;
        case 24:
          // Four projectiles fly in a diamond. Index 4 is the lead that decides the hit and the
          // finish. Indices 1..3 trail with small per-frame skews of ±3 px in x and -1 or -3 px in
          // y. effectX[5] is the side 1 pose.
          if (this.animating) {
            if (side == 0) {
              this.effectX[0] = -10;
              this.effectY[0] = -45;
            } else if (side == 1) {
              this.effectX[0] = this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30;
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1];
              this.effectX[5] = 0;
            }

            this.effectX[4] = 0;
            this.effectY[4] = 0;

            for(k = 1; k < 4; ++k) {
              this.effectX[k] = 0;
              this.effectY[k] = 0;
            }

            this.effectTimer = 0;
            this.effectAnimStep = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.effectX[5], this.effectTimer / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.effectX[4] > this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 75) {
                this.finished = true;
              } else {
                if (this.effectTimer - 24 < 10) {
                  this.effectAnimStep = this.frameCounter % 2;
                } else if (this.effectTimer - 24 < 12) {
                  this.effectAnimStep = this.frameCounter % 1 + 2;
                } else {
                  this.effectAnimStep = this.frameCounter % 1 + 3;
                  this.effectX[4] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - this.effectX[0]) / 8;
                  this.effectY[4] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] - this.effectY[0] + 20) / 8;
                  this.effectX[1] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - this.effectX[0]) / 8 - 3;
                  this.effectX[2] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - this.effectX[0]) / 8 + 3;
                  this.effectX[3] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - this.effectX[0]) / 8;
                  this.effectY[1] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] - this.effectY[0] + 20) / 8 - 1;
                  this.effectY[2] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] - this.effectY[0] + 20) / 8 - 1;
                  this.effectY[3] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] - this.effectY[0] + 20) / 8 - 3;
                }

                if (this.effectX[4] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 22) {
                  this.drawFrameSprites(graphics, 9, actor, this.effectX[0] + this.effectX[4], this.effectY[0] + this.effectY[4], 0, this.effectAnimStep);
                  this.drawFrameSprites(graphics, 9, actor, this.effectX[0] + this.effectX[1] + 24, this.effectY[0] + this.effectY[1] + 12, 0, this.effectAnimStep);
                  this.drawFrameSprites(graphics, 9, actor, this.effectX[0] + this.effectX[2] - 24, this.effectY[0] + this.effectY[2] + 12, 0, this.effectAnimStep);
                  this.drawFrameSprites(graphics, 9, actor, this.effectX[0] + this.effectX[3], this.effectY[0] + this.effectY[3] + 24, 0, this.effectAnimStep);
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 25, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35, 2, this.frameCounter);
                }
              }
            } else if (side == 1) {
              if (this.effectX[4] < -this.effectX[0] - 120) {
                this.finished = true;
              } else {
                if (this.effectTimer - 24 < 10) {
                  this.effectAnimStep = this.frameCounter % 2;
                } else if (this.effectTimer - 24 < 12) {
                  this.effectAnimStep = this.frameCounter % 1 + 2;
                } else {
                  this.effectAnimStep = this.frameCounter % 1 + 3;
                  this.effectX[4] -= this.effectX[0] / 8;
                  this.effectY[4] -= (this.effectY[0] + 20) / 8;
                  this.effectX[1] -= this.effectX[0] / 8 + 3;
                  this.effectX[2] -= this.effectX[0] / 8 - 3;
                  this.effectX[3] -= this.effectX[0] / 8;
                  this.effectY[1] -= (this.effectY[0] + 20) / 8 + 1;
                  this.effectY[2] -= (this.effectY[0] + 20) / 8 + 1;
                  this.effectY[3] -= (this.effectY[0] + 20) / 8 + 3;
                }

                if (this.effectX[4] > -this.effectX[0] - 20) {
                  this.drawCharacterParts(graphics, 9, actor, this.effectX[0] + this.effectX[4], this.effectY[0] + this.effectY[4], 0, this.effectAnimStep);
                  this.drawCharacterParts(graphics, 9, actor, this.effectX[0] + this.effectX[1] + 24, this.effectY[0] + this.effectY[1] + 12, 0, this.effectAnimStep);
                  this.drawCharacterParts(graphics, 9, actor, this.effectX[0] + this.effectX[2] - 24, this.effectY[0] + this.effectY[2] + 12, 0, this.effectAnimStep);
                  this.drawCharacterParts(graphics, 9, actor, this.effectX[0] + this.effectX[3], this.effectY[0] + this.effectY[3] + 24, 0, this.effectAnimStep);
                } else {
                  if (this.effectX[4] > -this.effectX[0] - 80) {
                    this.effectX[5] = 5;
                  } else {
                    this.effectX[5] = 0;
                  }

                  this.drawCharacterParts(graphics, 13, actor, -10, 0, 2, this.frameCounter);
                }
              }
            }
          }
          break;
        case 25:
          // This case has no setup block. effectTimer, effectAnimStep, effectX[0], effectY[0] and
          // effectX[10] are used as found on entry. The first 10 calls play the charge-up on
          // sprite 4.
          ++this.effectTimer;
          if (this.effectTimer <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectTimer);
          } else {
            // effectX[10] is a one-way phase flag. At 0 the actor rises 15 px per frame, drawn as
            // three afterimages 15 px apart. It switches to 1, the drop, once the actor is more
            // than 30 px above the top edge.
            if (this.effectY[0] + this.memberPositions[target][1] < -30) {
              this.effectX[10] = 1;
            }

            if (this.effectX[10] == 0) {
              this.effectY[0] -= 15;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 30, 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 15, 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, 1);
            } else if (this.effectX[10] == 1) {
              // In the drop phase, x is pinned to the target column and y falls 15 px per frame
              // until it reaches the target row.
              if (!(this.effectY[0] >= this.enemySlotPositions[target][1] - this.memberPositions[actor][1])) {
                this.effectX[0] = this.enemySlotPositions[target][0] - this.memberPositions[actor][0];
                this.effectY[0] += 15;
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 30, 4, 3);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 15, 4, 3);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, 3);
              } else {
                // The impact lasts 13 steps, and sprite 11 advances every second step (frames
                // 0..6).
                ++this.effectAnimStep;
                if (this.effectAnimStep <= 13) {
                  this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37;
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, 3);
                  this.drawFrameSprites(graphics, 11, 1, this.effectX[0], this.effectY[0] + 15, 1, this.effectAnimStep / 2);
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.animating = false;
                  this.finished = true;
                }
              }
            }
          }
          break;
        case 26:
          ++this.effectTimer;
          if (this.effectTimer <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectTimer);
          } else {
            ++this.effectAnimStep;
            // The strike holds for two strip lengths of sprite 12 strip 0, counted by the doubled
            // effectAnimStep.
            if (this.effectAnimStep < this.state.partLayouts[12][0].length * 2) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 12, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 3, 4);
              this.drawFrameSprites(graphics, 12, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0], this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 0, this.effectAnimStep / 2);
              if (this.effectAnimStep >= 2) {
                // The post-increment inside the argument makes effectAnimStep advance twice per frame
                // from 2 on. The impact frame effectAnimStep / 2 therefore moves on once per frame.
                // With a 6-frame strip the values seen are 1, 2, 4, 6, 8 and 10, and the seventh
                // frame finishes.
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 33, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 1, this.effectAnimStep++ / 2);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 27:
          ++this.effectTimer;
          if (this.effectTimer <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectTimer);
          } else {
            int step;
            // The actor dashes 8 px per frame until effectX[0] reaches screenWidth -
            // enemySlotPositions[target][0] + 65. effectX[2] is parked at -50 so that the return later
            // slides in from 50 px left of home.
            if (this.effectX[0] < screenWidth - this.enemySlotPositions[target][0] + 65) {
              this.effectX[2] = -50;
              this.effectX[0] += 8;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - 30, this.effectY[0], 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - 15, this.effectY[0], 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, 1);
            } else {
              // These bursts are keyed to frameCounter itself, not to a per-effect counter.
              // (frameCounter - 30) / 2 stays below 19 up to frameCounter 67, so the impact branch
              // starts at 68, the same frame on which the two later bursts stop. The first burst
              // gains one sprite every 2 frames from frameCounter 32, up to 5 sprites.
              if ((this.frameCounter - 30) / 2 < 19) {
                for(step = 0; step < (this.frameCounter - 30) / 2 && step < 5; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.effectX[1] + step * 20 + 22, this.effectY[1] + step * 8 + 30, 3, this.frameCounter + step);
                }
              } else {
                if (this.effectAnimStep < 10) {
                  for(step = 0; step < targets.length; ++step) {
                    if (targets[step] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.enemySlotPositions[targets[step]][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[targets[step]][1] - this.memberPositions[actor][1] + 37, 3, this.effectAnimStep);
                    }
                  }
                }

                ++this.effectAnimStep;
                if (this.effectAnimStep < 10) {
                  // From the third impact step, effectX[2] climbs 10 px per frame from -50. The
                  // actor slides home over 5 frames and then stands on pose 3 frame 0.
                  if (this.effectAnimStep >= 3) {
                    this.effectX[2] += 10;
                    if (this.effectX[2] < 0) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[2], 0, 3, 1);
                    } else {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.animating = false;
                  this.finished = true;
                }
              }

              // The second burst starts at frameCounter 42, adds one sprite per 2 frames up to 4,
              // and last draws at frameCounter 67.
              if ((this.frameCounter - 40) / 2 < 14) {
                for(step = 0; step < (this.frameCounter - 40) / 2 && step < 4; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.effectX[1] - step * 20 + 115, this.effectY[1] - step * 28 + 25, 3, this.frameCounter + step);
                }
              }

              // The third burst starts at frameCounter 52, holds up to 5 sprites, and also last
              // draws at frameCounter 67.
              if ((this.frameCounter - 50) / 2 < 9) {
                for(step = 0; step < (this.frameCounter - 50) / 2 && step < 5; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.effectX[1] + 55, this.effectY[1] + step * 30 - 25, 3, this.frameCounter + step);
                }
              }
            }
          }
          break;
        case 28:
          ++this.effectTimer;
          if (this.effectTimer <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectTimer);
          } else {
            ++this.effectAnimStep;
            if (this.effectAnimStep < this.state.partLayouts[12][0].length * 4) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 12, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 3, 4);
              this.drawFrameSprites(graphics, 7, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 40, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37, 0, this.effectAnimStep / 2);
              if (this.effectAnimStep >= 2) {
                // This is the same double increment as effect 26, so the impact frame advances
                // once per call. The effect ends at four strip lengths instead of two.
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 25, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 6, this.effectAnimStep++ / 2);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 29:
          ++this.effectTimer;
          // effectX[1] flips between 0 and 1 every frame to alternate the two sets of speed lines.
          // Any other value stops the flip, and neither set is drawn.
          if (this.effectX[1] == 0) {
            this.effectX[1] = 1;
          } else if (this.effectX[1] == 1) {
            this.effectX[1] = 0;
          }

          if (this.effectTimer <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectTimer);
            // In this case target indexes both targets and enemySlotPositions, so it is used as a slot
            // index.
            graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1], 0);
          } else {
            ++this.effectAnimStep;
            // During the first five strike steps, all later state is reset on every frame. The
            // values set on step 5 are therefore the ones in force when step 6 begins.
            if (this.effectAnimStep < 6) {
              this.effectX[0] = this.enemySlotPositions[target][0] - this.memberPositions[actor][0];
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37;
              this.effectX[2] = -55;
              this.effectY[2] = 50;
              this.effectX[3] = 140;
              this.effectY[3] = 50;
              this.effectX[4] = this.effectX[5] = 70 + this.enemySlotPositions[target][0] - this.memberPositions[actor][0];
              this.effectY[4] = this.effectY[5] = 70 + this.enemySlotPositions[target][0] - this.memberPositions[actor][0];
              this.effectY[6] = -this.memberPositions[actor][1] - 30;
              graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1], 0);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, this.effectAnimStep);
              if (this.effectAnimStep >= 3) {
                this.drawFrameSprites(graphics, 13, actor, this.effectX[0] + 30, this.effectY[0], 0, this.effectAnimStep);
              }
            } else {
              // Speed lines are drawn only while the lifted icon is still below y = -20.
              if (this.enemySlotPositions[target][1] + this.effectY[1] > -20) {
                graphics.setColor(16777215);
                if (this.effectX[1] == 0) {
                  graphics.drawLine(this.enemySlotPositions[target][0] + 10, this.enemySlotPositions[target][1] - 40, this.enemySlotPositions[target][0] + 10, this.enemySlotPositions[target][1] + 40);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 20, 15, this.enemySlotPositions[target][0] + 20, this.enemySlotPositions[target][1] - 35);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 30, this.enemySlotPositions[target][1] - 40, this.enemySlotPositions[target][0] + 30, this.enemySlotPositions[target][1] + 20);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 40, 0, this.enemySlotPositions[target][0] + 40, this.enemySlotPositions[target][1] - 45);
                } else if (this.effectX[1] == 1) {
                  graphics.drawLine(this.enemySlotPositions[target][0] + 10, 5, this.enemySlotPositions[target][0] + 10, this.enemySlotPositions[target][1] - 35);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 20, this.enemySlotPositions[target][1] - 50, this.enemySlotPositions[target][0] + 20, this.enemySlotPositions[target][1] - 15);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 30, 10, this.enemySlotPositions[target][0] + 30, this.enemySlotPositions[target][1] - 20);
                  graphics.drawLine(this.enemySlotPositions[target][0] + 40, this.enemySlotPositions[target][1] - 60, this.enemySlotPositions[target][0] + 40, this.enemySlotPositions[target][1] + 25);
                }
              }

              // The icon rises 20 px per frame. Once it is more than 20 px above the top, the
              // actor follows it up at 18 px per frame.
              this.effectY[1] -= 20;
              graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1] + this.effectY[1], 0);
              if (this.enemySlotPositions[target][1] + this.effectY[1] < -20) {
                this.effectY[0] -= 18;
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 30, 3, 1);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0] + 15, 3, 1);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, 1);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, 0);
              }

              // When the actor has also left the screen, the frame is blanked to black, hiding
              // everything drawn before it this frame, and the closing sequence plays on the empty
              // stage.
              if (this.effectY[0] + this.enemySlotPositions[target][1] < -20) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // effectX[2] starts at -55 and effectX[3] at 140, and they close in at +10 and -5
                // per frame. Both limits are hit on the 14th frame (-55 + 140 = 85, 140 - 70 =
                // 70).
                if (this.effectX[2] < 85 && this.effectX[3] > 70) {
                  this.effectX[2] += 10;
                  this.effectY[2] -= 6;
                  this.effectX[3] -= 5;
                  this.effectY[3] -= 6;
                  this.drawFrameSprites(graphics, 10, 0, this.effectX[2], this.effectY[2], 0, this.frameCounter);
                  this.drawFrameSprites(graphics, 4, 0, this.effectX[3], this.effectY[3], 1, this.frameCounter);
                } else {
                  // After they meet, sprite 10 moves right 8 px per frame while rising until x
                  // reaches 95, then 4 px per frame while falling.
                  if (this.effectX[2] < 95) {
                    this.effectX[2] += 8;
                    this.effectY[2] -= 6;
                    this.drawFrameSprites(graphics, 10, 0, this.effectX[2], this.effectY[2], 0, this.frameCounter);
                  } else {
                    this.effectX[2] += 4;
                    this.effectY[2] += 6;
                    this.drawFrameSprites(graphics, 10, 0, this.effectX[2], this.effectY[2], 0, this.frameCounter);
                  }

                  // The line cross and sprite 13 are drawn until sprite 10 is 20 px past the right
                  // edge. After that, sprite 4 falls 20 px per frame.
                  if (this.effectX[2] + this.memberPositions[actor][0] > screenWidth + 20) {
                    this.effectY[3] += 20;
                    this.drawFrameSprites(graphics, 4, 0, this.effectX[3], this.effectY[3], 1, this.frameCounter);
                  } else {
                    this.effectX[4] -= 10;
                    this.effectY[4] += 10;
                    this.effectX[5] -= 10;
                    this.effectY[5] += 10;
                    graphics.setColor(16777215);
                    graphics.drawLine(this.effectX[4], 50, this.effectY[5], 50);
                    graphics.drawLine(120, -this.effectY[4], 120, this.effectY[5]);
                    this.drawFrameSprites(graphics, 13, 0, 70, -25, 0, this.frameCounter / 2);
                    this.drawFrameSprites(graphics, 13, 0, 70, -38, 5, this.frameCounter / 2);
                  }

                  // Once sprite 4 has dropped past the bottom, the actor falls back in 18 px per
                  // frame and the icon drops 15 px per frame from effectY[7] to its cell. The
                  // effect then holds for 8 more frames counted in effectX[6]. Neither effectY[7]
                  // nor effectX[6] is set by this case.
                  if (this.effectY[3] + this.enemySlotPositions[target][1] > screenHeight) {
                    if (this.effectY[6] < 0) {
                      this.effectY[6] += 18;
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, this.effectY[6], 3, 1);
                    } else {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                    }

                    if (this.effectY[7] < this.enemySlotPositions[target][1]) {
                      this.effectY[7] += 15;
                      graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.effectY[7], 0);
                    } else {
                      graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1], 0);
                      if (this.effectX[6] < 8) {
                        ++this.effectX[6];
                      } else {
                        this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                        this.animating = false;
                        this.finished = true;
                      }
                    }
                  }
                }
              }
            }
          }
          break;
        case 30:
          if (this.animating) {
            // frameCounter % 1 is always 0, so effectTimer starts at 0, and the pose frame set
            // while the first disc grows is always 2.
            this.effectTimer = this.frameCounter % 1;
            this.effectAnimStep = 0;
            this.effectX[0] = 10;
            this.effectY[0] = 10;
            this.effectX[2] = 0;
            this.effectX[1] = 0;
            this.effectY[1] = 0;
            this.animating = false;
          }

          ++this.effectAnimStep;
          if (this.effectAnimStep <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectAnimStep);
          } else {
            // The yellow (0xFFFF00) disc grows 10 px per frame from 10 to 50, which takes 4
            // frames. A second disc is then filled in black, the colour just set, growing 8 px per
            // frame from 10 to 80, which takes 9 frames.
            if (this.effectY[0] < 80) {
              graphics.setColor(16776960);
              graphics.fillArc(this.memberPositions[actor][0] - 10 - this.effectX[0] / 2, this.memberPositions[actor][1] - 15 - this.effectX[0] / 2, this.effectX[0], this.effectX[0], 0, 360);
              graphics.setColor(0);
              this.effectTimer = this.frameCounter % 1 + 2;
            }

            if (this.effectX[0] < 50) {
              this.effectX[0] += 10;
            } else if (this.effectY[0] < 80) {
              graphics.fillArc(this.memberPositions[actor][0] - 20 - this.effectX[0] / 3, this.memberPositions[actor][1] - 25 - this.effectY[0] / 3, this.effectY[0], this.effectY[0], 0, 360);
              this.effectY[0] += 8;
            } else {
              // effectX[2] = 1 switches the actor to pose 4 for the sweep. effectTimer steps 2..6
              // and then rests at 0, because 0 never advances.
              this.effectX[2] = 1;
              if (this.effectTimer < 6 && this.effectTimer != 0) {
                ++this.effectTimer;
              } else {
                this.effectTimer = 0;
              }

              this.drawFrameSprites(graphics, 11, actor, this.effectX[1], this.effectY[1], 0, this.frameCounter);
              this.drawFrameSprites(graphics, 11, actor, this.effectX[1], 0, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 11, actor, this.effectX[1], -this.effectY[1], 0, this.frameCounter);
              this.effectX[1] += 5;
              this.effectY[1] += 3;
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3 + this.effectX[2], this.effectTimer);
          // The sweep moves 5 px per frame from 0 and finishes at screenWidth - 20, which is 156
          // on a 176 px screen, after about 32 frames. Hit sprites show on every live target once
          // the sweep passes the chosen target's column.
          if (this.effectX[1] < screenWidth - 20) {
            for(k = 0; k < targets.length; ++k) {
              if (this.effectX[1] > this.enemySlotPositions[target][0] - this.memberPositions[actor][0] && targets[k] >= 0) {
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[targets[k]][0] - this.memberPositions[actor][0] + 20, this.enemySlotPositions[targets[k]][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
              }
            }
          } else {
            this.finished = true;
          }
          break;
        case 31:
          if (this.animating) {
            this.effectTimer = this.frameCounter % 1 + 1;
            this.effectAnimStep = 0;
            this.effectY[1] = 0;
            this.effectX[0] = 0;
            this.effectY[0] = 0;
            this.effectX[2] = 6;
            this.effectX[1] = 0;
            this.animating = false;
          }

          // In the approach phase, each frame covers a third of the initial gap; for example, a 90
          // px gap after the -15 gives 30 px per frame and 3 frames. Returning early skips
          // everything below until both axes arrive. The frame that completes the approach only
          // sets effectY[1].
          if (this.effectY[1] == 0) {
            if (this.effectX[0] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) {
              this.effectX[0] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) / 3;
            }

            if (Math.abs(this.effectY[0]) < Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35)) {
              this.effectY[0] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 22) / 3;
            }

            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, this.effectTimer);
            if (this.effectX[0] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15 && Math.abs(this.effectY[0]) < Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35)) {
              return;
            }

            this.effectY[1] = 1;
            return;
          }

          if (this.effectTimer == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, this.effectTimer);
            // effectX[2] (6) spaces the afterimages. With effectTimer 1 they sit 12 and 24 px
            // below. During the rush they sit 18 and 36 px behind and 12 and 24 px below.
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - 5, this.effectY[0] + this.effectX[2] * 2, 4, this.effectTimer);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - 10, this.effectY[0] + this.effectX[2] * 4, 4, this.effectTimer);
          } else if (this.effectAnimStep < 16) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - this.effectX[2] * 6, this.effectY[0] + this.effectX[2] * 4, 4, this.effectTimer);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0] - this.effectX[2] * 3, this.effectY[0] + this.effectX[2] * 2, 4, this.effectTimer);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, this.effectTimer);
          } else {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3, this.effectTimer - 5);
          }

          // During the descent the actor moves 5 px down and 1 px left per frame while effectTimer
          // is 1. It switches to effectTimer 2 once within 5 px of the target row + 66.
          if (this.effectY[0] < this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 71 && this.effectTimer == 1) {
            this.effectY[0] += 5;
            --this.effectX[0];
            if (this.effectY[0] + 5 > this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 66) {
              this.effectTimer = 2;
            }
          } else {
            // During the rush the actor moves 8 px right and 5 px up per frame until effectAnimStep
            // reaches 16, while effectTimer steps up to 5 as the pose frame.
            if (this.effectAnimStep < 16) {
              this.effectX[0] += 8;
              this.effectY[0] -= 5;
            }

            if (this.effectTimer < 5) {
              ++this.effectTimer;
            }

            if (this.effectX[0] < 160 && this.effectX[0] > 120) {
              this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - 25, this.enemySlotPositions[target][1] - 50, 0, this.frameCounter);
            } else {
              graphics.fillArc(this.enemySlotPositions[target][0] + 20, this.enemySlotPositions[target][1] + 20, this.effectX[1], this.effectX[1], 0, 360);
              if (this.effectAnimStep < 16) {
                // The disc grows 4 px per frame to 20. After that, each frame advances effectAnimStep
                // and shows sprite 13 frame effectAnimStep / 3, and 16 steps end the rush.
                if (this.effectX[1] < 20) {
                  this.effectX[1] += 4;
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 5, this.effectAnimStep / 3);
                  ++this.effectAnimStep;
                }
              } else {
                // During the wind-down the disc shrinks 2 px per frame. While it is above 8, the
                // actor is parked at -memberPositions[actor][0] - 20. It then walks back 4 px per frame to
                // 0 and finishes on pose 3 frame 0 (effectTimer 5 - 5).
                if (this.effectX[1] > 8) {
                  this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 30, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 40, 0, this.frameCounter / 2);
                  this.effectX[0] = -this.memberPositions[actor][0] - 20;
                  this.effectY[0] = 0;
                }

                if (this.effectX[1] > 0) {
                  this.effectX[1] -= 2;
                }

                if (this.effectX[0] < 0) {
                  this.effectX[0] += 4;
                  this.effectTimer = 6;
                } else {
                  this.effectX[0] = 0;
                  this.effectTimer = 5;
                  this.finished = true;
                }
              }
            }
          }
          break;
        case 32:
          if (this.animating) {
            this.effectTimer = this.frameCounter % 1;
            this.effectAnimStep = 0;
            this.effectX[5] = 0;
            this.effectX[0] = 0;
            this.effectY[0] = 0;
            this.effectX[1] = 0;
            this.effectY[1] = 0;
            this.effectX[2] = 0;
            this.effectY[2] = 0;
            this.effectX[3] = 0;
            this.effectY[3] = 0;
            this.effectX[4] = 0;
            this.effectY[4] = 0;
            this.animating = false;
          }

          // The charge-up runs for 11 frames on sprite 4 and leaves effectAnimStep at 11 for the
          // white-screen count.
          if (this.effectAnimStep <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectAnimStep);
            ++this.effectAnimStep;
          } else {
            // effectTimer advances to 5 first, but only while the actor is visible (effectX[5] ==
            // 0) and the white-screen count has not ended.
            if (this.effectTimer < 5 && this.effectX[5] == 0 && this.effectAnimStep < 30) {
              ++this.effectTimer;
            } else {
              // A white dot grows 5 px per frame to 20 (4 frames). A ring then closes over 5
              // frames while a red blob grows 8 by 3 px per frame. Finally a white flash widens by
              // 60 px and 2 px per frame until it is at least 2 * screenWidth wide and 10 px tall,
              // which takes 6 frames on a 176 px screen.
              if (this.effectX[2] < 20) {
                this.effectX[2] += 5;
              } else if (this.effectY[2] < 10) {
                this.effectY[2] += 2;
                this.effectX[3] += 8;
                this.effectY[3] += 3;
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.enemySlotPositions[target][0] + 30 - 25, this.enemySlotPositions[target][1] + 20 - 25, 50, 50, 0, 360);
                graphics.setColor(0);
                graphics.fillArc(this.enemySlotPositions[target][0] + 30 - 20 - this.effectY[2] / 2, this.enemySlotPositions[target][1] + 20 - 20 - this.effectY[2] / 2, 40 + this.effectY[2], 40 + this.effectY[2], 0, 360);
                this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 15, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 1, this.frameCounter);
                graphics.setColor(255, 0, 0);
                graphics.fillArc(this.enemySlotPositions[target][0] + 30 - this.effectX[3] / 2, this.enemySlotPositions[target][1] + 40 - this.effectY[3] / 2, this.effectX[3], this.effectY[3], 0, 360);
                graphics.setColor(0);
              }

              if (this.effectY[2] < 10) {
                graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1], 0);
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.enemySlotPositions[target][0] + 30 - this.effectX[2] / 2, this.enemySlotPositions[target][1] + 20 - this.effectX[2] / 2, this.effectX[2], this.effectX[2], 0, 360);
                graphics.setColor(0);
              } else if (this.effectX[4] >= screenWidth * 2 && this.effectY[4] >= 10) {
                // Bars close in 4 px per frame to 14 px, taking 4 frames. The whole screen then
                // stays white while effectAnimStep runs from 11 to 30 (19 frames), with the actor
                // hidden via effectX[5].
                if (this.effectX[1] < 14) {
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, this.enemySlotPositions[target][1], screenWidth, this.effectX[1]);
                  graphics.fillRect(0, this.enemySlotPositions[target][1] + 40 - this.effectX[1], screenWidth, this.effectX[1]);
                  graphics.setColor(0);
                  this.effectX[1] += 4;
                } else if (this.effectAnimStep < 30) {
                  ++this.effectAnimStep;
                  this.effectX[5] = 1;
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
                  graphics.setColor(0);
                  this.drawFrameSprites(graphics, 13, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 15, this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30, 3, this.effectAnimStep);
                } else {
                  this.effectTimer = 0;
                  this.effectX[5] = 0;
                  // Stripe pairs slide 20 px per frame in opposite directions, in screenWidth / 10
                  // rows (17 rows on 176 px) staggered by k % 3 * 20. The stripes draw for 9
                  // frames and the effect finishes once effectY[1] reaches screenWidth.
                  if (this.effectY[1] < screenWidth) {
                    graphics.setColor(255, 255, 255);

                    for(k = 0; k < screenWidth / 10; ++k) {
                      graphics.fillRect(this.effectY[1] + k % 3 * 20, 0 + k * 20, screenWidth, 10);
                      graphics.fillRect(-this.effectY[1] - k % 3 * 20, 10 + k * 20, screenWidth, 10);
                    }

                    graphics.setColor(0);
                    this.effectY[1] += 20;
                  } else {
                    this.effectX[0] = -9;
                    this.effectY[0] = -9;
                    this.finished = true;
                  }
                }
              } else {
                this.effectX[4] += 60;
                this.effectY[4] += 2;
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.enemySlotPositions[target][0] - this.effectX[4] / 2, this.enemySlotPositions[target][1] + 20 - this.effectY[4] / 2, this.effectX[4], this.effectY[4], 0, 360);
                graphics.setColor(0);
              }
            }

            // Throughout the flash sequence the actor keeps closing on the target by a third of
            // the gap per frame.
            if (this.effectX[0] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) {
              this.effectX[0] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) / 3;
            }

            if (Math.abs(this.effectY[0]) < Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35)) {
              this.effectY[0] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 22) / 3;
            }
          }

          if (this.effectX[5] == 0) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, this.effectTimer);
          }
          break;
        case 33:
          if (this.animating) {
            this.effectTimer = this.frameCounter % 1;
            this.effectAnimStep = 0;
            this.effectX[4] = 0;
            this.effectX[0] = 0;
            this.effectY[0] = 0;
            this.effectX[1] = 0;
            this.effectY[1] = 0;
            this.effectX[2] = 0;
            this.effectY[2] = 0;
            this.effectX[3] = 0;
            this.animating = false;

            // Ten scatter offsets for the closing burst are rolled once, with x in 0..35 and y in
            // 0..49.
            for(k = 5; k < 15; ++k) {
              this.effectX[k] = Math.abs(this.random.nextInt() % 36);
              this.effectY[k] = Math.abs(this.random.nextInt() % 50);
            }
          }

          if (this.effectAnimStep <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.effectAnimStep);
            ++this.effectAnimStep;
          } else {
            // The actor approaches by a quarter of the gap per frame and stops once effectAnimStep
            // reaches 18.
            if (this.effectAnimStep < 18) {
              if (this.effectX[0] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) {
                this.effectX[0] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15) / 4;
              }

              if (Math.abs(this.effectY[0]) < Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35)) {
                this.effectY[0] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 22) / 4;
              }
            }

            if (this.effectX[0] >= this.enemySlotPositions[target][0] - this.memberPositions[actor][0] - 15 && Math.abs(this.effectY[0]) >= Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 35)) {
              if (this.effectTimer < 4 && this.effectAnimStep < 18) {
                ++this.effectTimer;
              } else {
                this.effectX[1] = 0;
                graphics.setColor(255, 0, 0);
                graphics.fillArc(this.enemySlotPositions[target][0] + 30 - this.effectX[2] / 2, this.enemySlotPositions[target][1] + 40 - this.effectY[2] / 2, this.effectX[2], this.effectY[2], 0, 360);
                graphics.setColor(0);
              }

              graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0], this.enemySlotPositions[target][1], 0);
              // The red blob grows 8 by 3 px per frame to 48 (6 frames) before the image strips
              // rise.
              if (this.effectX[2] < 48) {
                this.effectX[2] += 8;
                this.effectY[2] += 3;
              } else {
                if (this.effectAnimStep < 18) {
                  this.drawImageRegion(graphics, this.enemySlotPositions[target][0] + 20, this.enemySlotPositions[target][1] + 46 - this.effectY[1], spriteImages[11], 63, 0, 21, this.effectY[1]);
                  this.drawImageRegion(graphics, this.enemySlotPositions[target][0] + 7 + 20, this.enemySlotPositions[target][1] + 46 - this.effectY[1] % 21, spriteImages[11], 84, 0, 6, this.effectY[1] % 21);
                }

                // The strips grow 4 px per frame and stop at 36 after 9 frames. The narrow strip's
                // height wraps through % 21.
                if (this.effectY[1] < 34) {
                  this.effectY[1] += 4;
                } else {
                  if (this.effectX[4] == 0) {
                    graphics.setColor(255, 0, 0);

                    for(k = 0; k < 4; ++k) {
                      graphics.fillRect(this.enemySlotPositions[target][0] + k * 11 + 13, this.enemySlotPositions[target][1] - this.effectX[3] + 10 - k % 2 * 5 + 40, 3, this.effectX[3] - 10 + k % 2 * 5);
                    }

                    graphics.setColor(0);
                  }

                  // Red spikes rise 10 px per frame until they reach 61 or more, which is 70 after
                  // 7 frames. effectX[4] = 1 hides the four shorter spikes once the burst starts.
                  if (this.effectX[3] < 61) {
                    this.effectX[3] += 10;
                    graphics.setColor(255, 0, 0);

                    for(k = 0; k < 5; ++k) {
                      graphics.fillRect(this.enemySlotPositions[target][0] + k * 11 + 7, this.enemySlotPositions[target][1] - this.effectX[3] - k % 3 * 10 + 40, 4, this.effectX[3] + k % 3 * 10);
                    }

                    graphics.setColor(0);
                  } else if (this.effectAnimStep < 13) {
                    ++this.effectAnimStep;
                  } else {
                    this.effectX[4] = 1;
                    if (this.effectAnimStep < 18) {
                      for(k = 5; k < 15; ++k) {
                        this.drawFrameSprites(graphics, 4, actor, this.enemySlotPositions[target][0] - 40 + this.effectX[k], this.enemySlotPositions[target][1] - 120 + this.effectY[k], 1, this.frameCounter + k % 3);
                      }

                      ++this.effectAnimStep;
                    } else {
                      this.effectTimer = 0;
                      this.effectX[0] = 0;
                      this.effectY[0] = 0;
                      this.finished = true;
                    }
                  }
                }
              }
            }
          }

          // effectX[1] is only ever set to 0 in this case, so the pose index here is 3.
          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 3 + this.effectX[1], this.effectTimer);
          break;
        case 34:
          ++this.effectTimer;
          // Five wind-up frames are followed by strike frames 1..5, with the hit sprite from frame
          // 3 on; the effect finishes on the sixth strike step.
          if (this.effectTimer <= 5) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.effectTimer);
          } else {
            ++this.effectAnimStep;
            if (this.effectAnimStep < 6) {
              this.effectX[0] = this.enemySlotPositions[target][0] - this.memberPositions[actor][0];
              this.effectY[0] = this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 37;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[0], this.effectY[0], 4, this.effectAnimStep);
              if (this.effectAnimStep > 2) {
                this.drawFrameSprites(graphics, 13, actor, this.effectX[0] + 30, this.effectY[0], 1, this.effectAnimStep);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 35:
          // Effects 35..39 map to drawSlideIn variants 0, 1, 2, 3 and 5; no case here uses variant
          // 4.
          this.drawSlideIn(graphics, 0, targets);
          break;
        case 36:
          this.drawSlideIn(graphics, 1, targets);
          break;
        case 37:
          this.drawSlideIn(graphics, 2, targets);
          break;
        case 38:
          this.drawSlideIn(graphics, 3, targets);
          break;
        case 39:
          this.drawSlideIn(graphics, 5, targets);
          break;
        case 40:
          if (this.animating) {
            this.effectX[0] = 0;
            this.effectY[0] = 0;
            this.animating = false;
            this.effectX[2] = 0;
            this.effectTimer = 0;
            this.effectAnimStep = 0;
            this.effectX[1] = 0;
          }

          // This effect draws the targets itself, because the opening pass skips effects 35 and
          // up.
          for(k = 0; k < targets.length; ++k) {
            if (targets[k] >= 0) {
              if (k == target) {
                graphics.drawImage(this.battleEnemyImages[targets[target]], this.enemySlotPositions[target][0] + (53 - this.battleEnemyImages[targets[k]].getWidth()) / 2, this.enemySlotPositions[target][1] + (45 - this.battleEnemyImages[targets[k]].getHeight()) / 2, 0);
              } else {
                graphics.drawImage(this.battleEnemyImages[targets[k]], this.enemySlotPositions[k][0] + (53 - this.battleEnemyImages[targets[k]].getWidth()) / 2, this.enemySlotPositions[k][1] + (45 - this.battleEnemyImages[targets[k]].getHeight()) / 2, 0);
              }
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.effectX[1], 0, 5, this.effectTimer);
          // For the first 7 frames the actor only holds its pose.
          if (this.effectAnimStep < 7) {
            ++this.effectAnimStep;
          } else {
            // The divisor frameCounter % 3 + 6 is 6..8, so the homing speed varies frame to frame;
            // a 120 px gap moves 15..20 px per frame.
            if (this.effectX[0] < this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20) {
              this.effectX[0] += (this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20) / (this.frameCounter % 3 + 6);
            }

            if (Math.abs(this.effectY[0]) < Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30)) {
              this.effectY[0] += (this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30) / 3;
            }

            if (this.effectX[0] >= this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20 && Math.abs(this.effectY[0]) >= Math.abs(this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30)) {
              this.effectX[2] = 1;
            }
          }

          // Sprite 15 is drawn at the target minus the distance covered, so it travels from the
          // target toward the actor. After arrival the actor recoils to -2 px over 2 frames while
          // effectAnimStep runs from 7 to 12. It then steps back 1 px per frame before finishing.
          if (this.effectX[2] == 0) {
            this.drawFrameSprites(graphics, 15, actor, this.enemySlotPositions[target][0] - this.memberPositions[actor][0] + 20 - this.effectX[0], this.enemySlotPositions[target][1] - this.memberPositions[actor][1] + 30 - this.effectY[0], 4, this.effectAnimStep);
          } else if (this.effectAnimStep < 12) {
            ++this.effectAnimStep;
            this.drawFrameSprites(graphics, 13, actor, -10, 0, 0, this.effectAnimStep);
            if (this.effectX[1] > -2) {
              --this.effectX[1];
            }

            this.effectTimer = 1;
          } else if (this.effectX[1] < 0) {
            ++this.effectX[1];
          } else {
            this.finished = true;
          }
          break;
        default:
          break;
      }

    }
  }

    /**
     * Set animating before the first call to restart the sequence. The icon at activeUnit moves
     * out toward the character, the effect plays, the icon moves back, and then finished is set.
     */
    void drawSlideIn(Graphics g, int effectAction, int targets[]) {
        // Reset on the first frame only. effectX[0] and effectY[0] are the icon's x and y
        // displacement. effectX[1] and effectY[1] are passed to drawFrameSprites.
        if (animating) {
            effectX[0] = 0;
            effectY[0] = 0;
            animating = false;
            effectTimer = effectAction;
            effectX[1] = 0;
            effectY[1] = 1;
            effectAnimStep = 0;
        }

        for (int targetSlot = 0; targetSlot < targets.length; ++targetSlot) {
            // Negative entries mark empty slots and are not drawn.
            if (targets[targetSlot] < 0) {
                continue;
            } else if (targetSlot == activeUnit) {
                // Each icon is centred in a 53x45 cell. A 33 px wide icon is inset (53 - 33) / 2 =
                // 10 px.
                g.drawImage(battleEnemyImages[targets[targetSlot]], enemySlotPositions[activeUnit][0] - effectX[0] + (53 - battleEnemyImages[targets[targetSlot]].getWidth()) / 2, enemySlotPositions[activeUnit][1] - effectY[0] + (45 - battleEnemyImages[targets[targetSlot]].getHeight()) / 2, 0);
            } else if (targets[targetSlot] >= 0) {
                g.drawImage(battleEnemyImages[targets[targetSlot]], enemySlotPositions[targetSlot][0] + (53 - battleEnemyImages[targets[targetSlot]].getWidth()) / 2, enemySlotPositions[targetSlot][1] + (45 - battleEnemyImages[targets[targetSlot]].getHeight()) / 2, 0);
            }
        }
        drawFrameSprites(g, GameState.partyOrder[activeMember], activeMember, effectY[1], 0, 5, effectX[1]);
        // Approach phase. effectAnimStep counts 9 effect frames, 0 to 8, shown as frames effectAnimStep / 2,
        // so 0 to 4.
        if (effectAnimStep < 9) {
            if (effectX[0] < enemySlotPositions[activeUnit][0] - memberPositions[activeMember][0]) {
                // Each step is an eighth of the distance, truncated. For a distance of 100 the
                // step is 12, and the target is passed after 9 steps at 108.
                effectX[0] += (enemySlotPositions[activeUnit][0] - memberPositions[activeMember][0]) / 8;
            }
            if (Math.abs(effectY[0]) < Math.abs(enemySlotPositions[activeUnit][1] - memberPositions[activeMember][1] + 25)) {
                effectY[0] += (enemySlotPositions[activeUnit][1] - memberPositions[activeMember][1] + 25) / 8;
            }
            // The effect only starts once both x and y have reached their targets.
            if (effectX[0] >= enemySlotPositions[activeUnit][0] - memberPositions[activeMember][0]) {
                if (Math.abs(effectY[0]) >= Math.abs(enemySlotPositions[activeUnit][1] - memberPositions[activeMember][1] + 25)) {
                    drawFrameSprites(g, 15, activeMember, 0, 0, effectTimer, effectAnimStep / 2);
                    effectAnimStep++;
                    effectX[1] = 1;
                    // Walks 1, 0, -1, -2 and then holds at -2. The return phase brings it back
                    // only to 0.
                    if (effectY[1] > -2) {
                        effectY[1] -= 1;
                    }
                }
            }
        } else {
            if (effectX[0] > 0) {
                // The same truncated step is subtracted, so the offset returns exactly to 0 rather
                // than overshooting.
                effectX[0] -= (enemySlotPositions[activeUnit][0] - memberPositions[activeMember][0]) / 8;
            }
            if (Math.abs(effectY[0]) > 0) {
                effectY[0] -= (enemySlotPositions[activeUnit][1] - memberPositions[activeMember][1] + 25) / 8;
            }
            if (effectY[1] < 0) {
                effectY[1] += 1;
            }
            if (effectX[0] <= 0) {
                if (Math.abs(effectY[0]) <= 0) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Draws one frame of a layered sprite. equipId is the base x and dx the base y. i is a running
     * tick, taken modulo the frame count of the action.
     */
    void drawCharacterParts(Graphics g, int figure, int partySlot, int x, int y, int action, int frame) {
        // horizontal shift applied to short part records of animation 6, actions 0 and 1
        if ((figure == 6 && action == 0) || (figure == 6 && action == 1)) {
            if ((frame % state.partLayouts[figure][action].length) != 0) {
                partShiftX = state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][0]][3];
            } else {
                partShiftX = 6;
            }
        } else {
            partShiftX = 0;
        }
        // Each frame is a flat list of triples: part index, x offset, y offset. Every part is
        // centred on its offset using its width and height.
        for (int j = 0; j < state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length].length / 3; ++j) {
            // This tests the raw i, not i modulo the frame count, so it applies only when i is
            // exactly 3. The first part is shifted by the second part's width, the second by minus
            // the first's width, and later parts keep that last shift.
            if ((action == 0) && (figure == 9) && (frame == 3)) {
                if (j == 0) {
                    partShiftX = state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][(j + 1) * 3]][3];
                } else if (j == 1) {
                    partShiftX = -state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][(j - 1) * 3]][3];
                }
            } else if (!(figure == 6 && action == 0 || figure == 6 && action == 1)) {
                partShiftX = 0;
            }
            // Records with more than five fields go through drawImageRegion, and the horizontal
            // shift is not applied to them.
            if (state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]].length <= 5) {
                if (((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 4) && ((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 5) && ((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 6)) {

                    drawImageRegion(g, x - partShiftX + memberPositions[partySlot][0] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 1] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3] / 2, y + memberPositions[partySlot][1] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 2] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4] / 2, spriteImages[state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][1], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][2], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4]);

                } else {

                    // parts 4 to 6 are drawn from the equipped item's sprite
                    drawImageRegion(g, x - partShiftX + memberPositions[partySlot][0] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 1] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3] / 2, y + memberPositions[partySlot][1] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 2] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4] / 2, spriteImages[GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][0]], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][1], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][2], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][3], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][4]);
                }
            } else {

                if (((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 4) && ((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 5) && ((state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]) != 6)) {

                    drawImageRegion(g, x + memberPositions[partySlot][0] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 1] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3] / 2, y + memberPositions[partySlot][1] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 2] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4] / 2, spriteImages[state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][0]], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][1], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][2], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3], state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4]);
                } else {

                    drawImageRegion(g, x + memberPositions[partySlot][0] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 1] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][3] / 2, y + memberPositions[partySlot][1] + state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3 + 2] - state.partSprites[state.partLayouts[figure][action][frame % state.partLayouts[figure][action].length][j * 3]][4] / 2, spriteImages[GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][0]], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][1], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][2], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][3], GameData.spriteRects[GameData.weaponStats[GameState.equipped[figure][0]][1]][4]);
                }
            }
        }
    }

    /**
     * chapterId is 1 or 2 here: it is k % 2 + 1 from drawDialog.
     */
    void drawDialogPanel(Graphics g, int speaker) {
        // Built on the first call only, so later changes to uiSprites or digitSprites are not
        // seen here. Field 0 of a partData record picks 0 for uiSprites or 1 for digitSprites.
        if (dialogImages == null) {
            dialogImages = new Image[2];
            dialogImages[0] = uiSprites;
            dialogImages[1] = digitSprites;
        }
        g.setColor(0);
        g.fillRect(0, screenHeight - 60, screenWidth, 60);
        // The name strip moves 14 px per side: x 47 for chapterId 1, x 61 for chapterId 2.
        g.fillRect(47 + ((speaker - 1) * 14), (screenHeight / 2) + 27, 70, 20);
        // Triples of part index, x and y, centred on the middle of the screen.
        for (int i = 0; i < dialogPanelLayouts[speaker][0].length / 3; ++i) {
            drawImageRegion(g, screenWidth / 2 + dialogPanelLayouts[speaker][0][i * 3 + 1] - partData[dialogPanelLayouts[speaker][0][i * 3]][3] / 2, (screenHeight / 2) + dialogPanelLayouts[speaker][0][i * 3 + 2] - partData[dialogPanelLayouts[speaker][0][i * 3]][4] / 2, dialogImages[partData[dialogPanelLayouts[speaker][0][i * 3]][0]], partData[dialogPanelLayouts[speaker][0][i * 3]][1], partData[dialogPanelLayouts[speaker][0][i * 3]][2], partData[dialogPanelLayouts[speaker][0][i * 3]][3], partData[dialogPanelLayouts[speaker][0][i * 3]][4]);
        }
    }

    /**
     * Runs only while storyEventActive. It shows the current dialog line, runs the scripted steps tied to
     * certain modes and line numbers, and clears storyEventActive after the last line.
     */
    void drawDialog(Graphics g, byte id) {
        if (storyEventActive) {
            if (dialogLines == null) {
                loadChapter(id);
            }
            if (characterPortraitImage == null) {
                characterPortraitImage = loadImage("Portrait01.png");
            }
            g.setColor(0xFFFFFF);
            // each dialog line stays on screen for 20 ticks
            int currentLine = dialogTicks / 20 + lineBase;
            // With dialogTicks 45 and lineBase 1, k is 3. When k is past the end, the final branch
            // resets the dialog.
            if (currentLine < dialogLines.length) {

                if (dialogLines[currentLine][1] != null) {

                    wrapScrollTicks = 0;

                    drawDialogPanel(g, currentLine % 2 + 1);

                    int portraitX = 9;
                    int nameOffset = -7;

                    // Speakers alternate sides by line parity. Odd lines put the portrait at the
                    // right and move the name 7 px right.
                    if (currentLine % 2 == 1) {
                        portraitX = screenWidth - 45;
                        nameOffset = 7;
                    }

                    g.setColor(0xEFB500);
                    // 0x10 | 1 is TOP | HCENTER.
                    g.drawString(dialogLines[currentLine][0], screenWidth / 2 + nameOffset, (screenHeight / 2) + 28, 0x10 | 1);

                    // Portraits are 36x42 tiles, five per row. linePortraitIds 7 gives column 2, row 1,
                    // so the source is (72, 42).
                    drawImageRegion(g, portraitX, screenHeight - 63 - 42, characterPortraitImage, 36 * (linePortraitIds[currentLine] % 5), 42 * (linePortraitIds[currentLine] / 5), 36, 42);

                    drawPagedText(g, dialogLines[currentLine][1], 14, screenHeight - 51, 0, 0xFFFFFF, 12, 3, screenWidth - 15, screenHeight - 14);

                    if (storyEvent == 6) {
                        if (currentLine == 15) {
                            townBuildingIndex = 5;
                            // GameData.buildingAreas is indexed by placeIndex - 23, so placeIndex must be at least
                            // 23. The scroll target is the centre of the chosen rectangle.
                            pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
                            pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
                        } else if (currentLine == 21) {
                            townBuildingIndex = 3;
                            pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
                            pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
                        }
                    }
                } else {
                    if (storyEvent == 12) {
                        if (currentLine == 13) {
                            townBuildingIndex = 6;
                            pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
                            pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
                            buildingVisitStep = 0;
                            buildingOptionCursor = 0;
                            textScroll = 0;
                            resultFlag = 0;
                            canScrollDown = false;
                        }
                    } else if (storyEvent == 8) {
                        if (currentLine == 34) {
                            townBuildingIndex = 5;
                            pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
                            pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
                        }
                    }

                    // Long narration goes in a tall wrapped box. narrationScrolling stops dialogTicks from
                    // advancing below, so this line stays up.
                    if (dialogLines[currentLine][0].length() > 15) {
                        narrationScrolling = true;

                        drawBorderedBox(g, 4, screenHeight / 2 - 32, screenWidth - 8, 58, 0, 0);
                        int wrappedRows = 3;
                        int partialRow = 0;
                        if (dialogLines[currentLine][0].length() % 12 != 0) {
                            partialRow = 1;
                        }
                        // Rows are ceil(length / 12), capped at 3. A length of 20 gives 2 rows; 30
                        // gives 3.
                        if (dialogLines[currentLine][0].length() / 12 + partialRow < 3) {
                            wrappedRows = dialogLines[currentLine][0].length() / 12 + partialRow;
                        }
                        drawWrappedText(g, dialogLines[currentLine][0], 0xEFB500, screenWidth / 2, (screenHeight / 2) - 25, 0x10 | 1, 12, wrappedRows);
                    } else {
                        wrapScrollTicks = 0;

                        drawBorderedBox(g, 2, screenHeight / 2 - 10, screenWidth - 4, 20, 0, 0);
                        g.setColor(0xEFB500);
                        g.drawString(dialogLines[currentLine][0], screenWidth / 2, (screenHeight / 2) - 6, 0x10 | 1);
                    }
                }
                if (storyEvent == 30) {
                    if (currentLine == 20) {
                        // Waits 20 calls on line 20 and then wipes. After that the message shows
                        // until the counter reaches 30, when the state changes and dialog resumes
                        // from lineBase 1.
                        if (placeNameFrames >= 20) {
                            if (placeNameFrames == 20) {
                                // This is set again on every call while the counter is 20, so the
                                // counter moves on only in a call where wipeActive is false after
                                // drawWipe.
                                wipeActive = true;
                            }
                            drawWipe(g);
                            if (!wipeActive) {
                                placeIndex = 23;
                                drawPlaceNameBox(g, placeIndex);
                                if (placeNameFrames == 30) {
                                    placeNameFrames = 0;
                                    setState((byte) 98);

                                    townBuildingIndex = 5;
                                    pointerX = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][0] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][2] / 2;
                                    pointerY = GameData.buildingAreas[placeIndex - 23][townBuildingIndex][1] + GameData.buildingAreas[placeIndex - 23][townBuildingIndex][3] / 2;
                                    lineBase = 1;
                                } else {
                                    ++placeNameFrames;
                                }
                            }
                        } else {
                            ++placeNameFrames;
                        }
                        // Returning skips the dialogTicks advance, so line 20 holds until the
                        // sequence ends.
                        return;
                    }
                } else if (storyEvent == 12) {
                    if (dialogLines[currentLine][1] != null) {
                        if (currentLine == 4) {
                            dialogChoiceOpen = true;
                            if (!choiceConfirmed) {
                                // Two choices at a quarter and three quarters of the width: x 44
                                // and 132 at 176 px. The cursor sits 14 px left of the selected
                                // one.
                                for (int k1 = 0; k1 < choices.length; k1++) {
                                    if (k1 == choiceIndex) {
                                        g.setColor(0xEFB500);
                                    } else {
                                        g.setColor(0xFFFFFF);
                                    }
                                    g.drawString(choices[k1], screenWidth / 4 + screenWidth / 4 * 2 * k1, screenHeight - font.getHeight() - 8, 0);
                                }
                                drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * choiceIndex - 14, screenHeight - font.getHeight() - 6, uiSprites, 62, 24, 12, 7);
                                return;
                            }
                            // Once choiceConfirmed is set, the chosen branch picks the lineBase the
                            // dialog resumes from and starts its event.
                            if (choiceIndex == 0) {
                                lineBase = 1;
                                GameState.assignStoryJob(16);
                                return;
                            }
                            lineBase = 4;
                            GameState.assignStoryJob(14);
                            return;
                        }
                    }

                } else if (storyEvent == 6) {
                    if (dialogLines[currentLine][1] != null) {
                        if (currentLine == 51) {
                            if (placeNameFrames >= 20) {
                                if (placeNameFrames == 20) {
                                    wipeActive = true;
                                }
                                drawWipe(g);
                                if (!wipeActive) {
                                    placeIndex = 26;
                                    drawPlaceNameBox(g, placeIndex);
                                    if (placeNameFrames == 30) {
                                        placeNameFrames = 0;
                                        setState((byte) 98);

                                        townBuildingIndex = 0;
                                        lineBase = 1;
                                        return;
                                    }
                                    ++placeNameFrames;
                                }
                            } else {
                                ++placeNameFrames;
                            }
                            return;
                        }
                    }

                }
                if (!narrationScrolling) {
                    ++dialogTicks;
                    // The next line's wrapped text starts again from its first row.
                    if (dialogTicks % 20 == 0) {
                        wrapScrollTicks = 0;
                    }
                    if (choiceIndex == 0) {
                        if (storyEvent == 12 && dialogTicks / 20 + lineBase < dialogLines.length && dialogLines[dialogTicks / 20 + lineBase][1] != null) {
                            // With the first choice in event 12, reaching line 8 adds 3 to
                            // lineBase, so lines 8 to 10 are skipped and line 11 follows.
                            if (dialogTicks / 20 + lineBase == 8) {
                                lineBase += 3;
                            }
                        }
                    }
                    // The dialog ends when the next index equals the line count. If lineBase jumps
                    // past the end, this test misses, and the branch below resets on the next
                    // call. choiceIndex is kept here.
                    if (dialogTicks / 20 + lineBase == dialogLines.length) {

                        dialogLines = null;
                        linePortraitIds = null;
                        lineBase = 0;
                        dialogTicks = 0;
                        dialogChoiceOpen = false;
                        choiceConfirmed = false;
                        storyEventActive = false;
                        if (storyEvent == 8) {
                            triggerEvent(townBuildingIndex);
                        }
                    }
                }
            } else {

                // Reached when k is already past the last line. choiceIndex is also cleared on
                // this path.
                dialogLines = null;
                linePortraitIds = null;
                choiceIndex = 0;
                lineBase = 0;
                dialogTicks = 0;
                dialogChoiceOpen = false;
                choiceConfirmed = false;
                storyEventActive = false;
                if (storyEvent == 8) {
                    triggerEvent(townBuildingIndex);
                }
            }
        }
    }
   byte menuSelection = 0;
   static boolean pending = true;
   String[] items;
   static int eventStartSecond = 0;
    /**
     * Loads section targetChapter of /menuSpritePositions/story.txt into dialogLines and linePortraitIds. Each
     * section starts with '#'. Each entry is a digit flag, then text, '*', more text and CRLF. The
     * section must hold exactly chapterCounts[targetChapter] entries. Any read or parse error is
     * only printed, which can leave dialogLines partly filled.
     */
    void loadChapter(byte targetChapter) {
        try {
            DataInputStream storyStream = new DataInputStream(getClass().getResourceAsStream("/mapData/story.txt"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            
            // 创建128字节的临时读取缓冲区
            byte[] temp = new byte[128];
            int bytesRead;
            byte[] allData = null; 
            // 循环读取所有字节（每次最多128字节）
            while ((bytesRead = storyStream.read(temp)) > 0) {
                buffer.write(temp, 0, bytesRead);
            }  
            // 获取最终内容字节数组
            allData = buffer.toByteArray();
            storyStream.close();    buffer.close();buffer = null;temp = null;
            
   
            int readPos = 0;
            // chapterIndex counts the '#' markers passed so far, so it must be 0 on entry. It is
            // reset only after a section is fully parsed. If the target section is never found, it
            // keeps its count into the next call.
            while(readPos < allData.length){
            	
                  if (allData[readPos] == 0x23 && chapterIndex == targetChapter) {
                      
                         dialogLines = new String[chapterCounts[targetChapter]][2];
                         linePortraitIds = new byte[chapterCounts[targetChapter]];
                         // The section header is '#' plus two more bytes. The byte after the
                         // header is the first entry's flag.
                         int scanPos = readPos + 3; // 跳过#标记
                         int lineIndex = 0;
                         // Subtracting 48 turns an ASCII digit into its value, e.g. '3' gives 3. A
                         // zero chapterCounts entry makes this write throw.
                         linePortraitIds[lineIndex] = (byte)(( allData[scanPos] -48));
                         scanPos++;
                         int lineStart = scanPos;
                        while (lineIndex < dialogLines.length) {
                            if (allData[scanPos] == 0x2A) { // 遇到*分隔
                                // '#', '*', CR and LF are single ASCII bytes and never occur
                                // inside a multi-byte UTF-8 sequence. Byte scanning therefore
                                // cannot split a character. A second '*' in one entry overwrites
                                // this half.
                                dialogLines[lineIndex][0] = new String(allData,lineStart, scanPos-lineStart, "UTF-8");
                                lineStart=++scanPos;
                                continue;
                            }
                            
                            // Only CR LF ends an entry; a lone LF stays part of the text. Reading
                            // scanPos + 1 past the end of the data throws, so the last entry also
                            // needs its CRLF.
                            if (allData[scanPos] == 0x0D && allData[scanPos + 1] == 0x0A) {
                                if(scanPos > lineStart){
                                    dialogLines[lineIndex][1] = new String(allData,lineStart, scanPos-lineStart, "UTF-8");
                                }
                                else{
                                    // An empty second half is stored as null, not "", so readers
                                    // must check it. For example, "1Hi*\r\n" gives flag 1, "Hi"
                                    // and null.
                                    dialogLines[lineIndex][1]= null;
                                } 
                                scanPos += 2;
                                lineIndex++;
                                if (lineIndex < dialogLines.length) {
                                    // The byte right after CRLF is the next entry's flag. The
                                    // increment below skips it so the text starts after it.
                                    linePortraitIds[lineIndex] = (byte)((allData[scanPos]-48));
                                }
                                lineStart = ++scanPos;
                                
                                continue;
                            }
                                 scanPos++;
                        }
                        if(lineIndex == dialogLines.length){
                               // The inner loop ends only once every entry is filled, so this test
                               // always holds here. Resetting keeps the next call counting from
                               // the first section.
                               chapterIndex=0;
                            break;
                        }
                        continue;
                    }
                    if (allData[readPos]== 0x23)
                           chapterIndex++;
                    ++readPos;
            }
            
            allData = null;
        
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   /**
    * Checks the story event for an event id in the current place. Each fired event sets storyEvent,
    * marks its flag and sets storyEventActive. Each inner chain fires at most one event, in the order written,
    * so earlier branches take priority. In storyEventFlags[n], [0] nonzero means event n has fired.
    * [1] is only read here, as a precondition set outside this method. Rows up to 46 are used,
    * each with at least two slots. Unknown ids or chapters fire nothing.
    */
   static boolean triggerEvent(int eventID) {//通过事件 id 逻辑判断是否发生事件/进行提示
        // While an event is pending nothing else is checked and true is returned. This method
        // never clears storyEventActive. After this point the result is true only if this call fired an event.
        if (storyEventActive) return storyEventActive;
        switch (eventID) {
            case -2:
                switch (placeIndex) {
                    case 23:
                    if(storyEventFlags[0][0] == 0){
                        storyEventFlags[0][0] = 1;
                        storyEvent = 0;
                        if (GameState.rank < 4) {
                            GameState.rank++;
                        }
                        storyEventActive = true;
                    }
                    else{
                    if (storyEventFlags[20][0] > 0 && storyEventFlags[3][0] == 0) {
                        storyEventFlags[1][0] = 1;
                        storyEvent = 1;
                        storyEventActive = true;
                    }
                    } 
                  break;
                    case 26:
                       if(storyEventFlags[8][0] == 0){
                        storyEvent = 7;
                        storyEventFlags[7][0] = 2;
                        storyEventActive = true;
                        }
                        else{
                            if (storyEventFlags[10][0] > 0 && storyEventFlags[23][0]> 0 && storyEventFlags[12][0] == 0) {
                                	storyEventFlags[11][0] = 2;
                                    storyEvent = 11;
                                    storyEventActive = true;
                            }
                            else{
                            if (storyEventFlags[15][0] > 0 && storyEventFlags[16][1] == 0){
                            storyEventFlags[16][0] = 2;
                            storyEvent = 16;
                            storyEventActive = true;
                            }
                            }
                        }
                      break;
                }
                 break;
            case -1:
                switch (placeIndex) {//eventID据场景而定
                   case 23:
                    if(storyEventFlags[20][0] == 0 && storyEventFlags[20][1] == 1) {
                          storyEvent = 20;
                          storyEventFlags[20][0] = 2;
                          GameState.gold += 500;
                          storyEventActive = true;
                    }
                    else{
                if (storyEventFlags[6][0] == 0 && GameState.score >= 20) {
                    storyEvent = 26;
                    storyEventFlags[26][0] = 1;
                    storyEventActive = true;
                }
                  
                    }
                    break;
                    case 24:
                    if (storyEventFlags[21][0] == 0 && storyEventFlags[31][0] > 0) {
                    storyEventFlags[21][0] = 1;
                    storyEvent = 21;
                    GameState.unlock(2);
                    storyEventActive = true;
                }
                    break;
                    case 25:
                if (storyEventFlags[22][0] == 0 && storyEventFlags[21][0] > 0) {
                    storyEventFlags[22][0] = 1;
                    storyEvent = 22;
                    GameState.unlock(2);
                    storyEventActive = true;
                }
                else if (storyEventFlags[22][0] == 1 && storyEventFlags[23][1] == 1 && storyEventFlags[23][0] == 0) {
                    storyEventFlags[23][0] = 1;
                    storyEvent = 23;
                    GameState.unlock(3);
                    GameState.unlock(7);
                    storyEventActive = true;
                }
                else if (storyEventFlags[24][0] == 0 && storyEventFlags[24][1] == 0) {
                    storyEventFlags[24][0] = 1;
                    storyEvent = 24;
                    storyEventActive = true;
                }
                else if (storyEventFlags[25][0] == 0 && storyEventFlags[25][1] == 1) {
                    storyEventFlags[25][0] = 1;
                    storyEvent = 25;
                     GameState.unlock(6);
                     GameState.gold += 2000;
                     storyEventActive = true;
                }
                
                    break;
                        
                }
                break;
            case 0:
                switch (placeIndex) {//eventID据场景而定
                    case 23:
                    	if(storyEventFlags[2][0] == 0 && GameState.score > 5) {
                      storyEventFlags[2][0] = 1;
                      storyEvent = 2;
                      storyEventActive = true;
                       }
                    else if (storyEventFlags[3][0] == 0 && storyEventFlags[20][0] > 0) {
                    storyEventFlags[3][0] = 1;
                    storyEvent = 3;
                    if (GameState.rank < 4) {
                        GameState.rank++;
                        }
                    GameState.unlock(1);
                    storyEventActive = true;
                    }
                break;
                    case 24:
                    if (storyEventFlags[44][0] == 0 && storyEventFlags[44][1] == 1) {
                       storyEventFlags[44][0] = 1;
                       nodeUnlocked[5] = 1;
                       storyEvent = 44;
                       storyEventActive = true;
                     }
                break;
                        case 26:
            						if(storyEventFlags[8][0] != 0) break;
            						// Records when event 8 fired. Events 10 and 38 wait until at
            						// least 5 seconds after this.
            						eventStartSecond = currentSecond;
            						storyEventFlags[8][0] = 1;
                        storyEvent = 8;
                        storyEventActive = true;
                break;
                }
                break;
            case 3:
                    switch (placeIndex) {//eventID据场景而定
                        case 23:
                          if(storyEventFlags[6][0] == 0 && GameState.score >= 20) {
                            storyEventFlags[6][0] = 1;
                            storyEvent = 6;
                            nodeUnlocked[10] = 1;
                            storyEventActive = true;
                              }
                        break;
                    }
                break;
            case 5:
                    switch (placeIndex) {//eventID据场景而定
                        case 23:
                    if(storyEventFlags[3][0] > 0 && storyEventFlags[4][0] == 0) {
                        storyEventFlags[4][0] = 1;
                        storyEvent = 4;
                        storyEventActive = true;
                           }
                    else {
                        if(storyEventFlags[6][0] == 0 && storyEventFlags[5][0] == 0 && GameState.score >= 20) {
                            storyEventFlags[5][0] = 1;
                            storyEvent = 5;
                            storyEventActive = true;
                            }
                        }
                        break;
                        case 26:
                        if (storyEventFlags[9][0] == 0) {
                                    storyEventFlags[9][0] = 1;
                                    storyEvent = 9;
                                    GameState.unlock(9);
                                    GameState.unlock(13);
                                    storyEventActive = true;
                                    }
                        else if (storyEventFlags[10][0] > 0 && storyEventFlags[12][0] == 0) {
            						if (storyEventFlags[23][0] <= 0) break;
            						storyEventFlags[12][0] = 1;
            						storyEvent = 12;
            						if (GameState.rank < 4) ++GameState.rank;
            						storyEventActive = true;
            					}
                        break;
                    }
                break;
            case 6:
                    switch (placeIndex) {//eventID据场景而定
                        case 26:
                // Uses the same timer: with eventStartSecond 100, this passes from currentSecond 105 on.
                if (storyEventFlags[8][0] > 0 && storyEventFlags[10][0] == 0 && currentSecond - eventStartSecond >= 5) {
            						storyEventFlags[10][0] = 1;
                   storyEvent = 10;
                   GameState.unlock(10);
                   GameState.unlock(11);
                   addItem(0, 12);
                   addItem(0, 32);
                   addItem(1, 12);
                   addItem(1, 22);
                   addItem(1, 7);
                   addItem(1, 16);
                   addItem(4, 26);
                   addItem(4, 27);
                   storyEventActive = true;
                }
            					else if (storyEventFlags[39][0] > 0 && storyEventFlags[13][0] == 0) {
            						storyEventFlags[13][0] = 1;
            						storyEvent = 13;
                         storyEventActive = true;
            					}
            					else if (storyEventFlags[13][0] > 0 && storyEventFlags[14][1] == 0 && storyEventFlags[15][0] == 0) {
            						storyEventFlags[14][0] = 1;
            						storyEvent = 14;
                         storyEventActive = true;
            					}
            					else if (storyEventFlags[13][0] > 0 && storyEventFlags[14][1] == 1 && storyEventFlags[15][0] == 0) {
            						storyEventFlags[15][0] = 1;
            						nodeUnlocked[6] = 1;
            						storyEvent = 15;
            						removeItem(3, 7);
            						removeItem(4, 12);
            						storyEventActive = true;
            					}
            					else if (storyEventFlags[42][0] > 0 && storyEventFlags[17][0] == 0) {
            						storyEventFlags[17][0] = 1;
            						storyEvent = 17;
            						addItem(2, 15);
            						storyEventActive = true;
            					}
            					else {
            						storyEventFlags[43][0] = 1;
            						storyEvent = 43;
            						GameState.unlock(15);
            						storyEventActive = true;
            					}
                break;
                    }
                break;
            case 7:
                    switch (placeIndex) {//eventID据场景而定
                        case 26:
            						// These tiers need playerRankRow above 5 or below 5; exactly 5
            						// matches neither. Boundary scores such as 3000 fall to the
            						// earlier tier. bubbleUp can change playerRankRow, which changes
            						// which tiers apply.
            						if (GameState.score >= 1500 && GameState.score <= 3000 && storyEventFlags[32][0] == 0 && playerRankRow > 5) {
            							storyEventFlags[32][0] = 1;
            							storyEvent = 32;
            					        storyEventActive = true;
            						}
            						else if (GameState.score >= 1500 && GameState.score <= 3000 && storyEventFlags[33][0] == 0 && playerRankRow < 5) {
            							storyEventFlags[33][0] = 1;
            							storyEvent = 33;
                          storyEventActive = true;
                          addItem(0, 3); 
            						}
            						else if (GameState.score >= 3000 && GameState.score <= 5000 && storyEventFlags[34][0] == 0 && playerRankRow > 5) {
            							storyEventFlags[34][0] = 1;
            							storyEvent = 34;
            						        storyEventActive = true;
            						}
            						else if (GameState.score >= 3000 && GameState.score <= 5000 && storyEventFlags[35][0] == 0 && playerRankRow < 5) {
            							storyEventFlags[35][0] = 1;
            							storyEvent = 35;
            				            storyEventActive = true;
            							addItem(0, 29);
            						}
            						else if (GameState.score >= 5000 && storyEventFlags[36][0] == 0 && playerRankRow > 5) {
            							storyEventFlags[36][0] = 1;
            							storyEvent = 36;
            					        storyEventActive = true;
            						}
            						else if (GameState.score >= 5000 && storyEventFlags[37][0] == 0 && playerRankRow < 5) {
            							storyEventFlags[37][0] = 1;
            							storyEvent = 37;
            							storyEventActive = true;
            						    addItem(1, 8);
            						}
                            break;
            			 case 23:
            						if(GameState.score>=2500 && GameState.score<=5000 && storyEventFlags[18][0] == 0){
            							storyEventFlags[18][0] = 1;
            							storyEvent = 18;
            							storyEventActive = true;
            							addItem(0,7);
            						}
            						else if(GameState.score>5000 && storyEventFlags[19][0] == 0) {
            							storyEventFlags[19][0] = 1;
            							storyEvent = 19;
                                        storyEventActive = true;
                                        addItem(2, 18);
            						}
            						else if (GameState.stats[1][1] >= 10 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 2) {
            						  // These refill branches check no fired flag. They fire again
            						  // every time the ratio drops.
            						  GameState.stats[1][1] = GameState.maxStats[1][1];
            							storyEventFlags[29][0] = 1;
            					        storyEvent = 29;
            						    storyEventActive = true;
                                        addItem(4, 25);
            						}
            						else if (GameState.stats[1][1] >= 20 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 3) {
            							  GameState.stats[1][1] = GameState.maxStats[1][1];
            								storyEventFlags[28][0] = 1;
            						        storyEvent = 28;
            							storyEventActive = true;
            								addItem(4, 24);
            					        }
            						else if (GameState.stats[1][1] >= 30 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 8) {
            							  GameState.stats[1][1] = GameState.maxStats[1][1];
            							storyEventFlags[27][0] = 1;
            					         storyEvent = 27;
            							storyEventActive = true;
            								addItem(4, 23);
            						}
            		 break;
                    }
                break;
            case 9:
                    switch (placeIndex) {
                        case 1:
                            if (storyEventFlags[30][0] == 0) {
            						storyEventFlags[30][0] = 1;
                                    storyEvent = 30;
            						storyEventActive = true;
            					GameState.refresh();
            					GameState.unlock(8);
            					GameState.unlock(4);
            				  }
                            break;
                    }
                break;
            case 10:
                    switch (placeIndex) {
                        case 5:
            						if (storyEventFlags[31][0] == 0) {
            							storyEventFlags[31][0] = 1;
            							storyEvent = 31;
            				            GameState.unlock(5);
            				            GameState.unlock(12);
            							storyEventActive = true;
            						}
                            break;
                        case 11:
            					if (storyEventFlags[22][0] > 0 && storyEventFlags[46][0] == 0) {
            						storyEventFlags[46][0] = 1;
            						storyEvent = 46;
            						addItem(2, 10);
            						storyEventActive = true;
            					}
                         break;
                    }
                break;
            case 11:
            						// When stats[1][8] is 6, the break runs even in placeIndex 23,
            						// where nothing fires. The timed event below is then skipped.
            						if (GameState.stats[1][8] == 6) {
            					if (placeIndex != 23){
            						storyEventFlags[45][0] = 1;
            						storyEvent = 45;
            					    storyEventActive = true;
            				}
                    break;
                }
               // Chapter 26 handles this timer condition through event 6 instead.
               if (placeIndex == 26) break;
                 if (storyEventFlags[8][0] > 0 && storyEventFlags[10][0] == 0 && currentSecond - eventStartSecond >= 5) {
            						storyEventFlags[38][0] = 1;
            						storyEvent = 38;
            						storyEventActive = true;
            					}
            					else if (placeIndex == 18 && storyEventFlags[15][0] > 0 && storyEventFlags[40][0] == 0) {
            						storyEventFlags[40][0] = 1;
            						storyEvent = 40;
            						storyEventActive = true;
            						addItem(0, 11);
            						addItem(0, 34);
            						addItem(0, 6);
            						addItem(2, 20);
            						GameState.unlock(15);
            					}
                break;
            case 12:
                    switch (placeIndex) {
                        case 7:
            					if (storyEventFlags[12][0] > 0 && storyEventFlags[39][0] == 0 && storyEventFlags[39][1] == 1) {
            						storyEventFlags[39][0] = 1;
            						storyEvent = 39;
            						GameState.unlock(15);
            						storyEventActive = true;
            					}
                         break;
                        case 18:
            					if (storyEventFlags[41][0] > 0 && storyEventFlags[42][0] == 0 && storyEventFlags[42][1] == 1) {
            						storyEventFlags[42][0] = 1;
            						storyEvent = 42;
            						storyEventActive = true;
            					}
                         break;
                        case 22:
            					if (storyEventFlags[40][0] > 0 && storyEventFlags[41][0] == 0 && storyEventFlags[41][1] == 1) {
            						storyEventFlags[41][0] = 1;
            						GameState.unlock(18);
            						GameState.unlock(19);
            						storyEvent = 41;
            						storyEventActive = true;
            					}
                         break;
                    }
                break;
        }
           return storyEventActive;
        }
                void paintList(Graphics g){
                    // Nine rows of 19 pixels fill the top 171 pixels. Each row is three nested
                    // outlines shrinking by one pixel per side. The lines at screenHeight-36 to
                    // -34 and -3 to -1 frame the footer text.
                    g.setColor(0x333366);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                  g.setColor(0x00000000); // 黑色
               // 绘制菜单项
        for (int i = 0; i < 9; i++) {
             g.drawRoundRect(0, (i*19)+0, screenWidth, 19, 8, 8);
        }         
            g.drawLine(0, screenHeight-36, screenWidth, screenHeight-36); 
            g.drawLine(0, screenHeight-1, screenWidth, screenHeight-1);
          // 绘制菜单项
              g.setColor(0x006633CC);
        for (int i = 0; i < 9; i++) {
              g.drawRoundRect(0, (i*19)+1, screenWidth, 17, 8, 8);
        }            
            g.drawLine(0, screenHeight-35, screenWidth, screenHeight-35); 
            g.drawLine(0, screenHeight-2, screenWidth, screenHeight-2);
          // 绘制菜单项
             g.setColor(0x00330066);
        for (int i = 0; i < 9; i++) {
              g.drawRoundRect(0, (i*19)+2, screenWidth, 15, 8, 8);
        }            
            g.drawLine(0, screenHeight-34, screenWidth, screenHeight-34); 
            g.drawLine(0, screenHeight-3, screenWidth, screenHeight-3);
                       g.setColor(0x00CC3333);
                        g.drawString(messages[40],screenWidth/2,screenHeight-24,Graphics.HCENTER|Graphics.TOP);

           // Each row shows its 1-based place, name, messages[41] and cost. Text sits 3 pixels
           // below the row top. Only nine row frames are drawn, so further entries fall outside
           // them. messages needs at least 42 entries.
           for (int i = 0; i < GameData.rankingNames.length; i++) {
            // 设置颜色（选中项高亮）
            if (i == playerRankRow) {
                g.setColor(0x00FF9900); // 橙色
            } else {
                 g.setColor(0x00999999); // 灰色                
            }         
              g.drawString(String.valueOf((i+1))+GameData.rankingNames[i],14, 3+i*19,0);   // 顶部位置 + 间距*i
              g.drawString(messages[41],110,3+i*19,0);
              g.drawString(String.valueOf(GameData.rankingScores[i]),141,3+i*19,0);
        }
    }

          /**
           * Moves the entry at index toward the front while its cost is strictly greater than the
           * one before it. GameData.rankingNames and GameData.rankingScores swap together, keeping the list in
           * descending cost order. The rest of the list must already be sorted; equal costs stop
           * the move. Example: costs 500, 300, 800 with bubbleUp(2) become 800, 500, 300.
           * Recursion depth is at most index.
           */
          void bubbleUp(int index) {
        if (index > 0) { // 索引大于0
           if (GameData.rankingScores[index] > GameData.rankingScores[index - 1]) {
                // 交换位置
                String tempText = GameData.rankingNames[index - 1];
                int tempCount = GameData.rankingScores[index - 1];
                GameData.rankingNames[index - 1] = GameData.rankingNames[index];
                GameData.rankingScores[index - 1] = GameData.rankingScores[index];
                GameData.rankingNames[index] = tempText;
                GameData.rankingScores[index] = tempCount;

                // 更新当前词条
                if (playerRankRow == index - 1) {
                    playerRankRow = index;
                } else if (playerRankRow == index) {
                    playerRankRow = index - 1;
                }

                // 递归冒泡
                bubbleUp(index - 1);
            }
        }
    }
}
