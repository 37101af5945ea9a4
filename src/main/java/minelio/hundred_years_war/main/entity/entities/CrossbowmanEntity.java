/*
 * Defines a crossbow-armed soldier mob with fixed attributes, a default chainmail kit, and
 * crossbow timing that Quick Charge shortens. performRangedAttack creates an arrow and asks
 * aimedBoltVelocity for a launch velocity from a ballistic angle plus the target's motion. It then
 * fires one bolt, or three bolts 10 degrees apart with Multishot. Targeting rejects obstructed
 * targets, and each level-up adds 0.1 ranged damage on top of the base growth. The scroll item
 * returned depends on the equipment level.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.EnchantmentCompat;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class CrossbowmanEntity extends BaseCombatEntity
        implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit,
        CounterHeavy, Mountable {

    /**
     * Also used as the follow range, 80 blocks, in createCrossbowmanAttributes.
     */
    private static final float ATTACK_REACH = 80.0F;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Base value of RANGED_ATTACK_DAMAGE. Each arrow copies the current attribute value when
     * created, so level-up gains apply to later bolts.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 3.5f;
    /**
     * Synced int, defined with an initial value of 1 in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(CrossbowmanEntity.class, EntityDataSerializers.INT);

    public CrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(USE_ANGLE, 1);
    }

    public static AttributeSupplier.Builder createCrossbowmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 0.8d;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.2d;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // 25 ticks minus 5 per Quick Charge level. For example, level 3 gives 25 - 15 = 10.
        ItemStack crossbowStack = getItemInHand(InteractionHand.MAIN_HAND);
        int quickChargeLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        int baseCooldown = 25;
        int cooldownReduction = quickChargeLevel * 5;
        return baseCooldown - cooldownReduction;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        // Subtracts a random 0..9 from the animation time, with a floor of 5. Without Quick Charge
        // this gives 16..25. At level 3 the base of 10 gives 1..10, which the floor turns into
        // 5..10.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(10), 5);
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        ItemStack crossbowStack = getItemInHand(InteractionHand.MAIN_HAND);
        int quickChargeLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        Random random = new Random();
        // A random 60..79 minus 10 per Quick Charge level, floored at 20. Level 3 gives 30..49.
        // Level 5 gives 10..29, which the floor turns into 20..29.
        int baseCooldown = 60 + random.nextInt(20);
        int cooldownReduction = quickChargeLevel * 10;
        return Math.max(baseCooldown - cooldownReduction, 20);
    }

    @Override
    public void tick() {
        // Both branches only run the base tick.
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }

        super.tick();
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }


    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // If the puppet check fails, the whole attack is skipped, including the sound.
        if (!PuppetUtils.mayAttack(this)) {
            return;
        }
        ItemStack crossbowStack = getItemInHand(InteractionHand.MAIN_HAND);
        int piercingLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.PIERCING);
        int quickChargeLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        boolean hasMultishot = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.MULTISHOT) > 0;

        // speed is the launch speed given to the aiming math. inaccuracy is the random scatter
        // applied to every bolt.
        float speed = 3.0f;
        float inaccuracy = 2.5f;

        // The first arrow is built before aiming because its spawn position is the origin for the
        // aim. It is reused as the first bolt.
        AbstractArrow first = createArrow(crossbowStack, piercingLevel);
        Vec3 velocity = aimedBoltVelocity(first, target, speed);
        // A null velocity means no solution or a blocked path. No bolt is fired, but the sound
        // still plays and item use still stops.
        if (velocity != null) {
            int spread = hasMultishot ? 1 : 0;
            // With Multishot, i runs -1, 0, 1: the middle bolt uses the aimed velocity and the
            // side bolts are yawed by +10 and -10 degrees. Without it, only i = 0 fires.
            for (int i = -spread; i <= spread; i++) {
                AbstractArrow arrow = i == -spread ? first : createArrow(crossbowStack, piercingLevel);
                Vec3 direction = i == 0 ? velocity : velocity.yRot((float) Math.toRadians(-10 * i));

                arrow.shoot(
                        direction.x,
                        direction.y,
                        direction.z,
                        (float) velocity.length(),
                        inaccuracy
                );
                level().addFreshEntity(arrow);
            }
        }
        playSound(SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        stopUsingItem();
    }

    private AbstractArrow createArrow(ItemStack crossbowStack, int piercingLevel) {
        // The crossbow is passed as the weapon unless the hand is empty. The arrow's base damage
        // is then replaced with the ranged damage attribute.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0F, crossbowStack.isEmpty() ? null : crossbowStack);
        arrow.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        return arrow;
    }

    private Vec3 aimedBoltVelocity(AbstractArrow arrow, LivingEntity target, float speed) {
        double dx = target.getX() - arrow.getX();
        double dz = target.getZ() - arrow.getZ();
        // Aims at the target's mid-height rather than its feet.
        double dy = target.getY(0.5) - arrow.getY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Uses element 1 of the angle pair from ProjectileMathUtils, with gravity 0.05 per tick.
        double angle = calculateLaunchAngles(speed, 0.05d, horizontal, dy)[1];
        // The target's horizontal velocity is passed in so the solution can lead a moving target.
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, 0.05d,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0d));
        // Targets under 5 blocks away horizontally skip the obstruction test. Otherwise a 5-block
        // ray along the launch direction checks block colliders, ignoring fluids. Any hit, such as
        // a wall 3 blocks ahead, returns null.
        if (velocity == null || horizontal < 5.0d) {
            return velocity;
        }

        Vec3 start = arrow.position();
        Vec3 end = start.add(velocity.normalize().scale(5.0d));
        return level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow)).getType() == HitResult.Type.MISS
                ? velocity
                : null;
    }


    private boolean isTargetExposedToSky(LivingEntity target) {
        // Returns true if any of the nine positions in the 3x3 square around the target, at the
        // target's block height, can see the sky.
        BlockPos targetPos = target.blockPosition();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos posToCheck = targetPos.offset(x, 0, z);
                if (level().canSeeSky(posToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // Delegates to ProjectileMathUtils. The result is read at index 1 by aimedBoltVelocity.
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 4 map to the crossbowman scrolls. Any other level yields null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_CROSSBOWMAN.get();
            case 1 -> HywItemRegistry.SCROLL_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_CROSSBOWMAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_CROSSBOWMAN_LEATHER.get();
            default -> null;
        };
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // An obstructed target stays valid only if a naval approach is possible.
        if (this.isObstructed(potentialTarget) && !this.canApproachNavalCombatTarget(potentialTarget)) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // No naval exception here: an obstructed target is never fired at.
        if (this.isObstructed(target)) {
            return false;
        }
        return super.canFireAtTarget(target);
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        // Adds 0.1 to the base value on every level-up. For example, 3.5 becomes 4.0 after five
        // levels. The step is skipped if the attribute is absent.
        AttributeInstance rangedAttackDamage = getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1d);
        }

    }

}
