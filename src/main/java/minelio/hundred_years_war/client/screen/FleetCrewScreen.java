/*
 * Shows the crew of one ship in an army as a scrolling list that is fetched from the server. init
 * and every 40th tick send a crew query tagged with a rising request id. receive keeps a reply
 * only if it names the same army and ship and its id lies between the last accepted id and the
 * last sent id, so a late reply never replaces newer data. contents draws a status line, the
 * visible rows, a scrollbar and a tooltip from that stored tag, and mouseScrolled moves the first
 * visible row.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public final class FleetCrewScreen extends HywPanelScreen {
    private static Component crewText(String key, Object... args) { return Component.translatable("army.hundred_years_war.crew." + key, args); }
    private final UUID army, ship; private final Component shipName; private CompoundTag state = new CompoundTag();
    /**
     * ticks counts screen ticks. receivedAt is the tick of the last accepted reply and drives the
     * stale status. offset is the index of the first visible crew row.
     */
    private int ticks, requestId, acceptedRequest, receivedAt, offset; private boolean loaded;
    public FleetCrewScreen(Screen parent, UUID army, UUID ship, Component shipName) { super(parent, crewText("title"), 500, 300); this.army = army; this.ship = ship; this.shipName = shipName.copy(); }
    @Override protected void init() { super.init(); button(left + 14, top + panelHeight - 30, panelWidth - 28, ArmyClientState.text("back"), this::onClose); query(); }
    /**
     * The pre-increment gives every query an id one above the last, and receive treats requestId
     * as the newest id it will accept.
     */
    private void query() { ArmyClientState.send(ArmyActionPacket.Action.FLEET_CREW_QUERY, army, List.of(ship), "", null, ++requestId); }
    public void receive(CompoundTag tag) {
        if (!tag.hasUUID("Army") || !army.equals(tag.getUUID("Army")) || !tag.hasUUID("Ship") || !ship.equals(tag.getUUID("Ship"))) return;
        // Equal ids pass, so repeated replies to one query are all applied. A tag without Request
        // reads as 0, which passes only while no higher id has been accepted.
        int request = tag.getInt("Request"); if (request < acceptedRequest || request > requestId) return;
        // offset is clamped again because the new list may be shorter: with 5 visible rows and 7
        // units, offset caps at 2.
        acceptedRequest = request; state = tag; loaded = true; receivedAt = ticks; offset = Math.max(0, Math.min(offset, Math.max(0, crew().size() - rows())));
    }
    /**
     * An unavailable ship yields an empty list whatever Crew holds.
     */
    private List<CompoundTag> crew() { return state.getBoolean("Available") ? ArmyClientState.list(state, "Crew") : List.of(); }
    private int listTop() { return top + 68; }
    private int listBottom() { return top + panelHeight - 40; }
    /**
     * Each row takes 34 pixels and 8 are kept for padding. For a 300-high panel the list runs from
     * top+68 to top+260, giving (192-8)/34 = 5 rows. The minimum of 1 keeps the scroll and thumb
     * arithmetic working with a positive row count.
     */
    private int rows() { return Math.max(1, (listBottom() - listTop() - 8) / 34); }
    /**
     * A player without a custom name shows the generic player label instead of unitName.
     */
    private Component name(CompoundTag unit) { return unit.getBoolean("Player") && unit.getString("CustomName").isEmpty() ? crewText("player") : ArmyClientState.unitName(unit); }
    private Component membership(CompoundTag unit) { if (!unit.getString("ArmyName").isEmpty()) return crewText("army", unit.getString("ArmyName")); return crewText(unit.getBoolean("Player") ? "player" : "unassigned"); }
    /**
     * The local player's name is read from the client itself. Other owners are looked up in the
     * connection's player list, and unknown_owner is shown when there is no connection or no
     * entry.
     */
    private Component owner(CompoundTag unit) { if (!unit.hasUUID("Owner")) return crewText("no_owner"); UUID id = unit.getUUID("Owner"); if (minecraft.player != null && id.equals(minecraft.player.getUUID())) return crewText("owner", minecraft.player.getName()); PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(id); return info == null ? crewText("unknown_owner") : crewText("owner", info.getProfile().getName()); }
    /**
     * Values are rounded and then raised to at least 0, so a health of -3.2 shows 0.
     */
    private Component health(CompoundTag unit) { return crewText("health", Math.max(0, Math.round(unit.getFloat("Health"))), Math.max(0, Math.round(unit.getFloat("MaxHealth")))); }
    /**
     * The crew is queried again every 40 ticks, and a parent ArmyManagementScreen is told to keep
     * its draft alive at the same rate.
     */
    @Override public void tick() { if (++ticks % 40 == 0) { query(); if (parent instanceof ArmyManagementScreen management) management.keepDraftAlive(); } }
    @Override protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        label(graphics, shipName, left + 16, top + 32, panelWidth - 32, 0xFFF0F0F0);
        // The checks run in this order: loading before any accepted reply, stale once more than
        // 100 ticks pass since the last accepted reply, the reason when unavailable, and otherwise
        // the crew count. Replies every 40 ticks keep stale from showing until they stop.
        Component status = !loaded ? crewText("loading") : ticks - receivedAt > 100 ? crewText("stale") : !state.getBoolean("Available") ? crewText("reason_" + reason()) : crewText("count", crew().size());
        label(graphics, status, left + 16, top + 49, panelWidth - 32, 0xFFB8B8B8);
        UIStyle.drawInsetBox(graphics, left + 14, listTop(), panelWidth - 28, listBottom() - listTop());
        // offset is clamped on every frame because a resize can change rows().
        List<CompoundTag> units = crew(); offset = Math.max(0, Math.min(offset, Math.max(0, units.size() - rows())));
        if (loaded && state.getBoolean("Available") && units.isEmpty()) label(graphics, crewText("empty"), left + 22, listTop() + 12, panelWidth - 44, 0xFFB8B8B8);
        // The health column is a third of the inner width, capped at 100. A 500-wide panel gives
        // min(100, 452/3 = 150) = 100.
        int healthWidth = Math.min(100, (panelWidth - 48) / 3); CompoundTag hovered = null;
        for (int i = offset; i < Math.min(units.size(), offset + rows()); i++) {
            // Rows are 32 pixels tall with a 2-pixel gap, and the hover test uses roughly the
            // highlighted box.
            CompoundTag unit = units.get(i); int y = listTop() + 4 + (i - offset) * 34; boolean hover = mouseX >= left + 18 && mouseX < left + panelWidth - 22 && mouseY >= y && mouseY < y + 32; if (hover) graphics.fill(left + 17, y, left + panelWidth - 23, y + 32, 0x663C3C3C);
            label(graphics, name(unit), left + 22, y + 3, panelWidth - healthWidth - 54, 0xFFF0F0F0); label(graphics, health(unit), left + panelWidth - healthWidth - 26, y + 3, healthWidth, 0x83CD8B); label(graphics, membership(unit), left + 22, y + 17, panelWidth - 50, 0xFFB8B8B8);
            if (hover) hovered = unit;
        }
        // The thumb's size follows the share of visible rows, with a minimum of 8 pixels, and its
        // top moves along the free track in step with offset. For a track of 184 with 5 of 20
        // units visible, the thumb is 46 pixels and at offset 15 it reaches the end. The enclosing
        // check keeps the divisor units.size()-rows() above zero.
        if (units.size() > rows()) { int track = listBottom() - listTop() - 8; int thumb = Math.max(8, track * rows() / units.size()); int thumbY = listTop() + 4 + (track - thumb) * offset / (units.size() - rows()); graphics.fill(left + panelWidth - 20, listTop() + 4, left + panelWidth - 18, listBottom() - 4, 0xFF343434); graphics.fill(left + panelWidth - 20, thumbY, left + panelWidth - 18, thumbY + thumb, 0xFFB8B8B8); }
        // The tooltip puts name, membership, owner and health on separate lines and wraps them at
        // 280 pixels or at the screen width minus 20, whichever is smaller.
        if (hovered != null) graphics.renderTooltip(font, font.split(name(hovered).copy().append("\n").append(membership(hovered)).append("\n").append(owner(hovered)).append("\n").append(health(hovered)), Math.min(280, width - 20)), mouseX, mouseY);
    }
    /**
     * Only stored and forbidden map to their own keys. Any other or missing reason becomes
     * unavailable, so the status key always comes from a fixed set.
     */
    private String reason() { return switch (state.getString("Reason")) { case "stored" -> "stored"; case "forbidden" -> "forbidden"; default -> "unavailable"; }; }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A purely horizontal scroll is reused as vertical with its sign flipped. Each event moves
        // one row, but only while the pointer is over the list box; anywhere else the event goes
        // to the parent.
        if (scrollY == 0) scrollY = -scrollX; if (mouseX >= left + 14 && mouseX < left + panelWidth - 14 && mouseY >= listTop() && mouseY < listBottom()) { offset = Math.max(0, Math.min(Math.max(0, crew().size() - rows()), offset - (int) Math.signum(scrollY))); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
