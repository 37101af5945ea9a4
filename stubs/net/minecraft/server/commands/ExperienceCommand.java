// Stand-in for net.minecraft.server.commands.ExperienceCommand: /xp add <targets> <amount> [points|levels] and /xp query <target> <points|levels>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ExperienceCommand {
    /**
     * Registers only add and query; the game's command also has a set form and the alias
     * /experience, neither of which this stub provides.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("xp").requires(source -> source.hasPermission(2))
                .then(Commands.literal("add").then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("amount", IntegerArgumentType.integer()).executes(context -> add(context, false))
                                .then(Commands.literal("points").executes(context -> add(context, false)))
                                .then(Commands.literal("levels").executes(context -> add(context, true))))))
                .then(Commands.literal("query").then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.literal("points").executes(context -> query(context, false)))
                        .then(Commands.literal("levels").executes(context -> query(context, true))))));
    }

    private static int add(CommandContext<CommandSourceStack> context, boolean levels) throws CommandSyntaxException {
        int amount = IntegerArgumentType.getInteger(context, "amount");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        for (ServerPlayer player : targets) {
            if (levels) player.giveExperienceLevels(amount);
            else player.giveExperiencePoints(amount);
        }
        String key = "commands.experience.add." + (levels ? "levels" : "points") + ".success.";
        if (targets.size() == 1) context.getSource().sendSuccess(() -> Component.translatable(key + "single", amount, targets.iterator().next().getDisplayName()), true);
        else context.getSource().sendSuccess(() -> Component.translatable(key + "multiple", amount, targets.size()), true);
        return targets.size();
    }

    /** Levels, or the points gathered towards the next level. */
    private static int query(CommandContext<CommandSourceStack> context, boolean levels) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "target");
        int value = levels ? player.experienceLevel : Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
        context.getSource().sendSuccess(() -> Component.translatable("commands.experience.query." + (levels ? "levels" : "points"), player.getDisplayName(), value), false);
        return value;
    }
}
