/*
 * Renders the French shield crossbowman with one standard baked model; no per-entity model swap
 * takes place. Besides the vanilla item-in-hand layer, a back pavise layer is attached. Stealth
 * handling and catalog textures come from the shared French base renderer.
 */
package minelio.hundred_years_war.client.renderer.french;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.french.FrenchShieldCrossbowmanModel;
import minelio.hundred_years_war.client.renderer.layers.BackPaviseLayer;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;

public class FrenchShieldCrossbowmanRenderer extends FrenchCombinationHumanoidRenderer<FrenchShieldCrossbowmanEntity, FrenchShieldCrossbowmanModel<FrenchShieldCrossbowmanEntity>> {

    public FrenchShieldCrossbowmanRenderer(EntityRendererProvider.Context context) {
        // This baked model becomes the model field, which the render override later reassigns with
        // the value returned below.
        super(context, new FrenchShieldCrossbowmanModel<>(
                context.bakeLayer(FrenchShieldCrossbowmanModel.STANDARD_LAYER)), 0.5F);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new BackPaviseLayer(this));
    }

    @Override
    protected FrenchShieldCrossbowmanModel<FrenchShieldCrossbowmanEntity> selectCombinationModel(FrenchShieldCrossbowmanEntity entity) {
        // Returning the current field makes the per-frame reassignment in render a no-op, so the
        // standard model stays in place.
        return this.model;
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(FrenchShieldCrossbowmanEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
