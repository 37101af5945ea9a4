/*
 * Stores structure templates and keeps the index of their metadata. User templates are files
 * under config/hundredyearswar/templates (sub-folders become the template directory shown in the
 * building list); templates bundled with the mod under data/hundred_years_war/templates are listed
 * as read-only resource templates. A template id is the normalised file name, and each file is one
 * compressed NBT tag holding the metadata, the horizontal occupancy, a block-state palette, the
 * 16x16x16 sections and the entities. Scans re-read only files whose size or modification time
 * changed and compute the occupancy of templates that lack it. Loaded templates are cached softly
 * and loads are safe on worker threads. The index revision changes whenever templates or group
 * definitions change, which tells natural generation to rebuild its candidate pool. On a client
 * connected to a remote server the index holds the server's catalogue instead of local files.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupTool;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RewardDataFiles;

/** Template files, metadata index and client catalogue. */
public class TemplateManager {
    /**
     * User template files live under this folder and its sub-folders.
     */
    public static final Path TEMPLATE_ROOT = ConfigFileMigration.CONFIG_ROOT.resolve("templates");
    /**
     * Classpath location of the templates bundled with the mod.
     */
    private static final String RESOURCE_ROOT = "data/hundred_years_war/templates";
    /**
     * Matched case-insensitively, both when listing files and when normalising ids.
     */
    private static final String EXTENSION = ".hywt";
    /**
     * Written under Version in every file saveTemplate produces.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * One shared instance serves the server, the client and worker threads.
     */
    private static final TemplateManager INSTANCE = new TemplateManager();

    /** Where an indexed template comes from and the file state it was read at. */
    private record Source(Path file, boolean resource, long size, long modified) {
    }

    /**
     * Concurrent maps let loadTemplate and getters read without the lock, while every method that
     * changes the index is synchronized.
     */
    private final Map<String, TemplateMetadata> metadata = new ConcurrentHashMap<>();
    /**
     * An id with no entry here cannot be loaded from disk; the server catalogue on a remote client
     * fills only metadata, so its ids never load locally.
     */
    private final Map<String, Source> sources = new ConcurrentHashMap<>();
    /**
     * The garbage collector may clear these references under memory pressure; loadTemplate then
     * reads the file again.
     */
    private final Map<String, SoftReference<HywStructureTemplate>> cache = new ConcurrentHashMap<>();
    /**
     * Volatile so lock-free readers see new values; every increment happens inside a synchronized
     * method.
     */
    private volatile long revision;

    private TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Lower case, path and extension stripped, whitespace and characters that file names cannot
     * hold turned into underscores; "My House.hywt" becomes "my_house". Never empty.
     */
    public static String normalizeTemplateId(String raw) {
        // A null input still yields a usable id.
        if (raw == null) return "template";
        // Backslashes become slashes so both Windows and Unix paths lose their folders in the next
        // step.
        String id = raw.trim().replace('\\', '/');
        int slash = id.lastIndexOf('/');
        if (slash >= 0) id = id.substring(slash + 1);
        // The check is case-insensitive but the cut keeps the original case, so "House.HYWT"
        // becomes "House" before lower-casing.
        if (id.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) id = id.substring(0, id.length() - EXTENSION.length());
        // Whitespace runs and the listed characters collapse to one underscore each, e.g. "My
        // House?" becomes "my_house_". The second trim removes spaces that stood before the
        // extension.
        id = id.trim().replaceAll("[\\s<>:\"|?*]+", "_").toLowerCase(Locale.ROOT);
        // "." and ".." would name directories, so they fall back to "template" like an empty
        // result.
        return id.isEmpty() || id.equals(".") || id.equals("..") ? "template" : id;
    }

    /** Server start: index every template. */
    public void initialize(MinecraftServer server) {
        // Also reloads the structure group definitions.
        rescan();
        HywLogger.LOGGER.info("Template index ready: {} templates", metadata.size());
    }

    /** Client start: index local templates until a server sends its catalogue. */
    public void initializeClient() {
        // Only templates are scanned here; group definitions are not reloaded on the client.
        rescanTemplates();
    }

    // ------------------------------------------------------------------ index

