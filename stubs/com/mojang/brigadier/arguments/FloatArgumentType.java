// Stand-in for com.mojang.brigadier.arguments.FloatArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public class FloatArgumentType implements ArgumentType<Float> {
}
