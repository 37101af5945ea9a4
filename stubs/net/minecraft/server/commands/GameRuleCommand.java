// Stand-in for net.minecraft.server.commands.GameRuleCommand: /gamerule <rule> <value> sets a game rule of the server's levels.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Any word is accepted as the value, and there is no query form; the game gives each rule
        // a typed value argument and reports the rule's current value when the value is left out.
        dispatcher.register(Commands.literal("gamerule").requires(source -> source.hasPermission(2))
                .then(Commands.argument("rule", StringArgumentType.word())
                        .then(Commands.argument("value", StringArgumentType.word()).executes(GameRuleCommand::set))));
    }

    private static int set(CommandContext<CommandSourceStack> context) {
        String rule = StringArgumentType.getString(context, "rule");
        String value = StringArgumentType.getString(context, "value");
        if (context.getSource().getLevel().getGameRules().getRule(rule) == null) {
            context.getSource().sendFailure(Component.translatable("command.unknown.argument"));
            return 0;
        }
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) level.getGameRules().getRule(rule).deserialize(value);
        GameRules.Value<?> set = context.getSource().getLevel().getGameRules().getRule(rule);
        context.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.set", rule, set.serialize()), true);
        return 1;
    }
}
