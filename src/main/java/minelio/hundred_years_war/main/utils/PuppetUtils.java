/*
 * Server-side lifecycle helpers for puppet entities that their owner rides while in freecam.
 * checkOwnerFreecamStatus decides on each call whether a puppet may stay. When it may not, it
 * calls removePuppetSafely, which dismounts the riders, puts them back on the puppet's own
 * vehicle, notifies MarchFormationManager and restores the owner's visibility and flight. While
 * ridden, syncHealthWithPassenger mirrors the rider's maximum health, current health and offhand
 * item onto the puppet, and handleHurt sends damage to the rider. The tags hyw_puppet_travel and
 * hyw_puppet_hover change the keep and removal behaviour.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;

/**
 * 傀儡辅助与生命周期工具方法集合。
 */
public class PuppetUtils {
    // 玩家疾跑等效移动速度
    public static final double PLAYER_SPRINT_EQUIVALENT_MOVEMENT_SPEED = Math.sqrt(0.10400000000000001);

    /**
     * 检查操控者的自由相机状态，如果未进入则移除傀儡。
     * 
     * @param puppet 傀儡实体
     */
    public static void checkOwnerFreecamStatus(IPuppet puppet) {
        // A puppet without an owner UUID is discarded directly, skipping removePuppetSafely's
        // passenger handling. Every other puppet is kept only if the owner is online, alive, not a
        // spectator, in the same level and riding this puppet, and is either in freecam or the
        // puppet has the travel tag.
        Entity puppetEntity = (Entity) puppet;
        // 在客户端跳过检查，仅在服务器端执行
        if (puppetEntity.level().isClientSide) {
            return;
        }
        
        // 首先检查傀儡的所有者UUID是否有效
        if (puppet.getOwnerUUID() == null) {
            puppetEntity.discard();
            return;
        }
        
        // 查找所有者玩家
        ServerPlayer owner = puppetEntity.level().getServer().getPlayerList().getPlayer(puppet.getOwnerUUID());
        // 如果所有者存在、在线、不是旁观者、在同一维度，并且正在操控傀儡，则检查自由相机状态
        if (owner != null && 
            owner.isAlive() && 
            !owner.isSpectator() && 
            owner.level() == puppetEntity.level() && 
            owner.getVehicle() == puppetEntity) {
            
            // 玩家需处于自由相机状态，带有 hyw_puppet_travel 标签的傀儡除外
            if (FreecamStateManager.isPlayerInFreecam(puppet.getOwnerUUID()) || puppetEntity.getTags().contains("hyw_puppet_travel")) {
                // Hover-tagged puppets lose gravity and have their motion zeroed on every kept
                // check, so they stay in place while the owner keeps control.
                if (puppetEntity.getTags().contains("hyw_puppet_hover")) {
                    puppetEntity.setNoGravity(true);
                    puppetEntity.setDeltaMovement(Vec3.ZERO);
                }
                return;
            }
        }
        
        // 否则安全移除傀儡
        removePuppetSafely(puppet);
    }

    /**
     * 判断给定实体是否为创造模式玩家操控的傀儡。
     *
     * @param entity 待检查的实体
     * @return true 表示实体是某个创造模式玩家的傀儡
     */
    public static boolean isCreativePlayerPuppet(Entity entity) {
        // On the server the owner is looked up in the player list; with no server it falls back to
        // the level's players. An owner who is offline or not found gives false.
        if (entity instanceof IPuppet puppet) {
            UUID ownerUUID = puppet.getOwnerUUID();
            if (ownerUUID != null) {
                MinecraftServer server = entity.level().getServer();
                Player owner = server != null
                        ? server.getPlayerList().getPlayer(ownerUUID)
                        : entity.level().getPlayerByUUID(ownerUUID);
                return owner != null && owner.isCreative();
            }
        }
        return false;
    }

    /**
     * Entities that are not puppets may always attack; a puppet may attack only while it has an
     * owner UUID and that owner is in freecam.
     */
    public static boolean mayAttack(Entity entity) {
        if (!(entity instanceof IPuppet puppet)) {
            return true;
        }
        UUID ownerUUID = puppet.getOwnerUUID();
        return ownerUUID != null && FreecamStateManager.isPlayerInFreecam(ownerUUID);
    }
    
