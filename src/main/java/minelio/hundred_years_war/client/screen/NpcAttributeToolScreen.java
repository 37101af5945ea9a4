/*
 * Shows an attribute editor for a chosen group of NPC units, building on AttributeToolScreen. That
 * base class's QUERY_UNITS action is given the unit UUIDs, with zero block positions. The list
 * rows, their values and their changed flags all come from the shared draft. Clicking a row opens
 * AttributeValueScreen over this one. The footer adds a scope toggle that switches between the
 * selected units and all units of the same type, then queries again.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;

public final class NpcAttributeToolScreen extends AttributeToolScreen {
    private final List<String> attributes = AttributeEditDraft.attributeKeys();
    private Button scopeButton;

    /**
     * The constructor is private, so callers go through openUnits, which hands the instance to the
     * base class's open.
     */
    private NpcAttributeToolScreen(List<UUID> units) {
        super(tr("title.npc"), AttributeToolActionPacket.Action.QUERY_UNITS, units, BlockPos.ZERO, BlockPos.ZERO);
    }

    public static void openUnits(List<UUID> units) {
        open(new NpcAttributeToolScreen(units));
    }

    @Override
    protected List<String> entries() {
        return attributes;
    }

    @Override
    protected Component entryName(String key) {
        return AttributeEditDraft.name(key);
    }

    @Override
    protected Component entryValue(String key) {
        return draft.value(key);
    }

    @Override
    protected boolean changed(String key) {
        return draft.changed(key);
    }

    @Override
    protected void openDetails(String key) {
        minecraft.setScreen(new AttributeValueScreen(this, false, draft, key));
    }

    @Override
    protected void addFooter() {
        // Three equal buttons with 4 px gaps between them. With panelWidth 300, unit is 90 and the
        // buttons start at 10, 104 and 198, the last ending at 288.
        int unit = (panelWidth - 28) / 3;
        scopeButton = button(left + 10, top + panelHeight - 27, unit, tr("scope.selected", count), () -> {
            // Switching scope changes which units the query covers, so the data is fetched again
            // rather than reused.
            sameType = !sameType;
            query();
        });
        applyButton = button(left + 14 + unit, top + panelHeight - 27, unit, tr("apply"), () -> apply(false));
        button(left + 18 + unit * 2, top + panelHeight - 27, unit, Component.translatable("gui.done"), this::onClose);
    }

    @Override
    protected void refreshControls() {
        super.refreshControls();
        if (scopeButton != null) {
            scopeButton.setMessage(tr(sameType ? "scope.same_type" : "scope.selected", count));
            // Scope can change only once loading is done, no request is running and the draft has
            // no pending patch. This keeps unsent edits from being carried over to a different set
            // of units.
            scopeButton.active = ready && !busy && draft.patch.isEmpty();
        }
    }
}
