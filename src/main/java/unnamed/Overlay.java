package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A translucent layer: paint blends colour at alpha over a width x height area from the origin.
 * MIDP 2.0 has no alpha fill, so paint draws a one-line ARGB image (Image.createRGBImage with
 * alpha) on every line; the image is rebuilt only when size, alpha or colour change. drawRGB
 * would do the same on a handset, but the emulator copies its pixels without blending. The
 * texture form keeps its texture and the size it is spread over.
 */
public final class Overlay
{
    private int width;
    private int height;
    private int alpha;
    private int color;
    private Image line;
    private Texture texture;
    private int areaWidth;
    private int areaHeight;
    private int textureWidth;
    private int textureHeight;
    
    public Overlay() {
    }
    
    public Overlay(Texture texture) {
        this.texture = texture;
    }
    
    public final void setSize(int width, int height) {
        if (width != this.width) {
            line = null;
        }
        this.width = width;
        this.height = height;
    }
    
    /**
     * alpha 0..255, 255 opaque.
     */
    public final void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            line = null;
        }
        this.alpha = alpha;
    }
    
    /**
     * rgb as 0xRRGGBB.
     */
    public final void setColor(int rgb) {
        if (rgb != color) {
            line = null;
        }
        color = rgb;
    }
    
    public final void setTextureSize(int width, int height, int textureWidth, int textureHeight) {
        areaWidth = width;
        areaHeight = height;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }
    
    public final void paint(Graphics graphics) {
        if (line == null) {
            int[] row = new int[width];
            int argb = alpha << 24 | color & 0xffffff;
            for (int i = 0; i < width; i++) {
                row[i] = argb;
            }
            line = Image.createRGBImage(row, width, 1, true);
        }
        for (int y = 0; y < height; y++) {
            graphics.drawImage(line, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
