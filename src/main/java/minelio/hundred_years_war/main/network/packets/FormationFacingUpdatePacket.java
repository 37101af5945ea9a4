/*
 * Turns the sending player's selected combat units either toward a world position or to a fixed
 * yaw, optionally queued behind their current orders. handlePacket sorts living, controllable,
 * non-march units into three buckets: members of a combined formation, members of an active
 * formation group, and standalone units. Combined formations and groups are turned as a whole
 * through FormationManager, sharing one computed parallel yaw when several are selected and a
 * target point is given. Standalone units are turned at once or given a queued FacingGoal. handle
 * only forwards the sender and packet to handlePacket inside the enqueued work.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.FacingGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class FormationFacingUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "formation_facing_update");


    /**
     * The public constructors set exactly one of targetPosition and facingYaw.
     */
    private final Vec3 targetPosition;
    private final Float facingYaw;
    private final boolean queueMode;

    public FormationFacingUpdatePacket(Vec3 targetPosition, boolean queueMode) {
        this(targetPosition, null, queueMode);
    }

    public FormationFacingUpdatePacket(float facingYaw, boolean queueMode) {
        this(null, facingYaw, queueMode);
    }

    private FormationFacingUpdatePacket(Vec3 targetPosition, Float facingYaw, boolean queueMode) {
        this.targetPosition = targetPosition;
        this.facingYaw = facingYaw;
        this.queueMode = queueMode;
    }

    /**
     * Each optional field is preceded by a presence flag; a yaw-only packet is written as false,
     * true, a 4-byte float, then the queue flag.
     */
    public static void encode(FormationFacingUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.targetPosition != null);
        if (packet.targetPosition != null) {
            Vec3 target = packet.targetPosition;
            buf.writeDouble(target.x);
            buf.writeDouble(target.y);
            buf.writeDouble(target.z);
        }
        buf.writeBoolean(packet.facingYaw != null);
        if (packet.facingYaw != null) {
            buf.writeFloat(packet.facingYaw.floatValue());
        }
        buf.writeBoolean(packet.queueMode);
    }

    public static FormationFacingUpdatePacket decode(FriendlyByteBuf buf) {
        Vec3 targetPosition = null;
        if (buf.readBoolean()) {
            targetPosition = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
        Float facingYaw = null;
        if (buf.readBoolean()) {
            facingYaw = Float.valueOf(buf.readFloat());
        }
        boolean queueMode = buf.readBoolean();
        // If both values arrive, only the yaw is kept; if neither does, both stay null and
        // handlePacket returns early.
        return facingYaw != null
            ? new FormationFacingUpdatePacket(facingYaw.floatValue(), queueMode)
            : new FormationFacingUpdatePacket(targetPosition, queueMode);
    }

    private static void handlePacket(ServerPlayer player, FormationFacingUpdatePacket packet) {
        if (packet.targetPosition == null && packet.facingYaw == null) {
            return;
        }

        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();
        List<BaseCombatEntity> selectedEntities = selection.getEntities();
        if (selectedEntities.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps formations in the order their first member appears in the selection,
        // so later loops follow that order.
        Map<UUID, List<BaseCombatEntity>> groupedFormations = new LinkedHashMap<>();
        Map<UUID, List<BaseCombatEntity>> combinedFormations = new LinkedHashMap<>();
        List<BaseCombatEntity> individualFacingEntities = new ArrayList<>();

        for (BaseCombatEntity ent : selectedEntities) {
            // Units in a "march" formation are left out of facing changes entirely.
            if (ent == null
                || !ent.isAlive()
                || !ServerRelationHelper.hasControlOver(player, ent)
                || "march".equals(ent.getFormationType())) {
                continue;
            }

            UUID combinedFormationId = ent.getCombinedFormationId();
            // Combined membership takes precedence: a unit with a combined id is never placed in a
            // group or the standalone list, even if it also has a group id.
            if (combinedFormationId != null) {
                combinedFormations.computeIfAbsent(combinedFormationId, id -> new ArrayList<>()).add(ent);
                continue;
            }

            UUID formationId = ent.getFormationGroupId();
            // A group id only counts while FormationTypes.isActive accepts the unit's type;
            // otherwise the unit is turned on its own.
            if (formationId != null && FormationTypes.isActive(ent.getFormationType())) {
                groupedFormations.computeIfAbsent(formationId, id -> new ArrayList<>()).add(ent);
                continue;
            }

            individualFacingEntities.add(ent);
        }

        if (combinedFormations.isEmpty() && groupedFormations.isEmpty() && individualFacingEntities.isEmpty()) {
            return;
        }

        // BlockPos.containing floors each coordinate, e.g. (10.7, 64.0, -3.2) becomes (10, 64,
        // -4).
        BlockPos targetPos = packet.targetPosition != null ? BlockPos.containing(packet.targetPosition) : null;
        Float combinedParallelYaw = packet.facingYaw;
        // An explicit yaw is used as is; a shared yaw is computed only for a target point with two
        // or more combined formations, while a single one falls back to target facing below.
        if (combinedParallelYaw == null && targetPos != null && combinedFormations.size() > 1) {
            combinedParallelYaw = FormationManager.calculateParallelCombinedFormationFacingYaw(
                combinedFormations.values(), targetPos, packet.queueMode);
        }

        for (List<BaseCombatEntity> formationEntities : combinedFormations.values()) {
            // Outside queue mode, pending pathing tasks for the formation are cleared first;
            // patrol points are cleared in both modes.
            if (!packet.queueMode) {
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(formationEntities);
            }
            for (BaseCombatEntity entity : formationEntities) {
                entity.clearPatrolPoints();
            }

            if (combinedParallelYaw != null) {
                FormationManager.faceCombinedFormationByYaw(formationEntities, combinedParallelYaw, packet.queueMode);
            } else if (targetPos != null && combinedFormations.size() == 1) {
                FormationManager.faceCombinedFormationByTarget(formationEntities, targetPos, packet.queueMode);
            }
        }

        // Because a packet with neither value returned early, this flag means several groups with
        // a target point: they may only turn by the computed shared yaw, and if that comes back
        // null they are skipped rather than each facing the target.
        boolean parallelTargetFacing = packet.facingYaw == null && groupedFormations.size() > 1;
        Float parallelFormationYaw = packet.facingYaw;
        if (parallelFormationYaw == null && targetPos != null && groupedFormations.size() > 1) {
            parallelFormationYaw = FormationManager.calculateParallelFormationFacingYaw(
                groupedFormations.values(), targetPos, packet.queueMode);
        }

        // Queued: each standalone unit gets a FacingGoal built from the packet's raw target or
        // yaw. Immediate: yaws are resolved and applied now.
        if (packet.queueMode) {
            for (BaseCombatEntity ent : individualFacingEntities) {
                ent.clearPatrolPoints();
                ent.addCustomGoal(1, new FacingGoal(ent, packet.targetPosition, packet.facingYaw));
            }
        } else {
            applyIndividualFacingNow(individualFacingEntities, packet);
        }

        for (List<BaseCombatEntity> formationEntities : groupedFormations.values()) {
            if (formationEntities.isEmpty()) {
                continue;
            }
            if (parallelTargetFacing && parallelFormationYaw == null) {
                continue;
            }
            if (!packet.queueMode) {
                // A single group aimed at a point its centre already sits on is skipped entirely,
                // keeping its tasks and patrol points.
                if (targetPos != null
                    && packet.facingYaw == null
                    && groupedFormations.size() == 1
                    && FormationManager.isFormationCenterAtTarget(formationEntities, targetPos)) {
                    continue;
                }
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(formationEntities);
            }
            for (BaseCombatEntity ent : formationEntities) {
                ent.clearPatrolPoints();
            }

            // The first member's formation type is passed for the whole group.
            String type = formationEntities.get(0).getFormationType();
            if (parallelFormationYaw != null) {
                FormationManager.faceFormationByYaw(formationEntities, parallelFormationYaw, packet.queueMode, type);
            } else if (targetPos != null && !parallelTargetFacing) {
                FormationManager.faceFormationByTarget(formationEntities, targetPos, packet.queueMode, type);
            }
        }
    }

    /**
     * Resolves a yaw for every unit before changing anything, clears pathing tasks only for units
     * that got one, then sets each unit's home to its long-distance pathing block, stores the yaw
     * as idle facing and puts it on hold. Units with a null yaw keep their current orders.
     */
    private static void applyIndividualFacingNow(List<BaseCombatEntity> entities, FormationFacingUpdatePacket packet) {
        Map<BaseCombatEntity, Float> yawByEntity = new LinkedHashMap<>();
        for (BaseCombatEntity ent : entities) {
            Float yaw = resolveIndividualFacingYaw(ent, packet);
            if (yaw != null) {
                yawByEntity.put(ent, yaw);
            }
        }
        if (!yawByEntity.isEmpty()) {
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(new ArrayList<>(yawByEntity.keySet()));
        }
        for (Map.Entry<BaseCombatEntity, Float> entry : yawByEntity.entrySet()) {
            BaseCombatEntity ent = entry.getKey();
            ent.clearCommandedGoals();
            ent.setHomePosition(SableEntityRotationCompat.getLongDistancePathingBlockPos(ent));
            ent.setIdleFacingDirection(entry.getValue().floatValue());
            ent.setCommandHold(true);
        }
    }

    /**
     * An explicit yaw wins. Otherwise the target is projected to world space and the horizontal
     * direction from the unit becomes a yaw; a horizontal squared distance under 1.0E-6 (about
     * 0.001 blocks) gives null because no direction can be taken.
     */
    private static Float resolveIndividualFacingYaw(BaseCombatEntity ent, FormationFacingUpdatePacket packet) {
        if (packet.facingYaw != null) {
            return packet.facingYaw;
        }
        if (packet.targetPosition != null && ent != null) {
            Vec3 worldTarget = SableEntityRotationCompat.projectCommandPositionToWorld(ent.level(), packet.targetPosition);
            Vec3 direction = worldTarget.subtract(ent.position());
            if (direction.x * direction.x + direction.z * direction.z < 1.0E-6) {
                return null;
            }
            return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
        }
        return null;
    }

    /**
     * The facing work is queued on the context and the packet is marked handled immediately; with
     * no sender nothing changes.
     */
    public static void handle(FormationFacingUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
