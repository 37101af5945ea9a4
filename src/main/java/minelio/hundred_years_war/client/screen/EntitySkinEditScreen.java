/*
 * Skin editor of one unit, for players with skin permission. The left side previews the unit
 * with the skin being considered (EntitySkinPreviewManager); the right side browses the built-in
 * and the player's custom skins folder by folder, or searches both. Slim arms (where the unit's
 * model has them) and hidden armour can be toggled. Apply sets the skin on this unit
 * (EntitySkinUpdatePacket; a custom skin goes as a synced id, so the server can store it and
 * other players see it), or for a skin-pack texture assigns that pack entry
 * (EntitySkinPackAssignmentPacket); "apply to selection" sets it on every selected unit (EntitySkinBatchUpdatePacket),
 * and Default returns the unit to its default skin. The preview override is dropped on close.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.skin.EntitySkinPreviewManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinSyncClientManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.network.packets.EntitySkinPackAssignmentPacket;

public class EntitySkinEditScreen extends HywPanelScreen {
    /**
     * Every field below except entityId is rebuilt into the widgets by init, which each action
     * reruns through rebuildWidgets, so labels and active flags always follow the current field
     * values.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Width of the preview box on the left; the list column starts after it, at left + 12 + 100 +
     * 8.
     */
    private static final int PREVIEW_WIDTH = 100;

    /**
     * Only the id is kept, and unit() looks the entity up again on each call, so the screen copes
     * with the unit unloading while it is open.
     */
    private final int entityId;
    /**
     * The source and path fields choose the folder being listed, but only while the query field is
     * blank.
     */
    private EntitySkinCatalog.SkinSource source = EntitySkinCatalog.SkinSource.BUILTIN;
    private String path = "";
    private String query = "";
    /**
     * Zero-based page of the list, reset to 0 whenever the listing changes.
     */
    private int page;
    /**
     * A null selectedSkinId means the unit's default skin.
     */
    private String selectedSkinId;
    private boolean slimModel;
    private boolean hideArmor;

    /**
     * Starts from the unit's current state: a custom skin gives its id and slim flag, and
     * otherwise the selection is null with the model's default slim setting.
     */
    public EntitySkinEditScreen(Screen parent, int entityId) {
        super(parent, Component.translatable("gui.hundred_years_war.entity_skin.title"), 380, 260);
        this.entityId = entityId;
        BaseCombatEntity unit = unit();
        if (unit != null) {
            selectedSkinId = unit.hasCustomSkin() ? unit.getCustomSkinId() : null;
            slimModel = unit.hasCustomSkin() ? unit.isCustomSkinSlim() : EntitySkinCatalog.defaultUsesSlimModel(unit);
            hideArmor = unit.isCustomSkinHideArmor();
        }
    }

    /**
     * The constructor calls this before the screen has been initialised, when the minecraft field
     * can still be null, so it is filled from the client instance here.
     */
    private BaseCombatEntity unit() {
        if (minecraft == null) {
            minecraft = net.minecraft.client.Minecraft.getInstance();
        }
        // Returns null when there is no level, no entity with this id, or an entity that is not a
        // BaseCombatEntity; every caller checks for null.
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(entityId);
        return entity instanceof BaseCombatEntity combat ? combat : null;
    }

    /**
     * A blank query lists the current source and folder. Otherwise it searches without regard to
     * source or path. If the unit is gone, the list is empty.
     */
    private List<EntitySkinCatalog.SkinEntry> entries() {
        BaseCombatEntity unit = unit();
        if (unit == null) {
            return List.of();
        }
        return query.isBlank() ? EntitySkinCatalog.listDirectory(unit, source, path) : EntitySkinCatalog.searchSkins(unit, query);
    }

    /**
     * For example, with left = 100 the list starts at x = 220.
     */
    private int listX() {
        return left + 12 + PREVIEW_WIDTH + 8;
    }

    private int listTop() {
        return UIStyle.getContentTop(top) + 40;
    }

    /**
     * Floor division, kept at least 1 so pages() never divides by zero; with 150 pixels between
     * the list top and the bottom buttons it gives (150 - 4) / 22 = 6 rows.
     */
    private int rowsPerPage() {
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - listTop() - 4) / ROW_HEIGHT);
    }

    /**
     * Ceiling division: 13 entries at 6 rows give (13 + 5) / 6 = 3 pages, and an empty list gives
     * 0, which hides the pager.
     */
    private int pages() {
        return (entries().size() + rowsPerPage() - 1) / rowsPerPage();
    }

    @Override
    protected void init() {
        super.init();
        BaseCombatEntity unit = unit();
        int x = listX();
        int right = UIStyle.getContentRight(left, panelWidth);
        int y = UIStyle.getContentTop(top);
        // Switching the source resets the path because a folder of one source's tree means nothing
        // in the other. The button is disabled when the unit cannot use custom skins.
        button(x, y, 70, Component.translatable(source == EntitySkinCatalog.SkinSource.BUILTIN
                ? "gui.hundred_years_war.entity_skin.builtin" : "gui.hundred_years_war.entity_skin.custom"), () -> {
            source = source == EntitySkinCatalog.SkinSource.BUILTIN ? EntitySkinCatalog.SkinSource.CUSTOM : EntitySkinCatalog.SkinSource.BUILTIN;
            path = "";
            page = 0;
            rebuildWidgets();
        }).active = unit != null && EntitySkinCatalog.supportsCustomSkinSource(unit);
        // Drops the last path segment, so "a/b" becomes "a" and "a" becomes "". The button is
        // disabled at the root and during a search, which ignores the path.
        button(x + 74, y, 30, Component.literal(".."), () -> {
            int slash = path.lastIndexOf('/');
            path = slash < 0 ? "" : path.substring(0, slash);
            page = 0;
            rebuildWidgets();
        }).active = !path.isEmpty() && query.isBlank();
        EditBox search = addRenderableWidget(new EditBox(font, x + 108, y + 2, right - x - 108, 16,
                Component.translatable("gui.hundred_years_war.entity_skin.search")));
        search.setHint(Component.translatable("gui.hundred_years_war.entity_skin.search"));
        search.setValue(query);
        // The responder is attached after setValue, and the equality check rebuilds only on a real
        // change; the rebuilt box gets its text back from query.
        search.setResponder(value -> {
            if (!value.equals(query)) {
                query = value;
                page = 0;
                rebuildWidgets();
            }
        });
        setInitialFocus(search);
        // A toggle updates the preview at once and rebuilds the screen so its label flips; it is
        // disabled when the unit's model has no slim arms.
        button(x, y + 20, 80, Component.translatable(slimModel ? "gui.hundred_years_war.entity_skin.slim_on" : "gui.hundred_years_war.entity_skin.slim_off"), () -> {
            slimModel = !slimModel;
            updatePreview();
            rebuildWidgets();
        }).active = unit != null && EntitySkinCatalog.supportsSlimModel(unit);
        button(x + 84, y + 20, 90, Component.translatable(hideArmor ? "gui.hundred_years_war.entity_skin.armor_hidden" : "gui.hundred_years_war.entity_skin.armor_shown"), () -> {
            hideArmor = !hideArmor;
            updatePreview();
            rebuildWidgets();
        });

        // Shows entries from page × rows up to the end of the list or page, whichever comes first;
        // for example, page 1 with 6 rows and 8 entries shows indices 6 and 7.
        List<EntitySkinCatalog.SkinEntry> entries = entries();
        int rowY = listTop();
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(entries.size(), start + rowsPerPage()); i++) {
            EntitySkinCatalog.SkinEntry entry = entries.get(i);
            Component label = Component.literal((entry.directory() ? "\u25B8 " : "") + entry.name());
            // Folder rows are always enabled, while the row of the skin already selected is
            // disabled.
            button(x, rowY, right - x, label, () -> choose(entry)).active = entry.directory() || !entry.skinId().equals(selectedSkinId);
            rowY += ROW_HEIGHT;
        }

        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        int bx = UIStyle.getContentLeft(left);
        // The pager sits one row above the bottom buttons. Its clamps use pages(), which lists the
        // entries again on each click.
        if (pages() > 1) {
            button(x, buttonY - ROW_HEIGHT, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY - ROW_HEIGHT, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        // A selection that parses as a built-in skin found in the skin-pack catalog is assigned as
        // that pack entry for this unit alone. Any other selection goes as a synced skin id, with
        // the last flag true exactly when nothing is selected.
        button(bx, buttonY, 60, Component.translatable("gui.hundred_years_war.entity_skin.apply"), () -> {
            EntitySkinPackCatalog.SkinPackEntry packEntry = EntitySkinCatalog.parseSkinId(selectedSkinId)
                    .filter(skin -> skin.source() == EntitySkinCatalog.SkinSource.BUILTIN).map(skin -> EntitySkinPackCatalog.getEntry(skin.relativePath())).orElse(null);
            if (packEntry != null) {
                ClientPacketHandler.sendEntitySkinPackAssignmentPacket(List.of(new EntitySkinPackAssignmentPacket.Assignment(entityId, packEntry.texturePath())));
            } else {
                ClientPacketHandler.sendEntitySkinUpdatePacket(entityId, EntitySkinSyncClientManager.toSyncedSkinId(selectedSkinId), slimModel, hideArmor, selectedSkinId == null);
            }
            // Closing leads to removed(), which drops the preview override.
            onClose();
        }).active = unit != null;
        // Unlike Apply, this sends the synced id without checking the skin-pack catalog, and it
        // needs a selection.
        button(bx + 64, buttonY, 100, Component.translatable("gui.hundred_years_war.entity_skin.apply_selection"), () -> {
            ClientPacketHandler.sendEntitySkinBatchUpdatePacket(EntitySkinSyncClientManager.toSyncedSkinId(selectedSkinId), slimModel, hideArmor);
            onClose();
        }).active = selectedSkinId != null;
        // Default sends an empty id and resets the slim flag to the model's default. It keeps the
        // screen open, showing the default preview.
        button(bx + 168, buttonY, 60, Component.translatable("gui.hundred_years_war.entity_skin.default"), () -> {
            selectedSkinId = null;
            if (unit != null) {
                slimModel = EntitySkinCatalog.defaultUsesSlimModel(unit);
            }
            ClientPacketHandler.sendEntitySkinUpdatePacket(entityId, "", slimModel, hideArmor, false);
            EntitySkinPreviewManager.setDefaultPreviewSkin(entityId, slimModel, hideArmor);
            rebuildWidgets();
        }).active = unit != null;
        button(right - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    /**
     * Opening a folder clears the search so the folder's listing is shown. Picking a skin selects
     * it, takes its slim flag from the catalog hint resolved for this unit, and refreshes the
     * preview.
     */
    private void choose(EntitySkinCatalog.SkinEntry entry) {
        if (entry.directory()) {
            path = entry.relativePath();
            query = "";
            page = 0;
        } else {
            selectedSkinId = entry.skinId();
            BaseCombatEntity unit = unit();
            if (unit != null) {
                slimModel = EntitySkinCatalog.resolveSlimModelHint(unit, selectedSkinId, entry.slimModel());
            }
            updatePreview();
        }
        rebuildWidgets();
    }

    /**
     * The preview chooses between the default skin and the selected one with the same flags that
     * Apply would send.
     */
    private void updatePreview() {
        if (selectedSkinId == null) {
            EntitySkinPreviewManager.setDefaultPreviewSkin(entityId, slimModel, hideArmor);
        } else {
            EntitySkinPreviewManager.setPreviewSkin(entityId, selectedSkinId, slimModel, hideArmor);
        }
    }

    @Override
    public void removed() {
        // Clears the override on every way out (Apply, Back or another close), so the unit renders
        // its real skin again.
        EntitySkinPreviewManager.clearPreviewSkin(entityId);
        super.removed();
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top);
        // The preview box ends 8 pixels above the bottom button row. The model is drawn at its
        // bottom centre and follows the mouse.
        int previewHeight = UIStyle.getBottomButtonY(top, panelHeight) - y - 8;
        EntityControlUiHelper.drawInsetBox(g, x, y, PREVIEW_WIDTH, previewHeight);
        BaseCombatEntity unit = unit();
        if (unit == null) {
            label(g, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), x + 4, y + 30, PREVIEW_WIDTH - 8, RetroUIStyle.MUTED);
            return;
        }
        EntityControlUiHelper.renderEntityPreview(g, unit, x + PREVIEW_WIDTH / 2, y + previewHeight - 6, mouseX, mouseY);
        Component selected = selectedSkinId == null ? Component.translatable("gui.hundred_years_war.entity_skin.default")
                : Component.literal(selectedSkinId);
        // Shows the raw selected id, or the localised default label, just above the bottom
        // buttons.
        label(g, selected, listX(), UIStyle.getBottomButtonY(top, panelHeight) - 12, UIStyle.getContentRight(left, panelWidth) - listX(), RetroUIStyle.MUTED);
        // entries() lists the catalog again on every frame just to decide whether to show the
        // empty message.
        if (entries().isEmpty()) {
            label(g, Component.translatable("gui.hundred_years_war.entity_skin.empty"), listX(), listTop() + 6,
                    UIStyle.getContentRight(left, panelWidth) - listX(), RetroUIStyle.MUTED);
        }
    }
}
