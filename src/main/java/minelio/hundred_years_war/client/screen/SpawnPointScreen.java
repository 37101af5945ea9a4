/*
 * Shows and edits a spawn point block entity's settings. A fixed header sits above a vertically
 * scrolling panel of checkboxes, numeric edit boxes, read-only status labels and one row per spawn
 * entry. setupElements rebuilds every widget from the block entity, and containerTick calls it
 * again whenever a watched block-entity value changes; boxes typed in keep their text and the
 * focused box its cursor. Content widgets live in scrollableWidgets instead of being registered
 * with the screen, so this class positions, clips, draws and routes clicks to them itself, placing
 * each at its content y minus scrollOffset. Checkbox callbacks and entry edits send a full config
 * built from block-entity values, while sendAllConfigUpdates reads every edit box and runs on save
 * and when the screen is removed.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.freecam.ui.EditorUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.network.packets.SpawnPointConfigPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;

/**
 * 刷兵点配置屏幕（带滚动面板）
 */
public class SpawnPointScreen extends AbstractContainerScreen<SpawnPointScreenHandler> {

    /**
     * Height in pixels of the fixed header. Every content widget's screen y is topPos + 40 + its
     * content y - scrollOffset.
     */
    private static final int SCROLLABLE_AREA_Y = 40;  // 可滚动区域起始Y
    /**
     * Upper bound on the panel height; init shrinks it to fit short windows.
     */
    private static final int DEFAULT_IMAGE_HEIGHT = 240;
    /**
     * Panel width, also used to place the done button and to size the save/load row.
     */
    private static final int CONTENT_WIDTH = 256;

    // 滚动相关
    private int scrollOffset = 0;
    /**
     * Content-relative y just past the last row, set at the end of buildScrollableContent. With
     * zero spawn entries it comes to 387, and each entry adds 12.
     */
    private int totalContentHeight = 0;
    /**
     * totalContentHeight minus the viewport height, never below zero. scrollOffset is kept within
     * [0, maxScrollOffset], and a value of 0 hides the scrollbar.
     */
    private int maxScrollOffset = 0;

    // 输入字段
    private final Map<EditBox, ConfigField> editBoxMap = new HashMap<>();
    /**
     * Boxes whose text changed since they were built, so a rebuild keeps their unsent text.
     */
    private final Set<EditBox> editedBoxes = new HashSet<>();

    // 可滚动组件列表
    private final List<ScrollableWidget> scrollableWidgets = new ArrayList<>();

    // 复选框
    private CheckBox infiniteCheckbox;
    /**
     * Checkbox references let the change callbacks and the send methods read current states.
     * setupElements nulls them before each rebuild, so every reader treats null as unset.
     */
    private CheckBox showActivationCheckbox;
    private CheckBox survivalOrAdventureOnlyCheckbox;
    private CheckBox pauseCheckbox;
    private CheckBox periodicResetCheckbox;
    private CheckBox useFacingCheckbox;
    private CheckBox removeWhenExhaustedCheckbox;

    // 状态跟踪
    private boolean lastRemoveWhenExhausted;
    /**
     * Snapshot of the watched block-entity values as of the last rebuild. The -1 starting values
     * make the first comparison in containerTick differ unless the block entity reports -1.
     */
    private int lastCurrentInterval = -1;
    private int lastRemainingCount = -1;
    private int lastEntryCount = -1;
    private boolean lastHasSavedState = false;
    private boolean lastShowActivationRange = false;
    private boolean lastPaused = false;
    private boolean lastPeriodicReset = false;
    private boolean lastSurvivalOrAdventureOnly = false;
    private boolean lastInfinite = false;
    private boolean lastUseFacing = true;

    // 滚动条拖拽
    private boolean draggingScrollbar = false;
    /**
     * Distance from the thumb's top edge to the grab point, so a drag keeps that point under the
     * cursor. It is set to half the thumb height when the click landed on the track instead of the
     * thumb.
     */
    private int scrollbarDragOffset = 0;

    /**
     * Width and height are set here because the container screen computes leftPos and topPos from
     * them during init.
     */
    public SpawnPointScreen(SpawnPointScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = CONTENT_WIDTH;
        this.imageHeight = DEFAULT_IMAGE_HEIGHT;
    }

    /**
     * Polls the block entity every tick and rebuilds the whole panel when any of ten watched
     * values differs from the snapshot. A missing block entity makes it do nothing.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        int newInterval = spawnPoint.getCurrentInterval();
        int newRemaining = spawnPoint.getRemainingCount();
        // Only the presence of a saved state matters here; it decides whether the periodic-reset
        // checkbox and the load button are enabled.
        boolean hasSavedState = spawnPoint.getSavedState() != null;
        boolean showActivation = spawnPoint.isShowActivationRange();
        boolean paused = spawnPoint.isPaused();
        boolean periodicReset = spawnPoint.isPeriodicResetEnabled();
        boolean survivalOnly = spawnPoint.isSurvivalOrAdventureOnlyActivation();
        boolean infinite = spawnPoint.isInfiniteSummon();
        boolean useFacing = spawnPoint.isUseFacing();
        boolean removeWhenExhausted = spawnPoint.isRemoveWhenExhausted();

        // 检查状态变化
        if (newInterval != lastCurrentInterval || newRemaining != lastRemainingCount
                || hasSavedState != lastHasSavedState || showActivation != lastShowActivationRange
                || paused != lastPaused || periodicReset != lastPeriodicReset
                || survivalOnly != lastSurvivalOrAdventureOnly || infinite != lastInfinite
                || useFacing != lastUseFacing || removeWhenExhausted != lastRemoveWhenExhausted) {

            // 保存状态变化记录
            this.lastCurrentInterval = newInterval;
            this.lastRemainingCount = newRemaining;
            this.lastHasSavedState = hasSavedState;
            this.lastShowActivationRange = showActivation;
            this.lastPaused = paused;
            this.lastPeriodicReset = periodicReset;
            this.lastSurvivalOrAdventureOnly = survivalOnly;
            this.lastInfinite = infinite;
            this.lastUseFacing = useFacing;
            this.lastRemoveWhenExhausted = removeWhenExhausted;

            // Boxes typed in are recorded. After the rebuild every other box shows the block
            // entity's value again, while these keep their unsent text and the focused box its
            // cursor.
            Map<ConfigField, String> preservedValues = new HashMap<>();
            ConfigField focusedField = null;
            int cursorPosition = 0;

            // 保存当前编辑框状态
            for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
                EditBox input = entry.getKey();
                ConfigField field = entry.getValue();
                if (input.isFocused()) {
                    focusedField = field;
                    cursorPosition = input.getCursorPosition();
                }
                if (editedBoxes.contains(input)) preservedValues.put(field, input.getValue());
            }

            // 重建UI
            setupElements();

            // 恢复保存的值和焦点
            for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
                EditBox input = entry.getKey();
                ConfigField field = entry.getValue();

                // Boxes are matched across the rebuild by ConfigField equality (key plus type), so
                // the new box for the same field picks up the saved text. Weight boxes match by
                // the entry index embedded in their key.
                String savedValue = preservedValues.get(field);
                if (savedValue != null) {
                    input.setValue(savedValue);
                }

                // focusedField stays null when no box had focus, and ConfigField.equals(null) is
                // false, so focus is restored for at most one field. Both the screen and the box
                // are marked focused so key and char events reach it through getFocused.
                if (field != null && field.equals(focusedField)) {
                    setFocused(input);
                    input.setFocused(true);
                    input.setCursorPosition(cursorPosition);
                }
            }
        }
    }

    /**
     * The height is clamped to the window minus 4 pixels before super.init, so the panel position
     * is computed from the reduced size. A window 150 pixels high gives imageHeight 146 and a
     * 106-pixel viewport.
     */
    @Override
    protected void init() {
        this.imageHeight = Math.max(0, Math.min(DEFAULT_IMAGE_HEIGHT, this.height - 4));
        super.init();
        setupElements();
    }

