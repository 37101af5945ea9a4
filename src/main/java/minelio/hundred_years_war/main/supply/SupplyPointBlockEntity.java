/*
 * Keeps a nine-slot food container that turns food into a stored supply balance, and mirrors that
 * balance into the shared SupplyManager registry under this block's own UUID. On the server,
 * setLevel and loadAdditional register the source, tick converts food once per second, and
 * depositSupply and withdrawSupply change the balance. The entity and the registry each hold a
 * balance with a revision number, and getStoredSupply reconciles the two: the higher revision
 * wins, and at equal revisions the registry's value is taken. Saving writes the reconciled balance
 * with the owner, range and display flag, and the same tag is the client update payload.
 */
package minelio.hundred_years_war.main.supply;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 战争补给点方块实体
 * 以食物形式存储补给，并将食物转化为补给
 */
public class SupplyPointBlockEntity extends BlockEntity implements Container {
    
    private static final int CONTAINER_SIZE = 9; // 3x3容器
    /**
     * Bounds used by clampSupplyRange: a value from a save or a setter outside 1..500 is pulled to
     * the nearest end, so 0 becomes 1 and 800 becomes 500.
     */
    public static final int DEFAULT_SUPPLY_RANGE = 50;
    public static final int MIN_SUPPLY_RANGE = 1;
    public static final int MAX_SUPPLY_RANGE = 500;
    
    // 容器
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    
    // 方块实体ID，用于与SupplyManager关联
    private UUID blockEntityId;
    
    // 存储的补给值
    private double storedSupply = 0.0;
    /**
     * Revision of storedSupply, compared with the registry source's balance revision to decide
     * which copy is newer; a negative value read from a save is raised to 0.
     */
    private long storedSupplyRevision;
    /**
     * loadAdditional always resets this to 10000 instead of reading the saved value back.
     */
    private double maxStoredSupply = 10000.0;
    
    // 补给转换进度
    private int conversionProgress = 0;
    /**
     * Conversion budget per pass; each converted item uses one unit of it.
     */
    private static final int CONVERSION_RATE = 10; // 每次转换最多消耗的食物数量
    
    // 待传输的补给数量
    private double supplyToTransfer = 0.0;
    
    // 范围显示控制
    private boolean showRange = false;
    /**
     * Half-width in blocks of the cubic area returned by getSupplyArea.
     */
    private int supplyRange = DEFAULT_SUPPLY_RANGE;
    
    // 拥有者信息
    private UUID ownerUuid;
    /**
     * Kept as an empty string rather than null when unknown, because saveAdditional calls isEmpty
     * on it.
     */
    private String ownerName = "";
    
