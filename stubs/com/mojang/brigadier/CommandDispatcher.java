// Stand-in for com.mojang.brigadier.CommandDispatcher: the host type the mod compiles and runs against.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
