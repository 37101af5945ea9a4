/*
 * Describes one army command sent from a client and hands it to the server's ArmyManager. The
 * record bundles an Action with an optional army id, unit ids, free text, an optional position, a
 * page number and an optional march route. The canonical constructor normalizes and bounds these,
 * and encode writes them in a fixed order. decode reads the same order, rejects oversized counts
 * before allocating, and rebuilds through the constructor, so received data meets the same limits.
 * handle forwards only for a living player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.army.ArmyManager;

public record ArmyActionPacket(Action action,
                               UUID army,
                               List<UUID> units,
                               String text,
                               BlockPos position,
                               int page,
                               List<BlockPos> waypoints) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "army_action");

    /**
     * Sent with writeEnum and read with readEnum, so both sides must share the same constant
     * order. Reordering or inserting constants changes which action a received value selects.
     */
    public enum Action {
        QUERY,
        CREATE,
        RENAME,
        ARCHIVE,
        RESTORE,
        GENERAL,
        RESIDENT,
        RESERVE,
        UNASSIGN,
        RECALL,
        RECALL_ALL,
        DEPLOY,
        WITHDRAW,
        AUTO_DEPLOY,
        MARCH,
        HALT,
        POSSESS,
        RETURN,
        MAP,
        CANCEL_RECALL,
        COMMIT_ROSTER,
        DISCARD_ROSTER,
        RECRUITMENT_QUERY,
        REPLENISH,
        TRANSFER_FORMATION,
        TRANSFER_MEMBERS,
        PLAYER_MARCH,
        PLAYER_HALT,
        PUPPET_CANCEL,
        QUEST_QUERY,
        QUEST_ACTION,
        REINFORCEMENT_QUERY,
        REINFORCEMENT_EDIT,
        DELETE,
        CREATE_FLEET,
        FLEET_CREW_QUERY
    }

    /**
     * Form for commands without a route. The empty waypoint list it passes always satisfies the
     * route check.
     */
    public ArmyActionPacket(Action action, UUID army, List<UUID> units, String text, BlockPos position, int page) {
        this(action, army, units, text, position, page, List.of());
    }

    public ArmyActionPacket(Action action,
                            UUID army,
                            List<UUID> units,
                            String text,
                            BlockPos position,
                            int page,
                            List<BlockPos> waypoints) {
        // Both lists are replaced by immutable copies, and each waypoint becomes an immutable
        // BlockPos. Later changes to the caller's lists or mutable positions therefore cannot
        // alter the packet.
        units = List.copyOf(units);
        waypoints = waypoints.stream().map(BlockPos::immutable).toList();
        // A route is accepted only for MARCH or PLAYER_MARCH, with a non-null position and at most
        // 256 points. For example, a HALT with two waypoints throws, while any action with an
        // empty route passes.
        if (waypoints.size() > 256 || (!waypoints.isEmpty()
                && (position == null
                || action != Action.MARCH && action != Action.PLAYER_MARCH))) {
            throw new IllegalArgumentException("Invalid march route");
        }
        // These limits match decode: 551 units, and 256 characters, the same length writeUtf
        // enforces in encode.
        if (units.size() > 551 || text.length() > 256) {
            throw new IllegalArgumentException("Army command too large");
        }
        this.action = action;
        this.army = army;
        this.units = units;
        this.text = text;
        this.position = position;
        this.page = page;
        this.waypoints = waypoints;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeEnum(action);
        // Presence flags precede the nullable army and position so decode knows whether to read
        // them.
        buffer.writeBoolean(army != null);
        if (army != null) {
            buffer.writeUUID(army);
        }
        buffer.writeVarInt(units.size());
        units.forEach(buffer::writeUUID);
        buffer.writeUtf(text, 256);
        buffer.writeBoolean(position != null);
        if (position != null) {
            buffer.writeBlockPos(position);
        }
        buffer.writeVarInt(page);
        buffer.writeVarInt(waypoints.size());
        waypoints.forEach(buffer::writeBlockPos);
    }

    public static ArmyActionPacket decode(FriendlyByteBuf buffer) {
        Action action = buffer.readEnum(Action.class);
        UUID army = buffer.readBoolean() ? buffer.readUUID() : null;
        int size = buffer.readVarInt();
        if (size < 0 || size > 551) {
            throw new IllegalArgumentException("Invalid army member count");
        }
        List<UUID> units = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            units.add(buffer.readUUID());
        }
        String text = buffer.readUtf(256);
        BlockPos position = buffer.readBoolean() ? buffer.readBlockPos() : null;
        // Negative pages are clamped, so a received -3 becomes page 0.
        int page = Math.max(0, buffer.readVarInt());
        int waypointCount = buffer.readVarInt();
        if (waypointCount < 0 || waypointCount > 256) {
            throw new IllegalArgumentException("Invalid march route size");
        }
        List<BlockPos> waypoints = new ArrayList<>(waypointCount);
        for (int i = 0; i < waypointCount; i++) {
            waypoints.add(buffer.readBlockPos());
        }
        return new ArmyActionPacket(action, army, units, text, position, page, waypoints);
    }

    public static void handle(ServerPlayer player, ArmyActionPacket packet) {
        if (player != null && player.isAlive()) {
            // Null or dead senders are dropped here. Everything past this check is left to
            // ArmyManager.handle.
            ArmyManager.get(player.server).handle(player, packet);
        }
    }
}
