/*
 * Runs the server side of a two-step editing tool for creative players. A query action gathers
 * living non-player units or spawn point blocks near the player, stores them as a per-player
 * session and sends back their current settings. A later APPLY action with the same request id
 * writes a patch to exactly those targets. Sessions expire 6000 game ticks after the query and are
 * cleared by SET_MODE or by a successful apply. Every failure is raised as an
 * IllegalArgumentException whose message is a short key, which is sent back to the client in a
 * state packet.
 */
package minelio.hundred_years_war.main.attribute;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.item.AttributeToolItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.AttributeToolActionPacket;
import minelio.hundred_years_war.main.network.packets.AttributeToolStatePacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public final class AttributeToolService {
    /**
     * One pending selection: the query's request id, the level it was taken in, the game time
     * after which it is stale, and either unit UUIDs or spawn point positions. units stays empty
     * for block queries and points stays empty for unit queries, and apply picks its branch from
     * that.
     */
    private record Session(UUID request, ServerLevel level, long expires, List<UUID> units, List<BlockPos> points, boolean single) {}
    /**
     * Weak keys drop a session once its player object is no longer referenced elsewhere. There is
     * at most one session per player, so a new query replaces the old one.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private AttributeToolService() {}

    private static boolean holding(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof AttributeToolItem
                || player.getOffhandItem().getItem() instanceof AttributeToolItem;
    }

    private static boolean near(ServerPlayer player, BlockPos pos) {
        // Compares the squared distance from the block's centre with 256 squared, so targets must
        // lie within 256 blocks; no square root is needed.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 256.0 * 256.0;
    }

    private static SpawnPointBlockEntity point(ServerLevel level, BlockPos pos) {
        // Checks hasChunkAt first so the lookup never reaches into an absent chunk; returns null
        // when the chunk is absent or the block entity is not a spawn point.
        return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof SpawnPointBlockEntity point ? point : null;
    }

    public static void handle(ServerPlayer player, AttributeToolActionPacket packet) {
        if (player == null) return;
        try {
            if (!player.isCreative()) throw new IllegalArgumentException("creative_only");
            if (packet.action() == AttributeToolActionPacket.Action.SET_MODE) {
                // SET_MODE needs the tool in the main hand specifically, because the mode is
                // written onto that stack; dropping the session afterwards forces a fresh query in
                // the new mode.
                if (!(player.getMainHandItem().getItem() instanceof AttributeToolItem)) throw new IllegalArgumentException("hold_tool");
                AttributeToolItem.setSpawnMode(player.getMainHandItem(), packet.patch().getBoolean("SpawnMode"));
                SESSIONS.remove(player);
                return;
            }
            if (packet.action() == AttributeToolActionPacket.Action.APPLY) {
                apply(player, packet); return;
            }
            boolean single = packet.action() == AttributeToolActionPacket.Action.QUERY_SINGLE;
            if (!holding(player)) throw new IllegalArgumentException("hold_tool");
            ServerLevel level = player.serverLevel();
            List<UUID> units = new ArrayList<>();
            List<BlockPos> points = new ArrayList<>();
            CompoundTag data;
            if (packet.action() == AttributeToolActionPacket.Action.QUERY_UNITS) {
                Set<EntityType<?>> types = new HashSet<>(); List<LivingEntity> selected = new ArrayList<>();
                // The LinkedHashSet removes duplicate UUIDs while keeping client order. Any id
                // that no longer resolves to a living, non-player entity in range fails the whole
                // query instead of being skipped.
                for (UUID id : new LinkedHashSet<>(packet.units())) {
                    Entity entity = level.getEntity(id);
                    if (!(entity instanceof LivingEntity living) || entity instanceof Player || !living.isAlive() || !near(player, entity.blockPosition())) throw new IllegalArgumentException("selection_changed");
                    selected.add(living); types.add(entity.getType());
                }
                if (selected.isEmpty()) throw new IllegalArgumentException("empty");
                // With sameType the client's picks only seed the search. Every living non-player
                // entity of a picked type within 64 blocks of the first pick's bounding box, and
                // in range of the player, becomes the selection.
                if (packet.sameType()) {
                    AABB area = selected.get(0).getBoundingBox().inflate(64);
                    selected = level.getEntitiesOfClass(LivingEntity.class, area,
                            entity -> !(entity instanceof Player) && entity.isAlive() && types.contains(entity.getType()) && near(player, entity.blockPosition()));
                }
                // The cap is checked after the sameType expansion, since that expansion can grow
                // the list far beyond what the client sent.
                if (selected.size() > 512) throw new IllegalArgumentException("too_many_targets");
                data = new CompoundTag(); CompoundTag values = new CompoundTag(); CompoundTag mixed = new CompoundTag();
                for (LivingEntity entity : selected) {
                    units.add(entity.getUUID()); CompoundTag snapshot = UnitAttributeEditor.snapshot(entity);
                    // The first unit to report an attribute sets its shown value, and any later
                    // unit with a different value marks that key in MixedAttributes. Example:
                    // speeds 0.3 then 0.25 give a value of 0.3 with mixed set to true.
                    for (String key : snapshot.getAllKeys()) {
                        if (values.contains(key) && values.getDouble(key) != snapshot.getDouble(key)) mixed.putBoolean(key, true);
                        else if (!values.contains(key)) values.putDouble(key, snapshot.getDouble(key));
                    }
                }
                data.put("AttributeOverrides", values); data.put("MixedAttributes", mixed);
            } else {
                // Both corners are range-checked even for a single query, where only first is
                // used.
                if (!near(player, packet.first()) || !near(player, packet.second())) throw new IllegalArgumentException("too_far");
                if (single) {
                    if (point(level, packet.first()) == null) throw new IllegalArgumentException("empty");
                    points.add(packet.first());
                } else {
                    BlockPos a = packet.first(), b = packet.second();
                    int minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX());
                    int minY = Math.min(a.getY(), b.getY()), maxY = Math.max(a.getY(), b.getY());
                    int minZ = Math.min(a.getZ(), b.getZ()), maxZ = Math.max(a.getZ(), b.getZ());
                    // Counts the chunk columns the box covers, using chunk coordinates (block >>
                    // 4). For x from 0 to 40 and z from 0 to 15 that gives 3 by 1 = 3 chunks. Long
                    // arithmetic keeps extreme corners from overflowing.
                    long chunks = ((long) (maxX >> 4) - (minX >> 4) + 1L) * ((long) (maxZ >> 4) - (minZ >> 4) + 1L);
                    if (chunks > 1024 || (long) maxY - minY > 512) throw new IllegalArgumentException("too_large");
                    for (int x = minX >> 4; x <= maxX >> 4; x++) for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                        // getChunkNow returns only chunks that are already loaded, so a box
                        // touching an unloaded chunk is rejected rather than loaded.
                        LevelChunk chunk = level.getChunkSource().getChunkNow(x, z); if (chunk == null) throw new IllegalArgumentException("unloaded");
                        for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                            BlockPos pos = entry.getKey();
                            if (entry.getValue() instanceof SpawnPointBlockEntity && pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ) points.add(pos.immutable());
                        }
                        // Checked after each chunk, so the list can exceed 2048 by up to one
                        // chunk's worth of points before the query aborts.
                        if (points.size() > 2048) throw new IllegalArgumentException("too_many_targets");
                    }
                    // Sorting by packed position gives a fixed order. If the first corner holds a
                    // spawn point, it is then moved to the front so its settings are the ones
                    // returned.
                    points.sort(Comparator.comparingLong(BlockPos::asLong));
                    if (points.remove(packet.first())) points.add(0, packet.first());
                }
                if (points.isEmpty()) throw new IllegalArgumentException("empty");
                data = SpawnPointSettings.snapshot(point(level, points.get(0)));
            }
            // Expiry is 6000 game ticks past the query time in this level. The lists are copied
            // with List.copyOf.
            Session session = new Session(packet.request(), level, level.getGameTime() + 6000, List.copyOf(units), List.copyOf(points), single);
            SESSIONS.put(player, session);
            // The flag tells the client whether the targets are spawn points. The count is units
            // plus points, since only one of the two lists is filled.
            ServerPacketHandler.sendAttributeToolState(player, new AttributeToolStatePacket(packet.request(), !points.isEmpty(), units.size() + points.size(), data, "", false));
        } catch (IllegalArgumentException ex) {
            String key = ex.getMessage();
            // Only keys made of lowercase letters and underscores are forwarded; any other message
            // becomes invalid_value. APPLY failures land here too, and in that case the session is
            // left in place.
            if (key == null || !key.matches("[a-z_]+")) key = "invalid_value";
            ServerPacketHandler.sendAttributeToolState(player, new AttributeToolStatePacket(packet.request(), false, 0, new CompoundTag(), key, false));
        }
    }

    private static void apply(ServerPlayer player, AttributeToolActionPacket packet) {
        Session session = SESSIONS.get(player);
        // The session must match the packet's request id and the player's current level, and must
        // not be past its expiry. A player who changed level or sent a newer query gets expired.
        if (session == null || !session.request().equals(packet.request()) || session.level() != player.serverLevel() || session.expires() < session.level().getGameTime()) throw new IllegalArgumentException("expired");
        if (!holding(player)) throw new IllegalArgumentException("hold_tool");
        int unsupported = 0;
        if (!session.points().isEmpty()) {
            List<SpawnPointBlockEntity> targets = new ArrayList<>(); List<CompoundTag> configs = new ArrayList<>();
            // Every point is checked and merged before any is written, so one bad target or an
            // invalid patch aborts without changing the others.
            for (BlockPos pos : session.points()) {
                SpawnPointBlockEntity point = point(session.level(), pos);
                if (point == null || !near(player, pos)) throw new IllegalArgumentException("selection_changed");
                CompoundTag merged = SpawnPointSettings.merge(SpawnPointSettings.snapshot(point), packet.patch(), packet.replace());
                // Turning PeriodicReset on for a point whose getSavedState is null is refused with
                // no_defaults.
                if (merged.getBoolean("PeriodicReset") && point.getSavedState() == null) throw new IllegalArgumentException("no_defaults");
                targets.add(point); configs.add(merged);
            }
            for (int i = 0; i < targets.size(); i++) SpawnPointSettings.apply(targets.get(i), configs.get(i));
        } else {
            // Unit patches use only AttributeOverrides and are validated once, before any entity
            // is looked up.
            CompoundTag values = UnitAttributeEditor.validate(packet.patch().getCompound("AttributeOverrides"));
            List<LivingEntity> targets = new ArrayList<>();
            for (UUID id : session.units()) {
                Entity entity = session.level().getEntity(id);
                if (!(entity instanceof LivingEntity living) || entity instanceof Player || !living.isAlive() || !near(player, entity.blockPosition())) throw new IllegalArgumentException("selection_changed");
                targets.add(living);
            }
            // Sums the attributes each entity could not take; the total is reported back as
            // Unsupported.
            for (LivingEntity entity : targets) unsupported += UnitAttributeEditor.apply(entity, values, false);
        }
        // The session is removed only after full success, so a repeated APPLY with the same
        // request id fails as expired.
        SESSIONS.remove(player);
        CompoundTag result = new CompoundTag(); result.putInt("Unsupported", unsupported);
        ServerPacketHandler.sendAttributeToolState(player, new AttributeToolStatePacket(packet.request(), !session.points().isEmpty(), session.units().size() + session.points().size(), result, "", true));
    }
}
