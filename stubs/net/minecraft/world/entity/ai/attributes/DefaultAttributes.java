// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes: the attribute supplier of each living entity type, filled by the attribute creation event.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /**
     * Only player, cow, sheep, pig and chicken get built-in defaults here, built on first request.
     * Any other type gives null until put, whereas vanilla maps every living type.
     */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        if (type == EntityType.PLAYER && !SUPPLIERS.containsKey(type)) SUPPLIERS.put(type, net.minecraft.world.entity.player.Player.createAttributes().build()); // the game's own defaults
        if (type == EntityType.COW && !SUPPLIERS.containsKey(type)) SUPPLIERS.put(type, net.minecraft.world.entity.animal.Cow.createAttributes().build());
        if (type == EntityType.SHEEP && !SUPPLIERS.containsKey(type)) SUPPLIERS.put(type, net.minecraft.world.entity.animal.Sheep.createAttributes().build());
        if (type == EntityType.PIG && !SUPPLIERS.containsKey(type)) SUPPLIERS.put(type, net.minecraft.world.entity.animal.Pig.createAttributes().build());
        if (type == EntityType.CHICKEN && !SUPPLIERS.containsKey(type)) SUPPLIERS.put(type, net.minecraft.world.entity.animal.Chicken.createAttributes().build());
        return SUPPLIERS.get(type);
    }
    /** The host's loader puts here what EntityAttributeCreationEvent/ModificationEvent produce. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
