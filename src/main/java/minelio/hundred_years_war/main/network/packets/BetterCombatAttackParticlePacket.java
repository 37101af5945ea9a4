/*
 * Tells the client to show attack particles for an entity's swing, with a weapon range, a light
 * flag and two colour strings. encode writes the two ints, the animation name, the range, the flag
 * and both colours in a fixed order, and decode reads the same order through the constructor. Any
 * mismatch between them would shift every later field. handle queues a task that reaches
 * ClientPacketHandler.onBetterCombatAttackParticle only for Dist.CLIENT, and the getters expose
 * the fields to that handler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class BetterCombatAttackParticlePacket {

    private final int entityId;
    private final int animatedHandId;
    private final String animationName;
    private final float weaponRange;
    private final boolean light;
    /**
     * Carried as text under writeUtf's default length limit. This packet does not check its
     * format.
     */
    private final String colorHex;
    private final String colorHexSec;

    public BetterCombatAttackParticlePacket(int entityId, int animatedHandId, String animationName,
                                            float weaponRange, boolean light, String colorHex, String colorHexSec) {
        this.entityId = entityId;
        this.animatedHandId = animatedHandId;
        this.animationName = animationName;
        this.weaponRange = weaponRange;
        this.light = light;
        this.colorHex = colorHex;
        this.colorHexSec = colorHexSec;
    }

    public static void encode(BetterCombatAttackParticlePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeInt(packet.animatedHandId);
        buf.writeUtf(packet.animationName);
        buf.writeFloat(packet.weaponRange);
        buf.writeBoolean(packet.light);
        // The primary colour precedes the secondary one. decode depends on that order, since both
        // are plain strings and nothing else tells them apart.
        buf.writeUtf(packet.colorHex);
        buf.writeUtf(packet.colorHexSec);
    }

    public static BetterCombatAttackParticlePacket decode(FriendlyByteBuf buf) {
        return new BetterCombatAttackParticlePacket(
                buf.readInt(),
                buf.readInt(),
                buf.readUtf(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readUtf(),
                buf.readUtf()
        );
    }

    public static void handle(BetterCombatAttackParticlePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The inner supplier holds the only reference to the client handler, so that reference is
        // resolved only when the executor invokes it for the client side. The packet is marked
        // handled either way.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.onBetterCombatAttackParticle(packet)));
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

    public float getWeaponRange() {
        return weaponRange;
    }

    public boolean isLight() {
        return light;
    }

    public String getColorHex() {
        return colorHex;
    }

    public String getColorHexSec() {
        return colorHexSec;
    }
}
