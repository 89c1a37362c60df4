package unnamed;

/**
 * A scene-graph node: a Group or a Mesh.
 */
public abstract class Node extends Transformable {
    public boolean visible = true;
    public int userId;
    /**
     * The Group holding this node, or null.
     */
    Node parent;

    /**
     * A deep copy without a parent: groups copy their children and meshes their appearances.
     */
    public abstract Node duplicate();

    final Node copyTo(Node copy) {
        copyTransformTo(copy);
        copy.visible = visible;
        copy.userId = userId;
        return copy;
    }

    /**
     * This node or the first node below it, depth first, with userId id; null if none.
     */
    public Node find(int id) {
        return userId == id ? this : null;
    }

    /**
     * Sets transform to the one that maps this node's coordinates into target's.
     */
    public void getTransformTo(Node target, Transform transform) {
        Transform world = new Transform();
        postWorld(world);
        transform.setIdentity();
        target.postWorld(transform);
        transform.invert();
        transform.postMultiply(world);
    }

    /**
     * Multiplies result on the right by the transform from this node's coordinates to its root's.
     */
    private void postWorld(Transform result) {
        if (parent != null) {
            parent.postWorld(result);
        }
        postComposite(result);
    }
}
