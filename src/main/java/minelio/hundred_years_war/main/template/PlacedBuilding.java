/*
 * Records one building placed in the world and round-trips it through NBT. The constructor that
 * takes parameters creates a fresh record, the CompoundTag constructor restores a saved one, and
 * save writes the same keys back. Box, chunk and point tests answer overlap questions from the
 * fixed min and max corners. The mutable state is the damage flag, capture state, loot-container
 * positions, connection-layer blocks, covered blocks and a demolition snapshot. The
 * package-private take and bind methods hand data in without copying, or fix the logical id once.
 * Covered blocks live in a palette store that keeps either a live BlockState or a serialized state
 * tag in each palette slot.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.template.capture.StructureCaptureState;

/**
 * Метаданные размещённой постройки.
 *
 * Хранит информацию о постройке в мире:
 * - ID шаблона, имя
 * - Мировые координаты (min/max)
 * - Точка входа
 * - Кто и когда разместил
 */
public class PlacedBuilding {

    /** Уникальный ID постройки */
    private final UUID buildingId;

    /** Логическая идентичность постройки; после привязки не меняется. */
    private UUID simulationBuildingId;

    /** ID шаблона */
    private String templateId;

    /** Отображаемое имя шаблона */
    private String templateName;

    /** Минимальные мировые координаты (левый нижний угол) */
    private final BlockPos minPos;

    /** Максимальные мировые координаты (правый верхний угол) */
    private final BlockPos maxPos;

    /** Точка входа (мировые координаты) */
    private final BlockPos entrancePos;

    /** Имя игрока, разместившего постройку */
    private final String placedBy;

    /** Timestamp размещения */
    private final long placedTime;

    /** Кэшированный AABB для быстрых intersection-проверок */
    private final AABB boundingBox;

    /** Фактический поворот, сохранённый при размещении */
    private final int rotation;

    /** Yaw точки входа, сохранённый при размещении */
    private final float currentPlayerYaw;

    /** Whether the building is marked as damaged. */
    private boolean damaged;

    /** Capture state owned by the building. */
    private StructureCaptureState captureState = new StructureCaptureState();

    /** Packed-координаты loot-контейнеров постройки. */
    private final LongOpenHashSet lootContainers = new LongOpenHashSet();

    /** Connection-layer блоки с сохранённым состоянием */
    private List<ConnectionBlock> connectionLayerBlocks;

    /** Реально занимаемые постройкой блоки. */
    private CoveredBlockStorage coveredBlocks;

    /** Packed BlockPos позиций для сноса. */
    private long[] demolitionPositions;

    /** Whether a demolition snapshot has been recorded, even an empty one. */
    private boolean demolitionSnapshotPresent;

    /**
     * Starts with empty block lists, an empty demolition array and no snapshot. Null template
     * strings become empty and a null placer becomes "Unknown", so save never meets null in those
     * fields. The simulation id stays null until it is bound.
     */
    public PlacedBuilding(UUID buildingId, String templateId, String templateName,
                          BlockPos minPos, BlockPos maxPos,
                          BlockPos entrancePos, String placedBy, long placedTime,
                          int rotation, float currentPlayerYaw) {
        this.buildingId = buildingId;
        this.templateId = templateId != null ? templateId : "";
        this.templateName = templateName != null ? templateName : "";
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.entrancePos = entrancePos;
        this.placedBy = placedBy != null ? placedBy : "Unknown";
        this.placedTime = placedTime;
        this.boundingBox = createBoundingBox(minPos, maxPos);
        this.rotation = rotation;
        this.currentPlayerYaw = currentPlayerYaw;
        this.damaged = false;
        this.connectionLayerBlocks = new ArrayList<>();
        this.coveredBlocks = CoveredBlockStorage.empty();
        this.demolitionPositions = new long[0];
        this.demolitionSnapshotPresent = false;
    }

