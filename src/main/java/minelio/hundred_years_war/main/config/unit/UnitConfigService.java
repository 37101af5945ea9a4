/*
 * Serves the unit config editor and installs the active unit configuration. start() builds the
 * bundled defaults (UnitConfigDefaults) and a UnitConfigValidation over them, then reads the
 * active preset from config/hundredyearswar/unit_config: presets/<name>.json each hold a whole
 * configuration in the defaults' shape ({"recruitment": {"category/id": doc}, "equipment":
 * {"ns:path": doc}}) and state.json names the active one. On first start the defaults are written
 * as preset "default". Every document of the active preset is validated; if one fails, the bundled
 * defaults are installed instead and the service answers read-only, so the broken file is never
 * overwritten. Installing turns the documents into RecruitmentConfig and EquipmentData objects for
 * RecruitmentConfigManager and EquipmentDataCache. handleRequest answers one editor request: reads
 * are open to everyone, writes need permission level 2 and the revision the editor last saw, and
 * each write bumps the revision, saves the preset and installs it again.
 */
package minelio.hundred_years_war.main.config.unit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.network.packets.UnitConfigRequestPacket;
import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * All state is static, and each public entry point is synchronized on the class, so start, stop
 * and handleRequest never interleave. start must run before any request: until it does, after
 * stop, or after the bundled defaults fail to load, current is null and every request answers
 * "unavailable". Writes change a deep copy of current and replace current only once the preset
 * file is written, so a rejected or failed write leaves the installed configuration as it was. The
 * revision that ok() reports is the value the editor must send back to write, and it restarts at 0
 * on each start.
 */
public final class UnitConfigService {
    /**
     * Pretty printing writes the preset and state files indented; the same instance turns
     * documents into RecruitmentConfig and EquipmentData in install.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = ConfigFileMigration.CONFIG_ROOT.resolve("unit_config");
    private static final Path PRESETS = ROOT.resolve("presets");
    private static final Path STATE_FILE = ROOT.resolve("state.json");
    private static final String DEFAULT_PRESET = "default";
    /**
     * One to 48 letters, digits, underscores or hyphens; no dot or slash can pass, so presetFile
     * keeps a checked name inside PRESETS. For example "spring_v2" passes and "../x" fails.
     */
    private static final String PRESET_NAME = "[A-Za-z0-9_-]{1,48}";

    /**
     * Null whenever the service is not running; stop uses it to tell whether anything was
     * installed.
     */
    private static JsonObject defaults;
    /**
     * Built over the defaults, with enchantment ids checked against the registries of the server
     * given to start.
     */
    private static UnitConfigValidation validation;
    /** The active preset's configuration, in the defaults' shape. */
    private static JsonObject current;
    private static String active = DEFAULT_PRESET;
    /**
     * Set only when the active preset fails to read or validate; stop clears it.
     */
    private static boolean readOnly;
    /**
     * Counts successful writes since start; handleRequest compares it as decimal text with the
     * request's "revision".
     */
    private static int revision;

    private UnitConfigService() {
    }

    public static synchronized void start(MinecraftServer server) {
        // Resets first, so a second start, for example with another world, drops the previous
        // state and hands the managers back before anything new is installed.
        stop();
        try {
            defaults = UnitConfigDefaults.load();
            validation = new UnitConfigValidation(defaults, id -> enchantmentExists(server, id));
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.error("Unit config service unavailable: bundled defaults failed to load", e);
            // Leaving current null makes handleRequest answer "unavailable"; nothing is installed,
            // so the managers keep what stop gave them.
            defaults = null;
            validation = null;
            return;
        }
        try {
            Files.createDirectories(PRESETS);
            // Falls back to "default" when state.json is missing, unreadable or names an invalid
            // preset.
            active = readActiveName();
            // The default preset is written only when its file is missing, so an edited "default"
            // is not overwritten on the next start.
            if (!Files.isRegularFile(presetFile(DEFAULT_PRESET))) {
                writePreset(DEFAULT_PRESET, defaults);
            }
            // A state file naming a deleted preset is pointed back at "default" and rewritten.
            if (!Files.isRegularFile(presetFile(active))) {
                HywLogger.LOGGER.warn("Active unit config preset {} is missing; using {}", active, DEFAULT_PRESET);
                active = DEFAULT_PRESET;
                writeActiveName();
            }
            current = readPreset(active);
            // Any exception from reading or validating lands in the catch below, and active keeps
            // the broken preset's name for the log.
            validateAll(current);
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.error("Unit config preset {} is invalid; bundled defaults are used and editing is disabled", active, e);
            // A copy, so current never shares objects with defaults, which validation keeps using.
            current = defaults.deepCopy();
            readOnly = true;
        }
        // Runs on both paths, so a started service always has an installed configuration.
        install(current);
        HywLogger.LOGGER.info("Unit config service started with preset {}", active);
    }

