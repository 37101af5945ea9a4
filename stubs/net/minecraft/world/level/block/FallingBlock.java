// Stand-in for net.minecraft.world.level.block.FallingBlock: a block that falls when nothing holds it up.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    public FallingBlock(Properties properties) { super(properties); }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();

    public static boolean isFree(BlockState state) { return state.isAir() || state.is(net.minecraft.tags.BlockTags.FIRE) || state.liquid() || state.canBeReplaced(); }
}
