/*
 * Lets the player pick loose units or formations of one army and move them to another nearby army.
 * The screen reads the army's data from ArmyClientState.recruitment and refreshes it by sending
 * RECRUITMENT_QUERY on open, every 20 ticks, and from the choice lists. Selections are kept as
 * UUIDs, toggled through SearchableChoiceScreen pickers, and trimmed each tick to the ids the data
 * still lists. Choosing a destination sends TRANSFER_MEMBERS with the selected ids and the target
 * army id, then returns here. Fleets hide the formation picker and use fleet-specific labels
 * throughout.
 */
package minelio.hundred_years_war.client.screen;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public class ArmyTransferScreen extends HywPanelScreen {
    private final UUID army;
    /**
     * Insertion order is kept, so List.copyOf(selected) sends ids in the order they were chosen.
     */
    private final Set<UUID> selected = new LinkedHashSet<>();
    private int ticks;
    private CustomButton chooseUnits, chooseFormations;

    // 当前军团是否为舰队。
    private boolean fleet() {
        // Read from client state on every call rather than cached, so labels and button visibility
        // follow data updates.
        return ArmyClientState.isFleet(army);
    }

    public ArmyTransferScreen(Screen parent, UUID army) {
        super(parent, text(ArmyClientState.isFleet(army) ? "fleet_transfer_units" : "transfer_units"), 330, 198);
        this.army = army;
    }

    /**
     * Scans the Armies list for this army's Id and yields an empty CompoundTag rather than null
     * when the army is absent, so every getter on it returns defaults.
     */
    private CompoundTag source() {
        return ArmyClientState.list(ArmyClientState.recruitment, "Armies").stream()
                .filter(a -> a.getUUID("Id").equals(army)).findFirst().orElse(new CompoundTag());
    }

    private void query() {
        ArmyClientState.send(ArmyActionPacket.Action.RECRUITMENT_QUERY, army, List.of(), "", null, 0);
    }

    /**
     * Loose units come from the LooseUnits list and formations from the Formations list.
     */
    private List<CompoundTag> entries(boolean formations) {
        // 编队列表只保留带 Formation 标记的条目。
        return ArmyClientState.list(source(), formations ? "Formations" : "LooseUnits")
                .stream().filter(t -> !formations || t.getBoolean("Formation")).toList();
    }

    private Component name(CompoundTag t, boolean formation) {
        // A formation shows its translated Name followed by its size, for example "… * 12", while
        // a unit uses the shared unit name.
        return formation ? Component.translatable(t.getString("Name")).append(" * " + t.getInt("Size")) : ArmyClientState.unitName(t);
    }

    /**
     * The picker re-reads entries through a supplier and marks each one ✓ or □. Clicking an entry
     * toggles its id, and new additions are ignored once 551 ids are selected. The query is passed
     * as the picker's refresh action.
     */
    private void select(boolean formation) {
        if(formation&&fleet())return; //舰队不适用阵型。
        // 勾选或取消要转移的单位/编队。
        minecraft.setScreen(new SearchableChoiceScreen<>(this, text(fleet() ? "fleet_individuals" : formation ? "formations" : "individuals"), () -> entries(formation), t -> Component.literal(selected.contains(t.getUUID("Id")) ? "✓ " : "□ ").append(name(t, formation)),
            t -> { UUID id = t.getUUID("Id"); if (selected.contains(id)) selected.remove(id); else if (selected.size() < 551) selected.add(id); },
            this::query, text(fleet() ? "fleet_no_transfer_units" : "no_transfer_units")));
    }

    private boolean near(CompoundTag target) {
        // Compares squared distance against the squared limit, so no square root is needed; a
        // limit of 32 allows a squared distance of up to 1024.
        CompoundTag s = source(); double dx = s.getDouble("X") - target.getDouble("X");
        double dy = s.getDouble("Y") - target.getDouble("Y"), dz = s.getDouble("Z") - target.getDouble("Z");
        // The source's TransferRange wins when present; otherwise the range is 128 for fleets and
        // 32 for armies.
        int limit = s.contains("TransferRange") ? s.getInt("TransferRange") : fleet() ? 128 : 32;
        // A destination must match the fleet kind, have a General, be IDLE, differ from the source
        // army, and be in the same Dimension within range.
        return target.getBoolean("Fleet") == fleet() && target.hasUUID("General") && "IDLE".equals(target.getString("Deployment")) && !target.getUUID("Id").equals(army) && s.getString("Dimension").equals(target.getString("Dimension")) && dx * dx + dy * dy + dz * dz <= (double) limit * limit;
    }

    @Override
    protected void init() {
        // super.init runs first because the button positions below depend on the left and top it
        // computes, and the first query is sent at once.
        super.init(); query();
        chooseUnits = button(left + 16, top + 34, panelWidth - 32, text("choose_units"), () -> select(false));
        chooseFormations = button(left + 16, top + 60, panelWidth - 32, text("choose_formations"), () -> select(true));
        // Does nothing while the selection is empty. After sending, the selection is not cleared
        // here; tick drops ids that are no longer listed.
        button(left + 16, top + 108, panelWidth - 32, text(fleet() ? "fleet_transfer_destination" : "transfer_destination"), () -> { if (!selected.isEmpty()) minecraft.setScreen(new SearchableChoiceScreen<>(this, text(fleet() ? "fleet_transfer_destination" : "transfer_destination"), () -> ArmyClientState.list(ArmyClientState.recruitment, "Armies").stream().filter(this::near).toList(), t -> Component.literal(t.getString("Name")), t -> { ArmyClientState.send(ArmyActionPacket.Action.TRANSFER_MEMBERS, army, List.copyOf(selected), t.getUUID("Id").toString(), null, 0); minecraft.setScreen(this); }, this::query, text(fleet() ? "fleet_no_nearby" : "no_nearby_armies"))); });
        button(left + 16, top + panelHeight - 32, panelWidth - 32, text("back"), this::onClose);
    }

    @Override
    public void tick() {
        chooseUnits.setMessage(text(fleet() ? "fleet_choose_units" : "choose_units"));
        // Formations do not apply to fleets, so the formation button is both disabled and hidden
        // rather than only greyed out.
        chooseFormations.active=!fleet();
        chooseFormations.visible=!fleet();
        if (++ticks % 20 == 0) query();
        // Pruning waits until the source data actually holds a LooseUnits list, so a missing or
        // not-yet-received army does not wipe the selection.
        if (source().contains("LooseUnits")) {
            Set<UUID> live = new HashSet<>(); entries(false).forEach(t -> live.add(t.getUUID("Id"))); entries(true).forEach(t -> live.add(t.getUUID("Id")));
            selected.retainAll(live);
        }
    }

    @Override
    protected void contents(GuiGraphics g, int x, int y, float delta) {
        label(g, text("transfer_selected", selected.size()), left + 18, top + 89, panelWidth - 36, 0xD5C49F);
        label(g, text(fleet() ? "fleet_nearby" : "nearby"), left + 18, top + 138, panelWidth - 36, 0xAAAAAA);
    }
}
