/*
 * Renders the French royal knight by choosing between two baked models according to equipment
 * level. Each model sits alone in a pool list, which the base class indexes with the entity's skin
 * index; the shared render path then installs the chosen model every frame. The item-in-hand layer
 * and the charge-weapon layer are both attached, and textures come from the catalog resolver.
 */
package minelio.hundred_years_war.client.renderer.french;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.french.FrenchRoyalKnightModel;
import minelio.hundred_years_war.main.entity.entities.french.FrenchRoyalKnightEntity;

public class FrenchRoyalKnightRenderer extends FrenchCombinationHumanoidRenderer<FrenchRoyalKnightEntity, FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> {
    /**
     * One-element pools: selectFromPool clamps any skin index to this single entry, so every skin
     * index gives the same model within a tier.
     */
    private final List<FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> tier12Combinations;
    private final List<FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> tier3Combinations;

    public FrenchRoyalKnightRenderer(EntityRendererProvider.Context context) {
        this(context,
                new FrenchRoyalKnightModel<>(context.bakeLayer(FrenchRoyalKnightModel.TIER_12_LAYER)),
                new FrenchRoyalKnightModel<>(context.bakeLayer(FrenchRoyalKnightModel.TIER_3_LAYER)));
    }

    private FrenchRoyalKnightRenderer(EntityRendererProvider.Context context,
                                      FrenchRoyalKnightModel<FrenchRoyalKnightEntity> tier12,
                                      FrenchRoyalKnightModel<FrenchRoyalKnightEntity> tier3) {
        // The tier-1/2 model serves only as the initial model field; render overwrites it every
        // frame.
        super(context, tier12, 0.5F);
        this.tier12Combinations = List.of(tier12);
        this.tier3Combinations = List.of(tier3);
        // Order matters only for draw sequence: plain held items first, then the charge layer's
        // pose-adjusted weapons.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new FrenchRoyalKnightChargingItemLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    protected FrenchRoyalKnightModel<FrenchRoyalKnightEntity> selectCombinationModel(FrenchRoyalKnightEntity entity) {
        // Levels 2 and above use the tier-3 pool; 0 and 1 use the tier-1/2 pool.
        List<FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> pool =
            entity.getEquipmentLevel() >= 2 ? this.tier3Combinations : this.tier12Combinations;
        // Skin index 0, 1 or 7 all resolve to index 0 here, because the pool size is 1.
        return this.selectFromPool(pool, entity.getCurrentSkinIndex());
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(FrenchRoyalKnightEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
