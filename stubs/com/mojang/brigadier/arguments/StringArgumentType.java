// Stand-in for com.mojang.brigadier.arguments.StringArgumentType: the host type the mod compiles and runs against.
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
}
