/*
 * Client screen that either places a structure group in the world or edits the group's properties,
 * chosen once by the properties flag. In placement mode each member's position is picked in the
 * world: pick() writes a temporary selection token onto the held building tool and parks this
 * screen in the static picking slot, then capture() or resume() reopens it, and restoreTool() puts
 * the earlier selection back. The static catalog keeps the group entries received from the server
 * apart from normal templates, and entries() and find() merge both sources. Both modes talk to the
 * server by sending JSON requests through ClientPacketHandler.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.AttributeEditorButton;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupTool;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureGroupScreen extends HywScreen {
    /**
     * Group entries only. The whole list is replaced on each receiveCatalog call and stays empty
     * until the first one arrives.
     */
    private static List<TemplateMetadata> catalog = List.of();
    /**
     * The one screen waiting for a world click, if any. Every path that ends or abandons a pick
     * clears it.
     */
    private static StructureGroupScreen picking;
    private final Screen parent;
    private ItemStack tool;
    private StructureGroupDefinition definition;
    private final boolean properties;
    /**
     * Captured at construction and compared by identity, so a level change during a pick abandons
     * it.
     */
    private final Object level;
    /**
     * Selection the tool had before any pick. restoreTool writes it back, using an empty string
     * when it was null.
     */
    private final String previousTemplate;
    /**
     * Null until the first pick. While it is null, restoreTool does nothing.
     */
    private String selectionToken;
    /**
     * Editable JSON copy of the definition for properties mode. Text boxes write raw strings into
     * it, and nothing is validated until save.
     */
    private JsonObject draft;
    private boolean manual;
    /**
     * Current page, with four rows per page.
     */
    private int page;
    private int pickingIndex = -1;
    /**
     * Indexed in the same order as definition.templates() and sized once here. rotations always
     * holds 0, 90, 180 or 270.
     */
    private final BlockPos[] positions;
    private final int[] rotations;
    private Component error = Component.empty();
    private Button placeButton;
    private static final int W = 360, H = 240;

    public StructureGroupScreen(Screen parent, ItemStack tool, TemplateMetadata entry, boolean properties) {
        super(text(properties ? "properties" : "title"));
        this.parent = parent;
        this.tool = tool;
        definition = StructureGroupTool.definition(entry);
        this.properties = properties;
        level = Minecraft.getInstance().level;
        previousTemplate = BuildingToolItem.getSelectedTemplate(tool);
        draft = StructureGroupTool.json(definition);
        positions = new BlockPos[definition.templates().size()];
        rotations = new int[positions.length];
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.hundred_years_war.group." + key, args);
    }

    public static void receiveCatalog(List<TemplateMetadata> metadata) {
        catalog = metadata.stream().filter(StructureGroupTool::isGroup).toList();
        metadata.removeIf(StructureGroupTool::isGroup);
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof StructureGroupScreen screen && screen.properties) {
            TemplateMetadata updated = find("@group/" + screen.definition.id());
            if (updated != null) {
                screen.definition = StructureGroupTool.definition(updated);
                screen.draft = StructureGroupTool.json(screen.definition);
                screen.error = Component.empty();
                screen.rebuildWidgets();
            }
        }
    }

    /**
     * With overwrite false, group entries are appended after the regular templates. With true,
     * only regular templates are returned.
     */
    public static Collection<TemplateMetadata> entries(boolean overwrite) {
        List<TemplateMetadata> entries = new ArrayList<>(TemplateManager.getInstance().getAllMetadata());
        if (!overwrite) entries.addAll(catalog);
        return entries;
    }

    /**
     * The catalog is searched first, so a group entry wins over a TemplateManager entry with the
     * same id.
     */
    public static TemplateMetadata find(String id) {
        for (TemplateMetadata m : catalog) if (Objects.equals(id, m.getTemplateId())) return m;
        return TemplateManager.getInstance().getMetadata(id);
    }

    /**
     * Reopens the screen without recording a position. If the level changed or the stack no longer
     * carries this screen's token, the pick is dropped and false is returned. Either way the tool
     * is restored and picking is cleared first.
     */
    public static boolean resume(ItemStack stack) {
        if (picking == null) return false;
        StructureGroupScreen screen = picking;
        if (Minecraft.getInstance().level != screen.level
                || !Objects.equals(BuildingToolItem.getSelectedTemplate(stack), screen.selectionToken)) {
            screen.restoreTool(); picking = null; return false;
        }
        screen.restoreTool(); picking = null; Minecraft.getInstance().setScreen(screen); return true;
    }

    /**
     * Uses the same guard as resume. On success it stores the position and rotation at
     * pickingIndex and reopens the screen, whose init then re-evaluates ready().
     */
    public static boolean capture(ItemStack stack, BlockPos pos, int rotation) {
        if (picking == null) return false;
        StructureGroupScreen screen = picking;
        if (Minecraft.getInstance().level != screen.level
                || !Objects.equals(BuildingToolItem.getSelectedTemplate(stack), screen.selectionToken)) {
            screen.restoreTool(); picking = null; return false;
        }
        // Copied with immutable() because the caller may pass a mutable position that changes
        // later.
        screen.positions[screen.pickingIndex] = pos.immutable();
        screen.rotations[screen.pickingIndex] = rotation;
        screen.restoreTool(); picking = null; Minecraft.getInstance().setScreen(screen); return true;
    }

    public static void cancelPicking() {
        if (picking != null) picking.restoreTool();
        picking = null;
    }

    /**
     * Reverts both the remembered stack and the current main-hand item, but only where the
     * selection still equals the token, so a selection the player changed in the meantime is kept.
     * The main hand is only touched in the same level.
     */
    private void restoreTool() {
        if (selectionToken == null) return;
        if (Objects.equals(BuildingToolItem.getSelectedTemplate(tool), selectionToken))
            BuildingToolItem.setSelectedTemplate(tool, previousTemplate == null ? "" : previousTemplate);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && Minecraft.getInstance().level == level
                && Objects.equals(BuildingToolItem.getSelectedTemplate(player.getMainHandItem()), selectionToken))
            BuildingToolItem.setSelectedTemplate(player.getMainHandItem(), previousTemplate == null ? "" : previousTemplate);
    }

    private Button button(int x, int y, int w, Component label, Runnable action) {
        return addRenderableWidget(new AttributeEditorButton(x, y, w, 20, label, action));
    }

    /**
     * Centres the 360x240 window; for example, a 640x480 screen puts its corner at (140,120).
     * Cancel is added in both modes.
     */
    @Override protected void init() {
        int x = (width - W) / 2, y = (height - H) / 2;
        if (properties) initProperties(x, y); else initPlacement(x, y);
        button(x + W - 85, y + H - 29, 75, Component.translatable("gui.hundred_years_war.common.cancel"), this::onClose);
    }

    private void initPlacement(int x, int y) {
        // Switching mode clears positions and page, because automatic uses only index 0 while
        // manual needs one position per member. Rotations are kept.
        button(x + 10, y + 27, 340, text(manual ? "manual" : "automatic"), () -> {
            manual = !manual; page = 0; Arrays.fill(positions, null); rebuildWidgets();
        });
        // Automatic shows one row, the first member. For example, six members in manual mode on
        // page 1 show indices 4 and 5.
        int count = manual ? positions.length : 1, start = page * 4;
        for (int i = start; i < Math.min(count, start + 4); i++) {
            int index = i, row = y + 52 + (i - start) * 32;
            String id = definition.templates().get(i);
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(id);
            Button pick = button(x + 10, row, 263, Component.literal(i + 1 + ". " + (metadata == null ? id : metadata.getName())), () -> pick(index));
            // Members whose id is unknown locally cannot be picked, so ready() stays false for
            // them in manual mode.
            pick.active = metadata != null;
            button(x + 278, row, 72, Component.literal(rotations[i] + "°"), () -> {
                // Steps by 90 and wraps, so 270 becomes 0.
                rotations[index] = (rotations[index] + 90) % 360; rebuildWidgets();
            });
        }
        if (count > 4) {
            button(x + 10, y + 187, 45, Component.literal("<"), () -> { page--; rebuildWidgets(); }).active = page > 0;
            button(x + 60, y + 187, 45, Component.literal(">"), () -> { page++; rebuildWidgets(); }).active = start + 4 < count;
        }
        placeButton = button(x + 10, y + H - 29, 145, text("place_all"), this::place);
        button(x + 160, y + H - 29, 95, Component.translatable("gui.hundred_years_war.building_place.more_options"),
                () -> minecraft.setScreen(new BuildingMoreOptionsScreen(this, true)));
        // Place is enabled only once every required position is set.
        placeButton.active = ready();
    }

    /**
     * Does nothing unless there is a player in the same level holding a building tool. The tool
     * reference switches to the current main-hand stack so restoreTool reverts the right item. The
     * screen is dismissed with setScreen(null) rather than onClose, leaving picking and the token
     * in place until capture, resume or cancelPicking.
     */
    private void pick(int index) {
        if (minecraft.player == null || minecraft.level != level
                || !(minecraft.player.getMainHandItem().getItem() instanceof BuildingToolItem)) return;
        tool = minecraft.player.getMainHandItem();
        picking = this; pickingIndex = index;
        // Temporary tool selection with a unique suffix so the placement click can be recognised as this pick
        selectionToken = definition.templates().get(index) + "|" + rotations[index] + "|0|false|true|true|false|false|false|false|false|group_pick_" + UUID.randomUUID();
        BuildingToolItem.setSelectedTemplate(tool, selectionToken);
        minecraft.setScreen(null);
        minecraft.player.displayClientMessage(text("select_position", index + 1, definition.templates().get(index)), true);
    }

    /**
     * For example, automatic mode needs only positions[0].
     */
    private boolean ready() {
        int count = manual ? positions.length : 1;
        for (int i = 0; i < count; i++) if (positions[i] == null) return false;
        return true;
    }

    /**
     * Every request carries its op and the current definition serialised.
     */
    private JsonObject request(String op) {
        JsonObject request = new JsonObject(); request.addProperty("op", op);
        request.add("definition", StructureGroupTool.json(definition)); return request;
    }

    /**
     * Rechecks ready and the level. The options object is filled from BuildingPlaceScreen's cached
     * values, which the more-options screen edits. After sending, the tool is restored and the
     * screen closes without returning to the parent.
     */
    private void place() {
        if (!ready() || minecraft.level != level) return;
        JsonObject request = request("place"); request.addProperty("manual", manual);
        JsonObject options = new JsonObject();
        options.addProperty("enable_build_time", BuildingPlaceScreen.getCachedEnableBuildTime());
        options.addProperty("use_template_build_time", BuildingPlaceScreen.getCachedUseTemplateBuildTime());
        options.addProperty("build_time_seconds", BuildingPlaceScreen.getCachedBuildTime());
        options.addProperty("pause_all_spawn_points", BuildingPlaceScreen.getCachedPauseAllSpawnPoints());
        options.addProperty("preserve_all_placeholders", BuildingPlaceScreen.getCachedPreserveAllPlaceholders());
        options.addProperty("generate_roads", BuildingPlaceScreen.getCachedGenerateRoads());
        request.add("options", options);
        JsonArray selected = new JsonArray();
        // ready() has already ensured every position read here is non-null.
        for (int i = 0; i < (manual ? positions.length : 1); i++) {
            BlockPos pos = positions[i]; JsonObject o = new JsonObject();
            o.addProperty("x", pos.getX()); o.addProperty("y", pos.getY());
            o.addProperty("z", pos.getZ()); o.addProperty("rotation", rotations[i]);
            selected.add(o);
        }
        request.add("positions", selected);
        ClientPacketHandler.sendStructureGroupTool(request.toString());
        restoreTool(); minecraft.setScreen(null);
    }

    /**
     * Toggles flip a boolean in the draft and rebuild so their labels refresh. Number boxes store
     * unparsed text.
     */
    private void initProperties(int x, int y) {
        button(x + 10, y + 27, 165, text("enabled", yes(draft.get("enabled").getAsBoolean())), () -> {
            draft.addProperty("enabled", !draft.get("enabled").getAsBoolean()); rebuildWidgets();
        });
        button(x + 185, y + 27, 165, text("binding", yes(draft.get("bind_campaign").getAsBoolean())), () -> {
            draft.addProperty("bind_campaign", !draft.get("bind_campaign").getAsBoolean()); rebuildWidgets();
        });
        String[] keys = {"min_distance", "max_distance", "min_gap", "weight"};
        for (int i = 0; i < keys.length; i++) {
            // For example, i=3 gives col 1 and row 1, placing the weight box at (x+287, y+84).
            String key = keys[i]; int col = i % 2, row = i / 2;
            EditBox box = new EditBox(font, x + 112 + col * 175, y + 56 + row * 28, 60, 20, text(key));
            box.setMaxLength(10); box.setValue(draft.get(key).getAsString());
            box.setTooltip(Tooltip.create(text(key + "_range")));
            box.setResponder(value -> draft.addProperty(key, value));
            addRenderableWidget(box);
        }
        EditBox members = new EditBox(font, x + 10, y + 158, 340, 20, text("members"));
        members.setMaxLength(2048);
        List<String> names = new ArrayList<>();
        for (JsonElement e : draft.getAsJsonArray("templates")) names.add(e.getAsString());
        members.setValue(String.join(", ", names));
        members.setResponder(value -> {
            JsonArray array = new JsonArray();
            // The -1 limit keeps trailing empty items, so "a, b," yields "a", "b" and "".
            // Rejecting such input is left to the save step.
            for (String id : value.split(",", -1)) array.add(id.trim());
            draft.add("templates", array);
        });
        addRenderableWidget(members);
        // Any RuntimeException while parsing the draft shows invalid_properties and sends nothing.
        // The refreshed definition comes back later through receiveCatalog.
        button(x + 10, y + H - 29, 245, text("save"), () -> {
            try {
                StructureGroupDefinition edited = StructureGroupTool.definition(draft);
                JsonObject request = request("save"); request.add("updated", StructureGroupTool.json(edited));
                ClientPacketHandler.sendStructureGroupTool(request.toString()); error = Component.empty();
            } catch (RuntimeException e) { error = text("invalid_properties"); }
        });
    }

    private static Component yes(boolean value) { return Component.translatable(value ? "options.on" : "options.off"); }

    /**
     * Labels are drawn before super.render so the widgets appear on top. Property labels line up
     * with the EditBox rows. In placement mode each position text sits under its pick row via i %
     * 4. The hint appears only when no paging buttons occupy that area.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics, mouseX, mouseY, delta);
        int x = (width - W) / 2, y = (height - H) / 2;
        UIStyle.drawWindowFrame(graphics, x, y, W, H);
        UIStyle.drawTitleBar(graphics, font, title.copy().append(" — " + definition.id()), x, y, W);
        if (properties) {
            String[] keys = {"min_distance", "max_distance", "min_gap", "weight"};
            for (int i = 0; i < keys.length; i++) label(graphics, text(keys[i]), x + 10 + i % 2 * 175, y + 62 + i / 2 * 28, 98, 0xFFFFFF);
            label(graphics, text("members"), x + 10, y + 144, 340, 0xFFFFFF);
            label(graphics, text("members_hint"), x + 10, y + 185, 340, 0xAAAAAA);
            label(graphics, error, x + 10, y + 199, 340, 0xFF7777);
        } else {
            int count = manual ? positions.length : 1;
            for (int i = page * 4; i < Math.min(count, page * 4 + 4); i++) {
                Component position = positions[i] == null ? text("not_selected") : Component.literal(positions[i].toShortString());
                label(graphics, position, x + 14, y + 75 + (i % 4) * 32, 332, positions[i] == null ? 0xAAAAAA : 0x99DD99);
            }
            if (count <= 4) label(graphics, text(manual ? "manual_hint" : "automatic_hint"), x + 10, y + 194, 340, 0xAAAAAA);
        }
        super.render(graphics, mouseX, mouseY, delta);
    }

    private void label(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        UIStyle.drawScrollingClippedString(graphics, font, text, x, y, width, color, 1.0F);
    }
    /**
     * Clears picking only if this screen owns it, so another pending pick is left alone.
     */
    @Override public void onClose() { restoreTool(); if (picking == this) picking = null; minecraft.setScreen(parent); }
    /**
     * Returning false keeps the game running while the screen is open.
     */
    public boolean isPauseScreen() { return false; }
}
