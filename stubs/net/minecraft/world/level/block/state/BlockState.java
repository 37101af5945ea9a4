// Stand-in for net.minecraft.world.level.block.state.BlockState: one interned combination of a block's property values; forwards behaviour to its block.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** {Name:"ns:id", Properties:{prop:"value",...}}, the layout NbtUtils reads and writes; an unknown block reads as air. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, BlockState state) {
            Map<String, T> map = new LinkedHashMap<>();
            map.put("Name", ops.createString(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
            net.minecraft.nbt.CompoundTag props = net.minecraft.nbt.NbtUtils.writeBlockState(state).getCompound("Properties");
            if (!props.isEmpty()) {
                Map<String, T> values = new LinkedHashMap<>();
                for (String key : props.getAllKeys()) values.put(key, ops.createString(props.getString(key)));
                map.put("Properties", ops.createMap(values));
            }
            return com.mojang.serialization.DataResult.success(ops.createMap(map));
        }
        @Override public <T> com.mojang.serialization.DataResult<BlockState> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (!map.containsKey("Name")) return com.mojang.serialization.DataResult.error(() -> "Block state without Name: " + input);
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.putString("Name", ops.getStringValue(map.get("Name")).result().orElse(""));
                if (map.containsKey("Properties")) {
                    net.minecraft.nbt.CompoundTag props = new net.minecraft.nbt.CompoundTag();
                    ops.getMap(map.get("Properties")).result().orElse(Map.of())
                            .forEach((key, value) -> ops.getStringValue(value).result().ifPresent(v -> props.putString(key, v)));
                    tag.put("Properties", props);
                }
                return com.mojang.serialization.DataResult.success(net.minecraft.nbt.NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag));
            });
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner; this.values = values; this.definition = definition;
    }

    // ---- properties ----
    public Block getBlock() { return owner; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (old.equals(value)) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        BlockState s = definition.lookup(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> list = java.util.List.copyOf(property.getPossibleValues());
        int i = list.indexOf(getValue(property));
        return setValue(property, list.get((i + 1) % list.size()));
    }

    // ---- identity tests ----
    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return owner.isInTag(tag); }

    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean liquid() { return owner.properties().liquid; }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public boolean ignitedByLava() { return owner.properties().ignitedByLava; }

    public boolean isRandomlyTicking() { return owner.properties().isRandomlyTicking; }

    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().getMapColor(); }

    public SoundType getSoundType() { return owner.getSoundType(this); }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    // ---- shapes ----
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(this, level, pos, context); }

    /**
     * Uses the collision shape without asking the block, while the game forwards to the block, so
     * a block's own support shape never takes effect here.
     */
    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

    /**
     * Uses the outline shape without asking the block, while the game forwards to the block, so a
     * block's own occlusion shape never takes effect here.
     */
    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return getShape(level, pos); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }

    /**
     * Always false in this stub, while the game returns true for states whose collision shape
     * reaches outside the unit cube, such as fences and walls.
     */
    public boolean hasLargeCollisionShape() { return false; }

    public boolean blocksMotion() { return owner != net.minecraft.world.level.block.Blocks.COBWEB && isSolid(); }

    public boolean isSolid() {
        if (owner.properties().forceSolidOn) return true;
        return !isAir() && !liquid() && !getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return blocksMotion() && isCollisionShapeFullBlock(level, pos); }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return !isSolidRender(level, pos) && getFluidState().isEmpty(); }

    /**
     * The face argument is ignored and the whole collision shape must be a full cube, while the
     * game tests only the support shape of the given face, so a bottom slab's lower face is sturdy
     * there but not here.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(this, type); }

    /**
     * Always false here, while the game reads a per-block setting.
     */
    public boolean hasPostProcess(BlockGetter level, BlockPos pos) { return false; }

    // ---- transforms and events ----
    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(this, level, pos, newState, movedByPiston); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }

    /**
     * Always true here, while the game asks the block, so blocks that need support, such as
     * torches, never fail this check in the stub.
     */
    public boolean canSurvive(LevelReader level, BlockPos pos) { return true; }

    @Override public String toString() {
        String props = values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]"));
        return owner + props;
    }
}
