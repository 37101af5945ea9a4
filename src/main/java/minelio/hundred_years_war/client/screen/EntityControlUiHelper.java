/*
 * Drawing kit shared by the unit panels (unit control, recruitment cart and race choice, supporter
 * skins, army screens, player overview): the window frame and title bar, textured and inset
 * panels, separators, scaled and scrolling text, and the live model preview of a unit, optionally
 * on its mount. CompactButton is the flat, small-text button these panels use, with an optional
 * icon left of the label.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Holds only static helpers; the private constructor stops instances from being made.
 */
public final class EntityControlUiHelper {
    /**
     * Colours are ARGB ints; the fill's top byte of 0xB0 leaves the panel partly see-through, and
     * the stripe colour is a faint white overlay.
     */
    private static final int PANEL_FILL = 0xB0201A14;
    private static final int PANEL_BORDER = 0xFF4A3E2C;
    private static final int PANEL_STRIPE = 0x14FFFFFF;
    private static final int SEPARATOR = 0x809B8354;

    private EntityControlUiHelper() {
    }

    public static void drawWindowFrame(GuiGraphics g, int x, int y, int w, int h) {
        UIStyle.drawWindowFrame(g, x, y, w, h);
    }

    public static void drawTitleBar(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        UIStyle.drawTitleBar(g, font, title, x, y, w);
    }

