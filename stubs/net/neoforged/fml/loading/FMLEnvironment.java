// Stand-in for net.neoforged.fml.loading.FMLEnvironment: the host type the mod compiles and runs against.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
