/*
 * Places the members of a structure group around an anchor and works out which chunks those
 * placements cover. candidate gives each member a repeatable position and rotation.
 * planningVisibilityMembers runs each candidate through the placement bounds and the template's
 * padding to get a rectangle of chunks per member, and the other planning methods flatten those
 * rectangles. discoveryRadiusBlocks gives a block radius that covers every member at any rotation
 * and distance. A member is skipped when TemplateManager has no metadata for it or no bounds can
 * be computed.
 */
package minelio.hundred_years_war.main.generation.group;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.generation.StructurePosition;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureGroupLayout {
    private StructureGroupLayout() {}

    /**
     * The anchor is the member's placement origin, and rotation is in degrees as a multiple of 90.
     */
    public record Candidate(BlockPos anchor, int rotation) {}

    public static Candidate candidate(StructureGroupDefinition definition, StructurePosition anchor, int memberIndex) {
        return candidate(definition, anchor, memberIndex, 0);
    }

    public static Candidate candidate(StructureGroupDefinition definition, StructurePosition anchor, int memberIndex, int attempt) {
        // Member 0 always sits exactly on the group anchor with the anchor's rotation, so attempt
        // has no effect on it.
        if (memberIndex == 0) return new Candidate(anchor.getPosition(), anchor.getRotation());
        // Deterministic per anchor seed, member and attempt
        Random random = new Random(anchor.getGenerationSeed() + (-7046029254386353131L * (memberIndex * 65L + attempt)));
        // The angle is uniform in [0, 2π) and the distance is uniform between minDistance and
        // maxDistance. For example, with min 20, max 40 and draws 0.25 then 0.5, the angle is π/2
        // and the distance 30, giving an offset of (0, 0, 30) after rounding.
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double distance = definition.minDistance() + random.nextDouble() * (definition.maxDistance() - definition.minDistance());
        // The rotation comes from the third draw, so reordering the draws would move every
        // existing member. The Y offset is always 0.
        return new Candidate(anchor.getPosition().offset(
                (int) Math.round(Math.cos(angle) * distance), 0,
                (int) Math.round(Math.sin(angle) * distance)), random.nextInt(4) * 90);
    }

    public static List<ChunkPos> planningVisibilityChunks(StructureGroupDefinition definition, StructurePosition anchor) {
        LinkedHashSet<ChunkPos> out = new LinkedHashSet<>();
        // The set removes chunks shared by overlapping members and keeps first-seen order. Passing
        // a null spawn means no member is excluded.
        for (List<ChunkPos> part : planningVisibilityParts(definition, anchor, null)) out.addAll(part);
        return List.copyOf(out);
    }

    public static List<List<ChunkPos>> planningVisibilityParts(
            StructureGroupDefinition definition, StructurePosition anchor, ChunkPos spawn) {
        return planningVisibilityParts(definition, anchor, spawn, 0, 0);
    }

    static List<List<ChunkPos>> planningVisibilityParts(
            StructureGroupDefinition definition, StructurePosition anchor, ChunkPos spawn,
            int firstMember, int firstAttempt) {
        return planningVisibilityMembers(definition, anchor, spawn, firstMember, firstAttempt).stream()
                .map(ChunkVisibilityManager.MemberPart::chunks).toList();
    }

    public static List<ChunkVisibilityManager.MemberPart> planningVisibilityMembers(
            StructureGroupDefinition definition, StructurePosition anchor, ChunkPos spawn,
            int firstMember, int firstAttempt) {
        List<ChunkVisibilityManager.MemberPart> out = new ArrayList<>();
        // firstMember lets a caller resume partway through the group. Only that first member uses
        // firstAttempt, and later members use attempt 0.
        for (int i = firstMember; i < definition.templates().size(); i++) {
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(definition.templates().get(i));
            if (metadata == null) continue;
            // + binds tighter than >>, so this is (max(0, p) + 15) >> 4, the padding rounded up to
            // whole chunks. For example, 20 gives 35 >> 4 = 2, and 0 or a negative value gives 0.
            int padding = Math.max(0, metadata.getTerrainTransitionChunkPadding()) + 15 >> 4;
            Candidate candidate = candidate(definition, anchor, i, i == firstMember ? firstAttempt : 0);
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                    candidate.anchor(), candidate.rotation(), metadata);
            if (bounds == null) continue;
            // floorDiv maps negative block coordinates to the right chunk, for example block -1 to
            // chunk -1 rather than 0.
            int minX = Math.floorDiv(bounds.minPos().getX(), 16) - padding;
            int minZ = Math.floorDiv(bounds.minPos().getZ(), 16) - padding;
            int maxX = Math.floorDiv(bounds.maxPos().getX(), 16) + padding;
            int maxZ = Math.floorDiv(bounds.maxPos().getZ(), 16) + padding;
            // Skip members whose chunk area comes within 10 chunks of spawn
            if (spawn != null && minX <= spawn.x + 10 && maxX >= spawn.x - 10
                    && minZ <= spawn.z + 10 && maxZ >= spawn.z - 10) continue;
            List<ChunkPos> chunks = new ArrayList<>();
            // The rectangle is inclusive on both ends. For example, X 3..5 and Z 0..1 gives 6
            // chunks.
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) chunks.add(new ChunkPos(x, z));
            out.add(new ChunkVisibilityManager.MemberPart(definition.templates().get(i), List.copyOf(chunks)));
        }
        return List.copyOf(out);
    }

    /**
     * Takes bounds at the origin for all four rotations and keeps the largest absolute X or Z
     * coordinate plus the raw padding plus 16. It then adds maxDistance rounded up. If no member
     * has metadata, the result is 16 + ceil(maxDistance). For example, an extent of 40 with
     * padding 8 gives 64, and with maxDistance 30.5 the result is 95.
     */
    public static int discoveryRadiusBlocks(StructureGroupDefinition definition) {
        int extent = 16;
        for (String id : definition.templates()) {
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(id);
            if (metadata == null) continue;
            for (int rotation = 0; rotation < 360; rotation += 90) {
                StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                        BlockPos.ZERO, rotation, metadata);
                if (bounds == null) continue;
                int memberExtent = Math.max(Math.max(Math.abs(bounds.minPos().getX()),
                        Math.abs(bounds.maxPos().getX())),
                        Math.max(Math.abs(bounds.minPos().getZ()), Math.abs(bounds.maxPos().getZ())));
                extent = Math.max(extent, memberExtent
                        + metadata.getTerrainTransitionChunkPadding() + 16);
            }
        }
        return extent + (int) Math.ceil(definition.maxDistance());
    }
}
