/*
 * A yes/no dialog: a fixed 350x136 window centered on screen, with a title bar, the message
 * wrapped inside an inset box, and two buttons. Both buttons only report the choice to the
 * supplied callback; nothing here closes the screen or returns to the stored parent, so the
 * callback decides what to show next. init and render each recompute the same layout from the
 * current screen size, so the two must be changed together.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.screen.HywScreen;

public class CustomConfirmScreen extends HywScreen {

    private final Screen parent;
    private final Component message;
    private final ConfirmCallback callback;

    private CustomButton confirmButton;
    private CustomButton cancelButton;

    public CustomConfirmScreen(Screen parent, Component title, Component message, ConfirmCallback callback) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.callback = callback;
    }

    @Override
    protected void init() {
        super.init();

        int dialogWidth = 350;
        int dialogHeight = 136;
        int left = (this.width - dialogWidth) / 2;
        int top = (this.height - dialogHeight) / 2;
        // The 20-pixel-tall buttons sit 28 pixels above the dialog's bottom edge, leaving 8 pixels
        // below them.
        int buttonY = top + dialogHeight - 28;

        // Two 100-wide buttons are centered with an 8-pixel gap between them. Confirm spans
        // center-104 to center-4 and cancel spans center+4 to center+104.
        this.confirmButton = new CustomButton(
                left + dialogWidth / 2 - 104, buttonY, 100, 20,
                Component.translatable("ui.hundred_years_war.confirm_yes"),
                button -> callback.onConfirm(true)
        );
        this.addRenderableWidget(this.confirmButton);

        this.cancelButton = new CustomButton(
                left + dialogWidth / 2 + 4, buttonY, 100, 20,
                Component.translatable("ui.hundred_years_war.confirm_no"),
                button -> callback.onConfirm(false)
        );
        this.addRenderableWidget(this.cancelButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        int dialogWidth = 350;
        int dialogHeight = 136;
        int left = (this.width - dialogWidth) / 2;
        int top = (this.height - dialogHeight) / 2;

        UIStyle.drawWindowFrame(guiGraphics, left, top, dialogWidth, dialogHeight);
        UIStyle.drawTitleBar(guiGraphics, this.font, this.title, left, top, dialogWidth);

        // The inset box holding the message has 12-pixel side margins and is 48 pixels tall,
        // starting 30 pixels below the dialog top.
        UIStyle.drawInsetBox(guiGraphics, left + 12, top + 30, dialogWidth - 24, 48);

        // Vertically center the wrapped message inside the inset box
        List<FormattedCharSequence> lines = this.font.split(this.message, dialogWidth - 40);
        // The message is wrapped at 310 pixels, narrower than the 326-pixel box, and centered
        // vertically within a 36-pixel band. Example with a 9-pixel font: two lines take 18
        // pixels, so textY = top + 36 + 9. A message taller than 36 pixels starts at top + 36 and
        // extends downward.
        int textY = top + 36 + Math.max(0, (36 - lines.size() * this.font.lineHeight) / 2);
        for (FormattedCharSequence line : lines) {
            // Lines are centered on the screen's horizontal middle, which matches the dialog's
            // center to within a pixel because the dialog is centered too.
            guiGraphics.drawCenteredString(this.font, line, this.width / 2, textY, -986896);
            textY += this.font.lineHeight;
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    public interface ConfirmCallback {
        void onConfirm(boolean confirmed);
    }
}
