/*
 * Edits one spawn entry's level, equipment tier, hold flag and attack strategy, then hands them
 * back to the parent SpawnPointScreen. All edits stay in this screen's fields until confirm calls
 * the parent's updateEntryAttributes with the entry index. Cancel and close only return to the
 * parent. The equipment tier uses a custom dropdown that is drawn after the normal widgets and
 * gets clicks in mouseClicked before they do.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import minelio.hundred_years_war.main.army.CampaignContacts;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class SpawnEntryAttributesScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 170;
    /**
     * Shared by drawing and hit testing, so the visible rows and the clickable rows stay in line.
     */
    private static final int TIER_OPTION_HEIGHT = 16;

    private final SpawnPointScreen parent;
    /**
     * Passed back unchanged so the parent knows which entry to update.
     */
    private final int entryIndex;
    private final SpawnPointBlockEntity.SpawnEntry entry;

    private EditBox levelBox;
    private Button equipmentButton;
    private Button holdButton;
    private Button strategyButton;
    private boolean hold;
    private AttackStrategy strategy;
    private EntityType<?> tierEntityType;
    private int selectedEquipmentTier;
    /**
     * Dropdown row i shows and selects supportedTiers[i].
     */
    private int[] supportedTiers;
    private boolean tierDropdownOpen;

    public SpawnEntryAttributesScreen(
            SpawnPointScreen parent,
            int entryIndex,
            SpawnPointBlockEntity.SpawnEntry entry) {
        super(Component.translatable("gui.hundred_years_war.spawn_point.more_attributes"));
        this.parent = parent;
        this.entryIndex = entryIndex;
        this.entry = entry;
        // A null entry gives the defaults: hold off, FREE_FIGHT, and a null entity type for the
        // tier lookups.
        this.hold = entry != null && entry.hold();
        this.strategy = entry != null ? entry.attackStrategy() : AttackStrategy.FREE_FIGHT;
        EntityType<?> entityType = entry != null ? CampaignContacts.entryType(entry.entityId()) : null;
        this.tierEntityType = entityType;
        this.supportedTiers = UnitTierRegistry.getSupportedTiers(entityType);
        // Without an entry, the registry's default tier for the type is used in place of the
        // stored equipment level.
        this.selectedEquipmentTier = UnitTierRegistry.normalizeTier(
                entityType,
                entry != null ? entry.equipmentLevel() : UnitTierRegistry.getDefaultTier(entityType));
    }

    @Override
    protected void init() {
        super.init();
        // Centres the window. render uses the same formula so its labels line up with these
        // widgets.
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;
        int fieldX = startX + 120;

        // 等级输入框
        String previousLevel = this.levelBox != null ? this.levelBox.getValue() : null;
        this.levelBox = new EditBox(this.font, fieldX, startY + 28, 70, 16, Component.literal(""));
        this.levelBox.setMaxLength(4);
        // Shows 1 when there is no entry, the same fallback that applyChanges uses.
        this.levelBox.setValue(previousLevel != null
                ? previousLevel : String.valueOf(entry != null ? entry.level() : 1));
        // Only digits, or an empty box, are accepted while typing. With the 4-character limit the
        // largest value is 9999.
        this.levelBox.setFilter(this::isNumeric);
        addRenderableWidget(this.levelBox);

        this.equipmentButton = Button.builder(
                buildEquipmentTierLabel(), button -> tierDropdownOpen = !tierDropdownOpen)
                .pos(fieldX, startY + 53).size(70, 16).build();
        addRenderableWidget(this.equipmentButton);

        this.holdButton = Button.builder(
                buildHoldLabel(), button -> toggleHold())
                .pos(startX + 20, startY + 78).size(200, 20).build();
        addRenderableWidget(this.holdButton);

        this.strategyButton = Button.builder(
                buildStrategyLabel(), button -> cycleStrategy())
                .pos(startX + 20, startY + 103).size(200, 20).build();
        addRenderableWidget(this.strategyButton);

        // 底部按钮
        Button confirmButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.confirm"), button -> applyChanges())
                .pos(startX + WINDOW_WIDTH - 110, startY + WINDOW_HEIGHT - 25).size(50, 20).build();
        addRenderableWidget(confirmButton);

        Button cancelButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.cancel"), button -> this.onClose())
                .pos(startX + WINDOW_WIDTH - 55, startY + WINDOW_HEIGHT - 25).size(50, 20).build();
        addRenderableWidget(cancelButton);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int labelX = startX + 20;

        // 绘制窗口背景
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);

        // 标题
        graphics.drawCenteredString(this.font, getTitle(), startX + WINDOW_WIDTH / 2, startY + 8, 0xFFFFFF);

        // 标签
        graphics.drawString(this.font, Component.translatable(
                "gui.hundred_years_war.spawn_point.level"), labelX, startY + 32, 0xFFFFFF);
        graphics.drawString(this.font, Component.translatable(
                "gui.hundred_years_war.spawn_point.equipment_level"), labelX, startY + 57, 0xFFFFFF);

        // Widgets are drawn first so the dropdown drawn after them covers them.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTierDropdown(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With the dropdown open, a left click on an option selects it and is consumed so no
        // widget underneath reacts. Other clicks close it, except a click on the equipment button,
        // which is left to the button's own toggle. Closing here first would make the toggle open
        // it again.
        if (this.tierDropdownOpen && button == 0) {
            int optionIndex = getHoveredTierOption(mouseX, mouseY);
            if (optionIndex >= 0) {
                this.selectedEquipmentTier = this.supportedTiers[optionIndex];
                this.equipmentButton.setMessage(buildEquipmentTierLabel());
                this.tierDropdownOpen = false;
                return true;
            }
            if (!this.equipmentButton.isMouseOver(mouseX, mouseY)) {
                this.tierDropdownOpen = false;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Component buildHoldLabel() {
        Component state = Component.translatable(hold
                ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off");
        return Component.translatable("gui.hundred_years_war.spawn_point.entry_hold", state);
    }

    private Component buildStrategyLabel() {
        return Component.translatable(
                "gui.hundred_years_war.spawn_point.entry_attack_strategy",
                Component.translatable(strategy.getTranslationKey()));
    }

    private Component buildEquipmentTierLabel() {
        // The label shows the registry's unit-tier value for the selected tier, not the raw tier
        // number.
        return Component.literal(String.valueOf(UnitTierRegistry.getUnitTier(
                this.tierEntityType, this.selectedEquipmentTier)));
    }

    private void toggleHold() {
        hold = !hold;
        holdButton.setMessage(buildHoldLabel());
    }

    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        // Wraps around, so the last strategy goes back to the first.
        int nextIndex = (strategy.ordinal() + 1) % values.length;
        strategy = values[nextIndex];
        strategyButton.setMessage(buildStrategyLabel());
    }

    private void applyChanges() {
        // An empty box falls back to the entry's level, or 1, and "0" is raised to 1.
        int level = parsePositiveInt(levelBox.getValue(), entry != null ? entry.level() : 1);
        parent.updateEntryAttributes(entryIndex, level, selectedEquipmentTier, hold, strategy);
        onClose();
    }

    private void renderTierDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        // Nothing is drawn while closed, before init, or when the type has no tiers.
        if (!this.tierDropdownOpen || this.equipmentButton == null || this.supportedTiers.length == 0) {
            return;
        }
        // Flushing first sends earlier batched drawing at its own depth. The +300 z offset then
        // puts the dropdown in front of the widgets.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);

        int x = this.equipmentButton.getX();
        int y = this.equipmentButton.getY() + this.equipmentButton.getHeight() + 1;
        int width = this.equipmentButton.getWidth();
        int height = this.supportedTiers.length * TIER_OPTION_HEIGHT;

        // The finally block keeps the pose stack balanced even if drawing throws.
        try {
            graphics.fill(x, y, x + width, y + height, 0xFF202020);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);

            int hovered = getHoveredTierOption(mouseX, mouseY);
            for (int i = 0; i < this.supportedTiers.length; i++) {
                int optionY = y + i * TIER_OPTION_HEIGHT;
                boolean selected = this.supportedTiers[i] == this.selectedEquipmentTier;
                // The hover highlight wins over the selected highlight, but the selected option's
                // text stays green.
                if (i == hovered) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + TIER_OPTION_HEIGHT - 1, 0xFF404040);
                } else if (selected) {
                    graphics.fill(x + 1, optionY + 1, x + width - 1, optionY + TIER_OPTION_HEIGHT - 1, 0xFF2E4D2E);
                }
                int color = selected ? 0x55FF55 : 0xFFFFFF;
                graphics.drawCenteredString(this.font, String.valueOf(UnitTierRegistry.getUnitTier(
                        this.tierEntityType, this.supportedTiers[i])), x + width / 2, optionY + 4, color);
            }
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Uses the same geometry as renderTierDropdown and does not check whether the dropdown is
     * open, so callers must. For example, a button at y 100 with height 16 puts the options at
     * 117, and mouseY 140 gives (140 - 117) / 16 = 1, the second option. Anything outside the box
     * gives -1.
     */
    private int getHoveredTierOption(double mouseX, double mouseY) {
        if (this.equipmentButton == null) {
            return -1;
        }
        int x = this.equipmentButton.getX();
        int y = this.equipmentButton.getY() + this.equipmentButton.getHeight() + 1;
        int width = this.equipmentButton.getWidth();
        int height = this.supportedTiers.length * TIER_OPTION_HEIGHT;
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return -1;
        }
        return (int)((mouseY - y) / TIER_OPTION_HEIGHT);
    }

    private boolean isNumeric(String value) {
        // An empty string is allowed so the box can be cleared while typing.
        if (value.isEmpty()) return true;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    private int parsePositiveInt(String value, int defaultValue) {
        // Null or blank input gives the fallback. Parsed values below 1 are raised to 1.
        if (value == null || value.trim().isEmpty()) return defaultValue;
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
