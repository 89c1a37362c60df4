package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared colours, the font and the image groups, and the small menu symbols. The symbol sets
 * have no art, so each frame is drawn as a plain shape or its frame number.
 */
public final class GameResources
{
    private static int[] colors;
    private static Font font;
    private static Hashtable groups = new Hashtable();
    // Medal frames 0, 1 and 2 (medals 1, 2 and 3: bronze, silver, gold) and challenge states.
    private static final int[] MEDAL_COLORS = { 0xcc7733, 0xc0c0c0, 0xffcc00 };
    private static final int[] STATE_COLORS = { 0x606060, 0x00cc00, 0xffcc00 };
    
    /**
     * Colours 23 and 29 draw the paged text, colour 57 clears the screen before the game starts,
     * colour 60 fills the stats chart.
     */
    public static void loadColors(ResourceManager resources) {
        colors = new int[61];
        colors[23] = 0xc8d4e8;
        colors[29] = 0xffffff;
        colors[57] = 0x000000;
        colors[60] = 0x4daaa5;
    }
    
    public static void loadFonts(ResourceManager resources) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    /**
     * The symbols are drawn without images, so there is nothing to load here.
     */
    public static void loadImages(ResourceManager resources) {
    }
    
    /**
     * Loads the image of group, "/res/<group>.png". False while it is not loaded, so the caller
     * tries again.
     */
    public static boolean loadImageGroup(ResourceManager resources, int group) {
        Integer key = new Integer(group);
        if (groups.get(key) == null) {
            Image image = ResourceManager.loadImage(group);
            if (image == null) {
                return false;
            }
            groups.put(key, image);
        }
        return true;
    }
    
    public static void releaseImageGroup(int group, int unused) {
        groups.remove(new Integer(group));
    }
    
    public static void setColor(Graphics g, int index) {
        g.setColor(colors[index]);
    }
    
    /**
     * Draws frame of a symbol set with its top-left corner at x, y. Sets: 5 lock, 7 medal (frame
     * 3 = none, draws nothing), 14 and 15 challenge state; the others (6 tier, 8 race, 9 car, 10
     * shop option, 13 digit) show the frame number in a box.
     */
    public static void draw(Graphics g, int set, int frame, int x, int y) {
        switch (set) {
            case 5:
                g.setColor(0xc0c0c0);
                g.drawRect(x + 2, y, 5, 5);
                g.fillRect(x, y + 4, 10, 7);
                return;
            case 7:
                if (frame < 3) {
                    g.setColor(MEDAL_COLORS[frame]);
                    g.fillArc(x, y, 10, 10, 0, 360);
                }
                return;
            case 14:
            case 15:
                g.setColor(STATE_COLORS[frame]);
                g.fillRect(x, y, 10, 10);
                return;
            default:
                g.setColor(0xffffff);
                g.fillRect(x, y, font.charWidth('0') + 4, font.getHeight());
                g.setColor(0x000000);
                g.setFont(font);
                g.drawString(String.valueOf(frame), x + 2, y, Graphics.TOP | Graphics.LEFT);
                return;
        }
    }
}
