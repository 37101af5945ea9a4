/*
 * Every server-side step of the building tool: switching its mode, setting and undoing the corners
 * and entrance of a capture, saving a capture as a new template or over an existing one, placing a
 * template as a building task, the placeholder fill tools, and structure group edits. The client
 * already changed its copy of the tool stack; this packet makes the same change on the server's
 * copy in the player's hand and does the world work. data carries the action's text argument:
 * "name|settings" (settings a JSON object) to save, the template id to overwrite, "name|rotation"
 * or the eleven '|'-separated placement fields to place, "fill" or "clear" for placeholders, an
 * enum name or number for the fill settings, and the schema for structure groups.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.generation.group.StructureGroupTool;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.HywLogger;

public class BuildingToolActionPacket {
    /**
     * Fits the structure group schema, which StructureGroupTool caps at 16000 characters.
     */
    private static final int MAX_DATA_LENGTH = 20000;

    /**
     * FriendlyByteBuf.writeEnum sends the constant's ordinal, so client and server need this exact
     * order; inserting or reordering constants changes what an already-built client's packets
     * mean.
     */
    public enum Action {
        SWITCH_MODE,
        SET_FIRST_POS,
        SET_SECOND_POS,
        SET_ENTRANCE_POS,
        UNDO_FIRST_POS,
        UNDO_SECOND_POS,
        UNDO_ENTRANCE_POS,
        SAVE_BUILDING,
        OVERWRITE_BUILDING,
        STRUCTURE_GROUP,
        PLACE_BUILDING,
        APPLY_PLACEHOLDER_OPERATION,
        SET_FILL_MODE,
        SET_SHAPE_TYPE,
        SET_SHAPE_RADIUS,
        SET_SHAPE_RECOGNIZE_EXISTING,
        SET_SHAPE_CLEAR_MODE,
        SET_FILL_FIRST_POS,
        SET_FILL_SECOND_POS,
        UNDO_FILL_SELECTION,
        RESET_FILL_SELECTION
    }

    private final Action action;
    /**
     * Null for actions that carry no position; PLACE_BUILDING and APPLY_PLACEHOLDER_OPERATION give
     * it a meaning when present.
     */
    private final BlockPos pos;
    /**
     * Null when the action has no text argument; actions that parse it must cope with null.
     */
    private final String data;

    public BuildingToolActionPacket(Action action, BlockPos pos, String data) {
        this.action = action;
        this.pos = pos;
        this.data = data;
    }

    /**
     * Each nullable field is preceded by a presence boolean, and decode reads the booleans in the
     * same order, so a null field costs one byte and no value.
     */
    public static void encode(BuildingToolActionPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeBoolean(packet.pos != null);
        if (packet.pos != null) {
            buf.writeBlockPos(packet.pos);
        }
        buf.writeBoolean(packet.data != null);
        if (packet.data != null) {
            // writeUtf with a limit throws when the string is longer than MAX_DATA_LENGTH, so an
            // oversized argument fails on the sending side instead of reaching the server.
            buf.writeUtf(packet.data, MAX_DATA_LENGTH);
        }
    }

    public static BuildingToolActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        BlockPos pos = buf.readBoolean() ? buf.readBlockPos() : null;
        // The same limit on read makes a longer string fail decoding, which bounds how much text
        // any client can hand to the handlers below.
        String data = buf.readBoolean() ? buf.readUtf(MAX_DATA_LENGTH) : null;
        return new BuildingToolActionPacket(action, pos, data);
    }

    public static void handle(BuildingToolActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The handler touches the world and the player's item stack, so it runs on the main
        // thread; on a client getSender is null and nothing happens.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, BuildingToolActionPacket packet) {
        // Structure groups are edited from their own screen and check permissions themselves.
        if (packet.action == Action.STRUCTURE_GROUP) {
            // StructureGroupTool gets the raw data, which may be null, and does not need the
            // building tool in hand.
            StructureGroupTool.handle(player, packet.data);
            return;
        }
        // Every other action works on the held tool; with no building tool in either hand the
        // packet is dropped without a message.
        ItemStack tool = findTool(player);
        if (tool.isEmpty()) {
            return;
        }
        // NumberFormatException from Integer.parseInt is an IllegalArgumentException, so a radius
        // like "12a" lands here too; the catch also covers the same exceptions thrown from the
        // save, place and placeholder calls.
        try {
            apply(player, tool, packet);
        } catch (IllegalArgumentException | NullPointerException e) {
            // A fill setting the tool does not know, or one sent without a value, changes nothing.
            HywLogger.LOGGER.warn("Ignored building tool action {} with data '{}'", packet.action, packet.data);
        }
    }

    private static void apply(ServerPlayer player, ItemStack tool, BuildingToolActionPacket packet) {
        switch (packet.action) {
            // The other cases call the tool's setters on the live stack from findTool, so each
            // change lands directly on the item the player is holding.
            case SWITCH_MODE -> BuildingToolItem.switchMode(tool);
            // A null position leaves both the stored corner and the save state untouched, so a SET
            // action without a position is a no-op.
            case SET_FIRST_POS -> {
                if (packet.pos != null) {
                    BuildingToolItem.setFirstPos(tool, packet.pos);
                    BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.FIRST_POS);
                }
            }
            case SET_SECOND_POS -> {
                if (packet.pos != null) {
                    BuildingToolItem.setSecondPos(tool, packet.pos);
                    BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.SECOND_POS);
                }
            }
            case SET_ENTRANCE_POS -> {
                if (packet.pos != null) {
                    BuildingToolItem.setEntrancePos(tool, packet.pos);
                    BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.READY_TO_SAVE);
                }
            }
            // Each undo clears only its own position and steps the save state back one stage; for
            // example UNDO_FIRST_POS leaves any stored second and entrance positions in place
            // while the state becomes NONE.
            case UNDO_FIRST_POS -> {
                BuildingToolItem.setFirstPos(tool, null);
                BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.NONE);
            }
            case UNDO_SECOND_POS -> {
                BuildingToolItem.setSecondPos(tool, null);
                BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.FIRST_POS);
            }
            case UNDO_ENTRANCE_POS -> {
                BuildingToolItem.setEntrancePos(tool, null);
                BuildingToolItem.setSaveState(tool, BuildingToolItem.SaveState.SECOND_POS);
            }
            case SAVE_BUILDING -> saveBuilding(player, tool, packet.data, false);
            case OVERWRITE_BUILDING -> saveBuilding(player, tool, packet.data, true);
            case PLACE_BUILDING -> placeBuilding(player, packet.pos, packet.data);
            // Only the exact string "fill" fills; null, "clear" or any other text clears
            // placeholders.
            case APPLY_PLACEHOLDER_OPERATION -> applyPlaceholders(player, tool, packet.pos, "fill".equals(packet.data));
            // valueOf needs the exact constant name and throws on an unknown or null name, which
            // the catch in handlePacket turns into a logged no-op.
            case SET_FILL_MODE -> BuildingToolItem.setFillMode(tool, BuildingToolItem.FillMode.valueOf(packet.data));
            case SET_SHAPE_TYPE -> BuildingToolItem.setShapeType(tool, BuildingToolItem.ShapeType.valueOf(packet.data));
            // The radius is passed on as sent; no range is enforced at this point.
            case SET_SHAPE_RADIUS -> BuildingToolItem.setShapeRadius(tool, Integer.parseInt(packet.data));
            case SET_SHAPE_RECOGNIZE_EXISTING ->
                    BuildingToolItem.setRecognizeExistingPlaceholders(tool, Boolean.parseBoolean(packet.data));
            case SET_SHAPE_CLEAR_MODE -> BuildingToolItem.setShapeClearMode(tool, Boolean.parseBoolean(packet.data));
            // Setting the first fill corner discards the second one, so every new fill selection
            // starts from a single corner.
            case SET_FILL_FIRST_POS -> {
                if (packet.pos != null) {
                    BuildingToolItem.setFillFirstPos(tool, packet.pos);
                    BuildingToolItem.setFillSecondPos(tool, null);
                    BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.FIRST_POS);
                }
            }
            case SET_FILL_SECOND_POS -> {
                if (packet.pos != null) {
                    BuildingToolItem.setFillSecondPos(tool, packet.pos);
                    BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.SECOND_POS);
                }
            }
            case UNDO_FILL_SELECTION -> {
                // Undo steps back one stage: from SECOND_POS it drops only the second corner; from
                // any other state it drops the first corner and returns to NONE.
                if (BuildingToolItem.getFillState(tool) == BuildingToolItem.FillState.SECOND_POS) {
                    BuildingToolItem.setFillSecondPos(tool, null);
                    BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.FIRST_POS);
                } else {
                    BuildingToolItem.setFillFirstPos(tool, null);
                    BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.NONE);
                }
            }
            case RESET_FILL_SELECTION -> {
                BuildingToolItem.setFillFirstPos(tool, null);
                BuildingToolItem.setFillSecondPos(tool, null);
                BuildingToolItem.setFillState(tool, BuildingToolItem.FillState.NONE);
            }
            // STRUCTURE_GROUP is handled and returned from before apply is called, so it reaches
            // this empty branch if it ever gets here.
            default -> {
            }
        }
    }

    private static ItemStack findTool(ServerPlayer player) {
        // InteractionHand.values() lists the main hand before the off hand, so when both hands
        // hold a building tool the main-hand one is changed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof BuildingToolItem) {
                // The held stack itself is returned, not a copy, which is why apply's setters
                // change the player's item.
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Captures the area between the tool's corners, with its entrance, and saves it. A new
     * building's data is "name|settings"; an overwrite's data is the template id, whose name,
     * category, description and generation settings are kept.
     */
    private static void saveBuilding(ServerPlayer player, ItemStack tool, String data, boolean overwrite) {
        BlockPos first = BuildingToolItem.getFirstPos(tool);
        BlockPos second = BuildingToolItem.getSecondPos(tool);
        BlockPos entrance = BuildingToolItem.getEntrancePos(tool);
        // Saving needs both corners, the entrance and a non-blank argument; any gap shows the
        // incomplete-selection message and leaves the tool unchanged.
        if (first == null || second == null || entrance == null || data == null || data.isBlank()) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.selection_incomplete"), true);
            return;
        }
        TemplateManager manager = TemplateManager.getInstance();
        String templateId;
        String name;
        String category;
        String description;
        JsonObject settings;
        TemplateMetadata existing = null;
        if (overwrite) {
            // Resource templates cannot be overwritten. The settings object stays empty, so an
            // overwrite always captures with includeEntities false and includeBlockData true, the
            // bool() fallbacks, while the generation values come from the existing metadata.
            templateId = data;
            existing = manager.getMetadata(templateId);
            if (existing == null || existing.isResourceTemplate()) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.no_template_selected"), true);
                return;
            }
            name = existing.getName();
            category = existing.getCategory();
            description = existing.getDescription();
            settings = new JsonObject();
        } else {
            // Splits at the first '|': "Watchtower|{\"category\":\"walls\"}" gives name
            // "Watchtower" and category "walls"; without a '|' the settings text is empty, which
            // parseSettings turns into an empty object.
            int separator = data.indexOf('|');
            name = (separator < 0 ? data : data.substring(0, separator)).trim();
            settings = parseSettings(separator < 0 ? "" : data.substring(separator + 1));
            // The name is checked after trimming, so data like "   |{}" is rejected even though it
            // passed the isBlank check above.
            if (name.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.selection_incomplete"), true);
                return;
            }
            templateId = TemplateManager.normalizeTemplateId(name);
            category = string(settings, "category", "");
            description = string(settings, "description", "");
        }
        // An overwrite keeps the existing template's custom attributes; a new template starts from
        // the default attribute set.
        Map<String, JsonElement> attributes = existing != null ? existing.getCustomAttributes() : TemplateMetadata.createDefaultAttributes();
        ServerLevel level = player.serverLevel();
        String playerName = player.getGameProfile().getName();
        // Values the settings omit fall back to: generation off, weight 1, connection layer depth
        // 10, heights -64 to 320, surface generation on. The build completes asynchronously, and
        // getServer().execute hands the result back to the server thread before finishSave touches
        // the player or the template store.
        BuildTemplateService.buildTemplateWithProgress(level, first, second, entrance, name, category, description,
                        playerName, player.getYRot(),
                        bool(settings, "includeEntities", false),
                        bool(settings, "includeBlockData", true),
                        existing != null ? existing.isGenerationEnabled() : bool(settings, "enableGeneration", false),
                        existing != null ? existing.getGenerationWeight() : integer(settings, "generationWeight", 1),
                        existing != null ? existing.getConnectionLayerDepth() : integer(settings, "connectionLayerDepth", 10),
                        existing != null ? existing.getMinGenerationHeight() : integer(settings, "minHeight", -64),
                        existing != null ? existing.getMaxGenerationHeight() : integer(settings, "maxHeight", 320),
                        existing != null ? existing.isGenerateOnSurface() : bool(settings, "generateOnSurface", true),
                        attributes, null)
                .whenComplete((template, error) -> level.getServer().execute(() -> finishSave(player, templateId, name, template, error)));
        // The save state is reset as soon as the capture starts, not when it finishes, so the tool
        // is cleared even if the save later fails.
        BuildingToolItem.resetSaveState(tool);
    }

    private static void finishSave(ServerPlayer player, String templateId, String name, HywStructureTemplate template,
                                   Throwable error) {
        // Short-circuit order matters: saveTemplate is only called when the capture finished
        // without error and produced a template.
        boolean saved = error == null && template != null && TemplateManager.getInstance().saveTemplate(template, templateId);
        if (!saved) {
            // The error, which is null when the capture succeeded but saving returned false, is
            // passed as the logger's trailing throwable.
            HywLogger.LOGGER.error("Building tool could not save template '{}'", templateId, error);
            player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.save_failed", name), true);
            return;
        }
        player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.saved", name), true);
        // After a successful save the full metadata list is sent back to the player together with
        // the saved template's id.
        ServerPacketHandler.sendTemplateList(player, TemplateManager.getInstance().getAllMetadata(), templateId);
    }

    /**
     * data is "templateId|rotation", or the long form "templateId|rotation|buildTimeSeconds|
     * connectionLayer|terrainCheck|pauseSpawnPoints|preservePlaceholders|useTemplateBuildTime|
     * generateRoads|enableBuildTime|placementDebug"; pos is the building's entrance in the world.
     */
    private static void placeBuilding(ServerPlayer player, BlockPos entrance, String data) {
        // pos is required here: without an entrance position there is nowhere to place the
        // template.
        if (entrance == null || data == null || data.isBlank()) {
            player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.no_template_selected"), true);
            return;
        }
        // String.split drops trailing empty strings, so a long form whose last field is empty
        // yields ten parts and is treated as the short form.
        String[] parts = data.split("\\|");
        String templateId = parts[0];
        // A missing or non-numeric rotation becomes 0; the value is passed on without range
        // checking.
        int rotation = parts.length > 1 ? parseInt(parts[1], 0) : 0;
        // Only eleven or more parts count as the long form; anything from two to ten parts ignores
        // every field after the rotation, and parts beyond the eleventh are ignored.
        boolean full = parts.length >= 11;
        // Negative or unreadable build times become 0, e.g. "-30" gives 0 and "abc" gives 0.
        long buildTimeSeconds = full ? Math.max(0L, parseLong(parts[2], 0L)) : 0L;
        boolean connectionLayer = full && Boolean.parseBoolean(parts[3]);
        boolean terrainCheck = full && Boolean.parseBoolean(parts[4]);
        boolean pauseSpawnPoints = full && Boolean.parseBoolean(parts[5]);
        boolean preservePlaceholders = full && Boolean.parseBoolean(parts[6]);
        boolean useTemplateBuildTime = full && Boolean.parseBoolean(parts[7]);
        // In the short form roads and build time default to on while every other option defaults
        // to off; "house|90" places with rotation 90, build time 0, roads and build time on.
        boolean generateRoads = !full || Boolean.parseBoolean(parts[8]);
        boolean enableBuildTime = !full || Boolean.parseBoolean(parts[9]);
        boolean placementDebug = full && Boolean.parseBoolean(parts[10]);

        // A numeric build_time attribute on the template replaces the sent time, clamped at 0; a
        // missing or non-numeric attribute keeps the sent value.
        if (useTemplateBuildTime) {
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(templateId);
            JsonElement templateTime = metadata == null ? null : metadata.getCustomAttributes().get("build_time");
            if (templateTime != null && templateTime.isJsonPrimitive() && templateTime.getAsJsonPrimitive().isNumber()) {
                buildTimeSeconds = Math.max(0L, templateTime.getAsLong());
            }
        }

        ServerLevel level = player.serverLevel();
        BuildTemplateService.BuildResult result = BuildTemplateService.createBuildingTaskWithResult(level, templateId,
                entrance, rotation, player.getYRot(), buildTimeSeconds, player.getGameProfile().getName(),
                connectionLayer, terrainCheck, pauseSpawnPoints, preservePlaceholders, generateRoads, enableBuildTime);
        if (!result.isSuccess()) {
            // The message key ends in the failure reason's name lower-cased with Locale.ROOT, so
            // the key does not change with the server's default locale.
            player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.place_failed."
                    + result.failureReason.name().toLowerCase(java.util.Locale.ROOT),
                    result.details == null ? "" : result.details), true);
            return;
        }
        if (placementDebug) {
            // Debug is switched on for the newly created task only, after creation succeeded.
            BuildingTaskManager.get(level).setPlacementDebug(result.taskId);
        }
        player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.placing_template", templateId), true);
    }

    /**
     * With a position, fills or clears the tool's shape around it; without one, the area between
     * the tool's two fill corners, if it holds no more blocks than the largest cube shape. Filling
     * turns air into placeholder blocks, clearing turns placeholder blocks back into air.
     */
    private static void applyPlaceholders(ServerPlayer player, ItemStack tool, BlockPos center, boolean fill) {
        // Players who may not build get no change and no message.
        if (!player.mayBuild()) {
            return;
        }
        Iterable<BlockPos> positions;
        if (center != null) {
            positions = BuildingToolItem.getShapePositions(tool, center);
        } else {
            BlockPos first = BuildingToolItem.getFillFirstPos(tool);
            BlockPos second = BuildingToolItem.getFillSecondPos(tool);
            if (first == null || second == null) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.selection_incomplete"), true);
                return;
            }
            // Corners are inclusive, hence the +1 on each axis: (0,0,0) and (9,4,2) give 10 x 5 x
            // 3 = 150 blocks. Doubles keep the product from overflowing int when corners are far
            // apart.
            double volume = (Math.abs((double) first.getX() - second.getX()) + 1)
                    * (Math.abs((double) first.getY() - second.getY()) + 1) * (Math.abs((double) first.getZ() - second.getZ()) + 1);
            // The limit is the volume of the largest cube shape, side 2 x MAX_SHAPE_RADIUS + 1.
            if (volume > Math.pow(2 * BuildingToolItem.MAX_SHAPE_RADIUS + 1, 3)) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.building_tool.area_too_large"), true);
                return;
            }
            // betteenClosed reuses one mutable position across iterations, so a position from this
            // loop must not be stored beyond its own step.
            positions = BlockPos.betweenClosed(first, second);
        }
        ServerLevel level = player.serverLevel();
        BlockState placeholder = ModBlocks.PLACEHOLDER_BLOCK.get().defaultBlockState();
        int changed = 0;
        for (BlockPos position : positions) {
            BlockState state = level.getBlockState(position);
            // Filling only replaces air and clearing only removes placeholder blocks; every other
            // block is left as it is, and changed counts only blocks that actually changed.
            if (fill && state.isAir()) {
                // UPDATE_ALL makes the change notify neighbouring blocks and reach clients.
                level.setBlock(position, placeholder, Block.UPDATE_ALL);
                changed++;
            } else if (!fill && state.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                changed++;
            }
        }
        player.displayClientMessage(Component.translatable(fill
                ? "message.hundred_years_war.building_tool.placeholders_filled"
                : "message.hundred_years_war.building_tool.placeholders_cleared", changed), true);
    }

    /**
     * Malformed JSON or a non-object such as an array or the empty string yields an empty object,
     * so every lookup below falls back to its default.
     */
    private static JsonObject parseSettings(String settings) {
        try {
            JsonElement parsed = JsonParser.parseString(settings);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject settings, String key, String fallback) {
        JsonElement value = settings.get(key);
        // Any primitive is accepted, so a number or boolean is turned into its text form.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static boolean bool(JsonObject settings, String key, boolean fallback) {
        JsonElement value = settings.get(key);
        // A non-boolean primitive such as "yes" or 1 reads as false through Gson's string
        // conversion instead of throwing.
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    }

    private static int integer(JsonObject settings, String key, int fallback) {
        JsonElement value = settings.get(key);
        // Only numeric primitives count; a number written as a string like "5" falls back to the
        // default.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : fallback;
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Whitespace is trimmed first, so " 90 " parses as 90.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
