/*
 * Replaces the sorter message built in ChunkMap.runGenerationTask so that chunks HywChunkManager
 * marks as generation priority get an adjusted queue level. The chunk position is packed into a
 * long key. Unmarked chunks get a message made from the runnable, that key and the holder's own
 * queue level supplier. With require = 0, if the call site is not found, generation keeps its
 * vanilla message.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.main.chunk.HywChunkManager;

@Mixin(ChunkMap.class)
public class ChunkMapGenerationPriorityMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Redirect(
            method = "runGenerationTask(Lnet/minecraft/server/level/ChunkGenerationTask;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkTaskPriorityQueueSorter;message(Lnet/minecraft/server/level/GenerationChunkHolder;Ljava/lang/Runnable;)Lnet/minecraft/server/level/ChunkTaskPriorityQueueSorter$Message;"
            ),
            require = 0
    )
    private ChunkTaskPriorityQueueSorter.Message<Runnable> hyw$prioritizeChunkGeneration(
            GenerationChunkHolder chunkHolder,
            Runnable runnable
    ) {
        long chunkKey = chunkHolder.getPos().toLong();
        // Priority is decided once, when the task is queued. The level itself comes from a
        // supplier, so it is computed when the sorter reads it.
        if (!HywChunkManager.isGenerationPriorityChunkIfPresent(level, chunkKey)) {
            return ChunkTaskPriorityQueueSorter.message(runnable, chunkKey, chunkHolder::getQueueLevel);
        }
        return ChunkTaskPriorityQueueSorter.message(
                runnable,
                chunkKey,
                () -> HywChunkManager.adjustGenerationQueueLevelIfPresent(
                        level,
                        chunkKey,
                        chunkHolder.getQueueLevel()
                )
        );
    }
}
