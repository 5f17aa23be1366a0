import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Runs GameMIDlet in MicroEmulator's headless host and plays it frame by frame. */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean hostReady;

    GameMIDlet midlet;
    GameScreen screen;
    private final Graphics graphics;

    static synchronized void startHost() {
        if (hostReady) {
            return;
        }
        new Headless();
        Common common = (Common) MIDletBridge.getMicroEmulator();
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "176", "208"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
        hostReady = true;
    }

    GameDriver() {
        startHost();
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMIDlet();
        screen = midlet.canvas;
        graphics = Image.createImage(176, 208).getGraphics();
    }

    void frame() {
        screen.paint(graphics);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** One press: the key is seen by the next frame, then released. */
    void press(int key) {
        screen.keyPressed(key);
        frame();
        screen.keyReleased(key);
        frame();
    }

    /** The enemies of the map being walked (a private field of StageMap). */
    Vector mapEnemies() {
        try {
            Field f = StageMap.class.getDeclaredField("enemies");
            f.setAccessible(true);
            return (Vector) f.get(screen.engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the start of the MIDlet to the main menu. */
    void toMainMenu() {
        if (!waitFor(102, 3000)) {
            throw new AssertionError("no main menu, state " + GameScreen.gameState);
        }
    }

    /** Turns the main menu to an entry; each turn runs its 8-frame rotation. */
    void menuEntry(int entry) {
        while (GameScreen.mainMenuCursor != entry) {
            press(RIGHT);
            frames(10);
        }
    }

    /** Paints until gameState is the one asked for; splash timers are run out at once. */
    boolean waitFor(int state, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (GameScreen.gameState == state && !GameScreen.wipeActive) {
                return true;
            }
            GameScreen.lastTick = 0;
            frame();
        }
        return GameScreen.gameState == state;
    }
}
