/*
 * Drives a vehicle-mounted rocket battery that fires 36 rockets one at a time, five ticks apart,
 * from a fixed 6x6 grid of tube offsets. A volley starts in one of two ways: the AI path runs
 * through performRangedAttack or performPositionAttack into PerformRangedAttackBoth, and an
 * operating player starts one through performPlayerPrimaryAction. Both paths share the same firing
 * fields. tick() then counts down fireDelay and calls fireSingleRocket until the last tube, and
 * finishFiringSequence clears the state and sets the cooldown. Each rocket picks its aim point
 * again through determineTargetPosition, so prediction and spread are recomputed per rocket. The
 * volley state is saved to and restored from NBT.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.RocketTrajectoryCalculator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * 蜂巢火箭炮实体 - 车载长程抛射打击单位
 * 特点：配备6x6方阵共36管火箭，每次攻击依次连射全部火箭
 * 
 * 支持的目标类型：
 * 1. 实体目标（带提前量预测与随机散布）
 * 2. 位置目标
 * 3. 玩家操作时的瞄准位置
 */
public class NestOfBeesEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, PositionAttackable {
    /**
     * Becomes the ATTACK_REACH attribute below; FOLLOW_RANGE is set to the same 128.
     */
    private static final float ATTACK_REACH = 128.0F;
    private static final float MOVEMENT_SPEED = 0.15F;
    /**
     * Becomes the RANGED_ATTACK_DAMAGE attribute, which fireSingleRocket reads for every rocket,
     * so attribute modifiers apply rather than this constant directly.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 20.0F;
    /**
     * Synced block the battery is aiming at. tick() writes BlockPos.ZERO, the default, whenever
     * there is no player aim, position target or entity target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(
             NestOfBeesEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Synced flag that mirrors whether positionTarget is set. Only this flag and the block in
     * TARGET_POS reach clients; the exact Vec3 stays in the field.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(
         NestOfBeesEntity.class, EntityDataSerializers.BOOLEAN);
    // 火箭炮配置
    private static final int ROCKET_COUNT = 36;        // 火箭炮数量
    /**
     * The first rocket fires at once, so a full volley spans 35 × 5 = 175 ticks from first to last
     * launch.
     */
    private static final int FIRE_DELAY_TICKS = 5;     // 每发火箭间隔
    
    // 6x6 方阵排列 - 基于实体中心坐标系的相对偏移
    private static final float TUBE_LATERAL_SPACING = 0.18f;   // 横向间距 (左右)
    /**
     * Negative, so higher rows sit further back: row 0 gets +0.125 forward and row 5 gets −0.125.
     */
    private static final float TUBE_VERTICAL_SPACING = -0.05f; // 纵向间距 (前后，负数向后)
    private static final float TUBE_HEIGHT_SPACING = 0.15f;    // 垂直间距 (上下)
    
    // 分层偏移参数
    private static final float MATRIX_FORWARD_OFFSET = 1.2f;   // 前置偏移：方阵整体向前的距离
    /**
     * Height of the grid centre above the entity's feet (getY), before each tube's own vertical
     * offset is added.
     */
    private static final float MATRIX_HEIGHT_OFFSET = 1.8f;    // 基础高度偏移
    
    // 发射状态
    private int currentRocketIndex = 0;

    /**
     * Ticks until the next launch. tick() advances a volley only while this is above zero, and
     * reaching zero fires the tube at currentRocketIndex, which is the next tube to fire and runs
     * from 0 to 36.
     */
    private int fireDelay = 0;
    /**
     * True from the first rocket until finishFiringSequence. While true, PerformRangedAttackBoth
     * and performPlayerPrimaryAction both refuse to start a volley.
     */
    private boolean inFiringSequence = false;
    /**
     * Entity a volley was started against; it is saved by UUID and cleared by
     * finishFiringSequence.
     */
    private LivingEntity currentTarget = null;
    /**
     * Last aim point chosen by determineTargetPosition, or the point a position volley started at.
     * It is the aim fallback when no live target remains, and after a save it restores a player's
     * aim.
     */
    private Vec3 lastTargetPos = null;
    /**
     * Non-null only during a player-started volley. It overrides every other aim source and is
     * cleared by finishFiringSequence and by AI-started volleys.
     */
    private Vec3 playerFiringTarget;

    /**
     * Ticks before another volley may start. It is counted down in tick() and set only when a
     * volley finishes.
     */
    private int attackCooldown = 0;

    
    /**
     * Written only through setPositionTarget, so the synced flag and TARGET_POS stay consistent
     * with it.
     */
    private Vec3 positionTarget; // 存储位置目标
    /**
     * One instance, appended to the superclass action list on every getActions call.
     */
    private PositionAttackAction positionAttackAction = new PositionAttackAction();
    
