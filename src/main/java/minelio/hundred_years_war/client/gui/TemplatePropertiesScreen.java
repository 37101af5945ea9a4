/*
 * Edits the properties of one saved template, opened from a template row's "..." button in
 * BuildingPlaceScreen: its id (a changed id renames the template on the server), display name,
 * natural generation switch and weight, connection layer depth, height range, surface placement,
 * and the custom attributes as one JSON object. The starting values come from the template's
 * metadata in TemplateManager. Save sends everything through
 * ClientPacketHandler.sendUpdateTemplateProperties and returns to the parent, which re-requests
 * the catalog and selects the template under its final id when the server's answer arrives.
 * Resource templates and ids missing from the catalog are shown but cannot be saved, since the
 * server refuses them. Cancel or Escape returns to the parent and discards edits.
 */
package minelio.hundred_years_war.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * Draws a fixed 360 by 250 window centred on the screen. init rebuilds every widget on open and
 * resize, and the widget fields hold the previous boxes so typed values survive; save reads those
 * boxes and the metadata fallbacks.
 */
public class TemplatePropertiesScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 360;
    private static final int WINDOW_HEIGHT = 250;
    /**
     * Left edge of the input boxes in the left column; labels there get FIELD_X - 24 pixels.
     */
    private static final int FIELD_X = 110;
    /**
     * Left edge of the right column's labels, next to the surface checkbox and the depth and max
     * height boxes.
     */
    private static final int RIGHT_COLUMN_X = 188;

    private final Screen parentScreen;
    /**
     * The id the screen was opened for; save sends it as the template to change, even when the id
     * box holds a new one.
     */
    private final String templateId;
    /**
     * Null when the id is not in the client's catalog.
     */
    private final TemplateMetadata metadata;

    private EditBox idBox;
    private EditBox nameBox;
    private Checkbox generationCheckbox;
    private Checkbox surfaceCheckbox;
    private EditBox weightBox;
    private EditBox connectionDepthBox;
    private EditBox minHeightBox;
    private EditBox maxHeightBox;
    private EditBox attributesBox;
    private Button saveButton;
    /**
     * Drawn in red below the attributes box; set by init for unknown or resource templates and by
     * a failed save.
     */
    private Component error = Component.empty();

    public TemplatePropertiesScreen(Screen parentScreen, String templateId) {
        super(Component.translatable("gui.hundred_years_war.template_properties.title"));
        this.parentScreen = parentScreen;
        this.templateId = templateId;
        TemplateManager manager = TemplateManager.getInstance();
        // Null also when the template manager is missing or no id was given.
        this.metadata = manager == null || templateId == null ? null : manager.getMetadata(templateId);
    }

    @Override
    protected void init() {
        super.init();
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        boolean known = metadata != null;

        // Values typed before a resize are carried over to the rebuilt boxes.
        idBox = textBox(startX + FIELD_X, startY + 28, 230, 128, idBox,
                "template_id", templateId == null ? "" : templateId);
        nameBox = textBox(startX + FIELD_X, startY + 50, 230, 64, nameBox,
                "name", known ? metadata.getName() : "");

        // Unknown templates default to generation off and surface placement on.
        generationCheckbox = checkbox(startX + 20, startY + 74, generationCheckbox,
                known && metadata.isGenerationEnabled());
        surfaceCheckbox = checkbox(startX + RIGHT_COLUMN_X, startY + 74, surfaceCheckbox,
                !known || metadata.isGenerateOnSurface());

        // Weight takes up to 6 digits; the filter rejects anything but digits, yet allows an empty
        // box, which save treats as no change.
        weightBox = textBox(startX + FIELD_X, startY + 100, 60, 6, weightBox,
                "generation_weight", String.valueOf(known ? metadata.getGenerationWeight() : 1));
        weightBox.setFilter(value -> value.matches("^\\d*$"));
        // Unknown templates default to a depth of 10.
        connectionDepthBox = textBox(startX + WINDOW_WIDTH - 70, startY + 100, 50, 4, connectionDepthBox,
                "connection_layer_depth", String.valueOf(known ? metadata.getConnectionLayerDepth() : 10));
        connectionDepthBox.setFilter(value -> value.matches("^\\d*$"));
        // Heights allow a leading minus; a lone "-" passes the filter but fails parsing, so save
        // keeps the stored height. Unknown templates default to -64 and 320. Nothing checks that
        // min is below max.
        minHeightBox = textBox(startX + FIELD_X, startY + 124, 60, 5, minHeightBox,
                "min_height", String.valueOf(known ? metadata.getMinGenerationHeight() : -64));
        minHeightBox.setFilter(value -> value.matches("^-?\\d*$"));
        maxHeightBox = textBox(startX + WINDOW_WIDTH - 70, startY + 124, 50, 5, maxHeightBox,
                "max_height", String.valueOf(known ? metadata.getMaxGenerationHeight() : 320));
        maxHeightBox.setFilter(value -> value.matches("^-?\\d*$"));

        // A long limit for the attributes JSON; the cursor goes to the start so the opening of a
        // long object is visible.
        attributesBox = textBox(startX + 20, startY + 162, WINDOW_WIDTH - 40, 262144, attributesBox,
                "custom_attributes", known ? attributesToJson(metadata.getCustomAttributes()) : "{}");
        attributesBox.moveCursorToStart();

        saveButton = addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.save"),
                        button -> save())
                .pos(startX + WINDOW_WIDTH - 115, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build());
        // Save is inactive for unknown and resource templates; save checks the same condition
        // again.
        saveButton.active = known && !metadata.isResourceTemplate();
        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                        button -> onClose())
                .pos(startX + WINDOW_WIDTH - 60, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build());

        // Only these two cases set the error here; otherwise an error from an earlier save stays
        // shown after a resize.
        if (!known) {
            error = Component.translatable("message.hundred_years_war.template_properties.not_found", String.valueOf(templateId));
        } else if (metadata.isResourceTemplate()) {
            error = Component.translatable("gui.hundred_years_war.template_properties.resource_readonly");
        }
    }

    /**
     * Box height is fixed at 18; the label key doubles as the box's narration message.
     */
    private EditBox textBox(int x, int y, int width, int maxLength, EditBox previous, String key, String initial) {
        EditBox box = new EditBox(this.font, x, y, width, 18,
                Component.translatable("gui.hundred_years_war.template_properties." + key));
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

    /**
     * Each value is deep copied so the edited object shares no elements with the metadata; Gson
     * stores a null value as JSON null. The result is compact, for example {"a":1}.
     */
    private static String attributesToJson(Map<String, JsonElement> attributes) {
        JsonObject object = new JsonObject();
        if (attributes != null) {
            attributes.forEach((key, value) -> object.add(key, value == null ? null : value.deepCopy()));
        }
        return object.toString();
    }

    /**
     * A blank id keeps the current one and a blank number box keeps the template's value; the
     * attributes must parse as one JSON object, otherwise nothing is sent and the error is shown.
     */
    private void save() {
        // Also guards against a click reaching save while the button is inactive.
        if (metadata == null || metadata.isResourceTemplate()) {
            return;
        }
        Map<String, JsonElement> attributes = new LinkedHashMap<>();
        try {
            // A blank box counts as an empty object. Malformed text throws a runtime exception
            // from Gson, caught below; valid JSON that is not an object, such as [1] or 5, is
            // refused too.
            JsonElement parsed = JsonParser.parseString(attributesBox.getValue().isBlank() ? "{}" : attributesBox.getValue());
            if (!parsed.isJsonObject()) {
                error = Component.translatable("gui.hundred_years_war.template_properties.invalid_attributes");
                return;
            }
            // Copied into an insertion-ordered map, so the attributes keep the order they were
            // typed in.
            for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
        } catch (RuntimeException e) {
            error = Component.translatable("gui.hundred_years_war.template_properties.invalid_attributes");
            return;
        }
        // A blank id box keeps the original id; any other trimmed text is sent as the new id, and
        // the server decides whether to rename.
        String requestedId = idBox.getValue().trim();
        // The name is only trimmed, so an empty name is sent as typed.
        ClientPacketHandler.sendUpdateTemplateProperties(templateId,
                requestedId.isEmpty() ? templateId : requestedId,
                nameBox.getValue().trim(),
                generationCheckbox.selected(),
                parse(weightBox, metadata.getGenerationWeight()),
                parse(connectionDepthBox, metadata.getConnectionLayerDepth()),
                parse(minHeightBox, metadata.getMinGenerationHeight()),
                parse(maxHeightBox, metadata.getMaxGenerationHeight()),
                surfaceCheckbox.selected(),
                attributes);
        // Leaves for the parent at once; the server's answer reaches the parent, not this screen.
        onClose();
    }

    /**
     * Falls back on empty text, a lone "-" and numbers outside int. Example: an emptied weight box
     * sends the metadata's weight, not the default shown for unknown templates.
     */
    private static int parse(EditBox box, int fallback) {
        try {
            return Integer.parseInt(box.getValue());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void onClose() {
        // Escape and Cancel both land here, so edits are discarded and the parent screen is shown
        // again.
        if (minecraft != null) {
            minecraft.setScreen(parentScreen);
        }
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panel are drawn first and super.render last, so the widgets appear on top
        // of the fills and labels.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // The same border, body and title bar fills as the other building tool dialogs.
        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, 0xFF4A4A4A);
        // The title is centred on the screen width, which is also the window's centre.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, startY + 7, 0xFFFFFF);

        label(graphics, "template_id", startX + 20, startY + 33, FIELD_X - 24);
        label(graphics, "name", startX + 20, startY + 55, FIELD_X - 24);
        // Checkbox labels start 25 pixels right of their boxes, since the checkboxes have empty
        // messages.
        label(graphics, "enable_generation", startX + 45, startY + 79, RIGHT_COLUMN_X - 50);
        label(graphics, "generate_on_surface", startX + RIGHT_COLUMN_X + 25, startY + 79, WINDOW_WIDTH - RIGHT_COLUMN_X - 30);
        label(graphics, "generation_weight", startX + 20, startY + 105, FIELD_X - 24);
        label(graphics, "connection_layer_depth", startX + RIGHT_COLUMN_X, startY + 105, WINDOW_WIDTH - RIGHT_COLUMN_X - 74);
        label(graphics, "min_height", startX + 20, startY + 129, FIELD_X - 24);
        label(graphics, "max_height", startX + RIGHT_COLUMN_X, startY + 129, WINDOW_WIDTH - RIGHT_COLUMN_X - 74);
        label(graphics, "custom_attributes", startX + 20, startY + 150, WINDOW_WIDTH - 40);

        // The error line sits between the attributes box and the bottom buttons, and scrolls when
        // too long for the window width.
        UIStyle.drawScrollingClippedString(graphics, this.font, error, startX + 20, startY + 190,
                WINDOW_WIDTH - 40, 0xFFAA2020, 1.0f);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void label(GuiGraphics graphics, String key, int x, int y, int maxWidth) {
        UIStyle.drawScrollingClippedString(graphics, this.font,
                Component.translatable("gui.hundred_years_war.template_properties." + key), x, y, maxWidth,
                0xFFFFFF, 1.0f);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the dialog is open.
        return false;
    }
}
