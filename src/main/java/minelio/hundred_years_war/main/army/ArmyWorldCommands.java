/*
 * Registers the operator-only (permission level 2) "hyw_army_world" command tree, which inspects
 * and nudges the world handoff and world simulation of the armies held by ArmyManager. Each
 * subcommand parses its word arguments as UUIDs and reports a translated invalid_id failure with
 * result 0 when parsing fails. Otherwise it delegates to worldHandoff or worldSimulation and turns
 * their boolean answer into an accepted or rejected message. Nothing is cached here: the manager
 * is looked up again from the server on every execution.
 */
package minelio.hundred_years_war.main.army;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

final class ArmyWorldCommands {
    private ArmyWorldCommands() {}

    /**
     * The retry branch only executes when the trailing literal confirm_not_spawned is typed, so
     * the operator must explicitly confirm it; without that word the command is incomplete and
     * Brigadier refuses it. The status branch runs with or without a unit id.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_army_world")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource(), null))
                        .then(Commands.argument("unit", StringArgumentType.word())
                                .executes(context -> status(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "unit")
                                ))))
                .then(Commands.literal("retry_deployment")
                        .then(Commands.argument("army", StringArgumentType.word())
                                .executes(context -> retryDeployment(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "army")
                                ))))
                .then(Commands.literal("replan_unentered")
                        .then(Commands.argument("army", StringArgumentType.word())
                                .executes(context -> replanUnentered(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "army")
                                ))))
                .then(Commands.literal("retry")
                        .then(Commands.argument("unit", StringArgumentType.word())
                                .then(Commands.argument("operation", StringArgumentType.word())
                                        .then(Commands.literal("confirm_not_spawned")
                                                .executes(context -> retry(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "unit"),
                                                        StringArgumentType.getString(context, "operation")))))))
        );
    }

    /**
     * Every key gets the same prefix, so "retry_accepted" becomes
     * army.hundred_years_war.handoff.retry_accepted, and args fill that translation's placeholders
     * in order.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("army.hundred_years_war.handoff." + key, args);
    }

    /**
     * A null selection lists every handoff entry; otherwise only the given unit is looked up.
     */
    private static int status(CommandSourceStack source, String selected) {
        ArmyManager manager = ArmyManager.get(source.getServer());
        ArmyWorldHandoff handoff = manager.worldHandoff;
        List<CompoundTag> entries;
        try {
            if (selected == null) {
                entries = handoff.status();
            } else {
                CompoundTag entry = handoff.status(UUID.fromString(selected));
                // An empty tag counts as "unit not found", so a lookup for an unknown id reports a
                // count of 0 and returns 0 rather than printing an empty tag.
                entries = entry.isEmpty() ? List.of() : List.of(entry);
            }
        } catch (IllegalArgumentException exception) {
            source.sendFailure(text("invalid_id"));
            return 0;
        }
        // The count covers only the handoff entries; the deployment-failure lines printed below
        // are not included in it.
        source.sendSuccess(() -> text("status", entries.size()), false);
        for (CompoundTag entry : entries) {
            source.sendSuccess(() -> Component.literal(entry.toString()), false);
        }
        if (selected == null) {
            // Also list armies whose world deployment has failed
            for (ArmyData.Army army : manager.data.armies.values()) {
                // Armies with an empty failure string are skipped, so only failed deployments
                // appear, each with its planning ticks and anchor state.
                if (army.worldDeploymentFailure.isEmpty()) continue;
                CompoundTag failure = new CompoundTag();
                failure.putUUID("Army", army.id);
                failure.putString("DeploymentFailure", army.worldDeploymentFailure);
                failure.putInt("PlanningTicks", army.worldPlanningTicks);
                failure.putBoolean("AnchorReady", army.worldAnchorReady);
                source.sendSuccess(() -> Component.literal(failure.toString()), false);
            }
        }
        // The command result is the number of handoff entries, e.g. 3 entries plus 2 failure lines
        // still returns 3.
        return entries.size();
    }

    private static int retryDeployment(CommandSourceStack source, String armyText) {
        UUID army;
        try {
            army = UUID.fromString(armyText);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(text("invalid_id"));
            return 0;
        }
        // Whether a retry is allowed is decided entirely by worldSimulation; a false answer is
        // shown as rejected and yields 0.
        if (!ArmyManager.get(source.getServer()).worldSimulation.retryDeployment(army)) {
            source.sendFailure(text("deployment_retry_rejected"));
            return 0;
        }
        source.sendSuccess(() -> text("deployment_retry_accepted"), false);
        return 1;
    }

    private static int replanUnentered(CommandSourceStack source, String armyText) {
        UUID army;
        try {
            army = UUID.fromString(armyText);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(text("invalid_id"));
            return 0;
        }
        // As with deployment retries, worldSimulation alone decides whether the army may be
        // replanned.
        if (!ArmyManager.get(source.getServer()).worldSimulation.replanUnentered(army)) {
            source.sendFailure(text("replan_rejected"));
            return 0;
        }
        source.sendSuccess(() -> text("replan_accepted"), false);
        return 1;
    }

    private static int retry(CommandSourceStack source, String unitText, String operationText) {
        UUID unit;
        UUID operation;
        // Both ids are parsed before anything is called, so a valid unit id with a malformed
        // operation id is still rejected as invalid_id.
        try {
            unit = UUID.fromString(unitText);
            operation = UUID.fromString(operationText);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(text("invalid_id"));
            return 0;
        }
        if (!ArmyManager.get(source.getServer()).worldHandoff.retry(unit, operation)) {
            source.sendFailure(text("retry_rejected"));
            return 0;
        }
        // The accepted message echoes both UUIDs, so the operator can see exactly which unit and
        // operation were retried.
        source.sendSuccess(() -> text("retry_accepted", unit, operation), false);
        return 1;
    }
}
