import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas in which gameState selects the screen whose keys updateInput handles.
 */
public class GameScreen extends FullCanvas implements CommandListener {
    public byte saveStatus = 0;
    static byte newGameStep = 0;
    byte aimSlot = 0;
    byte editMode = 0;
    int difficulty3 = 0;
    int subMode = 0;
    int focusSide = 0;
    byte overlayState = 0;
    byte dialogPhase = 0;
    byte introPhase = -1;
    byte partyPhase = 0;
    byte detailMode = 0;
    byte alertState = 0;
    byte listPhase = 0;
    byte detailsOpen = 0;
    byte statusConfirm = 0;
    byte imagePhase = 0;
    public static byte gameState = 100;
    public static byte previousState = 96;
    public static byte listSubpage = 10;
    public static byte pendingScreen = 0;
    boolean quitRequested = false;
    private static int lastKey2 = 0;
    public static int mainMenuCursor = 0;
    public static int optionCursor = 0;
    public static int introChoice = 0;
    public static int cursor = 0;
    public static int actionPhase = 0;
    public static int secondaryCursor = 0;
    public static int itemTick = 0;
    public static int menuRow = 0;
    public static int pendingB = 0;
    public static int activeUnit = 0;
    public static int actionCount = 0;
    public static int itemIndex = 0;
    public static int spellBase = 0;
    public static int listIndex = 0;
    public static byte heroIndex = 0;
    public static byte partyCursor = 0;
    public static byte swapCursor = 0;
    public static byte skillCursor = 0;
    public static byte confirmCursor = 0;
    public static byte listCursor = 0;
    public static byte cursorFocus = 0;
    public static byte itemAction = 0;
    public static int matchedIndex = 0;
    public static int pageCursor = 0;
    public static int itemCategory = 0;
    public static int statusCursor = 0;
    public static int pauseCursor = 0;
    public static int soundCursor = 0;
    public static int fileCursor = 0;
    public static int detailIndex = 0;
    int categoryTab = 0;
    int listCursor2 = 0;
    int listScroll2 = 0;
    int pendingCost = 0;
    int goldChange = 0;
    boolean canSelect = false;
    int scrollCol = 0;
    int scrollRow = 0;
    int listScrollA = 0;
    int listCursorD = 0;
    int scrollX2 = 0;
    int lockState = 0;
    /**
     * Filled when a source item is picked on screen 84: [0] is its stage id and [1] its index in
     * inventory.
     */
    int[] pendingIds = new int[2];
    int actionType = 0;
    public static long lastTick = 0L;
    Image portraitImage = null;
    Image bgImage = null;
    /**
     * Default screen size in pixels. The cursor bounds on screens 98 and 127 are measured against
     * these values.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static boolean enabled = true;
    static boolean battleQueued = false;
    boolean introAccepted = false;
    static boolean soundEnabled = true;
    static boolean inputLocked = false;
    static boolean eventConfirmed = false;
    boolean showHelp = false;
    StageMap stageMap;
    static int chapter = 0;
    static Image[] battleImages = null;
    static Image[] spriteImages = null;
    int[][] positions;
    String[] labels;
    String[] creditLines;
    int creditScroll;
    String[] mainMenuItems;
    boolean leftLatched;
    boolean rightLatched;
    int cursorX;
    int cursorY;
    boolean menuReady;
    /**
     * One row per chapter from 23 to 26, always reached through chapter - 23. As used on screens
     * 97 and 98: [0] is non-zero while a request is open, [1] selects which kinds count when
     * handing in (below 2 means kind 6, otherwise 3 or 4), [2] is the wanted id, [3] the wanted
     * count and [4] the coin reward.
     */
    static int[][] partyTable = new int[4][6];
    int[] counters2;
    static byte[][] unlockFlags = null;
    int spellCount;
    int[] hintLines;
    String[] menuItems;
    String[] menuOptions;
    String[] categoryNames;
    String[] helpLines;
    int[] slotCategories;
    int categoryCount;
    String[] commandNames;
    String[] statusItems;
    String[] pauseItems;
    String[] soundOptions;
    String itemDescription;
    int equipSlot;
    static boolean isBusy = false;
    boolean equipAllowed;
    int resultFlag;
    /**
     * Holds Tracker stacks. getPosX serves as the item kind, getPosY as the item id and getEnergy
     * as the count. List entries store indexes into this Vector, so every removal shifts later
     * indexes and lists built from it must be rebuilt.
     */
    static Vector inventory;
    /**
     * Level entries for the list on screen. world is the kind, stage the id, lives the inventory
     * index, and timeLeft the count copied when the entry was built. The back key of a list screen
     * sets this to null when it leaves.
     */
    static Vector dropCandidates;
    static Vector effects;
    Image ornamentImage;
    int animFrame2;
    int menuCursor;
    int tutorialPage;
    static int activeChar2 = 1;
    static int focusSlot = 1;
    int battleState;
    int hintVariant;
    int[][] totalHP;
    static int partySize = 0;
    boolean active;
    static Level currentCandidate = null;
    int textScroll;
    boolean canScrollDown;
    int choiceCursor;
    boolean needsRedraw;
    static byte currentEvent = 0;
    static boolean busy = false;

