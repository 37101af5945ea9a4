/*
 * Pins ShipAppearanceLayer to the French war cog entity and model types and to the key
 * "french_war_cog", so a cog renderer can add the layer by passing only itself as parent.
 */
package minelio.hundred_years_war.client.renderer.navy;

import net.minecraft.client.renderer.entity.RenderLayerParent;

import minelio.hundred_years_war.client.models.navy.FrenchWarCogModel;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchWarCogEntity;

public final class CogAppearanceLayer extends ShipAppearanceLayer<FrenchWarCogEntity, FrenchWarCogModel<FrenchWarCogEntity>> {

    public CogAppearanceLayer(
            final RenderLayerParent<FrenchWarCogEntity, FrenchWarCogModel<FrenchWarCogEntity>> parent
    ) {
        super(parent, "french_war_cog");
    }
}
