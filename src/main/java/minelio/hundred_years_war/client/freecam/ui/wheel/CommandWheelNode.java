/*
 * One entry of the command wheel tree: a translation key for its label, an optional action run
 * when its wedge is clicked, and its children. Dynamic nodes also carry a state string that the
 * tree refreshes and the wheel shows in the label; a border colour, when set, outlines the wedge.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CommandWheelNode {
    private final String titleKey;
    private final List<CommandWheelNode> children = new ArrayList<>();
    private CommandWheelNode parent;
    private Consumer<CommandWheelNode> action;
    private boolean dynamic;
    private String state;
    private Integer borderColor;

    public CommandWheelNode(String titleKey) {
        this(titleKey, null);
    }

    public CommandWheelNode(String titleKey, Consumer<CommandWheelNode> action) {
        this.titleKey = titleKey;
        this.action = action;
    }

    public void addChild(CommandWheelNode child) {
        child.parent = this;
        children.add(child);
    }

    public List<CommandWheelNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public CommandWheelNode getParent() {
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public void setAction(Consumer<CommandWheelNode> action) {
        this.action = action;
    }

    public Consumer<CommandWheelNode> getAction() {
        return action;
    }

    /**
     * The action receives this node, so one lambda can serve several nodes.
     */
    public void executeAction() {
        if (action != null) {
            action.accept(this);
        }
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setBorderColor(Integer borderColor) {
        this.borderColor = borderColor;
    }

    public Integer getBorderColor() {
        return borderColor;
    }
}
