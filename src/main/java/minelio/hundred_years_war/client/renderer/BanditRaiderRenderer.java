/*
 * Renders bandit raiders through the shared humanoid renderer with the false flag, using the
 * generic RaiderModel typed to BanditRaiderEntity.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.RaiderModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditRaiderEntity;

/**
 * Renderer for BanditRaiderEntity.
 * Uses the bandit_elite texture pool, picked by the entity's current skin index.
 */
public class BanditRaiderRenderer extends HywHumanoidRenderer<BanditRaiderEntity, RaiderModel<BanditRaiderEntity>> {
    public BanditRaiderRenderer(EntityRendererProvider.Context context) {
        // RaiderModel::new is the model factory here, not a bandit-specific model class, so any
        // change to RaiderModel also changes how this renderer draws.
        super(context, 0.5F, false, RaiderModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditRaiderEntity entity) {
        // Skin index 2 yields "bandits/bandit_elite/bandit_elite2.png", from the same pool the
        // executioner uses.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_elite/bandit_elite" + entity.getCurrentSkinIndex() + ".png");
    }
}
