/*
 * Drops chunk sections from Sodium's tree traversal while a shader pack is in use and
 * HiddenChunkClientState asks to cull them. The head injection turns section coordinates into the
 * block at the section's horizontal centre and cancels the visit for culled sections. Without a
 * shader pack every section is visited as usual.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.ShaderPackCompat;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/lists/TreeSectionCollector", remap = false)
public abstract class HiddenChunkSodiumTreeSectionCollectorMixin {
    @Inject(method = "visit(III)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void hyw$cullHiddenShaderSection(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        Level level = Minecraft.getInstance().level;
        // Sections are 16 blocks wide, so adding 8 picks the centre: section 3 maps to block 56
        // and section -1 to block -8. The section Y is never consulted.
        int centerBlockX = sectionX * 16 + 8;
        int centerBlockZ = sectionZ * 16 + 8;
        if (ShaderPackCompat.isShaderPackInUse()
            && HiddenChunkClientState.getInstance().shouldCullSection(level, centerBlockX, centerBlockZ)) {
            ci.cancel();
        }
    }
}
