/*
 * Exposes the key a KeyMapping is bound to right now, so the freecam bindings can store the
 * player's rebound key codes in their config.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    @Accessor("key")
    InputConstants.Key getKey();
}
