/*
 * Server-side firing logic for a hand-held gun that shoots one BulletEntity per use, fed by bullet
 * items in the player's inventory. use() first checks ammo and then cooldown, spreads the aim at
 * random, and spawns the bullet. When the spawn succeeds it also sends muzzle effects and a shot
 * sound from a point just in front of the eyes. consumeAmmo() then removes one bullet unless the
 * player is in creative mode, and a 100-tick cooldown gates the next shot; on the client, use()
 * only returns success.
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

public class HandgonneItem extends Item {
    /**
     * Cooldown in ticks; 100 ticks is five seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN_TIME = 100;
    /**
     * Full width in degrees of the random aim offset; each axis gets an offset from minus half to
     * plus half of this value.
     */
    private static final float INACCURACY = 5.0F;

    public HandgonneItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack itemStack) {
        return  UseAnim.NONE;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand interactionHand) {
        ItemStack handgonneStack = player.getItemInHand(interactionHand);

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
                return InteractionResultHolder.fail(handgonneStack);
            }

            // The cooldown is checked only after the ammo check, so a player with no bullets hears
            // the fail sound even while the gun is cooling down.
            if (player.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(handgonneStack);
            }

            // Calculate inaccuracy spread
            RandomSource random = player.getRandom();
            // nextFloat() is in [0, 1), so the offset lies in [-2.5, 2.5) degrees; a roll of 0.9
            // gives (0.9 - 0.5) * 5 = 2.0 degrees.
            float xRotInaccuracy = (random.nextFloat() - 0.5f) * INACCURACY;
            float yRotInaccuracy = (random.nextFloat() - 0.5f) * INACCURACY;

            // Create and shoot projectile
            BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET.get(), player, level);
            bulletEntity.setBaseDamage(1.5);
            // Pitch and yaw carry the random offset, while 10.0F and 1.0F go in as the speed and
            // the extra inaccuracy factor.
            bulletEntity.shootFromRotation(player,
                player.getXRot() + xRotInaccuracy,
                player.getYRot() + yRotInaccuracy,
                0.0F,
                10.0F,
                1.0F);

            if (level.addFreshEntity(bulletEntity)) {
                Vec3 shotDirection = bulletEntity.getDeltaMovement().normalize();
                // The muzzle is the eye position lowered 0.35 blocks and pushed 1.5 blocks along
                // the unit shot direction; a level shot along +X puts it at eye + (1.5, -0.35, 0).
                Vec3 muzzle = player.getEyePosition()
                    .add(0.0, -0.35, 0.0)
                    .add(shotDirection.scale(1.5));
                ServerPacketHandler.sendGunpowderMuzzle(
                    level,
                    GunpowderMuzzleProfile.HANDGONNE,
                    muzzle,
                    shotDirection
                );
                SiegeSoundProfile.HANDGONNE.playShot(player, muzzle);

            }

            // Consume ammo if not in creative mode
            if (!player.getAbilities().instabuild) {
                // Ammo use and the cooldown below are applied whether or not addFreshEntity added
                // the bullet.
                consumeAmmo(player);
            }

            // Set cooldown and add usage stats
            player.getCooldowns().addCooldown(this, COOLDOWN_TIME);
            player.awardStat(Stats.ITEM_USED.get(this));
        }

        return InteractionResultHolder.success(handgonneStack);
    }

    private void consumeAmmo(Player player) {
        // Scans slots from index 0 and takes one bullet from the first bullet stack it finds; the
        // break stops after that single bullet.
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
