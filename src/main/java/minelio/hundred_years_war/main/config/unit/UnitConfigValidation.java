/*
 * Validates unit configuration JSON in two shapes, recruitment documents and equipment documents,
 * and reports the first broken rule as an IllegalArgumentException whose message names the failing
 * field. The constructor reads the bundled defaults once, before any validation call. It collects
 * every string in them and every entity type allowed as a recruit, both from the defaults and from
 * the entity registry. recruitment and equipment first run a size and depth guard over the whole
 * document, then walk its fields with small typed readers that either return a checked value or
 * throw. Callers only need to catch IllegalArgumentException to reject a document.
 */
package minelio.hundred_years_war.main.config.unit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.NpcFaction;

/**
 * Instances carry state built only in the constructor: the bundled strings, the allowed entity
 * types and the enchantment lookup; validation calls only read it.
 */
final class UnitConfigValidation {
    /**
     * Fixed equipment slot names checked in each level; any other slot must be placed under
     * extra_slots.
     */
    private static final Set<String> SLOTS = Set.of("main_hand", "off_hand", "head", "chest", "legs", "feet", "horse_armor", "lance_weapon", "main_weapon", "ranged_weapon", "melee_weapon", "off_hand_weapon");
    /**
     * Every string value in the bundled defaults, used as a fallback so item and enchantment ids
     * already shipped in the defaults pass even when the registry lookup fails.
     */
    private final Set<String> bundledStrings = new HashSet<>();
    /**
     * Sorted so the copy handed out by entityTypes() comes from a stable, ordered source.
     */
    private final Set<String> entityTypes = new TreeSet<>();
    /**
     * Supplied by the caller so enchantment existence can be checked against whatever source the
     * caller has.
     */
    private final Predicate<ResourceLocation> enchantmentExists;

