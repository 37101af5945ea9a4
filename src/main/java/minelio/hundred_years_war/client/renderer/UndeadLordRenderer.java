/*
 * Draws the undead lord boss as a humanoid mob at one and a half times normal size. Worn gear is
 * drawn with the vanilla skeleton armor meshes, and an optional decoration layer comes from
 * another armor mod whose classes are loaded by name. That layer is built once in the constructor
 * and kept in a field. It is put into the renderer's layer list only for a single render call, and
 * only when the entity shows armor, then taken out again. StealthRenderHelper's checks decide
 * whether the entity is skipped, made translucent or drawn through a wrapped buffer.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import minelio.hundred_years_war.client.models.UndeadLordModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.main.entity.entities.undead.UndeadLordEntity;

public class UndeadLordRenderer extends HumanoidMobRenderer<UndeadLordEntity, UndeadLordModel> {

    /**
     * Fixed texture returned by getTextureLocation for every undead lord, so there is no
     * per-entity skin choice.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/boss_units/undead_lord.png");
    /**
     * The four armor slots read by shouldRenderEpicKnightsArmor; hand slots are left out, so held
     * items never turn the decoration layer on.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[]{
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Null when the other mod's classes cannot be loaded or built; render then never adds a
     * decoration layer.
     */
    private final RenderLayer<UndeadLordEntity, UndeadLordModel> epicKnightsArmorDecorationLayer;

    public UndeadLordRenderer(EntityRendererProvider.Context context) {
        // The model is baked from UndeadLordModel's layer location, and 0.75 is the shadow radius
        // given to the vanilla humanoid mob renderer.
        super(context, new UndeadLordModel(context.bakeLayer(UndeadLordModel.LAYER_LOCATION)), 0.75f);
        // Armor is added here as a permanent layer, unlike the decoration layer, which only joins
        // the list during a render call.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        // Built once per renderer; any failure inside the factory is swallowed and leaves the
        // field null.
        this.epicKnightsArmorDecorationLayer = createEpicKnightsArmorDecorationLayer(context).orElse(null);
    }

    @Override
    protected void scale(UndeadLordEntity entity, PoseStack poseStack, float partialTicks) {
        // Applied before the parent's scaling so the two multiply; a part one block tall is drawn
        // 1.5 blocks tall.
        poseStack.scale(1.50F, 1.50F, 1.50F);
        super.scale(entity, poseStack, partialTicks);
    }

    @Override
    protected RenderType getRenderType(UndeadLordEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A stealthed entity gets a translucent type built from this renderer's texture, and the
        // bodyVisible, translucent and glowing flags are not consulted.
        if (StealthRenderHelper.shouldRenderTranslucent(entity)) {
            return StealthRenderHelper.translucentEntityRenderType(this.getTextureLocation(entity));
        }
        return super.getRenderType(entity, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(UndeadLordEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Returning here draws nothing for the entity, since the parent render with its layers is
        // never reached.
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            return;
        }
        // Decided once per call so that the add below and the removal in the finally block always
        // agree, even if the entity's equipment changes while it renders.
        boolean renderEpicKnightsDecorations = epicKnightsArmorDecorationLayer != null && shouldRenderEpicKnightsArmor(entity);
        if (renderEpicKnightsDecorations) {
            // One renderer instance serves every undead lord, so the layer must not stay in the
            // list; otherwise it would draw on entities without armor and gain another copy on
            // each frame.
            this.addLayer(epicKnightsArmorDecorationLayer);
        }
        try {
            // The stealth helper may replace the buffer source before the model and any layer draw
            // into it.
            super.render(entity, entityYaw, partialTicks, poseStack, StealthRenderHelper.wrapBufferIfNeeded(entity, buffer), packedLight);
        } finally {
            // Runs even if rendering throws, so the layer list has the same contents before and
            // after every call.
            if (renderEpicKnightsDecorations) {
                this.layers.remove(epicKnightsArmorDecorationLayer);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(UndeadLordEntity entity) {
        return TEXTURE;
    }

    private boolean shouldRenderEpicKnightsArmor(UndeadLordEntity entity) {
        // Visible intrinsic armor is enough on its own to show the decorations.
        if (entity.isIntrinsicArmorVisible()) {
            return true;
        }
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // A slot counts only when it holds a non-empty stack that the entity does not mark as
            // intrinsic; with intrinsic armor hidden, an intrinsic helmet and three empty slots
            // give false.
            if (!entity.getItemBySlot(slot).isEmpty() && !entity.isIntrinsicEquipmentStack(entity.getItemBySlot(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the armor mod's item singleton and its list of decoration items. It builds a model set
     * from that list and the render context, then builds the layer with this renderer as parent
     * and a surcoat resource location.
     */
    private Optional<RenderLayer<UndeadLordEntity, UndeadLordModel>> createEpicKnightsArmorDecorationLayer(EntityRendererProvider.Context context) {
        try {
            // When the mod is absent this throws ClassNotFoundException, which ends in
            // Optional.empty().
            Class<?> modItemsClass = Class.forName("com.magistuarmory.item.ModItems");
            Field instanceField = modItemsClass.getField("INSTANCE");
            Object modItems = instanceField.get(null);
            Field decorationsField = modItemsClass.getField("armorDecorationItems");
            List<?> decorations = (List<?>) decorationsField.get(modItems);

            Class<?> modelSetClass = Class.forName("com.magistuarmory.client.render.model.decoration.ArmorDecorationModelSet");
            Constructor<?> modelSetConstructor = modelSetClass.getConstructor(List.class, EntityRendererProvider.Context.class);
            Object modelSet = modelSetConstructor.newInstance(decorations, context);

            Class<?> layerClass = Class.forName("com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer");
            Constructor<?> layerConstructor = layerClass.getConstructor(
                    modelSetClass,
                    RenderLayerParent.class,
                    EntityRendererProvider.Context.class,
                    ResourceLocation.class
            );
            Object layer = layerConstructor.newInstance(
                    modelSet,
                    this,
                    context,
                    ResourceLocation.fromNamespaceAndPath("magistuarmory", "surcoat")
            );
            // The cast checks only that the object is a RenderLayer; the generic arguments are
            // unchecked.
            return Optional.of((RenderLayer<UndeadLordEntity, UndeadLordModel>) layer);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return Optional.empty();
        }
    }
}
