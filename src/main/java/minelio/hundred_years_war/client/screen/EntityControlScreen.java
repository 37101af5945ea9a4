/*
 * Builds and runs the client-side control window for a single unit, which is identified by the
 * entity id carried in an EntityControlScreenPacket. The constructor and updateFromPacket copy
 * server state into fields. init builds the widgets and registers the optional action buttons in
 * actionButtons, and updateActionButtonLayout places that list inside a clipped, scrollable
 * rectangle. Follow, horse, rename and mount/operate/dismount requests are sent through
 * ClientPacketHandler as soon as they are clicked. The attack strategy is held locally and only
 * sent by applyPendingStrategy when the screen closes or the player leaves through an action. A
 * details dialog acts as a modal layer: showDetailsDialog hides or disables the main widgets and
 * redirects input and drawing.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.EntityControlUiHelper.CompactButton;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;
import minelio.hundred_years_war.main.entity.utils.UnitDescriptionHelper;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;

/**
 * 兵种控制界面
 * 提供兵种重命名、行动按钮和模型展示
 */
@SuppressWarnings("null")
public class EntityControlScreen extends HywScreen {
    /**
     * Main window size. init, drawMainWindow, renderArmorEquipmentTooltip and getActionListRect
     * each centre these values to find the window corner, so a change here moves every one of
     * those layouts together.
     */
    private static final int WINDOW_WIDTH = 340;
    private static final int WINDOW_HEIGHT = 214;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    private static final int ACTION_BUTTON_GAP = 6;
    /**
     * Item icons are 16 pixels and rows are 17 apart, leaving a 1-pixel gap. Four armor rows reach
     * 51 + 16 = 67 pixels, which fits inside the 70-pixel model box.
     */
    private static final int ARMOR_SLOT_SIZE = 16;
    private static final int ARMOR_SLOT_STEP = 17;
    /**
     * Order is top to bottom in the preview and is also the order that the tooltip hit test walks.
     */
    private static final EquipmentSlot[] ARMOR_PREVIEW_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    /**
     * Hand slots reuse the first two row positions of the armor column but sit on the right edge
     * of the model box.
     */
    private static final EquipmentSlot[] HAND_PREVIEW_SLOTS = {
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
    };

    /**
     * Only the id is kept. The live entity is looked up again through getControlledEntity whenever
     * it is needed, so this screen never holds the entity object.
     */
    private final int entityId;

    private String customName;
    private boolean following;
    /**
     * The strategy shown on the button and chosen by the player. It can differ from
     * syncedAttackStrategy until applyPendingStrategy sends it.
     */
    private AttackStrategy attackStrategy;
    /**
     * Last strategy known to match the server, taken from a packet or set after a successful send.
     * cycleStrategy compares against it to decide strategyDirty.
     */
    private AttackStrategy syncedAttackStrategy;
    /**
     * True while the local attackStrategy is unsent. It stops updateFromPacket from overwriting
     * the player's pending choice.
     */
    private boolean strategyDirty;
    private boolean horseToggleAvailable;
    private boolean horseEnabled;
    /**
     * Remaining horse toggle cooldown in ticks. tick decrements it by one per tick, and the button
     * stays disabled while it is above zero.
     */
    private int horseToggleCooldownTicks;
    /**
     * Decides whether init creates a dismount button at all. A change in this value from a packet
     * forces a full widget rebuild.
     */
    private boolean dismountAvailable;

    private EditBox nameBox;
    private CompactButton applyNameButton;
    private CompactButton followButton;
    private CompactButton strategyButton;
    private CompactButton horseButton;

    /**
     * Null unless the entity is a PlayerOperatedVehicle when init runs. Every use is null-checked
     * or compared by identity.
     */
    private CompactButton operateButton;

    /**
     * Null unless shouldShowMountButton held when init runs.
     */
    private CompactButton mountButton;

    private CompactButton dismountButton;
    private CompactButton skinButton;
    private CompactButton doneButton;
    private CompactButton detailButton;
    private CompactButton detailCloseButton;
    /**
     * Scrollable action buttons in display order, from top to bottom. updateActionButtonLayout
     * positions them by walking this list, so insertion order in init is the visual order.
     */
    private final List<CompactButton> actionButtons = new ArrayList<>();
    /**
     * Pixels the action list is scrolled down. It is kept between 0 and getMaxActionScrollOffset
     * by clamping.
     */
    private int actionScrollOffset;
    /**
     * When true, the details dialog is modal: main widgets are hidden and disabled, clicks are
     * swallowed, and scrolling is ignored.
     */
    private boolean showDetailsDialog;