    /**
     * Requires defaults to hold a recruitment object whose categories each have levels with units
     * carrying entityType. Any other shape fails with Gson's own exceptions rather than the
     * validation messages.
     */
    UnitConfigValidation(JsonObject defaults, Predicate<ResourceLocation> enchantmentExists) {
        this.enchantmentExists = enchantmentExists;
        collectStrings(defaults, bundledStrings);
        JsonObject categories = defaults.getAsJsonObject("recruitment");
        for (var entry : categories.entrySet()) {
            JsonArray levels = entry.getValue().getAsJsonObject().getAsJsonArray("levels");
            for (JsonElement level : levels) {
                JsonArray units = level.getAsJsonObject().getAsJsonArray("units");
                for (JsonElement unit : units) {
                    String id = unit.getAsJsonObject().get("entityType").getAsString();
                    ResourceLocation resource = ResourceLocation.tryParse(id);
                    // Ids that do not parse or are not registered entity types are dropped
                    // silently instead of failing construction.
                    if (resource != null && BuiltInRegistries.ENTITY_TYPE.containsKey(resource)) entityTypes.add(id);
                }
            }
        }
        // Adds every registered entity type that has tiers, even if the defaults never mention it.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (UnitTierRegistry.hasRegisteredTiers(type)) entityTypes.add(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        }
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the internal set.
     */
    Set<String> entityTypes() { return Set.copyOf(entityTypes); }

    /**
     * Uses the strict mode, where every unit's entityType must be supported.
     */
    void recruitment(String key, JsonObject document) {
        recruitment(key, document, false);
    }

    /**
     * key must be "<category>/<id>"; for key "a/b", "a" must be a known RecruitmentCategory and
     * the document's id must equal "b".
     */
    void recruitment(String key, JsonObject document, boolean allowDisabledBossContent) {
        // A one-element array lets the recursive guard share one node counter across the whole
        // walk.
        bounded(document, 0, new int[1]);
        int separator = key.indexOf('/');
        require(separator > 0 && RecruitmentCategory.fromId(key.substring(0, separator)) != null, "category");
        String id = string(document, "id", 96);
        // The regex allows 1 to 96 characters: the first is a lowercase letter, digit or
        // underscore, and later ones may also be dot or hyphen.
        require(id.matches("[a-z0-9_][a-z0-9_.-]{0,95}") && key.substring(separator + 1).equals(id), "id/key");
        String race = string(document, "raceId", 96);
        require(race.matches("[a-z0-9_][a-z0-9_.-]{0,95}"), "raceId");
        string(document, "translationKey", 256);
        JsonArray levels = array(document, "levels", 1, 64);
        Set<Integer> levelIds = new HashSet<>();
        for (JsonElement level : levels) {
            JsonObject value = object(level, "level");
            // Level numbers must be unique within the document; two entries with level 3 fail
            // here.
            require(levelIds.add(integer(value, "level", 1, 64, true)), "duplicate level");
            string(value, "translationKey", 256);
            integer(value, "expCost", 0, 1000000, true);
            integer(value, "timeCostSeconds", 0, 86400, true);
            Set<String> costs = new HashSet<>();
            if (present(value, "itemCosts")) for (JsonElement costElement : array(value, "itemCosts", 0, 64)) {
                JsonObject cost = object(costElement, "itemCosts");
                String item = string(cost, "itemId", 256);
                require(RecruitmentMaterialHelper.isSupportedRecruitmentMaterial(item), "itemCosts.itemId: " + item);
                // Duplicates are detected after normalization, so two spellings that normalize to
                // the same id count as one cost.
                require(costs.add(RecruitmentMaterialHelper.normalizeCostId(item)), "duplicate itemCosts.itemId");
                integer(cost, "count", 1, 1000000, true);
            }
            int maximum = 0;
            for (JsonElement unitElement : array(value, "units", 1, 32)) {
                JsonObject unit = object(unitElement, "units");
                String type = string(unit, "entityType", 256);
                int tier = integer(unit, "equipmentLevel", 0, 63, true);
                // Disabled boss content skips the entity type checks when explicitly allowed.
                if (!allowDisabledBossContent || !HywEntityRegistry.isDisabledContent(type)) {
                    require(entityTypes.contains(type), "unsupported entityType: " + type);
                    // The lookup cannot get a null id here, since entityTypes only holds ids that
                    // parsed.
                    EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(type));
                    require(UnitTierRegistry.supportsTier(entityType, tier), "equipmentLevel: " + type);
                }
                JsonObject range = object(unit.get("countRange"), "countRange");
                int min = integer(range, "min", 1, 50, true);
                int max = integer(range, "max", 1, 50, true);
                require(min <= max, "countRange.min/max");
                // Sums the upper bounds. Units with max 30 and 25 give 55 and fail the check
                // below, even though each is within 1 to 50.
                maximum += max;
            }
            require(maximum <= 50, "units total <= 50");
            // Condition strings are checked only for type and length, so unlike string() a blank
            // condition is accepted.
            if (present(value, "conditions")) for (JsonElement condition : array(value, "conditions", 0, 64)) require(condition.isJsonPrimitive() && condition.getAsJsonPrimitive().isString() && condition.getAsString().length() <= 256, "conditions");
            requirements(value, "requirements");
            if (present(value, "formation")) {
                JsonObject formation = object(value.get("formation"), "formation");
                // Every formation field is optional; an absent field skips its range check.
                integer(formation, "size", 2, 50, false);
                number(formation, "priceMultiplier", 0.000001D, 10.0D, false);
                number(formation, "replenishmentMultiplier", 0.000001D, 10.0D, false);
                integer(formation, "intervalSeconds", 1, 86400, false);
                requirements(formation, "requirements");
            }
        }
    }

