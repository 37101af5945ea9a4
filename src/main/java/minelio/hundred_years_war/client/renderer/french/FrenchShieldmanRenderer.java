/*
 * Switches the French shieldman to plumed models by checking the resolved texture path, not an
 * entity field. Paths under the tier-3 plumed prefix, or either of two specific skin files, select
 * the tier-3 plumed model. The tier-2 plumed prefix selects the regular plumed model, and every
 * other path falls back to the parent renderer's choice.
 */
package minelio.hundred_years_war.client.renderer.french;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.ShieldmanModel;
import minelio.hundred_years_war.client.models.french.FrenchShieldmanModel;
import minelio.hundred_years_war.client.renderer.ShieldmanRenderer;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;

public class FrenchShieldmanRenderer extends ShieldmanRenderer {
    private final ShieldmanModel<ShieldmanEntity> plumed;
    private final ShieldmanModel<ShieldmanEntity> tier3Plumed;

    public FrenchShieldmanRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Both plumed models are baked from their own layers and used only through selectModel.
        this.plumed = new FrenchShieldmanModel<>(context.bakeLayer(FrenchShieldmanModel.LAYER));
        this.tier3Plumed = new FrenchShieldmanModel<>(context.bakeLayer(FrenchShieldmanModel.TIER_3_LAYER));
    }

    @Override
    protected ShieldmanModel<ShieldmanEntity> selectModel(ShieldmanEntity entity, boolean slim) {
        // The texture is resolved again on each selection, so a skin change updates the model
        // without any extra state.
        String path = getTextureLocation(entity).getPath();
        boolean existingPlumed = path.startsWith("textures/entity/french/fre_t2_plumed_shieldman");
        boolean tier3Appearance = path.startsWith("textures/entity/french/fre_t3_plumed_shieldman")
            || path.equals("textures/entity/french/mcskin/french_manatarms_age4_flow_c03_plumed_r3.png")
            || path.equals("textures/entity/french/mcskin/g11_cnb_variant_r4.png");
        // The tier-3 check runs first, and the two prefixes differ at "t2" and "t3", so no path
        // can match both.
        if (tier3Appearance) {
            return this.tier3Plumed;
        }
        // Paths that are not plumed pass the slim flag through to the parent's choice unchanged.
        return existingPlumed ? this.plumed : super.selectModel(entity, slim);
    }
}
