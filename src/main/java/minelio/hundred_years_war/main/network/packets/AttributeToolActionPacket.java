/*
 * Client request for the attribute tool. It carries an Action, a request UUID, up to 512 unit ids,
 * a same-type flag, two block positions, an NBT patch and a replace flag. The compact constructor
 * copies the list and the patch and enforces the unit limit. encode writes every field in
 * declaration order with no presence flags, and decode reads them back in that order before
 * rebuilding through the constructor. handle forwards the packet and player to
 * AttributeToolService.handle.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.attribute.AttributeToolService;

public record AttributeToolActionPacket(Action action,
                                        UUID request,
                                        List<UUID> units,
                                        boolean sameType,
                                        BlockPos first,
                                        BlockPos second,
                                        CompoundTag patch,
                                        boolean replace) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "attribute_tool_action"
    );

    public enum Action {
        QUERY_UNITS,
        QUERY_SPAWNS,
        QUERY_SINGLE,
        APPLY,
        SET_MODE
    }

    /**
     * The copies detach the packet from the caller's list and tag, so later edits by the caller do
     * not reach it. The 512 limit matches the count check in decode.
     */
    public AttributeToolActionPacket {
        units = List.copyOf(units);
        patch = patch.copy();
        if (units.size() > 512) {
            throw new IllegalArgumentException("Too many units");
        }
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeEnum(action);
        buffer.writeUUID(request);
        buffer.writeVarInt(units.size());
        units.forEach(buffer::writeUUID);
        buffer.writeBoolean(sameType);
        // Both positions are always written with no presence flag, unlike nullable fields in other
        // packets here.
        buffer.writeBlockPos(first);
        buffer.writeBlockPos(second);
        buffer.writeNbt(patch);
        buffer.writeBoolean(replace);
    }

    public static AttributeToolActionPacket decode(FriendlyByteBuf buffer) {
        Action action = buffer.readEnum(Action.class);
        UUID request = buffer.readUUID();
        int size = buffer.readVarInt();
        if (size < 0 || size > 512) {
            throw new IllegalArgumentException("Invalid unit count");
        }
        // The count was already bounded to 0 through 512 above, so the loop reads at most 512
        // UUIDs.
        List<UUID> units = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            units.add(buffer.readUUID());
        }
        boolean sameType = buffer.readBoolean();
        BlockPos first = buffer.readBlockPos();
        BlockPos second = buffer.readBlockPos();
        CompoundTag patch = buffer.readNbt();
        // Java evaluates arguments left to right, so the final readBoolean for replace runs after
        // the patch is read, matching encode's order. A missing patch becomes an empty compound.
        return new AttributeToolActionPacket(
                action,
                request,
                units,
                sameType,
                first,
                second,
                patch == null ? new CompoundTag() : patch,
                buffer.readBoolean()
        );
    }

    public static void handle(ServerPlayer player, AttributeToolActionPacket packet) {
        AttributeToolService.handle(player, packet);
    }
}
