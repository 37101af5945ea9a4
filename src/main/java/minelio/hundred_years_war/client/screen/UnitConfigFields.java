/*
 * Holds the JSON defaults and labels for the unit-config editor. `label` turns a field key into
 * display text, `arrayEntry` builds the element added when the user extends a named array, and
 * `optional` lists fields that may be added to an object, chosen from its caption, its parent's
 * name and the keys it already has. Templates are reparsed from strings on every call, so each
 * caller gets a fresh tree it may change freely.
 */
package minelio.hundred_years_war.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.utils.NpcFaction;

final class UnitConfigFields {
    private UnitConfigFields() {
    }

    /**
     * Uses the translated name when the language file has an entry for this field, and otherwise
     * shows the raw key; for example "expCost" displays as "expCost" when no translation exists.
     */
    static Component label(String key) {
        String translationKey = "unit_config.hundred_years_war.field." + key;
        return I18n.exists(translationKey) ? Component.translatable(translationKey) : Component.literal(key);
    }

    /**
     * Gson throws if the text is malformed or is not a JSON object. Callers here pass only fixed
     * literal templates.
     */
    static JsonObject object(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }


    /**
     * Picks the template by the array's name. Unknown names fall through to `default`.
     */
    static JsonElement arrayEntry(String arrayName, JsonArray array) {
        return switch (arrayName) {
            case "levels" -> {
                JsonObject level = object("{\"level\":1,\"translationKey\":\"\",\"expCost\":0,\"timeCostSeconds\":30,\"itemCosts\":[],\"units\":[],\"conditions\":[]}");
                // The new tier number is one more than the highest existing "level", and at least
                // 1. For example, levels 1 and 3 give 4, and an empty array gives 1. Elements that
                // are not objects or have no "level" key are skipped.
                int next = 1;
                for (JsonElement element : array) {
                    if (element.isJsonObject() && element.getAsJsonObject().has("level")) {
                        next = Math.max(next, element.getAsJsonObject().get("level").getAsInt() + 1);
                    }
                }
                level.addProperty("level", next);
                level.addProperty("translationKey", "Tier " + next);
                yield level;
            }
            case "units" -> object("{\"entityType\":\"hundred_years_war:militia\",\"countRange\":{\"min\":1,\"max\":1},\"equipmentLevel\":0}");
            case "itemCosts" -> object("{\"itemId\":\"minecraft:iron_ingot\",\"count\":1}");
            // Conditions are stored as plain strings, so a new one starts as an empty string
            // primitive.
            case "conditions" -> new JsonPrimitive("");
            case "item_pool" -> object("{\"item\":\"minecraft:iron_sword\",\"weight\":1}");
            case "spells" -> object("{\"id\":\"irons_spellbooks:magic_missile\",\"level\":1}");
            case "spell_pool" -> object("{\"id\":\"irons_spellbooks:magic_missile\",\"weight\":1}");
            case "gun_pool" -> object("{\"id\":\"tacz:m1911\",\"weight\":1}");
            case "enchantments" -> object("{\"enchantment\":\"minecraft:unbreaking\",\"level\":1}");
            // For arrays without a template, the first element is deep-copied so the new entry has
            // the same shape without sharing nodes with it. An empty array falls back to an
            // item-drop template.
            default -> array.isEmpty()
                    ? object("{\"item\":\"minecraft:air\",\"count\":1,\"probability\":1.0}")
                    : array.get(0).deepCopy();
        };
    }

