// Stand-in for net.minecraft.world.entity.OwnableEntity: an entity with an owner UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : ((Entity) this).level().getPlayerByUUID(id);
    }
}