    /**
     * 安全移除傀儡并处理乘客。
     * 确保乘客不会因为傀儡移除而被删除或出现异常。
     * 
     * @param puppet 要移除的傀儡
     */
    public static void removePuppetSafely(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;
        // 在客户端跳过移除操作
        if (puppetEntity.level().isClientSide) {
            return;
        }

        // The owner is looked up before the discard so MarchFormationManager is told about the
        // removal, and visibility is restored afterwards. Both are skipped when the owner is
        // offline or unset.
        ServerPlayer owner = puppet.getOwnerUUID() == null
                ? null
                : puppetEntity.level().getServer().getPlayerList().getPlayer(puppet.getOwnerUUID());
        if (owner != null && puppet instanceof BaseCombatEntity combat) {
            MarchFormationManager.puppetRemoved(owner, combat);
        }

        // 记录傀儡的载具（如果它当前在骑乘状态）
        Entity puppetVehicle = null;
        // The vehicle is recorded before any rider is moved, because the puppet leaves that
        // vehicle later in this method and getVehicle would then return nothing.
        if (puppetEntity.isPassenger()) {
            puppetVehicle = puppetEntity.getVehicle();
        }
        
        // 处理所有乘客
        if (!puppetEntity.getPassengers().isEmpty()) {
            // Only ServerPlayer passengers are handled here; other passengers get no repositioning
            // or re-mounting.
            for (Entity passenger : puppetEntity.getPassengers()) {
                if (passenger instanceof ServerPlayer player) {
                    // 记录玩家原始位置和朝向
                    double playerX = player.getX();
                    double playerY = player.getY();
                    double playerZ = player.getZ();
                    float playerYRot = player.getYRot();
                    float playerXRot = player.getXRot();
                    
                    // 玩家下车
                    player.stopRiding();
                    // 传送回原始位置并恢复朝向
                    player.teleportTo(playerX, playerY, playerZ);
                    player.setYRot(playerYRot);
                    player.setXRot(playerXRot);
                    
                    // 如果傀儡之前在载具上，并且载具仍然有效，则让傀儡的乘客骑乘其原载具
                    if (puppetVehicle != null && !puppetVehicle.isRemoved()) {
                        // 玩家骑乘到载具上
                        player.startRiding(puppetVehicle, true);
                        // 载具为马时同步玩家角度
                        if (puppetVehicle instanceof AbstractHorse horse) {
                            player.setYRot(horse.getYRot());
                            player.setYHeadRot(horse.getYRot());
                        }
                    }
                }
            }
        }
        
        // 如果傀儡本身是乘客，先让它从载具上下来
        if (puppetEntity.isPassenger()) {
            puppetEntity.stopRiding();
        }
        
        // 移除傀儡实体
        puppetEntity.discard();

        // Tags are still read from the discarded entity object. A hover puppet switches its owner
        // back to flying only if the owner's abilities allow flight, so the owner does not fall
        // when control returns.
        if (owner != null) {
            if (puppetEntity.getTags().contains("hyw_puppet_hover") && owner.getAbilities().mayfly) {
                owner.getAbilities().flying = true;
                owner.onUpdateAbilities();
            }
            PuppetPlayerVisibilityManager.restore(owner);
        }
    }

