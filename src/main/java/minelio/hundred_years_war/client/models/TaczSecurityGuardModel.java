/*
 * Renders the TACZ security guard entity with the handgonne humanoid model, keeping the base pose
 * whenever a TACZ gun is in its main hand.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.TaczSecurityGuardEntity;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * 主手持 TACZ 枪械时保留基础姿态。
 */
public class TaczSecurityGuardModel extends HandgonneManModel<TaczSecurityGuardEntity> {

    /**
     * Two keys on the same tacz_security_guard path; the main and slim layer names select the wide
     * or slim mesh.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_security_guard"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "tacz_security_guard"), "slim");

    public TaczSecurityGuardModel(ModelPart root) {
        // Defaults slim to false.
        this(root, false);
    }

    public TaczSecurityGuardModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        // Delegates to the shared slim mesh, so both variants use HywHumanoidModel geometry.
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    protected boolean shouldPreserveBasePose(TaczSecurityGuardEntity entity) {
        // Only the main-hand stack is tested against TaczIntegration's gun check, so a gun held in
        // the offhand does not keep the base pose.
        return TaczIntegration.isGunItem(entity.getMainHandItem());
    }
}
