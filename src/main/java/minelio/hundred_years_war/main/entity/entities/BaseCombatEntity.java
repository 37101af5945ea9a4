/*
 * Base class of every unit: infantry, cavalry, siege engines, ships, workers, puppets and the
 * recruitment flag. It holds what a unit shares with every other one: the owner it fights for,
 * the queue of player and army orders, hold and move state, home and idle facing, follow and patrol
 * targets, its place in a formation or combined formation, its own target slot, the attack cycle,
 * equipment with the intrinsic (loadout) and external (player-given) split, levels, skins,
 * supply, and scroll conversion.
 *
 * Orders run through the goal queue. The head of the queue is the current commanded goal and is
 * the only queued goal registered with the goal selector; it leaves through goalFinished, and
 * setShouldExecuteNext makes the next tick start the following one. Changes to the goal selector
 * requested while the AI step runs are applied after it, so goals may finish themselves.
 *
 * BaseCombatEntityAttackGoal only moves the unit; the attack itself runs in tick: once the target
 * is valid, in reach and the cooldown has run out, an attack cycle starts, and when its damage
 * tick counts down to zero the unit fires performRangedAttack (ranged units) or doHurtTarget.
 *
 * Values the client reads (owner, equipment level, skin, formation ids, attack and pose flags,
 * level and kills, command markers) are synced entity data; everything a scroll, the army or a
 * reload needs is written by addAdditionalSaveData under the keys those readers expect.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.banner.UnitHeraldry;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPositionTargets;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseCoverController;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.AutoMountEngineerOperatedSiegeGoal;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.CastleGateMeleeAttackGoal;
import minelio.hundred_years_war.main.entity.goals.CombatAlertMovement;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.goals.NavyBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.NavyWaterRescueGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.navigation.WaterTraversalHelper;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.ClientVisualRotationController;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.CombatTargetAccess;
import minelio.hundred_years_war.main.entity.utils.CommandMarkerState;
import minelio.hundred_years_war.main.entity.utils.DefensiveDirection;
import minelio.hundred_years_war.main.entity.utils.EntityCollisionPolicy;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.entity.utils.FormationCombatResponse;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.entity.utils.UnitCombatSounds;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.entity.utils.json.EnchantmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentWeightedItemData;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.CampaignSetupItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentProgression;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.EnchantmentCompat;
import minelio.hundred_years_war.main.utils.ExpBlacklistManager;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TaczIntegration;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;
import minelio.hundred_years_war.main.utils.WeightedPick;

public abstract class BaseCombatEntity extends PathfinderMob implements BaseCombatSupport {
    // ----------------------------------------------------------------------------------------
    // Synced data read by the client
    // ----------------------------------------------------------------------------------------

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> EQUIPMENT_LEVEL =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    /**
     * The unit's experience level and kill count, shown by the control and recruitment screens.
     */
    private static final EntityDataAccessor<Integer> UNIT_LEVEL =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KILL_COUNT =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    /**
     * Skin index starts at 1; the renderers append it to the texture path.
     */
    private static final EntityDataAccessor<Integer> SKIN_INDEX =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> CUSTOM_SKIN_ID =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CUSTOM_SKIN_SLIM =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CUSTOM_SKIN_HIDE_ARMOR =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ASSIGNED_PACK_SKIN_ID =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> INTRINSIC_ARMOR_VISIBLE =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> FORMATION_GROUP_ID =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> FORMATION_TYPE =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> COMBINED_FORMATION_ID =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Logical slot of a combined-formation member (position, centre, facing), which the client
     * drag handler reads to draw the combined layout.
     */
    private static final EntityDataAccessor<CompoundTag> COMBINED_FORMATION_SLOT =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> FORMATION_SPACING =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ATTACKING =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> START_ATTACKING =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_TARGET =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DEFENSIVE_BLOCK_POSE =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHIELD_RAISED_ABOVE =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SHIELD_USE_MODE =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GENERIC_CHARGING =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> USING_EPIC_FIGHT =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ARMY_RECALL_FROZEN =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PUPPET_RTS_BODY =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHOULD_RENDER =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Copy of the server's command marker snapshot, refreshed when its revision changes.
     */
    private static final EntityDataAccessor<CompoundTag> COMMAND_MARKERS =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Body yaw a riding unit steers its vehicle to; camel seats are laid out around it.
     */
    private static final EntityDataAccessor<Float> MOUNTED_VEHICLE_VISUAL_BODY_ROT =
            SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.FLOAT);

    // ----------------------------------------------------------------------------------------
    // NBT keys and tuning
    // ----------------------------------------------------------------------------------------

    /**
     * Marker on an item's custom data for stacks that come from the unit's own loadout. Drops
     * and interactions strip it, so players never hold a marked stack.
     */
    private static final String INTRINSIC_MARKER_NBT = "HywIntrinsicEquipment";
    private static final String REPAIR_STOWED_NBT = "HywRepairStowed";
    private static final String INTRINSIC_EQUIPMENT_NBT = "HywIntrinsicEquipmentSlots";
    private static final String ARMY_BACKUPS_NBT = "HywArmyEquipmentBackups";
    private static final String EQUIPMENT_TIER_FORMAT_NBT = "HywEquipmentTierFormat";
    private static final int EQUIPMENT_TIER_FORMAT_VERSION = 1;
    private static final float HYW_DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    /**
     * Ticks between passive self-repair cycles of managed equipment.
     */
    private static final int PASSIVE_RECOVERY_INTERVAL_TICKS = 1200;
    /**
     * Ticks without a target after which combat movement may resume; siege engines hold still
     * this long after losing a target so they do not pack up at once.
     */
    private static final int TARGET_LOSS_PAUSE_TICKS = 40;
    private static final int DEFENSIVE_POSE_TICKS = 10;
    private static final int MANUAL_SIEGE_DISMOUNT_COOLDOWN_TICKS = 200;
    private static final int COMMAND_MARKER_REFRESH_TICKS = 5;
    /**
     * Half a block, so a unit ends on its formation slot; siege engines and galleys set their own.
     */
    private static final double DEFAULT_ARRIVAL_DISTANCE = 0.5D;
    private static final double DEFAULT_DESIRED_DISTANCE = 1.0D;

    // ----------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------

    /**
     * Client animation state of the attack swing; started when START_ATTACKING turns on.
     */
    public final AnimationState attackAnimationState = new AnimationState();
    /**
     * Pavise cover this unit is bound to (shield crossbowmen and infantry standing behind one).
     */
    public final PaviseCoverController paviseCover = new PaviseCoverController(this);
    /**
     * Turret yaw of siege engines: the current aim and the aim they turn towards.
     */
    protected float currentRot;
    protected float targetRot;
    /**
     * Wall-clock time of the last weapon swap, limiting swaps to one per second.
     */
    protected long lastWeaponReplaceTime;

    private final UnitCombatSounds combatSounds = new UnitCombatSounds(this);
    private final CommandMarkerState commandMarkers = new CommandMarkerState();
    private final NavyPositionTargets navyPositionTargets = new NavyPositionTargets();
    private List<Action> actions;

    // Ownership, army, puppet
    private UUID ownerUUID;
    private long armyEpoch;
    private boolean armyGeneral;
    private boolean armyFormationMember;
    private boolean armyRecallFrozen;
    private int armyFrozenCheckTick = Integer.MIN_VALUE;
    private CompoundTag armyInventoryData = new CompoundTag();
    private CompoundTag pendingMarchState;

    // Goal queue
    private Queue<PrioritizedGoal> goalQueue = new LinkedList<>();
    private PrioritizedGoal currentCommandedGoal;
    private boolean shouldExecuteNext;
    private boolean queueMode;
    private boolean inAiStep;
    private final List<Goal> pendingGoalRemovals = new ArrayList<>();
    private final List<PrioritizedGoal> pendingGoalAdditions = new ArrayList<>();
    private boolean commandMarkersDirty = true;

    // Hold / move state
    private boolean commandHold;
    private boolean forceMoveOnly;
    private UUID moveCommandId;
    private boolean moveCommandArrived;
    private double arrivalDistance = Double.NaN;
    private double desiredDistance = Double.NaN;
    private boolean returningHomeMovement;
    private boolean wanderEdgeGuardActive;
    private boolean kiteEdgeGuardActive;

    // Follow and patrol
    private LivingEntity followTarget;
    private UUID followTargetUUID;
    private Entity followVehicleTarget;
    private UUID followVehicleTargetUUID;
    private final List<BlockPos> patrolPoints = new ArrayList<>();
    private final List<NavyAnchor> navyPatrolPoints = new ArrayList<>();

    // Home and idle facing
    private BlockPos homePosition;
    private NavyAnchor navyHomeAnchor;
    private boolean hasIdleFacing;
    private float idleFacingYaw;

    // Formation
    private UUID formationUUID;
    private boolean formationHold;
    private Vec3 formationCenter;
    private Vec3 queuedFormationCenter;
    private UUID formationCenterAnchorId;
    private int formationSlotOrder = -1;
    private float draggedFormationFrontage;

    // Combined formation
    private UUID combinedFormationComponentId;
    private double combinedFormationOffsetRight;
    private double combinedFormationOffsetForward;
    private float combinedFormationRelativeFacingYaw;
    private Vec3 combinedFormationCenter;
    private float combinedFormationFacingYaw;
    private Vec3 queuedCombinedFormationCenter;
    private float queuedCombinedFormationFacingYaw;

    // Cross-domain (direct resolved) movement
    private Vec3 directMovementTarget;
    private double directMovementSpeed;
    private int directMovementTicks;

    // Targeting
    private LivingEntity hywTarget;
    private boolean forceAttackTarget;
    private CastleGateEntity castleGateTarget;
    private LivingEntity moveAttackReachabilityTarget;
    private boolean moveAttackReachabilityAllowed;
    private long targetLostAt = Long.MIN_VALUE;
    private AttackStrategy attackStrategy = AttackStrategy.DEFAULT;

    // Combat alert
    private CombatSurfaceTarget combatAlertReturnTarget;
    private boolean combatAlertObjectiveArrived;

    // Attack cycle
    private int attackAnimationTime;
    private int attackDamageTick = -1;
    private int attackCoolDown;
    private boolean aiAttackCycleActive;
    private LivingEntity attackCycleTarget;
    private boolean attackCycleAgainstGate;
    private Vec3 attackCyclePosition;
    private int comboCount;

    // Generic charge, shield, siege
    private int genericChargeTicks;
    private int genericChargeCooldown;
    private int defensivePoseTicks;
    private long siegeAutoMountBlockedUntil = Long.MIN_VALUE;
    private int hiddenRenderTicks;
    private boolean aiDisabledByVehicle;

    // Equipment
    private final EnumMap<EquipmentSlot, ItemStack> intrinsicEquipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Player-given pieces put away because their durability ran low; they come back once repaired.
     */
    private final EnumMap<EquipmentSlot, ItemStack> stowedEquipment = new EnumMap<>(EquipmentSlot.class);
    private int equipmentRecoveryCooldown = PASSIVE_RECOVERY_INTERVAL_TICKS;
    private boolean requiresSupply;
    private boolean skinHideArmorInitialized;
    private boolean skinInitialized;

    // Visual rotation
    private float visualBodyRot;
    private float visualBodyRotO;
    private float visualHeadRot;
    private float visualHeadRotO;
    private float visualPitch;
    private float visualPitchO;
    private boolean visualRotationInitialized;
    private boolean visualRotationApplied;
    private float savedBodyRot;
    private float savedBodyRotO;
    private float savedHeadRot;
    private float savedHeadRotO;
    private float savedPitch;
    private float savedPitchO;

    protected BaseCombatEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Ladder-aware movement replaces the vanilla move control for every unit; subclasses that
        // steer themselves (ships) override the consumers instead.
        this.moveControl = new LadderAwareMoveControl(this);
        this.entityData.set(INTRINSIC_ARMOR_VISIBLE, this.showIntrinsicArmorByDefault());
        // Equipment drops are decided in dropCustomDeathLoot, so vanilla drop rolls are off.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
        this.visualBodyRot = this.visualBodyRotO = this.yBodyRot;
        this.visualHeadRot = this.visualHeadRotO = this.yHeadRot;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(EQUIPMENT_LEVEL, 0);
        builder.define(UNIT_LEVEL, 0);
        builder.define(KILL_COUNT, 0);
        builder.define(SKIN_INDEX, 1);
        builder.define(CUSTOM_SKIN_ID, "");
        builder.define(CUSTOM_SKIN_SLIM, false);
        builder.define(CUSTOM_SKIN_HIDE_ARMOR, false);
        builder.define(ASSIGNED_PACK_SKIN_ID, "");
        builder.define(INTRINSIC_ARMOR_VISIBLE, true);
        builder.define(FORMATION_GROUP_ID, Optional.empty());
        builder.define(FORMATION_TYPE, "none");
        builder.define(COMBINED_FORMATION_ID, Optional.empty());
        builder.define(COMBINED_FORMATION_SLOT, new CompoundTag());
        builder.define(FORMATION_SPACING, 1);
        builder.define(ATTACKING, false);
        builder.define(START_ATTACKING, false);
        builder.define(HAS_TARGET, false);
        builder.define(DEFENSIVE_BLOCK_POSE, false);
        builder.define(SHIELD_RAISED_ABOVE, false);
        builder.define(SHIELD_USE_MODE, ShieldUseMode.AUTO.getId());
        builder.define(GENERIC_CHARGING, false);
        builder.define(USING_EPIC_FIGHT, false);
        builder.define(ARMY_RECALL_FROZEN, false);
        builder.define(PUPPET_RTS_BODY, false);
        builder.define(SHOULD_RENDER, true);
        builder.define(COMMAND_MARKERS, new CompoundTag());
        builder.define(MOUNTED_VEHICLE_VISUAL_BODY_ROT, 0.0F);
    }

    /**
     * The shared goal set: water rescue first, then following (priority 1), the attack movement
     * (2), patrol (3) and the return home (4). Siege engineers also look for an engine to crew,
     * melee units breach castle gates when idle, and the target selector comes last. Commanded
     * goals are registered at their own priority while they run: 1 outranks combat, 3 (attack
     * move) lets combat interrupt.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new NavyWaterRescueGoal(this));
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 3.0D, 6.0D, 25.0D, 50.0D));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        if (!(this instanceof NonCombatUnit) && !(this instanceof SiegeUnit)
                && (!(this instanceof RangedAttackMob) || this instanceof MeleeCapableRangedAttacker)) {
            this.goalSelector.addGoal(2, new CastleGateMeleeAttackGoal(this));
        }
        if (this instanceof SiegeEngineer) {
            this.goalSelector.addGoal(2, new AutoMountEngineerOperatedSiegeGoal(this, 1.0D));
        }
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        this.addTargetSelector();
    }

    /**
     * Units pick the nearest valid living target; subclasses replace this with sky-exposed or
     * support selectors.
     */
    public void addTargetSelector() {
        this.targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(
                this, LivingEntity.class, 10, true, false, this::isValidTarget));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new BaseCombatNavigation(this, level);
    }

    public BaseCombatNavigation getOwnCombatNavigation() {
        return this.getNavigation() instanceof BaseCombatNavigation navigation ? navigation : null;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    // ----------------------------------------------------------------------------------------
    // Owner and relations
    // ----------------------------------------------------------------------------------------

    /**
     * The synced value is authoritative on both sides, so client team colours always agree with
     * the server.
     */
    @Override
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(this.ownerUUID);
    }

    /**
     * A new owner drops the old owner's forced target, so no order given by the previous owner
     * keeps running against the new one's friends.
     */
    @Override
    public void setOwnerUUID(UUID ownerUUID) {
        UUID previous = this.getOwnerUUID();
        this.ownerUUID = ownerUUID;
        this.entityData.set(OWNER_UUID, Optional.ofNullable(ownerUUID));
        if (!Objects.equals(previous, ownerUUID) && !this.level().isClientSide) {
            this.setForceAttackTarget(false);
            LivingEntity target = this.getHywTarget();
            if (target != null && !this.isValidTarget(target)) {
                this.setHywTarget(null);
                this.setTarget(null);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Army integration
    // ----------------------------------------------------------------------------------------

    /**
     * On the server the answer is refreshed at most once per tick from the army manager; tick
     * stores the result of the manager's per-tick pass. The client reads the synced flag.
     */
    public boolean isArmyRecallFrozen() {
        if (this.level().isClientSide) {
            return this.entityData.get(ARMY_RECALL_FROZEN);
        }
        if (this.armyFrozenCheckTick != this.tickCount) {
            this.armyFrozenCheckTick = this.tickCount;
            this.setArmyRecallFrozen(ArmyManager.isRecallFrozen(this));
        }
        return this.armyRecallFrozen;
    }

    private void setArmyRecallFrozen(boolean frozen) {
        this.armyRecallFrozen = frozen;
        if (this.entityData.get(ARMY_RECALL_FROZEN) != frozen) {
            this.entityData.set(ARMY_RECALL_FROZEN, frozen);
        }
    }

    public long getArmyEpoch() {
        return this.armyEpoch;
    }

    public boolean isArmyGeneral() {
        return this.armyGeneral;
    }

    public void setArmyGeneral(boolean armyGeneral) {
        this.armyGeneral = armyGeneral;
    }

    public boolean isArmyFormationMember() {
        return this.armyFormationMember;
    }

    public void setArmyFormationMember(boolean armyFormationMember) {
        this.armyFormationMember = armyFormationMember;
    }

    /**
     * Inventory the army stored for this unit, in player inventory layout; empty for units that
     * never went through an army inventory.
     */
    public CompoundTag getArmyInventoryData() {
        return this.armyInventoryData;
    }

    /**
     * A mainhand stowed for repair is still the unit's weapon, so it is handed out as well.
     */
    public ItemStack getArmyMainHandItem() {
        ItemStack visible = this.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!visible.isEmpty()) {
            return this.clearIntrinsicMarker(visible.copy());
        }
        ItemStack intrinsic = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        return intrinsic.isEmpty() ? ItemStack.EMPTY : this.clearIntrinsicMarker(intrinsic.copy());
    }

    /**
     * Equipment the unit keeps out of sight: loadout pieces displaced by player-given items and
     * pieces stowed for repair, copied without markers for the player's inventory.
     */
    public List<ItemStack> copyArmyStowedEquipment() {
        List<ItemStack> copies = new ArrayList<>();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : this.intrinsicEquipment.entrySet()) {
            if (entry.getKey() == EquipmentSlot.MAINHAND && this.usesCustomManagedMainhand()) {
                continue;
            }
            ItemStack intrinsic = entry.getValue();
            ItemStack visible = this.getItemBySlot(entry.getKey());
            if (!intrinsic.isEmpty() && !ItemStack.isSameItemSameComponents(
                    this.clearIntrinsicMarker(visible.copy()), this.clearIntrinsicMarker(intrinsic.copy()))) {
                copies.add(this.clearIntrinsicMarker(intrinsic.copy()));
            }
        }
        for (ItemStack stowed : this.stowedEquipment.values()) {
            if (!stowed.isEmpty()) {
                copies.add(this.clearIntrinsicMarker(stowed.copy()));
            }
        }
        return copies;
    }

    /**
     * Items coming back from a player's army inventory become the unit's own loadout.
     */
    public ItemStack prepareArmyEquipment(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return this.asIntrinsicEquipment(stack);
    }

    /**
     * The loadout copies and stowed pieces are the unit's equipment backups; an army inventory
     * taking over the equipment discards them.
     */
    public void clearArmyEquipmentBackups() {
        this.intrinsicEquipment.clear();
        this.stowedEquipment.clear();
    }

    public void setPendingMarchState(CompoundTag state) {
        this.pendingMarchState = state == null ? null : state.copy();
    }

    /**
     * Rejoins the march column saved with the unit. True when nothing is pending or the restore
     * went through; false only while the column cannot be rebuilt yet, so callers retry later.
     */
    public boolean restorePendingMarchState() {
        if (this.pendingMarchState == null) {
            return true;
        }
        if (!MarchFormationManager.restoreMember(this, this.pendingMarchState)) {
            return false;
        }
        this.pendingMarchState = null;
        return true;
    }

    // ----------------------------------------------------------------------------------------
    // Puppet / RTS body
    // ----------------------------------------------------------------------------------------

    public boolean isPuppetRtsBody() {
        return this.entityData.get(PUPPET_RTS_BODY);
    }

    public void setPuppetRtsBody(boolean puppetRtsBody) {
        this.entityData.set(PUPPET_RTS_BODY, puppetRtsBody);
    }

    // ----------------------------------------------------------------------------------------
    // Command goal queue
    // ----------------------------------------------------------------------------------------

    /**
     * Appends an order. With nothing running, it starts at once (registered with the goal
     * selector at its priority); otherwise it waits for the orders before it.
     */
    public void addCustomGoal(int priority, Goal goal) {
        if (goal == null) {
            return;
        }
        this.goalQueue.add(new PrioritizedGoal(priority, goal));
        this.commandMarkersDirty = true;
        if (this.currentCommandedGoal == null) {
            this.executeNextGoal();
        }
    }

    /**
     * Takes the goal out of the queue and the goal selector, wherever it is in the queue. The goal
     * selector stops it if it was running.
     */
    public void removeCustomGoal(Goal goal) {
        if (goal == null) {
            return;
        }
        this.goalQueue.removeIf(entry -> entry.goal == goal);
        if (this.currentCommandedGoal != null && this.currentCommandedGoal.goal == goal) {
            this.currentCommandedGoal = null;
            this.shouldExecuteNext = true;
        }
        this.scheduleGoalRemoval(goal);
        this.commandMarkersDirty = true;
    }

    @Nullable
    public PrioritizedGoal getCurrentCommandedGoal() {
        return this.currentCommandedGoal;
    }

    /**
     * The live queue, head first; the head is the current commanded goal once it has started.
     * Callers may remove entries from it directly.
     */
    public Queue<PrioritizedGoal> getGoalQueue() {
        return this.goalQueue;
    }

    /**
     * Replaces the queued orders. A running goal that is no longer at the head is unregistered;
     * the new head starts on the next executeNextGoal.
     */
    public void setGoalQueue(Queue<PrioritizedGoal> queue) {
        if (queue != this.goalQueue) {
            this.goalQueue.clear();
            if (queue != null) {
                this.goalQueue.addAll(queue);
            }
        }
        if (this.currentCommandedGoal != null && this.goalQueue.peek() != this.currentCommandedGoal) {
            Goal replaced = this.currentCommandedGoal.goal;
            this.currentCommandedGoal = null;
            this.scheduleGoalRemoval(replaced);
        }
        this.commandMarkersDirty = true;
    }

    /**
     * Drops every queued order and unregisters them, without touching hold or patrol state.
     */
    public void clearGoalQueue() {
        List<Goal> removed = new ArrayList<>();
        for (PrioritizedGoal entry : this.goalQueue) {
            removed.add(entry.goal);
        }
        if (this.currentCommandedGoal != null) {
            removed.add(this.currentCommandedGoal.goal);
        }
        this.goalQueue.clear();
        this.currentCommandedGoal = null;
        this.shouldExecuteNext = false;
        for (Goal goal : removed) {
            this.scheduleGoalRemoval(goal);
        }
        this.commandMarkersDirty = true;
    }

    /**
     * Ends every order of this unit and of the units it carries (a ship's crew, an engine's
     * engineer): queue, hold, formation hold and patrol route.
     */
    public void clearCommandedGoals() {
        this.clearOwnCommandedGoals();
        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof BaseCombatEntity carried && !carried.canUseIndependentNavigation()) {
                carried.clearOwnCommandedGoals();
            }
        }
    }

    /**
     * Ends this unit's own orders and patrol route; units it carries keep theirs.
     */
    public void clearOwnCommandedGoals() {
        this.clearNonPatrolCommandedGoals(true);
        this.patrolPoints.clear();
        this.navyPatrolPoints.clear();
    }

    public void clearNonPatrolCommandedGoals() {
        this.clearNonPatrolCommandedGoals(true);
    }

    /**
     * Ends the queued orders, the following and the hold they left behind but keeps the patrol
     * route, so a queued patrol order can extend it. With stopNavigation the unit also stops where
     * it stands.
     */
    public void clearNonPatrolCommandedGoals(boolean stopNavigation) {
        this.clearGoalQueue();
        if ((this.followTargetUUID != null || this.followVehicleTargetUUID != null) && !this.level().isClientSide) {
            this.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(this.getUUID());
        }
        this.commandHold = false;
        this.formationHold = false;
        this.forceMoveOnly = false;
        this.moveCommandArrived = false;
        if (stopNavigation && !this.level().isClientSide) {
            this.getNavigation().stop();
            this.stopCrossDomainMovement();
        }
    }

    /**
     * Called by the running order when it is done: it leaves the queue and the goal selector.
     * Removal from the selector waits until the AI step is over, so an order may finish itself
     * from its own tick.
     */
    public void goalFinished() {
        PrioritizedGoal finished = this.currentCommandedGoal != null ? this.currentCommandedGoal : this.goalQueue.peek();
        if (finished == null) {
            return;
        }
        this.goalQueue.remove(finished);
        this.currentCommandedGoal = null;
        this.scheduleGoalRemoval(finished.goal);
        this.commandMarkersDirty = true;
    }

    public void setShouldExecuteNext(boolean shouldExecuteNext) {
        this.shouldExecuteNext = shouldExecuteNext;
    }

    /**
     * Starts the order at the head of the queue. A goal still registered but no longer at the head
     * is unregistered first; calling this while the head already runs changes nothing.
     */
    public void executeNextGoal() {
        this.shouldExecuteNext = false;
        PrioritizedGoal head = this.goalQueue.peek();
        PrioritizedGoal previous = this.currentCommandedGoal;
        if (previous != null && previous == head) {
            return;
        }
        this.currentCommandedGoal = head;
        if (previous != null && (head == null || previous.goal != head.goal)) {
            this.scheduleGoalRemoval(previous.goal);
        }
        if (head != null) {
            this.scheduleGoalAddition(head);
        }
        this.commandMarkersDirty = true;
    }

    public boolean hasQueuedCommandAfterCurrent() {
        return this.currentCommandedGoal != null ? this.goalQueue.size() > 1 : !this.goalQueue.isEmpty();
    }

    public void setQueueMode(boolean queueMode) {
        this.queueMode = queueMode;
    }

    public boolean getQueueMode() {
        return this.queueMode;
    }

    /**
     * Drops every queued boarding order; true when any was removed.
     */
    public boolean cancelNavyBoardingGoals() {
        List<Goal> boarding = new ArrayList<>();
        for (PrioritizedGoal entry : this.goalQueue) {
            if (entry.goal instanceof NavyBoardingGoal) {
                boarding.add(entry.goal);
            }
        }
        for (Goal goal : boarding) {
            this.removeCustomGoal(goal);
        }
        return !boarding.isEmpty();
    }

    public CompoundTag captureCommandMarkerSnapshot() {
        return this.commandMarkers.capture(this);
    }

    /**
     * The snapshot last synced from the server; the server side returns its own latest copy.
     */
    public CompoundTag getCommandMarkerSnapshot() {
        return this.entityData.get(COMMAND_MARKERS);
    }

    private void scheduleGoalRemoval(Goal goal) {
        this.pendingGoalAdditions.removeIf(entry -> entry.goal == goal);
        if (this.inAiStep) {
            if (!this.pendingGoalRemovals.contains(goal)) {
                this.pendingGoalRemovals.add(goal);
            }
        } else {
            this.unregisterCommandedGoal(goal);
        }
    }

    private void scheduleGoalAddition(PrioritizedGoal entry) {
        if (this.inAiStep) {
            this.pendingGoalAdditions.add(entry);
        } else {
            this.registerCommandedGoal(entry);
        }
    }

    private void registerCommandedGoal(PrioritizedGoal entry) {
        this.pendingGoalRemovals.remove(entry.goal);
        boolean registered = this.goalSelector.getAvailableGoals().stream()
                .anyMatch(wrapped -> wrapped.getGoal() == entry.goal);
        if (!registered) {
            this.goalSelector.addGoal(entry.priority, entry.goal);
        }
    }

    /**
     * The goal selector stops a running goal on removal, and that goal's stop may report itself
     * finished again; the queue already reflects the removal, so the echo is ignored.
     */
    private void unregisterCommandedGoal(Goal goal) {
        boolean stillQueued = this.currentCommandedGoal != null && this.currentCommandedGoal.goal == goal;
        if (stillQueued) {
            return;
        }
        PrioritizedGoal current = this.currentCommandedGoal;
        Queue<PrioritizedGoal> snapshot = new LinkedList<>(this.goalQueue);
        this.goalSelector.removeGoal(goal);
        // A stop that ran executeNext removed another entry through goalFinished: put it back.
        if (this.currentCommandedGoal != current || this.goalQueue.size() != snapshot.size()) {
            this.goalQueue.clear();
            this.goalQueue.addAll(snapshot);
            this.currentCommandedGoal = current;
        }
    }

    /**
     * Applies the goal selector changes requested during the AI step, then starts the next
     * order when asked to or when the running one was taken out of the queue from outside.
     */
    private void processGoalQueue() {
        if (!this.pendingGoalRemovals.isEmpty()) {
            List<Goal> removals = new ArrayList<>(this.pendingGoalRemovals);
            this.pendingGoalRemovals.clear();
            removals.forEach(this::unregisterCommandedGoal);
        }
        if (!this.pendingGoalAdditions.isEmpty()) {
            List<PrioritizedGoal> additions = new ArrayList<>(this.pendingGoalAdditions);
            this.pendingGoalAdditions.clear();
            for (PrioritizedGoal entry : additions) {
                if (entry == this.currentCommandedGoal) {
                    this.registerCommandedGoal(entry);
                }
            }
        }
        if (this.currentCommandedGoal != null && !this.goalQueue.contains(this.currentCommandedGoal)) {
            Goal orphan = this.currentCommandedGoal.goal;
            this.currentCommandedGoal = null;
            this.unregisterCommandedGoal(orphan);
            this.shouldExecuteNext = true;
        }
        if (this.shouldExecuteNext || this.currentCommandedGoal == null && !this.goalQueue.isEmpty()) {
            this.executeNextGoal();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Hold / move-only / move command state
    // ----------------------------------------------------------------------------------------

    /**
     * An explicit hold order: the unit fights from where it stands and never chases.
     */
    public boolean commandHold() {
        return this.commandHold;
    }

    public void setCommandHold(boolean holding) {
        this.commandHold = holding;
        if (holding) {
            this.setReturningHomeMovement(false);
        }
    }

    /**
     * Holding without an order of its own: a formation that arrived with hold-after-arrival keeps
     * its slots until the next command.
     */
    public boolean isHolding() {
        return this.formationHold && this.currentCommandedGoal == null && this.goalQueue.isEmpty();
    }

    /**
     * True while the unit must move without shooting: a forced move (ranged advance or retreat)
     * or a strict move order.
     */
    public boolean shouldMoveOnly() {
        return this.forceMoveOnly || this.isStrictMoveCommandActive();
    }

    public void setForceMoveOnly(boolean forceMoveOnly) {
        this.forceMoveOnly = forceMoveOnly;
    }

    public boolean isForceMoveOnly() {
        return this.forceMoveOnly;
    }

    /**
     * A plain move order (priority 1) outranks combat movement.
     */
    public boolean isStrictMoveCommandActive() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof MoveGoal && command.priority == 1;
    }

    /**
     * An attack-move (a move order queued above priority 1) that has not arrived yet.
     */
    public boolean isMoveAttackCommandActive() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof MoveGoal && command.priority > 1 && !this.moveCommandArrived;
    }

    public void startMoveCommand(UUID moveId) {
        this.moveCommandId = moveId;
        this.moveCommandArrived = false;
    }

    public void markMoveCommandArrived() {
        this.moveCommandArrived = true;
    }

    public void clearMoveCommandState() {
        this.moveCommandId = null;
        this.moveCommandArrived = false;
        this.formationHold = false;
        this.arrivalDistance = Double.NaN;
    }

    /**
     * Drops whatever movement the unit is making right now (path, direct steering, return trip),
     * leaving its orders in place.
     */
    public void stopActiveMovementIntent() {
        this.getNavigation().stop();
        this.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        this.returningHomeMovement = false;
        this.forceMoveOnly = false;
    }

    /**
     * Distance at which the unit counts as arrived at home or at its slot; a hold widens it, a
     * reset returns to the unit's default.
     */
    public double getArrivalDistance() {
        return Double.isNaN(this.arrivalDistance) ? this.getDefaultArrivalDistance() : this.arrivalDistance;
    }

    public void setArrivalDistance(double arrivalDistance) {
        this.arrivalDistance = arrivalDistance;
    }

    public void resetArrivalDistance() {
        this.arrivalDistance = Double.NaN;
    }

    public double getDefaultArrivalDistance() {
        return DEFAULT_ARRIVAL_DISTANCE;
    }

    /**
     * Units with their own held spot (a deployed pavise, a planted engine) stay there instead of
     * walking back to home while holding.
     */
    public boolean usesCustomHeldPosition() {
        return false;
    }

    /**
     * Siege engines in an attack-move stop moving once they can fire; EngineerOperatedSiegeEntity
     * decides when.
     */
    public boolean shouldHoldSiegeAttackMovePosition() {
        return false;
    }

    /**
     * Turns the unit to a player it is talking to (campaign contacts) and keeps it there.
     */
    public void lookAtConversationPartner(ServerPlayer player) {
        if (player == null) {
            return;
        }
        this.getNavigation().stop();
        this.getLookControl().setLookAt(player, 30.0F, 30.0F);
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        if (dx * dx + dz * dz > 1.0E-6) {
            float yaw = (float) (Mth.atan2(dz, dx) * (180.0F / Math.PI)) - 90.0F;
            this.setIdleFacingDirection(yaw);
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Follow and patrol
    // ----------------------------------------------------------------------------------------

    /**
     * Following a living entity replaces any vehicle being followed.
     */
    public void setFollowTarget(LivingEntity target) {
        this.followTarget = target;
        this.followTargetUUID = target == null ? null : target.getUUID();
        if (target != null) {
            this.followVehicleTarget = null;
            this.followVehicleTargetUUID = null;
        }
        this.commandMarkersDirty = true;
    }

    /**
     * Resolved again by UUID after a reload or when the followed entity re-entered the world as a
     * new object.
     */
    @Nullable
    public LivingEntity getFollowTarget() {
        if ((this.followTarget == null || this.followTarget.isRemoved()) && this.followTargetUUID != null
                && this.level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(this.followTargetUUID) instanceof LivingEntity living) {
            this.followTarget = living;
        }
        return this.followTarget;
    }

    public void setFollowVehicleTarget(Entity target) {
        this.followVehicleTarget = target;
        this.followVehicleTargetUUID = target == null ? null : target.getUUID();
        if (target != null) {
            this.followTarget = null;
            this.followTargetUUID = null;
        }
        this.commandMarkersDirty = true;
    }

    @Nullable
    public Entity getFollowVehicleTarget() {
        if ((this.followVehicleTarget == null || this.followVehicleTarget.isRemoved()) && this.followVehicleTargetUUID != null
                && this.level() instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.getEntity(this.followVehicleTargetUUID);
            if (found != null) {
                this.followVehicleTarget = found;
            }
        }
        return this.followVehicleTarget;
    }

    /**
     * The followed vehicle wins over a followed living entity.
     */
    @Nullable
    public Entity getActiveFollowTargetEntity() {
        Entity vehicle = this.getFollowVehicleTarget();
        return vehicle != null ? vehicle : this.getFollowTarget();
    }

    public void clearFollowTargets() {
        this.followTarget = null;
        this.followTargetUUID = null;
        this.followVehicleTarget = null;
        this.followVehicleTargetUUID = null;
        this.commandMarkersDirty = true;
    }

    /**
     * The live patrol route on land; PatrolGoal walks it in order.
     */
    public List<BlockPos> getPatrolPoints() {
        return this.patrolPoints;
    }

    /**
     * The live patrol route on water or decks, at most 128 points.
     */
    public List<NavyAnchor> getNavyPatrolPoints() {
        return this.navyPatrolPoints;
    }

    public void clearPatrolPoints() {
        this.patrolPoints.clear();
        this.navyPatrolPoints.clear();
        this.commandMarkersDirty = true;
    }

    // ----------------------------------------------------------------------------------------
    // Home, return and wander
    // ----------------------------------------------------------------------------------------

    @Override
    @Nullable
    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition == null ? null : homePosition.immutable();
    }

    /**
     * Home set by a commanded move as it progresses; a return trip towards the old home ends.
     */
    public void setCommandHomePosition(BlockPos homePosition) {
        this.setHomePosition(homePosition);
        this.returningHomeMovement = false;
    }

    /**
     * Followers, patrols, free roamers and carried units do not keep to a home.
     */
    public boolean shouldIgnoreHomePosition() {
        return this.getActiveFollowTargetEntity() != null
                || !this.patrolPoints.isEmpty()
                || !this.navyPatrolPoints.isEmpty()
                || this.attackStrategy == AttackStrategy.FREE_ROAM
                || !this.canUseIndependentNavigation();
    }

    public boolean allowsAutomaticReturnToHome() {
        return this.canUseIndependentNavigation()
                && this.attackStrategy != AttackStrategy.FREE_ROAM
                && !this.isArmyRecallFrozen();
    }

    public void setReturningHomeMovement(boolean returningHomeMovement) {
        this.returningHomeMovement = returningHomeMovement;
    }

    public boolean isReturningHomeMovement() {
        return this.returningHomeMovement;
    }

    /**
     * Random strolling and strafing stay off while the unit has orders, holds, keeps formation,
     * follows, patrols or is carried.
     */
    public boolean shouldSuppressWanderBehavior() {
        return this.commandHold || this.isHolding()
                || this.currentCommandedGoal != null || !this.goalQueue.isEmpty()
                || this.getFormationGroupId() != null && FormationTypes.isActive(this.getFormationType())
                || this.getActiveFollowTargetEntity() != null
                || !this.patrolPoints.isEmpty() || !this.navyPatrolPoints.isEmpty()
                || this.isPassenger() || this.isArmyRecallFrozen();
    }

    /**
     * While strafing (wander guard) or kiting backwards (kite guard), the unit refuses steps that
     * would walk it off a ledge it cannot climb back up.
     */
    public void setWanderEdgeGuardActive(boolean active) {
        this.wanderEdgeGuardActive = active;
    }

    public void setKiteEdgeGuardActive(boolean active) {
        this.kiteEdgeGuardActive = active;
    }

    @Nullable
    public NavyAnchor getNavyHomeAnchor() {
        return this.navyHomeAnchor;
    }

    public void setNavyHomeAnchor(NavyAnchor anchor) {
        this.navyHomeAnchor = anchor;
    }

    // ----------------------------------------------------------------------------------------
    // Formation group, slots and facing
    // ----------------------------------------------------------------------------------------

    @Nullable
    public UUID getFormationGroupId() {
        return this.entityData.get(FORMATION_GROUP_ID).orElse(null);
    }

    public void setFormationGroupId(UUID formationGroupId) {
        this.entityData.set(FORMATION_GROUP_ID, Optional.ofNullable(formationGroupId));
    }

    public boolean hasFormationGroup() {
        return this.getFormationGroupId() != null;
    }

    /**
     * Joining a group also takes over the attack strategy remembered for it.
     */
    public void assignFormationGroup(UUID formationGroupId, String formationType) {
        this.setFormationGroupId(formationGroupId);
        this.setFormationType(formationType);
        this.formationSlotOrder = -1;
        FormationCombatStrategy.synchronize(this);
    }

    public void clearFormationGroup() {
        this.setFormationGroupId(null);
        this.setFormationType("none");
        this.formationCenter = null;
        this.queuedFormationCenter = null;
        this.formationCenterAnchorId = null;
        this.formationSlotOrder = -1;
        this.draggedFormationFrontage = 0.0F;
        this.formationHold = false;
        this.entityData.set(FORMATION_SPACING, 1);
    }

    public String getFormationType() {
        return this.entityData.get(FORMATION_TYPE);
    }

    public void setFormationType(String formationType) {
        this.entityData.set(FORMATION_TYPE, formationType == null ? "none" : formationType);
    }

    /**
     * The formation movement (FormationManager status) the unit is currently part of.
     */
    @Nullable
    public UUID getFormationUUID() {
        return this.formationUUID;
    }

    public void setFormationUUID(UUID formationUUID) {
        this.formationUUID = formationUUID;
    }

    public boolean isFormationHold() {
        return this.formationHold;
    }

    public void setFormationHold(boolean formationHold) {
        this.formationHold = formationHold;
    }

    public boolean isFormationMoveFirstStageActive() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof FormMoveGoal formMove && formMove.isFirstStageActive();
    }

    @Nullable
    public Vec3 getFormationCenter() {
        return this.formationCenter;
    }

    public void setFormationCenter(Vec3 formationCenter) {
        this.formationCenter = formationCenter;
    }

    @Nullable
    public Vec3 getQueuedFormationCenter() {
        return this.queuedFormationCenter;
    }

    public void setQueuedFormationCenter(Vec3 queuedFormationCenter) {
        this.queuedFormationCenter = queuedFormationCenter;
    }

    @Nullable
    public UUID getFormationCenterAnchorId() {
        return this.formationCenterAnchorId;
    }

    public void setFormationCenterAnchorId(UUID formationCenterAnchorId) {
        this.formationCenterAnchorId = formationCenterAnchorId;
    }

    /**
     * Order of this unit's slot in its formation; -1 when none was assigned.
     */
    public int getFormationSlotOrder() {
        return this.formationSlotOrder;
    }

    public void setFormationSlotOrder(int formationSlotOrder) {
        this.formationSlotOrder = formationSlotOrder;
    }

    public int getFormationSpacingMultiplier() {
        return Math.max(1, this.entityData.get(FORMATION_SPACING));
    }

    public void setFormationSpacingMultiplier(int spacingMultiplier) {
        this.entityData.set(FORMATION_SPACING, Math.max(1, spacingMultiplier));
    }

    /**
     * A dragged line keeps its frontage so a later spacing change can rescale it.
     */
    public void assignDraggedFormationGroup(UUID groupId, float frontage, int spacingMultiplier) {
        this.assignFormationGroup(groupId, "dragged");
        this.draggedFormationFrontage = frontage;
        this.setFormationSpacingMultiplier(spacingMultiplier);
    }

    public float getDraggedFormationFrontage() {
        return this.draggedFormationFrontage;
    }

    public void setDraggedFormationFrontage(float frontage) {
        this.draggedFormationFrontage = frontage;
    }

    /**
     * Spacing between neighbours of one formation: the unit's desired distance, but never less
     * than the width of the body it occupies.
     */
    public double getSameFormationDesiredDistance() {
        return Math.max(this.getDesiredDistance(), this.getCollisionSizeTarget().getBbWidth());
    }

    public boolean hasIdleFacingDirection() {
        return this.hasIdleFacing;
    }

    public float getIdleFacingYaw() {
        return this.idleFacingYaw;
    }

    /**
     * Yaw the unit turns to whenever it stands idle.
     */
    public void setIdleFacingDirection(float yaw) {
        this.hasIdleFacing = true;
        this.idleFacingYaw = Mth.wrapDegrees(yaw);
    }

    public void clearIdleFacingDirection() {
        this.hasIdleFacing = false;
    }

    /**
     * During a formation attack-move the unit keeps its slot and only fights what comes into
     * reach, until the formation unlocks pursuit.
     */
    public boolean shouldDeferPursuitInFormationMoveAttack() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof FormMoveGoal formMove
                && FormationManager.shouldIgnoreCombatEntitiesForPriority(formMove.getCommandPriority())
                && !FormationManager.isMoveAttackPursuitUnlocked(formMove.getFormationUUID());
    }

    // ----------------------------------------------------------------------------------------
    // Combined formation
    // ----------------------------------------------------------------------------------------

    public boolean hasCombinedFormation() {
        return this.getCombinedFormationId() != null;
    }

    /**
     * Places the unit's component at an offset (right and forward of the combined centre) and
     * relative facing; joining also takes over the remembered attack strategy.
     */
    public void assignCombinedFormation(UUID combinedId, UUID componentId, double offsetRight, double offsetForward,
                                        float relativeFacingYaw, Vec3 logicalCenter, float facingYaw) {
        this.entityData.set(COMBINED_FORMATION_ID, Optional.ofNullable(combinedId));
        this.combinedFormationComponentId = componentId;
        this.combinedFormationOffsetRight = offsetRight;
        this.combinedFormationOffsetForward = offsetForward;
        this.combinedFormationRelativeFacingYaw = relativeFacingYaw;
        this.combinedFormationCenter = logicalCenter;
        this.combinedFormationFacingYaw = facingYaw;
        this.queuedCombinedFormationCenter = logicalCenter;
        this.queuedCombinedFormationFacingYaw = facingYaw;
        FormationCombatStrategy.synchronize(this);
    }

    public void clearCombinedFormation() {
        this.entityData.set(COMBINED_FORMATION_ID, Optional.empty());
        this.entityData.set(COMBINED_FORMATION_SLOT, new CompoundTag());
        this.combinedFormationComponentId = null;
        this.combinedFormationOffsetRight = 0.0D;
        this.combinedFormationOffsetForward = 0.0D;
        this.combinedFormationRelativeFacingYaw = 0.0F;
        this.combinedFormationCenter = null;
        this.combinedFormationFacingYaw = 0.0F;
        this.queuedCombinedFormationCenter = null;
        this.queuedCombinedFormationFacingYaw = 0.0F;
    }

    @Nullable
    public UUID getCombinedFormationId() {
        return this.entityData.get(COMBINED_FORMATION_ID).orElse(null);
    }

    @Nullable
    public UUID getCombinedFormationComponentId() {
        return this.combinedFormationComponentId;
    }

    @Nullable
    public Vec3 getCombinedFormationCenter() {
        return this.combinedFormationCenter;
    }

    public void setCombinedFormationCenter(Vec3 center) {
        this.combinedFormationCenter = center;
    }

    public float getCombinedFormationFacingYaw() {
        return this.combinedFormationFacingYaw;
    }

    public void setCombinedFormationFacingYaw(float facingYaw) {
        this.combinedFormationFacingYaw = facingYaw;
    }

    @Nullable
    public Vec3 getQueuedCombinedFormationCenter() {
        return this.queuedCombinedFormationCenter;
    }

    public void setQueuedCombinedFormationCenter(Vec3 center) {
        this.queuedCombinedFormationCenter = center;
    }

    public float getQueuedCombinedFormationFacingYaw() {
        return this.queuedCombinedFormationFacingYaw;
    }

    public void setQueuedCombinedFormationFacingYaw(float facingYaw) {
        this.queuedCombinedFormationFacingYaw = facingYaw;
    }

    public double getCombinedFormationOffsetRight() {
        return this.combinedFormationOffsetRight;
    }

    public double getCombinedFormationOffsetForward() {
        return this.combinedFormationOffsetForward;
    }

    public float getCombinedFormationRelativeFacingYaw() {
        return this.combinedFormationRelativeFacingYaw;
    }

    public boolean hasCombinedFormationLogicalSlot() {
        return this.entityData.get(COMBINED_FORMATION_SLOT).getBoolean("Has");
    }

    /**
     * Stores the slot in synced data so the client can draw the combined layout.
     */
    public void setCombinedFormationLogicalSlot(Vec3 logicalTarget, Vec3 centerWorld, float facingYaw) {
        CompoundTag slot = new CompoundTag();
        if (logicalTarget != null && centerWorld != null) {
            slot.putBoolean("Has", true);
            putVec3(slot, "Slot", logicalTarget);
            putVec3(slot, "Center", centerWorld);
            slot.putFloat("Yaw", facingYaw);
        }
        this.entityData.set(COMBINED_FORMATION_SLOT, slot);
    }

    @Nullable
    public Vec3 getCombinedFormationLogicalWorldPosition() {
        CompoundTag slot = this.entityData.get(COMBINED_FORMATION_SLOT);
        return slot.getBoolean("Has") ? getVec3(slot, "Slot") : null;
    }

    @Nullable
    public Vec3 getCombinedFormationLogicalWorldCenter() {
        CompoundTag slot = this.entityData.get(COMBINED_FORMATION_SLOT);
        return slot.getBoolean("Has") ? getVec3(slot, "Center") : null;
    }

    public float getCombinedFormationLogicalFacingYaw() {
        CompoundTag slot = this.entityData.get(COMBINED_FORMATION_SLOT);
        return slot.getBoolean("Has") ? slot.getFloat("Yaw") : this.combinedFormationFacingYaw;
    }

    private static void putVec3(CompoundTag tag, String key, Vec3 value) {
        ListTag list = new ListTag();
        list.add(net.minecraft.nbt.DoubleTag.valueOf(value.x));
        list.add(net.minecraft.nbt.DoubleTag.valueOf(value.y));
        list.add(net.minecraft.nbt.DoubleTag.valueOf(value.z));
        tag.put(key, list);
    }

    @Nullable
    private static Vec3 getVec3(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_LIST)) {
            return null;
        }
        ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        return list.size() == 3 ? new Vec3(list.getDouble(0), list.getDouble(1), list.getDouble(2)) : null;
    }

    // ----------------------------------------------------------------------------------------
    // Navigation, pathing and cross-domain movement
    // ----------------------------------------------------------------------------------------

    /**
     * Plain navigation targets are logical (command-space) positions; they are projected to the
     * world and, inside a moving sub-level, into the space the unit walks in.
     */
    @Nullable
    public Vec3 resolveNavigationTarget(Vec3 target) {
        if (target == null) {
            return null;
        }
        Vec3 world = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), target);
        return SableEntityRotationCompat.isInSableSubLevel(this)
                ? SableEntityRotationCompat.getPositionInEntitySubLevel(this, world) : world;
    }

    @Nullable
    public BlockPos resolveNavigationTarget(BlockPos target) {
        if (target == null) {
            return null;
        }
        Vec3 resolved = this.resolveNavigationTarget(Vec3.atBottomCenterOf(target));
        return resolved == null ? null : BlockPos.containing(resolved);
    }

    /**
     * The body whose position paths are measured from: the root vehicle while riding.
     */
    public Entity getPathingPositionTarget() {
        return this.isPassenger() ? this.getRootVehicle() : this;
    }

    /**
     * The body whose footprint paths must fit: a mount that is not a unit of its own, else the
     * unit itself.
     */
    public Entity getCollisionSizeTarget() {
        Entity vehicle = this.getVehicle();
        return vehicle != null && !(vehicle instanceof BaseCombatEntity) ? vehicle : this;
    }

    /**
     * Units walk on their own, or steer a mount; units carried by another unit (crews, seated
     * engineers) move with it.
     */
    public boolean canUseIndependentNavigation() {
        Entity vehicle = this.getVehicle();
        return vehicle == null
                || vehicle instanceof Mob && !(vehicle instanceof BaseCombatEntity) && vehicle.getControllingPassenger() == this;
    }

    /**
     * Distance the unit keeps from other units; collisions closer than this push it away.
     */
    @Override
    public double getDesiredDistance() {
        return Double.isNaN(this.desiredDistance) ? DEFAULT_DESIRED_DISTANCE : this.desiredDistance;
    }

    public void setDesiredDistance(double desiredDistance) {
        this.desiredDistance = desiredDistance;
    }

    /**
     * Spacing a mount carrying this unit keeps: at least a horse's own 1.5 blocks.
     */
    public double getMountedCollisionDesiredDistance() {
        return Math.max(this.getDesiredDistance(), 1.5D);
    }

    /**
     * Ships (and others returning true) never push apart for spacing.
     */
    protected boolean shouldIgnoreDesiredDistanceCollision() {
        return false;
    }

    /**
     * Commanded units climb full blocks along their paths.
     */
    public float commandedMaxUpStep() {
        return Math.max(1.0F, this.maxUpStep());
    }

    /**
     * Steering straight at a point, without a path, is allowed for a nearby point with a clear,
     * walkable line to it, such as a deck edge next to the shore.
     */
    public boolean canUseDirectResolvedMovement(Vec3 target) {
        if (target == null || !Double.isFinite(target.x) || !Double.isFinite(target.y) || !Double.isFinite(target.z)
                || !this.canUseIndependentNavigation() || this.isArmyRecallFrozen()) {
            return false;
        }
        Entity body = this.getPathingPositionTarget();
        Vec3 from = SableEntityRotationCompat.getEntityWorldPosition(body);
        Vec3 to = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), target);
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        if (dx * dx + dz * dz > 16.0D * 16.0D || Math.abs(to.y - from.y) > 4.0D) {
            return false;
        }
        Vec3 start = from.add(0.0D, Math.min(1.0D, body.getBbHeight() * 0.5D), 0.0D);
        Vec3 end = to.add(0.0D, Math.min(1.0D, body.getBbHeight() * 0.5D), 0.0D);
        BlockHitResult hit = this.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Starts or refreshes direct steering towards a point; it lasts 40 ticks unless refreshed and
     * ends on arrival. Returns whether steering is now active.
     */
    public boolean updateDirectResolvedMovement(Vec3 target, double speed) {
        if (!this.canUseDirectResolvedMovement(target)) {
            return false;
        }
        this.directMovementTarget = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), target);
        this.directMovementSpeed = speed;
        this.directMovementTicks = 40;
        return true;
    }

    public boolean isCrossDomainMovementActive() {
        return this.directMovementTarget != null;
    }

    /**
     * A target inside a moving sub-level while the unit is outside it, or the other way round.
     */
    public boolean isCrossDomainTarget(BlockPos target) {
        return target != null && SableEntityRotationCompat.isInSableSubLevel(this.level(), target)
                != SableEntityRotationCompat.isInSableSubLevel(this);
    }

    public void stopCrossDomainMovement() {
        if (this.directMovementTarget == null) {
            return;
        }
        this.directMovementTarget = null;
        this.directMovementTicks = 0;
        if (this.getMoveControl() instanceof LadderAwareMoveControl control) {
            control.clearMoveTarget();
        }
    }

    private void tickDirectMovement() {
        if (this.directMovementTarget == null) {
            return;
        }
        Entity body = this.getPathingPositionTarget();
        Vec3 position = SableEntityRotationCompat.getEntityWorldPosition(body);
        double dx = this.directMovementTarget.x - position.x;
        double dz = this.directMovementTarget.z - position.z;
        if (--this.directMovementTicks <= 0 || dx * dx + dz * dz < 0.25D || this.isArmyRecallFrozen()) {
            this.stopCrossDomainMovement();
            return;
        }
        this.getMoveControl().setWantedPosition(this.directMovementTarget.x, this.directMovementTarget.y,
                this.directMovementTarget.z, this.directMovementSpeed);
    }

    /**
     * Naval targets are approached only when the surface analysis finds a way over to them.
     */
    public boolean canApproachNavalCombatTarget(LivingEntity target) {
        return CombatTargetAccess.mayApproachNaval(this, target);
    }

    public NavyPositionTargets getNavyPositionTargets() {
        return this.navyPositionTargets;
    }

    /**
     * A ship set this unit back on solid ground: it forgets its water rescue and old movement and
     * takes the landing spot as home.
     */
    public void restoreAfterNavalPassengerRecovery() {
        NavyWaterRescue.forget(this);
        this.stopCrossDomainMovement();
        this.getNavigation().stop();
        this.returningHomeMovement = false;
        this.navyHomeAnchor = null;
        this.setHomePosition(this.blockPosition());
    }

    public void logMoveAttackNavigationWrite(String source, Object position, double speed) {
        if (HywLogger.ENABLE_MOVE_ATTACK_NAV_DEBUG && !this.level().isClientSide() && this.isMoveAttackCommandActive()
                && this.tickCount % HywLogger.MOVE_ATTACK_NAV_LOG_INTERVAL_TICKS == 0) {
            HywLogger.LOGGER.info("MoveAttackNav | write unit={} move={} source={} pos={} speed={} target={}",
                    this.getUUID(), this.moveCommandId, source, position, speed, this.hywTarget == null ? null : this.hywTarget.getUUID());
        }
    }

    public void logMoveAttackNavEvent(String event, LivingEntity target, boolean allowed) {
        if (HywLogger.ENABLE_MOVE_ATTACK_NAV_DEBUG && !this.level().isClientSide()) {
            HywLogger.LOGGER.info("MoveAttackNav | event unit={} event={} target={} allowed={}",
                    this.getUUID(), event, target == null ? null : target.getUUID(), allowed);
        }
    }

    /**
     * A jump along a horizontal direction (a raider's leap at its target).
     */
    public void performDirectionalLeap(Vec3 direction, double horizontalSpeed, double verticalSpeed) {
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 1.0E-8D) {
            return;
        }
        Vec3 motion = horizontal.normalize().scale(horizontalSpeed);
        this.setDeltaMovement(motion.x, verticalSpeed, motion.z);
        this.hasImpulse = true;
        float yaw = (float) (Mth.atan2(horizontal.z, horizontal.x) * (180.0F / Math.PI)) - 90.0F;
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
    }

    // ----------------------------------------------------------------------------------------
    // Targeting
    // ----------------------------------------------------------------------------------------

    @Nullable
    public LivingEntity getHywTarget() {
        return this.hywTarget;
    }

    /**
     * The unit's own target slot, beside the vanilla one. A change is reported to the combat alert
     * coordinator (which shares it with allies after a delay); losing the target starts the short
     * pause after which combat movement may resume.
     */
    public void setHywTarget(LivingEntity target) {
        LivingEntity previous = this.hywTarget;
        this.hywTarget = target;
        if (this.entityData.get(HAS_TARGET) != (target != null)) {
            this.entityData.set(HAS_TARGET, target != null);
        }
        if (previous != target && !this.level().isClientSide) {
            if (target == null) {
                this.targetLostAt = this.level().getGameTime();
            } else {
                this.targetLostAt = Long.MIN_VALUE;
            }
            if (previous != null && target != previous && this.forceAttackTarget && !(target != null && this.isCurrentForcedCommandTarget(target))) {
                this.forceAttackTarget = false;
            }
            CombatAlertCoordinator.onTargetChanged(this, previous, target);
        }
    }

    private boolean isCurrentForcedCommandTarget(LivingEntity target) {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof minelio.hundred_years_war.main.entity.goals.CommandedGoal commanded
                && commanded.getCommandMarkerEntity() == target;
    }

    /**
     * The target only while the unit may chase it: not during a strict move, a hold, or a deferred
     * formation attack-move, and not when the last reachability check refused pursuit.
     */
    @Nullable
    public LivingEntity getHywTargetForPursuitMovement() {
        LivingEntity target = this.hywTarget;
        if (target == null || !target.isAlive() || target.isRemoved()
                || this.commandHold || this.isHolding() || this.isStrictMoveCommandActive()
                || !this.isValidOrForcedAttackTarget(target)) {
            return null;
        }
        if (this.moveAttackReachabilityTarget == target && !this.moveAttackReachabilityAllowed) {
            return null;
        }
        if (this.shouldDeferPursuitInFormationMoveAttack() && !this.isTargetWithinAttackRange(target)) {
            return null;
        }
        return target;
    }

    /**
     * Synced, so models can raise weapons while the unit has a target.
     */
    public boolean getHasTarget() {
        return this.entityData.get(HAS_TARGET);
    }

    /**
     * Whether the unit may pick this entity as a target on its own. Relations decide for owned
     * entities; unowned monsters are fought unless hostile units are friendly to them, and other
     * unowned creatures only when listed in the target list or by aggressive hostile units.
     */
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (!this.isBasicAttackTarget(potentialTarget)
                || this.attackStrategy == AttackStrategy.CEASE_FIRE
                || this instanceof NonCombatUnit
                || CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(potentialTarget)
                || ServerRelationHelper.isRelationProtected(this, potentialTarget)
                || CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(this, potentialTarget)
                || CombatTargetingHelper.isHostileAllyTarget(this, potentialTarget)) {
            return false;
        }
        if (potentialTarget instanceof Creeper && !(this instanceof RangedAttackMob)
                && !ServerModConfig.INSTANCE.isAllowMeleeAttackCreeper()) {
            return false;
        }
        if (CombatTargetingHelper.isListedTarget(this, potentialTarget)
                || CombatTargetingHelper.shouldAggressiveHostileUnitAttack(this, potentialTarget)) {
            return true;
        }
        if (ServerRelationHelper.getRelationUUID(potentialTarget) == null) {
            if (this.attackStrategy == AttackStrategy.INDISCRIMINATE) {
                return !CombatTargetingHelper.isPassiveNaturalCreature(potentialTarget);
            }
            return potentialTarget instanceof Enemy && !CombatTargetingHelper.isHostileEnemyMode(this);
        }
        return ServerRelationHelper.isEnemyRelation(this, potentialTarget)
                || this.attackStrategy == AttackStrategy.INDISCRIMINATE
                && !ServerRelationHelper.hasSameRelationOwner(this, potentialTarget);
    }

    /**
     * Checks every target must pass, forced or not: alive, here, not vetoed and not blacklisted.
     */
    private boolean isBasicAttackTarget(LivingEntity target) {
        if (target == null || target == this || !target.isAlive() || target.isRemoved() || target.level() != this.level()) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !CombatTargetingHelper.isCombatTargetingDisabled(this, target)
                && !CombatTargetingHelper.isBlacklistedTarget(this, target);
    }

    /**
     * A target given by an attack order is kept even when the unit would not pick it itself.
     */
    public boolean isValidOrForcedAttackTarget(LivingEntity target) {
        if (this.isCurrentForcedAttackTarget(target)) {
            return this.isBasicAttackTarget(target);
        }
        return this.isValidTarget(target);
    }

    /**
     * The unit's current or vanilla target; siege engines only prepare shots at these.
     */
    public boolean isKnownCombatTarget(LivingEntity target) {
        return target != null && (target == this.hywTarget || target == this.getTarget());
    }

    public boolean canAcquireScannedTarget(LivingEntity candidate) {
        return candidate != null && candidate != this
                && !this.forceAttackTarget
                && this.attackStrategy != AttackStrategy.CEASE_FIRE
                && this.canExecuteCombatLogic()
                && CombatTargetAccess.evaluate(this, candidate).selectable();
    }

    public boolean hasCombatTargetVisibility(LivingEntity target) {
        return target != null && (this.hasLineOfSight(target) || this.canTrackTargetWithoutLineOfSight(target));
    }

    /**
     * Lobbing weapons keep targets they cannot see as long as a lob can reach them.
     */
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        return false;
    }

    public boolean isForceAttackTarget() {
        return this.forceAttackTarget;
    }

    public void setForceAttackTarget(boolean forceAttackTarget) {
        this.forceAttackTarget = forceAttackTarget;
    }

    public boolean isCurrentForcedAttackTarget(LivingEntity target) {
        return this.forceAttackTarget && target != null && target == this.hywTarget;
    }

    public void markCombatTargetLost() {
        this.targetLostAt = this.level().getGameTime();
        this.clearMoveAttackPursuitReachability();
    }

    /**
     * During an attack-move, only a target the unit is actually fighting slows the formation.
     */
    public boolean shouldCountCurrentTargetAsMoveAttackCombat() {
        LivingEntity target = this.hywTarget;
        return target != null && target.isAlive() && this.isValidOrForcedAttackTarget(target)
                && this.isTargetWithinAttackRange(target);
    }

    // ----------------------------------------------------------------------------------------
    // Combat movement policy
    // ----------------------------------------------------------------------------------------

    /**
     * Every strategy but DEFAULT and CEASE_FIRE lets the unit manoeuvre on its own in combat.
     */
    public boolean isAutoCombatStrategy() {
        return this.attackStrategy == AttackStrategy.FREE_FIGHT
                || this.attackStrategy == AttackStrategy.FREE_ROAM
                || this.attackStrategy == AttackStrategy.INDISCRIMINATE;
    }

    public AttackStrategy getAttackStrategy() {
        return this.attackStrategy;
    }

    /**
     * A cease-fire drops the current automatic target at once.
     */
    public void setAttackStrategy(AttackStrategy strategy) {
        this.attackStrategy = strategy == null ? AttackStrategy.DEFAULT : strategy;
        if (this.attackStrategy == AttackStrategy.CEASE_FIRE && !this.forceAttackTarget && !this.level().isClientSide) {
            this.setHywTarget(null);
            this.setTarget(null);
            this.cancelAttackCycle();
        }
    }

    /**
     * Whether the unit may fight at all right now.
     */
    public boolean canExecuteCombatLogic() {
        return this.isAlive() && !(this instanceof NonCombatUnit)
                && PuppetUtils.mayAttack(this)
                && this.canExecuteCrewDependentLogic();
    }

    /**
     * Whether the unit's AI may act: not frozen by an army recall, not switched off, and for
     * crewed siege weapons only while crewed.
     */
    public boolean canExecuteCrewDependentLogic() {
        if (this.isNoAi() || this.aiDisabledByVehicle || this.isArmyRecallFrozen()) {
            return false;
        }
        if (!this.level().isClientSide && BaseCombatAiControl.isDisabled(this.level().getServer())) {
            return false;
        }
        return !(this instanceof CrewOperatedSiegeWeapon weapon) || weapon.hasOperationalCrew();
    }

    /**
     * Reach of the unit's attack, from the attack-reach attribute.
     */
    public float getAttackReach() {
        AttributeInstance reach = this.getAttribute(HywAttributes.ATTACK_REACH);
        return reach == null ? 3.0F : (float) reach.getValue();
    }

    /**
     * Measured edge to edge: the reach plus half the target's width.
     */
    public boolean isTargetWithinAttackRange(LivingEntity target) {
        if (target == null || !target.isAlive() || target.level() != this.level()) {
            return false;
        }
        double range = this.getAttackReach() + target.getBbWidth() * 0.5D;
        return this.getPathingPositionTarget() == this
                ? this.distanceToSqr(target) <= range * range
                : this.getPathingPositionTarget().distanceToSqr(target) <= (range + 1.0D) * (range + 1.0D);
    }

    /**
     * A melee unit stops to face a target once it is within reach, even while it cannot strike yet
     * (an ally in the way); farther out it keeps closing in.
     */
    public boolean isTargetWithinCombatFacingRange(LivingEntity target) {
        if (target == null || !target.isAlive() || target.level() != this.level()) {
            return false;
        }
        double range = this.getAttackReach() + target.getBbWidth() * 0.5D;
        return this.distanceToSqr(target) <= range * range;
    }

    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive() && !this.shouldSkipBaseRotation();
    }

    /**
     * Horse archers kite: they keep their distance and fall back from enemies that close in.
     */
    public boolean shouldMaintainCombatDistance() {
        return this instanceof RangedAttackMob && this instanceof CavalryUnit && !(this instanceof SiegeUnit)
                && this.isAutoCombatStrategy() && this.allowsRangedCombatMovement()
                && (!(this instanceof MeleeCapableRangedAttacker melee) || melee.isUsingRanged());
    }

    /**
     * Falling back makes sense only from melee enemies, and never while holding.
     */
    public boolean shouldRetreatFromTarget() {
        LivingEntity target = this.hywTarget;
        return target != null && !(target instanceof RangedAttackMob) && !(target instanceof RangedUnit)
                && !this.commandHold && !this.isHolding() && this.canUseIndependentNavigation();
    }

    public double getAutoCombatMinDistance() {
        return Math.max(3.0D, this.getAttackReach() * 0.25D);
    }

    public double getAutoCombatRetreatStopDistance() {
        return Math.max(this.getAutoCombatMinDistance() + 3.0D, this.getAttackReach() * 0.45D);
    }

    public double getAutoCombatRetreatStep() {
        return this instanceof CavalryUnit ? 3.0D : 2.0D;
    }

    public boolean allowsRangedCombatMovement() {
        return this.canUseIndependentNavigation();
    }

    /**
     * For a short while after losing a target the unit stays put instead of walking home, so a
     * new target nearby can be picked up first.
     */
    public boolean shouldPauseCombatMovementAfterTargetLoss() {
        return this.hywTarget == null && this.targetLostAt != Long.MIN_VALUE
                && this.level().getGameTime() - this.targetLostAt < TARGET_LOSS_PAUSE_TICKS;
    }

    /**
     * During an attack-move the unit leaves its route only for targets its formation allows it to
     * chase, never while the formation defers pursuit.
     */
    public boolean isMoveAttackPursuitAllowed(LivingEntity target) {
        if (target == null || !this.isValidOrForcedAttackTarget(target) || this.shouldDeferPursuitInFormationMoveAttack()) {
            return false;
        }
        return this.isCurrentForcedAttackTarget(target) || FormationCombatResponse.allowsPursuit(this, target);
    }

    public boolean needsReturnablePursuitCheck(LivingEntity target) {
        return ReturnableGround.needsPursuitCheck(this, target);
    }

    /**
     * The target being chased by direct steering, which must keep to ground the unit can climb
     * back from.
     */
    @Nullable
    public LivingEntity getReturnableDirectPursuitTarget() {
        LivingEntity target = this.hywTarget;
        return this.directMovementTarget != null && target != null && target.isAlive()
                && target.position().distanceToSqr(this.directMovementTarget) < 4.0D ? target : null;
    }

    public boolean hasMoveAttackPursuitReachability(LivingEntity target) {
        return target != null && this.moveAttackReachabilityTarget == target && this.moveAttackReachabilityAllowed;
    }

    public void setMoveAttackPursuitReachability(LivingEntity target, boolean allowed) {
        this.moveAttackReachabilityTarget = target;
        this.moveAttackReachabilityAllowed = allowed;
    }

    public void clearMoveAttackPursuitReachability() {
        this.moveAttackReachabilityTarget = null;
        this.moveAttackReachabilityAllowed = false;
    }

    /**
     * Blocks or a closed castle gate between the unit's eyes and the target's.
     */
    public boolean isObstructed(LivingEntity target) {
        return target == null || this.isLineToTargetObstructed(target, target.getEyePosition());
    }

    /**
     * A melee strike needs a clear line from the eyes to the target's body.
     */
    public boolean isMeleeAttackObstructed(LivingEntity target) {
        return target == null || this.isLineToTargetObstructed(target, target.getBoundingBox().getCenter());
    }

    private boolean isLineToTargetObstructed(LivingEntity target, Vec3 to) {
        if (target.level() != this.level() || this.isCastleGateObstructed(target)) {
            return true;
        }
        Vec3 from = this.getEyePosition();
        BlockHitResult hit = this.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(from) < to.distanceToSqr(from) - 1.0E-4D;
    }

    public boolean isCastleGateObstructed(LivingEntity target) {
        return ProjectileVisibilityUtils.isCastleGateObstructed(this, target);
    }

    @Nullable
    public CastleGateEntity getCastleGateTarget() {
        return this.castleGateTarget;
    }

    public void setCastleGateTarget(CastleGateEntity gate) {
        this.castleGateTarget = gate;
    }

    // ----------------------------------------------------------------------------------------
    // Combat alert (the formation or the unit reacts to an attack)
    // ----------------------------------------------------------------------------------------

    public boolean isCurrentCommandedCombatAlertMove() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof CombatAlertMovement movement && movement.isCombatAlertMovement();
    }

    public boolean isCurrentCommandedCombatAlertReturnMove() {
        PrioritizedGoal command = this.currentCommandedGoal;
        return command != null && command.goal instanceof CombatAlertMovement movement && movement.isCombatAlertReturnMovement();
    }

    /**
     * Ends the running alert move so another may replace it; false when the running order is not
     * an alert move.
     */
    public boolean clearCurrentCombatAlertMoveCommand() {
        PrioritizedGoal command = this.currentCommandedGoal;
        if (command == null || !(command.goal instanceof CombatAlertMovement movement) || !movement.isCombatAlertMovement()) {
            return false;
        }
        movement.markCombatAlertReplaced();
        this.removeCustomGoal(command.goal);
        return true;
    }

    @Nullable
    public CombatSurfaceTarget getCombatAlertReturnTarget() {
        return this.combatAlertReturnTarget;
    }

    public boolean hasCombatAlertReturnPosition() {
        return this.combatAlertReturnTarget != null;
    }

    public void clearCombatAlertReturnPosition() {
        this.combatAlertReturnTarget = null;
        this.combatAlertObjectiveArrived = false;
    }

    /**
     * The first alert move remembers where the unit stood; chained alerts keep that first spot.
     */
    public void rememberCombatAlertReturnPositionIfAbsent() {
        if (this.combatAlertReturnTarget == null) {
            this.combatAlertReturnTarget = CombatSurfaceTarget.capture(this);
        }
    }

    public void markCombatAlertObjectivePending() {
        this.combatAlertObjectiveArrived = false;
    }

    public void markCombatAlertObjectiveArrived() {
        this.combatAlertObjectiveArrived = true;
    }

    public boolean hasCombatAlertObjectiveArrived() {
        return this.combatAlertObjectiveArrived;
    }

    // ----------------------------------------------------------------------------------------
    // Attack cycle and timing
    // ----------------------------------------------------------------------------------------

    /**
     * Whether the unit can hit or shoot this target from where it stands.
     */
    public boolean canFireAtTarget(LivingEntity target) {
        return target != null && this.isValidOrForcedAttackTarget(target)
                && this.isTargetWithinAttackRange(target)
                && this.canExecuteCombatLogic()
                && !this.shouldMoveOnly();
    }

    /**
     * Whether a ranged unit may start aiming at this target; siege engines narrow it down.
     */
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        return this.canFireAtTarget(target);
    }

    public boolean isAttacking() {
        return this.entityData.get(ATTACKING);
    }

    public void setAttacking(boolean attacking) {
        this.entityData.set(ATTACKING, attacking);
    }

    public boolean getStartAttacking() {
        return this.entityData.get(START_ATTACKING);
    }

    public void setStartAttacking(boolean startAttacking) {
        this.entityData.set(START_ATTACKING, startAttacking);
    }

    public int getAttackAnimationTime() {
        return this.attackAnimationTime;
    }

    public void setAttackAnimationTime(int attackAnimationTime) {
        this.attackAnimationTime = attackAnimationTime;
    }

    public int resolveAttackAnimationTime() {
        return Math.max(1, this.getBaseAttackAnimationTime());
    }

    /**
     * Ticks left until the running attack deals its damage; -1 when none is pending.
     */
    public int getAttackDamageTick() {
        return this.attackDamageTick;
    }

    public void setAttackDamageTick(int attackDamageTick) {
        this.attackDamageTick = attackDamageTick;
    }

    public int resolveAttackDamageTickDelay() {
        return Math.max(0, Math.min(this.getAttackDamageTickDelay(), this.resolveAttackAnimationTime()));
    }

    public int getAttackCoolDown() {
        return this.attackCoolDown;
    }

    public void setAttackCoolDown(int attackCoolDown) {
        this.attackCoolDown = attackCoolDown;
    }

    public int getAttackCoolDownDuration() {
        return Math.max(0, this.getEntityAttackCoolDownDuration());
    }

    /**
     * Length of the attack animation in ticks.
     */
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    /**
     * Ticks from the start of an attack until its damage lands.
     */
    public int getAttackDamageTickDelay() {
        return 5;
    }

    /**
     * Ticks after a hit before the next attack may start.
     */
    public int getEntityAttackCoolDownDuration() {
        return 20;
    }

    protected void onAttackCycleStarted(LivingEntity target, Vec3 targetPosition) {
    }

    protected void onAttackCycleTick(LivingEntity target, Vec3 targetPosition) {
    }

    protected void onAttackCycleStopped() {
    }

    /**
     * Drops the running attack without dealing its damage; the cooldown is left as it is.
     */
    protected void cancelAttackCycle() {
        boolean running = this.aiAttackCycleActive || this.isAttacking();
        this.aiAttackCycleActive = false;
        this.attackCycleTarget = null;
        this.attackCycleAgainstGate = false;
        this.attackCyclePosition = null;
        this.attackAnimationTime = 0;
        this.attackDamageTick = -1;
        this.setAttacking(false);
        this.setStartAttacking(false);
        if (running) {
            this.onAttackCycleStopped();
        }
    }

    public double getDodgeChance() {
        AttributeInstance dodge = this.getAttribute(HywAttributes.DODGE_CHANCE);
        return dodge == null ? 0.0D : dodge.getValue();
    }

    /**
     * Runs the attack on the server each tick. A running cycle counts down to its damage tick and
     * fires there (performRangedAttack for units in ranged mode, doHurtTarget otherwise); the
     * cooldown starts when the damage lands. Without a cycle, a new one starts once the cooldown
     * is over and the target can be attacked from here, or the unit strikes the gate it breaches.
     */
    private void tickAttackCycle() {
        if (this.attackCoolDown > 0) {
            this.attackCoolDown--;
        }
        if (this.aiAttackCycleActive) {
            this.advanceAttackCycle();
            return;
        }
        // A cycle driven by someone else (a player operating an engine) is left alone.
        if (this.attackCoolDown > 0 || this.isAttacking() || !this.canExecuteCombatLogic() || this.shouldMoveOnly()) {
            return;
        }
        if (this instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget()) {
            // A bombard order: fire at the ordered point for as long as it stands.
            Vec3 position = this.getSiegeTargetPosition();
            if (position != null && positionAttackable.canFireAtPosition(position)) {
                this.attackCyclePosition = position;
                this.startAttackCycle(null, false);
            }
            return;
        }
        LivingEntity target = this.getHywTarget();
        if (target != null && target.isAlive() && this.isValidOrForcedAttackTarget(target)) {
            if (this instanceof ExternalCompatAttackMob external && external.usesExternalCompatAttack()) {
                if (this.canFireAtTarget(target)) {
                    external.tryStartExternalCompatAttack(target);
                }
                return;
            }
            boolean ranged = this.isInRangedAttackMode();
            boolean ready = ranged
                    ? this.canPrepareRangedAttackAtTarget(target) && this.canFireAtTarget(target)
                    : this.canFireAtTarget(target) && !this.isMeleeAttackObstructed(target);
            if (ready) {
                this.startAttackCycle(target, false);
            }
            return;
        }
        if (CastleGateEntity.hasBreachCapability(this) && CastleGateMeleeAttackGoal.isStrikingGate(this)) {
            this.startAttackCycle(null, true);
        }
    }

    private void startAttackCycle(@Nullable LivingEntity target, boolean againstGate) {
        this.aiAttackCycleActive = true;
        this.attackCycleTarget = target;
        this.attackCycleAgainstGate = againstGate;
        this.attackAnimationTime = this.resolveAttackAnimationTime();
        this.attackDamageTick = this.resolveAttackDamageTickDelay();
        this.setAttacking(true);
        this.setStartAttacking(true);
        if (this.formationUUID != null && this.isMoveAttackCommandActive()) {
            // Once a member of an attack-moving formation engages, the formation may pursue.
            FormationManager.unlockMoveAttackPursuit(this.formationUUID);
        }
        this.onAttackCycleStarted(target, this.attackTargetPosition(target));
        if (this.attackDamageTick == 0) {
            this.fireAttackCycle();
        }
    }

    private void advanceAttackCycle() {
        LivingEntity target = this.attackCycleTarget;
        if (this.attackDamageTick > 0) {
            boolean targetGone = this.attackCyclePosition != null
                    ? !(this instanceof PositionAttackable positionAttackable) || !positionAttackable.hasPositionTarget()
                    : this.attackCycleAgainstGate
                    ? this.castleGateTarget == null || !this.castleGateTarget.isAlive()
                    : target == null || !target.isAlive() || target.isRemoved() || !this.isValidOrForcedAttackTarget(target);
            if (targetGone || !this.canExecuteCombatLogic()) {
                this.cancelAttackCycle();
                return;
            }
            if (target != null && this.shouldFaceCombatTarget(target)) {
                this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            this.attackDamageTick--;
            this.onAttackCycleTick(target, this.attackTargetPosition(target));
            if (this.attackDamageTick == 0) {
                this.fireAttackCycle();
            }
        }
        if (this.attackAnimationTime > 0) {
            this.attackAnimationTime--;
        }
        if (this.attackAnimationTime <= 0 && this.attackDamageTick <= 0) {
            this.aiAttackCycleActive = false;
            this.attackCycleTarget = null;
            this.attackCycleAgainstGate = false;
            this.attackCyclePosition = null;
            this.attackDamageTick = -1;
            this.setAttacking(false);
            this.setStartAttacking(false);
            this.onAttackCycleStopped();
        }
    }

    private void fireAttackCycle() {
        this.attackDamageTick = -1;
        this.attackCoolDown = this.getAttackCoolDownDuration();
        if (this.attackCyclePosition != null) {
            if (this instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget()) {
                Vec3 position = this.getSiegeTargetPosition();
                if (position != null && positionAttackable.canFireAtPosition(position)) {
                    positionAttackable.performPositionAttack(position, 1.0F);
                    this.applyAttackEquipmentWear();
                }
            }
            return;
        }
        if (this.attackCycleAgainstGate) {
            CastleGateEntity gate = this.castleGateTarget;
            if (gate != null && gate.isAlive() && gate.canMeleeHit(this)) {
                this.swing(InteractionHand.MAIN_HAND);
                this.doHurtTarget(gate);
            }
            return;
        }
        LivingEntity target = this.attackCycleTarget;
        if (target == null || !target.isAlive()) {
            return;
        }
        if (this.isInRangedAttackMode() && this instanceof RangedAttackMob rangedAttacker) {
            if (this.canFireAtTarget(target)) {
                rangedAttacker.performRangedAttack(target, 1.0F);
                this.applyAttackEquipmentWear();
            }
        } else if (this.isTargetWithinAttackRange(target) && !this.isMeleeAttackObstructed(target)) {
            this.swing(InteractionHand.MAIN_HAND);
            this.doHurtTarget(target);
        }
    }

    private boolean isInRangedAttackMode() {
        return this instanceof RangedAttackMob
                && (!(this instanceof MeleeCapableRangedAttacker melee) || melee.isUsingRanged());
    }

    @Nullable
    private Vec3 attackTargetPosition(@Nullable LivingEntity target) {
        if (this.attackCyclePosition != null) {
            return this.attackCyclePosition;
        }
        Vec3 siegeTarget = this.getSiegeTargetPosition();
        if (siegeTarget != null) {
            return siegeTarget;
        }
        return target == null ? null : target.position();
    }

    // ----------------------------------------------------------------------------------------
    // Generic charge, combat sounds, compat combat, shields
    // ----------------------------------------------------------------------------------------

    /**
     * Melee foot units with the generic charge attributes run at their target for a few seconds.
     */
    public boolean canUseGenericCharge() {
        return !(this instanceof NonCombatUnit) && !(this instanceof SiegeUnit) && !this.isInRangedAttackMode()
                && !this.isPassenger() && this.getAttribute(HywAttributes.GENERIC_CHARGE_DISTANCE) != null;
    }

    /**
     * Starts a charge when the target is between the minimum and maximum charge distance and the
     * charge cooldown is over; the unit runs faster until the charge ends.
     */
    public void tryStartGenericCharge() {
        if (this.level().isClientSide || this.isGenericCharging() || this.genericChargeCooldown > 0
                || !this.canUseGenericCharge() || !this.onGround()) {
            return;
        }
        LivingEntity target = this.getHywTargetForPursuitMovement();
        if (target == null) {
            return;
        }
        double distance = Math.sqrt(this.distanceToSqr(target));
        double maxDistance = this.getAttributeValue(HywAttributes.GENERIC_CHARGE_DISTANCE);
        double minDistance = Math.max(this.getAttackReach(), this.getAttributeValue(HywAttributes.GENERIC_CHARGE_MIN_DISTANCE));
        if (distance < minDistance || distance > maxDistance) {
            return;
        }
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            ResourceLocation id = chargeSpeedModifierId();
            speed.removeModifier(id);
            double bonus = this.getAttributeValue(HywAttributes.GENERIC_CHARGE_SPEED_MULTIPLIER) - 1.0D;
            if (bonus > 1.0E-6D) {
                speed.addTransientModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        this.genericChargeTicks = Math.max(1, (int) Math.round(this.getAttributeValue(HywAttributes.GENERIC_CHARGE_DURATION) * 20.0D));
        this.entityData.set(GENERIC_CHARGING, true);
        this.playCombatChargeSound();
    }

    public boolean isGenericCharging() {
        return this.entityData.get(GENERIC_CHARGING);
    }

    /**
     * Ends the charge: the speed bonus goes and the charge cooldown starts.
     */
    protected void endGenericCharge() {
        if (!this.isGenericCharging()) {
            return;
        }
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(chargeSpeedModifierId());
        }
        this.genericChargeTicks = 0;
        AttributeInstance cooldown = this.getAttribute(HywAttributes.GENERIC_CHARGE_COOLDOWN);
        this.genericChargeCooldown = cooldown == null ? 200 : (int) Math.round(cooldown.getValue() * 20.0D);
        this.entityData.set(GENERIC_CHARGING, false);
        this.stopCombatChargeSound();
    }

    private void tickGenericCharge() {
        if (this.genericChargeCooldown > 0) {
            this.genericChargeCooldown--;
        }
        if (!this.isGenericCharging()) {
            return;
        }
        LivingEntity target = this.getHywTargetForPursuitMovement();
        if (--this.genericChargeTicks <= 0 || target == null || this.isTargetWithinAttackRange(target) || !this.canUseGenericCharge()) {
            this.endGenericCharge();
        }
    }

    private static ResourceLocation chargeSpeedModifierId() {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "generic_charge_speed");
    }

    protected void playCombatChargeSound() {
        this.combatSounds.onChargeStarted();
    }

    protected void stopCombatChargeSound() {
        this.combatSounds.onChargeEnded();
    }

    protected void playCombatMeleeSound(InteractionHand hand) {
        this.combatSounds.onMeleeAttack(hand);
    }

    protected void playCombatLanceHitSound() {
        this.combatSounds.onLanceHit();
    }

    protected void playCombatLightChargeImpactSound() {
        this.combatSounds.onSpearThrust(true);
    }

    /**
     * Synced: Epic Fight drives this unit's attacks and animations.
     */
    public boolean usingEpicFight() {
        return this.entityData.get(USING_EPIC_FIGHT);
    }

    public boolean usingBetterCombat() {
        return ServerModConfig.INSTANCE.isEnableBetterCombatCompat() && this.allowBetterCombatAttack()
                && ModList.get().isLoaded("bettercombat");
    }

    protected boolean allowEpicFightAttack() {
        return true;
    }

    protected boolean allowBetterCombatAttack() {
        return true;
    }

    /**
     * Combo step reported by Better Combat's client animation, used to pick the next swing.
     */
    public void setComboCount(int comboCount) {
        this.comboCount = Math.max(0, comboCount);
    }

    public boolean isDefensiveBlockPoseActive() {
        return this.entityData.get(DEFENSIVE_BLOCK_POSE);
    }

    public boolean isShieldRaisedAbove() {
        return this.entityData.get(SHIELD_RAISED_ABOVE);
    }

    public ShieldUseMode getShieldUseMode() {
        return ShieldUseMode.fromId(this.entityData.get(SHIELD_USE_MODE));
    }

    /**
     * Which sides the unit's shield covers, synced so the client cycles from it; DISABLED lowers it
     * for good.
     */
    public void setShieldUseMode(ShieldUseMode shieldUseMode) {
        this.entityData.set(SHIELD_USE_MODE, (shieldUseMode == null ? ShieldUseMode.AUTO : shieldUseMode).getId());
        if (shieldUseMode == ShieldUseMode.DISABLED) {
            this.defensivePoseTicks = 0;
            this.entityData.set(DEFENSIVE_BLOCK_POSE, false);
        }
    }

    private boolean hasUsableShield() {
        return this instanceof UseShield && WeaponTypeHelper.isShieldLikeItem(this.getOffhandItem())
                && !this.isRepairStowedEquipment(this.getOffhandItem());
    }

    /**
     * A shield bearer blocks hits from the sides its shield mode covers, with the block-chance
     * attribute as the odds; a block takes off the block-damage-reduction share and raises the
     * shield for a moment.
     */
    private float applyShieldBlock(DamageSource source, float amount) {
        if (!this.hasUsableShield() || this.getShieldUseMode() == ShieldUseMode.DISABLED || source.getEntity() == null && source.getDirectEntity() == null) {
            return amount;
        }
        DefensiveDirection.Side side = DefensiveDirection.classify(this, source);
        boolean covered = switch (this.getShieldUseMode()) {
            case AUTO -> side != DefensiveDirection.Side.NONE;
            case FRONT -> side == DefensiveDirection.Side.FRONT;
            case ABOVE -> side == DefensiveDirection.Side.ABOVE;
            case DISABLED -> false;
        };
        AttributeInstance chance = this.getAttribute(HywAttributes.BLOCK_CHANCE);
        if (!covered || chance == null || this.random.nextDouble() >= chance.getValue()) {
            return amount;
        }
        AttributeInstance reduction = this.getAttribute(HywAttributes.BLOCK_DAMAGE_REDUCTION);
        double kept = 1.0D - (reduction == null ? HywAttributes.DEFAULT_BLOCK_DAMAGE_REDUCTION : reduction.getValue());
        this.defensivePoseTicks = DEFENSIVE_POSE_TICKS;
        this.entityData.set(DEFENSIVE_BLOCK_POSE, true);
        if (side == DefensiveDirection.Side.ABOVE) {
            this.entityData.set(SHIELD_RAISED_ABOVE, true);
        }
        this.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.8F + this.random.nextFloat() * 0.4F);
        return (float) (amount * Math.max(0.0D, kept));
    }

    private void tickDefensivePose() {
        if (this.defensivePoseTicks > 0 && --this.defensivePoseTicks == 0) {
            this.entityData.set(DEFENSIVE_BLOCK_POSE, false);
        }
        boolean raisedAbove = this.defensivePoseTicks > 0 && this.entityData.get(SHIELD_RAISED_ABOVE)
                || this.getShieldUseMode() == ShieldUseMode.ABOVE && this.hasUsableShield();
        if (this.entityData.get(SHIELD_RAISED_ABOVE) != raisedAbove) {
            this.entityData.set(SHIELD_RAISED_ABOVE, raisedAbove);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Siege-weapon support
    // ----------------------------------------------------------------------------------------

    /**
     * Direction the unit's weapon faces; turrets override it with their turret yaw.
     */
    public float getCurrentRot() {
        return this.yBodyRot;
    }

    public float getTargetRot() {
        return this.targetRot;
    }

    /**
     * Degrees per tick a turret may turn.
     */
    public float getRotationLimit() {
        return 10.0F;
    }

    /**
     * Point the weapon aims at: a bombard position, else the target's position.
     */
    @Nullable
    protected Vec3 getSiegeTargetPosition() {
        if (this instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget()) {
            return SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), positionAttackable.getPositionTarget());
        }
        LivingEntity target = this.getHywTarget();
        return target == null ? null : target.position();
    }

    /**
     * Siege engines turn toward their siege target by at most getRotationLimit degrees a tick,
     * carrying the body along; their canFireAtPosition compares targetRot and currentRot. Without
     * a target the turret follows the body, so a moving engine keeps its heading.
     */
    private void tickTurretRotation() {
        if (!(this instanceof SiegeUnit)) {
            return;
        }
        Vec3 aim = this.getSiegeTargetPosition();
        if (aim == null) {
            this.currentRot = this.targetRot = this.yBodyRot;
            return;
        }
        this.targetRot = (float) (Mth.atan2(aim.z - this.getZ(), aim.x - this.getX()) * Mth.RAD_TO_DEG) - 90.0F;
        float limit = this.getRotationLimit();
        this.currentRot = Mth.wrapDegrees(this.currentRot + Mth.clamp(Mth.wrapDegrees(this.targetRot - this.currentRot), -limit, limit));
        this.setYRot(this.currentRot);
        this.setYBodyRot(this.currentRot);
        this.setYHeadRot(this.currentRot);
    }

    /**
     * A siege engine's body is its yaw, on the client's copy too: the turret turns the yaw, and the
     * riders' seats and the model's wheels follow the body.
     */
    @Override
    protected BodyRotationControl createBodyControl() {
        if (!(this instanceof SiegeUnit)) {
            return super.createBodyControl();
        }
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                BaseCombatEntity.this.yBodyRot = BaseCombatEntity.this.getYRot();
            }
        };
    }

    /**
     * An unowned engine without crew; anyone may take it over.
     */
    public boolean isNeutralUncrewedSiegeWeapon() {
        return this instanceof CrewOperatedSiegeWeapon weapon && !weapon.hasOperationalCrew()
                && (this.getOwnerUUID() == null || ServerRelationHelper.isUnownedSiege(this));
    }

    public boolean isAutomaticSiegeMountBlocked() {
        return this.level().getGameTime() < this.siegeAutoMountBlockedUntil;
    }

    /**
     * An engineer taken off an engine by hand does not climb back on by itself for a while.
     */
    public void beginManualSiegeDismountCooldown() {
        this.siegeAutoMountBlockedUntil = this.level().getGameTime() + MANUAL_SIEGE_DISMOUNT_COOLDOWN_TICKS;
    }

    /**
     * A unit seated on a siege engine only turns to its target; the engine does the moving.
     */
    public boolean shouldUseMountedSiegeLookOnlyCombat(LivingEntity target) {
        return target != null && this.getVehicle() instanceof BaseCombatEntity vehicle && vehicle instanceof SiegeUnit;
    }

    public float getTeamIndicatorHeight() {
        return this.getBbHeight() + 0.5F;
    }

    public float getTeamIndicatorSize() {
        return 1.0F;
    }

    public float getEntityControlUiScale() {
        return 1.0F;
    }

    /**
     * Hides the unit for a few ticks, for instance while it is set down from an engine.
     */
    public void setShouldRender(boolean shouldRender) {
        this.entityData.set(SHOULD_RENDER, shouldRender);
        this.hiddenRenderTicks = shouldRender ? 0 : 3;
    }

    @Override
    public boolean shouldRender(double x, double y, double z) {
        return this.entityData.get(SHOULD_RENDER) && super.shouldRender(x, y, z);
    }

    // ----------------------------------------------------------------------------------------
    // Equipment level and JSON loadout
    // ----------------------------------------------------------------------------------------

    @Override
    public int getEquipmentLevel() {
        return this.entityData.get(EQUIPMENT_LEVEL);
    }

    /**
     * Stored only after normalisation to a tier the unit type supports.
     */
    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.entityData.set(EQUIPMENT_LEVEL, this.normalizeTier(equipmentLevel));
    }

    /**
     * Rolls the unit's loadout for a tier from its equipment JSON (or the built-in default when
     * the JSON has no such level). Everything equipped this way becomes the unit's intrinsic
     * loadout: it is recorded per slot, drops only rarely, and can be hidden.
     */
    @Override
    public void setEquipment(int level) {
        int tier = this.normalizeTier(level);
        this.setEquipmentLevel(tier);
        this.intrinsicEquipment.clear();
        this.stowedEquipment.clear();
        EquipmentData data = EquipmentDataCache.load(this.getClass(), this.getEquipmentJsonPath());
        EquipmentLevelData levelData = data == null || data.getLevels() == null ? null : data.getLevels().get(String.valueOf(tier));
        if (levelData != null) {
            this.setEquipmentFromLevelData(levelData);
        } else {
            this.setDefaultEquipment();
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                ItemStack intrinsic = this.loadIntrinsicEquipment(UnitHeraldry.apply(this, stack)); // French and English shields bear their arms
                this.setItemSlot(slot, intrinsic);
                this.intrinsicEquipment.put(slot, intrinsic.copy());
            }
            this.setDropChance(slot, 0.0F);
        }
        this.syncIntrinsicEquipmentVisibility();
    }

    /**
     * The default loadout first, then every slot the level lists options for is rolled from them.
     */
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        this.setDefaultEquipment();
        this.rollSlot(EquipmentSlot.MAINHAND, levelData.getMainHand());
        this.rollSlot(EquipmentSlot.OFFHAND, levelData.getOffHand());
        this.rollSlot(EquipmentSlot.HEAD, levelData.getHead());
        this.rollSlot(EquipmentSlot.CHEST, levelData.getChest());
        this.rollSlot(EquipmentSlot.LEGS, levelData.getLegs());
        this.rollSlot(EquipmentSlot.FEET, levelData.getFeet());
    }

    private void rollSlot(EquipmentSlot slot, List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) {
            return;
        }
        this.setItemSlot(slot, this.createItemStack(this.selectRandomItem(options)));
    }

    /**
     * Weighted pick; the weights need not add up to one. With all weights zero the first option
     * is taken.
     */
    @Nullable
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        double total = 0.0D;
        for (EquipmentOption option : options) {
            total += option.getProbability();
        }
        double roll = this.random.nextDouble() * total;
        double cumulative = 0.0D;
        for (EquipmentOption option : options) {
            cumulative += option.getProbability();
            if (roll <= cumulative) {
                return option;
            }
        }
        return null;
    }

    /**
     * Builds the stack for an option: the item is a weighted pick from item_pool when it has
     * entries, else item (or id); count and the nbt (as the stack's custom data) come from the
     * option. Each enchantment is rolled on its own and duplicates keep the highest passing level.
     * An unknown item id gives an empty stack.
     */
    protected ItemStack createItemStack(EquipmentOption option) {
        if (option == null) {
            return ItemStack.EMPTY;
        }
        if ("tacz_gun".equals(option.getBuilder())) {
            return TaczIntegration.createEquipmentGunItemStack(option, this.random);
        }
        String itemId = option.getResolvedItemId();
        EquipmentWeightedItemData pooled = WeightedPick.pick(option.getItemPool(), EquipmentWeightedItemData::getWeight, this.random);
        if (pooled != null) {
            itemId = pooled.getResolvedItemId();
        }
        if (itemId == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        if (item == Items.AIR) {
            HywLogger.LOGGER.warn("Unknown equipment item {} for {}", itemId, this.getType());
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, option.getCount());
        if (option.getNbt() != null) {
            try {
                ItemStackNbtCompat.setTag(stack, TagParser.parseTag(option.getNbt()));
            } catch (CommandSyntaxException e) {
                HywLogger.LOGGER.warn("Bad equipment nbt {} for {}", option.getNbt(), this.getType());
            }
        }
        IronsSpellbooksIntegration.fillSpellContainer(stack, option.getSpellContainer(), this.getEquipmentLevel(), this.random);
        if (option.getEnchantments() != null) {
            Map<ResourceLocation, Integer> selected = new LinkedHashMap<>();
            for (EnchantmentData enchantment : option.getEnchantments()) {
                double probability = enchantment.getProbability();
                if (probability >= 1.0D || probability > 0.0D && this.random.nextDouble() < probability) {
                    selected.merge(ResourceLocation.parse(enchantment.getEnchantment()), enchantment.getLevel(), Math::max);
                }
            }
            for (Map.Entry<ResourceLocation, Integer> entry : selected.entrySet()) {
                if (!EnchantmentCompat.enchantById(stack, this.registryAccess(), entry.getKey(), entry.getValue())) {
                    HywLogger.LOGGER.warn("Unknown equipment enchantment {} for {}", entry.getKey(), this.getType());
                }
            }
        }
        return stack;
    }

    /**
     * The unit type's folder under hyw/npc plus the equipment file chosen in the server config.
     */
    @Nullable
    protected String getEquipmentJsonPath() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this.getType());
        if (id == null) {
            return null;
        }
        return "hundred_years_war:hyw/npc/" + id.getPath() + "/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    /**
     * Loadout used when the JSON has nothing for the tier; units without one start empty-handed.
     */
    protected void setDefaultEquipment() {
    }

    // ----------------------------------------------------------------------------------------
    // Intrinsic and managed equipment
    // ----------------------------------------------------------------------------------------

    /**
     * Player bodies in freecam carry the player's own gear, so only other units use a loadout.
     */
    public boolean isIntrinsicEquipmentEnabled() {
        return !(this instanceof IPuppet);
    }

    public boolean isIntrinsicEquipmentItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean(INTRINSIC_MARKER_NBT);
    }

    /**
     * Marked stacks, and on the server also stacks equal to a recorded loadout piece that lost
     * the marker.
     */
    public boolean isIntrinsicEquipmentStack(ItemStack stack) {
        if (this.isIntrinsicEquipmentItem(stack)) {
            return true;
        }
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        for (ItemStack intrinsic : this.intrinsicEquipment.values()) {
            if (ItemStack.isSameItemSameComponents(stack, this.clearIntrinsicMarker(intrinsic.copy()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A marked copy with its repair state reset; the as* forms take new equipment in, the load*
     * forms restore saved equipment and keep a stowed flag.
     */
    public ItemStack asIntrinsicEquipment(ItemStack stack) {
        return this.normalizeEquipment(stack, true, true);
    }

    public ItemStack loadIntrinsicEquipment(ItemStack stack) {
        return this.normalizeEquipment(stack, true, false);
    }

    protected ItemStack asExternalEquipment(ItemStack stack) {
        return this.normalizeEquipment(stack, false, true);
    }

    protected ItemStack loadExternalEquipment(ItemStack stack) {
        return this.normalizeEquipment(stack, false, false);
    }

    private ItemStack normalizeEquipment(ItemStack stack, boolean intrinsic, boolean resetRepairState) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack normalized = stack.copy();
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(normalized);
        if (intrinsic) {
            tag.putBoolean(INTRINSIC_MARKER_NBT, true);
        } else {
            tag.remove(INTRINSIC_MARKER_NBT);
        }
        if (resetRepairState || !normalized.isDamageableItem()) {
            tag.remove(REPAIR_STOWED_NBT);
        }
        if (tag.isEmpty()) {
            ItemStackNbtCompat.setTag(normalized, new CompoundTag());
        }
        return normalized;
    }

    public ItemStack getIntrinsicEquipment(EquipmentSlot slot) {
        return this.intrinsicEquipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setIntrinsicEquipment(EquipmentSlot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            this.intrinsicEquipment.remove(slot);
        } else {
            this.intrinsicEquipment.put(slot, this.loadIntrinsicEquipment(stack));
        }
    }

    /**
     * Strips the loadout marker and repair state in place; callers pass copies.
     */
    protected ItemStack clearIntrinsicMarker(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !ItemStackNbtCompat.hasTag(stack)) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag != null) {
            tag.remove(INTRINSIC_MARKER_NBT);
            tag.remove(REPAIR_STOWED_NBT);
            if (tag.isEmpty()) {
                ItemStackNbtCompat.setTag(stack, new CompoundTag());
            }
        }
        return stack;
    }

    protected boolean shouldDropIntrinsicEquipment(EquipmentSlot slot) {
        return ServerModConfig.INSTANCE.isDropEquipment();
    }

    /**
     * A loadout piece drops only on a player kill and a rare roll, badly worn.
     */
    protected void dropHywIntrinsicEquipment(ItemStack stack, int looting, boolean hitByPlayer) {
        if (stack == null || stack.isEmpty() || EnchantmentCompat.hasVanishingCurse(stack) || !hitByPlayer) {
            return;
        }
        if (Math.max(this.random.nextFloat() - looting * 0.01F, 0.0F) >= HYW_DEFAULT_EQUIPMENT_DROP_CHANCE) {
            return;
        }
        ItemStack drop = this.clearIntrinsicMarker(stack.copy());
        if (drop.isDamageableItem()) {
            drop.setDamageValue(drop.getMaxDamage() - this.random.nextInt(1 + this.random.nextInt(Math.max(drop.getMaxDamage() - 3, 1))));
        }
        this.spawnEquipmentDrop(drop);
    }

    protected void spawnEquipmentDrop(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            this.spawnAtLocation(stack);
        }
    }

    public boolean isIntrinsicArmorVisible() {
        return this.entityData.get(INTRINSIC_ARMOR_VISIBLE);
    }

    protected boolean shouldBaseManageDurabilityForSlot(EquipmentSlot slot) {
        return isEquipmentDurabilityEnabled() && (slot != EquipmentSlot.MAINHAND || !this.usesCustomManagedMainhand());
    }

    /**
     * Wears a stack by the amount after Unbreaking, never past one point of durability.
     */
    protected ItemStack damageManagedEquipment(ItemStack stack, int amount) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || amount <= 0 || !isEquipmentDurabilityEnabled()
                || !(this.level() instanceof ServerLevel serverLevel)) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        ItemStack worn = stack.copy();
        int wear = Math.max(0, EnchantmentHelper.processDurabilityChange(serverLevel, worn, amount));
        worn.setDamageValue((int) Math.min(Math.max(worn.getMaxDamage() - 1, 0), (long) worn.getDamageValue() + wear));
        return worn;
    }

    /**
     * Each cycle mends a twentieth of the durability, up to half of it; a stowed piece becomes
     * usable again once it has recovered half of that.
     */
    protected ItemStack repairManagedEquipment(ItemStack stack, long cycles) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || cycles <= 0L || !isEquipmentSelfRepairEnabled()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        ItemStack repaired = stack.copy();
        int targetDamage = Math.max(0, Math.min(repaired.getMaxDamage() - 1, repaired.getMaxDamage() - Math.max(1, repaired.getMaxDamage() / 2)));
        if (repaired.getDamageValue() > targetDamage) {
            long amount = Math.max(1L, cycles * Math.max(1, repaired.getMaxDamage() / 20));
            repaired.setDamageValue((int) Math.max(targetDamage, repaired.getDamageValue() - amount));
        }
        int reachable = Math.max(1, repaired.getMaxDamage() - targetDamage);
        if (this.isRepairStowedEquipment(repaired)
                && repaired.getMaxDamage() - repaired.getDamageValue() >= Math.max(1, (reachable + 1) / 2)) {
            CompoundTag tag = ItemStackNbtCompat.getTag(repaired);
            if (tag != null) {
                tag.remove(REPAIR_STOWED_NBT);
            }
        }
        return repaired;
    }

    protected boolean isBelowLowDurabilityThreshold(ItemStack stack) {
        if (!isEquipmentDurabilityEnabled() || stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return false;
        }
        return (stack.getMaxDamage() - stack.getDamageValue()) * 10 < stack.getMaxDamage();
    }

    protected ItemStack markRepairStowed(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        ItemStack stowed = stack.copy();
        ItemStackNbtCompat.getOrCreateTag(stowed).putBoolean(REPAIR_STOWED_NBT, true);
        return stowed;
    }

    public boolean isRepairStowedEquipment(ItemStack stack) {
        return isEquipmentDurabilityEnabled() && stack != null && !stack.isEmpty() && ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean(REPAIR_STOWED_NBT);
    }

    /**
     * Every landed attack wears the weapon in hand by one point.
     */
    protected void applyAttackEquipmentWear() {
        if (!this.shouldBaseManageDurabilityForSlot(EquipmentSlot.MAINHAND)) {
            return;
        }
        ItemStack weapon = this.getItemBySlot(EquipmentSlot.MAINHAND);
        if (weapon.isEmpty() || !weapon.isDamageableItem()) {
            return;
        }
        ItemStack worn = this.damageManagedEquipment(weapon, 1);
        this.setItemSlot(EquipmentSlot.MAINHAND, worn);
        if (this.isIntrinsicEquipmentItem(worn)) {
            this.intrinsicEquipment.put(EquipmentSlot.MAINHAND, worn.copy());
        }
        this.evaluateManagedEquipmentRepairState();
    }

    /**
     * Hook for units that keep weapons outside the equipment slots (lancers).
     */
    protected void recoverCustomManagedEquipmentDurability(long cycles) {
    }

    protected boolean usesCustomManagedMainhand() {
        return false;
    }

    /**
     * Armour hit by an attack wears like the weapon does.
     */
    private void applyArmorWear(float amount) {
        int wear = Math.max(1, (int) (amount / 4.0F));
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND}) {
            if (!this.shouldBaseManageDurabilityForSlot(slot)) {
                continue;
            }
            ItemStack piece = this.getItemBySlot(slot);
            if (piece.isEmpty() || !piece.isDamageableItem() || slot == EquipmentSlot.OFFHAND && !WeaponTypeHelper.isShieldLikeItem(piece)) {
                continue;
            }
            ItemStack worn = this.damageManagedEquipment(piece, wear);
            this.setItemSlot(slot, worn);
            if (this.isIntrinsicEquipmentItem(worn)) {
                this.intrinsicEquipment.put(slot, worn.copy());
            }
        }
        this.evaluateManagedEquipmentRepairState();
    }

    /**
     * Pieces that fell under a tenth of their durability leave the slots: loadout pieces are
     * flagged in their record, player-given ones are put aside. Empty slots then show whatever is
     * usable again.
     */
    private void evaluateManagedEquipmentRepairState() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!this.shouldBaseManageDurabilityForSlot(slot)) {
                continue;
            }
            ItemStack visible = this.getItemBySlot(slot);
            if (!visible.isEmpty() && this.isBelowLowDurabilityThreshold(visible)) {
                ItemStack stowed = this.markRepairStowed(visible);
                if (this.isIntrinsicEquipmentItem(stowed)) {
                    this.intrinsicEquipment.put(slot, stowed.copy());
                } else {
                    this.stowedEquipment.put(slot, stowed);
                }
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
            ItemStack intrinsic = this.intrinsicEquipment.get(slot);
            if (intrinsic != null && !intrinsic.isEmpty() && this.isBelowLowDurabilityThreshold(intrinsic)
                    && !this.isRepairStowedEquipment(intrinsic)) {
                this.intrinsicEquipment.put(slot, this.markRepairStowed(intrinsic));
            }
        }
        this.syncIntrinsicEquipmentVisibility();
    }

    /**
     * Repairs shown, recorded and stowed pieces by the given cycles and shows those usable again.
     */
    private void recoverManagedEquipmentDurability(long cycles) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!this.shouldBaseManageDurabilityForSlot(slot)) {
                continue;
            }
            ItemStack visible = this.getItemBySlot(slot);
            if (!visible.isEmpty()) {
                ItemStack repaired = this.repairManagedEquipment(visible, cycles);
                this.setItemSlot(slot, repaired);
                if (this.isIntrinsicEquipmentItem(repaired)) {
                    this.intrinsicEquipment.put(slot, repaired.copy());
                    continue;
                }
            }
            ItemStack intrinsic = this.intrinsicEquipment.get(slot);
            if (intrinsic != null) {
                this.intrinsicEquipment.put(slot, this.repairManagedEquipment(intrinsic, cycles));
            }
            ItemStack stowed = this.stowedEquipment.get(slot);
            if (stowed != null) {
                this.stowedEquipment.put(slot, this.repairManagedEquipment(stowed, cycles));
            }
        }
        this.recoverCustomManagedEquipmentDurability(cycles);
        this.syncIntrinsicEquipmentVisibility();
    }

    /**
     * Fills empty slots: a repaired player-given piece first, else the loadout piece when the
     * loadout is enabled and not stowed.
     */
    private void syncIntrinsicEquipmentVisibility() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!this.getItemBySlot(slot).isEmpty() || slot == EquipmentSlot.MAINHAND && this.usesCustomManagedMainhand()) {
                continue;
            }
            ItemStack stowed = this.stowedEquipment.get(slot);
            if (stowed != null && !this.isRepairStowedEquipment(stowed)) {
                this.stowedEquipment.remove(slot);
                this.setItemSlot(slot, stowed);
                continue;
            }
            ItemStack intrinsic = this.intrinsicEquipment.get(slot);
            if (intrinsic != null && !intrinsic.isEmpty() && this.isIntrinsicEquipmentEnabled() && !this.isRepairStowedEquipment(intrinsic)) {
                this.setItemSlot(slot, intrinsic.copy());
            }
        }
    }

    /**
     * Keeps the per-slot record in step with marked pieces put into the slots from outside (an
     * army inventory handing equipment back).
     */
    private void refreshIntrinsicRecords() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND && this.usesCustomManagedMainhand()) {
                continue;
            }
            ItemStack visible = this.getItemBySlot(slot);
            if (!this.intrinsicEquipment.containsKey(slot) && this.isIntrinsicEquipmentItem(visible)) {
                this.intrinsicEquipment.put(slot, visible.copy());
            }
        }
    }

    private static boolean isEquipmentDurabilityEnabled() {
        return ServerModConfig.INSTANCE.isEnableUnitEquipmentDurability();
    }

    private static boolean isEquipmentSelfRepairEnabled() {
        return isEquipmentDurabilityEnabled() && ServerModConfig.INSTANCE.isEnableUnitEquipmentSelfRepair();
    }

    protected boolean allowEquipmentReplacement() {
        return true;
    }

    protected boolean allowArmorReplacement() {
        return true;
    }

    protected boolean allowArmorVisibilityToggle() {
        return false;
    }

    protected boolean showIntrinsicArmorByDefault() {
        return true;
    }

    /**
     * Only an empty hand, armour, shields and weapons take part in equipment interactions.
     */
    protected boolean canUseEquipmentInteraction(ItemStack playerItem) {
        return playerItem.isEmpty() || playerItem.getItem() instanceof ArmorItem || isWeaponOrShield(playerItem);
    }

    private static boolean isWeaponOrShield(ItemStack stack) {
        return WeaponTypeHelper.isShieldLikeItem(stack) || WeaponTypeHelper.isSwordLikeWeapon(stack)
                || WeaponTypeHelper.isAxeLikeWeapon(stack) || WeaponTypeHelper.isBowLikeWeapon(stack)
                || WeaponTypeHelper.isCrossbowLikeWeapon(stack) || WeaponTypeHelper.isPikeLikeWeapon(stack)
                || WeaponTypeHelper.isLanceLikeWeapon(stack) || WeaponTypeHelper.isSingleHandedMeleeWeapon(stack)
                || WeaponTypeHelper.isTwoHandedWeapon(stack);
    }

    /**
     * With durability on, pieces under a tenth of their durability are refused.
     */
    protected boolean canUseManagedEquipmentForReplacement(ItemStack stack) {
        return !isEquipmentDurabilityEnabled() || !this.isBelowLowDurabilityThreshold(stack);
    }

    /**
     * Puts the player's whole held stack into a slot as player-given equipment; a previous
     * player-given piece drops, a loadout piece stays recorded underneath. At most one swap per
     * second.
     */
    protected boolean replaceManagedEquipmentInSlot(Player player, EquipmentSlot slot, ItemStack playerItem, boolean armor) {
        long now = System.currentTimeMillis();
        if (now - this.lastWeaponReplaceTime < 1000L || !this.canUseManagedEquipmentForReplacement(playerItem)) {
            return false;
        }
        ItemStack current = this.getItemBySlot(slot);
        if (!current.isEmpty() && !this.isIntrinsicEquipmentItem(current)) {
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(current.copy()));
        }
        ItemStack stowed = this.stowedEquipment.remove(slot);
        if (stowed != null) {
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(stowed.copy()));
        }
        this.setItemSlot(slot, this.asExternalEquipment(playerItem.copy()));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        this.lastWeaponReplaceTime = now;
        if (armor) {
            this.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0F, 1.0F);
        }
        this.evaluateManagedEquipmentRepairState();
        return true;
    }

    /**
     * A sneaking player with control over the unit (or creative control of all units) hands over
     * the held armour or weapon; an empty hand takes back player-given pieces, or toggles the
     * loadout armour for units that allow it.
     */
    public boolean tryReplaceEquipment(Player player) {
        if (player == null || !player.isShiftKeyDown() || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
                || !ServerRelationHelper.hasControlOver(player, this) && !CreativeModeSettings.canControlAllUnits(player)) {
            return false;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!this.canUseEquipmentInteraction(playerItem)) {
            return false;
        }
        if (playerItem.isEmpty()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot == EquipmentSlot.MAINHAND && this.usesCustomManagedMainhand()) {
                    continue;
                }
                ItemStack current = this.getItemBySlot(slot);
                boolean external = !current.isEmpty() && !this.isIntrinsicEquipmentItem(current);
                if ((external || this.stowedEquipment.containsKey(slot)) && this.allowsReplacementIn(slot)) {
                    if (external) {
                        this.spawnEquipmentDrop(this.clearIntrinsicMarker(current.copy()));
                        this.setItemSlot(slot, ItemStack.EMPTY);
                    }
                    ItemStack stowed = this.stowedEquipment.remove(slot);
                    if (stowed != null) {
                        this.spawnEquipmentDrop(this.clearIntrinsicMarker(stowed.copy()));
                    }
                    this.syncIntrinsicEquipmentVisibility();
                    return true;
                }
            }
            if (this.allowArmorVisibilityToggle()) {
                this.entityData.set(INTRINSIC_ARMOR_VISIBLE, !this.isIntrinsicArmorVisible());
                return true;
            }
            return false;
        }
        EquipmentSlot slot = this.replacementSlotFor(playerItem);
        return slot != null && this.allowsReplacementIn(slot)
                && this.replaceManagedEquipmentInSlot(player, slot, playerItem, slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR);
    }

    /**
     * The same branches as tryReplaceEquipment, read from synced state so the client can show it.
     */
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!this.canUseEquipmentInteraction(playerItem)) {
            return EquipmentInteractionHintAction.NONE;
        }
        if (playerItem.isEmpty()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack current = this.getItemBySlot(slot);
                if (!current.isEmpty() && !this.isIntrinsicEquipmentItem(current) && this.allowsReplacementIn(slot)) {
                    return EquipmentInteractionHintAction.DROP_EXTERNAL;
                }
            }
            return this.allowArmorVisibilityToggle() ? EquipmentInteractionHintAction.TOGGLE_DEFAULT : EquipmentInteractionHintAction.NONE;
        }
        EquipmentSlot slot = this.replacementSlotFor(playerItem);
        if (slot == null || !this.allowsReplacementIn(slot) || !this.canUseManagedEquipmentForReplacement(playerItem)) {
            return EquipmentInteractionHintAction.NONE;
        }
        return this.getItemBySlot(slot).isEmpty() ? EquipmentInteractionHintAction.GIVE : EquipmentInteractionHintAction.REPLACE;
    }

    private boolean allowsReplacementIn(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? this.allowArmorReplacement() : this.allowEquipmentReplacement();
    }

    /**
     * Armour goes to its slot, shields to the offhand, and a weapon to the main hand only when it
     * is of the same kind as the unit's weapon (an archer takes bows).
     */
    @Nullable
    private EquipmentSlot replacementSlotFor(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor) {
            return armor.getEquipmentSlot();
        }
        if (WeaponTypeHelper.isShieldLikeItem(stack)) {
            return this instanceof UseShield ? EquipmentSlot.OFFHAND : null;
        }
        if (!isWeaponOrShield(stack)) {
            return null;
        }
        ItemStack reference = this.getItemBySlot(EquipmentSlot.MAINHAND);
        if (reference.isEmpty()) {
            reference = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        }
        return reference.isEmpty() || WeaponTypeHelper.isSameWeaponType(reference, stack) ? EquipmentSlot.MAINHAND : null;
    }

    // ----------------------------------------------------------------------------------------
    // Mounts
    // ----------------------------------------------------------------------------------------

    /**
     * A freshly spawned mount faces where its rider faces, with no turn to interpolate.
     */
    protected void initializeSpawnedMountRotation(AbstractHorse mount) {
        if (mount == null) {
            return;
        }
        float yaw = this.getYRot();
        mount.setYRot(yaw);
        mount.yRotO = yaw;
        mount.setYBodyRot(yaw);
        mount.yBodyRotO = yaw;
        mount.setYHeadRot(yaw);
        mount.yHeadRotO = yaw;
    }

    /**
     * The horse spawned for a rider does not outlive it: it is dismounted and removed without
     * drops.
     */
    protected void killMountAfterDismount(AbstractHorse mount) {
        if (mount == null || this.level().isClientSide) {
            return;
        }
        if (this.getVehicle() == mount) {
            this.stopRiding();
        }
        if (mount.isAlive() && mount instanceof HywHorseEntity horse && horse.isNpcHorse()) {
            mount.discard();
        }
    }

    /**
     * Riders clipping into a wall with their mount take no suffocation damage.
     */
    protected boolean shouldIgnoreRidingSuffocationDamage(DamageSource source) {
        return this.isPassenger() && source.is(DamageTypes.IN_WALL);
    }

    /**
     * The steered horse turns to its rider's facing while the rider faces its combat target;
     * otherwise it keeps its own heading along its path.
     */
    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        return this.shouldFaceCombatTarget(target);
    }

    private void tickMountFacing() {
        if (this.getVehicle() instanceof AbstractHorse horse && horse.getControllingPassenger() == this
                && this.shouldMountedHorseMatchRiderFacing(this.getHywTarget())) {
            horse.setYRot(this.getYHeadRot());
            horse.setYBodyRot(this.getYHeadRot());
        }
    }

    // ----------------------------------------------------------------------------------------
    // Levels, stats, supply and scrolls
    // ----------------------------------------------------------------------------------------

    /**
     * The unit's experience level (not the world it is in).
     */
    public int getLevel() {
        return this.entityData.get(UNIT_LEVEL);
    }

    public int getKillCount() {
        return this.entityData.get(KILL_COUNT);
    }

    /**
     * Raises the unit to a level, applying the per-level growth once for every level gained; the
     * server's level cap applies. A lower level only lowers the number.
     */
    public void applyLevelWithStats(int level) {
        int target = Mth.clamp(level, 0, Math.max(0, ServerModConfig.INSTANCE.getSoldierLevelCap()));
        int current = this.getLevel();
        if (target <= current) {
            this.entityData.set(UNIT_LEVEL, target);
            return;
        }
        for (int next = current + 1; next <= target; next++) {
            this.entityData.set(UNIT_LEVEL, next);
            this.increaseStatsOnLevelUp();
        }
    }

    /**
     * Growth per level: more health and half a point of melee damage.
     */
    protected void increaseStatsOnLevelUp() {
        this.increaseHealthOnLevelUp();
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.5D);
        }
    }

    /**
     * Two points of maximum health per level, healed at once.
     */
    protected void increaseHealthOnLevelUp() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 2.0D);
            this.heal(2.0F);
        }
    }

    public void setAttributeBaseValue(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Kills raise the unit's level: level n needs 2·n² kills. The owner may share the experience.
     * A victim on the exp blacklist counts as no kill and gives no experience.
     */
    private void onUnitKill(ServerLevel level, LivingEntity victim) {
        boolean earnsExperience = !ExpBlacklistManager.isBlacklisted(victim);
        int kills = this.getKillCount() + (earnsExperience ? 1 : 0);
        this.entityData.set(KILL_COUNT, kills);
        int earnedLevel = (int) Math.floor(Math.sqrt(kills / 2.0D));
        if (earnedLevel > this.getLevel()) {
            this.applyLevelWithStats(earnedLevel);
        }
        ServerPlayer owner = ServerModConfig.INSTANCE.isShareExperienceWithPlayer() && this.getOwnerUUID() != null
                ? level.getServer().getPlayerList().getPlayer(this.getOwnerUUID()) : null;
        if (owner != null && earnsExperience) {
            owner.giveExperiencePoints(Math.max(1, (int) (victim.getMaxHealth() / 5.0F)));
        }
        RecruitmentProgression.onHostileDeath(victim, victim.getLastDamageSource() == null
                ? this.damageSources().mobAttack(this) : victim.getLastDamageSource());
    }

    @Override
    public boolean requiresSupply() {
        return this.requiresSupply;
    }

    @Override
    public void setRequiresSupply(boolean requiresSupply) {
        this.requiresSupply = requiresSupply;
        if (!requiresSupply && !this.level().isClientSide) {
            SupplyManager.removeSupplyRelation(this.getUUID());
        }
    }

    @Override
    public double getDailySupplyConsumption() {
        return 1.0D;
    }

    /**
     * Scroll that recalls this unit; null when the unit cannot be recalled.
     */
    @Override
    public Item getScrollType() {
        return null;
    }

    /**
     * Army-bound units never convert. Otherwise the unit needs a scroll type and the recall
     * setting (siege engines their own) with control over it, or a creative player allowed to
     * command every unit.
     */
    public boolean canConvertToScroll(Player player) {
        if (player == null || this.getScrollType() == null || ArmyManager.blocksScroll(this)) {
            return false;
        }
        if (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)) {
            return true;
        }
        boolean recallAllowed = this instanceof SiegeUnit
                ? ServerModConfig.INSTANCE.isAllowSiegeRecall()
                : ServerModConfig.INSTANCE.isAllowSoldierRecall();
        return recallAllowed && ServerRelationHelper.hasControlOver(player, this);
    }

    /**
     * Saves the whole unit into a fresh scroll, hands it to the player (or drops it when the
     * inventory is full) and removes the unit.
     */
    private InteractionResult convertToScroll(Player player) {
        ItemStack scroll = new ItemStack(this.getScrollType());
        if (!(scroll.getItem() instanceof BaseScrollItem scrollItem)) {
            return InteractionResult.PASS;
        }
        this.ejectPassengers();
        this.stopRiding();
        CompoundTag entityData = new CompoundTag();
        this.saveWithoutId(entityData);
        scrollItem.saveEntityDataToItem(scroll, entityData);
        if (!player.getInventory().add(scroll)) {
            player.drop(scroll, false);
        }
        this.discard();
        return InteractionResult.SUCCESS;
    }

    // ----------------------------------------------------------------------------------------
    // Actions and the control screen
    // ----------------------------------------------------------------------------------------

    /**
     * The actions the control UI offers; created on first use through initCustomActions.
     */
    public List<Action> getActions() {
        if (this.actions == null) {
            this.actions = new ArrayList<>();
            this.initCustomActions();
        }
        return this.actions;
    }

    protected void initCustomActions() {
    }

    public boolean hasEntityControlUiMountAction() {
        return false;
    }

    public boolean handleEntityControlUiMount(Player player) {
        return false;
    }

    /**
     * Units riding something other than a player can be told to get off.
     */
    public boolean hasEntityControlUiDismountAction() {
        return this.isPassenger() && !(this.getVehicle() instanceof Player);
    }

    // ----------------------------------------------------------------------------------------
    // Skins and appearance
    // ----------------------------------------------------------------------------------------

    public int getCurrentSkinIndex() {
        return Math.max(1, this.entityData.get(SKIN_INDEX));
    }

    public void setCurrentSkinIndex(int skinIndex) {
        this.entityData.set(SKIN_INDEX, Math.max(1, skinIndex));
    }

    /**
     * Number of built-in skins the unit rolls from when it first appears.
     */
    public int getSkinCounts() {
        return EntitySkinCatalog.getIndexedSkinCount(this);
    }

    public boolean hasCustomSkin() {
        return !this.getCustomSkinId().isEmpty();
    }

    public String getCustomSkinId() {
        return this.entityData.get(CUSTOM_SKIN_ID);
    }

    public void setCustomSkinId(String skinId) {
        this.entityData.set(CUSTOM_SKIN_ID, skinId == null ? "" : skinId);
    }

    public void setCustomSkinSlim(boolean slim) {
        this.entityData.set(CUSTOM_SKIN_SLIM, slim);
    }

    public boolean isCustomSkinSlim() {
        return this.entityData.get(CUSTOM_SKIN_SLIM);
    }

    public boolean isCustomSkinHideArmor() {
        return this.entityData.get(CUSTOM_SKIN_HIDE_ARMOR);
    }

    public void setCustomSkinHideArmor(boolean hideArmor) {
        this.entityData.set(CUSTOM_SKIN_HIDE_ARMOR, hideArmor);
        this.skinHideArmorInitialized = true;
    }

    public String getAssignedPackSkinId() {
        return this.entityData.get(ASSIGNED_PACK_SKIN_ID);
    }

    public void setAssignedPackSkinId(String skinId) {
        this.entityData.set(ASSIGNED_PACK_SKIN_ID, skinId == null ? "" : skinId);
    }

    /**
     * Keeps the restored hide-armour choice instead of rolling the default again.
     */
    public void markSkinHideArmorInitialized() {
        this.skinHideArmorInitialized = true;
        this.skinInitialized = true;
    }

    /**
     * Back to the first built-in look without a custom skin.
     */
    public void applyDefaultAppearance(boolean nationalVariant) {
        this.setCurrentSkinIndex(1);
        this.setCustomSkinId("");
        this.setAssignedPackSkinId("");
        this.skinInitialized = true;
    }

    /**
     * First appearance: a random built-in skin, and armour hidden under a custom skin only where
     * the unit does not show its loadout armour by default.
     */
    private void initializeAppearance() {
        if (!this.skinInitialized) {
            this.skinInitialized = true;
            this.setCurrentSkinIndex(1 + this.random.nextInt(Math.max(1, this.getSkinCounts())));
        }
        if (!this.skinHideArmorInitialized) {
            this.entityData.set(CUSTOM_SKIN_HIDE_ARMOR, !this.showIntrinsicArmorByDefault());
            this.skinHideArmorInitialized = true;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Visual rotation (body, head and pitch drawn apart from the true rotation)
    // ----------------------------------------------------------------------------------------

    public float getTrueYBodyRot() {
        return this.visualRotationApplied ? this.savedBodyRot : this.yBodyRot;
    }

    public float getTrueVisualHeadRot() {
        if (this.usesDecoupledVisualRotation()) {
            return this.visualHeadRot;
        }
        return this.visualRotationApplied ? this.savedHeadRot : this.yHeadRot;
    }

    public float getTrueVisualPitch() {
        if (this.usesDecoupledVisualRotation()) {
            return this.visualPitch;
        }
        return this.visualRotationApplied ? this.savedPitch : this.getXRot();
    }

    /**
     * Sets every rotation, current and previous, true and visual, so nothing turns in from the
     * old angle.
     */
    public void setImmediateVisualRotation(float yaw, float headYaw, float pitch) {
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = headYaw;
        this.yHeadRotO = headYaw;
        this.setXRot(pitch);
        this.xRotO = pitch;
        this.visualBodyRot = this.visualBodyRotO = yaw;
        this.visualHeadRot = this.visualHeadRotO = headYaw;
        this.visualPitch = this.visualPitchO = pitch;
        this.visualRotationInitialized = true;
    }

    /**
     * Units whose drawn head and body turn smoothly towards their aim instead of snapping.
     */
    public boolean usesDecoupledVisualRotation() {
        return false;
    }

    public boolean shouldSkipBaseRotation() {
        return false;
    }

    protected float getDecoupledVisualHeadTurnSpeed() {
        return 10.0F;
    }

    protected float getDecoupledVisualPitchTurnSpeed() {
        return 10.0F;
    }

    protected float getDecoupledVisualHeadYawLimit() {
        return 75.0F;
    }

    @Nullable
    protected Vec3 getDecoupledVisualTargetPosition() {
        return null;
    }

    /**
     * Swaps the drawn rotation into the rotation fields for one render; restoreVisualRotation
     * puts the true values back.
     */
    public void applyVisualRotationForRender(float partialTick) {
        if (!this.usesDecoupledVisualRotation() || this.visualRotationApplied) {
            return;
        }
        this.savedBodyRot = this.yBodyRot;
        this.savedBodyRotO = this.yBodyRotO;
        this.savedHeadRot = this.yHeadRot;
        this.savedHeadRotO = this.yHeadRotO;
        this.savedPitch = this.getXRot();
        this.savedPitchO = this.xRotO;
        this.yBodyRot = this.visualBodyRot;
        this.yBodyRotO = this.visualBodyRotO;
        this.yHeadRot = this.visualHeadRot;
        this.yHeadRotO = this.visualHeadRotO;
        this.setXRot(this.visualPitch);
        this.xRotO = this.visualPitchO;
        this.visualRotationApplied = true;
    }

    public void restoreVisualRotationAfterRender() {
        if (!this.visualRotationApplied) {
            return;
        }
        this.yBodyRot = this.savedBodyRot;
        this.yBodyRotO = this.savedBodyRotO;
        this.yHeadRot = this.savedHeadRot;
        this.yHeadRotO = this.savedHeadRotO;
        this.setXRot(this.savedPitch);
        this.xRotO = this.savedPitchO;
        this.visualRotationApplied = false;
    }

    public float getVisualBodyRotPrevious() {
        return this.visualBodyRotO;
    }

    public float getVisualBodyRotCurrent() {
        return this.visualBodyRot;
    }

    public float getSyncedMountedVehicleVisualBodyRot() {
        return this.entityData.get(MOUNTED_VEHICLE_VISUAL_BODY_ROT);
    }

    /**
     * A seated passenger's drawn body follows the vehicle; the head too when it is locked.
     */
    public void syncPassengerVehicleVisualRotation(float vehicleYaw, boolean lockHead, float pitch) {
        this.visualBodyRot = vehicleYaw;
        if (lockHead) {
            this.visualHeadRot = vehicleYaw;
            this.visualPitch = pitch;
        }
    }

    /**
     * A ship turning under the unit turns its drawn rotation history along with it.
     */
    public void shiftNavyVisualYaw(float yaw) {
        this.visualBodyRot += yaw;
        this.visualBodyRotO += yaw;
        this.visualHeadRot += yaw;
        this.visualHeadRotO += yaw;
    }

    private void updateVisualRotation() {
        if (!this.visualRotationInitialized) {
            this.visualBodyRot = this.visualBodyRotO = this.yBodyRot;
            this.visualHeadRot = this.visualHeadRotO = this.yHeadRot;
            this.visualPitch = this.visualPitchO = this.getXRot();
            this.visualRotationInitialized = true;
        }
        this.visualBodyRotO = this.visualBodyRot;
        this.visualHeadRotO = this.visualHeadRot;
        this.visualPitchO = this.visualPitch;
        if (!this.usesDecoupledVisualRotation()) {
            this.visualBodyRot = this.yBodyRot;
            this.visualHeadRot = this.yHeadRot;
            this.visualPitch = this.getXRot();
            return;
        }
        float targetHead = this.yHeadRot;
        float targetPitch = this.getXRot();
        Vec3 aim = this.getDecoupledVisualTargetPosition();
        if (aim != null) {
            double dx = aim.x - this.getX();
            double dy = aim.y - this.getEyeY();
            double dz = aim.z - this.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (horizontal > 1.0E-4D) {
                targetHead = (float) (Mth.atan2(dz, dx) * (180.0F / Math.PI)) - 90.0F;
                targetPitch = (float) -(Mth.atan2(dy, horizontal) * (180.0F / Math.PI));
            }
        }
        ClientVisualRotationController.RotationState state = ClientVisualRotationController.update(
                new ClientVisualRotationController.UpdateInput(
                        this.visualBodyRot, this.visualHeadRot, this.visualPitch,
                        this.yBodyRot, targetHead, targetPitch,
                        20.0F, this.getDecoupledVisualHeadTurnSpeed(), this.getDecoupledVisualPitchTurnSpeed(),
                        this.getDecoupledVisualHeadYawLimit()));
        this.visualBodyRot = state.bodyRot();
        this.visualHeadRot = state.headRot();
        this.visualPitch = state.pitch();
    }

    // ----------------------------------------------------------------------------------------
    // Damage matrix
    // ----------------------------------------------------------------------------------------

    public double getLightDamageModifier() {
        return 1.0D;
    }

    public double getHeavyDamageModifier() {
        return 1.0D;
    }

    public double getRangedDamageModifier() {
        return 1.0D;
    }

    public double getCavalryDamageModifier() {
        return 1.0D;
    }

    public double getSiegeDamageModifier() {
        return 1.0D;
    }

    /**
     * Product of this attacker's modifiers for every class the victim belongs to; an archer hits
     * light units harder and heavy units softer.
     */
    private double getDamageModifierAgainst(BaseCombatEntity victim) {
        double modifier = 1.0D;
        if (victim instanceof LightUnit) {
            modifier *= this.getLightDamageModifier();
        }
        if (victim instanceof HeavyUnit) {
            modifier *= this.getHeavyDamageModifier();
        }
        if (victim instanceof RangedUnit) {
            modifier *= this.getRangedDamageModifier();
        }
        if (victim instanceof CavalryUnit) {
            modifier *= this.getCavalryDamageModifier();
        }
        if (victim instanceof SiegeUnit) {
            modifier *= this.getSiegeDamageModifier();
        }
        return modifier;
    }

    // ----------------------------------------------------------------------------------------
    // Tick
    // ----------------------------------------------------------------------------------------

    @Override
    public void tick() {
        if (!this.level().isClientSide) {
            this.armyFrozenCheckTick = this.tickCount;
            this.setArmyRecallFrozen(ArmyManager.unitTick(this));
            if (this.isRemoved()) {
                return;
            }
            this.processGoalQueue();
            if (this.pendingMarchState != null && this.tickCount % 20 == 0) {
                this.restorePendingMarchState();
            }
            this.aiDisabledByVehicle = this.getVehicle() instanceof MultiSeatVehicle vehicle
                    && vehicle.getSeatForEntity(this).map(seat -> vehicle.shouldDisablePassengerAi(this, seat)).orElse(false);
        }
        super.tick();
        this.updateVisualRotation();
        if (this.level().isClientSide || this.isRemoved() || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.initializeAppearance();
        if (this.hywTarget != null && (!this.hywTarget.isAlive() || this.hywTarget.isRemoved())) {
            this.setHywTarget(null);
        }
        this.tickDirectMovement();
        if (!this.isArmyRecallFrozen()) {
            this.tickTurretRotation();
            this.tickAttackCycle();
            this.tickGenericCharge();
            CombatAlertCoordinator.tick(this);
            this.navyPositionTargets.tick(this);
            this.paviseCover.tick();
            this.combatSounds.tick();
            this.tickIdleFacing();
            if (this.tickCount % 2 == 0) {
                this.applyDesiredDistanceSeparation();
            }
        }
        this.tickDefensivePose();
        this.tickMountFacing();
        if (this.hiddenRenderTicks > 0 && --this.hiddenRenderTicks == 0) {
            this.entityData.set(SHOULD_RENDER, true);
        }
        if (this.tickCount % 20 == 0) {
            this.refreshIntrinsicRecords();
            boolean epicFight = ServerModConfig.INSTANCE.isEnableEpicFightCompat() && this.allowEpicFightAttack()
                    && ModList.get().isLoaded("epicfight");
            if (this.entityData.get(USING_EPIC_FIGHT) != epicFight) {
                this.entityData.set(USING_EPIC_FIGHT, epicFight);
            }
            if (this.requiresSupply && ServerModConfig.INSTANCE.isEnableSupplySystem()) {
                SupplyManager.tryEstablishSupply(this, serverLevel);
            }
        }
        if (--this.equipmentRecoveryCooldown <= 0) {
            this.equipmentRecoveryCooldown = PASSIVE_RECOVERY_INTERVAL_TICKS;
            if (isEquipmentSelfRepairEnabled()) {
                this.recoverManagedEquipmentDurability(1L);
            }
        }
        if (this.commandMarkersDirty || this.tickCount % COMMAND_MARKER_REFRESH_TICKS == 0) {
            this.commandMarkersDirty = false;
            CompoundTag snapshot = this.captureCommandMarkerSnapshot();
            if (!snapshot.equals(this.entityData.get(COMMAND_MARKERS))) {
                this.entityData.set(COMMAND_MARKERS, snapshot.copy());
            }
        }
        if (this.isPassenger()) {
            float bodyRot = this.getTrueYBodyRot();
            if (this.entityData.get(MOUNTED_VEHICLE_VISUAL_BODY_ROT) != bodyRot) {
                this.entityData.set(MOUNTED_VEHICLE_VISUAL_BODY_ROT, bodyRot);
            }
        }
        if (serverLevel.getDifficulty() == Difficulty.PEACEFUL
                && ServerModConfig.INSTANCE.isRemoveHostileUnitsInPeacefulWhenFriendlyToEnemy()
                && CombatTargetingHelper.isHostileEnemyMode(this)) {
            this.discard();
        }
    }

    /**
     * Goal selector changes requested by goals during the AI step are applied right after it.
     */
    @Override
    public void aiStep() {
        this.inAiStep = true;
        try {
            super.aiStep();
        } finally {
            this.inAiStep = false;
        }
        if (!this.level().isClientSide && !this.isRemoved()) {
            this.processGoalQueue();
        }
    }

    /**
     * An idle unit turns to its idle facing; anything it is doing takes precedence.
     */
    private void tickIdleFacing() {
        if (!this.hasIdleFacing || this.hywTarget != null || this.currentCommandedGoal != null || this.isPassenger()
                || this.directMovementTarget != null || !this.getNavigation().isDone() || this.shouldSkipBaseRotation()) {
            return;
        }
        float yaw = Mth.approachDegrees(this.getYRot(), this.idleFacingYaw, 10.0F);
        this.setYRot(yaw);
        this.setYBodyRot(Mth.approachDegrees(this.yBodyRot, this.idleFacingYaw, 10.0F));
        this.setYHeadRot(Mth.approachDegrees(this.yHeadRot, this.idleFacingYaw, 15.0F));
    }

    /**
     * Units standing closer than their desired distance drift apart a little every other tick.
     */
    private void applyDesiredDistanceSeparation() {
        if (this.shouldIgnoreDesiredDistanceCollision() || this.isPassenger() || this.noPhysics) {
            return;
        }
        double desired = this.getDesiredDistance();
        for (BaseCombatEntity other : this.level().getEntitiesOfClass(BaseCombatEntity.class, this.getBoundingBox().inflate(desired),
                candidate -> candidate != this && candidate.isAlive() && !candidate.isPassenger())) {
            if (other.shouldIgnoreDesiredDistanceCollision() || EntityCollisionPolicy.ignores(this, other)) {
                continue;
            }
            double dx = this.getX() - other.getX();
            double dz = this.getZ() - other.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            double wanted = (desired + other.getDesiredDistance()) * 0.5D;
            if (distance > 1.0E-4D && distance < wanted) {
                double strength = (wanted - distance) / wanted * 0.05D;
                this.push(dx / distance * strength, 0.0D, dz / distance * strength);
            }
        }
    }

    @Override
    public void travel(Vec3 travelVector) {
        Vec3 input = WaterTraversalHelper.prepareTravel(this, travelVector);
        if ((this.wanderEdgeGuardActive || this.kiteEdgeGuardActive) && this.onGround() && this.wouldStepOffLedge(input)) {
            input = new Vec3(0.0D, input.y, 0.0D);
            this.setXxa(0.0F);
            this.setZza(0.0F);
        }
        super.travel(input);
    }

    /**
     * Whether moving along the input would carry the unit over a drop deeper than it can climb
     * back up.
     */
    private boolean wouldStepOffLedge(Vec3 input) {
        double horizontal = input.x * input.x + input.z * input.z;
        if (horizontal < 1.0E-6D) {
            return false;
        }
        float sin = Mth.sin(this.getYRot() * ((float) Math.PI / 180.0F));
        float cos = Mth.cos(this.getYRot() * ((float) Math.PI / 180.0F));
        double dx = input.x * cos - input.z * sin;
        double dz = input.z * cos + input.x * sin;
        double length = Math.sqrt(dx * dx + dz * dz);
        double reach = this.getBbWidth() * 0.5D + 0.4D;
        BlockPos probe = BlockPos.containing(this.getX() + dx / length * reach, this.getY() - 0.01D, this.getZ() + dz / length * reach);
        int depth = (int) Math.ceil(ReturnableGround.returnHeight(this));
        for (int i = 0; i <= depth; i++) {
            BlockPos below = probe.below(i);
            if (!this.level().getBlockState(below).getCollisionShape(this.level(), below).isEmpty()
                    || !this.level().getFluidState(below).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected float getWaterSlowDown() {
        return WaterTraversalHelper.isUnitSwimmer(this) ? 0.8F : super.getWaterSlowDown();
    }

    // ----------------------------------------------------------------------------------------
    // Damage, death and removal
    // ----------------------------------------------------------------------------------------

    /**
     * Incoming damage passes the attacker's class modifiers, a dodge roll against melee and the
     * shield block; a hit that lands wears armour, may make the unit fight back and alerts its
     * formation and nearby allies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide || this.isInvulnerableTo(source)) {
            return super.hurt(source, amount);
        }
        if (this.shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        BaseCombatEntity attacker = HywDamageModifierHelper.getHywAttackSource(source);
        if (attacker != null && attacker != this) {
            amount *= (float) attacker.getDamageModifierAgainst(this);
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof LivingEntity && direct == source.getEntity() && this.random.nextDouble() < this.getDodgeChance()) {
            this.playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0F, 1.0F);
            return false;
        }
        amount = this.applyShieldBlock(source, amount);
        boolean hadTarget = CombatAlertCoordinator.hasCurrentTarget(this);
        boolean hurt = super.hurt(source, amount);
        if (hurt && this.isAlive()) {
            this.combatSounds.onHurt();
            this.applyArmorWear(amount);
            CombatAlertCoordinator.onHurt(this, source, hadTarget);
            LivingEntity livingAttacker = HywDamageModifierHelper.getLivingAttackSource(source);
            if (this.hywTarget == null && livingAttacker != null && livingAttacker != this
                    && this.isValidTarget(livingAttacker) && CombatTargetAccess.canAttackNow(this, livingAttacker)) {
                this.setHywTarget(livingAttacker);
            }
            if (this.formationUUID != null) {
                FormationManager.unlockMoveAttackPursuit(this.formationUUID);
            }
        }
        return hurt;
    }

    /**
     * A landed melee hit plays the weapon sound and wears the weapon.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit) {
            this.playCombatMeleeSound(InteractionHand.MAIN_HAND);
            this.applyAttackEquipmentWear();
        }
        return hit;
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        boolean result = super.killedEntity(level, victim);
        this.onUnitKill(level, victim);
        return result;
    }

    @Override
    public void die(DamageSource source) {
        boolean reputationEnemy = !this.level().isClientSide && RecruitmentProgression.isReputationEnemy(this, source);
        this.combatSounds.onDeath();
        this.endGenericCharge();
        super.die(source);
        if (!this.level().isClientSide) {
            ArmyManager.entityDied(this);
            SupplyManager.removeSupplyRelation(this.getUUID());
            RecruitmentProgression.onDeath(this, source, reputationEnemy);
        }
    }

    /**
     * Removal leaves the formation response, the army record, water rescue and, when the unit is
     * gone for good, every player's selection.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide) {
            FormationCombatResponse.onRemoved(this, reason);
            ArmyManager.entityRemoved(this, reason);
            NavyWaterRescue.forget(this);
            this.combatSounds.onChargeEnded();
            if (reason.shouldDestroy()) {
                this.paviseCover.clear();
                SupplyManager.removeSupplyRelation(this.getUUID());
                SelectionSystem.clearEntityFromAllSelections(this);
                ServerPacketHandler.sendClearSelectionToAll(this.getUUID());
            }
        }
        super.remove(reason);
    }

    /**
     * Player-given pieces always drop; loadout pieces, shown or put away, drop only on the rare
     * roll for player kills.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND && this.usesCustomManagedMainhand()) {
                continue;
            }
            ItemStack visible = this.getItemBySlot(slot);
            boolean visibleIntrinsic = this.isIntrinsicEquipmentItem(visible);
            if (!visible.isEmpty() && !visibleIntrinsic && !EnchantmentCompat.hasVanishingCurse(visible)) {
                this.spawnEquipmentDrop(this.clearIntrinsicMarker(visible.copy()));
            }
            ItemStack intrinsic = visibleIntrinsic ? visible : this.getIntrinsicEquipment(slot);
            if (!intrinsic.isEmpty() && this.shouldDropIntrinsicEquipment(slot)) {
                this.dropHywIntrinsicEquipment(intrinsic, 0, hitByPlayer);
            }
            this.setItemSlot(slot, ItemStack.EMPTY);
        }
        for (ItemStack stowed : this.stowedEquipment.values()) {
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(stowed.copy()));
        }
        this.stowedEquipment.clear();
    }

    /**
     * Hostile units may despawn far from players only where the config lets them live at peace
     * with monsters; every other unit stays.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return ServerModConfig.INSTANCE.isDespawnHostileUnitsWhenFriendlyToEnemy() && CombatTargetingHelper.isHostileEnemyMode(this);
    }

    /**
     * Sneaking with an empty main hand recalls the unit into its scroll; a plain click opens the
     * control screen for a player who controls it. Scrolls and campaign tools keep their own use.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A campaign binder, in this hand or (on the main-hand click) in the offhand, binds envoys.
        InteractionHand binderHand = held.getItem() instanceof CampaignSetupItem ? hand
                : hand == InteractionHand.MAIN_HAND && player.getOffhandItem().getItem() instanceof CampaignSetupItem ? InteractionHand.OFF_HAND : null;
        if (binderHand != null && ((CampaignSetupItem) player.getItemInHand(binderHand).getItem()).isBinder()) {
            return ((CampaignSetupItem) player.getItemInHand(binderHand).getItem()).bind(player, this, binderHand);
        }
        if (held.getItem() instanceof BaseScrollItem || held.getItem() instanceof CampaignSetupItem || hand != InteractionHand.MAIN_HAND) {
            return super.mobInteract(player, hand);
        }
        // A campaign envoy opens its dialogue.
        if (player instanceof ServerPlayer serverPlayer && ArmyManager.get(serverPlayer.server).campaigns.interact(serverPlayer, this)) {
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown()) {
            if (held.isEmpty() && this.canConvertToScroll(player)) {
                return this.level().isClientSide ? InteractionResult.SUCCESS : this.convertToScroll(player);
            }
            return InteractionResult.PASS;
        }
        if (!ServerRelationHelper.hasControlOver(player, this) && !CreativeModeSettings.canControlAllUnits(player)) {
            return super.mobInteract(player, hand);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            EntityControlScreenPacket.send(serverPlayer, this, true);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (START_ATTACKING.equals(key) && this.level().isClientSide) {
            if (this.getStartAttacking()) {
                this.attackAnimationState.start(this.tickCount);
            } else {
                this.attackAnimationState.stop();
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = this.getOwnerUUID();
        if (owner != null) {
            tag.putUUID("OwnerUUID", owner);
        }
        tag.putBoolean("HywOwnershipV2", true);
        tag.putLong("HywArmyEpoch", this.armyEpoch);
        CompoundTag armyInventory = ArmyManager.portableInventory(this);
        if (armyInventory != null && !armyInventory.isEmpty()) {
            tag.put("HywArmyInventory", armyInventory);
        }
        CompoundTag marchState = this.level() instanceof ServerLevel ? MarchFormationManager.saveMember(this) : null;
        if (marchState == null) {
            marchState = this.pendingMarchState;
        }
        if (marchState != null) {
            tag.put("MarchFormationState", marchState);
        }

        tag.putInt("EquipmentLevel", this.getEquipmentLevel());
        tag.putInt(EQUIPMENT_TIER_FORMAT_NBT, EQUIPMENT_TIER_FORMAT_VERSION);
        tag.putBoolean("RequiresSupply", this.requiresSupply);
        tag.putInt("UnitLevel", this.getLevel());
        tag.putInt("KillCount", this.getKillCount());
        tag.putString("AttackStrategy", this.attackStrategy.getId());
        tag.putInt("ShieldUseMode", this.getShieldUseMode().getId());
        tag.putBoolean("CommandHold", this.commandHold);
        if (this.homePosition != null) {
            tag.putLong("HomePosition", this.homePosition.asLong());
        }
        if (this.navyHomeAnchor != null) {
            tag.put("NavyHome", this.navyHomeAnchor.save());
        }
        if (this.hasIdleFacing) {
            tag.putFloat("IdleFacingYaw", this.idleFacingYaw);
        }
        tag.put("NavyPositionTargets", this.navyPositionTargets.save());
        if (!this.patrolPoints.isEmpty()) {
            tag.putLongArray("PatrolPoints", this.patrolPoints.stream().mapToLong(BlockPos::asLong).toArray());
        }
        if (!this.navyPatrolPoints.isEmpty()) {
            ListTag navyPatrol = new ListTag();
            for (NavyAnchor anchor : this.navyPatrolPoints) {
                navyPatrol.add(anchor.save());
            }
            tag.put("NavyPatrol", navyPatrol);
        }
        if (this.followTargetUUID != null) {
            tag.putUUID("FollowTargetUUID", this.followTargetUUID);
        }
        if (this.followVehicleTargetUUID != null) {
            tag.putUUID("FollowVehicleTargetUUID", this.followVehicleTargetUUID);
        }

        UUID formationGroupId = this.getFormationGroupId();
        if (formationGroupId != null) {
            tag.putUUID("FormationGroupId", formationGroupId);
        }
        tag.putString("FormationType", this.getFormationType());
        if (this.formationCenterAnchorId != null) {
            tag.putUUID("FormationCenterAnchorId", this.formationCenterAnchorId);
        }
        tag.putInt("FormationSlotOrder", this.formationSlotOrder);
        tag.putInt("FormationSpacing", this.getFormationSpacingMultiplier());
        tag.putFloat("DraggedFormationFrontage", this.draggedFormationFrontage);
        tag.putBoolean("FormationHold", this.formationHold);
        if (this.formationCenter != null) {
            putVec3(tag, "FormationCenter", this.formationCenter);
        }
        UUID combinedId = this.getCombinedFormationId();
        if (combinedId != null) {
            tag.putUUID("CombinedFormationId", combinedId);
            if (this.combinedFormationComponentId != null) {
                tag.putUUID("CombinedFormationComponentId", this.combinedFormationComponentId);
            }
            CompoundTag combined = new CompoundTag();
            combined.putDouble("OffsetRight", this.combinedFormationOffsetRight);
            combined.putDouble("OffsetForward", this.combinedFormationOffsetForward);
            combined.putFloat("RelativeYaw", this.combinedFormationRelativeFacingYaw);
            combined.putFloat("FacingYaw", this.combinedFormationFacingYaw);
            if (this.combinedFormationCenter != null) {
                putVec3(combined, "Center", this.combinedFormationCenter);
            }
            combined.put("Slot", this.entityData.get(COMBINED_FORMATION_SLOT).copy());
            tag.put("CombinedFormation", combined);
        }

        if (this.combatAlertReturnTarget != null) {
            tag.put("CombatAlertReturnTarget", this.combatAlertReturnTarget.save());
            BlockPos returnPos = this.combatAlertReturnTarget.isNaval() ? null : this.combatAlertReturnTarget.blockPosition(this.level());
            if (returnPos != null) {
                tag.putInt("CombatAlertReturnPosX", returnPos.getX());
                tag.putInt("CombatAlertReturnPosY", returnPos.getY());
                tag.putInt("CombatAlertReturnPosZ", returnPos.getZ());
            }
        }
        tag.putBoolean("CombatAlertObjectiveArrived", this.combatAlertObjectiveArrived);

        tag.putInt("Skin", this.getCurrentSkinIndex());
        tag.putString("CustomSkinId", this.getCustomSkinId());
        tag.putBoolean("CustomSkinSlim", this.entityData.get(CUSTOM_SKIN_SLIM));
        tag.putBoolean("CustomSkinHideArmor", this.entityData.get(CUSTOM_SKIN_HIDE_ARMOR));
        tag.putBoolean("SkinHideArmorInitialized", this.skinHideArmorInitialized);
        tag.putString("AssignedPackSkinId", this.getAssignedPackSkinId());
        tag.putBoolean("HywIntrinsicArmorVisible", this.isIntrinsicArmorVisible());

        tag.put(INTRINSIC_EQUIPMENT_NBT, this.saveSlotMap(this.intrinsicEquipment));
        tag.put(ARMY_BACKUPS_NBT, this.saveSlotMap(this.stowedEquipment));
        if (this.siegeAutoMountBlockedUntil != Long.MIN_VALUE) {
            tag.putLong("SiegeAutoMountBlockedUntil", this.siegeAutoMountBlockedUntil);
        }
        tag.putBoolean("AIDisabledByVehicle", this.aiDisabledByVehicle);
        tag.putInt("AttackCoolDown", this.attackCoolDown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        UUID owner = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.ownerUUID = owner;
        this.entityData.set(OWNER_UUID, Optional.ofNullable(owner));
        this.armyEpoch = tag.getLong("HywArmyEpoch");
        this.armyInventoryData = tag.getCompound("HywArmyInventory").copy();
        this.pendingMarchState = tag.contains("MarchFormationState", Tag.TAG_COMPOUND) ? tag.getCompound("MarchFormationState").copy() : null;

        if (tag.contains("EquipmentLevel")) {
            this.setEquipmentLevel(tag.contains(EQUIPMENT_TIER_FORMAT_NBT)
                    ? tag.getInt("EquipmentLevel")
                    : UnitTierRegistry.normalizeLegacyEquipmentLevel(this.getType(), tag.getInt("EquipmentLevel")));
        }
        this.requiresSupply = tag.getBoolean("RequiresSupply");
        this.entityData.set(UNIT_LEVEL, Math.max(0, tag.getInt("UnitLevel")));
        this.entityData.set(KILL_COUNT, Math.max(0, tag.getInt("KillCount")));
        if (tag.contains("AttackStrategy", Tag.TAG_STRING)) {
            this.attackStrategy = AttackStrategy.fromId(tag.getString("AttackStrategy"));
        }
        this.entityData.set(SHIELD_USE_MODE, ShieldUseMode.fromId(tag.getInt("ShieldUseMode")).getId());
        this.commandHold = tag.getBoolean("CommandHold");
        this.homePosition = tag.contains("HomePosition") ? BlockPos.of(tag.getLong("HomePosition")) : null;
        this.navyHomeAnchor = tag.contains("NavyHome", Tag.TAG_COMPOUND) ? NavyAnchor.load(tag.getCompound("NavyHome")) : null;
        this.hasIdleFacing = tag.contains("IdleFacingYaw");
        this.idleFacingYaw = tag.getFloat("IdleFacingYaw");
        this.navyPositionTargets.load(tag.getCompound("NavyPositionTargets"));
        this.patrolPoints.clear();
        for (long packed : tag.getLongArray("PatrolPoints")) {
            this.patrolPoints.add(BlockPos.of(packed));
        }
        this.navyPatrolPoints.clear();
        ListTag navyPatrol = tag.getList("NavyPatrol", Tag.TAG_COMPOUND);
        for (int i = 0; i < navyPatrol.size() && this.navyPatrolPoints.size() < 128; i++) {
            NavyAnchor anchor = NavyAnchor.load(navyPatrol.getCompound(i));
            if (anchor != null) {
                this.navyPatrolPoints.add(anchor);
            }
        }
        this.followTarget = null;
        this.followVehicleTarget = null;
        this.followTargetUUID = tag.hasUUID("FollowTargetUUID") ? tag.getUUID("FollowTargetUUID") : null;
        this.followVehicleTargetUUID = tag.hasUUID("FollowVehicleTargetUUID") ? tag.getUUID("FollowVehicleTargetUUID") : null;

        this.setFormationGroupId(tag.hasUUID("FormationGroupId") ? tag.getUUID("FormationGroupId") : null);
        this.setFormationType(tag.contains("FormationType", Tag.TAG_STRING) ? tag.getString("FormationType") : "none");
        this.formationCenterAnchorId = tag.hasUUID("FormationCenterAnchorId") ? tag.getUUID("FormationCenterAnchorId") : null;
        this.formationSlotOrder = tag.contains("FormationSlotOrder") ? tag.getInt("FormationSlotOrder") : -1;
        this.setFormationSpacingMultiplier(tag.contains("FormationSpacing") ? tag.getInt("FormationSpacing") : 1);
        this.draggedFormationFrontage = tag.getFloat("DraggedFormationFrontage");
        this.formationHold = tag.getBoolean("FormationHold");
        this.formationCenter = getVec3(tag, "FormationCenter");
        this.queuedFormationCenter = this.formationCenter;
        if (tag.hasUUID("CombinedFormationId")) {
            CompoundTag combined = tag.getCompound("CombinedFormation");
            this.entityData.set(COMBINED_FORMATION_ID, Optional.of(tag.getUUID("CombinedFormationId")));
            this.combinedFormationComponentId = tag.hasUUID("CombinedFormationComponentId") ? tag.getUUID("CombinedFormationComponentId") : null;
            this.combinedFormationOffsetRight = combined.getDouble("OffsetRight");
            this.combinedFormationOffsetForward = combined.getDouble("OffsetForward");
            this.combinedFormationRelativeFacingYaw = combined.getFloat("RelativeYaw");
            this.combinedFormationFacingYaw = combined.getFloat("FacingYaw");
            this.queuedCombinedFormationFacingYaw = this.combinedFormationFacingYaw;
            this.combinedFormationCenter = getVec3(combined, "Center");
            this.queuedCombinedFormationCenter = this.combinedFormationCenter;
            this.entityData.set(COMBINED_FORMATION_SLOT, combined.getCompound("Slot").copy());
        } else {
            this.clearCombinedFormation();
        }

        if (tag.contains("CombatAlertReturnTarget", Tag.TAG_COMPOUND)) {
            this.combatAlertReturnTarget = CombatSurfaceTarget.load(tag.getCompound("CombatAlertReturnTarget"));
        } else if (tag.contains("CombatAlertReturnPosX")) {
            this.combatAlertReturnTarget = CombatSurfaceTarget.ground(new BlockPos(tag.getInt("CombatAlertReturnPosX"),
                    tag.getInt("CombatAlertReturnPosY"), tag.getInt("CombatAlertReturnPosZ")));
        } else {
            this.combatAlertReturnTarget = null;
        }
        this.combatAlertObjectiveArrived = tag.getBoolean("CombatAlertObjectiveArrived");

        if (tag.contains("Skin")) {
            this.setCurrentSkinIndex(EntitySkinCatalog.migrateLegacyVariantSkinIndex(this, tag.getInt("Skin")));
            this.skinInitialized = true;
        }
        this.setCustomSkinId(EntitySkinCatalog.migrateLegacySkinId(tag.getString("CustomSkinId")));
        this.entityData.set(CUSTOM_SKIN_SLIM, tag.getBoolean("CustomSkinSlim"));
        this.skinHideArmorInitialized = tag.contains("SkinHideArmorInitialized")
                ? tag.getBoolean("SkinHideArmorInitialized") : tag.contains("CustomSkinHideArmor");
        if (this.skinHideArmorInitialized) {
            this.entityData.set(CUSTOM_SKIN_HIDE_ARMOR, tag.getBoolean("CustomSkinHideArmor"));
        }
        this.setAssignedPackSkinId(tag.getString("AssignedPackSkinId"));
        this.entityData.set(INTRINSIC_ARMOR_VISIBLE, !tag.contains("HywIntrinsicArmorVisible") || tag.getBoolean("HywIntrinsicArmorVisible"));

        this.loadSlotMap(tag.getCompound(INTRINSIC_EQUIPMENT_NBT), this.intrinsicEquipment, true);
        this.loadSlotMap(tag.getCompound(ARMY_BACKUPS_NBT), this.stowedEquipment, false);
        this.siegeAutoMountBlockedUntil = tag.contains("SiegeAutoMountBlockedUntil") ? tag.getLong("SiegeAutoMountBlockedUntil") : Long.MIN_VALUE;
        this.aiDisabledByVehicle = tag.getBoolean("AIDisabledByVehicle");
        this.attackCoolDown = Math.max(0, tag.getInt("AttackCoolDown"));
        this.commandMarkersDirty = true;
    }

    private CompoundTag saveSlotMap(Map<EquipmentSlot, ItemStack> stacks) {
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : stacks.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                saved.put(entry.getKey().getName(), entry.getValue().saveOptional(this.registryAccess()));
            }
        }
        return saved;
    }

    private void loadSlotMap(CompoundTag saved, Map<EquipmentSlot, ItemStack> target, boolean intrinsic) {
        target.clear();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (saved.contains(slot.getName(), Tag.TAG_COMPOUND)) {
                ItemStack stack = ItemStack.parseOptional(this.registryAccess(), saved.getCompound(slot.getName()));
                if (!stack.isEmpty()) {
                    target.put(slot, intrinsic ? this.loadIntrinsicEquipment(stack) : this.loadExternalEquipment(stack));
                }
            }
        }
    }
}
