/*
 * Model for the english_hulk galley. It registers that layer location and forwards the root, the
 * matching name and a false flag to NavyMeshModel, adding nothing else.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class EnglishHulkModel<T extends AbstractGalleyEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "english_hulk"), "main");

    /**
     * The name string equals the layer path above and should be kept in step with it.
     */
    public EnglishHulkModel(ModelPart root) { super(root, "english_hulk", false); }
}
