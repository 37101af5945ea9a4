/*
 * A node in the manual's tree, holding a title key and a content key. Children are attached
 * through child(), which also sets the back-link to the parent. That link lets the tree be walked
 * both up and down.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

public class ManualNode {
    private final String titleKey;

    private final String contentKey;

    private final List<ManualNode> children = new ArrayList<>();

    private ManualNode parent;

    public ManualNode(String titleKey, String contentKey) {
        this.titleKey = titleKey;
        this.contentKey = contentKey;
    }

    public ManualNode child(ManualNode child) {
        // Returns this rather than the child, so calls chain to build siblings. Adding a node to a
        // second parent moves its back-link there, but it stays in the first list as well.
        child.parent = this;
        this.children.add(child);
        return this;
    }

    public String getTitleKey() {
        return this.titleKey;
    }

    public String getContentKey() {
        return this.contentKey;
    }

    public List<ManualNode> getChildren() {
        // This is the live list, not a copy.
        return this.children;
    }

    public ManualNode getParent() {
        return this.parent;
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    public boolean hasParent() {
        return this.parent != null;
    }
}
