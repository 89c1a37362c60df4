package unnamed;

/**
 * The game's mutable text: a char array and a length. The array grows on demand, so characters
 * may be written at or past length() and the length set afterwards; setLength keeps the
 * characters already written.
 */
public class TextBuffer
{
    private char[] chars;
    private int length;

    public TextBuffer(String text) {
        chars = text.toCharArray();
        length = chars.length;
    }

    public TextBuffer(int capacity) {
        chars = new char[capacity];
        length = 0;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            char[] grown = new char[Math.max(capacity, chars.length * 2 + 16)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }

    public final TextBuffer append(TextBuffer text) {
        ensureCapacity(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
        return this;
    }

    public final TextBuffer append(String text) {
        int count = text.length();
        ensureCapacity(length + count);
        text.getChars(0, count, chars, length);
        length += count;
        return this;
    }

    public final TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    /**
     * A longer length keeps whatever characters were written there with setCharAt.
     */
    public final void setLength(int length) {
        ensureCapacity(length);
        this.length = length;
    }

    public final int length() {
        return length;
    }

    public final char charAt(int index) {
        return chars[index];
    }

    /**
     * Any index is legal, also length() and beyond; the length itself is left to the caller.
     */
    public final void setCharAt(int index, char c) {
        ensureCapacity(index + 1);
        chars[index] = c;
    }

    /**
     * Drops the text from index on; clear(0) empties the buffer.
     */
    public final void clear(int index) {
        length = index;
    }

    /**
     * Fills this template's one text argument: a new buffer with every % replaced by arg (%% is a
     * literal %). The template and arg are left unchanged, so arg may be the buffer the caller
     * then overwrites with the result.
     */
    public final TextBuffer format(TextBuffer arg) {
        TextBuffer out = new TextBuffer(length + arg.length);
        out.appendTemplate(this, arg, null);
        return out;
    }

    /**
     * Appends template with each % replaced by text, or by the next of args when text is null;
     * %% gives a literal %.
     */
    final void appendTemplate(TextBuffer template, TextBuffer text, int[] args) {
        int next = 0;
        for (int i = 0; i < template.length; i++) {
            char c = template.chars[i];
            if (c != '%') {
                setCharAt(length++, c);
            }
            else if (i + 1 < template.length && template.chars[i + 1] == '%') {
                setCharAt(length++, '%');
                i++;
            }
            else if (text != null) {
                append(text);
            }
            else {
                append(args[next++]);
            }
        }
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
