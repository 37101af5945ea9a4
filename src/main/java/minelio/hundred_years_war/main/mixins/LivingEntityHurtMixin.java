/*
 * Hooks LivingEntity.hurt and tick to layer faction rules on vanilla damage, and stores the
 * per-entity knockback state behind KnockbackImmunityTracker. Before hurt runs, the amount is
 * rescaled, and then three checks apply in order. Spell-like damage between protected relations is
 * cancelled first, then friendly damage. Combat hits involving combat units have their
 * invulnerability frames cleared, and repeated hits between neutral owners turn into hostility.
 * After a hurt that succeeds, player combat is reported to CombatAlertCoordinator.
 * LivingEntityKnockbackMixin reads and writes the two unique fields through the tracker interface,
 * and tick counts the immunity down.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.utils.CombatBloodEffects;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.KnockbackImmunityTracker;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 处理任意 LivingEntity 被攻击时的阵营关系变化。
 */
@Mixin(net.minecraft.world.entity.LivingEntity.class)
public class LivingEntityHurtMixin implements KnockbackImmunityTracker {

    /**
     * Counts down once per tick, only for BaseCombatSupport entities, and never goes below 0. A
     * value above 10 makes the knockback mixin cancel new knockback.
     */
    @Unique private int hyw$knockbackImmunityTicks;
    /**
     * One-shot flag. The knockback mixin sets it, and it is cleared either when it is consumed or
     * at the start of each hurt on a BaseCombatSupport victim.
     */
    @Unique private boolean hyw$pendingKnockbackHurtSound;

    // 在 hurt 方法开始处注入，处理中立阵营攻击者逻辑
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void handleNeutralAttackRelation(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (victim instanceof BaseCombatSupport) {
            // Each hit starts with the flag cleared, so only a knockback that happens after this
            // point can set it for the current hit.
            hyw$pendingKnockbackHurtSound = false;
        }

        // Returning false reports the hit as not applied. The helper only answers true on the
        // server.
        if (hyw$shouldCancelRelationProtectedIronsDamage(victim, source)) {
            cir.setReturnValue(false);
            return;
        }

        // This runs on both sides. Zeroing both timers lets the hit land even inside the cooldown
        // left by the previous hit.
        if (shouldBypassDamageImmunity(victim, source)) {
            victim.invulnerableTime = 0;
            victim.hurtTime = 0;
        }

        // Friendly-fire and relation bookkeeping are server-only.
        if (victim.level().isClientSide) {
            return;
        }

        Entity sourceEntity = hyw$getRelationAttackSource(source);
        if (ServerRelationHelper.shouldCancelFriendlyDamage(sourceEntity, victim)) {
            cir.setReturnValue(false);
            return;
        }

        UUID victimOwnerUUID = ServerRelationHelper.getRelationUUID(victim);
        // Victims with no relation owner never take part in relation changes.
        if (victimOwnerUUID == null) return;

        UUID attackerOwnerUUID = ServerRelationHelper.getRelationUUID(sourceEntity);
        if (attackerOwnerUUID == null || attackerOwnerUUID.equals(victimOwnerUUID)) {
            return;
        }

        // The counter is keyed by attacker owner and victim owner. For example, hits 1 and 2 from
        // a neutral owner are only recorded, and the third turns the victim's view of the attacker
        // to HOSTILE. Only the victim-to-attacker direction is set.
        if (ServerRelationHelper.isNeutralRelationByUUID(victimOwnerUUID, attackerOwnerUUID)) {
            int damageCount = RelationSystem.recordDamage(attackerOwnerUUID, victimOwnerUUID);
            if (damageCount >= 3) {
                RelationSystem.setRelation(victimOwnerUUID, attackerOwnerUUID, RelationSystem.RelationType.HOSTILE);
                System.out.println("因多次受到攻击，" + victimOwnerUUID + " 现在对 " + attackerOwnerUUID + " 是敌对关系");
            }
        }
    }

