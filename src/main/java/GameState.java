import java.util.Timer;
import java.util.TimerTask;

/**
 * The party and its progress, plus the character, job and monster tables the game runs on.
 *
 * Characters are ids 0 to 3. partyOrder maps a party slot to a character id; slots 0 to 2 fight
 * and slot 3 is the reserve. With a single member the code uses slot 1, so partyOrder stays the
 * identity {0, 1, 2, 3} in the main game and memberCount alone says who is in the party.
 * Per character, stats holds the current values and maxStats the values computed from job,
 * level and equipment. Columns of both: 1 HP, 2 AP, 3 AT, 4 MA, 5 DF (percent cut of damage
 * taken); stats also keeps 7 the job (a jobStats row) and 8 the status (0 standing, 6 down).
 */
public class GameState {

	/**
	 * Layered sprites, one set per sprite id (0-3 the characters, 4-15 effects), 7 actions each
	 * and 16 frames per action. A frame is a flat list of (part, x offset, y offset) triples.
	 * The art is not known, so every frame shows two parts of one blank rectangle.
	 */
	int[][][][] partLayouts;
	/**
	 * The sprite parts: {spriteImages index, x, y, w, h}. Sheets 4, 5 and 6 would mean "the
	 * equipped weapon" to the drawing code, and sheet 13 is reloaded per skill, so the
	 * placeholder part uses sheet 0 (Sorcery01.png).
	 */
	int[][] partSprites;