    /**
     * Handles the pending key press for the current screen.
     * Key codes: -1/50 up, -2/56 down, -3/52 left, -4/54 right,
     * -5/53 fire, -6 left soft key, -7 right soft key.
     */
    public void updateInput() {
        // Nothing happens while no key is pending or while isBusy is set. A handled key is cleared
        // from lastKey2 so it acts once; handlers that leave it set see the same key again on the
        // next call.
        if (lastKey2 != 0 && !isBusy) {
            // While busy, the map direction flags are cleared and the key stays pending. The one
            // exception is when needsRedraw is set, which lets screens such as 98 read an event
            // choice.
            if (busy && !needsRedraw) {
                StageMap.keyUp = false;
                StageMap.keyDown = false;
                StageMap.keyLeft = false;
                StageMap.keyRight = false;
                return;
            }
            // Each case handles one screen. Keys are tested as nested negations, so the innermost
            // branch is usually the right soft key, and fire, right, left, down and up follow
            // outward. Not every screen tests all of them.
            switch (gameState) {
                case 82:
                    // Text page: up and down scroll, and fire or either soft key resets the scroll
                    // and moves to screen 93.
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6 && lastKey2 != -7) {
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
                        lastKey2 = 0;
                        break;
                    }
                    if (textScroll > 0) {
                        textScroll--;
                    }
                    lastKey2 = 0;
                    break;
                case 84:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back steps the dialog down one phase. From phase 0
                                            // it leaves to screen 98 and drops the list.
                                            if (dialogPhase == 2) {
                                                lockState = 0;
                                                dialogPhase = 1;
                                            } else if (dialogPhase == 1) {
                                                lockState = 0;
                                                dialogPhase = 0;
                                                // Returning to phase 0 on this side lists kind 3
                                                // stacks again, the ones offered as the source item.
                                                if (focusSide == 1) {
                                                    cursorFocus = 0;
                                                    listCursorD = 0;
                                                    dropCandidates.removeAllElements();
                                                    for (int i = 0; i < inventory.size(); i++) {
                                                        if (((Tracker) inventory.elementAt(i)).getPosX() == 3) {
                                                            currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(),
                                                                    ((Tracker) inventory.elementAt(i)).getPosY());
                                                            currentCandidate.setLives(i);
                                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                            dropCandidates.addElement(currentCandidate);
                                                        }
                                                    }
                                                }
                                            } else {
                                                gameState = 98;
                                                dropCandidates.removeAllElements();
                                                dropCandidates = null;
                                                cursorFocus = 0;
                                                lockState = 0;
                                                scrollX2 = 0;
                                                listCursorD = 0;
                                                focusSide = 0;
                                            }
                                            lastKey2 = 0;
                                        }
                                        break;
                                    }
                                    // Phase 0 picks from the list. Phase 1 confirms a recipe on
                                    // side 0, or opens the target list on side 1. Phase 2 confirms
                                    // the target.
                                    if (dialogPhase == 0) {
                                        if (focusSide == 0) {
                                            dialogPhase = 1;
                                        } else if (dropCandidates.size() > 0) {
                                            // The source stack is remembered by id and inventory
                                            // index. The list then switches to kind 0 stacks as
                                            // targets, since scrollX2 is 0 here.
                                            pendingIds[0] = ((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage();
                                            pendingIds[1] = ((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getLives();
                                            cursorFocus = 0;
                                            listCursorD = 0;
                                            dialogPhase = 1;
                                            scrollX2 = 0;
                                            dropCandidates.removeAllElements();
                                            for (int i = 0; i < inventory.size(); i++) {
                                                if (((Tracker) inventory.elementAt(i)).getPosX() == scrollX2) {
                                                    currentCandidate = new Level(scrollX2, ((Tracker) inventory.elementAt(i)).getPosY());
                                                    currentCandidate.setLives(i);
                                                    currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            }
                                        }
                                    } else if (dialogPhase == 1 && focusSide == 0) {
                                        // lockState 0 is the confirming choice of the prompt. With
                                        // lockState 1, fire only closes the prompt.
                                        if (canSelect && lockState == 0) {
                                            addBuff(3, ((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage());
                                            // A recipe row in GameData.eventTriggers holds pairs
                                            // of ingredient id and count: a row {a, 2, b, 1} needs
                                            // two of a and one of b. Stacks of kind 3 or 4 count
                                            // as ingredients.
                                            int[][] requirements = ((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getGrid();
                                            // consume the ingredients of the selected recipe
                                            for (int i = 0; i < requirements.length; i++) {
                                                for (int i1 = 0; i1 < inventory.size(); i1++) {
                                                    if ((((Tracker) inventory.elementAt(i1)).getPosX() == 4
                                                            || ((Tracker) inventory.elementAt(i1)).getPosX() == 3)
                                                            && ((Tracker) inventory.elementAt(i1)).getPosY()
                                                            == GameData.eventTriggers[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][i * 2]) {
                                                        // A stack holding exactly the needed count is
                                                        // removed whole rather than drained to zero.
                                                        if (((Tracker) inventory.elementAt(i1)).getEnergy()
                                                                > GameData.eventTriggers[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][i * 2 + 1]) {
                                                            ((Tracker) inventory.elementAt(i1))
                                                                    .drain(GameData.eventTriggers[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][i * 2 + 1]);
                                                        } else {
                                                            resetBuffFlags(((Tracker) inventory.elementAt(i1)).getPosX(),
                                                                    ((Tracker) inventory.elementAt(i1)).getPosY());
                                                            inventory.removeElementAt(i1);
                                                        }
                                                    }
                                                }
                                            }
                                            dropCandidates.removeAllElements();
                                            // rebuild the recipe list with the stock held for each ingredient
                                            for (int i = 0; i < GameData.eventTriggers.length; i++) {
                                                // For each ingredient, stock keeps the inventory
                                                // index and count of the first matching stack. An
                                                // ingredient with no stack keeps {0, 0}.
                                                int metCount = 0;
                                                int[][] stock = new int[GameData.eventTriggers[i].length / 2][2];
                                                for (int i2 = 0; i2 < GameData.eventTriggers[i].length / 2; i2++) {
                                                    int i3 = 0;
                                                    while (i3 < inventory.size()) {
                                                        if (((Tracker) inventory.elementAt(i3)).getPosX() != 4
                                                                && ((Tracker) inventory.elementAt(i3)).getPosX() != 3
                                                                || ((Tracker) inventory.elementAt(i3)).getPosY() != GameData.eventTriggers[i][i2 * 2]) {
                                                            i3++;
                                                            continue;
                                                        }
                                                        // Only the first matching stack is checked. It
                                                        // counts as met when it holds at least the needed
                                                        // amount.
                                                        if (((Tracker) inventory.elementAt(i3)).getEnergy() >= GameData.eventTriggers[i][i2 * 2 + 1]) {
                                                            metCount++;
                                                        }
                                                        stock[i2][0] = i3;
                                                        stock[i2][1] = ((Tracker) inventory.elementAt(i3)).getEnergy();
                                                        break;
                                                    }
                                                }
                                                currentCandidate = new Level(3, i);
                                                // Score 1 marks a recipe whose every ingredient is
                                                // met.
                                                if (metCount == GameData.eventTriggers[i].length / 2) {
                                                    currentCandidate.setScore(1);
                                                } else {
                                                    currentCandidate.setScore(0);
                                                }
                                                currentCandidate.setGrid(stock);
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                            dialogPhase = 0;
                                        } else {
                                            dialogPhase = 0;
                                        }
                                    } else if (dialogPhase == 1 && focusSide == 1) {
                                        if (dropCandidates.size() > 0) {
                                            dialogPhase = 2;
                                        }
                                    } else if (dialogPhase == 2 && focusSide == 1) {
                                        // Same lockState rule as the recipe prompt.
                                        if (canSelect && lockState == 0) {
                                            if (scrollX2 == 0) {
                                                // scrollX2 chooses the table to write: 0 pairs with
                                                // the kind 0 list and equipStats, 1 with the kind 1
                                                // list and accessoryStats.
                                                GameData.equipStats[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][11] = pendingIds[0];
                                                GameData.equipStats[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][4] = 0;
                                            } else {
                                                GameData.accessoryStats[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][11] = pendingIds[0];
                                                GameData.accessoryStats[((Level) dropCandidates.elementAt(listCursorD + cursorFocus)).getStage()][4] = 0;
                                            }
                                            // pendingIds[1] still indexes the source stack. On
                                            // this side only this branch removes from inventory,
                                            // and the recipe branch needs focusSide 0.
                                            if (((Tracker) inventory.elementAt(pendingIds[1])).getEnergy() > 1) {
                                                ((Tracker) inventory.elementAt(pendingIds[1])).drain(1);
                                            } else {
                                                resetBuffFlags(((Tracker) inventory.elementAt(pendingIds[1])).getPosX(), ((Tracker) inventory.elementAt(pendingIds[1])).getPosY());
                                                inventory.removeElementAt(pendingIds[1]);
                                            }
                                            dropCandidates.removeAllElements();
                                            for (int i = 0; i < inventory.size(); i++) {
                                                if (((Tracker) inventory.elementAt(i)).getPosX() == 3) {
                                                    currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(),
                                                            ((Tracker) inventory.elementAt(i)).getPosY());
                                                    currentCandidate.setLives(i);
                                                    currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            }
                                            cursorFocus = 0;
                                            listCursorD = 0;
                                            scrollX2 = 0;
                                            lockState = 0;
                                            dialogPhase = 0;
                                        } else {
                                            dialogPhase = 1;
                                        }
                                    }
                                    lastKey2 = 0;
                                    break;
                                }
                                // On a visible prompt, right moves to the cancelling choice.
                                // Otherwise, on the target list, it switches from kind 0 to kind 1
                                // stacks.
                                if (focusSide == 0 && dialogPhase == 1 && canSelect || focusSide == 1 && dialogPhase == 2 && canSelect) {
                                    if (lockState == 0) {
                                        lockState = 1;
                                    }
                                } else if (focusSide == 1 && dialogPhase == 1 && scrollX2 == 0) {
                                    cursorFocus = 0;
                                    listCursorD = 0;
                                    scrollX2 = 1;
                                    dropCandidates.removeAllElements();
                                    for (int i = 0; i < inventory.size(); i++) {
                                        if (((Tracker) inventory.elementAt(i)).getPosX() == scrollX2) {
                                            currentCandidate = new Level(scrollX2, ((Tracker) inventory.elementAt(i)).getPosY());
                                            currentCandidate.setLives(i);
                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                            dropCandidates.addElement(currentCandidate);
                                        }
                                    }
                                }
                                lastKey2 = 0;
                                break;
                            }
                            // Mirror of the right key: back to the confirming choice, or from kind
                            // 1 back to kind 0 stacks.
                            if (focusSide == 0 && dialogPhase == 1 && canSelect || focusSide == 1 && dialogPhase == 2 && canSelect) {
                                if (lockState == 1) {
                                    lockState = 0;
                                }
                            } else if (focusSide == 1 && dialogPhase == 1 && scrollX2 == 1) {
                                scrollX2 = 0;
                                cursorFocus = 0;
                                listCursorD = 0;
                                dropCandidates.removeAllElements();
                                for (int i = 0; i < inventory.size(); i++) {
                                    if (((Tracker) inventory.elementAt(i)).getPosX() == scrollX2) {
                                        currentCandidate = new Level(scrollX2, ((Tracker) inventory.elementAt(i)).getPosY());
                                        currentCandidate.setLives(i);
                                        currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                        dropCandidates.addElement(currentCandidate);
                                    }
                                }
                            }
                            lastKey2 = 0;
                            break;
                        }
                        if (dialogPhase == 0 || dialogPhase == 1 && focusSide == 1) {
                            // Eight rows are visible. listCursorD is the row (0..7) and
                            // cursorFocus the scroll offset, so the selected entry is listCursorD
                            // + cursorFocus. The window scrolls only when more than eight entries
                            // exist.
                            if (listCursorD < 7 && listCursorD < dropCandidates.size() - 1) {
                                listCursorD++;
                            } else if (dropCandidates.size() > 8 && listCursorD + cursorFocus < dropCandidates.size() - 1) {
                                cursorFocus++;
                            }
                        }
                        lastKey2 = 0;
                        break;
                    }
                    if ((dialogPhase == 0 || dialogPhase == 1 && focusSide == 1) && listCursorD > 0) {
                        // Up takes back the scroll offset before moving the row, and does nothing
                        // while the row is 0.
                        if (cursorFocus > 0) {
                            cursorFocus--;
                        } else {
                            listCursorD--;
                        }
                    }
                    lastKey2 = 0;
                    break;
                case 85:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back closes the prompt first. Otherwise it leaves to
                                            // screen 98 and drops the list.
                                            if (overlayState == 1) {
                                                listScrollA = 0;
                                                scrollRow = 0;
                                                overlayState = 0;
                                            } else {
                                                gameState = 98;
                                                dropCandidates.removeAllElements();
                                                dropCandidates = null;
                                                listScrollA = 0;
                                                scrollRow = 0;
                                                scrollCol = 0;
                                                subMode = 0;
                                            }
                                            lastKey2 = 0;
                                        }
                                        break;
                                    }
                                    // The first fire opens the prompt for the selected entry. The
                                    // second acts on it, but only with scrollRow 0 and canSelect
                                    // set.
                                    if (overlayState == 0 && dropCandidates.size() > 0) {
                                        overlayState = 1;
                                    } else if (dropCandidates.size() > 0) {
                                        if (canSelect && scrollRow == 0) {
                                            // subMode 0 buys: it calls addBuff with kind 0 and the
                                            // entry's id and takes goldChange coins. Any other
                                            // subMode sells the selected stack for goldChange
                                            // coins.
                                            if (subMode == 0) {
                                                addBuff(0, ((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getStage());
                                                GameState.coins -= goldChange;
                                            } else {
                                                // The entry's timeLeft is its own copy of the count,
                                                // so a sale drains the tracker and ticks the entry
                                                // to keep both equal. At 1 or less the stack is
                                                // removed and the list is rebuilt from kind 0
                                                // stacks.
                                                if (((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getTimeLeft() <= 1) {
                                                    resetBuffFlags(((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getWorld(),
                                                            ((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getStage());
                                                    inventory.removeElementAt(((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getLives());
                                                    // This runs before the list is rebuilt, so
                                                    // dropCandidates still has its old size and size - 2
                                                    // is the last index of the shorter list. Example:
                                                    // with 5 entries and index 4 selected, the selection
                                                    // steps back to index 3.
                                                    if (scrollCol + listScrollA > dropCandidates.size() - 2) {
                                                        if (listScrollA > 0) {
                                                            listScrollA--;
                                                        } else if (scrollCol > 0) {
                                                            scrollCol--;
                                                        }
                                                    }
                                                    dropCandidates.removeAllElements();
                                                    for (int i = 0; i < inventory.size(); i++) {
                                                        if (((Tracker) inventory.elementAt(i)).getPosX() == 0) {
                                                            currentCandidate = new Level(0, ((Tracker) inventory.elementAt(i)).getPosY());
                                                            currentCandidate.setLives(i);
                                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                            dropCandidates.addElement(currentCandidate);
                                                        }
                                                    }
                                                } else {
                                                    ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(scrollCol + listScrollA)).getLives())).drain(1);
                                                    ((Level) dropCandidates.elementAt(scrollCol + listScrollA)).tick(1);
                                                }
                                                GameState.coins += goldChange;
                                            }
                                            overlayState = 0;
                                        } else {
                                            overlayState = 0;
                                        }
                                    }
                                    lastKey2 = 0;
                                    break;
                                }
                                if (overlayState == 0) {
                                    // The grid has three columns and nine visible cells. scrollCol
                                    // is the cell (0..8) and listScrollA the offset, so the
                                    // selected entry is scrollCol + listScrollA.
                                    if (scrollCol < 8 && scrollCol < dropCandidates.size() - 1) {
                                        scrollCol++;
                                    } else if (listScrollA + scrollCol < dropCandidates.size() - 1) {
                                        listScrollA++;
                                    }
                                } else if (overlayState == 1 && scrollRow < 1) {
                                    scrollRow = 1;
                                }
                                lastKey2 = 0;
                                break;
                            }
                            if (overlayState == 0) {
                                if (listScrollA > 0) {
                                    listScrollA--;
                                } else if (scrollCol > 0) {
                                    scrollCol--;
                                }
                            } else if (overlayState == 1 && scrollRow > 0) {
                                scrollRow = 0;
                            }
                            lastKey2 = 0;
                            break;
                        }
                        if (overlayState == 0) {
                            // Down moves three cells, one row. Past the visible rows it scrolls by
                            // a row instead.
                            if (scrollCol < 6 && scrollCol + 3 < dropCandidates.size()) {
                                scrollCol += 3;
                            } else if (listScrollA + scrollCol + 3 < dropCandidates.size()) {
                                listScrollA += 3;
                            }
                        }
                        lastKey2 = 0;
                        break;
                    }
                    if (overlayState == 0) {
                        // Up scrolls back a row first and only then moves the cell.
                        if (listScrollA - 3 > 0) {
                            listScrollA -= 3;
                        } else if (scrollCol - 3 >= 0) {
                            scrollCol -= 3;
                        }
                    }
                    lastKey2 = 0;
                    break;
                case 86:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back closes the prompt first. Otherwise it leaves to
                                            // screen 98, drops the list and resets the tab to 1.
                                            if (editMode == 1) {
                                                listScroll2 = 0;
                                                editMode = 0;
                                            } else {
                                                gameState = 98;
                                                dropCandidates.removeAllElements();
                                                dropCandidates = null;
                                                cursorFocus = 0;
                                                listCursor2 = 0;
                                                listScroll2 = 0;
                                                categoryTab = 1;
                                                difficulty3 = 0;
                                            }
                                            lastKey2 = 0;
                                        }
                                    } else {
                                        if (editMode == 0 && dropCandidates.size() > 0) {
                                            editMode = 1;
                                        } else if (dropCandidates.size() > 0) {
                                            // difficulty3 0 is buying: canSelect gates the
                                            // purchase, which costs pendingCost. Otherwise the
                                            // selected stack is sold for pendingCost.
                                            if (difficulty3 == 0) {
                                                if (canSelect) {
                                                    addBuff(((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getWorld(),
                                                            ((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getStage());
                                                    GameState.coins -= pendingCost;
                                                    editMode = 0;
                                                } else {
                                                    editMode = 0;
                                                }
                                            } else if (dropCandidates.size() > 0) {
                                                // listScroll2 0 is the confirming choice of the
                                                // prompt.
                                                if (canSelect && listScroll2 == 0) {
                                                    if (((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getTimeLeft() <= 1) {
                                                        resetBuffFlags(((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getWorld(),
                                                                ((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getStage());
                                                        inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getLives());
                                                        dropCandidates.removeAllElements();
                                                        for (int i = 0; i < inventory.size(); i++) {
                                                            // Tabs 1 and 2 list their own kind; tab 3 lists
                                                            // kinds 3 and 4 together.
                                                            if (categoryTab < 3) {
                                                                if (((Tracker) inventory.elementAt(i)).getPosX() == categoryTab) {
                                                                    currentCandidate = new Level(categoryTab, ((Tracker) inventory.elementAt(i)).getPosY());
                                                                    currentCandidate.setLives(i);
                                                                    currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                                    dropCandidates.addElement(currentCandidate);
                                                                }
                                                            } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i)).getPosX() == categoryTab
                                                                    || ((Tracker) inventory.elementAt(i)).getPosX() == 4)) {
                                                                currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(),
                                                                        ((Tracker) inventory.elementAt(i)).getPosY());
                                                                currentCandidate.setLives(i);
                                                                currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                                dropCandidates.addElement(currentCandidate);
                                                            }
                                                        }
                                                        // This clamp runs after the rebuild, so it compares
                                                        // against the new list size.
                                                        if (listCursor2 + cursorFocus > dropCandidates.size() - 1) {
                                                            if (cursorFocus > 0) {
                                                                cursorFocus--;
                                                            } else if (listCursor2 > 0) {
                                                                listCursor2--;
                                                            }
                                                        }
                                                    } else {
                                                        ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).getLives())).drain(1);
                                                        ((Level) dropCandidates.elementAt(listCursor2 + cursorFocus)).tick(1);
                                                    }
                                                    GameState.coins += pendingCost;
                                                }
                                                editMode = 0;
                                            }
                                        }
                                        lastKey2 = 0;
                                    }
                                } else {
                                    if (editMode == 0) {
                                        cursorFocus = 0;
                                        listCursor2 = 0;
                                        int i;
                                        // Tabs run 1..3 and wrap, so right from tab 3 goes to tab
                                        // 1.
                                        if (categoryTab < 3) {
                                            categoryTab = i = categoryTab + 1;
                                        } else {
                                            i = 1;
                                        }
                                        categoryTab = i;
                                        dropCandidates.removeAllElements();
                                        // When selling, the tab lists inventory stacks. When
                                        // buying, it lists the chapter's stock from
                                        // GameData.eventScripts, which needs chapter 23 or above.
                                        if (difficulty3 != 0) {
                                            for (int i1 = 0; i1 < inventory.size(); i1++) {
                                                if (categoryTab < 3) {
                                                    if (((Tracker) inventory.elementAt(i1)).getPosX() == categoryTab) {
                                                        currentCandidate = new Level(categoryTab, ((Tracker) inventory.elementAt(i1)).getPosY());
                                                        currentCandidate.setLives(i1);
                                                        currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i1)).getEnergy());
                                                        dropCandidates.addElement(currentCandidate);
                                                    }
                                                } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i1)).getPosX() == categoryTab
                                                        || ((Tracker) inventory.elementAt(i1)).getPosX() == 4)) {
                                                    currentCandidate = new Level(((Tracker) inventory.elementAt(i1)).getPosX(),
                                                            ((Tracker) inventory.elementAt(i1)).getPosY());
                                                    currentCandidate.setLives(i1);
                                                    currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i1)).getEnergy());
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            }
                                        } else if (categoryTab == 1) {
                                            // The stock row holds pairs of kind and id, read two
                                            // at a time; a trailing odd element is skipped. Only
                                            // tabs 1 and 3 have a buying list: tab 1 takes kind 1
                                            // pairs and tab 3 every other kind.
                                            for (int i1 = 0; i1 < GameData.eventScripts[chapter - 23].length - 1; i1 += 2) {
                                                if (GameData.eventScripts[chapter - 23][i1] == 1) {
                                                    currentCandidate = new Level(1, GameData.eventScripts[chapter - 23][i1 + 1]);
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            }
                                        } else if (categoryTab == 3) {
                                            for (int i1 = 0; i1 < GameData.eventScripts[chapter - 23].length - 1; i1 += 2) {
                                                if (GameData.eventScripts[chapter - 23][i1] != 1) {
                                                    currentCandidate = new Level(GameData.eventScripts[chapter - 23][i1], GameData.eventScripts[chapter - 23][i1 + 1]);
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            }
                                        }
                                    } else if (editMode == 1 && canSelect && listScroll2 < 1) {
                                        listScroll2++;
                                    }
                                    lastKey2 = 0;
                                }
                            } else {
                                if (editMode == 0) {
                                    cursorFocus = 0;
                                    listCursor2 = 0;
                                    int i;
                                    // Left from tab 1 wraps to tab 3.
                                    if (categoryTab > 1) {
                                        categoryTab = i = categoryTab - 1;
                                    } else {
                                        i = 3;
                                    }
                                    categoryTab = i;
                                    dropCandidates.removeAllElements();
                                    if (difficulty3 != 0) {
                                        for (int i1 = 0; i1 < inventory.size(); i1++) {
                                            if (categoryTab < 3) {
                                                if (((Tracker) inventory.elementAt(i1)).getPosX() == categoryTab) {
                                                    currentCandidate = new Level(categoryTab, ((Tracker) inventory.elementAt(i1)).getPosY());
                                                    currentCandidate.setLives(i1);
                                                    currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i1)).getEnergy());
                                                    dropCandidates.addElement(currentCandidate);
                                                }
                                            } else if (categoryTab == 3 && (((Tracker) inventory.elementAt(i1)).getPosX() == categoryTab
                                                    || ((Tracker) inventory.elementAt(i1)).getPosX() == 4)) {
                                                currentCandidate = new Level(((Tracker) inventory.elementAt(i1)).getPosX(),
                                                        ((Tracker) inventory.elementAt(i1)).getPosY());
                                                currentCandidate.setLives(i1);
                                                currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i1)).getEnergy());
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                        }
                                    } else if (categoryTab == 1) {
                                        for (int i1 = 0; i1 < GameData.eventScripts[chapter - 23].length - 1; i1 += 2) {
                                            if (GameData.eventScripts[chapter - 23][i1] == 1) {
                                                currentCandidate = new Level(1, GameData.eventScripts[chapter - 23][i1 + 1]);
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                        }
                                    } else if (categoryTab == 3) {
                                        for (int i1 = 0; i1 < GameData.eventScripts[chapter - 23].length - 1; i1 += 2) {
                                            if (GameData.eventScripts[chapter - 23][i1] != 1) {
                                                currentCandidate = new Level(GameData.eventScripts[chapter - 23][i1], GameData.eventScripts[chapter - 23][i1 + 1]);
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                        }
                                    }
                                } else if (editMode == 1 && listScroll2 > 0) {
                                    listScroll2--;
                                }
                                lastKey2 = 0;
                            }
                        } else if (editMode == 0) {
                            // Same eight-row window as on screen 84.
                            if (listCursor2 < 7 && listCursor2 < dropCandidates.size() - 1) {
                                listCursor2++;
                            } else if (dropCandidates.size() > 8 && listCursor2 + cursorFocus < dropCandidates.size() - 1) {
                                cursorFocus++;
                            }
                        }
                    } else if (editMode == 0 && listCursor2 > 0) {
                        if (cursorFocus > 0) {
                            cursorFocus--;
                        } else {
                            listCursor2--;
                        }
                    }
                    lastKey2 = 0;
                    break;
                case 89:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    // Back first drops the loaded image. A second back returns to
                                    // screen 94.
                                    if (imagePhase == 1) {
                                        imagePhase = 0;
                                        detailIndex = 0;
                                        ornamentImage = null;
                                    } else if (imagePhase == 0) {
                                        fileCursor = 0;
                                        cursorFocus = 0;
                                        gameState = 94;
                                    }
                                    lastKey2 = 0;
                                }
                                break;
                            }
                            // Fire loads the image for the selected entry's value through
                            // GameState.imageIds.
                            if (imagePhase == 0 && effects.size() != 0) {
                                detailIndex = ((Holder) effects.elementAt(fileCursor + cursorFocus)).getValue();
                                ornamentImage = addEffect(GameState.imageIds[detailIndex]);
                                imagePhase = 1;
                            }
                            lastKey2 = 0;
                            break;
                        }
                        if (imagePhase == 0) {
                            // Eleven rows are visible (fileCursor 0..10). The offset scrolls only
                            // when there are more than ten entries.
                            if (fileCursor < 10 && fileCursor < effects.size() - 1) {
                                fileCursor++;
                            } else if (effects.size() > 10 && fileCursor + cursorFocus < effects.size() - 1) {
                                cursorFocus++;
                            }
                        }
                        lastKey2 = 0;
                        break;
                    }
                    if (imagePhase == 0 && fileCursor > 0) {
                        if (cursorFocus > 0) {
                            cursorFocus--;
                        } else {
                            fileCursor--;
                        }
                    }
                    lastKey2 = 0;
                    break;
                case 90:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back closes the detail panel first. Otherwise it
                                            // returns to screen 92 with the selection reset.
                                            if (detailsOpen == 1) {
                                                pageCursor = 0;
                                                detailsOpen = 0;
                                            } else if (detailsOpen == 0) {
                                                matchedIndex = 0;
                                                pageCursor = 0;
                                                gameState = 92;
                                            }
                                        }
                                    } else if (detailsOpen == 0) {
                                        detailsOpen = 1;
                                    } else if (detailsOpen == 1) {
                                        if (pageCursor == 0) {
                                            // Column 0 of GameState.itemData is compared with
                                            // GameState.gold; if it is not covered, the panel
                                            // stays open. The chosen entry goes to column 7 of the
                                            // hero's stats, and the stats are refreshed.
                                            if (GameState.gold >= GameState.itemData[GameState.shopItems[matchedIndex]][0]) {
                                                GameState.stats[GameState.partyOrder[heroIndex]][7] = GameState.shopItems[matchedIndex];
                                                GameState.refreshStats(heroIndex);
                                                pageCursor = 0;
                                                detailsOpen = 0;
                                            }
                                        } else if (pageCursor == 1) {
                                            pageCursor = 0;
                                            detailsOpen = 0;
                                        }
                                    }
                                } else if (detailsOpen == 0) {
                                    // Left and right walk GameData.selectedIndex entries and wrap
                                    // at both ends.
                                    matchedIndex = matchedIndex < GameData.selectedIndex - 1 ? ++matchedIndex : 0;
                                }
                            } else if (detailsOpen == 0) {
                                matchedIndex = matchedIndex > 0 ? --matchedIndex : GameData.selectedIndex - 1;
                            }
                        } else if (detailsOpen == 0) {
                            // Up and down move by a row of five and do not wrap; down needs five
                            // more entries after the selection. With 12 entries, index 6 can go
                            // down to 11 but index 7 cannot.
                            if (matchedIndex < GameData.selectedIndex - 5) {
                                matchedIndex += 5;
                            }
                        } else if (detailsOpen == 1) {
                            // In the panel, up and down cycle through commandNames. Choice 0
                            // applies and choice 1 closes.
                            pageCursor = pageCursor < commandNames.length - 1 ? ++pageCursor : 0;
                        }
                    } else if (detailsOpen == 0) {
                        if (matchedIndex >= 5) {
                            matchedIndex -= 5;
                        }
                    } else if (detailsOpen == 1) {
                        pageCursor = pageCursor > 0 ? --pageCursor : commandNames.length - 1;
                    }
                    lastKey2 = 0;
                    break;
                case 91:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    // Back leaves to screen 92 from the list, or closes the
                                    // three-choice prompt.
                                    if (alertState == 0) {
                                        skillCursor = 0;
                                        confirmCursor = 0;
                                        gameState = 92;
                                    } else if (alertState == 1) {
                                        alertState = 0;
                                        confirmCursor = 0;
                                    }
                                }
                            } else if (alertState != 0 && alertState == 1 && confirmCursor != 0 && confirmCursor != 1 && confirmCursor == 2) {
                                alertState = 0;
                                confirmCursor = 0;
                            }
                        } else if (alertState == 0) {
                            // The cursor stops at the hero's skillCount - 2, so with 6 skills it
                            // ranges 0..4.
                            if (skillCursor < GameState.skillCount[GameState.partyOrder[heroIndex]] - 2) {
                                skillCursor++;
                            }
                        } else if (alertState == 1 && confirmCursor < 2) {
                            confirmCursor++;
                        }
                    } else if (alertState == 0) {
                        if (skillCursor > 0) {
                            skillCursor--;
                        }
                    } else if (alertState == 1 && confirmCursor > 0) {
                        confirmCursor--;
                    }
                    lastKey2 = 0;
                    break;
                case 92:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back leaves to screen 96 from the menu, or closes
                                            // the slot grid or the five-entry list.
                                            if (detailMode == 0) {
                                                gameState = 96;
                                            } else if (detailMode == 1) {
                                                detailMode = 0;
                                                actionPhase = 0;
                                            } else if (detailMode == 2) {
                                                secondaryCursor = 0;
                                                detailMode = 0;
                                            }
                                        }
                                    } else if (detailMode == 0) {
                                        // Menu entries: 0 opens skills (91), 1 the slot grid, 2
                                        // screen 90, 3 the five-entry list, and 4 returns to
                                        // screen 96.
                                        if (cursor == 0) {
                                            setState((byte) 91);
                                        } else if (cursor == 1) {
                                            detailMode = 1;
                                        } else if (cursor == 2) {
                                            setState((byte) 90);
                                        } else if (cursor == 3) {
                                            detailMode = 2;
                                        } else if (cursor == 4) {
                                            gameState = 96;
                                        }
                                    } else if (detailMode == 1) {
                                        // The slot's category seeds a one-category item list on
                                        // screen 95, so slotCategories needs an entry for each
                                        // slot 0..3.
                                        itemCategory = slotCategories[actionPhase];
                                        categoryCount = 1;
                                        listPhase = 0;
                                        cursorFocus = 0;
                                        listCursor = 0;
                                        setState((byte) 95);
                                    }
                                } else if (detailMode == 1) {
                                    // The slot grid is two by two. Slots 0 and 1 form the left
                                    // column and 2 and 3 the right, with 0 and 2 on the top row.
                                    if (actionPhase == 0) {
                                        actionPhase = 2;
                                    } else if (actionPhase == 1) {
                                        actionPhase = 3;
                                    }
                                }
                            } else if (detailMode == 1) {
                                if (actionPhase == 2) {
                                    actionPhase = 0;
                                } else if (actionPhase == 3) {
                                    actionPhase = 1;
                                }
                            }
                        } else if (detailMode == 0) {
                            cursor = cursor < menuOptions.length - 1 ? ++cursor : 0;
                        } else if (detailMode == 1) {
                            if (actionPhase == 0) {
                                actionPhase = 1;
                            } else if (actionPhase == 2) {
                                actionPhase = 3;
                            }
                        } else if (detailMode == 2) {
                            // secondaryCursor wraps over five entries, 0..4.
                            secondaryCursor = secondaryCursor < 4 ? ++secondaryCursor : 0;
                        }
                    } else if (detailMode == 0) {
                        cursor = cursor > 0 ? --cursor : menuOptions.length - 1;
                    } else if (detailMode == 1) {
                        if (actionPhase == 1) {
                            actionPhase = 0;
                        } else if (actionPhase == 3) {
                            actionPhase = 2;
                        }
                    } else if (detailMode == 2) {
                        secondaryCursor = secondaryCursor > 0 ? --secondaryCursor : 4;
                    }
                    lastKey2 = 0;
                    break;
                case 93:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    pauseCursor = 0;
                                    gameState = 104;
                                }
                            } else {
                                // saveStatus is set to 2 before saving; the main menu's continue
                                // entry checks for 2.
                                if (pauseCursor == 0) {
                                    saveStatus = 2;
                                    saveRecord(0);
                                    setState((byte) 79);
                                } else if (pauseCursor == 1) {
                                    // listSubpage tells the sound screen where to return.
                                    listSubpage = 93;
                                    setState((byte) 106);
                                } else if (pauseCursor == 2) {
                                    setState((byte) 82);
                                } else if (pauseCursor == 3 || pauseCursor == 4) {
                                    // The images are released for both options, including the path
                                    // where quitRequested stays false.
                                    bgImage = null;
                                    if (spriteImages != null) {
                                        for (int i = 0; i < spriteImages.length; i++) {
                                            spriteImages[i] = null;
                                        }
                                    }
                                    spriteImages = null;
                                    portraitImage = null;
                                    // Quit is requested unless option 3 was picked away from the
                                    // map screen, triggerEvent(-2) returns true and currentEvent
                                    // is non-zero. Because of short-circuit order,
                                    // triggerEvent(-2) runs only when pendingScreen is not 103 and
                                    // pauseCursor is 3, so option 4 never fires the event.
                                    if (pendingScreen == 103 || pauseCursor != 3 || !triggerEvent(-2) || currentEvent == 0) {
                                        quitRequested = true;
                                    }
                                }
                                lastKey2 = 0;
                            }
                        } else {
                            pauseCursor = pauseCursor < pauseItems.length - 1 ? ++pauseCursor : 0;
                        }
                    } else {
                        pauseCursor = pauseCursor > 0 ? --pauseCursor : pauseItems.length - 1;
                    }
                    lastKey2 = 0;
                    break;
                case 94:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    if (statusConfirm == 1) {
                                        statusConfirm = 0;
                                    } else if (statusConfirm == 0) {
                                        statusCursor = 0;
                                        gameState = 104;
                                    }
                                }
                            } else if (statusCursor == 0 && pendingScreen != 98) {
                                statusConfirm = 1;
                            } else if (statusCursor == 1) {
                                // listSubpage 94 puts screen 97 in its read-only mode.
                                listSubpage = 94;
                                setState((byte) 97);
                            } else if (statusCursor == 2) {
                                setState((byte) 89);
                            } else if (statusCursor == 3) {
                                statusCursor = 0;
                                gameState = 104;
                            }
                        } else {
                            statusCursor = statusCursor < statusItems.length - 1 ? ++statusCursor : 0;
                        }
                    } else {
                        statusCursor = statusCursor > 0 ? --statusCursor : statusItems.length - 1;
                    }
                    lastKey2 = 0;
                    break;
                case 95:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back in phase 0 returns to the screen that opened
                                            // the list: the options menu (104), the battle (126)
                                            // for a single kind 3 category, or screen 91 or 92 by
                                            // detailMode. The list is dropped on every path.
                                            if (listPhase == 0) {
                                                cursorFocus = 0;
                                                listCursor = 0;
                                                itemAction = 0;
                                                if (listSubpage == 104) {
                                                    setState((byte) 104);
                                                    dropCandidates.removeAllElements();
                                                    dropCandidates = null;
                                                } else if (itemCategory == 3 && categoryCount == 1) {
                                                    gameState = 126;
                                                    dropCandidates.removeAllElements();
                                                    dropCandidates = null;
                                                } else if (detailMode == 0) {
                                                    gameState = 91;
                                                    dropCandidates.removeAllElements();
                                                    dropCandidates = null;
                                                } else if (detailMode == 1) {
                                                    gameState = 92;
                                                    dropCandidates.removeAllElements();
                                                    dropCandidates = null;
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
                                            if (dropCandidates.size() > 0) {
                                                listPhase = 1;
                                            }
                                        } else if (listPhase == 1) {
                                            // Action 0 equips when the list came from the slot
                                            // grid, meaning listSubpage is neither 104 nor 126.
                                            // Otherwise it uses the item or picks a target by
                                            // kind.
                                            if (itemAction == 0) {
                                                if (listSubpage != 104 && listSubpage != 126) {
                                                    equipAllowed = true;
                                                    // The slot 0 test goes both ways. Party member 0
                                                    // accepts only ids 27..34, and every other member
                                                    // only ids outside that range. A refused item sets
                                                    // equipAllowed to false and nothing is consumed.
                                                    if (actionPhase == 0) {
                                                        // items 27..34 can only be equipped by the first party member
                                                        if (GameState.partyOrder[heroIndex] == 0 && ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() >= 27
                                                                && ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() <= 34
                                                                || GameState.partyOrder[heroIndex] != 0 && (((Level) dropCandidates.elementAt(cursorFocus + listCursor))
                                                                .getStage() < 27 || ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() > 34)) {
                                                            // The chosen stack is drained or removed before
                                                            // addBuff hands back the old item, so the inventory
                                                            // index held in the list entry is used before
                                                            // addBuff runs.
                                                            if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                                ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives()))
                                                                        .drain(1);
                                                            } else {
                                                                resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                                        ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                                inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                            }
                                                            // The previous occupant of slot 0 goes back through
                                                            // addBuff with kind 0.
                                                            addBuff(0, GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase]);
                                                            equipAllowed = true;
                                                        } else {
                                                            equipAllowed = false;
                                                        }
                                                    } else if (actionPhase != 1 && actionPhase != 3) {
                                                        if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                            ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                                        } else {
                                                            resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                                    ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                            inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                        }
                                                        // A negative id marks an empty slot, which returns
                                                        // nothing.
                                                        if (GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase] >= 0) {
                                                            addBuff(1, GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase]);
                                                        }
                                                    } else {
                                                        if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                            ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                                        } else {
                                                            resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                                    ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                            inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                        }
                                                        if (GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase] >= 0) {
                                                            addBuff(2, GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase]);
                                                        }
                                                    }
                                                    if (equipAllowed) {
                                                        GameState.equipped[GameState.partyOrder[heroIndex]][actionPhase] = ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage();
                                                        GameState.refreshStats(heroIndex);
                                                        // After the change, current values 2..5 are set to
                                                        // their new maximums.
                                                        GameState.currentStats[GameState.partyOrder[heroIndex]][2] = GameState.maxStats[GameState.partyOrder[heroIndex]][2];
                                                        GameState.currentStats[GameState.partyOrder[heroIndex]][3] = GameState.maxStats[GameState.partyOrder[heroIndex]][3];
                                                        GameState.currentStats[GameState.partyOrder[heroIndex]][4] = GameState.maxStats[GameState.partyOrder[heroIndex]][4];
                                                        GameState.currentStats[GameState.partyOrder[heroIndex]][5] = GameState.maxStats[GameState.partyOrder[heroIndex]][5];
                                                        setState((byte) 92);
                                                    }
                                                } else {
                                                    // Kinds 0 to 2 and 5 only choose a name and a target
                                                    // slot for the party screen. Kinds 3 and 4 are used
                                                    // at once when the list holds one category.
                                                    switch (((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getWorld()) {
                                                        case 0:
                                                            itemDescription = GameData.weaponNames[GameData.equipStats[((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage()][2]];
                                                            equipSlot = 0;
                                                            break;
                                                        case 1:
                                                            itemDescription = GameData.accessoryNames[GameData.accessoryStats[((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage()][2]];
                                                            equipSlot = 2;
                                                            break;
                                                        case 2:
                                                            equipSlot = 1;
                                                            itemDescription = GameData.armorNames[GameData.armorStats[((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage()][2]];
                                                            break;
                                                        case 3:
                                                        case 4:
                                                            // With a single category the item is used and one
                                                            // unit consumed. With several categories nothing is
                                                            // used here.
                                                            if (categoryCount == 1) {
                                                                useItem(((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage());
                                                                if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                                    ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus))
                                                                            .getLives())).drain(1);
                                                                    break;
                                                                }
                                                                resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                                        ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                                inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                            }
                                                            break;
                                                        case 5:
                                                            equipSlot = 5;
                                                            itemDescription = GameData.itemNames[((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage()];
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
                                                if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                    ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                                } else {
                                                    resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                            ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                    inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                }
                                                listCursor = 0;
                                                cursorFocus = 0;
                                                itemAction = 0;
                                                listPhase = 0;
                                                setState((byte) 95);
                                            } else if (itemAction == 2) {
                                                // Action 2 goes to phase 2 only for kinds 0 to 2.
                                                if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld() < 3) {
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
                                        lastKey2 = 0;
                                    }
                                } else if (categoryCount > 1 && listPhase == 0) {
                                    // Categories cycle over 0..categoryCount-1, and the list is
                                    // rebuilt from scratch.
                                    itemCategory = itemCategory < categoryCount - 1 ? ++itemCategory : 0;
                                    dropCandidates.removeAllElements();
                                    cursorFocus = 0;
                                    listCursor = 0;
                                    for (int i = 0; i < inventory.size(); i++) {
                                        // Categories 0 to 2 list their own kind, 3 lists kinds 3
                                        // and 4, and any higher category lists kind 5.
                                        if (itemCategory < 3) {
                                            if (((Tracker) inventory.elementAt(i)).getPosX() == itemCategory) {
                                                currentCandidate = new Level(itemCategory, ((Tracker) inventory.elementAt(i)).getPosY());
                                                currentCandidate.setLives(i);
                                                currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                        } else if (itemCategory == 3) {
                                            if (((Tracker) inventory.elementAt(i)).getPosX() == itemCategory || ((Tracker) inventory.elementAt(i)).getPosX() == 4) {
                                                currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(), ((Tracker) inventory.elementAt(i)).getPosY());
                                                currentCandidate.setLives(i);
                                                currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                                dropCandidates.addElement(currentCandidate);
                                            }
                                        } else if (((Tracker) inventory.elementAt(i)).getPosX() == 5) {
                                            currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(), ((Tracker) inventory.elementAt(i)).getPosY());
                                            currentCandidate.setLives(i);
                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                            dropCandidates.addElement(currentCandidate);
                                        }
                                    }
                                }
                            } else if (categoryCount > 1 && listPhase == 0) {
                                itemCategory = itemCategory > 0 ? --itemCategory : categoryCount - 1;
                                dropCandidates.removeAllElements();
                                cursorFocus = 0;
                                listCursor = 0;
                                for (int i = 0; i < inventory.size(); i++) {
                                    if (itemCategory < 3) {
                                        if (((Tracker) inventory.elementAt(i)).getPosX() == itemCategory) {
                                            currentCandidate = new Level(itemCategory, ((Tracker) inventory.elementAt(i)).getPosY());
                                            currentCandidate.setLives(i);
                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                            dropCandidates.addElement(currentCandidate);
                                        }
                                    } else if (itemCategory == 3) {
                                        if (((Tracker) inventory.elementAt(i)).getPosX() == itemCategory || ((Tracker) inventory.elementAt(i)).getPosX() == 4) {
                                            currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(), ((Tracker) inventory.elementAt(i)).getPosY());
                                            currentCandidate.setLives(i);
                                            currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                            dropCandidates.addElement(currentCandidate);
                                        }
                                    } else if (((Tracker) inventory.elementAt(i)).getPosX() == 5) {
                                        currentCandidate = new Level(((Tracker) inventory.elementAt(i)).getPosX(), ((Tracker) inventory.elementAt(i)).getPosY());
                                        currentCandidate.setLives(i);
                                        currentCandidate.setTimeLeft(((Tracker) inventory.elementAt(i)).getEnergy());
                                        dropCandidates.addElement(currentCandidate);
                                    }
                                }
                            }
                        } else if (listPhase == 0) {
                            if (listCursor < 7 && listCursor < dropCandidates.size() - 1) {
                                listCursor++;
                            } else if (dropCandidates.size() > 8 && listCursor + cursorFocus < dropCandidates.size() - 1) {
                                cursorFocus++;
                            }
                        } else if (listPhase == 1) {
                            // the number of available actions depends on the item kind
                            if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld() < 3) {
                                // Kinds 0 to 2 offer actions 0..3; every other kind offers 0..2.
                                if (itemAction < 3) {
                                    itemAction++;
                                }
                            } else if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld() < 5) {
                                if (itemAction < 2) {
                                    itemAction++;
                                }
                            } else if (itemAction < 2) {
                                itemAction++;
                            }
                        }
                    } else if (listPhase == 0) {
                        if (listCursor > 0) {
                            if (cursorFocus > 0) {
                                cursorFocus--;
                            } else {
                                listCursor--;
                            }
                        }
                    } else if (listPhase == 1 && itemAction > 0) {
                        itemAction--;
                    }
                    // Any key clears a refused-equip flag. A refusal set by fire in this same call
                    // survives this test, because the fire branch has already zeroed lastKey2, so
                    // the refusal lasts until the next key.
                    if (!equipAllowed && lastKey2 != 0) {
                        equipAllowed = true;
                    }
                    lastKey2 = 0;
                    break;
                case 96:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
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
                                            if (GameState.partyOrder[heroIndex] == 0 && ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() >= 27
                                                    && ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() <= 34 || GameState.partyOrder[heroIndex] != 0
                                                    && (((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() < 27
                                                    || ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage() > 34)) {
                                                if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                    ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                                } else {
                                                    resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(),
                                                            ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                    inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                                }
                                                addBuff(0, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                                equipAllowed = true;
                                            } else {
                                                equipAllowed = false;
                                            }
                                        } else if (equipSlot != 1 && equipSlot != 3) {
                                            if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                            } else {
                                                resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(), ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                            }
                                            if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] >= 0) {
                                                addBuff(1, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                            }
                                        } else {
                                            if (((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getTimeLeft() > 1) {
                                                ((Tracker) inventory.elementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives())).drain(1);
                                            } else {
                                                resetBuffFlags(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getWorld(), ((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getStage());
                                                inventory.removeElementAt(((Level) dropCandidates.elementAt(listCursor + cursorFocus)).getLives());
                                            }
                                            if (GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] >= 0) {
                                                addBuff(2, GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot]);
                                            }
                                        }
                                        if (equipAllowed) {
                                            GameState.equipped[GameState.partyOrder[heroIndex]][equipSlot] = ((Level) dropCandidates.elementAt(cursorFocus + listCursor)).getStage();
                                            GameState.refreshStats(heroIndex);
                                            GameState.currentStats[GameState.partyOrder[heroIndex]][2] = GameState.maxStats[GameState.partyOrder[heroIndex]][2];
                                            GameState.currentStats[GameState.partyOrder[heroIndex]][3] = GameState.maxStats[GameState.partyOrder[heroIndex]][3];
                                            GameState.currentStats[GameState.partyOrder[heroIndex]][4] = GameState.maxStats[GameState.partyOrder[heroIndex]][4];
                                            GameState.currentStats[GameState.partyOrder[heroIndex]][5] = GameState.maxStats[GameState.partyOrder[heroIndex]][5];
                                        }
                                    }
                                    // A refused item keeps this screen open so another member can
                                    // be picked.
                                    if (equipAllowed) {
                                        partyPhase = 0;
                                        cursorFocus = 0;
                                        listCursor = 0;
                                        heroIndex = 0;
                                        setState((byte) 95);
                                    }
                                }
                                lastKey2 = 0;
                            }
                        } else if (partyPhase != 0 && partyPhase != 3 || GameState.memberCount <= 1) {
                            if (partyPhase == 1) {
                                partyCursor = partyCursor < 2 ? ++partyCursor : (byte) 0;
                            } else if (partyPhase == 2 && GameState.memberCount > 3) {
                                swapCursor = swapCursor < 2 ? ++swapCursor : (byte) 0;
                            }
                        } else {
                            // heroIndex wraps over memberCount, so with 4 members it cycles 0..3.
                            heroIndex = heroIndex < (byte) (GameState.memberCount - 1) ? ++heroIndex : (byte) 0;
                        }
                    } else if (partyPhase != 0 && partyPhase != 3 || GameState.memberCount <= 1) {
                        if (partyPhase == 1) {
                            partyCursor = partyCursor > 0 ? --partyCursor : (byte) 2;
                        } else if (partyPhase == 2 && GameState.memberCount > 3) {
                            swapCursor = swapCursor > 0 ? --swapCursor : (byte) 2;
                        }
                    } else {
                        heroIndex = heroIndex > 0 ? --heroIndex : (byte) (GameState.memberCount - 1);
                    }
                    if (partyPhase == 3 && !equipAllowed && lastKey2 != 0) {
                        equipAllowed = true;
                    }
                    lastKey2 = 0;
                    break;
                case 97:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    // Back returns to whichever screen set listSubpage.
                                    gameState = listSubpage;
                                    lastKey2 = 0;
                                }
                                break;
                            }
                            // Entries are offered in reverse table order. With spellBase 10,
                            // itemIndex 0 reads spawn row 14 and itemIndex 4 reads row 10.
                            int i = spellBase + 4 - itemIndex;
                            // Reached from screen 94, the list is read-only and fire does nothing.
                            if (listSubpage != 94) {
                                aimSlot = 1;
                                actionCount = 0;
                                resultFlag = 0;
                                // Accepting opens the chapter's request and overwrites any request
                                // already open.
                                partyTable[chapter - 23][0] = 1;
                                partyTable[chapter - 23][1] = GameData.mapSpawnTable[i][0];
                                partyTable[chapter - 23][2] = counters2[itemIndex];
                                partyTable[chapter - 23][3] = GameData.mapSpawnTable[i][5];
                                partyTable[chapter - 23][4] = GameData.mapSpawnTable[i][6];
                                partyTable[chapter - 23][5] = GameData.mapSpawnTable[i][2];
                                gameState = listSubpage;
                            }
                            lastKey2 = 0;
                            break;
                        }
                        if (listSubpage != 94) {
                            // Outside read-only mode, five entries are offered, 0..4.
                            itemIndex = itemIndex < 4 ? ++itemIndex : 0;
                        } else if (spellCount > 0) {
                            listIndex = listIndex < spellCount - 1 ? ++listIndex : 0;
                            itemIndex = hintLines[listIndex];
                        }
                        lastKey2 = 0;
                        break;
                    }
                    if (listSubpage != 94) {
                        itemIndex = itemIndex > 0 ? --itemIndex : 4;
                    } else if (spellCount > 0) {
                        listIndex = listIndex > 0 ? --listIndex : spellCount - 1;
                        itemIndex = hintLines[listIndex];
                    }
                    lastKey2 = 0;
                    break;
                case 98:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back steps aimSlot down one stage and clears the
                                            // result. From stage 0 it opens the pause menu with
                                            // pendingScreen 98.
                                            if (menuReady && aimSlot > 0) {
                                                actionCount = 0;
                                                textScroll = 0;
                                                resultFlag = 0;
                                                canScrollDown = false;
                                                aimSlot--;
                                            } else {
                                                pendingScreen = 98;
                                                setState((byte) 104);
                                            }
                                            lastKey2 = 0;
                                        }
                                        break;
                                    }
                                    // While busy, fire does nothing here except confirm the
                                    // waiting choice of event 12.
                                    if (!busy) {
                                        // Stages 0 and 1 advance on fire. Stage 2 carries out the
                                        // chosen option and returns to stage 1.
                                        if (menuReady && aimSlot < 2) {
                                            // For actionType 3, option 0 sets resultFlag 1 when a
                                            // request is open, and option 1 tries to hand it in
                                            // and leaves 1 when that fails. resultFlag 1 keeps the
                                            // request board closed at the next stage.
                                            if (actionType == 3 && aimSlot == 1) {
                                                if (actionCount == 0) {
                                                    if (partyTable[chapter - 23][0] == 0) {
                                                        resultFlag = 0;
                                                    } else {
                                                        resultFlag = 1;
                                                    }
                                                } else if (actionCount == 1) {
                                                    if (inventory.size() > 0 && partyTable[chapter - 23][0] != 0) {
                                                        resultFlag = 1;
                                                        // hand in the requested item if enough of it is held
                                                        for (int i = 0; i < inventory.size(); i++) {
                                                            // Types below 2 hand in kind 6 stacks and also give
                                                            // 10 experience; other types hand in kind 3 or 4
                                                            // stacks. The first stack with the wanted id and at
                                                            // least the wanted count is used.
                                                            if (partyTable[chapter - 23][1] < 2) {
                                                                if (((Tracker) inventory.elementAt(i)).getPosX() == 6
                                                                        && ((Tracker) inventory.elementAt(i)).getPosY()
                                                                        == partyTable[chapter - 23][2] && ((Tracker) inventory.elementAt(i))
                                                                        .getEnergy() >= partyTable[chapter - 23][3]) {
                                                                    // A stack holding exactly the wanted count is
                                                                    // removed whole. The loop then stops, so the removal
                                                                    // shifts nothing it still reads.
                                                                    if (((Tracker) inventory.elementAt(i)).getEnergy()
                                                                            > partyTable[chapter - 23][3]) {
                                                                        ((Tracker) inventory.elementAt(i)).drain(partyTable[chapter - 23][3]);
                                                                    } else {
                                                                        resetBuffFlags(((Tracker) inventory.elementAt(i)).getPosX(),
                                                                                ((Tracker) inventory.elementAt(i)).getPosY());
                                                                        inventory.removeElementAt(i);
                                                                    }
                                                                    GameState.coins += partyTable[chapter - 23][4];
                                                                    GameState.experience += 10;
                                                                    partyTable[chapter - 23][0] = 0;
                                                                    resultFlag = 0;
                                                                    break;
                                                                }
                                                            } else if ((((Tracker) inventory.elementAt(i)).getPosX() == 3
                                                                    || ((Tracker) inventory.elementAt(i)).getPosX() == 4)
                                                                    && ((Tracker) inventory.elementAt(i)).getPosY() == partyTable[chapter - 23][2]
                                                                    && ((Tracker) inventory.elementAt(i)).getEnergy()
                                                                    >= partyTable[chapter - 23][3]) {
                                                                if (((Tracker) inventory.elementAt(i)).getEnergy() > partyTable[chapter - 23][3]) {
                                                                    ((Tracker) inventory.elementAt(i)).drain(partyTable[chapter - 23][3]);
                                                                } else {
                                                                    resetBuffFlags(((Tracker) inventory.elementAt(i)).getPosX(),
                                                                            ((Tracker) inventory.elementAt(i)).getPosY());
                                                                    inventory.removeElementAt(i);
                                                                }
                                                                GameState.coins += partyTable[chapter - 23][4];
                                                                partyTable[chapter - 23][0] = 0;
                                                                resultFlag = 0;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        resultFlag = 1;
                                                    }
                                                }
                                            } else if (actionType == 0 && aimSlot == 1) {
                                                // Costs 50 coins and sets unlock flag 44. With fewer
                                                // coins, resultFlag is set to 1 and nothing is paid.
                                                if (GameState.coins >= 50) {
                                                    GameState.coins -= 50;
                                                    unlockFlags[44][1] = 1;
                                                    resultFlag = 0;
                                                } else {
                                                    resultFlag = 1;
                                                }
                                            }
                                            // triggerEvent runs on every advance, whatever the
                                            // result.
                                            triggerEvent(actionType);
                                            // In chapter 26, actionType 6 does not advance to the
                                            // next stage.
                                            if (chapter != 26 || actionType != 6) {
                                                aimSlot++;
                                            }
                                        } else if (menuReady) {
                                            if (actionType == 3) {
                                                // The request board opens only on option 0 with no
                                                // request open.
                                                if (actionCount == 0 && resultFlag == 0) {
                                                    listSubpage = 98;
                                                    setState((byte) 97);
                                                }
                                            } else if (actionType == 0 && actionCount == 1) {
                                                if (chapter == 26) {
                                                    unlockFlags[16][1] = 1;
                                                }
                                                GameState.refreshParty();
                                            } else if (actionType == 1 && actionCount < 2) {
                                                // For actionTypes 1, 2 and 4, the option (0 or 1)
                                                // becomes the mode of screens 86, 85 and 84.
                                                difficulty3 = actionCount;
                                                setState((byte) 86);
                                            } else if (actionType == 2 && actionCount < 2) {
                                                subMode = actionCount;
                                                setState((byte) 85);
                                            } else if (actionType == 4 && actionCount < 2) {
                                                focusSide = actionCount;
                                                setState((byte) 84);
                                            } else if (chapter == 26 && actionType == 5 && actionCount == 0) {
                                                setState((byte) 108);
                                            } else if (actionType == 5 && actionCount < 2 && actionCount == 0) {
                                                triggerEvent(7);
                                                GameState.refreshParty();
                                            }
                                            textScroll = 0;
                                            resultFlag = 0;
                                            canScrollDown = false;
                                            aimSlot--;
                                        }
                                        lastKey2 = 0;
                                        break;
                                    }
                                    // Fire while busy acts only during event 12 with needsRedraw
                                    // set, and it does not clear lastKey2.
                                    if (currentEvent == 12 && needsRedraw) {
                                        needsRedraw = false;
                                        eventConfirmed = true;
                                    }
                                    break;
                                }
                                if (!busy) {
                                    // With the default width of 176, the cursor moves right only
                                    // while cursorX is 161 or less. Each step is 4 pixels, and the
                                    // key is not cleared, so the move repeats while lastKey2 holds
                                    // it.
                                    if (aimSlot == 0 && cursorX + 11 <= screenWidth - 4) {
                                        cursorX += 4;
                                        break;
                                    }
                                    if (aimSlot == 1) {}
                                    break;
                                }
                                if (currentEvent == 12 && needsRedraw) {
                                    // During event 12's choice, left and right select between
                                    // choices 0 and 1.
                                    if (choiceCursor == 0) {
                                        choiceCursor = 1;
                                    }
                                    lastKey2 = 0;
                                }
                                break;
                            }
                            if (!busy) {
                                if (aimSlot == 0 && cursorX > 0) {
                                    cursorX -= 4;
                                    break;
                                }
                                if (aimSlot == 1) {}
                                break;
                            }
                            if (currentEvent == 12 && needsRedraw) {
                                if (choiceCursor == 1) {
                                    choiceCursor = 0;
                                }
                                lastKey2 = 0;
                            }
                            break;
                        }
                        // With the default height of 208, the cursor moves down while cursorY is
                        // 204 or less; up needs cursorY above 14.
                        if (aimSlot == 0 && cursorY <= screenHeight - 4) {
                            cursorY += 4;
                            break;
                        }
                        if (aimSlot == 1) {
                            // The options number the row length minus 2 for this chapter and
                            // actionType, so a row of 5 entries cycles the cursor over 0..2.
                            actionCount = actionCount < GameData.actionOptions[chapter - 23][actionType].length - 3 ? ++actionCount : 0;
                            lastKey2 = 0;
                            break;
                        }
                        if (aimSlot == 2) {
                            if (canScrollDown) {
                                textScroll++;
                            }
                            lastKey2 = 0;
                        }
                        break;
                    }
                    if (aimSlot == 0 && cursorY - 14 > 0) {
                        cursorY -= 4;
                        break;
                    }
                    if (aimSlot == 1) {
                        actionCount = actionCount > 0 ? --actionCount : GameData.actionOptions[chapter - 23][actionType].length - 3;
                        lastKey2 = 0;
                        break;
                    }
                    if (aimSlot == 2) {
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        lastKey2 = 0;
                    }
                    break;
                case 100:
                case 114:
                case 115:
                case 121:
                case 122:
                case 123:
                    // On these screens any key clears the stage and goes to screen 124.
                    stageMap.clearStage();
                    setState((byte) 124);
                    lastKey2 = 0;
                    break;
                case 102:
                    // While either latch is set, every key is dropped unread.
                    if (!leftLatched && !rightLatched) {
                        if (lastKey2 != -3 && lastKey2 != 52) {
                            if (lastKey2 != -4 && lastKey2 != 54) {
                                if (lastKey2 != -6 && lastKey2 != -5 && lastKey2 != 53) {
                                    break;
                                }
                                switch (mainMenuCursor) {
                                    case 0:
                                        newGameStep = 0;
                                        previousState = 125;
                                        quitRequested = true;
                                        break;
                                    case 1:
                                        // Continue works only once saveStatus is 2, and it loads
                                        // record 1 before quitting towards screen 127.
                                        if (saveStatus == 2) {
                                            loadRecord(1);
                                            previousState = 127;
                                            quitRequested = true;
                                        }
                                        break;
                                    case 2:
                                        listSubpage = 102;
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
                                lastKey2 = 0;
                                break;
                            }
                            mainMenuCursor = mainMenuCursor < mainMenuItems.length - 1 ? ++mainMenuCursor : 0;
                            lastKey2 = 0;
                            rightLatched = true;
                            break;
                        }
                        mainMenuCursor = mainMenuCursor > 0 ? --mainMenuCursor : mainMenuItems.length - 1;
                        lastKey2 = 0;
                        leftLatched = true;
                        break;
                    }
                    lastKey2 = 0;
                    break;
                case 103:
                    // inputLocked ignores map keys without clearing them.
                    if (!inputLocked) {
                        if (lastKey2 != -1 && lastKey2 != 50) {
                            if (lastKey2 != -2 && lastKey2 != 56) {
                                if (lastKey2 != -3 && lastKey2 != 52) {
                                    if (lastKey2 != -4 && lastKey2 != 54) {
                                        if (lastKey2 == -7) {
                                            // The pause menu returns here through pendingScreen.
                                            pendingScreen = 103;
                                            setState((byte) 104);
                                            lastKey2 = 0;
                                        }
                                        break;
                                    }
                                    // Each direction sets exactly one of the four StageMap flags
                                    // and leaves lastKey2 set.
                                    StageMap.keyUp = false;
                                    StageMap.keyDown = false;
                                    StageMap.keyLeft = false;
                                    StageMap.keyRight = true;
                                    break;
                                }
                                StageMap.keyUp = false;
                                StageMap.keyDown = false;
                                StageMap.keyLeft = true;
                                StageMap.keyRight = false;
                                break;
                            }
                            StageMap.keyUp = false;
                            StageMap.keyDown = true;
                            StageMap.keyLeft = false;
                            StageMap.keyRight = false;
                            break;
                        }
                        StageMap.keyUp = true;
                        StageMap.keyDown = false;
                        StageMap.keyLeft = false;
                        StageMap.keyRight = false;
                    }
                    break;
                case 104:
                    if (lastKey2 != -3 && lastKey2 != 52) {
                        if (lastKey2 != -4 && lastKey2 != 54) {
                            if (lastKey2 != -6 && lastKey2 != -5 && lastKey2 != 53) {
                                if (lastKey2 == -7) {
                                    // Back returns to the screen that opened the menu.
                                    optionCursor = 0;
                                    gameState = pendingScreen;
                                    lastKey2 = 0;
                                }
                                break;
                            }
                            // Option 1 opens the item list with every category, and its back key
                            // returns here through listSubpage 104.
                            if (optionCursor == 1) {
                                listSubpage = 104;
                            } else {
                                listSubpage = 10;
                            }
                            if (optionCursor == 1) {
                                itemCategory = 0;
                                categoryCount = categoryNames.length;
                            }
                            // Maps the option to a screen: 0 gives 96, 1 gives 95, 2 gives 94, 3
                            // gives 93.
                            setState((byte) (104 - (8 + optionCursor)));
                            lastKey2 = 0;
                            break;
                        }
                        optionCursor = optionCursor < menuItems.length - 1 ? ++optionCursor : 0;
                        lastKey2 = 0;
                        break;
                    }
                    optionCursor = optionCursor > 0 ? --optionCursor : menuItems.length - 1;
                    lastKey2 = 0;
                    break;
                case 106:
                    if (lastKey2 != -3 && lastKey2 != 52) {
                        if (lastKey2 != -4 && lastKey2 != 54) {
                            if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                if (lastKey2 == -7) {
                                    setState(listSubpage);
                                }
                            } else {
                                // Choice 0 turns sound on and choice 1 turns it off; any other
                                // choice only returns.
                                if (soundCursor == 0) {
                                    soundEnabled = true;
                                } else if (soundCursor == 1) {
                                    soundEnabled = false;
                                }
                                setState(listSubpage);
                            }
                        } else {
                            soundCursor = soundCursor < soundOptions.length - 1 ? ++soundCursor : 0;
                        }
                    } else {
                        soundCursor = soundCursor > 0 ? --soundCursor : soundOptions.length - 1;
                    }
                    lastKey2 = 0;
                    break;
                case 107:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 == -5 || lastKey2 == 53 || lastKey2 == -6 || lastKey2 == -7) {
                                creditScroll = 0;
                                setState((byte) 102);
                            }
                        } else {
                            // Ten lines fit on screen, so the scroll stops at length - 10; 25
                            // lines allow offsets 0..15.
                            if (creditScroll < creditLines.length - 10) {
                                creditScroll++;
                            }
                            lastKey2 = 0;
                        }
                    } else {
                        if (creditScroll > 0) {
                            creditScroll--;
                        }
                        lastKey2 = 0;
                    }
                    lastKey2 = 0;
                    break;
                case 108:
                    if (lastKey2 == -7) {
                        gameState = 98;
                    }
                    lastKey2 = 0;
                    break;
                case 125:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        break;
                                    }
                                    // Phase 0 is a yes/no choice: yes shows the text (phase 1) and
                                    // no skips to phase 3. Fire in phase 1 ends the text.
                                    if (introPhase == 0) {
                                        if (introChoice == 0) {
                                            introAccepted = true;
                                            introPhase = 1;
                                        } else {
                                            introPhase = 3;
                                        }
                                    } else if (introPhase == 1) {
                                        textScroll = 0;
                                        canScrollDown = false;
                                        introPhase = 3;
                                    }
                                    lastKey2 = 0;
                                    break;
                                }
                                if (introPhase == 0) {
                                    introChoice = 1;
                                    lastKey2 = 0;
                                    break;
                                }
                                // In phase 3, directions drive the StageMap flags and stay in
                                // lastKey2, as on screen 103.
                                if (introPhase == 3) {
                                    StageMap.keyUp = false;
                                    StageMap.keyDown = false;
                                    StageMap.keyLeft = false;
                                    StageMap.keyRight = true;
                                }
                                break;
                            }
                            if (introPhase == 0) {
                                introChoice = 0;
                                lastKey2 = 0;
                                break;
                            }
                            if (introPhase == 3) {
                                StageMap.keyUp = false;
                                StageMap.keyDown = false;
                                StageMap.keyLeft = true;
                                StageMap.keyRight = false;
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
                            StageMap.keyUp = false;
                            StageMap.keyDown = true;
                            StageMap.keyLeft = false;
                            StageMap.keyRight = false;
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
                        StageMap.keyUp = true;
                        StageMap.keyDown = false;
                        StageMap.keyLeft = false;
                        StageMap.keyRight = false;
                    }
                    break;
                case 126:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        if (lastKey2 == -7) {
                                            // Back steps from states 2..4 to the previous state
                                            // and resets the skill list. In every state it also
                                            // clears active and showHelp.
                                            if (battleState > 1 && battleState < 5) {
                                                animFrame2 = 11;
                                                battleState--;
                                                itemTick = 0;
                                                menuRow = 0;
                                                pendingB = 0;
                                            }
                                            active = false;
                                            showHelp = false;
                                            lastKey2 = 0;
                                        }
                                        break;
                                    }
                                    if (battleState >= 1) {
                                        // Command 3 opens the kind 3 and 4 item list, which
                                        // returns here through listSubpage 126.
                                        if (battleState == 2 && menuCursor == 3) {
                                            itemCategory = 3;
                                            categoryCount = 1;
                                            listPhase = 0;
                                            cursorFocus = 0;
                                            listCursor = 0;
                                            listSubpage = 126;
                                            setState((byte) 95);
                                        } else if (battleState == 2 && menuCursor == 2) {
                                            // With partySize 0, command 2 jumps straight to state
                                            // 8; otherwise it toggles active.
                                            if (partySize == 0) {
                                                animFrame2 = 11;
                                                battleState = 8;
                                            } else {
                                                active = !active;
                                            }
                                        } else if (battleState == 1) {
                                            // A member is accepted only when column 8 of its
                                            // current stats is 0.
                                            if (GameState.currentStats[GameState.partyOrder[focusSlot]][8] == 0) {
                                                activeChar2 = focusSlot;
                                                battleState++;
                                            }
                                        } else if (battleState < 5) {
                                            if (battleState == 2) {
                                                itemTick = 0;
                                                menuRow = 0;
                                                pendingB = 0;
                                                animFrame2 = 11;
                                                battleState++;
                                            } else if (battleState == 3) {
                                                // Skill ids above 34 are refused, and id 22 also
                                                // needs GameState.unlockedSpell. A refused skill
                                                // shows the help text instead.
                                                if (GameState.spells[GameState.partyOrder[activeChar2]][itemTick] <= 34
                                                        && (GameState.spells[GameState.partyOrder[activeChar2]][itemTick] != 22 || GameState.unlockedSpell)) {
                                                    battleImages[13] = null;
                                                    // Ids 0, 2 and 25 use the alternate image.
                                                    if (GameState.spells[GameState.partyOrder[activeChar2]][itemTick] != 0 && GameState.spells[GameState.partyOrder[activeChar2]][itemTick] != 2
                                                            && GameState.spells[GameState.partyOrder[activeChar2]][itemTick] != 25) {
                                                        battleImages[13] = loadImage("MA-s01.png");
                                                    } else {
                                                        battleImages[13] = loadImage("MA-s01-1.png");
                                                    }
                                                    battleState++;
                                                } else {
                                                    showHelp = true;
                                                }
                                            } else if (battleState == 4) {
                                                // In state 4, fire sets battleQueued.
                                                battleQueued = true;
                                            } else {
                                                animFrame2 = 11;
                                                battleState++;
                                            }
                                        }
                                    } else if (battleState == -1) {
                                        if (hintVariant == 0) {
                                            hintVariant = 1;
                                            textScroll = 0;
                                        } else if (tutorialPage == GameData.creditText.length - 1) {
                                            hintVariant = 0;
                                            battleState = 1;
                                            tutorialPage = 1;
                                        }
                                    }
                                    // In battle state 5 the fire key is not consumed and stays in
                                    // lastKey2.
                                    if (battleState != 5) {
                                        lastKey2 = 0;
                                    }
                                    break;
                                }
                                if (battleState == -1) {
                                    int i;
                                    // Pages run 1..length-1 of GameData.creditText and wrap, so
                                    // page 0 is never reached here. With 6 entries the pages are
                                    // 1..5.
                                    if (tutorialPage < GameData.creditText.length - 1) {
                                        tutorialPage = i = tutorialPage + 1;
                                    } else {
                                        i = 1;
                                    }
                                    tutorialPage = i;
                                    textScroll = 0;
                                }
                                lastKey2 = 0;
                                break;
                            }
                            if (battleState == -1) {
                                int i;
                                if (tutorialPage > 1) {
                                    tutorialPage = i = tutorialPage - 1;
                                } else {
                                    i = GameData.creditText.length - 1;
                                }
                                tutorialPage = i;
                                textScroll = 0;
                            }
                            lastKey2 = 0;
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
                            active = false;
                            int i;
                            // Four commands, 0..3, wrapping.
                            if (menuCursor < 3) {
                                menuCursor = i = menuCursor + 1;
                            } else {
                                i = 0;
                            }
                            menuCursor = i;
                        } else if (battleState == 3) {
                            // itemTick is the skill, menuRow the visible row (0..2) and pendingB
                            // the scroll offset. With 5 skills, itemTick reaches 4, menuRow 2 and
                            // pendingB 2.
                            if (itemTick < GameState.skillCount[GameState.partyOrder[activeChar2]] - 1) {
                                showHelp = false;
                                itemTick++;
                            }
                            if (menuRow < 2 && menuRow < GameState.skillCount[GameState.partyOrder[activeChar2]] - 1) {
                                menuRow++;
                            } else if (pendingB < GameState.skillCount[GameState.partyOrder[activeChar2]] - 3) {
                                pendingB++;
                            }
                        } else if (battleState == 4 && activeUnit < positions.length - 1) {
                            // skip targets whose last entry marks them unavailable
                            if (totalHP[activeUnit + 1][totalHP[activeUnit + 1].length - 1] == 0) {
                                activeUnit++;
                            } else if (activeUnit < positions.length - 2 && totalHP[activeUnit + 2][totalHP[activeUnit + 2].length - 1] == 0) {
                                activeUnit += 2;
                            }
                        }
                        lastKey2 = 0;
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
                        focusSlot = focusSlot > 0 ? --focusSlot : (int) (byte) i;
                    } else if (battleState == 2) {
                        active = false;
                        int i;
                        if (menuCursor > 0) {
                            menuCursor = i = menuCursor - 1;
                        } else {
                            i = 3;
                        }
                        menuCursor = i;
                    } else if (battleState == 3) {
                        if (itemTick > 0) {
                            showHelp = false;
                            itemTick--;
                        }
                        if (menuRow > 0) {
                            menuRow--;
                        } else if (pendingB > 0) {
                            pendingB--;
                        }
                    } else if (battleState == 4 && activeUnit > 0) {
                        // Same rule going back: only the previous one or two targets are checked.
                        if (totalHP[activeUnit - 1][totalHP[activeUnit - 1].length - 1] == 0) {
                            activeUnit--;
                        } else if (activeUnit > 1 && totalHP[activeUnit - 2][totalHP[activeUnit - 2].length - 1] == 0) {
                            activeUnit -= 2;
                        }
                    }
                    lastKey2 = 0;
                    break;
                case 127:
                    if (lastKey2 != -1 && lastKey2 != 50) {
                        if (lastKey2 != -2 && lastKey2 != 56) {
                            if (lastKey2 != -3 && lastKey2 != 52) {
                                if (lastKey2 != -4 && lastKey2 != 54) {
                                    if (lastKey2 != -5 && lastKey2 != 53 && lastKey2 != -6) {
                                        break;
                                    }
                                    // Fire acts only once menuReady is set and no quit is already
                                    // pending. Chapters below 23 return to the map at entry point
                                    // 0, and later chapters go to screen 98.
                                    if (menuReady && !quitRequested) {
                                        if (chapter < 23) {
                                            StageMap.entryPoint = 0;
                                            previousState = 103;
                                            quitRequested = true;
                                        } else {
                                            previousState = 98;
                                            quitRequested = true;
                                        }
                                        triggerEvent(11);
                                        // While busy with event 45 outside chapter 23, or event 38
                                        // outside chapter 26, the quit is withdrawn.
                                        if (busy && (currentEvent == 45 && chapter != 23 || currentEvent == 38 && chapter != 26)) {
                                            quitRequested = false;
                                        }
                                    }
                                    lastKey2 = 0;
                                    break;
                                }
                                // The same 4-pixel cursor as on screen 98, except that the
                                // downward limit is strict: cursorY moves down only while it is
                                // below 204.
                                if (cursorX + 11 <= screenWidth - 4) {
                                    cursorX += 4;
                                }
                                break;
                            }
                            if (cursorX > 0) {
                                cursorX -= 4;
                            }
                            break;
                        }
                        if (cursorY < screenHeight - 4) {
                            cursorY += 4;
                        }
                        break;
                    }
                    if (cursorY - 14 > 0) {
                        cursorY -= 4;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
