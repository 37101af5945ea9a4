/*
 * Asks for a team name and sends TeamCreateRequestPacket. The server's answer arrives through
 * onTeamCreateResponse: success returns to the screen that opened this one and refreshes the
 * team data, failure shows the server's message under the name box.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.TeamCreateResponsePacket;

public class TeamCreateUI extends HywPanelScreen {
    private static final int MAX_NAME_LENGTH = 32;

    private EditBox nameBox;
    /**
     * The typed text lives here and not only in the box, because every init creates a new EditBox
     * and refills it from this field, so the text survives a rebuild.
     */
    private String name = "";
    /**
     * Null until the first submit; after that it holds the validation, loading or server message
     * shown under the box.
     */
    private Component status;
    /**
     * Only picks the colour of status: muted while a request is out, red once a failure or
     * validation message replaces it.
     */
    private boolean waiting;

    public TeamCreateUI(Screen parent) {
        super(parent, Component.translatable("ui.hundred_years_war.team_create"), 240, 150);
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        nameBox = addRenderableWidget(new EditBox(font, x, UIStyle.getContentTop(top) + 14, w, 18,
                Component.translatable("ui.hundred_years_war.team_name_hint")));
        nameBox.setMaxLength(MAX_NAME_LENGTH);
        nameBox.setValue(name);
        nameBox.setResponder(value -> name = value);
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        button(x, buttonY, 80, Component.translatable("ui.hundred_years_war.confirm"), this::submit);
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60,
                Component.translatable("ui.hundred_years_war.back"), this::onClose);
        setInitialFocus(nameBox);
    }

    private void submit() {
        // Whitespace-only names are refused without a request; the trimmed name is sent, while the
        // box keeps what was typed.
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            status = Component.translatable("ui.hundred_years_war.team_name_empty");
            return;
        }
        waiting = true;
        status = Component.translatable("ui.hundred_years_war.loading");
        ClientPacketHandler.requestCreateTeam(trimmed);
    }

    public void onTeamCreateResponse(TeamCreateResponsePacket packet) {
        waiting = false;
        if (packet.isSuccess()) {
            // Asks for fresh team data before closing, so the screen returned to can show the new
            // team when the answer arrives.
            ClientPacketHandler.requestTeamData();
            onClose();
        } else {
            // The server sends a translation key, not text, so the message is shown in the
            // player's language.
            status = Component.translatable(packet.getMessageKey());
        }
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        label(g, Component.translatable("ui.hundred_years_war.team_name_hint"), x, UIStyle.getContentTop(top), panelWidth - 24, RetroUIStyle.MUTED);
        if (status != null) {
            label(g, status, x, UIStyle.getContentTop(top) + 40, panelWidth - 24, waiting ? RetroUIStyle.MUTED : 0xFFFF7070);
        }
    }
}
