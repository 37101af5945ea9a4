// Stand-in for com.mojang.brigadier.builder.RequiredArgumentBuilder: the host type the mod compiles and runs against.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
}
