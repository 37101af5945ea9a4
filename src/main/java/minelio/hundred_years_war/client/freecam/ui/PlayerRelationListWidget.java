/*
 * Scrollable list of PlayerRelationListEntry rows for RelationUI, drawn inside an inset box like
 * TeamListWidget. RelationUI adds each team row directly followed by its members and then tells
 * the list, through setTeamMembers, which row indices belong to which team; the list draws a thin
 * bracket along the left edge from every team row down to its member rows so the grouping stays
 * visible while scrolling. clearEntries drops the grouping together with the rows.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

public class PlayerRelationListWidget extends ContainerObjectSelectionList<PlayerRelationListEntry> {
    private static final int GROUP_LINE_COLOR = 0x90B0B0B0;

    /**
     * Team UUID to the list indices of its member rows, as RelationUI last passed them.
     */
    private final Map<UUID, List<Integer>> teamMembers = new LinkedHashMap<>();

    public PlayerRelationListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        // As in TeamListWidget, the height is y1 - y0 and the separate height argument is unused.
        super(minecraft, width, y1 - y0, y0, itemHeight);
    }

    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    protected void renderListBackground(GuiGraphics guiGraphics) {
        // 不渲染默认列表背景
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
        // 不显示分隔线
    }

    public int getRowWidth() {
        return this.width;
    }

    protected int getScrollbarPosition() {
        return this.getX() + this.width - 6;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= this.getY() && mouseY <= this.getBottom()
                && mouseX >= this.getX() && mouseX <= this.getRight();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        renderTeamGroups(guiGraphics);
    }

    /**
     * For each team with members, a vertical line runs at the row's left edge from the middle of
     * the team row to the middle of its last member row, with a 3-pixel tick at each member. The
     * icons start 5 pixels in, so the bracket never covers them.
     */
    private void renderTeamGroups(GuiGraphics guiGraphics) {
        if (teamMembers.isEmpty()) {
            return;
        }
        int lineX = this.getRowLeft() + 1;
        int half = (this.itemHeight - 4) / 2;
        guiGraphics.enableScissor(this.getX(), this.getY(), this.getRight(), this.getBottom());
        for (Map.Entry<UUID, List<Integer>> team : teamMembers.entrySet()) {
            int teamIndex = indexOfTeam(team.getKey());
            if (teamIndex < 0 || team.getValue().isEmpty()) {
                continue;
            }
            int lastMember = teamIndex;
            for (int member : team.getValue()) {
                if (member < 0 || member >= this.getItemCount()) {
                    continue;
                }
                int middle = this.getRowTop(member) + half;
                guiGraphics.fill(lineX, middle, lineX + 3, middle + 1, GROUP_LINE_COLOR);
                lastMember = Math.max(lastMember, member);
            }
            if (lastMember > teamIndex) {
                guiGraphics.fill(lineX, this.getRowTop(teamIndex) + half,
                        lineX + 1, this.getRowTop(lastMember) + half + 1, GROUP_LINE_COLOR);
            }
        }
        guiGraphics.disableScissor();
    }

    private int indexOfTeam(UUID teamUUID) {
        List<PlayerRelationListEntry> entries = this.children();
        for (int i = 0; i < entries.size(); i++) {
            PlayerRelationListEntry entry = entries.get(i);
            if (entry.getEntryType() == PlayerRelationListEntry.EntryType.TEAM
                    && teamUUID.equals(entry.getPlayerUUID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records which row indices are members of the team; a later call for the same team replaces
     * the earlier list.
     */
    public void setTeamMembers(UUID teamUUID, List<Integer> memberIndices) {
        if (teamUUID == null) {
            return;
        }
        teamMembers.put(teamUUID, memberIndices == null ? List.of() : new ArrayList<>(memberIndices));
    }

    public void clearEntries() {
        super.clearEntries();
        teamMembers.clear();
    }

    /**
     * Returns the new row's index, which RelationUI stores as the team's row position.
     */
    @Override
    public int addEntry(PlayerRelationListEntry entry) {
        return super.addEntry(entry);
    }
}
