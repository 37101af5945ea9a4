/*
 * Keeps one sound lane of a siege entity in step on the client: START begins the profile's sound,
 * UPDATE moves it and changes its volume and pitch, STOP fades it out. ServerPacketHandler works out
 * which action each listener gets. handle drops a packet with a non-finite position or an
 * out-of-range volume or pitch before passing it to SiegeSounds through ClientPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

public record SiegeSoundPacket(ResourceLocation dimension, UUID entityUuid, int entityId, Vec3 position,
                               int lane, Action action, SiegeSoundProfile profile, SoundSource source,
                               float volume, float pitch) {

    public enum Action {
        START,
        UPDATE,
        STOP
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension);
        buf.writeUUID(entityUuid);
        buf.writeVarInt(entityId);
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeVarInt(lane);
        buf.writeEnum(action);
        buf.writeEnum(profile);
        buf.writeEnum(source);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
    }

    public static SiegeSoundPacket decode(FriendlyByteBuf buf) {
        return new SiegeSoundPacket(buf.readResourceLocation(), buf.readUUID(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readVarInt(),
                buf.readEnum(Action.class), buf.readEnum(SiegeSoundProfile.class), buf.readEnum(SoundSource.class),
                buf.readFloat(), buf.readFloat());
    }

    public void handle(Consumer<SiegeSoundPacket> receiver) {
        // A STOP is always passed on, so a sound is never left running because of a bad value.
        if (action != Action.STOP && !(Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z) && lane >= 0
                && Float.isFinite(volume) && volume >= 0 && volume <= 4.0F
                && Float.isFinite(pitch) && pitch > 0 && pitch <= 2.0F)) {
            return;
        }
        receiver.accept(this);
    }
}
