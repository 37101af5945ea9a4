// Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType implements ArgumentType<Double> {
}
