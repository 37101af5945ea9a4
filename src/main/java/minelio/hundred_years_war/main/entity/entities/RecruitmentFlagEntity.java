/*
 * Banner that marks a deployed army in the world. ArmyManager spawns one per land army, gives it
 * the army id, the owner's banner and the army name, and drives it through flagTick on every
 * server tick: the flag is pinned to the army position and removes itself once its army is gone
 * or idle. Right-clicking it opens the army screen for the owner. It never moves, fights or turns
 * into a scroll; the banner is synced so the renderer can draw it.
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

public class RecruitmentFlagEntity extends BaseCombatEntity implements NonCombatUnit {
    private static final EntityDataAccessor<ItemStack> BANNER =
            SynchedEntityData.defineId(RecruitmentFlagEntity.class, EntityDataSerializers.ITEM_STACK);

    private UUID armyId;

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

    /**
     * A flag that has lost its army id belongs to nothing and is removed.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        if (armyId == null) {
            this.discard();
            return;
        }
        ArmyManager.flagTick(this, armyId);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || armyId == null) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ArmyManager.openFlag(serverPlayer, armyId);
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
        if (!getBannerStack().isEmpty()) {
            compound.put("Banner", getBannerStack().save(this.registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        armyId = compound.hasUUID("ArmyId") ? compound.getUUID("ArmyId") : null;
        setBannerStack(ItemStack.parseOptional(this.registryAccess(), compound.getCompound("Banner")));
    }
}
