/*
 * Renders the English armored knight using two baked models: a default one given to the shared
 * humanoid renderer, and a plain one selected only at equipment level 1. The vanilla item-in-hand
 * layer is added first, then the charging layer that draws charge weapons with their own pose.
 * Textures always come from the catalog resolver, whichever model is chosen.
 */
package minelio.hundred_years_war.client.renderer.english;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.english.EnglishArmoredKnightModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.english.EnglishArmoredKnightEntity;

public class EnglishArmoredKnightRenderer extends HywHumanoidRenderer<EnglishArmoredKnightEntity, EnglishArmoredKnightModel<EnglishArmoredKnightEntity>> {
    private final EnglishArmoredKnightModel<EnglishArmoredKnightEntity> plainModel;

    public EnglishArmoredKnightRenderer(EntityRendererProvider.Context context) {
        // Chaining through the private constructor lets one baked model instance fill both model
        // arguments of the superclass.
        this(context, new EnglishArmoredKnightModel<>(context.bakeLayer(EnglishArmoredKnightModel.LAYER_LOCATION)));
    }

    private EnglishArmoredKnightRenderer(EntityRendererProvider.Context context, EnglishArmoredKnightModel<EnglishArmoredKnightEntity> model) {
        super(context, model, model, 0.5F, false);
        // The plain model is baked from its own layer and stays outside the superclass; it is
        // reached only through selectModel.
        this.plainModel = new EnglishArmoredKnightModel<>(context.bakeLayer(EnglishArmoredKnightModel.PLAIN_LAYER_LOCATION));
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new EnglishArmoredKnightChargingItemLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    protected EnglishArmoredKnightModel<EnglishArmoredKnightEntity> selectModel(EnglishArmoredKnightEntity entity, boolean armored) {
        // Only equipment level exactly 1 uses the plain model; every other level, including 0 and
        // 2, defers to the superclass choice for the armored flag.
        return entity.getEquipmentLevel() == 1 ? this.plainModel : super.selectModel(entity, armored);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(EnglishArmoredKnightEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
