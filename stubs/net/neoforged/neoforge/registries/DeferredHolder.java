// Stand-in for net.neoforged.neoforge.registries.DeferredHolder: the host type the mod compiles and runs against.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;

public class DeferredHolder<R, T extends R> implements Holder<R>, java.util.function.Supplier<T> {
    public T get() { return null; }
}
