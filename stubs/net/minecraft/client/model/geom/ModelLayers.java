// Stand-in for net.minecraft.client.model.geom.ModelLayers: the host type the mod compiles and runs against.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
