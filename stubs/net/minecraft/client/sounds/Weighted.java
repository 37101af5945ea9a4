// Stand-in for net.minecraft.client.sounds.Weighted: the host type the mod compiles and runs against.
package net.minecraft.client.sounds;

public interface Weighted<T> {
}
