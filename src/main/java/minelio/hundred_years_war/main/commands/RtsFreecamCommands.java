/*
 * Registers the operator-only "/hyw rtsfreecam whitelist" command tree and runs each subcommand
 * against RtsFreecamServerConfig. Every subcommand that writes follows the same order: it changes
 * the config first, then walks all online players to force freecam off for anyone no longer
 * allowed and resend the settings sync, and finally reports to the sender. The returned int
 * becomes the command result. It is 1 or 0 for whether anything changed, or the entry count for
 * status and list. Name suggestions merge whitelist entries with the names of online players.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.main.utils.FreecamStateManager;

/**
 * Administrative commands for the optional HYW RTSfreecam whitelist.
 */
public final class RtsFreecamCommands {

    /**
     * Whitelist entries are added first, so their stored spelling wins: with "Steve" on the
     * whitelist and "steve" online, only "Steve" is suggested, because addSuggestion drops names
     * that differ only in case.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_PLAYER_NAMES = (context, builder) -> {
        List<String> names = new ArrayList<>();
        for (String name : RtsFreecamServerConfig.getWhitelistSnapshot()) {
            addSuggestion(names, name);
        }
        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
            addSuggestion(names, player.getGameProfile().getName());
        }
        return SharedSuggestionProvider.suggest(names, builder);
    };

    private RtsFreecamCommands() {
    }

    /**
     * Permission level 2 is checked once on the "rtsfreecam" node, so every subcommand below
     * inherits it. A bare "whitelist" and "whitelist enabled" with no value both show status.
     * "enabled <bool>", "enable" and "disable" all go through setWhitelistEnabled. The player
     * argument is a single word, so a name containing spaces cannot be entered.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("hyw")
                        .then(Commands.literal("rtsfreecam")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("whitelist")
                                        .executes(RtsFreecamCommands::showStatus)
                                        .then(Commands.literal("enabled")
                                                .executes(RtsFreecamCommands::showStatus)
                                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                        .executes(context -> setWhitelistEnabled(
                                                                context,
                                                                BoolArgumentType.getBool(context, "enabled")
                                                        ))))
                                        .then(Commands.literal("enable")
                                                .executes(context -> setWhitelistEnabled(context, true)))
                                        .then(Commands.literal("disable")
                                                .executes(context -> setWhitelistEnabled(context, false)))
                                        .then(Commands.literal("list")
                                                .executes(RtsFreecamCommands::listWhitelist))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("player", StringArgumentType.word())
                                                        .suggests(SUGGEST_PLAYER_NAMES)
                                                        .executes(RtsFreecamCommands::addPlayer)))
                                        .then(Commands.literal("remove")
                                                .then(Commands.argument("player", StringArgumentType.word())
                                                        .suggests(SUGGEST_PLAYER_NAMES)
                                                        .executes(RtsFreecamCommands::removePlayer)))
                                        .then(Commands.literal("clear")
                                                .executes(RtsFreecamCommands::clearWhitelist))))
        );
    }

    /**
     * The result is the entry count, so an empty whitelist yields 0 even while it is enabled. The
     * false flag keeps this read-only report from being broadcast to other operators.
     */
    private static int showStatus(CommandContext<CommandSourceStack> context) {
        boolean enabled = RtsFreecamServerConfig.isWhitelistEnabled();
        int count = RtsFreecamServerConfig.getWhitelistSnapshot().size();
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist is " + (enabled ? "enabled" : "disabled") + ". Entries: " + count),
                false
        );
        return count;
    }

    /**
     * Sync and enforcement run even when the config reports no change, so every online player
     * still receives a fresh settings packet. The true flag broadcasts the outcome to operators.
     */
    private static int setWhitelistEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        boolean changed = RtsFreecamServerConfig.setWhitelistEnabled(enabled);
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist is now " + (enabled ? "enabled" : "disabled") + "."
                        + (changed ? "" : " No change was needed.")),
                true
        );
        return changed ? 1 : 0;
    }

    /**
     * The snapshot is taken once and used for both the empty check and the message, so the count
     * and the names shown always agree.
     */
    private static int listWhitelist(CommandContext<CommandSourceStack> context) {
        List<String> names = RtsFreecamServerConfig.getWhitelistSnapshot();
        if (names.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("HYW RTSfreecam whitelist is empty."), false);
            return 0;
        }
        context.getSource().sendSuccess(
                () -> Component.literal("HYW RTSfreecam whitelist (" + names.size() + "): " + String.join(", ", names)),
                false
        );
        return names.size();
    }

    /**
     * Null and blank names are skipped. Duplicates are found by a case-insensitive linear scan of
     * the names already collected, and the first spelling seen is kept.
     */
    private static void addSuggestion(List<String> names, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        for (String existing : names) {
            if (existing.equalsIgnoreCase(name)) {
                return;
            }
        }
        names.add(name);
    }

    /**
     * The name is passed on exactly as typed; whether it matches an existing entry regardless of
     * case is decided by RtsFreecamServerConfig.addPlayerName. The result is 1 only when the
     * config reports the name as newly added.
     */
    private static int addPlayer(CommandContext<CommandSourceStack> context) {
        String player = StringArgumentType.getString(context, "player");
        boolean added = RtsFreecamServerConfig.addPlayerName(player);
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(added ? "Added " + player + " to the HYW RTSfreecam whitelist." : player + " is already in the HYW RTSfreecam whitelist."),
                true
        );
        return added ? 1 : 0;
    }

    /**
     * The result is 1 only when the config reports that the name was present and has been removed.
     * Enforcement then runs, so a removed player who is online loses freecam immediately.
     */
    private static int removePlayer(CommandContext<CommandSourceStack> context) {
        String player = StringArgumentType.getString(context, "player");
        boolean removed = RtsFreecamServerConfig.removePlayerName(player);
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(removed ? "Removed " + player + " from the HYW RTSfreecam whitelist." : player + " is not in the HYW RTSfreecam whitelist."),
                true
        );
        return removed ? 1 : 0;
    }

    /**
     * The result is 1 only when there were entries to clear. Clearing an already empty list still
     * triggers a resync of all players.
     */
    private static int clearWhitelist(CommandContext<CommandSourceStack> context) {
        boolean cleared = RtsFreecamServerConfig.clearWhitelist();
        syncAndEnforcePermissions(context.getSource());
        context.getSource().sendSuccess(
                () -> Component.literal(cleared ? "Cleared the HYW RTSfreecam whitelist." : "HYW RTSfreecam whitelist was already empty."),
                true
        );
        return cleared ? 1 : 0;
    }

    /**
     * For each online player, access is recomputed with canUse after the config change. A player
     * now denied who is currently in freecam is taken out of it on the server and shown the
     * translated notice; the true flag shows it as an overlay rather than a chat line. The
     * settings sync goes to every player, allowed or not, so all clients learn the new state.
     */
    private static void syncAndEnforcePermissions(CommandSourceStack source) {
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            boolean allowed = RtsFreecamServerConfig.canUse(player);
            if (!allowed && FreecamStateManager.isPlayerInFreecam(player)) {
                FreecamTogglePacket.disableServerFreecam(player);
                player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.restrictedByServer"), true);
            }
            ServerPacketHandler.sendFreecamSettingsSync(player);
        }
    }
}
