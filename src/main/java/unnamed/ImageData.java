package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An uncompressed BMP file read whole from a stream. The size comes from the BMP header; the
 * file bytes are what a micro3d Texture is made from.
 */
public final class ImageData
{
    public int width;
    public int height;
    private byte[] bytes;
    
    public ImageData(InputStream input) throws IOException {
        bytes = ResourceManager.readAll(input);
        // Width and height are little-endian ints at offsets 18 and 22.
        width = readInt(18);
        height = readInt(22);
    }
    
    private int readInt(int offset) {
        return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | bytes[offset + 3] << 24;
    }
    
    public final byte[] getBytes() {
        return bytes;
    }
}