    public TemplateMetadata getMetadata(String templateId) {
        // Null-safe: a null id simply finds nothing.
        return templateId == null ? null : metadata.get(templateId);
    }

    /** Every template's metadata, ordered by id. */
    public Collection<TemplateMetadata> getAllMetadata() {
        // The result is a sorted copy, so callers can neither change the index nor see it change
        // under them.
        List<TemplateMetadata> list = new ArrayList<>(metadata.values());
        list.sort(Comparator.comparing(TemplateMetadata::getTemplateId));
        return list;
    }

    public Set<String> getAllTemplateIds() {
        // A copy, so callers can iterate while a rescan changes the index.
        return new LinkedHashSet<>(metadata.keySet());
    }

    public long getTemplateIndexRevision() {
        // The sum changes whenever either counter changes on its own, so one value tells natural
        // generation that templates or groups moved.
        return revision + StructureGroupConfig.revision();
    }

    /** Rescans the templates and reloads the structure group definitions. */
    public void rescan() {
        rescanTemplates();
        // Groups are reloaded after the templates they refer to have been indexed.
        StructureGroupConfig.reload();
    }

    /** Brings the index in line with the files; unchanged files are not read again. */
    public synchronized void rescanTemplates() {
        // Insertion order keeps user files ahead of resource files, since the user root is
        // collected first.
        Map<String, Source> found = new LinkedHashMap<>();
        collect(TEMPLATE_ROOT, false, found);
        Path resources = resourceRoot();
        if (resources != null) collect(resources, true, found);
        // Ids whose file has gone are dropped; retainAll returns true if it removed any, which
        // marks the index as changed.
        boolean changed = sources.keySet().retainAll(found.keySet());
        changed |= metadata.keySet().retainAll(found.keySet());
        // Cache pruning alone does not change the revision, because cached entries are not visible
        // through the index.
        cache.keySet().retainAll(found.keySet());
        for (Map.Entry<String, Source> entry : found.entrySet()) {
            Source previous = sources.get(entry.getKey());
            // Record equality compares path, resource flag, size and modification time, so a file
            // is read again only when one of them differs or its metadata is missing.
            if (entry.getValue().equals(previous) && metadata.containsKey(entry.getKey())) continue;
            try {
                // Unlimited heap accounting lets large templates load without hitting the NBT size
                // limit.
                CompoundTag tag = NbtIo.readCompressed(entry.getValue().file(), NbtAccounter.unlimitedHeap());
                // The root decides the template directory shown in the building list.
                Path root = entry.getValue().resource() ? resources : TEMPLATE_ROOT;
                HywStructureTemplate template = readTemplate(tag);
                metadata.put(entry.getKey(), readMetadata(entry.getKey(), template, tag, entry.getValue(), root));
                sources.put(entry.getKey(), entry.getValue());
                // The template just parsed is cached so the first loadTemplate does not read the
                // file again.
                cache.put(entry.getKey(), new SoftReference<>(template));
                changed = true;
            } catch (IOException | RuntimeException failure) {
                HywLogger.LOGGER.error("Could not read template {}", entry.getValue().file(), failure);
                changed |= metadata.remove(entry.getKey()) != null;
                sources.remove(entry.getKey());
                cache.remove(entry.getKey());
            }
        }
        // The revision rises at most once per scan, however many files changed.
        if (changed) revision++;
    }

