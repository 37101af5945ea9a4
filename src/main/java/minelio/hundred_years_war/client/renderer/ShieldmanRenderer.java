/*
 * Renders kingdom and English shieldmen with the shared humanoid renderer and ShieldmanModel; the
 * texture comes from the skin catalog. FrenchShieldmanRenderer extends it and swaps in plumed
 * models through selectModel. Campaign envoys (quest-named shieldmen) get the quest nameplate.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ShieldmanModel;
import minelio.hundred_years_war.client.render.QuestNpcNameplateRenderer;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;

public class ShieldmanRenderer extends HywHumanoidRenderer<ShieldmanEntity, ShieldmanModel<ShieldmanEntity>> {
    public ShieldmanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, ShieldmanModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(ShieldmanEntity entity) {
        return this.resolveCatalogTexture(entity);
    }

    @Override
    protected void renderNameTag(ShieldmanEntity entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, float partialTick) {
        if (!QuestNpcNameplateRenderer.render(entity, poseStack, buffer, packedLight, partialTick)) {
            super.renderNameTag(entity, displayName, poseStack, buffer, packedLight, partialTick);
        }
    }
}
