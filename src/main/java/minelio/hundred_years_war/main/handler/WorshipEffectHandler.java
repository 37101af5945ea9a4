/*
 * Grants Resistance and Regeneration to a player based on how many combat units they control
 * nearby; ModTickHandler calls checkPlayerWorshipEffect for each online player every 180 ticks.
 * The check counts BaseCombatEntity instances within 20 blocks on each axis that
 * ServerRelationHelper says the player controls. It maps that count to a level from 0 to 4, then
 * either applies both effects for 200 ticks or removes them. Applied effects are ambient with no
 * particles or icon, and removal relies on those flags plus a duration of at most 200 to tell worship
 * effects from others.
 */
package minelio.hundred_years_war.main.handler;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 膜拜机制处理器
 * <p>
 * 处理玩家膜拜效果，根据玩家周围的亲信军团数量给予相应的效果:
 * - 伤害抵抗效果（等级根据亲信数量）
 * - 生命恢复I效果
 * </p>
 */
public class WorshipEffectHandler {

    // 效果持续时间（tick）
    private static final int EFFECT_DURATION = 200;
    // 亲信检测范围（格）
    private static final double CHECK_RANGE = 20.0;

    /**
     * 检查玩家是否应该获得膜拜效果
     *
     * @param player 玩家
     */
    public static void checkPlayerWorshipEffect(ServerPlayer player) {
        // 检查配置是否启用膜拜机制
        if (!ServerModConfig.INSTANCE.isEnableWorshipMechanism()) {
            // When the mechanism is disabled, effects already granted are left to run out rather
            // than removed.
            return;
        }

        if (player == null || player.level().isClientSide) {
            return;
        }

        // 获取玩家周围的亲信数量
        AABB checkBox = new AABB(
            player.getX() - CHECK_RANGE, player.getY() - CHECK_RANGE, player.getZ() - CHECK_RANGE,
            player.getX() + CHECK_RANGE, player.getY() + CHECK_RANGE, player.getZ() + CHECK_RANGE
        );

        // The box spans 40 blocks per side, centred on the player; getEntities leaves out the
        // player itself.
        List<Entity> entities = player.level().getEntities(player, checkBox);
        int familyCount = 0;

        player.getUUID();
        for (Entity entity : entities) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                // Only units the player controls count; any other BaseCombatEntity in range, and
                // all non-combat entities, are skipped.
                if (ServerRelationHelper.hasControlOver(player, combatEntity)) {
                    familyCount++;
                }
            }
        }

        // 确定效果等级
        int effectLevel = getResistanceLevel(familyCount);

        // 应用或移除效果
        applyWorshipEffects(player, effectLevel);
    }

    /**
     * 根据亲信数量确定效果等级
     *
     * @param familyCount 亲信数量
     * @return 效果等级
     */
    private static int getResistanceLevel(int familyCount) {
        // Thresholds are checked highest first: 12 followers skip 50 and 20 and land on 2, which
        // becomes Resistance amplifier 1; 0 followers gives 0 and triggers removal.
        if (familyCount >= 50) {
            return 4; // 50个以上亲信
        } else if (familyCount >= 20) {
            return 3; // 20个以上亲信
        } else if (familyCount >= 5) {
            return 2; // 5个以上亲信
        } else if (familyCount >= 1) {
            return 1; // 1个以上亲信
        } else {
            return 0; // 无亲信
        }
    }

    /**
     * 应用膜拜效果
     *
     * @param player      玩家
     * @param effectLevel 效果等级
     */
    private static void applyWorshipEffects(ServerPlayer player, int effectLevel) {
        // Level 0 is the only path that removes effects; any positive level applies both
        // Resistance and Regeneration.
        if (effectLevel > 0) {
            // 应用伤害抵抗效果
            applyResistanceEffect(player, effectLevel);

            // 应用生命恢复效果
            applyRegenerationEffect(player);
        } else {
            // 移除膜拜效果
            removeWorshipEffects(player);
        }
    }

    /**
     * 应用伤害抵抗效果
     *
     * @param player      玩家
     * @param effectLevel 效果等级
     */
    private static void applyResistanceEffect(ServerPlayer player, int effectLevel) {
        // 获取现有的抗性效果
        Holder<MobEffect> resistanceEffect = MobEffects.DAMAGE_RESISTANCE;
        // Reads any Resistance the player already has, whatever its source, to decide whether to
        // overwrite it.
        MobEffectInstance currentEffect = player.getEffect(resistanceEffect);

        // 计算需要应用的放大器 (1级效果 = 0级放大器)
        int targetAmplifier = effectLevel - 1;

        // 判断是否需要应用新的效果
        boolean shouldApply = false;

        if (currentEffect == null) {
            // 没有现有效果，直接应用
            shouldApply = true;
        } else {
            // 检查现有效果的等级和剩余持续时间
            int currentAmplifier = currentEffect.getAmplifier();
            int currentDuration = currentEffect.getDuration();

            // An existing effect is replaced only when it is not stronger and has under 200 ticks
            // left. Amplifier 1 with 20 ticks left is refreshed at target 1 or 2, while amplifier
            // 2 from any source, or a same-level effect with 600 ticks left, is kept.
            if (targetAmplifier >= currentAmplifier && currentDuration < EFFECT_DURATION) {
                // 现有效果等级不高于目标且剩余时间低于EFFECT_DURATION，刷新效果
                shouldApply = true;
            }
            // 更高等级或剩余时间不低于EFFECT_DURATION的效果保持不变
        }

        // The new instance is built ambient with particles and icon off, which are the markers
        // isWorshipResistanceEffect looks for when removing.
        if (shouldApply) {
            // 创建新的抗性效果（标记为来自膜拜机制）
            MobEffectInstance newEffect = new MobEffectInstance(
                resistanceEffect,
                EFFECT_DURATION,
                targetAmplifier,
                true,  // ambient - 环境效果
                false, // 不显示粒子
                false  // 不显示图标
            );

            // 应用效果
            player.addEffect(newEffect);
        }
    }

    /**
     * 应用生命恢复效果
     *
     * @param player 玩家
     */
    private static void applyRegenerationEffect(ServerPlayer player) {
        // 获取现有的生命恢复效果
        Holder<MobEffect> regenerationEffect = MobEffects.REGENERATION;
        MobEffectInstance currentEffect = player.getEffect(regenerationEffect);

        // 判断是否需要应用新的生命恢复效果
        boolean shouldApply = false;

        if (currentEffect == null) {
            // 没有现有效果，直接应用
            shouldApply = true;
        } else {
            // 膜拜机制始终应用生命恢复I（amplifier = 0）
            int currentDuration = currentEffect.getDuration();
            int currentAmplifier = currentEffect.getAmplifier();

            if (currentAmplifier <= 0 && currentDuration < EFFECT_DURATION) {
                // 现有效果等级不高于生命恢复I且剩余时间低于EFFECT_DURATION，刷新效果
                shouldApply = true;
            }
            // 更高等级或剩余时间不低于EFFECT_DURATION的效果保持不变
        }

        if (shouldApply) {
            // 创建新的生命恢复效果（标记为来自膜拜机制）
            MobEffectInstance newEffect = new MobEffectInstance(
                regenerationEffect,
                EFFECT_DURATION,
                0,     // 生命恢复I (amplifier = 0)
                true,  // ambient - 环境效果
                false, // 不显示粒子
                false  // 不显示图标
            );

            // 应用效果
            player.addEffect(newEffect);
        }
    }

    /**
     * 移除膜拜效果
     *
     * @param player 玩家
     */
    private static void removeWorshipEffects(ServerPlayer player) {
        // 移除伤害抵抗效果（只移除来自膜拜机制的效果）
        MobEffectInstance currentEffect = player.getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Removes Resistance only if it is ambient, has particles hidden and has at most
        // 200 ticks left, so non-ambient or long-running Resistance stays.
        if (currentEffect != null && isWorshipResistanceEffect(currentEffect)) {
            player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        }

        // 移除生命恢复效果（只移除来自膜拜机制的效果）
        MobEffectInstance regenerationEffect = player.getEffect(MobEffects.REGENERATION);
        // Regeneration must also be amplifier 0 to count as a worship effect before it is removed.
        if (regenerationEffect != null && isWorshipRegenerationEffect(regenerationEffect)) {
            player.removeEffect(MobEffects.REGENERATION);
        }
    }

    /**
     * 判断是否为膜拜机制应用的伤害抵抗效果
     *
     * @param effect 效果实例
     * @return 如果是膜拜机制应用的伤害抵抗效果返回true
     */
    private static boolean isWorshipResistanceEffect(MobEffectInstance effect) {
        // 通过标记和持续时间判断是否是膜拜机制应用的效果
        return effect.isAmbient() &&
               !effect.isVisible() &&
               effect.getDuration() >= 0 &&
               effect.getDuration() <= EFFECT_DURATION; // 剩余时间不超过膜拜效果持续时间
    }

    /**
     * 判断是否为膜拜机制应用的生命恢复效果
     *
     * @param effect 效果实例
     * @return 如果是膜拜机制应用的生命恢复效果返回true
     */
    private static boolean isWorshipRegenerationEffect(MobEffectInstance effect) {
        // 通过标记、等级和持续时间判断是否是膜拜机制应用的效果
        return effect.isAmbient() &&
               !effect.isVisible() &&
               effect.getAmplifier() == 0 && // 生命恢复I
               effect.getDuration() >= 0 &&
               effect.getDuration() <= EFFECT_DURATION; // 剩余时间不超过膜拜效果持续时间
    }
}
