// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