    /**
     * Builds candidate fields in insertion order, so the editor shows them in a stable order.
     * Branches are tested top to bottom and only the first match contributes. The `equipment` flag
     * switches the "levels" handling to the equipment layout.
     */
    static Map<String, JsonElement> optional(String caption, String parent, JsonObject object, boolean equipment) {
        Map<String, JsonElement> result = new LinkedHashMap<>();
        // Requirements offer a reputation threshold plus one relation entry per faction, keyed
        // "relation:" followed by the faction id.
        if (caption.equals("requirements")) {
            result.put("reputation", new JsonPrimitive(0));
            for (NpcFaction faction : NpcFaction.values()) {
                result.put("relation:" + faction.id(), new JsonPrimitive(0));
            }
        } else if (caption.equals("levels") && equipment) {
            // Equipment levels offer numbered child objects with keys "0" through "63".
            for (int i = 0; i < 64; i++) {
                result.put(Integer.toString(i), new JsonObject());
            }
        } else if (caption.equals("extra_slots")) {
            result.put("spellbook", new JsonArray());
        } else if (equipment && parent.equals("levels") && caption.matches("\\d+")) {
            for (String slot : new String[]{"main_hand", "off_hand", "head", "chest", "legs", "feet", "horse_armor", "lance_weapon", "main_weapon", "ranged_weapon", "melee_weapon", "off_hand_weapon"}) {
                result.put(slot, new JsonArray());
            }
            result.put("extra_slots", new JsonObject());
        } else if (caption.equals("spell_container")) {
            result.put("max_spell_count", new JsonPrimitive(8));
            result.put("spell_wheel", new JsonPrimitive(true));
            result.put("must_equip", new JsonPrimitive(true));
            result.put("improved", new JsonPrimitive(false));
            result.put("spell_count_min", new JsonPrimitive(0));
            result.put("spell_count_max", new JsonPrimitive(0));
            result.put("spells", new JsonArray());
            result.put("spell_pool", new JsonArray());
        } else if (!parent.equals("spells") && !parent.equals("spell_pool")) {
            if (parent.equals("enchantments")) {
                result.put("probability", new JsonPrimitive(1.0));
            } else if (caption.equals("attachments") || caption.equals("attachment_pools")) {
                for (String slot : new String[]{"scope", "muzzle", "stock", "grip", "extended_mag", "laser"}) {
                    result.put(slot, caption.equals("attachment_pools") ? new JsonArray() : new JsonPrimitive(""));
                }
            } else if (object.has("expCost") || object.has("timeCostSeconds")) {
                result.put("itemCosts", new JsonArray());
                result.put("units", new JsonArray());
                result.put("conditions", new JsonArray());
                result.put("requirements", new JsonObject());
                result.put("formation", object("{\"size\":16,\"priceMultiplier\":0.75,\"replenishmentMultiplier\":0.5,\"intervalSeconds\":30,\"requirements\":{}}"));
            } else if (object.has("probability") || object.has("builder") || parent.equals("gun_pool")) {
                result.put("item", new JsonPrimitive("minecraft:air"));
                result.put("count", new JsonPrimitive(1));
                result.put("probability", new JsonPrimitive(1.0));
                result.put("nbt", new JsonPrimitive("{}"));
                result.put("enchantments", new JsonArray());
                result.put("item_pool", new JsonArray());
                result.put("builder", new JsonPrimitive("item"));
                result.put("spell_container", new JsonObject());
                result.put("gun_pool", new JsonArray());
                result.put("ammo_count", new JsonPrimitive(0));
                result.put("ammo_in_barrel", new JsonPrimitive(false));
                result.put("fire_mode", new JsonPrimitive("SEMI"));
                result.put("attachments", new JsonObject());
                result.put("attachment_pools", new JsonObject());
            } else if (object.has("id") && object.has("levels")) {
                result.put("raceId", new JsonPrimitive("mercenary"));
                result.put("translationKey", new JsonPrimitive(""));
            }
        } else {
            result.put("level", new JsonPrimitive(1));
            result.put("min_level", new JsonPrimitive(1));
            result.put("max_level", new JsonPrimitive(1));
            result.put("use_tier_level", new JsonPrimitive(false));
            result.put("locked", new JsonPrimitive(false));
            result.put("index", new JsonPrimitive(0));
        }
        // Drops every candidate the object already has, so only missing fields are offered. For
        // example, a "spell_container" that already has "max_spell_count" yields the remaining
        // seven keys.
        result.keySet().removeIf(object::has);
        return result;
    }

}
