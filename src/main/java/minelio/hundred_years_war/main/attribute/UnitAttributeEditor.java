/*
 * Reads, checks and writes the base values of registered attributes on living entities for the
 * attribute tool and spawn points. validate screens client-supplied overrides before they are
 * stored or applied. snapshot lists an entity's current base values under the same registry keys.
 * apply writes overrides while keeping health in proportion to maximum health.
 */
package minelio.hundred_years_war.main.attribute;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class UnitAttributeEditor {
    public static final int MAX_ATTRIBUTES = 512;

    private UnitAttributeEditor() {}

    /**
     * Returns a fresh tag holding only doubles. Any unknown id, non-numeric or non-finite value,
     * magnitude over 1e9, or value outside a RangedAttribute's bounds rejects the whole input.
     */
    public static CompoundTag validate(CompoundTag input) {
        if (input.size() > MAX_ATTRIBUTES) throw new IllegalArgumentException("too_many_attributes");
        CompoundTag result = new CompoundTag();
        for (String key : input.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            Attribute attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.getOptional(id).orElse(null);
            if (attribute == null || !input.contains(key, Tag.TAG_ANY_NUMERIC)) throw new IllegalArgumentException("invalid_attribute");
            double value = input.getDouble(key);
            if (!Double.isFinite(value) || Math.abs(value) > 1.0e9 || (attribute instanceof RangedAttribute ranged && (value < ranged.getMinValue() || value > ranged.getMaxValue()))) throw new IllegalArgumentException("invalid_value");
            result.putDouble(key, value);
        }
        return result;
    }

    public static CompoundTag snapshot(LivingEntity entity) {
        CompoundTag result = new CompoundTag();
        // Walks the whole attribute registry and keeps only attributes the entity has an instance
        // for. Base values are read, so modifiers are not reflected.
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            AttributeInstance instance = instance(entity, attribute);
            if (instance != null) result.putDouble(BuiltInRegistries.ATTRIBUTE.getKey(attribute).toString(), instance.getBaseValue());
        }
        return result;
    }

    public static AttributeInstance instance(LivingEntity entity, Attribute attribute) {
        return entity.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
    }

    public static int apply(LivingEntity entity, CompoundTag values, boolean newlySpawned) {
        float oldMax = entity.getMaxHealth();
        // Health is saved as a fraction of max health before any edit; full health is assumed when
        // max is zero.
        float ratio = oldMax > 0.0F ? entity.getHealth() / oldMax : 1.0F;
        int unsupported = 0;
        for (String key : values.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            Attribute attribute = id == null ? null : BuiltInRegistries.ATTRIBUTE.getOptional(id).orElse(null);
            AttributeInstance instance = attribute == null ? null : instance(entity, attribute);
            // Unknown ids, attributes the entity lacks and non-finite values are counted and
            // skipped instead of failing, so the remaining keys still apply.
            if (instance == null) {
                unsupported++;
                continue;
            }
            double value = values.getDouble(key);
            if (!Double.isFinite(value)) {
                unsupported++;
                continue;
            }
            instance.setBaseValue(value);
            // An armor or armor toughness edit also adds a tag to the entity, built from the
            // attribute key.
            if (key.equals("minecraft:generic.armor") || key.equals("minecraft:generic.armor_toughness")) entity.addTag("hundred_years_war.edited." + key);
        }
        // Example: 10 of 20 health gives a ratio of 0.5, so raising max health to 40 sets health
        // to 20. A fresh spawn gets full health, and the 0.01 floor keeps an edited entity alive.
        if (entity.isAlive() && (newlySpawned || oldMax != entity.getMaxHealth())) {
            entity.setHealth(newlySpawned ? entity.getMaxHealth() : Math.max(0.01F, entity.getMaxHealth() * ratio));
        }
        return unsupported;
    }
}
