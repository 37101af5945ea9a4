/*
 * Replaces the system mouse cursor with a small colored crosshair at the mouse position while a
 * command hotkey is active in freecam. Each frame, renderCustomCrosshair first decides through
 * GLFW whether the OS cursor should be hidden. If a key is active and the camera is not rotating,
 * it then draws the crosshair as debug lines, colored by the active key name. Both decisions read
 * HotKeyManager's current key and Freecam's rotation flag fresh on every call.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

public class CustomCrosshairHandler {

    /**
     * A lazily created singleton. All state and helpers are static, so the instance carries
     * nothing of its own.
     */
    private static CustomCrosshairHandler instance;
    /**
     * Records the GLFW cursor mode last applied by hideCursor or showCursor.
     */
    private static boolean isCursorHidden = false;

    /**
     * These sizes are in GUI-scaled units, because the mouse position is converted to GUI
     * coordinates before drawing.
     */
    private static final float CROSSHAIR_SIZE = 2.0f;
    private static final float CROSSHAIR_GAP = 0.4f;
    /**
     * The number of extra offset copies drawn in each direction to thicken the thin debug lines.
     */
    private static final int EXTRA_THICKNESS = 4;
    private static final float THICKNESS_OFFSET = 0.05f;
    /**
     * Derived lengths: 1.2 for the short ticks at the arm midpoints and 2.4 for the end ticks.
     */
    private static final float MID_LINE_LENGTH = CROSSHAIR_SIZE * 0.6f;
    private static final float END_LINE_LENGTH = CROSSHAIR_SIZE * 1.2f;

    private CustomCrosshairHandler() {
    }

    public static CustomCrosshairHandler getInstance() {
        if (instance == null) {
            instance = new CustomCrosshairHandler();
        }
        return instance;
    }

    /**
     * Crosshair should be shown only when there is an active custom key.
     */
    private static boolean shouldShowCustomCrosshair() {
        // An empty active key means no command is armed. The crosshair is also suppressed while
        // the camera rotates.
        return !Objects.equals(HotKeyManager.getCurrentActive(), "") &&
                !Freecam.isRotateCamera();
    }

    /**
     * Cursor is hidden either during rotation or when crosshair is visible.
     */
    private static boolean shouldHideCursor() {
        // While any screen is open, the cursor stays visible so the menu can be used.
        if (Freecam.MC.screen != null) {
            return false;
        }
        return Freecam.isRotateCamera() || shouldShowCustomCrosshair();
    }

    private static void hideCursor() {
        // Called every frame rather than only when the state changes, so the GLFW mode is
        // reapplied on each render.
        GLFW.glfwSetInputMode(
                Freecam.MC.getWindow().getWindow(),
                GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_HIDDEN
        );
        isCursorHidden = true;
    }

    private static void showCursor() {
        GLFW.glfwSetInputMode(
                Freecam.MC.getWindow().getWindow(),
                GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_NORMAL
        );
        isCursorHidden = false;
    }

    private static float[] getCrosshairColor() {
        // Any other key, including the empty string, falls to the default white. Attack and
        // bombard share the same red.
        return switch (HotKeyManager.getCurrentActive()) {
            case "attack" ->
                    new float[]{1.0f * 1.0f, 0.2f * 1.0f, 0.2f * 1.0f, 1.0f};
            case "bombard" ->
                    new float[]{1.0f * 1.0f, 0.2f * 1.0f, 0.2f * 1.0f, 1.0f};
            case "patrol" ->
                    new float[]{0.2f * 1.0f, 0.2f * 1.0f, 1.0f * 1.0f, 1.0f};
            case "unload" ->
                    new float[]{1.0f * 1.0f, 1.0f * 1.0f, 0.2f * 1.0f, 1.0f};
            case "formation_facing" ->
                    new float[]{1.0f * 1.0f, 0.8f * 1.0f, 0.2f * 1.0f, 1.0f};
            default ->
                    new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        };
    }

    public void renderCustomCrosshair(GuiGraphics guiGraphics) {
        // Returns before the cursor mode is touched, so during rotation the mode stays as the
        // previous frame left it.
        if (Freecam.isRotateCamera()) {
            return;
        }
        boolean shouldShow = shouldShowCustomCrosshair();
        boolean shouldHide = shouldHideCursor();

        if (shouldHide) {
            hideCursor();
        } else {
            showCursor();
        }

        if (!shouldShow) {
            return;
        }

        int screenWidth = Freecam.MC.getWindow().getScreenWidth();
        int screenHeight = Freecam.MC.getWindow().getScreenHeight();
        int guiScreenWidth = Freecam.MC.getWindow().getGuiScaledWidth();
        int guiScreenHeight = Freecam.MC.getWindow().getGuiScaledHeight();
        // Converts window pixel coordinates to GUI-scaled ones. With a 1920-wide window and a GUI
        // width of 480, a mouse x of 960 becomes 240.
        double mouseX = Freecam.MC.mouseHandler.xpos() / ((double) screenWidth / guiScreenWidth);
        double mouseY = Freecam.MC.mouseHandler.ypos() / ((double) screenHeight / guiScreenHeight);

        // Uses the position-color shader with default alpha blending, matching the POSITION_COLOR
        // vertex format used below. Blending is disabled again after drawing.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        float[] color = getCrosshairColor();
        float r = color[0];
        float g = color[1];
        float b = color[2];
        float a = color[3];

        drawCrosshairLines(mouseX, mouseY, r, g, b, a);

        RenderSystem.disableBlend();
    }

    private static void drawCrosshairLines(double mouseX, double mouseY, float r, float g, float b, float a) {
        drawCrosshairAtOffset(mouseX, mouseY, 0, 0, r, g, b, a);
        // One centered pass plus offsets of 0.05 to 0.2 in each of four directions makes 17 draws
        // in all, spreading each line across about 0.4 units.
        for (int thickness = 1; thickness <= EXTRA_THICKNESS; thickness++) {
            float offset = thickness * THICKNESS_OFFSET;
            drawCrosshairAtOffset(mouseX, mouseY, offset, 0, r, g, b, a);
            drawCrosshairAtOffset(mouseX, mouseY, -offset, 0, r, g, b, a);
            drawCrosshairAtOffset(mouseX, mouseY, 0, offset, r, g, b, a);
            drawCrosshairAtOffset(mouseX, mouseY, 0, -offset, r, g, b, a);
        }
    }

    private static void drawCrosshairAtOffset(double mouseX, double mouseY, float offsetX, float offsetY, float r, float g, float b, float a) {
        double x = mouseX + offsetX;
        double y = mouseY + offsetY;

        // DEBUG_LINES treats each consecutive pair of vertices as a separate segment, so every two
        // addLineVertex calls below form one line.
        BufferBuilder bufferBuilder = Tesselator.getInstance().begin(
                VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR
        );

        // Four arms leave a 0.4 gap around the center. The left arm runs from x-2.4 to x-0.4, and
        // the other arms mirror it.
        addLineVertex(bufferBuilder, x - CROSSHAIR_SIZE - CROSSHAIR_GAP, y, r, g, b, a);
        addLineVertex(bufferBuilder, x - CROSSHAIR_GAP, y, r, g, b, a);
        addLineVertex(bufferBuilder, x + CROSSHAIR_GAP, y, r, g, b, a);
        addLineVertex(bufferBuilder, x + CROSSHAIR_SIZE + CROSSHAIR_GAP, y, r, g, b, a);

        addLineVertex(bufferBuilder, x, y - CROSSHAIR_SIZE - CROSSHAIR_GAP, r, g, b, a);
        addLineVertex(bufferBuilder, x, y - CROSSHAIR_GAP, r, g, b, a);
        addLineVertex(bufferBuilder, x, y + CROSSHAIR_GAP, r, g, b, a);
        addLineVertex(bufferBuilder, x, y + CROSSHAIR_SIZE + CROSSHAIR_GAP, r, g, b, a);
        // midPos is 1.4, so short perpendicular ticks of length 1.2 cross each arm at its
        // midpoint.
        double midPos = CROSSHAIR_SIZE / 2.0 + CROSSHAIR_GAP;

        addLineVertex(bufferBuilder, x - midPos, y - MID_LINE_LENGTH / 2, r, g, b, a);
        addLineVertex(bufferBuilder, x - midPos, y + MID_LINE_LENGTH / 2, r, g, b, a);

        addLineVertex(bufferBuilder, x + midPos, y - MID_LINE_LENGTH / 2, r, g, b, a);
        addLineVertex(bufferBuilder, x + midPos, y + MID_LINE_LENGTH / 2, r, g, b, a);

        addLineVertex(bufferBuilder, x - MID_LINE_LENGTH / 2, y - midPos, r, g, b, a);
        addLineVertex(bufferBuilder, x + MID_LINE_LENGTH / 2, y - midPos, r, g, b, a);

        addLineVertex(bufferBuilder, x - MID_LINE_LENGTH / 2, y + midPos, r, g, b, a);
        addLineVertex(bufferBuilder, x + MID_LINE_LENGTH / 2, y + midPos, r, g, b, a);

        // End ticks of length 2.4 sit at distance 2.4, the outer tip of each arm, giving each arm
        // a bracket-like end.
        double endPos = END_LINE_LENGTH;

        addLineVertex(bufferBuilder, x - endPos, y - END_LINE_LENGTH / 2, r, g, b, a);
        addLineVertex(bufferBuilder, x - endPos, y + END_LINE_LENGTH / 2, r, g, b, a);

        addLineVertex(bufferBuilder, x + endPos, y - END_LINE_LENGTH / 2, r, g, b, a);
        addLineVertex(bufferBuilder, x + endPos, y + END_LINE_LENGTH / 2, r, g, b, a);

        addLineVertex(bufferBuilder, x - END_LINE_LENGTH / 2, y - endPos, r, g, b, a);
        addLineVertex(bufferBuilder, x + END_LINE_LENGTH / 2, y - endPos, r, g, b, a);

        addLineVertex(bufferBuilder, x - END_LINE_LENGTH / 2, y + endPos, r, g, b, a);
        addLineVertex(bufferBuilder, x + END_LINE_LENGTH / 2, y + endPos, r, g, b, a);

        // Each offset copy is built and uploaded as its own batch. buildOrThrow throws on an empty
        // buffer, but every call here adds 24 vertices.
        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
    }

    private static void addLineVertex(BufferBuilder bufferBuilder, double x, double y, float r, float g, float b, float a) {
        // Coordinates are narrowed to float and z is 0, which places the lines on the GUI plane.
        bufferBuilder.addVertex((float) x, (float) y, 0.0f)
                .setColor(r, g, b, a);
    }

}
