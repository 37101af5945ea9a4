// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType: keys of a Brain's memories.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    /**
     * Keys are typed Object here; Minecraft's carry their memory's value type.
     */
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Object> PATH = new MemoryModuleType<>("path");
    public static final MemoryModuleType<Object> ATTACK_TARGET = new MemoryModuleType<>("attack_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
