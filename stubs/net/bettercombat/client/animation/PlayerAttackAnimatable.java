// Stand-in for net.bettercombat.client.animation.PlayerAttackAnimatable: the host type the mod compiles and runs against.
package net.bettercombat.client.animation;

public interface PlayerAttackAnimatable {
}
