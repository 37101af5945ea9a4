/*
 * Client screen where a player browses recruitable units by race, category and unit type, puts
 * quantities of each level into a cart and sends the cart as one recruitment order.
 * refreshFromCache turns the cached recruitment responses in ClientPacketHandler into CategoryView
 * and UnitGroupView views, filtered for formation or army destinations. Those views feed two
 * scrolling lists that the screen routes by hand, plus a preview panel. Every draw, cost and check
 * method shares the selection state (race, category, entry key, expanded groups) and the cart map.
 * Cost checks read the player's inventory and experience again on each call. A confirm dialog and
 * a details dialog act as modals that hide the main panel and block its input.
 */
package minelio.hundred_years_war.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.army.ArmyData;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public class RecruitmentCartScreen extends HywScreen {

    /**
     * Fixed window size in pixels; layout() centres it on the screen, so on an 854 px wide screen
     * left = (854 - 404) / 2 = 225.
     */
    private static final int WINDOW_WIDTH = 404;
    private static final int WINDOW_HEIGHT = 252;
    /**
     * Width shared by the race selector, the mode button and the category list, which are stacked
     * in the left column.
     */
    private static final int CATEGORY_WIDTH = 84;
    private static final int RACE_SELECTOR_HEIGHT = 22;
    private static final int SEARCH_BOX_HEIGHT = 16;
    private static final int CATEGORY_ROW_HEIGHT = 22;
    /**
     * A level row needs 30 px to hold two text lines and the 14 px minus and plus buttons drawn at
     * top + 6.
     */
    private static final int UNIT_ROW_HEIGHT = 30;
    /**
     * Cart rows shown at once in the confirm dialog; rows are 16 px apart, so the fifth row's 14
     * px box ends at 4 + 4 * 16 + 14 = 82, the list box's height.
     */
    private static final int VISIBLE_CONFIRM_ROWS = 5;
    private static final int RESOURCE_SLOT_SIZE = 18;
    private static final int RESOURCE_COLUMNS = 4;
    private static final int RESOURCE_ROWS = 2;
    /**
     * Eight slots are visible in a cost grid; scrolling moves the window one item at a time, not
     * one row of four.
     */
    private static final int VISIBLE_RESOURCE_SLOTS = RESOURCE_COLUMNS * RESOURCE_ROWS;
    /**
     * Insets that turn a panel rect into a list viewport: the list starts 3 px below the rect's
     * top and is 7 px shorter than the rect.
     */
    private static final int LIST_VIEW_TOP_INSET = 3;
    private static final int LIST_VIEW_BOTTOM_INSET = 4;
    private static final int LIST_ROW_WIDTH_REDUCTION = 12;
    private static final int LIST_ROW_LEFT_SHIFT = 4;
    private static final int LIST_ROW_RIGHT_INSET = 8;

    /**
     * Category views rebuilt from scratch on every refreshFromCache, ordered by the config
     * manager's category order.
     */
    private final List<CategoryView> categories = new ArrayList<>();
    /**
     * Quantity per level key; a key is present only with a positive count, because adjustQuantity
     * removes it at zero. Insertion order is kept, so summed resource costs list items in the
     * order cart lines were first added.
     */
    private final Map<CartKey, Integer> cart = new LinkedHashMap<>();

    /**
     * Normalized race ids in first-seen order across categories; the race selector and the
     * fallback selection use index 0.
     */
    private final List<String> availableRaceIds = new ArrayList<>();

    private String selectedCategoryId;
    private String selectedRaceId;
    /**
     * Identifies the selected level; getSelectedEntry resolves it against the filtered levels, so
     * it may point at a level hidden by the unit search and then resolve to null.
     */
    private CartKey selectedEntryKey;
    /**
     * Index of the first visible cost in the preview grid, reset whenever the selected level
     * changes.
     */
    private int previewResourceScroll;
    private int confirmEntryScroll;
    private int confirmResourceScroll;
    private String categorySearchQuery = "";
    private String unitSearchQuery = "";
    /**
     * Keys from UnitGroupView.key(); a group listed here shows its level rows below its header.
     */
    private final Set<String> expandedGroupKeys = new HashSet<>();

    /**
     * Client-side entity built for the selected level and drawn in the preview panel and details
     * dialog; null when no level is selected, no world is loaded or the type is not a living
     * entity.
     */
    @Nullable
    private LivingEntity previewEntity;
    /**
     * While either flag is true the main panel is not drawn, list input is swallowed and only the
     * matching dialog's buttons are visible.
     */
    private boolean showConfirmDialog;
    private boolean showDetailsDialog;

    private EntityControlUiHelper.CompactButton raceSelectButton;
    private EntityControlUiHelper.CompactButton recruitButton;
    private EntityControlUiHelper.CompactButton clearCartButton;
    private EntityControlUiHelper.CompactButton doneButton;
    private EntityControlUiHelper.CompactButton confirmAcceptButton;
    private EntityControlUiHelper.CompactButton confirmCancelButton;
    private EntityControlUiHelper.CompactButton detailCloseButton;

    private EditBox unitSearchBox;
    /**
     * The two list widgets are never passed to addRenderableWidget, so the screen renders them
     * itself and forwards mouse events to them by hand.
     */
    private CategoryListWidget categoryListWidget;
    private UnitListWidget unitListWidget;
    private Screen returnScreen;
    /**
     * Army the order is sent to; null for a plain recruitment order, which also disables the mode
     * toggle and the level filtering in refreshFromCache.
     */
    private UUID destinationArmy;
    private EntityControlUiHelper.CompactButton modeButton;
    /**
     * True when levels are shown as formation offers; false for fleets and for orders without a
     * destination army, and flipped by the mode button.
     */
    private boolean formationOrder;
    /**
     * Read from ArmyClientState at construction; with a fleet destination only single naval units
     * are offered.
     */
    private boolean fleetDestination;
    /**
     * Separates a still-loading state from a nothing-available state in the empty-list messages.
     */
    private boolean receivedRecruitmentData;

    /**
     * A given parent screen is where onClose returns, taking precedence over the army-list
     * fallback.
     */
    public RecruitmentCartScreen(Screen parent, UUID army, boolean formation, boolean resident) {
        this(army, formation, resident);
        this.returnScreen = parent;
    }

    /**
     * The formation flag only takes effect for a non-fleet army; with a null army or a fleet,
     * formationOrder stays false.
     */
    public RecruitmentCartScreen(UUID army, boolean formation, boolean resident) {
        this();
        this.destinationArmy = army;
        this.fleetDestination = ArmyClientState.isFleet(army);
        this.formationOrder = army != null && formation && !this.fleetDestination;
    }

    public RecruitmentCartScreen() {
        super(Component.translatable("gui.hundred_years_war.recruitment.title"));
    }

    @Override
    protected void init() {
        super.init();
        // Views are rebuilt from whatever is already cached before the widgets exist, so the race
        // label and lists are filled on the first frame; the data request follows. init also runs
        // on resize, where rebuildButtons recreates every widget.
        refreshFromCache();
        rebuildButtons();
        ClientPacketHandler.requestRecruitmentData(null);
    }

    @Override
    public void onClose() {
        // Goes back to the parent screen if one was given; an army order without a parent falls
        // back to the army-list destination screen; otherwise the screen simply closes.
        if (returnScreen != null) minecraft.setScreen(returnScreen);
        else if (destinationArmy != null) minecraft.setScreen(RecruitmentDestinationScreen.armyList(null));
        else super.onClose();
    }

    /**
     * Marks data as arrived and rebuilds the views, keeping the previous race, category and level
     * when they still exist.
     */
    public void onRecruitmentDataUpdate() {
        receivedRecruitmentData = true;
        refreshFromCache();
    }

    public void applyRaceSelection(String raceId) {
        // The id is normalized so it compares equal to entries of availableRaceIds; the current
        // category and level are kept when the new race still offers them, otherwise the first
        // visible ones are chosen.
        this.selectedRaceId = HywRaceRegistry.normalizeRaceId(raceId);
        this.previewResourceScroll = 0;
        syncSelectionForRace(this.selectedCategoryId, this.selectedEntryKey);
        refreshPreviewEntity();
        refreshRaceButtonLabel();
        updateButtonStates();
    }

    @Override
    public void tick() {
        // Button states are recomputed every tick because inventory, experience and game mode can
        // change while the screen is open, which changes canSubmitOrder and the cart buttons'
        // enabled state.
        super.tick();
        updateButtonStates();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a dialog is open, E or the inventory key closes only the dialog instead of the
        // whole screen; other keys go to the default handling.
        if (isActiveModal() && isCloseKeyPressed(keyCode, scanCode)) {
            closeModal();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Registered widgets (buttons, search box) get the click first; an open dialog then eats
        // the rest so clicks cannot reach the hidden lists. The lists are not screen children, so
        // the click is routed to whichever list is under the cursor, and that list takes focus.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (isActiveModal()) return true;
        if (categoryListWidget != null && categoryListWidget.isMouseOver(mouseX, mouseY) && categoryListWidget.mouseClicked(mouseX, mouseY, button)) {
            setFocused(categoryListWidget);
            return true;
        }
        if (unitListWidget != null && unitListWidget.isMouseOver(mouseX, mouseY) && unitListWidget.mouseClicked(mouseX, mouseY, button)) {
            setFocused(unitListWidget);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // With the confirm dialog open, the wheel scrolls its list or cost grid and is consumed
        // even elsewhere; the details dialog consumes it outright. Otherwise the preview cost grid
        // is tested before the lists; its limit is item count minus 8, so 11 costs allow start
        // indices 0 to 3.
        if (showConfirmDialog) {
            if (scrollConfirmDialog(mouseX, mouseY, delta)) return true;
            return true;
        }
        if (showDetailsDialog) return true;
        Layout layout = layout();
        Rect resourcePanel = getPreviewResourceRect(layout);
        if (resourcePanel.contains(mouseX, mouseY)) {
            int maxScroll = Math.max(0, getIncrementItemCosts(getSelectedEntry()).size() - VISIBLE_RESOURCE_SLOTS);
            previewResourceScroll = adjustScroll(previewResourceScroll, delta, maxScroll);
            return true;
        }
        if (categoryListWidget != null && categoryListWidget.isMouseOver(mouseX, mouseY) && categoryListWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, delta)) return true;
        if (unitListWidget != null && unitListWidget.isMouseOver(mouseX, mouseY) && unitListWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, delta)) return true;
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are offered to both lists, and each list decides whether the drag is its own;
        // nothing is forwarded while a dialog is open.
        if (!isActiveModal()) {
            if (categoryListWidget != null && categoryListWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
            if (unitListWidget != null && unitListWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release reaches both lists regardless of cursor position, so a scrollbar drag that ends
        // outside its list still stops.
        if (!isActiveModal()) {
            if (categoryListWidget != null) categoryListWidget.mouseReleased(mouseX, mouseY, button);
            if (unitListWidget != null) unitListWidget.mouseReleased(mouseX, mouseY, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // In modal mode only the dimmed backdrop, the open dialog and the still-visible widgets
        // are drawn; updateButtonStates has hidden the main panel's widgets, so super.render draws
        // just that dialog's buttons.
        if (isActiveModal()) {
            graphics.fill(0, 0, width, height, 0xB0000000);
            if (showConfirmDialog) drawConfirmDialog(graphics);
            else drawDetailsDialog(graphics, mouseX, mouseY);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        Layout layout = layout();
        EntityControlUiHelper.drawWindowFrame(graphics, layout.left(), layout.top(), WINDOW_WIDTH, WINDOW_HEIGHT);
        // With a destination army, the title names the order mode using the same fleet, formation
        // or individual choice as the mode button.
        EntityControlUiHelper.drawTitleBar(graphics, font, destinationArmy == null ? title : Component.translatable("recruitment.hundred_years_war." + (fleetDestination ? "fleet_individuals" : formationOrder ? "formations" : "individuals")), layout.left(), layout.top(), WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, layout.contentX(), layout.contentY(), layout.contentWidth(), layout.contentHeight());
        EntityControlUiHelper.drawSeparator(graphics, layout.middleX() - 6, layout.contentY() + 8, layout.contentY() + layout.contentHeight() - 8);
        EntityControlUiHelper.drawSeparator(graphics, layout.rightX() - 6, layout.contentY() + 8, layout.contentY() + layout.contentHeight() - 8);

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.race"), layout.categoryX(), layout.contentY() + 6, 0xFFF0F0F0, 0.85f);
        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("recruitment.hundred_years_war.type"), layout.categoryX(), layout.raceSelectorY() + 28, 0xFFF0F0F0, 0.85f);
        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.unit_list"), layout.middleX(), layout.contentY() + 6, 0xFFF0F0F0, 0.85f);

        drawRaceSelector(graphics, layout);
        // The lists are drawn here because they are not registered widgets, and before
        // super.render so the registered buttons end up on top.
        drawCategoryPanel(graphics, layout, mouseX, mouseY, partialTick);
        drawUnitList(graphics, layout, mouseX, mouseY, partialTick);
        drawPreviewPanel(graphics, layout, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Recreates every widget from the current layout; it runs from init and after a mode toggle,
     * and clearWidgets makes sure no old widget stays behind. Dialog buttons are created here too
     * and are only hidden while no dialog is open.
     */
    private void rebuildButtons() {
        clearWidgets();
        Layout layout = layout();
        Rect raceRect = getRaceSelectorRect(layout);
        Rect confirmRect = getConfirmDialogRect();
        Rect detailRect = getDetailDialogRect();
        Rect categorySearchRect = getCategorySearchRect(layout);
        Rect unitSearchRect = getUnitSearchRect(layout);

        raceSelectButton = new EntityControlUiHelper.CompactButton(
                raceRect.x() + 1,
                raceRect.y() + 1,
                raceRect.width() - 2,
                raceRect.height() - 2,
                getSelectedRaceLabel(),
                button -> openRaceSelection()
        );
        addRenderableWidget(raceSelectButton);

        // The category search state is reset on every rebuild; the rect named for category search
        // holds the mode button instead.
        categorySearchQuery = "";

        // Toggling mode empties the cart because its keys were made from the other mode's level
        // list, then rebuilds the views and widgets so the button label and the lists match the
        // new mode.
        modeButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(categorySearchRect.x(), categorySearchRect.y(), categorySearchRect.width(), categorySearchRect.height(), RecruitmentDestinationScreen.text(fleetDestination ? "fleet_individuals" : formationOrder ? "formations" : "individuals"), b -> {
            if (destinationArmy == null) return;
            cart.clear();
            formationOrder = !formationOrder;
            refreshFromCache();
            rebuildButtons();
        }));
        // Only a non-fleet army destination can switch between individual and formation orders.
        modeButton.active = destinationArmy != null && !fleetDestination;

        unitSearchBox = new EditBox(
                font,
                unitSearchRect.x(),
                unitSearchRect.y(),
                unitSearchRect.width(),
                unitSearchRect.height(),
                Component.translatable("gui.hundred_years_war.recruitment.search")
        );
        unitSearchBox.setMaxLength(64);
        // Restoring the stored query keeps the unit filter across rebuilds; the responder reruns
        // selection so the chosen level falls back to the first match when the search hides it.
        unitSearchBox.setValue(unitSearchQuery);
        unitSearchBox.setResponder(value -> {
            this.unitSearchQuery = value;
            syncSelectionForRace(this.selectedCategoryId, this.selectedEntryKey);
        });
        addRenderableWidget(unitSearchBox);

        int bottomY = layout.top() + WINDOW_HEIGHT - 28;
        int recruitWidth = 40, clearWidth = 40, doneWidth = 40, gap = 4;
        int totalWidth = recruitWidth + clearWidth + doneWidth + gap * 2;
        // Three 40 px buttons with two 4 px gaps span 128 px; the right column is 136 px wide, so
        // the row starts (136 - 128) / 2 = 4 px into it.
        int buttonStartX = layout.rightX() + (layout.rightWidth() - totalWidth) / 2;

        recruitButton = new EntityControlUiHelper.CompactButton(buttonStartX, bottomY, recruitWidth, 18, Component.translatable("gui.hundred_years_war.recruitment.submit"), button -> openConfirmDialog());
        addRenderableWidget(recruitButton);

        clearCartButton = new EntityControlUiHelper.CompactButton(buttonStartX + recruitWidth + gap, bottomY, clearWidth, 18, Component.translatable("gui.hundred_years_war.recruitment.clear_cart"), button -> clearCart());
        addRenderableWidget(clearCartButton);

        doneButton = new EntityControlUiHelper.CompactButton(buttonStartX + recruitWidth + gap + clearWidth + gap, bottomY, doneWidth, 18, CommonComponents.GUI_DONE, button -> onClose());
        addRenderableWidget(doneButton);

        // Accept sits 136 px from the dialog's right edge and cancel 72 px, leaving a 6 px gap
        // between the two 58 px buttons.
        confirmAcceptButton = new EntityControlUiHelper.CompactButton(
                confirmRect.x() + confirmRect.width() - 136,
                confirmRect.y() + confirmRect.height() - 26,
                58,
                18,
                Component.translatable("gui.hundred_years_war.recruitment.confirm_submit"),
                button -> confirmOrder()
        );
        addRenderableWidget(confirmAcceptButton);

        confirmCancelButton = new EntityControlUiHelper.CompactButton(
                confirmRect.x() + confirmRect.width() - 72,
                confirmRect.y() + confirmRect.height() - 26,
                58,
                18,
                CommonComponents.GUI_CANCEL,
                button -> closeModal()
        );
        addRenderableWidget(confirmCancelButton);

        detailCloseButton = new EntityControlUiHelper.CompactButton(
                detailRect.x() + detailRect.width() - 72,
                detailRect.y() + detailRect.height() - 26,
                58,
                18,
                CommonComponents.GUI_DONE,
                button -> closeModal()
        );
        addRenderableWidget(detailCloseButton);

        Rect categoryRect = getCategoryListRect(layout);
        // In the default layout the category rect is 132 px tall, giving a 125 px viewport of 22
        // px rows.
        categoryListWidget = new CategoryListWidget(minecraft, CATEGORY_WIDTH, categoryRect.height() - LIST_VIEW_TOP_INSET - LIST_VIEW_BOTTOM_INSET, categoryRect.y() + LIST_VIEW_TOP_INSET, categoryRect.y() + categoryRect.height() - LIST_VIEW_BOTTOM_INSET, CATEGORY_ROW_HEIGHT);
        categoryListWidget.setLeftPos(categoryRect.x());

        Rect unitRect = getUnitListRect(layout);
        // The unit rect is 170 px tall, so its 163 px viewport shows about five 30 px rows.
        unitListWidget = new UnitListWidget(minecraft, unitRect.width(), unitRect.height() - LIST_VIEW_TOP_INSET - LIST_VIEW_BOTTOM_INSET, unitRect.y() + LIST_VIEW_TOP_INSET, unitRect.y() + unitRect.height() - LIST_VIEW_BOTTOM_INSET, UNIT_ROW_HEIGHT);
        unitListWidget.setLeftPos(unitRect.x());


        // The widgets exist only now, so labels, list contents and enabled states are pushed into
        // them last.
        refreshRaceButtonLabel();
        refreshListWidgets();
        updateButtonStates();
    }

    /**
     * Central place for widget visibility: main-panel widgets hide while a dialog is open, and
     * each dialog's buttons show only with their dialog. Recruit and clear need a non-empty cart;
     * accept also needs canSubmitOrder, which checks recruitability, experience and items for the
     * whole cart.
     */
    private void updateButtonStates() {
        if (modeButton != null) { modeButton.visible = !isActiveModal(); modeButton.active = destinationArmy != null && !fleetDestination && !isActiveModal(); }
        boolean modalActive = isActiveModal();
        if (raceSelectButton != null) { raceSelectButton.visible = !modalActive; raceSelectButton.active = !availableRaceIds.isEmpty(); }
        if (unitSearchBox != null) { unitSearchBox.visible = !modalActive; unitSearchBox.active = !modalActive; }
        if (recruitButton != null) { recruitButton.visible = !modalActive; recruitButton.active = !cart.isEmpty(); }
        if (clearCartButton != null) { clearCartButton.visible = !modalActive; clearCartButton.active = !cart.isEmpty(); }
        if (doneButton != null) { doneButton.visible = !modalActive; doneButton.active = true; }
        if (confirmAcceptButton != null) { confirmAcceptButton.visible = showConfirmDialog; confirmAcceptButton.active = canSubmitOrder() && !cart.isEmpty(); }
        if (confirmCancelButton != null) { confirmCancelButton.visible = showConfirmDialog; confirmCancelButton.active = true; }
        if (detailCloseButton != null) { detailCloseButton.visible = showDetailsDialog; detailCloseButton.active = true; }
    }

    private void refreshRaceButtonLabel() {
        if (raceSelectButton != null) {
            raceSelectButton.setMessage(getSelectedRaceLabel());
        }
    }

    private void refreshFromCache() {
        // The previous race, category and level are captured first because the fields are
        // overwritten below but are still wanted as preferences.
        String previousCategoryId = selectedCategoryId;
        String previousRaceId = selectedRaceId;
        CartKey previousEntry = selectedEntryKey;
        categories.clear();

        List<RecruitmentDataResponsePacket> responses = new ArrayList<>(ClientPacketHandler.getAllRecruitmentData().values());
        // Unknown category ids get Integer.MAX_VALUE and therefore sort after every known
        // category.
        responses.sort(Comparator.comparingInt(response -> getCategorySortIndex(response.getCategoryId())));
        // Any cached response counts as received data, which covers a cache that was already
        // filled before this screen opened.
        if (!responses.isEmpty()) receivedRecruitmentData = true;

        for (RecruitmentDataResponsePacket response : responses) {
            List<UnitGroupView> groups = new ArrayList<>();
            if (response.getUnitTypes() != null) {
                for (RecruitmentConfig.UnitTypeConfig unitType : response.getUnitTypes()) {
                    // Unit types without levels are dropped here, which lets toggleGroup take
                    // getLevels().get(0) without a check.
                    if (unitType.getLevels() == null || unitType.getLevels().isEmpty()) continue;
                    if (formationOrder || destinationArmy != null) {
                        // Deep copy through JSON so the cached config stays untouched
                        RecruitmentConfig.UnitTypeConfig copy = new Gson().fromJson(new Gson().toJson(unitType), RecruitmentConfig.UnitTypeConfig.class);
                        // Formation mode replaces each level with its formation offer and drops
                        // levels that have none.
                        if (formationOrder) copy.setLevels(copy.getLevels().stream().map(RecruitmentConfig::formationOffer).filter(Objects::nonNull).toList());
                        // For army destinations a level needs units whose naval flag equals the
                        // destination's; a fleet also requires exactly one unit with a count range
                        // of 1 to 1. A type whose levels all fail is skipped.
                        if (destinationArmy != null) copy.setLevels(copy.getLevels().stream().filter(level -> level.getUnits() != null && !level.getUnits().isEmpty() && (!fleetDestination || level.getUnits().size() == 1 && level.getUnits().get(0).getCountRange() != null && level.getUnits().get(0).getCountRange().getMin() == 1 && level.getUnits().get(0).getCountRange().getMax() == 1) && level.getUnits().stream().allMatch(unit -> ArmyData.isNavalType(unit.getEntityType()) == fleetDestination)).toList());
                        if (copy.getLevels().isEmpty()) continue;
                        unitType = copy;
                    }
                    String raceId = RecruitmentConfigManager.normalizeRaceId(unitType.getRaceId());
                    groups.add(new UnitGroupView(response.getCategoryId(), raceId, unitType));
                }
            }
            // Categories with no surviving groups are left out, so an empty categories list means
            // nothing is offered in the current mode.
            if (!groups.isEmpty()) {
                categories.add(new CategoryView(response.getCategoryId(), getCategoryTranslationKey(response.getCategoryId()), groups));
            }
        }

        // Pruning runs after the rebuild, so cart keys that no longer resolve, for example after a
        // mode change or a data update, are dropped before any cost is summed.
        pruneCart();
        availableRaceIds.clear();
        availableRaceIds.addAll(buildAvailableRaceIds());
        // Nothing to show: selection and preview are cleared, and the widgets are still refreshed
        // so the lists empty out.
        if (categories.isEmpty()) {
            selectedCategoryId = null;
            selectedRaceId = availableRaceIds.isEmpty() ? null : availableRaceIds.get(0);
            selectedEntryKey = null;
            previewEntity = null;
            previewResourceScroll = 0;
            refreshListWidgets();
            refreshRaceButtonLabel();
            updateButtonStates();
            return;
        }

        // Keeps the previous race if it is still offered, otherwise the first race; the list is
        // non-empty here because every kept category has at least one group.
        selectedRaceId = availableRaceIds.contains(previousRaceId) ? previousRaceId : availableRaceIds.get(0);
        syncSelectionForRace(previousCategoryId, previousEntry);
        refreshPreviewEntity();
        refreshRaceButtonLabel();
        updateButtonStates();
    }

    /**
     * Chooses the category and level for the current race and searches: the preferred category if
     * still visible, else the first visible one; then the preferred level if it is among that
     * category's filtered levels, else the first of them. It resets the preview cost scroll,
     * recreates the preview entity and pushes new rows to the lists.
     */
    private void syncSelectionForRace(@Nullable String preferredCategoryId, @Nullable CartKey preferredEntry) {
        List<CategoryView> visibleCategories = getVisibleCategories();
        if (visibleCategories.isEmpty()) {
            selectedCategoryId = null;
            selectedEntryKey = null;
            previewEntity = null;
            previewResourceScroll = 0;
            refreshListWidgets();
            return;
        }
        selectedCategoryId = visibleCategories.stream().anyMatch(category -> Objects.equals(category.id(), preferredCategoryId)) ? preferredCategoryId : visibleCategories.get(0).id();

        List<RecruitmentEntryView> selectedEntries = getSelectableEntries();
        if (preferredEntry != null && selectedEntries.stream().anyMatch(entry -> entry.key().equals(preferredEntry))) {
            selectedEntryKey = preferredEntry;
        } else if (!selectedEntries.isEmpty()) {
            selectedEntryKey = selectedEntries.get(0).key();
        } else {
            selectedEntryKey = null;
        }

        previewResourceScroll = 0;
        refreshPreviewEntity();
        refreshListWidgets();
    }

    private void pruneCart() {
        // A key survives only if findEntry resolves it in the current categories, whatever the
        // race or search filters.
        cart.entrySet().removeIf(entry -> findEntry(entry.getKey()) == null);
    }

    private List<String> buildAvailableRaceIds() {
        // LinkedHashSet drops duplicate races while keeping first-seen order across categories and
        // groups.
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (CategoryView category : categories) {
            for (UnitGroupView group : category.groups()) {
                ordered.add(HywRaceRegistry.normalizeRaceId(group.raceId()));
            }
        }
        return new ArrayList<>(ordered);
    }

    private void openRaceSelection() {
        // The picker only opens once the data has produced at least one race.
        if (minecraft == null || availableRaceIds.isEmpty()) return;
        minecraft.setScreen(new RecruitmentRaceSelectionScreen(this, availableRaceIds, selectedRaceId));
    }

    /**
     * An increase is refused when one more unit cannot be afforded after what the cart already
     * holds; decreases always apply, and a result of 0 removes the key. Example: quantity 1 with
     * delta -1 gives 0, so the key disappears and recruit and clear turn inactive at the next
     * state update.
     */
    private void adjustQuantity(RecruitmentEntryView entry, int delta) {
        if (delta > 0 && !canIncreaseQuantity(entry)) return;
        CartKey key = entry.key();
        int next = Math.max(0, cart.getOrDefault(key, 0) + delta);
        if (next == 0) cart.remove(key);
        else cart.put(key, next);
    }

    private void clearCart() {
        cart.clear();
        // The confirm dialog's scroll positions are reset too, so a later dialog does not start
        // past its content.
        confirmEntryScroll = 0;
        confirmResourceScroll = 0;
        updateButtonStates();
    }

    private void openConfirmDialog() {
        // An empty cart never opens the dialog; both dialog scroll positions restart at the top.
        if (cart.isEmpty()) return;
        showConfirmDialog = true;
        confirmEntryScroll = 0;
        confirmResourceScroll = 0;
        updateButtonStates();
    }

    private void openDetailsDialog(@Nullable RecruitmentEntryView entry) {
        if (entry == null) return;
        // Selecting the entry first makes the details dialog show this level's preview entity and
        // description.
        selectedEntryKey = entry.key();
        previewResourceScroll = 0;
        refreshPreviewEntity();
        showDetailsDialog = true;
        updateButtonStates();
    }

    private void closeModal() {
        showConfirmDialog = false;
        showDetailsDialog = false;
        updateButtonStates();
    }

    /**
     * Builds one order entry per cart line with a positive quantity and sends them together with
     * the destination army and formation flag. Nothing is sent when no line remains; after
     * sending, the screen closes through onClose.
     */
    private void confirmOrder() {
        List<RecruitmentOrderPacket.RecruitmentEntry> entries = new ArrayList<>();
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            if (entry.getValue() <= 0) continue;
            entries.add(new RecruitmentOrderPacket.RecruitmentEntry(
                    entry.getKey().categoryId(),
                    entry.getKey().unitTypeId(),
                    entry.getKey().level(),
                    entry.getValue()
            ));
        }
        if (entries.isEmpty()) return;
        ClientPacketHandler.sendRecruitmentOrder(entries, destinationArmy, formationOrder, true);
        onClose();
    }

    private void drawRaceSelector(GuiGraphics graphics, Layout layout) {
        Rect raceRect = getRaceSelectorRect(layout);
        EntityControlUiHelper.drawInsetBox(graphics, raceRect.x(), raceRect.y(), raceRect.width(), raceRect.height());
    }

    private void drawCategoryPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, float partialTick) {
        Rect categoryRect = getCategoryListRect(layout);
        EntityControlUiHelper.drawInsetBox(graphics, categoryRect.x(), categoryRect.y(), categoryRect.width(), categoryRect.height());
        List<CategoryView> categoriesForRace = getVisibleCategories();
        if (categoriesForRace.isEmpty()) {
            Component message = !receivedRecruitmentData
                    ? Component.translatable("gui.hundred_years_war.recruitment.loading")
                    : Component.translatable("gui.hundred_years_war.recruitment.no_categories");
            drawCenteredMuted(graphics, message, categoryRect.x(), categoryRect.y(), categoryRect.width(), categoryRect.height());
            return;
        }
        if (categoryListWidget != null) {
            categoryListWidget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawUnitList(GuiGraphics graphics, Layout layout, int mouseX, int mouseY, float partialTick) {
        Rect unitRect = getUnitListRect(layout);
        EntityControlUiHelper.drawInsetBox(graphics, unitRect.x(), unitRect.y(), unitRect.width(), unitRect.height());
        // With no rows, the message depends on whether data has arrived. The fleet-empty text is
        // split to the list width minus 16 and centred line by line: three lines of height h start
        // (170 - 3h) / 2 px below the rect's top.
        if (getUnitRows().isEmpty()) {
            Component message = !receivedRecruitmentData
                    ? Component.translatable("gui.hundred_years_war.recruitment.loading")
                    : Component.translatable(fleetDestination && categories.isEmpty() ? "recruitment.hundred_years_war.fleet_empty" : "gui.hundred_years_war.recruitment.no_units");
            if (fleetDestination && receivedRecruitmentData && categories.isEmpty()) {
                List<FormattedCharSequence> lines = font.split(message, Math.max(1, unitRect.width() - 16));
                int y = unitRect.y() + (unitRect.height() - lines.size() * font.lineHeight) / 2;
                for (FormattedCharSequence line : lines) {
                    graphics.drawString(font, line, unitRect.x() + (unitRect.width() - font.width(line)) / 2, y, 0xFFB8B8B8);
                    y += font.lineHeight;
                }
            } else drawCenteredMuted(graphics, message, unitRect.x(), unitRect.y(), unitRect.width(), unitRect.height());
            return;
        }
        if (unitListWidget != null) {
            unitListWidget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Stacks items downward from previewY = contentY + 6: a 68 px model box at +12, the level name
     * just below it, time and experience bars at +88 and +103, the resource label at +118 and the
     * 54 px cost grid at +124. With no selected level only the placeholder in the model box is
     * drawn.
     */
    private void drawPreviewPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        RecruitmentEntryView selectedEntry = getSelectedEntry();
        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.preview"), layout.rightX(), layout.previewY(), 0xFFF0F0F0, 0.85f);

        Rect modelRect = new Rect(layout.rightX(), layout.previewY() + 12, layout.rightWidth(), 68);
        EntityControlUiHelper.drawInsetBox(graphics, modelRect.x(), modelRect.y(), modelRect.width(), modelRect.height());
        if (selectedEntry == null) {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.recruitment.loading"), modelRect.x(), modelRect.y(), modelRect.width(), modelRect.height());
            return;
        }
        if (previewEntity != null) {
            EntityControlUiHelper.renderEntityPreview(graphics, previewEntity, modelRect.x() + modelRect.width() / 2, modelRect.y() + modelRect.height() - 5, mouseX, mouseY);
        } else {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), modelRect.x(), modelRect.y(), modelRect.width(), modelRect.height());
        }
        EntityControlUiHelper.drawScrollingClippedCenteredString(graphics, font, recruitmentName(selectedEntry.levelConfig()),
                modelRect.x() + modelRect.width() / 2,
                modelRect.y() + modelRect.height() + 1,
                modelRect.width() - 10,
                0xFFF0F0F0,
                0.85f);

        int statsY = layout.previewY() + 88;
        drawStatBar(graphics, layout.rightX(), statsY, layout.rightWidth(), Component.translatable("gui.hundred_years_war.recruitment.single_time"), Component.literal(getDisplayedSingleTimeSeconds(selectedEntry) + "s"));
        // Experience turns red when the player's experience minus everything already in the cart
        // is below one more unit's cost.
        drawStatBar(graphics, layout.rightX(), statsY + 15, layout.rightWidth(), Component.translatable("gui.hundred_years_war.recruitment.single_exp"), Component.literal(Integer.toString(getDisplayedSingleExpCost(selectedEntry))), hasEnoughRemainingExperience(getDisplayedSingleExpCost(selectedEntry)) ? 0xFFF0F0F0 : 0xFFFF7B7B);

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.single_resources"), layout.rightX(), layout.previewY() + 118, 0xFFF0F0F0, 0.85f);
        drawItemCostGrid(graphics, getPreviewResourceRect(layout), getIncrementItemCosts(selectedEntry), previewResourceScroll, Component.translatable("gui.hundred_years_war.recruitment.no_resources"));
    }

    private void drawConfirmDialog(GuiGraphics graphics) {
        Rect dialog = getConfirmDialogRect();
        Rect listRect = getConfirmListRect();
        Rect resourceRect = getConfirmResourceRect();
        List<CartEntryView> cartEntries = getCartEntries();
        List<ItemCostView> totalCosts = getTotalItemCosts();

        EntityControlUiHelper.drawWindowFrame(graphics, dialog.x(), dialog.y(), dialog.width(), dialog.height());
        EntityControlUiHelper.drawTitleBar(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.confirm_title"), dialog.x(), dialog.y(), dialog.width());
        EntityControlUiHelper.drawTexturedPanel(graphics, dialog.x() + 8, dialog.y() + 26, dialog.width() - 16, dialog.height() - 34);

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.cart_contents"), listRect.x() + 4, listRect.y() - 8, 0xFFF0F0F0, 0.85f);
        EntityControlUiHelper.drawInsetBox(graphics, listRect.x(), listRect.y(), listRect.width(), listRect.height());
        if (cartEntries.isEmpty()) {
            drawCenteredMuted(graphics, Component.translatable("message.hundred_years_war.recruitment_order_empty"), listRect.x(), listRect.y(), listRect.width(), listRect.height());
        } else {
            int start = Mth.clamp(confirmEntryScroll, 0, Math.max(0, cartEntries.size() - VISIBLE_CONFIRM_ROWS));
            int end = Math.min(cartEntries.size(), start + VISIBLE_CONFIRM_ROWS);
            int rowY = listRect.y() + 4;
            for (int i = start; i < end; i++) {
                CartEntryView cartEntry = cartEntries.get(i);
                EntityControlUiHelper.drawInsetBox(graphics, listRect.x() + 4, rowY, listRect.width() - 8, 14);
                // The name is resolved to a plain string so the quantity can be appended, e.g. a
                // level named Archer with 3 in the cart reads "Archer x3".
                EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.literal(Component.translatable(cartEntry.entry().levelConfig().getTranslationKey()).getString() + " x" + cartEntry.quantity()), listRect.x() + 8, rowY + 3, listRect.width() - 18, 0xFFF0F0F0, 0.85f);
                rowY += 16;
            }
        }

        drawStatBar(graphics, dialog.x() + 14, dialog.y() + 124, dialog.width() - 28, Component.translatable("gui.hundred_years_war.recruitment.total_time"), Component.literal(formatDuration(getTotalTimeTicks())));
        // Turns red when the player's total experience is below the cart's summed experience cost;
        // creative mode always passes.
        drawStatBar(graphics, dialog.x() + 14, dialog.y() + 140, dialog.width() - 28, Component.translatable("gui.hundred_years_war.recruitment.total_exp"), Component.literal(Integer.toString(getTotalExpCost())), hasEnoughTotalExperience() ? 0xFFF0F0F0 : 0xFFFF7B7B);

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.total_resources"), resourceRect.x() + 4, resourceRect.y() - 8, 0xFFF0F0F0, 0.85f);
        drawItemCostGrid(graphics, resourceRect, totalCosts, confirmResourceScroll, Component.translatable("gui.hundred_years_war.recruitment.no_resources"));
    }

    /**
     * Stats come from the preview entity when there is one: health as current/max with one decimal
     * and the armor value, plus level and kill count for combat entities. Without a combat entity
     * the level falls back to the configured level number and kills show 0; without any entity,
     * health and armor show a dash.
     */
    private void drawDetailsDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect dialog = getDetailDialogRect();
        Rect previewRect = new Rect(dialog.x() + 14, dialog.y() + 30, 96, 82);
        Rect descRect = new Rect(dialog.x() + 14, dialog.y() + 120, dialog.width() - 28, 64);
        RecruitmentEntryView selectedEntry = getSelectedEntry();

        EntityControlUiHelper.drawWindowFrame(graphics, dialog.x(), dialog.y(), dialog.width(), dialog.height());
        EntityControlUiHelper.drawTitleBar(graphics, font, Component.translatable("gui.hundred_years_war.recruitment.detail_title"), dialog.x(), dialog.y(), dialog.width());
        EntityControlUiHelper.drawTexturedPanel(graphics, dialog.x() + 8, dialog.y() + 26, dialog.width() - 16, dialog.height() - 34);
        EntityControlUiHelper.drawInsetBox(graphics, previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());
        if (previewEntity != null) {
            EntityControlUiHelper.renderEntityPreview(graphics, previewEntity, previewRect.x() + previewRect.width() / 2, previewRect.y() + previewRect.height() - 6, mouseX, mouseY);
        } else {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());
        }
        if (selectedEntry != null) {
            EntityControlUiHelper.drawScrollingClippedCenteredString(graphics, font, recruitmentName(selectedEntry.levelConfig()), previewRect.x() + previewRect.width() / 2, previewRect.y() + previewRect.height(), previewRect.width() - 10, 0xFFB8B8B8, 0.75f);
        }

        BaseCombatEntity combatEntity = null;
        String healthText;
        String armorText;
        String levelText;
        String killText;
        LivingEntity detailEntity = previewEntity;
        if (detailEntity instanceof BaseCombatEntity combat) {
            combatEntity = combat;
        }

        healthText = detailEntity != null ? String.format("%.1f/%.1f", detailEntity.getHealth(), detailEntity.getMaxHealth()) : "-";
        armorText = detailEntity != null ? Integer.toString(detailEntity.getArmorValue()) : "-";
        levelText = combatEntity != null ? Integer.toString(combatEntity.getLevel()) : selectedEntry != null ? Integer.toString(selectedEntry.levelConfig().getLevel()) : "-";
        killText = combatEntity != null ? Integer.toString(combatEntity.getKillCount()) : "0";

        int statX = dialog.x() + 122;
        int statWidth = dialog.width() - 136;
        drawStatBar(graphics, statX, dialog.y() + 42, statWidth, Component.translatable("gui.hundred_years_war.entity_control.health"), Component.literal(healthText));
        drawStatBar(graphics, statX, dialog.y() + 58, statWidth, Component.translatable("gui.hundred_years_war.entity_control.armor"), Component.literal(armorText));
        drawStatBar(graphics, statX, dialog.y() + 74, statWidth, Component.translatable("gui.hundred_years_war.entity_control.level"), Component.literal(levelText));
        drawStatBar(graphics, statX, dialog.y() + 90, statWidth, Component.translatable("gui.hundred_years_war.entity_control.kills"), Component.literal(killText));

        drawDescriptionBox(graphics, descRect, getDescriptionLines(selectedEntry));
    }

    private void drawDescriptionBox(GuiGraphics graphics, Rect rect, List<Component> lines) {
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        if (lines.isEmpty()) {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.recruitment.loading"), rect.x(), rect.y(), rect.width(), rect.height());
            return;
        }
        int y = rect.y() + 5;
        int maxLines = Math.min(4, lines.size());
        for (int i = 0; i < maxLines; i++) {
            drawScrollingLabel(graphics, lines.get(i), rect.x() + 4, y, rect.width() - 8, 0xFFF0F0F0);
            y += 12;
        }
    }

    private void drawStatBar(GuiGraphics graphics, int x, int y, int width, Component label, Component value) {
        drawStatBar(graphics, x, y, width, label, value, 0xFFF0F0F0);
    }

    /**
     * The value is right-aligned by its width at 0.85 scale, rounded up; a value 18 px wide
     * unscaled takes ceil(15.3) = 16 px and starts at x + width - 20.
     */
    private void drawStatBar(GuiGraphics graphics, int x, int y, int width, Component label, Component value, int valueColor) {
        EntityControlUiHelper.drawInsetBox(graphics, x, y, width, 12);
        EntityControlUiHelper.drawScaledString(graphics, font, label, x + 4, y + 3, 0xFFB8B8B8, 0.85f);
        int scaledWidth = Mth.ceil(font.width(value) * 0.85f);
        EntityControlUiHelper.drawScaledString(graphics, font, value, x + width - 4 - scaledWidth, y + 3, valueColor, 0.85f);
    }

    /**
     * Lays out up to eight costs, starting at the clamped scroll index, on a 4-column grid with a
     * 24 px pitch; local index 5 lands in column 1, row 1, which is 24 px right of and 24 px below
     * the first slot. A count is drawn red when its cost is marked insufficient.
     */
    private void drawItemCostGrid(GuiGraphics graphics, Rect rect, List<ItemCostView> costs, int scroll, Component emptyMessage) {
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        if (costs.isEmpty()) {
            drawCenteredMuted(graphics, emptyMessage, rect.x(), rect.y(), rect.width(), rect.height());
            return;
        }
        int slotAreaX = rect.x() + 6;
        int slotAreaY = rect.y() + 6;
        int start = Mth.clamp(scroll, 0, Math.max(0, costs.size() - VISIBLE_RESOURCE_SLOTS));
        int end = Math.min(costs.size(), start + VISIBLE_RESOURCE_SLOTS);
        for (int index = start; index < end; index++) {
            ItemCostView cost = costs.get(index);
            int localIndex = index - start;
            int slotX = slotAreaX + (localIndex % RESOURCE_COLUMNS) * 24;
            int slotY = slotAreaY + (localIndex / RESOURCE_COLUMNS) * 24;
            graphics.fill(slotX - 1, slotY - 1, slotX + RESOURCE_SLOT_SIZE + 1, slotY + RESOURCE_SLOT_SIZE + 1, 0xFF8B8B8B);
            graphics.fill(slotX, slotY, slotX + RESOURCE_SLOT_SIZE, slotY + RESOURCE_SLOT_SIZE, 0xFF373737);
            ItemStack displayStack = RecruitmentMaterialHelper.createDisplayStack(cost.itemId());
            graphics.renderItem(displayStack, slotX + 1, slotY + 1);
            String countText = formatItemCount(cost.count());
            graphics.pose().pushPose();
            // Raising z before drawing the count keeps the text in front of the item just rendered
            // in the same slot.
            graphics.pose().translate(0.0, 0.0, 200.0);
            EntityControlUiHelper.drawString(graphics, font, Component.literal(countText), slotX + RESOURCE_SLOT_SIZE - font.width(countText), slotY + 10, cost.sufficient() ? 0xFFFFFF : 0xFFFF7B7B, true);
            graphics.pose().popPose();
        }
    }

    private void drawMiniButton(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        drawMiniButton(graphics, x, y, width, height, label, true, 0xFFF0F0F0);
    }

    private void drawMiniButton(GuiGraphics graphics, int x, int y, int width, int height, String label, boolean active, int textColor) {
        int outerColor = active ? 0xFF404040 : 0xFF242424;
        int innerColor = active ? 0xFF6A6A6A : 0xFF3D3D3D;
        graphics.fill(x, y, x + width, y + height, outerColor);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, innerColor);
        int textY = "...".equals(label) ? y + 3 : y + 4;
        EntityControlUiHelper.drawScaledCenteredString(graphics, font, Component.literal(label), x + width / 2, textY, active ? textColor : 0xFFB8B8B8, 0.85f);
    }

    private void drawScrollingLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        UIStyle.drawScrollingClippedString(graphics, font, text, x, y, maxWidth, color, 1.0f);
    }

    /**
     * Centres the text horizontally and sets it 4 px above the box's vertical middle, so the
     * scaled line sits centred.
     */
    private void drawCenteredMuted(GuiGraphics graphics, Component text, int x, int y, int width, int height) {
        EntityControlUiHelper.drawScaledCenteredString(graphics, font, text, x + width / 2, y + height / 2 - 4, 0xFFB8B8B8, 0.85f);
    }

    /**
     * The cost grid is tested before the cart list; false means the cursor is over neither, though
     * mouseScrolled consumes the event in both cases.
     */
    private boolean scrollConfirmDialog(double mouseX, double mouseY, double delta) {
        Rect listRect = getConfirmListRect();
        Rect resourceRect = getConfirmResourceRect();
        if (resourceRect.contains(mouseX, mouseY)) {
            int maxScroll = Math.max(0, getTotalItemCosts().size() - VISIBLE_RESOURCE_SLOTS);
            confirmResourceScroll = adjustScroll(confirmResourceScroll, delta, maxScroll);
            return true;
        }
        if (listRect.contains(mouseX, mouseY)) {
            int maxScroll = Math.max(0, getCartEntries().size() - VISIBLE_CONFIRM_ROWS);
            confirmEntryScroll = adjustScroll(confirmEntryScroll, delta, maxScroll);
            return true;
        }
        return false;
    }

    /**
     * Moves one step per wheel event whatever the delta's size: a negative delta advances, a
     * positive one goes back, both clamped to 0 to maxScroll. When everything fits (maxScroll 0)
     * the position resets to 0.
     */
    private int adjustScroll(int current, double delta, int maxScroll) {
        if (maxScroll <= 0) return 0;
        if (delta < 0) return Math.min(maxScroll, current + 1);
        if (delta > 0) return Math.max(0, current - 1);
        return current;
    }

    private boolean isActiveModal() {
        return showConfirmDialog || showDetailsDialog;
    }

    private boolean isCloseKeyPressed(int keyCode, int scanCode) {
        // 69 is the GLFW key code for E
        return keyCode == 69 || minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode);
    }

    /**
     * Categories shown for the selected race: at least one group must belong to that race and the
     * translated name must match the category search. Empty when no race is selected.
     */
    private List<CategoryView> getVisibleCategories() {
        if (selectedRaceId == null) return List.of();
        List<CategoryView> filtered = new ArrayList<>();
        for (CategoryView category : categories) {
            boolean hasRaceEntry = false;
            for (UnitGroupView group : category.groups()) {
                if (selectedRaceId.equals(group.raceId())) {
                    hasRaceEntry = true;
                    break;
                }
            }
            if (hasRaceEntry && matchesCategorySearch(category)) filtered.add(category);
        }
        return filtered;
    }

    /**
     * Groups of the selected category that belong to the selected race and pass the unit search;
     * the first category with a matching id is used.
     */
    private List<UnitGroupView> getSelectedGroups() {
        if (selectedCategoryId == null || selectedRaceId == null) return List.of();
        for (CategoryView category : categories) {
            if (!category.id().equals(selectedCategoryId)) continue;
            List<UnitGroupView> filtered = new ArrayList<>();
            for (UnitGroupView group : category.groups()) {
                if (selectedRaceId.equals(group.raceId()) && matchesUnitSearch(group)) {
                    filtered.add(group);
                }
            }
            return filtered;
        }
        return List.of();
    }

    /**
     * One entry per level of each selected group, in config order; used both for the default
     * selection and to resolve selectedEntryKey.
     */
    private List<RecruitmentEntryView> getSelectableEntries() {
        List<RecruitmentEntryView> entries = new ArrayList<>();
        for (UnitGroupView group : getSelectedGroups()) {
            for (RecruitmentConfig.ArmyLevelConfig level : group.unitType().getLevels()) {
                entries.add(new RecruitmentEntryView(group.categoryId(), group.raceId(), group.unitType(), level));
            }
        }
        return entries;
    }

    /**
     * Flattens groups into list rows: each group gives a header row, and an expanded group is
     * followed by one row per level.
     */
    private List<UnitRowView> getUnitRows() {
        List<UnitGroupView> groups = getSelectedGroups();
        if (groups.isEmpty()) return List.of();
        List<UnitRowView> rows = new ArrayList<>();
        for (UnitGroupView group : groups) {
            rows.add(UnitRowView.group(group));
            if (expandedGroupKeys.contains(group.key())) {
                for (RecruitmentConfig.ArmyLevelConfig level : group.unitType().getLevels()) {
                    rows.add(UnitRowView.level(group, new RecruitmentEntryView(group.categoryId(), group.raceId(), group.unitType(), level)));
                }
            }
        }
        return rows;
    }

    private void refreshListWidgets() {
        if (categoryListWidget != null) categoryListWidget.setEntries(getVisibleCategories());
        if (unitListWidget != null) unitListWidget.setEntries(getUnitRows());
    }

    @Nullable
    private RecruitmentEntryView getSelectedEntry() {
        if (selectedEntryKey == null) return null;
        for (RecruitmentEntryView entry : getSelectableEntries()) {
            if (entry.key().equals(selectedEntryKey)) return entry;
        }
        return null;
    }

    /**
     * Compares the translated category name, trimmed and lower-cased, against the query normalized
     * the same way.
     */
    private boolean matchesCategorySearch(CategoryView category) {
        String query = normalizeSearchQuery(categorySearchQuery);
        return query.isEmpty() || normalizeSearchQuery(Component.translatable(category.translationKey()).getString()).contains(query);
    }

    /**
     * A group matches when the query is a substring of its type id, its translated name, any
     * level's translated name or any level unit's entity path; an empty query matches everything.
     */
    private boolean matchesUnitSearch(UnitGroupView group) {
        String query = normalizeSearchQuery(unitSearchQuery);
        if (query.isEmpty()) return true;
        if (normalizeSearchQuery(group.unitType().getId()).contains(query)) return true;
        if (normalizeSearchQuery(Component.translatable(group.unitType().getTranslationKey()).getString()).contains(query)) return true;
        for (RecruitmentConfig.ArmyLevelConfig level : group.unitType().getLevels()) {
            if (normalizeSearchQuery(Component.translatable(level.getTranslationKey()).getString()).contains(query)) return true;
            if (matchesUnitEntitySearch(level, query)) return true;
        }
        return false;
    }

    private String normalizeSearchQuery(String text) {
        // Locale.ROOT lower-casing keeps matching independent of the client's default locale; null
        // becomes the empty string.
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Position of the id in the config manager's category list, used as the sort key for cached
     * responses.
     */
    private int getCategorySortIndex(String categoryId) {
        for (int i = 0; i < RecruitmentConfigManager.getAllCategories().size(); i++) {
            if (RecruitmentConfigManager.getAllCategories().get(i).getId().equals(categoryId)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private void selectCategory(CategoryView category) {
        selectedCategoryId = category.id();
        // A null preferred level makes the new category start on its first level.
        syncSelectionForRace(selectedCategoryId, null);
        refreshPreviewEntity();
        updateButtonStates();
    }

    /**
     * Selecting a level also expands its group; the preview is rebuilt only when the key actually
     * changes, so clicking the same row again keeps the entity and the cost scroll.
     */
    private void selectEntry(RecruitmentEntryView entry) {
        boolean changedSelection = selectedEntryKey == null || !selectedEntryKey.equals(entry.key());
        selectedEntryKey = entry.key();
        expandedGroupKeys.add(getGroupKey(entry));
        if (changedSelection) {
            previewResourceScroll = 0;
            refreshPreviewEntity();
        }
        updateButtonStates();
    }

    private void toggleGroup(UnitGroupView group) {
        // Set.add returns false when the key was already there, which makes this a toggle: added
        // means expanded, otherwise it is removed to collapse.
        boolean expanded = expandedGroupKeys.add(group.key());
        if (!expanded) {
            expandedGroupKeys.remove(group.key());
        }
        // Expanding a group that does not hold the current selection selects its first level.
        if (expanded && (selectedEntryKey == null || !group.key().equals(getGroupKey(selectedEntryKey)))) {
            selectEntry(new RecruitmentEntryView(group.categoryId(), group.raceId(), group.unitType(), group.unitType().getLevels().get(0)));
        }
        refreshListWidgets();
    }

    /**
     * Same format as UnitGroupView.key(), so a level's group key can be compared directly with a
     * header's key.
     */
    private String getGroupKey(RecruitmentEntryView entry) {
        return entry.categoryId() + "|" + entry.raceId() + "|" + entry.unitType().getId();
    }

    /**
     * CartKey has no race, so the race is recovered through findEntry; a null or unresolvable key
     * gives an empty string that matches no group.
     */
    private String getGroupKey(@Nullable CartKey key) {
        if (key == null) return "";
        RecruitmentEntryView entry = findEntry(key);
        return entry == null ? "" : getGroupKey(entry);
    }

    private boolean matchesUnitEntitySearch(RecruitmentConfig.ArmyLevelConfig level, String query) {
        if (level.getUnits() == null) return false;
        for (RecruitmentConfig.UnitEntry unit : level.getUnits()) {
            if (normalizeSearchQuery(getEntityPath(unit.getEntityType())).contains(query)) return true;
        }
        return false;
    }

    private Component recruitmentName(RecruitmentConfig.ArmyLevelConfig level) {
        Component name = Component.translatable(level.getTranslationKey());
        // In formation mode the formation size is appended, e.g. " * 12" for a size of 12.
        return formationOrder && level.getFormation() != null ? name.copy().append(" * " + level.getFormation().size) : name;
    }

    /**
     * Starts with the locked or unlocked status and appends one "name: value" pair per
     * requirement. "reputation" gets its own label, "tag:x" the tag.x translation, "relation:x"
     * relation.npc.x, any other key is shown as is. Primitive values print as text, other JSON as
     * its JSON string and a null value as "?".
     */
    private Component requirementsLabel(RecruitmentConfig.ArmyLevelConfig level) {
        Component label = Component.translatable("recruitment.hundred_years_war." + (level.isRecruitable() ? "unlocked" : "locked"));
        if (level.getRequirements() == null) return label;
        for (Map.Entry<String, JsonElement> requirement : level.getRequirements().entrySet()) {
            String key = requirement.getKey();
            Component name = "reputation".equals(key) ? Component.translatable("recruitment.hundred_years_war.required_reputation") : key.startsWith("tag:") ? Component.translatable("recruitment.hundred_years_war.tag." + key.substring(4)) : key.startsWith("relation:") ? Component.translatable("relation.npc." + key.substring(9)) : Component.literal(key);
            label = label.copy().append(" · ").append(name).append(": " + (requirement.getValue() == null ? "?" : requirement.getValue().isJsonPrimitive() ? requirement.getValue().getAsString() : requirement.getValue().toString()));
        }
        return label;
    }

    private String getEntryEntityId(@Nullable RecruitmentEntryView entry) {
        if (entry == null || entry.levelConfig().getUnits() == null || entry.levelConfig().getUnits().isEmpty()) return "";
        return getEntityPath(entry.levelConfig().getUnits().get(0).getEntityType());
    }

    /**
     * Returns the path of a namespaced id, so "mod:knight" gives "knight"; if parsing throws, it
     * takes the text after the first colon, or the whole string when there is no colon or nothing
     * follows it.
     */
    private String getEntityPath(@Nullable String entityType) {
        if (entityType == null || entityType.isBlank()) return "";
        try {
            return ResourceLocation.parse(entityType).getPath();
        } catch (IllegalArgumentException exception) {
            int separator = entityType.indexOf(':');
            return separator >= 0 && separator + 1 < entityType.length() ? entityType.substring(separator + 1) : entityType;
        }
    }

    /**
     * Clears the preview first so any early return leaves no old entity. The entity is created in
     * the client world from the first unit's registered type; combat entities receive the unit's
     * equipment level, and a living entity is set to full health and given the recruitment preview
     * mount before it is kept.
     */
    private void refreshPreviewEntity() {
        previewEntity = null;
        RecruitmentEntryView selectedEntry = getSelectedEntry();
        Minecraft minecraft = Minecraft.getInstance();
        if (selectedEntry == null || minecraft.level == null) return;
        ResourceLocation entityId = selectedEntry.previewEntityId();
        if (entityId == null) return;
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(entityId).create(minecraft.level);
        if (entity instanceof BaseCombatSupport support) {
            support.setEquipment(selectedEntry.previewEquipmentLevel());
        }
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.setHealth(livingEntity.getMaxHealth());
            EntityControlUiHelper.attachRecruitmentPreviewMount(livingEntity, selectedEntry.previewEquipmentLevel());
            previewEntity = livingEntity;
        }
    }

    /**
     * Costs of one more unit of this level, skipping unsupported materials. Each is sufficient in
     * creative mode or when the held count minus what the cart already reserves covers it: 10 iron
     * held, 8 reserved and a cost of 3 leave 2, so it is insufficient.
     */
    private List<ItemCostView> getIncrementItemCosts(@Nullable RecruitmentEntryView entry) {
        if (entry == null || entry.levelConfig().getItemCosts() == null) return List.of();
        List<ItemCostView> costs = new ArrayList<>();
        for (RecruitmentConfig.ItemCost itemCost : entry.levelConfig().getItemCosts()) {
            String itemId = RecruitmentMaterialHelper.normalizeCostId(itemCost.getItemId());
            if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(itemId)) continue;
            int required = itemCost.getCount();
            costs.add(new ItemCostView(itemId, required, isCreativeRecruitmentMode() || getRemainingItemCount(itemId) >= required));
        }
        return costs;
    }

    /**
     * Sums costs across the cart by normalized item id in first-seen order; two of a level costing
     * 3 iron plus one costing 4 iron need 10 iron. Sufficiency compares against the full inventory
     * because the totals already include every cart line.
     */
    private List<ItemCostView> getTotalItemCosts() {
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (Map.Entry<CartKey, Integer> cartEntry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(cartEntry.getKey());
            if (view == null || view.levelConfig().getItemCosts() == null) continue;
            for (RecruitmentConfig.ItemCost itemCost : view.levelConfig().getItemCosts()) {
                String itemId = RecruitmentMaterialHelper.normalizeCostId(itemCost.getItemId());
                if (!RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(itemId)) continue;
                // Per-unit count times quantity; merge adds it to any earlier line that needs the
                // same item.
                int totalCount = itemCost.getCount() * cartEntry.getValue();
                costs.merge(itemId, totalCount, Integer::sum);
            }
        }
        List<ItemCostView> views = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : costs.entrySet()) {
            views.add(new ItemCostView(entry.getKey(), entry.getValue(), hasEnoughItem(entry.getKey(), entry.getValue())));
        }
        return views;
    }

    /**
     * Cart lines whose keys still resolve, sorted by level translation key rather than by the
     * displayed text.
     */
    private List<CartEntryView> getCartEntries() {
        List<CartEntryView> entries = new ArrayList<>();
        for (Map.Entry<CartKey, Integer> cartEntry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(cartEntry.getKey());
            if (view == null || cartEntry.getValue() <= 0) continue;
            entries.add(new CartEntryView(view, cartEntry.getValue()));
        }
        entries.sort(Comparator.comparing(entry -> entry.entry().levelConfig().getTranslationKey()));
        return entries;
    }

    private int getTotalExpCost() {
        int total = 0;
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(entry.getKey());
            if (view != null) total += view.levelConfig().getExpCost() * entry.getValue();
        }
        return total;
    }

    /**
     * Creative mode shows a flat 100 ticks. Otherwise the total is a base of 6000 ticks plus
     * seconds × 20 × quantity per line: three units of a 30 s level give 6000 + 1800 = 7800 ticks.
     */
    private long getTotalTimeTicks() {
        if (isCreativeRecruitmentMode()) return 100L;
        long total = 6000L;
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(entry.getKey());
            if (view != null) total += view.levelConfig().getTimeCostSeconds() * 20L * entry.getValue();
        }
        return total;
    }

    /**
     * Every cart key must resolve to a recruitable level before anything else is checked; creative
     * mode then skips experience and items, otherwise the total experience and each summed item
     * cost must be covered.
     */
    private boolean canSubmitOrder() {
        for (CartKey key : cart.keySet()) {
            RecruitmentEntryView entry = findEntry(key);
            if (entry == null || !entry.levelConfig().isRecruitable()) return false;
        }
        // No player or an empty cart blocks submission even when every line was valid.
        if (Minecraft.getInstance().player == null || cart.isEmpty()) return false;
        if (isCreativeRecruitmentMode()) return true;
        if (!hasEnoughTotalExperience()) return false;
        for (ItemCostView cost : getTotalItemCosts()) {
            if (!cost.sufficient()) return false;
        }
        return true;
    }

    /**
     * Checks one more unit against what remains after the cart: leftover experience against this
     * level's cost, and remaining item counts against each cost.
     */
    private boolean canIncreaseQuantity(@Nullable RecruitmentEntryView entry) {
        if (entry == null || !entry.levelConfig().isRecruitable()) return false;
        if (Minecraft.getInstance().player == null) return false;
        if (isCreativeRecruitmentMode()) return true;
        if (!hasEnoughRemainingExperience(entry.levelConfig().getExpCost())) return false;
        for (ItemCostView cost : getIncrementItemCosts(entry)) {
            if (!cost.sufficient()) return false;
        }
        return true;
    }

    private boolean hasEnoughItem(String itemId, int required) {
        Player player = Minecraft.getInstance().player;
        // Creative players always have enough; with no player the answer is never enough.
        return player != null && (player.isCreative() || countItem(player.getInventory(), itemId) >= required);
    }

    private boolean hasEnoughRemainingExperience(int required) {
        if (isCreativeRecruitmentMode()) return true;
        return getRemainingExperience() >= required;
    }

    private boolean hasEnoughTotalExperience() {
        if (isCreativeRecruitmentMode()) return true;
        return getCurrentPlayerExperience() >= getTotalExpCost();
    }

    private int getCurrentPlayerExperience() {
        Player player = Minecraft.getInstance().player;
        return player == null ? 0 : getPlayerExperience(player);
    }

    private int getRemainingExperience() {
        // Can be negative when the cart costs more experience than the player has.
        return getCurrentPlayerExperience() - getTotalExpCost();
    }

    private int getRemainingItemCount(String itemId) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return 0;
        // Creative counts as unlimited so every per-unit item check passes.
        if (player.isCreative()) return Integer.MAX_VALUE;
        return countItem(player.getInventory(), itemId) - getReservedItemCount(itemId);
    }

    private boolean isCreativeRecruitmentMode() {
        Player player = Minecraft.getInstance().player;
        return player != null && player.isCreative();
    }

    private int getDisplayedSingleExpCost(RecruitmentEntryView entry) {
        return entry.levelConfig().getExpCost();
    }

    private int getDisplayedSingleTimeSeconds(RecruitmentEntryView entry) {
        // Creative shows 5 s, consistent with the 100-tick total in getTotalTimeTicks.
        return isCreativeRecruitmentMode() ? 5 : entry.levelConfig().getTimeCostSeconds();
    }

    /**
     * Amount of this item the current cart already needs: per-unit count × quantity, summed over
     * lines whose normalized cost id equals itemId.
     */
    private int getReservedItemCount(String itemId) {
        int reserved = 0;
        for (Map.Entry<CartKey, Integer> cartEntry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(cartEntry.getKey());
            if (view == null || view.levelConfig().getItemCosts() == null) continue;
            for (RecruitmentConfig.ItemCost itemCost : view.levelConfig().getItemCosts()) {
                String normalizedItemId = RecruitmentMaterialHelper.normalizeCostId(itemCost.getItemId());
                if (normalizedItemId.equals(itemId)) reserved += itemCost.getCount() * cartEntry.getValue();
            }
        }
        return reserved;
    }

    /**
     * Turns level and progress into a total experience count using three quadratic bands: level 10
     * gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550 and level 35 gives 5512.5 -
     * 5687.5 + 2220 = 2045. The progress fraction of the next level's requirement is then added,
     * truncated to an int.
     */
    private int getPlayerExperience(Player player) {
        int level = player.experienceLevel;
        int base;
        if (level <= 16) base = level * level + 6 * level;
        else if (level <= 31) base = (int) (2.5D * level * level - 40.5D * level + 360D);
        else base = (int) (4.5D * level * level - 162.5D * level + 2220D);
        return (int) (player.experienceProgress * player.getXpNeededForNextLevel()) + base;
    }

    /**
     * Counts the main inventory, offhand and armor slots together.
     */
    private int countItem(Inventory inventory, String itemId) {
        int total = 0;
        total += RecruitmentMaterialHelper.countMatching(inventory.items, itemId);
        total += RecruitmentMaterialHelper.countMatching(inventory.offhand, itemId);
        total += RecruitmentMaterialHelper.countMatching(inventory.armor, itemId);
        return total;
    }

    @Nullable
    private RecruitmentEntryView findEntry(CartKey key) {
        for (CategoryView category : categories) {
            for (UnitGroupView group : category.groups()) {
                for (RecruitmentConfig.ArmyLevelConfig level : group.unitType().getLevels()) {
                    RecruitmentEntryView entry = new RecruitmentEntryView(group.categoryId(), group.raceId(), group.unitType(), level);
                    if (entry.key().equals(key)) return entry;
                }
            }
        }
        return null;
    }

    /**
     * The requirement line comes first, then the formation size in formation mode, then the unit
     * description; only the first four lines reach the dialog.
     */
    private List<Component> getDescriptionLines(@Nullable RecruitmentEntryView selectedEntry) {
        List<Component> lines = new ArrayList<>();
        if (selectedEntry != null) {
            lines.add(requirementsLabel(selectedEntry.levelConfig()));
            if (formationOrder && selectedEntry.levelConfig().getFormation() != null) {
                lines.add(Component.translatable("recruitment.hundred_years_war.formation_info", selectedEntry.levelConfig().getFormation().size));
            }
        }
        lines.addAll(getUnitDescriptionLines(selectedEntry));
        return lines;
    }

    /**
     * Prefers the live preview entity; without one, it builds lines from the entity type in the
     * current world, and returns nothing when there is no selection or no world.
     */
    private List<Component> getUnitDescriptionLines(@Nullable RecruitmentEntryView selectedEntry) {
        if (previewEntity != null) {
            return UnitDescriptionHelper.buildDescriptionLines(previewEntity);
        }
        if (selectedEntry == null) return List.of();
        ResourceLocation entityId = selectedEntry.previewEntityId();
        Minecraft minecraft = Minecraft.getInstance();
        if (entityId == null || minecraft.level == null) return List.of();
        return UnitDescriptionHelper.buildDescriptionLines(BuiltInRegistries.ENTITY_TYPE.get(entityId), minecraft.level);
    }

    /**
     * Rounds ticks up to whole seconds before splitting into minutes and seconds: 6001 ticks
     * become 301 s, shown as "05:01".
     */
    private String formatDuration(long ticks) {
        long totalSeconds = (ticks + 19L) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Counts above 999 are shown in whole thousands, truncated, so 1500 prints as "1k".
     */
    private String formatItemCount(int count) {
        if (count > 999) return count / 1000 + "k";
        return Integer.toString(count);
    }

    private String getCategoryTranslationKey(String categoryId) {
        return "recruitment.hundred_years_war.category." + categoryId;
    }

    /**
     * Shows the loading text until at least one race is available.
     */
    private Component getSelectedRaceLabel() {
        if (availableRaceIds.isEmpty()) {
            return Component.translatable("gui.hundred_years_war.recruitment.loading");
        }
        return Component.translatable(HywRaceRegistry.getTranslationKey(selectedRaceId));
    }

    /**
     * Positions everything relative to the centred window. Content starts 8 px in and 26 px down;
     * the left column is at left + 16, the 132 px middle column at left + 110 and the 136 px right
     * column at left + 252. The race selector is at top + 44, category search at top + 82 and the
     * 132 px category list at top + 102; the unit search is at top + 44 and the 170 px unit list
     * at top + 64.
     */
    private Layout layout() {
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int contentHeight = WINDOW_HEIGHT - 34;

        int categoryX = contentX + 8;
        int raceSelectorY = contentY + 18;
        int categorySearchY = raceSelectorY + RACE_SELECTOR_HEIGHT + 16;
        int categoryListY = categorySearchY + SEARCH_BOX_HEIGHT + 4;
        int categoryHeight = contentHeight - (categoryListY - contentY) - 10;

        int middleX = categoryX + CATEGORY_WIDTH + 10;
        int middleWidth = 132;
        int unitSearchY = contentY + 18;
        int unitListY = unitSearchY + SEARCH_BOX_HEIGHT + 4;
        int unitListHeight = contentHeight - (unitListY - contentY) - 10;

        int rightX = middleX + middleWidth + 10;
        int rightWidth = contentX + contentWidth - 8 - rightX;
        return new Layout(left, top, contentX, contentY, contentWidth, contentHeight, categoryX, raceSelectorY, categorySearchY, categoryListY, categoryHeight, middleX, middleWidth, unitSearchY, unitListY, unitListHeight, rightX, rightWidth);
    }

    private Rect getRaceSelectorRect(Layout layout) {
        return new Rect(layout.categoryX(), layout.raceSelectorY(), CATEGORY_WIDTH, RACE_SELECTOR_HEIGHT);
    }

    private Rect getCategorySearchRect(Layout layout) {
        return new Rect(layout.categoryX(), layout.categorySearchY(), CATEGORY_WIDTH, SEARCH_BOX_HEIGHT);
    }

    private Rect getCategoryListRect(Layout layout) {
        return new Rect(layout.categoryX(), layout.categoryListY(), CATEGORY_WIDTH, layout.categoryHeight());
    }

    private Rect getUnitSearchRect(Layout layout) {
        return new Rect(layout.middleX(), layout.unitSearchY(), layout.middleWidth(), SEARCH_BOX_HEIGHT);
    }

    private Rect getUnitListRect(Layout layout) {
        return new Rect(layout.middleX(), layout.unitListY(), layout.middleWidth(), layout.unitListHeight());
    }

    private Rect getPreviewResourceRect(Layout layout) {
        return new Rect(layout.rightX(), layout.previewY() + 124, layout.rightWidth(), 54);
    }

    /**
     * The confirm dialog is 330 px wide and as tall as the main window, centred on screen.
     */
    private Rect getConfirmDialogRect() {
        return new Rect((width - 330) / 2, (height - WINDOW_HEIGHT) / 2, 330, WINDOW_HEIGHT);
    }

    private Rect getConfirmListRect() {
        Rect dialog = getConfirmDialogRect();
        return new Rect(dialog.x() + 14, dialog.y() + 36, dialog.width() - 28, 82);
    }

    private Rect getConfirmResourceRect() {
        Rect dialog = getConfirmDialogRect();
        return new Rect(dialog.x() + 14, dialog.y() + 166, dialog.width() - 28, 54);
    }

    /**
     * The details dialog is a centred 258 × 222 box.
     */
    private Rect getDetailDialogRect() {
        return new Rect((width - 258) / 2, (height - 222) / 2, 258, 222);
    }

    private record Layout(int left, int top, int contentX, int contentY, int contentWidth, int contentHeight, int categoryX, int raceSelectorY, int categorySearchY, int categoryListY, int categoryHeight, int middleX, int middleWidth, int unitSearchY, int unitListY, int unitListHeight, int rightX, int rightWidth) {
        /**
         * Top of the right column's preview stack, shared by drawing and by the cost grid's scroll
         * hit test.
         */
        private int previewY() {
            return contentY + 6;
        }
    }

    private record Rect(int x, int y, int width, int height) {
        /**
         * Half-open bounds: the right and bottom edges count as outside.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    private record CategoryView(String id, String translationKey, List<UnitGroupView> groups) {
    }

    /**
     * Identifies a cart line by category, unit type id and level number; race is not part of it.
     */
    private record CartKey(String categoryId, String unitTypeId, int level) {
    }

    private record UnitGroupView(String categoryId, String raceId, RecruitmentConfig.UnitTypeConfig unitType) {
        private String key() {
            return categoryId + "|" + raceId + "|" + unitType.getId();
        }
    }

    /**
     * A row with no entry is a group header; a level row carries both its group and its entry.
     */
    private record UnitRowView(@Nullable UnitGroupView group, @Nullable RecruitmentEntryView entry) {
        private static UnitRowView group(UnitGroupView group) {
            return new UnitRowView(group, null);
        }

        private static UnitRowView level(UnitGroupView group, RecruitmentEntryView entry) {
            return new UnitRowView(group, entry);
        }

        private boolean isGroup() {
            return entry == null;
        }
    }

    private record RecruitmentEntryView(String categoryId, String raceId, RecruitmentConfig.UnitTypeConfig unitType, RecruitmentConfig.ArmyLevelConfig levelConfig) {
        private CartKey key() {
            return new CartKey(categoryId, unitType.getId(), levelConfig.getLevel());
        }

        @Nullable
        private ResourceLocation previewEntityId() {
            if (levelConfig.getUnits() == null || levelConfig.getUnits().isEmpty()) return null;
            return ResourceLocation.parse(levelConfig.getUnits().get(0).getEntityType());
        }

        private int previewEquipmentLevel() {
            if (levelConfig.getUnits() == null || levelConfig.getUnits().isEmpty()) return 0;
            return levelConfig.getUnits().get(0).getEquipmentLevel();
        }
    }

    private record ItemCostView(String itemId, int count, boolean sufficient) {
    }

    private record CartEntryView(RecruitmentEntryView entry, int quantity) {
    }

    private abstract class RecruitmentListWidget<E extends ContainerObjectSelectionList.Entry<E>> extends ContainerObjectSelectionList<E> {
        /**
         * The viewport height is derived from bottom minus top, which equals the height value the
         * screen computes for these lists.
         */
        private RecruitmentListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        protected void setLeftPos(int leftPos) {
            this.setX(leftPos);
        }

        /**
         * Rows are 12 px narrower than the list, e.g. 120 px in the 132 px unit list, leaving room
         * for the scrollbar 6 px from the right edge.
         */
        public int getRowWidth() {
            return this.width - LIST_ROW_WIDTH_REDUCTION;
        }

        protected int getScrollbarPosition() {
            return this.getX() + this.width - 6;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // Inclusive on all four edges, unlike Rect.contains.
            return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
        }
    }

    private class CategoryListWidget extends RecruitmentListWidget<CategoryListEntry> {
        private CategoryListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        /**
         * Replaces all rows, then applies the current scroll amount again so it is clamped to the
         * new content size.
         */
        private void setEntries(List<CategoryView> categories) {
            List<CategoryListEntry> entries = new ArrayList<>();
            for (CategoryView category : categories) {
                entries.add(new CategoryListEntry(category));
            }
            this.replaceEntries(entries);
            this.setScrollAmount(this.getScrollAmount());
        }
    }

    private class CategoryListEntry extends ContainerObjectSelectionList.Entry<CategoryListEntry> {
        private final CategoryView category;

        private CategoryListEntry(CategoryView category) {
            this.category = category;
        }

        @NotNull
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @NotNull
        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The row background runs from 4 px left of the supplied left edge to 8 px before its
            // right edge; text starts 6 px inside it.
            int rowLeft = left - LIST_ROW_LEFT_SHIFT;
            int rowRight = left + width - LIST_ROW_RIGHT_INSET;
            boolean selected = category.id().equals(selectedCategoryId);
            int fillColor = selected ? 0xAA5A5A5A : hovered ? 0x80404040 : 0x66303030;
            graphics.fill(rowLeft + 1, top, rowRight, top + height - 1, fillColor);
            int textX = rowLeft + 6;
            int textWidth = rowRight - textX - 6;
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.translatable(category.translationKey()), textX, top + 6, textWidth, selected ? 0xFFF0F0F0 : 0xFFB8B8B8, 0.85f);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button selects a category; other buttons stay unhandled so the list
            // can use them.
            if (button != 0) return false;
            selectCategory(category);
            return true;
        }
    }

    private class UnitListWidget extends RecruitmentListWidget<UnitListEntry> {
        private UnitListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        private void setEntries(List<UnitRowView> rows) {
            List<UnitListEntry> entries = new ArrayList<>();
            for (UnitRowView row : rows) {
                if (row.isGroup()) entries.add(new UnitGroupEntry(row.group()));
                else entries.add(new UnitLevelEntry(row.entry()));
            }
            this.replaceEntries(entries);
            this.setScrollAmount(this.getScrollAmount());
        }
    }

    private abstract class UnitListEntry extends ContainerObjectSelectionList.Entry<UnitListEntry> {
    }

    private class UnitGroupEntry extends UnitListEntry {
        private final UnitGroupView group;

        private UnitGroupEntry(UnitGroupView group) {
            this.group = group;
        }

        @NotNull
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @NotNull
        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int rowLeft = left - LIST_ROW_LEFT_SHIFT;
            int rowRight = left + width - LIST_ROW_RIGHT_INSET;
            // A header is highlighted when the selected level belongs to its group.
            boolean selected = selectedEntryKey != null && group.key().equals(getGroupKey(selectedEntryKey));
            int fillColor = selected ? 0xAA4F4F4F : hovered ? 0x80404040 : 0x66303030;
            graphics.fill(rowLeft + 1, top, rowRight, top + height - 1, fillColor);
            Component arrow = Component.literal(expandedGroupKeys.contains(group.key()) ? "v" : ">");
            EntityControlUiHelper.drawScaledString(graphics, font, arrow, rowLeft + 5, top + 7, 0xFFB8B8B8, 0.85f);
            int textX = rowLeft + 15;
            int textWidth = rowRight - textX - 6;
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.translatable(group.unitType().getTranslationKey()), textX, top + 6, textWidth, 0xFFF0F0F0, 0.85f);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // A left click expands or collapses the group and may move the selection into it.
            if (button != 0) return false;
            toggleGroup(group);
            return true;
        }
    }

    private class UnitLevelEntry extends UnitListEntry {
        private final RecruitmentEntryView entry;
        private final List<EntityControlUiHelper.CompactButton> buttons = new ArrayList<>();
        private final EntityControlUiHelper.CompactButton detailButton;
        private final EntityControlUiHelper.CompactButton minusButton;
        private final EntityControlUiHelper.CompactButton plusButton;

        /**
         * Each button selects this row's level before acting, so the preview and the details
         * follow the row the player used.
         */
        private UnitLevelEntry(RecruitmentEntryView entry) {
            this.entry = entry;
            this.detailButton = new EntityControlUiHelper.CompactButton(0, 0, 14, 10, Component.literal("..."), button -> {
                selectEntry(entry);
                openDetailsDialog(entry);
            });
            this.minusButton = new EntityControlUiHelper.CompactButton(0, 0, 14, 14, Component.literal("-"), button -> {
                selectEntry(entry);
                adjustQuantity(entry, -1);
            });
            this.plusButton = new EntityControlUiHelper.CompactButton(0, 0, 14, 14, Component.literal("+"), button -> {
                selectEntry(entry);
                adjustQuantity(entry, 1);
            });
            this.buttons.add(detailButton);
            this.buttons.add(minusButton);
            this.buttons.add(plusButton);
        }

        @NotNull
        @Override
        public List<? extends GuiEventListener> children() {
            return buttons;
        }

        @NotNull
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<? extends NarratableEntry> narratables() {
            return (List<? extends NarratableEntry>) (List) buttons;
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int rowLeft = left - LIST_ROW_LEFT_SHIFT;
            int rowRight = left + width - LIST_ROW_RIGHT_INSET;
            boolean selected = entry.key().equals(selectedEntryKey);
            int fillColor = selected ? 0xAA595959 : hovered ? 0x80404040 : 0x66303030;
            graphics.fill(rowLeft + 1, top, rowRight, top + height - 1, fillColor);

            boolean canIncrease = canIncreaseQuantity(entry);
            int quantity = cart.getOrDefault(entry.key(), 0);
            int quantityColor = canIncrease ? 0xFFF0F0F0 : 0xFFFF7B7B;
            int plusX = rowRight - 16;
            int quantityBoxX = plusX - 16;
            int minusX = quantityBoxX - 16;

            int textX = rowLeft + 20;
            int textWidth = minusX - textX - 4;
            detailButton.setX(rowLeft + 4);
            detailButton.setY(top + 3);
            detailButton.render(graphics, mouseX, mouseY, partialTick);
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.translatable(entry.levelConfig().getTranslationKey()), textX, top + 4, textWidth, 0xFFF0F0F0, 0.85f);
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.translatable("recruitment.hundred_years_war." + (entry.levelConfig().isRecruitable() ? "unlocked" : "locked")), textX, top + 14, textWidth, entry.levelConfig().isRecruitable() ? 0xFF83CD8B : 0xFFEA8178, 0.85f);

            // Minus is enabled only while this level is in the cart; plus and the quantity colour
            // follow canIncreaseQuantity.
            minusButton.active = quantity > 0;
            minusButton.setX(minusX);
            minusButton.setY(top + 6);
            minusButton.render(graphics, mouseX, mouseY, partialTick);
            graphics.fill(quantityBoxX, top + 6, quantityBoxX + 14, top + 20, 0x99202020);
            EntityControlUiHelper.drawScaledCenteredString(graphics, font, Component.literal(Integer.toString(quantity)), quantityBoxX + 7, top + 10, quantityColor, 0.85f);

            plusButton.active = canIncrease;
            plusButton.setX(plusX);
            plusButton.setY(top + 6);
            plusButton.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            for (EntityControlUiHelper.CompactButton widget : buttons) {
                if (widget.mouseClicked(mouseX, mouseY, button)) return true;
            }
            if (button != 0) return false;
            selectEntry(entry);
            return true;
        }
    }
}
