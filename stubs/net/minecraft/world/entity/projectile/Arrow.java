// Stand-in for net.minecraft.world.entity.projectile.Arrow: the plain vanilla arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A plain arrow whose extra effects sit only in a set that is neither saved nor synced, while the
 * game's arrow keeps potion contents that are saved, synced and tint the arrow.
 */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack firedFromWeapon) {
        super(EntityType.ARROW, x, y, z, level, pickupItem, firedFromWeapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack firedFromWeapon) {
        super(EntityType.ARROW, owner, level, pickupItem, firedFromWeapon);
    }

    private final java.util.Set<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.HashSet<>();

    public void addEffect(net.minecraft.world.effect.MobEffectInstance effect) { effects.add(effect); }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        Entity source = getEffectSource();
        for (net.minecraft.world.effect.MobEffectInstance effect : effects) target.addEffect(effect, source);
    }

    @Override
    protected ItemStack getDefaultPickupItem() { return new ItemStack(net.minecraft.world.item.Items.ARROW); }
}
