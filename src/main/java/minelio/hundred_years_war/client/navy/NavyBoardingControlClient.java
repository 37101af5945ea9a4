/*
 * Turns key and mouse events into naval command packets. A static list of pending initiator ship
 * UUIDs and the "navy_board" active-hotkey state form a two-step flow: a link key press on
 * controlled ships fills the list, then a later click or link press calls confirm, which sends one
 * BOARD packet per initiator. A right click, another command key or a change of active hotkey
 * clears the list. The move, patrol, unload and bombard helpers cast a 200-block ray and turn the
 * naval surface it hits into a NavyAnchor. The ray runs from the free camera through the cursor,
 * or from the main camera along its view. A mouse button whose press was handled is remembered so
 * that its release is swallowed too.
 */
package minelio.hundred_years_war.client.navy;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.army.ArmyPossessionClient;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.mixins.ChatComponentInvoker;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.network.packets.NavyCommandPacket;

/** Client input for ship boarding: picking initiators, picking a target and sending naval commands. */
public final class NavyBoardingControlClient {
    /**
     * Ship UUIDs waiting for a boarding target. The list is non-empty only during target
     * selection, holds at most 16 entries when handleInput fills it, and feeds the pickShip filter
     * in confirm so an initiator is never its own target.
     */
    private static final List<UUID> initiators = new ArrayList<>();
    /**
     * Mouse key whose press this class handled. Its next release (action 0) is consumed and the
     * field is cleared.
     */
    private static InputConstants.Key consumedClick;
    /**
     * Level seen on the last handleInput call. A different level, including null, drops pending
     * initiators and the consumed click.
     */
    private static ClientLevel pickLevel;

    private NavyBoardingControlClient() {
    }

