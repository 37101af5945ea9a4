/*
 * Draws the skeleton horse with the vanilla skeleton-horse model and texture, plus a private armor
 * layer for equestrian body armor. The armor layer copies the parent model's state, poses its own
 * horse-armor model for the current frame, and tints it with the armor's dye color. Both the
 * render type and the buffer go through the stealth helper, so armor turns translucent together
 * with the body.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;

public class HywSkeletonHorseRenderer extends AbstractHorseRenderer<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> {
    /**
     * withDefaultNamespace puts this path in the minecraft namespace.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_skeleton.png");

    public HywSkeletonHorseRenderer(EntityRendererProvider.Context context) {
        super(context, new HorseModel<>(context.bakeLayer(ModelLayers.SKELETON_HORSE)), 1.0F);
        // The layer builds its armor model from the model set, separately from the body model
        // passed to super.
        this.addLayer(new HywSkeletonHorseArmorLayer(this, context.getModelSet()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywSkeletonHorseEntity entity) {
        return TEXTURE;
    }

    private static class HywSkeletonHorseArmorLayer extends RenderLayer<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> {
        private final HorseModel<HywSkeletonHorseEntity> model;

        HywSkeletonHorseArmorLayer(RenderLayerParent<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> parent, EntityModelSet models) {
            super(parent);
            // The armor model is its own instance baked from the horse-armor layer, so posing it
            // never changes the parent's body model.
            this.model = new HorseModel<>(models.bakeLayer(ModelLayers.HORSE_ARMOR));
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, HywSkeletonHorseEntity horse, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            ItemStack armorStack = horse.getBodyArmorItem();
            // Only armor items whose body type is EQUESTRIAN are drawn. Any other item, or an
            // empty stack, draws nothing.
            if (armorStack.getItem() instanceof AnimalArmorItem armorItem && armorItem.getBodyType() == AnimalArmorItem.BodyType.EQUESTRIAN) {
                // Copying properties first, then calling prepareMobModel and setupAnim, makes the
                // armor match the body's pose for this partial tick.
                this.getParentModel().copyPropertiesTo(this.model);
                this.model.prepareMobModel(horse, limbSwing, limbSwingAmount, partialTicks);
                this.model.setupAnim(horse, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                // Undyed dyeable armor falls back to the default leather color, and non-dyeable armor
                // uses opaque white 0xFF_FFFFFF. A dye of 0x3366CC becomes 0xFF3366CC, because the
                // OR forces full alpha.
                int color = 0xFF000000 | (armorStack.is(ItemTags.DYEABLE)
                        ? DyedItemColor.getOrDefault(armorStack, DyedItemColor.LEATHER_COLOR)
                        : 0xFFFFFF);
                // Cutout without culling is used when the horse is visible. Stealth switches the
                // armor to the same translucent type the body uses.
                RenderType renderType = StealthRenderHelper.shouldRenderTranslucent(horse)
                        ? StealthRenderHelper.translucentEntityRenderType(armorItem.getTexture())
                        : RenderType.entityCutoutNoCull(armorItem.getTexture());
                VertexConsumer vertexConsumer = StealthRenderHelper.wrapBufferIfNeeded(horse, buffer)
                        .getBuffer(renderType);
                this.model.renderToBuffer(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY, color);
            }
        }
    }
}
