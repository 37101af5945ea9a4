/*
 * Attribute tool screen for spawn points, at one position or over a range, which picks the
 * matching query action. It lists the faction, attribute overrides, spawn entries and every
 * SpawnPointSettings field. Each value is read from the draft patch if the key is there, otherwise
 * from the snapshot. The sub-screens it opens write into the same draft, and the footer offers
 * apply, replace behind a confirmation, and done.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.attribute.SpawnPointSettings;
import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;

public final class SpawnPointAttributeToolScreen extends AttributeToolScreen {
    private Button replaceButton;

    private SpawnPointAttributeToolScreen(BlockPos first, BlockPos second, boolean single) {
        super(tr("title.spawns"), single
                ? AttributeToolActionPacket.Action.QUERY_SINGLE
                : AttributeToolActionPacket.Action.QUERY_SPAWNS,
                List.of(), first, second);
    }

    public static void openSingle(BlockPos pos) {
        // A single spawn point is queried as a range whose two corners are the same position.
        open(new SpawnPointAttributeToolScreen(pos, pos, true));
    }

    public static void openRange(BlockPos first, BlockPos second) {
        open(new SpawnPointAttributeToolScreen(first, second, false));
    }

    @Override
    protected List<String> entries() {
        List<String> keys = new ArrayList<>(List.of("NpcFaction", "AttributeOverrides", "SpawnEntries"));
        SpawnPointSettings.FIELDS.forEach(field -> keys.add(field.key()));
        return keys;
    }

    @Override
    protected Component entryName(String key) {
        return tr("field." + key);
    }

    @Override
    protected Component entryValue(String key) {
        // A key in the patch overrides the snapshot value for display.
        CompoundTag current = draft.patch.contains(key) ? draft.patch : draft.snapshot;
        if (key.equals("NpcFaction")) {
            return AttributeEditDraft.factionName(current.getString(key));
        }
        if (key.equals("AttributeOverrides")) {
            // The shown override count is the snapshot's overrides on a copy, minus the names in
            // RemovedAttributes, merged with the patch's overrides. For example, snapshot {a, b},
            // removed [a] and patch {c} give {b, c}, so 2.
            CompoundTag merged = draft.snapshot.getCompound(key).copy();
            for (Tag removed : draft.patch.getList("RemovedAttributes", Tag.TAG_STRING)) {
                merged.remove(removed.getAsString());
            }
            merged.merge(draft.patch.getCompound(key));
            return tr("override_count", merged.size());
        }
        if (key.equals("SpawnEntries")) {
            return tr("entries_count", current.getList(key, Tag.TAG_COMPOUND).size());
        }
        // Any other key must be a settings field, because orElseThrow fails for an unknown key.
        SpawnPointSettings.Field field = SpawnPointSettings.FIELDS.stream()
                .filter(value -> value.key().equals(key))
                .findFirst()
                .orElseThrow();
        return field.toggle()
                ? Component.translatable(current.getBoolean(key) ? "options.on" : "options.off")
                : Component.literal(AttributeEditDraft.number(current.getDouble(key)));
    }

    @Override
    protected boolean changed(String key) {
        // Overrides also count as changed when the patch holds only removals.
        return draft.patch.contains(key)
                || key.equals("AttributeOverrides") && draft.patch.contains("RemovedAttributes");
    }

    @Override
    protected void openDetails(String key) {
        if (key.equals("NpcFaction")) {
            CompoundTag current = draft.patch.contains(key) ? draft.patch : draft.snapshot;
            // The faction screen writes its choice straight into the draft patch, and only on
            // confirm.
            minecraft.setScreen(new SpawnFactionScreen(this, false, current.getString(key),
                    faction -> draft.patch.putString(key, faction)));
        } else if (key.equals("AttributeOverrides")) {
            minecraft.setScreen(new RegisteredAttributeListScreen(this, false, draft, null));
        } else {
            minecraft.setScreen(new SpawnPointSettingScreen(this, draft, key));
        }
    }

    @Override
    protected void addFooter() {
        // Three equal buttons with 4-pixel gaps. For example, panelWidth 300 gives a unit of 90.
        int unit = (panelWidth - 28) / 3;
        applyButton = button(left + 10, top + panelHeight - 27, unit, tr("apply"), () -> apply(false));
        replaceButton = button(left + 14 + unit, top + panelHeight - 27, unit, tr("replace"),
                () -> minecraft.setScreen(new ConfirmScreen(confirmed -> {
                    minecraft.setScreen(this);
                    if (confirmed) {
                        apply(true);
                    }
                }, tr("replace"), tr("replace_confirm", count))));
        button(left + 18 + 2 * unit, top + panelHeight - 27, unit,
                Component.translatable("gui.done"), this::onClose);
    }

    @Override
    protected void refreshControls() {
        super.refreshControls();
        if (replaceButton != null) {
            // Replace is enabled only when ready and not busy.
            replaceButton.active = ready && !busy;
        }
    }
}