    /** Finds template files; the first file of an id wins, user templates before resource ones. */
    private static void collect(Path root, boolean resource, Map<String, Source> found) {
        // A missing root contributes no templates and is not an error.
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting the paths makes duplicate resolution repeatable: of "a/x.hywt" and
            // "b/X.hywt", both id "x", the one under "a" is kept.
            for (Path file : walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                    .sorted().toList()) {
                String id = normalizeTemplateId(file.getFileName().toString());
                // The same map is shared across both roots, so a user template also hides a
                // resource template with the same id.
                if (found.containsKey(id)) {
                    HywLogger.LOGGER.warn("Template {} ignored: id '{}' is already used by {}", file, id, found.get(id).file());
                    continue;
                }
                // An IOException here ends the walk of this root; files recorded before it stay in
                // the result.
                found.put(id, new Source(file, resource, Files.size(file), Files.getLastModifiedTime(file).toMillis()));
            }
        } catch (IOException failure) {
            // A listing failure is logged and the scan goes on with whatever was found.
            HywLogger.LOGGER.error("Could not list templates in {}", root, failure);
        }
    }

    /** The bundled template folder when the mod runs from a directory; jars bundle none here. */
    private static Path resourceRoot() {
        // Null when the folder is not on the classpath.
        URL url = TemplateManager.class.getClassLoader().getResource(RESOURCE_ROOT);
        // Only a file URL maps to a directory; a jar URL is not walked, so packaged builds list no
        // resource templates.
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) return null;
        try {
            // toURI or Path.of can throw for unusual URLs, which the catch turns into no resource
            // root.
            return Path.of(url.toURI());
        } catch (Exception invalid) {
            return null;
        }
    }

    // ------------------------------------------------------------------ client catalogue

    /** Remote client: the server's catalogue replaces the index; group entries stay with the group screen. */
    public synchronized void replaceMetadataFromServer(List<TemplateMetadata> list) {
        // Sources are cleared too, so no catalogue id can be loaded from local files while
        // connected.
        metadata.clear();
        sources.clear();
        cache.clear();
        if (list != null) {
            for (TemplateMetadata entry : list) {
                // Null entries, entries without an id and group entries are skipped.
                if (entry != null && entry.getTemplateId() != null && !StructureGroupTool.isGroup(entry)) {
                    metadata.put(entry.getTemplateId(), entry);
                }
            }
        }
        // A new revision tells natural generation and the screens that the catalogue changed.
        revision++;
    }

    public synchronized void clearClientMetadata() {
        // Used when the client leaves a server; the index stays empty until the next scan or
        // catalogue.
        metadata.clear();
        sources.clear();
        cache.clear();
        revision++;
    }

    // ------------------------------------------------------------------ templates

    /** The template, or null when the id is unknown or its file cannot be read. Thread-safe. */
    public HywStructureTemplate loadTemplate(String templateId) {
        // A null id is answered with null before any lookup.
        if (templateId == null) return null;
        SoftReference<HywStructureTemplate> cached = cache.get(templateId);
        // A cleared soft reference reads as null and falls through to a fresh read.
        HywStructureTemplate template = cached == null ? null : cached.get();
        if (template != null) return template;
        Source source = sources.get(templateId);
        // Unknown ids and catalogue-only ids end here without touching the disk.
        if (source == null) return null;
        try {
            // Two threads loading the same id may both read the file; the last put wins and each
            // caller gets a complete template.
            template = readTemplate(NbtIo.readCompressed(source.file(), NbtAccounter.unlimitedHeap()));
            cache.put(templateId, new SoftReference<>(template));
            return template;
        } catch (IOException | RuntimeException failure) {
            HywLogger.LOGGER.error("Could not load template {}", templateId, failure);
            return null;
        }
    }

    /**
     * Writes the template under the id, replacing a user template of that id in place (its folder
     * is kept). Resource templates cannot be replaced. Returns false when nothing was written.
     */
    public synchronized boolean saveTemplate(HywStructureTemplate template, String templateId) {
        // The id is used as given; it is not normalised here.
        if (template == null || templateId == null || templateId.isBlank()) return false;
        Source existing = sources.get(templateId);
        // An id owned by a resource template refuses the save, even though a user file could be
        // written.
        if (existing != null && existing.resource()) return false;
        // An existing user template is overwritten at its current path, so its sub-folder is kept;
        // a new id goes straight into the root.
        Path file = existing != null ? existing.file() : TEMPLATE_ROOT.resolve(templateId + EXTENSION);
        try {
            // The occupancy is computed once and used for both the file and the index entry.
            TemplateHorizontalOccupancy occupancy = TemplateHorizontalOccupancy.of(template);
            RewardDataFiles.write(file, writeTemplate(template, occupancy));
            // Stamping after the write records the new size and time, so the next rescan skips
            // this file.
            Source source = stamp(file, false);
            // The directory is computed against the user root, as this path is never a resource.
            TemplateMetadata indexed = fromTemplate(templateId, template, source, TEMPLATE_ROOT);
            indexed.setHorizontalOccupancy(occupancy);
            metadata.put(templateId, indexed);
            sources.put(templateId, source);
            // The saved object itself becomes the cached template.
            cache.put(templateId, new SoftReference<>(template));
            revision++;
            return true;
        } catch (IOException | RuntimeException failure) {
            HywLogger.LOGGER.error("Could not save template {}", templateId, failure);
            return false;
        }
    }

    /**
     * Writes changed properties (name, generation settings, attributes) of an indexed user
     * template back into its file. Returns false for unknown or resource templates and on errors.
     */
    public synchronized boolean saveMetadata(TemplateMetadata changed) {
        // An entry without an id has no file to write into.
        if (changed == null || changed.getTemplateId() == null) return false;
        Source source = sources.get(changed.getTemplateId());
        // Only indexed user templates can be edited; resource templates and unknown ids are
        // refused.
        if (source == null || source.resource()) return false;
        try {
            // The whole file is read and written back, so palette, sections, entities and the
            // occupancy stay as they were.
            CompoundTag tag = NbtIo.readCompressed(source.file(), NbtAccounter.unlimitedHeap());
            // getCompound returns an empty compound when the key is missing, so a file without
            // metadata gains a compound holding just the editable keys.
            CompoundTag stored = tag.getCompound("Metadata");
            // Keys not written by writeProperties, such as Size or Author, keep their stored
            // values.
            writeProperties(stored, changed);
            tag.put("Metadata", stored);
            RewardDataFiles.write(source.file(), tag);
            // Restamped so the next rescan sees the new file state and does not re-read it.
            sources.put(changed.getTemplateId(), stamp(source.file(), false));
            // The passed object becomes the index entry as it is.
            metadata.put(changed.getTemplateId(), changed);
            // The cached template still carries the old properties, so it is dropped and the next
            // load reads the updated file.
            cache.remove(changed.getTemplateId());
            revision++;
            return true;
        } catch (IOException | RuntimeException failure) {
            HywLogger.LOGGER.error("Could not save template properties of {}", changed.getTemplateId(), failure);
            return false;
        }
    }

    /** Renames a user template's file and index entry; false when either id is taken or unknown. */
    public synchronized boolean renameTemplate(String oldId, String newId) {
        // The new id must already be normalised: "my_house" is accepted, "My House" is refused.
        if (oldId == null || newId == null || oldId.equals(newId) || !newId.equals(normalizeTemplateId(newId))) return false;
        Source source = sources.get(oldId);
        // The new id must be free in the index, and only indexed user templates can be renamed.
        if (source == null || source.resource() || metadata.containsKey(newId)) return false;
        // The renamed file stays in the same folder as the old one.
        Path target = source.file().resolveSibling(newId + EXTENSION);
        // A file already at the target refuses the rename even when it is not indexed.
        if (Files.exists(target)) return false;
        try {
            // Without options Files.move throws if the target appeared in the meantime, which the
            // catch turns into false.
            Files.move(source.file(), target);
            Source moved = stamp(target, false);
            // The index entries move to the new id; the template contents are unchanged.
            TemplateMetadata entry = metadata.remove(oldId);
            sources.remove(oldId);
            SoftReference<HywStructureTemplate> cached = cache.remove(oldId);
            if (entry != null) {
                entry.setTemplateId(newId);
                // The file name shown in the list follows the new file.
                entry.setFileName(target.getFileName().toString());
                metadata.put(newId, entry);
            }
            sources.put(newId, moved);
            // The cached template is reused under the new id, as renaming does not change its
            // blocks.
            if (cached != null) cache.put(newId, cached);
            revision++;
            return true;
        } catch (IOException failure) {
            // On failure the index still holds the old id.
            HywLogger.LOGGER.error("Could not rename template {} to {}", oldId, newId, failure);
            return false;
        }
    }

    // ------------------------------------------------------------------ file format

    private static Source stamp(Path file, boolean resource) throws IOException {
        // The stamp is what rescanTemplates compares to decide whether a file needs reading again.
        return new Source(file, resource, Files.size(file), Files.getLastModifiedTime(file).toMillis());
    }

    private static CompoundTag writeTemplate(HywStructureTemplate template, TemplateHorizontalOccupancy occupancy) {
        CompoundTag tag = new CompoundTag();
        // The version number is the first key of the root compound.
        tag.putInt("Version", FORMAT_VERSION);
        CompoundTag meta = new CompoundTag();
        meta.putString("Name", nullToEmpty(template.getName()));
        meta.putString("Category", nullToEmpty(template.getCategory()));
        meta.putString("Description", nullToEmpty(template.getDescription()));
        // Size and Entrance are stored as X/Y/Z compounds through pos.
        meta.put("Size", pos(template.getSize()));
        // A missing entrance is stored as the origin.
        meta.put("Entrance", pos(template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance()));
        meta.putString("Author", nullToEmpty(template.getAuthor()));
        meta.putLong("CreatedTime", template.getCreatedTime());
        meta.putFloat("PlayerYaw", template.getPlayerYaw());
        meta.putBoolean("IncludeEntities", template.includesEntities());
        meta.putBoolean("IncludeBlockData", template.includesBlockData());
        meta.putBoolean("HasMirror", template.hasMirrorVersion());
        meta.putBoolean("EnableGeneration", template.isGenerationEnabled());
        meta.putInt("GenerationWeight", template.getGenerationWeight());
        meta.putInt("ConnectionLayerDepth", template.getConnectionLayerDepth());
        meta.putInt("MinGenerationHeight", template.getMinGenerationHeight());
        meta.putInt("MaxGenerationHeight", template.getMaxGenerationHeight());
        meta.putBoolean("GenerateOnSurface", template.isGenerateOnSurface());
        // Custom attributes are stored as one JSON string, not as NBT.
        meta.putString("Attributes", attributesToJson(template.getCustomAttributes()));
        tag.put("Metadata", meta);
        // The occupancy is stored so later scans need not recompute it.
        tag.put("Occupancy", occupancy.save());

        // The palette is shared by all sections and filled in the order states are first met; the
        // map gives each state's index.
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        ListTag sections = new ListTag();
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            // Empty sections are not written, so reading the file creates no section for them.
            if (chunk == null || chunk.isEmpty()) continue;
            // Zero marks an empty cell in the 4096-entry array.
            int[] blocks = new int[4096];
            ListTag tiles = new ListTag();
            for (int index = 0; index < 4096; index++) {
                BlockState state = chunk.getBlock(index);
                // Air and missing states stay zero in the array.
                if (state == null || state.isAir()) continue;
                Integer id = paletteIndex.get(state);
                if (id == null) {
                    id = palette.size();
                    palette.add(state);
                    paletteIndex.put(state, id);
                }
                // Stored one higher so zero can mean air: the first palette state is stored as 1.
                blocks[index] = id + 1;
                // Tile data is only written for non-air cells.
                CompoundTag data = chunk.getTileData(index);
                if (data != null) {
                    CompoundTag tile = new CompoundTag();
                    tile.putInt("Index", index);
                    // A copy, so the written tree does not share the compound held by the
                    // template.
                    tile.put("Data", data.copy());
                    tiles.add(tile);
                }
            }
            CompoundTag section = new CompoundTag();
            // Section coordinates are written as given by the template's chunk keys.
            section.putInt("X", entry.getKey().x);
            section.putInt("Y", entry.getKey().y);
            section.putInt("Z", entry.getKey().z);
            section.putIntArray("Blocks", blocks);
            // The Tiles list is left out when a section has none; reading then gets an empty list.
            if (!tiles.isEmpty()) section.put("Tiles", tiles);
            sections.add(section);
        }
        ListTag paletteTag = new ListTag();
        // Each state is written with its block id and properties.
        for (BlockState state : palette) paletteTag.add(NbtUtils.writeBlockState(state));
        tag.put("Palette", paletteTag);
        tag.put("Sections", sections);
        ListTag entities = new ListTag();
        for (HywStructureTemplate.EntityData entity : template.getEntities()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Type", nullToEmpty(entity.entityType));
            entry.put("Pos", pos(entity.relativePos));
            // Nbt is omitted when the entity has none, and reading then passes null.
            if (entity.nbt != null) entry.put("Nbt", entity.nbt.copy());
            entities.add(entry);
        }
        tag.put("Entities", entities);
        return tag;
    }

    private static HywStructureTemplate readTemplate(CompoundTag tag) {
        // A missing Metadata compound reads as empty, so every property falls back to empty
        // strings, zero or false.
        CompoundTag meta = tag.getCompound("Metadata");
        HywStructureTemplate.Builder builder = new HywStructureTemplate.Builder(meta.getString("Name"), pos(meta, "Size"))
                .setCategory(meta.getString("Category"))
                .setDescription(meta.getString("Description"))
                .setEntrance(pos(meta, "Entrance"))
                .setAuthor(meta.getString("Author"))
                .setCreatedTime(meta.getLong("CreatedTime"))
                .setPlayerYaw(meta.getFloat("PlayerYaw"))
                .setIncludeEntities(meta.getBoolean("IncludeEntities"))
                .setIncludeBlockData(meta.getBoolean("IncludeBlockData"))
                .setHasMirrorVersion(meta.getBoolean("HasMirror"))
                .setEnableGeneration(meta.getBoolean("EnableGeneration"))
                .setGenerationWeight(meta.getInt("GenerationWeight"))
                .setConnectionLayerDepth(meta.getInt("ConnectionLayerDepth"))
                .setMinGenerationHeight(meta.getInt("MinGenerationHeight"))
                .setMaxGenerationHeight(meta.getInt("MaxGenerationHeight"))
                .setGenerateOnSurface(meta.getBoolean("GenerateOnSurface"))
                .putAllAttributes(attributesFromJson(meta.getString("Attributes")));
        // The built-in block registry needs no server or level, so templates can be read on the
        // client and on worker threads.
        HolderGetter<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        ListTag paletteTag = tag.getList("Palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        // NbtUtils.readBlockState yields air for a block id the registry does not know.
        for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.readBlockState(blocks, paletteTag.getCompound(i));
        ListTag sections = tag.getList("Sections", Tag.TAG_COMPOUND);
        for (int s = 0; s < sections.size(); s++) {
            CompoundTag section = sections.getCompound(s);
            HywStructureTemplate.TemplateChunk chunk =
                    builder.getOrCreateSection(section.getInt("X"), section.getInt("Y"), section.getInt("Z"));
            Map<Integer, CompoundTag> tiles = new HashMap<>();
            ListTag tileList = section.getList("Tiles", Tag.TAG_COMPOUND);
            for (int t = 0; t < tileList.size(); t++) {
                // Tile data is looked up by cell index while the blocks are added.
                tiles.put(tileList.getCompound(t).getInt("Index"), tileList.getCompound(t).getCompound("Data"));
            }
            int[] data = section.getIntArray("Blocks");
            // Capped at 4096, so a short array only fills its first cells and extra entries are
            // ignored.
            for (int index = 0; index < Math.min(4096, data.length); index++) {
                int id = data[index] - 1;
                // Zero (air) becomes -1 and is skipped, as is any index beyond the palette.
                if (id < 0 || id >= palette.length) continue;
                builder.addSectionBlock(chunk, index, palette[id], tiles.get(index));
            }
        }
        ListTag entities = tag.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            builder.addEntity(entity.getString("Type"), pos(entity, "Pos"),
                    entity.contains("Nbt", Tag.TAG_COMPOUND) ? entity.getCompound("Nbt") : null);
        }
        return builder.build();
    }

    /** Index entry from a file; the occupancy comes from the file or, when missing, from the blocks. */
    private static TemplateMetadata readMetadata(String templateId, HywStructureTemplate template, CompoundTag tag,
                                                 Source source, Path root) {
        BlockPos size = template.getSize();
        // load returns null when the stored size differs from the template's, for example after
        // the template grew.
        TemplateHorizontalOccupancy occupancy = tag.contains("Occupancy", Tag.TAG_COMPOUND)
                ? TemplateHorizontalOccupancy.load(tag.getCompound("Occupancy"), size.getX(), size.getZ()) : null;
        // Templates saved without occupancy get it computed from their blocks during the scan.
        if (occupancy == null) occupancy = TemplateHorizontalOccupancy.of(template);
        TemplateMetadata entry = fromTemplate(templateId, template, source, root);
        entry.setHorizontalOccupancy(occupancy);
        return entry;
    }

    private static TemplateMetadata fromTemplate(String templateId, HywStructureTemplate template, Source source, Path root) {
        // The file name and the file size (not the template size) come from the source; the block
        // counts are copied into a new map.
        TemplateMetadata entry = new TemplateMetadata(template.getName(), template.getCategory(),
                template.getDescription(), template.getSize(), template.getEntrance(), template.getAuthor(),
                template.getCreatedTime(), template.getTotalBlocks(), new LinkedHashMap<>(template.getBlockCount()),
                source.file().getFileName().toString(), source.size(), template.getPlayerYaw());
        entry.setTemplateId(templateId);
        Path parent = source.file().getParent();
        // The folder is given relative to the root: a file at root/houses/big/x.hywt gets
        // "houses/big" (with the platform's separator), a file directly in the root or outside it
        // gets "".
        entry.setTemplateDirectory(root == null || parent == null || !parent.startsWith(root)
                ? "" : root.relativize(parent).toString());
        // The resource flag is what makes saveTemplate, saveMetadata and renameTemplate refuse the
        // entry.
        entry.setResourceTemplate(source.resource());
        entry.setGenerationEnabled(template.isGenerationEnabled());
        entry.setGenerationWeight(template.getGenerationWeight());
        entry.setConnectionLayerDepth(template.getConnectionLayerDepth());
        entry.setMinGenerationHeight(template.getMinGenerationHeight());
        entry.setMaxGenerationHeight(template.getMaxGenerationHeight());
        entry.setGenerateOnSurface(template.isGenerateOnSurface());
        // The entry takes the template's attribute map as the template returns it.
        entry.setCustomAttributes(template.getCustomAttributes());
        return entry;
    }

    /** The editable properties, written over the stored metadata compound. */
    private static void writeProperties(CompoundTag meta, TemplateMetadata changed) {
        // Of the descriptive fields only the name is editable; category and description keep their
        // stored values.
        meta.putString("Name", changed.getName());
        meta.putBoolean("EnableGeneration", changed.isGenerationEnabled());
        meta.putInt("GenerationWeight", changed.getGenerationWeight());
        meta.putInt("ConnectionLayerDepth", changed.getConnectionLayerDepth());
        meta.putInt("MinGenerationHeight", changed.getMinGenerationHeight());
        meta.putInt("MaxGenerationHeight", changed.getMaxGenerationHeight());
        meta.putBoolean("GenerateOnSurface", changed.isGenerateOnSurface());
        meta.putString("Attributes", attributesToJson(changed.getCustomAttributes()));
    }

    private static String attributesToJson(Map<String, JsonElement> attributes) {
        JsonObject object = new JsonObject();
        // Values are deep-copied; a null value is stored as JSON null by Gson's add.
        if (attributes != null) attributes.forEach((key, value) -> object.add(key, value == null ? null : value.deepCopy()));
        // Compact JSON, which attributesFromJson parses back.
        return object.toString();
    }

    private static Map<String, JsonElement> attributesFromJson(String json) {
        Map<String, JsonElement> attributes = new LinkedHashMap<>();
        // A missing or blank string gives an empty map, as in files saved without attributes.
        if (json == null || json.isBlank()) return attributes;
        // Malformed JSON throws a RuntimeException, which the read methods catch, failing the read
        // of that template.
        JsonElement parsed = JsonParser.parseString(json);
        // JSON that is not an object, such as an array, yields no attributes.
        if (parsed.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        return attributes;
    }

    private static CompoundTag pos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        // A null position is written as 0, 0, 0.
        tag.putInt("X", pos == null ? 0 : pos.getX());
        tag.putInt("Y", pos == null ? 0 : pos.getY());
        tag.putInt("Z", pos == null ? 0 : pos.getZ());
        return tag;
    }

    private static BlockPos pos(CompoundTag parent, String key) {
        // A missing key reads as an empty compound and therefore as the origin.
        CompoundTag tag = parent.getCompound(key);
        return new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
    }

    private static String nullToEmpty(String value) {
        // Keeps putString from receiving null in the metadata writers.
        return value == null ? "" : value;
    }
}
