/*
 * Draws a translucent, scrolling forcefield box around the player's freecam anchor whenever the
 * camera comes near the edge of the survival range limit. The box is a cube centred on the anchor,
 * with a half-width of the survival range plus a visual margin. Only the faces within the warning
 * distance of the camera are built, each as a strip of quads one block wide, with vertices placed
 * relative to the camera. Opacity rises as the camera nears the nearest boundary, and the tint
 * follows the world border status colour. render sets up blend, depth, polygon offset and cull
 * state, draws one batch, then restores every state it changed.
 */
package minelio.hundred_years_war.client.freecam.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;

import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;

public final class FreecamBoundaryRenderer {
    /**
     * Pushes the drawn box 6 blocks beyond the real survival range. The same margin is passed to
     * distanceToNearestBoundary, so the fade is measured against the drawn box and not the
     * limiter's.
     */
    private static final double VISUAL_RANGE_EXPANSION = 6.0;
    /**
     * Added only to the warning distance, so the wall starts to show 8 blocks earlier than the
     * limiter's own warning threshold.
     */
    private static final double VISUAL_WARNING_EXTRA = 8.0;
    private static final ResourceLocation FORCEFIELD_LOCATION = ResourceLocation.withDefaultNamespace("textures/misc/forcefield.png");

    private FreecamBoundaryRenderer() {
    }

    public static void render(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || !FreecamRangeLimiter.hasSurvivalRangeLimit(player)) {
            return;
        }

        Vec3 anchor = FreecamRangeLimiter.getAnchor(player);
        Vec3 position = camera.getPosition();
        // Half-width of the drawn cube. For example, a survival range of 64 gives 70, so the box
        // spans the anchor ±70 on every axis.
        double range = FreecamRangeLimiter.getSurvivalRange() + VISUAL_RANGE_EXPANSION;
        // For example, a limiter warning distance of 10 gives 10 + 6 + 8 = 24 blocks. Beyond that,
        // nothing is drawn.
        double warningDistance = FreecamRangeLimiter.getBoundaryWarningDistance() + VISUAL_RANGE_EXPANSION + VISUAL_WARNING_EXTRA;
        double nearestDistance = FreecamRangeLimiter.distanceToNearestBoundary(player, position, VISUAL_RANGE_EXPANSION);
        if (nearestDistance > warningDistance) {
            return;
        }

        // Quartic fade. At nearestDistance 12 with a warning distance of 24, 1 − 0.5 = 0.5, and
        // 0.5⁴ = 0.0625, so the wall stays faint until the camera is close and is fully opaque at
        // distance 0. The clamp keeps alpha within 0..1 if the distance falls below 0, and alpha
        // reaches 0 only at exactly the warning distance.
        double alpha = 1.0 - nearestDistance / warningDistance;
        alpha = Math.pow(alpha, 4.0);
        alpha = Mth.clamp(alpha, 0.0, 1.0);
        if (alpha <= 0.0) {
            return;
        }

        WorldBorder worldBorder = minecraft.level != null ? minecraft.level.getWorldBorder() : null;
        // Falls back to a fixed blue when no level is loaded. The packed 0xRRGGBB value is split
        // into 0–1 floats below.
        int color = worldBorder != null ? worldBorder.getStatus().getColor() : 0x20A0FF;
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;

        double minX = anchor.x - range;
        double maxX = anchor.x + range;
        double minY = anchor.y - range;
        double maxY = anchor.y + range;
        double minZ = anchor.z - range;
        double maxZ = anchor.z + range;

        // Animation phase that repeats every 3000 ms and runs from 0 to just under 1. It is added
        // to both U and V to scroll the texture.
        float time = (Util.getMillis() % 3000L) / 3000.0F;
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Additive colour blending: the source, scaled by its alpha, is added onto what is already
        // drawn, so the wall brightens the scene behind it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );
        RenderSystem.setShaderTexture(0, FORCEFIELD_LOCATION);
        // Depth is written only when the game's shader transparency mode is active. Otherwise the
        // translucent wall does not hide geometry drawn after it.
        RenderSystem.depthMask(Minecraft.useShaderTransparency());

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The push is paired with the popMatrix at the end. The matrix itself is left unchanged,
        // because the vertices are already given relative to the camera.
        modelView.pushMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(red, green, blue, (float) alpha);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // A negative polygon offset pulls the quads toward the camera in depth, which keeps them
        // from flickering against block faces that lie on the same plane.
        RenderSystem.polygonOffset(-3.0F, -3.0F);
        RenderSystem.enablePolygonOffset();
        // Culling is off so each face shows from both sides, including from inside the box where
        // the camera always is.
        RenderSystem.disableCull();