    /**
     * Discards every widget and rebuilds from the block entity. It must run after leftPos and
     * topPos are known, because widgets are created at absolute screen coordinates.
     */
    private void setupElements() {
        // clearWidgets only drops what was registered with the screen, here the done button. The
        // map and list below hold the content widgets and must be emptied too, or stale boxes
        // would still be read and drawn.
        this.clearWidgets();
        this.editBoxMap.clear();
        this.editedBoxes.clear();
        this.scrollableWidgets.clear();

        // 重置复选框引用
        this.infiniteCheckbox = null;
        this.showActivationCheckbox = null;
        this.survivalOrAdventureOnlyCheckbox = null;
        this.pauseCheckbox = null;
        this.periodicResetCheckbox = null;
        this.useFacingCheckbox = null;
        this.removeWhenExhaustedCheckbox = null;
        // A rebuild can arrive mid-drag from containerTick, so the drag state is reset with the
        // widgets.
        this.draggingScrollbar = false;
        this.scrollbarDragOffset = 0;

        // 完成按钮（固定在顶部）
        Button doneButton = Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(this.leftPos + CONTENT_WIDTH - 8 - 55, this.topPos + 8, 55, 12)
                .build();
        // Registered normally, unlike the content widgets, so the container screen draws it and
        // routes its clicks, and it never scrolls. Its x is 256 - 8 - 55 = 193 from the panel's
        // left edge.
        this.addRenderableWidget(doneButton);

        // 构建可滚动内容
        buildScrollableContent();
    }

