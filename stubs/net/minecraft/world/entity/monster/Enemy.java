// Stand-in for net.minecraft.world.entity.monster.Enemy: marker of hostile entities.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
