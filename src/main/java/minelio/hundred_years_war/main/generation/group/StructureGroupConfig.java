/*
 * Loads and saves the structure group definitions, kept as JSON in
 * config/hundredyearswar/structure_groups.json ({"groups": [ ... ]}, one object per group in the
 * StructureGroupTool.json layout). The file is read on first use and again whenever the template
 * index is rescanned; update replaces one definition and writes the file back atomically. The
 * lookups decide how groups take part in natural generation: an enabled group generates through its
 * anchor template, while its other members never generate on their own.
 */
package minelio.hundred_years_war.main.generation.group;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Group definitions and their generation rules. */
public final class StructureGroupConfig {
    static final Path FILE = ConfigFileMigration.CONFIG_ROOT.resolve("structure_groups.json");

    private static volatile List<StructureGroupDefinition> definitions;
    /** Bumped whenever the definitions change, so generation rebuilds its candidate pool. */
    private static volatile long revision;

    private StructureGroupConfig() {
    }

    /** All definitions in file order. */
    public static List<StructureGroupDefinition> all() {
        List<StructureGroupDefinition> current = definitions;
        if (current == null) {
            synchronized (StructureGroupConfig.class) {
                if (definitions == null) {
                    definitions = read();
                }
                current = definitions;
            }
        }
        return current;
    }

    /** Re-reads the file; called when the template index is rescanned. */
    public static synchronized void reload() {
        List<StructureGroupDefinition> loaded = read();
        if (!loaded.equals(definitions)) {
            definitions = loaded;
            revision++;
        }
    }

    public static long revision() {
        return revision;
    }

    public static StructureGroupDefinition find(String id) {
        if (id == null) return null;
        for (StructureGroupDefinition definition : all()) {
            if (definition.id().equals(id)) return definition;
        }
        return null;
    }

    /** The first naturally generating group whose anchor is this template, or null. */
    public static StructureGroupDefinition anchor(String templateId) {
        if (templateId == null) return null;
        for (StructureGroupDefinition definition : all()) {
            if (definition.anchor().equals(templateId) && canGenerateNaturally(definition)) return definition;
        }
        return null;
    }

    /** True when any group lists the template, whether as anchor or member. */
    public static boolean isMember(String templateId) {
        if (templateId == null) return false;
        for (StructureGroupDefinition definition : all()) {
            if (definition.templates().contains(templateId)) return true;
        }
        return false;
    }

    /**
     * Whether a template may appear as a natural candidate: the anchor of a generating group
     * always may, other group members never, and lone templates when their own generation is on.
     */
    public static boolean generates(TemplateMetadata metadata) {
        if (metadata == null || metadata.isResourceTemplate() || metadata.getTemplateId() == null) return false;
        if (anchor(metadata.getTemplateId()) != null) return true;
        if (isMember(metadata.getTemplateId())) return false;
        return metadata.isGenerationEnabled() && metadata.getGenerationWeight() > 0;
    }

    /** Enabled, weighted, and every member template exists as a user template. */
    public static boolean canGenerateNaturally(StructureGroupDefinition definition) {
        if (definition == null || !definition.enabled() || definition.weight() <= 0 || definition.templates().isEmpty()) {
            return false;
        }
        for (String id : definition.templates()) {
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(id);
            if (metadata == null || metadata.isResourceTemplate()) return false;
        }
        return true;
    }

    /**
     * Replaces the stored definition equal to expected with updated and writes the file. Throws
     * IllegalArgumentException when expected is no longer current or updated is invalid.
     */
    public static synchronized void update(StructureGroupDefinition expected, StructureGroupDefinition updated) {
        List<StructureGroupDefinition> current = new ArrayList<>(all());
        int index = current.indexOf(expected);
        if (index < 0) throw new IllegalArgumentException("Group changed on server; refresh the building list");
        validate(updated);
        for (int i = 0; i < current.size(); i++) {
            if (i != index && current.get(i).id().equals(updated.id())) {
                throw new IllegalArgumentException("Group id already exists: " + updated.id());
            }
        }
        current.set(index, updated);
        write(current);
        definitions = List.copyOf(current);
        revision++;
    }

    private static void validate(StructureGroupDefinition definition) {
        if (definition == null || definition.id().isBlank()) throw new IllegalArgumentException("Group id is required");
        if (definition.templates().isEmpty()) throw new IllegalArgumentException("Group needs at least one template");
        Set<String> seen = new HashSet<>();
        for (String id : definition.templates()) {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("Empty group member id");
            if (!seen.add(id)) throw new IllegalArgumentException("Duplicate group member: " + id);
        }
        if (definition.weight() < 0 || definition.minGap() < 0 || definition.attempts() < 1
                || !(definition.minDistance() >= 0.0D) || !(definition.maxDistance() >= definition.minDistance())) {
            throw new IllegalArgumentException("Invalid group distances, gap, weight or attempts");
        }
    }

    /** A missing file means no groups; a broken file or entry is logged and skipped. */
    private static List<StructureGroupDefinition> read() {
        List<StructureGroupDefinition> result = new ArrayList<>();
        if (!Files.isRegularFile(FILE)) return List.of();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
            JsonArray groups = root.isJsonObject() && root.getAsJsonObject().has("groups")
                    ? root.getAsJsonObject().getAsJsonArray("groups") : new JsonArray();
            Set<String> ids = new HashSet<>();
            for (JsonElement element : groups) {
                try {
                    StructureGroupDefinition definition = StructureGroupTool.definition(element.getAsJsonObject());
                    validate(definition);
                    if (ids.add(definition.id())) result.add(definition);
                } catch (RuntimeException invalid) {
                    HywLogger.LOGGER.warn("Skipping invalid structure group in {}: {}", FILE, invalid.getMessage());
                }
            }
        } catch (IOException | RuntimeException failure) {
            HywLogger.LOGGER.error("Could not read structure groups from {}", FILE, failure);
        }
        return List.copyOf(result);
    }

    private static void write(List<StructureGroupDefinition> groups) {
        JsonArray array = new JsonArray();
        for (StructureGroupDefinition definition : groups) array.add(StructureGroupTool.json(definition));
        JsonObject root = new JsonObject();
        root.add("groups", array);
        try {
            Files.createDirectories(FILE.getParent());
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not save structure groups: " + failure.getMessage(), failure);
        }
    }
}
