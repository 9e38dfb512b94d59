// Stand-in for Minecraft's WorldCoordinates: three coordinates, each absolute or relative (~) to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) implements Coordinates {
    /**
     * These messages are fixed English text, unlike Minecraft, whose coordinate errors are
     * translatable components.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a coordinate"));

    public record Coordinate(boolean relative, double value) {
        double get(double origin) {
            return relative ? origin + value : value;
        }
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    // Whole numbers typed without '~' are block coordinates; for positions they are centred on the block (x and z).
    static Coordinate read(StringReader reader, boolean centre) throws CommandSyntaxException {
        // A '^' here reaches readDouble and fails as a bad number, unlike Minecraft, which reports
        // mixing local and world coordinates.
        if (!reader.canRead()) throw ERROR_EXPECTED.createWithContext(reader);
        if (reader.peek() == '~') {
            reader.skip();
            boolean more = reader.canRead() && reader.peek() != ' ';
            return new Coordinate(true, more ? reader.readDouble() : 0);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
        return new Coordinate(false, centre && whole ? value + 0.5 : value);
    }

    public static WorldCoordinates parse(StringReader reader, boolean centre) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = read(reader, centre);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        Coordinate y = read(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        Coordinate z = read(reader, centre);
        return new WorldCoordinates(x, y, z);
    }
}
