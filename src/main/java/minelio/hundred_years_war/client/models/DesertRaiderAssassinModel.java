/*
 * Model for the desert raider assassin that reuses the shared humanoid geometry and animation
 * without changes; its only addition is its own layer location.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderAssassinModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_assassin"), "main"
    );

    /**
     * The single-argument form always builds the non-slim arm width.
     */
    public DesertRaiderAssassinModel(ModelPart root) {
        super(root, false);
    }

    public DesertRaiderAssassinModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Returns the shared humanoid layer, so the assassin uses the same mesh as the other humanoid
     * units.
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
