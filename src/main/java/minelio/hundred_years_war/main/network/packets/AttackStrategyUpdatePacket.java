/*
 * Applies an attack strategy chosen on the client to combat units the sender reaches through their
 * selection or a held command staff. The strategy travels as a string id and is resolved with
 * AttackStrategy.fromId on the server. handle queues handlePacket, which fills one set from the
 * refreshed selection and from the staff's stored UUID list. It then passes that set and the
 * strategy to FormationCombatStrategy.applyToFormationForPlayer. Because targets is a set, a unit
 * reached both ways is included once.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class AttackStrategyUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "attack_strategy_update");

    private final String strategyId;

    public AttackStrategyUpdatePacket(String strategyId) {
        this.strategyId = strategyId;
    }

    public static void encode(AttackStrategyUpdatePacket packet, FriendlyByteBuf buf) {
        // writeUtf and readUtf both use their default maximum length, so encode and decode agree
        // without an explicit cap.
        buf.writeUtf(packet.strategyId);
    }

    public static AttackStrategyUpdatePacket decode(FriendlyByteBuf buf) {
        return new AttackStrategyUpdatePacket(buf.readUtf());
    }

    private static void handlePacket(ServerPlayer player, AttackStrategyUpdatePacket packet) {
        AttackStrategy strategy = AttackStrategy.fromId(packet.strategyId);
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        Set<BaseCombatEntity> targets = new HashSet<>();

        if (selection != null) {
            // Refreshed before getEntities is read. Without a selection, only staff-linked units
            // remain.
            selection.refreshEntities();
            targets.addAll(selection.getEntities());
        }

        // Runs even without a selection, so a held staff alone can supply targets. The strategy is
        // applied even if the set ends up empty.
        addCommandStaffEntities(player, targets);
        FormationCombatStrategy.applyToFormationForPlayer(player, targets, strategy);
    }

    private static void addCommandStaffEntities(ServerPlayer player, Set<BaseCombatEntity> targets) {
        for (ItemStack staff : getHeldCommandStaff(player)) {
            CompoundTag nbt = ItemStackNbtCompat.getTag(staff);
            // A staff counts only if its tag holds a list under TeamEntityUUIDs. Its entries are
            // read as strings and parsed as UUIDs.
            if (nbt == null || !nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) continue;
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
            for (int i = 0; i < uuidList.size(); i++) {
                try {
                    // UUID.fromString throws IllegalArgumentException on a malformed string. The
                    // catch below skips that entry, and the rest of the list is still processed.
                    UUID entityUUID = UUID.fromString(uuidList.getString(i));
                    // Lookup is limited to the player's current server level, so units elsewhere
                    // are not found and are skipped.
                    Entity entity = player.serverLevel().getEntity(entityUUID);
                    // Added only if it is a living BaseCombatEntity that ServerRelationHelper
                    // reports the player controls.
                    if (entity instanceof BaseCombatEntity combatEntity
                            && combatEntity.isAlive()
                            && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                        targets.add(combatEntity);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Main hand is checked first, then off hand, so holding two staffs merges both lists.
     */
    private static List<ItemStack> getHeldCommandStaff(ServerPlayer player) {
        List<ItemStack> staffs = new ArrayList<>();
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        if (mainHand.getItem() instanceof CommandStaffItem) {
            staffs.add(mainHand);
        }
        if (offHand.getItem() instanceof CommandStaffItem) {
            staffs.add(offHand);
        }
        return staffs;
    }

    public static void handle(AttackStrategyUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
