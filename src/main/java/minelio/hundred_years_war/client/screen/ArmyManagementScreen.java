/*
 * Army and fleet management. The left column lists the player's armies (CREATE and CREATE_FLEET
 * add new ones, named from the text box); the right side shows the selected army, a role filter
 * and its unit cards from the roster the server keeps sending while the screen is subscribed
 * (QUERY every second). Cards are grouped by unit type, formation or ship; opening a group lists
 * its units one by one. Selected cards can be given a role (GENERAL, RESIDENT, RESERVE,
 * UNASSIGN), which only stages them in the server's roster draft; Save commits the draft
 * (COMMIT_ROSTER) and the answer comes back through receiveRosterCommit. Leaving with an unsaved
 * draft tries to commit it first and, if the server refuses, shows ArmyRosterCloseScreen to keep
 * editing or discard. The army actions (recall, withdraw, auto deploy, possession, rename,
 * archive, delete, transfer, replenishment, reinforcements) are the buttons along the bottom.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket.Action;

/**
 * Keeps the last roster from ArmyClientState and redraws when its revision changes: tick
 * re-queries every QUERY_INTERVAL ticks, and a new revision rebuilds all widgets through init,
 * initArmyPanel and initActionRow, while contents paints labels for the same card slice. Screen
 * state (selected army, filter, open group, selected card keys, pages, typed name) lives in fields
 * and survives rebuilds; each button only sends an ArmyActionPacket action or opens a sub-screen
 * that calls back through deleteArmy, keepDraftAlive, resumeEditing or discardAndExit. Leaving
 * goes through onClose and receiveRosterCommit, with closing marking that a commit made on close
 * is pending.
 */
public class ArmyManagementScreen extends HywPanelScreen {
    /**
     * Filter keys in tab order; each key is also sent as the view and builds the filter_ label
     * key.
     */
    private static final String[] FILTERS = {"ALL", "GENERAL", "RESIDENT", "RESERVE", "UNASSIGNED"};
    private static final int LIST_WIDTH = 140;
    private static final int ROW = 22;
    /**
     * Ticks between roster queries; at 20 ticks a second, one query a second.
     */
    private static final int QUERY_INTERVAL = 20;
    /**
     * Text sent with COMMIT_ROSTER on close; the server echoes it as Request so
     * receiveRosterCommit can tell a closing commit from Save.
     */
    private static final String CLOSE_REQUEST = "close";

    private UUID selectedArmy;
    private String filter = "ALL";
    /**
     * Empty in grouped view; otherwise the key of the group opened, which switches cards() to the
     * unit list.
     */
    private String groupType = "";
    /**
     * Card keys, group strings in grouped view or unit id strings in unit view; cleared whenever
     * the view changes so keys of one view are never read in the other.
     */
    private final Set<String> selectedCards = new LinkedHashSet<>();
    private int armyPage;
    private int cardPage;
    private String nameText = "";
    /**
     * Roster revision last built into widgets; -1 forces the first tick to rebuild if init has not
     * yet run.
     */
    private long seenRevision = -1;
    private int ticks;
    /**
     * True from a close-time commit until the answer arrives, so a second close does not send
     * another commit.
     */
    private boolean closing;

    public ArmyManagementScreen(UUID army) {
        super(null, ArmyClientState.text("management"), 600, 330);
        this.selectedArmy = army;
        // Asks for the roster at once, before the first tick's periodic query.
        query();
    }

    // ------------------------------------------------------------------ calls from the sub-screens

    /**
     * Confirmed in ArmyDeleteScreen: the army is deleted and the view falls back to no selection.
     */
    public void deleteArmy(UUID army) {
        // Sent with the army's id whether or not it is the one shown; only a shown army also drops
        // the selection.
        ArmyClientState.send(Action.DELETE, army, List.of(), "", null, 0);
        if (army.equals(selectedArmy)) {
            selectedArmy = null;
            selectedCards.clear();
        }
        // Returns to this screen and re-queries so the deleted army disappears from the list.
        resumeEditing();
    }

    /**
     * A sub-screen is still open: keep the server's subscription and draft from expiring.
     */
    public void keepDraftAlive() {
        query();
    }

