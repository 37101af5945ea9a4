/*
 * Holds a captured structure as 16x16x16 sections keyed by section coordinates, together with
 * entities, block statistics, placement metadata and generation settings. Templates are created
 * only by Builder.build. Callers add non-air blocks either by relative position, which addBlock
 * splits into section and local index, or directly by section and packed index through
 * addSectionBlock; each write also updates blockCount and totalBlocks. TemplateChunk tracks its
 * own non-air count and stores tile data per local index, creating that storage only when first
 * needed. The built template takes the builder's block, entity and count collections as they are,
 * while custom attributes are deep-copied into an unmodifiable map.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.spawn.SpawnPointBlock;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * HYW 结构模板数据类
 */
public class HywStructureTemplate {
    private static final int CHUNK_SIZE = 16;
    
    // 基本信息
    private final String name;
    private final String category;  // 建筑分类
    private final String description;
    private final BlockPos size;
    private final BlockPos entrance;  // 入口点（相对坐标）
    private final long createdTime;
    private final String author;
    private final float playerYaw;  // 放置方块时玩家面对的视线方向（0=南 90=西 180=北 270=东）
    
    // 主要数据：按区块组织的方块
    private final Map<ChunkPos, TemplateChunk> chunks;
    
    // 实体数据（可选）
    private final List<EntityData> entities;
    
    // 统计信息
    private final Map<String, Integer> blockCount;
    private final int totalBlocks;
    private final boolean includeEntities;
    private final boolean includeBlockData;
    private final boolean hasMirrorVersion;
    
    // 生成控制属性
    private final boolean enableGeneration;      // 是否启用生成
    private final int generationWeight;          // 生成权重
    private final int connectionLayerDepth;      // 连接层深度
    private final int minGenerationHeight;       // 最小生成高度
    private final int maxGenerationHeight;       // 最大生成高度
    private final boolean generateOnSurface;     // 是否生成在地表
    private final Map<String, JsonElement> customAttributes;
    
    /**
     * 区块位置
     */
    public static class ChunkPos {
        /**
         * Section coordinates, that is relative block coordinates divided by 16. Equality and
         * hashing over all three fields let it serve as the section map key.
         */
        public final int x, y, z;
        
        public ChunkPos(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ChunkPos chunkPos = (ChunkPos) obj;
            return x == chunkPos.x && y == chunkPos.y && z == chunkPos.z;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(x, y, z);
        }
    }
    
    /**
     * 模板区块 - 存储16x16x16区域的方块
     */
    public static class TemplateChunk {
        // 使用长度为 4096 的数组存储 BlockState
        private final BlockState[] blocks;
        // 按局部索引存储方块实体数据（如生成点）
        private Int2ObjectOpenHashMap<CompoundTag> tileData;
        // 缓存非空气方块数量
        private int nonAirCount;
        
        /**
         * All 4096 slots start null, which setBlock and the non-air count treat the same as air.
         */
        public TemplateChunk() {
            this.blocks = new BlockState[4096];
            this.nonAirCount = 0;
        }

        /**
         * Each local coordinate must be in 0..15; they are packed by localIndex.
         */
        public void setBlock(int x, int y, int z, BlockState block, CompoundTag nbt) {
            setBlock(localIndex(x, y, z), block, nbt);
        }

        /**
         * Tile data follows the block: a null nbt deletes any entry left at that index by an
         * earlier block, and the map is created only on the first non-null nbt. The counter
         * changes only when a slot switches between air-or-null and non-air, so overwriting stone
         * with oak leaves it unchanged.
         */
        public void setBlock(int index, BlockState block, CompoundTag nbt) {
            BlockState old = blocks[index];
            blocks[index] = block;
            if (nbt != null) {
                if (tileData == null) {
                    tileData = new Int2ObjectOpenHashMap<>();
                }
                tileData.put(index, nbt);
            } else if (tileData != null) {
                tileData.remove(index);
            }
            boolean oldNonAir = old != null && !old.isAir();
            boolean newNonAir = block != null && !block.isAir();
            if (!oldNonAir && newNonAir) {
                nonAirCount++;
            } else if (oldNonAir && !newNonAir) {
                nonAirCount--;
            }
        }

        public BlockState getBlock(int x, int y, int z) {
            return blocks[localIndex(x, y, z)];
        }

        /**
         * The index is the packed value from localIndex; values outside 0..4095 throw from the
         * array access.
         */
        public BlockState getBlock(int index) {
            return blocks[index];
        }

        public CompoundTag getTileData(int x, int y, int z) {
            return getTileData(localIndex(x, y, z));
        }

