// Stand-in for net.minecraft.core.Position: a read-only double triple (Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
