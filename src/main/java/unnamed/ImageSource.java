package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A texture image, as ResourceManager.loadTexture returns it.
 */
public class ImageSource {
    final Image image;

    public ImageSource(Image image) {
        this.image = image;
    }
}
