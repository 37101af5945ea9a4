/*
 * Shown when the player uses a recruitment war flag: the pending order the flag stands for, one
 * line per unit type with its level and count, and the time left until the recruits arrive
 * (counted down on the client from the value the server sent). The order can be cancelled, which
 * sends RecruitmentFlagCancelPacket and closes the screen.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;

public class RecruitmentFlagScreen extends HywPanelScreen {
    /**
     * Pixel height of one unit-type line.
     */
    private static final int ROW_HEIGHT = 12;

    /**
     * The packet is kept whole: the order id, the entries and the starting time are all read from
     * it.
     */
    private final RecruitmentFlagScreenPacket packet;
    /**
     * Counted down locally, starting from the server's value clamped to at least 0, so the display
     * never goes negative.
     */
    private long remainingTicks;

    public RecruitmentFlagScreen(RecruitmentFlagScreenPacket packet) {
        // A null parent means closing returns to no earlier screen.
        super(null, Component.translatable("gui.hundred_years_war.recruitment_flag.title"), 260, 220);
        this.packet = packet;
        this.remainingTicks = Math.max(0L, packet.getRemainingTicks());
    }

    @Override
    protected void init() {
        super.init();
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        // Cancelling requires an order id; the screen closes right after sending.
        button(UIStyle.getContentLeft(left), buttonY, 100, Component.translatable("gui.hundred_years_war.recruitment_flag.cancel_order"), () -> {
            ClientPacketHandler.sendRecruitmentFlagCancel(packet.getOrderId());
            onClose();
        }).active = packet.getOrderId() != null;
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    /**
     * Decrements once per client tick and stops at 0; no further update comes from the server
     * while the screen is open.
     */
    @Override
    public void tick() {
        super.tick();
        if (remainingTicks > 0) {
            remainingTicks--;
        }
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        // At 20 ticks per second, 2530 ticks give 126 seconds, shown as 2 minutes and "06".
        long seconds = remainingTicks / 20;
        label(g, Component.translatable("gui.hundred_years_war.recruitment_flag.remaining", seconds / 60, String.format("%02d", seconds % 60)),
                x, y, w, RetroUIStyle.ACCENT);
        y += 16;
        List<RecruitmentOrderPacket.RecruitmentEntry> entries = packet.getEntries();
        if (entries.isEmpty()) {
            label(g, Component.translatable("gui.hundred_years_war.recruitment_flag.empty"), x, y, w, RetroUIStyle.MUTED);
            return;
        }
        // Rows that fit above the bottom buttons, at least 1; entries past that are not drawn,
        // because there is no scrolling.
        int maxRows = Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - y - 4) / ROW_HEIGHT);
        for (int i = 0; i < Math.min(entries.size(), maxRows); i++) {
            RecruitmentOrderPacket.RecruitmentEntry entry = entries.get(i);
            // The unit name comes from a translation key built from the unit type id. Level and
            // count take a 78-pixel column on the right.
            label(g, Component.translatable("recruitment.hundred_years_war.unit." + entry.unitTypeId()), x, y, w - 80, RetroUIStyle.TEXT);
            label(g, Component.translatable("gui.hundred_years_war.recruitment_flag.level_count", entry.level(), entry.quantity()),
                    x + w - 78, y, 78, RetroUIStyle.MUTED);
            y += ROW_HEIGHT;
        }
    }
}
