package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite groups of resource 53 (written by tools/make_menus.py): s8 count, then per group its
 * s16 id (also the id of its image, /res/id.png), s8 frame count and s16 frame time in ms (0 for
 * a still). The frames lie side by side in the image. GameCanvas loads and unloads groups by mask;
 * the flow draws them, animated by a clock that runs while enabled.
 */
public final class SpriteManager {
    private final TextSource texts;
    private short[] ids;
    private byte[] frames;
    private short[] frameTimes;
    private Image[] images;
    private boolean enabled;
    private int time;

    public SpriteManager(DataInputStream in, TextSource texts) {
        this.texts = texts;
        try {
            int count = in.readByte();
            ids = new short[count];
            frames = new byte[count];
            frameTimes = new short[count];
            images = new Image[count];
            for (int i = 0; i < count; i++) {
                ids[i] = in.readShort();
                frames[i] = in.readByte();
                frameTimes[i] = in.readShort();
            }
        }
        catch (IOException ex) {}
    }

    private int indexOf(int group) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == group) {
                return i;
            }
        }
        return -1;
    }

    public void load(int group) {
        int i = indexOf(group);
        if (i != -1 && images[i] == null) {
            images[i] = ResourceManager.loadImage(group);
        }
    }

    public void unload(int group) {
        int i = indexOf(group);
        if (i != -1) {
            images[i] = null;
        }
    }

    /**
     * A new screen starts its animations from the first frame; without a screen they stand still.
     */
    public void setScreen(Screen screen) {
        reset();
        enabled = screen != null;
    }

    /** While disabled the animations stand on their first frame. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts the animations again from their first frame. */
    public void reset() {
        time = 0;
    }

    public TextSource getTextSource() {
        return texts;
    }

    /** Advances the animation clock (called by the flow's update). */
    void update(int ms) {
        if (enabled) {
            time += ms;
        }
    }

    /** Draws the group's current frame with its top left at x, y; nothing while it is not loaded. */
    void draw(Graphics g, int group, int x, int y) {
        int i = indexOf(group);
        if (i == -1 || images[i] == null) {
            return;
        }
        Image image = images[i];
        int width = image.getWidth() / frames[i];
        int frame = 0;
        if (enabled && frameTimes[i] > 0) {
            frame = time / frameTimes[i] % frames[i];
        }
        g.drawRegion(image, frame * width, 0, width, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
