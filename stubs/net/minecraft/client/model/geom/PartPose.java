// Stand-in for net.minecraft.client.model.geom.PartPose: the host type the mod compiles and runs against.
package net.minecraft.client.model.geom;

public class PartPose {
}
