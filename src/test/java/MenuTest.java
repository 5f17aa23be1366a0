/*
 * Tests the field menu by playing the game one frame at a time through GameDriver. Each test
 * builds a new GameDriver and reaches the main menu. It then enters a dungeon (place 0) or a town
 * (place 23) by calling setState directly, and opens the field menu with the right soft key. The
 * helpers status, help and system each start from menu and add their own key presses, so every
 * test opens from the same state. Results are read from static GameScreen and GameState fields and
 * from fields of the screen. Those statics carry over between GameDriver instances, so tests clear
 * what they rely on, and the quest test sets its rows back to zeros when it ends.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** Jobs of the field menu: tabs, party, status, skills, equipment, jobs, items, map, bestiary, system. */
public class MenuTest {
    /**
     * BACK is the right soft key, which closes each screen in these tests.
     */
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT;

    /** Main menu, then a dungeon (place 0) or a town (23), then the field menu on the given tab. */
    private GameDriver menu(int chapter, int tab) {
        // Each GameDriver builds a new GameMIDlet, but startHost sets up the emulator host only
        // once per JVM.
        GameDriver d = new GameDriver();
        d.toMainMenu();
        GameScreen.inventory.removeAllElements(); // statics outlive the previous test's game
        GameScreen.seenCreatures.removeAllElements();
        d.screen.setState((byte) 127); // the world map's images; its paint is not needed here
        GameScreen.placeIndex = chapter;
        // Places below 23 enter with state 103 and the others with 98, so chapter 0 waits for 103
        // and chapter 23 waits for 98. waitFor also waits until the wipe has ended.
        d.screen.setState((byte) (chapter < 23 ? 103 : 98));
        assertTrue(d.waitFor(chapter < 23 ? 103 : 98, 200));
        // On the map, the right soft key opens the field menu, state 104.
        d.press(BACK);
        assertEquals(104, GameScreen.gameState);
        // Each RIGHT moves one tab, and after tab 3 the cursor wraps to 0, so this loop only ends
        // for a tab from 0 to 3.
        while (GameScreen.optionCursor != tab) { // static: a test may have left it elsewhere
            d.press(RIGHT);
        }
        return d;
    }