    /**
     * Seeds every field from the opening packet. The synced strategy starts equal to the shown
     * one, so nothing is pending until the player cycles it.
     */
    public EntityControlScreen(EntityControlScreenPacket packet) {
        super((Component.translatable("gui.hundred_years_war.entity_control.title")));
        this.entityId = packet.getEntityId();
        this.customName = packet.getCustomName();
        this.following = packet.isFollowing();
        this.attackStrategy = packet.getAttackStrategy();
        this.syncedAttackStrategy = this.attackStrategy;
        this.horseToggleAvailable = packet.isHorseToggleAvailable();
        this.horseEnabled = packet.isHorseEnabled();
        this.horseToggleCooldownTicks = packet.getHorseToggleCooldownTicks();
        this.dismountAvailable = packet.isDismountAvailable();
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, for example through rebuildWidgets in updateFromPacket. The
        // list is cleared and the scroll reset so buttons are not registered twice.
        actionButtons.clear();
        actionScrollOffset = 0;

        // Worked layout for a 640 by 360 screen: left 150, top 73, contentX 158, contentY 99,
        // separatorX 316, rightColumnX 328. The action list rect is then x 332, y 154, 144 by 96.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;
        Rect actionListRect = getActionListRect();
        int actionButtonX = actionListRect.x() + 4;
        // Buttons start 4 pixels into the list and are 12 pixels narrower than it. This leaves
        // room at the right for the scrollbar track that drawActionListFrame draws 6 pixels from
        // the edge.
        int actionButtonWidth = actionListRect.width() - 12;

        int modelBoxX = contentX + 10;
        int modelBoxY = contentY + 26;
        int modelBoxWidth = 140;
        int modelBoxHeight = 70;

        Rect detailRect = getDetailDialogRect();

        this.nameBox = new EditBox(
                this.font,
                rightColumnX + 8,
                contentY + 35,
                92,
                12,
                Component.translatable("gui.hundred_years_war.entity_control.name")
        );
        this.nameBox.setBordered(false);
        this.nameBox.setTextColor(0xFFF0F0F0);
        this.nameBox.setTextColorUneditable(0xFFB8B8B8);
        // The name box is refilled from customName on every init. Anything stored in customName
        // before a rebuild is therefore what the player sees afterwards.
        this.nameBox.setValue(this.customName);
        this.nameBox.setMaxLength(64);
        this.nameBox.setCanLoseFocus(true);
        this.addRenderableWidget(this.nameBox);

        this.applyNameButton = new CompactButton(
                rightColumnX + 108,
                contentY + 31,
                30,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.apply_name"),
                button -> this.applyName()
        );
        this.addRenderableWidget(this.applyNameButton);

        // The y of 0 is a placeholder. updateActionButtonLayout at the end of init sets the real
        // vertical position of every action button.
        this.followButton = new CompactButton(
                actionButtonX,
                0,
                actionButtonWidth,
                ACTION_BUTTON_HEIGHT,
                createFollowButtonMessage(),
                button -> this.toggleFollow(),
                this::getFollowTextColor);
        this.addRenderableWidget(this.followButton);
        this.actionButtons.add(this.followButton);

        this.strategyButton = new CompactButton(
                actionButtonX,
                0,
                actionButtonWidth,
                ACTION_BUTTON_HEIGHT,
                createStrategyButtonMessage(),
                button -> this.cycleStrategy()
        );
        this.addRenderableWidget(this.strategyButton);
        this.actionButtons.add(this.strategyButton);

        // The horse button exists only if the packet allowed it when init ran. updateFromPacket
        // rebuilds widgets only when dismount availability changes, so a later change here leaves
        // the button set as it was.
        if (this.horseToggleAvailable) {
            this.horseButton = new CompactButton(
                    actionButtonX,
                    0,
                    actionButtonWidth,
                    ACTION_BUTTON_HEIGHT,
                    createHorseButtonMessage(),
                    button -> this.toggleHorse(),
                    this::getHorseTextColor);
            this.addRenderableWidget(this.horseButton);
            this.actionButtons.add(this.horseButton);
        } else {
            this.horseButton = null;
        }

        // Vehicles the player can operate get an operate button. Galleys reuse it with a helm
        // label and a tooltip about the controls.
        if (getControlledEntity() instanceof PlayerOperatedVehicle) {
            this.operateButton = new CompactButton(
                    actionButtonX,
                    0,
                    actionButtonWidth,
                    ACTION_BUTTON_HEIGHT,
                    Component.translatable(getControlledEntity() instanceof AbstractGalleyEntity ?
                            "gui.hundred_years_war.entity_control.helm" :
                            "gui.hundred_years_war.entity_control.operate"),
                    button -> this.operateEntity()
            );
            if (getControlledEntity() instanceof AbstractGalleyEntity) {
                this.operateButton.setTooltip(Tooltip.create(Component.translatable("gui.hundred_years_war.entity_control.helm_controls")));
            }
            this.addRenderableWidget(this.operateButton);
            this.actionButtons.add(this.operateButton);
        } else {
            this.operateButton = null;
        }

        // The mount button is labelled ride for operated vehicles and mount otherwise.
        if (shouldShowMountButton()) {
            this.mountButton = new CompactButton(
                    actionButtonX,
                    0,
                    actionButtonWidth,
                    ACTION_BUTTON_HEIGHT,
                    Component.translatable(getControlledEntity() instanceof PlayerOperatedVehicle ?
                            "gui.hundred_years_war.entity_control.ride" :
                            "gui.hundred_years_war.entity_control.mount"),
                    button -> this.mountEntity()
            );
            this.addRenderableWidget(this.mountButton);
            this.actionButtons.add(this.mountButton);
        } else {
            this.mountButton = null;
        }

        if (this.dismountAvailable) {
            this.dismountButton = new CompactButton(
                    actionButtonX,
                    0,
                    actionButtonWidth,
                    ACTION_BUTTON_HEIGHT,
                    Component.translatable("gui.hundred_years_war.entity_control.dismount"),
                    button -> this.dismountEntity()
            );
            this.addRenderableWidget(this.dismountButton);
            this.actionButtons.add(this.dismountButton);
        } else {
            this.dismountButton = null;
        }

        this.skinButton = new CompactButton(
                actionButtonX,
                0,
                actionButtonWidth,
                ACTION_BUTTON_HEIGHT,
                this.createSkinButtonMessage(),
                button -> this.openSupportScreen()
        );
        this.addRenderableWidget(this.skinButton);
        this.actionButtons.add(this.skinButton);

        this.doneButton = new CompactButton(
                rightColumnX + 82,
                contentY + 156,
                56,
                ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                button -> this.onClose()
        );
        this.addRenderableWidget(this.doneButton);

        // Small button placed in the bottom-right corner of the model preview box, at modelBoxX +
        // 123 and modelBoxY + 55, that opens the details dialog.
        this.detailButton = new CompactButton(
                modelBoxX + modelBoxWidth - 17,
                modelBoxY + modelBoxHeight - 15,
                14,
                12,
                Component.literal("..."),
                button -> this.openDetailsDialog()
        );
        this.addRenderableWidget(this.detailButton);

        // Anchored to the dialog's bottom-right corner. It starts hidden because
        // updateWidgetStates shows it only while the dialog is open.
        this.detailCloseButton = new CompactButton(
                detailRect.x() + detailRect.width() - 72,
                detailRect.y() + detailRect.height() - 26,
                58,
                ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_DONE,
                button -> this.closeDetailsDialog()
        );
        this.addRenderableWidget(this.detailCloseButton);

        // Focus is cleared first so the name box does not capture keys on open. Widget states are
        // applied next, and then the layout is computed, which places and clips the list buttons.
        this.clearNameBoxFocus();
        updateWidgetStates();
        updateActionButtonLayout();
    }

