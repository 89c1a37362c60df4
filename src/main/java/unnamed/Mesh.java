package unnamed;

/**
 * A drawable node with a fixed number of appearance slots, which start empty.
 */
public class Mesh extends Node {
    private final Appearance[] appearances;

    public Mesh(int appearanceCount) {
        appearances = new Appearance[appearanceCount];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /**
     * Appearances and their textures are copied too, so retexturing the copy leaves this mesh as
     * it is.
     */
    public Node duplicate() {
        Mesh copy = (Mesh) copyTo(new Mesh(appearances.length));
        for (int i = 0; i < appearances.length; i++) {
            Appearance appearance = appearances[i];
            if (appearance != null) {
                Appearance created = new Appearance();
                if (appearance.texture != null) {
                    created.texture = new ImageTexture(appearance.texture.image);
                }
                copy.appearances[i] = created;
            }
        }
        return copy;
    }
}
