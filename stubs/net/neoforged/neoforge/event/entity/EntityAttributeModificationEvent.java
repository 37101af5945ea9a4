// Stand-in for net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent: lets mods add attributes to entity types that already have defaults.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();

    /** Starts from the defaults the creation event produced; build() gives the results. */
    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> defaults) {
        defaults.forEach((type, supplier) -> builders.put(type, new AttributeSupplier.Builder(supplier)));
    }

    /**
     * A type missing from the defaults map gives null here, so this call throws
     * NullPointerException, unlike NeoForge, which starts a builder from that type's default
     * attributes.
     */
    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute, double value) {
        builders.get(entityType).add(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        builders.get(entityType).add(attribute);
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        AttributeSupplier.Builder builder = builders.get(entityType);
        return builder != null && builder.hasAttribute(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() { return new ArrayList<>(builders.keySet()); }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> build() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> result = new LinkedHashMap<>();
        builders.forEach((type, builder) -> result.put(type, builder.build()));
        return result;
    }
}