	GameState() {
		int[] frame = {0, 0, 0, 0, 0, 0};
		int[][] strip = new int[16][];
		for (int i = 0; i < strip.length; i++) {
			strip[i] = frame;
		}
		int[][][] actions = new int[7][][];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = strip;
		}
		partLayouts = new int[16][][][];
		for (int i = 0; i < partLayouts.length; i++) {
			partLayouts[i] = actions;
		}
		partSprites = new int[][] {{0, 0, 0, 16, 16}};
	}

	// The party's level (1-99) and the experience gathered towards the next one.
	static int level;
	static int expGained;
	/**
	 * Experience needed to go from level i - 1 to level i. Index 100 exists because the status
	 * screen reads [level + 1].
	 */
	static int[] expNeeded = new int[101];
	static int gold;
	/** Reputation: battles, quests and the ranking of the knights. */
	static int score;
	static int rank;
	static int memberCount;
	/** Milliseconds since init(), kept up by a timer. */
	static int timeMillis;
	/** Set while some member is down; the revive skill (22) needs it. */
	static boolean anyDown;
	// AP pools of the current battle, one per member and one per enemy.
	static int[] partyEnergy;
	static int[] enemyEnergy;

	static int[] partyOrder = new int[4];
	static int[][] stats = new int[4][9];
	static int[][] maxStats = new int[4][9];
	/** Per character: 0 weapon (GameData.weaponStats), 1 and 3 accessories (GameData.accessoryData), 2 armour (GameData.armorStats); -1 empty. */
	static int[][] equipped = new int[4][4];
	/** Per character: 34 (the normal attack) first, then the job's skills, then the equipment's. */
	static int[][] skillIds = new int[4][14];
	static int[] skillCounts = new int[4];

	static String[] memberNames = {"角色1", "角色2", "角色3", "角色4"};
	/** Cell of each character in row 0 of Portrait01.png. */
	static int[] portraitOffsets = {0, 1, 2, 3};
	/**
	 * Per character: HP, AP, AT, MA and DF at level 0, the gain per level of HP, AP, AT and MA,
	 * and the number of levels per point of DF.
	 */
	static int[][] partyData = {
			{80, 20, 20, 8, 8, 14, 1, 4, 1, 5},
			{70, 25, 17, 12, 5, 12, 1, 3, 2, 6},
			{55, 30, 12, 20, 3, 9, 1, 2, 4, 8},
			{60, 35, 15, 16, 4, 10, 1, 3, 3, 7},
	};

	/** The jobs held so far; GameData.heldJobCount counts them. */
	static int[] heldJobs = new int[20];
	/**
	 * One row per GameData.jobTable entry: required level, HP, AP, AT and MA in percent, DF
	 * bonus, then the skills the job gives.
	 */
	static int[][] jobStats = {
			{1, 100, 100, 100, 100, 0},
			{3, 120, 100, 120, 70, 3, 41},
			{8, 130, 90, 115, 80, 8, 25, 44},
			{20, 140, 110, 140, 80, 10, 25, 29, 43},
			{3, 100, 100, 80, 120, 2, 16, 18, 19, 45},
			{5, 85, 110, 70, 140, 0, 0, 4, 8, 12},
			{18, 110, 110, 80, 150, 5, 17, 20, 21, 22, 32},
			{22, 90, 120, 70, 170, 2, 1, 2, 5, 6, 9, 10, 13, 14},
			{5, 105, 120, 110, 80, 2, 26, 44},
			{6, 95, 130, 105, 80, 2, 42, 43},
			{18, 100, 140, 130, 80, 4, 23, 31, 43},
			{24, 105, 150, 130, 110, 5, 12, 13, 30, 43},
			{12, 115, 110, 115, 115, 4, 0, 8, 27, 41},
			{22, 130, 110, 130, 130, 8, 5, 9, 25, 28},
			{26, 140, 110, 150, 110, 10, 23, 24, 33, 42},
			{30, 140, 130, 160, 90, 10, 25, 27, 29, 41, 43},
			{26, 145, 125, 150, 100, 12, 15, 25, 29, 44},
			{30, 150, 115, 145, 120, 14, 20, 25, 28, 44},
			{35, 150, 125, 150, 150, 15, 21, 22, 25, 32, 45},
			{40, 160, 140, 170, 170, 15, 3, 7, 11, 15, 24, 33},
	};

	static String[] monsterImageFiles = {
			"Monster00.png", "Monster01.png", "Monster02.png", "Monster03.png", "Monster04.png",
			"Monster05.png", "Monster06.png", "Monster07.png", "Monster08.png", "Monster09.png",
			"Monster10.png", "Monster11.png", "Monster12.png", "Monster13.png", "Monster14.png",
			"Monster15.png", "Monster16.png", "Monster17.png", "Monster18.png", "Monster19.png",
			"Monster20.png", "Monster21.png", "Monster22.png", "Monster23.png", "Monster24.png",
			"Monster25.png", "Monster26.png", "Monster27.png", "Monster28.png", "Monster29.png",
			"Monster30.png", "Monster31.png", "Monster32.png", "Monster33.png", "Monster34.png",
			"Monster35.png", "Monster36.png", "Monster37.png", "Monster38.png", "Monster39.png",
	};
	/**
	 * One row per creature id: 0 number (the trophy id a kill leaves, one-based into
	 * monsterNames), 1 HP, 2 AP, 3 AT, 4 DF, 5-7 drop kind, id and chance, 8-10 second drop,
	 * 11 attack skill, 12 unused, 13 special skill (-1 none), 14 its chance, 15 experience.
	 * A battle copies a row behind the creature id, so it must keep 16 columns. Drops are of
	 * kind 0, 1, 2 or 4; chance -1 never drops.
	 */
	static int[][] monsterStats = {
			{1, 30, 10, 8, 0, 4, 23, 20, 4, 36, 10, 37, 0, -1, 0, 5},
			{2, 36, 12, 9, 0, 4, 11, 20, 4, 23, 10, 38, 0, -1, 0, 6},
			{3, 40, 10, 10, 5, 4, 23, 20, 4, 29, 10, 35, 0, -1, 0, 6},
			{4, 45, 14, 10, 5, 4, 13, 20, 4, 36, 10, 36, 0, -1, 0, 7},
			{5, 50, 12, 11, 5, 4, 14, 20, 4, 23, 15, 37, 0, -1, 0, 7},
			{6, 55, 16, 12, 5, 4, 15, 20, 4, 30, 10, 39, 0, -1, 0, 8},
			{7, 60, 15, 13, 10, 4, 16, 20, 4, 37, 10, 38, 0, -1, 0, 9},
			{8, 65, 18, 14, 10, 4, 11, 25, 4, 24, 10, 40, 0, -1, 0, 10},
			{9, 80, 20, 18, 5, 4, 20, 20, 4, 23, 15, 35, 0, -1, 0, 15},
			{10, 90, 22, 19, 5, 4, 13, 20, 4, 29, 15, 37, 0, -1, 0, 16},
			{11, 95, 24, 20, 10, 4, 20, 20, 4, 36, 15, 36, 0, -1, 0, 17},
			{12, 100, 25, 22, 10, 4, 14, 20, 4, 24, 10, 38, 0, -1, 0, 18},
			{13, 110, 26, 23, 10, 4, 15, 20, 4, 31, 10, 39, 0, -1, 0, 20},
			{14, 120, 28, 24, 10, 4, 16, 20, 4, 37, 15, 35, 0, -1, 0, 21},
			{15, 130, 30, 26, 15, 4, 20, 25, 4, 24, 10, 40, 0, -1, 0, 23},
			{16, 140, 32, 28, 15, 4, 17, 20, 4, 38, 10, 37, 0, -1, 0, 25},
			{17, 180, 30, 35, 10, 4, 21, 20, 4, 24, 15, 36, 0, -1, 0, 35},
			{18, 200, 34, 38, 10, 4, 17, 20, 4, 32, 10, 38, 0, -1, 0, 38},
			{19, 215, 36, 40, 15, 4, 21, 20, 4, 43, 10, 35, 0, -1, 0, 41},
			{20, 230, 40, 44, 15, 4, 17, 25, 4, 38, 10, 39, 0, -1, 0, 44},
			// number 21: its attack in stage 1 fires event 9, its fall sets flag 20
			{21, 300, 30, 30, 10, 4, 25, 30, 0, 3, 20, 38, 0, -1, 0, 40},
			{22, 260, 44, 48, 20, 4, 21, 25, 4, 33, 10, 37, 0, -1, 0, 50},
			{23, 350, 40, 60, 15, 4, 22, 20, 4, 25, 10, 35, 0, -1, 0, 70},
			{24, 380, 44, 64, 15, 4, 18, 20, 4, 34, 10, 36, 0, -1, 0, 75},
			{25, 410, 46, 68, 20, 4, 22, 20, 4, 44, 10, 37, 0, -1, 0, 80},
			{26, 440, 50, 72, 20, 4, 18, 25, 4, 39, 10, 38, 0, -1, 0, 88},
			{27, 470, 52, 76, 25, 4, 19, 20, 4, 25, 10, 39, 0, -1, 0, 94},
			{28, 500, 55, 80, 25, 4, 22, 25, 4, 40, 10, 40, 0, -1, 0, 100},
			{29, 700, 50, 100, 20, 4, 12, 20, 4, 26, 10, 35, 0, -1, 0, 130},
			{30, 760, 54, 108, 20, 4, 19, 20, 4, 45, 10, 36, 0, -1, 0, 140},
			// number 31: its fall fires event 10 (stages 5 and 11)
			{31, 450, 45, 45, 20, 0, 5, 40, 4, 40, 30, 39, 0, 1, 20, 120},
			{32, 820, 58, 116, 25, 4, 12, 25, 4, 41, 10, 37, 0, -1, 0, 150},
			{33, 880, 62, 124, 25, 4, 18, 20, 4, 26, 15, 38, 0, -1, 0, 160},
			{34, 940, 66, 132, 30, 4, 19, 20, 4, 46, 10, 39, 0, -1, 0, 170},
			{35, 1000, 70, 140, 30, 4, 12, 20, 4, 41, 10, 40, 0, -1, 0, 180},
			{36, 1400, 60, 170, 25, 4, 26, 20, 4, 42, 10, 35, 0, -1, 0, 250},
			{37, 1700, 70, 200, 30, 4, 26, 25, 4, 46, 15, 37, 0, -1, 0, 285},
			{38, 2000, 80, 230, 35, 4, 26, 30, 4, 42, 15, 38, 0, 1, 15, 320},
			// the prologue's boss: the party has to lose
			{39, 60000, 150, 1200, 50, 4, 26, -1, 4, 26, -1, 35, 0, -1, 0, 0},
			// number 48: its fall sets flags 24 and 25
			{48, 800, 50, 85, 25, 2, 12, 40, 4, 42, 30, 38, 0, 1, 20, 150},
	};
	/** Full bars of the bestiary for HP, AP, AT and DF. */
	static int[] statCaps = {2000, 100, 250, 60};
	/** By creature id in the bestiary, by number - 1 on the quest board. */
	static String[] monsterNames = new String[99];
	static String[] monsterDescriptions = new String[40];

	/**
	 * Per stage (0-22, 27 the prologue; the towns 23-26 have no battles), one row per enemy type
	 * of the stage map (stage 1 also has its special enemy, type 9): {count (1-3), leading creature, creature 2, its chance, creature 3, its
	 * chance}. A failed chance repeats the leading creature.
	 */
	static int[][][] stageSlots = {
			{{1, 0, 0, 0, 0, 0}, {2, 1, 0, 50, 0, 0}, {2, 2, 1, 50, 0, 0}, {3, 0, 1, 40, 2, 30}},
			{{2, 3, 4, 50, 0, 0}, {1, 4, 0, 0, 0, 0}, {3, 5, 3, 40, 4, 30}, {2, 6, 5, 50, 0, 0}, {1, 6, 0, 0, 0, 0},
					{2, 7, 6, 40, 0, 0}, {3, 3, 7, 40, 6, 30}, {2, 7, 5, 50, 0, 0}, {2, 6, 7, 50, 0, 0},
					{1, 20, 0, 0, 0, 0}},
			{{2, 8, 9, 50, 0, 0}, {2, 9, 10, 50, 0, 0}, {3, 10, 8, 40, 9, 30}},
			{{1, 8, 0, 0, 0, 0}, {2, 9, 8, 50, 0, 0}, {2, 10, 11, 50, 0, 0}, {3, 11, 12, 40, 13, 30}, {2, 12, 13, 50, 0, 0},
					{3, 13, 11, 40, 10, 30}},
			{{2, 11, 12, 50, 0, 0}, {2, 12, 13, 50, 0, 0}, {3, 13, 11, 40, 12, 30}},
			{{2, 16, 17, 50, 0, 0}, {2, 17, 18, 50, 0, 0}, {3, 18, 16, 40, 17, 30}, {1, 30, 0, 0, 0, 0}},
			{{2, 18, 19, 50, 0, 0}, {2, 19, 21, 50, 0, 0}, {3, 21, 18, 40, 19, 30}},
			{{1, 22, 0, 0, 0, 0}, {2, 22, 23, 50, 0, 0}, {2, 23, 24, 50, 0, 0}, {3, 24, 25, 40, 22, 30}, {2, 25, 24, 50, 0, 0},
					{3, 25, 23, 40, 22, 30}},
			{{2, 24, 25, 50, 0, 0}, {2, 25, 26, 50, 0, 0}, {3, 26, 24, 40, 25, 30}},
			{{2, 26, 27, 50, 0, 0}, {2, 27, 26, 50, 0, 0}},
			{{2, 28, 29, 50, 0, 0}, {2, 29, 28, 50, 0, 0}, {3, 28, 29, 40, 31, 30}, {2, 31, 28, 50, 0, 0}},
			{{2, 29, 31, 50, 0, 0}, {2, 31, 32, 50, 0, 0}, {3, 32, 29, 40, 31, 30}, {1, 30, 0, 0, 0, 0}},
			{{2, 31, 32, 50, 0, 0}, {2, 32, 33, 50, 0, 0}, {3, 33, 31, 40, 32, 30}, {2, 34, 33, 50, 0, 0},
					{3, 34, 32, 40, 33, 30}},
			{{1, 32, 0, 0, 0, 0}, {2, 33, 32, 50, 0, 0}, {2, 34, 33, 50, 0, 0}, {3, 28, 33, 40, 34, 30}, {2, 33, 34, 50, 0, 0},
					{3, 34, 28, 40, 32, 30}},
			{{2, 14, 15, 50, 0, 0}, {2, 15, 12, 50, 0, 0}, {3, 12, 14, 40, 15, 30}},
			{{2, 13, 14, 50, 0, 0}, {2, 14, 15, 50, 0, 0}, {3, 15, 13, 40, 14, 30}},
			{{2, 25, 26, 50, 0, 0}, {2, 26, 27, 50, 0, 0}, {3, 27, 25, 40, 26, 30}},
			{{2, 33, 34, 50, 0, 0}, {2, 34, 31, 50, 0, 0}, {3, 31, 33, 40, 34, 30}},
			{{2, 35, 36, 50, 0, 0}, {2, 36, 35, 50, 0, 0}, {3, 35, 36, 40, 37, 30}, {1, 37, 0, 0, 0, 0}},
			{{1, 0, 0, 0, 0, 0}, {2, 1, 0, 50, 0, 0}, {2, 2, 1, 50, 0, 0}, {3, 0, 1, 40, 2, 30}},
			{{2, 35, 36, 50, 0, 0}, {2, 36, 37, 50, 0, 0}, {3, 37, 35, 40, 36, 30}, {2, 35, 37, 50, 0, 0},
					{3, 36, 37, 40, 35, 30}},
			{{2, 36, 37, 50, 0, 0}, {2, 37, 35, 50, 0, 0}, {3, 37, 36, 40, 35, 30}},
			{{2, 35, 36, 50, 0, 0}, {2, 36, 37, 50, 0, 0}, {3, 37, 36, 40, 35, 30}, {1, 37, 0, 0, 0, 0}},
			{}, {}, {}, {},
			{{2, 5, 5, 50, 0, 0}, {1, 38, 0, 0, 0, 0}},
	};

	private static Timer clock;

	static {
		for (int i = 1; i < expNeeded.length; i++) {
			expNeeded[i] = 20 * i + 5 * i * i;
		}
		// Placeholder names: no text for the monsters is known. Number 48 is creature 39.
		for (int i = 0; i < monsterNames.length; i++) {
			monsterNames[i] = "怪物" + (i < 9 ? "0" : "") + (i + 1);
		}
		monsterNames[47] = monsterNames[39];
		for (int i = 0; i < monsterDescriptions.length; i++) {
			monsterDescriptions[i] = "";
		}
	}

	/**
	 * Once, when the game starts: starts the clock and sets up a fresh game.
	 */
	static void init() {
		if (clock == null) {
			final long start = System.currentTimeMillis();
			clock = new Timer();
			clock.schedule(new TimerTask() {
				public void run() {
					timeMillis = (int) (System.currentTimeMillis() - start);
				}
			}, 0, 200);
		}
		reset();
	}

	/**
	 * A fresh game: level 1, character 1 alone, every character a villager (job 0) with a
	 * weapon in hand and full HP, nothing carried and no creature met, the world map not yet
	 * reached.
	 */
	static void reset() {
		GameScreen.worldMapReached = 0;
		// the hero fights alone from the middle slot
		GameScreen.focusSlot = 1;
		GameScreen.activeMember = 1;
		GameScreen.inventory.removeAllElements();
		GameScreen.seenCreatures.removeAllElements();
		level = 1;
		expGained = 0;
		gold = 300;
		score = 0;
		rank = 0;
		memberCount = 1;
		anyDown = false;
		partyEnergy = null;
		enemyEnergy = null;
		for (int i = 0; i < heldJobs.length; i++) {
			heldJobs[i] = 0;
		}
		GameData.heldJobCount = 1;
		for (int c = 0; c < 4; c++) {
			partyOrder[c] = c;
			for (int k = 0; k < 9; k++) {
				stats[c][k] = 0;
				maxStats[c][k] = 0;
			}
			// Character 0 can only hold spears (weapons 27-34), the others anything else. The
			// weapon slot is never left empty.
			equipped[c][0] = c == 0 ? 27 : 0;
			equipped[c][1] = -1;
			equipped[c][2] = -1;
			equipped[c][3] = -1;
			recomputeCharacter(c);
			stats[c][1] = maxStats[c][1];
		}
	}

	/** A level without experience (the prologue's veterans get 50 of them). */
	static void raiseLevel() {
		if (level < 99) {
			level++;
		}
		for (int c = 0; c < 4; c++) {
			recomputeCharacter(c);
		}
	}

	/**
	 * After a battle raised the level by one: pays the experience of that level, takes any
	 * further level the rest still covers, and recomputes everyone.
	 */
	static void applyLevelUp() {
		expGained -= expNeeded[level];
		while (level < 99 && expGained >= expNeeded[level + 1]) {
			level++;
			expGained -= expNeeded[level];
		}
		if (expGained < 0) {
			expGained = 0;
		}
		for (int c = 0; c < 4; c++) {
			recomputeCharacter(c);
		}
	}

	/** Recomputes the member in party slot hero after a change of job or equipment. */
	static void refreshStats(int hero) {
		recomputeCharacter(partyOrder[hero]);
	}

	/** Rest: everyone stands again with full HP. */
	static void refreshParty() {
		for (int c = 0; c < 4; c++) {
			for (int k = 1; k < 6; k++) {
				stats[c][k] = maxStats[c][k];
			}
			stats[c][8] = 0;
		}
		anyDown = false;
	}

	/** A story event: every character is recomputed and restored. */
	static void refresh() {
		for (int c = 0; c < 4; c++) {
			recomputeCharacter(c);
		}
		refreshParty();
	}

	/** Opens job jobId in heldJobs; a job already there is not added again. */
	static void unlock(int jobId) {
		if (jobId < 0 || jobId >= jobStats.length) {
			return;
		}
		for (int i = 0; i < GameData.heldJobCount; i++) {
			if (heldJobs[i] == jobId) {
				return;
			}
		}
		if (GameData.heldJobCount < heldJobs.length) {
			heldJobs[GameData.heldJobCount] = jobId;
			GameData.heldJobCount++;
		}
	}

	/** The answer of a story choice: character 1 takes up job jobId, which joins heldJobs. */
	static void assignStoryJob(int jobId) {
		unlock(jobId);
		stats[1][7] = jobId;
		recomputeCharacter(1);
	}

	/**
	 * Character c's maximum stats and skills from job, level and equipment. The current AP, AT,
	 * MA and DF follow the maximum; a standing member's HP moves by as much as its maximum.
	 */
	private static void recomputeCharacter(int c) {
		int[] base = partyData[c];
		int[] job = jobStats[stats[c][7]];
		int hp = (base[0] + base[5] * level) * job[1] / 100;
		int ap = (base[1] + base[6] * level) * job[2] / 100;
		int at = (base[2] + base[7] * level) * job[3] / 100;
		int ma = (base[3] + base[8] * level) * job[4] / 100;
		int df = base[4] + level / base[9] + job[5];
		int n = 0;
		skillIds[c][n++] = 34;
		for (int i = 6; i < job.length; i++) {
			skillIds[c][n++] = job[i];
		}
		for (int slot = 0; slot < 4; slot++) {
			int id = equipped[c][slot];
			if (id < 0) {
				continue;
			}
			int[] item;
			if (slot == 0) {
				item = GameData.weaponStats[id];
			} else if (slot == 2) {
				item = GameData.armorStats[id];
			} else {
				item = GameData.accessoryData[id];
			}
			at += item[5];
			df += item[6];
			ma += item[7];
			hp += item[8];
			// 35-40 are the monsters' attacks and have no passive rate.
			int skill = item[10];
			if ((skill > 0 && skill <= 34 || skill >= 41 && skill <= 45) && n < skillIds[c].length) {
				skillIds[c][n++] = skill;
			}
		}
		skillCounts[c] = n;
		int oldHp = maxStats[c][1];
		maxStats[c][1] = Math.max(hp, 1);
		maxStats[c][2] = Math.max(ap, 0);
		maxStats[c][3] = Math.max(at, 0);
		maxStats[c][4] = Math.max(ma, 0);
		maxStats[c][5] = Math.min(Math.max(df, 0), 80);
		for (int k = 2; k < 6; k++) {
			stats[c][k] = maxStats[c][k];
		}
		if (stats[c][8] != 6) {
			if (oldHp > 0) {
				stats[c][1] += maxStats[c][1] - oldHp;
			}
			if (stats[c][1] < 1) {
				stats[c][1] = 1;
			}
		}
		if (stats[c][1] > maxStats[c][1]) {
			stats[c][1] = maxStats[c][1];
		}
	}
}
