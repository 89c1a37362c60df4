package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text bank is a UTF-8 file: one "id=text" a line; lines starting with # are comments. Each
 * language of Icon has its bank, with the same ids; English ("/res/text.txt") is also the bank
 * before any choice. The paged text is drawn with the small plain font.
 */
public class TextManager extends TextSource
{
    /** The banks of Icon's languages, in its order. */
    static final String[] BANKS = { "/res/text.txt", "/res/text_fr.txt", "/res/text_de.txt", "/res/text_it.txt",
        "/res/text_es.txt", "/res/text_pt.txt" };
    private final Hashtable strings = new Hashtable();
    private Object[] fonts;
    private final TextBuffer temp = new TextBuffer(32);
    private final TextBuffer[] labels = { new TextBuffer(64), new TextBuffer(64) };
    private int nextLabel;
    private Graphics graphics;
    private final TextBuffer pageText = new TextBuffer(256);
    /** pageText as a String, broken into lines for the box size; null when it must be redone. */
    private String wrapped;
    private int wrapWidth;
    private int wrapHeight;
    private int[] lineStarts = new int[16];
    private int[] lineEnds = new int[16];
    private int lineCount;
    private int linesPerPage;
    private int pageCount;
    private int page;

    public TextBuffer getString(int id) {
        Integer key = new Integer(id);
        TextBuffer text = (TextBuffer) strings.get(key);
        if (text == null) {
            text = new TextBuffer("?" + id);
            strings.put(key, text);
        }
        return text;
    }

    public Object[] getFonts() {
        return fonts;
    }

    public void init() {
        fonts = new Object[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
        };
        reload();
    }

    /**
     * Reads the bank of the language chosen last (Icon.selected). Texts already handed out are
     * refilled in place, so their holders see the bank's text again.
     */
    public void reload() {
        String bank;
        try {
            bank = new String(ResourceManager.readAll(getClass().getResourceAsStream(BANKS[Math.max(Icon.selected, 0)])), "UTF-8");
        }
        catch (IOException ex) {
            return;
        }
        int start = 0;
        int length = bank.length();
        while (start < length) {
            int end = bank.indexOf('\n', start);
            if (end == -1) {
                end = length;
            }
            String line = bank.substring(start, end);
            start = end + 1;
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals <= 0) {
                continue;
            }
            String text = line.substring(equals + 1);
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            TextBuffer buffer = getString(Integer.parseInt(line.substring(0, equals).trim()));
            buffer.setLength(0);
            buffer.append(text);
        }
    }

    public TextBuffer getTempBuffer() {
        return temp;
    }

    public void prepareString(int id) {
        getString(id);
    }

    public void format(TextBuffer out, TextBuffer template, int[] args) {
        out.setLength(0);
        out.appendTemplate(template, null, args);
    }

    public TextBuffer newLabel() {
        TextBuffer label = labels[nextLabel];
        nextLabel ^= 1;
        label.setLength(0);
        return label;
    }

    public TextBuffer appendPageNumber(TextBuffer label) {
        return label.append(page + 1).append("/").append(Math.max(pageCount, 1));
    }

    public void addText(TextBuffer text) {
        labels[nextLabel ^ 1].append(text);
    }

    public void addPageText(TextBuffer text) {
        pageText.append(text);
        wrapped = null;
    }

    public void flush() {
        pageText.setLength(0);
        wrapped = null;
        page = 0;
        pageCount = 0;
    }

    public void turnPage(int direction) {
        if (canShift(direction)) {
            page += direction;
        }
    }

    public boolean canShift(int direction) {
        int target = page + direction;
        return target >= 0 && target < pageCount;
    }

    public void draw(int left, int top, int right, int bottom, int style) {
        Font font = (Font) fonts[0];
        if (wrapped == null || right - left != wrapWidth || bottom - top != wrapHeight) {
            wrap(font, right - left, bottom - top);
        }
        Graphics g = graphics;
        GameResources.setColor(g, style);
        g.setFont(font);
        int y = top;
        int last = Math.min(lineCount, (page + 1) * linesPerPage);
        for (int i = page * linesPerPage; i < last; i++) {
            g.drawSubstring(wrapped, lineStarts[i], lineEnds[i] - lineStarts[i], left, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * End of the line of text that starts at start and is no wider than width: at the last space
     * that fits, inside a word only when the word alone is too wide, or at a '\n'.
     */
    static int lineEnd(Font font, String text, int start, int width) {
        int lastSpace = -1;
        for (int end = start; end < text.length(); end++) {
            char c = text.charAt(end);
            if (c == '\n') {
                return end;
            }
            if (c == ' ') {
                lastSpace = end;
            }
            if (end > start && font.substringWidth(text, start, end + 1 - start) > width) {
                return lastSpace > start ? lastSpace : end;
            }
        }
        return text.length();
    }

    /** Start of the line after the one that ends at end: past the space or '\n' it broke at. */
    static int nextLine(String text, int end) {
        if (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
            return end + 1;
        }
        return end;
    }

    /**
     * Breaks pageText into lines no wider than width (see lineEnd), then counts the pages of the
     * box.
     */
    private void wrap(Font font, int width, int height) {
        String text = wrapped = pageText.toString();
        wrapWidth = width;
        wrapHeight = height;
        lineCount = 0;
        int start = 0;
        while (start < text.length()) {
            int end = lineEnd(font, text, start, width);
            if (lineCount == lineStarts.length) {
                int[] starts = new int[lineCount * 2];
                int[] ends = new int[lineCount * 2];
                System.arraycopy(lineStarts, 0, starts, 0, lineCount);
                System.arraycopy(lineEnds, 0, ends, 0, lineCount);
                lineStarts = starts;
                lineEnds = ends;
            }
            lineStarts[lineCount] = start;
            lineEnds[lineCount] = end;
            lineCount++;
            start = nextLine(text, end);
        }
        linesPerPage = Math.max(1, height / font.getHeight());
        pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
    }
}
