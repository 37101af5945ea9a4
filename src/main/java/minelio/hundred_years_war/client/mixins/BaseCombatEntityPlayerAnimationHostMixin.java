/*
 * Makes every unit a PlayerAnimator animated entity, as the player is: it carries an animation
 * stack, ticked with the unit on the client, and holds the spell cast layer that
 * HywIronSpellNpcAnimationCompat plays its cast animations on, made on the first look-up and put
 * on the stack at that layer's priority. Other layers (the Better Combat attack layer) are put on
 * the same stack by their own mixins; the model is posed from the stack while it is active.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.HywIronSpellNpcAnimationCompat;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(BaseCombatEntity.class)
public abstract class BaseCombatEntityPlayerAnimationHostMixin implements IAnimatedPlayer {
    @Unique
    private final AnimationStack hyw$animationStack = new AnimationStack();
    @Unique
    private ModifierLayer<IAnimation> hyw$spellCastLayer;

    @Override
    public AnimationStack getAnimationStack() {
        return this.hyw$animationStack;
    }

    /**
     * Only the spell cast layer is known by id; any other id has no layer.
     */
    @Override
    public IAnimation playerAnimator_getAnimation(ResourceLocation id) {
        if (!HywIronSpellNpcAnimationCompat.SPELL_CAST_ANIMATION.equals(id)) {
            return null;
        }
        if (this.hyw$spellCastLayer == null) {
            this.hyw$spellCastLayer = HywIronSpellNpcAnimationCompat.createAnimationLayer((LivingEntity) (Object) this);
            this.hyw$animationStack.addAnimLayer(HywIronSpellNpcAnimationCompat.SPELL_CAST_LAYER_PRIORITY, this.hyw$spellCastLayer);
        }
        return this.hyw$spellCastLayer;
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void hyw$tickAnimationStack(CallbackInfo ci) {
        if (((LivingEntity) (Object) this).level().isClientSide()) {
            this.hyw$animationStack.tick();
        }
    }
}
