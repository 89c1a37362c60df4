package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The data-driven screen stack of the menus and of the race, read from resource 46 (written by
 * tools/make_menus.py). Every value is a signed 16-bit number: the screen count, then per screen
 * its head (S_ fields), its element count and its elements (E_ fields each).
 * <p>
 * An element is a text, a label the screen builds, a slot or HUD part the screen paints, a sprite
 * group or a box. An element with an action or a next screen is an item: up and down move the
 * selection over the shown items, fire and the left soft key run the selected one. The right soft
 * key runs the screen's back action, left and right run the item's own side actions or else the
 * screen's. Action 1 pops the stack; higher actions go to Screen.handleAction.
 */
public final class ScreenFlow {
    /** Format of the label being built, from the element's data: 100, 101 or 102 for label 116. */
    public static int labelFormat;

    private static final int S_ID = 0;
    private static final int S_TITLE = 1;
    private static final int S_LEFT_SOFT = 2;
    private static final int S_RIGHT_SOFT = 3;
    private static final int S_BACK = 4;
    private static final int S_BACK_DATA = 5;
    private static final int S_LEFT = 6;
    private static final int S_LEFT_DATA = 7;
    private static final int S_RIGHT = 8;
    private static final int S_RIGHT_DATA = 9;
    private static final int S_TIMEOUT = 10;
    private static final int S_NEXT = 11;
    /**
     * Bit 0: the screen below is drawn first (a dialog). Bit 1: the screen's own left and right
     * actions enter it again.
     */
    private static final int S_FLAGS = 12;
    private static final int HEAD_SIZE = 13;

    private static final int E_KIND = 0;
    private static final int E_ID = 1;
    private static final int E_X = 2;
    private static final int E_Y = 3;
    private static final int E_W = 4;
    private static final int E_H = 5;
    /** Bits 0-1: 0 left, 1 centre, 2 right of the box; bit 2: large font. */
    private static final int E_STYLE = 6;
    private static final int E_ACTION = 7;
    private static final int E_DATA = 8;
    private static final int E_LEFT = 9;
    private static final int E_RIGHT = 10;
    private static final int E_NEXT = 11;
    /** Item state id: the element is hidden while Screen.getItemState gives -1. */
    private static final int E_STATE = 12;
    /** canPerform id: the item is greyed and does nothing while Screen.canPerform is false. */
    private static final int E_COND = 13;
    private static final int ELEMENT_SIZE = 14;

    private static final int KIND_TEXT = 0;
    private static final int KIND_LABEL = 1;
    private static final int KIND_SLOT = 2;
    private static final int KIND_HUD = 3;
    private static final int KIND_SPRITE = 4;
    private static final int KIND_BOX = 5;

    private static final int ACTION_BACK = 1;

    private static final int KEY_FIRE = 4096;
    private static final int KEY_UP = 8192;
    private static final int KEY_DOWN = 16384;
    private static final int KEY_LEFT = 32768;
    private static final int KEY_RIGHT = 65536;

    /** Length of a startSlide slide in ms. */
    private static final int SLIDE_TIME = 200;
    private static final int BAR_HEIGHT = 22;
    /** The bar and bit symbols, in the order drawSymbols draws them. */
    private static final String SYMBOLS = "{|}+*^_";
    private static final int SYMBOL_STEP = 10;

    private static final int COLOR_BACKGROUND = 0x0a1428;
    private static final int COLOR_BAR = 0x1c3c78;
    private static final int COLOR_BOX = 0x182848;
    private static final int COLOR_FRAME = 0x8090b0;
    static final int COLOR_ITEM = 0xffffff;
    private static final int COLOR_SELECTED = 0xa01818;
    private static final int COLOR_GREY = 0x707888;
    private static final int COLOR_TEXT = 0xc8d4e8;

