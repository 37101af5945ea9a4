/*
 * Skin choice applied to every selected unit the sender controls, with the same checks as
 * EntitySkinUpdatePacket for each unit; units the skin does not fit are skipped.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * On the server thread it reads the sender's current selection from SelectionSystem and walks its
 * UUIDs. Each UUID is resolved to an entity within a radius of 200 of the player. Every controlled
 * BaseCombatEntity found is handed to EntitySkinUpdatePacket.applySkin with the packet's skin id
 * and flags. There is no keep-current-skin flag here, so a valid skin id always replaces each
 * unit's skin.
 */
public class EntitySkinBatchUpdatePacket {
    private final String skinId;
    private final boolean slimModel;
    private final boolean hideArmor;

    public EntitySkinBatchUpdatePacket(String skinId, boolean slimModel, boolean hideArmor) {
        // Null becomes empty so encode can write it and applySkin never gets null from here; null
        // there would mean keeping the current skin.
        this.skinId = skinId == null ? "" : skinId;
        this.slimModel = slimModel;
        this.hideArmor = hideArmor;
    }

    public static void encode(EntitySkinBatchUpdatePacket packet, FriendlyByteBuf buf) {
        // Shares the 512-character cap with the single-unit packet, and decode reads with the same
        // cap.
        buf.writeUtf(packet.skinId, EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH);
        buf.writeBoolean(packet.slimModel);
        buf.writeBoolean(packet.hideArmor);
    }

    public static EntitySkinBatchUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntitySkinBatchUpdatePacket(buf.readUtf(EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(EntitySkinBatchUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // Without a selection there is nothing to change; the packet is still marked handled
            // below.
            SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
            if (selection == null) {
                return;
            }
            for (UUID uuid : selection.getEntityUUIDs()) {
                // A null result or a non-combat entity fails the instanceof check, so that UUID is
                // skipped.
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
                if (entity instanceof BaseCombatEntity combatEntity
                        && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                    // The boolean result is ignored, so a unit the skin does not fit never stops
                    // the loop; each accepted unit may trigger its own upload request for a synced
                    // skin id.
                    EntitySkinUpdatePacket.applySkin(player, combatEntity, packet.skinId, packet.slimModel,
                            packet.hideArmor);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
