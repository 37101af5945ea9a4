// Stand-in for net.minecraft.server.packs.resources.ResourceManager: the host type the mod compiles and runs against.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
