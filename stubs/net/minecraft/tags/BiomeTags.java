// Stand-in for net.minecraft.tags.BiomeTags: the host type the mod compiles and runs against.
package net.minecraft.tags;

public class BiomeTags {
}
