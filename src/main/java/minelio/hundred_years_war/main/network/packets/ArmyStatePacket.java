/*
 * Server-to-client snapshot of army state held in one NBT compound. decode replaces a missing tag
 * with an empty compound, and handle passes the packet to whichever receiver the caller supplies.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ArmyStatePacket(CompoundTag data) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "army_state");

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeNbt(data);
    }

    public static ArmyStatePacket decode(FriendlyByteBuf buffer) {
        CompoundTag data = buffer.readNbt();
        return new ArmyStatePacket(data == null ? new CompoundTag() : data);
    }

    public void handle(Consumer<ArmyStatePacket> receiver) {
        receiver.accept(this);
    }
}
