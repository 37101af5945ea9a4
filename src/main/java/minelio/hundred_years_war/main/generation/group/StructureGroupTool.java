/*
 * Connects structure group definitions to the template list sent to clients, and serves player
 * requests to edit or place a group. json and definition turn a definition into, and back from,
 * the JSON object stored under ATTRIBUTE. catalog replaces any group entries in a template list
 * with metadata built from StructureGroupConfig. handle checks a request against the server's
 * current definition before it saves the update or starts a placement job through
 * StructureGroupManager. Every failure in handle is reported to the player rather than thrown.
 */
package minelio.hundred_years_war.main.generation.group;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureGroupTool {
    /**
     * ATTRIBUTE is the custom-attribute key that holds a group's serialized definition. Template
     * ids of group entries start with PREFIX.
     */
    public static final String ATTRIBUTE = "structure_group_catalog";
    public static final String PREFIX = "@group/";

    private StructureGroupTool() {}

    /**
     * The property names must match those read by definition(JsonObject), or definitions will not
     * round-trip.
     */
    public static JsonObject json(StructureGroupDefinition d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id());
        o.addProperty("enabled", d.enabled());
        o.addProperty("bind_campaign", d.bindCampaign());
        o.addProperty("weight", d.weight());
        o.addProperty("min_distance", d.minDistance());
        o.addProperty("max_distance", d.maxDistance());
        o.addProperty("min_gap", d.minGap());
        o.addProperty("attempts", d.attempts());
        JsonArray members = new JsonArray();
        d.templates().forEach(members::add);
        o.add("templates", members);
        return o;
    }

    /**
     * Every property is required. A missing one makes o.get return null, and the following getAs
     * call then throws. Template ids are normalized through TemplateManager.normalizeTemplateId.
     */
    public static StructureGroupDefinition definition(JsonObject o) {
        List<String> members = new ArrayList<>();
        for (JsonElement t : o.getAsJsonArray("templates"))
            members.add(TemplateManager.normalizeTemplateId(t.getAsString()));
        return new StructureGroupDefinition(o.get("id").getAsString(), o.get("enabled").getAsBoolean(),
                o.get("bind_campaign").getAsBoolean(), o.get("weight").getAsInt(),
                o.get("min_distance").getAsDouble(), o.get("max_distance").getAsDouble(), o.get("min_gap").getAsInt(),
                o.get("attempts").getAsInt(), members);
    }

    public static boolean isGroup(TemplateMetadata m) {
        // An entry counts as a group only when it has both the prefix and the attribute.
        return m != null && m.getTemplateId() != null && m.getTemplateId().startsWith(PREFIX)
                && m.getCustomAttributes().containsKey(ATTRIBUTE);
    }

    /**
     * Callers must check isGroup first, because without the attribute the lookup yields null and
     * the call fails.
     */
    public static StructureGroupDefinition definition(TemplateMetadata m) {
        return definition(m.getCustomAttributes().get(ATTRIBUTE).getAsJsonObject());
    }

    public static Collection<TemplateMetadata> catalog(Collection<TemplateMetadata> templates) {
        // Copies the input so the caller's collection is untouched. Existing group entries are
        // removed before new ones are built from the config, so no group is listed twice.
        List<TemplateMetadata> result = new ArrayList<>(templates);
        result.removeIf(StructureGroupTool::isGroup);
        for (StructureGroupDefinition d : StructureGroupConfig.all()) {
            // These entries have zero bounds, an empty directory and generation turned off. They
            // only list the group, show its member ids comma-separated as the description, and
            // carry its definition.
            TemplateMetadata m = new TemplateMetadata(d.id(), "Structure groups",
                    String.join(", ", d.templates()), BlockPos.ZERO, BlockPos.ZERO,
                    "", 0L, 0, Map.of(), null, 0L, 0.0F);
            m.setTemplateId(PREFIX + d.id());
            m.setTemplateDirectory("");
            m.setGenerationEnabled(false);
            m.setCustomAttributes(Map.of(ATTRIBUTE, json(d)));
            result.add(m);
        }
        return result;
    }

    public static void handle(ServerPlayer player, String data) {
        // Only players with permission level 2 or higher may edit or place groups.
        if (!player.hasPermissions(2)) {
            player.displayClientMessage(Component.translatable("gui.hundred_years_war.group.permission"), true);
            return;
        }
        try {
            // Requests are capped at 16000 characters before any parsing.
            if (data == null || data.length() > 16000) throw new IllegalArgumentException("Invalid request size");
            JsonObject request = JsonParser.parseString(data).getAsJsonObject();
            TemplateManager.getInstance().rescanTemplates();
            StructureGroupDefinition expected = definition(request.getAsJsonObject("definition"));
            StructureGroupDefinition current = StructureGroupConfig.find(expected.id());
            // The client sends back the definition it last saw. If the server's copy has changed
            // or no longer exists, current differs or is null and the request is rejected.
            if (!expected.equals(current))
                throw new IllegalArgumentException("Group changed on server; refresh the building list");
            String op = request.get("op").getAsString();
            if (op.equals("save")) {
                // After saving, the template list is resent to this player along with the group's
                // template id.
                StructureGroupConfig.update(expected, definition(request.getAsJsonObject("updated")));
                ServerPacketHandler.sendTemplateList(player, TemplateManager.getInstance().getAllMetadata(),
                        PREFIX + expected.id());
                player.displayClientMessage(Component.translatable("gui.hundred_years_war.group.saved"), true);
            } else if (op.equals("place")) {
                boolean manual = request.get("manual").getAsBoolean();
                JsonArray array = request.getAsJsonArray("positions");
                // Manual mode needs one position per member. Otherwise a single anchor position is
                // expected.
                if (array.size() != (manual ? current.templates().size() : 1))
                    throw new IllegalArgumentException("Incomplete group positions");
                List<StructureGroupManager.ToolPosition> positions = new ArrayList<>();
                for (JsonElement element : array) {
                    JsonObject o = element.getAsJsonObject();
                    int x = o.get("x").getAsInt(), y = o.get("y").getAsInt(),
                            z = o.get("z").getAsInt(), rotation = o.get("rotation").getAsInt();
                    // The cast to long happens before Math.abs so that Integer.MIN_VALUE cannot
                    // stay negative. Y must lie in [minBuildHeight, maxBuildHeight), and the
                    // rotation must be 0, 90, 180 or 270.
                    if (Math.abs((long) x) > 29999984L || Math.abs((long) z) > 29999984L
                            || y < player.serverLevel().getMinBuildHeight()
                            || y >= player.serverLevel().getMaxBuildHeight()
                            || rotation < 0 || rotation > 270 || rotation % 90 != 0)
                        throw new IllegalArgumentException("Invalid position or rotation");
                    positions.add(new StructureGroupManager.ToolPosition(new BlockPos(x, y, z), rotation));
                }
                // A false result from startTool is turned into an exception so that it is reported
                // through the same catch.
                if (!StructureGroupManager.get(player.serverLevel()).startTool(player, current, positions, manual,
                        StructureGroupBuildOptions.fromJson(request.getAsJsonObject("options"))))
                    throw new IllegalArgumentException(
                            "Cannot start group: active job, occupied area or unsupported dimension");
                player.displayClientMessage(Component.translatable("gui.hundred_years_war.group.validating"), true);
            } else throw new IllegalArgumentException("Unknown group operation");
        } catch (Exception e) {
            // Parse errors, missing fields and rejected checks all end up here. Their message is
            // passed to the translation, and that message may be null for some exceptions.
            player.sendSystemMessage(Component.translatable("gui.hundred_years_war.group.failed", e.getMessage()));
        }
    }
}
