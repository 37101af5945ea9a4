// Stand-in for net.minecraft.world.level.levelgen.blending.Blender: blends new terrain into old chunks (never here).
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }

    public static Blender of(WorldGenRegion region) { return EMPTY; }
}