    public SupplyPointBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.SUPPLY_POINT.get(), position, state);
        // A fresh random id for every construction; loadAdditional replaces it when the tag
        // carries BlockEntityId.
        this.blockEntityId = UUID.randomUUID();
    }
    
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registers as soon as a level is attached; on a client level the helper returns at once.
        registerSupplySourceIfServer();
    }

    /**
     * 使用放置该补给点的玩家初始化所有权。
     */
    public void setOwner(Player player) {
        // A null player leaves the current ownership unchanged.
        if (player != null) {
            setOwner(player.getUUID(), player.getGameProfile().getName());
        }
    }

    /**
     * 设置拥有者信息并在服务端同步到补给源注册表。
     */
    public void setOwner(UUID owner, String name) {
        this.ownerUuid = owner;
        this.ownerName = name != null ? name : "";
        setChanged();
        // Only on the server: the owner goes into the registry, the source is re-registered so
        // balance, owner and range are pushed again, and a block update makes clients read the new
        // owner through getUpdateTag.
        if (level != null && !level.isClientSide) {
            SupplyManager.setSupplySourceOwner(blockEntityId, owner);
            registerSupplySourceIfServer();
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }
    
    public UUID getOwnerUuid() {
        return ownerUuid;
    }
    
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Checks in order: a null player is denied, an unowned point is open to everyone, and the
     * owner is allowed; otherwise hostility in either direction denies, and friendly or control in
     * either direction allows. Any other relation type is denied.
     */
    public boolean canPlayerAccess(Player player) {
        if (player == null) {
            return false;
        }
        if (ownerUuid == null) {
            // 无拥有者的补给点对所有玩家开放
            return true;
        }
        UUID playerUuid = player.getUUID();
        if (ownerUuid.equals(playerUuid)) {
            return true;
        }
        RelationSystem.RelationType ownerToPlayer = RelationSystem.getRelation(ownerUuid, playerUuid);
        RelationSystem.RelationType playerToOwner = RelationSystem.getRelation(playerUuid, ownerUuid);
        // Hostility is tested before friendliness, so a pair that is friendly one way and hostile
        // the other is denied.
        if (ownerToPlayer == RelationSystem.RelationType.HOSTILE
                || playerToOwner == RelationSystem.RelationType.HOSTILE) {
            return false;
        }
        return ownerToPlayer == RelationSystem.RelationType.FRIENDLY
                || ownerToPlayer == RelationSystem.RelationType.CONTROL
                || playerToOwner == RelationSystem.RelationType.FRIENDLY
                || playerToOwner == RelationSystem.RelationType.CONTROL;
    }

    /**
     * 方块实体的tick方法
     */
    public void tick() {
        if (level == null || level.isClientSide) {
            return;
        }

        // Called for its side effect: it pulls the registry's balance into storedSupply, so the
        // conversion below starts from the current value.
        getStoredSupply();

        // 每20个tick (1秒) 尝试转换食物为补给
        conversionProgress++;
        // conversionProgress is saved and loaded, so a reload resumes the countdown instead of
        // restarting it.
        if (conversionProgress >= 20) {
            conversionProgress = 0;
            convertFoodToSupply();
        }
    }

        /**
     * 将食物转换为补给，每次最多转换CONVERSION_RATE个食物
     */
    private void convertFoodToSupply() {
        int foodConverted = 0;
        // Each slot gives at most one item per pass, because the index moves on after a single
        // shrink. With nine slots, a pass converts at most nine items, and earlier slots are
        // visited first.
        for (int i = 0; i < items.size() && foodConverted < CONVERSION_RATE; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                // 获取食物属性
                FoodProperties food = stack.get(DataComponents.FOOD);
                // 计算补给值
                int nutrition = food.nutrition();
                double supplyValue = SupplyManager.convertFoodToSupply(nutrition);

                // An item is consumed only if its whole value fits under the cap. With 9995 stored
                // and a cap of 10000, an item worth 8 stays in its slot, while a later item worth
                // 4 still converts.
                if (storedSupply + supplyValue <= maxStoredSupply) {
                    stack.shrink(1);
                    storedSupply += supplyValue;
                    foodConverted++;

                    setChanged();

                    // The registry is updated after every item, so readers of the source see each
                    // step of the increase.
                    SupplyManager.SupplySource source = SupplyManager.getSupplySource(blockEntityId);
                    if (source != null) {
                        source.setSupplyValue(storedSupply);
                    }
                }
            }
        }
    }
    
    /**
     * 向补给点存入补给
     */
    public void depositSupply(double amount) {
        // Reconciles first, so the deposit adds to the registry's current value, then clamps. 9990
        // plus 50 under a cap of 10000 stores 10000, and the other 40 is dropped.
        storedSupply = Math.min(getStoredSupply() + amount, maxStoredSupply);
        setChanged();

        // 同步到补给点管理器
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(blockEntityId);
        if (source != null) {
            source.setSupplyValue(storedSupply);
        }
    }
    
    /**
     * 从补给点提取补给
     */
    public double withdrawSupply(double amount) {
        storedSupply = getStoredSupply();
        // The withdrawal is capped at the reconciled balance, and the returned amount is what was
        // actually removed: asking for 30 from 20 returns 20 and leaves 0.
        double amountToWithdraw = Math.min(amount, storedSupply);
        storedSupply -= amountToWithdraw;
        setChanged();

        // 同步到补给点管理器
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(blockEntityId);
        if (source != null) {
            source.setSupplyValue(storedSupply);
        }

        return amountToWithdraw;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        
        // Reconciles before writing, so the saved balance and revision match the registry at save
        // time.
        storedSupply = getStoredSupply();

        // 保存物品
        ContainerHelper.saveAllItems(tag, items, provider);
        
        // 保存补给系统相关数据
        tag.putUUID("BlockEntityId", blockEntityId);
        tag.putDouble("StoredSupply", storedSupply);
        // SupplySourceRecovery and later loads compare this revision against the registry's to
        // tell whether the disk copy is newer.
        tag.putLong("SupplyBalanceRevision", storedSupplyRevision);
        tag.putDouble("MaxStoredSupply", maxStoredSupply);
        tag.putInt("ConversionProgress", conversionProgress);
        tag.putDouble("SupplyToTransfer", supplyToTransfer);
        tag.putBoolean("ShowRange", showRange);
        tag.putInt("SupplyRange", supplyRange);
        if (ownerUuid != null) {
            tag.putUUID("OwnerUUID", ownerUuid);
        }
        if (!ownerName.isEmpty()) {
            tag.putString("OwnerName", ownerName);
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // 确保容器大小正确
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        
        // 加载补给系统相关数据
        UUID previousBlockEntityId = blockEntityId;
        if (tag.contains("BlockEntityId")) {
            blockEntityId = tag.getUUID("BlockEntityId");
        }
        storedSupply = tag.getDouble("StoredSupply");
        storedSupplyRevision = Math.max(0L, tag.getLong("SupplyBalanceRevision"));
        maxStoredSupply = 10000.0;
        conversionProgress = tag.getInt("ConversionProgress");
        supplyToTransfer = tag.getDouble("SupplyToTransfer");
        showRange = tag.getBoolean("ShowRange");
        supplyRange = tag.contains("SupplyRange") ? clampSupplyRange(tag.getInt("SupplyRange")) : DEFAULT_SUPPLY_RANGE;
        ownerUuid = tag.contains("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : "";

        // Runs only once a server level is attached; a load that happens before that relies on
        // setLevel to register.
        if (level instanceof ServerLevel) {
            if (!previousBlockEntityId.equals(blockEntityId)) {
                SupplyManager.unregisterSupplySource(previousBlockEntityId);
            }
            registerSupplySourceIfServer();
        }
    }

    @Override
    public void setRemoved() {
        // Makes sure the field holds the registry's latest balance when the entity is removed.
        storedSupply = getStoredSupply();
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // The client payload is the full save tag, so clients receive items, balance, range,
        // display flag and owner.
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // Container 接口实现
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
        // Unlike removeItem, this does not mark the entity changed.
        return ContainerHelper.takeItem(items, slot);
    }
    
    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack object itself is stored first, so clamping its count afterwards also limits
        // the stored entry.
        items.set(slot, stack);
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }
    
    @Override
    public boolean stillValid(Player player) {
        // Access is lost if another block entity now occupies this position. It is also lost
        // beyond 8 blocks from the block centre, since 64 is the squared distance.
        if (level.getBlockEntity(worldPosition) != this) {
            return false;
        } else {
            return player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
        }
    }
    
    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
    
    // 补给系统相关方法
    public UUID getBlockEntityId() {
        return blockEntityId;
    }

    /**
     * If the entity's revision is newer, for example right after a load, its balance is first
     * restored into the registry. If the revision or the value still differs, the entity takes the
     * registry's value and revision. Entity at revision 5 with 100 against registry at revision 3
     * with 40 pushes 100 into the registry. Entity at revision 3 against registry at revision 7
     * with 60 makes the entity 60 at revision 7. Without a matching source, such as on the client,
     * the local field is returned.
     */
    public double getStoredSupply() {
        SupplyManager.SupplySource source = getRegisteredSource();
        if (source != null) {
            if (storedSupplyRevision > source.getBalanceRevision()) {
                source.restoreSupplyBalance(storedSupply, storedSupplyRevision);
            }
            if (storedSupplyRevision != source.getBalanceRevision()
                    || Double.compare(storedSupply, source.getSupplyValue()) != 0) {
                storedSupply = source.getSupplyValue();
                storedSupplyRevision = source.getBalanceRevision();
                setChanged();
            }
            return storedSupply;
        }
        return storedSupply;
    }

    public double getMaxStoredSupply() {
        return maxStoredSupply;
    }

    public double getDailyConsumption() {
        return SupplyManager.getDailyConsumption(blockEntityId);
    }
    
    public void setSupplyToTransfer(double supplyToTransfer) {
        this.supplyToTransfer = supplyToTransfer;
    }
    
    public double getSupplyToTransfer() {
        return supplyToTransfer;
    }
    
    public boolean isShowRange() {
        return showRange;
    }
    
    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }
    
    public int getSupplyRange() {
        return supplyRange;
    }
    
    public void setSupplyRange(int supplyRange) {
        int clamped = clampSupplyRange(supplyRange);
        // Returning early on an unchanged value avoids a redundant setChanged and block update.
        if (this.supplyRange == clamped) {
            return;
        }

        this.supplyRange = clamped;
        // The registry range changes only when the registered source matches this block's type,
        // position and dimension.
        SupplyManager.SupplySource source = getRegisteredSource();
        if (source != null) {
            source.setSupplyRange(clamped);
        }
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /**
     * 将补给范围限制在允许的区间内。
     */
    public static int clampSupplyRange(int supplyRange) {
        return Math.max(MIN_SUPPLY_RANGE, Math.min(MAX_SUPPLY_RANGE, supplyRange));
    }
    
    public AABB getSupplyArea() {
        int range = getSupplyRange();
        BlockPos pos = getBlockPos();
        // With x = 10 and range 50, the box spans -40 to 61 on that axis. The +1 on the maximum
        // side covers the block's own one-block extent.
        return new AABB(
                pos.getX() - range,
                pos.getY() - range,
                pos.getZ() - range,
                pos.getX() + range + 1,
                pos.getY() + range + 1,
                pos.getZ() + range + 1
        );
    }
    
    public AABB getRenderBoundingBox() {
        // While the range is shown, the render bounds grow to the whole supply area, so rendering
        // follows the area rather than just the single block.
        if (isShowRange()) {
            return getSupplyArea();
        }
        return new AABB(getBlockPos());
    }

    private void registerSupplySourceIfServer() {
        if (!(level instanceof ServerLevel)) {
            return;
        }

        SupplyManager.SupplySource existing = getRegisteredSource();
        // If the registry already holds a balance at least as new as the entity's, the entity
        // adopts it first, so an older entity copy never overwrites it.
        if (existing != null && existing.getBalanceRevision() >= storedSupplyRevision) {
            storedSupply = existing.getSupplyValue();
            storedSupplyRevision = existing.getBalanceRevision();
        }
        SupplyManager.registerSupplySource(
                blockEntityId,
                SupplyManager.SupplySourceType.SUPPLY_POINT,
                maxStoredSupply,
                getBlockPos(),
                level.dimension()
        );
        // The source is fetched again after registering, and the reconciled balance, owner and
        // range are pushed into it.
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(blockEntityId);
        if (source != null) {
            source.restoreSupplyBalance(storedSupply, storedSupplyRevision);
            source.setOwnerId(ownerUuid);
            source.setSupplyRange(supplyRange);
            // A loaded entity counts as the authority, so recovery will not scan disk for this
            // source.
            SupplySourceRecovery.markVerified((ServerLevel) level, source);
        }
    }

    /**
     * Returns the source only if it is a supply point at this exact position, and in this
     * dimension when the source records one; a source with a null dimension passes. Otherwise it
     * returns null, and callers fall back to local state.
     */
    private SupplyManager.SupplySource getRegisteredSource() {
        if (!(level instanceof ServerLevel)) {
            return null;
        }

        SupplyManager.SupplySource source = SupplyManager.getSupplySource(blockEntityId);
        if (source == null
                || source.getType() != SupplyManager.SupplySourceType.SUPPLY_POINT
                || !getBlockPos().equals(source.getBlockPos())
                || (source.getDimension() != null && !level.dimension().equals(source.getDimension()))) {
            return null;
        }
        return source;
    }
}
