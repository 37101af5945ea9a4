// Stand-in for net.minecraft.world.level.GameRules: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class GameRules {
}
