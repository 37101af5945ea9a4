// Stand-in for net.minecraft.world.level.chunk.PalettedContainerRO: read-only view of a 3D value container.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> predicate);

    PalettedContainer<T> recreate();

    void getAll(java.util.function.Consumer<T> consumer);
}
