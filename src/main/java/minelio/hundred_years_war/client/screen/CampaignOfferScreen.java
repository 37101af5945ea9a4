/*
 * Shows one campaign offer in a panel and lets the player accept it. The offer tag is copied once,
 * and each tick its Id and Side are checked against the client campaign state. The screen closes
 * as soon as a quest with that Id appears, enables Accept only while the offer is still listed,
 * and re-queries the state every 40 ticks. The briefing text is wrapped and scrolled by a line
 * offset that mouseScrolled changes and contents clamps.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public final class CampaignOfferScreen extends HywPanelScreen {
    private final CompoundTag offer;
    private CustomButton accept;
    private int ticks, sentAt, offset;
    private boolean pending;
    public CampaignOfferScreen(Screen parent, CompoundTag offer) { super(parent, CampaignClientState.text("title"), 420, 212); this.offer = offer.copy(); }
    @Override protected void init() {
        super.init();
        // Two equal buttons share the width minus 14-pixel side margins and a 4-pixel gap; a
        // 420-wide panel gives each (420 - 32) / 2 = 194 pixels.
        int width = (this.panelWidth - 32) / 2;
        accept = button(left + 14, top + panelHeight - 30, width, CampaignClientState.text("accept"), () -> {
            // Setting pending and sentAt disables Accept until tick sees the quest appear or 40
            // ticks pass; the action string carries the offer's side after "accept:".
            pending = true; sentAt = ticks; CampaignClientState.action(offer.getUUID("Id"), "accept:" + offer.getString("Side"));
        });
        button(left + 18 + width, top + panelHeight - 30, width, CampaignClientState.text("close"), this::onClose);
    }
    @Override public void tick() {
        ticks++;
        // A quest with the offer's Id means the acceptance went through, so the screen closes
        // before the button state is touched.
        if (CampaignClientState.quests().stream().anyMatch(q -> q.getUUID("Id").equals(offer.getUUID("Id")))) {
            onClose();
            return;
        }
        // Re-enable the accept button if no answer arrived within 40 ticks
        if (pending && ticks - sentAt > 40) pending = false;
        boolean available = CampaignClientState.offers().stream().anyMatch(q -> q.getUUID("Id").equals(offer.getUUID("Id")) && q.getString("Side").equals(offer.getString("Side")));
        // Accept needs no pending request, the offer still listed with the same side, the player
        // in the dimension named by the offer, and no quest already accepted.
        accept.active = !pending && available && minecraft.player != null
                && minecraft.player.level().dimension().location().toString().equals(offer.getString("Dimension"))
                && CampaignClientState.quests().stream().noneMatch(q -> q.getString("Status").equals("accepted"));
        if (ticks % 40 == 0) CampaignClientState.query();
    }
    @Override protected void contents(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int x = left + 14, y = top + 30, w = panelWidth - 28, h = panelHeight - 70;
        UIStyle.drawInsetBox(g, x, y, w, h);
        label(g, Component.translatable("relation.npc." + offer.getString("Side")), x + 8, y + 8, w - 16, 0xfff0f0f0);
        Component briefing = CampaignClientState.text("offer." + offer.getString("Side")).copy().append("\n\n").append(CampaignClientState.text("reward.summary", Component.translatable("relation.npc." + offer.getString("Side"))));
        List<FormattedCharSequence> lines = font.split(briefing, Math.max(20, w - 16));
        // Lines are 11 pixels tall; with the 212-high panel h is 142, so (142 - 36) / 11 = 9 lines
        // show.
        int visible = Math.max(1, (h - 36) / 11);
        // mouseScrolled only stops offset at zero, so the upper bound of lines.size() - visible is
        // applied here every frame.
        offset = Math.max(0, Math.min(offset, Math.max(0, lines.size() - visible)));
        g.enableScissor(x + 4, y + 27, x + w - 4, y + h - 4);
        for (int i = offset; i < Math.min(lines.size(), offset + visible); i++)
            g.drawString(font, lines.get(i), x + 8, y + 28 + (i - offset) * 11, 0xfff0f0f0);
        g.disableScissor();
        if (lines.size() > visible) {
            int track = h - 36;
            int thumb = Math.max(8, track * visible / lines.size());
            // The thumb moves over track - thumb pixels in proportion to offset; with 20 lines and
            // 9 visible it is 106 * 9 / 20 = 47 tall, and offset 11 puts it at the bottom.
            int sy = y + 28 + (track - thumb) * offset / (lines.size() - visible);
            g.fill(x + w - 4, sy, x + w - 2, sy + thumb, 0xffb8b8b8);
        }
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        // The hit area matches the briefing box, and each wheel notch moves one line, scrolling up
        // lowering the offset.
        if (x >= left + 14 && x < left + panelWidth - 14 && y >= top + 30 && y < top + panelHeight - 40) {
            offset = Math.max(0, offset - (int)Math.signum(amount));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, amount);
    }
}
