/*
 * Model for the french_carrack, typed to CustomizableShipEntity rather than a galley. It registers
 * that layer location and uses NavyMeshModel's two-argument constructor, so no flag is passed.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class FrenchCarrackModel<T extends CustomizableShipEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_carrack"), "main");

    /**
     * The name string matches the layer path above and should be kept in step with it.
     */
    public FrenchCarrackModel(ModelPart root) {
        super(root, "french_carrack");
    }
}
