/*
 * Rename field of the unit control screen: a blank name clears the unit's custom name, anything
 * else becomes its name, cut to 64 characters. The sender must control the unit; the control
 * screen is refreshed afterwards.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Carries an entity id and a raw name string. The server looks the entity up in the sender's level
 * and requires a BaseCombatEntity the sender controls. It then trims and shortens the name before
 * setting it. The length is bounded twice: 256 characters on the wire and 64 after trimming.
 */
public class EntityNameUpdatePacket {
    /**
     * Applied after trimming, so leading and trailing spaces never count toward the limit.
     */
    private static final int MAX_NAME_LENGTH = 64;

    private final int entityId;
    private final String customName;

    public EntityNameUpdatePacket(int entityId, String customName) {
        this.entityId = entityId;
        // Null becomes empty so encode always has a string to write; an empty name later clears
        // the custom name.
        this.customName = customName == null ? "" : customName;
    }

    public static void encode(EntityNameUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        // writeUtf throws for a string over 256 characters, and decode reads with the same cap, so
        // callers must keep raw names within it.
        buf.writeUtf(packet.customName, 256);
    }

    public static EntityNameUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntityNameUpdatePacket(buf.readInt(), buf.readUtf(256));
    }

    public static void handle(EntityNameUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityNameUpdatePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)
                || !ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }
        // Example: "  Jeanne  " becomes "Jeanne"; a 70-letter name keeps its first 64; "   " trims
        // to empty and is set as null, which removes the custom name.
        String name = packet.customName.trim();
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        combatEntity.setCustomName(name.isEmpty() ? null : Component.literal(name));
        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
