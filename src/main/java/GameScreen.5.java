import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements CommandListener {
	
	public static byte baseColor = 96;
	public static int currentScene = 0;
	static Image uiSprites = null;
	Image hudImage = null;
	Image backgroundImage = null;
	Font font;
	static int screenWidth = 176;
	static int screenHeight = 208;
	static boolean active = true;
	GameState state;
	
	static Image[] spriteImages = null;
	static Image[] effectImages = null;
	
	String[] titles;
	static byte[][] unlockFlags = null;
	String[] actionLabels;
	String[] labels;
	Random random;
	
	static Tracker currentScene2 = null;
	static Vector buffs;
	static Vector dropCandidates;
	static Vector effects;
	int[][] offsets;
	static Level currentCandidate = null;
	static byte difficulty2 = 0;
	
	boolean allDrawn;
	int helperIndex;
	int dialogIndex;
	boolean buttonHeld;
	short[][][] animFrames;
	
	static byte mode = 0;

	/**
	 * Returns 0 when no skill of character i0 passes its roll.
	 */
	int pickDrop(int i0) {
		int i1 = 0;
		for (int i2 = 0; i2 < GameState.skillCounts[i0]; i2++) {
			// Each roll is 0 to 99, so a rate of 30 passes about 30 times in 100. The first skill
			// that passes wins, so earlier skills take precedence.
			if (GameState.skillIds[i0][i2] > 34 && Math.abs(random.nextInt() % 100) < GameData.dropRates[GameState.skillIds[i0][i2] - 41]) {
				i1 = GameState.skillIds[i0][i2];
				break;
			}
		}
		return i1;
	}
	
	void drawScrollBar(Graphics g, int i0, int i1, int i2, int i3, int i4) {
		drawImageRegion(g, i0, i1, hudImage, 62, 14, 5, 5);
		drawImageRegion(g, i0, i1 + i2 - 5, hudImage, 62, 22, 5, 5);
		for (int i5 = 0; i5 < (i2 - 10) / 3; i5++) {
			drawImageRegion(g, i0 + 1, i1 + 5 + 3 * i5, hudImage, 63, 19, 3, 3);
		}
		// remaining part of the track, right after the last full 3px tile
		drawImageRegion(g, i0 + 1, i1 + 5 + 3 * ((i2 - 10) / 3), hudImage, 63, 19, 3, Math.abs((i2 - 10) % 3));
		// The thumb's top moves over i2 - 14 pixels, so a 4px thumb at i3 = i4 - 1 ends where the
		// bottom cap starts. For example, i2 = 30, i4 = 5 and i3 = 4 put it at i1 + 21. i4 must be
		// at least 2, because 1 divides by zero.
		drawImageRegion(g, i0 - 1, i1 + 5 + i3 * (i2 - 14) / (i4 - 1), hudImage, 67, 14, 7, 4);
	}
	
	void drawFrameSprites(Graphics g, int i0, int i1, int i2, int i3, int i4, int i5) {
		// The offset stays 0,0 when i1 is negative.
		int[] offset = new int[2];
		if (i1 >= 0) {
			offset[0] = offsets[i1][0];
			offset[1] = offsets[i1][1];
		}
		// parts with sprite sheet 4, 5 or 6 take the sprite of the equipped item instead
		for (int i6 = 0; i6 < state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)].length / 3; i6++) {
			if (state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]].length <= 5) {
				if (state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 4 || state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 5 || state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 6) {
					drawImageRegion(g, i2 + offset[0] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3] / 2, i3 + offset[1] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4] / 2, spriteImages[GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][0]], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][1], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][2], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][3], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][4]);
				} else {
					drawImageRegion(g, i2 + offset[0] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3] / 2, i3 + offset[1] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4] / 2, spriteImages[state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0]], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][1], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][2], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4]);
				}
			} else if (state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 4 || state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 5 || state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0] == 6) {
				drawTiledHorizontal(g, i2 + offset[0] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3] / 2, i3 + offset[1] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4] / 2, spriteImages[GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][0]], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][1], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][2], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][3], GameData.spriteRects[GameData.equipStats[GameState.equippedIds[i0][0]][1]][4]);
			} else {
				drawTiledHorizontal(g, i2 + offset[0] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 1)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3] / 2, i3 + offset[1] + state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3 + 2)] - state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4] / 2, spriteImages[state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][0]], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][1], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][2], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][3], state.partSprites[state.partLayouts[i0][i4][(i5 % state.partLayouts[i0][i4].length)][(i6 * 3)]][4]);
			}
		}
	}
	
	static int[] pickRandomItem(int i0, int i1) {
		int[] result = new int[2];
		dropCandidates = new Vector();
		for (int i2 = 0; i2 < GameData.itemData.length; i2++) {
			// The last column of each table names the drop group compared with i0. All four tables
			// feed one shared candidate list.
			if (GameData.itemData[i2][GameData.itemData[i2].length - 1] == i0) {
				currentCandidate = new Level(GameData.itemData[i2][0], i2);
				dropCandidates.addElement(currentCandidate);
			}
		}
		for (int i3 = 0; i3 < GameData.equipStats.length; i3++) {
			if (GameData.equipStats[i3][GameData.equipStats[i3].length - 1] == i0) {
				currentCandidate = new Level(GameData.equipStats[i3][0], i3);
				dropCandidates.addElement(currentCandidate);
			}
		}
		for (int i4 = 0; i4 < GameData.accessoryStats.length; i4++) {
			if (GameData.accessoryStats[i4][GameData.accessoryStats[i4].length - 1] == i0) {
				currentCandidate = new Level(GameData.accessoryStats[i4][0], i4);
				dropCandidates.addElement(currentCandidate);
			}
		}
		for (int i5 = 0; i5 < GameData.accessoryData.length; i5++) {
			if (GameData.accessoryData[i5][GameData.accessoryData[i5].length - 1] == i0) {
				currentCandidate = new Level(GameData.accessoryData[i5][0], i5);
				dropCandidates.addElement(currentCandidate);
			}
		}
		// There must be at least one row matching i0, or the modulo by zero throws. abs keeps
		// negative seeds in range: i1 = -7 with 3 candidates gives 1.
		int i6 = Math.abs(i1 % dropCandidates.size());
		result[0] = ((Level) dropCandidates.elementAt(i6)).getWorld();
		result[1] = ((Level) dropCandidates.elementAt(i6)).getStage();
		// Drops of kind 4 with ids 36 to 42 are paid out as experience from expThresholds[id - 36]
		// and never reach the buff list.
		if (result[0] == 4 && result[1] >= 36 && result[1] <= 42) {
			GameState.experience += GameData.expThresholds[result[1] - 36];
		} else {
			addBuff(result[0], result[1]);
		}
		// The candidate list lives only for this call and is released before returning.
		dropCandidates.removeAllElements();
		dropCandidates = null;
		return result;
	}
	
	void tick() {
		GameState.turnCount++;
		GameState.advanceTurn();
	}
	
	/**
	 * Repeat pickups raise the held count of the existing entry. Unlock flags change only when a
	 * new entry is created.
	 */
	static void addBuff(int i0, int i1) {
		boolean found = false;
		for (int i2 = 0; i2 < buffs.size(); i2++) {
			if (((Tracker) buffs.elementAt(i2)).getPosX() == i0 && ((Tracker) buffs.elementAt(i2)).getPosY() == i1) {
				((Tracker) buffs.elementAt(i2)).gain(1);
				found = true;
				break;
			}
		}
		if (found == false) {
			if (i0 == 2 && i1 == 10) {
				unlockFlags[23][1] = (byte) 1;
			}
			// difficulty2 counts how many of these two entries are held. The second new one sets
			// it to 2 and sets both flags. A repeat of the same entry only stacks in the loop
			// above and never gets here.
			if (i0 == 3 && i1 == 7 || i0 == 4 && i1 == 12) {
				if (difficulty2 >= 1) {
					difficulty2 = (byte) 2;
					unlockFlags[14][1] = (byte) 1;
					unlockFlags[15][1] = (byte) 1;
				} else {
					difficulty2++;
				}
			}
			currentScene2 = new Tracker(i0, i1, 1);
			buffs.addElement(currentScene2);
			currentScene2 = null;
		}
	}
	
	static void removeBuff(int i0, int i1) {
		int i2 = 0;
		while (i2 < buffs.size()) {
			if (((Tracker) buffs.elementAt(i2)).getPosX() == i0 && ((Tracker) buffs.elementAt(i2)).getPosY() == i1) {
				// The entry is removed, and its flags reset, only when its last copy goes.
				if (((Tracker) buffs.elementAt(i2)).getEnergy() > 1) {
					((Tracker) buffs.elementAt(i2)).drain(1);
				} else {
					resetBuffFlags(i0, i1);
					buffs.removeElementAt(i2);
				}
				break;
			}
			i2++;
		}
	}
	
	static void resetBuffFlags(int i0, int i1) {
		if (i0 == 2 && i1 == 10) {
			unlockFlags[23][1] = (byte) 0;
		}
		// Losing either entry clears both flags, even if the other one is still held.
		if (i0 == 3 && i1 == 7 || i0 == 4 && i1 == 12) {
			difficulty2--;
			unlockFlags[14][1] = (byte) 0;
			unlockFlags[15][1] = (byte) 0;
		}
	}
	
	void drawItemLabel(Graphics g, int i0, int i1, int i2, int i3, int i4, int i5) {
		// i0 chooses the table: 0 weapon, 1 armour, 2 accessory, 3 or 4 item, 5 magic skill. Any
		// other value draws nothing. 16777215 is white.
		if (i0 == 0) {
			drawImageRegion(g, i2, i3, effectImages[GameData.spriteRects[GameData.weaponClasses[i1]][0]], GameData.spriteRects[GameData.weaponClasses[i1]][1], GameData.spriteRects[GameData.weaponClasses[i1]][2], GameData.spriteRects[GameData.weaponClasses[i1]][3], GameData.spriteRects[GameData.weaponClasses[i1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.weaponNames[GameData.equipStats[i1][2]], i4, i5, 0);
		} else if (i0 == 1) {
			drawImageRegion(g, i2, i3, effectImages[GameData.spriteRects[GameData.accessoryStats[i1][1]][0]], GameData.spriteRects[GameData.accessoryStats[i1][1]][1], GameData.spriteRects[GameData.accessoryStats[i1][1]][2], GameData.spriteRects[GameData.accessoryStats[i1][1]][3], GameData.spriteRects[GameData.accessoryStats[i1][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.armorNames[GameData.accessoryStats[i1][2]], i4, i5, 0);
		} else if (i0 == 2) {
			drawImageRegion(g, i2, i3, effectImages[GameData.spriteRects[GameData.accessoryData[i1][1]][0]], GameData.spriteRects[GameData.accessoryData[i1][1]][1], GameData.spriteRects[GameData.accessoryData[i1][1]][2], GameData.spriteRects[GameData.accessoryData[i1][1]][3], GameData.spriteRects[GameData.accessoryData[i1][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.accessoryNames[GameData.accessoryData[i1][2]], i4, i5, 0);
		} else if (i0 == 3 || i0 == 4) {
			drawImageRegion(g, i2, i3, effectImages[GameData.spriteRects[GameData.itemData[i1][1]][0]], GameData.spriteRects[GameData.itemData[i1][1]][1], GameData.spriteRects[GameData.itemData[i1][1]][2], GameData.spriteRects[GameData.itemData[i1][1]][3], GameData.spriteRects[GameData.itemData[i1][1]][4]);
			g.setColor(16777215);
			g.drawString(GameData.itemTable[GameData.itemData[i1][2]][0], i4, i5, 0);
		} else if (i0 == 5) {
			drawImageRegion(g, i2, i3, effectImages[GameData.spriteRects[37][0]], GameData.spriteRects[37][1], GameData.spriteRects[37][2], GameData.spriteRects[37][3], GameData.spriteRects[37][4]);
			g.setColor(16777215);
			g.drawString(GameData.magicSkillNames[i1], i4, i5, 0);
		}
	}
	
	/**
	 * Keeps at most one Holder per value: duplicates are ignored.
	 */
	static void addEffect(int i0) {
		boolean isNew = true;
		for (int i1 = 0; i1 < effects.size(); i1++) {
			if (((Holder) effects.elementAt(i1)).getValue() == i0) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			Holder holder = new Holder(i0);
			effects.addElement(holder);
		}
	}
	
	void drawWrappedText(Graphics g, String text, int i0, int i1, int i2, int i3, int i4, int i5) {
		g.setColor(i0);
		// The first visible line moves down one line every 20 calls: helperIndex 45 starts at line
		// 2.
		int i7 = helperIndex / 20;
		for (int i8 = i7; i8 < i7 + i5; i8++) {
			if (i4 * i8 + i4 < text.length()) {
				g.drawString(text.substring(i4 * i8, i4 * i8 + i4), i1, i2 + (i8 - i7) * (font.getHeight() + 3), i3);
			} else {
				g.drawString(text.substring(i4 * i8, text.length()), i1, i2 + (i8 - i7) * (font.getHeight() + 3), i3);
			}
		}
		// Scrolling stops once fewer than i5 full lines remain. allDrawn then drops to false and
		// stays so until reset elsewhere.
		if (text.length() / i4 - i7 >= i5) {
			helperIndex++;
		} else {
			allDrawn = false;
		}
	}
	
	void drawPagedText(Graphics g, String text, int i0, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
		g.setColor(i3);
		int i8 = 0;
		// When more than i5 lines remain, a more-marker is drawn at (i6, i7) and buttonHeld is
		// set. Otherwise, the trailing partial line is drawn after the last full line.
		if (text.length() / i4 - dialogIndex >= i5) {
			i8 = i5;
			buttonHeld = true;
			drawImageRegion(g, i6, i7, uiSprites, 124, 10, 7, 4);
		} else {
			buttonHeld = false;
			i8 = text.length() / i4 - dialogIndex;
			g.drawString(text.substring(i4 * (text.length() / i4), text.length()), i0, i1 + (text.length() / i4 - dialogIndex) * (font.getHeight() + 2), i2);
		}
		for (int i9 = dialogIndex; i9 < i8 + dialogIndex; i9++) {
			g.drawString(text.substring(i4 * i9, i4 * i9 + i4), i0, i1 + (i9 - dialogIndex) * (font.getHeight() + 2), i2);
		}
	}
	
	void drawNumber(Graphics g, int i0, int i1, int i2, int i3) {
		// i0 must not be negative: a '-' character would make parseInt throw.
		char[] digits = String.valueOf(i0).toCharArray();
		for (int i4 = digits.length - 1; i4 >= 0; i4--) {
			int i5 = Integer.parseInt(String.valueOf(digits[i4]));
			if (i3 == 0) {
				// Style 0 uses 8x8 glyphs from x = 46, so digit 3 is cut from x = 70. Style 1 uses
				// 5x7 glyphs on the row below, but both styles advance 8px per digit.
				drawImageRegion(g, i1 + 8 * i4, i2, backgroundImage, 46 + i5 * 8, 0, 8, 8);
			} else if (i3 == 1) {
				drawImageRegion(g, i1 + 8 * i4, i2, backgroundImage, 43 + i5 * 5, 8, 5, 7);
			}
		}
	}
	
	/**
	 * Fills inside a black outer outline, then adds two inner outlines in shades of green.
	 */
	void drawButton(Graphics g, int i0, int i1, int i2, int i3, int i4) {
		g.setColor(i4);
		g.fillRect(i0 + 1, i1 + 1, i2 - 2, i3 - 2);
		g.setColor(0);
		g.drawRoundRect(i0, i1, i2, i3, 8, 8);
		g.setColor(7667456);
		g.drawRoundRect(i0 + 1, i1 + 1, i2 - 2, i3 - 2, 8, 8);
		g.setColor(3504896);
		g.drawRoundRect(i0 + 2, i1 + 2, i2 - 4, i3 - 4, 8, 8);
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
	
	void drawHighlightBox(Graphics g, int i0, int i1, int i2, int i3, int i4) {
		g.setColor(i4);
		g.fillRect(i0 + 1, i1 + 1, i2 - 2, i3 - 2);
		g.setColor(0);
		g.drawRoundRect(i0, i1, i2, i3, 8, 8);
		g.setColor(8083968);
		g.drawRoundRect(i0 + 1, i1 + 1, i2 - 2, i3 - 2, 8, 8);
		g.setColor(16758016);
		g.drawRoundRect(i0 + 2, i1 + 2, i2 - 4, i3 - 4, 8, 8);
	}
	
}
