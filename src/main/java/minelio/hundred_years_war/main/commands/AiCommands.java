/*
 * Registers the /hyw_ai disabled command for permission level 2, with true, false and toggle
 * branches. Each branch changes the server-wide flag through BaseCombatAiControl and then reports
 * the resulting state. Because sendSuccess is passed true, the feedback is also broadcast to
 * operators. Both handlers return 1.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;

public final class AiCommands {
    private AiCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_ai")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("disabled")
                        .then(Commands.literal("true").executes(context -> setDisabled(context, true)))
                        .then(Commands.literal("false").executes(context -> setDisabled(context, false)))
                        .then(Commands.literal("toggle").executes(AiCommands::toggle))));
    }

    private static int setDisabled(CommandContext<CommandSourceStack> context, boolean disabled) {
        MinecraftServer server = context.getSource().getServer();
        BaseCombatAiControl.setDisabled(server, disabled);
        sendFeedback(context.getSource(), disabled);
        return 1;
    }

    private static int toggle(CommandContext<CommandSourceStack> context) {
        // toggle returns the new state, and that state chooses the message.
        boolean disabled = BaseCombatAiControl.toggle(context.getSource().getServer());
        sendFeedback(context.getSource(), disabled);
        return 1;
    }

    private static void sendFeedback(CommandSourceStack source, boolean disabled) {
        // The key follows the state that was set or returned; the control is not read again.
        String translationKey = disabled
                ? "command.hundred_years_war.ai.disabled"
                : "command.hundred_years_war.ai.enabled";
        source.sendSuccess(() -> Component.translatable(translationKey), true);
    }
}
