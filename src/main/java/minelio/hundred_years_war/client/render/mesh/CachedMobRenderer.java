/*
 * Wraps mob rendering in a CachedEntityMesh scope so that models drawn during super.render can use
 * the cached VBO path for this entity. The scope gets the entity's texture and its normal body
 * render type.
 */
package minelio.hundred_years_war.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public abstract class CachedMobRenderer<T extends Mob, M extends EntityModel<T>> extends MobRenderer<T, M> {
    protected CachedMobRenderer(EntityRendererProvider.Context context, M model, float shadow) {
        super(context, model, shadow);
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        ResourceLocation texture = getTextureLocation(entity);
        // The flags ask for the visible, non-translucent, non-outline body type; begin only
        // enables caching if that type is a cutout type for the texture.
        try (CachedEntityMesh.Scope ignored = CachedEntityMesh.begin(entity, buffers, texture,
                getRenderType(entity, true, false, false))) {
            super.render(entity, yaw, partialTick, pose, buffers, light);
        }
    }
}
