// Stand-in for net.minecraft.core.SectionPos: the host type the mod compiles and runs against.
package net.minecraft.core;

public class SectionPos extends Vec3i {
}
