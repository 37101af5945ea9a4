/*
 * Keeps four lists of entity ids: target, target blacklist, hostile target and hostile blacklist.
 * Each list is loaded from its own JSON5 file in the target-lists directory. Before reading, a
 * file with the same name in the legacy config root is moved in. If the file is still missing, a
 * default file is written, and then the file is read back with // comments stripped and parsed by
 * Gson. Lookups match an entity's registry id either exactly or through a "namespace:" wildcard.
 * The lists are static shared state and stay empty until the matching load method runs.
 * addToTargetList and removeFromTargetList change only the in-memory target list.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * Target list manager - reads the target list config
 * Format: ["minecraft:zombie", "minecraft:skeleton", "namespace:"] (JSON5, supports // comments)
 * Wildcards are supported: "namespace:" means all entities in that namespace
 * Config files can be created manually, or will be written with defaults on first load
 */
public class TargetListManager {

    /**
     * Directory where older copies are looked for; loadList checks it for a file with the same
     * name as each target file.
     */
    private static final File LEGACY_CONFIG_DIR = ConfigFileMigration.CONFIG_ROOT.toFile();
    private static final File CONFIG_DIR = ConfigFileMigration.TARGET_LISTS_DIR.toFile();
    private static final File TARGET_LIST_FILE = new File(CONFIG_DIR, "target_list.json5");
    private static final File TARGET_BLACKLIST_FILE = new File(CONFIG_DIR, "target_blacklist.json5");
    private static final File HOSTILE_TARGET_LIST_FILE = new File(CONFIG_DIR, "hostile_target_list.json5");
    private static final File HOSTILE_TARGET_BLACKLIST_FILE = new File(CONFIG_DIR, "hostile_target_blacklist.json5");
    /**
     * Used here only for parsing; the default files are written by hand so they can carry comment
     * lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * Shared starting entries for both blacklist defaults; List.of gives an unmodifiable list, so
     * each creator copies it before use.
     */
    private static final List<String> DEFAULT_TARGET_BLACKLIST = List.of(
        "minecraft:villager",
        "minecraft:iron_golem",
        "guardvillagers:guard",
        "minecolonies:citizen"
    );

    /**
     * Start empty, so any lookup made before the matching load method matches nothing; each load
     * replaces the field with a fresh list.
     */
    private static List<String> targetList = new ArrayList<>();
    private static List<String> targetBlacklist = new ArrayList<>();
    private static List<String> hostileTargetList = new ArrayList<>();
    private static List<String> hostileTargetBlacklist = new ArrayList<>();

    public static void loadTargetList() {
        // The value returned by loadList is what is kept, even though the default creator also
        // sets this field while writing the file.
        targetList = loadList(TARGET_LIST_FILE, TargetListManager::createDefaultTargetList, "target list");
    }

    public static void loadTargetBlacklist() {
        targetBlacklist = loadList(TARGET_BLACKLIST_FILE, TargetListManager::createDefaultTargetBlacklist, "target blacklist");
    }

    public static void loadHostileTargetList() {
        hostileTargetList = loadList(HOSTILE_TARGET_LIST_FILE, TargetListManager::createDefaultHostileTargetList, "hostile target list");
    }

    public static void loadHostileTargetBlacklist() {
        hostileTargetBlacklist = loadList(HOSTILE_TARGET_BLACKLIST_FILE, TargetListManager::createDefaultHostileTargetBlacklist, "hostile target blacklist");
    }

    private static List<String> loadList(final File file, final Consumer<File> defaultCreator, final String description) {
        ensureConfigDir();
        // The returned path is the one used from here on, so a file moved from the legacy
        // directory is created or read at the new location.
        final File migratedFile = ConfigFileMigration.moveLegacyFile(
            new File(LEGACY_CONFIG_DIR, file.getName()).toPath(),
            file.toPath()
        ).toFile();

        // When the file is missing, the defaults are written and then read back like any other
        // file; if writing failed, the read below fails too and yields an empty list.
        if (!migratedFile.exists()) {
            LOGGER.info("{} does not exist, creating default {}", migratedFile.getName(), description);
            defaultCreator.accept(migratedFile);
        } else {
            LOGGER.info("Found existing {}", migratedFile.getName());
        }

        return readList(migratedFile, description);
    }

