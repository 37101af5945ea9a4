// Stand-in for net.minecraft.client.model.geom.builders.MeshDefinition: the host type the mod compiles and runs against.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
