/*
 * Runs a sailing warship on both server and client. It keeps the synced heading, rocking pose and
 * connection data, steers and propels the hull from the navigation path, autonomous combat or a
 * player at the helm, aims and fires cannon salvos, assigns seats and finds exits for passengers.
 * Each server tick starts by clearing per-tick helm state. Inside super.tick the move control
 * turns the next waypoint into courseYaw and navigationThrottle, and travel turns these into
 * rudder and speed and resolves the move against traffic, shore and hull contact; a moored ship
 * instead hands the move to the convoy. The tick's finally block lets the platform service accept
 * or roll back the move, then uses the pending fields travel left to advance the path and commit
 * contact.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.NavyBoardingAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBridgeOccupancy;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyContactResponse;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoyLoad;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyHullInteraction;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShipMotion;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyTerrainContact;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyTraffic;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipDeckGeometry;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.NavyAttackMoveBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.NavyBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTopology;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyCombatTargets;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;
import minelio.hundred_years_war.main.item.CampaignSetupItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Subclasses supply a GalleyLayout, which gives seats, width, draft, capacity and model scale.
 * They may override combatProfile to arm the ship; the default profile is GALLEY.
 */
public abstract class AbstractGalleyEntity extends BaseCombatEntity implements MultiSeatVehicle, RangedAttackMob, UnloadPassengerable, PlayerOperatedVehicle {
    /**
     * Exact yaw in degrees, wrapped to -180..180 and written by commitNavyRocking on the server.
     * It is NaN until the first write, and every reader falls back to the normal yaw while it is
     * not finite.
     */
    private static final EntityDataAccessor<Float> NAVY_HEADING =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server copy of whether entities stand on the deck, refreshed at the end of every server tick
     * so that clients can read it.
     */
    private static final EntityDataAccessor<Boolean> DECK_OCCUPIED =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Heave, pitch and roll of the hull, stored as x, y and z of the Rotations and mirrored from
     * navyRocking on the server; clients use it as their rocking target.
     */
    private static final EntityDataAccessor<Rotations> ROCKING =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.ROTATIONS);
    /**
     * Compound holding the Links list plus optional ConvoyLeader and ConvoySince keys. Writers
     * always set a freshly copied tag, and getNavyConnections relies on that to notice changes by
     * reference.
     */
    private static final EntityDataAccessor<CompoundTag> CONNECTIONS =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Whether cannonballs may break blocks; the setter only stores true on an armed ship.
     */
    private static final EntityDataAccessor<Boolean> SIEGE_MODE =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Bombard point stored as X, Y and Z doubles; an empty tag means there is no position target.
     */
    private static final EntityDataAccessor<CompoundTag> POSITION_TARGET =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Current hull pose and the pose from the start of the tick; rendering interpolates between
     * the two.
     */
    private Rotations navyRocking = new Rotations(0.0F, 0.0F, 0.0F);
    private Rotations previousNavyRocking = new Rotations(0.0F, 0.0F, 0.0F);
    /**
     * The synced tag that was last parsed into navyConnections, compared by reference to skip
     * parsing it again.
     */
    private CompoundTag lastConnectionTag;
    private List<NavyConnection> navyConnections = List.of();
    private final GalleyLayout layout;
    private final List<MultiSeatVehicle.Seat> seats;
    /**
     * Entity id of the player at the helm, or -1 when no player steers; it is never restored from
     * a save.
     */
    private static final EntityDataAccessor<Integer> PLAYER_OPERATOR_ID =
            SynchedEntityData.defineId(AbstractGalleyEntity.class, EntityDataSerializers.INT);
    /**
     * Cannon shot entity events are this base plus the mount index, so mount 3 sends the byte -97.
     */
    private static final int CANNON_EVENT_BASE = -100;
    /**
     * Hits below this amount only reach the hull when they bypass invulnerability or come from a
     * ship attacker.
     */
    private static final float HULL_DAMAGE_THRESHOLD = 40.0F;
    /**
     * Fraction of maximum speed an autonomous carrack uses while cruising in combat; with a
     * maximum of 0.4 it requests 0.1 blocks per tick.
     */
    private static final float AUTONOMOUS_COMBAT_THROTTLE = 0.25F;
    /**
     * sailingSpeed is the current forward speed in blocks per tick and turningSpeed the current
     * yaw rate in degrees per tick; both ramp toward their demand through NavyHelm.
     */
    private float sailingSpeed;
    private float turningSpeed;
    /**
     * Heading the move control wanted this tick, and below it that tick's speed request. Every
     * server tick resets both before the move control sets them again, so NaN means no course this
     * tick.
     */
    private float courseYaw = Float.NaN;
    private float navigationThrottle;
    /**
     * Unit direction of the last real horizontal move. It serves as the tow direction and as the
     * propulsion direction when no other source applies.
     */
    private Vec3 sailingDirection = Vec3.ZERO;
    private final NavyTraffic traffic = new NavyTraffic();
    private final NavyContactResponse.Body contactBody = new NavyContactResponse.Body();
    private final NavyTerrainContact terrainContact = new NavyTerrainContact();
    /**
     * Results that travel hands to the tick's finally block: the resolved contact motion, the
     * requested velocity, the waypoint reached by the move, the expected end position and the path
     * the move belonged to. All are cleared at the start and end of each server tick.
     */
    private NavyShipMotion.Motion pendingContactMotion;
    private Vec3 pendingContactRequest;
    private Vec3 pendingWaypointEnd;
    private Vec3 pendingMoveEnd;
    private Path pendingMovementPath;
    /**
     * Ticks left during which the rudder stays still after the platform rolled back a move; each
     * rollback sets it to 5.
     */
    private int turnHoldTicks;
    /**
     * True when the last requested turn could not be applied in full. The move control then keeps
     * a throttle of at least 0.3 so the hull can work itself free.
     */
    private boolean rotationBlocked;
    /**
     * Helm inputs: forward in 0..1 and rudder in -1..1. Both are zeroed when no input arrives for
     * more than 10 ticks.
     */
    private float playerForward;
    private float playerRudder;
    private int lastPlayerInputTick;
    private final NavyCannonSalvo salvo = new NavyCannonSalvo();
    /**
     * One-entry cache of broadsideTurnAim, valid only within a single game tick.
     */
    private BroadsideTurnQuery broadsideTurnQuery;
    /**
     * Client tick of each mount's last shot, indexed by mount number. The -1000 start value makes
     * every gun show as long settled.
     */
    private final int[] cannonShotTicks = new int[16];
    /**
     * Smoothed client-side rowing inputs and the sail animation phase, each paired with the
     * previous tick's value for interpolation.
     */
    private float rowingForward, rowingForwardOld, rowingTurn, rowingTurnOld;
    private double sailPhase, sailPhaseOld;
    /**
     * Point where carried players are set ashore; it is cleared once no passengers remain.
     */
    private Vec3 unloadTarget;
    /**
     * Boarding goal that registerGoals creates only for unarmed ships; it stays null on armed
     * ones.
     */
    private NavyAttackMoveBoardingGoal attackMoveBoarding;
    /**
     * Exits worked out before a dismount, keyed weakly so that removed entities drop out.
     * getDismountLocationForPassenger and removePassenger consume them.
     */
    private final Map<Entity, Vec3> verifiedExits = new WeakHashMap<>();
    private final NavyPassengerRecovery passengerRecovery = new NavyPassengerRecovery();
    /**
     * Deck-local positions that non-player passengers had when they were attached, so they ride
     * where they stood rather than in a seat.
     */
    private final Map<Entity, Vec3> recoveryPositions = new WeakHashMap<>();
    /**
     * Passengers already logged as waiting for a deck spot, so each one is warned about only once.
     */
    private final Set<UUID> recoveryWarnings = new HashSet<>();
    /**
     * recoveryCursor rotates through the non-player passengers. leadTick, leadTargetId and
     * leadPoint cache predictedCannonPoint for one tick and one target.
     */
    private int recoveryCursor, leadTick = -1, leadTargetId;
    private Vec3 leadPoint;

    public NavyContactResponse.Body getNavyContactBody() {
        return contactBody;
    }

    /**
     * Order matters here: layout is assigned after super, so any method the base constructor calls
     * still sees a null layout and uses the fallbacks in getModelScale and getDraft. The desired
     * distance is the hull width plus 2 blocks, so a width of 8 gives 10.
     */
    protected AbstractGalleyEntity(EntityType<? extends PathfinderMob> entityType, Level level, GalleyLayout layout) {
        super(entityType, level);
        Arrays.fill(this.cannonShotTicks, -1_000);
        this.layout = layout;
        this.setDesiredDistance(layout.width() + 2.0);
        this.seats = layout.createSeats();
        // Replacement move control. It does not walk the body; it turns the next waypoint into
        // courseYaw and navigationThrottle, which travel then consumes.
        this.moveControl = new MoveControl(this) {
            @Override
            public void tick() {
                // Throttle and speed are zeroed first, so any early return leaves the ship with no
                // navigation demand this tick.
                AbstractGalleyEntity.this.navigationThrottle = 0.0F;
                AbstractGalleyEntity.this.setSpeed(0.0F);
                AbstractGalleyEntity.this.setZza(0.0F);
                // No course is set while a player steers, while the convoy holds the ship, when
                // the crew cannot sail, when no move was requested, or when the path is missing or
                // finished.
                if (AbstractGalleyEntity.this.isPlayerOperating() || NavyConvoy.movementLocked(AbstractGalleyEntity.this) || !AbstractGalleyEntity.this.canSail() || this.operation != Operation.MOVE_TO
                        || AbstractGalleyEntity.this.getNavigation().getPath() == null || AbstractGalleyEntity.this.getNavigation().getPath().isDone()) return;

                // Switching to WAIT makes each setWantedPosition drive a single tick, so the
                // navigation must request the move again on the next tick.
                this.operation = Operation.WAIT;
                double dx = this.wantedX - AbstractGalleyEntity.this.getX();
                double dz = this.wantedZ - AbstractGalleyEntity.this.getZ();
                // A waypoint within 1e-4 blocks gives no usable direction, so the course stays
                // unset.
                if (dx * dx + dz * dz < 1.0E-8) return;
                // Converts the vector to a yaw where 0 faces +Z. With dx 0 and dz 1, 90 minus 90
                // gives 0. With dx 1 and dz 0 the result is -90, which the forward vector (-sin,
                // cos) maps back to +X.
                float wanted = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                float dockingYaw = AbstractGalleyEntity.this.boardingYaw();
                // While docking, the boarding heading replaces the course toward the waypoint.
                if (Float.isFinite(dockingYaw)) wanted = dockingYaw;
                AbstractGalleyEntity.this.courseYaw = wanted;
                float headingError = Math.abs(Mth.wrapDegrees(wanted - AbstractGalleyEntity.this.getYRot()));
                // Docking keeps full throttle; otherwise thrust is scaled down by the heading error.
                float steering = Float.isFinite(dockingYaw) ? 1.0F : Math.max(
                        AbstractGalleyEntity.this.rotationBlocked ? 0.3F : 0.0F,
                        NavyHelm.steeringThrottle(headingError));
                // Speed is also capped by what the remaining braking distance allows, so the ship
                // slows down as it nears the end of the path.
                double remaining = ((SurfaceShipNavigation) AbstractGalleyEntity.this.getNavigation())
                        .brakingDistance();
                // Example: a maximum of 0.4, speedModifier 1, steering 0.5 and an arrival cap of
                // 0.3 give min(0.2, 0.3) = 0.2.
                AbstractGalleyEntity.this.navigationThrottle = Math.min(
                        (float) (AbstractGalleyEntity.this.getMaximumSailingSpeed() * this.speedModifier)
                                * steering, NavyHelm.arrivalSpeed(remaining));
                AbstractGalleyEntity.this.setSpeed(AbstractGalleyEntity.this.navigationThrottle);
            }
        };
    }

    /**
     * Defaults: no deck occupants, no operator (-1), a NaN heading that lerpTo and
     * onSyncedDataUpdated ignore until the server writes one, a neutral rocking pose, and empty
     * connection and bombard tags.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DECK_OCCUPIED, false);
        builder.define(PLAYER_OPERATOR_ID, -1);
        builder.define(NAVY_HEADING, Float.NaN);
        builder.define(ROCKING, new Rotations(0.0F, 0.0F, 0.0F));
        builder.define(CONNECTIONS, new CompoundTag());
        builder.define(SIEGE_MODE, false);
        builder.define(POSITION_TARGET, new CompoundTag());
    }

    /**
     * Once the synced heading is finite, it replaces the yaw carried by the movement update, so
     * interpolation aims at the exact server heading.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        float precise = this.entityData.get(NAVY_HEADING);
        super.lerpTo(x, y, z, Float.isFinite(precise) ? precise : yaw, pitch, steps);
    }

    /**
     * Client only: a new heading value is fed into the entity's own interpolation rather than
     * applied at once.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!this.level().isClientSide || !NAVY_HEADING.equals(key)) return;

        float precise = this.entityData.get(NAVY_HEADING);
        if (!Float.isFinite(precise)) return;
        // In the first ticks after spawning, every rotation field snaps to the heading so the ship
        // does not swing in from yaw 0.
        if (this.tickCount <= 1) {
            this.setYRot(precise);
            this.yHeadRotO = precise;
            this.yHeadRot = precise;
            this.yBodyRotO = precise;
            this.yBodyRot = precise;
            this.yRotO = precise;
        }
        // When no interpolation is running, the position targets are set to the current position,
        // so a heading-only update turns the hull without moving it.
        if (this.lerpSteps == 0) {
            this.lerpX = this.getX();
            this.lerpY = this.getY();
            this.lerpZ = this.getZ();
        }
        this.lerpYRot = precise;
        // Spreads a heading change over at least three ticks; a longer interpolation that is
        // already running keeps its step count.
        this.lerpSteps = Math.max(this.lerpSteps, 3);
    }

    /**
     * Parses the synced Links list lazily and caches it; the reference check works because writers
     * replace the tag rather than change it. At most 8 entries are read, links that touch neither
     * end of this ship are dropped, and the cached list cannot be modified.
     */
    public List<NavyConnection> getNavyConnections() {
        CompoundTag tag = this.entityData.get(CONNECTIONS);
        if (tag != this.lastConnectionTag) {
            List<NavyConnection> links = new ArrayList<>();
            ListTag list = tag.getList("Links", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(list.size(), 8); i++) {
                NavyConnection link = NavyConnection.load(list.getCompound(i));
                if (link != null && (link.from().equals(this.getUUID()) || link.to().equals(this.getUUID())))
                    links.add(link);
            }
            this.navyConnections = List.copyOf(links);
            this.lastConnectionTag = tag;
        }
        return this.navyConnections;
    }

    @Nullable
    public UUID getNavyConvoyLeader() {
        CompoundTag tag = this.entityData.get(CONNECTIONS);
        return tag.hasUUID("ConvoyLeader") ? tag.getUUID("ConvoyLeader") : null;
    }

    /**
     * A missing or negative ConvoySince reads as 0.
     */
    public long getNavyConvoySince() {
        return Math.max(0L, this.entityData.get(CONNECTIONS).getLong("ConvoySince"));
    }

    /**
     * Skips the write when nothing changes: the same leader and, for a non-null leader, the same
     * start time. Clearing removes both keys. The tag is copied before editing so that the synced
     * value is a new object.
     */
    public void setNavyConvoyLeader(@Nullable UUID leader, long since) {
        if (Objects.equals(leader, this.getNavyConvoyLeader()) && (leader == null || since == this.getNavyConvoySince()))
            return;

        CompoundTag tag = this.entityData.get(CONNECTIONS).copy();
        if (leader == null) {
            tag.remove("ConvoyLeader");
            tag.remove("ConvoySince");
        } else {
            tag.putUUID("ConvoyLeader", leader);
            tag.putLong("ConvoySince", since);
        }
        this.entityData.set(CONNECTIONS, tag);
    }

    /**
     * Replaces the stored links. Deck topology is invalidated and collisions refreshed only when
     * the ordered list of topology keys differs, so changes to other link fields are synced
     * without that rebuild. Convoy keys survive because the existing tag is copied.
     */
    public void setNavyConnections(List<NavyConnection> links) {
        boolean topologyChanged = !this.getNavyConnections().stream().map(NavyConnection::topologyKey).toList()
                .equals(links.stream().map(NavyConnection::topologyKey).toList());
        CompoundTag tag = this.entityData.get(CONNECTIONS).copy();
        ListTag list = new ListTag();
        links.forEach(link -> list.add(link.save()));
        tag.put("Links", list);
        this.entityData.set(CONNECTIONS, tag);
        if (topologyChanged) {
            DeckTopology.invalidate(this.level(), this.getUUID());
            NavyCollision.refresh(this);
        }
    }

    /**
     * Moored means at least one link constrains motion. This changes travel, rocking strength, the
     * hull envelope and return-home behaviour.
     */
    public boolean isNavyMoored() {
        return this.getNavyConnections().stream().anyMatch(NavyConnection::constrainsMotion);
    }

    public boolean isSailingOrderLocked() {
        return NavyConvoy.movementLocked(this);
    }

    /**
     * Cancels boarding: queued boarding goals, plus automatic attack-move boarding, which also
     * clears every ship order. Only when a commanded boarding was running or automatic boarding
     * was active does the ship stop and take its current block as home, so it does not sail back
     * afterwards. Returns whether anything was cancelled.
     */
    public boolean cancelBridging() {
        boolean underway = this.getCurrentCommandedGoal() != null
                && this.getCurrentCommandedGoal().goal instanceof NavyBoardingGoal;
        boolean automatic = this.automaticBoarding();
        boolean cancelled = this.cancelNavyBoardingGoals();
        if (automatic) {
            this.clearShipOrders();
            cancelled = true;
        } else if (this.attackMoveBoarding != null) this.attackMoveBoarding.discard();

        if (cancelled && (underway || automatic)) {
            this.setHomePosition(this.blockPosition());
            this.setReturningHomeMovement(false);
            this.stopHelmConflictingMovement();
        }
        return cancelled;
    }

    /**
     * Transport layouts get one bridge, the larger warships listed get three, and every other
     * layout gets two.
     */
    public int getBoardingBridgeCount() {
        return layout == GalleyLayout.ENGLISH_TRANSPORT_SHIP || layout == GalleyLayout.FRENCH_TRANSPORT_SHIP
                || layout == GalleyLayout.CHINESE_TRANSPORT_SHIP || layout == GalleyLayout.JAPANESE_TRANSPORT_SHIP
                ? 1
                : layout == GalleyLayout.ENGLISH_CARRACK || layout == GalleyLayout.FRENCH_CARRACK
                        || layout == GalleyLayout.FRENCH_GALLEASS || layout == GalleyLayout.CHINESE_WAR_JUNK
                        || layout == GalleyLayout.CHINESE_BAOCHUAN || layout == GalleyLayout.JAPANESE_WAR_JUNK
                        || layout == GalleyLayout.JAPANESE_ATAKEBUNE ? 3
                                : 2;
    }

    /**
     * Drops combat-target and connection records for this ship and discards automatic boarding
     * before the entity itself is removed.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        NavyCombatTargets.forget(this);
        if (this.attackMoveBoarding != null) this.attackMoveBoarding.discard();
        NavyConnections.removed(this, reason);
        super.remove(reason);
    }

    public Rotations getNavyRocking() {
        return this.navyRocking;
    }

    /**
     * Interpolates each component between the tick-start pose and the current pose for rendering.
     */
    public Rotations getNavyRocking(float partialTick) {
        return new Rotations(
                Mth.lerp(partialTick, this.previousNavyRocking.getX(), this.navyRocking.getX()),
                Mth.lerp(partialTick, this.previousNavyRocking.getY(), this.navyRocking.getY()),
                Mth.lerp(partialTick, this.previousNavyRocking.getZ(), this.navyRocking.getZ()));
    }

    /**
     * Must run before setNavyRocking in a tick, so that render interpolation spans exactly one
     * tick.
     */
    public void beginNavyRockingTick() {
        this.previousNavyRocking = this.navyRocking;
    }

    public void setNavyRocking(Rotations pose) {
        this.navyRocking = pose;
    }

    /**
     * On the server, publishes the pose and the wrapped heading. On both sides, moves every
     * passenger to its seat or recovery spot under the new frame.
     */
    public void commitNavyRocking() {
        if (!this.level().isClientSide) {
            this.entityData.set(ROCKING, this.navyRocking);
            this.entityData.set(NAVY_HEADING, Mth.wrapDegrees(this.getYRot()));
        }
        for (Entity passenger : this.getPassengers())
            this.positionRider(passenger, Entity::setPos);
    }

    /**
     * Clients use the synced pose. The server computes a gentle wave whose phase comes from the
     * low 10 bits of the UUID, so neighbouring ships do not rock in step; game time wraps every
     * 24000 ticks.
     */
    public Rotations desiredNavyRocking() {
        if (this.level().isClientSide) return this.entityData.get(ROCKING);

        double phase = (this.getUUID().getLeastSignificantBits() & 1023L) * 0.006135923151542565D;
        double time = this.level().getGameTime() % 24_000L;
        double slow = time * 0.039269908169872414D + phase;
        double sway = time * 0.02617993877991494D + phase;
        // Weight is 1 on open water, 0.55 when moored or carrying passengers, and 0 off the water
        // or while frozen.
        double weight = this.isOnWaterSurface() && !this.isArmyRecallFrozen()
                ? this.isNavyMoored() || this.isVehicle() ? 0.55D : 1.0D
                : 0.0D;
        // A manned lookout seat damps pitch and roll.
        double tilt = this.hasLookoutPassenger() ? weight * 0.08D : weight;
        // Each axis moves at most 0.01 (heave) or 0.04 (pitch and roll) per tick toward its
        // target, so weight changes ease in. Peaks are 0.065 heave, 0.5 pitch and 0.8 roll scaled
        // by tilt; with a lookout aboard, roll peaks at 0.8 × 0.08 = 0.064.
        return new Rotations(
                Mth.approach(this.navyRocking.getX(),
                        (float) (Math.sin(slow) * 0.065D * weight), 0.01F),
                Mth.approach(this.navyRocking.getY(),
                        (float) (Math.sin(sway) * 0.5D * tilt), 0.04F),
                Mth.approach(this.navyRocking.getZ(),
                        (float) (Math.cos(slow) * 0.8D * tilt), 0.04F));
    }

    /**
     * Rigid-body frame at the keel: the position lowered by the draft and raised by heave, turned
     * by yaw, pitch and roll.
     */
    public NavyFrame getNavyFrame() {
        return NavyFrame.ship(
                this.position().add(0.0D, -this.getDraft() + this.navyRocking.getX(), 0.0D),
                this.getYRot(), this.navyRocking.getY(), this.navyRocking.getZ());
    }

    /**
     * Same frame for rendering, with position, yaw and pose interpolated by partialTick; rotLerp
     * takes the short way across ±180 degrees.
     */
    public NavyFrame getNavyFrame(float partialTick) {
        Rotations pose = this.getNavyRocking(partialTick);
        Vec3 origin = new Vec3(
                Mth.lerp(partialTick, this.xo, this.getX()),
                Mth.lerp(partialTick, this.yo, this.getY()),
                Mth.lerp(partialTick, this.zo, this.getZ()))
                .add(0.0D, -this.getDraft() + pose.getX(), 0.0D);
        return NavyFrame.ship(origin, Mth.rotLerp(partialTick, this.yRotO, this.getYRot()),
                pose.getY(), pose.getZ());
    }

    /**
     * layout is null while the base constructor runs. The fallback gives scale 1 to entity type
     * paths that GalleyLayout marks as player scale, and 4.8 to all others.
     */
    public final float getModelScale() {
        if (this.layout != null) return this.layout.modelScale();
        return GalleyLayout.isPlayerScale(
                BuiltInRegistries.ENTITY_TYPE.getKey(this.getType()).getPath()) ? 1.0F : 4.8F;
    }

    /**
     * Fallback draft while layout is not yet assigned: 1.498 at scale 1 and 2.4 otherwise.
     */
    public final double getDraft() {
        if (this.layout != null) return this.layout.draft();
        return getModelScale() == 1.0F ? 1.498D : 2.4000000953674316D;
    }

    /**
     * Clients also check the platform entities they see locally, so the answer is true as soon as
     * either side sees someone aboard.
     */
    public boolean hasStandingDeckEntities() {
        return this.entityData.get(DECK_OCCUPIED)
                || this.level().isClientSide && NavyPlatformService.hasOnboardEntities(this);
    }

    /**
     * A player-sized body: 0.6 wide with a small tolerance, and at most 2 blocks tall.
     */
    private static boolean fitsVisibleSeat(Entity passenger) {
        return passenger.getBbWidth() <= 0.6001F && passenger.getBbHeight() <= 2.0F;
    }

    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.GALLEY);
    }

    /**
     * MOVEMENT_SPEED is twice the profile speed, matching getMaximumSailingSpeed. Follow range is
     * at least 16, and a knockback resistance of 1 keeps hits from shoving the hull.
     */
    protected static AttributeSupplier.Builder createShipAttributes(NavyCombatProfile profile) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, profile.health())
                .add(Attributes.MOVEMENT_SPEED, profile.speed() * 2.0D)
                .add(Attributes.FOLLOW_RANGE, Math.max(16.0D, profile.range()))
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, profile.armor())
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, profile.range())
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, profile.damage());
    }

    /**
     * Box enclosing the hull's collision profile, with a margin for pitch and roll.
     */
    public AABB getHullEnvelope() {
        return this.getHullEnvelope(this.position());
    }

    /**
     * Hull envelope evaluated at the feet position {@code feet} rather than the
     * live position.
     */
    public AABB getHullEnvelope(Vec3 feet) {
        // The collision profile is anchored at the keel, one draft below the feet.
        Vec3 keel = feet.add(0.0D, -this.getDraft(), 0.0D);
        ShipCollisionProfile profile = ShipCollisionProfile.get(this);
        // Margin for up to 1.5 degrees of tilt around the keel.
        double tiltMargin = Math.hypot(profile.horizontalRadius(),
                Math.max(Math.abs(profile.minY()), Math.abs(profile.maxY())))
                * Math.sin(Math.toRadians(1.5D)) + 0.08D;
        // Example: a horizontal radius of 10 and an extreme height of 6 give hypot 11.66 × sin
        // 1.5° ≈ 0.305, plus 0.08, so about 0.385 blocks on every side.
        AABB envelope = profile.envelope(keel, this.getDimensions(this.getPose()).makeBoundingBox(feet))
                .inflate(tiltMargin);
        // A moored ship gets 17 extra blocks on each horizontal side and none vertically, so
        // queries through this envelope reach far beyond the hull.
        return this.isNavyMoored() ? envelope.inflate(17.0D, 0.0D, 17.0D) : envelope;
    }

    /** The world point corresponding to model/collision-local origin. */
    public Vec3 getModelOrigin() {
        return this.position().add(0.0D, -this.getDraft(), 0.0D);
    }

    /**
     * Sailing needs an owner, no convoy lock, an operational crew, no recall freeze and
     * server-side AI.
     */
    public boolean isSailingEnabled() {
        return this.getOwnerUUID() != null && !NavyConvoy.movementLocked(this)
                && this.canSail()
                && !this.isArmyRecallFrozen() && this.isEffectiveAi();
    }

    /**
     * True when the navigation finds a finite water surface at the ship's position.
     */
    public boolean isOnWaterSurface() {
        return Double.isFinite(SurfaceShipNavigation.surface(this.level(), this.getX(), this.getY(), this.getZ()));
    }

    /**
     * While alive the ship can be clicked and hit, but it takes no part in vanilla entity
     * collision or pushing; the navy collision code handles hull contact instead.
     */
    @Override
    public boolean canBeCollidedWith() {
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public void push(Entity other) { }

    @Override
    protected void pushEntities() { }

    @Override
    protected boolean shouldIgnoreDesiredDistanceCollision() {
        return true;
    }

    /**
     * Navigation targets keep the ship's own height because the hull only moves on the water
     * surface; only x and z come from the base resolution.
     */
    @Override
    public Vec3 resolveNavigationTarget(Vec3 target) {
        Vec3 resolved = super.resolveNavigationTarget(target);
        return resolved == null ? null : new Vec3(resolved.x, this.getY(), resolved.z);
    }

    @Override
    public BlockPos resolveNavigationTarget(BlockPos target) {
        BlockPos resolved = super.resolveNavigationTarget(target);
        return resolved == null ? null : new BlockPos(resolved.getX(), this.getBlockY(), resolved.getZ());
    }

    /**
     * travel and the move control cast getNavigation to SurfaceShipNavigation, so this navigation
     * type is required.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new SurfaceShipNavigation(this, level);
    }

    /**
     * Armed ships get an attack goal and target selectors. Unarmed ones get automatic attack-move
     * boarding in the same priority slot. Follow, patrol and return-home goals apply to both.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 6.0D, 20.0D, Double.MAX_VALUE, 0.0D));
        if (this.combatProfile().armed()) this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        else {
            this.attackMoveBoarding = new NavyAttackMoveBoardingGoal(this);
            this.goalSelector.addGoal(2, this.attackMoveBoarding);
        }
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        if (this.combatProfile().armed()) this.addTargetSelector();
    }

    /**
     * Adds the two boarding actions and, only for ships that implement SiegeMode, the siege
     * toggle.
     */
    @Override
    protected void initCustomActions() {
        super.initCustomActions();
        super.getActions().add(new NavyBoardingAction(false));
        super.getActions().add(new NavyBoardingAction(true));
        if (this instanceof SiegeMode) super.getActions().add(new SiegeModeAction(false));
    }

    /**
     * Updates every SiegeModeAction with the current synced siege state before the list is
     * returned.
     */
    @Override
    public List<Action> getActions() {
        List<Action> result = super.getActions();
        for (Action action : result) {
            if (action instanceof SiegeModeAction mode) mode.setCurrentState(this.isSiegeModeEnabled());
        }
        return result;
    }

    /**
     * Only sneaking, a binder tool in either hand, or the empty-hand UI case go further; plain
     * clicks pass through. For the empty-hand case an unowned ship opens its control screen on the
     * server instead of running the base interaction.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        boolean binding = held.getItem() instanceof CampaignSetupItem tool && tool.isBinder()
                || hand == InteractionHand.MAIN_HAND
                && player.getOffhandItem().getItem() instanceof CampaignSetupItem offhandTool
                && offhandTool.isBinder();
        boolean emptyHandUi = NavyHullInteraction.emptyHandUi(player, hand);

        if (!player.isShiftKeyDown() && !binding && !emptyHandUi) return InteractionResult.PASS;

        if (emptyHandUi && this.getOwnerUUID() == null) {
            if (player instanceof ServerPlayer serverPlayer)
                EntityControlScreenPacket.send(serverPlayer, this, true);
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }

        return super.mobInteract(player, hand);
    }

    /**
     * Ships gain no stats on level up.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
    }

    /**
     * Combat also needs an owner and an operational crew.
     */
    @Override
    public boolean canExecuteCombatLogic() {
        return this.getOwnerUUID() != null && NavyCrewOwnership.hasOperationalCrew(this)
                && super.canExecuteCombatLogic();
    }

    /**
     * The helm alone drives rotation; body and head simply follow the yaw.
     */
    @Override
    public boolean shouldSkipBaseRotation() {
        return true;
    }

    @Override
    public boolean usesDecoupledVisualRotation() {
        return false;
    }

    @Override
    public float getTrueYBodyRot() {
        return this.getYRot();
    }

    @Override
    public float getTrueVisualHeadRot() {
        return this.getYRot();
    }

    /**
     * The client body control copies the yaw into body and head every tick, so there is no head
     * turning or body lag.
     */
    @Override
    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                AbstractGalleyEntity.this.yBodyRot = AbstractGalleyEntity.this.getYRot();
                AbstractGalleyEntity.this.yHeadRot = AbstractGalleyEntity.this.getYRot();
            }
        };
    }

    /**
     * Water currents do not push the hull; only travel moves it.
     */
    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Example: a 30-point hit from a zombie is ignored, the same hit from a ShipAttacker's
     * projectile reaches super.hurt, and a 45-point hit always reaches it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (amount < HULL_DAMAGE_THRESHOLD && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !isShipAttackerDamage(source))
            return false; // Light hits only damage the hull when they come from a ship attacker.
        return super.hurt(source, amount);
    }

    /**
     * Counts damage as coming from a ship attacker when the causing entity, the direct entity, the
     * owner of either one when it is a projectile, or the living source found by the damage helper
     * is a ShipAttacker.
     */
    private static boolean isShipAttackerDamage(DamageSource source) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        return attacker instanceof ShipAttacker
                || direct instanceof ShipAttacker
                || attacker instanceof Projectile causingProjectile && causingProjectile.getOwner() instanceof ShipAttacker
                || direct instanceof Projectile directProjectile && directProjectile.getOwner() instanceof ShipAttacker
                || HywDamageModifierHelper.getLivingAttackSource(source) instanceof ShipAttacker;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return this.combatProfile().cooldown();
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 1.0D;
    }

    /**
     * The control screen scales inversely with model size: 0.25 at scale 1 and about 0.052 at
     * scale 4.8.
     */
    @Override
    public float getEntityControlUiScale() {
        return 0.25F / this.getModelScale();
    }

    /**
     * Refused while a salvo is still firing, while moored, or while the convoy holds the ship.
     */
    @Override
    public boolean canConvertToScroll(Player player) {
        return this.salvo.isEmpty() && !this.isNavyMoored() && !this.isSailingOrderLocked() && super.canConvertToScroll(player);
    }

    /**
     * Overridable sailing condition; the base version needs an operational crew.
     */
    protected boolean canSail() {
        return NavyCrewOwnership.hasOperationalCrew(this);
    }

    /**
     * Clears all helm and navigation state carried between ticks and all horizontal velocity,
     * keeping vertical motion; it runs whenever the ship must stand still.
     */
    protected final void stopSailingMotion() {
        this.turningSpeed = 0.0F;
        this.sailingSpeed = 0.0F;
        this.sailingDirection = Vec3.ZERO;
        this.traffic.reset();
        this.pendingMoveEnd = null;
        this.pendingWaypointEnd = null;
        this.pendingMovementPath = null;
        this.turnHoldTicks = 0;
        this.courseYaw = Float.NaN;
        this.setSpeed(0.0F);
        this.setZza(0.0F);
        Vec3 motion = this.getDeltaMovement();
        this.setDeltaMovement(0.0D, motion.y, 0.0D);
    }

    /**
     * Only the two carrack profiles cruise under auto combat, and only when they have no order of
     * any kind: no command, queue, patrol, follow, unload or bombard target, and no hold,
     * force-move or return.
     */
    private boolean canCruiseInAutonomousCombat() {
        return (this.combatProfile() == NavyCombatProfile.ENGLISH_CARRACK
                || this.combatProfile() == NavyCombatProfile.FRENCH_CARRACK)
                && this.isAutoCombatStrategy()
                && this.canExecuteCombatLogic()
                && !this.suppressesAutomaticMovement()
                && !this.commandHold() && !this.isHolding() && !this.isForceMoveOnly()
                && !this.shouldSuppressWanderBehavior() && !this.isReturningHomeMovement()
                && this.getCurrentCommandedGoal() == null && this.getGoalQueue().isEmpty()
                && this.getPatrolPoints().isEmpty() && this.getNavyPatrolPoints().isEmpty()
                && this.getActiveFollowTargetEntity() == null
                && !this.hasUnloadTarget() && !this.hasPositionTarget();
    }

    /**
     * Server-side sailing step, called from within super.tick; clients never move the hull here
     * and rely on interpolation instead.
     */
    @Override
    public void travel(Vec3 input) {
        if (this.level().isClientSide) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Heading at the start of the step, used for the tow direction.
        float originalYaw = this.getYRot();
        float dockingYaw = this.boardingYaw();

        // A convoy lock freezes the hull completely; a moored ship still reports a zero intent so
        // the convoy hears from every member.
        if (NavyConvoy.movementLocked(this)) {
            this.contactBody.stopDrift(this.level().getGameTime());
            this.terrainContact.reset();
            this.stopSailingMotion();
            this.setDeltaMovement(Vec3.ZERO);
            this.setOnGround(true);
            this.fallDistance = 0.0F;
            if (this.isNavyMoored()) NavyConvoy.submitIntent(this, Vec3.ZERO, 0.0F, false, null);
            return;
        }
        // Height of water support under the hull; NaN means the ship is not afloat.
        double surface = SurfaceShipNavigation.supportHeight(this.level(), this,
                this.getX(), this.getY(), this.getZ());
        // Off the water, a moored ship stays pinned and reports a zero intent, while a free ship
        // falls back to plain vanilla travel with no input.
        if (!Double.isFinite(surface)) {
            this.contactBody.reset(this.level().getGameTime());
            this.terrainContact.reset();
            this.stopSailingMotion();
            if (this.isNavyMoored()) {
                NavyConvoy.submitIntent(this, Vec3.ZERO, 0.0F, false, null);
                this.setDeltaMovement(Vec3.ZERO);
                this.setOnGround(true);
                this.fallDistance = 0.0F;
            }
            else super.travel(Vec3.ZERO);
            return;
        }

        // physicalFreeze also stops contact drift and shore correction; frozen, which also covers
        // having no owner or crew, only removes propulsion and steering.
        boolean physicalFreeze = this.isArmyRecallFrozen() || !this.isEffectiveAi();
        if (physicalFreeze) {
            this.contactBody.reset(this.level().getGameTime());
            this.terrainContact.reset();
        }
        boolean frozen = this.getOwnerUUID() == null || !this.canSail() || physicalFreeze;
        boolean operated = this.isPlayerOperating();
        // A moored ship counts as following its path only when the move control set a course this
        // tick.
        boolean followingPath = !operated && this.getNavigation().getPath() != null
                && !this.getNavigation().getPath().isDone()
                && (!this.isNavyMoored() || Float.isFinite(this.courseYaw));
        // Aim at the commanded position, or at the predicted point of the combat target.
        LivingEntity combatTarget = this.getHywTarget();
        Vec3 weaponTarget = this.hasPositionTarget()
                ? SableEntityRotationCompat.projectCommandPositionToWorld(
                        this.level(), this.getPositionTarget())
                : combatTarget == null ? null : this.predictedCannonPoint(combatTarget);
        // The ship turns toward its target only when nothing else steers it: no player, no path
        // and no boarding. It also needs a target it can prepare to fire on that does not move
        // with this ship's connected group.
        boolean aimingAtTarget = !frozen && this.canSail() && !operated && !followingPath
                && !this.automaticBoarding()
                && (this.getCurrentCommandedGoal() == null || !(this.getCurrentCommandedGoal().goal instanceof NavyBoardingGoal))
                && (this.hasPositionTarget()
                        ? this.canPrepareCannonAim(weaponTarget, true)
                                && !this.sharesMotionWithPositionTarget()
                        : this.canPrepareRangedAttackAtTarget(combatTarget)
                                && !this.sharesMotionWithWeaponTarget(combatTarget));
        // Autonomous cruising applies only to entity targets, never to bombard points.
        boolean combatCruising = aimingAtTarget && !this.hasPositionTarget()
                && this.canCruiseInAutonomousCombat();
        // Moored ships hand their intent to the convoy and do not move themselves.
        if (this.isNavyMoored()) {
            this.submitConvoyMotion(frozen, operated, followingPath, weaponTarget,
                    aimingAtTarget, combatCruising, dockingYaw);
            return;
        }

        // Direction the hull wants to go; the convoy load uses it to weigh ships under tow.
        Vec3 towDirection = this.sailingDirection;
        if (!frozen && this.canSail()) {
            if (operated || combatCruising) {
                double yaw = Math.toRadians(originalYaw);
                towDirection = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
            } else if (followingPath) {
                towDirection = new Vec3(this.moveControl.getWantedX() - this.getX(), 0.0D,
                        this.moveControl.getWantedZ() - this.getZ());
            }
        }
        NavyConvoyLoad convoyLoad = NavyConvoy.load(this, towDirection);
        if (frozen) {
            this.stopSailingMotion();
        } else if (this.canSail()) {
            // Course priority rises in this order: the move control course, then the docking
            // heading unless a player steers, then the cannon aim, which wins when set.
            float course = this.courseYaw;
            if (!operated && Float.isFinite(dockingYaw)) course = dockingYaw;
            if (aimingAtTarget) course = this.desiredCannonYaw(weaponTarget);
            float error = Float.isFinite(course) ? Mth.wrapDegrees(course - this.getYRot()) : 0.0F;
            // Player rudder is inverted and scaled, so a strafe of 1 becomes a demand of -0.65.
            float demand = operated ? -this.playerRudder * 0.65F
                    : NavyHelm.courseDemand(error);
            this.turningSpeed = NavyHelm.turn(this.turningSpeed, demand);
            float step = this.turningSpeed;
            // The rudder accelerates toward its demand, but autonomous steering may not
            // overshoot the remaining error. Player steering retains its inertia.
            if (!operated && Float.isFinite(course) && step * error >= 0.0F
                    && Math.abs(step) > Math.abs(error)) {
                step = error;
                this.turningSpeed = 0.0F;
            }
            // The convoy load may scale the step for a ship that tows others; a held rudder then
            // zeroes it.
            step = convoyLoad.turnStep(step);
            if (this.turnHoldTicks > 0) {
                --this.turnHoldTicks;
                step = 0.0F;
            }
            // Keeps the stored rate within the step actually allowed, so a limited turn does not
            // build up extra rate.
            this.turningSpeed = Mth.clamp(this.turningSpeed, -Math.abs(step), Math.abs(step));
            float requestedYaw = this.getYRot() + step;
            // clampYaw may refuse part of the turn; a shortfall of more than 0.01 degrees marks
            // rotation as blocked and drops the turn rate.
            this.setYRot(NavyShipMotion.clampYaw(this, requestedYaw));
            this.rotationBlocked = this.turnHoldTicks > 0
                    || Math.abs(Mth.wrapDegrees(requestedYaw - this.getYRot())) > 0.01F;
            if (this.rotationBlocked) this.turningSpeed = 0.0F;
            this.yBodyRot = this.yHeadRot = this.getYRot();
        } else this.turningSpeed = 0.0F;

        // The towing load scales maximum speed down. The request is then the player's forward ×
        // maximum, the path throttle capped at maximum, or a quarter of maximum when cruising.
        float maximum = this.getMaximumSailingSpeed() * convoyLoad.speedFactor();
        float requested = frozen || !this.canSail() ? 0.0F
                : operated ? this.playerForward * maximum
                : followingPath ? Math.min(maximum, Math.max(0.0F, this.navigationThrottle))
                : combatCruising ? maximum * AUTONOMOUS_COMBAT_THROTTLE : 0.0F;
        // NavyHelm.speed ramps toward the request, while a frozen ship stops at once.
        this.sailingSpeed = frozen ? 0.0F : NavyHelm.speed(this.sailingSpeed, requested, maximum);
        Vec3 propulsion = Vec3.ZERO;
        if (this.sailingSpeed > 0.0F) {
            // Player and cruising propulsion follow the new heading. Path propulsion heads
            // straight for the wanted point, capped at its distance so the step never overshoots:
            // a speed of 0.2 with the point 0.05 away gives a step of 0.05.
            if ((operated || combatCruising) && this.canSail()) {
                double yaw = Math.toRadians(this.getYRot());
                propulsion = new Vec3(
                        -Math.sin(yaw) * this.sailingSpeed, 0.0D, Math.cos(yaw) * this.sailingSpeed);
            } else if (followingPath && this.canSail()) {
                Vec3 toward = new Vec3(this.moveControl.getWantedX() - this.getX(), 0.0D,
                        this.moveControl.getWantedZ() - this.getZ());
                double distance = toward.length();
                if (distance > 1.0E-7D)
                    propulsion = toward.scale(Math.min(this.sailingSpeed, distance) / distance);
            } else propulsion = this.sailingDirection.scale(this.sailingSpeed);
        }

        SurfaceShipNavigation navigation = (SurfaceShipNavigation) this.getNavigation();
        boolean boarding = this.automaticBoarding() || this.getCurrentCommandedGoal() != null
                && this.getCurrentCommandedGoal().goal instanceof NavyBoardingGoal;
        Vec3 desired = propulsion;
        // Traffic steering applies only while following a path; in every other case its state is
        // cleared.
        if (!frozen && this.canSail() && followingPath) {
            desired = this.traffic.steer(this, propulsion, navigation, !boarding);
        } else
            this.traffic.reset();
        // routeStep means steering left the propulsion unchanged, so this step is the path's own
        // move.
        boolean routeStep = desired.distanceToSqr(propulsion) < 1.0E-10D;

        // Contact drift from earlier collisions and a shore correction are added on top of the
        // intended move, unless the ship is physically frozen.
        Vec3 drift = physicalFreeze ? Vec3.ZERO
                : this.contactBody.velocity(this.level().getGameTime());
        Vec3 base = desired.add(drift);
        Vec3 shore = physicalFreeze ? Vec3.ZERO : this.terrainContact.correction(this, base);
        desired = base.add(shore);
        // Resolves hull contact. trafficLimited records whether steering or contact changed the
        // move.
        NavyShipMotion.Motion contactMotion = NavyShipMotion.resolveContactMotion(this, desired);
        Vec3 horizontal = contactMotion.movement();
        boolean trafficLimited = desired.distanceToSqr(propulsion) > 1.0E-10D
                || horizontal.distanceToSqr(desired) > 1.0E-10D;
        boolean terrainBlocked = false;
        // A zero horizontal move stays in place at the support height. Otherwise the navigation
        // checks the move and returns null when it cannot be made.
        Vec3 destination = horizontal.horizontalDistanceSqr() > 1.0E-10D
                ? navigation.resolveMove(this.position(), horizontal)
                : new Vec3(this.getX(), surface, this.getZ());
        // First fallback: try again without the shore correction.
        if (destination == null && shore.lengthSqr() > 1.0E-10D) {
            contactMotion = NavyShipMotion.resolveContactMotion(this, base);
            horizontal = contactMotion.movement();
            destination = navigation.resolveMove(this.position(), horizontal);
        }
        if (destination == null && trafficLimited && !boarding
                && propulsion.horizontalDistanceSqr() > 1.0E-10D) {
            // The steered move found no open water; retry with the unsteered propulsion.
            routeStep = true;
            contactMotion = NavyShipMotion.resolveContactMotion(this, propulsion);
            horizontal = contactMotion.movement();
            destination = navigation.resolveMove(this.position(), horizontal);
        }
        // No fallback worked: the ship stays put and, if it was trying to move, reports terrain
        // blockage and loses its speed.
        if (destination == null) {
            if (propulsion.horizontalDistanceSqr() > 1.0E-10D) {
                // Drop the speed as well so the vessel cannot keep a token
                // throttle while turning back into open water.
                this.sailingSpeed = 0.0F;
                terrainBlocked = true;
                navigation.movementBlocked();
            }
            contactMotion = null;
            destination = new Vec3(this.getX(), this.getY(), this.getZ());
        }
        // The ship was powered but nothing moved horizontally: it slows down unless contact was
        // the cause, and reports traffic.
        if (propulsion.horizontalDistanceSqr() > 1.0E-8D
                && horizontal.horizontalDistanceSqr() < 1.0E-10D) {
            if (contactMotion == null || contactMotion.contacts().isEmpty())
                this.sailingSpeed = NavyHelm.speed(this.sailingSpeed, 0.0F, maximum);
            navigation.trafficBlocked();
        }
        Vec3 movement = destination.subtract(this.position());
        if (Math.abs(movement.y) > 1.0E-7D) {
            // Test the path up, across and down from the current position rather
            // than only the diagonal to the destination.
            Vec3 lifted = this.position().add(0.0D, Math.max(0.0D, movement.y), 0.0D);
            Vec3 crossed = lifted.add(movement.x, 0.0D, movement.z);
            // Any blocked leg cancels the whole move for this tick.
            if (!NavyShipMotion.clearSegment(this, this.position(), lifted)
                    || !NavyShipMotion.clearSegment(this, lifted, crossed)
                    || !NavyShipMotion.clearSegment(this, crossed, destination)) {
                this.sailingSpeed = NavyHelm.speed(this.sailingSpeed, 0.0F, maximum);
                navigation.trafficBlocked();
                movement = Vec3.ZERO;
                contactMotion = null;
            }
        }
        // Only an accepted, uncorrected route step may advance the path.
        Vec3 waypointEnd = followingPath && routeStep && !terrainBlocked && contactMotion != null
                && contactMotion.requested().distanceToSqr(contactMotion.movement()) < 1.0E-10D
                && propulsion.horizontalDistanceSqr() > 1.0E-10D
                ? this.position().add(propulsion) : null;
        // Stored for the tick's finally block, which commits contact and checks for rollback. The
        // waypoint end is where the unmodified propulsion would put the ship; the path only
        // advances if the ship really ends there.
        this.pendingContactMotion = contactMotion;
        this.pendingContactRequest = desired;
        Vec3 beforeMove = this.position();
        if (movement.lengthSqr() > 1.0E-10D) {
            // Move in separate vertical and horizontal steps.
            if (movement.y > 1.0E-7D) this.move(MoverType.SELF, new Vec3(0.0D, movement.y, 0.0D));
            this.move(MoverType.SELF, new Vec3(movement.x, 0.0D, movement.z));
            if (movement.y < -1.0E-7D) this.move(MoverType.SELF, new Vec3(0.0D, movement.y, 0.0D));
        } else
            this.move(MoverType.SELF, Vec3.ZERO);
        this.setDeltaMovement(Vec3.ZERO); // movement must not become uncontrolled drifting
        // Report movement limited by traffic or contact to the navigation.
        if (!terrainBlocked && trafficLimited) navigation.trafficBlocked();
        // Keeps the expected end position and the path object, so a path change later in the tick
        // prevents advancing.
        if (waypointEnd != null) {
            this.pendingWaypointEnd = waypointEnd;
            this.pendingMoveEnd = beforeMove.add(movement);
            this.pendingMovementPath = navigation.getPath();
        }
        if (HywLogger.ENABLE_NAVY_DEBUG)
            navigation.debugMotion(this.sailingSpeed, horizontal,
                    this.position().subtract(beforeMove));
        // The hull always counts as grounded and never builds up fall distance.
        this.setOnGround(true);
        this.fallDistance = 0.0F;
    }

    /**
     * Moored version of the helm step. It computes the same course, rudder and speed but submits
     * them as an intent, so the convoy moves the connected group together. Unlike free sailing
     * there is no towing factor or yaw clamp, and steering is zero unless some course source is
     * active.
     */
    private void submitConvoyMotion(boolean frozen, boolean operated, boolean followingPath,
            @Nullable Vec3 weaponTarget, boolean aimingAtTarget, boolean combatCruising,
            float dockingYaw) {
        boolean powered = !frozen && this.canSail();
        boolean steering = powered
                && (operated || followingPath || Float.isFinite(dockingYaw) || aimingAtTarget);
        // Here only a path supplies the move control course; otherwise the course starts unset.
        float course = followingPath ? this.courseYaw : Float.NaN;
        if (!operated && Float.isFinite(dockingYaw)) course = dockingYaw;
        if (aimingAtTarget) course = this.desiredCannonYaw(weaponTarget);
        float error = Float.isFinite(course)
                ? Mth.wrapDegrees(course - this.getYRot()) : 0.0F;
        float demand = !steering ? 0.0F : operated
                ? -this.playerRudder * 0.65F : NavyHelm.courseDemand(error);
        this.turningSpeed = powered ? NavyHelm.turn(this.turningSpeed, demand) : 0.0F;
        float step = steering ? this.turningSpeed : 0.0F;
        // Autonomous steering may not overshoot the remaining course error.
        if (!operated && Float.isFinite(course) && step * error >= 0.0F
                && Math.abs(step) > Math.abs(error)) {
            step = error;
            this.turningSpeed = 0.0F;
        }
        if (this.turnHoldTicks > 0) {
            --this.turnHoldTicks;
            step = 0.0F;
        }

        float maximum = this.getMaximumSailingSpeed();
        float requested = !powered ? 0.0F
                : operated ? this.playerForward * maximum
                : followingPath ? Math.min(maximum, Math.max(0.0F, this.navigationThrottle))
                : combatCruising ? maximum * AUTONOMOUS_COMBAT_THROTTLE : 0.0F;
        this.sailingSpeed = !powered ? 0.0F
                : NavyHelm.speed(this.sailingSpeed, requested, maximum);
        Vec3 velocity = Vec3.ZERO;
        if (powered && this.sailingSpeed > 0.0F) {
            if (operated || combatCruising) {
                // Velocity uses the heading after this tick's step, because the convoy applies the
                // turn.
                double yaw = Math.toRadians(this.getYRot() + step);
                velocity = new Vec3(-Math.sin(yaw) * this.sailingSpeed, 0.0D,
                        Math.cos(yaw) * this.sailingSpeed);
            } else if (followingPath) {
                Vec3 toward = new Vec3(this.moveControl.getWantedX() - this.getX(), 0.0D,
                        this.moveControl.getWantedZ() - this.getZ());
                double distance = toward.length();
                if (distance > 1.0E-7D)
                    velocity = toward.scale(Math.min(this.sailingSpeed, distance) / distance);
            }
        }

        // Braking is requested under a hold order that is not a formation hold, or when the player
        // gives no forward input.
        boolean braking = powered && ((this.commandHold() && !this.isFormationHold())
                || operated && this.playerForward <= 0.0F);
        Vec3 waypointEnd = followingPath && velocity.horizontalDistanceSqr() > 1.0E-10D
                ? this.position().add(velocity) : null;
        // The convoy resolves the motion for the whole connected group.
        this.traffic.reset();
        this.terrainContact.reset();
        // The convoy resolves the whole group's motion, so this ship's own speed, velocity and
        // fall state are zeroed afterwards.
        NavyConvoy.submitIntent(this, velocity, step, braking, waypointEnd);
        this.setSpeed(0.0F);
        this.setZza(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.setOnGround(true);
        this.fallDistance = 0.0F;
    }

    /** Local model/collision coordinates converted with the live rigid-body frame. */
    public Vec3 localToWorld(Vec3 point) {
        return this.getNavyFrame().world(point);
    }

    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.GALLEY;
    }

    /**
     * Search radius for cannon targets: the cannon range plus the distance to
     * the farthest mount, the draft and the current heave.
     */
    public double cannonSearchRadius() {
        // Example: range 48, the farthest mount 5 blocks from the origin, draft 2.4 and heave 0.05
        // give 55.45.
        double furthest = 0.0D;
        for (NavyCombatProfile.Mount mount : this.weaponMounts())
            furthest = Math.max(furthest, mount.position().lengthSqr());
        return this.combatProfile().range() + Math.sqrt(furthest)
                + this.getDraft() + Math.abs(this.navyRocking.getX());
    }

    /**
     * Falls back to cannon lines when the normal eye check fails: any muzzle within range of the
     * target's center with a clear line counts.
     */
    @Override
    public boolean hasLineOfSight(Entity target) {
        if (super.hasLineOfSight(target)) return true;
        if (!this.hasShipWeapons() || !(target instanceof LivingEntity living)
                || target == this || target.level() != this.level() || !living.isAlive()
                || this.isCastleGateObstructed(living))
            return false;
        Vec3 point = living.getBoundingBox().getCenter();
        double range = this.combatProfile().range();
        for (NavyCombatProfile.Mount mount : this.weaponMounts()) {
            Vec3 muzzle = this.localToWorld(mount.position());
            if (muzzle.distanceToSqr(point) <= range * range
                    && this.clearCannonLine(muzzle, point, false)) return true;
        }
        Vec3 eye = this.getEyePosition();
        Vec3 targetEye = living.getEyePosition();
        // Beyond 128 blocks, accept a clear eye-to-eye line to a target inside the cannon envelope.
        return eye.distanceToSqr(targetEye) > 16_384.0D && this.withinCannonEnvelope(living)
                && this.clearCannonLine(eye, targetEye, false);
    }

    /**
     * The target is inside the envelope when a mount is in range of its predicted point. For
     * broadside ships it also counts when a turn would bring a mount to bear with a clear line and
     * the target is not on the same connected group.
     */
    public boolean withinCannonEnvelope(LivingEntity target) {
        if (!this.hasShipWeapons() || target == null || !target.isAlive() || target.isRemoved())
            return false;
        if (this.isTargetWithinAttackRange(target)) return true;
        return CarrackBroadside.applies(this.combatProfile())
                && !this.sharesMotionWithWeaponTarget(target)
                && this.broadsideTurnAim(this.predictedCannonPoint(target), false) != null;
    }

    /** Ships within the cannon envelope are preferred targets. */
    public boolean prioritizesHull(LivingEntity target) {
        return target instanceof AbstractGalleyEntity && this.withinCannonEnvelope(target);
    }

    public boolean hasShipWeapons() {
        return this.combatProfile().armed();
    }

    /**
     * Both this and hasPositionTarget report false on unarmed ships whatever the synced value
     * holds.
     */
    public boolean isSiegeModeEnabled() {
        return this.hasShipWeapons() && this.entityData.get(SIEGE_MODE);
    }

    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, this.hasShipWeapons() && enabled);
    }

    public boolean hasPositionTarget() {
        return this.hasShipWeapons() && !this.entityData.get(POSITION_TARGET).isEmpty();
    }

    @Nullable
    public Vec3 getPositionTarget() {
        return readBombardPosition(this.entityData.get(POSITION_TARGET));
    }

    /**
     * Non-finite input or an unarmed ship clears the target, and an unchanged value skips the sync
     * write. Setting a target cancels the unload target, and setUnloadTarget clears this one, so
     * the two never exist together.
     */
    public void setPositionTarget(@Nullable Vec3 target) {
        if (!this.hasShipWeapons() || !finitePosition(target)) target = null;
        if (Objects.equals(target, this.getPositionTarget())) return;
        CompoundTag tag = new CompoundTag();
        if (target != null) {
            tag.putDouble("X", target.x);
            tag.putDouble("Y", target.y);
            tag.putDouble("Z", target.z);
            this.unloadTarget = null;
        }
        this.entityData.set(POSITION_TARGET, tag);
    }

    private static boolean finitePosition(@Nullable Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }

    /**
     * Needs all three numeric keys and finite values; anything else means no target.
     */
    @Nullable
    private static Vec3 readBombardPosition(CompoundTag tag) {
        if (!tag.contains("X", Tag.TAG_ANY_NUMERIC) || !tag.contains("Y", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("Z", Tag.TAG_ANY_NUMERIC)) {
            return null;
        }
        Vec3 point = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        return finitePosition(point) ? point : null;
    }

    private boolean automaticBoarding() {
        return this.attackMoveBoarding != null && this.attackMoveBoarding.active();
    }

    /**
     * A commanded boarding wins over automatic boarding; NaN means there is no docking heading.
     */
    private float boardingYaw() {
        if (this.getCurrentCommandedGoal() != null
                && this.getCurrentCommandedGoal().goal instanceof NavyBoardingGoal boarding)
            return boarding.desiredYaw();
        return this.automaticBoarding() ? this.attackMoveBoarding.desiredYaw() : Float.NaN;
    }

    private List<NavyCombatProfile.Mount> weaponMounts() {
        if (!this.combatProfile().armed()) return List.of();
        return this.combatProfile().mounts();
    }

    /**
     * Finds the ship that carries the target, either its root vehicle or the ship whose platform
     * anchor it stands on, and checks whether that ship is in this ship's connected group. Such a
     * target moves with this hull, so turning toward it gains nothing.
     */
    public boolean sharesMotionWithWeaponTarget(@Nullable LivingEntity target) {
        if (target == null) return false;
        Entity root = target.getRootVehicle();
        AbstractGalleyEntity carrier = root instanceof AbstractGalleyEntity ship ? ship : null;
        if (carrier == null) {
            NavyAnchor anchor = NavyPlatformService.anchor(root);
            if (anchor != null && !anchor.isWorld())
                carrier = NavyIndex.get(this.level(), anchor.ship());
        }
        return carrier != null && NavyConnections.sameComponent(this, carrier);
    }

    /** Whether the bombard target lies on a ship connected to this one. */
    private boolean sharesMotionWithPositionTarget() {
        NavyAnchor anchor = this.getNavyPositionTargets().bombard();
        NavySurface surface = anchor == null ? null : anchor.resolve(this.level());
        return surface != null && NavyConnections.sameComponent(this, surface.owner());
    }

    /**
     * Estimates where a horizontally moving target will be when a cannonball
     * from the best-aimed mount arrives.
     */
    private Vec3 predictedCannonPoint(LivingEntity target) {
        // Cached per tick and target.
        if (this.leadTick == this.tickCount && this.leadTargetId == target.getId())
            return this.leadPoint;
        // Leads by the target's horizontal velocity times the flight time from the mount needing
        // the least turn. A stationary target, an unarmed ship or a non-positive time gives the
        // box center. Example: 0.2 blocks per tick and 20 ticks of flight lead by 4 blocks.
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 motion = TargetPredictionUtils.getHorizontalVelocity(target, 1.0D);
        this.leadPoint = center;
        if (motion.horizontalDistanceSqr() > 1.0E-8D && this.hasShipWeapons()) {
            NavyCombatProfile.Mount mount = this.aimedMount(center);
            if (mount != null) {
                double time = GalleyBallistics.flightTicks(
                        center.subtract(this.localToWorld(mount.position())), motion);
                if (time > 0.0D) this.leadPoint = center.add(motion.scale(time));
            }
        }
        this.leadTargetId = target.getId();
        this.leadTick = this.tickCount;
        return this.leadPoint;
    }

    /** Matches the particle renderer's horizontal muzzle axis for a cannon yaw. */
    private Vec3 muzzleDirection(NavyCombatProfile.Mount mount) {
        // Yaw 0 points along +Z in mount space; the frame then turns it with the hull's yaw, pitch
        // and roll.
        double yaw = Math.toRadians(mount.yaw());
        return this.getNavyFrame().direction(new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)));
    }

    /** Ship heading that points the mount's barrel at the target. */
    private float desiredWeaponYaw(Vec3 target, NavyCombatProfile.Mount mount) {
        // Without a mount the current yaw is returned. Otherwise the result adds the bearing gap
        // between target and barrel, so a barrel pointing 90 degrees off the target gives a
        // heading 90 degrees from the current one.
        if (mount == null) return this.getYRot();
        Vec3 delta = target.subtract(this.localToWorld(mount.position()));
        Vec3 barrel = this.muzzleDirection(mount);
        double bearing = Math.toDegrees(Math.atan2(-delta.x, delta.z));
        double muzzleBearing = Math.toDegrees(Math.atan2(-barrel.x, barrel.z));
        return this.getYRot() + (float) Mth.wrapDegrees(bearing - muzzleBearing);
    }

    /**
     * Picks the mount whose barrel needs the smallest hull turn; it returns null when the ship is
     * unarmed.
     */
    private NavyCombatProfile.Mount aimedMount(Vec3 target) {
        return this.weaponMounts().stream()
                .min(Comparator.comparingDouble(mount -> Math.abs(Mth.wrapDegrees(
                        this.desiredWeaponYaw(target, mount) - this.getYRot()))))
                .orElse(null);
    }

    /**
     * Broadside ships use the least-turn broadside heading when one exists, and otherwise the
     * single-mount aim.
     */
    private float desiredCannonYaw(Vec3 target) {
        if (CarrackBroadside.applies(this.combatProfile())) {
            CarrackBroadside.TurnAim aim = this.broadsideTurnAim(
                    target, this.hasPositionTarget());
            if (aim != null) return aim.heading();
        }
        return this.desiredWeaponYaw(target, this.aimedMount(target));
    }

    /**
     * Cached query and result of {@link #broadsideTurnAim}; valid for one tick,
     * origin, heading and target.
     */
    private record BroadsideTurnQuery(long tick, Vec3 origin, float heading, Vec3 target,
            boolean positionAttack, @Nullable CarrackBroadside.TurnAim aim) {}

    /** The broadside aim needing the least turn, or null if none has a clear line. */
    @Nullable
    private CarrackBroadside.TurnAim broadsideTurnAim(Vec3 target, boolean positionAttack) {
        // Keyed by keel origin, heading, target and attack kind, so repeated calls within one tick
        // reuse the result.
        Vec3 origin = this.position().add(0.0D, -this.getDraft(), 0.0D);
        long tick = this.level().getGameTime();
        BroadsideTurnQuery previous = this.broadsideTurnQuery;
        if (previous != null && previous.tick() == tick && previous.origin().equals(origin)
                && previous.heading() == this.getYRot() && previous.target().equals(target)
                && previous.positionAttack() == positionAttack)
            return previous.aim();

        // Among mounts that can hit after turning, keeps the one needing the smallest turn and
        // having a clear line; on a tie the earlier mount stays.
        CarrackBroadside.TurnAim best = null;
        double leastTurn = Double.POSITIVE_INFINITY;
        for (NavyCombatProfile.Mount mount : this.weaponMounts()) {
            CarrackBroadside.TurnAim aim = CarrackBroadside.afterTurn(origin, target,
                    mount, this.combatProfile().range());
            if (aim == null) continue;
            double turn = Math.abs(Mth.wrapDegrees(aim.heading() - this.getYRot()));
            if (turn >= leastTurn || !this.clearCannonLine(aim.muzzle(), target, positionAttack))
                continue;
            leastTurn = turn;
            best = aim;
        }
        // Null results are cached as well.
        this.broadsideTurnQuery = new BroadsideTurnQuery(tick, origin, this.getYRot(), target,
                positionAttack, best);
        return best;
    }

    /**
     * Broadside ships only acquire targets they can fire on, either directly
     * when the target moves with this ship, or after turning.
     */
    public boolean canAcquireShipCombatTarget(LivingEntity target) {
        // Targets riding this ship are never acquired. Targets on the same group need a shot right
        // now; all others need a shot after turning.
        if (!CarrackBroadside.applies(this.combatProfile())) return true;
        if (target.getRootVehicle() == this) return false;
        Vec3 aim = this.predictedCannonPoint(target);
        return this.sharesMotionWithWeaponTarget(target)
                ? this.broadsideAim(aim, false) != null
                : this.broadsideTurnAim(aim, false) != null;
    }

    /**
     * Muzzle of the first mount, or the ship position when the ship is unarmed.
     */
    public Vec3 getMuzzlePosition() {
        List<NavyCombatProfile.Mount> mounts = this.weaponMounts();
        return mounts.isEmpty() ? this.position() : this.localToWorld(mounts.get(0).position());
    }

    private boolean clearCannonLine(Vec3 muzzle, Vec3 aim, boolean positionAttack) {
        // Only collider blocks stop the line. For a position attack, hitting
        // the aimed block itself counts as clear.
        BlockHitResult hit = this.level().clip(new ClipContext(muzzle, aim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || positionAttack
                && (hit.getLocation().distanceToSqr(aim) <= 1.0E-6D
                        || hit.getBlockPos().equals(BlockPos.containing(aim)));
    }

    /**
     * Needs the aim to lie in front of the barrel horizontally, within range of the muzzle, and on
     * a clear line.
     */
    private boolean clearShot(NavyCombatProfile.Mount mount, Vec3 aim, boolean positionAttack) {
        Vec3 muzzle = this.localToWorld(mount.position());
        Vec3 direction = this.muzzleDirection(mount);
        Vec3 delta = aim.subtract(muzzle);
        // The target must lie in front of the gun.
        if (delta.x * direction.x + delta.z * direction.z <= 0.0D) return false;
        return delta.lengthSqr() <= this.combatProfile().range() * this.combatProfile().range()
                && this.clearCannonLine(muzzle, aim, positionAttack);
    }

    @Override
    public boolean isTargetWithinAttackRange(@Nullable LivingEntity target) {
        // Unarmed ships, and dead or removed targets, are never in range.
        if (!this.combatProfile().armed() || target == null || !target.isAlive() || target.isRemoved())
            return false;
        Vec3 aim = this.predictedCannonPoint(target);
        // In range when any mount is within cannon range of the predicted point.
        return this.weaponMounts().stream().anyMatch(mount
                -> this.localToWorld(mount.position()).distanceToSqr(aim)
                        <= this.combatProfile().range() * this.combatProfile().range());
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        if (!this.combatProfile().armed() || target == null || !target.isAlive()
                || !isValidOrForcedAttackTarget(target) || target.getRootVehicle() == this)
            return false;
        // Broadside ships skip the plain range test because a turn can bring a mount to bear.
        if (!CarrackBroadside.applies(this.combatProfile())
                && !this.isTargetWithinAttackRange(target)) return false;
        if (this.isCastleGateObstructed(target)) return false;
        // A target on this ship's own group needs a broadside shot right now; any other target
        // goes through canPrepareCannonAim, which for broadside ships accepts a shot after
        // turning.
        if (CarrackBroadside.applies(this.combatProfile())
                && this.sharesMotionWithWeaponTarget(target))
            return this.broadsideAim(this.predictedCannonPoint(target), false) != null;
        return this.canPrepareCannonAim(this.predictedCannonPoint(target), false);
    }

    /**
     * The aim must be finite. Broadside ships need a turn aim; others need any muzzle in range
     * with a clear line, whatever the barrel direction.
     */
    private boolean canPrepareCannonAim(@Nullable Vec3 aim, boolean positionAttack) {
        if (!this.hasShipWeapons() || !finitePosition(aim)) return false;
        if (CarrackBroadside.applies(this.combatProfile()))
            return this.broadsideTurnAim(aim, positionAttack) != null;
        double rangeSqr = this.combatProfile().range() * this.combatProfile().range();
        return this.weaponMounts().stream().anyMatch(mount -> {
            Vec3 muzzle = this.localToWorld(mount.position());
            // Range and line of fire are measured from each muzzle.
            return muzzle.distanceToSqr(aim) <= rangeSqr
                    && this.clearCannonLine(muzzle, aim, positionAttack);
        });
    }

    /** Reference mount index and aim correction for a broadside. */
    private record CannonAim(int reference, CarrackBroadside.Correction correction) {}

    /**
     * Chooses the mount that needs the smallest yaw correction and also has a clear shot, and
     * returns its index with that correction, or null.
     */
    @Nullable
    private CannonAim broadsideAim(Vec3 target, boolean positionAttack) {
        CannonAim best = null;
        double leastYaw = Double.POSITIVE_INFINITY;
        List<NavyCombatProfile.Mount> mounts = this.weaponMounts();
        for (int i = 0; i < mounts.size(); ++i) {
            NavyCombatProfile.Mount mount = mounts.get(i);
            Vec3 delta = target.subtract(this.localToWorld(mount.position()));
            CarrackBroadside.Correction correction = CarrackBroadside.correction(
                    delta, this.muzzleDirection(mount));
            if (correction == null || Math.abs(correction.yawDegrees()) >= leastYaw
                    || !this.clearShot(mount, target, positionAttack)) continue;
            leastYaw = Math.abs(correction.yawDegrees());
            best = new CannonAim(i, correction);
        }
        return best;
    }

    /**
     * Firing needs the target to pass preparation and the guns to bear on it now.
     */
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!this.canPrepareRangedAttackAtTarget(target)) return false;
        return this.canFireCannonsAt(this.predictedCannonPoint(target), false);
    }

    public boolean canFireAtPosition(Vec3 target) {
        return this.canPrepareCannonAim(target, true) && this.canFireCannonsAt(target, true);
    }

    /** Whether the guns can fire at the target right now. */
    private boolean canFireCannonsAt(Vec3 target, boolean positionAttack) {
        if (CarrackBroadside.applies(this.combatProfile()))
            return this.broadsideAim(target, positionAttack) != null;
        NavyCombatProfile.Mount mount = this.aimedMount(target);
        if (mount == null) return false;
        // Non-broadside ships must be within 12 degrees of the heading that aims the best mount.
        // Then any mount sharing that barrel yaw, with a clear shot and a valid launch velocity,
        // is enough.
        if (!(Math.abs(Mth.wrapDegrees(
                this.desiredWeaponYaw(target, mount) - this.getYRot())) <= 12.0F)) return false;
        return this.weaponMounts().stream().anyMatch(candidate -> candidate.yaw() == mount.yaw()
                && this.clearShot(candidate, target, positionAttack)
                && GalleyBallistics.launchVelocity(
                        target.subtract(this.localToWorld(candidate.position()))) != null);
    }

    /**
     * Server only. A running salvo, a recall freeze or a shot that cannot be made now does
     * nothing.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        if (this.level().isClientSide || this.isArmyRecallFrozen() || !this.salvo.isEmpty()
                || !this.canFireAtTarget(target)) return;
        this.fireCannonsAt(this.predictedCannonPoint(target), false);
    }

    public void performPositionAttack(Vec3 target, float distanceFactor) {
        if (this.level().isClientSide || this.isArmyRecallFrozen() || !this.salvo.isEmpty()
                || !this.canFireAtPosition(target)) return;
        this.fireCannonsAt(target, true);
    }

    /**
     * A position wins over the entity target when both are given.
     */
    public void PerformRangedAttackBoth(Vec3 position, LivingEntity target) {
        if (position != null) this.performPositionAttack(position, 1.0F);
        else this.performRangedAttack(target, 1.0F);
    }

    /**
     * Broadside ships need a broadside aim and use its reference mount; others use the mount
     * needing the least turn. When the salvo starts, the first shot is tried in the same tick.
     */
    private void fireCannonsAt(Vec3 target, boolean positionAttack) {
        List<NavyCombatProfile.Mount> mounts = this.weaponMounts();
        CannonAim aim = CarrackBroadside.applies(this.combatProfile())
                ? this.broadsideAim(target, positionAttack) : null;
        if (CarrackBroadside.applies(this.combatProfile()) && aim == null) return;

        NavyCombatProfile.Mount aimed = aim == null
                ? this.aimedMount(target) : mounts.get(aim.reference());
        if (this.salvo.start(mounts, aimed.yaw(), target,
                aim == null ? null : aim.correction(), this.tickCount,
                this.cannonInterval())) this.tickCannonSalvo();
    }

    /** Ticks between the shots of a salvo. */
    private int cannonInterval() {
        // Example: a broadside ship spaces its shots 8 ticks apart, any other ship 3.
        return CarrackBroadside.applies(this.combatProfile()) ? 8 : 3;
    }

    /**
     * Fires at most one shot per call, when the salvo says the next one is due. A dead ship
     * discards the salvo; a frozen one only pauses it.
     */
    private void tickCannonSalvo() {
        if (this.salvo.isEmpty()) return;
        if (!this.isAlive()) {
            this.salvo.clear();
            return;
        }
        if (this.isArmyRecallFrozen() || !this.isEffectiveAi()) return;
        NavyCannonSalvo.Shot shot = this.salvo.next(this.tickCount);
        if (shot == null) return;

        int index = shot.mount();
        NavyCombatProfile.Mount mount = this.weaponMounts().get(index);
        Vec3 muzzle = this.localToWorld(mount.position());
        boolean broadside = shot.correction() != null;
        // Broadside shots take their spread from the correction and the random source. Other shots
        // solve a ballistic launch toward the aim, which is null when out of reach, and that shot
        // is skipped.
        Vec3 velocity = broadside
                ? CarrackBroadside.launchVelocity(shot.correction(), this.muzzleDirection(mount), this.getRandom())
                : GalleyBallistics.launchVelocity(shot.aim().subtract(muzzle));
        if (velocity == null) return;

        CannonballEntity projectile = new CannonballEntity(HywEntityRegistry.CANNONBALL.get(), this, this.level());
        projectile.setCanBreakBlocks(this.isSiegeModeEnabled());
        projectile.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        projectile.pickup = AbstractArrow.Pickup.DISALLOWED;
        projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Broadside velocity already carries its spread; other shots get the usual inaccuracy.
        projectile.shoot(velocity.x, velocity.y, velocity.z, 4.0F, broadside ? 0.0F : 0.5F);
        // The salvo only advances once the projectile is really in the world. Then clients receive
        // the recoil event, a muzzle effect packet and the shot sound.
        if (!this.level().addFreshEntity(projectile)) return;
        this.salvo.fired(this.tickCount);
        this.level().broadcastEntityEvent(this, (byte) (CANNON_EVENT_BASE + index));
        ServerPacketHandler.sendNavalCannonMuzzle(this, index);
        SiegeSoundProfile.NAVAL_CANNON.playShot(this, muzzle);
    }

    /**
     * Decodes cannon events: -97 minus -100 gives mount 3. Events for valid mounts are used up on
     * both sides but only record the tick on clients; other bytes go to super.
     */
    @Override
    public void handleEntityEvent(byte event) {
        int index = event - CANNON_EVENT_BASE;
        if (index >= 0 && index < this.weaponMounts().size() && index < this.cannonShotTicks.length) {
            if (this.level().isClientSide) this.cannonShotTicks[index] = this.tickCount;
            return;
        }
        super.handleEntityEvent(event);
    }

    /** Locally predicted recoil; the server only signals the firing event. */
    public float getCannonRecoil(int index, float partialTick) {
        return index >= 0 && index < this.cannonShotTicks.length
                ? NavyCannonAnimation.recoil((this.tickCount + partialTick) - this.cannonShotTicks[index])
                : 0.0F;
    }

    public record CannonParticlePose(Vec3 muzzle, Vec3 direction, Vec3 up) {}

    /** Muzzle pose of a mount, pulled back by the recoil for {@code shotAge}. */
    @Nullable
    public CannonParticlePose getCannonParticlePose(int index, float shotAge) {
        if (index < 0 || index >= this.weaponMounts().size()) return null;
        NavyCombatProfile.Mount mount = this.weaponMounts().get(index);
        double yaw = Math.toRadians(mount.yaw());
        NavyFrame frame = this.getNavyFrame();
        Vec3 direction = frame.direction(new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)));
        Vec3 muzzle = frame.world(mount.position());
        if (shotAge > 0.0F)
            muzzle = muzzle.subtract(direction.scale(NavyCannonAnimation.recoil(shotAge)));
        // up is the frame's y axis, so muzzle effects follow the hull's pitch and roll.
        return new CannonParticlePose(muzzle, direction, frame.y());
    }

    /**
     * Order of a tick: a server pre-step, then super.tick, which runs AI, the move control and
     * travel, then a finally block where the platform service may keep or roll back the move and
     * the pending fields from travel are used up.
     */
    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            this.passengerRecovery.finishLoading();
            // Every 5 ticks one non-player passenger is moved onto the deck; crew ownership is
            // checked again every 10 ticks.
            if (this.tickCount > 0 && this.tickCount % 5 == 0) this.recoverLegacyPassenger();
            NavyCombatTargets.maintain(this);
            if (this.attackMoveBoarding != null) this.attackMoveBoarding.maintain();
            if (this.tickCount > 0 && this.tickCount % 10 == 0)
                NavyCrewOwnership.update(this);
            // Per-tick helm state is cleared before AI runs, so values left from the last tick
            // cannot drive this one.
            NavyConvoy.forget(this);
            this.courseYaw = Float.NaN;
            this.navigationThrottle = 0.0F;
            this.pendingMoveEnd = null;
            this.pendingWaypointEnd = null;
            this.pendingMovementPath = null;
            this.pendingContactMotion = null;
            this.pendingContactRequest = null;
            if (this.isArmyRecallFrozen() || this.isNoAi()) {
                this.contactBody.reset(this.level().getGameTime());
                this.terrainContact.reset();
            }
            // Drop a commanded attack on a target that may no longer be targeted.
            PrioritizedGoal commanded = this.getCurrentCommandedGoal();
            // Drops a commanded attack whose target may no longer be targeted.
            if (commanded != null && commanded.goal instanceof TargetAttackGoal attack
                    && attack.getCommandMarkerEntity() instanceof LivingEntity target
                    && CombatTargetingHelper.isCombatTargetingDisabled(this, target)) {
                this.removeCustomGoal(attack);
                if (this.getCurrentCommandedGoal() == commanded) attack.stop();
            }
            // A player who left, became a spectator or lost control over the ship is taken off the
            // helm.
            Player operator = this.getPlayerOperator();
            if (this.entityData.get(PLAYER_OPERATOR_ID) != -1 && (operator == null
                    || operator.isSpectator() || !ServerRelationHelper.hasControlOver(operator, this)))
                this.stopPlayerOperation();
            if (this.isPlayerOperating()) {
                // More than 10 ticks without input, or a recall freeze, zeroes the controls, so
                // the ship stops when input stops.
                if (this.tickCount - this.lastPlayerInputTick > 10
                        || this.isArmyRecallFrozen()) {
                    this.playerRudder = 0.0F;
                    this.playerForward = 0.0F;
                }
                // All AI movement is cancelled every tick while a player steers.
                this.getNavigation().stop();
                this.stopCrossDomainMovement();
                PathfindingUtil.clearMovement(this);
                this.setXxa(0.0F);
                this.setZza(0.0F);
                this.setSpeed(0.0F);
                // While a player steers, only sensing and target selection keep running.
                if (!this.isArmyRecallFrozen() && this.isEffectiveAi()) {
                    this.getSensing().tick();
                    this.targetSelector.tick();
                }
            }
        }

        // beginShipTick and endShipTick bracket the whole tick, and the finally block makes sure
        // the end call runs even when the tick throws.
        NavyPlatformService.beginShipTick(this);
        Vec3 sailingStart = this.position();
        try {
            // Under a convoy lock the yaw is restored after super.tick, so nothing inside the tick
            // can turn the ship.
            boolean sailingLocked = !this.level().isClientSide && NavyConvoy.movementLocked(this);
            float lockedYaw = this.getYRot();
            super.tick();
            if (sailingLocked) {
                this.setYRot(lockedYaw);
                this.stopSailingMotion();
            }
            if (this.level().isClientSide) {
                this.updateRowingMotion();
                this.sailPhaseOld = this.sailPhase;
                // The sail phase advances by 0.12 per tick plus up to 0.32 with forward rowing, so
                // 0.44 at full speed.
                if (!this.isArmyRecallFrozen()) this.sailPhase += 0.12D + 0.32D * Math.max(0.0F, this.rowingForward);
            } else
                this.tickCannonSalvo();

            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
            if (this.level().isClientSide || this.isArmyRecallFrozen() || !this.isEffectiveAi()) return;

            // Every 5 ticks, if the unload point is in reach, only the first player passenger is
            // examined.
            if (this.unloadTarget != null && this.tickCount % 5 == 0 && this.canUnloadAtPosition(this.unloadTarget)) {
                for (Entity passenger : List.copyOf(this.getPassengers())) {
                    if (!(passenger instanceof Player)) continue;
                    Vec3 exit = this.findExit(passenger, this.unloadTarget, false);
                    if (exit != null) {
                        this.verifiedExits.put(passenger, exit);
                        // stopRiding may be refused; if the player is still aboard, the stored
                        // exit is dropped and the teleport skipped.
                        passenger.stopRiding();
                        if (passenger.getVehicle() == this) this.verifiedExits.remove(passenger);
                        else {
                            passenger.teleportTo(exit.x, exit.y, exit.z);
                            NavyPlatformService.observe(passenger);
                            if (passenger instanceof BaseCombatEntity unit)
                                unit.setHomePosition(BlockPos.containing(exit));
                        }
                    }
                    break;
                }
                if (this.getPassengers().isEmpty()) this.unloadTarget = null;
            }
        } finally {
            // Position and yaw as travel left them; endShipTick may change them.
            Vec3 attemptedPosition = this.position();
            float attemptedYaw = this.getYRot();
            NavyPlatformService.endShipTick(this);
            if (!this.level().isClientSide) {
                SurfaceShipNavigation navigation = (SurfaceShipNavigation) this.getNavigation();
                // A change of more than 1e-5 blocks (1e-10 squared) or 0.001 degrees means the
                // platform rolled the move back.
                boolean rolledBack = attemptedPosition.distanceToSqr(this.position()) > 1.0E-10D
                        || Math.abs(Mth.wrapDegrees(attemptedYaw - this.getYRot())) > 0.001F;
                // The path advances only when the move was kept, the path object is the one the
                // move was made on, and the ship ended exactly where travel expected.
                if (!rolledBack && this.pendingMoveEnd != null
                        && this.pendingMovementPath == navigation.getPath()
                        && this.pendingMoveEnd.distanceToSqr(this.position()) < 1.0E-10D)
                    navigation.advanceAfterMove(this.pendingWaypointEnd);
                Vec3 actual = this.position().subtract(sailingStart);
                if (!rolledBack)
                    NavyContactResponse.commit(this, this.pendingContactMotion, actual);
                // Contact drift learns how much of the requested move actually happened, even
                // after a rollback.
                if (this.pendingContactRequest != null)
                    this.contactBody.obstructed(this.level().getGameTime(), this.pendingContactRequest, actual);
                this.pendingContactMotion = null;
                this.pendingContactRequest = null;
                if (rolledBack) {
                    // The platform rejected the move: drop the turn, hold the rudder
                    // for a few ticks and report the block to the navigation.
                    this.turningSpeed = 0.0F;
                    this.rotationBlocked = true;
                    this.turnHoldTicks = 5;
                    navigation.trafficBlocked();
                }
                this.pendingMoveEnd = null;
                this.pendingWaypointEnd = null;
                this.pendingMovementPath = null;
                this.recordNavyMovement(sailingStart);
            }
            // Refreshes the synced deck occupancy flag for clients.
            if (!this.level().isClientSide)
                this.entityData.set(DECK_OCCUPIED, NavyPlatformService.hasOnboardEntities(this));
        }
    }

    /**
     * Derives the client rowing animation from observed motion: forward movement along the heading
     * divided by maximum speed, and the yaw step divided by 0.65. Each is clamped to -1..1 and
     * eased 22% per tick. Example: 0.1 blocks forward with a maximum of 0.2 gives 0.5, and
     * rowingForward rises from 0 to 0.11 in one tick.
     */
    private void updateRowingMotion() {
        this.rowingForwardOld = this.rowingForward;
        this.rowingTurnOld = this.rowingTurn;
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        float yawStep = Mth.wrapDegrees(this.getYRot() - this.yRotO);
        // Teleports and large catch-up steps are positional corrections, not rowing.
        if (this.tickCount < 2 || !this.isOnWaterSurface() || this.isArmyRecallFrozen()
                || dx * dx + dz * dz > 1.0D || Math.abs(yawStep) > 30.0F) {
            this.rowingTurnOld = this.rowingTurn = 0.0F;
            this.rowingForwardOld = this.rowingForward = 0.0F;
            return;
        }
        double yaw = Math.toRadians(this.getYRot());
        float forward = Mth.clamp((float) ((-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / this.getMaximumSailingSpeed()), -1.0F, 1.0F);
        float turn = Mth.clamp(yawStep / 0.65F, -1.0F, 1.0F);
        this.rowingForward = Mth.lerp(0.22F, this.rowingForward, forward);
        this.rowingTurn = Mth.lerp(0.22F, this.rowingTurn, turn);
        // Values below 0.001 snap to zero so the oars come fully to rest.
        if (Math.abs(this.rowingForward) < 0.001F) this.rowingForward = 0.0F;
        if (Math.abs(this.rowingTurn) < 0.001F) this.rowingTurn = 0.0F;
    }

    /**
     * The low 8 bits of the UUID offset each ship's sail phase.
     */
    public double getSailPhase(float partialTick) {
        return this.sailPhaseOld + (this.sailPhase - this.sailPhaseOld) * partialTick
                + (this.getUUID().getLeastSignificantBits() & 0xFF) * 0.02454369260617026D;
    }

    public float getRowingForward(float partialTick) {
        return Mth.lerp(partialTick, this.rowingForwardOld, this.rowingForward);
    }

    public float getRowingTurn(float partialTick) {
        return Mth.lerp(partialTick, this.rowingTurnOld, this.rowingTurn);
    }

    /**
     * The lookout counts as manned when the computed assignment gives that seat to some passenger;
     * a negative index means the layout has no lookout.
     */
    public boolean hasLookoutPassenger() {
        return this.layout.lookoutSeatIndex() >= 0
                && this.assignments(null).containsValue(this.seats.get(this.layout.lookoutSeatIndex()));
    }

    /**
     * Works out seats from scratch from the passenger list plus an optional candidate, in list
     * order. Players request PLAYER seats and other passengers send null, and a negative slot
     * means no seat. Nothing is stored.
     */
    private Map<Entity, MultiSeatVehicle.Seat> assignments(@Nullable Entity extra) {
        List<Entity> passengers = new ArrayList<>(this.getPassengers());
        if (extra != null && !passengers.contains(extra)) passengers.add(extra);
        List<MultiSeatVehicle.SeatType> requests = passengers.stream()
                .map(entity -> entity instanceof Player ? MultiSeatVehicle.SeatType.PLAYER : null)
                .toList();
        int[] slots = this.layout.assign(requests);
        Map<Entity, MultiSeatVehicle.Seat> result = new LinkedHashMap<>();
        for (int i = 0; i < slots.length; ++i)
            if (slots[i] >= 0) result.put(passengers.get(i), this.seats.get(slots[i]));
        return result;
    }

    /**
     * Sets each seat's occupant from the current assignment, then returns a copy that cannot be
     * modified.
     */
    @Override
    public List<MultiSeatVehicle.Seat> getAllSeats() {
        this.seats.forEach(seat -> seat.setOccupant(null));
        this.assignments(null).forEach((passenger, seat) -> seat.setOccupant(passenger));
        return List.copyOf(this.seats);
    }

    @Override
    public int getMaxPassengers() {
        return this.layout.capacity();
    }

    /**
     * Counts players only; non-player passengers use no seat capacity.
     */
    @Override
    public int getPassengerCount() {
        return (int) this.getPassengers().stream().filter(Player.class::isInstance).count();
    }

    /**
     * Answers where this player would sit if added, without changing anything.
     */
    @Override
    public Optional<MultiSeatVehicle.Seat> assignSeat(Entity entity) {
        return entity instanceof Player
                ? Optional.ofNullable(this.assignments(entity).get(entity))
                : Optional.empty();
    }

    @Override
    public Optional<MultiSeatVehicle.Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(this.assignments(null).get(entity));
    }

    @Override
    public void releaseSeat(Entity entity) {
        // Seat assignment is derived from the passenger list, so there is nothing to release.
    }

    /**
     * Only players who carry no riders, fit a seat and find free capacity may mount. Unless they
     * stand on this ship, they must be within half the width plus 2 blocks horizontally and within
     * boardingHeight vertically. An owned ship also requires control permission, and a seat must
     * be free.
     */
    @Override
    public boolean canEntityMount(Entity entity) {
        if (!(entity instanceof Player player) || entity.isVehicle()
                || !fitsVisibleSeat(entity) || this.getPassengerCount() >= this.layout.capacity())
            return false;
        if (NavyPlatformService.supportShip(entity) != this
                && (Math.hypot(entity.getX() - this.getX(), entity.getZ() - this.getZ())
                        > this.getBoardingDistance()
                        || Math.abs(entity.getY() - this.getY()) > this.layout.boardingHeight()))
            return false;
        boolean allowed = ServerRelationHelper.hasControlOver(player, this);
        return (this.getOwnerUUID() == null || allowed) && this.assignSeat(entity).isPresent();
    }

    /**
     * Example: a width of 8 gives 6 blocks.
     */
    private double getBoardingDistance() {
        return this.layout.width() / 2.0D + 2.0D;
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        return this.canEntityMount(entity);
    }

    /**
     * Players need a seat; other entities only start riding with a recovery permit.
     */
    public boolean canStartPassenger(Entity entity) {
        return entity instanceof Player
                ? fitsVisibleSeat(entity) && this.assignSeat(entity).isPresent()
                : this.passengerRecovery.permits(entity.getUUID());
    }

    /** Puts a unit restored from a scroll back on board. */
    public boolean restoreScrollPassenger(LivingEntity entity) {
        // The permit opens canStartPassenger for this unit. The forced startRiding uses it, and
        // attached runs in finally whether or not riding began.
        this.passengerRecovery.allowScrollPassenger(entity.getUUID());
        try {
            return entity.startRiding(this, true);
        } finally {
            this.passengerRecovery.attached(entity.getUUID());
        }
    }

    /**
     * Any stored exit is dropped. Non-player passengers keep their deck-local spot, so they ride
     * where they stood.
     */
    @Override
    protected void addPassenger(Entity entity) {
        super.addPassenger(entity);
        this.verifiedExits.remove(entity);
        this.passengerRecovery.attached(entity.getUUID());
        if (!(entity instanceof Player))
            this.recoveryPositions.put(entity, this.getNavyFrame().local(entity.position()));
    }

    /**
     * Non-players with a recorded spot follow it through the frame, and everyone else sits in
     * their seat. A passenger with neither is left where it is.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        Vec3 recovery = this.recoveryPositions.get(passenger);
        if (recovery != null && !(passenger instanceof Player)) {
            Vec3 p = this.localToWorld(recovery);
            move.accept(passenger, p.x, p.y, p.z);
            return;
        }
        this.getSeatForEntity(passenger).ifPresent(seat -> {
            Vec3 p = this.localToWorld(seat.getPosition());
            move.accept(passenger, p.x, p.y, p.z);
        });
    }

    @Override
    public boolean hasEntityControlUiMountAction() {
        return true;
    }

    /**
     * Seats the player when needed; a player who was already steering is taken off the helm.
     */
    @Override
    public boolean handleEntityControlUiMount(Player player) {
        if (!this.canPlayerUseHelm(player)) return false;
        if (player.getVehicle() != this && !(this.canEntityMount(player) && player.startRiding(this)))
            return false;
        if (this.isPlayerOperating(player)) this.stopPlayerOperation();
        return true;
    }

    /** Maximum sailing speed: twice the combat profile's speed. */
    public float getMaximumSailingSpeed() {
        // Example: a profile speed of 0.2 gives 0.4 blocks per tick.
        return (float) this.combatProfile().speed() * 2.0F;
    }

    /**
     * The stored id only counts while that player is still a living passenger.
     */
    @Override
    @Nullable
    public Player getPlayerOperator() {
        int id = this.entityData.get(PLAYER_OPERATOR_ID);
        for (Entity passenger : this.getPassengers())
            if (passenger.getId() == id && passenger instanceof Player player && player.isAlive())
                return player;
        return null;
    }

    /**
     * Server only. The player must be alive, not spectating and in this level; aboard, on this
     * ship's deck or within boarding distance; and have control, unless the ship is unowned.
     */
    private boolean canPlayerUseHelm(Player player) {
        double access = this.getBoardingDistance();
        return !this.level().isClientSide && player != null && player.isAlive()
                && !player.isSpectator() && player.level() == this.level() && this.isAlive()
                && !this.isArmyRecallFrozen()
                && (player.getVehicle() == this
                        || NavyPlatformService.supportShip(player) == this
                        || this.distanceToSqr(player) <= access * access)
                && (this.getOwnerUUID() == null || ServerRelationHelper.hasControlOver(player, this));
    }

    /**
     * Fails when another player already steers. Mounts the player if needed and updates crew
     * ownership, which may change the owner, before the final control check. Orders are then
     * cleared and the helm zeroed so no earlier order carries on under player control.
     */
    @Override
    public boolean startPlayerOperation(Player player) {
        if (!this.canPlayerUseHelm(player) || this.isSailingOrderLocked()
                || this.getPlayerOperator() != null && !this.isPlayerOperating(player))
            return false;
        if (player.getVehicle() != this && !(this.canEntityMount(player) && player.startRiding(this)))
            return false;
        NavyCrewOwnership.update(this);
        if (!ServerRelationHelper.hasControlOver(player, this)) return false;
        this.clearShipOrders();
        this.entityData.set(PLAYER_OPERATOR_ID, player.getId());
        this.playerRudder = 0.0F;
        this.playerForward = 0.0F;
        this.lastPlayerInputTick = this.tickCount;
        this.stopHelmConflictingMovement();
        this.unloadTarget = null;
        return true;
    }

    /**
     * Stops pathing, cross-domain moves and sailing, and pins the wanted position to the current
     * spot at speed 0.
     */
    private void stopHelmConflictingMovement() {
        this.getNavigation().stop();
        this.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
        this.stopSailingMotion();
        this.setXxa(0.0F);
        this.setYya(0.0F);
    }

    /**
     * The server side discards orders; the client side only stops local sailing state.
     */
    public void stopPlayerOperation() {
        this.entityData.set(PLAYER_OPERATOR_ID, -1);
        this.playerRudder = 0.0F;
        this.playerForward = 0.0F;
        // Discard the previous orders rather than resuming them.
        if (!this.level().isClientSide) this.clearShipOrders();
        else this.stopSailingMotion();
    }

    /**
     * Full order reset: goals, patrols, formations, targets, and return and force flags. Home
     * becomes the current block and every client is told to drop its follow target.
     */
    public void clearShipOrders() {
        if (this.attackMoveBoarding != null) this.attackMoveBoarding.discard();
        this.clearNonPatrolCommandedGoals(false);
        this.clearPatrolPoints();
        this.clearFormationGroup();
        this.clearCombinedFormation();
        this.setFormationUUID(null);
        this.clearCombatAlertReturnPosition();
        this.setReturningHomeMovement(false);
        this.setForceMoveOnly(false);
        this.setTarget(null);
        this.setCastleGateTarget(null);
        this.setHomePosition(this.blockPosition());
        ServerPacketHandler.sendClearFollowTargetToAll(this.getUUID());
        this.stopHelmConflictingMovement();
    }

    /**
     * A new owner ends player steering, or clears orders when no one steers, so nothing given by
     * the previous owner continues.
     */
    void changeCrewOwner(@Nullable UUID owner) {
        this.setOwnerUUID(owner);
        if (this.entityData.get(PLAYER_OPERATOR_ID) != -1) this.stopPlayerOperation();
        else this.clearShipOrders();
    }

    /**
     * Render position of a seated passenger on the interpolated frame; everyone else renders at
     * their own position.
     */
    public Vec3 passengerRenderPosition(Entity passenger, float partialTick) {
        return this.getSeatForEntity(passenger)
                .map(seat -> this.getNavyFrame(partialTick).world(seat.getPosition()))
                .orElseGet(passenger::position);
    }

    /**
     * Non-finite input is ignored, and a convoy lock zeroes both controls. Forward is clamped to
     * 0..1, so the helm cannot reverse, and the rudder to -1..1.
     */
    @Override
    public void handlePlayerControlInput(Player player, Vec3 target, int targetEntityId,
            float forward, float strafe, float yaw, boolean primary) {
        if (!this.canPlayerUseHelm(player) || !this.isPlayerOperating(player)
                || !Float.isFinite(forward) || !Float.isFinite(strafe)) return;
        boolean locked = NavyConvoy.movementLocked(this);
        this.playerForward = locked ? 0.0F : Mth.clamp(forward, 0.0F, 1.0F);
        this.playerRudder = locked ? 0.0F : Mth.clamp(strafe, -1.0F, 1.0F);
        this.lastPlayerInputTick = this.tickCount;
    }

    public void navyConvoyBlocked() {
        this.navyConvoyBlocked(false);
    }

    /**
     * Records the horizontal move for contact drift; a real move also sets sailingDirection and
     * tells the navigation it succeeded. A moored ship that moved without any order of its own is
     * being towed, so return-home is switched off and an existing home moves to its current block.
     */
    public void recordNavyMovement(Vec3 before) {
        Vec3 actual = this.position().subtract(before).multiply(1.0D, 0.0D, 1.0D);
        this.contactBody.record(this.level().getGameTime(), actual);
        if (!(actual.horizontalDistanceSqr() > 1.0E-10D)) return;
        this.sailingDirection = actual.normalize();
        ((SurfaceShipNavigation) this.getNavigation()).movementSucceeded();
        if (!this.isNavyMoored() || this.isPlayerOperating() || this.commandHold() || this.isHolding()
                || this.getCurrentCommandedGoal() != null || !this.getGoalQueue().isEmpty()
                || this.getActiveFollowTargetEntity() != null || !this.getPatrolPoints().isEmpty()
                || !this.getNavyPatrolPoints().isEmpty() || this.hasUnloadTarget()
                || this.automaticBoarding() || this.getHywTarget() != null
                || this.getCastleGateTarget() != null || this.hasCombatAlertReturnPosition()
                || this instanceof PositionAttackable attackable && attackable.hasPositionTarget())
            return;

        // Towing is a deliberate follow order, not return-to-spawn movement.
        if (this.getHomePosition() != null) this.setHomePosition(this.blockPosition());
        this.setReturningHomeMovement(false);
    }

    /**
     * Stops sailing and reports terrain or traffic blockage to the navigation.
     */
    public void navyConvoyBlocked(boolean terrain) {
        this.stopSailingMotion();
        SurfaceShipNavigation navigation = (SurfaceShipNavigation) this.getNavigation();
        if (terrain) navigation.movementBlocked();
        else navigation.trafficBlocked();
    }

    /**
     * Moored ships never return home automatically.
     */
    @Override
    public boolean allowsAutomaticReturnToHome() {
        return !this.isNavyMoored() && super.allowsAutomaticReturnToHome();
    }

    @Override
    public boolean suppressesAutomaticMovement() {
        return this.isPlayerOperating();
    }

    @Override
    public boolean suppressesAutomaticCombat() {
        return false;
    }

    @Override
    public boolean isMoveAttackCommandActive() {
        // A player at the helm disables the move-and-attack command.
        return !this.suppressesAutomaticMovement() && super.isMoveAttackCommandActive();
    }

    /**
     * No passenger drives the entity; steering goes through the helm inputs instead.
     */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /**
     * Non-players on a living ship use deck recovery. Unloading onto a connected ship spirals over
     * up to 64 points around the anchor. Otherwise a passenger already on the deck may stay there
     * when water exits are allowed, and then rings of 16 points around the center are tried at
     * heights -2..2 from the hull: solid ground first, then, if allowed, the top of the water.
     */
    @Nullable
    private Vec3 findExit(Entity passenger, Vec3 around, boolean allowWater) {
        if (!(passenger instanceof Player) && this.isAlive() && !this.isRemoved())
            return this.recoveryExit(passenger);

        NavyAnchor anchor = this.getNavyPositionTargets().unload();
        NavySurface surface = anchor == null ? null : anchor.resolve(this.level());
        if (around == this.unloadTarget && surface != null && NavyConnections.sameComponent(this, surface.owner())) {
            for (int i = 0; i < 64; i++) {
                // The radius grows with the square root of the index, so the 64 points spread
                // evenly over a disc of about 3.2 blocks.
                double radius = 0.4D * Math.sqrt(i);
                double angle = i * 2.399963229728653D;
                Vec3 local = anchor.local().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
                Vec3 exit = NavySurfaceQuery.place(passenger, new NavyAnchor(anchor.ship(), anchor.surface(), local));
                if (exit != null) return exit;
            }
            return null;
        }
        // A destroyed ship lets its passengers out anywhere nearby.
        boolean emergency = this.isRemoved() || !this.isAlive();
        // Standing on the deck counts as an exit when the body rests on the hull bounds, does not
        // cut into it and is free of blocks.
        if (allowWater && !emergency && around != this.unloadTarget) {
            NavyBounds hull = NavyCollision.preciseBounds(this);
            Vec3 deckExit = passenger.position().add(0.0D, 0.01D, 0.0D);
            AABB body = passenger.getBoundingBox().move(0.0D, 0.01D, 0.0D);
            if (NavyCollision.supports(hull, body) && !NavyCollision.intersects(hull, body)
                    && this.level().getWorldBorder().isWithinBounds(body)
                    && this.level().noCollision(passenger, body))
                return deckExit;
        }
        for (int pass = 0; pass < (allowWater ? 2 : 1); ++pass) {
            for (int ring = 0; ring <= (emergency ? 6 : 3); ++ring) {
                for (int i = 0; i < 16; ++i) {
                    double angle = Math.PI * 2.0D * i / 16.0D;
                    // Ring radius is 0 to 12 blocks in steps of 2 in an emergency, and 0 to 3 at
                    // the unload point. Otherwise it starts just outside the hull: a width of 8
                    // and a 0.6-wide player give 4.6, 5.1, 5.6 and 6.1.
                    double radius = emergency ? ring * 2 : around == this.unloadTarget
                            ? ring : this.layout.width() / 2.0F + passenger.getBbWidth() + ring * 0.5D;
                    double x = around.x + Math.cos(angle) * radius;
                    double z = around.z + Math.sin(angle) * radius;
                    for (int dy = 2; dy >= -2; --dy) {
                        BlockPos floor = BlockPos.containing(x, this.getY() + dy, z);
                        if (!this.level().hasChunkAt(floor)) continue;
                        BlockState state = this.level().getBlockState(floor);
                        VoxelShape shape = state.getCollisionShape(this.level(), floor);
                        double y;
                        if (pass == 0) {
                            // Ground pass: the block must be solid and dry with collision boxes
                            // covering the point, and the exit sits on their highest top in that
                            // column.
                            if (shape.isEmpty() || !this.level().getFluidState(floor).isEmpty()) continue;
                            double localX = x - floor.getX();
                            double localZ = z - floor.getZ();
                            double top = shape.toAabbs().stream()
                                    .filter(box -> localX >= box.minX && localX <= box.maxX
                                            && localZ >= box.minZ && localZ <= box.maxZ)
                                    .mapToDouble(box -> box.maxY)
                                    .max()
                                    .orElse(Double.NaN);
                            if (!Double.isFinite(top)) continue;
                            y = floor.getY() + top;
                        } else {
                            // Water pass: only the surface block of water, with no water above it,
                            // counts.
                            FluidState fluid = this.level().getFluidState(floor);
                            if (!fluid.is(FluidTags.WATER) || this.level().getFluidState(floor.above()).is(FluidTags.WATER))
                                continue;
                            y = floor.getY() + fluid.getHeight(this.level(), floor);
                        }
                        // Exits sit 0.01 above the surface so the body does not start inside it.
                        Vec3 exit = new Vec3(x, y + 0.01D, z);
                        AABB body = passenger.getBoundingBox().move(exit.subtract(passenger.position()));
                        // Outside an emergency the exit must clear the ship's bounding box.
                        if ((emergency || !body.intersects(this.getBoundingBox()))
                                && this.level().getWorldBorder().isWithinBounds(body)
                                && this.level().hasChunkAt(BlockPos.containing(body.minX, y, body.minZ))
                                && this.level().hasChunkAt(BlockPos.containing(body.minX, y, body.maxZ))
                                && this.level().hasChunkAt(BlockPos.containing(body.maxX, y, body.minZ))
                                && this.level().hasChunkAt(BlockPos.containing(body.maxX, y, body.maxZ))
                                && !state.is(Blocks.MAGMA_BLOCK)
                                && !state.is(Blocks.CACTUS)
                                && !state.is(Blocks.CAMPFIRE)
                                && !state.is(Blocks.SOUL_CAMPFIRE)
                                && !this.level().getBlockState(floor.above()).is(BlockTags.FIRE)
                                && this.level().noCollision(passenger, body))
                            return exit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Blocks a dismount only when no exit exists. The player is sent the passenger list again so
     * their client does not show them as dismounted.
     */
    public boolean shouldPreventDismount(Entity passenger) {
        if (this.level().isClientSide || passenger.isRemoved() || !passenger.isAlive()
                || this.isRemoved() || !this.isAlive()) return false;
        if (this.verifiedExits.containsKey(passenger)) return false;
        Vec3 exit = this.findExit(passenger, this.position(), true);
        if (exit != null) return false;
        if (passenger instanceof ServerPlayer player)
            player.connection.send(new ClientboundSetPassengersPacket(this));
        return true;
    }

    /**
     * A stored exit is used once; otherwise a new search runs, and the passenger stays in place
     * when none is found.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 exit = this.verifiedExits.remove(passenger);
        if (exit == null) exit = this.findExit(passenger, this.position(), true);
        return exit != null ? exit : passenger.position();
    }

    /**
     * Server only. Tries up to 128 deck landing points from the deck geometry and keeps the first
     * whose body rests on the deck, is clear of the hull and touches no other entity except fellow
     * passengers.
     */
    @Nullable
    private Vec3 recoveryExit(Entity passenger) {
        if (this.level().isClientSide || !passenger.isAlive()) return null;
        for (Vec3 local : ShipDeckGeometry.endpoints(this, this.position(), 128)) {
            Vec3 exit = NavySurfaceQuery.place(passenger,
                    new NavyAnchor(this.getUUID(), this.getUUID(), ShipDeckGeometry.landing(this, local)));
            if (exit == null) continue;
            AABB body = passenger.getBoundingBox().move(exit.subtract(passenger.position()));
            // The spot must be on the deck, clear of the hull and of other entities.
            if (NavyCollision.supports(NavyCollision.deckBounds(this), body)
                    && !NavyCollision.intersects(NavyCollision.preciseBounds(this), body)
                    && this.level().getEntities(passenger, body.inflate(0.05D),
                            other -> other != this && other.isAlive() && !other.isSpectator()
                                    && !other.isPassengerOfSameVehicle(passenger)).isEmpty())
                return exit;
        }
        return null;
    }

    private void recoverLegacyPassenger() {
        List<Entity> pending = this.getPassengers().stream()
                .filter(entity -> !(entity instanceof Player)).toList();
        if (pending.isEmpty()) {
            this.recoveryCursor = 0;
            return;
        }

        // One non-player passenger per call, in turn, is moved onto a free deck spot.
        Entity passenger = pending.get(Math.floorMod(this.recoveryCursor++, pending.size()));
        Vec3 exit = this.recoveryExit(passenger);
        if (exit == null) {
            // Without a free spot the passenger stays aboard. The warning is logged once per
            // passenger, while the debug state is reported on every attempt.
            if (this.recoveryWarnings.add(passenger.getUUID()))
                HywLogger.LOGGER.warn(
                        "[Navy] Preserving saved passenger {} on ship {} until a safe deck position becomes available",
                        passenger.getUUID(), this.getUUID());
            NavyBoardingDebug.state(passenger, "passenger_recovery", "waiting_for_deck",
                    () -> "ship=" + this.getUUID() + " position=" + passenger.position());
            return;
        }

        this.verifiedExits.put(passenger, exit);
        // The exit is stored before stopRiding so that the dismount location uses it.
        passenger.stopRiding();
        if (passenger.getVehicle() == this) {
            this.verifiedExits.remove(passenger);
            return; // Retry later if the dismount was refused.
        }

        // After the dismount the unit is placed exactly, stopped, kept from fall damage and
        // registered again with the platform service.
        passenger.teleportTo(exit.x, exit.y, exit.z);
        passenger.setDeltaMovement(Vec3.ZERO);
        passenger.fallDistance = 0.0F;
        passenger.setOnGround(true);
        if (passenger instanceof BaseCombatEntity unit) unit.restoreAfterNavalPassengerRecovery();
        NavyPlatformService.observe(passenger);
        NavyBoardingDebug.event(passenger, "passenger_recovered",
                () -> "ship=" + this.getUUID() + " exit=" + exit);
    }

    /**
     * Same exit, store and dismount sequence as unloading players; the teleport only happens once
     * stopRiding has really taken effect.
     */
    @Override
    public void unloadPassengerToGround(Entity passenger) {
        if (this.level().isClientSide) return;
        Vec3 exit = this.findExit(passenger, this.position(), true);
        if (exit == null) return;
        this.verifiedExits.put(passenger, exit);
        passenger.stopRiding();
        if (passenger.getVehicle() != this) passenger.teleportTo(exit.x, exit.y, exit.z);
        else this.verifiedExits.remove(passenger);
    }

    /**
     * An operator leaving ends helm control. The exit is found while the passenger is still
     * attached, then the passenger is teleported after removal and the exit kept for
     * getDismountLocationForPassenger. Recovery spot and warning state are dropped.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        if (passenger.getId() == this.entityData.get(PLAYER_OPERATOR_ID)) this.stopPlayerOperation();
        Vec3 exit = this.verifiedExits.get(passenger);
        // Find the exit while the passenger is still attached.
        if (exit == null && !this.level().isClientSide)
            exit = this.findExit(passenger, this.position(), true);
        super.removePassenger(passenger);
        this.recoveryPositions.remove(passenger);
        this.recoveryWarnings.remove(passenger.getUUID());
        if (exit != null) {
            this.verifiedExits.put(passenger, exit);
            passenger.teleportTo(exit.x, exit.y, exit.z);
        }
    }

    /**
     * With an unload anchor on a surface, that surface must belong to this ship's group and the
     * point must lie within 3 blocks of the hull bounds (9 squared). Otherwise the point must be
     * within half the width plus 3 blocks horizontally, 7 for a width of 8, and within 3 blocks
     * vertically.
     */
    @Override
    public boolean canUnloadAtPosition(Vec3 p) {
        if (p == null) return false;
        NavyAnchor anchor = this.getNavyPositionTargets().unload();
        NavySurface surface = anchor == null ? null : anchor.resolve(this.level());
        if (surface != null) return NavyConnections.sameComponent(this, surface.owner())
                && NavyCollision.hullBounds(this).distanceToSqr(p) <= 9.0;
        return Math.hypot(p.x - this.getX(), p.z - this.getZ()) <= this.getMaxUnloadDistance()
                && Math.abs(p.y - this.getY()) <= this.getUnloadHeightRange();
    }

    @Override
    public boolean hasUnloadTarget() {
        return this.unloadTarget != null;
    }

    @Nullable
    @Override
    public Vec3 getUnloadTarget() {
        return this.unloadTarget;
    }

    /**
     * Setting an unload point clears the bombard target.
     */
    @Override
    public void setUnloadTarget(Vec3 p) {
        this.unloadTarget = p;
        if (p != null) this.setPositionTarget(null);
    }

    @Override
    public double getMaxUnloadDistance() {
        return this.layout.width() / 2.0D + 3.0D;
    }

    @Override
    public double getUnloadHeightRange() {
        return 3.0D;
    }

    /**
     * Writes the schema markers, queued boarding, connection and bridge state, rocking pose,
     * cooldown, salvo timing measured from tickCount, siege mode, bombard target and the optional
     * unload point. The player operator is not written.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("GalleySchema", 2);
        // Schema version checked by the migrations in readAdditionalSaveData.
        tag.putInt("NavyHelmSchema", 3);
        NavyBoardingGoal.saveQueued(this, tag);
        tag.put("NavyConnections", this.entityData.get(CONNECTIONS).copy());
        tag.put("NavyBridgeOccupants", NavyBridgeOccupancy.save(this));
        CompoundTag physicalPose = new CompoundTag();
        physicalPose.putFloat("Heave", this.navyRocking.getX());
        physicalPose.putFloat("Pitch", this.navyRocking.getY());
        physicalPose.putFloat("Roll", this.navyRocking.getZ());
        tag.put("NavyRocking", physicalPose);
        tag.putInt("GalleyAttackCooldown", this.getAttackCoolDown());
        tag.put("GalleyCannonSalvo", this.salvo.save(this.tickCount));
        tag.putBoolean("GalleySiegeMode", this.isSiegeModeEnabled());
        tag.put("GalleyBombard", this.entityData.get(POSITION_TARGET).copy());
        if (this.unloadTarget != null) {
            CompoundTag target = new CompoundTag();
            target.putDouble("X", this.unloadTarget.x);
            target.putDouble("Y", this.unloadTarget.y);
            target.putDouble("Z", this.unloadTarget.z);
            tag.put("GalleyUnload", target);
        }
    }

    /**
     * Restores state and upgrades attribute values from tags with lower schema numbers, matching
     * only the exact earlier defaults so custom values stay. Motion, helm and contact state all
     * restart at rest.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.passengerRecovery.read(tag);
        AttributeInstance movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        // Saves without a helm schema still hold the undoubled profile speed.
        if (!tag.contains("NavyHelmSchema", Tag.TAG_INT) && movementSpeed != null
                && Math.abs(movementSpeed.getBaseValue() - this.combatProfile().speed()) < 1.0E-6D)
            movementSpeed.setBaseValue(this.getMaximumSailingSpeed());
        // Below schema 2, a follow range or attack reach of exactly 80 becomes the profile range.
        if (tag.getInt("NavyHelmSchema") < 2 && this.combatProfile().armed()) {
            AttributeInstance followRange = this.getAttribute(Attributes.FOLLOW_RANGE);
            if (followRange != null && followRange.getBaseValue() == 80.0D)
                followRange.setBaseValue(this.combatProfile().range());
            AttributeInstance attackReach = this.getAttribute(HywAttributes.ATTACK_REACH);
            if (attackReach != null && attackReach.getBaseValue() == 80.0D)
                attackReach.setBaseValue(this.combatProfile().range());
        }
        // Below schema 3, the earlier damage default (12 for the galleass, 6 for others) becomes
        // the profile damage.
        if (tag.getInt("NavyHelmSchema") < 3 && this.combatProfile().armed()) {
            double previousDamage = this.combatProfile() == NavyCombatProfile.FRENCH_GALLEASS ? 12.0D : 6.0D;
            AttributeInstance rangedDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
            if (rangedDamage != null && rangedDamage.getBaseValue() == previousDamage)
                rangedDamage.setBaseValue(this.combatProfile().damage());
        }
        // A missing key yields an empty compound, which means no links and no convoy leader.
        this.entityData.set(CONNECTIONS, tag.getCompound("NavyConnections").copy());
        NavyBridgeOccupancy.load(this, tag.getList("NavyBridgeOccupants", Tag.TAG_COMPOUND));
        CompoundTag physicalPose = tag.getCompound("NavyRocking");
        float heave = physicalPose.getFloat("Heave");
        float pitch = physicalPose.getFloat("Pitch");
        float roll = physicalPose.getFloat("Roll");
        // A non-finite pose resets to neutral; finite values are clamped to heave ±0.07, pitch
        // ±0.5 and roll ±0.8.
        this.navyRocking = Float.isFinite(heave) && Float.isFinite(pitch) && Float.isFinite(roll)
                ? new Rotations(Mth.clamp(heave, -0.07F, 0.07F), Mth.clamp(pitch, -0.5F, 0.5F),
                        Mth.clamp(roll, -0.8F, 0.8F))
                : new Rotations(0.0F, 0.0F, 0.0F);
        this.previousNavyRocking = this.navyRocking;
        this.entityData.set(ROCKING, this.navyRocking);
        // For GalleySchema below 2 the ship is raised by its draft, home moves by the same
        // whole-block change, and the previous positions are reset so nothing interpolates.
        if (tag.contains("GalleySchema") && tag.getInt("GalleySchema") < 2) {
            int previousY = this.getBlockY();
            this.setPos(this.getX(), this.getY() + this.getDraft(), this.getZ());
            if (this.getHomePosition() != null) this.setHomePosition(this.getHomePosition().offset(0, this.getBlockY() - previousY, 0));
            this.xo = this.xOld = this.getX();
            this.yo = this.yOld = this.getY();
            this.zo = this.zOld = this.getZ();
        }
        this.turningSpeed = 0.0F;
        this.sailingSpeed = 0.0F;
        this.contactBody.reset(this.level().getGameTime());
        this.terrainContact.reset();
        // Helm ownership is not restored from saves.
        this.entityData.set(PLAYER_OPERATOR_ID, -1);
        this.playerRudder = 0.0F;
        this.playerForward = 0.0F;
        // The salvo is restored against the current mounts and interval so that shot timing
        // carries on.
        this.salvo.load(tag.getCompound("GalleyCannonSalvo"), this.weaponMounts(),
                CarrackBroadside.applies(this.combatProfile()), this.tickCount, this.cannonInterval());
        this.setSiegeModeEnabled(tag.getBoolean("GalleySiegeMode"));
        // Goes through the setter, so an unarmed ship or bad values drop the target.
        this.setPositionTarget(readBombardPosition(tag.getCompound("GalleyBombard")));
        this.yBodyRot = this.yBodyRotO = this.getYRot();
        this.yHeadRot = this.yHeadRotO = this.getYRot();
        // The cooldown is clamped to 0..1200 ticks.
        this.setAttackCoolDown(Mth.clamp(tag.getInt("GalleyAttackCooldown"), 0, 1200));
        this.unloadTarget = null;
        // Only a finite point is restored. setUnloadTarget also clears the bombard target, so
        // unload wins when both were saved.
        if (tag.contains("GalleyUnload", Tag.TAG_COMPOUND)) {
            CompoundTag target = tag.getCompound("GalleyUnload");
            double x = target.getDouble("X");
            double y = target.getDouble("Y");
            double z = target.getDouble("Z");
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z))
                this.setUnloadTarget(new Vec3(x, y, z));
        }
        // Queued boarding is restored last, after the rest of the ship state.
        NavyBoardingGoal.restoreQueued(this, tag);
    }
}