    // 在hurt方法返回后注入，处理玩家战斗情况通知
    @Inject(method = "hurt", at = @At("RETURN"))
    private void hyw$sharePlayerCombatAlert(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // A false result means the damage was not applied, for example because it was cancelled
        // above, so no alert is sent.
        if (!cir.getReturnValueZ() || victim.level().isClientSide) {
            return;
        }

        // A landed hit may bleed (CombatBloodEffects filters bloodless victims and small hits); a
        // player's killing blow bleeds once through ServerPlayerBloodMixin's death hook instead.
        if (!(victim instanceof net.minecraft.world.entity.player.Player && victim.isDeadOrDying())) {
            CombatBloodEffects.onDamage(victim, source, amount, victim.isDeadOrDying());
        }

        // 当玩家（victim）受到伤害时，通知附近人员
        if (victim instanceof net.minecraft.world.entity.player.Player player) {
            CombatAlertCoordinator.onPlayerHurt(player, source);
        }

        // 当玩家（attacker）攻击其他实体并造成伤害时，通知附近人员
        if (HywDamageModifierHelper.getLivingAttackSource(source) instanceof net.minecraft.world.entity.player.Player attacker
                && attacker != victim) {
            CombatAlertCoordinator.onPlayerDamageDealt(attacker, victim);
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void tickKnockbackImmunity(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Other entities never tick the counter, so for them it stays at whatever the setter last
        // stored.
        if (!(self instanceof BaseCombatSupport)) {
            return;
        }
        if (hyw$knockbackImmunityTicks > 0) {
            hyw$knockbackImmunityTicks--;
        }
    }

    @ModifyVariable(
            method = "hurt",
            at = @At("HEAD"),
            argsOnly = true
    )
    private float applyGlobalDamageMultiplier(float amount, DamageSource source) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // BaseCombatSupport 受害者不在这里套用倍率
        if (victim instanceof BaseCombatSupport) {
            return amount;
        }
        // 玩家受到伤害时不计入全局倍率
        boolean includeGlobalMultiplier = !(victim instanceof net.minecraft.world.entity.player.Player);
        return HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, includeGlobalMultiplier);
    }

    /**
     * Returns true only for combat-type damage where either the attacker resolves to a mod attack
     * source or the victim is a BaseCombatEntity. Null victim or source gives false.
     */
    private boolean shouldBypassDamageImmunity(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null) {
            return false;
        }

        // 检查攻击者是否是 BaseCombatEntity
        boolean attackerIsBaseCombat = isAttackerBaseCombat(source);
        // 检查受害者是否是 BaseCombatEntity
        boolean victimIsBaseCombat = victim instanceof BaseCombatEntity;

        // 只针对战斗类型伤害跳过无敌帧；其他伤害来源维持原版无敌帧。
        return HywDamageModifierHelper.isCombatDamageSource(source) && (attackerIsBaseCombat || victimIsBaseCombat);
    }

    /**
     * A non-null result means the source resolved to one of this mod's attackers.
     */
    private boolean isAttackerBaseCombat(DamageSource source) {
        return HywDamageModifierHelper.getHywAttackSource(source) != null;
    }

    @Override
    public int hyw$getKnockbackImmunityTicks() {
        return hyw$knockbackImmunityTicks;
    }

    @Override
    public void hyw$setKnockbackImmunityTicks(int ticks) {
        // Negative input is clamped, so passing -5 stores 0.
        hyw$knockbackImmunityTicks = Math.max(ticks, 0);
    }

    @Override
    public boolean hyw$consumePendingKnockbackHurtSound() {
        // Read-and-clear: a second call returns false until the flag is set again.
        boolean pending = hyw$pendingKnockbackHurtSound;
        hyw$pendingKnockbackHurtSound = false;
        return pending;
    }

    @Override
    public void hyw$setPendingKnockbackHurtSound(boolean pending) {
        this.hyw$pendingKnockbackHurtSound = pending;
    }

    @Unique
    private boolean hyw$shouldCancelRelationProtectedIronsDamage(LivingEntity victim, DamageSource source) {
        // Client-side hits and damage that is not spell-like are never cancelled here.
        if (victim == null || source == null || victim.level().isClientSide) {
            return false;
        }
        if (!HywDamageModifierHelper.isIronsSpellLikeDamage(source)) {
            return false;
        }

        Entity attacker = hyw$getRelationAttackSource(source);
        return attacker != null && ServerRelationHelper.isRelationProtected(attacker, victim);
    }

    @Unique
    private Entity hyw$getRelationAttackSource(DamageSource source) {
        // Both the spell check and the relation logic go through this one method, so they resolve
        // the same attacker.
        return HywDamageModifierHelper.getRelationAttackSource(source);
    }
}
