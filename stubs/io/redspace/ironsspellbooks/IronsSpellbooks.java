// Stand-in for Iron's Spells 'n Spellbooks' mod class (mod id irons_spellbooks): constructed by the loader only when the mod is present, it registers the spell container data component at start, so stacks saved with spells read them back.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.registries.ComponentRegistry;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks(IEventBus modEventBus) {
        ComponentRegistry.register();
    }
}