    /**
     * Lays out rows top to bottom with a running content-relative y and wraps each widget with
     * that y in a ScrollableWidget. It then derives the content height and scroll limits. Returns
     * early without widgets when the block entity is missing.
     */
    private void buildScrollableContent() {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        int y = 3;
        boolean hasSavedState = spawnPoint.getSavedState() != null;

        // ===== 复选框（第一项） =====
        removeWhenExhaustedCheckbox = createCheckBox(8, y, 230, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.remove_when_exhausted"),
                spawnPoint.isRemoveWhenExhausted(),
                () -> {
                    CompoundTag patch = new CompoundTag();
                    // Sent as a small patch through the extra-options channel instead of the full
                    // config, which has no slot for this flag. The lambda reads the field after
                    // CheckBox.onClick has already flipped it, so it sends the new state.
                    patch.putBoolean("RemoveWhenExhausted", removeWhenExhaustedCheckbox.selected());
                    ClientPacketHandler.sendSpawnPointExtraOptions(this.menu.getBlockPos(), patch);
                });
        scrollableWidgets.add(new ScrollableWidget(removeWhenExhaustedCheckbox, y));
        // Checkbox rows step 14 pixels; the seven rows take y from 3 to 101.
        y += 14;

        showActivationCheckbox = createCheckBox(8, y, 150, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.show_activation_range"),
                spawnPoint.isShowActivationRange(), this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(showActivationCheckbox, y));
        y += 14;

        survivalOrAdventureOnlyCheckbox = createCheckBox(8, y, 230, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.survival_or_adventure_only"),
                spawnPoint.isSurvivalOrAdventureOnlyActivation(), this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(survivalOrAdventureOnlyCheckbox, y));
        y += 14;

        pauseCheckbox = createCheckBox(8, y, 150, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.pause"),
                spawnPoint.isPaused(), this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(pauseCheckbox, y));
        y += 14;

        periodicResetCheckbox = createCheckBox(8, y, 150, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.periodic_reset"),
                spawnPoint.isPeriodicResetEnabled() && hasSavedState, this::onBooleanOptionChanged);
        // Without a saved state the checkbox is disabled and unchecked. onBooleanOptionChanged and
        // sendAllConfigUpdates then send false for it, whereas sendConfigUpdate falls back to the
        // block entity's flag.
        periodicResetCheckbox.setEnabled(hasSavedState);
        if (!hasSavedState) {
            periodicResetCheckbox.setSelected(false);
        }
        scrollableWidgets.add(new ScrollableWidget(periodicResetCheckbox, y));
        y += 14;

        infiniteCheckbox = createCheckBox(8, y, 120, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.infinite"),
                spawnPoint.isInfiniteSummon(), this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(infiniteCheckbox, y));
        y += 14;

        useFacingCheckbox = createCheckBox(8, y, 120, 10,
                Component.translatable("gui.hundred_years_war.spawn_point.use_facing"),
                spawnPoint.isUseFacing(), this::onBooleanOptionChanged);
        scrollableWidgets.add(new ScrollableWidget(useFacingCheckbox, y));
        y += 14;

        // ===== 数值字段 =====
        y = addNumberField(y, "activation_distance",
                Component.translatable("gui.hundred_years_war.spawn_point.activation_distance"),
                String.valueOf(spawnPoint.getActivationDistance()), ConfigField.ACTIVATION_DISTANCE);
        // Each addNumberField call adds a 12-pixel row and returns the next y. Double-valued
        // settings are shown with their fraction, so an activation distance of 12.7 appears as
        // 12.7, and that text is what sendAllConfigUpdates later reads back.
        y = addNumberField(y, "minimum_activation_duration",
                Component.translatable("gui.hundred_years_war.spawn_point.minimum_activation_duration"),
                String.valueOf(spawnPoint.getMinimumActivationDuration()), ConfigField.MINIMUM_ACTIVATION_DURATION);
        y = addNumberField(y, "horizontal_range",
                Component.translatable("gui.hundred_years_war.spawn_point.horizontal_range"),
                String.valueOf(spawnPoint.getHorizontalRange()), ConfigField.HORIZONTAL_RANGE);
        y = addNumberField(y, "vertical_range",
                Component.translatable("gui.hundred_years_war.spawn_point.vertical_range"),
                String.valueOf(spawnPoint.getVerticalRange()), ConfigField.VERTICAL_RANGE);
        y = addNumberField(y, "per_spawn",
                Component.translatable("gui.hundred_years_war.spawn_point.per_spawn"),
                String.valueOf(spawnPoint.getPerSpawnCount()), ConfigField.PER_SPAWN);
        y = addNumberField(y, "remaining",
                Component.translatable("gui.hundred_years_war.spawn_point.remaining"),
                String.valueOf(spawnPoint.getRemainingCount()), ConfigField.REMAINING);
        y = addNumberField(y, "min_interval",
                Component.translatable("gui.hundred_years_war.spawn_point.min_interval"),
                String.valueOf(spawnPoint.getMinInterval()), ConfigField.MIN_INTERVAL);
        y = addNumberField(y, "max_interval",
                Component.translatable("gui.hundred_years_war.spawn_point.max_interval"),
                String.valueOf(spawnPoint.getMaxInterval()), ConfigField.MAX_INTERVAL);
        y = addNumberField(y, "max_active",
                Component.translatable("gui.hundred_years_war.spawn_point.max_active"),
                String.valueOf(spawnPoint.getMaxActiveEntities()), ConfigField.MAX_ACTIVE);
        y = addNumberField(y, "reset_interval",
                Component.translatable("gui.hundred_years_war.spawn_point.reset_interval"),
                String.valueOf(spawnPoint.getResetInterval()), ConfigField.RESET_INTERVAL);
        y = addNumberField(y, "extra_facing_offset",
                Component.translatable("gui.hundred_years_war.spawn_point.extra_facing_offset"),
                String.valueOf(spawnPoint.getExtraFacingOffset()), ConfigField.EXTRA_FACING_OFFSET);

        // Gap before each section heading. addLabel leaves y unchanged, so each heading is
        // followed by an explicit 12-pixel step.
        y += 4;

        // ===== 当前状态 =====
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.current_state_section"));
        y += 12;
        // The current cooldowns are editable too; sendAllConfigUpdates reads their boxes under
        // CURRENT_SUMMON_COOLDOWN and CURRENT_RESET_COOLDOWN.
        y = addNumberField(y, "current_summon_cooldown",
                Component.translatable("gui.hundred_years_war.spawn_point.current_summon_cooldown"),
                String.valueOf(spawnPoint.getCurrentInterval()), ConfigField.CURRENT_SUMMON_COOLDOWN);
        y = addNumberField(y, "current_reset_cooldown",
                Component.translatable("gui.hundred_years_war.spawn_point.current_reset_cooldown"),
                String.valueOf(spawnPoint.getCurrentResetCooldown()), ConfigField.CURRENT_RESET_COOLDOWN);

        y += 4;

        // ===== 活跃实体（只读） =====
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.status_section"));
        y += 12;
        // Counted once per rebuild, so this label only refreshes when containerTick or an entry
        // change rebuilds the panel.
        int activeCount = spawnPoint.getActiveEntityCount(spawnPoint.getLevel());
        y = addReadOnlyField(y, Component.translatable("gui.hundred_years_war.spawn_point.active_entities"),
                String.valueOf(activeCount));

        y += 4;

        // ===== 生成条目 =====
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.spawn_entries"));
        y += 12;

        // 实体列表标题行
        y = addLabel(y, Component.translatable("gui.hundred_years_war.spawn_point.entity_list_header"));
        y += 12;

        List<SpawnPointBlockEntity.SpawnEntry> entries = spawnPoint.getSpawnEntries();

        // 实体条目
        for (int i = 0; i < entries.size(); i++) {
            // entryIndex and entry are captured by the row's lambdas. Every add, edit or removal
            // made here rebuilds the panel, which keeps these indexes in step with the list.
            int entryIndex = i;
            SpawnPointBlockEntity.SpawnEntry entry = entries.get(i);

            // 实体名称（按钮，点击打开编辑对话框）
            Button entityBtn = createButton(30, y, 90, 12,
                    Component.literal(getEntityName(entry.entityId())),
                    btn -> openEntityEditDialog(entryIndex, entry));
            scrollableWidgets.add(new ScrollableWidget(entityBtn, y));

            // 权重输入框
            EditBox weightInput = createEditBox(125, y, 26, String.valueOf(entry.weight()));
            // The key embeds the row index so sendAllConfigUpdates can recreate an equal
            // ConfigField for row i and find this box.
            editBoxMap.put(weightInput, new ConfigField("entry_weight_" + entryIndex, 100)); // 使用特殊类型标识
            scrollableWidgets.add(new ScrollableWidget(weightInput, y));

            // Creates a throwaway entity per row to test its class; the attributes button is
            // enabled only for BaseCombatEntity types.
            boolean baseCombatEntry = isBaseCombatEntityType(entry.entityId());

            Button attributesButton = createButton(155, y, 54, 12,
                    Component.translatable("gui.hundred_years_war.spawn_point.more_attributes"),
                    btn -> openEntryAttributes(entryIndex, entry));
            attributesButton.active = baseCombatEntry;
            scrollableWidgets.add(new ScrollableWidget(attributesButton, y));

            // 删除按钮
            Button removeBtn = createButton(215, y, 12, 12,
                    Component.literal("X"),
                    btn -> removeEntry(entryIndex));
            scrollableWidgets.add(new ScrollableWidget(removeBtn, y));

            // Entry rows step 12 pixels, so each entry adds 12 to totalContentHeight.
            y += 12;
        }

        // 添加实体按钮
        Button addEntityBtn = createButton(30, y, 120, 12,
                Component.translatable("gui.hundred_years_war.spawn_point.add_entity"),
                btn -> openEntitySelectDialog());
        scrollableWidgets.add(new ScrollableWidget(addEntityBtn, y));
        y += 14;

        Button npcFactionButton = createButton(30, y, 120, 12,
                Component.translatable("gui.hundred_years_war.spawn_point.npc_faction"),
                btn -> openNpcFaction());
        scrollableWidgets.add(new ScrollableWidget(npcFactionButton, y));
        y += 14;

        Button extraAttributesButton = createButton(30, y, 120, 12,
                Component.translatable("gui.hundred_years_war.spawn_point.extra_attributes"),
                btn -> openExtraAttributes());
        scrollableWidgets.add(new ScrollableWidget(extraAttributesButton, y));
        // The extra 4 pixels over the usual 14 set the save/load row apart.
        y += 18;

        // 保存/加载按钮（两个等宽按钮）
        int buttonSpacing = 4;
        int leftMargin = 2;
        int availableWidth = CONTENT_WIDTH - 22;  // 可用宽度
        // (256 - 22 - 4) / 2 = 115, so save spans x 2 to 117 and load spans 121 to 236. That
        // leaves room for the check mark at 236, inside the clip edge at 244.
        int singleButtonWidth = (availableWidth - buttonSpacing) / 2;  // 每个按钮宽度

        Button saveBtn = createButton(leftMargin, y, singleButtonWidth, 12,
                Component.translatable("gui.hundred_years_war.spawn_point.save_state"),
                btn -> {
                    // Edit-box values are sent before the save command, so the server saves what
                    // is currently on screen and not older block-entity values.
                    sendAllConfigUpdates();
                    ClientPacketHandler.sendSpawnPointConfigCommand(this.menu.getBlockPos(),
                            SpawnPointConfigPacket.Mode.SAVE_DEFAULTS);
                });
        scrollableWidgets.add(new ScrollableWidget(saveBtn, y));

        Button loadBtn = createButton(leftMargin + singleButtonWidth + buttonSpacing, y,
                singleButtonWidth, 12,
                Component.translatable("gui.hundred_years_war.spawn_point.load_state"),
                btn -> {
                    // Focus and edits are cleared so that the rebuild after the restore does not
                    // copy typed text over the restored values.
                    this.setFocused(null);
                    this.editedBoxes.clear();
                    ClientPacketHandler.sendSpawnPointConfigCommand(this.menu.getBlockPos(),
                            SpawnPointConfigPacket.Mode.RESTORE_DEFAULTS);
                });
        // Loading is only possible once a saved state exists; the green mark added below signals
        // the same condition.
        loadBtn.active = hasSavedState;
        scrollableWidgets.add(new ScrollableWidget(loadBtn, y));

        // 绿色勾（显示在按钮右侧，不遮挡按钮）
        if (hasSavedState) {
            scrollableWidgets.add(new ScrollableWidget(
                    new LabelWidget(leftMargin + singleButtonWidth * 2 + buttonSpacing, y,
                            Component.literal("✓").withStyle(style -> style.withColor(0x00FF00))), y));
        }
        y += 12;

        // Worked example with no entries: a content height of 387 and a 200-pixel viewport give
        // maxScrollOffset 187.
        totalContentHeight = y;
        maxScrollOffset = Math.max(0, totalContentHeight - getScrollableAreaHeight());
        // The old offset survives rebuilds but is clamped, since removing an entry can shrink the
        // content below the previous scroll position.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));

        // Aligns every content widget with the clamped offset, which can differ from the offset
        // used when the widgets were created.
        updateWidgetPositions();
    }

