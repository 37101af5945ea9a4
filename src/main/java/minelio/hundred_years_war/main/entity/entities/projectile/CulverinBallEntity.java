/*
 * Small shot of culverins and light cannons: a flat, fast cannonball whose burst is only a puff
 * and that breaks at most three blocks around its impact in siege mode.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class CulverinBallEntity extends CannonballEntity {
    public CulverinBallEntity(EntityType<? extends CulverinBallEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level);
    }

    public CulverinBallEntity(EntityType<? extends CulverinBallEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected float getExplosionPower() {
        return 0.0F;
    }

    @Override
    protected double getSplashRadius() {
        return 1.5D;
    }

    @Override
    public float getBreakRadius() {
        return 1.0F;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return 3;
    }
}
