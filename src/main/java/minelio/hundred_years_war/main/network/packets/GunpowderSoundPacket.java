/*
 * Sends one gunpowder siege sound: dimension, profile, variant, position, sound category, volume
 * and pitch. encode and decode keep the same field order. Validation happens only in handle, so
 * decode accepts any values of the right types.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

/**
 * Gunpowder sound event; {@link #handle} drops packets whose values are out of range.
 */
public record GunpowderSoundPacket(ResourceLocation dimension, SiegeSoundProfile profile,
                                   int variant, Vec3 position, SoundSource source,
                                   float volume, float pitch) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "gunpowder_sound");

    public void encode(FriendlyByteBuf buf) {
        // variant goes out as a single byte and is read back unsigned, so it arrives in the range
        // 0 to 255.
        buf.writeResourceLocation(dimension); buf.writeEnum(profile); buf.writeByte(variant);
        buf.writeDouble(position.x); buf.writeDouble(position.y); buf.writeDouble(position.z);
        buf.writeEnum(source); buf.writeFloat(volume); buf.writeFloat(pitch);
    }
    public static GunpowderSoundPacket decode(FriendlyByteBuf buf) {
        return new GunpowderSoundPacket(buf.readResourceLocation(), buf.readEnum(SiegeSoundProfile.class),
                buf.readUnsignedByte(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readEnum(SoundSource.class), buf.readFloat(), buf.readFloat());
    }
    public void handle(Consumer<GunpowderSoundPacket> receiver) {
        // The profile must report isGunpowder, the variant must be 0 or 1, and the position must
        // be finite. Volume must be finite and in (0, 1], and pitch must be finite and in [0.5,
        // 2.0]. For example, volume 0 or pitch 2.5 is dropped without notice.
        if (profile.isGunpowder() && variant >= 0 && variant < 2 && Double.isFinite(position.x)
                && Double.isFinite(position.y) && Double.isFinite(position.z)
                && Float.isFinite(volume) && volume > 0 && volume <= 1
                && Float.isFinite(pitch) && pitch >= 0.5F && pitch <= 2.0F) receiver.accept(this);
    }
}
