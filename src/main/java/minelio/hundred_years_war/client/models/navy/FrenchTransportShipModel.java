/*
 * Model for the french_transport_ship, typed to CustomizableShipEntity. It registers that layer
 * location and passes only the root and the name to NavyMeshModel.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class FrenchTransportShipModel<T extends CustomizableShipEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_transport_ship"), "main");

    /**
     * The name string matches the layer path above and should be kept in step with it.
     */
    public FrenchTransportShipModel(ModelPart root) {
        super(root, "french_transport_ship");
    }
}
