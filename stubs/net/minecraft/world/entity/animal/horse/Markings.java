// Stand-in for net.minecraft.world.entity.animal.horse.Markings: the white markings of a horse coat.
package net.minecraft.world.entity.animal.horse;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS
}