    @Test
    public void tabsOpenTheirScreensAndBackReturnsToMap() {
        GameDriver d = menu(0, 0);
        // These are the states that tabs 0 to 3 open, in order.
        int[] screens = {96, 95, 94, 93};
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(tab, GameScreen.optionCursor);
            d.press(FIRE);
            assertEquals(screens[tab], GameScreen.gameState);
            d.press(BACK);
            assertEquals(104, GameScreen.gameState);
            // The fourth RIGHT wraps the cursor from 3 back to 0, which the check after the loop
            // confirms.
            d.press(RIGHT);
        }
        assertEquals(0, GameScreen.optionCursor);
        // LEFT wraps the other way, from 0 to 3.
        d.press(LEFT);
        assertEquals(3, GameScreen.optionCursor);
        // BACK from the field menu goes back to the place's own state, which is 103 for the
        // dungeon of chapter 0.
        d.press(BACK);
        assertEquals(103, GameScreen.gameState);
    }

    @Test
    public void partySwapsTheReserveAndOpensStatus() {
        GameDriver d = menu(0, 0);
        // This is set after menu() has run, so the party has a reserve in slot 3.
        GameState.memberCount = 4;
        d.press(FIRE);
        d.press(FIRE);
        // The presses open the party tab, pick party slot 0, and then pick 位置.
        d.press(FIRE); // 位置
        // DOWN moves to party slot 1. The next FIRE swaps that slot with slot 3, as the two
        // asserts check.
        d.press(DOWN);
        // Both values are read before the swap so that the exchange can be checked afterwards.
        int reserve = GameState.partyOrder[3], second = GameState.partyOrder[1];
        d.press(FIRE);
        assertEquals(reserve, GameState.partyOrder[1]);
        assertEquals(second, GameState.partyOrder[3]);
        d.press(BACK);
        // After BACK, one DOWN moves the option list from 位置 to 人物.
        d.press(DOWN);
        d.press(FIRE); // 人物
        assertEquals(92, GameScreen.gameState);
    }

    @Test
    public void swapIsRefusedWithThreeMembers() {
        GameDriver d = menu(0, 0);
        GameState.memberCount = 3;
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE); // 位置, grey
        // partyPhase stays at 1, so the grey 位置 never opens the slot choice.
        assertEquals(1, d.screen.partyPhase);
    }

    /** Field menu, 队伍, the first member, 人物: the status screen of party slot 0. */
    private GameDriver status(int chapter) {
        GameDriver d = menu(chapter, 0);
        // The presses open the party tab, pick slot 0, move to 人物 and open it.
        d.press(FIRE);
        d.press(FIRE);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(92, GameScreen.gameState);
        return d;
    }

    /** Status menu entry 0 技能, 1 装备, 2 职业, 3 说明. */
    private void statusEntry(GameDriver d, int entry) {
        while (GameScreen.statusMenuCursor != entry) { // the cursor keeps its place between visits
            d.press(DOWN);
        }
        d.press(FIRE);
    }

    @Test
    public void statusWalksTheStatExplanations() {
        GameDriver d = status(0);
        statusEntry(d, 3);
        // The 说明 entry switches the status screen to detailMode 2.
        assertEquals(2, d.screen.detailMode);
        d.press(UP);
        assertEquals(4, GameScreen.statDescriptionCursor);
        // The first BACK only leaves detail mode. The second leaves the status screen for the
        // party screen, state 96.
        d.press(BACK);
        assertEquals(0, d.screen.detailMode);
        d.press(BACK);
        assertEquals(96, GameScreen.gameState);
    }

    @Test
    public void skillListScrolls() {
        GameDriver d = status(0);
        GameState.assignStoryJob(7); // member 1 (party slot 0) becomes job 7, eight skills
        statusEntry(d, 0);
        assertEquals(91, GameScreen.gameState);
        // Twenty presses are more than the list has rows, so the scroll stops at its end.
        for (int i = 0; i < 20; i++) {
            d.press(DOWN);
        }
        // The top row stops two short of the skill count, so with 8 skills the row ends at 6.
        assertEquals(GameState.skillCounts[1] - 2, GameScreen.skillListRow);
        d.press(BACK);
        assertEquals(92, GameScreen.gameState);
    }

    @Test
    public void jobChangeWhenLevelReached() {
        GameDriver d = status(0);
        GameState.unlock(1); // needs level 3
        // The two raises reach the level that job 1 needs. jobChangeRefusedBelowLevel skips them
        // and is refused.
        GameState.raiseLevel();
        GameState.raiseLevel();
        statusEntry(d, 2);
        assertEquals(90, GameScreen.gameState);
        // RIGHT moves the job list from job 0 to job 1. The first FIRE opens its details and the
        // second fires 转职.
        d.press(RIGHT);
        d.press(FIRE);
        d.press(FIRE); // 转职
        // stats[1][7] holds the job of member 1, who sits in party slot 0.
        assertEquals(1, GameState.stats[1][7]);
        // A successful change closes the details. A refused one leaves detailsOpen at 1, as the
        // next test checks.
        assertEquals(0, d.screen.detailsOpen);
    }

    @Test
    public void jobChangeRefusedBelowLevel() {
        GameDriver d = status(0);
        GameState.unlock(1);
        statusEntry(d, 2);
        d.press(RIGHT);
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(0, GameState.stats[1][7]);
        assertEquals(1, d.screen.detailsOpen);
    }

    /** Count of item (kind, id) in the inventory. */
    private static int held(int kind, int id) {
        // Returns the stack count of the first matching stack, or 0 when there is none, so
        // duplicate stacks are not added together.
        Vector inv = GameScreen.inventory;
        for (int i = 0; i < inv.size(); i++) {
            Tracker t = (Tracker) inv.elementAt(i);
            if (t.getItemKind() == kind && t.getItemId() == id) {
                return t.getStackCount();
            }
        }
        return 0;
    }

    @Test
    public void equipFromStatusSlotGrid() {
        GameDriver d = status(0);
        // Kind 0 items go into equipment slot 0, the weapon slot read back through equipped[1][0].
        GameScreen.addItem(0, 5);
        int atBefore = GameState.maxStats[1][3];
        statusEntry(d, 1);
        d.press(FIRE); // weapon slot
        assertEquals(95, GameScreen.gameState);
        d.press(FIRE);
        d.press(FIRE); // 装备
        assertEquals(92, GameScreen.gameState);
        assertEquals(5, GameState.equipped[1][0]);
        // The new weapon leaves the inventory, and the weapon it replaces (id 0) comes back as one
        // item.
        assertEquals(0, held(0, 5));
        assertEquals(1, held(0, 0));
        // Stat 3 changes by the difference in column 5: weapon 0's value is taken off and weapon
        // 5's value is added on top of the old maximum.
        assertEquals(atBefore - GameData.weaponStats[0][5] + GameData.weaponStats[5][5], GameState.maxStats[1][3]);
        d.press(FIRE); // the slot again, then back out of the list
        d.press(BACK);
        assertEquals(92, GameScreen.gameState);
    }

    @Test
    public void equipFromItemListOnAMember() {
        // Tab 1 opens the item list, state 95, where equipping asks for a member on the party
        // screen (96).
        GameDriver d = menu(0, 1);
        GameScreen.addItem(0, 5);
        d.press(FIRE);
        assertEquals(95, GameScreen.gameState);
        d.press(FIRE);
        d.press(FIRE); // 装备
        assertEquals(96, GameScreen.gameState);
        d.press(FIRE); // party slot 0
        assertEquals(95, GameScreen.gameState);
        assertEquals(5, GameState.equipped[1][0]);
        assertEquals(1, held(0, 0));
    }

    @Test
    public void spearRefusedForOtherMembers() {
        GameDriver d = menu(0, 1);
        GameScreen.addItem(0, 28);
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE);
        // The fourth FIRE tries party slot 0. The refusal keeps the party screen open, clears
        // equipAllowed and leaves the spear in the inventory.
        d.press(FIRE); // member 1 may not hold a spear
        assertEquals(96, GameScreen.gameState);
        assertFalse(d.screen.equipAllowed);
        assertEquals(0, GameState.equipped[1][0]);
        assertEquals(1, held(0, 28));
    }

    @Test
    public void inventoryDetailsAndDiscard() {
        GameDriver d = menu(0, 1);
        // Two copies of the same item, so the discard can leave one behind.
        GameScreen.addItem(0, 5);
        GameScreen.addItem(0, 5);
        d.press(FIRE);
        d.press(FIRE);
        d.press(DOWN);
        d.press(DOWN);
        // Two DOWNs from 装备 reach 详细, which sets listPhase to 2. After BACK, one UP reaches 丢弃.
        d.press(FIRE); // 详细
        assertEquals(2, d.screen.listPhase);
        d.press(BACK);
        d.press(UP);
        d.press(FIRE); // 丢弃
        assertEquals(1, held(0, 5));
        // Each RIGHT moves itemCategory up by one, from 0 to 3.
        for (int i = 0; i < 3; i++) {
            d.press(RIGHT);
            assertEquals(i + 1, GameScreen.itemCategory);
        }
        // A single BACK from the item list goes straight back to the field menu.
        d.press(BACK);
        assertEquals(104, GameScreen.gameState);
    }

    @Test
    public void consumableNotUsedOutsideBattle() {
        GameDriver d = menu(0, 1);
        GameScreen.addItem(4, 23);
        d.press(FIRE);
        // LEFT switches the list to the 道具 category, where kind 4 items are listed.
        d.press(LEFT); // 道具
        d.press(FIRE);
        // 装备 is grey for this item, so the list stays open and the item is not used up.
        d.press(FIRE); // 装备, grey
        assertEquals(95, GameScreen.gameState);
        assertEquals(1, held(4, 23));
    }

    /** Field menu tab 帮助 (94), then entry 0 地图, 1 任务 or 2 图鉴. */
    private GameDriver help(int chapter, int entry) {
        GameDriver d = menu(chapter, 2);
        d.press(FIRE);
        assertEquals(94, GameScreen.gameState);
        // The entry must be one the DOWN presses can reach, or this loop never ends.
        while (GameScreen.helpMenuCursor != entry) {
            d.press(DOWN);
        }
        d.press(FIRE);
        return d;
    }

    @Test
    public void minimapShowsInDungeon() {
        GameDriver d = help(0, 0);
        // Opening 地图 sets minimapShown to 1. BACK hides the map first, and a second BACK returns
        // to the field menu.
        assertEquals(1, d.screen.minimapShown);
        d.press(BACK);
        assertEquals(0, d.screen.minimapShown);
        d.press(BACK);
        assertEquals(104, GameScreen.gameState);
    }

    @Test
    public void minimapRefusedInTown() {
        GameDriver d = help(23, 0);
        // In a town the map stays hidden and the help list (94) stays open.
        assertEquals(0, d.screen.minimapShown);
        assertEquals(94, GameScreen.gameState);
    }

    @Test
    public void bestiaryShowsCreaturesMet() {
        GameDriver d = help(0, 2);
        // These creatures are recorded after the bestiary (89) has opened, and its list shows them
        // at the next paint.
        GameScreen.recordCreatureSeen(3);
        GameScreen.recordCreatureSeen(7);
        assertEquals(89, GameScreen.gameState);
        // DOWN moves to the second creature recorded, id 7. FIRE opens its image and sets
        // monsterIndex.
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(1, d.screen.imagePhase);
        assertEquals(7, GameScreen.monsterIndex);
        assertNotNull(d.screen.bestiaryCreatureImage);
        d.press(BACK);
        d.press(BACK);
        assertEquals(94, GameScreen.gameState);
    }

    @Test
    public void bestiaryListScrollsWithTheCursor() {
        GameDriver d = help(0, 2);
        // Thirteen creatures, ids 0 to 12, so twelve DOWN presses reach the last one.
        for (int id = 0; id < 13; id++) {
            GameScreen.recordCreatureSeen(id);
        }
        for (int i = 0; i < 12; i++) {
            d.press(DOWN);
        }
        final Vector drawn = new Vector();
        // This Graphics subclass overrides only drawString, to collect the text of one paint.
        d.screen.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.addElement(text);
            }
        });
        // Labels are the 1-based position padded to three digits. With the cursor on the
        // thirteenth entry, "013." is drawn and "001." has scrolled out of view.
        assertTrue(drawn.contains("013."));
        assertFalse(drawn.contains("001."));
    }

    @Test
    public void bestiaryEmptyBeforeAnyBattle() {
        GameDriver d = help(0, 2);
        // menu() cleared seenCreatures, so the list is empty and FIRE opens no image.
        d.press(FIRE);
        assertEquals(0, d.screen.imagePhase);
    }

    /** Field menu tab 系统 (93), then the given entry. */
    private GameDriver system(int chapter, int entry) {
        GameDriver d = menu(chapter, 3);
        d.press(FIRE);
        assertEquals(93, GameScreen.gameState);
        while (GameScreen.pauseCursor != entry) {
            d.press(DOWN);
        }
        d.press(FIRE);
        return d;
    }

    @Test
    public void helpTextScrollsAndReturns() {
        GameDriver d = system(0, 2);
        // System entry 2 opens the text screen, state 82. Each DOWN adds one to textScroll and
        // each UP takes one off.
        assertEquals(82, GameScreen.gameState);
        d.press(DOWN);
        d.press(DOWN);
        assertEquals(2, d.screen.textScroll);
        d.press(UP);
        assertEquals(1, d.screen.textScroll);
        d.press(BACK);
        assertEquals(93, GameScreen.gameState);
        // Leaving the text screen sets the scroll back to 0 for its next visit.
        assertEquals(0, d.screen.textScroll);
    }

    @Test
    public void quitReturnsToTitleAndANewGameStarts() {
        // System entry 3 quits to the title. toMainMenu then waits for the main menu again.
        GameDriver d = system(0, 3);
        d.toMainMenu();
        // The main menu's sprite 30 is loaded again after quitting.
        assertNotNull(GameScreen.spriteImages[30]);
        // Entry 0 starts a new game, which must reach state 125.
        d.menuEntry(0);
        d.press(FIRE);
        assertTrue(d.waitFor(125, 300));
        assertEquals("the prologue's battles return to it, not to a dungeon", 0, GameScreen.worldMapReached);
        assertEquals("the prologue has its two members again", 2, GameState.memberCount);
    }

    @Test
    public void leaveVillageGoesToWorldMap() {
        // In a town, system entry 3 leaves the village.
        GameDriver d = system(23, 3);
        // This calls frame() directly instead of waitFor, so lastTick is never zeroed and the
        // dialog and wipe run at their own pace, up to 3000 frames.
        for (int i = 0; i < 3000 && GameScreen.gameState != 127; i++) {
            d.frame(); // the story dialog of the first leave, then the wipe
        }
        assertEquals(127, GameScreen.gameState);
    }

    @Test
    public void questListReadOnlyWalksAcceptedQuests() {
        int[][] quests = GameScreen.townQuests;
        // A first column of 1 marks a row as accepted. Row 1 stays empty, so one DOWN moves the
        // cursor from 0 straight to 2.
        quests[0] = new int[] {1, 0, 1, 10, 100, 0};
        quests[2] = new int[] {1, 1, 2, 20, 200, 1};
        GameDriver d = help(0, 1);
        assertEquals(97, GameScreen.gameState);
        assertEquals(0, GameScreen.questCursor);
        d.press(DOWN);
        assertEquals(2, GameScreen.questCursor);
        d.press(FIRE); // read-only: nothing is accepted
        assertEquals(97, GameScreen.gameState);
        d.press(BACK);
        assertEquals(94, GameScreen.gameState);
        // Rows of zeros mark nothing as accepted, so later tests see an empty list.
        quests[0] = new int[6];
        quests[2] = new int[6];
    }
}