        public CompoundTag getTileData(int index) {
            return tileData == null ? null : tileData.get(index);
        }

        /**
         * Cached by setBlock, so isEmpty is constant time and true for a section holding only air
         * or nothing.
         */
        public int getNonAirCount() { return nonAirCount; }
        public boolean isEmpty() { return nonAirCount == 0; }

        /**
         * Packs y into bits 8-11, z into bits 4-7 and x into bits 0-3. For example, x=1, y=3, z=8
         * gives 768 + 128 + 1 = 897.
         */
        public static int localIndex(int x, int y, int z) {
            return (y << 8) | (z << 4) | x;
        }
    }
    
    /**
     * 实体数据
     */
    public static class EntityData {
        public final String entityType;
        public final BlockPos relativePos;
        public final CompoundTag nbt;
        
        public EntityData(String entityType, BlockPos relativePos, CompoundTag nbt) {
            this.entityType = entityType;
            this.relativePos = relativePos;
            this.nbt = nbt;
        }
    }
    
    /**
     * Block sections, entities and counts are taken by reference from the builder, so builder
     * calls made after build also change this template. Only custom attributes are copied.
     */
    private HywStructureTemplate(Builder builder) {
        this.name = builder.name;
        this.category = builder.category;
        this.description = builder.description;
        this.size = builder.size;
        this.entrance = builder.entrance;
        this.createdTime = builder.createdTime;
        this.author = builder.author;
        this.playerYaw = builder.playerYaw;
        this.chunks = builder.chunks;
        this.entities = builder.entities;
        this.blockCount = builder.blockCount;
        this.totalBlocks = builder.totalBlocks;
        this.includeEntities = builder.includeEntities;
        this.includeBlockData = builder.includeBlockData;
        this.hasMirrorVersion = builder.hasMirrorVersion;
        this.enableGeneration = builder.enableGeneration;
        this.generationWeight = builder.generationWeight;
        this.connectionLayerDepth = builder.connectionLayerDepth;
        this.minGenerationHeight = builder.minGenerationHeight;
        this.maxGenerationHeight = builder.maxGenerationHeight;
        this.generateOnSurface = builder.generateOnSurface;
        this.customAttributes = Collections.unmodifiableMap(cloneAttributes(builder.customAttributes));
    }
    
    // Getters
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getDescription() { return description; }
    public BlockPos getSize() { return size; }
    public BlockPos getEntrance() { return entrance; }
    public long getCreatedTime() { return createdTime; }
    public String getAuthor() { return author; }
    public float getPlayerYaw() { return playerYaw; }
    public Map<ChunkPos, TemplateChunk> getChunks() { return chunks; }
    public List<EntityData> getEntities() { return entities; }
    public Map<String, Integer> getBlockCount() { return blockCount; }
    public int getTotalBlocks() { return totalBlocks; }
    public boolean includesEntities() { return includeEntities; }

    /**
     * 模板是否会在构建时生成任何实体数据。
     * 城门即使未开启通用实体存储，也会被保留。
     */
    public boolean hasEntityData() {
        // Also true without includeEntities when addEntity accepted a castle-gate entity, because
        // those are stored regardless of the flag.
        return includeEntities || !entities.isEmpty();
    }
    public boolean includesBlockData() { return includeBlockData; }
    public boolean hasMirrorVersion() { return hasMirrorVersion; }
    public boolean isGenerationEnabled() { return enableGeneration; }
    public int getGenerationWeight() { return generationWeight; }
    public int getConnectionLayerDepth() { return connectionLayerDepth; }
    public int getMinGenerationHeight() { return minGenerationHeight; }
    public int getMaxGenerationHeight() { return maxGenerationHeight; }
    public boolean isGenerateOnSurface() { return generateOnSurface; }

    /**
     * Keys are the normalised names produced by putAttribute, in the order they were first
     * inserted.
     */
    public Map<String, JsonElement> getCustomAttributes() { return customAttributes; }

    public BlockState getBlockAt(BlockPos pos) {
        // Splits the relative position the same way addBlock stored it: (17, 3, 40) looks up
        // section (1, 0, 2) at local (1, 3, 8). Returns null when no section exists there, and a
        // slot that was never written also reads as null rather than air.
        ChunkPos cp = new ChunkPos(pos.getX() / 16, pos.getY() / 16, pos.getZ() / 16);
        TemplateChunk chunk = chunks.get(cp);
        if (chunk == null) return null;
        
        return chunk.getBlock(pos.getX() % 16, pos.getY() % 16, pos.getZ() % 16);
    }
    
