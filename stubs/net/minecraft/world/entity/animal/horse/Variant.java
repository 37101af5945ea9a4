// Stand-in for net.minecraft.world.entity.animal.horse.Variant: the base colours of a horse coat.
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
}
