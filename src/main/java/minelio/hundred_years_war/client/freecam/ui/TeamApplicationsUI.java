/*
 * Pending applications to join the player's team, requested with TeamApplicationsRequestPacket and
 * refreshed through onApplicationsDataUpdate. Each applicant can be accepted or rejected; both go
 * out as team management requests, after which the list is requested again.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsResponsePacket;

public class TeamApplicationsUI extends HywPanelScreen {
    private static final int ROW_HEIGHT = 22;

    private UUID teamUUID;
    /**
     * Starts as an empty list rather than null, so pages() and both row loops work before any data
     * arrives; each update replaces the whole list.
     */
    private List<TeamApplicationsResponsePacket.Applicant> applicants = List.of();
    private int page;

    public TeamApplicationsUI(Screen parent) {
        super(parent, Component.translatable("ui.hundred_years_war.team_applications"), 280, 230);
        // Shows the last cached response straight away, then still asks the server for a fresh
        // one, which lands in onApplicationsDataUpdate.
        TeamApplicationsResponsePacket cached = ClientPacketHandler.getLatestTeamApplicationsData();
        if (cached != null) {
            teamUUID = cached.getTeamUUID();
            applicants = cached.getApplicants();
        }
        ClientPacketHandler.requestTeamApplications();
    }

    public void onApplicationsDataUpdate(TeamApplicationsResponsePacket packet) {
        teamUUID = packet.getTeamUUID();
        applicants = packet.getApplicants();
        // Keeps the page inside the new range: with page 2 and a list shrunk to 2 pages, the page
        // becomes min(2, 1) = 1; an empty list gives pages() = 0, and max(0, -1) keeps the page at
        // 0.
        page = Math.min(page, Math.max(0, pages() - 1));
        rebuildWidgets();
    }

    private int rowsPerPage() {
        // Fits as many 22-pixel rows as the space between the content top and the bottom button
        // row holds, less a 4-pixel margin; for a 170-pixel gap, (170 - 4) / 22 = 7. The floor of
        // 1 keeps pages() from dividing by zero.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - UIStyle.getContentTop(top) - 4) / ROW_HEIGHT);
    }

    private int pages() {
        // Ceiling division: 15 applicants at 7 per page give (15 + 6) / 7 = 3 pages, and 0
        // applicants give 0.
        return (applicants.size() + rowsPerPage() - 1) / rowsPerPage();
    }

    private void decide(String action, UUID applicant) {
        // teamUUID stays null until some response has been seen, and until then accept and reject
        // do nothing.
        if (teamUUID != null) {
            ClientPacketHandler.requestTeamManage(teamUUID, action, applicant);
            // The decided row stays on screen until the requested list comes back through
            // onApplicationsDataUpdate and rebuilds the widgets.
            ClientPacketHandler.requestTeamApplications();
        }
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int right = UIStyle.getContentRight(left, panelWidth);
        int y = UIStyle.getContentTop(top);
        int start = page * rowsPerPage();
        // Walks the same index range as the name loop in contents, so each pair of buttons sits on
        // the same row as its name.
        for (int i = start; i < Math.min(applicants.size(), start + rowsPerPage()); i++) {
            UUID id = applicants.get(i).getPlayerUUID();
            // The accept button spans right-104 to right-54 and the reject button right-50 to
            // right, leaving a 4-pixel gap between them.
            button(right - 104, y, 50, Component.translatable("ui.hundred_years_war.team_accept"), () -> decide("accept", id));
            button(right - 50, y, 50, Component.translatable("ui.hundred_years_war.team_reject"), () -> decide("reject", id));
            y += ROW_HEIGHT;
        }
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        if (pages() > 1) {
            // The active flags are worked out when the widgets are built; each page change calls
            // rebuildWidgets so that both arrows are checked again.
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        button(right - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top);
        if (applicants.isEmpty()) {
            label(g, Component.translatable("ui.hundred_years_war.team_no_applications"), x, y + 6, panelWidth - 24, RetroUIStyle.MUTED);
            return;
        }
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(applicants.size(), start + rowsPerPage()); i++) {
            label(g, Component.literal(applicants.get(i).getPlayerName()), x, y + 6, panelWidth - 140, RetroUIStyle.TEXT);
            y += ROW_HEIGHT;
        }
    }
}
