import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas driven by gameState, where setState prepares each state's data and images.
 */
public class GameScreen extends FullCanvas implements CommandListener {
	static byte levelSlot = 0;
	byte sceneStep = 0;
	byte editMode = 0;
	int difficulty3 = 0;
	int shopMode = 0;
	int focusSide = 0;
	byte overlayState = 0;
	byte selectPhase = 0;
	byte dialogPhase = -1;
	byte detailMode = 0;
	public static byte gameState = 100;
	public static byte listSubpage = 10;
	public static byte pendingScreen = 0;
	public static int animFrame3 = 0;
	public static int itemTick = 0;
	public static int menuRow = 0;
	public static int pendingB = 0;
	public static int activeUnit = 0;
	public static int actionCount = 0;
	public static int itemIndex = 0;
	public static int historyOffset = 0;
	public static int listIndex = 0;
	public static byte heroIndex = 0;
	public static byte dragX = 0;
	public static byte dragY = 0;
	public static byte hoverIndex = 0;
	public static int matchedIndex = 0;
	public static int itemCategory = 0;
	int categoryTab = 0;
	int scrollX2 = 0;
	int lockState = 0;
	int focusSlot2 = 0;
	public static long lastTick = 0L;
	Image logoImage = null;
	Image bannerImage = null;
	Image enemyImage = null;
	static Image uiSprites = null;
	Image cursorImage = null;
	Image panelImage = null;
	Image backgroundImage = null;
	Image bgImage = null;
	Image hudImage = null;
	Image cardImage = null;
	Image portraitImage = null;
	Image playImage = null;
	static int screenWidth = 176;
	static int screenHeight = 208;
	static boolean active = true;
	static boolean pausedFlag = false;
	boolean allowRetreat = false;
	StageMap engine;
	GameState state;
	static int chapter = 0; // used to store current level.
	String messageText;
	String subtitleText;
	static Image[] spriteImages = null;
	static Image[] effectImages = null;
	Graphics backGraphics;
	Image bgImage2;
	Image[] iconImages;
	Image bossImage;
	int[][] positions;
	String[] titles;
	int[][] doorPoints; // x, y of each door.
	int[] doorScenes;
	int scrollX;
	int scrollY;
	boolean hoverFlag;
	int[] cursorPos;
	int[][] effectPos;
	/**
	 * partyTable[i][0] == 1 marks a member, so four members at most.
	 */
	static int[][] partyTable = new int[4][6]; // party members; partyTable[i][0] == 1 marks a member.
	int[] counters2;
	int cursorFocus;
	int[] hintLines;
	String[] labels;
	String[] actionLabels;
	int difficulty;
	String[] choiceList;
	String[] messages;
	static boolean isBusy = false;
	static boolean pauseRequested = false;
	boolean actionDone;
	Random random;
	int moveStep;
	static Vector buffs;
	static Vector dropCandidates;
	Image cardImage2;
	Image badgeImage;
	int introPhase;
	int fadeDelay;
	int fadeAlpha;
	int menuCursor;
	int battleState;
	int[][] battleSlots;
	int[] alive;
	static int battleIndex = 0;
	int cursor;
	static Level currentCandidate = null;
	int animFrame2;
	static int loadCount = 1;
	static byte mode = 0;
	static int progressSlot = 8;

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
			selectPhase = 0;
			hoverIndex = 0;
			scrollX2 = 0;
			lockState = 0;
			// Slots 4 to 6 share the spriteImages entries, so spriteImages must be loaded before
			// this runs. The array is built once and reused by every state that needs it.
			if (effectImages == null) {
				effectImages = new Image[7];
				effectImages[0] = loadImage("Prop01.png");
				effectImages[1] = loadImage("Prop02.png");
				effectImages[2] = loadImage("Prop03.png");
				effectImages[3] = loadImage("Prop04.png");
				effectImages[4] = spriteImages[4];
				effectImages[5] = spriteImages[5];
				effectImages[6] = spriteImages[6];
			}

