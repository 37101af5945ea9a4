/*
 * The built-in skin packs: named sets of bundled textures that replace units' default textures.
 * The catalog is read once, on first use, from the bundled assets/hundred_years_war/skin_packs.json:
 *   {"packs": [{"id", "translationKey", "requiredTier", "defaultEnabled", "hideArmorByDefault",
 *               "entries": [{"texture", "target", "default", "enabled", "translationKey"}]}]}
 * Each entry's texture is the pack's image and its target the default texture (or "workers") it
 * stands in for; a "default" entry is the pack's own version of that default texture, used when
 * the pack serves as the fallback and when legacy skin ids are migrated. Paths are normalized like
 * every skin path. A missing or broken file gives an empty catalog, so units keep their plain
 * default textures. Packs keep file order; a texture listed twice belongs to its first entry.
 */
package minelio.hundred_years_war.main.entity.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class EntitySkinPackCatalog {
    private static final String CATALOG_RESOURCE = "/assets/hundred_years_war/skin_packs.json";
    private static volatile Catalog catalog;

    private EntitySkinPackCatalog() {
    }

    public record PackOptions(boolean hideArmorByDefault) {
    }

    /** requiredTier 0 or less is open to everyone. */
    public record SkinPack(String id, String translationKey, int requiredTier, boolean defaultEnabled,
                           PackOptions options, List<SkinPackEntry> entries) {
    }

    public record SkinPackEntry(String packId, String texturePath, String targetTexturePath, boolean defaultEntry,
                                boolean defaultEnabled, String translationKey) {
    }

    private record Catalog(List<SkinPack> packs, Map<String, SkinPack> byId, Map<String, SkinPackEntry> byTexture) {
    }

    public static List<SkinPack> getPacks() {
        return catalog().packs();
    }

    public static SkinPack getPack(String packId) {
        return packId == null ? null : catalog().byId().get(packId);
    }

    /** The entry whose texture this is, or null. */
    public static SkinPackEntry getEntry(String texturePath) {
        String normalized = EntitySkinCatalog.normalizeRelativePath(texturePath);
        return normalized == null ? null : catalog().byTexture().get(normalized);
    }

    /** The pack's entry for a target, its default entry first. */
    public static SkinPackEntry getEntryForPackTarget(String packId, String targetTexturePath) {
        SkinPack pack = getPack(packId);
        String target = EntitySkinCatalog.normalizeRelativePath(targetTexturePath);
        if (pack == null || target == null) {
            return null;
        }
        SkinPackEntry first = null;
        for (SkinPackEntry entry : pack.entries()) {
            if (entry.targetTexturePath().equals(target)) {
                if (entry.defaultEntry()) {
                    return entry;
                }
                if (first == null) {
                    first = entry;
                }
            }
        }
        return first;
    }

    /** Every entry standing in for the default texture, in pack order. */
    public static List<SkinPackEntry> getEntriesForDefaultTexture(String defaultTexturePath) {
        String target = EntitySkinCatalog.normalizeRelativePath(defaultTexturePath);
        List<SkinPackEntry> result = new ArrayList<>();
        if (target == null || target.isEmpty()) {
            return result;
        }
        for (SkinPack pack : getPacks()) {
            for (SkinPackEntry entry : pack.entries()) {
                if (entry.targetTexturePath().equals(target)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public static SkinPackEntry getDefaultEntryForTarget(String targetTexturePath) {
        for (SkinPackEntry entry : getEntriesForDefaultTexture(targetTexturePath)) {
            if (entry.defaultEntry()) {
                return entry;
            }
        }
        return null;
    }

    /** "english/archer/a.png" gives "skin.hundred_years_war.english.archer.a". */
    public static String getTranslationKeyForPath(String relativePath) {
        String normalized = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalized == null) {
            normalized = "";
        }
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".png")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return "skin.hundred_years_war." + normalized.replace('/', '.');
    }

    private static Catalog catalog() {
        Catalog current = catalog;
        if (current == null) {
            synchronized (EntitySkinPackCatalog.class) {
                current = catalog;
                if (current == null) {
                    current = load();
                    catalog = current;
                }
            }
        }
        return current;
    }

    private static Catalog load() {
        List<SkinPack> packs = new ArrayList<>();
        Map<String, SkinPack> byId = new LinkedHashMap<>();
        Map<String, SkinPackEntry> byTexture = new LinkedHashMap<>();
        try (InputStream stream = EntitySkinPackCatalog.class.getResourceAsStream(CATALOG_RESOURCE)) {
            if (stream == null) {
                return new Catalog(List.of(), Map.of(), Map.of());
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement packElement : root.getAsJsonArray("packs")) {
                JsonObject json = packElement.getAsJsonObject();
                String id = json.get("id").getAsString();
                if (byId.containsKey(id)) {
                    continue;
                }
                List<SkinPackEntry> entries = new ArrayList<>();
                for (JsonElement entryElement : json.getAsJsonArray("entries")) {
                    JsonObject entryJson = entryElement.getAsJsonObject();
                    String texture = EntitySkinCatalog.normalizeRelativePath(entryJson.get("texture").getAsString());
                    String target = EntitySkinCatalog.normalizeRelativePath(string(entryJson, "target", ""));
                    if (texture == null || texture.isEmpty() || target == null || byTexture.containsKey(texture)) {
                        continue;
                    }
                    SkinPackEntry entry = new SkinPackEntry(id, texture, target, bool(entryJson, "default", false),
                            bool(entryJson, "enabled", true), string(entryJson, "translationKey", ""));
                    entries.add(entry);
                    byTexture.put(texture, entry);
                }
                SkinPack pack = new SkinPack(id, string(json, "translationKey", ""),
                        json.has("requiredTier") ? json.get("requiredTier").getAsInt() : 0,
                        bool(json, "defaultEnabled", true), new PackOptions(bool(json, "hideArmorByDefault", false)),
                        List.copyOf(entries));
                packs.add(pack);
                byId.put(id, pack);
            }
        } catch (Exception e) {
            HywLogger.LOGGER.error("Failed to read skin pack catalog {}", CATALOG_RESOURCE, e);
            return new Catalog(List.of(), Map.of(), Map.of());
        }
        return new Catalog(List.copyOf(packs), Map.copyOf(byId), Map.copyOf(byTexture));
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback;
    }
}
