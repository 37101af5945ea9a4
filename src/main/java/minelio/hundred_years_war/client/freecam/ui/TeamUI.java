/*
 * Entry screen of the team menu. It asks the server for the player's team (TeamInfoRequestPacket)
 * and shows the cached answer until the fresh one arrives through onTeamDataUpdate. A player in a
 * team sees its name, owner and size with buttons for the member list, management (owner and
 * admins only) and leaving; a player in no team can join or create one.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamInfoResponsePacket;

public class TeamUI extends HywPanelScreen {
    /**
     * May be null: either no cached answer existed or none has arrived yet. A packet with a null
     * team UUID means the player is in no team.
     */
    private TeamInfoResponsePacket data;

    public TeamUI(Screen parent) {
        super(parent, Component.translatable("ui.hundred_years_war.team_ui"), 240, 190);
        // Uses the last cached answer at once and refreshes it with a new request;
        // onTeamDataUpdate swaps in the reply and rebuilds the buttons.
        this.data = ClientPacketHandler.getLatestTeamData();
        ClientPacketHandler.requestTeamData();
    }

    public void onTeamDataUpdate(TeamInfoResponsePacket packet) {
        this.data = packet;
        rebuildWidgets();
    }

    private boolean inTeam() {
        return data != null && data.getTeamUUID() != null;
    }

    private boolean canManage() {
        if (!inTeam() || minecraft == null || minecraft.player == null) {
            return false;
        }
        // Management rights are decided by comparing the player's profile name with the owner name
        // and admin names in the packet.
        String self = minecraft.player.getGameProfile().getName();
        return self.equals(data.getOwnerName()) || data.getAdmins().contains(self);
    }

    @Override
    protected void init() {
        super.init();
        int buttonWidth = 140;
        int x = left + (panelWidth - buttonWidth) / 2;
        // Buttons start 48 pixels below the content top, under the three info lines that contents
        // draws at 0, 12 and 24.
        int y = UIStyle.getContentTop(top) + 48;
        if (inTeam()) {
            button(x, y, buttonWidth, Component.translatable("ui.hundred_years_war.team_info"),
                    () -> minecraft.setScreen(new TeamInfoUI(this, data.getTeamUUID(), data.getTeamName())));
            if (canManage()) {
                button(x, y + 24, buttonWidth, Component.translatable("ui.hundred_years_war.team_manage"),
                        () -> minecraft.setScreen(new TeamManageUI(this, data.getTeamUUID(), data.getTeamName(),
                                data.getOwnerName(), data.getMembers(), data.getAdmins(), data.getPendingApplications())));
            }
            // The leave button keeps the third slot even when there is no manage button, which
            // leaves a gap in the middle for non-managers.
            button(x, y + 48, buttonWidth, Component.translatable("ui.hundred_years_war.team_leave"), () -> {
                ClientPacketHandler.requestLeaveTeam(data.getTeamUUID());
                // Requests the team info again right after leaving; when the reply arrives,
                // onTeamDataUpdate rebuilds the screen, which then offers join and create.
                ClientPacketHandler.requestTeamData();
            });
        } else {
            button(x, y, buttonWidth, Component.translatable("ui.hundred_years_war.team_join"),
                    () -> minecraft.setScreen(new TeamJoinUI(this)));
            button(x, y + 24, buttonWidth, Component.translatable("ui.hundred_years_war.team_create"),
                    () -> minecraft.setScreen(new TeamCreateUI(this)));
        }
        button(UIStyle.getContentRight(left, panelWidth) - 60, UIStyle.getBottomButtonY(top, panelHeight), 60,
                Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top);
        int w = panelWidth - 24;
        if (data == null) {
            label(g, Component.translatable("ui.hundred_years_war.loading"), x, y, w, RetroUIStyle.MUTED);
        } else if (inTeam()) {
            // Counts one owner plus the admins and members: 2 admins and 5 members give 8.
            int size = 1 + data.getAdmins().size() + data.getMembers().size();
            label(g, Component.translatable("ui.hundred_years_war.team_name", data.getTeamName()), x, y, w, RetroUIStyle.TEXT);
            label(g, Component.translatable("ui.hundred_years_war.team_owner", data.getOwnerName()), x, y + 12, w, RetroUIStyle.MUTED);
            label(g, Component.translatable("ui.hundred_years_war.team_size", size), x, y + 24, w, RetroUIStyle.MUTED);
        } else {
            label(g, Component.translatable("ui.hundred_years_war.no_team"), x, y, w, RetroUIStyle.MUTED);
        }
    }
}
