/*
 * Registers client-only chat commands under /hyw_client that switch three client display settings
 * and report their current state. Each of spoiler_protection, hidden_chunks and debug_render
 * offers status, on, off and toggle, and every branch replies with a translatable message built
 * through translatedState. Spoiler changes go through ClientModConfig and refresh the creative
 * tabs, while hidden-chunk and debug-render changes flip their holders' flags and then force a
 * full world re-render so the change shows at once. Only the hidden_chunks branch needs permission
 * level 2.
 */
package minelio.hundred_years_war.client.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.HiddenChunkDebugRenderer;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;

public final class ClientCommands {
    private ClientCommands() {
    }

    /**
     * Registers client-side commands under /hyw_client.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each leaf returns 1, Brigadier's success count. The permission check on hidden_chunks
        // hides that whole subtree from sources below level 2.
        dispatcher.register(Commands.literal("hyw_client")
                .then(Commands.literal("spoiler_protection")
                        .then(Commands.literal("status")
                                .executes(context -> sendSpoilerProtectionStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setSpoilerProtection(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setSpoilerProtection(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggleSpoilerProtection(context.getSource()))))
                .then(Commands.literal("hidden_chunks")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status")
                                .executes(context -> sendStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setEnabled(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setEnabled(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggle(context.getSource()))))
                .then(Commands.literal("debug_render")
                        .then(Commands.literal("status")
                                .executes(context -> sendDebugRenderStatus(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> setDebugRender(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> setDebugRender(context.getSource(), false)))
                        .then(Commands.literal("toggle")
                                .executes(context -> toggleDebugRender(context.getSource())))));
    }

    private static int sendSpoilerProtectionStatus(CommandSourceStack source) {
        // The false argument keeps the reply to the caller instead of broadcasting it to
        // operators.
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.spoiler.status",
                translatedState(ClientModConfig.isSpoilerProtectionEnabled())), false);
        return 1;
    }

    /**
     * The creative tabs are refreshed after the setting is written, so they read the new value.
     */
    private static int setSpoilerProtection(CommandSourceStack source, boolean enabled) {
        ClientModConfig.setSpoilerProtectionEnabled(enabled);
        ClientSpoilerUnlocks.refreshCreativeTabs();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.spoiler.saved",
                translatedState(enabled)), false);
        return 1;
    }

    /**
     * Reads the stored flag and hands the inverse to setSpoilerProtection, so toggling gets the
     * same refresh and message as on or off.
     */
    private static int toggleSpoilerProtection(CommandSourceStack source) {
        boolean enabled = !ClientModConfig.isSpoilerProtectionEnabled();
        return setSpoilerProtection(source, enabled);
    }

    /**
     * Reports both the hidden-chunk flag and the debug-render flag, plus the hidden-chunk count
     * for the current dimension, or 0 when no level is loaded.
     */
    private static int sendStatus(CommandSourceStack source) {
        Minecraft minecraft = Minecraft.getInstance();
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        int hiddenChunkCount = minecraft.level == null ? 0 : state.getHiddenChunkCount(minecraft.level.dimension());
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.status",
                translatedState(state.isEnabled()),
                translatedState(HiddenChunkDebugRenderer.isEnabled()),
                hiddenChunkCount), false);
        return 1;
    }

    /**
     * The re-render is triggered after the flag changes, so rebuilt chunks see the new setting.
     */
    private static int setEnabled(CommandSourceStack source, boolean enabled) {
        HiddenChunkClientState.getInstance().setEnabled(enabled);
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.set",
                translatedState(enabled)), false);
        return 1;
    }

    /**
     * The reply reads the state back after setting it rather than reusing a local value, so it
     * reports what the holder actually stored.
     */
    private static int toggle(CommandSourceStack source) {
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        state.setEnabled(!state.isEnabled());
        refreshRenderer();

        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.set",
                translatedState(state.isEnabled())), false);
        return 1;
    }

    private static int sendDebugRenderStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.status",
                translatedState(HiddenChunkDebugRenderer.isEnabled())), false);
        return 1;
    }

    private static int setDebugRender(CommandSourceStack source, boolean enabled) {
        HiddenChunkDebugRenderer.setEnabled(enabled);
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.set",
                translatedState(enabled)), false);
        return 1;
    }

    /**
     * Uses the value returned by HiddenChunkDebugRenderer.toggle as the new state, avoiding a
     * second read.
     */
    private static int toggleDebugRender(CommandSourceStack source) {
        boolean enabled = HiddenChunkDebugRenderer.toggle();
        refreshRenderer();
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.client.hidden_chunks.debug.set",
                translatedState(enabled)), false);
        return 1;
    }

    /**
     * Maps a flag to the shared enabled or disabled translation key so every reply words the state
     * the same way.
     */
    private static Component translatedState(boolean enabled) {
        return Component.translatable(enabled
                ? "command.hundred_years_war.client.state.enabled"
                : "command.hundred_years_war.client.state.disabled");
    }

    /**
     * Rebuilds all rendered chunks through allChanged. The null check skips this when no level
     * renderer exists yet, and the flag change still takes effect on the next render.
     */
    private static void refreshRenderer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }
}
