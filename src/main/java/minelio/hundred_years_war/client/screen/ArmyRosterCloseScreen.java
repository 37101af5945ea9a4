/*
 * Shows a modal over an army management screen that reports why a roster draft cannot be closed as
 * it stands. It lists the general, resident and reserve counts against their limits, then a
 * wrapped explanation, and offers two choices: resume editing or discard the draft. While the
 * modal is open it calls the parent every 40 ticks to keep the draft alive. The returning flag
 * records that a button or close action has already handed control back to the parent. If the
 * screen is removed any other way while still connected, removed() sends a DISCARD_ROSTER action
 * itself.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public final class ArmyRosterCloseScreen extends HywScreen {
    private final ArmyManagementScreen parent;
    /**
     * Keys read here are Generals, Residents, Reserves, ResidentLimit, the optional ReserveLimit
     * and Fleet; forceName and kindMessage also receive the whole tag.
     */
    private final CompoundTag counts;
    private final String reason;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int ticks;
    /**
     * Set before control goes back to the parent, so that removed() can tell a deliberate exit
     * from any other removal.
     */
    private boolean returning;

    public ArmyRosterCloseScreen(ArmyManagementScreen parent, CompoundTag counts, String reason) {
        super(ArmyClientState.text("draft_close_title"));
        this.parent = parent;
        this.counts = counts;
        this.reason = reason;
    }

    @Override
    protected void init() {
        // 初始化弹窗的大小和位置。
        panelWidth = Math.min(350, width - 16);
        panelHeight = Math.min(204, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // The two buttons split the panel width minus two 10px margins and a 10px gap; a 350px
        // panel gives two buttons of 160px.
        int buttonW = (panelWidth - 30) / 2;
        addRenderableWidget(new EntityControlUiHelper.CompactButton(left + 10, top + panelHeight - 25, buttonW, 14, ArmyClientState.text("draft_continue"), button -> onClose()));
        // Sets returning before delegating, so that if discardAndExit replaces this screen,
        // removed() does not send a second discard.
        addRenderableWidget(new EntityControlUiHelper.CompactButton(left + 20 + buttonW, top + panelHeight - 25, buttonW, 14, ArmyClientState.text("draft_discard"), button -> { returning = true; parent.discardAndExit(); }));
    }

    @Override
    public void tick() { if (++ticks % 40 == 0) parent.keepDraftAlive(); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 绘制边框、编制人数与说明文字。
        renderBackground(graphics, mouseX, mouseY, partialTick);
        EntityControlUiHelper.drawWindowFrame(graphics, left, top, panelWidth, panelHeight);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, panelWidth);
        UIStyle.drawScrollingClippedCenteredString(graphics, font, ArmyClientState.forceName(counts), width / 2, top + 31, panelWidth - 24, 0xE8D7B6, 1f);
        int generals = counts.getInt("Generals"), residents = counts.getInt("Residents"), reserves = counts.getInt("Reserves");
        int residentLimit = counts.getInt("ResidentLimit");
        // When no explicit ReserveLimit is present, the reserve limit is five times the resident
        // limit; a ResidentLimit of 4 gives 20.
        int reserveLimit = counts.contains("ReserveLimit") ? counts.getInt("ReserveLimit") : residentLimit * 5;
        int[] values = {generals, residents, reserves};
        String[] labels = {counts.getBoolean("Fleet") ? "fleet_roster_generals" : "roster_generals", "roster_residents", "roster_reserves"};
        // The generals row counts as valid only with exactly one general, while the other two rows
        // are valid at or below their limits.
        boolean[] ok = {generals == 1, residents <= residentLimit, reserves <= reserveLimit};
        // Each row receives its count and a limit as format arguments, the resident row its own
        // limit and the other rows the reserve limit, and is drawn green when valid and red
        // otherwise, 18px apart.
        for (int i = 0; i < labels.length; i++) graphics.drawCenteredString(font, ArmyClientState.text(labels[i], values[i], i == 1 ? residentLimit : reserveLimit), width / 2, top + 51 + i * 18, ok[i] ? 0x83CD8B : 0xEA8178);
        // A blank reason falls back to the draft_invalid key, and the text is wrapped to the panel
        // width minus 28px.
        var lines = font.split(ArmyClientState.kindMessage(counts, reason.isBlank() ? "draft_invalid" : reason), panelWidth - 28);
        int y = top + 109;
        for (var line : lines) {
            // Lines stop before they would reach the 30px button strip, and any further lines are
            // dropped; with panelHeight 204, six lines fit at offsets 109 to 164.
            if (y + 9 >= top + panelHeight - 30) break;
            graphics.drawString(font, line, left + 14, y, 0xD6C9B1);
            y += 11;
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape and the Continue button both come here, so both count as a return and no discard
        // is sent.
        returning = true;
        parent.resumeEditing();
    }

    @Override
    public void removed() {
        super.removed();
        // Only when the screen is removed without a return, and a connection still exists, is the
        // roster discarded on the server.
        if (!returning && minecraft.getConnection() != null) {
            ArmyClientState.send(ArmyActionPacket.Action.DISCARD_ROSTER, null, List.of(), "", null, 0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