    /**
     * levels is an object keyed by equipment level, holding 1 to 64 entries.
     */
    void equipment(JsonObject document) {
        bounded(document, 0, new int[1]);
        JsonObject levels = object(document.get("levels"), "levels");
        require(!levels.entrySet().isEmpty() && levels.size() <= 64, "levels count");
        for (var entry : levels.entrySet()) {
            // Keys are one or two digits up to 63, so "7" and "07" pass but "64" and "-1" fail.
            require(entry.getKey().matches("[0-9]{1,2}") && Integer.parseInt(entry.getKey()) <= 63, "level key");
            JsonObject level = object(entry.getValue(), "level");
            for (String slot : SLOTS) if (present(level, slot)) options(array(level, slot, 0, 128));
            if (present(level, "extra_slots")) {
                JsonObject slots = object(level.get("extra_slots"), "extra_slots");
                require(slots.size() <= 32, "extra_slots count");
                for (var slot : slots.entrySet()) { require(slot.getKey().length() <= 96 && slot.getValue().isJsonArray(), "extra_slots"); options(slot.getValue().getAsJsonArray()); }
            }
        }
    }

    /**
     * Validates one list of alternative equipment options. Each option's probability is added to a
     * running total, which must be positive unless the list is empty.
     */
    private void options(JsonArray options) {
        require(options.size() <= 128, "equipment options count");
        double total = 0.0D;
        for (JsonElement element : options) {
            JsonObject option = object(element, "equipment option");
            total += number(option, "probability", 0.0D, 1.0D, true);
            // builder defaults to "item"; it decides how the id field below is checked.
            String builder = present(option, "builder") ? string(option, "builder", 64) : "item";
            require("item".equals(builder) || "tacz_gun".equals(builder), "builder");
            integer(option, "count", 1, 64, false);
            if (present(option, "item")) itemId(string(option, "item", 256));
            // For tacz_gun the id only has to be a namespaced resource; for item it must resolve
            // to an item.
            if (present(option, "id")) { if ("tacz_gun".equals(builder)) resource(string(option, "id", 256)); else itemId(string(option, "id", 256)); }
            // Each item_pool entry names its item under "item" if present, else under "id".
            if (present(option, "item_pool")) for (JsonElement item : array(option, "item_pool", 0, 128)) { JsonObject value = object(item, "item_pool"); itemId(string(value, present(value, "item") ? "item" : "id", 256)); number(value, "weight", 0.000001D, 1000000.0D, false); }
            // Gun fields are checked on every option regardless of builder; all of them are
            // optional.
            gunOptions(option);
            if (present(option, "gun_pool")) for (JsonElement gun : array(option, "gun_pool", 0, 128)) { JsonObject value = object(gun, "gun_pool"); resource(string(value, "id", 256)); number(value, "weight", 0.000001D, 1000000.0D, false); integer(value, "count", 1, 64, false); gunOptions(value); }
            if (present(option, "nbt")) {
                String nbt = string(option, "nbt", 8192);
                try {
                    // Any parse failure becomes IllegalArgumentException("nbt"), so callers see
                    // the same exception type as for other rule breaks.
                    TagParser.parseTag(nbt);
                } catch (Exception ignored) {
                    throw new IllegalArgumentException("nbt");
                }
            }
            // An enchantment passes if the injected lookup knows it or its id string appears in
            // the bundled defaults.
            if (present(option, "enchantments")) for (JsonElement enchantment : array(option, "enchantments", 0, 64)) { JsonObject value = object(enchantment, "enchantments"); String id = string(value, "enchantment", 256); ResourceLocation parsed = resource(id); require(enchantmentExists.test(parsed) || bundledStrings.contains(id), "enchantment: " + id); integer(value, "level", 1, 255, true); number(value, "probability", 0.0D, 1.0D, false); }
            if (present(option, "spell_container")) spells(object(option.get("spell_container"), "spell_container"));
        }
        // Probabilities of 0.0 and 0.0 give a total of 0 and are rejected; a single option at 0.3
        // is accepted.
        require(options.size() == 0 || total > 0.0D, "all-zero equipment weights");
    }

