/*
 * Registers a model layer for the bandit soldier and reuses MilitiaModel's geometry and animation
 * unchanged. The one-argument constructor defaults slim to false.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class BanditSoldierModel<T extends LivingEntity> extends MilitiaModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_soldier"),
            "main"
    );

    public BanditSoldierModel(ModelPart root) { this(root, false); }
    public BanditSoldierModel(ModelPart root, boolean slim) { super(root, slim); }
    public static LayerDefinition createBodyLayer() { return MilitiaModel.createBodyLayer(); }
}