    /**
     * Brings this screen back from a sub-screen and clears closing, so a later close tries to
     * commit again.
     */
    public void resumeEditing() {
        closing = false;
        minecraft.setScreen(this);
        query();
    }

    public void discardAndExit() {
        // Tells the server to drop the draft before leaving, so no dirty draft remains for the
        // next open.
        ArmyClientState.send(Action.DISCARD_ROSTER, selectedArmy, List.of(), "", null, 0);
        closing = false;
        minecraft.setScreen(null);
    }

    /**
     * The server's answer to COMMIT_ROSTER. A refused commit made while leaving shows the draft
     * problems; a refused Save shows the reason as the notice line.
     */
    public void receiveRosterCommit(CompoundTag data) {
        // Request is compared with CLOSE_REQUEST, so only the commit sent by onClose counts as a
        // closing one; Save sends "save".
        boolean success = data.getBoolean("Success");
        boolean wasClosing = CLOSE_REQUEST.equals(data.getString("Request"));
        if (success) {
            // A successful close commit finishes the exit onClose held back.
            if (wasClosing) {
                closing = false;
                minecraft.setScreen(null);
            } else {
                query();
            }
            return;
        }
        if (wasClosing) {
            // The ArmyRosterCloseScreen gets this screen, the army data and the reason, so it can
            // call resumeEditing or discardAndExit.
            minecraft.setScreen(new ArmyRosterCloseScreen(this, data.getCompound("Army"), data.getString("Reason")));
        } else {
            // A refused Save clears closing and re-queries, so the screen shows the server's
            // current draft.
            closing = false;
            query();
        }
    }

    // ------------------------------------------------------------------ roster data

    private void query() {
        // The group key is appended after a bar, e.g. filter RESERVE with an open group gives
        // RESERVE|<group>; in grouped view only the filter is sent.
        String view = groupType.isEmpty() ? filter : filter + "|" + groupType;
        ArmyClientState.send(Action.QUERY, selectedArmy, List.of(), view, null, 0);
    }

    private List<CompoundTag> armies() {
        return ArmyClientState.list(ArmyClientState.roster, "Armies");
    }

    /**
     * Linear search of the last roster; null when nothing is selected or the selected army is no
     * longer in it, which makes the panel show the choose-army text.
     */
    private CompoundTag army() {
        if (selectedArmy == null) {
            return null;
        }
        for (CompoundTag army : armies()) {
            if (army.hasUUID("Id") && selectedArmy.equals(army.getUUID("Id"))) {
                return army;
            }
        }
        return null;
    }

    private List<CompoundTag> cards() {
        return ArmyClientState.list(ArmyClientState.roster, groupType.isEmpty() ? "Groups" : "Units");
    }

    private String cardKey(CompoundTag card) {
        // Grouped view keys by the Group string; unit view by the id string, and units without an
        // Id all share the empty key.
        return groupType.isEmpty() ? card.getString("Group") : card.hasUUID("Id") ? card.getUUID("Id").toString() : "";
    }

    /**
     * True if any army in the roster has a dirty draft, not only the selected one.
     */
    private boolean draftDirty() {
        return armies().stream().anyMatch(army -> army.getBoolean("DraftDirty"));
    }

    /**
     * Ids of the selected cards: in grouped view each card's representative unit, which the
     * server widens to the whole group (the GROUP| selector).
     */
    private List<UUID> selectedUnitIds() {
        // Goes through every card, not only the shown page, so selections on other pages are sent
        // too; keys whose card has gone from the roster are dropped.
        List<UUID> ids = new ArrayList<>();
        for (CompoundTag card : cards()) {
            if (selectedCards.contains(cardKey(card)) && card.hasUUID("Id")) {
                ids.add(card.getUUID("Id"));
            }
        }
        return ids;
    }

    private void sendForSelection(Action action) {
        if (selectedArmy == null || selectedCards.isEmpty()) {
            return;
        }
        // In grouped view the text GROUP|<filter>, e.g. GROUP|RESERVE, asks the server to widen
        // each id to its group under the current filter; unit view sends no text.
        String text = groupType.isEmpty() ? "GROUP|" + filter : "";
        ArmyClientState.send(action, selectedArmy, selectedUnitIds(), text, null, 0);
        // Selection is cleared as soon as the action is sent, without waiting for the answer.
        selectedCards.clear();
        rebuildWidgets();
    }

