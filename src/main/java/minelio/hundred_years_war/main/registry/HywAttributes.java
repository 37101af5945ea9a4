/*
 * Registers the mod's custom combat attributes through a deferred register and provides builder
 * helpers that attach them to an entity's attribute supplier. createAttributeBuilder adds reach
 * and ranged damage, then chains the defensive and charge groups; buildBaseCombatAttributes adds
 * only those two groups and finishes the builder. A mod-bus listener separately gives every entity
 * type that EpicFightIntegration accepts the listed epicfight attributes. ATTRIBUTES is public and
 * has no register method here, so the caller must attach it to the mod event bus for the holders
 * to resolve.
 */
package minelio.hundred_years_war.main.registry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import minelio.hundred_years_war.main.utils.EpicFightIntegration;

@EventBusSubscriber(modid = "hundred_years_war", bus = EventBusSubscriber.Bus.MOD)
public class HywAttributes {
    /**
     * Keys are built from ids instead of being taken from epicfight classes. Lookup at event time
     * therefore succeeds only for attributes that mod actually registered, and ifPresent skips any
     * that are missing.
     */
    private static final List<ResourceKey<Attribute>> EPIC_FIGHT_HUMANOID_ATTRIBUTES = List.of(
            epicFightAttributeKey("weight"),
            epicFightAttributeKey("armor_negation"),
            epicFightAttributeKey("impact"),
            epicFightAttributeKey("max_strikes"),
            epicFightAttributeKey("stun_armor"),
            epicFightAttributeKey("offhand_attack_speed"),
            epicFightAttributeKey("offhand_max_strikes"),
            epicFightAttributeKey("offhand_armor_negation"),
            epicFightAttributeKey("offhand_impact")
    );

