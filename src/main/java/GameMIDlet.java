/*
 * Starts the game: it builds the GameScreen canvas, shows it when the platform calls startApp, and
 * repaints it from a background thread. The static instance also serves as that thread's run flag,
 * which quit clears after notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    GameScreen canvas = new GameScreen(this);
    static GameMIDlet instance;

    Thread thread;
    public GameMIDlet() {
        super();
        instance = this;
        // The repaint thread starts in the constructor, before startApp shows the canvas.
        thread = new Thread(this);
        thread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        // Runs until quit clears instance; sleeping 80 ms gives about 12 repaints per second, and
        // any exception is dropped.
        while(instance != null) {
            try {
                Thread.sleep(80);
                canvas.repaint();
            } catch (Exception e) {}
        }
    }
}
