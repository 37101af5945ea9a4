/*
 * Replaces the target search box of NearestAttackableTargetGoal so that BaseCombatEntity hosts
 * also search further up and down. The horizontal reach is always the given distance. Only the
 * vertical half-height depends on the mob type, and non-combat mobs keep 4.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(NearestAttackableTargetGoal.class)
public abstract class MixinNearestAttackableTargetGoal<T extends LivingEntity> {

    @Inject(method = "getTargetSearchArea", at = @At(value = "HEAD"), cancellable = true)
    private void injectCustomHeight(double distance, CallbackInfoReturnable<AABB> cir) {
        //获取宿主生物
        TargetGoalAccessor accessor = (TargetGoalAccessor) this;
        Mob mob = accessor.getMob();

        // 检查实体类型
        final double verticalDistance;
        if (mob instanceof BaseCombatEntity) {
            // 按搜索距离的比例计算垂直探测距离
            double desiredHeight = Math.max(0.25D * distance, 4.0D);

            if (mob instanceof RangedAttackMob) {
                desiredHeight = Math.max(0.5D * distance, 4.0D);
            }

            verticalDistance = desiredHeight;
        } else {
            // 其他生物维持原版行为
            verticalDistance = 4.0D;
        }

        // 创建扩展后的搜索区域
        AABB customBox = mob.getBoundingBox().inflate(distance, verticalDistance, distance);

        // 设置方法返回值，直接取消原方法的执行
        cir.setReturnValue(customBox);
    }
}