    /**
     * Adds a label at x 8 and an edit box at x 180 and registers the box under fieldType for later
     * reads. Returns y + 12.
     */
    private int addNumberField(int y, String key, Component label, String value, ConfigField fieldType) {
        // 标签
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, label), y));

        // 输入框
        EditBox input = createEditBox(180, y, 50, value);
        editBoxMap.put(input, fieldType);
        scrollableWidgets.add(new ScrollableWidget(input, y));

        return y + 12;
    }

    /**
     * Returns y unchanged; callers advance y themselves.
     */
    private int addLabel(int y, Component text) {
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, text), y));
        return y;
    }

    /**
     * Shows the value as a second label at x 180 instead of an edit box, so it is never read back
     * or sent.
     */
    private int addReadOnlyField(int y, Component label, String value) {
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(8, y, label), y));
        scrollableWidgets.add(new ScrollableWidget(new LabelWidget(180, y, Component.literal(value)), y));
        return y + 12;
    }

    /**
     * Creates a 12-pixel-high box at its scrolled screen position, capped at 10 characters. Its
     * filter rejects any edit whose resulting text Double.parseDouble cannot read.
     */
    private EditBox createEditBox(int x, int y, int width, String value) {
        EditBox input = new EditBox(this.font, this.leftPos + x,
                this.topPos + SCROLLABLE_AREA_Y + y - scrollOffset, width, 12, Component.literal(""));
        input.setMaxLength(10);
        input.setValue(value);
        input.setResponder(text -> editedBoxes.add(input));
        // 过滤器：只允许数字（允许空串和单独的负号）
        input.setFilter(text -> {
            // Empty text and a lone minus pass so a value can be cleared or a negative number
            // started. getDoubleValue treats both as missing and falls back to the block entity's
            // value.
            if (text.isEmpty() || "-".equals(text)) {
                return true;
            }
            try {
                Double.parseDouble(text);
                return true;  // 允许数字
            } catch (NumberFormatException e) {
                return false;
            }
        });
        return input;
    }

    /**
     * Buttons and checkboxes use the same content-to-screen mapping as edit boxes: topPos + 40 + y
     * - scrollOffset.
     */
    private Button createButton(int x, int y, int width, int height, Component label, Button.OnPress onClick) {
        return Button.builder(label, onClick)
                .bounds(this.leftPos + x, this.topPos + SCROLLABLE_AREA_Y + y - scrollOffset, width, height)
                .build();
    }

    private CheckBox createCheckBox(int x, int y, int width, int height, Component label,
                                     boolean checked, Runnable onChange) {
        return new CheckBox(this.leftPos + x, this.topPos + SCROLLABLE_AREA_Y + y - scrollOffset,
                width, height, label, checked, onChange, this.font);
    }

    // 更新所有可滚动组件的位置
    private void updateWidgetPositions() {
        // Moves every content widget to its scrolled screen y. Labels are skipped because renderBg
        // computes their y each frame. Checkboxes are also set to x = leftPos + 8, which matches
        // where all of them are created.
        for (ScrollableWidget sw : scrollableWidgets) {
            int screenY = this.topPos + SCROLLABLE_AREA_Y + sw.yPos - scrollOffset;

            if (sw.widget instanceof Button) {
                ((Button) sw.widget).setY(screenY);
            } else if (sw.widget instanceof EditBox) {
                ((EditBox) sw.widget).setY(screenY);
            } else if (sw.widget instanceof CheckBox) {
                ((CheckBox) sw.widget).setPosition(
                        this.leftPos + 8, screenY
                );
            }
        }
    }

    // ================== 实体管理 ==================

    private void openEntitySelectDialog() {
        // Index -1 with no entry is passed on; updateEntityEntry treats a negative index as an
        // append.
        if (this.minecraft != null) {
            this.minecraft.setScreen(new EntitySelectionScreen(this, -1, null));
        }
    }

    private void openEntityEditDialog(int index, SpawnPointBlockEntity.SpawnEntry entry) {
        if (this.minecraft != null) {
            // Passes the row's index and entry. updateEntityEntry, public on this screen, replaces
            // the entry at a non-negative index.
            this.minecraft.setScreen(new EntitySelectionScreen(this, index, entry));
        }
    }

    private void removeEntry(int index) {
        removeEntityEntry(index);
    }

    /**
     * The attributes screen gets the row's index and entry; updateEntryAttributes applies changes
     * at that index.
     */
    private void openEntryAttributes(int index, SpawnPointBlockEntity.SpawnEntry entry) {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new SpawnEntryAttributesScreen(this, index, entry));
        }
    }

    /**
     * Replaces one entry's level, equipment level, hold flag and attack strategy, keeping its
     * entity id and the block entity's weight. It edits a copy of the list, writes it back
     * locally, sends it and rebuilds. An out-of-range index or a missing block entity changes
     * nothing.
     */
    public void updateEntryAttributes(int index, int level, int equipmentLevel, boolean hold,
                                      AttackStrategy attackStrategy) {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(spawnPoint.getSpawnEntries());
        if (index < 0 || index >= entries.size()) return;

        SpawnPointBlockEntity.SpawnEntry current = entries.get(index);
        entries.set(index, new SpawnPointBlockEntity.SpawnEntry(
                current.entityId(), current.weight(), level, equipmentLevel, hold, attackStrategy));
        // The local block entity is updated before the rebuild so the new rows show the change
        // without waiting for the server.
        spawnPoint.setSpawnEntries(entries);
        sendConfigUpdate(entries);
        lastEntryCount = entries.size();
        setupElements();
    }

    /**
     * Campaign entries (non-negative side) use their own name; otherwise the registry type's
     * description is used. As a last resort it takes the text after the last slash of the id path,
     * so a path units/archer gives archer.
     */
    private String getEntityName(ResourceLocation entityId) {
        // 宗派条目
        if (CampaignContacts.entrySide(entityId) >= 0) {
            return CampaignContacts.entryName(entityId).getString();
        }

        // 普通实体
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)) {
            return entityType.getDescription().getString();
        }

        String path = entityId.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Answers by creating an entity of the entry's type in the client level, checking its class
     * and discarding it at once. Returns false when there is no client level, no type or no
     * created entity.
     */
    private boolean isBaseCombatEntityType(ResourceLocation entityId) {
        if (this.minecraft == null || this.minecraft.level == null) {
            return false;
        }

        EntityType<?> entityType = CampaignContacts.entryType(entityId);
        if (entityType == null) {
            return false;
        }

        Entity entity = entityType.create(this.minecraft.level);
        if (entity == null) {
            return false;
        }

        boolean baseCombat = entity instanceof BaseCombatEntity;
        entity.discard();
        return baseCombat;
    }

    // ================== 渲染 ==================

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background through renderBg, which includes the scrolled content,
        // then the registered done button and the labels. Tooltips come last so they sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the frame 2 pixels outside the panel and the header band over the top 40 pixels.
        // The content is then drawn under a scissor so rows scrolled past either edge are cut off.
        int borderSize = 2;
        EditorUIStyle.window(graphics, this.leftPos - borderSize, this.topPos - borderSize,
                this.imageWidth + borderSize * 2, this.imageHeight + borderSize * 2);
        EditorUIStyle.header(graphics, this.leftPos - borderSize, this.topPos - borderSize,
                this.imageWidth + borderSize * 2, SCROLLABLE_AREA_Y + borderSize);

        // 填充可滚动区域背景
        graphics.fill(this.leftPos, this.topPos + SCROLLABLE_AREA_Y,
                this.leftPos + this.imageWidth - 12,
                this.topPos + SCROLLABLE_AREA_Y + getScrollableAreaHeight(), 0xFFF1F1F1);

        // 启用剪裁，只在可滚动区域内渲染内容
        graphics.enableScissor(this.leftPos, this.topPos + SCROLLABLE_AREA_Y,
                this.leftPos + this.imageWidth - 12,
                this.topPos + SCROLLABLE_AREA_Y + getScrollableAreaHeight());

        // 渲染可滚动组件
        for (ScrollableWidget sw : scrollableWidgets) {
            // The 20-pixel allowance keeps rows that start just above the viewport in the draw
            // loop; the scissor trims whatever extends outside.
            int screenY = this.topPos + SCROLLABLE_AREA_Y + sw.yPos - scrollOffset;

            // 只渲染在可见区域内的组件
            if (screenY + 20 >= this.topPos + SCROLLABLE_AREA_Y &&
                    screenY <= this.topPos + SCROLLABLE_AREA_Y + getScrollableAreaHeight()) {

                // Content widgets are not registered with the screen, so each is rendered here by
                // type. Labels are plain text drawn at leftPos + x and the wrapper's scrolled y.
                if (sw.widget instanceof Button) {
                    ((Button) sw.widget).render(graphics, mouseX, mouseY, partialTick);
                } else if (sw.widget instanceof EditBox) {
                    ((EditBox) sw.widget).render(graphics, mouseX, mouseY, partialTick);
                } else if (sw.widget instanceof CheckBox) {
                    ((CheckBox) sw.widget).render(graphics, mouseX, mouseY, partialTick);
                } else if (sw.widget instanceof LabelWidget) {
                    LabelWidget label = (LabelWidget) sw.widget;
                    graphics.drawString(this.font, label.text, this.leftPos + label.x, screenY, 0x404040, false);
                }
            }
        }

        // 关闭剪裁
        graphics.disableScissor();

        // 渲染滚动条（在剪裁区域外）
        if (maxScrollOffset > 0) {
            // The bar is an 8-pixel column 10 pixels in from the right edge, outside the scissor
            // width of imageWidth - 12. It appears only when there is something to scroll.
            int scrollBarX = this.leftPos + this.imageWidth - 10;
            int scrollBarY = this.topPos + SCROLLABLE_AREA_Y;
            int scrollBarHeight = getScrollableAreaHeight();
            graphics.fill(scrollBarX, scrollBarY, scrollBarX + 8,
                    scrollBarY + scrollBarHeight, 0xFF8B8B8B);

            int thumbHeight = computeThumbHeight();
            int thumbY = computeThumbY(thumbHeight);
            graphics.fill(scrollBarX + 1, thumbY, scrollBarX + 7,
                    thumbY + thumbHeight, 0xFFC0C0C0);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates are relative to the panel's top-left corner.
        graphics.drawString(this.font, this.title, 8, 8, 0x404040, false);
    }

    // ================== 滚动处理 ==================

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input anywhere over the content area, including the scrollbar column, moves 10
        // pixels per unit of scrollY. Positive scrollY lowers the offset, and the result is
        // clamped to [0, maxScrollOffset].
        if (isMouseOverScrollableArea(mouseX, mouseY)) {
            int scrollAmount = (int) (scrollY * 10);
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - scrollAmount));
            updateWidgetPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the content area, such as on the done button, go to the normal container
        // handling.
        if (!isMouseOverScrollableArea(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (maxScrollOffset > 0) {
            int scrollBarX = getScrollbarX();
            int scrollBarY = getScrollbarY();
            int scrollBarWidth = 8;
            int scrollBarHeight = getScrollableAreaHeight();

            // A click in the bar column starts a drag. On the thumb it keeps the grab point; on
            // the track it first centres the thumb on the cursor. Example: with a 200-pixel bar, a
            // 103-pixel thumb and maxScrollOffset 187, a click 150 below the bar top wants the
            // thumb at 98.5. That clamps to the 97-pixel track end and sets scrollOffset to 187.
            if (mouseX >= scrollBarX && mouseX <= scrollBarX + scrollBarWidth
                    && mouseY >= scrollBarY && mouseY <= scrollBarY + scrollBarHeight) {
                int thumbHeight = computeThumbHeight();
                int thumbY = computeThumbY(thumbHeight);

                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    scrollbarDragOffset = (int) (mouseY - thumbY);
                } else {
                    double newThumbY = Math.max(scrollBarY,
                            Math.min(scrollBarY + scrollBarHeight - thumbHeight, mouseY - (double) thumbHeight / 2));
                    applyThumbPosition(newThumbY, thumbHeight);
                    draggingScrollbar = true;
                    scrollbarDragOffset = thumbHeight / 2;
                }

                updateWidgetPositions();
                return true;
            }
        }

        // Hit-testing walks the content widgets in build order and forwards the click to the first
        // one under the cursor. A clicked edit box also becomes the screen's focus, so keyPressed
        // and charTyped route to it.
        for (ScrollableWidget sw : scrollableWidgets) {
            if (sw.widget instanceof Button) {
                Button btn = (Button) sw.widget;
                if (btn.isMouseOver(mouseX, mouseY)) {
                    btn.mouseClicked(mouseX, mouseY, button);
                    return true;
                }
            } else if (sw.widget instanceof EditBox) {
                EditBox input = (EditBox) sw.widget;
                if (input.isMouseOver(mouseX, mouseY)) {
                    input.mouseClicked(mouseX, mouseY, button);
                    this.setFocused(input);
                    return true;
                }
            } else if (sw.widget instanceof CheckBox) {
                CheckBox cb = (CheckBox) sw.widget;
                if (cb.isMouseOver(mouseX, mouseY)) {
                    cb.mouseClicked(mouseX, mouseY, button);
                    return true;
                }
            }
        }
        // Labels and empty space fall through to the container screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only left-button drags that began on the bar move it. The thumb top follows the cursor
        // minus the grab offset, clamped to the track.
        if (draggingScrollbar && button == 0 && maxScrollOffset > 0) {
            int thumbHeight = computeThumbHeight();
            int scrollBarY = getScrollbarY();
            int scrollBarHeight = getScrollableAreaHeight();

            double newThumbY = Math.max(scrollBarY,
                    Math.min(scrollBarY + scrollBarHeight - thumbHeight, mouseY - scrollbarDragOffset));
            applyThumbPosition(newThumbY, thumbHeight);
            updateWidgetPositions();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a scrollbar drag and consumes the event.
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The focused edit box gets keys first because it is not a registered child. Keys it does
        // not handle fall through to the container screen.
        if (this.getFocused() instanceof EditBox) {
            EditBox input = (EditBox) this.getFocused();
            if (input.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the focused edit box, whose numeric filter may refuse them;
        // refused or unfocused input falls through.
        if (this.getFocused() instanceof EditBox) {
            EditBox input = (EditBox) this.getFocused();
            if (input.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Viewport height: the panel height minus the 40-pixel header, at least 0. It is 200 at the
     * default height of 240.
     */
    private int getScrollableAreaHeight() {
        return Math.max(0, this.imageHeight - SCROLLABLE_AREA_Y);
    }

    private boolean isMouseOverScrollableArea(double mouseX, double mouseY) {
        // Covers the full panel width, so the scrollbar column counts as content area.
        return mouseX >= this.leftPos && mouseX < this.leftPos + this.imageWidth
                && mouseY >= this.topPos + SCROLLABLE_AREA_Y && mouseY < this.topPos + SCROLLABLE_AREA_Y + getScrollableAreaHeight();
    }

    private int getScrollbarX() {
        return this.leftPos + this.imageWidth - 10;
    }

    private int getScrollbarY() {
        return this.topPos + SCROLLABLE_AREA_Y;
    }

    /**
     * Scales the thumb by viewport over content, with a minimum of 20 pixels and a maximum of the
     * viewport. Example: viewport 200 and content 387 give 200 * 200 / 387 = 103. The product is
     * computed in long.
     */
    private int computeThumbHeight() {
        int viewportHeight = getScrollableAreaHeight();
        if (totalContentHeight <= 0) {
            return Math.min(20, viewportHeight);
        }
        return Math.min(viewportHeight, Math.max(20, (int) ((long) viewportHeight * viewportHeight / totalContentHeight)));
    }

    /**
     * Maps scrollOffset linearly onto the free track. Example: viewport 200, thumb 103,
     * maxScrollOffset 187 and scrollOffset 93 give a 97-pixel track and a thumb 48 pixels below
     * the bar top.
     */
    private int computeThumbY(int thumbHeight) {
        if (maxScrollOffset <= 0) {
            return getScrollbarY();
        }

        int track = getScrollableAreaHeight() - thumbHeight;
        if (track <= 0) {
            return getScrollbarY();
        }

        return getScrollbarY() + (int) (((float) scrollOffset / maxScrollOffset) * track);
    }

    /**
     * Inverse of computeThumbY. It turns a thumb top into a 0 to 1 progress along the track and
     * rounds progress times maxScrollOffset into scrollOffset. A thumb as tall as the viewport
     * leaves no track and resets the offset to 0.
     */
    private void applyThumbPosition(double newThumbY, int thumbHeight) {
        int scrollBarY = getScrollbarY();
        int track = getScrollableAreaHeight() - thumbHeight;
        if (track <= 0) {
            scrollOffset = 0;
            return;
        }

        double progress = (newThumbY - scrollBarY) / track;
        progress = Math.max(0, Math.min(1, progress));
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, (int) Math.round(progress * maxScrollOffset)));
    }

    /**
     * Pushes every edit box and checkbox value when the screen goes away, so typed numbers that
     * were never sent earlier reach the server then.
     */
    @Override
    public void removed() {
        super.removed();
        sendAllConfigUpdates();
    }

    /**
     * The chosen faction comes back through the callback and is sent as an NpcFaction patch on the
     * extra-options channel; the local block entity is not changed here.
     */
    private void openNpcFaction() {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;
        this.minecraft.setScreen(new SpawnFactionScreen(this, true, spawnPoint.getNpcFactionId(), faction -> {
            CompoundTag patch = new CompoundTag();
            patch.putString("NpcFaction", faction);
            ClientPacketHandler.sendSpawnPointExtraOptions(this.menu.getBlockPos(), patch);
        }));
    }

    /**
     * Seeds a draft with the block entity's current AttributeOverrides and forwards whatever tag
     * the attribute screen returns as an extra-options patch.
     */
    private void openExtraAttributes() {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;
        AttributeEditDraft draft = new AttributeEditDraft(true);
        draft.snapshot.put("AttributeOverrides", spawnPoint.getAttributeOverrides());
        this.minecraft.setScreen(new RegisteredAttributeListScreen(this, true, draft, tag ->
                ClientPacketHandler.sendSpawnPointExtraOptions(this.menu.getBlockPos(), tag)));
    }

    // ================== 配置更新 ==================

    private void onBooleanOptionChanged() {
        // Runs after any checkbox wired to it flips. Numbers and entries come from the block
        // entity, not from the edit boxes; only the checkbox states come from the screen, and a
        // null checkbox counts as false.
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        // 构建实体数据
        List<SpawnPointConfigPacket.SpawnEntryData> entriesData = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : spawnPoint.getSpawnEntries()) {
            entriesData.add(new SpawnPointConfigPacket.SpawnEntryData(
                    entry.entityId(), entry.weight(), entry.level(), entry.equipmentLevel(), entry.hold(),
                    entry.attackStrategy().getId()));
        }

        // 从复选框获取当前值
        boolean infinite = infiniteCheckbox != null && infiniteCheckbox.selected();
        boolean showActivationRange = showActivationCheckbox != null && showActivationCheckbox.selected();
        boolean paused = pauseCheckbox != null && pauseCheckbox.selected();
        // Periodic reset is sent as false while its checkbox is disabled, which is whenever no
        // saved state exists.
        boolean periodicReset = periodicResetCheckbox != null && periodicResetCheckbox.isActive() && periodicResetCheckbox.selected();
        boolean survivalOrAdventureOnly = survivalOrAdventureOnlyCheckbox != null && survivalOrAdventureOnlyCheckbox.selected();
        boolean useFacing = useFacingCheckbox != null && useFacingCheckbox.selected();

        SpawnPointConfigPacket.ConfigData config = new SpawnPointConfigPacket.ConfigData(
                spawnPoint.getActivationDistance(),
                spawnPoint.getMinimumActivationDuration(),
                spawnPoint.getHorizontalRange(),
                spawnPoint.getVerticalRange(),
                spawnPoint.getPerSpawnCount(),
                spawnPoint.getRemainingCount(),
                spawnPoint.getMinInterval(),
                spawnPoint.getMaxInterval(),
                spawnPoint.getCurrentInterval(),
                spawnPoint.getMaxActiveEntities(),
                infinite,
                showActivationRange,
                paused,
                periodicReset,
                survivalOrAdventureOnly,
                useFacing,
                spawnPoint.getExtraFacingOffset(),
                spawnPoint.getResetInterval(),
                spawnPoint.getCurrentResetCooldown(),
                entriesData
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), config);
    }

    /**
     * Builds the full config from the screen. Each numeric field comes from its edit box, falling
     * back to the block entity value when the box is absent, blank or unparseable. Entry weights
     * come from the weight boxes and flags from the checkboxes.
     */
    private void sendAllConfigUpdates() {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        // 从输入框获取所有值
        double activationDistance = getDoubleValue(ConfigField.ACTIVATION_DISTANCE, spawnPoint.getActivationDistance());
        // Int and long fields are parsed as doubles and cast. So 2.9 becomes 2, -0.5 becomes 0,
        // and values past the type's range saturate at its minimum or maximum.
        int minimumActivationDuration = getIntValue(ConfigField.MINIMUM_ACTIVATION_DURATION, spawnPoint.getMinimumActivationDuration());
        double horizontalRange = getDoubleValue(ConfigField.HORIZONTAL_RANGE, spawnPoint.getHorizontalRange());
        double verticalRange = getDoubleValue(ConfigField.VERTICAL_RANGE, spawnPoint.getVerticalRange());
        int perSpawnCount = getIntValue(ConfigField.PER_SPAWN, spawnPoint.getPerSpawnCount());
        int remainingCount = getIntValue(ConfigField.REMAINING, spawnPoint.getRemainingCount());
        int minInterval = getIntValue(ConfigField.MIN_INTERVAL, spawnPoint.getMinInterval());
        int maxInterval = getIntValue(ConfigField.MAX_INTERVAL, spawnPoint.getMaxInterval());
        // Uses the current summon cooldown box if present, otherwise any box under
        // CURRENT_INTERVAL, otherwise the block entity's current interval.
        int currentInterval = getIntValue(ConfigField.CURRENT_SUMMON_COOLDOWN, getIntValue(ConfigField.CURRENT_INTERVAL, spawnPoint.getCurrentInterval()));
        int maxActiveEntities = getIntValue(ConfigField.MAX_ACTIVE, spawnPoint.getMaxActiveEntities());
        long resetInterval = getLongValue(ConfigField.RESET_INTERVAL, spawnPoint.getResetInterval());
        long currentResetCooldown = getLongValue(ConfigField.CURRENT_RESET_COOLDOWN, spawnPoint.getCurrentResetCooldown());
        double extraFacingOffset = getDoubleValue(ConfigField.EXTRA_FACING_OFFSET, spawnPoint.getExtraFacingOffset());

        // 批量同步条目权重
        List<SpawnPointBlockEntity.SpawnEntry> updatedEntries = new ArrayList<>();
        // Rebuilds each entry with the weight from row i's box, keyed entry_weight_i, keeping
        // every other attribute. This relies on the boxes having been built from the same entry
        // list.
        for (int i = 0; i < spawnPoint.getSpawnEntries().size(); i++) {
            SpawnPointBlockEntity.SpawnEntry originalEntry = spawnPoint.getSpawnEntries().get(i);
            int weight = getIntValue(new ConfigField("entry_weight_" + i, 100), originalEntry.weight());
            updatedEntries.add(new SpawnPointBlockEntity.SpawnEntry(
                    originalEntry.entityId(), weight, originalEntry.level(),
                    originalEntry.equipmentLevel(), originalEntry.hold(), originalEntry.attackStrategy()));
        }

        // 构建实体数据
        List<SpawnPointConfigPacket.SpawnEntryData> entriesData = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : updatedEntries) {
            entriesData.add(new SpawnPointConfigPacket.SpawnEntryData(
                    entry.entityId(), entry.weight(), entry.level(), entry.equipmentLevel(), entry.hold(),
                    entry.attackStrategy().getId()));
        }

        // 从复选框获取当前值
        boolean infinite = infiniteCheckbox != null && infiniteCheckbox.selected();
        boolean showActivationRange = showActivationCheckbox != null && showActivationCheckbox.selected();
        boolean paused = pauseCheckbox != null && pauseCheckbox.selected();
        boolean periodicReset = periodicResetCheckbox != null && periodicResetCheckbox.isActive() && periodicResetCheckbox.selected();
        boolean survivalOrAdventureOnly = survivalOrAdventureOnlyCheckbox != null && survivalOrAdventureOnlyCheckbox.selected();
        boolean useFacing = useFacingCheckbox != null && useFacingCheckbox.selected();

        SpawnPointConfigPacket.ConfigData config = new SpawnPointConfigPacket.ConfigData(
                activationDistance, minimumActivationDuration, horizontalRange, verticalRange, perSpawnCount,
                remainingCount, minInterval, maxInterval, currentInterval, maxActiveEntities,
                infinite, showActivationRange, paused, periodicReset, survivalOrAdventureOnly, useFacing, extraFacingOffset,
                resetInterval, currentResetCooldown, entriesData
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), config);
    }

    /**
     * Sends the given entry list with every number taken from the block entity. Edit-box text is
     * not read, and the rebuild each caller runs afterwards refills the boxes from the block
     * entity. Unlike the other two senders, a null checkbox falls back to the block entity's flag
     * instead of false, and periodic reset uses the stored flag while its checkbox is disabled.
     */
    private void sendConfigUpdate(List<SpawnPointBlockEntity.SpawnEntry> entries) {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        List<SpawnPointConfigPacket.SpawnEntryData> entriesData = new ArrayList<>();
        for (SpawnPointBlockEntity.SpawnEntry entry : entries) {
            entriesData.add(new SpawnPointConfigPacket.SpawnEntryData(
                    entry.entityId(), entry.weight(), entry.level(), entry.equipmentLevel(), entry.hold(),
                    entry.attackStrategy().getId()));
        }

        // 从复选框获取当前值
        boolean infinite = infiniteCheckbox != null ? infiniteCheckbox.selected() : spawnPoint.isInfiniteSummon();
        boolean showActivationRange = showActivationCheckbox != null ? showActivationCheckbox.selected() : spawnPoint.isShowActivationRange();
        boolean paused = pauseCheckbox != null ? pauseCheckbox.selected() : spawnPoint.isPaused();
        boolean periodicReset = periodicResetCheckbox != null && periodicResetCheckbox.isActive() ? periodicResetCheckbox.selected() : spawnPoint.isPeriodicResetEnabled();
        boolean survivalOrAdventureOnly = survivalOrAdventureOnlyCheckbox != null ? survivalOrAdventureOnlyCheckbox.selected() : spawnPoint.isSurvivalOrAdventureOnlyActivation();
        boolean useFacing = useFacingCheckbox != null ? useFacingCheckbox.selected() : spawnPoint.isUseFacing();

        SpawnPointConfigPacket.ConfigData config = new SpawnPointConfigPacket.ConfigData(
                spawnPoint.getActivationDistance(),
                spawnPoint.getMinimumActivationDuration(),
                spawnPoint.getHorizontalRange(),
                spawnPoint.getVerticalRange(),
                spawnPoint.getPerSpawnCount(),
                spawnPoint.getRemainingCount(),
                spawnPoint.getMinInterval(),
                spawnPoint.getMaxInterval(),
                spawnPoint.getCurrentInterval(),
                spawnPoint.getMaxActiveEntities(),
                infinite,
                showActivationRange,
                paused,
                periodicReset,
                survivalOrAdventureOnly,
                useFacing,
                spawnPoint.getExtraFacingOffset(),
                spawnPoint.getResetInterval(),
                spawnPoint.getCurrentResetCooldown(),
                entriesData
        );
        ClientPacketHandler.sendSpawnPointConfig(this.menu.getBlockPos(), config);
    }

    /**
     * A negative index appends a new entry with weight 1, level 1, the type's default tier, hold
     * off and FREE_FIGHT. An in-range index swaps the entity id, keeping weight, level, hold and
     * strategy and re-normalizing the tier for the new type. An index past the end leaves the list
     * unchanged, but it is still sent and the panel is rebuilt.
     */
    public void updateEntityEntry(int index, ResourceLocation entityId) {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(spawnPoint.getSpawnEntries());
        if (index < 0) {
            entries.add(new SpawnPointBlockEntity.SpawnEntry(entityId, 1, 1, getDefaultTier(entityId), false,
                    AttackStrategy.FREE_FIGHT));
        } else if (index < entries.size()) {
            SpawnPointBlockEntity.SpawnEntry old = entries.get(index);
            entries.set(index, new SpawnPointBlockEntity.SpawnEntry(
                    entityId, old.weight(), old.level(), normalizeTier(entityId, old.equipmentLevel()),
                    old.hold(), old.attackStrategy()));
        }

        spawnPoint.setSpawnEntries(entries);
        sendConfigUpdate(entries);
        lastEntryCount = entries.size();
        setupElements();
    }

    /**
     * Campaign entries get tier 2 for side 0 and tier 1 for any other non-negative side.
     * Everything else asks UnitTierRegistry for the type's default.
     */
    private int getDefaultTier(ResourceLocation entityId) {
        // 宗派条目根据side设置默认等级
        if (CampaignContacts.entrySide(entityId) >= 0) {
            return CampaignContacts.entrySide(entityId) == 0 ? 2 : 1; // side为0=2, 其他=1
        }
        EntityType<?> entityType = CampaignContacts.entryType(entityId);
        return UnitTierRegistry.getDefaultTier(entityType);
    }

    /**
     * Delegates to UnitTierRegistry so an existing equipment tier is adjusted to the entity type
     * it is now paired with.
     */
    private int normalizeTier(ResourceLocation entityId, int tier) {
        EntityType<?> entityType = CampaignContacts.entryType(entityId);
        return UnitTierRegistry.normalizeTier(entityType, tier);
    }

    /**
     * Out-of-range indexes are ignored without sending or rebuilding. Otherwise the entry is
     * removed from a copy, which is written locally and sent. The panel is then rebuilt, so later
     * rows shift up and their indexes are renumbered.
     */
    public void removeEntityEntry(int index) {
        SpawnPointBlockEntity spawnPoint = this.menu.getBlockEntity();
        if (spawnPoint == null) return;

        List<SpawnPointBlockEntity.SpawnEntry> entries = new ArrayList<>(spawnPoint.getSpawnEntries());
        if (index >= 0 && index < entries.size()) {
            SpawnPointBlockEntity.SpawnEntry removed = entries.remove(index);

            spawnPoint.setSpawnEntries(entries);
            sendConfigUpdate(entries);
            lastEntryCount = entries.size();
            setupElements();
        }
    }

    // ================== 辅助方法 ==================

    private double getDoubleValue(ConfigField field, double defaultValue) {
        // Linear scan for the box registered under an equal ConfigField. A missing box, blank
        // text, or text that does not parse, such as a lone minus, all return defaultValue.
        for (Map.Entry<EditBox, ConfigField> entry : editBoxMap.entrySet()) {
            if (entry.getValue().equals(field)) {
                String value = entry.getKey().getValue();
                if (value != null && !value.trim().isEmpty()) {
                    try {
                        return Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        return defaultValue;
                    }
                }
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private int getIntValue(ConfigField field, int defaultValue) {
        // Truncates toward zero: 7.8 becomes 7 and -7.8 becomes -7.
        return (int) getDoubleValue(field, defaultValue);
    }

    private long getLongValue(ConfigField field, long defaultValue) {
        return (long) getDoubleValue(field, defaultValue);
    }

    // ================== 内部类 ==================

    private static class ScrollableWidget {
        /**
         * Held as Object because labels are records, not widgets; every consumer dispatches on the
         * runtime type. yPos is content-relative, fixed at build time, and becomes a screen y by
         * subtracting scrollOffset.
         */
        final Object widget;
        final int yPos;

        ScrollableWidget(Object widget, int yPos) {
            this.widget = widget;
            this.yPos = yPos;
        }
    }

    /**
     * Text-only row drawn by renderBg at leftPos + x. The y used for drawing comes from the
     * wrapping ScrollableWidget.
     */
    private record LabelWidget(int x, int yPos, Component text) {
    }

    /**
     * Identifies what an edit box edits. Equality uses key plus type, so fresh instances, such as
     * the per-row weight fields built in sendAllConfigUpdates, match the ones stored in
     * editBoxMap.
     */
    private static class ConfigField {
        /**
         * The integer types only serve to tell fields apart in equals and hashCode.
         */
        static final ConfigField ACTIVATION_DISTANCE = new ConfigField("activation_distance", 0);
        static final ConfigField MINIMUM_ACTIVATION_DURATION = new ConfigField("minimum_activation_duration", 13);
        static final ConfigField HORIZONTAL_RANGE = new ConfigField("horizontal_range", 1);
        static final ConfigField VERTICAL_RANGE = new ConfigField("vertical_range", 2);
        static final ConfigField PER_SPAWN = new ConfigField("per_spawn", 3);
        static final ConfigField REMAINING = new ConfigField("remaining", 4);
        static final ConfigField MIN_INTERVAL = new ConfigField("min_interval", 5);
        static final ConfigField MAX_INTERVAL = new ConfigField("max_interval", 6);
        static final ConfigField MAX_ACTIVE = new ConfigField("max_active", 7);
        static final ConfigField RESET_INTERVAL = new ConfigField("reset_interval", 8);
        static final ConfigField CURRENT_INTERVAL = new ConfigField("current_interval", 9);
        static final ConfigField CURRENT_SUMMON_COOLDOWN = new ConfigField("current_summon_cooldown", 10);
        static final ConfigField CURRENT_RESET_COOLDOWN = new ConfigField("current_reset_cooldown", 11);
        static final ConfigField EXTRA_FACING_OFFSET = new ConfigField("extra_facing_offset", 12);
        static final int ENTRY_WEIGHT = 100;

        final String key;
        final int type;

        ConfigField(String key, int type) {
            this.key = key;
            this.type = type;
        }

        ConfigField(String key, ConfigField source) {
            this.key = key;
            this.type = source.type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfigField that)) return false;
            // equals and hashCode both depend only on key and type, so ConfigField works both as a
            // map key and as a lookup value.
            return type == that.type && key.equals(that.key);
        }

        @Override
        public int hashCode() {
            return 31 * key.hashCode() + type;
        }
    }

    /**
     * Minimal checkbox: a 10-pixel box with a check glyph and a width-clipped label, toggled by
     * clicks only while active.
     */
    private static class CheckBox extends AbstractWidget {
        private boolean checked;
        private final Runnable onChange;
        private final Font fontRenderer;

        public CheckBox(int x, int y, int width, int height, Component label,
                        boolean initialState, Runnable onChange, Font font) {
            super(x, y, width, height, label);
            this.checked = initialState;
            this.onChange = onChange;
            this.fontRenderer = font;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int checkboxSize = 10;

            // 复选框边框
            int borderColor = this.isActive() ? 0xFFFFFFFF : 0xFFB0B0B0;
            // Inactive boxes are drawn in greys with a darker check, so a disabled option such as
            // periodic reset looks unavailable.
            graphics.fill(this.getX(), this.getY(), this.getX() + checkboxSize, this.getY() + checkboxSize, borderColor);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + checkboxSize - 1, this.getY() + checkboxSize - 1,
                    this.isActive() ? 0xFF000000 : 0xFF5A5A5A);

            // 绘制勾号
            if (checked) {
                int checkColor = this.isActive() ? 0x00FF00 : 0x009900;
                graphics.drawString(this.fontRenderer, "✓", this.getX() + 2, this.getY() + 1, checkColor, false);
            }

            // 绘制标签（限制宽度）
            int textColor = this.isActive() ? 0x404040 : 0x707070;
            // The label starts 5 pixels right of the box and is clipped to the remaining width, at
            // least 1 pixel.
            UIStyle.drawScrollingClippedString(graphics, this.fontRenderer, this.getMessage(),
                    this.getX() + checkboxSize + 5, this.getY() + 1,
                    Math.max(1, this.getWidth() - checkboxSize - 5), textColor, 1.0f);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Disabled boxes ignore clicks entirely. The callback runs after the flip, so it reads
            // the new state.
            if (!this.isActive()) return;
            checked = !checked;
            if (onChange != null) {
                onChange.run();
            }
        }

        public boolean selected() {
            return checked;
        }

        public void setSelected(boolean selected) {
            // Changes the state without running the callback, so nothing is sent.
            this.checked = selected;
        }

        public void setEnabled(boolean enabled) {
            // Sets the widget's active flag, which isActive reads for drawing, for clicks and for
            // the periodic-reset send rule.
            this.active = enabled;
        }

        public void setPosition(int x, int y) {
            this.setX(x);
            this.setY(y);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        }
    }
}
