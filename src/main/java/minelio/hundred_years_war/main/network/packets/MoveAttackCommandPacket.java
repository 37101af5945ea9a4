/*
 * Attack-move order from the freecam: the units walk to the clicked block and fight whatever they
 * meet on the way. Same wire form and dispatch as MoveCommandPacket, with attack set.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.network.PacketContext;

/**
 * Takes the same four fields as MoveCommandPacket so both packets share one wire form, but only
 * the hit result and queue flag reach the dispatch as given; the attack flag is fixed to true.
 */
public class MoveAttackCommandPacket {
    private final BlockHitResult hitResult;
    private final boolean queueMode;
    private final boolean formationMode;
    private final String formationType;

    public MoveAttackCommandPacket(BlockHitResult hitResult, boolean queueMode, boolean formationMode, String formationType) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
        this.formationMode = formationMode;
        // A null formation type becomes "loose", so encode's writeUtf always has a string to
        // write.
        this.formationType = formationType == null ? "loose" : formationType;
    }

    /**
     * Wire order is hit result, queue flag, formation flag, formation type; decode reads them back
     * in that exact order, so any change must be made in both places.
     */
    public static void encode(MoveAttackCommandPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockHitResult(packet.hitResult);
        buf.writeBoolean(packet.queueMode);
        buf.writeBoolean(packet.formationMode);
        buf.writeUtf(packet.formationType);
    }

    public static MoveAttackCommandPacket decode(FriendlyByteBuf buf) {
        return new MoveAttackCommandPacket(buf.readBlockHitResult(), buf.readBoolean(), buf.readBoolean(), buf.readUtf());
    }

    public static void handle(MoveAttackCommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A context without a sending player gives no command at all.
            if (player != null) {
                // With attack set to true, dispatch uses priority 3, and its form-up-at-target
                // branch (which needs !attack) can never run, so formationMode here only matters
                // through nothing: units with a formation group always go through
                // moveByFormationGroups.
                MoveCommandPacket.dispatch(player, packet.hitResult, packet.queueMode, packet.formationMode, true);
            }
        });
        context.setPacketHandled(true);
    }
}
