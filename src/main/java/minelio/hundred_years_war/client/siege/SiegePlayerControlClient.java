/*
 * Client side of driving a siege engine the player operates. While the player is the engine's
 * operator, every tick sends the movement keys, the view yaw and the aim point under the
 * crosshair (SiegePlayerControlPacket), which the server also uses to keep aiming; a left click
 * sends the same with the primary flag to fire, and the click is kept from vanilla.
 */
package minelio.hundred_years_war.client.siege;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.siege.PlayerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;
import minelio.hundred_years_war.main.network.packets.SiegePlayerControlPacket;

public final class SiegePlayerControlClient {
    private static final double DEFAULT_PICK_RANGE = 64.0;

    private SiegePlayerControlClient() {
    }

    /**
     * Fires the operated engine. False, leaving the click to vanilla, when the player operates
     * nothing or a screen is open.
     */
    public static boolean triggerPrimary(Minecraft minecraft) {
        Entity vehicle = operatedVehicle(minecraft);
        if (vehicle == null || minecraft.screen != null) {
            return false;
        }
        send(minecraft, vehicle, true);
        return true;
    }

    /**
     * Called every client tick; keeps the server's aim and movement input fresh.
     */
    public static void tick(Minecraft minecraft) {
        Entity vehicle = operatedVehicle(minecraft);
        if (vehicle != null) {
            send(minecraft, vehicle, false);
        }
    }

    private static Entity operatedVehicle(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        Entity vehicle = player.getVehicle();
        return vehicle instanceof PlayerOperatedVehicle operated && operated.isPlayerOperating(player) ? vehicle : null;
    }

    private static void send(Minecraft minecraft, Entity vehicle, boolean primary) {
        LocalPlayer player = minecraft.player;
        double range = vehicle instanceof PlayerOperatedSiegeEntity siege ? siege.getPlayerPickRange() : DEFAULT_PICK_RANGE;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(range));
        BlockHitResult blockHit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        Vec3 target = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, target, new AABB(eye, target).inflate(1.0),
                entity -> entity != vehicle && entity != player && entity.isPickable() && !entity.isSpectator(),
                eye.distanceToSqr(target));
        int targetEntityId = -1;
        if (entityHit != null) {
            target = entityHit.getLocation();
            targetEntityId = entityHit.getEntity().getId();
        }
        ClientPacketHandler.sendSiegePlayerControl(new SiegePlayerControlPacket(vehicle.getId(), vehicle.getUUID(), target,
                targetEntityId, player.input.forwardImpulse, player.input.leftImpulse, player.getYRot(), primary));
    }
}
