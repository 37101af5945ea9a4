/*
 * Saves a galley and the living crew aboard it to a compressed NBT manifest file, and later
 * rebuilds them from that file. capture gathers deck occupants and ship passengers into a flat
 * list of rows, each holding its parent as DECK, SHIP_PASSENGER or the index of an earlier row. It
 * writes the file under a random UUID, stores only that UUID on the scroll, and removes the
 * entities from the world only once the scroll has reached the player. release checks and builds
 * every row first, then adds the ship and then each row in order, and discards everything it added
 * if any step fails.
 */
package minelio.hundred_years_war.main.item;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.NavyCrewOwnership;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

final class ShipScrollSnapshot {
    /**
     * Tag name under which the scroll's item data holds the manifest UUID; read throws if that
     * UUID is absent.
     */
    static final String KEY = "HywShipSnapshot";
    // Parent markers for crew rows: standing on the deck, or riding the ship itself.
    private static final int DECK = -1, SHIP_PASSENGER = -2;

    private ShipScrollSnapshot() {
    }

    /**
     * All manifests share one folder under the world root, each file named by its UUID plus
     * ".nbt".
     */
    private static Path directory(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("data/hyw_ship_scrolls");
    }

    /**
     * Block coordinates become chunk coordinates by flooring and then shifting right by 4, so minX
     * -1.5 floors to -2 and gives chunk -1. The method returns false at the first overlapped chunk
     * the level does not have.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++)
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    /**
     * Any entity that fails here aborts the whole capture. Galleys and dead or removed entities
     * are always refused. A cavalry unit with its horse enabled must currently ride a HywHorse or
     * HywCamel. Only combat units, horses and camels the player controls and that allow scroll
     * conversion pass; every other living type is refused.
     */
    private static boolean permitted(Player player, LivingEntity entity) {
        if (entity instanceof AbstractGalleyEntity || !entity.isAlive() || entity.isRemoved()) return false;
        if (entity instanceof CavalryMountToggleable cavalryRider && cavalryRider.isHorseEnabled()
                && !isCavalryMount(entity.getVehicle())) return false;
        if (entity instanceof BaseCombatEntity combat)
            return ServerRelationHelper.hasControlOver(player, combat) && combat.canConvertToScroll(player);
        if (entity instanceof HywHorseEntity horse)
            return horse.canConvertToScroll(player) && ServerRelationHelper.hasControlOver(player, horse);
        if (entity instanceof HywCamelEntity camel)
            return camel.canConvertToScroll(player) && ServerRelationHelper.hasControlOver(player, camel);
        return false;
    }

    /**
     * parent is DECK, SHIP_PASSENGER, or the index in the member list of the entity this one
     * rides.
     */
    private record Member(LivingEntity entity, int parent) {
    }

    /**
     * Walks depth first and adds each entity before its passengers, so a child's parent index is
     * always lower than its own. release relies on that order. A player is never recorded and
     * passes only if nobody rides them. An entity reached a second time makes this return false,
     * which aborts the capture.
     */
    private static boolean collect(Entity body, int parent, Player player, List<Member> members,
                                   Set<Entity> seen) {
        if (body instanceof Player)
            return body.getPassengers().isEmpty();
        if (!(body instanceof LivingEntity living) || !seen.add(body) || !permitted(player, living)) return false;
        int index = members.size();
        members.add(new Member(living, parent));
        for (Entity child : living.getPassengers())
            if (!collect(child, index, player, members, seen)) return false;
        return true;
    }

    /**
     * The Passengers list is removed because riding is rebuilt from the Parent indices on release.
     */
    private static CompoundTag payload(Entity entity) {
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        tag.remove("Passengers");
        return tag;
    }

