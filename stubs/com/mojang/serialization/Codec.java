// Stand-in for com.mojang.serialization.Codec: the host type the mod compiles and runs against.
package com.mojang.serialization;

public interface Codec<A> {
}
