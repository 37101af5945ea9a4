// Stand-in for io.redspace.ironsspellbooks.registries.ComponentRegistry (Iron's Spells 'n Spellbooks): the item data component that holds a spell container, registered as irons_spellbooks:spell_container when the mod starts and saved with its codec.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellContainer;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ComponentRegistry {
    public static final DataComponentType<ISpellContainer> SPELL_CONTAINER = DataComponentType.<ISpellContainer>builder().persistent(SpellContainer.CODEC).build();

    /** Called by the mod class at start. */
    public static void register() {
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spell_container"), SPELL_CONTAINER);
    }
}
