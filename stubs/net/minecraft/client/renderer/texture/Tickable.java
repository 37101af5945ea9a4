// Stand-in for net.minecraft.client.renderer.texture.Tickable: something ticked once per client tick.
package net.minecraft.client.renderer.texture;

public interface Tickable {
    void tick();
}
