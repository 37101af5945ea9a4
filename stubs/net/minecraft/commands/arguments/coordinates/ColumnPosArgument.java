// Stand-in for net.minecraft.commands.arguments.coordinates.ColumnPosArgument: an x z column argument, each whole or ~relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ColumnPos;

/**
 * No listSuggestions override is given, so brigadier's default offers no suggestions, unlike the
 * public class, which suggests two-coordinate completions.
 */
public class ColumnPosArgument implements ArgumentType<Coordinates> {
    public static ColumnPosArgument columnPos() { return new ColumnPosArgument(); }

    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        return new ColumnPos(pos.getX(), pos.getZ());
    }

    /** Reads "x z"; the height is taken as ~ (the source's own). */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Incomplete (expected 2 coordinates)");
        WorldCoordinates.Part x = WorldCoordinates.readInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 2 coordinates)");
        }
        reader.skip();
        WorldCoordinates.Part z = WorldCoordinates.readInt(reader);
        return new WorldCoordinates(x, new WorldCoordinates.Part(true, 0.0), z);
    }
}
