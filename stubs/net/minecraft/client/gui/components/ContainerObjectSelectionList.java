// Stand-in for net.minecraft.client.gui.components.ContainerObjectSelectionList: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public abstract static class Entry<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList.Entry<E> {
    }
}
