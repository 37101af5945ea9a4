/*
 * Draws a dialog over a UnitConfigScreen that works as a confirmation prompt when initial is null,
 * a plain text prompt when there are no choices, or a filterable pick list. Typing refilters the
 * choices by value or label. The row buttons show a window of the filtered list starting at
 * offset. Wheel, scrollbar dragging and arrow keys all move that window and end in updateRows.
 * Every way of finishing goes through submit, which returns to the parent and hands the value to
 * accept. If accept throws IllegalArgumentException, this dialog reopens with the message shown.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class UnitConfigDialog extends UnitConfigEditorScreen {
    private static final int ROW_HEIGHT = 14;

    record Choice(String value, Component label) {
    }

    private final Consumer<String> accept;
    private final List<Choice> choices;
    private final List<UnitConfigButton> rows = new ArrayList<>();
    private final boolean confirmation;
    /**
     * Empty until filterChoices first runs at the end of init.
     */
    private List<Choice> filtered = List.of();
    private String input;
    private Component error = Component.empty();

    /**
     * Index of the first visible choice; updateRows keeps it within 0 to max(0, filtered size -
     * rowCount).
     */
    private int offset;
    private int rowCount;
    private int listTop;
    private int listHeight;
    private int scrollbarX;
    /**
     * An index into filtered rather than into rows; -1 means nothing is picked by keyboard.
     */
    private int keyboardSelection = -1;
    private boolean draggingScrollbar;

    UnitConfigDialog(
            Screen parent,
            Component title,
            String initial,
            List<Choice> choices,
            Consumer<String> accept
    ) {
        // Panel heights: 76 for a confirmation, 86 for a plain text prompt, 220 for a list.
        super(parent, title, 320, choices.isEmpty() ? (initial == null ? 76 : 86) : 220);
        this.input = initial;
        this.choices = List.copyOf(choices);
        this.accept = accept;
        // confirm() passes a null initial, so it has no text box and its callback ignores the
        // submitted value.
        this.confirmation = initial == null;
    }

    // 创建确认移动实体配置操作的确认对话框。
    static UnitConfigDialog confirm(Screen parent, Component title, Runnable action) {
        return new UnitConfigDialog(parent, title, null, List.of(), value -> action.run());
    }

    // 按输入文本过滤移动实体配置候选项并刷新列表。
    private void filterChoices() {
        // Cleared because the filtered indices are about to change.
        this.keyboardSelection = -1;
        // A null input matches every choice; matching is case-insensitive, using Locale.ROOT.
        String query = this.input == null ? "" : this.input.toLowerCase(Locale.ROOT);
        this.filtered = this.choices.stream()
                .filter(choice -> choice.value.toLowerCase(Locale.ROOT).contains(query)
                        || choice.label.getString().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        this.updateRows();
    }

    @Override
    protected void init() {
        super.init();
        this.rows.clear();
        this.draggingScrollbar = false;
        this.listTop = this.top + 40;
        // With the 220 list panel this gives (220 - 80) / 14 = 10 rows, 140 pixels tall.
        this.rowCount = Math.max(1, (this.panelHeight - 80) / ROW_HEIGHT);
        this.listHeight = rowCount * ROW_HEIGHT;
        this.scrollbarX = this.left + this.panelWidth - 14;
        if (!this.confirmation) {
            EditBox box = new EditBox(
                    this.font, this.left + 9, this.top + 22, this.panelWidth - 18, ROW_HEIGHT, this.title
            );
            box.setBordered(false);
            box.setTextColor(0xFF242424);
            box.setTextColorUneditable(0xFF888888);
            box.setMaxLength(2048);
            // Restores the current input, so text survives when init re-runs after a failed
            // submit.
            box.setValue(this.input);
            // Every edit jumps back to the top of the list and clears any old error.
            box.setResponder(value -> {
                this.input = value;
                this.offset = 0;
                this.error = Component.empty();
                this.filterChoices();
            });
            this.addRenderableWidget(box);
            this.setInitialFocus(box);
        }
        if (!this.choices.isEmpty()) {
            for (int i = 0; i < this.rowCount; i++) {
                // Captured per row; the click reads filtered[offset + row] at click time, so it
                // follows scrolling.
                int row = i;
                UnitConfigButton button = new UnitConfigButton(
                        this.left + 8, this.listTop + i * ROW_HEIGHT, this.panelWidth - 26, ROW_HEIGHT, Component.empty(),
                        () -> {
                            // Hidden rows past the end of the filtered list do nothing.
                            if (this.offset + row < this.filtered.size()) {
                                this.submit(this.filtered.get(this.offset + row).value);
                            }
                        }
                ).leftAligned(true);
                this.rows.add(this.addRenderableWidget(button));
            }
        }
        int buttonWidth = (this.panelWidth - 16) / 2;
        this.button(this.left + 6, this.top + this.panelHeight - 18, buttonWidth,
                UnitConfigScreen.tr("confirm"), () -> this.submit(this.submissionValue()));
        this.button(this.left + 10 + buttonWidth, this.top + this.panelHeight - 18, buttonWidth,
                Component.translatable("gui.cancel"), this::onClose);
        // Also rebuilds the visible rows when init re-runs after an error, though the keyboard
        // selection is reset.
        this.filterChoices();
    }

    // 同步候选项滚动位置、可见性和选中状态。
    private void updateRows() {
        // For example, 25 matches and 10 rows allow offset 0 to 15; 3 matches force 0.
        this.offset = Math.max(0, Math.min(this.offset, Math.max(0, this.filtered.size() - this.rowCount)));
        for (int i = 0; i < this.rows.size(); i++) {
            UnitConfigButton button = this.rows.get(i);
            int index = this.offset + i;
            button.visible = index < this.filtered.size();
            // The underline marks the keyboard pick only while it is within the visible window.
            button.selected(index == this.keyboardSelection);
            if (button.visible) {
                button.setMessage(this.filtered.get(index).label);
            }
        }
    }

    // 提交当前移动实体配置选择或输入值。
    private void submit(String value) {
        try {
            // The parent is restored before accept runs, so a screen opened by accept stays open.
            // On failure, setScreen(this) re-runs init, and error survives because init does not
            // reset it.
            this.minecraft.setScreen(this.parent);
            this.accept.accept(value);
        } catch (IllegalArgumentException exception) {
            this.error = Component.literal(exception.getMessage() == null ? "Invalid value" : exception.getMessage());
            this.minecraft.setScreen(this);
        }
    }

    // 返回当前弹窗要提交的移动实体配置值。
    private String submissionValue() {
        // A keyboard pick takes priority over the typed text.
        return this.keyboardSelection >= 0 && this.keyboardSelection < this.filtered.size()
                ? this.filtered.get(this.keyboardSelection).value
                : this.input;
    }

    // 移动移动实体配置弹窗中的键盘选中项。
    private void moveKeyboardSelection(int direction) {
        if (this.filtered.isEmpty()) {
            return;
        }
        // The first press picks the first entry (down) or the last (up); later presses are clamped
        // at the ends and do not wrap.
        this.keyboardSelection = this.keyboardSelection < 0
                ? (direction > 0 ? 0 : this.filtered.size() - 1)
                : Math.max(0, Math.min(this.filtered.size() - 1, this.keyboardSelection + direction));
        // Scrolls just enough to keep the pick visible; for example, 10 rows, offset 0 and
        // selection 10 give offset 1.
        if (this.keyboardSelection < this.offset) {
            this.offset = this.keyboardSelection;
        } else if (this.keyboardSelection >= this.offset + this.rowCount) {
            this.offset = this.keyboardSelection - this.rowCount + 1;
        }
        this.updateRows();
    }

    @Override
    protected void frame(GuiGraphics graphics) {
        // The editor is drawn behind with the mouse at -1,-1 so nothing hovers. Its focused widget
        // is unfocused for that draw and refocused in finally, even if rendering throws.
        if (this.parent instanceof UnitConfigScreen editor) {
            GuiEventListener focused = editor.getFocused();
            if (focused != null) {
                focused.setFocused(false);
            }
            try {
                editor.render(graphics, -1, -1, 0.0F);
            } finally {
                if (focused != null) {
                    focused.setFocused(true);
                }
            }
        }
        super.frame(graphics);
    }

    @Override
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.confirmation) {
            this.panel(graphics, this.left + 6, this.top + 20, this.panelWidth - 12, 22);
            this.label(graphics, UnitConfigScreen.tr("confirm_hint"),
                    this.left + 10, this.top + 26, this.panelWidth - 20, 0xFF303030);
        } else {
            this.panel(graphics, this.left + 6, this.top + 20, this.panelWidth - 12, 16);
        }
        if (!this.choices.isEmpty()) {
            this.panel(graphics, this.left + 6, this.listTop - 2, this.panelWidth - 12, this.listHeight + 4);
            if (this.filtered.isEmpty()) {
                this.label(graphics, UnitConfigScreen.tr("empty"),
                        this.left + 10, this.listTop + 3, this.panelWidth - 24, 0xFF777777);
            }
            if (this.filtered.size() > this.rowCount) {
                graphics.fill(this.scrollbarX, this.listTop, this.scrollbarX + 6,
                        this.listTop + this.listHeight, 0xFFD2D2D2);
                int thumbHeight = this.thumbHeight();
                // Thumb travel is scaled by offset over the scroll range. For example, with 140
                // pixels, 25 matches and 10 rows, the thumb is 56 tall, and offset 15 puts its top
                // at 84, flush with the bottom. The branch guard keeps the divisor above zero.
                int thumbTop = this.listTop + this.offset * (this.listHeight - thumbHeight) / (this.filtered.size() - this.rowCount);
                graphics.fill(this.scrollbarX, thumbTop, this.scrollbarX + 6,
                        thumbTop + thumbHeight, 0xFF777777);
                graphics.fill(this.scrollbarX + 1, thumbTop + 1, this.scrollbarX + 5,
                        thumbTop + thumbHeight - 1, this.draggingScrollbar
                                ? 0xFFA0A0A0 : 0xFFBBBBBB);
            }
        }
        this.label(graphics, this.error, this.left + 6, this.top + this.panelHeight - 32,
                this.panelWidth - 12, 0xFF993333);
    }

    // 计算候选项滚动条滚动块高度。
    private int thumbHeight() {
        // Proportional to the visible share of the list, at least 8 pixels and at most the list
        // height.
        return Math.min(
                this.listHeight,
                Math.max(8, this.listHeight * this.rowCount / Math.max(1, this.filtered.size()))
        );
    }

    // 根据鼠标位置更新候选项滚动条偏移。
    private void scrollTo(double mouseY) {
        int travel = this.listHeight - this.thumbHeight();
        if (travel <= 0) {
            return;
        }
        // Centers the thumb on the pointer. For example, with travel 84, a pointer 70 below
        // listTop gives (70 - 28) / 84 = 0.5 and, for 25 matches and 10 rows, offset round(7.5) =
        // 8.
        double progress = (mouseY - this.listTop - this.thumbHeight() / 2.0) / travel;
        this.offset = (int) Math.round(Math.max(0.0, Math.min(1.0, progress))
                * (this.filtered.size() - this.rowCount));
        this.updateRows();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only active while a scrollbar is drawn, that is, when matches exceed the visible rows.
        if (button == 0 && this.filtered.size() > this.rowCount
                && mouseX >= this.scrollbarX && mouseX < this.scrollbarX + 6
                && mouseY >= this.listTop && mouseY < this.listTop + this.listHeight) {
            this.draggingScrollbar = true;
            this.scrollTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.draggingScrollbar && button == 0) {
            this.scrollTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.draggingScrollbar && button == 0) {
            this.draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.choices.isEmpty() || scrollY == 0.0) {
            return false;
        }
        // Wheel down (negative scrollY) shows one row further; updateRows then clamps the offset,
        // so scrolling past either end has no effect.
        this.offset += scrollY < 0.0 ? 1 : -1;
        this.updateRows();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Uses GLFW key codes: 264 is the down arrow and 265 is the up arrow.
        if (!this.choices.isEmpty() && (keyCode == 264 || keyCode == 265)) {
            this.moveKeyboardSelection(keyCode == 264 ? 1 : -1);
            return true;
        }
        // Enter or keypad Enter; a focused button handles the key itself. Otherwise the dialog
        // submits only from the text box or with a keyboard pick.
        if (keyCode == 257 || keyCode == 335) {
            if (this.getFocused() instanceof Button) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            if (this.getFocused() instanceof EditBox || this.keyboardSelection >= 0) {
                this.submit(this.submissionValue());
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
