/*
 * Model for the french_galley, typed to CustomizableShipEntity instead of AbstractGalleyEntity. It
 * registers that layer location and uses the two-argument NavyMeshModel constructor.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;

public final class FrenchGalleyModel<T extends CustomizableShipEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_galley"), "main");

    /**
     * The name string matches the layer path above and should be kept in step with it.
     */
    public FrenchGalleyModel(ModelPart root) {
        super(root, "french_galley");
    }
}
