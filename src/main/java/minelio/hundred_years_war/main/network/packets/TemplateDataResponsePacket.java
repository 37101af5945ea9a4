/*
 * A template's blocks for the building preview: the template id, its size and entrance, every
 * non-air block by its position relative to the template's origin, and the facing the template
 * was saved with. Block states travel as their numeric ids.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class TemplateDataResponsePacket {
    private final String templateId;
    private final BlockPos size;
    private final BlockPos entrance;
    private final Map<BlockPos, BlockState> blocks;
    private final float playerYaw;

    public TemplateDataResponsePacket(String templateId, BlockPos size, BlockPos entrance,
                                      Map<BlockPos, BlockState> blocks, float playerYaw) {
        this.templateId = templateId;
        this.size = size;
        this.entrance = entrance;
        // The block map is kept as given, without a copy, and handle passes that same map to the
        // client handler.
        this.blocks = blocks;
        this.playerYaw = playerYaw;
    }

    /**
     * Collects the template's non-air blocks section by section; a section slot's index packs
     * y, z and x in that order, four bits each.
     */
    public static TemplateDataResponsePacket create(String templateName, HywStructureTemplate template) {
        // A HashMap, so the order in which encode writes the blocks is not defined.
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos section = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            // Empty sections are skipped without scanning their slots.
            if (chunk.isEmpty()) {
                continue;
            }
            // A section holds 16 × 16 × 16 = 4096 slots.
            for (int index = 0; index < 4096; index++) {
                BlockState state = chunk.getBlock(index);
                // Null and air slots are both left out, so the map holds only real blocks.
                if (state == null || state.isAir()) {
                    continue;
                }
                // Example: index 291 (256 + 32 + 3) gives x = 291 & 15 = 3, z = (291 >> 4) & 15 =
                // 2 and y = 291 >> 8 = 1. In section (1, 0, 2) that is position (19, 1, 34). y
                // needs no mask because the index stays below 4096.
                blocks.put(new BlockPos(section.x * 16 + (index & 15), section.y * 16 + (index >> 8),
                        section.z * 16 + ((index >> 4) & 15)), state);
            }
        }
        // A missing size or entrance becomes BlockPos.ZERO because encode writes both with
        // writeBlockPos.
        BlockPos size = template.getSize() != null ? template.getSize() : BlockPos.ZERO;
        BlockPos entrance = template.getEntrance() != null ? template.getEntrance() : BlockPos.ZERO;
        return new TemplateDataResponsePacket(templateName, size, entrance, blocks, template.getPlayerYaw());
    }

    public static void encode(TemplateDataResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateId);
        buf.writeBlockPos(packet.size);
        buf.writeBlockPos(packet.entrance);
        // The yaw goes before the block count, and decode must read the fields in exactly this
        // order.
        buf.writeFloat(packet.playerYaw);
        buf.writeVarInt(packet.blocks.size());
        for (Map.Entry<BlockPos, BlockState> entry : packet.blocks.entrySet()) {
            buf.writeBlockPos(entry.getKey());
            // Each state is sent as its id in the global block state registry, so client and
            // server need matching registries for stateById to give back the same state.
            buf.writeVarInt(Block.getId(entry.getValue()));
        }
    }

    public static TemplateDataResponsePacket decode(FriendlyByteBuf buf) {
        String templateId = buf.readUtf();
        BlockPos size = buf.readBlockPos();
        BlockPos entrance = buf.readBlockPos();
        float playerYaw = buf.readFloat();
        int count = buf.readVarInt();
        // Capacity is capped at 65536 so a large count from the wire cannot force a huge
        // preallocation; all count blocks are still read.
        Map<BlockPos, BlockState> blocks = new HashMap<>(Math.min(count, 65536));
        for (int i = 0; i < count; i++) {
            blocks.put(buf.readBlockPos(), Block.stateById(buf.readVarInt()));
        }
        return new TemplateDataResponsePacket(templateId, size, entrance, blocks, playerYaw);
    }

    /**
     * Unpacks the fields into the client handler's arguments and runs it on the client side only.
     */
    public static void handle(TemplateDataResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTemplateDataResponse(packet.templateId, packet.size,
                        packet.entrance, packet.blocks, packet.playerYaw)));
        context.setPacketHandled(true);
    }
}
