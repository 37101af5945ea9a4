/*
 * Desert raider soldier model that is the militia model in every respect except its layer
 * location; the constructors and the body layer all delegate to the militia model.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderSoldierModel<T extends LivingEntity> extends MilitiaModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_soldier"),
                    "main"
            );

    public DesertRaiderSoldierModel(net.minecraft.client.model.geom.ModelPart part) {
        // The single-argument form uses the non-slim arm layout.
        this(part, false);
    }

    public DesertRaiderSoldierModel(net.minecraft.client.model.geom.ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return MilitiaModel.createBodyLayer();
    }

}
