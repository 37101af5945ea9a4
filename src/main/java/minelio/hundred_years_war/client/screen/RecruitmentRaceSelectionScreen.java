/*
 * A modal picker that lets the player choose one race id from a fixed list and hands the choice
 * back to the recruitment cart screen that opened it. init lays out a search box, a scrolling list
 * of race rows and confirm and cancel buttons, and every edit of the search text rebuilds the rows
 * from getFilteredRaceIds. Clicking a row only sets the shared selectedRaceId; rows read it to
 * draw their highlight and tick reads it to enable confirm. Confirm passes the id to the parent's
 * applyRaceSelection and then returns to the parent, while cancel or closing returns without
 * applying anything.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.utils.HywRaceRegistry;

public class RecruitmentRaceSelectionScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 244;
    private static final int WINDOW_HEIGHT = 196;
    private static final int SEARCH_HEIGHT = 16;
    private static final int LIST_HEIGHT = 102;
    private static final int ENTRY_HEIGHT = 24;
    /**
     * The list's visible area starts 3 px below listY and ends 4 px above listY + LIST_HEIGHT, so
     * it is 102 - 3 - 4 = 95 px tall and sits inside the inset box drawn in render.
     */
    private static final int LIST_VIEW_TOP_INSET = 3;
    private static final int LIST_VIEW_BOTTOM_INSET = 4;
    /**
     * Rows are 12 px narrower than the widget. Each row's fill is then drawn from 4 px left of the
     * row start to 8 px short of the row end.
     */
    private static final int LIST_ROW_WIDTH_REDUCTION = 12;
    private static final int LIST_ROW_LEFT_SHIFT = 4;
    private static final int LIST_ROW_RIGHT_INSET = 8;

    private final RecruitmentCartScreen parent;
    /**
     * Copied in the constructor, so later changes to the caller's list do not alter what this
     * screen shows.
     */
    private final List<String> raceIds;
    /**
     * May be null or blank, in which case the confirm button stays inactive.
     */
    private String selectedRaceId;
    /**
     * Kept outside the EditBox so the typed filter survives init running again, for example after
     * a resize, when the search box is rebuilt.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    private RaceListWidget raceListWidget;
    private EntityControlUiHelper.CompactButton confirmButton;
    private EntityControlUiHelper.CompactButton cancelButton;

    public RecruitmentRaceSelectionScreen(RecruitmentCartScreen parent, List<String> raceIds, String selectedRaceId) {
        super(Component.translatable("gui.hundred_years_war.recruitment.race_select_title"));
        this.parent = parent;
        this.raceIds = new ArrayList<>(raceIds);
        this.selectedRaceId = selectedRaceId;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once on the same screen, so old widgets are removed before new
        // ones are added.
        clearWidgets();

        // The window is centred. With listWidth = 244 - 36 = 208 and listX = left + 18, the search
        // box and list keep an 18 px margin on each side.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int listX = left + 18;
        int searchY = top + 46;
        int listY = searchY + SEARCH_HEIGHT + 6;
        int listWidth = WINDOW_WIDTH - 36;
        int buttonY = top + WINDOW_HEIGHT - 28;

        searchBox = new EditBox(this.font, listX, searchY, listWidth, SEARCH_HEIGHT, Component.translatable("gui.hundred_years_war.recruitment.search"));
        searchBox.setMaxLength(64);
        // The saved query is restored before the responder is attached, so restoring it does not
        // trigger a refresh; the list is built once at the end of init.
        searchBox.setValue(searchQuery);
        searchBox.setResponder(value -> {
            searchQuery = value;
            refreshRaceList();
        });
        addRenderableWidget(searchBox);

        // Both buttons are right-aligned: confirm spans left+124 to left+176, and cancel spans
        // left+182 to left+236, leaving 8 px to the window edge.
        confirmButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 120, buttonY, 52, 18, Component.translatable("gui.hundred_years_war.recruitment.confirm_submit"), button -> confirmSelection());
        addRenderableWidget(confirmButton);
        cancelButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 62, buttonY, 54, 18, CommonComponents.GUI_CANCEL, button -> onClose());
        addRenderableWidget(cancelButton);

        // The list is not registered as a screen widget, so render draws it and the mouse handlers
        // below forward input to it. Its real height comes from bottom - top inside its
        // constructor, not from the 95 argument.
        raceListWidget = new RaceListWidget(this.minecraft, listWidth, 95, listY + LIST_VIEW_TOP_INSET, listY + LIST_HEIGHT - LIST_VIEW_BOTTOM_INSET, ENTRY_HEIGHT);
        raceListWidget.setLeftPos(listX);
        // The responder's earlier refresh calls returned early because the list did not exist yet,
        // so the rows are filled here.
        refreshRaceList();
    }

    @Override
    public void tick() {
        super.tick();
        if (confirmButton != null) {
            // Re-evaluated every tick, so the button turns on as soon as a row is clicked.
            confirmButton.active = selectedRaceId != null && !selectedRaceId.isBlank();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int listX = left + 18;
        // Must stay equal to init's listY, which is top + 46 + 16 + 6 = top + 68.
        int listY = top + 68;
        int listWidth = WINDOW_WIDTH - 36;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, this.font, this.title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, WINDOW_HEIGHT - 34);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.race"), listX, contentY + 6, 0xFFF0F0F0, 0.85F);
        // The inset box is 196 - 94 = 102 px tall, matching LIST_HEIGHT, so the list's 3 px and 4
        // px insets fall inside it.
        EntityControlUiHelper.drawInsetBox(graphics, listX, listY, listWidth, WINDOW_HEIGHT - 94);

        // The filter is re-run every frame here rather than checking the list's entries. An empty
        // result shows the "no races" text in place of the list.
        if (getFilteredRaceIds().isEmpty()) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.no_races"), listX + listWidth / 2, listY + (WINDOW_HEIGHT - 94) / 2 - 4, 0xFFB8B8B8, 0.85F);
        } else if (raceListWidget != null) {
            raceListWidget.render(graphics, mouseX, mouseY, partialTick);
        }

        // Drawn last so the search box and buttons paint over the frame.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Registered widgets such as the search box and buttons get the click first. The list only
        // sees clicks none of them handled.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (raceListWidget != null && raceListWidget.isMouseOver(mouseX, mouseY) && raceListWidget.mouseClicked(mouseX, mouseY, button)) {
            // Makes the list the focused element, which takes focus away from the search box after
            // a row click.
            setFocused(raceListWidget);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // Scrolling goes to the list only while the cursor is over it; otherwise the default
        // handling applies.
        if (raceListWidget != null && raceListWidget.isMouseOver(mouseX, mouseY) && raceListWidget.mouseScrolled(mouseX, mouseY, horizontalAmount, delta)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // No hover check here, so a drag that began on the list, such as on its scrollbar, keeps
        // working when the cursor leaves it.
        if (raceListWidget != null && raceListWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (raceListWidget != null) {
            // Always forwarded and its result ignored, so the list can end a drag even when
            // another element handles the release.
            raceListWidget.mouseReleased(mouseX, mouseY, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    private void confirmSelection() {
        // The confirm button is only active when tick found a non-blank selection.
        parent.applyRaceSelection(selectedRaceId);
        onClose();
    }

    private List<String> getFilteredRaceIds() {
        String query = normalize(searchQuery);
        if (query.isEmpty()) {
            // With no query, the backing list itself is returned, not a copy.
            return raceIds;
        }
        List<String> filtered = new ArrayList<>();
        for (String raceId : raceIds) {
            String translated = normalize(Component.translatable(HywRaceRegistry.getTranslationKey(raceId)).getString());
            // A race matches if the query is found in either its translated name or its raw id,
            // both normalised. A query of " Ab " becomes "ab" and matches any name or id
            // containing "ab" in any case.
            if (translated.contains(query) || normalize(raceId).contains(query)) {
                filtered.add(raceId);
            }
        }
        return filtered;
    }

    private void refreshRaceList() {
        if (raceListWidget == null) {
            return;
        }
        List<RaceEntry> entries = new ArrayList<>();
        for (String raceId : getFilteredRaceIds()) {
            entries.add(new RaceEntry(raceId));
        }
        raceListWidget.setEntries(entries);
    }

    private String normalize(String text) {
        // Null becomes "", so a null query counts as empty and shows every race.
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    private class RaceListWidget extends ContainerObjectSelectionList<RaceEntry> {
        private RaceListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The height argument is ignored; the visible height is taken from bottom - top.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        private void setLeftPos(int leftPos) {
            this.setX(leftPos);
        }

        @Override
        public int getRowWidth() {
            return this.width - LIST_ROW_WIDTH_REDUCTION;
        }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar is placed 6 px in from the widget's right edge, inside the 12 px the
            // rows give up.
            return this.getX() + this.width - 6;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // A plain rectangle test with inclusive edges, used by the screen to decide whether
            // clicks and scrolls go to the list.
            return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
        }

        private void setEntries(List<RaceEntry> entries) {
            this.replaceEntries(entries);
            // Re-applying the current scroll offset after replacing entries makes the setter clamp
            // it to the new content, which may be shorter after filtering.
            this.setScrollAmount(this.getScrollAmount());
        }
    }

    private class RaceEntry extends ContainerObjectSelectionList.Entry<RaceEntry> {
        private final String raceId;

        private RaceEntry(String raceId) {
            this.raceId = raceId;
        }

        @Override
        public @NotNull List<? extends GuiEventListener> children() {
            // Rows hold no child widgets and provide no narration. Clicks are handled directly in
            // mouseClicked.
            return List.of();
        }

        @Override
        public @NotNull List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int rowLeft = left - LIST_ROW_LEFT_SHIFT;
            int rowRight = left + width - LIST_ROW_RIGHT_INSET;
            boolean selected = raceId.equals(selectedRaceId);
            // The selected row takes priority over hover, and hover over the plain background.
            int fill = selected ? 0xAA5A5A5A : hovered ? 0x88383838 : 0x66303030;
            // Ending at top + height - 1 leaves a 1 px gap between the 24 px rows.
            graphics.fill(rowLeft + 1, top, rowRight, top + height - 1, fill);
            int textX = rowLeft + 6;
            // The text has 6 px padding on each side of the filled row, so its width is the row
            // width minus 12.
            int textWidth = rowRight - textX - 6;
            // The translated name is drawn at the top of the row and the raw id 10 px below it, in
            // a brighter colour when selected.
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.translatable(HywRaceRegistry.getTranslationKey(raceId)), textX, top + 4, textWidth, selected ? 0xFFFFFF : 0xD9D9D9, 1.0F);
            EntityControlUiHelper.drawScrollingClippedString(graphics, font, Component.literal(raceId), textX, top + 14, textWidth, selected ? 0xA4F0A4 : 0x8E8E8E, 1.0F);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button selects. The choice is stored in the screen's selectedRaceId
            // rather than in the list's own selection, and returning true marks the click as
            // handled.
            if (button == 0) {
                selectedRaceId = raceId;
                return true;
            }
            return false;
        }
    }
}