    /**
     * Missing string keys read back as empty strings, so an absent placedBy loads as an empty
     * string rather than "Unknown". Rotation and yaw default to zero when absent. Covered blocks
     * are read from the list format only when the three palette keys are not all present.
     */
    public PlacedBuilding(CompoundTag tag) {
        this.buildingId = tag.getUUID("buildingId");
        this.simulationBuildingId = tag.hasUUID("simulationBuildingId") ? tag.getUUID("simulationBuildingId") : null;
        this.templateId = tag.getString("templateId");
        this.templateName = tag.getString("templateName");
        this.minPos = BlockPos.of(tag.getLong("minPos"));
        this.maxPos = BlockPos.of(tag.getLong("maxPos"));
        this.entrancePos = BlockPos.of(tag.getLong("entrancePos"));
        this.placedBy = tag.getString("placedBy");
        this.placedTime = tag.getLong("placedTime");
        this.boundingBox = createBoundingBox(minPos, maxPos);
        this.rotation = tag.contains("rotation") ? tag.getInt("rotation") : 0;
        this.currentPlayerYaw = tag.contains("currentPlayerYaw") ? tag.getFloat("currentPlayerYaw") : 0f;
        this.damaged = tag.getBoolean("damaged");
        this.captureState = StructureCaptureState.load(tag.getCompound("Capture"));

        // Загрузка loot containers
        for (long pos : tag.getLongArray("LootContainers")) {
            this.lootContainers.add(pos);
        }

        this.connectionLayerBlocks = new ArrayList<>();
        this.coveredBlocks = CoveredBlockStorage.empty();
        this.demolitionPositions = tag.contains("demolitionPositions", Tag.TAG_LONG_ARRAY)
                ? tag.getLongArray("demolitionPositions") : new long[0];
        // The snapshot counts as present if the flag was saved or the array exists. This is needed
        // because save writes the array only when it is non-empty, and the flag alone carries the
        // empty case.
        this.demolitionSnapshotPresent = tag.getBoolean("demolitionSnapshotPresent")
                || tag.contains("demolitionPositions", Tag.TAG_LONG_ARRAY);

        if (tag.contains("connectionLayerBlocks")) {
            ListTag list = tag.getList("connectionLayerBlocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                this.connectionLayerBlocks.add(ConnectionBlock.load(list.getCompound(i)));
            }
        }

        // Prefer the compact palette storage; fall back to the legacy list format.
        if (tag.contains("coveredBlockPalette")
                && tag.contains("coveredBlockPositions")
                && tag.contains("coveredBlockStateIds")) {
            this.coveredBlocks = CoveredBlockStorage.fromSerialized(
                    tag.getList("coveredBlockPalette", Tag.TAG_COMPOUND),
                    tag.getLongArray("coveredBlockPositions"),
                    tag.getIntArray("coveredBlockStateIds")
            );
        }
        else if (tag.contains("coveredBlocks")) {
            // In this format each entry carries its own pos and state compound; fromLegacy merges
            // equal state compounds into one palette slot.
            this.coveredBlocks = CoveredBlockStorage.fromLegacy(
                    tag.getList("coveredBlocks", Tag.TAG_COMPOUND)
            );
        }
    }

    /**
     * LootContainers and Capture are written every time. Connection blocks, covered blocks and
     * demolition positions are written only when non-empty, so the loader must treat their absence
     * as empty. Covered blocks always go out in palette form, so a record loaded from the list
     * format is saved back in palette form.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("buildingId", this.buildingId);
        if (this.simulationBuildingId != null) {
            tag.putUUID("simulationBuildingId", this.simulationBuildingId);
        }
        tag.putString("templateId", this.templateId != null ? this.templateId : "");
        tag.putString("templateName", this.templateName != null ? this.templateName : "");
        tag.putLong("minPos", this.minPos.asLong());
        tag.putLong("maxPos", this.maxPos.asLong());
        tag.putLong("entrancePos", this.entrancePos.asLong());
        tag.putString("placedBy", this.placedBy != null ? this.placedBy : "Unknown");
        tag.putLong("placedTime", this.placedTime);
        tag.putInt("rotation", this.rotation);
        tag.putFloat("currentPlayerYaw", this.currentPlayerYaw);
        tag.putBoolean("damaged", this.damaged);
        tag.put("Capture", captureState.save());

        // Сохранение loot containers
        tag.putLongArray("LootContainers", this.lootContainers.toLongArray());

        if (this.connectionLayerBlocks != null && !this.connectionLayerBlocks.isEmpty()) {
            ListTag list = new ListTag();
            for (ConnectionBlock cb : this.connectionLayerBlocks) {
                list.add(cb.save());
            }
            tag.put("connectionLayerBlocks", list);
        }

        if (this.coveredBlocks != null && !this.coveredBlocks.isEmpty()) {
            this.coveredBlocks.save(tag);
        }

        if (this.demolitionPositions != null && this.demolitionPositions.length > 0) {
            tag.putLongArray("demolitionPositions", this.demolitionPositions);
        }
        // An empty snapshot writes no array, so this flag is the only trace of it on the next
        // load.
        if (this.demolitionSnapshotPresent) {
            tag.putBoolean("demolitionSnapshotPresent", true);
        }

        return tag;
    }

    /**
     * Compares the cached boxes. Each box's upper bound is one past the last block, so two
     * buildings whose blocks only meet face to face give boxes that merely touch. AABB.intersects
     * uses strict comparisons and reports false for them.
     */
    public boolean intersects(PlacedBuilding other) {
        return this.boundingBox.intersects(other.boundingBox);
    }

