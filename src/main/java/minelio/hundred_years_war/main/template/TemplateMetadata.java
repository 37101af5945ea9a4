/*
 * Holds a saved building template's descriptive data (size, entrance, block statistics, file
 * details, generation switches) alongside an insertion-ordered map of JSON custom attributes,
 * which most placement-related getters read from. Both full constructors and setCustomAttributes
 * end with ensureCommonAttributes. That method lets TemplateAttributes fill defaults, copies the
 * author and description fields into attributes when those keys are absent, and then fills values
 * implied by recognised building tags without overwriting set ones. Description and author getters
 * prefer the attribute over the field, numeric getters read attributes leniently and clamp, and
 * biome filters read blacklist, whitelist and proportion entries from the same map.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.template.attribute.TemplateTagDefinition;
import minelio.hundred_years_war.main.template.attribute.TemplateTags;

/**
 * Template metadata information. Stores metadata including name, category, size, block count, etc.
 */
public class TemplateMetadata {

    // Basic information
    private String templateId;              // Template ID
    private String name;                    // Template name
    private final String category;          // Category
    private final String description;       // Description
    private final BlockPos size;            // Size
    private final BlockPos entrance;        // Entrance position
    private final String author;            // Author
    private final long createdTime;         // Creation time
    
    // Statistics
    private final int totalBlocks;          // Total number of blocks
    /**
     * Holds the reference the caller passed in; getBlockCount returns that same map rather than a
     * copy.
     */
    private final Map<String, Integer> blockCount; // Count of each block type
    
    // Player direction information
    private final float playerYaw;          // Player facing direction at save time

    // Horizontal occupancy, may be null until set
    private volatile TemplateHorizontalOccupancy horizontalOccupancy;
    
    // File information
    private String fileName;                // File name
    private final long fileSize;            // File size (bytes)

    // Resource template flag
    private boolean resourceTemplate;

    // Structured template storage
    private String templateDirectory = "";

    // Generation settings
    private boolean enableGeneration = false;  // Disable by default
    private int generationWeight = 1;         // Default weight
    private int connectionLayerDepth = 10;      // Default connection layer depth
    private int minGenerationHeight = -64;    // Minimum generation height limit
    private int maxGenerationHeight = 320;    // Maximum generation height limit
    private boolean generateOnSurface = true; // Generate on surface by default

    /**
     * Final, so setCustomAttributes clears and refills this one map instead of replacing it;
     * insertion order is kept, so entries stay in the order they were added.
     */
    private final Map<String, JsonElement> customAttributes = new LinkedHashMap<>();

    /**
     * Attribute keys used by the boolean and biome helpers further down, shared between the
     * getters and setters so both touch the same entry.
     */
    private static final String GENERATE_UNDERWATER_KEY = "generate_underwater";
    private static final String GENERATE_ON_WATER_SURFACE_KEY = "generate_on_water_surface";
    private static final String BIOME_BLACKLIST_KEY = "biome_blacklist";
    private static final String BIOME_WHITELIST_KEY = "biome_whitelist";
    private static final String BIOME_PROPORTIONS_KEY = "biome_proportions";

