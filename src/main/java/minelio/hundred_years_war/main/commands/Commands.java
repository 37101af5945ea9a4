/*
 * Builds the /hyw command tree and hands registration of the other command groups to their own
 * classes. Most subcommands resolve the executing player, filter the selected or squad entities
 * down to BaseCombatEntity units that ServerRelationHelper says the player controls, and then pass
 * them on. The receivers are FormationManager moves, attack or follow goals, or facing setters,
 * and each command reports a count back through the source. Squads live in the map returned by
 * SelectionSystem.getSquads, keyed by player UUID and indexed by squad number. Two private ray
 * helpers turn the player's view into a block position or the nearest living entity within 200
 * blocks, and every summon path runs through executeSummon into summonEntity.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.BattleCampaigns;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.entity.utils.UnitTierRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Static holder for the /hyw command tree. Its only fields are the three suggestion providers, and
 * every handler reads its state from the command context, SelectionSystem or the entities
 * themselves.
 */
public class Commands {
    /**
     * Suggests summonable unit names. It streams the whole entity-type registry and keeps the
     * types in the hundred_years_war namespace whose freshly created instance in the source's
     * level is a BaseCombatEntity. It offers only the path after the colon, which
     * resolveHywEntityType later re-prefixes with the namespace, so what the player types
     * round-trips to the same registry key.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_HYW_ENTITIES =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    StreamSupport.stream(BuiltInRegistries.ENTITY_TYPE.spliterator(), false)
                            .filter(entityType -> {
                                // The key is null-checked before its namespace is read, so a type
                                // without a key is dropped rather than failing the whole
                                // suggestion stream.
                                ResourceLocation registryName = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
                                // create() is called for every mod entity type on each suggestion
                                // request, and instanceof is false on a null result, so types that
                                // can't be instantiated in this level are filtered out too.
                                return registryName != null
                                        && registryName.getNamespace().equals("hundred_years_war")
                                        && entityType.create(context.getSource().getLevel()) instanceof BaseCombatEntity;
                            })
                            .map(entityType -> BuiltInRegistries.ENTITY_TYPE.getKey(entityType).getPath())
                            .collect(Collectors.toList()),
                    builder);

    /**
     * Offers equipment levels for whichever entity name is already typed, so it only works on the
     * equipment_level node, where the "entity" argument exists in the context.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_HYW_EQUIPMENT_LEVELS =
            (context, builder) -> {
                // Re-resolves the typed name with the same namespace prefix that summonEntity
                // uses, so the suggested tiers belong to the type that would actually be spawned.
                EntityType<?> entityType = resolveHywEntityType(StringArgumentType.getString(context, "entity"));
                // An unknown or unparsable entity name produces an empty suggestion list instead
                // of an error, and the player can still type any integer.
                if (entityType == null) {
                    return builder.buildFuture();
                }
                // Each supported tier int is turned into a string because
                // SharedSuggestionProvider.suggest takes strings, for example an array {1, 2, 3}
                // becomes "1", "2", "3".
                return SharedSuggestionProvider.suggest(
                        Arrays.stream(UnitTierRegistry.getSupportedUnitTiers(entityType))
                                .mapToObj(String::valueOf)
                                .collect(Collectors.toList()),
                        builder);
            };

    /**
     * Lists every AttackStrategy by its id. These are the same ids that resolveAttackStrategy
     * compares against, so a suggested value always resolves.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ATTACK_STRATEGIES =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(AttackStrategy.values())
                            .map(AttackStrategy::getId)
                            .collect(Collectors.toList()),
                    builder);

    /**
     * Entry point for registering all commands on the given dispatcher. The grouped command
     * classes register first, then the /hyw tree defined here.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        AiCommands.register(dispatcher);
        BattleCampaigns.registerCommands(dispatcher);
        DebugCommands.register(dispatcher);
        PlayerRelationCommands.register(dispatcher);
        RecruitmentProgressCommands.register(dispatcher);
        StructureCommands.register(dispatcher);
        RoadCommands.register(dispatcher);
        GroupPathCommands.register(dispatcher);
        RtsFreecamCommands.register(dispatcher);
        // Root of /hyw. The root node itself has no requirement. Each subcommand sets permission
        // level 2 on its own node, except "owner", which has no requires clause.
        dispatcher.register(literal("hyw")
                .then(literal("summon")
                        .then(argument("entity", StringArgumentType.word())
                                .suggests(SUGGEST_HYW_ENTITIES)
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // Bare form: only the entity name is given.
                                    String entityName = StringArgumentType.getString(context, "entity");
                                    CommandSourceStack source = context.getSource();
                                    // Defaults are entity level 1, equipment level 0 and no owner.
                                    // Because 1 > 0, summonEntity still calls
                                    // applyLevelWithStats(1) for this form.
                                    return executeSummon(source, entityName, 1, 0, null);
                                })
                                .then(argument("entity_level", IntegerArgumentType.integer())
                                        .executes(context -> {
                                            // Each executes lambda re-reads every argument it
                                            // needs, because Brigadier only exposes the arguments
                                            // parsed along that particular path.
                                            String entityName = StringArgumentType.getString(context, "entity");
                                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                            CommandSourceStack source = context.getSource();
                                            // Equipment level falls back to 0 when only the entity
                                            // level is given.
                                            return executeSummon(source, entityName, entityLevel, 0, null);
                                        })
                                        .then(argument("equipment_level", IntegerArgumentType.integer())
                                                .suggests(SUGGEST_HYW_EQUIPMENT_LEVELS)
                                                .executes(context -> {
                                                    // Path entity, entity_level, equipment_level, with
                                                    // no owner and no strategy.
                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                    // The equipment level goes through
                                                    // UnitTierRegistry.getEquipmentLevelForTier in
                                                    // summonEntity before it reaches the entity.
                                                    int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                    CommandSourceStack source = context.getSource();
                                                    // The five-argument executeSummon passes a null
                                                    // strategy, so the unit keeps whatever strategy it
                                                    // starts with.
                                                    return executeSummon(source, entityName, entityLevel, equipmentLevel, null);
                                                })
                                                .then(argument("owner", EntityArgument.player())
                                                        .executes(context -> {
                                                            // Full path with an owner but no strategy.
                                                            String entityName = StringArgumentType.getString(context, "entity");
                                                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                            int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                            CommandSourceStack source = context.getSource();
                                                            // EntityArgument.player() resolves to a single
                                                            // ServerPlayer. summonEntity stores that player's
                                                            // UUID as the owner.
                                                            return executeSummon(source, entityName, entityLevel, equipmentLevel, EntityArgument.getPlayer(context, "owner"));
                                                        })
                                                        .then(argument("strategy", StringArgumentType.word())
                                                                .suggests(SUGGEST_ATTACK_STRATEGIES)
                                                                .executes(context -> {
                                                                    // Longest path: level, equipment, owner and
                                                                    // strategy.
                                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                                    int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                                    // The strategy id is kept as a raw word here. The
                                                                    // six-argument executeSummon validates it before
                                                                    // anything is created.
                                                                    String strategyId = StringArgumentType.getString(context, "strategy");
                                                                    CommandSourceStack source = context.getSource();
                                                                    // An unknown strategy makes this overload send a
                                                                    // failure and return 0 without spawning anything.
                                                                    return executeSummon(source, entityName, entityLevel, equipmentLevel, EntityArgument.getPlayer(context, "owner"), strategyId);
                                                                })
                                                        )
                                                )
                                                .then(argument("strategy", StringArgumentType.word())
                                                        .suggests(SUGGEST_ATTACK_STRATEGIES)
                                                        .executes(context -> {
                                                            // Strategy given directly after the equipment level,
                                                            // with no owner.
                                                            String entityName = StringArgumentType.getString(context, "entity");
                                                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                            int equipmentLevel = IntegerArgumentType.getInteger(context, "equipment_level");
                                                            String strategyId = StringArgumentType.getString(context, "strategy");
                                                            CommandSourceStack source = context.getSource();
                                                            // A null owner means summonEntity never calls
                                                            // setOwnerUUID for this path.
                                                            return executeSummon(source, entityName, entityLevel, equipmentLevel, null, strategyId);
                                                        })
                                                )
                                        )
                                        .then(argument("owner", EntityArgument.player())
                                                .executes(context -> {
                                                    // Owner given right after the entity level, skipping
                                                    // the equipment level.
                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                    CommandSourceStack source = context.getSource();
                                                    // The equipment level is fixed at 0 when this branch
                                                    // is taken.
                                                    return executeSummon(source, entityName, entityLevel, 0, EntityArgument.getPlayer(context, "owner"));
                                                })
                                                .then(argument("strategy", StringArgumentType.word())
                                                        .suggests(SUGGEST_ATTACK_STRATEGIES)
                                                        .executes(context -> {
                                                            // Owner and strategy with no equipment level.
                                                            String entityName = StringArgumentType.getString(context, "entity");
                                                            int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                            String strategyId = StringArgumentType.getString(context, "strategy");
                                                            CommandSourceStack source = context.getSource();
                                                            // The equipment level is again fixed at 0, and the
                                                            // owner comes from the player selector.
                                                            return executeSummon(source, entityName, entityLevel, 0, EntityArgument.getPlayer(context, "owner"), strategyId);
                                                        })
                                                )
                                        )
                                        .then(argument("strategy", StringArgumentType.word())
                                                .suggests(SUGGEST_ATTACK_STRATEGIES)
                                                .executes(context -> {
                                                    // Strategy given straight after the entity level,
                                                    // with no equipment level and no owner.
                                                    String entityName = StringArgumentType.getString(context, "entity");
                                                    int entityLevel = IntegerArgumentType.getInteger(context, "entity_level");
                                                    String strategyId = StringArgumentType.getString(context, "strategy");
                                                    CommandSourceStack source = context.getSource();
                                                    // Null owner and equipment level 0, with the
                                                    // strategy still validated by the six-argument
                                                    // overload.
                                                    return executeSummon(source, entityName, entityLevel, 0, null, strategyId);
                                                })
                                        )
                                )
                        )
                )
                .then(literal("strategy")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("targets", EntityArgument.entities())
                                .then(argument("strategy", StringArgumentType.word())
                                        .suggests(SUGGEST_ATTACK_STRATEGIES)
                                        .executes(context -> {
                                            // Sets the attack strategy on selected entities.
                                            // Validation and the split into combat and non-combat
                                            // entities happen in executeSetAttackStrategy.
                                            CommandSourceStack source = context.getSource();
                                            // All selected entities are passed through. Entities
                                            // that aren't BaseCombatEntity are counted as skipped
                                            // there rather than rejected here.
                                            return executeSetAttackStrategy(source, EntityArgument.getEntities(context, "targets"), StringArgumentType.getString(context, "strategy"));
                                        })
                                )
                        )
                )
                .then(literal("follow")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("soldier", EntityArgument.entities())
                                .then(argument("target", EntityArgument.entity())
                                        .executes(context -> {
                                            // Orders each selected soldier to follow one target
                                            // entity. The player is optional here, unlike in the
                                            // squad commands.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            // Non-player sources skip the control check
                                            try {
                                                // getPlayerOrException throws when the source isn't
                                                // a player, such as the console or a command block.
                                                // The empty catch leaves player null, and that null
                                                // turns the control check off below.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                            }

                                            // Counts only soldiers that actually received the
                                            // follow order. It becomes the command's result.
                                            int successCount = 0;

                                            // Each selected entity is judged on its own, so one
                                            // bad entity doesn't stop the others from being
                                            // ordered.
                                            for (Entity soldier : EntityArgument.getEntities(context, "soldier")) {

                                                // Only BaseCombatEntity instances can be given
                                                // follow targets. Anything else gets its own failure
                                                // line further down.
                                                if (soldier instanceof BaseCombatEntity combatEntity) {

                                                    // With a player source, a soldier that the player
                                                    // has no control over is reported and skipped, and
                                                    // the loop moves on.
                                                    if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // The message names the single refused unit, so
                                                        // mixed selections can produce several failure
                                                        // lines.
                                                        source.sendFailure(Component.literal("You don't have permission to control " + soldier.getName().getString()));
                                                        continue;
                                                    }

                                                    // The target argument is resolved inside the loop,
                                                    // once per soldier, rather than once before it.
                                                    Entity targetEntity = EntityArgument.getEntity(context, "target");
                                                    // Only living entities can be followed. A non-living
                                                    // target such as an item or projectile takes the
                                                    // else branch for every soldier.
                                                    if (targetEntity instanceof LivingEntity livingTarget) {
                                                        // Existing commanded goals are dropped first, so the
                                                        // follow order isn't layered on top of an earlier
                                                        // move or attack order.
                                                        combatEntity.clearCommandedGoals();

                                                        // Sets the living target as this soldier's follow
                                                        // target.
                                                        combatEntity.setFollowTarget(livingTarget);
                                                        // Incremented only after the order is applied, so
                                                        // refused or invalid soldiers never count.
                                                        successCount++;
                                                    } else {
                                                        // Because this sits in the soldier loop, a
                                                        // non-living target produces one failure line per
                                                        // combat soldier.
                                                        source.sendFailure(Component.literal("Target " + targetEntity.getName().getString() + " is not a valid follow target"));
                                                    }
                                                } else {
                                                    // Selected entities that aren't combat units are
                                                    // reported by name, not silently ignored.
                                                    source.sendFailure(Component.literal("Entity " + soldier.getName().getString() + " is not a controllable combat unit"));
                                                }
                                            }

                                            // Lambdas can only capture effectively final locals,
                                            // so the counter is copied before it goes into the
                                            // sendSuccess supplier.
                                            final int finalSuccessCount = successCount;
                                            // Zero successes yield a failure summary, whatever the
                                            // individual reasons were.
                                            if (successCount > 0) {
                                                // The boolean true lets the success message be
                                                // broadcast to other operators, following
                                                // CommandSourceStack.sendSuccess.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units to follow target"), true);
                                            } else {
                                                source.sendFailure(Component.literal("No units were successfully set to follow"));
                                            }

                                            // The result is the number of units ordered, for
                                            // example 3 when 3 of 5 selected soldiers were
                                            // controllable combat units.
                                            return successCount;
                                        })
                                )
                        )
                )
                .then(literal("stop_follow")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("soldier", EntityArgument.entities())
                                .executes(context -> {
                                    // Cancels following for selected soldiers and anchors each one
                                    // where it stands.
                                    CommandSourceStack source = context.getSource();
                                    Player player = null;

                                    // Non-player sources skip the control check
                                    try {
                                        // As with follow, a non-player source leaves player null
                                        // and bypasses the control check.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                    }

                                    // Counts only units that were really following something.
                                    int successCount = 0;

                                    // Entities are checked one by one, with early continues for
                                    // the rejected ones.
                                    for (Entity soldier : EntityArgument.getEntities(context, "soldier")) {

                                        // Non-combat entities are reported and skipped before any
                                        // cast.
                                        if (!(soldier instanceof BaseCombatEntity)) {
                                            source.sendFailure(Component.literal("Entity " + soldier.getName().getString() + " is not a controllable combat unit"));
                                            continue;
                                        }

                                        // The explicit cast is backed by the instanceof check just
                                        // above.
                                        BaseCombatEntity combatEntity = (BaseCombatEntity) soldier;

                                        // Control is checked only when a player ran the command.
                                        if (player != null && !ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                            source.sendFailure(Component.literal("You don't have permission to control " + soldier.getName().getString()));
                                            continue;
                                        }

                                        // Units with no active follow target are skipped silently
                                        // and not counted, which keeps the count meaningful: 4
                                        // selected, 1 following gives 1.
                                        if (combatEntity.getActiveFollowTargetEntity() != null) {
                                            // The follow targets are cleared before the home
                                            // position is reset.
                                            combatEntity.clearFollowTargets();
                                            // The home position becomes the unit's current block,
                                            // so afterwards it stays at the spot where it stopped.
                                            combatEntity.setHomePosition(combatEntity.blockPosition());
                                            // Only units whose follow was actually cleared
                                            // increase the count.
                                            successCount++;
                                        }
                                    }

                                    // Effectively final copy for the success lambda.
                                    final int finalSuccessCount = successCount;
                                    // Decides between the success summary and the single failure
                                    // message.
                                    if (successCount > 0) {
                                        // Broadcast to operators like the other order
                                        // confirmations.
                                        source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units to stop following"), true);
                                    } else {
                                        // Reached both when no unit was controllable and when none
                                        // was following, since both leave the count at zero.
                                        source.sendFailure(Component.literal("No units were following a target"));
                                    }

                                    // Returns the number of units that stopped following.
                                    return successCount;
                                })
                        )
                )
                .then(literal("squad_follow")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .then(argument("target", EntityArgument.entity())
                                        .executes(context -> {
                                            // Orders every unit in one of the caller's numbered
                                            // squads to follow a target. This needs a player,
                                            // because squads are looked up by player UUID.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            try {
                                                // Unlike follow, a non-player source is rejected
                                                // outright here.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // integer(0) makes Brigadier reject negative squad
                                            // numbers, so only the upper bound is left to check
                                            // below.
                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                            // The target is resolved once, before the squad is
                                            // touched.
                                            Entity targetEntity = EntityArgument.getEntity(context, "target");
                                            // A non-living target fails the whole command before
                                            // any squad lookup happens.
                                            if (!(targetEntity instanceof LivingEntity livingTarget)) {
                                                source.sendFailure(Component.literal("Target " + targetEntity.getName().getString() + " is not a valid follow target"));
                                                return 0;
                                            }

                                            // Reads the shared squad map from SelectionSystem,
                                            // keyed by player UUID.
                                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                            // Null when this player has never had squads stored.
                                            List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                            // Three ways a squad can be missing: no list, an index
                                            // past the end (a list of size 2 with squad_number 2),
                                            // or a null slot in the list.
                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                // A single failure message covers all three
                                                // missing-squad cases.
                                                source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                                return 0;
                                            }

                                            // Safe to index now that the bounds and null checks
                                            // above have passed.
                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            // The level is read through the EntityAccessor mixin
                                            // and cast to ServerLevel, because getEntity(UUID) is
                                            // needed to turn stored UUIDs back into live entities.
                                            ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();

                                            // Counts squad members that got the follow order.
                                            int successCount = 0;
                                            // Iterates the UUIDs stored in the squad, not live
                                            // entity references.
                                            for (UUID entityUUID : squad.getEntityUUIDs()) {
                                                // getEntity returns null for UUIDs that aren't
                                                // loaded in this level, and the instanceof test
                                                // below is false for null, so such members are
                                                // skipped without a message.
                                                var entity = world.getEntity(entityUUID);
                                                // Members that resolve to anything other than a
                                                // combat unit are ignored quietly.
                                                if (entity instanceof BaseCombatEntity combatEntity) {

                                                    // Squad membership doesn't grant control. Each
                                                    // member is checked again.
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // The same generic message is sent once for every
                                                        // refused member, so it can repeat.
                                                        source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                                        continue;
                                                    }

                                                    // Earlier commanded goals are cleared before the
                                                    // follow is set, as in the single-selection follow.
                                                    combatEntity.clearCommandedGoals();
                                                    // Every controllable member follows the same living
                                                    // target.
                                                    combatEntity.setFollowTarget(livingTarget);
                                                    // Counts only members that got the order.
                                                    successCount++;
                                                }
                                            }

                                            // Copied for capture in the success lambda.
                                            final int finalSuccessCount = successCount;
                                            // Chooses between the success summary and the failure
                                            // summary.
                                            if (successCount > 0) {
                                                // The squad number appears in the broadcast so
                                                // operators can tell squads apart.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to follow target"), true);
                                            } else {
                                                // Sent when the squad had no loaded, controllable
                                                // combat members.
                                                source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be set to follow"));
                                            }

                                            // Returns how many squad members were ordered.
                                            return successCount;
                                        })
                                )
                        )
                )
                .then(literal("squad_stop_follow")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .executes(context -> {
                                    // Squad version of stop_follow. It needs a player source for
                                    // the squad lookup.
                                    CommandSourceStack source = context.getSource();
                                    Player player = null;

                                    try {
                                        // Non-player sources are rejected because squads are keyed
                                        // by player UUID.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Non-negative by the integer(0) argument type.
                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                    // The same shared squad map used by all the squad commands.
                                    Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                    // Null for a player who has never stored a squad.
                                    List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                    // Same three-part existence check as squad_follow.
                                    if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                        // Missing list, an index past the end and a null slot all
                                        // report the same way.
                                        source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                        return 0;
                                    }

                                    // Indexing is within bounds after the check above.
                                    SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                    // A ServerLevel is needed to resolve member UUIDs into
                                    // entities.
                                    ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();

                                    // Counts only members whose follow was actually cleared.
                                    int successCount = 0;
                                    // Walks the stored member UUIDs in order.
                                    for (UUID entityUUID : squad.getEntityUUIDs()) {
                                        // Unloaded or removed members resolve to null and fall
                                        // through the instanceof test.
                                        var entity = world.getEntity(entityUUID);
                                        // Only combat units are considered.
                                        if (entity instanceof BaseCombatEntity combatEntity) {

                                            // Per-member control check, even though the squad
                                            // belongs to the caller.
                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                // Repeated once per refused member.
                                                source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                                continue;
                                            }

                                            // Members that aren't following are skipped without
                                            // being counted.
                                            if (combatEntity.getActiveFollowTargetEntity() != null) {
                                                // Follow targets are cleared first, then the unit is
                                                // anchored where it stands.
                                                combatEntity.clearFollowTargets();
                                                // The home position is reset to the unit's current
                                                // block.
                                                combatEntity.setHomePosition(combatEntity.blockPosition());
                                                // Counts the cleared members.
                                                successCount++;
                                            }
                                        }
                                    }

                                    // Effectively final copy for the lambda.
                                    final int finalSuccessCount = successCount;
                                    // Success only if at least one member stopped following.
                                    if (successCount > 0) {
                                        // Broadcast confirmation that includes the squad number.
                                        source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to stop following"), true);
                                    } else {
                                        // Also covers squads where no member could be resolved or
                                        // controlled.
                                        source.sendFailure(Component.literal("No units in squad #" + squadNumber + " were following a target"));
                                    }

                                    // Returns the number of members that stopped.
                                    return successCount;
                                })
                        )
                )
                .then(literal("squad_move")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .then(argument("attack_move", BoolArgumentType.bool())
                                        .executes(context -> {
                                            // Moves a squad to the block the player is looking at.
                                            // The boolean argument selects an attack-move or a
                                            // plain move.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            try {
                                                // Needs a player for both the squad lookup and the
                                                // view ray.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // Parsed once and reused in the messages.
                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                            // Only affects the priority handed to FormationManager
                                            // and the wording of the reply.
                                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");

                                            // Squad storage is shared across all the squad
                                            // commands.
                                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                            // The player's own squad list, or null.
                                            List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                            // The squad must exist before the view ray is cast.
                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                // Same missing-squad message as the other squad
                                                // commands.
                                                source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                                return 0;
                                            }

                                            // Casts a 200-block ray from the player's eyes. With
                                            // no block hit, the ray's end point is used, so the
                                            // destination can be in open air.
                                            BlockPos targetPos = getPlayerLookTargetPos(player, 200);
                                            // Guards the destination before any units are
                                            // gathered.
                                            if (targetPos == null) {
                                                // Stops the command without touching any unit.
                                                source.sendFailure(Component.literal("Failed to get target position"));
                                                return 0;
                                            }

                                            // The checked squad slot.
                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            // Needed to resolve member UUIDs.
                                            ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                                            // Collects the controllable combat members that will
                                            // be handed to FormationManager together.
                                            List<BaseCombatEntity> entities = new ArrayList<>();

                                            // Members are gathered first and ordered together in a
                                            // single call, unlike the per-unit follow loops.
                                            for (UUID entityUUID : squad.getEntityUUIDs()) {
                                                // Null for members that aren't loaded.
                                                var entity = world.getEntity(entityUUID);
                                                // Non-combat or missing members are skipped
                                                // silently.
                                                if (entity instanceof BaseCombatEntity combatEntity) {

                                                    // Refused members are reported and left out of the
                                                    // move.
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // Generic message that can repeat once per refused
                                                        // member.
                                                        source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                                        continue;
                                                    }

                                                    // Only members that pass every check join the move
                                                    // group.
                                                    entities.add(combatEntity);
                                                }
                                            }

                                            // With no orderable members, the command fails before
                                            // FormationManager is called.
                                            if (entities.isEmpty()) {
                                                // Covers empty squads, unloaded members and fully
                                                // refused squads alike.
                                                source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be commanded"));
                                                return 0;
                                            }

                                            // Attack-moves run at a higher priority than plain moves
                                            int priority = attackMove ? 3 : 1;

                                            // One call moves the whole group to the target block
                                            // at the chosen priority. The fourth argument is
                                            // always false in these commands.
                                            FormationManager.move(
                                                    entities,
                                                    targetPos,
                                                    priority,
                                                    false
                                            );

                                            // The reported count is the number of units handed to
                                            // the move, not how many reach the target.
                                            final int finalEntityCount = entities.size();
                                            // Only the message wording differs between the two
                                            // modes.
                                            if (attackMove) {
                                                // Attack-move confirmation, including the
                                                // destination's block coordinates.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to attack-move to position (" +
                                                        targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            } else {
                                                // Plain-move confirmation with the same coordinates.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to move to position (" +
                                                        targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            }

                                            // Returns the group size as the command result.
                                            return entities.size();
                                        })
                                )
                        )
                )
                .then(literal("squad_form_move")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .then(argument("attack_move", BoolArgumentType.bool())
                                        .then(argument("formation_type", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        new String[]{"loose", "tight", "line", "line_loose", "circle", "wedge"},
                                                        builder
                                                ))
                                        .executes(context -> {
                                            // Same as squad_move, except the units move in a named
                                            // formation.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            try {
                                                // A player source is required.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // Non-negative by argument type.
                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");
                                            // Picks priority 3 or 1 further down.
                                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                            // Any single word is accepted. The six suggested names
                                            // are hints only, and the raw string is passed
                                            // straight to formMove.
                                            String formationType = StringArgumentType.getString(context, "formation_type");

                                            // Shared squad storage.
                                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                            // Null when the player has no squads.
                                            List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                            // The same existence check as the other squad
                                            // commands.
                                            if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                                // Fails before the ray is cast.
                                                source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                                return 0;
                                            }

                                            // Destination is the first collidable block along a
                                            // 200-block view ray, or the ray's end.
                                            BlockPos targetPos = getPlayerLookTargetPos(player, 200);
                                            // Guard on the destination.
                                            if (targetPos == null) {
                                                // No units have been touched at this point.
                                                source.sendFailure(Component.literal("Failed to get target position"));
                                                return 0;
                                            }

                                            // Validated squad slot.
                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            // Used to resolve member UUIDs.
                                            ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                                            // The formation group.
                                            List<BaseCombatEntity> entities = new ArrayList<>();

                                            // Gathers members before issuing a single formation
                                            // order.
                                            for (UUID entityUUID : squad.getEntityUUIDs()) {
                                                // Null for members that aren't loaded.
                                                var entity = world.getEntity(entityUUID);
                                                // Only combat units can take part in the formation.
                                                if (entity instanceof BaseCombatEntity combatEntity) {

                                                    // Control is checked for each member.
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // Repeated per refused member.
                                                        source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                                        continue;
                                                    }

                                                    // Accepted member.
                                                    entities.add(combatEntity);
                                                }
                                            }

                                            // Fails instead of calling formMove with an empty
                                            // group.
                                            if (entities.isEmpty()) {
                                                // Covers every reason no member qualified.
                                                source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be commanded"));
                                                return 0;
                                            }

                                            // Same priority mapping as the plain move: attack-move
                                            // 3, plain move 1.
                                            int priority = attackMove ? 3 : 1;

                                            // The formation name travels unchanged to
                                            // FormationManager.formMove along with the group,
                                            // target, priority and the fixed false flag.
                                            FormationManager.formMove(
                                                    entities,
                                                    targetPos,
                                                    priority,
                                                    false,
                                                    formationType
                                            );

                                            // Count of units handed to the formation.
                                            final int finalEntityCount = entities.size();
                                            // Chooses the confirmation wording.
                                            if (attackMove) {
                                                // Echoes the formation name and the destination
                                                // block.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation attack-move (" +
                                                        formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            } else {
                                                // Plain formation-move confirmation.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units in squad #" + squadNumber + " to formation move (" +
                                                        formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            }

                                            // Returns the group size.
                                            return entities.size();
                                        })
                                        )
                                )
                        )
                )
                .then(literal("move")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("entities", EntityArgument.entities())
                                .then(argument("attack_move", BoolArgumentType.bool())
                                        .executes(context -> {
                                            // Moves selector-chosen entities to the block the
                                            // player is looking at.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            try {
                                                // A player is needed for the view ray and for the
                                                // control checks.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // Decides the priority and the message wording.
                                            boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                            // The destination is resolved before the entities, so
                                            // a failure here leaves every unit untouched.
                                            BlockPos targetPos = getPlayerLookTargetPos(player, 200);
                                            // Guard on the destination.
                                            if (targetPos == null) {
                                                // Ends the command early.
                                                source.sendFailure(Component.literal("Failed to get target position"));
                                                return 0;
                                            }

                                            // The move group.
                                            List<BaseCombatEntity> entities = new ArrayList<>();
                                            // Selected entities that aren't combat units are
                                            // dropped without a message.
                                            for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                                // Only BaseCombatEntity instances are orderable.
                                                if (entity instanceof BaseCombatEntity combatEntity) {

                                                    // A refused entity is reported by name and left out.
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // Names the specific refused entity.
                                                        source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                                        continue;
                                                    }

                                                    // Accepted entity.
                                                    entities.add(combatEntity);
                                                }
                                            }

                                            // Nothing to move means failure.
                                            if (entities.isEmpty()) {
                                                // Shared message for the empty case.
                                                source.sendFailure(Component.literal("No valid units could be commanded"));
                                                return 0;
                                            }

                                            // Attack-move gets priority 3, plain move 1.
                                            int priority = attackMove ? 3 : 1;

                                            // One group move for all accepted units.
                                            FormationManager.move(
                                                    entities,
                                                    targetPos,
                                                    priority,
                                                    false
                                            );

                                            // Copy for the lambda.
                                            final int finalEntityCount = entities.size();
                                            // Chooses the wording.
                                            if (attackMove) {
                                                // Attack-move confirmation with coordinates.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units to attack-move to position (" +
                                                        targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            } else {
                                                // Plain-move confirmation.
                                                source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units to move to position (" +
                                                        targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                            }

                                            // Returns the number of units ordered.
                                            return entities.size();
                                        })
                                )
                        )
                )
                .then(literal("form_move")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("entities", EntityArgument.entities())
                                .then(argument("attack_move", BoolArgumentType.bool())
                                        .then(argument("formation_type", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        new String[]{"loose", "tight", "line", "line_loose", "circle", "wedge"},
                                                        builder
                                                ))
                                                .executes(context -> {
                                                    // Formation move for selector-chosen entities,
                                                    // mirroring squad_form_move.
                                                    CommandSourceStack source = context.getSource();
                                                    Player player = null;

                                                    try {
                                                        // A player source is required.
                                                        player = source.getPlayerOrException();
                                                    } catch (CommandSyntaxException e) {
                                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                                        return 0;
                                                    }

                                                    // Parsed once for the priority and the message.
                                                    boolean attackMove = BoolArgumentType.getBool(context, "attack_move");
                                                    // An unrestricted word passed through to formMove as
                                                    // is.
                                                    String formationType = StringArgumentType.getString(context, "formation_type");

                                                    // The destination comes from a 200-block view ray.
                                                    BlockPos targetPos = getPlayerLookTargetPos(player, 200);
                                                    // Guard on the destination.
                                                    if (targetPos == null) {
                                                        // Stops before any units are gathered.
                                                        source.sendFailure(Component.literal("Failed to get target position"));
                                                        return 0;
                                                    }

                                                    // The formation group.
                                                    List<BaseCombatEntity> entities = new ArrayList<>();
                                                    // Iterates the selector's results.
                                                    for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                                        // Non-combat entities are silently dropped.
                                                        if (entity instanceof BaseCombatEntity combatEntity) {
                                                            // Per-entity control check.
                                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                                // Names the refused entity.
                                                                source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                                                continue;
                                                            }

                                                            // Accepted entity.
                                                            entities.add(combatEntity);
                                                        }
                                                    }

                                                    // Avoids calling formMove with an empty list.
                                                    if (entities.isEmpty()) {
                                                        // Shared empty-case message.
                                                        source.sendFailure(Component.literal("No valid units could be commanded"));
                                                        return 0;
                                                    }

                                                    // Same 3 versus 1 priority mapping.
                                                    int priority = attackMove ? 3 : 1;

                                                    // Group formation move with the requested layout.
                                                    FormationManager.formMove(
                                                            entities,
                                                            targetPos,
                                                            priority,
                                                            false,
                                                            formationType
                                                    );

                                                    // Copy for the lambda.
                                                    final int finalEntityCount = entities.size();
                                                    // Picks the confirmation wording.
                                                    if (attackMove) {
                                                        // Echoes the formation name and the destination.
                                                        source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units to formation attack-move (" +
                                                                formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                                    } else {
                                                        // Plain formation-move confirmation.
                                                        source.sendSuccess(() -> Component.literal("Successfully commanded " + finalEntityCount + " units to formation move (" +
                                                                formationType + ") to position (" + targetPos.getX() + ", " + targetPos.getY() + ", " + targetPos.getZ() + ")"), true);
                                                    }

                                                    // Returns the group size.
                                                    return entities.size();
                                                })
                                        )
                                )
                        )
                )
                .then(literal("attack_target")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("entities", EntityArgument.entities())
                                .executes(context -> {
                                    // Orders selected units to attack the living entity the player
                                    // is looking at.
                                    CommandSourceStack source = context.getSource();
                                    Player player = null;

                                    try {
                                        // A player is needed for the view ray.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Nearest living entity along a 200-block view ray that sits
                                    // in front of the first block hit. Null if there is none.
                                    LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                                    // Fails before any units are gathered when nothing is in
                                    // sight.
                                    if (targetEntity == null) {
                                        // No unit has been touched yet.
                                        source.sendFailure(Component.literal("No target entity found in your line of sight"));
                                        return 0;
                                    }

                                    // The attack group.
                                    List<BaseCombatEntity> entities = new ArrayList<>();
                                    // Iterates the selector's results.
                                    for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                        // Only combat units are considered.
                                        if (entity instanceof BaseCombatEntity combatEntity) {

                                            // Per-unit control check.
                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                // Names the refused unit.
                                                source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                                continue;
                                            }

                                            // Accepted unit.
                                            entities.add(combatEntity);
                                        }
                                    }

                                    // After the control checks, this drops units tagged
                                    // NonCombatUnit and units for which CombatTargetingHelper
                                    // disables targeting this particular entity, so one unit can
                                    // be left out for one target but not for another.
                                    entities.removeIf(entity -> entity instanceof NonCombatUnit || CombatTargetingHelper.isCombatTargetingDisabled(entity, targetEntity));

                                    // Fails when no unit remains after both filters.
                                    if (entities.isEmpty()) {
                                        // Also covers the case where every unit was filtered out
                                        // for this target.
                                        source.sendFailure(Component.literal("No valid units could be commanded"));
                                        return 0;
                                    }

                                    // Pathing tasks held by the registry for these units are
                                    // cleared before the new goal is installed.
                                    PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);

                                    // Counts the units given the attack goal.
                                    int successCount = 0;
                                    for (BaseCombatEntity combatEntity : entities) {
                                        // Each unit gets its own TargetAttackGoal built from its
                                        // own attack reach and aimed at the shared target.
                                        TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                                combatEntity,
                                                1.0,
                                                combatEntity.getAttackReach(),
                                                targetEntity
                                        );

                                        // Existing commanded goals are removed first, so the new
                                        // attack isn't stacked on an earlier order.
                                        combatEntity.clearCommandedGoals();
                                        // Adds the attack goal at goal priority 1.
                                        combatEntity.addCustomGoal(1, targetAttackGoal);
                                        // Every unit that passed the filters is counted.
                                        successCount++;
                                    }

                                    // Copy for the lambda.
                                    final int finalSuccessCount = successCount;
                                    // Read outside the supplier so the message shows the target's
                                    // name at command time.
                                    String targetName = targetEntity.getName().getString();
                                    // There's no failure branch here, because the empty case
                                    // already returned above.
                                    source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units to attack target: " + targetName), true);

                                    // Returns the number of attackers.
                                    return successCount;
                                })
                        )
                )
                .then(literal("squad_attack_target")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .executes(context -> {
                                    // Squad version of attack_target, aimed at the living entity
                                    // in the player's view.
                                    CommandSourceStack source = context.getSource();
                                    Player player = null;

                                    try {
                                        // A player source is required.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Non-negative by argument type.
                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                                    // The target is resolved before the squad, so with no target
                                    // in sight the command fails even if the squad number is
                                    // invalid.
                                    LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                                    // Guard on the target.
                                    if (targetEntity == null) {
                                        // Ends early.
                                        source.sendFailure(Component.literal("No target entity found in your line of sight"));
                                        return 0;
                                    }

                                    // Shared squad storage.
                                    Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                    // Null for a player with no squads.
                                    List<SelectionSystem.Squad> playerSquads = squads.get(player.getUUID());

                                    // The usual three-part existence check.
                                    if (playerSquads == null || squadNumber >= playerSquads.size() || playerSquads.get(squadNumber) == null) {
                                        // Missing-squad message.
                                        source.sendFailure(Component.literal("Squad #" + squadNumber + " does not exist"));
                                        return 0;
                                    }

                                    // Validated slot.
                                    SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                    // Needed to resolve member UUIDs.
                                    ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                                    // Controllable combat members of the squad.
                                    List<BaseCombatEntity> squadEntities = new ArrayList<>();

                                    // Counts the members that receive the attack goal.
                                    int successCount = 0;
                                    // Walks the stored UUIDs.
                                    for (UUID entityUUID : squad.getEntityUUIDs()) {
                                        // Null for members that aren't loaded.
                                        var entity = world.getEntity(entityUUID);
                                        // Only combat members are considered.
                                        if (entity instanceof BaseCombatEntity combatEntity) {

                                            // Per-member control check.
                                            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                // Repeated per refused member.
                                                source.sendFailure(Component.literal("You don't have permission to control some units in this squad"));
                                                continue;
                                            }

                                            // Accepted member.
                                            squadEntities.add(combatEntity);
                                        }
                                    }

                                    // Same filter as attack_target: drops NonCombatUnit members
                                    // and members barred from targeting this entity.
                                    squadEntities.removeIf(entity -> entity instanceof NonCombatUnit || CombatTargetingHelper.isCombatTargetingDisabled(entity, targetEntity));
                                    if (squadEntities.isEmpty()) {
                                        source.sendFailure(Component.literal("No units in squad #" + squadNumber + " could be commanded"));
                                        return 0;
                                    }
                                    // Clears registry pathing tasks for the remaining members.
                                    PathingTaskManagerRegistry.getInstance().clearTasksForEntities(squadEntities);

                                    // One goal per remaining member.
                                    for (BaseCombatEntity combatEntity : squadEntities) {
                                        // The goal is built with the member's own attack reach.
                                        TargetAttackGoal targetAttackGoal = new TargetAttackGoal(
                                                combatEntity,
                                                1.0,
                                                combatEntity.getAttackReach(),
                                                targetEntity
                                        );

                                        // Earlier commanded goals are cleared first.
                                        combatEntity.clearCommandedGoals();
                                        // Installs the attack goal at priority 1.
                                        combatEntity.addCustomGoal(1, targetAttackGoal);
                                        // Counts the member.
                                        successCount++;
                                    }

                                    // Copy for the lambda.
                                    final int finalSuccessCount = successCount;
                                    // Target name captured now for the message.
                                    String targetName = targetEntity.getName().getString();

                                    // Broadcast confirmation with the squad number and target
                                    // name.
                                    source.sendSuccess(() -> Component.literal("Successfully commanded " + finalSuccessCount + " units in squad #" + squadNumber + " to attack target: " + targetName), true);
                                    // Returns the number of members ordered.
                                    return successCount;
                                })
                        )
                )
                .then(literal("add_to_squad")
                        .requires(source -> source.hasPermission(2))
                        .then(argument("squad_number", IntegerArgumentType.integer(0))
                                .executes(context -> {
                                    // No entity argument: adds the single combat unit the player
                                    // is looking at to the numbered squad, creating squads as
                                    // needed.
                                    CommandSourceStack source = context.getSource();
                                    Player player = null;

                                    try {
                                        // Squads belong to players, so a player source is
                                        // required.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Non-negative by argument type.
                                    int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                                    // The nearest living entity in view becomes the candidate.
                                    Entity targetEntity = getPlayerLookTargetEntity(player, 200);
                                    // Nothing in sight fails the command.
                                    if (targetEntity == null) {
                                        // Ends early.
                                        source.sendFailure(Component.literal("No target entity found in your line of sight"));
                                        return 0;
                                    }

                                    // The candidate must be a combat unit.
                                    if (!(targetEntity instanceof BaseCombatEntity)) {
                                        // Ends early.
                                        source.sendFailure(Component.literal("Target entity is not a valid combat unit"));
                                        return 0;
                                    }

                                    // The player must control the unit before it can join a squad.
                                    if (!ServerRelationHelper.hasControlOver(player, targetEntity)) {
                                        // Names the refused unit.
                                        source.sendFailure(Component.literal("You don't have permission to control " + targetEntity.getName().getString()));
                                        return 0;
                                    }

                                    // Shared squad storage.
                                    Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                    // computeIfAbsent puts a fresh list in the map for a player
                                    // without squads, so the code below never sees null.
                                    List<SelectionSystem.Squad> playerSquads = squads.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

                                    // Pad the list with empty squads up to the requested index
                                    while (playerSquads.size() <= squadNumber) {
                                        // Each pad is a new Squad with its own empty list. For
                                        // example, with no squads and squad_number 2, three squads
                                        // are added at indices 0, 1 and 2.
                                        playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                                    }

                                    // Always present after padding.
                                    SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                    // Member list that is appended to and then written back.
                                    List<UUID> squadEntityUUIDs = squad.getEntityUUIDs();

                                    // A unit already in this squad isn't added twice.
                                    if (squadEntityUUIDs.contains(targetEntity.getUUID())) {
                                        // Duplicate message.
                                        source.sendFailure(Component.literal("Target entity is already in squad #" + squadNumber));
                                        return 0;
                                    }

                                    // Appends the unit's UUID.
                                    squadEntityUUIDs.add(targetEntity.getUUID());
                                    // Writing the list, the squad and the player's list back keeps
                                    // the update in effect whether or not getEntityUUIDs and
                                    // getSquads return live objects or copies.
                                    squad.setEntityUUIDs(squadEntityUUIDs);
                                    // Stores the squad back at its index.
                                    playerSquads.set(squadNumber, squad);
                                    // Stores the player's list back in the map.
                                    SelectionSystem.getSquads().put(player.getUUID(), playerSquads);

                                    // Name captured for the message.
                                    String targetName = targetEntity.getName().getString();
                                    // Broadcast confirmation.
                                    source.sendSuccess(() -> Component.literal("Successfully added " + targetName + " to squad #" + squadNumber), true);
                                    // A single unit added, so the result is 1.
                                    return 1;
                                })
                                .then(argument("entities", EntityArgument.entities())
                                        .executes(context -> {
                                            // Selector form: adds every controllable combat unit
                                            // in the selection to the numbered squad.
                                            CommandSourceStack source = context.getSource();
                                            Player player = null;

                                            try {
                                                // A player source is required.
                                                player = source.getPlayerOrException();
                                            } catch (CommandSyntaxException e) {
                                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                                return 0;
                                            }

                                            // Non-negative by argument type.
                                            int squadNumber = IntegerArgumentType.getInteger(context, "squad_number");

                                            // Candidates that passed the type and control checks.
                                            List<BaseCombatEntity> entitiesToAdd = new ArrayList<>();
                                            // Iterates the selector's results.
                                            for (Entity entity : EntityArgument.getEntities(context, "entities")) {
                                                // Non-combat entities are skipped silently.
                                                if (entity instanceof BaseCombatEntity combatEntity) {

                                                    // Per-entity control check.
                                                    if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                                        // Names the refused entity.
                                                        source.sendFailure(Component.literal("You don't have permission to control " + entity.getName().getString()));
                                                        continue;
                                                    }

                                                    // Accepted candidate.
                                                    entitiesToAdd.add(combatEntity);
                                                }
                                            }

                                            // The squad list is only created or padded after at
                                            // least one candidate qualifies.
                                            if (entitiesToAdd.isEmpty()) {
                                                // Shared message for the empty case.
                                                source.sendFailure(Component.literal("No valid units could be added to squad"));
                                                return 0;
                                            }

                                            // Shared squad storage.
                                            Map<UUID, List<SelectionSystem.Squad>> squads = SelectionSystem.getSquads();
                                            // Creates the player's list when it's missing.
                                            List<SelectionSystem.Squad> playerSquads = squads.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

                                            // Pads with empty squads up to the requested index.
                                            while (playerSquads.size() <= squadNumber) {
                                                // Each pad gets its own empty member list.
                                                playerSquads.add(new SelectionSystem.Squad(new ArrayList<>()));
                                            }

                                            // Present after padding.
                                            SelectionSystem.Squad squad = playerSquads.get(squadNumber);
                                            // Appended to inside the loop.
                                            List<UUID> squadEntityUUIDs = squad.getEntityUUIDs();

                                            // Counts only UUIDs that were newly added.
                                            int successCount = 0;
                                            // Candidates are checked against the list as it grows,
                                            // so an entity listed twice is added once.
                                            for (BaseCombatEntity entity : entitiesToAdd) {
                                                // Existing members are skipped without a message.
                                                if (squadEntityUUIDs.contains(entity.getUUID()))
                                                    continue;
                                                // Appends the new member.
                                                squadEntityUUIDs.add(entity.getUUID());
                                                // Counts it.
                                                successCount++;
                                            }

                                            // The write-back happens only when something was
                                            // added.
                                            if (successCount > 0) {
                                                // Writes the member list back to the squad.
                                                squad.setEntityUUIDs(squadEntityUUIDs);
                                                // Stores the squad at its index.
                                                playerSquads.set(squadNumber, squad);
                                                // Stores the player's list in the map.
                                                SelectionSystem.getSquads().put(player.getUUID(), playerSquads);

                                                // Copy for the lambda.
                                                final int finalSuccessCount = successCount;
                                                // Reports how many units were new, for example 2
                                                // when 3 were selected and 1 was already a member.
                                                source.sendSuccess(() -> Component.literal("Successfully added " + finalSuccessCount + " units to squad #" + squadNumber), true);
                                            } else {
                                                // All candidates were already in the squad.
                                                source.sendFailure(Component.literal("No new units were added to squad #" + squadNumber));
                                            }

                                            // Returns the number newly added, which can be 0.
                                            return successCount;
                                        })
                                )
                        )
                )
                .then(literal("idle_facing")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // No argument: sets the idle facing of the combat unit in view to the
                            // player's own yaw.
                            CommandSourceStack source = context.getSource();
                            // Declared as ServerPlayer because getPlayerOrException returns one.
                            ServerPlayer player;
                            try {
                                // A player source is required, since both the ray and the yaw come
                                // from the player.
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            // The target comes from the same 200-block view ray, and the unit must
                            // be the nearest living entity hit.
                            LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                            // False for null and for non-combat entities, which both end at the
                            // failure further down.
                            if (targetEntity instanceof BaseCombatEntity combatEntity) {

                                // The player must control the unit.
                                if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                    // Names the refused unit.
                                    source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                                    return 0;
                                }

                                // Without an explicit yaw, use the player's current facing
                                float yaw = player.getYRot();
                                // Stores the player's current yaw as the unit's idle facing.
                                combatEntity.setIdleFacingDirection(yaw);
                                // Locale.ROOT keeps a dot as the decimal separator whatever the
                                // server's locale, and %.1f rounds to one place, so 45.25 prints
                                // as "45.3".
                                source.sendSuccess(() -> Component.literal("Set idle facing for " + combatEntity.getName().getString() + " to yaw " + String.format(Locale.ROOT, "%.1f", yaw)), true);
                                // One unit changed.
                                return 1;
                            }

                            // Covers both an empty view and a non-combat target.
                            source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                            // Failure result.
                            return 0;
                        })
                        .then(argument("yaw", FloatArgumentType.floatArg())
                                .executes(context -> {
                                    // Explicit yaw form: the given angle replaces the player's own
                                    // facing.
                                    CommandSourceStack source = context.getSource();
                                    // ServerPlayer, as returned by getPlayerOrException.
                                    ServerPlayer player;
                                    try {
                                        // Player required for the view ray.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Nearest living entity along the view ray.
                                    LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                                    // It must be a combat unit.
                                    if (targetEntity instanceof BaseCombatEntity combatEntity) {

                                        // Per-unit control check.
                                        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                            // Names the refused unit.
                                            source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                                            return 0;
                                        }

                                        // floatArg has no bounds, and the value is stored as typed
                                        // without normalizing, so 450 is passed as 450.
                                        float yaw = FloatArgumentType.getFloat(context, "yaw");
                                        // Applies the given angle.
                                        combatEntity.setIdleFacingDirection(yaw);
                                        // One-decimal, locale-independent echo of the stored yaw.
                                        source.sendSuccess(() -> Component.literal("Set idle facing for " + combatEntity.getName().getString() + " to yaw " + String.format(Locale.ROOT, "%.1f", yaw)), true);
                                        // One unit changed.
                                        return 1;
                                    }

                                    // Nothing controllable in view.
                                    source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                                    // Failure result.
                                    return 0;
                                })
                        )
                        .then(literal("clear")
                                .executes(context -> {
                                    // Clear form: removes any idle facing from the unit in view.
                                    CommandSourceStack source = context.getSource();
                                    // ServerPlayer, as returned by getPlayerOrException.
                                    ServerPlayer player;
                                    try {
                                        // Player required for the view ray.
                                        player = source.getPlayerOrException();
                                    } catch (CommandSyntaxException e) {
                                        source.sendFailure(Component.literal("This command must be executed by a player"));
                                        return 0;
                                    }

                                    // Nearest living entity along the view ray.
                                    LivingEntity targetEntity = getPlayerLookTargetEntity(player, 200);
                                    // It must be a combat unit.
                                    if (targetEntity instanceof BaseCombatEntity combatEntity) {

                                        // Per-unit control check.
                                        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                            // Names the refused unit.
                                            source.sendFailure(Component.literal("You don't have permission to control " + combatEntity.getName().getString()));
                                            return 0;
                                        }

                                        // Removes the stored facing.
                                        combatEntity.clearIdleFacingDirection();
                                        // Confirmation names the unit.
                                        source.sendSuccess(() -> Component.literal("Cleared idle facing for " + combatEntity.getName().getString()), true);
                                        // One unit changed.
                                        return 1;
                                    }

                                    // Nothing controllable in view.
                                    source.sendFailure(Component.literal("No combat unit found in your line of sight"));
                                    // Failure result.
                                    return 0;
                                })
                        )
                )
                .then(literal("owner")
                        .executes(context -> {
                            // Reports who owns the combat unit in view. This branch sets no
                            // permission level and only reads ownership.
                            CommandSourceStack source = context.getSource();
                            Player player = null;

                            try {
                                // A player source is required for the view ray.
                                player = source.getPlayerOrException();
                            } catch (CommandSyntaxException e) {
                                source.sendFailure(Component.literal("This command must be executed by a player"));
                                return 0;
                            }

                            // Nearest living entity in view, assigned to an Entity variable.
                            Entity targetEntity = getPlayerLookTargetEntity(player, 200);
                            // Nothing in sight.
                            if (targetEntity == null) {
                                // Ends early.
                                source.sendFailure(Component.literal("No entity found in your line of sight"));
                                return 0;
                            }

                            // Only combat units carry an owner UUID here.
                            if (!(targetEntity instanceof BaseCombatEntity)) {
                                // Ends early.
                                source.sendFailure(Component.literal("Target entity is not a combat unit"));
                                return 0;
                            }

                            // Cast backed by the instanceof check above.
                            BaseCombatEntity combatEntity = (BaseCombatEntity) targetEntity;
                            // Null when the unit has no owner.
                            UUID ownerUUID = combatEntity.getOwnerUUID();

                            // An unowned unit still counts as a successful query and returns 1.
                            if (ownerUUID == null) {
                                // Uses a translation key with the entity's name as argument, and
                                // false means it isn't broadcast to other operators.
                                source.sendSuccess(() -> Component.translatable("command.hundred_years_war.owner.no_owner", targetEntity.getName()), false);
                                return 1;
                            }

                            // The source's level gives access to the server's player list.
                            ServerLevel serverLevel = source.getLevel();
                            // getPlayer returns null when no online player has that UUID, which
                            // picks the offline branch.
                            ServerPlayer ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);

                            // Online owners are shown by name as well as UUID.
                            if (ownerPlayer != null) {
                                // Names captured outside the supplier.
                                String entityName = targetEntity.getName().getString();
                                // Current name of the online owner.
                                String ownerName = ownerPlayer.getName().getString();
                                // Multi-line reply joined with newline characters, sent only to
                                // the caller.
                                source.sendSuccess(() -> Component.literal("Entity: " + entityName + "\nOwner: " + ownerName + "\nUUID: " + ownerUUID), false);
                            } else {
                                // Name captured for the offline message.
                                String entityName = targetEntity.getName().getString();
                                // Offline owners are shown by UUID only.
                                source.sendSuccess(() -> Component.literal("Entity: " + entityName + "\nOwner UUID: " + ownerUUID + "\n(Owner is offline)"), false);
                            }

                            // Any reply reached here counts as success.
                            return 1;
                        })
                )
        );
    }

    /**
     * Casts a ray of length maxDistance from the player's eyes along the view vector. It returns
     * the first collidable block hit, or, on a miss, the block at the ray's end. For example, an
     * eye at (0.5, 64.6, 0.5) looking along +x with maxDistance 200 misses and returns
     * BlockPos(200, 64, 0).
     */
    private static BlockPos getPlayerLookTargetPos(Player player, int maxDistance) {
        Vec3 startPos = player.getEyePosition();
        // A partial tick of 1.0 gives the view direction at the current tick, not an interpolated
        // one.
        Vec3 lookVec = player.getViewVector(1.0f);
        // Scaling each unit-vector component by maxDistance makes the ray exactly maxDistance
        // blocks long.
        Vec3 endPos = startPos.add(lookVec.x * maxDistance, lookVec.y * maxDistance, lookVec.z * maxDistance);

        // COLLIDER counts blocks with collision shapes, Fluid.NONE lets the ray pass through water
        // and lava, and the player is passed as the context entity.
        BlockHitResult blockResult = player.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // Any non-MISS result is a block hit, and the hit block itself is returned, not the one
        // beside the face.
        if (blockResult.getType() != HitResult.Type.MISS) {
            // The returned position is the block that was struck.
            return blockResult.getBlockPos();
        }

        // Nothing hit: fall back to the end of the ray
        return BlockPos.containing(endPos);
    }

