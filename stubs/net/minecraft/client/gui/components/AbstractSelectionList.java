// Stand-in for net.minecraft.client.gui.components.AbstractSelectionList: a scrolling list of fixed-height rows with one selected row.
package net.minecraft.client.gui.components;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new TrackedList();
    private double scrollAmount;
    private boolean scrolling;
    private E selected;
    private E hovered;
    private GuiEventListener focusedEntry;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, CommonComponents.EMPTY);
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E selected) {
        this.selected = selected;
    }

    public List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected void replaceEntries(Collection<E> entries) {
        clearEntries();
        children.addAll(entries);
    }

    protected E getEntry(int index) {
        return children.get(index);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected boolean removeEntry(E entry) {
        boolean removed = children.remove(entry);
        if (removed && entry == selected) selected = null;
        return removed;
    }

    protected int getItemCount() {
        return children.size();
    }

    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2;
        int center = getX() + width / 2;
        int relative = Mth.floor(mouseY - getY()) + (int) getScrollAmount() - 4;
        int index = relative / itemHeight;
        return mouseX >= center - half && mouseX <= center + half && index >= 0 && relative >= 0 && index < getItemCount()
                ? children.get(index) : null;
    }

    protected int getMaxPosition() {
        return getItemCount() * itemHeight + 4;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        renderListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        renderListItems(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
        renderListSeparators(graphics);
    }

    /**
     * Draws nothing here, unlike the real list, which draws separator textures at its top and
     * bottom edges.
     */
    protected void renderListSeparators(GuiGraphics graphics) {
    }

    /**
     * Draws nothing here, unlike the real list, which draws a background texture behind its rows.
     */
    protected void renderListBackground(GuiGraphics graphics) {
    }

    protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        int rowHeight = itemHeight - 4;
        for (int i = 0; i < getItemCount(); i++) {
            int top = getRowTop(i);
            if (getRowBottom(i) >= getY() && top <= getBottom()) {
                E entry = getEntry(i);
                entry.render(graphics, i, top, left, rowWidth, rowHeight, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
    }

    protected void ensureVisible(E entry) {
        int top = getRowTop(children.indexOf(entry));
        int above = top - getY() - 4 - itemHeight;
        if (above < 0) scroll(above);
        int below = getBottom() - top - itemHeight - itemHeight;
        if (below < 0) scroll(-below);
    }

    private void scroll(int amount) {
        setScrollAmount(getScrollAmount() + amount);
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Mth.clamp(amount, 0.0, getMaxScroll());
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isValidClickButton(button)) return false;
        scrolling = button == 0 && mouseX >= getScrollbarPosition() && mouseX < getScrollbarPosition() + 6;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null) {
            if (entry.mouseClicked(mouseX, mouseY, button)) {
                setFocused(entry);
                return true;
            }
        }
        return scrolling;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (focusedEntry != null) focusedEntry.mouseReleased(mouseX, mouseY, button);
        scrolling = false;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (focusedEntry != null && button == 0 && focusedEntry.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (button == 0 && scrolling) {
            int max = Math.max(1, getMaxScroll());
            int barHeight = Mth.clamp((int) ((float) (height * height) / getMaxPosition()), 32, height - 8);
            double step = Math.max(1.0, (double) max / (height - barHeight));
            setScrollAmount(getScrollAmount() + dragY * step);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(getScrollAmount() - scrollY * itemHeight / 2.0);
        return true;
    }

    public void setFocused(GuiEventListener listener) {
        focusedEntry = listener;
    }

    public GuiEventListener getFocused() {
        return focusedEntry;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) getScrollAmount() + index * itemHeight;
    }

    protected int getRowBottom(int index) {
        return getRowTop(index) + itemHeight;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;
        private boolean focused;

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY,
                boolean hovering, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        public Component getNarration() {
            return CommonComponents.EMPTY;
        }
    }

    /** Keeps each entry's back-reference to its list up to date. */
    private class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return delegate.get(index);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            return delegate.set(index, entry);
        }

        @Override
        public void add(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            delegate.add(index, entry);
        }

        @Override
        public E remove(int index) {
            return delegate.remove(index);
        }
    }
}
