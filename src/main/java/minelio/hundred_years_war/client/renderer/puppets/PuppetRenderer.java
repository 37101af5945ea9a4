/*
 * Shared renderer of the puppet units, the bodies a player can ride and steer. They look like a
 * player: PuppetModel on the player layers, wide or slim, with player armour of the same width
 * and the owner's default player skin (the wide or slim default chosen from the owner's UUID, as
 * the game does for players without a downloaded skin). A puppet carrying its owner is hidden by
 * the render dispatcher (PuppetPlayerRenderHelper), not here.
 */
package minelio.hundred_years_war.client.renderer.puppets;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.PuppetModel;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

abstract class PuppetRenderer<T extends BaseCombatEntity & IPuppet> extends HumanoidMobRenderer<T, PuppetModel<T>> {
    private static final ResourceLocation WIDE_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM_SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");

    private final PuppetModel<T> wideModel;
    private final PuppetModel<T> slimModel;
    private final HumanoidArmorLayer<T, PuppetModel<T>, HumanoidArmorModel<T>> wideArmor;
    private final HumanoidArmorLayer<T, PuppetModel<T>, HumanoidArmorModel<T>> slimArmor;

    protected PuppetRenderer(EntityRendererProvider.Context context) {
        super(context, new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wideModel = this.model;
        this.slimModel = new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.wideArmor = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager());
        this.slimArmor = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)), context.getModelManager());
    }

    private static boolean usesSlimSkin(IPuppet puppet) {
        UUID owner = puppet.getOwnerUUID();
        return owner != null && (owner.hashCode() & 1) == 1;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean slim = usesSlimSkin(entity);
        this.model = slim ? this.slimModel : this.wideModel;
        HumanoidArmorLayer<T, PuppetModel<T>, HumanoidArmorModel<T>> armor = slim ? this.slimArmor : this.wideArmor;
        // The armour layer of the chosen width is added for this frame only.
        this.addLayer(armor);
        try {
            super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        } finally {
            this.layers.remove(armor);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return usesSlimSkin(entity) ? SLIM_SKIN : WIDE_SKIN;
    }
}