    /**
     * Finds the nearest living entity that the view ray passes through, ignoring anything behind
     * the first block hit. It returns null when none qualifies.
     */
    private static LivingEntity getPlayerLookTargetEntity(Player player, int maxDistance) {
        // The same eye origin as the block ray.
        Vec3 startPos = player.getEyePosition();
        // View direction at partial tick 1.0.
        Vec3 lookVec = player.getViewVector(1.0f);
        // The end point sits maxDistance blocks along the view.
        Vec3 endPos = startPos.add(lookVec.x * maxDistance, lookVec.y * maxDistance, lookVec.z * maxDistance);

        // The same block clip as getPlayerLookTargetPos, used here only to limit how far entities
        // can be.
        BlockHitResult blockResult = player.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // Entities behind the first block hit are ignored
        double blockDistance = Double.MAX_VALUE;
        // Squared distances are compared on both sides, so no square root is needed. A block hit
        // 10 blocks away gives 100, and an entity hit 12 blocks away (144) is then rejected.
        if (blockResult.getType() != HitResult.Type.MISS) {
            // Distance to the exact hit point, not to the block's origin.
            blockDistance = startPos.distanceToSqr(blockResult.getLocation());
        }

        // Stays null unless some entity's box is crossed by the ray.
        LivingEntity closestEntity = null;
        // Start value, so the first hit always becomes the closest.
        double closestDistance = Double.MAX_VALUE;

        // A cube of side 2 × maxDistance centred on the eyes, which covers every point the ray can
        // reach.
        AABB searchBox = new AABB(
                startPos.x - maxDistance, startPos.y - maxDistance, startPos.z - maxDistance,
                startPos.x + maxDistance, startPos.y + maxDistance, startPos.z + maxDistance
        );

        // getEntities with the player as the excluded entity leaves the player out of the
        // candidate list.
        List<Entity> entities = player.level().getEntities(player, searchBox);

        for (Entity entity : entities) {
            // Dead entities are skipped so a dying mob can't be picked up as a target.
            if (entity == player || !entity.isAlive()) continue;

            // Only living entities can be returned.
            if (entity instanceof LivingEntity) {
                // Each side of the box grows by 0.3, so a 0.6-wide box becomes 1.2 wide and narrow
                // mobs are easier to aim at.
                AABB entityBox = entity.getBoundingBox().inflate(0.3);

                // Recomputes the same end point as endPos.
                Vec3 rayEndPos = startPos.add(lookVec.scale(maxDistance));
                // AABB.clip returns the point where the segment enters the box, or empty if it
                // misses.
                Optional<Vec3> hitPos = entityBox.clip(startPos, rayEndPos);

                // Entities the ray doesn't touch are skipped.
                if (hitPos.isPresent()) {
                    // Squared distance from the eyes to the entry point.
                    double distance = startPos.distanceToSqr(hitPos.get());
                    // The candidate must be closer than every earlier hit and in front of the
                    // first block hit.
                    if (distance < closestDistance && distance < blockDistance) {
                        // Records the new best distance.
                        closestDistance = distance;
                        // The cast follows from the instanceof LivingEntity check above.
                        closestEntity = (LivingEntity) entity;
                    }
                }
            }
        }

        // Null when nothing qualified.
        return closestEntity;
    }

