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

    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return 70.0;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getScreenHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 16.0F * 4.0F * 16.0F);
    }
}
