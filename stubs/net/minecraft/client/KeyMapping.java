// Stand-in for net.minecraft.client.KeyMapping: the host type the mod compiles and runs against.
package net.minecraft.client;

public class KeyMapping {
}
