import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the slide-in attack, the layered character sprites and the dialog
 * scenes. Each call draws one frame, and progress is kept in fields so the next repaint continues
 * from there.
 */
public class GameScreen extends FullCanvas implements CommandListener {

    static Image uiSprites = null;
    static byte mode = 0;
    int animStep2;
    int activeChar;
    static boolean active = true;
    boolean animating;

    int[] enemyHp;

    int[] endTimes;

    boolean finished;

    int cursor;

    short[][] partData;

    short[][][] animFrames;

    static int chapter = 0;

    byte aimSlot = 0;
    int focusSlot2 = 0;
    int scrollX;

    public static int activeUnit = 0;
    public static int actionCount = 0;

    int[][] offsets;

    String[] labels;

    String[] choices;

    static boolean busy = false;
    int helperIndex;

    int dialogIndex;

    boolean buttonHeld;

    int choiceIndex;

    boolean needsRedraw;

    boolean allDrawn;

    int eventCount;

    String[][] dialogLines;

    byte[] entryFlags;

    int battleTurnCounter = 0;

    Image[] dialogImages;

    static boolean isBusy = false;

    static boolean battleStarted = false;

    int lineBase;

    static int activeChar2 = 1;

    GameState state;
    int actionCount2;

    Image backgroundImage = null;
    Image cardImage = null;

