// Stand-in for net.minecraft.world.level.block.CropBlock: a plant on farmland that grows through ages 0..7 on random ticks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock {
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(getAgeProperty(), 0));
    }

    @Override
    protected MapCodec<? extends CropBlock> codec() { return null; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return MAX_AGE; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), Math.max(0, Math.min(getMaxAge(), age))); }

    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    /** What breaking the crop yields (as its loot table would): ripe, its harvest and one to three seeds; unripe, a seed. */
    List<ItemStack> getDrops(BlockState state, RandomSource random) {
        if (!isMaxAge(state)) return List.of(new ItemStack(asItem()));
        return List.of(new ItemStack(Items.WHEAT), new ItemStack(asItem(), 1 + random.nextInt(3)));
    }

    /** In daylight a random tick ages the crop by one, the likelier the more farmland lies under and around it (one in three amid a field). */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isMaxAge(state) || level.getRawBrightness(pos, 0) < 9) return;
        int farmland = 0;
        for (BlockPos soil : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, -1, 1))) if (level.getBlockState(soil).is(Blocks.FARMLAND)) farmland++;
        if (random.nextInt(27) < farmland) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }
}
