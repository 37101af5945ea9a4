/*
 * Carries a gunpowder muzzle event: the dimension, the profile, the muzzle position and the firing
 * direction. For NAVAL_CANNON it also carries a NavalSource naming the entity, its mount slot and
 * an up vector. encode writes the position as doubles but the direction and up vector as floats,
 * and decode reads the source only for NAVAL_CANNON, in the same order. handle passes the packet
 * to the receiver only when its values pass range checks, and otherwise drops it silently.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;

public record GunpowderMuzzlePacket(ResourceLocation dimension, GunpowderMuzzleProfile profile,
                                    Vec3 muzzle, Vec3 direction, @Nullable NavalSource navalSource) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "gunpowder_muzzle");
    /**
     * For profiles without a naval source. Using it with NAVAL_CANNON makes encode throw.
     */
    public GunpowderMuzzlePacket(ResourceLocation dimension, GunpowderMuzzleProfile profile,
            Vec3 muzzle, Vec3 direction) { this(dimension, profile, muzzle, direction, null); }
    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension); buf.writeEnum(profile);
        buf.writeDouble(muzzle.x); buf.writeDouble(muzzle.y); buf.writeDouble(muzzle.z);
        buf.writeFloat((float) direction.x); buf.writeFloat((float) direction.y); buf.writeFloat((float) direction.z);
        if (profile == GunpowderMuzzleProfile.NAVAL_CANNON) {
            // Throws rather than write a packet that decode could not read back with the naval
            // fields.
            if (navalSource == null) throw new IllegalStateException("Naval muzzle source is missing");
            buf.writeVarInt(navalSource.entityId()); buf.writeUUID(navalSource.entityUuid());
            buf.writeVarInt(navalSource.mountIndex()); buf.writeFloat((float) navalSource.up().x);
            buf.writeFloat((float) navalSource.up().y); buf.writeFloat((float) navalSource.up().z);
        }
    }
    public static GunpowderMuzzlePacket decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation(); GunpowderMuzzleProfile profile = buf.readEnum(GunpowderMuzzleProfile.class);
        Vec3 muzzle = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 direction = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
        NavalSource source = profile == GunpowderMuzzleProfile.NAVAL_CANNON
                ? new NavalSource(buf.readVarInt(), buf.readUUID(), buf.readVarInt(), new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()))
                : null;
        return new GunpowderMuzzlePacket(dimension, profile, muzzle, direction, source);
    }
    /**
     * The up vector must be near unit length, meaning its squared length lies between 0.5 and 1.5,
     * and mountIndex must be 0 to 31. The cross product with direction must have squared length
     * over 0.5, which for unit vectors means the angle between them is between 45 and 135 degrees.
     * A direction parallel to up gives 0 and is rejected.
     */
    private boolean validNavalSource() { return navalSource != null && navalSource.entityUuid() != null
            && navalSource.mountIndex() >= 0 && navalSource.mountIndex() < 32
            && Double.isFinite(navalSource.up().lengthSqr()) && navalSource.up().lengthSqr() > 0.5D
            && navalSource.up().lengthSqr() < 1.5D && direction.cross(navalSource.up()).lengthSqr() > 0.5D; }
    public void handle(Consumer<GunpowderMuzzlePacket> receiver) {
        // The direction's squared length must be between 0.5 and 1.5. For example, (1,0,0) passes
        // but (0.5,0,0), whose squared length is 0.25, is dropped. The naval checks apply only to
        // NAVAL_CANNON.
        if (Double.isFinite(muzzle.x) && Double.isFinite(muzzle.y) && Double.isFinite(muzzle.z)
                && Double.isFinite(direction.lengthSqr()) && direction.lengthSqr() > 0.5D
                && direction.lengthSqr() < 1.5D && (profile != GunpowderMuzzleProfile.NAVAL_CANNON || validNavalSource())) receiver.accept(this);
    }
    public record NavalSource(int entityId, UUID entityUuid, int mountIndex, Vec3 up) {}
}
