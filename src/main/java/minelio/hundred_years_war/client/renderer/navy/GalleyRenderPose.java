/*
 * Applies the hull transform shared by the galley renderers; rocking comes after the yaw, so its
 * lift, pitch and roll act in the ship's turned frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.Rotations;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

final class GalleyRenderPose {
    private GalleyRenderPose() {}

    static void apply(AbstractGalleyEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.translate(0.0, -entity.getDraft(), 0.0);
        // rotLerp takes the short way round, so yRotO 350 and yRot 10 at partial 0.5 give 360
        // rather than 180.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        Rotations rocking = entity.getNavyRocking(partialTick);
        poseStack.translate(0.0f, rocking.getX(), 0.0f);
        poseStack.mulPose(Axis.XP.rotationDegrees(rocking.getY()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rocking.getZ()));
    }
}
