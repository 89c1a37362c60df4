package unnamed;

public class ImageTexture {
    /**
     * The filter mode set by the last setDefaultFilter call.
     */
    static int defaultFilter;
    ImageSource image;

    public ImageTexture(ImageSource image) {
        this.image = image;
    }

    public void setImage(ImageSource image) {
        this.image = image;
    }

    public static void setDefaultFilter(int filter) {
        defaultFilter = filter;
    }
}
