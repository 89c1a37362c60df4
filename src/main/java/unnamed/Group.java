/*
 * Holds an ordered list of child nodes, linking each added child back to this group so
 * Node.postWorld can chain transforms to the root; duplicate and find recurse over the children
 * depth first.
 */
package unnamed;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public Group() {
    }

    public void addChild(Node child) {
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        // The parent link is cleared only when the child was actually held here.
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Node duplicate() {
        Group copy = (Group) copyTo(new Group());
        for (int i = 0; i < children.size(); i++) {
            // Going through addChild gives each copied child the new group as its parent.
            copy.addChild(getChild(i).duplicate());
        }
        return copy;
    }

    public Node find(int id) {
        if (userId == id) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Node found = getChild(i).find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
