/*
 * Build options shared by every member of one structure group job, as chosen in the group screen:
 * whether members build over time and whether that time comes from each template's build_time
 * attribute or from one fixed value, whether spawn points stay paused, whether placeholder blocks
 * are kept, and whether roads connect the members. JSON keys follow the group screen's request;
 * NBT keys are saved with the group.
 */
package minelio.hundred_years_war.main.generation.group;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import minelio.hundred_years_war.main.template.HywStructureTemplate;

/** Immutable group build options. */
public record StructureGroupBuildOptions(
        boolean enableBuildTime,
        boolean useTemplateBuildTime,
        long buildTimeSeconds,
        boolean pauseAllSpawnPoints,
        boolean preserveAllPlaceholders,
        boolean generateRoads) {

    /** Natural groups and the generate command: template build times and roads, nothing paused. */
    public static final StructureGroupBuildOptions DEFAULT =
            new StructureGroupBuildOptions(true, true, 0L, false, false, true);

    public StructureGroupBuildOptions {
        buildTimeSeconds = Math.max(0L, buildTimeSeconds);
    }

    /** Missing keys keep the DEFAULT values; a null object is DEFAULT. */
    public static StructureGroupBuildOptions fromJson(JsonObject json) {
        if (json == null) {
            return DEFAULT;
        }
        return new StructureGroupBuildOptions(
                bool(json, "enable_build_time", DEFAULT.enableBuildTime),
                bool(json, "use_template_build_time", DEFAULT.useTemplateBuildTime),
                json.has("build_time_seconds") && json.get("build_time_seconds").isJsonPrimitive()
                        ? json.get("build_time_seconds").getAsLong() : DEFAULT.buildTimeSeconds,
                bool(json, "pause_all_spawn_points", DEFAULT.pauseAllSpawnPoints),
                bool(json, "preserve_all_placeholders", DEFAULT.preserveAllPlaceholders),
                bool(json, "generate_roads", DEFAULT.generateRoads));
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    /**
     * Seconds a member takes to build: 0 without build time, otherwise the template's numeric
     * build_time attribute when asked for and present, else the fixed value.
     */
    public long resolveBuildTimeSeconds(HywStructureTemplate template) {
        if (!enableBuildTime) {
            return 0L;
        }
        if (useTemplateBuildTime && template != null) {
            JsonElement value = template.getCustomAttributes().get("build_time");
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return Math.max(0L, value.getAsLong());
            }
        }
        return buildTimeSeconds;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("EnableBuildTime", enableBuildTime);
        tag.putBoolean("UseTemplateBuildTime", useTemplateBuildTime);
        tag.putLong("BuildTimeSeconds", buildTimeSeconds);
        tag.putBoolean("PauseAllSpawnPoints", pauseAllSpawnPoints);
        tag.putBoolean("PreserveAllPlaceholders", preserveAllPlaceholders);
        tag.putBoolean("GenerateRoads", generateRoads);
        return tag;
    }

    /** An empty tag (groups saved before options existed) loads as DEFAULT. */
    public static StructureGroupBuildOptions load(CompoundTag tag) {
        if (tag == null || !tag.contains("EnableBuildTime", Tag.TAG_BYTE)) {
            return DEFAULT;
        }
        return new StructureGroupBuildOptions(
                tag.getBoolean("EnableBuildTime"),
                tag.getBoolean("UseTemplateBuildTime"),
                tag.getLong("BuildTimeSeconds"),
                tag.getBoolean("PauseAllSpawnPoints"),
                tag.getBoolean("PreserveAllPlaceholders"),
                tag.getBoolean("GenerateRoads"));
    }
}
