// Stand-in for net.bettercombat.client.animation.PlayerAttackAnimatable (Better Combat): an entity that can play attack animations.
package net.bettercombat.client.animation;

import net.bettercombat.logic.AnimatedHand;

public interface PlayerAttackAnimatable {
    void playAttackAnimation(String name, AnimatedHand hand, float length, float upswing);

    void stopAttackAnimation(float length);
}
