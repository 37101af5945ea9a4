/*
 * Deterministically assigns at most one structure to each 128-block grid cell from the world seed
 * and the cell coordinates. The constructor builds a weighted template pool sorted by template ID.
 * getStructureAt seeds a Random per cell and draws, in a fixed order, an anchor offset, a template
 * chosen by weight among those allowed in the anchor biome, a rotation and a generation seed. The
 * range queries convert chunk bounds to grid cells and call getStructureAt for each cell, so the
 * same seed and pool always give the same layout.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * 结构位置生成器
 * 确定性算法：基于世界种子和网格坐标随机生成结构位置
 */
public class StructureLocationGenerator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureLocationGenerator.class);
    
    // 网格大小（方块）
    private static final int GRID_SIZE = 128;
    
    /**
     * Only returned by its getter; passesGenerationProbability does not read it.
     */
    private static final double GENERATION_PROBABILITY = 1.0;
    
    private final long worldSeed;
    private final ServerLevel level;
    
    // 加权模板池
    private final List<WeightedTemplate> weightedTemplates;
    /**
     * Sum over the whole pool regardless of biome; selection recomputes the biome-filtered total
     * on each call.
     */
    private final int totalWeight;
    
    /**
     * 加权模板条目
     */
    private static class WeightedTemplate {
        final String templateId;
        final TemplateMetadata metadata;
        final int weight;
        /**
         * Copied once so biome checks read fixed sets instead of querying metadata on every draw.
         */
        final Set<ResourceLocation> biomeBlacklist;
        final Set<ResourceLocation> biomeWhitelist;
        
        WeightedTemplate(String templateId, TemplateMetadata metadata, int weight) {
            this.templateId = templateId;
            this.metadata = metadata;
            this.weight = weight;
            this.biomeBlacklist = Set.copyOf(metadata.getBiomeBlacklist());
            this.biomeWhitelist = Set.copyOf(metadata.getBiomeWhitelist());
        }

        /**
         * A null biome ID matches every template, and the blacklist wins over the whitelist. An
         * empty whitelist allows every biome not blacklisted; e.g. plains on both lists is
         * rejected.
         */
        boolean matchesAnchorBiome(ResourceLocation biomeId) {
            if (biomeId == null) {
                return true;
            }
            if (biomeBlacklist.contains(biomeId)) {
                return false;
            }
            return biomeWhitelist.isEmpty() || biomeWhitelist.contains(biomeId);
        }
    }
    
    /**
     * 构造函数
     */
    public StructureLocationGenerator(ServerLevel level) {
        this.level = level;
        this.worldSeed = level.getSeed();
        
        // 从 TemplateManager 获取所有启用生成的模板
        List<WeightedTemplate> templates = new ArrayList<>();
        int totalW = 0;
        
        // Sorting by ID makes pool order, and therefore which template each random draw picks,
        // independent of the manager's iteration order; null entries sort under an empty key and
        // are then skipped.
        List<TemplateMetadata> metadataPool = new ArrayList<>(TemplateManager.getInstance().getAllMetadata());
        metadataPool.sort(Comparator.comparing(
                metadata -> metadata == null ? "" : String.valueOf(metadata.getTemplateId())
        ));
        for (TemplateMetadata metadata : metadataPool) {
            if (metadata == null || metadata.isResourceTemplate()) {
                continue;
            }
            String templateId = metadata.getTemplateId();
            // A group anchor uses the group's weight and is kept even if its own generation is
            // disabled; templates that are only group members are never added on their own.
            StructureGroupDefinition group = StructureGroupConfig.anchor(templateId);
            int weight = group == null ? metadata.getGenerationWeight() : group.weight();
            if (weight <= 0) continue;
            if (group == null
                    && (StructureGroupConfig.isMember(templateId) || !metadata.isGenerationEnabled())) {
                continue;
            }
            WeightedTemplate weightedTemplate = new WeightedTemplate(metadata.getTemplateId(), metadata, weight);
            templates.add(weightedTemplate);
            totalW += weight;
        }
        
        this.weightedTemplates = templates;
        this.totalWeight = totalW;
        
        LOGGER.info("Initialized structure generator with {} templates (total weight: {}, world seed: {})", 
                   templates.size(), totalW, worldSeed);
    }
    
    /**
     * 获取指定网格位置的结构（内部使用网格锚点）
     */
    public StructurePosition getStructureAt(int gridX, int gridZ) {
        // Returns before creating the Random, so an empty pool consumes no draws.
        if (weightedTemplates.isEmpty()) {
            return null;
        }

        // Draw order is part of the output: anchor X, anchor Z, template, rotation, then
        // generation seed. Reordering or adding draws shifts every cell's result.
        Random random = createGridRandom(gridX, gridZ);

        // The anchor falls anywhere inside the cell; e.g. gridX -1 gives anchorX in [-128, -1].
        int anchorX = gridX * GRID_SIZE + random.nextInt(GRID_SIZE);
        int anchorZ = gridZ * GRID_SIZE + random.nextInt(GRID_SIZE);

        // A biome that no template allows yields null, leaving the cell empty.
        WeightedTemplate selectedTemplate = selectTemplate(random, resolveBiomeId(new BlockPos(anchorX, 0, anchorZ)));
        if (selectedTemplate == null) {
            return null;
        }

        // One of 0, 90, 180 or 270 degrees.
        int rotation = random.nextInt(4) * 90;
        BlockPos position = centerTemplateOnAnchor(anchorX, anchorZ, selectedTemplate.metadata, rotation);
        boolean mirror = false;
        long generationSeed = random.nextLong();

        return new StructurePosition(position, selectedTemplate.templateId, rotation, mirror, generationSeed, anchorX, anchorZ);
    }

    /**
     * Since passesGenerationProbability always returns true, this is true exactly when the pool is
     * non-empty, even for cells whose biome filter leaves no template.
     */
    public boolean mayHaveStructureAt(int gridX, int gridZ) {
        return !weightedTemplates.isEmpty() && passesGenerationProbability(worldSeed, gridX, gridZ);
    }

    static boolean passesGenerationProbability(long worldSeed, int gridX, int gridZ) {
        // 总是判定可生成，不消耗 RNG。
        return true;
    }
    
    /**
     * 计算使模板 footprint 中心对准 anchor 时入口所在的位置（Y 固定为 0）。
     * 旋转叠加了玩家朝向吸附到 90° 后的角度。
     */
    private BlockPos centerTemplateOnAnchor(int anchorX, int anchorZ, TemplateMetadata metadata, int rotation) {
        // The result is the footprint origin, chosen so the footprint is centred on the anchor,
        // plus the entrance offset after rotation. E.g. size X 10 and Z 6 at a total rotation of
        // 90 gives a 6-by-10 footprint, so anchor (100, 200) gives origin (97, 195).
        BlockPos size = metadata.getSize();
        BlockPos entrance = metadata.getEntrance() == null ? BlockPos.ZERO : metadata.getEntrance();
        float normalizedPlayerYaw = StructurePlacementHelper.normalizeAngle(metadata.getPlayerYaw());
        // Snaps the saved yaw to the nearest quarter turn, e.g. a normalized yaw of 100 becomes
        // 90, which is added to the drawn rotation.
        int savedPlayerYawRotation = StructurePlacementHelper.normalizeRotation(
                Math.round(normalizedPlayerYaw / 90.0F) * 90
        );
        int totalRotation = StructurePlacementHelper.normalizeRotation(rotation + savedPlayerYawRotation);

        BlockPos rotatedEntrance = StructurePlacementHelper.rotatePosition(entrance, size, totalRotation);
        int unrotatedSizeX = size.getX();
        int unrotatedSizeZ = size.getZ();
        // At 90 or 270 degrees the footprint's X and Z extents swap.
        int footprintSizeX = (totalRotation % 180 == 0) ? unrotatedSizeX : unrotatedSizeZ;
        int footprintSizeZ = (totalRotation % 180 == 0) ? unrotatedSizeZ : unrotatedSizeX;

        // Integer division puts the extra block of an odd size on the positive side; e.g. a width
        // of 7 starts 3 blocks before the anchor.
        int originX = anchorX - footprintSizeX / 2;
        int originZ = anchorZ - footprintSizeZ / 2;
        // Y is always 0 here; the returned position carries only the horizontal placement.
        return new BlockPos(originX + rotatedEntrance.getX(), 0, originZ + rotatedEntrance.getZ());
    }
    
    /**
     * 获取网格范围内的所有结构位置
     * 
     * @param minChunkX 最小区块X
     * @param minChunkZ 最小区块Z
     * @param maxChunkX 最大区块X
     * @param maxChunkZ 最大区块Z
     * @return 结构位置列表
     */
    public List<StructurePosition> getStructuresInChunkRange(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        List<StructurePosition> structures = new ArrayList<>();
        
        // 计算对应的网格范围
        int minGridX = chunkToGrid(minChunkX);
        int minGridZ = chunkToGrid(minChunkZ);
        int maxGridX = chunkToGrid(maxChunkX);
        int maxGridZ = chunkToGrid(maxChunkZ);
        
        // 遍历网格
        for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
            for (int gridZ = minGridZ; gridZ <= maxGridZ; gridZ++) {
                StructurePosition structure = getStructureAt(gridX, gridZ);
                if (structure != null) {
                    structures.add(structure);
                }
            }
        }
        
        return structures;
    }
    
    /**
     * 获取指定区块周围的结构
     * 
     * @param centerChunkX 中心区块X
     * @param centerChunkZ 中心区块Z
     * @param chunkRadius 区块半径
     * @return 结构位置列表
     */
    public List<StructurePosition> getStructuresAroundChunk(int centerChunkX, int centerChunkZ, int chunkRadius) {
        return getStructuresInChunkRange(
            centerChunkX - chunkRadius,
            centerChunkZ - chunkRadius,
            centerChunkX + chunkRadius,
            centerChunkZ + chunkRadius
        );
    }
    
    /**
     * 获取指定位置周围的结构
     * 
     * @param centerPos 中心位置
     * @param blockRadius 方块半径
     * @return 结构位置列表
     */
    public List<StructurePosition> getStructuresAroundPosition(BlockPos centerPos, int blockRadius) {
        ChunkPos centerChunk = new ChunkPos(centerPos);
        // Adds one chunk to cover the remainder, e.g. a radius of 40 blocks becomes 2 + 1 = 3
        // chunks.
        int chunkRadius = (blockRadius / 16) + 1;
        return getStructuresAroundChunk(centerChunk.x, centerChunk.z, chunkRadius);
    }
    
    /**
     * 创建网格的确定性随机数生成器
     */
    private Random createGridRandom(int gridX, int gridZ) {
        return createGridRandom(worldSeed, gridX, gridZ);
    }

    private static Random createGridRandom(long worldSeed, int gridX, int gridZ) {
        long seed = worldSeed;
        // Separate large multipliers keep the X and Z contributions from mapping neighbouring
        // cells to the same seed.
        seed ^= (long) gridX * 341873128712L + (long) gridZ * 132897987541L;
        seed ^= 0x5DEECE66DL; // 加入额外的混淆
        return new Random(seed);
    }

    private ResourceLocation resolveBiomeId(BlockPos pos) {
        // Clamps sea level into the build range so the sampled Y is always a valid height.
        int sampleY = Mth.clamp(
                level.getSeaLevel(),
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 1
        );
        Holder<Biome> biomeHolder = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(sampleY),
                QuartPos.fromBlock(pos.getZ()),
                level.getChunkSource().randomState().sampler()
        );
        // A holder without a registry key yields null, which every template's biome check accepts.
        return biomeHolder.unwrapKey().map(key -> key.location()).orElse(null);
    }
    
    /**
     * 根据权重选择模板
     */
    private WeightedTemplate selectTemplate(Random random, ResourceLocation biomeId) {
        if (weightedTemplates.isEmpty() || totalWeight <= 0) {
            return null;
        }
        // The first pass sums the weights of the templates allowed in this biome; the second walks
        // the same order to the drawn value. E.g. with A=3 allowed, B=5 blacklisted and C=2
        // allowed, the total is 5: draws 0 to 2 pick A and draws 3 to 4 pick C.
        int allowedWeight = 0;
        for (WeightedTemplate template : weightedTemplates) {
            if (template.matchesAnchorBiome(biomeId)) {
                allowedWeight += template.weight;
            }
        }
        if (allowedWeight <= 0) {
            return null;
        }

        int randomWeight = random.nextInt(allowedWeight);
        int currentWeight = 0;
        
        for (WeightedTemplate template : weightedTemplates) {
            if (!template.matchesAnchorBiome(biomeId)) {
                continue;
            }
            currentWeight += template.weight;
            if (randomWeight < currentWeight) {
                return template;
            }
        }
        
        return null;
    }
    
    /**
     * 区块坐标转网格坐标
     */
    private int chunkToGrid(int chunkCoord) {
        // Uses the chunk's first block and floorDiv so negative chunks round down, e.g. chunk -1
        // gives block -16 and grid -1, and chunk 8 gives block 128 and grid 1.
        int blockCoord = chunkCoord * 16;
        return Math.floorDiv(blockCoord, GRID_SIZE);
    }
    
    /**
     * 获取网格大小
     */
    public static int getGridSize() {
        return GRID_SIZE;
    }
    
    /**
     * 获取生成概率
     */
    public static double getGenerationProbability() {
        return GENERATION_PROBABILITY;
    }
    
    /**
     * 获取启用的模板数量
     */
    public int getEnabledTemplateCount() {
        // Counts pool entries, including group anchors.
        return weightedTemplates.size();
    }
    
    /**
     * 获取总权重
     */
    public int getTotalWeight() {
        // Unfiltered total; the weight usable at a given biome may be smaller.
        return totalWeight;
    }
}