    /**
     * Prefixes the mod namespace, so "x" becomes "hundred_years_war:x". An unknown or malformed id
     * yields an empty Optional and so null.
     */
    private static EntityType<?> resolveHywEntityType(String entityName) {
        return EntityType.byString("hundred_years_war:" + entityName).orElse(null);
    }

    /**
     * Linear, case-sensitive match on AttackStrategy ids. It returns null for any id that matches
     * none, including null.
     */
    private static AttackStrategy resolveAttackStrategy(String strategyId) {
        // Values are checked in declaration order, and the first exact match wins.
        for (AttackStrategy strategy : AttackStrategy.values()) {
            if (strategy.getId().equals(strategyId)) {
                return strategy;
            }
        }

        // Callers treat null as an unknown strategy and report it.
        return null;
    }

    /**
     * Summon without a strategy: delegates with a null strategy, so the unit keeps its default,
     * and returns 1 on a spawn and 0 otherwise.
     */
    private static int executeSummon(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner) throws CommandSyntaxException {
        boolean summonable = isSummonable(source, entityName);
        // summonEntity reports its own failures through the source.
        summonEntity(source, entityName, entityLevel, equipmentLevel, owner, null);
        return summonable ? 1 : 0;
    }

    private static boolean isSummonable(CommandSourceStack source, String entityName) {
        EntityType<?> entityType = resolveHywEntityType(entityName);
        return entityType != null && entityType.create(source.getLevel()) instanceof BaseCombatEntity;
    }

