/*
 * Holds one building's capture state: the owner, the challenger gaining ground, progress in ticks,
 * whether the building was ever captured, and the capture time in seconds. advance applies the
 * majority result of one step, and save and load round-trip the state through NBT.
 */
package minelio.hundred_years_war.main.template.capture;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class StructureCaptureState {
    private boolean initialized;
    private UUID owner;
    private UUID challenger;
    private int progressTicks;
    private boolean captured;
    /**
     * Stored in seconds; durationTicks multiplies by 20, and MAX_SECONDS keeps that product within
     * int range.
     */
    private int durationSeconds = StructureCaptureSettings.DEFAULT_SECONDS;

    public boolean initialized() { return initialized; }
    public UUID owner() { return owner; }
    public UUID challenger() { return challenger; }
    public int progressTicks() { return progressTicks; }
    public boolean captured() { return captured; }
    public int durationTicks() { return durationSeconds * 20; }

    /**
     * Returns true only when the clamped value differs, which callers use to decide whether to
     * mark the registry dirty.
     */
    public boolean setDurationSeconds(int seconds) {
        int next = StructureCaptureSettings.clampSeconds(seconds);
        if (next == durationSeconds) return false;
        durationSeconds = next;
        return true;
    }

    /**
     * Sets the owner only on the first call; later calls leave it unchanged.
     */
    public void initialize(UUID initialOwner) {
        if (initialized) return;
        initialized = true;
        owner = initialOwner;
    }

    /**
     * Two thirds rounded up, at least 1: total 1 gives 1, 3 gives 2, 4 gives 3 and 6 gives 4.
     * Since this is always more than half, at most one subject can qualify.
     */
    public static int requiredParticipants(int total) {
        return (int) Math.max(1L, (total * 2L + 2L) / 3L);
    }

    public static UUID majority(Map<UUID, Integer> counts, int total) {
        if (total <= 0) return null;
        int required = requiredParticipants(total);
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            if (entry.getKey() != null && entry.getValue() >= required) return entry.getKey();
        }
        return null;
    }

    /**
     * Returns whether the state changed. No majority, or the owner's majority, decays progress by
     * half the elapsed ticks (5 per 10-tick step) and clears the challenger at 0. A new challenger
     * restarts from 0. Reaching requiredTicks hands ownership to the challenger and sets captured;
     * with 1200 required ticks that takes 120 uninterrupted steps.
     */
    public boolean advance(UUID majority, int elapsedTicks, int requiredTicks) {
        if (!initialized || elapsedTicks <= 0) return false;
        if (majority == null || majority.equals(owner)) {
            if (progressTicks == 0) return false;
            progressTicks = Math.max(0, progressTicks - Math.max(1, elapsedTicks / 2));
            if (progressTicks == 0) challenger = null;
            return true;
        }
        if (!Objects.equals(challenger, majority)) {
            challenger = majority;
            progressTicks = 0;
        }
        progressTicks += elapsedTicks;
        if (progressTicks >= requiredTicks) {
            owner = challenger;
            challenger = null;
            progressTicks = 0;
            captured = true;
        }
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Initialized", initialized);
        if (owner != null) tag.putUUID("Owner", owner);
        if (challenger != null) tag.putUUID("Challenger", challenger);
        tag.putInt("Progress", progressTicks);
        tag.putBoolean("Captured", captured);
        tag.putInt("DurationSeconds", durationSeconds);
        return tag;
    }

    /**
     * Progress is kept only when a challenger exists and is clamped to 0..MAX_TICKS; a missing
     * duration leaves the 60-second default.
     */
    public static StructureCaptureState load(CompoundTag tag) {
        StructureCaptureState state = new StructureCaptureState();
        state.initialized = tag.getBoolean("Initialized");
        state.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        state.challenger = tag.hasUUID("Challenger") ? tag.getUUID("Challenger") : null;
        state.progressTicks = state.challenger == null
                ? 0 : Math.max(0, Math.min(StructureCaptureSettings.MAX_TICKS, tag.getInt("Progress")));
        state.captured = tag.getBoolean("Captured");
        if (tag.contains("DurationSeconds", Tag.TAG_ANY_NUMERIC)) state.setDurationSeconds(tag.getInt("DurationSeconds"));
        return state;
    }
}
