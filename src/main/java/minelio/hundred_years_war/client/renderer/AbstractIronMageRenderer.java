/*
 * Draws the iron-spells mage NPCs. The base humanoid renderer is built with a wide and a slim
 * model layer, and two spell layers are stacked on top. After the normal render pass, a spell
 * helper is drawn for the same entity using the same pose stack and buffers. The texture comes
 * from the inherited catalog lookup, so subclasses only supply the layer locations and the model
 * factory.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiFunction;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.renderer.layers.IronChargeSpellLayer;
import minelio.hundred_years_war.client.renderer.layers.IronSpellbookAccessoryLayer;
import minelio.hundred_years_war.client.utils.HywIronSpellNpcVisualCompat;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

/**
 * Base renderer for iron-spells mage NPC families.
 */
public abstract class AbstractIronMageRenderer<T extends IronMageEntity, M extends HywHumanoidModel<T>> extends HywHumanoidRenderer<T, M> {
    protected AbstractIronMageRenderer(EntityRendererProvider.Context context,
                                       ModelLayerLocation wideLayer,
                                       ModelLayerLocation slimLayer,
                                       BiFunction<ModelPart, Boolean, M> factory) {
        // Subclasses pass their two layer locations and their model factory straight through. The
        // 0.5F and true arguments are the same for every mage family.
        super(context, 0.5F, true, wideLayer, slimLayer, factory);
        // Layers are drawn in the order they are added, so the charge spell layer is drawn before
        // the spellbook accessory layer.
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    @Override
    public void render(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
        // This runs only after the full body and layer pass. The helper therefore draws over the
        // finished entity, using the same partial tick for interpolation.
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTicks);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return resolveCatalogTexture(entity);
    }
}