    private void sendForArmy(Action action, String text) {
        if (selectedArmy != null) {
            ArmyClientState.send(action, selectedArmy, List.of(), text, null, 0);
        }
    }

    // ------------------------------------------------------------------ layout

    private int rightX() {
        // Right column starts past the list: left + 12 + 140 + 8 = left + 160.
        return left + 12 + LIST_WIDTH + 8;
    }

    private int rightWidth() {
        return UIStyle.getContentRight(left, panelWidth) - rightX();
    }

    private int cardTop() {
        return UIStyle.getContentTop(top) + 50;
    }

    private int cardRows() {
        // Rows that fit between cardTop and the two rows of action buttons plus 4 pixels; a 200
        // pixel gap gives (200 - 44 - 4) / 22 = 6 rows, and never fewer than 1.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - 2 * ROW - 4 - cardTop()) / ROW);
    }

    private int armyRows() {
        // Room above the name box and create buttons divided by ROW, at least 1.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - 50 - UIStyle.getContentTop(top)) / ROW);
    }

    @Override
    protected void init() {
        super.init();
        // Recorded on each rebuild, so tick rebuilds only when a newer roster has arrived.
        seenRevision = ArmyClientState.revision;
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top);
        List<CompoundTag> armies = armies();
        // Ceiling division: 7 armies at 5 rows give 2 pages; an empty list still gives 1.
        int armyPages = Math.max(1, (armies.size() + armyRows() - 1) / armyRows());
        // Pulls the page back when the list has shrunk, so the loop never starts past the end.
        armyPage = Math.min(armyPage, armyPages - 1);
        for (int i = armyPage * armyRows(); i < Math.min(armies.size(), (armyPage + 1) * armyRows()); i++) {
            CompoundTag army = armies.get(i);
            UUID id = army.getUUID("Id");
            Component name = Component.literal((army.getBoolean("Fleet") ? "\u2693 " : "") + army.getString("Name")
                    + (army.getBoolean("Archived") ? " \u2716" : ""));
            // The shown army's button is inactive; selecting another resets the group, selection
            // and page through select.
            button(x, y, LIST_WIDTH, name, () -> select(id)).active = !id.equals(selectedArmy);
            y += ROW;
        }
        if (armyPages > 1) {
            button(x, y, 24, Component.literal("<"), () -> { armyPage--; rebuildWidgets(); }).active = armyPage > 0;
            button(x + 28, y, 24, Component.literal(">"), () -> { armyPage++; rebuildWidgets(); }).active = armyPage < armyPages - 1;
        }
        int bottom = UIStyle.getBottomButtonY(top, panelHeight);
        // The box is recreated on every rebuild; the responder copies each edit into nameText and
        // setValue restores it, so typed text survives rebuilds.
        EditBox nameBox = addRenderableWidget(new EditBox(font, x, bottom - 24, LIST_WIDTH, 18, ArmyClientState.text("name")));
        nameBox.setMaxLength(32);
        nameBox.setValue(nameText);
        nameBox.setResponder(value -> nameText = value);
        int half = (LIST_WIDTH - 4) / 2;
        // Create sends no army id, only the trimmed name.
        button(x, bottom, half, ArmyClientState.text("create"), () -> ArmyClientState.send(Action.CREATE, null, List.of(), nameText.trim(), null, 0));
        button(x + half + 4, bottom, half, ArmyClientState.text("create_fleet"), () -> ArmyClientState.send(Action.CREATE_FLEET, null, List.of(), nameText.trim(), null, 0));

