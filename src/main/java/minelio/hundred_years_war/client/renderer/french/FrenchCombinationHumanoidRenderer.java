/*
 * Base for French humanoid renderers whose body model can change per entity and per frame. On each
 * render, the subclass chooses a model through selectCombinationModel and writes it into the
 * shared model field, and the vanilla mob pipeline draws with it. StealthRenderHelper can skip
 * drawing entirely, swap in a translucent render type built from the entity texture, and wrap the
 * buffer source before it reaches the pipeline. Textures are delegated to the skin resolver's
 * catalog lookup.
 */
package minelio.hundred_years_war.client.renderer.french;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public abstract class FrenchCombinationHumanoidRenderer<T extends BaseCombatEntity, M extends HywHumanoidModel<T>> extends HumanoidMobRenderer<T, M> {
    protected FrenchCombinationHumanoidRenderer(EntityRendererProvider.Context context, M initialModel, float shadowRadius) {
        super(context, initialModel, shadowRadius);
    }

    /**
     * Called on every render, before super.render, so the result must be a model ready to draw for
     * this entity.
     */
    protected abstract M selectCombinationModel(T entity);

    public final M getAppearanceModel(T entity) {
        return this.selectCombinationModel(entity);
    }

    /**
     * Treats poseIndex as 1-based and clamps it into [1, size]: 0 or a negative index gives the
     * first model, and 5 with a two-model pool gives the last. The pool must not be empty, because
     * the computed index would then be -1.
     */
    protected final M selectFromPool(List<M> pool, int poolIndex) {
        int poolIndex1Based = Math.max(1, poolIndex);
        int idx = Math.min(poolIndex1Based, pool.size()) - 1;
        return pool.get(idx);
    }

    protected final ResourceLocation resolveCatalogTexture(T entity) {
        return EntitySkinResolver.resolveCatalogTexture(entity);
    }

    @Override
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (StealthRenderHelper.shouldRenderTranslucent(entity)) {
            // The translucent type is built from this renderer's own texture, so stealthed
            // entities keep their normal skin.
            return StealthRenderHelper.translucentEntityRenderType(this.getTextureLocation(entity));
        }
        return super.getRenderType(entity, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buf, int packedLight) {
        // The skip happens before the model swap, so a hidden entity leaves the model field
        // unchanged.
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) return;
        // One renderer serves every entity of its type, so the model must be reassigned each
        // frame, before super.render reads it.
        this.model = this.getAppearanceModel(entity);
        super.render(entity, entityYaw, partialTick, poseStack,
                StealthRenderHelper.wrapBufferIfNeeded(entity, buf), packedLight);
    }
}
