// Stand-in for net.minecraft.network.chat.CommonComponents: shared UI texts (translatable keys as in vanilla).
package net.minecraft.network.chat;

/**
 * Defines only a few of vanilla's shared texts.
 */
public class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_BACK = Component.translatable("gui.back");
}
