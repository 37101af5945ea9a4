/*
 * Edits an army's reinforcement settings on three tabs: 0 holds the field, wave-size and resident
 * limits, 1 holds per-type priority and weight, and 2 holds per-wave allocations. All data comes
 * from the state tag the server pushes through receive(). That tag is requested by query() on init
 * and every 40 ticks while nothing is pending. Edits go out through send() as text commands tagged
 * with an increasing requestId, and only one may be in flight. A reply carrying Edited and the
 * matching Request clears it, or a 100-tick timeout does. rebuild() recreates every widget from
 * state, selection and tab, so it must follow any change to these.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

/** Editor for an army's reinforcement limits, type priorities and waves. */
public final class ArmyReinforcementScreen extends HywPanelScreen {
    private final UUID army;
    /**
     * Holds the last tag received; it stays empty until the first receive(), which is why loaded
     * is tracked separately.
     */
    private CompoundTag state = new CompoundTag();
    /**
     * Holds the buttons that change server data, switched on and off together by updateEnabled()
     * and refilled on each rebuild.
     */
    private final List<CustomButton> edits = new ArrayList<>();
    /**
     * tab is 0 to 2, offset is the first visible type row, sentAt is the tick of the last send and
     * drives the timeout, and requestId is bumped on every edit so its reply can be matched.
     */
    private int tab, offset, ticks, sentAt, requestId;
    private UUID waveId;
    /**
     * typeKey selects a type by its Key. lastCommand lets receive() spot a finished add. error
     * holds a status key shown in the footer.
     */
    private String typeKey = "", lastCommand = "", error = "";
    private boolean pending, loaded;
    /**
     * Holds the number inputs of the current view; any box the view does not show is null, and
     * updateEnabled() checks for that.
     */
    private EditBox first, second, residents;

    public ArmyReinforcementScreen(Screen parent, UUID army) { super(parent, text("title"), 620, 340); this.army = army; }
    public static Component text(String key, Object... args) { return Component.translatable("army.hundred_years_war.reinforcement." + key, args); }
    /**
     * The Fleet flag of an empty tag reads false, so before the first reply the client's cached
     * army info decides; after loading only the tag counts.
     */
    private boolean fleet() { return state.getBoolean("Fleet") || !loaded && ArmyClientState.isFleet(army); }
    private Component kindText(String key, Object... args) { return text(fleet() ? "fleet_" + key : key, args); }
    /**
     * Falls back to 16 for fleets and 120 for armies when the server sends no MaxFieldLimit.
     */
    private Component capLabel() { return text(fleet() ? "fleet_cap" : "cap_range", state.contains("MaxFieldLimit") ? state.getInt("MaxFieldLimit") : fleet() ? 16 : 120); }
    /**
     * Uses the defaults 1 or 8 for the minimum, 12 or 64 for the maximum and 2 or 5 for the
     * multiplier (fleet or army) for any value the tag lacks.
     */
    private Component residentLabel() { return text(fleet() ? "fleet_residents" : "residents_range", state.contains("MinResidentLimit") ? state.getInt("MinResidentLimit") : fleet() ? 1 : 8, state.contains("MaxResidentLimit") ? state.getInt("MaxResidentLimit") : fleet() ? 12 : 64, state.contains("ReserveMultiplier") ? state.getInt("ReserveMultiplier") : fleet() ? 2 : 5); }
    /** Vertical spacing of the three stacked attribute editors, clamped between 30 and 38. */
    private int attributeSpacing() { return Math.min(38, Math.max(30, (panelHeight - 108) / 3)); }
    @Override public Component getTitle() { return tab == 2 ? text("waves") : kindText(tab == 1 ? "types" : "title"); }
    @Override protected void frame(GuiGraphics g) { g.fill(0, 0, width, height, 0x99000000); UIStyle.drawStandardWindow(g, font, getTitle(), left, top, panelWidth, panelHeight); }
    /**
     * Escape or back on tabs 1 and 2 returns to tab 0 instead of closing the screen.
     */
    @Override public void onClose() { if (tab != 0) { tab = 0; offset = 0; rebuild(); } else super.onClose(); }

