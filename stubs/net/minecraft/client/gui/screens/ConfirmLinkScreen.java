// Stand-in for net.minecraft.client.gui.screens.ConfirmLinkScreen: asks before opening a web link (the stand-in never opens one).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url));
    }

    /**
     * Either answer only reopens lastScreen; Minecraft also opens the URL on yes.
     */
    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(open -> minecraft.setScreen(lastScreen), url, trusted));
    }
}
