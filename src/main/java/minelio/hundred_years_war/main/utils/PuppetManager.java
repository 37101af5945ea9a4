/*
 * Spawns a combat body for a server player, seats the player on it, and later removes it while
 * returning the player to where they were. createPuppetForPlayer picks a melee, bow or crossbow
 * body from the player's weapons and copies armour, offhand and a weapon onto it. It then moves
 * any vehicle the player rode under the puppet and registers it with the formation manager.
 * removePuppetForPlayer saves the puppet's state first and then reverses those steps.
 * findPlayerPuppet is the lookup both paths share, and PuppetPlayerVisibilityManager hides or
 * shows the rider along both.
 */
package minelio.hundred_years_war.main.utils;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

public class PuppetManager {

    public enum PuppetType {
        MELEE,
        BOW,
        CROSSBOW
    }

    /**
     * Returns null for spectators, dead players, when player puppets are disabled in config, and
     * when creation or mounting fails. A puppet the player already rides is reused as is. Any
     * other owned puppet found nearby is removed first, so a stale body is not left behind next to
     * the new one.
     */
    public static IPuppet createPuppetForPlayer(ServerPlayer player) {
        if (player.isSpectator() || !player.isAlive() || !ServerModConfig.INSTANCE.isEnablePlayerPuppets()) return null;
        IPuppet existingPuppet = findPlayerPuppet(player);
        if (existingPuppet != null) {
            Entity existingEntity = (Entity) existingPuppet;
            if (!existingEntity.isRemoved() && player.getVehicle() == existingEntity) {
                PuppetPlayerVisibilityManager.hideForPuppet(player);
                return existingPuppet;
            }
            PuppetUtils.removePuppetSafely(existingPuppet);
        }
        PuppetType puppetType = determinePuppetType(player);
        // A player with no sword, axe, bow or crossbow anywhere still gets a melee body.
        if (puppetType == null) {
            puppetType = PuppetType.MELEE;
        }
        Entity playerVehicle = null;
        // The player has to leave their vehicle before mounting the puppet. The vehicle is
        // remembered so the puppet can ride it in the player's place.
        if (player.isPassenger()) { playerVehicle = player.getVehicle(); player.stopRiding(); }
        IPuppet puppet = createPuppetByType(puppetType, player);
        if (puppet == null) { if (playerVehicle != null && !playerVehicle.isRemoved()) player.startRiding(playerVehicle, true); return null; }
        Entity puppetEntity = (Entity) puppet;
        puppetEntity.setPos(player.getX(), player.getY() + 0.01, player.getZ());
        float headYaw = player.getYHeadRot();
        puppetEntity.setYRot(headYaw);
        puppetEntity.setXRot(player.getXRot());
        if (puppetEntity instanceof BaseCombatEntity combatPuppet) {
            combatPuppet.setYHeadRot(headYaw);
            combatPuppet.setYBodyRot(headYaw);
            combatPuppet.setRequiresSupply(false);
            combatPuppet.setPuppetRtsBody(FreecamStateManager.isPlayerInFreecam(player.getUUID()));
        }
        puppet.setOwnerUUID(player.getUUID());
        // A flying player leaves a hovering, AI-less puppet behind
        if (player.getAbilities().flying && puppetEntity instanceof BaseCombatEntity flyingPuppet) {
            puppetEntity.addTag("hyw_puppet_hover");
            puppetEntity.setNoGravity(true);
            flyingPuppet.setNoAi(true);
        }
        copyPlayerEquipmentToPuppet(player, puppet, puppetType);
        player.level().addFreshEntity(puppetEntity);
        // The puppet takes the vehicle the player left. When that vehicle is a horse, the puppet's
        // yaw, body and head are aligned with the horse.
        if (playerVehicle != null && !playerVehicle.isRemoved()) { puppetEntity.startRiding(playerVehicle, true); if (playerVehicle instanceof AbstractHorse horse) { puppetEntity.setYRot(horse.getYRot()); puppetEntity.setYBodyRot(horse.getYRot()); puppetEntity.setYHeadRot(horse.getYRot()); } }
        // A failed mount discards the freshly spawned puppet and seats the player back on the old
        // vehicle, so a null result leaves no stray entity behind.
        if (!player.startRiding(puppetEntity, true)) {
            puppetEntity.stopRiding();
            puppetEntity.discard();
            if (playerVehicle != null && !playerVehicle.isRemoved()) player.startRiding(playerVehicle, true);
            return null;
        }
        if (player.getVehicle() == puppetEntity) PuppetPlayerVisibilityManager.hideForPuppet(player);
        // The player faces the horse when the puppet rides one, otherwise the puppet's own yaw.
        if (puppetEntity.isPassenger() && puppetEntity.getVehicle() instanceof AbstractHorse horse) { player.setYRot(horse.getYRot()); player.setYHeadRot(horse.getYRot()); } else { player.setYRot(puppetEntity.getYRot()); player.setYHeadRot(puppetEntity.getYRot()); }
        // Saved state is applied only after mounting. The next line then resets the attack
        // strategy, and when the config forbids restoring the command queue, it drops any restored
        // orders and sets hold.
        PuppetStateHandler.restorePuppetState(player, puppet);
        if (puppetEntity instanceof BaseCombatEntity combatPuppet) { combatPuppet.setAttackStrategy(AttackStrategy.DEFAULT); if (!ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) { combatPuppet.clearCommandedGoals(); combatPuppet.setCommandHold(true); } }
        // Formation registration comes last, once the leader is fully configured and carries the
        // player.
        if (puppetEntity instanceof BaseCombatEntity leader) MarchFormationManager.puppetCreated(player, leader);
        return puppet;
    }