    /**
     * rebuild() runs first so the loading view appears before any data arrives.
     */
    @Override protected void init() { super.init(); rebuild(); query(); }
    private void query() { ArmyClientState.send(ArmyActionPacket.Action.REINFORCEMENT_QUERY, army, List.of(), "", null, 0); }

    /**
     * Ignores tags for other armies. An answer clears pending only if it is an acknowledged edit
     * with the current request id, so replies to periodic queries or stale edits leave it set. A
     * rebuild happens only on first load, on an acknowledgement or when the type keys change, so
     * periodic refreshes do not recreate the boxes and wipe what the user is typing.
     */
    public void receive(CompoundTag value) {
        if (!value.hasUUID("Army") || !army.equals(value.getUUID("Army"))) return;
        boolean acknowledged = pending && value.getBoolean("Edited") && value.getInt("Request") == requestId;
        // Compares the key lists in order, so a reordering also counts as a change.
        boolean changedTypes = !types().stream().map(t -> t.getString("Key")).toList().equals(ArmyClientState.list(value, "Types").stream().map(t -> t.getString("Key")).toList());
        boolean refresh = !loaded || acknowledged || changedTypes;
        state = value;
        loaded = true;
        if (acknowledged) {
            error = value.getString("Error");
            // After a successful add, selects the last wave in the list as the new one.
            if (lastCommand.equals("add") && error.isEmpty() && !waves().isEmpty()) waveId = waves().get(waves().size() - 1).getUUID("Id");
            pending = false;
        }
        if (refresh) rebuild();
    }

    /**
     * Dropped silently while an edit is in flight or the state is not Editable; ++requestId gives
     * the reply something to match against.
     */
    private void send(String command, UUID wave) {
        if (pending || !state.getBoolean("Editable")) return;
        pending = true;
        sentAt = ticks;
        lastCommand = command;
        error = "";
        ArmyClientState.send(ArmyActionPacket.Action.REINFORCEMENT_EDIT, army, wave == null ? List.of() : List.of(wave), command, null, ++requestId);
    }

    private List<CompoundTag> types() { return ArmyClientState.list(state, "Types"); }
    private List<CompoundTag> waves() { return ArmyClientState.list(state, "Waves"); }
    private CompoundTag wave() { return waves().stream().filter(w -> w.getUUID("Id").equals(waveId)).findFirst().orElse(null); }
    private CompoundTag type() { return types().stream().filter(t -> t.getString("Key").equals(typeKey)).findFirst().orElse(null); }
    /**
     * Sums Count over the selected wave's entries whose Key matches, so duplicate entries add up.
     * Returns 0 when no wave or no type is selected.
     */
    private int count(CompoundTag type) { return wave() == null || type == null ? 0 : ArmyClientState.list(wave(), "Entries").stream().filter(e -> e.getString("Key").equals(type.getString("Key"))).mapToInt(e -> e.getInt("Count")).sum(); }
    private int total() { return wave() == null ? 0 : ArmyClientState.list(wave(), "Entries").stream().mapToInt(e -> e.getInt("Count")).sum(); }
    /**
     * The left column takes a third of the inner width. With panelWidth 620 the split is
     * left+22+192 = left+214, and rightWidth() is 620−14−214 = 392.
     */
    private int splitX() { return left + 22 + (panelWidth - 44) / 3; }
    private int rightWidth() { return left + panelWidth - 14 - splitX(); }
    /**
     * With panelHeight 340, (340−94)/28 gives 8 visible type rows; it never drops below 1.
     */
    private int rows() { return Math.max(1, (panelHeight - 94) / 28); }
    private int listY() { return top + 36; }
    /**
     * The filter accepts only digits, plus a leading minus when negative is set. The box holds at
     * most 5 characters, and its text is sent as typed.
     */
    private EditBox number(int x, int y, int width, int value, Component label, boolean negative) {
        EditBox box = new EditBox(font, x, y, width, 18, label); box.setMaxLength(5); box.setFilter(s -> s.matches(negative ? "-?[0-9]*" : "[0-9]*")); box.setValue(Integer.toString(value)); box.setTooltip(Tooltip.create(label)); return addRenderableWidget(box);
    }
    private void editButton(int x, int y, int w, Component label, Runnable action) { edits.add(button(x, y, w, label, action)); }