    /**
     * Layout below is computed from these fixed 176x208 values, not from the canvas size.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    Image[] iconImages;
    int[][] positions;
    String[] titles;
    int scrollY2;
    Font font;


    static Image spriteImages[] = null;

    /**
     * Set animating before the first call to restart the sequence. The icon at activeUnit moves
     * out toward the character, the effect plays, the icon moves back, and then finished is set.
     */
    void drawSlideIn(Graphics slot, int char1, int texList[]) {
        // Reset on the first frame only. enemyHp[0] and endTimes[0] are the icon's x and y
        // displacement. enemyHp[1] and endTimes[1] are passed to drawFrameSprites.
        if (animating) {
            enemyHp[0] = 0;
            endTimes[0] = 0;
            animating = false;
            activeChar = char1;
            enemyHp[1] = 0;
            endTimes[1] = 1;
            animStep2 = 0;
        }

        for (int image = 0; image < texList.length; ++image) {
            // Negative entries mark empty slots and are not drawn.
            if (texList[image] < 0) {
                continue;
            } else if (image == activeUnit) {
                // Each icon is centred in a 53x45 cell. A 33 px wide icon is inset (53 - 33) / 2 =
                // 10 px.
                slot.drawImage(iconImages[texList[image]], positions[activeUnit][0] - enemyHp[0] + (53 - iconImages[texList[image]].getWidth()) / 2, positions[activeUnit][1] - endTimes[0] + (45 - iconImages[texList[image]].getHeight()) / 2, 0);
            } else if (texList[image] >= 0) {
                slot.drawImage(iconImages[texList[image]], positions[image][0] + (53 - iconImages[texList[image]].getWidth()) / 2, positions[image][1] + (45 - iconImages[texList[image]].getHeight()) / 2, 0);
            }
        }
        drawFrameSprites(slot, GameState.characterIds[activeChar2], activeChar2, endTimes[1], 0, 5, enemyHp[1]);
        // Approach phase. animStep2 counts 9 effect frames, 0 to 8, shown as frames animStep2 / 2,
        // so 0 to 4.
        if (animStep2 < 9) {
            if (enemyHp[0] < positions[activeUnit][0] - offsets[activeChar2][0]) {
                // Each step is an eighth of the distance, truncated. For a distance of 100 the
                // step is 12, and the target is passed after 9 steps at 108.
                enemyHp[0] += (positions[activeUnit][0] - offsets[activeChar2][0]) / 8;
            }
            if (Math.abs(endTimes[0]) < Math.abs(positions[activeUnit][1] - offsets[activeChar2][1] + 25)) {
                endTimes[0] += (positions[activeUnit][1] - offsets[activeChar2][1] + 25) / 8;
            }
            // The effect only starts once both x and y have reached their targets.
            if (enemyHp[0] >= positions[activeUnit][0] - offsets[activeChar2][0]) {
                if (Math.abs(endTimes[0]) >= Math.abs(positions[activeUnit][1] - offsets[activeChar2][1] + 25)) {
                    drawFrameSprites(slot, 15, activeChar2, 0, 0, activeChar, animStep2 / 2);
                    animStep2++;
                    enemyHp[1] = 1;
                    // Walks 1, 0, -1, -2 and then holds at -2. The return phase brings it back
                    // only to 0.
                    if (endTimes[1] > -2) {
                        endTimes[1] -= 1;
                    }
                }
            }
        } else {
            if (enemyHp[0] > 0) {
                // The same truncated step is subtracted, so the offset returns exactly to 0 rather
                // than overshooting.
                enemyHp[0] -= (positions[activeUnit][0] - offsets[activeChar2][0]) / 8;
            }
            if (Math.abs(endTimes[0]) > 0) {
                endTimes[0] -= (positions[activeUnit][1] - offsets[activeChar2][1] + 25) / 8;
            }
            if (endTimes[1] < 0) {
                endTimes[1] += 1;
            }
            if (enemyHp[0] <= 0) {
                if (Math.abs(endTimes[0]) <= 0) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Draws one frame of a layered sprite. equipId is the base x and dx the base y. i is a running
     * tick, taken modulo the frame count of the action.
     */
    void drawCharacterParts(Graphics drawId, int char2, int partType, int equipId, int dx, int frameIndex, int i) {
        // horizontal shift applied to short part records of animation 6, actions 0 and 1
        if ((char2 == 6 && frameIndex == 0) || (char2 == 6 && frameIndex == 1)) {
            if ((i % state.frameParts[char2][frameIndex].length) != 0) {
                actionCount2 = state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][0]][3];
            } else {
                actionCount2 = 6;
            }
        } else {
            actionCount2 = 0;
        }
        // Each frame is a flat list of triples: part index, x offset, y offset. Every part is
        // centred on its offset using its width and height.
        for (int j = 0; j < state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length].length / 3; ++j) {
            // This tests the raw i, not i modulo the frame count, so it applies only when i is
            // exactly 3. The first part is shifted by the second part's width, the second by minus
            // the first's width, and later parts keep that last shift.
            if ((frameIndex == 0) && (char2 == 9) && (i == 3)) {
                if (j == 0) {
                    actionCount2 = state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][(j + 1) * 3]][3];
                } else if (j == 1) {
                    actionCount2 = -state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][(j - 1) * 3]][3];
                }
            } else if (!(char2 == 6 && frameIndex == 0 || char2 == 6 && frameIndex == 1)) {
                actionCount2 = 0;
            }
            // Records with more than five fields go through drawImageRegion, and the horizontal
            // shift is not applied to them.
            if (state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]].length <= 5) {
                if (((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 4) && ((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 5) && ((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 6)) {

                    drawSpritePart(drawId, equipId - actionCount2 + offsets[partType][0] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 1] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3] / 2, dx + offsets[partType][1] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 2] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4] / 2, spriteImages[state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][1], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][2], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4]);

                } else {

                    // parts 4 to 6 are drawn from the equipped item's sprite
                    drawSpritePart(drawId, equipId - actionCount2 + offsets[partType][0] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 1] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3] / 2, dx + offsets[partType][1] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 2] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4] / 2, spriteImages[GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][0]], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][1], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][2], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][3], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][4]);
                }
            } else {

                if (((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 4) && ((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 5) && ((state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]) != 6)) {

                    drawImageRegion(drawId, equipId + offsets[partType][0] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 1] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3] / 2, dx + offsets[partType][1] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 2] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4] / 2, spriteImages[state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][0]], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][1], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][2], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3], state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4]);
                } else {

                    drawImageRegion(drawId, equipId + offsets[partType][0] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 1] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][3] / 2, dx + offsets[partType][1] + state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3 + 2] - state.partRects[state.frameParts[char2][frameIndex][i % state.frameParts[char2][frameIndex].length][j * 3]][4] / 2, spriteImages[GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][0]], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][1], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][2], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][3], GameData.spriteRects[GameData.equipStats[GameState.equipped[char2][0]][1]][4]);
                }
            }
        }
    }

    /**
     * chapterId is 1 or 2 here: it is k % 2 + 1 from drawDialog.
     */
    void drawDialogPanel(Graphics drawDialog, int chapterId) {
        // Built on the first call only, so later changes to uiSprites or backgroundImage are not
        // seen here. Field 0 of a partData record picks 0 for uiSprites or 1 for backgroundImage.
        if (dialogImages == null) {
            dialogImages = new Image[2];
            dialogImages[0] = uiSprites;
            dialogImages[1] = backgroundImage;
        }
        drawDialog.setColor(0);
        drawDialog.fillRect(0, screenHeight - 60, screenWidth, 60);
        // The name strip moves 14 px per side: x 47 for chapterId 1, x 61 for chapterId 2.
        drawDialog.fillRect(47 + ((chapterId - 1) * 14), (screenHeight / 2) + 27, 70, 20);
        // Triples of part index, x and y, centred on the middle of the screen.
        for (int i = 0; i < animFrames[chapterId][0].length / 3; ++i) {
            drawImageRegion(drawDialog, screenWidth / 2 + animFrames[chapterId][0][i * 3 + 1] - partData[animFrames[chapterId][0][i * 3]][3] / 2, (screenHeight / 2) + animFrames[chapterId][0][i * 3 + 2] - partData[animFrames[chapterId][0][i * 3]][4] / 2, dialogImages[partData[animFrames[chapterId][0][i * 3]][0]], partData[animFrames[chapterId][0][i * 3]][1], partData[animFrames[chapterId][0][i * 3]][2], partData[animFrames[chapterId][0][i * 3]][3], partData[animFrames[chapterId][0][i * 3]][4]);
        }
    }

    /**
     * Runs only while busy. It shows the current dialog line, runs the scripted steps tied to
     * certain modes and line numbers, and clears busy after the last line.
     */
    void drawDialog(Graphics idColor, byte id) {
        if (busy) {
            if (dialogLines == null) {
                loadChapter(id);
            }
            if (cardImage == null) {
                cardImage = loadImage("Portrait01.png");
            }
            idColor.setColor(0xFFFFFF);
            // each dialog line stays on screen for 20 ticks
            int k = eventCount / 20 + lineBase;
            // With eventCount 45 and lineBase 1, k is 3. When k is past the end, the final branch
            // resets the dialog.
            if (k < dialogLines.length) {

                if (dialogLines[k][1] != null) {

                    helperIndex = 0;

                    drawDialogPanel(idColor, k % 2 + 1);

                    int i = 9;
                    int j = -7;

                    // Speakers alternate sides by line parity. Odd lines put the portrait at the
                    // right and move the name 7 px right.
                    if (k % 2 == 1) {
                        i = screenWidth - 45;
                        j = 7;
                    }

                    idColor.setColor(0xEFB500);
                    // 0x10 | 1 is TOP | HCENTER.
                    idColor.drawString(dialogLines[k][0], screenWidth / 2 + j, (screenHeight / 2) + 28, 0x10 | 1);

                    // Portraits are 36x42 tiles, five per row. entryFlags 7 gives column 2, row 1,
                    // so the source is (72, 42).
                    drawImageRegion(idColor, i, screenHeight - 63 - 42, cardImage, 36 * (entryFlags[k] % 5), 42 * (entryFlags[k] / 5), 36, 42);

                    drawPagedText(idColor, dialogLines[k][1], 14, screenHeight - 51, 0, 0xFFFFFF, 12, 3, screenWidth - 15, screenHeight - 14);

                    if (mode == 6) {
                        if (k == 15) {
                            focusSlot2 = 5;
                            // spriteFrames is indexed by chapter - 23, so chapter must be at least
                            // 23. The scroll target is the centre of the chosen rectangle.
                            scrollX = GameData.spriteFrames[chapter - 23][focusSlot2][0] + GameData.spriteFrames[chapter - 23][focusSlot2][2] / 2;
                            scrollY2 = GameData.spriteFrames[chapter - 23][focusSlot2][1] + GameData.spriteFrames[chapter - 23][focusSlot2][3] / 2;
                        } else if (k == 21) {
                            focusSlot2 = 3;
                            scrollX = GameData.spriteFrames[chapter - 23][focusSlot2][0] + GameData.spriteFrames[chapter - 23][focusSlot2][2] / 2;
                            scrollY2 = GameData.spriteFrames[chapter - 23][focusSlot2][1] + GameData.spriteFrames[chapter - 23][focusSlot2][3] / 2;
                        }
                    }
                } else {
                    if (mode == 12) {
                        if (k == 13) {
                            focusSlot2 = 6;
                            scrollX = GameData.spriteFrames[chapter - 23][focusSlot2][0] + GameData.spriteFrames[chapter - 23][focusSlot2][2] / 2;
                            scrollY2 = GameData.spriteFrames[chapter - 23][focusSlot2][1] + GameData.spriteFrames[chapter - 23][focusSlot2][3] / 2;
                            aimSlot = 0;
                            actionCount = 0;
                            dialogIndex = 0;
                            cursor = 0;
                            buttonHeld = false;
                        }
                    } else if (mode == 8) {
                        if (k == 34) {
                            focusSlot2 = 5;
                            scrollX = GameData.spriteFrames[chapter - 23][focusSlot2][0] + GameData.spriteFrames[chapter - 23][focusSlot2][2] / 2;
                            scrollY2 = GameData.spriteFrames[chapter - 23][focusSlot2][1] + GameData.spriteFrames[chapter - 23][focusSlot2][3] / 2;
                        }
                    }

                    // Long narration goes in a tall wrapped box. allDrawn stops eventCount from
                    // advancing below, so this line stays up.
                    if (dialogLines[k][0].length() > 15) {
                        allDrawn = true;

                        drawBorderedBox(idColor, 4, screenHeight / 2 - 32, screenWidth - 8, 58, 0, 0);
                        int l = 3;
                        int j1 = 0;
                        if (dialogLines[k][0].length() % 12 != 0) {
                            j1 = 1;
                        }
                        // Rows are ceil(length / 12), capped at 3. A length of 20 gives 2 rows; 30
                        // gives 3.
                        if (dialogLines[k][0].length() / 12 + j1 < 3) {
                            l = dialogLines[k][0].length() / 12 + j1;
                        }
                        drawWrappedText(idColor, dialogLines[k][0], 0xEFB500, screenWidth / 2, (screenHeight / 2) - 25, 0x10 | 1, 12, l);
                    } else {
                        helperIndex = 0;

                        drawBorderedBox(idColor, 2, screenHeight / 2 - 10, screenWidth - 4, 20, 0, 0);
                        idColor.setColor(0xEFB500);
                        idColor.drawString(dialogLines[k][0], screenWidth / 2, (screenHeight / 2) - 6, 0x10 | 1);
                    }
                }
                if (mode == 30) {
                    if (k == 20) {
                        // Waits 20 calls on line 20 and then wipes. After that the message shows
                        // until the counter reaches 30, when the state changes and dialog resumes
                        // from lineBase 1.
                        if (battleTurnCounter >= 20) {
                            if (battleTurnCounter == 20) {
                                // This is set again on every call while the counter is 20, so the
                                // counter moves on only in a call where isBusy is false after
                                // drawWipe.
                                isBusy = true;
                            }
                            drawWipe(idColor);
                            if (!isBusy) {
                                chapter = 23;
                                drawMessageBox(idColor, chapter);
                                if (battleTurnCounter == 30) {
                                    battleTurnCounter = 0;
                                    setState((byte) 98);

                                    focusSlot2 = 5;
                                    scrollX = GameData.spriteFrames[chapter - 23][focusSlot2][0] + GameData.spriteFrames[chapter - 23][focusSlot2][2] / 2;
                                    scrollY2 = GameData.spriteFrames[chapter - 23][focusSlot2][1] + GameData.spriteFrames[chapter - 23][focusSlot2][3] / 2;
                                    lineBase = 1;
                                } else {
                                    ++battleTurnCounter;
                                }
                            }
                        } else {
                            ++battleTurnCounter;
                        }
                        // Returning skips the eventCount advance, so line 20 holds until the
                        // sequence ends.
                        return;
                    }
                } else if (mode == 12) {
                    if (dialogLines[k][1] != null) {
                        if (k == 4) {
                            needsRedraw = true;
                            if (!battleStarted) {
                                // Two choices at a quarter and three quarters of the width: x 44
                                // and 132 at 176 px. The cursor sits 14 px left of the selected
                                // one.
                                for (int k1 = 0; k1 < choices.length; k1++) {
                                    if (k1 == choiceIndex) {
                                        idColor.setColor(0xEFB500);
                                    } else {
                                        idColor.setColor(0xFFFFFF);
                                    }
                                    idColor.drawString(choices[k1], screenWidth / 4 + screenWidth / 4 * 2 * k1, screenHeight - font.getHeight() - 8, 0);
                                }
                                drawImageRegion(idColor, screenWidth / 4 + screenWidth / 4 * 2 * choiceIndex - 14, screenHeight - font.getHeight() - 6, uiSprites, 62, 24, 12, 7);
                                return;
                            }
                            // Once battleStarted is set, the chosen branch picks the lineBase the
                            // dialog resumes from and starts its event.
                            if (choiceIndex == 0) {
                                lineBase = 1;
                                GameState.startEvent(16);
                                return;
                            }
                            lineBase = 4;
                            GameState.startEvent(14);
                            return;
                        }
                    }

                } else if (mode == 6) {
                    if (dialogLines[k][1] != null) {
                        if (k == 51) {
                            if (battleTurnCounter >= 20) {
                                if (battleTurnCounter == 20) {
                                    isBusy = true;
                                }
                                drawWipe(idColor);
                                if (!isBusy) {
                                    chapter = 26;
                                    drawMessageBox(idColor, chapter);
                                    if (battleTurnCounter == 30) {
                                        battleTurnCounter = 0;
                                        setState((byte) 98);

                                        focusSlot2 = 0;
                                        lineBase = 1;
                                        return;
                                    }
                                    ++battleTurnCounter;
                                }
                            } else {
                                ++battleTurnCounter;
                            }
                            return;
                        }
                    }

                }
                if (!allDrawn) {
                    ++eventCount;
                    if (choiceIndex == 0) {
                        if (mode == 12 && dialogLines[eventCount / 20 + lineBase][1] != null) {
                            // With the first choice in mode 12, reaching line 8 adds 3 to
                            // lineBase, so lines 8 to 10 are skipped and line 11 follows.
                            if (eventCount / 20 + lineBase == 8) {
                                lineBase += 3;
                            }
                        }
                    }
                    // The dialog ends when the next index equals the line count. If lineBase jumps
                    // past the end, this test misses, and the branch below resets on the next
                    // call. choiceIndex is kept here.
                    if (eventCount / 20 + lineBase == dialogLines.length) {

                        dialogLines = null;
                        entryFlags = null;
                        lineBase = 0;
                        eventCount = 0;
                        needsRedraw = false;
                        battleStarted = false;
                        busy = false;
                        if (mode == 8) {
                            triggerEvent(focusSlot2);
                        }
                    }
                }
            } else {

                // Reached when k is already past the last line. choiceIndex is also cleared on
                // this path.
                dialogLines = null;
                entryFlags = null;
                choiceIndex = 0;
                lineBase = 0;
                eventCount = 0;
                needsRedraw = false;
                battleStarted = false;
                busy = false;
                if (mode == 8) {
                    triggerEvent(focusSlot2);
                }
            }
        }
    }

}
