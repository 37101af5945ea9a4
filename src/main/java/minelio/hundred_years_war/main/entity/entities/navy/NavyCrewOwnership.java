/*
 * Counts, per owner UUID, the living players and owned combat units aboard a ship, and uses those
 * counts to decide who controls it. update recounts on every call on the server and may transfer
 * ownership. hasOperationalCrew reuses counts taken in the same game tick when they exist. The
 * per-ship cache has weak keys, so entries go away with the ship objects.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.CampaignRelations;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.RelationSystem;

/** Derives a manned ship's owner from its onboard crew. */
public final class NavyCrewOwnership {
    /**
     * Counts are stamped with the game tick they were taken on. A stamp from another tick is never
     * reused.
     */
    private record Crew(long tick, Map<UUID, Integer> counts) {}

    /**
     * Guava weak keys compare by identity, so each ship object gets its own entry regardless of
     * equals.
     */
    private static final Map<AbstractGalleyEntity, Crew> CREW = new MapMaker()
        .weakKeys()
        .makeMap();

    private NavyCrewOwnership() {}

    /**
     * Hands the ship to the crew majority when its owner has no crew aboard and the crews are not hostile to each other.
     */
    public static void update(AbstractGalleyEntity ship) {
        if (ship.level().isClientSide) {
            return;
        }
        // Forcing a refresh makes the count current before any transfer, and it also refreshes the
        // cache for later same-tick hasOperationalCrew calls.
        Map<UUID, Integer> counts = crew(ship, true);
        UUID owner = ship.getOwnerUUID();
        // With nobody countable aboard the owner is kept, so an empty ship never changes hands.
        if (counts.isEmpty()) {
            return;
        }
        UUID winner = chooseOwner(owner, counts);
        if (!Objects.equals(owner, winner)) {
            ship.changeCrewOwner(winner);
        }
    }

    /** True when the current owner has at least one living crew member aboard. */
    public static boolean hasOperationalCrew(AbstractGalleyEntity ship) {
        return operational(ship.getOwnerUUID(), crew(ship, false));
    }

    static boolean operational(@Nullable UUID owner, Map<UUID, Integer> counts) {
        // A null owner is never operational, even with crew aboard.
        return owner != null && counts.getOrDefault(owner, 0) > 0;
    }

    private static Map<UUID, Integer> crew(AbstractGalleyEntity ship, boolean refresh) {
        long tick = ship.level().getGameTime();
        Crew previous = CREW.get(ship);
        // Only non-refresh reads reuse a same-tick snapshot.
        if (!refresh && previous != null && previous.tick() == tick) {
            return previous.counts();
        }
        Map<UUID, Integer> counts = new HashMap<>();
        // Stops one entity from being counted twice, whether it is both a player passenger and an
        // onboard entity or is reached again through rider chains.
        Set<UUID> counted = new HashSet<>();
        for (Entity passenger : ship.getPassengers()) {
            if (passenger instanceof Player) {
                count(passenger, counts, counted);
            }
        }
        for (Entity crew : NavyPlatformService.onboardEntities(ship)) {
            count(crew, counts, counted);
        }
        // The cache holds an immutable copy, and that same copy is returned, so callers cannot
        // alter the cached counts.
        Map<UUID, Integer> snapshot = Map.copyOf(counts);
        CREW.put(ship, new Crew(tick, snapshot));
        return snapshot;
    }

    /**
     * The owner stays when they have any crew aboard, when any two crews are hostile in either
     * direction, or when the top count is tied. Otherwise the single largest crew wins. For
     * example, with the owner absent, A=3 and B=1 and no hostility gives A, while A=2 and B=2
     * returns the old owner.
     */
    static UUID chooseOwner(@Nullable UUID owner, Map<UUID, Integer> counts) {
        if (counts.isEmpty()) {
            return owner;
        }
        if (owner != null && counts.containsKey(owner)) {
            return owner;
        }
        UUID[] owners = counts.keySet().toArray(UUID[]::new);
        for (int i = 0; i < owners.length; i++) {
            for (int j = i + 1; j < owners.length; j++) {
                if (CampaignRelations.getRelation(owners[i], owners[j]) == RelationSystem.RelationType.HOSTILE
                    || CampaignRelations.getRelation(owners[j], owners[i]) == RelationSystem.RelationType.HOSTILE) {
                    return owner;
                }
            }
        }

        UUID winner = null;
        int most = 0;
        boolean tied = false;
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > most) {
                winner = entry.getKey();
                most = entry.getValue();
                tied = false;
            } else if (entry.getValue() == most) {
                tied = true;
            }
        }
        if (tied) {
            winner = owner;
        }
        return winner;
    }

    private static void count(Entity entity, Map<UUID, Integer> counts, Set<UUID> counted) {
        if (!entity.isAlive()
            || entity.isRemoved()
            || entity.isSpectator()
            || !counted.add(entity.getUUID())) {
            return;
        }
        // Players count for themselves, and other combat units count for their owner. Ships and
        // siege units never count, and any other entity adds nothing, though its riders are still
        // walked.
        UUID owner = entity instanceof Player player
            ? player.getUUID()
            : entity instanceof BaseCombatEntity unit
            && (!(unit instanceof AbstractGalleyEntity) && !(unit instanceof SiegeUnit))
            ? unit.getOwnerUUID()
            : null;
        if (owner != null) {
            counts.merge(owner, 1, Integer::sum);
        }
        // Recurses into riders, so a player or unit sitting on a mount aboard is counted too.
        for (Entity passenger : entity.getPassengers()) {
            count(passenger, counts, counted);
        }
    }
}
