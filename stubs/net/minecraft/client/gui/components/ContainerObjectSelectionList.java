// Stand-in for net.minecraft.client.gui.components.ContainerObjectSelectionList: a selection list whose rows hold their own widgets.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // This stub narrates only the selected row and adds nothing after it; the game's list
        // narrates the hovered row, or else the focused one, and then appends a usage hint.
        E hovered = getSelected();
        if (hovered != null) hovered.updateNarration(output.nest());
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return ContainerEventHandler.super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (focused != null) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
        }

        @Override
        public boolean isFocused() {
            return super.isFocused();
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return super.isMouseOver(mouseX, mouseY);
        }

        public abstract List<? extends NarratableEntry> narratables();

        /**
         * This stub narrates the first child whose priority is not NONE and adds no position text;
         * the game's entry also states the child's place when there are several.
         */
        void updateNarration(NarrationElementOutput output) {
            for (NarratableEntry entry : narratables()) {
                if (entry.narrationPriority() != NarratableEntry.NarrationPriority.NONE) {
                    entry.updateNarration(output.nest());
                    return;
                }
            }
        }
    }
}
