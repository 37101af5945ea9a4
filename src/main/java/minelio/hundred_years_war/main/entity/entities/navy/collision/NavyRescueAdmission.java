/*
 * Orders rescue attempts by body UUID. offer enrols or refreshes a body, and tryTurn lets only the
 * queue head act, then moves it to the back. received ends the wait and blocks every turn for 20
 * ticks.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * First-come gate for shore rescue: a bounded waiting queue, at most two turns
 * per server tick, and a shared cooldown after each success.
 */
final class NavyRescueAdmission {
    private final LinkedHashMap<UUID, Long> waiting = new LinkedHashMap<>();
    private long lastSuccess = Long.MIN_VALUE;
    private long attemptTick = Long.MIN_VALUE;
    private long prunedAt = Long.MIN_VALUE;
    private int attempts;

    void offer(UUID body, long now) {
        if (prunedAt != now) {
            // Bodies not re-offered for more than 5 ticks are dropped, and this pruning runs at
            // most once per tick.
            waiting.entrySet().removeIf(entry -> now - entry.getValue() > 5L);
            prunedAt = now;
        }
        // Re-offering refreshes the tick but keeps the body's place, because LinkedHashMap keeps
        // the order of existing keys. New bodies are refused once 512 are waiting.
        if (waiting.containsKey(body) || waiting.size() < 512) {
            waiting.put(body, now);
        }
    }

    boolean tryTurn(UUID body, long now) {
        if (lastSuccess != Long.MIN_VALUE && now - lastSuccess < 20L) {
            return false;
        }
        if (attemptTick != now) {
            attemptTick = now;
            attempts = 0;
        }
        if (attempts >= 2 || waiting.isEmpty() || !waiting.keySet().iterator().next().equals(body)) {
            return false;
        }
        // Moving the head to the tail lets the next body try if this attempt fails. Its old tick
        // is kept, so it still expires.
        Long seen = waiting.remove(body);
        waiting.put(body, seen);
        attempts++;
        return true;
    }

    void received(UUID body, long now) {
        waiting.remove(body);
        lastSuccess = now;
    }

    void remove(UUID body) {
        waiting.remove(body);
    }

    String waitReason(UUID body, long now) {
        if (lastSuccess != Long.MIN_VALUE && now - lastSuccess < 20L) {
            return "success_cooldown";
        }
        if (!waiting.containsKey(body)) {
            return "queue_full";
        }
        if (attemptTick == now && attempts >= 2) {
            return "attempt_budget";
        }
        return "queue_order";
    }

    int waitingCount() { return waiting.size(); }

    long cooldownRemaining(long now) {
        // A success at tick 100 gives 8 at tick 112 and 0 at tick 125.
        return lastSuccess == Long.MIN_VALUE ? 0L : Math.max(0L, 20L - (now - lastSuccess));
    }
}
