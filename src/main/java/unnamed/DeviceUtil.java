package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Graphics;

/**
 * Device helpers: the MIDlet for Display calls, the first-start option check and the per-frame
 * reset of the back buffer's Graphics.
 */
public final class DeviceUtil
{
    /** Number of options on the first-start screen (labels 119 to 124). */
    private static final int OPTION_COUNT = 6;
    static MonkeyApp app;
    
    public static void init(MonkeyApp midlet) {
        app = midlet;
    }
    
    /**
     * Returns the saved option when it is one of the first-start screen's options, else -1
     * (nothing chosen yet, or a value this build does not offer).
     */
    public static int lookupOption(int savedOption) {
        if (savedOption >= 0 && savedOption < OPTION_COUNT) {
            return savedOption;
        }
        return -1;
    }
    
    /**
     * The back buffer's Graphics is reused every frame, so the translation and clip a screen
     * left behind are undone before the next frame is drawn.
     */
    public static void prepare(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        GameCanvas canvas = GameCanvas.getInstance();
        graphics.setClip(0, 0, canvas.getCanvasWidth(), canvas.getCanvasHeight());
    }
}
