/*
 * Lets Better Combat play its attack animations on a unit, as on a player: the named animation is
 * looked up in PlayerAnimator's registry and played on the unit's attack layer (put on its
 * animation stack when first used) by a HywAdjustableSpeedKeyframeAnimationPlayer sped up or
 * slowed down to last the attack's length in ticks; a stop fades the layer out over the given
 * ticks. The unit reports an attack animation as active while that layer plays one.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.bettercombat.logic.AnimatedHand;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import minelio.hundred_years_war.client.utils.HywAdjustableSpeedKeyframeAnimationPlayer;
import minelio.hundred_years_war.client.utils.HywBetterCombatAttackAnimationAccess;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(BaseCombatEntity.class)
public abstract class BaseCombatEntityBetterCombatAnimationMixin implements PlayerAttackAnimatable, HywBetterCombatAttackAnimationAccess {
    /** Below the spell cast layer, so a cast animation wins over a swing. */
    @Unique
    private static final int HYW$ATTACK_LAYER_PRIORITY = 1000;
    @Unique
    private ModifierLayer<IAnimation> hyw$attackLayer;

    /**
     * An unknown animation name plays nothing. The hand and upswing are not used: the animation is
     * played as written over the whole length.
     */
    @Override
    public void playAttackAnimation(String name, AnimatedHand hand, float length, float upswing) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null || !(PlayerAnimationRegistry.getAnimation(id) instanceof KeyframeAnimation animation)) {
            return;
        }
        HywAdjustableSpeedKeyframeAnimationPlayer player = new HywAdjustableSpeedKeyframeAnimationPlayer(animation);
        // Example: a 12-tick animation for a 6-tick attack plays at speed 2.
        player.hyw$setPlaybackSpeed(length > 0.0F ? (animation.endTick - animation.beginTick) / length : 1.0F);
        this.hyw$attackLayer().replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE), player, true);
    }

    @Override
    public void stopAttackAnimation(float length) {
        if (this.hyw$attackLayer != null && this.hyw$attackLayer.isActive()) {
            this.hyw$attackLayer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(Math.max(1, Math.round(length)), Ease.INOUTSINE), null);
        }
    }

    @Override
    public boolean hyw$hasActiveBetterCombatAttackAnimation() {
        return this.hyw$attackLayer != null && this.hyw$attackLayer.isActive();
    }

    @Unique
    private ModifierLayer<IAnimation> hyw$attackLayer() {
        if (this.hyw$attackLayer == null) {
            this.hyw$attackLayer = new ModifierLayer<>();
            ((IAnimatedPlayer) this).getAnimationStack().addAnimLayer(HYW$ATTACK_LAYER_PRIORITY, this.hyw$attackLayer);
        }
        return this.hyw$attackLayer;
    }
}
