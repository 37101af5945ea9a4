// Stand-in for net.minecraft.server.commands.SummonCommand: /summon <entity> [<pos>] [<nbt>] creates an entity by its type, loads the given data into it and adds it with its passengers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", SetBlockCommand.TOKEN)
                        .executes(context -> summon(context, context.getSource().getPosition(), new CompoundTag()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(context -> summon(context, Vec3Argument.getVec3(context, "pos"), new CompoundTag()))
                                .then(Commands.argument("nbt", StringArgumentType.greedyString())
                                        .executes(context -> summon(context, Vec3Argument.getVec3(context, "pos"), TagParser.parseTag(StringArgumentType.getString(context, "nbt"))))))));
    }

    /**
     * Unlike the game, this neither rejects a position outside the spawnable bounds nor runs a
     * mob's spawn setup when no data is given.
     */
    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        CompoundTag tag = nbt.copy();
        tag.putString("id", context.getArgument("entity", String.class));
        ServerLevel level = source.getLevel();
        Entity entity = EntityType.loadEntityRecursive(tag, level, e -> {
            e.moveTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
            return e;
        });
        if (entity == null) { // an unknown type, or one that cannot be created
            source.sendFailure(Component.translatable("commands.summon.failed"));
            return 0;
        }
        if (!level.tryAddFreshEntityWithPassengers(entity)) {
            source.sendFailure(Component.translatable("commands.summon.failed.uuid"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
        return 1;
    }
}
