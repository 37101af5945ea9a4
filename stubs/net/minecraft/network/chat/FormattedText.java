// Stand-in for net.minecraft.network.chat.FormattedText: the host type the mod compiles and runs against.
package net.minecraft.network.chat;

public interface FormattedText {
}
