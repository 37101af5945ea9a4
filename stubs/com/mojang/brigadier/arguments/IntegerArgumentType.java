// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements ArgumentType<Integer> {
}
