/*
 * Builds a record of one navy summon-scroll placement attempt and logs it as a single line on
 * close. begin reads the debug flag and stores the player and item context. The placement code
 * then reports its ray, pick, creation, placement and spawn steps, while phase sets the prefix for
 * counters. When the flag is off, the maps are empty immutable ones and every write checks the
 * flag first, so only the result fields change and close logs nothing.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.mounted.ScrollPlacementBounds;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Diagnostics for navy summon scroll placement.
 *
 * <p>Collects context values, per-phase counters and a bounded number of
 * samples, and logs them on close when enabled.</p>
 */
public final class NavyScrollDiagnostics implements AutoCloseable {
    /**
     * Caps how many distinct rejection reasons get a sample line.
     */
    private static final int SAMPLE_LIMIT = 8;

    private final boolean enabled;
    private final long started;
    private final Map<String, Object> context;
    private final Map<String, Integer> counts;
    private final Map<String, String> samples;

    /**
     * With these defaults, a record closed before any step logs result=pass, stage=pick,
     * reason=no_target.
     */
    private String phase = "near";
    private String stage = "pick";
    private String reason = "no_target";
    private String result = "pass";

    NavyScrollDiagnostics(boolean enabled) {
        this.enabled = enabled;
        // started is read only when enabled, so the 0 fallback is never used for timing.
        this.started = enabled ? System.nanoTime() : 0L;
        this.context = enabled ? new LinkedHashMap<>() : Map.of();
        this.counts = enabled ? new LinkedHashMap<>() : Map.of();
        this.samples = enabled ? new LinkedHashMap<>() : Map.of();
    }

    public static NavyScrollDiagnostics begin(
            Level level,
            Player player,
            ItemStack scroll,
            EntityType<?> type,
            boolean armedRecall
    ) {
        NavyScrollDiagnostics diagnostics = new NavyScrollDiagnostics(HywLogger.ENABLE_NAVY_SCROLL_DEBUG);
        diagnostics.value("dimension", level.dimension().location());
        diagnostics.value("player", player.getUUID());
        diagnostics.value("playerPos", player.position());
        diagnostics.value("item", BuiltInRegistries.ITEM.getKey(scroll.getItem()));
        diagnostics.value("unit", BuiltInRegistries.ENTITY_TYPE.getKey(type));
        diagnostics.value("recalled", armedRecall);
        diagnostics.value("creative", player.isCreative());
        return diagnostics;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * A null value is stored as a null entry, which LinkedHashMap allows.
     */
    public void value(String key, @Nullable Object value) {
        if (enabled) {
            context.put(key, value);
        }
    }

    /**
     * Marks a stage as begun but unfinished, so closing before spawned reports failure with reason
     * incomplete.
     */
    public void pending(String stage) {
        this.stage = stage;
        this.reason = "incomplete";
        this.result = "failure";
    }

    public void fail(String stage, String reason) {
        this.stage = stage;
        this.reason = reason;
        this.result = "failure";
    }

    public void ray(Vec3 start, Vec3 end, HitResult block) {
        value("rayFrom", start);
        value("rayTo", end);
        value("blockHit", block.getType());
        value("blockPoint", block.getLocation());
    }

    /**
     * Returns early when disabled, skipping the frame and registry lookups. A null hit is recorded
     * as no ship surface picked.
     */
    public void picked(@Nullable NavySurfaceQuery.Hit hit) {
        if (!enabled) {
            return;
        }
        if (hit == null) {
            value("shipHit", "none_before_world_block_or_reach");
            return;
        }
        AbstractGalleyEntity ship = hit.surface().owner();
        value("ship", ship.getUUID());
        value("shipType", BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()));
        value("shipPosition", ship.position());
        value("surface", hit.surface().id());
        value("surfaceKind", hit.surface().isDeck() ? "deck_or_hull" : "bridge");
        value("clicked", hit.point());
        value("clickedLocal", hit.surface().frame().local(hit.point()));
        value("normal", hit.normal());
        value("navmeshRequired", false);
    }

    /**
     * The create stage counts as failed either way: creation returned null, or it built an entity
     * the placement does not support.
     */
    public void created(@Nullable LivingEntity entity) {
        pending("create");
        this.reason = entity == null ? "create_returned_null" : "unsupported_unit";
    }

    /**
     * The stage moves to placement before the flag check, so status advances even when logging is
     * off.
     */
    public void prepared(LivingEntity entity) {
        pending("placement");
        if (!enabled) {
            return;
        }
        value("entity", entity.getUUID());
        value("owner", entity instanceof BaseCombatSupport combat ? combat.getOwnerUUID() : null);
        value("scale", entity.getScale());
        value("dimensions", entity.getDimensions(entity.getPose()));
        value("mountPreview", entity instanceof ScrollPlacementBounds);
        value("passengers", entity.getPassengers().size());
    }

    public void body(@Nullable AABB localBody) {
        value("localBody", localBody);
    }

    public void placed(Vec3 feet) {
        value("selectedFeet", feet);
    }

    /**
     * The anchor lookup runs even when disabled, because Java evaluates the argument before value
     * checks the flag.
     */
    public void spawned(LivingEntity entity, boolean onNavyDeck) {
        this.stage = "complete";
        this.reason = "spawned";
        this.result = "success";
        value("actualFeet", entity.position());
        value("actualOwner", entity instanceof BaseCombatSupport actual ? actual.getOwnerUUID() : null);
        value("anchor", onNavyDeck ? NavyPlatformService.actualAnchor(entity) : "ground");
    }

    void phase(String phase) {
        this.phase = phase;
    }

    void count(String reason) {
        add(reason, 1);
    }

    /**
     * Keys join phase and reason, so count("blocked") in phase near adds 1 to near.blocked.
     * Amounts for the same key are summed.
     */
    void add(String reason, int amount) {
        if (enabled) {
            counts.merge(phase + "." + reason, amount, Integer::sum);
        }
    }

    /**
     * A rejection is counted under rejected.<reason> for the current phase and may also leave one
     * sample.
     */
    void rejected(String reason, AABB body, @Nullable Object detail) {
        count("rejected." + reason);
        sample(reason, body, detail);
    }

    /**
     * Only the first sample for each reason is kept across all phases, for at most eight reasons.
     */
    boolean needsSample(String reason) {
        return enabled && samples.size() < SAMPLE_LIMIT && !samples.containsKey(reason);
    }

    void sample(String reason, AABB body, @Nullable Object detail) {
        if (needsSample(reason)) {
            samples.put(reason, "phase=" + phase + " body=" + body + " detail=" + detail);
        }
    }

    /**
     * Returns an immutable snapshot, which is empty when disabled.
     */
    Map<String, Integer> counts() {
        return Map.copyOf(counts);
    }

    @Override
    public void close() {
        if (!enabled) {
            return;
        }
        // Elapsed time is the nanoseconds since construction divided by 1000, which gives
        // microseconds.
        HywLogger.LOGGER.info(
                "[NavyScroll] result={} stage={} reason={} context={} counts={} samples={} elapsedMicros={}",
                result,
                stage,
                reason,
                context,
                counts,
                samples,
                (System.nanoTime() - started) / 1_000L
        );
    }
}
