/*
 * Lets Epic Fight's patched entity renderer use a slim mesh supplied by EpicFightSlimMeshHelper.
 * At the head of getMeshProvider, a non-null accessor from the helper cancels the lookup and
 * becomes its return value. A null accessor leaves Epic Fight's own mesh choice untouched.
 */
package minelio.hundred_years_war.client.mixins;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.client.utils.EpicFightSlimMeshHelper;

@Pseudo
@Mixin(targets = "yesman/epicfight/client/renderer/patched/entity/PatchedEntityRenderer", remap = false)
public abstract class EpicFightPatchedEntityRendererSlimMeshMixin {
    @Inject(method = "getMeshProvider(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)Lyesman/epicfight/api/asset/AssetAccessor;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    @Dynamic("Epic Fight optional class/method; unavailable to IDE without mod classpath")
    private void hyw$useSlimMeshForHywEntity(CallbackInfoReturnable<Object> cir) {
        Object slimMeshAccessor = EpicFightSlimMeshHelper.getSlimMeshAccessor();
        if (slimMeshAccessor != null) {
            cir.setReturnValue(slimMeshAccessor);
        }
    }
}
