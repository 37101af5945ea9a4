/*
 * Registers the operator-only "/hyw diplomacy" tree, which reads and changes relation points
 * between NPC factions, players and the hostile subject, and moves combat units between factions.
 * Every subject word is turned into a UUID by resolve, and execute passes the pair to
 * RelationSystem, then echoes the stored points. assign filters the selected entities and rewrites
 * their owner. PlayerRelationCommands calls register, and the tree is placed under the shared
 * "hyw" literal, which Brigadier merges with the other /hyw branches.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public final class NpcRelationCommands {
    private NpcRelationCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the diplomacy node, so get, set, add and assign all inherit
        // it.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("diplomacy")
                .requires(source -> source.hasPermission(2));

        for (String action : new String[]{"get", "set", "add"}) {
            // A new target builder is made for each action because Brigadier builders are mutable
            // and each branch attaches different children to its target node.
            RequiredArgumentBuilder<CommandSourceStack, String> target = subjectArgument("target");
            if (action.equals("get")) {
                // get needs no points, so the target node itself is executable.
                target.executes(ctx -> execute(ctx, action));
            } else {
                // set is bounded to -1000..1000, while add takes any int delta, so the range of
                // the stored total after add is left to RelationSystem.addRelationPoints.
                target.then(Commands.argument("points", action.equals("set") ? IntegerArgumentType.integer(-1000, 1000) : IntegerArgumentType.integer())
                        .executes(ctx -> execute(ctx, action)));
            }

            // Each branch has the shape <action> <subject> <target> [points], with a separate
            // subject argument built per action.
            root.then(Commands.literal(action).then(subjectArgument("subject").then(target)));
        }
        root.then(Commands.literal("assign")
                .then(Commands.argument("units", EntityArgument.entities())
                        .then(Commands.argument("faction", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (NpcFaction faction : NpcFaction.values()) builder.suggest(faction.id());
                                    // "hostile" and "null" are the two extra words that assign
                                    // accepts besides faction ids.
                                    builder.suggest("hostile");
                                    builder.suggest("null");
                                    return builder.buildFuture();
                                })
                                .executes(NpcRelationCommands::assign))));
        dispatcher.register(Commands.literal("hyw").then(root));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> subjectArgument(String name) {
        // Only faction ids and online player names are suggested; resolve also accepts "hostile"
        // and raw UUIDs, which word() parses because hyphens are allowed in unquoted words.
        return Commands.argument(name, StringArgumentType.word()).suggests((ctx, builder) -> {
            for (NpcFaction faction : NpcFaction.values()) builder.suggest(faction.id());
            for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) builder.suggest(player.getGameProfile().getName());
            return builder.buildFuture();
        });
    }

    /**
     * Matching order decides ties: the hostile keyword, then a faction id, then an online player
     * name, and only then a UUID string. A parsed UUID is accepted only if it is the hostile
     * subject, already has relation data, or belongs to a faction. Anything else gives null.
     */
    private static UUID resolve(CommandSourceStack source, String value) {
        if ("hostile".equals(value)) return SpecialRelationSubjects.HOSTILE;
        NpcFaction faction = NpcFaction.byId(value);
        if (faction != null) return faction.uuid();
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(value);
        if (player != null) return player.getUUID();
        try {
            UUID uuid = UUID.fromString(value);
            if (SpecialRelationSubjects.isHostile(uuid) || RelationSystem.getRelationData(uuid) != null || NpcFaction.byUUID(uuid) != null) return uuid;
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    private static int execute(CommandContext<CommandSourceStack> context, String action) {
        CommandSourceStack source = context.getSource();
        String first = StringArgumentType.getString(context, "subject");
        String second = StringArgumentType.getString(context, "target");
        // Both subjects are resolved before anything changes, so one bad name makes the command
        // fail with no partial update.
        UUID a = resolve(source, first), b = resolve(source, second);
        if (a == null || b == null) {
            source.sendFailure(Component.translatable("relation.npc.invalid_subject")); return 0;
        }
        if (!action.equals("get")) {
            int points = IntegerArgumentType.getInteger(context, "points");
            boolean changed = action.equals("set") ? RelationSystem.setRelationPoints(a, b, points) : RelationSystem.addRelationPoints(a, b, points);
            // A false result from RelationSystem is reported as a fixed pair, meaning this pair's
            // points cannot be changed.
            if (!changed) { source.sendFailure(Component.translatable("relation.npc.fixed_pair")); return 0; }
        }
        // The points are read back instead of echoing the argument, so the reply shows whatever
        // RelationSystem actually stored.
        int result = RelationSystem.getRelationPoints(a, b);
        // Only set and add are broadcast to other operators; get replies to the caller alone.
        source.sendSuccess(() -> Component.translatable("relation.npc.result", first, second, result), !action.equals("get"));
        return 1;
    }

    private static int assign(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "faction");
        NpcFaction faction = NpcFaction.byId(id);
        // "hostile" and "null" are accepted even though NpcFaction.byId does not resolve them.
        boolean special = "hostile".equals(id) || "null".equals(id);
        if (faction == null && !special) { context.getSource().sendFailure(Component.translatable("relation.npc.invalid_subject")); return 0; }
        int count = 0;
        for (Entity entity : EntityArgument.getEntities(context, "units")) {
            // Entities that are not combat units, and crewed siege weapons, are skipped silently
            // and are not counted.
            if (!(entity instanceof BaseCombatSupport unit) || entity instanceof CrewOperatedSiegeWeapon) continue;
            UUID owner = unit.getOwnerUUID();
            // Only unowned, hostile or faction-owned units can be reassigned
            if (owner != null && !SpecialRelationSubjects.isHostile(owner) && NpcFaction.byUUID(owner) == null) continue;
            if (faction != null) faction.assignTo(unit);
            else unit.setOwnerUUID("hostile".equals(id) ? SpecialRelationSubjects.HOSTILE : null);
            count++;
        }
        // The count is copied into a final local so the message lambda can capture it.
        final int assigned = count;
        // The reply names the faction, the hostile label or the no-owner label. The command result
        // is the number of units changed, so it is 0 when nothing matched.
        context.getSource().sendSuccess(() -> Component.translatable("relation.npc.assigned", assigned, Component.translatable(faction != null ? faction.translationKey() : "hostile".equals(id) ? "relation.special.hostile" : "gui.hundred_years_war.scroll_summon_config.owner_none")), true);
        return count;
    }
}
