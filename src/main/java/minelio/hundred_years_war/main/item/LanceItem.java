/*
 * A lance that can only be charged while the player steers a BaseCombatEntity mount, and that
 * supplies a charge damage value for each equipment level. use() starts an effectively endless
 * held use, but only for the controlling rider; otherwise it fails. Releasing the use puts a
 * 20-tick cooldown on the item, and hurtEnemy reports true only for players riding a
 * BaseCombatEntity.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class LanceItem extends Item implements ChargeDamageProvider {
    /**
     * Charge damage indexed by equipment levels 0 to 3; getChargeDamage clamps any level into this
     * range.
     */
    private static final float[] CHARGE_DAMAGE_BY_LEVEL = {15.0f, 20.0f, 25.0f, 30.0f};

    public LanceItem(Properties properties) {
        super(properties);
    }

    // 1. 设置为长矛的“蓄力/刺击”动画
    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    // 2. 设置最大使用时间（给一个极大的持续时间，代表可以一直按住）
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000; // 1小时，相当于可以无限按住
    }

    // 3. 按下右键时触发：只有操控 BaseCombatEntity 坐骑时才能开始蓄力
    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);
        // 【核心判定】：检查玩家的载具是否为 BaseCombatEntity，且由玩家操控
        if (player.getVehicle() instanceof BaseCombatEntity combatEntity && combatEntity.getControllingPassenger() == player) {
            // 开始动画，触发 getUseDuration 里的无限蓄力
            player.startUsingItem(hand);
            // The consume result marks the click as handled while the held use continues for up to
            // getUseDuration ticks.
            return InteractionResultHolder.consume(itemStack);
        }
        // 如果没有坐骑，尝试使用长矛时直接失败
        return InteractionResultHolder.fail(itemStack);
    }

    // 4. 覆写 canAttackBlock：拦截方块破坏行为
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return false;
    }

    // 5. 攻击命中的处理：只有乘骑 BaseCombatEntity 的玩家返回 true
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only the vehicle's type is checked here, not whether the player is controlling it as
        // use() requires.
        if (attacker instanceof Player player && player.getVehicle() instanceof BaseCombatEntity) {
            return true;
        }
        return false;
    }

    // 6. 按装备等级返回冲锋伤害
    @Override
    public float getChargeDamage(int equipmentLevel) {
        // Out-of-range levels take the nearest end: level 7 clamps to 3 and gives 30.0, and level
        // -2 clamps to 0 and gives 15.0.
        int clamped = Math.min(Math.max(equipmentLevel, 0), CHARGE_DAMAGE_BY_LEVEL.length - 1);
        return CHARGE_DAMAGE_BY_LEVEL[clamped];
    }

    @Override
    public void releaseUsing(ItemStack stack, Level world, LivingEntity user, int remainingUseTicks) {
        // 玩家松开右键停止蓄力时的逻辑
        if (user instanceof Player player && (player.getVehicle() instanceof BaseCombatEntity
                && ((BaseCombatEntity) player.getVehicle()).getControllingPassenger() == player)) {
            int useTime = this.getUseDuration(stack, user) - remainingUseTicks;
        }
        // The cooldown is added for every player who releases the lance, whether mounted or not.
        if (user instanceof Player player) {
            player.getCooldowns().addCooldown(this, 20); // 给攻击一些硬直延迟
        }
    }
}
