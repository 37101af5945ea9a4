// Stand-in for TaCZ's mod class (mod id tacz): constructed by the loader only when TaCZ is present, it registers the one gun item every gun stack is made of.
package com.tacz.guns;

import java.util.function.Supplier;

import com.tacz.guns.item.ModernKineticGunItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(GunMod.MOD_ID)
public class GunMod {
    public static final String MOD_ID = "tacz";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    public static final Supplier<Item> MODERN_KINETIC_GUN = ITEMS.register("modern_kinetic_gun", ModernKineticGunItem::new);

    public GunMod(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
