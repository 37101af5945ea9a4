/*
 * Banner that marks a deployed army in the world. ArmyManager spawns one per land army, gives it
 * the army id, the owner's banner and the army name, and drives it through flagTick on every
 * server tick: the flag is pinned to the army position and removes itself once its army is gone
 * or idle. Right-clicking it opens the army screen for the owner. The red war flag of a direct
 * recruitment order is the same entity with an order id instead: RecruitmentOrderManager plants
 * it where the recruits will arrive, removes it with the order, and right-clicking it shows the
 * order's flag screen. It never moves, fights or turns into a scroll; the banner is synced so the
 * renderer can draw it.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

public class RecruitmentFlagEntity extends BaseCombatEntity implements NonCombatUnit {
    private static final EntityDataAccessor<ItemStack> BANNER =
            SynchedEntityData.defineId(RecruitmentFlagEntity.class, EntityDataSerializers.ITEM_STACK);

    private UUID armyId;
    private UUID orderId;

    public RecruitmentFlagEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createRecruitmentFlagAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BANNER, ItemStack.EMPTY);
    }

    public ItemStack getBannerStack() {
        return this.entityData.get(BANNER);
    }

    public void setBannerStack(ItemStack banner) {
        this.entityData.set(BANNER, banner == null ? ItemStack.EMPTY : banner.copy());
    }

    public void setArmyId(UUID armyId) {
        this.armyId = armyId;
    }

    /** The recruitment order this flag stands for, or null for an army flag. */
    public UUID getOrderId() {
        return orderId;
    }

    public void setOrderId(UUID orderId) {
        this.orderId = orderId;
    }

    /**
     * A flag that has lost its army id belongs to nothing and is removed.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        if (armyId == null && orderId == null) {
            this.discard();
            return;
        }
        if (armyId == null) {
            RecruitmentOrderManager.flagTick(this, orderId);
            return;
        }
        ArmyManager.flagTick(this, armyId);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || (armyId == null && orderId == null)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (armyId != null) {
                ArmyManager.openFlag(serverPlayer, armyId);
            } else {
                RecruitmentOrderManager.get(serverPlayer.serverLevel()).openFlag(serverPlayer, this);
            }
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        if (armyId != null) {
            compound.putUUID("ArmyId", armyId);
        }
        if (orderId != null) {
            compound.putUUID("OrderId", orderId);
        }
        if (!getBannerStack().isEmpty()) {
            compound.put("Banner", getBannerStack().save(this.registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        armyId = compound.hasUUID("ArmyId") ? compound.getUUID("ArmyId") : null;
        orderId = compound.hasUUID("OrderId") ? compound.getUUID("OrderId") : null;
        setBannerStack(ItemStack.parseOptional(this.registryAccess(), compound.getCompound("Banner")));
    }
}