        // A face is appended only when the camera lies within warningDistance of that plane.
        // buildOrThrow fails on an empty buffer, so at least one face must qualify here.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Opposite faces on each axis pass opposite positiveUv values, which reverses the
        // direction in which U runs along them.
        if (maxX - position.x <= warningDistance) {
            appendVerticalPlaneX(buffer, position, maxX, minY, maxY, minZ, maxZ, time, false);
        }
        if (position.x - minX <= warningDistance) {
            appendVerticalPlaneX(buffer, position, minX, minY, maxY, minZ, maxZ, time, true);
        }
        if (maxZ - position.z <= warningDistance) {
            appendVerticalPlaneZ(buffer, position, maxZ, minY, maxY, minX, maxX, time, true);
        }
        if (position.z - minZ <= warningDistance) {
            appendVerticalPlaneZ(buffer, position, minZ, minY, maxY, minX, maxX, time, false);
        }
        if (maxY - position.y <= warningDistance) {
            appendHorizontalPlane(buffer, position, maxY, minX, maxX, minZ, maxZ, time);
        }
        if (position.y - minY <= warningDistance) {
            appendHorizontalPlane(buffer, position, minY, minX, maxX, minZ, maxZ, time);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Puts each changed state back to its default: culling on, no polygon offset, default
        // blend, depth writes on, white shader colour, and the model-view stack popped.
        RenderSystem.enableCull();
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void addTexturedVertex(BufferBuilder buffer, double x, double y, double z, float u, float v) {
        // Narrows the coordinates to float. Because they are relative to the camera, they stay
        // small and keep their precision.
        buffer.addVertex((float) x, (float) y, (float) z).setUv(u, v);
    }

    /**
     * Builds a wall at a fixed x as quads one block wide along z, each covering the full height. U
     * moves 0.5 per block, starting at 0 or 0.5 depending on whether floor(minZ) is odd. V covers
     * half the height in texture units and is shifted by the fractional part of half of maxY.
     * Example: minZ 10.3 and maxZ 12.0 give the quads [10.3, 11.3] and [11.3, 12.0], with spans
     * 0.5 and 0.35.
     */
    private static void appendVerticalPlaneX(BufferBuilder buffer, Vec3 cameraPos, double x, double minY, double maxY, double minZ, double maxZ, float time, boolean positiveUv) {
        float base = (float) (Mth.floor(minZ) & 1) * 0.5F;
        float minV = (float) (-Mth.frac(maxY * 0.5));
        float maxV = minV + (float) (maxY - minY) * 0.5F;
        float offset = base;
        // Each step moves forward by at most one block, and the last step is clipped to maxZ. If
        // minZ >= maxZ, nothing is emitted.
        for (double z = minZ; z < maxZ; ) {
            double nextZ = Math.min(z + 1.0, maxZ);
            float span = (float) ((nextZ - z) * 0.5);
            // On the negative side, offset is subtracted, so U falls along +z instead of rising.
            float u1 = positiveUv ? time + offset : time - offset;
            float u2 = positiveUv ? time + offset + span : time - (offset + span);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u1, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, nextZ - cameraPos.z, u2, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, nextZ - cameraPos.z, u2, time + minV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u1, time + minV);
            z = nextZ;
            offset += span;
        }
    }

    /**
     * Same as appendVerticalPlaneX, but with the wall at a fixed z and the strips running along x.
     * The U start is chosen by the parity of floor(minX).
     */
    private static void appendVerticalPlaneZ(BufferBuilder buffer, Vec3 cameraPos, double z, double minY, double maxY, double minX, double maxX, float time, boolean positiveUv) {
        float base = (float) (Mth.floor(minX) & 1) * 0.5F;
        float minV = (float) (-Mth.frac(maxY * 0.5));
        float maxV = minV + (float) (maxY - minY) * 0.5F;
        float offset = base;
        for (double x = minX; x < maxX; ) {
            double nextX = Math.min(x + 1.0, maxX);
            float span = (float) ((nextX - x) * 0.5);
            float u1 = positiveUv ? time + offset : time - offset;
            float u2 = positiveUv ? time + offset + span : time - (offset + span);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u1, time + maxV);
            addTexturedVertex(buffer, nextX - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u2, time + maxV);
            addTexturedVertex(buffer, nextX - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u2, time + minV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u1, time + minV);
            x = nextX;
            offset += span;
        }
    }

    /**
     * Builds the floor or ceiling at a fixed y as strips one block wide along x, each spanning the
     * whole z depth. V is taken from maxZ instead of maxY, and U always runs forward.
     */
    private static void appendHorizontalPlane(BufferBuilder buffer, Vec3 cameraPos, double y, double minX, double maxX, double minZ, double maxZ, float time) {
        float base = (float) (Mth.floor(minX) & 1) * 0.5F;
        float minV = (float) (-Mth.frac(maxZ * 0.5));
        float maxV = minV + (float) (maxZ - minZ) * 0.5F;
        float offset = base;
        for (double x = minX; x < maxX; ) {
            double nextX = Math.min(x + 1.0, maxX);
            float span = (float) ((nextX - x) * 0.5);
            float u1 = time + offset;
            float u2 = time + offset + span;
            float v1 = time + maxV;
            float v2 = time + minV;
            addTexturedVertex(buffer, x - cameraPos.x, y - cameraPos.y, minZ - cameraPos.z, u1, v1);
            addTexturedVertex(buffer, nextX - cameraPos.x, y - cameraPos.y, minZ - cameraPos.z, u2, v1);
            addTexturedVertex(buffer, nextX - cameraPos.x, y - cameraPos.y, maxZ - cameraPos.z, u2, v2);
            addTexturedVertex(buffer, x - cameraPos.x, y - cameraPos.y, maxZ - cameraPos.z, u1, v2);
            x = nextX;
            offset += span;
        }
    }
}