    /**
     * Returns false and changes nothing when the type does not match, a chunk is missing or any
     * entity is refused. I/O failures surface as IOException.
     */
    static boolean capture(AbstractGalleyEntity ship, Player player, ItemStack scroll, GalleyScrollItem<?> item)
            throws IOException {
        ServerLevel level = (ServerLevel) ship.level();
        if (ship.getType() != item.getEntityType()) return false;
        NavyBounds hull = NavyCollision.hullBounds(ship), deck = NavyCollision.deckBounds(ship);
        AABB vicinity = hull.inflate(0, 4, 0);
        if (!loaded(level, vicinity)) return false;
        // Starts from the entities the platform service counts as aboard. It then adds
        // free-standing living entities near the hull that no other surface supports and that the
        // deck supports. The LinkedHashSet drops duplicates and keeps their order.
        Set<Entity> roots = new LinkedHashSet<>(NavyPlatformService.onboardEntities(ship));
        roots.addAll(level.getEntities(ship, vicinity, e -> e instanceof LivingEntity
                && !(e instanceof AbstractGalleyEntity) && !e.isPassenger() && e.isAlive()
                && !e.isSpectator() && NavyPlatformService.supportSurface(e) == null
                && NavyCollision.supports(deck, e.getBoundingBox())));
        List<Member> members = new ArrayList<>();
        Set<Entity> seen = new LinkedHashSet<>();
        // Deck roots are recorded before the ship's own passengers, and any refusal returns before
        // a file is written.
        for (Entity root : roots) if (!collect(root, DECK, player, members, seen)) return false;
        for (Entity passenger : ship.getPassengers())
            if (!collect(passenger, SHIP_PASSENGER, player, members, seen)) return false;
        CompoundTag manifest = new CompoundTag(), hullData = payload(ship);
        // Links to other ships and in-progress orders are not carried into the scroll.
        for (String transientTag : List.of("NavyConnections", "NavyBoardingOrders", "NavyBridgeOccupants",
                "GalleyBombard", "GalleyUnload"))
            hullData.remove(transientTag);
        // Version, Type and CrewSize are the fields readManifest later checks.
        manifest.putInt("Version", 1);
        manifest.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()).toString());
        manifest.put("Ship", hullData);
        ListTag crew = new ListTag();
        for (Member member : members) {
            LivingEntity entity = member.entity();
            CompoundTag row = new CompoundTag();
            row.putInt("Parent", member.parent());
            row.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            row.put("Data", payload(entity));
            // Position is stored in the ship's local frame and yaw relative to the ship, so the
            // crew can be placed again wherever the ship is released. For example, with the ship
            // at yaw 90 a crew member at yaw 100 is stored as 10; a ship released at yaw 180 puts
            // them back at 190.
            Vec3 local = ship.getNavyFrame().local(entity.position());
            row.putDouble("X", local.x);
            row.putDouble("Y", local.y);
            row.putDouble("Z", local.z);
            row.putFloat("Yaw", entity.getYRot() - ship.getYRot());
            row.putFloat("Pitch", entity.getXRot());
            crew.add(row);
        }
        manifest.put("Crew", crew);
        manifest.putInt("CrewSize", crew.size());
        // The temporary file sits in the same folder so the move to the final name can be atomic.
        // After a successful move the finally block finds no temporary file left.
        Path dir = Files.createDirectories(directory(level));
        UUID key = UUID.randomUUID();
        Path tmp = Files.createTempFile(dir, "capture-", ".tmp");
        try {
            try (OutputStream stream = Files.newOutputStream(tmp)) {
                NbtIo.writeCompressed(manifest, stream);
            }
            // Verify the written file reads back before committing it.
            readManifest(tmp, ship.getType());
            Files.move(tmp, dir.resolve(key + ".nbt"), StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        // The scroll carries only the UUID and, when the hull had one, the NationalShipVariant
        // flag.
        CompoundTag marker = new CompoundTag();
        marker.putUUID(KEY, key);
        if (hullData.contains("NationalShipVariant"))
            marker.putBoolean("NationalShipVariant", hullData.getBoolean("NationalShipVariant"));
        item.saveEntityDataToItem(scroll, marker);
        // The scroll goes into the inventory only if a free slot exists and add succeeds;
        // otherwise it is dropped. Crew are discarded in reverse row order, so riders go before
        // their vehicles, and the ship goes last.
        if (player.getInventory().getFreeSlot() >= 0 && player.getInventory().add(scroll)
                || player.drop(scroll, false) != null) {
            for (int i = members.size() - 1; i >= 0; i--) {
                LivingEntity entity = members.get(i).entity();
                entity.stopRiding();
                NavyPlatformService.detach(entity);
                entity.discard();
            }
            ship.discard();
            return true;
        }
        // When the scroll could be neither added nor dropped, the manifest is deleted and the ship
        // and crew stay in the world.
        Files.deleteIfExists(dir.resolve(key + ".nbt"));
        return false;
    }

    static CompoundTag read(ServerLevel level, CompoundTag marker, EntityType<?> expected) throws IOException {
        if (!marker.hasUUID(KEY)) throw new IOException("Invalid ship scroll reference");
        // The file name comes straight from the marker UUID, matching the name capture moved the
        // manifest to.
        Path file = directory(level).resolve(marker.getUUID(KEY) + ".nbt");
        return readManifest(file, expected);
    }

    private static CompoundTag readManifest(Path file, EntityType<?> expected) throws IOException {
        // Reading is capped at 256 MiB through the NbtAccounter quota.
        CompoundTag manifest = NbtIo.readCompressed(file, NbtAccounter.create(256 * 1024 * 1024));
        // Needs version 1, a Ship compound, a Crew list whose count of compound entries equals
        // CrewSize, and a Type equal to the expected entity type's registry key.
        if (manifest.getInt("Version") != 1 || !manifest.contains("Ship", Tag.TAG_COMPOUND)
                || !manifest.contains("Crew", Tag.TAG_LIST) || !manifest.contains("CrewSize", Tag.TAG_INT)
                || manifest.getList("Crew", Tag.TAG_COMPOUND).size() != manifest.getInt("CrewSize")
                || !manifest.getString("Type")
                .equals(BuiltInRegistries.ENTITY_TYPE.getKey(expected).toString()))
            throw new IOException("Invalid ship scroll manifest");
        return manifest;
    }

    /**
     * The ship passed in is not yet in the level. Rows are first turned into positioned entities
     * without adding any, and any failure returns false. The finally block then discards whatever
     * had already been added.
     */
    static boolean release(ServerLevel level, AbstractGalleyEntity ship, ListTag crew, Player player,
                           GalleyScrollItem<?> item) {
        List<Member> members = new ArrayList<>(crew.size());
        List<Entity> added = new ArrayList<>();
        boolean complete = false;
        try {
            if (!loaded(level, NavyCollision.hullBounds(ship))) return false;
            for (int i = 0; i < crew.size(); i++) {
                CompoundTag row = crew.getCompound(i);
                int parent = row.getInt("Parent");
                if (!row.contains("Parent", Tag.TAG_INT) || !row.contains("X", Tag.TAG_DOUBLE)
                        || !row.contains("Y", Tag.TAG_DOUBLE) || !row.contains("Z", Tag.TAG_DOUBLE))
                    return false;
                // A row may name only -2, -1 or an earlier row, so row 3 may have parent 0 to 2.
                // This keeps members.get(parent) valid below.
                if (parent < SHIP_PASSENGER || parent >= i || !row.contains("Data", Tag.TAG_COMPOUND)) return false;
                EntityType<?> type = EntityType.byString(row.getString("Type")).orElse(null);
                if (type == null || !(type.create(level) instanceof LivingEntity entity)
                        || entity instanceof Player || entity instanceof AbstractGalleyEntity) return false;
                CompoundTag data = item.prepareScrollReleaseData(row.getCompound("Data"), player);
                // A cavalry rider whose parent row is a horse or camel has its horse link
                // rewritten so it names the mount just created from that row, and its saved horse
                // data is dropped.
                if (parent >= 0 && entity instanceof CavalryMountToggleable
                        && isCavalryMount(members.get(parent).entity())) {
                    data.putUUID("HorseUUID", members.get(parent).entity().getUUID());
                    data.putBoolean("HorseSpawned", true);
                    data.remove("SavedHorseData");
                }
                item.restoreEntityDataFromScroll(entity, data);
                if (entity instanceof BaseCombatSupport support)
                    support.setOwnerUUID(data.hasUUID("OwnerUUID") ? data.getUUID("OwnerUUID") : null);
                // Local coordinates and relative yaw are turned back into world values from the
                // ship's current placement. Any non-finite result refuses the release.
                Vec3 world = ship.localToWorld(new Vec3(row.getDouble("X"), row.getDouble("Y"), row.getDouble("Z")));
                float yaw = ship.getYRot() + row.getFloat("Yaw");
                if (!Double.isFinite(world.x) || !Double.isFinite(world.y) || !Double.isFinite(world.z)
                        || !Float.isFinite(yaw) || !Float.isFinite(row.getFloat("Pitch"))) return false;
                entity.moveTo(world.x, world.y, world.z, yaw, row.getFloat("Pitch"));
                // Formation membership, orders, follow targets and facing are reset, and home
                // becomes the block containing the new position.
                if (entity instanceof BaseCombatEntity combat) {
                    combat.setFormationUUID(null);
                    combat.clearFormationGroup();
                    combat.clearCombinedFormation();
                    combat.setFormationType("tight");
                    combat.clearMoveCommandState();
                    combat.clearFollowTargets();
                    combat.clearIdleFacingDirection();
                    combat.setHomePosition(BlockPos.containing(world));
                    combat.setImmediateVisualRotation(yaw, yaw, row.getFloat("Pitch"));
                }
                // Each entity must lie in loaded chunks and inside the world border, and must not
                // overlap any block collision.
                if (!loaded(level, entity.getBoundingBox())
                        || !level.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                        || level.getBlockCollisions(entity, entity.getBoundingBox()).iterator().hasNext())
                    return false;
                members.add(new Member(entity, parent));
            }
            // The ship is added first and rows follow in index order, so every vehicle is already
            // in the level before its rider mounts it.
            if (!level.addFreshEntity(ship)) return false;
            added.add(ship);
            for (Member member : members) {
                LivingEntity entity = member.entity();
                if (!level.addFreshEntity(entity)) return false;
                added.add(entity);
                if (member.parent() == DECK)
                    NavyPlatformService.restoreScrollDeckOccupant(ship, entity);
                else if (member.parent() == SHIP_PASSENGER) {
                    if (!ship.restoreScrollPassenger(entity)) return false;
                } else {
                    LivingEntity vehicle = members.get(member.parent()).entity();
                    if (!entity.startRiding(vehicle, true)) return false;
                    if (entity instanceof BaseCombatEntity rider && entity instanceof CavalryMountToggleable) {
                        if (vehicle instanceof HywHorseEntity horse) horse.setRiderEntity(rider);
                        if (vehicle instanceof HywCamelEntity camel) camel.setRiderEntity(rider);
                    }
                }
            }
            NavyCrewOwnership.update(ship);
            complete = true;
            return true;
        } finally {
            // Roll back everything spawned so far if the release did not finish.
            if (!complete)
                for (int i = added.size() - 1; i >= 0; i--) {
                    Entity entity = added.get(i);
                    entity.stopRiding();
                    entity.discard();
                }
        }
    }

    private static boolean isCavalryMount(Entity entity) {
        return entity instanceof HywHorseEntity || entity instanceof HywCamelEntity;
    }
}
