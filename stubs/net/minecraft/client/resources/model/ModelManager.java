// Stand-in for net.minecraft.client.resources.model.ModelManager: baked model store (empty in the stand-in).
package net.minecraft.client.resources.model;

public class ModelManager {
}
