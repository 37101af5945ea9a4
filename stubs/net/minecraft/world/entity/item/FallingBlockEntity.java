// Stand-in for net.minecraft.world.entity.item.FallingBlockEntity: a block that falls under gravity and is placed again where it lands.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    public CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
    }

    /** Replaces the block at pos (with air) by a falling entity of it. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, state);
        level.removeBlock(pos, false);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected double getDefaultGravity() { return 0.04D; }

    @Override
    public void tick() {
        if (blockState.isAir()) { discard(); return; }
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0D, -getGravity(), 0.0D));
        move(MoverType.SELF, getDeltaMovement());
        if (!level().isClientSide) {
            BlockPos pos = blockPosition();
            if (onGround()) {
                // Unlike vanilla, landing never checks whether the block can survive at this spot,
                // never copies blockData into a block entity and ignores the doEntityDrops game
                // rule.
                if (level().getBlockState(pos).canBeReplaced()) level().setBlock(pos, blockState, Block.UPDATE_ALL);
                else if (dropItem) spawnAtLocation(new net.minecraft.world.item.ItemStack(blockState.getBlock()));
                discard();
            } else if (time > 600 || pos.getY() < level().getMinBuildHeight()) {
                // Vanilla first drops the block as an item when dropItem is set, and waits only
                // 100 ticks below the build floor; this stub discards with no drop.
                discard();
            }
        }
        setDeltaMovement(getDeltaMovement().scale(0.98D));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", net.minecraft.nbt.NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        if (blockData != null) tag.put("TileEntityData", blockData);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("DropItem")) dropItem = tag.getBoolean("DropItem");
        if (tag.contains("TileEntityData")) blockData = tag.getCompound("TileEntityData");
    }
}