    /**
     * Each default is used twice: as the attribute's own default and as the explicit base value in
     * addDefensiveAttributes. Changing a constant keeps both in step; for example, 0.30 means a
     * 30% block chance on the 0..1 range.
     */
    public static final double DEFAULT_BLOCK_CHANCE = 0.30D;
    public static final double DEFAULT_DODGE_CHANCE = 0D;
    public static final double DEFAULT_BLOCK_DAMAGE_REDUCTION = 0.80D;

    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "hundred_years_war");

    /**
     * RangedAttribute takes a translation key, default, minimum and maximum, and clamps values
     * into that range. setSyncable(false) keeps these values off the client, while the charge
     * attributes below pass true and are synced.
     */
    public static final DeferredHolder<Attribute, Attribute> ATTACK_REACH = ATTRIBUTES.register("attack_reach",
            () -> new RangedAttribute("attribute.hundred_years_war.attack_reach", 3.0, 0.0, 300.0).setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> RANGED_ATTACK_DAMAGE = ATTRIBUTES.register("ranged_attack_damage",
            () -> new RangedAttribute("attribute.hundred_years_war.ranged_attack_damage", 5.0, 0.0, 500.0).setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> BLOCK_CHANCE = ATTRIBUTES.register("block_chance",
            () -> new RangedAttribute("attribute.hundred_years_war.block_chance", DEFAULT_BLOCK_CHANCE, 0.0, 1.0).setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> DODGE_CHANCE = ATTRIBUTES.register("dodge_chance",
            () -> new RangedAttribute("attribute.hundred_years_war.dodge_chance", DEFAULT_DODGE_CHANCE, 0.0, 1.0).setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> BLOCK_DAMAGE_REDUCTION = ATTRIBUTES.register("block_damage_reduction",
            () -> new RangedAttribute("attribute.hundred_years_war.block_damage_reduction", DEFAULT_BLOCK_DAMAGE_REDUCTION, 0.0, 1.0).setSyncable(false));

    public static final DeferredHolder<Attribute, Attribute> GENERIC_CHARGE_DISTANCE = ATTRIBUTES.register("generic_charge_distance",
            () -> new RangedAttribute("attribute.hundred_years_war.generic_charge_distance", 15.0, 0.0, 128.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> GENERIC_CHARGE_MIN_DISTANCE = ATTRIBUTES.register("generic_charge_min_distance",
            () -> new RangedAttribute("attribute.hundred_years_war.generic_charge_min_distance", 2.0, 0.0, 128.0).setSyncable(true));

    /**
     * A minimum of 1.0 means a charge can never make the unit slower than normal; a value of 12
     * would be clamped to 10.
     */
    public static final DeferredHolder<Attribute, Attribute> GENERIC_CHARGE_SPEED_MULTIPLIER = ATTRIBUTES.register("generic_charge_speed_multiplier",
            () -> new RangedAttribute("attribute.hundred_years_war.generic_charge_speed_multiplier", 1.2, 1.0, 10.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> GENERIC_CHARGE_DURATION = ATTRIBUTES.register("generic_charge_duration",
            () -> new RangedAttribute("attribute.hundred_years_war.generic_charge_duration", 5.0, 0.0, 3600.0).setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> GENERIC_CHARGE_COOLDOWN = ATTRIBUTES.register("generic_charge_cooldown",
            () -> new RangedAttribute("attribute.hundred_years_war.generic_charge_cooldown", 10.0, 0.0, 3600.0).setSyncable(true));

    /**
     * Entities built through here get all ten custom attributes. The three defensive ones get
     * explicit base values, and the rest fall back to their registered defaults.
     */
    public static AttributeSupplier.Builder createAttributeBuilder(AttributeSupplier.Builder builder) {
        builder = builder.add(ATTACK_REACH).add(RANGED_ATTACK_DAMAGE);
        builder = addDefensiveAttributes(builder);
        builder = addGenericChargeAttributes(builder);
        return builder;
    }

    public static AttributeSupplier.Builder addDefensiveAttributes(AttributeSupplier.Builder builder) {
        return builder
                .add(BLOCK_CHANCE, DEFAULT_BLOCK_CHANCE)
                .add(DODGE_CHANCE, DEFAULT_DODGE_CHANCE)
                .add(BLOCK_DAMAGE_REDUCTION, DEFAULT_BLOCK_DAMAGE_REDUCTION);
    }

    public static AttributeSupplier.Builder addGenericChargeAttributes(AttributeSupplier.Builder builder) {
        return builder
                .add(GENERIC_CHARGE_DISTANCE)
                .add(GENERIC_CHARGE_MIN_DISTANCE)
                .add(GENERIC_CHARGE_SPEED_MULTIPLIER)
                .add(GENERIC_CHARGE_DURATION)
                .add(GENERIC_CHARGE_COOLDOWN);
    }

    /**
     * Leaves out ATTACK_REACH and RANGED_ATTACK_DAMAGE, and returns the finished supplier instead
     * of the builder, so nothing further can be chained.
     */
    public static AttributeSupplier buildBaseCombatAttributes(AttributeSupplier.Builder builder) {
        builder = addDefensiveAttributes(builder);
        builder = addGenericChargeAttributes(builder);
        return builder.build();
    }

    @SubscribeEvent
    public static void modifyEntityAttributes(EntityAttributeModificationEvent event) {
        System.out.println("Custom attributes available: ATTACK_REACH, RANGED_ATTACK_DAMAGE, BLOCK_CHANCE, DODGE_CHANCE, BLOCK_DAMAGE_REDUCTION");

        // For each event type that passes the filter, every epicfight key is looked up in the
        // built-in registry. The has check keeps an attribute from being added twice, for example
        // when the entity's own supplier already includes epicfight weight.
        event.getTypes().stream()
                .filter(EpicFightIntegration::isSupportedEntityType)
                .forEach(entityType -> EPIC_FIGHT_HUMANOID_ATTRIBUTES.forEach(attributeKey ->
                        BuiltInRegistries.ATTRIBUTE.getHolder(attributeKey).ifPresent(attribute -> {
                            if (!event.has(entityType, attribute)) {
                                event.add(entityType, attribute);
                            }
                        })));
    }

    /**
     * Places the path in the epicfight namespace, so "impact" becomes epicfight:impact.
     */
    private static ResourceKey<Attribute> epicFightAttributeKey(String path) {
        return ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("epicfight", path));
    }
}
