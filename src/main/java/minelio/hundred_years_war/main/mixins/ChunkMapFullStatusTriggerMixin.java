/*
 * Hooks the end of ChunkMap.onFullChunkStatusChange to tell mod systems when a chunk's full status
 * changes in this server level. Group pathing hears every change, army terrain admission hears any
 * status at or past FULL, and structure materialization hears only exactly FULL for chunks
 * GenerationScope accepts. With require = 0 the mixin still loads if the target method is not
 * found, and then none of these calls happen.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.army.ArmyTerrainAdmission;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;

@Mixin(ChunkMap.class)
public class ChunkMapFullStatusTriggerMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "onFullChunkStatusChange(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/server/level/FullChunkStatus;)V", at = @At("TAIL"), require = 0)
    private void hyw$onFullChunkStatusChange(ChunkPos chunkPos, FullChunkStatus fullChunkStatus, CallbackInfo ci) {
        // Pathing is told first and on every status, including downgrades out of FULL.
        GroupPathingManager.chunkStatusChanged(level, chunkPos, fullChunkStatus);
        if (fullChunkStatus.isOrAfter(FullChunkStatus.FULL)) {
            ArmyTerrainAdmission.onChunkBecameFull(level, chunkPos);
        }
        // isOrAfter above also accepts the ticking statuses past FULL. This check limits the rest
        // of the method to exactly FULL.
        if (fullChunkStatus != FullChunkStatus.FULL) {
            return;
        }
        if (!GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
            return;
        }

        // The level's game time is the timestamp materialization records for the chunk.
        long now = level.getGameTime();
        StructureMaterializationManager.get(level).onChunkBecameFull(chunkPos, now);
    }
}
