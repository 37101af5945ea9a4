/*
 * Moves a combat unit's equipment into a player's inventory and back, and keeps the unit's saved
 * inventory tag in step with that equipment. Inventory slot 0 holds the main weapon, slot 1 the
 * lancer's charge weapon or the archer's melee weapon, slot 2 the mage's spellbook, slots 36 to 39
 * the armour from feet to head, and slot 40 the offhand. The saved tag uses 100 to 103 for armour
 * and 150 for the offhand. projected names the tag slots whose contents always come from the
 * entity rather than from the tag.
 */
package minelio.hundred_years_war.main.army;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;

/** 在军团实体装备与玩家背包之间转换，并处理单位保存的背包物品。 */
final class ArmyInventory {
    private ArmyInventory() {}
    /**
     * Returns false as soon as a stowed item does not fully fit into the player's inventory. Items
     * placed before that point stay where they are.
     */
    static boolean toInventory(BaseCombatEntity entity, Inventory player) {
        // Slot 0 first gets the army main-hand item. Lancers and archers then overwrite it with
        // their primary weapon.
        player.setItem(0, entity.getArmyMainHandItem().copy());
        if (entity instanceof MountedLancerRiderEntity lancer) {
            player.setItem(0, lancer.getMainWeapon().copy());
            player.setItem(1, lancer.getChargeWeapon().copy());
        } else if (entity instanceof DualFormArcherEntity archer) {
            player.setItem(0, archer.getRangedWeapon().copy());
            player.setItem(1, archer.getMeleeWeapon().copy());
        }
        player.setItem(40, entity.getOffhandItem().copy());
        player.setItem(36, entity.getItemBySlot(EquipmentSlot.FEET).copy());
        player.setItem(37, entity.getItemBySlot(EquipmentSlot.LEGS).copy());
        player.setItem(38, entity.getItemBySlot(EquipmentSlot.CHEST).copy());
        player.setItem(39, entity.getItemBySlot(EquipmentSlot.HEAD).copy());
        if (entity instanceof IronMageEntity mage) {
            player.setItem(2, mage.getSpellbookAccessoryStack().copy());
        }
        for (ItemStack stowed : entity.copyArmyStowedEquipment()) {
            if (!player.add(stowed)) {
                return false;
            }
        }
        return true;
    }

    static void toEntity(Player player, BaseCombatEntity entity) {
        // Reads the same slot layout that toInventory writes. Each stack is copied and passed
        // through prepareArmyEquipment before it is set on the entity.
        entity.clearArmyEquipmentBackups();
        entity.setItemSlot(EquipmentSlot.MAINHAND,
                entity.prepareArmyEquipment(player.getInventory().getItem(0).copy()));
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.OFFHAND, EquipmentSlot.FEET, EquipmentSlot.LEGS,
                EquipmentSlot.CHEST, EquipmentSlot.HEAD
        }) {
            entity.setItemSlot(slot, entity.prepareArmyEquipment(player.getItemBySlot(slot).copy()));
        }
        if (entity instanceof MountedLancerRiderEntity lancer) {
            lancer.setMainWeapon(entity.prepareArmyEquipment(player.getInventory().getItem(0).copy()));
            lancer.setChargeWeapon(entity.prepareArmyEquipment(player.getInventory().getItem(1).copy()));
            lancer.setUsingChargeWeapon(false);
        } else if (entity instanceof DualFormArcherEntity archer) {
            archer.setRangedWeapon(entity.prepareArmyEquipment(player.getInventory().getItem(0).copy()));
            archer.setMeleeWeapon(entity.prepareArmyEquipment(player.getInventory().getItem(1).copy()));
            // The archer starts in ranged form only if it holds a ranged weapon.
            archer.setUsingRanged(!archer.getRangedWeapon().isEmpty());
        }
        if (entity instanceof IronMageEntity mage) {
            mage.setArmySpellbook(player.getInventory().getItem(2));
        }
    }

    /**
     * Rebuilds the saved tag from a stored inventory. Projected slots are replaced with the
     * entity's current equipment, so the tag matches what the unit wears. An empty tag stays
     * empty, and no equipment is added to it.
     */
    static CompoundTag portable(BaseCombatEntity entity, CompoundTag values) {
        if (values.isEmpty()) {
            return new CompoundTag();
        }
        CompoundTag tag = values.copy();
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        // Slot bytes are signed, so & 255 restores values above 127. The offhand slot 150 is
        // stored as -106, and -106 & 255 = 150.
        items.removeIf(item -> projected(entity, ((CompoundTag) item).getByte("Slot") & 255));
        add(entity, items, 0, entity instanceof MountedLancerRiderEntity lancer
                ? lancer.getMainWeapon() : entity instanceof DualFormArcherEntity archer
                ? archer.getRangedWeapon() : entity.getArmyMainHandItem());
        if (entity instanceof MountedLancerRiderEntity lancer) {
            add(entity, items, 1, lancer.getChargeWeapon());
        } else if (entity instanceof DualFormArcherEntity archer) {
            add(entity, items, 1, archer.getMeleeWeapon());
        }
        if (entity instanceof IronMageEntity mage) {
            add(entity, items, 2, mage.getSpellbookAccessoryStack());
        }
        add(entity, items, 150, entity.getOffhandItem());
        add(entity, items, 100, entity.getItemBySlot(EquipmentSlot.FEET));
        add(entity, items, 101, entity.getItemBySlot(EquipmentSlot.LEGS));
        add(entity, items, 102, entity.getItemBySlot(EquipmentSlot.CHEST));
        add(entity, items, 103, entity.getItemBySlot(EquipmentSlot.HEAD));
        tag.put("Items", items);
        return tag;
    }

    private static void add(BaseCombatEntity entity, ListTag items, int slot, ItemStack stack) {
        // Empty stacks are left out instead of being written as empty entries.
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag item = (CompoundTag) stack.save(entity.registryAccess(), new CompoundTag());
        item.putByte("Slot", (byte) slot);
        items.add(item);
    }

    /**
     * Drops every stored item except those in projected slots, since those are the entity's own
     * equipment. All ender items are dropped as well. The stored inventory is then cleared, so a
     * second call drops nothing.
     */
    static void dropBackpack(BaseCombatEntity entity, ArmyData.Unit unit) {
        if (unit.inventory.isEmpty()) {
            return;
        }
        for (Tag tag : unit.inventory.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) tag;
            if (!projected(entity, item.getByte("Slot") & 255)) {
                entity.spawnAtLocation(ItemStack.parseOptional(entity.registryAccess(), item));
            }
        }
        for (Tag tag : unit.inventory.getList("EnderItems", Tag.TAG_COMPOUND)) {
            entity.spawnAtLocation(ItemStack.parseOptional(entity.registryAccess(),
                    (CompoundTag) tag));
        }
        unit.inventory = new CompoundTag();
    }

    /**
     * Slot 1 is projected only for lancers and archers, and slot 2 only for mages. For any other
     * unit those slots hold ordinary backpack items.
     */
    private static boolean projected(BaseCombatEntity entity, int slot) {
        return slot == 0 || slot == 150 || (slot >= 100 && slot <= 103)
                || (slot == 2 && entity instanceof IronMageEntity)
                || (slot == 1 && (entity instanceof MountedLancerRiderEntity
                || entity instanceof DualFormArcherEntity));
    }
}
