// Stand-in for net.minecraft.client.model.ArmedModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

public interface ArmedModel {
}
