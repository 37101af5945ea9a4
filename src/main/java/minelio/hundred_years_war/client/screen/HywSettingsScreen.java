/*
 * A small settings menu with three full-width buttons: one opens the unit config screen with this
 * screen as its parent, one opens the creative settings UI, and one returns to the parent.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CreativeSettingsUI;

public final class HywSettingsScreen extends UnitConfigEditorScreen {
    public HywSettingsScreen(Screen parent) { super(parent, UnitConfigScreen.tr("settings"), 220, 102); }
    @Override protected void init() {
        super.init();
        // The unit config button is disabled while minecraft.player is null.
        button(left + 8, top + 24, panelWidth - 16, UnitConfigScreen.tr("title"),
                () -> minecraft.setScreen(new UnitConfigScreen(this))).active = minecraft.player != null;
        button(left + 8, top + 43, panelWidth - 16, Component.translatable("ui.hundred_years_war.creative_settings.title"),
                () -> minecraft.setScreen(new CreativeSettingsUI()));
        // The back button is anchored to the panel's bottom, so at the preferred height of 102 it
        // sits at top+82, below the other two.
        button(left + 8, top + panelHeight - 20, panelWidth - 16, Component.translatable("gui.back"), this::onClose);
    }
}
