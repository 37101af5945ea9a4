/*
 * Iron-tier sword that, when used, throws a spread of knife projectiles. On the server each use
 * spawns four knives fanned around the player's aim, plays a throw sound, costs durability outside
 * creative mode and starts a cooldown. The client side only swings the arm.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;

public class ThrowingKnifeItem extends SwordItem {
    /**
     * Number of knives per use; it matches the four entries in FAN_OFFSETS.
     */
    private static final int THROW_COUNT = 4;
    private static final float THROW_SPEED = 1.45F;
    private static final float THROW_INACCURACY = 5.5F;
    /**
     * Twenty ticks, one second at the normal tick rate.
     */
    private static final int COOLDOWN_TICKS = 20;
    private static final int DURABILITY_PER_USE = 2;
    /**
     * Yaw offsets in degrees, placing two knives on each side of the aim.
     */
    private static final float[] FAN_OFFSETS = new float[]{-8.0F, -3.0F, 3.0F, 8.0F};

    public ThrowingKnifeItem() {
        super(Tiers.IRON, new Item.Properties()
                .stacksTo(1)
                .durability(150)
                .attributes(SwordItem.createAttributes(Tiers.IRON, 1, -1.8F)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A use during cooldown fails on both sides, so no knives are thrown and no durability is
        // spent.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        // Knives, sound, durability and cooldown happen only on the server.
        if (!level.isClientSide) {
            RandomSource random = player.getRandom();
            float basePitch = player.getXRot();
            float baseYaw = player.getYRot();

            for (int i = 0; i < THROW_COUNT; i++) {
                ThrowingKnifeEntity knife = new ThrowingKnifeEntity(level, player);
                knife.setBaseDamage(4.0);
                // Knife 0, for example, leaves at the player's yaw minus 8 degrees, plus or minus
                // up to 0.75. Pitch varies by up to 1 degree either way.
                float yaw = baseYaw + this.getFanOffset(i, random);
                float pitch = basePitch + (random.nextFloat() - 0.5F) * 2.0F;
                knife.shootFromRotation(player, pitch, yaw, 0.0F, THROW_SPEED, THROW_INACCURACY);
                knife.setCritArrow(false);
                level.addFreshEntity(knife);
            }

            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS,
                    0.64F, 1.0F + (random.nextFloat() - 0.5F) * 0.2F);

            // Players with instabuild, as in creative mode, lose no durability.
            if (!player.getAbilities().instabuild) {
                stack.hurtAndBreak(DURABILITY_PER_USE, player, hand == InteractionHand.MAIN_HAND
                        ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            }

            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            player.awardStat(Stats.ITEM_USED.get(this));
        }

        player.swing(hand, true);
        // The swing runs on both sides; sidedSuccess gives each side its own success result.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // Spreads the knives in a fan; indices past the table reuse the outermost offset.
    private float getFanOffset(int index, RandomSource random) {
        // Indices past the table reuse the last entry, so index 5 clamps to 3 and gets an offset
        // of 8 degrees.
        int clamped = Math.min(index, FAN_OFFSETS.length - 1);
        float jitter = (random.nextFloat() - 0.5F) * 1.5F;
        return FAN_OFFSETS[clamped] + jitter;
    }
}
