// Stand-in for net.minecraft.world.level.GameType: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
}