    @Override
    public void onClose() {
        // Every way of closing sends a still-pending strategy change first, so a cycled strategy
        // is not lost when the screen goes away.
        this.applyPendingStrategy();
        super.onClose();
    }

    @Override
    public void tick() {
        super.tick();
        // The label is rebuilt every tick because skin permission is read from a client-side
        // manager and can change while the screen is open.
        if (this.skinButton != null) {
            this.skinButton.setMessage(this.createSkinButtonMessage());
        }
        // Counts the cooldown down once per tick and refreshes the label. Example: 600 ticks drops
        // to 0 after 30 seconds at 20 ticks per second, and the button is re-enabled then.
        if (this.horseToggleCooldownTicks > 0) {
            this.horseToggleCooldownTicks--;
            this.refreshHorseButton();
        }
        // 关闭已经失效的实体控制万能键界面，避免继续操作旧实体 ID 发包。
        Entity entity = this.getControlledEntity();
        // If the entity is missing from the client level or dead, the screen closes instead of
        // letting the player send packets for a stale id.
        if (entity == null || !entity.isAlive()) {
            this.onClose();
        }
        // Relayout every tick so button enablement follows live entity state, such as the player
        // starting to operate the vehicle or a galley joining a convoy.
        this.updateActionButtonLayout();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the dialog is open, only key code 256 or the close key are handled here, and only
        // to close the dialog. Everything else goes to the base screen.
        if (this.showDetailsDialog) {
            if (keyCode == 256 || this.isCloseKeyPressed(keyCode, scanCode)) {
                this.closeDetailsDialog();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // With the name box focused, Enter codes submit the name, the close key is swallowed, and
        // other keys are passed to the box before any screen-level handling.
        if (this.nameBox != null && this.nameBox.isFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                this.applyName();
                return true;
            }
            if (this.isCloseKeyPressed(keyCode, scanCode)) {
                // 名牌输入框聚焦时忽略万能键，避免输入英文字符时误关掉整个控制界面。
                return true;
            }
            if (this.nameBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        // Without focus in the name box, the Enter codes still apply the current box text, and the
        // close key closes the whole screen.
        if (keyCode == 257 || keyCode == 335) {
            this.applyName();
            return true;
        }
        if (this.isCloseKeyPressed(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.showDetailsDialog) {
            return super.charTyped(codePoint, modifiers);
        }
        // Typed characters go to the name box only while it is focused and the dialog is closed.
        if (this.nameBox != null && this.nameBox.isFocused() && this.nameBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // Scrolling only applies over the action list and only when the list overflows. One wheel
        // notch of delta 1.0 moves 12 pixels up, and the result is clamped to the valid range.
        if (!this.showDetailsDialog && isMouseInRect(mouseX, mouseY, getActionListRect()) && getMaxActionScrollOffset() > 0) {
            this.actionScrollOffset = Mth.clamp(this.actionScrollOffset - (int) (delta * 12.0), 0, getMaxActionScrollOffset());
            updateActionButtonLayout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the dialog is open every click is consumed, whether or not a widget took it, so
        // nothing underneath the overlay reacts.
        if (this.showDetailsDialog) {
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            return true;
        }
        // 裁切列表外的按钮不响应鼠标，避免隐藏按钮仍然残留点击判定。
        if (!this.showDetailsDialog && !isMouseInRect(mouseX, mouseY, getActionListRect())) {
            // A button can still be visible while partly outside the list, because visibility only
            // needs overlap. Clicks on its clipped part are therefore consumed here and never
            // reach the button.
            for (CompactButton actionButton : this.actionButtons) {
                if (actionButton.visible && actionButton.isMouseOver(mouseX, mouseY)) {
                    return true;
                }
            }
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Clicking anywhere other than the name box drops its focus, so later key presses reach
        // the screen shortcuts again.
        if (this.nameBox != null && !this.nameBox.isMouseOver(mouseX, mouseY)) {
            this.clearNameBoxFocus();
        }
        return handled;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In dialog mode a dark overlay is drawn over the background, then the dialog.
        // super.render then draws widgets, of which only the dialog's close button is visible.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        if (this.showDetailsDialog) {
            graphics.fill(0, 0, this.width, this.height, 0xB0000000);
            drawDetailsDialog(graphics, mouseX, mouseY);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }
        drawMainWindow(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the equipment tooltip appears on top of the buttons.
        renderArmorEquipmentTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Recomputes the same geometry as init from the current screen size. The model box, separator
     * and right column must stay aligned with the widget positions set there.
     */
    private void drawMainWindow(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = 324;
        int contentHeight = 180;
        int leftColumnX = contentX + 10;
        int leftColumnWidth = 140;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;

        int modelBoxX = leftColumnX;
        int modelBoxY = contentY + 26;
        int modelBoxWidth = leftColumnWidth;
        int modelBoxHeight = 70;

        Entity entity = getControlledEntity();
        LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        BaseCombatEntity combatEntity = entity instanceof BaseCombatEntity combat ? combat : null;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, this.font, this.title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, contentHeight);
        EntityControlUiHelper.drawSeparator(graphics, separatorX, contentY + 8, contentY + contentHeight - 8);

        // Falls back to a dash when the entity is missing, so the window still draws after the
        // entity leaves the client level.
        Component entityType = entity == null || entity.getType() == null
                ? Component.literal("-")
                : entity.getType().getDescription();
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.attributes"), leftColumnX, contentY + 10, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, modelBoxX, modelBoxY, modelBoxWidth, modelBoxHeight);
        if (livingEntity != null) {
            EntityControlUiHelper.renderEntityPreview(
                    graphics,
                    livingEntity,
                    modelBoxX + modelBoxWidth / 2,
                    modelBoxY + modelBoxHeight - 5,
                    mouseX,
                    mouseY
            );
        } else {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), modelBoxX + modelBoxWidth / 2, modelBoxY + 30, 0xFFB8B8B8, 0.85F);
        }
        if (livingEntity != null) {
            renderArmorEquipment(graphics, livingEntity, modelBoxX, modelBoxY);
        }
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, entityType, leftColumnX + leftColumnWidth / 2, contentY + 102, 0xFFB8B8B8, 0.75F);

        int statStartY = contentY + 114;
        // Locale.ROOT keeps the decimal point fixed regardless of the player's locale. For
        // example, 17.5 of 20 health shows as 17.5/20.0.
        String healthText = livingEntity == null ? "-" : String.format(Locale.ROOT, "%.1f/%.1f", livingEntity.getHealth(), livingEntity.getMaxHealth());
        String armorText = livingEntity == null ? "-" : Integer.toString(livingEntity.getArmorValue());
        String levelText = combatEntity == null ? "-" : Integer.toString(combatEntity.getLevel());
        String killText = combatEntity == null ? "-" : Integer.toString(combatEntity.getKillCount());
        drawStatLine(graphics, leftColumnX, statStartY, leftColumnWidth, Component.translatable("gui.hundred_years_war.entity_control.health"), healthText);
        drawStatLine(graphics, leftColumnX, statStartY + 14, leftColumnWidth, Component.translatable("gui.hundred_years_war.entity_control.armor"), armorText);
        drawStatLine(graphics, leftColumnX, statStartY + 28, leftColumnWidth, Component.translatable("gui.hundred_years_war.entity_control.level"), levelText);
        drawStatLine(graphics, leftColumnX, statStartY + 42, leftColumnWidth, Component.translatable("gui.hundred_years_war.entity_control.kills"), killText);

        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.interactions"), rightColumnX, contentY + 10, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.name"), rightColumnX + 4, contentY + 22, 0xFFB8B8B8, 0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, rightColumnX + 4, contentY + 31, 100, ACTION_BUTTON_HEIGHT);
        drawActionListFrame(graphics);
    }

    /**
     * Draws the list frame and a 2-pixel scrollbar track at its right. The track and thumb are
     * dimmed when the content fits and no scrolling is possible.
     */
    private void drawActionListFrame(GuiGraphics graphics) {
        Rect rect = getActionListRect();
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        int maxScroll = getMaxActionScrollOffset();
        int trackX = rect.x() + rect.width() - 6;
        int trackY = rect.y() + 4;
        int trackHeight = rect.height() - 8;
        graphics.fill(trackX, trackY, trackX + 2, trackY + trackHeight, maxScroll > 0 ? 0xAA202020 : 0x66202020);
        int totalHeight = getActionContentHeight();
        // The thumb is proportional to the visible share of the content and clamped to at least 12
        // pixels. Example with 7 buttons: content is 170, track is 88, so the thumb is 96 * 88 /
        // 170 = 49 pixels.
        int thumbHeight = Mth.clamp((rect.height() * trackHeight) / Math.max(rect.height(), totalHeight), 12, trackHeight);
        // Maps the offset linearly onto the free track length. Continuing the example, the maximum
        // scroll is 74; at offset 37 the thumb sits (88 - 49) * 37 / 74 = 19 pixels below the
        // track top.
        int thumbY = maxScroll > 0
                ? trackY + (trackHeight - thumbHeight) * actionScrollOffset / maxScroll
                : trackY;
        graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, maxScroll > 0 ? 0xFFB8B8B8 : 0x88707070);
    }

    /**
     * Draws equipped items over the model preview, with armor down the left edge and the two hands
     * down the right edge. Empty slots draw nothing.
     */
    private void renderArmorEquipment(GuiGraphics graphics, LivingEntity entity, int modelBoxX, int modelBoxY) {
        int slotX = modelBoxX + 4;
        // Places the hand column against the right edge of a 140-pixel-wide model box: 140 - 4 -
        // 16 gives x offset 120.
        int handSlotX = modelBoxX + 140 - 4 - ARMOR_SLOT_SIZE;
        int slotY = modelBoxY + 2;

        for (int index = 0; index < ARMOR_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            ItemStack stack = entity.getItemBySlot(ARMOR_PREVIEW_SLOTS[index]);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, slotX, y);
                graphics.renderItemDecorations(this.font, stack, slotX, y);
            }
        }

