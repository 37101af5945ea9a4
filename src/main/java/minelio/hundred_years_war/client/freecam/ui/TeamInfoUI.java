/*
 * Read-only member list of the player's team: each member with their role, requested from the
 * server (TeamMembersRequestPacket) and refreshed through onMembersDataUpdate. Long lists page.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;

public class TeamInfoUI extends HywPanelScreen {
    private static final int ROW_HEIGHT = 14;

    /**
     * Fixed for the life of the screen; member packets for any other team are ignored.
     */
    private final UUID teamUUID;
    private final String teamName;
    private List<TeamMembersResponsePacket.Member> members = List.of();
    private int page;

    public TeamInfoUI(Screen parent, UUID teamUUID, String teamName) {
        super(parent, Component.translatable("ui.hundred_years_war.team_info"), 260, 230);
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        TeamMembersResponsePacket cached = ClientPacketHandler.getLatestTeamMembersData();
        // The cache is used only when it belongs to this team; otherwise another team's members
        // would flash up until the request answers.
        if (cached != null && teamUUID.equals(cached.getTeamUUID())) {
            members = cached.getMembers();
        }
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }

    public void onMembersDataUpdate(TeamMembersResponsePacket packet) {
        if (teamUUID.equals(packet.getTeamUUID())) {
            members = packet.getMembers();
            // Clamps the page to the new page count in the same way as the other team screens, so
            // a shorter list never leaves the page past the end.
            page = Math.min(page, Math.max(0, pages() - 1));
            rebuildWidgets();
        }
    }

    private int rowsPerPage() {
        // The 20 pixels set aside cover the 16-pixel team-name line and the inset box's 2-pixel
        // border on each side; a 180-pixel gap gives (180 - 20) / 14 = 11 rows.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - UIStyle.getContentTop(top) - 20) / ROW_HEIGHT);
    }

    private int pages() {
        return (members.size() + rowsPerPage() - 1) / rowsPerPage();
    }

    @Override
    protected void init() {
        super.init();
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        int x = UIStyle.getContentLeft(left);
        // The arrows appear only when more than one page exists; the back button is always built.
        if (pages() > 1) {
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        label(g, Component.literal(teamName), x, y, w, RetroUIStyle.ACCENT);
        y += 16;
        // The box is sized for a full page of rows, so it keeps the same height on a short last
        // page.
        UIStyle.drawInsetBox(g, x - 2, y - 2, w + 4, rowsPerPage() * ROW_HEIGHT + 4);
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(members.size(), start + rowsPerPage()); i++) {
            TeamMembersResponsePacket.Member member = members.get(i);
            // The name is limited to w - 80 so it stops before the role column, which starts at x
            // + w - 74 and is 72 wide.
            label(g, Component.literal(member.getPlayerName()), x + 2, y + 2, w - 80, RetroUIStyle.TEXT);
            // The role enum name, lowercased with Locale.ROOT, becomes the key suffix, so ADMIN
            // always maps to team_role.admin whatever the player's locale.
            label(g, Component.translatable("ui.hundred_years_war.team_role." + member.getRole().name().toLowerCase(Locale.ROOT)),
                    x + w - 74, y + 2, 72, RetroUIStyle.MUTED);
            y += ROW_HEIGHT;
        }
    }
}
