/*
 * Huge stone shot of the great bombard: the strongest cannonball, with a wide burst and up to 25
 * blocks broken around its impact in siege mode.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class GreatCannonBallEntity extends CannonballEntity {
    public GreatCannonBallEntity(EntityType<? extends GreatCannonBallEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level);
    }

    public GreatCannonBallEntity(EntityType<? extends GreatCannonBallEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected float getExplosionPower() {
        return 2.0F;
    }

    @Override
    protected double getSplashRadius() {
        return 5.0D;
    }

    @Override
    public float getBreakRadius() {
        return 3.5F;
    }

    @Override
    public float getMaxBreakableHardness() {
        return 50.0F;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return 25;
    }
}
