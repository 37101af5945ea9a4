/*
 * Draws the wood elf siege engineer with its own model, but takes its skins from the wood elf
 * warrior texture set, chosen by each entity's skin index.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WoodElfSiegeEngineerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfSiegeEngineerEntity;

public class WoodElfSiegeEngineerRenderer extends HywHumanoidRenderer<WoodElfSiegeEngineerEntity, WoodElfSiegeEngineerModel<WoodElfSiegeEngineerEntity>> {

    public WoodElfSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, WoodElfSiegeEngineerModel::new);
    }

    @SuppressWarnings("deprecation")
    @Override
    public @NotNull ResourceLocation getTextureLocation(WoodElfSiegeEngineerEntity entity) {
        // Uses the same path pattern as WoodElfWarriorRenderer, so an engineer and a warrior with
        // equal skin indices resolve the same texture; index 0 gives ".../wood_elf_warrior0.png".
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_warrior/wood_elf_warrior" + entity.getCurrentSkinIndex() + ".png");
    }
}
