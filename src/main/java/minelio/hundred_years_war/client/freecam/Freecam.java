/*
 * The RTS free camera. Toggling it on detaches the view into a FreeCamera placed at the player's
 * eyes, frees the mouse cursor for box selection and clicks, freezes the player's own movement
 * input and tells the server (FreecamTogglePacket), which may then stand a puppet in for the
 * player. While on, the camera flies with the movement keys at the configured speed times the
 * scroll-wheel multiplier, stays inside the survival range the server allows
 * (FreecamRangeLimiter), and reports its position (FreecamPositionPacket). Holding the camera
 * control button grabs the mouse so mouse movement turns the camera instead of the player.
 *
 * This class is also the client's per-tick and per-frame driver for the RTS layer: it ticks the
 * freecam key mappings, runs the mod hotkeys queued by HywInputRouter, keeps the box selection and
 * the formation drag following the cursor, draws the HUD overlays (with the sneak interaction
 * hints and the creative summon indicator) and the range boundary, and
 * ticks the client helpers that need it (command staff, castle gate sounds, muzzle effects, the
 * group path debug view, the controls of a siege engine the player operates).
 */
package minelio.hundred_years_war.client.freecam;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.FreecamKeyMapping;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.formation.FormationDragHandler;
import minelio.hundred_years_war.client.freecam.render.FreecamBoundaryRenderer;
import minelio.hundred_years_war.client.freecam.selection.ClientPuppetStateHandler;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.BuildModeHUD;
import minelio.hundred_years_war.client.freecam.ui.BuildingSelectionHUD;
import minelio.hundred_years_war.client.freecam.ui.CustomCrosshairHandler;
import minelio.hundred_years_war.client.freecam.ui.MouseControlInfoHandler;
import minelio.hundred_years_war.client.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.item.CommandStaffInfoHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.particle.GunpowderMuzzleEffects;
import minelio.hundred_years_war.client.render.GroupPathDebugRenderer;
import minelio.hundred_years_war.client.siege.SiegePlayerControlClient;
import minelio.hundred_years_war.client.sound.CastleGateSounds;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import minelio.hundred_years_war.client.utils.FreecamExternalCameraCompat;
import minelio.hundred_years_war.client.utils.ThirdPersonCompat;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class Freecam {
    public static final Minecraft MC = Minecraft.getInstance();

    /**
     * Blocks per tick at speed 1.0 and multiplier 1.0; sprinting doubles it.
     */
    private static final double BASE_SPEED = 0.5;
    /**
     * The camera position is sent at most every five ticks, and only after it moved.
     */
    private static final int POSITION_SYNC_INTERVAL = 5;

    private static FreeCamera freeCamera;
    private static boolean enabled;
    /**
     * Allowed until the server says otherwise, so a server that never sends its settings does not
     * lock the camera out.
     */
    private static boolean serverAllowed = true;
    private static boolean disableNextTick;
    private static double speedMultiplier = 1.0;
    private static boolean rotateCamera;
    private static int camRollButtonHoldTicks;
    private static boolean shouldGrabMouse;
    private static float lockedPlayerYaw;
    private static float lockedPlayerPitch;
    private static Input savedPlayerInput;
    private static Vec3 lastSentPosition;
    private static int ticksSinceSync;
    /**
     * A saved view (position, yaw, pitch) that a long press of the toggle key returns to.
     */
    private static Vec3 tripodPosition;
    private static float tripodYaw;
    private static float tripodPitch;

    private Freecam() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static FreeCamera getFreeCamera() {
        return freeCamera;
    }

    public static void toggle() {
        if (enabled) {
            disable();
        } else if (!OriginalFreecamCompat.beginChoiceIfShared()) {
            enable(null, 0.0F, 0.0F);
        }
    }

    /**
     * A long press of the toggle key: with the camera on it saves the current view as the
     * tripod; with the camera off it enters freecam at the saved tripod. False when there is no
     * tripod to go to, so the press counts as a plain toggle.
     */
    public static boolean activateTripodHandler() {
        if (enabled && freeCamera != null) {
            tripodPosition = freeCamera.position();
            tripodYaw = freeCamera.getYRot();
            tripodPitch = freeCamera.getXRot();
            notifyTripod("msg.hyw.rts_freecam.tripod_saved");
            return true;
        }
        if (tripodPosition == null) {
            return false;
        }
        enable(tripodPosition, tripodYaw, tripodPitch);
        return true;
    }

    public static boolean resetTripodHandler() {
        tripodPosition = null;
        notifyTripod("msg.hyw.rts_freecam.tripod_reset");
        return true;
    }

    public static void applyServerPermission(boolean allowed) {
        serverAllowed = allowed;
        if (!allowed && enabled) {
            disable();
            message(Component.translatable("msg.hyw.rts_freecam.not_allowed").withStyle(ChatFormatting.RED));
        }
    }

    public static void disableNextTick() {
        disableNextTick = true;
    }

    /**
     * The connection is gone, so nothing is sent; the view and the mouse return to the player and
     * all per-session state is dropped.
     */
    public static void onDisconnect() {
        if (enabled) {
            restoreView();
        }
        enabled = false;
        freeCamera = null;
        serverAllowed = true;
        disableNextTick = false;
        tripodPosition = null;
        lastSentPosition = null;
        ClientPuppetStateHandler.clearAllStates();
    }

    public static boolean isRotateCamera() {
        return rotateCamera;
    }

    public static int getCamRollButtonHoldTicks() {
        return camRollButtonHoldTicks;
    }

    public static boolean getShouldGrabMouse() {
        return shouldGrabMouse;
    }

    public static double getSpeedMultiplier() {
        return speedMultiplier;
    }

    public static void setSpeedMultiplier(double multiplier) {
        speedMultiplier = multiplier;
    }

    public static boolean isCameraControlInput(InputConstants.Key key) {
        return enabled && key != null && key.equals(HotKeyManager.getCameraControlKey().getKey());
    }

    /**
     * Press and release of the camera control button. While it is held the mouse is grabbed and
     * its movement turns the camera; the player's own look is put back every frame.
     */
    public static boolean handleCameraControlInput(InputConstants.Key key, int action) {
        if (!isCameraControlInput(key) || MC.screen != null || MC.player == null) {
            return false;
        }
        if (action == GLFW.GLFW_PRESS) {
            rotateCamera = true;
            shouldGrabMouse = true;
            lockedPlayerYaw = MC.player.getYRot();
            lockedPlayerPitch = MC.player.getXRot();
            MC.mouseHandler.grabMouse();
        } else if (action == GLFW.GLFW_RELEASE) {
            applyCameraControlRotation();
            rotateCamera = false;
            shouldGrabMouse = false;
            camRollButtonHoldTicks = 0;
            MC.mouseHandler.releaseMouse();
        }
        return true;
    }

    private static void enable(Vec3 position, float yaw, float pitch) {
        LocalPlayer player = MC.player;
        if (player == null || MC.level == null) {
            return;
        }
        if (!serverAllowed) {
            message(Component.translatable("msg.hyw.rts_freecam.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }
        freeCamera = new FreeCamera(MC.level);
        if (position == null) {
            freeCamera.moveTo(player.getX(), player.getEyeY() - freeCamera.getEyeHeight(), player.getZ(),
                    player.getYRot(), player.getXRot());
        } else {
            freeCamera.moveTo(position.x, position.y, position.z, yaw, pitch);
        }
        enabled = true;
        FreecamExternalCameraCompat.onFreecamEnable();
        ThirdPersonCompat.killFadeIn();
        MC.setCameraEntity(freeCamera);
        savedPlayerInput = player.input;
        player.input = new Input();
        MC.mouseHandler.releaseMouse();
        lastSentPosition = null;
        ticksSinceSync = POSITION_SYNC_INTERVAL;
        ClientPacketHandler.sendFreecamTogglePacket(true);
        if (HywFreecamConfig.INSTANCE.notification.notifyFreecam) {
            message(Component.translatable("msg.hyw.rts_freecam.enabled").withStyle(ChatFormatting.GREEN));
        }
    }

    private static void disable() {
        if (!enabled) {
            return;
        }
        ClientPuppetStateHandler.savePuppetSelectionState();
        enabled = false;
        restoreView();
        freeCamera = null;
        ClientPacketHandler.sendFreecamTogglePacket(false);
        if (HywFreecamConfig.INSTANCE.notification.notifyFreecam) {
            message(Component.translatable("msg.hyw.rts_freecam.disabled").withStyle(ChatFormatting.RED));
        }
    }

    private static void restoreView() {
        rotateCamera = false;
        shouldGrabMouse = false;
        camRollButtonHoldTicks = 0;
        FormationDragHandler.cancel();
        SelectionHandler selection = SelectionHandler.getInstance();
        if (selection.isSelecting()) {
            selection.endSelection();
        }
        HotKeyManager.setCurrentActive("");
        if (MC.player != null) {
            MC.setCameraEntity(MC.player);
            if (savedPlayerInput != null) {
                MC.player.input = savedPlayerInput;
            }
        }
        savedPlayerInput = null;
        FreecamExternalCameraCompat.onFreecamDisable();
        if (MC.screen == null) {
            MC.mouseHandler.grabMouse();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ModBindings.forEach(FreecamKeyMapping::tick);
        if (disableNextTick) {
            disableNextTick = false;
            disable();
        }
        if (enabled && (MC.player == null || MC.level == null || freeCamera == null || freeCamera.level() != MC.level)) {
            onDisconnect();
        }
        HotKeyManager.setQueueMode(HotKeyManager.isQueueMode());
        HotKeyManager.setCtrlMode(HywInputRouter.isPhysicalDown(HotKeyManager.getCtrlModeKey()));
        CommandWheelHandler.getInstance().handleHotkeys();
        if (enabled) {
            tickCamera();
        }
        if (MC.player != null) {
            CommandStaffHandler.getInstance().clientTick();
            CastleGateSounds.tick(MC);
            GunpowderMuzzleEffects.tick(MC);
            GroupPathDebugRenderer.tick(MC);
            SiegePlayerControlClient.tick(MC);
        }
    }

    private static void tickCamera() {
        freeCamera.setOldPosAndRot();
        if (rotateCamera) {
            camRollButtonHoldTicks++;
            applyCameraControlRotation();
        }
        Options options = MC.options;
        int forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        int strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        int vertical = (options.keyJump.isDown() ? 1 : 0) - (options.keyShift.isDown() ? 1 : 0);
        HywFreecamConfig.MovementConfig movement = HywFreecamConfig.INSTANCE.movement;
        double boost = options.keySprint.isDown() ? 2.0 : 1.0;
        double horizontal = BASE_SPEED * movement.horizontalSpeed * speedMultiplier * boost;
        double up = BASE_SPEED * movement.verticalSpeed * speedMultiplier * boost;
        float yawRad = freeCamera.getYRot() * Mth.DEG_TO_RAD;
        Vec3 flatForward = new Vec3(-Mth.sin(yawRad), 0.0, Mth.cos(yawRad));
        Vec3 flatLeft = new Vec3(Mth.cos(yawRad), 0.0, Mth.sin(yawRad));
        // DEFAULT flies along the full view vector, CREATIVE keeps forward movement level.
        Vec3 forwardDir = movement.flightMode == HywFreecamConfig.FlightMode.DEFAULT
                ? freeCamera.getLookAngle() : flatForward;
        Vec3 motion = forwardDir.scale(forward * horizontal)
                .add(flatLeft.scale(strafe * horizontal))
                .add(0.0, vertical * up, 0.0);
        if (motion.lengthSqr() > 0.0) {
            freeCamera.noPhysics = HywFreecamConfig.INSTANCE.collision.ignoreAll;
            if (freeCamera.noPhysics) {
                freeCamera.setPos(freeCamera.position().add(motion));
            } else {
                freeCamera.move(MoverType.SELF, motion);
            }
        }
        Vec3 clamped = FreecamRangeLimiter.clamp(MC.player, freeCamera.position());
        if (!clamped.equals(freeCamera.position())) {
            freeCamera.setPos(clamped.x, clamped.y, clamped.z);
        }

        SelectionHandler selection = SelectionHandler.getInstance();
        if (selection.isSelecting() && MC.screen == null) {
            selection.updateSelection(MC.mouseHandler.xpos(), MC.mouseHandler.ypos());
        }
        FormationDragHandler.updatePreview();
        ClientPuppetStateHandler.checkAndRestorePuppetSelection();
        FreecamExternalCameraCompat.keepDisabledDuringFreecam();

        ticksSinceSync++;
        Vec3 position = freeCamera.position();
        if (ticksSinceSync >= POSITION_SYNC_INTERVAL
                && (lastSentPosition == null || lastSentPosition.distanceToSqr(position) > 0.0025)) {
            ClientPacketHandler.sendFreecamPositionPacket(position);
            lastSentPosition = position;
            ticksSinceSync = 0;
        }
    }

    /**
     * Moves whatever the mouse turned the player by onto the camera, and turns the player back.
     */
    private static void applyCameraControlRotation() {
        LocalPlayer player = MC.player;
        if (!rotateCamera || player == null || freeCamera == null) {
            return;
        }
        float deltaYaw = player.getYRot() - lockedPlayerYaw;
        float deltaPitch = player.getXRot() - lockedPlayerPitch;
        if (deltaYaw == 0.0F && deltaPitch == 0.0F) {
            return;
        }
        freeCamera.setYRot(freeCamera.getYRot() + deltaYaw);
        freeCamera.setXRot(Mth.clamp(freeCamera.getXRot() + deltaPitch, -90.0F, 90.0F));
        player.setYRot(lockedPlayerYaw);
        player.setXRot(lockedPlayerPitch);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        GuiGraphics graphics = event.getGuiGraphics();
        if (MC.player == null) {
            return;
        }
        applyCameraControlRotation();
        CommandStaffInfoHandler.getInstance().renderCommandStaffInfo(graphics);
        renderInteractionHints(graphics);
        if (!enabled || MC.screen != null) {
            return;
        }
        if (ClientModConfig.shouldShowRtsKeyHints()) {
            MouseControlInfoHandler.getInstance().renderMouseControlInfo(graphics);
        }
        BuildingSelectionHUD.render(graphics);
        BuildModeHUD.render(graphics);
        UIButtonOverlay.render(graphics);
        SelectionHandler.getInstance().renderSelectionBox();
        CustomCrosshairHandler.getInstance().renderCustomCrosshair(graphics);
    }

    /**
     * Above the hotbar: while sneaking, what a sneak use (recall into the scroll, once the server allows it) or
     * sneak attack (the equipment action) would do to the looked-at unit, horse or camel; in creative with a scroll
     * or staff in hand, whose side summons take.
     */
    private static void renderInteractionHints(GuiGraphics graphics) {
        List<Component> lines = new ArrayList<>();
        if (MC.player.isShiftKeyDown() && EquipmentReplacementClientHelper.shouldShowScrollRecallHint(MC)) {
            lines.add(Component.translatable("hud.hundred_years_war.scroll_recall_hint"));
        }
        EquipmentInteractionHintAction action = EquipmentReplacementClientHelper.getInteractionHintAction(MC);
        if (MC.player.isShiftKeyDown() && action != EquipmentInteractionHintAction.NONE) {
            lines.add(Component.translatable("hud.hundred_years_war.equipment_hint." + action.name().toLowerCase(Locale.ROOT)));
        }
        if (ClientCreativeModeSettings.shouldShowSummonIndicator()) {
            lines.add(Component.translatable(ClientCreativeModeSettings.hasCustomScrollSummonOwner() ? "hud.hundred_years_war.creative_summon_relation.custom"
                    : ClientCreativeModeSettings.isSummonFriendly() ? "hud.hundred_years_war.creative_summon_relation.friendly"
                    : "hud.hundred_years_war.creative_summon_relation.hostile"));
        }
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawCenteredString(MC.font, lines.get(i), MC.getWindow().getGuiScaledWidth() / 2, MC.getWindow().getGuiScaledHeight() - 59 - 10 * i, 0xFFFFFF);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (enabled && event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            FreecamBoundaryRenderer.render(event.getCamera());
        }
    }

    private static void notifyTripod(String key) {
        if (HywFreecamConfig.INSTANCE.notification.notifyTripod) {
            message(Component.translatable(key));
        }
    }

    private static void message(Component component) {
        if (MC.player != null) {
            MC.player.displayClientMessage(component, true);
        }
    }
}
