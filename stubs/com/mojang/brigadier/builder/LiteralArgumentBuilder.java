// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder: the host type the mod compiles and runs against.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