    /**
     * Checks the optional gun fields shared by an option and each gun_pool entry.
     */
    private void gunOptions(JsonObject gun) {
        integer(gun, "ammo_count", 0, 10000, false);
        bool(gun, "ammo_in_barrel");
        // fire_mode must match exactly in uppercase, so "auto" fails.
        if (present(gun, "fire_mode")) require(Set.of("AUTO", "SEMI", "BURST").contains(string(gun, "fire_mode", 16)), "fire_mode");
        if (present(gun, "attachments")) {
            JsonObject attachments = object(gun.get("attachments"), "attachments");
            require(attachments.size() <= 32, "attachments count");
            // Each attachment value must be a string holding a namespaced resource id.
            for (var entry : attachments.entrySet()) resource(string(attachments, entry.getKey(), 256));
        }
        if (present(gun, "attachment_pools")) {
            JsonObject pools = object(gun.get("attachment_pools"), "attachment_pools");
            require(pools.size() <= 32, "attachment_pools count");
            // An empty id string is accepted without a resource check. A non-empty id goes through
            // string(), which also rejects whitespace-only text.
            for (var entry : pools.entrySet()) for (JsonElement value : array(pools, entry.getKey(), 0, 128)) { JsonObject pool = object(value, "attachment_pool"); JsonElement idValue = pool.get("id"); require(idValue != null && idValue.isJsonPrimitive() && idValue.getAsJsonPrimitive().isString(), "attachment_pool.id"); if (!idValue.getAsString().isEmpty()) resource(string(pool, "id", 256)); number(pool, "weight", 0.000001D, 1000000.0D, false); }
        }
    }

    /**
     * Every field is optional. Min and max pairs are compared only when both are present.
     */
    private void spells(JsonObject spells) {
        integer(spells, "max_spell_count", 1, 64, false); integer(spells, "spell_count_min", 0, 64, false); integer(spells, "spell_count_max", 0, 64, false);
        // getAsInt cannot fail here, because integer() above has already proven both values are
        // whole numbers in range.
        if (present(spells, "spell_count_min") && present(spells, "spell_count_max")) require(spells.get("spell_count_min").getAsInt() <= spells.get("spell_count_max").getAsInt(), "spell_count_min/max");
        for (String field : Set.of("spell_wheel", "must_equip", "improved")) bool(spells, field);
        for (String field : Set.of("spells", "spell_pool")) if (present(spells, field)) for (JsonElement value : array(spells, field, 0, 64)) { JsonObject spell = object(value, field); resource(string(spell, "id", 256)); integer(spell, "level", 1, 100, false); integer(spell, "min_level", 1, 100, false); integer(spell, "max_level", 1, 100, false); if (present(spell, "min_level") && present(spell, "max_level")) require(spell.get("min_level").getAsInt() <= spell.get("max_level").getAsInt(), "spell min_level/max_level"); integer(spell, "index", 0, 63, false); number(spell, "weight", 0.000001D, 1000000.0D, false); bool(spell, "use_tier_level"); bool(spell, "locked"); }
    }

    /**
     * Accepts a registered item other than air, the literal "minecraft:air", or a bundled string.
     * resource() runs first, so an id without a colon fails even when it is bundled.
     */
    private void itemId(String id) { ResourceLocation parsed = resource(id); require(BuiltInRegistries.ITEM.containsKey(parsed) && BuiltInRegistries.ITEM.get(parsed) != Items.AIR || "minecraft:air".equals(id) || bundledStrings.contains(id), "item: " + id); }

    /**
     * Allowed keys are "reputation", "tag:<name>" with a boolean value, and "relation:<faction>"
     * with an integer value. Any other key rejects the document.
     */
    private static void requirements(JsonObject parent, String field) {
        if (!present(parent, field)) return;
        JsonObject node = object(parent.get(field), field);
        require(node.size() <= 64, field);
        // substring(9) removes the "relation:" prefix, so "relation:x" requires
        // NpcFaction.byId("x") to be non-null.
        for (var condition : node.entrySet()) { String key = condition.getKey(); if (key.equals("reputation")) integer(node, key, -1000000, 1000000, true); else if (key.startsWith("tag:") && key.length() > 4) bool(node, key); else if (key.startsWith("relation:") && NpcFaction.byId(key.substring(9)) != null) integer(node, key, -1000000, 1000000, true); else throw new IllegalArgumentException("requirements: " + key); }
    }

