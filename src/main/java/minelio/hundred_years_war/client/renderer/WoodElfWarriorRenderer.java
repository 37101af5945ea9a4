/*
 * Draws the wood elf warrior with SpearManModel, adds a layer for held items, and chooses a skin
 * for each entity from the wood elf warrior texture set.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfWarriorEntity;

public class WoodElfWarriorRenderer extends HywHumanoidRenderer<WoodElfWarriorEntity, SpearManModel<WoodElfWarriorEntity>> {

    public WoodElfWarriorRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, (modelPart, slim) -> {
            return new SpearManModel(modelPart, slim);
        });
        // Added after the base constructor, so it joins whatever layers the base class registers;
        // it draws the warrior's held items with the context's item-in-hand renderer.
        this.addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @SuppressWarnings("deprecation")
    @Override
    public @NotNull ResourceLocation getTextureLocation(WoodElfWarriorEntity entity) {
        // The skin index is appended to the path before EntitySkinResolver resolves it; index 3
        // gives "wood_elf/wood_elf_warrior/wood_elf_warrior3.png".
        return EntitySkinResolver.resolveTexture(entity, "wood_elf/wood_elf_warrior/wood_elf_warrior" + entity.getCurrentSkinIndex() + ".png");
    }
}
