/*
 * Renders East Asian combat units, choosing among several baked model variants per entity by
 * equipment tier and skin index, with the texture taken from EntitySkinResolver. The constructor
 * bakes one model per distinct id in appearance.layers and rebuilds the layer list so held items
 * go through the East Asian layers. selectCombinationModel picks from that map on each render, and
 * getRenderType puts a stealth translucent path ahead of the usual translucent, cutout and outline
 * choices.
 */
package minelio.hundred_years_war.client.renderer.eastasia;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.eastasia.EastAsianModelLayers;
import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitAppearance;
import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.renderer.french.FrenchCombinationHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class EastAsianUnitRenderer<T extends BaseCombatEntity>
        extends FrenchCombinationHumanoidRenderer<T, EastAsianUnitModel<T>> {
    private final EastAsianUnitAppearance appearance;
    /**
     * Keyed by layer id. Every id that selectCombinationModel can return is filled in the
     * constructor, so lookups never miss.
     */
    private final Map<String, EastAsianUnitModel<T>> models = new HashMap<>();

    public EastAsianUnitRenderer(EntityRendererProvider.Context context, EastAsianUnitAppearance appearance) {
        // appearance.layers[0][0] must exist; an empty layers array or an empty first tier fails
        // here.
        super(context, new EastAsianUnitModel<>(context.bakeLayer(EastAsianModelLayers.layer(appearance.layers[0][0])), appearance), 0.5F);
        this.appearance = appearance;

        // Registering the base model first lets computeIfAbsent skip baking that id again. Ids
        // repeated across tiers also share one model.
        models.put(appearance.layers[0][0], (EastAsianUnitModel<T>) this.model);
        for (String[] tier : appearance.layers) {
            for (String id : tier) {
                models.computeIfAbsent(id, ignored ->
                        new EastAsianUnitModel<>(context.bakeLayer(EastAsianModelLayers.layer(id)), appearance));
            }
        }

        // Swap the plain held-item layer for the pose-aware one
        this.layers.removeIf(layer -> layer.getClass() == ItemInHandLayer.class);
        // Removal by exact class leaves subclasses of ItemInHandLayer in place. The replacement is
        // added before the charging layer, so they draw in that order.
        this.addLayer(new EastAsianItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new EastAsianChargingItemLayer<>(this, context.getItemInHandRenderer()));
        // The sheathed-katana layer is attached only for these two appearances.
        if (appearance == EastAsianUnitAppearance.JAPANESE_SAMURAI
                || appearance == EastAsianUnitAppearance.JAPANESE_KATANA_BANNERMAN) {
            this.addLayer(new SamuraiKatanaLayer<>(this, context.getItemInHandRenderer()));
        }
    }

    @Override
    protected EastAsianUnitModel<T> selectCombinationModel(T entity) {
        // The tier is clamped to [0, length - 1]; for example, level 7 with 3 tiers gives 2, and a
        // negative level gives 0.
        int tier = Math.max(0, Math.min(entity.getEquipmentLevel(), appearance.layers.length - 1));
        String[] pool = appearance.layers[tier];
        // The skin index is treated as 1-based: it is clamped to [1, pool.length], then 1 is
        // subtracted. An index of 0 picks entry 0, and 5 in a pool of 3 picks entry 2.
        int index = Math.max(1, Math.min(entity.getCurrentSkinIndex(), pool.length)) - 1;
        return models.get(pool[index]);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return EntitySkinResolver.resolveCatalogTexture(entity);
    }

    @Override
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The stealth check comes first, so it overrides the translucent, visible and glowing
        // flags.
        if (StealthRenderHelper.shouldRenderTranslucent(entity)) {
            return StealthRenderHelper.translucentEntityRenderType(this.getTextureLocation(entity));
        }
        if (translucent) {
            return RenderType.entityTranslucent(this.getTextureLocation(entity));
        }
        if (bodyVisible) {
            return RenderType.entityCutoutNoCull(this.getTextureLocation(entity));
        }
        // When the body is neither visible nor glowing, no render type is returned.
        return glowing ? RenderType.outline(this.getTextureLocation(entity)) : null;
    }
}
