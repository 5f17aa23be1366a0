/*
 * Drives the field through GameDriver key presses and frames: the new-game prologue (state 125),
 * battles met by walking (126), the world map (127) and dungeon stage 0 (103). The helpers build
 * each start point: toTutorialQuestion plays the scripted opening until introPhase is 0,
 * onWorldMap resets the game onto the world map from place 23, and inStage0 steers the cursor from
 * there to node 0 and enters it. Tests steer by holding keys for counted frames, then read the
 * position, map cell and state statics that result.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs of the field: new-game prologue, world map, dungeon walking and exits, treasure chests. */
public class FieldTest {
    /** Holds a key for n frames, then releases it. */
    private static void hold(GameDriver d, int key, int n) {
        d.screen.keyPressed(key);
        d.frames(n);
        d.screen.keyReleased(key);
        d.frame();
    }

    /** Main menu, 新的旅程, the scripted walk and lines, up to the tutorial question. */
    private static GameDriver toTutorialQuestion() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.press(GameDriver.FIRE);
        assertTrue(d.waitFor(125, 50));
        // The scripted walk and lines play by themselves; up to 400 frames are allowed until
        // introPhase reaches 0, the question.
        for (int i = 0; i < 400 && d.screen.introPhase != 0; i++) {
            d.frame();
        }
        assertEquals(0, d.screen.introPhase);
        return d;
    }

    /** Holds a direction in the prologue until a map enemy starts a battle. */
    private static void walkIntoBattle(GameDriver d, int key) {
        d.screen.keyPressed(key);
        // The key stays held until the prologue state is left, at most 300 frames; then a battle
        // must begin and up to 30 frames pass its opening state 0.
        for (int i = 0; i < 300 && GameScreen.gameState == 125; i++) {
            d.frame();
        }
        d.screen.keyReleased(key);
        assertTrue(d.waitFor(126, 50));
        for (int i = 0; i < 30 && d.screen.battleState == 0; i++) {
            d.frame();
        }
    }

    /** Attacks with fire until the battle ends. */
    private static void fightOut(GameDriver d) {
        for (int i = 0; i < 600 && GameScreen.gameState == 126; i++) {
            // FIRE every 5 frames, at most 600 times, until the battle is left.
            d.press(GameDriver.FIRE);
            d.frames(5);
        }
    }

    /** The world map as state 87 leaves it. */
    private static GameDriver onWorldMap() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        GameState.reset();
        // Place 23 is one of the towns 23 to 26, the place the world map is opened from here.
        GameScreen.placeIndex = 23;
        d.screen.setState((byte) 127);
        assertTrue(d.waitFor(127, 50));
        return d;
    }

    /** The world map, then travel to 湖畔草原 (stage 0). */
    private static GameDriver inStage0() {
        GameDriver d = onWorldMap();
        // Eight frames right and three down bring the cursor onto node 0; hoverFlag is up only
        // over an unlocked node.
        hold(d, GameDriver.RIGHT, 8);
        hold(d, GameDriver.DOWN, 3);
        assertTrue("the unlocked node 0 is hovered", d.screen.hoverFlag);
        d.press(GameDriver.FIRE);
        assertTrue(d.waitFor(103, 100));
        d.mapEnemies().removeAllElements(); // no flyer wanders into a battle
        return d;
    }

    @Test
    public void newGameAnswersTutorialQuestionAndMeetsFirstBattle() {
        GameDriver d = toTutorialQuestion();
        d.press(GameDriver.FIRE);
        assertEquals("是 shows the controls text", 1, d.screen.introPhase);
        for (int i = 0; i < 10; i++) {
            d.press(GameDriver.DOWN);
        }
        assertEquals("9 lines scroll until the last 5 show", 4, d.screen.textScroll);
        d.press(GameDriver.UP);
        assertEquals(3, d.screen.textScroll);
        d.press(GameDriver.FIRE);
        assertEquals(3, d.screen.introPhase);
        walkIntoBattle(d, GameDriver.RIGHT);
        assertEquals("the accepted tutorial opens on the help pages", -1, d.screen.battleState);

        // A second prologue: RIGHT moves to the second answer before FIRE.
        d = toTutorialQuestion();
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        assertEquals("否 skips the text", 3, d.screen.introPhase);
        walkIntoBattle(d, GameDriver.RIGHT);
        assertEquals(1, d.screen.battleState);
        fightOut(d);
        assertEquals("a won battle goes back to the prologue map", 125, GameScreen.gameState);
    }

    @Test
    public void prologueLossLeadsThroughFarewellToWorldMap() {
        GameDriver d = toTutorialQuestion();
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        // Walking left first puts the hero in line with the special enemy met by walking down.
        hold(d, GameDriver.LEFT, 20);
        walkIntoBattle(d, GameDriver.DOWN);
        assertEquals("the 13th enemy is the special one", 1, GameScreen.battleIndex);
        fightOut(d);
        // The loss passes through states 88 and 87 to the world map at place 23.
        assertEquals(88, GameScreen.gameState);
        assertTrue(d.waitFor(87, 200));
        assertTrue(d.waitFor(127, 200));
        assertEquals(23, GameScreen.placeIndex);
        assertEquals("the hero goes on alone", 1, GameState.memberCount);
        assertEquals("and fights from the middle slot", 1, GameState.partyOrder[GameScreen.focusSlot]);
    }

    @Test
    public void worldMapTravelsToUnlockedDungeon() {
        GameDriver d = inStage0();
        assertEquals(0, GameScreen.placeIndex);
        assertEquals(0, StageMap.stage);
    }

    @Test
    public void worldMapRefusesLockedNodeAndBackKey() {
        GameDriver d = onWorldMap();
        // BACK on the world map keeps it open.
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(127, GameScreen.gameState);
        // 沉睡森林 (node 1 at 142,140) is still locked.
        hold(d, GameDriver.RIGHT, 14);
        hold(d, GameDriver.DOWN, 6);
        assertFalse(d.screen.hoverFlag);
        d.press(GameDriver.FIRE);
        d.frames(20);
        assertEquals(127, GameScreen.gameState);
    }

    @Test
    public void dungeonWallStopsPlayerAndExitReturnsToWorldMap() {
        GameDriver d = inStage0();
        hold(d, GameDriver.RIGHT, 30);
        // 144 is 9 * 16, so the player stops in column 9, next to the wall.
        assertEquals("stopped by the wall in column 10", 144, StageMap.cameraX + StageMap.playerOffsetX);
        hold(d, GameDriver.LEFT, 16);
        d.screen.keyPressed(GameDriver.UP);
        assertTrue("the Go marker at (5,0) leads to the world map", d.waitFor(127, 60));
        d.screen.keyReleased(GameDriver.UP);
    }

    @Test
    public void chestGivesItemOnceThenFieldMenuOpens() {
        GameDriver d = inStage0();
        hold(d, GameDriver.LEFT, 20);
        assertTrue("获得了 notice", StageMap.itemChosen);
        // Bits 16 to 23 of a map cell hold its tile; 51 marks the opened chest.
        assertEquals("chest 1 at (2,1) is marked open", 51, (StageMap.mapData[1][2] >> 16) & 255);
        d.frames(25);
        hold(d, GameDriver.RIGHT, 4);
        // Stepping off and back onto the opened chest must give nothing again.
        hold(d, GameDriver.LEFT, 10);
        assertFalse("an open chest gives nothing", StageMap.itemChosen);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(104, GameScreen.gameState);
    }

    @Test
    public void enemiesOfOverlappingLayoutsCrossWallsOthersTurn() {
        inStage0();
        int row = 1, col = 0;
        // Scans row by row from (1, 0) for a cell with 1 in bits 24 to 31 of the cell above it but
        // not in its own.
        while (((StageMap.mapData[row - 1][col] >> 24) & 0xff) != 1 || ((StageMap.mapData[row][col] >> 24) & 0xff) == 1) {
            col = (col + 1) % StageMap.mapData[row].length;
            row += col == 0 ? 1 : 0;
        }
        Enemy flyer = new Enemy(1, col * 16, row * 16);
        Enemy walker = new Enemy(0, col * 16, row * 16);
        assertEquals("stage 0 type 1 has layout 2", 2, StageMap.stageSprites[0][1][0]);
        // Direction 0 is up, into the marked cell: the flyer moves by its speed, and the walker's
        // offset stays 0.
        flyer.moveDirection = walker.moveDirection = 0;
        flyer.chooseDirection();
        walker.chooseDirection();
        assertEquals(-flyer.speed, flyer.offsetY);
        assertEquals(0, walker.offsetY);
    }
}
