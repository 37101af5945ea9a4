// Stand-in for net.minecraft.client.gui.components.AbstractSelectionList: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    public abstract static class Entry<E extends AbstractSelectionList.Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
    }
}
