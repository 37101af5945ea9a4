// Stand-in for com.mojang.brigadier.arguments.ArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
