// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderers: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderers {
}