    private final short[][] heads;
    private final short[][] elements;
    private final SpriteManager sprites;
    private final TextSource display;
    private Screen screen;
    private final int[] stack = new int[8];
    /** Selection of each stack level below the top, restored by popScreen. */
    private final int[] selections = new int[8];
    private int depth;
    private int root = -1;
    /** Element index of the selected item, or -1. */
    private int selected = -1;
    private int screenTime;
    /** Item waiting for the screen's notice to end, or -1 (the flow is locked meanwhile). */
    private int pendingItem = -1;
    private int pendingAction;
    /** startSlide kind while a slide runs, or -1. */
    private int slide = -1;
    private int slideTime;
    /** The screen left at the last change, handed to Screen.handleNavigation on the next update. */
    private int navigatedFrom;
    private boolean navigated;
    private int lastKeys;
    private int lastSoftKeys;
    private boolean menuMode;
    private final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public ScreenFlow(DataInputStream in, SpriteManager sprites) {
        this.sprites = sprites;
        this.display = sprites.getTextSource();
        short[][] h = null;
        short[][] e = null;
        try {
            int count = in.readShort();
            h = new short[count][HEAD_SIZE];
            e = new short[count][];
            for (int s = 0; s < count; s++) {
                for (int i = 0; i < HEAD_SIZE; i++) {
                    h[s][i] = in.readShort();
                }
                short[] list = new short[in.readShort() * ELEMENT_SIZE];
                for (int i = 0; i < list.length; i++) {
                    list[i] = in.readShort();
                }
                e[s] = list;
            }
        }
        catch (IOException ex) {}
        heads = h;
        elements = e;
    }

    /**
     * Begins the flow for a new screen at screenId: 0 is the first-start option screen, 1 the
     * screen after it, 6 the menu after a race, 52 the race.
     */
    public void start(Screen screen, int screenId) {
        this.screen = screen;
        setScreen(screenId);
    }

    /** The screen id now shown, or -1 before start. */
    public int getState() {
        if (depth == 0) {
            return -1;
        }
        return heads[stack[depth - 1]][S_ID];
    }

