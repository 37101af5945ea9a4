/*
 * Decides which built-in skin-pack entries the local player may see and which one an entity
 * renders with. Pack access combines the supporter tier with the user's pack and entry settings;
 * base-tier default packs serve as a fallback only while no unlocked pack is user-enabled.
 * Browsing lists unlocked entries as a folder tree, and search walks that tree by calling the
 * listing again for each folder. Runtime selection reads cached pools of active entries and picks
 * one from a hash of the entity's UUID and skin index. Every selection first calls
 * refreshPoolCacheState, which clears all pools when the config revision or the supporter tier has
 * changed.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

/**
 * Selects built-in skin-pack entries visible to the local player.
 *
 * <p>Active pools are cached per entity type and texture target, and the cache is cleared when the
 * configuration revision or the supporter tier changes.
 */
public final class EntitySkinPackClientManager {
    /**
     * Keyed by entity type and normalized target path, so pools built for the first entity that
     * asks are reused for every entity of that type and target until the cache is cleared.
     */
    private static final Map<PoolCacheKey, List<ActiveSkinPool>> ACTIVE_POOL_CACHE = new HashMap<>();
    /**
     * Sentinel values that no real revision or tier is expected to match, so the first refresh
     * records the current state.
     */
    private static long cachedConfigRevision = Long.MIN_VALUE;
    private static int cachedSupporterTier = Integer.MIN_VALUE;
    private static boolean cachedBypassPermissionCheck;

    private EntitySkinPackClientManager() {
    }

    /** Pack visibility is gated by numeric supporter tier. */
    public static boolean isPackUnlocked(EntitySkinPackCatalog.SkinPack pack) {
        return EntitySkinPermissionClientManager.hasSupporterTier(pack.requiredTier());
    }

    /** A pack is active when the user explicitly enabled it or when default fallback is active. */
    public static boolean isPackActive(EntitySkinPackCatalog.SkinPack pack) {
        return isPackUserEnabledAndUnlocked(pack) || isRuntimeDefaultPackActive(pack);
    }

    /** Standalone entries must belong to a known pack and pass user enablement after default fallback. */
    public static boolean isEntryActive(EntitySkinPackCatalog.SkinPackEntry entry) {
        // An entry whose pack id is unknown is never active.
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        if (pack == null || !isPackActive(pack)) {
            return false;
        }
        // && binds before ||: in a runtime-default pack, default entries are active whatever the
        // config says; any other entry must be enabled in the config.
        return isRuntimeDefaultPackActive(pack) && entry.defaultEntry()
            || EntitySkinPackClientConfig.isEntryEnabled(entry);
    }

    private static boolean isEntryUnlocked(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        return pack != null && isPackUnlocked(pack);
    }

    private static boolean isPackUserEnabledAndUnlocked(EntitySkinPackCatalog.SkinPack pack) {
        return isPackUnlocked(pack)
            && EntitySkinPackClientConfig.isPackEnabled(pack);
    }

    /** Default fallback entries are active only when no explicit, unlocked pack is enabled. */
    public static boolean isRuntimeDefaultPackActive(EntitySkinPackCatalog.SkinPack pack) {
        // Once the user enables any unlocked pack, including a default pack itself, the fallback
        // turns off, and that pack's entries then need their own config enablement.
        return isRequiredDefaultPack(pack) && !hasAnyUserEnabledUnlockedPack();
    }

