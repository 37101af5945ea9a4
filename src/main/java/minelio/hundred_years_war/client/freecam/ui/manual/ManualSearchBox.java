/*
 * Search field at the top of the manual's table of contents. It is a plain EditBox whose message
 * doubles as a grey placeholder, shown only while the box is empty, so the narrow index column
 * needs no separate label. ManualUI sets the length limit, restores the query and attaches the
 * responder that filters the index.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ManualSearchBox extends EditBox {
    public ManualSearchBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.setHint(message.copy().withStyle(ChatFormatting.DARK_GRAY));
        this.setTextColor(0xFFFFFF);
    }
}
