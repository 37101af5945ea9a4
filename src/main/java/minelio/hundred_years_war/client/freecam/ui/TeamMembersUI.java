/*
 * Member management for a team owner or admin. Until the server's member list (with UUIDs and
 * roles) arrives, the names handed over by TeamManageUI are shown without actions. Each row then
 * offers promote or demote and kick, and for the owner also handing over ownership; role changes
 * go through sendTeamMemberRolesUpdate, kicks through requestTeamManage. The server answers every
 * change with a fresh member list.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket.Member.Role;

public class TeamMembersUI extends HywPanelScreen {
    private static final int ROW_HEIGHT = 22;

    private final UUID teamUUID;
    private final String teamName;
    /**
     * Filled owner first, then admins, then members; shown only until the server list arrives.
     */
    private final List<String> initialNames = new ArrayList<>();
    /**
     * Null until the first response for this team. Null switches rowCount, init and contents to
     * the name-only placeholder mode.
     */
    private List<TeamMembersResponsePacket.Member> members;
    private int page;

    public TeamMembersUI(Screen parent, UUID teamUUID, String teamName, String ownerName, List<String> members, List<String> admins) {
        super(parent, Component.translatable("ui.hundred_years_war.team_members"), 300, 240);
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        // A null or empty owner name is skipped. The two lists are passed to addAll, so neither
        // may be null.
        if (ownerName != null && !ownerName.isEmpty()) {
            initialNames.add(ownerName);
        }
        initialNames.addAll(admins);
        initialNames.addAll(members);
        ClientPacketHandler.requestTeamMembers(teamUUID);
    }

    public void updateMembersFromResponse(TeamMembersResponsePacket packet) {
        if (teamUUID.equals(packet.getTeamUUID())) {
            members = packet.getMembers();
            // Besides keeping the page in range, this switches the page count from the placeholder
            // names to the server list, which can have a different length.
            page = Math.min(page, Math.max(0, pages() - 1));
            rebuildWidgets();
        }
    }

    private int rowsPerPage() {
        // The 20 pixels set aside cover the 16-pixel team-name line that contents draws above the
        // rows, plus a small margin.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - UIStyle.getContentTop(top) - 20) / ROW_HEIGHT);
    }

    private int rowCount() {
        return members != null ? members.size() : initialNames.size();
    }

    private int pages() {
        return (rowCount() + rowsPerPage() - 1) / rowsPerPage();
    }

    private Role selfRole() {
        // Without a list or a player, or when the player is not in the list, the role falls back
        // to MEMBER, which gets no action buttons at all.
        if (members == null || minecraft == null || minecraft.player == null) {
            return Role.MEMBER;
        }
        UUID self = minecraft.player.getUUID();
        return members.stream().filter(m -> m.getPlayerUUID().equals(self)).map(TeamMembersResponsePacket.Member::getRole)
                .findFirst().orElse(Role.MEMBER);
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int right = UIStyle.getContentRight(left, panelWidth);
        // Action buttons exist only once the server list has arrived, since the placeholder names
        // carry no UUIDs or roles.
        if (members != null && minecraft.player != null) {
            Role self = selfRole();
            UUID selfId = minecraft.player.getUUID();
            // The 16-pixel offset matches the team-name line in contents, so the buttons line up
            // with the rows that contents draws.
            int y = UIStyle.getContentTop(top) + 16;
            int start = page * rowsPerPage();
            for (int i = start; i < Math.min(members.size(), start + rowsPerPage()); i++) {
                TeamMembersResponsePacket.Member member = members.get(i);
                UUID id = member.getPlayerUUID();
                // No row gets actions for the viewer's own entry or for the owner.
                if (!id.equals(selfId) && member.getRole() != Role.OWNER) {
                    int bx = right - 48;
                    // An owner may kick anyone else; an admin may kick only plain members. Buttons
                    // are placed right to left, 48 wide with a 4-pixel gap: for an owner looking
                    // at an admin row, kick sits at right-48, demote at right-100 and set owner at
                    // right-152.
                    if (self == Role.OWNER || (self == Role.ADMIN && member.getRole() == Role.MEMBER)) {
                        button(bx, y, 48, Component.translatable("ui.hundred_years_war.team_kick"),
                                () -> ClientPacketHandler.requestTeamManage(teamUUID, "kick", id));
                        bx -= 52;
                    }
                    if (self == Role.OWNER) {
                        // Toggles the role: an admin is offered a demotion to MEMBER, and anyone
                        // else a promotion to ADMIN; the button label follows the same choice.
                        Role next = member.getRole() == Role.ADMIN ? Role.MEMBER : Role.ADMIN;
                        button(bx, y, 48, Component.translatable(next == Role.ADMIN ? "ui.hundred_years_war.team_promote" : "ui.hundred_years_war.team_demote"),
                                () -> ClientPacketHandler.sendTeamMemberRolesUpdate(teamUUID, Map.of(id, next)));
                        bx -= 52;
                        button(bx, y, 48, Component.translatable("ui.hundred_years_war.team_set_owner"),
                                () -> ClientPacketHandler.sendTeamMemberRolesUpdate(teamUUID, Map.of(id, Role.OWNER)));
                    }
                }
                // Moves down for every row, including rows without buttons, so later buttons stay
                // level with their names.
                y += ROW_HEIGHT;
            }
        }
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        if (pages() > 1) {
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        button(right - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        label(g, Component.literal(teamName), x, y, w, RetroUIStyle.ACCENT);
        y += 16;
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(rowCount(), start + rowsPerPage()); i++) {
            if (members != null) {
                TeamMembersResponsePacket.Member member = members.get(i);
                // Names are limited to 90 pixels and roles start at x + 92, which keeps both clear
                // of the buttons placed from the right edge.
                label(g, Component.literal(member.getPlayerName()), x, y + 6, 90, RetroUIStyle.TEXT);
                label(g, Component.translatable("ui.hundred_years_war.team_role." + member.getRole().name().toLowerCase(Locale.ROOT)),
                        x + 92, y + 6, 50, RetroUIStyle.MUTED);
            } else {
                // Placeholder rows show the name muted and without a role until real data arrives.
                label(g, Component.literal(initialNames.get(i)), x, y + 6, w, RetroUIStyle.MUTED);
            }
            y += ROW_HEIGHT;
        }
    }
}
