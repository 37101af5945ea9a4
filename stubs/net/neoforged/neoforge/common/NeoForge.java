// Stand-in for net.neoforged.neoforge.common.NeoForge: the host type the mod compiles and runs against.
package net.neoforged.neoforge.common;

public class NeoForge {
}
