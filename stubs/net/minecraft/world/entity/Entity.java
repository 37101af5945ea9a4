// Stand-in for net.minecraft.world.entity.Entity: position, rotation, box, motion with simple block collision, riding, UUID, tags, removal and NBT save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static double viewScale = 1.0D;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean hasImpulse;
    public boolean noCulling;
    public boolean blocksBuilding;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    private boolean inLava;
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean glowing;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible;
    private int remainingFireTicks = -1;
    private int ticksFrozen;
    private int airSupply = 300;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private net.minecraft.world.level.entity.EntityInLevelCallback levelCallback = net.minecraft.world.level.entity.EntityInLevelCallback.NULL;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public BlockPos blockPosition() { return blockPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()), Mth.lerp(partialTicks, zo, getZ()));
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
            levelCallback.onMove();
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * The position is used as given here; the game first clamps X and Z to within plus or minus
     * 3.0E7 before moving.
     */
    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        xOld = x; yOld = y; zOld = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = x; yo = y; zo = z;
        xOld = x; yOld = y; zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, xRot); }

    /**
     * This moves the entity on any level, client side or none, and places only direct passengers.
     * The game moves nothing unless the level is a server level, and then repositions every nested
     * passenger.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    public void setOldPosAndRot() {
        xo = getX(); yo = getY(); zo = getZ();
        xOld = xo; yOld = yo; zOld = zo;
        yRotO = getYRot(); xRotO = getXRot();
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    /** The mouse's turn: yaw and pitch by 0.15 degrees a unit, the pitch kept within straight down and up. */
    public void turn(double yRotDelta, double xRotDelta) {
        float dy = (float) xRotDelta * 0.15F, dx = (float) yRotDelta * 0.15F;
        setXRot(Mth.clamp(getXRot() + dy, -90.0F, 90.0F));
        setYRot(getYRot() + dx);
        xRotO = Mth.clamp(xRotO + dy, -90.0F, 90.0F);
        yRotO += dx;
    }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }
    public float getVisualRotationYInDegrees() { return getYRot(); }
    public float getViewYRot(float partialTicks) { return partialTicks == 1.0F ? getYRot() : Mth.lerp(partialTicks, yRotO, getYRot()); }
    public float getViewXRot(float partialTicks) { return partialTicks == 1.0F ? getXRot() : Mth.lerp(partialTicks, xRotO, getXRot()); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTicks) { return calculateViewVector(getViewXRot(partialTicks), getViewYRot(partialTicks)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0);
        float g = -yRot * (float) (Math.PI / 180.0);
        float h = Mth.cos(g);
        float i = Mth.sin(g);
        float j = Mth.cos(f);
        float k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    // ---- eyes and size ----
    public float getEyeHeight() { return eyeHeight; }
    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public final double getEyeY() { return position.y + eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public final Vec3 getEyePosition(float partialTicks) {
        double x = Mth.lerp(partialTicks, xo, getX());
        double y = Mth.lerp(partialTicks, yo, getY()) + eyeHeight;
        double z = Mth.lerp(partialTicks, zo, getZ());
        return new Vec3(x, y, z);
    }
    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public EntityAttachments getAttachments() { return dimensions.attachments(); }
    /** The block (or fluid) the entity looks at within hitDistance, from its eyes along its view. */
    public net.minecraft.world.phys.HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTicks);
        Vec3 to = from.add(getViewVector(partialTicks).scale(hitDistance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }
    public float getPickRadius() { return 0.0F; }
    public static double getViewScale() { return viewScale; }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize() * 64.0D * viewScale;
        // A NaN box size becomes a range of 1 here, because the NaN check runs after scaling. The
        // game replaces NaN before scaling, so its range is 64 times the view scale.
        if (Double.isNaN(size)) size = 1.0D;
        return distance < size * size;
    }
    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }
    public float maxUpStep() { return 0.0F; }

    // ---- distance ----
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    /**
     * The game's version also sets hasImpulse to true; this one only adds to the motion.
     */
    public void push(double x, double y, double z) { setDeltaMovement(getDeltaMovement().add(x, y, z)); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Mth.absMax(dx, dz);
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max; dz /= max;
            double scale = Math.min(1.0D, 1.0D / max) * 0.05D;
            dx *= scale; dz *= scale;
            if (!isVehicle() && isPushable()) push(-dx, 0.0D, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0D, dz);
        }
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0D; }
    public final double getGravity() { return isNoGravity() ? 0.0D : getDefaultGravity(); }
    public void resetFallDistance() { fallDistance = 0.0F; }
    /**
     * This returns false without passing the fall on to passengers, which the game's base version
     * does before it also returns false.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public void moveRelative(float amount, Vec3 input) {
        setDeltaMovement(getDeltaMovement().add(getInputVector(input, amount, getYRot())));
    }

    private static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double len = input.lengthSqr();
        if (len < 1.0E-7D) return Vec3.ZERO;
        Vec3 v = (len > 1.0D ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(yRot * (float) (Math.PI / 180.0));
        float cos = Mth.cos(yRot * (float) (Math.PI / 180.0));
        return new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin);
    }

    /**
     * Landing resets or adds to fallDistance here but never calls causeFallDamage, and no block
     * effects or step sounds follow. The game checks fall damage and block effects as part of each
     * move.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-7D) setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xBlocked = !Mth.equal(movement.x, allowed.x);
        boolean zBlocked = !Mth.equal(movement.z, allowed.z);
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        setOnGround(verticalCollision && movement.y < 0.0D);
        if (onGround()) resetFallDistance();
        else if (allowed.y < 0.0D) fallDistance -= (float) allowed.y;
        if (horizontalCollision || verticalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(xBlocked ? 0.0D : d.x, verticalCollision ? 0.0D : d.y, zBlocked ? 0.0D : d.z);
        }
    }

    /**
     * Only block shapes are checked, since the extra shape list is always empty; the game also
     * collides with other entities' shapes and the world border.
     */
    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        if (level == null || box == null) return movement;
        Vec3 result = movement.lengthSqr() == 0.0D ? movement : collideBoundingBox(this, movement, box, level, List.of());
        boolean xBlocked = movement.x != result.x;
        boolean zBlocked = movement.z != result.z;
        boolean grounded = onGround() || (movement.y != result.y && movement.y < 0.0D);
        float step = maxUpStep();
        if (step > 0.0F && grounded && (xBlocked || zBlocked)) {
            Vec3 up = collideBoundingBox(this, new Vec3(0.0D, step, 0.0D), box, level, List.of());
            AABB raised = box.move(up);
            Vec3 side = collideBoundingBox(this, new Vec3(movement.x, 0.0D, movement.z), raised, level, List.of());
            AABB moved = raised.move(side);
            Vec3 down = collideBoundingBox(this, new Vec3(0.0D, -up.y + Math.min(0.0D, movement.y), 0.0D), moved, level, List.of());
            Vec3 stepped = up.add(side).add(down);
            if (stepped.horizontalDistanceSqr() > result.horizontalDistanceSqr()) return stepped;
        }
        return result;
    }

    /** Clips a movement against the block collision boxes around the box and the given extra shapes (y first, then the larger horizontal axis). */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) boxes.addAll(shape.toAabbs());
        if (boxes.isEmpty()) return movement;
        double x = movement.x, y = movement.y, z = movement.z;
        if (y != 0.0D) { y = clip(1, box, boxes, y); if (y != 0.0D) box = box.move(0.0D, y, 0.0D); }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0D) { z = clip(2, box, boxes, z); if (z != 0.0D) box = box.move(0.0D, 0.0D, z); }
        if (x != 0.0D) { x = clip(0, box, boxes, x); if (!zFirst && x != 0.0D) box = box.move(x, 0.0D, 0.0D); }
        if (!zFirst && z != 0.0D) z = clip(2, box, boxes, z);
        return new Vec3(x, y, z);
    }

    private static double clip(int axis, AABB box, List<AABB> boxes, double d) {
        final double eps = 1.0E-7D;
        for (AABB o : boxes) {
            if (axis != 0 && (o.maxX <= box.minX + eps || o.minX >= box.maxX - eps)) continue;
            if (axis != 1 && (o.maxY <= box.minY + eps || o.minY >= box.maxY - eps)) continue;
            if (axis != 2 && (o.maxZ <= box.minZ + eps || o.minZ >= box.maxZ - eps)) continue;
            double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ;
            double oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            double bMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double bMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (d > 0.0D && oMin >= bMax - eps) d = Math.min(d, oMin - bMax);
            else if (d < 0.0D && oMax <= bMin + eps) d = Math.max(d, oMax - bMin);
        }
        return Math.abs(d) < eps ? 0.0D : d;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    // ---- ticking ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        if (isPassenger() && getVehicle().isRemoved()) stopRiding();
        yRotO = getYRot();
        xRotO = getXRot();
        updateInWaterStateAndDoFluidPushing();
        // Burning only counts down by one per tick here. The game also hurts a burning entity
        // every 20 ticks outside lava, and takes 4 ticks off at a time when it is fire immune.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (getY() < (level == null ? -64 : level.getMinBuildHeight()) - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    protected boolean updateInWaterStateAndDoFluidPushing() {
        updateFluidHeightAndDoFluidPushing();
        return wasTouchingWater;
    }

    /** Works out whether the entity stands in water or lava (no current pushing in the stand-in). */
    public void updateFluidHeightAndDoFluidPushing() {
        if (level == null) return;
        // Only the fluid in the block at the feet is looked at, and water wins over lava; the game
        // tests every block the bounding box touches.
        wasTouchingWater = !level.getFluidState(blockPosition()).isEmpty() && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
        inLava = !wasTouchingWater && !level.getFluidState(blockPosition()).isEmpty() && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
        if (wasTouchingWater) { resetFallDistance(); clearFire(); }
    }

    public boolean isInWater() { return wasTouchingWater; }
    /**
     * Bubble columns and rain are not checked here, unlike the game, so both methods give only the
     * water test.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInLava() { return inLava; }
    public boolean isInLiquid() { return isInWaterOrBubble() || isInLava(); }
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        // The height comes from the fraction of Y alone: Y = 64.25 gives 0.75 and Y = 64.0 gives
        // 1. The game measures the fluid surface over the bounding box instead.
        if (fluid == net.minecraft.tags.FluidTags.WATER) return isInWater() ? Math.min(1.0D, Mth.frac(getY()) == 0.0D ? 1.0D : 1.0D - Mth.frac(getY())) : 0.0D;
        if (fluid == net.minecraft.tags.FluidTags.LAVA) return isInLava() ? 1.0D - Mth.frac(getY()) : 0.0D;
        return 0.0D;
    }
    public boolean isPushedByFluid() { return true; }
    public double getFluidJumpThreshold() { return eyeHeight < 0.4D ? 0.0D : 0.4D; }

    public void handleEntityEvent(byte id) { }

    // ---- flags ----
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    /**
     * Teams are ignored here, as in isAlliedTo, which always gives false. In the game, a teammate
     * on a team that sees friendly invisibles still sees the entity, and isAlliedTo compares
     * teams.
     */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return isInvisible() && !player.isSpectator(); }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSilent() { return silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    /**
     * Always false here; the game reads the synced swimming flag.
     */
    public boolean isSwimming() { return false; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { setRemainingFireTicks(Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F))); }
    public void clearFire() { setRemainingFireTicks(0); }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    public boolean isEffectiveAi() { return level != null && !level.isClientSide; }
    public boolean isControlledByLocalInstance() { return isEffectiveAi(); }
    public boolean isAlliedTo(Entity other) { return false; }
    public String getScoreboardName() { return getStringUUID(); }

    // ---- names ----
    public Component getName() {
        Component name = getCustomName();
        return name != null ? name : getTypeName();
    }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    // ---- tags ----
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    // ---- removal ----
    public final boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onClientRemoval() { }
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        levelCallback.onRemove(reason);
        for (Entity passenger : List.copyOf(getPassengers())) passenger.stopRiding();
    }
    public void unsetRemoved() { removalReason = null; }
    public final void setLevelCallback(net.minecraft.world.level.entity.EntityInLevelCallback callback) { levelCallback = callback; }

    // ---- damage ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    /**
     * The damage source is ignored here. The game lets sources that bypass invulnerability, and
     * creative players, through, and also guards fire-immune entities against fire damage and
     * fall-immune types against falls.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    /**
     * Empty here; the game sets hurtMarked so the new motion is sent to clients.
     */
    protected void markHurt() { }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 hitOffset, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack getPickResult() { return null; }
    public float rotate(net.minecraft.world.level.block.Rotation rotation) {
        float yaw = Mth.wrapDegrees(getYRot());
        return switch (rotation) {
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            case CLOCKWISE_90 -> yaw + 90.0F;
            default -> yaw;
        };
    }

    // ---- sound and drops ----
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    /**
     * The game also gives the new item its default pickup delay of 10 ticks; no delay is set here.
     */
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    // ---- riding ----
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this || !vehicle.couldAcceptPassenger()) return false;
        for (Entity e = vehicle.vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /**
     * Only sneaking blocks riding here; the game also blocks it during a boarding cooldown that
     * each dismount starts.
     */
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    /**
     * Passengers are appended in order here. On the server, the game puts a player first when the
     * first passenger is not one, which changes what getFirstPassenger returns.
     */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected boolean couldAcceptPassenger() { return true; }
    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean canControlVehicle() { return true; }
    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity p : passengers) if (p == entity || p.hasIndirectPassenger(entity)) return true;
        return false;
    }

    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), getIndirectPassengersStream()); }

    public Iterable<Entity> getIndirectPassengers() { return () -> getIndirectPassengersStream().iterator(); }

    private Stream<Entity> getIndirectPassengersStream() { return passengers.stream().flatMap(Entity::getSelfAndPassengers); }

    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        move.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    /**
     * Always straight up at the full height here, e.g. 1.8 for a vehicle 1.8 tall. The game takes
     * the passenger attachment points from the dimensions and turns them with the yaw.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0D, dimensions.height() * scale, 0.0D);
    }

    /**
     * Zero here; the game reads the vehicle attachment point from the rider's attachments, turned
     * by its yaw.
     */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- save / load ----
    public boolean save(CompoundTag tag) {
        if (isRemoved() && !getRemovalReason().shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    protected final String getEncodeId() {
        if (type == null || !type.canSerialize()) return null;
        Object key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 motion = getDeltaMovement();
        tag.put("Motion", newDoubleList(motion.x, motion.y, motion.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) getAirSupply());
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, registryAccess()));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : getPassengers()) {
                CompoundTag p = new CompoundTag();
                if (passenger.save(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            double mx = motion.getDouble(0), my = motion.getDouble(1), mz = motion.getDouble(2);
            setDeltaMovement(Math.abs(mx) > 10.0D ? 0.0D : mx, Math.abs(my) > 10.0D ? 0.0D : my, Math.abs(mz) > 10.0D ? 0.0D : mz);
        }
        // Non-finite positions or rotations are not rejected here, and the rotation setters just
        // skip them; the game throws IllegalStateException for them.
        if (pos.size() == 3) {
            setPosRaw(Mth.clamp(pos.getDouble(0), -3.0000512E7D, 3.0000512E7D), Mth.clamp(pos.getDouble(1), -2.0E7D, 2.0E7D), Mth.clamp(pos.getDouble(2), -3.0000512E7D, 3.0000512E7D));
            xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            setOldPosAndRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) setAirSupply(tag.getShort("Air"));
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            String s = tag.getString("CustomName");
            try {
                customName = Component.Serializer.fromJson(s, registryAccess());
            } catch (Exception e) {
                customName = Component.literal(s);
            }
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.getString(i));
        }
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    protected ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), getName().getString(), id, level == null ? "~NULL~" : level.toString(), getX(), getY(), getZ());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }
}
