/*
 * Edits the player's own banner, the one their units carry. The stored banner is requested from
 * the server on open (PlayerBannerRequestPacket) and arrives through onPlayerBannerSync. The
 * player can take over the banner held in the main hand (designed at a loom), strip the top
 * pattern layer, or go back to a plain banner, and saves with PlayerBannerSavePacket; the server
 * answers with the banner it stored.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;

/**
 * A working copy of the player's banner sits in banner, with dirty set by each edit and cleared
 * only when the server's copy arrives in onPlayerBannerSync. Each edit and each sync calls
 * rebuildWidgets, which reruns init, so the buttons' active flags follow the current banner, the
 * held item and dirty.
 */
public class BannerEditorUI extends HywPanelScreen {
    private ItemStack banner = ItemStack.EMPTY;
    private boolean dirty;
    private Component status;

    public BannerEditorUI(Screen parent) {
        super(parent, Component.translatable("ui.hundred_years_war.banner_editor"), 240, 200);
        // A banner cached from an earlier sync shows at once, copied so edits never change the
        // cached stack; the reply to the request below later replaces it.
        ItemStack cached = ClientPacketHandler.getLatestPlayerBanner();
        if (cached != null) {
            banner = cached.copy();
        }
        ClientPacketHandler.requestPlayerBanner();
    }

    public void onPlayerBannerSync(ItemStack stack) {
        // A null reply counts as no banner; dirty drops to false, so Save stays disabled until the
        // next edit.
        banner = stack == null ? ItemStack.EMPTY : stack.copy();
        dirty = false;
        status = Component.translatable("ui.hundred_years_war.banner_editor.synced").withStyle(ChatFormatting.GREEN);
        rebuildWidgets();
    }

    private BannerPatternLayers layers() {
        // An empty stack or a banner without patterns gives the empty layer list, so callers need
        // no null checks.
        return banner.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int buttonWidth = 100;
        // Right-aligned column: a 240-wide panel at left 0 puts the 100-wide buttons at 240 - 12 -
        // 100 = 128.
        int column = left + panelWidth - 12 - buttonWidth;
        int y = UIStyle.getContentTop(top) + 4;
        // Read at each init; as every edit rebuilds the widgets, use-held copies one item of the
        // stack held at the last rebuild.
        ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        button(column, y, buttonWidth, Component.translatable("ui.hundred_years_war.banner_editor.use_held"), () -> {
            banner = held.copyWithCount(1);
            dirty = true;
            rebuildWidgets();
        }).active = held.getItem() instanceof BannerItem;
        button(column, y + 24, buttonWidth, Component.translatable("ui.hundred_years_war.banner_editor.remove_layer"), () -> {
            // removeLast drops the last layer in the list; the button is enabled only with at
            // least one layer present, so the list is never empty here.
            banner.set(DataComponents.BANNER_PATTERNS, layers().removeLast());
            dirty = true;
            rebuildWidgets();
        }).active = !banner.isEmpty() && !layers().layers().isEmpty();
        button(column, y + 48, buttonWidth, Component.translatable("ui.hundred_years_war.banner_editor.clear_layers"), () -> {
            banner.set(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
            dirty = true;
            rebuildWidgets();
        }).active = !banner.isEmpty() && !layers().layers().isEmpty();
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        button(x, buttonY, 70, Component.translatable("ui.hundred_years_war.save"), () -> {
            ClientPacketHandler.savePlayerBanner(banner.copy());
            // dirty stays set; the server's reply through onPlayerBannerSync clears it and
            // replaces this status.
            status = Component.translatable("ui.hundred_years_war.loading");
        }).active = dirty && banner.getItem() instanceof BannerItem;
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int y = UIStyle.getContentTop(top) + 4;
        UIStyle.drawInsetBox(g, x, y, 72, 92);
        if (banner.isEmpty()) {
            label(g, Component.translatable("ui.hundred_years_war.banner_editor.none"), x + 4, y + 40, 64, RetroUIStyle.MUTED);
        } else {
            g.pose().pushPose();
            g.pose().translate(x + 12, y + 22, 0);
            // A 16-pixel item scaled by 3 covers 48 pixels, so from offset 12 it ends at 60,
            // inside the 72-wide box.
            g.pose().scale(3.0F, 3.0F, 1.0F);
            g.renderItem(banner, 0, 0);
            g.pose().popPose();
            label(g, Component.translatable("ui.hundred_years_war.banner_editor.layers", layers().layers().size()),
                    x, y + 96, 120, RetroUIStyle.MUTED);
        }
        if (status != null) {
            label(g, status, x, UIStyle.getBottomButtonY(top, panelHeight) - 14, panelWidth - 24, RetroUIStyle.TEXT);
        }
    }
}
