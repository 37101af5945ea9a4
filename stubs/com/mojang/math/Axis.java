// Stand-in for com.mojang.math.Axis: the host type the mod compiles and runs against.
package com.mojang.math;

public interface Axis {
}
