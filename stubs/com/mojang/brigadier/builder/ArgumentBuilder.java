// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder: the host type the mod compiles and runs against.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
