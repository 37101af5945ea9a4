// Stand-in for net.minecraft.client.renderer.GameRenderer: owns the main camera and the projection and runs the world frame; the built-in shaders are absent.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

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

    /** One world frame: the camera takes its entity's view, then the level renderer runs with the frame's view and projection, and the sound listener moves to the camera. */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.getCameraEntity(), partialTick);
        Matrix4f projection = getProjectionMatrix(getFov(mainCamera, partialTick, true));
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, projection);
        minecraft.getSoundManager().updateSource(mainCamera);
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
