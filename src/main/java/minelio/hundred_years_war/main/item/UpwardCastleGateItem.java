/*
 * Castle gate tool: builds a portcullis-style CastleGateEntity between two corner blocks. The
 * first right-click stores the aimed block as the first corner (with its dimension) on the stack;
 * the second snaps the aimed block into the first corner's wall line (GateGeometry.snapSecond) and,
 * when the span is a valid gate size, spawns the gate there, its outside facing away from the
 * player, and clears the corner. Sneak-using clears a stored corner. Players who may not build
 * cannot place gates. targetedGate tells CastleGateEntity which gate an empty-handed player is
 * looking at, so a click opens or closes the right one.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateGeometry;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class UpwardCastleGateItem extends Item {
    private static final String FIRST_POS_KEY = "GateFirstPos";
    private static final String DIMENSION_KEY = "GateDimension";
    /** How far the corners and the targeted gate are looked for. */
    private static final double REACH = 16.0;

    public UpwardCastleGateItem() {
        super(new Properties().stacksTo(1));
    }

    /** The stored first corner, or null when none is stored for this level's dimension. */
    public static BlockPos firstPos(ItemStack stack, Level level) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(FIRST_POS_KEY, Tag.TAG_LONG) || level == null
                || !level.dimension().location().toString().equals(tag.getString(DIMENSION_KEY))) {
            return null;
        }
        return BlockPos.of(tag.getLong(FIRST_POS_KEY));
    }

    private static void setFirstPos(ItemStack stack, BlockPos pos, Level level) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (pos == null) {
            tag.remove(FIRST_POS_KEY);
            tag.remove(DIMENSION_KEY);
        } else {
            tag.putLong(FIRST_POS_KEY, pos.asLong());
            tag.putString(DIMENSION_KEY, level.dimension().location().toString());
        }
        ItemStackNbtCompat.setTag(stack, tag);
    }

    /** The block the player aims at within reach, or the block at the end of the reach. */
    public static BlockPos selectionPos(Player player) {
        HitResult hit = player.pick(REACH, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos();
        }
        return BlockPos.containing(hit.getLocation());
    }

    /** The gate the player looks at within reach, unless a block stands in front of it; or null. */
    public static CastleGateEntity targetedGate(Player player) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH));
        EntityHitResult gateHit = GateIndex.clip(level, eye, end);
        if (gateHit == null || !(gateHit.getEntity() instanceof CastleGateEntity gate)) {
            return null;
        }
        BlockHitResult blockHit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() == HitResult.Type.BLOCK
                && eye.distanceToSqr(blockHit.getLocation()) < eye.distanceToSqr(gateHit.getLocation())) {
            return null;
        }
        return gate;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            select(level, player, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!context.getLevel().isClientSide) {
            select(context.getLevel(), player, context.getItemInHand());
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    private static void select(Level level, Player player, ItemStack stack) {
        BlockPos first = firstPos(stack, level);
        if (player.isShiftKeyDown()) {
            if (first != null) {
                setFirstPos(stack, null, level);
                player.displayClientMessage(Component.translatable("gate.hundred_years_war.selection_cleared"), true);
            }
            return;
        }
        if (!player.mayBuild()) {
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.denied"), true);
            return;
        }
        BlockPos aimed = selectionPos(player);
        if (first == null) {
            setFirstPos(stack, aimed, level);
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.first_corner",
                    aimed.getX(), aimed.getY(), aimed.getZ()), true);
            return;
        }
        BlockPos second = GateGeometry.snapSecond(first, aimed, player.getDirection());
        GateGeometry geometry = GateGeometry.between(first, second, player.position(), player.getDirection());
        if (geometry == null) {
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.invalid_size",
                    GateGeometry.MIN_SIZE, GateGeometry.MAX_WIDTH, GateGeometry.MAX_HEIGHT), true);
            return;
        }
        CastleGateEntity gate = HywEntityRegistry.CASTLE_GATE.get().create(level);
        if (gate == null) {
            return;
        }
        gate.initialize(geometry, player);
        if (level.addFreshEntity(gate)) {
            setFirstPos(stack, null, level);
            player.displayClientMessage(Component.translatable("gate.hundred_years_war.created",
                    geometry.width(), geometry.height()), true);
        }
    }
}
