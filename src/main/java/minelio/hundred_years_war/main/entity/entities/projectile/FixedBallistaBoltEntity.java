/*
 * Heavy bolt of the fixed ballista: an arrow with the damage and hit sound its ballista sets that
 * never drops an item.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FixedBallistaBoltEntity extends AbstractArrow {
    public FixedBallistaBoltEntity(EntityType<? extends FixedBallistaBoltEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), null);
    }

    public FixedBallistaBoltEntity(EntityType<? extends FixedBallistaBoltEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }
}
