/*
 * Starts or stops one unit's charge cry on the client. The server sends it to every player whose
 * camera or body is in range when the charge starts, and again with playing false to the same
 * listeners when it ends. handle drops a packet whose position, volume or pitch is out of range
 * before passing it on to UnitChargeSounds through ClientPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public record UnitChargeSoundPacket(ResourceLocation dimension, UUID entityUuid, int entityId,
                                    Vec3 position, boolean playing, boolean female,
                                    SoundSource source, float volume, float pitch) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension);
        buf.writeUUID(entityUuid);
        buf.writeVarInt(entityId);
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeBoolean(playing);
        buf.writeBoolean(female);
        buf.writeEnum(source);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
    }

    public static UnitChargeSoundPacket decode(FriendlyByteBuf buf) {
        return new UnitChargeSoundPacket(buf.readResourceLocation(), buf.readUUID(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readBoolean(),
                buf.readBoolean(), buf.readEnum(SoundSource.class), buf.readFloat(), buf.readFloat());
    }

    public void handle(Consumer<UnitChargeSoundPacket> receiver) {
        // A stop only needs the unit's UUID, so only a start is checked for a finite position,
        // a volume in (0, 4] and a pitch in [0.5, 2.0].
        if (playing && !(Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
                && Float.isFinite(volume) && volume > 0 && volume <= 4.0F
                && Float.isFinite(pitch) && pitch >= 0.5F && pitch <= 2.0F)) {
            return;
        }
        receiver.accept(this);
    }
}
