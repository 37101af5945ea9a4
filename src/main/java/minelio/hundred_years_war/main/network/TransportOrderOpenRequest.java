/*
 * One pending transport order menu opening between the server's sync packet and the client's
 * acknowledgement: a random request id, the player, the hand holding the order and the stack copy
 * that was synced. It counts as expired five seconds after creation, within the ten-second cleanup
 * that ServerPacketHandler schedules for it.
 */
package minelio.hundred_years_war.main.network;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class TransportOrderOpenRequest {
    private static final long TIMEOUT_MILLIS = 5_000L;

    private final UUID requestId = UUID.randomUUID();
    private final ServerPlayer player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final long createdAt = System.currentTimeMillis();

    public TransportOrderOpenRequest(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        this.player = player;
        this.hand = hand;
        this.stack = stack;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - createdAt > TIMEOUT_MILLIS;
    }
}
