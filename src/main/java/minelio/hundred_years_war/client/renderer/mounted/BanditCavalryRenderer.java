/*
 * Draws the bandit cavalry entity with the shared humanoid renderer. The stock held-item layer is
 * added first and BanditCavalryChargingItemInHandLayer second, so charge weapons are redrawn over
 * the normal held items. The texture is picked per entity from its current skin index.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.BanditCavalryModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCavalryEntity;

public class BanditCavalryRenderer extends HywHumanoidRenderer<BanditCavalryEntity, BanditCavalryModel<BanditCavalryEntity>> {

    public BanditCavalryRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, BanditCavalryModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // 冲锋持矛层放在 ItemInHandLayer 之后，使用最终的手部位姿覆盖渲染冲锋武器
        this.addLayer(new BanditCavalryChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditCavalryEntity entity) {
        // The skin index is joined straight into the path, so index 3 gives
        // bandits/bandit/bandit3.png. EntitySkinResolver gets that path along with the entity, and
        // its result is returned unchanged.
        return EntitySkinResolver.resolveTexture(entity,
                "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
