/*
 * Defines a faster, unarmed variant of HywZombieEntity with short reach and quick attacks. Its
 * cooldown is drawn at random between 3 and 8 ticks, and it takes 5% extra damage. On level-up it
 * gains health, damage and speed. It loads its equipment JSON from the zombie folder, using a file
 * name set by the server config.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywFastZombieEntity extends HywZombieEntity {
    private static final float ATTACK_REACH = 2.2f;
    private static final float MOVEMENT_SPEED = 0.3f;

    public HywFastZombieEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createHywFastZombieAttributes() {
        // Both max health and follow range are 26.
        final double baseHealth = 26.0f;
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 26.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 5.0f)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, baseHealth)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        final int baseCooldown = 10;
        return baseCooldown * 1;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Damage lands 3 ticks into the 10-tick attack animation.
        return 3;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();

        // nextInt(6) yields 0 to 5, so the cooldown is 3 to 8 ticks.
        return 3 + random.nextInt(6);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 4 each map to a scroll; any other level returns null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FAST_ZOMBIE.get();
            case 1 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_1.get();
            case 2 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_2.get();
            case 3 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_3.get();
            case 4 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_LEATHER.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // super is not called, so these three gains replace the parent's level-up changes
        // entirely.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 3.0);
            // Healing by the same amount raises current health along with the maximum; for
            // example, 20 of 26 becomes 23 of 29.
            this.heal(3.0f);
        }

        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.4);
        }

        AttributeInstance movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(movementSpeed.getBaseValue() + 0.01);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Incoming damage is raised by 5% before the parent's handling, so a hit of 10 arrives as
        // 10.5.
        amount *= 1.05f;
        return super.hurt(source, amount);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name is read from the server config on every call, so a config change takes
        // effect the next time the path is requested.
        final String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_zombie/" + equipmentFile;
    }
}
