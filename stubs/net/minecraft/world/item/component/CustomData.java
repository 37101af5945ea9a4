// Stand-in for net.minecraft.world.item.component.CustomData: the host type the mod compiles and runs against.
package net.minecraft.world.item.component;

public class CustomData {
}
