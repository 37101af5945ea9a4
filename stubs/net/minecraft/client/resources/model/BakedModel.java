// Stand-in for net.minecraft.client.resources.model.BakedModel: the host type the mod compiles and runs against.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
