/*
 * Tracks the last known dimension and block position of each campaign contact NPC in a compound
 * kept inside the campaign data, and flags a contact as removed once it is confirmed gone. The
 * constructor creates or reuses the "ContactChunks" compound and seeds records from NPC positions
 * in campaign entries. observe and register refresh a record from a live entity and mark it
 * materialized. tick walks every unremoved record: it re-registers live NPCs, marks any other
 * found entity removed, and starts a timer when a materialized contact's chunk is ready but the
 * entity is absent. The missingSince map is in memory only and is cleared on every sighting or
 * removal.
 */
package minelio.hundred_years_war.main.army;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.simulation.SimulationClock;

/**
 * Keeps the persisted last known location of each campaign contact NPC and marks
 * a contact as removed once it is gone from the world.
 */
final class CampaignContactChunks {
    private final ArmyManager manager;
    private final CompoundTag contacts;
    /**
     * Simulation time at which each contact was first seen absent from a ready chunk; it lives
     * only in this object and is not written to the campaign data.
     */
    private final Map<UUID, Long> missingSince = new HashMap<>();

    CampaignContactChunks(ArmyManager manager) {
        this.manager = manager;
        CompoundTag campaigns = manager.data.campaigns;
        if (!campaigns.contains("ContactChunks")) {
            campaigns.put("ContactChunks", new CompoundTag());
        }
        // The compound is read back after the put so that contacts refers to the stored tag, and
        // edits made through it land in the saved campaign data.
        contacts = campaigns.getCompound("ContactChunks");

        // Seed missing contact records from the NPC locations stored in campaign entries.
        CompoundTag entries = campaigns.getCompound("Entries");
        for (String encounterKey : entries.getAllKeys()) {
            CompoundTag entry = entries.getCompound(encounterKey);
            for (String sideName : new String[]{"france", "england"}) {
                CompoundTag side = entry.getCompound(sideName);
                // Sides without an NPC UUID or a stored position are skipped, and an existing
                // record always wins, so seeding never overwrites a tracked location.
                if (!side.hasUUID("Npc") || !side.contains("Position")) {
                    continue;
                }
                String npcId = side.getUUID("Npc").toString();
                if (contacts.contains(npcId)) {
                    continue;
                }
                CompoundTag contact = new CompoundTag();
                // Seeded records carry no Materialized flag, so tick will not time them out until
                // the NPC has been seen alive.
                contact.putString("Dimension", entry.getString("Dimension"));
                contact.putLong("Position", side.getLong("Position"));
                contacts.put(npcId, contact);
                manager.data.setDirty();
            }
        }
    }

    /**
     * An NPC qualifies by either side tag or by already having a record, so a tracked contact
     * whose tag was stripped keeps being followed.
     */
    void observe(BaseCombatEntity npc) {
        if (npc.getTags().contains(CampaignContacts.FRENCH_TAG)
                || npc.getTags().contains(CampaignContacts.ENGLISH_TAG)
                || contacts.contains(npc.getUUID().toString())) {
            register(npc);
        }
    }

    void register(BaseCombatEntity npc) {
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive() || npc.isRemoved()) {
            return;
        }
        String id = npc.getUUID().toString();
        // getCompound yields an empty compound when the id is unknown, so every check below sees
        // default values for a new record.
        CompoundTag contact = contacts.getCompound(id);
        String dimension = level.dimension().location().toString();
        long position = npc.blockPosition().asLong();
        boolean alreadyKnown = contacts.contains(id);

        // A missing record is created even while the entity is already loaded.
        // Once the entity is observed live, it is marked as materialized so that
        // its later absence can be treated as a removal.
        if (!alreadyKnown || !contact.getBoolean("Materialized")
                || contact.getBoolean("Removed")
                || !dimension.equals(contact.getString("Dimension"))
                || position != contact.getLong("Position")) {
            contact.putString("Dimension", dimension);
            contact.putLong("Position", position);
            contact.remove("Removed");
            contacts.put(id, contact);
            manager.data.setDirty();
        }
        // Whenever Materialized was false the condition above already forced a put and a dirty
        // mark, so this flag always reaches a save.
        contact.putBoolean("Materialized", true);

        missingSince.remove(npc.getUUID());
    }

    /**
     * Unknown ids are ignored; Removed is written and marked dirty only on the first call, and the
     * absence timer is always dropped.
     */
    void removed(UUID id) {
        String key = id.toString();
        if (!contacts.contains(key)) {
            return;
        }
        CompoundTag contact = contacts.getCompound(key);
        if (!contact.getBoolean("Removed")) {
            contact.putBoolean("Removed", true);
            manager.data.setDirty();
        }
        missingSince.remove(id);
    }

    void tick() {
        long now = SimulationClock.now(manager.server);
        for (String key : contacts.getAllKeys()) {
            CompoundTag contact = contacts.getCompound(key);
            if (contact.getBoolean("Removed")) {
                continue;
            }
            UUID id;
            try {
                // Keys that do not parse as a UUID are skipped instead of aborting the whole pass.
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // Records whose dimension has no loaded level are skipped without touching their
            // timer.
            ServerLevel level = manager.level(contact.getString("Dimension"));
            if (level == null) {
                continue;
            }

            Entity entity = level.getEntity(id);
            if (entity == null) {
                // Falls back to every level, since the NPC may have changed dimension; register
                // then rewrites the stored Dimension.
                for (ServerLevel candidate : manager.server.getAllLevels()) {
                    entity = candidate.getEntity(id);
                    if (entity != null) {
                        break;
                    }
                }
            }
            if (entity instanceof BaseCombatEntity npc && npc.isAlive() && !npc.isRemoved()) {
                register(npc);
                continue;
            }
            // A found entity that is not a live BaseCombatEntity, whether dead, removed or of
            // another type, counts as removed at once.
            if (entity != null) {
                removed(id);
                continue;
            }

            BlockPos position = BlockPos.of(contact.getLong("Position"));
            // Absence is only counted while the stored chunk is ready and the NPC has been seen
            // live; otherwise the timer is reset.
            if (!contact.getBoolean("Materialized") || !ArmyChunkTickets.ready(level, position)) {
                missingSince.remove(id);
                continue;
            }

            // The first absent tick records now, and removal follows once 100 clock units pass:
            // absent first at 1000, removed at 1100 or later if still missing.
            long reportedAt = missingSince.computeIfAbsent(id, ignored -> now);
            if (now - reportedAt >= 100L) {
                removed(id);
            }
        }
    }
}
