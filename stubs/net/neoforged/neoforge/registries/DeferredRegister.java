// Stand-in for net.neoforged.neoforge.registries.DeferredRegister: the host type the mod compiles and runs against.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
