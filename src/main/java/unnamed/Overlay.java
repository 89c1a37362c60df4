package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;

/**
 * A translucent layer: paint blends colour at alpha over a width x height area from the origin.
 * MIDP 2.0 has no alpha fill, so it draws one ARGB row per line with drawRGB. The texture form
 * keeps its texture and the size it is spread over.
 */
public final class Overlay
{
    private int width;
    private int height;
    private int alpha;
    private int color;
    private int[] row;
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
        this.width = width;
        this.height = height;
    }
    
    /**
     * alpha 0..255, 255 opaque.
     */
    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }
    
    /**
     * rgb as 0xRRGGBB.
     */
    public final void setColor(int rgb) {
        color = rgb;
    }
    
    public final void setTextureSize(int width, int height, int textureWidth, int textureHeight) {
        areaWidth = width;
        areaHeight = height;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }
    
    public final void paint(Graphics graphics) {
        if (row == null || row.length < width) {
            row = new int[width];
        }
        int argb = alpha << 24 | color & 0xffffff;
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int y = 0; y < height; y++) {
            graphics.drawRGB(row, 0, width, 0, y, width, 1, true);
        }
    }
}
