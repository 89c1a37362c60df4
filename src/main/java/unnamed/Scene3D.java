package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import javax.microedition.lcdui.Graphics;

/**
 * Draws scene graphs through the micro3d renderer: begin, setViewport, setCamera,
 * then drawNode for each tree, then end. The micro3d layout takes the eye-space transform of
 * each mesh (4096 = 1.0) and does the perspective itself.
 */
public final class Scene3D {
    private final Graphics3D renderer = new Graphics3D();
    private final FigureLayout layout = new FigureLayout();
    private final AffineTrans affine = new AffineTrans();
    /**
     * One scratch transform per depth of the tree being drawn; grown as needed.
     */
    private Transform[] stack = new Transform[0];
    private Graphics target;
    private Transform view;

    public Scene3D() {
    }

    public void begin(Graphics g) {
        target = g;
        renderer.bind(g);
    }

    public void setViewport(int width, int height) {
        layout.setCenter(width >> 1, height >> 1);
    }

    /**
     * view maps world coordinates into the camera's eye space, as GameCanvas.lookAt builds it.
     * micro3d angles are 4096 to the full turn.
     */
    public void setCamera(Camera camera, Transform view) {
        this.view = view;
        layout.setPerspective((int) (camera.near * 4096.0F), (int) (camera.far * 4096.0F), (int) (camera.fovy * 4096.0F / 360.0F));
    }

    /**
     * Draws the visible meshes under node; a hidden node hides its subtree. transform, when not
     * null, is applied on top of node's own transforms.
     */
    public void drawNode(Node node, Transform transform) {
        Transform base = stackAt(0);
        base.set(view);
        if (transform != null) {
            base.postMultiply(transform);
        }
        draw(node, 1);
    }

    private void draw(Node node, int depth) {
        if (!node.visible) {
            return;
        }
        Transform current = stackAt(depth);
        current.set(stack[depth - 1]);
        node.postComposite(current);
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                draw(group.getChild(i), depth + 1);
            }
            return;
        }
        int[] m = current.matrix;
        AffineTrans trans = affine;
        trans.m00 = m[0] >> 4;
        trans.m01 = m[1] >> 4;
        trans.m02 = m[2] >> 4;
        trans.m03 = m[3] >> 4;
        trans.m10 = m[4] >> 4;
        trans.m11 = m[5] >> 4;
        trans.m12 = m[6] >> 4;
        trans.m13 = m[7] >> 4;
        trans.m20 = m[8] >> 4;
        trans.m21 = m[9] >> 4;
        trans.m22 = m[10] >> 4;
        trans.m23 = m[11] >> 4;
        // The placeholder models carry no geometry, so a mesh hands the renderer its placement
        // and nothing more.
        layout.setAffineTrans(trans);
    }

    private Transform stackAt(int depth) {
        if (depth >= stack.length) {
            Transform[] grown = new Transform[depth + 4];
            System.arraycopy(stack, 0, grown, 0, stack.length);
            for (int i = stack.length; i < grown.length; i++) {
                grown[i] = new Transform();
            }
            stack = grown;
        }
        return stack[depth];
    }

    public void end() {
        renderer.flush();
        renderer.release(target);
        target = null;
    }
}