    /** Index of a screen id in resource 46, or -1 when it has none. */
    public int indexOf(int id) {
        for (int i = 0; i < heads.length; i++) {
            if (heads[i][S_ID] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Empties the stack and shows the screen. */
    public void setScreen(int id) {
        int index = indexOf(id);
        if (index != -1) {
            int from = getState();
            depth = 1;
            stack[0] = index;
            enter(from, -1, true);
        }
    }

    public void pushScreen(int id) {
        int index = indexOf(id);
        if (index != -1) {
            int from = getState();
            selections[depth - 1] = selected;
            stack[depth++] = index;
            enter(from, -1, true);
        }
    }

    public void replaceScreen(int id) {
        int index = indexOf(id);
        if (index != -1) {
            int from = getState();
            stack[depth - 1] = index;
            enter(from, -1, true);
        }
    }

    /**
     * Back to the screen below, with its selection; from the last screen back to the root screen.
     * The screen under a dialog was never left, so it is not entered again (handleCommand).
     */
    public void popScreen() {
        int from = getState();
        if (depth > 1) {
            depth--;
            enter(from, selections[depth - 1], (heads[stack[depth]][S_FLAGS] & 1) == 0);
        }
        else if (root != -1 && stack[0] != root) {
            stack[0] = root;
            enter(from, -1, true);
        }
    }

    /** The screen (an index from indexOf) that popScreen goes to from a single screen. */
    public void setRootScreen(int index) {
        root = index;
    }

    private void enter(int from, int selection, boolean command) {
        screenTime = 0;
        pendingItem = -1;
        slide = -1;
        selected = selection;
        if (selected == -1 || !isShownItem(selected)) {
            selected = nextItem(-1, 1);
        }
        navigated = true;
        navigatedFrom = from;
        short[] list = elements[stack[depth - 1]];
        for (int e = 0; e < list.length; e += ELEMENT_SIZE) {
            if (list[e + E_KIND] == KIND_SLOT && list[e + E_DATA] > 0) {
                display.flush();
                display.addPageText(display.getString(list[e + E_DATA]));
            }
        }
        if (command) {
            screen.handleCommand(getState());
        }
    }

    /** true when the screen id is anywhere on the stack. */
    public boolean isOnStack(short id) {
        for (int i = 0; i < depth; i++) {
            if (heads[stack[i]][S_ID] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a slide of the HUD parts: 9 out to the left, 11 out to the right, 10 in from the
     * right, 8 in from the left. The flow is busy until it ends; then Screen.slideEnded runs.
     */
    public void startSlide(int kind) {
        slide = kind;
        slideTime = 0;
    }

    public boolean isBusy() {
        return slide != -1;
    }

    /** true while a selected item waits for the screen's notice to end. */
    public boolean isLocked() {
        return pendingItem != -1;
    }

    /** Asks GameCanvas for a switch to another Screen (1, 52 = the race) on its next tick. */
    public void changeState(int screenId, int arg) {
        GameCanvas.setPendingScreen(screenId, arg);
    }

    /** Empties the flow before GameCanvas switches to another Screen. */
    public void reset() {
        depth = 0;
        root = -1;
        selected = -1;
        pendingItem = -1;
        slide = -1;
        navigated = false;
    }

    /** In menu mode the flow paints the menu background; in the race the race shows through. */
    public void setMenuMode(boolean menu) {
        menuMode = menu;
    }

    public void update(int ms) {
        if (depth == 0) {
            return;
        }
        sprites.update(ms);
        screenTime += ms;
        if (navigated) {
            navigated = false;
            screen.handleNavigation(navigatedFrom);
        }
        short[] head = heads[stack[depth - 1]];
        if (head[S_TIMEOUT] > 0 && screenTime >= head[S_TIMEOUT]) {
            setScreen(head[S_NEXT]);
        }
        if (slide != -1) {
            slideTime += ms;
            if (slideTime >= SLIDE_TIME) {
                slide = -1;
                screen.slideEnded();
            }
        }
    }

    /** Called by the screen when its notice ends: runs the item that waited for it. */
    public void endNotice() {
        if (pendingItem != -1) {
            int item = pendingItem;
            pendingItem = -1;
            runItem(item, pendingAction);
        }
    }

    /**
     * The keys of one tick, from Screen.handleKeys: keys[0] the soft keys (1 left, 2 right), keys[1]
     * the key mask. Each key acts once, when it goes down.
     */
    public void handleKeys(int type, int[] keys) {
        int soft = keys[0] & ~lastSoftKeys;
        int pressed = keys[1] & ~lastKeys;
        lastSoftKeys = keys[0];
        lastKeys = keys[1];
        if (depth == 0) {
            return;
        }
        if (selected != -1 && !isShownItem(selected)) {
            selected = nextItem(selected, 1);
        }
        short[] head = heads[stack[depth - 1]];
        if (soft == 0 && pressed == 0) {
            screen.onIdle(selected == -1 ? -1 : selected / ELEMENT_SIZE);
        }
        else if ((pressed & KEY_UP) != 0) {
            selected = nextItem(selected, -1);
        }
        else if ((pressed & KEY_DOWN) != 0) {
            selected = nextItem(selected, 1);
        }
        else if ((pressed & KEY_FIRE) != 0 || (soft & 1) != 0) {
            fire();
        }
        else if ((soft & 2) != 0) {
            run(head[S_BACK], head[S_BACK_DATA]);
        }
        else if ((pressed & (KEY_LEFT | KEY_RIGHT)) != 0) {
            int side = (pressed & KEY_LEFT) != 0 ? E_LEFT : E_RIGHT;
            if (selected != -1 && elements[stack[depth - 1]][selected + side] != -1) {
                if (isEnabled(selected)) {
                    run(elements[stack[depth - 1]][selected + side], elements[stack[depth - 1]][selected + E_DATA]);
                }
            }
            else {
                int top = stack[depth - 1];
                if (side == E_LEFT) {
                    run(head[S_LEFT], head[S_LEFT_DATA]);
                }
                else {
                    run(head[S_RIGHT], head[S_RIGHT_DATA]);
                }
                // the screen is entered again, so that it shows what the side key stepped to
                if ((head[S_FLAGS] & 2) != 0 && depth > 0 && stack[depth - 1] == top) {
                    enter(getState(), selected, true);
                }
            }
        }
    }

    /**
     * Runs the selected item, or the action the screen names in place of its own. Keys are refused
     * while locked (-5); an action the screen marks -1 waits for a notice, the selection blinking,
     * and runs when the screen calls endNotice.
     */
    private void fire() {
        if (selected == -1 || !isEnabled(selected)) {
            return;
        }
        int action = elements[stack[depth - 1]][selected + E_ACTION];
        int alternate = screen.getAlternateAction(action);
        if (alternate != -2) {
            action = alternate;
        }
        switch (screen.getActionTiming(action)) {
            case -5:
                return;
            case -1:
                pendingItem = selected;
                pendingAction = action;
                screen.startNotice();
                return;
            default:
                runItem(selected, action);
                break;
        }
    }

    /** Runs action with the item's data, then pushes the item's next screen if it has one. */
    private void runItem(int item, int action) {
        short[] list = elements[stack[depth - 1]];
        int next = list[item + E_NEXT];
        run(action, list[item + E_DATA]);
        if (next != -1) {
            pushScreen(next);
        }
    }

    private void run(int action, int data) {
        if (action == ACTION_BACK) {
            popScreen();
        }
        else if (action > ACTION_BACK) {
            screen.handleAction(action, (short) data);
        }
    }

    private boolean isShown(short[] list, int e) {
        return list[e + E_STATE] == 0 || screen.getItemState(list[e + E_STATE]) != -1;
    }

    private boolean isShownItem(int e) {
        short[] list = elements[stack[depth - 1]];
        return (list[e + E_ACTION] != -1 || list[e + E_NEXT] != -1) && isShown(list, e);
    }

    private boolean isEnabled(int e) {
        int condition = elements[stack[depth - 1]][e + E_COND];
        return condition == 0 || screen.canPerform(condition);
    }

    /**
     * The next shown item after element index e (from the first or last one when e is -1) in
     * direction dir, wrapping; -1 when there is none.
     */
    private int nextItem(int e, int dir) {
        int size = elements[stack[depth - 1]].length;
        int i = e;
        for (int n = size / ELEMENT_SIZE; n > 0; n--) {
            if (i == -1) {
                i = dir > 0 ? 0 : size - ELEMENT_SIZE;
            }
            else {
                i += dir * ELEMENT_SIZE;
                if (i < 0) {
                    i = size - ELEMENT_SIZE;
                }
                else if (i >= size) {
                    i = 0;
                }
            }
            if (isShownItem(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the current screen (over the screen below it when it is a dialog): the menu
     * background, its elements, the title bar and the soft-key labels.
     */
    public void paint(Graphics g, int x, int y, int w, int h) {
        display.setGraphics(g);
        if (depth == 0) {
            return;
        }
        if (selected != -1 && !isShownItem(selected)) {
            selected = nextItem(selected, 1);
        }
        int bottom = depth - 1;
        while (bottom > 0 && (heads[stack[bottom]][S_FLAGS] & 1) != 0) {
            bottom--;
        }
        if (menuMode) {
            g.setColor(COLOR_BACKGROUND);
            g.fillRect(x, y, w, h);
        }
        for (int level = bottom; level < depth; level++) {
            paintScreen(g, stack[level], level == depth - 1, x, y, w, h);
        }
        short[] head = heads[stack[depth - 1]];
        if (head[S_LEFT_SOFT] != -1 || head[S_RIGHT_SOFT] != -1) {
            g.setColor(0);
            g.fillRect(x, y + h - BAR_HEIGHT, w, BAR_HEIGHT);
            g.setFont(itemFont);
            g.setColor(COLOR_ITEM);
            int ty = y + h - BAR_HEIGHT + (BAR_HEIGHT - itemFont.getHeight()) / 2;
            if (head[S_LEFT_SOFT] != -1) {
                g.drawString(display.getString(head[S_LEFT_SOFT]).toString(), x + 4, ty, Graphics.TOP | Graphics.LEFT);
            }
            if (head[S_RIGHT_SOFT] != -1) {
                g.drawString(display.getString(head[S_RIGHT_SOFT]).toString(), x + w - 4, ty, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private void paintScreen(Graphics g, int index, boolean top, int x, int y, int w, int h) {
        short[] list = elements[index];
        int shift = 0;
        if (top && slide != -1) {
            int moved = slideTime * w / SLIDE_TIME;
            switch (slide) {
                case 8:
                    shift = moved - w;
                    break;
                case 9:
                    shift = -moved;
                    break;
                case 10:
                    shift = w - moved;
                    break;
                case 11:
                    shift = moved;
                    break;
                default:
                    break;
            }
        }
        for (int e = 0; e < list.length; e += ELEMENT_SIZE) {
            if (!isShown(list, e)) {
                continue;
            }
            int ex = x + list[e + E_X];
            int ey = y + list[e + E_Y];
            int ew = list[e + E_W];
            int eh = list[e + E_H];
            switch (list[e + E_KIND]) {
                case KIND_TEXT:
                case KIND_LABEL: {
                    TextBuffer text;
                    if (list[e + E_KIND] == KIND_TEXT) {
                        text = display.getString(list[e + E_ID]);
                    }
                    else {
                        labelFormat = list[e + E_DATA];
                        text = screen.buildLabel(list[e + E_ID]);
                    }
                    boolean item = list[e + E_ACTION] != -1 || list[e + E_NEXT] != -1;
                    int color = COLOR_TEXT;
                    if (item) {
                        color = COLOR_ITEM;
                        if (top && e == selected && (pendingItem == -1 || screenTime / 100 % 2 == 0)) {
                            g.setColor(COLOR_SELECTED);
                            g.fillRect(ex, ey - 1, ew, itemFont.getHeight() + 2);
                        }
                        if (top && !isEnabled(e)) {
                            color = COLOR_GREY;
                        }
                    }
                    g.setColor(color);
                    drawText(g, text.toString(), ex, ey, ew, list[e + E_STYLE], item ? itemFont : ((list[e + E_STYLE] & 4) != 0 ? titleFont : textFont));
                    break;
                }
                case KIND_SLOT:
                    screen.paintSlot(g, list[e + E_ID], ex, ey, ex + ew, ey + eh, list[e + E_DATA]);
                    break;
                case KIND_HUD:
                    screen.paintHud(g, list[e + E_ID], ex + shift, ey);
                    break;
                case KIND_SPRITE:
                    sprites.draw(g, list[e + E_ID], ex, ey);
                    break;
                case KIND_BOX:
                    drawBox(g, ex, ey, ew, eh);
                    break;
                default:
                    break;
            }
        }
        short title = heads[index][S_TITLE];
        if (title != -1) {
            g.setColor(COLOR_BAR);
            g.fillRect(x, y, w, BAR_HEIGHT);
            g.setColor(COLOR_ITEM);
            g.setFont(titleFont);
            g.drawString(display.getString(title).toString(), x + w / 2, y + (BAR_HEIGHT - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws a framed box of w x h at x, y, as dialogs have. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(COLOR_BOX);
        g.fillRect(x, y, w, h);
        g.setColor(COLOR_FRAME);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws text in the box from x of width w, aligned by style; with a width, broken into lines
     * at spaces (and at '\n') so that each fits.
     */
    private static void drawText(Graphics g, String text, int x, int y, int w, int style, Font font) {
        g.setFont(font);
        int align = style & 3;
        int anchor = align == 0 ? Graphics.LEFT : (align == 1 ? Graphics.HCENTER : Graphics.RIGHT);
        int ax = x + w * align / 2;
        if (isSymbols(text)) {
            drawSymbols(g, text, ax - text.length() * SYMBOL_STEP * align / 2, y + 2);
            return;
        }
        if (w <= 0) {
            g.drawString(text, ax, y, Graphics.TOP | anchor);
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = TextManager.lineEnd(font, text, start, w);
            g.drawSubstring(text, start, end - start, ax, y, Graphics.TOP | anchor);
            y += font.getHeight();
            start = TextManager.nextLine(text, end);
        }
    }

    /**
     * Whether text is made only of the symbols of GameCanvas.buildBar (empty, half and full cell)
     * and appendBits (bit off and on, high bit off and on), which are drawn as shapes.
     */
    private static boolean isSymbols(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (SYMBOLS.indexOf(text.charAt(i)) == -1) {
                return false;
            }
        }
        return text.length() > 0;
    }

    private static void drawSymbols(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++, x += SYMBOL_STEP) {
            switch (SYMBOLS.indexOf(text.charAt(i))) {
                case 0:
                    g.drawRect(x, y, 7, 7);
                    break;
                case 1:
                    g.drawRect(x, y, 7, 7);
                    g.fillRect(x, y, 4, 8);
                    break;
                case 2:
                    g.fillRect(x, y, 8, 8);
                    break;
                case 3:
                    g.drawRect(x + 1, y + 1, 5, 5);
                    break;
                case 4:
                    g.fillRect(x + 1, y + 1, 6, 6);
                    break;
                case 5:
                    g.drawArc(x, y, 7, 7, 0, 360);
                    break;
                default:
                    g.fillArc(x, y, 8, 8, 0, 360);
                    break;
            }
        }
    }
}
