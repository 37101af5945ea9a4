/*
 * Registers the operator-only "/hyw_road debug nodes [enabled]" command, which switches the
 * road-node debug display for the executing player. With a boolean the state is set directly.
 * Without one, setDebugNodes reads the player's current state from the RoadNetworkManager of their
 * server level and flips it. The state is stored per player in that manager.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.road.RoadNetworkManager;

public class RoadCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_road")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("debug")
                        .then(Commands.literal("nodes")
                                .executes(ctx -> setDebugNodes(ctx, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(ctx -> setDebugNodes(ctx, BoolArgumentType.getBool(ctx, "enabled"))))
                        )
                )
        );
    }

    /**
     * forcedEnabled is a boxed Boolean so that null can stand for "no argument given".
     */
    private static int setDebugNodes(CommandContext<CommandSourceStack> context, Boolean forcedEnabled) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            // Sources without a player, such as the console, get the player-only failure and a
            // result of 0.
            source.sendFailure(Component.translatable("command.hundred_years_war.player_only"));
            return 0;
        }

        // The manager is taken from the player's own level, so the setting applies only in that
        // dimension's road network.
        RoadNetworkManager manager = RoadNetworkManager.get(player.serverLevel());
        // Without an explicit value, toggle the current state
        boolean enabled = forcedEnabled != null ? forcedEnabled : !manager.isDebugNodesEnabled(player);
        manager.setDebugNodesEnabled(player, enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.road.debug_nodes.enabled"
                : "command.hundred_years_war.road.debug_nodes.disabled";
        // The change is broadcast to other operators.
        source.sendSuccess(() -> Component.translatable(translationKey), true);
        // The result is the new state rather than success: enabling returns 1 and disabling
        // returns 0.
        return enabled ? 1 : 0;
    }
}
