/*
 * Builds a centred settings dialog for building placement. It reads its starting values from
 * BuildingPlaceScreen's static cache getters and writes them back through the matching update
 * methods only when Confirm is pressed, so Cancel or Escape just returns to the parent screen and
 * discards edits. init creates the build-time box and then the checkboxes through addOption, which
 * gives each one a slot in a two-column, four-row page and records an OptionEntry so that render
 * can draw its label and paging can hide it. tick keeps the build-time controls' enabled state in
 * step with the two build-time checkboxes. The structureGroup flag locks terrain check on and
 * placement debug off, and it stops confirmSettings from writing those settings.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.screen.HywScreen;

public class BuildingMoreOptionsScreen extends HywScreen {
    private final Screen parentScreen;
    /**
     * When true, the dialog edits settings for a structure group: terrain check is shown forced on
     * and disabled, placement debug forced off and disabled, and confirmSettings skips writing
     * terrain check, placement debug and the connection layer.
     */
    private final boolean structureGroup;

    private EditBox buildTimeBox;
    private Checkbox enableBuildTimeCheckbox;
    private Checkbox useTemplateBuildTimeCheckbox;
    private Checkbox terrainCheckCheckbox;
    private Checkbox pauseAllSpawnPointsCheckbox;
    private Checkbox preserveAllPlaceholdersCheckbox;
    private Checkbox generateRoadsCheckbox;
    private Checkbox placementDebugCheckbox;
    private Button confirmButton;
    private Button cancelButton;
    private Button prevPageButton;
    private Button nextPageButton;
    /**
     * Zero-based page on show; it survives a re-run of init, where it is clamped against
     * totalPages.
     */
    private int currentPage = 0;
    private int totalPages = 1;

    private boolean lastUseTemplateBuildTimeState = false;

    private static final int WINDOW_WIDTH = 360;
    private static final int WINDOW_HEIGHT = 230;
    private static final int OPTIONS_PER_COLUMN = 4;
    /**
     * Eight options per page, in two columns of four rows; the seven options init adds fit on one
     * page, so totalPages stays 1 and both pager buttons stay inactive.
     */
    private static final int OPTIONS_PER_PAGE = OPTIONS_PER_COLUMN * 2;
    private static final int OPTION_ROW_HEIGHT = 25;
    private static final int OPTION_COLUMN_GAP = 16;
    private static final int OPTION_COLUMN_MARGIN_X = 20;
    private static final int OPTION_LABEL_OFFSET_X = 25;
    private static final int OPTIONS_START_Y = 60;

    /**
     * One entry per checkbox, in the order added; each entry's index decided its page, column and
     * row in addOption.
     */
    private final List<OptionEntry> optionEntries = new ArrayList<>();

    public BuildingMoreOptionsScreen(Screen parentScreen) {
        this(parentScreen, false);
    }

    public BuildingMoreOptionsScreen(Screen parentScreen, boolean structureGroup) {
        super(Component.translatable("gui.hundred_years_war.building_more_options.title"));
        this.parentScreen = parentScreen;
        this.structureGroup = structureGroup;
    }

    @Override
    public void tick() {
        super.tick();

        // The null checks cover a tick that comes before init has built the widgets. Re-evaluating
        // on every tick is what locks and unlocks the edit box as the checkboxes are toggled,
        // since no checkbox here is given a change callback.
        if (buildTimeBox != null && useTemplateBuildTimeCheckbox != null && enableBuildTimeCheckbox != null) {
            boolean buildTimeEnabled = enableBuildTimeCheckbox.selected();
            boolean currentUseTemplateTime = useTemplateBuildTimeCheckbox.selected();

            if (currentUseTemplateTime != lastUseTemplateBuildTimeState) {
                lastUseTemplateBuildTimeState = currentUseTemplateTime;
            }

            // The template-time checkbox matters only when build time is on, and the typed value
            // matters only when build time is on and template time is off; setEditable stops
            // typing, and active disables the widget itself.
            useTemplateBuildTimeCheckbox.active = buildTimeEnabled;
            buildTimeBox.setEditable(buildTimeEnabled && !currentUseTemplateTime);
            buildTimeBox.active = buildTimeEnabled && !currentUseTemplateTime;
        }
    }

    @Override
    protected void init() {
        super.init();

        // Window origin that centres the 360x230 dialog; render recomputes the same values, so the
        // two must stay in step.
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        buildTimeBox = new EditBox(this.font, startX + 70, startY + 35, 50, 20,
                Component.translatable("gui.hundred_years_war.building_more_options.build_time"));
        // Six characters plus the digits-only filter below limit the value to 0 through 999999;
        // the filter allows an empty box, and confirmSettings turns that into 0.
        buildTimeBox.setMaxLength(6);
        buildTimeBox.setValue(String.valueOf(BuildingPlaceScreen.getCachedBuildTime()));
        buildTimeBox.setHint(
                Component.translatable("gui.hundred_years_war.building_more_options.seconds"));
        buildTimeBox.setFilter(input -> input.matches("^\\d*$"));

        buildTimeBox.setTextColor(0xFFFFFF);
        buildTimeBox.setTextColorUneditable(0x808080);

        buildTimeBox.setTooltip(Tooltip.create(
                Component.translatable("gui.hundred_years_war.building_more_options.build_time_tooltip")));

        addRenderableWidget(buildTimeBox);

        boolean currentUseTemplateTime = BuildingPlaceScreen.getCachedUseTemplateBuildTime();

        // init can run again, for example after a resize; clearing here keeps checkboxes from an
        // earlier run out of the page and label lists.
        optionEntries.clear();

        // Each option takes the next index, so the call order below fixes its slot: indices 0 to 3
        // fill the left column top to bottom, and 4 to 6 fill the right column.
        int optionIndex = 0;

        this.enableBuildTimeCheckbox = addOption(optionIndex++,
                BuildingPlaceScreen.getCachedEnableBuildTime(),
                "gui.hundred_years_war.building_more_options.enable_build_time",
                startX, startY);

        this.useTemplateBuildTimeCheckbox = addOption(optionIndex++,
                currentUseTemplateTime,
                "gui.hundred_years_war.building_more_options.use_template_build_time",
                startX, startY);
        lastUseTemplateBuildTimeState = currentUseTemplateTime;

        // Sets the initial enabled state now rather than waiting for the first tick, so the first
        // frame already shows it correctly.
        useTemplateBuildTimeCheckbox.active = enableBuildTimeCheckbox.selected();
        buildTimeBox.setEditable(enableBuildTimeCheckbox.selected() && !currentUseTemplateTime);
        buildTimeBox.active = enableBuildTimeCheckbox.selected() && !currentUseTemplateTime;

        // A structure group always starts with terrain check on, whatever is cached.
        boolean currentCheckValue = this.structureGroup || BuildingPlaceScreen.getCachedTerrainCheck();
        this.terrainCheckCheckbox = addOption(optionIndex++,
                currentCheckValue,
                "gui.hundred_years_war.building_more_options.enable_terrain_check",
                startX, startY);

        boolean currentPauseAllValue = BuildingPlaceScreen.getCachedPauseAllSpawnPoints();
        this.pauseAllSpawnPointsCheckbox = addOption(optionIndex++,
                currentPauseAllValue,
                "gui.hundred_years_war.building_more_options.pause_all_spawn_points",
                startX, startY);

        boolean currentPreserveAllPlaceholders = BuildingPlaceScreen.getCachedPreserveAllPlaceholders();
        this.preserveAllPlaceholdersCheckbox = addOption(optionIndex++,
                currentPreserveAllPlaceholders,
                "gui.hundred_years_war.building_more_options.preserve_all_placeholders",
                startX, startY);

        boolean currentGenerateRoads = BuildingPlaceScreen.getCachedGenerateRoads();
        this.generateRoadsCheckbox = addOption(optionIndex++,
                currentGenerateRoads,
                "gui.hundred_years_war.building_more_options.generate_roads",
                startX, startY);

        // Placement debug always starts off for a structure group.
        this.placementDebugCheckbox = addOption(optionIndex++,
                !this.structureGroup && BuildingPlaceScreen.getCachedPlacementDebug(),
                "gui.hundred_years_war.building_more_options.placement_debug",
                startX, startY);

        if (this.structureGroup) {
            this.pauseAllSpawnPointsCheckbox.setTooltip(Tooltip.create(
                    Component.translatable("gui.hundred_years_war.building_more_options.group_pause_spawn_points")));
            this.terrainCheckCheckbox.active = false;
            this.terrainCheckCheckbox.setTooltip(Tooltip.create(
                    Component.translatable("gui.hundred_years_war.building_more_options.group_terrain_required")));
            this.placementDebugCheckbox.active = false;
            this.placementDebugCheckbox.setTooltip(Tooltip.create(
                    Component.translatable("gui.hundred_years_war.building_more_options.group_debug_unavailable")));
        }

        // With 7 entries and 8 per page, ceil(7 / 8.0) gives 1 page; Math.max keeps at least one
        // page even with no entries, and the clamp brings a page kept from an earlier init back
        // into range.
        totalPages = Math.max(1, (int) Math.ceil(optionEntries.size() / (double) OPTIONS_PER_PAGE));
        currentPage = Math.min(currentPage, totalPages - 1);
        updateOptionVisibility();

        this.confirmButton = Button.builder(Component.translatable("gui.hundred_years_war.common.confirm"),
                button -> confirmSettings())
                .pos(startX + WINDOW_WIDTH - 115, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build();
        addRenderableWidget(confirmButton);

        this.cancelButton = Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> this.onClose())
                .pos(startX + WINDOW_WIDTH - 60, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build();
        addRenderableWidget(cancelButton);

        this.prevPageButton = Button.builder(Component.literal("<"),
                button -> changePage(-1))
                .pos(startX + 10, startY + WINDOW_HEIGHT - 28)
                .size(18, 18)
                .build();
        addRenderableWidget(prevPageButton);

        this.nextPageButton = Button.builder(Component.literal(">"),
                button -> changePage(1))
                .pos(startX + 32, startY + WINDOW_HEIGHT - 28)
                .size(18, 18)
                .build();
        addRenderableWidget(nextPageButton);

        // Sets the pager buttons for the current page; with a single page, both stay inactive.
        updatePageButtons();
    }

    /**
     * Worked example for index 5: page 5 / 8 = 0, and slot 5 falls in column 1, row 1. columnWidth
     * is (360 - 40 - 16) / 2 = 152, so the checkbox sits at startX + 20 + 168 = startX + 188 and y
     * = startY + 60 + 25 = startY + 85. Its label starts 25 pixels to the right and gets 152 - 25
     * - 2 = 125 pixels before it scrolls. The checkbox gets an empty message because render draws
     * the label itself.
     */
    private Checkbox addOption(int index, boolean initialValue, String labelKey, int startX, int startY) {
        int page = index / OPTIONS_PER_PAGE;
        int indexOnPage = index % OPTIONS_PER_PAGE;
        int column = indexOnPage / OPTIONS_PER_COLUMN;
        int row = indexOnPage % OPTIONS_PER_COLUMN;
        int columnWidth = (WINDOW_WIDTH - (OPTION_COLUMN_MARGIN_X * 2) - OPTION_COLUMN_GAP) / 2;
        int columnX = startX + OPTION_COLUMN_MARGIN_X + column * (columnWidth + OPTION_COLUMN_GAP);
        int checkboxX = columnX;
        int checkboxY = startY + OPTIONS_START_Y + row * OPTION_ROW_HEIGHT;
        int labelX = checkboxX + OPTION_LABEL_OFFSET_X;
        int labelMaxWidth = Math.max(10, columnWidth - OPTION_LABEL_OFFSET_X - 2);

        Checkbox checkbox = Checkbox.builder(Component.empty(), this.font)
                .pos(checkboxX, checkboxY)
                .selected(initialValue)
                .build();
        addRenderableWidget(checkbox);
        optionEntries.add(new OptionEntry(checkbox, Component.translatable(labelKey), labelX, checkboxY + 5, labelMaxWidth, page));
        return checkbox;
    }

    /**
     * Moves by delta pages and ignores a move past the first or last page, then refreshes which
     * checkboxes show and which pager buttons are active.
     */
    private void changePage(int delta) {
        int nextPage = currentPage + delta;
        if (nextPage < 0 || nextPage >= totalPages) {
            return;
        }
        currentPage = nextPage;
        updateOptionVisibility();
        updatePageButtons();
    }

    private void updateOptionVisibility() {
        for (OptionEntry entry : optionEntries) {
            // Only visibility changes; hidden checkboxes keep their selection, so confirmSettings
            // still reads options on every page.
            boolean visible = entry.page == currentPage;
            entry.checkbox.visible = visible;
        }
    }

    private void updatePageButtons() {
        if (prevPageButton != null) {
            prevPageButton.active = currentPage > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.active = currentPage + 1 < totalPages;
        }
    }

    /**
     * Empty box text fails to parse and yields 0; the filter rules out signs and letters, and the
     * length cap keeps the digits within long range.
     */
    private void confirmSettings() {
        long buildTime = 0;
        try {
            buildTime = Long.parseLong(buildTimeBox.getValue());
        } catch (NumberFormatException e) {
            buildTime = 0;
        }

        // Everything goes to BuildingPlaceScreen's static setters in one place; nothing is written
        // before this point, which is why Cancel discards edits.
        BuildingPlaceScreen.updateBuildTime(buildTime);
        BuildingPlaceScreen.updateUseTemplateBuildTime(useTemplateBuildTimeCheckbox.selected());
        BuildingPlaceScreen.updateEnableBuildTime(enableBuildTimeCheckbox.selected());
        // Outside structure groups, the connection layer is always reset to false on confirm; this
        // screen has no control for it.
        if (!this.structureGroup) {
            BuildingPlaceScreen.updateConnectionLayer(false);
        }
        if (!this.structureGroup) {
            BuildingPlaceScreen.updateTerrainCheck(terrainCheckCheckbox.selected());
        }
        BuildingPlaceScreen.updatePauseAllSpawnPoints(pauseAllSpawnPointsCheckbox.selected());
        BuildingPlaceScreen.updatePreserveAllPlaceholders(preserveAllPlaceholdersCheckbox.selected());
        BuildingPlaceScreen.updateGenerateRoads(generateRoadsCheckbox.selected());
        if (!this.structureGroup) {
            BuildingPlaceScreen.updatePlacementDebug(placementDebugCheckbox.selected());
        }

        // Returns to the parent screen through onClose only after all writes are done.
        this.onClose();
    }

    @Override
    public void onClose() {
        // Reopens the parent instead of closing to the game, for both Cancel and Escape; nothing
        // happens if the screen has no client reference.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parentScreen);
        }
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // Black 2-pixel border, grey body, then a dark title bar 18 pixels tall inside a 2-pixel
        // inset.
        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, 0xFF4A4A4A);

        graphics.drawCenteredString(this.font, Component.translatable("gui.hundred_years_war.building_more_options.title_short"), this.width / 2, startY + 7,
                0xFFFFFF);

        // The build-time labels follow the same rule that tick uses for the edit box, so labels
        // and box grey out together.
        boolean buildTimeEnabled = enableBuildTimeCheckbox != null && enableBuildTimeCheckbox.selected();
        boolean useTemplateTime = useTemplateBuildTimeCheckbox != null && useTemplateBuildTimeCheckbox.selected();
        int buildTimeColor = (buildTimeEnabled && !useTemplateTime) ? 0xFFFFFF : 0x808080;
        graphics.drawString(this.font,
                Component.translatable("gui.hundred_years_war.building_more_options.build_time_label"),
                startX + 20, startY + 40, buildTimeColor);
        graphics.drawString(this.font,
                Component.translatable("gui.hundred_years_war.building_more_options.seconds_label"),
                startX + 125, startY + 40, buildTimeColor);

        // Labels for checkboxes on other pages are skipped, and disabled ones, such as the locked
        // options in a structure group, are drawn grey.
        for (OptionEntry entry : optionEntries) {
            if (!entry.checkbox.visible) {
                continue;
            }
            int color = entry.checkbox.active ? 0xFFFFFF : 0x808080;
            drawScrollingLabel(graphics, entry.label, entry.labelX, entry.labelY, entry.labelMaxWidth, color);
        }

        // The page number is shown one-based: page 0 of a single page passes 1 and 1 to the
        // translation.
        graphics.drawString(this.font,
                Component.translatable("gui.hundred_years_war.building_more_options.page", (currentPage + 1), totalPages),
                startX + 56, startY + WINDOW_HEIGHT - 24, 0xFFFFFF);

        // Widgets are drawn last so they appear on top of the panel fills.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawScrollingLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        UIStyle.drawScrollingClippedString(graphics, this.font, text, x, y, maxWidth, color, 1.0f);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this dialog is open.
        return false;
    }

    /**
     * Label position, width and page for one option, fixed when addOption creates it; render and
     * updateOptionVisibility only read it.
     */
    private static final class OptionEntry {
        private final Checkbox checkbox;
        private final Component label;
        private final int labelX;
        private final int labelY;
        private final int labelMaxWidth;
        private final int page;

        private OptionEntry(Checkbox checkbox, Component label, int labelX, int labelY, int labelMaxWidth, int page) {
            this.checkbox = checkbox;
            this.label = label;
            this.labelX = labelX;
            this.labelY = labelY;
            this.labelMaxWidth = labelMaxWidth;
            this.page = page;
        }
    }
}
