/*
 * Heart of a warehouse: it treats every warehouse storage block within its range as one shared
 * store. The range is measured in the control block's facing like a workstation's: left and right
 * columns, "up" rows forward from its own row, and "down" layers below (negative) or above
 * (positive) its layer; defaults 3/3/3/-3, clamped to the maxima the range screen offers. The
 * block entity is its own MenuProvider; syncAllDataToClient sends the open screen the merged item
 * list (one line per item and components, sorted by the current key and direction), the slot
 * capacity and the slots in use. Withdrawals go to the player's inventory (one item, half a stack
 * on right click, a full stack on shift click), deposits take the player's main inventory rows,
 * leaving the hotbar. The number of storage blocks found is kept for the range screen and synced.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.workstation.WorkstationBlockEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemData;

/**
 * Keeps no list of storage blocks between calls: each withdrawal, deposit, recount and sync
 * rescans with findStorageBlocks, so the store is whatever storage blocks are loaded and in range
 * at that moment.
 */
public class WarehouseControlBlockEntity extends BlockEntity implements MenuProvider {
    private static final int MAX_RANGE_SIDE = 16;
    private static final int MAX_RANGE_UP = 32;
    /**
     * Down is the only range that can be negative; -10 reaches ten layers below the block's layer,
     * 10 reaches ten layers above it.
     */
    private static final int MAX_RANGE_DOWN = 10;
    private static final int MIN_RANGE_DOWN = -10;
    /** Sort keys in the order the sort button steps through them. */
    private static final List<String> SORT_TYPES = List.of("name", "count", "id");

    private int workRangeLeft = 3;
    private int workRangeRight = 3;
    private int workRangeUp = 3;
    /**
     * Negative means layers below, positive layers above; getWorkArea always keeps the block's own
     * layer, so -3 spans from three layers below up to its own layer.
     */
    private int workRangeDown = -3;
    private boolean showRange;
    /**
     * Cached for the range screen. It is refreshed by the setters, serverTick and
     * syncAllDataToClient, and it is saved and sent to clients with the update tag.
     */
    private int storageBlockCount;
    /**
     * Holds one of SORT_TYPES; loadAdditional falls back to "name" for anything else.
     */
    private String sortType = "name";
    private boolean sortAscending = true;

