/*
 * Transport order: a held list of routes for a porter, bound to one transport workstation. The
 * order keeps its state in the stack's custom data: "BoundWorkstation" (a packed position) and
 * "TransportData" (the routes, see TransportData). Used on a transport workstation while sneaking
 * (a plain click opens the block's own menu), it binds the order to it and copies the
 * workstation's routes; used so on another container block, it adds that block as a route target,
 * or removes it when it already is one, and pushes the routes to the bound workstation. Using it
 * in the air opens the order screen through the transport order handshake
 * (ServerPacketHandler.sendOpenTransportOrderSync), as the transport key does.
 */
package minelio.hundred_years_war.main.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class TransportOrderItem extends Item {
    private static final String BOUND_KEY = "BoundWorkstation";
    private static final String DATA_KEY = "TransportData";

    public TransportOrderItem(Properties properties) {
        super(properties);
    }

    private static CompoundTag read(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** The bound workstation's position, or null for an unbound order. */
    public static BlockPos getBoundWorkstation(ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag.contains(BOUND_KEY, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(BOUND_KEY)) : null;
    }

    public static void setBoundWorkstation(ItemStack stack, BlockPos pos) {
        CompoundTag tag = read(stack);
        if (pos == null) {
            tag.remove(BOUND_KEY);
        } else {
            tag.putLong(BOUND_KEY, pos.asLong());
        }
        ItemStackNbtCompat.setTag(stack, tag);
    }

    public static void unbindWorkstation(ItemStack stack) {
        setBoundWorkstation(stack, null);
    }

    /** The order's routes, a fresh copy; empty when the order has none. */
    public static TransportData getTransportData(ItemStack stack) {
        TransportData data = new TransportData();
        CompoundTag tag = read(stack);
        if (tag.contains(DATA_KEY, Tag.TAG_COMPOUND)) {
            data.deserializeNBT(LegacyItemStackBuffer.registryAccess(), tag.getCompound(DATA_KEY));
        }
        return data;
    }

    public static void setTransportData(ItemStack stack, TransportData data) {
        CompoundTag tag = read(stack);
        if (data == null) {
            tag.remove(DATA_KEY);
        } else {
            tag.put(DATA_KEY, data.serializeNBT(LegacyItemStackBuffer.registryAccess()));
        }
        ItemStackNbtCompat.setTag(stack, tag);
    }

    /** A short text of the stack's order data for log lines. */
    public static String describeTransportTag(ItemStack stack) {
        CompoundTag tag = read(stack);
        CompoundTag described = new CompoundTag();
        if (tag.contains(BOUND_KEY)) {
            described.put(BOUND_KEY, tag.get(BOUND_KEY).copy());
        }
        if (tag.contains(DATA_KEY)) {
            described.put(DATA_KEY, tag.get(DATA_KEY).copy());
        }
        return described.toString();
    }

    /** Sends the changed held stacks to the player's client at once. */
    public static void syncStackToClient(ServerPlayer player) {
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** The route targets, in route order, for the client's target outline. */
    public static List<BlockPos> getPositionsForRender(ItemStack stack) {
        List<BlockPos> positions = new ArrayList<>();
        for (TransportData.Route route : getTransportData(stack).getRoutes()) {
            positions.add(route.target());
        }
        return positions;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            ServerPacketHandler.sendOpenTransportOrderSync(serverPlayer, hand, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (player == null || blockEntity == null) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return blockEntity instanceof Container ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        ItemStack stack = context.getItemInHand();
        if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
            setBoundWorkstation(stack, pos);
            setTransportData(stack, workstation.getTransportData());
            player.displayClientMessage(Component.translatable("message.hundred_years_war.transport_order.bound",
                    pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
            return InteractionResult.CONSUME;
        }
        if (!(blockEntity instanceof Container)) {
            return InteractionResult.PASS;
        }
        TransportData data = getTransportData(stack);
        boolean removed = data.getRoutes().removeIf(route -> route.target().equals(pos));
        if (!removed) {
            data.getRoutes().add(new TransportData.Route(pos, ItemStack.EMPTY, 0));
        }
        setTransportData(stack, data);
        BlockPos bound = getBoundWorkstation(stack);
        if (bound != null && level.getBlockEntity(bound) instanceof TransportWorkstationBlockEntity workstation) {
            workstation.setTransportData(getTransportData(stack));
        }
        player.displayClientMessage(Component.translatable(removed
                ? "message.hundred_years_war.transport_order.route_removed"
                : "message.hundred_years_war.transport_order.route_added", pos.getX(), pos.getY(), pos.getZ()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        BlockPos bound = getBoundWorkstation(stack);
        tooltip.add(bound == null
                ? Component.translatable("item.hundred_years_war.transport_order.unbound").withStyle(ChatFormatting.GRAY)
                : Component.translatable("item.hundred_years_war.transport_order.bound", bound.getX(), bound.getY(), bound.getZ())
                        .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.hundred_years_war.transport_order.routes",
                getTransportData(stack).getRoutes().size()).withStyle(ChatFormatting.GRAY));
    }
}
