// Stand-in for net.minecraft.world.scores.Scoreboard: the host type the mod compiles and runs against.
package net.minecraft.world.scores;

public class Scoreboard {
}
