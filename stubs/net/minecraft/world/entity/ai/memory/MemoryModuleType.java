// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType: the host type the mod compiles and runs against.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
}