    public static void syncHealthWithPassenger(IPuppet puppet) {
        Entity puppetEntity = (Entity) puppet;
        
        // Nothing is synced unless the first passenger is a LivingEntity.
        if (puppet.getFirstPassenger() instanceof LivingEntity passenger) {
            // The puppet entity can be any LivingEntity, so we check if the base entity is a LivingEntity first.
            if (!(puppetEntity instanceof LivingEntity livingPuppet)) {
                return;
            }

            // 同步最大生命值
            float passengerMaxHealth = passenger.getMaxHealth();
            // Maximum health is set before current health because setHealth clamps to the current
            // maximum. Example: rider max 40 and health 30 on a puppet with max 20 would otherwise
            // leave the puppet at 20.
            if (livingPuppet.getMaxHealth() != passengerMaxHealth) {
                livingPuppet.getAttribute(Attributes.MAX_HEALTH).setBaseValue(passengerMaxHealth);
            }

            // 同步当前生命值
            float passengerHealth = passenger.getHealth();
            if (livingPuppet.getHealth() != passengerHealth) {
                livingPuppet.setHealth(passengerHealth);
            }
            
            // 保持玩家隐藏，并同步玩家副手物品到傀儡
            if (passenger instanceof ServerPlayer player && !puppetEntity.level().isClientSide) {
                PuppetPlayerVisibilityManager.maintainHidden(player);
                syncOffhandItem(player, livingPuppet);
            }
        }
    }
    
    /**
     * 将玩家副手物品同步到傀儡。
     * 当玩家副手的图腾被消耗时，自动把玩家背包中找到的第一组图腾移到副手。
     *
     * @param player 玩家驾驶者
     * @param puppet 傀儡实体
     */
    private static void syncOffhandItem(ServerPlayer player, LivingEntity puppet) {
        // If the puppet holds a totem and the player's offhand is now empty, the totem is treated as
        // used up. A totem stack is pulled from the player's inventory into their offhand and copied to
        // the puppet, or the puppet's offhand is emptied if none is found. Any other difference
        // copies the player's offhand, so the puppet never shares the player's stack instance.
        net.minecraft.world.item.ItemStack playerOffhand = player.getOffhandItem();
        net.minecraft.world.item.ItemStack puppetOffhand = puppet.getOffhandItem();
        
        // 图腾消耗：玩家副手图腾消失但傀儡仍有 → 自动换上一组新图腾
        if (puppetOffhand.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING) && playerOffhand.isEmpty()) {
            net.minecraft.world.item.ItemStack newTotem = findAndEquipNewTotem(player);
            if (!newTotem.isEmpty()) {
                puppet.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, newTotem.copy());
            } else {
                puppet.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
            }
        } else if (!net.minecraft.world.item.ItemStack.matches(playerOffhand, puppetOffhand)) {
            puppet.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, playerOffhand.copy());
        }
    }
    
    /**
     * 在玩家库存中查找第一组图腾，移到副手栏，并返回该图腾组。
     * 若库存中无图腾，返回空物品。
     */
    private static net.minecraft.world.item.ItemStack findAndEquipNewTotem(ServerPlayer player) {
        // Scans inventory slots in index order and takes the first totem stack. It copies that
        // stack into the offhand, empties the slot and returns the original stack object, which
        // the caller copies again.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) {
                // 将图腾组装备到副手
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, stack.copy());
                // 从背包中移除该图腾组
                player.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * 将伤害事件转发给傀儡的乘客，实现伤害共享。
     *
     * @param puppet 傀儡实体
     * @param source 伤害来源
     * @param amount 伤害值
     * @return true 表示伤害已转发给乘客
     */
    public static boolean handleHurt(IPuppet puppet, DamageSource source, float amount) {
        Entity puppetEntity = (Entity) puppet;
        // Damage is forwarded only on the server and only to a living first passenger; the result
        // of passenger.hurt is returned. In every other case nothing is forwarded and false is
        // returned.
        if (!puppetEntity.level().isClientSide && puppet.getFirstPassenger() instanceof LivingEntity passenger) {
            // 将伤害转发给乘客
            return passenger.hurt(source, amount);
        }
        return false;
    }

    /**
     * Vertical offset of the passenger attachment point.
     */
    public static double getPassengerAttachmentYOffset() {
        // The float literal is widened to double, so callers receive 0.3499999940395355 rather
        // than exactly 0.35.
        return 0.35f;
    }

    /**
     * Returns the dismount point for a passenger dismounting a puppet: the passenger's current position.
     */
    public static Vec3 getDismountLocationForPassenger(IPuppet puppet, LivingEntity passenger) {
        // The passenger is placed at its current position, so dismounting never moves it.
        return passenger.position();
    }
}