    /**
     * 构建器
     */
    public static class Builder {
        private final String name;
        private final BlockPos size;
        private String category = "未分类";
        private String description = "";
        private BlockPos entrance = BlockPos.ZERO;
        /**
         * Defaults to the time the builder was created, unless setCreatedTime replaces it.
         */
        private long createdTime = System.currentTimeMillis();
        private String author = "Unknown";
        private float playerYaw = 0;
        private final Map<ChunkPos, TemplateChunk> chunks = new HashMap<>();
        private final List<EntityData> entities = new ArrayList<>();
        private final Map<String, Integer> blockCount = new HashMap<>();
        private int totalBlocks = 0;
        private boolean includeEntities = false;
        private boolean includeBlockData = false;
        private boolean hasMirrorVersion = false;
        
        // 生成控制默认值
        private boolean enableGeneration = false;        // 默认不启用生成
        private int generationWeight = 1;                // 默认权重为1
        private int connectionLayerDepth = 10;           // 默认连接层深度为10
        private int minGenerationHeight = -64;           // 默认最小高度
        private int maxGenerationHeight = 320;           // 默认最大高度
        private boolean generateOnSurface = true;        // 默认生成在地表
        private final Map<String, JsonElement> customAttributes = new LinkedHashMap<>();
        
        /**
         * name and size are fixed here; every other field has a default and can be changed through
         * the setters.
         */
        public Builder(String name, BlockPos size) {
            this.name = name;
            this.size = size;
        }
        
        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }
        
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }
        
        public Builder setEntrance(BlockPos entrance) {
            this.entrance = entrance;
            return this;
        }
        
        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder setPlayerYaw(float playerYaw) {
            this.playerYaw = playerYaw;
            return this;
        }
        
        public Builder setIncludeEntities(boolean include) {
            this.includeEntities = include;
            return this;
        }
        
        public Builder setIncludeBlockData(boolean include) {
            this.includeBlockData = include;
            return this;
        }
        
        public Builder setHasMirrorVersion(boolean hasMirror) {
            this.hasMirrorVersion = hasMirror;
            return this;
        }
        
        public Builder setEnableGeneration(boolean enable) {
            this.enableGeneration = enable;
            return this;
        }
        
        public Builder setGenerationWeight(int weight) {
            this.generationWeight = weight;
            return this;
        }
        
        public Builder setConnectionLayerDepth(int depth) {
            this.connectionLayerDepth = depth;
            return this;
        }
        
        public Builder setMinGenerationHeight(int height) {
            this.minGenerationHeight = height;
            return this;
        }
        
        public Builder setMaxGenerationHeight(int height) {
            this.maxGenerationHeight = height;
            return this;
        }
        
        public Builder setGenerateOnSurface(boolean generateOnSurface) {
            this.generateOnSurface = generateOnSurface;
            return this;
        }

        public Builder putAttribute(String key, JsonElement value) {
            // A key that normalises to null or names a removed attribute is dropped silently, and
            // the value is normalised for its key. A repeated key overwrites the value but keeps
            // its first position in the LinkedHashMap.
            String canonicalKey = TemplateAttributes.normaliseKey(key);
            if (canonicalKey != null && !TemplateAttributes.isRemovedAttribute(canonicalKey)) {
                this.customAttributes.put(canonicalKey, TemplateAttributes.normaliseValue(canonicalKey, value));
            }
            return this;
        }

        public Builder putAllAttributes(Map<String, JsonElement> attrs) {
            if (attrs != null) {
                // Each entry goes through putAttribute, so the same normalisation and filtering
                // apply.
                attrs.forEach(this::putAttribute);
            }
            return this;
        }
        
        public Builder addBlock(BlockPos pos, BlockState state, CompoundTag nbt) {
            // Air is never stored, so totalBlocks and blockCount count only non-air blocks.
            if (state.isAir()) return this;
            
            // The position splits into section coordinates by division by 16 and local coordinates
            // by remainder, matching getBlockAt.
            ChunkPos cp = new ChunkPos(
                pos.getX() / 16,
                pos.getY() / 16,
                pos.getZ() / 16
            );
            
            TemplateChunk chunk = chunks.computeIfAbsent(cp, k -> new TemplateChunk());
            
            // 生成点方块始终存储 TileData，其余方块仅在启用方块数据时存储。
            boolean storeTileData = this.includeBlockData || state.getBlock() instanceof SpawnPointBlock;
            
            // 调试：添加日志记录生成点的 NBT 存入情况
            if (storeTileData && state.getBlock() instanceof SpawnPointBlock && HywLogger.ENABLE_BUILD_TEMPLATE_LOG) {
                HywLogger.LOGGER.info("模板构建 | 写入生成点到模板 pos={} tileDataPresent={} keys={}", 
                    pos, nbt != null, nbt != null ? nbt.getAllKeys() : "null");
            }
            
            BlockState old = chunk.getBlock(pos.getX() % 16, pos.getY() % 16, pos.getZ() % 16);
            if (old != null && !old.isAir()) {
                blockCount.computeIfPresent(old.getBlock().getDescriptionId(), (k, v) -> v > 1 ? v - 1 : null);
                totalBlocks--;
            }
            
            // Tile data is decided by the same rule as in addSectionBlock, so a spawn point keeps
            // its nbt even with block data disabled.
            chunk.setBlock(
                pos.getX() % 16,
                pos.getY() % 16,
                pos.getZ() % 16,
                state,
                storeTileData ? nbt : null
            );
            
            // 统计方块类型
            String blockName = state.getBlock().getDescriptionId();
            // Counts are keyed by the block's description id, so different states of one block
            // share a single count.
            blockCount.merge(blockName, 1, Integer::sum);
            totalBlocks++;
            
            return this;
        }

        /**
         * 直接按区块段写入方块，避免构建器为每个方块重复计算区块坐标。
         */
        public Builder addSectionBlock(int sectionX, int sectionY, int sectionZ, int index,
                BlockState state, CompoundTag nbt) {
            // Same result as addBlock for a block whose section and packed local index are already
            // known; the index comes from TemplateChunk.localIndex.
            return addSectionBlock(getOrCreateSection(sectionX, sectionY, sectionZ), index, state, nbt);
        }

        /**
         * 返回或创建内部 16^3 区块对象，调用方可复用该句柄。
         */
        public TemplateChunk getOrCreateSection(int sectionX, int sectionY, int sectionZ) {
            // The returned section is the builder's live object, so blocks written into it
            // directly with setBlock bypass blockCount and totalBlocks.
            return this.chunks.computeIfAbsent(new ChunkPos(sectionX, sectionY, sectionZ), key -> new TemplateChunk());
        }

        /**
         * 向一个已经确定划分到该区块的方块写入。
         */
        public Builder addSectionBlock(TemplateChunk section, int index,
                BlockState state, CompoundTag nbt) {
            // Null and air states are skipped and leave the counts unchanged.
            if (state == null || state.isAir()) {
                return this;
            }
            boolean storeTileData = this.includeBlockData || state.getBlock()
                    instanceof SpawnPointBlock;
            // Tile data is kept for every block when block data is enabled, otherwise only for
            // spawn points. Other blocks pass null, which also clears any tile data already at
            // that index.
            BlockState old = section.getBlock(index);
            if (old != null && !old.isAir()) {
                this.blockCount.computeIfPresent(old.getBlock().getDescriptionId(), (k, v) -> v > 1 ? v - 1 : null);
                this.totalBlocks--;
            }
            section.setBlock(index, state, storeTileData ? nbt : null);
            String blockName = state.getBlock().getDescriptionId();
            this.blockCount.merge(blockName, 1, Integer::sum);
            this.totalBlocks++;
            return this;
        }
        
        public Builder addEntity(String type, BlockPos pos, CompoundTag nbt) {
            // 只有启用实体数据时才添加
            // 但城门实体例外
            if (this.includeEntities || TemplateEntityNbtHelper.isCastleGate(type)) {
                entities.add(new EntityData(type, pos, nbt));
            }
            return this;
        }

        public Builder copyContentFrom(HywStructureTemplate base) {
            if (base == null) {
                return this;
            }

            // Section, entity and count objects are shared rather than copied, so writing into a
            // copied section also changes base. totalBlocks is replaced, not added to, so call
            // this before adding blocks or their earlier count is overwritten.
            this.chunks.putAll(base.chunks);
            this.entities.addAll(base.entities);
            this.blockCount.putAll(base.blockCount);
            this.totalBlocks = base.totalBlocks;
            return this;
        }
        
        public HywStructureTemplate build() {
            return new HywStructureTemplate(this);
        }
    }

    private static Map<String, JsonElement> cloneAttributes(Map<String, JsonElement> source) {
        // Keeps insertion order. Null values become JsonNull, and every value is deep-copied so
        // later changes to the builder's elements do not reach the template.
        Map<String, JsonElement> target = new LinkedHashMap<>();
        if (source != null) {
            source.forEach((key, value) -> target.put(key, cloneJsonElement(value)));
        }
        return target;
    }

    private static JsonElement cloneJsonElement(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value.deepCopy();
    }
}
