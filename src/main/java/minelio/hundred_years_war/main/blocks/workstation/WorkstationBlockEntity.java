/*
 * Shared state of the worker workstations: a 27-slot store the worker fills (or takes from), a
 * work range around the block and a flag that tells the client renderer to outline that range.
 * The range is measured in the block's facing: left and right are columns beside the block, "up"
 * is how many rows the area reaches forward, and "down" (used by the mining and fishing stations)
 * is the vertical extent, negative values reaching below the block. Each subclass fixes the
 * limits and the vertical span of its area, and does one step of its real work in triggerWork,
 * which the worker's goal calls while it stands at the block. Range changes are clamped, saved and
 * pushed to clients through the block update tag, which is the full save tag.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class WorkstationBlockEntity extends BlockEntity implements Container {
    public static final int CONTAINER_SIZE = 27;

    protected NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    private int workRangeLeft = 3;
    private int workRangeRight = 3;
    private int workRangeUp = 3;
    private int workRangeDown;
    private boolean showRange;

    protected WorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int defaultDown) {
        super(type, pos, state);
        this.workRangeDown = defaultDown;
    }

    /**
     * One unit of the station's work, run on the server each time the worker triggers it.
     */
    public abstract void triggerWork();

    /** Largest left or right range. */
    protected abstract int maxSideRange();

    /** Largest forward ("up") range. */
    protected abstract int maxForwardRange();

    /** Smallest and largest vertical ("down") range; both 0 for stations without one. */
    protected int minDownRange() { return 0; }
    protected int maxDownRange() { return 0; }

    /**
     * First row of the area in front of the block: 0 puts the workstation's own row inside the
     * area, 1 starts the area just in front of it.
     */
    protected int forwardStart() { return 0; }

    /** Lowest and highest block layer of the area, relative to the workstation. */
    protected abstract int bottomOffset();
    protected abstract int topOffset();

    public int getWorkRangeLeft() { return workRangeLeft; }
    public int getWorkRangeRight() { return workRangeRight; }
    public int getWorkRangeUp() { return workRangeUp; }
    public int getWorkRangeDown() { return workRangeDown; }
    public boolean isShowRange() { return showRange; }

    public void setWorkRangeLeft(int range) {
        workRangeLeft = Mth.clamp(range, 0, maxSideRange());
        sync();
    }

    public void setWorkRangeRight(int range) {
        workRangeRight = Mth.clamp(range, 0, maxSideRange());
        sync();
    }

    public void setWorkRangeUp(int range) {
        workRangeUp = Mth.clamp(range, 0, maxForwardRange());
        sync();
    }

    public void setWorkRangeDown(int range) {
        workRangeDown = Mth.clamp(range, minDownRange(), maxDownRange());
        sync();
    }

    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
        sync();
    }

    /**
     * The direction the area reaches from the block: the block's FACING, or north for a block
     * without one.
     */
    public Direction getFacing() {
        BlockState state = getBlockState();
        return state.hasProperty(WorkstationBlock.FACING) ? state.getValue(WorkstationBlock.FACING) : Direction.NORTH;
    }

    /**
     * The work area in world coordinates, covering whole blocks. Example: a north-facing lumber
     * station at (0,64,0) with 3/3/3 spans x -3..4, z -3..1 and the layers its subclass names.
     */
    public AABB getWorkArea() {
        Direction forward = getFacing();
        Direction right = forward.getClockWise();
        BlockPos origin = getBlockPos();
        BlockPos cornerA = origin.relative(right, -workRangeLeft).relative(forward, forwardStart()).above(bottomOffset());
        BlockPos cornerB = origin.relative(right, workRangeRight).relative(forward, forwardStart() + workRangeUp).above(topOffset());
        return new AABB(
                Math.min(cornerA.getX(), cornerB.getX()), Math.min(cornerA.getY(), cornerB.getY()), Math.min(cornerA.getZ(), cornerB.getZ()),
                Math.max(cornerA.getX(), cornerB.getX()) + 1, Math.max(cornerA.getY(), cornerB.getY()) + 1, Math.max(cornerA.getZ(), cornerB.getZ()) + 1);
    }

    /** Every block position inside the work area, lowest layer first. */
    protected Iterable<BlockPos> workPositions() {
        AABB area = getWorkArea();
        return BlockPos.betweenClosed(
                Mth.floor(area.minX), Mth.floor(area.minY), Mth.floor(area.minZ),
                Mth.floor(area.maxX) - 1, Mth.floor(area.maxY) - 1, Mth.floor(area.maxZ) - 1);
    }

    /**
     * Puts as much of the stack as fits into the store, merging into matching stacks first; the
     * stack is shrunk by what went in and returned with the rest.
     */
    public ItemStack insertItem(ItemStack stack) {
        return insertInto(this, stack);
    }

    /**
     * Puts as much of the stack as fits into the container's slots that accept it, merging into
     * matching stacks first; the stack is shrunk by what went in and returned with the rest, and
     * the container is marked changed when anything went in.
     */
    public static ItemStack insertInto(Container container, ItemStack stack) {
        int before = stack.getCount();
        for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
            ItemStack present = container.getItem(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack) && container.canPlaceItem(slot, stack)) {
                int moved = Math.min(stack.getCount(), container.getMaxStackSize(present) - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
            if (container.getItem(slot).isEmpty() && container.canPlaceItem(slot, stack)) {
                container.setItem(slot, stack.split(Math.min(stack.getCount(), container.getMaxStackSize(stack))));
            }
        }
        if (stack.getCount() != before) {
            container.setChanged();
        }
        return stack;
    }

    /** Whether the whole stack would fit, without changing anything. */
    public boolean canFit(ItemStack stack) {
        int room = 0;
        for (ItemStack slot : items) {
            if (slot.isEmpty()) {
                room += getMaxStackSize(stack);
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                room += getMaxStackSize(slot) - slot.getCount();
            }
            if (room >= stack.getCount()) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first slot whose stack passes the test, or -1. */
    protected int findSlot(java.util.function.Predicate<ItemStack> test) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && test.test(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves item entities lying in the work area (grown by one block) into the store, as far as
     * they fit.
     */
    protected void collectDroppedItems() {
        if (level == null) {
            return;
        }
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, getWorkArea().inflate(1.0))) {
            if (!itemEntity.isAlive()) {
                continue;
            }
            ItemStack rest = insertItem(itemEntity.getItem().copy());
            if (rest.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(rest);
            }
        }
    }

    /**
     * Breaks the block without dropping anything in the world; its drops go into the store. Does
     * nothing and returns false when the drops would not all fit.
     */
    protected boolean harvestBlock(ServerLevel serverLevel, BlockPos pos, BlockState state) {
        List<ItemStack> drops = Block.getDrops(state, serverLevel, pos, serverLevel.getBlockEntity(pos));
        NonNullList<ItemStack> saved = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            saved.set(i, items.get(i).copy());
        }
        boolean fits = true;
        for (ItemStack drop : drops) {
            fits &= insertItem(drop.copy()).isEmpty();
        }
        items = saved;
        if (!fits) {
            return false;
        }
        serverLevel.destroyBlock(pos, false);
        for (ItemStack drop : drops) {
            ItemStack rest = insertItem(drop.copy());
            if (!rest.isEmpty()) {
                Block.popResource(serverLevel, getBlockPos().above(), rest);
            }
        }
        return true;
    }

    protected void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("WorkRangeLeft", workRangeLeft);
        tag.putInt("WorkRangeRight", workRangeRight);
        tag.putInt("WorkRangeUp", workRangeUp);
        tag.putInt("WorkRangeDown", workRangeDown);
        tag.putBoolean("ShowRange", showRange);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // Missing keys keep the defaults, so an old save without a range loads 3/3/3.
        if (tag.contains("WorkRangeLeft")) workRangeLeft = Mth.clamp(tag.getInt("WorkRangeLeft"), 0, maxSideRange());
        if (tag.contains("WorkRangeRight")) workRangeRight = Mth.clamp(tag.getInt("WorkRangeRight"), 0, maxSideRange());
        if (tag.contains("WorkRangeUp")) workRangeUp = Mth.clamp(tag.getInt("WorkRangeUp"), 0, maxForwardRange());
        if (tag.contains("WorkRangeDown")) workRangeDown = Mth.clamp(tag.getInt("WorkRangeDown"), minDownRange(), maxDownRange());
        showRange = tag.getBoolean("ShowRange");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB getRenderBoundingBox() {
        return showRange ? getWorkArea().minmax(new AABB(getBlockPos())) : new AABB(getBlockPos());
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}