        for (int index = 0; index < HAND_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            ItemStack stack = entity.getItemBySlot(HAND_PREVIEW_SLOTS[index]);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, handSlotX, y);
                graphics.renderItemDecorations(this.font, stack, handSlotX, y);
            }
        }
    }

    /**
     * Hit-tests the same slot squares that renderArmorEquipment draws and shows the item tooltip
     * for the slot under the mouse.
     */
    private void renderArmorEquipmentTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        Entity entity = getControlledEntity();
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // These sums rebuild modelBoxX + 4, the right-hand hand column, and modelBoxY + 2 from the
        // window corner. They must stay equal to the values used by drawMainWindow and
        // renderArmorEquipment.
        int slotX = left + 8 + 10 + 4;
        int handSlotX = left + 8 + 10 + 140 - 4 - ARMOR_SLOT_SIZE;
        int slotY = top + 26 + 26 + 2;
        for (int index = 0; index < ARMOR_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            if (mouseX >= slotX && mouseX < slotX + ARMOR_SLOT_SIZE && mouseY >= y && mouseY < y + ARMOR_SLOT_SIZE) {
                ItemStack stack = livingEntity.getItemBySlot(ARMOR_PREVIEW_SLOTS[index]);
                if (!stack.isEmpty()) {
                    graphics.renderTooltip(this.font, stack, mouseX, mouseY);
                }
                // Stops at the first slot under the mouse, even when it is empty, since the
                // squares do not overlap.
                return;
            }
        }
        for (int index = 0; index < HAND_PREVIEW_SLOTS.length; index++) {
            int y = slotY + index * ARMOR_SLOT_STEP;
            if (mouseX >= handSlotX && mouseX < handSlotX + ARMOR_SLOT_SIZE && mouseY >= y && mouseY < y + ARMOR_SLOT_SIZE) {
                ItemStack stack = livingEntity.getItemBySlot(HAND_PREVIEW_SLOTS[index]);
                if (!stack.isEmpty()) {
                    graphics.renderTooltip(this.font, stack, mouseX, mouseY);
                }
                return;
            }
        }
    }

    /**
     * Draws the label on the left and the value right-aligned, with both scaled to 0.85. The value
     * width is scaled the same way, so a 20-pixel value is offset by ceil(17.0) = 17 pixels.
     */
    private void drawStatLine(GuiGraphics graphics, int x, int y, int width, Component label, String value) {
        EntityControlUiHelper.drawInsetBox(graphics, x, y, width, 12);
        EntityControlUiHelper.drawScaledString(graphics, this.font, label, x + 4, y + 3, 0xFFB8B8B8, 0.85F);
        int scaledValueWidth = Mth.ceil(this.font.width(value) * 0.85F);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.literal(value), x + width - 4 - scaledValueWidth, y + 3, 0xFFF0F0F0, 0.85F);
    }

    /**
     * Lays out the modal dialog: preview at the top left, four stat lines to its right, and a
     * description box below. The stat column starts 122 pixels in and is 136 pixels narrower than
     * the dialog, so 122 pixels for the default 258 width.
     */
    private void drawDetailsDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect dialog = getDetailDialogRect();
        Rect previewRect = new Rect(dialog.x() + 14, dialog.y() + 30, 96, 82);
        Rect descRect = new Rect(dialog.x() + 14, dialog.y() + 120, dialog.width() - 28, 64);

        Entity entity = getControlledEntity();
        LivingEntity livingEntity = entity instanceof LivingEntity living ? living : null;
        BaseCombatEntity combatEntity = entity instanceof BaseCombatEntity combat ? combat : null;
        EntityControlUiHelper.drawWindowFrame(graphics, dialog.x(), dialog.y(), dialog.width(), dialog.height());
        EntityControlUiHelper.drawTitleBar(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.detail_title"), dialog.x(), dialog.y(), dialog.width());
        EntityControlUiHelper.drawTexturedPanel(graphics, dialog.x() + 8, dialog.y() + 26, dialog.width() - 16, dialog.height() - 34);
        EntityControlUiHelper.drawInsetBox(graphics, previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());
        if (livingEntity != null) {
            EntityControlUiHelper.renderEntityPreview(
                    graphics,
                    livingEntity,
                    previewRect.x() + previewRect.width() / 2,
                    previewRect.y() + previewRect.height() - 6,
                    mouseX,
                    mouseY
            );
        } else {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height());
        }
        if (entity != null) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, entity.getType().getDescription(), previewRect.x() + previewRect.width() / 2, previewRect.y() + 82, 0xFFB8B8B8, 0.75F);
        }

        String healthText = livingEntity == null ? "-" : String.format(Locale.ROOT, "%.1f/%.1f", livingEntity.getHealth(), livingEntity.getMaxHealth());
        String armorText = livingEntity == null ? "-" : Integer.toString(livingEntity.getArmorValue());
        String levelText = combatEntity == null ? "-" : Integer.toString(combatEntity.getLevel());
        String killText = combatEntity == null ? "-" : Integer.toString(combatEntity.getKillCount());
        int statX = dialog.x() + 122;
        int statWidth = dialog.width() - 136;
        drawStatLine(graphics, statX, dialog.y() + 42, statWidth, Component.translatable("gui.hundred_years_war.entity_control.health"), healthText);
        drawStatLine(graphics, statX, dialog.y() + 58, statWidth, Component.translatable("gui.hundred_years_war.entity_control.armor"), armorText);
        drawStatLine(graphics, statX, dialog.y() + 74, statWidth, Component.translatable("gui.hundred_years_war.entity_control.level"), levelText);
        drawStatLine(graphics, statX, dialog.y() + 90, statWidth, Component.translatable("gui.hundred_years_war.entity_control.kills"), killText);
        // With no entity the list is empty, so drawDescriptionBox shows its loading text instead
        // of lines.
        drawDescriptionBox(graphics, descRect, entity == null
                ? java.util.List.of()
                : UnitDescriptionHelper.buildDescriptionLines(entity));
    }

    /**
     * An empty list shows centred muted loading text. Otherwise, up to four lines are drawn 12
     * pixels apart, and long lines scroll horizontally instead of wrapping.
     */
    private void drawDescriptionBox(GuiGraphics graphics, Rect rect, List<Component> lines) {
        EntityControlUiHelper.drawInsetBox(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        if (lines.isEmpty()) {
            drawCenteredMuted(graphics, Component.translatable("gui.hundred_years_war.recruitment.loading"), rect.x(), rect.y(), rect.width(), rect.height());
            return;
        }
        int y = rect.y() + 5;
        // Lines beyond the fourth are dropped. Four rows at offsets 5, 17, 29 and 41 fit within
        // the 64-pixel-high box.
        int maxLines = Math.min(4, lines.size());
        for (int i = 0; i < maxLines; i++) {
            drawScrollingLabel(graphics, lines.get(i), rect.x() + 4, y, rect.width() - 8, 0xFFF0F0F0);
            y += 12;
        }
    }

    /**
     * 绘制可滚动的标签文本
     * 如果文本宽度超过最大宽度，则通过滚动动画显示完整文本
     */
    private void drawScrollingLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        // Short text is drawn once. Longer text is drawn twice inside a scissor region, and the
        // two copies slide left together to form a continuous marquee.
        int textWidth = this.font.width(text);
        if (textWidth <= maxWidth) {
            EntityControlUiHelper.drawString(graphics, this.font, text, x, y, color);
            return;
        }
        Objects.requireNonNull(this.font);
        // The scissor band runs from one pixel above y to ten below it and spans maxWidth, so the
        // sliding copies are cut off at the box edges.
        graphics.enableScissor(x, y - 1, x + maxWidth, y + 9 + 1);
        int totalWidth = textWidth + 24;
        // Moves one pixel every 35 ms and wraps after textWidth + 24. For 300-pixel text, one full
        // loop is 324 * 35 = 11340 ms.
        int scrollPos = (int) (Util.getMillis() / 35L % totalWidth);
        int drawX = x - scrollPos;
        EntityControlUiHelper.drawString(graphics, this.font, text, drawX, y, color);
        // The second copy trails by textWidth plus a 24-pixel gap. As the first copy scrolls out,
        // the second fills the space, and the wrap back to 0 is seamless.
        EntityControlUiHelper.drawString(graphics, this.font, text, drawX + totalWidth, y, color);
        graphics.disableScissor();
    }

    private void drawCenteredMuted(GuiGraphics graphics, Component text, int x, int y, int width, int height) {
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, text, x + width / 2, y + height / 2 - 4, 0xFFB8B8B8, 0.85F);
    }

    /**
     * Applies a fresh server state to the open screen. Name, follow, horse and dismount values are
     * always replaced, but the strategy is handled specially so a pending local choice survives.
     */
    public void updateFromPacket(EntityControlScreenPacket packet) {
        this.customName = packet.getCustomName();
        this.following = packet.isFollowing();
        this.horseToggleAvailable = packet.isHorseToggleAvailable();
        this.horseEnabled = packet.isHorseEnabled();
        this.horseToggleCooldownTicks = packet.getHorseToggleCooldownTicks();
        boolean oldDismountAvailable = this.dismountAvailable;
        this.dismountAvailable = packet.isDismountAvailable();
        AttackStrategy packetStrategy = packet.getAttackStrategy();
        this.syncedAttackStrategy = packetStrategy;
        // The packet's strategy is taken if nothing is pending, or if the server already reports
        // the pending value. In the second case the pending flag is cleared because no send is
        // needed.
        if (!this.strategyDirty || this.attackStrategy == packetStrategy) {
            this.attackStrategy = packetStrategy;
            this.strategyDirty = false;
        }
        this.refreshFollowButton();
        this.refreshStrategyButton();
        this.refreshHorseButton();
        // The dismount button is only created in init, so a change in availability rebuilds all
        // widgets. The return skips the steps below because init has already refilled the name box
        // and laid out the list.
        if (oldDismountAvailable != this.dismountAvailable) {
            this.rebuildWidgets();
            return;
        }
        // The name box is not overwritten while the player is typing in it.
        if (this.nameBox != null && !this.nameBox.isFocused()) {
            this.nameBox.setValue(this.customName);
        }
        this.updateActionButtonLayout();
    }

    public int getEntityId() {
        return this.entityId;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Opening the dialog drops name-box focus so typed keys do not edit the hidden box, then hides
     * and disables the main widgets.
     */
    private void openDetailsDialog() {
        this.showDetailsDialog = true;
        this.clearNameBoxFocus();
        this.updateWidgetStates();
    }

    private void closeDetailsDialog() {
        this.showDetailsDialog = false;
        this.updateWidgetStates();
    }

    /**
     * Sends the trimmed text right away and then releases focus so shortcut keys work again.
     */
    private void applyName() {
        // 只读查看无主载具时不发送重命名包。
        if (this.nameBox == null || this.isReadOnlyUnownedVehicleView()) {
            return;
        }
        // Whitespace is trimmed before storing and sending, so "  Guard " is sent as "Guard". A
        // name made only of spaces is sent as empty.
        this.customName = this.nameBox.getValue().trim();
        ClientPacketHandler.sendEntityNameUpdatePacket(this.entityId, this.customName);
        this.clearNameBoxFocus();
    }

    /**
     * The local flag flips at once for the label and colour. The packet carries no value, so the
     * server decides the real state, and a later packet overwrites this guess.
     */
    private void toggleFollow() {
        this.following = !this.following;
        this.refreshFollowButton();
        ClientPacketHandler.sendEntityFollowTogglePacket(this.entityId);
    }

    private void refreshFollowButton() {
        if (this.followButton != null) {
            this.followButton.setMessage(this.createFollowButtonMessage());
        }
    }

    /**
     * Steps to the next AttackStrategy constant, and the last one wraps to ordinal 0. Nothing is
     * sent here. The change only becomes pending when the result differs from the synced value, so
     * cycling back to it clears the pending flag.
     */
    private void cycleStrategy() {
        AttackStrategy[] values = AttackStrategy.values();
        int nextIndex = (this.attackStrategy.ordinal() + 1) % values.length;
        this.attackStrategy = values[nextIndex];
        this.strategyDirty = this.attackStrategy != this.syncedAttackStrategy;
        this.refreshStrategyButton();
    }

    private void refreshStrategyButton() {
        if (this.strategyButton != null) {
            this.strategyButton.setMessage(this.createStrategyButtonMessage());
        }
    }

    /**
     * Ignored when unavailable or cooling down. Otherwise it flips the state, starts the local
     * cooldown, and sends the new explicit value.
     */
    private void toggleHorse() {
        if (!this.horseToggleAvailable || this.horseToggleCooldownTicks > 0) {
            return;
        }
        this.horseEnabled = !this.horseEnabled;
        // 600 ticks shows as 30 seconds in the label. The local cooldown starts before the server
        // answers, and the next packet replaces it with the server's count.
        this.horseToggleCooldownTicks = 600;
        this.refreshHorseButton();
        ClientPacketHandler.sendEntityHorseTogglePacket(this.entityId, this.horseEnabled);
    }

    private void refreshHorseButton() {
        if (this.horseButton != null) {
            this.horseButton.setMessage(this.createHorseButtonMessage());
            // Inactive while the dialog is open or while any cooldown remains.
            this.horseButton.active = !this.showDetailsDialog && this.horseToggleCooldownTicks <= 0;
        }
    }

    private Component createFollowButtonMessage() {
        return Component.translatable("gui.hundred_years_war.entity_control.follow_button",
                Component.translatable(this.following ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off"));
    }

    private Component createStrategyButtonMessage() {
        return Component.translatable("gui.hundred_years_war.entity_control.strategy_button",
                Component.translatable(this.attackStrategy.getTranslationKey()));
    }

    private Component createSkinButtonMessage() {
        return Component.translatable(canAccessSkinEditor()
                ? "gui.hundred_years_war.entity_control.skin"
                : "gui.hundred_years_war.entity_control.skin_supporter");
    }

    private Component createHorseButtonMessage() {
        Component state = Component.translatable(this.horseEnabled ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off");
        if (this.horseToggleCooldownTicks > 0) {
            // Ticks are rounded up to whole seconds at 20 ticks per second, so 19 remaining ticks
            // still show 1 second and 600 show 30.
            int seconds = Mth.ceil(this.horseToggleCooldownTicks / 20.0F);
            return Component.translatable("gui.hundred_years_war.entity_control.horse_button_cooldown", state, seconds);
        }
        return Component.translatable("gui.hundred_years_war.entity_control.horse_button", state);
    }

    /**
     * Supplied to the button as a colour callback, so the text colour follows the current state
     * without rebuilding the button.
     */
    private int getFollowTextColor() {
        return this.following ? 0xFF6DD97D : 0xFFFF7B7B;
    }

    private int getHorseTextColor() {
        return this.horseEnabled ? 0xFF6DD97D : 0xFFFF7B7B;
    }

    /**
     * Looks up the entity by id in the client level on every call. It returns null before the
     * level exists or after the entity leaves it.
     */
    private Entity getControlledEntity() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return null;
        }
        return this.minecraft.level.getEntity(this.entityId);
    }

    /**
     * The current box text is kept untrimmed in customName before switching screens. When this
     * screen is shown again and init runs, the name box is refilled with what the player typed.
     */
    private void openSupportScreen() {
        if (this.minecraft == null) {
            return;
        }
        if (this.nameBox != null) {
            this.customName = this.nameBox.getValue();
        }
        // Players with skin permission get the editor. Others get the supporter screen. Both
        // receive this screen as their parent.
        this.minecraft.setScreen(canAccessSkinEditor()
                ? new EntitySkinEditScreen(this, this.entityId)
                : new SupporterSkinScreen(this, this.entityId));
    }

    private boolean canAccessSkinEditor() {
        return EntitySkinPermissionClientManager.hasSkinPermission();
    }

    /**
     * Operate and mount first send any pending strategy, then request the action, then close.
     * onClose calls applyPendingStrategy again but finds nothing pending.
     */
    private void operateEntity() {
        this.applyPendingStrategy();
        ClientPacketHandler.sendEntityOperateRequestPacket(this.entityId);
        this.onClose();
    }

    private void mountEntity() {
        this.applyPendingStrategy();
        ClientPacketHandler.sendEntityMountRequestPacket(this.entityId);
        this.onClose();
    }

    /**
     * Unlike mount and operate, dismount keeps the screen open. The button is hidden locally at
     * once, and the list is laid out again so the gap closes.
     */
    private void dismountEntity() {
        this.applyPendingStrategy();
        this.dismountAvailable = false;
        if (this.dismountButton != null) {
            this.dismountButton.visible = false;
            this.dismountButton.active = false;
        }
        ClientPacketHandler.sendEntityDismountPacket(this.entityId);
        this.updateActionButtonLayout();
    }

    private boolean isCloseKeyPressed(int keyCode, int scanCode) {
        // The E key or the player's bound inventory key both count as the close key.
        return keyCode == GLFW.GLFW_KEY_E || (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode));
    }

    /**
     * True for a PlayerOperatedVehicle that is also a BaseCombatEntity with no owner UUID. A
     * creative-mode player with the control-all-units setting is exempt and gets full control.
     */
    private boolean isReadOnlyUnownedVehicleView() {
        return getControlledEntity() instanceof PlayerOperatedVehicle
                && getControlledEntity() instanceof BaseCombatEntity vehicle
                && vehicle.getOwnerUUID() == null
                && !(this.minecraft != null && this.minecraft.player != null && this.minecraft.player.isCreative()
                && ClientCreativeModeSettings.canControlAllUnits());
    }

    /**
     * Only BaseCombatEntity units can report a mount action, so other entities never get the
     * button.
     */
    private boolean shouldShowMountButton() {
        Entity entity = getControlledEntity();
        return entity instanceof BaseCombatEntity combatEntity && combatEntity.hasEntityControlUiMountAction();
    }

    /**
     * 根据详情弹窗状态同步主界面控件可见性和启用状态
     */
    private void updateWidgetStates() {
        // The name box stays visible in read-only mode but cannot be edited. The list buttons set
        // here are set again by updateActionButtonLayout at the end, which has the final say over
        // them.
        boolean modalActive = this.showDetailsDialog;
        boolean readOnly = this.isReadOnlyUnownedVehicleView();
        if (this.nameBox != null) {
            this.nameBox.visible = !modalActive;
            this.nameBox.setEditable(!modalActive && !readOnly);
        }
        if (this.applyNameButton != null) {
            this.applyNameButton.visible = !modalActive;
            this.applyNameButton.active = !modalActive && !readOnly;
        }
        if (this.followButton != null) {
            this.followButton.visible = !modalActive;
            this.followButton.active = !modalActive;
        }
        if (this.strategyButton != null) {
            this.strategyButton.visible = !modalActive;
            this.strategyButton.active = !modalActive;
        }
        if (this.operateButton != null) {
            this.operateButton.visible = !modalActive;
            this.operateButton.active = !modalActive;
        }
        if (this.mountButton != null) {
            this.mountButton.visible = !modalActive;
            this.mountButton.active = !modalActive;
        }
        if (this.dismountButton != null) {
            // Dismount stays hidden after a local dismount, even when the dialog closes, until a
            // packet reports it available again.
            this.dismountButton.visible = !modalActive && this.dismountAvailable;
            this.dismountButton.active = !modalActive && this.dismountAvailable;
        }
        if (this.skinButton != null) {
            this.skinButton.visible = !modalActive;
            this.skinButton.active = !modalActive;
        }
        if (this.doneButton != null) {
            this.doneButton.visible = !modalActive;
            this.doneButton.active = !modalActive;
        }
        if (this.detailButton != null) {
            this.detailButton.visible = !modalActive;
            this.detailButton.active = !modalActive;
        }
        if (this.detailCloseButton != null) {
            this.detailCloseButton.visible = modalActive;
            this.detailCloseButton.active = modalActive;
        }
        this.updateActionButtonLayout();
    }

    /**
     * The dialog is centred at 258 by 222. On a 640 by 360 screen its corner is (191, 69).
     */
    private Rect getDetailDialogRect() {
        return new Rect((this.width - 258) / 2, (this.height - 222) / 2, 258, 222);
    }

    /**
     * Fixed 144 by 96 area below the name row in the right column. init, the scroll test, the
     * frame and the layout all read it from here so they agree.
     */
    private Rect getActionListRect() {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int separatorX = contentX + 158;
        int rightColumnX = separatorX + 12;
        return new Rect(rightColumnX + 4, contentY + 55, 144, 96);
    }

    /**
     * Buttons are 18 pixels tall with 6-pixel gaps between them, plus 8 pixels of padding. Three
     * buttons need 54 + 12 + 8 = 74 pixels and fit in 96, while seven need 170.
     */
    private int getActionContentHeight() {
        if (this.actionButtons.isEmpty()) {
            return 0;
        }
        return this.actionButtons.size() * ACTION_BUTTON_HEIGHT + (this.actionButtons.size() - 1) * ACTION_BUTTON_GAP + 8;
    }

    /**
     * Overflow beyond the 96-pixel list, never negative. Seven buttons give 170 - 96 = 74 pixels
     * of scroll; three give 0, which disables scrolling and dims the bar.
     */
    private int getMaxActionScrollOffset() {
        return Math.max(0, getActionContentHeight() - getActionListRect().height());
    }

    /**
     * Stacks the list buttons from 4 pixels below the list top, shifted by the scroll offset, and
     * clips each to the list. It then applies visibility and every rule that can disable a button.
     */
    private void updateActionButtonLayout() {
        Rect rect = getActionListRect();
        int maxScroll = getMaxActionScrollOffset();
        // Re-clamped because the button count or screen size may have changed since the offset was
        // set.
        this.actionScrollOffset = Mth.clamp(this.actionScrollOffset, 0, maxScroll);
        int y = rect.y() + 4 - this.actionScrollOffset;
        for (CompactButton button : this.actionButtons) {
            button.setX(rect.x() + 4);
            button.setY(y);
            // The clip area is inset 2 pixels from the list edges and excludes the scrollbar
            // column, so buttons never draw over the frame or the thumb.
            button.setClipRect(rect.x() + 2, rect.y() + 2, rect.width() - 8, rect.height() - 4);
            // A button counts as visible if any part overlaps the inner list band. Example: with
            // the list top at 154, a button at y 140 ends at 158, which is past 156, so it stays
            // visible and is drawn clipped.
            boolean visibleInList = y + button.getHeight() > rect.y() + 2 && y < rect.y() + rect.height() - 2;
            button.visible = !this.showDetailsDialog && visibleInList;
            button.active = !this.showDetailsDialog && visibleInList;
            if (this.isReadOnlyUnownedVehicleView()
                    && (button == this.followButton
                    || button == this.strategyButton
                    || button == this.horseButton
                    || button == this.skinButton)) {
                // 只读查看无主战争器械时禁用可写行动。
                button.active = false;
            }
            // The operate button is disabled while the local player is already operating this
            // vehicle.
            if (button == this.operateButton
                    && getControlledEntity() instanceof PlayerOperatedVehicle siege
                    && this.minecraft.player != null
                    && siege.isPlayerOperating(this.minecraft.player)) {
                button.active = false;
            }
            // The helm is disabled for a galley that NavyConvoy reports as a follower.
            if (button == this.operateButton && getControlledEntity() instanceof AbstractGalleyEntity ship && NavyConvoy.isFollower(ship)) {
                button.active = false;
            }
            if (button == this.horseButton && this.horseToggleCooldownTicks > 0) {
                button.active = false;
            }
            // Checked after the general visibility rule, so a hidden dismount button stays hidden
            // even when it is scrolled into view.
            if (button == this.dismountButton && !this.dismountAvailable) {
                button.visible = false;
                button.active = false;
            }
            y += ACTION_BUTTON_HEIGHT + ACTION_BUTTON_GAP;
        }
    }

    /**
     * Half-open bounds: the right and bottom edges are outside the rect.
     */
    private boolean isMouseInRect(double mouseX, double mouseY, Rect rect) {
        return mouseX >= rect.x() && mouseX < rect.x() + rect.width() && mouseY >= rect.y() && mouseY < rect.y() + rect.height();
    }

    /**
     * The only place where the strategy is sent. In read-only view a pending choice is discarded
     * instead, so the button may still show a value that was never sent.
     */
    private void applyPendingStrategy() {
        // 只读查看无主战争器械时丢弃未提交的攻击策略。
        if (this.isReadOnlyUnownedVehicleView()) {
            this.strategyDirty = false;
            return;
        }
        if (!this.strategyDirty) {
            return;
        }
        ClientPacketHandler.sendEntityAttackStrategyUpdatePacket(this.entityId, this.attackStrategy);
        this.syncedAttackStrategy = this.attackStrategy;
        this.strategyDirty = false;
    }

    /**
     * Clears both the box's own focus and the screen's focused child, so key and character events
     * stop being routed to the box.
     */
    private void clearNameBoxFocus() {
        if (this.nameBox != null) {
            this.nameBox.setFocused(false);
        }
        this.setFocused(null);
    }

    /**
     * Plain integer rectangle, with x and y at the top-left corner, used for layout and hit tests.
     */
    private record Rect(int x, int y, int width, int height) {}
}
