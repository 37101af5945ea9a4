/*
 * Shows a confirmation panel for deleting an army or fleet opened from an ArmyManagementScreen,
 * with the force's name above a warning wrapped to the panel width. Confirm asks the management
 * screen to delete the army, and cancel hands control back so editing resumes. While the panel is
 * open it keeps the management screen's draft alive every 40 ticks. The returning flag records
 * that control went back to the management screen; without it, closing the panel discards the
 * roster on the server.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

/** Confirmation screen for deleting an army or fleet. */
public final class ArmyDeleteScreen extends HywPanelScreen {
    private final ArmyManagementScreen management;
    private final UUID armyId;
    private final Component armyName;
    private final boolean fleet;
    private int ticks;
    private boolean returning;

    public ArmyDeleteScreen(ArmyManagementScreen parent, CompoundTag army) {
        super(parent, ArmyClientState.kindText(army, "delete_title"), 350, 160);
        this.management = parent;
        this.armyId = army.getUUID("Id");
        this.armyName = ArmyClientState.forceName(army);
        this.fleet = army.getBoolean("Fleet");
    }

    @Override
    protected void init() {
        super.init();
        int buttonWidth = (panelWidth - 36) / 2;
        button(left + 12, top + panelHeight - 32, buttonWidth, CommonComponents.GUI_CANCEL, this::onClose);
        button(left + 24 + buttonWidth, top + panelHeight - 32, buttonWidth, ArmyClientState.text("delete_confirm"), () -> {
            // The flag stops a second click from sending a second delete, and it also tells
            // removed() not to discard the roster when this screen is replaced.
            if (returning) return;
            returning = true;
            management.deleteArmy(armyId);
        });
    }

    @Override
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        label(graphics, armyName, left + 14, top + 32, panelWidth - 28, 0xFFFFFF);
        int y = top + 52;
        for (FormattedCharSequence line : font.split(ArmyClientState.text(fleet ? "fleet_delete_warning" : "delete_warning"), panelWidth - 28)) {
            graphics.drawString(font, line, left + 14, y, 0xDDDDDD);
            y += 11;
        }
    }

    @Override
    public void tick() {
        if (++ticks % 40 == 0) management.keepDraftAlive();
    }

    @Override
    public void onClose() {
        returning = true;
        management.resumeEditing();
    }

    @Override
    public void removed() {
        super.removed();
        // Reached only when neither confirm nor cancel ran, so the draft roster is dropped rather
        // than left open; skipped when there is no connection to carry the packet.
        if (!returning && minecraft.getConnection() != null) ArmyClientState.send(ArmyActionPacket.Action.DISCARD_ROSTER, armyId, List.of(), "", null, 0);
    }
}
