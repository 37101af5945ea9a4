/*
 * Runs before Epic Fight's mob patch reload listener applies its loaded JSON map. When the server
 * config has Epic Fight compat disabled, it removes this mod's entries from that map. The map is
 * changed in place at HEAD, so the original apply only ever sees the entries that remain.
 */
package minelio.hundred_years_war.main.mixins;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.config.ServerModConfig;

@Pseudo
@Mixin(targets = "yesman/epicfight/api/data/reloader/MobPatchReloadListener", remap = false)
public abstract class EpicFightMobPatchReloadListenerMixin {

    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void hyw$filterMobPatchWhenCompatDisabled(Map<ResourceLocation, JsonElement> objectIn,
                                                      ResourceManager resourceManager,
                                                      ProfilerFiller profilerIn,
                                                      CallbackInfo ci) {
        if (ServerModConfig.INSTANCE.isEnableEpicFightCompat()) {
            return;
        }

        // A null map is skipped so removeIf is never called on it; an empty map has nothing to
        // filter.
        if (objectIn == null || objectIn.isEmpty()) {
            return;
        }

        // Only the key's namespace is checked: a key in namespace hundred_years_war is dropped,
        // while a key with the same path under any other namespace stays.
        objectIn.entrySet().removeIf(entry -> "hundred_years_war".equals(entry.getKey().getNamespace()));
    }
}
