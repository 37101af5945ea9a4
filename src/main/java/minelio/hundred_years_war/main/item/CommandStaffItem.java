/*
 * Command staff: a player's baton for a team of their units. Each staff carries its own UUID in
 * the custom data ("ItemUUID", given by the server on the first tick it spends in an inventory),
 * by which the command packets find it; the team itself is the "TeamEntityUUIDs" list those packets
 * keep. The controls are read on the client and sent through ClientPacketHandler:
 * right-clicking one of the team's units removes it from the team, any other unit is added (with
 * its formation); a short right-click on the ground moves the team there, a long one (half a
 * second or more) attack-moves; with sneak, a short click places the team in formation and a long
 * one makes it follow the player; right-clicking while looking straight down dismisses the whole
 * team; left-clicking a living target orders the attack instead of hitting it. While a staff is in
 * the inventory, CommandStaffHandler.clientTick runs once per client tick to keep the team and
 * its markers current.
 */
package minelio.hundred_years_war.main.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class CommandStaffItem extends Item {
    private static final String UUID_KEY = "ItemUUID";
    /** Ticks a right-click must be held to count as long. */
    private static final int LONG_PRESS_TICKS = 10;
    private static final int USE_DURATION = 72000;
    /** Pitch, in degrees below the horizon, that counts as looking down. */
    private static final float LOOK_DOWN_PITCH = 80.0F;
    private static final double COMMAND_REACH = 128.0;

    /** Game time of the last clientTick call, so several staffs still tick the handler once. */
    private static long lastClientTick = Long.MIN_VALUE;

    public CommandStaffItem(Properties properties) {
        super(properties);
    }

    /**
     * The staff's UUID; a stack without one gets a new one stored on it, so the result is never
     * null.
     */
    public static UUID getItemUUID(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.hasUUID(UUID_KEY)) {
            return tag.getUUID(UUID_KEY);
        }
        UUID id = UUID.randomUUID();
        if (!stack.isEmpty()) {
            tag.putUUID(UUID_KEY, id);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return id;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        if (!level.isClientSide) {
            // The server names the staff, so client and server agree on its UUID.
            getItemUUID(stack);
        } else if (entity instanceof Player && level.getGameTime() != lastClientTick) {
            lastClientTick = level.getGameTime();
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (entity == net.minecraft.client.Minecraft.getInstance().player) {
                    CommandStaffHandler.getInstance().clientTick();
                }
            });
        }
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof BaseCombatEntity)) {
            return InteractionResult.PASS;
        }
        if (player.level().isClientSide) {
            UUID staff = getItemUUID(stack);
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.sendCommandStaffAddEntityPacket(
                    staff, target.getUUID(), !CommandStaffHandler.getInstance().isEntityInTeam(target)));
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getXRot() >= LOOK_DOWN_PITCH) {
            if (level.isClientSide) {
                UUID staff = getItemUUID(stack);
                NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    for (UUID member : CommandStaffHandler.getInstance().getTeamEntityIds()) {
                        ClientPacketHandler.sendCommandStaffAddEntityPacket(staff, member, false);
                    }
                });
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // The click is told apart by how long it is held, so it is read on release.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide || !(entity instanceof Player player)) {
            return;
        }
        boolean longPress = USE_DURATION - timeLeft >= LONG_PRESS_TICKS;
        boolean sneaking = player.isShiftKeyDown();
        UUID staff = getItemUUID(stack);
        if (sneaking && longPress) {
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.sendCommandStaffFollowPacket(staff));
            return;
        }
        HitResult hit = player.pick(COMMAND_REACH, 0.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockPos target = blockHit.getBlockPos();
        if (sneaking) {
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.sendCommandStaffMovePacket(staff, target, 1, true));
        } else {
            int priority = longPress ? 3 : 1;
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.sendCommandStaffMovePacket(staff, target, priority));
        }
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        if (!(entity instanceof LivingEntity) || entity == player) {
            return false;
        }
        if (player.level().isClientSide) {
            UUID staff = getItemUUID(stack);
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (!CommandStaffHandler.getInstance().isEntityInTeam(entity)) {
                    ClientPacketHandler.sendCommandStaffAttackPacket(staff, entity.getUUID());
                }
            });
        }
        // The staff commands the attack; the player does not strike.
        return true;
    }
}
