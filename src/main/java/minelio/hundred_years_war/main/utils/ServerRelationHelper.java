/*
 * Decides how two entities relate (enemy, neutral, friendly, control, protected) by first reducing
 * each one to a relation identity: unknown, known to have no owner, or owned by a UUID.
 * getRelationIdentity tries direct sources first, then indirect ones: a summoner or true owner for
 * living entities, a projectile, ownable or reflected owner for other entities, and last a marker
 * stored on the entity. Reflected accessors are looked up once per runtime class and cached, and
 * misses are cached too. Resolving through a summoner writes the result back onto the summoned
 * entity as a marker. The pairwise checks combine the resolved owner UUIDs with CampaignRelations
 * lookups in both directions, the target blacklist and a shared root vehicle.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import minelio.hundred_years_war.main.army.BattleCampaigns;
import minelio.hundred_years_war.main.army.CampaignRelations;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;

/**
 * Holds no instance state; the only shared state is the three static accessor caches, which are
 * safe for concurrent use.
 */
public class ServerRelationHelper {
    /**
     * Return types tried in this order by findEntityMethod, because findVirtual needs an exact
     * return type; an accessor declared to return Mob is only found on the third attempt.
     */
    private static final Class<?>[] ENTITY_OWNER_RETURN_TYPES = {
        Entity.class,
        LivingEntity.class,
        Mob.class,
        Player.class
    };
    /**
     * Keyed by runtime class alone, so each method name needs its own map; sharing one map would
     * hand back a getSummoner handle when getOwner is requested. Optional.empty records a class
     * that lacks the method, so a failed lookup is not repeated.
     */
    private static final Map<Class<?>, Optional<MethodHandle>> OWNER_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<MethodHandle>> SUMMONER_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<MethodHandle>> TRUE_OWNER_METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * 判断是否是无主战船或无操作人员的攻城器械
     * @param entity 待检查的实体
     * @return true表示该实体是无主战船或无操作人员的攻城器械
     */
    public static boolean isUnownedSiege(Entity entity) {
        // AbstractGalleyEntity类型实体，没有所有者UUID视为无主
        if (entity instanceof AbstractGalleyEntity ship) {
            // A galley with a null owner UUID counts as unowned whatever its crew state; the crew
            // check below is never reached for galleys.
            return ship.getOwnerUUID() == null;
        }
        // Any other entity is unowned here only when it is a crew-operated siege weapon with no
        // operational crew; every other type returns false.
        return entity instanceof CrewOperatedSiegeWeapon siege && !siege.hasOperationalCrew();
    }

    /**
     * 判定实体是否可以参与关系系统。
     *
     * @param entity 待检查的实体
     * @return true 表示实体的关系身份已知
     */
    public static boolean canParticipateInRelation(Entity entity) {
        // A null entity resolves to unknown, so it never participates.
        return getRelationIdentity(entity).isKnown();
    }

    /**
     * 解析关系系统实际使用的归属者 UUID
     * @param entity 待查询的实体
     * @return 归属者UUID，未知或无归属为null
     */
    private static UUID resolveRelationUUID(Entity entity) {
        // Both unknown and known-no-owner yield null here, so the pairwise checks that use this
        // method cannot tell the two apart.
        return getRelationIdentity(entity).ownerUUID();
    }

    /**
     * 解析实体关系归属身份：先读取直接身份，否则进入间接解析。
     *
     * @param entity 待解析的实体
     * @param visitedEntities 当前解析路径访问过的实体 UUID
     * @return 确定无主、确定归属某个 owner，或未知
     */
    private static RelationIdentity resolveRelationIdentity(Entity entity, HashSet<UUID> visitedEntities) {
        // The recursive form of getRelationIdentity; it continues the caller's visited set instead
        // of starting a fresh one.
        if (entity == null) {
            return RelationIdentity.unknown();
        }

        // A null result means "no direct source", which is not the same as an unknown identity;
        // only a null sends resolution down the indirect path.
        RelationIdentity directIdentity = resolveDirectRelationIdentity(entity);
        if (directIdentity != null) {
            return directIdentity;
        }

        return resolveIndirectRelationIdentity(entity, visitedEntities);
    }

