// Stand-in for com.mojang.brigadier.arguments.BoolArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public class BoolArgumentType implements ArgumentType<Boolean> {
}
