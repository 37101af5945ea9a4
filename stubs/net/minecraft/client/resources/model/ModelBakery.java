// Stand-in for net.minecraft.client.resources.model.ModelBakery: the host type the mod compiles and runs against.
package net.minecraft.client.resources.model;

public class ModelBakery {
}
