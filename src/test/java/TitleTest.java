/*
 * Tests the title screens with a new GameDriver each time: the start-up sequence, the splash that
 * a key skips, and main menu entries 1 to 4. menuEntry turns the menu and FIRE opens the entry,
 * then each test checks the resulting gameState and the static settings. waitFor zeroes lastTick
 * so splash timers run out at once, and the exit test does the same by hand before its last frame.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs of the title screens: start-up, main menu, sound, product info, exit. */
public class TitleTest {
    @Test
    public void startUpPlaysIntroAndReachesMainMenu() {
        GameDriver d = new GameDriver();
        // 'N' is compared as the char value 78, the state set when the GameMIDlet is constructed.
        assertEquals('N', GameScreen.gameState);
        d.toMainMenu();
        // The main menu has loaded sprite 30 by the time it is reached.
        assertNotNull(GameScreen.spriteImages[30]);
    }

    @Test
    public void keyInStaffRollSkipsToTitleAnimation() {
        GameDriver d = new GameDriver();
        // Any key on state 100 jumps straight to state 124.
        assertTrue(d.waitFor(100, 3000));
        d.press(GameDriver.FIRE);
        assertEquals(124, GameScreen.gameState);
    }

    @Test
    public void continueIsRefusedWithoutSave() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        // With no saved record, 30 frames after FIRE still leave the main menu at 102.
        d.menuEntry(1);
        d.press(GameDriver.FIRE);
        d.frames(30);
        assertEquals(102, GameScreen.gameState);
    }

    @Test
    public void soundSettingTurnsMusicOffAndBack() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.menuEntry(2);
        d.press(GameDriver.FIRE);
        assertEquals(106, GameScreen.gameState);
        // RIGHT and then FIRE turn the music off and return to the main menu.
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        assertEquals(102, GameScreen.gameState);
        assertFalse(GameScreen.musicOn);
        // The screen is reopened, the cursor is moved, and it is left with the back key, which
        // keeps the current setting.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(102, GameScreen.gameState);
        assertFalse("back key keeps the setting", GameScreen.musicOn);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertTrue(GameScreen.musicOn);
    }

    @Test
    public void productInfoScrollsAndReturns() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.menuEntry(3);
        d.press(GameDriver.FIRE);
        assertEquals(107, GameScreen.gameState);
        // Forty presses run past the end, so the scroll stops at 10 lines short of the total. For
        // example, 25 lines stop at 15.
        for (int i = 0; i < 40; i++) {
            d.press(GameDriver.DOWN);
        }
        assertEquals(d.screen.creditLines.length - 10, d.screen.creditScroll);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(102, GameScreen.gameState);
    }

    @Test
    public void exitThanksAndDestroysMidlet() {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.menuEntry(4);
        d.press(GameDriver.FIRE);
        assertEquals(99, GameScreen.gameState);
        // Zeroing lastTick makes the next frame end the thank-you timer. After that frame, the
        // MIDlet has been destroyed and instance is null.
        GameScreen.lastTick = 0;
        d.frame();
        assertNull(GameMIDlet.instance);
    }
}
