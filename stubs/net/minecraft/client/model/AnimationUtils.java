// Stand-in for net.minecraft.client.model.AnimationUtils: the host type the mod compiles and runs against.
package net.minecraft.client.model;

public class AnimationUtils {
}
