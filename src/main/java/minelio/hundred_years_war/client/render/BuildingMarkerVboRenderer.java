/*
 * Draws the building markers shown while the building tool, a placeholder block or a spawn point
 * (or the attribute tool) is held: an outline on every placeholder block and the facing marker of
 * every spawn point within MARKER_CHUNK_RADIUS chunks of the player. Placeholder positions are
 * scanned once per 16x16x16 section and cached under the section key; the packet mixins drop a
 * section's cache whenever a placeholder appears or disappears in it. Spawn points are read from
 * the loaded chunks' block entities each frame. While this renderer draws the spawn-point markers,
 * SpawnPointRenderer skips its own copy (shouldRenderSpawnPointVbo).
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.renderer.blockentity.SpawnPointRenderer;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public final class BuildingMarkerVboRenderer {
    private static final int MARKER_CHUNK_RADIUS = 4;
    /**
     * Sections above and below the player's section that are scanned for placeholders.
     */
    private static final int MARKER_SECTION_RADIUS_Y = 3;
    /**
     * How long after the last spawn-point draw SpawnPointRenderer keeps skipping its own marker;
     * covers the block-entity pass of the same frame whichever order the passes run in.
     */
    private static final long SPAWN_POINT_HANDOFF_NANOS = 250_000_000L;

    private static final Map<Long, List<BlockPos>> PLACEHOLDER_SECTIONS = new ConcurrentHashMap<>();
    private static ClientLevel cachedLevel;
    private static long lastSpawnPointRenderNanos = Long.MIN_VALUE / 2;

    private BuildingMarkerVboRenderer() {
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Player player, Vec3 cameraPos, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix, boolean renderPlaceholders, boolean renderSpawnPoints) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || player == null) {
            return;
        }
        if (level != cachedLevel) {
            PLACEHOLDER_SECTIONS.clear();
            cachedLevel = level;
        }
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        int centerX = SectionPos.blockToSectionCoord(player.getBlockX());
        int centerY = SectionPos.blockToSectionCoord(player.getBlockY());
        int centerZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        for (int chunkX = centerX - MARKER_CHUNK_RADIUS; chunkX <= centerX + MARKER_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = centerZ - MARKER_CHUNK_RADIUS; chunkZ <= centerZ + MARKER_CHUNK_RADIUS; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                if (renderPlaceholders) {
                    for (int sectionY = centerY - MARKER_SECTION_RADIUS_Y; sectionY <= centerY + MARKER_SECTION_RADIUS_Y; sectionY++) {
                        for (BlockPos pos : placeholders(level, chunkX, sectionY, chunkZ)) {
                            LevelRenderer.renderLineBox(poseStack, consumer, pos.getX() + 0.02D, pos.getY() + 0.02D, pos.getZ() + 0.02D,
                                    pos.getX() + 0.98D, pos.getY() + 0.98D, pos.getZ() + 0.98D, 0.75F, 0.35F, 1.0F, 1.0F);
                        }
                    }
                }
                if (renderSpawnPoints) {
                    for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
                            BlockPos pos = spawnPoint.getBlockPos();
                            poseStack.pushPose();
                            poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
                            SpawnPointRenderer.renderMarker(poseStack, consumer, spawnPoint.getSpawnYaw());
                            poseStack.popPose();
                        }
                    }
                }
            }
        }
        poseStack.popPose();
        if (renderSpawnPoints) {
            lastSpawnPointRenderNanos = System.nanoTime();
        }
    }

    public static void invalidatePlaceholderSection(long sectionKey) {
        PLACEHOLDER_SECTIONS.remove(sectionKey);
    }

    public static boolean shouldRenderSpawnPointVbo() {
        return System.nanoTime() - lastSpawnPointRenderNanos < SPAWN_POINT_HANDOFF_NANOS;
    }

    private static List<BlockPos> placeholders(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        List<BlockPos> cached = PLACEHOLDER_SECTIONS.get(key);
        if (cached != null) {
            return cached;
        }
        int minY = SectionPos.sectionToBlockCoord(sectionY);
        if (minY + 16 <= level.getMinBuildHeight() || minY >= level.getMaxBuildHeight()) {
            PLACEHOLDER_SECTIONS.put(key, List.of());
            return List.of();
        }
        Block placeholder = ModBlocks.PLACEHOLDER_BLOCK.get();
        List<BlockPos> found = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minX = SectionPos.sectionToBlockCoord(sectionX);
        int minZ = SectionPos.sectionToBlockCoord(sectionZ);
        for (int y = minY; y < minY + 16; y++) {
            for (int z = minZ; z < minZ + 16; z++) {
                for (int x = minX; x < minX + 16; x++) {
                    if (level.getBlockState(cursor.set(x, y, z)).is(placeholder)) {
                        found.add(cursor.immutable());
                    }
                }
            }
        }
        List<BlockPos> result = List.copyOf(found);
        PLACEHOLDER_SECTIONS.put(key, result);
        return result;
    }
}
