/*
 * Tests the towns by playing them one frame at a time. town() enters a town the way the world map
 * does, after clearing the story flags, the accepted quests and the inventory. settle() paints
 * until the wipe and any story dialog have finished. goTo walks the town cursor onto a building's
 * area, and choose opens that building and fires one of its options. From there, tests press keys
 * inside shops, the forge, the guild and the ranking, and check gold, held items, stats and event
 * flags. Gold starts at 300 with each new GameDriver, and the price and reward asserts depend on
 * that.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs of the towns: buildings, tavern and home, forge, shops, guild, ranking and the story events. */
public class TownTest {
    /**
     * From the main menu into a town the way the world map's travel enters it: setState(127) (its
     * images), then the town's placeIndex and setState(98).
     */
    private GameDriver town(int chapter) {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        // Both flag columns are cleared, so events that fired in an earlier test can fire again.
        for (int i = 0; i < GameScreen.storyEventFlags.length; i++) {
            GameScreen.storyEventFlags[i][0] = GameScreen.storyEventFlags[i][1] = 0;
        }
        for (int i = 0; i < GameScreen.townQuests.length; i++) {
            // Only the first column, the accepted mark, is cleared. The rest of each quest row is
            // left as it was.
            GameScreen.townQuests[i][0] = 0;
        }
        GameScreen.inventory.removeAllElements();
        GameScreen.placeIndex = chapter;
        d.screen.setState((byte) 127);
        d.screen.setState((byte) 98);
        settle(d);
        return d;
    }

    /** Paints until the wipe and any story dialog are over. */
    private void settle(GameDriver d) {
        // Runs at most 5000 frames. The extra frame after the loop lets the screen react once the
        // dialog has ended.
        for (int i = 0; i < 5000 && (GameScreen.wipeActive || GameScreen.storyEventActive); i++) {
            d.frame();
        }
        d.frame();
        assertFalse("dialog still running", GameScreen.storyEventActive);
    }

    /** Walks the town cursor onto a building with the arrow keys. */
    private void goTo(GameDriver d, int building) {
        // Rows are indexed from place 23, so this only works in a town. The loop targets the
        // centre of the area, give or take 2 pixels. For example, an area at x 40 that is 20 wide
        // needs pointerX between 48 and 52.
        int[] r = GameData.buildingAreas[GameScreen.placeIndex - 23][building];
        while (d.screen.pointerX < r[0] + r[2] / 2 - 2) d.press(GameDriver.RIGHT);
        while (d.screen.pointerX > r[0] + r[2] / 2 + 2) d.press(GameDriver.LEFT);
        while (d.screen.pointerY < r[1] + r[3] / 2 - 2) d.press(GameDriver.DOWN);
        while (d.screen.pointerY > r[1] + r[3] / 2 + 2) d.press(GameDriver.UP);
        // One frame without keys updates townBuildingIndex for the cursor's new position.
        d.frame();
        assertEquals(building, d.screen.townBuildingIndex);
    }

    /** Opens a building and fires one of its options; the reply (buildingVisitStep 2) is then shown. */
    private void choose(GameDriver d, int building, int option) {
        goTo(d, building);
        d.press(GameDriver.FIRE);
        settle(d);
        // option DOWN presses move from the first option to the wanted one.
        for (int i = 0; i < option; i++) d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        settle(d);
    }

