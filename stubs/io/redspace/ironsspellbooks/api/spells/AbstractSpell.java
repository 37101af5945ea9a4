// Stand-in for io.redspace.ironsspellbooks.api.spells.AbstractSpell (Iron's Spells 'n Spellbooks): a spell with its cast type, cast time, cooldown, cast animations and name; its cast is a bolt of magic along the caster's view.
package io.redspace.ironsspellbooks.api.spells;

import java.util.Optional;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractSpell {
    private final String name;
    private final CastType castType;
    private final int castTime;
    private final int cooldown;
    private final float baseDamage;

    public AbstractSpell(String name, CastType castType, int castTime, int cooldown, float baseDamage) {
        this.name = name;
        this.castType = castType;
        this.castTime = castTime;
        this.cooldown = cooldown;
        this.baseDamage = baseDamage;
    }

    public String getSpellId() {
        return "irons_spellbooks:" + name;
    }

    public String getComponentId() {
        return "spell.irons_spellbooks." + name;
    }

    public CastType getCastType() {
        return castType;
    }

    /** Ticks of casting before the spell goes off; an instant spell has none. */
    public int getCastTime(int level) {
        return castType == CastType.INSTANT ? 0 : castTime;
    }

    /** Ticks before the spell can be cast again. */
    public int getSpellCooldown() {
        return cooldown;
    }

    public AnimationHolder getCastStartAnimation() {
        return switch (castType) {
            case INSTANT -> new AnimationHolder("instant_projectile", true);
            case CONTINUOUS -> new AnimationHolder("continuous_thrust", false);
            case LONG -> new AnimationHolder("long_cast", false);
            default -> AnimationHolder.none();
        };
    }

    public AnimationHolder getCastFinishAnimation() {
        return switch (castType) {
            case LONG -> new AnimationHolder("long_cast_finish", true);
            case INSTANT -> AnimationHolder.pass();
            default -> AnimationHolder.none();
        };
    }

    /** The spell's translated name; the player only decides whether an unlearned spell is hidden. */
    public MutableComponent getDisplayName(Player player) {
        return Component.translatable(getComponentId());
    }

    /** The spell goes off: a bolt of magic flies from the caster's eyes the way its head looks and hurts the first living entity in its way (32 blocks at most; not one the caster stands in), harder at higher levels. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level.isClientSide || baseDamage <= 0.0F) return;
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(Vec3.directionFromRotation(entity.getXRot(), entity.getYHeadRot()).scale(32.0));
        LivingEntity hit = null;
        double nearest = Double.MAX_VALUE;
        for (Entity other : level.getEntities(entity, entity.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0), e -> e instanceof LivingEntity && e.isAlive())) {
            Optional<Vec3> at = other.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && !other.getBoundingBox().contains(from) && at.get().distanceToSqr(from) < nearest) {
                nearest = at.get().distanceToSqr(from);
                hit = (LivingEntity) other;
            }
        }
        if (hit != null) hit.hurt(entity.damageSources().indirectMagic(entity, entity), baseDamage + (spellLevel - 1));
    }
}
