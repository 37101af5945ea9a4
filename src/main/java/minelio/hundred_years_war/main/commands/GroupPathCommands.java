/*
 * Registers the /hyw_path command tree for group movement settings, limited to permission level 2.
 * march_width and group disperse report their value when given no argument. Given one, they write
 * it to ServerModConfig, save the config and report again. group enable switches group pathing
 * globally, and debug group switches path debugging for the calling player; both toggle when the
 * boolean is left out. These two handlers return 1 when the setting ends up on and 0 when it ends
 * up off or the request is refused.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;

public class GroupPathCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_path")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("march_width")
                        .executes(context -> reportMarchWidth(context))
                        .then(Commands.argument("width", DoubleArgumentType.doubleArg(1.0, 32.0))
                                .executes(context -> {
                                    double width = DoubleArgumentType.getDouble(context, "width");
                                    // Non-finite input is refused without any message.
                                    if (!Double.isFinite(width)) {
                                        return 0;
                                    }
                                    // The config is saved straight after assignment, and the
                                    // report reads the value back through getMarchWidth.
                                    ServerModConfig.INSTANCE.marchWidth = width;
                                    ServerModConfig.save();
                                    return reportMarchWidth(context);
                                })))
                .then(Commands.literal("group")
                        .then(Commands.literal("disperse")
                                .executes(context -> reportDispersal(context))
                                .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> {
                                    // Same pattern as march width: assign, save, then report the
                                    // stored value.
                                    ServerModConfig.INSTANCE.disperseMoveTargets = BoolArgumentType.getBool(context, "enabled");
                                    ServerModConfig.save();
                                    return reportDispersal(context);
                                })))
                        .then(Commands.literal("enable")
                                .executes(context -> setGroupPathingEnabled(context, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> setGroupPathingEnabled(context, BoolArgumentType.getBool(context, "enabled"))))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("group")
                                .executes(context -> setDebugGroupPaths(context, null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(context -> setDebugGroupPaths(context, BoolArgumentType.getBool(context, "enabled")))))));
    }

    private static int reportDispersal(CommandContext<CommandSourceStack> context) {
        String key = ServerModConfig.INSTANCE.disperseMoveTargets
                ? "command.hundred_years_war.group_path.disperse.enabled"
                : "command.hundred_years_war.group_path.disperse.disabled";
        context.getSource().sendSuccess(() -> Component.translatable(key), false);
        return 1;
    }

    private static int reportMarchWidth(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(
                () -> Component.translatable("command.hundred_years_war.march_width", ServerModConfig.INSTANCE.getMarchWidth()),
                false);
        return 1;
    }

    /**
     * A null forcedEnabled means toggle the caller's current setting.
     */
    private static int setDebugGroupPaths(
            CommandContext<CommandSourceStack> context,
            Boolean forcedEnabled
    ) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        // Debug paths are kept per player, so a source without a player gets a failure.
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.translatable("command.hundred_years_war.player_only"));
            return 0;
        }
        // The request is refused while group pathing is switched off globally.
        if (!GroupPathingManager.isEnabled()) {
            source.sendFailure(Component.translatable("command.hundred_years_war.group_path.debug.manager_disabled"));
            return 0;
        }
        GroupPathingManager manager = GroupPathingManager.get(player.serverLevel());
        // When no value is given, the player's current debug setting is flipped.
        boolean enabled = forcedEnabled != null ? forcedEnabled : !manager.isDebugPathsEnabled(player);
        manager.setDebugPathsEnabled(player, enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.group_path.debug.enabled"
                : "command.hundred_years_war.group_path.debug.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        // Turning debugging off also returns 0, the same value as a refusal.
        return enabled ? 1 : 0;
    }

    private static int setGroupPathingEnabled(
            CommandContext<CommandSourceStack> context,
            Boolean forcedEnabled
    ) {
        CommandSourceStack source = context.getSource();
        // A null argument flips the global state.
        boolean enabled = forcedEnabled != null ? forcedEnabled : !GroupPathingManager.isEnabled();
        GroupPathingManager.setEnabled(enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.group_path.manager.enabled"
                : "command.hundred_years_war.group_path.manager.disabled";
        // sendSuccess with true also broadcasts this server-wide change to operators.
        source.sendSuccess(() -> Component.translatable(translationKey), true);
        return enabled ? 1 : 0;
    }
}
