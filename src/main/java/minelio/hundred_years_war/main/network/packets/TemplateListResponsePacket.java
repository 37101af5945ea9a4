/*
 * The server's template catalog: the metadata of every template (and structure group entry) and
 * the template id the client should select afterwards, empty for none. Each metadata entry is
 * written field by field, its custom attributes as one JSON object, and rebuilt with the same
 * constructor and setters on the client.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class TemplateListResponsePacket {
    /**
     * Length limit for the description and the custom attribute JSON, used on both write and read.
     * A longer string makes writeUtf fail, and both sides must use the same limit. Other strings
     * keep writeUtf's default limit of 32767 characters.
     */
    static final int MAX_TEXT_LENGTH = 262144;

    private final List<TemplateMetadata> catalog;
    private final String requestedTemplateId;

    public TemplateListResponsePacket(Collection<TemplateMetadata> catalog, String requestedTemplateId) {
        // An unmodifiable copy; List.copyOf throws on a null metadata entry.
        this.catalog = List.copyOf(catalog);
        this.requestedTemplateId = requestedTemplateId == null ? "" : requestedTemplateId;
    }

    public static void encode(TemplateListResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.catalog.size());
        for (TemplateMetadata metadata : packet.catalog) {
            writeMetadata(buf, metadata);
        }
        // The requested id comes after the whole catalog, so decode reads it last.
        buf.writeUtf(packet.requestedTemplateId);
    }

    public static TemplateListResponsePacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Capacity is capped at 4096 against a large wire count; every entry is still read.
        List<TemplateMetadata> catalog = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            catalog.add(readMetadata(buf));
        }
        return new TemplateListResponsePacket(catalog, buf.readUtf());
    }

    /**
     * Field order here is the wire format and must match readMetadata step for step. Name and
     * category are written without a null check, so they must be set; the other optional strings
     * are sent as empty strings.
     */
    private static void writeMetadata(FriendlyByteBuf buf, TemplateMetadata metadata) {
        buf.writeUtf(nullToEmpty(metadata.getTemplateId()));
        buf.writeUtf(metadata.getName());
        buf.writeUtf(metadata.getCategory());
        buf.writeUtf(nullToEmpty(metadata.getDescription()), MAX_TEXT_LENGTH);
        // Missing positions are sent as BlockPos.ZERO, so the client sees ZERO, not null.
        buf.writeBlockPos(metadata.getSize() != null ? metadata.getSize() : BlockPos.ZERO);
        buf.writeBlockPos(metadata.getEntrance() != null ? metadata.getEntrance() : BlockPos.ZERO);
        buf.writeUtf(nullToEmpty(metadata.getAuthor()));
        buf.writeLong(metadata.getCreatedTime());
        buf.writeVarInt(metadata.getTotalBlocks());
        // A null block count map is sent as zero entries and arrives as an empty map.
        Map<String, Integer> blockCount = metadata.getBlockCount() != null ? metadata.getBlockCount() : Map.of();
        buf.writeVarInt(blockCount.size());
        for (Map.Entry<String, Integer> entry : blockCount.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(entry.getValue());
        }
        // The file name alone carries a presence flag, so a null name comes back as null rather
        // than as an empty string.
        buf.writeBoolean(metadata.getFileName() != null);
        if (metadata.getFileName() != null) {
            buf.writeUtf(metadata.getFileName());
        }
        buf.writeLong(metadata.getFileSize());
        buf.writeFloat(metadata.getPlayerYaw());
        buf.writeUtf(nullToEmpty(metadata.getTemplateDirectory()));
        buf.writeBoolean(metadata.isResourceTemplate());
        buf.writeBoolean(metadata.isGenerationEnabled());
        buf.writeVarInt(metadata.getGenerationWeight());
        buf.writeVarInt(metadata.getConnectionLayerDepth());
        // Heights are fixed four-byte ints, which suits negative values; a VarInt would spend five
        // bytes on any negative number.
        buf.writeInt(metadata.getMinGenerationHeight());
        buf.writeInt(metadata.getMaxGenerationHeight());
        buf.writeBoolean(metadata.isGenerateOnSurface());
        // The custom attributes travel as one JSON text under the raised length limit.
        buf.writeUtf(attributesToJson(metadata.getCustomAttributes()), MAX_TEXT_LENGTH);
    }

    /**
     * The constructor takes the first twelve fields, and the rest are read straight into setters.
     * The order of these statements is therefore the read order and must follow writeMetadata.
     */
    private static TemplateMetadata readMetadata(FriendlyByteBuf buf) {
        String templateId = buf.readUtf();
        String name = buf.readUtf();
        String category = buf.readUtf();
        String description = buf.readUtf(MAX_TEXT_LENGTH);
        BlockPos size = buf.readBlockPos();
        BlockPos entrance = buf.readBlockPos();
        String author = buf.readUtf();
        long createdTime = buf.readLong();
        int totalBlocks = buf.readVarInt();
        int blockTypes = buf.readVarInt();
        Map<String, Integer> blockCount = new LinkedHashMap<>();
        for (int i = 0; i < blockTypes; i++) {
            blockCount.put(buf.readUtf(), buf.readVarInt());
        }
        String fileName = buf.readBoolean() ? buf.readUtf() : null;
        long fileSize = buf.readLong();
        float playerYaw = buf.readFloat();
        TemplateMetadata metadata = new TemplateMetadata(name, category, description, size, entrance, author,
                createdTime, totalBlocks, blockCount, fileName, fileSize, playerYaw);
        // A template id that was null on the server arrives here as an empty string.
        metadata.setTemplateId(templateId);
        metadata.setTemplateDirectory(buf.readUtf());
        metadata.setResourceTemplate(buf.readBoolean());
        metadata.setGenerationEnabled(buf.readBoolean());
        metadata.setGenerationWeight(buf.readVarInt());
        metadata.setConnectionLayerDepth(buf.readVarInt());
        metadata.setMinGenerationHeight(buf.readInt());
        metadata.setMaxGenerationHeight(buf.readInt());
        metadata.setGenerateOnSurface(buf.readBoolean());
        metadata.setCustomAttributes(attributesFromJson(buf.readUtf(MAX_TEXT_LENGTH)));
        return metadata;
    }

    /**
     * A null map gives "{}". Values are added as they are, and Gson's JsonObject.add stores a null
     * value as JsonNull, so such a key comes back holding JsonNull.
     */
    static String attributesToJson(Map<String, JsonElement> attributes) {
        JsonObject object = new JsonObject();
        if (attributes != null) {
            attributes.forEach(object::add);
        }
        return object.toString();
    }

    /**
     * Copies the parsed object's entries in order. JSON that parses to something other than an
     * object, such as an array, yields an empty map, and text that is not valid JSON makes
     * parseString throw.
     */
    static Map<String, JsonElement> attributesFromJson(String json) {
        Map<String, JsonElement> attributes = new LinkedHashMap<>();
        JsonElement parsed = JsonParser.parseString(json);
        if (parsed.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        return attributes;
    }

    /**
     * Used for optional strings, which then arrive on the client as empty strings instead of null.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The client handler runs on the client side only and gets the requested id, which is empty
     * when none was set.
     */
    public static void handle(TemplateListResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // A mutable copy: the structure group screen takes the group entries out of the list it gets.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTemplateListResponse(new ArrayList<>(packet.catalog), packet.requestedTemplateId)));
        context.setPacketHandled(true);
    }
}
