import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
	static byte levelSlot = 0;
	byte aimSlot = 0;
	byte editMode = 0;
	int difficulty3 = 0;
	int subMode = 0;
	int focusSide = 0;
	int menuDepth = 0;
	byte pendingKey = 0;

	byte overlayState = 0;
	byte selectPhase = 0;
	/**
	 * Byte counters such as this one hold -128 to 127. Adding past 127 wraps to -128.
	 */
	byte pressCount = 0;
	/**
	 * Starts at -1, unlike the other phase fields, which start at 0.
	 */
	byte dialogPhase = -1;
	byte equipPhase = 0;

	byte listMode = 0;
	byte alertState = 0;
	byte detailMode = 0;
	byte detailsOpen = 0;
	byte confirmPhase = 0;
	byte volumeLevel = 0;
	byte imagePhase = 0;
	public static byte gameState = (byte) 100;
	public static byte baseColor = (byte) 96;
	public static byte spacing = (byte) 10;
	public static byte pendingScreen = 0;
	boolean quitRequested = false;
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
	public static int optionCursor;
	public static int waitTicks;
	public static int animFrame3;
	public static int currentScene;
	public static int nextStage;
	public static int clickCount;
	public static int comboCount;
	public static int itemTick;
	public static int menuRow;
	public static int pendingB;
	public static int activeUnit;
	public static int lastActiveUnit;
	public static int tickCounter;
	public static int actionCount;
	public static int itemIndex;
	public static int historyOffset;
	public static byte pageIndex;
	public static byte partyCount;
	public static byte slotCount = 1;
	public static byte bossPhase;
	public static byte heroIndex = 0;
	public static byte dragX;
	public static byte dragY;
	public static byte scrollRow;
	public static byte scrollCol;
	public static byte listCursor;
	public static byte hoverIndex;
	public static byte actionPhase;
	public static int matchedIndex;
	public static int pageCursor;
	public static int itemCategory;
	public static int mainMenuCursor;
	public static int menuCursor3;
	public static int selectedRow;
	public static int fileCursor;

	public static int detailIndex;
	int originX = 0;
	int slotIndex = 0;
	int listScroll2 = 0;
	int pendingCost = 0;
	int hudOffset = 0;
	int goldChange = 0;
	boolean canSelect = false;
	int listScrollA = 0;
	int focusOption = 0;
	int gridScroll = 0;
	int listCursorD = 0;
	int scrollX2 = 0;
	int lockState = 0;
	int[] pendingIds = new int[2];
	int introTimer = 0;
	int dialogTimer = 0;
	int slideTick = 0;
	byte animStep = 0;
	byte blinkTick = 0;
	private GameMIDlet midlet;
	int focusSlot2 = 0;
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
	/**
	 * Static, so the loaded image outlives any one screen instance.
	 */
	static Image uiSprites = null;
	Image shadowImage = null;
	Image backgroundImage = null;
	Image bgImage = null;
	Image iconImage = null;
	Image cardImage = null;
	Image portraitImage = null;
	Image enemyImage2 = null;
	Image backgroundImage2 = null;
	Image frameImage = null;
	Image ironImage = null;
	Image playImage = null;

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
	Font font;
	/**
	 * The defaults describe a 176 by 208 pixel display.
	 */
	static int screenWidth = 176;
	static int screenHeight = 208;
	boolean saveNeeded = false;
	boolean doneFlag = false;
	static boolean muted = false;

	static int bannerTimer = 0;
	static int bannerIndex = 0;
	static boolean soundEnabled = true;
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
	boolean allowRetreat = false;

	static boolean musicOn = true;
	static boolean hasSave = false;
	static boolean battleQueued = false;
	static boolean battleStarted = false;

	boolean creditsShown;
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
	/**
	 * Blank final: every constructor has to assign it exactly once, or the class will not compile.
	 */
	final int frameLimit;
	int frameIndex;
	StageMap stageMap;
	GameState stateMachine;
	static int sceneIndex;

	String messageText;
	String subtitleText;

	static Image[] spriteImages;
	static Image[] effectImages;
	/**
	 * Static off-screen image that every instance shares. backGraphics, by contrast, belongs to
	 * each instance.
	 */
	static Image backBuffer;
	Graphics backGraphics;
	Image tileSheet;
	Image[] iconImages;
	Image bossImage;

	int[][] positions;
	String[] titles;
	String[] imageFileNames;
	String[] creditLines;
	int levelCount;
	String[] buttonLabels;

	int[][] mapData;
	int[][] dirOffsets;
	boolean canScrollUp;
	boolean canScrollDown;
	int[][] doorPoints;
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
	 * Eleven counters that start at 0 and are shared across instances.
	 */
	static int[] counters = new int[11];
	int scrollX;
	int scrollY;
	boolean hoverFlag;
	int[][] cursorFrames;
	int[] cursorPos;
	int[][] effectPos;
	/**
	 * Four rows of six values, shared statically by all instances.
	 */
	static int[][] statTable = new int[4][6];
	int[] counters2;
	static byte[][] palette = null;

	int cursorIndex;
	int[] rowHeights;
	String[] tipLines;
	String[] questLabels;
	String[] chapterNames;
	String[] popupItems;
	String changeHint;
	String[] actionLabels;
	String[] rowLabels;
	String[] attributeLabels;
	String[] commandLabels;
	String[] detailLabels;
	String[] discardMenu;
	String[] partyNames;
	String[] gemLabels;
	String[] labels;
	String effectLabel;

	String[] goldLabels;
	String[] detailHeaders;
	int[] costTable;

	int difficulty;

	String[] commandNames;
	String[] mainMenu;
	String[] choiceList;
	String[] bottomLabels;
	String[] choices;
	String[] loadingLabels;
	String[] messages;
	byte errorFlag;
	int loadingTimer;
	String hintText;
	int helpPage;
	static boolean hasTutorial = false;
	static boolean pauseRequested = false;
	boolean exitPending;
	Random random;
	static int selectedSlot = 0;
	int retryCount;
	static Tracker currentScene2 = null;

	/**
	 * These vectors are null until assigned, so calls made before setup would fail.
	 */
	static Vector entities;
	static Vector dropCandidates;
	static Vector effects;
	static int nextRow = 0;
	static int currentSecond = 0;
	int frameCount;
	Image cardImage2;
	Image badgeImage;
	int anim1;
	int anim2;
	int battleTurn;
	int damageShown;
	int introPhase;
	Image ornamentImage;
	int[][] tileMap;
	int[] tileIndices;
	int fadeDelay;
	int comboCount2;
	int frameCounter;
	int cameraY;
	int barWidth;
	int menuCursor;
	int gameSpeed;
	static int stageCount = 1;
	static int gameStep = 1;
	int battleState;
	int cursorY;
	int hintVariant;
	int[][] attackOffsets;
	int[][] buttonRects;
	int[][][] iconRects;
	int[][] battleSlots;
	int[] alive;
	static int battleIndex = 0;
	static int actionCount3 = 0;
	boolean inBattle;
	int battleCursor;
	int maxScroll;
	int[][] offsets;
	static Level currentCandidate = null;
	static byte lastCommand = 0;
	boolean allDrawn;
	int helperIndex;
	int dialogIndex;
	boolean buttonHeld;
	int waveTimer;
	int resultIndex;
	int lastKey;
	static int speedLevel = 1;
	/**
	 * One player shared by all instances. It stays null until it is assigned.
	 */
	private static Player bgmPlayer = null;
	/**
	 * Starts at -1, so it differs from any non-negative track number on the first comparison.
	 */
	private static int currentTrack = -1;
	int charIndex;
	int keyRepeat;
	int column;
	int battleResult;
	int circleRadiusY;

	public RecordStore recordStore;
	String recordNames[];
	long recordTimes[];
	boolean finished;
	int enemyHp[];
	int endTimes[];
	boolean animating;
	int lineCount;
	int activeChar;

	int animStep2;
	int flashDelay;
	/**
	 * Blank finals like frameLimit: each constructor must set both exactly once.
	 */
	final int hudTop;
	final int hudBottom;

	int actionCount2;
	Image dialogImages[];
	short partData[][];
	short animFrames[][][];
	String dialogLines[][];
	int eventCount;
	int timerValue;
	int choiceIndex;
	boolean needsRedraw;
	/**
	 * Blank final reference: it is fixed once per instance, but the array's elements can still
	 * change.
	 */
	final byte sceneFlags[];
	byte dataBytes[];
	byte dataFlag;
	static byte musicMode = 0;
	static boolean loadingDone = false;
	static int tileSize = 8;

}
