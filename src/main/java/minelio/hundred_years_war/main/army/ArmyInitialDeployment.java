/*
 * Decides where an army unit first appears in the world during deployment. generalAvailable gates
 * every unit, and landing then picks a spot by stage. The stage is kept on the unit in
 * initialLandingStage and saved through setDirty, so progress survives between calls. Stage 0
 * searches around the deployment point, stage 1 searches around the general, and stage 2 puts the
 * unit on the general's position. safe supplies the candidate test: loaded chunks, dry supported
 * footing, and the handoff and campaign rules.
 */
package minelio.hundred_years_war.main.army;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.utils.HywLogger;

/** 开局部署：将领先落地，其余单位依次在部署点、将领附近寻找安全落点，最后强制落在将领位置。 */
final class ArmyInitialDeployment {
    private ArmyInitialDeployment() {}
    /**
     * Stages only move forward and stop at 2, the forced stage.
     */
    static int nextStage(int stage) {
        return Math.min(2, stage + 1);
    }

    /**
     * For the general, reaching stage 2 means a second failed exact landing, so the deployment
     * fails. For other units, a missing or dead general record fails the deployment. A general
     * that is not yet in the world only sets a waiting problem, and the caller tries again later.
     */
    static boolean generalAvailable(ArmyManager manager, ArmyData.Army army, ArmyData.Unit unit) {
        if (unit.role == ArmyData.Role.GENERAL) {
            if (unit.initialLandingStage < 2) {
                return true;
            }
            manager.worldSimulation.failDeployment(army, "initial_general_no_space");
            return false;
        }
        ArmyData.Unit general = manager.data.units.get(army.general);
        if (general == null || !general.alive()) {
            manager.worldSimulation.failDeployment(army, "initial_general_unavailable");
            return false;
        }
        if ((general.presence != ArmyData.Presence.WORLD
                && general.presence != ArmyData.Presence.POSSESSED) || !general.enteredWorld) {
            unit.problem = "initial_waiting_general";
            return false;
        }
        LivingEntity live = manager.general(army);
        if (live == null || !live.isAlive()) {
            unit.problem = "initial_waiting_general";
            return false;
        }
        return true;
    }

    static Vec3 landing(ArmyManager manager, ArmyData.Unit unit, ArmyData.Army army,
                        ServerLevel level, BaseCombatEntity entity, Vec3 place, Vec3 exact) {
        // While any chunk under the body is not ready, this returns null with problem "loading",
        // and the unit is retried later.
        if (!loadedBody(level, entity, place)) {
            unit.problem = "loading";
            return null;
        }
        // With an exact position the search uses radius 0 and accepts only candidates within 0.01
        // blocks of it (squared distance 1.0e-4). A forced handoff skips the search for
        // non-generals.
        if (exact != null) {
            if (manager.worldHandoff.forcedLanding(unit)
                    && unit.role != ArmyData.Role.GENERAL) {
                if (!loadedBody(level, entity, exact)) {
                    unit.problem = "loading";
                    return null;
                }
                return exact;
            }
            Vec3 found = safe(manager, unit, army, level, entity, exact, 0, exact);
            if (found != null) {
                return found;
            }
            // A failed exact landing advances the stage and reports the failed spawn. The general
            // fails the deployment on its second failure, when the stage reaches 2.
            unit.initialLandingStage = nextStage(unit.initialLandingStage);
            manager.data.setDirty();
            manager.worldHandoff.spawnFailed(unit);
            unit.problem = "world_handoff_saving";
            if (unit.role == ArmyData.Role.GENERAL && unit.initialLandingStage >= 2) {
                manager.worldSimulation.failDeployment(army, "initial_general_no_space");
            }
            return null;
        }
        // The general gets a single search within radius 12 and has no fallback stage.
        if (unit.role == ArmyData.Role.GENERAL) {
            Vec3 found = safe(manager, unit, army, level, entity, place, 12, null);
            if (found == null) {
                manager.worldSimulation.failDeployment(army, "initial_general_no_space");
            }
            return found;
        }

        LivingEntity general = manager.general(army);
        if (general == null || !general.isAlive() || general.level() != level) {
            unit.problem = "initial_waiting_general";
            return null;
        }
        Vec3 leader = general.getVehicle() == null
                ? general.position() : general.getVehicle().position();
        // Stages fall through within one call. If stage 0 fails, stage 1 runs at once, and if that
        // fails too the unit is forced onto the leader in the same call.
        if (unit.initialLandingStage == 0) {
            Vec3 found = safe(manager, unit, army, level, entity, place, 12, null);
            if (found != null) {
                return found;
            }
            unit.initialLandingStage = 1;
            manager.data.setDirty();
        }
        if (unit.initialLandingStage == 1) {
            if (!loadedBody(level, entity, leader)) {
                unit.problem = "loading";
                return null;
            }
            Vec3 found = safe(manager, unit, army, level, entity, leader, 12, null);
            if (found != null) {
                return found;
            }
            unit.initialLandingStage = 2;
            manager.data.setDirty();
        }
        // Stage 2 makes no safety checks; only chunk loading can delay it.
        if (!loadedBody(level, entity, leader)) {
            unit.problem = "loading";
            return null;
        }
        if (HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG) {
            HywLogger.LOGGER.info("ArmyMaterialize forced_landing | army={} unit={} position={}",
                    army.id, unit.id, leader);
        }
        return leader;
    }

