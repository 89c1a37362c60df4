package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game. The first startApp builds the canvas, shows it full screen and
 * starts the tick timer; a later startApp, after a pause, hands on to the canvas's showNotify path.
 */
public class MonkeyApp extends MIDlet
{
    private boolean created = false;
    private boolean destroyed = false;
    
    protected void startApp() {
        GameCanvas canvas;
        if (!created) {
            created = true;
            GameCanvas.create(this);
            canvas = GameCanvas.getInstance();
            // The game draws its own soft-key labels over the whole screen.
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            canvas.startTimer();
            return;
        }
        GameCanvas.getInstance().showNotify();
    }
    
    protected void pauseApp() {
        GameCanvas.getInstance().hideNotify();
    }
    
    /**
     * Also called by the timer task once the game has quit, after the system may already have
     * destroyed the MIDlet: the records are saved once.
     */
    public void destroyApp(boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            GameCanvas.getInstance().shutdown();
        }
    }
}
