// Stand-in for net.minecraft.client.model.HeadedModel: the host type the mod compiles and runs against.
package net.minecraft.client.model;

public interface HeadedModel {
}
