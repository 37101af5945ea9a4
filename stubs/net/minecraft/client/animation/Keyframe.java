// Stand-in for net.minecraft.client.animation.Keyframe: the host type the mod compiles and runs against.
package net.minecraft.client.animation;

public record Keyframe() {
}
