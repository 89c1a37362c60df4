package unnamed;

import java.util.TimerTask;

/**
 * Drives the game: GameCanvas.startTimer schedules it every 15 ms. Each run hands the milliseconds
 * since the last run to runFrame and asks for a repaint when none is pending. Once the canvas stops
 * running, the task cancels itself and ends the MIDlet.
 */
final class GameTimerTask extends TimerTask
{
    private final GameCanvas canvas;
    private long lastTime;
    
    GameTimerTask(GameCanvas canvas) {
        this.canvas = canvas;
        lastTime = System.currentTimeMillis();
    }
    
    public final void run() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTime);
        lastTime = now;
        if (!GameCanvas.isRunning(canvas)) {
            cancel();
            GameCanvas.getApp(canvas).destroyApp(true);
            GameCanvas.getApp(canvas).notifyDestroyed();
            return;
        }
        if (GameCanvas.isPaused(canvas)) {
            return;
        }
        // paint is synchronized on the canvas: a frame never changes the screens it is drawing
        synchronized (canvas) {
            canvas.runFrame(elapsed);
        }
        if (!GameCanvas.isRepaintPending() && GameCanvas.markRepaintPending()) {
            canvas.repaint();
        }
    }
}
