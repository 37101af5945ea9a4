// Stand-in for net.minecraft.network.chat.contents.TranslatableContents: the host type the mod compiles and runs against.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
