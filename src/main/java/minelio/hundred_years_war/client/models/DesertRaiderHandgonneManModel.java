/*
 * Handgonne-man model registered under its own desert-raider layer. It inherits all geometry and
 * animation from the handgonne-man model.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderHandgonneManModel<T extends LivingEntity> extends HandgonneManModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_handgonne_man"), "main"
    );

    public DesertRaiderHandgonneManModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderHandgonneManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Delegates to the handgonne-man layer so both variants share one mesh definition.
     */
    public static LayerDefinition createBodyLayer() {
        return HandgonneManModel.createBodyLayer();
    }
}
