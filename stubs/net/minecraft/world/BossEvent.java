// Stand-in for net.minecraft.world.BossEvent: the host type the mod compiles and runs against.
package net.minecraft.world;

public abstract class BossEvent {
}
