/*
 * Hooks the start of ItemRenderer.renderModelLists, the step that draws an item model's quads,
 * with a per-renderer random source, cached Direction and attachment Part arrays, and a shadow of
 * renderQuadList for drawing extra quads. The priority is below the default 1000, which changes
 * where this mixin is applied relative to others on ItemRenderer. The injected body is empty, so
 * item rendering currently proceeds exactly as in vanilla.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.ChineseRepeatingCrossbowAttachment;

@Mixin(value = ItemRenderer.class, priority = 800)
public abstract class ChineseRepeatingCrossbowItemRendererMixin {
    /**
     * One random source per renderer instance, created once and reused rather than created on each
     * draw.
     */
    @Unique
    private final RandomSource hyw$crossbowAttachmentRandom = RandomSource.create();
    /**
     * Enum values() returns a fresh array copy on every call, so caching it keeps per-item
     * rendering from allocating.
     */
    @Unique
    private static final Direction[] hyw$crossbowAttachmentDirections = Direction.values();
    @Unique
    private static final ChineseRepeatingCrossbowAttachment.Part[] hyw$crossbowAttachmentParts = ChineseRepeatingCrossbowAttachment.Part.values();

    /**
     * Bound by the shadow to ItemRenderer's own quad-drawing method, which takes the same light
     * and overlay values passed to the hook.
     */
    @Shadow
    public abstract void renderQuadList(com.mojang.blaze3d.vertex.PoseStack poseStack, VertexConsumer buffer, List<BakedQuad> quads,
            ItemStack stack, int packedLight, int packedOverlay);

    /**
     * Runs at HEAD, before vanilla draws the model's quads, and receives the same model, stack,
     * light, overlay, pose stack and buffer.
     */
    @Inject(
            method = "renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD")
    )
    private void hyw$renderCrossbowAttachment(
            BakedModel model,
            ItemStack stack,
            int packedLight,
            int packedOverlay,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            VertexConsumer buffer,
            CallbackInfo ci
    ) {
    }
}
