/*
 * Desert raider spear man model that reuses the spear man model unchanged under its own layer
 * location; unlike most sibling models it is bound to the desert raider spear man entity type
 * rather than any living entity.
 */
package minelio.hundred_years_war.client.models;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;

public class DesertRaiderSpearManModel<T extends DesertRaiderSpearManEntity> extends SpearManModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION = new net.minecraft.client.model.geom.ModelLayerLocation(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_spear_man"), "main");

    public DesertRaiderSpearManModel(net.minecraft.client.model.geom.ModelPart part) {
        // Defaults to the non-slim arm layout.
        this(part, false);
    }

    public DesertRaiderSpearManModel(net.minecraft.client.model.geom.ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return SpearManModel.createBodyLayer();
    }

}
