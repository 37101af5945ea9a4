// Stand-in for net.minecraft.world.level.block.state.StateDefinition: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
}
