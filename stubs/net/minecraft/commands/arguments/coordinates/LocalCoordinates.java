// Stand-in for net.minecraft.commands.arguments.coordinates.LocalCoordinates: ^left ^up ^forwards offsets along the source's facing.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rotation = source.getRotation();
        // Minecraft measures from the source's anchor, which is the eyes after "execute anchored
        // eyes". This stub always uses the source's plain position.
        Vec3 origin = source.getPosition();
        double rad = Math.PI / 180.0;
        double cosYaw = Math.cos((rotation.y + 90.0F) * rad);
        double sinYaw = Math.sin((rotation.y + 90.0F) * rad);
        double cosPitch = Math.cos(-rotation.x * rad);
        double sinPitch = Math.sin(-rotation.x * rad);
        double cosPitchUp = Math.cos((-rotation.x + 90.0F) * rad);
        double sinPitchUp = Math.sin((-rotation.x + 90.0F) * rad);
        // forward, up, and left = -(forward x up)
        double fx = cosYaw * cosPitch, fy = sinPitch, fz = sinYaw * cosPitch;
        double ux = cosYaw * cosPitchUp, uy = sinPitchUp, uz = sinYaw * cosPitchUp;
        double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
        return new Vec3(origin.x + fx * forwards + ux * up + lx * left,
                origin.y + fy * forwards + uy * up + ly * left,
                origin.z + fz * forwards + uz * up + lz * left);
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readCaret(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double up = readCaret(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double forwards = readCaret(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static double readCaret(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '^') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Cannot mix world & local coordinates (everything must either use ^ or not)");
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }
}
