// Stand-in for net.minecraft.core.registries.Registries: the host type the mod compiles and runs against.
package net.minecraft.core.registries;

public class Registries {
}
