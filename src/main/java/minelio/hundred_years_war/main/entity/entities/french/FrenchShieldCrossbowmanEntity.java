/*
 * Runs a crossbow unit that keeps a pavise shield on a synced back slot and can plant it as a
 * separate entity, either on command (siege mode) or on its own when hit by a projectile or when
 * it keeps sight of a target. A deployment is a 20-tick wind-up counted down in tick, which then
 * places the shield. While the shield stands, the unit switches between crouching and standing to
 * shoot and walks back behind the shield. Releasing command hold schedules a delayed recall that
 * takes the shield back with its current health, and a destroyed shield starts a recovery window.
 * Clients see state through synced data, while server-only fields drive the logic and are written
 * to NBT.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.banner.UnitHeraldry;
import minelio.hundred_years_war.main.blocks.pavise.PaviseBlockEntity;
import minelio.hundred_years_war.main.blocks.pavise.PavisePlacement;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.DeployPaviseAction;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatResponse;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchShieldCrossbowmanEntity extends CrossbowmanEntity implements FrenchUnit, SiegeMode {
    public FrenchShieldCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createCrossbowmanAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "french_shield_crossbowman";
    }

    @Override
    public Item getScrollType() {
        // Only levels 1 to 3 map to a scroll item; any other equipment level returns null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_FRENCH_SHIELD_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_SHIELD_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_SHIELD_CROSSBOWMAN_3.get();
            default -> null;
        };
    }

    @Override
    protected boolean allowEpicFightAttack() { return false; }
    @Override
    protected boolean showIntrinsicArmorByDefault() { return false; }

    @Override
    protected boolean allowArmorReplacement() { return false; }

    @Override
    protected boolean allowArmorVisibilityToggle() { return false; }

    /**
     * Holds the carried shield with heraldry applied, synced so clients can read it; placement and
     * recall copy its health to and from this stack.
     */
    private static final EntityDataAccessor<ItemStack> BACK_SHIELD = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * True while a placed shield is being tracked, that is while paviseEntityId or pavisePos is
     * set.
     */
    private static final EntityDataAccessor<Boolean> PAVISE_ACTIVE = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The siege-mode flag; it is set as soon as the wind-up begins, before any shield exists, and
     * cleared by recall, destruction or failed placement.
     */
    private static final EntityDataAccessor<Boolean> PAVISE_DEPLOYED = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced copy of deploymentTicks; 0 means no wind-up is running.
     */
    private static final EntityDataAccessor<Integer> PAVISE_PREPARING = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.INT);
    /**
     * Set when the placed shield is destroyed; it blocks both deployment paths until
     * paviseRecoveryUntil passes.
     */
    private static final EntityDataAccessor<Boolean> PAVISE_RECOVERING = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * When firing cover is up, chooses between standing to shoot (true) and crouching (false).
     */
    private static final EntityDataAccessor<Boolean> PAVISE_STANDING = SynchedEntityData.defineId(FrenchShieldCrossbowmanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ticks of a visible target needed before each automatic-deploy roll; twice this value is the
     * cooldown after a recall starts or a shield is destroyed.
     */
    private static final int AUTO_DEPLOY_INTERVAL = 100;
    /**
     * Ticks between releasing the hold and actually taking the shield back.
     */
    private static final int RECALL_DELAY = 100;
    /**
     * Game time at which recovery ends; 0 means no recovery is pending.
     */
    private long paviseRecoveryUntil;
    /**
     * -1 never equals a real health value, so the first tracked tick always copies the shield's
     * health to the back stack.
     */
    private float lastPaviseHealth = -1.0f;
    /**
     * A non-null value in either this field or paviseEntityId means a shield is out; the entity id
     * is looked up first, and the position is only used when the id is missing.
     */
    private BlockPos pavisePos;
    private UUID paviseEntityId;
    private float paviseYaw;
    /**
     * Counts ticks with the shield's chunk loaded but no shield found; at 40 the shield is treated
     * as destroyed.
     */
    private int missingPaviseTicks;
    /**
     * Server-side wind-up countdown from 20; placement happens on the tick it reaches 0.
     */
    private int deploymentTicks;
    private int autoDeployCooldown;
    private int autoDeployCheckTicks;
    /**
     * Game time when the placed shield is reclaimed; 0 means no recall is scheduled.
     */
    private long recallAt;
    /**
     * True only when the current deployment came from hurt or the automatic roll; such deployments
     * release their hold on their own when cover is lost, the unit strays too far, or the shield
     * goes away.
     */
    private boolean automaticDeployment;
    private DeployPaviseAction deployAction;
    /**
     * Re-rolled to 10–20 ticks at each attack cycle; it widens the pre-shot standing window.
     */
    private int paviseAimLogicTicks;
    /**
     * Game time until which the unit keeps standing after a shot.
     */
    private long pavisePostShotUntil;
    /**
     * Records whether this code turned on the sneak flag, so clearing undoes only its own change.
     */
    private boolean paviseCrouchApplied;
    /**
     * 64 is 8 blocks squared, compared against distanceToSqr to the shield.
     */
    private static final double MAX_DEPLOYED_DISTANCE_SQR = 64.0D;
    /**
     * tickCount value before which navigation toward cover is not re-requested.
     */
    private int paviseRepathAt;
    private boolean returningToPavise;
    /**
     * Counted on each successful placement and written to NBT.
     */
    private int paviseDeploymentCount;
    /**
     * Counted on every ranged attack and written to NBT.
     */
    private int paviseShotAttempts;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BACK_SHIELD, ItemStack.EMPTY);
        builder.define(PAVISE_ACTIVE, false);
        builder.define(PAVISE_RECOVERING, false);
        builder.define(PAVISE_DEPLOYED, false);
        builder.define(PAVISE_PREPARING, 0);
        builder.define(PAVISE_STANDING, false);
    }
    public ItemStack getBackShield() { return entityData.get(BACK_SHIELD); }
    public boolean isPaviseRecovering() { return entityData.get(PAVISE_RECOVERING); }
    public boolean hasPlacedPavise() { return entityData.get(PAVISE_ACTIVE); }
    public int getPaviseDeploymentTicks() { return entityData.get(PAVISE_PREPARING); }
    @Override public boolean isSiegeModeEnabled() { return entityData.get(PAVISE_DEPLOYED); }
    /**
     * Firing cover counts only once the shield is placed, the wind-up is done, no recovery is
     * running, and the unit is alive and not riding; until then neither the standing nor the
     * crouching state applies.
     */
    private boolean hasDeployedFiringCover(){ return isSiegeModeEnabled()&&hasPlacedPavise()&&getPaviseDeploymentTicks()==0&&!isPaviseRecovering()&&!isPassenger()&&isAlive();}
    public boolean isPaviseStandingToFire(){ return hasDeployedFiringCover()&&entityData.get(PAVISE_STANDING);}
    public boolean isPaviseCrouching(){ return hasDeployedFiringCover()&&!entityData.get(PAVISE_STANDING);}
    // Crouching behind the pavise shrinks the hitbox and lowers the eyes relative to the standing size
    @Override protected EntityDimensions getDefaultDimensions(Pose pose){if(pose!=Pose.CROUCHING)return super.getDefaultDimensions(pose);EntityDimensions standing=super.getDefaultDimensions(Pose.STANDING);return standing.scale(1.0F,0.8333333F).withEyeHeight(standing.height()*0.70555556F);}
    /**
     * Siege mode alone is not enough; the deployment must also have been started automatically.
     */
    public boolean isAutomaticPaviseDeployment() { return isSiegeModeEnabled() && automaticDeployment; }
    /**
     * Dropping the hold goes through the setCommandHold override, which starts the delayed recall.
     */
    public void releaseAutomaticPaviseForTacticalMove() { if (isAutomaticPaviseDeployment()) setCommandHold(false); }

    /**
     * While siege mode is on, the unit does not return home on its own and does not reposition
     * during ranged combat, so it stays at its shield.
     */
    @Override public boolean usesCustomHeldPosition(){ return isSiegeModeEnabled()||super.usesCustomHeldPosition(); }
    @Override public boolean allowsAutomaticReturnToHome(){ return !isSiegeModeEnabled()&&super.allowsAutomaticReturnToHome(); }

    @Override public boolean allowsRangedCombatMovement(){ return !isSiegeModeEnabled()&&super.allowsRangedCombatMovement(); }
    /**
     * The offhand is excluded from base durability handling; the shield's wear is carried through
     * the health copies exchanged with the placed entity.
     */
    @Override protected boolean shouldBaseManageDurabilityForSlot(EquipmentSlot slot){ return slot != EquipmentSlot.OFFHAND && super.shouldBaseManageDurabilityForSlot(slot); }

    /**
     * The pavise starts as intrinsic offhand equipment; capturePavise moves it to the back slot on
     * the first server tick.
     */
    @Override
    protected void setDefaultEquipment() {super.setDefaultEquipment();setItemSlot(EquipmentSlot.OFFHAND,asIntrinsicEquipment(new ItemStack(HywItemRegistry.PAVISE_SHIELD.get())));}

    /**
     * The deploy action is created once, and getActions refreshes its on/off state from siege mode
     * on every read.
     */
    @Override protected void initCustomActions() { super.initCustomActions(); deployAction = new DeployPaviseAction(false); getActions().add(deployAction); }
    @Override public List<Action> getActions() { if (deployAction != null) deployAction.setCurrentState(isSiegeModeEnabled()); return super.getActions(); }

    /**
     * Moves an offhand pavise to the back slot and empties the offhand. If the offhand holds no
     * pavise and the back is empty, it rebuilds the back stack from a copy of the intrinsic
     * offhand item. It runs every server tick and before each deployment, so the back slot is the
     * one place the shield lives while carried.
     */
    private void capturePavise() {
        ItemStack offhand = getOffhandItem();
        if (offhand.is(HywItemRegistry.PAVISE_SHIELD.get())) {
            entityData.set(BACK_SHIELD, UnitHeraldry.apply(this, offhand.copy()));
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        } else if (getBackShield().isEmpty() && getIntrinsicEquipment(EquipmentSlot.OFFHAND).is(HywItemRegistry.PAVISE_SHIELD.get())) entityData.set(BACK_SHIELD, UnitHeraldry.apply(this, getIntrinsicEquipment(EquipmentSlot.OFFHAND).copy()));
    }

    /**
     * Server only. Turning the mode off releases the hold, which starts a recall, and sets a
     * 200-tick cooldown; turning it on starts a manual deployment that keeps the current facing.
     */
    @Override public void setSiegeModeEnabled(boolean enabled) {
        if(level().isClientSide)return;
        if(!enabled){setCommandHold(false);autoDeployCooldown=AUTO_DEPLOY_INTERVAL*2;return;}
        automaticDeployment=false;
        beginPaviseDeployment(null,false);
    }

    /**
     * The first guard refuses to start while any deployment state exists, including a shield still
     * waiting for recall. The capture must run before the second guard so that an offhand shield
     * counts as carried. The target is read before the commanded goals are cleared and set again
     * afterwards, so it survives the command reset. The home position becomes the current block
     * and the hold is turned on.
     */
    private void beginPaviseDeployment(Vec3 threatPosition, boolean automatic) {
        if (isSiegeModeEnabled() || hasPlacedPavise() || deploymentTicks > 0 || paviseEntityId != null || pavisePos != null) return;
        capturePavise();
        if (isPaviseRecovering() || getBackShield().isEmpty() || isPassenger() || !onGround()) return;
        clearPaviseFiringPose();
        LivingEntity target=getHywTarget();
        float commandedYaw=getCurrentRot();
        clearCommandedGoals();
        stopActiveMovementIntent();
        setHomePosition(blockPosition());
        setCommandHold(true);
        setHywTarget(target);
        // Only automatic deployments face a point: the threat, else the target. Yaw is atan2 in
        // degrees minus 90; a threat straight along +Z (dx 0, dz 1) gives 90 - 90 = 0.
        // automaticDeployment is reset here, and automatic callers set it afterwards from
        // isSiegeModeEnabled, so it becomes true only if the wind-up really began.
        Vec3 facingPosition=automatic?(threatPosition!=null?threatPosition:target==null?null:target.position()):null;paviseYaw=facingPosition==null?commandedYaw:(float)(Math.toDegrees(Math.atan2(facingPosition.z-getZ(),facingPosition.x-getX()))-90.0D);setYRot(paviseYaw);setYBodyRot(paviseYaw);setYHeadRot(paviseYaw);deploymentTicks=20;autoDeployCheckTicks=0;entityData.set(PAVISE_PREPARING,deploymentTicks);entityData.set(PAVISE_DEPLOYED,true);automaticDeployment=false;
    }

    /**
     * A change of strategy restarts the 100-tick automatic-deploy wait.
     */
    @Override
    public void setAttackStrategy(AttackStrategy strategy) {
        AttackStrategy previous=getAttackStrategy();super.setAttackStrategy(strategy);if(previous!=getAttackStrategy())autoDeployCheckTicks=0;
    }

    /**
     * Refuses during cooldown, recovery, an existing deployment, holds, riding, patrols or
     * following. A formation move of priority 3 that is past its first stage, with nothing queued
     * after it, is allowed before the formation-movement check can reject it. Otherwise the unit
     * must be idle, or running a single combat-alert move that is not a return move.
     */
    private boolean canAutomaticallyDeploy() {
        if (!isAutoCombatStrategy() || !isAlive() || autoDeployCooldown > 0 || isPaviseRecovering() || isSiegeModeEnabled() || hasPlacedPavise() || shouldMoveOnly() || commandHold() || isHolding() || isPassenger() || !onGround() || !getPatrolPoints().isEmpty() || getFollowTarget() != null) return false;
        if (getCurrentCommandedGoal() != null && getCurrentCommandedGoal().goal instanceof FormMoveGoal formation && formation.getCommandPriority() == 3 && !formation.isFirstStageActive() && !hasQueuedCommandAfterCurrent()) return true;
        if (FormationCombatResponse.hasMovement(this)) return false;
        return (getCurrentCommandedGoal() == null && getGoalQueue().isEmpty()) || (isCurrentCommandedCombatAlertMove() && !isCurrentCommandedCombatAlertReturnMove() && getGoalQueue().size() == 1);
    }

    private boolean hasVisiblePaviseTarget(LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved() && hasLineOfSight(target);
    }

    /**
     * Runs only after damage was actually applied, on the server, when automatic deployment is
     * allowed, for projectile damage by tag or by direct entity, and with a 50% roll. The shooter
     * replaces the target only if the current target is not visible. The threat is the attacker's
     * position, else the source position. For an ownerless projectile, one tick of its motion is
     * subtracted to estimate where it came from.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (!hurt || level().isClientSide || !canAutomaticallyDeploy()
                || (!source.is(DamageTypeTags.IS_PROJECTILE) && !(source.getDirectEntity() instanceof Projectile))
                || getRandom().nextFloat() >= 0.5F) return hurt;
        Entity attacker = source.getEntity();
        if (attacker == null && source.getDirectEntity() instanceof Projectile projectile) attacker = projectile.getOwner();
        if (!hasVisiblePaviseTarget(getHywTarget()) && attacker instanceof LivingEntity shooter && shooter.isAlive() && !shooter.isRemoved() && isValidTarget(shooter)) setHywTarget(shooter);
        Vec3 threatPosition = attacker != null ? attacker.position() : source.getSourcePosition();
        if (attacker == null && source.getDirectEntity() instanceof Projectile projectile) threatPosition = projectile.position().subtract(projectile.getDeltaMovement());
        beginPaviseDeployment(threatPosition, true);automaticDeployment=isSiegeModeEnabled();return hurt;
    }

    /**
     * During an automatic deployment, the hold is released once the cover check says the placed
     * shield no longer gives useful cover. Otherwise the counter grows only while deployment is
     * allowed and the target is visible, and resets the moment either fails. Each full 100 ticks
     * gives a 25% roll, so about 400 ticks pass on average before a deployment.
     */
    private void tickAutomaticPavise() {
        if (!isAutoCombatStrategy()) { autoDeployCheckTicks = 0; return; }
        LivingEntity target = getHywTarget();
        if (isSiegeModeEnabled()) {
            autoDeployCheckTicks = 0;
            if (!automaticDeployment) return;
            PaviseEntity shield = placedShield();
            if (shield != null && !paviseCover.hasUsefulCover(shield)) setCommandHold(false);
            return;
        }

        if (!canAutomaticallyDeploy() || !hasVisiblePaviseTarget(target)) { autoDeployCheckTicks = 0; return; }
        if (++autoDeployCheckTicks < AUTO_DEPLOY_INTERVAL) return;
        autoDeployCheckTicks = 0;
        if (getRandom().nextFloat() < 0.25F) {
            beginPaviseDeployment(null, true);automaticDeployment=isSiegeModeEnabled();
        }
    }

    /**
     * Turning the hold on always clears the automatic flag, which is why automatic callers set
     * that flag after this runs. Releasing the hold with any deployment state present starts the
     * recall.
     */
    @Override
    public void setCommandHold(boolean holding) {
        super.setCommandHold(holding);
        if (holding) automaticDeployment = false;
        if (!holding && (paviseEntityId != null || pavisePos != null || deploymentTicks > 0)) startRecall();
    }

    /**
     * Cancels the wind-up and siege flag at once, but leaves a placed shield in the world for
     * RECALL_DELAY ticks. recallAt is set only while it is 0, so repeated releases do not push it
     * back; for example, a release at game time 1000 sets recallAt to 1100, and the shield is told
     * to expire at that same time.
     */
    private void startRecall() {
        clearPaviseFiringPose();autoDeployCheckTicks = 0;
        deploymentTicks = 0;entityData.set(PAVISE_PREPARING,0);entityData.set(PAVISE_DEPLOYED,false);
        if((paviseEntityId!=null||pavisePos!=null)&&recallAt==0L){
            recallAt=level().getGameTime()+RECALL_DELAY;PaviseEntity placed=placedShield();
            if(placed!=null)placed.expireAt(recallAt);
        }
        autoDeployCooldown = AUTO_DEPLOY_INTERVAL * 2;automaticDeployment=false;
    }

    /**
     * Puts the placed shield's stack, with its health, back on the back slot, discards the entity
     * and clears all deployment state. The cooldown here is 100 ticks, shorter than the 200 set
     * when the recall began.
     */
    private void recallPavise(boolean releaseHold) {
        if (!isAlive()) return;clearPaviseFiringPose();
        PaviseEntity placed = placedShield();
        if (placed != null) {entityData.set(BACK_SHIELD,placed.copyShieldWithHealth());placed.discard();}
        paviseEntityId=null;pavisePos=null;missingPaviseTicks=0;recallAt = 0L;deploymentTicks = 0;lastPaviseHealth=-1.0f;autoDeployCheckTicks = 0;entityData.set(PAVISE_ACTIVE,false);entityData.set(PAVISE_DEPLOYED,false);entityData.set(PAVISE_PREPARING,0);automaticDeployment=false;
        autoDeployCooldown = AUTO_DEPLOY_INTERVAL;
        if (releaseHold) setCommandHold(false);
    }

    /**
     * Server only. A shield found by id must be temporary, owned by this unit and not removed. The
     * position fallback returns null rather than reading an unloaded chunk, which keeps the
     * missing-ticks counter from advancing there.
     */
    private PaviseEntity placedShield() {
        if (!(level() instanceof ServerLevel server)) return null;
        if (paviseEntityId != null) {
            Entity entity=server.getEntity(paviseEntityId);return entity instanceof PaviseEntity shield&&shield.isTemporary()&&shield.belongsTo(getUUID())&&!shield.isRemoved()?shield:null;
        }
        if (pavisePos == null || !level().hasChunkAt(pavisePos)) return null;
        // Older saves placed the pavise as a block entity or under a position-derived id
        PaviseEntity migrated=null;
        if(level().getBlockEntity(pavisePos) instanceof PaviseBlockEntity old&&old.belongsTo(getUUID()))migrated=old.migrateToEntity();
        else if(server.getEntity(PavisePlacement.legacyEntityId(level(),pavisePos)) instanceof PaviseEntity shield&&shield.belongsTo(getUUID()))migrated=shield;
        // Once a shield is adopted, its id and position are stored, so later lookups go through
        // the id path.
        if(migrated!=null){paviseEntityId=migrated.getUUID();pavisePos=migrated.blockPosition();}
        return migrated;
    }

    /**
     * Matches the stored id, or, when only a position is stored, the id PavisePlacement derives
     * from that position.
     */
    public boolean ownsPlacedPavise(UUID id){return id!=null&&(id.equals(paviseEntityId)||(paviseEntityId==null&&pavisePos!=null&&id.equals(PavisePlacement.legacyEntityId(level(),pavisePos))));}
    /**
     * The hold is released only for automatic deployments, so a commanded unit keeps its position.
     * The back stack is reset to a placed health of 20, and deployment is blocked for 200 game
     * ticks plus a 200-tick cooldown.
     */
    public void onPaviseDestroyed(UUID shieldId) {
        if (level().isClientSide || !ownsPlacedPavise(shieldId)) return;
        clearPaviseFiringPose();
        boolean releaseHold=automaticDeployment; paviseEntityId = null; pavisePos = null; missingPaviseTicks = 0;
        recallAt = 0L; deploymentTicks = 0; lastPaviseHealth = -1.0f;entityData.set(PAVISE_ACTIVE,false);entityData.set(PAVISE_DEPLOYED,false);entityData.set(PAVISE_PREPARING,0);entityData.set(PAVISE_RECOVERING,true);entityData.set(BACK_SHIELD,PaviseEntity.copyWithPlacedHealth(getBackShield(),20.0f));
        paviseRecoveryUntil=level().getGameTime()+200L;autoDeployCooldown = AUTO_DEPLOY_INTERVAL * 2;automaticDeployment=false;
        if (releaseHold) setCommandHold(false);
    }

    /**
     * Placement looks for ground in front along paviseYaw. If none is found or placement fails,
     * the hold is released; no recall follows because no id or position was stored and the wind-up
     * is already 0, and the flags are cleared with a 100-tick cooldown.
     */
    private void finishDeployment() {
        Vec3 ground=PavisePlacement.groundInFront(this,paviseYaw);PaviseEntity placed=ground==null?null:PavisePlacement.place(level(),ground,paviseYaw,getBackShield(),this,getUUID());
        if(placed!=null){paviseEntityId=placed.getUUID();pavisePos=placed.blockPosition();missingPaviseTicks=0;recallAt=0L;entityData.set(PAVISE_ACTIVE,true);paviseDeploymentCount++;paviseRepathAt=0;}
        else{setCommandHold(false);entityData.set(PAVISE_DEPLOYED,false);automaticDeployment=false;autoDeployCheckTicks=0;autoDeployCooldown=AUTO_DEPLOY_INTERVAL;}
    }

    /**
     * Picks an aim window of 10 to 20 ticks for the new cycle.
     */
    @Override protected void onAttackCycleStarted(LivingEntity target,Vec3 targetPosition){super.onAttackCycleStarted(target,targetPosition);paviseAimLogicTicks=10+getRandom().nextInt(11);}

    /**
     * Tests only the slab between the current box top and the standing top, shrunk by 1e-5 on each
     * side so that blocks merely touching the box don't count; if the unit is already full height,
     * it returns true.
     */
    private boolean hasPaviseStandingHeadroom(){
        AABB standing=getDimensions(Pose.STANDING).makeBoundingBox(position());double currentTop=getBoundingBox().maxY;
        if(standing.maxY<=currentTop+1.0E-5D)return true;
        AABB headroom=new AABB(standing.minX+1.0E-5D,currentTop+1.0E-5D,standing.minZ+1.0E-5D,standing.maxX-1.0E-5D,standing.maxY,standing.maxZ-1.0E-5D);
        for(VoxelShape collision:level().getBlockCollisions(this,headroom))if(!collision.isEmpty())return false;return true;
    }

    /**
     * Navigation is stopped only for a return-to-cover walk that no commanded goal or move-only
     * order owns, so commanded movement is not cut off. Sneaking is turned off only if this code
     * turned it on.
     */
    private void clearPaviseFiringPose(){
        if(returningToPavise&&getCurrentCommandedGoal()==null&&getGoalQueue().isEmpty()&&!shouldMoveOnly()){getNavigation().stop();if(getMoveControl()instanceof LadderAwareMoveControl control)control.clearMoveTarget();}
        pavisePostShotUntil=0L;returningToPavise=false;entityData.set(PAVISE_STANDING,false);if(getPose()==Pose.CROUCHING)setPose(Pose.STANDING);if(paviseCrouchApplied){setShiftKeyDown(false);paviseCrouchApplied=false;}
    }

    /**
     * The unit stands when its shot is near (damage tick from 1 to max(10, aim); with aim 15 that
     * is ticks 1–15), during the post-shot window, when it is free to acquire a living target, or
     * for 20 of every 60 ticks with no target. It stands only if headroom allows. Pose is switched
     * only between standing and crouching, leaving other poses alone.
     */
    private void updatePaviseFiringState(){
        if(!hasDeployedFiringCover()){if(pavisePostShotUntil!=0L||paviseCrouchApplied||entityData.get(PAVISE_STANDING))clearPaviseFiringPose();return;}
        boolean beforeShot=isAttacking()&&getAttackDamageTick()>0&&getAttackDamageTick()<=Math.max(10,paviseAimLogicTicks),afterShot=level().getGameTime()<pavisePostShotUntil;
        boolean readyToAcquire=getHywTarget()!=null&&getHywTarget().isAlive()&&!isAttacking()&&getAttackCoolDown()<=0;boolean idlePeek=getHywTarget()==null&&Math.floorMod(tickCount,60)<20;entityData.set(PAVISE_STANDING,(beforeShot||afterShot||readyToAcquire||idlePeek)&&hasPaviseStandingHeadroom());
        boolean crouching=isPaviseCrouching();setShiftKeyDown(crouching);if(getPose()==Pose.STANDING||getPose()==Pose.CROUCHING)setPose(crouching?Pose.CROUCHING:Pose.STANDING);paviseCrouchApplied=crouching;
    }

    /**
     * Keeps the unit standing for 20–40 game ticks after each shot fired from cover.
     */
    @Override public void performRangedAttack(LivingEntity target,float pullProgress){super.performRangedAttack(target,pullProgress);paviseShotAttempts++;if(hasDeployedFiringCover())pavisePostShotUntil=level().getGameTime()+20L+getRandom().nextInt(21);}
    /**
     * The spot behind the shield is pushed back along the shield's forward direction by its
     * half-thickness, the body's half-depth and margins. For a 0.6-wide box facing +Z, the
     * half-depth is 0.3 and the distance is 0.0625 + 0.3 + 0.04 + 0.5 = 0.9025. Arrival means
     * within 0.02 blocks horizontally (0.0004 squared) and 0.5 vertically. An automatic deployment
     * more than 8 blocks from its shield drops the hold.
     */
    private void returnBehindPavise(){
        if(!hasDeployedFiringCover()){returningToPavise=false;return;}
        PaviseEntity shield=placedShield();if(shield==null){returningToPavise=false;getNavigation().stop();return;}if(automaticDeployment&&distanceToSqr(shield)>MAX_DEPLOYED_DISTANCE_SQR){getNavigation().stop();setCommandHold(false);return;}
        Vec3 forward=PavisePlacement.forward(shield.getYRot());AABB body=getBoundingBox();double bodyRadius=((body.maxX-body.minX)*Math.abs(forward.x)+(body.maxZ-body.minZ)*Math.abs(forward.z))*0.5D;
        double coverDistance=0.0625D+bodyRadius+0.04D+0.5D;Vec3 destination=shield.position().subtract(forward.scale(coverDistance));Vec3 offset=position().subtract(destination);double horizontalDistanceSq=offset.horizontalDistanceSqr();
        if(horizontalDistanceSq<=0.0004D&&Math.abs(offset.y)<0.5D){returningToPavise=false;getNavigation().stop();getMoveControl().setWantedPosition(getX(),getY(),getZ(),0.0D);return;}
        // Counts as behind when the unit sits more than 0.25 blocks on the back side of the
        // shield's facing.
        returningToPavise=true;boolean alreadyBehind=position().subtract(shield.position()).dot(forward)<-0.25D;Vec3 approach=new Vec3(-offset.x,0.0D,-offset.z);
        // Close behind the shield: nudge directly into place instead of pathfinding
        if(alreadyBehind&&horizontalDistanceSq<1.0D&&Math.abs(offset.y)<0.5D&&onGround()&&level().noCollision(this,body.expandTowards(approach))){getNavigation().stop();getMoveControl().setWantedPosition(getX(),getY(),getZ(),0.0D);
            // Within a block of the spot and with a clear path, small pushes replace pathfinding:
            // the target speed is min(0.08, 0.65 × distance), and each push adds at most 0.035. At
            // distance 0.1 with 0.04 already toward cover, that is 0.065 - 0.04 = 0.025. Otherwise
            // a path is requested at most every 10 ticks.
            double distance=Math.sqrt(horizontalDistanceSq);Vec3 direction=approach.scale(1.0D/distance);double speedTowardCover=getDeltaMovement().dot(direction);double desiredSpeed=Math.min(0.08D,distance*0.65D);double impulse=Math.min(0.035D,Math.max(0.0D,desiredSpeed-speedTowardCover));
            if(impulse>0.0D)push(direction.x*impulse,0.0D,direction.z*impulse);
        }else if(tickCount>=paviseRepathAt){paviseRepathAt=tickCount+10;getNavigation().moveTo(destination.x,destination.y,destination.z,1.0D);}
    }

    /**
     * While frozen by army recall, only the base tick runs. The firing pose is set before the base
     * tick and again at the end. Server order: capture the shield, end recovery, count down the
     * cooldown, run the wind-up, track the shield, then the automatic logic, pose and return to
     * cover.
     */
    @Override public void tick(){
        if(isArmyRecallFrozen()){super.tick();return;}if(!level().isClientSide)updatePaviseFiringState();
        super.tick();if (level().isClientSide || !isAlive()) return;
        capturePavise();
        if (paviseRecoveryUntil > 0L && level().getGameTime() >= paviseRecoveryUntil) { paviseRecoveryUntil = 0L; entityData.set(PAVISE_RECOVERING, false); }
        if (autoDeployCooldown > 0) autoDeployCooldown--;
        // During the wind-up, movement stops and the facing is locked every tick, so placement
        // uses paviseYaw.
        if (deploymentTicks > 0) {
            stopActiveMovementIntent();setYRot(paviseYaw);setYBodyRot(paviseYaw);entityData.set(PAVISE_PREPARING,--deploymentTicks);if(deploymentTicks==0)finishDeployment();
        }
        // Health is copied to the back only when it changes. The shield is kept alive, or given
        // the recall time as its expiry. A missing shield counts only when its chunk is loaded.
        // Forty missing ticks before the recall time count as destruction; otherwise, at the
        // recall time the shield is reclaimed, and the hold is released only for automatic
        // deployments.
        if (paviseEntityId != null || pavisePos != null) {
            PaviseEntity placed = placedShield();
            if (placed != null) {
                if (lastPaviseHealth != placed.getHealth()) { lastPaviseHealth = placed.getHealth();entityData.set(BACK_SHIELD,placed.copyShieldWithHealth()); }
                pavisePos=placed.blockPosition();missingPaviseTicks=0;if(recallAt>0L)placed.expireAt(recallAt);else placed.keepDeployed();
            } else if (pavisePos != null && level().hasChunkAt(pavisePos)) missingPaviseTicks++;
            if(missingPaviseTicks>=40&&(recallAt<=0L||level().getGameTime()<recallAt))onPaviseDestroyed(paviseEntityId!=null?paviseEntityId:PavisePlacement.legacyEntityId(level(),pavisePos));
            else if(recallAt>0L&&level().getGameTime()>=recallAt)recallPavise(automaticDeployment);
        }
        tickAutomaticPavise();updatePaviseFiringState();returnBehindPavise();
    }

    /**
     * The offhand intrinsic item is not dropped while its shield is placed in the world.
     */
    @Override protected boolean shouldDropIntrinsicEquipment(EquipmentSlot slot){return(slot!=EquipmentSlot.OFFHAND||!hasPlacedPavise())&&super.shouldDropIntrinsicEquipment(slot);}

    /**
     * On death, the shield is detached and left standing rather than removed.
     */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) { PaviseEntity shield = placedShield(); if (shield != null) shield.detachFromDeployer(); }
        super.die(source);
    }

    /**
     * For a kill, the shield is detached; other destroying removals discard it; removals that do
     * not destroy leave it in place.
     */
    @Override public void remove(RemovalReason reason) {
        if (!level().isClientSide && reason.shouldDestroy()) {
            PaviseEntity shield = placedShield();
            if (shield != null) { if (reason == RemovalReason.KILLED) shield.detachFromDeployer(); else shield.discard(); }
        }
        super.remove(reason);
    }

    /**
     * Attack timing and pose are saved in a nested PaviseAttackState tag next to the shield state.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!getBackShield().isEmpty()) tag.put("BackPavise", getBackShield().save(registryAccess()));
        if(paviseEntityId!=null)tag.putUUID("PaviseEntityId",paviseEntityId);
        if (pavisePos != null) tag.putLong("PavisePos", pavisePos.asLong());
        tag.putLong("PaviseRecallAt", recallAt);tag.putLong("PaviseRecoveryUntil",paviseRecoveryUntil);tag.putBoolean("PaviseAutomatic",automaticDeployment);tag.putInt("PaviseAutoCooldown",autoDeployCooldown);tag.putInt("PaviseAutoCheckTicks",autoDeployCheckTicks);tag.putInt("PavisePreparing",deploymentTicks);tag.putFloat("PaviseYaw",paviseYaw);tag.putInt("PaviseDeploymentCount",paviseDeploymentCount);tag.putInt("PaviseShotAttempts",paviseShotAttempts);CompoundTag attackState=new CompoundTag();attackState.putInt("AnimationTicks",getAttackAnimationTime());attackState.putInt("DamageTicks",getAttackDamageTick());attackState.putInt("CooldownTicks",getAttackCoolDown());attackState.putInt("UsingItemTicks",getTicksUsingItem());attackState.putBoolean("Attacking",isAttacking());attackState.putBoolean("Standing",isPaviseStandingToFire());attackState.putBoolean("ReturningToCover",returningToPavise);tag.put("PaviseAttackState",attackState);
    }

    /**
     * Loading clamps values: recallAt to at most 100 ticks from now, the cooldown to 0–200, the
     * check counter to 0–100 (0 without an auto strategy), and the wind-up to 0–20 (kept only
     * under a hold). With no PaviseYaw key, the yaw comes from a PaviseFacing direction index, and
     * a non-finite yaw falls back to the current rotation. Siege mode is restored only for a held,
     * unrecalled deployment; a placed shield without a hold gets a recall 100 ticks out. The pose
     * is then cleared and computed again.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(BACK_SHIELD,ItemStack.parseOptional(registryAccess(),tag.getCompound("BackPavise")));paviseEntityId=tag.hasUUID("PaviseEntityId")?tag.getUUID("PaviseEntityId"):null;pavisePos = tag.contains("PavisePos") ? BlockPos.of(tag.getLong("PavisePos")) : null;missingPaviseTicks=0;recallAt=tag.getLong("PaviseRecallAt");if(recallAt>0L)recallAt=Math.min(recallAt,level().getGameTime()+RECALL_DELAY);paviseRecoveryUntil=Math.max(0L,tag.getLong("PaviseRecoveryUntil"));entityData.set(PAVISE_RECOVERING,paviseRecoveryUntil>level().getGameTime());lastPaviseHealth=-1.0f;automaticDeployment=tag.getBoolean("PaviseAutomatic");autoDeployCooldown=Math.max(0,Math.min(AUTO_DEPLOY_INTERVAL*2,tag.getInt("PaviseAutoCooldown")));autoDeployCheckTicks=isAutoCombatStrategy()?Math.max(0,Math.min(AUTO_DEPLOY_INTERVAL,tag.getInt("PaviseAutoCheckTicks"))):0;deploymentTicks=commandHold()?Math.max(0,Math.min(20,tag.getInt("PavisePreparing"))):0;paviseYaw=tag.contains("PaviseYaw")?tag.getFloat("PaviseYaw"):Direction.from2DDataValue(tag.getInt("PaviseFacing")).toYRot();if(!Float.isFinite(paviseYaw))paviseYaw=getYRot();entityData.set(PAVISE_PREPARING,deploymentTicks);entityData.set(PAVISE_ACTIVE,paviseEntityId!=null||pavisePos!=null);entityData.set(PAVISE_DEPLOYED,(paviseEntityId!=null||pavisePos!=null||deploymentTicks>0)&&recallAt==0L&&commandHold());if((paviseEntityId!=null||pavisePos!=null)&&!commandHold()&&recallAt==0L)recallAt=level().getGameTime()+RECALL_DELAY;paviseDeploymentCount=Math.max(0,tag.getInt("PaviseDeploymentCount"));paviseShotAttempts=Math.max(0,tag.getInt("PaviseShotAttempts"));clearPaviseFiringPose();updatePaviseFiringState();
    }
}
