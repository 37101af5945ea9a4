/*
 * The team's relations toward other players and teams. Rows come from TeamRelationResponsePacket
 * (requested on open) as TeamRelationListEntry rows: the name tinted by their relation toward the
 * team, and a button cycling the team's own relation. Changes are collected and sent together as
 * one TeamRelationUpdatePacket when saved.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class TeamRelationUI extends HywPanelScreen {
    private static final int ROW_HEIGHT = 22;

    private final UUID teamUUID;
    private final String teamName;
    /**
     * Target UUID to the chosen relation, not yet sent. Insertion order decides the order the
     * updates reach the packet; changing the same target again replaces its value in place.
     */
    private final Map<UUID, RelationSystem.RelationType> pendingChanges = new LinkedHashMap<>();
    /**
     * Null until a cached or fresh response for this team exists; contents shows the loading text
     * while it is null.
     */
    private TeamRelationResponsePacket data;
    /**
     * Null before the first init, which is why fillList returns early when it is called first.
     */
    private RelationList list;

    public TeamRelationUI(Screen parent, UUID teamUUID, String teamName) {
        super(parent, Component.translatable("ui.hundred_years_war.team_relations"), 320, 260);
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        TeamRelationResponsePacket cached = ClientPacketHandler.getLatestTeamRelationData();
        if (cached != null && teamUUID.equals(cached.getTeamUUID())) {
            data = cached;
        }
        ClientPacketHandler.requestTeamRelationData(teamUUID);
    }

    public void onTeamRelationDataUpdate(TeamRelationResponsePacket packet) {
        if (teamUUID.equals(packet.getTeamUUID())) {
            data = packet;
            // Refills the existing list instead of rebuilding all widgets.
            fillList();
        }
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int listTop = UIStyle.getContentTop(top) + 16;
        int listBottom = UIStyle.getBottomButtonY(top, panelHeight) - 6;
        // A new list is made on every init. Its constructor takes only the size and the vertical
        // bounds, so the x position is set next.
        list = addRenderableWidget(new RelationList(minecraft, panelWidth - 24, listTop, listBottom));
        list.setX(x);
        fillList();
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        button(x, buttonY, 70, Component.translatable("ui.hundred_years_war.save"), this::save);
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    private void fillList() {
        if (list == null) {
            return;
        }
        // Clears the list before checking for data, so a refill never leaves old rows behind.
        list.clear();
        if (data == null) {
            return;
        }
        for (Map.Entry<UUID, TeamRelationResponsePacket.RelationEntry> entry : data.getEntries().entrySet()) {
            TeamRelationResponsePacket.RelationEntry relation = entry.getValue();
            // An unsaved choice overrides the server's value, so edits survive a refresh or a
            // rebuild until save sends them.
            RelationSystem.RelationType mine = pendingChanges.getOrDefault(entry.getKey(), relation.getMyRelation());
            // pendingChanges::put is handed to the entry as the sink for its changes, so a cycled
            // relation is stored under that entry's UUID.
            list.add(TeamRelationListEntry.createForRelationUI(relation.getName(), entry.getKey(), mine,
                    relation.getTheirRelation(), list, pendingChanges::put,
                    relation.isTeam() ? TeamRelationListEntry.EntryType.TEAM : TeamRelationListEntry.EntryType.PERSONAL));
        }
    }

    private void save() {
        // With nothing changed, saving just closes the screen.
        if (pendingChanges.isEmpty()) {
            onClose();
            return;
        }
        TeamRelationUpdatePacket packet = new TeamRelationUpdatePacket(teamUUID);
        // Copies every pending change into a single packet, in the order the changes were first
        // made.
        pendingChanges.forEach(packet::addRelationUpdate);
        ClientPacketHandler.sendTeamRelationUpdate(packet);
        // Cleared before asking for fresh data, so the refreshed rows show the server's stored
        // relations; the screen stays open after a save that sent changes.
        pendingChanges.clear();
        ClientPacketHandler.requestTeamRelationData(teamUUID);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top);
        label(g, data == null ? Component.translatable("ui.hundred_years_war.loading") : Component.literal(teamName),
                x, y, panelWidth - 24, RetroUIStyle.ACCENT);
    }

    private static final class RelationList extends ContainerObjectSelectionList<TeamRelationListEntry> {
        RelationList(Minecraft minecraft, int width, int top, int bottom) {
            // The list's height is bottom - top, with fixed 22-pixel rows.
            super(minecraft, width, bottom - top, top, ROW_HEIGHT);
        }

        void clear() {
            clearEntries();
        }

        void add(TeamRelationListEntry entry) {
            addEntry(entry);
        }

        @Override
        public int getRowWidth() {
            // Rows are 8 pixels narrower than the list, which leaves room for the scrollbar placed
            // 6 pixels from the right edge.
            return width - 8;
        }

        @Override
        protected int getScrollbarPosition() {
            return getX() + width - 6;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The inset box is drawn first so that the entries render on top of it.
            UIStyle.drawInsetBox(g, getX(), getY(), width, height);
            super.renderWidget(g, mouseX, mouseY, partialTick);
        }
    }
}
