/*
 * Keeps, per server, a persisted table of water-formation membership keyed by owner and group
 * UUID, each entry a Snapshot of a revision, the revision of the last command, the expected member
 * list and a cancelled flag. The static get loads the table once from the world's data folder,
 * registers it with the overworld data storage so saving goes through save and write, and caches
 * it; a load failure marks the server unavailable and returns null from then on. observe,
 * membership, command and cancel replace snapshots and call setDirty, revisions never fall, and a
 * cancelled entry changes again only through command.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.utils.HywLogger;

/** Persistent authoritative water-formation membership. */
final class MarchNavalState extends SavedData {
    private static final String FILE_NAME = "hyw_march_naval_members";
    /**
     * Weak keys let an entry go once its server object is unreachable; both maps are only touched
     * inside the synchronized static get, so concurrent callers never load twice.
     */
    private static final Map<MinecraftServer, MarchNavalState> LOADED = new WeakHashMap<>();
    private static final Map<MinecraftServer, Boolean> UNAVAILABLE = new WeakHashMap<>();

    private record Key(UUID owner, UUID group) {}

    /**
     * The compact constructor copies expected into an unmodifiable list, so later changes to the
     * caller's list don't reach the stored snapshot, and record equals compares list contents.
     */
    record Snapshot(long revision, long commandRevision, List<UUID> expected, boolean cancelled) {
        Snapshot {
            expected = List.copyOf(expected);
        }
    }

    /**
     * Insertion order is kept, so write emits groups in the order they were first added.
     */
    private final Map<Key, Snapshot> groups = new LinkedHashMap<>();

