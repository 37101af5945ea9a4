/*
 * Wraps NeoForge's payload context in the shape the packet handlers were written for: queue work
 * on the receiving side's main thread, get the sending player, ask which side received the packet
 * and mark the packet handled. The sender is the context's player only when that player is a
 * ServerPlayer, so a copy of a server-bound packet that arrives on a client has a null sender and
 * its handler does nothing. The reception side follows the same rule.
 */
package minelio.hundred_years_war.main.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketContext {
    private final IPayloadContext context;

    public PacketContext(IPayloadContext context) {
        this.context = context;
    }

    public void enqueueWork(Runnable work) {
        context.enqueueWork(work);
    }

    /**
     * The player that sent a server-bound packet, or null when the packet was received on a
     * client.
     */
    public ServerPlayer getSender() {
        return context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    public Direction getDirection() {
        return getSender() != null ? Direction.TO_SERVER : Direction.TO_CLIENT;
    }

    /**
     * NeoForge has no handled flag, so this does nothing; handlers keep calling it as before.
     */
    public void setPacketHandled(boolean packetHandled) {
    }

    public enum Direction {
        TO_SERVER(Side.SERVER),
        TO_CLIENT(Side.CLIENT);

        private final Side receptionSide;

        Direction(Side receptionSide) {
            this.receptionSide = receptionSide;
        }

        public Side getReceptionSide() {
            return receptionSide;
        }
    }

    public enum Side {
        CLIENT,
        SERVER;

        public boolean isServer() {
            return this == SERVER;
        }

        public boolean isClient() {
            return this == CLIENT;
        }
    }
}