    /**
     * 解析间接关系身份。
     *
     * <p>每个实体在一次解析路径中只访问一次，防止形成环路。依次尝试召唤者、动态 owner，
     * 最后读取实体上缓存的关系标记；经由召唤者解析时会更新该标记。</p>
     *
     * @param entity 待解析的实体
     * @param visitedEntities 当前解析路径已访问实体
     * @return 间接关系身份；没有足够来源时为 unknown
     */
    private static RelationIdentity resolveIndirectRelationIdentity(Entity entity, HashSet<UUID> visitedEntities) {
        // The visited set is keyed by UUID. For example, if A's summoner is B and B's summoner is
        // A, the second add of A fails, B resolves to unknown, and both markers are then cleared
        // on the way back up.
        UUID entityUuid = entity.getUUID();
        if (!visitedEntities.add(entityUuid)) {
            return RelationIdentity.unknown();
        }

        // A summoner takes priority over a dynamic owner and over the stored marker.
        Entity livingSummoner = resolveLivingSummonerEntity(entity);
        if (livingSummoner != null && livingSummoner != entity) {
            RelationIdentity identity = resolveRelationIdentity(livingSummoner, visitedEntities);
            // The marker is written even when the summoner's identity is unknown, which clears any
            // marker the entity already had.
            applyRelationIdentityMarker(entity, identity);
            // Logging runs only when the debug flag is set; the marker is described after it has
            // been written, so the log shows the updated state.
            if (HywLogger.ENABLE_RELATION_TARGET_DEBUG) {
                HywLogger.relationTargetInfo(HywLogger.LOGGER,
                    "[RelationTargetDebug] resolve_summoner entity={} summoner={} identity={} marker_after={}",
                    describeEntity(entity),
                    describeEntity(livingSummoner),
                    describeRelationIdentity(identity),
                    describeRelationMarker(entity)
                );
            }
            return identity;
        }

        // resolveDynamicOwnerEntity returns null for living entities, so only non-living entities
        // reach this branch; its result is not stored as a marker.
        Entity dynamicOwner = resolveDynamicOwnerEntity(entity);
        if (dynamicOwner != null && dynamicOwner != entity) {
            return resolveRelationIdentity(dynamicOwner, visitedEntities);
        }

        // The marker is the last resort. A marker that is neither known-null nor carries a UUID
        // reads as unknown.
        if (entity instanceof RelationOwnerMarkedEntity markedEntity && markedEntity.hyw$hasRelationIdentityMarker()) {
            if (markedEntity.hyw$isKnownNullRelationOwner()) {
                return RelationIdentity.knownNullOwner();
            }
            UUID markedOwnerUUID = markedEntity.hyw$getMarkedRelationOwnerUUID();
            return markedOwnerUUID == null ? RelationIdentity.unknown() : RelationIdentity.owner(markedOwnerUUID);
        }

        return RelationIdentity.unknown();
    }

