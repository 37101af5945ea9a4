// Stand-in for net.minecraft.world.entity.ai.attributes.RangedAttribute: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
}
