package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Opens the numbered resources of the jar: data streams "/res/<id>.bin", images and textures
 * "/res/<id>.png" and models "/res/<id>.mdl". Textures are kept once loaded, grouped by the
 * category GameCanvas.getModelCategory gives their id; setTextureLimit limits how many a category
 * keeps (-1 = no limit) and release drops a whole category.
 */
public final class ResourceManager
{
    private Hashtable textures;
    private int[] limits;
    private int[] counts;
    
    public ResourceManager() {
        textures = new Hashtable();
        limits = new int[17];
        counts = new int[17];
        for (int i = 0; i < limits.length; i++) {
            limits[i] = -1;
        }
    }
    
    /**
     * A new stream on each call, so a table can be read twice. Null when the resource is absent.
     */
    public final InputStream openStream(int id) {
        return getClass().getResourceAsStream("/res/" + id + ".bin");
    }
    
    /**
     * The rest of input, which is then closed.
     */
    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        input.close();
        return output.toByteArray();
    }
    
    /**
     * Sets how many textures of category are kept; -1 keeps all of them.
     */
    public final void setTextureLimit(int category, int limit) {
        limits[category] = limit;
    }
    
    /**
     * Reads a new node tree on each call, so the caller may attach it anywhere. Null when the
     * model is absent or cannot be read.
     */
    public final Node loadModel(int id) {
        InputStream stream = getClass().getResourceAsStream("/res/" + id + ".mdl");
        if (stream == null) {
            return null;
        }
        DataInputStream input = new DataInputStream(stream);
        Node node = null;
        try {
            node = readNode(input);
        }
        catch (IOException ex) {}
        try {
            input.close();
        }
        catch (IOException ex) {}
        return node;
    }
    
    /**
     * A node is a type byte (0 Group, 1 Mesh) and its user id, then for a Group its child count
     * and children, for a Mesh its appearance count.
     */
    private static Node readNode(DataInputStream input) throws IOException {
        byte type = input.readByte();
        int userId = input.readInt();
        Node node;
        if (type == 0) {
            Group group = new Group();
            byte children = input.readByte();
            for (int i = 0; i < children; i++) {
                group.addChild(readNode(input));
            }
            node = group;
        }
        else {
            node = new Mesh(input.readByte());
        }
        node.userId = userId;
        return node;
    }
    
    /**
     * A kept texture is returned as it is; otherwise the image is loaded and kept if its
     * category has room.
     */
    public final ImageSource loadTexture(int id) {
        Integer key = new Integer(id);
        ImageSource texture = (ImageSource) textures.get(key);
        if (texture == null) {
            texture = new ImageSource(loadImage(id));
            int category = GameCanvas.getInstance().getModelCategory(id);
            if (limits[category] == -1 || counts[category] < limits[category]) {
                textures.put(key, texture);
                counts[category]++;
            }
        }
        return texture;
    }
    
    /**
     * Null when the image is absent.
     */
    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Drops every kept texture of the category.
     */
    public final void release(int category) {
        GameCanvas canvas = GameCanvas.getInstance();
        Hashtable kept = new Hashtable();
        Enumeration keys = textures.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if (canvas.getModelCategory(key.intValue()) != category) {
                kept.put(key, textures.get(key));
            }
        }
        textures = kept;
        counts[category] = 0;
    }
}