    private static boolean hasAnyUserEnabledUnlockedPack() {
        // Scans every pack on each call; buildActivePools calls this once and reuses the result.
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            if (isPackUserEnabledAndUnlocked(pack)) {
                return true;
            }
        }
        return false;
    }

    /** Lists unlocked built-in pack folders and files below {@code relativePath}, matching one entity. */
    public static List<EntitySkinCatalog.SkinEntry> listActiveSkinEntries(BaseCombatEntity entity, String relativePath) {
        // Entities without a reference size get an empty list, and every listed file must have
        // exactly this image size.
        EntitySkinCatalog.ImageSize referenceSize = EntitySkinCatalog.getReferenceImageSize(entity);
        if (referenceSize == null) {
            return List.of();
        }
        String normalizedPath = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalizedPath == null) {
            return List.of();
        }
        // An empty path lists from the root; "knight" gives the prefix "knight/", so only paths
        // under that folder match.
        String prefix = normalizedPath.isEmpty() ? "" : normalizedPath + "/";
        List<EntitySkinCatalog.SkinEntry> entries = new ArrayList<>();
        List<String> addedDirectories = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            // Listing checks only the unlock, not user enablement, so disabled but unlocked packs
            // still show up in the browser.
            if (!isPackUnlocked(pack)) {
                continue;
            }
            for (EntitySkinPackCatalog.SkinPackEntry packEntry : pack.entries()) {
                if (!isEntryUnlocked(packEntry) || !EntitySkinCatalog.isValidSkinPackEntry(entity, packEntry)) {
                    continue;
                }
                String texturePath = packEntry.texturePath();
                if (!texturePath.startsWith(prefix)) {
                    continue;
                }
                String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, texturePath);
                EntitySkinCatalog.ImageSize imageSize = EntitySkinCatalog.getImageSize(skinId);
                // A missing image size never equals the reference, so such files are skipped.
                if (!referenceSize.equals(imageSize)) {
                    continue;
                }
                // For prefix "knight/", the path "knight/red/a.png" leaves "red/a.png" and yields
                // the folder "knight/red", while "knight/b.png" is listed as a file.
                String remainder = texturePath.substring(prefix.length());
                int separator = remainder.indexOf('/');
                if (separator >= 0) {
                    String childPath = normalizedPath.isEmpty() ? remainder.substring(0, separator) : normalizedPath + "/" + remainder.substring(0, separator);
                    // The same folder can come from many entries and packs; this list keeps it to
                    // one directory entry.
                    if (!addedDirectories.contains(childPath)) {
                        // Directory entries carry a translated label, no slim-model flag and a
                        // zero image size.
                        entries.add(new EntitySkinCatalog.SkinEntry(EntitySkinCatalog.SkinSource.BUILTIN, childPath, translateBrowserPath(childPath), true, false, 0, 0));
                        addedDirectories.add(childPath);
                    }
                    continue;
                }
                entries.add(new EntitySkinCatalog.SkinEntry(
                    EntitySkinCatalog.SkinSource.BUILTIN,
                    texturePath,
                    fileName(texturePath),
                    false,
                    EntitySkinCatalog.resolveSlimModelHint(entity, skinId, EntitySkinCatalog.defaultUsesSlimModel(entity)),
                    imageSize.width(),
                    imageSize.height()
                ));
            }
        }
        // reversed() applies only to the directory key, and since true sorts after false it is
        // flipped, so folders come first, then names and paths in case-insensitive order.
        entries.sort(Comparator.comparing(EntitySkinCatalog.SkinEntry::directory).reversed()
            .thenComparing(EntitySkinCatalog.SkinEntry::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(EntitySkinCatalog.SkinEntry::relativePath, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /** Searches all listed pack files for an entity, including files in nested directories. */
    public static List<EntitySkinCatalog.SkinEntry> searchActiveSkinEntries(BaseCombatEntity entity, String query) {
        // A null or blank query returns nothing rather than every file.
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase();
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }
        List<EntitySkinCatalog.SkinEntry> result = new ArrayList<>();
        // Starts at the root and recurses through listActiveSkinEntries, so results follow the
        // listing's filters and sort order, depth first.
        collectSearch(entity, "", normalizedQuery, result);
        return result;
    }

    /** Resolves the normal runtime texture from the pool selected for the entity and texture target. */
    public static ResourceLocation resolvePooledTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        // With no active pool for this entity and target, the required default texture is used
        // instead.
        EntitySkinPackCatalog.SkinPackEntry selectedEntry = selectPooledEntry(entity, fallbackDefaultTextureRelativePath);
        return selectedEntry == null
            ? resolveRequiredDefaultTexture(entity, fallbackDefaultTextureRelativePath)
            : resolveEntryTexture(entity, selectedEntry);
    }

    /** Like {@link #resolvePooledTexture}, but resolves the selected entry's texture without the entity. */
    public static ResourceLocation resolvePooledPreviewTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry selectedEntry = selectPooledEntry(entity, fallbackDefaultTextureRelativePath);
        if (selectedEntry == null) {
            return resolveRequiredDefaultTexture(entity, fallbackDefaultTextureRelativePath);
        }

        // The texture lookup here takes only the skin id, not the entity; a null result falls back
        // to the built-in resource location.
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, selectedEntry.texturePath());
        ResourceLocation texture = EntitySkinTextureManager.resolveTexture(skinId);
        return texture != null
            ? texture
            : EntitySkinCatalog.toBuiltInResourceLocation(selectedEntry.texturePath());
    }

    /**
     * Selects the stable entry from the active pack pool for this entity and texture target.
     *
     * <p>The seed includes the entity UUID/current skin index and pack id, then wraps within the pool,
     * so the same entity keeps the same entry across render frames.
     */
    public static EntitySkinPackCatalog.SkinPackEntry selectPooledEntry(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        // Must run before the cache is read, so pools built under an older config or tier are not
        // reused.
        refreshPoolCacheState();

        // An invalid target path becomes the empty target, which still forms its own cache key.
        String targetTexturePath = EntitySkinCatalog.normalizeRelativePath(fallbackDefaultTextureRelativePath);
        if (targetTexturePath == null) {
            targetTexturePath = "";
        }
        PoolCacheKey cacheKey = new PoolCacheKey(entity.getType(), targetTexturePath);
        // The lambda needs an effectively final copy because targetTexturePath may be reassigned
        // above.
        String finalTargetTexturePath = targetTexturePath;
        // Empty pool lists are cached as well, so a type with no active entries is not rebuilt
        // until the next clear.
        List<ActiveSkinPool> activePools = ACTIVE_POOL_CACHE.computeIfAbsent(cacheKey, ignored -> buildActivePools(entity, finalTargetTexturePath));
        if (activePools.isEmpty()) {
            return null;
        }

        // floorMod keeps the index non-negative for negative hashes, e.g. seed -7 with 3 pools
        // gives index 2.
        int packIndex = Math.floorMod(stablePoolSeed(entity), activePools.size());
        ActiveSkinPool pool = activePools.get(packIndex);
        // The entry seed is 31 times the pool seed plus the pack id hash; pools are never empty,
        // so the size is above zero. The choice stays fixed while the skin index, UUID and pool
        // order do not change.
        int entryIndex = Math.floorMod(stableEntrySeed(entity, pool.pack()), pool.entries().size());
        return pool.entries().get(entryIndex);
    }

    /**
     * Builds the ordered pools of active entries that are valid for the entity and match the texture
     * target. Default entries of a runtime-default pack count as active.
     */
    private static List<ActiveSkinPool> buildActivePools(BaseCombatEntity entity, String targetTexturePath) {
        // Computed once per build instead of once per pack, with the same rule as
        // isRuntimeDefaultPackActive.
        boolean anyUserEnabledUnlockedPack = hasAnyUserEnabledUnlockedPack();
        List<ActiveSkinPool> result = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            boolean runtimeDefault = isRequiredDefaultPack(pack) && !anyUserEnabledUnlockedPack;
            boolean packActive = isPackUserEnabledAndUnlocked(pack) || runtimeDefault;
            if (!packActive) {
                continue;
            }
            List<EntitySkinPackCatalog.SkinPackEntry> entries = new ArrayList<>();
            for (EntitySkinPackCatalog.SkinPackEntry entry : pack.entries()) {
                // Same precedence as isEntryActive: a runtime default keeps its default entries,
                // and other entries need config enablement.
                boolean entryActive = runtimeDefault && entry.defaultEntry() || EntitySkinPackClientConfig.isEntryEnabled(entry);
                if (entryActive
                    && EntitySkinCatalog.isValidSkinPackEntry(entity, entry)
                    && EntitySkinCatalog.matchesSkinPackTarget(entity, entry, targetTexturePath)) {
                    entries.add(entry);
                }
            }
            // Dropping empty pools keeps selection from taking a modulus by zero.
            if (!entries.isEmpty()) {
                result.add(new ActiveSkinPool(pack, List.copyOf(entries)));
            }
        }
        // Stored immutable, so cached pools cannot be changed by callers.
        return List.copyOf(result);
    }

    private static void refreshPoolCacheState() {
        // A changed revision or tier clears all pools; they are rebuilt lazily per key on later
        // selections.
        long configRevision = EntitySkinPackClientConfig.getRevision();
        int supporterTier = EntitySkinPermissionClientManager.getSupporterTier();
        // Always false here, so only revision and tier changes can clear the cache.
        boolean bypassPermissionCheck = false;
        if (cachedConfigRevision == configRevision
            && cachedSupporterTier == supporterTier
            && cachedBypassPermissionCheck == bypassPermissionCheck) {
            return;
        }
        ACTIVE_POOL_CACHE.clear();
        cachedConfigRevision = configRevision;
        cachedSupporterTier = supporterTier;
        cachedBypassPermissionCheck = bypassPermissionCheck;
    }

    public static ResourceLocation resolveEntryTexture(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry) {
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        // The entity-aware lookup is tried first; a null result falls back to the built-in
        // resource location for the same path.
        ResourceLocation texture = EntitySkinTextureManager.resolveTexture(skinId, entity);
        return texture != null
            ? texture
            : EntitySkinCatalog.toBuiltInResourceLocation(entry.texturePath());
    }

    /** An empty target keeps the original entry; otherwise the pack's entry for that target is used. */
    public static EntitySkinPackCatalog.SkinPackEntry resolveEntryForTarget(
        BaseCombatEntity entity,
        EntitySkinPackCatalog.SkinPackEntry entry,
        String targetTextureRelativePath
    ) {
        // A null entry passes through as null.
        if (entry == null) {
            return null;
        }
        // An empty or invalid target keeps the entry as is.
        String target = EntitySkinCatalog.normalizeRelativePath(targetTextureRelativePath);
        if (target == null || target.isEmpty()) {
            return entry;
        }
        if (EntitySkinCatalog.matchesSkinPackTarget(entity, entry, target)) {
            return entry;
        }
        // Otherwise the same pack's entry for the target is used, or null when the pack has none
        // or it is not valid for the entity.
        EntitySkinPackCatalog.SkinPackEntry formEntry = EntitySkinPackCatalog.getEntryForPackTarget(entry.packId(), target);
        return formEntry != null && EntitySkinCatalog.isValidSkinPackEntry(entity, formEntry) ? formEntry : null;
    }


    public static boolean resolveEntrySlimModel(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry, boolean fallbackSlimModel) {
        // The built-in path is turned into a skin id so the catalog's slim-model hint for it can
        // be read, with the given fallback.
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        return EntitySkinCatalog.resolveSlimModelHint(entity, skinId, fallbackSlimModel);
    }

    public static boolean resolveEntryHideArmor(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        // Hiding armor is a pack-level setting; an unknown pack id gives false.
        return pack != null && EntitySkinPackClientConfig.hideArmorByDefault(pack);
    }

    public static ResourceLocation resolveRequiredDefaultTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        // With no default entry, the unnormalized fallback path is turned straight into a built-in
        // resource location.
        return defaultEntry == null
            ? EntitySkinCatalog.toBuiltInResourceLocation(fallbackDefaultTextureRelativePath)
            : resolveEntryTexture(entity, defaultEntry);
    }

    /** Resolves model width from the required default entry, or from the fallback texture's slim-model hint. */
    public static boolean resolveRequiredDefaultSlimModel(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath, boolean fallbackSlimModel) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        if (defaultEntry != null) {
            return resolveEntrySlimModel(entity, defaultEntry, fallbackSlimModel);
        }
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, fallbackDefaultTextureRelativePath);
        return EntitySkinCatalog.resolveSlimModelHint(entity, skinId, fallbackSlimModel);
    }

    public static boolean resolveRequiredDefaultHideArmor(String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        // False when no required default entry exists for the target.
        return defaultEntry != null && resolveEntryHideArmor(defaultEntry);
    }

    /** Base-tier default packs act as mandatory fallback content when no explicit pack is active. */
    private static boolean isRequiredDefaultPack(EntitySkinPackCatalog.SkinPack pack) {
        // Tier zero or below counts as base tier; the pack must also be enabled by default.
        return pack.requiredTier() <= 0 && pack.defaultEnabled();
    }

    private static EntitySkinPackCatalog.SkinPackEntry getRequiredDefaultEntry(String targetTextureRelativePath) {
        String target = EntitySkinCatalog.normalizeRelativePath(targetTextureRelativePath);
        if (target == null || target.isEmpty()) {
            return null;
        }
        // Returns the first qualifying entry in the catalog's order for that default texture.
        for (EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(target)) {
            EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
            if (pack != null && isRequiredDefaultPack(pack) && entry.defaultEntry()) {
                return entry;
            }
        }
        return null;
    }

    public static String translateEntry(EntitySkinPackCatalog.SkinPackEntry entry) {
        // Lookup order is the entry's own key, then a key derived from its path, then the bare
        // file name.
        if (!entry.translationKey().isEmpty() && I18n.exists(entry.translationKey())) {
            return I18n.get(entry.translationKey());
        }
        String fallbackKey = EntitySkinPackCatalog.getTranslationKeyForPath(entry.texturePath());
        if (I18n.exists(fallbackKey)) {
            return I18n.get(fallbackKey);
        }
        return fileName(entry.texturePath());
    }

    public static String translatePath(String relativePath) {
        String key = EntitySkinPackCatalog.getTranslationKeyForPath(relativePath);
        // An untranslated path shows only its last segment.
        return I18n.exists(key) ? I18n.get(key) : fileName(relativePath);
    }

    public static String translateBrowserPath(String relativePath) {
        String normalized = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        // Paths of one or two segments are translated, e.g. "knight/red", while "a/b/c" shows just
        // "c".
        return pathDepth(normalized) <= 2 ? translatePath(normalized) : fileName(normalized);
    }

    private static void collectSearch(
        BaseCombatEntity entity,
        String path,
        String query,
        List<EntitySkinCatalog.SkinEntry> result
    ) {
        // Each folder triggers a fresh listing over all packs for its subpath.
        for (EntitySkinCatalog.SkinEntry entry : listActiveSkinEntries(entity, path)) {
            if (entry.directory()) {
                collectSearch(entity, entry.relativePath(), query, result);
                continue;
            }
            // An entry matches when every term appears in its path or every term appears in its
            // display name.
            if (matches(query, entry.relativePath()) || matches(query, entry.name())) {
                result.add(entry);
            }
        }
    }

    private static boolean matches(String query, String candidate) {
        String normalized = candidate.toLowerCase();
        // Every whitespace-separated term must occur, e.g. "red knight" matches
        // "knight/red_cape.png".
        for (String part : query.split("\\s+")) {
            if (!part.isEmpty() && !normalized.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private static String fileName(String path) {
        int separator = path.lastIndexOf('/');
        // A path with no slash is returned whole.
        return separator < 0 ? path : path.substring(separator + 1);
    }

    private static int pathDepth(String path) {
        // Counts segments, i.e. slashes plus one, so "a/b" has depth 2.
        int depth = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }

    private static int stablePoolSeed(BaseCombatEntity entity) {
        // Changing the skin index changes the seed; int overflow wraps and is absorbed by
        // floorMod.
        int result = entity.getCurrentSkinIndex();
        result = 31 * result + entity.getUUID().hashCode();
        return result;
    }

    private static int stableEntrySeed(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPack pack) {
        return 31 * stablePoolSeed(entity) + pack.id().hashCode();
    }

    /**
     * Record equality compares the type and the path, which is what lets the cache find earlier
     * pools.
     */
    private record PoolCacheKey(Object entityType, String targetTexturePath) {
    }

    /**
     * A pack together with its non-empty, immutable list of entries that qualified for one type
     * and target.
     */
    private record ActiveSkinPool(
        EntitySkinPackCatalog.SkinPack pack,
        List<EntitySkinPackCatalog.SkinPackEntry> entries
    ) {
    }
}
