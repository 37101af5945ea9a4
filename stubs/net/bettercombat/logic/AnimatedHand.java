// Stand-in for net.bettercombat.logic.AnimatedHand: the host type the mod compiles and runs against.
package net.bettercombat.logic;

public enum AnimatedHand {
}
