/*
 * An image placed inside a manual page, drawn from a texture under the mod's textures/gui folder.
 * The factory reads the texture's pixel size, caching it per name, and derives a display size that
 * keeps its aspect ratio: either from a target width or from a count of text lines. The offsets
 * are relative to the page origin, and render, isHovered and ManualPage's visibility test all add
 * them to the position they are given.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ManualImage {

    /**
     * Holds the width and height per texture name. A failed read is cached with the fallback size
     * too, so the file is read only once.
     */
    private static final Map<String, int[]> TEXTURE_DIMENSIONS_CACHE = new HashMap<>();

    private final String textureName;

    private final ResourceLocation texture;

    private final int width;

    private final int height;

    private final int offsetX;

    private final int offsetY;

    private ManualImage(String textureName, int width, int height, int offsetX, int offsetY) {
        this.textureName = textureName;
        this.texture = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/" + textureName);
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static int[] getTextureDimensions(String textureName) {
        if (TEXTURE_DIMENSIONS_CACHE.containsKey(textureName)) {
            return TEXTURE_DIMENSIONS_CACHE.get(textureName);
        }
        ResourceLocation textureLocation = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/" + textureName);
        // The 64x64 fallback stays in use when the resource can't be opened or read.
        int[] dimensions = {64, 64};
        try {
            ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
            try (InputStream resource = resourceManager.open(textureLocation)) {
                NativeImage nativeImage = NativeImage.read(resource);
                dimensions[0] = nativeImage.getWidth();
                dimensions[1] = nativeImage.getHeight();
                nativeImage.close();
            }
        } catch (IOException e) {
            // On failure the error goes to stderr and layout carries on with the fallback size.
            System.err.println("无法加载纹理: " + textureName + ", 错误: " + e.getMessage());
        }
        TEXTURE_DIMENSIONS_CACHE.put(textureName, dimensions);
        return dimensions;
    }

    /**
     * 根据行高和行数创建图片实例
     */
    public static ManualImage createWithLineHeight(String textureName, int lineHeight, int lines, int offsetX, int offsetY, int contentWidth) {
        int[] dimensions = getTextureDimensions(textureName);
        int texWidth = dimensions[0];
        int texHeight = dimensions[1];
        int targetWidth;
        int targetHeight;
        // Width-driven sizing: a 256x128 texture at width 200 gets a height of 100. Otherwise the
        // height is lineHeight*lines, so 14*3 = 42 gives a width of 256*42/128 = 84.
        if (contentWidth > 0) {
            targetWidth = contentWidth;
            targetHeight = Math.round(targetWidth * ((float) texHeight / texWidth));
        } else {
            targetHeight = lineHeight * lines;
            targetWidth = Math.round(texWidth * ((float) targetHeight / texHeight));
        }
        return new ManualImage(textureName, targetWidth, targetHeight, offsetX, offsetY);
    }

    /**
     * 根据行高和行数创建图片实例
     */
    public static ManualImage createWithLineHeight(String textureName, int lineHeight, int lines, int offsetX, int offsetY) {
        // Width 0 selects the line-height branch.
        return createWithLineHeight(textureName, lineHeight, lines, offsetX, offsetY, 0);
    }

    public void render(GuiGraphics guiGraphics, int x, int y) {
        int renderX = x + offsetX;
        int renderY = y + offsetY;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The texture size is passed as the draw size, so the whole image is stretched to width by
        // height.
        guiGraphics.blit(texture, renderX, renderY, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.disableBlend();
    }

    public boolean isHovered(int mouseX, int mouseY, int screenX, int screenY) {
        int imgX = screenX + offsetX;
        int imgY = screenY + offsetY;
        // Both edges are inclusive, so the hit area is one pixel wider and taller than the image.
        return mouseX >= imgX && mouseX <= imgX + width && mouseY >= imgY && mouseY <= imgY + height;
    }

    public void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, int screenX, int screenY) {
    }

    public String getTextureName() {
        return textureName;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * 获取实际占用的行数（向上取整）
     */
    public int getCalculatedLines(int lineHeight) {
        // A non-positive line height gives 1 instead of a division by zero. Otherwise height 30
        // with line height 14 gives 3.
        if (lineHeight <= 0) {
            return 1;
        }
        return (int) Math.ceil((double) height / lineHeight);
    }
}
