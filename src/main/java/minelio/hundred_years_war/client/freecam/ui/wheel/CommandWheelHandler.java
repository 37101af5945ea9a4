/*
 * Opens, holds and closes the radial command wheel, and keeps the client state the wheel's
 * commands share: the hit under the cursor when the wheel opened, the time of the last command
 * (command markers stay visible for a while after one), the formation choice and spacing that the
 * server stores per player, and the selection preview shown while a wedge is hovered.
 *
 * The wheel opens on a press of its trigger key. Releasing the trigger after a real hold activates
 * the hovered wedge; a quick tap instead leaves the wheel open for browsing with the mouse, and the
 * next press of the trigger closes it. handleHotkeys runs the mod's keyboard hotkeys once per
 * client tick: arming click commands, the mode toggles sent through ClientPacketHandler, and the
 * build-mode and tool keys.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.RtsHorseModeClientState;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * The single instance holds all wheel state. Only the selection preview is guarded against
 * concurrent access; the other fields are plain fields that are read and written directly by
 * whichever thread calls these methods.
 */
public final class CommandWheelHandler {
    /**
     * A trigger released sooner than this after opening counts as a tap.
     */
    private static final long TAP_MILLIS = 250L;
    /**
     * Command markers stay drawn outside freecam for this long after a wheel command.
     */
    private static final long COMMAND_EFFECT_MILLIS = 5000L;
    /**
     * Length in blocks of the wheel's ray. Its square, 40 000, is also the entity search limit
     * when the block trace finds nothing.
     */
    private static final double WHEEL_TRACE_RANGE = 200.0;

    /**
     * Created on first use by getInstance, which is synchronized so that two first callers cannot
     * each create an instance.
     */
    private static CommandWheelHandler instance;

    /**
     * Each constant reads its KeyMapping through a supplier at call time, so a key rebound after
     * class loading is still matched and still checked for being held.
     */
    public enum OpenTrigger {
        COMMAND_WHEEL(HotKeyManager::getCommandWheelKey),
        FORMATION_TOGGLE(HotKeyManager::getFormationToggleKey);

        private final Supplier<KeyMapping> mapping;

        OpenTrigger(Supplier<KeyMapping> mapping) {
            this.mapping = mapping;
        }

        /**
         * A null mapping never matches. Otherwise the bound key must equal the given key exactly.
         */
        boolean matches(InputConstants.Key key) {
            KeyMapping keyMapping = mapping.get();
            return keyMapping != null && keyMapping.getKey().equals(key);
        }
    }

    /**
     * Null while no wheel is open through this handler. The browsing press and release handlers
     * return false while it is null, which lets those keys go on to normal handling.
     */
    private OpenTrigger openTrigger;
    /**
     * True from opening until the trigger's release is handled. releaseCommandWheel refuses to act
     * while it is false, so one hold runs at most one wedge.
     */
    private boolean triggerHeld;
    /**
     * Set when the wheel is browsed with the mouse. That happens after a tap, after a release that
     * opened a submenu, or when the trigger was already up at opening.
     */
    private boolean browsingAfterRelease;
    private long openedAt;
    /**
     * Screen cursor position at opening, or -1 when the mouse was grabbed. The cursor ray is used
     * only when this is non-negative and freecam is enabled.
     */
    private double openCursorX = -1;
    private double openCursorY = -1;
    /**
     * Computed once at opening and kept for the wheel's commands. Moving the cursor afterwards
     * does not change it.
     */
    private HitResult lastHitResult;
    /**
     * Starts at half of Long.MIN_VALUE, so now minus it cannot overflow and is far above
     * COMMAND_EFFECT_MILLIS. This keeps markers hidden before any command has been given.
     */
    private long lastCommandTime = Long.MIN_VALUE / 2;
    private boolean following;
    /**
     * Kept at 1 or more by selectFormationSpacingMultiplier, which also sends each new value to
     * the server.
     */
    private int formationSpacingMultiplier = 1;
    /**
     * Mirrors the choice stored on the server. applyServerFormation overwrites this field together
     * with lastNonNoneFormation.
     */
    private String currentFormation = FormationTypes.NONE;
    private String lastNonNoneFormation = "tight";
    /**
     * The set is synchronized, so a single contains call is guarded. The setters also lock the set
     * so that the clear, the refill and the flag change happen as one step for anyone else holding
     * the lock.
     */
    private final Set<Entity> selectionPreview = Collections.synchronizedSet(new HashSet<>());
    /**
     * Volatile, so a read from another thread sees the latest value without taking the set's lock.
     */
    private volatile boolean selectionPreviewActive;
    /**
     * These three fields record the mode each toggle hotkey last sent. They are the starting point
     * when no selected unit can report its own mode.
     */
    private ShieldUseMode lastShieldMode = ShieldUseMode.AUTO;
    private RangedAttackMode lastArcherMode = RangedAttackMode.AUTO;
    private CombatFormMode lastCombatForm = CombatFormMode.AUTO;

