/*
 * Binds the TACZ mercenary entity to the handgonne humanoid model and keeps the base pose while
 * the main hand holds a TACZ gun, so the handgonne-specific posing is left out.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.TaczMercenaryEntity;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * 主手持 TACZ 枪械时保留基础姿态。
 */
public class TaczMercenaryModel extends HandgonneManModel<TaczMercenaryEntity> {

    /**
     * The main and slim keys point at the same tacz_mercenary path and are told apart only by the
     * layer name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_mercenary"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_mercenary"), "slim");

    public TaczMercenaryModel(ModelPart root) {
        // Defaults slim to false.
        this(root, false);
    }

    public TaczMercenaryModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    protected boolean shouldPreserveBasePose(TaczMercenaryEntity entity) {
        // Checks only the main hand against TaczIntegration's gun test; offhand items play no
        // part.
        return TaczIntegration.isGunItem(entity.getMainHandItem());
    }
}
