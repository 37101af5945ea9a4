// Stand-in for net.minecraft.client.renderer.GameRenderer: owns the main camera and the projection; the built-in shaders are absent.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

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

    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return 70.0;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getScreenHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 16.0F * 4.0F * 16.0F);
    }
}
