/*
 * Lets the user pick one faction id for a spawn point from a fixed list: an empty id, "none",
 * "hostile", then the id of every NpcFaction. Clicking a row only marks it as selected. Confirm
 * passes the selection to the save callback and closes, and cancel closes without saving.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.utils.NpcFaction;

public final class SpawnFactionScreen extends AttributeEditorListScreen {
    private final Consumer<String> save;
    /**
     * The empty string is a real entry here, listed ahead of "none" and "hostile".
     */
    private final List<String> factions = new ArrayList<>(List.of("", "none", "hostile"));
    private String selected;

    public SpawnFactionScreen(Screen parent, boolean legacy, String current, Consumer<String> save) {
        super(parent, tr("field.NpcFaction"), legacy);
        this.save = save;
        // If the current id is not in the list, no row starts marked, and confirming without a
        // click saves it unchanged.
        this.selected = current;
        for (NpcFaction faction : NpcFaction.values()) {
            factions.add(faction.id());
        }
    }

    @Override
    protected Component detailLabel() {
        return tr("select");
    }

    @Override
    protected List<String> entries() {
        return factions;
    }

    @Override
    protected Component entryName(String key) {
        return AttributeEditDraft.factionName(key);
    }

    @Override
    protected Component entryValue(String key) {
        return key.equals(selected) ? tr("chosen") : Component.empty();
    }

    /**
     * Only the selected key is reported as changed, which marks that single row.
     */
    @Override
    protected boolean changed(String key) {
        return key.equals(selected);
    }

    @Override
    protected void openDetails(String key) {
        // A row click selects the row here instead of opening a details screen.
        selected = key;
        refreshList();
    }

    @Override
    protected void addFooter() {
        button(left + panelWidth - 144, top + panelHeight - 27, 64,
                Component.translatable("gui.hundred_years_war.common.confirm"),
                () -> {save.accept(selected); onClose();});
        button(left + panelWidth - 76, top + panelHeight - 27, 66,
                Component.translatable("gui.hundred_years_war.common.cancel"), this::onClose);
    }
}
