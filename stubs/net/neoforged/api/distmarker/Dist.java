// Stand-in for net.neoforged.api.distmarker.Dist: the host type the mod compiles and runs against.
package net.neoforged.api.distmarker;

public enum Dist {
}