        initArmyPanel();
    }

    private void initArmyPanel() {
        int x = rightX();
        int w = rightWidth();
        int y = UIStyle.getContentTop(top) + 14;
        CompoundTag army = army();
        // Without a selected army in the roster only the left column is built.
        if (army == null) {
            return;
        }
        // Width shared by 5 tabs with 4 gaps of 4 pixels.
        int tabWidth = (w - 4 * 4) / FILTERS.length;
        for (int i = 0; i < FILTERS.length; i++) {
            String key = FILTERS[i];
            // Picking a tab closes any open group and resets selection and page, since card keys
            // and pages belong to the old view.
            button(x + i * (tabWidth + 4), y, tabWidth, ArmyClientState.text("filter_" + key.toLowerCase(java.util.Locale.ROOT)), () -> {
                filter = key;
                groupType = "";
                selectedCards.clear();
                cardPage = 0;
                query();
                rebuildWidgets();
            }).active = !key.equals(filter);
        }
        List<CompoundTag> cards = cards();
        int pages = Math.max(1, (cards.size() + cardRows() - 1) / cardRows());
        cardPage = Math.min(cardPage, pages - 1);
        int cy = cardTop();
        // Same slice as contents draws, so each toggle lines up with its label.
        for (int i = cardPage * cardRows(); i < Math.min(cards.size(), (cardPage + 1) * cardRows()); i++) {
            CompoundTag card = cards.get(i);
            String key = cardKey(card);
            boolean selected = selectedCards.contains(key);
            button(x, cy, 20, Component.literal(selected ? "\u2714" : ""), () -> {
                // remove returns false when the key was absent, so one press toggles the card.
                if (!selectedCards.remove(key)) {
                    selectedCards.add(key);
                }
                rebuildWidgets();
            });
            // Ship cards in grouped view open the crew screen instead of a unit list; the test
            // needs both the ship: key and an Id.
            if (groupType.isEmpty() && key.startsWith("ship:") && card.hasUUID("Id")) {
                UUID ship = card.getUUID("Id");
                Component shipName = ArmyClientState.unitName(card);
                button(x + w - 56, cy, 56, ArmyClientState.text("crew"),
                        () -> minecraft.setScreen(new FleetCrewScreen(this, selectedArmy, ship, shipName)));
            } else if (groupType.isEmpty()) {
                button(x + w - 56, cy, 56, ArmyClientState.text("open_group"), () -> {
                    groupType = key;
                    selectedCards.clear();
                    cardPage = 0;
                    query();
                    rebuildWidgets();
                }).active = card.getInt("Count") > 0;
            }
            cy += ROW;
        }
        int rowY = UIStyle.getBottomButtonY(top, panelHeight) - 2 * ROW;
        // Four role buttons share the width with 3 gaps of 4 pixels.
        int roleWidth = (w - 3 * 4) / 4;
        Action[] roles = {Action.GENERAL, Action.RESIDENT, Action.RESERVE, Action.UNASSIGN};
        for (int i = 0; i < roles.length; i++) {
            Action role = roles[i];
            button(x + i * (roleWidth + 4), rowY, roleWidth, ArmyClientState.text("role_" + role.name().toLowerCase(java.util.Locale.ROOT)),
                    () -> sendForSelection(role)).active = !selectedCards.isEmpty();
        }
        if (!groupType.isEmpty()) {
            button(x + w - 60, UIStyle.getContentTop(top), 60, ArmyClientState.text("back"), () -> {
                groupType = "";
                selectedCards.clear();
                query();
                rebuildWidgets();
            });
        }
        if (pages > 1) {
            int pagerY = UIStyle.getContentTop(top);
            button(x + w - 120, pagerY, 24, Component.literal("<"), () -> { cardPage--; rebuildWidgets(); }).active = cardPage > 0;
            button(x + w - 92, pagerY, 24, Component.literal(">"), () -> { cardPage++; rebuildWidgets(); }).active = cardPage < pages - 1;
        }
        initActionRow(army, x, w);
    }

    private void initActionRow(CompoundTag army, int x, int w) {
        int y = UIStyle.getBottomButtonY(top, panelHeight);
        boolean archived = army.getBoolean("Archived");
        List<Runnable> actions = new ArrayList<>();
        List<Component> labels = new ArrayList<>();
        // Read once while building, so Save's enabled state follows the roster revision the
        // widgets were built from.
        boolean dirty = draftDirty();
        labels.add(ArmyClientState.text("save")); actions.add(() -> {
            ArmyClientState.send(Action.COMMIT_ROSTER, selectedArmy, List.of(), "save", null, 0);
        });
        // Archived armies get only Save, Restore and Delete.
        if (archived) {
            labels.add(ArmyClientState.text("restore")); actions.add(() -> sendForArmy(Action.RESTORE, ""));
            labels.add(ArmyClientState.text("delete")); actions.add(() -> minecraft.setScreen(new ArmyDeleteScreen(this, army)));
        } else {
            labels.add(ArmyClientState.text(selectedCards.isEmpty() ? "recall_all" : "recall"));
            actions.add(() -> {
                // With no card selected Recall acts on the whole army; otherwise only the selected
                // cards are recalled.
                if (selectedCards.isEmpty()) sendForArmy(Action.RECALL_ALL, "");
                else sendForSelection(Action.RECALL);
            });
            labels.add(ArmyClientState.text(army.getBoolean("RecallActive") ? "cancel_recall" : "withdraw"));
            actions.add(() -> sendForArmy(army.getBoolean("RecallActive") ? Action.CANCEL_RECALL : Action.WITHDRAW, ""));
            labels.add(ArmyClientState.text(army.getBoolean("AutoDeploy") ? "auto_deploy_on" : "auto_deploy_off"));
            actions.add(() -> sendForArmy(Action.AUTO_DEPLOY, ""));
            // Possessing is read from the roster root, not from the army, so the label shows
            // return whenever any possession is active.
            boolean possessing = ArmyClientState.roster.hasUUID("Possessing");
            labels.add(ArmyClientState.text(possessing ? "return" : "possess"));
            actions.add(() -> {
                if (possessing) ArmyClientState.send(Action.RETURN, selectedArmy, List.of(), "", null, 0);
                else sendForArmy(Action.POSSESS, "");
            });
            labels.add(ArmyClientState.text("rename")); actions.add(() -> {
                // A blank name sends nothing.
                if (!nameText.isBlank()) sendForArmy(Action.RENAME, nameText.trim());
            });
            labels.add(ArmyClientState.kindText(army, "transfer")); actions.add(() -> transfer(army));
            labels.add(ArmyClientState.text("replenish")); actions.add(() -> minecraft.setScreen(new ArmyReplenishmentScreen(this, selectedArmy)));
            labels.add(ArmyClientState.text("reinforcements")); actions.add(() -> minecraft.setScreen(new ArmyReinforcementScreen(this, selectedArmy)));
            labels.add(ArmyClientState.text("archive")); actions.add(() -> sendForArmy(Action.ARCHIVE, ""));
            // Stop travel is sent without an army id.
            labels.add(ArmyClientState.text("stop_travel")); actions.add(() -> ArmyClientState.send(Action.PUPPET_CANCEL, null, List.of(), "", null, 0));
        }
        // Up to six buttons a row, in two rows ending at the bottom button line.
        int perRow = 6;
        // Button width for 6 per row with gaps of 4 pixels.
        int width = (w - (perRow - 1) * 4) / perRow;
        // Ceiling division: 11 actions give 2 rows and 3 give 1, and the last row always sits on
        // the bottom button line.
        int rows = (actions.size() + perRow - 1) / perRow;
        for (int i = 0; i < actions.size(); i++) {
            int row = i / perRow;
            int col = i % perRow;
            // Row 0 of a two-row layout is drawn one ROW above the bottom line, row 1 on it.
            var button = button(x + col * (width + 4), y - (rows - 1 - row) * ROW, width, labels.get(i), actions.get(i));
            // Index 0 is always Save, the first action added.
            if (i == 0) {
                button.active = dirty;
            }
        }
    }

    /**
     * A selected formation card moves as a whole (TRANSFER_FORMATION) to the army chosen next;
     * otherwise the member transfer screen opens.
     */
    private void transfer(CompoundTag army) {
        List<UUID> formations = new ArrayList<>();
        // Only keys of the form formation:<uuid> count; malformed ids are skipped, and any other
        // selected cards are ignored here.
        for (String key : selectedCards) {
            if (key.startsWith("formation:")) {
                try {
                    formations.add(UUID.fromString(key.substring("formation:".length())));
                } catch (IllegalArgumentException ignored) {
                    // not a formation id
                }
            }
        }
        // With no formation selected, the member transfer screen is opened instead.
        if (formations.isEmpty()) {
            minecraft.setScreen(new ArmyTransferScreen(this, selectedArmy));
            return;
        }
        // Destinations are the other armies of the same kind, fleet or land, that are not
        // archived; query is handed to the choice screen along with them.
        minecraft.setScreen(new SearchableChoiceScreen<CompoundTag>(this, ArmyClientState.kindText(army, "transfer_destination"),
                () -> armies().stream().filter(other -> !other.getUUID("Id").equals(selectedArmy)
                        && other.getBoolean("Fleet") == army.getBoolean("Fleet") && !other.getBoolean("Archived")).toList(),
                other -> Component.literal(other.getString("Name")),
                other -> {
                    // The formation ids go as the unit list and the destination army's id as text.
                    ArmyClientState.send(Action.TRANSFER_FORMATION, selectedArmy, formations, other.getUUID("Id").toString(), null, 0);
                    selectedCards.clear();
                    resumeEditing();
                },
                this::query, ArmyClientState.text("no_nearby_armies")));
    }

    /**
     * A new army starts in grouped view with no selection on page 0, then asks for its roster.
     */
    private void select(UUID army) {
        selectedArmy = army;
        groupType = "";
        selectedCards.clear();
        cardPage = 0;
        query();
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // Periodic query keeps the server's subscription and draft alive while the screen is open.
        if (++ticks % QUERY_INTERVAL == 0) {
            query();
        }
        if (seenRevision != ArmyClientState.revision) {
            // Adopts the army the server reports as selected only while none is chosen here.
            if (selectedArmy == null && ArmyClientState.roster.hasUUID("Selected")) {
                selectedArmy = ArmyClientState.roster.getUUID("Selected");
            }
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        // The first close with a dirty draft only sends a commit and waits for
        // receiveRosterCommit; a close while that commit is pending, or with no dirty draft,
        // leaves at once.
        if (draftDirty() && !closing) {
            closing = true;
            ArmyClientState.send(Action.COMMIT_ROSTER, selectedArmy, List.of(), CLOSE_REQUEST, null, 0);
            return;
        }
        minecraft.setScreen(null);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = rightX();
        int w = rightWidth();
        int y = UIStyle.getContentTop(top);
        // Inset box spans the right column down to the bottom button line.
        UIStyle.drawInsetBox(g, x - 4, y - 4, w + 8, UIStyle.getBottomButtonY(top, panelHeight) - y);
        CompoundTag army = army();
        Component notice = ArmyClientState.notice();
        if (army == null) {
            label(g, armies().isEmpty() ? ArmyClientState.text("no_armies") : ArmyClientState.text("choose_army"), x, y, w, RetroUIStyle.MUTED);
        } else {
            label(g, ArmyClientState.forceName(army), x, y, w - 70, RetroUIStyle.ACCENT);
            label(g, ArmyClientState.text("roster_summary", army.getInt("Generals"), army.getInt("Residents"), army.getInt("Reserves"),
                    army.getString("Deployment")), x, y + 38, w, draftDirty() ? 0xFFFFD070 : RetroUIStyle.MUTED);
            List<CompoundTag> cards = cards();
            int cy = cardTop();
            for (int i = cardPage * cardRows(); i < Math.min(cards.size(), (cardPage + 1) * cardRows()); i++) {
                CompoundTag card = cards.get(i);
                Component name = ArmyClientState.unitName(card);
                // Grouped cards show their unit count, single units their distance.
                Component line = groupType.isEmpty()
                        ? name.copy().append(" \u00D7" + card.getInt("Count"))
                        : name.copy().append(" \u00B7 ").append(ArmyClientState.distance(card));
                // Cards flagged HasRecall are drawn in light blue.
                label(g, line, x + 26, cy + 6, w - 90, card.getBoolean("HasRecall") ? 0xFF9FD0FF : RetroUIStyle.TEXT);
                cy += ROW;
            }
            if (cards.isEmpty()) {
                label(g, ArmyClientState.text("no_units"), x + 4, cardTop() + 6, w, RetroUIStyle.MUTED);
            }
        }
        // The notice line is drawn at the bottom edge only when it has text.
        if (!notice.getString().isEmpty()) {
            label(g, notice, left + 12, top + panelHeight - 8, panelWidth - 24, 0xFFFFD070);
        }
    }
}
