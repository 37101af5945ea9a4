/*
 * Scrollable list of TeamListEntry rows drawn inside an inset box; the default background and
 * separators are suppressed, and rows span the full widget width.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

public class TeamListWidget extends ContainerObjectSelectionList<TeamListEntry> {
    public TeamListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        // The height is taken as y1 - y0, and the separate height argument is not used; width is
        // passed through unchanged.
        super(minecraft, width, y1 - y0, y0, itemHeight);
    }

    // 设置列表的左边界位置
    public void setLeftPos(int leftPos) {
        // The constructor fixes only the Y range, so callers set X here.
        this.setX(leftPos);
    }

    protected void renderListBackground(GuiGraphics guiGraphics) {
        // 不渲染默认列表背景
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
        // 不显示分隔线
    }

    public int getRowWidth() {
        // Rows take the whole widget width, so each entry's width equals the list's width.
        return this.width; // 保持与宽度一致
    }

    protected int getScrollbarPosition() {
        return this.getX() + this.width - 6; // 调整滚动条位置
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Inclusive on all four edges.
        return mouseY >= this.getY() && mouseY <= this.getBottom()
                && mouseX >= this.getX() && mouseX <= this.getRight();
    }

    // 重写渲染方法，添加容器背景和边框
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The inset box is drawn first so the rows render on top of it.
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());

        // 调用父类的渲染方法
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void clearEntries() {
        super.clearEntries();
    }
    
    @Override
    public int addEntry(TeamListEntry entry) {
        super.addEntry(entry);
        return 0;
    }
}
