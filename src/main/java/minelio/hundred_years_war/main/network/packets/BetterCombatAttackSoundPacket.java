/*
 * Better Combat attack sound of one unit, sent to the players tracking it: the entity id, the
 * position at send time, the sound id, volume, pitch and seed. The client plays it through the
 * Better Combat compatibility bridge.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Fields are encoded and decoded in declaration order, so a field added here has to be written in
 * encode and read in decode at the same position, or every later value is read from the wrong
 * bytes.
 */
public class BetterCombatAttackSoundPacket {
    private final int entityId;
    private final double x;
    private final double y;
    private final double z;
    private final String soundId;
    private final float volume;
    private final float pitch;
    private final long seed;

    public BetterCombatAttackSoundPacket(int entityId, double x, double y, double z, String soundId,
                                         float volume, float pitch, long seed) {
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.soundId = soundId;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    /**
     * Writes the eight values in the same order that decode reads them; the sound id goes out as a
     * length-prefixed UTF-8 string.
     */
    public static void encode(BetterCombatAttackSoundPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeDouble(packet.x);
        buf.writeDouble(packet.y);
        buf.writeDouble(packet.z);
        buf.writeUtf(packet.soundId);
        buf.writeFloat(packet.volume);
        buf.writeFloat(packet.pitch);
        buf.writeLong(packet.seed);
    }

    public static BetterCombatAttackSoundPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the buffer reads happen in
        // parameter order, which is exactly the write order in encode.
        return new BetterCombatAttackSoundPacket(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readUtf(), buf.readFloat(), buf.readFloat(), buf.readLong());
    }

    public static void handle(BetterCombatAttackSoundPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The work is queued on the receiving side's main thread, where playing a sound on the
        // client is done.
        context.enqueueWork(() -> {
            // The inner lambda is not evaluated until the executor runs it, so ClientPacketHandler
            // is only referenced when the executor chooses to run the work for Dist.CLIENT.
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientPacketHandler.onBetterCombatAttackSound(packet));
        });
        // PacketContext.setPacketHandled is empty, so this call has no effect.
        context.setPacketHandled(true);
    }

    public int getEntityId() { return entityId; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public String getSoundId() { return soundId; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public long getSeed() { return seed; }
}
