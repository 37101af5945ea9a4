/*
 * Scales outgoing damage when its source traces back to a BaseCombatEntity, and sorts damage
 * sources for combat and relation logic. An attacker is found by checking the causing entity first
 * and then the direct entity. Each is taken either as itself or through its owner, so an arrow or
 * spell shot by a unit still counts as that unit. Spell-mod and gun-mod damage are recognised only
 * through class names and registry keys held as strings, so neither mod is needed at compile time,
 * and spell entity owners are read through method handles. Multipliers are read from the shared
 * HywGlobalModifierConfig instance on every call.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class HywDamageModifierHelper {
    /**
     * Compared against the exact runtime class name of the damage source, so subclasses of that
     * class do not match.
     */
    private static final String IRONS_SPELL_DAMAGE_SOURCE_CLASS = "io.redspace.ironsspellbooks.damage.SpellDamageSource";
    private static final String IRONS_SPELL_ENTITY_PREFIX = "io.redspace.ironsspellbooks.entity.spells.";
    private static final String TACZ_BULLET_CLASS = "com.tacz.guns.entity.EntityKineticBullet";
    /**
     * Tried in this order by getOwnerEntity, because findVirtual only finds a getOwner whose
     * declared return type is exactly one of these.
     */
    private static final Class<?>[] ENTITY_OWNER_RETURN_TYPES = new Class<?>[]{
            Entity.class,
            LivingEntity.class,
            Mob.class,
            Player.class
    };

    private HywDamageModifierHelper() {
    }

    /**
     * Returns amount unchanged unless an attacker resolves. Otherwise it multiplies the extra
     * multiplier, the global one when asked, then the gun and spell multipliers, and both of those
     * can apply to one source. For example, amount 10 with extra 1.5 and global 2, and neither mod
     * matching, gives 30.
     */
    public static float applyHywOutgoingDamageModifiers(float amount, DamageSource source, boolean includeGlobalMultiplier) {
        var attacker = getHywAttackSource(source);
        if (attacker == null) return amount;

        double multiplier = HywGlobalModifierConfig.INSTANCE.getExtraDamageMultiplier();
        if (includeGlobalMultiplier) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getGlobalDamageMultiplier();
        }
        if (isTaczBulletDamage(source)) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getTaczDamageMultiplier();
        }
        if (isIronsSpellLikeDamage(source)) {
            multiplier *= HywGlobalModifierConfig.INSTANCE.getIronSpellDamageMultiplier();
        }
        // The product is kept as a double and narrowed to float only once, at the end.
        return (float) (amount * multiplier);
    }

    public static float applyGlobalDamageMultiplier(float amount) {
        return (float) (amount * HywGlobalModifierConfig.INSTANCE.getGlobalDamageMultiplier());
    }

    /**
     * Returns null for a null source, or when neither entity is a BaseCombatEntity and neither has
     * such an owner.
     */
    public static BaseCombatEntity getHywAttackSource(DamageSource source) {
        if (source == null) return null;
        var hyw = asHywOrOwner(source.getEntity());
        if (hyw != null) return hyw;
        return asHywOrOwner(source.getDirectEntity());
    }

    /**
     * Same lookup order as getHywAttackSource, but any LivingEntity is accepted, so a player or a
     * vanilla mob also counts.
     */
    public static LivingEntity getLivingAttackSource(DamageSource source) {
        if (source == null) return null;
        var living = asLivingOrOwner(source.getEntity());
        if (living != null) return living;
        return asLivingOrOwner(source.getDirectEntity());
    }

    /**
     * A source with no entity and no projectile tag gives false. Otherwise any projectile sign,
     * gun bullet or living attacker, direct or through an owner, makes it combat damage.
     */
    public static boolean isCombatDamageSource(DamageSource source) {
        return source != null && (
                source.is(DamageTypeTags.IS_PROJECTILE)
                        || source.getDirectEntity() instanceof Projectile
                        || source.getEntity() instanceof Projectile
                        || isTaczBulletDamage(source)
                        || getLivingAttackSource(source) != null
        );
    }

    public static boolean isPlayerAttackSource(DamageSource source) {
        return getLivingAttackSource(source) instanceof Player;
    }

    /**
     * Prefers the resolved living attacker. Failing that it returns the raw causing entity, or the
     * direct entity when there is none, so a non-living source such as an ownerless projectile is
     * still returned.
     */
    public static Entity getRelationAttackSource(DamageSource source) {
        LivingEntity living = getLivingAttackSource(source);
        if (living != null) return living;
        if (source == null) return null;
        return source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
    }

    public static boolean isIronsSpellLikeDamage(DamageSource source) {
        if (source == null) return false;
        if (IRONS_SPELL_DAMAGE_SOURCE_CLASS.equals(source.getClass().getName())) return true;
        return isIronsSpellEntity(source.getDirectEntity()) || isIronsSpellEntity(source.getEntity());
    }

    public static boolean isTaczBulletDamage(DamageSource source) {
        if (source == null) return false;
        return isTaczBullet(source.getDirectEntity())
                || isTaczBullet(source.getEntity())
                || isTaczBulletDamageType(source);
    }

    public static boolean isIronsSpellEntity(Entity entity) {
        return entity != null && entity.getClass().getName().startsWith(IRONS_SPELL_ENTITY_PREFIX);
    }

    private static boolean isTaczBullet(Entity entity) {
        return entity != null && TACZ_BULLET_CLASS.equals(entity.getClass().getName());
    }

    /**
     * A type holder with no registry key gives false, while a key like tacz:bullet, with namespace
     * tacz and a path starting with bullet, gives true.
     */
    private static boolean isTaczBulletDamageType(DamageSource source) {
        return source.typeHolder().unwrapKey()
                .map(key -> "tacz".equals(key.location().getNamespace()) && key.location().getPath().startsWith("bullet"))
                .orElse(false);
    }

    /**
     * The entity itself is checked before its owner, so a BaseCombatEntity that also has an owner
     * is returned as itself.
     */
    private static BaseCombatEntity asHywOrOwner(Entity entity) {
        if (entity instanceof BaseCombatEntity hywEntity) return hywEntity;
        Entity owner = getOwnerEntity(entity);
        return owner instanceof BaseCombatEntity hywOwner ? hywOwner : null;
    }

    private static LivingEntity asLivingOrOwner(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) return livingEntity;
        Entity owner = getOwnerEntity(entity);
        return owner instanceof LivingEntity livingOwner ? livingOwner : null;
    }

    /**
     * Only projectiles and spell-mod entities are asked for an owner here; any other entity, and
     * null, gives null.
     */
    private static Entity getOwnerEntity(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof Projectile projectile) return projectile.getOwner();
        if (!isIronsSpellEntity(entity)) return null;

        // Spell entities are not on the compile classpath; look up getOwner() by each possible return type.
        var lookup = MethodHandles.publicLookup();
        for (var returnType : ENTITY_OWNER_RETURN_TYPES) {
            try {
                // Throws when the method is missing or has a different return type, which sends
                // the loop on to the next return type.
                MethodHandle method = lookup.findVirtual(entity.getClass(), "getOwner", MethodType.methodType(returnType));
                Object owner = method.invoke(entity);
                // The first handle found decides the result, even when it returns null or
                // something that is not an Entity.
                return owner instanceof Entity ownerEntity ? ownerEntity : null;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                // try the next return type
            } catch (Throwable ignored) {
                // Reached when getOwner itself throws, and the search then stops instead of trying
                // the other return types.
                return null;
            }
        }

        // Last resort: any public no-argument getOwner, whatever it returns. Every failure here
        // also ends in null.
        try {
            MethodHandle method = lookup.unreflect(entity.getClass().getMethod("getOwner"));
            Object owner = method.invoke(entity);
            return owner instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
        } catch (Throwable ignored) {
        }
        return null;
    }
}
