/*
 * Client screen for browsing and editing the server's unit recruitment entries and equipment
 * files, and for saving, switching or deleting configuration presets. Every exchange goes through
 * request(), which stamps the action and the current revision, assigns a fresh id and blocks
 * further sends until receive() gets the reply with the matching id. The static receiveResponse()
 * reaches the reply's screen through a weak reference. A loaded document is a Gson tree that the
 * widgets change in place, and dirty() compares it with a deep-copied baseline. Any change of
 * state calls rebuildWidgets(), which runs init() again and rebuilds every widget from the current
 * fields. Number fields that fail to parse are kept in invalidInputs, and while any remain,
 * navigation, scrolling and saving are refused.
 */
package minelio.hundred_years_war.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

/**
 * Client-side editor for recruitment entries, equipment files and configuration presets.
 */
public final class UnitConfigScreen extends UnitConfigEditorScreen {

    /**
     * Shared counter across all instances, so each request gets a new id and a late reply to an
     * older request never matches the current requestId.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    /**
     * Holds the most recently constructed screen without keeping a closed one alive; onClose()
     * clears it so replies after closing are dropped.
     */
    private static WeakReference<UnitConfigScreen> receiver = new WeakReference<>(null);

    /**
     * Summary rows from the server's overview. Each carries "kind" (the tab it belongs to) and
     * "key", and recruitment rows also carry "category", "raceId" and "label". filteredEntries()
     * narrows them per tab.
     */
    private final List<JsonObject> entries = new ArrayList<>();
    private final List<String> presets = new ArrayList<>();
    private final List<String> entityTypes = new ArrayList<>();
    /**
     * Steps from the document root to the node shown in the advanced form. Object keys are used as
     * they are, and array positions are stored as decimal strings that node() parses back.
     */
    private final List<String> path = new ArrayList<>();
    /**
     * Raw text of edit boxes that failed to parse as numbers, keyed by input id. Widgets restore
     * this text after a rebuild so it is not lost, and a non-empty map blocks save and navigation.
     */
    private final Map<String, String> invalidInputs = new HashMap<>();
    private final List<CustomButton> listButtons = new ArrayList<>();
    private final List<FieldLabel> fieldLabels = new ArrayList<>();

    private String tab = "recruitment";
    private String search = "";
    /**
     * Opaque revision returned by the server, sent back with every request and replaced from each
     * successful reply.
     */
    private String revision = "";
    private String active = "";
    /**
     * Key of the open entry. For a new or duplicated recruitment document it is built as category
     * + "/" + id.
     */
    private String key = "";
    private String category = "generic";
    private String selectedPreset = "";
    /**
     * Action of the request in flight. receive() reads it to choose the status text and to decide
     * whether a reply without a document closes the editor.
     */
    private String pendingAction = "";
    /**
     * Key to adopt when a reply that carries a document omits "key".
     */
    private String pendingKey = "";
    /**
     * Working tree edited in place by the widgets. original is its deep-copied baseline as loaded,
     * and it is null for unsaved new or duplicated documents.
     */
    private JsonObject document;
    private JsonObject original;
    /**
     * Maps an entity type id to the array of equipment level numbers it supports. chooseId() uses
     * it to offer and validate equipmentLevel values.
     */
    private JsonObject entityTiers = new JsonObject();
    private Component status = Component.empty();
    private int requestId;
    private int listOffset;
    private int fieldOffset;
    private int listWidth;
    private int detailX;
    private int detailWidth;
    private int rowCount;
    /**
     * init() runs on every rebuild and resize, so this flag makes the initial overview request go
     * out only once.
     */
    private boolean requested;
    /**
     * True from sending a request until its matching reply arrives. Most controls are disabled
     * meanwhile, and request() drops new sends.
     */
    private boolean waiting;
    /**
     * Marks a document never saved on the server: dirty() always reports it changed, save() sends
     * "create", and the id field becomes editable.
     */
    private boolean newDocument;
    private boolean readOnly;
    private boolean canEdit;
    private CustomButton applyButton;

    public UnitConfigScreen(Screen parent) {
        super(parent, tr("editor_title"), 960, 600);
        // Registering here makes the newest screen the only receiver, replacing any earlier
        // instance.
        receiver = new WeakReference<>(this);
    }

    /**
     * Prefixes every key with "unit_config.hundred_years_war." so callers pass only the short
     * suffix.
     */
    public static Component tr(String key, Object... arguments) {
        return Component.translatable("unit_config.hundred_years_war." + key, arguments);
    }

    /**
     * Does nothing when no screen is alive, so a reply for a closed screen is discarded.
     */
    public static void receiveResponse(int requestId, JsonObject response) {
        var screen = receiver.get();
        if (screen != null) screen.receive(requestId, response);
    }

    public void receive(int id, JsonObject response) {
        // Drops replies to superseded requests, and any reply that arrives after waiting has
        // already been cleared.
        if (id != requestId || !waiting) return;
        waiting = false;
        // Read before the ok check so even an error reply can update the permission flag.
        if (response.has("canEdit")) canEdit = response.get("canEdit").getAsBoolean();
        if (response.has("ok") && response.get("ok").getAsBoolean()) {
            revision = string(response, "revision", revision);
            active = string(response, "active", active);
            readOnly = response.has("readOnly") && response.get("readOnly").getAsBoolean();
            // When a successful reply leaves canEdit out, the local player's permission level 2
            // decides instead.
            canEdit = response.has("canEdit") ? response.get("canEdit").getAsBoolean() :
                    minecraft.player != null && minecraft.player.hasPermissions(2);
            // Each list is replaced only if the reply includes it, so a reply carrying just a
            // document keeps the lists already loaded.
            if (response.has("entries")) {
                entries.clear();
                for (var element : response.getAsJsonArray("entries")) entries.add(element.getAsJsonObject());
            }
            if (response.has("presets")) {
                presets.clear();
                for (var element : response.getAsJsonArray("presets")) presets.add(element.getAsString());
            }
            if (response.has("entityTypes")) {
                entityTypes.clear();
                for (var element : response.getAsJsonArray("entityTypes")) entityTypes.add(element.getAsString());
            }
            if (response.has("entityTiers")) entityTiers = response.getAsJsonObject("entityTiers").deepCopy();
            // A returned document resets the editor: original becomes the dirty() baseline, the
            // view returns to the simple layout at the top, and stale invalid text is cleared.
            if (response.has("document")) {
                document = response.getAsJsonObject("document").deepCopy();
                original = document.deepCopy();
                key = string(response, "key", pendingKey);
                newDocument = false;
                path.clear();
                fieldOffset = 0;
                invalidInputs.clear();
                advanced = false;
            } else if (Set.of("activate", "remove", "create", "save").contains(pendingAction)) {
                clearDocument();
            }
            // Reads and overviews leave the status empty, and every other successful action
            // reports that it was saved.
            status = Set.of("read", "overview").contains(pendingAction) ? Component.empty() : tr("saved");
            if (pendingAction.equals("activate")) {
                selectedPreset = active;
                status = tr("activated", active);
            }
            if (readOnly) status = tr("error.read_only");
            rebuildWidgets();
            // On the entry tabs, when nothing is open after a reply, the first filtered entry is
            // opened, which sends a read request. After a "remove", for example, the next
            // remaining entry loads.
            if (document == null && !tab.equals("presets") && !filteredEntries().isEmpty()) openEntry(filteredEntries().get(0));
            return;
        }
        // A failed reply maps its error code to a translation key, defaulting to "internal". Codes
        // with no translation show the generic invalid message.
        String error = string(response, "error", "internal");
        String translation = "unit_config.hundred_years_war.error." + error;
        status = I18n.exists(translation) ? Component.translatable(translation) : tr("error.invalid");
        // Server detail, when present, is appended after a separator so the code message stays
        // first.
        if (response.has("detail")) status = status.copy().append(" · " + string(response, "detail", ""));
        rebuildWidgets();
    }

    /**
     * Falls back when the key is missing or the value is an object, an array or JSON null, since
     * none of those is a primitive.
     */
    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    private void request(String action, JsonObject request) {
        // Only one request may be in flight, so a call made while waiting is silently ignored.
        if (waiting) return;
        // A read-only configuration blocks every action except read and overview locally, without
        // contacting the server.
        if (readOnly && !Set.of("read", "overview").contains(action)) {
            status = tr("error.read_only");
            return;
        }
        // Mutates the caller's object: the action name and current revision ride along with the
        // payload.
        request.addProperty("action", action);
        request.addProperty("revision", revision);
        // The id is taken before sending so that receive() accepts only the reply to this call.
        requestId = REQUEST_IDS.incrementAndGet();
        waiting = true;
        pendingAction = action;
        status = tr("working");
        ClientPacketHandler.sendUnitConfigRequest(requestId, request);
        // Rebuilt so every control sees waiting and disables itself.
        rebuildWidgets();
    }

    /**
     * Identifies the open entry to the server by the current tab as kind, the key and the
     * category.
     */
    private JsonObject target() {
        var request = new JsonObject();
        request.addProperty("kind", tab);
        request.addProperty("key", key);
        request.addProperty("category", category);
        return request;
    }

    /**
     * Resets the document and all per-document view state, such as selected tier, scroll offsets
     * and the path. The tab, search, lists and preset selection are left as they are.
     */
    private void clearDocument() {
        document = null;
        original = null;
        key = "";
        path.clear();
        invalidInputs.clear();
        newDocument = false;
        fieldOffset = 0;
        advanced = false;
        tierIndex = 0;
        tierOffset = 0;
        costOffset = 0;
        unitOffset = 0;
        equipmentOffset = 0;
        equipmentTier = "";
    }

    /**
     * A new document always counts as changed. Otherwise a deep inequality with original, or any
     * pending invalid text, makes it dirty. With no document open it is never dirty.
     */
    private boolean dirty() {
        return document != null && (newDocument || !document.equals(original) || !invalidInputs.isEmpty());
    }

