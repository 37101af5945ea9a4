// Stand-in for net.minecraft.resources.ResourceLocation: the host type the mod compiles and runs against.
package net.minecraft.resources;

public class ResourceLocation {
}