    /**
     * A missing file yields an empty state; an existing file is read with the current data version
     * and must pass readSavedRoot. Any IOException or runtime failure, including a malformed
     * schema, leaves the file on disk as is and makes every later call for this server return null
     * without retrying.
     */
    static synchronized @Nullable MarchNavalState get(MinecraftServer server) {
        MarchNavalState cached = LOADED.get(server);
        if (cached != null) return cached;
        if (UNAVAILABLE.containsKey(server)) return null;

        DimensionDataStorage storage = server.overworld().getDataStorage();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME + ".dat");
        MarchNavalState loaded;
        try {
            loaded = Files.notExists(file)
                    ? new MarchNavalState()
                    : readSavedRoot(storage.readTagFromDisk(FILE_NAME, null, SharedConstants.getCurrentVersion().getDataVersion().getVersion()));
        } catch (IOException | RuntimeException exception) {
            UNAVAILABLE.put(server, true);
            HywLogger.LOGGER.error("Manual naval march paused: cannot load membership authority; original file retained: {}", file, exception);
            return null;
        }
        // Registering with the data storage is what lets setDirty lead to save being called later.
        storage.set(FILE_NAME, loaded);
        LOADED.put(server, loaded);
        return loaded;
    }

    Snapshot get(UUID owner, UUID group) {
        return groups.get(new Key(owner, group));
    }

    /**
     * Merges a revision reported elsewhere and returns the snapshot that now holds. Bad input is
     * ignored; a cancelled or newer stored entry wins; an equal nonzero revision keeps the stored
     * entry.
     */
    Snapshot observe(UUID owner, UUID group, long revision, long commandRevision, List<UUID> expected) {
        Key key = new Key(owner, group);
        Snapshot previous = groups.get(key);
        // Rejects negative revisions, a command revision above the revision, a null list and null
        // or repeated members; with nothing stored, the returned cancelled snapshot at revision 0
        // is not stored.
        if (revision < 0 || commandRevision < 0 || commandRevision > revision || expected == null
                || expected.stream().anyMatch(Objects::isNull)
                || expected.stream().distinct().count() != expected.size()) return previous != null ? previous : new Snapshot(0, 0, List.of(), true);
        if (previous != null && (previous.cancelled() || previous.revision() > revision)) return previous;
        // At revision 0 the lists are merged in order: stored [A, B] observed with [B, C] becomes
        // [A, B, C].
        if (previous != null && previous.revision() == revision) {
            if (revision != 0L) return previous;
            LinkedHashSet<UUID> union = new LinkedHashSet<>(previous.expected());
            union.addAll(expected);
            expected = List.copyOf(union);
        }
        Snapshot fact = new Snapshot(Math.max(0, revision), Math.max(0, commandRevision), expected, false);
        // Record equality covers every field, so an identical observation neither writes nor marks
        // the data dirty.
        if (!fact.equals(previous)) {
            groups.put(key, fact);
            setDirty();
        }
        return fact;
    }

    /**
     * Records a new expected list without a new command. An unchanged list (same members in the
     * same order) or a cancelled entry returns the stored snapshot; otherwise the revision
     * advances through next and the command revision is kept, or 0 for a new entry. Example:
     * stored revision 5, command 3, now 2 gives revision 6, command 3.
     */
    Snapshot membership(UUID owner, UUID group, List<UUID> expected, long now) {
        Key key = new Key(owner, group);
        Snapshot previous = groups.get(key);
        if (previous != null && (previous.cancelled() || previous.expected().equals(expected))) return previous;
        Snapshot fact = new Snapshot(next(previous, now), previous == null ? 0 : previous.commandRevision(), expected, previous != null && previous.cancelled());
        groups.put(key, fact);
        setDirty();
        return fact;
    }

    /**
     * Always overwrites, even a cancelled entry, and sets revision and command revision to the
     * same next value with cancelled cleared.
     */
    Snapshot command(UUID owner, UUID group, List<UUID> expected, long now) {
        Key key = new Key(owner, group);
        long revision = next(groups.get(key), now);
        Snapshot fact = new Snapshot(revision, revision, expected, false);
        groups.put(key, fact);
        setDirty();
        return fact;
    }

    /**
     * Repeat calls do nothing; otherwise the entry becomes an empty, cancelled list with both
     * revisions at next.
     */
    void cancel(UUID owner, UUID group, long now) {
        Key key = new Key(owner, group);
        Snapshot previous = groups.get(key);
        if (previous != null && previous.cancelled()) return;
        long revision = next(previous, now);
        groups.put(key, new Snapshot(revision, revision, List.of(), true));
        setDirty();
    }

    /**
     * The result exceeds both the stored revision and the caller's clock: stored 10, now 4 gives
     * 11; stored 10, now 20 gives 21; nothing stored, now 0 gives 1.
     */
    private static long next(@Nullable Snapshot previous, long now) {
        return Math.max(now + 1L, previous == null ? 1L : previous.revision() + 1L);
    }

    /**
     * Expects the wrapper compound with a "data" entry; a missing wrapper throws, which get treats
     * as a load failure.
     */
    static MarchNavalState readSavedRoot(@Nullable CompoundTag root) {
        if (root == null || !root.contains("data", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Missing naval march data");
        }
        return read(root.getCompound("data"));
    }

    /**
     * Validation is strict: any bad field throws instead of being skipped, so a partly damaged
     * file is never half loaded.
     */
    static MarchNavalState read(CompoundTag tag) {
        if (!tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != 1 || !tag.contains("Groups", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Unsupported or malformed naval march membership schema");
        }
        ListTag groupTags = (ListTag) tag.get("Groups");
        // Checking the element type makes a list of another tag type fail here rather than reach
        // getList.
        if (!groupTags.isEmpty() && groupTags.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Malformed naval march groups list");
        }
        MarchNavalState state = new MarchNavalState();
        for (Tag rawGroup : tag.getList("Groups", Tag.TAG_COMPOUND)) {
            CompoundTag group = (CompoundTag) rawGroup;
            if (!group.hasUUID("Owner") || !group.hasUUID("Group") || !group.contains("Revision", Tag.TAG_LONG)
                    || !group.contains("CommandRevision", Tag.TAG_LONG) || !group.contains("Cancelled", Tag.TAG_BYTE)
                    || !group.contains("Expected", Tag.TAG_LIST)) {
                throw new IllegalArgumentException("Malformed naval march group");
            }
            long revision = group.getLong("Revision");
            long commandRevision = group.getLong("CommandRevision");
            // Same revision rule that observe enforces on live input.
            if (revision < 0 || commandRevision < 0 || commandRevision > revision) {
                throw new IllegalArgumentException("Invalid naval march revision");
            }
            ArrayList<UUID> expected = new ArrayList<>();
            ListTag expectedTags = (ListTag) group.get("Expected");
            if (!expectedTags.isEmpty() && expectedTags.getElementType() != Tag.TAG_COMPOUND) {
                throw new IllegalArgumentException("Malformed naval march expected list");
            }
            for (Tag rawMember : group.getList("Expected", Tag.TAG_COMPOUND)) {
                CompoundTag member = (CompoundTag) rawMember;
                // A repeated unit within one group makes the whole file invalid.
                if (!member.hasUUID("Unit") || expected.contains(member.getUUID("Unit"))) {
                    throw new IllegalArgumentException("Malformed naval march member");
                }
                expected.add(member.getUUID("Unit"));
            }
            Key key = new Key(group.getUUID("Owner"), group.getUUID("Group"));
            // putIfAbsent returns the earlier snapshot for a repeated owner and group pair, which
            // is treated as corruption.
            if (state.groups.putIfAbsent(key, new Snapshot(revision, commandRevision, expected, group.getBoolean("Cancelled"))) != null) {
                throw new IllegalArgumentException("Duplicate naval march group");
            }
        }
        return state;
    }

    /**
     * Produces exactly the layout read accepts, with schema 1; the cancelled flag goes out as a
     * byte, matching the byte check in read.
     */
    CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        ListTag groupTags = new ListTag();
        groups.forEach((key, snapshot) -> {
            CompoundTag group = new CompoundTag();
            group.putUUID("Owner", key.owner());
            group.putUUID("Group", key.group());
            group.putLong("Revision", snapshot.revision());
            group.putLong("CommandRevision", snapshot.commandRevision());
            group.putBoolean("Cancelled", snapshot.cancelled());
            ListTag expectedTags = new ListTag();
            for (UUID member : snapshot.expected()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Unit", member);
                expectedTags.add(entry);
            }
            group.put("Expected", expectedTags);
            groupTags.add(group);
        });
        tag.put("Groups", groupTags);
        return tag;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Called by the data storage when the state is dirty; the table's entries are merged into
        // the compound it supplies.
        return tag.merge(write());
    }
}
