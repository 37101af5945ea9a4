/*
 * Registers a model layer for the bandit mounted archer and reuses the archer model's geometry and
 * animation unchanged. The one-argument constructor defaults slim to false, and the body layer
 * definition comes straight from ArcherModel.createBodyLayer.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditMountedArcherModel<T extends LivingEntity> extends ArcherModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_mounted_archer"),
            "main"
    );
    public BanditMountedArcherModel(ModelPart root) { this(root, false); }
    public BanditMountedArcherModel(ModelPart root, boolean slim) { super(root, slim); }
    public static LayerDefinition createBodyLayer() { return ArcherModel.createBodyLayer(); }
}
