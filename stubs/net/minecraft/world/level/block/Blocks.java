// Stand-in for net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and the flat world use, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air())).tagged(BlockTags.REPLACEABLE);
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().replaceable().noCollission().noLootTable().air())).tagged(BlockTags.REPLACEABLE);
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().replaceable().noCollission().noLootTable().air())).tagged(BlockTags.REPLACEABLE);
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * A plain block here, with no snowy property and no spreading onto dirt, unlike Minecraft's
     * grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS))).tagged(BlockTags.DIRT);
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL))).tagged(BlockTags.DIRT);
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(0.5F).sound(SoundType.GRAVEL))).tagged(BlockTags.DIRT);
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().mapColor(MapColor.NONE).randomTicks().strength(0.6F).sound(SoundType.GRASS))).tagged(BlockTags.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", new Shaped(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS), Block.box(0, 0, 0, 16, 15, 16)));
    /**
     * It has no moisture property or trampling, and it is tagged as dirt, which the vanilla dirt
     * tag does not list.
     */
    public static final Block FARMLAND = register("farmland", new Shaped(Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL), Block.box(0, 0, 0, 16, 15, 16))).tagged(BlockTags.DIRT);
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block MANGROVE_LOG = register("mangrove_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block CRIMSON_STEM = register("crimson_stem", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block WARPED_STEM = register("warped_stem", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava())).tagged(BlockTags.LOGS);
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * A plain block, with neither the light of Minecraft's magma block nor the damage it does to
     * entities standing on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NONE).requiresCorrectToolForDrops().strength(0.5F)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid())).tagged(BlockTags.REPLACEABLE);
    /**
     * Gives no light, unlike Minecraft's lava.
     */
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid())).tagged(BlockTags.REPLACEABLE);
    /**
     * It has no drag property, so this column neither lifts nor pulls entities as Minecraft's
     * does.
     */
    public static final Block BUBBLE_COLUMN = register("bubble_column", new InWater(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().noLootTable().pushReaction(PushReaction.DESTROY).liquid(), null)).tagged(BlockTags.REPLACEABLE);
    public static final Block SEAGRASS = register("seagrass", new InWater(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().pushReaction(PushReaction.DESTROY), Block.box(2, 0, 2, 14, 12, 14))).tagged(BlockTags.REPLACEABLE);
    /**
     * It has no half property, so each tall seagrass block stands alone, unlike Minecraft's
     * two-block plant.
     */
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new InWater(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().pushReaction(PushReaction.DESTROY), Block.box(2, 0, 2, 14, 16, 14))).tagged(BlockTags.REPLACEABLE);
    public static final Block KELP = register("kelp", new InWater(Properties.of().mapColor(MapColor.WATER).noCollission().randomTicks().instabreak().pushReaction(PushReaction.DESTROY), Block.box(0, 0, 0, 16, 9, 16)));
    public static final Block KELP_PLANT = register("kelp_plant", new InWater(Properties.of().mapColor(MapColor.WATER).noCollission().instabreak().pushReaction(PushReaction.DESTROY), null));
    /**
     * One box serves as both outline and collision, and there is no age property; Minecraft's
     * cactus has a taller outline, grows, and hurts what touches it.
     */
    public static final Block CACTUS = register("cactus", new Shaped(Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY).noOcclusion(), Block.box(1, 0, 1, 15, 15, 15)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Shaped(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY), Block.box(2, 0, 2, 14, 16, 14)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Shaped(Properties.of().mapColor(MapColor.WOOD).randomTicks().instabreak().noCollission().strength(1.0F).pushReaction(PushReaction.DESTROY), Block.box(4, 0, 4, 12, 12, 12)));
    public static final Block BAMBOO = register("bamboo", new Shaped(Properties.of().mapColor(MapColor.PLANT).randomTicks().instabreak().strength(1.0F).noOcclusion().dynamicShape().pushReaction(PushReaction.DESTROY), Block.box(6.5, 0, 6.5, 9.5, 16, 9.5)));
    /**
     * A plain block, so entities pass through without the slowdown Minecraft's cobweb applies.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).forceSolidOn().noCollission().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.SNOW).dynamicShape().noOcclusion().noCollission()));
    public static final Block VINE = register("vine", new Climbable(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().randomTicks().strength(0.2F).sound(SoundType.GRASS).ignitedByLava().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE, BlockTags.REPLACEABLE);
    public static final Block CAVE_VINES = register("cave_vines", new Climbable(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Climbable(Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    public static final Block TWISTING_VINES = register("twisting_vines", new Climbable(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Climbable(Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    public static final Block WEEPING_VINES = register("weeping_vines", new Climbable(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Climbable(Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().pushReaction(PushReaction.DESTROY))).tagged(BlockTags.CLIMBABLE);
    /**
     * It has no lit, signal-fire, facing or waterlogged property, and no light or fire damage,
     * unlike Minecraft's campfire.
     */
    public static final Block CAMPFIRE = register("campfire", new Shaped(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava(), Block.box(0, 0, 0, 16, 7, 16)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Shaped(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava(), Block.box(0, 0, 0, 16, 7, 16)));
    public static final Block PISTON_HEAD = register("piston_head", new Block(Properties.of().strength(1.5F).noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().forceSolidOn().strength(-1.0F).dynamicShape().noLootTable().noOcclusion().pushReaction(PushReaction.BLOCK)));
    /**
     * Its outline stays the same at every age here, whereas Minecraft's crop grows taller with
     * age.
     */
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY))); // the farm crop

    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));

    private static Block register(String id, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
        return block;
    }

    /** A block whose outline and collision is one fixed box. */
    private static class Shaped extends Block {
        private final VoxelShape shape;

        Shaped(Properties properties, VoxelShape shape) { super(properties); this.shape = shape; }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }
    }

    /** A plant or column that lives in a water source and reports water as its fluid. */
    private static class InWater extends Block {
        private final VoxelShape shape;

        InWater(Properties properties, VoxelShape shape) { super(properties); this.shape = shape; }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape == null ? net.minecraft.world.phys.shapes.Shapes.empty() : shape;
        }

        @Override
        protected FluidState getFluidState(BlockState state) { return Fluids.WATER.getSource(false); }
    }

    /** A thin hanging or climbing plant without collision. */
    private static class Climbable extends Block {
        Climbable(Properties properties) { super(properties); }

        /**
         * One box for every vine and every state; Minecraft's vines take their shape from their
         * properties, such as the faces a vine clings to.
         */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.box(1, 0, 1, 15, 16, 15); }
    }
}
