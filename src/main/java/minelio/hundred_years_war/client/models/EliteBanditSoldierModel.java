/*
 * Elite bandit soldier model that reuses the shieldman model and its body layer as they are,
 * differing only in the layer location it is registered under.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class EliteBanditSoldierModel<T extends LivingEntity> extends ShieldmanModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_soldier_elite"), "main");

    public EliteBanditSoldierModel(ModelPart part) {
        // The one-argument constructor assumes the non-slim arm layout.
        this(part, false);
    }

    public EliteBanditSoldierModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return ShieldmanModel.createBodyLayer();
    }

}
