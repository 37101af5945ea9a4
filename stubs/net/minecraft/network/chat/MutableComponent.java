// Stand-in for net.minecraft.network.chat.MutableComponent: the host type the mod compiles and runs against.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