			dropCandidates = null;
			dropCandidates = new Vector();
			if (focusSide == 0) {
				// Each trigger row is pairs of (item id, minimum energy). For each pair, only the
				// first buff at posX 3 or 4 with that id is checked. A row scores 1 only when
				// every pair is met.
				for (int row = 0; row < GameData.eventTriggers.length; row++) {
					int counting = 0;
					int temptable[][] = new int[GameData.eventTriggers[row].length / 2][2]; // inventory index, energy
					for (int col = 0; col < GameData.eventTriggers[row].length / 2; col++) {
						for (int i = 0; i < buffs.size(); i++) {
							if ((((Tracker) buffs
									.elementAt(i)).getPosX() == 4 || ((Tracker) buffs
									.elementAt(i)).getPosX() == 3)
									&& ((Tracker) buffs
											.elementAt(i)).getPosY() == GameData.eventTriggers[row][col * 2]) {

								if ((((Tracker) buffs
										.elementAt(i))).getEnergy() >= GameData.eventTriggers[row][col * 2 + 1]) { //compare with energy rating
									counting++;
								}
								// A pair with no matching buff leaves its entry at {0, 0}.
								temptable[col][0] = i;
								temptable[col][1] = (((Tracker) buffs
										.elementAt(i))).getEnergy();
								break;
							}
						}
					}
					currentCandidate = new Level(3, row);
					if (counting == GameData.eventTriggers[row].length / 2) { // all requirements met.
						currentCandidate.setScore(1);
					} else {
						currentCandidate.setScore(0);
					}

					currentCandidate.setGrid(temptable);
					dropCandidates.addElement(currentCandidate);
				}
			} else {
				for (int i = 0; i < buffs.size(); i++) {
					if ((((Tracker) buffs.elementAt(i))
							.getPosX()) == 3) {
						currentCandidate = new Level((((Tracker) buffs.elementAt(i))
								.getPosX()),
								(((Tracker) buffs.elementAt(i))
										.getPosY()));
						// Lives holds the index into buffs and timeLeft holds the buff's energy.
						// These entries refer back to buffs by position.
						currentCandidate.setLives(i);
						currentCandidate.setTimeLeft(
								(((Tracker) buffs.elementAt(i))
										.getEnergy()));
						dropCandidates.addElement(currentCandidate);
					}
				}
			}
			break;

		case 85:
			overlayState = 0;
			if (effectImages == null) {
				effectImages = new Image[7];
				effectImages[0] = loadImage("Prop01.png");
				effectImages[1] = loadImage("Prop02.png");
				effectImages[2] = loadImage("Prop03.png");
				effectImages[3] = loadImage("Prop04.png");
				effectImages[4] = spriteImages[4];
				effectImages[5] = spriteImages[5];
				effectImages[6] = spriteImages[6];
			}
			if (badgeImage == null) {
				badgeImage = loadImage("y01.png");
			}
			dropCandidates = null;
			dropCandidates = new Vector();

			if (shopMode == 0) {
				// Chapters from 23 upward index the per-chapter tables, so chapter must be at
				// least 23 here.
				for (int row = 0; row < GameData.shopStock[chapter - 23].length; row++) {
					currentCandidate = new Level(0, GameData.shopStock[chapter - 23][row]);
					dropCandidates.addElement(currentCandidate);
				}
			} else {
				for (int i = 0; i < buffs.size(); i++) {
					if ((((Tracker) buffs.elementAt(i))
							.getPosX()) == 0) {
						currentCandidate = new Level(0,
								(((Tracker) buffs.elementAt(i))
										.getPosY()));
						currentCandidate.setLives(i);
						currentCandidate.setTimeLeft(
								(((Tracker) buffs.elementAt(i))
										.getEnergy()));
						dropCandidates.addElement(currentCandidate);
					}
				}
			}
			break;

		case 86:
			editMode = 0;
			hoverIndex = 0;
			if (effectImages == null) {
				effectImages = new Image[7];
				effectImages[0] = loadImage("Prop01.png");
				effectImages[1] = loadImage("Prop02.png");
				effectImages[2] = loadImage("Prop03.png");
				effectImages[3] = loadImage("Prop04.png");
				effectImages[4] = spriteImages[4];
				effectImages[5] = spriteImages[5];
				effectImages[6] = spriteImages[6];
			}

			categoryTab = 1;
			dropCandidates = null;
			dropCandidates = new Vector();

