/*
 * Lets a player aim or cancel a positional bombardment for the units in his current selection. The
 * client encodes a target point with cancel and queue flags. On the server, handle defers to the
 * work queue, and handlePacket walks the selected UUIDs. It skips those that cannot take a
 * position target, resets their other orders and finally sets or clears the target. Queue mode
 * keeps existing commanded goals; otherwise each unit's formation state and goals are cleared
 * first.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BombardPositionPacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bombard_position");
    private final Vec3 position;
    /**
     * When true the position target is cleared and any sent position is ignored.
     */
    private final boolean cancel;
    /**
     * When true the unit's commanded goals are left in place; only navy targets, patrol points and
     * the position target change.
     */
    private final boolean queueMode;

    public BombardPositionPacket(Vec3 position, boolean cancel, boolean queueMode) {
        this.position = position;
        this.cancel = cancel;
        this.queueMode = queueMode;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isQueueMode() {
        return queueMode;
    }

    public static void encode(BombardPositionPacket packet, FriendlyByteBuf buf) {
        // A null position is sent as three zeros so the byte layout stays fixed. decode restores
        // null only when cancel is set, so a null position with cancel false arrives as the point
        // (0, 0, 0).
        if (packet.position != null) {
            buf.writeDouble(packet.position.x);
            buf.writeDouble(packet.position.y);
            buf.writeDouble(packet.position.z);
        } else {
            buf.writeDouble(0);
            buf.writeDouble(0);
            buf.writeDouble(0);
        }
        buf.writeBoolean(packet.cancel);
        buf.writeBoolean(packet.queueMode);
    }

    public static BombardPositionPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        boolean cancel = buf.readBoolean();
        boolean queueMode = buf.readBoolean();
        Vec3 position = cancel ? null : new Vec3(x, y, z);
        return new BombardPositionPacket(position, cancel, queueMode);
    }

    public static void handle(BombardPositionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, BombardPositionPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);

        if (selection != null) {
            List<UUID> entityUUIDs = selection.getEntityUUIDs();

            for (UUID uuid : entityUUIDs) {
                // Lookup is limited to 200 blocks around the player; if no entity is returned,
                // both instanceof tests below fail and the UUID is skipped.
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
                // Galleys need the player to have control over them; other selected units get no
                // control check here.
                if (entity instanceof AbstractGalleyEntity && !ServerRelationHelper.hasControlOver(player, entity)) {
                    continue;
                }
                if (!(entity instanceof PositionAttackable positionAttackable)) {
                    continue;
                }

                if (entity instanceof BaseCombatEntity unit) {
                    // This runs in both modes, unlike the goal clearing below, so any earlier navy
                    // position targets never stay next to the new one.
                    unit.getNavyPositionTargets().clear(false);
                }

                if (!packet.queueMode && entity instanceof BaseCombatEntity combatEntity) {
                    // Ships use the exact formation hook and clear only their own commanded goals;
                    // other combat units use the general hook and clearCommandedGoals. In both
                    // branches the formation hook is called before the goals are cleared.
                    if (combatEntity instanceof AbstractGalleyEntity ship) {
                        MarchFormationManager.beforeExternalCommandExact(player, List.of(ship));
                        ship.clearOwnCommandedGoals();
                    } else {
                        MarchFormationManager.beforeExternalCommand(player, List.of(combatEntity));
                        combatEntity.clearCommandedGoals();
                    }
                }

                if (entity instanceof BaseCombatEntity combatEntity) {
                    combatEntity.clearPatrolPoints();
                }

                // Cancel clears the target with an explicit null rather than the decoded position,
                // which decode has already set to null for cancel packets.
                if (packet.isCancel()) {
                    positionAttackable.setPositionTarget(null);
                } else {
                    positionAttackable.setPositionTarget(packet.getPosition());
                }
            }
        }
    }
}
