/*
 * Gives a wood elf archer its stats, its gear and a poison-arrow attack that picks a trajectory
 * before firing. performRangedAttack tries launch speeds from 2.0 to 3.0 and asks
 * ProjectileMathUtils for a high and a flat angle at each. It prefers an unobstructed high arc and
 * falls back to a flat shot whose first five blocks are clear. The chosen mode is stored with
 * setUseAngle, and it decides the arrow's spread and damage. When no mode is found, no arrow is
 * spawned.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class WoodElfArcherEntity extends ArcherEntity {
    /**
     * Registered as the HywAttributes.ATTACK_REACH value. It matches the 100-block follow range.
     */
    private static final float ATTACK_REACH = 100.0F;
    private static final float MOVEMENT_SPEED = 0.28F;

    /**
     * Spread passed to arrow.shoot for the high-arc mode (use angle 1).
     */
    private static final float DIRECT_INACCURACY = 2.5F;
    /**
     * Spread for the flat mode (use angle 0). It is tighter than DIRECT_INACCURACY.
     */
    private static final float LOB_INACCURACY = 1.5F;

    public WoodElfArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * RANGED_ATTACK_DAMAGE (2.5) becomes the arrow's base damage in performRangedAttack.
     * ATTACK_DAMAGE is left at 1.0.
     */
    public static AttributeSupplier.Builder createWoodElfArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Only the main hand gets a bow, and every other slot is cleared. The ranged attack still
        // works with an empty hand, because a null weapon is then passed to getMobArrow.
        this.setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, net.minecraft.world.item.ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_WOOD_ELF_ARCHER_2.get();
    }

    @Override
    public int getSkinCounts() {
        // Number of skin variants this unit can show.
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
        return true;
    }

    /**
     * The arrow is built before any aim check. On every early return below, it is dropped without
     * being added to the level.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        ItemStack bowStack = this.getItemInHand(InteractionHand.MAIN_HAND);
        // A fresh arrow stack each shot, so no ammunition is taken from the mob.
        net.minecraft.world.item.ItemStack ammoStack = new net.minecraft.world.item.ItemStack(Items.ARROW);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammoStack, pullProgress,
                bowStack.isEmpty() ? null : bowStack);
        // Set to the attribute value here. The flat mode later overwrites it with 1.5 times that
        // value.
        arrow.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        // 给箭头添加中毒效果（6秒 = 120游戏刻）
        if (arrow instanceof Arrow) {
            ((Arrow) arrow).addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.POISON, 120, 0));
        }

        // 计算目标相对位置
        double dx = target.getX() - this.getX();
        // dx and dz measure from the archer's feet. dy measures from the arrow's spawn height to
        // the target's mid-height, because the trajectory starts where the arrow is.
        double dz = target.getZ() - this.getZ();
        double dy = target.getY(0.5) - arrow.getY();
        // Horizontal range only. Height is handled by dy in the angle solver.
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target straight above or below gives no horizontal range to solve for, so nothing is
        // fired.
        if (distance == 0)
            return;

        // 模拟弹道计算
        float selectedVp = 2.0F;
        // Gravity per tick used by both the angle solver and aimedVelocity. isPathClear repeats
        // the same 0.05.
        double g = 0.05;
        double selectedTheta = Double.NaN;
        // Speeds tried are 2.0, 2.25, 2.5, 2.75 and 3.0, five at most. A faster speed can reach a
        // farther or higher target that has no solution at a slower one.
        float MAX_VP = 3.0F;
        // Starts at DIRECT_INACCURACY. It only changes when the flat mode wins.
        float inaccuracy = DIRECT_INACCURACY;

        // ---------------------------------------------------------
        // 两阶段决策逻辑
        // ---------------------------------------------------------

        // 初始化射击模式：默认-1（不射击），找到有效角度后变0或1
        setUseAngle(-1);

        // 遍历射速，寻找一个能打中目标的角度
        for (double vp = 2.0; vp <= MAX_VP;) {
            // The caller reads index 0 as the flat angle and index 1 as the high angle, with NaN
            // meaning that angle has no solution at this speed.
            double[] angles = calculateLaunchAngles(vp, g, distance, dy);

            // --- 第一阶段：测试高抛 (ThetaB) ---
            // 只有当不受遮挡，优先尝试高抛
            boolean isHighArcObstructed = isObstructed(target);
            // Targets closer than 5 blocks take the high branch even when index 1 has no solution.
            // isObstructed depends only on the target, so its answer is the same at every speed.
            if (!isHighArcObstructed && (!Double.isNaN(angles[1]) || distance < 5)) {
                // 高抛有效
                selectedVp = (float) vp;
                // Breaking here keeps the slowest speed that works.
                selectedTheta = angles[1];
                setUseAngle(1); // 标记为高抛
                break;
            }

            // --- 第二阶段：测试平射 (ThetaA) ---
            // 如果有解，但被遮挡，尝试平射避障
            if (!Double.isNaN(angles[0])) {
                // 检查平射路径是否无阻挡
                if (isPathClear(arrow, angles[0], (float) vp, dx, dy, dz, distance, target)) {
                    // The flat mode is reached only when the high arc is obstructed or has no
                    // angle at this speed.
                    selectedVp = (float) vp;
                    selectedTheta = angles[0];
                    setUseAngle(0); // 标记为平射/紧张
                    break;
                }
            }

            // 增加射速以提高高度
            vp += 0.25;
            // Ends the loop after the 3.0 attempt, the same limit as the loop condition.
            if (vp > MAX_VP)
                break;
        }

        // 检查是否找到有效的射击方案
        if (getUseAngle() == -1) {
            // 找不到任何无阻挡的方案，不射击
            return;
        }

        // ---------------------------------------------------------
        // 应用瞄准逻辑
        // ---------------------------------------------------------

        // 使用计算出的 selectedTheta 应用目标位置预测（只修改速度，不进行俯仰角压枪）
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, selectedVp, selectedTheta, g,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0));

        // No aimed velocity means no shot, and the use angle keeps the mode already chosen.
        if (velocity == null)
            return;

        // Flat mode example: with RANGED_ATTACK_DAMAGE at 2.5, the base damage becomes 3.75 and
        // the spread drops from 2.5 to 1.5.
        if (getUseAngle() == 0) {
            // 平射情况（遮挡点导致），1.5偏差系数加成和伤害增加至1.5倍
            inaccuracy = LOB_INACCURACY;
            arrow.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) * 1.5);
        }

        // 应用最终发射速度
        arrow.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), inaccuracy);

        // The pitch is 1/(0.8..1.2), so it ranges from about 0.83 to 1.25.
        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
        // Ends the bow draw only after an arrow has actually been spawned.
        stopUsingItem();
    }

    /**
     * Checks only the first 5 blocks of the launch direction, not the whole arc. It aims with zero
     * target velocity, so the lead applied to the real shot is not tested.
     */
    private boolean isPathClear(AbstractArrow arrow, double theta, float vp, double dx, double dy, double dz,
            double distance, LivingEntity target) {
        // 简单的射线检测
        Vec3 startPos = getEyePosition();
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, vp, theta, 0.05, net.minecraft.world.phys.Vec3.ZERO);
        if (velocity == null)
            return false;

        // 检查从眼部位置沿发射方向5格内的路径
        net.minecraft.world.phys.Vec3 direction = velocity.normalize();
        // The end point is five blocks from the eye along the normalized launch velocity.
        net.minecraft.world.phys.Vec3 endPos = startPos.add(direction.scale(5.0));

        // Solid block collision shapes stop the ray, and fluids are ignored. The arrow is passed
        // as the context entity.
        net.minecraft.world.phys.BlockHitResult hit = this.level().clip(new net.minecraft.world.level.ClipContext(
                startPos,
                endPos,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                arrow));

        // Any block hit within those 5 blocks rejects this flat angle, and the caller then tries
        // the next speed.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * A thin wrapper, so the attack code reads the angle pair through a local name.
     */
    private double[] calculateLaunchAngles(double v, double g, double x, double y) {
        return ProjectileMathUtils.calculateLaunchAngles(v, g, x, y);
    }
}
