// Stand-in for net.minecraft.world.entity.NeutralMob: a mob that only attacks when angered.
package net.minecraft.world.entity;

public interface NeutralMob {
}