    private void rebuild() {
        // Every widget is thrown away, and the box fields are nulled so that no stale box is read
        // or enabled.
        clearWidgets(); edits.clear(); residents = second = first = null;
        String[] names = {"attributes", "types", "waves"};
        if (tab == 0) for (int i = 0; i < 3; i++) { int selected = i; button(left + 18, top + 36 + i * 24, splitX() - left - 26, i == 1 ? kindText("types") : text(names[i]), () -> { tab = selected; offset = 0; rebuild(); }); }
        // When the previous selection no longer exists, it falls back to the first type and first
        // wave, or to nothing if the lists are empty.
        if (type() == null) typeKey = types().isEmpty() ? "" : types().get(0).getString("Key");
        if (wave() == null) waveId = waves().isEmpty() ? null : waves().get(0).getUUID("Id");
        if (loaded && tab == 0) {
            // At panelHeight 340 the spacing is min(38, max(30, 232/3 = 77))=38, so the boxes sit
            // at top+54, +92 and +130, with save at +156.
            first = number(splitX() + 8, top + 54, rightWidth() - 24, state.getInt("FieldLimit"), capLabel(), false);
            second = number(splitX() + 8, top + 54 + attributeSpacing(), rightWidth() - 24, state.getInt("WaveSize"), kindText("size"), false);
            residents = number(splitX() + 8, top + 54 + attributeSpacing() * 2, rightWidth() - 24, state.getInt("ResidentLimit"), residentLabel(), false);
            // Sends the three raw box values separated by spaces after the limits keyword.
            editButton(splitX() + 8, top + 80 + attributeSpacing() * 2, rightWidth() - 24, text("save"), () -> send("limits " + first.getValue() + " " + second.getValue() + " " + residents.getValue(), null));
        } else if (loaded && tab == 2) rebuildWave();
        else if (loaded && type() != null && (tab == 1 || wave() != null)) {
            int y = top + (tab == 2 ? 92 : 40);
            // Here the priority box accepts a minus sign and the weight box does not; save sends a
            // rule command with the type key and both values.
            first = number(splitX() + 8, y + (tab == 1 ? 46 : 30), tab == 1 ? (rightWidth() - 28) / 2 : rightWidth() - 24, tab == 1 ? type().getInt("Priority") : count(type()), text(tab == 1 ? "priority" : "quantity"), tab == 1);
            if (tab == 1) second = number(splitX() + 12 + (rightWidth() - 28) / 2, y + 46, (rightWidth() - 28) / 2, type().getInt("Weight"), text("weight"), false);
            editButton(splitX() + 8, y + (tab == 1 ? 76 : 54), rightWidth() - 24, text("save"), () -> {
                if (tab == 1) send("rule " + typeKey + " " + first.getValue() + " " + second.getValue(), null);
                else send("allocation " + typeKey + " " + first.getValue(), waveId);
            });
        }
        // On tabs 1 and 2 the left column holds the type list in place of the tab buttons.
        if (loaded && tab != 0) rebuildTypeList();
        button(left + 14, top + panelHeight - 30, panelWidth - 28, text("back"), this::onClose);
        updateEnabled();
    }

    private void rebuildTypeList() {
        // Clamps the scroll offset so the last page stays full; with 12 types and 8 rows it stays
        // within 0..4.
        offset = Math.max(0, Math.min(offset, Math.max(0, types().size() - rows())));
        for (int i = offset; i < Math.min(types().size(), offset + rows()); i++) {
            CompoundTag value = types().get(i);
            Component name = text("selected_type", ArmyClientState.unitName(value), ArmyClientState.unitTier(value));
            // On the waves tab each entry also shows its allocation in the selected wave.
            if (tab == 2) name = name.copy().append(" · ").append(text("allocation", count(value)));
            button(left + 18, listY() + (i - offset) * 28, splitX() - left - 26, name, () -> { typeKey = value.getString("Key"); rebuild(); });
        }
    }

