/*
 * Plays spell-cast animations on living entities that support the player animation library, using
 * a modifier layer looked up under SPELL_CAST_ANIMATION. createAnimationLayer builds that layer
 * with an adjustment modifier that turns the head and arms toward where the entity is looking.
 * playCastStart and playCastFinish map a spell id to an animation resource and play it, or fade
 * the layer out when there is none. The adjustment's strength fades in over the animation's
 * opening ticks and fades out either on request or across the ticks between endTick and stopTick.
 * Each step logs the layer state through the mage debug logger.
 */
package minelio.hundred_years_war.client.utils;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

public final class HywIronSpellNpcAnimationCompat {
    private static final Logger LOGGER = HywLogger.LOGGER;
    public static final ResourceLocation SPELL_CAST_ANIMATION = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "irons_spell_cast");
    public static final int SPELL_CAST_LAYER_PRIORITY = 1500;
    /**
     * Fade length in ticks used when a cast is stopped because no animation could be found.
     */
    private static final int DEFAULT_FADE_TIME = 4;

    private HywIronSpellNpcAnimationCompat() {
    }

    /**
     * Returns a new layer bound to the entity. getAdjustmentModifier only finds the modifier in
     * layers of this type, so other layers get no head or arm adjustment and no fade control.
     */
    public static ModifierLayer<IAnimation> createAnimationLayer(LivingEntity entity) {
        return new SpellCastAnimationLayer(entity);
    }

    public static void playCastStart(LivingEntity entity, String spellId) {
        // A blank spell id on start only logs and leaves the current animation running, unlike
        // playCastFinish, which stops it.
        if (spellId == null || spellId.isBlank()) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_start_skipped reason=blank_spell anim_state={}",
                    formatEntity(entity), describeCastingAnimationState(entity));
            return;
        }
        ResourceLocation animationId = IronsSpellbooksIntegration.getSpellCastStartAnimationResource(spellId);
        if (animationId == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_start_missing spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_start spell={} animation_id={} anim_state_before={}",
                formatEntity(entity), spellId, animationId, describeCastingAnimationState(entity));
        playAnimation(entity, animationId);
    }

    public static void playCastFinish(LivingEntity entity, String spellId) {
        if (spellId == null || spellId.isBlank()) {
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }
        // A spell marked as a finish pass leaves the running animation as it is, so the start
        // animation keeps playing.
        if (IronsSpellbooksIntegration.isSpellCastFinishAnimationPass(spellId)) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_finish_pass spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            return;
        }
        ResourceLocation animationId = IronsSpellbooksIntegration.getSpellCastFinishAnimationResource(spellId);
        if (animationId == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_finish_missing spell={} anim_state={}",
                    formatEntity(entity), spellId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_finish spell={} animation_id={} anim_state_before={}",
                formatEntity(entity), spellId, animationId, describeCastingAnimationState(entity));
        playAnimation(entity, animationId);
    }

    public static void stopCastingAnimation(LivingEntity entity, int fadeTime) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        HywIronSpellAdjustmentModifier adjustmentModifier = getAdjustmentModifier(modifierLayer);
        // Does nothing, and logs nothing, unless the layer exists and is active.
        if (modifierLayer != null && modifierLayer.isActive()) {
            if (adjustmentModifier != null) {
                // The adjustment fades one tick longer than the layer, with a minimum of 1. For
                // example, fadeTime 4 calls fadeOut(5), which sets remainingFadeOut to 6.
                adjustmentModifier.fadeOut(Math.max(1, fadeTime + 1));
            }
            // Replacing with null fades the layer out to no animation.
            modifierLayer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTime, Ease.INOUTSINE), null);
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_stop fade={} anim_state_after={}",
                    formatEntity(entity), fadeTime, describeCastingAnimationState(entity));
        }
    }

    public static boolean isCastingAnimationActive(LivingEntity entity) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        // True only when both the layer and its current animation report active.
        return modifierLayer != null && modifierLayer.isActive() && modifierLayer.getAnimation() != null && modifierLayer.getAnimation().isActive();
    }

    public static String describeCastingAnimationState(LivingEntity entity) {
        if (!(entity instanceof IAnimatedPlayer)) {
            return "animated_player=false";
        }
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        if (modifierLayer == null) {
            return "animated_player=true,layer=false";
        }
        IAnimation animation = modifierLayer.getAnimation();
        return "animated_player=true"
                + ",layer=true"
                + ",layer_active=" + modifierLayer.isActive()
                + ",animation=" + (animation == null ? "null" : animation.getClass().getSimpleName())
                + ",animation_active=" + (animation != null && animation.isActive());
    }

    private static void playAnimation(LivingEntity entity, ResourceLocation animationId) {
        ModifierLayer<IAnimation> modifierLayer = getModifierLayer(entity);
        if (modifierLayer == null) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_play_failed animation_id={} reason=layer_missing anim_state={}",
                    formatEntity(entity), animationId, describeCastingAnimationState(entity));
            return;
        }
        HywIronSpellAdjustmentModifier adjustmentModifier = getAdjustmentModifier(modifierLayer);
        // Clears any fade left by an earlier stop so the new animation starts with full adjustment
        // strength. If the registry lookup below fails, stopCastingAnimation then begins a fresh
        // fade.
        if (adjustmentModifier != null) {
            adjustmentModifier.resetFadeOut();
        }

        // Only keyframe animations can be played; any other registry result is treated as missing.
        if (!(PlayerAnimationRegistry.getAnimation(animationId) instanceof KeyframeAnimation animation)) {
            HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_play_failed animation_id={} reason=registry_missing anim_state={}",
                    formatEntity(entity), animationId, describeCastingAnimationState(entity));
            stopCastingAnimation(entity, DEFAULT_FADE_TIME);
            return;
        }

        KeyframeAnimationPlayer animationPlayer = new KeyframeAnimationPlayer(animation) {
            @Override
            public void tick() {
                // Start fading out the adjustment shortly before the animation stops.
                if (adjustmentModifier != null && this.getCurrentTick() == this.getStopTick() - 2) {
                    // Has no effect if a fade is already pending, because fadeOut ignores calls
                    // while instructedFadeOut is non-zero.
                    adjustmentModifier.fadeOut(3);
                }
                super.tick();
            }
        };
        // The new animation fades in over 2 ticks.
        modifierLayer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE), animationPlayer, true);
        HywLogger.ironMageInfo(LOGGER, "[IronMageDebug] {} client_anim_play_success animation_id={} anim_state_after={}",
                formatEntity(entity), animationId, describeCastingAnimationState(entity));
    }

    /**
     * The cast is unchecked. Returns null when the entity is not an animated player or the stored
     * animation is not a ModifierLayer.
     */
    private static ModifierLayer<IAnimation> getModifierLayer(LivingEntity entity) {
        if (!(entity instanceof IAnimatedPlayer animatedPlayer)) {
            return null;
        }
        IAnimation animation = animatedPlayer.playerAnimator_getAnimation(SPELL_CAST_ANIMATION);
        if (!(animation instanceof ModifierLayer<?>)) {
            return null;
        }
        return (ModifierLayer<IAnimation>) animation;
    }

    private static HywIronSpellAdjustmentModifier getAdjustmentModifier(ModifierLayer<IAnimation> modifierLayer) {
        if (modifierLayer instanceof SpellCastAnimationLayer spellCastAnimationLayer) {
            return spellCastAnimationLayer.adjustmentModifier;
        }
        return null;
    }

    private static String formatEntity(LivingEntity entity) {
        return entity.getType().toShortString() + "#" + entity.getId();
    }

    // Turns the head and arms toward where the entity is looking while the cast animation plays.
    private static Optional<AdjustmentModifier.PartModifier> createSpellAdjustment(
            LivingEntity entity,
            ModifierLayer<IAnimation> animationLayer,
            String partName,
            float partialTick
    ) {
        // The head is adjusted only when the current animation gives it a non-zero rotation;
        // otherwise the head part gets no adjustment.
        boolean handleHead = animationLayer.getAnimation() != null && !animationLayer.getAnimation()
                .get3DTransform("head", TransformType.ROTATION, partialTick, Vec3f.ZERO).equals(Vec3f.ZERO);

        return switch (partName) {
            // Yaw is the interpolated head-minus-body angle, converted from degrees to radians by
            // the 0.017453292 factor.
            case "head" -> handleHead
                    ? Optional.of(new AdjustmentModifier.PartModifier(
                    new Vec3f(
                            0.0F,
                            Mth.lerp(partialTick, entity.yHeadRotO - entity.yBodyRotO, entity.yHeadRot - entity.yBodyRot) * 0.017453292F,
                            0.0F
                    ),
                    Vec3f.ZERO
            ))
                    : Optional.empty();
            case "rightArm", "leftArm" -> {
                // The arms take 65% of the interpolated pitch and relative yaw, wrapped to [-180,
                // 180). For example, a pitch of 40 degrees gives 26.
                float pitch = Mth.wrapDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * 0.65F);
                float yaw = Mth.wrapDegrees(Mth.lerp(partialTick, entity.yHeadRotO - entity.yBodyRotO, entity.yHeadRot - entity.yBodyRot) * 0.65F);
                Vec3f positionAdjustment = Vec3f.ZERO;
                if (animationLayer.getAnimation() != null) {
                    // The animated arm position is rotated by the same angles, and only the
                    // difference from the original is added, so the arm's pivot moves with the
                    // rotation.
                    Vec3f currentPosition = animationLayer.getAnimation().get3DTransform(partName, TransformType.POSITION, partialTick, Vec3f.ZERO);
                    Vec3 rotatedPosition = new Vec3(currentPosition.getX(), currentPosition.getY(), currentPosition.getZ())
                            .xRot(-pitch * 0.017453292F)
                            .yRot(yaw * 0.017453292F);
                    positionAdjustment = new Vec3f(
                            (float) (rotatedPosition.x - currentPosition.getX()),
                            (float) (rotatedPosition.y - currentPosition.getY()),
                            (float) (rotatedPosition.z - currentPosition.getZ())
                    );
                }
                yield Optional.of(new AdjustmentModifier.PartModifier(
                        new Vec3f(pitch * 0.017453292F, yaw * 0.017453292F, 0.0F),
                        positionAdjustment
                ));
            }
            default -> Optional.empty();
        };
    }

    /**
     * Owns its adjustment modifier. The lambda captures this layer, so each adjustment reads the
     * layer's current animation.
     */
    private static final class SpellCastAnimationLayer extends ModifierLayer<IAnimation> {
        private final HywIronSpellAdjustmentModifier adjustmentModifier;

        private SpellCastAnimationLayer(LivingEntity entity) {
            this.adjustmentModifier = new HywIronSpellAdjustmentModifier((partName, partialTick) -> createSpellAdjustment(entity, this, partName, partialTick));
            // The adjustment modifier is added at index 0.
            this.addModifier(this.adjustmentModifier, 0);
        }
    }

    /**
     * instructedFadeOut holds the length of the requested fade, and remainingFadeOut counts down
     * once per tick from one more than that length.
     */
    private static final class HywIronSpellAdjustmentModifier extends AbstractModifier {
        private final BiFunction<String, Float, Optional<AdjustmentModifier.PartModifier>> transformFunction;
        private int instructedFadeOut;
        private int remainingFadeOut;

        private HywIronSpellAdjustmentModifier(BiFunction<String, Float, Optional<AdjustmentModifier.PartModifier>> transformFunction) {
            this.transformFunction = transformFunction;
        }

        @Override
        public void tick() {
            super.tick();
            // When the countdown reaches zero, instructedFadeOut is cleared, so getFadeOut goes
            // back to the animation-based fade and a new fadeOut call is accepted.
            if (this.remainingFadeOut > 0) {
                --this.remainingFadeOut;
                if (this.remainingFadeOut <= 0) {
                    this.instructedFadeOut = 0;
                }
            }
        }

        /**
         * Ignored while a fade is pending. For example, fadeOut(3) sets instructedFadeOut to 3 and
         * remainingFadeOut to 4.
         */
        private void fadeOut(int fadeOut) {
            if (this.instructedFadeOut == 0) {
                this.instructedFadeOut = fadeOut;
                this.remainingFadeOut = fadeOut + 1;
            }
        }

        private void resetFadeOut() {
            this.instructedFadeOut = 0;
            this.remainingFadeOut = 0;
        }

        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float partialTick, Vec3f value0) {
            // Called for every part and transform type; an empty result passes the value through
            // unchanged.
            Optional<AdjustmentModifier.PartModifier> partModifier = this.transformFunction.apply(modelName, partialTick);
            if (partModifier.isEmpty()) {
                return super.get3DTransform(modelName, type, partialTick, value0);
            }
            Vec3f modifiedVector = super.get3DTransform(modelName, type, partialTick, value0);
            // The adjustment's strength is the fade-in factor times the fade-out factor.
            return this.transformVector(modifiedVector, type, partModifier.get(), this.getFadeIn(partialTick) * this.getFadeOut(partialTick));
        }

        private float getFadeIn(float partialTick) {
            IAnimation animation = this.getAnim();
            if (!(animation instanceof KeyframeAnimationPlayer player)) {
                return 1.0F;
            }
            // Fade-in is (tick + partialTick) / beginTick, capped at 1. Example: beginTick 4, tick
            // 2 and partial 0.5 give 0.625.
            float currentTick = player.getTick() + partialTick;
            float fadeIn = currentTick / (player.getData()).beginTick;
            return Math.min(fadeIn, 1.0F);
        }

        private float getFadeOut(float partialTick) {
            // Requested fade: (remaining - partialTick) / instructed. Example: instructed 3,
            // remaining 2 and partial 0.5 give 0.5.
            if (this.remainingFadeOut > 0 && this.instructedFadeOut > 0) {
                float current = Math.max(this.remainingFadeOut - partialTick, 0.0F);
                return Math.min(current / this.instructedFadeOut, 1.0F);
            }
            IAnimation animation = this.getAnim();
            if (animation instanceof KeyframeAnimationPlayer player) {
                float currentTick = player.getTick() + partialTick;
                // Natural fade: (stopTick - current) / (stopTick - endTick). Example: endTick 20,
                // stopTick 24 and current 22 give 0.5. Before endTick the ratio is above 1 and is
                // capped.
                float position = -1.0F * (currentTick - player.getData().stopTick);
                float length = player.getData().stopTick - player.getData().endTick;
                if (length > 0.0F) {
                    return Math.min(position / length, 1.0F);
                }
            }
            return 1.0F;
        }

        private Vec3f transformVector(Vec3f vector, TransformType type, AdjustmentModifier.PartModifier partModifier, float fade) {
            return switch (type) {
                // Positions and rotations get the part offset scaled by the fade added to them;
                // other transform types pass through unchanged.
                case POSITION -> vector.add(partModifier.offset().scale(fade));
                case ROTATION -> vector.add(partModifier.rotation().scale(fade));
                default -> vector;
            };
        }
    }
}
