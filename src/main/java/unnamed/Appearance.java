/*
 * Plain holder for one texture reference, which stays null until a caller assigns it.
 */
package unnamed;

public class Appearance {
    public ImageTexture texture;

    public Appearance() {
    }
}