    /**
     * Runs the action at once when nothing would be lost, and otherwise only after the user
     * confirms discarding. Nothing happens while a request is pending.
     */
    private void afterDiscard(Runnable action) {
        if (waiting) return;
        if (dirty()) minecraft.setScreen(UnitConfigDialog.confirm(this, tr("discard"), action));
        else action.run();
    }

    @Override
    protected void init() {
        super.init();
        // The panel is at most 960 by 600 and is centred with a 4-pixel margin. A 700 by 400
        // window, for example, gives a 692 by 392 panel at left 4, top 4.
        panelWidth = Math.min(960, width - 8);
        panelHeight = Math.min(600, height - 8);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        listButtons.clear();
        fieldLabels.clear();
        // init() runs on every rebuild, so all widget-side lists are emptied and the builders
        // below fill them again.
        areas.clear();
        scrollAreas.clear();
        dragging = null;
        // The list takes a quarter of the panel minus 3, clamped to 88 through 170. A 692-wide
        // panel gives 170, and a 300-wide panel gives 88.
        listWidth = Math.max(88, Math.min(170, panelWidth / 4 - 3));
        detailX = left + listWidth + 12;
        detailWidth = panelWidth - listWidth - 18;
        bodyY = top + 36;
        bodyBottom = top + panelHeight - 25;
        listY = bodyY + 30;
        listBottom = bodyBottom - 16;
        // Number of 14-pixel rows that fit in the list box, at least one. With top 0 and a
        // 600-high panel, listY is 66 and listBottom is 559, so (559 - 66 - 4) / 14 gives 34 rows.
        rowCount = Math.max(1, (listBottom - listY - 4) / ROW);
        buildToolbar();
        buildList();
        // The detail pane shows presets, the generic tree form when advanced is set, or the tab's
        // structured editor. With no document it stays empty and contents() draws a placeholder.
        if (tab.equals("presets")) buildPresets();
        else if (document != null) {
            if (advanced) buildForm();
            else if (tab.equals("recruitment")) buildRecruitment();
            else buildEquipment();
        }
        buildFooter();
        // Sends the initial overview on the first layout only.
        if (!requested) {
            requested = true;
            request("overview", new JsonObject());
        }
    }

    private UnitConfigButton compact(int x, int y, int w, Component text, Runnable action) {
        // Casts the base-class result so the fluent selected() and leftAligned() calls are
        // available.
        return (UnitConfigButton) button(x, y, w, text, action);
    }

    private UnitConfigButton editButton(int x, int y, int w, Component text, Runnable action) {
        // editable() and validInputs() are checked again at click time, because state can change
        // after the button was built. The status is cleared before the action runs.
        UnitConfigButton button = compact(x, y, w, text, () -> {
            if (!editable() || !validInputs()) return;
            status = Component.empty();
            action.run();
        });
        // The enabled look reflects edit rights at build time. Callers may narrow it further by
        // reassigning active.
        button.active = editable();
        return button;
    }

    private boolean editable() {
        // Editing needs no pending request, a writable configuration and permission from the
        // server.
        return !waiting && !readOnly && canEdit;
    }

    /**
     * Queues a label that contents() draws each frame. The queue is emptied on every init().
     */
    private void note(Component text, int x, int y, int w) {
        fieldLabels.add(new FieldLabel(text, x, y, w));
    }

    /**
     * Queues a framed panel that contents() draws behind the widgets.
     */
    private void box(int x, int y, int w, int h) {
        areas.add(new Area(x, y, w, h));
    }

    private void buildToolbar() {
        int y = top + 19;
        compact(left + 5, y, 46, tr("recruitment"), () -> changeTab("recruitment")).selected(tab.equals("recruitment")).active = !waiting;
        compact(left + 53, y, 58, tr("equipment"), () -> changeTab("equipment")).selected(tab.equals("equipment")).active = !waiting;
        // The presets tab button shows the active preset name and stretches over the space between
        // the fixed buttons.
        compact(left + 115, y, panelWidth - 174, tr("preset_name", active),
                () -> changeTab("presets")).leftAligned(true).selected(tab.equals("presets")).active = !waiting;
        // Save-as from the toolbar first closes the open document, asking to discard if it is
        // dirty, and then asks for a preset name.
        editButton(left + panelWidth - 57, y, 52, tr("save_as_short"), () -> afterDiscard(() -> {
            clearDocument();
            saveAs();
        }));
        compact(left + panelWidth - 19, top + 3, 14, Component.literal("×"), this::onClose).active = !waiting;
    }

    /**
     * Switching tabs resets search, category filter and scrolling. On an entry tab the first entry
     * opens and its reply rebuilds the screen, so an explicit rebuild is needed only for presets
     * or an empty list.
     */
    private void changeTab(String next) {
        if (tab.equals(next)) return;
        afterDiscard(() -> {
            tab = next;
            search = "";
            categoryFilter = "";
            listOffset = 0;
            clearDocument();
            if (!tab.equals("presets") && !filteredEntries().isEmpty()) openEntry(filteredEntries().get(0));
            else rebuildWidgets();
        });
    }

    private void buildList() {
        // The search box is recreated on each init() with its text restored from search. Its
        // responder refreshes only the row labels and does not rebuild, so the box is not
        // recreated while the user types.
        var filter = new EditBox(font, left + 6, bodyY + 1, listWidth - 2, 12, tr("search"));
        filter.setMaxLength(128);
        filter.setHint(tr("search_short"));
        filter.setValue(search);
        filter.setResponder(value -> {
            search = value;
            listOffset = 0;
            updateList();
        });
        filter.active = !waiting;
        addRenderableWidget(filter);
        Component categoryName = categoryFilter.isEmpty() ? tr("all_categories") : categoryName(categoryFilter);
        // Only recruitment entries are filtered by category. The other tabs show a caption in that
        // slot.
        if (tab.equals("recruitment")) compact(left + 6, bodyY + 16, listWidth - 2, categoryName, this::chooseCategoryFilter).active = !waiting;
        else note(tr(tab.equals("presets") ? "presets" : "equipment_files"), left + 7, bodyY + 18, listWidth - 4);
        box(left + 4, listY, listWidth + 2, listBottom - listY);
        // A fixed set of row buttons is bound to row positions. The entry a row shows is
        // listOffset + row, resolved again when clicked.
        for (int i = 0; i < rowCount; i++) {
            int row = i;
            var button = compact(left + 6, listY + 2 + i * ROW, listWidth - 9, Component.empty(),
                    () -> selectRow(row)).leftAligned(true);
            listButtons.add(button);
        }
        int y = bodyBottom - 13;
        if (tab.equals("recruitment")) {
            // The three buttons share the width equally. Copy needs an open document, and delete
            // needs one that already exists on the server.
            int w = (listWidth - 6) / 3;
            editButton(left + 6, y, w, tr("new_short"), () -> afterDiscard(this::create));
            editButton(left + 8 + w, y, w, tr("copy_short"), this::duplicate).active = editable() && document != null;
            editButton(left + 10 + 2 * w, y, w, tr("delete_short"), this::deleteEntry).active = editable() && document != null && !newDocument;
        } else compact(left + 6, y, listWidth - 2, tr("refresh"), () -> afterDiscard(() -> {
            clearDocument();
            request("overview", new JsonObject());
        })).active = !waiting;
        updateList();
    }

    /**
     * Ids that are not known recruitment categories are shown as they are.
     */
    private Component categoryName(String id) {
        var value = RecruitmentCategory.fromId(id);
        return value == null ? Component.literal(id) : Component.translatable(value.getTranslationKey());
    }

    /**
     * The empty choice id stands for all categories.
     */
    private void chooseCategoryFilter() {
        var choices = new ArrayList<UnitConfigDialog.Choice>();
        choices.add(new UnitConfigDialog.Choice("", tr("all_categories")));
        for (var value : RecruitmentCategory.values()) choices.add(new UnitConfigDialog.Choice(value.getId(),
                Component.translatable(value.getTranslationKey())));
        minecraft.setScreen(new UnitConfigDialog(this, tr("category"), "", choices, choice -> {
            // Rejects any non-empty id that is not a known category by throwing, with the
            // translated error text as the message.
            if (!choice.isEmpty() && RecruitmentCategory.fromId(choice) == null)
                throw new IllegalArgumentException(tr("error.invalid").getString());
            categoryFilter = choice;
            listOffset = 0;
            rebuildWidgets();
        }));
    }

