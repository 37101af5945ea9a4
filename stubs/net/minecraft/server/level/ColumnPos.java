// Stand-in for net.minecraft.server.level.ColumnPos: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public record ColumnPos() {
}
