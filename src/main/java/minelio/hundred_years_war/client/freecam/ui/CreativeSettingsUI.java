/*
 * Shows a small centered window with one checkbox that toggles whether the creative player may
 * control all units, plus a close button and a wrapped tip. init computes the window position and
 * builds the widgets from it. render redraws the frame and tip first, then the widgets on top.
 * Toggling the checkbox updates the local creative settings, sends both creative flags to the
 * server, and shows a short action-bar message.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;

public class CreativeSettingsUI extends HywScreen {

    private static final int WINDOW_WIDTH = 220;
    private static final int WINDOW_HEIGHT = 140;

    /**
     * Top-left corner of the window. init recomputes it whenever the screen is initialised, for
     * example on resize, and render reads the stored values.
     */
    private int leftPos;
    private int topPos;

    private Checkbox controlAllCheckbox;

    public CreativeSettingsUI() {
        super(Component.translatable("ui.hundred_years_war.creative_settings.title"));
    }

    @Override
    protected void init() {
        super.init();

        // Centers the window on screen. On a 480x270 scaled screen this gives leftPos 130 and
        // topPos 65.
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int contentTop = UIStyle.getContentTop(topPos);

        // The checkbox starts from the current client-side value, so reopening the screen reflects
        // the last toggle.
        boolean initialValue = ClientCreativeModeSettings.canControlAllUnits();

        Component checkboxLabel = Component.translatable("ui.hundred_years_war.creative_settings.allow_control_all");
        this.controlAllCheckbox = Checkbox.builder(checkboxLabel, this.font)
                .pos(contentLeft, contentTop)
                .maxWidth(contentRight - contentLeft)
                .selected(initialValue)
                .onValueChange((checkbox, selected) -> handleControlToggle(selected))
                .build();
        this.addRenderableWidget(controlAllCheckbox);

        // The close button is right-aligned: its 60-pixel width ends exactly at the content's
        // right edge.
        this.addRenderableWidget(new CustomButton(
                contentRight - 60,
                UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT),
                60,
                20,
                Component.translatable("ui.hundred_years_war.close"),
                button -> this.onClose()
        ));
    }

    private void handleControlToggle(boolean newValue) {
        ClientCreativeModeSettings.setControlAllUnits(newValue);
        // The summon-friendly flag is read back and sent unchanged, because the update carries
        // both settings together.
        ClientPacketHandler.sendCreativeSettingsUpdate(
                ClientCreativeModeSettings.isSummonFriendly(),
                newValue
        );
        if (Minecraft.getInstance().player != null) {
            Component feedback = Component.translatable(newValue
                    ? "message.hundred_years_war.creative_control_all.enabled"
                    : "message.hundred_years_war.creative_control_all.disabled");
            // Passing true shows the message in the action bar above the hotbar instead of in
            // chat.
            Minecraft.getInstance().player.displayClientMessage(feedback, true);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        UIStyle.drawStandardWindow(guiGraphics, this.font, this.title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        int contentLeft = UIStyle.getContentLeft(leftPos);
        int contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        int wrapWidth = contentRight - contentLeft;

        // The tip starts 26 pixels below the content top, leaving room for the checkbox row above
        // it.
        int textY = UIStyle.getContentTop(topPos) + 26;
        Component description = Component.translatable("ui.hundred_years_war.creative_settings.allow_control_all.tip");
        // split wraps the tip to the content width. Each resulting line is drawn one font line
        // height below the previous one.
        for (FormattedCharSequence line : this.font.split(description, wrapWidth)) {
            UIStyle.drawString(guiGraphics, this.font, line, contentLeft, textY, -986896);
            textY += this.font.lineHeight;
        }

        // Called last so the checkbox and button are drawn over the window frame.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

}
