/*
 * The loot table tool asks for the containers around the player, within a radius clamped to
 * 1..64 blocks; the server answers with each randomizable container in the loaded chunks of that
 * box and whether it carries a loot table. Creative players and operators only.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * The client sends a radius. handle clamps it, and handlePacket scans around the sender's block
 * position and replies with a LootTableToolRenderDataPacket.
 */
public class LootTableToolRenderRequestPacket {
    private static final int MAX_RADIUS = 64;

    /**
     * The raw value from the client. It is clamped only in handle, so handlePacket always gets a
     * value between 1 and 64.
     */
    private final int radius;

    public LootTableToolRenderRequestPacket(int radius) {
        this.radius = radius;
    }

    public static void encode(LootTableToolRenderRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.radius);
    }

    public static LootTableToolRenderRequestPacket decode(FriendlyByteBuf buf) {
        return new LootTableToolRenderRequestPacket(buf.readVarInt());
    }

    public static void handle(LootTableToolRenderRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null && LootTableToolInspectRequestPacket.mayUseTool(player)) {
                // Clamping examples: 0 or a negative value becomes 1, 200 becomes 64, and 20 stays
                // 20.
                handlePacket(player, Math.max(1, Math.min(MAX_RADIUS, packet.radius)));
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, int radius) {
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        List<LootTableToolRenderDataPacket.RenderTarget> targets = new ArrayList<>();
        // Chunk bounds of the x/z box. A center x of 100 with radius 20 spans blocks 80 to 120,
        // which is chunks 5 to 7.
        int minChunkX = SectionPos.blockToSectionCoord(center.getX() - radius);
        int maxChunkX = SectionPos.blockToSectionCoord(center.getX() + radius);
        int minChunkZ = SectionPos.blockToSectionCoord(center.getZ() - radius);
        int maxChunkZ = SectionPos.blockToSectionCoord(center.getZ() + radius);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks that are not loaded are skipped, so the scan reads only loaded ones.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // The chunk grid is coarser than the box, so each block entity is checked
                    // against the cube on all three axes. Height is bounded only here: with radius
                    // 20, a chest 30 blocks below the player is left out.
                    if (blockEntity instanceof RandomizableContainerBlockEntity container
                            && Math.abs(pos.getX() - center.getX()) <= radius
                            && Math.abs(pos.getY() - center.getY()) <= radius
                            && Math.abs(pos.getZ() - center.getZ()) <= radius) {
                        // immutable() stores a BlockPos that is not a mutable instance.
                        targets.add(new LootTableToolRenderDataPacket.RenderTarget(pos.immutable(),
                                container.getLootTable() != null));
                    }
                }
            }
        }
        // One reply per request, which may hold an empty list when no container lies in range.
        ServerPacketHandler.sendLootTableToolRenderData(player, new LootTableToolRenderDataPacket(targets));
    }
}