    /**
     * Casts a 200-block naval surface ray. In freecam it starts at the free camera's eye and goes
     * through the cursor's screen position; otherwise it follows the main camera's pitch and yaw.
     * Returns null with no level or player, or when NavySurfaceQuery.ray finds nothing.
     */
    @Nullable
    public static NavySurfaceQuery.Hit pick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return null;
        }
        Vec3 origin;
        Vec3 direction;
        if (Freecam.isEnabled()) {
            origin = Freecam.getFreeCamera().getEyePosition(0.0F);
            direction = SelectionHandler.getInstance().screenToWorld(client.mouseHandler.xpos(), client.mouseHandler.ypos(), client);
        } else {
            Camera camera = client.gameRenderer.getMainCamera();
            origin = camera.getPosition();
            direction = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        }
        return NavySurfaceQuery.ray(client.level, client.player, origin, origin.add(direction.scale(200.0)));
    }

    /**
     * Re-aims the ray from the main camera at a known world point, so an earlier hit is resolved
     * again against naval surfaces. With no point it falls back to pick. A point whose squared
     * distance is under 1e-8 gives no usable direction and yields null. For example, camera
     * (0,64,0) and point (10,64,0) give a ray ending at (200,64,0).
     */
    @Nullable
    private static NavySurfaceQuery.Hit pickToward(@Nullable Vec3 blockLocation) {
        if (blockLocation == null) {
            return pick();
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return null;
        }
        Vec3 origin = client.gameRenderer.getMainCamera().getPosition();
        Vec3 direction = blockLocation.subtract(origin);
        if (direction.lengthSqr() < 1.0e-8) {
            return null;
        }
        return NavySurfaceQuery.ray(client.level, client.player, origin, origin.add(direction.normalize().scale(200.0)));
    }

    /**
     * Move or attack-move for the current selection. A false result means no naval packet was
     * sent.
     */
    public static boolean tryMove(@Nullable HitResult original, boolean queue, boolean attackMove) {
        return tryMove(original, queue, attackMove, null);
    }

    /**
     * Command-staff variant: it uses the staff team's entities, never queues, and passes the team
     * UUID into the packet.
     */
    public static boolean tryStaff(@Nullable HitResult original, UUID team, boolean attackMove) {
        return tryMove(original, false, attackMove, team);
    }

    /**
     * Sends a naval MOVE or ATTACK_MOVE only when at least one commanded entity is a
     * BaseCombatEntity and the re-aimed ray hits a commandable surface. After sending, the same
     * commanded entities are set to await command markers and the marker changes are flushed.
     */
    private static boolean tryMove(@Nullable HitResult original, boolean queue, boolean attackMove, @Nullable UUID staffTeam) {
        Minecraft client = Minecraft.getInstance();
        Collection<? extends Entity> combatants = staffTeam == null
                ? SelectionHandler.getInstance().getSelectedEntities()
                : CommandStaffHandler.getInstance().getTeamEntities();
        if (client.level == null || client.player == null
                || combatants.stream().noneMatch(entity -> entity instanceof BaseCombatEntity)) {
            return false;
        }
        NavySurfaceQuery.Hit hit = pickToward(original == null ? null : original.getLocation());
        if (hit == null || !hit.commandable()) {
            return false;
        }
        // The +0.01 margin on squared distance means a non-galley entity at the same distance as
        // the surface still counts as in front.
        if (original instanceof EntityHitResult entityHit && !(entityHit.getEntity() instanceof AbstractGalleyEntity)) {
            Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
            // A non-ship entity in front of the naval surface keeps the original command.
            if (camera.distanceToSqr(original.getLocation()) < camera.distanceToSqr(hit.point()) + 0.01) {
                return false;
            }
        }
        // Attack-moving onto a deck also targets that ship's hull.
        NavyAnchor target = attackMove && hit.surface().isDeck()
                ? new NavyAnchor(hit.surface().owner().getUUID(), hit.surface().owner().getUUID(), Vec3.ZERO)
                : null;
        NavyCommandPacket.Kind kind = attackMove ? NavyCommandPacket.Kind.ATTACK_MOVE : NavyCommandPacket.Kind.MOVE;
        ClientPacketHandler.sendNavyCommand(new NavyCommandPacket(kind, hit.anchor(), target, queue, staffTeam));
        // Runs only after the packet is sent, and uses the same collection that passed the
        // combat-entity check.
        SelectionHandler.getInstance().awaitCommandMarkers(combatants);
        SelectionHandler.getInstance().flushMarkerChanges();
        return true;
    }

    /**
     * Patrol needs only a commandable surface. Unlike tryMove, it checks neither the selection nor
     * a nearer entity, and the packet carries no target.
     */
    public static boolean tryPatrol(HitResult original, boolean queue) {
        NavySurfaceQuery.Hit hit = pickToward(original == null ? null : original.getLocation());
        if (hit == null || !hit.commandable()) {
            return false;
        }
        ClientPacketHandler.sendNavyCommand(new NavyCommandPacket(NavyCommandPacket.Kind.PATROL, hit.anchor(), null, queue));
        return true;
    }

    /**
     * Unload and bombard need a standable surface rather than a commandable one. A null location
     * falls back to the cursor ray through pickToward.
     */
    public static boolean tryPositionTarget(Vec3 location, boolean unload, boolean queue) {
        NavySurfaceQuery.Hit hit = pickToward(location);
        if (hit == null || !hit.standable()) {
            return false;
        }
        ClientPacketHandler.sendNavyCommand(new NavyCommandPacket(
                unload ? NavyCommandPacket.Kind.UNLOAD : NavyCommandPacket.Kind.BOMBARD, hit.anchor(), null, queue));
        return true;
    }

    /**
     * Uses the same 200-block camera or cursor ray as pick, but returns the galley on it that
     * passes the filter, via NavyShipSelection at the current partial tick. Returns null without a
     * level or player.
     */
    @Nullable
    private static EntityHitResult pickShip(Predicate<AbstractGalleyEntity> filter) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return null;
        }
        Vec3 origin;
        Vec3 direction;
        if (Freecam.isEnabled()) {
            origin = Freecam.getFreeCamera().getEyePosition(0.0F);
            direction = SelectionHandler.getInstance().screenToWorld(client.mouseHandler.xpos(), client.mouseHandler.ypos(), client);
        } else {
            Camera camera = client.gameRenderer.getMainCamera();
            origin = camera.getPosition();
            direction = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        }
        return NavyShipSelection.pick(
                client.level, origin, origin.add(direction.scale(200.0)), NavyShipSelection.partialTick(), filter);
    }

    /**
     * The active hotkey is reset only if it is still "navy_board", so a mode that has taken over
     * is left alone.
     */
    public static void cancelTargetSelection() {
        initiators.clear();
        if ("navy_board".equals(HotKeyManager.getCurrentActive())) {
            HotKeyManager.setCurrentActive("");
        }
    }

    /**
     * Sends a boarding command from every pending initiator to the ship or
     * shore spot under the cursor.
     */
    private static boolean confirm(Minecraft client) {
        EntityHitResult ship = pickShip(target -> !initiators.contains(target.getUUID()));
        // Rebuilds the ray pickShip used, so the block clip below measures distances along the
        // same line.
        Vec3 origin;
        Vec3 direction;
        if (Freecam.isEnabled()) {
            origin = Freecam.getFreeCamera().getEyePosition(0.0F);
            direction = SelectionHandler.getInstance().screenToWorld(client.mouseHandler.xpos(), client.mouseHandler.ypos(), client);
        } else {
            Camera camera = client.gameRenderer.getMainCamera();
            origin = camera.getPosition();
            direction = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        }
        // Nearest surface wins — a ship standing in front of the shore must not
        // swallow the landing spot behind it.
        BlockHitResult ground = client.level.clip(new ClipContext(origin, origin.add(direction.scale(200.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        NavyAnchor anchor = null;
        // A ship wins when no block is hit or when it is strictly closer. With no ship, or a ship
        // at equal or greater distance, the ground branch runs.
        if (ship != null && (ground.getType() == HitResult.Type.MISS
                || origin.distanceToSqr(ship.getLocation()) < origin.distanceToSqr(ground.getLocation()))) {
            Entity target = ship.getEntity();
            anchor = new NavyAnchor(target.getUUID(), target.getUUID(), Vec3.ZERO);
        } else if (ground.getType() != HitResult.Type.MISS) {
            // Centres the spot on the hit block's x and z but keeps the exact hit height. For
            // example, block (10,62,-4) hit at y 63.0 gives (10.5,63.0,-3.5). A null landing
            // leaves the anchor unset.
            Vec3 location = new Vec3(ground.getBlockPos().getX() + 0.5, ground.getLocation().y,
                    ground.getBlockPos().getZ() + 0.5);
            Vec3 landing = NavyShore.landing(client.player, location, 2.0, 2.0);
            if (landing != null) {
                anchor = NavyAnchor.shore(landing);
            }
        }
        // With neither a ship nor a landing spot the prompt is shown again and the initiators stay
        // pending, so the player can click elsewhere.
        if (anchor == null) {
            client.player.displayClientMessage(Component.translatable("message.hundred_years_war.navy.pick_target"), true);
            return false;
        }
        // Each initiator is its own anchor and shares the one target. The queue flag follows the
        // current queue mode.
        for (UUID id : initiators) {
            ClientPacketHandler.sendNavyCommand(new NavyCommandPacket(NavyCommandPacket.Kind.BOARD,
                    new NavyAnchor(id, id, Vec3.ZERO), anchor, HotKeyManager.isQueueMode()));
        }
        cancelTargetSelection();
        return true;
    }

    /**
     * Routes one key or mouse event and returns true when this class used it; action 1 is a press
     * and 0 a release. A link press on controlled galleys starts target selection and a break
     * press sends DISCONNECT. While initiators are pending, a click or link press confirms, a
     * right click cancels, and other command keys cancel without using the event.
     */
    public static boolean handleInput(Minecraft client, InputConstants.Key inputKey, int action) {
        if (pickLevel != client.level) {
            cancelTargetSelection();
            consumedClick = null;
            pickLevel = client.level;
        }
        // This check runs before every guard, so the release is swallowed even if the guards below
        // would reject it.
        if (consumedClick != null && consumedClick.equals(inputKey) && action == 0) {
            consumedClick = null;
            return true;
        }

        // Classify the event through the input router.
        boolean isLink = HywInputRouter.isActiveEvent(HotKeyManager.getNavyConnectKey(), inputKey, action);
        boolean isBreak = HywInputRouter.isActiveEvent(HotKeyManager.getNavyDisconnectKey(), inputKey, action);
        // In freecam the select-command key counts as a click; otherwise only the left button
        // does. Both cases require mouse input.
        boolean isClick = inputKey.getType() == InputConstants.Type.MOUSE && (Freecam.isEnabled()
                ? HywInputRouter.isActiveEvent(HotKeyManager.getSelectCommandKey(), inputKey, action)
                : inputKey.getValue() == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT);
        boolean isRight = inputKey.getType() == InputConstants.Type.MOUSE && inputKey.getValue() == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        boolean isOtherCommandKey = HywInputRouter.isActiveEvent(HotKeyManager.getMoveCommandKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getCancelCommandKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getHoldCommandKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getAttackCommandKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getPatrolToggleKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getBombardPositionKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getUnloadPassengersKey(), inputKey, action)
                || HywInputRouter.isActiveEvent(HotKeyManager.getNavySailToggleKey(), inputKey, action);

        // Another mode took the active hotkey, so pending initiators are dropped before this event
        // is judged.
        if (!initiators.isEmpty() && !"navy_board".equals(HotKeyManager.getCurrentActive())) {
            cancelTargetSelection();
        }

        // Only presses get past here. With nothing pending, only link or break keys matter. Any
        // screen, overlay, pause, unfocused window, open command wheel or other-freecam state
        // blocks the event.
        if (action != 1 || (!isLink && !isBreak && (initiators.isEmpty() || (!isClick && !isRight && !isOtherCommandKey)))
                || client.player == null || client.level == null || client.screen != null || client.getOverlay() != null
                || client.isPaused() || !client.isWindowActive()
                || CommandWheelHandler.getInstance().isWheelOpen()
                || OriginalFreecamCompat.isPendingMouseChoice() || OriginalFreecamCompat.isOriginalFreecamEnabled())
        {
            return false;
        }
        if (ArmyPossessionClient.isPossessing(client.player.getUUID())) {
            return false;
        }
        // Freecam requires no camera rotation, roll hold, build mode or focused chat. Without
        // freecam, the player must be the camera entity and the mouse must be grabbed.
        if (Freecam.isEnabled()) {
            if (Freecam.isRotateCamera()
                    || Freecam.getCamRollButtonHoldTicks() > 0
                    || HotKeyManager.isBuildModeEnabled()
                    || ((ChatComponentInvoker) client.gui.getChat()).invokeIsChatFocused()) {
                return false;
            }
        } else if (client.getCameraEntity() != client.player || !client.mouseHandler.isMouseGrabbed()) {
            return false;
        }
        // Another command key cancels boarding but returns false, so the event is not used here.
        if (!initiators.isEmpty() && !isLink && !isBreak && isOtherCommandKey) {
            cancelTargetSelection();
            return false;
        }

        // A break press is left out here so that it falls through to the disconnect path.
        if (!initiators.isEmpty() && !isBreak && (isClick || isRight || isLink)) {
            if (isRight) {
                cancelTargetSelection();
            } else {
                // The event is consumed even when confirm finds no target.
                confirm(client);
            }
            if (inputKey.getType() == InputConstants.Type.MOUSE) {
                consumedClick = inputKey;
            }
            return true;
        }

        // Initiators are the selected galleys under control, or, if there are none, the controlled
        // galley under the cursor.
        List<AbstractGalleyEntity> ships = new ArrayList<>();
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof AbstractGalleyEntity ship && SelectionHandler.getInstance().hasControl(ship)) {
                ships.add(ship);
            }
        }
        if (ships.isEmpty()) {
            EntityHitResult hit = pickShip(ship -> SelectionHandler.getInstance().hasControl(ship));
            if (hit != null) {
                ships.add((AbstractGalleyEntity) hit.getEntity());
            }
        }
        if (ships.isEmpty()) {
            return false;
        }
        // Any earlier pending selection is replaced by this one.
        cancelTargetSelection();
        // Break sends one unqueued DISCONNECT per ship and starts no selection.
        if (isBreak) {
            for (AbstractGalleyEntity ship : ships) {
                ClientPacketHandler.sendNavyCommand(new NavyCommandPacket(NavyCommandPacket.Kind.DISCONNECT,
                        new NavyAnchor(ship.getUUID(), ship.getUUID(), Vec3.ZERO), null, false));
            }
        } else {
            // Only the first 16 ships in iteration order become initiators.
            ships.stream().limit(16L).forEach(ship -> initiators.add(ship.getUUID()));
            HotKeyManager.setCurrentActive("navy_board");
            client.player.displayClientMessage(Component.translatable("message.hundred_years_war.navy.pick_target"), true);
        }
        // The button is remembered so its release is swallowed at the top of the next call.
        if (inputKey.getType() == InputConstants.Type.MOUSE) {
            consumedClick = inputKey;
        }
        return true;
    }
}
