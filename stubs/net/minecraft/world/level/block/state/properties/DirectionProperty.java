// Stand-in for net.minecraft.world.level.block.state.properties.DirectionProperty: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
}