    private CommandWheelHandler() {
    }

    public static synchronized CommandWheelHandler getInstance() {
        if (instance == null) {
            instance = new CommandWheelHandler();
        }
        return instance;
    }

    /**
     * Called once from client setup; the input and tick hooks live in HywInputRouter and Freecam.
     */
    public static void init() {
        // Creates the instance ahead of its first use; every later getInstance call returns this
        // same object.
        getInstance();
        HywLogger.LOGGER.debug("Command wheel ready");
    }

    // ------------------------------------------------------------------ opening and closing

    public void openCommandWheel() {
        openCommandWheel(OpenTrigger.COMMAND_WHEEL);
    }

    private void openCommandWheel(OpenTrigger trigger) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, nothing happens and the state of any earlier opening is left
        // untouched.
        if (minecraft.player == null) {
            return;
        }
        // A grabbed mouse means the cursor position has no screen meaning, so -1 marks it and the
        // trace goes straight ahead from the camera.
        boolean freeCursor = !minecraft.mouseHandler.isMouseGrabbed();
        openCursorX = freeCursor ? minecraft.mouseHandler.xpos() : -1;
        openCursorY = freeCursor ? minecraft.mouseHandler.ypos() : -1;
        // This runs after the cursor fields are stored because performWheelRayTrace reads them. In
        // the reverse order it would trace through the previous opening's cursor.
        lastHitResult = performWheelRayTrace();
        following = false;
        openTrigger = trigger;
        openedAt = Util.getMillis();
        // The formation toggle trigger opens the same screen in its formation variant.
        minecraft.setScreen(new CommandWheelUI(trigger == OpenTrigger.FORMATION_TOGGLE));
        // A trigger already up again (a tap shorter than a tick) leaves the wheel open to browse.
        triggerHeld = HywInputRouter.isPhysicalDown(trigger.mapping.get());
        // Example: a key pressed and released within one tick reads as not down here. triggerHeld
        // is then false and browsing is true, so the late release is ignored by
        // releaseCommandWheel, and the next press closes the wheel.
        browsingAfterRelease = !triggerHeld;
    }

    /**
     * Trigger state and the preview are reset first. The screen is cleared only if it is still the
     * wheel, so a screen that has since replaced the wheel stays open.
     */
    public void closeCommandWheel() {
        openTrigger = null;
        triggerHeld = false;
        browsingAfterRelease = false;
        clearSelectionPreview();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof CommandWheelUI) {
            minecraft.setScreen(null);
        }
    }

    /**
     * The held trigger came up. A tap keeps the wheel open for browsing; after a hold the hovered
     * wedge runs, and a wedge that opens a submenu also switches to browsing. False when this
     * release does not belong to an open wheel.
     */
    public boolean releaseCommandWheel(OpenTrigger trigger) {
        // Returns false and changes nothing when there is no wheel, no pending hold, or the
        // release comes from the other trigger.
        if (!isWheelOpen() || !triggerHeld || trigger != openTrigger) {
            return false;
        }
        triggerHeld = false;
        // Example: a wheel opened at 10 000 ms and released at 10 200 gives 200 < 250, which is a
        // tap. A release at 10 300 runs the hovered wedge instead.
        if (Util.getMillis() - openedAt < TAP_MILLIS) {
            browsingAfterRelease = true;
            return true;
        }
        // isWheelOpen above has established that the current screen is a CommandWheelUI, so this
        // cast holds.
        CommandWheelUI wheel = (CommandWheelUI) Minecraft.getInstance().screen;
        if (wheel.releaseHoveredOption()) {
            browsingAfterRelease = true;
        }
        // Returns true whenever the release belonged to the wheel, even when no wedge ran, so
        // callers can treat the key event as consumed.
        return true;
    }

    /**
     * The open screen decides whether a wheel is open. The fields can outlive a wheel that was
     * closed another way, which is why isBrowsingAfterRelease also checks the screen.
     */
    public boolean isWheelOpen() {
        return Minecraft.getInstance().screen instanceof CommandWheelUI;
    }

    public boolean isBrowsingAfterRelease() {
        return browsingAfterRelease && isWheelOpen();
    }

    /**
     * Presses of the trigger while the wheel is open are the wheel's: a held key's repeats are
     * swallowed, and a fresh press while browsing closes the wheel.
     */
    public boolean handleBrowsingTriggerPress(InputConstants.Key key) {
        if (openTrigger == null || !openTrigger.matches(key)) {
            return false;
        }
        // While the trigger is still held, a matching press is a key repeat: it is swallowed
        // without closing the wheel.
        if (browsingAfterRelease) {
            closeCommandWheel();
        }
        return true;
    }

    public boolean handleBrowsingTriggerRelease(InputConstants.Key key) {
        if (openTrigger == null || !openTrigger.matches(key)) {
            return false;
        }
        // A matching release is always consumed. It only resolves the wheel while a hold is
        // pending, so a release after a tap does nothing more.
        if (triggerHeld) {
            releaseCommandWheel(openTrigger);
        }
        return true;
    }

    // ------------------------------------------------------------------ command feedback

    public void recordCommandTime() {
        // Starts the COMMAND_EFFECT_MILLIS window that shouldRenderCommandEffect checks.
        lastCommandTime = Util.getMillis();
    }

    public boolean shouldRenderCommandEffect() {
        // Example: after a command at 20 000 ms, markers are drawn until 24 999 and hidden from 25
        // 000 on, unless a wheel is open.
        return isWheelOpen() || Util.getMillis() - lastCommandTime < COMMAND_EFFECT_MILLIS;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    // ------------------------------------------------------------------ ray traces

    public HitResult getLastHitResult() {
        return lastHitResult;
    }

    public HitResult performWheelRayTrace() {
        // Controlled units count, only living entities count, and a miss is allowed, so the result
        // is null only without a player or level.
        return performWheelRayTrace(false, false, true);
    }

    /**
     * Traces from the camera through the cursor as it was when the wheel opened (or straight ahead
     * when the mouse was grabbed). The nearest entity in front of the first block wins; units the
     * player controls are skipped when ignoreControlledEntities is set, and non-living entities
     * count only with includeNonLiving. Without an entity, the block hit is returned, and a miss at
     * the end of the ray only when allowMiss is set (otherwise null).
     */
    public HitResult performWheelRayTrace(boolean ignoreControlledEntities, boolean includeNonLiving, boolean allowMiss) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 start = camera.getPosition();
        // Freecam with a known cursor traces through the screen point. Otherwise the camera's
        // pitch and yaw give the look direction.
        Vec3 direction = openCursorX >= 0 && Freecam.isEnabled()
                ? SelectionHandler.getInstance().screenToWorld(openCursorX, openCursorY, minecraft)
                : Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        Vec3 end = start.add(direction.scale(WHEEL_TRACE_RANGE));
        // The OUTLINE shape and Fluid.ANY make the ray stop at block outlines and at any fluid
        // surface.
        BlockHitResult blockHit = minecraft.level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY, player));
        // Entities beyond the first block hit are excluded by passing its squared distance as the
        // limit. On a miss the whole range, 200 squared, is searched.
        double blockDistSqr = blockHit.getType() == HitResult.Type.MISS
                ? WHEEL_TRACE_RANGE * WHEEL_TRACE_RANGE : blockHit.getLocation().distanceToSqr(start);
        Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : player;
        // The box covering the whole segment is grown by one block so that entities touching the
        // line are candidates. getEntityHitResult then tests each candidate against the ray itself
        // and keeps the nearest.
        AABB searchBox = new AABB(start, end).inflate(1.0);
        // The predicate rejects the player, the viewer, spectators, non-pickable entities,
        // non-living ones unless includeNonLiving is set, puppets owned by this player, and
        // controlled units when ignoreControlledEntities is set.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(viewer, start, end, searchBox, entity ->
                entity != player && entity != viewer && !entity.isSpectator() && entity.isPickable()
                        && (includeNonLiving || entity instanceof LivingEntity)
                        && !(entity instanceof IPuppet puppet && player.getUUID().equals(puppet.getOwnerUUID()))
                        && !(ignoreControlledEntities && SelectionHandler.getInstance().hasControl(entity)),
                blockDistSqr);
        if (entityHit != null) {
            return entityHit;
        }
        // A block hit is always returned. A pure miss becomes null only when allowMiss is false.
        if (blockHit.getType() == HitResult.Type.MISS && !allowMiss) {
            return null;
        }
        return blockHit;
    }

    // ------------------------------------------------------------------ formations

    public int getFormationSpacingMultiplier() {
        return formationSpacingMultiplier;
    }

    public void selectFormationSpacingMultiplier(int multiplier) {
        // Values below 1 become 1, so 0 or -3 both give 1. The clamped value is the one sent to
        // the server.
        formationSpacingMultiplier = Math.max(1, multiplier);
        ClientPacketHandler.sendFormationSpacingUpdate(formationSpacingMultiplier);
    }

    /**
     * The shape a direct placement uses: the current formation, or the last real one when the
     * current choice is none.
     */
    public String getPreferredFormationType() {
        // Example: with the current choice none and the last real shape "tight", the result is
        // "tight". The stored fallback is passed through sanitizeNonNone again on every read.
        return FormationTypes.isActive(currentFormation) ? currentFormation : FormationTypes.sanitizeNonNone(lastNonNoneFormation);
    }

    public void applyServerFormation(String current, String lastNonNone) {
        // Both server values go through FormationTypes' sanitizers before they are stored.
        currentFormation = FormationTypes.sanitize(current);
        lastNonNoneFormation = FormationTypes.sanitizeNonNone(lastNonNone);
    }

    /**
     * Groups every controlled selected unit into one new formation of the given shape, facing the
     * camera's yaw. False when nothing controllable is selected.
     */
    public boolean selectFormation(String formationType) {
        // Only living BaseCombatEntity selections that the player controls are counted, as
        // selectedUnits filters them.
        List<BaseCombatEntity> units = selectedUnits();
        if (units.isEmpty()) {
            return false;
        }
        String type = FormationTypes.sanitizeNonNone(formationType);
        // A fresh random UUID names the group, so each call forms a new group even with the same
        // units and the same shape.
        ClientPacketHandler.sendFormationGroupUpdate(ids(units), UUID.randomUUID(), type, cameraYaw());
        currentFormation = type;
        lastNonNoneFormation = type;
        // The local choice is updated first and then reported, so the server's stored copy matches
        // what the client now shows.
        ClientPacketHandler.sendFormationSelectionUpdate(currentFormation, lastNonNoneFormation);
        recordCommandTime();
        return true;
    }

    public boolean dissolveSelectedFormations() {
        // Only units that are already in a group are sent. Ungrouped selected units are left out
        // of the packet.
        List<BaseCombatEntity> grouped = selectedUnits().stream().filter(BaseCombatEntity::hasFormationGroup).toList();
        if (grouped.isEmpty()) {
            return false;
        }
        // A null group id with the NONE shape takes the units out of their groups.
        // lastNonNoneFormation is kept, so direct placement still uses the previous shape.
        ClientPacketHandler.sendFormationGroupUpdate(ids(grouped), null, FormationTypes.NONE);
        currentFormation = FormationTypes.NONE;
        ClientPacketHandler.sendFormationSelectionUpdate(currentFormation, lastNonNoneFormation);
        recordCommandTime();
        return true;
    }

    /**
     * Needs at least two components: distinct formation groups, with all ungrouped units counting
     * as one more.
     */
    public boolean createCombinedFormationForSelection() {
        // Each group id is one component, and every ungrouped unit adds the shared marker "loose".
        // Units whose formation type is "march" are skipped. Example: two units in group A and
        // three loose units give {A, loose}, two components, so the request is sent; five loose
        // units alone give one component, so the method returns false.
        Set<Object> components = new HashSet<>();
        for (BaseCombatEntity unit : selectedUnits()) {
            if (!"march".equals(unit.getFormationType())) {
                components.add(unit.hasFormationGroup() ? unit.getFormationGroupId() : "loose");
            }
        }
        if (components.size() < 2) {
            return false;
        }
        // Only the create flag and the camera yaw go into this packet; no unit ids are sent.
        ClientPacketHandler.sendCombinedFormationUpdate(true, cameraYaw());
        recordCommandTime();
        return true;
    }

    public boolean dissolveCombinedFormationsForSelection() {
        // Nothing is sent unless at least one selected controlled unit is already in a combined
        // formation.
        if (selectedUnits().stream().noneMatch(BaseCombatEntity::hasCombinedFormation)) {
            return false;
        }
        ClientPacketHandler.sendCombinedFormationUpdate(false, cameraYaw());
        recordCommandTime();
        return true;
    }

    // ------------------------------------------------------------------ selection preview

    public void setSelectionPreview(List<Entity> entities) {
        synchronized (selectionPreview) {
            selectionPreview.clear();
            // A null list simply empties the preview.
            if (entities != null) {
                selectionPreview.addAll(entities);
            }
            // An empty list leaves the preview inactive, so renderers checking the flag skip it.
            selectionPreviewActive = !selectionPreview.isEmpty();
        }
    }

    public void clearSelectionPreview() {
        synchronized (selectionPreview) {
            selectionPreview.clear();
            selectionPreviewActive = false;
        }
    }

    public boolean isSelectionPreviewActive() {
        return selectionPreviewActive;
    }

    /**
     * True only for members of the last non-empty list given to setSelectionPreview, until the
     * next clear.
     */
    public boolean isPreviewSelectionEntity(Entity entity) {
        return selectionPreview.contains(entity);
    }

    // ------------------------------------------------------------------ hotkeys

    /**
     * Runs once per client tick. Every queued click of every mod hotkey is taken here, so none can
     * pile up; mouse-only keys (select, move, camera control) and the tool keys that have their
     * own tick handlers are left to them.
     */
    public void handleHotkeys() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // These clicks are discarded because their actions happen in the mouse hook. Draining them
        // each tick keeps old clicks from being consumed later.
        drain(HotKeyManager.getSelectCommandKey());
        drain(HotKeyManager.getMoveCommandKey());
        drain(HotKeyManager.getCameraControlKey());
        drain(HotKeyManager.getQueueModeCommandKey());
        drain(HotKeyManager.getCtrlModeKey());

        KeyMapping wheelKey = HotKeyManager.getCommandWheelKey();
        // Every queued click tries to open the wheel. Once one succeeds, the wheel is the current
        // screen, so canOpenWheel rejects the rest in the same tick.
        while (HywInputRouter.consumeClick(wheelKey)) {
            // A mouse-bound wheel key is opened directly by the mouse hook.
            if (wheelKey.getKey().getType() != InputConstants.Type.MOUSE && canOpenWheel(minecraft)) {
                openCommandWheel(OpenTrigger.COMMAND_WHEEL);
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getFormationToggleKey())) {
            if (canOpenWheel(minecraft)) {
                openCommandWheel(OpenTrigger.FORMATION_TOGGLE);
            }
        }
        // This toggle and the others up to the build-mode key act in and out of freecam.
        while (HywInputRouter.consumeClick(HotKeyManager.getTeamColorToggleKey())) {
            HotKeyManager.toggleTeamColorMode();
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getRtsKeyHintsToggleKey())) {
            ClientModConfig.toggleRtsKeyHints();
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getRotateTemplateKey())) {
            rotateBuildingTemplate(player.getMainHandItem());
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getTransportActionKey())) {
            ClientPacketHandler.sendTransportActionPacket(true);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getSummonRelationToggleKey())) {
            toggleSummonRelation(player);
        }

        // Read once per tick. Outside freecam the build-mode and select-all clicks are still
        // consumed but ignored.
        boolean rts = Freecam.isEnabled();
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildModeToggleKey())) {
            if (rts) {
                HotKeyManager.toggleBuildMode();
            }
        }
        // sendBuildingAction itself requires freecam, build mode and a selected building;
        // otherwise the click is dropped.
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingDestroyKey())) {
            sendBuildingAction(BuildingActionPacket.Action.DESTROY);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingDemolishKey())) {
            sendBuildingAction(BuildingActionPacket.Action.DEMOLISH);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getBuildingRepairKey())) {
            sendBuildingAction(BuildingActionPacket.Action.REPAIR);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getSelectAllUnitsKey())) {
            if (rts) {
                int count = SelectionHandler.getInstance().selectAllControllableEntities();
                player.displayClientMessage(Component.translatable("message.hundred_years_war.selection.select_all", count), true);
            }
        }

        // The rest act on the selected units, in freecam only.
        boolean commands = rts && SelectionHandler.getInstance().hasSelectedEntities();
        while (HywInputRouter.consumeClick(HotKeyManager.getAttackCommandKey())) {
            // Arming only sets the pending click command and shows its label in the action bar;
            // nothing is sent to the server and no command time is recorded.
            if (commands) arm("attack", "msg.hyw.moveAttack", ChatFormatting.RED);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getBombardPositionKey())) {
            if (commands) arm("bombard", "msg.hyw.bombard", ChatFormatting.RED);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getUnloadPassengersKey())) {
            if (commands) arm("unload", "msg.hyw.unloadpassengers", ChatFormatting.YELLOW);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getFormationFacingKey())) {
            if (commands) arm("formation_facing", "msg.hyw.formationFacing", ChatFormatting.YELLOW);
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getPatrolToggleKey())) {
            if (commands) {
                HotKeyManager.togglePatrolMode();
                // The pending command becomes "patrol" when patrol mode turns on and is cleared
                // when it turns off.
                HotKeyManager.setCurrentActive(HotKeyManager.isPatrolMode() ? "patrol" : "");
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getHoldCommandKey())) {
            if (commands) {
                ClientPacketHandler.sendCommandPacket("hold", false);
                sent("msg.hyw.hold", ChatFormatting.BLUE);
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getCancelCommandKey())) {
            if (commands) {
                // Cancelling clears the pending click command, tells the server, and removes every
                // command marker drawn by the selection handler.
                HotKeyManager.setCurrentActive("");
                ClientPacketHandler.sendCommandPacket("cancel", false);
                SelectionHandler.ClearAllRendering();
                player.displayClientMessage(Component.translatable("msg.hyw.action")
                        .append(Component.translatable("msg.hyw.cancel").withStyle(ChatFormatting.GRAY)), true);
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getShieldModeToggleKey())) {
            if (commands) toggleShieldMode();
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getArcherAttackModeToggleKey())) {
            if (commands) toggleArcherAttackMode();
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getCombatFormToggleKey())) {
            if (commands) toggleCombatForm();
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getSiegeModeToggleKey())) {
            if (commands) {
                // The mode is toggled locally first, and the resulting state is what the packet
                // sends.
                HotKeyManager.toggleSiegeMode();
                ClientPacketHandler.sendSiegeModeTogglePacket(HotKeyManager.isSiegeMode());
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getHorseModeToggleKey())) {
            if (commands) {
                // toggleTargetState works out the new mounted state from the selection and returns
                // it; the packet and the message both use that result.
                boolean mounted = RtsHorseModeClientState.toggleTargetState(SelectionHandler.getInstance().getSelectedEntities());
                ClientPacketHandler.sendHorseModeTogglePacket(mounted);
                modeMessage("msg.hyw.horseMode", mounted ? "msg.hyw.true" : "msg.hyw.false");
            }
        }
        while (HywInputRouter.consumeClick(HotKeyManager.getDismountKey())) {
            if (commands) {
                ClientPacketHandler.sendDismountSelectedPacket();
                sent("msg.hyw.dismount", ChatFormatting.YELLOW);
            }
        }
    }

    private void toggleShieldMode() {
        // The first selected controlled unit supplies the current mode, falling back to the last
        // mode sent. next() of that mode is what gets sent and remembered.
        ShieldUseMode current = selectedUnits().stream().findFirst().map(BaseCombatEntity::getShieldUseMode).orElse(lastShieldMode);
        lastShieldMode = current.next();
        ClientPacketHandler.sendShieldModeUpdatePacket(lastShieldMode);
        modeMessage("msg.hyw.shieldMode", lastShieldMode.getStateKey());
    }

    private void toggleArcherAttackMode() {
        RangedAttackMode current = lastArcherMode;
        // The first unit in selection order that is either archer type decides the current mode.
        // Later units are ignored, and with none the last sent mode is used.
        for (BaseCombatEntity unit : selectedUnits()) {
            if (unit instanceof ArcherEntity archer) {
                current = archer.getAttackMode();
                break;
            }
            if (unit instanceof DualFormArcherEntity dual) {
                current = dual.getAttackMode();
                break;
            }
        }
        lastArcherMode = current.next();
        ClientPacketHandler.sendArcherAttackModeUpdatePacket(lastArcherMode);
        modeMessage("msg.hyw.archerAttackMode", lastArcherMode.getStateKey());
    }

    /**
     * Cycles auto, ranged, melee in declaration order.
     */
    private void toggleCombatForm() {
        CombatFormMode current = lastCombatForm;
        for (BaseCombatEntity unit : selectedUnits()) {
            if (unit instanceof DualFormArcherEntity dual) {
                current = dual.getCombatFormMode();
                break;
            }
        }
        CombatFormMode[] modes = CombatFormMode.values();
        // Example: with three modes, ordinal 2 gives (2 + 1) % 3 = 0, which wraps back to the
        // first mode.
        lastCombatForm = modes[(current.ordinal() + 1) % modes.length];
        ClientPacketHandler.sendCombatFormUpdatePacket(lastCombatForm);
        modeMessage("msg.hyw.combatForm", lastCombatForm.getStateKey());
    }

    /**
     * The building tool keeps its template as "id|rotation|…"; R turns the preview by 90 degrees.
     */
    private static void rotateBuildingTemplate(ItemStack stack) {
        if (!(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }
        String selected = BuildingToolItem.getSelectedTemplate(stack);
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so rebuilding the string preserves every field
        // after the rotation exactly.
        String[] parts = selected.split("\\|", -1);
        int rotation = 0;
        // A missing or non-numeric rotation field counts as 0.
        if (parts.length > 1) {
            try {
                rotation = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
                rotation = 0;
            }
        }
        // floorMod keeps the result within 0 to 359, even for a negative stored value. Example:
        // "id|270|x" becomes "id|0|x", "id|-90" becomes "id|0", and "id" becomes "id|90".
        StringBuilder rotated = new StringBuilder(parts[0]).append('|').append(Math.floorMod(rotation + 90, 360));
        for (int i = 2; i < parts.length; i++) {
            rotated.append('|').append(parts[i]);
        }
        BuildingToolItem.setSelectedTemplate(stack, rotated.toString());
    }

    private static void toggleSummonRelation(LocalPlayer player) {
        // The flag is flipped locally before the update is sent. The unchanged control-all setting
        // travels in the same packet.
        boolean friendly = !ClientCreativeModeSettings.isSummonFriendly();
        ClientCreativeModeSettings.setSummonFriendly(friendly);
        ClientPacketHandler.sendCreativeSettingsUpdate(friendly, ClientCreativeModeSettings.canControlAllUnits());
        player.displayClientMessage(Component.translatable(friendly
                ? "msg.hyw.summon_relation.friendly" : "msg.hyw.summon_relation.hostile"), true);
    }

    private static void sendBuildingAction(BuildingActionPacket.Action action) {
        UUID buildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
        if (buildingId != null && Freecam.isEnabled() && HotKeyManager.isBuildModeEnabled()) {
            ClientPacketHandler.sendBuildingActionPacket(buildingId, action);
        }
    }

    private static boolean canOpenWheel(Minecraft minecraft) {
        // The wheel opens only when no other screen is showing and build mode is off.
        return minecraft.screen == null && !HotKeyManager.isBuildModeEnabled();
    }

    private static void drain(KeyMapping mapping) {
        while (HywInputRouter.consumeClick(mapping)) {
            // handled by the mouse hook
        }
    }

    /**
     * Static and records no command time, because arming sends nothing yet.
     */
    private static void arm(String command, String labelKey, ChatFormatting color) {
        HotKeyManager.setCurrentActive(command);
        message(Component.translatable("msg.hyw.action").append(Component.translatable(labelKey).withStyle(color)));
    }

    /**
     * Both this and modeMessage record the command time, which starts the marker window.
     */
    private void sent(String labelKey, ChatFormatting color) {
        message(Component.translatable("msg.hyw.send")
                .append(Component.translatable(labelKey).withStyle(color))
                .append(Component.translatable("msg.hyw.command")));
        recordCommandTime();
    }

    private void modeMessage(String labelKey, String stateKey) {
        MutableComponent text = Component.translatable(labelKey).append(Component.translatable(stateKey).withStyle(ChatFormatting.YELLOW));
        message(text);
        recordCommandTime();
    }

    private static void message(Component component) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(component, true);
        }
    }

    /**
     * Returns a new list on each call, in selection order, holding only living BaseCombatEntity
     * units that the player controls.
     */
    private static List<BaseCombatEntity> selectedUnits() {
        List<BaseCombatEntity> units = new ArrayList<>();
        SelectionHandler selection = SelectionHandler.getInstance();
        for (Entity entity : selection.getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity unit && unit.isAlive() && selection.hasControl(unit)) {
                units.add(unit);
            }
        }
        return units;
    }

    private static List<UUID> ids(List<? extends Entity> entities) {
        return entities.stream().map(Entity::getUUID).toList();
    }

    /**
     * The yaw comes from the camera rather than the player, so in freecam formations face the way
     * the camera looks.
     */
    private static float cameraYaw() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
    }
}
