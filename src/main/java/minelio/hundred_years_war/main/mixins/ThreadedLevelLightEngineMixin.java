/*
 * Gives ThreadedLevelLightEngine the extension methods that BuildingTask and StructureGroupManager
 * use after writing blocks straight into chunk sections: a future that completes once the light
 * tasks already queued for a chunk have run, and a light check for every block flagged in one
 * section's change mask. Both only queue work on the engine; it runs when the caller schedules the
 * next light update.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;

@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin implements ThreadedLevelLightEngineExtension {

    @Shadow
    public abstract CompletableFuture<?> waitForPendingTasks(int x, int z);

    @Shadow
    public abstract void checkBlock(BlockPos pos);

    @Override
    public CompletableFuture<Void> hyw$waitForPendingTasks(int chunkX, int chunkZ) {
        // The engine's barrier task sits behind the tasks already queued for this chunk.
        return waitForPendingTasks(chunkX, chunkZ).thenApply(ignored -> null);
    }

    /**
     * The mask has the layout BuildingTask writes: 256 shorts, index (z << 4) | y, bit x set when
     * the block at that local position changed. Any other length is ignored.
     */
    @Override
    public void hyw$checkSectionBlocks(int chunkX, int sectionY, int chunkZ, short[] blockIds) {
        if (blockIds == null || blockIds.length != 256) {
            return;
        }
        int minX = chunkX << 4;
        int minY = sectionY << 4;
        int minZ = chunkZ << 4;
        for (int index = 0; index < 256; index++) {
            // Masking with 0xFFFF keeps bit 15 from sign-extending.
            int columnBits = blockIds[index] & 0xFFFF;
            while (columnBits != 0) {
                int x = Integer.numberOfTrailingZeros(columnBits);
                checkBlock(new BlockPos(minX + x, minY + (index & 15), minZ + (index >> 4)));
                columnBits &= columnBits - 1;
            }
        }
    }
}
