package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Texts, fonts and text drawing for the screens: the text bank, scratch and label buffers,
 * template formatting and a paged text box. TextManager is the implementation.
 */
public abstract class TextSource
{
    /**
     * The shared buffer of a text of the bank. An id without a text gives a visible stand-in
     * ("?" and the id) rather than an error.
     */
    public abstract TextBuffer getString(int id);

    /**
     * Fonts (javax.microedition.lcdui.Font): small plain, small bold, medium plain, medium bold,
     * large bold.
     */
    public abstract Object[] getFonts();

    /** Makes the fonts and reads the text bank. */
    public abstract void init();

    /**
     * Reads the text bank of the language chosen last into the shared buffers, undoing any change
     * made to them.
     */
    public abstract void reload();

    /** One shared scratch buffer. */
    public abstract TextBuffer getTempBuffer();

    /** Makes sure the shared buffer of id exists. */
    public abstract void prepareString(int id);

    /**
     * Replaces out with template, each % filled with the next of args (%% is a literal %).
     */
    public abstract void format(TextBuffer out, TextBuffer template, int[] args);

    /**
     * An empty buffer for a label. Two are used in turn, so a label stays valid while the next one
     * is built.
     */
    public abstract TextBuffer newLabel();

    /** Appends the page number of the paged text to label, as "page/pages", and returns it. */
    public abstract TextBuffer appendPageNumber(TextBuffer label);

    /** Appends text to the label that newLabel handed out last. */
    public abstract void addText(TextBuffer text);

    /** Adds text to the paged text. */
    public abstract void addPageText(TextBuffer text);

    /** Empties the paged text and goes back to its first page. */
    public abstract void flush();

    /** Turns the paged text one page forward (1) or back (-1), when there is a page that way. */
    public abstract void turnPage(int direction);

    /** Whether the paged text has a page one step forward (1) or back (-1). */
    public abstract boolean canShift(int direction);

    /**
     * Draws the current page of the paged text, wrapped to the box, in colour style
     * (GameResources.setColor), with the graphics given to setGraphics.
     */
    public abstract void draw(int left, int top, int right, int bottom, int style);

    /** The graphics draw uses; set before the screen's paint call-backs. */
    public abstract void setGraphics(Graphics g);
}
