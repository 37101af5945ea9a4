// Stand-in for dev.kosmx.playerAnim.api.layered.ModifierLayer (PlayerAnimator): an animation slot with a chain of modifiers; fades swap the animation.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    public void addModifier(AbstractModifier modifier, int index) {
        modifiers.add(index, modifier);
        relink();
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        relink();
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation) {
        replaceAnimationWithFade(fade, newAnimation, false);
    }

    /** The stand-in swaps at once; the fade has nothing to blend without keyframe data. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation, boolean fadeFromNothing) {
        setAnimation(newAnimation);
    }

    private void relink() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation head() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public void tick() {
        if (head() != null) head().tick();
    }

    @Override
    public boolean isActive() {
        return head() != null && head().isActive();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return head() == null ? value0 : head().get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (head() != null) head().setupAnim(tickDelta);
    }
}
