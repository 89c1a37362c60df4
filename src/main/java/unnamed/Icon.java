package unnamed;

/**
 * The languages offered on the first-start screen (labels 119 to 124). Their names are written in
 * their own language, so they are here and not in the text bank. The chosen one is kept in
 * GameCanvas's settings as lastSavedOption.
 */
final class Icon {
    private static final String[] NAMES = { "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol", "Portugu\u00eas" };
    /** The language chosen last, -1 before any. */
    static int selected = -1;

    /** The name of language, in buf or in a new buffer when buf is null. */
    static TextBuffer get(int language, int unused, TextBuffer buf) {
        if (buf == null) {
            buf = new TextBuffer(16);
        }
        buf.setLength(0);
        return buf.append(NAMES[language]);
    }

    /** Chooses language option (-1: none); TextSource.reload then reads its bank. */
    static void set(int option) {
        selected = option;
    }
}
