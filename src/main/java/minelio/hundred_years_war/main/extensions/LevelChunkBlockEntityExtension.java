package minelio.hundred_years_war.main.extensions;

import net.minecraft.core.BlockPos;

/**
 * Extension interface for LevelChunk to manage pending block entities.
 */
public interface LevelChunkBlockEntityExtension {
    /**
     * Discards a pending block entity at the specified position.
     *
     * @param pos The position of the block entity to discard
     */
    void hyw$discardPendingBlockEntity(BlockPos pos);
}