    private static List<String> readList(final File file, final String description) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final StringBuilder content = new StringBuilder();
            final char[] buffer = new char[1024];
            int length;
            // Reads the whole file into memory in 1024-char chunks before any comment stripping,
            // since the regex works on the full text.
            while ((length = reader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }

            // Removes everything from each // to the end of its line, even inside quotes, so an
            // entry cannot contain //.
            final String jsonContent = content.toString().replaceAll("//.*", "");

            final Type listType = new TypeToken<List<String>>() {
            }.getType();
            // Gson returns null for empty input, such as a file holding only comments, which
            // becomes an empty list below. Malformed JSON raises JsonSyntaxException, which is not
            // an IOException and so is not caught here.
            List<String> list = GSON.fromJson(jsonContent, listType);
            if (list == null) {
                list = new ArrayList<>();
            }

            LOGGER.info("Loaded {}: {}", description, list);
            return list;
        } catch (IOException e) {
            // Any read error leaves the list empty, so every match on it returns false.
            LOGGER.error("Failed to load {}: {}", file.getName(), e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    private static void ensureConfigDir() {
        if (!CONFIG_DIR.exists()) {
            // mkdirs also creates any missing parent directories.
            CONFIG_DIR.mkdirs();
            LOGGER.info("Created directory: {}", CONFIG_DIR.getPath());
        }
    }

    /**
     * Writes comment header lines followed by a JSON array, one quoted entry per line; entries are
     * written without escaping.
     */
    private static void createDefaultTargetList(final File targetListFile) {
        try {
            final List<String> defaultTargets = new ArrayList<>();
            defaultTargets.add("minecraft:zombie");
            defaultTargets.add("minecraft:skeleton");
            defaultTargets.add("minecraft:spider");

            try (Writer writer = Files.newBufferedWriter(targetListFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Target list - BaseCombatEntity will actively attack these entities\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// In addition to this list, soldiers will also attack enemy players, enemy soldiers, and some monsters\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    // A comma goes after every entry except the last; with three entries, commas
                    // follow the first two only.
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }

            // This assignment is overwritten when loadTargetList stores the re-read file contents.
            targetList = defaultTargets;
            LOGGER.info("Created default target list: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default target list", e);
            targetList = new ArrayList<>();
        }
    }

    private static void createDefaultTargetBlacklist(final File targetBlacklistFile) {
        try {
            final List<String> defaultTargets = new ArrayList<>(DEFAULT_TARGET_BLACKLIST);
            // Added only to the regular blacklist default; the hostile blacklist default uses
            // DEFAULT_TARGET_BLACKLIST unchanged.
            defaultTargets.add("touhou_little_maid:maid"); // Optional-mod default

            try (Writer writer = Files.newBufferedWriter(targetBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Target blacklist - BaseCombatEntity will never attack these entities\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// These entries are defaults only; after creation, this file is authoritative\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }

            targetBlacklist = defaultTargets;
            LOGGER.info("Created default target blacklist: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default target blacklist", e);
            targetBlacklist = new ArrayList<>();
        }
    }

    /**
     * Writes the hostile target defaults; like the other creators, its field assignment is
     * replaced by the re-read contents.
     */
    private static void createDefaultHostileTargetList(final File targetListFile) {
        try {
            final List<String> defaultTargets = new ArrayList<>();
            defaultTargets.add("minecraft:villager");
            defaultTargets.add("minecraft:iron_golem");

            try (Writer writer = Files.newBufferedWriter(targetListFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Hostile target list - only used when hostileUnitsFriendlyToEnemy is true\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// Entries here override the default hostile-owned exclusions for natural creatures and Enemy targets\n");
                writer.write("// Natural creatures include Animal / WaterAnimal / AmbientCreature (for example fish, squid, dolphins, and bats)\n");
                writer.write("// Default examples: villager and iron golem\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }

            hostileTargetList = defaultTargets;
            LOGGER.info("Created default hostile target list: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default hostile target list", e);
            hostileTargetList = new ArrayList<>();
        }
    }

    private static void createDefaultHostileTargetBlacklist(final File targetBlacklistFile) {
        try {
            // Same starting entries as the regular blacklist, but without the extra entry appended
            // there.
            final List<String> defaultTargets = new ArrayList<>(DEFAULT_TARGET_BLACKLIST);

            try (Writer writer = Files.newBufferedWriter(targetBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Hostile target blacklist - only used when hostileUnitsFriendlyToEnemy is true\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// These entries are defaults only; after creation, this file is authoritative\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }

            hostileTargetBlacklist = defaultTargets;
            LOGGER.info("Created default hostile target blacklist: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default hostile target blacklist", e);
            hostileTargetBlacklist = new ArrayList<>();
        }
    }

    public static boolean isInTargetList(final LivingEntity entity) {
        return isInTargetList(entity, false);
    }

    /**
     * The hostile flag picks between the hostile list and the regular list; a null entity never
     * matches.
     */
    public static boolean isInTargetList(final LivingEntity entity, final boolean hostile) {
        if (entity == null) return false;

        return matchesEntity(hostile ? hostileTargetList : targetList, entity);
    }

    public static boolean isInTargetBlacklist(final LivingEntity entity) {
        return isInTargetBlacklist(entity, false);
    }

    public static boolean isInTargetBlacklist(final LivingEntity entity, final boolean hostile) {
        if (entity == null) return false;

        return matchesEntity(hostile ? hostileTargetBlacklist : targetBlacklist, entity);
    }

    static boolean matchesEntity(final Collection<String> entries, final LivingEntity entity) {
        // Matches are exact, case-sensitive string comparisons; minecraft:zombie matches the entry
        // "minecraft:zombie" or "minecraft:", but not "minecraft" without the colon.
        final ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());

        return entries.contains(entityId.toString()) || entries.contains(entityId.getNamespace() + ":");
    }

    public static List<String> getTargetList() {
        // Returns a copy, so callers cannot change the stored list; the same holds for the other
        // getters.
        return new ArrayList<>(targetList);
    }

    public static List<String> getTargetBlacklist() {
        return new ArrayList<>(targetBlacklist);
    }

    public static List<String> getHostileTargetList() {
        return new ArrayList<>(hostileTargetList);
    }

    public static List<String> getHostileTargetBlacklist() {
        return new ArrayList<>(hostileTargetBlacklist);
    }

    /**
     * Skips ids already present. Affects only the regular in-memory list, is not written to the
     * file, and is lost on the next loadTargetList.
     */
    public static void addToTargetList(final String entityId) {
        if (!targetList.contains(entityId)) {
            targetList.add(entityId);
        }
    }

    public static void removeFromTargetList(final String entityId) {
        // List.remove(Object) removes only the first occurrence, so a duplicate read from the file
        // stays in the list.
        targetList.remove(entityId);
    }
}
