/*
 * Skin pack choices for several units at once: per unit its entity id and the texture path of the
 * pack entry it should wear, or an empty path to drop its pack skin. The server applies each entry
 * that fits the unit, for units the sender controls.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Batches entity-id and texture-path pairs. encode writes a VarInt count and then at most 256
 * pairs; decode reads the count, caps it at 256 and rebuilds the list. On the server thread each
 * entry is resolved on its own in the sender's level. Unknown ids, non-combat entities and units
 * the sender does not control are skipped. An empty path clears the pack skin; any other path is
 * looked up in EntitySkinPackCatalog and set only if the catalog has it and it is valid for that
 * unit.
 */
public class EntitySkinPackAssignmentPacket {
    /**
     * Bounds both ends: encode drops entries past 256, and decode never reads or pre-sizes more
     * than 256.
     */
    private static final int MAX_ASSIGNMENTS = 256;

    private final List<Assignment> assignments;

    public record Assignment(int entityId, String texturePath) {
    }

    public EntitySkinPackAssignmentPacket(List<Assignment> assignments) {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // alter what is sent; a null list means no assignments, while a null element throws
        // NullPointerException.
        this.assignments = assignments == null ? List.of() : List.copyOf(assignments);
    }

    public static void encode(EntitySkinPackAssignmentPacket packet, FriendlyByteBuf buf) {
        int count = Math.min(packet.assignments.size(), MAX_ASSIGNMENTS);
        buf.writeVarInt(count);
        // Example: a list of 300 entries sends the first 256 and silently drops the other 44.
        for (Assignment assignment : packet.assignments.subList(0, count)) {
            buf.writeInt(assignment.entityId());
            // A null path goes out as empty, which the server treats as clearing the pack skin.
            buf.writeUtf(assignment.texturePath() == null ? "" : assignment.texturePath(),
                    EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH);
        }
    }

    public static EntitySkinPackAssignmentPacket decode(FriendlyByteBuf buf) {
        // Capping before allocation keeps a large count from pre-sizing a huge list.
        int count = Math.min(buf.readVarInt(), MAX_ASSIGNMENTS);
        List<Assignment> assignments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            assignments.add(new Assignment(buf.readInt(), buf.readUtf(EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH)));
        }
        return new EntitySkinPackAssignmentPacket(assignments);
    }

    public static void handle(EntitySkinPackAssignmentPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, EntitySkinPackAssignmentPacket packet) {
        // Entries are independent: a failed check skips only that entry, and a repeated entity id
        // is applied in list order, so its last valid entry wins.
        for (Assignment assignment : packet.assignments) {
            Entity entity = player.level().getEntity(assignment.entityId());
            if (!(entity instanceof BaseCombatEntity combatEntity)
                    || !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                continue;
            }
            String path = assignment.texturePath();
            if (path == null || path.isEmpty()) {
                // Clearing needs no catalog check, so any controlled unit can be reset to no pack
                // skin.
                combatEntity.setAssignedPackSkinId("");
                continue;
            }
            EntitySkinPackCatalog.SkinPackEntry entry = EntitySkinPackCatalog.getEntry(path);
            // An unknown path or one this unit may not wear leaves its current pack skin
            // untouched.
            if (entry != null && EntitySkinCatalog.isValidSkinPackEntry(combatEntity, entry)) {
                combatEntity.setAssignedPackSkinId(path);
            }
        }
    }
}