    /**
     * Keeps entries of the current tab, applies the category filter on the recruitment tab only,
     * then matches the query case-insensitively against the label (formatting removed), key,
     * category and raceId joined by spaces. An empty query matches everything. For example, "arch"
     * matches a key "generic/archer".
     */
    private List<JsonObject> filteredEntries() {
        var query = search.toLowerCase(Locale.ROOT);
        return entries.stream().filter(entry -> tab.equals(string(entry, "kind", "")))
                .filter(entry -> categoryFilter.isEmpty() || !tab.equals("recruitment") ||
                        categoryFilter.equals(string(entry, "category", "")))
                .filter(entry -> (ChatFormatting.stripFormatting(entryLabel(entry).getString()) + " " +
                        string(entry, "key", "") + " " + string(entry, "category", "") + " " +
                        string(entry, "raceId", "")).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Presets are matched by name only, case-insensitively.
     */
    private List<String> filteredPresets() {
        return presets.stream().filter(name -> name.toLowerCase(Locale.ROOT)
                .contains(search.toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Row count of whichever list the current tab shows. It drives the scrollbar and the
     * empty-list notice.
     */
    private int filteredCount() {
        return tab.equals("presets") ? filteredPresets().size() : filteredEntries().size();
    }

    /**
     * Equipment keys are paths, and their label is built from the last two segments. For a key
     * ending "knight/equipment_heavy.json" the unit is "knight" and the variant "_heavy" becomes
     * "heavy", giving "<entity name> · heavy".
     */
    private Component entryLabel(JsonObject entry) {
        if (string(entry, "kind", "").equals("equipment")) {
            String resource = string(entry, "key", "");
            int end = resource.lastIndexOf('/');
            // With no slash, end is -1 and start also becomes -1, so the check below fails and the
            // generic label is used.
            int start = resource.lastIndexOf('/', end - 1);
            if (start >= 0 && end > start) {
                String unit = resource.substring(start + 1, end);
                var name = registryLabel("entityType", "hundred_years_war:" + unit);
                // An unregistered entity comes back from registryLabel as its raw id with this
                // prefix, so the bare unit segment is shown instead.
                if (name.getString().startsWith("hundred_years_war:")) name = Component.literal(unit);
                // "equipment" and ".json" are removed wherever they occur in the file name.
                // "equipment.json" leaves an empty variant, so no suffix is added.
                String variant = resource.substring(end + 1).replace("equipment", "").replace(".json", "");
                return name.copy().append(variant.isEmpty() ? "" : " · " + variant.replace('_', ' ').trim());
            }
        }
        // Other entries use "label", falling back to the key when it is missing or blank. It is
        // translated when it names an existing translation key.
        String label = string(entry, "label", string(entry, "key", ""));
        if (label.isBlank()) label = string(entry, "key", "");
        return I18n.exists(label) ? Component.translatable(label) : Component.literal(label);
    }

    /**
     * Refreshes the text, visibility and selection of the fixed row buttons without recreating
     * widgets. tick() calls it every tick.
     */
    private void updateList() {
        var units = filteredEntries();
        var names = filteredPresets();
        int count = tab.equals("presets") ? names.size() : units.size();
        // Clamps the offset to 0 through count - rowCount. With 5 entries and 10 rows it becomes
        // 0.
        listOffset = Math.max(0, Math.min(listOffset, Math.max(0, count - rowCount)));
        for (int i = 0; i < listButtons.size(); i++) {
            var button = listButtons.get(i);
            int index = listOffset + i;
            button.visible = index < count;
            button.active = !waiting;
            if (!button.visible) continue;
            // A preset row is highlighted when it is the selected preset, and an entry row when
            // its key is the open document's key.
            boolean selected = tab.equals("presets") ? names.get(index).equals(selectedPreset) :
                    string(units.get(index), "key", "").equals(key);
            var label = tab.equals("presets") ? Component.literal(names.get(index) +
                    (names.get(index).equals(active) ? " *" : "")) : entryLabel(units.get(index));
            button.setMessage(label);
            ((UnitConfigButton) button).selected(selected);
            // Entry tooltips add the key on a second line, because labels alone may not identify a
            // file.
            button.setTooltip(Tooltip.create(tab.equals("presets") ? label : label.copy().append("\n" +
                    string(units.get(index), "key", ""))));
        }
    }

    /**
     * Selecting a preset only changes local selection. Clicking the entry that is already open
     * does nothing, and any other entry may first ask to discard changes.
     */
    private void selectRow(int row) {
        if (waiting) return;
        if (tab.equals("presets")) {
            var names = filteredPresets();
            if (listOffset + row >= names.size()) return;
            selectedPreset = names.get(listOffset + row);
            rebuildWidgets();
            return;
        }
        var visible = filteredEntries();
        if (listOffset + row >= visible.size()) return;
        var entry = visible.get(listOffset + row);
        if (document != null && string(entry, "key", "").equals(key)) return;
        afterDiscard(() -> openEntry(entry));
    }

    /**
     * Clearing first makes the detail pane show the working placeholder. pendingKey lets receive()
     * keep the key if the reply omits it.
     */
    private void openEntry(JsonObject entry) {
        clearDocument();
        key = string(entry, "key", "");
        category = string(entry, "category", "generic");
        pendingKey = key;
        request("read", target());
    }

    /**
     * Activate and delete are disabled with no selection and for the active preset itself. Both
     * ask for confirmation before sending.
     */
    private void buildPresets() {
        box(detailX - 2, bodyY, detailWidth + 4, bodyBottom - bodyY);
        note(tr("active", active), detailX + 5, bodyY + 8, detailWidth - 10);
        // Shows the active preset's name when nothing has been selected yet.
        note(tr("preset_selection", selectedPreset.isEmpty() ? active : selectedPreset), detailX + 5, bodyY + 25, detailWidth - 10);
        editButton(detailX + 5, bodyY + 44, Math.min(118, detailWidth - 10), tr("save_as"), this::saveAs);
        editButton(detailX + 5, bodyY + 62, Math.min(118, detailWidth - 10), tr("activate"), () ->
                minecraft.setScreen(UnitConfigDialog.confirm(this, tr("switch_confirm", selectedPreset), () -> {
                    var request = new JsonObject();
                    request.addProperty("name", selectedPreset);
                    request("activate", request);
                }))).active = editable() && !selectedPreset.isEmpty() && !selectedPreset.equals(active);
        editButton(detailX + 5, bodyY + 80, Math.min(118, detailWidth - 10), tr("delete_preset"), () ->
                minecraft.setScreen(UnitConfigDialog.confirm(this, tr("delete_confirm", selectedPreset), () -> {
                    var request = new JsonObject();
                    request.addProperty("name", selectedPreset);
                    request("delete_preset", request);
                }))).active = editable() && !selectedPreset.isEmpty() && !selectedPreset.equals(active);
        note(tr("preset_scope"), detailX + 5, bodyY + 102, detailWidth - 10);
    }

    /**
     * The dialog starts empty, and the entered name is trimmed before sending.
     */
    private void saveAs() {
        minecraft.setScreen(new UnitConfigDialog(this, tr("save_as"), "", List.of(), name -> {
            var request = new JsonObject();
            request.addProperty("name", name.trim());
            request("save_as", request);
        }));
    }

    /**
     * Walks path from the root, indexing arrays by the parsed step and objects by key. The path
     * ["levels","0","units"], for example, resolves to document.levels[0].units.
     */
    private JsonElement node() {
        JsonElement node = document;
        for (String step : path)
            node = node.isJsonArray() ? node.getAsJsonArray().get(Integer.parseInt(step)) : node.getAsJsonObject().get(step);
        return node;
    }

    /**
     * Last path step, or "root" at the top. It names the breadcrumb and selects templates and
     * optional fields in UnitConfigFields.
     */
    private String context() {
        return path.isEmpty() ? "root" : path.get(path.size() - 1);
    }

    /**
     * Path-qualified key for invalidInputs, so the same field name at different depths stays
     * separate. For example, "levels/0/expCost".
     */
    private String inputKey(String field) {
        return String.join("/", path) + "/" + field;
    }

    /**
     * Generic tree editor for the node at path. It has buttons to return to the simple view and to
     * go up one level, then one row per child.
     */
    private void buildForm() {
        compact(detailX, bodyY, 48, tr("overview_short"), () -> {
            if (!validInputs()) return;
            advanced = false;
            path.clear();
            rebuildWidgets();
        }).active = !waiting;
        // The breadcrumb shows the key at the root and the last step's label below it. Clicking it
        // pops one level.
        compact(detailX + 50, bodyY, detailWidth - 50, Component.literal("‹ ")
                .append(path.isEmpty() ? Component.literal(key) : UnitConfigFields.label(context())), () -> {
            if (!validInputs() || path.isEmpty()) return;
            path.remove(path.size() - 1);
            fieldOffset = 0;
            rebuildWidgets();
        }).active = !waiting;
        JsonElement current = node();
        // Array children are listed as index strings so that arrays and objects share the same row
        // code and path steps.
        List<String> fields = current.isJsonArray()
                ? IntStream.range(0, current.getAsJsonArray().size()).mapToObj(Integer::toString).toList()
                : new ArrayList<>(current.getAsJsonObject().keySet());
        // Rows that fit in the detail box, at least one. fieldOffset is clamped so the last page
        // is full.
        int rows = Math.max(1, (bodyBottom - bodyY - 35) / ROW);
        fieldOffset = Math.max(0, Math.min(fieldOffset, Math.max(0, fields.size() - rows)));
        box(detailX - 2, bodyY + 16, detailWidth + 4, bodyBottom - bodyY - 32);
        for (int i = 0; i < rows && i + fieldOffset < fields.size(); i++) {
            String field = fields.get(i + fieldOffset);
            int y = bodyY + 18 + i * ROW;
            JsonElement value = current.isJsonArray() ? current.getAsJsonArray().get(Integer.parseInt(field))
                    : current.getAsJsonObject().get(field);
            // Objects and arrays become drill-in buttons, and primitives go to buildValue().
            // Elements of an array also get a duplicate button, so the label is narrowed more.
            if (value.isJsonObject() || value.isJsonArray()) {
                int controls = current.isJsonArray() ? 30 : 16;
                compact(detailX + 2, y, detailWidth - controls - 8, summary(field, value), () -> {
                    if (!validInputs()) return;
                    path.add(field);
                    fieldOffset = 0;
                    rebuildWidgets();
                }).leftAligned(true).active = !waiting;
                // Appends a deep copy of this element. Inside "levels", the copy's "level" is
                // replaced with the one from the entry UnitConfigFields.arrayEntry builds for this
                // array.
                if (current.isJsonArray()) editButton(detailX + detailWidth - 34, y, 12, Component.literal("+"), () -> {
                    var copy = value.deepCopy();
                    if (context().equals("levels") && copy.isJsonObject()) copy.getAsJsonObject().add("level",
                            UnitConfigFields.arrayEntry("levels", current.getAsJsonArray()).getAsJsonObject().get("level"));
                    current.getAsJsonArray().add(copy);
                    rebuildWidgets();
                });
                editButton(detailX + detailWidth - 20, y, 12, Component.literal("−"), () -> removeField(current, field))
                        .active = editable() && removable(current, field);
            } else buildValue(current, field, value, y);
        }
        // Registered after the rows so mouse wheel and scrollbar dragging can move fieldOffset and
        // rebuild.
        scrollAreas.add(new ScrollArea(detailX - 2, bodyY + 18, detailWidth + 4, rows * ROW, fields.size(), rows, fieldOffset,
                v -> { fieldOffset = v; rebuildWidgets(); }));
        editButton(detailX, bodyBottom - 13, detailWidth, tr("add_field"), () -> addField(current));
    }

    /**
     * Opens the advanced form at the given path, or at the root when no steps are given. It is
     * refused while any input is invalid.
     */
    private void inspect(String... steps) {
        if (!validInputs()) return;
        path.clear();
        path.addAll(Arrays.asList(steps));
        advanced = true;
        fieldOffset = 0;
        rebuildWidgets();
    }

    /**
     * Structured editor for a recruitment document: name, id, race and category on top, a tier
     * strip, the selected tier's numbers, cost and unit tables, and buttons for optional sections.
     */
    private void buildRecruitment() {
        int x = detailX, w = detailWidth, y = bodyY;
        int half = w / 2;
        nameBox(document, x, y, half - 3, 28, tr("name_short"));
        // The id can be edited only before the first save, because save() builds the new entry's
        // key from category and id.
        inline(document, "id", "", x + half, y, w - half, 18, Component.literal("ID"), "id")
                .active = editable() && newDocument;
        note(tr("race_short"), x, y + 17, 26);
        String race = string(document, "raceId", "mercenary");
        // A missing raceId is shown as "mercenary".
        compact(x + 28, y + 15, half - 31, Component.translatable(HywRaceRegistry.getTranslationKey(race)), this::chooseRace)
                .active = editable();
        // The category is shown but disabled. It is fixed when the entry is created.
        compact(x + half, y + 15, w - half, categoryName(category), () -> { }).active = false;
        var levels = document.getAsJsonArray("levels");
        // Without a "levels" array only the header fields are built.
        if (levels == null) return;
        // Keeps tierIndex inside the array. For an empty array, size - 1 is -1, so it clamps to 0.
        tierIndex = Math.max(0, Math.min(tierIndex, levels.size() - 1));
        var tiers = new ArrayList<String>();
        // Tier buttons show each level's "level" value, or "?" when missing or not a primitive.
        for (var level : levels) tiers.add(string(level.getAsJsonObject(), "level", "?"));
        buildTiers(tiers, tierIndex, y + 31, index -> { tierIndex = index; costOffset = 0; unitOffset = 0; rebuildWidgets(); },
                () -> addRecruitmentTier(levels), () -> removeRecruitmentTier(levels));
        if (levels.isEmpty()) {
            note(tr("no_tiers"), x + 4, y + 53, w - 8);
            return;
        }
        var level = levels.get(tierIndex).getAsJsonObject();
        int third = w / 3;
        // Missing fields show the fallback value but are written only once the user edits them.
        inline(level, "expCost", 0, x, y + 47, third - 3, 28, tr("xp_short"), "xp");
        inline(level, "timeCostSeconds", 30, x + third, y + 47, third - 3, 28, tr("time_short"), "time");
        inline(level, "level", 1, x + third * 2, y + 47, w - third * 2, 28, tr("tier_short"), "tier");
        int tablesY = y + 63;
        // The tables are at least 42 high. Costs take 43% of the width but at least 108, so for a
        // width of 600 the cost table is 258 wide and units get the rest.
        int tablesH = Math.max(42, bodyBottom - tablesY - 33);
        int costW = Math.max(108, w * 43 / 100);
        buildCosts(level, x, tablesY, costW - 3, tablesH);
        buildUnits(level, x + costW + 1, tablesY, w - costW - 1, tablesH);
        int bottom = bodyBottom - 28;
        nameBox(level, x, bottom, w - 52, 48, tr("tier_name"));
        compact(x + w - 50, bottom, 50, tr("advanced"), () -> inspect()).active = !waiting;
        // Each optional section button works for viewers only when the section exists, while
        // editors can also create it.
        int bw = (w - 4) / 3;
        compact(x, bottom + 15, bw, countLabel("requirements", level.get("requirements")), () -> inspectOptional(level, "requirements"))
                .active = !waiting && (editable() || present(level, "requirements"));
        compact(x + bw + 2, bottom + 15, bw, countLabel("conditions", level.get("conditions")), () -> inspectOptional(level, "conditions"))
                .active = !waiting && (editable() || present(level, "conditions"));
        compact(x + 2 * bw + 4, bottom + 15, w - 2 * bw - 4, tr("formation_short").copy().append(present(level, "formation") ? " ✓" : " —"),
                () -> inspectOptional(level, "formation")).active = !waiting && (editable() || present(level, "formation"));
    }

    /**
     * Counts the elements of an array or entries of an object. Missing, null and primitive values
     * count as 0.
     */
    private Component countLabel(String field, JsonElement value) {
        int size = value == null || value.isJsonNull() ? 0 : value.isJsonArray() ? value.getAsJsonArray().size() :
                value.isJsonObject() ? value.getAsJsonObject().size() : 0;
        return UnitConfigFields.label(field).copy().append(" " + size);
    }

    /**
     * A field holding JSON null counts as absent, the same as a missing one.
     */
    private boolean present(JsonObject owner, String field) {
        return owner.has(field) && !owner.get(field).isJsonNull();
    }

    /**
     * Opens an optional section of the selected tier, creating a default first if it is absent.
     * "formation" gets a filled object, "conditions" an empty array and anything else an empty
     * object. Viewers cannot create sections.
     */
    private void inspectOptional(JsonObject level, String field) {
        if (!validInputs()) return;
        if (!present(level, field)) {
            if (!editable()) return;
            level.add(field, field.equals("formation") ? UnitConfigFields.object(
                    "{\"size\":16,\"priceMultiplier\":0.75,\"replenishmentMultiplier\":0.5,\"intervalSeconds\":30,\"requirements\":{}}") :
                    field.equals("conditions") ? new JsonArray() : new JsonObject());
        }
        inspect("levels", Integer.toString(tierIndex), field);
    }

    /**
     * Tier strip shared by both editors. Tier buttons are 26 pixels apart and shown a page at a
     * time. The arrows move by a whole page, and + and − add or remove a tier.
     */
    private void buildTiers(List<String> tiers, int selected, int y, IntConsumer choose, Runnable add, Runnable remove) {
        int x = detailX, w = detailWidth;
        note(tr("tiers_short"), x, y + 2, 28);
        // For a width of 600, (600 - 92) / 26 gives 19 tier buttons per page.
        int capacity = Math.max(1, (w - 92) / 26);
        tierOffset = Math.max(0, Math.min(tierOffset, Math.max(0, tiers.size() - capacity)));
        compact(x + 30, y, 12, Component.literal("‹"), () -> { tierOffset = Math.max(0, tierOffset - capacity); rebuildWidgets(); })
                .active = tierOffset > 0 && !waiting;
        for (int i = 0; i < capacity && i + tierOffset < tiers.size(); i++) {
            int index = i + tierOffset;
            compact(x + 44 + i * 26, y, 24, Component.literal(tiers.get(index)), () -> {
                // Switching tiers is refused while any input is invalid.
                if (validInputs()) choose.accept(index);
            }).selected(index == selected).active = !waiting;
        }
        compact(x + w - 44, y, 12, Component.literal("›"), () -> {
            // Moving forward stops at the last full page.
            tierOffset = Math.min(Math.max(0, tiers.size() - capacity), tierOffset + capacity);
            rebuildWidgets();
        }).active = tierOffset + capacity < tiers.size() && !waiting;
        editButton(x + w - 28, y, 12, Component.literal("+"), add).setTooltip(Tooltip.create(tr("add_tier")));
        editButton(x + w - 14, y, 12, Component.literal("−"), remove).active = editable() && !tiers.isEmpty();
    }

    /**
     * Copies the selected tier, or uses a template when there are none. The copy gets the next
     * level number from arrayEntry and becomes selected.
     */
    private void addRecruitmentTier(JsonArray levels) {
        var next = levels.isEmpty()
                ? UnitConfigFields.arrayEntry("levels", levels).getAsJsonObject()
                : levels.get(tierIndex).getAsJsonObject().deepCopy();
        var number = UnitConfigFields.arrayEntry("levels", levels).getAsJsonObject().get("level");
        next.add("level", number);
        // Stores the tier name as the text translated now, not as a translation key.
        next.addProperty("translationKey", tr("tier_number", number.getAsString()).getString());
        levels.add(next);
        tierIndex = levels.size() - 1;
        // Scrolls the strip toward the new tier. buildTiers clamps the offset on the next rebuild.
        tierOffset = tierIndex;
        costOffset = 0;
        unitOffset = 0;
        rebuildWidgets();
    }

    /**
     * Removes the selected tier after confirmation, and selection moves to the previous tier or
     * stays at 0.
     */
    private void removeRecruitmentTier(JsonArray levels) {
        if (levels.isEmpty()) return;
        minecraft.setScreen(UnitConfigDialog.confirm(this, tr("delete_confirm",
                tr("tier_number", string(levels.get(tierIndex).getAsJsonObject(), "level", "?"))), () -> {
            levels.remove(tierIndex);
            tierIndex = Math.max(0, tierIndex - 1);
            rebuildWidgets();
        }));
    }

    /**
     * Returns a detached empty array when the field is missing or not an array, so callers that
     * add to it must attach it to the owner.
     */
    private JsonArray array(JsonObject owner, String field) {
        return owner.has(field) && owner.get(field).isJsonArray() ? owner.getAsJsonArray(field) : new JsonArray();
    }

    /**
     * Table of item costs for a tier: an item picker and a count per row, with add and remove
     * buttons.
     */
    private void buildCosts(JsonObject level, int x, int y, int w, int h) {
        var costs = array(level, "itemCosts");
        box(x, y, w, h);
        note(tr("materials_title"), x + 4, y + 3, w - 22);
        // Appends a template cost and attaches the array to the tier, which is needed when array()
        // returned a detached one. It then scrolls to the end.
        editButton(x + w - 16, y + 2, 12, Component.literal("+"), () -> {
            costs.add(UnitConfigFields.arrayEntry("itemCosts", costs));
            level.add("itemCosts", costs);
            // With a height of 100, (100 - 29) / 14 gives 5 visible rows, so a seventh cost
            // scrolls the table to offset 2.
            costOffset = Math.max(0, costs.size() - Math.max(1, (h - 29) / ROW));
            rebuildWidgets();
        });
        note(tr("item_short"), x + 4, y + 17, w - 55);
        note(tr("quantity_short"), x + w - 52, y + 17, 32);
        int rows = Math.max(1, (h - 29) / ROW);
        costOffset = Math.min(costOffset, Math.max(0, costs.size() - rows));
        for (int i = 0; i < rows && i + costOffset < costs.size(); i++) {
            int index = i + costOffset;
            int ry = y + 28 + i * ROW;
            var cost = costs.get(index).getAsJsonObject();
            idButton(cost, "itemId", x + 3, ry, w - 57);
            // The input id is the row's index, which keeps invalid text for each cost separate.
            valueBox(cost, "count", 1, x + w - 52, ry, 28, "cost/" + index);
            editButton(x + w - 21, ry, 12, Component.literal("−"), () -> {
                costs.remove(index);
                rebuildWidgets();
            });
        }
        scrollAreas.add(new ScrollArea(x, y + 28, w, rows * ROW, costs.size(), rows, costOffset,
                v -> { costOffset = v; rebuildWidgets(); }));
        if (costs.isEmpty()) note(tr("no_materials"), x + 4, y + 31, w - 8);
    }

    /**
     * Table of units for a tier. Each 28-pixel row has an entity picker on top and the equipment
     * tier and count range below.
     */
    private void buildUnits(JsonObject level, int x, int y, int w, int h) {
        var units = array(level, "units");
        box(x, y, w, h);
        note(tr("units_title"), x + 4, y + 3, w - 22);
        editButton(x + w - 16, y + 2, 12, Component.literal("+"), () -> {
            units.add(UnitConfigFields.arrayEntry("units", units));
            level.add("units", units);
            unitOffset = Math.max(0, units.size() - Math.max(1, (h - 29) / ROW_UNIT));
            rebuildWidgets();
        });
        note(tr("entity_short"), x + 4, y + 17, w - 8);
        int rows = Math.max(1, (h - 29) / ROW_UNIT);
        unitOffset = Math.min(unitOffset, Math.max(0, units.size() - rows));
        for (int i = 0; i < rows && i + unitOffset < units.size(); i++) {
            int index = i + unitOffset;
            int ry = y + 28 + i * ROW_UNIT;
            var unit = units.get(index).getAsJsonObject();
            idButton(unit, "entityType", x + 3, ry, w - 24);
            editButton(x + w - 21, ry, 12, Component.literal("−"), () -> {
                units.remove(index);
                rebuildWidgets();
            });
            // Cell width is clamped to 14 through 36. A width of 200 gives (200 - 42) / 3 = 52,
            // which becomes 36.
            int cell = Math.max(14, Math.min(36, (w - 42) / 3));
            note(tr("equipment_tier_short"), x + 3, ry + 16, 10);
            // A unit with no equipmentLevel shows "0". The picker offers only the tiers known for
            // the unit's entity.
            var tierButton = compact(x + 15, ry + 14, cell, Component.literal(string(unit, "equipmentLevel", "0")),
                    () -> { if (validInputs()) chooseId(unit, "equipmentLevel"); });
            tierButton.active = editable();
            tierButton.setTooltip(Tooltip.create(UnitConfigFields.label("equipmentLevel")));
            var range = unit.getAsJsonObject("countRange");
            // Count fields appear only when the unit has a countRange object.
            if (range != null) {
                note(Component.literal("×"), x + 18 + cell, ry + 16, 8);
                valueBox(range, "min", 1, x + 27 + cell, ry + 14, cell, "min/" + index);
                note(Component.literal("–"), x + 29 + cell * 2, ry + 16, 6);
                valueBox(range, "max", 1, x + 35 + cell * 2, ry + 14, cell, "max/" + index);
            }
        }
        scrollAreas.add(new ScrollArea(x, y + 28, w, rows * ROW_UNIT, units.size(), rows, unitOffset,
                v -> { unitOffset = v; rebuildWidgets(); }));
        if (units.isEmpty()) note(tr("no_units"), x + 4, y + 31, w - 8);
    }

    /**
     * Draws a caption, then a value box that takes the rest of the width but at least 16.
     */
    private EditBox inline(JsonObject owner, String field, Object fallback, int x, int y, int w, int labelW,
                           Component label, String inputId) {
        note(label, x, y + 2, labelW - 2);
        return valueBox(owner, field, fallback, x + labelW, y, Math.max(16, w - labelW), inputId);
    }

    /**
     * Edits "translationKey" while showing its translated text, with formatting codes removed. The
     * tooltip shows the stored value.
     */
    private void nameBox(JsonObject owner, int x, int y, int w, int labelW, Component label) {
        note(label, x, y + 2, labelW - 2);
        var originalValue = owner.get("translationKey");
        var stored = string(owner, "translationKey", "");
        var edit = new EditBox(font, x + labelW, y, w - labelW, 12, label);
        edit.setMaxLength(256);
        edit.setValue(ChatFormatting.stripFormatting(I18n.exists(stored) ? I18n.get(stored) : stored));
        var initial = edit.getValue();
        edit.setTextColorUneditable(0xFFCCCCCC);
        edit.setTooltip(Tooltip.create(Component.literal(stored)));
        edit.setResponder(value -> {
            if (!editable()) return;
            // Going back to the text shown at first restores the original JSON value, or removes
            // the field if it had none. Otherwise the document would store translated text in
            // place of a translation key and stay dirty.
            if (value.equals(initial)) {
                if (originalValue == null) owner.remove("translationKey");
                else owner.add("translationKey", originalValue);
            } else owner.addProperty("translationKey", value);
            status = Component.empty();
        });
        edit.setEditable(editable());
        edit.active = editable();
        addRenderableWidget(edit);
    }

    /**
     * Offers the registered race ids together with any raceId used by loaded entries, sorted by
     * the TreeSet. A blank choice is rejected.
     */
    private void chooseRace() {
        if (!validInputs()) return;
        var ids = new TreeSet<>(HywRaceRegistry.getRegisteredRaceIds());
        for (var entry : entries) if (entry.has("raceId")) ids.add(entry.get("raceId").getAsString());
        var choices = ids.stream().map(id -> new UnitConfigDialog.Choice(id,
                        Component.translatable(HywRaceRegistry.getTranslationKey(id)).copy().append(" · " + id))).toList();
        minecraft.setScreen(new UnitConfigDialog(this, tr("race_short"), "", choices, value -> {
            if (value.isBlank()) throw new IllegalArgumentException(tr("error.invalid").getString());
            document.addProperty("raceId", value);
            status = Component.empty();
            rebuildWidgets();
        }));
    }

    /**
     * Binds an edit box to one field. It is numeric when the stored value is a number, or when the
     * field is missing and the fallback is a Number. A missing "count" with fallback 1, for
     * example, is edited as a number.
     */
    private EditBox valueBox(JsonObject owner, String field, Object fallback, int x, int y, int w, String inputId) {
        var old = owner.get(field);
        boolean number = old != null && old.isJsonPrimitive() ? old.getAsJsonPrimitive().isNumber() : fallback instanceof Number;
        // A missing or null value shows the fallback as text but writes nothing until edited.
        String initial = old == null || old.isJsonNull() ? fallback.toString() : old.getAsString();
        var edit = new EditBox(font, x, y, w, 12, UnitConfigFields.label(field));
        edit.setMaxLength(field.equals("nbt") ? 16000 : 2048);
        // Invalid text from before the rebuild takes precedence and stays red.
        edit.setValue(invalidInputs.getOrDefault(inputId, initial));
        edit.setTextColor(invalidInputs.containsKey(inputId) ? 0xFFFF7777 : 0xFFFFFFFF);
        edit.setTextColorUneditable(0xFFCCCCCC);
        edit.setTooltip(Tooltip.create(UnitConfigFields.label(field).copy().append(": " + initial)));
        edit.setResponder(input -> {
            try {
                // Numbers are parsed as BigDecimal, so "1.50" keeps its scale. Empty or
                // non-numeric text throws, so the raw text is kept in invalidInputs and the
                // document keeps its last valid value.
                var replacement = number ? new JsonPrimitive(new BigDecimal(input)) : new JsonPrimitive(input);
                owner.add(field, replacement);
                invalidInputs.remove(inputId);
                edit.setTextColor(0xFFFFFFFF);
                status = Component.empty();
            } catch (NumberFormatException ex) {
                invalidInputs.put(inputId, input);
                edit.setTextColor(0xFFFF7777);
            }
        });
        edit.active = editable();
        addRenderableWidget(edit);
        return edit;
    }

    /**
     * Blank and "minecraft:air" are shown as an empty slot, "hundred_years_war:any_log" has its
     * own label, and other ids use their registry name. The tooltip shows the raw id.
     */
    private void idButton(JsonObject owner, String field, int x, int y, int w) {
        String id = string(owner, field, "");
        var label = id.isBlank() || id.equals("minecraft:air") ? tr("empty_slot") : id.equals("hundred_years_war:any_log")
                ? tr("any_log") : registryLabel(field, id);
        var b = compact(x, y, w, label, () -> { if (validInputs()) chooseId(owner, field); }).leftAligned(true);
        b.active = editable();
        b.setTooltip(Tooltip.create(Component.literal(id)));
    }

    /**
     * Item fields are looked up in the item registry and "entityType" in the entity registry.
     * Unknown or unparsable ids are shown as they are.
     */
    private Component registryLabel(String field, String value) {
        var id = ResourceLocation.tryParse(value);
        if (id != null && (field.equals("item") || field.equals("itemId") || field.equals("id")) &&
                BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.get(id).getDescription();
        if (id != null && field.equals("entityType") && BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            return BuiltInRegistries.ENTITY_TYPE.get(id).getDescription();
        return Component.literal(value);
    }

    /**
     * One primitive row of the advanced form: a caption, then a toggle for booleans or an edit
     * box, plus optional picker and remove buttons.
     */
    private void buildValue(JsonElement owner, String field, JsonElement value, int y) {
        int labelWidth = Math.min(110, detailWidth / 3);
        fieldLabels.add(new FieldLabel(UnitConfigFields.label(field), detailX + 2, y + 2, labelWidth - 4));
        // Id fields get an extra picker button, so the value control leaves more room.
        boolean isId = Set.of("item", "itemId", "entityType", "equipmentLevel").contains(field);
        int controls = isId ? 38 : 24;
        // Booleans toggle by writing the opposite value and rebuilding.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            button(detailX + labelWidth, y, detailWidth - labelWidth - controls, Component.translatable(
                            value.getAsBoolean() ? "options.on" : "options.off"),
                    () -> {
                        set(owner, field, new JsonPrimitive(!value.getAsBoolean()));
                        status = Component.empty();
                        rebuildWidgets();
                    }).active = editable();
        } else {
            var edit = new EditBox(font, detailX + labelWidth, y, detailWidth - labelWidth - controls, 12,
                    UnitConfigFields.label(field));
            edit.setMaxLength(field.equals("nbt") ? 16000 : 2048);
            // JSON null is shown as empty text.
            edit.setValue(invalidInputs.getOrDefault(inputKey(field), value.isJsonNull() ? "" : value.getAsString()));
            edit.setTextColor(invalidInputs.containsKey(inputKey(field)) ? 0xFFFF7777 : 0xFFFFFFFF);
            edit.setTextColorUneditable(0xFFCCCCCC);
            edit.setResponder(input -> {
                try {
                    // Numbers stay numbers. A blank "item" becomes JSON null and everything else
                    // is written as a string.
                    var replacement = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                            ? new JsonPrimitive(new BigDecimal(input))
                            : field.equals("item") && input.isBlank() ? JsonNull.INSTANCE : new JsonPrimitive(input);
                    set(owner, field, replacement);
                    invalidInputs.remove(inputKey(field));
                    status = Component.empty();
                    edit.setTextColor(0xFFFFFFFF);
                } catch (NumberFormatException ex) {
                    invalidInputs.put(inputKey(field), input);
                    edit.setTextColor(0xFFFF7777);
                }
            });
            // The top-level "id" is locked on saved documents, matching the id field in the simple
            // view.
            edit.active = editable() && (!path.isEmpty() || !field.equals("id") || newDocument);
            addRenderableWidget(edit);
        }
        if (isId) button(detailX + detailWidth - 36, y, 12, Component.literal("..."),
                () -> { if (validInputs()) chooseId(owner, field); }).active = editable();
        button(detailX + detailWidth - 22, y, 12, Component.literal("-"),
                () -> removeField(owner, field)).active = editable() && removable(owner, field);
    }

    /**
     * Writes to an array position parsed from the field, or to an object key.
     */
    private static void set(JsonElement owner, String field, JsonElement value) {
        if (owner.isJsonArray()) owner.getAsJsonArray().set(Integer.parseInt(field), value);
        else owner.getAsJsonObject().add(field, value);
    }

    /**
     * Builds a sorted list of choices for the field kind, then validates the pick before writing
     * it.
     */
    private void chooseId(JsonElement owner, String field) {
        var choices = new ArrayList<UnitConfigDialog.Choice>();
        // equipmentLevel choices are only the tiers entityTiers lists for the owner's entity type.
        if (field.equals("equipmentLevel")) {
            var entity = owner.isJsonObject() ? string(owner.getAsJsonObject(), "entityType", "") : "";
            if (entityTiers.has(entity)) for (var tier : entityTiers.getAsJsonArray(entity))
                choices.add(new UnitConfigDialog.Choice(tier.getAsString(),
                        UnitConfigFields.label("level").copy().append(" " + tier.getAsString())));
        } else if (field.equals("entityType")) for (var id : entityTypes)
            choices.add(new UnitConfigDialog.Choice(id, registryLabel(field, id).copy().append(" · " + id)));
        else {
            // itemId offers the any-log option in place of an empty slot. Other item fields offer
            // an empty slot.
            if (field.equals("itemId")) choices.add(new UnitConfigDialog.Choice("hundred_years_war:any_log", tr("any_log")));
            else choices.add(new UnitConfigDialog.Choice("", tr("empty_slot")));
            for (var id : BuiltInRegistries.ITEM.keySet()) choices.add(new UnitConfigDialog.Choice(id.toString(),
                    registryLabel(field, id.toString()).copy().append(" · " + id)));
        }
        // Choices are sorted by their display text, not by id.
        choices.sort(Comparator.comparing(choice -> choice.label().getString()));
        minecraft.setScreen(new UnitConfigDialog(this, tr("choose_id"), "", choices, input -> {
            if (field.equals("equipmentLevel")) {
                var entityId = owner.isJsonObject() ? string(owner.getAsJsonObject(), "entityType", "") : "";
                // Non-numeric input makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException, so it is rejected the same way as an unknown tier.
                int value = Integer.parseInt(input);
                if (!entityTiers.has(entityId) || !entityTiers.getAsJsonArray(entityId).contains(new JsonPrimitive(value)))
                    throw new IllegalArgumentException(tr("error.invalid").getString());
            }
            if (field.equals("entityType") && !entityTypes.contains(input))
                throw new IllegalArgumentException(tr("error.invalid").getString());
            if (field.equals("itemId") && input.isBlank()) throw new IllegalArgumentException(tr("error.invalid").getString());
            // Other fields accept only blank, the any-log id or a registered item id.
            if (!Set.of("equipmentLevel", "entityType").contains(field) && !input.isBlank() &&
                    !input.equals("hundred_years_war:any_log") && (ResourceLocation.tryParse(input) == null ||
                    !BuiltInRegistries.ITEM.containsKey(ResourceLocation.tryParse(input))))
                throw new IllegalArgumentException(tr("error.invalid").getString());
            set(owner, field, field.equals("equipmentLevel") ? new JsonPrimitive(Integer.parseInt(input))
                    : input.isBlank() ? JsonNull.INSTANCE : new JsonPrimitive(input));
            status = Component.empty();
            // After a new entity is chosen, an equipmentLevel that it does not support is reset to
            // its first tier. For tiers [1, 2] and an old value 0, the value becomes 1.
            if (field.equals("entityType") && owner.isJsonObject() && entityTiers.has(input)) {
                var tiers = entityTiers.getAsJsonArray(input);
                var old = owner.getAsJsonObject().get("equipmentLevel");
                if (!tiers.isEmpty() && (old == null || !tiers.contains(old)))
                    owner.getAsJsonObject().add("equipmentLevel", tiers.get(0).deepCopy());
            }
            // A picked value supersedes any invalid text typed for this field.
            invalidInputs.remove(inputKey(field));
            rebuildWidgets();
        }));
    }

    /**
     * Removes after confirmation. All invalid text is dropped, because removing an array element
     * shifts the indices used in the keys.
     */
    private void removeField(JsonElement owner, String field) {
        if (!validInputs()) return;
        minecraft.setScreen(UnitConfigDialog.confirm(this, tr("remove_field", UnitConfigFields.label(field)), () -> {
            if (owner.isJsonArray()) owner.getAsJsonArray().remove(Integer.parseInt(field));
            else owner.getAsJsonObject().remove(field);
            invalidInputs.clear();
            rebuildWidgets();
        }));
    }

    /**
     * Arrays get a template element appended, with a fixed template inside "attachment_pools".
     * Objects offer the optional fields UnitConfigFields.optional reports for this context.
     */
    private void addField(JsonElement current) {
        if (!validInputs()) return;
        if (current.isJsonArray()) {
            var entry = path.contains("attachment_pools") ? UnitConfigFields.object("{\"id\":\"\",\"weight\":1}")
                    : UnitConfigFields.arrayEntry(context(), current.getAsJsonArray());
            current.getAsJsonArray().add(entry);
            // Scrolls toward the new element. buildForm clamps the offset.
            fieldOffset = Math.max(0, current.getAsJsonArray().size() - 1);
            rebuildWidgets();
            return;
        }
        // Parent context is the step before the last one, or empty when fewer than two steps
        // exist.
        String parentContext = path.size() < 2 ? "" : path.get(path.size() - 2);
        var options = UnitConfigFields.optional(context(), parentContext, current.getAsJsonObject(), tab.equals("equipment"));
        var choices = options.keySet().stream().map(name -> new UnitConfigDialog.Choice(name, UnitConfigFields.label(name))).toList();
        minecraft.setScreen(new UnitConfigDialog(this, tr("add_field"), "", choices, name -> {
            // Under "requirements", a typed "tag:" name that is not yet present is accepted as a
            // new field with value true, even though it is not among the options. For example,
            // "tag:foo".
            if (context().equals("requirements") && name.startsWith("tag:") && name.length() > 4 &&
                    !current.getAsJsonObject().has(name)) options.put(name, new JsonPrimitive(true));
            if (!options.containsKey(name)) throw new IllegalArgumentException(tr("error.invalid").getString());
            current.getAsJsonObject().add(name, options.get(name).deepCopy());
            rebuildWidgets();
        }));
    }

    /**
     * Structured editor for an equipment file. Its "levels" object is keyed by tier name, and each
     * tier holds candidate arrays per slot plus an optional "extra_slots" object.
     */
    private void buildEquipment() {
        int x = detailX, w = detailWidth, y = bodyY;
        var equipmentName = entries.stream().filter(entry -> key.equals(string(entry, "key", ""))).findFirst()
                .map(this::entryLabel).orElse(Component.literal(key));
        note(equipmentName, x, y + 2, w - 52);
        var advancedButton = compact(x + w - 50, y, 50, tr("advanced"), () -> inspect());
        advancedButton.active = !waiting;
        advancedButton.setTooltip(Tooltip.create(Component.literal(key)));
        var levels = document.getAsJsonObject("levels");
        if (levels == null) return;
        var tiers = new ArrayList<>(levels.keySet());
        // Falls back to the first tier when the remembered tier no longer exists.
        if (!levels.has(equipmentTier)) equipmentTier = tiers.isEmpty() ? "" : tiers.get(0);
        buildTiers(tiers, tiers.indexOf(equipmentTier), y + 16, index -> {
            equipmentTier = tiers.get(index);
            equipmentOffset = 0;
            rebuildWidgets();
        }, () -> {
            // A new tier takes the smallest unused integer name starting at 0. With keys "0", "1"
            // and "3" it becomes "2", copied from the selected tier.
            int next = 0;
            while (levels.has(Integer.toString(next))) next++;
            levels.add(Integer.toString(next), equipmentTier.isEmpty() ? new JsonObject() : levels.get(equipmentTier).deepCopy());
            equipmentTier = Integer.toString(next);
            // Points the strip at the end. buildTiers clamps it.
            tierOffset = levels.size() - 1;
            rebuildWidgets();
        }, () -> {
            // After deletion the selection is cleared, and the next build picks the first
            // remaining tier.
            if (!equipmentTier.isEmpty()) minecraft.setScreen(UnitConfigDialog.confirm(this, tr("delete_confirm", equipmentTier), () -> {
                levels.remove(equipmentTier);
                equipmentTier = "";
                rebuildWidgets();
            }));
        });
        if (equipmentTier.isEmpty()) {
            note(tr("no_tiers"), x + 4, y + 38, w - 8);
            return;
        }
        var level = levels.getAsJsonObject(equipmentTier);
        box(x - 2, y + 32, w + 4, bodyBottom - y - 48);
        // Count, probability and control columns are placed from the right edge, and the item
        // column fills the remaining width.
        int slotW = 57, countX = x + w - 106, chanceX = x + w - 81, controlsX = x + w - 48;
        note(tr("slot_short"), x + 2, y + 36, slotW - 2);
        note(tr("item_short"), x + slotW + 3, y + 36, countX - x - slotW - 6);
        note(tr("quantity_short"), countX, y + 36, 23);
        note(tr("probability_short"), chanceX, y + 36, 32);
        var rows = new ArrayList<EquipmentRow>();
        // Flattens slots into rows, one per candidate. Extra slots are prefixed with
        // "extra_slots/" so inspectEquipment() can split them into path steps. Keys outside
        // EQUIPMENT_SLOTS and extra_slots get no rows.
        for (var slot : level.entrySet()) {
            if (EQUIPMENT_SLOTS.contains(slot.getKey()) && slot.getValue().isJsonArray())
                addEquipmentRows(rows, slot.getKey(), slot.getValue().getAsJsonArray());
            else if (slot.getKey().equals("extra_slots") && slot.getValue().isJsonObject())
                for (var extra : slot.getValue().getAsJsonObject().entrySet())
                    if (extra.getValue().isJsonArray())
                        addEquipmentRows(rows, "extra_slots/" + extra.getKey(), extra.getValue().getAsJsonArray());
        }
        // Rows that fit below the headers, at least one. equipmentOffset is clamped to keep the
        // last page full.
        int visible = Math.max(1, (bodyBottom - y - 65) / ROW);
        equipmentOffset = Math.max(0, Math.min(equipmentOffset, Math.max(0, rows.size() - visible)));
        for (int i = 0; i < visible && i + equipmentOffset < rows.size(); i++) {
            var row = rows.get(i + equipmentOffset);
            int ry = y + 48 + i * ROW;
            // The label uses only the last segment, so extra slots show their own name.
            String slotLabel = row.slot.substring(row.slot.lastIndexOf('/') + 1);
            note(UnitConfigFields.label(slotLabel), x + 2, ry + 2, slotW - 3);
            // Adds a candidate with air, count 1 and probability 1.0 to the row's slot array.
            editButton(controlsX, ry, 12, Component.literal("+"), () -> {
                row.options.add(UnitConfigFields.object("{\"item\":\"minecraft:air\",\"count\":1,\"probability\":1.0}"));
                rebuildWidgets();
            }).setTooltip(Tooltip.create(tr("add_candidate")));
            if (row.index < 0) note(tr("empty_slot"), x + slotW + 3, ry + 2, countX - x - slotW - 6);
            else {
                var option = row.options.get(row.index).getAsJsonObject();
                // Candidates with an "item" or "id" field get a direct picker. Builder or pool
                // candidates get a button that opens them in the advanced form.
                if ((option.has("item") || option.has("id")) && !string(option, "builder", "").equals("tacz_gun")) {
                    String field = option.has("item") ? "item" : "id";
                    idButton(option, field, x + slotW + 2, ry, countX - x - slotW - 5);
                } else compact(x + slotW + 2, ry, countX - x - slotW - 5,
                        tr(option.has("gun_pool") || string(option, "builder", "").equals("tacz_gun") ?
                                "gun_pool_short" : "pool_short"), () -> inspectEquipment(row)).leftAligned(true)
                        .active = !waiting;
                // Input ids use the flattened row position, so invalid text stays with the row
                // that is shown.
                valueBox(option, "count", 1, countX, ry, 22, "equipment/count/" + (i + equipmentOffset));
                valueBox(option, "probability", 1.0, chanceX, ry, 30, "equipment/chance/" + (i + equipmentOffset));
                compact(controlsX + 14, ry, 12, Component.literal("..."), () -> inspectEquipment(row)).active = !waiting;
                editButton(controlsX + 28, ry, 12, Component.literal("−"), () -> {
                    row.options.remove(row.index);
                    rebuildWidgets();
                });
            }
        }
        scrollAreas.add(new ScrollArea(x - 2, y + 48, w + 4, visible * ROW, rows.size(), visible, equipmentOffset, v -> {
            equipmentOffset = v; rebuildWidgets();
        }));
        // Points path at the selected tier so addField() offers slot names for that context. The
        // simple view stays in place because advanced is not set.
        editButton(x, bodyBottom - 13, 80, tr("add_slot"), () -> {
            path.clear();
            path.add("levels");
            path.add(equipmentTier);
            addField(level);
        });
        note(tr("probability_hint"), x + 84, bodyBottom - 11, w - 84);
    }

    /**
     * Index is -1 for a slot whose candidate array is empty, giving one placeholder row.
     */
    private record EquipmentRow(String slot, JsonArray options, int index) { }

    private void addEquipmentRows(List<EquipmentRow> rows, String slot, JsonArray options) {
        if (options.isEmpty()) rows.add(new EquipmentRow(slot, options, -1));
        else for (int i = 0; i < options.size(); i++) rows.add(new EquipmentRow(slot, options, i));
    }

    /**
     * Builds a path into the advanced form. The extra slot "back", candidate 2 in tier "0", for
     * example, gives ["levels","0","extra_slots","back","2"].
     */
    private void inspectEquipment(EquipmentRow row) {
        var steps = new ArrayList<>(List.of("levels", equipmentTier));
        steps.addAll(Arrays.asList(row.slot.split("/")));
        steps.add(Integer.toString(row.index));
        inspect(steps.toArray(String[]::new));
    }

    /**
     * Labels a container by its first non-blank identifying field, with count and level appended.
     * An object with itemId "minecraft:bread" and count 3 reads "Bread ×3 >". Arrays show their
     * size.
     */
    private Component summary(String field, JsonElement value) {
        if (value.isJsonArray()) return UnitConfigFields.label(field).copy().append(" (" + value.getAsJsonArray().size() + ") >");
        var object = value.getAsJsonObject();
        for (var name : List.of("itemId", "item", "entityType", "translationKey", "id")) {
            if (!object.has(name)) continue;
            String id = string(object, name, "");
            if (id.isBlank()) continue;
            var label = I18n.exists(id) ? Component.translatable(id) : registryLabel(name, id);
            if (present(object, "count")) label = label.copy().append(" ×" + object.get("count").getAsString());
            if (present(object, "level")) label = label.copy().append(" [" + object.get("level").getAsString() + "]");
            return label.copy().append(" >");
        }
        return UnitConfigFields.label(field).copy().append(" >");
    }

    /**
     * Apply is enabled only for an editable, dirty document, and tick() refreshes this. Refresh
     * reloads the saved document after confirming a discard and is disabled for unsaved ones.
     */
    private void buildFooter() {
        int y = top + panelHeight - 17;
        applyButton = compact(left + 6, y, 54, tr("apply"), this::save);
        applyButton.active = editable() && document != null && dirty();
        compact(left + 63, y, 52, tr("refresh"), () -> afterDiscard(() -> {
            if (original != null) {
                pendingKey = key;
                request("read", target());
            }
        })).active = !waiting && original != null;
    }

    /**
     * The removal request's reply closes the editor in receive().
     */
    private void deleteEntry() {
        minecraft.setScreen(UnitConfigDialog.confirm(this, tr("delete_confirm", key), () -> request("remove", target())));
    }

    /**
     * Saving is refused while any number is invalid. A new document's key is built from category
     * and id, and the request carries a deep copy of the tree.
     */
    private void save() {
        if (document == null || !editable()) return;
        if (!invalidInputs.isEmpty()) {
            status = tr("error.invalid_number");
            return;
        }
        // Category "generic" and id "pikeman", for example, give the key "generic/pikeman".
        if (newDocument) key = category + "/" + string(document, "id", "");
        var request = target();
        request.add("document", document.deepCopy());
        pendingKey = key;
        request(newDocument ? "create" : "save", request);
    }

    /**
     * Asks for a category, then builds a new document with one tier and one unit from the
     * UnitConfigFields templates. It exists only locally until saved.
     */
    private void create() {
        var choices = Arrays.stream(RecruitmentCategory.values()).map(c -> new UnitConfigDialog.Choice(
                c.getId(), Component.translatable(c.getTranslationKey()))).toList();
        minecraft.setScreen(new UnitConfigDialog(this, tr("category"), "", choices, choice -> {
            if (RecruitmentCategory.fromId(choice) == null) throw new IllegalArgumentException(tr("error.invalid").getString());
            category = choice;
            clearDocument();
            newDocument = true;
            document = UnitConfigFields.object("{\"id\":\"custom_unit\",\"raceId\":\"mercenary\"," +
                    "\"translationKey\":\"custom_unit\",\"levels\":[]}");
            var level = UnitConfigFields.arrayEntry("levels", new JsonArray()).getAsJsonObject();
            level.addProperty("translationKey", "custom_unit I");
            level.getAsJsonArray("units").add(UnitConfigFields.arrayEntry("units", new JsonArray()));
            document.getAsJsonArray("levels").add(level);
            key = category + "/custom_unit";
            rebuildWidgets();
        }));
    }

    /**
     * Copies the open document under a new id, defaulting to the current id plus "_copy". With
     * original null it stays dirty and is saved as a create.
     */
    private void duplicate() {
        if (!validInputs()) return;
        var copy = document.deepCopy();
        minecraft.setScreen(new UnitConfigDialog(this, tr("new_id"), string(copy, "id", "unit") + "_copy", List.of(), id -> {
            document = copy;
            document.addProperty("id", id.trim());
            original = null;
            newDocument = true;
            key = category + "/" + id.trim();
            path.clear();
            invalidInputs.clear();
            advanced = false;
            rebuildWidgets();
        }));
    }

    /**
     * Responders edit the tree without rebuilding, so the list and the apply button's state are
     * refreshed every tick.
     */
    @Override
    public void tick() {
        super.tick();
        updateList();
        if (applyButton != null) applyButton.active = editable() && document != null && dirty();
    }

    /**
     * Sets an error status as a side effect when it refuses.
     */
    private boolean validInputs() {
        if (invalidInputs.isEmpty()) return true;
        status = tr("error.invalid_number");
        return false;
    }

    /**
     * Array elements can always be removed. The listed object fields are structural and cannot be
     * removed at any depth.
     */
    private boolean removable(JsonElement owner, String field) {
        return owner.isJsonArray() || !Set.of("id", "levels", "level", "expCost", "timeCostSeconds", "units", "itemCosts",
                "entityType", "countRange", "min", "max", "equipmentLevel", "itemId", "count", "probability",
                "item", "enchantment", "weight", "size", "priceMultiplier", "replenishmentMultiplier",
                "intervalSeconds").contains(field);
    }

    /**
     * Draws queued panels and labels, the placeholder for an empty detail pane, the empty-list
     * notice, scrollbars, and one footer status line.
     */
    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float delta) {
        for (var area : areas) panel(g, area.x, area.y, area.w, area.h);
        if (document == null && !tab.equals("presets")) {
            panel(g, detailX - 2, bodyY, detailWidth + 4, bodyBottom - bodyY);
            label(g, waiting ? tr("working") : tr("select_entry"), detailX + 5, bodyY + 8, detailWidth - 10, 0xFF555555);
        }
        for (var label : fieldLabels) label(g, label.text, label.x, label.y, label.width, 0xFF404040);
        if (filteredCount() == 0 && !waiting) label(g, tr("empty"), left + 9, listY + 7, listWidth - 12, 0xFF666666);
        var list = listScrollArea();
        drawScrollbar(g, list);
        for (var scroll : scrollAreas) drawScrollbar(g, scroll);
        // Invalid numbers take priority, then any status message, then view-only, unsaved or saved
        // state.
        Component feedback = !invalidInputs.isEmpty() ? tr("error.invalid_number") : !status.getString().isEmpty() ? status :
                !canEdit || readOnly ? tr("view_only") : dirty() ? tr("unsaved") : tr("saved_state");
        label(g, feedback, left + 121, top + panelHeight - 15, panelWidth - 130,
                !invalidInputs.isEmpty() ? 0xFFAA2222 : 0xFF444444);
    }

    /**
     * Recreated on demand with the current offset. Scrolling it refreshes only the row labels
     * instead of rebuilding.
     */
    private ScrollArea listScrollArea() {
        return new ScrollArea(left + 4, listY + 2, listWidth + 2, rowCount * ROW,
                filteredCount(), rowCount, listOffset, value -> { listOffset = value; updateList(); });
    }

    /**
     * A scrollbar is drawn only when content overflows, as a 4-pixel track at the right edge with
     * a shaded thumb.
     */
    private void drawScrollbar(GuiGraphics g, ScrollArea area) {
        if (area.maximum() == 0) return;
        int x = area.x + area.w - 6;
        g.fill(x, area.y, x + 4, area.y + area.h, 0xFFD0D0D0);
        g.fill(x, area.thumbY(), x + 4, area.thumbY() + area.thumbHeight(), 0xFF808080);
        g.fill(x, area.thumbY(), x + 1, area.thumbY() + area.thumbHeight(), 0xFFEEEEEE);
    }

    /**
     * The list's area is added last, after the areas registered by the builders.
     */
    private List<ScrollArea> allScrollAreas() {
        var areas = new ArrayList<>(scrollAreas);
        areas.add(listScrollArea());
        return areas;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        // The wheel is consumed without effect while a request is pending.
        if (waiting || amount == 0) return true;
        for (var area : allScrollAreas()) {
            if (x >= area.x && x < area.x + area.w && y >= area.y && y < area.y + area.h) {
                // The list area is recognised by its x position. The list may scroll with invalid
                // input, but detail areas rebuild their widgets and so require valid input.
                if (area.x != left + 4 && !validInputs()) return true;
                // One row per wheel step: a negative amount scrolls down. The result is clamped to
                // 0 through maximum.
                area.scroll.accept(Math.max(0, Math.min(area.maximum(), area.offset + (amount < 0 ? 1 : -1))));
                return true;
            }
        }
        return super.mouseScrolled(x, y, horizontal, amount);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A left click within the 7-pixel strip at an area's right edge starts a scrollbar drag.
        if (button == 0 && !waiting) for (var area : allScrollAreas()) {
            if (area.maximum() > 0 && x >= area.x + area.w - 7 && x < area.x + area.w &&
                    y >= area.y && y < area.y + area.h) {
                if (area.x != left + 4 && !validInputs()) return true;
                dragging = area;
                // Clicking the thumb keeps the cursor's offset within it. Clicking the track
                // centres the thumb on the cursor.
                dragGrab = y >= area.thumbY() && y < area.thumbY() + area.thumbHeight() ?
                        (int) y - area.thumbY() : area.thumbHeight() / 2;
                dragTo(y);
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    /**
     * Maps the thumb's top to an offset. With h 140, thumb 28 and maximum 40, a thumb position of
     * 56 gives 56 * 40 / 112 = 20.
     */
    private void dragTo(double y) {
        if (dragging == null) return;
        var area = dragging;
        int next = (int) Math.round((y - area.y - dragGrab) * area.maximum() /
                Math.max(1, area.h - area.thumbHeight()));
        area.scroll.accept(Math.max(0, Math.min(area.maximum(), next)));
        // The scroll callback may rebuild, and init() clears dragging, so it is set again to
        // continue the drag.
        dragging = area;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (button == 0 && dragging != null) {
            dragTo(y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (dragging != null) {
            dragging = null;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ctrl+S saves when editing is allowed.
        if (keyCode == InputConstants.KEY_S && hasControlDown() && editable()) {
            save();
            return true;
        }
        // Escape first leaves the advanced form instead of closing the screen.
        if (keyCode == InputConstants.KEY_ESCAPE && advanced) {
            if (!validInputs()) return true;
            advanced = false;
            path.clear();
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Closing is blocked while waiting. Once any discard is confirmed, the receiver is cleared
        // and the parent screen returns.
        if (waiting) return;
        afterDiscard(() -> {
            receiver.clear();
            minecraft.setScreen(parent);
        });
    }

    private final List<Area> areas = new ArrayList<>();
    private final List<ScrollArea> scrollAreas = new ArrayList<>();
    private ScrollArea dragging;
    private int dragGrab;
    /**
     * Vertical layout bounds, recomputed in every init().
     */
    private int bodyY, bodyBottom, listY, listBottom;
    /**
     * Per-document view state, reset by clearDocument().
     */
    private int tierIndex, tierOffset, costOffset, unitOffset, equipmentOffset;
    private String categoryFilter = "";
    private String equipmentTier = "";
    /**
     * True while the generic tree form replaces the structured editor.
     */
    private boolean advanced;

    /**
     * Height of a standard row. Unit rows use ROW_UNIT, which is twice as tall for their two
     * lines.
     */
    private static final int ROW = 14;
    private static final int ROW_UNIT = 28;
    /**
     * Slot keys shown as equipment rows. Apart from "extra_slots", other keys in a tier appear
     * only in the advanced form.
     */
    private static final Set<String> EQUIPMENT_SLOTS = Set.of("main_hand", "off_hand", "head", "chest", "legs", "feet",
            "horse_armor", "lance_weapon", "main_weapon", "ranged_weapon", "melee_weapon", "off_hand_weapon");

    private record Area(int x, int y, int w, int h) { }
    private record FieldLabel(Component text, int x, int y, int width) { }

    /**
     * Snapshot of one scrollable region at build time: content count, visible rows, offset and the
     * callback that applies a new offset.
     */
    private record ScrollArea(int x, int y, int w, int h, int count, int rows, int offset, IntConsumer scroll) {
        int maximum() { return Math.max(0, count - rows); }
        /**
         * The thumb is proportional, at least 10 and at most h. With h 140, 10 visible rows and 50
         * items it is 28.
         */
        int thumbHeight() { return Math.min(h, Math.max(10, h * rows / Math.max(1, count))); }
        /**
         * With offset 20 of maximum 40, the thumb sits halfway down its travel: y + 112 * 20 / 40
         * = y + 56.
         */
        int thumbY() { return y + (h - thumbHeight()) * offset / Math.max(1, maximum()); }
    }
}