    /**
     * 读取实体直接持有的关系身份。
     *
     * <p>依次检查城门、盾墙、玩家、战斗支援实体与已驯服动物。</p>
     *
     * @param entity 待解析的非空实体
     * @return 直接关系身份；若必须进入间接关系解析则返回 null
     */
    private static RelationIdentity resolveDirectRelationIdentity(Entity entity) {
        // Gates and pavises supply their own identity, which may be any of the three states.
        if (entity instanceof CastleGateEntity gate) {
            return gate.getRelationIdentity();
        }
        if (entity instanceof PaviseEntity pavise) {
            return pavise.getRelationIdentity();
        }
        // Players are checked before combat support units, so a player always owns itself.
        if (entity instanceof Player player) {
            return RelationIdentity.owner(player.getUUID());
        }
        // The unit's owner UUID is passed through as-is, including null.
        if (entity instanceof BaseCombatSupport support) {
            return RelationIdentity.owner(support.getOwnerUUID());
        }
        // Untamed animals fall through to indirect resolution, where a summoner or marker may
        // still decide their identity.
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            return RelationIdentity.owner(tamable.getOwnerUUID());
        }
        // Null, not unknown, signals that the indirect path should run.
        return null;
    }

    /**
     * 解析 LivingEntity 的召唤者：先尝试 "getSummoner"，再尝试 "getTrueOwner"。
     *
     * @param entity 待解析的实体
     * @return 合法召唤者实体；没有时为 null
     */
    private static Entity resolveLivingSummonerEntity(Entity entity) {
        // Non-living entities get no summoner lookup; their owner comes from
        // resolveDynamicOwnerEntity instead.
        if (!(entity instanceof LivingEntity)) {
            return null;
        }

        // A result that points back at the entity itself is ignored, so such an entity falls
        // through to getTrueOwner.
        Entity summoner = invokeEntityOwnerMethod(entity, SUMMONER_METHOD_CACHE, "getSummoner");
        if (summoner != null && summoner != entity) {
            return summoner;
        }

        Entity trueOwner = invokeEntityOwnerMethod(entity, TRUE_OWNER_METHOD_CACHE, "getTrueOwner");
        return trueOwner != null && trueOwner != entity ? trueOwner : null;
    }

    /**
     * 解析非 LivingEntity 的动态 owner。
     *
     * <p>{@link Projectile} 与 {@link OwnableEntity} 分别读取各自的 owner；都未命中时，
     * 回退为反射调用 "getOwner"。</p>
     *
     * @param entity 待解析的实体
     * @return 动态 owner 实体；未找到时返回 null
     */
    private static Entity resolveDynamicOwnerEntity(Entity entity) {
        if (entity == null) {
            return null;
        }

        // Living entities are excluded so the summoner path and this owner path never both apply
        // to the same entity.
        if (entity instanceof LivingEntity) {
            return null;
        }

        // For an entity that is both a Projectile and an OwnableEntity, the projectile owner wins
        // when it is present.
        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner != null && owner != entity) {
                return owner;
            }
        }
        if (entity instanceof OwnableEntity ownableEntity) {
            Entity owner = ownableEntity.getOwner();
            if (owner != null && owner != entity) {
                return owner;
            }
        }

        // Reflection still runs when the typed accessors returned null or the entity itself.
        Entity reflectedOwner = invokeEntityOwnerMethod(entity, OWNER_METHOD_CACHE, "getOwner");
        if (reflectedOwner != null && reflectedOwner != entity) {
            return reflectedOwner;
        }

        return null;
    }

    /**
     * 按实体运行时类调用公开的无参 Entity 访问器。
     *
     * <p>找不到方法、调用异常或返回值不是 Entity 时都返回 null。</p>
     *
     * @param entity 待解析的实体
     * @param cache 调用处独立的方法缓存
     * @param methodName 待调用的方法名
     * @return 方法返回的 Entity；任何失败均为 null
     */
    private static Entity invokeEntityOwnerMethod(Entity entity, Map<Class<?>, Optional<MethodHandle>> cache, String methodName) {
        if (entity == null) {
            return null;
        }

        // computeIfAbsent runs the lookup at most once per runtime class, so each subclass gets
        // its own cached entry.
        Optional<MethodHandle> methodOptional = cache.computeIfAbsent(
            entity.getClass(),
            ignored -> findEntityMethod(entity.getClass(), methodName)
        );
        if (methodOptional.isEmpty()) {
            return null;
        }

        try {
            // The entity is the receiver; any Throwable raised by the accessor or by the handle's
            // type adaptation is swallowed as null.
            Object result = methodOptional.get().invoke(entity);
            return result instanceof Entity owner ? owner : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 为实体类寻找可缓存的无参 Entity 访问器。
     *
     * <p>先按 Entity/LivingEntity/Mob/Player 返回类型查找；都失败时回退到公开 Method，
     * 只接受返回类型为 Entity 子类的方法。</p>
     *
     * @param entityClass 待查询的实体运行时类
     * @param methodName 待查询的方法名
     * @return 可调用的方法句柄；未找到时为 empty
     */
    private static Optional<MethodHandle> findEntityMethod(Class<?> entityClass, String methodName) {
        // publicLookup only reaches public members of accessible classes, so non-public accessors
        // are never found here or by unreflect below.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        for (Class<?> returnType : ENTITY_OWNER_RETURN_TYPES) {
            try {
                // The first return type that matches wins and ends the loop; a miss throws and the
                // next type is tried.
                return Optional.of(lookup.findVirtual(entityClass, methodName, MethodType.methodType(returnType)));
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            }
        }

        try {
            // getMethod also finds inherited public methods whose return type is outside the fixed
            // list, for example one declared to return TamableAnimal.
            Method method = entityClass.getMethod(methodName);
            // A method with a non-Entity return type is rejected, and the empty result is then
            // cached for the class.
            if (Entity.class.isAssignableFrom(method.getReturnType())) {
                return Optional.of(lookup.unreflect(method));
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
        }

        return Optional.empty();
    }

    /**
     * 获取实体的关系归属UUID
     * @param entity 待检查的实体
     * @return 归属者UUID，无归属为null
     */
    public static UUID getRelationUUID(Entity entity) {
        return resolveRelationUUID(entity);
    }

    /**
     * 公开读取未知、无归属和确定 owner 组成的三态关系身份。
     *
     * <p>{@link #getRelationUUID(Entity)} 会把 unknown 与无归属都折叠为 null；
     * 需要区分“不知道”和“确定无人拥有”时使用本方法。</p>
     *
     * @param entity 待解析的实体
     * @return 当前实体自身及允许的间接关系来源形成的关系身份
     */
    public static RelationIdentity getRelationIdentity(Entity entity) {
        // Every top-level call starts a fresh visited set, so cycle tracking never carries over
        // from one call to the next.
        if (entity == null) {
            return RelationIdentity.unknown();
        }

        RelationIdentity directIdentity = resolveDirectRelationIdentity(entity);
        if (directIdentity != null) {
            return directIdentity;
        }

        return resolveIndirectRelationIdentity(entity, new HashSet<>());
    }

    /**
     * 获取实体的调试描述
     * @param entity 待检查的实体
     * @return 实体类型注册名与实体ID
     */
    public static String describeEntity(Entity entity) {
        if (entity == null) {
            return "null";
        }
        // Combines the entity type's registry key with the runtime entity ID, producing a string
        // such as namespace:path#42.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + "#" + entity.getId();
    }

    /**
     * 描述实体当前的关系身份；unknown、known null 与 known owner 分别使用固定文案。
     *
     * @param entity 待读取身份的实体
     * @return 关系身份描述字符串
     */
    public static String describeRelationIdentity(Entity entity) {
        return describeRelationIdentity(getRelationIdentity(entity));
    }

    /**
     * 描述既有 RelationIdentity。
     *
     * @param identity 关系身份
     * @return 关系身份描述字符串
     */
    public static String describeRelationIdentity(RelationIdentity identity) {
        if (identity == null || !identity.isKnown()) {
            return "unknown";
        }
        // Known-no-owner prints known_null; otherwise the owner UUID is printed.
        return identity.isKnownNullOwner() ? "known_null" : String.valueOf(identity.ownerUUID());
    }

    /**
     * 读取实体关系标记的描述
     * @param entity 待检查的实体
     * @return 关系标记描述字符串，无标记为 "none"
     */
    public static String describeRelationMarker(Entity entity) {
        if (entity instanceof RelationOwnerMarkedEntity markedEntity && markedEntity.hyw$hasRelationIdentityMarker()) {
            if (markedEntity.hyw$isKnownNullRelationOwner()) {
                return "known_null";
            }
            UUID markedOwnerUUID = markedEntity.hyw$getMarkedRelationOwnerUUID();
            // A marker that is present but carries neither a known-null flag nor a UUID prints
            // unknown, unlike the none returned when there is no marker at all.
            return markedOwnerUUID == null ? "unknown" : String.valueOf(markedOwnerUUID);
        }
        return "none";
    }

    /**
     * 将源实体的关系身份写入目标实体的关系标记。
     *
     * <p>目标实体未实现 {@link RelationOwnerMarkedEntity} 时方法是空操作。</p>
     *
     * @param source 可读取关系身份的源实体
     * @param target 目标实体
     */
    public static void copyRelationIdentity(Entity source, Entity target) {
        // A null source resolves to unknown, so it clears the target's marker.
        RelationIdentity identity = getRelationIdentity(source);
        applyRelationIdentityMarker(target, identity);
    }

    /**
     * 把已确定的身份写入目标实体的关系标记。
     *
     * <p>unknown 会清除旧标记；known-null 与 known owner 分别写入。</p>
     *
     * @param target 待写入标记的实体
     * @param identity 要写入的身份
     */
    private static void applyRelationIdentityMarker(Entity target, RelationIdentity identity) {
        // The identity is dereferenced below, so callers must pass a non-null one.
        if (!(target instanceof RelationOwnerMarkedEntity markedTarget)) {
            return;
        }
        if (!identity.isKnown()) {
            markedTarget.hyw$clearRelationIdentityMarker();
            return;
        }
        if (identity.isKnownNullOwner()) {
            markedTarget.hyw$markKnownNullRelationOwner();
        } else {
            markedTarget.hyw$markRelationOwnerUUID(identity.ownerUUID());
        }
    }

    /**
     * 判断目标索敌是否应禁用
     * @param attacker 攻击者实体
     * @param target 目标实体（被攻击者实体）
     * @return true表示禁用当前目标索敌
     */
    public static boolean isTargetingDisabled(Entity attacker, Entity target) {
        // The puppet check comes first and returns before any campaign or ownership lookup.
        if (PuppetUtils.isCreativePlayerPuppet(target)) {
            return true;
        }
        if (BattleCampaigns.involvesContact(attacker, target)) {
            return true;
        }
        // If either side is known to have no owner, targeting is disabled in both directions.
        return getRelationIdentity(attacker).isKnownNullOwner()
            || getRelationIdentity(target).isKnownNullOwner();
    }

    /**
     * 判断两个实体是否具有相同关系归属者
     * @param entity1 检查的第一个实体
     * @param entity2 检查的第二个实体
     * @return true表示两者属于同一归属者
     */
    public static boolean hasSameRelationOwner(Entity entity1, Entity entity2) {
        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        // A null first UUID gives false, so two ownerless or unknown entities never share an
        // owner; equals handles a null second UUID.
        return uuid1 != null && uuid1.equals(uuid2);
    }

    /**
     * 判断两个实体是否应由黑名单、归属关系、战团关系或载具关系保护。
     *
     * @param entity1 第一个实体
     * @param entity2 第二个实体
     * @return true 表示两者互相受保护
     */
    public static boolean isRelationProtected(Entity entity1, Entity entity2) {
        if (entity1 == null || entity2 == null) {
            return false;
        }

        // Blacklist protection is decided before ownership and overrides any hostile relation.
        if (isTargetBlacklistProtectedPair(entity1, entity2)) {
            return true;
        }

        RelationIdentity identity1 = getRelationIdentity(entity1);
        RelationIdentity identity2 = getRelationIdentity(entity2);
        UUID uuid1 = identity1.ownerUUID();
        UUID uuid2 = identity2.ownerUUID();

        if (uuid1 != null && uuid1.equals(uuid2)) {
            return true;
        }

        // With both owners null, only a shared root vehicle protects. getRootVehicle returns the
        // entity itself when it is not riding, so two separate ownerless entities are not
        // protected.
        if (uuid1 == null && uuid2 == null) {
            return entity1.getRootVehicle() == entity2.getRootVehicle();
        }

        // Hostility in either direction overrides everything else. For example, A to B FRIENDLY
        // and B to A HOSTILE gives false.
        if (uuid1 != null && uuid2 != null) {
            RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
            RelationSystem.RelationType relation2 = CampaignRelations.getRelation(uuid2, uuid1);
            if (relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE) {
                return false;
            }
            return relation1 == RelationSystem.RelationType.FRIENDLY
                || relation2 == RelationSystem.RelationType.FRIENDLY
                || relation1 == RelationSystem.RelationType.CONTROL
                || relation2 == RelationSystem.RelationType.CONTROL;
        }

        // Reached only when exactly one side has an owner; such a pair is never protected.
        return false;
    }

    /**
     * 判断碰撞攻击是否应按友军碰撞忽略，目标本身及其乘客都会检查关系保护。
     *
     * @param attacker 攻击者实体
     * @param target 目标实体
     * @return true 表示应忽略，false 表示继续交给普通判定
     */
    public static boolean shouldIgnoreFriendlyCollision(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }
        // The target and its direct passengers are checked; deeper riders are reached only through
        // the blacklist part of isRelationProtected.
        if (isRelationProtected(attacker, target)) {
            return true;
        }
        for (Entity passenger : target.getPassengers()) {
            if (isRelationProtected(attacker, passenger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断伤害事件是否应按友伤取消：黑名单保护始终取消；玩家攻击按友伤配置与玩家友伤规则判断；
     * 其余可参与关系的攻击者按关系保护（含目标乘客）判断。
     *
     * @param attacker 攻击者实体
     * @param target 目标实体
     * @return true 表示应取消伤害事件，false 表示继续交给普通伤害判定
     */
    public static boolean shouldCancelFriendlyDamage(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }

        // Blacklist protection cancels damage even for players when player friendly fire is
        // enabled.
        if (isTargetBlacklistProtectedPair(attacker, target)) {
            return true;
        }

        if (attacker instanceof Player player) {
            // With player friendly fire enabled, player damage is never cancelled beyond the
            // blacklist check above.
            if (ServerModConfig.INSTANCE.isEnablePlayerFriendlyFire()) {
                return false;
            }
            return isPlayerFriendlyFireTarget(player, target);
        }

        // An attacker with an unknown identity never has its damage cancelled by relations.
        if (!canParticipateInRelation(attacker)) {
            return false;
        }

        // Reuses the collision rule, so the target and its passengers are both checked.
        return shouldIgnoreFriendlyCollision(attacker, target);
    }

    /**
     * 判断任一方（含其乘客）作为本模组单位时，另一方（含其乘客）是否在目标黑名单中。
     *
     * @param attacker 攻击源
     * @param target 被攻击目标
     * @return true 表示任一方向命中黑名单保护
     */
    public static boolean isTargetBlacklistProtectedPair(Entity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }
        // Checked in both directions because either side may be the mod's own unit.
        return isProtectedByHywUnitBlacklist(attacker, target)
                || isProtectedByHywUnitBlacklist(target, attacker);
    }

    private static boolean isProtectedByHywUnitBlacklist(Entity hywSide, Entity otherSide) {
        // Only BaseCombatSupport units apply the blacklist. The hostile flag is true only when the
        // unit's owner is a hostile special subject and the config option is enabled; it selects
        // which blacklist lookup applies.
        if (hywSide instanceof BaseCombatSupport) {
            boolean hostile = SpecialRelationSubjects.isHostile(getRelationUUID(hywSide))
                && ServerModConfig.INSTANCE.isHostileUnitsFriendlyToEnemy();
            if (isBlacklistedSelfOrPassenger(otherSide, hostile)) {
                return true;
            }
        }
        // Recursing through passengers lets a combat unit riding another entity still protect; the
        // depth follows the passenger tree.
        for (Entity passenger : hywSide.getPassengers()) {
            if (isProtectedByHywUnitBlacklist(passenger, otherSide)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlacklistedSelfOrPassenger(Entity entity, boolean hostile) {
        // Only living entities can match the blacklist, but non-living entities still pass the
        // check on to their passengers.
        if (entity instanceof LivingEntity livingEntity
                && TargetListManager.isInTargetBlacklist(livingEntity, hostile)) {
            return true;
        }
        for (Entity passenger : entity.getPassengers()) {
            if (isBlacklistedSelfOrPassenger(passenger, hostile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断玩家攻击是否应被视为友军伤害。
     *
     * 使用关系语义判断，目标本身及其非玩家乘客都会检查；玩家目标不在此处理。
     *
     * @param player 发起攻击的玩家
     * @param target 被攻击的实体
     * @return true 表示应取消伤害事件，false 表示继续走普通判定
     */
    public static boolean isPlayerFriendlyFireTarget(Player player, Entity target) {
        // Player targets always return false here.
        if (player == null || target == null || target instanceof Player) {
            return false;
        }

        if (isRelationProtected(player, target)) {
            return true;
        }

        for (Entity passenger : target.getPassengers()) {
            // Player passengers are skipped, so a player riding a target does not by themselves
            // protect that mount from another player.
            if (!(passenger instanceof Player) && isRelationProtected(player, passenger)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断两个实体是否为敌对关系
     * @param entity1 检查的第一个实体
     * @param entity2 检查的第二个实体
     * @return true表示两者处于敌对关系
     */
    public static boolean isEnemyRelation(Entity entity1, Entity entity2) {
        // The order matters: disabled targeting, self and unowned siege, then a shared vehicle all
        // rule out enmity before any owner lookup.
        if (isTargetingDisabled(entity1, entity2)) {
            return false;
        }

        // The identity check also covers both arguments being null.
        if (entity1 == entity2 || isUnownedSiege(entity1) || isUnownedSiege(entity2)) {
            return false;
        }

        // Entities riding the same root vehicle are never enemies.
        if (entity1 != null && entity2 != null && entity1.getRootVehicle() == entity2.getRootVehicle()) {
            return false;
        }

        // Any pair with a non-living entity is never hostile.
        if (entity1 instanceof LivingEntity && entity2 instanceof LivingEntity) {
            if (isTargetBlacklistProtectedPair(entity1, entity2)) {
                return false;
            }

            UUID uuid1 = resolveRelationUUID(entity1);
            UUID uuid2 = resolveRelationUUID(entity2);

            // Unknown and known-no-owner both resolve to null here, so two such entities are not
            // enemies.
            if (uuid1 == null && uuid2 == null) {
                return false;
            }

            if (uuid1 != null && uuid2 != null) {
                if (uuid1.equals(uuid2)) {
                    return false; // 同方
                }

                RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
                RelationSystem.RelationType relation2 = CampaignRelations.getRelation(uuid2, uuid1);
                // Hostility in either direction is enough. For example, A to B HOSTILE with B to A
                // FRIENDLY counts as enemies.
                return relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE;
            }

            // 一个有归属一个无归属：敌对
            return true;
        }
        return false;
    }

    /**
     * 判断玩家是否拥有对实体的最高控制权
     * @param player 检查的玩家
     * @param entity 被检查的实体
     * @return true表示玩家拥有控制权
     */
    public static boolean hasControlOver(Player player, Entity entity) {
        // The creative-mode setting grants control before the campaign check, so it overrides
        // campaign ownership.
        if (CreativeModeSettings.canControlAllUnits(player)) {
            return true;
        }

        // Units under campaign control cannot be commanded even by their owner.
        if (BattleCampaigns.isControlledByCampaign(entity)) {
            return false;
        }

        // 优先级1: 只有战斗支援单位可被控制
        if (!(entity instanceof BaseCombatSupport)) {
            return false;
        }
        
        // Uses the unit's stored owner UUID, not its resolved relation identity. For example, with
        // owner O and player P, O to P CONTROL and P to O NEUTRAL grants control, while P to O
        // HOSTILE denies it.
        UUID playerUUID = player.getUUID();
        BaseCombatSupport equipmentEntity = (BaseCombatSupport) entity;
        UUID entityOwnerUUID = equipmentEntity.getOwnerUUID();

        // 优先级2: 如果是玩家自己的单位则拥有控制权
        if (entityOwnerUUID != null && entityOwnerUUID.equals(playerUUID)) {
            return true;
        }
        
        // 优先级3: 检查关系系统，只有CONTROL关系才有控制权
        if (entityOwnerUUID == null) {
            return false; // 中立单位无法控制
        }
        
        // 查询单位所属关系是否需要听从玩家
        RelationSystem.RelationType ownerToPlayer = CampaignRelations.getRelation(entityOwnerUUID, playerUUID);
        
        // 只有单位所属对玩家是CONTROL（需要听从）且玩家对所属不是HOSTILE时，才有控制权
        return ownerToPlayer == RelationSystem.RelationType.CONTROL &&
               CampaignRelations.getRelation(playerUUID, entityOwnerUUID) != RelationSystem.RelationType.HOSTILE;
    }

    /**
     * 判断两个实体是否为中立关系
     * @param entity1 检查的第一个实体
     * @param entity2 检查的第二个实体
     * @return true表示两者处于中立关系
     */
    public static boolean isNeutralRelation(Entity entity1, Entity entity2) {
        // An unowned siege on either side makes the pair neutral before the living-entity test.
        if (isUnownedSiege(entity1) || isUnownedSiege(entity2)) {
            return true;
        }

        if (entity1 instanceof LivingEntity && entity2 instanceof LivingEntity) {
            UUID uuid1 = resolveRelationUUID(entity1);
            UUID uuid2 = resolveRelationUUID(entity2);

            // Unlike isEnemyRelation, where one missing owner means enemies, here it means
            // neutral.
            if (uuid1 == null || uuid2 == null) {
                return true; // 一方无归属，中立
            }

            if (uuid1.equals(uuid2)) {
                return false; // 同方，非中立
            }

            RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
            // Only the uuid1-to-uuid2 direction is consulted, so swapping the arguments can change
            // the result.
            return relation1 == RelationSystem.RelationType.NEUTRAL;
        }
        // Any pair that includes a non-living entity counts as neutral.
        return true;
    }

    /**
     * 判断两个实体是否为友好关系
     * @param entity1 检查的第一个实体
     * @param entity2 检查的第二个实体
     * @return true表示两者处于友好关系
     */
    public static boolean isFriendlyRelation(Entity entity1, Entity entity2) {
        if (entity1 instanceof LivingEntity && entity2 instanceof LivingEntity) {
            UUID uuid1 = resolveRelationUUID(entity1);
            UUID uuid2 = resolveRelationUUID(entity2);

            if (uuid1 == null && uuid2 == null) {
                // Two ownerless or unknown entities are friendly only when they share a root
                // vehicle.
                return entity1.getRootVehicle() == entity2.getRootVehicle();
            }

            if (uuid1 == null || uuid2 == null) {
                return false; // 一方无归属，不友好
            }

            if (uuid1.equals(uuid2)) {
                // A shared owner counts as friendly only when SpecialRelationSubjects.isHostile
                // reports true for that owner; other same-owner pairs return false.
                return SpecialRelationSubjects.isHostile(uuid1);
            }

            RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
            // Only the uuid1-to-uuid2 direction is read, so the result is not symmetric.
            return relation1 == RelationSystem.RelationType.FRIENDLY;
        }
        return false;
    }

    /**
     * 判断两个实体之间是否存在控制关系
     * @param entity1 检查的第一个实体
     * @param entity2 检查的第二个实体
     * @return true表示两者之间存在控制关系
     */
    public static boolean isControlRelation(Entity entity1, Entity entity2) {
        // No living-entity filter applies here; null entities resolve to null UUIDs and therefore
        // give false.
        UUID uuid1 = resolveRelationUUID(entity1);
        UUID uuid2 = resolveRelationUUID(entity2);

        if (uuid1 == null || uuid2 == null || uuid1.equals(uuid2)) {
            return false; // 无归属或同方
        }

        RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
        RelationSystem.RelationType relation2 = CampaignRelations.getRelation(uuid2, uuid1);

        // Hostility in either direction blocks control even if the other direction is CONTROL.
        if (relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE) {
            return false;
        }

        // CONTROL in either direction is enough, so the result does not depend on argument order.
        return relation1 == RelationSystem.RelationType.CONTROL || relation2 == RelationSystem.RelationType.CONTROL;
    }
    
    /**
     * 通过UUID判断是否为敌对关系
     */
    public static boolean isEnemyRelationByUUID(UUID uuid1, UUID uuid2) {
        // Unlike isEnemyRelation, a pair where exactly one UUID is null returns false here.
        if (uuid1 == null && uuid2 == null) {
            return false; // 都无归属，不敌对
        }

        if (uuid1 != null && uuid2 != null) {
            if (uuid1.equals(uuid2)) {
                return false; // 同方
            }

            RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
            RelationSystem.RelationType relation2 = CampaignRelations.getRelation(uuid2, uuid1);

            // Hostility in either direction marks the pair as enemies.
            return relation1 == RelationSystem.RelationType.HOSTILE || relation2 == RelationSystem.RelationType.HOSTILE;
        }

        return false;
    }

    /**
     * 通过UUID判断是否为中立关系
     */
    public static boolean isNeutralRelationByUUID(UUID uuid1, UUID uuid2) {
        // A single null UUID is enough to make the pair neutral.
        if (uuid1 == null || uuid2 == null) {
            return true; // 无归属，中立
        }

        if (uuid1.equals(uuid2)) {
            return false; // 同方，不是中立
        }

        RelationSystem.RelationType relation1 = CampaignRelations.getRelation(uuid1, uuid2);
        // Only the uuid1-to-uuid2 relation is read, so swapping the arguments can change the
        // result.
        return relation1 == RelationSystem.RelationType.NEUTRAL;
    }

}