    public WarehouseControlBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAREHOUSE_CONTROL.get(), pos, state);
    }

    public int getWorkRangeLeft() { return workRangeLeft; }
    public int getWorkRangeRight() { return workRangeRight; }
    public int getWorkRangeUp() { return workRangeUp; }
    public int getWorkRangeDown() { return workRangeDown; }
    public int getMaxRangeLeft() { return MAX_RANGE_SIDE; }
    public int getMaxRangeRight() { return MAX_RANGE_SIDE; }
    public int getMaxRangeUp() { return MAX_RANGE_UP; }
    public int getMaxRangeDown() { return MAX_RANGE_DOWN; }
    public boolean isShowRange() { return showRange; }
    public int getStorageBlockCount() { return storageBlockCount; }

    /**
     * Out-of-range input is clamped rather than refused: asking for 40 columns to the left stores
     * 16.
     */
    public void setWorkRangeLeft(int range) { workRangeLeft = Mth.clamp(range, 0, MAX_RANGE_SIDE); rangeChanged(); }
    public void setWorkRangeRight(int range) { workRangeRight = Mth.clamp(range, 0, MAX_RANGE_SIDE); rangeChanged(); }
    public void setWorkRangeUp(int range) { workRangeUp = Mth.clamp(range, 0, MAX_RANGE_UP); rangeChanged(); }
    public void setWorkRangeDown(int range) { workRangeDown = Mth.clamp(range, MIN_RANGE_DOWN, MAX_RANGE_DOWN); rangeChanged(); }

    /**
     * Only the display changes, not the area, so there is no recount.
     */
    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
        sync();
    }

    /**
     * refreshStorageBlockCount syncs only when the count changes. The sync here is what carries
     * the new range values to clients when the count stays the same.
     */
    private void rangeChanged() {
        refreshStorageBlockCount();
        sync();
    }

    /** The area searched for storage blocks, in world coordinates, whole blocks. */
    public AABB getWorkArea() {
        BlockState state = getBlockState();
        // Falls back to north when the state has no FACING property.
        Direction forward = state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        Direction right = forward.getClockWise();
        BlockPos origin = getBlockPos();
        // Corner A adds no forward offset, so the area starts in the control block's own row. Left
        // is a negative step along the clockwise side.
        BlockPos cornerA = origin.relative(right, -workRangeLeft).above(Math.min(0, workRangeDown));
        BlockPos cornerB = origin.relative(right, workRangeRight).relative(forward, workRangeUp).above(Math.max(0, workRangeDown));
        // Min and max are needed because the facing can make either corner the smaller one on X or
        // Z; +1 makes the far block whole. Example: facing north at (0,64,0) with 3/3/3/-3 gives A
        // (-3,61,0) and B (3,64,-3), so the box runs from (-3,61,-3) to (4,65,1).
        return new AABB(
                Math.min(cornerA.getX(), cornerB.getX()), Math.min(cornerA.getY(), cornerB.getY()), Math.min(cornerA.getZ(), cornerB.getZ()),
                Math.max(cornerA.getX(), cornerB.getX()) + 1, Math.max(cornerA.getY(), cornerB.getY()) + 1, Math.max(cornerA.getZ(), cornerB.getZ()) + 1);
    }

    public AABB getRenderBoundingBox() {
        // With showRange on, the box is the union of the work area and the block's own cell;
        // otherwise it is only that cell.
        return showRange ? getWorkArea().minmax(new AABB(getBlockPos())) : new AABB(getBlockPos());
    }

    /**
     * Storage blocks inside the range, found among the block entities of the loaded chunks it
     * covers, nearest first.
     */
    public List<WarehouseStorageBlockEntity> findStorageBlocks() {
        List<WarehouseStorageBlockEntity> found = new ArrayList<>();
        // With no level the result is empty, so a recount gives 0.
        if (level == null) {
            return found;
        }
        AABB area = getWorkArea();
        // maxX and maxZ are exclusive bounds, so flooring them can add one chunk column past the
        // area (maxX 16 reaches chunk 1). The contains check drops anything found there.
        for (int chunkX = SectionPos.blockToSectionCoord(Mth.floor(area.minX)); chunkX <= SectionPos.blockToSectionCoord(Mth.floor(area.maxX)); chunkX++) {
            for (int chunkZ = SectionPos.blockToSectionCoord(Mth.floor(area.minZ)); chunkZ <= SectionPos.blockToSectionCoord(Mth.floor(area.maxZ)); chunkZ++) {
                // getChunkNow returns null for chunks that are not loaded and does not load them.
                // Storage blocks in unloaded chunks are therefore neither counted nor used.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // The box has whole-block bounds, so testing the block centre selects exactly
                    // the blocks inside it. Removed entities are skipped.
                    if (blockEntity instanceof WarehouseStorageBlockEntity storage && !storage.isRemoved()
                            && area.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) {
                        found.add(storage);
                    }
                }
            }
        }
        // Nearest first means withdrawals drain the closest storage blocks first and deposits fill
        // them first.
        found.sort(Comparator.comparingDouble(storage -> storage.getBlockPos().distSqr(getBlockPos())));
        return found;
    }

    /** Recounts the storage blocks; a change is saved and synced. */
    public void refreshStorageBlockCount() {
        // Every call rescans all covered chunks, and a sync happens only when the number changes.
        int count = findStorageBlocks().size();
        if (count != storageBlockCount) {
            storageBlockCount = count;
            sync();
        }
    }

    /** Server tick from the block: recounts the storage blocks once a second. */
    public void serverTick() {
        // This is keyed to world game time, so it runs on every twentieth tick rather than twenty
        // ticks after placement.
        if (level != null && level.getGameTime() % 20 == 0) {
            refreshStorageBlockCount();
        }
    }

    public void cycleSortType() {
        // Steps name, count, id, then back to name; an unknown value gives index -1 and lands on
        // "name". Only setChanged runs, so the new key reaches the screen with the next
        // syncAllDataToClient.
        sortType = SORT_TYPES.get((SORT_TYPES.indexOf(sortType) + 1) % SORT_TYPES.size());
        setChanged();
    }

    public void toggleSortOrder() {
        sortAscending = !sortAscending;
        setChanged();
    }

    /** Takes the requested item out of the storage blocks and into the player's inventory. */
    public void requestItem(ServerPlayer player, ItemStack requestItem, boolean shiftClick, boolean rightClick) {
        // A null or empty request does nothing.
        if (requestItem == null || requestItem.isEmpty()) {
            return;
        }
        List<WarehouseStorageBlockEntity> storages = findStorageBlocks();
        // Totals every matching slot in all storage blocks, so the stack size is capped by what
        // exists.
        int available = 0;
        for (WarehouseStorageBlockEntity storage : storages) {
            for (int slot = 0; slot < storage.getContainerSize(); slot++) {
                if (ItemStack.isSameItemSameComponents(storage.getItem(slot), requestItem)) {
                    available += storage.getItem(slot).getCount();
                }
            }
        }
        int stackSize = Math.min(requestItem.getMaxStackSize(), available);
        // Example with a max stack of 64: 100 available gives shift 64, right click 32 and plain
        // 1; 5 available gives 5, 3 and 1; with 0 available nothing moves.
        int wanted = shiftClick ? stackSize : rightClick ? (stackSize + 1) / 2 : Math.min(1, available);
        for (WarehouseStorageBlockEntity storage : storages) {
            for (int slot = 0; slot < storage.getContainerSize() && wanted > 0; slot++) {
                ItemStack stored = storage.getItem(slot);
                if (!ItemStack.isSameItemSameComponents(stored, requestItem)) {
                    continue;
                }
                // Never asks for more than the slot holds; the remainder of wanted comes from
                // later slots and storages.
                ItemStack taken = storage.removeItem(slot, Math.min(wanted, stored.getCount()));
                int count = taken.getCount();
                // add shrinks taken by what it placed, so the difference from count is what
                // reached the player.
                player.getInventory().add(taken);
                int added = count - taken.getCount();
                wanted -= added;
                // Setting wanted to 0 also stops every later storage, because the slot loop tests
                // wanted > 0 before its first pass.
                if (!taken.isEmpty()) {
                    // The inventory is full: what did not fit goes back where it came from.
                    ItemStack back = storage.getItem(slot);
                    // The removal may have emptied the slot, so the leftover is put back with
                    // setItem rather than grown onto an empty stack.
                    if (back.isEmpty()) {
                        storage.setItem(slot, taken);
                    } else {
                        back.grow(taken.getCount());
                        storage.setChanged();
                    }
                    wanted = 0;
                }
            }
        }
        // Pushes the changed player inventory to the client.
        player.inventoryMenu.broadcastChanges();
    }

    /** Moves the player's main inventory rows (not the hotbar) into the storage blocks. */
    public void depositItems(ServerPlayer player) {
        List<WarehouseStorageBlockEntity> storages = findStorageBlocks();
        Inventory inventory = player.getInventory();
        // Indices 9 to 35 are the main rows; the hotbar (0 to 8) and anything past 35 stay
        // untouched.
        for (int index = 9; index < 36; index++) {
            ItemStack stack = inventory.getItem(index);
            if (stack.isEmpty()) {
                continue;
            }
            for (WarehouseStorageBlockEntity storage : storages) {
                // The stack is checked after each call, so what insertInto leaves in it is offered
                // to the next storage block.
                WorkstationBlockEntity.insertInto(storage, stack);
                if (stack.isEmpty()) {
                    break;
                }
            }
            // Writes the remainder back, or EMPTY once all of it was stored.
            inventory.setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Sends the merged, sorted item list, the capacity in slots and the slots in use to the
     * player's warehouse screen.
     */
    public void syncAllDataToClient(ServerPlayer player) {
        List<WarehouseStorageBlockEntity> storages = findStorageBlocks();
        // Keys are matched by a linear scan on item and components, and the found key instance
        // itself goes to merge. Insertion order keeps the first-seen order, which the stable sort
        // preserves for ties.
        Map<ItemStack, Integer> totals = new LinkedHashMap<>();
        int usedSlots = 0;
        int capacity = 0;
        for (WarehouseStorageBlockEntity storage : storages) {
            capacity += storage.getContainerSize();
            for (int slot = 0; slot < storage.getContainerSize(); slot++) {
                ItemStack stack = storage.getItem(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                // Counts occupied slots, not items: two stone stacks use 2 slots.
                usedSlots++;
                ItemStack key = null;
                for (ItemStack existing : totals.keySet()) {
                    if (ItemStack.isSameItemSameComponents(existing, stack)) {
                        key = existing;
                        break;
                    }
                }
                // New keys are one-item copies, so the map holds no stored stack. Example: stone
                // stacks of 64 and 10 merge into one line of 74.
                totals.merge(key != null ? key : stack.copyWithCount(1), stack.getCount(), Integer::sum);
            }
        }
        List<WarehouseItemData> items = new ArrayList<>();
        totals.forEach((stack, count) -> items.add(new WarehouseItemData(stack, count)));
        // Any key other than "count" or "id" sorts by display name.
        Comparator<WarehouseItemData> order = switch (sortType) {
            case "count" -> Comparator.comparingInt(WarehouseItemData::getCount);
            case "id" -> Comparator.comparing(data -> BuiltInRegistries.ITEM.getKey(data.getItem().getItem()).toString());
            default -> Comparator.comparing(data -> data.getItem().getHoverName().getString());
        };
        items.sort(sortAscending ? order : order.reversed());
        // The scan just made also corrects the cached count, so opening the screen updates it
        // without waiting for the tick.
        if (storages.size() != storageBlockCount) {
            storageBlockCount = storages.size();
            sync();
        }
        ServerPacketHandler.sendWarehouseDataSync(player, getBlockPos(), items, capacity, usedSlots, sortType, sortAscending);
    }

    /**
     * setChanged marks the entity for saving. sendBlockUpdated on the server sends clients the
     * packet from getUpdatePacket, which carries every saved field.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hundred_years_war.warehouse_control");
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        // The menu keeps only this entity's position.
        return new WarehouseControlScreenHandler(syncId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("WorkRangeLeft", workRangeLeft);
        tag.putInt("WorkRangeRight", workRangeRight);
        tag.putInt("WorkRangeUp", workRangeUp);
        tag.putInt("WorkRangeDown", workRangeDown);
        tag.putBoolean("ShowRange", showRange);
        tag.putInt("StorageBlockCount", storageBlockCount);
        tag.putString("SortType", sortType);
        tag.putBoolean("SortAscending", sortAscending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Range values are clamped again on load, so a tag with out-of-range values still loads
        // within limits. Missing keys keep the field's current value.
        if (tag.contains("WorkRangeLeft")) workRangeLeft = Mth.clamp(tag.getInt("WorkRangeLeft"), 0, MAX_RANGE_SIDE);
        if (tag.contains("WorkRangeRight")) workRangeRight = Mth.clamp(tag.getInt("WorkRangeRight"), 0, MAX_RANGE_SIDE);
        if (tag.contains("WorkRangeUp")) workRangeUp = Mth.clamp(tag.getInt("WorkRangeUp"), 0, MAX_RANGE_UP);
        if (tag.contains("WorkRangeDown")) workRangeDown = Mth.clamp(tag.getInt("WorkRangeDown"), MIN_RANGE_DOWN, MAX_RANGE_DOWN);
        // An absent key reads as false or 0.
        showRange = tag.getBoolean("ShowRange");
        storageBlockCount = tag.getInt("StorageBlockCount");
        sortType = SORT_TYPES.contains(tag.getString("SortType")) ? tag.getString("SortType") : "name";
        // A missing key means ascending.
        sortAscending = !tag.contains("SortAscending") || tag.getBoolean("SortAscending");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the same fields that are saved to disk: range, showRange, count and
        // sort.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
