// Stand-in for net.minecraft.core.RegistryAccess: the host type the mod compiles and runs against.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
