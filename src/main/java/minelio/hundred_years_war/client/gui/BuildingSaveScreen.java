/*
 * Names and saves the building captured by a building tool stack whose corners and entrance are
 * set. It asks for the template name, category and description, whether entities and block data
 * are captured, and the natural generation settings (switch, weight, connection layer depth,
 * height range, surface placement). Save sends "name|settings" through
 * ClientPacketHandler.sendBuildingToolSaveBuilding, where settings is a JSON object with the keys
 * BuildingToolActionPacket reads, then clears the local save state as the server does and closes.
 * Cancel or Escape goes back to BuildingSaveModeScreen, whose own cancel resets the tool. The
 * starting values are the server's defaults for a missing key.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.item.BuildingToolItem;

public class BuildingSaveScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 360;
    private static final int WINDOW_HEIGHT = 250;
    private static final int FIELD_X = 110;
    private static final int RIGHT_COLUMN_X = 188;

    private final ItemStack toolStack;

    private EditBox nameBox;
    private EditBox categoryBox;
    private EditBox descriptionBox;
    private Checkbox includeEntitiesCheckbox;
    private Checkbox includeBlockDataCheckbox;
    private Checkbox enableGenerationCheckbox;
    private Checkbox generateOnSurfaceCheckbox;
    private EditBox weightBox;
    private EditBox connectionDepthBox;
    private EditBox minHeightBox;
    private EditBox maxHeightBox;
    private Button saveButton;
    private Component error = Component.empty();

    public BuildingSaveScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.building_save.title"));
        this.toolStack = toolStack;
    }

    @Override
    protected void init() {
        super.init();
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // Values typed before a resize are carried over to the rebuilt boxes.
        nameBox = textBox(startX + FIELD_X, startY + 28, 230, 64, nameBox,
                "gui.hundred_years_war.building_save.name", "");
        // The name is the first part of "name|settings", so it may not contain the separator.
        nameBox.setFilter(value -> value.indexOf('|') < 0);
        nameBox.setResponder(value -> updateSaveButton());
        categoryBox = textBox(startX + FIELD_X, startY + 50, 230, 64, categoryBox,
                "gui.hundred_years_war.building_save.category", "");
        descriptionBox = textBox(startX + FIELD_X, startY + 72, 230, 256, descriptionBox,
                "gui.hundred_years_war.building_save.description", "");

        includeEntitiesCheckbox = checkbox(startX + 20, startY + 96, includeEntitiesCheckbox, false);
        includeBlockDataCheckbox = checkbox(startX + RIGHT_COLUMN_X, startY + 96, includeBlockDataCheckbox, true);
        enableGenerationCheckbox = checkbox(startX + 20, startY + 120, enableGenerationCheckbox, false);
        generateOnSurfaceCheckbox = checkbox(startX + RIGHT_COLUMN_X, startY + 120, generateOnSurfaceCheckbox, true);

        weightBox = textBox(startX + FIELD_X, startY + 146, 60, 6, weightBox,
                "gui.hundred_years_war.building_save.generation_weight", "1");
        weightBox.setFilter(value -> value.matches("^\\d*$"));
        connectionDepthBox = textBox(startX + WINDOW_WIDTH - 70, startY + 146, 50, 4, connectionDepthBox,
                "gui.hundred_years_war.building_save.connection_layer_depth", "10");
        connectionDepthBox.setFilter(value -> value.matches("^\\d*$"));
        minHeightBox = textBox(startX + FIELD_X, startY + 170, 60, 5, minHeightBox,
                "gui.hundred_years_war.building_save.min_height", "-64");
        minHeightBox.setFilter(value -> value.matches("^-?\\d*$"));
        maxHeightBox = textBox(startX + WINDOW_WIDTH - 70, startY + 170, 50, 5, maxHeightBox,
                "gui.hundred_years_war.building_save.max_height", "320");
        maxHeightBox.setFilter(value -> value.matches("^-?\\d*$"));

        saveButton = addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.save"),
                        button -> save())
                .pos(startX + WINDOW_WIDTH - 115, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                        button -> onClose())
                .pos(startX + WINDOW_WIDTH - 60, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build());

        setInitialFocus(nameBox);
        updateSaveButton();
        updateGenerationFields();
    }

    private EditBox textBox(int x, int y, int width, int maxLength, EditBox previous, String key, String initial) {
        EditBox box = new EditBox(this.font, x, y, width, 18, Component.translatable(key));
        box.setMaxLength(maxLength);
        box.setValue(previous != null ? previous.getValue() : initial);
        return addRenderableWidget(box);
    }

    private Checkbox checkbox(int x, int y, Checkbox previous, boolean initial) {
        // The label is drawn by render, so the checkbox itself gets an empty message.
        return addRenderableWidget(Checkbox.builder(Component.empty(), this.font)
                .pos(x, y)
                .selected(previous != null ? previous.selected() : initial)
                .build());
    }

    @Override
    public void tick() {
        super.tick();
        // No checkbox has a change callback, so the generation fields follow the switch here.
        updateGenerationFields();
    }

    /**
     * Weight, connection depth, height range and surface placement only matter while natural
     * generation is on.
     */
    private void updateGenerationFields() {
        if (enableGenerationCheckbox == null) {
            return;
        }
        boolean generation = enableGenerationCheckbox.selected();
        for (EditBox box : new EditBox[]{weightBox, connectionDepthBox, minHeightBox, maxHeightBox}) {
            box.setEditable(generation);
            box.active = generation;
        }
        generateOnSurfaceCheckbox.active = generation;
    }

    private void updateSaveButton() {
        if (saveButton != null && nameBox != null) {
            saveButton.active = !nameBox.getValue().isBlank();
        }
    }

    /**
     * A blank number box takes the server's default; a height range given upside down is refused
     * with a message instead of being sent.
     */
    private void save() {
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) {
            return;
        }
        int minHeight = parse(minHeightBox, -64);
        int maxHeight = parse(maxHeightBox, 320);
        if (minHeight > maxHeight) {
            error = Component.translatable("gui.hundred_years_war.building_save.invalid_height_range");
            return;
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("category", categoryBox.getValue().trim());
        settings.addProperty("description", descriptionBox.getValue().trim());
        settings.addProperty("includeEntities", includeEntitiesCheckbox.selected());
        settings.addProperty("includeBlockData", includeBlockDataCheckbox.selected());
        settings.addProperty("enableGeneration", enableGenerationCheckbox.selected());
        settings.addProperty("generationWeight", parse(weightBox, 1));
        settings.addProperty("connectionLayerDepth", parse(connectionDepthBox, 10));
        settings.addProperty("minHeight", minHeight);
        settings.addProperty("maxHeight", maxHeight);
        settings.addProperty("generateOnSurface", generateOnSurfaceCheckbox.selected());

        ClientPacketHandler.sendBuildingToolSaveBuilding(name, settings.toString());
        // The server clears the save state of its copy once the capture starts; the local copy
        // follows so the next right-click starts a new selection.
        BuildingToolItem.resetSaveState(toolStack);
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    private static int parse(EditBox box, int fallback) {
        try {
            return Integer.parseInt(box.getValue());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void onClose() {
        // Back to the choice between saving a new building and overwriting one; the save state is
        // kept until that screen is cancelled.
        if (minecraft != null) {
            minecraft.setScreen(new BuildingSaveModeScreen(toolStack));
        }
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // The same border, body and title bar fills as the other building tool dialogs.
        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, 0xFF4A4A4A);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, startY + 7, 0xFFFFFF);

        label(graphics, "name", startX + 20, startY + 33, FIELD_X - 24, true);
        label(graphics, "category", startX + 20, startY + 55, FIELD_X - 24, true);
        label(graphics, "description", startX + 20, startY + 77, FIELD_X - 24, true);
        label(graphics, "include_entities", startX + 45, startY + 101, RIGHT_COLUMN_X - 50, true);
        label(graphics, "include_block_data", startX + RIGHT_COLUMN_X + 25, startY + 101, WINDOW_WIDTH - RIGHT_COLUMN_X - 30, true);
        label(graphics, "enable_generation", startX + 45, startY + 125, RIGHT_COLUMN_X - 50, true);
        boolean generation = enableGenerationCheckbox != null && enableGenerationCheckbox.selected();
        label(graphics, "generate_on_surface", startX + RIGHT_COLUMN_X + 25, startY + 125, WINDOW_WIDTH - RIGHT_COLUMN_X - 30, generation);
        label(graphics, "generation_weight", startX + 20, startY + 151, FIELD_X - 24, generation);
        label(graphics, "connection_layer_depth", startX + RIGHT_COLUMN_X, startY + 151, WINDOW_WIDTH - RIGHT_COLUMN_X - 74, generation);
        label(graphics, "min_height", startX + 20, startY + 175, FIELD_X - 24, generation);
        label(graphics, "max_height", startX + RIGHT_COLUMN_X, startY + 175, WINDOW_WIDTH - RIGHT_COLUMN_X - 74, generation);

        UIStyle.drawScrollingClippedString(graphics, this.font, error, startX + 20, startY + 198,
                WINDOW_WIDTH - 40, 0xFFAA2020, 1.0f);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void label(GuiGraphics graphics, String key, int x, int y, int maxWidth, boolean enabled) {
        UIStyle.drawScrollingClippedString(graphics, this.font,
                Component.translatable("gui.hundred_years_war.building_save." + key), x, y, maxWidth,
                enabled ? 0xFFFFFF : 0x808080, 1.0f);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
