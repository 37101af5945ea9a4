/*
 * A ring-sector button of the command wheel. It covers the angles from startDeg to endDeg
 * (screen degrees, 0 pointing right and growing clockwise; a sector whose end is below its start
 * wraps through 0) between the inner and outer radius around the wheel centre. Hit tests use
 * that shape, not the widget's bounding square. The label sits at the middle of the sector, one
 * line per line break.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class TrapezoidButton extends AbstractWidget {
    private static final int FILL = 0xA0202020;
    private static final int FILL_HOVER = 0xC0505050;
    private static final int DEFAULT_BORDER = 0xFF404040;
    /**
     * Each sector is drawn as this many thin slices.
     */
    private static final int SLICES = 12;

    private final int centerX;
    private final int centerY;
    private final float innerRadius;
    private final float outerRadius;
    private final float startDeg;
    private final float endDeg;
    private final Runnable onPress;
    private int textColor = 0xFFF0F0F0;
    private int borderColor = DEFAULT_BORDER;

    public TrapezoidButton(int centerX, int centerY, float innerRadius, float outerRadius, float startDeg, float endDeg,
                           Component message, Runnable onPress) {
        // The widget's bounds are the square of side 2 * outerRadius centred on the wheel centre,
        // with radii truncated to int (outerRadius 50.7 gives x = centerX - 50 and width 101), so
        // the framework's own rectangle covers the whole sector and isMouseOver narrows it down.
        super(centerX - (int) outerRadius, centerY - (int) outerRadius, (int) (outerRadius * 2), (int) (outerRadius * 2), message);
        this.centerX = centerX;
        this.centerY = centerY;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.startDeg = startDeg;
        this.endDeg = endDeg;
        this.onPress = onPress;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Writes AbstractWidget's alpha field, which renderWidget passes through UIStyle.applyAlpha
     * for the fill, the border and the text, so one call fades the whole button.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Adds 360 when the end is at or below the start: start 300 and end 30 give -270 + 360 = 90,
     * and equal start and end give a full 360-degree ring.
     */
    private float span() {
        float span = endDeg - startDeg;
        return span <= 0 ? span + 360f : span;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // An inactive or hidden button never counts as hovered, so it draws with the plain fill
        // and clicked rejects every press.
        if (!active || !visible) {
            return false;
        }
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Both radius limits are inclusive, so a point exactly on the inner or outer circle still
        // hits.
        if (distance < innerRadius || distance > outerRadius) {
            return false;
        }
        // With screen y growing downwards, atan2 already yields clockwise angles in -180..180, and
        // adding 360 to negatives maps them to 0..360.
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360.0;
        }
        // The offset is the clockwise distance from the start edge: start 300 and a mouse angle of
        // 10 give -290 + 360 = 70, which is inside a span of 90. The end edge is exclusive, so two
        // sectors that share an edge never both claim the same point.
        double offset = angle - startDeg;
        if (offset < 0) {
            offset += 360.0;
        }
        return offset < span();
    }

    @Override
    protected boolean clicked(double mouseX, double mouseY) {
        return isMouseOver(mouseX, mouseY);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (onPress != null) {
            onPress.run();
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        int fill = UIStyle.applyAlpha(hovered ? FILL_HOVER : FILL, alpha);
        int border = UIStyle.applyAlpha(borderColor, alpha);
        Matrix4f pose = graphics.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Each of the SLICES + 1 angles adds an outer and then an inner vertex, and the strip
        // turns each pair of pairs into two triangles; a 90-degree sector becomes 12 slices of 7.5
        // degrees each.
        BufferBuilder strip = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        float span = span();
        for (int i = 0; i <= SLICES; i++) {
            double rad = Math.toRadians(startDeg + span * i / SLICES);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            strip.addVertex(pose, centerX + cos * outerRadius, centerY + sin * outerRadius, 0).setColor(fill);
            strip.addVertex(pose, centerX + cos * innerRadius, centerY + sin * innerRadius, 0).setColor(fill);
        }
        BufferUploader.drawWithShader(strip.buildOrThrow());
        // The outline runs along the outer arc forwards and the inner arc backwards, then repeats
        // the first outer point so the line strip closes at the start edge.
        BufferBuilder outline = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i <= SLICES; i++) {
            double rad = Math.toRadians(startDeg + span * i / SLICES);
            outline.addVertex(pose, centerX + (float) Math.cos(rad) * outerRadius, centerY + (float) Math.sin(rad) * outerRadius, 0).setColor(border);
        }
        for (int i = SLICES; i >= 0; i--) {
            double rad = Math.toRadians(startDeg + span * i / SLICES);
            outline.addVertex(pose, centerX + (float) Math.cos(rad) * innerRadius, centerY + (float) Math.sin(rad) * innerRadius, 0).setColor(border);
        }
        double startRad = Math.toRadians(startDeg);
        outline.addVertex(pose, centerX + (float) Math.cos(startRad) * outerRadius, centerY + (float) Math.sin(startRad) * outerRadius, 0).setColor(border);
        BufferUploader.drawWithShader(outline.buildOrThrow());
        // Blending is turned off before the label is drawn, and an empty message leaves only the
        // wedge.
        RenderSystem.disableBlend();

        String text = getMessage().getString();
        if (text.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The label is centred at the middle angle on the mean radius: start 300, span 90 and
        // radii 40 and 100 give 345 degrees at radius 70.
        double mid = Math.toRadians(startDeg + span / 2f);
        float radius = (innerRadius + outerRadius) / 2f;
        int labelX = centerX + (int) Math.round(Math.cos(mid) * radius);
        String[] lines = text.split("\n");
        // Lifts the first line by half the block height so the lines sit centred on that point;
        // two lines of height 9 move it up by 9.
        int labelY = centerY + (int) Math.round(Math.sin(mid) * radius) - lines.length * font.lineHeight / 2;
        // Text may scroll within the ring thickness plus 10 pixels, so radii 40 and 100 give a
        // width of 70.
        int maxWidth = (int) (outerRadius - innerRadius) + 10;
        for (String line : lines) {
            UIStyle.drawScrollingClippedCenteredString(graphics, font, Component.literal(line), labelX, labelY,
                    maxWidth, UIStyle.applyAlpha(textColor, alpha), 0.8f);
            labelY += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
