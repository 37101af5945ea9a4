/*
 * Fades units that crowd the camera. With the client's unit proximity fade on, a friendly or
 * controlled unit (or a mount carrying one) closer to the camera than FADE_DISTANCE is drawn
 * translucent, and one the camera sits inside is not drawn at all, so commanding from the RTS
 * camera or in third person is never blocked by one's own troops. The entity being viewed through
 * (the camera entity) is never faded. Translucent drawing uses the translucent entity render type
 * and a buffer wrapper that scales every vertex's alpha.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class StealthRenderHelper {
    /**
     * Camera distance, in blocks from the unit's box, under which a friendly unit fades.
     */
    private static final double FADE_DISTANCE = 2.0D;
    /**
     * Alpha multiplier for faded units, out of 255.
     */
    private static final int FADED_ALPHA = 90;

    private StealthRenderHelper() {
    }

    /**
     * True when the camera is inside the unit's box, where even a faded model would fill the view.
     */
    public static boolean shouldSkipStealthRender(Entity entity) {
        if (!isFadeCandidate(entity)) {
            return false;
        }
        Vec3 camera = cameraPosition();
        return camera != null && entity.getBoundingBox().inflate(0.1D).contains(camera);
    }

    public static boolean shouldRenderTranslucent(Entity entity) {
        if (shouldRenderCloseCameraTranslucent(entity)) {
            return true;
        }
        // A mount fades with its faded rider, so the pair stays consistent.
        Entity rider = entity.getFirstPassenger();
        return rider != null && shouldRenderCloseCameraTranslucent(rider);
    }

    public static boolean shouldRenderCloseCameraTranslucent(Entity entity) {
        if (!isFadeCandidate(entity)) {
            return false;
        }
        Vec3 camera = cameraPosition();
        if (camera == null) {
            return false;
        }
        double reach = FADE_DISTANCE;
        return entity.getBoundingBox().inflate(reach).contains(camera);
    }

    public static RenderType translucentEntityRenderType(ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }

    /**
     * The buffer source unchanged, or, for a faded unit, one whose consumers scale alpha down.
     */
    public static MultiBufferSource wrapBufferIfNeeded(Entity entity, MultiBufferSource buffer) {
        if (!shouldRenderTranslucent(entity)) {
            return buffer;
        }
        return renderType -> new AlphaScalingConsumer(buffer.getBuffer(renderType), FADED_ALPHA);
    }

    private static boolean isFadeCandidate(Entity entity) {
        if (entity == null || !ClientModConfig.isUnitProximityFadeEnabled() || RenderingEntityTracker.isPreviewRendering()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || entity == minecraft.cameraEntity || entity == minecraft.player) {
            return false;
        }
        if (!(entity instanceof BaseCombatEntity)) {
            return false;
        }
        RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
        return relation == RelationSystem.RelationType.CONTROL || relation == RelationSystem.RelationType.FRIENDLY;
    }

    private static Vec3 cameraPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gameRenderer == null ? null : minecraft.gameRenderer.getMainCamera().getPosition();
    }

    /**
     * Forwards every call, multiplying the alpha of each colour by the given factor.
     */
    private static final class AlphaScalingConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final int alpha;

        private AlphaScalingConsumer(VertexConsumer delegate, int alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.delegate.setColor(red, green, blue, alpha * this.alpha / 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.delegate.setNormal(x, y, z);
            return this;
        }
    }
}
