/*
 * Settings of the building tool's fill mode. Area mode fills or clears the box between the two
 * corners picked with right clicks; shape mode places a sphere, cube or cylinder of the chosen
 * radius around the clicked block, either filling with placeholders or clearing them, optionally
 * recognising placeholders already in the world. Every change is written to the client's copy of
 * the tool and sent to the server (BuildingToolActionPacket). In area mode the screen also applies
 * the selection, undoes the last corner or resets the selection.
 */
package minelio.hundred_years_war.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * Holds no settings of its own: init and contents read every value from the tool stack each time,
 * and each button writes the stack before sending its packet, so the rebuilt screen shows the
 * change at once.
 */
public class PlaceholderFillScreen extends HywPanelScreen {
    /**
     * Vertical step between button rows; contents uses the same step to line its labels up with
     * the rows built in init.
     */
    private static final int ROW = 24;

    /**
     * The stack is changed in place by the setters, so it is the client's own copy of the tool.
     */
    private final ItemStack tool;

    public PlaceholderFillScreen(ItemStack tool) {
        super(null, Component.translatable("gui.hundred_years_war.placeholder_fill.title"), 260, 230);
        this.tool = tool;
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        // Read once per init and captured by the lambdas below; each click rebuilds the screen so
        // the next init reads the new mode.
        BuildingToolItem.FillMode mode = BuildingToolItem.getFillMode(tool);
        button(x, y, w, Component.translatable("gui.hundred_years_war.placeholder_fill.mode." + mode.name().toLowerCase(java.util.Locale.ROOT)), () -> {
            // Only two modes exist for the toggle: area switches to shape and anything else to
            // area.
            BuildingToolItem.FillMode next = mode == BuildingToolItem.FillMode.AREA ? BuildingToolItem.FillMode.SHAPE : BuildingToolItem.FillMode.AREA;
            BuildingToolItem.setFillMode(tool, next);
            ClientPacketHandler.sendBuildingToolSetFillMode(next);
            rebuildWidgets();
        });
        y += ROW;
        if (mode == BuildingToolItem.FillMode.SHAPE) {
            BuildingToolItem.ShapeType shape = BuildingToolItem.getShapeType(tool);
            button(x, y, w, Component.translatable("gui.hundred_years_war.placeholder_fill.shape." + shape.name().toLowerCase(java.util.Locale.ROOT)), () -> {
                BuildingToolItem.ShapeType[] shapes = BuildingToolItem.ShapeType.values();
                // Advances to the next shape by ordinal, wrapping past the last one. Example: with
                // three shapes, ordinal 2 gives (2 + 1) % 3 = 0, the first.
                BuildingToolItem.ShapeType next = shapes[(shape.ordinal() + 1) % shapes.length];
                BuildingToolItem.setShapeType(tool, next);
                ClientPacketHandler.sendBuildingToolSetShapeType(next);
                rebuildWidgets();
            });
            y += ROW;
            // Radius buttons sit at the right of their row; the radius label drawn by contents is
            // kept to w - 70 wide so it ends before them. No rebuild follows, because the label
            // reads the stack every frame.
            button(x + w - 64, y, 30, Component.literal("-"), () -> changeRadius(-1));
            button(x + w - 30, y, 30, Component.literal("+"), () -> changeRadius(1));
            y += ROW;
            // The captured value is negated, so each click flips the current setting and the
            // rebuild shows the new label.
            boolean recognize = BuildingToolItem.shouldRecognizeExistingPlaceholders(tool);
            button(x, y, w, Component.translatable(recognize ? "gui.hundred_years_war.placeholder_fill.recognize_on"
                    : "gui.hundred_years_war.placeholder_fill.recognize_off"), () -> {
                BuildingToolItem.setRecognizeExistingPlaceholders(tool, !recognize);
                ClientPacketHandler.sendBuildingToolSetShapeRecognizeExisting(!recognize);
                rebuildWidgets();
            });
            y += ROW;
            boolean clear = BuildingToolItem.isShapeClearMode(tool);
            button(x, y, w, Component.translatable(clear ? "gui.hundred_years_war.placeholder_fill.clear_mode"
                    : "gui.hundred_years_war.placeholder_fill.fill_mode"), () -> {
                BuildingToolItem.setShapeClearMode(tool, !clear);
                ClientPacketHandler.sendBuildingToolSetShapeClearMode(!clear);
                rebuildWidgets();
            });
        } else {
            // Fill and Clear need both corners picked; with one or none they are inactive.
            boolean complete = BuildingToolItem.getFillFirstPos(tool) != null && BuildingToolItem.getFillSecondPos(tool) != null;
            // Two equal buttons with a 4-pixel gap. Example: a 260-wide panel gives w = 236 and
            // half = 116.
            int half = (w - 4) / 2;
            button(x, y, half, Component.translatable("gui.hundred_years_war.placeholder_fill.fill"), () -> {
                // True asks the server to fill the box and false to clear it; the screen closes
                // either way.
                ClientPacketHandler.sendBuildingToolPlaceholderOperation(true);
                onClose();
            }).active = complete;
            button(x + half + 4, y, half, Component.translatable("gui.hundred_years_war.placeholder_fill.clear"), () -> {
                ClientPacketHandler.sendBuildingToolPlaceholderOperation(false);
                onClose();
            }).active = complete;
            y += ROW;
            // Undo is active once a first corner exists; unlike reset it leaves the local stack
            // unchanged and closes the screen.
            button(x, y, half, Component.translatable("gui.hundred_years_war.placeholder_fill.undo"), () -> {
                ClientPacketHandler.sendBuildingToolUndoFillSelection();
                onClose();
            }).active = BuildingToolItem.getFillFirstPos(tool) != null;
            button(x + half + 4, y, half, Component.translatable("gui.hundred_years_war.placeholder_fill.reset"), () -> {
                ClientPacketHandler.sendBuildingToolResetFillSelection();
                // Reset also clears the corners and fill state on the local stack, so the rebuilt
                // screen disables Fill, Clear and Undo right away.
                BuildingToolItem.setFillFirstPos(tool, null);
                BuildingToolItem.setFillSecondPos(tool, null);
                BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.NONE);
                rebuildWidgets();
            });
        }
        button(UIStyle.getContentRight(left, panelWidth) - 60, UIStyle.getBottomButtonY(top, panelHeight), 60,
                Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    /**
     * The new radius is clamped to 1..MAX_SHAPE_RADIUS, and a click at a limit still sends the
     * unchanged value. Example: radius 1 with "-" gives 0, clamped back to 1.
     */
    private void changeRadius(int delta) {
        int radius = Mth.clamp(BuildingToolItem.getShapeRadius(tool) + delta, 1, BuildingToolItem.MAX_SHAPE_RADIUS);
        BuildingToolItem.setShapeRadius(tool, radius);
        ClientPacketHandler.sendBuildingToolSetShapeRadius(radius);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        // Starts one row down, past the mode button.
        int y = UIStyle.getContentTop(top) + ROW;
        if (BuildingToolItem.getFillMode(tool) == BuildingToolItem.FillMode.SHAPE) {
            // In shape mode this lands on the radius row (two rows down) with a 6-pixel offset, to
            // the left of the "-" and "+" buttons.
            label(g, Component.translatable("gui.hundred_years_war.placeholder_fill.radius", BuildingToolItem.getShapeRadius(tool)),
                    x, y + ROW + 6, w - 70, RetroUIStyle.TEXT);
        } else {
            // In area mode the corner lines sit below the Fill/Clear and Undo/Reset rows, 12
            // pixels apart.
            label(g, corner("first", BuildingToolItem.getFillFirstPos(tool)), x, y + ROW * 2 + 4, w, RetroUIStyle.MUTED);
            label(g, corner("second", BuildingToolItem.getFillSecondPos(tool)), x, y + ROW * 2 + 16, w, RetroUIStyle.MUTED);
        }
    }

    /**
     * Builds the key from the corner name, with an "_unset" variant when no position is stored;
     * the set variant passes the coordinates as arguments.
     */
    private static Component corner(String which, net.minecraft.core.BlockPos pos) {
        return pos == null
                ? Component.translatable("gui.hundred_years_war.placeholder_fill." + which + "_unset")
                : Component.translatable("gui.hundred_years_war.placeholder_fill." + which, pos.getX(), pos.getY(), pos.getZ());
    }
}
