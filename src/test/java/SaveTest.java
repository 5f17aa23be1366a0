import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Jobs of the save: save from the field menu, continue it from the main menu. */
public class SaveTest {
    @After
    public void dropStore() throws Exception {
        try {
            RecordStore.deleteRecordStore("data1");
        } catch (Exception e) {
            // nothing was saved
        }
    }

    /** To a field map as the world map does it, then the field menu's 系统 list. */
    private GameDriver toSystemMenu() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        // Menu cursors are statics that outlive a GameDriver; a fresh run starts them at 0.
        GameScreen.optionCursor = 0;
        GameScreen.pauseCursor = 0;
        GameState.reset();
        GameScreen.placeIndex = 0;
        StageMap.entrySpawnIndex = 0;
        d.screen.setState((byte) 103);
        assertTrue(d.waitFor(103, 200));
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(104, GameScreen.gameState);
        for (int i = 0; i < 3; i++) {
            d.press(GameDriver.RIGHT);
        }
        d.press(GameDriver.FIRE);
        assertEquals(93, GameScreen.gameState);
        return d;
    }

    @Test
    public void saveThenContinueInNewMidlet() {
        GameDriver d = toSystemMenu();
        GameState.raiseLevel();
        GameState.raiseLevel();
        GameState.gold = 4321;
        GameScreen.addItem(3, 5);
        GameScreen.recordCreatureSeen(7);
        d.press(GameDriver.FIRE);
        assertEquals(79, GameScreen.gameState);
        assertEquals(0, d.screen.errorFlag);
        d.frames(25);
        assertEquals(104, GameScreen.gameState);

        // A new run, or the same one after quitting to the title: nothing is carried over twice.
        d = new GameDriver();
        assertEquals(300, GameState.gold);
        d.toMainMenu();
        d.menuEntry(1);
        d.press(GameDriver.FIRE);
        assertTrue(d.waitFor(127, 200));
        assertEquals(4321, GameState.gold);
        assertEquals(3, GameState.level);
        assertEquals(1, GameScreen.inventory.size());
        Tracker item = (Tracker) GameScreen.inventory.elementAt(0);
        assertEquals(3, item.getItemKind());
        assertEquals(5, item.getItemId());
        assertEquals(1, GameScreen.seenCreatures.size());
        assertEquals(7, ((Holder) GameScreen.seenCreatures.elementAt(0)).getValue());
    }

    @Test
    public void failedSaveShowsFailure() {
        GameDriver d = toSystemMenu();
        d.screen.recordNames[0] = null;
        d.press(GameDriver.FIRE);
        assertEquals(79, GameScreen.gameState);
        assertEquals(1, d.screen.errorFlag);
        assertEquals(1, d.screen.saveState);
    }
}