    /**
     * Summon with a strategy id: the id is validated before any entity is created.
     */
    private static int executeSummon(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner, String strategyId) throws CommandSyntaxException {
        // Unknown ids resolve to null.
        AttackStrategy strategy = resolveAttackStrategy(strategyId);
        if (strategy == null) {
            // Echoes the rejected id.
            source.sendFailure(Component.literal("Unknown attack strategy: " + strategyId));
            // Returns 0 without spawning anything.
            return 0;
        }

        boolean summonable = isSummonable(source, entityName);
        // Passes the resolved strategy on so it's set before the entity enters the world.
        summonEntity(source, entityName, entityLevel, equipmentLevel, owner, strategy);
        return summonable ? 1 : 0;
    }

    /**
     * Validates the strategy id, splits the targets into combat units and others, and lets
     * FormationCombatStrategy apply the strategy to the combat units.
     */
    private static int executeSetAttackStrategy(CommandSourceStack source, Iterable<? extends Entity> targets, String strategyId) {
        // Fails before touching any target when the id is unknown.
        AttackStrategy strategy = resolveAttackStrategy(strategyId);
        if (strategy == null) {
            // Echoes the rejected id.
            source.sendFailure(Component.literal("Unknown attack strategy: " + strategyId));
            return 0;
        }

        // The combat units that go to FormationCombatStrategy.
        List<BaseCombatEntity> units = new ArrayList<>();
        // Counts non-combat targets for the message.
        int skipped = 0;
        // Every target ends up in exactly one of the two groups.
        for (Entity entity : targets) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                // Combat unit, kept.
                units.add(combatEntity);
            } else {
                // Skipped, but still counted.
                skipped++;
            }
        }

        // The reported count is whatever applyToFormationForCommand returns, which is not
        // necessarily units.size().
        int updated = FormationCombatStrategy.applyToFormationForCommand(units, strategy);
        // Effectively final copies for the lambda.
        int finalUpdated = updated;
        int finalSkipped = skipped;
        // For example, 4 updated and 1 skipped gives "...for 4 entities (1 skipped)". The suffix
        // is left out when nothing was skipped.
        source.sendSuccess(() -> Component.literal("Updated attack strategy to " + strategy.getId() + " for " + finalUpdated + " entities" +
                (finalSkipped > 0 ? " (" + finalSkipped + " skipped)" : "")), true);
        // Returns the updated count as the command result.
        return updated;
    }

    /**
     * Creates, configures and spawns a mod combat unit at the source's position. It sends a
     * failure and spawns nothing when the name doesn't resolve to a BaseCombatEntity type.
     */
    public static void summonEntity(CommandSourceStack source, String entityName, int entityLevel, int equipmentLevel, Entity owner, AttackStrategy strategy) throws CommandSyntaxException {
        // Entities are created in, and added to, the source's level.
        Level world = source.getLevel();
        // The name is prefixed with the mod namespace before lookup.
        EntityType<?> entityType = resolveHywEntityType(entityName);

        // The type check creates its own instance, which is discarded. The unit that is spawned is
        // created again below.
        if (entityType == null || !(entityType.create(world) instanceof BaseCombatEntity)) {
            // One message covers both an unknown name and a type that isn't a combat unit.
            source.sendFailure(Component.literal("Failed to summon entity"));
            return;
        }

        // The instance that will actually be spawned.
        BaseCombatEntity entity = (BaseCombatEntity) entityType.create(world);
        // Only checked when the JVM runs with assertions enabled.
        assert entity != null;

        // Only a Player owner is stored. Any other entity passed as owner is ignored.
        if (owner instanceof Player player) {
            // Ownership is stored as a UUID.
            entity.setOwnerUUID(player.getUUID());
        }

        // Placed at the source's exact position with yaw and pitch set to zero.
        entity.moveTo(source.getPosition().x, source.getPosition().y, source.getPosition().z, 0.0F, 0.0F);

        // Zero or negative levels leave the entity's stats untouched.
        if (entityLevel > 0) {
            // Applies the requested level and its stats.
            entity.applyLevelWithStats(entityLevel);
        }

        // The requested equipment level is mapped through UnitTierRegistry for this type before
        // it's applied.
        entity.setEquipment(UnitTierRegistry.getEquipmentLevelForTier(entityType, equipmentLevel));
        // The tier is read back after setEquipment, so the message shows the tier the entity
        // actually ended up with.
        int equipmentTier = entity.getUnitTier();

        // A null strategy leaves the entity's default in place.
        if (strategy != null) {
            // Set before spawning, so the unit enters the world with it.
            entity.setAttackStrategy(strategy);
        }

        // Adds the configured entity to the world.
        world.addFreshEntity(entity);
        // The home position is taken after spawning, from the block the unit was placed in.
        entity.setHomePosition(entity.blockPosition());
        // The optional parts appear only when they apply. For example, level 3, no strategy and
        // tier 2 give "Successfully summoned x (Entity Level: 3) (Tier: 2)".
        source.sendSuccess(() -> Component.literal("Successfully summoned " + entityName +
                (entityLevel > 0 ? " (Entity Level: " + entityLevel + ")" : "") +
                (strategy != null ? " (Strategy: " + strategy.getId() + ")" : "") +
                " (Tier: " + equipmentTier + ")"), true);
    }
}
