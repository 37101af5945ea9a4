// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: the host type the mod compiles and runs against.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
