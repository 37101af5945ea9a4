/*
 * Gives the TACZ CT entity the handgonne humanoid model, but tells it to keep the base pose
 * whenever the main hand holds a TACZ gun.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * 主手持 TACZ 枪械时保留基础姿态。
 */
public class TaczCtModel extends HandgonneManModel<TaczCtEntity> {

    /**
     * Both layer keys share the tacz_ct path and differ only in the layer name, main versus slim.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_ct"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_ct"), "slim");

    public TaczCtModel(ModelPart root) {
        // Defaults slim to false.
        this(root, false);
    }

    public TaczCtModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        // Reuses the shared slim mesh rather than defining its own geometry.
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    protected boolean shouldPreserveBasePose(TaczCtEntity entity) {
        // The answer depends only on the main-hand item, so the offhand never affects whether the
        // base pose is kept.
        return TaczIntegration.isGunItem(entity.getMainHandItem());
    }
}
