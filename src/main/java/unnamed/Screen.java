package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu and race screens. GameCanvas hands it every key and frame; the ScreenFlow
 * calls back into it for actions, labels, item states and the parts it cannot draw itself.
 */
public abstract class Screen {
    protected final GameCanvas world;
    protected final TextSource display;
    protected final ScreenFlow controller;
    protected final SpriteManager timer;

    public Screen(GameCanvas world, TextSource display, ScreenFlow controller, SpriteManager timer) {
        this.world = world;
        this.display = display;
        this.controller = controller;
        this.timer = timer;
    }

    /**
     * Called right after the flow has started on this screen.
     */
    public abstract void init();

    public abstract void update(int ms);

    public abstract void paint(Graphics g);

    /**
     * Called on a screen switch and on shutdown.
     */
    public abstract void destroy();

    public abstract void pause();

    public abstract void resume();

    /**
     * keys[0] holds the soft keys (1 = left, 2 = right), keys[1] the key mask of GameCanvas.mapKey;
     * both go to the flow.
     */
    public void handleInput(int unused, int[] keys) {
        controller.handleKeys(keys[0], keys[1]);
    }

    /** Runs the action of a menu item (or a screen's soft and side keys); data is the item's argument. */
    public abstract void handleAction(int action, short data);

    /** Text of a label id the flow cannot resolve from the text bank. */
    public abstract TextBuffer buildLabel(int id);

    /** -1 when the item with this state id is hidden (or greyed), 0 otherwise. */
    public abstract int getItemState(int id);

    /** Draws a slot (a screen area the flow leaves to the screen). */
    public abstract void paintSlot(Graphics g, int type, int l, int t, int r, int b, int col);

    /** Draws a HUD part at x, y. */
    public abstract void paintHud(Graphics g, int type, int x, int y);

    /** false greys an item out: it is drawn but its action does not run. */
    public abstract boolean canPerform(int id);

    /** Called each time the flow enters screenId. */
    public abstract void handleCommand(int screenId);

    /** Called after each screen change, with the screen left. */
    public abstract void handleNavigation(int screenId);

    /** Called by the flow once a jumpTo has been carried out. */
    public abstract void flushSelection();

    /** An action to run instead of the item's own, or -2 for none. */
    public abstract int getAlternateAction(int action);

    /** -5: keys are locked; -1: the action runs once per press only; -3: no restriction. */
    public abstract int checkKeyAccess(int action);

    /** true while a notice started by restart() is shown. */
    public abstract boolean isNoticeVisible();

    /** Called when the flow shows a notice screen. */
    public abstract void restart();

    public abstract void setLevels(int type, int[] levels);

    /** Called on frames without a key. */
    public abstract void onIdle(int ms);
}
