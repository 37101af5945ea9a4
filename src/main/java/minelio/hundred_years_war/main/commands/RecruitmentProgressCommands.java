/*
 * Registers the operator-only "/hyw_recruitment" tree over a player's recruitment progress in
 * RecruitmentUnlockData: reading, adding to or setting the reputation (kept within 0..1500 by the
 * data), granting an unlock tag such as desert_raider, and listing the tags held. Every
 * subcommand needs permission level 2 on the root, like the other hyw_ roots. Changes are
 * broadcast to operators; the returned int is the resulting reputation, 1 or 0 for whether an
 * unlock was new, or the number of tags.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.recruitment.RecruitmentUnlockData;

/**
 * Holds only static command handlers; every handler resolves the target player from the shared
 * "player" argument name, so renaming that argument in the tree means renaming it in each handler
 * too.
 */
public final class RecruitmentProgressCommands {
    /**
     * Bounds the brigadier arguments: add accepts -1500..1500 and set accepts 0..1500, so
     * out-of-range numbers are rejected by the parser before any data is touched, and one add can
     * still carry any in-range value to either end.
     */
    private static final int MAX_REPUTATION = 1500;

    /**
     * Never instantiated; only register and the handlers are used.
     */
    private RecruitmentProgressCommands() {
    }

    /**
     * Call once per dispatcher; the permission check sits on the root, so the reputation, unlock
     * and tags branches all inherit it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("hyw_recruitment")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("reputation")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(RecruitmentProgressCommands::showReputation)
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(-MAX_REPUTATION, MAX_REPUTATION))
                                                        .executes(context -> changeReputation(context,
                                                                IntegerArgumentType.getInteger(context, "amount"), false))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0, MAX_REPUTATION))
                                                        .executes(context -> changeReputation(context,
                                                                IntegerArgumentType.getInteger(context, "amount"), true))))))
                        .then(Commands.literal("unlock")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("unlock", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of(
                                                        RecruitmentUnlockData.UNLOCK_DESERT_RAIDER,
                                                        RecruitmentUnlockData.UNLOCK_DESERT_RAIDER_ASSASSIN), builder))
                                                .executes(RecruitmentProgressCommands::unlock))))
                        .then(Commands.literal("tags")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(RecruitmentProgressCommands::listTags)))
        );
    }

    /**
     * Reading changes nothing, so the message goes only to the caller (broadcast false), and the
     * reputation itself becomes the command result for execute store.
     */
    private static int showReputation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        int reputation = data(player).reputation(player.getUUID());
        context.getSource().sendSuccess(() -> Component.literal(
                player.getGameProfile().getName() + " has " + reputation + " recruitment reputation."), false);
        return reputation;
    }

    /** set goes through addReputation with the difference, so the data's clamp still applies. */
    private static int changeReputation(CommandContext<CommandSourceStack> context, int amount, boolean set)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        RecruitmentUnlockData data = data(player);
        // Read first because a set needs the difference: with 350 stored, "set 200" becomes
        // addReputation(-150).
        int before = data.reputation(player.getUUID());
        data.addReputation(player.getUUID(), set ? amount - before : amount);
        // Read back instead of adding before and amount, so the message and result show what was
        // actually stored; with 1400 stored, "add 300" reports the stored value, not 1700.
        int after = data.reputation(player.getUUID());
        // Broadcast true because the command changes saved progress.
        context.getSource().sendSuccess(() -> Component.literal(
                "Recruitment reputation of " + player.getGameProfile().getName() + ": " + before + " -> " + after + "."), true);
        return after;
    }

    private static int unlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // word() takes any unquoted word, so keys beyond the two suggested constants still reach
        // the data unchanged.
        String key = StringArgumentType.getString(context, "unlock");
        // The boolean is false when the player already held the key, which picks the message and
        // the 1 or 0 result.
        boolean added = data(player).unlock(player.getUUID(), key);
        context.getSource().sendSuccess(() -> Component.literal(added
                ? "Unlocked " + key + " for " + player.getGameProfile().getName() + "."
                : player.getGameProfile().getName() + " already has " + key + "."), true);
        // Returning 0 for a repeat lets scripts tell a new unlock from an existing one.
        return added ? 1 : 0;
    }

    private static int listTags(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // The stored tags are copied into a sorted list, so the printed order does not depend on
        // the set's iteration order.
        List<String> tags = data(player).tags(player.getUUID()).stream().sorted().toList();
        context.getSource().sendSuccess(() -> Component.literal(tags.isEmpty()
                ? player.getGameProfile().getName() + " has no recruitment unlocks."
                : "Recruitment unlocks of " + player.getGameProfile().getName() + " (" + tags.size() + "): "
                        + String.join(", ", tags)), false);
        // The count of tags, 0 when empty, is the command result.
        return tags.size();
    }

    /**
     * Fetched from the player's server level on every call rather than held in a field, so each
     * command works on the current saved data.
     */
    private static RecruitmentUnlockData data(ServerPlayer player) {
        return RecruitmentUnlockData.get(player.serverLevel());
    }
}
