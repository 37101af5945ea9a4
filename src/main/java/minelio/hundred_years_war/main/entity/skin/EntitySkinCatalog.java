/*
 * Decides which textures each of the mod's combat entities may wear, and checks skin choices
 * against those rules. A static table keyed by entity registry path, with per-equipment-level
 * overrides, gives each entity a SkinDefinition whose lambdas pick the default texture, the
 * slim-arm hint and the pack targets it accepts. The public checks look that definition up, then
 * require a candidate image to have the same pixel size as the definition's reference texture.
 * Skin ids are strings with a builtin, custom or synced prefix; they are parsed and rebuilt here,
 * and old built-in ids are rewritten through a replacement table and the skin pack catalog.
 * Built-in textures are found through a bundled manifest, or a scan of the bundled folder, and
 * custom ones under a config folder. Image sizes, existence probes and resource locations are kept
 * in concurrent caches that nothing in this class clears.
 */
package minelio.hundred_years_war.main.entity.skin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.BaseWorkerEntity;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;

/**
 * Every public query starts from getDefinition, so an entity outside the mod's namespace or with
 * no table entry gets false, an empty string or list, 1, or null, never an exception.
 */
public final class EntitySkinCatalog {

    /**
     * Serves two roles: getDefinition rejects entity ids from any other namespace, and
     * toBuiltInResourceLocation uses it as the namespace of every built-in texture location.
     */
    public static final String MOD_ID = "hundred_years_war";
    /**
     * Classpath folder of the built-in textures; openBundledInputStream appends "/" and a
     * normalized relative path, and getBundledRootPath turns it into a walkable Path.
     */
    public static final String BUILTIN_TEXTURE_ROOT = "assets/hundred_years_war/textures/entity";
    /**
     * Joined with a normalized relative path to form a ResourceLocation path, e.g. "cannon.png"
     * becomes hundred_years_war:textures/entity/cannon.png.
     */
    public static final String BUILTIN_TEXTURE_RESOURCE_PREFIX = "textures/entity/";
    /**
     * Text resource with one texture path per line, relative to BUILTIN_TEXTURE_ROOT; each line is
     * normalized, and blank, absolute or ".." lines are dropped when it is read.
     */
    public static final String BUILTIN_TEXTURE_MANIFEST = "assets/hundred_years_war/skin_manifest.txt";
    /**
     * Relative path, so it resolves against the process working directory; ensureCustomRootExists
     * creates it whenever a custom listing or path lookup needs it.
     */
    public static final Path CUSTOM_TEXTURE_ROOT = Path.of("config", "hundredyearswar", "textures");
    /**
     * After "builtin:" and "custom:" comes a normalized relative path; after "synced:" comes
     * "<uuid>:<hash>". parseSkinId and the serializers are the only places that handle these
     * prefixes.
     */
    private static final String BUILTIN_PREFIX = "builtin:";
    private static final String CUSTOM_PREFIX = "custom:";
    private static final String SYNCED_PREFIX = "synced:";
    /**
     * normalizeSyncedHash accepts a hash only if, after trimming and lowercasing, it has exactly
     * this many characters, all 0-9 or a-f.
     */
    private static final int SYNCED_HASH_LENGTH = 64;
    // Old built-in variant textures mapped to the textures that replace them.
    private static final Map<String, String> REPLACED_BUILTIN_VARIANTS = Map.ofEntries(
            Map.entry("english/mcskin/english_manatarms_age1_flow_c04_variant_r2.png",
                    "english/mcskin/g01_cnb_variant_r4.png"),
            Map.entry("english/mcskin/english_spearman_age4_flow_c01_variant_r2.png",
                    "english/mcskin/g02_cnb_variant_r4.png"),
            Map.entry("english/mcskin/english_horseman_age4_flow_c01_variant_r2.png",
                    "english/mcskin/g03_cnb_variant_r4.png"),
            Map.entry("english/mcskin/english_monk_flow_c04_variant_r2.png",
                    "english/mcskin/g04_cnb_variant_r4.png"),
            Map.entry("english/mcskin/english_wynguard_ranger_age3_flow_c02_variant_r2.png",
                    "english/mcskin/g05_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_spearman_age1_flow_c03_variant_r2.png",
                    "french/mcskin/g09_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_spearman_age4_flow_c02_variant_r3.png",
                    "french/mcskin/g10_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_manatarms_age4_flow_c03_plumed_variant_r3.png",
                    "french/fre_t3_plumed_shieldman2m.png"),
            Map.entry("french/mcskin/french_manatarms_age4_flow_c03_plumed_r3.png",
                    "french/fre_t3_plumed_shieldman1m.png"),
            Map.entry("french/mcskin/g11_cnb_variant_r4.png",
                    "french/fre_t3_plumed_shieldman2m.png"),
            Map.entry("french/mcskin/french_shield_crossbowman_age4_flow_c03_hat128_variant_r2.png",
                    "french/mcskin/g12_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_horseman_age2_flow_c03_variant_r2.png",
                    "french/mcskin/g13_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_monk_flow_c02_variant_r2.png",
                    "french/mcskin/g14_cnb_variant_r4.png"),
            Map.entry("french/mcskin/french_horseman_age4_flow_c01_variant_r2.png",
                    "french/mcskin/g15_cnb_variant_r4.png")
    );
    /**
     * Static fields are initialised in declaration order, so the caches below are still null while
     * this runs; the definition factories only build lambdas, which read the caches later, and a
     * factory that called bundledTextureExists or readBundledImageSize directly here would fail.
     */
    private static final Map<String, SkinDefinition> DEFINITIONS = createDefinitions();
    /**
     * Looked up before DEFINITIONS: outer key is the entity registry path, inner key is the active
     * equipment level from UnitTierRegistry. A level with no entry falls through to the base
     * definition.
     */
    private static final Map<String, Map<Integer, SkinDefinition>> EQUIPMENT_DEFINITIONS = createEquipmentDefinitions();
    /**
     * Keyed by normalized relative path, so "a\\b.png" and "a/b.png" share one ResourceLocation
     * instance.
     */
    private static final Map<String, ResourceLocation> BUILTIN_RESOURCE_LOCATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Values are Optional because ConcurrentHashMap stores nothing when the mapping function
     * returns null; Optional.empty records a missing or undecodable texture, so it is read only
     * once.
     */
    private static final Map<String, Optional<ImageSize>> BUNDLED_IMAGE_SIZE_CACHE = new ConcurrentHashMap<>();
    /**
     * Consulted only when the manifest is empty; otherwise bundledTextureExists answers from the
     * manifest set and the skin pack catalog.
     */
    private static final Map<String, Boolean> BUNDLED_TEXTURE_EXISTS_CACHE = new ConcurrentHashMap<>();
    /**
     * Caches the resolved path per prefix, fallback prefix and skin index, so each combination
     * probes bundled files only on its first use.
     */
    private static final Map<IndexedTextureKey, String> INDEXED_TEXTURE_PATH_CACHE = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getBundledRootPath; while it stays null, every later call tries again.
     */
    private static Path bundledRootPath;
    /**
     * Zip file system opened or reused for a jar-hosted texture root; it is kept in this field and
     * not closed, since bundledRootPath points into it.
     */
    private static FileSystem bundledRootFileSystem;
    /**
     * Set on the first call, even when both the manifest and the directory scan yield nothing, so
     * an empty result is not retried.
     */
    private static List<String> bundledTextureManifest;
    /**
     * Built from bundledTextureManifest on first use for constant-time membership tests in
     * bundledTextureExists.
     */
    private static Set<String> bundledTextureManifestSet;

    private EntitySkinCatalog() {
    }

    /**
     * The gate for listing, searching and validating; definitions built with supportsSkinEditing
     * false (siege engines are the exception, and specialChoices, tieredSpecialCombinations and
     * the armored knight definition) make those methods return false or empty lists.
     */
    public static boolean isSkinEditingSupported(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsSkinEditing;
    }

    public static boolean supportsCustomSkinSource(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsCustomSkinSource;
    }

    public static boolean supportsSlimModel(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsSlimModel;
    }

    /**
     * Reads the same supportsSlimModel flag as supportsSlimModel, so the two methods return the
     * same answer for every entity.
     */
    public static boolean usesHumanoidSkinLayout(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsSlimModel;
    }

