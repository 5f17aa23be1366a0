import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements CommandListener  {
    static byte levelSlot = 0;
    byte dialogPhase = -1;
    byte subState = 0;
    public static byte gameState = 100;
    public static byte baseColor = 96;
    public static int itemTick = 0;
    public static int actionCount3 = 0;
    public static int pendingB = 0;
    public static int activeUnit = 0;
    public static int lastActiveUnit = 0;
    public static byte battleMode = 0;
    int frameCount = 0;
    byte animStep = 0;
    byte blinkTick = 0;
    static Image uiSprites = null;
    Image cursorImage = null;
    Image hudImage = null;
    Image backgroundImage = null;
    Image cardImage = null;
    Font font;
    static int screenWidth = 176;
    static int screenHeight = 208;
    static boolean active = true;
    static boolean attackPending = false;
    boolean allowRetreat = false;
    boolean creditsShown = false;
    boolean showHelp = false;
    StageMap engine;
    static Image[] battleBuffer = null;
    Image[] iconImages;
    int[][] positions;
    String[] labels;
    int[][] cursorFrames;
    static byte[][] eventFlags = null;
    String[] titles;
    String[] messages;
    static boolean isBusy = false;
    static boolean returnFlag = false;
    Random random;
    int enemySkill;
    int fadeDelay;
    int fadeAlpha;
    int frameCounter;
    int animFrame;
    int menuCursor;
    int gameSpeed;
    static int activeChar2 = 1;
    static int focusSlot = 1;
    int battleState;
    /**
     * After damage, this holds the phase to enter once the damage popup ends: 1 resumes charging,
     * 6 goes to victory. 0 means no popup is pending and the effect is still running.
     */
    int cursorY;
    int hintVariant;
    int[][] attackOffsets;
    int[][] buttonRects;
    int[][][] iconRects;
    /**
     * One row per enemy. Columns: [0] row of GameData.maxStats; [1] value passed to addBuff(6, …)
     * and tested for scripted events; [2] current HP; [3] charge stat; [4] attack; [5] defense
     * percent; [6] to [8] first drop type, id and chance; [9] to [11] second drop type, id and
     * chance; [12] normal skill; [14] special skill, or negative for none; [15] its percent
     * chance; [16] reward. The last column is 0 while the enemy is shown and -1 once it is
     * defeated.
     */
    int[][] battleSlots;
    /**
     * Negative once the enemy is defeated. A living entry is used as an index into iconImages and
     * positions, so it holds the enemy's own index.
     */
    int[] alive;
    static int battleKind = 0;
    boolean inBattle;
    /**
     * Reward summed from defeated enemies' column 16. It is added to GameData.gold on victory and
     * shown in the results box.
     */
    int battleCursor;
    /**
     * Damage from the last hit, shown in the popup and cleared when the popup ends.
     */
    int bossHp;
    int[][] offsets;
    int animFrame2;
    static int musicId = 1;
    boolean finished;
    boolean animating;
    int actorSide;
    short[][][] frameTable;
    static byte mode = 0;
    static boolean busy = false;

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
        count = GameData.partySize;
        if (GameData.partySize > 3) {
                count = 3;
        }
        // Phase 5 skips the party here, because the effect and popup code below draws it. With one
        // member, only activeChar2 is drawn.
        if (GameData.partySize > 1) {
            for (i = 0; i < count; ++i) {
                if (battleState != 0
                    && battleState != 8) {
                    if (battleState == 5) {
                        continue;
                    }
                    // Status 6 marks a downed member, drawn with the fixed frame 2 instead of the
                    // idle cycle. Charging requires status 0.
                    if (GameData.partyStats[GameData.partyIds[i]][8] == 6) {
                        drawFrameSprites(
                            g,
                            GameData.partyIds[i],
                            i,
                            0,
                            0,
                            GameData.partyStats[GameData.partyIds[i]][8],
                            2);
                    } else {
                        drawFrameSprites(g, GameData.partyIds[i],
                            i,
                            0,
                            0,
                            GameData.partyStats[GameData.partyIds[i]][8], frameCounter/2);
                    }
                } else if (battleState == 0) {
                    if (GameData.partyStats[GameData.partyIds[i]][8] == 6) {
                        drawFrameSprites(g, GameData.partyIds[i],
                            i,
                            -100 + animFrame*10,
                            0,
                            GameData.partyStats[GameData.partyIds[i]][8],
                            2);
                    } else {
                        drawFrameSprites(g, GameData.partyIds[i], i,
                            -100 +animFrame*10,
                            0,
                            GameData.partyStats[GameData.partyIds[i]][8], frameCounter/2);
                    }
                } else {
                    drawFrameSprites(g, GameData.partyIds[i],
                        i,
                        -100 + animFrame*10,
                        0,
                        0,
                        0);
                }
            }
        } else if (battleState == 0 || battleState == 8) {
            if (battleState == 0) {
                if (GameData.partyStats[GameData.partyIds[activeChar2]][8] == 6) {
                    drawFrameSprites(g,
                        GameData.partyIds[activeChar2],
                        activeChar2,
                        -100 + animFrame*10,
                        0,
                        GameData.partyStats[GameData.partyIds[activeChar2]][8],
                        2);
                } else {
                    drawFrameSprites(g,
                        GameData.partyIds[activeChar2],
                        activeChar2,
                        -100 + animFrame*10,
                        0,
                        GameData.partyStats[GameData.partyIds[activeChar2]][8],
                        frameCounter);
                }
            } else {
                drawFrameSprites(g, GameData.partyIds[activeChar2],
                    activeChar2,
                    -100 + animFrame*10,
                    0,
                    0,
                    0);
            }
        } else if (battleState != 5) {
            if (GameData.partyStats[GameData.partyIds[activeChar2]][8] != 6)
                drawFrameSprites(g, GameData.partyIds[activeChar2],
                    activeChar2, 0, 0,
                    GameData.partyStats[GameData.partyIds[activeChar2]][8],
                    frameCounter);
            else
                drawFrameSprites(g, GameData.partyIds[activeChar2],
                    activeChar2, 0,
                    0,
                    GameData.partyStats[GameData.partyIds[activeChar2]][8],
                    2);
        }
        if (battleState != 0 && battleState != 5) {
            for (i = 0; i < iconImages.length; ++i) {
                // Enemy icons are centred in 53 by 45 cells, so an icon 33 px wide is offset (53 -
                // 33) / 2 = 10 px.
                if (battleSlots[i][battleSlots[i].length - 1] == 0) {
                    g.drawImage(iconImages[i],
                        positions[i][0] + (53 - iconImages[i].getWidth()) / 2,
                        positions[i][1] + (45 - iconImages[i].getHeight()) / 2,
                        0);
                        drawImageRegion(g, screenWidth - 69, screenHeight -44 + i*9, hudImage, 0, 22, 61, 5);
                    g.setColor(452410);
                    // The 61 px bar empties from the left: x moves right by the lost share, and
                    // the width is the remaining share. With max 200 and hp 50, the x offset is
                    // 150 * 61 / 200 = 45 and the width is 50 * 61 / 200 = 15.
                    g.fillRoundRect(screenWidth - 69 + ((GameData.maxStats[battleSlots[i][0]][1] - battleSlots[i][2]) * 61) / GameData.maxStats[battleSlots[i][0]][1],
                        screenHeight - 43 + i * 9,
                        (battleSlots[i][2] * 61) / GameData.maxStats[battleSlots[i][0]][1],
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
                    g.drawImage(iconImages[i],
                        positions[i][0]
                        + (53 - iconImages[i].getWidth()) / 2
                        + (screenWidth - 86)
                        - animFrame * ((screenWidth - 86) / 11),
                        positions[i][1] + (45 - iconImages[i].getHeight()) / 2,
                        0);
                }
            }
            // The phase ends once animFrame reaches 11; animFrame is advanced at the end of the
            // method. With baseColor 125 and allowRetreat set, the help page (-1) opens instead of
            // charging.
            if (animFrame < 11) 
                battleState = 0;
            else if (baseColor == 125 && allowRetreat == true)
                battleState = -1;
                else
                battleState = 1;
        } else if (battleState == 1) {
            drawImageRegion(g,
                    offsets[focusSlot][0] -13,
                    offsets[focusSlot][1] -40,
                    uiSprites,
                cursorFrames[animFrame%2][0],
                cursorFrames[animFrame%2][1],
                cursorFrames[animFrame%2][2],
                cursorFrames[animFrame%2][3]);
            if (busy == false) {
                if (GameData.partyEnergy.length == 1) {
                    // The per-frame gain is (stat 2 + 100) / 80, so stat 60 gives 2 and stat 20
                    // gives 1. The gain is skipped unless energy stays below 999 afterwards, so
                    // the pool never reaches 999. A single-entry partyEnergy is a shared pool,
                    // charged from the active member's stat.
                    if (GameData.partyEnergy[0] < 999 - ((GameData.partyStats[GameData.partyIds[activeChar2]][2] + 100)/80)
                         && GameData.partyStats[GameData.partyIds[activeChar2]][8] == 0) {
                        GameData.partyEnergy[0] += (GameData.partyStats[GameData.partyIds[activeChar2]][2] + 100)/80;
                    }
                } else {
                    // With separate pools, each member at status 0 charges from its own stat 2,
                    // and the others stay frozen.
                    for (i = 0; i < GameData.partyEnergy.length; ++i) {
                        if (GameData.partyEnergy[i] < 999 - ((GameData.partyStats[GameData.partyIds[i]][2] + 100)/80)
                        && GameData.partyStats[GameData.partyIds[i]][8] == 0) {
                        GameData.partyEnergy[i] += (GameData.partyStats[GameData.partyIds[i]][2] + 100)/80;
                        }
                    }
                }
                // Enemies charge the same way from column 3, and defeated enemies stop charging.
                for (i = 0; i < GameData.enemyEnergy.length; ++i) {
                    if (GameData.enemyEnergy[i] < 999 - ((battleSlots[i][3] + 100)/80)
                     && alive[i] >= 0) {
                        GameData.enemyEnergy[i] += (battleSlots[i][3] + 100)/80;
                    }
                }

                // menuCursor 1 keeps a chosen skill queued. It fires from this phase as soon as
                // the pool covers its sellPrices cost, and the cost is taken at that moment.
                if (menuCursor == 1) {
                    if (GameData.partyEnergy.length == 1) {
                        if (GameData.partyEnergy[0] >= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]]) {
                            GameData.partyEnergy[0] -= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]];
                            // Skill 22 only starts while GameData.anyDown is set.
                            if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] != 22 || GameData.anyDown) {
                                actorSide = 0;
                                battleState = 5;
                            }
                        }
                    } else if (GameData.partyEnergy[activeChar2] >= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]]) {
                        GameData.partyEnergy[activeChar2] -= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]];
                        if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] != 22 || GameData.anyDown) {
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
                                GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][14]]) {
                                    enemySkill = battleSlots[i][14];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][14]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    // When an enemy strikes while the active member is not at
                                    // status 0, focus moves to the first member at status 0, so a
                                    // single-target hit lands on a standing one. If no member is
                                    // at status 0, activeChar2 is left unchanged.
                                    if (GameData.partyEnergy.length > 1 && GameData.partyStats[GameData.partyIds[activeChar2]][8] != 0) {
                                        for (int i1 = 0; i1 < GameData.partyEnergy.length; ++i1) {
                                            if (GameData.partyStats[GameData.partyIds[i1]][8] == 0) {
                                                activeChar2 = i1;
                                                break;
                                            }
                                        }
                                    }
                                    battleState = 5;
                                    break;
                                } else if (GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    if (GameData.partyEnergy.length > 1 && GameData.partyStats[GameData.partyIds[activeChar2]][8] != 0) {
                                        for (int i1 = 0; i1 < GameData.partyEnergy.length; ++i1) {
                                            if (GameData.partyStats[GameData.partyIds[i1]][8] == 0) {
                                                activeChar2 = i1;
                                                break;
                                            }
                                        }
                                    }
                                    battleState = 5;
                                    break;
                                }
                            } else if (GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    if (GameData.partyEnergy.length > 1 && GameData.partyStats[GameData.partyIds[activeChar2]][8] != 0) {
                                        for (int i1 = 0; i1 < GameData.partyEnergy.length; ++i1) {
                                            if (GameData.partyStats[GameData.partyIds[i1]][8] == 0) {
                                                activeChar2 = i1;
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
                    // Skill 34 picks a modifier into GameTables.currentSlot before the effect
                    // runs. The damage step reads that modifier and then clears it.
                    if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] == 34) {
                        GameTables.currentSlot = pickDrop(GameData.partyIds[activeChar2]);
                    }
                    // The old effect sheet is released before the next one is loaded, so the two
                    // are never referenced at once. Skills 0, 2 and 25 use the alternate sheet.
                    battleBuffer[13] = null;
                    if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] == 0
                        || GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] == 2
                        || GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] == 25) {
                        battleBuffer[13] = loadImage("MA-s01-1.png");
                    } else {
                        battleBuffer[13] = loadImage("MA-s01.png");
                    }
                    resetAnimation();
                }
            }
            drawDialog(g, mode);
        } else if (battleState == 2) {
            // Four action icons sit at attackOffsets around the active member. The selected icon
            // alternates every 2 frames between flat and raised 1 px over a shadow, and cycles
            // through 3 frames (animFrame / 2 % 3).
            for (i = 0; i < 4; ++i) {
                if (i == menuCursor) {
                    int lift = 0;
                    if (animFrame/2 % 2 == 0) {
                        lift = 1;
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7,
                            cursorImage,
                            69,
                            1,
                            13,
                            13);
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7- lift,
                            cursorImage,
                            55,
                            0,
                            13,
                            13);
                    } else {
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7,
                            cursorImage,
                            55,
                            0,
                            13,
                            13);
                    }
                    // Icon 0 is bottom-aligned at 11 px within the 13 px slot, and the others are
                    // centred.
                    if (menuCursor == 0) {
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7 + (13 - iconRects[i][animFrame/2%3][2])/2,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7 - lift + 11 - iconRects[i][animFrame/2%3][3],
                            cursorImage,
                            iconRects[i][animFrame/2%3][0],
                            iconRects[i][animFrame/2%3][1],
                            iconRects[i][animFrame/2%3][2],
                            iconRects[i][animFrame/2%3][3]);
                    } else {
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7 + (13 - iconRects[i][animFrame/2%3][2])/2,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7 - lift + (13 - iconRects[i][animFrame/2%3][3])/2,
                            cursorImage,
                            iconRects[i][animFrame/2%3][0],
                            iconRects[i][animFrame/2%3][1],
                            iconRects[i][animFrame/2%3][2],
                            iconRects[i][animFrame/2%3][3]);
                    }
                    // animFrame advances only for the selected icon, so it moves once per frame.
                    ++animFrame;
                } else {
                    drawImageRegion(g,
                        offsets[activeChar2][0] + attackOffsets[i][0] - 7,
                        offsets[activeChar2][1] + attackOffsets[i][1] - 7,
                        cursorImage,
                        55,
                        0,
                        13,
                        13);
                    if (i == 0) {
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7 + (13 - iconRects[i][0][2])/2,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7 + 11 - iconRects[i][0][3],
                            cursorImage,
                            iconRects[i][0][0],
                            iconRects[i][0][1],
                            iconRects[i][0][2],
                            iconRects[i][0][3]);
                    } else {
                        drawImageRegion(g,
                            offsets[activeChar2][0] + attackOffsets[i][0] - 7 + (13 - iconRects[i][0][2])/2,
                            offsets[activeChar2][1] + attackOffsets[i][1] - 7 + (13 - iconRects[i][0][3])/2,
                            cursorImage,
                            iconRects[i][0][0],
                            iconRects[i][0][1],
                            iconRects[i][0][2],
                            iconRects[i][0][3]);
                    }
                }
            }
            drawBorderedBox(g, 8, 8, 40, 20, 0, 0);
            g.setColor(0xffffff);
            g.drawString(GameTables.actionNames[menuCursor],
                28,
                12,
                Graphics.TOP|Graphics.HCENTER);
        } else if (battleState == 3) {
            g.setColor(0);
            g.drawRoundRect(6, 4, screenWidth - 12, (font.getHeight() + 2)*3 + 8, 8, 8);
            int last;
            // The list shows three rows starting at pendingB. With more than three skills,
            // pendingB must stay at most the count minus 3, and a scroll bar is drawn.
            if (GameData.skillCounts[GameData.partyIds[activeChar2]] > 3) {
                last = pendingB + 3;
            } else {
                last = GameData.skillCounts[GameData.partyIds[activeChar2]];
            }
            for (int ah1 = pendingB; ah1 < last; ++ah1) {
                if (GameData.skillIds[GameData.partyIds[activeChar2]][ah1] <= 34) {
                    drawOutlinedText(g,
                    GameTables.magicSkillNames[GameData.skillIds[GameData.partyIds[activeChar2]][ah1]],
                     22,
                     6 + (font.getHeight() + 4)*(ah1-pendingB),
                     0xff0000,
                     0xffffff,
                     0);
                } else {
                    drawOutlinedText(g,
                     GameTables.magicSkillNames[GameData.skillIds[GameData.partyIds[activeChar2]][ah1]],
                     22,
                     6 + (font.getHeight() + 4)*(ah1-pendingB),
                     0xffffff,
                     0xff,
                     0);
                }

                drawImageRegion(g,
                    screenWidth / 2,
                     7 + (font.getHeight() + 4)*(ah1-pendingB) + 8,
                     hudImage,
                     2,
                     18,
                     42,
                     4);
                g.setColor(0x5aff);
                // Skill cost is drawn like energy. The hundreds digit is a glyph from 8 px cells
                // starting at x 46 in backgroundImage, and the remainder is a 40 px bar. Cost 150
                // gives glyph 1 and a bar of 50 * 40 / 100 = 20 px.
                g.fillRect(screenWidth / 2 + 1,
                    7 + (font.getHeight() + 4)*(ah1-pendingB) + 8,
                     (Math.abs(GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][ah1]] % 100)*40) / 100,
                     2);
                drawImageRegion(g,
                    screenWidth / 2,
                    6 + (font.getHeight() + 4)*(ah1-pendingB),
                     backgroundImage,
                     46 + (Math.abs(GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][ah1]]/100))*8,
                     0,
                     8,
                     8);
                // A skill's unlockFlags entry selects its scope label, the same flag that decides
                // between hitting all enemies and one.
                drawOutlinedText(g,
                GameTables.targetScopes[GameTables.unlockFlags[GameData.skillIds[GameData.partyIds[activeChar2]][ah1]]],
                 screenWidth - 20,
                 6 + (font.getHeight() + 4)*(ah1-pendingB),
                 0x505050,
                 0xffffff,
                 Graphics.TOP | Graphics.RIGHT);
            }
            if (GameData.skillCounts[GameData.partyIds[activeChar2]] > 3) {
                drawScrollBar(
                     g,
                     screenWidth - 14,
                     5,
                     (font.getHeight() + 2)*3 + 7,
                     itemTick,
                     GameData.skillCounts[GameData.partyIds[activeChar2]]);
            }
            // actionCount3 is the cursor's row on screen, and itemTick is the selected skill's
            // index in the full list.
            drawImageRegion(g,
                8,
                6 + (font.getHeight() + 4) * actionCount3 + 2,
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
                for (i = 0; i < GameData.enemyEnergy.length; ++i) {
                    if (GameData.enemyEnergy[i] < 999 - ((battleSlots[i][3] + 100)/80) && alive[i] >= 0) {
                        GameData.enemyEnergy[i] += (battleSlots[i][3] + 100)/80;
                    }
                }
                if (GameData.partyEnergy.length == 1) {
                    if (GameData.partyEnergy[0] < 999 - ((GameData.partyStats[GameData.partyIds[activeChar2]][2] + 100)/80)
                    && GameData.partyStats[GameData.partyIds[activeChar2]][8] == 0) {
                        GameData.partyEnergy[0] += (GameData.partyStats[GameData.partyIds[activeChar2]][2] + 100)/80;
                    }
                    if (GameData.partyEnergy[0] >= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]]) {
                        GameData.partyEnergy[0] -= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]];
                        actorSide = 0;
                        battleState = 5;
                        attackPending = false;
                    }
                } else {
                    for (i = 0; i < GameData.partyEnergy.length; ++i) {
                        if (GameData.partyEnergy[i] < 999 - ((GameData.partyStats[GameData.partyIds[i]][2] + 100)/80)
                         && GameData.partyStats[GameData.partyIds[i]][8] == 0) {
                        GameData.partyEnergy[i] += (GameData.partyStats[GameData.partyIds[i]][2] + 100)/80;
                        }
                    }
                    if (GameData.partyEnergy[activeChar2] >= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]]) {
                        GameData.partyEnergy[activeChar2] -= GameTables.sellPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]];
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
                                GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][14]]) {
                                    enemySkill = battleSlots[i][14];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][14]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    battleState = 5;
                                    attackPending = false;
                                    break;
                                } else if ( GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][12]];
                                    activeUnit = i;
                                    actorSide = 1;
                                    resetAnimation();
                                    battleState = 5;
                                    attackPending = false;
                                    break;
                                }
                            } else if (GameData.enemyEnergy[i] >= GameTables.sellPrices[battleSlots[i][12]]) {
                                    enemySkill = battleSlots[i][12];
                                    GameData.enemyEnergy[i] -= GameTables.sellPrices[battleSlots[i][12]];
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
                    if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] == 34) {
                        GameTables.currentSlot = pickDrop(GameData.partyIds[activeChar2]);
                    }
                    resetAnimation();
                }
            } else {
                drawImageRegion(g,
                    positions[activeUnit][0] + iconImages[activeUnit].getWidth() /2 -6+
                    (53 - iconImages[activeUnit].getWidth()) / 2,

                    positions[activeUnit][1] -10+ (45 - iconImages[activeUnit].getHeight()) / 2,
                    uiSprites,
                    cursorFrames[animFrame%2][0],
                    cursorFrames[animFrame%2][1],
                    cursorFrames[animFrame%2][2],
                    cursorFrames[animFrame%2][3]);
            }
        } else if (battleState == 5) {
            if (actorSide == 0) {
                // Skills below 34 play on a black screen.
                if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] < 34) {
                    g.setColor(0);
                    g.fillRect(0,0,screenWidth,screenHeight);
                }
            } else if (actorSide == 1 && enemySkill < 34) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth,screenHeight);
            }
            if (!animating && actorSide == 0) {}

            if (actorSide == 0 && !finished && cursorY == 0) {
                lastActiveUnit = activeUnit;
                drawEffect(g, activeChar2, activeUnit, GameData.skillIds[GameData.partyIds[activeChar2]][itemTick], alive, count, 0);
            } else if (!finished && cursorY == 0) {
                drawEffect(g, activeChar2, activeUnit, enemySkill,  alive, count, 1);
            }
            if (finished) {
                if (actorSide == 0) {
                    if (cursorY == 0) {
                        // finished is cleared here so the damage below is applied once.
                        animating = true;
                        finished = false;
                        int attack;
                        // Skills above 24 scale from stat 3 and the rest from stat 4. buyPrices
                        // holds the skill's percent power, so attack 80 at power 150 gives 120.
                        if (GameData.skillIds[GameData.partyIds[activeChar2]][itemTick] > 24) {
                            attack = GameData.partyStats[GameData.partyIds[activeChar2]][3];
                        } else {
                            attack = GameData.partyStats[GameData.partyIds[activeChar2]][4];
                        }
                        int damage = (attack * GameTables.buyPrices[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]]) / 100;
                        // currentSlot modifiers are one-shot and cleared when used. 41 adds half
                        // (120 becomes 180), 43 doubles, and 45 heals 10% of current HP, capped at
                        // baseStats stat 1.
                        if (GameTables.currentSlot == 41) {
                            damage += damage / 2;
                            GameTables.currentSlot = 0;
                        } else if (GameTables.currentSlot == 43) {
                            damage *= 2;
                            GameTables.currentSlot = 0;
                        } else if (GameTables.currentSlot == 45) {
                            if (GameData.baseStats[GameData.partyIds[activeChar2]][1] - GameData.partyStats[GameData.partyIds[activeChar2]][1] >
                            (GameData.partyStats[GameData.partyIds[activeChar2]][1] * 10) / 100) {
                                GameData.partyStats[GameData.partyIds[activeChar2]][1] += (GameData.partyStats[GameData.partyIds[activeChar2]][1] * 10) / 100;
                            } else {
                                GameData.partyStats[GameData.partyIds[activeChar2]][1] = GameData.baseStats[GameData.partyIds[activeChar2]][1];
                            }
                            GameTables.currentSlot = 0;
                        }
                        // A non-zero unlockFlags entry hits every living enemy; zero hits only
                        // activeUnit.
                        if (GameTables.unlockFlags[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]] != 0) {
                            for (i = 0; i < battleSlots.length; ++i) {
                                if (alive[i] >= 0) {
                                    // Defense is a percent cut: 180 damage against defense 20
                                    // gives 180 * 80 / 100 = 144. Modifier 44 ignores defense, and
                                    // modifier 42 heals the attacker by the damage dealt, capped
                                    // at baseStats. Both are cleared on the first living target,
                                    // so later targets of a group skill take the normal hit.
                                    int defense = battleSlots[i][5];
                                    if (GameTables.currentSlot == 44) {
                                        defense = 0;
                                        GameTables.currentSlot = 0;
                                    } else if (GameTables.currentSlot == 42) {
                                        if (GameData.baseStats[GameData.partyIds[activeChar2]][1] - GameData.partyStats[GameData.partyIds[activeChar2]][1] > (damage * (100 - defense)) / 100) {
                                            GameData.partyStats[GameData.partyIds[activeChar2]][1] += (damage * (100 - defense)) / 100;
                                        } else {
                                            GameData.partyStats[GameData.partyIds[activeChar2]][1] = GameData.baseStats[GameData.partyIds[activeChar2]][1];
                                        }
                                        GameTables.currentSlot = 0;
                                    }
                                    // When HP goes below zero it is clamped to 0 and the enemy is
                                    // marked defeated: the reward is added, addBuff(6, column 1)
                                    // is called, and the last column is set to -1 so the enemy is
                                    // no longer drawn.
                                    bossHp = (damage * (100 - defense)) / 100;
                                    int hp = battleSlots[i][2] - bossHp;
                                    if (hp < 0) {
                                        hp = 0;
                                        alive[i] = -1;
                                        battleCursor += battleSlots[i][16];
                                        addBuff(6, battleSlots[i][1]);
                                        battleSlots[i][battleSlots[i].length - 1] = -1;
                                    }
                                    battleSlots[i][2] = hp;
                                }
                            }
                        } else {
                            int defense = battleSlots[activeUnit][5];
                            if (GameTables.currentSlot == 44) {
                                defense = 0;
                                GameTables.currentSlot = 0;
                            } else if (GameTables.currentSlot == 42) {
                                if (GameData.baseStats[GameData.partyIds[activeChar2]][1] - GameData.partyStats[GameData.partyIds[activeChar2]][1] > (damage * (100 - defense)) / 100) {
                                    GameData.partyStats[GameData.partyIds[activeChar2]][1] += (damage * (100 - defense)) / 100;
                                } else {
                                    GameData.partyStats[GameData.partyIds[activeChar2]][1] = GameData.baseStats[GameData.partyIds[activeChar2]][1];
                                }
                                GameTables.currentSlot = 0;
                            }
                            bossHp = (damage * (100 - defense)) / 100;
                            int hp = battleSlots[activeUnit][2] - bossHp;
                            if (hp < 0) {
                                hp = 0;
                                alive[activeUnit] = -1;
                                addBuff(6, battleSlots[activeUnit][1]);
                                battleCursor += battleSlots[activeUnit][16];
                                battleSlots[activeUnit][battleSlots[activeUnit].length - 1] = -1;
                            }
                            battleSlots[activeUnit][2] = hp;
                        }

                        // Column 1 values 48 and 21 set scripted event flags when that enemy
                        // falls.
                        if (battleSlots[activeUnit][2] == 0) {
                            if (battleSlots[activeUnit][1] == 48) {
                                eventFlags[24][1] = 1;
                                eventFlags[25][1] = 1;
                            }
                            if (battleSlots[activeUnit][1] == 21) {
                                eventFlags[20][1] = 1;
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
                            // Victory: the reward goes to gold, and cursorY 6 switches to phase 6
                            // after the popup. activeUnit still names the enemy just defeated, and
                            // column 1 values 31 and 65 fire event 10.
                            if (found == 0) {
                                finished = false;
                                actorSide = 0;
                                animating = false;
                                GameData.gold += battleCursor;
                                if (battleSlots[activeUnit][1] == 31 || battleSlots[activeUnit][1] == 65) {
                                   triggerEvent(10);
                                }
                                cursorY = 6;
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
                                cursorY = 1;
                            }
                        } else {
                            cursorY = 1;
                        }
                    }
                } else {
                    // Enemy damage is column 4 times the skill's percent power, cut by the
                    // member's stat 5 percent. A single-target skill, or any skill against a solo
                    // party, hits activeChar2. Group skills hit each of the first three members
                    // not at status 6.
                    int damage = (battleSlots[activeUnit][4] *
                    GameTables.buyPrices[enemySkill]) / 100;
                    int hp;
                    if (GameData.partySize == 1 || GameTables.unlockFlags[enemySkill] == 0) {
                        i = activeChar2;
                        hp = GameData.partyStats[GameData.partyIds[i]][1] - (damage * (100 - GameData.partyStats[GameData.partyIds[i]][5])) / 100;
                        // Going below zero clamps HP to 0, sets status 6 and raises
                        // GameData.anyDown.
                        if (hp < 0) {
                            hp = 0;
                            GameData.partyStats[GameData.partyIds[i]][8] = 6;
                            GameData.anyDown = true;
                        }
                        GameData.partyStats[GameData.partyIds[i]][1] = hp;
                    } else {
                        for (i = 0; i < count; ++i) {
                            if (GameData.partyStats[GameData.partyIds[i]][8] != 6) {
                                hp = GameData.partyStats[GameData.partyIds[i]][1] - (damage * (100 - GameData.partyStats[GameData.partyIds[i]][5])) / 100;
                                if (hp < 0) {
                                    hp = 0;
                                    GameData.partyStats[GameData.partyIds[i]][8] = 6;
                                    GameData.anyDown = true;
                                }
                                GameData.partyStats[GameData.partyIds[i]][1] = hp;
                            }
                        }
                    }
                    // If the active member is down and others are standing, the collapse plays for
                    // 12 frames (animStep / 4 runs 0 to 2) and then charging resumes. With no one
                    // standing, the same animation leads to defeat in phase 7.
                    if (GameData.partyStats[GameData.partyIds[activeChar2]][1] <= 0) {
                        int anyStanding = 0;
                        for (int i1 = 0; i1 < count; ++i1) {
                            if (GameData.partyStats[GameData.partyIds[i1]][8] != 6) {
                                anyStanding = 1;
                            }
                        }
                        if (anyStanding != 0 && GameData.partySize != 1) {
                            if (animStep / 4 == 3) {
                                battleState = 1;
                                itemTick = 0;
                                actionCount3 = 0;
                                pendingB = 0;
                                animStep = 0;
                                finished = false;
                                actorSide = 0;
                                animating = false;
                            } else {
                                for (i = 0; i < count; ++i) {
                                    if (i != activeChar2) {
                                        if (GameData.partyStats[GameData.partyIds[i]][8] == 6) {
                                            drawFrameSprites(g,
                                                GameData.partyIds[i], i,
                                                0,
                                                0,
                                                GameData.partyStats[GameData.partyIds[i]][8],
                                                2);
                                        } else {
                                            drawFrameSprites(g,
                                                GameData.partyIds[i], i,
                                                0,
                                                0,
                                                GameData.partyStats[GameData.partyIds[i]][8],
                                                frameCounter / 2);
                                        }
                                    }
                                }
                                for (int i1 = 0; i1 < battleSlots.length; ++i1) {
                                    if (battleSlots[i1][battleSlots[i1].length - 1] == 0) {
                                        g.drawImage(iconImages[i1],
                                            positions[i1][0] + (53 - iconImages[i1].getWidth()) / 2,
                                            positions[i1][1] + (45 - iconImages[i1].getHeight()) / 2,
                                            0);
                                    }
                                }
                                drawFrameSprites(g, GameData.partyIds[activeChar2],
                                    activeChar2,
                                    0,
                                    0,
                                    GameData.partyStats[GameData.partyIds[activeChar2]][8],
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
                            if (GameData.partySize > 1) {
                            for (i = 0; i < count; ++i) {
                                if (i != activeChar2) {
                                    if (GameData.partyStats[GameData.partyIds[i]][8] == 6) {
                                        drawFrameSprites(g,
                                            GameData.partyIds[i],
                                            i,
                                            0,
                                            0,
                                            GameData.partyStats[GameData.partyIds[i]][8],
                                            2);
                                    } else {
                                        drawFrameSprites(g,
                                            GameData.partyIds[i],
                                            i,
                                            0,
                                            0,
                                            GameData.partyStats[GameData.partyIds[i]][8],
                                            frameCounter/2);
                                    }
                                }
                            }
                        }
                            for (int i1 = 0; i1 < battleSlots.length; ++i1) {
                                if (battleSlots[i1][battleSlots[i1].length - 1] == 0) {
                                    g.drawImage(iconImages[i1],
                                        positions[i1][0] + (53 - iconImages[i1].getWidth()) / 2,
                                        positions[i1][1] + (45 - iconImages[i1].getHeight()) / 2,
                                        0);
                                }
                            }
                            drawFrameSprites(g,
                                GameData.partyIds[activeChar2],
                                activeChar2,
                                0,
                                0,
                                GameData.partyStats[GameData.partyIds[activeChar2]][8],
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
                        itemTick = 0;
                        actionCount3 = 0;
                        pendingB = 0;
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
            if (cursorY != 0) {
                for (int i1 = 0; i1 < alive.length; ++i1) {
                    if (alive[i1] >= 0) {
                        // alive[i1] is used as the enemy index here.
                        g.drawImage(iconImages[alive[i1]],
                            positions[alive[i1]][0] + (53 - iconImages[alive[i1]].getWidth())/2,
                            positions[alive[i1]][1] + (45 - iconImages[alive[i1]].getHeight())/2,
                            0);
                    }
                }
                if (cursorY != 6) {
                    g.drawImage(iconImages[lastActiveUnit],
                        positions[lastActiveUnit][0] + (53 - iconImages[lastActiveUnit].getWidth())/2,
                        positions[lastActiveUnit][1] + (45 - iconImages[lastActiveUnit].getHeight())/2,
                        0);
                    shownUnit = lastActiveUnit;
                } else {
                    g.drawImage(iconImages[activeUnit],
                        positions[activeUnit][0] + (53 - iconImages[activeUnit].getWidth())/2,
                        positions[activeUnit][1] + (45 - iconImages[activeUnit].getHeight())/2,
                        0);
                    shownUnit = activeUnit;
                }
                drawFrameSprites(g,
                    GameData.partyIds[activeChar2],
                    activeChar2,
                    0,
                    0,
                    GameData.partyStats[GameData.partyIds[activeChar2]][8],
                    frameCounter/2);
                if (count > 1) {
                    for (int i1 = 0; i1 < count; ++i1) {
                        if (GameData.partyIds[i1] != GameData.partyIds[activeChar2]) {
                            if (GameData.partyStats[GameData.partyIds[i1]][8] == 6) {
                                drawFrameSprites(g,
                                    GameData.partyIds[i1],
                                    i1,
                                    0,
                                    0,
                                    GameData.partyStats[GameData.partyIds[i1]][8],
                                    2);
                            } else {
                                drawFrameSprites(g,
                                    GameData.partyIds[i1],
                                    i1,
                                    0,
                                    0,
                                    GameData.partyStats[GameData.partyIds[i1]][8],
                                    0);
                            }
                        }
                    }
                }
                // The damage number blinks: it is hidden whenever blinkTick is a multiple of 4.
                // After 13 frames (blinkTick 0 to 12) the popup ends and battleState takes the
                // value held in cursorY.
                if (blinkTick % 4 != 0) {
                    drawImageRegion(g,
                        screenWidth - 59,
                        screenHeight - 54 + shownUnit*9,
                        backgroundImage,
                        94,
                        10,
                        5,
                        3);
                    drawNumber(g, bossHp, screenWidth - 52,
                        screenHeight - 56 + shownUnit*9, 1);
                }
                if (blinkTick < 12) {
                        ++blinkTick;
                } else {
                    bossHp = 0;
                    blinkTick = 0;
                    battleState = cursorY;
                    lastActiveUnit = 0;
                    cursorY = 0;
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
            if (battleSlots[shownUnit][2] <= GameData.maxStats[ battleSlots[shownUnit][0]][1] / 4) {
                g.setColor(0xff0000);
            }

            g.fillRoundRect(screenWidth - 69 + ((GameData.maxStats[battleSlots[shownUnit][0]][1] - battleSlots[shownUnit][2])*61) /GameData.maxStats[battleSlots[shownUnit][0]][1],
                screenHeight - 43 + shownUnit * 9,
                (battleSlots[shownUnit][2]*61)/GameData.maxStats[battleSlots[shownUnit][0]][1], 2, 8, 8);
            drawImageRegion(g,
                4,
                screenHeight - 59 + activeChar2*19,
                hudImage,
                0,
                0,
                15,
                14);
            drawImageRegion(g,
                19,
                screenHeight - 59 + activeChar2*19,
                hudImage,
                15 + 17*GameData.partyIds[activeChar2],
                0,
                17,
                14);
            drawImageRegion(g,
                34,
                screenHeight - 59 + activeChar2*19 + 6,
                hudImage,
                0,
                14,
                53,
                8);
            g.setColor(16759808);
            if (GameData.partyStats[GameData.partyIds[activeChar2]][1] <= GameData.baseStats[GameData.partyIds[activeChar2]][1] / 4) {
                g.setColor(0xff0000);
            }
            // The HP bar is 51 px wide: 30 of 120 HP gives 12 px, drawn red since 30 <= 120 / 4.
            g.fillRect(35,
                screenHeight - 59 + activeChar2*19 + 7,
                (GameData.partyStats[GameData.partyIds[activeChar2]][1]*51) / GameData.baseStats[GameData.partyIds[activeChar2]][1],
                4);
            g.setColor(23295);
            // A single shared pool is always read at index 0.
            int energyIndex = 0;
           if ( GameData.partyEnergy.length > 1) {
                energyIndex = activeChar2;
            }
            g.fillRect(37,
                screenHeight - 59 + activeChar2*19 + 11,
                (Math.abs(GameData.partyEnergy[energyIndex] % 100)*40) / 100,
                2);
            // Energy 257 shows digit glyph 2 and a bar of 57 * 40 / 100 = 22 px.
            drawImageRegion(g,
                9,
                screenHeight - 59 + activeChar2*19 + 3,
                backgroundImage,
                46 + Math.abs(GameData.partyEnergy[energyIndex] /100)*8,
                0,
                8,
                8);
        } else if (battleState == 6) {
            // musicId is set and playMusic called on every frame of this phase.
            musicId = 8;
            playMusic(musicId);
            if (fadeAlpha < 255) {
                updateFadeIn(g, 0, screenHeight/2, 0xff0000, 0);
            }
            // Once animFrame2 reaches 20, fadeDelay waits 6 frames in steps of 10. fadeAlpha then
            // climbs by 17 a frame and reaches 255 after 15 frames. The outlined title shows while
            // fadeAlpha is below 170.
            if (animFrame2 >= 20) {
                if (fadeDelay < 60) {
                    fadeDelay += 10;
                } else {
                    if (fadeAlpha < 255 ) {
                        fadeAlpha += 17;
                    }
                    if (fadeAlpha < 170) {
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
                if (fadeAlpha < 255) {
                    g.drawString(messages[36],
                        screenWidth / 2,
                        screenHeight / 2 + font.getHeight()/2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            int margin = 20;
            // Past 255, fadeAlpha keeps counting as a timer. The results show for 20 frames before
            // the wipe starts at 275.
            if (fadeAlpha >= 255) {
                ++fadeAlpha;
                // chapterIndex below 99 guards the + 1 lookup. When gold reaches the next
                // threshold, a badge blinks on two frames of every three, and tick() is called
                // once the results are taken.
                if (GameData.chapterIndex < 99 && GameData.gold >= GameData.chapterThresholds[GameData.chapterIndex + 1]
                 && fadeAlpha % 3 != 0) {
                    drawImageRegion(g,
                        screenWidth / 2 + 10,
                        screenHeight - 50,
                        backgroundImage,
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
                g.drawString(String.valueOf(battleCursor),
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
                    String string = null;
                    g.setColor(16759808);
                    // The drop type picks the name table: 0 weapon, 1 armor, 2 accessory, 4
                    // itemTable column 0.
                    for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                        if (GameData.pendingDrops[i1][0] == 0) {
                            string = GameTables.weaponNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 1) {
                            string = GameTables.armorNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 2) {
                            string = GameTables.accessoryNames[GameData.pendingDrops[i1][1]];
                        } else if (GameData.pendingDrops[i1][0] == 4) {
                            string = GameTables.itemTable[GameData.pendingDrops[i1][1]][0];
                        }
                        g.drawString(string, screenWidth/2 + 8,
                            screenHeight / 2 + 5 - margin + (font.getHeight() + 2)*i1, 0);
                    }
                }
                // isBusy is set before drawWipe, and the block below runs only on the frame in
                // which drawWipe leaves it false. Setting isBusy again afterwards keeps the HUD
                // hidden.
                if (fadeAlpha >= 275) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        StageMap.pendingRemove = true;
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        isBusy = true;
                        for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                            // Type 3 or 4 drops with ids 36 to 42 become experience through
                            // expThresholds[id - 36], and everything else goes through addBuff.
                            // Entries are reset to -1 after being claimed.
                            if ((GameData.pendingDrops[i1][0] != 4 && GameData.pendingDrops[i1][0] != 3)
                             || GameData.pendingDrops[i1][1] < 36 || GameData.pendingDrops[i1][1] > 42) {
                                addBuff(GameData.pendingDrops[i1][0], GameData.pendingDrops[i1][1]);
                            } else {
                                GameData.exp += GameTables.expThresholds[GameData.pendingDrops[i1][1] - 36];
                            }
                            GameData.pendingDrops[i1][0] = -1;
                            GameData.pendingDrops[i1][1] = -1;
                        }
                        if (GameData.chapterIndex < 99 && GameData.gold >= GameData.chapterThresholds[GameData.chapterIndex + 1]) {
                            tick();
                        }
                        GameData.dropCount = 0;

                        // Battles with battleKind 0 advance storyIndex by 1, and all others
                        // advance it by 5.
                        if (battleKind == 0) {
                            ++GameData.storyIndex;
                        } else {
                            GameData.storyIndex+=5;
                        }
                        if (iconImages != null) {
                            for (int i1 = 0; i1 < iconImages.length; ++i1) {
                                iconImages[i1] = null;
                            }
                            iconImages = null;
                        }
                        // levelSlot 1 returns to state 103, and any other value returns to 125.
                        if (levelSlot == 1) {
				            gameState = 103;
                        } else {
                            gameState = 125;
                        }
                        
                    }
                }
            }
        } else if (battleState == 7) {
            if (baseColor == 125) {
                // Scripted loss: each villain line shows for 20 frames (line = frameCount / 20).
                // Line parity alternates the speaker, choosing the name, the portrait side and the
                // 42 px row of cardImage. After the last line, phase 8 follows and creditsShown
                // records that the scene was seen.
                int line = frameCount/20;
                if (line < GameTables.villainLines.length) {
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g,
                            GameTables.villainLines[line], 14,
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
                    g.drawString(GameTables.companionNames[line % 2], screenWidth/2,
                        screenHeight - 80,
                        Graphics.TOP | Graphics.HCENTER);
                    int portraitX = 11;
                    if (line % 2 == 1)
                                portraitX = screenWidth - 11 - 36;
                            drawImageRegion(g,
                                portraitX,
                                screenHeight - 63 - 42,
                                cardImage,
                                144,
                                0 + (line % 2)*42,
                                36,
                                42);
                    ++frameCount;
                } else {
                    battleState = 8;
                    frameCount = 0;
                }
                creditsShown = true;
            } else {
                updateFadeIn(g, 0, screenHeight/2, 0xff0000, 0);
                if (animFrame2 >= 20) {
                    if (fadeDelay < 60) {
                        fadeDelay += 10;
                    } else {
                        if (fadeAlpha < 255) {
                            fadeAlpha += 17;
                        }
                        if (fadeAlpha < 170) {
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
            if (fadeAlpha == 255) {
                isBusy = true;
                drawWipe(g);
                if (!isBusy) {
                    animFrame2 = 0;
                    fadeAlpha = 0;
                    fadeDelay = 0;
                    for (int i1 = 0; i1 < GameData.dropCount; ++i1) {
                        GameData.pendingDrops[i1][0] = -1;
                        GameData.pendingDrops[i1][1] = -1;
                    }
                    GameData.dropCount = 0;
                    if (iconImages != null) {
                        for (int i1 = 0; i1 < iconImages.length; ++i1) {
                            iconImages[i1] = null;
                        }

                        iconImages = null;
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
        if (battleState != 5 && battleState != 7 && !isBusy && !busy) {
            if (GameData.partySize != 1) {
                for (i = 0; i < count; ++i) {
                    drawImageRegion(g, 4, screenHeight - 59 + i * 19, hudImage, 0, 0, 15, 14);
                    drawImageRegion(g, 19, screenHeight - 59 + i * 19, hudImage, 15 + 17 * GameData.partyIds[i], 0, 17, 14);
                    drawImageRegion(g, 34, screenHeight - 59 + i * 19 + 6, hudImage, 0, 14, 53, 8);
                    g.setColor(16759808);
                    if (GameData.partyStats[GameData.partyIds[i]][1] <= GameData.baseStats[GameData.partyIds[i]][1] / 4) {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(35, screenHeight - 59 + i * 19 + 7,
                        (GameData.partyStats[GameData.partyIds[i]][1] * 51) / GameData.baseStats[GameData.partyIds[i]][1], 4);
                    g.setColor(23295);
                    g.fillRect(37, screenHeight - 59 + i * 19 + 11, (Math.abs(GameData.partyEnergy[i] % 100) * 40) / 100, 2);
                    drawImageRegion(g, 9, screenHeight - 59 + i * 19 + 3, backgroundImage, 46 + Math.abs(GameData.partyEnergy[i] / 100) * 8, 0, 8, 8);
                }
            } else {
                drawImageRegion(g, 4, screenHeight - 59, hudImage, 0, 0, 15, 14);
                drawImageRegion(g, 19, screenHeight - 59, hudImage, 15 + 17 * GameData.partyIds[activeChar2], 0, 17, 14);
                drawImageRegion(g, 34, screenHeight - 59 + 6, hudImage, 0, 14, 53, 8);
                g.setColor(16759808);
                if (GameData.partyStats[GameData.partyIds[activeChar2]][1] <= GameData.baseStats[GameData.partyIds[activeChar2]][1] / 4) {
                    g.setColor(0xff0000);
                }
                g.fillRect(35, screenHeight - 59 + 7,
                    (GameData.partyStats[GameData.partyIds[activeChar2]][1] * 51) / GameData.baseStats[GameData.partyIds[activeChar2]][1], 4);
                g.setColor(23295);
                g.fillRect(37, screenHeight - 59 + 11, (Math.abs(GameData.partyEnergy[0] % 100) * 40) / 100, 2);
                drawImageRegion(g, 9, screenHeight - 59 + 3, backgroundImage, 46 + Math.abs(GameData.partyEnergy[0] / 100) * 8, 0, 8, 8);
            }
            if (inBattle) {
                drawFramedPanel(g, 0, screenHeight - 49, screenWidth, 49, 0);
                drawPagedText(g,
                GameTables.bossBattleWarning, 8,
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
                GameTables.magicDescriptions[GameData.skillIds[GameData.partyIds[activeChar2]][itemTick]],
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

        // The slide-out counts animFrame down before the wipe. With baseColor 125, the next state
        // is 88 if the scripted loss was shown and 125 otherwise. Other battles set returnFlag and
        // go to 103.
        if (battleState == 8) {
            if (animFrame > 0) {
                --animFrame;
            } else {
                isBusy = true;
                drawWipe(g);
                if (!isBusy) {
                    animFrame2 = 0;
                    fadeAlpha = 0;
                    fadeDelay = 0;
                    isBusy = true;
                    battleState = 0;
                    if (iconImages != null) {
                        for (int i1 = 0; i1 < iconImages.length; ++i1) {
                            iconImages[i1] = null;
                        }

                        iconImages = null;
                    }
                    if (baseColor == 125) {
                        if (creditsShown) {
                                creditsShown = false;
				                dialogPhase = -1;
                                setState((byte)88);
                        } else {
                             gameState = 125;
                        }
                    } else { 
                       returnFlag = true;
                       gameState = 103;
                    }
                }
            }
        } else if (battleState == 0) {
            // Only the slide-in advances animFrame here; phase 2 advances it while drawing.
            ++animFrame;
        }
        if (battleState == -1) {
            // hintVariant 0 shows the first help page in five lines. Otherwise gameSpeed, which
            // must be at least 1, picks both the page and buttonRects[gameSpeed - 1] for the
            // cursor.
            if (hintVariant == 0) {
                drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2)*5 + 16, 0x1e1e1d);
                drawPagedText(g,
                GameTables.battleHelpTexts[0],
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
                GameTables.battleHelpTexts[gameSpeed],
                14,
                8,
                0,
                0xffffff,
                12,
                3,
                screenWidth - 15,
                (font.getHeight() + 2)*3 + 2);
                drawImageRegion(g,
                    buttonRects[gameSpeed - 1][0],
                    buttonRects[gameSpeed - 1][1],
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
}
