/*
 * Crossbowman model registered under its own desert-raider layer. It inherits the charge and hold
 * arm logic unchanged.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderCrossbowmanModel<T extends LivingEntity> extends CrossbowmanModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_crossbowman"), "main"
    );

    public DesertRaiderCrossbowmanModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderCrossbowmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Reuses the crossbowman body layer, which in turn returns the shared humanoid layer.
     */
    public static LayerDefinition createBodyLayer() {
        return CrossbowmanModel.createBodyLayer();
    }
}
