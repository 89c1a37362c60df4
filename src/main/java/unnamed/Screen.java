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
     * The keys of one tick: keys[0] holds the soft keys (1 = left, 2 = right), keys[1] the key mask
     * of GameCanvas.mapKey. They go to handleKeys, which hands them to the flow.
     */
    public void handleInput(int type, int[] keys) {
        handleKeys(type, keys);
    }

    /** Runs an item's action (or a screen's soft or side-key action) with the item's data. */
    public abstract void handleAction(int action, short data);

    /** Text of a label element. */
    public abstract TextBuffer buildLabel(int id);

    /** -1 hides the elements with this item state id, 0 shows them. */
    public abstract int getItemState(int id);

    /** Draws a slot element in the box left, top, right, bottom; data is the element's data. */
    public abstract void paintSlot(Graphics g, int type, int l, int t, int r, int b, int data);

    /** Draws a HUD part element at x, y. */
    public abstract void paintHud(Graphics g, int type, int x, int y);

    /** false greys an item with this condition id, and firing it does nothing. */
    public abstract boolean canPerform(int id);

    /** Called each time the flow enters the screen screenId, but not when a dialog over it closes. */
    public abstract void handleCommand(int screenId);

    /** Called on the first update after a screen change, with the screen id that was left. */
    public abstract void handleNavigation(int screenId);

    /** Called when a slide started by ScreenFlow.startSlide ends. */
    public abstract void slideEnded();

    /** An action to run in place of a fired item's own, or -2 for none. */
    public abstract int getAlternateAction(int action);

    /**
     * How a fired action runs: -5 not at all (the flow is locked), -1 after the notice started by
     * startNotice(), anything else at once.
     */
    public abstract int getActionTiming(int action);

    /** true while the notice started by startNotice() lasts. */
    public abstract boolean isNoticeVisible();

    /** Starts the notice that a fired item waits for; the screen ends it with ScreenFlow.endNotice. */
    public abstract void startNotice();

    /** Gets the keys from handleInput; a screen hands them on with ScreenFlow.handleKeys. */
    public abstract void handleKeys(int type, int[] levels);

    /** Called on ticks without a new key, with the selected element's number (-1 for none). */
    public abstract void onIdle(int option);
}
