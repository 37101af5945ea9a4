/*
 * Runs an invisible, non-colliding, instantly broken block that drops nothing and carries a block
 * entity ticking only on the server. Orientation is stored as a horizontal FACING plus a DIAGONAL
 * flag, giving eight 45-degree steps; placement, rotation and mirroring all go through a yaw angle
 * via getPlacementYaw and withPlacementYaw. The outline shows only to creative players or living
 * entities holding the block's own item or a building or attribute tool. On the server, using the
 * block calls sync() on the block entity and then sends the open-screen packet. Pick-block copies
 * the block entity data into the stack, which the tooltip code reads back.
 */
package minelio.hundred_years_war.main.spawn;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class SpawnPointBlock extends BaseEntityBlock {
    public static final MapCodec<SpawnPointBlock> CODEC = simpleCodec(SpawnPointBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * When true, adds 45 degrees to FACING's yaw, so the two properties together encode eight
     * directions.
     */
    public static final BooleanProperty DIAGONAL = BooleanProperty.create("diagonal");

    /**
     * A two-pixel-high slab across the whole cell; it serves only as the outline and visual shape,
     * never for collision.
     */
    private static final VoxelShape FULL_BLOCK_SHAPE = Block.box(0, 0, 0,16, 2.0, 16);

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public SpawnPointBlock() {
        // replaceable lets another placed block overwrite this one, and noLootTable means breaking
        // it drops nothing.
        this(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .replaceable()
                .instabreak()
                .strength(0.0F)
                .sound(SoundType.WOOL)
                .noLootTable());
    }

    public SpawnPointBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH with no diagonal gives a yaw of 180, the same value getPlacementYaw falls back to
        // when FACING is absent.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DIAGONAL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DIAGONAL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Adding 180 turns the block back toward the placer; for example, a player yaw of 10
        // becomes 190, rounds to step 4 and gives FACING NORTH with DIAGONAL false.
        return withPlacementYaw(defaultBlockState(), context.getRotation() + 180.0F);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; a quarter turn maps diagonals onto diagonals, so DIAGONAL can stay as
        // it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        float yaw = getPlacementYaw(state);
        // Mirroring reflects the yaw and snaps it back to a step; for example, north-diagonal
        // (225) under LEFT_RIGHT becomes -45, which is step 7, giving EAST with DIAGONAL true
        // (315).
        return switch (mirror) {
            case LEFT_RIGHT -> withPlacementYaw(state, 180.0F - yaw);
            case FRONT_BACK -> withPlacementYaw(state, -yaw);
            default -> state;
        };
    }

    public static float getPlacementYaw(BlockState state) {
        // States without FACING count as yaw 180.
        float yaw = state.hasProperty(FACING) ? state.getValue(FACING).toYRot() : 180.0F;
        return yaw + (state.hasProperty(DIAGONAL) && state.getValue(DIAGONAL) ? 45.0F : 0.0F);
    }

    private static BlockState withPlacementYaw(BlockState state, float yaw) {
        // Rounds to the nearest 45-degree step, and floorMod keeps negative or oversized yaws in
        // 0..7. Integer division sends odd steps to the cardinal just below plus the diagonal
        // flag; for example, step 3 gives 90 (WEST) with DIAGONAL true, that is 135.
        int step = Math.floorMod(Mth.floor(yaw / 45.0F + 0.5F), 8);
        return state
                .setValue(FACING, Direction.fromYRot(step / 2 * 90.0F))
                .setValue(DIAGONAL, (step & 1) != 0);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No block model is drawn; at most the context-dependent outline from getShape appears.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends on who is asking, so only qualifying viewers can target or see the
        // block.
        return shouldDisplay(context) ? FULL_BLOCK_SHAPE : Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shouldDisplay(context) ? FULL_BLOCK_SHAPE : Shapes.empty();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Always empty, so nothing collides with it, whoever holds what.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server with a real ServerPlayer does work. sync() runs before the open request
        // is sent, so whatever it pushes goes out ahead of the screen-open packet.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
                spawnPoint.sync();
                ServerPacketHandler.sendOpenWorkstationSync(serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.SPAWN_POINT);
            }
        }
        // Reports success on both sides, whether or not a spawn-point block entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpawnPointBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; createTickerHelper also yields null unless the type is
        // SPAWN_POINT, so serverTick only ever runs on the server for this block entity.
        return level.isClientSide ? null : createTickerHelper(
                type,
                ModBlockEntities.SPAWN_POINT.get(),
                (lvl, blockPos, blockState, blockEntity) -> blockEntity.serverTick()
        );
    }

    private boolean shouldDisplay(CollisionContext context) {
        // Contexts without an entity, or with a non-living one, get no outline.
        if (context instanceof EntityCollisionContext entityContext && entityContext.getEntity() instanceof LivingEntity living) {
            if (living instanceof Player player && player.isCreative()) {
                return true;
            }
            return isHighlightStack(living.getMainHandItem()) || isHighlightStack(living.getOffhandItem());
        }
        return false;
    }

    private boolean isHighlightStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Matches the block's own item as well as both tool classes, in either hand.
        return stack.is(asItem())
                || stack.getItem() instanceof BuildingToolItem
                || stack.getItem() instanceof AttributeToolItem;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock())) {
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // The block entity data goes into the picked stack, which appendHoverText later reads
        // back.
        ItemStack stack = super.getCloneItemStack(level, pos, state);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.saveToItem(stack, level.registryAccess());
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag tooltipType) {
        super.appendHoverText(stack, context, tooltip, tooltipType);
        CompoundTag tag = ItemStackNbtCompat.getBlockEntityTag(stack);
        // A stack with no or empty block entity data gets a single no-data line and nothing else.
        if (tag == null || tag.isEmpty()) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.no_data")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.header")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(
                "item.hundred_years_war.spawn_point.activation_distance",
                formatDouble(tag.getDouble("ActivationDistance")))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(
                "item.hundred_years_war.spawn_point.minimum_activation_duration",
                tag.contains("MinimumActivationDuration", Tag.TAG_INT) ? tag.getInt("MinimumActivationDuration") : 200)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(
                "item.hundred_years_war.spawn_point.range",
                formatDouble(tag.getDouble("HorizontalRange")),
                formatDouble(tag.getDouble("VerticalRange")))
                .withStyle(ChatFormatting.GRAY));
        if (tag.getBoolean("SurvivalOrAdventureOnly")) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.survival_or_adventure_only")
                    .withStyle(ChatFormatting.GRAY));
        }
        int perSpawn = tag.getInt("PerSpawn");
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.per_spawn", perSpawn)
                .withStyle(ChatFormatting.GRAY));
        if (tag.getBoolean("Infinite")) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.infinite")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.remaining", tag.getInt("Remaining"))
                    .withStyle(ChatFormatting.GRAY));
        }
        int maxActive = tag.getInt("MaxActive");
        // A MaxActive of zero or less adds no line.
        if (maxActive > 0) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.max_active", maxActive)
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable(
                "item.hundred_years_war.spawn_point.interval",
                tag.getInt("MinInterval"),
                tag.getInt("MaxInterval"))
                .withStyle(ChatFormatting.GRAY));
        if (tag.getBoolean("PeriodicReset")) {
            // A reset interval is listed only when PeriodicReset is set and the interval is
            // positive.
            long resetInterval = tag.getLong("ResetInterval");
            if (resetInterval > 0L) {
                tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.periodic_reset", resetInterval)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        tooltip.add(Component.translatable(tag.getBoolean("Paused")
                ? "item.hundred_years_war.spawn_point.state.paused"
                : "item.hundred_years_war.spawn_point.state.running")
                .withStyle(ChatFormatting.GRAY));

        ListTag entries = tag.getList("SpawnEntries", Tag.TAG_COMPOUND);
        // With no entries the tooltip ends with a red empty notice.
        if (entries.isEmpty()) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entries_empty")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entries", entries.size())
                .withStyle(ChatFormatting.GOLD));
        // At most three entries are listed; for example, with 5 entries, 3 lines appear, then an
        // "entry_more" line with 2.
        int displayCount = Math.min(entries.size(), 3);
        for (int i = 0; i < displayCount; i++) {
            CompoundTag entry = entries.getCompound(i);
            ResourceLocation entityId = ResourceLocation.parse(entry.getString("id"));
            int weight = entry.getInt("weight");
            // Ids not in the entity registry show as their raw id text instead of a translated
            // name.
            Component entityName = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId)
                    .map(EntityType::getDescription)
                    .orElse(Component.literal(entityId.toString()));
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entry", entityName, weight)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (entries.size() > displayCount) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entry_more", entries.size() - displayCount)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static String formatDouble(double value) {
        // Locale.ROOT keeps the decimal separator a dot in every locale; one decimal place, so
        // 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
