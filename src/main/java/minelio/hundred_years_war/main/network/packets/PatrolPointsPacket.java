/*
 * The patrol route of one unit for the client's patrol markers: the unit's UUID and its points in
 * walking order. The list is copied, so later route changes on the server do not leak into it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class PatrolPointsPacket {
    /**
     * The unit whose route this is; the client uses it to tie the markers to that unit.
     */
    private final UUID entityUUID;
    private final List<BlockPos> patrolPoints;

    public PatrolPointsPacket(UUID entityUUID, List<BlockPos> patrolPoints) {
        this.entityUUID = entityUUID;
        // A null list becomes an empty route; a null element inside the list would make
        // List.copyOf throw.
        this.patrolPoints = patrolPoints == null ? List.of() : List.copyOf(patrolPoints);
    }

    public static void encode(PatrolPointsPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.entityUUID);
        // Wire form is UUID, a varint count, then each point in route order; decode reads the same
        // sequence.
        buf.writeVarInt(packet.patrolPoints.size());
        for (BlockPos point : packet.patrolPoints) {
            buf.writeBlockPos(point);
        }
    }

    public static PatrolPointsPacket decode(FriendlyByteBuf buf) {
        UUID entityUUID = buf.readUUID();
        int count = buf.readVarInt();
        // Only the starting capacity is capped at 1024, so a large count from the wire does not
        // preallocate a huge list; the loop still reads all count points, e.g. 5000 points start
        // at capacity 1024 and grow.
        List<BlockPos> points = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            points.add(buf.readBlockPos());
        }
        return new PatrolPointsPacket(entityUUID, points);
    }

    public static void handle(PatrolPointsPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onPatrolPoints(packet)));
        context.setPacketHandled(true);
    }

    public UUID getEntityUUID() {
        return entityUUID;
    }

    /**
     * The returned list is the immutable copy made in the constructor, so callers cannot change
     * it.
     */
    public List<BlockPos> getPatrolPoints() {
        return patrolPoints;
    }
}
