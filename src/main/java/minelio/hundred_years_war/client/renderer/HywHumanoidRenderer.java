/*
 * Shared base for humanoid combat-entity renderers that switches each frame between a normal and a
 * slim model, with matching armor layers. On every render it resolves the entity's skin slimness,
 * puts the chosen model into the inherited model field, and adds the matching armor layer and an
 * optional armor-decoration layer just for that frame. Both layers are removed after drawing.
 * Stealth rendering can skip the entity, make it translucent, or wrap the vertex buffer. The
 * decoration layer is built by reflection from classes under com.magistuarmory and is absent when
 * those classes cannot be loaded.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

public abstract class HywHumanoidRenderer<T extends BaseCombatEntity, M extends HywHumanoidModel<T>>
        extends HumanoidMobRenderer<T, M> {

    /**
     * Only the four worn-armor slots, so items held in the hands never cause the decoration layer
     * to be drawn.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    /**
     * Both models are kept here because the inherited model field is overwritten on every render
     * with whichever one fits the entity.
     */
    private final M normalModel;
    private final M slimModel;
    /**
     * Both armor layers are null when the subclass asked for no armor layer, and render checks for
     * that before adding either one.
     */
    private final HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> regularArmorLayer;
    private final HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> slimArmorLayer;
    /**
     * Null when the reflective setup failed, which turns the decoration step in render into a
     * no-op.
     */
    private final RenderLayer<T, M> epicKnightsArmorDecorationLayer;

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            float shadowRadius,
            boolean addArmorLayer,
            BiFunction<ModelPart, Boolean, M> modelFactory
    ) {
        // Uses the default normal and slim layer locations, so subclasses only need to supply a
        // model factory.
        this(context, shadowRadius, addArmorLayer, HywHumanoidModel.LAYER_LOCATION, HywHumanoidModel.SLIM_LAYER_LOCATION, modelFactory);
    }

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            float shadowRadius,
            boolean addArmorLayer,
            ModelLayerLocation modelLayer,
            ModelLayerLocation slimModelLayer,
            BiFunction<ModelPart, Boolean, M> modelFactory
    ) {
        // The factory is called twice, with false for the normal model and true for the slim one,
        // each on its own baked layer.
        this(
                context,
                modelFactory.apply(context.bakeLayer(modelLayer), false),
                modelFactory.apply(context.bakeLayer(slimModelLayer), true),
                shadowRadius,
                addArmorLayer
        );
    }

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            M normalModel,
            M slimModel,
            float shadowRadius,
            boolean addArmorLayer
    ) {
        // The normal model goes to the superclass as its starting model and is replaced per frame
        // in render.
        super(context, normalModel, shadowRadius);
        this.normalModel = normalModel;
        this.slimModel = slimModel;
        if (addArmorLayer) {
            // These layers are built here but never registered with addLayer, so they stay out of
            // the layer list until render adds one for a single frame.
            this.regularArmorLayer = new HumanoidArmorLayer<>(
                    this,
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                    context.getModelManager()
            );
            this.slimArmorLayer = new HumanoidArmorLayer<>(
                    this,
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                    context.getModelManager()
            );
        } else {
            this.regularArmorLayer = null;
            this.slimArmorLayer = null;
        }
        this.epicKnightsArmorDecorationLayer = createEpicKnightsArmorDecorationLayer(context).orElse(null);
    }

    @SuppressWarnings("unchecked")
    private Optional<RenderLayer<T, M>> createEpicKnightsArmorDecorationLayer(EntityRendererProvider.Context context) {
        try {
            // Each step looks up a class, field or constructor by name. A missing class shows up
            // as a ReflectiveOperationException or LinkageError, and a wrong type shows up as a
            // ClassCastException; either one yields an empty result.
            Class<?> modItemsClass = Class.forName("com.magistuarmory.item.ModItems");
            Field instanceField = modItemsClass.getField("INSTANCE");
            Object modItems = instanceField.get(null);
            Field decorationsField = modItemsClass.getField("armorDecorationItems");
            List<?> decorations = (List<?>) decorationsField.get(modItems);

            Class<?> modelSetClass = Class.forName("com.magistuarmory.client.render.model.decoration.ArmorDecorationModelSet");
            Constructor<?> modelSetConstructor = modelSetClass.getConstructor(List.class, EntityRendererProvider.Context.class);
            Object modelSet = modelSetConstructor.newInstance(decorations, context);

            Class<?> layerClass = Class.forName("com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer");
            Constructor<?> layerConstructor = layerClass.getConstructor(modelSetClass, RenderLayerParent.class, EntityRendererProvider.Context.class, ResourceLocation.class);
            // The layer receives this renderer as its parent and the resource location
            // magistuarmory:surcoat.
            Object layer = layerConstructor.newInstance(modelSet, this, context, ResourceLocation.fromNamespaceAndPath("magistuarmory", "surcoat"));
            // Unchecked cast, because the generic type cannot be verified by reflection. A type
            // mismatch may only surface later, when the layer is used.
            return Optional.of((RenderLayer<T, M>) layer);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Subclasses may override this to pick a model per entity; the base version only looks at the
     * slim flag.
     */
    protected M selectModel(T entity, boolean slim) {
        return slim ? this.slimModel : this.normalModel;
    }

    public final M getAppearanceModel(T entity) {
        // The returned location is discarded, so the texture lookup still runs, and runs before
        // slimness is resolved.
        this.getTextureLocation(entity);
        // The skin resolver decides slimness and is given a fallback callback to use the catalog
        // default.
        return this.selectModel(entity, EntitySkinResolver.resolveSlimModel(entity, () -> this.getDefaultSlimModel(entity)));
    }

    protected boolean getDefaultSlimModel(T entity) {
        return EntitySkinCatalog.defaultUsesSlimModel(entity);
    }

    protected ResourceLocation resolveCatalogTexture(T entity) {
        return EntitySkinResolver.resolveCatalogTexture(entity);
    }

    @Override
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A translucent entity is drawn with the stealth helper's translucent type on its current
        // texture. All other cases fall through to the vanilla choice.
        if (StealthRenderHelper.shouldRenderTranslucent(entity)) {
            return StealthRenderHelper.translucentEntityRenderType(this.getTextureLocation(entity));
        }
        return super.getRenderType(entity, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // A fully hidden entity returns before any layer is added, so nothing has to be removed
        // afterwards.
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            return;
        }

        this.getTextureLocation(entity);
        boolean useSlim = EntitySkinResolver.resolveSlimModel(entity, () -> this.getDefaultSlimModel(entity));
        this.model = this.getAppearanceModel(entity);
        // The armor layer follows the same slim decision as the body model, so the armor fits the
        // arm width in use.
        HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> armorLayer = useSlim ? this.slimArmorLayer : this.regularArmorLayer;
        if (armorLayer != null) {
            // Layers are drawn in list order, so the armor layer added here draws after any layer
            // a subclass registered in its constructor.
            this.addLayer(armorLayer);
        }
        boolean renderEpicKnightsArmor = this.epicKnightsArmorDecorationLayer != null && this.shouldRenderEpicKnightsArmor(entity);
        if (renderEpicKnightsArmor) {
            this.addLayer(this.epicKnightsArmorDecorationLayer);
        }

        // The possibly wrapped buffer is passed down, so every layer drawn by super.render writes
        // through it as well.
        MultiBufferSource renderBuffer = StealthRenderHelper.wrapBufferIfNeeded(entity, buffer);
        super.render(entity, entityYaw, partialTicks, poseStack, renderBuffer, packedLight);

        if (renderEpicKnightsArmor) {
            // Each temporary layer is removed after drawing. Without this, the list would gain
            // another copy of each layer every frame.
            this.layers.remove(this.epicKnightsArmorDecorationLayer);
        }
        if (armorLayer != null) {
            this.layers.remove(armorLayer);
        }
    }

    private boolean shouldRenderEpicKnightsArmor(T entity) {
        // Visible intrinsic armor is enough by itself. Otherwise a slot counts only if it holds a
        // non-empty stack that is not the entity's intrinsic equipment, so one real armor piece in
        // any slot turns the decoration layer on.
        if (entity.isIntrinsicArmorVisible()) {
            return true;
        }
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!entity.getItemBySlot(slot).isEmpty() && !entity.isIntrinsicEquipmentStack(entity.getItemBySlot(slot))) {
                return true;
            }
        }
        return false;
    }
}
