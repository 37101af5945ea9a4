/*
 * Server-side firing for a long gun that shoots one BulletEntity per use, using bullet items from
 * the player's inventory. use() checks ammo and then cooldown, nudges the aim by a small random
 * spread, and spawns the bullet. On a successful spawn it sends muzzle effects and plays the shot
 * sound at a point just ahead of the eyes. consumeAmmo() then takes one bullet unless the player
 * is in creative mode, and a 120-tick cooldown blocks the next shot; on the client, use() only
 * returns success.
 */
package minelio.hundred_years_war.main.item;

import java.util.Set;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;

public class MatchlockItem extends Item {
    /**
     * 120 ticks is six seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN_TIME = 120;
    /**
     * Total spread width in degrees; each axis gets an offset from minus half to plus half of this
     * value.
     */
    private static final float INACCURACY = 1.0F;

    public MatchlockItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack itemStack) {
        return  UseAnim.NONE;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand interactionHand) {
        ItemStack matchlockStack = player.getItemInHand(interactionHand);

        if (!level.isClientSide) {
            // Check for ammo
            boolean hasAmmo = player.getAbilities().instabuild ||        // Creative Mode
                              player.getInventory().hasAnyOf(Set.of((Item) HywItemRegistry.BULLET.get()));

            if (!hasAmmo) {
                // No ammo, return fail
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.DISPENSER_FAIL,
                    SoundSource.PLAYERS,
                    1.0F, 1.0F);
                return InteractionResultHolder.fail(matchlockStack);
            }

            // This is checked only once ammo is confirmed, so an empty inventory gives the fail
            // sound whether or not the gun is cooling down.
            if (player.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(matchlockStack);
            }

            // Calculate inaccuracy spread
            RandomSource random = player.getRandom();
            // With nextFloat() in [0, 1), the offset is in [-0.5, 0.5) degrees; a roll of 0.2
            // gives (0.2 - 0.5) * 1 = -0.3 degrees.
            float xRotInaccuracy = (random.nextFloat() - 0.5f) * INACCURACY;
            float yRotInaccuracy = (random.nextFloat() - 0.5f) * INACCURACY;

            // Create and shoot projectile
            BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), player, level);
            bulletEntity.setBaseDamage(1.8F);
            // The offset pitch and yaw set the direction, with 12.0F as the speed and 1.0F as the
            // added inaccuracy.
            bulletEntity.shootFromRotation(player,
                player.getXRot() + xRotInaccuracy,
                player.getYRot() + yRotInaccuracy,
                0.0F,
                12.0F,
                1.0F);

            if (level.addFreshEntity(bulletEntity)) {
                Vec3 shotDirection = bulletEntity.getDeltaMovement().normalize();
                // The eye position is moved 0.35 blocks down and 1.5 blocks along the normalized
                // velocity; firing straight up gives eye + (0, 1.15, 0).
                Vec3 muzzle = player.getEyePosition()
                    .add(0.0, -0.35, 0.0)
                    .add(shotDirection.scale(1.5));
                ServerPacketHandler.sendGunpowderMuzzle(
                    level,
                    GunpowderMuzzleProfile.MATCHLOCK,
                    muzzle,
                    shotDirection
                );
                SiegeSoundProfile.MATCHLOCK.playShot(player, muzzle);

            }

            // Consume ammo if not in creative mode
            if (!player.getAbilities().instabuild) {
                // This runs even if addFreshEntity returned false, and so does the cooldown below.
                consumeAmmo(player);
            }

            // Set cooldown and add usage stats
            player.getCooldowns().addCooldown(this, COOLDOWN_TIME);
            player.awardStat(Stats.ITEM_USED.get(this));
        }

        return InteractionResultHolder.success(matchlockStack);
    }

    private void consumeAmmo(Player player) {
        // Walks the slots from index 0 and removes a single bullet from the first bullet stack it
        // meets, then stops.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() == HywItemRegistry.BULLET.get()) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                }
                break;
            }
        }
    }

    @Override
    public int getUseDuration(ItemStack itemStack, LivingEntity livingEntity) {
        return 40;
    }

}
