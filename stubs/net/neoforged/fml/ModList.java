// Stand-in for net.neoforged.fml.ModList: the host type the mod compiles and runs against.
package net.neoforged.fml;

public class ModList {
}
