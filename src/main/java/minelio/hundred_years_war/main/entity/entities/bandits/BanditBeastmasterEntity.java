/*
 * Bandit beastmaster: a swordsman who brings war hounds into battle. In combat it releases a hound
 * every 20 seconds while fewer than two of its hounds are alive; the hounds share its owner and
 * its target. The ids of its hounds are saved, so a reload does not let it release more.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditBeastmasterEntity extends MilitiaEntity {
    private static final int MAX_HOUNDS = 2;
    private static final int RELEASE_COOLDOWN_TICKS = 400;

    /**
     * Hounds this beastmaster released that may still be alive; entries that no longer resolve
     * to a living hound are dropped on the next check.
     */
    private final List<UUID> hounds = new ArrayList<>();
    private int releaseCooldown = 60;

    public BanditBeastmasterEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createBanditBeastmasterAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /**
     * In combat, releases a war hound beside itself every 20 seconds while fewer than two of its
     * hounds are alive. A hound gets the beastmaster's owner and target.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel serverLevel) || isArmyRecallFrozen() || !isAlive()) {
            return;
        }
        if (releaseCooldown > 0) {
            releaseCooldown--;
            return;
        }
        LivingEntity target = getHywTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        hounds.removeIf(id -> !(serverLevel.getEntity(id) instanceof BanditWarHoundEntity hound) || !hound.isAlive());
        if (hounds.size() >= MAX_HOUNDS) {
            return;
        }
        releaseCooldown = RELEASE_COOLDOWN_TICKS;
        BanditWarHoundEntity hound = HywEntityRegistry.BANDIT_WAR_HOUND.get().create(serverLevel);
        if (hound == null) {
            return;
        }
        hound.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
        hound.setOwnerUUID(this.getOwnerUUID());
        hound.setRequiresSupply(false);
        hound.setEquipment(0);
        hound.setHomePosition(this.blockPosition());
        if (hound.isValidTarget(target)) {
            hound.setHywTarget(target);
        }
        if (serverLevel.addFreshEntity(hound)) {
            hounds.add(hound.getUUID());
            this.swing(InteractionHand.MAIN_HAND);
            this.playSound(SoundEvents.WOLF_HOWL, 1.0F, 1.0F);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        ListTag list = new ListTag();
        for (UUID id : hounds) {
            list.add(NbtUtils.createUUID(id));
        }
        compound.put("Hounds", list);
        compound.putInt("ReleaseCooldown", releaseCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        hounds.clear();
        for (Tag tag : compound.getList("Hounds", Tag.TAG_INT_ARRAY)) {
            hounds.add(NbtUtils.loadUUID(tag));
        }
        releaseCooldown = compound.getInt("ReleaseCooldown");
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_BEASTMASTER_3.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
