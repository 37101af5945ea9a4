/*
 * Client model for a desert raider matchlock man that reuses the matchlock man model unchanged:
 * both constructors defer to the parent and the body layer is the parent's own, so only the
 * registered layer location differs.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderMatchlockManModel<T extends LivingEntity> extends MatchlockManModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION = new net.minecraft.client.model.geom.ModelLayerLocation(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_matchlock_man"), "main");

    public DesertRaiderMatchlockManModel(net.minecraft.client.model.geom.ModelPart part) {
        // Defaults to the non-slim arm layout.
        this(part, false);
    }

    public DesertRaiderMatchlockManModel(net.minecraft.client.model.geom.ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return MatchlockManModel.createBodyLayer();
    }

}