    static JsonObject object(JsonElement value, String name) { require(value != null && value.isJsonObject(), name); return value.getAsJsonObject(); }
    /**
     * Rejects a string that is blank, longer than maximum, or contains an ISO control character.
     */
    static String string(JsonObject node, String key, int maximum) { JsonElement value = node.get(key); require(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(), key); String result = value.getAsString(); require(!result.isBlank() && result.length() <= maximum && result.codePoints().noneMatch(Character::isISOControl), key); return result; }
    static JsonArray array(JsonObject node, String key, int minimum, int maximum) { JsonElement value = node.get(key); require(value != null && value.isJsonArray() && value.getAsJsonArray().size() >= minimum && value.getAsJsonArray().size() <= maximum, key); return value.getAsJsonArray(); }
    /**
     * Reads the value as a double, then requires a whole number: 3.0 becomes 3 and 2.5 fails. An
     * absent optional field returns 0.
     */
    private static int integer(JsonObject node, String key, int minimum, int maximum, boolean required) { double value = number(node, key, minimum, maximum, required); require(value == Math.rint(value), key + " integer"); return (int) value; }
    /**
     * An absent optional field returns 0.0 without any range check, even when minimum is above
     * zero.
     */
    private static double number(JsonObject node, String key, double minimum, double maximum, boolean required) { if (!present(node, key) && !required) return 0.0D; JsonElement value = node.get(key); require(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber(), key); double result = value.getAsDouble(); require(Double.isFinite(result) && result >= minimum && result <= maximum, key + " range " + minimum + ".." + maximum); return result; }
    private static void bool(JsonObject node, String key) { if (present(node, key)) require(node.get(key).isJsonPrimitive() && node.get(key).getAsJsonPrimitive().isBoolean(), key); }
    /**
     * The explicit colon check rejects bare paths such as "stone", which tryParse would otherwise
     * accept under the default namespace.
     */
    private static ResourceLocation resource(String id) { ResourceLocation result = ResourceLocation.tryParse(id); require(id.contains(":") && result != null, "resource id: " + id); return result; }
    /**
     * A field set to JSON null counts as absent, so optional checks skip it and required ones
     * fail.
     */
    private static boolean present(JsonObject node, String key) { return node.has(key) && !node.get(key).isJsonNull(); }
    /**
     * The message is the field name or rule that failed, which becomes the whole error text.
     */
    static void require(boolean value, String path) { if (!value) throw new IllegalArgumentException(path); }
    /**
     * Walks objects and arrays depth first and keeps only string leaves; numbers, booleans and
     * keys are ignored.
     */
    private static void collectStrings(JsonElement value, Set<String> output) { if (value.isJsonObject()) for (var entry : value.getAsJsonObject().entrySet()) collectStrings(entry.getValue(), output); else if (value.isJsonArray()) for (JsonElement child : value.getAsJsonArray()) collectStrings(child, output); else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) output.add(value.getAsString()); }
    // Rejects documents that are too deep, have too many nodes, or contain oversized text or non-finite numbers.
    private static void bounded(JsonElement value, int depth, int[] nodes) { require(depth <= 20 && ++nodes[0] <= 6_000, "document complexity"); if (value.isJsonObject()) for (var entry : value.getAsJsonObject().entrySet()) { require(entry.getKey().length() <= 256, "field name"); bounded(entry.getValue(), depth + 1, nodes); } else if (value.isJsonArray()) for (JsonElement child : value.getAsJsonArray()) bounded(child, depth + 1, nodes); else if (value.isJsonPrimitive()) { if (value.getAsJsonPrimitive().isString()) require(value.getAsString().length() <= 8_192, "text length"); if (value.getAsJsonPrimitive().isNumber()) require(Double.isFinite(value.getAsDouble()), "finite number"); } }
}