    public static synchronized void stop() {
        if (defaults != null) {
            // Hands the managers back to their bundled resources, so another world starts clean.
            RecruitmentConfigManager.clearConfigs();
            EquipmentDataCache.installDefinitions(Map.of());
        }
        defaults = null;
        validation = null;
        current = null;
        active = DEFAULT_PRESET;
        readOnly = false;
        revision = 0;
    }

    /**
     * Answers one request of the editor. Actions: overview, read, save, create, remove, save_as,
     * activate, delete_preset. Failures are {"ok":false,"error":code[,"detail":text]}.
     */
    public static synchronized JsonObject handleRequest(ServerPlayer player, JsonObject request) {
        // Read before the availability check, so even an "unavailable" answer tells the editor
        // whether the player could edit.
        boolean canEdit = player.hasPermissions(2);
        if (current == null) {
            JsonObject error = UnitConfigRequestPacket.error("unavailable");
            error.addProperty("canEdit", canEdit);
            return error;
        }
        // A missing or non-text action becomes "" and falls to the default branch,
        // "invalid_request".
        String action = string(request, "action");
        try {
            JsonObject response = switch (action) {
                case "overview" -> overview(ok());
                case "read" -> read(request, ok());
                case "save", "create", "remove", "save_as", "activate", "delete_preset" -> {
                    if (!canEdit) {
                        yield UnitConfigRequestPacket.error("permission");
                    }
                    if (readOnly) {
                        yield UnitConfigRequestPacket.error("read_only");
                    }
                    // Optimistic check: if the editor last saw "3" and another write has since
                    // raised the revision to 4, this answers "conflict" and nothing is written. A
                    // request without a revision sends "" and never matches.
                    if (!String.valueOf(revision).equals(string(request, "revision"))) {
                        yield UnitConfigRequestPacket.error("conflict");
                    }
                    yield write(action, request);
                }
                default -> UnitConfigRequestPacket.error("invalid_request");
            };
            response.addProperty("canEdit", canEdit);
            return response;
        } catch (IllegalArgumentException e) {
            JsonObject error = UnitConfigRequestPacket.error("invalid");
            error.addProperty("detail", String.valueOf(e.getMessage()));
            error.addProperty("canEdit", canEdit);
            return error;
        } catch (IOException e) {
            HywLogger.LOGGER.error("Unit config request {} failed", action, e);
            JsonObject error = UnitConfigRequestPacket.error("io");
            error.addProperty("canEdit", canEdit);
            return error;
        }
    }

    private static JsonObject write(String action, JsonObject request) throws IOException {
        String kind = string(request, "kind");
        String key = string(request, "key");
        // All edits go to this copy; current changes only through commit or activate.
        JsonObject next = current.deepCopy();
        JsonObject response = ok();
        switch (action) {
            case "save", "create" -> {
                JsonObject section = section(next, kind);
                boolean exists = section.has(key);
                // save needs the key to exist and create needs it to be new, each with its own
                // message.
                UnitConfigValidation.require(action.equals("save") ? exists : !exists, action.equals("save") ? "unknown key" : "key exists");
                JsonObject document = UnitConfigValidation.object(request.get("document"), "document");
                validate(kind, key, document);
                section.add(key, document.deepCopy());
                commit(active, next);
                response.addProperty("key", key);
                // A separate copy, so the answer does not share objects with the stored
                // configuration.
                response.add("document", document.deepCopy());
            }
            case "remove" -> {
                // Only recruitment entries can be removed; equipment keys cannot be removed
                // through the editor.
                UnitConfigValidation.require(kind.equals("recruitment") && next.getAsJsonObject("recruitment").has(key), "key");
                next.getAsJsonObject("recruitment").remove(key);
                commit(active, next);
            }
            case "save_as" -> {
                String name = presetName(request);
                // The new preset gets current unchanged, so nothing is reinstalled; the revision
                // still rises, so editors still holding the old value get "conflict".
                UnitConfigValidation.require(!Files.exists(presetFile(name)), "preset exists");
                writePreset(name, current);
                active = name;
                writeActiveName();
                revision++;
            }
            case "activate" -> {
                String name = presetName(request);
                UnitConfigValidation.require(Files.isRegularFile(presetFile(name)), "preset");
                // Read and validated before anything is switched; an invalid preset throws here
                // and active stays as it was.
                JsonObject preset = readPreset(name);
                validateAll(preset);
                active = name;
                writeActiveName();
                current = preset;
                install(current);
                revision++;
            }
            case "delete_preset" -> {
                String name = presetName(request);
                // Neither the active preset nor "default" can be deleted.
                UnitConfigValidation.require(!name.equals(active) && !name.equals(DEFAULT_PRESET)
                        && Files.isRegularFile(presetFile(name)), "preset");
                Files.delete(presetFile(name));
                revision++;
            }
            default -> throw new IllegalArgumentException("action");
        }
        // response came from ok() before the switch, and add replaces the existing keys.
        ok().entrySet().forEach(entry -> response.add(entry.getKey(), entry.getValue())); // the revision and preset after the change
        // The editor gets the fresh entry list, presets and entity types with every successful
        // write.
        return overview(response);
    }