    private void drawTypeList(GuiGraphics g) {
        int x = splitX();
        if (types().isEmpty()) label(g, kindText("empty"), left + 22, listY() + 6, x - left - 36, 0xFFB8B8B8);
        // Draws the blue marker only when the selected type's row is visible.
        for (int i = offset; i < Math.min(types().size(), offset + rows()); i++) if (types().get(i).getString("Key").equals(typeKey)) g.fill(left + 15, listY() + 2 + (i - offset) * 28, left + 17, listY() + 18 + (i - offset) * 28, 0xFF0080FF);
        if (types().size() > rows()) {
            // The thumb is proportional to the visible share, at least 8 pixels. With 8 rows and
            // 12 types the track is 224 and the thumb 149; at offset 4, barY is listY+75. The
            // divisor is positive because of the size check above.
            int track = rows() * 28, thumb = Math.max(8, track * rows() / types().size()), barY = listY() + (track - thumb) * offset / (types().size() - rows());
            g.fill(x - 6, barY, x - 4, barY + thumb, 0xFFB8B8B8);
        }
    }

    private int waveEditY() { return top + 140; }
    private int waveActionsY() { return top + 66; }
    private void rebuildWave() {
        int x = splitX(), w = rightWidth();
        // The arrow buttons are active only when a previous or next wave exists.
        button(x + 8, top + 40, 22, Component.literal("‹"), () -> moveSelection(-1)).active = waves().indexOf(wave()) > 0;
        button(x + w - 30, top + 40, 22, Component.literal("›"), () -> moveSelection(1)).active = wave() != null && waves().indexOf(wave()) < waves().size() - 1;
        if (wave() != null && type() != null) {
            first = number(x + 8, waveEditY(), (w - 20) / 2, count(type()), kindText("quantity"), false);
            editButton(x + 12 + (w - 20) / 2, waveEditY(), (w - 20) / 2, text("save"), () -> send("allocation " + typeKey + " " + first.getValue(), waveId));
        }
        // Four buttons fill the width with 4-pixel gaps; with w 392 each is (392−28)/4 = 91 wide.
        int controls = (w - 28) / 4, y = waveActionsY();
        editButton(x + 8, y, controls, text("add"), () -> send("add", null));
        // Delete and the two moves need a selected wave; move −1 shifts it earlier and move 1
        // shifts it later.
        editButton(x + 12 + controls, y, controls, text("delete"), () -> { if (waveId != null) send("delete", waveId); });
        editButton(x + 16 + controls * 2, y, controls, text("earlier"), () -> { if (waveId != null) send("move -1", waveId); });
        editButton(x + 20 + controls * 3, y, controls, text("later"), () -> { if (waveId != null) send("move 1", waveId); });
    }

    private void drawWave(GuiGraphics g) {
        int x = splitX(), w = rightWidth();
        // Shows the wave's 1-based position out of the total, or 0 when none is selected.
        label(g, text("wave", wave() == null ? 0 : waves().indexOf(wave()) + 1, waves().size()), x + 36, top + 46, w - 72, 0xFFF0F0F0);
        if (type() != null) { label(g, text("selected_type", ArmyClientState.unitName(type()), ArmyClientState.unitTier(type())), x + 8, top + 96, w - 16, 0xFFF0F0F0); label(g, kindText("available", type().getInt("Reserve")), x + 8, top + 112, w - 16, 0xFFB8B8B8); }
        if (wave() != null && type() != null) label(g, kindText("quantity"), x + 8, waveEditY() - 12, w - 16, 0xFFF0F0F0);
    }

    /**
     * Clamps the index to the list bounds, so stepping past either end stays on the end wave.
     */
    private void moveSelection(int delta) { List<CompoundTag> waves = waves(); if (waves.isEmpty()) return; int index = Math.max(0, Math.min(waves.size() - 1, waves.indexOf(wave()) + delta)); waveId = waves.get(index).getUUID("Id"); rebuild(); }
    /**
     * Runs every tick, so the controls follow changes to pending and Editable without a rebuild.
     */
    private void updateEnabled() { boolean enabled = loaded && state.getBoolean("Editable") && !pending; edits.forEach(b -> b.active = enabled); if (first != null) first.setEditable(enabled); if (second != null) second.setEditable(enabled); if (residents != null) residents.setEditable(enabled); }