    @Test
    public void townCursorShowsBuildingOptionsRepliesAndFieldMenu() {
        GameDriver d = town(23);
        goTo(d, 3);
        // hoverFlag is set while the cursor is over a building.
        assertTrue(d.screen.hoverFlag);
        d.press(GameDriver.FIRE);
        assertEquals(1, d.screen.buildingVisitStep);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        // Two DOWNs move the option cursor from 0 to 2, and FIRE shows that option's reply (step
        // 2).
        assertEquals(2, GameScreen.buildingOptionCursor);
        d.press(GameDriver.FIRE);
        assertEquals(2, d.screen.buildingVisitStep);
        d.press(GameDriver.DOWN);
        assertEquals("the long reply scrolls", 1, d.screen.textScroll);
        // The first two SOFT_RIGHTs step back through the reply and the options to step 0. The
        // third opens the field menu.
        d.press(GameDriver.SOFT_RIGHT);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, d.screen.buildingVisitStep);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(104, GameScreen.gameState);
    }

    @Test
    public void tavernTreatCostsFiftyOpensEventAndRestRestoresParty() {
        GameDriver d = town(24);
        // Node 5 is cleared so that the event can be seen unlocking it. The HP-like stat 1 of
        // member 0 is set to 1 so that the rest can be seen restoring it.
        GameScreen.nodeUnlocked[5] = 0;
        GameState.stats[0][1] = 1;
        choose(d, 0, 0);
        // The treat takes 50 of the 300 gold and starts event 44.
        assertEquals(250, GameState.gold);
        assertEquals(44, GameScreen.storyEvent);
        assertEquals("world node 大矿洞1F", 1, GameScreen.nodeUnlocked[5]);
        // FIRE closes the reply, DOWN moves to the rest option, and FIRE picks it. Gold stays at
        // 250 after the rest, so resting costs nothing.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(250, GameState.gold);
        d.press(GameDriver.FIRE);
        assertEquals(GameState.maxStats[0][1], GameState.stats[0][1]);
    }

    @Test
    public void homeRestRestoresParty() {
        GameDriver d = town(23);
        GameState.stats[0][1] = 1;
        choose(d, 5, 0);
        d.press(GameDriver.FIRE);
        settle(d);
        assertEquals(GameState.maxStats[0][1], GameState.stats[0][1]);
    }

    @Test
    public void tavernTreatRefusedWithoutFiftyCoins() {
        GameDriver d = town(23);
        // 40 is less than the 50 the treat costs, so resultFlag marks the refusal and event 44 is
        // never armed.
        GameState.gold = 40;
        choose(d, 0, 0);
        assertEquals(40, GameState.gold);
        assertEquals(1, d.screen.resultFlag);
        assertEquals(0, GameScreen.storyEventFlags[44][1]);
    }

    /** How many of an item the inventory holds. */
    private int held(int kind, int id) {
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            Tracker t = (Tracker) GameScreen.inventory.elementAt(i);
            if (t.getItemKind() == kind && t.getItemId() == id) return t.getStackCount();
        }
        return 0;
    }

    private void give(int kind, int id, int count) {
        // Calls addItem count times, so the stack grows by one each time.
        for (int i = 0; i < count; i++) GameScreen.addItem(kind, id);
    }

    /** Forge option 合成 or 锻造: opens state 84. */
    private GameDriver forge(int option) {
        GameDriver d = town(23);
        choose(d, 4, option);
        d.press(GameDriver.FIRE);
        assertEquals(84, GameScreen.gameState);
        return d;
    }

    @Test
    public void forgeSynthesizesFromIngredientsAndUsesThemUp() {
        GameDriver d = town(23);
        // Recipe 4 uses 10 of (4,20), 10 of (4,11) and 1 of (4,17). These amounts leave 0, 2 and 0
        // after the forge makes one (3,4).
        give(4, 20, 10);
        give(4, 11, 12);
        give(4, 17, 1);
        choose(d, 4, 0);
        d.press(GameDriver.FIRE);
        assertEquals(84, GameScreen.gameState);
        // Four DOWNs reach recipe 4. The first FIRE checks it and the second forges it.
        for (int i = 0; i < 4; i++) d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue(d.screen.canSelect);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(3, 4));
        assertEquals(0, held(4, 20));
        assertEquals(2, held(4, 11));
        assertEquals(0, held(4, 17));
    }

    @Test
    public void forgeRefusesSynthesisWhenMaterialsShort() {
        GameDriver d = forge(0);
        // Only 3 of the 10 needed are given. The forge is left and opened again, and the recipe is
        // then refused with messages[57].
        give(4, 20, 3);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(98, GameScreen.gameState);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        for (int i = 0; i < 4; i++) d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertFalse(d.screen.canSelect);
        assertEquals(d.screen.messages[57], "没有足够的材料合成");
        d.press(GameDriver.FIRE);
        assertEquals(0, held(3, 4));
        assertEquals(3, held(4, 20));
    }

    @Test
    public void forgeInlaysGemIntoWeaponOnceOnly() {
        GameDriver d = town(23);
        // There are two gems, so the second inlay attempt still has a gem to offer.
        give(3, 2, 2);
        give(0, 5, 1);
        choose(d, 4, 1);
        d.press(GameDriver.FIRE);
        assertEquals(84, GameScreen.gameState);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertTrue(d.screen.canSelect);
        d.press(GameDriver.FIRE);
        // The inlay writes gem id 2 into column 11 of weapon 5 and sets column 4 to 0, using one
        // gem.
        assertEquals(2, GameData.weaponStats[5][11]);
        assertEquals(0, GameData.weaponStats[5][4]);
        assertEquals(1, held(3, 2));
        // A second try on the same weapon is refused and no further gem is used up.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertFalse("a weapon with its gem takes no other", d.screen.canSelect);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(3, 2));
    }

    @Test
    public void generalStoreBuysOnYesOnly() {
        GameDriver d = town(23);
        choose(d, 1, 0);
        d.press(GameDriver.FIRE);
        // The general store (building 1) buys in state 86.
        assertEquals(86, GameScreen.gameState);
        d.press(GameDriver.FIRE);
        // RIGHT moves to 否, so the purchase is cancelled. Later, LEFT moves back to 是 and the
        // purchase goes through.
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        assertEquals("否 buys nothing", 0, held(1, 0));
        assertEquals(300, GameState.gold);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(1, 0));
        // The price is column 9 of armorStats for armor 0.
        assertEquals(300 - GameData.armorStats[0][9], GameState.gold);
    }

    @Test
    public void generalStoreRefusesWhenGoldShort() {
        GameDriver d = town(23);
        // 50 gold is below the price, so the item is greyed out and the purchase is refused.
        GameState.gold = 50;
        choose(d, 1, 0);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertFalse(d.screen.canSelect);
        d.press(GameDriver.FIRE);
        assertEquals(0, held(1, 0));
        assertEquals(50, GameState.gold);
    }

    @Test
    public void weaponShopBuysDagger() {
        GameDriver d = town(23);
        choose(d, 2, 0);
        d.press(GameDriver.FIRE);
        // The weapon shop (building 2) buys in state 85, at the price in weaponStats column 9.
        assertEquals(85, GameScreen.gameState);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(0, 0));
        assertEquals(300 - GameData.weaponStats[0][9], GameState.gold);
    }

    @Test
    public void weaponShopRefusesWhenGoldShort() {
        GameDriver d = town(23);
        GameState.gold = 50;
        choose(d, 2, 0);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertFalse(d.screen.canSelect);
        d.press(GameDriver.FIRE);
        assertEquals(0, held(0, 0));
        assertEquals(50, GameState.gold);
    }

    @Test
    public void generalStoreSellsOneForAQuarter() {
        GameDriver d = town(23);
        give(1, 3, 2);
        choose(d, 1, 1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        // Selling takes one of the two items and pays a quarter of the price, rounded down. For
        // example, a price of 30 pays 7.
        assertEquals(1, held(1, 3));
        assertEquals(300 + GameData.armorStats[3][9] / 4, GameState.gold);
    }

    @Test
    public void weaponShopSellsForFullPrice() {
        GameDriver d = town(23);
        give(0, 4, 1);
        choose(d, 2, 1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(0, held(0, 4));
        // The weapon shop pays the full price from column 9.
        assertEquals(300 + GameData.weaponStats[4][9], GameState.gold);
    }

    @Test
    public void sellRefusedForItemWithoutPrice() {
        GameDriver d = town(23);
        give(4, 11, 1);
        choose(d, 1, 1);
        d.press(GameDriver.FIRE);
        // Two RIGHTs move the sell list to the category that holds kind 4 items.
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        assertFalse(d.screen.canSelect);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(4, 11));
        assertEquals(300, GameState.gold);
    }

    /** At the guild, 任务 and fire on the board's first offer; back at the guild's options. */
    private GameDriver acceptRequest() {
        GameDriver d = town(23);
        choose(d, 3, 0);
        // The guild board is state 97. FIRE on its first offer accepts the request and goes back
        // to the guild options (98).
        d.press(GameDriver.FIRE);
        assertEquals(97, GameScreen.gameState);
        d.press(GameDriver.FIRE);
        assertEquals(98, GameScreen.gameState);
        return d;
    }

    @Test
    public void guildAcceptsOneRequestAndRefusesASecond() {
        GameDriver d = acceptRequest();
        // Columns 0 and 6 of the offer's questTable row are copied into columns 1 and 4 of quest
        // row 0.
        int[] row = GameData.questTable[d.screen.offerBaseRow + 4];
        assertEquals(1, GameScreen.townQuests[0][0]);
        assertEquals(row[0], GameScreen.townQuests[0][1]);
        assertEquals(row[6], GameScreen.townQuests[0][4]);
        // The cursor is still on 任务, so a second FIRE tries another request and is refused.
        d.press(GameDriver.FIRE);
        assertEquals(1, d.screen.resultFlag);
        d.press(GameDriver.FIRE);
        assertEquals("the board stays closed", 98, GameScreen.gameState);
    }

    @Test
    public void guildReportPaysRewardForTheWantedGoods() {
        GameDriver d = acceptRequest();
        int[] q = GameScreen.townQuests[0];
        // Quests with a type below 2 want kind 6 items, and other types take their kind from
        // itemData. Exactly q[3] items are given, so the inventory ends up empty.
        give(q[1] < 2 ? 6 : GameData.itemData[q[2]][0], q[2], q[3]);
        // DOWN moves from 任务 to the report option.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(0, d.screen.resultFlag);
        assertEquals(0, GameScreen.townQuests[0][0]);
        assertEquals(300 + q[4], GameState.gold);
        assertEquals(0, GameScreen.inventory.size());
    }

    @Test
    public void guildReportWithoutGoodsKeepsRequestOpen() {
        GameDriver d = acceptRequest();
        // This is not the wanted item, so the report is refused and the request stays accepted.
        give(4, 40, 1);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(1, d.screen.resultFlag);
        assertEquals(1, GameScreen.townQuests[0][0]);
        assertEquals(300, GameState.gold);
    }

    @Test
    public void fieldMenuHelpListsAcceptedRequests() {
        GameDriver d = acceptRequest();
        // Two SOFT_RIGHTs leave the guild's options and then the town cursor, which opens the
        // field menu. Two RIGHTs reach tab 2, help.
        d.press(GameDriver.SOFT_RIGHT);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(104, GameScreen.gameState);
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        assertEquals(94, GameScreen.gameState);
        // The help cursor is static, so it is set to 0 to make one DOWN land on 任务.
        GameScreen.helpMenuCursor = 0;
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(97, GameScreen.gameState);
        assertEquals(1, d.screen.listScrollTop);
        d.press(GameDriver.FIRE);
        assertEquals("read-only", 97, GameScreen.gameState);
        assertEquals(1, GameScreen.townQuests[0][0]);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(94, GameScreen.gameState);
    }

    @Test
    public void knightsRankingSortsPlayerInAndPaysTierReward() {
        // Copies of the ranking tables are kept because the test changes them. The finally block
        // puts them back, with playerRankRow set to 8.
        String[] names = (String[]) GameData.rankingNames.clone();
        int[] costs = (int[]) GameData.rankingScores.clone();
        try {
            GameDriver d = town(26);
            // A score of 2000 beats the top score of 1750, so the player's entry takes row 0 and
            // 1750 moves down to row 1.
            GameState.score = 2000;
            choose(d, 5, 0);
            d.press(GameDriver.FIRE);
            assertEquals(108, GameScreen.gameState);
            assertEquals(0, GameScreen.playerRankRow);
            assertEquals(".风之骑士", GameData.rankingNames[0]);
            assertEquals(2000, GameData.rankingScores[0]);
            assertEquals(1750, GameData.rankingScores[1]);
            assertEquals(33, GameScreen.storyEvent);
            // Event 33 plays through, and its reward is one weapon of id 3.
            settle(d);
            assertEquals(1, held(0, 3));
            d.press(GameDriver.SOFT_RIGHT);
            assertEquals(98, GameScreen.gameState);
        } finally {
            GameData.rankingNames = names;
            GameData.rankingScores = costs;
            GameScreen.playerRankRow = 8;
        }
    }

    @Test
    public void enteringTownPlaysItsEventLineByLine() {
        GameDriver d = town(23);
        // Setting column 1 of flag 20 arms the event for the next town entry. The event pays out
        // at once, bringing gold to 800.
        GameScreen.storyEventFlags[20][1] = 1;
        d.screen.setState((byte) 98);
        assertTrue(GameScreen.storyEventActive);
        assertEquals(20, GameScreen.storyEvent);
        assertEquals(800, GameState.gold);
        d.waitFor(98, 100);
        d.frames(2);
        assertNotNull(d.screen.dialogLines);
        // dialogTicks / 20 is the current line, so 20 frames move the dialog on by one line.
        int line = d.screen.dialogTicks / 20;
        d.frames(20);
        assertEquals(line + 1, d.screen.dialogTicks / 20);
        settle(d);
        assertNull(d.screen.dialogLines);
        // Entering again does not start event 20, because it has already fired.
        d.screen.setState((byte) 98);
        assertFalse("an event fires once", GameScreen.storyEventActive);
    }

    @Test
    public void knightsEventChoiceStartsItsJobEvent() {
        GameDriver d = town(26);
        // Marking events 9, 10 and 23 as done lets building 5 of town 26 start event 12.
        GameScreen.storyEventFlags[9][0] = GameScreen.storyEventFlags[10][0] = GameScreen.storyEventFlags[23][0] = 1;
        goTo(d, 5);
        d.press(GameDriver.FIRE);
        assertEquals(12, GameScreen.storyEvent);
        // Waits up to 500 frames for the choice. RIGHT followed by LEFT returns to choice 0, and
        // choosing it sets member 1's job to 16.
        for (int i = 0; i < 500 && !d.screen.dialogChoiceOpen; i++) d.frame();
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.LEFT);
        assertEquals(0, d.screen.choiceIndex);
        d.press(GameDriver.FIRE);
        assertEquals(16, GameState.stats[1][7]);
        settle(d);
        assertEquals(1, GameScreen.storyEventFlags[12][0]);
    }

    @Test
    public void guildEventTeleportsToShumiro() {
        GameDriver d = town(23);
        // With a score of 20, entering the guild starts event 6, which opens node 10 and ends by
        // moving the party to place 26.
        GameState.score = 20;
        goTo(d, 3);
        d.press(GameDriver.FIRE);
        assertEquals(6, GameScreen.storyEvent);
        assertEquals(1, GameScreen.nodeUnlocked[10]);
        settle(d);
        assertEquals(26, GameScreen.placeIndex);
        assertEquals(98, GameScreen.gameState);
        assertEquals("the new town opens at its free cursor", 0, d.screen.buildingVisitStep);
    }

    @Test
    public void firstBattleEventOnStageOneTeleportsToVillage() {
        GameDriver d = town(23);
        // Places below 23 use state 103, so the party is now on a stage map rather than in town.
        GameScreen.placeIndex = 1;
        d.screen.setState((byte) 103);
        assertTrue(d.waitFor(103, 300));
        // triggerEvent(9) returns true and starts story event 30, which ends in place 23 with the
        // cursor on building 5.
        assertTrue("event 9 follows the battle", GameScreen.triggerEvent(9));
        assertEquals(30, GameScreen.storyEvent);
        settle(d);
        assertEquals(23, GameScreen.placeIndex);
        assertEquals(98, GameScreen.gameState);
        assertEquals("the cursor on the home", 5, d.screen.townBuildingIndex);
    }

    @Test
    public void forgePaysEachIngredientFromOneStack() {
        GameDriver d = town(23);
        // The gem (3,20) shares its id with the ingredient (4,20) but is a different kind. Only
        // the 12-stack pays the 10 needed, which leaves 2 in it and the gem untouched.
        give(4, 20, 12);
        give(3, 20, 1);
        give(4, 11, 10);
        give(4, 17, 1);
        choose(d, 4, 0);
        d.press(GameDriver.FIRE);
        for (int i = 0; i < 4; i++) d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(1, held(3, 4));
        assertEquals(2, held(4, 20));
        assertEquals("the dropped gem of the same id stays", 1, held(3, 20));
    }

    @Test
    public void longNarrationLinesEachStartAtTheirFirstRow() {
        GameDriver d = town(23);
        GameScreen.storyEventFlags[20][1] = 1;
        d.screen.setState((byte) 98);
        d.waitFor(98, 100);
        d.frames(2);
        // The row is 12 characters long, so the two new lines are 60 and 24 characters.
        String row = "一二三四五六七八九十一二";
        d.screen.dialogLines = new String[][] {{row + row + row + row + row, null}, {row + row, null}};
        // One portrait id per dialog line. The tick and line counters are reset so that the dialog
        // starts again on the new lines.
        d.screen.linePortraitIds = new byte[2];
        d.screen.dialogTicks = 0;
        d.screen.lineBase = 0;
        settle(d);
        assertNull(d.screen.dialogLines);
    }
}
