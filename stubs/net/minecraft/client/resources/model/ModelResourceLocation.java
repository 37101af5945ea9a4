// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation: the host type the mod compiles and runs against.
package net.minecraft.client.resources.model;

public record ModelResourceLocation() {
}
