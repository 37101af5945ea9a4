/*
 * Remembers, per unit, the attackers it has been hurt by or alerted to, each until a short expiry on
 * the level's game clock. The combat alert code marks an enemy here before deciding whether the
 * unit may select it as a target.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import net.minecraft.world.entity.LivingEntity;

public final class TemporaryHostileTargetManager {
    private static final long MARK_TICKS = 600L;
    private static final Map<BaseCombatEntity, Map<UUID, Long>> MARKS = new WeakHashMap<>();

    private TemporaryHostileTargetManager() {
    }

    public static synchronized void markHostile(BaseCombatEntity entity, LivingEntity enemy) {
        if (entity == null || enemy == null) return;
        long now = entity.level().getGameTime();
        Map<UUID, Long> marks = MARKS.computeIfAbsent(entity, ignored -> new HashMap<>());
        marks.values().removeIf(until -> until < now);
        marks.put(enemy.getUUID(), now + MARK_TICKS);
    }
}
