/*
 * Renders the TACZ T entity with the handgonne humanoid model, except that the base pose is kept
 * while the main hand holds a TACZ gun.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.TaczTEntity;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * 主手持 TACZ 枪械时保留基础姿态。
 */
public class TaczTModel extends HandgonneManModel<TaczTEntity> {

    /**
     * The main and slim keys share the tacz_t path, differing only in layer name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_t"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_t"), "slim");

    public TaczTModel(ModelPart root) {
        // Defaults slim to false.
        this(root, false);
    }

    public TaczTModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        // Reuses the shared slim mesh from HywHumanoidModel.
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    protected boolean shouldPreserveBasePose(TaczTEntity entity) {
        // Decided solely by the main-hand stack; the offhand is never consulted.
        return TaczIntegration.isGunItem(entity.getMainHandItem());
    }
}