			if (difficulty3 == 0) {
				// Rows are (flag, id) pairs, and only flag 1 adds an entry. The length-1 bound
				// stops at the last full pair when the length is odd.
				for (int row = 0; row < GameData.tileNames[chapter - 23].length - 1; row += 2) {
					if (GameData.tileNames[chapter - 23][row] == 1) {
						currentCandidate = new Level(1, GameData.tileNames[chapter - 23][row + 1]);
						dropCandidates.addElement(currentCandidate);
					}
				}
			} else {
				for (int i = 0; i < buffs.size(); i++) {
					if ((((Tracker) buffs.elementAt(i))
							.getPosX()) == categoryTab) {
						currentCandidate = new Level(categoryTab,
								(((Tracker) buffs.elementAt(i))
										.getPosY()));
						currentCandidate.setLives(i);
						currentCandidate.setTimeLeft(
								(((Tracker) buffs.elementAt(i))
										.getEnergy()));
						dropCandidates.addElement(currentCandidate);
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
			cardImage2 = loadImage("M-ENEMY012.png");
			break;

		case 89:
			hoverIndex = 0;
			break;
		case 90:
			// If no minimum level matches, matchedIndex keeps its previous value.
			for (int i = 0; i < GameData.selectedIndex; i++) {
				if (GameState.unitStats[GameState.partySlots[heroIndex]][7] == GameState.minLevels[i]) {
					matchedIndex = i;
					break;
				}
			}
			break;

		case 92:
			if (bgImage == null) {
				bgImage = loadImage("Ui3.png");
			}
			if (cardImage == null) {
				cardImage = loadImage("Portrait01.png");
			}
			break;

		case 93:
			// The list for state 103 has four entries. The other list has five, with one extra
			// entry before the last.
			if (pendingScreen == 103) {
				choiceList = new String[] { "\u6e38\u620f\u4fdd\u5b58", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
						"\u9000\u51fa\u6e38\u620f" };
			} else {
				choiceList = new String[] { "\u6e38\u620f\u4fdd\u5b58", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
						"\u79bb\u5f00\u6751\u5e84", "\u9000\u51fa\u6e38\u620f" };
			}
			break;

		case 95:
			actionDone = true;
			if (effectImages == null) {
				effectImages = new Image[7];
				effectImages[0] = loadImage("Prop01.png");
				effectImages[1] = loadImage("Prop02.png");
				effectImages[2] = loadImage("Prop03.png");
				effectImages[3] = loadImage("Prop04.png");
				effectImages[4] = spriteImages[4];
				effectImages[5] = spriteImages[5];
				effectImages[6] = spriteImages[6];
			}
			
			// The previous list is emptied before it is replaced.
			if (dropCandidates != null) {
				dropCandidates.removeAllElements();
				dropCandidates = null;
			}
			detailMode = 0;
			dropCandidates = new Vector();
			for (int i = 0; i < buffs.size(); i++) {
				if (itemCategory < 3) {
					if ((((Tracker) buffs.elementAt(i))
							.getPosX()) == itemCategory) {
						currentCandidate = new Level(itemCategory,
								(((Tracker) buffs.elementAt(i))
										.getPosY()));
						currentCandidate.setLives(i);
						currentCandidate.setTimeLeft(
								(((Tracker) buffs.elementAt(i))
										.getEnergy()));
						dropCandidates.addElement(currentCandidate);
					}
				} else if (itemCategory == 3) {
					// With difficulty 1, only posX 4 entries with posY above 22 are listed.
					// Otherwise posX 3 and posX 4 are listed together.
					if (difficulty == 1) {
						if (((Tracker) buffs.elementAt(i))
								.getPosX() == 4
								&& ((Tracker) buffs
										.elementAt(i)).getPosY() > 22) {
							currentCandidate = new Level((((Tracker) buffs
									.elementAt(i)).getPosX()),
									(((Tracker) buffs.elementAt(i))
											.getPosY()));
							currentCandidate.setLives(i);
							currentCandidate.setTimeLeft((((Tracker) buffs
									.elementAt(i)).getEnergy()));
							dropCandidates.addElement(currentCandidate);
						}
					} else {
						if ((((Tracker) buffs.elementAt(i))
								.getPosX()) == itemCategory
								|| (((Tracker) buffs.elementAt(i))
										.getPosX()) == 4) {
							currentCandidate = new Level((((Tracker) buffs
									.elementAt(i)).getPosX()),
									(((Tracker) buffs.elementAt(i))
											.getPosY()));
							currentCandidate.setLives(i);
							currentCandidate.setTimeLeft((((Tracker) buffs
									.elementAt(i)).getEnergy()));
							dropCandidates.addElement(currentCandidate);
						}
					}
				} else {
					if ((((Tracker) buffs.elementAt(i))
							.getPosX()) == 5) {
						currentCandidate = new Level((((Tracker) buffs.elementAt(i))
								.getPosX()), (((Tracker) buffs
								.elementAt(i)).getPosY()));
						currentCandidate.setLives(i);
						currentCandidate.setTimeLeft((((Tracker) buffs
								.elementAt(i)).getEnergy()));
						dropCandidates.addElement(currentCandidate);
					}
				}
			}		
			break;

		case 96:
			// With one party member the hero index starts at 1, otherwise at 0.
			if (GameState.partyCount > 1) {
				heroIndex = 0;
			} else {
				heroIndex = 1;
			}
			dragX = 0;
			dragY = 0;
			break;

		case 97:
			itemIndex = 0;
			cursorFocus = 0;
			if (listSubpage == 98) {
				// Walks the spawn table from its last row down. Rows whose column 1 is above
				// storyProgress are skipped, and j follows k, so each of the five slots takes the
				// first reachable row at or below j.
				int j = GameData.mapSpawnTable.length - 1;
				for (int i = 0; i < 5; i++) {
					for (int k = j; k >= 0; k--) {

						if (GameState.storyProgress < GameData.mapSpawnTable[k][1]) {
							j--;
							continue;
						}
						if (GameData.mapSpawnTable[k][0] > 1) { // random item of a category
							int category = GameData.mapSpawnTable[k][3];
							// This replaces any list already held in dropCandidates, and the field
							// is left null after the pick.
							dropCandidates = new Vector();
							for (int itemId = 0; itemId < 23; itemId++) {
								if (GameData.itemDrops[itemId][GameData.itemDrops[itemId].length - 1] == category) {
									currentCandidate = new Level(
											GameData.itemDrops[itemId][0],
											itemId);
									dropCandidates.addElement(currentCandidate);
								}
							}
							currentCandidate = null;
							counters2[i] = ((Level) dropCandidates
									.elementAt(Math.abs(random.nextInt()
											% dropCandidates
													.size()))).getStage();
							dropCandidates.removeAllElements();
							dropCandidates = null;

						} else if (GameData.mapSpawnTable[k][0] == 0) { // random value in a fixed range
							// Gives a value from column 3 up to one below column 4. For example,
							// 10 and 15 give 10..14. Column 4 must be larger than column 3.
							counters2[i] = Math
									.abs(random.nextInt()
											% (GameData.mapSpawnTable[k][4] - 
											GameData.mapSpawnTable[k][3])) + GameData.mapSpawnTable[k][3];
						} else { // one of two fixed items.
							// Picks column 3 or column 4 with equal odds.
							counters2[i] = GameData.mapSpawnTable[k][3 + Math
									.abs(random.nextInt() % 2)];
						}

						// After a pick, j steps down one row for the first four slots only, while
						// it is above zero. The last slot leaves j on its own row, and
						// historyOffset keeps that row.
						if (j > 0) {
							if (i < 4) {
								j--;
							}
						}
						break;
					}
				}

				historyOffset = j;
			} else {
				for (int i = 0; i < partyTable.length; i++) {
					if (partyTable[i][0] == 1) {
						cursorFocus++;
					}
				}
				if (cursorFocus > 0) {
					hintLines = new int[cursorFocus];
					int j = 0;
					for (int i = 0; i < partyTable.length; i++) {
						if (partyTable[i][0] == 1) {
							hintLines[j] = i;
							j++;
						}
					}
	
					listIndex = 0;
					itemIndex = hintLines[listIndex];
				}
	
			}
			break;

		case 98:
			if (cardImage == null) {
				cardImage = loadImage("Portrait01.png");
			}
			if (portraitImage == null) {
				portraitImage = loadImage("Portrait02.png");
			}
			this.engine.loadStage(chapter, 0, 0);
			actionCount = 0;
			sceneStep = 0;
			moveStep = 0;
			focusSlot2 = 0;
			// start at the centre of the first door rectangle
			scrollX = GameData.doorRects[chapter - 23][focusSlot2][0] + GameData.doorRects[chapter - 23][focusSlot2][2] / 2;
			scrollY = GameData.doorRects[chapter - 23][focusSlot2][1] + GameData.doorRects[chapter - 23][focusSlot2][3] / 2;
			this.engine.drawScene(backGraphics, 1);
			isBusy = true;
			triggerEvent(-1);
			break;

		case 100:
			this.engine.loadStage(1, 0, 0);
			messageText = messages[42];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			isBusy = true;
			break;

		case 102:
			if (uiSprites == null) {
				uiSprites = loadImage("Ui1.png");
			}
			if (playImage == null) {
				playImage = loadImage("M-play01.png");
			}
			if (panelImage == null) {
				panelImage = loadImage("Ui5.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("Ui2.png");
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
			this.engine.loadStage(chapter, 0, 0);
			if (cursorImage == null) {
				cursorImage = loadImage("Ui4.png");
			}
			isBusy = true;
			break;

		case 104:
			if (effectImages == null) {
				effectImages = new Image[7];
				effectImages[0] = loadImage("Prop01.png");
				effectImages[1] = loadImage("Prop02.png");
				effectImages[2] = loadImage("Prop03.png");
				effectImages[3] = loadImage("Prop04.png");
				effectImages[4] = spriteImages[4];
				effectImages[5] = spriteImages[5];
				effectImages[6] = spriteImages[6];
			}
			break;

		case 108:
			// Progress is saved in progressSlot before every quest is updated and event 7 fires.
			GameData.progressTable[progressSlot] = GameState.storyProgress;
			for (int i = 0; i < GameData.questTable.length; i++) {
				updateQuest(i);
			}
			triggerEvent(7);
			break;

		case 114:
			this.engine.loadStage(9, 0, 0);
			messageText = messages[46];
			subtitleText = messages[48];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			isBusy = true;
			break;
		case 115:
			this.engine.loadStage(12, 0, 0);
			messageText = messages[47];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			isBusy = true;
			break;

		case 121:
			this.engine.loadStage(3, 0, 0);
			messageText = messages[44];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			isBusy = true;
			break;

		case 122:
			this.engine.loadStage(5, 0, 0);
			messageText = messages[45];
			subtitleText = messages[43];
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			isBusy = true;
			break;

		case 123:
			this.engine.loadStage(20, 0, 0);
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			this.engine.drawTilesAt(backGraphics, 2, 0);

			messageText = messages[49];
			subtitleText = messages[43];

			state = new GameState();
			bgImage2 = loadImage(GameState.creatureIDs[20]);
			isBusy = true;
			break;

		case 124:
			animFrame2 = 0;
			fadeAlpha = 0;
			fadeDelay = 0;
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
			if (bgImage2 == null) {
				bgImage2 = loadImage(GameState.creatureIDs[20]);
			}
			break;

		case 125:
			loadCount = 5;
			// The game state is advanced 50 steps before the party slots are fixed.
			for (int i = 0; i < 50; i++) {
				GameState.advance();
			}
			GameState.partySlots[0] = 1;
			GameState.partySlots[1] = 3;

			StageMap.playerSprite = null;
			this.engine.scrollX = 0;
			this.engine.scrollY = 0;
			this.engine.facing = 2;
			chapter = 27;
			this.engine.loadStage(18, 0, -32);
			// At 176 by 208, the camera and first effect sit at 80, 72, with the sprite offset by
			// 8 and 32 from the centre.
			StageMap.cameraX = screenWidth / 2 - 8;
			StageMap.cameraY = screenHeight / 2 - 32;
			effectPos[0][0] = screenWidth / 2 - 8;
			effectPos[0][1] = screenHeight / 2 - 32;
			cursorPos[1] = screenHeight / 2 - 32;

			dialogPhase = -1;
			animFrame3 = -2;

			if (cardImage == null) {
				cardImage = loadImage("Portrait01.png");
			}
			if (bossImage == null) {
				bossImage = loadImage("M-ENEMY08.png");
			}
			if (cursorImage == null) {
				cursorImage = loadImage("Ui4.png");
			}
			isBusy = true;
			allowRetreat = false;

			break;
		case 126:
			isBusy = true;
			pausedFlag = false;
			this.engine.drawScene(backGraphics, 1);
			battleSlots = null;
			GameState.slotValues = null;
			GameState.slotCounts = null;
			spriteImages[13] = null;
			cursor = 0;

			// The stage row holds the enemy count at [0] and the leading creature at [1]. Each
			// later slot i has its creature at [i*2] and its chance at [i*2+1].
			battleSlots = new int[GameState.stageSlots[chapter][battleIndex][0]][];
			alive = new int[GameState.stageSlots[chapter][battleIndex][0]];
			GameState.slotValues = new int[GameState.partyCount];
			GameState.slotCounts = new int[GameState.stageSlots[chapter][battleIndex][0]];
			GameState.hasHealer = false;

			// The healer flag is set when any party member has stat 8 equal to 6. A single-member
			// party never has it.
			if (GameState.partyCount > 1) {
				for (int k = 0; k < GameState.partyCount; k++) {
					if (GameState.unitStats[GameState.partySlots[k]][8] == 6) {
						GameState.hasHealer = true;
						break;
					}
				}
			} else {
				GameState.hasHealer = false;
			}

			for (int i = 0; i < alive.length; i++) {
				alive[i] = i;
			}
			// These references are dropped before the new icons load for this battle.
			if (iconImages != null) {
				for (int j = 0; j < iconImages.length; j++) {
					iconImages[j] = null;
				}
				iconImages = null;
			}

			// Each battle slot holds the creature id first and then its skills. The +2 leaves one
			// extra trailing entry at zero.
			battleSlots[0] = new int[GameState.skillLists[GameState.stageSlots[chapter][battleIndex][1]].length + 2];
			battleSlots[0][0] = GameState.stageSlots[chapter][battleIndex][1];
			for (int k = 0; k < GameState.skillLists[battleSlots[0][0]].length; k++) {
				battleSlots[0][k + 1] = GameState.skillLists[battleSlots[0][0]][k];
			}

			addEffect(battleSlots[0][0]);// add effect
			iconImages = new Image[GameState.stageSlots[chapter][battleIndex][0]];
			iconImages[0] = loadImage(GameState.creatureIDs
					[GameState.stageSlots[chapter][battleIndex][1]]);

			for (int i = 1; i < battleSlots.length; i++) {
				// The roll is 0..99 and passes when it is at or below the chance, so a chance of
				// 30 passes on 31 of 100 values. A failed roll fills the slot with the leading
				// creature, and that creature gets no addEffect call.
				if (Math.abs(random.nextInt() % 100) <= GameState.stageSlots[chapter][battleIndex][i * 2 + 1]) {

					battleSlots[i] = new int[GameState.skillLists[GameState.stageSlots[chapter][battleIndex][i * 2]].length + 2];
					battleSlots[i][0] = GameState.stageSlots[chapter][battleIndex][i * 2];
					iconImages[i] = loadImage(GameState.creatureIDs
							[GameState.stageSlots[chapter][battleIndex][i * 2]]);
					addEffect(battleSlots[i][0]);// add
													// effect.
				} else {
					battleSlots[i] = new int[GameState.skillLists[GameState.stageSlots[chapter][battleIndex][1]].length + 2];
					battleSlots[i][0] = battleSlots[0][0];
					iconImages[i] = loadImage(GameState.creatureIDs
							[GameState.stageSlots[chapter][battleIndex][1]]);
				}

				for (int k = 0; k < GameState.skillLists[battleSlots[i][0]].length; k++) {
					battleSlots[i][k + 1] = GameState.skillLists[battleSlots[i][0]][k];
				}
			}

			battleState = 0;
			menuCursor = 0;
			itemTick = 0;
			menuRow = 0;
			pendingB = 0;
			activeUnit = 0;
			GameData.turnCounter = 0;

			// Only counts 1 to 3 set positions. Any other count keeps the previous array.
			switch (GameState.stageSlots[chapter][battleIndex][0]) {
			case 1: // 1 vs 1
				positions = null;
				positions = new int[][] { { 85, 75 } };
				break;
			case 2: // 1 vs 2
				positions = null;
				positions = new int[][] { { 120, 35 }, { 85, 75 } };
				break;
			case 3: // 1 vs 3
				positions = null;
				positions = new int[][] { { 120, 35 }, { 85, 75 },
						{ 120, 115 } };
				break;
			}

			break;

		case 127:
			levelSlot = 1;
			hoverFlag = false;
			// Takes the door point for the current chapter. If no door matches, scrollX and
			// scrollY keep their previous values.
			for (int i = 0; i < doorScenes.length; i++) {
				if (doorScenes[i] == chapter) {
					scrollX = doorPoints[i][0];
					scrollY = doorPoints[i][1];
					break;
				}
			}
			if (logoImage == null) {
				logoImage = loadImage("GAME-MOV1.png");
			}
			if (hudImage == null) {
				hudImage = loadImage("Ui6.png");
			}
			isBusy = true;
			break;

		default:
			break;
		}
	}

}
