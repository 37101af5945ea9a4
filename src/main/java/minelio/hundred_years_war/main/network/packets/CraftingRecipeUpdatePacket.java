/*
 * Lets a client set the nine-slot recipe template and the expected output of a crafting
 * workstation at a given block position. The static encode helper builds a ready-to-send buffer
 * from raw values. On the server, handle queues handlePacket. That method writes the template and
 * the output to the workstation only when the position is loaded and the workstation is still
 * valid for the sending player, then marks the block entity changed.
 */
package minelio.hundred_years_war.main.network.packets;

import io.netty.buffer.Unpooled;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;

public class CraftingRecipeUpdatePacket {
    /**
     * Channel identifier for this packet in the hundred_years_war namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "crafting_recipe_update");

    private final BlockPos pos;
    /**
     * Must have at least nine entries: encode indexes slots 0 through 8, so a shorter array throws
     * and entries past 8 are never sent.
     */
    private final ItemStack[] recipeTemplate;
    private final ItemStack expectedOutput;


    public CraftingRecipeUpdatePacket(BlockPos pos, ItemStack[] recipeTemplate, ItemStack expectedOutput) {
        this.pos = pos;
        this.recipeTemplate = recipeTemplate;
        this.expectedOutput = expectedOutput;
    }

    public static void encode(CraftingRecipeUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        // No slot count is written; decode assumes exactly nine item stacks follow the position,
        // then one more for the output.
        for (int i = 0; i < 9; i++) {
            LegacyItemStackBuffer.writeItem(buf, packet.recipeTemplate[i]);
        }
        LegacyItemStackBuffer.writeItem(buf, packet.expectedOutput);
    }

    /**
     * Builds the packet and writes it into a new unpooled buffer for the caller to send.
     */
    public static FriendlyByteBuf encode(BlockPos pos, ItemStack[] recipeTemplate, ItemStack expectedOutput) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CraftingRecipeUpdatePacket packet = new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
        encode(packet, buf);
        return buf;
    }

    public static CraftingRecipeUpdatePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        ItemStack[] recipeTemplate = new ItemStack[9];
        for (int i = 0; i < 9; i++) recipeTemplate[i] = LegacyItemStackBuffer.readItem(buf);
        ItemStack expectedOutput = LegacyItemStackBuffer.readItem(buf);
        return new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
    }

    public static void handle(CraftingRecipeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);

    }

    public static void handlePacket(ServerPlayer player, CraftingRecipeUpdatePacket packet) {
        // Checking isLoaded first means an unloaded position is ignored rather than read.
        if (player.level() != null && player.level().isLoaded(packet.pos)) {
            BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
            if (blockEntity instanceof CraftingWorkstationBlockEntity workstation
                    && Container.stillValidBlockEntity(workstation, player)) {
                for (int i = 0; i < 9; i++) {
                    workstation.setRecipeTemplateSlot(i, packet.recipeTemplate[i]);
                }
                workstation.setExpectedOutput(packet.expectedOutput);
                // Marks the block entity changed so the new template and output are saved with its
                // chunk.
                workstation.setChanged(); // 触发保存
            }
        }
    }
}
