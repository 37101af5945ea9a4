/*
 * Carries a blood effect for a hit: an entity id, a flag for units of this mod, a size, an impact
 * point and a horizontal direction. Impact keeps double precision, but only direction x and z go
 * out, as floats, so the decoded direction has y 0. handle passes the packet on only after
 * checking the size and that every coordinate is finite.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record CombatBloodPacket(int entityId, boolean hywUnit,
                                int size, Vec3 impact, Vec3 direction) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "combat_blood");

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeBoolean(hywUnit);
        // Size goes out as one byte and comes back unsigned, so a size of -1 arrives as 255 and is
        // then rejected by handle.
        buf.writeByte(size);
        buf.writeDouble(impact.x);
        buf.writeDouble(impact.y);
        buf.writeDouble(impact.z);
        buf.writeFloat((float) direction.x);
        buf.writeFloat((float) direction.z);
    }

    public static CombatBloodPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads follow the encode order.
        return new CombatBloodPacket(
                buf.readVarInt(), buf.readBoolean(), buf.readUnsignedByte(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readFloat(), 0.0D, buf.readFloat()));
    }

    public void handle(Consumer<CombatBloodPacket> receiver) {
        // Only sizes 0 to 2 pass; a NaN or infinite coordinate in either vector drops the packet
        // silently.
        if (size >= 0 && size <= 2 && finite(impact) && finite(direction)) {
            receiver.accept(this);
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
