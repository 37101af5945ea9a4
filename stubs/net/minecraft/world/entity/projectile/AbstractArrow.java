// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow: flies under gravity, hits blocks and entities on its path (damage = speed x base damage), sticks in the ground and despawns.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each tick the arrow steps along its motion and hits the blocks or entities on that segment, then
 * gets drag and 0.05 gravity. Unlike the game's class, this stub keeps no record of the block it
 * is stuck in or of entities it has already pierced. A burning arrow also sets nothing alight
 * here.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private byte pierceLevel;
    private SoundEvent soundEvent = getDefaultHitGroundSoundEvent();
    private ItemStack pickupItemStack = getDefaultPickupItem();
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItem, firedFromWeapon);
        // No pickup rule comes from the owner here, so the arrow stays DISALLOWED, while the game
        // makes an arrow shot by a player collectable.
        setOwner(owner);
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected SoundEvent getDefaultHitGroundSoundEvent() { return SoundEvents.ARROW_HIT; }
    public void setSoundEvent(SoundEvent sound) { this.soundEvent = sound; }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    private void setPierceLevel(byte level) { this.pierceLevel = level; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected double getDefaultGravity() { return 0.05D; }

    protected boolean shouldFall() {
        return inGround && level().noCollision(getBoundingBox().inflate(0.06D));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        if (xRotO == 0.0F && yRotO == 0.0F) {
            double horizontal = motion.horizontalDistance();
            setYRot((float) (Mth.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
            setXRot((float) (Mth.atan2(motion.y, horizontal) * 180.0F / (float) Math.PI));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        if (shakeTime > 0) shakeTime--;
        if (inGround) {
            if (shouldFall()) {
                inGround = false;
                setDeltaMovement(motion.multiply(random.nextFloat() * 0.2F, random.nextFloat() * 0.2F, random.nextFloat() * 0.2F));
                life = 0;
            } else if (!level().isClientSide) {
                tickDespawn();
            }
            inGroundTime++;
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        while (!isRemoved()) {
            EntityHitResult entityHit = findHitEntity(from, to);
            if (entityHit != null) hit = entityHit;
            if (hit != null && hit.getType() == HitResult.Type.ENTITY) {
                Entity target = ((EntityHitResult) hit).getEntity();
                Entity owner = getOwner();
                if (target instanceof net.minecraft.world.entity.player.Player targetPlayer && owner instanceof net.minecraft.world.entity.player.Player ownerPlayer && !ownerPlayer.canHarmPlayer(targetPlayer)) {
                    hit = null;
                    entityHit = null;
                }
            }
            if (hit != null && hit.getType() != HitResult.Type.MISS && !noPhysics) {
                onHit(hit);
                hasImpulse = true;
            }
            if (entityHit == null || pierceLevel <= 0) break;
            hit = null;
        }
        if (isRemoved()) return;
        motion = getDeltaMovement();
        double nx = getX() + motion.x, ny = getY() + motion.y, nz = getZ() + motion.z;
        updateRotation();
        float drag = isInWater() ? 0.6F : 0.99F;
        setDeltaMovement(motion.scale(drag));
        if (!isNoGravity() && !noPhysics) setDeltaMovement(getDeltaMovement().add(0.0D, -getGravity(), 0.0D));
        setPos(nx, ny, nz);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    protected void tickDespawn() {
        life++;
        if (life >= 1200) discard();
    }

    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level(), this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0D), this::canHitEntity);
    }

    @Override
    protected boolean canHitEntity(Entity target) { return super.canHitEntity(target); }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0D, Integer.MAX_VALUE));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity livingOwner) livingOwner.setLastHurtMob(target);
        if (target.hurt(source, (float) damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            if (pierceLevel <= 0) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1D));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
            if (!level().isClientSide && getDeltaMovement().lengthSqr() < 1.0E-7D) discard();
        }
    }

    protected void doPostHurtEffects(LivingEntity target) { }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        Vec3 offset = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(offset);
        Vec3 back = offset.normalize().scale(0.05F);
        setPosRaw(getX() + offset.x - back.x, getY() + offset.y - back.y, getZ() + offset.z - back.z);
        setBoundingBox(makeBoundingBox());
        playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
        setPierceLevel((byte) 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike the game, this does not write the pickup item, the weapon, the shake time or the
        // hit sound, so after a reload they fall back to their field defaults.
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putByte("PierceLevel", pierceLevel);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
        pierceLevel = tag.getByte("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) ordinal = 0;
            return values()[ordinal];
        }
    }
}
