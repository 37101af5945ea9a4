/*
 * Bandit matchlock man model. It reuses the matchlock man geometry and animation under its own
 * layer location.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditMatchlockManModel<T extends LivingEntity> extends MatchlockManModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_matchlock_man"), "main");

    public BanditMatchlockManModel(ModelPart root) {
        // The one-argument constructor always builds the non-slim variant.
        this(root, false);
    }

    public BanditMatchlockManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return MatchlockManModel.createBodyLayer();
    }
}