    /**
     * A bordered panel with faint horizontal stripes every four pixels.
     */
    public static void drawTexturedPanel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_FILL);
        // Stripes start two pixels below the top and stop before the bottom border row, inset one
        // pixel at each side; for y=0 and h=12 they fall on rows 2, 6 and 10.
        for (int row = y + 2; row < y + h - 1; row += 4) {
            g.fill(x + 1, row, x + w - 1, row + 1, PANEL_STRIPE);
        }
        // The four border edges are drawn after the fill and stripes so they sit on top of them.
        g.fill(x, y, x + w, y + 1, PANEL_BORDER);
        g.fill(x, y + h - 1, x + w, y + h, PANEL_BORDER);
        g.fill(x, y, x + 1, y + h, PANEL_BORDER);
        g.fill(x + w - 1, y, x + w, y + h, PANEL_BORDER);
    }

    public static void drawInsetBox(GuiGraphics g, int x, int y, int w, int h) {
        UIStyle.drawInsetBox(g, x, y, w, h);
    }

    /**
     * A vertical one-pixel line from y1 to y2.
     */
    public static void drawSeparator(GuiGraphics g, int x, int y1, int y2) {
        // The fill's lower bound is exclusive, so the line covers y1 up to y2 - 1.
        g.fill(x, y1, x + 1, y2, SEPARATOR);
    }

    public static void drawString(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // Text drawn through this overload has no shadow.
        drawString(g, font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics g, Font font, Component text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public static void drawScaledString(GuiGraphics g, Font font, Component text, int x, int y, int color, float scale) {
        // Translating before scaling keeps (x, y) in unscaled screen pixels while only the glyphs
        // shrink, and the push/pop keeps the scale from reaching later drawing.
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    public static void drawScaledCenteredString(GuiGraphics g, Font font, Component text, int centerX, int y, int color, float scale) {
        UIStyle.drawScaledCenteredString(g, font, text, centerX, y, color, scale);
    }

    public static void drawScrollingClippedString(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int color, float scale) {
        UIStyle.drawScrollingClippedString(g, font, text, x, y, maxWidth, color, scale);
    }

    public static void drawScrollingClippedCenteredString(GuiGraphics g, Font font, Component text, int centerX, int y, int maxWidth, int color, float scale) {
        UIStyle.drawScrollingClippedCenteredString(g, font, text, centerX, y, maxWidth, color, scale);
    }

    /**
     * Draws the entity standing on (x, y), turned toward the mouse, sized so a two-block-tall unit
     * is about 80 pixels high. A mount, if the entity rides one, is drawn under it.
     */
    public static void renderEntityPreview(GuiGraphics g, LivingEntity entity, int x, int y, int mouseX, int mouseY) {
        // With no entity nothing is drawn and the render state is left as it was.
        if (entity == null) {
            return;
        }
        Entity vehicle = entity.getVehicle();
        // A mount adds three quarters of its height, matching the lift given to the rider below.
        float totalHeight = entity.getBbHeight() + (vehicle != null ? vehicle.getBbHeight() * 0.75F : 0.0F);
        // A 1.8-high unit on foot gets round(70 / 1.8) = 39; on a 1.6-high horse the total is 3.0
        // and the scale is 23. Totals under 1 count as 1, and the scale never drops below 8.
        int scale = Math.max(8, Math.round(70.0F / Math.max(1.0F, totalHeight)));
        RenderingEntityTracker.runWithPreviewRendering(() -> {
            int riderLift = 0;
            if (vehicle instanceof LivingEntity mount) {
                // The mount is drawn in a 100-by-100 box centred on x whose bottom edge is y, so
                // it stands on the given point.
                InventoryScreen.renderEntityInInventoryFollowsMouse(g, x - 50, y - 100, x + 50, y, scale, 0.0625F,
                        mouseX, mouseY, mount);
                // With a scale of 23 and a 1.6-high horse the lift is round(1.6 * 0.75 * 23) = 28
                // pixels.
                riderLift = Math.round(mount.getBbHeight() * 0.75F * scale);
            }
            // The rider's box is the mount's box moved up by the lift; on foot the lift stays 0
            // and the rider stands on (x, y).
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x - 50, y - 100 - riderLift, x + 50, y - riderLift, scale,
                    0.0625F, mouseX, mouseY, entity);
        });
        // Runs after both draws so whatever entity rendering changed is reset before the caller
        // draws more widgets.
        restoreGuiRenderState(g);
    }

    /**
     * Puts a recruitment preview unit of a mounted type on the horse or camel it would be recruited
     * with, using the unit's own mount factory. Units without one stay on foot.
     */
    public static void attachRecruitmentPreviewMount(LivingEntity entity, int level) {
        // A unit that is already riding keeps its current vehicle, so repeated calls do not stack
        // a second mount.
        if (entity == null || entity.isPassenger()) {
            return;
        }
        Method factory = findMountFactory(entity.getClass());
        if (factory == null) {
            return;
        }
        try {
            // The factory is called with no arguments; a result that is not a LivingEntity is
            // ignored and the unit stays on foot.
            Object mount = factory.invoke(entity);
            if (mount instanceof LivingEntity living) {
                living.setPos(entity.getX(), entity.getY(), entity.getZ());
                living.setHealth(living.getMaxHealth());
                // The forced ride lets the preview mount carry the unit without the usual mounting
                // checks.
                entity.startRiding(living, true);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure is only logged at debug level and the unit stays on foot; level is used
            // only in this message.
            HywLogger.LOGGER.debug("No preview mount for {} at level {}: {}", entity.getType(), level, e.toString());
        }
    }

    private static Method findMountFactory(Class<?> type) {
        // getDeclaredMethod sees only one class's own methods, so the walk climbs superclasses and
        // the nearest declaration wins; Object is never searched.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod("createHorseEntity");
                // Making the method accessible lets a private or protected factory be invoked
                // later.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // keep looking in the superclass
            } catch (RuntimeException e) {
                // Any other runtime failure, such as an access refusal, ends the search with no
                // factory.
                return null;
            }
        }
        return null;
    }

    /**
     * Puts back the blend and colour state that entity rendering leaves changed, so the widgets
     * drawn afterwards look normal.
     */
    public static void restoreGuiRenderState(GuiGraphics g) {
        // Batched drawing is flushed first so it is submitted before the shader colour and blend
        // state change.
        g.flush();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * An optional text colour supplier lets a button show state (green on, red off); a clip
     * rectangle, when set, limits drawing to a scrolled list's inner area.
     */
    public static class CompactButton extends Button {
        private final ResourceLocation icon;
        private final int iconSize;
        private final IntSupplier textColor;
        private int clipX;
        private int clipY;
        /**
         * A negative clip width means no clip; both the hit test and the scissor check for this.
         */
        private int clipWidth = -1;
        private int clipHeight = -1;

        public CompactButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            this(x, y, width, height, message, onPress, null, 0, null);
        }

        public CompactButton(int x, int y, int width, int height, Component message, OnPress onPress, IntSupplier textColor) {
            this(x, y, width, height, message, onPress, null, 0, textColor);
        }

        public CompactButton(int x, int y, int width, int height, Component message, OnPress onPress, ResourceLocation icon, int iconSize) {
            this(x, y, width, height, message, onPress, icon, iconSize, null);
        }

        private CompactButton(int x, int y, int width, int height, Component message, OnPress onPress, ResourceLocation icon,
                              int iconSize, IntSupplier textColor) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.icon = icon;
            this.iconSize = iconSize;
            this.textColor = textColor;
        }

        /**
         * Passing a negative width turns clipping off again.
         */
        public void setClipRect(int x, int y, int width, int height) {
            this.clipX = x;
            this.clipY = y;
            this.clipWidth = width;
            this.clipHeight = height;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // Hover and click both require the mouse to lie inside the clip as well, so parts of a
            // button scrolled out of view do not react.
            return super.isMouseOver(mouseX, mouseY) && insideClip(mouseX, mouseY);
        }

        @Override
        protected boolean clicked(double mouseX, double mouseY) {
            return super.clicked(mouseX, mouseY) && insideClip(mouseX, mouseY);
        }

        private boolean insideClip(double mouseX, double mouseY) {
            // The clip is half-open: with clipX=10 and clipWidth=100, x=109.5 is inside and x=110
            // is not.
            return clipWidth < 0 || (mouseX >= clipX && mouseX < clipX + clipWidth && mouseY >= clipY && mouseY < clipY + clipHeight);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean clipped = clipWidth >= 0;
            if (clipped) {
                // The scissor is set before the frame is drawn, so the frame, icon and label are
                // all cut to the clip area.
                g.enableScissor(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
            }
            boolean hovered = isHoveredOrFocused() && insideClip(mouseX, mouseY);
            UIStyle.renderButtonFrame(g, getX(), getY(), width, height, active, hovered, 0xFF4A3E2C, 0xC0332E24, 0xE066583E);
            Font font = Minecraft.getInstance().font;
            // An inactive button is always grey; otherwise the supplier's colour wins over the
            // default text colour.
            int baseColor = !active ? 0xFF8A8A8A : textColor != null ? textColor.getAsInt() : RetroUIStyle.TEXT;
            int color = UIStyle.applyAlpha(baseColor, alpha);
            int textY = getY() + (height - 7) / 2;
            if (icon != null && iconSize > 0) {
                // The label width is scaled by the same 0.85 used to draw it, so the centring
                // matches what is shown.
                int textWidth = Math.round(font.width(getMessage()) * 0.85F);
                // The icon, a 3-pixel gap and the label are centred together: with width 80, icon
                // 10 and text 40, the icon starts 13 pixels in and the text 26 pixels in.
                int startX = getX() + (width - iconSize - 3 - textWidth) / 2;
                // The whole texture is drawn as one iconSize square.
                g.blit(icon, startX, getY() + (height - iconSize) / 2, 0, 0, iconSize, iconSize, iconSize, iconSize);
                drawScaledString(g, font, getMessage(), startX + iconSize + 3, textY, color, 0.85F);
            } else {
                UIStyle.drawScrollingClippedCenteredString(g, font, getMessage(), getX() + width / 2, textY, width - 6, color, 0.85F);
            }
            if (clipped) {
                // Ends the scissor opened at the start, so it is only active while this button is
                // drawn.
                g.disableScissor();
            }
        }
    }
}
