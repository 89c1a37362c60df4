package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The data-driven screen stack of the menus and the race, read from resource 46.
 */
public final class ScreenFlow {
    public static int raceMode;

    public ScreenFlow(DataInputStream in, SpriteManager sprites) {
    }

    public void start(Screen screen, int arg) {
    }

    public int getState() {
        return -1;
    }

    public int currentScreen() {
        return getState();
    }

    public void setScreen(int id) {
    }

    public void pushScreen(int id) {
    }

    public void replaceScreen(int id) {
    }

    public void popScreen() {
    }

    public void jumpTo(int kind) {
    }

    public void setRootScreen(int index) {
    }

    public int indexOf(int id) {
        return -1;
    }

    public void changeState(int screen, int arg) {
    }

    public void reset() {
    }

    public void setMenuMode(boolean menu) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public void update(int ms) {
    }

    public void endNotice() {
    }

    public boolean hasPending(short id) {
        return false;
    }

    public void setMenuItems(int type, int[] levels) {
    }

    void handleKeys(int softKeys, int keys) {
    }

    public void paintHud(Graphics g, int x, int y, int w, int h) {
    }
}