    public boolean intersects(BlockPos minPos, BlockPos maxPos) {
        AABB otherBox = createBoundingBox(minPos, maxPos);
        return this.boundingBox.intersects(otherBox);
    }

    /**
     * Turns inclusive block corners into a half-open box by adding one on the max side. For
     * example, min (0,0,0) and max (2,0,0) give a box from 0 to 3 on X, covering three whole
     * blocks.
     */
    private static AABB createBoundingBox(BlockPos minPos, BlockPos maxPos) {
        return new AABB(
                minPos.getX(), minPos.getY(), minPos.getZ(),
                maxPos.getX() + 1.0, maxPos.getY() + 1.0, maxPos.getZ() + 1.0
        );
    }

    /** Пересекается ли эта постройка с данным чанком */
    public boolean intersectsChunk(int chunkX, int chunkZ) {
        // Shifting by four multiplies by sixteen, negatives included: chunkX -1 gives X from -16
        // to -1. Only X and Z are compared, so height never matters.
        int chunkMinX = chunkX << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMinZ = chunkZ << 4;
        int chunkMaxZ = chunkMinZ + 15;

        return this.maxPos.getX() >= chunkMinX && this.minPos.getX() <= chunkMaxX
                && this.maxPos.getZ() >= chunkMinZ && this.minPos.getZ() <= chunkMaxZ;
    }

    /** Проверка на точное вхождение BlockPos в границы постройки */
    public boolean contains(BlockPos pos) {
        // Bounds are inclusive at both ends, matching the block corners rather than the half-open
        // bounding box.
        if (pos == null) return false;
        return pos.getX() >= this.minPos.getX() && pos.getX() <= this.maxPos.getX()
                && pos.getY() >= this.minPos.getY() && pos.getY() <= this.maxPos.getY()
                && pos.getZ() >= this.minPos.getZ() && pos.getZ() <= this.maxPos.getZ();
    }

    public StructureCaptureState getCaptureState() {
        return captureState;
    }

    /** Проверяет, находится ли позиция в списке loot containers */
    public boolean isLootContainer(BlockPos pos) {
        // Positions are stored packed with asLong, so a match needs exactly the same block
        // coordinates.
        return lootContainers.contains(pos.asLong());
    }

    /** Добавляет позицию в список loot containers. Возвращает true, если позиция была добавлена впервые. */
    public boolean markLootContainer(BlockPos pos) {
        return lootContainers.add(pos.asLong());
    }

    /** Удаляет позицию из списка loot containers. Возвращает true, если позиция была найдена и удалена. */
    public boolean unmarkLootContainer(BlockPos pos) {
        return lootContainers.remove(pos.asLong());
    }

    public UUID getBuildingId() {
        return buildingId;
    }

    public UUID getSimulationBuildingId() {
        return simulationBuildingId;
    }