    private static Vec3 safe(ArmyManager manager, ArmyData.Unit unit, ArmyData.Army army,
                             ServerLevel level, BaseCombatEntity entity, Vec3 position,
                             int radius, Vec3 exact) {
        return ArmyEntityStorage.initialSafePosition(level, entity, position, radius,
                candidate -> (exact == null || exact.distanceToSqr(candidate) <= 1.0e-4)
                        && loadedBody(level, entity, candidate)
                        && drySupportedBody(level, entity, candidate)
                        && manager.worldHandoff.landingAvailable(
                        unit, army.dimension, entity, candidate)
                        && ArmyEntityStorage.campaignLandingAllowed(level, entity, candidate));
    }
    /**
     * Every block column under the landing box must report a finite floor level equal to the
     * body's y, and no block the box covers may hold fluid. The foot block is ceil(y - 1.0e-4): y
     * = 64.0 gives 64, and y = 64.5 gives 65.
     */
    private static boolean drySupportedBody(ServerLevel level, BaseCombatEntity entity,
                                            Vec3 position) {
        AABB box = ArmyEntityStorage.landingBounds(entity, position);
        int footBlock = (int) Math.ceil(position.y - 1.0e-4);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The 1.0e-4 offsets stop a box that ends exactly on a block edge from reaching into the
        // next block. For example, maxX = 10.0 scans up to x = 9.
        for (int x = (int) Math.floor(box.minX + 1.0e-4);
             x <= (int) Math.floor(box.maxX - 1.0e-4); x++) {
            for (int z = (int) Math.floor(box.minZ + 1.0e-4);
                 z <= (int) Math.floor(box.maxZ - 1.0e-4); z++) {
                double support = PathSurfaceSupport.getSupportedFloorLevel(
                        level, cursor.set(x, footBlock, z));
                if (!Double.isFinite(support) || Math.abs(support - position.y) > 1.0e-4) {
                    return false;
                }
                for (int y = (int) Math.floor(box.minY);
                     y <= (int) Math.floor(box.maxY - 1.0e-4); y++) {
                    if (!level.getFluidState(cursor.set(x, y, z)).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Every chunk column the landing box overlaps must be ready. For example, minX = -0.3 and maxX
     * = 0.3 floor to -1 and 0, which shift (>> 4) to chunks -1 and 0.
     */
    private static boolean loadedBody(ServerLevel level, BaseCombatEntity entity, Vec3 position) {
        AABB box = ArmyEntityStorage.landingBounds(entity, position);
        for (int x = (int) Math.floor(box.minX) >> 4;
             x <= (int) Math.floor(box.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(box.minZ) >> 4;
                 z <= (int) Math.floor(box.maxZ) >> 4; z++) {
                if (!ArmyChunkTickets.ready(level, new BlockPos(
                        x << 4, (int) Math.floor(position.y), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }
}
