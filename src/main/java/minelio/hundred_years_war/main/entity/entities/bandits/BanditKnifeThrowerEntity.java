/*
 * Ranged bandit that throws knives in two volleys against one target. When the AI fires,
 * performRangedAttack throws a fan of four knives from the main hand and starts a countdown. The
 * server-side tick later throws a second fan from the off hand if that target is still alive. Each
 * knife is aimed by solving a launch pitch for the horizontal distance and the height gap, leading
 * the target's horizontal velocity, then turning the direction by a random spread that is wider
 * sideways than vertically. The countdown and the queued target are the only per-entity state, and
 * they are private fields that are never saved.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class BanditKnifeThrowerEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, RangedUnit, CounterLight {

    /**
     * Used both as follow range and as the mod's attack-reach attribute, so the two values always
     * match at 32 blocks.
     */
    private static final float ATTACK_REACH = 32.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final float BASE_RANGED_DAMAGE = 2.0f;

    /**
     * Number of ticks between the main-hand fan and the off-hand fan; handleQueuedOffhandThrow
     * counts it down.
     */
    private static final int OFFHAND_THROW_DELAY = 12;
    /**
     * -1 means no off-hand throw is pending; any value from 12 down to 1 means one is queued.
     */
    private int offhandThrowTicker = -1;
    private LivingEntity queuedOffhandTarget = null;

    public BanditKnifeThrowerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createKnifeThrowerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_DAMAGE);
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }

    @Override public double getLightDamageModifier() {
        return 1.2;
    }

    @Override public double getHeavyDamageModifier() {
        return 0.5;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 16;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(10) yields 0 to 9, so the cooldown between attacks varies from 20 to 29 ticks.
        return 20 + getRandom().nextInt(10);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.THROWING_KNIFE.get()));
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        throwFan(InteractionHand.MAIN_HAND, target);
        // Queuing again overwrites any pending off-hand throw, so an attack made before the
        // countdown ends restarts it at 12 against the newest target.
        queuedOffhandTarget = target;
        offhandThrowTicker = OFFHAND_THROW_DELAY;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_KNIFE_THROWER_2.get();
    }

    @Override
    public void tick() {
        // While frozen by army recall only the base tick runs, so a pending off-hand countdown
        // pauses instead of firing.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        // Knives are only spawned on the server side.
        if (!this.level().isClientSide) {
            handleQueuedOffhandThrow();
        }
    }

    private void handleQueuedOffhandThrow() {
        // Starting from 12, the twelfth call brings the ticker to 0 and throws. If the target is
        // dead at that moment, nothing is thrown but the queue is still cleared.
        if (offhandThrowTicker >= 0) {
            offhandThrowTicker--;
            if (offhandThrowTicker == 0) {
                if (queuedOffhandTarget != null && queuedOffhandTarget.isAlive()) {
                    throwFan(InteractionHand.OFF_HAND, queuedOffhandTarget);
                }
            }
            // Clears the queue once it has fired, or as soon as the target is missing or dead, so
            // the ticker never rests at 0 and a dead target is dropped early.
            if (offhandThrowTicker == 0 || queuedOffhandTarget == null || (queuedOffhandTarget != null && !queuedOffhandTarget.isAlive())) {
                offhandThrowTicker = -1;
                queuedOffhandTarget = null;
            }
        }
    }

    private void throwFan(InteractionHand hand, LivingEntity target) {
        this.swing(hand, true);
        // Each knife runs its own aim and draws its own random spread, so the four knives scatter
        // into a fan instead of stacking on one line.
        for (int i = 0; i < 4; i++) {
            ThrowingKnifeEntity knife = new ThrowingKnifeEntity(level(), this);
            knife.setBaseDamage((float) getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
            shootFlatPredicted(target, knife);
        }
        // The swing and the sound happen once per fan, even if an aiming failure discarded some of
        // the knives.
        this.playSound(SoundEvents.TRIDENT_THROW.value(), 0.8f, 1.0f + (getRandom().nextFloat() - 0.5f)*0.2f);
    }

    private void shootFlatPredicted(LivingEntity target, ThrowingKnifeEntity knife) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The height gap is measured from the knife's spawn height to the target's mid-body, not
        // from the thrower's feet.
        double dy = target.getY(0.5D) - knife.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target directly above or below leaves no horizontal distance to solve for, so no knife
        // is thrown.
        if (distance == 0.0D) return;
        float speed = 1.4f;
        double gravity = 0.05D;
        float miss = 18f;
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        double pitch = angles[1];
        // A NaN pitch from the solver, or a null from aimedVelocity, abandons this knife before it
        // is ever added to the world.
        if (Double.isNaN(pitch)) return;
        Vec3 predicted = AirTrajectory.aimedVelocity(dx,dy,dz,speed, pitch, gravity, TargetPredictionUtils.getHorizontalVelocity(target, 1.0D));
        if (predicted == null) return;
        // Horizontal spread is 18 and vertical spread is 9, so knives stay near the aimed height
        // while scattering sideways.
        shootWithAnisotropicInaccuracy(knife, (float)predicted.x, (float)predicted.y, (float)predicted.z, (float)predicted.length(), miss, miss*0.5f);
        knife.setCritArrow(false);
        level().addFreshEntity(knife);
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    private void shootWithAnisotropicInaccuracy(ThrowingKnifeEntity knife, float velocityX, float velocityY, float velocityZ, float speed, float horizontalMiss, float verticalMiss) {
        // The direction is normalized before the random offset so the spread does not depend on
        // speed. It is then rescaled, so inaccuracy changes the heading but not the launch speed.
        Vec3 dir = new Vec3(velocityX, velocityY, velocityZ).normalize();
        // Each axis gets a triangular offset centred on 0, with a width proportional to its miss
        // value; x and z share the horizontal width.
        dir = dir.add(
                this.getRandom().triangle(0.0D, 0.0172275D * horizontalMiss),
                this.getRandom().triangle(0.0D, 0.0172275D * verticalMiss),
                this.getRandom().triangle(0.0D, 0.0172275D * horizontalMiss)
        ).normalize().scale(speed);
        knife.setDeltaMovement(dir);
        double horiz = dir.horizontalDistance();
        // Yaw and pitch are derived in degrees from the final velocity. The previous-rotation
        // fields are set to the same values so the knife does not seem to turn on its first tick.
        knife.setYRot((float)(Mth.atan2(dir.x, dir.z) * (180f/Math.PI)));
        knife.setXRot((float)(Mth.atan2(dir.y, horiz) * (180f/Math.PI)));
        knife.yRotO = knife.getYRot();
        knife.xRotO = knife.getXRot();
    }

    @Override
    public int getSkinCounts()
    {
        return 1;
    }
}
