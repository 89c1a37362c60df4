package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet's start and the timer task that drives the canvas.
 */
public class StartTest
{
    @Test
    public void midletShowsTheMenuFullScreen() throws Exception {
        GameCanvas game = GameHarness.boot();
        assertEquals(240, game.getCanvasWidth());
        assertEquals(320, game.getCanvasHeight());
        assertTrue(game.getScreen() instanceof GarageScreen);
    }

    @Test
    public void timerTaskTicksOnlyWhileRunningAndNotPaused() throws Exception {
        GameCanvas game = GameHarness.boot();
        GameTimerTask task = new GameTimerTask(game);
        Screen menu = game.getScreen();
        game.pause();
        GameCanvas.setPendingScreen(0, 1);
        Thread.sleep(20);
        task.run();
        assertSame(menu, game.getScreen());
        game.resume();
        Thread.sleep(20);
        task.run();
        assertNotSame(menu, game.getScreen());
    }

    /** A frame waits while the canvas paints (paint holds the canvas's lock). */
    @Test
    public void timerTaskFrameWaitsForAPaint() throws Exception {
        GameCanvas game = GameHarness.boot();
        final GameTimerTask task = new GameTimerTask(game);
        Thread frame = new Thread() {
            public void run() {
                task.run();
            }
        };
        synchronized (game) {
            frame.start();
            frame.join(300);
            assertTrue(frame.isAlive());
        }
        frame.join(2000);
        assertFalse(frame.isAlive());
    }

    @Test
    public void timerTaskEndsTheMidletOnceTheCanvasStops() throws Exception {
        GameCanvas game = GameHarness.boot();
        GameTimerTask task = new GameTimerTask(game);
        int points = game.getPoints() + 5;
        game.addPoints(5);
        game.stopTimer();
        task.run();
        // destroyApp ran shutdown, which saved the progress the new canvas reads
        GameCanvas.create(GameCanvas.getApp(game));
        assertEquals(points, GameCanvas.getInstance().getPoints());
        // the MIDlet has ended: the next test boots a new one
        GameHarness.game = null;
    }
}
