// Stand-in for net.minecraft.server.commands.SetBlockCommand: /setblock <pos> <block>[<state>] [destroy|keep|replace] places a block state.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class SetBlockCommand {
    /** A word up to the next space, such as an id with its block state: minecraft:wheat[age=7]. */
    static final ArgumentType<String> TOKEN = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", TOKEN).executes(context -> setBlock(context, "replace"))
                                .then(Commands.literal("destroy").executes(context -> setBlock(context, "destroy")))
                                .then(Commands.literal("keep").executes(context -> setBlock(context, "keep")))
                                .then(Commands.literal("replace").executes(context -> setBlock(context, "replace"))))));
    }

    /** destroy breaks the old block first, with its drops; keep places only into air; the same state already there fails. */
    private static int setBlock(CommandContext<CommandSourceStack> context, String mode) {
        CommandSourceStack source = context.getSource();
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        // The block is a bare word parsed by hand; the game's block state argument also takes
        // {nbt} block entity data, which this stub never reads.
        String text = context.getArgument("block", String.class);
        BlockState state = parse(text);
        if (state == null) {
            // Every parse failure gives this one message when the command runs, including an
            // unknown property or value; the game's argument rejects these while parsing, each
            // with its own message.
            source.sendFailure(Component.translatable("argument.block.id.invalid", text));
            return 0;
        }
        ServerLevel level = source.getLevel();
        if (mode.equals("keep") && !level.isEmptyBlock(pos) || level.getBlockState(pos) == state) {
            source.sendFailure(Component.translatable("commands.setblock.failed"));
            return 0;
        }
        if (mode.equals("destroy")) level.destroyBlock(pos, true);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        source.sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    /** The block's default state with the properties named in brackets; null for an unknown block, property or value. */
    private static BlockState parse(String text) {
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] nameValue = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(nameValue[0].trim());
            if (property == null || nameValue.length < 2 || (state = with(state, property, nameValue[1].trim())) == null) return null;
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }
}
