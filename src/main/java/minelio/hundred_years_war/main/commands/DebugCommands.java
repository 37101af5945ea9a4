/*
 * Registers /hyw_debug so operators can list, inspect and switch the debug flags exposed by
 * HywLogger. A bare /hyw_debug or list prints every flag. A flag name alone shows that flag, a
 * name plus a boolean sets it, and reset turns all flags off. Names are normalized before lookup,
 * and the pseudo-name all applies to every flag. Handlers return the number of flags listed, 1 on
 * success or 0 for an unknown name.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class DebugCommands {
    private DebugCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("hyw_debug")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> list(context.getSource()))
                        .then(Commands.literal("list").executes(context -> list(context.getSource())))
                        .then(Commands.literal("reset")
                                .executes(context -> set(context.getSource(), "all", false)))
                        .then(Commands.argument("flag", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        Stream.concat(HywLogger.debugFlags().keySet().stream(), Stream.of("all")),
                                        builder))
                                .executes(context -> show(
                                        context.getSource(), StringArgumentType.getString(context, "flag")))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> set(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "flag"),
                                                BoolArgumentType.getBool(context, "enabled"))))));
    }

    /**
     * Lowercases the name and strips an enable_ prefix and a _debug or _log suffix, so
     * ENABLE_PATH_DEBUG becomes path; a lookup finds only keys already in this short form.
     */
    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT)
                .replaceFirst("^enable_", "")
                .replaceFirst("_(debug|log)$", "");
    }

    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.debug.scope"), false);
        HywLogger.debugFlags().forEach((name, flag) -> status(source, name, flag.enabled().getAsBoolean()));
        // The flag count becomes the command's result value.
        return HywLogger.debugFlags().size();
    }

    private static int show(CommandSourceStack source, String input) {
        String name = normalize(input);
        // all given as a flag name prints the whole list instead of one entry.
        if (name.equals("all")) {
            return list(source);
        }
        HywLogger.DebugFlag flag = HywLogger.debugFlags().get(name);
        if (flag == null) return unknown(source, input);
        status(source, name, flag.enabled().getAsBoolean());
        return 1;
    }

    private static int set(CommandSourceStack source, String input, boolean enabled) {
        String name = normalize(input);
        if (name.equals("all")) {
            // all calls every flag's setter; the confirmation then echoes the normalized name, not
            // the raw input.
            HywLogger.debugFlags().values().forEach(flag -> flag.setter().accept(enabled));
        } else {
            HywLogger.DebugFlag flag = HywLogger.debugFlags().get(name);
            if (flag == null) return unknown(source, input);
            flag.setter().accept(enabled);
        }
        source.sendSuccess(
                () -> Component.translatable(
                        "command.hundred_years_war.debug.changed",
                        name,
                        Component.translatable(
                                enabled ? "action.hundred_years_war.state.on" : "action.hundred_years_war.state.off")),
                false);
        return 1;
    }

    private static void status(CommandSourceStack source, String name, boolean enabled) {
        source.sendSuccess(() -> Component.literal(name + " = " + enabled), false);
    }

    private static int unknown(CommandSourceStack source, String input) {
        // The failure message echoes the raw input, not the normalized name.
        source.sendFailure(Component.translatable("command.hundred_years_war.debug.unknown", input));
        return 0;
    }
}
