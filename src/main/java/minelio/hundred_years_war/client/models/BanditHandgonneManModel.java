/*
 * Bandit handgonne man model. It reuses the handgonne man geometry and animation under its own
 * layer location.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditHandgonneManModel<T extends LivingEntity> extends HandgonneManModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_handgonne_man"), "main");

    public BanditHandgonneManModel(ModelPart root) {
        // The one-argument constructor always builds the non-slim variant.
        this(root, false);
    }

    public BanditHandgonneManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HandgonneManModel.createBodyLayer();
    }
}
