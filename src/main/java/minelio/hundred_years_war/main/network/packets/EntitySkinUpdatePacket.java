/*
 * Skin choice for one unit from the skin editor: the skin id, whether the slim arm model is used,
 * whether armor is hidden, and whether the unit keeps its current skin so only the two flags
 * change. The sender must control the unit and the skin must be valid for it; a skin uploaded by
 * another player that the server does not hold yet is requested from the sender.
 * EntitySkinBatchUpdatePacket applies the same update to every selected unit.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntitySkinUpdatePacket {
    static final int MAX_SKIN_ID_LENGTH = 512;

    private final int entityId;
    private final String skinId;
    private final boolean slimModel;
    private final boolean hideArmor;
    private final boolean preserveCurrentSkin;

    public EntitySkinUpdatePacket(int entityId, String skinId, boolean slimModel, boolean hideArmor,
                                  boolean preserveCurrentSkin) {
        this.entityId = entityId;
        this.skinId = skinId == null ? "" : skinId;
        this.slimModel = slimModel;
        this.hideArmor = hideArmor;
        this.preserveCurrentSkin = preserveCurrentSkin;
    }

    public static void encode(EntitySkinUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        buf.writeBoolean(packet.slimModel);
        buf.writeBoolean(packet.hideArmor);
        buf.writeBoolean(packet.preserveCurrentSkin);
    }

    public static EntitySkinUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUpdatePacket(buf.readInt(), buf.readUtf(MAX_SKIN_ID_LENGTH), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(EntitySkinUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            Entity entity = player.level().getEntity(packet.entityId);
            if (entity instanceof BaseCombatEntity combatEntity
                    && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                applySkin(player, combatEntity, packet.preserveCurrentSkin ? null : packet.skinId,
                        packet.slimModel, packet.hideArmor);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * A null skin id keeps the unit's skin and sets only the flags; an id that is not a valid
     * choice for this unit changes nothing. Returns whether the unit was changed.
     */
    static boolean applySkin(ServerPlayer player, BaseCombatEntity entity, String skinId, boolean slimModel,
                             boolean hideArmor) {
        if (!EntitySkinCatalog.isSkinEditingSupported(entity)) {
            return false;
        }
        if (skinId != null) {
            if (!EntitySkinCatalog.isValidSkinSelection(entity, skinId)) {
                return false;
            }
            entity.setCustomSkinId(skinId);
            if (EntitySkinCatalog.isSyncedSkinId(skinId)) {
                EntitySkinSyncServerManager.requestUploadIfMissing(player, entity, skinId);
            }
        }
        entity.setCustomSkinSlim(slimModel && EntitySkinCatalog.supportsSlimModel(entity));
        entity.setCustomSkinHideArmor(hideArmor);
        return true;
    }
}
