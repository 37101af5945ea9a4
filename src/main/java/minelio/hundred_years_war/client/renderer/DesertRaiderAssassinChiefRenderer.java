/*
 * Renders the desert raider assassin chief with the shared humanoid renderer and a slightly larger
 * 0.55 shadow. It adds layers for a held item, an item worn on the back and a spin-attack effect.
 * While the entity is dashing, its body is lifted, tipped to follow its pitch and spun around its
 * own axis. The texture comes from resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderAssassinChiefModel;
import minelio.hundred_years_war.client.renderer.layers.AssassinChiefSpinAttackEffectLayer;
import minelio.hundred_years_war.client.renderer.layers.ItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

public class DesertRaiderAssassinChiefRenderer
        extends HywHumanoidRenderer<DesertRaiderAssassinChiefEntity, DesertRaiderAssassinChiefModel<DesertRaiderAssassinChiefEntity>> {
    public DesertRaiderAssassinChiefRenderer(EntityRendererProvider.Context context) {
        // The same model layer is passed for both the normal and the slim variant, and the factory
        // ignores the slim flag, so every chief uses one model.
        super(
                context,
                0.55F,
                false,
                DesertRaiderAssassinChiefModel.LAYER_LOCATION,
                DesertRaiderAssassinChiefModel.LAYER_LOCATION,
                (part, slim) -> new DesertRaiderAssassinChiefModel<>(part)
        );
        // Layers are added after super, in order hand item, back item, spin effect; they render in
        // that order after the body.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new ItemInBackLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new AssassinChiefSpinAttackEffectLayer<>(this, context.getModelSet()));
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderAssassinChiefEntity entity) {
        return this.resolveCatalogTexture(entity);
    }

    @Override
    protected void setupRotations(DesertRaiderAssassinChiefEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks, float scale) {
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTicks, scale);
        // While dashing the body is tipped along its pitch and spun around its own axis
        if (entity.isDashing()) {
            // The lift of 0.75 happens before the rotations, so the tip and spin pivot around a
            // point 0.75 up the body, not around the feet.
            poseStack.translate(0.0D, 0.75D, 0.0D);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F - entity.getXRot()));
            // The spin turns 75 degrees per tick including partial ticks; at 20 ticks a second
            // that is 1500 degrees, a little over four turns each second.
            poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * -75.0F));
        }
    }
}
