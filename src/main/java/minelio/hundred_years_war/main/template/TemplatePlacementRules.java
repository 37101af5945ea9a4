/*
 * Turns a template's JSON custom attributes into a fixed set of placement rules: a weighted pool
 * of connection layer blocks, matchers for which existing blocks may be replaced, a clamped
 * minimum support rate and a terrain transition radius. from or fromAttributes parses once, after
 * which the instance answers per-block questions during placement through canReplace,
 * isSupportPassable and canExtendConnectionThrough, and draws connection blocks with a
 * caller-supplied random source. Unknown blocks, bad weights and malformed selectors are skipped
 * rather than failing, and the parsed lists are never exposed.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;

public final class TemplatePlacementRules {
    private final boolean connectionLayerEnabled;
    private final List<WeightedBlock> connectionLayerBlocks;
    private final boolean replacementCheckEnabled;
    private final List<BlockMatcher> replaceableBlocks;
    private final double minSupportRate;
    private final int terrainTransitionRadius;

    private TemplatePlacementRules(boolean connectionLayerEnabled, List<WeightedBlock> connectionLayerBlocks,
                                   boolean replacementCheckEnabled, List<BlockMatcher> replaceableBlocks,
                                   double minSupportRate, int terrainTransitionRadius) {
        this.connectionLayerEnabled = connectionLayerEnabled;
        this.connectionLayerBlocks = connectionLayerBlocks;
        this.replacementCheckEnabled = replacementCheckEnabled;
        this.replaceableBlocks = replaceableBlocks;
        this.minSupportRate = minSupportRate;
        // A negative radius is stored as 0.
        this.terrainTransitionRadius = Math.max(0, terrainTransitionRadius);
    }

    public static TemplatePlacementRules from(HywStructureTemplate template) {
        // A null template yields an empty attribute map, so every rule falls back to its default.
        return fromAttributes(template == null ? Map.of() : template.getCustomAttributes());
    }

    public static TemplatePlacementRules fromAttributes(Map<String, JsonElement> attributes) {
        Map<String, JsonElement> source = attributes == null ? Map.of() : attributes;
        // Both switches accept only JSON booleans; anything else leaves them at false.
        boolean enabled = getBoolean(source, "enable_connection_layer", false);
        List<WeightedBlock> materials = parseWeightedBlocks(source.get("connection_layer_blocks"));
        boolean replacementCheckEnabled = getBoolean(source, "enable_replacement_check", false);
        JsonElement replacementList = source.get("replaceable_blocks");
        // Only a missing or JSON null list takes the definition's default; a present but malformed
        // value is parsed as is, and parseMatchers then falls back to air only.
        if (replacementList == null || replacementList.isJsonNull()) {
            replacementList = TemplateAttributes.getDefinition("replaceable_blocks").createDefaultValue();
        }
        List<BlockMatcher> replaceable = parseMatchers(replacementList);
        double minSupportRate = TemplateAttributes.getDoubleOrDefault(source, "min_support_rate", 0.90D);
        int terrainTransitionRadius = TemplateAttributes.getIntOrDefault(source, "terrain_transition_radius", 0);
        return new TemplatePlacementRules(enabled, materials, replacementCheckEnabled, replaceable,
                Math.max(0.0D, Math.min(1.0D, minSupportRate)), terrainTransitionRadius);
    }

    public boolean isConnectionLayerEnabled() {
        return connectionLayerEnabled;
    }

    public double getMinSupportRate() {
        return minSupportRate;
    }

    public int getTerrainTransitionRadius() {
        return terrainTransitionRadius;
    }

    public int getTerrainTransitionChunkPadding() {
        // Returns the radius unchanged, with no conversion to chunks.
        return terrainTransitionRadius;
    }

    /**
     * A null state is never replaceable; with the check off every non-null state is; otherwise one
     * accepting matcher is enough.
     */
    public boolean canReplace(BlockState state) {
        if (state == null) {
            return false;
        }
        if (!replacementCheckEnabled) {
            return true;
        }
        for (BlockMatcher matcher : replaceableBlocks) {
            if (matcher.matches(state)) {
                return true;
            }
        }
        return false;
    }

    // Blocks that give no support: air, leaves, replaceable blocks and
    // blocks that don't block motion.
    public static boolean isSupportPassable(BlockState state) {
        return state != null
                && (state.isAir()
                || state.is(BlockTags.LEAVES)
                || state.canBeReplaced()
                || !state.blocksMotion());
    }

    // Blocks the connection layer may extend through: support-passable blocks
    // that the replacement rules also allow to be replaced.
    public boolean canExtendConnectionThrough(BlockState state) {
        return isSupportPassable(state) && canReplace(state);
    }

    /**
     * An empty pool returns fallback without calling randomInt. randomInt receives the total
     * weight and is expected to return a value from 0 up to but not including it. Weights are laid
     * end to end: stone 3 and gravel 1 give a total of 4, draws 0 to 2 pick stone and 3 picks
     * gravel. The chosen block's default state is returned, and a draw outside the range falls
     * through to fallback.
     */
    public BlockState selectConnectionLayerState(IntUnaryOperator randomInt, BlockState fallback) {
        if (connectionLayerBlocks.isEmpty()) {
            return fallback;
        }
        int totalWeight = 0;
        for (WeightedBlock weighted : connectionLayerBlocks) {
            totalWeight += weighted.weight;
        }
        int selected = randomInt.applyAsInt(totalWeight);
        for (WeightedBlock weighted : connectionLayerBlocks) {
            if (selected < weighted.weight) {
                return weighted.block.defaultBlockState();
            }
            selected -= weighted.weight;
        }
        return fallback;
    }

    private static boolean getBoolean(Map<String, JsonElement> attributes, String key, boolean fallback) {
        JsonElement element = attributes.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean()
                : fallback;
    }

    /**
     * Expects an object mapping block ids to weights; keys absent from the block registry, values
     * getAsInt cannot read (nulls, arrays, objects, non-numeric strings) and weights of 0 or less
     * are skipped, so every kept weight is positive.
     */
    private static List<WeightedBlock> parseWeightedBlocks(JsonElement element) {
        List<WeightedBlock> result = new ArrayList<>();
        if (element == null || !element.isJsonObject()) {
            return result;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                continue;
            }
            int weight;
            try {
                weight = entry.getValue().getAsInt();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (weight > 0) {
                result.add(new WeightedBlock(BuiltInRegistries.BLOCK.get(id), weight));
            }
        }
        return result;
    }

    /**
     * Each string selector becomes one matcher; non-strings and unrecognised selectors are
     * dropped.
     */
    private static List<BlockMatcher> parseMatchers(JsonElement element) {
        List<BlockMatcher> result = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                    continue;
                }
                BlockMatcher matcher = parseMatcher(item.getAsString());
                if (matcher != null) {
                    result.add(matcher);
                }
            }
        }
        // Fall back to replacing air only
        if (result.isEmpty()) {
            result.add(BlockState::isAir);
        }
        return result;
    }

    /**
     * Selectors take the form block:<id> for one registered block or tag:<id> for a block tag,
     * e.g. tag:minecraft:leaves; block ids must exist in the registry, while tag ids are only
     * parsed, not looked up.
     */
    private static BlockMatcher parseMatcher(String selector) {
        if (selector == null) {
            return null;
        }
        if (selector.startsWith("block:")) {
            ResourceLocation id = ResourceLocation.tryParse(selector.substring("block:".length()));
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                Block block = BuiltInRegistries.BLOCK.get(id);
                return state -> state.is(block);
            }
            return null;
        }
        if (selector.startsWith("tag:")) {
            ResourceLocation id = ResourceLocation.tryParse(selector.substring("tag:".length()));
            if (id == null) {
                return null;
            }
            TagKey<Block> tag = TagKey.create(Registries.BLOCK, id);
            return state -> state.is(tag);
        }
        return null;
    }

    /**
     * Single-method test over a block state, filled by the lambdas in parseMatcher and by
     * BlockState::isAir.
     */
    private interface BlockMatcher {
        boolean matches(BlockState state);
    }

    private record WeightedBlock(Block block, int weight) {
    }
}
