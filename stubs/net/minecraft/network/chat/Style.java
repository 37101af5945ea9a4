// Stand-in for net.minecraft.network.chat.Style: the host type the mod compiles and runs against.
package net.minecraft.network.chat;

public class Style {
}
