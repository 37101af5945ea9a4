// Stand-in for net.minecraft.world.food.FoodProperties: the host type the mod compiles and runs against.
package net.minecraft.world.food;

public record FoodProperties() {
}
