/*
 * Tracks which combat units each player has selected and which saved squads of unit UUIDs belong
 * to each player, and writes those squads to and from a compressed NBT file. Selections live only
 * in memory, keyed by the live player object, while squads are keyed by player UUID so they can
 * outlast a reconnect. Both maps are shared static state in concurrent maps. Selecting by UUID
 * resolves each UUID to a nearby entity the player controls, then widens the choice to every
 * nearby controlled unit in the same formation.
 */
package minelio.hundred_years_war.main.selection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class SelectionSystem {
    /**
     * Keyed by the player object itself, so an entry is only found again through that same object;
     * removePlayerSelection and clearAllSelections are the only ways entries leave.
     */
    private static final Map<ServerPlayer, Selection> selections = new ConcurrentHashMap<>();
    /**
     * Squads per player UUID; saveSquads and loadSquads read and replace the whole map.
     */
    private static final Map<UUID, List<Squad>> squads = new ConcurrentHashMap<>();

    /**
     * The stored entity list is private to this class, but getSelection prunes it directly from
     * the enclosing class.
     */
    public static class Selection {
        private List<BaseCombatEntity> entities;

        /**
         * Copies the given list, so the caller's list and this selection never share edits.
         */
        public Selection(List<BaseCombatEntity> entities) {
            this.entities = new ArrayList<>(entities);
        }

        /**
         * Returns a copy, so callers can iterate or edit it without touching the selection.
         */
        public List<BaseCombatEntity> getEntities() {
            return new ArrayList<>(entities);
        }

        /**
         * Only drops dead entities; control checks happen in getSelection.
         */
        public void refreshEntities() {
            entities = entities.stream()
                    .filter(LivingEntity::isAlive)
                    .collect(Collectors.toList());
        }

        /**
         * Ignores null and entities already present, so the list never holds duplicates.
         */
        public void addEntity(BaseCombatEntity entity) {
            if (entity != null && !entities.contains(entity)) {
                entities.add(entity);
            }
        }

        public void clear() {
            entities.clear();
        }

        public List<UUID> getEntityUUIDs() {
            return entities.stream().map(Entity::getUUID).collect(Collectors.toList());
        }

        public void removeEntity(BaseCombatEntity entity) {
            entities.remove(entity);
        }
    }

    /**
     * Holds a list of entity UUIDs only, so members need not be loaded for a squad to exist.
     */
    public static class Squad {
        private List<UUID> entityUUIDs;

        /**
         * Stores the given list itself rather than a copy; later changes by the caller show
         * through.
         */
        public Squad(List<UUID> entityUUIDs) {
            this.entityUUIDs = entityUUIDs;
        }

        public List<UUID> getEntityUUIDs() {
            return entityUUIDs;
        }

        public void setEntityUUIDs(List<UUID> entityUUIDs) {
            this.entityUUIDs = entityUUIDs;
        }
    }

    /**
     * Writes a root compound whose "Squads" list has one compound per player, holding "PlayerUUID"
     * and a "Squads" list; each squad is a compound with an "EntityUUIDs" list of UUID strings.
     */
    public static void saveSquads(Path savePath) throws IOException {
        CompoundTag nbt = new CompoundTag();
        ListTag squadList = new ListTag();

        for (Map.Entry<UUID, List<Squad>> entry : squads.entrySet()) {
            UUID playerUUID = entry.getKey();
            List<Squad> playerSquads = entry.getValue();

            CompoundTag playerData = new CompoundTag();
            playerData.putUUID("PlayerUUID", playerUUID);

            ListTag squadsTag = new ListTag();
            for (Squad squad : playerSquads) {
                // Null squads are left out of the file, so loading never yields them.
                if (squad != null) {
                    CompoundTag squadTag = new CompoundTag();
                    ListTag entityUUIDsTag = new ListTag();
                    for (UUID entityUUID : squad.getEntityUUIDs()) {
                        entityUUIDsTag.add(StringTag.valueOf(entityUUID.toString()));
                    }
                    squadTag.put("EntityUUIDs", entityUUIDsTag);
                    squadsTag.add(squadTag);
                }
            }
            playerData.put("Squads", squadsTag);
            squadList.add(playerData);
        }

        nbt.put("Squads", squadList);
        NbtIo.writeCompressed(nbt, savePath);
    }

    /**
     * Does nothing if the file is missing, leaving the current squads untouched; a read failure is
     * only printed.
     */
    public static void loadSquads(Path savePath) throws IOException {
        if (Files.exists(savePath)) {
            try {
                CompoundTag nbt = NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());

                ListTag squadList = nbt.getList("Squads", Tag.TAG_COMPOUND);
                // The map is cleared only after the file has been read, so an IOException while
                // reading keeps the previous squads.
                squads.clear();

                for (int i = 0; i < squadList.size(); i++) {
                    CompoundTag playerData = squadList.getCompound(i);
                    UUID playerUUID = playerData.getUUID("PlayerUUID");

                    ListTag squadsTag = playerData.getList("Squads", Tag.TAG_COMPOUND);
                    List<Squad> playerSquads = new ArrayList<>();

                    for (int j = 0; j < squadsTag.size(); j++) {
                        CompoundTag squadTag = squadsTag.getCompound(j);
                        ListTag entityUUIDsTag = squadTag.getList("EntityUUIDs", Tag.TAG_STRING);
                        List<UUID> entityUUIDs = new ArrayList<>();

                        for (int k = 0; k < entityUUIDsTag.size(); k++) {
                            entityUUIDs.add(UUID.fromString(entityUUIDsTag.getString(k)));
                        }

                        playerSquads.add(new Squad(entityUUIDs));
                    }

                    // A player UUID that appears twice in the file keeps only its last entry.
                    squads.put(playerUUID, playerSquads);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored selection object itself, creating an empty one on first use, so changes
     * made by the caller persist.
     */
    public static Selection getSelection(ServerPlayer player) {
        Selection selection = selections.computeIfAbsent(player, k -> new Selection(new ArrayList<>()));
        // Each call drops units that died or that the player no longer controls, so callers always
        // see a currently valid set.
        selection.entities.removeIf(entity -> !entity.isAlive() || !ServerRelationHelper.hasControlOver(player, entity));
        return selection;
    }

    public static Map<ServerPlayer, Selection> getSelections() {
        return selections;
    }

    public static Map<UUID, List<Squad>> getSquads() {
        return squads;
    }

    public static void removePlayerSelection(ServerPlayer player) {
        if (player == null) return;
        selections.remove(player);
    }

    public static void clearAllSelections() {
        selections.clear();
    }

    /**
     * Replaces the player's selection with the given units plus every nearby controlled unit
     * sharing their formation. For example, selecting one unit whose combined formation id is C
     * pulls in all units within 200 blocks carrying C; a unit with no combined id pulls in those
     * with its formation group id and no combined id.
     */
    public static void addEntitiesToSelection(ServerPlayer player, List<UUID> entityUUIDs) {
        // Clearing empties the previously stored selection object too, even though a new one
        // replaces it at the end.
        Selection selection = selections.getOrDefault(player, new Selection(new ArrayList<>()));

        selection.clear();

        // Insertion order is kept and duplicates are dropped when formation members are added.
        Set<BaseCombatEntity> selectedEntities = new LinkedHashSet<>();

        for (UUID uuid : entityUUIDs) {
            // UUIDs that resolve to nothing within 200 blocks, to a non-combat entity, or to a
            // unit the player does not control are skipped.
            Entity entity = getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof BaseCombatEntity combatEntity) {
                if (!ServerRelationHelper.hasControlOver(player, entity)) {
                    continue;
                }
                selectedEntities.add(combatEntity);
            }
        }

        if (!selectedEntities.isEmpty()) {
            // A combined formation id takes precedence: units that have one are grouped by it
            // alone.
            Set<UUID> combinedFormationIds = selectedEntities.stream()
                    .map(BaseCombatEntity::getCombinedFormationId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Only units without a combined id contribute their formation group id.
            Set<UUID> formationIds = selectedEntities.stream()
                    .filter(entity -> entity.getCombinedFormationId() == null)
                    .map(BaseCombatEntity::getFormationGroupId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            if (!formationIds.isEmpty() || !combinedFormationIds.isEmpty()) {
                Vec3 playerPos = getSelectionCenter(player);
                int radius = 200;
                AABB selectionBox = new AABB(
                        playerPos.x - radius, playerPos.y - radius, playerPos.z - radius,
                        playerPos.x + radius, playerPos.y + radius, playerPos.z + radius
                );

                // The same precedence is applied to candidates: a unit with a combined id matches
                // only by that id, so a shared group id alone does not pull it in.
                List<BaseCombatEntity> formationEntities = ((EntityAccessor) player).getLevel().getEntitiesOfClass(
                        BaseCombatEntity.class,
                        selectionBox,
                        combatEntity -> ((combatEntity.getCombinedFormationId() != null &&
                                combinedFormationIds.contains(combatEntity.getCombinedFormationId())) ||
                                (combatEntity.getCombinedFormationId() == null &&
                                        formationIds.contains(combatEntity.getFormationGroupId()))) &&
                                ServerRelationHelper.hasControlOver(player, combatEntity)
                );

                selectedEntities.addAll(formationEntities);
            }
        }

        // An empty result still stores a new, empty selection.
        selection = new Selection(new ArrayList<>(selectedEntities));
        selections.put(player, selection);
    }

    /**
     * Scans every entity in an axis-aligned cube of half-width radius around the selection center
     * and returns the first with the UUID, or null; radius 200 gives a cube 400 blocks across.
     */
    public static Entity getEntityByUUIDWithinRadius(ServerPlayer player, UUID uuid, int radius) {
        Vec3 playerPos = getSelectionCenter(player);
        AABB selectionBox = new AABB(
                playerPos.x - radius, playerPos.y - radius, playerPos.z - radius,
                playerPos.x + radius, playerPos.y + radius, playerPos.z + radius
        );

        return ((EntityAccessor) player).getLevel().getEntitiesOfClass(
                Entity.class,
                selectionBox,
                entity -> entity.getUUID().equals(uuid)
        ).stream().findFirst().orElse(null);
    }

    /**
     * Centers searches on the position FreecamTrackingHelper reports for the player rather than
     * directly on the player's body.
     */
    private static Vec3 getSelectionCenter(ServerPlayer player) {
        return FreecamTrackingHelper.getTrackingPosition(player);
    }

    /**
     * Removes the entity from every player's stored selection.
     */
    public static void clearEntityFromAllSelections(BaseCombatEntity entity) {
        for (Selection selection : selections.values()) {
            selection.removeEntity(entity);
        }
    }
}
