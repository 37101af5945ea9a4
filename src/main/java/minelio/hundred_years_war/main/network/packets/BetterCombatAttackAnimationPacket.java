/*
 * Tells the client to start or stop an attack animation on an entity identified by an int id. The
 * fields are written as two ints, a string with the default length limit, two floats and a
 * boolean. decode reads them in that same order through the constructor, so changing either side's
 * order shifts every later field. handle queues work that reaches
 * ClientPacketHandler.onBetterCombatAttackAnimation only for Dist.CLIENT, and the getters give
 * that handler read access.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class BetterCombatAttackAnimationPacket {

    private final int entityId;
    private final int animatedHandId;
    private final String animationName;
    private final float length;
    private final float upswing;
    /**
     * Sent as the last field. The client handler decides whether the packet means playing or
     * stopping.
     */
    private final boolean stop;

    public BetterCombatAttackAnimationPacket(int entityId, int animatedHandId, String animationName,
                                             float length, float upswing, boolean stop) {
        this.entityId = entityId;
        this.animatedHandId = animatedHandId;
        this.animationName = animationName;
        this.length = length;
        this.upswing = upswing;
        this.stop = stop;
    }

    public static void encode(BetterCombatAttackAnimationPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeInt(packet.animatedHandId);
        buf.writeUtf(packet.animationName);
        buf.writeFloat(packet.length);
        buf.writeFloat(packet.upswing);
        buf.writeBoolean(packet.stop);
    }

    public static BetterCombatAttackAnimationPacket decode(FriendlyByteBuf buf) {
        return new BetterCombatAttackAnimationPacket(
                buf.readInt(),
                buf.readInt(),
                buf.readUtf(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean()
        );
    }

    public static void handle(BetterCombatAttackAnimationPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The nested suppliers keep the reference to ClientPacketHandler inside the inner lambda.
        // It is touched only when NeoForgeDistExecutor invokes that lambda for Dist.CLIENT.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.onBetterCombatAttackAnimation(packet)));
        // Reported handled immediately, whether or not the queued task later reaches the client
        // handler.
        context.setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public int getAnimatedHandId() {
        return animatedHandId;
    }

    public String getAnimationName() {
        return animationName;
    }

    public float getLength() {
        return length;
    }

    public float getUpswing() {
        return upswing;
    }

    public boolean isStop() {
        return stop;
    }
}
