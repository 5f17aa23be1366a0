/*
 * Loads one stage's packed tile map and draws it each frame with its objects, NPCs, the player
 * sprite, enemies and exit markers, and runs the touch tests that stop movement at blocking cells,
 * queue exits, mark image-5 NPCs with an item roll, and start battles. loadStage clears the
 * previous stage, reads the map file, loads only the tile images the map refers to, places the
 * player, renders the visible tiles once into an off-screen cache and builds the enemy list. Each
 * drawScene call then runs the touch tests, moves either the map or the player one step in the
 * requested direction, and draws the cache. When the map scrolled, the cache is drawn shifted and
 * the exposed edge is redrawn; everything else is drawn on top. Input, battles and events reach
 * GameScreen through shared static fields such as the scroll flags, pendingRemove and the
 * encounter and exit fields.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions use three frames. Map cells are 16 x 16 pixels, and offsetX, offsetY give the screen
 * position of the map's top-left corner, so cell (row, col) sits at offsetX + col * 16, offsetY +
 * row * 16. The player's screen point cameraX + playerOffsetX, cameraY + playerOffsetY is the
 * top-left of a 16 x 16 footprint that all touch tests use.
 */
public class StageMap {

	/**
	 * Indexed by the image number in column 0 of tileTable, the same index as imageFileNames. The
	 * constructor gives it 37 slots, and loadStage fills only the entries the map uses, plus entry
	 * 36 for the exit markers.
	 */
	Image[] tileImages = null;
	/**
	 * Each row is {image index, source x, source y, width, height}, a region of tileImages[image
	 * index] whose file is imageFileNames[image index]. Maps address rows by position, so
	 * inserting or reordering rows changes every map that refers to them. Rows longer than five
	 * entries go through drawMirroredHorizontal.
	 */
	short[][] tileTable = {
			{3, 0, 0, 16, 16},
			{3, 16, 0, 16, 16},
			{3, 48, 0, 16, 16},
			{3, 64, 0, 16, 16},
			{3, 80, 0, 16, 16},
			{3, 0, 16, 16, 16},
			{3, 16, 16, 16, 16},
			{3, 32, 16, 16, 16},
			{3, 48, 16, 16, 16},
			{3, 64, 16, 16, 16},
			{3, 80, 16, 16, 16},
			{3, 0, 32, 16, 16},
			{3, 16, 32, 16, 16},
			{3, 32, 32, 16, 16},
			{3, 48, 32, 16, 16},
			{3, 64, 32, 16, 16},
			{3, 80, 32, 16, 16},
			{3, 32, 25, 16, 16},
			{3, 0, 24, 16, 16},
			{4, 32, 48, 27, 17},
			{4, 32, 0, 48, 48},
			{4, 0, 0, 32, 32},
			{4, 81, 39, 16, 22},
			{4, 98, 32, 16, 32},
			{4, 114, 32, 16, 32},
			{4, 130, 32, 16, 32},
			{4, 98, 16, 16, 16},
			{4, 98, 0, 5, 16},
			{4, 95, 0, 3, 3},
			{4, 130, 16, 16, 16},
			{4, 141, 0, 5, 16},
			{4, 95, 4, 3, 3},
			{4, 114, 29, 16, 3},
			{4, 105, 0, 16, 16},
			{4, 121, 0, 16, 16},
			{4, 80, 61, 16, 4},
			{4, 98, 48, 16, 16},
			{4, 114, 48, 16, 16},
			{4, 130, 48, 16, 16},
			{4, 81, 39, 14, 8},
			{4, 86, 48, 11, 13},
			{4, 86, 48, 11, 7},
			{4, 86, 55, 11, 6},
			{4, 0, 32, 16, 16},
			{4, 0, 48, 16, 16},
			{5, 32, 0, 16, 16},
			{5, 80, 0, 16, 16},
			{4, 80, 0, 15, 16},
			{4, 80, 16, 15, 16},
			{36, 0, 0, 17, 9}, 
			{36, 0, 0, 1, 1},
			{36, 17, 0, 17, 9},
			{36, 34, 0, 17, 9},
			{36, 0, 0, 9, 17},
			{36, 17, 0, 9, 17},
			{36, 34, 0, 9, 17},
			{36, 8, 0, 9, 17},
			{36, 25, 0, 9, 17},
			{36, 42, 0, 9, 17},
			{36, 0, 8, 17, 9},
			{36, 17, 8, 17, 9},
			{36, 34, 8, 17, 9},
			{4, 86, 56, 8, 5},
			{5, 16, 0, 16, 16},
			{5, 64, 0, 16, 16},
			{8, 0, 0, 48, 34},
			{8, 48, 0, 48, 34},
			{8, 96, 0, 48, 34},
			{8, 144, 0, 48, 34},
			{8, 192, 0, 48, 34},
			{4, 81, 39, 16, 8},
			{4, 114, 29, 16, 2},
			{4, 16, 32, 16, 29},
			{12, 0, 0, 16, 16},
			{12, 0, 16, 16, 16},
			{12, 16, 0, 16, 16},
			{12, 32, 0, 16, 16},
			{12, 16, 16, 16, 16},
			{12, 32, 16, 16, 16},
			{13, 0, 0, 16, 25},
			{13, 16, 0, 15, 16},
			{13, 16, 16, 18, 16},
			
			{13, 31, 0, 24, 16},
			{13, 78, 0, 13, 32},
			{13, 66, 0, 13, 32},
			{14, 0, 0, 16, 16},
			{14, 16, 0, 16, 16},
			{14, 32, 0, 16, 16},
			{14, 48, 0, 16, 16},
			
			{12, 16, 0, 32, 32},
			{13, 34, 16, 16, 16},
			{13, 50, 16, 16, 16},
			{4, 98, 16, 16, 48},
			{4, 114, 29, 16, 35},
			{4, 130, 16, 16, 48},
			
			{0, 0, 0, 16, 16},
			{0, 16, 0, 16, 16},
			{0, 16, 16, 16, 16},
			{0, 0, 16, 16, 16},
			{0, 32, 16, 16, 16},
			{0, 48, 16, 16, 16},
			{0, 0, 32, 16, 16},
			{0, 32, 32, 16, 16},
			{0, 80, 0, 16, 16},
			{0, 80, 32, 16, 16},
			{0, 64, 16, 16, 16},
			{0, 64, 0, 16, 16},
			
			{1, 0, 0, 30, 33},
			{1, 30, 0, 16, 12},
			{1, 145, 1, 16, 12},
			{1, -1, 1, 31, 32},
			{1, 145, 15, 18, 18},
			{1, 32, 25, 13, 8},
			{1, 46, 0, 24, 26},
			{1, 64, 29, 14, 4},
			{1, 93, 27, 16, 6},
			{1, 46, 27, 15, 6},
			{1, 30, 12, 16, 13},
			{1, 30, 12, 16, 12},
			{1, 47, 28, 14, 5},
			{1, 30, 13, 16, 11},
			{1, 31, 13, 15, 12},
			{1, 78, 16, 14, 17},
			{1, 78, 17, 14, 16},
			{1, 79, 16, 13, 17},
			{1, 121, 1, 24, 25},
			{1, 93, 0, 28, 21},
			{1, 93, -1, 27, 21},
			{1, 93, 0, 27, 21},
			{1, 93, -1, 26, 21},
			{1, 70, 1, 23, 13},
			{1, 71, 0, 22, 12},
			{1, 71, 0, 22, 15},
			{1, 71, 0, 22, 14},
			{1, 120, 1, 23, 27},
			{1, 93, -1, 27, 23},
			
			{0, 32, 0, 16, 16},
			{0, 48, 0, 16, 16}, 
			{0, 16, 32, 16, 16}, 
			{0, 80, 16, 16, 16},
			
			{9, 0, 0, 16, 16},
			{9, 16, 0, 16, 16},
			{9, 32, 0, 16, 16},
			{9, 0, 16, 16, 16},
			{9, 16, 16, 16, 16},
			{9, 32, 16, 16, 16},
			{9, 0, 32, 16, 16},
			{9, 16, 32, 16, 16},
			{9, 32, 32, 16, 16},
					
			{10, 0, 0, 45, 61},
			{10, 0, 0, 45, 40},
			{10, 45, 0, 32, 38},
			{10, 48, 38, 14, 12},
			{10, 48, 50, 14, 11},
			{10, 62, 50, 14, 11},
			{10, 80, 16, 16, 48},
			{10, 96, 29, 16, 35},
			{10, 112, 16, 16, 48},
			{10, 80, 0, 5, 16},
			{10, 77, 0, 3, 3},
			{10, 123, 0, 5, 16},
			{10, 77, 4, 3, 3},
			{10, 96, 28, 16, 4},
			{10, 87, 0, 16, 16},
			{10, 103, 0, 16, 16},
			{10, 96, 0, 16, 4},
			{10, 80, 3, 5, 16},
			{10, 123, 8, 5, 16},
			
			{5, 0, 0, 16, 16},
			{5, 48, 0, 16, 16},
			{11, 46, 0, 15, 9},
			
			{11, 0, 0, 13, 11},
			{11, 24, 0, 11, 11},
			{11, 35, 0, 11, 11},
			{11, 13, 0, 11, 11},
			{10, 128, 0, 16, 29},
			{15, 16, 0, 16, 30},
			{15, 0, 0, 16, 30},

			{17, 0, 0, 16, 16},
			{17, 16, 0, 16, 16},
			{17, 32, 0, 16, 16},
			{17, 48, 0, 16, 16},
			{17, 64, 0, 16, 16},
			{17, 0, 16, 16, 16},
			{17, 16, 16, 16, 16},
			{17, 32, 16, 16, 16},
			{17, 48, 16, 16, 16},
			{17, 64, 16, 16, 16},
			{17, 0, 32, 16, 16},
			{17, 16, 32, 16, 16},
			{17, 32, 32, 16, 16},
			{17, 48, 32, 16, 16},
			{17, 64, 32, 16, 16},
			{17, 0, 48, 16, 16},
			{17, 16, 48, 16, 16},
			{17, 32, 48, 16, 16},
			{17, 48, 48, 16, 16},
			{17, 64, 48, 16, 16},
			{17, 0, 64, 16, 16},
			{17, 16, 64, 16, 16},
			{17, 32, 64, 16, 16},
			{17, 48, 64, 16, 16},
			{17, 64, 64, 16, 16},
			{17, 80, 0, 16, 16},
			{17, 80, 16, 16, 16},
			{17, 80, 32, 16, 16},
			{17, 80, 48, 16, 16},
			{17, 80, 64, 16, 16},
			{17, 96, 64, 16, 16},
			{17, 96, 0, 16, 16},
			{17, 96, 16, 16, 16},
			
			{18, 0, 0, 16, 16},
			{18, 16, 0, 16, 16},
			{18, 32, 0, 16, 16},
			{18, 0, 16, 16, 16},
			{18, 0, 32, 16, 16},
			{18, 32, 16, 16, 16},
			{18, 48, 0, 16, 32},
			{18, 64, 0, 16, 16},
			{18, 64, 16, 16, 16},
			{18, 32, 64, 16, 16},
			{18, 48, 64, 16, 16},
			{18, 32, 48, 16, 16}, 
			{18, 64, 32, 16, 48},
			{18, 16, 32, 16, 16},
			{18, 16, 48, 16, 16},
			{18, 16, 64, 16, 16},
			{18, 32, 32, 16, 16},
			{18, 48, 32, 16, 16}, 
			{16, 0, 0, 32, 32},

			{18, 16, 16, 16, 16},
			{18, 48, 48, 16, 7},
			{18, 50, 56, 3, 3},
			{18, 54, 56, 3, 3},
			{18, 51, 57, 1, 1},
			{18, 55, 57, 1, 1},
			
			{20, 32, 0, 16, 16},
			{17, 96, 32, 16, 16},
			{17, 96, 48, 16, 16},
			{20, 16, 0, 16, 16},
			{20, 0, 0, 16, 16},
			{19, 0, 64, 16, 16},
			{19, 0, 32, 16, 16},
			{19, 0, 48, 16, 16},
			{19, 0, 16, 16, 16},
			{19, 0, 0, 16, 16},
			
			{5, 96, 0, 16, 16},
			{5, 112, 0, 16, 16},
			
			{23, 0, 0, 16, 16},
			{23, 16, 0, 16, 16},
			{23, 32, 0, 16, 16},
			{23, 48, 0, 16, 16},
			{23, 0, 16, 16, 16},
			{23, 16, 16, 16, 16},
			{23, 32, 16, 16, 16},
			{23, 48, 16, 16, 16},
			{23, 0, 32, 16, 16},
			{23, 16, 32, 16, 16},
			{23, 32, 32, 16, 16},
			{23, 48, 32, 16, 16},
			{23, 0, 48, 16, 16},
			{23, 16, 48, 16, 16},
			{23, 32, 48, 16, 16},
			{23, 48, 48, 16, 16},
			{23, 0, 64, 16, 16},
			{23, 16, 64, 16, 16},
			{23, 32, 64, 16, 16},
			{23, 48, 64, 16, 16},
			{23, 0, 80, 16, 16},
			{23, 16, 80, 16, 16},
			{23, 32, 80, 16, 16},
			{23, 48, 80, 16, 16},
			
			{21, 48, 96, 16, 16},
			{21, 16, 0, 16, 16},
			{21, 32, 0, 16, 16},
			{21, 48, 0, 16, 16},
			{21, 64, 96, 16, 16},
			{21, 0, 16, 16, 16},
			{21, 16, 16, 16, 16},
			{21, 32, 16, 16, 16},
			{21, 48, 16, 16, 16},
			{21, 64, 16, 16, 16},
			{21, 0, 32, 16, 16},
			{21, 16, 32, 16, 16},
			{21, 32, 32, 16, 16},
			{21, 48, 32, 16, 16},
			{21, 64, 32, 16, 16},
			{21, 0, 48, 16, 16},
			{21, 16, 48, 16, 16},
			{21, 32, 48, 16, 16},
			{21, 48, 48, 16, 16},
			{21, 64, 48, 16, 16},
			{21, 0, 64, 16, 16},
			{21, 16, 64, 16, 16},
			{21, 32, 64, 16, 16},
			{21, 48, 64, 16, 16},
			{21, 64, 64, 16, 16},
			{21, 48, 112, 16, 16},
			{21, 16, 80, 16, 16},
			{21, 32, 80, 16, 16},
			{21, 48, 80, 16, 16},
			{21, 64, 112, 16, 16},
			{21, 0, 96, 16, 16},
			{21, 16, 96, 16, 16},
			{21, 32, 96, 16, 16},
			{21, 0, 112, 16, 16},
			{21, 16, 112, 16, 16},
			{21, 32, 112, 16, 16},
			
			{22, 0, 27, 8, 10},
			{22, 8, 27, 8, 10},
			{22, 0, 0, 20, 27},
			{22, 20, 0, 32, 32},
			{22, 16, 32, 16, 12},
			{22, 32, 32, 8, 6},
			{22, 40, 32, 7, 4},
			
			{21, 0, 0, 16, 16},
			{21, 64, 0, 16, 16},
			{21, 0, 80, 16, 16},
			{21, 64, 80, 16, 16},
			
			{32, 0, 0, 16, 16},
			{24, 0, 0, 16, 16},
			{24, 16, 0, 16, 16},
			{24, 16, 16, 16, 16},
			{24, 0, 16, 16, 16},
			{24, 0, 32, 16, 16},
			{24, 16, 32, 16, 16},
			{24, 48, 32, 16, 16},
			{24, 32, 32, 16, 16},
			{24, 32, 0, 16, 16},
			{24, 48, 0, 16, 16},
			{24, 32, 16, 16, 16},
			{24, 48, 16, 16, 16},
			{24, 40, 0, 16, 16},
			{24, 40, 16, 16, 16},
			{24, 40, 8, 16, 16},
			
			{29, 0, 0, 35, 25},
			{29, 37, 3, 13, 20},
			{29, 53, 3, 17, 20},

			{33, 0, 0, 37, 38},
			{34, 49, 78, 29, 27},
			{34, 1, 78, 29, 27},
			{28, 0, 0, 29, 27},
			{25, 0, 0, 28, 28},
			{34, 1, 0, 28, 28},
			{34, 49, 0, 28, 28},
			{34, 51, 36, 33, 41},
			{34, 3, 36, 33, 41},
			{26, 1, 0, 33, 41},

			{34, 0, 114, 47, 35},
			{27, 0, 0, 47, 35},

			{34, 1, 151, 35, 25  },
			{34, 38, 154, 13, 20 },
			{34, 54, 154, 17, 20 },

			{33, 0, 0, 37, 26},
			{31, 0, 0, 32, 38},
			{31, 32, 3, 10, 27},

			{ 30, 0, 0, 16, 16 },
			{ 30, 0, 16, 16, 16 },
			{ 30, 0, 32, 16, 16 },
			{ 30, 16, 32, 16, 16 },
			{ 30, 16, 16, 16, 16 },

			{ 30, 16, 0, 16, 16},
			{ 30, 13, 48, 9, 12},
			{ 30,  0, 48, 12, 12},

			{32, 32, 0, 16, 16},
			{32, 16, 0, 16, 16},
			{32, 48, 0, 16, 16},
			{32, 64, 0, 16, 16},
			{32, 80, 0, 16, 16},
			{ 35, 13, 0, 16, 34},
			{ 35, 0, 0, 13, 43},
			{32, 50, 0, 12, 16},
			
			{30, 17, 16, 14, 16},
			{30, 17, 0, 14, 16},
			
			{30, 1, 0, 14, 16},
			{30, 1, 16, 14, 16},
			{30, 1, 32, 14, 16},
			{30, 0, 49, 12, 10},
			{30, 17, 32, 14, 16},
};
	
	
	
