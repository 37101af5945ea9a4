/*
 * Draws the wood elf archer with ArcherModel, picks a skin texture for each entity from its skin
 * index, and defaults to the slim model.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfArcherEntity;

public class WoodElfArcherRenderer extends HywHumanoidRenderer<WoodElfArcherEntity, ArcherModel<WoodElfArcherEntity>>{

    public WoodElfArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, ArcherModel::new);
    }

    @SuppressWarnings("deprecation")
    @Override
    public @NotNull ResourceLocation getTextureLocation(WoodElfArcherEntity entity) {
        // The path is built from the entity's skin index and passed to EntitySkinResolver; index 2
        // gives "wood_elf/wood_elf_archer/wood_elf_archer2.png".
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_archer/wood_elf_archer" + entity.getCurrentSkinIndex() + ".png");            //导入皮肤
    }

    @Override
    protected boolean getDefaultSlimModel(WoodElfArcherEntity entity) {
        // Always true, so every archer asks the base class for the slim model variant by default.
        return true;
    }
}
