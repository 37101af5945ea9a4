// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinates: three coordinates, each absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(Part x, Part y, Part z) implements Coordinates {
    /** One coordinate: a value, or an offset from the source when relative. */
    public record Part(boolean relative, double value) {
        public double get(double base) { return relative ? base + value : value; }
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(x.get(base.x), y.get(base.y), z.get(base.z));
    }

    /** Block coordinates: absolute values must be whole numbers. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = readInt(reader);
        expectSpace(reader, start);
        Part y = readInt(reader);
        expectSpace(reader, start);
        Part z = readInt(reader);
        return new WorldCoordinates(x, y, z);
    }

    /** Decimal coordinates; with centerCorrect, whole absolute x and z are moved to the block's centre (+0.5). */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = readDouble(reader, centerCorrect);
        expectSpace(reader, start);
        Part y = readDouble(reader, false);
        expectSpace(reader, start);
        Part z = readDouble(reader, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }

    static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
    }

    static boolean readTilde(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected a coordinate");
        if (reader.peek() == '^') throw CommandSyntaxException.at(reader, "Cannot mix world & local coordinates (everything must either use ^ or not)");
        if (reader.peek() != '~') return false;
        reader.skip();
        return true;
    }

    static Part readInt(StringReader reader) throws CommandSyntaxException {
        if (readTilde(reader)) return new Part(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0);
        return new Part(false, reader.readInt());
    }

    static Part readDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (readTilde(reader)) return new Part(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0);
        int start = reader.getCursor();
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        if (centerCorrect && !text.contains(".")) value += 0.5;
        return new Part(false, value);
    }
}
