/*
 * Property edits of one template from the template editor: display name, natural generation
 * switch, weight, connection layer depth, height limits, surface placement and the custom
 * attributes, plus an optional new id. Operators only. A changed id renames the template and every
 * building task and placed building that refers to it; placed buildings are re-sent to the
 * players of their level. The editor gets the refreshed catalog with the template's final id.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.JsonElement;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public class UpdateTemplatePropertiesPacket {
    /**
     * templateId is the template's current id, used to look it up. A blank requestedId means the
     * id stays the same.
     */
    private final String templateId;
    private final String requestedId;
    private final String templateName;
    private final boolean generationEnabled;
    private final int generationWeight;
    private final int connectionLayerMaxDepth;
    private final int minHeight;
    private final int maxHeight;
    private final boolean generateOnSurface;
    private final Map<String, JsonElement> customAttributes;

    public UpdateTemplatePropertiesPacket(String templateId, String requestedId, String templateName,
                                          boolean generationEnabled, int generationWeight, int connectionLayerMaxDepth,
                                          int minHeight, int maxHeight, boolean generateOnSurface,
                                          Map<String, JsonElement> customAttributes) {
        // Null strings become empty strings so encode can always write them.
        this.templateId = templateId == null ? "" : templateId;
        this.requestedId = requestedId == null ? "" : requestedId;
        this.templateName = templateName == null ? "" : templateName;
        this.generationEnabled = generationEnabled;
        this.generationWeight = generationWeight;
        this.connectionLayerMaxDepth = connectionLayerMaxDepth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.generateOnSurface = generateOnSurface;
        // A null attribute map becomes an empty map, so encode always has something to serialise.
        this.customAttributes = customAttributes == null ? Map.of() : customAttributes;
    }

    public static void encode(UpdateTemplatePropertiesPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateId);
        buf.writeUtf(packet.requestedId);
        buf.writeUtf(packet.templateName);
        buf.writeBoolean(packet.generationEnabled);
        buf.writeVarInt(packet.generationWeight);
        buf.writeVarInt(packet.connectionLayerMaxDepth);
        // Both heights are written as full ints, not VarInts, and decode must read every field in
        // exactly this order.
        buf.writeInt(packet.minHeight);
        buf.writeInt(packet.maxHeight);
        buf.writeBoolean(packet.generateOnSurface);
        // The custom attributes travel as JSON text through TemplateListResponsePacket's helpers.
        // Both sides cap that text at the same MAX_TEXT_LENGTH.
        buf.writeUtf(TemplateListResponsePacket.attributesToJson(packet.customAttributes),
                TemplateListResponsePacket.MAX_TEXT_LENGTH);
    }

    public static UpdateTemplatePropertiesPacket decode(FriendlyByteBuf buf) {
        return new UpdateTemplatePropertiesPacket(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readBoolean(),
                TemplateListResponsePacket.attributesFromJson(buf.readUtf(TemplateListResponsePacket.MAX_TEXT_LENGTH)));
    }

    public static void handle(UpdateTemplatePropertiesPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, UpdateTemplatePropertiesPacket packet) {
        // Only players with permission level 2 or higher may edit. Anyone else gets an action-bar
        // message and no change is made.
        if (!player.hasPermissions(2)) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.template_properties.permission"), true);
            return;
        }
        TemplateManager manager = TemplateManager.getInstance();
        TemplateMetadata metadata = manager.getMetadata(packet.templateId);
        // A resource template is refused with the same "not found" message as a missing one, so it
        // is never edited or renamed here.
        if (metadata == null || metadata.isResourceTemplate()) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.template_properties.not_found",
                    packet.templateId), true);
            return;
        }
        // A blank name keeps the existing name; any other name is stored trimmed.
        if (!packet.templateName.isBlank()) {
            metadata.setName(packet.templateName.trim());
        }
        metadata.setGenerationEnabled(packet.generationEnabled);
        // Negative weight and depth are raised to 0; for example, a weight of -3 is stored as 0.
        metadata.setGenerationWeight(Math.max(0, packet.generationWeight));
        metadata.setConnectionLayerDepth(Math.max(0, packet.connectionLayerMaxDepth));
        // Reversed limits are swapped: min 80 and max 20 are stored as min 20 and max 80.
        metadata.setMinGenerationHeight(Math.min(packet.minHeight, packet.maxHeight));
        metadata.setMaxGenerationHeight(Math.max(packet.minHeight, packet.maxHeight));
        metadata.setGenerateOnSurface(packet.generateOnSurface);
        metadata.setCustomAttributes(packet.customAttributes);
        // The metadata is saved before any rename is tried, so the property edits persist even if
        // the rename then fails.
        manager.saveMetadata(metadata);

        String finalId = packet.templateId;
        // The requested id is normalised first. If the normalised form equals the current id, no
        // rename is attempted.
        String newId = packet.requestedId.isBlank() ? packet.templateId : TemplateManager.normalizeTemplateId(packet.requestedId);
        if (!newId.equals(packet.templateId)) {
            // If renameTemplate returns false, finalId stays as the old id, the player gets a
            // message, and no references are changed.
            if (manager.renameTemplate(packet.templateId, newId)) {
                finalId = newId;
                // Building tasks are renamed once for the whole server. Action tasks and placed
                // buildings are renamed in each level.
                BuildingTaskManager.get(player.server).updateTemplateReferences(packet.templateId, newId);
                for (ServerLevel level : player.server.getAllLevels()) {
                    BuildingActionTaskManager.get(level).updateTemplateReferences(packet.templateId, newId);
                    List<PlacedBuilding> renamed = PlacedBuildingRegistry.get(level)
                            .updateTemplateReferences(packet.templateId, newId, metadata.getName());
                    for (PlacedBuilding building : renamed) {
                        ServerPacketHandler.broadcastBuildingUpdate(level, building, false);
                    }
                }
            } else {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.template_properties.rename_failed",
                        newId), true);
            }
        }
        // The refreshed list is sent whether or not a rename happened or failed, and names
        // finalId, the id the template really has now.
        ServerPacketHandler.sendTemplateList(player, manager.getAllMetadata(), finalId);
    }
}
