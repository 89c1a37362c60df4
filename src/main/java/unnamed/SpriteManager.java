package unnamed;

import java.io.DataInputStream;

/**
 * The sprite groups of resource 53.
 */
public final class SpriteManager {

    public SpriteManager(DataInputStream in, TextSource texts) {
    }

    public void load(int group) {
    }

    public void unload(int group) {
    }

    public void setScreen(Screen screen) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void reset() {
    }

    public TextSource getTextSource() {
        return null;
    }
}
