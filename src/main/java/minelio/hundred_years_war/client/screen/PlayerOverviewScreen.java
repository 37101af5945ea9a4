/*
 * Shows the local player's overview panel. The left column holds the name, a live player model,
 * health and level. The right column holds a reputation bar and a paged list of tags. The
 * reputation and tag data come from ArmyClientState.recruitment, refreshed by sending a
 * recruitment query when the screen opens and again every 40 ticks. Paging state is a single page
 * index. It is clamped both when the buttons change it and on every draw, so it stays valid when a
 * refresh shrinks the tag list.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.army.ArmyClientState;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;

public class PlayerOverviewScreen extends HywPanelScreen {
    private int ticks;
    private int page;

    public PlayerOverviewScreen() {
        // The null first argument is the parent; the panel is 392 by 292 px.
        super(null, text("overview"), 392, 292);
    }

    @Override
    protected void init() {
        super.init();
        button(left + panelWidth - 94, top + panelHeight - 32, 78, text("back"), this::onClose);
        // The page buttons clamp on click. Next uses maxPage at the moment of the click, so it
        // never moves past the last page of the data it has.
        button(left + 140, top + panelHeight - 32, 28, Component.literal("‹"), () -> page = Math.max(0, page - 1));
        button(left + 172, top + panelHeight - 32, 28, Component.literal("›"), () -> page = Math.min(page + 1, maxPage()));
        query();
    }

    private void query() {
        ArmyClientState.send(ArmyActionPacket.Action.RECRUITMENT_QUERY, null, List.of(), "", null, 0);
    }

    private int rows() {
        // With the default height of 292 this is (292 - 155) / 20 = 6 rows. It is never below 1,
        // so maxPage never divides by zero.
        return Math.max(1, (panelHeight - 155) / 20);
    }

    private int maxPage() {
        // 8 is the NBT string tag type. Example: 13 tags at 6 rows give 12 / 6 = 2, so pages 0..2.
        // An empty list gives -1 / 6 = 0, because Java division truncates toward zero.
        return Math.max(0, (ArmyClientState.recruitment.getList("Tags", Tag.TAG_STRING).size() - 1) / rows());
    }

    @Override
    public void tick() {
        // The counter is pre-incremented, so the first repeat query goes out on the 40th tick
        // after opening, following the one sent from init.
        if (++ticks % 40 == 0) {
            query();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int tooltipLeft = left + 138;
        int tooltipRight = left + panelWidth - 16;
        // The hover zone matches the reputation box, x from left+132 to right+6 and y top+32 to
        // top+74, widened by 6 px on each side horizontally.
        if (mouseX >= tooltipLeft - 6 && mouseX < tooltipRight + 6 && mouseY >= top + 32 && mouseY < top + 74) {
            // The wrap width is kept between 40 and 280 px, and also at most width - 20 on narrow
            // screens.
            graphics.renderTooltip(font, font.split(text("reputation_help"), Math.max(40, Math.min(280, width - 20))), mouseX, mouseY);
        }
    }

    @Override
    protected void contents(GuiGraphics g, int mx, int my, float delta) {
        int splitRight = left + 126;
        int right = left + panelWidth - 16;
        int panelInset = 6;
        g.fill(left + 14, top + 34, splitRight - panelInset, top + panelHeight - 44, 0xAA181B1E);
        if (minecraft.player != null) {
            Component name = minecraft.player.getDisplayName();
            label(g, name, left + 20, top + 44, 94, 0xE4D3AE);

            int modelCenter = left + 68;
            // For the default height this is top + 166, because panelHeight - 90 = 202 is larger.
            // Shorter panels move the model up.
            int modelBottom = top + Math.min(panelHeight - 90, 166);
            // The scissor keeps the mouse-following model inside the left column. The render state
            // is restored before the scissor ends, so the labels after it draw normally.
            g.enableScissor(left + 16, top + 60, splitRight - panelInset - 2, top + panelHeight - 76);
            RenderingEntityTracker.runWithPreviewRendering(() -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, modelCenter - 46, modelBottom - 100, modelCenter + 46, modelBottom, 38,
                    0.0625F, mx, my, minecraft.player));
            EntityControlUiHelper.restoreGuiRenderState(g);
            g.disableScissor();
            // Health and max health are rounded up, so 0.5 hearts left still shows as 1.
            label(g, text("player_health", (int) Math.ceil(minecraft.player.getHealth()), (int) Math.ceil(minecraft.player.getMaxHealth())),
                    left + 20, top + panelHeight - 70, 94, 0xB8D3AE);
            label(g, text("player_level", minecraft.player.experienceLevel), left + 20, top + panelHeight - 56, 94, 0xE4D3AE);
        }

        int contentLeft = splitRight + 12;
        int contentWidth = right - contentLeft;
        UIStyle.drawInsetBox(g, contentLeft - 6, top + 32, contentWidth + 12, 42);
        UIStyle.drawInsetBox(g, contentLeft - 6, top + 77, contentWidth + 12, panelHeight - 121);

        // The reputation is clamped to 0..1500 before it is shown or used for the bar, so
        // out-of-range data cannot make the bar overflow.
        int reputation = Math.max(0, Math.min(1500, ArmyClientState.recruitment.getInt("Reputation")));
        label(g, text("reputation_value", reputation), contentLeft, top + 40, contentWidth, 0xE4C689);
        g.fill(contentLeft, top + 59, right, top + 65, 0xFF25282A);
        // Example: contentWidth is 238 at the default width, so 750 reputation fills 238 * 750 /
        // 1500 = 119 px.
        g.fill(contentLeft, top + 59, contentLeft + contentWidth * reputation / 1500, top + 65, 0xFFBDA16A);
        label(g, text("tags"), contentLeft, top + 83, contentWidth, 0xE4C689);

        ListTag tags = ArmyClientState.recruitment.getList("Tags", Tag.TAG_STRING);
        // This is done again on each draw because a refresh can leave fewer tags than the current
        // page needs.
        page = Math.min(page, maxPage());
        // The loop stops at the smaller of the row count and the tags left on this page. Each tag
        // is shown through a translation key built from its string.
        for (int i = 0; i < rows() && page * rows() + i < tags.size(); i++) {
            int y = top + 105 + i * 20;
            g.fill(contentLeft - 3, y - 3, right, y + 13, 0x183F454A);
            label(g, Component.translatable("recruitment.hundred_years_war.tag." + tags.getString(page * rows() + i)),
                    contentLeft + 3, y, contentWidth - 6, 0xD8C59A);
        }
    }
}