	/**
	 * Per stage, one entry per enemy type. Element 0 is a sprite number that loadEnemyImage puts
	 * into the file name; minus 1, it also selects the rows of animSizes and animFrameTable that
	 * drawScene uses for that type.
	 */
	static byte[][][] stageSprites = {
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 3, 0 },{ 1, 0 },{ 2, 0 }, { 10, 0 },{ 10, 0 },{ 6, 0 },{ 2, 0 }, { 8, 0 },{ 8, 0 } },
			{ { 9, 0 }, { 9, 0 }, { 8, 0 } },
			{ { 1, 0 }, { 1, 0 }, { 4, 0 },{ 6, 0 }, { 1, 0 },{ 5, 0 }, },
			{ { 9, 0 }, { 9, 0 }, { 8, 0 } },
			{ { 10, 0 }, { 6, 0 }, { 4, 0 }, { 5, 0 } },
			{ { 5, 0 }, { 8, 0 }, { 5, 0 } },
			{ { 1, 0 }, { 7, 0 }, { 3, 0 }, { 3, 0 }, { 5, 0 }, {5, 0} },
			{ { 9, 0 }, { 9, 0 }, { 8, 0 } },
			{ { 4, 0 }, { 12, 0 } },
			{ { 1, 0 }, { 7, 0 }, {  7, 0 },{ 6, 0  } },
			{ { 3, 0 }, {  7, 0 }, { 3, 0 }, {  9, 0  }},
			{ { 7, 0 }, {  10, 0 }, { 1, 0 }, { 5, 0 }, {  8, 0  } },
			{ { 8, 0 }, {  5, 0 }, { 5, 0 }, { 4, 0 }, {  8, 0 }, {  12, 0    }},
			{ { 3, 0 }, {  9, 0 }, {  11, 0   } },
			{ { 3, 0 }, {  9, 0 }, {  11, 0  } },
			{ { 3, 0 }, {  9, 0 }, {  11, 0  } },
			{ { 3, 0 }, {  9, 0 }, {  11, 0  } },
			{ { 9, 0 }, { 4, 0 }, { 8, 0}, {8, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 5, 0 }, { 5, 0 }, { 9, 0 }, { 11, 0 }, { 11, 0 } },
			{ { 8, 0 }, { 8, 0 }, { 8, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 1, 0 }, { 2, 0 }, { 1, 0 }, { 1, 0 } },
			{ { 12, 0 }, { 12, 0 } }
			
	};

	/**
	 * Number of enemy images loadStage loads for each stage, and drawScene draws only enemy types
	 * below this count. Each value equals the length of that stage's row in stageSprites, except
	 * stages 22 to 26, which load none.
	 */
	static final byte[] enemyImageCounts = { 4, 9, 3, 6, 3, 4, 3, 6, 3, 2, 4, 4,
		 5, 6, 3, 3, 3, 3, 4, 4, 5, 3 , 0, 0, 0, 0, 0, 2};

	/**
	 * Indexed by sprite number minus 1, and element 0 is the number of frame columns drawScene
	 * cycles through. Example: sprite 2 has 4 columns, so with drawCounter 9 the column is (9 / 2)
	 * % 4 = 0.
	 */
	static byte[][] animSizes = {
		{ 3, 4 }, { 4, 4 }, { 3, 1 }, { 4, 4 }, { 3, 1 }, { 3, 4 }, { 2, 3 },
		{ 3, 4 }, { 3, 1 }, { 3, 4 }, { 3, 4 }, { 3, 4 } };

	/**
	 * Indexed by sprite number minus 1 and then by the enemy's facing, 0 to 3, giving the
	 * sprite-sheet row to draw. All-zero rows show the same row whichever way the enemy faces;
	 * sprite 10 maps facing 0 to row 2.
	 */
	static byte[][] animFrameTable = {
		{ 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 0, 0, 0 }, { 0, 1, 2, 3 },
		{ 0, 0, 0, 0 }, { 0, 3, 1, 2 }, { 0, 1, 1, 2 }, { 0, 3, 1, 2 },
		{ 0, 0, 0, 0 }, { 2, 1, 3, 0 }, { 0, 3, 1, 2 }, { 0, 3, 1, 2 } };

	/**
	 * Each cell packs four bytes. Bits 0-7 hold a tile number, 1-based into the pairs of tileMap.
	 * Bits 8-15 hold an object number, 1-based into objectMap. Bits 16-23 hold an NPC number,
	 * 1-based into npcMap, with 50 added once onTileHit marks it. In bits 24-31, the value 1 marks
	 * a blocking cell and a value d above 1 places an enemy of type d - 2. Zero in a byte means
	 * nothing of that kind.
	 */
	static int[][] mapData = null; // 地图数据
	/**
	 * Read as pairs: the even element of pair d - 1 is the tileTable row for tile number d.
	 */
	short[] tileMap = null;
	/**
	 * objectMap[n - 1][0] lists the pieces of object n as triples {tileTable row, dx, dy}. Each
	 * piece is centred on the cell centre shifted by dx, dy.
	 */
	short[][][] objectMap = null;
	/**
	 * npcMap[n - 1][0] holds the animation frames of NPC n, and each frame is a list of triples
	 * laid out like objectMap's.
	 */
	short[][][][] npcMap = null;

	/**
	 * Sheet of 18 x 24 frames: the column is animOrder[frameCounter % 4] and the row is facing.
	 */
	static Image playerSprite = null;//主角
	int frameCounter = 0;
	/**
	 * 0 up, 1 right, 2 down, 3 left, as drawScene sets it from the scroll flags; it also selects
	 * the player sheet row.
	 */
	int facing = 0;
	/**
	 * Walk cycle over four frames, showing the middle column twice.
	 */
	static int[] animOrder = { 0, 1, 2, 1 };
	/**
	 * Advances only when the player is drawn on layer 0 and wraps from 1000 to 0. Since 1000 is a
	 * multiple of 8, the marker blink phase (tickCounter / 4) % 2 continues smoothly across the
	 * wrap.
	 */
	int tickCounter = 0; 

	/**
	 * Selects which spawnPoints entry of the new stage loadStage uses to place the player when the
	 * game state is 103.
	 */
	static int entrySpawnIndex = 0;
	/**
	 * Per stage, one entry per exit marker. Elements 0 and 1 are the marker's column and row,
	 * which are drawn and hit-tested. In seven-element entries, elements 2 and 3 are the column
	 * and row where loadStage puts the player, and element 6 is the facing it gives. Touching
	 * marker i sets GameScreen.queuedExit to i, not to any element of the entry.
	 */
	static byte[][][] spawnPoints = { { { 5, 0, 5, 1, -1, 0, 2}, { 0, 23, 1, 23, 1, 2, 1 } }, //0 
			{ { 16, 0, 16, 1, -1, 0, 2 }, { 0, 53, 2, 53, 2, 0, 1}, {39, 29, 37, 29, 3, 0, 3} }, 
			{ { 10, 50, 7, 50, 1, 1, 3},{ 5, 5, 5, 6, 14, 0, 2 } },
			{ { 0, 16, 2, 16, -1, 0, 1},{ 54, 35, 52, 35, 5, 0, 3 },{ 50, 0, 50, 1, 4, 0, 2 } },
			{ { 5, 51, 5, 49, 3, 2, 0},{ 5, 4, 5, 5, 15, 0, 2} },
			{ {11, 0, 11, 1, -1,  1, 2}, { 39, 2, 37, 2, 6, 0, 3}}, //5
			{ { 0, 6, 1, 6, 5, 1, 1}, { 36, 0, 36, 1, 24, 0, 2}},
			{ { 2, 55, 2, 53, -1,2, 0}, { 47, 10, 45, 10, 25, 0, 3 }, { 27,0, 27, 1, 9, 0, 2},{42, 55, 42, 53, 8, 0, 0}},
			{ { 5, 51, 5, 49, 14,0, 0}, {5, 3, 5, 4, 16, 0, 2 } },
			{ { 5, 51, 5, 49, 7,2, 0}, {5, 6, 5, 7, 10, 2, 2}},
			{ { 27, 63, 25, 63, -1, 0,0}, {30, 18, 30, 19, 11, 0, 2}, {0, 2, 2, 2, 7, 1, 1}}, //10
			{{30, 18, 30, 19, 10, 1, 2 }, {11, 56, 11, 57, 12, 0, 2 }},
			{ { 34, 2, 34, 3, 11, 1, 2 }, { 24, 25, 24, 26, 13, 0, 2}},
			{ { 24, 25, 24, 26, 12,0, 2}, {18, 25, 18, 26, 17, 0, 2 } }, 
			{ { 41, 64, 41, 62, 2, 1, 0 } },
			{ { 4, 63, 4, 61, 4, 1, 0 } },
			{ { 23, 63, 23, 61, 8, 1, 0 } },
			{ { 26, 63, 26, 61, 13, 1, 0 } },
			{ { 0, 49, 2, 49, -1,0, 1}, {5, 6, 5, 7, 20, 0, 2}},
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }},
			{ {21, 63, 21, 61, 18, 1, 0}, { 20, 0, 20, 1, 21, 0, 2 }},
			{ { 9, 51, 9, 49, 20,0, 0}, {10, 0, 10, 1, 22, 0, 2 }},
			{ { 5, 25, 5, 23, 21, 1, 0 }}
	};
	/**
	 * Source for onTileHit's percent roll and for the value passed to GameScreen.pickRandomItem.
	 */
	Random rng = new Random();

	/**
	 * Holds the array returned by GameScreen.pickRandomItem for the last NPC marked by onTileHit,
	 * set together with itemChosen.
	 */
	static int[] selectedProps = new int[2];
	/**
	 * onTileHit sets this to true after each pick, and nothing in this class sets it back to
	 * false.
	 */
	static boolean itemChosen = false;
	static int itemNoticeFrames = 0;
	/**
	 * Index in enemies of the enemy last touched. drawScene removes that element when
	 * pendingRemove is set, so the vector must not be reordered in between.
	 */
	int touchedEnemyIndex = 0;

	int blinkCounter = 0;
	/**
	 * Set outside this class. drawScene consumes it at the start of its next layer-0 enemy pass.
	 */
	static boolean pendingRemove = false;
	/**
	 * Set when a removed enemy reports isSpecial() == 1. It hides NPCs whose first piece uses
	 * image 8, and loadStage clears it only on a state-103 load.
	 */
	static boolean specialEnemyDefeated = false;

	/**
	 * Image file for each image index of tileTable. loadStage loads an entry the first time the
	 * map refers to it and skips indices 6 and 7.
	 */
	String[] imageFileNames = { "bg40.png", "bg41.png", "bg45.png",
			"bg10.png", "bg11.png", "Gold.png", "", "",
			"Boss-bg.png", "bg20.png", "bg21.png", "bg25.png",
			"bg30.png", "bg31.png", "bg35.png", "bg71.png",
			"bg82.png", "bg90.png", "bg91.png", "Gold-2.png",
			"Gold-3.png", "bgA1.png", "bgA2.png", "bgB1.png",
			"bg-X2.png", "House01.png", "House02.png",
			"House03.png", "House04.png", "House05.png",
			"House07.png", "House08.png", "bg-X1.png",
			"House09.png", "Zero.png", "bg-X3.png", "Go.png", };

	/**
	 * Indexed by enemy type.
	 */
	static Image[] enemyImages = null;//存储当前关卡下的敌人图片
	int drawCounter = 0;

	/**
	 * Direction requests set outside this class. At most one is acted on per frame, in the order
	 * up, down, left, right. drawScene clears a flag at once when the player moves instead of the
	 * map, and otherwise after redrawing the exposed edge.
	 */
	static boolean scrollUp = false;
	static boolean scrollDown = false;
	static boolean scrollLeft = false;
	static boolean scrollRight = false;
	/**
	 * Screen position of the map's top-left corner. drawScene changes it by scrollStep when the
	 * map scrolls, and loadStage sets it on entry.
	 */
	static int offsetX = 0;
	static int offsetY = 0;

	/**
	 * The player's base screen position. loadStage sets it only for state 103, and otherwise it
	 * keeps its previous value.
	 */
	static int cameraX = 0;
	static int cameraY = 0;

	/**
	 * The player's shift from cameraX, cameraY, changed when the player moves instead of the map.
	 * loadStage resets both to 0.
	 */
	static int playerOffsetX = 0;
	static int playerOffsetY = 0;

	/**
	 * The stage whose tables are used. It differs from the loaded file number only in state 125,
	 * where it is 27.
	 */
	static int stage = 0;

	/**
	 * Advanced once per drawScene call; it selects NPC animation frames there and in drawTilesAt.
	 */
	int animTick = 0;

	/**
	 * Built by loadStage only in states 103, 125 and 98. clearStage sets it to null, which
	 * switches off drawScene's enemy pass.
	 */
	private Vector enemies;
	Random shakeRandom = new Random();

	/**
	 * Scratch reference while loadStage builds enemies, set back to null after each add.
	 */
	Enemy currentEnemy = null;
	int lastHitIndex = -1;
	/**
	 * Pixels moved this frame. drawScene resets it to 4, limitScroll and the edge clamps change
	 * it, and the cache shift uses the final value.
	 */
	int scrollStep = 4;
	
	/**
	 * Screen-sized cache of the tile layer only. loadStage renders it in full, and drawScene
	 * afterwards keeps it current by shifting it and adding one or two edge rows or columns, never
	 * redrawing it whole.
	 */
	Image mapBuffer = null;
	Graphics bufferGraphics = null;
	
	/**
	 * Running pan used only by drawTilesAt. Each call moves it by 4 pixels in the directions that
	 * the game state selects, and it accumulates across calls.
	 */
	int scrollX = 0;
	int scrollY = 0;
	
	/**
	 * The cache matches the screen size at construction, so it assumes the screen size does not
	 * change afterwards.
	 */
	public StageMap() {
		
		mapBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		bufferGraphics = mapBuffer.getGraphics();
		if (tileImages == null) {
			tileImages = new Image[37];
		}
	}

	/**
	 * Draws one frame onto graphics in this order: touch tests, movement, the tile cache, then
	 * objects, NPCs and the player cell by cell, then enemies, exit markers and the stage 10-13
	 * overlay. layer 0 adds the player, story trigger cells and the enemy pass.
	 */
	void drawScene(Graphics graphics, int layer){
	
		// The step resets every frame; runTouchTests and the edge clamps below may change it for
		// this frame only.
		scrollStep = 4;
		
		int startRow = 0;
		int endRow = 0;
		int startCol = 0;
		int endCol = 0;
		
		// When tileMap is null, as for stage file 25, which has no tile section, this fill is the
		// whole background. Otherwise it shows only in the strip that a shifted cache draw leaves
		// uncovered until the edge tiles are drawn over it.
		if(stage>=7 && stage<=9){
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}else if(stage>=10 && stage<=17){
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
		}else if(stage==25){
			graphics.setColor(0xfaf7e3);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
		}
		
		// This must run before the movement below. limitScroll, reached through runTouchTests, can
		// change scrollStep so the player stops flush against a blocking cell instead of
		// overlapping it.
		runTouchTests();
		
		// While the player is at or above mid-screen and the map's top is not at the screen top,
		// the map moves down and the player stays put. Otherwise the player moves, with its sprite
		// top, 8 pixels above the footprint, kept on screen, and the flag is cleared so the cache
		// below is drawn unshifted.
		if (scrollUp) {
			if ((cameraY + playerOffsetY <= GameScreen.screenHeight / 2) && (offsetY != 0)) {
				// The step is clamped so offsetY lands exactly on 0. Example: offsetY -2 gives a
				// step of 2.
				if(Math.abs(offsetY)<scrollStep){
					scrollStep = Math.abs(offsetY);
				}
				offsetY += scrollStep;
			} else { // 开始真正移动，但是要限制，头像到边上
				if ((playerOffsetY + cameraY - 8 > 0)) {
					if(playerOffsetY + cameraY - 8<scrollStep){
						scrollStep = playerOffsetY + cameraY - 8;
					}
					playerOffsetY -= scrollStep;
				}
				scrollUp = false;
			}

			facing = 0;

		} else if (scrollDown) {
			// The map may scroll while the last row's top lies below screenHeight - 16. Example
			// with 64 rows and screenHeight 208: at offsetY -814 the remaining distance is -814 +
			// 1008 - 192 = 2, so the step shrinks to 2 and offsetY stops at -816.
			if ((cameraY + playerOffsetY >= GameScreen.screenHeight / 2)
					&& ( (offsetY + (mapData.length - 1) * 16) > GameScreen.screenHeight - 16) ) {  
				if((offsetY + (mapData.length - 1) * 16)-(GameScreen.screenHeight - 16)<scrollStep){
					scrollStep = (offsetY + (mapData.length - 1) * 16)-(GameScreen.screenHeight - 16);
				}
				offsetY -= scrollStep;
			} else {
				// The footprint's bottom, playerOffsetY + cameraY + 16, may not pass the screen
				// bottom; the step is cut to the pixels left.
				if ((playerOffsetY + cameraY + 16 < GameScreen.screenHeight)) {
					if(GameScreen.screenHeight - (playerOffsetY + cameraY + 16)<scrollStep){
						scrollStep = GameScreen.screenHeight - (playerOffsetY + cameraY + 16);
					}
					playerOffsetY += scrollStep;
				}
				scrollDown = false;
			}
			facing = 2;

		} else if (scrollLeft) {
			// Mirrors the upward case on the x axis: the map scrolls until offsetX reaches 0, then
			// the player moves with its left edge kept at x 0 or more.
			if ((cameraX + playerOffsetX <= GameScreen.screenWidth / 2)
					&& (offsetX != 0)) { 
				if(Math.abs(offsetX)<scrollStep){
					scrollStep = Math.abs(offsetX);
				}
				offsetX += scrollStep;
			} else {
				if ((playerOffsetX + cameraX > 0))
				{
					if( (playerOffsetX + cameraX)<scrollStep){
						scrollStep = (playerOffsetX + cameraX);
					}
					playerOffsetX -= scrollStep;
				}
				scrollLeft = false;
			}
			facing = 3;

		} else if (scrollRight) {
			// Mirrors the downward case on the x axis: the map scrolls until the last column's
			// left edge reaches screenWidth - 16, then the player moves with its right edge kept
			// on screen.
			if (((cameraX + playerOffsetX >= GameScreen.screenWidth / 2) && ((offsetX
					+ (mapData[0].length - 1) * 16) > GameScreen.screenWidth - 16))) {
				if((offsetX+ ((mapData[0].length - 1) * 16)) -(GameScreen.screenWidth - 16)<scrollStep ){
					scrollStep = (offsetX
							+ ((mapData[0].length - 1) * 16)) -(GameScreen.screenWidth - 16);
				}
				offsetX -= scrollStep;
			} else {
				if ((playerOffsetX + cameraX + 16 < GameScreen.screenWidth))
				{
					if(GameScreen.screenWidth - (playerOffsetX + cameraX + 16)<scrollStep){
						scrollStep = GameScreen.screenWidth - (playerOffsetX + cameraX + 16); 
					}
					playerOffsetX += scrollStep;
				}
				scrollRight = false;
			}
			facing = 1;

		}

		int addCount = 0;
		int countI = 0;
		int countJ = 0;

		// Visible rows start two rows above the top edge and span screenHeight / 16 + 5 rows,
		// clamped to the map. Example: offsetY -100 and screenHeight 208 give startRow 68 / 16 = 4
		// and endRow 4 + 13 + 5 = 22.
		if (-32 - offsetY <= 0) {
			startRow = 0;
			if (startRow + GameScreen.screenHeight / 16 + 5 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 5;
			}
		} else {
			startRow = (-32 - offsetY) / 16;
			if (startRow + GameScreen.screenHeight / 16 + 5 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 5;
			}

		}

		// Columns span screenWidth / 16 + 4 from startCol, one fewer margin than the rows use.
		if (-32 - offsetX <= 0) {
			startCol = 0;
			// The length of row startRow stands for every row, so the map must be rectangular.
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			} else {
				endCol = startCol + GameScreen.screenWidth / 16 + 4;
			}
		} else {
			startCol = (-32 - offsetX) / 16;
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			} else {
				endCol = startCol + GameScreen.screenWidth / 16 + 4;
			}

		}
		
	
		// If the flag for a direction is still set, the map scrolled this frame. The old cache is
		// drawn shifted by scrollStep, the newly exposed edge row or column is drawn over it, and
		// the result is copied back into the cache.
		if (tileMap != null) {
			if (scrollUp) {
				graphics.drawImage(mapBuffer, 0, scrollStep, 0);
				// offsetY has already grown by scrollStep, so this is the row that held the old
				// top edge. Example: offsetY going from -102 to -98 gives (4 + 98) / 16 = 6, whose
				// top at -98 + 96 = -2 covers the new 4-pixel strip.
				int nearRow = (scrollStep - offsetY)/16; 
				for (int j=startCol; j<endCol; j++) {
					int d = mapData[nearRow][j] & 0xff;
					if (d > 0) {
						if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
							GameScreen.drawImageRegion(graphics, offsetX+ j* 16
									, offsetY + nearRow* 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],

									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						} else {
							GameScreen.drawMirroredHorizontal(graphics,
									offsetX + j * 16
											- addCount * 16, offsetY
											+ nearRow * 16 ,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						}
					}
				}
				// If the top of row nearRow lies below the screen edge, a strip above it is still
				// uncovered, so the row above is drawn as well.
				if((offsetY + nearRow*16)>0){
					nearRow--;
					for (int j=startCol; j<endCol; j++) {
						int d = mapData[nearRow][j] & 0xff;
						if (d > 0) {
							if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
								GameScreen.drawImageRegion(graphics, offsetX+ j* 16
										, offsetY + nearRow* 16,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							} else {
								GameScreen.drawMirroredHorizontal(graphics,
										offsetX + j * 16
												- addCount * 16, offsetY
												+ nearRow * 16 ,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							}
						}
					}
				}
				// The copy into the cache happens before objects, NPCs, the player and enemies are
				// drawn, so the cache keeps tiles only. It picks up the new edge only when
				// graphics draws into GameScreen.backBuffer.
				bufferGraphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
				// Clearing the flag ends this request, and the next step needs it set again from
				// outside.
				scrollUp = false;
			}
			else if(scrollDown){
				graphics.drawImage(mapBuffer, 0, -scrollStep, 0);
				// The row under the first pixel of the exposed bottom strip, at y = screenHeight -
				// scrollStep. Example: screenHeight 208 and offsetY -100 after the move give (208
				// - 4 + 100) / 16 = 19, whose top is at 204. Only this one row is redrawn.
				int nearRow = (GameScreen.screenHeight-scrollStep-offsetY)/16;
				for (int j=startCol; j<endCol; j++) {
					int d = mapData[nearRow][j] & 0xff;
					if (d > 0) {
						if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
							GameScreen.drawImageRegion(graphics, offsetX+ j* 16
									, offsetY + nearRow* 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						} else {
							GameScreen.drawMirroredHorizontal(graphics,
									offsetX + j * 16
											- addCount * 16, offsetY
											+ nearRow * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						}
					}
				}
				bufferGraphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
				scrollDown = false;
			} 
			else if(scrollLeft){
				graphics.drawImage(mapBuffer, scrollStep, 0, 0);
				// offsetX has already grown by scrollStep, so this is the column that held the old
				// left edge, found the same way as nearRow for upward scrolling.
				int nearCol = (scrollStep -offsetX)/16;
				for (int i=startRow; i<endRow; i++) {
					int d = mapData[i][nearCol] & 0xff;
					if (d > 0) {
						if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
							GameScreen.drawImageRegion(graphics, offsetX + nearCol
									* 16, offsetY + i * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						} else {
							GameScreen.drawMirroredHorizontal(graphics, offsetX + nearCol
									* 16, offsetY + i * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						}
					}
				}
				// If that column's left edge lies right of x 0, the strip begins in the previous
				// column, which is drawn as well.
				if((offsetX + nearCol*16)>0){
					nearCol--;
					for (int i=startRow; i<endRow; i++) {
						int d = mapData[i][nearCol] & 0xff;
						if (d > 0) {
							if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
								GameScreen.drawImageRegion(graphics, offsetX + nearCol
										* 16, offsetY + i * 16,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							} else {
								GameScreen.drawMirroredHorizontal(graphics, offsetX + nearCol
										* 16, offsetY + i * 16,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							}
						}
					}
					
				}
				bufferGraphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
				scrollLeft = false;
			}
			else if(scrollRight){
				graphics.drawImage(mapBuffer, -scrollStep,0, 0);
				// The column under the first pixel of the exposed right strip, at x = screenWidth
				// - scrollStep. Only this one column is redrawn.
				int nearCol = (GameScreen.screenWidth-scrollStep-offsetX)/16; 
				for (int i=startRow; i<endRow; i++) {
					int d = mapData[i][nearCol] & 0xff;
					if (d > 0) {
						if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
							GameScreen.drawImageRegion(graphics, offsetX + nearCol
									* 16, offsetY + i * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						} else {
							GameScreen.drawMirroredHorizontal(graphics, offsetX + nearCol
									* 16, offsetY + i * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1],
									tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3],
									tileTable[tileMap[(d - 1) * 2]][4]);
						}
					}
				}
				
				bufferGraphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
				scrollRight = false;
			}else {		
				// Nothing scrolled, so the cached tile layer is drawn as it is and no tile is
				// redrawn this frame.
				graphics.drawImage(mapBuffer, 0, 0, 0);
			} 
		}

		// Counts the animated NPCs drawn so far this frame. Adding it to animTick puts
		// neighbouring NPCs on different frames.
		int animCounter = 0;
		// Cells are visited row by row. Objects and NPCs in later cells, below or to the right of
		// the player's cell, are therefore drawn over the player sprite.
		for (int i = startRow; i < endRow; i++) {
			for (int j = startCol; j < endCol; j++) {
				if (objectMap != null) {
					int d = (mapData[i][j] >> 8) & 255;
					// Objects whose first piece is tileTable row 235 to 239 are not drawn in this
					// pass.
					if ((d > 0)
							&& ((objectMap[d - 1][0][0] < 235) || (objectMap[d - 1][0][0] > 239))) {
						// Stage 0 draws object 2 wherever the map stores object 1.
						if(d==1&&stage==0){
							d=2;
						}
						// Example: a 16 x 16 piece with dx = dy = 0 in row 2, column 3, at zero
						// offsets, lands at x 3 * 16 + 8 - 8 = 48 and y 32, the cell's own corner.
						for (int i1 = 0; i1 < objectMap[d - 1][0].length / 3; i1++) {
							if (tileTable[objectMap[d - 1][0][(0 + i1 * 3)]].length <= 5) {
								GameScreen.drawImageRegion(graphics, offsetX
										+ (j - addCount)
										* 16
										+ 8
										+ objectMap[d - 1][0][(1 + i1 * 3)]
										- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3]
										/ 2,
										offsetY
												+ (i + countI)
												* 16
												+ 8
												+ objectMap[d - 1][0][(2 + i1 * 3)]
												- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]
												/ 2,
										tileImages[tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][0]],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][1],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][2],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]);
							} else {
								GameScreen.drawMirroredHorizontal(graphics,
										offsetX
												+ (j - addCount)
												* 16
												+ 8
												+ objectMap[d - 1][0][(1 + i1 * 3)]
												- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3]
												/ 2,
										offsetY
												+ (i + countI)
												* 16
												+ 8
												+ objectMap[d - 1][0][(2 + i1 * 3)]
												- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]
												/ 2,
										tileImages[tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][0]],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][1],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][2],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3],
										tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]);
							}
						}
					}
				}

				if (npcMap != null) {
					int d = (mapData[i][j] >> 16) & 255;
					int npcFrame = 0;
					// A value above 50 is an NPC that onTileHit has marked. It is reduced to its
					// number and, if it uses image 5, drawn with frame 1.
					if (d > 50) {
						d -= 50;
						npcFrame = 1;
					}
					// NPCs whose first piece uses image 36 are never drawn here, and those using
					// image 8 are hidden once specialEnemyDefeated is set.
					if ((d > 0)
							&& ((tileTable[npcMap[d - 1][0][0][0]][0]) != 36)
							&& 
							(!specialEnemyDefeated || ( (tileTable[npcMap[d - 1][0][0][0]][0]) !=8))
							) {
						// NPCs whose first piece does not use image 5 animate: the frame is
						// (animTick + animCounter) modulo the frame count, and every piece of it
						// is drawn. Example: 4 frames, animTick 9 and the third such NPC give (9 +
						// 3) % 4 = 0.
						if ((tileTable[npcMap[d - 1][0][0][0]][0]) != 5) {
							animCounter++;
							for (int i1 = 0; i1 < npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length].length / 3; i1++) {//动画
								if (tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]].length <= 5) {
									GameScreen.drawImageRegion(
											graphics,
											offsetX + (j - addCount) * 16 + 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(1 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3]
													/ 2,
											offsetY
													+ (i + countI)
													* 16
													+ 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(2 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][0]],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][1],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][2],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]);
								} else {
									GameScreen.drawMirroredHorizontal(
											graphics,
											offsetX + (j - addCount) * 16 + 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(1 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3]
													/ 2,
											offsetY
													+ (i + countI)
													* 16
													+ 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(2 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][0]],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][1],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][2],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]);
								}
							}

						} else {
							// Image-5 NPCs show a still frame: frame 0, or frame 1 once marked.
							// Only the frame's first piece is drawn, centred on the cell without
							// its dx, dy.
							GameScreen.drawImageRegion(graphics, offsetX
									+ (j - addCount) * 16 + 8
									- tileTable[npcMap[d - 1][0][npcFrame][0]][3] / 2,
									offsetY + (i + countI) * 16 + 8
											- tileTable[npcMap[d - 1][0][npcFrame][0]][4]
											/ 2,
									tileImages[tileTable[npcMap[d - 1][0][npcFrame][0]][0]],
									tileTable[npcMap[d - 1][0][npcFrame][0]][1],
									tileTable[npcMap[d - 1][0][npcFrame][0]][2],
									tileTable[npcMap[d - 1][0][npcFrame][0]][3],
									tileTable[npcMap[d - 1][0][npcFrame][0]][4]);
						}
					}
				}

				// The player is drawn when the loop reaches the cell holding the footprint's
				// bottom-right pixel, hence the + 15. Example: player at screen x 40 with offsetX
				// -20 is in column (40 + 15 + 20) / 16 = 4.
				if (layer == 0
						&& (i == (cameraY + playerOffsetY + 15 - offsetY) / 16)
						&& (j == (cameraX + playerOffsetX + 15 - offsetX) / 16)) {
					
					// These cells set a story flag and fire event 12 on every frame the player
					// stands on them. stage is not checked, so they apply in every stage drawn
					// with layer 0.
					if((j==27&&i==10) || (j==28&&i==10) 
							|| (j==3&&i==5) || (j==4&&i==5)
							|| (j==5&&i==5) || (j==6&&i==5)
							|| (j==7&&i==5) || (j==2&&i==49)
							|| (j==1&&i==49)
							){
						if((j==27&&i==10) || (j==28&&i==10) ){
							GameScreen.storyEventFlags[39][1] = 1;
						}
						else if( (j==3&&i==5) || (j==4&&i==5)
							|| (j==5&&i==5) || (j==6&&i==5)
							|| (j==7&&i==5) ){
							GameScreen.storyEventFlags[41][1] = 1;
						}
						else if((j==2&&i==49) || (j==1&&i==49) ){
							GameScreen.storyEventFlags[42][1] = 1;
						}
						
						GameScreen.triggerEvent(12);
					}
					
					// After a battle the counter runs up to 30 and then clears the flag. The
					// sprite is drawn only on even counts, so it flickers for about 30 frames.
					if (GameScreen.blinkingAfterBattle) {
						if (blinkCounter < 30) {
							blinkCounter++;
						} else {
							blinkCounter = 0;
							GameScreen.blinkingAfterBattle = false;
						}
					}
					tickCounter++;
					if (tickCounter == 1000) {
						tickCounter = 0;
					}
					if (blinkCounter % 2 == 0) {
						// The 18 x 24 frame is drawn 1 pixel left of and 8 pixels above the 16 x
						// 16 footprint, so it overhangs the top.
						GameScreen.drawImageRegion(graphics, cameraX
								+ playerOffsetX - 1, cameraY + playerOffsetY - 8,
								playerSprite, 18 * (animOrder[frameCounter % 4]),
								24 * facing, 18, 24);
					}
				}

			}
		}

		// The enemy pass needs a list from loadStage, which exists only after loads in states 103,
		// 125 and 98.
		if ((layer == 0) && (enemies != null)) {
			// A removal flagged by an earlier collision is applied before iterating, while
			// touchedEnemyIndex still points at that enemy.
			if (pendingRemove) {
				if (((Enemy) enemies.elementAt(touchedEnemyIndex)).isSpecial() == 1){
					specialEnemyDefeated = true;
				}
				enemies.removeElementAt(touchedEnemyIndex);
				pendingRemove = false;
			}

			for (int index = 0; index < enemies.size(); index++) {
				int rowIndex = ((Enemy) enemies.elementAt(index)).getTileRows();
				int colIndex = ((Enemy) enemies.elementAt(index)).getTileCols();

				// Only enemies whose cell is inside the drawn range are moved, drawn and tested;
				// the others are skipped by this pass.
				if ((rowIndex >= startRow) && (rowIndex < endRow)
						&& (colIndex >= startCol) && (colIndex < endCol)) {

					((Enemy) enemies.elementAt(index)).move(graphics);
					int enemyType = ((Enemy) enemies.elementAt(index)).getType();
					// These are screen pixels, compared directly with the player's screen box
					// below.
					int pixelX = ((Enemy) enemies.elementAt(index)).getScreenX();
					int pixelY = ((Enemy) enemies.elementAt(index)).getScreenY();

					int width = ((Enemy) enemies.elementAt(index)).getFrameWidth();
					int height = ((Enemy) enemies.elementAt(index)).getFrameHeight();
									
					// Only types with a loaded image (below enemyImageCounts[stage]) are drawn. The
					// frame column is (drawCounter / 2) modulo the sprite's column count.
					// drawCounter is shared and advances per enemy drawn, so animation speed
					// depends on how many are on screen. The row comes from animFrameTable by
					// facing.
					if (enemyType < enemyImageCounts[stage]) {
						GameScreen.drawImageRegion(
								graphics,
								pixelX,
								pixelY,
								enemyImages[enemyType],
								((drawCounter / 2) % (animSizes[stageSprites[stage][enemyType][0] - 1][0]))
										* width,
								(animFrameTable[stageSprites[stage][enemyType][0] - 1][((Enemy) enemies
										.elementAt(index)).getFacing()])
										* height, width, height);

						drawCounter++;
					}
					// This is a touch test between the enemy box and the player's 18 x 24 sprite
					// box at (x - 1, y - 8). It is ignored while the player blinks after a
					// battle, during a wipe or with a map exit queued.
					if ((!GameScreen.blinkingAfterBattle)
							&& (!GameScreen.wipeActive)
							&& (!GameScreen.mapExitQueued)
							&& (((

							(pixelX <= cameraX + playerOffsetX - 1) && (pixelX
									+ width >= cameraX + playerOffsetX - 1))
									|| ((pixelX >= cameraX
											+ playerOffsetX - 1) && (cameraX
											+ playerOffsetX + 18 - 1 >= pixelX)))
							&&

							((

							(pixelY >= cameraY + playerOffsetY - 8) && (cameraY
									+ playerOffsetY - 8 + 24 >= pixelY))
									|| ((pixelY <= cameraY
											+ playerOffsetY - 8) && (cameraY
											+ playerOffsetY - 8 <= pixelY + height))))) {

						// If several enemies touch the player in one frame, the last one in the
						// vector sets these fields.
						GameScreen.encounterTriggered = true;
						GameScreen.battleIndex = (((Enemy) enemies
								.elementAt(index)).getState());
						GameScreen.specialEncounter = (((Enemy) enemies
								.elementAt(index)).isSpecial());
						touchedEnemyIndex = index;
					}
				}
			}

		}

		
		// Markers are drawn only on ticks divisible by 4 and alternate between two 17 x 9 regions
		// of image 36: tick 0 uses x 0, tick 4 uses x 17, and tick 8 uses x 0 again. Each sits 4
		// pixels below the top of its marker cell.
		if (tickCounter % 4 == 0 && stage < 23
				&& GameScreen.worldMapReached==1) {
			for (int i = 0; i < spawnPoints[stage].length; i++) {
				GameScreen.drawImageRegion(graphics, offsetX
						+ spawnPoints[stage][i][0] * 16, offsetY
						+ spawnPoints[stage][i][1] * 16 + 4, tileImages[36], 17 * ((tickCounter / 4) % 2),
						0, 17, 9);
			}

		}

		// For stages 10 to 13, objects whose first piece is row 224 to 228 are drawn again here,
		// after the player and enemies, so they cover them. Every cell is checked, but only cells
		// within 32 pixels of the screen are drawn, and only their first piece.
		if (stage>=10 && stage<=13) {
	
			for (int i = 0; i < mapData.length; i++) {
				for (int j = 0; j < mapData[i].length; j++) {
					if ((offsetX + j * 16 >= -32)
							&& (offsetX + j * 16 <= GameScreen.screenWidth + 32)
							&& (offsetY + i * 16 >= -32)
							&& (offsetY + i * 16 <= GameScreen.screenHeight + 32)) {

						if (objectMap != null) {
							int d = (mapData[i][j] >> 8) & 255;
							if ((d > 0) 
									&& (objectMap[d - 1][0][0] >= 224)
									&& (objectMap[d - 1][0][0] <= 228) ){
								GameScreen.drawImageRegion(
										graphics,
										offsetX + j * 16 + 8
												+ objectMap[d - 1][0][1]
												- tileTable[objectMap[d - 1][0][0]][3]
												/ 2, offsetY + i * 16 + 8
												+ objectMap[d - 1][0][2]
												- tileTable[objectMap[d - 1][0][0]][4]
												/ 2,
										tileImages[tileTable[objectMap[d - 1][0][0]][0]],
										tileTable[objectMap[d - 1][0][0]][1],
										tileTable[objectMap[d - 1][0][0]][2],
										tileTable[objectMap[d - 1][0][0]][3],
										tileTable[objectMap[d - 1][0][0]][4]);
							}
						}
					}
				}
			}

		}

		lastHitIndex = -1;

		// frameCounter advances even while the player stands still, so the walk cycle keeps
		// playing.
		frameCounter++;
		animTick++;

	}
	
	
	/**
	 * Draws the whole map scaled down and centred on screen, with each cell cWidth x cHeight
	 * pixels. Example: 40 columns by 64 rows on a 176 x 208 screen give a 160 x 128 area at x 8, y
	 * 40.
	 */
	void drawMinimap(Graphics graphics){
		int cWidth = 4;
		int cHeight = 2;
		
		// Stage 3 uses 2 x 2 cells instead of 4 x 2.
		if (stage == 3) {
			cWidth = 2;
		}

		graphics.setColor(0x78c464);
		graphics.fillRect(GameScreen.screenWidth / 2 - mapData[0].length
				* cWidth / 2, GameScreen.screenHeight / 2 - mapData.length
				* cHeight / 2, mapData[0].length * cWidth, mapData.length * cHeight);
		graphics.setColor(0x432bf4);
		graphics.drawRect(GameScreen.screenWidth / 2 - mapData[0].length
				* cWidth / 2, GameScreen.screenHeight / 2 - mapData.length
				* cHeight / 2, mapData[0].length
				* cWidth, mapData.length * cHeight);

		for (int row = 0; row < mapData.length; row++) {
			for (int col = 0; col < mapData[row].length; col++) {

				// Stages 10 to 17 mark cells that have a tile; the other stages mark cells that
				// have an object.
				if (stage>=10 && stage<=17) {
					if ((mapData[row][col] & 0xff) > 0) {
							graphics.setColor(0x0c9015);
							graphics.fillRect(GameScreen.screenWidth / 2 - mapData[0].length
									* cWidth / 2
									+ col * cWidth, GameScreen.screenHeight / 2 - mapData.length
									* cHeight / 2
									+ row * cHeight, cWidth, cHeight);
					}

				} else {
					if (((mapData[row][col] >> 8) & 0xff) > 0) {
							graphics.setColor(0x0c9015);
							graphics.fillRect(GameScreen.screenWidth / 2 - mapData[0].length
								* cWidth / 2
								+ col * cWidth, GameScreen.screenHeight / 2 - mapData.length
								* cHeight / 2
								+ row * cHeight, cWidth, cHeight);
					}

				}
			}
		}

		// Exit markers are drawn in purple, then the player's cell, found as in drawScene, in red
		// on top.
		for (int i = 0; i < spawnPoints[stage].length; i++) {
			graphics.setColor(0xb41eeb);
			graphics.fillRect(GameScreen.screenWidth / 2 - mapData[0].length
					* cWidth / 2
					+ spawnPoints[stage][i][0] * cWidth, GameScreen.screenHeight / 2 - mapData.length
					* cHeight / 2
					+ spawnPoints[stage][i][1] * cHeight, cWidth, cHeight);
		}

		graphics.setColor(0xff0000);
		graphics.fillRoundRect(GameScreen.screenWidth / 2 - mapData[0].length * cWidth / 2 + ((cameraX
				+ playerOffsetX + 15 - offsetX) / 16) * cWidth, GameScreen.screenHeight / 2 - mapData.length* cHeight / 2 + ((cameraY
				+ playerOffsetY + 15 - offsetY) / 16) * cHeight, cWidth, cHeight, 20, 20);
	
	}
	
	
	/**
	 * Draws the map without the cache, with cell (row, col) at the screen's top-left plus the pan
	 * scrollX, scrollY. It draws tiles and every object and NPC, but no player, enemies, markers
	 * or overlay, and none of drawScene's stage filters.
	 */
	void drawTilesAt(Graphics graphics, int row, int col){
	
		int startRow = 0;
		int endRow = 0;
		int startCol = 0;
		int endCol = 0;
		
		// The origin uses the pan from before this call's update, so each new value shows on the
		// next call.
		int baseX = -col*16 + scrollX;
		int baseY = -row*16 + scrollY;
		
		int step=4;
		
		// Each listed game state pans by 4 pixels per call in its own direction; any other state
		// leaves the pan unchanged.
		switch (GameScreen.gameState) {
		case 100:
			scrollX = scrollX - step;
			scrollY = scrollY + step;
			break;
		case 114:
			scrollY = scrollY + step;
			break;
		case 115:
			scrollY = scrollY + step;
			scrollX = scrollX - step;
			break;
		case 121:
			scrollY = scrollY - step;
			scrollX = scrollX - step;
			break;
		case 122:
			scrollY = scrollY + step;
			scrollX = scrollX - step;
			break;

		default:
			break;
		}
		
		
		// The same visible range as drawScene, but with screenHeight / 16 + 4 rows.
		if (-32 - baseY <= 0) {
			startRow = 0;
			if (startRow + GameScreen.screenHeight / 16 + 4 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 4;
			}
		} else {
			startRow = (-32 - baseY) / 16;
			if (startRow + GameScreen.screenHeight / 16 + 4 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 4;
			}

		}

		if (-32 - baseX <= 0) {
			startCol = 0;
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			} else {
				endCol = startCol + GameScreen.screenWidth / 16 + 4;
			}
		} else {
			startCol = (-32 - baseX) / 16;
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			} else {
				endCol = startCol + GameScreen.screenWidth / 16 + 4;
			}
		}
	
		
		System.out.println("statI="+startRow);
		System.out.println("endI="+endRow);
		System.out.println("statJ="+startCol);
		System.out.println("endJ="+endCol);
		System.out.println("===================");
		
		for (int i = startRow; i < endRow; i++) {
			for (int j = startCol; j < endCol; j++) {
				
				// tile
				if (tileMap != null) {
					int d = mapData[i][j] & 255;
					
					if (d > 0) {
						if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
							GameScreen.drawImageRegion(graphics, baseX + j * 16, baseY + (i) * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1], tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3], tileTable[tileMap[(d - 1) * 2]][4]);
						} else {
							GameScreen.drawMirroredHorizontal(graphics, baseX + j * 16, baseY + (i) * 16,
									tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
									tileTable[tileMap[(d - 1) * 2]][1], tileTable[tileMap[(d - 1) * 2]][2],
									tileTable[tileMap[(d - 1) * 2]][3], tileTable[tileMap[(d - 1) * 2]][4]);
						}
					}
				}
				
				//object
				if (objectMap != null) {
					int d = (mapData[i][j] >> 8) & 255;
					if (d > 0) {
							// Unlike drawScene, no object rows are skipped here and stage 0's
							// object 1 is not replaced.
							for (int i1 = 0; i1 < objectMap[d - 1][0].length / 3; i1++) {
								if (tileTable[objectMap[d - 1][0][(0 + i1 * 3)]].length <= 5) {
									GameScreen.drawImageRegion(graphics, baseX
											+ j
											* 16
											+ 8
											+ objectMap[d - 1][0][(1 + i1 * 3)]
											- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3]
											/ 2,
											baseY
													+ (i)
													* 16
													+ 8
													+ objectMap[d - 1][0][(2 + i1 * 3)]
													- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][0]],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][1],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][2],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]);
								} else {
									GameScreen.drawMirroredHorizontal(graphics,
											baseX
													+ j
													* 16
													+ 8
													+ objectMap[d - 1][0][(1 + i1 * 3)]
													- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3]
													/ 2,
											baseY
													+ (i)
													* 16
													+ 8
													+ objectMap[d - 1][0][(2 + i1 * 3)]
													- tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][0]],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][1],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][2],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][3],
											tileTable[objectMap[d - 1][0][(0 + i1 * 3)]][4]);
								}
							}
						}
				}
				//npc
				int animCounter = 0;
				// animCounter is declared per cell, so it is 1 for every NPC here: all NPCs,
				// including image-5 and image-36 ones, show frame (animTick + 1) modulo their
				// frame count. animTick does not advance in this method.
				if (npcMap != null) {
					int d = (mapData[i][j] >> 16) & 255;
					// A triggered NPC is stored as its number + 50.
					if (d > 50) {
						d -= 50;
					}
					// Marked and unmarked NPCs are drawn alike here, with the animated frames.
					if (d > 0) {
						animCounter++;
							for (int i1 = 0; i1 < npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length].length / 3; i1++) {
								if (tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]].length <= 5) {
									GameScreen.drawImageRegion(
											graphics,
											baseX + j * 16 + 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(1 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3]
													/ 2,
											baseY
													+ (i)
													* 16
													+ 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(2 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][0]],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][1],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][2],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]);
								} else {
									GameScreen.drawMirroredHorizontal(
											graphics,
											baseX + j * 16 + 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(1 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3]
													/ 2,
											baseY
													+ (i)
													* 16
													+ 8
													+ npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(2 + i1 * 3)]
													- tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]
													/ 2,
											tileImages[tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][0]],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][1],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][2],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][3],
											tileTable[npcMap[d - 1][0][(animTick+animCounter)%npcMap[d - 1][0].length][(0 + i1 * 3)]][4]);
								}
							}

					}
				}
						
			}
		}
	
	}
	

	/**
	 * Drops all per-stage data and images but keeps the tileImages array and the cache, then
	 * requests garbage collection. loadStage calls it first, so each stage loads again every image
	 * it needs.
	 */
	void clearStage() {
		tileMap = null;

		objectMap = null;
		npcMap = null;
		mapData = null;

		playerSprite = null;

		if (enemyImages != null) {
			for (int i = 0; i < enemyImages.length; i++) {
				enemyImages[i] = null;
			}
		}
		enemyImages = null;

		if (enemies != null) {
			enemies.removeAllElements();
			enemies = null;
		}

		for (int i = 0; i < tileImages.length; i++) {
			if (tileImages[i] != null) {
				tileImages[i] = null;
			}
		}

		System.gc();
	}

	/**
	 * Loads stage i from /mapData/map0<i>.txt (map012.txt for i = 12). In state 103 the player is
	 * placed from spawnPoints[i][entrySpawnIndex]. Otherwise the caller's offsets are used, and state
	 * 125 forces stage 27 while still reading file i. States 103, 125 and 98 also fill the
	 * background cache and build the enemy list.
	 */
	void loadStage(int stageNumber, int startOffsetX, int startOffsetY) {
		
		// clearStage also sets enemies to null, so outside states 103, 125 and 98 the stage has no
		// enemy list.
		clearStage();
		// Outside state 103 the caller's offsets place the map, and the player keeps its previous
		// camera position.
		if(GameScreen.gameState!=103){
			offsetX = startOffsetX;
			offsetY = startOffsetY;
			System.out.println("index="+stageNumber);
			if(GameScreen.gameState == 125){
				stage = 27;
			}else{
				stage = stageNumber;
			}
			
		}else{
			// If the entry column is past the last full screen column, the map is scrolled so the
			// player lands in that last column. Example: screenWidth 176 gives last column 10;
			// entry column 16 yields offsetX -96 and cameraX 160, and 16 * 16 - 96 = 160. Rows
			// work the same way.
			if (spawnPoints[stageNumber][entrySpawnIndex][2] > GameScreen.screenWidth
					/ 16 - 1) {
				offsetX = -((spawnPoints[stageNumber][entrySpawnIndex][2] - (GameScreen.screenWidth
						/ 16 - 1)) * 16);
				cameraX = (GameScreen.screenWidth / 16 - 1) * 16;
			} else {
				cameraX = spawnPoints[stageNumber][entrySpawnIndex][2] * 16;
				offsetX = 0;
			}
			if (spawnPoints[stageNumber][entrySpawnIndex][3] > GameScreen.screenHeight
					/ 16 - 1) {

				offsetY = -((spawnPoints[stageNumber][entrySpawnIndex][3] - (GameScreen.screenHeight
						/ 16 - 1)) * 16);
				cameraY = (GameScreen.screenHeight / 16 - 1) * 16;

			} else {
				cameraY = spawnPoints[stageNumber][entrySpawnIndex][3] * 16;
				offsetY = 0;
			}
			System.out.println("indexRun="+stageNumber);
			// Element 6 of the entry gives the facing: 0 up, 1 right, 2 down, 3 left.
			facing = spawnPoints[stageNumber][entrySpawnIndex][6];
			stage = stageNumber;
			specialEnemyDefeated = false;
		}
		
		if (enemyImages != null) {
			for (int i1 = 0; i1 < enemyImages.length; i1++) {
				enemyImages[i1] =null;
			}
			enemyImages = null;
		}

		lastHitIndex = -1;
		
		// After loading, the player stands exactly at the camera position.
		playerOffsetX = 0;
		playerOffsetY = 0;
		
		// Stages up to 22, except 19, draw the player and enemies (scene layer 0); the others pass 1.
		if (stage <= 22 && stage != 19) { 
			GameScreen.sceneLayer = 0;
		} else {
			GameScreen.sceneLayer = 1;
		}
		

		// clearStage has just nulled the sprite, so it is reloaded on every load. Stage file 18
		// outside state 103 uses the first sheet, and every other case the second.
		if (playerSprite == null) {
			if(stageNumber==18&&GameScreen.gameState!=103){
				playerSprite = GameScreen.loadImage("M-play01.png");
			}else{
				playerSprite = GameScreen.loadImage("M-play02.png");
			}	
		}

		try {

			// The path is map0 followed by the decimal stage number.
			DataInputStream inputStream = new DataInputStream(getClass()
					.getResourceAsStream("/mapData/map0" + stageNumber + ".txt"));

			tileMap = null;
			objectMap = null;
			npcMap = null;
			mapData = null;

			// loading here
			if (stageNumber != 25) {
				tileMap = new short[inputStream.readInt()];
				for (int i1 = 0; i1 < tileMap.length; i1++) {
					tileMap[i1] = inputStream.readShort();
					// Only even elements name tileTable rows, so only they can load an image. Each
					// image is loaded the first time it is needed and then reused.
					if (i1 % 2 == 0 && (tileTable[tileMap[i1]][0] != 6 && tileTable[tileMap[i1]][0] != 7 )) {		
						if (tileImages[tileTable[tileMap[i1]][0]] == null ) {
							System.out.println("nDrawPos[mapItem["+i1+"][0]]==========="+tileTable[tileMap[i1]][0]);
							tileImages[tileTable[tileMap[i1]][0]] = GameScreen
									.loadImage(imageFileNames[tileTable[tileMap[i1]][0]]);
						}
					}
				}
			}

			if (stageNumber != 14 && stageNumber !=15 && stageNumber!=16 && stageNumber != 17) {
				// Each object is a count of groups, and each group is a length-prefixed list of
				// shorts. The first short of a group names the tileTable row whose image is
				// loaded.
				objectMap = new short[inputStream.readInt()][][];

				for (int i1 = 0; i1 < objectMap.length; i1++) {
					objectMap[i1] = new short[inputStream.readInt()][];
					for (int j = 0; j < objectMap[i1].length; j++) {
						objectMap[i1][j] = new short[inputStream.readInt()];
						for (int k = 0; k < objectMap[i1][j].length; k++) {
							objectMap[i1][j][k] = inputStream.readShort();
							if (k == 0 && (tileTable[objectMap[i1][j][0]][0] != 6 && tileTable[objectMap[i1][j][0]][0] != 7 )) {
								if (tileImages[tileTable[objectMap[i1][j][0]][0]] == null ) {
									System.out.println("nDrawPos[objItem["+i1+"]["+j+"][0]][0]======"+tileTable[objectMap[i1][j][0]][0]);
									tileImages[tileTable[objectMap[i1][j][0]][0]] = GameScreen
											.loadImage(imageFileNames[tileTable[objectMap[i1][j][0]][0]]);
								}
							}
						}
					}
				}
			}

			if (stageNumber != 19 ) {
				// Each NPC is a count of groups, each group a count of frames, and each frame a
				// length-prefixed list of shorts. The first short of each frame loads its image.
				npcMap = new short[inputStream.readInt()][][][];
			
				for (int i1 = 0; i1 < npcMap.length; i1++) {
					npcMap[i1] = new short[inputStream.readInt()][][];
					for (int j = 0; j < npcMap[i1].length; j++) {
						npcMap[i1][j] = new short[inputStream.readInt()][];
						for (int k = 0; k < npcMap[i1][j].length; k++) {
							npcMap[i1][j][k] = new short[inputStream.readInt()];
							for (int l = 0; l < npcMap[i1][j][k].length; l++) {
								npcMap[i1][j][k][l] = inputStream.readShort();
								if (l == 0 && (tileTable[npcMap[i1][j][k][0]][0] != 6 && tileTable[npcMap[i1][j][k][0]][0] != 7)) {
									if( tileImages[tileTable[npcMap[i1][j][k][0]][0]] == null ){
										System.out.println("nDrawPos[npcItem["+i1+"]["+j+"]["+k+"][0]][0]="+tileTable[npcMap[i1][j][k][0]][0]);
										tileImages[tileTable[npcMap[i1][j][k][0]][0]] = GameScreen
												.loadImage(imageFileNames[tileTable[npcMap[i1][j][k][0]][0]]);								
									}
								}
							}
						}
					}
				}
			}

			// Image 36 supplies the exit markers, so it is loaded even when no map piece uses it.
			if(tileImages[36]==null){
				tileImages[36] = GameScreen.loadImage("Go.png");
			}
			
			// Each row carries its own length prefix, followed by one packed int per cell.
			mapData = new int[inputStream.readInt()][];
			for (int i1 = 0; i1 < mapData.length; i1++) {
				mapData[i1] = new int[inputStream.readInt()];
				for (int j = 0; j < mapData[i1].length; j++) {
					mapData[i1][j] = inputStream.readInt();

				}
			}

			inputStream.close();
			inputStream = null;

		} catch (Exception exception) {
			// A read error is printed, and the method carries on with whatever arrays were filled.
			exception.printStackTrace();
		}
		
		
		// Only these states render the tile cache and build the enemy list.
		if(GameScreen.gameState==103 ||GameScreen.gameState==125
				|| GameScreen.gameState == 98){
			
			// The cache gets the whole visible tile layer once here, because drawScene afterwards
			// only shifts it and redraws edges. This uses the same row and column ranges as
			// drawScene.
			if(tileMap!=null){
				
				if(stage>=7 && stage<=9){
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}else if(stage>=10 && stage<=17){
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
				}else if(stage==25){
					bufferGraphics.setColor(0xfaf7e3);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
				}
			
				int addCount = 0;
				int countI = 0;
				int countJ = 0;
				int startRow = 0;
				int endRow = 0;
				int startCol = 0;
				int endCol = 0;
				
				if (-32 - offsetY <= 0) {
					startRow = 0;
					if (startRow + GameScreen.screenHeight / 16 + 5 >= mapData.length) {
						endRow = mapData.length;
					} else {
						endRow = startRow + GameScreen.screenHeight / 16 + 5;
					}
				} else {
					startRow = (-32 - offsetY) / 16;
					if (startRow + GameScreen.screenHeight / 16 + 5 >= mapData.length) {
						endRow = mapData.length;
					} else {
						endRow = startRow + GameScreen.screenHeight / 16 + 5;
					}

				}

				if (-32 - offsetX <= 0) {
					startCol = 0;
					if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
						endCol = mapData[startRow].length;
					} else {
						endCol = startCol + GameScreen.screenWidth / 16 + 4;
					}
				} else {
					startCol = (-32 - offsetX) / 16;
					if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
						endCol = mapData[startRow].length;
					} else {
						endCol = startCol + GameScreen.screenWidth / 16 + 4;
					}

				}
			
				
			
				if(stage>=7 && stage<=9){
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}else if(stage>=10 && stage<=17){
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
				}else if(stage==25){
					bufferGraphics.setColor(0xfaf7e3);
					bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);		
				}
				
				for (int i1=startRow; i1<endRow; i1++) {
					for (int j1=startCol; j1<endCol; j1++) {
						int d = mapData[i1][j1] & 0xff;  //背景
						if (d > 0) {
							if (tileTable[tileMap[(d - 1) * 2]].length <= 5) {
								GameScreen.drawImageRegion(bufferGraphics, offsetX+ j1* 16
										, offsetY + i1* 16,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							} else {
								GameScreen.drawMirroredHorizontal(bufferGraphics, offsetX
										+ j1* 16, offsetY
										+ i1* 16 ,
										tileImages[tileTable[tileMap[(d - 1) * 2]][0]],
										tileTable[tileMap[(d - 1) * 2]][1],
										tileTable[tileMap[(d - 1) * 2]][2],
										tileTable[tileMap[(d - 1) * 2]][3],
										tileTable[tileMap[(d - 1) * 2]][4]);
							}
						}
					}
				}
			}
			
			// One image per enemy type, up to enemyImageCounts[stage].
			enemyImages = new Image[enemyImageCounts[stage]];
			for (int i2 = 0; i2 < enemyImages.length; i2++) {
				enemyImages[i2] = loadEnemyImage(stageSprites[stage][i2],i2);
			}

			if (enemies != null) {
				enemies.removeAllElements();
				enemies = null;
			}
			enemies = new Vector();

			int e = 0;
			// Enemies come from the top byte of each cell. A value d above 1 gives type and state
			// d - 2 at the cell's pixel position in map coordinates. The value 1 marks a blocking
			// cell and is left to runTouchTests.
			for (int i2 = 0; i2 < mapData.length; i2++) {
				for (int j = 0; j < mapData[i2].length; j++) {
					int d = (mapData[i2][j] >> 24) & 255;
					if (d > 1) {
						System.out.println("d="+d);
						
						// In state 125 the types from the map are replaced: the thirteenth enemy
						// found, in row-major order, gets type and state 1, and all others get 0.
						if(GameScreen.gameState==125 ){
							if(enemies.size()==12){
								currentEnemy = new Enemy(1, j * 16, i2 * 16);
								currentEnemy.setState(1);
							}else{
								currentEnemy = new Enemy(0, j * 16, i2 * 16);
								currentEnemy.setState(0);
							}
							
							enemies.addElement(currentEnemy);
							currentEnemy = null;
							
						}else{	
							currentEnemy = new Enemy(d - 2, j * 16, i2 * 16);
							currentEnemy.setState(d -2);
							enemies.addElement(currentEnemy);
							currentEnemy = null;
						}
					}
				}
			}
			
			System.out.println("vEnemy.size()="+enemies.size());
		}

	}

	
	/**
	 * Runs once per drawScene call, before movement, so it tests the position from before this
	 * frame's step. It checks the player's footprint against exit markers, blocking cells and
	 * unmarked image-5 NPCs in the visible range.
	 */
	void runTouchTests() {

		int startRow = 0;
		int endRow = 0;
		int startCol = 0;
		int endCol = 0;

		// This range has screenHeight / 16 + 4 rows, one fewer than drawScene draws.
		if (-32 - offsetY <= 0) {
			startRow = 0;
			if (startRow + GameScreen.screenHeight / 16 + 4 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 4;
			}
		} else {
			startRow = (-32 - offsetY) / 16;
			if (startRow + GameScreen.screenHeight / 16 + 4 >= mapData.length) {
				endRow = mapData.length;
			} else {
				endRow = startRow + GameScreen.screenHeight / 16 + 4;
			}
		}

		if (-32 - offsetX <= 0) {
			startCol = 0;
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			}else{
				endCol = GameScreen.screenWidth / 16 + 4;
			}
		} else {
			startCol = (-32 - offsetX) / 16;
			if (startCol + GameScreen.screenWidth / 16 + 4 >= mapData[startRow].length) {
				endCol = mapData[startRow].length;
			} else {
				endCol = startCol + GameScreen.screenWidth / 16 + 4;
			}
		}
		
		// Markers are tested only under the same condition that draws them. Each box is centred on
		// the marker cell's top-left corner, 4 pixels down, with half-size 8 x 4. Example: column
		// 5, row 0 at zero offsets spans x 72 to 88 and y 0 to 8.
		if(stage<23 && GameScreen.worldMapReached==1) {
			
			for (int i = 0; i < spawnPoints[stage].length; i++) {
				
				onTileHit(0, offsetX + spawnPoints[stage][i][0] * 16, offsetY
							+ spawnPoints[stage][i][1] * 16+4, 8, 4, i,0,0);
				
			}
		}
		
		for (int i = startRow; i < endRow; i++) {  
			for (int j = startCol; j < endCol; j++) {

				// scroll
				if (((mapData[i][j] >> 24) & 255) == 1) {
					// A blocking cell is passed as its centre with half-sizes 8 and 8, which
					// covers the whole 16 x 16 cell.
					limitScroll(offsetX + j * 16 + 8,
							offsetY + i * 16 + 8, 8, 8);
				}
				
				int d = (mapData[i][j] >> 16) & 255;
				// NPC numbers 1 to 49 are unmarked; marked ones carry + 50 and are no longer
				// tested.
				if ((d > 0) && (d < 50)) {
					int screenX = offsetX + j * 16 + 8;
					int screenY = offsetY + i * 16 + 8;
					int width = 8;
					int height = 8;
					// Only NPCs whose first piece uses image 5 can be touched. The box centre is
					// the cell centre shifted by the dx of frame 1's first piece, and the test
					// runs only when frame 0's first piece has dx 0.
					if ((tileTable[npcMap[d - 1][0][0][0]][0]) == 5) {
					
						int dropTable = 0;
						int npcX = 0;
						int npcY = 0;

						dropTable = dropTableForNpc(d);
						npcX = offsetX + j * 16 + 8;
						npcX += npcMap[d - 1][0][1][1];
						if (npcMap[d - 1][0][0][1] == 0) {
							onTileHit(d,npcX,screenY,width,height,dropTable,i,j);							
						}

					}
				}
			}
		}
	}

	/**
	 * Draws a framed box: the interior is filled with colour c inset by 3 pixels, corners come
	 * from GameScreen.uiSprites (8 x 8 for type 0, 6 x 6 for type 1), and the edges are tiled in
	 * 10-pixel strips between the corners. Any other type draws no corners.
	 */
	void drawPanel(Graphics g, int x, int y, int w, int h, int c, int type) {
		g.setColor(c);
		g.fillRect(x+3, y+3, w-6, h-6);
		
		if (type == 0) {
			GameScreen.drawImageRegion(g, x, y, GameScreen.uiSprites, 9, 10, 8, 8); 
			GameScreen.drawImageRegion(g, x, y + h - 8, GameScreen.uiSprites, 9, 28, 8, 8); 
			GameScreen.drawImageRegion(g, x + w - 8, y, GameScreen.uiSprites, 27, 10, 8, 8); 
			GameScreen.drawImageRegion(g, x + w - 8, y + h - 8, GameScreen.uiSprites,
					27, 28, 8, 8); 
		} else if (type == 1) {
			GameScreen.drawImageRegion(g, x + 2, y, GameScreen.uiSprites, 35, 10, 6, 6); 
			GameScreen.drawImageRegion(g, x + 2, y + h - 8, GameScreen.uiSprites, 35, 27,
					6, 6); 
			GameScreen.drawImageRegion(g, x + w - 8, y, GameScreen.uiSprites, 55, 10, 6, 6); 
			GameScreen.drawImageRegion(g, x + w - 8, y + h - 8, GameScreen.uiSprites, 55,
					27, 6, 6); 
		}
		
		if (w > 16) {
			// Example: w = 45 leaves 29 pixels, drawn as 29 / 10 + 1 = 3 strips of 10, 10 and 29 %
			// 10 = 9 pixels, starting at x + 8.
			for (int i = 0; i < (w - 16) / 10 + 1; i++) {
				if (w - 16 - 10 * i >= 10) {
					GameScreen.drawImageRegion(g, x + 8 + 10 * i, y,
							GameScreen.uiSprites, 17, 10, 10, 3); 
					GameScreen.drawImageRegion(g, x + 8 + 10 * i, y + h - 3,
							GameScreen.uiSprites, 17, 33, 10, 3); 
				} else {
					GameScreen.drawImageRegion(g, x + 8 + 10 * i, y,
							GameScreen.uiSprites, 17, 10, (w - 16) % 10, 3); 
					GameScreen.drawImageRegion(g, x + 8 + 10 * i, y + h - 3,
							GameScreen.uiSprites, 17, 33, (w - 16) % 10, 3); 
				}
			}
		}
		if (h > 16) {
			// Side edges work the same way downward from y + 8, with 3 x 10 strips.
			for (int i = 0; i < (h - 16) / 10 + 1; i++) {
				if (h - 16 - 10 * i >= 10) {
					GameScreen.drawImageRegion(g, x, y + 8 + 10 * i,
							GameScreen.uiSprites, 9, 18, 3, 10); 
					GameScreen.drawImageRegion(g, x + w - 3, y + 8 + 10 * i,
							GameScreen.uiSprites, 32, 18, 3, 10); 
				} else {
					GameScreen.drawImageRegion(g, x, y + 8 + 10 * i,
							GameScreen.uiSprites, 9, 18, 3, (h - 16) % 10); 
					GameScreen.drawImageRegion(g, x + w - 3, y + 8 + 10 * i,
							GameScreen.uiSprites, 32, 18, 3, (h - 16) % 10); 
				}
			}
		}
	}
	
	
	/**
	 * Picks onTileHit's drop table from the tileTable row of NPC n's first piece in frame 0: row
	 * 49 gives 0, 47 gives 1, 45 gives 2 and 51 gives 3. Any other row gives 0.
	 */
	int dropTableForNpc(int npcNum){
		int dropTable = 0;
		switch (npcMap[npcNum-1][0][0][0]) {
		
		
		case 49:
			dropTable = 0;
			break;
		case 45:
			dropTable = 2;
			break;
		case 47:
			dropTable = 1;
			break;
		case 51:
			dropTable = 3;
			break;
		
		}
		return dropTable;
	}
	
	/**
	 * Tests whether the box npcX +/- npcW, npcY +/- npcH touches the player's 16 x 16 box, edges
	 * inclusive. mapNum 0 means a spawn point and queues a battle, with dropTableForNpc carrying the
	 * spawn index. Any other value is an NPC number whose cell gets marked and which yields a
	 * random item.
	 */
	void onTileHit(int npcNumber, int npcX, int npcY, int npcW, int npcH, int spawnOrDropTable, int mapRow, int mapCol){		

			
			// The x test passes if the box contains the footprint's left edge or its right edge,
			// spans both, or lies inside the footprint, with edges inclusive.
			if ( ( (npcX - npcW <= playerOffsetX + cameraX) && (npcX + npcW >= playerOffsetX + cameraX) )
					|| ( (npcX - npcW <= playerOffsetX + cameraX + 16)
					&& (npcX + npcW >= playerOffsetX + cameraX + 16) )||
					( (npcX - npcW <= playerOffsetX + cameraX)
							&& (npcX + npcW >= playerOffsetX + cameraX + 16) )||
					( (npcX - npcW >= playerOffsetX + cameraX )
							&& (npcX + npcW <= playerOffsetX + cameraX + 16) )
					)  {

				// The y test has the same four cases. && binds tighter than ||, so the unbracketed
				// second case still pairs its two conditions.
				if ( ( (npcY - npcH <= playerOffsetY + cameraY) && (npcY + npcH >= playerOffsetY + cameraY) )
						|| (npcY - npcH <= playerOffsetY + cameraY + 16)
						&& (npcY + npcH >= playerOffsetY + cameraY + 16) ||
						( (npcY - npcH <= playerOffsetY + cameraY)
								&& (npcY + npcH >= playerOffsetY + cameraY + 16) )||
						( (npcY - npcH >= playerOffsetY + cameraY )
								&& (npcY + npcH <= playerOffsetY + cameraY + 16) )
								){

					// A marker hit with worldMapReached 1 queues the exit with the spawn index.
					// While a wipe is active, neither kind of hit does anything.
					if(npcNumber==0&&GameScreen.worldMapReached==1 && !GameScreen.wipeActive){

						GameScreen.mapExitQueued = true;
						GameScreen.queuedExit = (byte) spawnOrDropTable; 
						
					}else if(!GameScreen.wipeActive){
						System.out.println("c="+npcNumber);
						// Marking adds 50 to the NPC byte and keeps bits 0-15, which also clears
						// the cell's top byte. After this, runTouchTests skips the NPC and
						// drawScene shows its frame 1.
						mapData[mapRow][mapCol] =  (((npcNumber+50) << 16) | (mapData[mapRow][mapCol] & 0xffff));
						
						System.out.println("nMapData[i][j] >> 16 & 0x0000ff="+( (( mapData[mapRow][mapCol]) >> 16) & 0x000000FF));
						
						
						int itemType = 0;
						
						int seed = Math.abs(rng.nextInt());

						int[] pickedItem = new int[2];

						// Percent bands per table: table 0 gives types 1, 2, 3 at 55, 40 and 5
						// percent; table 1 gives types 1 to 4 at 40, 30, 25 and 5; tables 2 and 3
						// give types 2 to 5 and 3 to 6 at 30, 35, 30 and 5. Example: seed 1234567
						// is 67 modulo 100, so table 1 gives type 2. Any other table leaves type
						// 0.
						switch (spawnOrDropTable) {
						case 0:
							if (seed % 100 < 55) {
								itemType = 1;
							} else if (seed % 100 < 95) {
								itemType = 2;
							} else if (seed % 100 < 100) {
								itemType = 3;
							}
							break;
						case 1:
							if (seed % 100 < 40) {
								itemType = 1;
							} else if (seed % 100 < 70) {
								itemType = 2;
							} else if (seed % 100 < 95) {
								itemType = 3;
							} else if (seed % 100 < 100) {
								itemType = 4;
							}
							break;
						case 2:
							if (seed % 100 < 30) {
								itemType = 2;
							} else if (seed % 100 < 65) {
								itemType = 3;
							} else if (seed % 100 < 95) {
								itemType = 4;
							} else if (seed % 100 < 100) {
								itemType = 5;
							}
							break;
						case 3:
							if (seed % 100 < 30) {
								itemType = 3;
							} else if (seed % 100 < 65) {
								itemType = 4;
							} else if (seed % 100 < 95) {
								itemType = 5;
							} else if (seed % 100 < 100) {
								itemType = 6;
							}
							break;
						}
		
						
						// Only the second element of this array is used, as the random value for
						// GameScreen.pickRandomItem, whose returned array becomes selectedProps.
						pickedItem[1] = Math.abs(rng.nextInt());
						pickedItem = GameScreen.pickRandomItem(itemType, pickedItem[1]);
						selectedProps = pickedItem;
						
						System.out.println("selProp[0]="+selectedProps[0]);
						System.out.println("selProp[1]="+selectedProps[1]);
						
						itemChosen = true;
					}
					

				}
			}
		
	}
	
	/**
	 * Sets scrollStep so a move ends flush against a blocking box given by centre and half-sizes.
	 * It acts only when the box overlaps the player's footprint across the direction of travel and
	 * the gap ahead is 0 to 7 pixels. The step becomes that gap, so a gap of 6 gives 6 instead of
	 * 4, and a gap of 0 stops the move.
	 */
	void limitScroll(int blockX, int blockY, int blockHalfWidth, int blockHalfHeight) {
		if( scrollUp
					||scrollDown){
		
			if( ( (blockX - blockHalfWidth < playerOffsetX + cameraX) && (blockX + blockHalfWidth > playerOffsetX + cameraX) )
					|| ( (blockX - blockHalfWidth < playerOffsetX + cameraX + 16)
					&& (blockX + blockHalfWidth > playerOffsetX + cameraX + 16) )||
					( (blockX - blockHalfWidth <= playerOffsetX + cameraX)
							&& (blockX + blockHalfWidth >= playerOffsetX + cameraX + 16) )||
					( (blockX - blockHalfWidth >= playerOffsetX + cameraX )
							&& (blockX + blockHalfWidth <= playerOffsetX + cameraX + 16) )
					){
				
				if (scrollUp) {
					// Example: footprint top at 40 and block bottom at 37 give a gap of 3, so the
					// player or map moves 3.
					if (playerOffsetY + cameraY - ((blockY) + blockHalfHeight) < 8
							&& (playerOffsetY + cameraY - ((blockY) + blockHalfHeight)) >= 0) {
						scrollStep = (playerOffsetY + cameraY - ((blockY) + blockHalfHeight));
					}
				} else if (scrollDown) {
					
					// The gap is measured from the footprint's bottom, playerOffsetY + cameraY +
					// 16, to the block's top.
					if (((blockY) - blockHalfHeight - (playerOffsetY
								+ cameraY + 16)) < 8
								&& ((blockY) - blockHalfHeight - (playerOffsetY
											+ cameraY + 16)) >= 0) {
						scrollStep = ((blockY) - blockHalfHeight - (playerOffsetY
								+ cameraY + 16));	
					}
				}
			}
	}else if(scrollLeft || scrollRight
			){
			
		// The same four overlap cases on the y axis, with strict comparisons for the two partial
		// cases.
		if((blockY - blockHalfHeight<playerOffsetY+cameraY && blockY+blockHalfHeight>playerOffsetY+cameraY) 
				|| (blockY-blockHalfHeight<playerOffsetY+cameraY+16 && blockY+blockHalfHeight>playerOffsetY+cameraY+16) ||
				(blockY-blockHalfHeight<=playerOffsetY+cameraY && blockY+blockHalfHeight>=playerOffsetY+cameraY+16) ||
	    		(blockY-blockHalfHeight>=playerOffsetY+cameraY && blockY+blockHalfHeight<=playerOffsetY+cameraY+16)
				 ){
			
			if (scrollLeft) {
				// The gap is measured from the block's right edge to the footprint's left edge.
				// Example: block right edge at 100 and player x 104 give a step of 4.
				if ( (playerOffsetX + cameraX) - ( (blockX) + blockHalfWidth) < 8
						&&  (playerOffsetX + cameraX) - ((blockX) + blockHalfWidth) >= 0) {
					scrollStep = (playerOffsetX + cameraX) - ((blockX) + blockHalfWidth);
					
				}
				
			} else if (scrollRight) {
				
				if (( (blockX) - blockHalfWidth - ((playerOffsetX + cameraX) + 16)) < 8
						&& ( (blockX) - blockHalfWidth - ((playerOffsetX + cameraX) + 16)) >= 0) {
					scrollStep = ( (blockX) - blockHalfWidth - ((playerOffsetX + cameraX) + 16));
					
				}
			}
		}
		
	}
	
	}
	
	/**
	 * Builds the file name from the sprite number: sprite 12 loads M-ENEMY012.png and sprite 3
	 * loads M-ENEMY03.png.
	 */
	Image loadEnemyImage(byte[] spriteEntry, int index) {

		if (index == 0) {
			return GameScreen.loadImage("M-ENEMY0" + spriteEntry[0] + ".png");
		} else {
			return GameScreen.loadImage("M-ENEMY0" + spriteEntry[0] + ".png");
		}
	}



	

}
