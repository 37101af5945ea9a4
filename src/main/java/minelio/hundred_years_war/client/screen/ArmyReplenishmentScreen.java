/*
 * Lets the player refill the formations of one army. query() asks the server for recruitment data,
 * and formations() reads this army's entries flagged Formation from ArmyClientState.recruitment.
 * Picking one formation from a searchable list, or taking all of them, leads to confirm().
 * confirm() totals the material cost, shows it in a ConfirmScreen and, on yes, sends a REPLENISH
 * action with the formation ids and a quote built from the totals. Either answer returns to this
 * screen.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.main.army.ArmyRecruitment;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;

/** Refills the formations of an army, one at a time or all at once, after confirming the material cost. */
public class ArmyReplenishmentScreen extends HywPanelScreen {
    private final UUID army;
    public ArmyReplenishmentScreen(Screen parent, UUID army) { super(parent, text("replenish"), 280, 142); this.army = army; }
    private void query() { ArmyClientState.send(ArmyActionPacket.Action.RECRUITMENT_QUERY, army, List.of(), "", null, 0); }
    /**
     * Reads the shared data afresh on every call, so the list follows the latest recruitment
     * answer.
     */
    private List<CompoundTag> formations() {
        return ArmyClientState.list(ArmyClientState.recruitment, "Armies").stream().filter(a -> a.getUUID("Id").equals(army))
                .flatMap(a -> ArmyClientState.list(a, "Formations").stream()).filter(f -> f.getBoolean("Formation")).toList();
    }

    @Override protected void init() {
        super.init();
        query();
        // Each choice shows the formation's name, size, alive count and pending count; query is
        // passed as the list's refresh action.
        button(left + 16, top + 34, panelWidth - 32, text("replenish"),
                () -> minecraft.setScreen(new SearchableChoiceScreen<>(this, text("formations"), this::formations,
                        f -> Component.translatable(f.getString("Name")).append(" * " + f.getInt("Size") + "  (" + f.getInt("Alive") + " +" + f.getInt("Pending") + ")"),
                        f -> confirm(List.of(f)), this::query, text("no_transfer_units"))));
        button(left + 16, top + 60, panelWidth - 32, text("replenish_all"), () -> confirm(formations()));
        button(left + 16, top + panelHeight - 32, panelWidth - 32, text("back"), this::onClose);
    }

    private void confirm(List<CompoundTag> forms) {
        // Nothing is confirmed for an empty selection, for example replenish all when no
        // formations are loaded.
        if (forms.isEmpty()) return;
        Map<String, Integer> costs = new LinkedHashMap<>();
        List<UUID> ids = new ArrayList<>();
        // Counts of the same item are summed across formations, so costs of 3 and 5 give 8. The
        // LinkedHashMap keeps items in the order first seen.
        for (CompoundTag f : forms) { ids.add(f.getUUID("Id")); for (CompoundTag item : ArmyClientState.list(f, "Cost")) costs.merge(item.getString("Item"), item.getInt("Count"), Integer::sum); }
        Component description = text("refill_confirm");
        // Totals of zero or less are left out of the text but still go into the quote.
        for (Map.Entry<String, Integer> c : costs.entrySet()) if (c.getValue() > 0) description = description.copy().append("  ").append(RecruitmentMaterialHelper.getDisplayName(c.getKey())).append(" ×" + c.getValue());
        minecraft.setScreen(new ConfirmScreen(yes -> { minecraft.setScreen(this); if (yes) ArmyClientState.send(
                ArmyActionPacket.Action.REPLENISH, army, ids, ArmyRecruitment.costQuote(costs), null, 0); },
                text("replenish"), description));
    }
}
