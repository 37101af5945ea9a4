/*
 * Model for the chinese_baochuan galley. It registers that layer location and hands the baked
 * root, the same name and a false flag to NavyMeshModel, adding no parts or animation of its own.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class ChineseBaochuanModel<T extends AbstractGalleyEntity> extends NavyMeshModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "chinese_baochuan"), "main");

    /**
     * The name string equals the layer path above, and the two should be kept in step if either is
     * renamed.
     */
    public ChineseBaochuanModel(ModelPart root) { super(root, "chinese_baochuan", false); }
}
