/*
 * Keeps one shield item, an optional owner and two game-time deadlines for a placed pavise block,
 * and turns that block into a PaviseEntity. A non-null owner marks the pavise as temporary:
 * initialize starts a 400-tick lease, keepDeployed renews it, and expireAfterMovement sets a
 * one-time 200-tick deadline. serverTick removes the block once either deadline passes. Otherwise,
 * every 20 ticks, it breaks the block if it can no longer stand, or passes its state to
 * PavisePlacement.migrate and removes the block. Saving, loading and the client update tag all
 * carry the same fields.
 */
package minelio.hundred_years_war.main.blocks.pavise;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;

public class PaviseBlockEntity extends BlockEntity {
    private ItemStack shield = ItemStack.EMPTY;
    private UUID owner;
    /**
     * Zero means no movement deadline has been set yet.
     */
    private long expiresAt;
    /**
     * Zero means no lease; it is only set to a nonzero value for temporary pavises.
     */
    private long leaseUntil;

    public PaviseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PAVISE.get(), pos, state);
    }

    public ItemStack getShield() { return shield; }
    public boolean isTemporary() { return owner != null; }
    public boolean belongsTo(UUID id) { return id != null && id.equals(owner); }

    public void initialize(ItemStack stack, UUID owner) {
        shield = stack.copy(); shield.setCount(1); this.owner = owner; expiresAt = 0;
        // For example, placed with an owner at game time 1000, the lease ends at 1400; with no
        // owner or no level it stays 0, so serverTick never times it out.
        leaseUntil = owner != null && level != null ? level.getGameTime() + 400L : 0;
        sync();
    }
    public void clearShield() { shield = ItemStack.EMPTY; setChanged(); }
    public void keepDeployed() {
        // Renewal happens only on ticks divisible by 20, so calling this every tick moves the
        // lease at most once a second, e.g. at time 1020 it becomes 1420.
        if (level != null && isTemporary() && level.getGameTime() % 20 == 0) {
            leaseUntil = level.getGameTime() + 400L;
            setChanged();
        }
    }
    public void expireAfterMovement() {
        // The zero check fixes the deadline at the first call, so later movement never pushes it
        // back.
        if (level != null && isTemporary() && expiresAt == 0) {
            expiresAt = level.getGameTime() + 200L;
            setChanged();
        }
    }

    public void serverTick() {
        if (level == null) return;
        // Deadlines are checked before the 20-tick gate so removal happens on the exact tick;
        // removeBlock drops nothing.
        if ((expiresAt > 0 && level.getGameTime() >= expiresAt)
                || (isTemporary() && leaseUntil > 0 && level.getGameTime() >= leaseUntil)) {
            level.removeBlock(worldPosition, false);
            return;
        }
        if (level.getGameTime() % 20 != 0) return;
        // Only permanent pavises drop their items when support is lost.
        if (!getBlockState().canSurvive(level, worldPosition)) level.destroyBlock(worldPosition, !isTemporary());
        else migrateToEntity();
    }

    public PaviseEntity migrateToEntity() {
        // Only the lower half migrates, and only on the server; the upper half returns null.
        if (level == null || level.isClientSide || getBlockState().getValue(PaviseBlock.HALF) != DoubleBlockHalf.LOWER)
            return null;
        PaviseEntity entity = PavisePlacement.migrate(level, worldPosition, getBlockState().getValue(PaviseBlock.FACING),
                shield, owner, expiresAt, leaseUntil);
        if (entity != null) {
            // The shield is emptied before removal, so the stack passed to the new entity is no
            // longer held by this block.
            clearShield();
            level.removeBlock(worldPosition, false);
        }
        return entity;
    }
    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    private void savePlacement(CompoundTag tag) {
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("ExpiresAt", expiresAt);
        tag.putLong("LeaseUntil", leaseUntil);
    }

    private void loadPlacement(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        expiresAt = tag.getLong("ExpiresAt");
        leaseUntil = tag.getLong("LeaseUntil");
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!shield.isEmpty()) tag.put("Shield", shield.save(registries));
        savePlacement(tag);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing "Shield" tag reads as an empty compound, which parses to an empty stack.
        shield = ItemStack.parseOptional(registries, tag.getCompound("Shield"));
        loadPlacement(tag);
    }
    /**
     * The update tag is a full save, so clients receive the shield, owner and both deadlines.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
