/*
 * Records the outcome of probing one building placement: the pass flag, failure reason and
 * details, the placement, its terrain snapshot and structure conflicts, plus a certificate
 * revision, template id and terrain basis. Those last three decide whether a result may authorize
 * natural placement. The shorter constructors and the pass/fail factories fill in the current
 * revision, an empty template id and LOCAL_WORLD, and forContext later stamps a context's template
 * id and basis onto the result. The compact constructor turns every null into a default, so
 * readers never see null components. save and load round-trip a result through NBT, and
 * isCurrentCertificate checks a saved tag without loading it.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public record ProbeResult(
    boolean passed,
    FailureReason failureReason,
    String details,
    SimulatedBuildingPlacement placement,
    TerrainSamplingService.TerrainSnapshot terrainSnapshot,
    VanillaStructureConflictService.StructureConflictResult structureConflicts,
    int certificateRevision,
    String templateId,
    ProbeContext.TerrainBasis terrainBasis
) {

    /**
     * Both authorizesNaturalPlacement and isCurrentCertificate compare against this value, so a
     * result saved under any other revision number never counts as a valid certificate.
     */
    public static final int CERTIFICATE_REVISION = 4;

    /**
     * NONE is the default used by the compact constructor and by load through readEnum, so a
     * failed result whose saved reason name is missing or unknown reads back as NONE.
     */
    public enum FailureReason {
        NONE,
        INVALID_PLACEMENT,
        BUILDING_COLLISION,
        STRUCTURE_CONFLICT,
        BURIAL_OUT_OF_RANGE,
        REPLACEMENT_BLOCKED,
        TERRAIN_TOO_UNEVEN,
        WATER_SURFACE_INVALID
    }

    /**
     * Uses the current revision and chains to the seven-argument form, which leaves the template
     * id empty and the basis LOCAL_WORLD; such a result cannot authorize natural placement until
     * forContext stamps a seed-baseline context onto it.
     */
    public ProbeResult(
        boolean passed,
        FailureReason failureReason,
        String details,
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
        this(
            passed,
            failureReason,
            details,
            placement,
            terrainSnapshot,
            structureConflicts,
            CERTIFICATE_REVISION
        );
    }

    public ProbeResult(
        boolean passed,
        FailureReason failureReason,
        String details,
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts,
        int certificateRevision
    ) {
        this(
            passed,
            failureReason,
            details,
            placement,
            terrainSnapshot,
            structureConflicts,
            certificateRevision,
            "",
            ProbeContext.TerrainBasis.LOCAL_WORLD
        );
    }

    /**
     * Replaces each null with a default: an empty string for details and templateId, LOCAL_WORLD
     * for the basis, a placement at BlockPos.ZERO with rotation 0, chunk (0,0) and an empty set,
     * an empty terrain snapshot, and no structure conflicts; this lets load pass null for absent
     * parts.
     */
    public ProbeResult {
        failureReason = failureReason == null ? FailureReason.NONE : failureReason;
        details = details == null ? "" : details;
        templateId = templateId == null ? "" : templateId;
        terrainBasis = terrainBasis == null
            ? ProbeContext.TerrainBasis.LOCAL_WORLD
            : terrainBasis;
        placement = placement == null
            ? new SimulatedBuildingPlacement(
                BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO, new ChunkPos(0, 0), Set.of()
            )
            : placement;
        terrainSnapshot = terrainSnapshot == null
            ? new TerrainSamplingService.TerrainSnapshot(Map.of(), 0.0D, 0.0D, true)
            : terrainSnapshot;
        structureConflicts = structureConflicts == null
            ? VanillaStructureConflictService.StructureConflictResult.none()
            : structureConflicts;
    }

    public boolean failed() {
        return !this.passed;
    }

    /**
     * Copies every component, including the stored revision, and replaces only the template id and
     * terrain basis; a null context returns this same instance unchanged.
     */
    public ProbeResult forContext(ProbeContext context) {
        if (context == null) {
            return this;
        }
        return new ProbeResult(
            this.passed,
            this.failureReason,
            this.details,
            this.placement,
            this.terrainSnapshot,
            this.structureConflicts,
            this.certificateRevision,
            context.templateId(),
            context.terrainBasis()
        );
    }

    /**
     * All five conditions must hold. A passed revision-4 SEED_BASELINE result with id "a"
     * authorizes "a" but not "b". An empty id never authorizes, even when the expected id is also
     * empty, and a null expected id always fails the equals test.
     */
    public boolean authorizesNaturalPlacement(String expectedTemplateId) {
        return this.passed
            && this.certificateRevision == CERTIFICATE_REVISION
            && this.terrainBasis == ProbeContext.TerrainBasis.SEED_BASELINE
            && !this.templateId.isEmpty()
            && this.templateId.equals(expectedTemplateId);
    }

    /**
     * The only factory that sets the template id and basis directly, so its result can authorize
     * natural placement without a later forContext call.
     */
    public static ProbeResult pass(
        String templateId,
        ProbeContext.TerrainBasis terrainBasis,
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
        return new ProbeResult(
            true,
            FailureReason.NONE,
            "",
            placement,
            terrainSnapshot,
            structureConflicts,
            CERTIFICATE_REVISION,
            templateId,
            terrainBasis
        );
    }

    /**
     * Produces a passed result with an empty template id and LOCAL_WORLD basis, which cannot
     * authorize natural placement on its own.
     */
    public static ProbeResult pass(
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
        return new ProbeResult(true, FailureReason.NONE, "", placement, terrainSnapshot, structureConflicts);
    }

    /**
     * Failed results get the current revision, an empty template id and LOCAL_WORLD; null
     * components fall back to the compact constructor's defaults.
     */
    public static ProbeResult fail(
        FailureReason failureReason,
        String details,
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
        return new ProbeResult(false, failureReason, details, placement, terrainSnapshot, structureConflicts);
    }

    /**
     * Enums are written by name and read back through readEnum. Nested parts serialize themselves.
     * The key names must stay in step with load and isCurrentCertificate.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("certificateRevision", this.certificateRevision);
        tag.putString("templateId", this.templateId);
        tag.putString("terrainBasis", this.terrainBasis.name());
        tag.putBoolean("passed", this.passed);
        tag.putString("failureReason", this.failureReason.name());
        tag.putString("details", this.details);
        tag.put("placement", this.placement.save());
        tag.put("terrainSnapshot", this.terrainSnapshot.save());
        tag.put("structureConflicts", this.structureConflicts.save());
        return tag;
    }

    /**
     * Repeats the authorizesNaturalPlacement test on a raw tag, without comparing the template id
     * to an expected one. Missing keys read as false, 0 or an empty string, so any absent field
     * fails. It also requires placement and terrainSnapshot compounds.
     */
    public static boolean isCurrentCertificate(CompoundTag tag) {
        if (tag == null
            || !tag.getBoolean("passed")
            || tag.getInt("certificateRevision") != CERTIFICATE_REVISION
            || tag.getString("templateId").isEmpty()
            || !tag.getString("terrainBasis")
                .equals(ProbeContext.TerrainBasis.SEED_BASELINE.name())
            || !tag.contains("placement", Tag.TAG_COMPOUND)
            || !tag.contains("terrainSnapshot", Tag.TAG_COMPOUND)) {
            return false;
        }

        // Checks only that the three position keys exist as longs; their values are not inspected.
        CompoundTag placement = tag.getCompound("placement");
        return placement.contains("entrancePos", Tag.TAG_LONG)
            && placement.contains("minPos", Tag.TAG_LONG)
            && placement.contains("maxPos", Tag.TAG_LONG);
    }

    /**
     * A null tag yields a failed INVALID_PLACEMENT result whose parts are all defaults. A missing
     * terrain snapshot or structure-conflict compound is passed as null so the compact constructor
     * fills it in. A missing revision loads as 0, so such a result never authorizes.
     */
    public static ProbeResult load(CompoundTag tag) {
        if (tag == null) {
            return fail(FailureReason.INVALID_PLACEMENT, "Missing placement certificate", null, null, null);
        }

        return new ProbeResult(
            tag.getBoolean("passed"),
            readEnum(tag.getString("failureReason"), FailureReason.class, FailureReason.NONE),
            tag.getString("details"),
            SimulatedBuildingPlacement.load(tag.getCompound("placement")),
            tag.contains("terrainSnapshot", Tag.TAG_COMPOUND)
                ? TerrainSamplingService.TerrainSnapshot.load(tag.getCompound("terrainSnapshot"))
                : null,
            tag.contains("structureConflicts", Tag.TAG_COMPOUND)
                ? VanillaStructureConflictService.StructureConflictResult.load(tag.getCompound("structureConflicts"))
                : null,
            tag.getInt("certificateRevision"),
            tag.getString("templateId"),
            readEnum(
                tag.getString("terrainBasis"),
                ProbeContext.TerrainBasis.class,
                ProbeContext.TerrainBasis.LOCAL_WORLD
            )
        );
    }

    /**
     * Empty or unrecognised names return the fallback instead of throwing. Enum.valueOf is
     * case-sensitive, so a saved basis of "seed_baseline" falls back to LOCAL_WORLD and loses
     * certificate status.
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumClass, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