    /** Saves the preset, then makes it the installed configuration. */
    private static void commit(String preset, JsonObject next) throws IOException {
        // The file comes first: if the write throws, current, the installed managers and the
        // revision stay unchanged.
        writePreset(preset, next);
        current = next;
        install(current);
        revision++;
    }

    private static JsonObject read(JsonObject request, JsonObject response) {
        String kind = string(request, "kind");
        String key = string(request, "key");
        // section rejects an unknown kind before the key is looked up.
        JsonObject section = section(current, kind);
        UnitConfigValidation.require(section.has(key), "key");
        response.addProperty("key", key);
        response.add("document", section.getAsJsonObject(key).deepCopy());
        return response;
    }

    private static JsonObject overview(JsonObject response) throws IOException {
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : current.getAsJsonObject("recruitment").entrySet()) {
            JsonObject document = entry.getValue().getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("kind", "recruitment");
            row.addProperty("key", entry.getKey());
            // The text before the first slash, for example "infantry/archer" gives "infantry"; for
            // a key without a slash indexOf gives -1 and Math.max turns that into "".
            row.addProperty("category", entry.getKey().substring(0, Math.max(0, entry.getKey().indexOf('/'))));
            row.addProperty("raceId", string(document, "raceId"));
            row.addProperty("label", string(document, "translationKey"));
            entries.add(row);
        }
        for (String key : current.getAsJsonObject("equipment").keySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("kind", "equipment");
            row.addProperty("key", key);
            entries.add(row);
        }
        response.add("entries", entries);
        JsonArray presets = new JsonArray();
        for (String name : presetNames()) {
            presets.add(name);
        }
        response.add("presets", presets);
        JsonArray types = new JsonArray();
        JsonObject tiers = new JsonObject();
        // Sorted through a TreeSet, so the list and the tier map come out in the same order on
        // every request.
        for (String type : new TreeSet<>(validation.entityTypes())) {
            types.add(type);
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(type));
            JsonArray levels = new JsonArray();
            // The tier levels this type supports, for the editor's tier choices.
            for (int level : UnitTierRegistry.getSupportedTiers(entityType)) {
                levels.add(level);
            }
            tiers.add(type, levels);
        }
        response.add("entityTypes", types);
        response.add("entityTiers", tiers);
        return response;
    }

    private static JsonObject ok() {
        JsonObject response = new JsonObject();
        response.addProperty("ok", true);
        // Sent as text, the same form handleRequest compares against.
        response.addProperty("revision", String.valueOf(revision));
        response.addProperty("active", active);
        response.addProperty("readOnly", readOnly);
        return response;
    }

    private static JsonObject section(JsonObject config, String kind) {
        // Any kind but these two is rejected before a section is read.
        UnitConfigValidation.require(kind.equals("recruitment") || kind.equals("equipment"), "kind");
        return config.getAsJsonObject(kind);
    }

    /**
     * Bundled recruitment entries may keep disabled boss content; edited ones may only where the
     * bundled defaults have the same key.
     */
    private static void validate(String kind, String key, JsonObject document) {
        if (kind.equals("recruitment")) {
            validation.recruitment(key, document, defaults.getAsJsonObject("recruitment").has(key));
        } else {
            validation.equipment(document);
        }
    }

    private static void validateAll(JsonObject config) {
        // Both sections must be objects before their entries are checked.
        JsonObject recruitment = UnitConfigValidation.object(config.get("recruitment"), "recruitment");
        JsonObject equipment = UnitConfigValidation.object(config.get("equipment"), "equipment");
        for (Map.Entry<String, JsonElement> entry : recruitment.entrySet()) {
            validate("recruitment", entry.getKey(), UnitConfigValidation.object(entry.getValue(), entry.getKey()));
        }
        for (Map.Entry<String, JsonElement> entry : equipment.entrySet()) {
            validate("equipment", entry.getKey(), UnitConfigValidation.object(entry.getValue(), entry.getKey()));
        }
    }

    /**
     * Recruitment documents are grouped by the category before the slash into the flat unitTypes
     * layout, in key order of the configuration.
     */
    private static void install(JsonObject config) {
        Map<String, RecruitmentConfig> recruitment = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("recruitment").entrySet()) {
            // The category is the text before the first slash, for example "infantry" for
            // "infantry/archer"; each category gets its own RecruitmentConfig whose unitTypes map
            // holds a single list under that category.
            String category = entry.getKey().substring(0, entry.getKey().indexOf('/'));
            RecruitmentConfig categoryConfig = recruitment.computeIfAbsent(category, id -> {
                RecruitmentConfig created = new RecruitmentConfig();
                created.setUnitTypes(new HashMap<>());
                created.getUnitTypes().put(id, new ArrayList<>());
                return created;
            });
            categoryConfig.getUnitTypes().get(category).add(GSON.fromJson(entry.getValue(), RecruitmentConfig.UnitTypeConfig.class));
        }
        // Every RecruitmentCategory id is installed, with an empty list where the preset has no
        // entries for it.
        for (String category : recruitmentCategoryIds()) {
            recruitment.computeIfAbsent(category, id -> {
                RecruitmentConfig empty = new RecruitmentConfig();
                empty.setUnitTypes(new HashMap<>(Map.of(id, new ArrayList<>())));
                return empty;
            });
        }
        Map<String, EquipmentData> equipment = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("equipment").entrySet()) {
            equipment.put(entry.getKey(), GSON.fromJson(entry.getValue(), EquipmentData.class));
        }
        // Both maps are built before either manager is touched, so if converting any document
        // throws, neither manager changes.
        RecruitmentConfigManager.installConfigs(recruitment);
        EquipmentDataCache.installDefinitions(equipment);
    }

    private static List<String> recruitmentCategoryIds() {
        List<String> ids = new ArrayList<>();
        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            ids.add(category.getId());
        }
        return ids;
    }

    private static boolean enchantmentExists(MinecraftServer server, ResourceLocation id) {
        try {
            return server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .get(ResourceKey.create(Registries.ENCHANTMENT, id)).isPresent();
        } catch (RuntimeException e) {
            // A registry lookup that throws counts as an unknown enchantment.
            return false;
        }
    }

    private static String presetName(JsonObject request) {
        String name = string(request, "name");
        UnitConfigValidation.require(name.matches(PRESET_NAME), "preset name");
        return name;
    }

    private static Path presetFile(String name) {
        return PRESETS.resolve(name + ".json");
    }

    private static List<String> presetNames() throws IOException {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(PRESETS)) {
            return names;
        }
        try (Stream<Path> files = Files.list(PRESETS)) {
            // For example "spring.json" lists as "spring", while "spring.json.tmp" and names that
            // fail PRESET_NAME are skipped; state.json sits in ROOT, not PRESETS, so it is never
            // listed.
            files.map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - 5))
                    .filter(name -> name.matches(PRESET_NAME))
                    .sorted()
                    .forEach(names::add);
        }
        return names;
    }

    private static JsonObject readPreset(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(presetFile(name), StandardCharsets.UTF_8)) {
            // Malformed JSON is rethrown as IllegalArgumentException naming the preset, and a root
            // that is not an object is rejected by object().
            JsonElement element = JsonParser.parseReader(reader);
            return UnitConfigValidation.object(element, "preset " + name);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("preset " + name, e);
        }
    }

    /** Written to a temporary sibling first, so a failed write never leaves a half file. */
    private static void writePreset(String name, JsonObject config) throws IOException {
        Files.createDirectories(PRESETS);
        Path target = presetFile(name);
        // The temporary file sits in the same folder as its target, as "<name>.json.tmp".
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(config), StandardCharsets.UTF_8);
        Files.move(temporary, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static String readActiveName() {
        try {
            if (Files.isRegularFile(STATE_FILE)) {
                // Bad JSON or a root that is not an object throws and is caught below, which
                // leaves "default".
                JsonObject state = JsonParser.parseString(Files.readString(STATE_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                String name = string(state, "active");
                if (name.matches(PRESET_NAME)) {
                    return name;
                }
            }
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.warn("Unreadable unit config state {}", STATE_FILE, e);
        }
        return DEFAULT_PRESET;
    }

    private static void writeActiveName() throws IOException {
        JsonObject state = new JsonObject();
        state.addProperty("active", active);
        Files.createDirectories(ROOT);
        // Unlike presets, the state file is written in place, without a temporary file.
        Files.writeString(STATE_FILE, GSON.toJson(state), StandardCharsets.UTF_8);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or non-primitive value gives ""; numbers come back as their text, so a
        // revision sent as the number 3 still matches "3", while 3.0 does not.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
