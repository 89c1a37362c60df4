package unnamed;

import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.nfs10.MonkeyApp;

/**
 * Boots the MIDlet once per test run in MicroEmulator's headless host (a 240x320 device, record
 * stores in memory), then stops the tick timer so that tests drive the frames and keys themselves.
 */
final class GameHarness
{
    static GameCanvas game;

    private GameHarness() {
    }

    /** Boots the game on first use, or again once a test set game to null, and returns the canvas. */
    static synchronized GameCanvas boot() throws Exception {
        if (game == null) {
            GameCanvas previous = GameCanvas.getInstance();
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", MonkeyApp.class.getName() });
            for (int i = 0; i < 200 && (GameCanvas.getInstance() == previous || GameCanvas.getInstance().getScreen() == null); i++) {
                Thread.sleep(50);
            }
            stopTimer();
            game = GameCanvas.getInstance();
            frames(10);
        }
        return game;
    }

    /** Cancels the canvas's timer; runFrame is then called only by the tests. */
    static void stopTimer() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(null);
        if (timer != null) {
            timer.cancel();
        }
        Thread.sleep(60);
    }

    /** Builds a new canvas on the same MIDlet after saving, as a restart of the game does. */
    static GameCanvas restart() throws Exception {
        MonkeyApp app = GameCanvas.getApp(game);
        game.shutdown();
        GameCanvas.create(app);
        game = GameCanvas.getInstance();
        game.setFullScreenMode(true);
        game.start();
        Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(game, true);
        frames(10);
        return game;
    }

    /** Runs n ticks of 30 ms. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.runFrame(30);
        }
    }

    /** Presses and releases a key, with ticks between, as a player does. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** The flow screen now shown. */
    static int state() {
        return game.getScreen().controller.getState();
    }

    /** Paints one frame into a 240x320 image. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        game.paint(g);
        return image;
    }
}
