// Stand-in for com.mojang.brigadier.context.CommandContext: the host type the mod compiles and runs against.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
