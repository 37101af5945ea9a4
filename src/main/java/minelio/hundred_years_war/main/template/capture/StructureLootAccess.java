/*
 * Guards loot containers inside placed buildings. A container whose block entity still carries a
 * structure loot table is marked on its building, and marked containers then open only to creative
 * players and the owner's subject. Both the access and automation checks go through check, which
 * also covers the other half of a double chest. check relies on checkSingle to mark, initialize
 * capture state and test every building containing the position. Replacing the block with a
 * different block removes the mark.
 */
package minelio.hundred_years_war.main.template.capture;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public final class StructureLootAccess {
    private StructureLootAccess() {}

    /**
     * On a server level a player passes when creative or when the owner's subject matches the
     * player's own, so the owner's teammates qualify. An unclaimed building denies everyone else.
     * With notify set, a denial shows in the action bar; client levels always allow.
     */
    public static boolean canAccess(Level level, BlockPos pos, Player player, boolean notify) {
        if (!(level instanceof ServerLevel server)) return true;
        boolean allowed = check(server, pos, building -> {
            UUID owner = StructureOwnership.subject(building.getCaptureState().owner());
            return player.isCreative()
                    || owner != null && owner.equals(StructureOwnership.subject(player.getUUID()));
        });
        if (!allowed && notify) player.displayClientMessage(
                Component.translatable("structure_capture.loot_locked"), true);
        return allowed;
    }

    /**
     * Runs the marking pass with a permission that always passes, so containers are recorded
     * before anyone is refused.
     */
    public static void observe(ServerLevel level, BlockPos pos) {
        checkSingle(level, pos, building -> true);
    }

    public static void onBlockReplaced(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        // Only a change to a different block that had a block entity clears the mark; a state
        // change of the same block keeps it.
        if (!oldState.hasBlockEntity() || oldState.getBlock() == newState.getBlock()) return;
        BlockPos fixed = pos.immutable();
        // Calls made off the server thread are queued as a task on it, so the registry is changed
        // only on that thread.
        if (!level.getServer().isSameThread()) {
            level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> forget(level, fixed)));
        } else {
            forget(level, fixed);
        }
    }

    private static void forget(ServerLevel level, BlockPos pos) {
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        for (PlacedBuilding building : registry.getBuildingsInChunk(new ChunkPos(pos)))
            if (building.unmarkLootContainer(pos)) registry.setDirty();
    }

    /**
     * Automation is blocked unless every building marking a container at pos is captured and owned
     * by a player or team, rather than by an NPC faction or the hostile marker.
     */
    public static boolean blocksAutomation(Level level, BlockPos pos) {
        return level instanceof ServerLevel server && !check(server, pos, building -> {
            StructureCaptureState state = building.getCaptureState();
            return state.captured() && state.owner() != null
                    && NpcFaction.byUUID(state.owner()) == null
                    && !SpecialRelationSubjects.isHostile(state.owner());
        });
    }

    private static boolean check(ServerLevel level, BlockPos pos, Predicate<PlacedBuilding> permission) {
        // With the chunk unloaded, no block entity can be read, so the check allows.
        if (!level.hasChunkAt(pos)) return true;
        if (!checkSingle(level, pos, permission)) return false;

        BlockState block = level.getBlockState(pos);
        if (!(block.getBlock() instanceof ChestBlock) || block.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return true;
        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(block));
        if (!level.hasChunkAt(other)) return false;  // Other half's chunk not loaded: deny.
        return checkSingle(level, other, permission);
    }

    private static boolean checkSingle(ServerLevel level, BlockPos pos, Predicate<PlacedBuilding> permission) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (!(entity instanceof RandomizableContainerBlockEntity)) return true;
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        for (PlacedBuilding building : registry.getBuildingsInChunk(new ChunkPos(pos))) {
            if (!building.contains(pos)) continue;
            // The loot table only triggers marking; the permission test uses the mark, so the
            // container stays protected after its table is gone until forget clears the mark.
            boolean hasTable = entity instanceof StructureLootContainer loot && loot.hyw$hasStructureLootTable();
            if (hasTable && building.markLootContainer(pos))
                registry.setDirty();
            if (!building.isLootContainer(pos)) continue;
            // Capture state is seeded before the permission reads its owner.
            StructureCaptureManager.initialize(registry, building);
            if (!permission.test(building)) return false;
        }
        return true;
    }
}