    /**
     * On a timeout the pending edit is abandoned, "timeout" is shown and fresh state is requested.
     * Periodic queries pause while an edit is pending.
     */
    @Override public void tick() { ticks++; if (pending && ticks - sentAt > 100) { pending = false; error = "timeout"; query(); } if (!pending && ticks % 40 == 0) query(); updateEnabled(); }
    @Override protected void contents(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int x = splitX(), w = rightWidth(), y = top + (tab == 2 ? 92 : 40);
        UIStyle.drawInsetBox(g, left + 14, top + 32, x - left - 18, panelHeight - 86); UIStyle.drawInsetBox(g, x, top + 32, w, panelHeight - 86);
        if (tab == 0) g.fill(left + 15, top + 38, left + 17, top + 54, 0xFF0080FF);
        if (!loaded) label(g, text("loading"), x + 8, top + 42, w - 16, 0xFFB8B8B8);
        else if (tab == 0) { label(g, capLabel(), x + 8, top + 40, w - 24, 0xFFF0F0F0); label(g, kindText("size"), x + 8, top + 40 + attributeSpacing(), w - 24, 0xFFF0F0F0); label(g, residentLabel(), x + 8, top + 40 + attributeSpacing() * 2, w - 24, 0xFFF0F0F0); }
        else if (tab == 2) drawWave(g);
        else if (type() != null) {
            label(g, text("selected_type", ArmyClientState.unitName(type()), ArmyClientState.unitTier(type())), x + 8, y, w - 16, 0xFFF0F0F0);
            if (tab == 1) label(g, kindText("available", type().getInt("Reserve")), x + 8, y + 18, w - 16, 0xFFB8B8B8);
            if (tab == 1 || wave() != null) label(g, text(tab == 1 ? "priority" : "quantity"), x + 8, y + (tab == 1 ? 34 : 16), tab == 1 ? (w - 28) / 2 : w - 24, 0xFFF0F0F0);
            if (tab == 1) label(g, text("weight"), x + 12 + (w - 28) / 2, y + 34, (w - 28) / 2, 0xFFF0F0F0);
        }
        if (loaded && tab != 0) drawTypeList(g);
        // An error takes priority, then saving, then locked; each is used as a translation key
        // under the reinforcement prefix.
        String status = !error.isEmpty() ? error : pending ? "saving" : loaded && !state.getBoolean("Editable") ? "locked" : "";
        // The wave total against FieldLimit and the battle radius are shown only when there is no
        // status message.
        if (status.isEmpty() && tab == 2 && wave() != null) label(g, kindText("wave_total", total(), state.getInt("FieldLimit")), left + 16, top + panelHeight - 46, panelWidth - 32, 0xFFB8B8B8);
        if (status.isEmpty() && loaded && tab == 0 && state.contains("BattleRadius")) label(g, text("battle_radius", state.getInt("BattleRadius")), left + 16, top + panelHeight - 46, panelWidth - 32, 0xFFB8B8B8);
        // Only invalid and locked have fleet-specific wording.
        if (!status.isEmpty()) label(g, ("invalid".equals(status) || "locked".equals(status)) && fleet() ? kindText(status) : text(status), left + 16, top + panelHeight - 46, panelWidth - 32, 0xFFB8B8B8);
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        // Only scrolling over the type list on tabs 1 and 2 is handled here; everything else goes
        // to the default handling.
        if (tab == 0 || x < left + 14 || x >= splitX() || y < listY() || y >= listY() + rows() * 28) return super.mouseScrolled(x, y, horizontal, amount);
        // Moves one row per notch, and scrolling up (positive amount) lowers the offset.
        offset = Math.max(0, Math.min(Math.max(0, types().size() - rows()), offset - (int) Math.signum(amount)));
        // The rows are buttons, so the list must be rebuilt to show the new offset.
        rebuild();
        return true;
    }
}
