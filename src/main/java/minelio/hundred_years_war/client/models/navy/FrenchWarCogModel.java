/*
 * Model for the french_war_cog, typed to CustomizableShipEntity. It registers that layer location
 * and calls NavyMeshModel's two-argument constructor.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class FrenchWarCogModel<T extends CustomizableShipEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_war_cog"), "main");

    /**
     * The name string matches the layer path above and should be kept in step with it.
     */
    public FrenchWarCogModel(ModelPart root) {
        super(root, "french_war_cog");
    }
}
