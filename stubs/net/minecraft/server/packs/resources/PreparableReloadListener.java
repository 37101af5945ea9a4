// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener: something that rebuilds its state when resources reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