    /**
     * Leaves fileName null, fileSize 0 and yaw 0; ensureCommonAttributes runs last because it
     * reads the author and description fields assigned just above.
     */
    public TemplateMetadata(String name, String category, String description,
                           BlockPos size, BlockPos entrance, String author, long createdTime,
                           int totalBlocks, Map<String, Integer> blockCount) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.size = size;
        this.entrance = entrance;
        this.author = author;
        this.createdTime = createdTime;
        this.totalBlocks = totalBlocks;
        this.blockCount = blockCount;
        this.playerYaw = 0.0f; // Default to 0 degrees
        this.fileName = null;
        this.fileSize = 0;
        ensureCommonAttributes();
    }
    
    public TemplateMetadata(String name, String category, String description,
                           BlockPos size, BlockPos entrance, String author, long createdTime,
                           int totalBlocks, Map<String, Integer> blockCount, String fileName, long fileSize) {
        // Delegates to the full constructor with a yaw of 0 degrees.
        this(name, category, description, size, entrance, author, createdTime, totalBlocks, blockCount, fileName, fileSize, 0.0f);
    }
    
    /**
     * Complete constructor supporting player direction
     */
    public TemplateMetadata(String name, String category, String description,
                           BlockPos size, BlockPos entrance, String author, long createdTime,
                           int totalBlocks, Map<String, Integer> blockCount, String fileName, long fileSize, float playerYaw) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.size = size;
        this.entrance = entrance;
        this.author = author;
        this.createdTime = createdTime;
        this.totalBlocks = totalBlocks;
        this.blockCount = blockCount;
        this.playerYaw = playerYaw;
        this.fileName = fileName;
        this.fileSize = fileSize;
        // Must stay after the field assignments, since ensureAuthorAttribute and
        // ensureDescriptionAttribute read author and description.
        ensureCommonAttributes();
    }

    /**
     * Returns the live backing map, so writes through it skip normaliseKey, normaliseValue and the
     * removed-attribute check that setCustomAttribute applies.
     */
    public Map<String, JsonElement> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(Map<String, JsonElement> attributes) {
        customAttributes.clear();
        if (attributes != null) {
            // Each value is deep-copied so later edits to the caller's JSON don't reach this
            // metadata, and a null value is stored as JsonNull; keys are stored as given, unlike
            // setCustomAttribute.
            attributes.forEach((key, value) -> customAttributes.put(key, cloneJsonElement(value)));
        }
        // Refills defaults, author, description and tag-derived values, which the clear above
        // wiped out.
        ensureCommonAttributes();
    }

    public void setCustomAttribute(String key, JsonElement value) {
        Objects.requireNonNull(key, "Attribute key cannot be null");
        key = TemplateAttributes.normaliseKey(key);
        // Keys that TemplateAttributes reports as removed are silently ignored, so setting one
        // leaves the map unchanged.
        if (TemplateAttributes.isRemovedAttribute(key)) {
            return;
        }
        customAttributes.put(key, TemplateAttributes.normaliseValue(key, value));
    }

    public void removeCustomAttribute(String key) {
        // Normalises the key the same way setCustomAttribute does, so both resolve to the same
        // entry; a removed author or description stays absent until ensureCommonAttributes runs
        // again.
        customAttributes.remove(TemplateAttributes.normaliseKey(key));
    }

    /**
     * Order matters: defaults first, then the author and description fields only where those keys
     * are still absent, then tag values only where a key is missing or JSON null, so explicitly
     * set values always survive.
     */
    public void ensureCommonAttributes() {
        TemplateAttributes.ensureDefaults(customAttributes);
        ensureAuthorAttribute();
        ensureDescriptionAttribute();
        ensureTagAttributes();
    }

    private void ensureTagAttributes() {
        // building_tags is expected to be an array of tag id strings; non-strings and ids that
        // TemplateTags.get doesn't know are skipped.
        JsonElement tags = customAttributes.get("building_tags");
        if (tags == null || !tags.isJsonArray()) {
            return;
        }
        for (JsonElement element : tags.getAsJsonArray()) {
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                continue;
            }
            String tagId = element.getAsString();
            TemplateTagDefinition definition = TemplateTags.get(tagId);
            if (definition == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : TemplateTags.createAttributeValues(tagId).entrySet()) {
                String key = entry.getKey();
                JsonElement current = customAttributes.get(key);
                // Only fills gaps, so once one tag stores a non-null value for a key, later tags
                // in the array leave it alone and the earlier tag wins.
                if (current == null || current.isJsonNull()) {
                    customAttributes.put(key, TemplateAttributes.normaliseValue(key, entry.getValue()));
                }
            }
        }
    }

    /**
     * A present author key, even one holding JSON null, is left untouched; otherwise the field is
     * stored, or JSON null when the field is null or empty, after passing through normaliseValue.
     */
    private void ensureAuthorAttribute() {
        if (customAttributes.containsKey("author")) {
            return;
        }

        if (author != null && !author.isEmpty()) {
            customAttributes.put("author",
                    TemplateAttributes.normaliseValue("author", new JsonPrimitive(author)));
        } else {
            customAttributes.put("author",
                    TemplateAttributes.normaliseValue("author", JsonNull.INSTANCE));
        }
    }

    /**
     * Same rule as ensureAuthorAttribute, applied to the description field and key.
     */
    private void ensureDescriptionAttribute() {
        if (customAttributes.containsKey("description")) {
            return;
        }
        if (description != null && !description.isEmpty()) {
            customAttributes.put("description",
                    TemplateAttributes.normaliseValue("description", new JsonPrimitive(description)));
        } else {
            customAttributes.put("description",
                    TemplateAttributes.normaliseValue("description", JsonNull.INSTANCE));
        }
    }

    /**
     * Static passthroughs to TemplateAttributes for callers that build attribute maps without a
     * metadata instance.
     */
    public static Map<String, JsonElement> createDefaultAttributes() {
        return TemplateAttributes.createDefaultValues();
    }

    public static void ensureDefaultAttributes(Map<String, JsonElement> target) {
        TemplateAttributes.ensureDefaults(target);
    }

    // Getters
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public boolean isResourceTemplate() { return resourceTemplate; }
    public void setResourceTemplate(boolean resourceTemplate) { this.resourceTemplate = resourceTemplate; }
    public String getName() { return name != null ? name : ""; }
    /**
     * A null name is stored as the empty string, so getName never returns null.
     */
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getTemplateDirectory() { return templateDirectory; }
    public void setTemplateDirectory(String templateDirectory) {
        // Backslashes become forward slashes, so a path such as a\b is stored as a/b, and null is
        // stored as empty.
        this.templateDirectory = templateDirectory == null ? "" : templateDirectory.replace('\\', '/');
    }
    public String getCategory() { return category != null ? category : ""; }
    /**
     * The attribute wins when it holds non-empty text after asString trims it; otherwise the
     * constructor field is used, with null reported as empty.
     */
    public String getDescription() {
        String attributed = getStringAttribute("description");
        if (attributed != null && !attributed.isEmpty()) {
            return attributed;
        }
        return description != null ? description : "";
    }
    public BlockPos getSize() { return size; }
    public BlockPos getEntrance() { return entrance; }
    /**
     * Same precedence as getDescription: a non-empty author attribute first, then the field, then
     * the empty string.
     */
    public String getAuthor() {
        String attributed = getStringAttribute("author");
        if (attributed != null && !attributed.isEmpty()) {
            return attributed;
        }
        return author != null ? author : "";
    }
    public long getCreatedTime() { return createdTime; }
    public int getTotalBlocks() { return totalBlocks; }
    public Map<String, Integer> getBlockCount() { return blockCount; }

    /**
     * Get player direction at save time
     * @return Yaw angle
     */
    public float getPlayerYaw() { return playerYaw; }

    /**
     * Get horizontal occupancy information
     * @return Horizontal occupancy object, may be null if not set
     */
    public TemplateHorizontalOccupancy getHorizontalOccupancy() { return horizontalOccupancy; }

    /**
     * Set horizontal occupancy information
     * @param horizontalOccupancy Horizontal occupancy object
     */
    public void setHorizontalOccupancy(TemplateHorizontalOccupancy horizontalOccupancy) {
        this.horizontalOccupancy = horizontalOccupancy;
    }

    /**
     * Check if horizontal occupancy information exists
     * @return Returns true if horizontal occupancy information exists
     */
    public boolean hasHorizontalOccupancy() { return horizontalOccupancy != null; }

    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }

    /**
     * Resource templates never generate, whatever enableGeneration holds.
     */
    public boolean isGenerationEnabled() { return !resourceTemplate && enableGeneration; }
    public void setGenerationEnabled(boolean enabled) { this.enableGeneration = enabled; }

    public int getGenerationWeight() { return generationWeight; }
    public void setGenerationWeight(int weight) { this.generationWeight = weight; }

    public int getMinRepeatDistance() {
        // Reads min_repeat_distance as a double, rounds to the nearest integer and floors at 0:
        // 12.6 gives 13, -3 gives 0, and an unparsable string gives the default 0.
        return Math.max(0, (int) Math.round(getDoubleAttribute("min_repeat_distance", 0.0D)));
    }

    public int getTerrainTransitionChunkPadding() {
        // Negative radii read as 0, so callers always get a non-negative padding.
        return Math.max(0, TemplateAttributes.getIntOrDefault(customAttributes, "terrain_transition_radius", 0));
    }

    public int getConnectionLayerDepth() { return connectionLayerDepth; }
    public void setConnectionLayerDepth(int depth) { this.connectionLayerDepth = depth; }

    public int getMinGenerationHeight() { return minGenerationHeight; }
    public void setMinGenerationHeight(int height) { this.minGenerationHeight = height; }

    public int getMaxGenerationHeight() { return maxGenerationHeight; }
    public void setMaxGenerationHeight(int height) { this.maxGenerationHeight = height; }

    public boolean isGenerateOnSurface() { return generateOnSurface; }
    public void setGenerateOnSurface(boolean generateOnSurface) { this.generateOnSurface = generateOnSurface; }

    /**
     * Burial and support rates are clamped to the range 0 to 1, with defaults 0, 1 and 0.90 when
     * missing or unparsable; a stored 1.4 reads as 1.0 and -0.2 as 0.0.
     */
    public double getMinBurialRate() {
        return clamp01(getDoubleAttribute("min_burial_rate", 0.0D));
    }

    public double getMaxBurialRate() {
        return clamp01(getDoubleAttribute("max_burial_rate", 1.0D));
    }

    public double getMinSupportRate() {
        return clamp01(getDoubleAttribute("min_support_rate", 0.90D));
    }

    public boolean isGenerateUnderwater() {
        // Only a JSON boolean counts; the string "true", a number or a missing key all read as
        // false.
        return getBooleanAttribute(GENERATE_UNDERWATER_KEY);
    }

    public void setGenerateUnderwater(boolean generateUnderwater) {
        // Written through normaliseValue so the stored form matches what TemplateAttributes
        // expects for that key.
        setBooleanAttribute(GENERATE_UNDERWATER_KEY, generateUnderwater);
    }

    public boolean isGenerateOnWaterSurface() {
        return getBooleanAttribute(GENERATE_ON_WATER_SURFACE_KEY);
    }

    public void setGenerateOnWaterSurface(boolean generateOnWaterSurface) {
        setBooleanAttribute(GENERATE_ON_WATER_SURFACE_KEY, generateOnWaterSurface);
    }

    /**
     * Turns null into JsonNull so setCustomAttributes never stores a Java null.
     */
    private static JsonElement cloneJsonElement(JsonElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

    /**
     * Strings, numbers and booleans yield their trimmed text; arrays and objects yield their
     * trimmed JSON text; missing or JSON null yields empty.
     */
    private static String asString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString().trim();
            }
            if (primitive.isNumber() || primitive.isBoolean()) {
                return primitive.getAsString().trim();
            }
        }
        return element.toString().trim();
    }

    private boolean getBooleanAttribute(String key) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return false;
    }

    private void setBooleanAttribute(String key, boolean value) {
        customAttributes.put(key, TemplateAttributes.normaliseValue(key, new JsonPrimitive(value)));
    }

    /**
     * Accepts JSON numbers and numeric strings such as "0.5"; booleans, arrays, objects and
     * unparsable strings all return defaultValue.
     */
    private double getDoubleAttribute(String key, double defaultValue) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                return Double.parseDouble(element.getAsString());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Never returns null: a missing or JSON null entry gives the empty string.
     */
    private String getStringAttribute(String key) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return asString(element);
    }

    private static double clamp01(double value) {
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }

    /**
     * A null biome matches. The blacklist is checked first, so a biome on both lists is rejected,
     * and an empty or missing whitelist allows every biome not blacklisted. Example: blacklist
     * [minecraft:desert] with no whitelist accepts minecraft:plains and rejects minecraft:desert.
     * Both lists are rebuilt from attributes on every call.
     */
    public boolean matchesAnchorBiome(ResourceLocation biomeId) {
        if (biomeId == null) {
            return true;
        }

        Set<ResourceLocation> blacklist = getBiomeList(BIOME_BLACKLIST_KEY);
        if (blacklist.contains(biomeId)) {
            return false;
        }

        Set<ResourceLocation> whitelist = getBiomeList(BIOME_WHITELIST_KEY);
        return whitelist.isEmpty() || whitelist.contains(biomeId);
    }

    public boolean matchesBiome(ResourceLocation biomeId) {
        // Plain alias of matchesAnchorBiome.
        return matchesAnchorBiome(biomeId);
    }

    public Set<ResourceLocation> getBiomeBlacklist() {
        // Read-only views over a fresh set built per call, so later attribute changes don't show
        // through an earlier result.
        return Collections.unmodifiableSet(getBiomeList(BIOME_BLACKLIST_KEY));
    }

    public Set<ResourceLocation> getBiomeWhitelist() {
        return Collections.unmodifiableSet(getBiomeList(BIOME_WHITELIST_KEY));
    }

    /**
     * Keeps only entries whose key parses as a ResourceLocation and whose value is a finite number
     * strictly between 0 and 1, dropping the rest silently; a missing or non-object attribute
     * gives an empty map, and order follows the JSON object.
     */
    public Map<ResourceLocation, Double> getBiomeProportions() {
        Map<ResourceLocation, Double> proportions = new LinkedHashMap<>();
        JsonElement element = customAttributes.get(BIOME_PROPORTIONS_KEY);
        if (element == null || !element.isJsonObject()) {
            return proportions;
        }

        element.getAsJsonObject().entrySet().forEach(entry -> {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            JsonElement value = entry.getValue();
            if (id == null || value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return;
            }

            double ratio = value.getAsDouble();
            if (!Double.isFinite(ratio) || ratio <= 0.0D || ratio >= 1.0D) {
                return;
            }
            proportions.put(id, ratio);
        });
        return proportions;
    }

    /**
     * Stricter than getBiomeProportions: one malformed entry makes the whole attribute invalid
     * instead of being skipped, while a missing or JSON null attribute counts as valid.
     */
    public boolean hasValidBiomeProportions() {
        JsonElement element = customAttributes.get(BIOME_PROPORTIONS_KEY);
        if (element != null && !element.isJsonNull()) {
            if (!element.isJsonObject()) {
                return false;
            }

            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (ResourceLocation.tryParse(entry.getKey()) == null
                        || value == null
                        || !value.isJsonPrimitive()
                        || !value.getAsJsonPrimitive().isNumber()) {
                    return false;
                }
                double ratio = value.getAsDouble();
                if (!Double.isFinite(ratio) || ratio <= 0.0D || ratio >= 1.0D) {
                    return false;
                }
            }
        }
        // Ratios must also sum below 1: plains 0.4 with forest 0.5 sums to 0.9 and passes, while
        // 0.6 plus 0.5 is 1.1 and fails; an empty map sums to 0 and passes.
        double sum = 0.0D;
        for (Double ratio : getBiomeProportions().values()) {
            sum += ratio;
        }
        return sum < 1.0D;
    }

    /**
     * Non-string items and strings that don't parse as a ResourceLocation are skipped, duplicates
     * collapse in the set, and ids are not checked against any biome registry.
     */
    private Set<ResourceLocation> getBiomeList(String key) {
        Set<ResourceLocation> biomes = new HashSet<>();
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonArray()) {
            return biomes;
        }

        element.getAsJsonArray().forEach(item -> {
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                return;
            }
            ResourceLocation id = ResourceLocation.tryParse(item.getAsString());
            if (id != null) {
                biomes.add(id);
            }
        });
        return biomes;
    }

    /**
     * Get template memory usage estimate
     * @return Estimated memory usage (bytes)
     */
    public long getEstimatedMemoryUsage() {
        // Basic memory estimation: 4 bytes per block + metadata overhead
        return (long) totalBlocks * 4 + 1024;
    }
    
    /**
     * Get template volume
     */
    public int getVolume() {
        // Product of the three size axes, e.g. 5 by 4 by 6 gives 120.
        return size.getX() * size.getY() * size.getZ();
    }
    
    /**
     * Calculate template fill rate
     */
    public float getFillRate() {
        int volume = getVolume();
        // A volume of 0 or less returns 0 instead of dividing; 90 blocks in a volume of 120 gives
        // 0.75.
        return volume > 0 ? (float) totalBlocks / volume : 0.0f;
    }
}
