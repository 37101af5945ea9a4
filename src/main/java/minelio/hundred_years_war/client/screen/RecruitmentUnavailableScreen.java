/*
 * A message screen telling the player that recruitment is disabled, with a single OK button.
 * render draws a centred title and the message wrapped to a width that depends on the screen size.
 * OK and closing both return to the screen that opened it.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class RecruitmentUnavailableScreen extends HywScreen {
    private static final int CONTENT_WIDTH = 320;

    private final Screen parent;

    public RecruitmentUnavailableScreen(Screen parent) {
        super(Component.translatable("gui.hundred_years_war.recruitment.disabled.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        // The button sits 42 px below the vertical centre, under the message lines, which start 10
        // px above the centre.
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.ok"), button -> this.minecraft.setScreen(parent))
                .bounds((this.width - buttonWidth) / 2, this.height / 2 + 42, buttonWidth, 20)
                .build());
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // The wrap width is the screen width minus 40, clamped to the range 120 to 320. A 200 px
        // wide screen wraps at 160, a 500 px one at 320, and a 100 px one at 120.
        int contentWidth = Math.min(CONTENT_WIDTH, Math.max(120, this.width - 40));
        int titleY = this.height / 2 - 42;
        graphics.drawCenteredString(this.font, this.title, this.width / 2, titleY, 0xFFFFFF);

        Component message = Component.translatable("gui.hundred_years_war.recruitment.disabled.message");
        List<FormattedCharSequence> lines = this.font.split(message, contentWidth);
        int textY = this.height / 2 - 10;
        for (FormattedCharSequence line : lines) {
            graphics.drawCenteredString(this.font, line, this.width / 2, textY, 0xE0E0E0);
            // Each wrapped line is placed one font line plus 2 px below the previous one.
            textY += font.lineHeight + 2;
        }
        // Called last so the OK button is drawn over the background and text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
