// Stand-in for net.minecraft.world.level.block.Block: a block type with its state definition, default state, tags and item link.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    /** Item for each block, filled by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK_ITEM = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        // Each block adds its states to the id registry as it is built, so ids follow construction
        // order; Minecraft fills the registry once, after all blocks are registered.
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
        registerDefaultState(stateDefinition.any());
    }

    /**
     * Null here; Minecraft's Block gives a codec that makes a plain Block from its properties.
     */
    @Override
    protected MapCodec<? extends Block> codec() { return null; }

    @Override
    protected Block asBlock() { return this; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        // Sides go in Direction.values() order, down first, whereas Minecraft's order is west,
        // east, north, south, down, up.
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            result = result.updateShape(d, level.getBlockState(np), level, pos, np);
        }
        return result;
    }

    public static int getId(BlockState state) { return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state)); }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Drops of a broken block: without loot tables, the block's own item (a crop's by its age; air and liquids drop nothing). */
    public static List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        Block block = state.getBlock();
        if (state.isAir() || state.liquid()) return List.of();
        if (block instanceof CropBlock crop) return crop.getDrops(state, level.random);
        Item item = block.asItem();
        return item == null || item == net.minecraft.world.item.Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    /**
     * Entity and tool are ignored, so a tool and its enchantments never change the drops.
     */
    public static List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity, Entity entity, ItemStack tool) {
        return getDrops(state, level, pos, blockEntity);
    }

    /** Spawns the stack as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, this ignores the doTileDrops game rule and drops at the exact centre
        // rather than at a random point in the block.
        if (level.isClientSide || stack.isEmpty()) return;
        var entity = new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        entity.setPickUpDelay(10);
        level.addFreshEntity(entity);
    }

    /**
     * This is an identity check: only the Shapes.block() instance counts. Minecraft compares the
     * shapes' geometry, so here an equal full box built elsewhere gives false.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) { return shape == Shapes.block(); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public Item asItem() {
        Item item = BY_BLOCK_ITEM.get(this);
        return item != null ? item : net.minecraft.world.item.Items.AIR;
    }

    /** Adds this block to tags (used by Blocks to give vanilla blocks their tags). */
    @SafeVarargs
    public final Block tagged(TagKey<Block>... keys) { tags.addAll(List.of(keys)); return this; }

    /**
     * Only tags added through tagged count, whereas Minecraft reads tags from the block's registry
     * holder.
     */
    public boolean isInTag(TagKey<Block> key) { return tags.contains(key); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            var key = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this.asItem()); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    public SoundType getSoundType(BlockState state) { return soundType; }

    @Override public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
