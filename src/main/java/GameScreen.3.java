import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws every game screen. paint switches on the static gameState byte,
 * and many cases also advance their own frame counters and call setState. Screen timing is
 * therefore counted in repaints.
 */
public class GameScreen extends FullCanvas implements CommandListener {
    /**
     * These are gameState codes, but paint switches on the raw byte values, so the names are not
     * used by the switch. Keep any change here in step with the case labels.
     */
    public static final byte STATE_LEVEL_SELECT = 107;
    public static final byte STATE_SHOP = 109;
    public static final byte STATE_RESULT = 92;
    public static final byte STATE_MAP = 86;
    public byte savedProgress = 0;
    static byte levelSlot = 0;
    byte hotspotMode = 0;
    byte editMode = 0;
    int difficulty3 = 0;
    int subMode = 0;
    int focusSide = 0;
    byte overlayState = 0;
    byte selectPhase = 0;
    byte introPhase = -1;
    byte equipPhase = 0;
    byte listMode = 0;
    byte alertState = 0;
    byte detailMode = 0;
    byte detailsOpen = 0;
    byte confirmPhase = 0;
    byte imagePhase = 0;
    /**
     * paint starts in the tile sweep of state 100, which chains through 121, 122, 114, 115, 123
     * and 124 to the title menu in 102.
     */
    public static byte gameState = 100;
    /**
     * Target of setState when a quit wipe finishes in states 102 and 127.
     */
    public static byte nextState = 96;
    public static byte returnState = 10;
    public static byte pendingScreen = 0;
    boolean quitRequested = false;
    public static int titleCursor = 0;
    public static int tabCursor = 0;
    public static int introFrame = 0;
    public static int actionCount = 0;
    public static int equipSlotCursor = 0;
    public static int helpSubCursor = 0;
    public static int cursorBlink = 0;
    public static int hotspotOption = 0;
    public static int questCursor = 0;
    public static int questScroll = 0;
    public static byte menuTab = 0;
    public static byte heroIndex = 0;
    public static byte dragX = 0;
    public static byte dragY = 0;
    public static byte scrollRow = 0;
    public static byte scrollCol = 0;
    public static byte listCursor = 0;
    public static byte hoverIndex = 0;
    public static byte commandCursor = 0;
    public static int rosterCursor = 0;
    public static int rosterMenuCursor = 0;
    public static int itemCategory = 0;
    public static int mainMenuCursor = 0;
    public static int menuCursor3 = 0;
    public static int buttonCursor = 0;
    public static int fileCursor = 0;
    public static int classIndex = 0;
    int categoryTab = 0;
    int cursorRow = 0;
    int pageCursor = 0;
    int pendingCost = 0;
    int goldChange = 0;
    boolean canSelect = false;
    int listScrollA = 0;
    int focusOption = 0;
    int gridScroll = 0;
    int listCursorD = 0;
    int scrollX2 = 0;
    int lockState = 0;
    int[] pendingIds = new int[2];
    private GameMIDlet midlet;
    int focusSlot2 = 0;
    public static long lastTick = 0L;
    private long currentTime = 0L;
    Image logoImage = null;
    Image bannerImage = null;
    Image enemyImage = null;
    static Image uiSprites = null;
    Image hudImage = null;
    Image backgroundImage = null;
    Image bgImage = null;
    Image cardImage = null;
    Image portraitImage = null;
    Image backgroundImage2 = null;
    Image playImage = null;
    byte[] slotOrder = {1, 3, 2, 0};
    Font font;
    /**
     * Default screen size. Every layout in paint is derived from these two values, so the worked
     * numbers below assume 176 by 208.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static boolean active = true;
    static boolean pausedFlag = false;
    boolean moveAllowed = false;
    static boolean musicOn = true;
    static boolean battleQueued = false;
    static boolean battleStarted = false;
    int fadeStep = 0;
    int battleTurnCounter = 0;
    StageMap engine;
    GameState state;
    static int chapter = 0;
    String messageText;
    String subtitleText;
    static Image[] spriteImages = null;
    static Image[] effectImages = null;
    /**
     * Off-screen image drawn through backGraphics. Several states render tiles into it first and
     * then blit it whole at 0,0, so it must be at least screen size.
     */
    static Image backBuffer = null;
    Graphics backGraphics;
    Image bgImage2;
    Image bossImage;
    int[][] positions;
    String[] titles;
    String[] imageFileNames;
    String[] creditLines;
    int creditScroll;
    String[] buttonLabels;
    int[][] mapData;
    int[][] dirOffsets;
    boolean canScrollUp;
    boolean canScrollDown;
    int[][] nodePositions;
    int[] stageIds;
    static byte battleMode = 0;
    /**
     * One flag per world-map node, parallel to stageIds and nodePositions. Only nodes holding 1
     * are drawn and can be hovered in state 127.
     */
    static int[] counters = new int[11];
    int scrollX;
    int scrollY;
    boolean hoverFlag;
    int[][] cursorFrames;
    int[][] effectPos;
    /**
     * Four rows of six columns. A row is listed in state 97 only when column 0 is 1. Columns 1 and
     * 5 index the name and status tables, column 2 is the target id, and columns 3 and 4 are shown
     * as numbers.
     */
    static int[][] partyTable = new int[4][6];
    int[] counters2;
    int cursorFocus;
    String[] confirmLabels;
    String[] questLabels;
    String[] menuItems;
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
    /**
     * Shared handshake for screen wipes. Callers set it true, call drawWipe, and go on only when
     * it reads false again after the call.
     */
    static boolean isBusy = false;
    static boolean pauseRequested = false;
    boolean actionDone;
    Random random;
    static int menuScreenArg = 0;
    int cursor;
    static Vector storedItems;
    static Vector dropCandidates;
    static Vector effects;
    static int currentSecond = 0;
    int frameCount;
    Image cardImage2;
    Image badgeImage;
    int anim1;
    int anim2;
    int battleTurn;
    int damageShown;
    int loadProgress;
    Image ornamentImage;
    int fadeDelay;
    int fadeAlpha;
    int frameCounter;
    int cameraY;
    int animFrame;
    int battleState;
    int[][] attackOffsets;
    int[] alive;
    static int actionCount3 = 0;
    int[][] offsets;
    int helperIndex;
    int animFrame2;
    int resultIndex;
    int lastKey;
    /**
     * Track number passed to playMusic every frame. Several states overwrite it before the call.
     */
    static int loadCount = 1;
    int activeChar;
    short[][][] animFrames;
    static byte mode = 0;
    /**
     * While true, the quit transitions in 93 and 127 and the hotspot popups in 98 are held back.
     */
    static boolean busy = false;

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
        // Every paint both raises isBusy and calls drawWipe, and returns at once while isBusy is
        // still set. So nothing below runs until drawWipe has cleared the flag, which is how a
        // finished wipe is detected.
        if (pausedFlag && (gameState == 103 || introPhase == 3)) {
            isBusy = true;
            drawWipe(g);
            if (isBusy) {
                return;
            }
            // nextInt can be negative, so % 2 yields -1, 0 or 1. Only even values pick track 1;
            // every odd value, positive or negative, picks 3.
            if (random.nextInt() % 2 == 0) {
                loadCount = 1;
            } else {
                loadCount = 3;
            }
            // The paused-map path always leads into the battle screen (126), with the track chosen
            // just above.
            setState((byte) 126);
        } else {
            // Outside those two contexts the pause flag is dropped, so a request made elsewhere
            // does not carry over into the map.
            pausedFlag = false;
        }
        // On the map the track follows the chapter and overrides any earlier choice. Chapters 0-6
        // play 5, 7-12 play 6, and later ones play 7; chapter 9, for example, plays 6.
        if (gameState == 103) {
            if (chapter <= 6) {
                loadCount = 5;
            } else if (chapter <= 12) {
                loadCount = 6;
            } else {
                loadCount = 7;
            }
        }
        // playMusic runs on every frame with the current loadCount. States 98 and 126 set
        // loadCount and call it again inside their own cases.
        playMusic(loadCount);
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
                if (loadingTimer < 20) {
                    drawBorderedBox(g, screenWidth / 2 - 60, screenHeight / 2 - 10, 120, 20, 4539467, 0);
                    g.setColor(15709440);
                    g.drawString(loadingLabels[errorFlag], screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, 16 | 1);
                    loadingTimer++;
                    break;
                }
                loadingTimer = 0;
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
                if (focusSide == 0) {
                    g.drawString(gemLabels[0], 37, 4, 16 | 1);
                } else if (focusSide == 1) {
                    if (selectPhase < 2) {
                        // The header label depends on phase and tab. In phase 0 or 1 the index is
                        // selectPhase + 1 + scrollX2, and in later phases 2 + scrollX2; phase 0
                        // with scrollX2 1 shows label 2.
                        g.drawString(gemLabels[selectPhase + 1 + scrollX2], 37, 4, 16 | 1);
                    } else {
                        g.drawString(gemLabels[2 + scrollX2], 37, 4, 16 | 1);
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
                if (focusSide == 0 || selectPhase == 0) {
                    int i1;
                    // At most 8 entries are listed, starting at hoverIndex. hoverIndex plus the
                    // visible count must not pass dropCandidates.size(), or elementAt throws.
                    if (dropCandidates.size() > 8) {
                        i1 = 8;
                    } else {
                        i1 = dropCandidates.size();
                    }
                    for (int i2 = 0 + hoverIndex; i2 < i1 + hoverIndex; i2++) {
                        int itemId = ((Level) dropCandidates.elementAt(i2)).getStage();
                        drawImageRegion(g, 21, 23 + (i2 - hoverIndex) * 19,
                                effectImages[GameData.spriteRects[GameData.itemData[itemId][1]][0]],
                                GameData.spriteRects[GameData.itemData[itemId][1]][1],
                                GameData.spriteRects[GameData.itemData[itemId][1]][2],
                                GameData.spriteRects[GameData.itemData[itemId][1]][3],
                                GameData.spriteRects[GameData.itemData[itemId][1]][4]);
                        g.setColor(16777215);
                        g.drawString(GameData.itemTable[GameData.itemData[itemId][2]][0], screenWidth / 4, 24 + (i2 - hoverIndex) * 19, 0);
                        g.setColor(15709440);
                        // The number in the right column is the last entry of the item's data row,
                        // whatever that row's length is.
                        g.drawString(String.valueOf(GameData.itemData[itemId][GameData.itemData[itemId].length - 1]), screenWidth / 4 * 3,
                                24 + (i2 - hoverIndex) * 19, 0);
                    }
                } else if (focusSide == 1) {
                    int i1;
                    if (dropCandidates.size() > 8) {
                        i1 = 8;
                    } else {
                        i1 = dropCandidates.size();
                    }
                    for (int i2 = 0 + hoverIndex; i2 < i1 + hoverIndex; i2++) {
                        int itemId = ((Level) dropCandidates.elementAt(i2)).getStage();
                        if (scrollX2 == 0) {
                            drawImageRegion(g, 21, 23 + (i2 - hoverIndex) * 19,
                                    effectImages[GameData.spriteRects[GameData.weaponClasses[itemId]][0]],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][1],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][2],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][3],
                                    GameData.spriteRects[GameData.weaponClasses[itemId]][4]);
                            g.setColor(16777215);
                            g.drawString(GameData.weaponNames[GameData.equipStats[itemId][2]], screenWidth / 4, 24 + (i2 - hoverIndex) * 19, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][GameData.equipStats[itemId].length - 1]), screenWidth / 4 * 3,
                                    24 + (i2 - hoverIndex) * 19, 0);
                        } else {
                            drawImageRegion(g, 21, 23 + (i2 - hoverIndex) * 19,
                                    effectImages[GameData.spriteRects[GameData.accessoryStats[itemId][1]][0]],
                                    GameData.spriteRects[GameData.accessoryStats[itemId][1]][1],
                                    GameData.spriteRects[GameData.accessoryStats[itemId][1]][2],
                                    GameData.spriteRects[GameData.accessoryStats[itemId][1]][3],
                                    GameData.spriteRects[GameData.accessoryStats[itemId][1]][4]);
                            g.setColor(16777215);
                            g.drawString(GameData.armorNames[GameData.accessoryStats[itemId][2]], screenWidth / 4, 24 + (i2 - hoverIndex) * 19, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][GameData.accessoryStats[itemId].length - 1]), screenWidth / 4 * 3,
                                    24 + (i2 - hoverIndex) * 19, 0);
                        }
                    }
                }
                if (dropCandidates.size() > 0 && selectPhase == 0) {
                    drawImageRegion(g, 7, 26 + listCursorD * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) dropCandidates.elementAt(listCursorD + hoverIndex)).getStage();
                    g.setColor(0);
                    g.drawString(labels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(labels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                    g.setColor(16777215);
                    g.drawString(String.valueOf(GameData.itemData[itemId][4]), 13 + font.stringWidth(labels[0]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(String.valueOf(GameData.itemData[itemId][5]), screenWidth / 3 + 6 + font.stringWidth(labels[1]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    g.drawString(String.valueOf(GameData.itemData[itemId][7]), screenWidth / 3 * 2 + 6 + font.stringWidth(labels[3]),
                            screenHeight - 2 * font.getHeight() - 2, 0);
                    // A negative skill column shows the fallback message 5 instead of a skill
                    // name. Column 0 is treated as a real skill here.
                    if (GameData.itemData[itemId][9] >= 0) {
                        g.drawString(GameData.magicSkillNames[GameData.itemData[itemId][9]], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                    } else {
                        g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                    }
                }
                if (dropCandidates.size() > 0 && selectPhase == 1) {
                    int itemId = ((Level) dropCandidates.elementAt(listCursorD + hoverIndex)).getStage();
                    if (focusSide == 1) {
                        g.setColor(0);
                        g.drawString(labels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(labels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                        g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                        g.setColor(16777215);
                        if (scrollX2 == 0) {
                            g.drawString(String.valueOf(GameData.equipStats[itemId][5]), 13 + font.stringWidth(labels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][6]), screenWidth / 3 + 6 + font.stringWidth(labels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][8]), screenWidth / 3 * 2 + 6 + font.stringWidth(labels[3]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.equipStats[itemId][10] >= 0) {
                                g.drawString(GameData.magicSkillNames[GameData.equipStats[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                            } else {
                                g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                            }
                        } else {
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][5]), 13 + font.stringWidth(labels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][6]), screenWidth / 3 + 6 + font.stringWidth(labels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][8]), screenWidth / 3 * 2 + 6 + font.stringWidth(labels[3]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryStats[itemId][10] >= 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryStats[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                            } else {
                                g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                            }
                        }
                        drawImageRegion(g, 7, 26 + listCursorD * 19, uiSprites, 62, 24, 12, 7);
                    } else if (focusSide == 0) {
                        // Each row of the grid is compared with a pair in eventTriggers: entry 2i
                        // names the required item and entry 2i+1 the count needed. The grid and
                        // the trigger row must have matching lengths.
                        int[][] progress = ((Level) dropCandidates.elementAt(listCursorD + hoverIndex)).getGrid();
                        drawBorderedBox(g, screenWidth / 2 - 60, 50, 120, progress.length * (font.getHeight() + 4) + 12, 0, 0);
                        for (int i = 0; i < progress.length; i++) {
                            // Rows still short of the required count are drawn in the dimmer
                            // color.
                            if (progress[i][1] < GameData.eventTriggers[itemId][i * 2 + 1]) {
                                g.setColor(7889249);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(GameData.itemTable[GameData.eventTriggers[itemId][i * 2]][0], screenWidth / 2 - 44,
                                    56 + (font.getHeight() + 4) * i, 0);
                            g.drawString(GameData.eventTriggers[itemId][i * 2 + 1] + "/" + progress[i][1], screenWidth / 2 + 44,
                                    56 + (font.getHeight() + 4) * i, 16 | 8);
                        }
                        String s;
                        // canSelect is written while drawing, so the value the input code sees is
                        // the one from the last frame drawn.
                        if (((Level) dropCandidates.elementAt(listCursorD + hoverIndex)).getScore() == 0) {
                            s = messages[57];
                            canSelect = false;
                        } else {
                            s = messages[58] + GameData.itemTable[itemId][0];
                            canSelect = true;
                        }
                        g.setColor(16777215);
                        g.drawString(s, 7, screenHeight - 2 * font.getHeight() - 2, 0);
                        if (!canSelect) {
                            g.setColor(15709440);
                            g.drawString(GameData.itemTable[itemId][0], 17, screenHeight - font.getHeight() - 2, 0);
                        }
                        if (canSelect) {
                            for (int i = 0; i < choices.length; i++) {
                                if (i == lockState) {
                                    g.setColor(15709440);
                                } else {
                                    g.setColor(16777215);
                                }
                                // The two choices sit at w/4 and 3w/4, which is 44 and 132 on a
                                // 176 screen. The cursor sprite is drawn 14 px to the left of the
                                // chosen one.
                                g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, screenHeight - font.getHeight() - 4, 0);
                            }
                            drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * lockState - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                        }
                    }
                }
                if (dropCandidates.size() > 0 && selectPhase == 2) {
                    int itemId = ((Level) dropCandidates.elementAt(listCursorD + hoverIndex)).getStage();
                    String s;
                    // A zero in column 4 of the weapon or accessory row blocks the choice with its
                    // own message. Any other value allows it and names the item in pendingIds[0].
                    if (scrollX2 == 0 && GameData.equipStats[itemId][4] == 0) {
                        s = messages[59];
                        canSelect = false;
                    } else if (scrollX2 == 1 && GameData.accessoryStats[itemId][4] == 0) {
                        s = messages[60];
                        canSelect = false;
                    } else {
                        canSelect = true;
                        s = messages[61] + GameData.itemTable[pendingIds[0]][0];
                    }
                    g.setColor(16777215);
                    g.drawString(s, 7, screenHeight - 2 * font.getHeight() - 6, 0);
                    if (canSelect) {
                        for (int i = 0; i < choices.length; i++) {
                            if (i == lockState) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, screenHeight - font.getHeight() - 4, 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * lockState - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                    }
                }
                // The scrollbar appears only when the list holds more than the 8 visible rows.
                if (dropCandidates.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, listCursorD + hoverIndex, dropCandidates.size());
                }
                break;
            case 85: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, screenWidth / 2 + 20, 2, screenWidth / 2 - 20, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 26, 5, backgroundImage, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 7, 0);
                g.setColor(15709440);
                int size = dropCandidates.size();
                // The grid shows up to 9 cells, 3 by 3, starting at gridScroll.
                if (dropCandidates.size() > 9) {
                    size = 9;
                }
                for (int slot = gridScroll; slot < size + gridScroll; slot++) {
                    int itemId = ((Level) dropCandidates.elementAt(slot)).getStage();
                    // A cell's x is w/4 * (column + 1) and its y is h/5 * (row + 1). Offset 4 is
                    // column 1, row 1, drawn at 88, 82.
                    drawImageRegion(g, screenWidth / 4 * ((slot - gridScroll) % 3 + 1) - badgeImage.getWidth() / 4,
                            screenHeight / 5 * ((slot - gridScroll) / 3 + 1) - badgeImage.getHeight() + 16, badgeImage, 0, 0, badgeImage.getWidth() / 2,
                            badgeImage.getHeight());
                    drawImageRegion(g, screenWidth / 4 * ((slot - gridScroll) % 3 + 1) - GameData.spriteRects[GameData.equipStats[itemId][1]][3] / 2,
                            screenHeight / 5 * ((slot - gridScroll) / 3 + 1) - GameData.spriteRects[GameData.equipStats[itemId][1]][4] + 6,
                            effectImages[GameData.spriteRects[GameData.equipStats[itemId][1]][0]], GameData.spriteRects[GameData.equipStats[itemId][1]][1],
                            GameData.spriteRects[GameData.equipStats[itemId][1]][2], GameData.spriteRects[GameData.equipStats[itemId][1]][3],
                            GameData.spriteRects[GameData.equipStats[itemId][1]][4]);
                }
                drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                if (dropCandidates.size() > 0) {
                    int itemId = ((Level) dropCandidates.elementAt(listScrollA + gridScroll)).getStage();
                    // listScrollA is the cursor within the visible 3 by 3 grid, and gridScroll +
                    // listScrollA is its list index. The pointer alternates between two frames on
                    // animFrame.
                    drawImageRegion(g, screenWidth / 4 * (listScrollA % 3 + 1) - badgeImage.getWidth() / 4 + 5,
                            screenHeight / 5 * (listScrollA / 3 + 1) - GameData.spriteRects[GameData.equipStats[listScrollA + gridScroll][1]][4]
                                    - cursorFrames[animFrame % 2][3] + 10, uiSprites,
                            cursorFrames[animFrame % 2][0], cursorFrames[animFrame % 2][1], cursorFrames[animFrame % 2][2], cursorFrames[animFrame % 2][3]);
                    g.setColor(15709440);
                    g.drawString(GameData.weaponNames[itemId], 14, screenHeight - 52, 0);
                    g.setColor(16777215);
                    g.drawString(messages[6] + GameData.equipStats[itemId][5], 14, screenHeight - 46 + font.getHeight(), 0);
                    if (GameData.equipStats[itemId][9] > 0) {
                        g.drawString(messages[7] + GameData.equipStats[itemId][9], screenWidth / 2, screenHeight - 46 + font.getHeight(), 0);
                    } else {
                        g.drawString(messages[8], screenWidth / 2, screenHeight - 42 + font.getHeight(), 0);
                    }
                } else {
                    g.setColor(15709440);
                    g.drawString(messages[9], screenWidth / 2, screenHeight / 2 - font.getHeight(), 16 | 1);
                }
                if (overlayState == 1) {
                    int itemId = ((Level) dropCandidates.elementAt(listScrollA + gridScroll)).getStage();
                    drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2) * 2 + 16, 1973789);
                    String s;
                    // With subMode 0 the price in column 9 must not exceed gold. Otherwise the
                    // item only needs a positive column 9.
                    if (subMode == 0) {
                        if (GameData.equipStats[itemId][9] <= GameState.gold) {
                            s = messages[10] + GameData.weaponNames[itemId];
                            // goldChange is updated only when the choice is allowed. After a
                            // refusal it keeps the previous value.
                            goldChange = GameData.equipStats[itemId][9];
                            canSelect = true;
                        } else {
                            s = messages[11] + GameData.weaponNames[itemId];
                            canSelect = false;
                        }
                    } else if (GameData.equipStats[itemId][9] > 0) {
                        s = messages[12] + GameData.weaponNames[itemId];
                        goldChange = GameData.equipStats[itemId][9];
                        canSelect = true;
                    } else {
                        s = GameData.weaponNames[itemId] + messages[13];
                        canSelect = false;
                    }
                    g.setColor(16777215);
                    if (subMode == 0 && !canSelect) {
                        g.drawString(s, 5, 10, 0);
                        g.setColor(15709440);
                        g.drawString(messages[14], 16, 14 + font.getHeight(), 0);
                    } else {
                        g.drawString(s, 7, 10, 0);
                    }
                    if (canSelect) {
                        for (int i = 0; i < choices.length; i++) {
                            if (i == focusOption) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i], screenWidth / 4 + screenWidth / 4 * 2 * i, 14 + font.getHeight(), 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * focusOption - 14, 16 + font.getHeight(), uiSprites, 62, 24, 12, 7);
                    }
                }
                break;
            }
            case 86: {
                drawListBackground(g);
                drawHighlightBox(g, screenWidth / 2 + 25, 2, screenWidth / 2 - 25, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 31, 5, backgroundImage, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 47, 7, 0);
                g.setColor(16777215);
                g.drawString(partyNames[categoryTab], 37, 4, 16 | 1);
                int i1;
                if (dropCandidates.size() > 8) {
                    i1 = 8;
                } else {
                    i1 = dropCandidates.size();
                }
                String s = null;
                for (int i2 = 0 + hoverIndex; i2 < i1 + hoverIndex; i2++) {
                    int itemId = ((Level) dropCandidates.elementAt(i2)).getStage();
                    drawItemLabel(g, ((Level) dropCandidates.elementAt(i2)).getWorld(), itemId, 21, 23 + (i2 - hoverIndex) * 19, screenWidth / 4,
                            24 + (i2 - hoverIndex) * 19);
                    switch (((Level) dropCandidates.elementAt(i2)).getWorld()) {
                        case 1:
                            if (GameData.accessoryStats[itemId][9] > 0) {
                                g.setColor(15709440);
                                // The shown price is the column divided by difficulty3 * 3 + 1. At
                                // 0 it is unchanged, and at 1 a price of 100 shows as 25, which
                                // matches the quarter taken as pendingCost below.
                                g.drawString(String.valueOf(GameData.accessoryStats[itemId][9] / (difficulty3 * 3 + 1)), screenWidth / 4 * 3,
                                        24 + (i2 - hoverIndex) * 19, 0);
                                break;
                            }
                            g.setColor(16777215);
                            g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - hoverIndex) * 19, 0);
                            break;
                        case 2:
                            if (GameData.accessoryData[itemId][9] > 0) {
                                g.setColor(15709440);
                                g.drawString(String.valueOf(GameData.accessoryData[itemId][9] / (difficulty3 * 3 + 1)), screenWidth / 4 * 3,
                                        24 + (i2 - hoverIndex) * 19, 0);
                                break;
                            }
                            g.setColor(16777215);
                            g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - hoverIndex) * 19, 0);
                            break;
                        case 3:
                        case 4:
                            // Item rows shorter than 6 keep the price in column 3; longer rows
                            // keep it in column 8.
                            if (GameData.itemData[itemId].length < 6) {
                                if (GameData.itemData[itemId][3] > 0) {
                                    g.setColor(15709440);
                                    g.drawString(String.valueOf(GameData.itemData[itemId][3] / (difficulty3 * 3 + 1)), screenWidth / 4 * 3,
                                            24 + (i2 - hoverIndex) * 19, 0);
                                    break;
                                }
                                g.setColor(16777215);
                                g.drawString(messages[4], screenWidth / 4 * 3, 28 + (i2 - hoverIndex) * 19, 0);
                                break;
                            }
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.itemData[itemId][8] / (difficulty3 * 3 + 1)), screenWidth / 4 * 3,
                                    24 + (i2 - hoverIndex) * 19, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (dropCandidates.size() > 0 && editMode == 0) {
                    drawImageRegion(g, 7, 26 + cursorRow * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) dropCandidates.elementAt(cursorRow + hoverIndex)).getStage();
                    switch (((Level) dropCandidates.elementAt(cursorRow + hoverIndex)).getWorld()) {
                        case 1:
                            g.setColor(0);
                            g.drawString(labels[1], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][6]), 13 + font.stringWidth(labels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(labels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(labels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryStats[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.drawString(labels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][5]), 13 + font.stringWidth(labels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(labels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(labels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryData[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryData[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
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
                } else if (editMode == 1) {
                    int itemId = ((Level) dropCandidates.elementAt(cursorRow + hoverIndex)).getStage();
                    switch (((Level) dropCandidates.elementAt(cursorRow + hoverIndex)).getWorld()) {
                        case 1:
                            s = GameData.armorNames[GameData.accessoryStats[itemId][2]];
                            if (GameData.accessoryStats[itemId][9] > 0) {
                                // With difficulty3 0 the item needs a positive price no greater
                                // than gold. With difficulty3 1 any positive price is accepted at
                                // a quarter of its value.
                                if (difficulty3 == 0 && GameData.accessoryStats[itemId][9] <= GameState.gold) {
                                    canSelect = true;
                                    pendingCost = GameData.accessoryStats[itemId][9];
                                    break;
                                }
                                if (difficulty3 == 1) {
                                    canSelect = true;
                                    pendingCost = GameData.accessoryStats[itemId][9] / 4;
                                    break;
                                }
                                canSelect = false;
                                break;
                            }
                            canSelect = false;
                            break;
                        case 2:
                            s = GameData.accessoryNames[GameData.accessoryData[itemId][2]];
                            if (GameData.accessoryData[itemId][9] > 0) {
                                if (difficulty3 == 0 && GameData.accessoryData[itemId][9] <= GameState.gold) {
                                    canSelect = true;
                                    pendingCost = GameData.accessoryData[itemId][9];
                                    break;
                                }
                                if (difficulty3 == 1) {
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
                            s = GameData.itemTable[GameData.itemData[itemId][2]][0];
                            if (GameData.itemData[itemId].length < 6) {
                                if (GameData.itemData[itemId][3] > 0) {
                                    if (difficulty3 == 0 && GameData.itemData[itemId][3] <= GameState.gold) {
                                        canSelect = true;
                                        pendingCost = GameData.itemData[itemId][3];
                                        break;
                                    }
                                    if (difficulty3 == 1) {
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
                            // Long item rows skip the positive-price test. With difficulty3 1 they
                            // are always selectable, at column 8 / 4.
                            if (difficulty3 == 0 && GameData.itemData[itemId][8] <= GameState.gold) {
                                canSelect = true;
                                pendingCost = GameData.itemData[itemId][8];
                                break;
                            }
                            if (difficulty3 == 1) {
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
                        if (difficulty3 == 0) {
                            s1 = messages[52];
                        } else {
                            s1 = messages[53];
                        }
                    } else if (difficulty3 == 0) {
                        s = messages[54] + s + messages[56];
                    } else {
                        s = messages[55] + s + messages[56];
                    }
                    g.setColor(16777215);
                    g.drawString(s, 7, screenHeight - 2 * font.getHeight() - 2, 0);
                    if (!canSelect) {
                        g.drawString(s1, 17, screenHeight - font.getHeight() - 3, 0);
                    } else if (canSelect) {
                        for (int i2 = 0; i2 < choices.length; i2++) {
                            if (i2 == pageCursor) {
                                g.setColor(15709440);
                            } else {
                                g.setColor(16777215);
                            }
                            g.drawString(choices[i2], screenWidth / 4 + screenWidth / 4 * 2 * i2, screenHeight - font.getHeight() - 4, 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + screenWidth / 4 * 2 * pageCursor - 14, screenHeight - font.getHeight() - 2, uiSprites, 62, 24, 12, 7);
                    }
                }
                if (dropCandidates.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, cursorRow + hoverIndex, dropCandidates.size());
                }
                break;
            }
            // Cutscene driven by anim1 alone: tiles go into the back buffer, and the sprite moves
            // down 10 px per frame.
            case 87:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 2, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                drawTiledVertical(g, screenWidth / 2, anim1 * 10, StageMap.playerSprite, StageMap.playerSprite.getWidth() / 3, 0,
                        StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                // Frames 8 to 14 show the dialogue panel. From frame 15 the exit wipe runs, and
                // the reset below happens on the frame it finishes.
                if (anim1 >= 8 && anim1 <= 14) {
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g, GameData.villainLines[0], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight - 83, 60, 20, 0, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.companionNames[0], screenWidth / 2, screenHeight - 80, 16 | 1);
                } else if (anim1 > 14) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        anim1 = 0;
                        anim2 = 0;
                        battleTurn = 0;
                        damageShown = 0;
                        // GameState is reset and chapter 23 chosen before the switch to the world
                        // map in 127.
                        GameState.reset();
                        chapter = 23;
                        StageMap.playerSprite = null;
                        engine.clearStage();
                        setState((byte) 127);
                    }
                }
                if (anim1 <= 14) {
                    drawWipe(g);
                }
                anim1++;
                break;
            case 88: {
                // The wipe is only drawn during the first 40 frames of the second counter.
                if (anim2 < 40) {
                    drawWipe(g);
                }
                g.drawImage(backBuffer, 0, 0, 0);
                // The animation frame changes every second paint; animOrder[i % 4] picks the
                // column and row 2 of the sheet is used.
                int i = anim1 / 2;
                drawImageRegion(g, screenWidth / 2, 10 + battleTurn, cardImage2, StageMap.animOrder[i % 4] * (cardImage2.getWidth() / 3),
                        cardImage2.getHeight() / 4 * 2, cardImage2.getWidth() / 3, cardImage2.getHeight() / 4);
                drawImageRegion(g, screenWidth / 2 - 30, 30 + battleTurn, cardImage2, StageMap.animOrder[i % 4] * (cardImage2.getWidth() / 3),
                        cardImage2.getHeight() / 4 * 2, cardImage2.getWidth() / 3, cardImage2.getHeight() / 4);
                drawImageRegion(g, screenWidth / 2 + 30, 30 + battleTurn, cardImage2, StageMap.animOrder[i % 4] * (cardImage2.getWidth() / 3),
                        cardImage2.getHeight() / 4 * 2, cardImage2.getWidth() / 3, cardImage2.getHeight() / 4);
                anim1++;
                // Walk phase: battleTurn = anim1 * 2 while that stays below h - 170, which is 38
                // on a 208 screen. anim1 is incremented first, so the offset runs 2 to 36.
                if (anim1 * 2 < screenHeight - 100 - 70) {
                    battleTurn = anim1 * 2;
                    drawImageRegion(g, screenWidth / 2, 70 + battleTurn, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), StageMap.playerSprite.getHeight() / 4 * 2,
                            StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                // After the walk, anim2 counts on. Frames 0-9 show the farewell dialogue, 10-19
                // move the sprite 2 px per frame, and 20-39 move it 4 px per frame.
                anim2++;
                if (anim2 < 10) {
                    drawImageRegion(g, screenWidth / 2, 70 + battleTurn, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), 0, StageMap.playerSprite.getWidth() / 3,
                            StageMap.playerSprite.getHeight() / 4);
                    drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                    drawPagedText(g, GameData.farewellMessage, 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight - 83, 60, 20, 0, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.companionNames[0], screenWidth / 2, screenHeight - 80, 16 | 1);
                    drawImageRegion(g, 11, screenHeight - 63 - 42, cardImage, 144, 0, 36, 42);
                    break;
                }
                if (anim2 < 20) {
                    damageShown += 2;
                    drawImageRegion(g, screenWidth / 2, 70 + battleTurn + damageShown, StageMap.playerSprite,
                            StageMap.animOrder[i % 4] * (StageMap.playerSprite.getWidth() / 3), StageMap.playerSprite.getHeight() / 4 * 2,
                            StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                if (anim2 < 40) {
                    damageShown += 4;
                    drawTiledVertical(g, screenWidth / 2, 70 + battleTurn + damageShown, StageMap.playerSprite,
                            StageMap.playerSprite.getWidth() / 3, 0, StageMap.playerSprite.getWidth() / 3, StageMap.playerSprite.getHeight() / 4);
                    break;
                }
                // All four counters are cleared before returning to state 87, which reads anim1
                // from 0 again.
                anim1 = 0;
                anim2 = 0;
                battleTurn = 0;
                damageShown = 0;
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
                    String s = "lv ";
                    if (effects.size() > 0) {
                        g.drawString(s, 16, 22, 0);
                        g.setColor(16711680);
                        // The level is shown one-based and padded to two digits, so a stored value
                        // of 4 shows as 05.
                        int i = ((Holder) effects.elementAt(fileCursor + hoverIndex)).getValue() + 1;
                        if (i > 9) {
                            g.drawString(String.valueOf(i), screenWidth / 4 - 8, 22, 0);
                        } else {
                            g.drawString(String.valueOf(0) + i, screenWidth / 4 - 8, 22, 0);
                        }
                        int i2;
                        // Up to 11 rows of 18 px are listed from hoverIndex.
                        if (effects.size() > 11) {
                            i2 = 11;
                        } else {
                            i2 = effects.size();
                        }
                        for (int i3 = 0 + hoverIndex; i3 < i2 + hoverIndex; i3++) {
                            int classId = ((Holder) effects.elementAt(i3)).getValue();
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
                            g.drawString(s1, screenWidth / 4 + 35, 6 + 18 * (i3 - hoverIndex), 0);
                            g.setColor(15709440);
                            g.drawString(GameState.classNames[classId], screenWidth / 4 + 41 + font.stringWidth(s1), 6 + 18 * (i3 - hoverIndex), 0);
                        }
                        drawImageRegion(g, screenWidth / 4 + 16, 8 + 18 * fileCursor, uiSprites, 62, 24, 12, 7);
                    } else {
                        drawBorderedBox(g, 8, screenHeight / 2 - 15, screenWidth - 16, 30 + font.getHeight(), 0, 0);
                        g.setColor(15709440);
                        g.drawString(messages[32], screenWidth / 2, screenHeight / 2, 16 | 1);
                    }
                    // The scrollbar threshold is 8 entries, while the list shows up to 11.
                    if (effects.size() > 8) {
                        drawScrollBar(g, screenWidth - 12, 4, screenHeight - 8, fileCursor + hoverIndex, effects.size());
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
                    g.drawString(GameState.classNames[classIndex], 8, 4, 0);
                    drawImageRegion(g, screenWidth - 49, 6, backgroundImage, 0, 0, 23, 8);
                    drawNumber(g, ((Holder) effects.elementAt(fileCursor + hoverIndex)).getValue() + 1, screenWidth - 24, 6, 0);
                    drawImageRegion(g, screenWidth / 2 - 14, 30, uiSprites, 75, 24, 11, 10);
                    drawImageRegion(g, screenWidth / 2 - 14, 50, uiSprites, 131, 26, 11, 10);
                    drawImageRegion(g, screenWidth / 2 - 14, 70, uiSprites, 62, 14, 10, 9);
                    drawImageRegion(g, screenWidth / 2 - 14, 90, uiSprites, 83, 13, 11, 10);
                    drawNumber(g, GameState.detailStats[classIndex][1], screenWidth / 2, 30, 1);
                    g.setColor(14352384);
                    g.drawRect(screenWidth / 2 + 1, 41, screenWidth / 2 - 8, 2);
                    g.setColor(16180064);
                    // First bar width is (w/2 - 10) * stat / cap; on a 176 screen, 40 of a cap of
                    // 80 gives 39 px. statCaps entries must be nonzero.
                    g.drawRect(screenWidth / 2 + 1, 41, (screenWidth / 2 - 10) * GameState.detailStats[classIndex][1] / GameState.statCaps[0], 2);
                    g.setColor(0);
                    g.drawRoundRect(screenWidth / 2, 40, screenWidth / 2 - 8, 3, 8, 8);
                    drawNumber(g, GameState.detailStats[classIndex][2], screenWidth / 2, 50, 1);
                    // One 3 px pip per step of (w/2 - 8) * stat / cap. On a 176 screen a stat
                    // equal to its cap draws 80 pips.
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.detailStats[classIndex][2] / GameState.statCaps[1]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 60, uiSprites, 61, 32, 3, 4);
                    }
                    drawNumber(g, GameState.detailStats[classIndex][3], screenWidth / 2, 70, 1);
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.detailStats[classIndex][3] / GameState.statCaps[2]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 80, uiSprites, 61, 32, 3, 4);
                    }
                    drawNumber(g, GameState.detailStats[classIndex][4], screenWidth / 2, 90, 1);
                    for (int i = 0; i < (screenWidth / 2 - 8) * GameState.detailStats[classIndex][4] / GameState.statCaps[3]; i++) {
                        drawImageRegion(g, screenWidth / 2 + i * 3, 100, uiSprites, 61, 32, 3, 4);
                    }
                    g.drawImage(ornamentImage, (screenWidth / 2 - 14) / 2, (screenHeight - 20) / 4, 1 | 2);
                    g.drawImage(spriteImages[8], (screenWidth / 2 - 14) / 2, (screenHeight - 20) / 4 + ornamentImage.getHeight() / 2 - 3, 16 | 1);
                    g.setColor(16773726);
                    g.drawString(messages[33], (screenWidth / 2 - 14) / 2, screenHeight / 2, 16 | 1);
                    g.drawString(messages[34], (screenWidth / 2 - 14) / 2, screenHeight / 2 + 38, 16 | 1);
                    // Skill columns 11 and 13 get a name badge only when positive.
                    if (GameState.detailStats[classIndex][11] > 0) {
                        g.setColor(7214871);
                        g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2, screenWidth / 2 + 6, 16, 8, 8);
                        g.setColor(16777215);
                        g.drawString(GameData.magicSkillNames[GameState.detailStats[classIndex][11]], screenWidth / 2 + 10, screenHeight / 2 + 2, 0);
                    }
                    if (GameState.detailStats[classIndex][13] > 0) {
                        g.setColor(7214871);
                        g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 17, screenWidth / 2 + 6, 16, 8, 8);
                        g.setColor(16777215);
                        g.drawString(GameData.magicSkillNames[GameState.detailStats[classIndex][13]], screenWidth / 2 + 10, screenHeight / 2 + 19, 0);
                    }
                    g.setColor(930435);
                    g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 38, screenWidth / 2 + 6, 16, 8, 8);
                    g.fillRoundRect(screenWidth / 2 - 14, screenHeight / 2 + 55, screenWidth / 2 + 6, 16, 8, 8);
                    // Columns 5 and 6, then 8 and 9, are type and id pairs for the two equipment
                    // rows.
                    drawItemLabel(g, GameState.detailStats[classIndex][5], GameState.detailStats[classIndex][6], screenWidth / 2 - 10, screenHeight / 2 + 38,
                            screenWidth / 2 + 10, screenHeight / 2 + 40);
                    drawItemLabel(g, GameState.detailStats[classIndex][8], GameState.detailStats[classIndex][9], screenWidth / 2 - 10, screenHeight / 2 + 55,
                            screenWidth / 2 + 10, screenHeight / 2 + 57);
                    drawPagedText(g, GameState.detailTexts[classIndex], 4, screenHeight - 29, 0, 16777215, 14, 2, screenWidth, screenHeight);
                }
                break;
            case 90:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHighlightBox(g, 0, 0, screenWidth, 20, 0);
                g.setColor(16777215);
                g.drawString(messages[20] + GameData.jobTable[GameState.roster[rosterCursor]][0], 6, 4, 0);
                // The roster is 5 per row, 32 px apart, with rows 36 px apart. Cursor 7 is column
                // 2, row 1, at 73, 61.
                drawImageRegion(g, 9 + Math.abs(rosterCursor % 5) * 32, 25 + rosterCursor / 5 * 36, bgImage, 116, 28, 13, 34);
                drawImageRegion(g, 22 + Math.abs(rosterCursor % 5) * 32, 25 + rosterCursor / 5 * 36, bgImage, 116, 62, 17, 34);
                for (int i = 0; i < GameData.rosterSize; i++) {
                    // Portraits come from a sheet of 5 per row in 23 by 27 cells, chosen by the
                    // roster id.
                    drawImageRegion(g, 12 + Math.abs(i % 5) * 32, 28 + i / 5 * 36, bgImage, Math.abs(GameState.roster[i] % 5) * 23,
                            GameState.roster[i] / 5 * 27, 24, 28);
                }
                if (detailsOpen == 1) {
                    drawHighlightBox(g, 0, 20, screenWidth, (font.getHeight() + 6) * 5 + 12, 2697256);
                    drawImageRegion(g, 12, 32, bgImage, Math.abs(GameState.roster[rosterCursor] % 5) * 23, GameState.roster[rosterCursor] / 5 * 27, 24, 28);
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
                    g.drawString(String.valueOf(GameState.rosterStats[GameState.roster[rosterCursor]][0]), 104, 29, 0);
                    g.drawString(GameState.rosterStats[GameState.roster[rosterCursor]][1] + messages[29], 74,
                            26 + (font.getHeight() + 6), 0);
                    g.drawString(GameState.rosterStats[GameState.roster[rosterCursor]][2] + messages[29], 127,
                            26 + (font.getHeight() + 6), 0);
                    g.drawString(GameState.rosterStats[GameState.roster[rosterCursor]][3] + messages[29], 74,
                            26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(GameState.rosterStats[GameState.roster[rosterCursor]][4] + messages[29], 127,
                            26 + (font.getHeight() + 6) * 2, 0);
                    g.drawString(messages[27] + GameState.rosterStats[GameState.roster[rosterCursor]][5], 64,
                            26 + (font.getHeight() + 6) * 3, 0);
                    // Entries past index 5 of a stats row are counted, and the count is shown; a
                    // row of 9 shows 3.
                    if (GameState.rosterStats[GameState.roster[rosterCursor]].length > 6) {
                        g.drawString(messages[28], 50, 26 + (font.getHeight() + 6) * 4, 0);
                        g.drawString((GameState.rosterStats[GameState.roster[rosterCursor]].length - 6) + messages[30], 120,
                                26 + (font.getHeight() + 6) * 4, 0);
                    }
                    drawBorderedBox(g, screenWidth / 2 - 30, 20 + (font.getHeight() + 6) * 5 + 12, 60, (font.getHeight() + 2) * 2 + 8, 0, 0);
                    for (int i = 0; i < commandNames.length; i++) {
                        // Command 0 is drawn greyed while the player's level is below column 0 of
                        // the member's stats.
                        if (i == 0 && GameState.level < GameState.rosterStats[GameState.roster[rosterCursor]][0]) {
                            g.setColor(9276293);
                        } else {
                            g.setColor(16777215);
                        }
                        g.drawString(commandNames[i], screenWidth / 2,
                                20 + (font.getHeight() + 6) * 5 + 17 + (font.getHeight() + 2) * i, 0);
                    }
                    drawImageRegion(g, screenWidth / 2 - 21, 20 + (font.getHeight() + 6) * 5 + 19 + (font.getHeight() + 2) * rosterMenuCursor, uiSprites, 62, 24,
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
                drawPagedText(g, GameData.jobTable[GameState.roster[rosterCursor]][1], 4, screenHeight - 32, 0, 16777215, 14, 2, screenWidth, screenHeight);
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
                for (int i = 1; i < GameState.skillCounts[GameState.partyIds[heroIndex]]; i++) {
                    // Skill ids below 25 are drawn in red, all others in green.
                    if (GameState.skillIds[GameState.partyIds[heroIndex]][i] < 25) {
                        drawOutlinedText(g, GameData.magicSkillNames[GameState.skillIds[GameState.partyIds[heroIndex]][i]], screenWidth / 4, 25 + (i - 1) * 19,
                                16711680, 0, 16 | 1);
                    } else {
                        drawOutlinedText(g, GameData.magicSkillNames[GameState.skillIds[GameState.partyIds[heroIndex]][i]], screenWidth / 4, 25 + (i - 1) * 19,
                                65280, 0, 16 | 1);
                    }
                    drawNumber(g, GameData.buyPrices[GameState.skillIds[GameState.partyIds[heroIndex]][i]], screenWidth / 2 + screenWidth / 8 - 9,
                            27 + (i - 1) * 19, 0);
                    g.setColor(16777215);
                    g.drawString(GameData.targetScopes[GameData.unlockFlags[GameState.skillIds[GameState.partyIds[heroIndex]][i]]],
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
                if (GameState.skillCounts[GameState.partyIds[heroIndex]] > 1) {
                    // The cursor row maps to skill entry scrollRow + 1 because entry 0 is not
                    // listed.
                    drawPagedText(g, GameData.magicDescriptions[GameState.skillIds[GameState.partyIds[heroIndex]][scrollRow + 1]], 4, screenHeight - 40, 0,
                            16777215, 14, 2, screenWidth, screenHeight);
                    drawImageRegion(g, 7, 26 + scrollRow * 19, uiSprites, 62, 24, 12, 7);
                }
                if (alertState == 1) {
                    drawBorderedBox(g, 0, 21 + scrollRow * 19, 52, 3 * font.getHeight() + 15, 0, 0);
                    drawImageRegion(g, 7, 28 + scrollRow * 19 + (font.getHeight() + 2) * scrollCol, uiSprites, 62, 24, 12, 7);
                    g.setColor(16777215);
                    for (int i = 0; i < commandLabels.length; i++) {
                        g.drawString(commandLabels[i], 24, 26 + scrollRow * 19 + (font.getHeight() + 2) * i, 0);
                    }
                }
                break;
            case 92: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawImageRegion(g, screenWidth - 36, 4, bgImage, Math.abs(GameState.partyStats[GameState.partyIds[heroIndex]][7] % 5) * 23,
                        Math.abs(GameState.partyStats[GameState.partyIds[heroIndex]][7] / 5) * 27, 24, 28);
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
                drawImageRegion(g, 4, 4, cardImage, GameState.portraitOffsets[GameState.partyIds[heroIndex]] * 36, 0, 36, 42);
                drawImageRegion(g, 48, 8, backgroundImage, 0, 0, 26, 8);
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
                g.drawString(GameState.memberNames[GameState.partyIds[heroIndex]], 79, 34, 16 | 1);
                g.setColor(2697256);
                g.fillRect(0, screenHeight - 23, screenWidth, 20);
                drawHighlightBox(g, 0, screenHeight - 78, screenWidth, 48, 2697256);
                g.setColor(8421504);
                g.fillRoundRect(screenWidth / 2 - 24, screenHeight - 75, 48, 43, 8, 8);
                for (int i2 = 0; i2 < rowLabels.length; i2++) {
                    g.drawString(rowLabels[i2], 29 + 95 * (i2 / 2),
                            screenHeight - 69 + (font.getHeight() + 8) * Math.abs(i2 % 2), 0);
                    // Slot i2 sits in column i2 / 2 and row i2 % 2. Slot 0 reads weaponClasses,
                    // slots 1 and 3 read accessoryData, and slot 2 reads accessoryStats.
                    int equipId = GameState.equipmentIds[GameState.partyIds[heroIndex]][i2];
                    // A negative id marks an empty slot and draws the first 16 by 16 cell of
                    // effectImages[0].
                    if (equipId < 0) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2), effectImages[0], 0, 0, 16,
                                16);
                    } else if (i2 == 0) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                effectImages[GameData.spriteRects[GameData.weaponClasses[equipId]][0]], GameData.spriteRects[GameData.weaponClasses[equipId]][1],
                                GameData.spriteRects[GameData.weaponClasses[equipId]][2], GameData.spriteRects[GameData.weaponClasses[equipId]][3],
                                GameData.spriteRects[GameData.weaponClasses[equipId]][4]);
                    } else if (i2 != 1 && i2 != 3) {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                effectImages[GameData.spriteRects[GameData.accessoryStats[equipId][1]][0]], GameData.spriteRects[GameData.accessoryStats[equipId][1]][1],
                                GameData.spriteRects[GameData.accessoryStats[equipId][1]][2], GameData.spriteRects[GameData.accessoryStats[equipId][1]][3],
                                GameData.spriteRects[GameData.accessoryStats[equipId][1]][4]);
                    } else {
                        drawImageRegion(g, 7 + (screenWidth - 32) * (i2 / 2), screenHeight - 71 + 20 * Math.abs(i2 % 2),
                                effectImages[GameData.spriteRects[GameData.accessoryData[equipId][1]][0]], GameData.spriteRects[GameData.accessoryData[equipId][1]][1],
                                GameData.spriteRects[GameData.accessoryData[equipId][1]][2], GameData.spriteRects[GameData.accessoryData[equipId][1]][3],
                                GameData.spriteRects[GameData.accessoryData[equipId][1]][4]);
                    }
                }
                g.setColor(16777215);
                if (listMode == 0) {
                    drawBorderedBox(g, screenWidth - 70, 48, 60, (font.getHeight() + 2) * actionLabels.length + 12, 0, 0);
                    g.setColor(16777215);
                    for (int i2 = 0; i2 < actionLabels.length; i2++) {
                        g.drawString(actionLabels[i2], screenWidth - 45, 48 + (font.getHeight() + 2) * i2 + 6, 0);
                    }
                    drawImageRegion(g, screenWidth - 60, 48 + (font.getHeight() + 2) * actionCount + 8, uiSprites, 62, 24, 12, 7);
                } else if (listMode == 1) {
                    g.setColor(16711680);
                    g.drawRect(4 + (screenWidth / 2 + 21) * (equipSlotCursor / 2), screenHeight - 73 + 20 * Math.abs(equipSlotCursor % 2), screenWidth / 2 - 29,
                            20);
                }
                int spriteOffset = 19;
                if (GameState.partyIds[heroIndex] == 1) {
                    spriteOffset = 2;
                }
                drawFrameSprites(g, GameState.partyIds[heroIndex], -1, screenWidth / 2 + spriteOffset, screenHeight - 44, 0, frameCounter);
                drawImageRegion(g, 8, 54, uiSprites, 75, 24, 11, 10);
                drawImageRegion(g, 8, 69, uiSprites, 131, 26, 11, 10);
                drawImageRegion(g, 8, 84, uiSprites, 61, 13, 11, 10);
                drawImageRegion(g, 8, 99, uiSprites, 72, 13, 11, 10);
                drawImageRegion(g, 8, 113, uiSprites, 83, 13, 11, 10);
                // Stats 1 to 5 are listed 15 px apart. Only stats 2 to 5 get pip bars.
                for (int i3 = 1; i3 < 6; i3++) {
                    drawNumber(g, GameState.partyStats[GameState.partyIds[heroIndex]][i3], 24, 53 + (i3 - 1) * 15, 1);
                    if (i3 > 1) {
                        // One pip per 20 points, so 65 draws 3 pips.
                        for (int i4 = 0; i4 < GameState.partyStats[GameState.partyIds[heroIndex]][i3] / 20; i4++) {
                            drawImageRegion(g, 24 + i4 * 3, 61 + (i3 - 1) * 15, uiSprites, 61, 32, 3, 4);
                        }
                    }
                }
                if (listMode == 2) {
                    g.setColor(16711680);
                    g.drawRect(6, 52 + helpSubCursor * 15, screenWidth / 3 * 2, 15);
                    drawButton(g, 0, screenHeight - ((font.getHeight() + 2) * 4 + 10), screenWidth, (font.getHeight() + 2) * 4 + 10, 2697256);
                    drawPagedText(g, GameData.statDescriptions[helpSubCursor], 5, screenHeight - ((font.getHeight() + 2) * 4 + 10) + 8, 0, 16777215, 14, 4,
                            screenWidth - 14, screenHeight - 15);
                }
                frameCounter++;
                break;
            }
            case 93:
                g.drawImage(backBuffer, 0, 0, 0);
                drawBorderedBox(g, 0, 0, 80, (font.getHeight() + 2) * choiceList.length + 10, 0, 0);
                g.setColor(16777215);
                for (int i = 0; i < choiceList.length; i++) {
                    g.drawString(choiceList[i], 26, 5 + (font.getHeight() + 2) * i, 0);
                }
                drawImageRegion(g, 6, 7 + (font.getHeight() + 2) * menuCursor3, uiSprites, 62, 24, 12, 7);
                drawDialog(g, mode);
                // The quit path waits for busy to clear and for the wipe to finish. It then
                // releases the map resources before choosing where to go.
                if (quitRequested && !busy) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        bgImage2 = null;
                        engine.clearStage();
                        tabCursor = 0;
                        // The test reads menuCursor3 before either branch resets it. Cursor 4 or a
                        // pending screen of 103 resets GameState and goes to 124; anything else
                        // goes to the world map in 127.
                        if (pendingScreen != 103 && menuCursor3 != 4) {
                            menuCursor3 = 0;
                            setState((byte) 127);
                        } else {
                            menuCursor3 = 0;
                            GameState.reset();
                            setState((byte) 124);
                            resultIndex = 0;
                            lastKey = -1;
                        }
                        // The request is cleared only after the wipe has finished, so this block
                        // runs once per quit.
                        quitRequested = false;
                    }
                }
                break;
            case 94:
                g.drawImage(backBuffer, 0, 0, 0);
                drawBorderedBox(g, 0, 0, 60, (font.getHeight() + 2) * mainMenu.length + 10, 0, 0);
                g.setColor(16777215);
                for (int i = 0; i < mainMenu.length; i++) {
                    // The first entry is greyed while the pending screen is 98.
                    if (i == 0 && pendingScreen == 98) {
                        g.setColor(9276293);
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString(mainMenu[i], 26, 5 + (font.getHeight() + 2) * i, 0);
                }
                drawImageRegion(g, 6, 7 + (font.getHeight() + 2) * mainMenuCursor, uiSprites, 62, 24, 12, 7);
                if (confirmPhase == 1) {
                    engine.drawMinimap(g);
                }
                break;
            case 95: {
                drawListBackground(g);
                g.setColor(16777215);
                g.drawString(partyNames[itemCategory], 37, 4, 16 | 1);
                int i1;
                if (dropCandidates.size() > 8) {
                    i1 = 8;
                } else {
                    i1 = dropCandidates.size();
                }
                for (int i2 = 0 + hoverIndex; i2 < i1 + hoverIndex; i2++) {
                    int itemId = ((Level) dropCandidates.elementAt(i2)).getStage();
                    drawItemLabel(g, ((Level) dropCandidates.elementAt(i2)).getWorld(), itemId, 21, 23 + (i2 - hoverIndex) * 19, screenWidth / 4,
                            24 + (i2 - hoverIndex) * 19);
                    g.setColor(15709440);
                    g.drawString(messages[15] + String.valueOf(((Level) dropCandidates.elementAt(i2)).getTimeLeft()), screenWidth / 4 * 3,
                            24 + (i2 - hoverIndex) * 19, 0);
                }
                if (dropCandidates.size() > 0) {
                    drawImageRegion(g, 7, 26 + listCursor * 19, uiSprites, 62, 24, 12, 7);
                    int itemId = ((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getStage();
                    switch (((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getWorld()) {
                        case 0:
                            g.setColor(0);
                            g.drawString(labels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[1], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[2], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[4], 7, screenHeight - font.getHeight() - 6, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][5]), 13 + font.stringWidth(labels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][6]), 6 + screenWidth / 3 + font.stringWidth(labels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][7]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(labels[2]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.equipStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.equipStats[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 1:
                            g.setColor(0);
                            g.drawString(labels[1], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][6]), 13 + font.stringWidth(labels[1]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(labels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(labels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryStats[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 6, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.drawString(labels[0], 7, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[2], screenWidth / 3, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[3], screenWidth / 3 * 2, screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(labels[4], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][5]), 13 + font.stringWidth(labels[0]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][7]), 6 + screenWidth / 3 + font.stringWidth(labels[2]),
                                    screenHeight - 2 * font.getHeight() - 2, 0);
                            g.drawString(String.valueOf(GameData.accessoryData[itemId][8]),
                                    6 + screenWidth / 3 * 2 + font.stringWidth(labels[3]), screenHeight - 2 * font.getHeight() - 2, 0);
                            if (GameData.accessoryData[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryData[itemId][10]], 13 + font.stringWidth(labels[4]),
                                        screenHeight - font.getHeight() - 4, 0);
                                break;
                            }
                            g.drawString(messages[5], 13 + font.stringWidth(labels[4]), screenHeight - font.getHeight() - 4, 0);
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
                            g.drawString(goldLabels[0], 7, screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(goldLabels[1], screenWidth / 2, screenHeight - 2 * font.getHeight() - 8, 0);
                            g.drawString(goldLabels[2], 7, screenHeight - font.getHeight() - 4, 0);
                            g.setColor(15709440);
                            g.drawString(String.valueOf(GameData.buyPrices[itemId]), 13 + font.stringWidth(goldLabels[0]),
                                    screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(String.valueOf(GameData.sellPrices[itemId]), screenWidth / 2 + 6 + font.stringWidth(goldLabels[1]),
                                    screenHeight - 2 * font.getHeight() - 4, 0);
                            g.drawString(GameData.targetScopes[GameData.unlockFlags[itemId]], 13 + font.stringWidth(goldLabels[2]),
                                    screenHeight - font.getHeight() - 4, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (dropCandidates.size() > 8) {
                    drawScrollBar(g, screenWidth - 14, 21, screenHeight - 32 - 22, listCursor + hoverIndex, dropCandidates.size());
                }
                if (detailMode == 1) {
                    // The popup normally opens at the cursor row, but row 7 is moved up to row 6
                    // so its three lines stay above the footer.
                    byte rowIndex = listCursor;
                    if (listCursor == 7) {
                        rowIndex = 6;
                    }
                    if (((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getWorld() >= 3) {
                        drawBorderedBox(g, 0, 21 + rowIndex * 19, 52, 3 * font.getHeight() + 17, 0, 0);
                        for (int i2 = 0; i2 < discardMenu.length; i2++) {
                            g.setColor(16777215);
                            // Worlds 3 and 4 grey the first popup entry; world 5 leaves it white.
                            if (((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getWorld() < 5 && i2 == 0) {
                                g.setColor(13811647);
                            }
                            g.drawString(discardMenu[i2], 24, 26 + rowIndex * 19 + (font.getHeight() + 2) * i2, 0);
                        }
                    } else if (actionDone) {
                        drawBorderedBox(g, 0, 21 + rowIndex * 19, 52, 4 * font.getHeight() + 17, 0, 0);
                        g.setColor(16777215);
                        for (int i2 = 0; i2 < detailLabels.length; i2++) {
                            g.drawString(detailLabels[i2], 24, 26 + rowIndex * 19 + (font.getHeight() + 2) * i2, 0);
                        }
                    } else {
                        drawBorderedBox(g, 0, screenHeight / 2 - 20, screenWidth, 40, 0, 0);
                        g.setColor(16777215);
                        g.drawString(GameState.memberNames[GameState.partyIds[heroIndex]], 20, screenHeight / 2 - 16, 0);
                        g.drawString(messages[3] + GameData.weaponNames[((Level) dropCandidates.elementAt(hoverIndex + listCursor)).getStage()], 20,
                                screenHeight / 2, 0);
                    }
                    if (actionDone) {
                        drawImageRegion(g, 7, 28 + rowIndex * 19 + (font.getHeight() + 2) * commandCursor, uiSprites, 62, 24, 12, 7);
                    }
                    break;
                }
                if (detailMode == 2) {
                    drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 3) * 7 + 18, 2697256);
                    g.setColor(16777215);
                    g.drawString(detailHeaders[0], 2, 8, 0);
                    if (((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getWorld() != 2) {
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
                    int itemId = ((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getStage();
                    switch (((Level) dropCandidates.elementAt(listCursor + hoverIndex)).getWorld()) {
                        case 0:
                            g.drawString(GameData.weaponNames[GameData.equipStats[itemId][2]], 4 + font.stringWidth(detailHeaders[0]), 8, 0);
                            if (GameData.equipStats[itemId][4] == 0) {
                                if (GameData.equipStats[itemId][11] > 0) {
                                    g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                    g.setColor(16777215);
                                    g.drawString(GameData.itemTable[GameData.itemData[GameData.equipStats[itemId][11]][2]][0],
                                            4 + font.stringWidth(detailHeaders[0]), 12 + font.getHeight(), 0);
                                } else {
                                    g.drawString(messages[18], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                }
                            } else if (GameData.equipStats[itemId][11] > 0) {
                                g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                g.setColor(16777215);
                                g.drawString(GameData.itemTable[GameData.itemData[GameData.equipStats[itemId][11]][2]][0], 4 + font.stringWidth(detailHeaders[0]),
                                        12 + font.getHeight(), 0);
                            } else {
                                g.drawString(messages[19], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                            }
                            g.setColor(16711680);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][5]), 22 + font.stringWidth(detailHeaders[2]),
                                    8 + 2 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][7]), 22 + font.stringWidth(detailHeaders[4]),
                                    8 + 4 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][8]), 22 + font.stringWidth(detailHeaders[5]),
                                    8 + 5 * (font.getHeight() + 4), 0);
                            if (GameData.equipStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.equipStats[itemId][10]], 22 + font.stringWidth(detailHeaders[6]),
                                        8 + 6 * (font.getHeight() + 4), 0);
                            } else {
                                g.drawString(messages[5], 22 + font.stringWidth(detailHeaders[6]), 8 + 6 * (font.getHeight() + 4),
                                        0);
                            }
                            // Column 6 is drawn last in green on header row 3. The red values sit
                            // on rows 2, 4, 5 and 6.
                            g.setColor(65280);
                            g.drawString(String.valueOf(GameData.equipStats[itemId][6]), 22 + font.stringWidth(detailHeaders[3]),
                                    8 + 3 * (font.getHeight() + 4), 0);
                            break;
                        case 1:
                            g.drawString(GameData.armorNames[GameData.accessoryStats[itemId][2]], 4 + font.stringWidth(detailHeaders[0]), 8, 0);
                            if (GameData.accessoryStats[itemId][4] == 0) {
                                if (GameData.accessoryStats[itemId][11] > 0) {
                                    g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                    g.setColor(16777215);
                                    g.drawString(GameData.itemTable[GameData.itemData[GameData.accessoryStats[itemId][11]][2]][0],
                                            4 + font.stringWidth(detailHeaders[0]), 12 + font.getHeight(), 0);
                                } else {
                                    g.drawString(messages[18], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                }
                            } else if (GameData.accessoryStats[itemId][11] > 0) {
                                g.drawString(messages[17], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                                g.setColor(16777215);
                                g.drawString(GameData.itemTable[GameData.itemData[GameData.accessoryStats[itemId][11]][2]][0], 4 + font.stringWidth(detailHeaders[0]),
                                        12 + font.getHeight(), 0);
                            } else {
                                g.drawString(messages[19], screenWidth / 2 + 10 + font.stringWidth(detailHeaders[1]), 8, 0);
                            }
                            g.setColor(16711680);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][5]), 22 + font.stringWidth(detailHeaders[2]),
                                    8 + 2 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][7]), 22 + font.stringWidth(detailHeaders[4]),
                                    8 + 4 * (font.getHeight() + 4), 0);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][8]), 22 + font.stringWidth(detailHeaders[5]),
                                    8 + 5 * (font.getHeight() + 4), 0);
                            if (GameData.accessoryStats[itemId][10] > 0) {
                                g.drawString(GameData.magicSkillNames[GameData.accessoryStats[itemId][10]], 22 + font.stringWidth(detailHeaders[6]),
                                        8 + 6 * (font.getHeight() + 4), 0);
                            } else {
                                g.drawString(messages[5], 22 + font.stringWidth(detailHeaders[6]), 8 + 6 * (font.getHeight() + 4),
                                        0);
                            }
                            g.setColor(65280);
                            g.drawString(String.valueOf(GameData.accessoryStats[itemId][6]), 22 + font.stringWidth(detailHeaders[3]),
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
                drawImageRegion(g, screenWidth / 2 + 26, 7, backgroundImage, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 9, 0);
                if (GameState.memberCount > 1) {
                    // Member i goes in column i / 3, 87 px apart, and row i - i / 3, 22 px apart.
                    // Member 3 lands in column 1, row 2, and member 4 in row 3.
                    for (int i = 0; i < GameState.memberCount; i++) {
                        drawImageRegion(g, 19 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22, hudImage, 15 + GameState.partyIds[i] * 17, 0,
                                17, 14);
                        g.setColor(16777215);
                        g.drawString(GameState.memberNames[GameState.partyIds[i]], 38 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 6,
                                4 | 32);
                        drawImageRegion(g, 34 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 6, hudImage, 0, 14, 53, 8);
                        g.setColor(16759808);
                        // The HP bar is 51 px at full and turns red at a quarter or less. 50 of
                        // 200 is red and 12 px wide.
                        if (GameState.partyStats[GameState.partyIds[i]][1] <= GameState.maxStats[GameState.partyIds[i]][1] / 4) {
                            g.setColor(16711680);
                        }
                        g.fillRoundRect(35 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 7,
                                GameState.partyStats[GameState.partyIds[i]][1] * 51 / GameState.maxStats[GameState.partyIds[i]][1], 4, 8, 8);
                        g.setColor(23295);
                        // The second bar uses the stat modulo 100 scaled to 40 px. 99 gives 40,
                        // 100 gives 0, and 37 gives 14.
                        g.fillRoundRect(37 + 87 * (i / 3), screenHeight / 2 - 20 - 68 + (i - i / 3) * 22 + 11,
                                Math.abs(GameState.partyStats[GameState.partyIds[i]][2] % 100) * 40 / 99, 2, 8, 8);
                        // Only the first three members get a sprite in the top area.
                        if (i < 3) {
                            drawFrameSprites(g, GameState.partyIds[i], i, 0, 24, 0, 1);
                        }
                    }
                } else {
                    drawImageRegion(g, 19, screenHeight / 2 - 20 - 68 + 22, hudImage, 32, 0, 17, 14);
                    g.setColor(16777215);
                    g.drawString(GameState.memberNames[heroIndex], 38, screenHeight / 2 - 20 - 68 + 22 + 6, 4 | 32);
                    drawImageRegion(g, 34, screenHeight / 2 - 20 - 68 + 22 + 6, hudImage, 0, 14, 53, 8);
                    g.setColor(16759808);
                    if (GameState.partyStats[GameState.partyIds[heroIndex]][1] <= GameState.maxStats[GameState.partyIds[heroIndex]][1] / 4) {
                        g.setColor(16711680);
                    }
                    g.fillRoundRect(35, screenHeight / 2 - 20 - 68 + 22 + 7,
                            GameState.partyStats[GameState.partyIds[heroIndex]][1] * 51 / GameState.maxStats[GameState.partyIds[heroIndex]][1], 4, 8, 8);
                    g.setColor(23295);
                    g.fillRoundRect(37, screenHeight / 2 - 20 - 68 + 22 + 11, Math.abs(GameState.partyStats[heroIndex][2] % 100) * 40 / 99, 2, 8,
                            8);
                    drawFrameSprites(g, GameState.partyIds[heroIndex], heroIndex, 0, 24, 0, 1);
                }
                drawHighlightBox(g, screenWidth / 2 + 16, screenHeight / 2 - 19 + 10, screenWidth / 2 - 10, screenHeight / 2 - 25 - 20, 4802889);
                if (equipPhase != 0 && equipPhase != 3) {
                    if (equipPhase == 1) {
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
                        drawImageRegion(g, 6, screenHeight / 2 - 20 - ((font.getHeight() + 2) * 3 + 6) + 2 + dragX * (font.getHeight() + 2) + 2,
                                uiSprites, 62, 24, 12, 7);
                        drawFrameSprites(g, heroIndex, 1, screenWidth - 20 - offsets[1][0], 24, 0, frameCounter);
                    } else if (equipPhase == 2) {
                        drawImageRegion(g, offsets[dragY][0] - 13, offsets[dragY][1] - 40 + 24, uiSprites, cursorFrames[frameCounter % 2][0],
                                cursorFrames[frameCounter % 2][1], cursorFrames[frameCounter % 2][2], cursorFrames[frameCounter % 2][3]);
                        drawFrameSprites(g, GameState.partyIds[dragY], 1, screenWidth - 20 - offsets[1][0], 24, 0, frameCounter);
                    }
                } else {
                    drawImageRegion(g, 4 + 87 * (heroIndex / 3), screenHeight / 2 - 20 - 68 + (heroIndex - heroIndex / 3) * 22 + 4, uiSprites, 62, 24, 12, 7);
                    drawFrameSprites(g, GameState.partyIds[heroIndex], 1, screenWidth - 20 - offsets[1][0], 24, 0, frameCounter);
                    if (equipPhase == 3) {
                        drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                        g.setColor(16777215);
                        if (actionDone) {
                            g.drawString(messages[1] + hintText, 19, screenHeight - 51, 0);
                            g.drawString(messages[2], 19, screenHeight - 49 + font.getHeight(), 0);
                        } else {
                            g.drawString(GameState.memberNames[GameState.partyIds[heroIndex]] + messages[3], 19,
                                    screenHeight - 51, 0);
                            g.drawString(hintText, 19, screenHeight - 49 + font.getHeight(), 0);
                        }
                    }
                }
                // The hint text is drawn in every phase except 3, which uses its own message
                // panel.
                if (equipPhase != 3) {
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
                    // Quest rows are drawn in reverse: row i shows questTable[questScroll + 4 -
                    // i], so questScroll + 4 must be a valid row.
                    for (int i = 0; i < 5; i++) {
                        drawHighlightBox(g, 0, 24 + 28 * i, screenWidth, 22, 1973789);
                        g.setColor(16777215);
                        g.drawString(GameData.questNames[GameData.questTable[questScroll + 4 - i][0]], screenWidth / 4, 28 + 28 * i, 16 | 1);
                        g.drawString(GameData.questStatusNames[GameData.questTable[questScroll + 4 - i][2]], screenWidth / 4 * 3, 28 + 28 * i, 16 | 1);
                    }
                    // Quests with column 0 below 2 name a class, and counters2 holds it one-based.
                    // The others name an item.
                    if (GameData.questTable[questScroll + 4 - questCursor][0] < 2) {
                        g.drawString(GameState.classNames[counters2[questCursor] - 1], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                    } else {
                        g.drawString(GameData.itemTable[GameData.itemData[counters2[questCursor]][2]][0], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                    }
                    g.drawString(String.valueOf(GameData.questTable[questScroll + 4 - questCursor][6]), 62, screenHeight - 4 - font.getHeight(), 0);
                    g.drawString(String.valueOf(GameData.questTable[questScroll + 4 - questCursor][5]), screenWidth - 20, screenHeight - 6 - 2 * font.getHeight(), 0);
                    drawImageRegion(g, 6, 31 + 28 * questCursor, uiSprites, 62, 24, 12, 7);
                    break;
                }
                if (returnState == 94) {
                    // Only rows flagged 1 in column 0 are drawn, each at its own fixed position,
                    // so empty rows leave gaps.
                    for (int i = 0; i < partyTable.length; i++) {
                        if (partyTable[i][0] == 1) {
                            drawHighlightBox(g, 0, 24 + 28 * i, screenWidth, 22, 1973789);
                            g.setColor(16777215);
                            g.drawString(GameData.questNames[partyTable[i][1]], screenWidth / 4, 28 + 28 * i, 16 | 1);
                            g.drawString(GameData.questStatusNames[partyTable[i][5]], screenWidth / 4 * 3, 28 + 28 * i, 16 | 1);
                        }
                    }
                    if (cursorFocus > 0) {
                        if (partyTable[questCursor][0] == 1) {
                            if (partyTable[questCursor][1] < 2) {
                                g.drawString(GameState.classNames[partyTable[questCursor][2] - 1], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                            } else {
                                g.drawString(GameData.itemTable[GameData.itemData[partyTable[questCursor][2]][2]][0], 62, screenHeight - 6 - 2 * font.getHeight(), 0);
                            }
                            g.drawString(String.valueOf(partyTable[questCursor][4]), 62, screenHeight - 4 - font.getHeight(), 0);
                            g.drawString(String.valueOf(partyTable[questCursor][3]), screenWidth - 20, screenHeight - 6 - 2 * font.getHeight(), 0);
                        }
                        drawImageRegion(g, 6, 31 + 28 * questCursor, uiSprites, 62, 24, 12, 7);
                    }
                }
                break;
            case 98:
                // Chapter 26 plays track 0 and all other hotspot scenes play track 4. The global
                // choice made at the top of paint is overridden.
                if (chapter == 26) {
                    loadCount = 0;
                } else {
                    loadCount = 4;
                }
                playMusic(loadCount);
                g.drawImage(backBuffer, 0, 0, 0);
                drawImageRegion(g, scrollX, scrollY - 14, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1], cursorFrames[cursorBlink % 2][2],
                        cursorFrames[cursorBlink % 2][3]);
                drawHighlightBox(g, screenWidth / 2 + 20, 2, screenWidth / 2 - 20, 16, 0);
                drawImageRegion(g, screenWidth / 2 + 26, 5, backgroundImage, 100, 10, 11, 11);
                drawNumber(g, GameState.gold, screenWidth / 2 + 42, 7, 0);
                // Hotspot tables are indexed by chapter - 23, so this state needs chapter 23 or
                // above. The test uses strict bounds, so a cursor exactly on an edge is outside.
                for (int i = 0; i < GameData.hotspotAreas[chapter - 23].length; i++) {
                    if (scrollX > GameData.hotspotAreas[chapter - 23][i][0] && scrollX < GameData.hotspotAreas[chapter - 23][i][0] + GameData.hotspotAreas[chapter - 23][i][2]
                            && scrollY > GameData.hotspotAreas[chapter - 23][i][1] && scrollY < GameData.hotspotAreas[chapter - 23][i][1] + GameData.hotspotAreas[chapter - 23][i][3]) {
                        focusSlot2 = i;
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
                    g.drawString(GameData.hotspotTexts[chapter - 23][focusSlot2][0], 35, 15, 16 | 1);
                    if (hotspotMode == 1 && !busy) {
                        // The option menu needs at least three text entries. Entry 0 is the name,
                        // entry 1 the description, and the options start at 2.
                        if (GameData.hotspotTexts[chapter - 23][focusSlot2].length > 2) {
                            drawBorderedBox(g, screenWidth / 2, 18, screenWidth / 2 - 10, screenHeight / 4, 2164311, 1);
                            for (int i = 2; i < GameData.hotspotTexts[chapter - 23][focusSlot2].length; i++) {
                                g.setColor(16777215);
                                // Options share h/4 - 8 px evenly. On a 208 screen with two
                                // options that is 44 / 2, so 22 px apart.
                                g.drawString(GameData.hotspotTexts[chapter - 23][focusSlot2][i], screenWidth / 4 * 3 - 10,
                                        22 + (screenHeight / 4 - 8) / (GameData.hotspotTexts[chapter - 23][focusSlot2].length - 2) * (i - 2), 0);
                            }
                            drawImageRegion(g, screenWidth / 2 + (screenWidth / 8 - 5 - 6),
                                    22 + (screenHeight / 4 - 8) / (GameData.hotspotTexts[chapter - 23][focusSlot2].length - 2) * hotspotOption + 3, uiSprites, 62, 24, 12, 7);
                            drawFramedPanel(g, 0, screenHeight - 63, screenWidth, 63, 0);
                            g.setColor(16777215);
                            drawPagedText(g, GameData.hotspotTexts[chapter - 23][focusSlot2][1], 22, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                        }
                    } else if (hotspotMode == 2 && !busy) {
                        drawSpeechFrame(g, 1);
                        g.setColor(16758016);
                        g.drawString(GameData.hotspotTexts[chapter - 23][focusSlot2][0], screenWidth / 2 - 7, screenHeight / 2 + 28, 16 | 1);
                        // Speaker ids below 4 use portraitImage. Others use row 1 of cardImage at
                        // column id % 5.
                        if (GameData.speakerPortraits[focusSlot2] < 4) {
                            drawImageRegion(g, 9, screenHeight - 63 - 42, portraitImage, GameData.speakerPortraits[focusSlot2] * 36, 0, 36, 42);
                        } else {
                            drawImageRegion(g, 9, screenHeight - 63 - 42, cardImage, GameData.speakerPortraits[focusSlot2] % 5 * 36, 42, 36, 42);
                        }
                        drawPagedText(g, GameData.dialogueLines[chapter - 23][focusSlot2][hotspotOption][cursor], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15,
                                screenHeight - 14);
                    }
                }
                drawDialog(g, mode);
                drawWipe(g);
                cursorBlink++;
                break;
            case 99: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                currentTime = System.currentTimeMillis();
                // The title block is (font height + 8) per line and is centred vertically.
                int i = (font.getHeight() + 8) * titles.length;
                for (int i1 = 0; i1 < titles.length; i1++) {
                    g.setColor(16777215);
                    g.drawString(titles[i1], screenWidth / 2, screenHeight / 2 - i / 2 + (font.getHeight() + 8) * i1, 16 | 1);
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
                drawSweepBar(g, 0, screenHeight / 2, 65280, 0);
                // Nothing advances until animFrame2 reaches 20. fadeDelay then climbs to 60 in 6
                // frames, and fadeAlpha climbs by 17 per frame.
                if (animFrame2 == 20) {
                    if (fadeDelay < 60) {
                        fadeDelay += 10;
                    } else if (fadeAlpha < 255) {
                        fadeAlpha += 17;
                    }
                }
                // 17 * 15 = 255, so fadeAlpha lands exactly on 255 after 15 steps. A step that
                // does not divide 255 would never meet this equality test.
                if (fadeAlpha == 255) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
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
                if (animFrame2 < 3) {
                    mapData[0][1] -= 10;
                    mapData[1][0] += 10;
                    mapData[2][1] += 10;
                    mapData[3][0] -= 10;
                    animFrame2++;
                } else {
                    // A scroll moves each sprite out for 4 frames and back by the same offsets for
                    // 4. After 8 frames positions are restored and fadeAlpha, used as the step
                    // counter, goes back to 0.
                    if (canScrollUp) {
                        if (fadeAlpha < 4) {
                            mapData[0][1] += dirOffsets[0][1];
                            mapData[0][0] += dirOffsets[0][0];
                            mapData[1][0] += dirOffsets[1][0];
                            mapData[1][1] += dirOffsets[1][1];
                            mapData[2][0] -= dirOffsets[2][0];
                            mapData[2][1] += dirOffsets[2][1];
                            mapData[3][0] += dirOffsets[3][0];
                            mapData[3][1] -= dirOffsets[3][1];
                        } else if (fadeAlpha < 8) {
                            mapData[0][1] -= dirOffsets[0][1];
                            mapData[0][0] -= dirOffsets[0][0];
                            mapData[1][0] -= dirOffsets[1][0];
                            mapData[1][1] -= dirOffsets[1][1];
                            mapData[2][0] += dirOffsets[2][0];
                            mapData[2][1] -= dirOffsets[2][1];
                            mapData[3][0] -= dirOffsets[3][0];
                            mapData[3][1] += dirOffsets[3][1];
                        }
                        if (fadeAlpha < 8) {
                            fadeAlpha++;
                        } else {
                            canScrollUp = false;
                            fadeAlpha = 0;
                        }
                    }
                    if (canScrollDown) {
                        if (fadeAlpha < 4) {
                            mapData[0][0] -= dirOffsets[0][0];
                            mapData[0][1] += dirOffsets[0][1];
                            mapData[1][0] += dirOffsets[1][0];
                            mapData[1][1] -= dirOffsets[1][1];
                            mapData[2][0] += dirOffsets[2][0];
                            mapData[2][1] += dirOffsets[2][1];
                            mapData[3][0] += dirOffsets[3][0];
                            mapData[3][1] += dirOffsets[3][1];
                        } else if (fadeAlpha < 8) {
                            mapData[0][0] += dirOffsets[0][0];
                            mapData[0][1] -= dirOffsets[0][1];
                            mapData[1][0] -= dirOffsets[1][0];
                            mapData[1][1] += dirOffsets[1][1];
                            mapData[2][0] -= dirOffsets[2][0];
                            mapData[2][1] -= dirOffsets[2][1];
                            mapData[3][0] -= dirOffsets[3][0];
                            mapData[3][1] -= dirOffsets[3][1];
                        }
                        if (fadeAlpha < 8) {
                            fadeAlpha++;
                        } else {
                            canScrollDown = false;
                            fadeAlpha = 0;
                        }
                    }
                }
                for (int i = 0; i < mapData.length; i++) {
                    drawImageRegion(g, mapData[i][0] - 9, mapData[i][1] - 12, playImage, 0, i * 24, 18, 24);
                }
                // While idle, the current label is shown in a full-size box.
                if (!canScrollUp && !canScrollDown) {
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight / 4 * 3 - 10 - font.getHeight() / 2 - 5, 60, font.getHeight() + 10, 0, 0);
                    drawImageRegion(g, screenWidth / 2 - 3, screenHeight / 4 * 3 - 10 + font.getHeight() / 2 + 2, uiSprites, 87, 24, 6, 8);
                    // Label 1 is greyed while savedProgress is below 2.
                    if (savedProgress < 2 && titleCursor == 1) {
                        g.setColor(9276293);
                    } else {
                        g.setColor(16711680);
                    }
                    g.drawString(buttonLabels[titleCursor], screenWidth / 2, screenHeight / 4 * 3 - 10 - font.getHeight() / 2, 16 | 1);
                } else {
                    // During a scroll the box height follows fadeAlpha / 8, so it grows over the 8
                    // steps.
                    drawBorderedBox(g, screenWidth / 2 - 30, screenHeight / 4 * 3 - 10 - font.getHeight() * fadeAlpha / 8 / 2 - 5, 60,
                            font.getHeight() * fadeAlpha / 8 + 10, 0, 0);
                }
                // Once the quit wipe finishes, the title images are released and the state changes
                // to nextState.
                if (quitRequested) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        setState(nextState);
                        titleCursor = 0;
                        playImage = null;
                        bannerImage = null;
                        enemyImage = null;
                        quitRequested = false;
                    }
                }
                break;
            case 103:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawMap(backGraphics, menuScreenArg);
                g.drawImage(backBuffer, 0, 0, 0);
                if (StageMap.itemChosen) {
                    drawBorderedBox(g, screenWidth / 2 - 60, screenHeight / 2 - 10, 120, 20, 0, 0);
                    String itemName = null;
                    switch (StageMap.selectedProps[0]) {
                        case 0:
                            itemName = GameData.weaponNames[GameData.equipStats[StageMap.selectedProps[1]][2]];
                            break;
                        case 1:
                            itemName = GameData.armorNames[GameData.accessoryStats[StageMap.selectedProps[1]][2]];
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
                    // lastStage / 2 % 3 is 0 on frames 0-1 and 6-7, and so on. The pickup message
                    // is hidden 2 frames out of every 6 and shown for the other 4.
                    if (StageMap.lastStage / 2 % 3 != 0) {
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
                    StageMap.lastStage++;
                    if (StageMap.lastStage == 21) {
                        StageMap.lastStage = 0;
                        StageMap.itemChosen = false;
                    }
                }
                // isBusy is raised only while battleTurnCounter is 0, so the wipe is armed once.
                // During the ten frames of drawBattle that follow, the counter is nonzero and the
                // wipe is not started again.
                if ((battleStarted || battleQueued) && battleTurnCounter == 0) {
                    isBusy = true;
                }
                drawDialog(g, mode);
                drawWipe(g);
                // A queued battle waits for the wipe to finish. It then calls drawBattle on eleven
                // frames (counter 0 through 10) and only then changes state. A negative
                // destination in column 4 of the spawn entry skips the battle and returns to the
                // world map in state 127.
                if (battleQueued && !isBusy) {
                    if (StageMap.spawnPoints[chapter][battleMode][4] >= 0) {
                        drawBattle(g, StageMap.spawnPoints[chapter][battleMode][4]);
                        if (battleTurnCounter == 10) {
                            // Every map node whose stage id equals the destination gets a 1. That
                            // makes it drawn and hoverable in state 127. counters, stageIds and
                            // nodePositions are parallel arrays, so they must keep the same
                            // length.
                            for (int i = 0; i < counters.length; i++) {
                                if (stageIds[i] == StageMap.spawnPoints[chapter][battleMode][4]) {
                                    counters[i] = 1;
                                }
                            }
                            // spriteIndex and the new chapter are both read from
                            // spawnPoints[chapter], so spriteIndex must be copied before chapter
                            // is overwritten on the next line. In the other order it would come
                            // from the destination's row.
                            StageMap.spriteIndex = StageMap.spawnPoints[chapter][battleMode][5];
                            chapter = StageMap.spawnPoints[chapter][battleMode][4];
                            battleTurnCounter = 0;
                            battleQueued = false;
                            // Destinations below 23 reuse this tile-map state. 23 and above go to
                            // the hotspot scene, whose tables are indexed by chapter - 23.
                            if (chapter < 23) {
                                setState((byte) 103);
                            } else {
                                setState((byte) 98);
                            }
                        } else {
                            battleTurnCounter++;
                        }
                    } else {
                        engine.clearStage();
                        setState((byte) 127);
                    }
                }
                // A started battle runs the same eleven-frame drawBattle sequence once the wipe is
                // done, but it always ends in state 98.
                if (battleStarted && !isBusy) {
                    drawBattle(g, chapter);
                    if (battleTurnCounter == 10) {
                        battleTurnCounter = 0;
                        battleStarted = false;
                        setState((byte) 98);
                        break;
                    }
                    battleTurnCounter++;
                }
                break;
            case 104:
                g.drawImage(backBuffer, 0, 0, 0);
                for (int i = 0; i < menuItems.length; i++) {
                    int lift;
                    // The selected tab is raised 2 px, with a black block under it as shadow.
                    if (i == tabCursor) {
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
                    if (i == tabCursor) {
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
                for (int i = 0; i < bottomLabels.length; i++) {
                    g.drawString(bottomLabels[i], screenWidth / 2 + 6 + i * 32, screenHeight / 2 - 6, 0);
                }
                // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which put the two labels in the
                // bottom corners.
                g.drawString(confirmLabels[0], 0, screenHeight, 36);
                g.drawString(confirmLabels[1], screenWidth, screenHeight, 40);
                // The cursor moves 32 px per button, matching the label spacing above.
                drawImageRegion(g, screenWidth / 2 - 10 + buttonCursor * 32, screenHeight / 2 - 3, uiSprites, 62, 24, 12, 7);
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
                drawOverlayScreen(g);
                drawDialog(g, mode);
                break;
            case 114:
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 27, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                drawSweepBar(g, 0, screenHeight - 20, 14949308, 0);
                if (animFrame2 == 20) {
                    // fadeDelay must reach w - 10, 166 on a 176 screen, which takes 17 steps of
                    // 10. Then fadeAlpha counts to exactly 10.
                    if (fadeDelay < screenWidth - 10) {
                        fadeDelay += 10;
                    } else if (fadeAlpha < 10) {
                        fadeAlpha++;
                    }
                }
                // fadeAlpha steps by 1, so it is certain to meet 10.
                if (fadeAlpha == 10) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        setState((byte) 115);
                    }
                }
                break;
            case 115:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 40, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                drawSweepBar(g, 20, 0, 15000538, 1);
                if (animFrame2 == 20) {
                    // h - 10 is 198 on a 208 screen, which takes 20 steps of 10 before fadeAlpha
                    // starts.
                    if (fadeDelay < screenHeight - 10) {
                        fadeDelay += 10;
                    } else if (fadeAlpha < 10) {
                        fadeAlpha++;
                    }
                }
                if (fadeAlpha == 10) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        setState((byte) 123);
                    }
                }
                break;
            case 121:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 5, 0);
                drawSweepBar(backGraphics, 0, 20, 16711680, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                if (animFrame2 == 20) {
                    // fadeDelay reaches 60 in 6 steps, then fadeAlpha counts to 10.
                    if (fadeDelay < 60) {
                        fadeDelay += 10;
                    } else if (fadeAlpha < 10) {
                        fadeAlpha++;
                    }
                }
                if (fadeAlpha == 10) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        setState((byte) 122);
                    }
                }
                break;
            case 122:
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                engine.drawTilesAt(backGraphics, 12, 0);
                g.drawImage(backBuffer, 0, 0, 0);
                drawSweepBar(g, screenWidth - 20, 0, 255, 1);
                if (animFrame2 == 20) {
                    // Same timing as state 115: 20 steps to pass 198, then 10 more.
                    if (fadeDelay < screenHeight - 10) {
                        fadeDelay += 10;
                    } else if (fadeAlpha < 10) {
                        fadeAlpha++;
                    }
                }
                if (fadeAlpha == 10) {
                    isBusy = true;
                    drawWipe(g);
                    if (!isBusy) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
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
                for (int i = 0; i < positions.length; i++) {
                    g.drawImage(bgImage2, positions[i][0], positions[i][1], 0);
                    g.drawImage(spriteImages[8], positions[i][0] + 14, positions[i][1] + 38, 0);
                }
                frameCounter++;
                drawSweepBar(g, 0, screenHeight / 3, 16501256, 0);
                if (animFrame2 == 20) {
                    // For fadeAlpha 0-11 the sprite glides toward the centre at w/2/10 and h/2/10
                    // per step. On 176 by 208 that is 8 and 10 px, so it reaches 88, 110 at step
                    // 11.
                    if (fadeAlpha < 12) {
                        drawImageRegion(g,
                                screenWidth / 2 / 10 * fadeAlpha + state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][1]
                                        - state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][3] / 2,
                                screenHeight / 2 / 10 * fadeAlpha + state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][2]
                                        - state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][4] / 2,
                                spriteImages[state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][0]],
                                state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][1],
                                state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][2],
                                state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][3],
                                state.frameRects[state.animSequences[5][0][frameCounter % state.animSequences[5][0].length][0]][4]);
                    } else if (fadeAlpha > 20) {
                        // From step 21 a white disc grows by 20 px per step, and a black disc
                        // inside it grows by 15. At step 21 they are 190 and 45 px wide.
                        g.setColor(16777215);
                        g.fillArc(screenWidth / 2 - (10 + (fadeAlpha - 12) * 20) / 2, screenHeight / 2 - (10 + (fadeAlpha - 12) * 20) / 2,
                                10 + (fadeAlpha - 12) * 20, 10 + (fadeAlpha - 12) * 20, 0, 360);
                        g.setColor(0);
                        g.fillArc(screenWidth / 2 - (30 + (fadeAlpha - 20) * 15) / 2, screenHeight / 2 - (30 + (fadeAlpha - 20) * 15) / 2,
                                30 + (fadeAlpha - 20) * 15, 30 + (fadeAlpha - 20) * 15, 0, 360);
                    } else {
                        // From step 12 to 20 the white disc grows by 10 px per step, from 10 to 90
                        // px.
                        g.setColor(16777215);
                        g.fillArc(screenWidth / 2 - (10 + (fadeAlpha - 12) * 10) / 2, screenHeight / 2 - (10 + (fadeAlpha - 12) * 10) / 2,
                                10 + (fadeAlpha - 12) * 10, 10 + (fadeAlpha - 12) * 10, 0, 360);
                    }
                    fadeAlpha++;
                }
                // After 40 steps the back buffer resources are released and the sequence moves on
                // to 124.
                if (fadeAlpha == 40) {
                    animFrame2 = 0;
                    fadeAlpha = 0;
                    fadeDelay = 0;
                    bgImage2 = null;
                    engine.clearStage();
                    setState((byte) 124);
                }
                break;
            case 124:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The message is drawn plain for the first 10 frames.
                if (animFrame2 < 10) {
                    g.setColor(16777215);
                    g.drawString(messageText, screenWidth / 2, screenHeight / 2, 32 | 1);
                } else {
                    if (fadeAlpha < 2) {
                        drawOutlinedText(g, messageText, screenWidth / 2, screenHeight / 2, 16381447, 16777215, 32 | 1);
                        // animFrame2 is set back to 7, and the ++ at the bottom makes it 8. That
                        // gives two plain frames before the next outlined one, so the text flashes
                        // twice before fadeAlpha passes 2.
                        animFrame2 = 7;
                    } else {
                        // Steps 2-19 move six sprites diagonally up and right, 10 px per step.
                        if (fadeAlpha < 20) {
                            int[][] trail = {{0, screenHeight}, {-18, screenHeight - 20}, {-24, screenHeight + 24}, {-26, screenHeight}, {-40, screenHeight - 12},
                                    {-38, screenHeight + 12}};
                            for (int i = 0; i < trail.length; i++) {
                                drawImageRegion(g, trail[i][0] + (fadeAlpha - 2) * 10, trail[i][1] - (fadeAlpha - 2) * 10, enemyImage, frameCounter % 4 * 21, 46, 21,
                                        23);
                            }
                        } else if (fadeAlpha >= 29) {
                            // From step 29 everything slides left 10 px per step.
                            g.drawImage(logoImage, 0, 0, 0);
                            int[][] groupA = {{screenWidth + 30, 50}, {screenWidth + 50, 75}, {screenWidth + 65, 60}};
                            int[][] groupB = {{screenWidth + 70, 40}, {screenWidth + 30, 85}, {screenWidth + 45, 90}, {screenWidth + 20, 70}};
                            for (int i = 0; i < groupA.length; i++) {
                                // The banner is revealed from the right from step 34, gaining 10
                                // px per step, and is drawn whole from step 50.
                                if (fadeAlpha > 33 && fadeAlpha < 50) {
                                    drawImageRegion(g, screenWidth - (fadeAlpha - 33) * 10, 32, bannerImage, bannerImage.getWidth() - (fadeAlpha - 33) * 10, 0,
                                            (fadeAlpha - 33) * 10, bannerImage.getHeight());
                                } else if (fadeAlpha >= 50) {
                                    g.drawImage(bannerImage, 0, 32, 0);
                                }
                                drawImageRegion(g, screenWidth - 8 - (fadeAlpha - 29) * 10, 55, enemyImage, frameCounter % 4 * 21, 23, 21, 23);
                                drawImageRegion(g,
                                        groupA[i][0] - (fadeAlpha - 29) * 10 + state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][1]
                                                - state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][3] / 2,
                                        groupA[i][1] + state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][2]
                                                - state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][4] / 2,
                                        spriteImages[state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][0]],
                                        state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][1],
                                        state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][2],
                                        state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][3],
                                        state.frameRects[state.animSequences[10][0][frameCounter % state.animSequences[10][0].length][0]][4]);
                            }
                            for (int i = 0; i < groupB.length; i++) {
                                drawImageRegion(g,
                                        groupB[i][0] - (fadeAlpha - 29) * 10 + state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][1]
                                                - state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][3] / 2,
                                        groupB[i][1] + state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][2]
                                                - state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][4] / 2,
                                        spriteImages[state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][0]],
                                        state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][1],
                                        state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][2],
                                        state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][3],
                                        state.frameRects[state.animSequences[10][1][frameCounter % state.animSequences[10][1].length][0]][4]);
                            }
                        } else {
                            // Steps 20-28 open two black bars from the middle by 13 px per step.
                            // At 28, 8 * 13 = 104 = h/2, so they are gone on a 208 screen.
                            g.drawImage(logoImage, 0, 0, 0);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight / 2 - (fadeAlpha - 20) * 13);
                            g.fillRect(0, screenHeight / 2 + (fadeAlpha - 20) * 13, screenWidth, screenHeight / 2 - (fadeAlpha - 20) * 13);
                        }
                        frameCounter++;
                    }
                    // At step 53 the title menu starts with all four sprites at the same point,
                    // which state 102 then spreads apart.
                    if (fadeAlpha == 53) {
                        animFrame2 = 0;
                        fadeAlpha = 0;
                        fadeDelay = 0;
                        enemyImage = null;
                        // All four rows must hold the same start point, because the first 3 frames
                        // of state 102 offset them from it.
                        mapData = new int[][]{{screenWidth / 2, screenHeight / 4 * 3}, {screenWidth / 2, screenHeight / 4 * 3}, {screenWidth / 2, screenHeight / 4 * 3},
                                {screenWidth / 2, screenHeight / 4 * 3}};
                        setState((byte) 102);
                    } else {
                        fadeAlpha++;
                    }
                }
                animFrame2++;
                break;
            case 125:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (introPhase == -1) {
                    engine.drawMap(backGraphics, 1);
                    g.drawImage(backBuffer, 0, 0, 0);
                    int i = 0;
                    int i1 = 2;
                    // The player moves down 8 px for frames 0-5, right for 6-12 and down for
                    // 13-14. Every position is recorded in effectPos so the follower can replay
                    // the path.
                    if (introFrame >= 0) {
                        if (introFrame < 15) {
                            if (introFrame < 6) {
                                StageMap.offsetY += 8;
                            } else if (introFrame < 13) {
                                StageMap.offsetX += 8;
                                // Sheet row 1 is used while moving right; row 2 otherwise.
                                i1 = 1;
                            } else {
                                StageMap.offsetY += 8;
                            }
                            effectPos[introFrame][0] = StageMap.baseX + StageMap.offsetX;
                            effectPos[introFrame][1] = StageMap.baseY + StageMap.offsetY;
                        } else if (introFrame < 20) {
                            // Frames 15-19 add points below the player's last spot, 8 px further
                            // down each time, without moving the player. effectPos needs at least
                            // 20 rows.
                            effectPos[introFrame][0] = StageMap.baseX + StageMap.offsetX;
                            effectPos[introFrame][1] = StageMap.baseY + StageMap.offsetY + (introFrame - 14) * 8;
                        }
                        int i2 = StageMap.baseX + StageMap.offsetX;
                        int i3 = StageMap.baseY + StageMap.offsetY;
                        Image sprite = StageMap.playerSprite;
                        drawImageRegion(g, i2, i3, sprite, StageMap.animOrder[introFrame / 2 % 4] * 18, 24 * i1, 18, 24);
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
                            int i5 = effectPos[introFrame - 6][0];
                            int i6 = effectPos[introFrame - 6][1];
                            drawImageRegion(g, i5, i6, bossImage, StageMap.animOrder[introFrame / 2 % 4] * 16, 27 * i4, 16, 27);
                        } else if (introFrame >= 25) {
                            int i4 = effectPos[19][0];
                            int i5 = effectPos[19][1];
                            drawImageRegion(g, i4, i5, bossImage, StageMap.animOrder[introFrame / 2 % 4] * 16, 27 * i, 16, 27);
                            // Each dialogue line lasts 20 frames: frames 25-44 show line 0 and
                            // 45-64 line 1. Even lines put the portrait on the left and odd lines
                            // on the right.
                            int line = (introFrame - 25) / 20;
                            if (line < GameData.introLines.length) {
                                int portraitX = 9;
                                int nameOffset = -7;
                                if (line % 2 == 1) {
                                    portraitX = screenWidth - 45;
                                    nameOffset = 7;
                                }
                                drawSpeechFrame(g, line % 2 + 1);
                                drawPagedText(g, GameData.introLines[line], 14, screenHeight - 54, 0, 16777215, 12, 3, screenWidth - 15, screenHeight - 14);
                                g.setColor(16777215);
                                g.drawString(GameData.speakerNames[line % 2], screenWidth / 2 + nameOffset, screenHeight / 2 + 28, 16 | 1);
                                drawImageRegion(g, portraitX, screenHeight - 63 - 42, cardImage, 144, 0 + line % 2 * 42, 36, 42);
                            } else {
                                // After the last line the follower walks down 4 px per frame. Once
                                // it is past the bottom edge the option menu opens, with
                                // introFrame reused as its cursor.
                                effectPos[19][1] += 4;
                                if (effectPos[19][1] > screenHeight) {
                                    introPhase = 0;
                                    introFrame = 0;
                                }
                            }
                        }
                    }
                    // The frame counter holds still while a wipe is running.
                    if (!isBusy && introPhase == -1) {
                        introFrame++;
                    }
                } else {
                    engine.drawMap(backGraphics, 0);
                    g.drawImage(backBuffer, 0, 0, 0);
                    if (introPhase == 0) {
                        drawHighlightBox(g, 0, 0, screenWidth, font.getHeight() * 2 + 18, 1973789);
                        g.setColor(16777215);
                        g.drawString(GameData.introOptions[0], screenWidth / 2, 8, 16 | 1);
                        g.drawString(GameData.introOptions[1], screenWidth / 3, font.getHeight() + 10, 0);
                        g.drawString(GameData.introOptions[2], screenWidth / 3 * 2, font.getHeight() + 10, 0);
                        // introFrame now indexes the two options. The cursor sits 8 px left of w/3
                        // * (option + 1).
                        drawImageRegion(g, screenWidth / 3 * (introFrame + 1) - 8, font.getHeight() + 13, uiSprites, 124, 14, 4, 7);
                    } else if (introPhase == 1) {
                        drawHighlightBox(g, 0, 0, screenWidth, (font.getHeight() + 2) * 6 + 16, 1973789);
                        drawPagedText(g, GameData.introHelpText, 14, 8, 0, 16777215, 12, 6, screenWidth - 15, (font.getHeight() + 2) * 6 + 2);
                    }
                }
                drawWipe(g);
                break;
            case 126:
                playMusic(loadCount);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backBuffer, 0, 0, 0);
                drawBattleScene(g);
                // The wipe overlay is only drawn while battleState is below 5.
                if (battleState < 5) {
                    drawWipe(g);
                }
                break;
            case 127: {
                g.drawImage(logoImage, 0, 0, 0);
                int selected = -1;
                // Only nodes flagged 1 are drawn and tested. Hovering a node writes chapter
                // straight away, so chapter follows the cursor before anything is chosen.
                for (int i1 = 0; i1 < counters.length; i1++) {
                    if (counters[i1] == 1) {
                        drawImageRegion(g, nodePositions[i1][0], nodePositions[i1][1], uiSprites, 99, 22, 7, 7);
                        // The hit box is 15 px square around the 7 px icon, from node - 4 to node
                        // + 11 with strict bounds.
                        if (scrollX > nodePositions[i1][0] - 4 && scrollX < nodePositions[i1][0] + 11 && scrollY > nodePositions[i1][1] - 4 && scrollY < nodePositions[i1][1] + 11) {
                            chapter = stageIds[i1];
                            selected = i1;
                            hoverFlag = true;
                        } else if (i1 == counters.length - 1 && selected == -1) {
                            hoverFlag = false;
                        }
                    } else if (i1 == counters.length - 1 && selected == -1) {
                        hoverFlag = false;
                    }
                }
                if (hoverFlag) {
                    drawImageRegion(g, nodePositions[selected][0], nodePositions[selected][1] - 14, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1],
                            cursorFrames[cursorBlink % 2][2], cursorFrames[cursorBlink % 2][3]);
                    // The name box is sized at 12 px per character plus 10.
                    drawBorderedBox(g, 10, 10, stageNames[chapter].length() * 12 + 10, font.getHeight() + 10, 0, 0);
                    g.setColor(502775);
                    g.drawString(stageNames[chapter], 15, 15, 0);
                } else {
                    drawImageRegion(g, scrollX, scrollY - 10, uiSprites, cursorFrames[cursorBlink % 2][0], cursorFrames[cursorBlink % 2][1], cursorFrames[cursorBlink % 2][2],
                            cursorFrames[cursorBlink % 2][3]);
                }
                cursorBlink++;
                drawDialog(g, mode);
                if (quitRequested && !busy) {
                    // As in state 103, the wipe is armed only while the counter is 0. Eleven
                    // frames of drawBattle then run before the change to nextState.
                    if (battleTurnCounter == 0) {
                        isBusy = true;
                    }
                    drawWipe(g);
                    if (!isBusy) {
                        drawBattle(g, chapter);
                        // The map logo is released and the battle flags are cleared before
                        // leaving, so a new battle starts from battleMode 0.
                        if (battleTurnCounter == 10) {
                            battleQueued = false;
                            battleMode = 0;
                            battleTurnCounter = 0;
                            logoImage = null;
                            setState(nextState);
                            quitRequested = false;
                            break;
                        }
                        battleTurnCounter++;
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
}
