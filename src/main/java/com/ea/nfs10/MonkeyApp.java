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
    
    public void destroyApp(boolean unconditional) {
        GameCanvas.getInstance().shutdown();
    }
}
