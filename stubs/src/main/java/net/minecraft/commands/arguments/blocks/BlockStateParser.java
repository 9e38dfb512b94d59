// Stand-in for Minecraft's BlockStateParser: reads "namespace:block[prop=value,...]" into a block state, and writes a state back in that form.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY =
            new DynamicCommandExceptionType(p -> new LiteralMessage("Block has no property '" + p + "'"));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid value '" + v + "'"));
    public static final DynamicCommandExceptionType ERROR_EXPECTED_END =
            new DynamicCommandExceptionType(c -> new LiteralMessage("Unexpected '" + c + "' after block state"));

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(lookup, new StringReader(input), allowNbt);
    }

    /**
     * The allowNbt flag is ignored and nbt is always null, so a '{' after the state fails as
     * ERROR_EXPECTED_END; Minecraft parses the tag when allowNbt is true.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> lookup, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(idText);
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : lookup.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, idText);
        }
        BlockState state = block.get().value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(at);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String value = reader.readString();
                state = withValue(state, property, value, properties, reader, valueAt);
                reader.skipWhitespace();
                // A missing comma is no error here, so "[a=1 b=2]" reads as two properties;
                // Minecraft demands ',' or ']' after each value.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        // Any leftover text, even the space before a command's next argument, throws here;
        // Minecraft stops after the state and leaves the rest to its caller.
        if (reader.canRead()) throw ERROR_EXPECTED_END.createWithContext(reader, String.valueOf(reader.peek()));
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
            Map<Property<?>, Comparable<?>> properties, StringReader reader, int valueAt) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            reader.setCursor(valueAt);
            throw ERROR_INVALID_VALUE.createWithContext(reader, value);
        }
        // A property given twice keeps its last value here; Minecraft rejects the repeat.
        properties.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    // "namespace:block" followed by every property as [name=value,...] when the block has any.
    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(entry.getKey().getName()).append('=').append(valueName(entry.getKey(), entry.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
