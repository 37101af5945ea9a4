// Stand-in for net.neoforged.neoforge.network.PacketDistributor: sends payloads to players or the server; the stand-in has no connection, so each send goes to the installed sink (none by default).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    /** Where sent payloads go: the target is a ServerPlayer, an Entity whose trackers receive it, or null for the server. */
    @FunctionalInterface
    public interface Sink {
        void send(Target target, Object receiver, CustomPacketPayload payload);
    }

    public enum Target { PLAYER, TRACKING_ENTITY, SERVER }

    private static volatile Sink sink = (target, receiver, payload) -> {};

    private PacketDistributor() {}

    public static void setSink(Sink newSink) { sink = newSink; }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.send(Target.PLAYER, player, payload);
        for (CustomPacketPayload p : payloads) sink.send(Target.PLAYER, player, p);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.send(Target.TRACKING_ENTITY, entity, payload);
        for (CustomPacketPayload p : payloads) sink.send(Target.TRACKING_ENTITY, entity, p);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.send(Target.SERVER, null, payload);
        for (CustomPacketPayload p : payloads) sink.send(Target.SERVER, null, p);
    }
}