    /**
     * Resolves the entity's default texture path and feeds it to the definition's slim resolver;
     * for humanoidIndexed definitions a default path ending "1f.png" gives true and one ending
     * "1m.png" gives false, while humanoidChoices definitions always give false.
     */
    public static boolean defaultUsesSlimModel(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null) {
            return false;
        }
        String defaultPath = definition.defaultTexturePathResolver.apply(entity);
        return definition.slimHintResolver.apply(defaultPath);
    }

    /**
     * Returns "" when the entity has no definition, and "" is also what resolveTieredTexturePath
     * yields when every prefix is blank.
     */
    public static String getDefaultTextureRelativePath(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null ? definition.defaultTexturePathResolver.apply(entity) : "";
    }

    /**
     * Never below 1: a missing definition and a stored count of 0 or less both report a single
     * skin.
     */
    public static int getIndexedSkinCount(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition != null ? Math.max(definition.indexedSkinCount, 1) : 1;
    }

    /**
     * Rewrites a stored skin index for definitions whose number of choices has shrunk; indices not
     * covered by the cases below come back unchanged.
     */
    public static int migrateLegacyVariantSkinIndex(BaseCombatEntity entity, int skinIndex) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        // For french_shieldman at equipment level 2 or higher, indices above 3 map down: 4 becomes
        // 1, and 5 or more becomes 2.
        if ("french_shieldman".equals(id) && entity.getEquipmentLevel() >= 2 && skinIndex > 3) {
            return skinIndex >= 5 ? 2 : 1;
        }
        // For english_light_cavalry at exactly equipment level 2, indices above 2 map by parity: 3
        // becomes 1 and 4 becomes 2.
        if ("english_light_cavalry".equals(id) && entity.getEquipmentLevel() == 2 && skinIndex > 2) {
            return skinIndex % 2 == 0 ? 2 : 1;
        }
        // Generic case: an index exactly one past indexedSkinCount is clamped to the count, but
        // only if the definition's pack matcher accepts some replacement texture; e.g.
        // english_monk has 2 choices including "english/mcskin/g04_cnb_variant_r4.png", so index 3
        // becomes 2 and index 4 stays 4.
        SkinDefinition definition = getDefinition(entity);
        if (definition != null && skinIndex == definition.indexedSkinCount + 1
                && REPLACED_BUILTIN_VARIANTS.values().stream().anyMatch(definition.packTargetMatcher)) {
            return definition.indexedSkinCount;
        }
        return skinIndex;
    }

    /**
     * Returns "" when the path is null-normalized (absolute or containing "..") or empty. BUILTIN
     * gets the built-in prefix and every other source the custom prefix, so synced ids must be
     * built with serializeSyncedSkinId.
     */
    public static String serializeSkinId(SkinSource source, String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        return (source == SkinSource.BUILTIN ? BUILTIN_PREFIX : CUSTOM_PREFIX) + normalized;
    }

    /**
     * Returns "" unless the UUID is present and the hash passes normalizeSyncedHash; the stored
     * hash is the trimmed lowercase form, so uppercase input still round-trips through
     * parseSkinId.
     */
    public static String serializeSyncedSkinId(UUID providerUuid, String contentHash) {
        String normalizedHash = normalizeSyncedHash(contentHash);
        if (providerUuid == null || normalizedHash == null) {
            return "";
        }
        return SYNCED_PREFIX + providerUuid + ":" + normalizedHash;
    }

    /**
     * Returns empty for null, blank, unknown prefixes, or a path that normalizes to null or empty.
     * For SYNCED the hash is stored both as relativePath and as contentHash, so callers reading
     * relativePath get the hash.
     */
    public static Optional<ParsedSkinId> parseSkinId(String skinId) {
        if (skinId == null || skinId.isBlank()) {
            return Optional.empty();
        }
        if (skinId.startsWith(BUILTIN_PREFIX)) {
            String relativePath = normalizeRelativePath(skinId.substring(BUILTIN_PREFIX.length()));
            return relativePath == null || relativePath.isEmpty() ? Optional.empty()
                    : Optional.of(new ParsedSkinId(SkinSource.BUILTIN, relativePath, null, null));
        }
        if (skinId.startsWith(CUSTOM_PREFIX)) {
            String relativePath = normalizeRelativePath(skinId.substring(CUSTOM_PREFIX.length()));
            return relativePath == null || relativePath.isEmpty() ? Optional.empty()
                    : Optional.of(new ParsedSkinId(SkinSource.CUSTOM, relativePath, null, null));
        }
        // The body must be "<uuid>:<hash>"; indexOf finds the first colon, which lies between the
        // two parts because a UUID's text has no colons.
        if (skinId.startsWith(SYNCED_PREFIX)) {
            String body = skinId.substring(SYNCED_PREFIX.length());
            int separator = body.indexOf(':');
            // Rejects a colon at index 0 (no UUID) or as the last character (no hash), so both
            // substrings below are non-empty.
            if (separator <= 0 || separator >= body.length() - 1) {
                return Optional.empty();
            }
            // UUID.fromString throws IllegalArgumentException for malformed text; the catch turns
            // that into an empty result instead of an error.
            try {
                UUID providerUuid = UUID.fromString(body.substring(0, separator));
                String contentHash = normalizeSyncedHash(body.substring(separator + 1));
                return contentHash == null ? Optional.empty()
                        : Optional.of(new ParsedSkinId(SkinSource.SYNCED, contentHash, providerUuid, contentHash));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Only built-in ids are rewritten; custom, synced and unparsable ids come back as given, with
     * null turned into "". Unchanged built-in ids come back in their original, not normalized,
     * form.
     */
    public static String migrateLegacySkinId(String skinId) {
        ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        if (parsed == null || parsed.source != SkinSource.BUILTIN) {
            return skinId == null ? "" : skinId;
        }
        // The replacement table is applied once and its result is not looked up again; e.g.
        // "french/mcskin/g11_cnb_variant_r4.png" becomes "french/fre_t3_plumed_shieldman2m.png".
        String replacement = REPLACED_BUILTIN_VARIANTS.get(parsed.relativePath);
        if (replacement != null) {
            return serializeSkinId(SkinSource.BUILTIN, replacement);
        }
        // A path not in the table may still be the default texture of skin pack entries; the first
        // entry marked as default supplies the new path.
        for (EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(parsed.relativePath)) {
            if (entry.defaultEntry()) {
                return serializeSkinId(SkinSource.BUILTIN, entry.texturePath());
            }
        }
        return skinId;
    }

    /**
     * Migrates the id first, then accepts it only if it matches this entity's rules: a pack entry,
     * a bundled PNG of the reference size, a synced id, or a custom PNG of the reference size.
     */
    public static boolean isValidSkinSelection(BaseCombatEntity entity, String skinId) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSkinEditing) {
            return false;
        }
        Optional<ParsedSkinId> parsed = parseSkinId(migrateLegacySkinId(skinId));
        if (parsed.isEmpty()) {
            return false;
        }
        // A definition whose reference texture can't be sized rejects every id, synced ones
        // included.
        ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return false;
        }
        ParsedSkinId skin = parsed.get();
        if (skin.source == SkinSource.BUILTIN) {
            // A pack entry for this path takes precedence, and its verdict is final even when the
            // same file would also pass the plain built-in checks below.
            EntitySkinPackCatalog.SkinPackEntry packEntry = EntitySkinPackCatalog.getEntry(skin.relativePath);
            if (packEntry != null) {
                return isValidSkinPackEntry(entity, packEntry);
            }
            if (!isPngFileName(skin.relativePath)) {
                return false;
            }
            // Applies the same-file-name rule, which only siege definitions switch on; e.g. for a
            // cannon any built-in "cannon.png" in any folder passes this step.
            if (!isAllowedBuiltInSkin(definition, skin.relativePath)) {
                return false;
            }
            ImageSize candidateSize = readBundledImageSize(skin.relativePath);
            return referenceSize.equals(candidateSize);
        }
        // Both CUSTOM and SYNCED ids need the custom source to be enabled for this definition.
        if (!definition.supportsCustomSkinSource) {
            return false;
        }
        // No image is read for synced ids; the parsed UUID and hash being present is enough, and
        // parseSkinId already ensured both.
        if (skin.source == SkinSource.SYNCED) {
            return skin.providerUuid != null && skin.contentHash != null;
        }
        // resolveCustomPath returns null for paths that leave the custom root, and the
        // regular-file and PNG checks then drop folders and other files before the image is
        // decoded.
        Path customPath = resolveCustomPath(skin.relativePath);
        if (customPath == null || !Files.isRegularFile(customPath) || !isPngFileName(customPath.getFileName().toString())) {
            return false;
        }
        ImageSize candidateSize = readImageSize(customPath);
        return referenceSize.equals(candidateSize);
    }

    /**
     * Accepts a pack entry when its target fits this entity and its texture is a bundled PNG with
     * the same pixel size as the relevant reference texture.
     */
    public static boolean isValidSkinPackEntry(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSkinEditing || entry == null) {
            return false;
        }
        // A null target, from an absolute path or one with "..", rejects the entry. The special
        // target "workers" is matched by the entity's class rather than by the definition's
        // matcher.
        String targetPath = normalizeRelativePath(entry.targetTexturePath());
        // The "workers" target applies to every worker entity.
        if (targetPath == null || ("workers".equals(targetPath)
                ? !(entity instanceof BaseWorkerEntity)
                : !definition.packTargetMatcher.test(targetPath))) {
            return false;
        }
        String texturePath = normalizeRelativePath(entry.texturePath());
        if (texturePath == null || !isPngFileName(texturePath)) {
            return false;
        }
        // Worker-wide entries are sized against the entity's own reference texture; targeted
        // entries use the target texture's size, worked out by getPackTargetReferenceImageSize.
        ImageSize referenceSize = "workers".equals(targetPath)
                ? getReferenceImageSize(definition)
                : getPackTargetReferenceImageSize(definition, targetPath);
        ImageSize candidateSize = readBundledImageSize(texturePath);
        return referenceSize != null && referenceSize.equals(candidateSize);
    }

    /**
     * Compares normalized paths, so "english\\a.png" matches "english/a.png"; a "workers" entry
     * matches any worker entity whatever target is passed in.
     */
    public static boolean matchesSkinPackTarget(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry, String targetTexturePath) {
        String entryTarget = normalizeRelativePath(entry.targetTexturePath());
        return "workers".equals(entryTarget)
                ? entity instanceof BaseWorkerEntity
                : Objects.equals(entryTarget, normalizeRelativePath(targetTexturePath));
    }

    /**
     * Finds the size for a pack target in this order: the bundled target file itself, then the
     * target's default pack entry texture, then the definition's reference size, used only when
     * the target is the reference path.
     */
    @Nullable
    private static ImageSize getPackTargetReferenceImageSize(SkinDefinition definition, String targetPath) {
        ImageSize imageSize = readBundledImageSize(targetPath);
        if (imageSize != null) {
            return imageSize;
        }
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = EntitySkinPackCatalog.getDefaultEntryForTarget(targetPath);
        if (defaultEntry != null) {
            imageSize = readBundledImageSize(defaultEntry.texturePath());
            if (imageSize != null) {
                return imageSize;
            }
        }
        return Objects.equals(targetPath, definition.referenceRelativePath)
                ? getReferenceImageSize(definition)
                : null;
    }

    /**
     * Lists one level of the built-in or custom tree, with directories first, filtered to files
     * this entity could use; an empty path means the root.
     */
    public static List<SkinEntry> listDirectory(BaseCombatEntity entity, SkinSource source, String relativePath) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSkinEditing) {
            return List.of();
        }
        ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return List.of();
        }
        // An absolute path or one containing ".." normalizes to null and gives an empty list; null
        // or blank input normalizes to "" and lists the root.
        String normalized = normalizeRelativePath(relativePath);
        if (normalized == null) {
            return List.of();
        }
        // Only BUILTIN reads the bundled manifest; CUSTOM and SYNCED both list the custom folder.
        // Copying into an ArrayList keeps the sort legal even when a helper returned an immutable
        // List.of().
        List<SkinEntry> entries = new ArrayList<>(source == SkinSource.BUILTIN
                ? listBundledDirectory(definition, referenceSize, normalized)
                : listCustomDirectory(definition, referenceSize, normalized));
        sortSkinEntries(entries);
        return entries;
    }

    /**
     * Returns built-in and custom textures, across all folders, whose relative path contains every
     * word of the query and whose image has the reference size; a blank query returns nothing
     * rather than everything.
     */
    public static List<SkinEntry> searchSkins(BaseCombatEntity entity, String query) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSkinEditing) {
            return List.of();
        }
        ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return List.of();
        }
        String normalizedQuery = normalizeSearchQuery(query);
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }
        List<SkinEntry> entries = new ArrayList<>();
        // Walks the whole sorted manifest instead of one folder, so a match can come from any
        // depth; non-PNG lines are skipped before any image is read.
        for (String bundledPath : getBundledTextureManifest()) {
            if (!isPngFileName(bundledPath)) {
                continue;
            }
            ImageSize candidateSize = readBundledImageSize(bundledPath);
            if (isAllowedBuiltInSkin(definition, bundledPath)
                    && referenceSize.equals(candidateSize)
                    && matchesSearch(normalizedQuery, bundledPath)) {
                // The displayed name is the last path segment, e.g. "g09_cnb_variant_r4.png" for
                // "french/mcskin/g09_cnb_variant_r4.png".
                int separator = bundledPath.lastIndexOf('/');
                String name = separator < 0 ? bundledPath : bundledPath.substring(separator + 1);
                entries.add(new SkinEntry(SkinSource.BUILTIN, bundledPath, name, false,
                        Boolean.TRUE.equals(definition.slimHintResolver.apply(bundledPath)),
                        candidateSize.width(), candidateSize.height()));
            }
        }
        // Creating the root first means the isDirectory test below normally succeeds, even on the
        // first run when the folder did not exist yet.
        if (definition.supportsCustomSkinSource) {
            ensureCustomRootExists();
        }
        if (definition.supportsCustomSkinSource && Files.isDirectory(CUSTOM_TEXTURE_ROOT)) {
            // Files.walk descends into every subfolder; custom files are checked for a match on
            // the path before being decoded, since decoding is the costly step.
            try (Stream<Path> stream = Files.walk(CUSTOM_TEXTURE_ROOT)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> isPngFileName(path.getFileName().toString()))
                        .forEach(path -> {
                            String childRelativePath = relativize(CUSTOM_TEXTURE_ROOT, path);
                            if (childRelativePath == null || !matchesSearch(normalizedQuery, childRelativePath)) {
                                return;
                            }
                            ImageSize customSize = readImageSize(path);
                            if (!referenceSize.equals(customSize)) {
                                return;
                            }
                            entries.add(new SkinEntry(SkinSource.CUSTOM, childRelativePath, path.getFileName().toString(), false,
                                    Boolean.TRUE.equals(definition.slimHintResolver.apply(childRelativePath)),
                                    customSize.width(), customSize.height()));
                        });
            } catch (IOException ignored) {
                // An I/O error while opening the walk returns an empty list, which drops the
                // built-in matches collected above as well.
                return List.of();
            }
        }
        sortSkinEntries(entries);
        return entries;
    }

    @Nullable
    public static ImageSize getReferenceImageSize(BaseCombatEntity entity) {
        SkinDefinition definition = getDefinition(entity);
        return definition == null ? null : getReferenceImageSize(definition);
    }

    /**
     * Migrates legacy ids before parsing, so an old built-in id reports the size of its
     * replacement texture.
     */
    @Nullable
    public static ImageSize getImageSize(String skinId) {
        Optional<ParsedSkinId> parsed = parseSkinId(migrateLegacySkinId(skinId));
        if (parsed.isEmpty()) {
            return null;
        }
        ParsedSkinId skin = parsed.get();
        if (skin.source == SkinSource.BUILTIN) {
            return readBundledImageSize(skin.relativePath);
        }
        // Synced ids have no local file that this class can resolve, so no size is reported for
        // them.
        if (skin.source == SkinSource.SYNCED) {
            return null;
        }
        Path customPath = resolveCustomPath(skin.relativePath);
        return customPath == null || !Files.isRegularFile(customPath) ? null : readImageSize(customPath);
    }

    /**
     * True when the root listing has any entry; a directory counts because listDirectory adds one
     * only when it holds at least one usable skin.
     */
    public static boolean hasAnyValidSkin(BaseCombatEntity entity, SkinSource source) {
        return !listDirectory(entity, source, "").isEmpty();
    }

    /**
     * Returns false for definitions without slim support, whatever fallbackSlim says; an
     * unparsable id falls back to fallbackSlim.
     */
    public static boolean resolveSlimModelHint(BaseCombatEntity entity, String skinId, boolean fallbackSlim) {
        SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSlimModel) {
            return false;
        }
        Optional<ParsedSkinId> parsed = parseSkinId(skinId);
        if (parsed.isEmpty()) {
            return fallbackSlim;
        }
        // For synced ids this is the content hash, so file-name hints find nothing and the
        // definition's default or the fallback decides.
        String relativePath = parsed.get().relativePath;
        Boolean hinted = definition.slimHintResolver.apply(relativePath);
        return hinted != null ? hinted : fallbackSlim;
    }

    /**
     * Absolute or ".." paths collapse to "", giving the folder location "textures/entity/" rather
     * than an error.
     */
    public static ResourceLocation toBuiltInResourceLocation(String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        String path = normalized == null ? "" : normalized;
        return BUILTIN_RESOURCE_LOCATION_CACHE.computeIfAbsent(path,
                key -> ResourceLocation.fromNamespaceAndPath(MOD_ID, BUILTIN_TEXTURE_RESOURCE_PREFIX + key));
    }

    /**
     * True only for ids that parse completely, so a synced id with a malformed UUID or hash gives
     * false.
     */
    public static boolean isSyncedSkinId(String skinId) {
        return parseSkinId(skinId).map(parsed -> parsed.source == SkinSource.SYNCED).orElse(false);
    }

    @Nullable
    public static UUID resolveSyncedProviderUuid(String skinId) {
        ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        return parsed != null && parsed.source == SkinSource.SYNCED ? parsed.providerUuid : null;
    }

    @Nullable
    public static String resolveSyncedContentHash(String skinId) {
        ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        return parsed != null && parsed.source == SkinSource.SYNCED ? parsed.contentHash : null;
    }

    /**
     * Returns null for any non-custom id, and for custom paths that resolveCustomPath rejects; the
     * file itself is not required to exist.
     */
    @Nullable
    public static Path resolveCustomPathFromSkinId(String skinId) {
        Optional<ParsedSkinId> parsed = parseSkinId(skinId);
        return parsed.isEmpty() || parsed.get().source != SkinSource.CUSTOM
                ? null
                : resolveCustomPath(parsed.get().relativePath);
    }

    /**
     * Derives one folder level from the flat, sorted manifest: a path with no further "/" after
     * the prefix is a file here, and anything deeper contributes its first segment as a subfolder.
     */
    private static List<SkinEntry> listBundledDirectory(SkinDefinition definition, ImageSize referenceSize, String relativePath) {
        List<SkinEntry> entries = new ArrayList<>();
        // The trailing "/" stops "french" from matching "french_extra/..."; the root uses an empty
        // prefix so every manifest line qualifies.
        String prefix = relativePath.isEmpty() ? "" : relativePath + "/";
        Set<String> addedDirectories = new HashSet<>();
        for (String bundledPath : getBundledTextureManifest()) {
            if (!bundledPath.startsWith(prefix)) {
                continue;
            }
            String remainder = bundledPath.substring(prefix.length());
            if (remainder.isEmpty()) {
                continue;
            }
            // e.g. listing "french" with "french/mcskin/g09_cnb_variant_r4.png" gives remainder
            // "mcskin/g09_cnb_variant_r4.png" and the subfolder "french/mcskin".
            int separator = remainder.indexOf('/');
            if (separator >= 0) {
                String directoryName = remainder.substring(0, separator);
                String childRelativePath = relativePath.isEmpty() ? directoryName : relativePath + "/" + directoryName;
                // Once a subfolder is shown, its other files are skipped without reading them;
                // until then each file is tried, so a folder appears as soon as one of its files
                // passes.
                if (addedDirectories.contains(childRelativePath)) {
                    continue;
                }
                // Folder entries carry no size or slim flag (0x0, false); only the qualifying file
                // inside decides whether the folder appears.
                ImageSize candidateSize = readBundledImageSize(bundledPath);
                if (isAllowedBuiltInSkin(definition, bundledPath)
                        && referenceSize.equals(candidateSize)) {
                    entries.add(new SkinEntry(SkinSource.BUILTIN, childRelativePath, directoryName, true, false, 0, 0));
                    addedDirectories.add(childRelativePath);
                }
                continue;
            }
            if (!isPngFileName(remainder)) {
                continue;
            }
            ImageSize candidateSize = readBundledImageSize(bundledPath);
            if (isAllowedBuiltInSkin(definition, bundledPath)
                    && referenceSize.equals(candidateSize)) {
                entries.add(new SkinEntry(SkinSource.BUILTIN, bundledPath, remainder, false,
                        Boolean.TRUE.equals(definition.slimHintResolver.apply(bundledPath)),
                        candidateSize.width(), candidateSize.height()));
            }
        }
        return entries;
    }

    /**
     * Lists the custom folder one level deep; it returns nothing when the definition disallows
     * custom skins, when the path leaves the root, or when the folder is missing.
     */
    private static List<SkinEntry> listCustomDirectory(SkinDefinition definition, ImageSize referenceSize, String relativePath) {
        if (!definition.supportsCustomSkinSource) {
            return List.of();
        }
        ensureCustomRootExists();
        // The empty path uses the root as given, without making it absolute, so relativize below
        // compares two paths of the same kind.
        Path directory = relativePath.isEmpty() ? CUSTOM_TEXTURE_ROOT : resolveCustomPath(relativePath);
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }
        List<SkinEntry> entries = new ArrayList<>();
        // Files.list does not recurse; child paths are made relative to the custom root, so a
        // child of "packs" is stored as "packs/name.png".
        try (Stream<Path> stream = Files.list(directory)) {
            stream.forEach(path -> {
                String childRelativePath = relativize(directory.isAbsolute()
                        ? CUSTOM_TEXTURE_ROOT.toAbsolutePath().normalize() : CUSTOM_TEXTURE_ROOT, path);
                if (childRelativePath == null) {
                    return;
                }
                if (Files.isDirectory(path)) {
                    // A subfolder is shown only if some PNG anywhere beneath it has the reference
                    // size, which means decoding images in the whole subtree.
                    if (containsValidCustomSkin(definition, referenceSize, path)) {
                        entries.add(new SkinEntry(SkinSource.CUSTOM, childRelativePath, path.getFileName().toString(), true, false, 0, 0));
                    }
                } else if (Files.isRegularFile(path) && isPngFileName(path.getFileName().toString())) {
                    ImageSize candidateSize = readImageSize(path);
                    if (referenceSize.equals(candidateSize)) {
                        entries.add(new SkinEntry(SkinSource.CUSTOM, childRelativePath, path.getFileName().toString(), false,
                                Boolean.TRUE.equals(definition.slimHintResolver.apply(childRelativePath)),
                                candidateSize.width(), candidateSize.height()));
                    }
                }
            });
        } catch (IOException ignored) {
            // Any I/O failure discards the partial listing and returns an empty list.
            return List.of();
        }
        return entries;
    }

    /**
     * Order: folders before files, then by SkinSource declaration order (BUILTIN, CUSTOM, SYNCED),
     * then by name and finally by full path, both case-insensitively.
     */
    private static void sortSkinEntries(List<SkinEntry> entries) {
        entries.sort((left, right) -> {
            if (left.directory != right.directory) {
                return left.directory ? -1 : 1;
            }
            int sourceCompare = left.source.compareTo(right.source);
            if (sourceCompare != 0) {
                return sourceCompare;
            }
            int nameCompare = left.name.compareToIgnoreCase(right.name);
            if (nameCompare != 0) {
                return nameCompare;
            }
            return left.relativePath.compareToIgnoreCase(right.relativePath);
        });
    }

    /**
     * Walks a folder on the bundled file system and reports whether some PNG under it passes the
     * file-name rule and has the reference size; sizes come from the shared bundled cache, keyed
     * by the path relative to rootPath.
     */
    private static boolean containsValidBundledSkin(SkinDefinition definition, ImageSize referenceSize, Path directory, Path rootPath) {
        try (Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> isPngFileName(path.getFileName().toString()))
                    .map(path -> {
                        String childRelativePath = relativize(rootPath, path);
                        return childRelativePath == null || !isAllowedBuiltInSkin(definition, childRelativePath)
                                ? null
                                : readBundledImageSize(childRelativePath);
                    })
                    .anyMatch(referenceSize::equals);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Recursive counterpart for custom folders: decodes every PNG under the folder until one has
     * the reference size, and gives false when custom skins are disallowed or the walk fails.
     */
    private static boolean containsValidCustomSkin(SkinDefinition definition, ImageSize referenceSize, Path directory) {
        if (!definition.supportsCustomSkinSource) {
            return false;
        }
        try (Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> isPngFileName(path.getFileName().toString()))
                    .map(EntitySkinCatalog::readImageSize)
                    .anyMatch(referenceSize::equals);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Sizes the definition's reference texture; if no bundled file exists at that path, the first
     * default pack entry whose texture can be read supplies the size, and null means none could.
     */
    @Nullable
    private static ImageSize getReferenceImageSize(SkinDefinition definition) {
        ImageSize imageSize = readBundledImageSize(definition.referenceRelativePath);
        if (imageSize != null) {
            return imageSize;
        }
        for (EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(definition.referenceRelativePath)) {
            if (entry.defaultEntry()) {
                imageSize = readBundledImageSize(entry.texturePath());
                if (imageSize != null) {
                    return imageSize;
                }
            }
        }
        return null;
    }

    /**
     * Null or empty normalized paths give null without touching the cache; everything else is read
     * at most once per normalized path.
     */
    @Nullable
    private static ImageSize readBundledImageSize(String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        return normalized == null || normalized.isEmpty()
                ? null
                : BUNDLED_IMAGE_SIZE_CACHE.computeIfAbsent(normalized, EntitySkinCatalog::readBundledImageSizeUncached).orElse(null);
    }

    /**
     * A missing resource (null stream), an undecodable image and an I/O error all become
     * Optional.empty, which the cache keeps.
     */
    private static Optional<ImageSize> readBundledImageSizeUncached(String relativePath) {
        try (InputStream inputStream = openBundledInputStream(relativePath)) {
            if (inputStream == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(readImageSize(inputStream));
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    @Nullable
    private static ImageSize readImageSize(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            return readImageSize(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * ImageIO.read returns null when no registered reader accepts the data; that becomes a null
     * size, which never equals a reference size.
     */
    @Nullable
    private static ImageSize readImageSize(InputStream inputStream) throws IOException {
        BufferedImage image = ImageIO.read(inputStream);
        return image == null ? null : new ImageSize(image.getWidth(), image.getHeight());
    }

    /**
     * ClassLoader resource names have no leading slash, so the root constant is used as given and
     * joined with "/".
     */
    @Nullable
    private static InputStream openBundledInputStream(String relativePath) {
        String resourcePath = BUILTIN_TEXTURE_ROOT + "/" + relativePath;
        return EntitySkinCatalog.class.getClassLoader().getResourceAsStream(resourcePath);
    }

    /**
     * Reads the manifest once; if it is missing or yields no usable lines, every regular file
     * under the bundled root is listed instead, without an extension filter, so callers check
     * ".png" themselves.
     */
    private static List<String> getBundledTextureManifest() {
        if (bundledTextureManifest != null) {
            return bundledTextureManifest;
        }
        List<String> entries = new ArrayList<>();
        try (InputStream inputStream = EntitySkinCatalog.class.getClassLoader().getResourceAsStream(BUILTIN_TEXTURE_MANIFEST)) {
            if (inputStream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Normalizing each line lets manifest entries be compared directly with
                        // the normalized paths used everywhere else.
                        String normalized = normalizeRelativePath(line);
                        if (normalized != null && !normalized.isEmpty()) {
                            entries.add(normalized);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // Without a manifest, scan the bundled texture directory instead.
        if (entries.isEmpty()) {
            Path rootPath = getBundledRootPath();
            if (rootPath != null) {
                try (Stream<Path> stream = Files.walk(rootPath)) {
                    stream.filter(Files::isRegularFile)
                            .map(path -> relativize(rootPath, path))
                            .filter(Objects::nonNull)
                            .forEach(entries::add);
                } catch (IOException ignored) {
                }
            }
        }
        // Sorted case-insensitively so listings and searches see a stable order, then frozen with
        // List.copyOf so callers can't change the shared list.
        entries.sort(String::compareToIgnoreCase);
        bundledTextureManifest = List.copyOf(entries);
        return bundledTextureManifest;
    }

    private static Set<String> getBundledTextureManifestSet() {
        if (bundledTextureManifestSet != null) {
            return bundledTextureManifestSet;
        }
        bundledTextureManifestSet = Set.copyOf(getBundledTextureManifest());
        return bundledTextureManifestSet;
    }

    /**
     * Answers in order: in the manifest, or the default texture of some pack entry, means it
     * exists; with a non-empty manifest anything else does not; only without a manifest is the
     * classpath probed, and that result is cached.
     */
    private static boolean bundledTextureExists(String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return false;
        }
        Set<String> manifest = getBundledTextureManifestSet();
        if (!manifest.isEmpty() && manifest.contains(normalized)) {
            return true;
        }
        // Pack default textures count as present even when they are absent from the manifest, so
        // resolvers can return those paths.
        if (!EntitySkinPackCatalog.getEntriesForDefaultTexture(normalized).isEmpty()) {
            return true;
        }
        if (!manifest.isEmpty()) {
            return false;
        }
        return BUNDLED_TEXTURE_EXISTS_CACHE.computeIfAbsent(normalized, EntitySkinCatalog::bundledTextureExistsUncached);
    }

    private static boolean bundledTextureExistsUncached(String relativePath) {
        try (InputStream inputStream = openBundledInputStream(relativePath)) {
            return inputStream != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Resolves BUILTIN_TEXTURE_ROOT to a Path that Files.walk can use: a plain directory for file
     * URLs, a path inside a zip file system for jar URLs, and a source-tree folder when the
     * classpath lacks the resource.
     */
    @Nullable
    private static Path getBundledRootPath() {
        if (bundledRootPath != null) {
            return bundledRootPath;
        }
        URL resourceUrl = EntitySkinCatalog.class.getClassLoader().getResource(BUILTIN_TEXTURE_ROOT);
        if (resourceUrl == null) {
            // Checked against the working directory; when it is missing, null is stored, and since
            // null is the "not yet resolved" marker the lookup runs again on the next call.
            Path devPath = Path.of("src", "main", "resources", BUILTIN_TEXTURE_ROOT);
            bundledRootPath = Files.exists(devPath) ? devPath : null;
            return bundledRootPath;
        }
        try {
            if ("file".equalsIgnoreCase(resourceUrl.getProtocol())) {
                bundledRootPath = Path.of(resourceUrl.toURI());
                return bundledRootPath;
            }
            // Any protocol other than file and jar returns null without caching, so such
            // environments get no directory scan.
            if (!"jar".equalsIgnoreCase(resourceUrl.getProtocol())) {
                return null;
            }
            // A jar URI has the form "jar:<archive URI>!/<entry>"; the part before "!" names the
            // archive and the part after, minus its leading slash, is the folder inside it.
            URI resourceUri = resourceUrl.toURI();
            String uriString = resourceUri.toString();
            int separator = uriString.indexOf('!');
            if (separator < 0) {
                return null;
            }
            URI jarUri = URI.create(uriString.substring(0, separator));
            String entryPath = uriString.substring(separator + 1);
            if (entryPath.startsWith("/")) {
                entryPath = entryPath.substring(1);
            }
            // getFileSystem throws FileSystemNotFoundException when the archive has no open file
            // system yet; only then is a new one created, so an already open one is reused.
            try {
                bundledRootFileSystem = FileSystems.getFileSystem(jarUri);
            } catch (FileSystemNotFoundException ignored) {
                bundledRootFileSystem = FileSystems.newFileSystem(jarUri, Collections.emptyMap());
            }
            bundledRootPath = entryPath.isEmpty() ? bundledRootFileSystem.getPath("/") : bundledRootFileSystem.getPath(entryPath);
            return bundledRootPath;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void ensureCustomRootExists() {
        try {
            Files.createDirectories(CUSTOM_TEXTURE_ROOT);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns an absolute path under the custom root, or null when normalization fails or the
     * result would leave the root; it also creates the root folder as a side effect.
     */
    @Nullable
    private static Path resolveCustomPath(String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized == null) {
            return null;
        }
        ensureCustomRootExists();
        // Both sides are absolute and normalized, so startsWith compares whole path elements; e.g.
        // "a/b.png" resolves inside the root and is returned, while null was already returned for
        // "../x".
        Path root = CUSTOM_TEXTURE_ROOT.toAbsolutePath().normalize();
        Path resolved = normalized.isEmpty() ? root : root.resolve(normalized.replace("/", FileSystems.getDefault().getSeparator())).normalize();
        // Reject paths that escape the custom texture root.
        return resolved.startsWith(root) ? resolved : null;
    }

    /**
     * Returns "" for null or blank input, null for a leading "/" or any ".." segment, and
     * otherwise the segments without empty or "." parts joined by "/"; e.g. " a\\.\\b//c.png "
     * becomes "a/b/c.png".
     */
    @Nullable
    public static String normalizeRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return "";
        }
        String candidate = relativePath.replace('\\', '/').trim();
        if (candidate.startsWith("/")) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : candidate.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                return null;
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    /**
     * A null query becomes "", which searchSkins treats as "no results".
     */
    private static String normalizeSearchQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Every whitespace-separated word must occur somewhere in the lowercased path; e.g. "french
     * g09" matches "french/mcskin/g09_cnb_variant_r4.png". split can yield an empty first word for
     * leading spaces, which is skipped.
     */
    private static boolean matchesSearch(String normalizedQuery, String relativePath) {
        String candidate = relativePath.toLowerCase(Locale.ROOT);
        for (String part : normalizedQuery.split("\\s+")) {
            if (!part.isEmpty() && !candidate.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only definitions with requireSameFileNameAsReference restrict built-in files by name; the
     * comparison ignores case and folder, so "Carts/CANNON.png" passes for "cannon.png".
     */
    private static boolean isAllowedBuiltInSkin(SkinDefinition definition, String relativePath) {
        if (!definition.requireSameFileNameAsReference) {
            return true;
        }
        return fileName(definition.referenceRelativePath).equalsIgnoreCase(fileName(relativePath));
    }

    private static String fileName(String relativePath) {
        int separator = relativePath.lastIndexOf('/');
        return separator < 0 ? relativePath : relativePath.substring(separator + 1);
    }

    /**
     * Returns null when Path.relativize throws, e.g. for paths from different file systems or
     * roots; separators become "/" so results match manifest paths.
     */
    @Nullable
    private static String relativize(Path root, Path path) {
        try {
            return root.relativize(path).toString().replace('\\', '/');
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isPngFileName(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    /**
     * Trims and lowercases first, then requires the exact length and hex characters; e.g. a value
     * with an uppercase "A" passes as "a", while one with a "g" or one character too many returns
     * null.
     */
    @Nullable
    private static String normalizeSyncedHash(String contentHash) {
        if (contentHash == null) {
            return null;
        }
        String normalized = contentHash.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() != SYNCED_HASH_LENGTH) {
            return null;
        }
        for (int i = 0; i < normalized.length(); ++i) {
            char current = normalized.charAt(i);
            boolean digit = current >= '0' && current <= '9';
            boolean lowerHex = current >= 'a' && current <= 'f';
            if (!digit && !lowerHex) {
                return null;
            }
        }
        return normalized;
    }
    /**
     * Looks up by the entity type's registry path, trying the equipment override for the active
     * equipment level first; e.g. english_light_cavalry at active level 3 uses its horseman
     * choices, while a level with no override falls back to the tiered base definition.
     */
    @Nullable
    private static SkinDefinition getDefinition(BaseCombatEntity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityId == null || !MOD_ID.equals(entityId.getNamespace())) {
            return null;
        }
        // UnitTierRegistry maps the raw equipment level to the active one, so the override keys
        // are active levels, not stored levels.
        Map<Integer, SkinDefinition> equipmentDefinitions = EQUIPMENT_DEFINITIONS.get(entityId.getPath());
        if (equipmentDefinitions != null) {
            SkinDefinition equipmentDefinition = equipmentDefinitions.get(
                    UnitTierRegistry.getActiveEquipmentLevel(entity.getType(), entity.getEquipmentLevel()));
            if (equipmentDefinition != null)
                return equipmentDefinition;
        }
        return DEFINITIONS.get(entityId.getPath());
    }

    /**
     * Inner maps come from Map.of, so each entity's level keys must be distinct or class
     * initialisation fails with an exception.
     */
    private static Map<String, Map<Integer, SkinDefinition>> createEquipmentDefinitions() {
        return Map.ofEntries(
                Map.entry("english_shieldman", Map.of(
                        4, humanoidChoices("english/mcskin/english_manatarms_age1_flow_c04.png",
                                "english/mcskin/g01_cnb_variant_r4.png")
                )),
                Map.entry("english_spear_man", Map.of(
                        2, humanoidChoices("english/mcskin/english_spearman_age4_flow_c01.png",
                                "english/mcskin/g02_cnb_variant_r4.png")
                )),
                Map.entry("english_light_cavalry", Map.of(
                        2, humanoidChoices("english/eng_t2_rider1m.png", "english/eng_t2_rider2m.png"),
                        3, humanoidChoices("english/mcskin/english_horseman_age4_flow_c01.png",
                                "english/mcskin/g03_cnb_variant_r4.png")
                )),
                Map.entry("french_spear_man", Map.of(
                        4, humanoidChoices("french/fre_t0_infantry1m.png", "french/fre_t0_infantry2m.png",
                                "french/mcskin/french_spearman_age1_flow_c03.png",
                                "french/mcskin/g09_cnb_variant_r4.png"),
                        2, humanoidChoices("french/mcskin/french_spearman_age4_flow_c02_heraldry_r3.png",
                                "french/mcskin/g10_cnb_variant_r4.png")
                )),
                Map.entry("french_shieldman", Map.of(
                        1, specialChoices("french/fre_t2_plumed_shieldman1m.png",
                                "french/fre_t2_plumed_shieldman2m.png",
                                "french/fre_t2_plumed_shieldman3m.png"),
                        2, specialChoices("french/fre_t3_plumed_shieldman1m.png",
                                "french/fre_t3_plumed_shieldman2m.png",
                                "french/fre_t3_plumed_shieldman3m.png")
                )),
                Map.entry("french_shield_crossbowman", Map.of(
                        2, specialChoices("french/mcskin/french_shield_crossbowman_age4_flow_c03_hat128_r3.png",
                                "french/mcskin/g12_cnb_variant_r4.png")
                )),
                Map.entry("french_light_cavalry", Map.of(
                        1, humanoidChoices("french/fre_t1_rider1m.png", "french/fre_t1_rider2m.png",
                                "french/mcskin/french_horseman_age2_flow_c03.png",
                                "french/mcskin/g13_cnb_variant_r4.png"),
                        2, humanoidChoices("french/fre_t1_rider1m.png", "french/fre_t1_rider2m.png"),
                        3, humanoidChoices("french/mcskin/french_horseman_age4_flow_c01.png",
                                "french/mcskin/g15_cnb_variant_r4.png")
                ))
        );
    }

    /**
     * Fixed list of choices picked by skin index: index i selects choices[i - 1], clamped to the
     * list, so with two choices index 0 or 1 gives the first and index 5 gives the second. Slim is
     * supported but always hinted false, custom skins and editing are allowed, and pack targets
     * must be one of the listed paths.
     */
    private static SkinDefinition humanoidChoices(String... texturePaths) {
        final List<String> choices = List.of(texturePaths);
        return new SkinDefinition(
                choices.get(0),
                entity -> choices.get(Math.max(0, Math.min(entity.getCurrentSkinIndex() - 1, choices.size() - 1))),
                true,
                path -> false, choices.size(), false, true,
                path -> choices.contains(normalizeRelativePath(path)), true
        );
    }

    /**
     * Same index picking as humanoidChoices, but with slim, custom skins and editing all switched
     * off, so only rendering and pack-target matching use it.
     */
    private static SkinDefinition specialChoices(String... texturePaths) {
        final List<String> choices = List.of(texturePaths);
        return new SkinDefinition(
                choices.get(0),
                entity -> choices.get(Math.max(0, Math.min(entity.getCurrentSkinIndex() - 1, choices.size() - 1))),
                false,
                path -> false, choices.size(), false, false,
                path -> choices.contains(normalizeRelativePath(path)), false
        );
    }

    /**
     * Several entity paths may share one definition instance, and later registrations for a path
     * replace earlier ones in the HashMap.
     */
    private static Map<String, SkinDefinition> createDefinitions() {
        Map<String, SkinDefinition> definitions = new HashMap<>();
        registerDefinitions(definitions,
                humanoidIndexed("mercenary/mercenary1m.png", "mercenary/mercenary", 10, false),
                "shieldman", "militia", "siege_engineer", "archer", "crossbowman", "handgonne_man",
                "matchlock_man", "spear_man", "warrior", "mounted_archer_rider", "mounted_lancer_rider",
                "mounted_light_lancer_rider", "mounted_matchlock_man");
        registerDefinitions(definitions,
                humanoidChoices("english/mcskin/english_monk_flow_c04.png",
                        "english/mcskin/g04_cnb_variant_r4.png"),
                "english_monk");
        registerDefinitions(definitions,
                humanoidChoices("english/mcskin/english_wynguard_ranger_age3_flow_c02.png",
                        "english/mcskin/g05_cnb_variant_r4.png"),
                "english_wynguard_ranger");
        registerDefinitions(definitions,
                humanoidChoices("french/mcskin/french_monk_flow_c02.png",
                        "french/mcskin/g14_cnb_variant_r4.png"),
                "french_monk");
        registerDefinitions(definitions,
                constantHumanoid("tacz/security_guard/security_guard1.png", false), "tacz_security_guard");
        registerDefinitions(definitions,
                humanoidIndexed("tacz/mercenary/mercenary1.png", "tacz/mercenary/mercenary", 2, false), "tacz_mercenary");
        registerDefinitions(definitions,
                constantHumanoid("tacz/ct/ct1.png", false), "tacz_ct");
        registerDefinitions(definitions,
                constantHumanoid("tacz/t/t1.png", false), "tacz_t");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/farmer/farmer1.png", "mercenary/farmer/farmer", 2, false), "farmer");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/fisher/fisher1.png", "mercenary/fisher/fisher", 2, false), "fisher");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/breeder/breeder1.png", "mercenary/breeder/breeder", 2, false), "breeder");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/miner/miner1.png", "mercenary/miner/miner", 2, false), "miner");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/lumberjack/lumberjack1.png", "mercenary/lumberjack/lumberjack", 2, false), "lumberjack");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/porter/porter1.png", "mercenary/porter/porter", 2, false), "porter");
        registerDefinitions(definitions,
                simpleIndexed("mercenary/crafter/crafter1.png", "mercenary/crafter/crafter", 2, false), "craftsman");
        registerDefinitions(definitions,
                humanoidIndexed("bandits/bandit/bandit1.png", "bandits/bandit/bandit", 4, false),
                "bandit_soldier", "bandit_archer", "bandit_crossbowman", "bandit_handgonne_man",
                "bandit_matchlock_man", "bandit_mounted_archer", "bandit_cavalry");
        registerDefinitions(definitions,
                humanoidIndexed("bandits/bandit_armored/bandit_armored1.png", "bandits/bandit_armored/bandit_armored", 4, false),
                "bandit_soldier_elite", "bandit_shield_axeman");
        registerDefinitions(definitions,
                humanoidIndexed("bandits/bandit_elite/bandit_elite1.png", "bandits/bandit_elite/bandit_elite", 3, false),
                "bandit_raider", "bandit_executioner");
        registerDefinitions(definitions,
                constantHumanoid("bandits/bandit_beast_master/bandit_beast_master1.png", false), "bandit_beastmaster");
        registerDefinitions(definitions,
                constantHumanoid("bandits/bandit_demolitionist/bandit_demolitionist1.png", false), "bandit_demolitionist");
        registerDefinitions(definitions,
                constantHumanoid("bandits/bandit_knife_thrower/bandit_knife_thrower1.png", false), "bandit_knife_thrower");
        registerDefinitions(definitions,
                humanoidIndexed("bandits/mage/mage1m.png", "bandits/mage/mage", 2, false), "bandit_mage");
        registerDefinitions(definitions,
                humanoidIndexed("desert_raider/desert_raider1m.png", "desert_raider/desert_raider", 6, false),
                "desert_raider", "desert_raider_soldier", "desert_raider_shieldman", "desert_raider_spear_man",
                "desert_raider_archer", "desert_raider_crossbowman", "desert_raider_handgonne_man",
                "desert_raider_matchlock_man", "desert_raider_siege_engineer", "desert_raider_camel_lancer",
                "desert_raider_camel_archer", "desert_raider_heavy_camel_cavalry", "desert_raider_golden_cavalry",
                "desert_raider_warrior");
        registerDefinitions(definitions,
                humanoidIndexed("desert_raider/dancer/desert_raider_dancer1f.png", "desert_raider/dancer/desert_raider_dancer", 2, true),
                "desert_raider_sand_dancer");
        registerDefinitions(definitions,
                humanoidIndexed("desert_raider/assassin/desert_raider_assassin1m.png", "desert_raider/assassin/desert_raider_assassin", 2, false),
                "desert_raider_assassin");
        registerDefinitions(definitions,
                constantHumanoid("desert_raider/assassin_leader/desert_raider_mini_assassin_leader1m.png", false), "desert_raider_assassin_chief");
        registerDefinitions(definitions,
                constantHumanoid("desert_raider/boss/desert_raider_boss1m.png", false), "desert_raider_boss");
        registerDefinitions(definitions,
                constantHumanoid("desert_raider/commander/desert_raider_commander1m.png", false), "desert_raider_commander");
        registerDefinitions(definitions,
                humanoidIndexed("wood_elf/wood_elf_archer/wood_elf_archer1.png", "wood_elf/wood_elf_archer/wood_elf_archer", 2, true), "wood_elf_archer");
        registerDefinitions(definitions,
                humanoidIndexed("wood_elf/wood_elf_warrior/wood_elf_warrior1.png", "wood_elf/wood_elf_warrior/wood_elf_warrior", 2, false), "wood_elf_warrior");
        registerDefinitions(definitions,
                humanoidIndexed("wood_elf/mage/mage1m.png", "wood_elf/mage/mage", 2, true), "wood_elf_mage");
        registerDefinitions(definitions,
                humanoidIndexed("mercenary/priest/priest1m.png", "mercenary/priest/priest", 4, true), "priest");
        registerDefinitions(definitions,
                humanoidIndexed("mercenary/mage/mage1m.png", "mercenary/mage/mage", 4, true), "iron_mage");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t0_infantry1m.png",
                        new String[]{"french/fre_t0_infantry", "french/fre_t1_infantry"}, 2, false),
                "french_spear_man");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t0_infantry1m.png",
                        new String[]{"french/fre_t0_infantry", "french/fre_t1_infantry", "french/fre_t2_plumed_shieldman"}, 3, false),
                "french_shieldman");
        registerDefinitions(definitions,
                tieredHumanoid("english/eng_t0_infantry1m.png",
                        new String[]{"english/eng_t0_infantry", "english/eng_t1_infantry"}, 2, false),
                "english_spear_man", "english_archer");
        registerDefinitions(definitions,
                tieredHumanoid("english/eng_t0_infantry1m.png",
                        new String[]{"english/eng_t0_infantry", "english/eng_t1_infantry", "english/eng_t2_ranged_infantry"}, 3, false),
                "english_crossbowman", "english_handgonne_man");
        registerDefinitions(definitions,
                tieredHumanoid("english/eng_t1_armored_infantry1m.png",
                        new String[]{"english/eng_t1_armored_infantry", "english/eng_t1_armored_infantry", "english/eng_t2_armored_infantry", "english/eng_t3_armored_infantry"}, 4, false),
                "english_shieldman");
        registerDefinitions(definitions,
                humanoidIndexed("english/eng_t2_ranged_infantry1m.png", "english/eng_t2_ranged_infantry", 3, false),
                "english_longbowman");
        registerDefinitions(definitions,
                tieredHumanoid("english/eng_t1_rider1m.png",
                        new String[]{"english/eng_t1_rider", "english/eng_t1_rider", "english/eng_t2_rider"}, 2, false),
                "english_light_cavalry");
        // At equipment level 1 this renders the armored-infantry texture, otherwise the special
        // knight texture; editing is off, and the pack matcher accepts exactly those two paths.
        registerDefinitions(definitions,
                new SkinDefinition(
                        "english/eng_t3_armored_knight1m_special.png",
                        entity -> entity.getEquipmentLevel() == 1
                                ? "english/eng_t2_armored_infantry1m.png"
                                : "english/eng_t3_armored_knight1m_special.png",
                        false,
                        path -> false, 1, false, false,
                        path -> Objects.equals(normalizeRelativePath(path), "english/eng_t3_armored_knight1m_special.png")
                                || Objects.equals(normalizeRelativePath(path), "english/eng_t2_armored_infantry1m.png"),
                        false
                ),
                "english_armored_knight");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t0_ranged_infantry1m.png",
                        new String[]{"french/fre_t0_ranged_infantry", "french/fre_t1_ranged_infantry"}, 2, false),
                "french_handgonne_man");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t0_ranged_infantry1m.png",
                        new String[]{"french/fre_t0_ranged_infantry", "french/fre_t1_ranged_infantry", "french/fre_t2_ranged_infantry"}, 2, false),
                "french_archer", "french_crossbowman");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t2_matchlock_man1m.png",
                        new String[]{"french/fre_t2_matchlock_man", "french/fre_t2_matchlock_man", "french/fre_t2_matchlock_man"}, 2, false),
                "french_matchlock_man");
        registerDefinitions(definitions,
                humanoidIndexed("french/fre_t1_rider1m.png", "french/fre_t1_rider", 2, false),
                "french_light_cavalry");
        registerDefinitions(definitions,
                tieredSpecialCombinations("french/fre_t1_royal_knight1m.png",
                        new String[]{"french/fre_t1_royal_knight", "french/fre_t2_royal_knight", "french/fre_t2_royal_knight_iron", "french/fre_t3_royal_knight"}, 1),
                "french_royal_knight");
        registerDefinitions(definitions,
                tieredSpecialCombinations("french/fre_t1_shield_crossbowmen1m.png",
                        new String[]{"french/fre_t1_shield_crossbowmen", "french/fre_t1_shield_crossbowmen"}, 2),
                "french_shield_crossbowman");
        registerDefinitions(definitions,
                tieredHumanoid("french/fre_t1_ranged_infantry1m.png",
                        new String[]{"french/fre_t0_ranged_infantry", "french/fre_t1_ranged_infantry", "french/fre_t2_ranged_infantry"}, 2, false),
                "french_siege_engineer");
        registerDefinitions(definitions,
                tieredHumanoid("english/eng_t1_infantry1m.png",
                        new String[]{"english/eng_t0_infantry", "english/eng_t1_infantry", "english/eng_t2_ranged_infantry"}, 3, false),
                "english_siege_engineer");
        // Siege textures sit directly under the texture root; each definition fixes one texture,
        // and its pack matcher also accepts the "_cart" variant.
        registerDefinitions(definitions, siegeConstant("battering_ram.png"), "battering_ram");
        registerDefinitions(definitions, siegeConstant("bombard.png"), "bombard");
        registerDefinitions(definitions, siegeConstant("cannon.png"), "cannon");
        registerDefinitions(definitions, siegeConstant("culverin.png"), "culverin");
        registerDefinitions(definitions, siegeConstant("light_cannon.png"), "light_cannon");
        registerDefinitions(definitions, siegeConstant("great_bombard.png"), "great_bombard");
        registerDefinitions(definitions, siegeConstant("mangonels.png"), "mangonels");
        registerDefinitions(definitions, siegeConstant("nest_of_bees.png"), "nest_of_bees");
        registerDefinitions(definitions, siegeConstant("ribauldequin.png"), "ribauldequin");
        registerDefinitions(definitions, siegeConstant("siege_tower.png"), "siege_tower");
        registerDefinitions(definitions, siegeConstant("springald.png"), "springald");
        registerDefinitions(definitions, siegeConstant("fixed_ballista.png"), "fixed_ballista");
        registerDefinitions(definitions, siegeConstant("trebuchets.png"), "trebuchets");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/palace_guard_iii1m.png",
                        new String[]{"chinese/palace_guard_iii", "chinese/palace_guard_iii", "chinese/palace_guard_iii", "chinese/palace_guard_iv"}, 3, false),
                "chinese_palace_guard");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/spearman_i1m.png",
                        new String[]{"chinese/spearman_i", "chinese/spearman_ii", "chinese/spearman_iii", "chinese/spearman_iv"}, 3, false),
                "chinese_spear_man");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/archer_ii1m.png",
                        new String[]{"chinese/archer_ii", "chinese/archer_ii", "chinese/archer_iii", "chinese/archer_iv"}, 3, false),
                "chinese_archer");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/crossbow_iii1m.png",
                        new String[]{"chinese/crossbow_iii", "chinese/crossbow_iii", "chinese/crossbow_iii", "chinese/crossbow_iv"}, 3, false),
                "chinese_crossbowman");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/archer_ii1m.png",
                        new String[]{"chinese/archer_ii", "chinese/archer_ii", "chinese/crossbow_iii", "chinese/crossbow_iv"}, 3, false),
                "chinese_zhuge_crossbowman");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/horseman_ii1m.png",
                        new String[]{"chinese/horseman_ii", "chinese/horseman_ii", "chinese/horseman_iii", "chinese/horseman_iv"}, 3, false),
                "chinese_light_cavalry");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/knight_iii1m.png",
                        new String[]{"chinese/knight_iii", "chinese/knight_iii", "chinese/knight_iii", "chinese/knight_iv"}, 3, false),
                "chinese_lancer");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/firelancer_iii1m.png",
                        new String[]{"chinese/firelancer_iii", "chinese/firelancer_iii", "chinese/firelancer_iii", "chinese/firelancer_iv"}, 3, false),
                "chinese_fire_lancer");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/handcannoneer_iv1m.png",
                        new String[]{"chinese/handcannoneer_iv", "chinese/handcannoneer_iv", "chinese/handcannoneer_iv", "chinese/handcannoneer_iv"}, 3, false),
                "chinese_handgonne_man");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/grenadier_iv1m.png",
                        new String[]{"chinese/grenadier_iv", "chinese/grenadier_iv", "chinese/grenadier_iv", "chinese/grenadier_iv"}, 3, false),
                "chinese_grenadier");
        registerDefinitions(definitions,
                eastAsianCombinations("chinese/official_base1m.png",
                        new String[]{"chinese/official_base", "chinese/official_base", "chinese/official_base", "chinese/official_base"}, 3, false),
                "chinese_imperial_official");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_samurai_age_11m.png",
                        new String[]{"japanese/japanese_samurai_age_1", "japanese/japanese_samurai_age_2", "japanese/japanese_samurai_age_3", "japanese/japanese_samurai_age_4"}, 2, false),
                "japanese_samurai");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_mounted_samurai_age_31m.png",
                        new String[]{"japanese/japanese_mounted_samurai_age_3", "japanese/japanese_mounted_samurai_age_3", "japanese/japanese_mounted_samurai_age_3", "japanese/japanese_mounted_samurai_age_4"}, 6, false),
                "japanese_mounted_samurai");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_onna_bugeisha_age_21f.png",
                        new String[]{"japanese/japanese_onna_bugeisha_age_2", "japanese/japanese_onna_bugeisha_age_2", "japanese/japanese_onna_bugeisha_age_3", "japanese/japanese_onna_bugeisha_age_4"}, 3, true),
                "japanese_onna_bugeisha");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_onna_musha_age_31f.png",
                        new String[]{"japanese/japanese_onna_musha_age_3", "japanese/japanese_onna_musha_age_3", "japanese/japanese_onna_musha_age_3", "japanese/japanese_onna_musha_age_4"}, 2, true),
                "japanese_onna_musha");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_katana_bannerman1m.png",
                        new String[]{"japanese/japanese_katana_bannerman", "japanese/japanese_katana_bannerman", "japanese/japanese_katana_bannerman", "japanese/japanese_katana_bannerman"}, 3, false),
                "japanese_katana_bannerman");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_uma_bannerman1m.png",
                        new String[]{"japanese/japanese_uma_bannerman", "japanese/japanese_uma_bannerman", "japanese/japanese_uma_bannerman", "japanese/japanese_uma_bannerman"}, 3, false),
                "japanese_uma_bannerman");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_yumi_bannerman1m.png",
                        new String[]{"japanese/japanese_yumi_bannerman", "japanese/japanese_yumi_bannerman", "japanese/japanese_yumi_bannerman", "japanese/japanese_yumi_bannerman"}, 3, false),
                "japanese_yumi_bannerman");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_spearman_age_11m.png",
                        new String[]{"japanese/japanese_spearman_age_1", "japanese/japanese_spearman_age_2", "japanese/japanese_spearman_age_3", "japanese/japanese_spearman_age_4"}, 2, false),
                "japanese_spear_man");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_yumi_ashigaru_age_21m.png",
                        new String[]{"japanese/japanese_yumi_ashigaru_age_2", "japanese/japanese_yumi_ashigaru_age_2", "japanese/japanese_yumi_ashigaru_age_3", "japanese/japanese_yumi_ashigaru_age_4"}, 2, false),
                "japanese_yumi_ashigaru");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_horseman_age_21m.png",
                        new String[]{"japanese/japanese_horseman_age_2", "japanese/japanese_horseman_age_2", "japanese/japanese_horseman_age_3", "japanese/japanese_horseman_age_4"}, 2, false),
                "japanese_horseman");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_shinobi1m.png",
                        new String[]{"japanese/japanese_shinobi", "japanese/japanese_shinobi", "japanese/japanese_shinobi", "japanese/japanese_shinobi"}, 2, false),
                "japanese_shinobi");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_buddhist_monk_age_31m.png",
                        new String[]{"japanese/japanese_buddhist_monk_age_3", "japanese/japanese_buddhist_monk_age_3", "japanese/japanese_buddhist_monk_age_3", "japanese/japanese_buddhist_monk_age_4"}, 2, false),
                "japanese_buddhist_monk");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_shinto_priest_age_31m.png",
                        new String[]{"japanese/japanese_shinto_priest_age_3", "japanese/japanese_shinto_priest_age_3", "japanese/japanese_shinto_priest_age_3", "japanese/japanese_shinto_priest_age_4"}, 2, false),
                "japanese_shinto_priest");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_handcannoneer_age_41m.png",
                        new String[]{"japanese/japanese_handcannoneer_age_4", "japanese/japanese_handcannoneer_age_4", "japanese/japanese_handcannoneer_age_4", "japanese/japanese_handcannoneer_age_4"}, 2, false),
                "japanese_handcannoneer");
        registerDefinitions(definitions,
                eastAsianCombinations("japanese/japanese_ozutsu_age_41m.png",
                        new String[]{"japanese/japanese_ozutsu_age_4", "japanese/japanese_ozutsu_age_4", "japanese/japanese_ozutsu_age_4", "japanese/japanese_ozutsu_age_4"}, 2, false),
                "japanese_ozutsu");

        // Map.copyOf freezes the table, so later code can't add or replace definitions.
        return Map.copyOf(definitions);
    }

    /**
     * Registers the same definition object under every given path; nothing is copied.
     */
    private static void registerDefinitions(Map<String, SkinDefinition> definitions, SkinDefinition definition, String... entityPaths) {
        for (String entityPath : entityPaths) {
            definitions.put(entityPath, definition);
        }
    }

    /**
     * Picks the tier prefix through resolveTieredTexturePath with index min(count, max(1,
     * skinCounts), max(1, currentSkinIndex)); e.g. count 3, skinCounts 2 and current index 5 give
     * index 2. The slim hint is the fixed flag, custom skins and editing are off, and pack targets
     * may match any tier's prefix.
     */
    private static SkinDefinition eastAsianCombinations(String referencePath, String[] prefixes, int count, boolean slim) {
        return new SkinDefinition(
                referencePath,
                entity -> resolveTieredTexturePath(entity, prefixes,
                        Math.min(Math.min(count, Math.max(1, entity.getSkinCounts())), Math.max(1, entity.getCurrentSkinIndex()))),
                true,
                path -> slim,
                count,
                false,
                false, path -> Arrays.stream(prefixes).anyMatch(prefix -> matchesIndexedTexturePath(path, prefix)),
                false
        );
    }

    /**
     * Same result as humanoidIndexed; it exists only as a separate name for the worker
     * definitions.
     */
    private static SkinDefinition simpleIndexed(String referencePath, String prefix, int indexedSkinCount, boolean defaultSlimModel) {
        return humanoidIndexed(referencePath, prefix, indexedSkinCount, defaultSlimModel);
    }

    private static SkinDefinition humanoidIndexed(String referencePath, String prefix, int indexedSkinCount, boolean defaultSlimModel) {
        return humanoidIndexedWithFallback(referencePath, prefix, null, indexedSkinCount, defaultSlimModel);
    }

    /**
     * Renders prefix + index with an "f", "m" or plain ".png" ending, and uses the fallback prefix
     * only when the primary plain path does not exist; slim comes from the file name or the given
     * default, and pack targets may match either prefix.
     */
    private static SkinDefinition humanoidIndexedWithFallback(String referencePath, String prefix, @Nullable String fallbackPrefix, int indexedSkinCount, boolean defaultSlimModel) {
        return new SkinDefinition(
                referencePath,
                base -> resolveIndexedTexturePath(prefix, fallbackPrefix, base.getCurrentSkinIndex()),
                true,
                path -> resolveHumanoidSlimHint(path, defaultSlimModel),
                indexedSkinCount,
                false, true,
                path -> matchesIndexedTexturePath(path, prefix)
                        || (fallbackPrefix != null && matchesIndexedTexturePath(path, fallbackPrefix)),
                true
        );
    }

    /**
     * Nulls are dropped for pack matching, while the resolver still receives the raw array, whose
     * blank or null slots resolveTieredTexturePath skips by falling back to a lower tier.
     */
    private static SkinDefinition tieredHumanoid(String referencePath, String[] prefixes, int indexedSkinCount, boolean defaultSlimModel) {
        List<String> validPrefixes = Arrays.stream(prefixes)
                .filter(Objects::nonNull)
                .toList();
        return new SkinDefinition(
                referencePath,
                entity -> resolveTieredTexturePath(entity, prefixes, entity.getCurrentSkinIndex()),
                true,
                path -> resolveHumanoidSlimHint(path, defaultSlimModel),
                indexedSkinCount,
                false, true,
                path -> validPrefixes.stream().anyMatch(prefix -> matchesIndexedTexturePath(path, prefix)),
                true
        );
    }

    /**
     * Like tieredHumanoid but with slim, custom skins and editing switched off, leaving the tier
     * resolver and pack matching in use.
     */
    private static SkinDefinition tieredSpecialCombinations(String referencePath, String[] prefixes, int indexedSkinCount) {
        List<String> validPrefixes = Arrays.stream(prefixes)
                .filter(Objects::nonNull)
                .toList();
        return new SkinDefinition(
                referencePath,
                entity -> resolveTieredTexturePath(entity, prefixes, entity.getCurrentSkinIndex()),
                false,
                path -> false,
                indexedSkinCount,
                false,
                false,
                path -> validPrefixes.stream().anyMatch(prefix -> matchesIndexedTexturePath(path, prefix)),
                false
        );
    }

    /**
     * The appearance level is clamped to a valid array index; e.g. a level of 7 with three
     * prefixes uses index 2, and a negative level uses index 0.
     */
    private static String resolveTieredTexturePath(BaseCombatEntity entity, String[] prefixes, int skinIndex) {
        int tier = Math.max(0, Math.min(UnitTierRegistry.getAppearanceLevel(entity.getType(), entity.getEquipmentLevel()),
                prefixes.length - 1));
        String prefix = prefixes[tier];
        // Fall back to the nearest lower tier that has a prefix.
        for (int i = tier - 1; (prefix == null || prefix.isBlank()) && i >= 0; --i) {
            prefix = prefixes[i];
        }
        if (prefix == null || prefix.isBlank()) {
            return "";
        }
        // Walks the index down to 1 and tries "m.png", "f.png" and ".png" at each step; e.g. index
        // 3 tries 3m, 3f, 3, then 2m and so on, taking the first bundled match. An index of 0 or
        // less starts at 1.
        for (int index = Math.max(1, skinIndex); index >= 1; --index) {
            for (String suffix : new String[]{"m.png", "f.png", ".png"}) {
                String candidate = prefix + index + suffix;
                if (bundledTextureExists(candidate)) {
                    return candidate;
                }
            }
        }
        // When no candidate exists, index 1 with the "m.png" ending is returned without checking
        // that it exists.
        return prefix + "1m.png";
    }

    /**
     * Always renders the one given texture, reports a single skin, allows custom skins and
     * editing, and accepts only that exact path as a pack target.
     */
    private static SkinDefinition constantHumanoid(String texturePath, boolean defaultSlimModel) {
        return new SkinDefinition(
                texturePath,
                base -> texturePath,
                true,
                path -> resolveHumanoidSlimHint(path, defaultSlimModel),
                1,
                false,
                true,
                path -> Objects.equals(normalizeRelativePath(path), texturePath),
                true
        );
    }

    /**
     * Built-in choices must share the texture's file name, custom skins and slim are off, and the
     * skin count is fixed at 1.
     */
    private static SkinDefinition siegeConstant(String texturePath) {
        return new SkinDefinition(
                texturePath,
                base -> texturePath,
                false,
                path -> false,
                1,
                true,
                false,
                path -> {
                    String normalized = normalizeRelativePath(path);
                    if (Objects.equals(normalized, texturePath))
                        return true;
                    // e.g. "cannon.png" also accepts "cannon_cart.png"; a name without ".png"
                    // would get "_cart" appended instead.
                    String cartTexturePath = texturePath.endsWith(".png")
                            ? texturePath.substring(0, texturePath.length() - 4) + "_cart.png"
                            : texturePath + "_cart";
                    return Objects.equals(normalized, cartTexturePath);
                },
                true
        );
    }
    /**
     * Accepts prefix + digits + optional "m" or "f" + ".png"; e.g. with prefix
     * "bandits/bandit/bandit", "bandit12m.png" matches but "bandit_armored1.png" does not, because
     * its remainder starts with "_" rather than a digit.
     */
    private static boolean matchesIndexedTexturePath(String relativePath, String prefix) {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || !normalized.startsWith(prefix)) {
            return false;
        }
        String suffix = normalized.substring(prefix.length());
        if (!suffix.endsWith(".png")) {
            return false;
        }
        String body = suffix.substring(0, suffix.length() - 4);
        if (body.isEmpty())
            return false;
        int digitEnd = 0;
        while (digitEnd < body.length() && Character.isDigit(body.charAt(digitEnd))) {
            digitEnd += 1;
        }
        if (digitEnd <= 0)
            return false;
        return digitEnd == body.length() || (digitEnd == body.length() - 1
                && (body.charAt(digitEnd) == 'm' || body.charAt(digitEnd) == 'f'));
    }

    /**
     * Probes the "f" then the "m" ending; if neither exists, the plain ".png" path is returned
     * without checking it.
     */
    private static String resolveIndexedTexturePath(String prefix, int skinIndex) {
        String femalePath = prefix + skinIndex + "f.png";
        if (bundledTextureExists(femalePath)) {
            return femalePath;
        }
        String malePath = prefix + skinIndex + "m.png";
        if (bundledTextureExists(malePath)) {
            return malePath;
        }
        return prefix + skinIndex + ".png";
    }

    /**
     * Caches the result per key; the fallback prefix is tried only when the primary result, the
     * plain path at that point, is not a bundled texture.
     */
    private static String resolveIndexedTexturePath(String prefix, @Nullable String fallbackPrefix, int skinIndex) {
        return INDEXED_TEXTURE_PATH_CACHE.computeIfAbsent(new IndexedTextureKey(prefix, fallbackPrefix, skinIndex), key -> {
            String path = resolveIndexedTexturePath(key.prefix(), key.skinIndex());
            if (key.fallbackPrefix() != null && !bundledTextureExists(path)) {
                return resolveIndexedTexturePath(key.fallbackPrefix(), key.skinIndex());
            }
            return path;
        });
    }

    private static Boolean resolveHumanoidSlimHint(String relativePath, boolean defaultSlimModel) {
        Boolean hinted = resolveSlimHintFromFileName(relativePath);
        return hinted != null ? hinted : defaultSlimModel;
    }

    /**
     * Looks only at the lowercased last segment; "slim" or an "f.png" ending wins over the wide
     * markers, so "slim_wide.png" is slim. Any name ending in "m.png", such as "custom.png",
     * counts as wide, and null means no hint.
     */
    @Nullable
    private static Boolean resolveSlimHintFromFileName(String relativePath) {
        String lowerCase = relativePath.toLowerCase(Locale.ROOT);
        String fileName = lowerCase.substring(lowerCase.lastIndexOf('/') + 1);
        if (fileName.endsWith("f.png") || fileName.contains("slim")) {
            return true;
        }
        if (fileName.endsWith("m.png") || fileName.contains("classic") || fileName.contains("wide")) {
            return false;
        }
        return null;
    }

    /**
     * Declaration order also sets the sort order in sortSkinEntries.
     */
    public enum SkinSource {
        BUILTIN,
        CUSTOM,
        SYNCED
    }

    /**
     * For SYNCED, relativePath holds the content hash; providerUuid and contentHash are null for
     * the other sources.
     */
    public record ParsedSkinId(SkinSource source, String relativePath, @Nullable UUID providerUuid, @Nullable String contentHash) {
    }

    /**
     * Directory entries always have slimModel false and a 0x0 size; file entries carry the decoded
     * size, which equals the reference size they were checked against.
     */
    public record SkinEntry(SkinSource source, String relativePath, String name, boolean directory, boolean slimModel,
                            int imageWidth, int imageHeight) {
        /**
         * Goes through serializeSkinId, so any source other than BUILTIN gets the custom prefix.
         */
        public String skinId() {
            return serializeSkinId(source, relativePath);
        }
    }

    /**
     * Record equality compares width and height, which is what every reference-size check depends
     * on.
     */
    public record ImageSize(int width, int height) {
    }

    /**
     * Per-entity rules: the reference texture fixes the required pixel size (and the file name
     * when requireSameFileNameAsReference is set); defaultTexturePathResolver picks what the
     * entity renders; slimHintResolver may return null for "no hint"; packTargetMatcher decides
     * which pack targets apply; the flags switch slim arms, custom files and editing on or off.
     */
    private record SkinDefinition(
            String referenceRelativePath,
            Function<BaseCombatEntity, String> defaultTexturePathResolver,
            boolean supportsSlimModel,
            Function<String, Boolean> slimHintResolver,
            int indexedSkinCount,
            boolean requireSameFileNameAsReference,
            boolean supportsCustomSkinSource,
            Predicate<String> packTargetMatcher,
            boolean supportsSkinEditing
    ) {
    }

    /**
     * Record equality makes equal prefix, fallback and index triples share one cache slot, and a
     * null fallback is a valid part of the key.
     */
    private record IndexedTextureKey(String prefix, @Nullable String fallbackPrefix, int skinIndex) {
    }
}
