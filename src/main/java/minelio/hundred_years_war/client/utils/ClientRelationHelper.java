/*
 * Keeps the client's view of relations, filled from server sync packets, in one shared instance
 * and answers how an entity relates to the local player. The owner is resolved per entity type
 * (pavise, combat support or player). It is then tested in priority order: campaign state,
 * hostile, controlled, friendly, and finally neutral. getRelationColor turns the answer into an
 * RGB triple for rendering.
 */
package minelio.hundred_years_war.client.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.client.army.CampaignClientState;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.network.packets.RelationSyncPacket;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public class ClientRelationHelper {

    private static final ClientRelationHelper INSTANCE = new ClientRelationHelper();
    /**
     * The enemy and shared-control sets are mutable and refilled in place. The friendly set and
     * the point map are replaced wholesale by updateDiplomacy, and clearRelations resets all four.
     */
    private final java.util.Set<UUID> enemyEntityUUIDs = new HashSet<>();
    private final java.util.Set<UUID> sharedControlEntityUUIDs = new HashSet<>();
    private java.util.Set<UUID> friendlyEntityUUIDs = Set.of();
    private Map<UUID, Map<UUID, Integer>> npcPoints = Map.of();

    private ClientRelationHelper() {
    }

    public static ClientRelationHelper getInstance() {
        return INSTANCE;
    }

    public void clearRelations() {
        enemyEntityUUIDs.clear();
        sharedControlEntityUUIDs.clear();
        friendlyEntityUUIDs = Set.of();
        npcPoints = Map.of();
    }

    /**
     * Replaces rather than merges, since previous ids are dropped first. A null argument throws
     * from addAll after the set has already been cleared.
     */
    public void updateEnemyRelations(java.util.Set<UUID> ids) {
        enemyEntityUUIDs.clear();
        enemyEntityUUIDs.addAll(ids);
    }

    public void updateSharedControlRelations(java.util.Set<UUID> ids) {
        sharedControlEntityUUIDs.clear();
        sharedControlEntityUUIDs.addAll(ids);
    }

    public void updateDiplomacy(RelationSyncPacket packet) {
        friendlyEntityUUIDs = packet.getFriendlyUUIDs();
        npcPoints = packet.getNpcPoints();
    }

    /**
     * Returns null when either id is null, when the subject has no entry, or when no points are
     * recorded for the target.
     */
    public Integer getNpcPoints(UUID subject, UUID target) {
        return subject == null || target == null ? null : npcPoints.getOrDefault(subject, Map.of()).get(target);
    }

    /**
     * Order matters. A campaign relation overrides everything else, and hostility is tested before
     * control, so an owner in both the enemy and shared-control sets is HOSTILE. Control is tested
     * before friendly. Without a local player, every entity is NEUTRAL.
     */
    public RelationSystem.RelationType getRelationWithPlayer(Entity entity) {
        if (Minecraft.getInstance().player == null) {
            return RelationSystem.RelationType.NEUTRAL;
        }

        UUID owner;
        if (entity instanceof PaviseEntity pavise) {
            // A pavise whose relation identity is not known yet is neutral whatever its owner.
            if (!pavise.getRelationIdentity().isKnown()) {
                return RelationSystem.RelationType.NEUTRAL;
            }
            owner = pavise.getOwnerUUID();
        } else if (entity instanceof BaseCombatSupport support) {
            owner = support.getOwnerUUID();
        } else if (entity instanceof Player player) {
            // A player counts as its own owner, so the local player resolves to CONTROL.
            owner = player.getUUID();
        } else {
            return RelationSystem.RelationType.NEUTRAL;
        }
        // This check is only reached for pavises, combat supports and players, since every other
        // type has already returned.
        if (isUnownedSiege(entity)) {
            return RelationSystem.RelationType.NEUTRAL;
        }
        if (owner == null) {
            return RelationSystem.RelationType.NEUTRAL;
        }

        // A non-null campaign relation short-circuits all the locally synced sets.
        RelationSystem.RelationType campaignRelation = CampaignClientState.relation(owner);
        if (campaignRelation != null) {
            return campaignRelation;
        }

        if (SpecialRelationSubjects.isHostile(owner) || enemyEntityUUIDs.contains(owner)) {
            return RelationSystem.RelationType.HOSTILE;
        }

        if (owner.equals(Minecraft.getInstance().player.getUUID()) || sharedControlEntityUUIDs.contains(owner)) {
            return RelationSystem.RelationType.CONTROL;
        }

        if (friendlyEntityUUIDs.contains(owner)) {
            return RelationSystem.RelationType.FRIENDLY;
        }

        return RelationSystem.RelationType.NEUTRAL;
    }

    public static boolean isUnownedSiege(Entity entity) {
        return ServerRelationHelper.isUnownedSiege(entity);
    }

    /**
     * Unowned siege entities are grey even when there is no local player. Otherwise the colours
     * are red for hostile, green for controlled, yellow for friendly and white for neutral. A
     * fresh array is returned on every call.
     */
    public float[] getRelationColor(Entity entity) {
        if (isUnownedSiege(entity)) {
            return new float[]{0.6F, 0.6F, 0.6F};
        }
        return switch (getRelationWithPlayer(entity)) {
            case HOSTILE -> new float[]{1.0F, 0.0F, 0.0F};
            case CONTROL -> new float[]{0.0F, 1.0F, 0.0F};
            case FRIENDLY -> new float[]{1.0F, 1.0F, 0.0F};
            case NEUTRAL -> new float[]{1.0F, 1.0F, 1.0F};
        };
    }
}
