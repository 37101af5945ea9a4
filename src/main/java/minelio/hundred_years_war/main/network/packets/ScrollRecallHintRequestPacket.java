/*
 * While the player sneaks and looks at a unit with a scroll, the client asks whether that unit
 * could be recalled into the scroll now. The server answers with ScrollRecallHintResponsePacket:
 * yes for a combat unit, horse or camel the player controls whose own recall rule allows it, and
 * not while the unit is frozen by an army recall.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class ScrollRecallHintRequestPacket {
    private final UUID targetEntityUUID;

    public ScrollRecallHintRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(ScrollRecallHintRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetEntityUUID);
    }

    public static ScrollRecallHintRequestPacket decode(FriendlyByteBuf buf) {
        return new ScrollRecallHintRequestPacket(buf.readUUID());
    }

    public static void handle(ScrollRecallHintRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Entity entity = player.serverLevel().getEntity(packet.targetEntityUUID);
                ServerPacketHandler.sendScrollRecallHintResponse(player, packet.targetEntityUUID, canRecall(player, entity));
            }
        });
        context.setPacketHandled(true);
    }

    private static boolean canRecall(ServerPlayer player, Entity entity) {
        if (entity == null || !entity.isAlive() || entity.isRemoved()) {
            return false;
        }
        if (entity instanceof BaseCombatEntity combat) {
            return ServerRelationHelper.hasControlOver(player, combat) && !ArmyManager.isRecallFrozen(combat)
                    && combat.canConvertToScroll(player);
        }
        if (entity instanceof HywHorseEntity horse) {
            return ServerRelationHelper.hasControlOver(player, horse) && horse.canConvertToScroll(player);
        }
        if (entity instanceof HywCamelEntity camel) {
            return ServerRelationHelper.hasControlOver(player, camel) && camel.canConvertToScroll(player);
        }
        return false;
    }
}
