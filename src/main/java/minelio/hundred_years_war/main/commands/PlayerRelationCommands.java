/*
 * Registers the player-facing "/hyw relation" commands, through which a player sets their own
 * one-way stance toward others and reads or lists relations, and it registers the NPC diplomacy
 * tree first. Every handler takes the executing player from the source, so a run without a player
 * fails at getPlayerOrException and lands in the generic catch. Relation words map to
 * RelationSystem.RelationType by upper-casing, and "ally" stands for CONTROL in both suggestions
 * and parsing. Listed targets are named through NpcFaction translation keys or the server profile
 * cache, and fall back to the UUID text.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class PlayerRelationCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // NPC-side relation management is registered under /hyw diplomacy.
        NpcRelationCommands.register(dispatcher);

        // These nodes have no permission requirement, so any player may use them. Writes only ever
        // use the caller's UUID as the source side of a relation.
        dispatcher.register(Commands.literal("hyw")
                .then(Commands.literal("relation")
                        // 玩家个人关系指令（只能修改自己的关系，只能查询自己与他人的关系）
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                        // 建议显示时，CONTROL 类型显示为 "ally"
                                                        builder.suggest(type == RelationSystem.RelationType.CONTROL ? "ally" : type.name().toLowerCase(Locale.ROOT));
                                                    }

                                                    return builder.buildFuture();
                                                })
                                                .executes(context -> setRelation(context, StringArgumentType.getString(context, "type")))
                                        )
                                )
                        )
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                        .executes(PlayerRelationCommands::getRelation)
                                )
                        )
                        .then(Commands.literal("list")
                                .executes(PlayerRelationCommands::listAllRelations)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            for (RelationSystem.RelationType type : RelationSystem.RelationType.values()) {
                                                // 建议显示时，CONTROL 类型显示为 "ally"
                                                builder.suggest(type == RelationSystem.RelationType.CONTROL ? "ally" : type.name().toLowerCase(Locale.ROOT));
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> listRelationsByType(context, StringArgumentType.getString(context, "type")))
                                )
                        )
                )
        );
    }

    /**
     * valueOf throws IllegalArgumentException for any word that is not a constant name, and that
     * is reported as invalid_type. Typing "control" directly also maps to CONTROL because the word
     * is upper-cased.
     */
    private static int setRelation(CommandContext<CommandSourceStack> context, String relationTypeStr) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            // A profile argument may resolve to several players, so each is handled in turn.
            // getGameProfiles declares CommandSyntaxException for unknown names, and the generic
            // handler reports it.
            Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "player");
            // 处理"ally"名称映射到CONTROL类型
            RelationSystem.RelationType relationType = RelationSystem.RelationType.valueOf(
                    "ally".equalsIgnoreCase(relationTypeStr) ? "CONTROL" : relationTypeStr.toUpperCase(Locale.ROOT));

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                // 不能为自己设置关系
                if (player.getUUID().equals(targetUUID)) {
                    // A self target is skipped with a failure message, but the loop goes on and
                    // the method still returns 1.
                    context.getSource().sendFailure(Component.translatable("relation.error.self"));
                    continue;
                }

                RelationSystem.setRelation(player.getUUID(), targetUUID, relationType);
                // The type label key comes from the enum name, so CONTROL is shown through
                // relation.type.control, not as "ally".
                context.getSource().sendSuccess(() -> Component.translatable("relation.set.success",
                        target.getName(),Component.translatable("relation.type."+relationType.name().toLowerCase())), false);
            }
            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.translatable("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.generic", e.getMessage()));
            return 0;
        }
    }

    /**
     * Relations are one-directional, so both directions are read for each target: the caller's
     * stance toward them, then theirs toward the caller. A third line appears only when the
     * two-argument hasMutualRelation holds.
     */
    private static int getRelation(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(context, "player");

            for (GameProfile target : targets) {
                UUID targetUUID = target.getId();
                // The first UUID is the side holding the stance and the second is the side it
                // points at.
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(
                        player.getUUID(), targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(
                        targetUUID, player.getUUID());

                context.getSource().sendSuccess(() -> Component.translatable("relation.get.result.my",
                        target.getName(), Component.translatable("relation.type." + myRelation.name().toLowerCase())), false);
                context.getSource().sendSuccess(() -> Component.translatable("relation.get.result.their",
                        target.getName(), Component.translatable("relation.type." + theirRelation.name().toLowerCase())), false);

                if (RelationSystem.hasMutualRelation(player.getUUID(), targetUUID)) {
                    // The mutual line names the caller's own stance type.
                    context.getSource().sendSuccess(() -> Component.translatable("relation.get.result.mutual",
                            Component.translatable("relation.type." + myRelation.name().toLowerCase())), false);
                }
            }
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.get", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists every stance the caller holds, keyed by target UUID. An empty map produces a single
     * empty message and still counts as success.
     */
    private static int listAllRelations(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            Map<UUID, RelationSystem.RelationType> relations = RelationSystem.getAllRelations(player.getUUID());

            if (relations.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable("relation.list.empty"), false);
                return 1;
            }

            context.getSource().sendSuccess(() -> Component.translatable("relation.list.header"), false);
            // The profile cache supplies names for targets who may be offline.
            GameProfileCache profileCache = context.getSource().getServer().getProfileCache();

            for (Map.Entry<UUID, RelationSystem.RelationType> entry : relations.entrySet()) {
                UUID targetUUID = entry.getKey();
                RelationSystem.RelationType relation = entry.getValue();
                // Faction UUIDs share the same map as players, so they are checked first and shown
                // by their translated name.
                NpcFaction faction = NpcFaction.byUUID(targetUUID);
                // When the cache has no profile, the raw UUID string is shown instead.
                Component name = faction != null ? Component.translatable(faction.translationKey()) : Component.literal(profileCache.get(targetUUID).map(GameProfile::getName).orElse(targetUUID.toString()));

                // This overload checks that the other side holds the same specific relation type
                // back.
                boolean isMutual = RelationSystem.hasMutualRelation(player.getUUID(), targetUUID, relation);

                if (isMutual) {
                    context.getSource().sendSuccess(() -> Component.translatable("relation.list.entry.mutual",
                            name, Component.translatable("relation.type." + relation.name().toLowerCase())), false);
                } else {
                    context.getSource().sendSuccess(() -> Component.translatable("relation.list.entry",
                            name, Component.translatable("relation.type." + relation.name().toLowerCase())), false);
                }
            }
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.list", e.getMessage()));
            return 0;
        }
    }

    /**
     * Parses the type word the same way as setRelation, then lists only targets of that type.
     * Entries show just the name because the header already states the type.
     */
    private static int listRelationsByType(CommandContext<CommandSourceStack> context, String relationTypeStr) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();

            // 处理"ally"名称映射到CONTROL类型
            RelationSystem.RelationType relationType = RelationSystem.RelationType.valueOf(
                    "ally".equalsIgnoreCase(relationTypeStr) ? "CONTROL" : relationTypeStr.toUpperCase(Locale.ROOT));

            Map<UUID, RelationSystem.RelationType> relations = RelationSystem.getRelationsByType(player.getUUID(), relationType);


            if (relations.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable("relation.list.type.empty",
                        Component.translatable("relation.type." + relationType.name().toLowerCase())), false);
                return 1;
            }

            context.getSource().sendSuccess(() -> Component.translatable("relation.list.type.header",
                    Component.translatable("relation.type." + relationType.name().toLowerCase())), false);

            GameProfileCache profileCache = context.getSource().getServer().getProfileCache();

            // Only the keys are used because every value equals the requested type.
            for (UUID targetUUID : relations.keySet()) {
                NpcFaction faction = NpcFaction.byUUID(targetUUID);
                Component name = faction != null ? Component.translatable(faction.translationKey()) : Component.literal(profileCache.get(targetUUID).map(GameProfile::getName).orElse(targetUUID.toString()));
                // Mutual here means the target holds the same requested type toward the caller.
                boolean isMutual = RelationSystem.hasMutualRelation(player.getUUID(), targetUUID, relationType);

                if (isMutual) {
                    context.getSource().sendSuccess(() -> Component.translatable("relation.list.type.entry.mutual",
                            name), false);
                } else {
                    context.getSource().sendSuccess(() -> Component.translatable("relation.list.type.entry",
                            name), false);
                }
            }
            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.translatable("relation.error.invalid_type"));
            return 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("relation.error.list_type", e.getMessage()));
            return 0;
        }
    }
}
