// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener: a reload listener that simply runs once the resources are in place.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
