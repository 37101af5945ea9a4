// Stand-in for net.minecraft.world.item.component.DyedItemColor: the host type the mod compiles and runs against.
package net.minecraft.world.item.component;

public record DyedItemColor() {
}
