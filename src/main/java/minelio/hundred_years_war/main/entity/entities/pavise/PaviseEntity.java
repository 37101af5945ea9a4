/*
 * A pavise is a shield that stands still in the world, blocks projectiles and gives cover to one
 * friendly infantry unit standing behind it. The shield item, the deploying source, an owner
 * worked out from nearby entities, and two relation maps all live in synched data, so clients can
 * judge friendliness and passage without asking the server. Each server tick registers the
 * yaw-oriented bounds in PaviseObstacleIndex, works out the owner from arrival order, binds or
 * releases a cover unit, and then removes the entity when it is empty, expired, out of lease or
 * unsupported. Pickup, breakage recovery and saving carry the remaining health with the item or
 * tag.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.blocks.pavise.PavisePlacement;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.DefensiveDirection;
import minelio.hundred_years_war.main.mixins.AbstractArrowAccessor;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.RelationIdentity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Extends LivingEntity so it has health and takes damage, but the overrides below remove all
 * movement, equipment and effects.
 */
public class PaviseEntity extends LivingEntity {
    /**
     * MAX_HEALTH also seeds the attribute. ITEM_HEALTH_TAG is the custom-data key that carries
     * health from entity to item and back.
     */
    public static final float MAX_HEALTH = 20.0F; private static final String ITEM_HEALTH_TAG = "HywPaviseHealth";
    /**
     * SHIELD holds a single-count copy of the item. SOURCE is the deployer, while OWNER and
     * OWNER_KNOWN are derived again every tick. The two passage tags map UUID strings to true for
     * client checks. indexedBounds is compared by identity to skip repeated index puts. expiresAt
     * of 0 means no expiry, and leaseUntil is an absolute game time.
     */
    private static final EntityDataAccessor<ItemStack> SHIELD = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.ITEM_STACK); private static final EntityDataAccessor<Optional<UUID>> SOURCE = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.OPTIONAL_UUID); private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.OPTIONAL_UUID); private static final EntityDataAccessor<Boolean> OWNER_KNOWN = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.BOOLEAN); private static final EntityDataAccessor<Boolean> TEMPORARY = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.BOOLEAN); private static final EntityDataAccessor<String> SOURCE_TYPE = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.STRING); private static final EntityDataAccessor<Float> PLACEMENT_YAW = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.FLOAT); private static final EntityDataAccessor<CompoundTag> FRIENDLY_PASSAGE = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.COMPOUND_TAG); private static final EntityDataAccessor<CompoundTag> NON_HOSTILE_PASSAGE = SynchedEntityData.defineId(PaviseEntity.class, EntityDataSerializers.COMPOUND_TAG); private PaviseBounds indexedBounds; private UUID boundUnit; private final LinkedHashSet<UUID> nearbyArrivals = new LinkedHashSet<>(); private long expiresAt; private long leaseUntil;
    /**
     * blocksBuilding keeps blocks from being placed into the shield. Health starts at maximum
     * until initialize reads the item's stored value.
     */
    public PaviseEntity(EntityType<? extends PaviseEntity> type, Level level) { super(type, level); blocksBuilding = true; setNoGravity(true); setHealth(MAX_HEALTH); } 
    /**
     * Zero speed and full knockback resistance work with the push and travel overrides to keep the
     * entity fixed in place.
     */
    public static AttributeSupplier.Builder createAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, MAX_HEALTH).add(Attributes.MOVEMENT_SPEED, 0.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0); } 
    /**
     * SOURCE_TYPE stays "unknown" until recordSource runs. Both passage maps start empty, so a
     * client treats everyone as not listed.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(SHIELD, ItemStack.EMPTY); builder.define(SOURCE, Optional.empty()); builder.define(OWNER, Optional.empty()); builder.define(OWNER_KNOWN, false); builder.define(TEMPORARY, false); builder.define(SOURCE_TYPE, "unknown"); builder.define(PLACEMENT_YAW, 0.0F); builder.define(FRIENDLY_PASSAGE, new CompoundTag()); builder.define(NON_HOSTILE_PASSAGE, new CompoundTag()); } 
    /**
     * belongsTo compares against the deployer source, not the derived owner, and a null id never
     * matches. Relation identity is unknown unless the last nearby-cover pass marked the owner as
     * known.
     */
    public ItemStack getShield() { return entityData.get(SHIELD); } public boolean isTemporary() { return entityData.get(TEMPORARY); } public UUID getSourceUUID() { return entityData.get(SOURCE).orElse(null); } public String getSourceType() { return entityData.get(SOURCE_TYPE); } public UUID getOwnerUUID() { return entityData.get(OWNER).orElse(null); } public RelationIdentity getRelationIdentity() { return entityData.get(OWNER_KNOWN) ? RelationIdentity.owner(getOwnerUUID()) : RelationIdentity.unknown(); } public boolean belongsTo(UUID id) { return id != null && id.equals(getSourceUUID()); }
    /**
     * A non-null unit source makes the pavise temporary, with a 400-tick lease. For example,
     * placed at game time 1000, it lasts until 1400 unless keepDeployed renews it. A non-finite
     * yaw becomes 0, and health comes from the item tag. The source type is only filled in if the
     * source entity is loaded.
     */
    public void initialize(ItemStack stack, UUID unitSource, float yaw) { ItemStack copy = stack.copy(); copy.setCount(1); entityData.set(SHIELD, copy); entityData.set(SOURCE, Optional.ofNullable(unitSource)); entityData.set(TEMPORARY, unitSource != null); entityData.set(PLACEMENT_YAW, Float.isFinite(yaw) ? yaw : 0.0F); setYRot(entityData.get(PLACEMENT_YAW)); yRotO = getYRot(); setHealth(readItemHealth(copy)); expiresAt = 0; leaseUntil = unitSource == null ? 0 : level().getGameTime() + 400; if (unitSource != null && level() instanceof ServerLevel server) { Entity source = server.getEntity(unitSource); if (source != null) recordSource(source, true); } }
	/**
	 * Overwrites SOURCE and TEMPORARY with the given flag and stores the source's registry id as
	 * text. A null source changes nothing.
	 */
	public void recordSource(Entity source, boolean temporary) {
		if (source == null) return; entityData.set(SOURCE, Optional.of(source.getUUID())); entityData.set(SOURCE_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString()); entityData.set(TEMPORARY, temporary);
	} private static float readItemHealth(ItemStack stack) { CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); float health = tag != null && tag.contains(ITEM_HEALTH_TAG) ? tag.getFloat(ITEM_HEALTH_TAG) : MAX_HEALTH; return Float.isFinite(health) ? Mth.clamp(health, 0.01F, MAX_HEALTH) : MAX_HEALTH; }
    /**
     * readItemHealth above clamps stored health to 0.01..20, so an item saved with zero health
     * comes back barely alive, while a missing or NaN value gives 20. copyWithPlacedHealth writes
     * the given health onto a copy and leaves empty stacks untouched.
     */
    public ItemStack copyShieldWithHealth() { return copyWithPlacedHealth(getShield(), getHealth()); } public static ItemStack copyWithPlacedHealth(ItemStack original, float health) { ItemStack stack = original.copy(); if (!stack.isEmpty()) { CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putFloat(ITEM_HEALTH_TAG, health)); } return stack; }
    /**
     * restoreLifetime turns a negative expiry into 0 and gives a temporary pavise with no lease a
     * new 400-tick one. expireAt only takes effect while no expiry is set, so the first deadline
     * wins. After that, keepDeployed stops renewing, and removal comes at the deadline or the
     * lease end, whichever is earlier.
     */
    public void restoreLifetime(long expiresAt, long leaseUntil) { this.expiresAt = Math.max(0, expiresAt); this.leaseUntil = isTemporary() && leaseUntil <= 0 ? level().getGameTime() + 400 : leaseUntil; } public void keepDeployed() { if (isTemporary() && this.expiresAt == 0) leaseUntil = level().getGameTime() + 400; } public void expireAt(long deadline) { if (isTemporary() && this.expiresAt == 0) this.expiresAt = deadline; } 
    /**
     * The box comes from PaviseBounds, oriented by yaw. setYRot rebuilds it only when the yaw
     * really changes, because tick reapplies PLACEMENT_YAW every tick. A new box instance would
     * also trigger a fresh PaviseObstacleIndex put.
     */
    @Override protected AABB makeBoundingBox() { return new PaviseBounds(position(), getYRot()).withShield(this); } @Override public void setYRot(float yaw) { float previous = getYRot(); super.setYRot(yaw); if (previous != getYRot()) setBoundingBox(makeBoundingBox()); }
    /**
     * Hit tests and collision only apply while alive. Pushes, knockback, fluids, pistons and
     * effects are ignored, and travel cancels any motion.
     */
    @Override public boolean isPickable() { return isAlive(); } @Override public boolean canBeCollidedWith() { return isAlive(); } @Override public boolean isPushable() { return false; } @Override public boolean isPushedByFluid() { return false; } @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; } @Override public void push(double x, double y, double z) {} @Override public void knockback(double strength, double x, double z) {} @Override public void travel(Vec3 input) { setDeltaMovement(Vec3.ZERO); } @Override public boolean canBeAffected(MobEffectInstance effect) { return false; }
    /**
     * There are no equipment slots. The pick result is a plain pavise item without stored health.
     */
    @Override public Iterable<ItemStack> getArmorSlots() { return List.of(); } @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; } @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {} @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; } @Override public ItemStack getPickResult() { return new ItemStack(HywItemRegistry.PAVISE_SHIELD.get()); }
    // Removed once empty or past its expiry or lease; otherwise dropped when it loses support or block clearance.
    @Override public void tick() { super.tick(); setDeltaMovement(Vec3.ZERO); setYRot(entityData.get(PLACEMENT_YAW)); if (!(getBoundingBox() instanceof PaviseBounds)) setBoundingBox(makeBoundingBox()); if (level().isClientSide) return; if (!isAlive()) { discard(); return; } updateObstacleIndex(); updateNearbyCover(); if (isTemporary() && level() instanceof ServerLevel server && getSourceUUID() != null && server.getEntity(getSourceUUID()) instanceof FrenchShieldCrossbowmanEntity unit && (!unit.isAlive() || !unit.ownsPlacedPavise(getUUID()))) detachFromDeployer(); long now = level().getGameTime(); if (getShield().isEmpty() || (expiresAt > 0L && now >= expiresAt) || (isTemporary() && leaseUntil > 0L && now >= leaseUntil)) discard(); else if (tickCount % 20 == 0 && PavisePlacement.areaLoaded(level(), position()) && (!PavisePlacement.hasSupport(level(), position(), getYRot()) || !PavisePlacement.hasBlockClearance(level(), (PaviseBounds) getBoundingBox(), this))) recoverUnsupportedShield(); }
    /**
     * Makes the pavise permanent: with both timers cleared, tick's expiry and lease checks never
     * fire, sneak pickup becomes possible, and recovery drops the item. tick calls this when the
     * loaded deploying crossbowman is dead or no longer claims this pavise.
     */
    public void detachFromDeployer() { entityData.set(TEMPORARY, false); expiresAt = 0L; leaseUntil = 0L; }
    /**
     * Requires a known owner on this pavise and an owner on the other entity, and non-living
     * entities are never friendly. A matching owner counts as friendly on both sides. Otherwise
     * the client reads the FRIENDLY_PASSAGE map, while the server accepts a friendly or control
     * relation.
     */
    public boolean isFriendlyTo(Entity other) { if (!(other instanceof LivingEntity) || !getRelationIdentity().isKnown()) return false; RelationIdentity identity = ServerRelationHelper.getRelationIdentity(other); if (!identity.hasOwnerUUID() || getOwnerUUID() == null) return false; if (getOwnerUUID().equals(identity.ownerUUID())) return true; if (level().isClientSide) return entityData.get(FRIENDLY_PASSAGE).getBoolean(other.getUUID().toString()); return ServerRelationHelper.isFriendlyRelation(this, other) || ServerRelationHelper.isControlRelation(this, other); }
    /**
     * A pavise with no owner lets any living entity through. On the client, a known null owner,
     * the same owner or an entry in the synced map allows passage. On the server, anything that is
     * not an enemy passes.
     */
    public boolean allowsPassage(Entity other) { if (!(other instanceof LivingEntity)) return false; if (getOwnerUUID() == null) return true; if (level().isClientSide) { RelationIdentity identity = ServerRelationHelper.getRelationIdentity(other); return identity.isKnownNullOwner() || getOwnerUUID().equals(identity.ownerUUID()) || entityData.get(NON_HOSTILE_PASSAGE).getBoolean(other.getUUID().toString()); } return !ServerRelationHelper.isEnemyRelation(this, other); }
    /**
     * False when nothing is bound, since boundUnit is then null.
     */
    public boolean isBoundTo(BaseCombatEntity unit) { return unit.getUUID().equals(boundUnit); }
    /**
     * The spot lies behind the shield along -forward, at 0.0625 plus the unit's projected
     * half-width plus 0.54. With width 0.6 facing straight along an axis, the radius is 0.3 and
     * the offset 0.9025. Facing diagonally, |x|+|z| is about 1.414, giving a radius of about 0.424
     * and an offset of about 1.027.
     */
    public Vec3 shooterPosition(LivingEntity unit) { Vec3 forward = PavisePlacement.forward(getYRot()); double radius = unit.getBbWidth() * (Math.abs(forward.x) + Math.abs(forward.z)) * 0.5; return position().subtract(forward.scale(0.0625 + radius + 0.54)); } 
    /**
     * Dead, removed, null or other-level targets are never covered. The direction is measured from
     * this entity's world position and tested against the yaw with the sqrt(0.5) threshold.
     */
    public boolean coversTarget(LivingEntity target) { if (target == null || !target.isAlive() || target.isRemoved() || target.level() != level()) return false; return coversPosition(DefensiveDirection.worldPosition(target)); } public boolean coversPosition(Vec3 position) { Vec3 toward = position.subtract(DefensiveDirection.worldPosition(this)); return DefensiveDirection.inHorizontalCone(this, getYRot(), toward, Math.sqrt(0.5)); }
    /**
     * A standing box at the shooter spot must be free of blocks, must have a block collision
     * within 0.125 below it as footing, and must hold no other living, non-spectator entity except
     * this pavise. The unit itself is excluded by getEntities.
     */
    public boolean hasShooterSpace(LivingEntity unit) { AABB box = unit.getDimensions(Pose.STANDING).makeBoundingBox(shooterPosition(unit)); return level().noCollision(unit, box) && level().getBlockCollisions(unit, box.move(0, -0.125, 0)).iterator().hasNext() && level().getEntities(unit, box, e -> e != this && e.isAlive() && !e.isSpectator()).isEmpty(); }
    /**
     * Candidates are owned players or infantry combat units within 8 blocks. nearbyArrivals drops
     * those that left and appends newcomers, sorted by entity id so same-tick arrivals have a
     * fixed order. The earliest arrival sets OWNER: if A arrives before B, A's owner holds until A
     * leaves. A bound unit is released once absent, refused by its cover, unfriendly or out of
     * space. No new binding happens while a living temporary deployer is in siege mode. The
     * passage maps cover the whole inflated box and are only resynced when they change.
     */
    private void updateNearbyCover() { if (!(level() instanceof ServerLevel server)) return; List<LivingEntity> nearby = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(8), entity -> entity.isAlive() && !entity.isSpectator() && distanceToSqr(entity) <= 64 && ServerRelationHelper.getRelationIdentity(entity).hasOwnerUUID() && (entity instanceof Player || entity instanceof BaseCombatEntity unit && PaviseCoverController.isInfantry(unit))); Set<UUID> present = new HashSet<>(); for (LivingEntity entity : nearby) present.add(entity.getUUID()); nearbyArrivals.retainAll(present); nearby.sort(Comparator.comparingInt(Entity::getId)); for (LivingEntity entity : nearby) nearbyArrivals.add(entity.getUUID()); Entity first = nearbyArrivals.isEmpty() ? null : server.getEntity(nearbyArrivals.iterator().next()); RelationIdentity identity = first == null ? RelationIdentity.unknown() : ServerRelationHelper.getRelationIdentity(first); entityData.set(OWNER_KNOWN, identity.isKnown()); entityData.set(OWNER, Optional.ofNullable(identity.ownerUUID())); if (boundUnit != null) { boolean stillEligible = server.getEntity(boundUnit) instanceof BaseCombatEntity unit && present.contains(boundUnit) && unit.paviseCover.accepts(this) && isFriendlyTo(unit) && hasShooterSpace(unit); if (!stillEligible) { if (server.getEntity(boundUnit) instanceof BaseCombatEntity old) old.paviseCover.clear(); boundUnit = null; } } boolean reservedByDeployer = isTemporary() && getSourceUUID() != null && server.getEntity(getSourceUUID()) instanceof FrenchShieldCrossbowmanEntity deployer && deployer.isAlive() && deployer.isSiegeModeEnabled(); if (boundUnit == null && !reservedByDeployer) for (UUID id : nearbyArrivals) { if (server.getEntity(id) instanceof BaseCombatEntity unit && isFriendlyTo(unit) && hasShooterSpace(unit) && unit.paviseCover.bind(this)) { boundUnit = id; break; } } CompoundTag friendly = new CompoundTag(), passage = new CompoundTag(); for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(8))) { String id = entity.getUUID().toString(); if (isFriendlyTo(entity)) friendly.putBoolean(id, true); if (allowsPassage(entity)) passage.putBoolean(id, true); } if (!friendly.equals(entityData.get(FRIENDLY_PASSAGE))) entityData.set(FRIENDLY_PASSAGE, friendly); if (!passage.equals(entityData.get(NON_HOSTILE_PASSAGE))) entityData.set(NON_HOSTILE_PASSAGE, passage); }
    /**
     * Re-registers only when the bounds instance changes. remove unregisters on the server for
     * every removal path, including discard.
     */
    public void updateObstacleIndex() { if (level().isClientSide || isRemoved() || !(getBoundingBox() instanceof PaviseBounds bounds) || bounds == indexedBounds) return; PaviseObstacleIndex.put(level(), getUUID(), bounds); indexedBounds = bounds; } @Override public void remove(RemovalReason reason) { if (!level().isClientSide) PaviseObstacleIndex.remove(level(), getUUID()); super.remove(reason); }
    /**
     * Pickup needs sneaking, an empty hand, a permanent pavise and build permission. The server
     * gives back the item with its current health, dropping it if the inventory is full, and
     * empties SHIELD before discarding. Returning sidedSuccess lets the client show the
     * interaction too.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) { if (!player.isShiftKeyDown() || !player.getItemInHand(hand).isEmpty() || isTemporary() || !player.mayBuild() || !level().mayInteract(player, blockPosition())) return InteractionResult.PASS; if (!level().isClientSide && isAlive()) { ItemStack stack = copyShieldWithHealth(); entityData.set(SHIELD, ItemStack.EMPTY); discard(); if (!player.getInventory().add(stack)) player.drop(stack, false); playSound(SoundEvents.WOOD_BREAK, 1.0F, 1.0F); } return InteractionResult.sidedSuccess(level().isClientSide); }
    // Projectiles of 10 damage or less do nothing; stronger ones deal a fifth of their damage.
    @Override public boolean hurt(DamageSource source, float amount) { if (!isAlive() || isInvulnerableTo(source) || !Float.isFinite(amount) || amount <= 0) return false; boolean projectile = source.getDirectEntity() instanceof Projectile || source.is(DamageTypeTags.IS_PROJECTILE); if (!projectile && source.getEntity() instanceof Player player && (!player.mayBuild() || !level().mayInteract(player, blockPosition()))) return false; if (!projectile && source.getEntity() == null && !source.is(DamageTypeTags.IS_EXPLOSION) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false; if (source.getDirectEntity() instanceof AbstractArrow arrow) ((AbstractArrowAccessor) arrow).hyw$setPierceLevel((byte) 0); if (level().isClientSide) return true; if (projectile && level() instanceof ServerLevel server) { if (boundUnit != null && server.getEntity(boundUnit) instanceof BaseCombatEntity unit) { unit.paviseCover.onProjectileHit(source, this); CombatAlertCoordinator.onProjectileHit(unit, source); } if (isTemporary() && getSourceUUID() != null && !getSourceUUID().equals(boundUnit) && server.getEntity(getSourceUUID()) instanceof FrenchShieldCrossbowmanEntity deployer && deployer.ownsPlacedPavise(getUUID()) && deployer.isSiegeModeEnabled()) { deployer.paviseCover.onProjectileHit(source, this); CombatAlertCoordinator.onProjectileHit(deployer, source); } } float damage = projectile ? (amount <= 10.0F ? 0.0F : amount * 0.2F) : amount; if (damage > 0.0F) { setHealth(Math.max(0.0F, getHealth() - damage)); if (getHealth() <= 0.0F) { die(source); return true; } } playSound(SoundEvents.SHIELD_BLOCK, 1.0F, projectile ? 0.9F : 0.7F); return true; }
    /**
     * Runs once on the server. The deployer is told its pavise is gone, and emptying SHIELD means
     * nothing drops, unlike recovery. The particles are spawned slightly above the base before
     * discard.
     */
    public void die(DamageSource source) { if (level().isClientSide || isRemoved()) return; if (isTemporary() && level() instanceof ServerLevel server && getSourceUUID() != null && server.getEntity(getSourceUUID()) instanceof FrenchShieldCrossbowmanEntity unit) unit.onPaviseDestroyed(getUUID()); entityData.set(SHIELD, ItemStack.EMPTY); if (level() instanceof ServerLevel server) server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_PLANKS.defaultBlockState()), getX(), getY() + 0.6875, getZ(), 28, 0.3, 0.5, 0.2, 0.08); playSound(SoundEvents.SHIELD_BREAK, 1.0F, 0.9F); discard(); }
    /**
     * Only permanent pavises drop their item, with remaining health, and only when doEntityDrops
     * is on. Temporary ones just vanish. tick calls this every 20 ticks in loaded areas.
     */
    private void recoverUnsupportedShield() { if (!isTemporary() && !getShield().isEmpty() && level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) spawnAtLocation(copyShieldWithHealth()); entityData.set(SHIELD, ItemStack.EMPTY); playSound(SoundEvents.WOOD_BREAK, 1.0F, 0.8F); discard(); } 
    /**
     * Owner fields are not saved, since updateNearbyCover derives them again. The shield is
     * written only when present.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (!getShield().isEmpty()) tag.put("Shield", getShield().save(registryAccess())); entityData.get(SOURCE).ifPresent(id -> tag.putUUID("SourceEntity", id)); tag.putBoolean("Temporary", isTemporary()); tag.putString("SourceType", getSourceType()); tag.putFloat("PlacementYaw", entityData.get(PLACEMENT_YAW)); tag.putLong("ExpiresAt", expiresAt); tag.putLong("LeaseUntil", leaseUntil); }
   /**
    * Rebuilds state through initialize, then reapplies saved fields on top of what it derived.
    */
   @Override public void readAdditionalSaveData(CompoundTag tag) {
 // Health is read first because initialize overwrites it with the item's stored value.
 super.readAdditionalSaveData(tag); float health = tag.contains("Health") ? tag.getFloat("Health") : MAX_HEALTH;
 // A tag with a Temporary key is read exactly. Without one, the source falls back to an Owner
 // UUID.
 boolean modern = tag.contains("Temporary"); UUID source = tag.hasUUID("SourceEntity") ? tag.getUUID("SourceEntity") : tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
 // A save marked permanent passes a null source, so initialize sets no lease. A missing yaw keeps
 // the current rotation.
 initialize(ItemStack.parseOptional(registryAccess(), tag.getCompound("Shield")), modern && !tag.getBoolean("Temporary") ? null : source, tag.contains("PlacementYaw") ? tag.getFloat("PlacementYaw") : getYRot());
 // Exact saved values replace what initialize derived from source presence and recordSource.
 if (modern) { entityData.set(SOURCE, Optional.ofNullable(source)); entityData.set(TEMPORARY, tag.getBoolean("Temporary")); entityData.set(OWNER, tag.hasUUID("OwnerUUID") ? Optional.of(tag.getUUID("OwnerUUID")) : Optional.empty()); entityData.set(OWNER_KNOWN, tag.getBoolean("OwnerKnown")); entityData.set(SOURCE_TYPE, tag.getString("SourceType")); }
 // Saved health wins over the item tag and may be 0 here, unlike on the item path: a saved 7.5
 // stays 7.5. The owner goes back to unknown until the next cover pass. A missing LeaseUntil keeps
 // the lease initialize set from the current time.
 setHealth(Float.isFinite(health) ? Mth.clamp(health, 0.0F, MAX_HEALTH) : MAX_HEALTH); entityData.set(OWNER_KNOWN, false); entityData.set(OWNER, Optional.empty()); restoreLifetime(tag.getLong("ExpiresAt"), tag.contains("LeaseUntil") ? tag.getLong("LeaseUntil") : leaseUntil);
  }
}
