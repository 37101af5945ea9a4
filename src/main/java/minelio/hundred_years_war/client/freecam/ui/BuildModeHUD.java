/*
 * The build-mode toolbar of the RTS camera: three icons along the bottom centre of the screen for
 * destroying, demolishing and repairing the building selected with the cursor. It is drawn only
 * in freecam with build mode on. Mouse positions come in window pixels, as the mouse handler
 * reports them, and are scaled to GUI coordinates here.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;

/**
 * render and the click methods share one layout: iconX and iconY place the icons from the current
 * GUI-scaled window size, and iconAt converts a window-pixel point with toGui and tests it with
 * contains against that same layout, so clickable areas match what is drawn. ACTIONS and LABELS
 * are parallel arrays indexed by icon. With freecam or build mode off, nothing is drawn and iconAt
 * reports no hit, so clicks pass through.
 */
public final class BuildModeHUD {
    private static final int ICON_SIZE = 22;
    private static final int ICON_GAP = 6;
    private static final int BOTTOM_MARGIN = 36;
    private static final BuildingActionPacket.Action[] ACTIONS = {
            BuildingActionPacket.Action.DESTROY,
            BuildingActionPacket.Action.DEMOLISH,
            BuildingActionPacket.Action.REPAIR
    };
    /**
     * LABELS[i] is drawn on the icon for ACTIONS[i], so both arrays must keep the same length and
     * order.
     */
    private static final String[] LABELS = {"D", "X", "Z"};

    private BuildModeHUD() {
    }

    private static boolean isShown() {
        return Freecam.isEnabled() && HotKeyManager.isBuildModeEnabled();
    }

    public static void render(GuiGraphics graphics) {
        if (!isShown()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a selected building, frames and labels use their inactive colours, but hovering
        // still shows the tooltip.
        boolean hasBuilding = PlacedBuildingRenderer.getInstance().getSelectedBuildingId() != null;
        double[] mouse = toGui(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos());
        for (int i = 0; i < ACTIONS.length; i++) {
            int x = iconX(i);
            int y = iconY();
            boolean hovered = contains(i, mouse[0], mouse[1]);
            UIStyle.renderButtonFrame(graphics, x, y, ICON_SIZE, ICON_SIZE, hasBuilding, hovered,
                    RetroUIStyle.BORDER | 0xFF000000, 0xC0241F18, 0xE066583E);
            graphics.drawCenteredString(minecraft.font, LABELS[i], x + ICON_SIZE / 2, y + 7, hasBuilding ? 0xFFE5D4AE : 0xFF808080);
            if (hovered) {
                graphics.renderTooltip(minecraft.font, actionName(ACTIONS[i]), (int) mouse[0], (int) mouse[1]);
            }
        }
    }

    public static boolean isMouseOverIcon(double windowX, double windowY) {
        return iconAt(windowX, windowY) >= 0;
    }

    /**
     * Runs the clicked icon's action on the selected building. True when an icon was hit, even if
     * no building is selected.
     */
    public static boolean handleClick(double windowX, double windowY) {
        int icon = iconAt(windowX, windowY);
        if (icon < 0) {
            return false;
        }
        UUID buildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
        Minecraft minecraft = Minecraft.getInstance();
        if (buildingId == null) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("msg.hyw.building.none_selected").withStyle(ChatFormatting.RED), true);
            }
            // Returning true consumes the click even with nothing selected, so it does not fall
            // through to the world; the message goes to the action bar.
            return true;
        }
        // The selected building's id and the action go to the server; the message below is a local
        // confirmation.
        ClientPacketHandler.sendBuildingActionPacket(buildingId, ACTIONS[icon]);
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable("msg.hyw.send")
                    .append(actionName(ACTIONS[icon]).copy().withStyle(ChatFormatting.YELLOW))
                    .append(Component.translatable("msg.hyw.command")), true);
        }
        return true;
    }

    private static int iconAt(double windowX, double windowY) {
        if (!isShown()) {
            return -1;
        }
        double[] gui = toGui(windowX, windowY);
        for (int i = 0; i < ACTIONS.length; i++) {
            if (contains(i, gui[0], gui[1])) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(int icon, double x, double y) {
        int left = iconX(icon);
        int top = iconY();
        // Right and bottom edges are exclusive, so each icon covers exactly ICON_SIZE pixels per
        // axis.
        return x >= left && x < left + ICON_SIZE && y >= top && y < top + ICON_SIZE;
    }

    private static int iconX(int icon) {
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // Example: 3 icons of 22 plus 2 gaps of 6 give total 78; on a 480-wide GUI the first icon
        // starts at 240 - 39 = 201, the next at 229 and 257.
        int total = ACTIONS.length * ICON_SIZE + (ACTIONS.length - 1) * ICON_GAP;
        return screenWidth / 2 - total / 2 + icon * (ICON_SIZE + ICON_GAP);
    }

    private static int iconY() {
        // The icons' bottom edge sits BOTTOM_MARGIN pixels above the screen bottom: on a 270-high
        // GUI, top = 270 - 36 - 22 = 212.
        return Minecraft.getInstance().getWindow().getGuiScaledHeight() - BOTTOM_MARGIN - ICON_SIZE;
    }

    static double[] toGui(double windowX, double windowY) {
        Minecraft minecraft = Minecraft.getInstance();
        // GUI width over window width: a 1920-wide window at a GUI width of 480 gives 0.25, so
        // window x 960 maps to 240. Math.max(1, ...) keeps a zero-sized window from dividing by
        // zero.
        double scaleX = (double) minecraft.getWindow().getGuiScaledWidth() / Math.max(1, minecraft.getWindow().getScreenWidth());
        double scaleY = (double) minecraft.getWindow().getGuiScaledHeight() / Math.max(1, minecraft.getWindow().getScreenHeight());
        return new double[]{windowX * scaleX, windowY * scaleY};
    }

    private static Component actionName(BuildingActionPacket.Action action) {
        // Locale.ROOT keeps the key the same under any system locale, e.g. DESTROY becomes
        // msg.hyw.building.destroy.
        return Component.translatable("msg.hyw.building." + action.name().toLowerCase(java.util.Locale.ROOT));
    }
}
