// Stand-in for net.minecraft.client.renderer.GameRenderer: owns the main camera and the projection; the built-in shaders are absent.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * What the camera entity looks at, as Minecraft.hitResult: the nearest pickable entity within the player's entity
     * reach, unless a block within block reach is nearer.
     */
    public void pick(float partialTick) {
        net.minecraft.world.entity.Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        double reach = minecraft.player.entityInteractionRange();
        net.minecraft.world.phys.Vec3 eye = camera.getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 view = camera.getViewVector(partialTick).scale(reach);
        net.minecraft.world.phys.HitResult block = camera.pick(minecraft.player.blockInteractionRange(), partialTick, false);
        net.minecraft.world.phys.EntityHitResult entity = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(camera, eye, eye.add(view),
                camera.getBoundingBox().expandTowards(view).inflate(1.0), e -> !e.isSpectator() && e.isPickable(), reach * reach);
        minecraft.hitResult = entity != null && eye.distanceToSqr(entity.getLocation()) < eye.distanceToSqr(block.getLocation()) ? entity : block;
    }

    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return 70.0;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getScreenHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 16.0F * 4.0F * 16.0F);
    }
}
