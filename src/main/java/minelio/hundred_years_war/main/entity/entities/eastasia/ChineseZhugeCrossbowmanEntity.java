/*
 * Crossbowman whose ranged attack becomes a burst of up to three arrows at one target.
 * performRangedAttack fires the first arrow and arms the burst, and tick fires the other two,
 * SHOT_INTERVAL ticks apart, on the server. The burst fields are shared by both methods and are
 * reset by clearBurst on recall freeze, on a failed canShoot check, or on a failed shot.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.mixins.AbstractArrowAccessor;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/** East-Asian repeating crossbowman — fires a burst of up to three bolts at one target. */
public class ChineseZhugeCrossbowmanEntity extends CrossbowmanEntity {

    /**
     * With three shots, the last one leaves 22 ticks after the first.
     */
    private static final int SHOT_INTERVAL = 11;
    private LivingEntity burstTarget;
    /**
     * Follow-up shots still owed; 0 means idle and lets performRangedAttack start a new burst.
     */
    private int remainingShots;
    private int nextShotTick;

    public ChineseZhugeCrossbowmanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return CrossbowmanEntity.createCrossbowmanAttributes()
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5D);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // A failed first bolt arms nothing, and calls made while a burst is running are ignored.
        if (remainingShots == 0 && fireBolt(target)) {
            burstTarget = target;
            remainingShots = 2;
            nextShotTick = tickCount + SHOT_INTERVAL;
        }
    }

    @Override
    public void tick() {
        // Clearing before the normal tick means a burst never resumes after the freeze.
        if (isArmyRecallFrozen()) {
            clearBurst();
            super.tick();
            return;
        }
        super.tick();
        if (level().isClientSide || remainingShots == 0) {
            return;
        }
        // The target is rechecked every tick, so the burst ends as soon as it dies, leaves range
        // or stops being the current target.
        if (!EastAsianCombatEffects.canShoot(this, burstTarget)) {
            clearBurst();
        } else if (tickCount >= nextShotTick) {
            // The pre-decrement counts the shot just fired: from 2, the first follow-up leaves 1
            // and reschedules, and the second reaches 0 and clears; a failed shot also ends the
            // burst.
            if (!fireBolt(burstTarget) || --remainingShots == 0) {
                clearBurst();
            } else {
                nextShotTick = tickCount + SHOT_INTERVAL;
            }
        }
    }

    private void clearBurst() {
        burstTarget = null;
        remainingShots = 0;
        nextShotTick = 0;
    }

    private boolean fireBolt(LivingEntity target) {
        // These checks also apply to follow-ups, so taking away the repeating crossbow stops a
        // burst.
        if (!EastAsianCombatEffects.canShoot(this, target)
                || !getMainHandItem().is(HywItemRegistry.CHINESE_REPEATING_CROSSBOW.get())) {
            return false;
        }
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1F, getMainHandItem());
        final float velocity = 3F;
        double dx = target.getX() - arrow.getX();
        double dz = target.getZ() - arrow.getZ();
        double dy = target.getY(0.5D) - arrow.getY();
        final double gravity = 0.05D;
        double range = Math.sqrt(dx * dx + dz * dz);
        double angle = ProjectileMathUtils.calculateLaunchAngles(velocity, gravity, range, dy)[1];
        // Aiming uses launch speed 3, gravity 0.05 and the target's horizontal velocity; a null
        // result means no usable trajectory, so no arrow is spawned.
        Vec3 direction = AirTrajectory.aimedVelocity(dx, dy, dz, velocity, angle, gravity, TargetPredictionUtils.getHorizontalVelocity(target, 1.0D));
        if (direction == null) {
            return false;
        }
        arrow.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        ((AbstractArrowAccessor) arrow).hyw$setPierceLevel((byte) 0);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.shoot(direction.x, direction.y, direction.z, (float) direction.length(), 2.5F);
        // A refused spawn counts as a failed shot and plays no sound.
        if (!level().addFreshEntity(arrow)) {
            return false;
        }
        playSound(SoundEvents.CROSSBOW_SHOOT, 1F, 1F);
        stopUsingItem();
        return true;
    }

    @Override
    protected void setDefaultEquipment() {
        super.setDefaultEquipment();
        // Overrides the parent's main-hand item, since fireBolt will not shoot without this
        // crossbow.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.CHINESE_REPEATING_CROSSBOW.get()));
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_ZHUGE_CROSSBOWMAN_1.get();
        };
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Both setters clamp into 1..3: 0 becomes 1 and 9 becomes 3.
        super.setEquipmentLevel(Math.max(1, Math.min(3, level)));
    }

    @Override
    public void setEquipment(int level) {
        super.setEquipment(Math.max(1, Math.min(3, level)));
    }

    @Override
    public int getSkinCounts() {
        return 3;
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
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }
}
