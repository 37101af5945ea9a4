// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: a chunk packet's contents: the sections' blocks in a buffer and each block entity's update tag.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {
    private final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
    private final List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) section.write(buffer);
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            blockEntitiesData.add(new BlockEntityInfo(be.getBlockPos(), be.getType(), be.getUpdateTag(chunk.getLevel().registryAccess())));
        }
    }

    public FriendlyByteBuf getReadBuffer() {
        return buffer.copy();
    }

    /** The client computes heightmaps from the blocks, so none are sent. */
    public CompoundTag getHeightmaps() {
        return new CompoundTag();
    }

    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> blockEntitiesData.forEach(info -> output.accept(info.pos(), info.type(), info.tag()));
    }

    private record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
