// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: chunk packet contents (only the block-entity callback type is used).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundLevelChunkPacketData {
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
