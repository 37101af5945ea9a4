// Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation: the host type the mod compiles and runs against.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
