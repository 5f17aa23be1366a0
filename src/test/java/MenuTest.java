import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs of the field menu: tabs, party, status, skills, equipment, jobs, items, map, bestiary, system. */
public class MenuTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT;

    /** Main menu, then a dungeon (chapter 0) or a town (23), then the field menu on the given tab. */
    private GameDriver menu(int chapter, int tab) {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.screen.setState((byte) 127); // the world map's images; its paint is not needed here
        GameScreen.chapter = chapter;
        d.screen.setState((byte) (chapter < 23 ? 103 : 98));
        assertTrue(d.waitFor(chapter < 23 ? 103 : 98, 200));
        d.press(BACK);
        assertEquals(104, GameScreen.gameState);
        for (int i = 0; i < tab; i++) {
            d.press(RIGHT);
        }
        return d;
    }

    @Test
    public void explore() {
        GameDriver d = menu(0, 0);
        d.press(FIRE);
        System.out.println("state " + GameScreen.gameState);
    }
}