    // 预计算的方阵位置数组
    private static final RocketTubePosition[] ROCKET_POSITIONS = createRocketPositions();
    
    public NestOfBeesEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // 初始没有位置目标，由setPositionTarget设置
        this.positionTarget = null;
    }

    @Override
    public float getTeamIndicatorHeight() {
        // Places the team indicator 2.25 blocks above the top of the bounding box.
        return this.getBbHeight() + 2.25f;
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // BlockPos.ZERO doubles as the "no target" value that tick() writes back when nothing is
        // aimed at.
        builder.define(TARGET_POS, BlockPos.ZERO);
         builder.define(HAS_POSITION_TARGET, false); // 添加位置目标定义
    }

    public static AttributeSupplier.Builder createNestOfBeesAttributes() {
        // Melee damage is zero, so harm comes only through rockets, which take their damage from
        // RANGED_ATTACK_DAMAGE.
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 128.0)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 0)
            .add(Attributes.ARMOR, 10.0)
            .add(Attributes.ARMOR_TOUGHNESS, 10.0)
            .add(Attributes.MAX_HEALTH, 30.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
            .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 30; // 蜂巢火箭炮攻击动画时间：1.5秒（30 ticks）
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10; // 攻击动画爆发阶段延迟：0.5秒（10 ticks）
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // nextInt(20) yields 0 to 19, so the result lies in 20 to 39 ticks.
        return 20 + random.nextInt(20); // 攻击间隔：1-2秒（20-39 ticks）
    }

    @Override
    public float getRotationLimit() {
        return 2.0f; // 每tick最大旋转角度：2度
    }

    @Override
    public List<Action> getActions() {
        // Copying the superclass list means adding the position action never alters it.
        List<Action> actions = new ArrayList<>(super.getActions());
        actions.add(positionAttackAction);
        return actions;
    }
    
    /**
     * 创建6x6火箭炮方阵位置
     * 前四排与后两排使用不同的横向和垂直间距
     */
    private static RocketTubePosition[] createRocketPositions() {
        // Index is row × 6 + col, so the sequential indices used by the volley fire row 0 from col
        // 0 to col 5, then row 1, and so on up to row 5.
        RocketTubePosition[] positions = new RocketTubePosition[ROCKET_COUNT];
        int index = 0;
        
        // 创建6x6方阵排列 (6行6列，每行6个火箭炮)
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // 计算相对于方阵中心的偏移
                // 横向：以0.18m为基础间距排列
                float lateralOffset;
                // Rows 0 to 3 use 1.8 times the spacing: col 0 sits at (0 − 2.5) × 0.18 × 1.8 =
                // −0.81 and col 5 at +0.81.
                if (row <= 3) { // 前四排
                    // 间距设置为正常间距的1.8倍
                    lateralOffset = (col - 2.5f) * TUBE_LATERAL_SPACING * 1.8f;
                } else {
                    // Rows 4 and 5 keep the base spacing, spanning −0.45 to +0.45.
                    lateralOffset = (col - 2.5f) * TUBE_LATERAL_SPACING;
                }
                
                // 纵向：每行之间0.05m
                float longitudinalOffset = (row - 2.5f) * TUBE_VERTICAL_SPACING;
                
                // 垂直：以0.15m为基础间距
                float verticalOffset;
                // Rows 0 to 3 use 0.12 per row, so row 0 is at −0.30 and row 3 at +0.06. Rows 4
                // and 5 use 0.225 per row, giving +0.3375 and +0.5625, which leaves a visible gap
                // above row 3.
                if (row <= 3) { // 前四排
                    // 间距设置为正常间距的0.8倍
                    verticalOffset = (row - 2.5f) * TUBE_HEIGHT_SPACING * 0.8f;
                } else {
                    // 后两排间距设置为正常间距的1.5倍
                    verticalOffset = (row - 2.5f) * TUBE_HEIGHT_SPACING * 1.5f;
                }
                
                // Offsets are in the entity's local frame; calculateLaunchPosition rotates them by
                // the body yaw at the moment of firing.
                positions[index] = new RocketTubePosition(lateralOffset, longitudinalOffset, verticalOffset);
                index++;
            }
        }
        
        return positions;
    }
    
    /**
     * 自动瞄准系统 - 实时跟踪玩家瞄准位置或固定目标位置
     */
    @Override
    public void tick() {
        // 被全军召回冻结时，只执行基础方法，其他逻辑暂停
        if (this.isArmyRecallFrozen()) {
            // While frozen, neither the cooldown nor the volley counters advance, so a volley in
            // progress resumes where it stopped once the freeze ends.
            super.tick();
            return;
        }
        
        super.tick();
        
        // Aim sync and firing run only on the server; clients see the aim only through TARGET_POS.
        if (!level().isClientSide) {
            // 减少攻击冷却
            if (attackCooldown > 0) {
                // Decremented before the firing step, so a cooldown set on a volley's final tick
                // starts counting on the next tick.
                attackCooldown--;
            }

            // Aim priority: the operating player's aim first, then a position target projected
            // into world space, then the entity target, else ZERO.
            Vec3 playerAimPosition = getPlayerAimPosition();
            if (playerAimPosition != null) {
                // 优先检查玩家瞄准的位置
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (hasPositionTarget() && getPositionTarget() != null) {
                // 其次检查位置目标
                BlockPos targetBlockPos = BlockPos.containing(
                    SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget()));
                // The stored position target is passed through projectCommandPositionToWorld
                // before use, the same way determineTargetPosition treats it.
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                // 最后检查实体目标
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
            
            // 发射序列计时
            if (inFiringSequence && fireDelay > 0) {
                // Trace: a start call fires tube 0 and sets fireDelay to 5. Five ticks later it
                // reaches 0, tube 1 fires and the delay resets to 5. After tube 35 fires, the
                // index is 36 and the volley is closed below.
                fireDelay--;
                
                // 在延迟结束后发射火箭
                if (fireDelay == 0 && currentRocketIndex < ROCKET_COUNT) {
                    fireSingleRocket(currentRocketIndex);
                    currentRocketIndex++;
                    
                    // 设置下一发的延迟或结束序列
                    if (currentRocketIndex < ROCKET_COUNT) {
                        fireDelay = FIRE_DELAY_TICKS;
                    } else {
                        finishFiringSequence();
                    }
                }
            }
        }
    }
    
    /**
     * 执行远程攻击 - 根据目标类型调用相应的攻击方法
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Entity attacks from the AI enter the shared path with no position; pullProgress is not
        // used.
        PerformRangedAttackBoth(null, target);
    }
    
    /**
     * 执行位置攻击 - 根据目标位置调用相应的攻击方法
     */
    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }
    
    /**
     * 执行远程攻击的统一入口 - 处理实体目标和位置目标
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // 攻击冷却中或正在发射时不能重新开始
        if (attackCooldown > 0 || inFiringSequence) {
            // A running volley is never restarted here, and nothing starts while the cooldown is
            // above zero.
            return;
        }
     
        // Entity targets must pass canFireAtTarget, which also requires the barrel to be within
        // 20° of the target's bearing.
        if (target!=null && !canFireAtTarget(target)){
            return;
        }

        if (targetPosition!=null && !canFireAtPosition(targetPosition)){
            return;
        }
        
        // 只有在验证范围和可行性全部通过后，才设置目标
        playerFiringTarget = null;
        
        // 开始发射序列
        if (target != null) {
            // If both an entity and a position are given, the entity wins.
            startFiringSequence(target);
        } else if (targetPosition != null) {
            startFiringSequenceAtPosition(targetPosition);
        }
    }

    @Override
    protected void onPlayerOperationStarted() {
        // Taking over while an AI-started volley is running ends that volley. A player-started
        // volley, marked by playerFiringTarget, keeps firing.
        super.onPlayerOperationStarted();
        if (inFiringSequence && playerFiringTarget == null) {
            int remainingCooldown = attackCooldown;
            finishFiringSequence();
            // finishFiringSequence assigns a fresh cooldown, and max keeps whichever is longer:
            // that one or what was left before.
            attackCooldown = Math.max(attackCooldown, remainingCooldown);
        }
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // A player shot is refused during cooldown or a volley, outside the 20° turret window, or
        // closer than 20 blocks (400 = 20²), the same minimum used for AI targets. Refusal returns
        // false and changes no state.
        if (attackCooldown > 0 || inFiringSequence
                || !canFireAtPosition(targetPosition)
                || distanceToSqr(targetPosition) < 400.0) {
            return false;
        }

        // Marks the volley as player-driven, so determineTargetPosition aims every rocket at this
        // exact point without prediction or random spread.
        playerFiringTarget = targetPosition;
        startFiringSequenceAtPosition(targetPosition);
        return true;
    }

    /**
     * 启动发射序列 - 实体目标版本
     */
    private void startFiringSequence(LivingEntity target) {
        // 由于已经在PerformRangedAttackBoth中验证过目标，这里直接开始发射
        currentTarget = target;
        // Seeds the aim fallback in case the target dies or is lost mid-volley.
        lastTargetPos = target.position();
        currentRocketIndex = 0;
        inFiringSequence = true;
        
        // 立即发射第一枚火箭
        fireSingleRocket(currentRocketIndex);
        currentRocketIndex++;
        fireDelay = FIRE_DELAY_TICKS;
        // Besides the per-rocket launch sound in fireSingleRocket, a lower-pitched (0.8) sound
        // marks the start of the volley.
        playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 4.0F, 0.8F);
        
        // 攻击冷却将在发射序列完成后设置
    }
    
    /**
     * 启动发射序列 - 位置目标版本
     */
    private void startFiringSequenceAtPosition(Vec3 targetPosition) {
        // 由于已经在PerformRangedAttackBoth中验证过位置，这里直接开始发射
        currentTarget = null; // 位置攻击时没有实体目标
        // For a position volley the start point becomes lastTargetPos. determineTargetPosition
        // falls back to it, and a save uses it to restore a player's aim.
        lastTargetPos = targetPosition;
        currentRocketIndex = 0;
        inFiringSequence = true;
        
        // 立即发射第一枚火箭
        fireSingleRocket(currentRocketIndex);
        currentRocketIndex++;
        fireDelay = FIRE_DELAY_TICKS;
        playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 4.0F, 0.8F);
        
        // 攻击冷却将在发射序列完成后设置
    }
    
    /**
     * 发射单枚火箭
     */
    private void fireSingleRocket(int rocketIndex) {
        // 根据方阵中的位置索引获取预定义位置
        RocketTubePosition tubePos = ROCKET_POSITIONS[rocketIndex];
        
        // 计算该炮管的发射位置
        Vec3 launchPosition = calculateLaunchPosition(tubePos);
        
        // 创建火箭实体
        RocketEntity rocket = new RocketEntity(HywEntityRegistry.ROCKET.get(), this, level());
        // Each rocket spawns at its own tube, so the 36 rockets leave from 36 distinct points.
        rocket.setPos(launchPosition.x, launchPosition.y, launchPosition.z);
        
        // 确定目标位置
        Vec3 targetPosition = determineTargetPosition(launchPosition);
        
        // 使用弹道计算器计算发射参数
        var trajectoryResult = RocketTrajectoryCalculator.calculateForRocketLauncher(
            launchPosition, targetPosition, true);
        
        // A successful solution supplies both direction and speed. Otherwise
        // calculateFallbackLaunchVector builds a vector whose length is the speed, and
        // setRocketParams receives only that vector.
        if (trajectoryResult.success) {
            // 使用计算器结果设置火箭参数
            Vec3 launchVector = trajectoryResult.launchVector;
            rocket.setRocketParamsFromCalculator(
                (float) launchVector.x, 
                (float) launchVector.y, 
                (float) launchVector.z, 
                trajectoryResult.velocity
            );
        } else {
            // 计算失败时使用备用方案：同样基于最优发射角度
            Vec3 launchVector = calculateFallbackLaunchVector(
                launchPosition, targetPosition);
            
            rocket.setRocketParams(
                (float) launchVector.x,
                (float) launchVector.y,
                (float) launchVector.z
            );
        }
        
        // Read for every rocket, so a change to the attribute mid-volley affects the rockets that
        // follow.
        rocket.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        level().addFreshEntity(rocket);
        
        
        // Each launch gets a pitch between 0.8 and 1.2.
        float randomPitch = 1.0F + (float) getRandomInRange(-0.2D, 0.2D);
        playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 4.0F, randomPitch);
    }
    
    /**
     * 计算火箭发射位置
     * 前向向量：(cos(前向角度), sin(前向角度))
     * 右向向量：(cos(前向角度 + 90°), sin(前向角度 + 90°))
     */
    private net.minecraft.world.phys.Vec3 calculateLaunchPosition(RocketTubePosition tubePos) {
        // 获取实体朝向并转换坐标系
        float yBodyRot = this.getTrueYBodyRot()+90;
        // Adding 90° maps yaw onto cos/sin. At body yaw 0, forward = (cos 90°, sin 90°) = (0, 1),
        // the +Z direction Minecraft uses for yaw 0, and right = (cos 180°, sin 180°) = (−1, 0).
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);
        
        // 计算前向和右向向量，使用cos作为X、sin作为Z
        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);
        double rightX = Math.cos(yBodyRotRad + Math.PI / 2);  // 与前向垂直
        double rightZ = Math.sin(yBodyRotRad + Math.PI / 2);  // 与前向垂直
        
        // 计算包含纵向偏移的前向总偏移量
        double totalForwardOffset = MATRIX_FORWARD_OFFSET + tubePos.longitudinalOffset;
        
        // 计算最终偏移量
        double offsetX = forwardX * totalForwardOffset + rightX * tubePos.lateralOffset;
        // Example at yaw 0 for tube 0 (row 0, col 0): total forward offset is 1.2 + 0.125 = 1.325
        // and lateral is −0.81. That gives offsetX = (−1)(−0.81) = 0.81, offsetZ = 1.325 and
        // offsetY = 1.8 − 0.3 = 1.5.
        double offsetZ = forwardZ * totalForwardOffset + rightZ * tubePos.lateralOffset;
        double offsetY = MATRIX_HEIGHT_OFFSET + tubePos.verticalOffset;
        
        return new net.minecraft.world.phys.Vec3(
            this.getX() + offsetX,
            this.getY() + offsetY,
            this.getZ() + offsetZ
        );
    }
    
    /**
     * 确定火箭发射的目标位置
     */
    private Vec3 determineTargetPosition(Vec3 launchPosition) {
        // 如果是玩家瞄准，直接使用玩家目标位置
        if (playerFiringTarget != null) {
            // Called once per rocket, so the sources are checked again at each launch. A player's
            // point is returned unchanged, leaving lastTargetPos at the volley's start point.
            return playerFiringTarget;
        }
        
        // 如果有位置目标，直接使用该位置
        if (hasPositionTarget() && getPositionTarget() != null) {
            // Position targets get no spread: every rocket aims at the same projected point, which
            // is cached as the fallback.
            Vec3 posTarget = SableEntityRotationCompat.projectCommandPositionToWorld(
                level(), getPositionTarget());
            lastTargetPos = posTarget; // 缓存位置目标
            return posTarget;
        }
        
        // 对于动态目标，计算提前量
        LivingEntity dynamicTarget = getHywTarget();
        // Only a living target gets prediction. Each call rolls the random spread again, so the
        // rockets scatter around the intercept.
        if (dynamicTarget != null && dynamicTarget.isAlive()) {
            Vec3 predictedPos = calculateTargetPrediction(dynamicTarget, launchPosition);
            lastTargetPos = predictedPos;
            return predictedPos;
        }
        
        // 最后备用的目标位置
        if (lastTargetPos != null) {
            // Reached when the target has died or been lost mid-volley.
            return lastTargetPos;
        }
        
        // 远距离直线落点
        float yaw = getTrueYBodyRot()+90;
        float yawRad = (float) Math.toRadians(yaw);
        // Last resort: 50 blocks straight ahead of the body and 2 above the entity's feet. The
        // point is cached so later rockets reuse it.
        Vec3 defaultPos = new Vec3(
            this.getX() + Math.cos(yawRad) * 50.0,
            this.getY() + 2.0,
            this.getZ() + Math.sin(yawRad) * 50.0
        );
        lastTargetPos = defaultPos;
        return defaultPos;
    }
    
    /**
     * 计算目标提前量
     */
    private Vec3 calculateTargetPrediction(LivingEntity target, Vec3 launchPosition) {
        // Aims at the mid-height of the target's bounding box.
        Vec3 baseTargetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
        
        // 计算水平距离用于散布计算
        double horizontalDistance = baseTargetPos.subtract(launchPosition).horizontalDistance();
        
        // 获取目标移动速度
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target, 1.0);
        // Multiplying by 20 treats the returned velocity as blocks per tick.
        double targetSpeedPerSecond = targetVelocity.horizontalDistance() * 20.0; // 转换为每秒速度
        
        // 预测拦截点
        Vec3 intercept = RocketTrajectoryCalculator.interceptPoint(
            launchPosition, baseTargetPos, targetVelocity);
        
        // Example: at 60 blocks horizontal with the target moving 0.2 blocks per tick (4 per
        // second), spread = 2 + 60 × 0.02 + 4 × 0.5 = 5.2, so the X and Z offsets fall within
        // ±5.2.
        double baseSpread = 2.0; // 基础散布
        double distanceSpread = horizontalDistance * 0.02; // 距离相关散布
        double speedSpread = targetSpeedPerSecond * 0.5; // 速度相关散布
        
        double totalSpread = baseSpread + distanceSpread + speedSpread;
        
        double randomTargetOffsetX = getRandomInRange(-totalSpread, totalSpread);
        double randomTargetOffsetZ = getRandomInRange(-totalSpread, totalSpread);
        // The ±1 vertical offset is applied to the target's mid-height, not to the intercept's
        // height.
        double randomTargetOffsetY = getRandomInRange(-1.0, 1.0);
        
        // 拦截点加上随机偏移
        Vec3 finalPredictedPos = new Vec3(
            intercept.x + randomTargetOffsetX,
            baseTargetPos.y + randomTargetOffsetY,
            intercept.z + randomTargetOffsetZ
        );
        
        return finalPredictedPos;
    }
    
    /**
     * 为火箭炮计算备用发射向量（当弹道计算失败时）
     */
    private Vec3 calculateFallbackLaunchVector(
            Vec3 launchPos, Vec3 targetPos) {
        
        // 计算基础方向和距离
        double dx = targetPos.x - launchPos.x;
        double dy = targetPos.y - launchPos.y;
        double dz = targetPos.z - launchPos.z;
        
        // 计算最优发射角度
        float baseAngle = RocketTrajectoryCalculator.calculateOptimalLaunchAngle(launchPos, targetPos);
        // The speed is fixed rather than solved for distance; only the angle depends on the
        // geometry.
        float baseVelocity = 35.0f; // 火箭炮基础速度
        
        // 添加随机散布 - 使用固定的精度值
        float accuracy = 0.25f; // 固定精度
        // (1 − 0.25) × 25 = 18.75. That gives a yaw spread of ±18.75°, a pitch spread of ±5.625°
        // and a speed of 32 to 38, which never reaches the 5.0 floor below.
        float spreadFactor = (1.0f - accuracy) * 25.0f;
        float yawSpread = (float) getRandomInRange(-spreadFactor, spreadFactor);
        float pitchSpread = (float) getRandomInRange(-spreadFactor * 0.3f, spreadFactor * 0.3f);
        float velocitySpread = (float) getRandomInRange(-3.0, 3.0);
        
        // 应用散布和最优角度，但保持合理范围（20-70度）
        float adjustedAngle = Math.max(20.0f, Math.min(70.0f, baseAngle + pitchSpread));
        // The angle is clamped to 20° to 70°; for example, a base of 68° plus 5° of pitch spread
        // becomes 70°.
        float adjustedVelocity = Math.max(5.0f, baseVelocity + velocitySpread);
        
        // 转换方向为球坐标系
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + yawSpread;
        // Uses Minecraft's yaw convention: atan2(−dx, dz) is 0 for a target straight along +Z, and
        // the vector below maps yaw 0 to (0, vertical, horizontal).
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(adjustedAngle);
        
        // 计算组件
        double horizontalComponent = adjustedVelocity * Math.cos(pitchRad);
        // Example: a speed of 35 at 45° splits into about 24.75 horizontal and 24.75 vertical.
        double verticalComponent = adjustedVelocity * Math.sin(pitchRad);
        
        return new Vec3(
            -horizontalComponent * Math.sin(yawRad),
            verticalComponent,
            horizontalComponent * Math.cos(yawRad)
        );
    }
    
    /**
     * 完成发射序列
     */
    private void finishFiringSequence() {
        // Resets every volley field so a new volley can start once the cooldown set here has run
        // down.
        playerFiringTarget = null;
        inFiringSequence = false;
        currentRocketIndex = 0;
        fireDelay = 0;
        currentTarget = null;
        // 设置攻击冷却时间
        attackCooldown = getAttackCoolDownDuration();
        // 停止使用物品
        stopUsingItem();
    }
    
    @Override
    protected void increaseStatsOnLevelUp() {
        // 火箭炮不需要升级系统，空实现
    }
    
    /**
     * 调试方法：显示当前目标的智能角度选择信息
     */
    public void debugShowAngleSelection(LivingEntity target) {
        // Runs only on the server, writes to standard output, and uses tube 0 as the launch point.
        if (target == null || level().isClientSide) return;
        
        Vec3 launchPos = calculateLaunchPosition(ROCKET_POSITIONS[0]);
        Vec3 targetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
        
        // 获取最优发射角度
        float optimalAngle = RocketTrajectoryCalculator.calculateOptimalLaunchAngle(launchPos, targetPos);
        
        // 计算高度差和其他相关信息
        double heightDiff = targetPos.y - launchPos.y;
        double horizontalDistance = Math.sqrt((targetPos.x - launchPos.x) * (targetPos.x - launchPos.x) + 
                                              (targetPos.z - launchPos.z) * (targetPos.z - launchPos.z));
        // Dividing by at least 1 keeps the ratio bounded when the target is almost directly above
        // or below. Example: 10 up over 40 horizontal gives 0.25, which falls in the second band.
        float heightRatio = (float) (heightDiff / Math.max(horizontalDistance, 1.0));
        
        System.out.printf("=== 智能角度选择调试信息 ===%n");
        System.out.printf("目标: %s%n", target.getName().getString());
        System.out.printf("高度差: %.1f 方块%n", heightDiff);
        System.out.printf("水平距离: %.1f 方块%n", horizontalDistance);
        System.out.printf("高度比率: %.3f%n", heightRatio);
        System.out.printf("选择角度: %.1f°%n", optimalAngle);
        
        // 根据高度比率给出策略描述
        String strategy = "";
        if (heightRatio > 0.5f) {
            strategy = "高角度射击（攻击高目标）";
        } else if (heightRatio > 0.2f) {
            strategy = "中等偏高角度";
        } else if (heightRatio > -0.2f) {
            strategy = "AW2标准角度";
        } else if (heightRatio > -0.5f) {
            strategy = "中等偏低角度";
        } else {
            strategy = "低角度射击（攻击低目标）";
        }
        
        System.out.printf("策略: %s%n", strategy);
        System.out.printf("============================%n");
    }

    @Override
    public double getDesiredDistance(){
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.2, 0.15, -1.5);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // 检查目标状态
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (!isValidTarget(target)){
            return false;
        }

        // 按目标位置判断是否可发射
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        // Only the bearing is checked here; the 20-block minimum and sky exposure are checked in
        // isValidSiegeTargetGeometry.
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) return false;
        // Both the turret's goal rotation targetRot and the real bearing to the point must be
        // within 20° of currentRot. Example: for a point due +Z, atan2(dz, 0) = 90°, minus 90
        // gives 0. With currentRot 15 the difference is −15 and passes; at 25 it fails.
        float allowedRotationDifference = 20.0f;
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        float actualTargetRot = (float)(Mth.atan2(dz, dx) * (180D / Math.PI)) - 90.0F;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        // wrapDegrees folds differences into −180 to 180, so 350 against 10 counts as −20, not
        // 340.
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        if (potentialTarget == null) return false;
        // 检查最小攻击距离
        double minimumAttackDistance = 20.0;
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Squared distances are compared: targets closer than 20 blocks (400) are rejected,
        // whatever allowApproach is.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) return false;
        return isSkyExposedCombatTarget(potentialTarget);
    }

    @Override
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        // Tracking without line of sight uses the same lob-trajectory test as target geometry.
        return isSkyExposedCombatTarget(target);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        return target != null && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }
    
    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("AttackCooldown", attackCooldown);
        compound.putBoolean("InFiringSequence", inFiringSequence);
        // Only a flag is stored for the player's aim; on load it is rebuilt from lastTargetPos.
        compound.putBoolean("PlayerFiringSequence", playerFiringTarget != null);
        compound.putInt("CurrentRocketIndex", currentRocketIndex);
        compound.putInt("FireDelay", fireDelay);
        
        // 保存瞄准系统状态
        if (lastTargetPos != null) {
            compound.putDouble("LastTargetPosX", lastTargetPos.x);
            compound.putDouble("LastTargetPosY", lastTargetPos.y);
            compound.putDouble("LastTargetPosZ", lastTargetPos.z);
        }
        if (currentTarget != null) {
            // Stored by UUID because the entity reference cannot be written to NBT.
            compound.putUUID("CurrentTargetUUID", currentTarget.getUUID());
        }
        
        // 保存位置目标状态
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        
        // Coordinates are written only when the flag is set, and the load side decides on the
        // flag.
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        attackCooldown = compound.getInt("AttackCooldown");
        inFiringSequence = compound.getBoolean("InFiringSequence");
        currentRocketIndex = compound.getInt("CurrentRocketIndex");
        fireDelay = compound.getInt("FireDelay");
        
        // 加载瞄准系统状态
        if (compound.contains("LastTargetPosX")) {
            double x = compound.getDouble("LastTargetPosX");
            double y = compound.getDouble("LastTargetPosY");
            double z = compound.getDouble("LastTargetPosZ");
            lastTargetPos = new Vec3(x, y, z);
        }
        // Restored only when a volley was in progress. startFiringSequenceAtPosition set
        // lastTargetPos to the player's point, and determineTargetPosition never overwrites it
        // while playerFiringTarget is set.
        playerFiringTarget = inFiringSequence && compound.getBoolean("PlayerFiringSequence")
                ? lastTargetPos
                : null;
        if (compound.contains("CurrentTargetUUID")) {
            UUID targetUUID = compound.getUUID("CurrentTargetUUID");
            if (!level().isClientSide) {
                // The lookup is queued as a task on the server, so it runs after loading; if no
                // living entity with that UUID is found, currentTarget stays null.
                level().getServer().execute(() -> {
                    Entity entity = ((ServerLevel) level()).getEntity(targetUUID);
                    if (entity instanceof LivingEntity) {
                        currentTarget = (LivingEntity) entity;
                    }
                });
            }
        }
        
        // 加载位置目标状态
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            // Goes through setPositionTarget so the synced flag and TARGET_POS match the loaded
            // value.
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            // 如果没有保存的位置目标，设置为null
            this.setPositionTarget(null);
        }
        
        // 安全检查 - 如果发射序列状态无效，重置它
        if (inFiringSequence && (currentRocketIndex >= ROCKET_COUNT || fireDelay < 0)) {
            // A saved index of 36 or more, or a negative delay, cannot continue in the tick loop,
            // so the volley is ended and a fresh cooldown is set.
            finishFiringSequence();
        }
    }
    @Override
    protected void registerGoals() {
        // Lower numbers are higher priority in the goal selector; two goals share priority 3.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 30.0, 40.0, 80.0));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0)); // 攻击目标
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0,5.0,Double.MAX_VALUE,0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        addTargetSelector();
    }


    @Override
    public void addTargetSelector() {
        // 暴露于天空的活体目标选择器
        Predicate<LivingEntity> unifiedPredicate = target -> isValidTarget(target);
        // Candidates are filtered by isValidTarget, the same check canFireAtTarget requires.
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(this, LivingEntity.class, 10, true, false, unifiedPredicate));
    }
    
    @Override
    public Item getScrollType() {
        return HywItemRegistry.NEST_OF_BEES.get();
    }

    @Override
    public float getEntityControlUiScale() {
        // 控制界面缩放比例
        return 0.6F;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 3.0; // 默认到达距离：3个方块
    }
    
    /**
     * 获取指定范围内的随机值
     */
    public static double getRandomInRange(double min, double max) {
        // Shared by the per-rocket pitch and all the spread rolls above.
        return ProjectileMathUtils.getRandomInRange(min, max);
    }
    
    /**
     * 向所有范围内的玩家发送粒子效果 - 确保所有附近玩家都能看到
     * @param serverLevel 服务端世界
     * @param particle 粒子类型
     * @param x 粒子生成位置 x
     * @param y 粒子生成位置 y
     * @param z 粒子生成位置 z
     * @param count 粒子数量
     * @param deltaX X轴扩散范围
     * @param deltaY Y轴扩散范围
     * @param deltaZ Z轴扩散范围
     * @param speed 粒子速度
     * @return 接收到数据包的玩家数量
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(
        ServerLevel serverLevel,
        T particle,
        double x, double y, double z,
        int count,
        double deltaX, double deltaY, double deltaZ,
        double speed) {
        
        // 创建粒子数据包，第二个参数true表示overrideLimiter
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
            particle,
            true, // overrideLimiter = true，强制粒子渲染
            x, y, z,
            (float) deltaX, (float) deltaY, (float) deltaZ,
            (float) speed,
            count);
        
        // The packet is built once and the same instance is sent to every recipient; this counts
        // the players who got it.
        int sentCount = 0;
        
        // 向所有在世界中的玩家发送数据包
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        
        return sentCount;
    }
    
    /**
     * 向范围内的玩家发送粒子数据包
     * @param serverLevel 服务端世界
     * @param serverPlayer 目标玩家
     * @param x 粒子中心 x
     * @param y 粒子中心 y
     * @param z 粒子中心 z
     * @param packet 粒子数据包
     * @return 是否成功发送
     */
    private boolean sendParticlesToPlayer(
        ServerLevel serverLevel,
        ServerPlayer serverPlayer,
        double x, double y, double z,
        Packet<?> packet) {
        
        // 只向在同一世界的玩家发送
        if (serverPlayer.level() != serverLevel) {
            return false;
        }
        
        // 检查玩家与粒子中心的距离
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 512 × 512 = 262144, so players 512 blocks or more from the centre are skipped.
        if (distanceSquared >= 512 * 512) { // 超过512格就不发送了
            return false;
        }
        
        // 发送粒子数据包
        serverPlayer.connection.send(packet);
        return true;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        // Raw, unprojected value; this class passes it through projectCommandPositionToWorld
        // before aiming.
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        // Keeps the field, the synced flag and TARGET_POS in step; clearing the target writes
        // ZERO.
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }
    
    // 内部类：火箭炮管位置
    private static class RocketTubePosition {
        /**
         * Offsets in blocks from the grid centre: lateral runs along the body's right vector,
         * longitudinal is added to MATRIX_FORWARD_OFFSET, and vertical is added to
         * MATRIX_HEIGHT_OFFSET.
         */
        public final float lateralOffset;      // 横向偏移 (左右)
        public final float longitudinalOffset; // 纵向偏移 (前后) 
        public final float verticalOffset;     // 垂直偏移 (上下)
        

        
        public RocketTubePosition(float lateralOffset, float longitudinalOffset, float verticalOffset) {
            this.lateralOffset = lateralOffset;
            this.longitudinalOffset = longitudinalOffset;
            this.verticalOffset = verticalOffset;
        }
    }
}
