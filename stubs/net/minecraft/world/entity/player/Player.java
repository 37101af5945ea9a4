// Stand-in for net.minecraft.world.entity.player.Player: the host type the mod compiles and runs against.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
