// Stand-in for net.minecraft.world.level.block.Block: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class Block extends BlockBehaviour {
    public static final int UPDATE_ALL = 3;
}
