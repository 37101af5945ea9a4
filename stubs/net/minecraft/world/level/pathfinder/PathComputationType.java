// Stand-in for net.minecraft.world.level.pathfinder.PathComputationType: the kind of movement a path check is for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
