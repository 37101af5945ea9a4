// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity's update for the client: its position, type and update tag, taken when the packet is made.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockEntity blockEntity;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
        this.tag = blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess());
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) { return new ClientboundBlockEntityDataPacket(blockEntity); }

    public BlockEntity getBlockEntity() { return blockEntity; }

    /**
     * Read from the live block entity on each call; the real packet copies position and type when
     * made.
     */
    public BlockPos getPos() { return blockEntity.getBlockPos(); }

    public BlockEntityType<?> getType() { return blockEntity.getType(); }

    public CompoundTag getTag() { return tag; }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleBlockEntityData(this); }
}
