/*
 * Exposes the private weighted entry list of a WeighedSoundEvents so the individual samples and
 * weights behind a sound event can be read.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.client.sounds.Weighted;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WeighedSoundEvents.class)
public interface CombatSoundEventsAccessor {
    @Accessor("list")
    List<Weighted<Sound>> hyw$getSoundEntries();
}
