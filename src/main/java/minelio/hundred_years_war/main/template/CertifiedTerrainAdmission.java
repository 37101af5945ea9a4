/*
 * Certifies that a probe accepted one exact natural-terrain placement of a named template, and
 * checks later construction steps against that placement. Instances are made only through
 * fromProbe or load, and both require the probe to authorize natural placement for the id, so
 * every certificate holds an authorizing probe. save writes the id and probe in the form load
 * reads back. validate runs validateRequest and then world height and border checks.
 * validatePreparedBounds and validateRequiredChunks compare the prepared block box and chunk set
 * with the stored placement.
 */
package minelio.hundred_years_war.main.template;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

/** Certificate that one exact natural-terrain placement of a template was accepted by a probe. */
public final class CertifiedTerrainAdmission {
    private final String templateId;
    private final ProbeResult probe;

    private CertifiedTerrainAdmission(String templateId, ProbeResult probe) {
        this.templateId = templateId;
        this.probe = probe;
    }

    /** Creates admission from an accepted probe, keeping a detached copy of it. */
    public static CertifiedTerrainAdmission fromProbe(String templateId, ProbeResult probe) {
        if (templateId == null || templateId.isBlank()
                || probe == null || !probe.authorizesNaturalPlacement(templateId)) {
            throw new IllegalArgumentException("Missing or stale seed-terrain certificate for " + templateId);
        }
        // The stored probe is rebuilt from its own saved tag, so only what ProbeResult.save writes
        // is kept in the certificate.
        return new CertifiedTerrainAdmission(templateId, ProbeResult.load(probe.save()));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("TemplateId", templateId);
        tag.put("Probe", probe.save());
        return tag;
    }

    /** Reconstructs admission from saved NBT; rejects absent, stale or incomplete certificates. */
    public static CertifiedTerrainAdmission load(CompoundTag tag) {
        // The type check makes a Probe entry of any non-compound type count as missing.
        if (tag == null || !tag.contains("Probe", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Missing saved seed-terrain certificate");
        }
        CompoundTag probe = tag.getCompound("Probe");
        CompoundTag placement = probe.getCompound("placement");
        // rotation and requiredChunks are checked on the raw tag, so a saved placement lacking
        // either field is rejected before the probe is loaded. A missing placement compound reads
        // as empty and fails these checks too.
        if (!ProbeResult.isCurrentCertificate(probe) || !placement.contains("rotation", Tag.TAG_INT)
                || !placement.contains("requiredChunks", Tag.TAG_LONG_ARRAY)) {
            throw new IllegalArgumentException("Incomplete or stale saved seed-terrain certificate");
        }
        // Going through fromProbe repeats the authorization check against the saved id, so a blank
        // or mismatched TemplateId is also rejected.
        return fromProbe(tag.getString("TemplateId"), ProbeResult.load(probe));
    }

    /** Checks that the request matches the certified template, entrance, rotation, bounds and chunks. */
    public void validateRequest(HywStructureTemplate template, String templateId, BlockPos request,
            int rotation, float playerYaw) {
        if (template == null || !this.templateId.equals(templateId)
                || !probe.authorizesNaturalPlacement(templateId)) {
            throw new IllegalArgumentException("Certificate does not authorize template " + templateId);
        }
        SimulatedBuildingPlacement placement = probe.placement();
        // Rotation must be a multiple of 90 and yaw a finite multiple of 360. Rotation 270 with
        // yaw 0 or 360 passes, while rotation 45 or yaw 90 fails.
        if (!placement.entrancePos().equals(request) || placement.rotation() != rotation
                || rotation % 90 != 0 || !Float.isFinite(playerYaw) || playerYaw % 360.0F != 0.0F) {
            throw new IllegalArgumentException("Certificate entrance or rotation differs from construction request");
        }
        // Bounds are recomputed from the template as it is now, so a template whose shape changed
        // since certification no longer matches the stored min and max.
        StructurePlacementHelper.PlacementBounds bounds =
                StructurePlacementHelper.computePlacementBounds(request, rotation, template);
        if (bounds == null || !bounds.minPos().equals(placement.minPos())
                || !bounds.maxPos().equals(placement.maxPos())) {
            throw new IllegalArgumentException("Certificate bounds differ from the current template");
        }
        // Chunks are keyed by ChunkPos.toLong so they compare directly with the long values in
        // requiredChunks. The allowed set is the template's bounding chunk coverage, widened by
        // its terrain transition padding.
        Set<Long> allowed = new HashSet<>();
        for (ChunkPos chunk : StructurePlacementHelper.expandChunkCoverage(
                StructurePlacementHelper.computeBoundingChunkCoverage(request.getX(), request.getZ(), rotation, template),
                TemplatePlacementRules.from(template).getTerrainTransitionChunkPadding())) {
            allowed.add(chunk.toLong());
        }
        // An empty required set is refused, and every required chunk must fall inside that padded
        // area.
        if (placement.requiredChunks().isEmpty() || !allowed.containsAll(placement.requiredChunks())) {
            throw new IllegalArgumentException("Certificate has invalid construction chunk coverage");
        }
    }

    /** Performs the full check, including world border and build-height bounds. */
    public void validate(ServerLevel level, HywStructureTemplate template, String templateId,
            BlockPos request, int rotation, float playerYaw) {
        validateRequest(template, templateId, request, rotation, playerYaw);
        SimulatedBuildingPlacement placement = probe.placement();
        // A maxPos whose Y equals the max build height is rejected, and only the two corners are
        // tested against the world border.
        if (level == null || placement.minPos().getY() < level.getMinBuildHeight()
                || placement.maxPos().getY() >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(placement.minPos())
                || !level.getWorldBorder().isWithinBounds(placement.maxPos())) {
            throw new IllegalArgumentException("Certified construction lies outside world bounds");
        }
    }

    /** Rejects any prepared block outside the exact certified envelope. */
    public void validatePreparedBounds(BlockPos min, BlockPos max) {
        SimulatedBuildingPlacement placement = probe.placement();
        // Comparisons are inclusive on each axis: with certified X 10..20, a prepared box of
        // 10..20 passes, while 9..20 or 10..21 fails.
        if (min == null || max == null
                || min.getX() < placement.minPos().getX()
                || max.getX() > placement.maxPos().getX()
                || min.getY() < placement.minPos().getY()
                || max.getY() > placement.maxPos().getY()
                || min.getZ() < placement.minPos().getZ()
                || max.getZ() > placement.maxPos().getZ()) {
            throw new IllegalArgumentException("Prepared template blocks exceed certified placement bounds");
        }
    }

    /** Rejects chunks that are not covered by the certificate. */
    public void validateRequiredChunks(Collection<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("Certified construction has no prepared chunks");
        }
        // Every prepared chunk must be one of the certified required chunks. A prepared set
        // smaller than the certified one passes, and a null entry is rejected.
        for (ChunkPos chunk : chunks) {
            if (chunk == null || !probe.placement().requiredChunks().contains(chunk.toLong())) {
                throw new IllegalArgumentException(
                        "Construction requires an uncertified chunk: " + chunk);
            }
        }
    }

}
