/*
 * Lists the player's campaign quests from the client campaign state as a scrollable, clickable
 * widget. In full mode it fills a fixed box; in compact mode it shows only quests with an
 * objective, starts collapsed to its header, and grows by up to three rows when opened. Selection
 * lives outside: a supplier reports the chosen Id and a consumer receives clicks and key choices.
 * refresh recomputes height and scroll offset and runs at the start of every render, so capacity,
 * clicks and tooltips use the layout last drawn.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public final class CampaignQuestList extends AbstractWidget {
    /**
     * Row height in pixels, shared by layout, hit testing and the scrollbar.
     */
    private static final int ROW = 32;
    private final boolean compact;
    private final Supplier<UUID> selection;
    private final Consumer<UUID> choose;
    /**
     * Height given at construction, kept because refresh rewrites height in compact mode.
     */
    private final int maxHeight;
    private int headerHeight() { return compact ? 14 : 22; }
    /**
     * Read only in compact mode; the widget starts folded to its header.
     */
    private boolean collapsed = true;
    private int offset;
    /**
     * Selection last seen by refresh, so an entry is scrolled into view once per change rather
     * than every frame.
     */
    private UUID lastSelection;

    /**
     * Clamps screen width minus 16 into 40..86; a 70-wide screen gives 54.
     */
    public static int trackerWidth(int screenWidth) { return Math.min(86, Math.max(40, screenWidth - 16)); }

    public CampaignQuestList(int x, int y, int width, int height, boolean compact, Supplier<UUID> selection, Consumer<UUID> choose) {
        super(x, y, width, height, CampaignClientState.text("tasks"));
        this.maxHeight = height;
        this.compact = compact;
        this.selection = selection;
        this.choose = choose;
    }

    /**
     * Compact list whose selection is the tracked quest; choosing a row sends a "track" action for
     * that Id.
     */
    public static CampaignQuestList tracker(int x, int y, int width, int height) {
        return new CampaignQuestList(x, y, width, height, true, CampaignQuestList::trackedId,
                id -> CampaignClientState.action(id, "track"));
    }

    /**
     * Gives null when the state holds no Tracked entry, which then matches no row.
     */
    public static UUID trackedId() {
        return CampaignClientState.state.hasUUID("Tracked") ? CampaignClientState.state.getUUID("Tracked") : null;
    }

    /**
     * Rebuilt from the client state on every call, so the list follows state updates without
     * caching.
     */
    private List<CompoundTag> entries() {
        return CampaignClientState.quests().stream()
                .filter(q -> !compact || CampaignClientState.hasObjective(q))
                .toList();
    }

    public void refresh() {
        List<CompoundTag> entries = entries();
        // rows is clamped to 1..3; maxHeight 120 in compact mode gives (120 - 14 - 2) / 32 = 3.
        int rows = Math.max(1, Math.min(3, (maxHeight - headerHeight() - 2) / ROW));
        // Compact height is just the header when collapsed, otherwise header plus one row per
        // entry (at least 1, at most rows) plus 2; two entries give 14 + 64 + 2 = 80.
        height = compact ? (collapsed ? headerHeight() : headerHeight() + Math.max(1, Math.min(rows, entries.size())) * ROW + 2) : maxHeight;
        UUID current = selection.get();
        // Scroll a newly selected entry into view
        if (!Objects.equals(lastSelection, current)) {
            lastSelection = current;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getUUID("Id").equals(current)) {
                    if (i < offset) offset = i;
                    // Moves the window just far enough that the selected row lands in the last
                    // visible slot.
                    if (i >= offset + capacity()) offset = i - capacity() + 1;
                    break;
                }
            }
        }
        // The final clamp also covers entries disappearing, so offset never points past the last
        // full page.
        offset = Math.max(0, Math.min(offset, Math.max(0, entries.size() - capacity())));
    }

    /**
     * Follows the current height, so it must be read after refresh; height 80 gives (80 - 14 - 2)
     * / 32 = 2 rows.
     */
    private int capacity() { return Math.max(1, (height - headerHeight() - 2) / ROW); }

    public boolean scroll(double x, double y, double amount) {
        if (!isMouseOver(x, y)) return false;
        // A collapsed list still consumes the wheel so it does not scroll whatever lies beneath.
        if (compact && collapsed) return true;
        // A positive amount, scrolling up, lowers the offset by one row.
        offset = Math.max(0, Math.min(Math.max(0, entries().size() - capacity()), offset - (int) Math.signum(amount)));
        return true;
    }

    /**
     * Maps a screen y to an entry index; callers rule out the header first and bound-check the
     * result.
     */
    private int rowAt(double y) { return offset + (int) (y - this.getY() - headerHeight()) / ROW; }

    public void onClick(double x, double y) {
        if (y < this.getY() + headerHeight()) {
            // In compact mode the header toggles collapse, and refresh resizes at once so the next
            // hit test uses the new height.
            if (compact) { collapsed = !collapsed; refresh(); }
            return;
        }
        List<CompoundTag> entries = entries();
        int row = rowAt(y);
        // Rows beyond capacity fall in the trailing padding and are ignored.
        if (row >= 0 && row < entries.size() && row < offset + capacity()) choose.accept(entries.get(row).getUUID("Id"));
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (!this.visible || !this.isMouseOver(x, y)) return false;
        // Only the left button reaches onClick through the base class, yet any button inside the
        // bounds is consumed.
        if (button == 0) super.mouseClicked(x, y, button);
        return true;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!this.isFocused()) return false;
        // While collapsed, Enter or Space only opens the list.
        if (compact && collapsed && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) { collapsed = false; refresh(); return true; }
        List<CompoundTag> entries = entries();
        if (entries.isEmpty()) return false;
        int current = 0;
        // If the selection is not in the list current stays 0, so Down picks the second entry and
        // Up the first.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).getUUID("Id").equals(selection.get())) current = i;
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            // Clamped so the arrows stop at the ends instead of wrapping; offset then follows the
            // same way as in refresh.
            current = Math.max(0, Math.min(entries.size() - 1, current + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            choose.accept(entries.get(current).getUUID("Id"));
            if (current < offset) offset = current;
            if (current >= offset + capacity()) offset = current - capacity() + 1;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            choose.accept(entries.get(current).getUUID("Id"));
            return true;
        }
        return false;
    }

    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Refreshing first keeps height, capacity and offset in step with the quests drawn this
        // frame.
        this.refresh();
        Font font = Minecraft.getInstance().font;
        int textColor = compact ? 0xffe5d4ae : 0xfff0f0f0;
        int mutedColor = compact ? 0xffbba985 : 0xffb8b8b8;
        if (compact) {
            // && binds before ||, so focus alone lights the header wherever the mouse is.
            boolean headerHovered = this.isMouseOver(mouseX, mouseY) && mouseY < this.getY() + headerHeight() || this.isFocused();
            g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + headerHeight(), headerHovered ? 0xaa66583e : 0x70332e24);
            g.fill(this.getX(), this.getY() + headerHeight() - 1, this.getX() + this.width, this.getY() + headerHeight(), 0x709b8354);
        } else {
            UIStyle.drawInsetBox(g, this.getX(), this.getY(), this.width, this.height);
            g.fill(this.getX() + 2, this.getY() + 2, this.getX() + this.width - 2, this.getY() + headerHeight() - 1, 0xff4a4a4a);
        }
        UIStyle.drawScrollingClippedString(g, font, this.getMessage(), this.getX() + 7, this.getY() + (compact ? 3 : 7),
                Math.max(1, this.width - 45), textColor, 0.85F);
        List<CompoundTag> entries = entries();
        // Entry count, followed in compact mode by an arrow showing whether the list is folded or
        // open.
        UIStyle.drawScrollingClippedString(g, font, Component.literal(entries.size() + (compact ? (collapsed ? " ▸" : " ▾") : "")),
                this.getX() + this.width - 30, this.getY() + (compact ? 3 : 7), 22, mutedColor, 0.85F);
        if (compact && collapsed) return;
        // An empty open list still gets a one-row background, since refresh always gives it at
        // least one row of height.
        if (compact && entries.isEmpty()) {
            g.fill(this.getX(), this.getY() + headerHeight(), this.getX() + this.width, this.getY() + this.height, 0x70332e24);
            g.fill(this.getX(), this.getY() + this.height - 1, this.getX() + this.width, this.getY() + this.height, 0x709b8354);
        }
        if (entries.isEmpty())
            UIStyle.drawScrollingClippedString(g, font, CampaignClientState.text("list.empty"), this.getX() + 8, this.getY() + headerHeight() + 11,
                    this.width - 16, mutedColor, 0.85F);
        for (int i = offset; i < Math.min(entries.size(), offset + capacity()); i++) {
            CompoundTag quest = entries.get(i);
            UUID id = quest.getUUID("Id");
            int y = this.getY() + headerHeight() + (i - offset) * ROW;
            boolean selected = id.equals(selection.get());
            boolean tracked = id.equals(trackedId());
            boolean hovered = mouseX >= this.getX() && mouseX < this.getX() + this.width && mouseY >= y && mouseY < y + ROW;
            if (compact) {
                g.fill(this.getX(), y, this.getX() + this.width, y + ROW, selected || hovered ? 0xaa66583e : 0x70332e24);
                g.fill(this.getX(), y + ROW - 1, this.getX() + this.width, y + ROW, selected ? 0xffcfad6c : 0x709b8354);
            } else {
                g.fill(this.getX() + 2, y, this.getX() + this.width - 2, y + ROW - 1, selected ? 0x504c718e : hovered ? 0x40ffffff : 0x183b4145);
                if (selected) g.fill(this.getX() + 2, y, this.getX() + 4, y + ROW - 1, 0xff0080ff);
            }
            if (tracked) g.fill(this.getX() + 8, y + 8, this.getX() + 12, y + 12, 0xffffd66b);
            // Tracked rows reserve up to a third of the width, capped at 48, for the tracked
            // label; an 86-wide tracker reserves 28.
            int badge = tracked ? Math.min(48, this.width / 3) : 0;
            UIStyle.drawScrollingClippedString(g, font, CampaignClientState.text("title"), this.getX() + 17, y + 5,
                    Math.max(1, this.width - 24 - badge), textColor, 0.85F);
            if (tracked)
                UIStyle.drawScrollingClippedString(g, font, CampaignClientState.text("list.tracked"), this.getX() + this.width - badge - 5, y + 5,
                        badge, 0xffffd66b, 0.75F);
            Component detail = Component.translatable("relation.npc." + quest.getString("Side")).append(" · ").append(CampaignClientState.text("status." + quest.getString("Status")));
            UIStyle.drawScrollingClippedString(g, font, detail, this.getX() + 17, y + 18, this.width - 24, mutedColor, 0.75F);
        }
        if (entries.size() > capacity()) {
            int track = capacity() * ROW;
            int thumb = Math.max(8, track * capacity() / entries.size());
            // Proportional thumb: capacity 3 and 6 entries give a 96-pixel track and a 48-pixel
            // thumb, and offset 3 puts it at the bottom.
            int y = this.getY() + headerHeight() + (track - thumb) * offset / (entries.size() - capacity());
            g.fill(this.getX() + this.width - 3, y, this.getX() + this.width - 1, y + thumb, mutedColor);
        }
    }

    public void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (!this.isMouseOver(mouseX, mouseY) || mouseY < this.getY() + headerHeight()) return;
        List<CompoundTag> entries = entries();
        int row = rowAt(mouseY);
        // Rows outside the drawn window get no tooltip, so tooltips match what is on screen.
        if (row < offset || row >= entries.size() || row >= offset + capacity()) return;
        Font font = Minecraft.getInstance().font;
        g.renderTooltip(font, font.split(CampaignClientState.objective(entries.get(row)),
                Math.min(280, Minecraft.getInstance().getWindow().getGuiScaledWidth() - 20)), mouseX, mouseY);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        Component description = this.getMessage().copy();
        for (CompoundTag quest : entries()) {
            // Status and tracked state are added only for the selected quest.
            if (!quest.getUUID("Id").equals(selection.get())) continue;
            description = description.copy().append(" · ").append(CampaignClientState.text("title"))
                    .append(" · ").append(CampaignClientState.text("status." + quest.getString("Status")));
            if (quest.getUUID("Id").equals(trackedId()))
                description = description.copy().append(" · ").append(CampaignClientState.text("list.tracked"));
            break;
        }
        output.add(NarratedElementType.TITLE, description);
    }
}
