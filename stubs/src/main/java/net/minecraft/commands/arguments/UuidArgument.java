// Stand-in for Minecraft's UuidArgument: a UUID typed in its dashed hex form.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            // Exactly 36 characters are required here; Minecraft hands the run straight to
            // UUID.fromString, which also takes short forms such as 1-2-3-4-5.
            if (text.length() == 36) return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            // falls through to the error below
        }
        reader.setCursor(start);
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
