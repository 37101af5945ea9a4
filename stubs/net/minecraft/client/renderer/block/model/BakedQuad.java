// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
