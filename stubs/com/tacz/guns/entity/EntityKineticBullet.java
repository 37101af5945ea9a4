// Stand-in for TaCZ's bullet (com.tacz.guns.entity.EntityKineticBullet): a projectile owned by its shooter that flies its path from the shooter's eye at once and hurts the first living entity on it that EntityUtil gives a hit result for.
package com.tacz.guns.entity;

import com.tacz.guns.util.EntityUtil;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    public static final EntityType<EntityKineticBullet> TYPE = EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new, MobCategory.MISC)
            .sized(0.0625F, 0.0625F).build("bullet");
    private float damage;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    public EntityKineticBullet(LivingEntity shooter, float damage) {
        this(TYPE, shooter.level());
        setOwner(shooter);
        setPos(shooter.getEyePosition());
        this.damage = damage;
    }

    /** Flies from where it is to end; a null hit result lets it pass on to the next entity. */
    public void fly(Vec3 end) {
        EntityResult result = EntityUtil.findEntityOnPath(this, position(), end);
        if (result != null) {
            result.entity().hurt(damageSources().mobProjectile(this, (LivingEntity) getOwner()), damage);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** The entity a bullet's path hits. */
    public record EntityResult(Entity entity) {
    }
}
