// Stand-in for net.minecraft.world.entity.ai.control.MoveControl: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
