// Stand-in for net.minecraft.commands.Commands: the server's command dispatcher; builds it, lets mods add to it, and runs typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {

    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the dispatcher: of vanilla's commands only /give, /gamemode, /gamerule, /setblock, /summon and /xp, then what RegisterCommandsEvent listeners add. */
    public Commands(CommandSelection selection) {
        dispatcher.register(literal("give").requires(source -> source.hasPermission(2))
                .then(argument("targets", net.minecraft.commands.arguments.EntityArgument.players())
                        .then(argument("item", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).executes(Commands::give))));
        // /gamemode here takes the mode as a plain word and changes only the running player.
        // Minecraft's command uses a game-mode argument and also accepts optional targets.
        dispatcher.register(literal("gamemode").requires(source -> source.hasPermission(2))
                .then(argument("gamemode", com.mojang.brigadier.arguments.StringArgumentType.word()).executes(Commands::gamemode)));
        net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.ExperienceCommand.register(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection));
    }

    /** /gamemode mode: sets the running player's game mode. */
    private static int gamemode(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "gamemode");
        net.minecraft.world.level.GameType mode = net.minecraft.world.level.GameType.byName(name, null);
        if (mode == null) {
            context.getSource().sendFailure(Component.translatable("argument.gamemode.invalid", name));
            return 0;
        }
        context.getSource().getPlayerOrException().setGameMode(mode);
        context.getSource().sendSuccess(() -> Component.translatable("commands.gamemode.success.self", mode.getLongDisplayName()), true);
        return 1;
    }

    /** /give targets item-id [count]: puts the stack into each target's inventory. */
    private static int give(com.mojang.brigadier.context.CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String[] words = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "item").split(" ");
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(words[0]);
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) {
            context.getSource().sendFailure(Component.translatable("argument.item.id.invalid", words[0]));
            return 0;
        }
        // A count that is not a number throws NumberFormatException, which performPrefixedCommand
        // reports only as a generic failure. Minecraft reads the count as an integer argument with
        // a minimum of 1 and reports a syntax error instead.
        int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
        var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        var targets = net.minecraft.commands.arguments.EntityArgument.getPlayers(context, "targets");
        // The result of add is ignored, so items that do not fit are lost. Minecraft's /give drops
        // the remainder at the player as item entities.
        for (var player : targets) player.getInventory().add(new net.minecraft.world.item.ItemStack(item, count));
        context.getSource().sendSuccess(() -> Component.translatable("commands.give.success.single", count, id.toString()), true);
        return targets.size();
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command line (with or without the leading '/'); errors go back to the source as failure messages. Returns the command's result, 0 on failure. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Minecraft marks the error point in the echoed input with a "<--[HERE]" marker, while
            // this stub sends the raw context text in gray.
            source.sendFailure(Component.literal(e.getRawMessageText()));
            String context = e.getContext();
            if (context != null) source.sendFailure(Component.literal(context).withStyle(ChatFormatting.GRAY));
            return 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", line, e);
            source.sendFailure(Component.translatable("command.failed"));
            return 0;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
