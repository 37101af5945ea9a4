// Stand-in for com.mojang.serialization.MapCodec: the host type the mod compiles and runs against.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
