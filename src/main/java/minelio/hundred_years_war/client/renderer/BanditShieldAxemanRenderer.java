/*
 * Renders bandit shield axemen with the shared humanoid renderer and the false flag. The texture
 * comes from an armored bandit skin pool that no other renderer here uses.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditShieldAxemanModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditShieldAxemanEntity;

public class BanditShieldAxemanRenderer extends HywHumanoidRenderer<BanditShieldAxemanEntity, BanditShieldAxemanModel<BanditShieldAxemanEntity>> {
    public BanditShieldAxemanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditShieldAxemanModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditShieldAxemanEntity entity) {
        // The folder and the file prefix are both "bandit_armored", so skin index 3 gives
        // "bandits/bandit_armored/bandit_armored3.png" for the resolver.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_armored/bandit_armored" + entity.getCurrentSkinIndex() + ".png");
    }
}
