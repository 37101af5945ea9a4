// Stand-in for net.minecraft.core.HolderLookup: the host type the mod compiles and runs against.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