    public static void keepAfterFreecam(BaseCombatEntity puppet) { puppet.addTag("hyw_puppet_travel"); }

    /**
     * The puppet stays alive when it carries the travel tag, has a queued goal other than a
     * MarchFormationGoal, or has a travel order. Otherwise it is removed along with the player's
     * seat on it.
     */
    public static void exitFreecam(ServerPlayer player) {
        PuppetPlayerVisibilityManager.maintainHidden(player);
        IPuppet puppet = findPlayerPuppet(player);
        // Keep the puppet if it is travelling or still has non-formation orders queued
        if (puppet instanceof BaseCombatEntity combat && (combat.getTags().contains("hyw_puppet_travel") || combat.getGoalQueue().stream().anyMatch(entry -> !(entry.goal instanceof MarchFormationGoal)) || MarchFormationManager.hasTravelOrder(combat))) keepAfterFreecam(combat); else removePuppetForPlayer(player);
    }

    /**
     * While the player is still in freecam, nothing is removed here.
     */
    public static void cancelTravel(ServerPlayer player) { if (!FreecamStateManager.isPlayerInFreecam(player.getUUID())) removePuppetForPlayer(player); }


    /**
     * Position and rotation are captured before anything moves, because dismounting changes them.
     * The formation is notified and the state is saved while the puppet still exists.
     */
    public static void removePuppetForPlayer(ServerPlayer player) {
        double playerX = player.getX();
        double playerY = player.getY();
        double playerZ = player.getZ();
        float playerYRot = player.getYRot();
        float playerXRot = player.getXRot();

        IPuppet puppet = findPlayerPuppet(player);
        Entity puppetVehicle = null;
        if (puppet != null) {
            if (puppet instanceof BaseCombatEntity leader) MarchFormationManager.puppetRemoved(player, leader);
            PuppetStateHandler.savePuppetState(player, puppet);
        }

        // The puppet's vehicle is read before the puppet dismounts, so the player can take its
        // place afterwards.
        if (puppet instanceof Entity puppetEntity && puppetEntity.isPassenger()) {
            puppetVehicle = puppetEntity.getVehicle();
        }

        if (player.isPassenger()) {
            Entity vehicle = player.getVehicle();
            if (vehicle instanceof IPuppet) {
                player.stopRiding();
                // The player is placed at the first non-colliding height above the old spot, so
                // they do not end up inside blocks where the puppet stood.
                player.teleportTo(playerX, findSafePlayerY(player, playerX, playerY, playerZ), playerZ);
                player.setYRot(playerYRot);
                player.setXRot(playerXRot);
            }
        }

        if (puppet instanceof Entity puppetEntity) {
            if (puppetEntity.isPassenger()) {
                puppetEntity.stopRiding();
            }
            puppetEntity.discard();
            // A vehicle that was removed in the meantime is not remounted.
            if (puppetVehicle != null && !puppetVehicle.isRemoved()) {
                player.startRiding(puppetVehicle, true);
                if (puppetVehicle instanceof AbstractHorse horse) {
                    player.setYRot(horse.getYRot());
                    player.setYHeadRot(horse.getYRot());
                }
            }
        }

        // Flight is switched back on only for hovering puppets and only if the player may still
        // fly.
        if (puppet instanceof Entity entity && entity.getTags().contains("hyw_puppet_hover") && player.getAbilities().mayfly) {
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
        PuppetPlayerVisibilityManager.restore(player);
    }

    // Searches upwards in small steps for a spot where the player's box does not collide
    private static double findSafePlayerY(ServerPlayer player, double x, double y, double z) {
        AABB currentBox = player.getBoundingBox();
        // Tries 33 heights from 0 to 2 blocks above y in steps of 1/16, for example y+0.0625 on
        // the second try. If all of them collide, the higher of y and the current Y is used.
        for (double offset = 0.0D; offset <= 2.0D; offset += 0.0625D) {
            double candidateY = y + offset;
            // The player's current box is shifted by the offset from the player's present position
            // to the candidate point.
            AABB candidateBox = currentBox.move(x - player.getX(), candidateY - player.getY(), z - player.getZ());
            if (player.level().noCollision(player, candidateBox)) return candidateY;
        }
        return Math.max(y, player.getY());
    }

    /**
     * The main hand wins. After that, inventory slots are checked in index order and the first
     * weapon decides. Null means no weapon was found, and the caller then falls back to melee.
     */
    private static PuppetType determinePuppetType(ServerPlayer player) {
        ItemStack mainhandItem = player.getMainHandItem();
        PuppetType mainHandType = getTypeForItem(mainhandItem);
        if (mainHandType != null) {
            return mainHandType;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            PuppetType itemType = getTypeForItem(stack);
            if (itemType != null) {
                return itemType;
            }
        }
        return null;
    }

    private static PuppetType getTypeForItem(ItemStack itemStack) {
        if (itemStack.isEmpty()) {
            return null;
        }
        Item item = itemStack.getItem();
        if (item instanceof SwordItem || item instanceof AxeItem) {
            return PuppetType.MELEE;
        }
        if (item instanceof BowItem) {
            return PuppetType.BOW;
        }
        if (item instanceof CrossbowItem) {
            return PuppetType.CROSSBOW;
        }
        return null;
    }

    /**
     * Entity creation can return null, which the caller checks.
     */
    private static IPuppet createPuppetByType(PuppetType type, ServerPlayer player) {
        return switch (type) {
            case MELEE -> (MeleePuppetEntity) HywEntityRegistry.MELEE_PUPPET.get().create(player.level());
            case BOW -> (BowPuppetEntity) HywEntityRegistry.BOW_PUPPET.get().create(player.level());
            case CROSSBOW -> (CrossbowPuppetEntity) HywEntityRegistry.CROSSBOW_PUPPET.get().create(player.level());
        };
    }

    /**
     * Armour and offhand are copied, so the player's own stacks are untouched. The weapon comes
     * from the main hand or the first matching inventory slot. A melee body with no weapon gets an
     * explicitly empty main hand, while a bow or crossbow body with nothing found keeps whatever
     * it spawned with.
     */
    private static void copyPlayerEquipmentToPuppet(ServerPlayer player, IPuppet puppet, PuppetType puppetType) {
        if (!(puppet instanceof BaseCombatEntity combatEntity)) return;
        copyArmorToPuppet(player, combatEntity);
        ItemStack offhandItem = player.getOffhandItem();
        if (!offhandItem.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.OFFHAND, offhandItem.copy());
        }
        ItemStack weaponToEquip = switch (puppetType) {
            case MELEE -> findMeleeWeaponForPlayer(player);
            case BOW -> findBowForPlayer(player);
            case CROSSBOW -> findCrossbowForPlayer(player);
        };
        if (!weaponToEquip.isEmpty()) {
            combatEntity.setItemSlot(EquipmentSlot.MAINHAND, weaponToEquip);
        } else if (puppetType == PuppetType.MELEE) {
            combatEntity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    private static void copyArmorToPuppet(ServerPlayer player, BaseCombatEntity combatEntity) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!helmet.isEmpty()) combatEntity.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
        ItemStack chestplate = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chestplate.isEmpty()) combatEntity.setItemSlot(EquipmentSlot.CHEST, chestplate.copy());
        ItemStack leggings = player.getItemBySlot(EquipmentSlot.LEGS);
        if (!leggings.isEmpty()) combatEntity.setItemSlot(EquipmentSlot.LEGS, leggings.copy());
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (!boots.isEmpty()) combatEntity.setItemSlot(EquipmentSlot.FEET, boots.copy());
    }

    private static ItemStack findMeleeWeaponForPlayer(ServerPlayer player) {
        ItemStack mainhandItem = player.getMainHandItem();
        if (isMeleeWeapon(mainhandItem)) {
            return mainhandItem.copy();
        }
        return findItemInInventory(player, PuppetManager::isMeleeWeapon);
    }

    private static ItemStack findBowForPlayer(ServerPlayer player) {
        ItemStack mainhandItem = player.getMainHandItem();
        if (mainhandItem.getItem() instanceof BowItem) {
            return mainhandItem.copy();
        }
        return findItemInInventory(player, stack -> stack.getItem() instanceof BowItem);
    }

    private static ItemStack findCrossbowForPlayer(ServerPlayer player) {
        ItemStack mainhandItem = player.getMainHandItem();
        if (mainhandItem.getItem() instanceof CrossbowItem) {
            return mainhandItem.copy();
        }
        return findItemInInventory(player, stack -> stack.getItem() instanceof CrossbowItem);
    }

    private static boolean isMeleeWeapon(ItemStack itemStack) {
        if (itemStack.isEmpty()) return false;
        Item item = itemStack.getItem();
        return item instanceof SwordItem || item instanceof AxeItem;
    }

    /**
     * Returns a copy of the first matching slot, or EMPTY when nothing matches.
     */
    private static ItemStack findItemInInventory(ServerPlayer player, Predicate<ItemStack> predicate) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (predicate.test(stack)) return stack.copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * The mounted entity is checked first, which avoids the entity scan. Otherwise the first owned
     * puppet within 50 blocks of the player's box is returned, in the order the level lists them.
     */
    public static IPuppet findPlayerPuppet(ServerPlayer player) {
        if (player.getVehicle() instanceof IPuppet mounted && player.getUUID().equals(mounted.getOwnerUUID())) return mounted;
        List<Entity> nearbyEntities = player.level().getEntities(player, player.getBoundingBox().inflate(50.0), entity -> entity instanceof IPuppet);
        for (Entity entity : nearbyEntities) {
            if (entity instanceof IPuppet puppet && player.getUUID().equals(puppet.getOwnerUUID())) {
                return puppet;
            }
        }
        return null;
    }
}