    /**
     * Allows the first binding and any rebinding to the same id; a different id after one is set
     * throws. Binding null while the id is unset leaves it unset.
     */
    void bindSimulationBuilding(UUID id) {
        if (simulationBuildingId != null && !simulationBuildingId.equals(id)) {
            throw new IllegalStateException("Building logical identity cannot change");
        }
        this.simulationBuildingId = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public BlockPos getMinPos() {
        return minPos;
    }

    public BlockPos getMaxPos() {
        return maxPos;
    }

    public BlockPos getEntrancePos() {
        return entrancePos;
    }

    public String getPlacedBy() {
        return placedBy;
    }

    public long getPlacedTime() {
        return placedTime;
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public int getRotation() {
        return rotation;
    }

    public float getCurrentPlayerYaw() {
        return currentPlayerYaw;
    }

    public boolean isDamaged() {
        return damaged;
    }

    public void setDamaged(boolean damaged) {
        this.damaged = damaged;
    }

    /**
     * Replaces both strings together, turning null into empty just as the constructor does.
     */
    void updateTemplateReference(String newTemplateId, String newTemplateName) {
        this.templateId = newTemplateId != null ? newTemplateId : "";
        this.templateName = newTemplateName != null ? newTemplateName : "";
    }

    public List<ConnectionBlock> getConnectionLayerBlocks() {
        if (this.connectionLayerBlocks == null) {
            return Collections.emptyList();
        }
        // Returns a read-only view, not a copy. If the list is later replaced through a setter or
        // take, the view does not follow, but in-place changes to a taken list do show through.
        return Collections.unmodifiableList(this.connectionLayerBlocks);
    }

    public void setConnectionLayerBlocks(List<ConnectionBlock> blocks) {
        // Copies the caller's list, so later edits to it do not reach the building; blocks must be
        // non-null.
        this.connectionLayerBlocks = new ArrayList<>(blocks);
    }

    /** Передаёт уже собранный локальный список без повторного копирования. */
    void takeConnectionLayerBlocks(List<ConnectionBlock> blocks) {
        // The caller's list itself becomes the stored list, so any later edits by the caller show
        // here. Null becomes an empty list.
        this.connectionLayerBlocks = blocks == null ? new ArrayList<>() : blocks;
    }

    public List<CoveredBlock> getCoveredBlocks() {
        if (this.coveredBlocks == null || this.coveredBlocks.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a lazy view that builds a new CoveredBlock on every get, rather than a stored
        // list.
        return this.coveredBlocks.asList();
    }

    public void setCoveredBlocks(List<CoveredBlock> blocks) {
        // Converts the list into palette storage. The CoveredBlock objects are not kept, but the
        // palette references their state tags without copying them.
        this.coveredBlocks = CoveredBlockStorage.fromBlocks(blocks);
    }

    /** Converts the list into compact palette storage. */
    void takeCoveredBlocks(List<CoveredBlock> blocks) {
        // Does the same conversion as setCoveredBlocks, so the given blocks' tags are referenced
        // here too.
        this.coveredBlocks = CoveredBlockStorage.fromBlocks(blocks);
    }

    void takeCoveredBlockStorage(CoveredBlockStorage storage) {
        // Keeps the storage object itself; null becomes the shared empty storage.
        this.coveredBlocks = storage == null ? CoveredBlockStorage.empty() : storage;
    }

    public int getCoveredBlockCount() {
        return this.coveredBlocks == null ? 0 : this.coveredBlocks.size();
    }

    public BlockPos getCoveredBlockPos(int index) {
        // The index is a storage slot from 0 to getCoveredBlockCount() minus one, in storage
        // order.
        return this.coveredBlocks.getPos(index);
    }

    public BlockState getCoveredBlockState(int index, HolderGetter<Block> holderGetter) {
        // Delegates to the storage; holderGetter is only used when the slot holds a serialized
        // tag.
        return this.coveredBlocks.getState(index, holderGetter);
    }

    public int getDemolitionPositionCount() {
        return this.demolitionPositions == null ? 0 : this.demolitionPositions.length;
    }

    /**
     * Tells an empty recorded snapshot apart from none. Both have a count of zero, but only a
     * recorded one returns true.
     */
    public boolean hasDemolitionSnapshot() {
        return this.demolitionSnapshotPresent;
    }

    /**
     * Returns the packed form; BlockPos.of turns it back into a position.
     */
    public long getDemolitionPosition(int index) {
        return this.demolitionPositions[index];
    }

    /** Takes the given array without copying and marks the snapshot as present, even when empty. */
    void takeDemolitionPositions(long[] positions) {
        // The array is stored as given, so later writes by the caller show up here.
        this.demolitionPositions = positions == null ? new long[0] : positions;
        this.demolitionSnapshotPresent = true;
    }

    /**
     * Compact palette storage of covered block positions and their states,
     * kept either as runtime BlockStates or as serialized NBT.
     */
    static final class CoveredBlockStorage {
        /**
         * Shared by every empty result; its arrays have length zero, so it never holds data.
         */
        private static final CoveredBlockStorage EMPTY = new CoveredBlockStorage(
                new long[0], new int[0], new BlockState[0], new CompoundTag[0]);

        /**
         * positions and stateIds are parallel: entry i is the block at positions[i] with palette
         * slot stateIds[i]. The two palettes have equal length, and every factory here fills
         * exactly one of them per slot, so getState and save pick whichever is non-null.
         */
        private final long[] positions;
        private final int[] stateIds;
        private final BlockState[] runtimePalette;
        private final CompoundTag[] serializedPalette;

        private CoveredBlockStorage(long[] positions, int[] stateIds,
                                    BlockState[] runtimePalette, CompoundTag[] serializedPalette) {
            this.positions = positions;
            this.stateIds = stateIds;
            this.runtimePalette = runtimePalette;
            this.serializedPalette = serializedPalette;
        }

        static CoveredBlockStorage empty() {
            return EMPTY;
        }

        /**
         * Entries are visited in the map's iteration order, and slot order follows that order. For
         * example, three positions with states s, t, s give palette [s, t] and ids [0, 1, 0]. The
         * serialized palette is an all-null array of the same length.
         */
        static CoveredBlockStorage fromStates(Long2ObjectOpenHashMap<BlockState> statesByPosition) {
            if (statesByPosition == null || statesByPosition.isEmpty()) {
                return EMPTY;
            }

            long[] positions = new long[statesByPosition.size()];
            int[] stateIds = new int[statesByPosition.size()];

            // Palette entries are deduplicated by BlockState identity.
            IdentityHashMap<BlockState, Integer> paletteIds = new IdentityHashMap<>();
            List<BlockState> palette = new ArrayList<>();
            int index = 0;
            for (Long2ObjectMap.Entry<BlockState> entry : statesByPosition.long2ObjectEntrySet()) {
                BlockState state = entry.getValue();
                // The lookup is by identity, so two distinct but equal BlockState objects would
                // get separate slots.
                Integer stateId = paletteIds.get(state);
                if (stateId == null) {
                    stateId = palette.size();
                    paletteIds.put(state, stateId);
                    palette.add(state);
                }
                positions[index] = entry.getLongKey();
                stateIds[index] = stateId;
                index++;
            }
            return new CoveredBlockStorage(positions, stateIds,
                    palette.toArray(new BlockState[0]), new CompoundTag[palette.size()]);
        }

        /**
         * Any null input or an empty palette yields EMPTY. Pairs past the shorter of the two
         * arrays are ignored, and out-of-range ids are dropped in two passes: one to size the
         * arrays, one to fill them. For example, a palette of 2 with ids [0, 5, 1, -1] keeps
         * entries 0 and 2 with ids [0, 1]. Palette slots that no entry uses are still kept and
         * saved.
         */
        static CoveredBlockStorage fromSerialized(ListTag paletteTag, long[] sourcePositions, int[] sourceStateIds) {
            if (paletteTag == null || paletteTag.isEmpty() || sourcePositions == null || sourceStateIds == null) {
                return EMPTY;
            }
            CompoundTag[] serializedPalette = new CompoundTag[paletteTag.size()];
            for (int i = 0; i < paletteTag.size(); i++) {
                // Palette compounds are kept by reference, without copying.
                serializedPalette[i] = paletteTag.getCompound(i);
            }

            int sourceCount = Math.min(sourcePositions.length, sourceStateIds.length);
            int validCount = 0;
            for (int i = 0; i < sourceCount; i++) {
                if (sourceStateIds[i] >= 0 && sourceStateIds[i] < serializedPalette.length) {
                    validCount++;
                }
            }
            if (validCount == 0) {
                return EMPTY;
            }

            long[] positions = new long[validCount];
            int[] stateIds = new int[validCount];
            int targetIndex = 0;
            for (int i = 0; i < sourceCount; i++) {
                int stateId = sourceStateIds[i];
                // Entries with out-of-range state ids are skipped.
                if (stateId >= 0 && stateId < serializedPalette.length) {
                    positions[targetIndex] = sourcePositions[i];
                    stateIds[targetIndex] = stateId;
                    targetIndex++;
                }
            }

            // The runtime palette is all null, so every state is parsed from its tag on demand.
            return new CoveredBlockStorage(positions, stateIds,
                    new BlockState[serializedPalette.length], serializedPalette);
        }

        /**
         * Merges state compounds by equals through a HashMap, so structurally equal tags from
         * different entries share one slot. For example, entries with states a, b, a give palette
         * [a, b] and ids [0, 1, 0]. Tags are referenced from the list, not copied.
         */
        static CoveredBlockStorage fromLegacy(ListTag list) {
            if (list == null || list.isEmpty()) {
                return EMPTY;
            }
            long[] positions = new long[list.size()];
            int[] stateIds = new int[list.size()];
            Map<CompoundTag, Integer> paletteIds = new HashMap<>();
            List<CompoundTag> palette = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                CompoundTag coveredTag = list.getCompound(i);
                CompoundTag stateTag = coveredTag.getCompound("state");
                Integer stateId = paletteIds.get(stateTag);
                if (stateId == null) {
                    stateId = palette.size();
                    paletteIds.put(stateTag, stateId);
                    palette.add(stateTag);
                }
                positions[i] = coveredTag.getLong("pos");
                stateIds[i] = stateId;
            }
            CompoundTag[] serializedPalette = palette.toArray(new CompoundTag[0]);
            return new CoveredBlockStorage(positions, stateIds,
                    new BlockState[serializedPalette.length], serializedPalette);
        }

        /**
         * Runtime states and serialized tags share one slot numbering. Each new slot appends to
         * both lists, putting null in the one it does not use. For example, blocks with state s,
         * tag t and state s give slots 0 = (s, null) and 1 = (null, t), with ids [0, 1, 0]. A
         * runtime state and a tag describing the same block stay in separate slots.
         */
        static CoveredBlockStorage fromBlocks(List<CoveredBlock> blocks) {
            if (blocks == null || blocks.isEmpty()) {
                return EMPTY;
            }
            long[] positions = new long[blocks.size()];
            int[] stateIds = new int[blocks.size()];
            IdentityHashMap<BlockState, Integer> runtimeIds = new IdentityHashMap<>();
            Map<CompoundTag, Integer> serializedIds = new HashMap<>();
            List<BlockState> runtimePalette = new ArrayList<>();
            List<CompoundTag> serializedPalette = new ArrayList<>();

            for (int i = 0; i < blocks.size(); i++) {
                CoveredBlock block = blocks.get(i);
                positions[i] = block.packedPos;
                Integer stateId;
                // A block holding a runtime state is deduplicated by identity; otherwise its tag
                // is deduplicated by equals.
                if (block.state != null) {
                    stateId = runtimeIds.get(block.state);
                    if (stateId == null) {
                        stateId = runtimePalette.size();
                        runtimeIds.put(block.state, stateId);
                        runtimePalette.add(block.state);
                        serializedPalette.add(null);
                    }
                }
                else {
                    stateId = serializedIds.get(block.stateTag);
                    if (stateId == null) {
                        stateId = serializedPalette.size();
                        serializedIds.put(block.stateTag, stateId);
                        runtimePalette.add(null);
                        serializedPalette.add(block.stateTag);
                    }
                }
                stateIds[i] = stateId;
            }

            return new CoveredBlockStorage(positions, stateIds,
                    runtimePalette.toArray(new BlockState[0]),
                    serializedPalette.toArray(new CompoundTag[0]));
        }

        int size() {
            return this.positions.length;
        }

        boolean isEmpty() {
            return this.positions.length == 0;
        }

        BlockPos getPos(int index) {
            return BlockPos.of(this.positions[index]);
        }

        /**
         * Tries the runtime slot first. A serialized slot is parsed again on every call, because
         * nothing is written back into runtimePalette.
         */
        BlockState getState(int index, HolderGetter<Block> holderGetter) {
            int stateId = this.stateIds[index];
            BlockState runtimeState = this.runtimePalette[stateId];
            return runtimeState != null
                    ? runtimeState
                    : NbtUtils.readBlockState(holderGetter, this.serializedPalette[stateId]);
        }

        /**
         * Builds the view once over the storage arrays, and each get wraps the slot's state or tag
         * in a new CoveredBlock. A tag-backed result shares the palette's own compound with every
         * entry of that slot, since take does not copy it.
         */
        List<CoveredBlock> asList() {
            return Collections.unmodifiableList(new AbstractList<>() {
                @Override
                public CoveredBlock get(int index) {
                    int stateId = stateIds[index];
                    BlockState runtimeState = runtimePalette[stateId];
                    return runtimeState != null
                            ? CoveredBlock.takeState(positions[index], runtimeState)
                            : CoveredBlock.take(positions[index], serializedPalette[stateId]);
                }

                @Override
                public int size() {
                    return positions.length;
                }
            });
        }

        /**
         * Writes one palette compound per slot, turning runtime states into new tags and copying
         * serialized ones, so the output never shares compounds with the storage. Positions and
         * ids go out as arrays that the CompoundTag constructor reads back through fromSerialized.
         */
        void save(CompoundTag tag) {
            ListTag palette = new ListTag();
            for (int i = 0; i < this.runtimePalette.length; i++) {
                palette.add(this.runtimePalette[i] != null
                        ? NbtUtils.writeBlockState(this.runtimePalette[i])
                        : this.serializedPalette[i].copy());
            }
            tag.put("coveredBlockPalette", palette);
            tag.putLongArray("coveredBlockPositions", this.positions);
            tag.putIntArray("coveredBlockStateIds", this.stateIds);
        }
    }

    /** Connection-layer блок: позиция и сохранённый в NBT BlockState */
    public static class ConnectionBlock {
        private final BlockPos pos;
        private final CompoundTag stateTag;

        /**
         * Copies stateTag on entry, so later edits by the caller do not reach this block; stateTag
         * must be non-null.
         */
        public ConnectionBlock(BlockPos pos, CompoundTag stateTag) {
            this.pos = pos;
            this.stateTag = stateTag.copy();
        }

        public BlockPos getPos() {
            return pos;
        }

        public CompoundTag getStateTag() {
            // Returns the stored copy itself, so changes made through it alter what save writes.
            return stateTag;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            // Copies again, so the saved tag and the held one stay independent.
            tag.put("state", stateTag.copy());
            return tag;
        }

        public static ConnectionBlock load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            // A missing state key gives an empty compound, which the constructor then copies.
            CompoundTag stateTag = tag.getCompound("state");
            return new ConnectionBlock(pos, stateTag);
        }
    }

    /** Блок, занятый постройкой: позиция и состояние. */
    public static class CoveredBlock {
        /**
         * Holds either a state tag or a runtime BlockState; each constructor sets exactly one of
         * them and leaves the other null.
         */
        private final long packedPos;
        private final CompoundTag stateTag;
        private final BlockState state;

        public CoveredBlock(BlockPos pos, CompoundTag stateTag) {
            // Copies the tag, unlike take; pos and stateTag must be non-null.
            this(pos.asLong(), stateTag, true);
        }

        private CoveredBlock(long packedPos, CompoundTag stateTag, boolean copyStateTag) {
            this.packedPos = packedPos;
            this.stateTag = copyStateTag ? stateTag.copy() : stateTag;
            this.state = null;
        }

        private CoveredBlock(long packedPos, BlockState state) {
            this.packedPos = packedPos;
            this.stateTag = null;
            this.state = state;
        }

        /** Создаёт запись, принимая уже сериализованный NBT без повторного копирования. */
        static CoveredBlock take(long packedPos, CompoundTag stateTag) {
            return new CoveredBlock(packedPos, stateTag, false);
        }

        static CoveredBlock takeState(long packedPos, BlockState state) {
            return new CoveredBlock(packedPos, state);
        }

        public BlockPos getPos() {
            return BlockPos.of(this.packedPos);
        }

        public CompoundTag getStateTag() {
            // A runtime-state block builds a fresh tag on every call, whereas a tag-backed block
            // hands out its stored tag.
            return this.stateTag != null ? this.stateTag : NbtUtils.writeBlockState(this.state);
        }

        public BlockState getState(HolderGetter<Block> holderGetter) {
            // Only tag-backed blocks use holderGetter, and their state is parsed on every call.
            return this.state != null ? this.state : NbtUtils.readBlockState(holderGetter, this.stateTag);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", this.packedPos);
            // Always writes a tag the caller owns: either a copy of the stored tag or a newly
            // written state.
            tag.put("state", this.stateTag != null ? this.stateTag.copy() : NbtUtils.writeBlockState(this.state));
            return tag;
        }

        public static CoveredBlock load(CompoundTag tag) {
            CompoundTag stateTag = tag.getCompound("state");
            // Goes through take, so the compound from the loaded tag is kept by reference and
            // shared with that tag.
            return take(tag.getLong("pos"), stateTag);
        }
    }
}
