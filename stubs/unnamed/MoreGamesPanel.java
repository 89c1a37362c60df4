/*
 * Plain stand-in for the maker's cross-promotion ("more games") panel. It shows the text lines
 * of the "/moregames" resource on a black screen and closes on any key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MoreGamesPanel
{
    private int width;
    private int height;
    private Object[] resources;
    private Vector lines;
    private boolean active;
    
    public MoreGamesPanel(int width, int height) {
        setSize(width, height);
    }
    
    public final void setResources(Object[] resources) {
        this.resources = resources;
    }
    
    /**
     * data: the "/moregames" resource, one text line per entry; null leaves the panel
     * unavailable.
     */
    public final void setData(byte[] data) {
        lines = null;
        if (data == null) {
            return;
        }
        lines = new Vector();
        String text = new String(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
    }
    
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    public final boolean isAvailable() {
        return lines != null && lines.size() > 0;
    }
    
    /**
     * origin names the place that opened the panel ("mnu" for the menu).
     */
    public final void start(String origin) {
        active = true;
    }
    
    public final void update() {
    }
    
    public final boolean isActive() {
        return active;
    }
    
    public final void keyPressed(int keyCode) {
        active = false;
    }
    
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xffffff);
        Font font = Font.getDefaultFont();
        graphics.setFont(font);
        int y = (height - lines.size() * font.getHeight()) / 2;
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(i), width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
    }
}
