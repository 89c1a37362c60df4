package unnamed;

/**
 * The option list of the first-start screen.
 */
final class Icon {

    static TextBuffer get(int i, int unused, TextBuffer buf) {
        return null;
    }

    static void set(short option) {
    }
}
