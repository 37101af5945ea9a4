// Stand-in for net.minecraft.world.entity.LivingEntity: health, hurt/death, attributes, effects, hands and equipment, item use, head/body rotation and a simple walking travel().
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity implements com.tacz.guns.api.entity.IGunOperator { // TaCZ's shooter side, as its mixin adds it to every living entity
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float health;
    private float absorptionAmount;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected int lerpSteps;
    protected double lerpX;
    protected double lerpY;
    protected double lerpZ;
    protected double lerpYRot;
    protected double lerpXRot;
    public boolean hurtMarked;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float speed;
    protected int noActionTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected float lastHurt;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
    private final com.tacz.guns.api.entity.ShooterDataHolder gunShooterData = new com.tacz.guns.api.entity.ShooterDataHolder();

    @Override public com.tacz.guns.api.entity.ShooterDataHolder getDataHolder() { return gunShooterData; }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        @SuppressWarnings("unchecked")
        AttributeSupplier fromType = type == null ? null : DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        this.supplier = fromType != null ? fromType : createLivingAttributes().build();
        for (AttributeInstance template : supplier.instances()) {
            AttributeInstance instance = supplier.createInstance(i -> { }, template.getAttribute());
            attributes.put(template.getAttribute().value(), instance);
        }
        this.health = getMaxHealth();
        setYRot((float) (Math.random() * 360.0));
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.JUMP_STRENGTH);
    }

    /**
     * Defines nothing here, so health stays a plain field and no living flags reach clients;
     * Minecraft keeps health and the item-use flags in synced entity data.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType() == null ? EntityDimensions.scalable(0.6F, 1.8F) : getType().getDimensions().scale(getAgeScale());
    }

    public float getAgeScale() { return 1.0F; }

    // ---- attributes ----
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute.value()); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return instance.getValue();
    }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }
    public float getSpeed() { return speed; }
    public int getNoActionTime() { return noActionTime; }
    public void setSpeed(float speed) { this.speed = speed; }
    @Override
    public float maxUpStep() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6F : (float) step.getValue();
    }
    @Override
    protected double getDefaultGravity() {
        AttributeInstance gravity = getAttribute(Attributes.GRAVITY);
        return gravity == null ? 0.08D : gravity.getValue();
    }

    // ---- damage ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        // A blocked hit ends here without wearing the shield or pushing the attacker back, as
        // Minecraft does; Minecraft also skips the invulnerable-time check below for damage tagged
        // to bypass the cooldown.
        if (amount <= 0.0F || isDamageSourceBlocked(source)) return false; // a raised shield takes the hit
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        boolean fresh;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
            fresh = true;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            if (attacker instanceof Player player) { lastHurtByPlayer = player; lastHurtByPlayerTime = 100; }
        }
        if (fresh) {
            markHurt();
            Entity direct = source.getDirectEntity();
            if (direct != null) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4D) { dx = (Math.random() - Math.random()) * 0.01D; dz = (Math.random() - Math.random()) * 0.01D; }
                knockback(0.4F, dx, dz);
            }
        }
        // Death follows directly here; Minecraft first tries a totem of undying and plays the
        // death sound before die.
        if (isDeadOrDying()) {
            die(source);
        } else if (fresh) {
            playHurtSound(source);
        }
        return true;
    }

    /**
     * Only armor and absorption reduce the damage here; Minecraft also applies
     * getDamageAfterMagicAbsorb (resistance and protection enchantments), wears the armor and
     * records the hit in the combat tracker.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) living.awardKillScore(this, 0, source);
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            if (killer instanceof LivingEntity living) living.killedEntity(server, this);
            dropAllDeathLoot(server, source);
        }
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) { }

    public boolean killedEntity(net.minecraft.server.level.ServerLevel level, LivingEntity victim) { return true; }

    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        // No loot table is rolled and no experience dropped here, unlike Minecraft.
        dropCustomDeathLoot(level, source, lastHurtByPlayerTime > 0);
        dropEquipment();
    }

    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source, boolean recentlyHit) { }
    protected void dropEquipment() { }

    protected void tickDeath() {
        deathTime++;
        // Minecraft broadcasts entity event 60 for the death smoke before removing; here the
        // entity is removed with no such event.
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0D) return;
        Vec3 motion = getDeltaMovement();
        while (x * x + z * z < 1.0E-5F) { x = (Math.random() - Math.random()) * 0.01D; z = (Math.random() - Math.random()) * 0.01D; }
        Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0D - push.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - push.z);
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }
    public float getVoicePitch() { return 1.0F; }

    public DamageSource getLastDamageSource() {
        if (isDeadOrDying() || level().getGameTime() - lastDamageStamp <= 40L) return lastDamageSource;
        return null;
    }
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) { return false; }
    public boolean isInvertedHealAndHarm() { return false; }
    /**
     * isSleeping and onClimbable are fixed false here; Minecraft checks for a sleeping position
     * and for a climbable block at the feet.
     */
    public boolean isSleeping() { return false; }
    /** Riptide spin; nothing in the stand-in starts one. */
    public boolean isAutoSpinAttack() { return false; }
    public boolean isFallFlying() { return false; }
    /** How far the swimming pose has blended in; entities here never swim, so 0. */
    public float getSwimAmount(float partialTicks) { return 0.0F; }
    public boolean onClimbable() { return false; }
    public boolean canBreatheUnderwater() { return false; }
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && !isSpectator(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean isPickable() { return !isRemoved(); }
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    /**
     * Empty here, so hurt never sets hurtMarked; Minecraft's Entity.markHurt sets it so the
     * knockback velocity is sent to clients.
     */
    @Override
    protected void markHurt() { }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living; else lastHurtMob = null;
        lastHurtMobTimestamp = tickCount;
    }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Only the map changes here; Minecraft also applies the effect's attribute modifiers when it
     * is added or upgraded, removes them when it ends, and refuses some effects for some entity
     * types.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        for (var it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance effect = it.next();
            if (!effect.tick(this)) it.remove();
        }
    }

    // ---- equipment ----
    public abstract Iterable<ItemStack> getArmorSlots();
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm getMainArm();

    public Iterable<ItemStack> getHandSlots() { return java.util.List.of(getMainHandItem(), getOffhandItem()); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) return getItemBySlot(EquipmentSlot.MAINHAND);
        if (hand == InteractionHand.OFF_HAND) return getItemBySlot(EquipmentSlot.OFFHAND);
        throw new IllegalArgumentException("Invalid hand " + hand);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) setItemSlot(EquipmentSlot.MAINHAND, stack);
        else setItemSlot(EquipmentSlot.OFFHAND, stack);
    }
    /** As the game each server tick: the modifiers of equipment that changed come off, those of the new equipment go on. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> { if (getAttribute(attribute) != null) getAttribute(attribute).removeModifier(modifier.id()); });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) { instance.removeModifier(modifier.id()); instance.addTransientModifier(modifier); }
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public boolean isHolding(net.minecraft.world.item.Item item) { return isHolding(stack -> stack.is(item)); }
    public boolean isHolding(java.util.function.Predicate<ItemStack> predicate) { return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem()); }

    // ---- hands and item use ----
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean broadcast) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }
    /**
     * Fixed at 6 here; Minecraft shortens it under Haste or Conduit Power and lengthens it under
     * Mining Fatigue.
     */
    protected int getCurrentSwingDuration() { return 6; }
    protected void updateSwingTime() {
        int duration = getCurrentSwingDuration();
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) { swingTime = 0; swinging = false; }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / (float) duration;
    }
    public float getAttackAnim(float partialTicks) {
        float diff = attackAnim - oAttackAnim;
        if (diff < 0.0F) diff++;
        return oAttackAnim + diff * partialTicks;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
        }
    }
    /** A shield counts once it has been raised for 5 ticks. */
    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    /** Blocked when the shield is raised and the damage comes from in front. */
    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (!isBlocking() || from == null) return false;
        Vec3 towards = from.vectorTo(position());
        return new Vec3(towards.x, 0.0D, towards.z).normalize().dot(calculateViewVector(0.0F, getYHeadRot())) < 0.0D;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }
    /** The use goes on while the used hand holds the same item (its stack may have been replaced), and stops when that item changes. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!getItemInHand(usedHand).is(useItem.getItem())) { stopUsingItem(); return; }
        useItem = getItemInHand(usedHand);
        // Here the countdown reaching 0 calls releaseUsingItem on either side; Minecraft calls
        // onUseTick each tick and, on the server, finishes the use through finishUsingItem unless
        // the item acts on release.
        if (--useItemRemaining <= 0) releaseUsingItem();
    }

    // ---- rotation ----
    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }
    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }
    /**
     * Sets the head yaw at once; Minecraft blends it in over the given steps.
     */
    public void lerpHeadTo(float yaw, int steps) { yHeadRot = yaw; }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    private void tickLerp() {
        if (lerpSteps > 0) {
            double x = getX() + (lerpX - getX()) / lerpSteps;
            double y = getY() + (lerpY - getY()) / lerpSteps;
            double z = getZ() + (lerpZ - getZ()) / lerpSteps;
            setYRot(getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) / lerpSteps);
            setXRot(getXRot() + (float) (lerpXRot - getXRot()) / lerpSteps);
            lerpSteps--;
            setPos(x, y, z);
        }
    }

    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(target.getX(), target.getEyeY(), target.getZ());
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- ticking and movement ----
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level().isClientSide) { tickEffects(); detectEquipmentUpdates(); }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        aiStep();
        double dx = getX() - xo;
        double dz = getZ() - zo;
        if (dx * dx + dz * dz > 0.0025F) {
            float moveYaw = (float) Mth.atan2(dz, dx) * (180.0F / (float) Math.PI) - 90.0F;
            yBodyRot = rotlerp(yBodyRot, moveYaw, 30.0F);
        }
        tickHeadTurn();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        updateSwingTime();
        calculateEntityAnimation(false);
    }

    private static float rotlerp(float from, float to, float max) {
        float d = Mth.wrapDegrees(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }

    protected void tickHeadTurn() {
        float diff = Mth.wrapDegrees(getYHeadRot() - yBodyRot);
        if (Math.abs(diff) > 75.0F) yBodyRot = getYHeadRot() - Math.signum(diff) * 75.0F;
    }

    public void aiStep() {
        tickLerp();
        Vec3 motion = getDeltaMovement();
        double mx = Math.abs(motion.x) < 0.003D ? 0.0D : motion.x;
        double my = Math.abs(motion.y) < 0.003D ? 0.0D : motion.y;
        double mz = Math.abs(motion.z) < 0.003D ? 0.0D : motion.z;
        setDeltaMovement(mx, my, mz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        // Here a grounded entity jumps on every tick that jumping is set; Minecraft waits 10 ticks
        // between such jumps and makes jumping in water or lava swim upward.
        if (jumping && onGround()) jumpFromGround();
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected void serverAiStep() { }

    protected boolean isImmobile() { return isDeadOrDying(); }

    /**
     * Minecraft also scales this by the block jump factor and adds the Jump Boost effect.
     */
    protected float getJumpPower() {
        AttributeInstance jump = getAttribute(Attributes.JUMP_STRENGTH);
        return jump == null ? 0.42F : (float) jump.getValue();
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    public void setZza(float zza) { this.zza = zza; }

    public void travel(Vec3 input) {
        if (!isEffectiveAi() && !isControlledByLocalInstance()) return;
        double gravity = getGravity();
        // Ground friction uses a fixed block value of 0.6 and the ground speed is getSpeed()
        // unscaled; Minecraft reads the friction of the block below and scales speed by 0.216 over
        // its cube, which is exactly 1 at 0.6, so only ice, slime and the like differ.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = onGround() ? getSpeed() : 0.02F;
        if (isInWater() || isInLava()) { friction = isInWater() ? getWaterSlowDown() : 0.5F; moveSpeed = 0.02F; }
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double my = motion.y - gravity;
        if (isInWater() || isInLava()) my = motion.y * 0.8D - gravity / 4.0D;
        setDeltaMovement(motion.x * friction, my * 0.98D, motion.z * friction);
    }

    /**
     * Empty here, so living entities never push one another; Minecraft pushes each pushable entity
     * touching the bounding box.
     */
    protected void pushEntities() { }

    protected float getWaterSlowDown() { return 0.8F; }

    public void calculateEntityAnimation(boolean flying) {
        float dist = (float) Mth.length(getX() - xo, flying ? getY() - yo : 0.0D, getZ() - zo);
        updateWalkAnimation(dist);
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }

    // ---- save / load ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag attrs = new ListTag();
        for (AttributeInstance instance : attributes.values()) attrs.add(instance.save());
        tag.put("attributes", attrs);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) {
            ListTag attrs = tag.getList("attributes", Tag.TAG_COMPOUND);
            for (int i = 0; i < attrs.size(); i++) {
                CompoundTag a = attrs.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(a.getString("id"));
                Attribute attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.get(id);
                AttributeInstance instance = attribute == null ? null : attributes.get(attribute);
                if (instance != null) instance.load(a);
            }
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
                if (effect != null) activeEffects.put(effect.getEffect(), effect);
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
