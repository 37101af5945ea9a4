// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: a chunk's contents as sent: its sections' block states in a buffer and its block entities' update tags.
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
    /**
     * Always empty; the real class copies the chunk's client heightmaps here.
     */
    private final CompoundTag heightmaps = new CompoundTag();
    private final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
    private final List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) section.write(buffer);
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntitiesData.add(new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(chunk.getLevel().registryAccess())));
        }
    }

    public FriendlyByteBuf getReadBuffer() { return buffer.copy(); }

    public CompoundTag getHeightmaps() { return heightmaps; }

    /**
     * chunkX and chunkZ are ignored since whole positions are stored; the real class rebuilds
     * positions from them.
     */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> blockEntitiesData.forEach(info -> output.accept(info.pos(), info.type(), info.tag()));
    }

    private record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {}

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
