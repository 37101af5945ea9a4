// Stand-in for net.minecraft.client.resources.model.ModelManager: the host type the mod compiles and runs against.
package net.minecraft.client.resources.model;

public class ModelManager {
}
